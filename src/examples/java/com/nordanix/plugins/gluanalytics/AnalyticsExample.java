/*
 * Runs the analytics against a local HTTP server on an OS-chosen port, with a host subscriber on
 * the shared event bus. The subscriber answers configRequested with a reconfigure that carries the
 * same config, and releases latches on sessionID and destroyed that the test thread waits on. The
 * test publishes game and lifecycle commands and sends one LOG_EVENT local broadcast. It then
 * drains the loopers whose thread names start with glu-analytics- and prints the lines of
 * records.submitted from two files directories. The config is AnalyticsTest.BASE with PORT
 * replaced by the server's real port.
 */
package com.nordanix.plugins.gluanalytics;

import static com.nordanix.plugins.gluanalytics.AnalyticsTest.map;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of analytics, as Unity's C# side does it: create the analytics, answer its config
 * request, publish game commands on the bus, and print the replies and the submitted records. The
 * geo and session services are a small stand-in server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {

    @Test
    public void run() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            System.out.println("server: GET " + exchange.getRequestURI());
            // Any path is answered: /geo gets an IP and country JSON, and every other path gets a
            // status 2000 body with session id S-1.
            final byte[] body = (exchange.getRequestURI().getPath().equals("/geo")
                    ? "{\"ipaddress\":\"203.0.113.5\",\"isocode\":\"SE\"}"
                    : "{\"status\":{\"code\":2000},\"data\":{\"sessionId\":\"S-1\"}}").getBytes(StandardCharsets.UTF_8);
            // The content length is the exact byte count of the body, so the stream must be
            // written in full before it closes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // For example, if the server bound port 54321, every "PORT" in the base config becomes
        // "54321".
        final String config = AnalyticsTest.BASE.replace("PORT", String.valueOf(server.getAddress().getPort()));

        final IServerEventBus bus = ServerEventBus.getShared();
        final CountDownLatch session = new CountDownLatch(1);
        final CountDownLatch destroyed = new CountDownLatch(1);
        // Subscribes as @host to the two event channels; the returned token is needed to
        // unsubscribe at the end.
        final Object host = bus.subscribe(bus.globalToken(), "@host",
                Arrays.asList("#sdk.evt", "#csdk.gluAnalytics.evt"), (b, token, id, event) -> {
                    System.out.println("bus: " + event.get("channel") + " " + event.get("action") + " "
                            + event.get("data"));
                    if ("configRequested".equals(event.get("action"))) {
                        // The reply reuses the config string, so reconfiguring keeps the same
                        // local server addresses.
                        publish(bus, "#csdk.gluAnalytics", "reconfigure",
                                "jsonConfig", config, "source", "remote");
                    } else if ("sessionID".equals(event.get("action"))) {
                        session.countDown();
                    } else if ("destroyed".equals(event.get("action"))) {
                        destroyed.countDown();
                    }
                });

        System.out.println("host: createAnalytics");
        final Map<String, Object> sdkData = map("userIdentifier", "player-1");
        final Analytics analytics = new AnalyticsFactory(context).createAnalytics(config, sdkData);
        // Waits at most ten seconds and ignores the result, so the run continues even if no
        // sessionID event arrived.
        session.await(10, TimeUnit.SECONDS);
        System.out.println("host: device id " + analytics.getAnalyticsDeviceIdentifier() + ", revenue id "
                + analytics.getRevenueIdentifier() + ", session id " + analytics.getSessionIdentifier());

        System.out.println("host: logEvent, purchase, setUserID, profile update");
        // Arguments after the action alternate key and value, so each command's data map is built
        // from these pairs.
        publish(bus, "#csdk.gluAnalytics", "logEvent", "n", "LEVEL_UP", "st1", "PROGRESS", "st2", "LEVEL",
                "v", 5, "data", map("lvl", "5"));
        publish(bus, "#csdk.gluAnalytics", "logInAppPurchaseInUSD", "price", 0.99, "sku", "gems_100");
        publish(bus, "#sdk", "setUserID", "id", "player-2");
        publish(bus, "#csdk.gluAnalytics", "updateDPSValue", "field", "deviceRam", "type", "string",
                "val", "4GB", "agg", "upsert");

        System.out.println("host: LOG_EVENT broadcast");
        final Bundle data = new Bundle();
        data.putLong("duration", 12L);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.nordanix.intent.action.LOG_EVENT").putExtra("st1", "ANDROID")
                        .putExtra("st2", "INTEGRITY").putExtra("st3", "CHECK").putExtra("data", data));
        // LocalBroadcastManager dispatches through the main looper, so the broadcast is handled
        // only after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("host: pause, resume, destroy");
        publish(bus, "#eb.lifecycle", "pause");
        publish(bus, "#eb.lifecycle", "resume");
        publish(bus, "#eb.lifecycle", "destroy");
        // Waits at most ten seconds for the destroyed event before draining.
        destroyed.await(10, TimeUnit.SECONDS);
        // Idles only the analytics threads' loopers, so their queued messages run before the
        // record files are read.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("glu-analytics-")) {
                shadowOf(looper).idle();
            }
        }

        for (String dir : new String[]{"glukinesis", "glukinesis-pps"}) {
            final File submitted = new File(context.getFilesDir(), dir + "/records.submitted");
            System.out.println("submitted records in files/" + dir + ":");
            // A directory without a records.submitted file prints only its heading.
            if (submitted.exists()) {
                for (String line : Files.readAllLines(submitted.toPath(), StandardCharsets.UTF_8)) {
                    System.out.println("  " + line);
                }
            }
        }
        // stop(1) waits up to one second for open exchanges before closing the server.
        bus.unsubscribe(host);
        server.stop(1);
    }

    private static void publish(IServerEventBus bus, String channel, String action, Object... keyValues) {
        bus.publish(bus.globalToken(), map("channel", channel, "action", action, "sender", "@host",
                "data", map(keyValues)));
    }
}
