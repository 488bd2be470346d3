/*
 * Tests AppHelper's static bridge methods against a StartActivity that is started fresh before
 * each test and that the helper acts through. Helper calls whose effects are posted to the main
 * thread are followed by idle() before their results are checked. The tests cover the quit dialog
 * and its guard against opening twice, facts about the build, locale, battery, storage and
 * installed packages, the clipboard, URL and store-review intents, the keep-screen-on flag, native
 * logging, the terminate-then-commit sequence, and binding AssetService through StartActivity's
 * connection.
 */
package jp.valdefen.helper;

import static jp.valdefen.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.valdefen.app.StartActivity;
import jp.valdefen.libs.AssetService;
import jp.valdefen.util.Util;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
    private StartActivity activity;

    @Before
    public void startApp() {
        activity = org.robolectric.Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /**
     * Runs the work posted to the main looper, because these helper calls return before the UI
     * changes they post have run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quitDialogCancelLetsItOpenAgain() {
        AppHelper.ApplicationQuit();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Game", shadowOf(dialog).getTitle().toString());
        assertEquals("Quit the game?", shadowOf(dialog).getMessage().toString());
        assertEquals("Quit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // While the dialog is open a second call shows no new dialog; isQuitDialogOpened blocks
        // it.
        AppHelper.ApplicationQuit();
        idle();
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // The negative button clears the guard, so the next call opens a new dialog, and
        // cancelling that one clears isQuitDialogOpened as well.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        AppHelper.ApplicationQuit();
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertFalse(AppHelper.isQuitDialogOpened);
    }

    @Test
    public void deviceFacts() throws Exception {
        JSONObject build = new JSONObject(AppHelper.GetBuildConfig());
        assertEquals("0.0.2", build.getString("VERSION_NAME"));
        assertEquals(2, build.getInt("VERSION_CODE"));
        assertEquals("US", AppHelper.GetLocale());

        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        JSONObject battery = new JSONObject(AppHelper.GetBatteryLevel());
        assertTrue(battery.getBoolean("isCharging"));
        assertTrue(battery.getBoolean("usbCharge"));
        assertFalse(battery.getBoolean("acCharge"));
        // The level is divided by the scale, so 45 out of 100 gives 0.45; USB power sets usbCharge
        // and leaves acCharge false.
        assertEquals(0.45, battery.getDouble("battery"), 1e-6);

        assertEquals(activity.getFilesDir().getAbsolutePath(), AppHelper.getInternalFilesDir());
        assertEquals(activity.getCacheDir().getAbsolutePath(), AppHelper.getInternalCacheDir());
        assertFalse(AppHelper.getExternalFilesDir().isEmpty());
        assertFalse(AppHelper.getExternalCacheDir().isEmpty());

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(other);
        // Returns 1 for an installed package and 0 for an unknown one.
        assertEquals(1, AppHelper.CheckInstallPackage("com.example.other"));
        assertEquals(0, AppHelper.CheckInstallPackage("com.example.absent"));
        assertEquals(0, AppHelper.GetPurchaseType());
    }

    @Test
    public void deviceActions() {
        AppHelper.CopyToClipboard("code-123");
        idle();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-123", cm.getPrimaryClip().getItemAt(0).getText().toString());

        AppHelper.OpenURL("https://example.com/news");
        assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
        // With false nothing is opened and the call returns false; with true it opens the store
        // page for the app's own package id.
        assertFalse(AppHelper.RequestStoreReview(false));
        assertTrue(AppHelper.RequestStoreReview(true));
        assertEquals("market://details?id=jp.valdefen.bmonster", shadowOf(activity).getNextStartedActivity().getDataString());

        AppHelper.SetKeepScreenOn();
        idle();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with FLAG_KEEP_SCREEN_ON checks that one flag alone, whatever other window flags
        // are set.
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        AppHelper.ClearKeepScreenOn();
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);

        AppHelper.EnableNativeLog(true);
        assertTrue(Util.logEnabled);
        AppHelper.EnableNativeLog(false);
        assertFalse(Util.logEnabled);

        // Prepare only sends the terminate message to the game; the activity finishes only when
        // the commit call runs.
        AppHelper.PrepareKillProcess();
        assertTrue(unityMessages().contains("PlayerStatus.ApplicationTerminate()"));
        AppHelper.ProcessKillCommit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showListBindsAssetServiceThroughStartActivitysConnection() {
        Intent bind = new Intent(activity, AssetService.class);
        // The binder from a set-up AssetService is registered for this exact intent, so a
        // bindService call with it connects under Robolectric.
        IBinder binder = org.robolectric.Robolectric.setupService(AssetService.class).onBind(bind);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(activity, AssetService.class), binder);

        // ShowList returns 0, and after idling the connection that StartActivity exposes through
        // getServiceCon is among the bound ones.
        assertEquals(0, AppHelper.ShowList("stage1"));
        idle();
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections()
                .contains(StartActivity.getServiceCon()));
    }
}
