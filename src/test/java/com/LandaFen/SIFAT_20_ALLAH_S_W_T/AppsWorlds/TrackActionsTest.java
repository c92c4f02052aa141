/*
 * Robolectric tests for the screen's per-track actions: share, the track-info dialog, and setting
 * a track as notification or alarm sound. A local server on port 8765 answers /7.html with the
 * status field, so StreamInfoTask parses the body given here, and a null status makes it answer
 * 404. Results are read from started intents, the latest dialog and toast, the app-op and
 * permission shadows, and the ringtone settings.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class TrackActionsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * With tags stripped, this reads as 3 listeners, status 1, peak 9, max 100, 5 unique, bitrate
     * 128 and the title "Song Title". volatile because the server's thread reads it.
     */
    private volatile String status = "<html><body>3,1,9,100,5,128,Song Title</body></html>";
    private Host host;
    private ActivityController<Audio42861> controller;
    private Audio42861 activity;

    /** The stream server's status page, or 404 when status is null. */
    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/7.html", exchange -> {
            String body = status;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // body.length() counts chars, which equals the byte count here because the body is
                // plain ASCII.
                exchange.sendResponseHeaders(200, body.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Both branches close the exchange; with -1 the 404 carries no body.
            exchange.close();
        });
        server.start();
        host = new Host();
        controller = host.start();
        activity = controller.get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void contextMenu(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    private String sharedText() {
        // Each call takes the next started activity in order, so calls must match the share
        // actions one for one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareNamesThePlayingOrChosenTrack() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // With nothing playing, the shared text names only the app.
        assertEquals("Listening to " + context.getString(R.string.app_name), sharedText());
        activity.onTrackClicked(1);
        host.settle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertTrue(sharedText().contains("Noon Tone"));
        // From the context menu on row 3 the text names that row's track and its URL, not the
        // track that is playing.
        contextMenu(4, 3);
        String text = sharedText();
        assertTrue(text.contains("Remote Tone") && text.contains("http://localhost:8765/remote.wav"));
    }

    /** Presses OK; Robolectric prepares a managed dialog only when it creates it, so it is removed too. */
    private void closeInfo() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        activity.removeDialog(Audio42861.DIALOG_TRACK_INFO);
    }

    private String infoText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field yields null, so tests can assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoReadsTheStreamServerAndTheFilesTags() {
        // Row 4 is the live stream: the stream title from the status page joins its name, and the
        // server figures fill the second field.
        contextMenu(6, 4);
        assertEquals("Live Radio\n\nSong Title", infoText(R.id.title_text));
        assertEquals("Server is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps", infoText(R.id.shoutcast_text));

        closeInfo();
        // Tags given to the retriever shadow for the remote URL put "Remote Title" into row 3's
        // title line.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/remote.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Title");
        contextMenu(6, 3);
        assertEquals("Remote Tone\n\nRemote Title", infoText(R.id.title_text));

        closeInfo();
        contextMenu(6, 0);
        assertEquals("Morning Tone", infoText(R.id.title_text));
        // Row 0 has neither server figures nor a tag title, so only its name and description show.
        assertNull(infoText(R.id.shoutcast_text));
        assertEquals("A short tone at 440 Hz", infoText(R.id.description_text));
    }

    @Test
    public void trackInfoInProgressSurvivesRotationBeforeThePlaylistLoads() {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // No settle runs after the selection, so the fetch is still pending when the activity is
        // recreated and its result must reach the new activity.
        activity = controller.recreate().get();
        // Android restores the showing progress dialog here; Robolectric keeps managed dialogs itself.
        activity.onPrepareDialog(Audio42861.DIALOG_GETTING_TRACK_INFO, new android.app.ProgressDialog(activity));
        host.settle();
        assertEquals("Morning Tone", infoText(R.id.title_text));
        assertEquals("A short tone at 440 Hz", infoText(R.id.description_text));
    }

    @Test
    public void failedStreamInfoShowsTitleAndDescriptionAndIsNotFetchedAgain() {
        // With the server answering 404, the dialog falls back to title and description.
        status = null;
        contextMenu(6, 4);
        assertEquals("Live Radio", infoText(R.id.title_text));
        assertNull(infoText(R.id.shoutcast_text));
        assertEquals("A live stream", infoText(R.id.description_text));
        // The status page is restored, yet the next info for row 4 still shows no stream title,
        // because the failed result is not fetched again.
        status = "<html><body>3,1,9,100,5,128,Song Title</body></html>";
        closeInfo();
        contextMenu(6, 4);
        assertEquals("Live Radio", infoText(R.id.title_text));
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app, which decides whether confirming opens the
        // system's write-settings screen.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(), mode);
    }

    @Test
    public void setAsNotificationSoundAfterBothPermissions() throws Exception {
        // With the op refused, confirming the dialog opens the system screen for granting it.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(2, 1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The op is allowed before the result arrives, so the activity moves on to request storage
        // permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(50, 0, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the grant, the default notification sound opens to content the same length as the
        // asset track2.wav.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (java.io.InputStream in = context.getContentResolver().openInputStream(sound)) {
            assertEquals(context.getAssets().open("track2.wav").available(), FileUtils.readBytes(in, 0).length);
        }
    }

    @Test
    public void soundRequestsThatCannotBeMetAreRefused() {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        contextMenu(3, 1);
        // A denied storage permission leaves the alarm sound unset.
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(3, 4);
        // Row 4, the live stream, is refused with a toast.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // With external storage removed, a file track is refused as well.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(3, 1);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
