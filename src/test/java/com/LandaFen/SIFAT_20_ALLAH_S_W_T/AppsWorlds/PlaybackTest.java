/*
 * Robolectric tests of playback driven from Audio42861. Taps, clicks and menu items go straight to
 * the activity. The test then checks AudioService's state, position and current item, and the
 * texts, colours and icons of the controls. tick advances the main looper's clock, so the
 * service's position and the time labels move on. The expected names follow the test playlist:
 * Morning Tone at row 0, Noon Tone at row 1, Remote Tone at row 3 and Live Radio at row 4, the
 * last row.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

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
        // Runs everything the main looper has due within the next millis, then settles the host.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.settle();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        activity.onTrackClicked(1);
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Noon Tone", text(R.id.track_title));
        // TimeFormatter shows the 30-second track as m:ss. After 5500 ms the current time reads
        // 0:05, because 5500 / 1000 drops the remainder.
        assertEquals("0:30", text(R.id.time_total));
        tick(5500);
        assertEquals("0:05", text(R.id.time_current));
        // Seek bar progress and service position are both in milliseconds and are compared here in
        // whole seconds.
        assertEquals(service.getCurrentPosition() / 1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void titleAndTimesShowOnThePrimaryColour() {
        activity.onTrackClicked(0);
        host.settle();
        for (int id : new int[] {R.id.toolbar, R.id.music_controls}) {
            // Toolbar and control bar share one background colour, and the title and time texts
            // are drawn white on it.
            assertEquals(0xFF1565C0, ((ColorDrawable) activity.findViewById(id).getBackground()).getColor());
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            assertEquals(Color.WHITE, ((TextView) activity.findViewById(id)).getCurrentTextColor());
        }
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        int titleColor = 0;
        // Toolbar exposes no title view here, so its children are scanned, and the last TextView
        // found is taken as the title.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) titleColor = ((TextView) toolbar.getChildAt(i)).getCurrentTextColor();
        }
        assertEquals(Color.WHITE, titleColor);
    }

    @Test
    public void controlIconsShowOnThePrimaryColour() {
        activity.onTrackClicked(0);
        host.settle();
        // The two mode indicators expect one tint and the four playback buttons expect white.
        int[][] expected = {{R.id.indicator_shuffle, 0xFFBBDEFB}, {R.id.prev, Color.WHITE}, {R.id.play, Color.WHITE},
                {R.id.pause, Color.WHITE}, {R.id.next, Color.WHITE}, {R.id.indicator_repeat, 0xFFBBDEFB}};
        for (int[] button : expected) {
            ImageButton view = (ImageButton) activity.findViewById(button[0]);
            RippleDrawable background = (RippleDrawable) view.getBackground();
            // A ripple with no layers draws no fill behind the icon, so only the tinted icon shows
            // on the primary colour.
            assertEquals(0, background.getNumberOfLayers());
            assertEquals(button[1], ((PorterDuffColorFilter) view.getColorFilter()).getColor());
        }
    }

    private void click(int id) {
        activity.onClick(activity.findViewById(id));
        host.settle();
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    private String current() {
        return service.getCurrentItem().title;
    }

    @Test
    public void pauseKeepsPositionAndPlayResumes() {
        // Pressing play with no track chosen starts the first row.
        click(R.id.play);
        assertEquals("Morning Tone", current());
        tick(3000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        int position = service.getCurrentPosition();
        // While paused, 4000 ms of clock time must leave the position where it was.
        tick(4000);
        assertEquals(position, service.getCurrentPosition());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        tick(2000);
        // A tolerance of 100 accepts positions from position + 1900 to position + 2100; for
        // example, about 3000 becomes about 5000.
        assertEquals(position + 2000, service.getCurrentPosition(), 100);
    }

    @Test
    public void stopEndsPlaybackAndResetsControls() {
        activity.onTrackClicked(2);
        host.settle();
        tick(4000);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Even after four seconds of play, stop resets the time label and the seek bar to the
        // start.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void previousAndNextWrapOnlyWhenRepeating() {
        activity.onTrackClicked(3);
        host.settle();
        // Next from row 3 reaches Live Radio, the last row; a second next with repeat off stops
        // rather than wrapping.
        click(R.id.next);
        assertEquals("Live Radio", current());
        click(R.id.next);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Two presses move the repeat mode on twice from off. After them, prev from the first row
        // wraps to the last and next from the last wraps to the first.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        activity.onTrackClicked(0);
        host.settle();
        click(R.id.prev);
        assertEquals("Live Radio", current());
        click(R.id.next);
        assertEquals("Morning Tone", current());
    }

    @Test
    public void indicatorsChangeModesAndModesSurviveRestart() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // The first repeat press selects single-track repeat, and the indicator switches to the
        // repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menu(R.id.repeat_mode_all);
        // A new screen is started against the same service, so the modes and the repeat icon must
        // be restored from state kept outside the old activity.
        activity = host.start().get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        activity.onTrackClicked(0);
        host.settle();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The change listener is called with fromUser true, as a drag would, and 12000 ms then
        // shows as 0:12.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.settle();
        assertEquals(12, service.getCurrentPosition() / 1000);
        assertEquals("0:12", text(R.id.time_current));
    }

    @Test
    public void gotoCurrentTrackScrollsToThePlayingRow() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        activity.onTrackClicked(4);
        host.settle();
        // A list only 100 pixels tall shows just the first rows, so row 4 is off screen until the
        // menu item scrolls to it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertEquals(0, layout.findFirstVisibleItemPosition());
        menu(R.id.goto_current_track);
        assertEquals(4, layout.findLastVisibleItemPosition());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        activity.onTrackClicked(4);
        host.settle();
        // The extra second carries the clock past the track's end. With repeat off the service
        // stops, single mode keeps Live Radio, and all-tracks mode moves from the last row to the
        // first.
        tick(Host.TRACK_MILLIS + 1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        menu(R.id.repeat_mode_single);
        activity.onTrackClicked(4);
        host.settle();
        tick(Host.TRACK_MILLIS + 1000);
        assertEquals("Live Radio", current());
        menu(R.id.repeat_mode_all);
        tick(Host.TRACK_MILLIS);
        assertEquals("Morning Tone", current());
    }

    @Test
    public void shuffleOrderCoversEveryTrackOnce() {
        Playlist playlist = service.getPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffle();
        // Index -1 puts the playlist before its first track, so the first next lands on the first
        // shuffled track.
        playlist.setCurrentIndex(-1);
        Set<Integer> seen = new HashSet<>();
        // With repeat off, next returns false after the last track. Adding each index to the set
        // once, with the set ending at playlist size, means the order has no repeats and no gaps.
        while (playlist.next(Playlist.PlaylistAdvanceReason.MANUAL))
            assertTrue(seen.add(playlist.getCurrentIndex()));
        assertEquals(playlist.size(), seen.size());
    }

    @Test
    public void playerErrorReachesTheScreen() {
        // The player throws for the remote URL's data source, so playing row 3 fails, the service
        // stops and the title names the track that failed.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/remote.wav"), new IOException());
        activity.onTrackClicked(3);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Remote Tone", text(R.id.track_title));
    }
}
