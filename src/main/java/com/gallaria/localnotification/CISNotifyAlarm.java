/*
 * Schedules notifications with AlarmManager, and as the receiver of those alarms, shows each one
 * as a notification that opens TargetActivity. setAlarm registers a broadcast back to this class,
 * keyed by alarmId, and records the id. onReceive posts the notification and drops the id. The
 * scheduled ids are kept as a JSON array in default SharedPreferences under the package name plus
 * ":alarms". cancelAllAlarms walks that stored list, and cancelAlarmById cancels a single alarm
 * and removes its id. TargetActivity has to be set before an alarm fires, or nothing is shown.
 */
package com.gallaria.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CISNotifyAlarm extends BroadcastReceiver
{
	private static final String TAG = "CISNotifyAlarm";
	/**
	 * Static and assigned from outside; its runtime class is the activity that a tapped
	 * notification launches.
	 */
	public static Activity TargetActivity;
	private static final String alarmsKey = ":alarms"; // suffix for sharedPreferences key

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(TAG, "java: Broadcast received");

		// A partial wake lock keeps the CPU awake while the notification is built and posted.
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.gallaria.localnotification:CISNotifyAlarm");
		wl.acquire();

		String title = intent.getStringExtra("title");
		String text = intent.getStringExtra("text");
		int alarmId = intent.getIntExtra("id", 1000 * 100);  // default alarmId is 100000

		showNotification(title, text, alarmId, context);

		wl.release();

		// remove the alarm id once it was received
		removeAlarmId(context, alarmId);
	}

	public void showNotification(String title, String text, int alarmId, Context context)
	{
		// Without a TargetActivity the notification is skipped silently, but onReceive still
		// removes the alarm id afterwards.
		if (TargetActivity == null || TargetActivity.getClass() == null || context == null)
			return ;

		Intent notifyIntent = new Intent(context, TargetActivity.getClass());
		notifyIntent.putExtra("title", title).putExtra("text", text)
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
			.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

		// Every notification uses request code 0, and extras don't affect intent matching, so
		// FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent that carries the
		// most recent title and text.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final String channel_id = "cis_notify_channelId";
        final String channel_name = "cis_notify_channel";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channel_id)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
				.setPriority(4)
                .setContentIntent(contentIntent);

		ApplicationInfo info = context.getApplicationInfo();
		notificationBuilder.setSmallIcon(info.icon);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward, and creating the same channel id
        // again doesn't add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }
        // The notification id is the alarm id, so a second notification with the same id replaces
        // the one already shown.
        mNotificationManager.notify(alarmId, notificationBuilder.build());
	}

	// 使用AlarmManager在delay秒后发送广播
	public void setAlarm(Context context, int delay, String title, String text, int alarmId)
	{
		if (context == null)
			return ;

		Log.d(TAG, "java: setAlarm from native delay: " + delay + "s, title: " + title + ", content: " + text
		);

		/* set a new task in alarm */
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, CISNotifyAlarm.class).putExtra("title", title).putExtra("text", text).putExtra("id", alarmId);
		// Using alarmId as the request code keeps alarms distinct, and scheduling the same id
		// again updates that PendingIntent so the new alarm replaces the old one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The delay is in seconds, and the 1000L keeps the product a long, so 60 gives now + 60000
		// ms and large delays cannot overflow int.
		long endTime = System.currentTimeMillis() + delay * 1000L;
		alarmManager.set(AlarmManager.RTC_WAKEUP, endTime, pendingIntent);

		Log.d(TAG, "java: Alarm set from native");
		// The stored list grows only through this call, and an id already present isn't added
		// again.
		saveAlarmId(context, alarmId);
	}

	// 清除所有已显示的通知
	public void clearShowingNotifications(Context context)
	{
		if (context == null)
			return ;

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	// 取消requestCode为0的Alarm
	public void cancelAlarm(Context context)
	{
		Intent alarmIntent = new Intent(context, CISNotifyAlarm.class);
		// This only matches an alarm scheduled with alarmId 0, and it leaves the stored id list
		// unchanged.
		PendingIntent recurringIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(recurringIntent);
	}

	// 从preference读取预约的alarmIds
	private List<Integer> getAlarmIds(Context context)
	{
		List<Integer> ids = new ArrayList<>();
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing key reads as an empty array; if parsing fails partway, the ids read before
			// the failure are returned.
			String jsonArray = prefs.getString(context.getPackageName() + alarmsKey, "[]");
			JSONArray jsonIds = new JSONArray(jsonArray);
			for (int i = 0; i < jsonIds.length(); i++)
			{
				int id = jsonIds.getInt(i);
				ids.add(id);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ids;
	}

	private void saveAlarmIds(Context context, List<Integer> ids)
	{
		JSONArray jsonIds = new JSONArray(ids);
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		android.content.SharedPreferences.Editor edit = prefs.edit();
		edit.putString(context.getPackageName() + alarmsKey, jsonIds.toString());
		edit.apply();
		// apply updates the in-memory preferences at once, so this read already shows the new list
		// even though the disk write is asynchronous.
		Log.d(TAG, "java: saveAlarmIds: " + prefs.getString(context.getPackageName() + alarmsKey, "[]"));
	}

	private void saveAlarmId(Context context, int id)
	{
		List<Integer> ids = getAlarmIds(context);
		if (!ids.contains(id))
		{
			ids.add(id);
			saveAlarmIds(context, ids);
		}
	}

	private void removeAlarmId(Context context, int id)
	{
		if (context == null)
			return;
		List<Integer> ids = getAlarmIds(context);
		List<Integer> result = new ArrayList<>();
		// Every entry equal to id is dropped; if id isn't present, the same list is written back.
		for (int i = 0; i < ids.size(); ++i) {
			if (ids.get(i).intValue() != id) {
				result.add(ids.get(i));
			}
		}
		saveAlarmIds(context, result);
	}

	// 清除所有的Alarm
	public void cancelAllAlarms(Context context)
	{
		if (context == null)
			return;
		// A single extras-free intent is enough, because matching uses component and request code;
		// each cancel rewrites the stored list but not the local copy being looped over.
		Intent intent = new Intent(context, CISNotifyAlarm.class);
		List<Integer> ids = getAlarmIds(context);

		for (int id : ids)
		{
			cancelAlarmById(context, intent, id);
		}
	}

	// 取消指定id的alarm
	public void cancelAlarmById(Context context, int id)
	{
		if (context == null)
			return ;

		Intent intent = new Intent(context, CISNotifyAlarm.class);
		cancelAlarmById(context, intent,id);
	}

	public void cancelAlarmById(Context context, Intent intent, int id)
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// FLAG_CANCEL_CURRENT replaces any existing PendingIntent for this id, and that is
		// cancelled with the alarm before the id is removed from storage.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		alarmManager.cancel(pendingIntent);
		pendingIntent.cancel();
		removeAlarmId(context, id);
	}
}
