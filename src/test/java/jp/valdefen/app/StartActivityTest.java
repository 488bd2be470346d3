/*
 * Checks how StartActivity starts and runs under Robolectric: what a launcher, URL-scheme or
 * notification start leaves in AppHelper and the preferences, how pause, resume and the unlock
 * broadcast drive the game's BGM messages, how input and activity results are routed, what destroy
 * does, and that one installed package ends the app. start builds a fully set-up activity from an
 * intent and is shared with GameServicesTest, and view builds the URL intents. Most checks read
 * the messages the game received through unityMessages.
 */
package jp.valdefen.app;

import static jp.valdefen.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import jp.valdefen.appbase.R;
import jp.valdefen.common.ActivityResultListenerManager;
import jp.valdefen.helper.AppHelper;
import jp.valdefen.libs.gms.GoogleGameHelper;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    /**
     * setup runs the activity through create, start and resume, so callers get an activity that is
     * already running.
     */
    static ActivityController<StartActivity> start(Intent intent) {
        return Robolectric.buildActivity(StartActivity.class, intent).setup();
    }

    static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void launcherStartShowsUnityViewAndSetsUpHelpers() {
        StartActivity activity = start(LAUNCHER).get();

        FrameLayout layout = activity.findViewById(R.id.UnityLayout);
        assertTrue(layout.getChildAt(0) instanceof UnityPlayer);
        assertEquals(activity, UnityPlayer.currentActivity);
        assertEquals(View.GONE, activity.findViewById(R.id.text_purchase_status).getVisibility());
        assertNotNull(activity.getConfig());
        assertEquals(activity, AppHelper.activity);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(activity.getString(R.string.notification_channel_id)));
        // A launcher start sends the game the product list straight away, with each entry typed
        // inapp.
        assertTrue(unityMessages().contains("NativeReceiver.OnReceiveIABItemData("
                + "[{\"productId\":\"jp.valdefen.bmonster.gem100\",\"type\":\"inapp\"},"
                + "{\"productId\":\"jp.valdefen.bmonster.gem500\",\"type\":\"inapp\"}])"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void urlSchemeStartGivesStartParam() {
        ActivityController<StartActivity> controller = start(view("valdefen://game/top?id=3"));
        assertEquals("/top?id=3", AppHelper.GetStartParam());

        controller.newIntent(view("valdefen://game?id=4"));
        assertEquals("?id=4", AppHelper.GetStartParam());
        // A different scheme sets the param to empty instead of keeping the previous value.
        controller.newIntent(view("other://game/top?id=5"));
        assertEquals("", AppHelper.GetStartParam());
        controller.newIntent(view("valdefen://game/news"));
        // Whatever the /news intent set, ResetStartParams brings the param back to empty.
        AppHelper.ResetStartParams();
        assertEquals("", AppHelper.GetStartParam());
    }

    @Test
    public void schemeParameterIsStoredOnlyForAllowedKeysWithValues() {
        // The key lt with a non-empty value on the game host is stored under lt, so v=1 is saved
        // as "1".
        StartActivity activity = start(view("valdefen://game/?k=lt&v=1")).get();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        assertEquals("1", prefs.getString("lt", null));

        // Each start below is refused: a key that is not allowed, an empty value, an empty key and
        // a different host. So other is never written and lt keeps "1".
        start(view("valdefen://game/?k=other&v=2"));
        start(view("valdefen://game/?k=lt&v="));
        start(view("valdefen://game/?k=&v=3"));
        start(view("valdefen://elsewhere/?k=lt&v=4"));
        assertFalse(prefs.contains("other"));
        assertEquals("1", prefs.getString("lt", null));
    }

    @Test
    public void pushNotificationStartGivesNotificationParamAndKeepsMessage() {
        ActivityController<StartActivity> controller = start(LAUNCHER);
        assertEquals("", AppHelper.GetNotificationStartParam());

        // An intent with google.message_id counts as a push start: its startParam becomes the
        // notification start param, and its extras are saved as JSON under message in the
        // jp.valdefen.fcm preferences.
        controller.newIntent(new Intent(Intent.ACTION_MAIN)
                .putExtra("google.message_id", "m1").putExtra("startParam", "/gift"));
        assertEquals("/gift", AppHelper.GetNotificationStartParam());
        String message = controller.get().getSharedPreferences("jp.valdefen.fcm", Context.MODE_PRIVATE)
                .getString("message", "");
        assertTrue(message, message.contains("\"google.message_id\":\"m1\""));

        // Without google.message_id the startParam extra is ignored, and the notification param
        // goes back to empty.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("startParam", "/other"));
        assertEquals("", AppHelper.GetNotificationStartParam());
    }

    @Test
    public void bgmPausesAndIsRestoredAfterUnlockOnly() {
        ActivityController<StartActivity> controller = start(LAUNCHER);
        KeyguardManager km = (KeyguardManager) controller.get().getSystemService(Context.KEYGUARD_SERVICE);

        controller.pause();
        assertTrue(unityMessages().contains("SoundManager.PauseBgmFromNative(false)"));
        // Resuming while input is restricted marks the BGM for restore, and ACTION_USER_PRESENT
        // then sends the restore message; idling delivers the broadcast.
        shadowOf(km).setinRestrictedInputMode(true);
        controller.resume();
        controller.get().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unityMessages().contains("SoundManager.RestoreBgmFromNative()"));

        // Resumed without the lock screen: nothing to restore on a later unlock.
        controller.pause();
        shadowOf(km).setinRestrictedInputMode(false);
        controller.resume();
        controller.get().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = unityMessages();
        // Only one restore over both rounds shows that the unlock after a normal resume sent
        // nothing.
        assertEquals(1, messages.stream().filter(m -> m.contains("RestoreBgmFromNative")).count());
    }

    @Test
    public void inputReachesUnityAndMenuHoldsQuit() {
        StartActivity activity = start(LAUNCHER).get();
        final List<Object> received = new ArrayList<>();
        // The field is replaced after setup, so the recording stub gets only the events dispatched
        // from here on.
        activity.mUnityPlayer = new UnityPlayer(activity) {
            @Override
            public boolean injectEvent(InputEvent event) {
                received.add(event);
                return true;
            }

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                received.add(event);
                return true;
            }

            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                received.add(event);
                return true;
            }
        };
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        // Back down, back up and the touch make three events at the player, and back does not
        // finish the activity.
        assertEquals(3, received.size());
        assertFalse(activity.isFinishing());

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Quit", menu.findItem(0).getTitle().toString());
    }

    @Test
    public void activityResultsReachListenersAndCancelledAffiliateBrowserEndsApp() {
        StartActivity activity = start(LAUNCHER).get();
        final List<Integer> codes = new ArrayList<>();
        // A one-shot listener that removes itself does not keep the result from later ones.
        ActivityResultListenerManager.addListener(new ActivityResultListenerManager.IActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                ActivityResultListenerManager.removeListener(this);
            }
        });
        // This listener records every request code, so its count shows that the one-shot listener
        // removing itself during dispatch does not make the manager skip the next listener.
        ActivityResultListenerManager.addListener((requestCode, resultCode, data) -> codes.add(requestCode));

        shadowOf(activity).callOnActivityResult(42, -1, null);
        assertFalse(activity.isFinishing());
        // For the affiliate browser request code, only result code 0 finishes the activity; -1
        // leaves it running.
        shadowOf(activity).callOnActivityResult(StartActivity.AFFILIATE_BROWSER_REQUEST_CODE, -1, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).callOnActivityResult(StartActivity.AFFILIATE_BROWSER_REQUEST_CODE, 0, null);
        assertTrue(activity.isFinishing());
        // Request code 42 and both affiliate results reached the listener, so finishing the
        // activity does not stop the listeners.
        assertEquals(3, codes.size());
    }

    @Test
    public void destroyQuitsUnityAndStopsResultsToTheActivity() {
        ActivityController<StartActivity> controller = start(LAUNCHER);
        final List<String> quit = new ArrayList<>();
        controller.get().mUnityPlayer = new UnityPlayer(controller.get()) {
            @Override
            public void quit() {
                quit.add("quit");
            }
        };
        Intent signedIn = new Intent().putExtra("accountId", "player-9");
        try {
            // Sending a sign-in result directly through the manager before destroy makes the
            // activity send the player-9 sign-in message.
            ActivityResultListenerManager.onActivityResult(GoogleGameHelper.RC_SIGN_IN, Activity.RESULT_OK, signedIn);
            long before = unityMessages().stream().filter(m -> m.endsWith("OnGameServiceSignIn(player-9)")).count();

            controller.destroy();
            assertEquals(1, quit.size());
            ShadowLog.clear();
            ActivityResultListenerManager.onActivityResult(GoogleGameHelper.RC_SIGN_IN, Activity.RESULT_OK, signedIn);
            // With the log cleared, the same dispatch after destroy must give one fewer sign-in
            // message than was counted before it, showing destroy unhooked the activity from the
            // results.
            assertEquals(before - 1, unityMessages().stream().filter(m -> m.endsWith("OnGameServiceSignIn(player-9)")).count());
        } finally {
            // Signing out in finally keeps the player-9 sign-in from carrying into later tests.
            controller.get().signout();
        }
    }

    @Test
    public void installedCheatToolEndsTheApp() {
        PackageInfo cheat = new PackageInfo();
        cheat.packageName = "org.sbtools.gamehack";
        // If this package is installed before the start, the launcher start finishes the activity
        // at once.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(cheat);
        assertTrue(start(LAUNCHER).get().isFinishing());
    }
}
