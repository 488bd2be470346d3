/*
 * Static entry points, called from Unity, that schedule and cancel local notifications posted by
 * LocalNotificationAlarmReceiver. Each runs its work on the UI thread of
 * UnityPlayer.currentActivity. Register sets an alarm holding a broadcast PendingIntent keyed by
 * the notification id, then records the id in a JSON array in SharedPreferences. CancelAll reads
 * that array to cancel each alarm and then empties it. Cancel only removes the alarm and leaves
 * the id stored.
 */
package jp.valdefen.unity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalNotificationPlugin {
    private static final String TAG = "LocalNotificationPlugin";
    /**
     * Preferences file and key that hold the registered ids as a JSON array string, e.g. "[1,5]".
     */
    private static final String REGISTERED_NOTIFICATIONS_STORE = "jp.valdefen.unity.LocalNotificationPlugin.NOTIFICATIONS_STORE_KEY";
    private static final String REGISTERED_NOTIFICATIONS_KEY = "NOTIFICATIONS";

    /**
     * The id is the PendingIntent request code, so registering the same id again replaces that
     * alarm and, through FLAG_UPDATE_CURRENT, its extras. second is added to the current time, so
     * 3600 fires one hour later; zero or a negative value gives a time that is not in the future.
     */
    public static void Register(final int id, final String title, final String body, final int second)
    {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(activity, LocalNotificationAlarmReceiver.class);
                i.putExtra(LocalNotificationAlarmReceiver.EXTRA_ID, id);
                i.putExtra(LocalNotificationAlarmReceiver.EXTRA_TITLE, title);
                i.putExtra(LocalNotificationAlarmReceiver.EXTRA_BODY, body);
                PendingIntent alarmIntent = PendingIntent
                    .getBroadcast(activity, id, i, PendingIntent.FLAG_UPDATE_CURRENT);

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.add(Calendar.SECOND, second);
                long triggerTime = cal.getTimeInMillis();
                
                AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
                // From Lollipop, setAlarmClock gives an exact alarm that the system also shows as
                // an upcoming alarm clock; its info intent reopens this activity. On KitKat
                // setExact is used because set may be deferred from then on; earlier versions fire
                // set at the given time.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    PendingIntent activityIntent = getActivityPendingIntent(activity);
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime, activityIntent), alarmIntent);
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
                }
                Log.i(TAG, "SuccessSet");

                // A failure to store the id is only printed; the alarm already set stays in place.
                try {
                    addRegisteredNotification(id);
                    Log.i(TAG, "SuccessRegister");
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void Cancel(final int id)
    {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // Matches Register's PendingIntent by component and request code; extras are
                    // ignored in that match. FLAG_NO_CREATE returns null instead of creating one
                    // when none exists.
                    Intent i = new Intent(activity, LocalNotificationAlarmReceiver.class);
                    PendingIntent alarmIntent = PendingIntent
                        .getBroadcast(activity, id, i, PendingIntent.FLAG_NO_CREATE);

                    if(alarmIntent != null)
                    {
                        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
                        am.cancel(alarmIntent);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void CancelAll()
    {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // Ids with no matching PendingIntent are skipped.
                    for(int id : getRegisteredNotifications()) {
                        Intent i = new Intent(activity, LocalNotificationAlarmReceiver.class);
                        PendingIntent alarmIntent = PendingIntent
                            .getBroadcast(activity, id, i, PendingIntent.FLAG_NO_CREATE);

                        if(alarmIntent != null)
                        {
                            AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
                            am.cancel(alarmIntent);
                        }
                    }
                    // Stores "[]" so later calls start from an empty list.
                    storeRegisteredNotifications(Arrays.<Integer>asList());
                    Log.i(TAG, "SuccessCancelAll");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copied into a LinkedList because the list from Arrays.asList has a fixed size. Ids already
     * present are not added twice, so each id is stored once.
     */
    private static void addRegisteredNotification(int notificationId) throws JSONException
    {
        List<Integer> registeredList = new LinkedList<Integer>(Arrays.asList(getRegisteredNotifications()));
        if(registeredList.indexOf(notificationId) < 0)
        {
            registeredList.add(notificationId);
            storeRegisteredNotifications(registeredList);
        }
    }

    /**
     * A missing key reads as "[]" and gives an empty array. Stored text that is not a JSON array
     * of numbers throws JSONException to the caller.
     */
    private static Integer [] getRegisteredNotifications() throws JSONException
    {
        Activity activity = UnityPlayer.currentActivity;
        SharedPreferences preferences = activity.getSharedPreferences(REGISTERED_NOTIFICATIONS_STORE, Context.MODE_PRIVATE);

        String registeredJSON = preferences.getString(REGISTERED_NOTIFICATIONS_KEY, "[]");

        JSONArray registered = new JSONArray(registeredJSON);
        Integer [] result = new Integer[registered.length()];
        for(int i=0, l=registered.length(); i < l; i++)
        {
            result[i] = registered.getInt(i);
        }
        return result;
    }

    /**
     * commit writes synchronously on the calling thread (the UI thread here). Its boolean result
     * is ignored.
     */
    private static void storeRegisteredNotifications(List<Integer> registeredIds)
    {
        JSONArray registered = new JSONArray(registeredIds);

        Activity activity = UnityPlayer.currentActivity;
        SharedPreferences preferences = activity.getSharedPreferences(REGISTERED_NOTIFICATIONS_STORE, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(REGISTERED_NOTIFICATIONS_KEY, registered.toString());
        editor.commit();
    }

    /**
     * The request code is always 0 and FLAG_CANCEL_CURRENT is set, so each call cancels the
     * previous PendingIntent and makes a new one.
     */
    private static PendingIntent getActivityPendingIntent(Activity activity) {
        Intent intent = new Intent(activity, activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
