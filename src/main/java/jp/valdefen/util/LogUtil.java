package jp.valdefen.util;

import android.util.Log;

/**
 * Debug lines follow the Util switch; errors are always logged.
 */
public class LogUtil {
  public static void d(String tag, String message) {
    Util.dLog(tag, message);
  }

  public static void e(String tag, String message) {
    Log.e(tag, message);
  }
}
