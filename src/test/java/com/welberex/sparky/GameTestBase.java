package com.welberex.sparky;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts each case with fresh singletons, records what the engine stand-in prints, and serves
 * files on 127.0.0.1:80, where the hosts file of the test resources sends localhost and
 * api.flurry.com.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    static final String PACKAGES = "<?xml version=\"1.0\"?>\n<root>\n<resource name=\"a.pak\"/>\n<resource name=\"b.pak\"/>\n</root>\n";

    private final StringBuffer engine = new StringBuffer();
    private PrintStream stdout;
    private HttpServer server;
    final Map<String, String> served = new ConcurrentHashMap<>();
    final List<String> requested = new CopyOnWriteArrayList<>();
    volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void resetGame() throws Exception {
        for (Class<?> single : new Class<?>[] { ZunaDownloader.class, ZunaFlurry.class, ZunaInAppPurchase.class,
                ZunaOpenFeint.class, ZunaPublisherDelegate.class }) {
            Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field commands = ZunaPublisherDelegate.class.getDeclaredField("_Commands");
        commands.setAccessible(true);
        ((List<?>) commands.get(null)).clear();

        stdout = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                line.write(b);
                if (b == '\n') {
                    engine.append(line.toString());
                    line.reset();
                }
            }
        }, true));
    }

    @After
    public void stopAll() {
        System.setOut(stdout);
        if (server != null) {
            gate.countDown();
            server.stop(0);
        }
    }

    /** Answers each path in served, and 404 for the rest, once gate is open. */
    void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String body = served.get(exchange.getRequestURI().getPath().replaceFirst("^/+", "/"));
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    static String dataDir() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
    }

    static void writeData(String name, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dataDir(), name))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** Starts ZunaActivity with packages.xml and both its packs in the data folder. */
    static ActivityController<ZunaActivity> startGame() throws IOException {
        writeData("packages.xml", PACKAGES);
        writeData("a.pak", "a");
        writeData("b.pak", "b");
        return Robolectric.buildActivity(ZunaActivity.class).setup();
    }

    /** One frame, as the GL thread draws it. */
    static void frame() {
        new ZunaRenderer(0, 0).onDrawFrame(null);
    }

    String engineOutput() {
        return engine.toString();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
