/*
 * Supplies the app and OS versions, cookie names and values, and the keep-screen-on setting,
 * reading them from the package manager, Build and the default shared preferences. Each Config
 * wraps one Context and creates one Session on it.
 */
package jp.valdefen.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

public class Config {
  public static final int APP_PURCHASE_TYPE_GOOGLE = 0;
  public static final int APP_PURCHASE_TYPE_AMAZON = 1;
  public static final int APP_PURCHASE_TYPE_AU = 2;

  // 課金の種類
  public static final int APP_PURCHASE_TYPE = APP_PURCHASE_TYPE_GOOGLE;

  // デバッグでは true にする
  public static boolean debuggable = false;

  private Context context;

  private Session session;

  public Config(Context context) {
    this.context = context;
    session = new Session(this.context);
  }

  private static SharedPreferences mDefaultSharedPreferences;
  /**
   * Caches the first preferences instance in a static field, so later calls get it even with a
   * different Context. The method is synchronized so that two threads cannot both create the
   * instance.
   */
  private static synchronized SharedPreferences getDefaultSharedPreferences(Context context) {
    if (mDefaultSharedPreferences == null) {
      mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
    return mDefaultSharedPreferences;
  }

  public Session getSession() {
    return session;
  }

  public String getAppVersionCookieName() {
    return "apv";
  }

  public String getOSVersionCookieName() {
    return "osv";
  }

  public String getAppTypeCookieName() {
    // The name can be overridden through the appTypeCookieName preference and defaults to
    // installedFrom.
    return getDefaultSharedPreferences(context).getString(
        "appTypeCookieName", "installedFrom");
  }

  public String getAppTypeCookieValue() {
    // isFromAuOneMarket returns false, so this currently always yields google.
    if (isFromAuOneMarket(context)) {
      return "auone";
    }
    return "google";
  }

  public static boolean isFromAuOneMarket(Context context) {
    return false;
  }

  /**
   * アプリケーションバージョン (integer)
   */
  public int getVersionCode() {
    // Stays 0 if the package lookup throws NameNotFoundException.
    int versionCode = 0;
    String packageName = context.getPackageName();
    try {
      versionCode = context.getPackageManager().getPackageInfo(
          packageName, PackageManager.GET_META_DATA).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
    }

    return versionCode;
  }

  /**
   * アプリケーションバージョン (string)
   */
  public String getVersionName() {
    // Stays null if the package lookup fails.
    String versionName = null;
    String packageName = context.getPackageName();
    try {
      versionName =context.getPackageManager().getPackageInfo(
          packageName, PackageManager.GET_META_DATA).versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return versionName;
  }

  /**
   * OSバージョン (integer)
   */
  public int getOSVersion() {
    return Build.VERSION.SDK_INT;
  }

  private static final String SETTING_KEY_SCREEN_LOCK_MODE = "screenLockMode";

  /**
   * 画面スリープのモードを取得する。
   *
   * @return true: アプリ動作中にスリープさせない。false: 動作中でも端末のスリープの動作に任せる。
   */
  public boolean getScreenLockMode() {
    // Defaults to true, so the screen is kept awake until setScreenLockMode(false) has been
    // stored.
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SETTING_KEY_SCREEN_LOCK_MODE, true);
  }

  /**
   * 画面スリープのモードを設定する。
   *
   * @param mode true: アプリ動作中にスリープさせない。false: 動作中でも端末のスリープの動作に任せる。
   */
  public void setScreenLockMode(boolean mode) {
    // apply writes to disk in the background, but the new value is visible to getScreenLockMode at
    // once.
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit().putBoolean(SETTING_KEY_SCREEN_LOCK_MODE, mode).apply();
  }

}
