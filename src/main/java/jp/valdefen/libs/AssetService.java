package jp.valdefen.libs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service for the asset named by the bind intent's "asset" extra.
 */
public class AssetService extends Service {
  private final IBinder binder = new LocalBinder();
  private String assetName;

  public class LocalBinder extends Binder {
  }

  @Override
  public IBinder onBind(Intent intent) {
    assetName = intent.getStringExtra("asset");
    return binder;
  }
}
