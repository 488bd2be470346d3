/*
 * Static helpers that act on the single Activity stored by init: a quit dialog, process shutdown,
 * build information, locale, battery state and storage paths returned as strings, plus opening
 * URLs, the store page, the clipboard and the asset service. init must run before any other
 * method, since almost all of them use the static activity field, and several cast it to
 * StartActivity. Work that touches views or the clipboard is posted with runOnUiThread, so these
 * methods can be called off the main thread.
 */
package jp.valdefen.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.view.WindowManager;

import java.io.File;
import java.util.List;
import java.util.Locale;

import jp.valdefen.adid.AdidHelper;
import jp.valdefen.app.AppResource;
import jp.valdefen.app.StartActivity;
import jp.valdefen.appbase.BuildConfig;
import jp.valdefen.appbase.R;
import jp.valdefen.config.Config;
import jp.valdefen.libs.AssetInfo;
import jp.valdefen.libs.AssetService;
import jp.valdefen.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class AppHelper {
  public static Activity activity;
  private static Config config;

  /**
   * Prevents stacked quit dialogs. Each button and the cancel listener set it back to false.
   */
  public static boolean isQuitDialogOpened = false;

  public static int soundResume;

  public static void init(Activity activity) {
    AppHelper.activity = activity;
  }
  public static void setConfig(Config config) {
    AppHelper.config = config;
  }

  public static String GetBuildConfig() {
    String resultString = null;
    try {
      JSONObject json = new JSONObject();
      json.put("APPLICATION_ID", BuildConfig.APPLICATION_ID);
      json.put("BUILD_TYPE", BuildConfig.BUILD_TYPE);
      json.put("DEBUG", BuildConfig.DEBUG);
      json.put("VERSION_CODE", BuildConfig.VERSION_CODE);
      json.put("VERSION_NAME", BuildConfig.VERSION_NAME);
      json.put("FLAVOR", BuildConfig.FLAVOR);
      resultString = json.toString();

    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Returns an empty string, never null, if building the JSON fails.
    return resultString == null ? "" : resultString;
  }

  /**
   * アプリをQuitする
   */
  public static void ApplicationQuit() {
    // A second call while the dialog is showing does nothing.
    if (!isQuitDialogOpened) {
      isQuitDialogOpened = true;
      activity.runOnUiThread(new Runnable() {
        public void run() {
          // ダイアログ作成
          AlertDialog.Builder builder = new AlertDialog.Builder(
              activity);
          builder.setTitle(AppResource.getStringResourceId(
              "app_name", activity));
          builder.setMessage(activity
              .getString(R.string.dialog_message_quit));
          builder.setPositiveButton(
              activity.getString(R.string.dialog_button_quit),
              new OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                  isQuitDialogOpened = false;
                  // Ends the process immediately, without finishing the activity first.
                  android.os.Process
                      .killProcess(android.os.Process
                          .myPid());
                }
              });
          builder.setNegativeButton(activity
                  .getString(R.string.dialog_button_cancel),
              new OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                  Util.dLog(null, "Cancel");
                  isQuitDialogOpened = false;
                }
              });
          builder.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              Util.dLog(null, "Back key Cancel");
              isQuitDialogOpened = false;
            }
          });

          AlertDialog mDialog = builder.create();
          mDialog.show();
        }
      });
    }
  }

  /**
   * Only sends ApplicationTerminate to the PlayerStatus object through StartActivity's Unity
   * player. It does not end the process itself.
   */
  public static void PrepareKillProcess() {
    ((StartActivity) activity).mUnityPlayer.UnitySendMessage("PlayerStatus", "ApplicationTerminate", "");
  }

  public static void ProcessKillCommit() {
    // Finishes the activity first, then kills the process.
    activity.finish();
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  public static String GetLocale() {
    Locale locale;
    // From API 24, takes the first user locale that the app's assets support, so the result can
    // differ from the device's top language.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      locale = activity.getResources().getConfiguration().getLocales().getFirstMatch(activity.getResources().getAssets().getLocales());
    } else {
      locale = activity.getResources().getConfiguration().locale;
    }
    String countryName = locale.getCountry();
    Util.dLog("CLIENT LOCALE", countryName);
    // Returns the country code, such as JP, or an empty string when the locale has no country
    // part.
    return locale ==  null ? "" : countryName;
  }
  public static int CheckInstallPackage(String packageName)
  {
    // Scans every installed application, so a package installed only as a system app reports 0.
    List<ApplicationInfo> applications = activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
    for (ApplicationInfo applicationInfo : applications)
    {
      // Skips preinstalled system apps. The method returns 1 if the package is found, else 0.
      if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
      {
        continue;
      }
      if (packageName.equals(applicationInfo.packageName))
      {
        return 1;
      }
    }

    return 0;
  }
  public static int GetPurchaseType() {
    // Always APP_PURCHASE_TYPE_GOOGLE, which is 0, as fixed in Config.
    return Config.APP_PURCHASE_TYPE;
  }

  public static void SendAdidWithUid(final String uid, final boolean debugBody) {
    // debugBody selects the DEBUG or RELEASE build mode, which is passed to AdidHelper along with
    // the Application object.
    AdidHelper.sendAdidWithUid(activity.getApplication(), uid, debugBody ? AdidHelper.BuildMode.DEBUG : AdidHelper.BuildMode.RELEASE);
  }

  public static String GetStartParam(){
    // A null field comes back as an empty string, so callers never see null.
    String startParam = ((StartActivity)activity).mStartParam;
    return startParam == null ? "" : startParam;
  }

  public static String GetNotificationStartParam(){
    String notificationStartParam = ((StartActivity)activity).mNotificationStartParam;
    return notificationStartParam == null ? "" : notificationStartParam;
  }

  /**
   * Sets both start parameters to empty strings, so later Get calls return empty strings.
   */
  public static void ResetStartParams(){
    ((StartActivity)activity).mStartParam = "";
    ((StartActivity)activity).mNotificationStartParam = "";
  }


  /**
   * クリップボードへコピーする。
   */
  public static void CopyToClipboard(final String text) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // クリップボードへコピー
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the whole primary clip with a plain-text clip labelled CopyText.
        cm.setPrimaryClip(ClipData.newPlainText("CopyText", text));
      }
    });
  }


  /**
   * Google Play の自分自身アプリ詳細画面へ。
   */
  public static void GoGooglePlayMyself() {
    // Opens this app's own store page through the market scheme. If no installed app handles that
    // scheme, startActivity throws ActivityNotFoundException.
    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    activity.startActivity(intent);
  }

  /**
   * デフォルトブラウザで指定 URL を表示します。
   */
  public static void OpenURL(String urlStr) {
    // Any failure, such as a URI that no app can open, is caught, so the call fails silently.
    try {
      // URI 作成
      Uri uri = Uri.parse(urlStr);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      activity.startActivity(intent);
    } catch (Exception e) {
      // 何もしない
    }
  }

  /**
   * レビューの投稿を行う Google Play に遷移
   */
  public static boolean RequestStoreReview(boolean showGooglePlayFirst) {
    // Only the store-page path exists. With false, nothing happens and false is returned.
    if (showGooglePlayFirst) {
      GoGooglePlayMyself();
      return true;
    }
    return false;
  }

  public static int ShowList(String assetName) {
    // The asset name reaches AssetService as the asset extra. BIND_AUTO_CREATE creates the service
    // when binding with StartActivity's shared connection, and the method always returns 0.
    Intent serviceIntent = new Intent(activity, AssetService.class);
    serviceIntent.putExtra("asset", assetName);

    new AssetInfo(activity.getApplicationContext());

    activity.bindService(serviceIntent, StartActivity.getServiceCon(), Context.BIND_AUTO_CREATE);

    return 0;
  }

  public static void SetKeepScreenOn() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Util.dLog("AppHelper", "SetKeepScreenOn Add");
        // Keeps the display awake while this window is visible. ClearKeepScreenOn removes the same
        // flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  public static void ClearKeepScreenOn() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Util.dLog("AppHelper", "SetKeepScreenOn Clear");
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  /**
   * 内部ストレージのファイルディレクトリを取得
   * @return パス
   */
  public static String getInternalFilesDir() {
    String filePath = activity.getFilesDir().getAbsolutePath();
    return filePath == null?"":filePath;
  }

  /**
   * 外部ストレージのファイルディレクトリを取得
   * @return パス
   */
  public static String getExternalFilesDir() {
    // Returns null when external storage is unavailable, in which case the internal files
    // directory is used instead.
    File file = activity.getExternalFilesDir(null);
    if (file == null) {
      file = activity.getFilesDir();
    }
    String filePath = file.getAbsolutePath();
    return filePath == null ? "" : filePath;
  }

  /**
   * 内部ストレージのキャッシュディレクトリを取得
   * @return パス
   */
  public static String getInternalCacheDir() {
    File file = activity.getCacheDir();
    String filePath = file.getAbsolutePath();
    return filePath == null ? "" : filePath;
  }

  /**
   * 外部ストレージのキャッシュディレクトリを取得
   * @return パス
   */
  public static String getExternalCacheDir() {
    // Falls back to the internal cache directory when external storage is unavailable.
    File file = activity.getExternalCacheDir();
    if (file == null) {
      file = activity.getCacheDir();
    }
    String filePath = file.getAbsolutePath();
    return filePath == null ? "" : filePath;
  }

  /**
   * バッテリーの状態を JSON 文字列で取得する
   */
  public static String GetBatteryLevel() {
    // Registering a null receiver for this sticky broadcast returns its last intent without
    // subscribing to updates.
    Intent intent = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    // A full battery counts as charging.
    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
        status == BatteryManager.BATTERY_STATUS_FULL;
    int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
    boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

    // バッテリー残量の割合を取得
    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    float batteryPct = -1;
    // For example, level 45 with scale 100 gives 0.45. If either extra is missing, the value stays
    // -1.
    if (level != -1 && scale != -1) {
      batteryPct = (float) level / (float) scale;
    }

    JSONObject json = new JSONObject();
    try {
      json.put("isCharging", isCharging);
      json.put("usbCharge", usbCharge);
      json.put("acCharge", acCharge);
      json.put("battery", batteryPct);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json == null ? "" : json.toString();
  }

  public static void EnableNativeLog(boolean isEnable)
  {
    // Sets the shared Util.logEnabled flag directly, so the change applies to the whole process.
    Util.logEnabled = isEnable;
  }
}
