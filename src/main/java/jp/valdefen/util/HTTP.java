/*
 * Builds the cookie list for game server requests from Config and performs a blocking form-encoded
 * POST over HttpURLConnection. post returns the body as UTF-8 text, or null. The cookies from
 * createCookies go out in a single Cookie header.
 */
package jp.valdefen.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.valdefen.config.Config;

import org.apache.http.NameValuePair;

/**
 * Form POSTs to the game server with the app's cookies.
 */
public class HTTP {
  private static final String TAG = "HTTP";

  /**
   * "name=value" cookies: app version, OS version, app type, and the session id once one is stored.
   */
  public static List<String> createCookies(Config config) {
    List<String> cookies = new ArrayList<>();
    cookies.add(config.getAppVersionCookieName() + "=" + config.getVersionCode());
    cookies.add(config.getOSVersionCookieName() + "=" + config.getOSVersion());
    cookies.add(config.getAppTypeCookieName() + "=" + config.getAppTypeCookieValue());
    String sid = config.getSession().getSid();
    // The sid cookie is left out until the session holds an id.
    if (sid != null) {
      cookies.add("sid=" + sid);
    }
    return cookies;
  }

  /**
   * Returns the response body, or null when the request fails or the server answers with an error.
   */
  public static String post(String url, List<NameValuePair> pairs, List<String> cookies) {
    HttpURLConnection connection = null;
    try {
      StringBuilder form = new StringBuilder();
      for (NameValuePair pair : pairs) {
        // Pairs are joined with '&', and each name and value is URL-encoded; for example, uid "a
        // b" becomes "uid=a+b".
        if (form.length() > 0) {
          form.append('&');
        }
        // String.valueOf turns a null value into the text "null" instead of failing.
        form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
            .append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
      }
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      if (cookies != null && !cookies.isEmpty()) {
        // All cookies go in one header, such as "a=1; b=2".
        connection.setRequestProperty("Cookie", String.join("; ", cookies));
      }
      OutputStream out = connection.getOutputStream();
      out.write(form.toString().getBytes("UTF-8"));
      out.close();
      // Any status outside 200-299 gives null, the same result as a network failure.
      if (connection.getResponseCode() / 100 != 2) {
        LogUtil.e(TAG, url + " answered " + connection.getResponseCode());
        return null;
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // Copies the body in 4096-byte chunks until the stream ends.
      for (int n; (n = in.read(buffer)) > 0; ) {
        body.write(buffer, 0, n);
      }
      in.close();
      return body.toString("UTF-8");
    } catch (Exception e) {
      LogUtil.e(TAG, url + " failed: " + e);
      return null;
    } finally {
      // Runs after a success, after an error status and after an exception alike.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
