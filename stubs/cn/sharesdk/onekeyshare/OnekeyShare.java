// Stand-in for ShareSDK's OnekeyShare. The share services are not rebuilt: show() hands the content
// to the platform's own app when it is installed (starting its share screen) and reports complete;
// without the app it reports an error naming the missing client.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class OnekeyShare {
    private static final int ACTION_SHARE = 1;

    /** Platform name to the package of its app. */
    private static final Map<String, String> CLIENTS = Map.of(
            "QQ", "com.tencent.mobileqq",
            "QZone", "com.qzone",
            "SinaWeibo", "com.sina.weibo",
            "Twitter", "com.twitter.android");

    private String platform;
    private String title;
    private String text;
    private String imagePath;
    private String site;
    private String titleUrl;
    private String siteUrl;
    private PlatformActionListener callback;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /** The sign-in is the platform app's own here, so there is no single sign-on to turn off. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        Platform target = new Platform(platform);
        String client = CLIENTS.get(platform);
        try {
            context.getPackageManager().getPackageInfo(client, 0);
        } catch (PackageManager.NameNotFoundException e) {
            callback.onError(target, ACTION_SHARE, new Throwable(platform + " client (" + client + ") is not installed"));
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND).setPackage(client);
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, titleUrl == null ? text : text + "\n" + titleUrl);
        share.putExtra("site", site);
        share.putExtra("siteUrl", siteUrl);
        if (imagePath != null) {
            share.setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        } else {
            share.setType("text/plain");
        }
        context.startActivity(share);
        callback.onComplete(target, ACTION_SHARE, new HashMap<>());
    }
}
