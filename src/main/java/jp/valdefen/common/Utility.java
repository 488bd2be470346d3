/*
 * Looks up package information for an installed package by name. It returns null instead of
 * throwing when the package manager does not know the name, so callers must check the result for
 * null.
 */
package jp.valdefen.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class Utility {
	/**
	 * 指定したパッケージ（アプリケーション）の情報を取得する
	 * @param context コンテキスト
	 * @param packageName パッケージ名
	 * @return パッケージ情報
	 */
	public static PackageInfo findPackageInfo(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packageInfo;
	}
}
