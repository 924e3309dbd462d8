// Stand-in for the Umeng push message handler: builds the notification for a pushed message.
package com.umeng.message;

import android.app.Notification;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    static final String CHANNEL = "umeng_push";

    public Notification getNotification(Context context, UMessage message) {
        return new Notification.Builder(context, CHANNEL).setContentTitle(message.title)
                .setContentText(message.text).setSmallIcon(context.getApplicationInfo().icon).build();
    }
}
