/*
 * Tests HttpPostAsyncTask, Config and the adid report against a local TestSupport server, which
 * queues each request it gets as a map of form fields, path and Cookie header. post() attaches a
 * listener that stores the response or the error and waits until one of them arrives. Config
 * values are written through one instance and read back through a new one, so the tests show they
 * persist.
 */
package jp.valdefen.network;

import static jp.valdefen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.valdefen.TestSupport;
import jp.valdefen.app.StartActivity;
import jp.valdefen.config.Config;
import jp.valdefen.helper.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs a POST and returns what reached the listener: the answer, or the error. */
    private static Object post(HttpPostAsyncTask task) throws InterruptedException {
        // Both callbacks write the same one-element slot, and waitFor polls until it is filled, so
        // post returns whichever outcome arrives first.
        final Object[] outcome = new Object[1];
        task.setListener(new HttpRequestListener() {
            @Override
            public void onReceiveResponse(HttpPostAsyncTask t, String response) {
                outcome[0] = response;
            }

            @Override
            public void onReceiveError(HttpPostAsyncTask t, Exception e) {
                outcome[0] = e;
            }
        });
        task.execute();
        waitFor(() -> outcome[0] != null);
        return outcome[0];
    }

    @Test
    public void postSendsFormWithConfigCookiesOrGivenOnesAndReportsErrors() throws Exception {
        // A sid set through a new Config reaches the task, so the session is stored and not just
        // held by one instance.
        new Config(context).getSession().setSid("s-1");
        // A value with a space and an ampersand checks that form encoding comes back unchanged at
        // the server.
        List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("name", "a b&c"));
        try (TestSupport.Server server = new TestSupport.Server(200, "{\"ok\":1}")) {
            assertEquals("{\"ok\":1}", post(new HttpPostAsyncTask(context, server.url() + "/api", form)));
            Map<String, String> request = server.requests.poll(5, TimeUnit.SECONDS);
            assertEquals("a b&c", request.get("name"));
            assertEquals("/api", request.get("path"));
            // The default Cookie header joins apv, osv with the SDK level, installedFrom and the
            // stored sid, separated by "; ".
            assertEquals("apv=2; osv=" + Build.VERSION.SDK_INT + "; installedFrom=google; sid=s-1", request.get("Cookie"));

            // A cookie list passed in replaces every default cookie.
            post(new HttpPostAsyncTask(context, server.url(), form, Arrays.asList("x=1")));
            assertEquals("x=1", server.requests.poll(5, TimeUnit.SECONDS).get("Cookie"));
        }
        try (TestSupport.Server failing = new TestSupport.Server(500, "down")) {
            // A 500 status goes to onReceiveError instead of onReceiveResponse.
            assertTrue(post(new HttpPostAsyncTask(context, failing.url(), form)) instanceof Exception);
        }
    }

    @Test
    public void configVersionScreenLockAndSession() {
        Config config = new Config(context);
        assertEquals("0.0.2", config.getVersionName());
        // Screen lock mode is true by default and sid is null until one is set.
        assertTrue(config.getScreenLockMode());
        config.setScreenLockMode(false);
        assertFalse(new Config(context).getScreenLockMode());
        assertNull(config.getSession().getSid());
        config.getSession().setSid("s-2");
        assertEquals("s-2", new Config(context).getSession().getSid());
    }

    @Test
    public void adidAndUidReachTheGameServer() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server(200, "ok")) {
            // Starting the activity first gives AppHelper the activity it works through.
            Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
            AppHelper.SendAdidWithUid("u-1", true);
            Map<String, String>[] request = new Map[1];
            // The send is asynchronous, so waitFor polls the queue until a request arrives.
            waitFor(() -> (request[0] = server.requests.poll()) != null);
            assertEquals("/adid", request[0].get("path"));
            assertEquals("u-1", request[0].get("uid"));
            assertEquals("debug", request[0].get("mode"));
            // true is reported as mode debug and false as release, and the adid field is 36
            // characters long.
            assertEquals(36, request[0].get("adid").length());

            AppHelper.SendAdidWithUid("u-1", false);
            waitFor(() -> (request[0] = server.requests.poll()) != null);
            assertEquals("release", request[0].get("mode"));
        }
    }
}
