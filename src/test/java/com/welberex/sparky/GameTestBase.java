/*
 * Shared base for the Robolectric game tests. Before each case it clears the singletons and
 * diverts System.out into a line buffer. serve starts an HTTP server that logs paths into
 * requested and holds replies while gate is closed. until idles the main looper while polling a
 * condition. After each case stdout is restored and any started server is closed.
 */
package com.welberex.sparky;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.purchase.PurchaseDatabase;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts each case with fresh singletons, records what the engine stand-in prints, and serves
 * files on 127.0.0.1:80, where the hosts file of the test resources sends localhost and
 * api.flurry.com.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    static final String ASK =
            "The game requires additional data to be downloaded. Tap OK to download the required data.";
    static final String PACKAGES = "<?xml version=\"1.0\"?>\n<root>\n<resource name=\"a.pak\"/>\n<resource name=\"b.pak\"/>\n</root>\n";

    /**
     * Holds the complete lines printed on System.out from any thread; StringBuffer keeps the
     * appends synchronized.
     */
    private final StringBuffer engine = new StringBuffer();
    private PrintStream stdout;
    private ServerSocket server;
    /**
     * Concurrent collections, as the server thread reads served and adds to requested while the
     * test thread writes and reads them.
     */
    final Map<String, String> served = new ConcurrentHashMap<>();
    final List<String> requested = new CopyOnWriteArrayList<>();
    /**
     * Starts open with count 0; a test may replace it with a closed latch to hold server replies
     * until it counts down.
     */
    volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void resetGame() throws Exception {
        resetSingletons();
        stdout = System.out;
        // Only whole lines reach engine: bytes wait in line until a newline, so timesSaid never
        // sees a partly printed line.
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

    /** Drops the game's singletons, as a new process would. */
    static void resetSingletons() throws Exception {
        for (Class<?> single : new Class<?>[] { ZunaDownloader.class, ZunaFlurry.class, ZunaInAppPurchase.class,
                ZunaOpenFeint.class, ZunaPublisherDelegate.class }) {
            // Each listed class must declare a static field named instance, or getDeclaredField
            // throws NoSuchFieldException.
            Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The delegate's static commands list is emptied too, so its contents do not carry into
        // the next case.
        Field commands = ZunaPublisherDelegate.class.getDeclaredField("commands");
        commands.setAccessible(true);
        ((List<?>) commands.get(null)).clear();
    }

    @After
    public void stopAll() throws IOException {
        System.setOut(stdout);
        if (server != null) {
            gate.countDown();
            server.close();
        }
    }

    /**
     * Answers each path in served, and 404 for the rest, once the gate is open. A plain socket
     * server, as the downloader asks for "//packages_sd.xml", which HttpServer takes for a host.
     */
    void serve() throws IOException {
        server = new ServerSocket();
        // Binding throws if the port is already taken, so a case calls serve at most once.
        server.bind(new InetSocketAddress("127.0.0.1", 80));
        Thread accept = new Thread(() -> {
            // One connection is handled at a time on this thread, so a held request blocks every
            // request after it.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    // The target is taken from the request line, any query string is dropped and
                    // leading slashes are collapsed, so //packages_sd.xml becomes
                    // /packages_sd.xml.
                    String path = in.readLine().split(" ")[1].replaceFirst("[?].*", "").replaceFirst("^/+", "/");
                    // Headers are read up to the blank line and discarded; a connection that
                    // closes first gives null here, throws, and is skipped.
                    while (!in.readLine().isEmpty()) {
                        // headers
                    }
                    requested.add(path);
                    // The path is recorded before waiting, so a test can see a request arrive
                    // while its reply is still held.
                    gate.await();
                    String body = served.get(path);
                    byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
                    OutputStream out = socket.getOutputStream();
                    // Content-Length and Connection: close let the client read the body to its
                    // end; a missing path gets an empty body.
                    out.write(((body == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK") + "\r\nContent-Length: "
                            + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                    out.write(bytes);
                } catch (Exception e) {
                    // closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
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

    /** The message of the latest alert dialog. */
    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static boolean inGame(ZunaActivity activity) {
        return shadowOf(activity).getContentView() instanceof ZunaGLSurfaceView;
    }

    /** The product ids that the purchase database holds as owned. */
    static Set<String> owned() {
        PurchaseDatabase database = new PurchaseDatabase(RuntimeEnvironment.getApplication());
        Set<String> items = new HashSet<>();
        try (Cursor cursor = database.queryAllPurchasedItems()) {
            while (cursor.moveToNext()) {
                items.add(cursor.getString(0));
            }
        }
        database.close();
        return items;
    }

    /** The messages logged under a tag, in order. */
    static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** One frame, as the GL thread draws it. */
    static void frame() {
        new ZunaRenderer(0, 0).onDrawFrame(null);
    }

    String engineOutput() {
        return engine.toString();
    }

    /** How many times the engine stand-in printed this line. */
    int timesSaid(String line) {
        // Splits on whole lines equal to line, quoted so that its characters match literally.
        // Limit -1 keeps trailing pieces, so the piece count minus one is the match count. For
        // "a\nb\na\n" and "a", the pieces are "", "\nb\n" and "\n", giving 2.
        return engineOutput().split("(?m)^" + Pattern.quote(line) + "$", -1).length - 1;
    }

    /** Runs the main looper until the condition holds, for up to twenty seconds. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of idling plus a 20 ms sleep make the twenty seconds; the sleep lets worker
        // threads progress and post to the looper.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
