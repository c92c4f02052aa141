/*
 * Drives one audio playlist screen: it builds or loads the track list, shows it in a RecyclerView
 * with transport controls, and sends playback commands to a bound AudioService as start intents.
 * onStart binds the audio and cache services and registers four local broadcast receivers, and
 * onStop undoes each of these steps, so every callback that touches audioService or
 * audioCacheService has to cope with them being null. The playlist comes either from four parallel
 * string-array resources or, when it can be expanded, from a playlist manager service that answers
 * by broadcast, after which syncServicePlaylist hands it to the playback service. Context-menu
 * entries can set a track as a ringtone, notification or alarm sound behind a two-step permission
 * flow, share it, manage its cached download, or show a track-info dialog that a background task
 * fills. Shuffle and repeat choices are stored in shared preferences and take precedence over the
 * playlist's own values.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class Audio42861 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
  private static boolean sInitialized = true;
  /**
   * Static, so one reachability object is shared by every instance of this activity;
   * isParentReachable queries it with the key "material".
   */
  private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
  protected RecyclerView recyclerView;
  /**
   * -1 means the theme id has not been read yet; onCreate reads it once from AppInfo, and the
   * share fallback text passes it to AppInfo.getAppName.
   */
  int themeId = -1;
  /**
   * The four allow flags decide both which context-menu entries onCreateTrackContextMenu adds and
   * whether onContextItemSelected acts on them; all start true.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a set-as-sound request
   * that is waiting on a permission; -1 in either means nothing is pending. They survive the trip
   * to the system settings screen and back into onActivityResult, and the dialog cancel paths and
   * every permission result reset both.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private AudioService audioService;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private PlayerType playerType = PlayerType.STREAM;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * serviceBound becomes true only in onServiceConnected; bindRequested records that bindService
   * was called before the connection arrived, so onStart does not bind twice and onStop still
   * unbinds.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * True when Playlist.isExpandable says the list is built by the playlist manager rather than
   * from resources; it decides whether onStop saves the playlist and whether onRestart reloads it,
   * and it is kept across recreation in the bundle.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to start once both the playlist and the service are ready; onServiceConnected
   * and refreshPlaylistAdapter consume it and reset it to false.
   */
  private boolean pendingRefresh;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private View trackInfoView;
  /**
   * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the finished
   * track-info dialog and 3 is the spinner shown while the info is fetched.
   */
  protected static final int DIALOG_TRACK_INFO = 2;
  protected static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it,
   * onPrepareDialog fills the view only while it is set, and it is saved in the bundle.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll of the track-info text, read from the dialog in onSaveInstanceState and
   * reapplied in onPrepareDialog; it is reset to 0 each time fresh info is shown.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. It is parcelled into the bundle and read back in onCreate,
   * where a non-null value marks track info as being resumed.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info task, kept so that the spinner's cancel handler and onDestroy can cancel it;
   * every completion, cancel and error path sets it back to null.
   */
  TrackInfoLoader trackInfoLoader;
  /**
   * URL of the last live stream whose info fetch failed. A later request for that same URL skips
   * the network and shows empty metadata at once. The value is kept in the bundle under the key
   * LastBad7Html.
   */
  volatile String lastBadHtml;
  private boolean retainingInstance;
  /**
   * One Toast reused by showToast, so that a new message replaces the text of the one on screen
   * instead of queueing behind it.
   */
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private int toolbarColor;
  /**
   * Last text written to the title view by setTrackTitle. It is saved in the bundle and compared
   * with the no_track string to decide whether a new now-playing text may overwrite it.
   */
  private String statusText;
  /**
   * Whether the options menu keeps the refresh action; it is set for expandable playlists and
   * saved in the bundle.
   */
  private boolean needRefreshAction;
  /**
   * Set when a refresh animation was requested before the refresh menu item existed;
   * onCreateOptionsMenu starts the animation once it finds the item. Saved in the bundle under
   * StartProgressWhenActionReady.
   */
  private boolean progressRunning;
  private LocalBroadcastManager localBroadcastManager;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private CacheEventListener cacheLoadTask;
  /**
   * Background pass that reconciles cache entries with files on disk and with playback state; a
   * new one starts on each cache-service connection and onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * Current phase of the blink: the blink task applies it to the time view and then flips it, so
   * successive runs alternate between VISIBLE and INVISIBLE.
   */
  private boolean marqueeVisible = false;
  /**
   * Blinks the elapsed-time text while playback is paused; startBlink and stopBlink drive it from
   * the pause and play state changes.
   */
  private BlinkController blinkController = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      // setCurrentTimeText finds the time view lazily, so the blink has no effect until that
      // method has run once.
      if (Audio42861.this.currentTimeView != null)
      {
        Audio42861.this.currentTimeView.setVisibility(Audio42861.this.marqueeVisible ? View.VISIBLE : View.INVISIBLE);
        Audio42861.this.marqueeVisible = (!Audio42861.this.marqueeVisible);
      }
    }
  });
  /**
   * Built while the activity is constructed on the main thread, so runnables posted to it run
   * there; the dialog code uses it to defer dialog changes until the current callback returns.
   */
  private final Handler mainHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
   * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a service plays it
   * and resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Polls the service once a second to move the seek bar and the elapsed time. It reposts itself
   * only while the service reports playing, so pausing or stopping ends the loop, and onStop ends
   * it too by clearing seekBar.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio42861.this.audioService != null)
      {
        if (Audio42861.this.seekBar == null)
        {
          return;
        }
        int pos = Audio42861.this.audioService.getCurrentPosition();
        // A position of -1 is passed to the seek bar unchanged but shown as 0:00.
        if (pos != -1)
        {
          Audio42861.this.seekBar.setProgress(pos);
          Audio42861.this.setCurrentTimeText(formatTime(pos));
        }
        else
        {
          Audio42861.this.seekBar.setProgress(pos);
          Audio42861.this.setCurrentTimeText("0:00");
        }
        if (Audio42861.this.audioService.isPlaying())
          Audio42861.this.seekBar.postDelayed(Audio42861.this.progressUpdater, 1000L);
      }
    }
  };
  /**
   * Receives the playback service once the bindService call from onStart or playTrackAt completes,
   * and then decides which playlist instance both sides use.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      // The code below checks audioService for null before each use.
      Audio42861.this.audioService = ((AudioService)binder.serviceReference.get());
      Audio42861.this.serviceBound = true;
      Audio42861.this.refreshPlaybackUi();
      // A paused state that was reached before this activity bound is shown by starting the blink
      // here.
      if ((Audio42861.this.audioService != null) && (Audio42861.this.isPlayingThisPlaylist()) && (Audio42861.this.audioService.getState() == AudioService.PlaybackState.Paused))
        Audio42861.this.startBlink();
      if ((Audio42861.this.playlist != null) && (Audio42861.this.audioService != null))
      {
        Playlist servicePlaylist = Audio42861.this.audioService.getPlaylist();
        // A service with no playlist, or an empty one, is given this activity's list.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          Audio42861.this.audioService.setPlaylist(Audio42861.this.playlist);
          Audio42861.this.audioService.retryCount = 0;
          Audio42861.this.audioService.setResuming(false);
        }
        else if (Audio42861.this.playlist.isSameAs(servicePlaylist))
        {
          // When the service already holds an equivalent list, the activity adopts the service's
          // instance, so both sides share one current index and play order, and the adapter is
          // pointed at it.
          Audio42861.this.playlist = servicePlaylist;
          Audio42861.this.audioService.retryCount = 0;
          Audio42861.this.audioService.setResuming(false);
          PlaylistAdapter adapter = (PlaylistAdapter)Audio42861.this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }
        // An auto-play request takes precedence over a pending refresh; whichever runs is consumed
        // here so it runs once.
        if (Audio42861.this.autoPlayTrack >= 0)
        {
          Audio42861.this.playTrackAt(Audio42861.this.autoPlayTrack);
          Audio42861.this.autoPlayTrack = -1;
          Audio42861.this.pendingRefresh = false;
        }
        else if (Audio42861.this.pendingRefresh)
        {
          Audio42861.this.playTrackAt(0);
          Audio42861.this.pendingRefresh = false;
        }
      }
      // The shuffle and repeat icons are updated last, after the service is known, because
      // getShuffleMode and getRepeatMode may fall back to the service's values.
      Audio42861.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      Audio42861.this.serviceBound = false;
    }
  };
  /**
   * Receives the cache service, selects the shared cache file, merges a per-activity cache file
   * into it unless that file is marked not found, and then starts the cache sync pass.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      Audio42861.this.audioCacheService = ((AudioCacheService)binder.serviceReference.get());
      Audio42861.this.cacheServiceBound = true;
      AudioCacheService acs = Audio42861.this.audioCacheService;
      String filename = "audio_cache.dat";
      if (filename.length() > 0)
        if (acs.currentCache != null)
        {
          // If the service already uses the shared file nothing changes. A different named cache
          // is registered and saved before switching; an empty current name switches with true as
          // second argument, and no current cache switches with false.
          if (!filename.equals(acs.currentFilename))
            if ((acs.currentFilename == null) || (acs.currentFilename.length() <= 0))
            {
              acs.selectCache(filename, true);
            }
            else
            {
              AudioCacheService.registerCache(acs.currentFilename, acs.currentCache);
              acs.saveCache(acs.currentFilename);
              acs.selectCache(filename, false);
            }
        }
        else
          acs.selectCache(filename, false);
      // Second step: the per-activity cache file is handed to AudioCacheLoader with
      // MERGE_AND_DELETE set, unless the service has marked it not found or it is already the
      // current file.
      acs = Audio42861.this.audioCacheService;
      filename = "Audio42861_cache.dat";
      if ((filename.length() > 0) && (!AudioCacheService.isMarkedNotFound(acs, filename)) && (!filename.equals(acs.currentFilename)))
      {
        Intent loaderIntent = new Intent(acs, AudioCacheLoader.class);
        loaderIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FILENAME", filename);
        loaderIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.MERGE_AND_DELETE", true);
        acs.startService(loaderIntent);
      }
      // A new task is made per connection because an AsyncTask can be executed only once; its
      // activity field must be set before execute, since doInBackground reads it.
      Audio42861.this.cacheSyncTask = new CacheSyncTask();
      Audio42861.this.cacheSyncTask.activity = Audio42861.this;
      Audio42861.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      Audio42861.this.cacheServiceBound = false;
      Audio42861.this.cacheLoadTask = null;
    }
  };

  private static String getEventName()
  {
    // Lower-casing the literal gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private static String formatTime(int millis)
  {
    return TimeFormatter.format(millis);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio42861_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Return from the system write-settings screen, which requestWriteSettingsPermission opens with
   * request code 50. If the permission is now held and a request is pending, the set-as-sound flow
   * continues at the storage permission step; if it is not held, the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
      if (canWriteSettings())
      {
        if ((this.permissionRequestCode != -1) && (this.permissionTrackIndex != -1))
          setAsSoundWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
      }
      else
      {
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
      }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Builds the controls and the list, restores the saved state, and then takes one of three
   * playlist paths: wait for a load already running in the playlist manager, ask the manager to
   * load an expandable list, or build the list directly from resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio42861_activity_title);
    // The transport controls live in a ViewStub; if inflation yields nothing the stub is hidden,
    // and later lookups of the controls may then return null, which each caller checks.
    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null)
    {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated controls keep the id that their layout gives them.
      musicControlsStub.setInflatedId(View.NO_ID);
      if (musicControlsStub.inflate() == null)
        musicControlsStub.setVisibility(View.GONE);
    }
    ImageButton button;
    // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the other
    // buttons are only wired to onClick.
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.prev);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.next);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null)
      button.setOnClickListener(this);
    // Unlike the controls, the list view is used without a null check, so the layout must contain
    // it.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeId == -1)
      this.themeId = AppInfo.getThemeId(this);
    boolean resumeTrackInfo = false;
    // Restores dialog, title and refresh-action state. A non-null pending track item counts as
    // resuming track info even when the dialog flag was false.
    if (savedInstanceState != null)
    {
      resumeTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = resumeTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null)
        resumeTrackInfo = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // The saved title is written at once, so it shows before the service connects.
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when the extra is absent, which means no auto-play.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.pendingRefresh = false;
    // A load is already under way in the playlist manager, so no second one is started here;
    // PlaylistManagerReceiver receives the list when it finishes.
    if (Audio42861_PlaylistManager.isLoading(this))
    {
      // Only a fresh start recomputes these; after recreation the values from the bundle are kept.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this);
        this.needRefreshAction = this.playlistExpandable;
      }
      // The refresh animation is shown when the running job is an expand.
      if (Audio42861_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    else
    {
      this.playlistExpandable = Playlist.isExpandable(this);
      if (this.playlistExpandable)
      {
        long freshness;
        this.needRefreshAction = true;
        // A max age of 0 is passed when track info is showing or being resumed; otherwise it is
        // 86,400,000 ms, which is 24 hours.
        if ((this.showingTrackInfo) || (resumeTrackInfo))
          freshness = 0L;
        else
          freshness = 86400000L;
        startPlaylistLoad(freshness);
      }
      else
      {
        // Resource path: one playlist item per index of the four parallel arrays of files, titles,
        // descriptions and types.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio42861/playlist_0";
        builder.state = Playlist.PlaylistBuilder.PlaylistBuilderState.LOADING;
        Resources res = getResources();
        String[] trackFiles = res.getStringArray(R.array.Audio42861_track_files);
        String[] trackTitles = res.getStringArray(R.array.Audio42861_track_titles);
        String[] trackDescriptions = res.getStringArray(R.array.Audio42861_track_descriptions);
        String[] trackTypes = res.getStringArray(R.array.Audio42861_track_types);
        builder.items = null;
        builder.state = Playlist.PlaylistBuilder.PlaylistBuilderState.LOADING;
        // A cancelled build leaves the timestamp and state untouched.
        buildItems:
        {
          // The arrays must all be non-null and of equal length; otherwise items stays null, yet
          // the build is still marked complete. Example: 5 files but 4 titles gives a playlist
          // with no item list.
          if ((trackFiles != null) && (trackTitles != null) && (trackDescriptions != null) && (trackTypes != null) && (trackFiles.length == trackTitles.length) && (trackFiles.length == trackDescriptions.length) && (trackFiles.length == trackTypes.length))
          {
            builder.items = new ArrayList<>(trackFiles.length);
            for (int i = 0; i < trackFiles.length; i++)
            {
              if (builder.state == Playlist.PlaylistBuilder.PlaylistBuilderState.CANCELLED)
                break buildItems;
              String trackFile = trackFiles[i];
              // valueOf throws IllegalArgumentException when a type string is not the name of an
              // AudioItemType constant, which aborts onCreate.
              AudioItem.AudioItemType trackType = AudioItem.AudioItemType.valueOf(trackTypes[i]);
              AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
              itemBuilder.file = trackFile;
              itemBuilder.title = trackTitles[i];
              itemBuilder.description = trackDescriptions[i];
              itemBuilder.type = trackType;
              AudioItem item = itemBuilder.build();
              builder.items.add(item);
            }
          }
          builder.createdTime = System.currentTimeMillis();
          builder.state = Playlist.PlaylistBuilder.PlaylistBuilderState.COMPLETE;
        }
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle and repeat come from the saved preferences, so the list starts in the last modes
        // the user chose.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        this.playlist = builder.build();
        refreshPlaylistAdapter();
      }
    }
    // The hardware volume keys act on the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // The content ad is loaded here and again in onDelayedAdLoad.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      this.displayRotation = display.getRotation();
    applyToolbarColors(-1);
  }

  /**
   * When the activity comes back from stopped, an expandable playlist is expanded again if the
   * manager's stored status is EXPANDED, or reloaded with a one-day max age if it is SAVED; any
   * other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus status = Audio42861_PlaylistManager.loadStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        startPlaylistLoad(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Pairs with onStop: it binds the playback and cache services and registers each receiver that
   * onStop set to null, so repeated start and stop cycles do not register a receiver twice.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      // The START action and PLAYER_TYPE 0 reach the service through the bind intent;
      // BIND_AUTO_CREATE creates the service if it is not running.
      Intent serviceIntent = new Intent("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheServiceBound)
      bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    // The null checks keep registration to one per receiver while the activity stays started.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.broadcast.STATE_CHANGED");
      filter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.broadcast.POSITION_CHANGED");
      filter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.broadcast.TRACK_CHANGED");
      filter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.Audio42861.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.Audio42861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.Audio42861.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.Audio42861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.Audio42861.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
    }
    if (this.audioCacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.broadcast.DELETED");
      filter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.broadcast.LOADED");
      filter.addAction("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
    }
    // Refreshes at once with whatever state exists; while audioService is null this shows the
    // stopped layout until onServiceConnected refreshes again.
    refreshPlaybackUi();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Shows share as an action icon when allowed and removes it otherwise; the refresh item is kept
   * only with needRefreshAction, and a refresh requested before the menu existed is started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressRunning)
        startRefreshAnimation();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu is
   * prepared; a repeat mode with no case of its own, such as OFF, leaves repeat_mode_off checked.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Scroll position and current track are saved on every pause, so refreshPlaylistAdapter can
    // restore the position later.
    saveListScrollPosition();
    this.retainingInstance = false;
  }

  /**
   * Reverses onStart. An expandable playlist is saved unless a save is already running, the sync
   * task is cancelled, both services are unbound, and all four receivers are unregistered and
   * nulled so the next onStart registers fresh ones.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio42861_PlaylistManager.isSaving(this)))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
    }
    // The audio service is unbound in onStop, and onStart binds it again. Both flags are reset so
    // the next onStart binds. A bind whose connection has not arrived yet is unbound as well.
    if ((this.serviceBound) || (this.bindRequested))
    {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    if (this.audioCacheServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }
    // Dropping these views makes progressUpdater return early and makes setTrackTitle look the
    // title view up again.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A backgroundColor of -1 means there is no swatch color, so the controls keep their background;
   * the foreground color is passed on, where -1 again means the theme's color is used.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarColors(foregroundColor);
  }

  /**
   * Writes every track-info field and UI flag that onCreate reads back. The scroll offset is taken
   * from the live dialog only while it is shown; otherwise the key is absent and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View view = this.trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        this.trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Tints the transport controls. A primaryColor of -1 means the toolbar theme's primary color is
   * used; when the theme attribute is missing the field keeps its earlier value. Shuffle and
   * repeat get the secondary color, which starts equal to the primary and is derived from it
   * through the theme when the attribute exists; all other controls get the primary.
   */
  private void applyToolbarColors(int primaryColor)
  {
    if (primaryColor == -1)
    {
      int themeAttrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeAttrId != 0)
      {
        primaryColor = ThemeUtils.getToolbarPrimaryColor(ThemeUtils.getThemedContext(this, themeAttrId));
        this.primaryColor = primaryColor;
      }
    }
    else
    {
      this.primaryColor = primaryColor;
    }
    this.secondaryColor = this.primaryColor;
    int themeAttrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (themeAttrId != 0)
    {
      this.secondaryColor = ThemeUtils.getToolbarSecondaryColor(ThemeUtils.getThemedContext(this, themeAttrId), this.primaryColor);
    }
    ImageView buttonImage = (ImageView)findViewById(R.id.play);
    if (buttonImage != null)
      buttonImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    buttonImage = (ImageView)findViewById(R.id.pause);
    if (buttonImage != null)
      buttonImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null)
      titleText.setTextColor(this.primaryColor);
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null)
      currentTime.setTextColor(this.primaryColor);
    buttonImage = (ImageView)findViewById(R.id.prev);
    if (buttonImage != null)
      buttonImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    buttonImage = (ImageView)findViewById(R.id.next);
    if (buttonImage != null)
      buttonImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    buttonImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (buttonImage != null)
      buttonImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    buttonImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (buttonImage != null)
      buttonImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null)
      totalTime.setTextColor(this.primaryColor);
  }

  /**
   * The view is looked up once and then cached in the field.
   */
  private void setCurrentTimeText(String timeText)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(timeText);
  }

  private void setTotalTimeText(String timeText)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(timeText);
  }

  /**
   * Asks the playlist manager service to rebuild the list. An empty playlist with this screen's
   * name, modes and owner class is handed over through setCurrentPlaylist before the intent is
   * sent, and the resource array ids and the JSON file name travel as extras.
   * PlaylistManagerReceiver stops the refresh animation on PLAYLIST_EXPANDED or on an
   * ERROR_EXPANDING error.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.Audio42861.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio42861_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio42861/playlist_0";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio42861_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio42861_track_files);
    intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio42861_track_titles);
    intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio42861_track_descriptions);
    intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio42861_track_types);
    intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.PlaylistManager.extra.FILENAME", "Audio42861_playlist.json");
    intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Asks the playlist manager to load the saved JSON file, passing maxAgeMilliSecs through as an
   * extra; callers here pass 0 or one day. PLAYLIST_LOADED installs the result, while
   * PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver expand instead.
   */
  private void startPlaylistLoad(long maxAgeMilliSecs)
  {
    Intent intent = new Intent("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.Audio42861.PlaylistManager.action.LOAD", null, this, Audio42861_PlaylistManager.class);
    intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.PlaylistManager.extra.FILENAME", "Audio42861_playlist.json");
    intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  /**
   * Attaches the current playlist to the list, creating the adapter on first use with this
   * activity as click and context-menu listener, restores the saved scroll position, and then runs
   * a pending auto-play or refresh.
   */
  private void refreshPlaylistAdapter()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist);
      this.recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListScrollPosition();
    if ((this.playlist == null) || (this.audioService == null))
      return;
    // An auto-play starts only when the service is stopped, or is paused on a different list; a
    // service that is playing, or paused on this list, is left alone. In both cases the request is
    // consumed.
    if (this.autoPlayTrack >= 0)
    {
      boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameList)))
        playTrackAt(this.autoPlayTrack);
      this.autoPlayTrack = -1;
      this.pendingRefresh = false;
    }
    else if (this.pendingRefresh)
    {
      boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!sameList)))
        playTrackAt(0);
      this.pendingRefresh = false;
    }
  }

  /**
   * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the scroll position uses the
   * per-activity getPreferences file instead.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The saved preference wins; the playlist, then the service, then OFF are used only when
   * loadSavedRepeatMode returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null)
      if (this.playlist != null)
        repeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    return repeatMode;
  }

  /**
   * Applies the mode to the service and the playlist, updates the icon and stores it with commit,
   * which writes synchronously. The toast appears only for a non-empty message, so the menu
   * entries pass null for a silent change.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
        ed.putString("REPEAT_MODE", repeatMode.name());
        ed.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0))
      showToast(toastMessage);
  }

  /**
   * A missing key reads as OFF, and a stored name that is not a RepeatMode constant makes valueOf
   * throw.
   */
  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String repeatModeAsString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      return Playlist.RepeatMode.valueOf(repeatModeAsString);
    }
    return null;
  }

  /**
   * Hands the current playlist to the manager through setCurrentPlaylist and asks it to write the
   * JSON file.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.Audio42861.PlaylistManager.action.SAVE", null, this, Audio42861_PlaylistManager.class);
    intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.PlaylistManager.extra.FILENAME", "Audio42861_playlist.json");
    Audio42861_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Scrolls to the saved first fully visible index, or to 0 when none was saved.
   */
  private void restoreListScrollPosition()
  {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
  }

  private void saveListScrollPosition()
  {
    int listIndex;
    if (this.layoutManager != null)
    {
      listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // findFirstCompletelyVisibleItemPosition returns -1 when no item is fully on screen, as with
      // an empty list, and that is stored as 0.
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null)
        {
          ed.putInt("listIndex", listIndex);
          // The playlist's player state and current track are saved with the scroll position under
          // playerState and currentTrack.
          if (this.playlist != null)
          {
            ed.putString("playerState", this.playlist.playerState.name());
            ed.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  /**
   * True only when both exist and isSameAs reports the service's list as this one; most controls
   * use it to choose between commanding the service and changing the local selection.
   */
  private boolean isPlayingThisPlaylist()
  {
    if ((this.audioService != null) && (this.playlist != null))
    {
      return this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    return false;
  }

  /**
   * A null URL counts as not different, so the live-stream branch of onPrepareDialog then shows
   * empty metadata instead of fetching.
   */
  private boolean isDifferentFromLastHtml(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }

  /**
   * An unbound cache service yields CacheItem.empty() rather than null.
   */
  CacheItem getCacheItem(String uri)
  {
    return (this.audioCacheService != null) ? this.audioCacheService.getItem(uri) : CacheItem.empty();
  }

  /**
   * False when the service is unbound or the name is null or empty; otherwise the file at the
   * service's item path is checked on disk.
   */
  private boolean isCachedFileExisting(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getItemPath(fileName)).exists());
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener);
    builder.create().show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause is shown only when the service is playing this playlist; in every other case Play is
    // shown.
    boolean canPlay = (playing) && (isPlayingThisPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      if (canPlay)
      {
        this.playButton.setVisibility(View.GONE);
      }
      else
      {
        this.playButton.setVisibility(View.VISIBLE);
      }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      if (canPlay)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        this.pauseButton.setVisibility(View.GONE);
      }
  }

  /**
   * Binds the seek bar, title and times to the service. When the service is on this playlist, the
   * bar spans the track duration in the service's position units and the once-a-second update
   * starts if it is playing; otherwise the bar is disabled, both times read 0:00, the title reads
   * no_track, blinking stops and the list redraws.
   */
  private void refreshPlaybackUi()
  {
    String trackTitle;
    // Looked up on every call because onStop clears the field.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar == null)
      return;
    if ((this.audioService != null) && (isPlayingThisPlaylist()))
    {
      this.seekBar.setEnabled(true);
      if (this.audioService.hasTrack())
      {
        this.seekBar.setMax(this.audioService.getDuration());
        // The service's now-playing text replaces the title only when there is no cached view, no
        // status yet, or the status is the no-track placeholder, so an error message shown as the
        // title stays.
        if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
        {
          trackTitle = this.audioService.getNowPlayingText();
          setTrackTitle(trackTitle);
        }
        int position = this.audioService.getCurrentPosition();
        String timeString;
        if (position != -1)
        {
          this.seekBar.setProgress(position);
          timeString = TimeFormatter.format(position);
        }
        else
        {
          this.seekBar.setProgress(0);
          timeString = "0:00";
        }
        setCurrentTimeText(timeString);
        int duration = this.audioService.getDuration();
        if (duration != -1)
          timeString = TimeFormatter.format(duration);
        else
          timeString = "0:00";
        setTotalTimeText(timeString);
        if (this.audioService.isPlaying())
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
      }
      else
      {
        this.seekBar.setProgress(0);
      }
      // A new listener is set on each refresh. Only user drags seek, and only while the service is
      // on this playlist; the time text follows the thumb either way.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          if ((fromUser) && (Audio42861.this.audioService != null))
          {
            if (Audio42861.this.isPlayingThisPlaylist())
              Audio42861.this.audioService.seekTo(progress);
            Audio42861.this.setCurrentTimeText(formatTime(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar)
        {
        }
      });
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
    else
    {
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      trackTitle = getString(R.string.no_track);
      setTrackTitle(trackTitle);
      stopBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * Records the text in statusText, which is saved and compared elsewhere, and then writes it to
   * the lazily found title view.
   */
  private void setTrackTitle(String statusText)
  {
    this.statusText = statusText;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(statusText);
  }

  /**
   * Selects the track locally first; then, when the adapter has that item and the service is
   * bound, it gives the playlist to the service and starts it with a play intent carrying the
   * index. With no service the selection changes but nothing plays.
   */
  private void playTrackAt(int trackIndex)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
    {
      item = adapter.getItem(trackIndex);
    }
    if ((item == null) || (this.audioService == null))
      return;
    this.audioService.setPlaylist(this.playlist);
    this.audioService.retryCount = 0;
    this.audioService.setResuming(false);
    // The action name comes from the service instance, and the same intent is reused for
    // bindService below when no connection exists yet.
    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
    serviceIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.TRACK_INDEX", trackIndex);
    startService(serviceIntent);
    // Forces setTrackTitle to look the view up again.
    this.trackTitleView = null;
    if (!this.serviceBound)
    {
      this.bindRequested = true;
      bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      refreshPlaybackUi();
    }
  }

  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * Posts the blink task once after intervalMillis and marks the controller running, so a second
   * call while it runs does nothing.
   */
  private void startBlink()
  {
    if (this.blinkController != null)
    {
      BlinkController controller = this.blinkController;
      if (!controller.running)
      {
        controller.handler.postDelayed(controller.blinkTask, controller.intervalMillis);
        controller.running = true;
      }
    }
  }

  /**
   * Does nothing until the time view has been found; after that the view is forced visible, so a
   * blink stopped in its hidden phase does not leave the time hidden.
   */
  private void stopBlink()
  {
    if ((this.blinkController != null) && (this.currentTimeView != null))
    {
      this.blinkController.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  // Hands the new playlist to the service, keeping the now-playing track selected when possible.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Returns at once when either is missing. With no service playlist the new list is simply
    // handed over below.
    if ((this.audioService == null) || (newPlaylist == null))
      return;
    Playlist servicePlaylist = this.audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      Playlist.beforeCompare();
      Playlist current = this.playlist;
      // unchanged stays true when this.playlist is the service's instance or matches it field by
      // field. Both PlaylistManagerReceiver callers have already set this.playlist to newPlaylist,
      // so this compares the new list with the service's.
      boolean unchanged = true;
      if (current != servicePlaylist)
      {
        if (current instanceof Playlist)
        {
          if ((!Objects.equals(servicePlaylist.name, current.name)) || (!Objects.equals(servicePlaylist.playlistId, current.playlistId))
                  || (!Objects.equals(servicePlaylist.className, current.className)) || (!Objects.equals(servicePlaylist.folderName, current.folderName))
                  || (!Objects.equals(servicePlaylist.shuffleMode, current.shuffleMode)) || (!Objects.equals(servicePlaylist.source, current.source))
                  || (!Objects.equals(servicePlaylist.repeatMode, current.repeatMode)) || (!Objects.equals(servicePlaylist.createdTime, current.createdTime))
                  || (!Objects.equals(servicePlaylist.items, current.items)) || (!Objects.equals(servicePlaylist.playOrder, current.playOrder)))
          {
            unchanged = false;
          }
        }
        else
        {
          unchanged = false;
        }
      }
      if (!unchanged)
      {
        // When the contents differ and the service holds an unrelated list, the method returns
        // without calling setPlaylist, so the service keeps its own list.
        if (!servicePlaylist.isSameAs(newPlaylist))
          return;
        // Finds the new index of the service's now-playing item: the service's index is kept when
        // its item there is the current item; otherwise newPlaylist is searched by equals, then by
        // a case-insensitive URI match. Example: the service's index 3 no longer holds the playing
        // item, which is found at 5 in the new list, so 5 becomes current.
        int trackIndex = servicePlaylist.getCurrentIndex();
        findTrack:
        {
          if ((trackIndex == -1) || (!AudioItem.sameItem(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())))
          {
            AudioItem nowPlayingItem = this.audioService.getCurrentItem();
            if (nowPlayingItem != null)
            {
              findByItem:
              {
                if ((newPlaylist.items != null) && (nowPlayingItem != null))
                {
                  int itemCount = newPlaylist.items.size();
                  for (trackIndex = 0; trackIndex < itemCount; trackIndex++)
                  {
                    if (nowPlayingItem.equals(newPlaylist.items.get(trackIndex)))
                      break findByItem;
                  }
                }
                trackIndex = -1;
              }
              if (trackIndex == -1)
              {
                String nowPlayingFile = nowPlayingItem.uri;
                if ((newPlaylist.items != null) && (nowPlayingFile != null))
                {
                  int itemCount = newPlaylist.items.size();
                  for (trackIndex = 0; trackIndex < itemCount; trackIndex++)
                  {
                    if (nowPlayingFile.equalsIgnoreCase(newPlaylist.items.get(trackIndex).uri))
                      break findTrack;
                  }
                  trackIndex = -1;
                }
                else
                {
                  trackIndex = -1;
                }
              }
            }
            else
            {
              trackIndex = -1;
            }
          }
        }
        // An index of -1, or one outside the new list, leaves the new list's current index as it
        // was.
        if (newPlaylist.isValidIndex(trackIndex))
          newPlaylist.setCurrentIndex(trackIndex);
      }
      // Carries the service's playback state onto the new list, also when unchanged is true.
      newPlaylist.playerState = this.audioService.getState();
    }
    // retryCount is reset whenever a list is handed over.
    this.audioService.setPlaylist(newPlaylist);
    this.audioService.retryCount = 0;
  }

  /**
   * Routes the transport buttons. Play, pause and stop are sent as start intents to the service
   * class and do nothing while unbound.
   */
  @Override
  public void onClick(View v)
  {
    Intent serviceIntent;
    if (v == null)
      return;
    int viewId = v.getId();
    if (viewId == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.retryCount = 0;
        serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // Resumes at the playlist's current index, or at 0 when there is no playlist.
        int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
        serviceIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio42861");
      }
    }
    else if (viewId == R.id.pause)
    {
      if (this.audioService != null)
      {
        serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(serviceIntent);
      }
    }
    else if (viewId == R.id.stop)
    {
      if (this.audioService != null)
      {
        serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(serviceIntent);
      }
    }
    else if (viewId == R.id.prev)
    {
      // When the service is on this playlist it moves the track; otherwise the local selection
      // moves and the list redraws without starting playback.
      if (isPlayingThisPlaylist())
      {
        serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(serviceIntent);
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(serviceIntent);
      }
      else if (this.playlist != null)
      {
        this.playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.indicator_shuffle)
    {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE; any value other than SEQUENTIAL
      // counts as on.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (viewId == R.id.indicator_repeat)
    {
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
      // the new mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
      {
        case OFF:
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void onTrackClicked(int index)
  {
    // Negative indexes are ignored.
    if (index < 0)
      return;
    playTrackAt(index);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Audio", "Play", "Audio42861");
  }

  /**
   * Each entry's group id names the action and its item id is the track index, which
   * onContextItemSelected reads back. Group 6 is track info, 1 to 3 are the ringtone, notification
   * and alarm sounds, and 4 is share; the ringtone entry also needs a device with telephony.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(index)))
      return;
    AudioItem item = this.playlist.getItem(index);
    if (item != null)
    {
      String title = item.title;
      menu.setHeaderTitle(title);
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((this.ringtoneAllowed) && (hasTelephony()))
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    if (this.notificationAllowed)
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    if (this.alarmAllowed)
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    if (this.shareAllowed)
      menu.add(4, index, 0, R.string.audio_context_menu_share);
  }

  /**
   * Dispatches on the menu item's group id, with the item id as the track index. An item id of -1,
   * or an unknown group, goes to the superclass; every handled group returns true even when its
   * conditions stop it from acting.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int index = menuItem.getItemId();
    if (index != -1)
    {
      int groupType = menuItem.getGroupId();
      Intent intent = null;
      switch (groupType)
      {
        // Group 11 queues a download of a downloadable, non-live track together with an autoplay
        // PendingIntent. That wraps a PLAY intent for the audio service carrying the track index,
        // playlist id, manager prefix, title and a second PendingIntent that reloads the saved
        // playlist; two request codes from RequestCodes.next keep the two PendingIntents distinct.
        case 11:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(index);
            if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
            {
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = this.playlist;
              String title = item.title;
              Intent playIntent = new Intent("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null)
                playIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.PLAYLIST_ID", currentPlaylist.playlistId);
              playIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.PLAYLIST_MANAGER_PREFIX", Audio42861_PlaylistManager.getActionPrefix());
              if ((title != null) && (!title.isEmpty()))
                playIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.TITLE", title);
              Intent loadIntent = Audio42861_PlaylistManager.createLoadIntent(this, "Audio42861_playlist.json");
              playIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (autoplayIntent != null)
              {
                // The bound service is called directly; when it is unbound, the same request goes
                // out as a DOWNLOAD intent to the cache service class.
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.downloadItem(item.uri, false, true, autoplayIntent);
                }
                else
                {
                  intent = new Intent("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FROM_URI", item.uri);
                  intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.AUTOPLAY", true);
                  intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio42861");
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Group 12 downloads without autoplay, through the bound service or through a DOWNLOAD
        // intent with AUTOPLAY set to false.
        case 12:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(index);
            if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
              if (this.audioCacheService == null)
              {
                intent = new Intent("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FROM_URI", item.uri);
                intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.AUTOPLAY", false);
                startService(intent);
              }
              else
              {
                this.audioCacheService.downloadItemSimple(item.uri);
              }
          }
          break;
        // Group 13 cancels a download only when the bound service's current cache lists the URI as
        // QUEUED or DOWNLOADING; the cancel goes to FileDownloader with a timestamp and the cache
        // file name.
        case 13:
          if ((this.playlist != null) && (this.audioCacheService != null))
          {
            AudioItem item = this.playlist.getItem(index);
            if (item != null)
            {
              AudioCacheService acs = this.audioCacheService;
              String fromUri = item.uri;
              if ((acs.currentCache != null) && (fromUri != null) && (fromUri.length() > 0))
              {
                CacheItem.CacheState status = acs.currentCache.getStatus(fromUri);
                if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING))
                {
                  intent = new Intent("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.FileDownloader.action.CANCEL", null, acs.getApplicationContext(), FileDownloader.class);
                  intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FROM_URI", fromUri);
                  intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.TIMESTAMP", System.currentTimeMillis());
                  intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.AUDIO_CACHE_FILENAME", acs.currentFilename);
                  acs.startService(intent);
                }
              }
            }
          }
          break;
        // Groups 14 and 15 both play the track and log the same event.
        case 14:
        case 15:
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Audio", "Play", "Audio42861");
          break;
        // Groups 16 and 17 pause or stop, but only when the service holds this playlist and the
        // chosen index is the current track; for any other track they do nothing.
        case 16:
          if ((this.audioService != null) && (this.playlist != null))
          {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            boolean canControlTrack = (this.playlist.isSameAs(servicePlaylist)) && (this.playlist.isCurrentIndex(index));
            if (canControlTrack)
            {
              this.audioService.retryCount = 0;
              this.audioService.setResuming(false);
              intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17:
          if ((this.audioService != null) && (this.playlist != null))
          {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            boolean canControlTrack = (this.playlist.isSameAs(servicePlaylist)) && (this.playlist.isCurrentIndex(index));
            if (canControlTrack)
            {
              this.audioService.retryCount = 0;
              this.audioService.setResuming(false);
              intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
              startService(intent);
            }
          }
          break;
        // Group 18 resets a track: on the current track of this playlist it seeks to 0 and, with
        // the cache service bound, sets the item's size to 0; on another track only the size is
        // reset, and only when bound. The list redraws when either happened.
        case 18:
          if ((this.audioService != null) && (this.playlist != null))
          {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            boolean canControlTrack = (this.playlist.isSameAs(servicePlaylist)) && (this.playlist.isCurrentIndex(index));
            boolean playlistChanged = false;
            if (canControlTrack)
            {
              this.audioService.retryCount = 0;
              this.audioService.setResuming(false);
              this.audioService.seekTo(0);
              if (this.audioCacheService != null)
                this.audioCacheService.setItemSize(this.playlist.getItemKey(index), 0);
              playlistChanged = true;
            }
            else if (this.audioCacheService != null)
            {
              this.audioCacheService.setItemSize(this.playlist.getItemKey(index), 0);
              playlistChanged = true;
            }
            if (playlistChanged)
            {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        // Group 19 deletes the cached copy, directly or through a DELETE intent when the cache
        // service is unbound.
        case 19:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(index);
            if (item != null)
              if (this.audioCacheService == null)
              {
                intent = new Intent("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.FROM_URI", item.uri);
                startService(intent);
              }
              else
              {
                this.audioCacheService.deleteItem(item.uri);
              }
          }
          break;
        // Groups 1 to 3 need WRITE_SETTINGS first: with it the flow goes straight to the storage
        // permission step, and without it the user is asked to grant it in the system settings.
        case 1:
          if (this.ringtoneAllowed)
            if (canWriteSettings())
            {
              setAsSoundWithPermission(1, index);
            }
            else
            {
              requestWriteSettingsPermission(1, index);
            }
          break;
        case 2:
          if (this.notificationAllowed)
            if (canWriteSettings())
            {
              setAsSoundWithPermission(2, index);
            }
            else
            {
              requestWriteSettingsPermission(2, index);
            }
          break;
        case 3:
          if (this.alarmAllowed)
            if (canWriteSettings())
            {
              setAsSoundWithPermission(3, index);
            }
            else
            {
              requestWriteSettingsPermission(3, index);
            }
          break;
        // Share sends the item's now-playing text as plain text, and the app-name text is used
        // when that comes back empty.
        case 4:
          if (this.shareAllowed)
          {
            if (this.playlist != null)
            {
              AudioItem item = this.playlist.getItem(index);
              if (item != null)
              {
                String nowPlaying = buildNowPlayingText(item);
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
              startActivity(intent);
          }
          break;
        case 6:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(index);
            if (item != null)
            {
              this.pendingTrackItem = item;
              // The progress dialog reads pendingTrackItem in onPrepareDialog.
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        default:
          return super.onContextItemSelected(menuItem);
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Second step of set-as-sound, which needs WRITE_EXTERNAL_STORAGE. The pending request is
   * recorded first; then the method shows a rationale dialog, or requests the permission directly
   * with the sound type as request code so onRequestPermissionsResult can map it back, or, when
   * the permission is already granted, starts the sound service and clears the pending request.
   */
  private void setAsSoundWithPermission(int type, int index)
  {
    this.permissionRequestCode = type;
    this.permissionTrackIndex = index;
    String writeExternalStorage = "android.permission.WRITE_EXTERNAL_STORAGE";
    int permissionCheck = ContextCompat.checkSelfPermission(this, writeExternalStorage);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalStorage))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              // Any other button clears the pending request, as the negative one does.
              case DialogInterface.BUTTON_NEGATIVE:
                Audio42861.this.permissionRequestCode = -1;
                Audio42861.this.permissionTrackIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                String writeExternalStorage = "android.permission.WRITE_EXTERNAL_STORAGE";
                // The rationale path passes permissionRequestCode, which was just set to type, so
                // both request paths reach the same result cases.
                ActivityCompat.requestPermissions(Audio42861.this, new String[] { writeExternalStorage }, Audio42861.this.permissionRequestCode);
                return;
            }
            Audio42861.this.permissionRequestCode = -1;
            Audio42861.this.permissionTrackIndex = -1;
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio42861.this.permissionRequestCode = -1;
            Audio42861.this.permissionTrackIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { writeExternalStorage }, type);
      }
    }
    else
    {
      // Maps menu types 1, 2 and 3 to the RingtoneManager types.
      switch (type)
      {
      case 1:
        startSetSoundService(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        startSetSoundService(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        // The alarm entry maps to TYPE_ALARM, which is 4, not 3.
        startSetSoundService(index, RingtoneManager.TYPE_ALARM);
        break;
      }
      this.permissionRequestCode = -1;
      this.permissionTrackIndex = -1;
    }
  }

  /**
   * First step of set-as-sound: explains the need and, on OK, opens the system screen where this
   * package can be allowed to modify system settings, with request code 50 for onActivityResult.
   * The pending type and index stay set across that trip.
   */
  private void requestWriteSettingsPermission(int type, int index)
  {
    this.permissionRequestCode = type;
    this.permissionTrackIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_NEGATIVE:
            Audio42861.this.permissionRequestCode = -1;
            Audio42861.this.permissionTrackIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            int writeSettingsRequestCode = 50;
            writeSettingsIntent.setData(Uri.parse("package:com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds"));
            Audio42861.this.startActivityForResult(writeSettingsIntent, writeSettingsRequestCode);
            return;
        }
        Audio42861.this.permissionRequestCode = -1;
        Audio42861.this.permissionTrackIndex = -1;
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio42861.this.permissionRequestCode = -1;
        Audio42861.this.permissionTrackIndex = -1;
      }
    });
  }

  /**
   * For request codes 1 to 3, a grant starts the sound service for the saved track and a denial
   * does nothing. The pending request is cleared in every case, including codes passed to the
   * superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        // An empty results array, which happens when the prompt is interrupted, counts as denied.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          startSetSoundService(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          startSetSoundService(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          startSetSoundService(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.permissionRequestCode = -1;
    this.permissionTrackIndex = -1;
  }

  /**
   * Runs before each display of a managed dialog. For the info dialog it fills the inflated view
   * from the trackInfo fields; for the spinner it starts the fetch that matches the pending item's
   * kind.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        // Filling is skipped once the dialog has been dismissed.
        if (!this.showingTrackInfo)
          break;
        if (this.trackInfoView != null)
        {
          TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
          if (textView != null)
          {
            String text = ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) ? this.trackInfoTitle : getString(R.string.track_has_no_title);
            textView.setText(text);
          }
          View heading = this.trackInfoView.findViewById(R.id.artist_heading);
          View line = this.trackInfoView.findViewById(R.id.artist_line);
          TextView textArea = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
          // Artist, album, year, stream status and description each show their heading, divider
          // and text only when the value is non-empty, and hide all three otherwise.
          if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
          {
            if (heading != null)
                    heading.setVisibility(View.VISIBLE);
            if (line != null)
                    line.setVisibility(View.VISIBLE);
            if (textArea != null)
            {
              textArea.setText(this.trackInfoArtist);
              textArea.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
                    heading.setVisibility(View.GONE);
            if (line != null)
                    line.setVisibility(View.GONE);
            if (textArea != null)
                    textArea.setVisibility(View.GONE);
          }
          heading = this.trackInfoView.findViewById(R.id.album_heading);
          line = this.trackInfoView.findViewById(R.id.album_line);
          textArea = (TextView)this.trackInfoView.findViewById(R.id.album_text);
          if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
          {
            if (heading != null)
                    heading.setVisibility(View.VISIBLE);
            if (line != null)
                    line.setVisibility(View.VISIBLE);
            if (textArea != null)
            {
              textArea.setText(this.trackInfoAlbum);
                textArea.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
                    heading.setVisibility(View.GONE);
            if (line != null)
                    line.setVisibility(View.GONE);
            if (textArea != null)
                textArea.setVisibility(View.GONE);
          }
          heading = this.trackInfoView.findViewById(R.id.year_heading);
          line = this.trackInfoView.findViewById(R.id.year_line);
          textArea = (TextView)this.trackInfoView.findViewById(R.id.year_text);
          if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
          {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textArea != null)
            {
              textArea.setText(this.trackInfoYear);
                textArea.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textArea != null)
                textArea.setVisibility(View.GONE);
          }
          heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          line = this.trackInfoView.findViewById(R.id.shoutcast_line);
          textArea = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
          if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
          {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textArea != null)
            {
              textArea.setText(this.trackInfoShoutcast);
                textArea.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textArea != null)
                textArea.setVisibility(View.GONE);
          }
          heading = this.trackInfoView.findViewById(R.id.description_heading);
          line = this.trackInfoView.findViewById(R.id.description_line);
          textArea = (TextView)this.trackInfoView.findViewById(R.id.description_text);
          if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
          {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textArea != null)
            {
              textArea.setText(this.trackInfoDescription);
                textArea.setVisibility(View.VISIBLE);
              // The scroll is restored through post so that it runs after layout, when the text
              // has a height to scroll through.
              final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
                scrollView.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    scrollView.scrollTo(0, Audio42861.this.trackInfoScrollY);
                  }
                });
            }
          }
          else
          {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textArea != null)
                textArea.setVisibility(View.GONE);
          }
        }
      }
      break;
      case DIALOG_GETTING_TRACK_INFO:
      {
        final AudioItem item = this.pendingTrackItem;
        // With no pending item the spinner has nothing to wait for; its removal is posted to the
        // main handler so that it runs after this prepare call returns.
        if (item == null)
        {
          if (this.mainHandler != null)
            this.mainHandler.post(new Runnable()
            {
              @Override
              public final void run()
              {
                Audio42861.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            }
            );
          break;
        }
        // Live streams fetch station info with StreamInfoTask unless that URL failed last time, in
        // which case empty metadata is shown at once.
        if (item.type.isLiveStream())
        {
          final String url = item.uri;
          if (isDifferentFromLastHtml(url))
          {
            this.pendingTrackItem = item;
            TrackInfoListener listener = new TrackInfoListener()
            {
              @Override
              public final void onGotTrackInfo(TrackMetadata metadata)
              {
                Audio42861.this.showTrackInfo(item, metadata);
              }

              @Override
              public final void onTrackInfoCanceled()
              {
                Audio42861.this.trackInfoLoader = null;
                Audio42861.this.pendingTrackItem = null;
                Audio42861.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
              }

              @Override
              public final void onTrackInfoError()
              {
                Audio42861.this.trackInfoLoader = null;
                Audio42861.this.pendingTrackItem = null;
                if (Audio42861.this.mainHandler != null)
                  Audio42861.this.mainHandler.post(new Runnable()
                  {
                    @Override
                    public final void run()
                    {
                      Audio42861.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                      Audio42861.this.trackInfoTitle = item.title;
                      Audio42861.this.trackInfoShoutcast = "";
                      Audio42861.this.trackInfoArtist = "";
                      Audio42861.this.trackInfoAlbum = "";
                      Audio42861.this.trackInfoYear = "";
                      Audio42861.this.trackInfoDescription = item.description;
                      Audio42861.this.trackInfoScrollY = 0;
                      Audio42861.this.showingTrackInfo = true;
                      Audio42861.this.showDialog(DIALOG_TRACK_INFO);
                      // Recording the URL makes isDifferentFromLastHtml false for it, so the next
                      // info request for this stream skips the fetch. Example: stream U fails
                      // once, the fallback shows its title and description, and the next request
                      // for U goes straight to empty metadata.
                      Audio42861.this.lastBadHtml = url;
                    }
                  });
              }
            };
            StreamInfoTask task = new StreamInfoTask(listener);
            this.trackInfoLoader = task;
            task.execute(url);
          }
          else
          {
            showTrackInfo(item, TrackMetadata.empty());
          }
        }
        else if (item.isAsset())
        {
          // Asset tracks are read from the app's assets, under the playlist folder when one is
          // set.
          this.pendingTrackItem = item;
          TrackInfoListener listener = new TrackInfoListener()
          {
            @Override
            public final void onGotTrackInfo(TrackMetadata metadata)
            {
              Audio42861.this.showTrackInfo(item, metadata);
            }

            @Override
            public final void onTrackInfoCanceled()
            {
              Audio42861.this.trackInfoLoader = null;
              Audio42861.this.pendingTrackItem = null;
              Audio42861.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }

            @Override
            public final void onTrackInfoError()
            {
              Audio42861.this.trackInfoLoader = null;
              Audio42861.this.pendingTrackItem = null;
              Audio42861.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          };
          AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
          this.trackInfoLoader = task;
          try
          {
            String filename = item.uri;
            // The playlist may not be loaded yet when the dialog is restored after a rotation.
            String folder = (this.playlist != null) ? this.playlist.folderName : null;
            if ((folder != null) && (!"".equals(folder)))
              filename = folder + '/' + filename;
            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
            task.execute(assetFileDescriptor);
          }
          catch (IOException e)
          {
            e.printStackTrace();
            this.trackInfoLoader = null;
            this.pendingTrackItem = null;
            if (this.mainHandler != null)
              this.mainHandler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio42861.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                  // When the asset cannot be opened and the item has no description, only the
                  // spinner is removed; with a description, a fallback dialog shows the title and
                  // description.
                  if (item.description == null)
                          return;
                  Audio42861.this.trackInfoTitle = item.title;
                  Audio42861.this.trackInfoShoutcast = "";
                  Audio42861.this.trackInfoArtist = "";
                  Audio42861.this.trackInfoAlbum = "";
                  Audio42861.this.trackInfoYear = "";
                  Audio42861.this.trackInfoDescription = item.description;
                  Audio42861.this.trackInfoScrollY = 0;
                  Audio42861.this.showingTrackInfo = true;
                  Audio42861.this.showDialog(DIALOG_TRACK_INFO);
                }
              }
              );
          }
        }
        else
        {
          // Any other item kind is fetched from its URI by RemoteTrackInfoTask; on error or cancel
          // only the spinner goes away.
          this.pendingTrackItem = item;
          TrackInfoListener listener = new TrackInfoListener()
          {
            @Override
            public final void onGotTrackInfo(TrackMetadata metadata)
            {
              Audio42861.this.showTrackInfo(item, metadata);
            }

            @Override
            public final void onTrackInfoCanceled()
            {
              Audio42861.this.trackInfoLoader = null;
              Audio42861.this.pendingTrackItem = null;
              Audio42861.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }

            @Override
            public final void onTrackInfoError()
            {
              Audio42861.this.trackInfoLoader = null;
              Audio42861.this.pendingTrackItem = null;
              Audio42861.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          };
          RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
          this.trackInfoLoader = task;
          task.execute(item.uri);
        }
      }
      break;
      default:
        break;
    }
  }

  /**
   * Shared success path for the info tasks: it clears the loader state at once and then, on the
   * main thread, replaces the spinner with the filled info dialog, scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    this.trackInfoLoader = null;
    this.pendingTrackItem = null;
    if (this.mainHandler != null)
      this.mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio42861.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
          Audio42861.this.fillTrackInfo(item, metadata);
          Audio42861.this.trackInfoScrollY = 0;
          Audio42861.this.showingTrackInfo = true;
          Audio42861.this.showDialog(DIALOG_TRACK_INFO);
          Audio42861.this.isDifferentFromLastHtml(item.uri);
        }
      }
      );
  }

  /**
   * Builds the dialog text. Real metadata appends the stream title after a blank line, so title
   * Radio and stream title Song give Radio, two line separators, then Song, and adds five status
   * lines: online or offline, current and unique listeners, peak, maximum and bitrate. Null, or
   * the shared empty metadata object checked by identity, gives the bare title and no status text.
   * Artist, album and year are cleared every time, so those sections stay hidden.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
  {
    String shoutcast;
    if ((metadata != null) && (metadata != TrackMetadata.empty()))
    {
      String sep = System.getProperty("line.separator");
      if (metadata.getStreamTitle().length() > 0)
        this.trackInfoTitle = (item.title + sep + sep + metadata.getStreamTitle());
      else
        this.trackInfoTitle = item.title;
      int stringId;
      // Any non-zero serverStatus counts as online.
      if (metadata.serverStatus != 0)
        stringId = R.string.metadata_status_online;
      else
        stringId = R.string.metadata_status_offline;
      String statusLine = getString(stringId);
      shoutcast = statusLine + sep;
      statusLine = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
      shoutcast = shoutcast + statusLine + sep;
      statusLine = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
      shoutcast = shoutcast + statusLine + sep;
      statusLine = getString(R.string.metadata_max_listeners, metadata.maxListeners);
      shoutcast = shoutcast + statusLine + sep;
      statusLine = getString(R.string.metadata_bitrate, metadata.bitrate);
      shoutcast = shoutcast + statusLine;
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Each managed dialog is created once; later showDialog calls reuse it and run only
   * onPrepareDialog, until removeDialog discards it.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case DIALOG_TRACK_INFO:
        {
          LayoutInflater factory = LayoutInflater.from(this);
          // The inflated view is kept in a field because onPrepareDialog fills it and
          // onSaveInstanceState reads its scroll position.
          this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.track_info_dialog_title);
          builder.setView(this.trackInfoView);
          DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              Audio42861.this.showingTrackInfo = false;
            }
          };
          builder.setPositiveButton(android.R.string.ok, buttonListener);
          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              Audio42861.this.showingTrackInfo = false;
            }
          };
          builder.setOnCancelListener(cancelListener);
          dialog = builder.create();
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          // Backing out of the spinner cancels the running task with interruption allowed and
          // removes the dialog, so the next request builds a fresh one.
          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              if (Audio42861.this.trackInfoLoader != null)
              {
                Audio42861.this.trackInfoLoader.cancel(true);
                Audio42861.this.trackInfoLoader = null;
                Audio42861.this.pendingTrackItem = null;
                Audio42861.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            }
          };
          progressDialog.setOnCancelListener(cancelListener);
          break;
        }
      default:
          dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Cancels any info fetch so its callback does not show dialogs for a destroyed activity, and
   * drops the service reference.
   */
  @Override
  public void onDestroy()
  {
    if (this.trackInfoLoader != null)
    {
      this.trackInfoLoader.cancel(true);
      this.trackInfoLoader = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * goto_current_track scrolls to the playing track only when the service is on this list and has
   * a track. The shuffle entries leave done false, so their result comes from the superclass; the
   * repeat entries count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean done;
    Intent shareIntent;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    done = false;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
      {
        if ((isPlayingThisPlaylist()) && (this.audioService.hasTrack()) && (this.layoutManager != null))
          this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
        else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        done = true;
      }
      break;
      case R.id.refresh:
      {
        // The scroll position is saved before the rebuild so that the refreshed list can return to
        // it.
        saveListScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Refresh", "Audio42861");
        done = true;
      }
      break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(shuffleMode, null);
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(shuffleMode, null);
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null)
        {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          done = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          done = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          done = true;
        }
        break;
      // Share text comes from the service when it has a track: listening_to with the now-playing
      // text unless that is empty or the no_track placeholder, followed by the item's URI when it
      // is a web link. Otherwise the selected playlist item is used, and an empty result falls
      // back to the app name.
      case R.id.share:
        String nowPlaying = "";
        if ((this.audioService != null) && (this.audioService.hasTrack()))
        {
          String trackName = this.audioService.getNowPlayingText();
          if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track))))
            nowPlaying = getString(R.string.listening_to, trackName);
          AudioItem currentItem = this.audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.hasWebLink()))
          {
            String link = currentItem.uri;
            if (nowPlaying.length() > 0)
              nowPlaying = nowPlaying + " ";
            nowPlaying = nowPlaying + link;
          }
        }
        else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
        {
          AudioItem currentItem = this.playlist.getCurrentItem();
          nowPlaying = buildNowPlayingText(currentItem);
        }
        if (nowPlaying.length() == 0)
            nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
        shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
        startActivity(shareIntent);
        done = true;
        break;
      case R.id.stop:
        if (this.audioService != null)
        {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        done = true;
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return ((done) || (super.onOptionsItemSelected(item)));
  }

  /**
   * Formats an item as listening_to with its title, a bracketed list of whichever of artist, album
   * and year are present joined by commas, and its URI when it is a web link. Example: title Song,
   * artist Band, no album and year Y give Song (Band, Y). An untitled item uses its URI, and a
   * null item an empty string, still inside the format.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String trackTitle = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean isArtistPresent = (artist != null) && (artist.length() > 0);
        boolean isAlbumPresent = (album != null) && (album.length() > 0);
        boolean isYearPresent = (year != null) && (year.length() > 0);
        if ((isArtistPresent) || (isAlbumPresent) || (isYearPresent))
        {
          title = title + " (";
          if (isArtistPresent)
          {
            title = title + artist;
            if (isAlbumPresent)
              title = title + ", " + album;
            if (isYearPresent)
              title = title + ", " + year;
          }
          else if (isAlbumPresent)
          {
            title = title + album;
            if (isYearPresent)
              title = title + ", " + year;
          }
          else if (isYearPresent)
          {
            title = title + year;
          }
          title = title + ")";
        }
        boolean hasWebLink = item.hasWebLink();
        if (hasWebLink)
        {
          if (title.length() > 0)
            title = title + " ";
          String link = item.uri;
          title = title + link;
        }
        trackTitle = title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          trackTitle = uri;
      }
    }
    return getString(R.string.listening_to, trackTitle);
  }

  /**
   * Sets the shuffle mode on both lists. When shuffle is turned on, the service's list takes a
   * copy of this list's play order if the sizes agree or the service list is empty, so both follow
   * the same order; otherwise the service list shuffles on its own. The mode is then shown and
   * committed under PLAYLIST_MODE.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean orderCopied = false;
        if (this.playlist != null)
        {
          Playlist current = this.playlist;
          if ((current != null) && (current.playOrder != null) && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (current.playOrder.size() == servicePlaylist.items.size())))
          {
            servicePlaylist.playOrder = new ArrayList<>(current.playOrder);
            orderCopied = true;
          }
        }
        if (!orderCopied)
          servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
        ed.putString("PLAYLIST_MODE", shuffleMode.name());
        ed.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
      showToast(toastText);
  }

  /**
   * The saved preference wins; the playlist, then the service, then SEQUENTIAL are used only when
   * loadSavedShuffleMode returns null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null)
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    return shuffleMode;
  }

  /**
   * A missing PLAYLIST_MODE reads as SEQUENTIAL, and an unknown stored name makes valueOf throw.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String shuffleModeAsString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      return Playlist.ShuffleMode.valueOf(shuffleModeAsString);
    }
    else
    {
      return null;
    }
  }

  /**
   * Shuffle on is tinted with the primary color and keeps the current drawable; off, or any other
   * value, resets the icon and uses the secondary color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleImage == null)
      return;
    switch (shuffleMode)
    {
      case SEQUENTIAL:
        shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffleImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Repeat-one uses its own icon; ALL_TRACKS and OFF share the plain repeat icon and differ in
   * tint, primary for all and secondary for off.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage == null)
      return;
    switch (repeatMode)
    {
      case OFF:
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImage.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
        repeatImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Gates the ringtone menu entry and the ringtone refusal in startSetSoundService.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // With no TelephonyManager, the device is assumed to have a phone.
    if ((telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
      return true;
    return false;
  }

  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * The animation is started through expandActionView on the refresh item. If the menu has not
   * been created yet the flag stays true so onCreateOptionsMenu can start it later; once it is
   * started the flag is cleared.
   */
  private void startRefreshAnimation()
  {
    this.progressRunning = true;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.progressRunning = false;
    }
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.progressRunning = false;
  }

  private MenuItem refreshMenuItem;
  /**
   * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
   * passes.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    else
      return true;
  }

  private static boolean isExternalStorageMounted()
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Final step of set-as-sound: it needs mounted external storage and a valid playlist item, and
   * it refuses live streams, and ringtones on devices without telephony, with a toast. Otherwise
   * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
   */
  private void startSetSoundService(int trackIndex, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      AudioItem item = null;
      if (this.playlist != null)
      {
        if (this.playlist.isValidIndex(trackIndex))
        {
          item = this.playlist.getItem(trackIndex);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            String typeName = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.SetRingtoneService.AUDIO_FOLDER", this.playlist.folderName);
            setRingtoneIntent.putExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtoneIntent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String typeName = getSoundTypeName(ringtoneType);
      String message = getString(R.string.unable_to_set_no_external_storage, typeName);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  private String getSoundTypeName(int ringtoneType)
  {
    int stringId = 0;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        // Only these three ringtone types have names. Any other value throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(stringId);
  }

  /**
   * Receives playback broadcasts from the service. Every broadcast is ignored unless the service
   * is on this playlist, so playback of another list does not move these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio42861.this.isPlayingThisPlaylist())
        return;
      if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.STATE");
        intent.getIntExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.PLAYER_TYPE", 0);
        // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState)
        {
          case Preparing:
          {
            if (Audio42861.this.audioService != null)
            {
              String trackTitle = Audio42861.this.audioService.getNowPlayingText();
              Audio42861.this.setTrackTitle(trackTitle);
            }
            Audio42861.this.updatePlayPauseButtons(true);
            Audio42861.this.stopBlink();
            if (Audio42861.this.seekBar != null)
                    Audio42861.this.seekBar.setProgress(0);
            Audio42861.this.setCurrentTimeText("0:00");
          }
          break;
          // After a stop the title is blanked unless it already shows no_track.
          case Stopped:
          {
            Audio42861.this.resetSeekBar();
            Audio42861.this.updatePlayPauseButtons(false);
            Audio42861.this.stopBlink();
            if ((Audio42861.this.statusText != null) && (!Audio42861.this.statusText.equals(Audio42861.this.getString(R.string.no_track))))
            {
              Audio42861.this.setTrackTitle("");
            }
          }
          break;
          case Playing:
          {
            Audio42861.this.refreshPlaybackUi();
            Audio42861.this.updatePlayPauseButtons(true);
            Audio42861.this.stopBlink();
          }
          break;
          case Paused:
          {
            Audio42861.this.updatePlayPauseButtons(false);
            Audio42861.this.startBlink();
          }
          break;
          default:
            break;
        }
        // Every STATE_CHANGED broadcast redraws the list, whatever the new state.
        RecyclerView.Adapter adapter = Audio42861.this.recyclerView.getAdapter();
        if (adapter != null)
                adapter.notifyDataSetChanged();
      }
      else if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio42861.this.seekBar != null)
        {
          int pos = intent.getIntExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.SEEK_POSITION", 0);
          Audio42861.this.seekBar.setProgress(pos);
          String text = formatTime(pos);
          Audio42861.this.setCurrentTimeText(text);
        }
      }
      else if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String trackTitle = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; a real text that arrives while the service is stopped and
        // a real status is shown blanks the title instead.
        if ((trackTitle == null) || (trackTitle.length() == 0))
          trackTitle = Audio42861.this.getString(R.string.no_track);
        else if ((Audio42861.this.audioService != null) && (Audio42861.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio42861.this.statusText != null) && (!Audio42861.this.statusText.equals(Audio42861.this.getString(R.string.no_track))))
          trackTitle = "";
        Audio42861.this.setTrackTitle(trackTitle);
      }
      else if (!"com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.broadcast.TRACK_CHANGED".equals(action))
      {
        // TRACK_CHANGED causes no action here; ERROR shows its message in the title slot.
        if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.broadcast.ERROR".equals(action))
        {
          String errorMsg = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.ERROR_MESSAGE");
          if (errorMsg != null)
            Audio42861.this.setTrackTitle(errorMsg);
        }
      }
    }
  }

  /**
   * Registered in onStart and unregistered in onStop along with the other receivers.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the playlist manager's results: LOADED and EXPANDED install the manager's playlist,
   * NOT_LOADED falls back to an expand, and an ERROR with status ERROR_EXPANDING stops the refresh
   * animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean isPlayingSamePlaylist = true;
      if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.Audio42861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before this.playlist is replaced: false when unbound or when the service holds a
        // different list. A service with no list counts as the same, so it is given the new one
        // below.
        if ((Audio42861.this.audioService == null) || ((Audio42861.this.audioService.getPlaylist() != null) && (!Audio42861.this.audioService.getPlaylist().isSameAs(Audio42861.this.playlist))))
          isPlayingSamePlaylist = false;
        Playlist.RepeatMode repeatMode = Audio42861.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio42861.this.getShuffleMode();
        // The saved modes are applied again, replacing the modes the loaded list carries.
        Playlist loadedPlaylist = Audio42861_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio42861.this.playlist = loadedPlaylist;
          Audio42861.this.playlist.repeatMode = repeatMode;
          Audio42861.this.playlist.shuffleMode = shuffleMode;
          Audio42861.this.syncServicePlaylist(Audio42861.this.playlist);
          Audio42861.this.refreshPlaylistAdapter();
          Audio42861.this.updateModeIndicators();
          // The loaded list is saved back through the manager.
          Audio42861.this.savePlaylist();
          if (isPlayingSamePlaylist)
          {
            Audio42861.this.audioService.setPlaylist(Audio42861.this.playlist);
            Audio42861.this.audioService.retryCount = 0;
          }
          Audio42861.this.refreshPlaybackUi();
          if ((Audio42861.this.audioService != null) && (Audio42861.this.isPlayingThisPlaylist()) && (Audio42861.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Audio42861.this.startBlink();
        }
      }
      else if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.Audio42861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio42861.this.expandPlaylist();
      }
      else if ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.Audio42861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same as LOADED, except that nothing is saved and the refresh animation stops even when
        // no playlist arrived.
        if ((Audio42861.this.audioService == null) || ((Audio42861.this.audioService.getPlaylist() != null) && (!Audio42861.this.audioService.getPlaylist().isSameAs(Audio42861.this.playlist))))
          isPlayingSamePlaylist = false;
        Playlist.RepeatMode repeatMode = Audio42861.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio42861.this.getShuffleMode();
        Playlist loadedPlaylist = Audio42861_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio42861.this.playlist = loadedPlaylist;
          Audio42861.this.playlist.repeatMode = repeatMode;
          Audio42861.this.playlist.shuffleMode = shuffleMode;
          Audio42861.this.syncServicePlaylist(Audio42861.this.playlist);
          Audio42861.this.refreshPlaylistAdapter();
          Audio42861.this.updateModeIndicators();
          if (isPlayingSamePlaylist)
          {
            Audio42861.this.audioService.setPlaylist(Audio42861.this.playlist);
            Audio42861.this.audioService.retryCount = 0;
          }
        }
        Audio42861.this.stopRefreshAnimation();
      }
      else if ((!"com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.Audio42861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
              && ("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.Audio42861.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        // Other ERROR statuses are ignored, and an unknown status name makes valueOf throw.
        String statusAsString = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.PlaylistManager.extra.STATUS");
        if (statusAsString != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
          switch (status)
          {
            case ERROR_EXPANDING:
              Audio42861.this.stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Any cache broadcast redraws the list; an ERROR_MESSAGE extra is also shown as a long toast.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String message = intent.getStringExtra("com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds.extra.ERROR_MESSAGE");
      if (message != null)
        Toast.makeText(Audio42861.this, message, Toast.LENGTH_LONG).show();
      RecyclerView.Adapter adapter = (Audio42861.this.recyclerView != null) ? Audio42861.this.recyclerView.getAdapter() : null;
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * Runs once per cache-service connection. The background pass walks the playlist and corrects
   * cache entries: keep flags against real files, downloaded entries without keep, stale playing
   * or streaming marks, and the now-playing item's state. It returns whether anything changed so
   * that onPostExecute can redraw.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
  {
    Audio42861 activity;

    @Override
    protected final Boolean doInBackground(Object[] params)
    {
      Playlist playlist = this.activity.playlist;
      boolean anyCacheChanged = false;
      if ((playlist != null) && (this.activity.audioCacheService != null))
      {
        String storageState = Environment.getExternalStorageState();
        boolean isExternalStorageRw;
        // Both mounted and mounted_ro count as available storage for these file checks.
        if ((!"mounted".equals(storageState)) && (!"mounted_ro".equals(storageState)))
          isExternalStorageRw = false;
        else
          isExternalStorageRw = true;
        // QueuedDownloads decides whether entries left QUEUED are restarted during this pass.
        boolean resumeQueued = QueuedDownloads.shouldResume();
        if (this.activity.audioService != null)
        {
          boolean isPlayingSamePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          AudioItem nowPlayingItem;
          // When the service is on another list, no item in this playlist counts as now playing.
          if (isPlayingSamePlaylist)
            nowPlayingItem = this.activity.audioService.getCurrentItem();
          else
            nowPlayingItem = AudioItem.empty();
          int itemCount = this.activity.playlist.size();
          anyCacheChanged = false;
          for (int i = 0; (i < itemCount) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String itemUri = item.uri;
              boolean cacheItemMatches;
              // Items match the now-playing item by the file-name part of their URIs, as
              // AudioItem.getFileName returns it, compared ignoring case.
              if ((nowPlayingItem != null) && (item.uri != null) && (nowPlayingItem.uri != null))
                cacheItemMatches = AudioItem.getFileName(item.uri).equalsIgnoreCase(AudioItem.getFileName(nowPlayingItem.uri));
              else
                cacheItemMatches = false;
              if (this.activity.audioCacheService.isReady(itemUri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);
                // A kept entry loses keep when storage is unavailable or its file is gone; a
                // downloaded entry without keep gains keep if its file exists, or drops to NONE.
                if (cacheItem.keep)
                {
                  if (!((isExternalStorageRw) && (this.activity.isCachedFileExisting(cacheItem.fileName))))
                  {
                    this.activity.audioCacheService.setItemKeep(itemUri, false);
                    anyCacheChanged = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((isExternalStorageRw) && (this.activity.isCachedFileExisting(cacheItem.fileName)))
                    this.activity.audioCacheService.setItemKeep(itemUri, true);
                  else
                    this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                  anyCacheChanged = true;
                }
                CacheItem.CacheState status = cacheItem.status;
                // Queued entries are restarted only when resuming is allowed; a PLAYING or
                // STREAMING mark on anything but the now-playing item becomes STOPPED.
                if ((resumeQueued) && (status == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                    this.activity.audioCacheService.downloadItemSimple(item.uri);
                }
                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                        && ((!isPlayingSamePlaylist) || (!cacheItemMatches)))
                {
                  this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                  anyCacheChanged = true;
                }
              }
              // The now-playing item is marked STREAMING, PLAYING or PAUSED from the service's
              // state; when the service is neither playing nor paused, continue leaves its status
              // alone.
              if ((isPlayingSamePlaylist) && (cacheItemMatches))
              {
                AudioCacheService service;
                CacheItem.CacheState status;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    service = this.activity.audioCacheService;
                    status = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = this.activity.audioCacheService;
                    status = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused())
                    continue;
                  service = this.activity.audioCacheService;
                  status = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(itemUri, status);
                anyCacheChanged = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the keep and downloaded checks run, and continue skips the
          // change flag for entries that needed no update.
          int itemCount = this.activity.playlist.size();
          anyCacheChanged = false;
          for (int i = 0; (i < itemCount) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String itemUri = item.uri;
              if (this.activity.audioCacheService.isReady(itemUri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);
                if (cacheItem.keep)
                {
                  if ((isExternalStorageRw) && (this.activity.isCachedFileExisting(cacheItem.fileName)))
                    continue;
                  this.activity.audioCacheService.setItemKeep(itemUri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((isExternalStorageRw) && (this.activity.isCachedFileExisting(cacheItem.fileName)))
                    this.activity.audioCacheService.setItemKeep(itemUri, true);
                  else
                    this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                }
                anyCacheChanged = true;
              }
            }
          }
        }
      }
      return anyCacheChanged;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean anyCacheChanged)
    {
      // A cancelled pass, or one with no changes, leaves the list as it is.
      if (!isCancelled() && (anyCacheChanged) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
