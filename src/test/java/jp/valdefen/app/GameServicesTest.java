/*
 * Exercises the game-services sign-in and achievement calls of StartActivity under Robolectric,
 * with the test answering the sign-in screen itself. Each test begins from a launcher start that
 * is then signed out, and the queue of screens started for a result is drained, so a test only
 * sees screens its own calls open. answerSignInScreen plays the screen's side: it checks the
 * request code and replies with an account id or with a cancel. Outcomes are read from the
 * messages the game receives, the stored have_ever_signin preference and the activity's signed-in
 * state.
 */
package jp.valdefen.app;

import static jp.valdefen.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import jp.valdefen.libs.gms.GoogleGameHelper;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
    private StartActivity activity;
    private SharedPreferences prefs;

    @Before
    public void startSignedOut() {
        activity = StartActivityTest.start(StartActivityTest.LAUNCHER).get();
        activity.signout();
        // Each call pops one queued screen, so the loop stops once the queue is empty and a later
        // getNextStartedActivityForResult returns only a screen the test itself caused.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the start's own sign-in screen
        }
        // The preferences file is named after the package, and have_ever_signin is kept in it as
        // the string "true" or "false".
        prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Answers the sign-in screen that the activity opened, as the given account or cancelled. */
    private void answerSignInScreen(String accountId) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleGameHelper.RC_SIGN_IN, screen.requestCode);
        // A null id means RESULT_CANCELED with no data; any other id means RESULT_OK with an
        // accountId extra, so "player-7" comes back from getPlayerId() in the first test.
        Intent data = accountId == null ? null : new Intent().putExtra("accountId", accountId);
        shadowOf(activity).receiveResult(screen.intent, accountId == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    @Test
    public void signInThroughScreenThenSilentlyAndOut() {
        activity.signin();
        answerSignInScreen("player-7");
        assertTrue(activity.isSignedIn());
        assertEquals("player-7", activity.getPlayerId());
        assertTrue(unityMessages().contains("NativeReceiver.OnGameServiceSignIn(player-7)"));
        assertEquals("true", prefs.getString("have_ever_signin", null));

        // With the log cleared, the next contains check can only pass on a message sent by the
        // second signin, which the null check shows opens no screen.
        ShadowLog.clear();
        activity.signin();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(unityMessages().contains("NativeReceiver.OnGameServiceSignIn(player-7)"));

        activity.signout();
        assertFalse(activity.isSignedIn());
        assertNull(activity.getPlayerId());
    }

    @Test
    public void cancelledSignInScreenStoresFalse() {
        activity.signin();
        answerSignInScreen(null);
        assertFalse(activity.isSignedIn());
        assertEquals("false", prefs.getString("have_ever_signin", null));
    }

    @Test
    public void achievementsUnlockShowAndSync() {
        // Unlocking before any sign-in still reports to the game, with statusCode 0; the same call
        // after signing in as player-8 reports statusCode 1.
        activity.unlockAchievement("a1");
        assertTrue(unityMessages().contains("NativeReceiver.OnAchievementUpdated({\"achievementId\":\"a1\",\"statusCode\":0})"));

        activity.signInAndShowAchievement();
        answerSignInScreen("player-8");
        // Once its sign-in is answered, signInAndShowAchievement opens a screen with request code
        // 1000, and showAchievementsList opens one with the same code.
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.showAchievementsList();
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        activity.unlockAchievement("a1");
        assertTrue(unityMessages().contains("NativeReceiver.OnAchievementUpdated({\"achievementId\":\"a1\",\"statusCode\":1})"));

        // An empty list still produces a message with an empty JSON object; otherwise each id
        // becomes a key mapped to true.
        activity.syncUnlockedAchievements(Collections.<String>emptyList());
        activity.syncUnlockedAchievements(Arrays.asList("a2", "a3"));
        assertTrue(unityMessages().contains("NativeReceiver.OnAchievementSyncUnlocked({})"));
        assertTrue(unityMessages().contains("NativeReceiver.OnAchievementSyncUnlocked({\"a2\":true,\"a3\":true})"));
    }
}
