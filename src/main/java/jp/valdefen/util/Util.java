package jp.valdefen.util;

import android.util.Log;

/**
 * Debug log that the game can switch on and off (AppHelper.EnableNativeLog).
 */
public class Util {
  public static boolean logEnabled = false;

  public static void dLog(String tag, String message) {
    if (logEnabled) {
      Log.d(tag == null ? "Util" : tag, String.valueOf(message));
    }
  }
}
