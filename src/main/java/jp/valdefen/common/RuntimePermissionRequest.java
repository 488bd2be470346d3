/*
 * Holds the state of one runtime permission request: whether it is finished, granted, or needs an
 * explanation. Listeners added with addOnFinishedListener are called when finish runs, or at once
 * if it has already run. After that they are dropped. Only the first call to finish has any
 * effect.
 */
package jp.valdefen.common;

import java.util.ArrayList;

public class RuntimePermissionRequest {

  private ArrayList<OnFinishedListener> onFinishedListener = new ArrayList<>();
  private final Object syncObj = new Object();
  private boolean isFinished = false;
  private boolean isGranted = false;
  private boolean needExplanation = false;
  private String permission;

  RuntimePermissionRequest(String permission) {
    this.permission = permission;
  }

  public boolean isFinished() {
    return isFinished;
  }

  public boolean isGranted() {
    return isGranted;
  }

  public boolean needExplanation() {
    return needExplanation;
  }

  public String getPermission() {
    return permission;
  }

  void shouldShowExplanation() {
    if (!isFinished) {
      needExplanation = true;
    }
  }

  public void addOnFinishedListener(OnFinishedListener listener) {
    synchronized (syncObj) {
      onFinishedListener.add(listener);
    }
    // A listener added after finishing fires immediately. Because onFinished clears the list after
    // each run, no listener is called twice.
    if (isFinished) {
      onFinished();
    }
  }

  void finish(boolean isGranted) {
    if (!isFinished) {
      isFinished = true;
      this.isGranted = isGranted;
      onFinished();
    }
  }

  private void onFinished() {
    synchronized (syncObj) {
      for (OnFinishedListener listener : onFinishedListener) {
        listener.onFinished(this);
      }
      onFinishedListener.clear();
    }
  }

  public interface OnFinishedListener {
    void onFinished(RuntimePermissionRequest request);
  }
}
