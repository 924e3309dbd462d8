/*
 * Tests local notifications through CISLocalNotification. ScheduleNotification sets an alarm delay
 * seconds ahead and records its id in default shared preferences, under the key keptIds reads.
 * When the alarm's intent is sent, the notification is posted under that id and the id is dropped
 * from the list. Scheduling an id again replaces its alarm. CleanAllNotifications cancels every
 * alarm and posted notification and empties the list. The static mCisActivity is reset after each
 * test, since it would otherwise outlive that test's activity.
 */
package com.gallaria.localnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.gallaria.cisframework.AppTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocalNotificationTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf(alarmManager);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void forgetActivity() throws Exception {
        resetStatic(CISLocalNotification.class, "mCisActivity");
    }

    private static String schedule(int delay, String title, int id) {
        // The text is derived from the title, e.g. "Harvest" gives "Harvest text".
        return msg(CISLocalNotification.PROTOCOL, "ScheduleNotification", 1, "delay", delay, "title", title, "text", title + " text", "notificationId", id);
    }

    private String keptIds() {
        // "[]" is returned when nothing was ever stored, matching an empty list.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("com.gallaria.jiangnan:alarms", "[]");
    }

    /** The alarm falls due: the system drops it and sends its intent. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Cancelling first keeps the shadow's alarm list in step with a fired alarm; sending the
        // PendingIntent then idling the main looper runs what the intent delivers.
        alarmManager.cancel(alarm.operation);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scheduledAlarmPostsTheNotificationAndForgetsItsId() throws Exception {
        start();
        long before = System.currentTimeMillis();
        send(schedule(60, "Harvest", 7));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Delay 60 is in seconds: the trigger must lie between before + 60000 and now + 60000 ms.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        assertEquals("[7]", keptIds());

        fire(alarm);
        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("Harvest", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Harvest text", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("[]", keptIds());
    }

    @Test
    public void sameIdReplacesAndCleanAllCancelsEveryAlarmAndNotification() throws Exception {
        start();
        send(schedule(60, "First", 7));
        send(schedule(30, "Second", 7));
        send(schedule(90, "Other", 8));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        // Two alarms, not three: the second id 7 schedule replaced the first.
        assertEquals(2, set.size());
        assertEquals("[7,8]", keptIds());
        fire(set.get(0));
        // Id 7 shows "Second", so the replacing schedule's content is what gets posted.
        assertEquals("Second", shadowOf(notifications).getNotification(7).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        send(schedule(60, "Again", 9));
        // Alarms 8 and 9 are pending and notification 7 is showing; clean-all must remove all of
        // them.
        send(msg(CISLocalNotification.PROTOCOL, "CleanAllNotifications", 2));
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("[]", keptIds());
    }
}
