/*
 * Robolectric tests for the screen's banner and interstitial ads. Each test starts Audio42861
 * through a Host, drives its lifecycle, and checks the ad header's first child and the latest
 * dialog. The Before step marks the app as store-installed, so each test that expects no ads
 * changes one condition at a time: network, remote switch, expiry or installer.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Host host;

    /** The ads show only for an app that the Play Store installed. */
    @Before
    public void installFromPlayStore() {
        host = new Host();
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
    }

    private AdView banner(Audio42861 activity) {
        LinearLayout header = activity.findViewById(R.id.adHeader);
        // Null means the header received no banner at all. The tests use this to tell "never
        // added" apart from an AdView that was added but has no child.
        return header.getChildCount() == 0 ? null : (AdView) header.getChildAt(0);
    }

    private AudioService.PlaybackState state() {
        return ((AudioService) host.service(AudioService.class)).getState();
    }

    /** Leaves the screen and comes back, which gives the screen's delayed ad load its next turn. */
    private void comeBack(ActivityController<Audio42861> controller) {
        // Going through stop and restart, not only pause and resume, makes the activity leave and
        // re-enter the started state.
        controller.pause().stop().restart().start().resume();
        host.settle();
    }

    @Test
    public void bannerFillsTheHeaderAndIsReleasedWithTheScreen() {
        ActivityController<Audio42861> controller = host.start();
        AdView banner = banner(controller.get());
        assertEquals(AdSize.BANNER_HEIGHT_50, banner.getAdSize());
        assertEquals(1, banner.getChildCount());
        // The banner reference is kept from before destroy, so its children can still be counted
        // once the screen is gone.
        controller.pause().stop().destroy();
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void interstitialPausesTheAudioUntilDismissed() {
        ActivityController<Audio42861> controller = host.start();
        // A track is played first so the interstitial's effect on playback can be seen once
        // comeBack shows it.
        controller.get().onTrackClicked(0);
        host.settle();
        comeBack(controller);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // While the ad shows the service is Paused, and dismissing it returns the service to
        // Playing.
        assertEquals(AudioService.PlaybackState.Paused, state());
        ad.dismiss();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, state());
    }

    @Test
    public void nothingShowsWhenOfflineTurnedOffOrExpired() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline. The saved value is put back for the
        // second case.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<Audio42861> controller = host.start();
        // Offline, a banner view is still added but stays empty, unlike the switched-off case
        // below, where no view is added.
        assertEquals(0, banner(controller.get()).getChildCount());
        comeBack(controller);
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().stop().destroy();

        // Each case starts a fresh Host and screen after the previous screen is destroyed.
        host = new Host();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The entry is changed directly in the RemoteConfig instance's networks map.
        RemoteConfig.getInstance().networks.put("facebook", false);
        controller = host.start();
        comeBack(controller);
        assertNull(banner(controller.get()));
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().stop().destroy();

        host = new Host();
        controller = host.start();
        // The expiry is written after start and one millisecond in the past, so it is already
        // expired when comeBack asks for the interstitial.
        context.getSharedPreferences("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.fan_interstitial", 0).edit()
                .putLong("fanInterstitialAdExpiration", System.currentTimeMillis() - 1).commit();
        comeBack(controller);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noAdsWithoutThePlayStoreInstall() {
        // Clearing the installer undoes the Before step; with no installer, neither a banner view
        // nor a dialog appears.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), null);
        ActivityController<Audio42861> controller = host.start();
        comeBack(controller);
        assertNull(banner(controller.get()));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
