/*
 * Shared test helpers. placeContent copies the bundle into the store's content directory, moves
 * FTS.db to the app's database path and reloads the store. start builds an activity through setup,
 * and waitFor idles the main looper while polling a condition. WithServers stops any StandInServer
 * or FakeServer a test assigned. FakeServer answers /iap/ requests with bodies set per service and
 * records every request.
 */
package com.fenletix.payAndNonRenew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenletix.payAndNonRenew.persistence.ContentStoreFactory;
import com.fenletix.payAndNonRenew.server.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Helpers shared by the tests. */
public class TestSupport {
    /**
     * A relative path, resolved against the working directory, so the tests must run from the
     * module directory.
     */
    public static final File BUNDLE = new File("src/main/assets");

    /** Puts the shipped bundle where a finished download leaves it, and reloads the store. */
    public static void placeContent() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File dir = ContentStoreFactory.getStore().getContentDir();
        // listFiles gives null when the directory is missing, and the loop then throws a
        // NullPointerException.
        for (File file : BUNDLE.listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File db = context.getDatabasePath("FTS.db");
        db.getParentFile().mkdirs();
        // FTS.db must be among the bundle's files, or the move throws. It leaves the content
        // directory for the app's database path, where the search looks for it.
        Files.move(new File(dir, "FTS.db").toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Reloaded only after every file is in place, so the store sees the complete bundle.
        ContentStoreFactory.getStore().loadContent();
    }

    /** Starts an activity with the intent, through create, start and resume. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 20 ms sleeps give about ten seconds, plus the time spent idling. An
        // interrupt ends the wait early and also fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("Condition not met in time");
    }

    /** Base of the tests that start servers: each server started is stopped after the test. */
    public abstract static class WithServers {
        /**
         * Subclasses assign these fields. FakeServer binds StandInServer.PORT, so stopping after
         * each test frees the port for the next one.
         */
        protected StandInServer server;
        protected FakeServer fake;

        @After
        public void stopServers() {
            if (server != null) server.stop();
            if (fake != null) fake.stop();
        }
    }

    /** A server on the stand-in's port whose answers a test sets per service; it records requests. */
    public static class FakeServer {
        /**
         * A service with no answer, or an empty one, gets a 404 with no body.
         */
        public final Map<String, byte[]> answers = new HashMap<>();
        /**
         * The handler runs on the server's own thread while the test reads this list, hence the
         * copy-on-write list.
         */
        public final List<String> requests = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        public FakeServer() throws IOException {
            // Bound to loopback only. A backlog of 0 lets the system choose the default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StandInServer.PORT), 0);
            server.createContext("/iap/", exchange -> {
                // The path after "/iap/", so "/iap/getChecksum" gives "getChecksum".
                String service = exchange.getRequestURI().getPath().substring("/iap/".length());
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Recorded as service?query body. A request with no query records the text "null",
                // as in "accessKey?null user=a".
                requests.add(service + "?" + exchange.getRequestURI().getQuery() + " " + body);
                byte[] answer = answers.getOrDefault(service, new byte[0]);
                // -1 tells HttpServer that no body follows.
                exchange.sendResponseHeaders(answer.length == 0 ? 404 : 200, answer.length == 0 ? -1 : answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            });
            server.start();
        }

        /**
         * Returns this, so answers can be chained when the server is built.
         */
        public FakeServer answer(String service, String body) {
            answers.put(service, body.getBytes(StandardCharsets.UTF_8));
            return this;
        }

        public void stop() {
            server.stop(0);
        }
    }
}
