package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

/** Base of an interstitial network's helper; keeps what is needed to resume the audio. */
public abstract class InterstitialHelperBase {
    Context playingContext;
    boolean audioServiceExists;
    AudioItem audioItem;
    boolean audioPaused;
    LocalBroadcastManager audioFocus;
    boolean showing;

    protected abstract boolean isEnabledInConfig();

    protected abstract boolean loadInterstitial(Activity activity);

    protected abstract boolean isReadyToShow(Context context);

    protected abstract int getPriority();

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract void releaseInterstitial();

    protected abstract void onActivityDestroyed(Activity activity);

    public abstract String getProviderName();

    void pauseAudio() {
        showing = true;
    }

    void resumeAudio() {
        showing = false;
    }

    void onFailed() {
        AdLogger.log(getProviderName(), "Interstitial failed", null);
    }

    void onDismissed() {
        showing = false;
    }
}
