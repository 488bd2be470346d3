package jp.valdefen.helper;

import android.app.Activity;

/**
 * Keeps the activity for the open-source notices.
 */
public class OSSHelper {
  private static Activity activity;

  public static void init(Activity activity) {
    OSSHelper.activity = activity;
  }
}
