/*
 * Finds the screen's ad header and converts its pixel height to density-independent units.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdsHelper {
    static LinearLayout findHeader(Activity activity) {
        return activity.findViewById(R.id.adHeader);
    }

    static int getHeight(LinearLayout header) {
        // For example, 150 pixels at density 3.0 gives 50.
        return Math.round(header.getHeight() / header.getResources().getDisplayMetrics().density);
    }
}
