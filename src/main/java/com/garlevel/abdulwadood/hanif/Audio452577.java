/*
 * Shows one fixed playlist of audio tracks in a list with a bottom control bar, and plays them
 * through a bound AudioService rather than playing anything itself. The playlist is either built
 * at once from resource arrays or, when those arrays need expanding, requested from
 * Audio452577_PlaylistManager. The manager answers by local broadcast and hands the list over
 * through its static current-playlist slot. onStart binds the audio and cache services and
 * registers the receivers, and onStop undoes all of it, so the playlist, audioService and
 * cacheService fields are the shared state that every handler reads. Each track's context menu
 * offers a track info dialog, setting the track as a sound through a chain of permission steps,
 * sharing, and download, cache and playback commands, while shuffle and repeat modes are kept in
 * shared preferences and pushed to both the local and the service playlist.
 */
package com.garlevel.abdulwadood.hanif;

import android.Manifest;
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

public class Audio452577 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistClickListener,
        PlaylistAdapter.PlaylistContextMenuListener {
    
    /**
     * -1 means not resolved yet; onCreate looks it up through AppTitleHelper only in that case,
     * and both share actions use it for the fallback text when no track title is available.
     */
    int appNameRes = -1;
    /**
     * Which sound action (1 ringtone, 2 notification, 3 alarm) is waiting on a permission step; -1
     * means none. It is set by requestPermissionFor and requestWriteSettingsPermission and reset
     * to -1 after each grant, refusal or cancel.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that the waiting sound action applies to; it is set and reset together
     * with pendingRequestCode.
     */
    private int pendingPosition = -1;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" key.
     */
    private static ReachabilityChecker parentChecker = new ReachabilityChecker();
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Set first thing in onCreate. Every receiver of this screen is registered and unregistered
     * through it, so they only get broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The list shown in the recycler. It can be swapped for the service's own instance when both
     * are the same playlist, or for the manager's loaded or expanded list, so a reference kept
     * elsewhere may no longer be the list on screen.
     */
    private Playlist playlist;
    /**
     * One toast is reused by showToast, so quick repeated mode changes replace the text rather
     * than queue several toasts.
     */
    private Toast toast = null;
    /**
     * Views and values of the track info dialog (id 2). The strings and the scroll offset are
     * written to the saved state bundle so the dialog can be refilled after the activity is
     * recreated.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfo opens dialog 2 until it is dismissed with OK or
     * cancelled; onCreate also uses it to accept a stored list of any age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up. It is set before showDialog(3) and cleared when a result
     * is shown, when the progress dialog is cancelled, or when opening an asset fails; it is saved
     * as a parcelable across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so the progress dialog's cancel or onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream uri compared by isNewBadHtml: a stream whose uri equals it skips the metadata fetch.
     * In this class it is only read back from and written to the saved state.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays must be expanded by the playlist manager. This decides whether
     * onStop saves the list, whether onRestart reloads it and whether a refresh action is offered;
     * it survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service exist;
     * onServiceConnected or refreshAdapter uses it up once.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Starting tint until applyThemeColors replaces it with the title colour or the toolbar
     * theme's accent. primaryColor marks active controls; inactiveColor marks the shuffle and
     * repeat indicators when they are off.
     */
    private int primaryColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Background colour taken from the toolbar swatch and painted onto the control bar.
     */
    private int toolbarColor;
    /**
     * True once a bind to the audio service has been asked for, even before it connects, so a
     * second onStart does not bind twice. onStop clears it together with the unbind.
     */
    private boolean serviceStarted = false;
    /**
     * Guards the cache service bind. It is set from bindService's result and cleared on unbind or
     * disconnect.
     */
    private boolean cacheBound;
    /**
     * Each connect to the cache service prepares the cache index, starts listening for cache
     * broadcasts and rechecks the playlist's cache state in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The shared index file is opened and this screen's own file merged into it right
            // after binding, before any cache call from this activity. Then the cache broadcasts
            // are received and the sync task runs.
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeCache("Audio452577_cache.dat");
            // The receiver is registered once. onStop unregisters it and sets it to null, so a
            // later connection registers a new one.
            if (cacheReceiver == null) {
                IntentFilter filter = new IntentFilter("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.DOWNLOADED");
                filter.addAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.DELETED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheReceiver = new AudioCacheServiceReceiver();
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
            // A fresh task is made for each connection, because an AsyncTask runs only once. Its
            // activity field must be set before execute, since doInBackground reads the playlist
            // and both services through it; onStop cancels it.
            cacheSyncTask = new PlaylistCacheTask();
            cacheSyncTask.activity = Audio452577.this;
            cacheSyncTask.execute();
        }

        // Only the flags are cleared; cacheService still points at the old instance until the next
        // connection replaces it.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnectionInfo = null;
        }
    };
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheConnectionInfo cacheConnectionInfo;
    /**
     * These feature flags start true and are never reassigned in this class, so the matching
     * context menu entries and the share menu item are offered; the ringtone entry also needs a
     * phone.
     */
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    // Blinks the current time while playback is paused
    private BlinkController controlsTicker = new BlinkController(
            new Runnable() {
                public void run() {
                    // Each tick flips currentTimeView's visibility. blinkVisible starts false, so
                    // the first tick hides the time and the second shows it again; showControls
                    // stops the ticker and forces the time visible.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the thread that runs onCreate, the main thread. showTrackInfo
     * and the failure paths of the info lookup post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and elapsed time from the service once a second. It reschedules itself
     * only while isPlaying is true, so pausing or stopping ends the loop until refreshPlayerUi
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 from the service means no usable position, so the time
                    // label shows 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * True between the audio service's onServiceConnected and either onServiceDisconnected or
     * onStop.
     */
    private boolean serviceBound;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read from the binder's reference, and the bar is refreshed
            // at once. A service already paused on this playlist restarts the blinking time, so a
            // returning user sees the paused state.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (controlsTicker != null) {
                    controlsTicker.start();
                }
            }

            // A service with an empty or missing playlist takes this screen's list without auto
            // start. If it already holds the same playlist, this screen adopts the service's
            // object so both share current index and state, and the adapter switches to it. A
            // service busy with another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // On a fresh start the intent's autoPlayTrack waits until here, because onCreate
                // runs before any bind and audioService is still null during its refreshAdapter.
                // Both requests are cleared so each track plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn now that getPlaylistMode and getRepeatMode could also
            // fall back to the service's modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService keeps the old reference; only the flag shows that the connection is
            // gone.
            serviceBound = false;
        }
    };
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefresh;
    private PlaylistCacheTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private int autoPlayTrack = -1;
    private String statusText;
    private int lastRotation = -1;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio452577_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A background of -1 means no swatch colour, so the control bar keeps its layout colour. The
     * title colour is passed on, where -1 likewise means falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The root of the inflated controls is found by the music_controls id, which its own
            // layout must carry.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    private void applyThemeColors(final int titleTextColor) {
        // With -1 the accent colour of the toolbar theme becomes primaryColor. If the theme
        // attribute resolves to 0, primaryColor keeps whatever value it had before.
        if (titleTextColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                primaryColor = ThemeUtils.resolveAccentColor(
                        ThemeUtils.obtainThemedContext(this, toolbarThemeRes));
            }
        } else {
            primaryColor = titleTextColor;
        }
        // inactiveColor equals primaryColor unless a toolbar theme exists, in which case
        // ThemeUtils derives it from primaryColor in that themed context.
        inactiveColor = primaryColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainThemedContext(this, toolbarThemeRes),
                    primaryColor);
        }

        // Each control is looked up by id and may be absent, so every tint is guarded. Transport
        // buttons, title and times get primaryColor; the shuffle and repeat indicators start with
        // inactiveColor until their update methods recolour them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: broadcast manager, toolbar title, bottom controls from
     * the stub, click listeners, list view, restored state, then the choice of playlist source,
     * ads and theme colours. The broadcast manager must exist before onStart registers receivers
     * through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio452577_activity_title);

        // Add bottom player
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With View.NO_ID the inflated root keeps the id from its own layout. If inflation
            // gives nothing back, the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each listener is attached only if its view exists in the inflated controls.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The recycler is used without a null check here and in several handlers, so the layout
        // must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppTitleHelper.getAppNameRes(this);

        // Restoring the track info fields, the pending lookup item and the status text lets the
        // dialogs and title come back after recreation. The keys must match those in
        // onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title text is shown at once, before any service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // A track index passed by the launching intent is played once the service is bound or the
        // list is loaded; -1 means none. A recreated screen has played it already.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was asked for; the value is read only when the activity is not
            // being recreated.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is not already loading or expanding there are two paths. Expandable
        // track lists are loaded or built by the playlist manager and arrive by broadcast. Other
        // lists are built directly from the resource arrays.
        if (!Audio452577_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list is expandable depends only on the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio452577_track_types, R.array.Audio452577_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh item in the options menu for expandable lists.
                needRefresh = true;
                // Maximum age in milliseconds that the load request carries: 86400000 ms is 24
                // hours.
                long maxAge = 86400000L;
                // While a track info dialog is being restored, the maximum age is 0, so any stored
                // copy is used whatever its age.
                if (showingTrackInfo || pendingItem != null) {
                    maxAge = 0;
                }
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver start an expansion.
                loadPlaylist(maxAge);
            } else {
                // Builds the list directly from the four resource arrays, with the stored shuffle
                // and repeat modes and the class name as playlist id. These are the same store
                // name and id that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storeName = "Audio452577/playlist_875730_391844_452577";
                builder = builder.withResources(this,
                        R.array.Audio452577_track_files,
                        R.array.Audio452577_track_titles,
                        R.array.Audio452577_track_descriptions,
                        R.array.Audio452577_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                // audioService is still null in onCreate, so refreshAdapter only sets up the
                // adapter and scroll position here; any auto-play waits for onServiceConnected.
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, whether refresh is offered is worked out
            // again.
            // After recreation, the value restored from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio452577_track_types, R.array.Audio452577_track_files);
                // needRefresh follows expandability on a fresh start, so the refresh item appears
                // only for expandable lists.
                needRefresh = playlistExpandable;
            }
            // Shows the refresh spinner, or marks it pending until the menu exists.
            if (Audio452577_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
            // The manager's list is shown now: its broadcast may have gone out before this
            // screen's receiver was registered.
            playlist = Audio452577_PlaylistManager.getCurrentPlaylist();
            // If the manager has no list yet, the adapter is set up later by
            // PlaylistManagerReceiver.
            if (playlist != null) {
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colours come from the theme for now; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, player state and current track are saved on every pause, so
        // refreshAdapter can scroll back to the same row.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists need this. An EXPANDED status starts expandPlaylist again, SAVED
        // reloads the stored file with the 24-hour limit, and any other status leaves the list as
        // it is.
        if (playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio452577_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only when present; on restore getParcelable then gives null for the
        // missing key.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent is used only to bind. BIND_AUTO_CREATE creates the service if needed,
        // and audioConnection does the rest once connected.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            final Intent startIntent = new Intent("com.garlevel.abdulwadood.hanif.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 goes with every start and play intent this screen sends.
            startIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside it; cacheBound also blocks a second bind.
        if (!cacheBound) {
            // A failed bind leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop unregisters and nulls each receiver, so each start registers them again; the null
        // checks stop a double registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevel.abdulwadood.hanif.broadcast.STATE_CHANGED");
            filter.addAction("com.garlevel.abdulwadood.hanif.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garlevel.abdulwadood.hanif.broadcast.POSITION_CHANGED");
            filter.addAction("com.garlevel.abdulwadood.hanif.broadcast.TRACK_CHANGED");
            filter.addAction("com.garlevel.abdulwadood.hanif.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevel.abdulwadood.hanif.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garlevel.abdulwadood.hanif.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }


        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevel.abdulwadood.hanif.Audio452577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garlevel.abdulwadood.hanif.Audio452577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garlevel.abdulwadood.hanif.Audio452577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garlevel.abdulwadood.hanif.Audio452577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garlevel.abdulwadood.hanif.Audio452577.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start audioService is still null, so this shows the idle state: disabled seek
        // bar, 0:00 times and the no_track title.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only for expandable playlists while the manager is not already saving
        // or expanding.
        if (playlistExpandable && !Audio452577_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist puts this screen's list in the manager's static slot and asks it to
            // save the JSON file.
            savePlaylist();
        }

        // Cancelling stops the task's loop at its next item and keeps it from redrawing the rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also clears serviceStarted, so the next onStart binds again. A bind that has
        // not connected yet is undone too.
        if (serviceBound || serviceStarted) {
            // Unbinding is done even when the bind was asked for but has not connected yet, which
            // is why serviceStarted is checked too.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are removed so no broadcast reaches a stopped screen; setting them to null
        // lets onStart register new ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these views makes the next refreshPlayerUi and setTrackTitle look them up
        // again, and a null trackTitleView forces the title to be refreshed from the service.
        trackTitleView = null;
        seekBar = null;

        // This also clears progressPending, so a spinner from an expansion that was still running
        // is not shown again when the menu is rebuilt.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // The running info lookup is cancelled so it cannot report into a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Builds the menu from audio_list_options_menu, removing share when it is disabled and refresh
     * when needRefresh is false. The kept refresh item is remembered so showRefreshAction can put
     * a progress view on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed is shown now.
            if (progressPending)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any
     * playlist mode other than SEQUENTIAL checks the shuffle-on entry; repeat maps OFF, ONE_TRACK
     * and ALL_TRACKS to their own entries.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.PlaylistMode playlistMode = getPlaylistMode();
                menuItem = subMenu.findItem(playlistMode == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Shuffle entries change the mode but leave handled false, so the item is still
            // offered to the base class below.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat entries act only when a playlist exists; without one they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text prefers what the service is playing: listening_to around its title
                // unless that is the no_track text, plus the uri for a remote item. For example,
                // title "Song" on a remote item with uri "u" gives listening_to("Song") followed
                // by " u".
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String track = audioService.getTitle();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }
                    final AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.isRemote()) {
                            if (text.length() > 0) text += " ";
                            text += playingItem.uri;
                        }
                    }
                } else {
                    // Without a service track, the playlist's current item goes through
                    // buildTitle, which already wraps the text in listening_to.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        text = buildTitle(currentItem);
                    }
                }
                // When no title could be found, the app name goes into listening_to instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppTitleHelper.getTitle(this, appNameRes));
                }
                Intent intent = new Intent( android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // This entry only shows the no_current_track message; the list does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the manager is asked to rebuild the list.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop intent targets the bound service's own class with its own stop
                    // action.
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Unhandled items go to the base class, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Handles the bottom-bar buttons. Play, pause and stop always go to the service as intents.
     * Prev and next go to the service only when it plays this playlist; otherwise they just move
     * this list's cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // This list is handed to the service before each play, so play always uses
                    // this screen's playlist from its current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list or none, prev and next only move the local
                // current index and redraw the rows; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Context menu groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share,
    // 11 to 19 cache and playback
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Menu item ids carry the playlist position, and group ids select the action. Groups: 6
        // track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. Sound and share
        // entries appear only when their flag is on, and ringtone also needs telephony. Groups 11
        // to 19 (download and play, download, cancel, play, pause, stop, restart, delete) appear
        // where their handler in onContextItemSelected acts.
        if (playlist != null && playlist.isValidIndex(position)) {
            // An item that is null still gets the sound and share entries under a generic header,
            // but no info or cache entries.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled &&
                    isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // downloaded needs a bound cache service; current needs the service to be playing
                // this playlist with this position as its playing index.
                final boolean downloaded = cacheService != null && cacheService.isDownloaded(item.uri);
                final boolean current = isPlayingThisPlaylist() && playlist.isPlayingIndex(position);
                if (item.isSupported() && !item.type.isStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (cacheService != null && cacheService.isPending(item.uri)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // 14 plays a downloaded track, 15 any other; both play it.
                menu.add(downloaded ? 14 : 15, position, 0, R.string.audio_context_menu_play);
                if (current) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Restart is offered for the current track, or for any track while the cache
                // service is bound, since then its saved progress can be reset.
                if (audioService != null && (current || cacheService != null)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                if (downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the playlist position; -1 marks an item this screen did not add, which
        // goes to the base class.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 6: // track info
                // The item is stored in pendingItem and progress dialog 3 is shown; preparing that
                // dialog starts the lookup.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.type.isStream()) {
                            pendingItem = audioItem;
                            showDialog(3);
                        } else {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
            // Each sound action first needs permission to write system settings. If it is granted,
            // the storage permission step follows; if not, the settings screen opens and
            // onActivityResult picks up again with request code 50.
            case 1: // ringtone
                if (!ringtoneEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestPermissionFor(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2: // notification sound
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestPermissionFor(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                break;
            case 3: // alarm sound
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestPermissionFor(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                break;
            case 4: // share
                if (!shareEnabled) {
                    break;
                }
                String text = "";
                Intent shareIntent = null;
                // Share text comes from buildTitle, which already wraps it in listening_to; an
                // item without a title or uri gets the app name instead. Errors are shown as
                // toasts and no share screen opens.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        text = buildTitle(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppTitleHelper.getTitle(this, appNameRes));
                        }
                        shareIntent = new Intent( android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            default:
                switch (group) {
                    // Builds a PLAY intent for this position carrying the playlist id, the manager
                    // prefix and any title, plus a pending intent that asks the manager to load
                    // the saved JSON list. The play pending intent goes with the download request,
                    // either to a bound cache service or inside a DOWNLOAD intent.
                    case 11: // play and download
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isSupported() && !audioItem.type.isStream()) {
                                // Both pending intents get fresh request codes from
                                // PendingIdGenerator, so each is a distinct PendingIntent rather
                                // than one that replaces an earlier one built from an equal
                                // intent.
                                int requestCode = PendingIdGenerator.next();
                                final Playlist current = playlist;
                                final String title = audioItem.title;
                                final Intent playIntent = new Intent("com.garlevel.abdulwadood.hanif.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYER_TYPE", 0);
                                if (current != null) {
                                    playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYLIST_ID",
                                            current.id);
                                }
                                playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio452577_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.TITLE", title);
                                }

                                final Intent loadIntent = Audio452577_PlaylistManager.createLoadIntent(this,
                                        "Audio452577_playlist.json");
                                int playlistLoadPendingId = PendingIdGenerator.next();
                                final PendingIntent playlistIntent = PendingIntent.getService(this,
                                        playlistLoadPendingId,
                                        loadIntent, 0);
                                playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYLIST_LOAD_INTENT",
                                        playlistIntent);
                                final PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode,
                                        playIntent, 0);
                                // A null pending intent means the playback service cannot be
                                // reached through it, and only an error toast is shown.
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        final Intent downloadIntent = new Intent("com.garlevel.abdulwadood.hanif.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    analyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // A plain download without autoplay; streams and unsupported items are
                    // skipped.
                    case 12: // download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isSupported() && !audioItem.type.isStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                } else {
                                    final Intent downloadIntent = new Intent("com.garlevel.abdulwadood.hanif.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    case 13: // cancel download
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 differ only in whether the track was downloaded; both go
                    // through playTrack.
                    case 14:
                    case 15: // play
                        playTrack(position);
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only when the service plays this playlist at this
                    // position; auto start is turned off first.
                    case 16: // pause
                        if (audioService != null && playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isPlayingIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    case 17: // stop
                        if (audioService != null && playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isPlayingIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            final Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    // If this track is playing, the service seeks to 0 and any saved cache
                    // progress is reset; otherwise only the saved progress is reset, which needs
                    // the cache service. Rows are redrawn only when something changed.
                    case 18: // start from the beginning
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isPlayingIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getTrackUri(position), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // The cached copy is deleted through the bound service or, when not bound,
                    // through a DELETE intent.
                    case 19: // delete from cache
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.delete(audioItem.uri);
                                } else {
                                    final Intent deleteIntent = new Intent("com.garlevel.abdulwadood.hanif.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }

        // Every group handled here returns true, including sound and share entries that did
        // nothing because their flag was off.
        return true;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the info lookup for
     * pendingItem. It runs on every showDialog, so both dialogs show current values even when
     * their instance is reused.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // track info
                // Nothing is filled unless dialog 2 is meant to be showing and its view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field follows one pattern: a non-empty value shows heading,
                    // divider line and text; an empty or null value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The restored scroll offset is applied in a posted runnable, so
                                // it runs after the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Dialog 3 is the progress dialog. Preparing it starts the info lookup for
            // pendingItem, and each path ends in the info dialog or removes the dialog.
            case 3: // getting track info
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Streams fetch server metadata only when their uri differs from lastBadHtml;
                    // a matching uri shows the info at once with an empty MediaInfo.
                    if (item.type.isStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio452577_MediaCallback(this, item));
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, MediaInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        final TrackInfoCallback loadedListener = new Audio452577_TrackInfoCallback(this, item);
                        // Local items are read from the app's assets, with the playlist folder in
                        // front when it is not empty: folder "tracks" and uri "a.mp3" give
                        // "tracks/a.mp3". Other items are looked up by uri in a LocalInfoTask.
                        if (item.isLocal()) {
                            AssetInfoTask assetTask = new AssetInfoTask(loadedListener);
                            pendingTask = assetTask;
                            try {
                                final String path = item.uri;
                                String assetPath;
                                // playlist is dereferenced here without a check, so a local item's
                                // lookup needs a loaded list.
                                if (playlist.folder != null &&
                                        !"".equals(playlist.folder)) {
                                    assetPath = playlist.folder + "/" + path;
                                } else {
                                    assetPath = path;
                                }
                                final AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio452577_ShowItemInfo(this, item));
                                }
                            }
                        } else {
                            LocalInfoTask infoTask = new LocalInfoTask(loadedListener);
                            pendingTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, an error runnable is posted to the handler.
                    if (handler != null) {
                        handler.post(new Audio452577_TrackInfoError(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Dismissing either way clears showingTrackInfo, so the dialog is
                                // not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // getting track info
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, clears its state and removes
                // the dialog, so a later showDialog(3) builds a new one.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted, the remembered action goes on to the storage permission step;
     * otherwise it is forgotten.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestPermissionFor(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types from requestPermissionFor; a grant sets the
        // remembered position as that sound.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after any result, granted or not, and for any request
        // code.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Checks external storage, a valid position, that the item is not a stream and, for a
     * ringtone, that the device is a phone; then hands item, folder and type to
     * SetRingtoneService. Each failure shows a toast naming the reason and, where it fits, the
     * sound type.
     */
    private void setAsSound(final int position, final int type) {
        AudioItem item;
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else item = null;
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garlevel.abdulwadood.hanif.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garlevel.abdulwadood.hanif.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.garlevel.abdulwadood.hanif.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator, stores the mode
     * name under REPEAT_MODE and shows the toast if one is given. Menu callers pass null, so no
     * toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode already reads the new
                // name.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Nothing is shown for a null or empty message.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in primaryColor through the tint applied at the
     * bottom.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses inactiveColor; SHUFFLE keeps the current icon and uses
     * primaryColor.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistMode playlistMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = primaryColor;
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the local list on SHUFFLE, then sets the service's list to the same mode. The
     * service's list is shuffled as well only when there is no local list or hasSameOrder reports
     * a different order. Switching to SEQUENTIAL only changes the mode fields, and the mode name
     * is stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(final Playlist.PlaylistMode playlistMode, final String toastText) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and cancel share one listener, which tells them apart by the which argument; a dismissal
     * outside the buttons goes to cancelListener.
     */
    private void showConfirmDialog(
            final String message,
            DialogInterface.OnClickListener buttonClick,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClick)
                .setNegativeButton(android.R.string.cancel, buttonClick)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Remembers the action, then checks storage write permission. If it is missing and a rationale
     * is due, a confirm dialog asks first and, on OK, requests it with pendingRequestCode;
     * otherwise it is requested directly. The answer arrives in onRequestPermissionsResult.
     */
    private void requestPermissionFor(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio452577.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the sound is set at once and the pending action
            // cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * OK opens the system write settings screen for this package with request code 50; any other
     * button or a cancel forgets the action.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garlevel.abdulwadood.hanif"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Builds "title (artist, album, year)", omitting empty parts, then adds the uri for remote
     * items. For example, title "A", artist "B" and year "2" give "A (B, 2)". Without a title the
     * uri is used, and a non-empty result is passed through listening_to.
     */
    private String buildTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // With every part present, title "A", artist "B", album "C" and year "2" give "A
                // (B, C, 2)"; with only album and year, "A (C, 2)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += (", " + album);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is added only to items that have a title; an item without one is shown
                // by its uri alone.
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * Asks the manager service to load Audio452577_playlist.json, passing the maximum age in
     * milliseconds; the result comes back by broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeAllowed) {
        final Intent intent = new Intent("com.garlevel.abdulwadood.hanif.Audio452577.PlaylistManager.action.LOAD",
                null, this, Audio452577_PlaylistManager.class);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME",
                "Audio452577_playlist.json");
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeAllowed);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. getPreferences uses
     * this activity's own private preference file, which is separate from the shared file returned
     * by getPrefs.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            final int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int index = firstPosition != RecyclerView.NO_POSITION ? firstPosition : 0;
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * An empty list with the same store name, modes and id is put in the manager's static slot
     * before EXPAND, and the intent carries the four resource array ids. SAVE_AFTER_EXPANDING is
     * set, the spinner is shown, and PLAYLIST_EXPANDED brings the result back.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.garlevel.abdulwadood.hanif.Audio452577.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio452577_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storeName = "Audio452577/playlist_875730_391844_452577";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio452577_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio452577_track_files);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio452577_track_titles);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio452577_track_descriptions);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio452577_track_types);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME",
                "Audio452577_playlist.json");
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.garlevel.abdulwadood.hanif.Audio452577.PlaylistManager.action.SAVE",
                null, this, Audio452577_PlaylistManager.class);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME",
                "Audio452577_playlist.json");
        // The manager reads the list to save from its static slot, so the slot is filled before
        // the service is started.
        Audio452577_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Below API level M no special grant is needed to write system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Maps the three RingtoneManager types to labels; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(final int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri gives false, so no
     * metadata is fetched for it.
     */
    private boolean isNewBadHtml(String htmlUrl) {
        if (htmlUrl != null) {
            if (!htmlUrl.equals(lastBadHtml)) return true;
        }
        return false;
    }

    /**
     * True when the service is known and its playlist counts as the same playlist as this
     * screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing telephony service counts as capable; only PHONE_TYPE_NONE counts as not.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With no refresh item yet, progressPending records the request, and onCreateOptionsMenu shows
     * the spinner when the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaylistState.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(
                    this, this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio452577);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play runs here only if the service is stopped, or paused on a different playlist. A
        // pause on this same list is kept. The request flags are cleared either way, so the
        // request is used once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean gotSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, with the service paused on this same list, the paused track is
                // kept; paused on another list, the asked-for track plays.
                if (audioService.isStopped() || (audioService.isPaused() && !gotSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean gotSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !gotSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // The stored name defaults to SEQUENTIAL; the fallbacks below are reached only when
            // getPrefs gives no preferences object.
            String playlistModeText = preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(playlistModeText);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Same scheme as getPlaylistMode, with OFF as the default name.
            String repeatModeText = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        // A fixed file name, so the modes persist across launches and are shared with any code
        // that opens the same file.
        return getSharedPreferences("com.garlevel.abdulwadood.hanif.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the seek bar again each time. When the service plays this playlist, it sets range,
     * title, times and progress loop and installs the seek listener; otherwise it resets the bar
     * to the idle state, stops the blinking time and redraws the rows.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only if the view was dropped in onStop
                    // or the status text is missing or no_track, so an error or now-playing text
                    // already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags seek, and only on this playlist; the time label follows the
                    // drag either way while a service exists.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showControls();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears the lookup state and posts the dialog work to the handler, so it runs on the main
     * thread whatever thread calls this. The item title gets the now-playing text after a blank
     * line when there is one, and a result with metadata also adds online status, listener counts
     * and bitrate.
     */
    void showTrackInfo(AudioItem item, MediaInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final MediaInfo finalInfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastText = "";
                    removeDialog(3);
                    // A null result or the shared empty MediaInfo gives just the item title and no
                    // listener block.
                    if (finalInfo == null || finalInfo == MediaInfo.empty()) {
                        trackInfoTitle = finalItem.title;
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        if (finalInfo.getNowPlaying().length() == 0) {
                            trackInfoTitle = finalItem.title;
                        } else {
                            trackInfoTitle = finalItem.title + lineSep + lineSep + finalInfo.getNowPlaying();
                        }
                        // An online value of 0 is shown as offline, anything else as online.
                        shoutcastText = (finalInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                                getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, finalInfo.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, finalInfo.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, finalInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so only title, listener block and
                    // description appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 3 has already been removed above, so the progress dialog does not
                    // stay behind the info dialog.
                    showDialog(2);
                    isNewBadHtml(finalItem.uri);
                }
            });
        }
    }

    @Override
    public final void onTrackClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        } else {
            playTrack(position);
            analyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the local current index even when no service is bound. Playback starts only if the
     * adapter has an item at the position and audioService exists; if the binding has dropped, the
     * play intent is also used to bind again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Dropping the title view makes refreshPlayerUi take the new track's title from
                // the service.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Stops the blinking only once the time view has been found, then leaves it visible.
     */
    private void showControls() {
        if (controlsTicker != null) {
            if (currentTimeView != null) {
                controlsTicker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The pause button is shown only while playing this screen's playlist; otherwise play is
     * shown.
     */
    private void updatePlayButtons(boolean playing) {
        final boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every title change passes through here, so statusText mirrors the title and is saved across
     * recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns "audio_event", built from the lowercased type name.
     */
    private static String analyticsEvent() {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Ignores every broadcast unless the service plays this playlist, then updates the bar from
     * the player state, position, now-playing text or error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.garlevel.abdulwadood.hanif.broadcast.STATE_CHANGED".equals(action)) {
                final String playerStateText = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.STATE");
                intent.getIntExtra("com.garlevel.abdulwadood.hanif.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets the time; Paused starts the blinking
                // time; Playing rebuilds the whole bar, which restarts the progress loop. Stopped
                // resets progress and blanks the title unless it already shows no_track; rows are
                // redrawn after any state change.
                switch (AudioService.PlayerState.valueOf(playerStateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);
                        showControls();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (controlsTicker != null) {
                            controlsTicker.start();
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        showControls();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        showControls();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garlevel.abdulwadood.hanif.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.garlevel.abdulwadood.hanif.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.garlevel.abdulwadood.hanif.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String title =
                        intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.NOW_PLAYING_TEXT");

                String text;
                // An empty text shows no_track; a text arriving after the service has stopped
                // blanks the title unless it already shows no_track.
                if (title == null || title.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                } else {
                    text = title;
                }
                setTrackTitle(text);
            } else if ("com.garlevel.abdulwadood.hanif.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garlevel.abdulwadood.hanif.broadcast.ERROR".equals(action)) {
                String errorMessageText = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.ERROR_MESSAGE");
                // The error message replaces the title and stays until the next title change.
                if (errorMessageText != null) {
                    setTrackTitle(errorMessageText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garlevel.abdulwadood.hanif.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garlevel.abdulwadood.hanif.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Keeps the service's playlist and current track in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list does not match this screen's current list, it is left alone
        // unless it is the same playlist as the new one. The new list then takes the service's
        // playing track as its current index and the service's player state, and the service gets
        // the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no list in the service, the new list is handed over directly.
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the playing item.
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by uri: an item moved from index 3 to 5 gives 5.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            int playingIndex = newPlaylist.indexOf(nowPlaying);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                            currentTrack = playingIndex;
                        } else currentTrack = -1;
                    }
                    // The found index is applied only if isValidIndex accepts it, so a track that
                    // is not found leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Takes loaded or expanded lists from the manager's static slot, applies the stored modes and
     * shares them with the service; a missing stored list starts an expansion, and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String statusName;
            if ("com.garlevel.abdulwadood.hanif.Audio452577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // gotSame is worked out before playlist is replaced: true when the service has no
                // list or holds the previous one, so the service is given the new list afterwards.
                boolean gotSame = audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio452577_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override those in the loaded list.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is handed back to the manager to save.
                    savePlaylist();

                    if (gotSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // A service paused on this playlist restarts the blinking time, as on connect.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (controlsTicker != null) {
                            controlsTicker.start();
                        }
                    }
                }
            } else if ("com.garlevel.abdulwadood.hanif.Audio452577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be used, so the list is built by expanding the resource
                // arrays.
                expandPlaylist();
            } else if ("com.garlevel.abdulwadood.hanif.Audio452577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like PLAYLIST_LOADED, except the list is not saved here, since the
                // expand request carried SAVE_AFTER_EXPANDING, and the spinner is hidden even when
                // no list arrived.
                boolean gotSame = audioService != null && (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio452577_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (gotSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.garlevel.abdulwadood.hanif.Audio452577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garlevel.abdulwadood.hanif.Audio452577.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect, hiding the spinner; load and save
                // errors change nothing on screen.
                statusName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and brings the cache service's records in line with this
     * playlist, returning whether anything changed so onPostExecute can redraw the rows. It reads
     * the playlist and both services through activity, which the connection sets before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio452577 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a cache service nothing is checked, and the result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.canDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // Items of another playlist are compared against AudioItem.empty(), so none of
                    // them counts as now playing.
                    AudioItem nowPlaying = samePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String audioUri = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
                            // Only uris the cache already knows about are rechecked.
                            if (activity.cacheService.contains(audioUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUri);
                                if (cacheItem.cached) {
                                    // A cached entry stays cached only if caching is enabled and
                                    // its cache file name is non-empty and exists; otherwise it is
                                    // unmarked.
                                    boolean stillCached = (cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists()));
                                    if (!stillCached) {
                                        activity.cacheService.setDownloaded(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillCached = (cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists()));
                                    if (!stillCached) {
                                        activity.cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setDownloaded(audioUri, true);
                                    }
                                    changed = true;
                                }
                                // Queued items start downloading when policy allows. A PLAYING or
                                // STREAMING record that is not the current item of the service's
                                // playlist becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isSupported() && !audioItem.type.isStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isNowPlaying)) {
                                    activity.cacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The now-playing item's record follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, counted as a change
                            // whatever it was before.
                            if (samePlaylist && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run: items still cached or in
                    // any other state are skipped, and each rewritten record counts as a change.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String audioUri = audioItem.uri;
                            if (activity.cacheService.contains(audioUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUri);
                                if (cacheItem.cached) {
                                    boolean stillCached = (cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists()));
                                    // For example, a cached record whose fileName is empty fails
                                    // the check and is unmarked.
                                    if (!stillCached) {
                                        activity.cacheService.setDownloaded(audioUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillCached = (cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists()));
                                    if (!stillCached) {
                                        activity.cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setDownloaded(audioUri, true);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled, something changed and the list view
            // still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed &&
                    (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
