/*
 * Runs StartActivity outside the test suite. main passes an optional URL to the start test through
 * the start.url system property, then exits with 0 on success or 1 on failure after printing each
 * failure's trace.
 */
package jp.valdefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import jp.valdefen.helper.AppHelper;

/**
 * The start, outside the test run: Robolectric plays the host, starts StartActivity from the
 * launcher, or from the URL given as the argument, and prints what the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // The property is how the URL reaches the test, because JUnitCore creates its own Start
        // instance; an empty string selects the launcher start.
        System.setProperty("start.url", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        String url = System.getProperty("start.url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Robolectric.buildActivity(StartActivity.class, intent).setup();
        // Idling runs the work posted during setup, so its messages are in the log before the log
        // is printed.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("game receives: " + item.msg);
        }
        System.out.println("GetStartParam(): \"" + AppHelper.GetStartParam() + "\"");
    }
}
