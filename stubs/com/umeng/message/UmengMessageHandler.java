// Stand-in for the Umeng push message handler: builds the notification for a pushed message.
package com.umeng.message;

import android.app.Notification;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    public Notification getNotification(Context context, UMessage message) {
        return new Notification.Builder(context, "umeng_push").setContentTitle(message.title)
                .setContentText(message.text).setSmallIcon(context.getApplicationInfo().icon).build();
    }
}
