/*
 * Test helpers for Robolectric. The game's received messages are read back from ShadowLog entries
 * tagged "Unity", and waitFor pumps the main looper while polling a condition. Server runs a JDK
 * HttpServer on a free localhost port, records each request, and points the app at itself through
 * the "valdefen.server" system property. Create the server before the app reads that property, and
 * close it to stop the server and clear the property.
 */
package jp.valdefen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/** What the game receives, and a local game server. */
public final class TestSupport {
    /** The messages the game received, as "Object.Method(text)". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // The order of the log entries is the order in which the messages arrived.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 10 ms sleep make up the five-second limit, and idling the looper lets
        // main-thread posts run between checks.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** A game server on localhost that answers every POST with one status and body. */
    public static final class Server implements AutoCloseable {
        /** Each request's form fields, with "path" and "Cookie". */
        public final LinkedBlockingQueue<Map<String, String>> requests = new LinkedBlockingQueue<>();
        private final HttpServer server;

        public Server(int status, String body) throws IOException {
            // Port 0 lets the system pick a free port, and url() reads back the port it chose.
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                Map<String, String> fields = new HashMap<>();
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream form = new ByteArrayOutputStream();
                in.transferTo(form);
                // A field without '=' maps to the empty string, and an empty body yields one field
                // with an empty name.
                for (String pair : form.toString("UTF-8").split("&")) {
                    String[] kv = pair.split("=", 2);
                    fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                fields.put("path", exchange.getRequestURI().getPath());
                // This is null when the request carries no Cookie header.
                fields.put("Cookie", exchange.getRequestHeaders().getFirst("Cookie"));
                requests.add(fields);
                byte[] bytes = body.getBytes("UTF-8");
                // Every path gets the same status and body, so requests cannot be told apart by
                // their answers.
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            });
            server.start();
            // Set when the server is built, so NetworkHelper.init, run after this, uses this
            // server instead of its default host.
            System.setProperty("valdefen.server", url());
        }

        public String url() {
            return "http://localhost:" + server.getAddress().getPort();
        }

        @Override
        public void close() {
            server.stop(0);
            // Cleared so that later tests fall back to the default host.
            System.clearProperty("valdefen.server");
        }
    }
}
