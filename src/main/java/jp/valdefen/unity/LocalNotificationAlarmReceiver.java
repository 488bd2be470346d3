/*
 * Turns a broadcast that carries id, title and body extras into a posted notification. Tapping it
 * opens an ACTION_VIEW intent on the URI formed from the app's scheme and host string resources.
 * Before Lollipop it also gets a large icon, fitted to the system's large-icon size, and a ticker.
 * The id extra becomes the notification id.
 */
package jp.valdefen.unity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import jp.valdefen.app.AppResource;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {
	/**
	 * These extra keys are filled by LocalNotificationPlugin.Register.
	 */
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_BODY = "body";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing id extra falls back to 0.
		int id = intent.getIntExtra(EXTRA_ID, 0);
		String title = intent.getStringExtra(EXTRA_TITLE);
		String body = intent.getStringExtra(EXTRA_BODY);
		int icon = AppResource.getDrawableResourceId("ic_notification0", context);
        String valdefen_app_scheme = AppResource.getString("valdefen_app_scheme", context);
        String valdefen_app_scheme_host = AppResource.getString("valdefen_app_scheme_host", context);
        // Every notification uses request code 0, so they share one PendingIntent, updated in
        // place by FLAG_UPDATE_CURRENT. The URI is scheme + "://" + host.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context
                , 0
                , new Intent(Intent.ACTION_VIEW, Uri.parse(valdefen_app_scheme + "://" + valdefen_app_scheme_host))
                , PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = createNotificationBuilder(context);
		if(builder != null)
		{
		    builder
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(icon)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true);

			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
			{
				int largeIconResId = AppResource.getDrawableResourceId("ic_notification_large", context);
				Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), largeIconResId);
				int nw = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
				int nh = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
				Bitmap scaledBitmap = bmp;
				// Only shrinks, and only when either side is too big. Both sides are set to the
				// slot size, so a 256x128 bitmap with a 64x64 slot becomes 64x64, stretched.
				if(bmp.getWidth() > nw || bmp.getHeight() > nh)
				{
					scaledBitmap = Bitmap.createScaledBitmap(bmp, nw, nh, true);  
				}
				builder
					.setLargeIcon(scaledBitmap)
					.setTicker(title);
			}
			
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// A later broadcast with the same id replaces the notification still on screen.
			nm.notify(id, builder.build());
			Log.i("Unity", "SuccessReceive");
		}
	}
    
    /**
     * From Android O a channel id is needed; it is read from a string resource. This method only
     * names the channel and does not create it.
     */
    private NotificationCompat.Builder createNotificationBuilder(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(context);
        }
        
        String channelId = AppResource.getString("notification_channel_id", context);
        return new NotificationCompat.Builder(context, channelId);
    }
}
