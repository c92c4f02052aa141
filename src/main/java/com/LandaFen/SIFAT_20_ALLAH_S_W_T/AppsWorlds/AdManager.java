/*
 * Keeps one Facebook banner helper and one interstitial helper in static fields that all screens
 * share, each created from the first calling activity's string resources. Screens call loadBanner
 * and showInterstitial once shown, and onActivityDestroyed when destroyed. The first
 * showInterstitial call only creates and loads the interstitial; a later call shows it when ready,
 * and after one successful show no more are shown until reset.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.app.Activity;
import android.widget.LinearLayout;

/** Places the screen's banner and shows the interstitial through the network helpers. */
final class AdManager {
    private static FacebookBannerHelper banner;
    private static FacebookInterstitialHelper interstitial;
    private static boolean interstitialShown;

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void reset() {
        interstitialShown = false;
    }

    static void loadBanner(Activity activity) {
        // Only an explicit false for the facebook key turns the banner off; a missing entry leaves
        // it on.
        if (Boolean.FALSE.equals(RemoteConfig.getInstance().networks.get("facebook")))
            return;
        if (banner == null)
            banner = new FacebookBannerHelper(activity.getString(R.string.facebook_banner_id));
        // A view with id adView already in the layout is taken to mean the banner is placed, so it
        // is not loaded again.
        if (activity.findViewById(R.id.adView) == null)
            banner.loadBanner(activity, activity.findViewById(android.R.id.content));
    }

    static void showInterstitial(Activity activity) {
        if (interstitial == null) {
            interstitial = new FacebookInterstitialHelper(activity.getString(R.string.facebook_interstitial_id));
            interstitial.loadInterstitial(activity);
        } else if (!interstitialShown && interstitial.isReadyToShow(activity)) {
            interstitialShown = interstitial.showInterstitial(activity);
        }
    }

    static void onActivityDestroyed(Activity activity) {
        if (banner != null)
            banner.releaseBanner(activity);
        if (interstitial != null)
            interstitial.onActivityDestroyed(activity);
    }
}
