/*
 * Robolectric tests for AudioCacheService against a local HTTP server on port 8765. Downloads
 * start from the screen's context menu or from the service's action intents. Results are read from
 * the service's records, the files at its item and temp paths, and a list row's status text. The
 * server sends half the body, waits slowMillis, then sends the rest, so a test can catch a
 * download midway and cancel it.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String REMOTE = "http://localhost:8765/remote.wav";
    private static final String OTHER = "http://localhost:8765/other.wav";
    /**
     * Joined with a name, for example ACTION + "DOWNLOAD" and EXTRA + "FROM_URI".
     */
    private static final String ACTION = "com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.action.";
    private static final String EXTRA = "com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile int slowMillis;
    private Host host;
    private ActivityController<Audio42861> controller;
    private AudioCacheService cache;

    /** Serves 16 KB for any .wav path, the second half after slowMillis; 404 for others. */
    @Before
    public void start() throws Exception {
        // The fixed port matches REMOTE and OTHER, and stop() frees it after each test.
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().endsWith(".wav")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The declared length 16384 covers the two 8192-byte writes, so the client knows the
            // full size before the delayed half arrives.
            exchange.sendResponseHeaders(200, 16384);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8192]);
                out.flush();
                // With slowMillis 0 the halves go out back to back; with 1000 the download stays
                // unfinished for a second.
                Thread.sleep(slowMillis);
                out.write(new byte[8192]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        host = new Host();
        controller = host.start();
        cache = (AudioCacheService) host.service(AudioCacheService.class);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void contextMenu(int group, int row) {
        controller.get().onContextItemSelected(menuItem(group, row));
        host.settle();
    }

    private void send(String action, String uri) {
        context.startService(new Intent(ACTION + action, null, context, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        host.settle();
    }

    private String rowStatus(int row) {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // RecyclerView creates view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.cache_status_text)).getText().toString();
    }

    @Test
    public void downloadDeleteCancelAndLoadBack() {
        contextMenu(12, 3);
        send("DOWNLOAD", OTHER);
        assertTrue(cache.isCached(REMOTE));
        assertEquals(16384, new File(cache.getItemPath(OTHER)).length());
        assertEquals("Cached", rowStatus(3));
        send("DOWNLOAD", OTHER);
        // Downloading an item that is already cached leaves the service's foreground state
        // stopped.
        assertTrue(org.robolectric.Shadows.shadowOf(cache).isForegroundStopped());

        contextMenu(19, 3);
        // After the delete, the file, the service's record and the row's status text are all
        // cleared.
        assertFalse(new File(cache.getItemPath(REMOTE)).exists());
        assertFalse(cache.isCached(REMOTE));
        assertEquals("", rowStatus(3));

        // Raising slowMillis before the menu call and skipping settle means the row is read while
        // the server still holds back the second half.
        slowMillis = 1000;
        controller.get().onContextItemSelected(menuItem(12, 3));
        assertEquals("Downloading", rowStatusAfterIdle(3));
        contextMenu(13, 3);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(REMOTE).status);
        // Cancelling midway leaves neither the final file nor the temp file behind.
        assertFalse(new File(cache.getItemPath(REMOTE)).exists());
        assertFalse(new File(cache.getItemTempPath(REMOTE)).exists());

        controller.pause().stop().destroy();
        // A fresh Host and screen read the saved cache back: OTHER, finished earlier, is still
        // cached; REMOTE, deleted and then cancelled, is not.
        host = new Host();
        controller = host.start();
        cache = (AudioCacheService) host.service(AudioCacheService.class);
        assertTrue(cache.isCached(OTHER));
        assertFalse(cache.isCached(REMOTE));
    }

    private RoboMenuItem menuItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private String rowStatusAfterIdle(int row) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return rowStatus(row);
    }

    @Test
    public void serverErrorAndMissingFileAreReported() {
        // The path lacks .wav, so the server answers 404 and the item ends in ERROR with no file
        // left.
        send("DOWNLOAD", "http://localhost:8765/missing");
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem("http://localhost:8765/missing").status);
        assertFalse(new File(cache.getItemPath("http://localhost:8765/missing")).exists());

        send("DOWNLOAD", REMOTE);
        // The file is removed without the service knowing, and DELETE must still clear its record.
        new File(cache.getItemPath(REMOTE)).delete();
        send("DELETE", REMOTE);
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void missingOrCorruptCacheFileLoadsNothing() throws Exception {
        // Registering before any load is sent means both failures are counted.
        java.util.List<String> errors = PlaylistTest.broadcasts(context, "com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.broadcast.ERROR");
        context.startService(new Intent(ACTION + "LOAD_CACHE", null, context, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "none.dat"));
        host.settle();
        // "bad.dat" is written into the app's private files so the second load finds a file that
        // does not parse.
        try (FileOutputStream out = context.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        context.startService(new Intent(ACTION + "LOAD_CACHE", null, context, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "bad.dat"));
        host.settle();
        // One ERROR broadcast comes from the missing file and one from the unparsable file, and
        // neither leaves a cache under its name.
        assertEquals(2, errors.size());
        assertEquals(null, AudioCacheService.getCache("bad.dat"));
    }
}
