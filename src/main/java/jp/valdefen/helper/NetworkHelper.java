package jp.valdefen.helper;

import android.content.Context;

/**
 * Where the game server is: the system property "valdefen.server", by default this machine.
 */
public class NetworkHelper {
  private static final String DEFAULT_HOST = "http://localhost:8080";

  private static String host = DEFAULT_HOST;

  public static void init(Context context) {
    host = System.getProperty("valdefen.server", DEFAULT_HOST);
  }

  public static String getHost() {
    return host;
  }
}
