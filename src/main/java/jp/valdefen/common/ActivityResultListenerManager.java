/*
 * Keeps a static list of activity-result listeners and passes each result that the host activity
 * forwards to onActivityResult on to every listener, in the order they registered. Adding a
 * listener that is already in the list does nothing, so each listener is called once per result.
 */
package jp.valdefen.common;

import android.content.Intent;
import android.support.annotation.NonNull;

import java.util.ArrayList;

public final class ActivityResultListenerManager {

  public interface IActivityResultListener {
		void onActivityResult(int requestCode, int resultCode, Intent data);
  }

  private static ArrayList<IActivityResultListener> listeners = new ArrayList<>();

  private ActivityResultListenerManager() {}

	public static void addListener(@NonNull IActivityResultListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
  }

	public static void removeListener(@NonNull IActivityResultListener listener) {
		listeners.remove(listener);
  }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Loops over a copy, so a listener can add or remove listeners during its callback without
		// a ConcurrentModificationException.
		for (IActivityResultListener listener : new ArrayList<>(listeners)) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
    }
}
