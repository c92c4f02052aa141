/*
 * Writes a network-prefixed ad message to the debug log, leaving out the extra argument.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.util.Log;

final class AdLogger {
    static void log(String network, String message, Object extra) {
        Log.d("AdLogger", network + ": " + message);
    }
}
