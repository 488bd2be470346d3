/*
 * Wraps Google sign-in and the Play Games clients for one activity. onStart tries a silent
 * sign-in, and startSignInIntent opens the sign-in screen, whose result the activity must pass to
 * onActivityResult. Both paths lead to onConnected, which fetches the player id before reporting
 * success. playerId is shared state that every failure and sign-out clears. Achievement calls look
 * up the last signed-in account each time and report through the listener.
 */
package jp.valdefen.libs.gms;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import jp.valdefen.util.Util;

/**
 * Sign-in and achievements through Google's sign-in and games clients; results go to the listener.
 * The activity forwards its results to onActivityResult.
 */
public class GoogleGameHelper {
  private static final String TAG = "GoogleGameHelper";
  /**
   * onActivityResult matches this request code and ignores results with any other code, including
   * RC_ACHIEVEMENT_UI.
   */
  public static final int RC_SIGN_IN = 9001;
  public static final int RC_ACHIEVEMENT_UI = 1000;

  private final Activity activity;
  private final GoogleGameHelperListener listener;
  private final GoogleSignInClient signInClient;
  /**
   * Set when the player lookup answers; null after a failure, after sign-out, or when that lookup
   * fails even though sign-in succeeded.
   */
  private String playerId;

  public GoogleGameHelper(Activity activity, GoogleGameHelperListener listener) {
    this.activity = activity;
    this.listener = listener;
    signInClient = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
  }

  public void onStart() {
    signInSilently();
  }

  /**
   * A failure that only the sign-in screen can mend is reported as (true, true).
   */
  public void signInSilently() {
    signInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
      @Override
      public void onComplete(Task<GoogleSignInAccount> task) {
        if (task.isSuccessful()) {
          onConnected(task.getResult());
        } else {
          Exception e = task.getException();
          // Only SIGN_IN_REQUIRED counts as mendable; any other status, or an exception that is
          // not an ApiException, gives (false, false).
          boolean canRetry = e instanceof ApiException
              && ((ApiException) e).getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED;
          Util.dLog(TAG, "silent sign-in failed: " + e);
          playerId = null;
          listener.onSignInFailed(canRetry, canRetry);
        }
      }
    });
  }

  public void startSignInIntent() {
    activity.startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != RC_SIGN_IN) {
      return;
    }
    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
    // Both RESULT_OK and a successful task are needed; a cancelled screen reports (false, false).
    if (resultCode == Activity.RESULT_OK && task.isSuccessful()) {
      onConnected(task.getResult());
    } else {
      playerId = null;
      listener.onSignInFailed(false, false);
    }
  }

  private void onConnected(GoogleSignInAccount account) {
    Games.getPlayersClient(activity, account).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
      @Override
      public void onComplete(Task<Player> task) {
        // Success is reported even when the player lookup fails, and playerId is then left null.
        playerId = task.isSuccessful() ? task.getResult().getPlayerId() : null;
        listener.onSignInSucceeded();
      }
    });
  }

  public void signOut() {
    // playerId is cleared at once, while the client's sign-out completes asynchronously.
    signInClient.signOut();
    playerId = null;
  }

  public boolean isSignedIn() {
    return GoogleSignIn.getLastSignedInAccount(activity) != null;
  }

  public String getCurrentPlayerId() {
    // isSignedIn is checked on each call, so no id is returned once the last signed-in account is
    // gone.
    return isSignedIn() ? playerId : null;
  }

  private AchievementsClient achievementsClient() {
    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
    // The account is looked up on every call, so achievements follow whichever account is current.
    return account == null ? null : Games.getAchievementsClient(activity, account);
  }

  public void showAchievementList() {
    AchievementsClient client = achievementsClient();
    if (client == null) {
      // Without a signed-in account the request is dropped, and the listener is not called.
      return;
    }
    client.getAchievementsIntent().addOnCompleteListener(new OnCompleteListener<Intent>() {
      @Override
      public void onComplete(Task<Intent> task) {
        if (task.isSuccessful()) {
          activity.startActivityForResult(task.getResult(), RC_ACHIEVEMENT_UI);
        }
      }
    });
  }

  public void unlockAchievement(final String achievementId) {
    AchievementsClient client = achievementsClient();
    if (client == null) {
      // When no one is signed in, failure is reported at once with the same id.
      listener.onAchivementUnlocked(achievementId, false);
      return;
    }
    client.unlockImmediate(achievementId).addOnCompleteListener(new OnCompleteListener<Void>() {
      @Override
      public void onComplete(Task<Void> task) {
        listener.onAchivementUnlocked(achievementId, task.isSuccessful());
      }
    });
  }

  /**
   * Unlocks each id; once all have answered, reports a JSON object of each id and its result.
   */
  public void syncUnlockedAchievements(final List<String> unlockedIds) {
    AchievementsClient client = achievementsClient();
    if (client == null) {
      listener.onUnlcockedAchivementSynced(false, null);
      return;
    }
    final JSONObject results = new JSONObject();
    // The counter is a one-element array so that the anonymous callbacks can increment it; a
    // captured local variable must be effectively final.
    final int[] answered = {0};
    for (final String id : unlockedIds) {
      client.unlockImmediate(id).addOnCompleteListener(new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
          try {
            results.put(id, task.isSuccessful());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // This fires once, when the last answer arrives in any order; for example, three ids
          // report after the third callback. An empty list never reports, because no callback
          // runs.
          if (++answered[0] == unlockedIds.size()) {
            listener.onUnlcockedAchivementSynced(true, results.toString());
          }
        }
      });
    }
  }
}
