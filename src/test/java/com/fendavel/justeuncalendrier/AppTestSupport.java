/*
 * Base class for Robolectric screen tests. Before each test it starts a local HTTP server on the
 * given directory and points the JVM's HTTP proxy at it; after each test it stops the server.
 * Helpers drain the main looper, poll for background results and search view trees.
 */
package com.fendavel.justeuncalendrier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubserver.AppServer;

/** What the tests share: the server stand-in reached through the proxy settings, the main screen, the looper. */
public abstract class AppTestSupport {
    protected AppServer server;

    @Before
    public void startServer() throws Exception {
        server = new AppServer(Paths.get("stubs/server/calendars"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port number that start returns becomes the proxy port, so with 0 the requests reach
        // whatever port the server took.
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected JusteUnCalendrierActivity launchMain() {
        JusteUnCalendrierActivity activity = Robolectric.buildActivity(JusteUnCalendrierActivity.class).setup().visible().get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs every task queued on the main looper, such as posted callbacks and dialog showing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background AsyncTasks post their results there). */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times with 50 ms pauses, about 10 seconds. It returns quietly even if
        // the condition never holds, leaving the caller's assertion to fail.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order, depth-first: the root first, then each child's subtree in child order.
        if (type.isInstance(root)) {
            found.add((T) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    protected static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
