/*
 * Looks up each listed package name through Utility.findPackageInfo and treats a non-null result
 * as installed. At the first match it logs the name and ends the process through AppHelper; when
 * nothing matches it returns with no effect.
 */
package jp.valdefen.app;

import android.app.Activity;

import jp.valdefen.common.Utility;
import jp.valdefen.helper.AppHelper;
import jp.valdefen.util.LogUtil;

/**
 * Ends the app when a known cheat tool is installed.
 */
public class CheatAppsChecker {
    private static final String TAG = "CheatAppsChecker";

    private static final String[] CHEAT_APP_PACKAGES = {
            "catch_.me_.if_.you_.can_",
            "org.sbtools.gamehack",
            "com.cih.game_cih",
            "cn.mc.sq",
            "com.xmodgame",
    };

    public static void init(Activity activity) {
        for (String packageName : CHEAT_APP_PACKAGES) {
            if (Utility.findPackageInfo(activity, packageName) != null) {
                LogUtil.e(TAG, "cheat app installed: " + packageName);
                AppHelper.ProcessKillCommit();
                // Returning here stops the scan after the first match.
                return;
            }
        }
    }
}
