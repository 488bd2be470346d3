/*
 * Reads the device's advertising id on a new background thread and builds a form of uid, adid and
 * the lower-cased build mode. It then hands the form to the main thread, where an
 * HttpPostAsyncTask posts it to the server host plus ADID_PATH. When the id cannot be read,
 * nothing is sent.
 */
package jp.valdefen.adid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.helper.NetworkHelper;
import jp.valdefen.network.HttpPostAsyncTask;
import jp.valdefen.util.LogUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the advertising id with the game's uid to the game server.
 */
public class AdidHelper {
  private static final String TAG = "AdidHelper";
  public static final String ADID_PATH = "/adid";

  public enum BuildMode {
    DEBUG, RELEASE
  }

  /**
   * The advertising id is read off the main thread, as its client requires; the POST starts on the
   * main thread.
   */
  public static void sendAdidWithUid(final Context context, final String uid, final BuildMode mode) {
    // This handler is bound to the main looper, so the worker thread's post runs on the main
    // thread whichever thread called this method.
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    new Thread(new Runnable() {
      @Override
      public void run() {
        String adid;
        try {
          adid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
          LogUtil.e(TAG, "advertising id unavailable: " + e);
          // Any exception from the id lookup ends the thread without a POST; the failure is only
          // logged.
          return;
        }
        final List<NameValuePair> postData = new ArrayList<>();
        postData.add(new BasicNameValuePair("uid", uid));
        postData.add(new BasicNameValuePair("adid", adid));
        // DEBUG becomes "debug" and RELEASE becomes "release".
        postData.add(new BasicNameValuePair("mode", mode.name().toLowerCase()));
        // The task is created and executed on the main thread, not on this worker thread.
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            new HttpPostAsyncTask(context, NetworkHelper.getHost() + ADID_PATH, postData).execute();
          }
        });
      }
    }).start();
  }
}
