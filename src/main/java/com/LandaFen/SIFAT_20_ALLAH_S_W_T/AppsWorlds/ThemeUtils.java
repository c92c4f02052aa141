/*
 * Reads values from a context's theme. getAttributeResourceId falls back to 0 and
 * getAttributeColor to -1 when the attribute does not resolve.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // value.data holds the colour when the attribute resolves to a colour value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
    }

    static int getToolbarPrimaryColor(Context context) {
        return getAttributeColor(context, R.attr.colorPrimary);
    }

    /**
     * A -1 result marks an unresolved accent, and the primary colour passed in is returned in its
     * place.
     */
    static int getToolbarSecondaryColor(Context context, int primaryColor) {
        int color = getAttributeColor(context, R.attr.colorAccent);
        return color == -1 ? primaryColor : color;
    }
}
