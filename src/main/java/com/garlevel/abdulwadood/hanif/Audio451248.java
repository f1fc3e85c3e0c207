/*
 * Shows one playlist of audio tracks in a RecyclerView under a bar of play, pause, previous, next,
 * shuffle and repeat controls, and steers a bound AudioService through direct calls and start
 * intents. onStart binds AudioService and AudioCacheService and registers local broadcast
 * receivers, and onStop saves, cancels, unbinds and unregisters, so all service-dependent work
 * happens between the two. The playlist is either built from resource arrays in onCreate or
 * produced by Audio451248_PlaylistManager, which hands it over through a static slot and announces
 * it by broadcast; it is then synced into the service. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the local and the service playlist. A per-track context menu
 * sets system sounds after write-settings and storage permission steps, shares, shows track info
 * through managed dialogs and drives cache downloads, while CacheSyncTask reconciles cache states
 * in the background.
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

/**
 * Implements the adapter's click and context-menu callbacks itself, so refreshList passes this
 * activity three times to the PlaylistAdapter constructor. The positions that onTrackClick and
 * onCreateTrackContextMenu receive index the same playlist the adapter shows.
 */
public class Audio451248 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.PlaylistClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    private static boolean initialized = true;

    /**
     * One checker is shared by all instances of this activity; isParentReachable asks it whether
     * the parent for the "material" key can be reached.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppTitleHelper. The share
     * actions use it to build a fallback listening_to text when a track yields no text of its own.
     */
    int appNameRes = -1;

    /**
     * Toolbar background color last reported by onToolbarSwatchReady, which also paints the music
     * controls bar with it. It stays 0 when only -1 was ever reported.
     */
    private int toolbarSwatch;

    /**
     * Set first thing in onCreate. Every receiver of this activity is registered and unregistered
     * through it, including the cache receiver registered from cacheConnection, so it must exist
     * before onStart binds the services.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Sound request kept across permission dialogs, the system settings screen and their
     * callbacks. pendingType is 1 for ringtone, 2 for notification sound and 3 for alarm, and it
     * doubles as the permission request code. pendingTrack is the playlist index. Both hold -1
     * when no request is waiting, and each outcome path resets them to -1.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * same Toast object.
     */
    private Toast toast = null;

    /**
     * Tints for the controls; applyTheme overwrites both from the toolbar theme or the swatch
     * color. activeColor marks the play controls and an enabled shuffle or repeat mode, and
     * inactiveColor marks those indicators when they are off. With no toolbar theme, inactiveColor
     * equals activeColor.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is still pending,
     * and onStop unbinds even before onServiceConnected has run. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches checked twice: onCreateTrackContextMenu adds the ringtone, notification,
     * alarm and share groups only when they are enabled, and onContextItemSelected checks them
     * again before acting. shareMenuEnabled controls the toolbar share action instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Last text handed to setTrackTitle. Other code compares it with the no_track string to decide
     * whether a service title may overwrite it and whether a stop should blank it. It is saved and
     * restored with the instance state.
     */
    private String statusText;

    /**
     * Phase of the paused-time blink: the blink runnable shows the time when this is true, hides
     * it otherwise, then flips it.
     */
    private boolean titleVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables, such as the dialog
     * switches in showTrackInfo and onPrepareDialog, run on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation captured in onCreate from the default display; it stays -1 if no display was
     * returned.
     */
    private int displayRotation = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * The task currently fetching track info, or null. onDestroy and a cancelled progress dialog
     * cancel it, and showTrackInfo clears it once results are ready.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads the scroll offset of its scrollview.
     */
    private View infoView;
    /**
     * Values shown by dialog 2. They are restored from the instance state so the dialog can be
     * rebuilt after recreation. onPrepareDialog hides any section whose string is null or empty,
     * and trackInfoScrollY is the saved vertical scroll of the description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is open. showTrackInfo sets it, and the dialog's OK button or a cancel
     * clears it. onPrepareDialog fills dialog 2 only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched behind progress dialog 3, or null when no fetch is
     * pending. It is saved as a Parcelable, and a restored non-null value makes onCreate treat the
     * screen as showing track detail.
     */
    AudioItem gettingTrackInfo;

    /**
     * A stream url that hasNewHtml compares against: a track info request for exactly this url
     * opens the info dialog with empty metadata instead of fetching. volatile makes a write from
     * another thread visible to the UI thread. The value survives recreation under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, either by refreshList when the service is already bound or by onServiceConnected, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * References handed out by the bound services. They stay set after a disconnect, so code
     * guards with null checks rather than with the bound flags; onDestroy clears audioService.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * onStop unbinds cacheConnection whenever this is true and then resets it.
     */
    private boolean cacheBound;
    /**
     * Same object as audioCacheService while the cache service is connected, and null after
     * onServiceDisconnected.
     */
    private CacheConnectionInfo cacheConnectionInfo;

    /**
     * Request to start track 0 once both the playlist and the service are present. onCreate resets
     * it to false, and refreshList or onServiceConnected clears it after acting.
     */
    private boolean pendingAutoPlay = false;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * True between onRetainCustomNonConfigurationInstance, which the platform calls during a
     * configuration change, and the next onPause.
     */
    private boolean retainingInstance = false;
    /**
     * Whether the playlist is built by the playlist manager rather than taken from fixed
     * resources. onCreate decides it through Playlist.isExpandable and it is kept in the instance
     * state. It makes onRestart reload or re-expand the list and makes onStop save it.
     */
    private boolean playlistExpandable = false;

    /**
     * Views found lazily by the setters and by updatePlayControls. onStop and playTrack null
     * trackTitleView, and onStop nulls seekBar, so later calls look them up again. A null
     * trackTitleView also lets updatePlaybackUi overwrite the title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Refresh menu item found in onCreateOptionsMenu. It is null before the menu exists or when
     * needRefreshAction is false. showRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshItem;

    /**
     * startProgressWhenReady records a spinner requested before refreshItem existed, so
     * onCreateOptionsMenu can show it later. needRefreshAction decides whether the refresh item
     * stays in the menu. Both survive recreation through the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Connection to AudioService. On connect it pulls the service object out of the binder,
     * refreshes the playback controls, reconciles which playlist the service holds, runs a pending
     * autoplay and redraws the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast requires the binder to be the ServiceBinder returned by AudioService. The
            // checks below allow for reference.get() having yielded null.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;

            // Runs before the blink check so the controls are first reset from the service state;
            // startBlinking then acts only for a paused service that plays this activity's
            // playlist.
            updatePlaybackUi();

            // Blink the display if we're paused
            if (audioService != null && isPlayingCurrent() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Attach the playlist to the service if needed
            if (playlist != null && audioService != null) {
                // A missing or empty service playlist gets this activity's list without autostart.
                // If the service already holds the same playlist, this activity adopts the
                // service's object, so both share one current index and state, and the adapter is
                // switched to it. A different playlist is left playing untouched.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay runs only after the playlist is attached. An explicit track wins over
                // pendingAutoPlay, which starts track 0. Both flags are cleared so a reconnect
                // does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators use the modes stored in preferences, not the service's own modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference, so code that checks
            // audioService for null still sees the old object.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it opens and merges the cache index, registers
     * the cache receiver once and starts one CacheSyncTask per binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;

            // The shared index file is opened, and this activity's own file is merged into it.
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio451248_cache.dat");
            cacheConnectionInfo = audioCacheService;

            // Registered only while the field is null. onStop unregisters it and nulls the field,
            // so each start registers exactly one receiver.
            if (audioCacheServiceReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.STATUS_CHANGE");
                intentFilter.addAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.DOWNLOADED");
                intentFilter.addAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.DELETED");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                audioCacheServiceReceiver = new AudioCacheServiceReceiver();
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }

            // owner is assigned before execute because doInBackground reads the playlist and both
            // services through it. onStop cancels and nulls the task, so the next connection
            // starts a fresh sync.
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.owner = Audio451248.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnectionInfo = null;
        }
    };

    // Toggles the current time display on and off while paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time when titleVisible is true and hides it otherwise, then
            // flips the flag. Starting from false, the first tick hides the time and the second
            // shows it again. BlinkController decides when ticks happen.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Rebuilds the seek bar, times, title and play/pause state from the service. The live branch
     * needs a service that plays this activity's playlist. Otherwise every control is reset to
     * no_track and 0:00, blinking stops and the list is redrawn. The seek bar is looked up afresh
     * on each call because onStop drops the cached one.
     */
    private void updatePlaybackUi() {
        // Initialize track info
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the shown text only when no title view is cached
                    // yet, nothing has been set, or the no_track placeholder is showing, so a
                    // status or error message set by the receiver survives. playTrack nulls
                    // trackTitleView, which forces the new title in.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    // A position of -1 from the service means none is known and shows as progress
                    // 0 and 0:00. The same rule applies to the duration below.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop only while the service is
                        // playing; progressRunnable reschedules itself after that.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek the player. Programmatic setProgress calls from
                // progressRunnable and from the receiver arrive with fromUser false, so they never
                // seek back into the service. The time label follows the drag even when no seek
                // happens.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) { }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Play/pause visibility follows isPlaying, which updatePlayControls further limits
                // to this activity's playlist.
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * startBlinking needs only the controller. stopBlinking also needs the time view so it can
     * force it visible; a stop during the hidden phase would otherwise leave the time invisible.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause. A playing flag is downgraded to false when the service
     * plays another playlist, so this screen offers play rather than pause for music from another
     * list. Buttons are looked up on first use, and missing ones are skipped.
     */
    private void updatePlayControls(boolean isAudioPlaying) {
        if (isAudioPlaying) {
            if (!isPlayingCurrent()) {
                isAudioPlaying = false;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isAudioPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isAudioPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both time setters look up their view on the first call and do nothing if the layout has no
     * such view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the layout has no title view, so checks against it still
     * work.
     */
    private void setTrackTitle(String text) {
        // Save this so we can determine if anything has set the text
        statusText = text;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The playlist goes to the manager through its static slot before the SAVE intent starts,
     * because the intent carries only the file name. The result arrives as PLAYLIST_SAVED on the
     * manager receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager.action.SAVE",
                null, this, Audio451248_PlaylistManager.class);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME",
                "Audio451248_playlist.json");
        Audio451248_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Passes maxAge in milliseconds under the MAX_AGE_MILLISECS extra. 24 * 60 * 60 * 1000 is
     * 86,400,000, one day. Success arrives as PLAYLIST_LOADED with the list in the manager's
     * static slot. PLAYLIST_NOT_LOADED makes the receiver expand the playlist from resources
     * instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager.action.LOAD",
                null, this, Audio451248_PlaylistManager.class);

        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME",
                "Audio451248_playlist.json");
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Preferences that hold REPEAT_MODE and PLAYLIST_MODE. They are separate from getPreferences,
     * the activity's own file that stores the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.garlevel.abdulwadood.hanif.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Runs on pause and before a refresh. It stores the top fully visible row, or 0 when no row is
     * fully visible, which refreshList scrolls back to. The player state name and current index
     * are stored only when a playlist exists. commit writes synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int topVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisible == RecyclerView.NO_POSITION)
                topVisible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topVisible);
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
     * Seeds the manager's static slot with a playlist built without resources that carries the
     * store name, the stored modes and this class's id. It then hands the manager the four
     * resource array ids to fill it and asks it to save afterwards. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio451248_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storeName = "Audio451248/playlist_875730_391844_451248";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio451248_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio451248_track_files);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio451248_track_titles);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio451248_track_descriptions);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio451248_track_types);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME",
                "Audio451248_playlist.json");
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The stored preference wins and defaults to OFF when unset. The playlist, then the service,
     * then OFF are consulted only if no preferences object is returned. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
     * and the preferences. A null or empty message keeps it silent, which is how the options menu
     * calls it; button clicks pass a toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getRepeatMode, applied to the shuffle setting and defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode playlistMode = null;

        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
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

    /**
     * Sets the mode on the local playlist and reshuffles it when shuffle is turned on. The
     * service's playlist gets the same mode but is shuffled only when there is no local playlist
     * or hasSameOrder reports a different order, so a service list that already matches the local
     * one keeps that order. The indicator, preferences and optional toast follow.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message) {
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

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps whatever icon the button has and tints it activeColor. Every other mode
     * restores the shuffle icon with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        int color = inactiveColor;

        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the plain repeat icon. Both
     * end tinted activeColor by the final SRC_IN filter, while OFF and unknown modes use
     * inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color = inactiveColor;

        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Storage permission step for setting a sound; onContextItemSelected checks write settings
     * before this. The pending pair is stored first so the callbacks can find it. With permission
     * already granted the sound is set at once. Otherwise the permission is requested, after a
     * rationale dialog if the platform asks for one, with typeCode as the request code so
     * onRequestPermissionsResult knows which sound type to set.
     */
    private void setSoundWithPermission(final int typeCode, int trackIndex) {
        pendingType = typeCode;
        pendingTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio451248.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request so a
                                // later result cannot act on it.
                                pendingType = -1;
                                pendingTrack = -1;
                                break;

                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeCode);
            }
        } else {
            // Permission has already been granted
            switch(typeCode) {
                // Type codes map to RingtoneManager types. Any other code sets nothing but still
                // clears the pending pair.
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * One listener serves both buttons, and its which argument tells them apart. Back or a touch
     * outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks in order for mounted external storage, a playlist, and a valid index with an item,
     * then rejects live streams and a ringtone on a device without a phone radio. Only when every
     * check passes does it start SetRingtoneService with the item, the playlist folder and the
     * type; each failure shows a long toast instead.
     */
    private void setSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE){
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                        setRingtoneIntent.putExtra("com.garlevel.abdulwadood.hanif.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.garlevel.abdulwadood.hanif.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.garlevel.abdulwadood.hanif.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Only the alarm, notification and
     * ringtone types are accepted; anything else throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int resId = 0;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * From API 23, changing system sounds needs write-settings access granted by the user, checked
     * with Settings.System.canWrite. Earlier versions grant it through the manifest, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as cellular. Only a device that reports PHONE_TYPE_NONE is
     * treated as having no phone, which hides the ringtone entry and rejects ringtone requests.
     */
    private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Explains the need for write settings, then opens the system screen for this package with
     * request code 50. onActivityResult for code 50 checks canWriteSettings again and, if access
     * was granted, resumes with the stored pendingType and pendingTrack. Cancel or dismissal
     * clears them.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        pendingType = soundType;
        pendingTrack = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garlevel.abdulwadood.hanif"));
                        Audio451248.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    // Attaches a newly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist. When the service holds no playlist, the new one
        // is attached directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();

                // When the service playlist does not match the one currently shown, the current
                // track is carried over. A service that plays an unrelated playlist is left alone
                // by the early return, and for the same playlist the index is recomputed below.
                // When it does match, only the player state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept if its item is the service's current item.
                    // Otherwise the current item is searched for in the new list, first as an item
                    // and then by uri. A result of -1, or no current item, leaves the new list's
                    // index unchanged, because setCurrentIndex runs only for a valid index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the state lets the new list report the same playing or paused state
                // before it replaces the service's list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise the file at the
     * path the service builds for the name must exist on disk. CacheSyncTask calls this on its
     * background thread.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio451248_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reuses the shared static checker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Saves the list position whenever the screen leaves the foreground. retainingInstance is
     * reset here and set again by onRetainCustomNonConfigurationInstance during a configuration
     * change, which runs after onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status runs the expansion
     * again and stops; a SAVED status reloads the saved file with a one-day limit of 86,400,000
     * ms; any other status leaves the current list in place. Ads are refreshed first either way.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio451248_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Sets up the controls and the list, restores saved state, reads autoplay and picks the
     * playlist source. That source is a load through the manager for expandable playlists, a
     * playlist built directly from resources otherwise, or the manager's current list when the
     * manager is already busy. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio451248_activity_title);

        // The stub is replaced by the music_controls layout. With NO_ID the inflated root keeps
        // the id from its own layout rather than taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control routes its clicks to onClick, which dispatches on the view id. Controls
        // missing from the layout are skipped.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Get the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improve performance by indicating that changes in content do not change the layout
        // size of the recycler.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not yet resolved.
        if (appNameRes == -1) appNameRes = AppTitleHelper.getAppNameRes(this);

        // Determine if we're to start off by showing the track detail view
        boolean showTrackDetail = false;

        // Restores everything onSaveInstanceState wrote; missing keys read as false, null or 0. A
        // restored statusText is put back on the title view at once.
        if (savedInstanceState != null) {
            showTrackDetail = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackDetail;
            // The key LastBad7Html must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress when the screen was destroyed counts as showing track
            // detail, which makes the playlist load below pass a maxAge of 0.
            if (gettingTrackInfo != null) {
                showTrackDetail = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we're getting passed an autoplay track; a recreated screen has played it already
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The value is -1 when the extra is absent, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is off at creation, so only an explicit AutoPlayTrack can start
        // playback from here.
        pendingAutoPlay = false;

        // When the manager is idle, Playlist.isExpandable inspects the track type and file arrays
        // to choose between a manager-built playlist and a static one.
        if (!Audio451248_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio451248_track_types, R.array.Audio451248_track_files);

            if (playlistExpandable) {
                // The playlist is configured to expand, so we need a Refresh action
                needRefreshAction= true;

                // The load limit is normally one day, 86,400,000 ms, and 0 when track info is
                // shown or being fetched.
                loadPlaylist(!showingTrackInfo && !showTrackDetail ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // Using static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Static playlists are built in place from the four resource arrays with the
                // stored shuffle and repeat modes. refreshList then shows them and handles a
                // pending autoplay if the service is already bound.
                builder.storeName = "Audio451248/playlist_875730_391844_451248";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio451248_track_files,
                        R.array.Audio451248_track_titles,
                        R.array.Audio451248_track_descriptions,
                        R.array.Audio451248_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // The playlist is loading, get it again
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio451248_track_types, R.array.Audio451248_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets its spinner now. If the menu is not built yet,
            // showRefreshAction records the request for onCreateOptionsMenu.
            if (Audio451248_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
            // The manager's list is shown now: its broadcast may have gone out before this
            // screen's receiver was registered.
            playlist = Audio451248_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Determine the initial rotation of the screen so we can detect a change.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme take the accent color from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 means no swatch was found, which leaves the controls bar as it is. The
     * theme color is applied either way, and -1 again means the toolbar theme's accent.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int themeColor) {
        if (backgroundColor != -1) {
            toolbarSwatch = backgroundColor;

            LinearLayout controlsBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBackground != null) controlsBackground.setBackgroundColor(toolbarSwatch);
        }

        applyTheme(themeColor);
    }

    /**
     * activeColor comes from themeColor, or with -1 from the toolbar theme's accent, and keeps its
     * previous value if no toolbar theme resolves. inactiveColor starts equal to it and is derived
     * by ThemeUtils.getInactiveColor when a toolbar theme exists. Playback buttons and texts get
     * activeColor; shuffle and repeat start inactive until their update methods recolor them.
     */
    private void applyTheme(int themeColor) {
        // Set the active color scheme for the buttons and such
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themedContext = ThemeUtils.obtainThemedContext(this, theme);

                activeColor = ThemeUtils.resolveAccentColor(themedContext);
            }
        } else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;

        // Derive the inactive color from the toolbar theme if there is one
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themedContext = ThemeUtils.obtainThemedContext(this, theme);

            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }

        ImageView playBtn = (ImageView)findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevBtn = (ImageView)findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = (ImageView)findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleBtn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Request code 50 comes only from requestWriteSettings. If access has now been granted, the
     * stored request restarts at the storage permission step; otherwise the request is dropped.
     * The base class still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            // See if they granted permission
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types sent by setSoundWithPermission. A grant sets the
     * stored track as that sound, and a denial does nothing. Other codes go to the base class. The
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Builds the options menu. Share is removed when disabled, or otherwise pinned to the toolbar
     * with a share icon, and refresh is kept only when needRefreshAction is set. A spinner
     * requested before the menu existed is attached now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            // Display the share action as a toolbar icon
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entries that match the stored shuffle and repeat modes
     * are checked, so the menu reflects changes made with the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;

        // Check the shuffle mode currently in use
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();

            if (submenu != null) {
                id = R.id.shuffle_mode_on;

                // Any mode other than SEQUENTIAL counts as shuffle on.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) id = R.id.shuffle_mode_off;
                else id = R.id.shuffle_mode_on;

                MenuItem submenuItem = submenu.findItem(id);
                if (submenuItem != null) submenuItem.setChecked(true);
            }
        }

        // Check the repeat mode currently in use
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();

            if (submenu != null) {
                id = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem submenuItem = submenu.findItem(id);
                if (submenuItem != null) submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items change the mode but leave handled false, so the base class also receives them.
     * Repeat items count as handled only when a playlist exists. Unhandled items return whatever
     * the base class returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // When the service has a track, the share text is listening_to with its title, then a
            // space and the uri for a remote item; for title "T" and uri "u" that is the
            // listening_to text for "T" followed by " u". Without a service track, the playlist's
            // current item is formatted by getNowPlayingText. If nothing yields text, the app
            // title is used.
            case R.id.share:
                String nowPlayingSubject = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingSubject = getString(R.string.listening_to, title);
                    }

                    AudioItem i = audioService.getCurrentItem();
                    if (i != null && i.isRemote()) {
                        if (nowPlayingSubject.length() > 0) nowPlayingSubject += " ";
                        nowPlayingSubject += i.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem i = playlist.getCurrentItem();
                    nowPlayingSubject = getNowPlayingText(i);
                }

                if (nowPlayingSubject.length() == 0) {
                    nowPlayingSubject = getString(R.string.listening_to, AppTitleHelper.getTitle(this, appNameRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingSubject);
                startActivity(sendIntent);

                handled = true;
                break;

            // The list position is saved first so refreshList can scroll back to it once the
            // expanded playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Stop goes through a service intent built from the service's own stop action and
            // class.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio451248.this, audioService.getClass()));
                }

                handled = true;
                break;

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
        }

        if(!handled) {
            // The menu item was not handled above, so allow the base class to attempt
            if(super.onOptionsItemSelected(item)) {
                // It was handled by the base class
                return true;
            } else {
                // It is still not handled
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist in. It then
     * scrolls to the saved listIndex and, when the service is bound, runs any pending autoplay.
     * Without a recycler view nothing happens.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        // Set up the adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio451248));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scroll to the last position viewed
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // The position defaults to row 0 when none was saved.
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // music already playing from this list is not restarted. autoPlayTrack is cleared even
            // when nothing played. Without a service both flags are kept for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the flags are left as they are.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Binds AudioService with a START intent and player type 0, binds the cache service, registers
     * whichever of the three receivers are missing and refreshes the controls. Each registration
     * is guarded by a null field, and onStop nulls those fields, so a start after a stop registers
     * each receiver once again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.garlevel.abdulwadood.hanif.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected later completes
            // the hookup.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside it; cacheBound also covers a bind still pending.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Player broadcasts go to AudioServiceReceiver, which drops them unless the service
            // plays this activity's playlist.
            IntentFilter intentFilter = new IntentFilter("com.garlevel.abdulwadood.hanif.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garlevel.abdulwadood.hanif.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garlevel.abdulwadood.hanif.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garlevel.abdulwadood.hanif.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garlevel.abdulwadood.hanif.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garlevel.abdulwadood.hanif.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garlevel.abdulwadood.hanif.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Manager outcomes are seen only between onStart and onStop, while this receiver is
            // registered.
            IntentFilter intentFilter = new IntentFilter(
                    "com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls from the service reference kept from an earlier binding, or
        // resets them when there is none.
        updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info fields, flags and status text that onCreate reads back. The dialog's
     * scroll offset is written only while dialog 2 is showing with an inflated view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * An expandable playlist is saved before the activity stops unless the manager is busy. The
     * cache sync is cancelled, the services are unbound, and the receivers are removed.
     * serviceBindRequested is reset so the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If this is expandable (and isn't being saved or expanded already), save the playlist
        if (playlistExpandable && !Audio451248_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still pending, since bindService registered the connection
        // either way.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next start looks these views up afresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Stops a running info fetch and drops the item and service references before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * True only with both a service and a local playlist, and only when isSamePlaylist accepts the
     * service's playlist. Most UI updates and all player broadcasts are gated on it.
     */
    private boolean isPlayingCurrent() {
        boolean isCurrent = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (playlist.isSamePlaylist(servicePlaylist)) {
                isCurrent = true;
            }
        }

        return isCurrent;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds "audio_event" from the type name: "Audio" lowercased, plus "_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Menu entries encode the action in the group id and the track position in the item id, and
     * onContextItemSelected reads both back. A position outside the playlist gets no entries. An
     * index without an item still gets a header and the sound and share groups.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                // The cache and playback groups 11 to 19 are offered where their handlers in
                // onContextItemSelected act: downloads for cacheable items not yet downloaded,
                // cancel while a download is pending, pause, stop and restart on the playing track.
                boolean cacheable = item.isSupported() && !item.type.isStream();
                // downloaded needs a bound cache service. With none bound, a cacheable item offers
                // the download entries and plays through group 14.
                boolean downloaded = audioCacheService != null && audioCacheService.isDownloaded(item.uri);
                // playing means this playlist is the service's and the row is the index the
                // playlist reports as playing.
                boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isPlayingIndex(position);

                if (cacheable && !downloaded) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }

                if (audioCacheService != null && audioCacheService.isPending(item.uri)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // Group 15 plays a downloaded copy, group 14 any other track.
                menu.add(downloaded ? 15 : 14, position, 0, R.string.audio_context_menu_play);

                if (playing) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }

                if (downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the rejection in setSound.
            if (ringtoneEnabled && isCellularDevice()) {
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
        }
    }

    /**
     * Item id -1 carries no track position, so it goes to the base class, as does any group not
     * listed below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        AudioItem selectedItem;

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        switch (item.getGroupId()) {
            // The sound groups check write settings first and then the storage permission. Without
            // write access the user is sent to system settings, and the request resumes in
            // onActivityResult.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3: // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            // Shares the selected track's getNowPlayingText, or the app title when that is empty.
            // A missing item or playlist shows an error toast and starts no share.
            case 4: // Share
                if (shareEnabled) {
                    intent = null;
                    int messageResId = 0;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        String message = "";

                        if (track != null) {
                            message = getNowPlayingText(track);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppTitleHelper.getTitle(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            messageResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageResId = R.string.error_no_playlist;
                        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the item and opens progress dialog 3; onPrepareDialog for dialog 3 picks and
            // starts the fetch.
            case 6: // Track info
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isStream();
                        gettingTrackInfo = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and play. It builds an AudioService PLAY intent carrying this track, the
            // playlist id and the manager prefix, plus a nested PendingIntent for the manager's
            // load intent of this playlist's file, and wraps the PLAY intent in an immutable
            // PendingIntent. The cache service gets it directly when bound, or through a DOWNLOAD
            // intent with AUTOPLAY extras otherwise.
            case 11: // Play/download track
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);

                    if (track != null && track.isSupported() && !track.type.isStream()) {
                        PendingIntent pendingIntent = null;
                        // Each PendingIntent gets its own request code from PendingIdGenerator, so
                        // the play and load PendingIntents stay distinct rather than one replacing
                        // the other.
                        int requestCode = PendingIdGenerator.next();
                        String title = track.title;
                        intent = new Intent("com.garlevel.abdulwadood.hanif.audio.action.PLAY", null,
                                Audio451248.this, AudioService.class);
                        intent.putExtra("com.garlevel.abdulwadood.hanif.extra.TRACK_INDEX", index);
                        intent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        intent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio451248_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.garlevel.abdulwadood.hanif.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio451248_PlaylistManager.createLoadIntent(
                                Audio451248.this, "Audio451248_playlist.json");
                        intent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio451248.this,
                                        PendingIdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        pendingIntent = PendingIntent.getService(Audio451248.this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent(
                                        "com.garlevel.abdulwadood.hanif.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI", track.uri);
                                intent.putExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY", true);
                                intent.putExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio451248.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // A plain download without autoplay, with the same stream and support test as group
            // 11.
            case 12: // Cache download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);

                    if (track != null && track.isSupported() && !track.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            intent = new Intent(
                                    "com.garlevel.abdulwadood.hanif.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI", track.uri);
                            intent.putExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling works only through the bound cache service.
            case 13: // Cancel caching
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);

                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Groups 14 and 15 differ only in whether a downloaded copy exists; both go through
            // playTrack.
            case 14:
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row the service is currently playing from this
            // playlist. startIndex and autostart are reset before the intent goes out.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrent && playlist.isPlayingIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(), null,
                                Audio451248.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isCurrent && playlist.isPlayingIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(), null,
                                Audio451248.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Restart: on the playing row the player seeks to 0, and on any row the cache
            // service's saved progress for the track is set to 0 when the service is bound. The
            // list is redrawn whenever either of these happened.
            case 18: // Queue from the start
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean loadRequested = false;

                    if (isCurrent && playlist.isPlayingIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        }

                        loadRequested = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(index), 0);

                        loadRequested = true;
                    }

                    if (loadRequested) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            case 19: // Uncache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);

                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(track.uri);
                        } else {
                            intent = new Intent(
                                    "com.garlevel.abdulwadood.hanif.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Dispatches the control buttons by view id. Play attaches the local playlist and plays its
     * current index. Prev and next go to the service only when it plays this playlist; otherwise
     * they just move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play) {
                if (audioService != null) {
                    // Attach playlist or restart if we're at the end of the playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio451248.this, audioService.getClass());
                    // With no playlist, the index sent is 0.
                    intent.putExtra("com.garlevel.abdulwadood.hanif.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio451248.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio451248.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Audio451248.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio451248.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio451248.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio451248.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Marks the position current, then needs the adapter to return an item for it; without an item
     * or a service nothing is played. The service gets the playlist and a PLAY intent for the
     * index. When the service is not yet bound, it is also bound with the same intent; otherwise
     * the controls refresh at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the track item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                // Attach playlist to service and set track to start at beginning
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio451248.this, audioService.getClass());
                intent.putExtra("com.garlevel.abdulwadood.hanif.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes updatePlaybackUi write the new track's
                // title even over a status message.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ad
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Turns player broadcasts into control updates. Each one is ignored unless the service plays
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore if this is not the currently playing activity
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.garlevel.abdulwadood.hanif.broadcast.STATE_CHANGED".equals(action)) {
                String stateCode = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.STATE");
                intent.getIntExtra("com.garlevel.abdulwadood.hanif.extra.PLAYER_TYPE", 0);

                // State names are AudioService.PlayerState constant names; valueOf throws for any
                // other string.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateCode);
                switch (state) {
                    // Preparing shows the service title, the pause button and a zeroed bar before
                    // playback starts. Playing rebuilds the whole display, which also restarts the
                    // progress loop. Paused shows play and starts blinking.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getTitle());
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayControls(false);
                        stopBlinking();

                        // A stop blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each one reflects the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.garlevel.abdulwadood.hanif.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.garlevel.abdulwadood.hanif.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.garlevel.abdulwadood.hanif.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.NOW_PLAYING_TEXT");
                // An empty text means no track. While the service is stopped, a non-empty text
                // becomes blank unless no_track is showing, matching the Stopped branch. For
                // example, a stopped service reporting "Song" while statusText is "Song" sets an
                // empty title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);
            } else if ("com.garlevel.abdulwadood.hanif.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.garlevel.abdulwadood.hanif.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title; a missing message leaves the
                // title as it is.
                String message = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garlevel.abdulwadood.hanif.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.garlevel.abdulwadood.hanif.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies the manager's outcomes. attachToService is decided before the local playlist is
     * replaced. It is false with no service, or when the service holds a playlist other than the
     * current local one, so a service playing something else is not taken over.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;

            if ("com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Reads as audioService == null || (the service playlist exists && differs from
                // ours), since && binds tighter than ||.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }

                // The stored modes are read before the swap and stamped onto the loaded list, so
                // the user's settings override whatever the file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio451248_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back to its file right away.
                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is expanded from resources instead.
                expandPlaylist();
            } else if ("com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same attach rule as for a loaded playlist. The expanded list is not saved here,
                // because the expand request already asked the manager to save.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio451248_PlaylistManager.getLoadedPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not an expanded list was delivered.
                hideRefreshAction();
            } else if ("com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Only ERROR_EXPANDING stops the spinner; other error statuses leave it
                    // running. valueOf throws for a status that is not a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 the fetch progress. Each is created once and
     * reused until removeDialog discards it, and onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing dialog 2 clear showingTrackInfo, so the
                                // dialog is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3, so
                        // the next request builds a fresh one.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Skipped when the dialog is not meant to be showing or its view was never
                // inflated.
                if (!showingTrackInfo || infoView == null) {
                    return;
                }

                TextView tv;

                tv = (TextView)infoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing title gets the track_has_no_title text. Every other section, with
                    // its heading and divider, is hidden when its string is null or empty.
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View v_h = infoView.findViewById(R.id.artist_heading);
                View v_l = infoView.findViewById(R.id.artist_line);
                tv = (TextView)infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v_h != null) v_h.setVisibility(View.VISIBLE);
                    if (v_l != null) v_l.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v_h != null) v_h.setVisibility(View.GONE);
                    if (v_l != null) v_l.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                v_h = infoView.findViewById(R.id.album_heading);
                v_l = infoView.findViewById(R.id.album_line);
                tv = (TextView)infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v_h != null) v_h.setVisibility(View.VISIBLE);
                    if (v_l != null) v_l.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v_h != null) v_h.setVisibility(View.GONE);
                    if (v_l != null) v_l.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                v_h = infoView.findViewById(R.id.year_heading);
                v_l = infoView.findViewById(R.id.year_line);
                tv = (TextView)infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v_h != null) v_h.setVisibility(View.VISIBLE);
                    if (v_l != null) v_l.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v_h != null) v_h.setVisibility(View.GONE);
                    if (v_l != null) v_l.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                v_h = infoView.findViewById(R.id.shoutcast_heading);
                v_l = infoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v_h != null) v_h.setVisibility(View.VISIBLE);
                    if (v_l != null) v_l.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v_h != null) v_h.setVisibility(View.GONE);
                    if (v_l != null) v_l.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                v_h = infoView.findViewById(R.id.description_heading);
                v_l = infoView.findViewById(R.id.description_line);
                tv = (TextView)infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v_h != null) v_h.setVisibility(View.VISIBLE);
                    if (v_l != null) v_l.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the pending layout pass that
                            // sizes the description.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v_h != null) v_h.setVisibility(View.GONE);
                    if (v_l != null) v_l.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                break;
            case 3:
                // With no item, an error runnable is posted instead of a fetch.
                AudioItem item = gettingTrackInfo;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio451248_TrackInfoError(this));
                    }
                    return;
                }

                // Streams fetch server metadata unless the url equals lastBadHtml, in which case
                // the info dialog opens at once with empty metadata.
                if (item.type.isStream()) {
                    if (!hasNewHtml(item.uri)) {
                        showTrackInfo(item, MediaInfo.empty());
                        return;
                    }

                    gettingTrackInfo = item;
                    MetadataFetchTask.MediaCallback listener = new Audio451248_MediaCallback(this, item);
                    MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                    trackInfoLoader = metadataTask;
                    metadataTask.execute(new String[]{item.uri});
                } else {
                    gettingTrackInfo = item;
                    TrackInfoCallback listener = new Audio451248_TrackInfoCallback(this, item);

                    // Local items are read from the app's assets, and other items go to
                    // LocalInfoTask with their uri. Both tasks report to a callback built with
                    // this activity and the item.
                    if (item.isLocal()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoLoader = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // A non-empty playlist folder prefixes the asset path: folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            gettingTrackInfo = null;
                            // The progress dialog gives way to the info dialog, filled only from the
                            // item's title and description.
                            if (handler != null) {
                                handler.post(new Audio451248_ShowItemInfo(this, item));
                            }
                        }
                    } else {
                        LocalInfoTask localTask = new LocalInfoTask(listener);
                        trackInfoLoader = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    // True when the url differs from the last one that returned bad html
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then on the handler removes progress dialog 3, fills the
     * info fields and opens dialog 2. Stream metadata adds the now-playing line and a block of
     * listener and bitrate lines. Artist, album and year are cleared in every case.
     */
    void showTrackInfo(final AudioItem item, final MediaInfo info) {
        trackInfoLoader = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio451248.this.removeDialog(3);
                    String newline;
                    String metadataDescription = "";
                    // info is compared by reference with MediaInfo.empty(). With metadata, title
                    // "Radio" and now-playing "Song" become "Radio", two line separators, then
                    // "Song".
                    if (info != null && info != MediaInfo.empty()) {
                        newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getNowPlaying().length() > 0) trackInfoTitle += newline + newline + info.getNowPlaying();
                        metadataDescription = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metadataDescription;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    Audio451248.this.showingTrackInfo = true;
                    Audio451248.this.showDialog(2);
                    Audio451248.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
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
     * With the refresh item present, the spinner replaces its icon at once. Otherwise
     * startProgressWhenReady stays true until onCreateOptionsMenu finds the item and calls back
     * here.
     */
    private void showRefreshAction() {
        boolean startProgress = true;

        if (refreshItem != null) {
            startProgress = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }

        startProgressWhenReady = startProgress;
    }

    /**
     * Restores the icon and drops any spinner request still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Moves the seek bar and current time once a second. It posts itself again only while the
     * service plays and a seek bar is cached, so the loop ends on pause, on stop or after onStop;
     * updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    // A -1 position is passed on as progress; ProgressBar clamps it to its
                    // minimum, so the bar shows the start.
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)", leaving out empty parts; for example "T", "A" and "Y"
     * give "T (A, Y)". Remote items get their uri appended after a space. With no title only the
     * uri is used. A non-empty result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasTitle = title != null && title.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasTitle) {
                boolean hasInfo = hasAlbum || hasArtist || hasYear;

                message = title;

                if (hasInfo) {
                    message += " (";

                    // For title "T" with album "A", artist "R" and year "Y" the text is "T (A, R,
                    // Y)"; with only artist and year it is "T (R, Y)".
                    if (hasAlbum) {
                        message += album;

                        if (hasArtist) {
                            message += ", " + artist;
                        }

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }

                    message += ")";
                }

                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message = message + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // An empty result stays empty, so callers can substitute the app title.
        return message.length() > 0 ? getString(R.string.listening_to, message) : message;
    }

    // Brings the cache state of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute. doInBackground reads the playlist and both services through it on a
         * background thread.
         */
        Audio451248 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            // Nothing is checked without a playlist and a bound cache service, and the result is
            // then false.
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.canDownload();

                // With the audio service known, play states are reconciled too; without it, only
                // the downloaded flags are checked.
                if (owner.audioService != null) {
                    boolean isCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is compared, so no
                    // row counts as current.
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();

                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                // A cached flag is cleared when its file is absent or storage is
                                // unavailable. A DOWNLOADED state without the flag gets the flag
                                // when the file exists, or falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && owner.isCacheFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.isCacheFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items resume downloading when CachePolicy allows it and
                                // the item is a supported non-stream. Leftover PLAYING or
                                // STREAMING marks on any other item become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isSupported() && !item.type.isStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The item the service is on gets STREAMING, PLAYING or PAUSED from
                            // the live service state; a stopped service leaves its mark as it is.
                            if (isCurrent && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                // Same file checks as in the branch above: entries whose flag
                                // matches the file on disk are skipped, and each correction sets
                                // changed.
                                if (cacheItem.cached) {
                                    if (storageAvailable && owner.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.isCacheFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The Boolean is handed to onPostExecute on the main thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only after a completed sync that changed something, and only
            // while the recycler view exists.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
