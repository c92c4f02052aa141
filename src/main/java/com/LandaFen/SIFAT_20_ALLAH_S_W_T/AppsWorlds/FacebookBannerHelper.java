/*
 * Places a Facebook Audience Network banner in a layout's adHeader view and reports the result to
 * the inherited listener. loadBanner checks the installing store and stores the activity and
 * container. addBanner then sizes, attaches and loads a new AdView, with this object as its ad
 * listener. SDK callbacks act only for the banner held in adView, and releaseBanner destroys a
 * header's banner and drops the stored state for its activity.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public final class FacebookBannerHelper extends AdHelperBase implements AdListener {
    private String adId = null;
    private AdView adView = null;
    private Activity activity = null;
    private View adContainer = null;

    public FacebookBannerHelper(String adId) {
        this.adId = adId;
    }

    /**
     * Messages are dropped entirely while the inherited loggingDisabled flag is set.
     */
    private void logMessage(String message) {
        if (!loggingDisabled)
            AdLogger.log("Facebook Audience Network Banner", message, null);
    }

    @Override protected final void releaseBanner(Activity releasedActivity) {
        if (releasedActivity != null) {
            AdView banner = null;
            LinearLayout linearLayout = releasedActivity != null ? (LinearLayout) releasedActivity.findViewById(R.id.adHeader) : null;
            if (linearLayout != null) {
                int count = linearLayout.getChildCount();

                // Each AdView found overwrites banner, so with several banners only the last one
                // in the header is destroyed.
                for (int index = 0; index < count; ++index) {
                    View child = linearLayout.getChildAt(index);

                    if (child instanceof AdView) {
                        banner = (AdView) child;
                    }
                }
            }

            // The banner is destroyed even when it belongs to an activity other than the stored
            // one.
            if (banner != null) {
                banner.removeAllViews();
                banner.destroy();
            }

            // The stored activity, container and banner are cleared only when it is the one being
            // released; a different activity leaves them in place.
            if (releasedActivity == activity) {
                activity = null;
                adContainer = null;
                adView = null;
            }
        }
    }

    @Override protected final boolean isAvailable() {
        return true;
    }

    @Override protected final boolean loadBanner(Activity activity, View container) {
        boolean showing;

        // A null installer name, or any installer other than com.android.vending, yields false
        // without creating an ad.
        String installerPackageName = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
        if (installerPackageName == null) {
            showing = false;
        } else {
            if (installerPackageName.equals("com.android.vending")) {
                try {
                    // These are stored before the banner is added so onError can later pass them
                    // to listener.onFailed; they stay set even if adding fails.
                    this.activity = activity;
                    adContainer = container;

                    showing = container != null
                            && addBanner(activity, (LinearLayout) container.findViewById(R.id.adHeader), adId);
                } catch(Throwable throwable) {
                    // Any exception or error while building or adding the banner, including a
                    // failed cast of the header view, is reported as not showing.
                    showing = false;
                }
            } else {
                showing = false;
            }
        }

        return showing;
    }

    // Picks the banner size from the header height, adds the banner to the layout and starts loading it.
    private boolean addBanner(Activity activity, LinearLayout linearLayout, String adId) {
        if (linearLayout == null)
            return false;

        AdSize adSize = AdSize.BANNER_HEIGHT_50;
        if (activity == null) {
            adSize = AdSize.BANNER_HEIGHT_50;
        } else {
            LinearLayout header = AdsHelper.findHeader(activity);
            if (header == null) {
                adSize = AdSize.BANNER_HEIGHT_50;
            } else {
                int height = AdsHelper.getHeight(header);
                if (height <= 0) {
                    adSize = AdSize.BANNER_HEIGHT_50;
                } else {
                    // Heights up to 50 take the 50-high banner and larger ones the 90-high one, so
                    // a header of height 60 gets BANNER_HEIGHT_90; the height comes from
                    // AdsHelper.findHeader, not from the linearLayout argument.
                    adSize = height <= 50 ? AdSize.BANNER_HEIGHT_50 : AdSize.BANNER_HEIGHT_90;
                }
            }
        }
        adView = new AdView(activity, adId, adSize);

        if (adView == null)
            return false;

        adView.setId(R.id.adView);

        linearLayout.addView(adView);

        final AdView adView = this.adView;

        AdView.AdViewLoadConfig loadAdConfig = adView.buildLoadAdConfig()
            .withAdListener(this)
            .build();

        // Loading is asynchronous: true means only that the banner was attached, and the outcome
        // arrives later through onAdLoaded or onError.
        adView.loadAd(loadAdConfig);

        return true;
    }

    @Override protected final int getLayoutId() {
        return R.layout.facebook_audience_network_layout;
    }

    @Override public final void onAdClicked(Ad ad) {
        logMessage("Ad clicked");
    }

    @Override public final void onAdLoaded(Ad ad) {
        // Callbacks from any ad other than the current banner, such as one already destroyed, are
        // ignored.
        if (ad != adView) {
            return;
        }

        logMessage("Ad loaded");

        if (listener == null) {
            return;
        }

        listener.onLoaded();
    }

    @Override public final void onError(Ad ad, AdError adError) {
        if (ad == adView) {
            logMessage("Ad failed");

            if (adView != null) {
                // Clearing adView means any later callback from the failed banner no longer
                // matches and is ignored.
                adView.destroy();
                adView = null;
            }

            // onFailed is called only while a container is stored, and it receives the activity
            // and container remembered by loadBanner.
            if (adContainer != null) {
                if (listener != null)
                    listener.onFailed(activity, adContainer);
            }
        }
    }

    @Override public final void onLoggingImpression(Ad ad) {
        logMessage("Ad shown");
    }
}
