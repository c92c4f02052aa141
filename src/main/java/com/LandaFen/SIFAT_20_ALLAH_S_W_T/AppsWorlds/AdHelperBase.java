/*
 * Declares what a banner network's helper provides: loading, releasing and availability of a
 * banner and a layout id, plus a listener told when a banner loads or fails in a container.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.app.Activity;
import android.view.View;

/** Base of a banner network's helper. */
public abstract class AdHelperBase {
    interface Listener {
        void onLoaded();

        void onFailed(Activity activity, View container);
    }

    boolean loggingDisabled;
    Listener listener;

    protected abstract void releaseBanner(Activity activity);

    protected abstract boolean isAvailable();

    protected abstract boolean loadBanner(Activity activity, View container);

    protected abstract int getLayoutId();
}
