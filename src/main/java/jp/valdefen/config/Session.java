/*
 * Each call opens the private preferences file again from the stored Context and uses the key sid.
 */
package jp.valdefen.config;

import android.content.Context;
import android.content.SharedPreferences;

import android.support.v4.content.SharedPreferencesCompat;

/**
 * Stores the session id in the private preferences file "jp.valdefen.session".
 */
public class Session {
  public static String PREFERENCE_NAME = "jp.valdefen.session";

  private Context context;
  Session(Context context) {
    super();
    this.context = context;
  }

  /**
   * Stores the session id.
   */
  public void setSid(String sid) {
    SharedPreferences sp = this.context.getSharedPreferences(
        PREFERENCE_NAME, Context.MODE_PRIVATE);
    // Commits the edit through the compat helper, so the caller does not wait for the disk write.
    SharedPreferencesCompat.EditorCompat.getInstance().apply(sp.edit().putString("sid", sid));
  }

  public String getSid() {
    SharedPreferences sp = this.context.getSharedPreferences(
        PREFERENCE_NAME, Context.MODE_PRIVATE);
    // Returns null until setSid has stored a value.
    return sp.getString("sid", null);
  }
}
