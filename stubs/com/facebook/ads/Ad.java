// Stand-in for Audience Network's ad (com.facebook.ads.Ad): what the listener's callbacks name.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
