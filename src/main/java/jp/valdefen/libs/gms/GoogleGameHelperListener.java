package jp.valdefen.libs.gms;

/**
 * What GoogleGameHelper reports.
 */
public interface GoogleGameHelperListener {
  /**
   * canRetryConnect and isReSignIn are both true when a silent sign-in failed in a way that the
   * sign-in screen can mend.
   */
  void onSignInFailed(boolean canRetryConnect, boolean isReSignIn);

  void onSignInSucceeded();

  void onAchivementUnlocked(String achievementId, boolean isUnlocked);

  /**
   * json holds each achievement id with whether its unlock succeeded.
   */
  void onUnlcockedAchivementSynced(boolean success, String json);
}
