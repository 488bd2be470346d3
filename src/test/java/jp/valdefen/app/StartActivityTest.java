package jp.valdefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.valdefen.appbase.R;
import jp.valdefen.helper.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    static StartActivity start(Intent intent) {
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    @Test
    public void launcherStartShowsUnityViewAndSetsUpHelpers() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartActivity activity = start(launcher);

        FrameLayout layout = activity.findViewById(R.id.UnityLayout);
        assertTrue(layout.getChildAt(0) instanceof UnityPlayer);
        assertEquals(activity, UnityPlayer.currentActivity);
        assertEquals(View.GONE, activity.findViewById(R.id.text_purchase_status).getVisibility());
        assertNotNull(activity.getConfig());
        assertEquals(activity, AppHelper.activity);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(activity.getString(R.string.notification_channel_id)));
    }
}
