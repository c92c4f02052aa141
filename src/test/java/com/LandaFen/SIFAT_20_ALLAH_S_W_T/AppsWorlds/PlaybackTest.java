package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio42861 activity;
    private AudioService service;

    @Before
    public void start() {
        host = new Host();
        activity = host.start().get();
        service = (AudioService) host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tick(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.settle();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        activity.onTrackClicked(1);
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Noon Tone", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        tick(5500);
        assertEquals("0:05", text(R.id.time_current));
        assertEquals(service.getCurrentPosition() / 1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
    }
}
