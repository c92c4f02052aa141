package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/** Base of an interstitial network's helper; keeps what is needed to resume the audio. */
public abstract class InterstitialHelperBase {
    private static final String BASE = "com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.";
    Context playingContext;
    boolean audioServiceExists;
    AudioItem audioItem;
    boolean audioPaused;
    LocalBroadcastManager broadcastManager;
    boolean showing;

    protected abstract boolean isEnabledInConfig();

    protected abstract boolean loadInterstitial(Activity activity);

    protected abstract boolean isReadyToShow(Context context);

    protected abstract int getPriority();

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract void releaseInterstitial();

    protected abstract void onActivityDestroyed(Activity activity);

    public abstract String getProviderName();

    /** Keeps the item that the audio service reports paused, to resume it after the ad. */
    private final BroadcastReceiver pausedReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (AudioService.PlaybackState.Paused.name().equals(intent.getStringExtra(BASE + "extra.STATE")))
                audioItem = intent.getParcelableExtra(BASE + "extra.AUDIO_ITEM");
        }
    };

    /** Listens for the audio service's PAUSED broadcast while the ad shows. */
    void pauseAudio() {
        showing = true;
        IntentFilter filter = new IntentFilter(BASE + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(pausedReceiver, filter);
    }

    void resumeAudio() {
        showing = false;
        broadcastManager.unregisterReceiver(pausedReceiver);
    }

    void onFailed() {
        AdLogger.log(getProviderName(), "Interstitial failed", null);
    }

    void onDismissed() {
        showing = false;
    }
}
