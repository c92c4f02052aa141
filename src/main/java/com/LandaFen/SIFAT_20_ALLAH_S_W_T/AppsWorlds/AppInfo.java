/*
 * Reads the application's theme resource id and the app name; the theme id does not change the
 * name.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.content.Context;

final class AppInfo {
    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    static String getAppName(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }
}
