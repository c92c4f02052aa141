/*
 * Robolectric tests for loading, refreshing and storing the playlist through
 * Audio42861_PlaylistManager and Playlist.Store, plus the FileUtils path and stream helpers.
 * Results are read from the manager's saved load status, its local broadcasts, and the files in
 * the app's files directory. broadcasts is shared with CacheTest for counting one action's
 * broadcasts.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsTitleAndOneRowPerTrack() {
        Audio42861 activity = new Host().start().get();
        assertEquals("Audio", activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        // After the first start the manager's recorded load status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio42861_PlaylistManager.loadStatus(activity));
    }

    @Test
    public void refreshExpandsAndSavesPlaylist() {
        Host host = new Host();
        Audio42861 activity = host.start().get();
        // Deleting the saved file first shows that refresh writes it anew rather than finding the
        // old copy.
        context.deleteFile("Audio42861_playlist.json");
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh));
        host.settle();
        assertTrue(new File(context.getFilesDir(), "Audio42861_playlist.json").exists());
        assertEquals(5, Audio42861_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void storeRoundTripsThePlaylist() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("id", "name");
        // setResources takes parallel arrays with one entry per track; here there is a single
        // track.
        Playlist playlist = builder.setResources(new String[] {"a.wav"}, new String[] {"A"}, new String[] {"d"}, new String[] {"ASSET"}).build();
        new Playlist.Store(playlist).save(context, "p.json");
        Playlist.Store store = new Playlist.Store();
        store.load(context, "p.json");
        // Building from the loaded Store must give back the same first title and a playlist that
        // isSameAs the original.
        Playlist loaded = new Playlist(store, context);
        assertEquals("A", loaded.getItem(0).title);
        assertTrue(loaded.isSameAs(playlist));
    }

    /** The actions of the app's local broadcasts of one action, as they arrive. */
    static java.util.List<String> broadcasts(Context context, String action) {
        java.util.List<String> actions = new java.util.ArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        // The returned list is the one the receiver appends to, so the caller sees later
        // broadcasts in it as they are delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        return actions;
    }

    @Test
    public void loadReportsMissingStaleAndCancelledPlaylists() throws Exception {
        Host host = new Host();
        java.util.List<String> broadcasts = broadcasts(context, Audio42861_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        // A file that does not exist gives NOT_FOUND and exactly one not-loaded broadcast.
        context.startService(Audio42861_PlaylistManager.createLoadIntent(context, "missing.json"));
        host.settle();
        assertEquals(PlaylistStatus.NOT_FOUND, Audio42861_PlaylistManager.loadStatus(RuntimeEnvironment.getApplication()));
        assertEquals(1, broadcasts.size());

        Playlist playlist = new Playlist.Builder("id", "name").setResources(new String[] {"a.wav"}, new String[] {"A"}, new String[] {"d"}, new String[] {"ASSET"}).build();
        new Playlist.Store(playlist).save(context, "old.json");
        File file = new File(context.getFilesDir(), "old.json");
        org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        // 25L * 60 * 60 * 1000 sets the saved timestamp 25 hours back, so the file looks old.
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        java.nio.file.Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        Intent load = Audio42861_PlaylistManager.createLoadIntent(context, "old.json");
        // Even with the max-age extra removed, the 25-hour-old file is still reported STALE.
        load.removeExtra(Audio42861_PlaylistManager.EXTRA_MAX_AGE_MILLISECS);
        context.startService(load);
        host.settle();
        assertEquals(PlaylistStatus.STALE, Audio42861_PlaylistManager.loadStatus(RuntimeEnvironment.getApplication()));

        // CANCEL is handed straight to onStartCommand, so it takes effect before the next load,
        // which then ends as CANCELLED_LOADING.
        host.service(Audio42861_PlaylistManager.class).onStartCommand(new Intent(Audio42861_PlaylistManager.getActionPrefix() + "action.CANCEL", null, context, Audio42861_PlaylistManager.class), 0, 1);
        context.startService(Audio42861_PlaylistManager.createLoadIntent(context, "old.json"));
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio42861_PlaylistManager.loadStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void cancelledBuilderGivesNoPlaylist() {
        Playlist.Builder builder = new Playlist.Builder("id", "name");
        builder.cancel();
        // A builder cancelled before setResources builds null even when given empty arrays.
        assertNull(builder.setResources(new String[0], new String[0], new String[0], new String[0]).build());
    }

    @Test
    public void fileUtilsServeTheirCallers() throws Exception {
        // A relative name resolves against the base path's directory, for example c.mp3 with
        // /a/b/list.json gives /a/b/c.mp3. A URI with a scheme is returned unchanged.
        assertEquals("/a/b/c.mp3", FileUtils.resolvePath("c.mp3", "/a/b/list.json"));
        assertEquals("file:///x", FileUtils.resolvePath("file:///x", "/a/b"));
        assertEquals("/a/", FileUtils.withTrailingSeparator("/a"));
        File file = new File(context.getFilesDir(), "f.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[20000]);
        }
        assertTrue(FileUtils.fileExists(file.getPath()));
        assertEquals(16384, FileUtils.openLimitedStream(file.getPath(), 10000).available());
    }
}
