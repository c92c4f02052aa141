/*
 * Bound and started service that plays the current playlist's tracks with at most one MediaPlayer
 * at a time and announces state, track and error changes as local broadcasts in the default
 * category. A static instance lets playlist callbacks hand a loaded or expanded playlist to the
 * service while it is stopped. onStartCommand maps action strings to play, pause, resume, stop,
 * next and previous. A track is prepared asynchronously, starts once prepared and advances on
 * completion, and the playlist's playerState mirrors every state change.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/** Plays the current playlist's tracks with MediaPlayer and reports through local broadcasts. */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String BASE = "com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.";
    private static final String ACTION = BASE + "audio.action.";
    private static final String EXTRA = BASE + "extra.";
    /**
     * Set in onCreate and cleared in onDestroy; adopt reads it, so playlist hand-offs reach a
     * service only while it exists.
     */
    private static AudioService instance;

    int retryCount;
    private boolean resuming;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private LocalBroadcastManager broadcaster;

    static void onPlaylistLoaded(Playlist playlist) {
        adopt(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    /**
     * A playing, preparing or paused service keeps its playlist; a stopped one takes the new one
     * when it has none or isSameAs matches.
     */
    private static void adopt(Playlist playlist) {
        AudioService service = instance;
        if (service != null && (service.playlist == null || service.playlist.isSameAs(playlist)) && service.isStopped())
            service.playlist = playlist;
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // Without a TRACK_INDEX extra the playlist's current index is used, or 0 with no playlist,
        // in which case play returns at once.
        if (getPlayAction().equals(action))
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex()));
        else if (getPauseAction().equals(action) || (ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            if (isPaused()) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else if (getStopAction().equals(action))
            stop();
        else if (getNextAction().equals(action))
            advance(playlist != null && playlist.next(Playlist.PlaylistAdvanceReason.MANUAL));
        else if (getPreviousAction().equals(action))
            advance(playlist != null && playlist.previous());
        // Null and unknown actions reach here doing nothing; START_NOT_STICKY means the system
        // does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * next and previous report whether the playlist moved; when it did not, playback stops.
     */
    private void advance(boolean moved) {
        if (moved)
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    private void play(int index) {
        // With no current track, play starts at the first track of the playlist's order.
        if (playlist != null && index == -1 && playlist.next(Playlist.PlaylistAdvanceReason.MANUAL))
            index = playlist.getCurrentIndex();
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // Resuming the same paused track restarts the existing player without preparing again;
        // currentItem is compared by reference.
        if (isPaused() && index == playlist.getCurrentIndex() && playlist.getCurrentItem() == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before a new one is made, so no two MediaPlayers are held at
        // once.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            mp.start();
            setState(PlaybackState.Playing);
        });
        // On completion the playlist is asked for the next track, which is then played, or
        // playback stops if it does not move.
        player.setOnCompletionListener(mp -> advance(playlist.next(Playlist.PlaylistAdvanceReason.TRACK_ENDED)));
        player.setOnErrorListener((mp, what, extra) -> {
            error();
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            if (currentItem.isAsset()) {
                String file = currentItem.uri;
                // Asset paths are relative to the playlist's folder; for example folder music with
                // uri a.mp3 opens music/a.mp3.
                if (playlist.folderName != null && !playlist.folderName.isEmpty())
                    file = playlist.folderName + '/' + file;
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns,
                // so try-with-resources is enough here.
                try (AssetFileDescriptor fd = getAssets().openFd(file)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing, TRACK_CHANGED and the now-playing text go out before prepareAsync, so
            // listeners learn of the new track before it starts.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BASE + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(BASE + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            startForeground(R.id.audio_playback_notification, notification());
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure opening the asset, setting the source or posting the notification stops
            // playback and broadcasts an error naming the track.
            error();
        }
    }

    private void error() {
        // With no current item the error message gets an empty title.
        String title = currentItem == null ? "" : currentItem.title;
        release();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BASE + "broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
    }

    private android.app.Notification notification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O onward; creating the same channel id again on
        // each track is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel("audio", getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        return new NotificationCompat.Builder(this, "audio").setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play).build();
    }

    private void stop() {
        release();
        currentItem = null;
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Keeps the playlist's copy of the state in step for code that holds only the playlist.
        if (playlist != null)
            playlist.playerState = newState;
        // Every state broadcast carries the current item, which is null after stop().
        broadcast(new Intent(BASE + "broadcast.STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "AUDIO_ITEM", currentItem));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    void seekTo(int position) {
        // Seeking needs a prepared player, meaning Playing or Paused; while Preparing or Stopped
        // the call does nothing.
        if (player != null && (isPlaying() || isPaused())) {
            player.seekTo(position);
            broadcast(new Intent(BASE + "broadcast.POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    void setResuming(boolean resuming) {
        this.resuming = resuming;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    PlaybackState getState() {
        return state;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean hasTrack() {
        // True from play until the player is released, including while preparing.
        return currentItem != null && player != null;
    }

    boolean isStreaming() {
        // Remote files and live streams both count as streaming; only assets do not.
        return currentItem != null && !currentItem.isAsset();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    int getCurrentPosition() {
        // -1 stands for no position, meaning the player is absent or not yet prepared.
        return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    /**
     * Also used as the notification title and in the NOW_PLAYING_TEXT_CHANGED broadcast.
     */
    String getNowPlayingText() {
        return currentItem == null ? "" : currentItem.title;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }
}
