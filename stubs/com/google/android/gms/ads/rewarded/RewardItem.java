// Stand-in for Google Mobile Ads' reward (com.google.android.gms.ads.rewarded.RewardItem): what a watched video earns.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    RewardItem() {
    }
}
