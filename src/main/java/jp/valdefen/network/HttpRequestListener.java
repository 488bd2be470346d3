package jp.valdefen.network;

/**
 * Outcome of an HttpPostAsyncTask, on the main thread.
 */
public interface HttpRequestListener {
  void onReceiveResponse(HttpPostAsyncTask task, String response);

  void onReceiveError(HttpPostAsyncTask task, Exception e);
}
