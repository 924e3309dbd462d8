/*
 * Schedules local notifications with AlarmManager and shows them when the alarm broadcast fires. A
 * ScheduleNotification message calls setAlarm, which sets one wake-up alarm per notification id
 * and records that id in a JSON list in the default shared preferences. onReceive runs on a
 * receiver instance the system creates, posts the notification and drops the id from that list.
 * CleanAllNotifications cancels every recorded alarm and clears notifications already showing. The
 * static mCisActivity, set in onActivityCreated, supplies both the context for scheduling and the
 * activity class a notification opens, so the registered instance and the broadcast instances
 * share it.
 */
package com.gallaria.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.ICIScustomSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CISLocalNotification extends BroadcastReceiver implements CISApiDispatcher.CISApiProtocol, ICIScustomSDK
{

    public final static String PROTOCOL = "com.gallaria.localNotification";
    private final static String TAG = "CISLocalNotification";
    /**
     * Suffix of the preferences key; appended to the package name, it names the stored JSON array
     * of pending alarm ids.
     */
    private final static String alarmsKey = ":alarms";

    /**
     * Static so that instances the system creates for broadcasts see the activity recorded by the
     * registered instance.
     */
    private static Activity mCisActivity;

    @Override
    public void processMessage(String message, CISApiDispatcher.CISApiMessage data)
    {
        switch (message)
        {
            case "ScheduleNotification":
            {
                // delay is in seconds. The id is both the alarm's request code and the
                // notification id, so reusing an id replaces the earlier alarm and notification.
                int delay = data.getPropertyInt("delay");
                String title = data.getPropertyString("title");
                String text = data.getPropertyString("text");
                int id = data.getPropertyInt("notificationId");
                setAlarm(mCisActivity, delay, title, text, id);
            }
            break;
            case "CleanAllNotifications":
                cancelAllAlarms(mCisActivity);
                clearShowingNotifications(mCisActivity);
                break;
        }

    }

    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String message, CISApiDispatcher.CISApiMessage data)
    {
        // There are no synchronous queries, so every call returns null.
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "java: Broadcast received");
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU awake while the notification is built and posted,
        // and it is released right after.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PROTOCOL + ":" + TAG);
        //Acquire the lock
        wakeLock.acquire();

        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        // 100000 is the fallback id when the broadcast carries none.
        int id = intent.getIntExtra("id", 100000);

        showNotification(title, text, id, context);

        wakeLock.release();
        // Runs after posting, so the id leaves the pending list only once its alarm has fired.
        CISLocalNotification.removeAlarmId(context, id);
    }

    /**
     * Does nothing when no activity has been recorded, so a tap always targets the activity class
     * seen by onActivityCreated; CLEAR_TOP clears activities above an existing instance of it.
     */
    public void showNotification(String title, String text, int id, Context context)
    {
        if (mCisActivity == null || mCisActivity.getClass() == null || context == null)
        {
            return;
        }
        Intent intent = new Intent(context, mCisActivity.getClass());
        Intent notificationIntent = intent.putExtra("title", title).putExtra("text", text).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final String CHANNEL_ID = "cis_notify_channelId";

        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(context.getApplicationInfo().icon) //set icon for notification
                        .setContentTitle(title) //set title of notification
                        .setContentText(text)//this is notification message
                        .setAutoCancel(true) // makes auto cancel of notification
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)//set default vibration
                        .setPriority(4)
                        .setContentIntent(pendingNotificationIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O onward; creating a channel whose id already exists makes
        // no duplicate, so repeating this for each notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String CHANNEL_NAME = "cis_notify_channel";

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        mNotificationManager.notify(id, mBuilder.build());
    }

    /**
     * Using id as the request code keeps alarms with different ids distinct, because extras do not
     * count when PendingIntents are matched. Example: delay 90 with id 7 fires 90000 ms from now;
     * the 1000L factor makes the product a long, so large delays do not overflow int.
     */
    public static void setAlarm(Context context, int delay, String title, String text, int id)
    {
        if (context == null)
        {
            return;
        }
        Log.d(TAG, "java: setAlarm from native delay: " + delay + "s, title: " + title + ", content: " + text);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, CISLocalNotification.class).putExtra("title", title).putExtra("text", text).putExtra("id", id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000L, pendingIntent);
        Log.d(TAG, "java: Alarm set from native");

        // Saved after scheduling so that cancelAllAlarms can find this alarm later.
        saveAlarmId(context, id);
    }

    public static void clearShowingNotifications(Context context)
    {
        if (context == null)
        {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    @SuppressWarnings("unused")
    public static void cancelAlarm(Context context)
    {
        Intent intent = new Intent(context, CISLocalNotification.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Reads the id list stored as a JSON array string and treats a missing key as "[]". On a parse
     * error it logs and returns the ids read before the error, possibly none.
     */
    private static List<Integer> getAlarmIds(Context context)
    {
        List<Integer> ret = new ArrayList<>();
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String str = prefs.getString(context.getPackageName() + alarmsKey, "[]");
            JSONArray arr = new JSONArray(str);
            for (int k = 0; k < arr.length(); k++)
            {
                int id = arr.getInt(k);
                ret.add(id);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Overwrites the whole list. apply() writes to disk asynchronously, but the in-memory
     * preferences already hold the change, so the log line shows the new value.
     */
    private static void saveAlarmIds(Context context, List<Integer> ids)
    {
        JSONArray arr = new JSONArray(ids);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        String key = context.getPackageName() + alarmsKey;
        edit.putString(key, arr.toString());
        edit.apply();
        Log.d(TAG, "java: saveAlarmIds: " + prefs.getString(key, "[]"));
    }

    private static void saveAlarmId(Context context, int id)
    {
        List<Integer> ids = getAlarmIds(context);
        // Keeps the list free of duplicates; an id already present causes no write.
        if (!ids.contains(id))
        {
            ids.add(id);
            saveAlarmIds(context, ids);
        }
    }

    private static void removeAlarmId(Context context, int id)
    {
        if (context == null)
        {
            return;
        }
        List<Integer> ids = getAlarmIds(context);
        List<Integer> newIds = new ArrayList<>();
        // Removes every occurrence of id. An id not in the list leaves it unchanged, but the list
        // is still rewritten.
        for (int k = 0; k < ids.size(); k++)
        {
            if (ids.get(k) == id)
            {
                continue;
            }
            newIds.add(ids.get(k));
        }
        saveAlarmIds(context, newIds);
    }

    @SuppressWarnings("unused")
    public static void cancelAllAlarms(Context context)
    {
        if (context == null)
        {
            return;
        }
        Intent intent = new Intent(context, CISLocalNotification.class);
        // ids is a copy read once, so the preference writes made by cancelAlarmById do not disturb
        // this loop.
        List<Integer> ids = getAlarmIds(context);
        for (Integer id : ids)
        {
            cancelAlarmById(context, intent, id);
        }
    }

    @SuppressWarnings("unused")
    public static void cancelAlarmById(Context context, int id)
    {
        if (context == null)
        {
            return;
        }
        Intent intent = new Intent(context, CISLocalNotification.class);
        cancelAlarmById(context, intent, id);
    }

    public static void cancelAlarmById(Context context, Intent intent, int id)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The intent and request code match those setAlarm used, so this refers to the same
        // pending broadcast. FLAG_CANCEL_CURRENT drops the existing PendingIntent,
        // AlarmManager.cancel removes alarms whose intent matches, and sender.cancel() disposes of
        // the new one.
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.cancel(sender);
        sender.cancel();

        // Each cancel also removes its id from the stored list, so there is one preferences write
        // per id.
        removeAlarmId(context, id);
    }

    @Override
    public void onCreate(Application app)
    {
        Log.d(TAG, "java: onCreate(app)");
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
    }

    @Override
    public void onActivityCreated(Activity activity)
    {
        Log.d(TAG, "java: onActivityCreated(activity)");
        // setAlarm, both cleanup calls and showNotification rely on this reference; before it is
        // set, those paths return without effect.
        mCisActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity)
    {

    }

    @Override
    public void onActivityResumed(Activity activity)
    {

    }

    @Override
    public void onActivityPaused(Activity activity)
    {

    }

    @Override
    public void onActivityStopped(Activity activity)
    {

    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }
}
