/*
 * Loads and shows a Facebook Audience Network interstitial and pauses the app's audio service
 * while it is on screen. loadInterstitial replaces any previous ad, starts loading and records a
 * 45-minute expiry in shared preferences; the SDK listener sets loaded on success or releases the
 * ad on error. isReadyToShow and showInterstitial need a loaded, unexpired ad and discard one that
 * fails this. On dismissal the listener releases the ad, asks AudioService to resume any saved
 * item and calls onDismissed.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public final class FacebookInterstitialHelper extends InterstitialHelperBase {
    private String adId = null;
    InterstitialAd interstitialAd;
    /**
     * Set only by onAdLoaded for the current ad and cleared by releaseInterstitial; isReadyToShow
     * needs it together with the SDK's own isAdLoaded.
     */
    boolean loaded;
    private final String prefsName = "com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.fan_interstitial";
    private final String expirationKey = "fanInterstitialAdExpiration";
    /**
     * 45 * 60 * 1000 = 2,700,000 ms, so an ad requested at time t counts as expired once the clock
     * passes t + 2,700,000.
     */
    private final long expirationMillis = 45 * 60 * 1000;

    public FacebookInterstitialHelper(String adId) {
        this.adId = adId;
    }

    private static void clearExpiration(Context context) {
        // The static helpers repeat the literal values of prefsName and expirationKey; both copies
        // must stay equal or the expiry written by loadInterstitial would never be read.
        SharedPreferences preferences = context.getSharedPreferences("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.fan_interstitial", 0);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("fanInterstitialAdExpiration", -1);
        edit.apply();
    }

    private static boolean isExpired(Context context) {
        long currentTime = System.currentTimeMillis();
        long expirationTime = context.getSharedPreferences("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.fan_interstitial", 0).getLong("fanInterstitialAdExpiration", -1);

        // A cleared value of -1 never counts as expired, so with no recorded load time this
        // returns false.
        return (expirationTime > -1 && currentTime > expirationTime);
    }

    @Override protected final boolean isEnabledInConfig() {
        // A missing facebook entry in the remote config means enabled; only an explicit false
        // disables the network.
        Boolean enabled = RemoteConfig.getInstance().networks.get("facebook");
        if (enabled == null) {
            return true;
        }
        return enabled;
    }

    @Override protected final boolean loadInterstitial(Activity activity) {
        boolean initialized = false;

        if (activity != null && isEnabledInConfig()) {
            // Any earlier ad is destroyed and its expiry cleared before the new one is created, so
            // only one interstitial is held at a time.
            releaseInterstitial();
            clearExpiration(activity.getApplicationContext());
            interstitialAd = new InterstitialAd(activity, adId);

            if (interstitialAd != null) {
                interstitialAd.loadAd(interstitialAd
                        .buildLoadAdConfig()
                        .withAdListener(new InterstitialAdListener() {

                            @Override public final void onAdClicked(Ad ad) {
                                if (!"".equals(adId)) {
                                    AdLogger.log("Facebook Interstitial", "Ad clicked", null);
                                }
                            }

                            @Override public final void onAdLoaded(Ad ad) {
                                // Late callbacks from a replaced or released ad are ignored.
                                if (interstitialAd == null || ad != interstitialAd)
                                    return;
                                loaded = true;

                                if (!"".equals(adId)) {
                                    AdLogger.log("Facebook Interstitial", "Ad loaded", null);
                                }
                            }

                            @Override public final void onError(Ad ad, AdError adError) {
                                if (!"".equals(adId)) {
                                    AdLogger.log("Facebook Interstitial", "Ad failed", null);
                                }

                                // On failure the ad is dropped and loaded reset before onFailed is
                                // reported.
                                releaseInterstitial();
                                onFailed();
                            }

                            @Override public final void onInterstitialDismissed(Ad ad) {
                                if (!"".equals(adId)) {
                                    AdLogger.log("Facebook Interstitial", "Ad dismissed", null);
                                }

                                releaseInterstitial();

                                // Audio is restored only if showInterstitial recorded a playing
                                // context and found the audio service.
                                Context context = playingContext;
                                if (context != null && audioServiceExists) {
                                    resumeAudio();
                                    // A saved audioItem is handed back to AudioService to resume
                                    // playback, then cleared; otherwise only the paused flag is
                                    // reset.
                                    if (audioItem != null) {
                                        Intent intent = new Intent("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.audio.action.PLAY_IF_PAUSED", null, context,
                                                AudioService.class);
                                        intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.AUDIO_ITEM", audioItem);

                                        context.startService(intent);
                                        audioItem = null;
                                    } else {
                                        audioPaused = false;
                                    }
                                }
                                playingContext = null;

                                onDismissed();
                            }

                            @Override public final void onInterstitialDisplayed(Ad ad) {
                                // no implementation
                            }

                            @Override public final void onLoggingImpression(Ad ad) {
                                if (!"".equals(adId)) {
                                    AdLogger.log("Facebook Interstitial", "Ad displayed", null);
                                }
                            }
                        })
                        .build());

                // The expiry is written right after loadAd is called, so it is measured from the
                // load request rather than from onAdLoaded.
                activity.getApplicationContext().getSharedPreferences(prefsName, 0)
                        .edit()
                        .putLong(expirationKey, System.currentTimeMillis()
                                + expirationMillis)
                        .apply();
            }

            // Returns true once the ad object exists, before loading has finished; readiness is
            // checked later by isReadyToShow.
            if (interstitialAd != null) {
                initialized = true;
            }
        }

        return initialized;
    }

    @Override protected final boolean isReadyToShow(Context context) {
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        boolean ready = false;

        // Only an app installed by com.android.vending can be ready; for any other installer the
        // held ad is left untouched.
        if (installerPackageName != null
                && installerPackageName.equals("com.android.vending")) {
            if (interstitialAd != null) {
                if (loaded && interstitialAd.isAdLoaded() && !isExpired(context)) {
                    ready = true;
                } else {
                    // An ad that has not loaded, or is past its expiry, is destroyed and its
                    // expiry cleared so the next load starts fresh.
                    releaseInterstitial();
                    clearExpiration(context);
                }
            }
        }

        return ready;
    }

    @Override protected final int getPriority() {
        return AdType.FACEBOOK;
    }

    @Override protected final boolean showInterstitial(Activity activity) {
        boolean hasAudioService = false;

        if (isEnabledInConfig()) {
            if (!isExpired(activity.getApplicationContext())) {
                // This relies on the SDK's isAdLoaded and not on the loaded flag that
                // isReadyToShow also checks.
                if (interstitialAd != null
                        && interstitialAd.isAdLoaded()) {
                    boolean shown = interstitialAd.show();

                    if (shown) {
                        // The playing context and paused flag set here are what the dismiss
                        // callback later reads to resume audio.
                        broadcastManager = LocalBroadcastManager.getInstance(activity);
                        playingContext = activity;
                        pauseAudio();
                        audioPaused = true;

                        Intent pauseIntent = new Intent("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
                        // startService returns null when no matching service is found, and that
                        // result decides whether audio is resumed on dismissal.
                        hasAudioService = activity.startService(pauseIntent) != null;
                        audioServiceExists = hasAudioService;

                        // Without the service, the pause state is undone at once so the dismiss
                        // callback does not try to resume.
                        if (!audioServiceExists) {
                            Log.e("InterstitialHelperBase",
                                    "No audio service, so no point listening for PAUSED broadcast!");

                            playingContext = null;
                            audioPaused = false;
                            resumeAudio();
                        }
                    }

                    return shown;
                }
            } else {
                // An expired ad is discarded instead of shown, and the call reports false.
                releaseInterstitial();

                clearExpiration(activity.getApplicationContext());
            }
        }

        return false;
    }

    @Override protected final void releaseInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        // loaded is reset even when no ad was held, so readiness starts false after any release.
        loaded = false;
    }

    @Override protected final void onActivityDestroyed(Activity activity) {
        releaseInterstitial();
    }

    @Override public final String getProviderName() {
        return "facebook";
    }
}
