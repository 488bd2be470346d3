package jp.valdefen.libs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service for an asset named by the bind intent's "asset" extra.
 */
public class AssetService extends Service {
  private final IBinder binder = new LocalBinder();
  private String assetName;

  public class LocalBinder extends Binder {
    public AssetService getService() {
      return AssetService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    assetName = intent.getStringExtra("asset");
    return binder;
  }

  public String getAssetName() {
    return assetName;
  }
}
