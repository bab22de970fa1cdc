/*
 * Stands in for the Android process in the Robolectric tests: it clears static singletons between
 * tests, records local broadcasts by action under the package prefix P, pumps the main looper
 * while polling a condition, hands queued started-service intents to newly built services, and
 * runs a loopback HTTP server. Tests usually call reset, serve and record, then start work, call
 * deliverNext, and wait with until on the recorded list. record must come before the work it
 * watches, or an early broadcast is lost.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Does Android's part in the tests: delivers started services and local broadcasts. */
final class Host {
    /**
     * Package prefix ending in a dot; short action and extra names are appended to it.
     */
    static final String P = "com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3.";

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new test gets a new LocalBroadcastManager and cache registry, as a new process would. */
    static void reset() {
        // Clears the private static fields by name through reflection, so renaming either field in
        // LocalBroadcastManager or AudioCacheService stops reset from working.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /** Records the local broadcasts of the given actions, named after the package prefix. */
    static List<Intent> record(String... actions) {
        // Copy-on-write, so callers can iterate, clear or remove from the list while the receiver
        // appends to it.
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        // An intent with no categories still matches a filter that lists one, so this also accepts
        // broadcasts sent without the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Takes the short action name and returns the latest matching intent, or null if none has
     * arrived.
     */
    static Intent last(List<Intent> received, String action) {
        Intent found = null;
        for (Intent intent : received) {
            if ((P + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** Runs the main looper until done holds; work on other threads goes on meanwhile. */
    static void until(BooleanSupplier done) {
        // Callers get 20 seconds before the loop fails the test.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (true) {
            // Runs every pending main-looper task, which is where local broadcasts and posted
            // service callbacks run; the sleep below gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.nanoTime() < deadline);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of a silent early return.
                throw new AssertionError(e);
            }
        }
    }

    static void until(List<Intent> received, String action) {
        until(() -> last(received, action) != null);
    }

    /** Delivers the next started service intent to a new instance of its service, as Android would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static ServiceController deliverNext() throws ClassNotFoundException {
        // Takes the intent off Robolectric's queue; with nothing queued, intent is null and the
        // next line throws.
        Intent intent = shadowOf(app()).getNextStartedService();
        // The intent must be explicit, since its component's class name picks the service.
        Class service = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /** Delivers every started service intent. */
    static void deliverAll() throws ClassNotFoundException {
        // peek leaves the queue as it is; each deliverNext removes one intent, so the loop stops
        // when the queue is empty.
        while (shadowOf(app()).peekNextStartedService() != null) {
            deliverNext();
        }
    }

    /**
     * Serves /song.mp3 (audio), /slow.mp3 (audio, whose second half waits for the gate),
     * /page.html (text/html), and 404 for any other path, on this machine.
     */
    static HttpServer serve(final byte[] audio, final CountDownLatch gate) throws Exception {
        // Port 0 lets the system choose a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.equals("/page.html");
            if (!html && !path.equals("/song.mp3") && !path.equals("/slow.mp3")) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = html ? "<html></html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, so the client knows the total even while the
            // second half is held back.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For 300000 bytes, 150000 go out first; flush pushes them to the client before
                // any wait.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (path.equals("/slow.mp3")) {
                    // Returns after 20 seconds even if the latch never opens, then sends the rest.
                    gate.await(20, TimeUnit.SECONDS);
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the second half is then never written.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
