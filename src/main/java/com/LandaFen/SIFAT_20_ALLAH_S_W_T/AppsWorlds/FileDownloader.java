/*
 * Downloads one URL per queued intent to a file and reports DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR as local broadcasts that carry the request's extras. Cancelling works through
 * the shared cancelled set. onStartCommand adds the URI at once on the main thread, while the
 * worker thread handles intents one at a time and checks the set before and during each download.
 * The cancel intent is itself queued, and it later clears its own entry.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Downloads a URL to a path over HTTP, with progress; CANCEL stops a download of a URI. */
public class FileDownloader extends IntentService {
    private static final String BASE = "com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.";
    private static final String EXTRA = BASE + "extra.";
    /**
     * A concurrent set, because the main thread adds to it while the worker thread removes from
     * it.
     */
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (BASE + "FileDownloader.action.CANCEL").equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcast(Intent request, String event, String error) {
        Intent intent = new Intent(BASE + "FileDownloader.broadcast." + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        if (error != null)
            intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Any intent with an action is taken as a cancel, so download requests must come without one.
     */
    @Override protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (intent.getAction() != null) {
            // A cancel reaches here after every download queued before it: none is left to stop.
            cancelled.remove(fromUri);
            return;
        }
        // A URI cancelled before its download began is dropped here without any network access.
        if (cancelled.remove(fromUri)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Bytes go to a .part file first, so the target is only written by the final rename.
        File temp = new File(target.getPath() + ".part");
        broadcast(intent, "DOWNLOADING", null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            java.util.List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only status 200 passes. The MIME type is compared without parameters, so
            // "audio/mpeg; charset=x" is checked as "audio/mpeg".
            if (code != 200 || (type != null && refused != null && refused.contains(type.split(";")[0].trim()))) {
                broadcast(intent, "ERROR", "HTTP " + code + " " + type);
                return;
            }
            // -1 when the server sends no length, and listeners then see -1 as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (cancelled.remove(fromUri)) {
                        // Closed before deleting, so no open stream is left on the removed part
                        // file.
                        out.close();
                        temp.delete();
                        broadcast(intent, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // A progress broadcast follows every chunk of up to 8192 bytes, so a 1 MB file
                    // sends at least 128 of them.
                    broadcast(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS", null);
                }
            }
            if (!temp.renameTo(target))
                throw new java.io.IOException("Unable to move " + temp);
            broadcast(intent, "DOWNLOADED", null);
        } catch (Exception e) {
            temp.delete();
            broadcast(intent, "ERROR", e.toString());
        }
    }
}
