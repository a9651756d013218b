/*
 * Checks queued HTTP delivery against a JDK HttpServer on loopback whose handler records each
 * request and picks its status from the request count. The first test queues a POST through
 * JsBridge, reports the network down and then up with network(), runs the started
 * HttpQueueIntentService, then checks and fires each retry alarm in turn, and ends by checking
 * that the record left HttpDelayedQueue. The second builds an HttpQueueRecord without headers and
 * calls connect directly. Both stop the server in finally, so a failed assertion does not leave it
 * running.
 */
package com.raltatia.services;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.raltatia.components.HttpDelayedQueue;
import com.raltatia.components.HttpQueueRecord;
import com.raltatia.components.JsBridge;
import com.raltatia.purple.PurpleApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Queued HTTP requests (job 21): a POST queued by the page's bridge goes out when the network
 * comes back (NetworkBroadcastReceiver -> HttpQueueIntentService), body included; after a 503 it is
 * retried by an alarm with a growing Fibonacci backoff, and the retry's result reaches the stored
 * queue. The endpoint is a loopback server made here, because it must answer 503, 503, then 200.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpQueueTest {

    /**
     * Sets the active network Robolectric reports, then sends CONNECTIVITY_ACTION and idles the
     * main looper so registered receivers have run, and any service they start is queued, before
     * the caller checks.
     */
    private static void network(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The detailed state and the last argument, isConnected, follow the flag; the argument
        // before it, isAvailable, stays true either way.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queuedPostIsSentWhenTheNetworkReturnsAndRetriedWithBackoff() throws Exception {
        // Filled on the server's handler thread; each entry is the method and the raw body, as in
        // POST {"visits":1}.
        final List<String> bodies = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/visits", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) body.write(b);
            bodies.add(exchange.getRequestMethod() + " " + body);
            // With one or two requests recorded it answers 503, from the third on 200, giving the
            // 503, 503, 200 sequence the backoff checks rely on; the -1 length sends no response
            // body.
            exchange.sendResponseHeaders(bodies.size() < 3 ? 503 : 200, -1);
            exchange.close();
        });
        server.start();
        try {
            PurpleApp app = (PurpleApp) RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/visits";
            // The argument is the JSON the page would pass: method, loopback URL, the payload
            // {"visits":1} escaped once for Java and once for the outer JSON string, and a
            // Content-Type header.
            JsonObject answer = new Gson().fromJson(new JsBridge(app, null).execute("queueHttpRequest", "cb",
                    "{\"http_r_method\":\"post\",\"http_r_url\":\"" + url + "\",\"http_r_payload\":\"{\\\"visits\\\":1}\","
                            + "\"http_r_properties\":[{\"label\":\"Content-Type\",\"value\":\"application/json\"}],\"callback\":\"cb\"}"),
                    JsonObject.class);
            assertEquals(200, answer.get("status").getAsInt());
            String id = answer.get("id").getAsString();

            // While the network is reported down, the connectivity broadcast must start no service
            // at all.
            network(app, false);
            assertNull(shadowOf(app).getNextStartedService());
            network(app, true);
            // After the service runs once, the server must hold the first attempt with its method
            // and body intact.
            CardUpdatesTest.runNext(app, HttpQueueIntentService.class);
            assertEquals("POST {\"visits\":1}", bodies.get(0));

            // 503: retried after 21 min, then after 21 + 34 min; the third attempt succeeds
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            // Expected offsets from the current elapsed time: 21 min after the first 503, then 21
            // + 34 = 55 min after the second; each is multiplied by 60000 to compare with the
            // alarm's trigger time in milliseconds.
            long[] delays = {21, 21 + 34};
            for (long minutes : delays) {
                ShadowAlarmManager.ScheduledAlarm retry = alarms.peekNextScheduledAlarm();
                assertEquals(SystemClock.elapsedRealtime() + minutes * 60000L, retry.getTriggerAtMs());
                alarms.fireAlarm(retry);
                CardUpdatesTest.runNext(app, HttpQueueIntentService.class);
            }
            // Three attempts in all, the third carrying the same body; after its 200 the record is
            // gone, so findRecordById returns null.
            assertEquals(3, bodies.size());
            assertEquals("POST {\"visits\":1}", bodies.get(2));
            assertNull(new HttpDelayedQueue(app).findRecordById(id));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void requestWithoutPropertiesIsSent() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ping", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            // Only method and URL are given, with no http_r_properties and a null first argument;
            // connect must still finish and record the 204 in result.
            HttpQueueRecord record = new HttpQueueRecord(null, new Gson().fromJson("{\"http_r_method\":\"get\",\"http_r_url\":\"http://127.0.0.1:"
                    + server.getAddress().getPort() + "/ping\"}", JsonObject.class));
            record.connect(RuntimeEnvironment.getApplication());
            assertEquals(204, record.result.responseCode);
        } finally {
            server.stop(0);
        }
    }
}
