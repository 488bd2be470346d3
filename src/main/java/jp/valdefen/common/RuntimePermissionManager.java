/*
 * Keeps at most one pending runtime permission request per permission name and routes the system's
 * answer back to it. checkPermission returns a RuntimePermissionRequest. If the permission is
 * already held, the request is finished at once. Otherwise the request is stored in a map guarded
 * by syncObj and the system dialog is asked for. The host activity must then forward its result to
 * onRequestPermissionsResult, which removes the matching requests from the map and finishes them.
 */
package jp.valdefen.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

public final class RuntimePermissionManager {

  public interface IPermissionResultListener {
		void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                            @NonNull int[] grantResults);
  }

  /**
   * Fixed request code for this manager's requests. Pending requests are only finished when a
   * result carries this code.
   */
  private static final int REQUEST_RUNTIME_PERMISSION = 20000;

  private static final Object syncObj = new Object();

  private static ArrayList<IPermissionResultListener> listeners = new ArrayList<>();
  /**
   * Maps a permission name to its one outstanding request. Repeated checks for the same permission
   * share that object until it is answered or cancelled.
   */
  private static HashMap<String, RuntimePermissionRequest> requestHashMap = new HashMap<>();

  private RuntimePermissionManager() {}

	public static void addListener(@NonNull IPermissionResultListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
  }

	public static void removeListener(@NonNull IPermissionResultListener listener) {
		listeners.remove(listener);
  }

  public static void openApplicationDetailsSettings(Context context) {
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
    intent.setData(uri);
    context.startActivity(intent);
  }

  public static boolean hasPermission(Activity activity, String permission) {
    // Before Android 6.0 (API 23), permissions are granted at install time, so the check returns
    // true there without asking.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
  }

  public static RuntimePermissionRequest checkPermission(Activity activity, String permission) {
    return checkPermission(activity, permission, true);
  }

  public static RuntimePermissionRequest checkPermission(Activity activity, String permission,
      boolean requestAfterRationale) {
    RuntimePermissionRequest runtimePermissionRequest = new RuntimePermissionRequest(permission);
    if (hasPermission(activity, permission)) {
      runtimePermissionRequest.finish(true);
    } else {
      synchronized (syncObj) {
        // If a request for this permission is already pending, the new object is dropped and the
        // stored one is returned. Every caller's listeners then finish together.
        if (requestHashMap.containsKey(permission)) {
          runtimePermissionRequest = requestHashMap.get(permission);
        } else {
          requestHashMap.put(permission, runtimePermissionRequest);
        }
      }
      // When the system says a rationale should be shown, the request is either asked for at once
      // or, with requestAfterRationale false, only marked as needing an explanation. In that case
      // it stays pending until the caller passes it to requestPermission.
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
        if (requestAfterRationale) {
          requestPermission(activity, runtimePermissionRequest);
        } else {
          runtimePermissionRequest.shouldShowExplanation();
        }
      } else {
        requestPermission(activity, runtimePermissionRequest);
      }
    }
    return runtimePermissionRequest;
  }

  public static void cancelRequest(RuntimePermissionRequest request) {
    if (!request.isFinished()) {
      RuntimePermissionRequest cancelRequest = null;
      synchronized (syncObj) {
        // Looks the request up by permission name. Whichever request is stored for that name is
        // finished as denied, which notifies its listeners.
        cancelRequest = requestHashMap.remove(request.getPermission());
      }
      if (cancelRequest != null) {
        cancelRequest.finish(false);
      }
    }
  }

  public static void requestPermission(Activity activity, RuntimePermissionRequest request) {
    // A finished request is never asked for again. The answer arrives later through
    // onRequestPermissionsResult under REQUEST_RUNTIME_PERMISSION.
    if (!request.isFinished()) {
      ActivityCompat.requestPermissions(activity,
          new String[]{request.getPermission()}, REQUEST_RUNTIME_PERMISSION);
    }
  }

	/**
	 * The activity has to forward results here. permissions and grantResults are index-aligned.
	 * Matching requests finish before listeners are called, and listeners get every request code.
	 */
	public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                @NonNull int[] grantResults) {
		if (requestCode == REQUEST_RUNTIME_PERMISSION && grantResults.length > 0) {
      for (int i = 0; i < grantResults.length; ++i) {
        RuntimePermissionRequest request = null;
        synchronized (syncObj) {
          // The entry is removed before the request is finished, so a later checkPermission for
          // the same name starts a fresh request. Names with no pending entry are skipped.
          request = requestHashMap.remove(permissions[i]);
        }
        if (request != null) {
          request.finish(grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
      }
    }
		// Loops over a copy, so a listener may unregister itself during the callback.
		for (IPermissionResultListener listener : new ArrayList<>(listeners)) {
			listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
