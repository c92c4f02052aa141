/*
 * Deletes the given paths on a background thread and hands the listener one flag on the main
 * thread, true only when every delete succeeded.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and reports whether all were deleted. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Listener {
        void onDeleted(boolean filesDeleted);
    }

    private final Listener listener;

    FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // The non-short-circuit &= still tries every later path after a failure; an empty path
        // list gives true.
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override protected void onPostExecute(Boolean deleted) {
        listener.onDeleted(deleted);
    }
}
