package jp.valdefen.libs.fcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

import jp.valdefen.app.AppResource;
import jp.valdefen.util.Util;

/**
 * Notification channel, and the push message that a notification launch carries.
 */
public class ValdefenFCMHelper {
  private static final String TAG = "ValdefenFCMHelper";
  public static final String PREFERENCE_NAME = "jp.valdefen.fcm";
  public static final String KEY_MESSAGE = "message";
  private static final String KEY_MESSAGE_ID = "google.message_id";

  private static Context context;

  public static void init(Activity activity) {
    context = activity.getApplicationContext();
  }

  /**
   * The channel that local and push notifications post to (Android O and later).
   */
  public static void createNotificationChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    NotificationChannel channel = new NotificationChannel(
        AppResource.getString("notification_channel_id", context),
        AppResource.getString("notification_channel_name", context),
        NotificationManager.IMPORTANCE_DEFAULT);
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.createNotificationChannel(channel);
  }

  /**
   * Keeps the message as a JSON object of its extras; extras without a message id are no message.
   */
  public static void saveFcmMessageIfAvailable(Bundle extras) {
    if (extras == null || !extras.containsKey(KEY_MESSAGE_ID)) {
      return;
    }
    JSONObject message = new JSONObject();
    for (String key : extras.keySet()) {
      try {
        message.put(key, String.valueOf(extras.get(key)));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    Util.dLog(TAG, "message=" + message);
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    prefs.edit().putString(KEY_MESSAGE, message.toString()).apply();
  }

  public static void handleReceivedMessage(Bundle extras) {
    saveFcmMessageIfAvailable(extras);
  }
}
