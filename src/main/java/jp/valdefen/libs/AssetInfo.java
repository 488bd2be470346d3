package jp.valdefen.libs;

import android.content.Context;

/**
 * The app's asset manager, for the asset list that AssetService serves.
 */
public class AssetInfo {
  private final Context context;

  public AssetInfo(Context context) {
    this.context = context;
  }
}
