// Stand-in for the Facebook Audience Network SDK, which no registry serves: called members only.
package com.facebook.ads;

import android.app.AlertDialog;
import android.content.Context;

/** An interstitial that reports loaded, or an error while offline, and shows as a plain dialog. */
public class InterstitialAd implements Ad {
    private final Context context;
    private InterstitialAdListener listener;
    private boolean loaded;

    /**
     * The placement ID is ignored here, unlike the SDK, which requests an ad for it.
     */
    public InterstitialAd(Context context, String placementId) {
        this.context = context;
    }

    public InterstitialLoadAdConfigBuilder buildLoadAdConfig() {
        return new InterstitialLoadAdConfigBuilder();
    }

    /**
     * Callbacks fire before this returns here; the SDK loads over the network and reports later.
     */
    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        AdError error = AdError.ifOffline(context);
        if (error != null) {
            if (listener != null)
                listener.onError(this, error);
            return;
        }
        loaded = true;
        if (listener != null)
            listener.onAdLoaded(this);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded)
            return false;
        new AlertDialog.Builder(context).setMessage("Ad").setPositiveButton("Close", null)
                .setOnDismissListener(d -> {
                    if (listener != null)
                        listener.onInterstitialDismissed(this);
                }).show();
        if (listener != null)
            listener.onInterstitialDisplayed(this);
        return true;
    }

    @Override public void destroy() {
        loaded = false;
    }

    public static class InterstitialLoadAdConfig {
        InterstitialAdListener listener;
    }

    public static class InterstitialLoadAdConfigBuilder {
        private final InterstitialLoadAdConfig config = new InterstitialLoadAdConfig();

        public InterstitialLoadAdConfigBuilder withAdListener(InterstitialAdListener listener) {
            config.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return config;
        }
    }
}
