/*
 * Tests LocalNotificationPlugin inside a StartActivity built by Robolectric, watching the system
 * alarm and notification services through their shadows. One registration must schedule exactly
 * one alarm-clock alarm at least its delay ahead. Firing that alarm must post a notification that
 * has the given id, title and text on the app's notification channel. Cancel must drop one pending
 * alarm, and CancelAll must drop every pending alarm. The main looper is idled after each group of
 * plugin calls so that work posted to the main thread runs before the shadows are checked.
 */
package jp.valdefen.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.valdefen.app.StartActivity;
import jp.valdefen.appbase.R;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationPluginTest {
    @Test
    public void registeredNotificationIsPostedOnTheChannelAndCancelsStopOthers() {
        // setup() takes the activity through create, start and resume before any plugin call is
        // made.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // The time is read before Register so that it gives a lower bound: with a 90-second delay,
        // the trigger time must be at least before + 90 000 ms.
        long before = System.currentTimeMillis();
        LocalNotificationPlugin.Register(7, "Stamina", "Your stamina is full", 90);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 90_000);
        // A non-null AlarmClockInfo shows that the alarm was scheduled as an alarm clock with
        // setAlarmClock, not with a plain set call.
        assertTrue(alarm.getAlarmClockInfo() != null);

        // Firing delivers the alarm's PendingIntent, and the result is checked as the notification
        // posted under id 7.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(nm).getNotification(7);
        assertEquals("Stamina", shadowOf(posted).getContentTitle().toString());
        assertEquals("Your stamina is full", shadowOf(posted).getContentText().toString());
        assertEquals(activity.getString(R.string.notification_channel_id), posted.getChannelId());

        // After Register(8), Register(9) and Cancel(8), the expected count of 1 means that only
        // one alarm, id 9's, is still scheduled by this point.
        LocalNotificationPlugin.Register(8, "a", "b", 60);
        LocalNotificationPlugin.Register(9, "c", "d", 60);
        LocalNotificationPlugin.Cancel(8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        LocalNotificationPlugin.CancelAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
