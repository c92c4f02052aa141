// Stand-in for the Facebook Audience Network SDK, which no registry serves: called members only.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A banner that fills with a plain placeholder and reports it loaded, or an error while offline. */
public class AdView extends LinearLayout implements Ad {
    private final AdSize size;

    /**
     * The placement ID is ignored here, unlike the SDK, which requests an ad for it.
     */
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.size = size;
    }

    public AdSize getAdSize() {
        return size;
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    /**
     * Callbacks fire before this returns here; the SDK loads over the network and reports later.
     */
    public void loadAd(AdViewLoadConfig config) {
        AdError error = AdError.ifOffline(getContext());
        if (error != null) {
            if (config.listener != null)
                config.listener.onError(this, error);
            return;
        }
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.DKGRAY);
        float density = getResources().getDisplayMetrics().density;
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(size.getHeight() * density)));
        if (config.listener != null)
            config.listener.onAdLoaded(this);
    }

    @Override public void destroy() {
        removeAllViews();
    }

    public static class AdViewLoadConfig {
        AdListener listener;
    }

    public static class AdViewLoadConfigBuilder {
        private final AdViewLoadConfig config = new AdViewLoadConfig();

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            config.listener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            return config;
        }
    }
}
