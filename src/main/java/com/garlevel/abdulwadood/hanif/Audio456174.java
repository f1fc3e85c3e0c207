/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, download caching through a bound AudioCacheService, and playlist loading,
 * expanding and saving through started Audio456174_PlaylistManager requests. Commands go to the
 * services as started intents, and results come back as local broadcasts to inner receivers, which
 * replace the playlist field and refresh the adapter and the player controls. onStart binds both
 * services and registers the receivers, and onStop unbinds and unregisters them, so the
 * connections and receivers live only between those two calls. The playlist field, the two service
 * references and the pending auto-play and permission fields are shared by the UI callbacks, the
 * receivers and the background PlaylistCacheTask. Shuffle and repeat modes are stored in app
 * preferences and copied to both the screen's playlist and the service's.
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
import android.support.v4.view.MenuItemCompat;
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
 * The screen listens for clicks on its own transport buttons and for taps and long-presses on
 * playlist rows, so the adapter calls back into onTrackClick and onCreateTrackContextMenu here.
 */
public class Audio456174 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Dialog ids for showDialog. The progress dialog with id 3 is shown while track info loads,
     * and showTrackInfoDialog later replaces it with the info dialog with id 2.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettings;
     * onActivityResult matches on it to resume a pending ringtone, notification or alarm request.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;
    /**
     * One file name is used for load, save and expand requests to the playlist manager, and for
     * the load intent handed to the player with a download, so all of them read and write the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio456174_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it fits in an int. It is passed as the maximum
     * playlist age when loading in onCreate and onRestart.
     */
    private static final int DEFAULT_PLAYLIST_REFRESH_MILLISECS = 24 * 60 * 60 * 1000;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" argument.
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * Background color taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The four receivers are non-null only while registered; onStop unregisters and nulls each
     * one, and onStart or the cache connection creates them again.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Created each time the cache service connects and cancelled in onStop, so it never outlives a
     * bound cache service.
     */
    private PlaylistCacheTask playlistCacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Inflated once in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The refresh spinner can be requested before the options menu exists; refreshAnimating
     * remembers that request so onCreateOptionsMenu can start it. needsRefresh decides whether the
     * refresh item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean needsRefresh;
    /**
     * The playlist shown in the list. It can be replaced by the manager's list after a load or
     * expand, or by the service's own instance when both hold the same playlist.
     */
    private Playlist playlist;
    private CacheConnectionInfo pendingSync;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;

    /**
     * Vertical scroll of the info dialog's text, saved across recreation and reapplied once the
     * description is laid out.
     */
    int trackInfoScrollY;

    /**
     * Info dialog fields, filled by showTrackInfo, shown by onPrepareDialog and saved in the
     * instance state; an empty or null field hides its whole section.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    /**
     * Track whose info is being fetched. A non-null value is saved and restored, and tells
     * onCreate that a fetch was in progress.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Stream URL compared by isNewUrl to decide whether stream metadata is fetched again; volatile
     * because it is read outside the main thread's normal flow.
     */
    volatile String lastUrl;

    /**
     * Last text shown in the track title view. Several places compare it with the no_track string
     * to tell an idle title from a real one.
     */
    private String statusText;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * bindPending is true between bindService and onServiceConnected, so onStart does not bind
     * twice; onStop unbinds when either flag is set, because bindService was already called.
     */
    private boolean serviceBound = false, bindPending = false, cacheBound;

    /**
     * autoPlayPending asks for track 0 to start once both the playlist and the service are ready;
     * onCreate clears it, and refreshAdapter or the player connection consumes it.
     */
    private boolean alarmEnabled = true, notificationEnabled = true, playlistExpandable, ringtoneEnabled = true,
            shareEnabled = true, shareAsAction = true, autoPlayPending;

    private boolean configChanging;

    /**
     * -1 until onCreate looks up the app name resource; the share actions use it for the fallback
     * text.
     */
    int defaultLabelRes = -1;
    boolean showingTrackInfo;

    /**
     * -1 means no request is waiting. These hold the sound type (1 to 3) and the track position
     * across the permission dialog or the system settings screen, and each exit path resets both.
     */
    private int pendingPermRequest = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so quick toggles replace the shown text instead of
     * stacking messages.
     */
    private Toast toast = null;

    /**
     * Tints for the controls; applyColors recomputes both from the theme or the toolbar text
     * color.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;

    /**
     * Flipped on each blink tick to alternate the current-time view between visible and invisible.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launching intent, or -1 for none. It is consumed once, by
     * refreshAdapter or by the player connection, and then set back to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio456174_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gives "audio_event": "Audio".toLowerCase() is "audio" and the suffix is appended.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position that onCreateTrackContextMenu stored, not a
        // resource id.
        int position = item.getItemId();

        // RecyclerView.NO_POSITION is -1; such an item did not come from a track row, so the base
        // class handles it.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action and the item id carries the track position, as set by
        // onCreateTrackContextMenu. Groups 1, 2 and 3 are ringtone, notification and alarm. Group 4
        // is share, 6 is track info, and 11 to 19 are the cache and playback actions, each added
        // where its handler applies.
        switch (item.getGroupId()) {
            case 1:
                // Ringtone: when the app may already change system settings, the flow goes
                // straight to the storage-permission step; otherwise the user is first sent to the
                // write-settings screen and onActivityResult resumes. true is returned even when
                // the option is off, so these groups never reach super.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                return true;
            case 2:
                // Same two-step permission flow for a notification sound, with sound type 2.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                return true;
            case 3:
                // Alarm uses request code 3 here; setSoundWithPermission and
                // onRequestPermissionsResult turn it into sound type 4, the value getSoundTypeName
                // accepts for alarms.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                return true;
            case 4:
                // At most one of intent and msg is set: a share intent when the item exists,
                // otherwise an error string for a missing item or a missing playlist; -1 means no
                // toast.
                if (shareEnabled) {
                    Intent intent = null;
                    int msg = -1;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildTrackLabel(audioItem);
                            // buildTrackLabel returns "" only when the item has neither a title
                            // nor a uri, so the share text falls back to "listening to" with the
                            // app title.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppTitleHelper.getTitle(this, defaultLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            msg = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        msg = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    } else if (msg != -1) {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case 11: // Download
                // do/while(false) only groups the steps; each early exit inside is a return.
                do {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Streams and unsupported items cannot be cached, so the action
                            // quietly does nothing for them.
                            if (!audioItem.isSupported() || audioItem.type.isStream()) {
                                return true;
                            }

                            // Each PendingIntent gets its own request code. Intent matching
                            // ignores extras, and without FLAG_UPDATE_CURRENT a matching one is reused
                            // with its old extras, so a shared code would make every download
                            // auto-play the first track that was queued.
                            int requestCode = PendingIdGenerator.next();

                            // Local copy of the field, taken so the extras below read the playlist
                            // shown now.
                            Playlist playlist = Audio456174.this.playlist;
                            String title = audioItem.title;

                            // This play request is not sent now; it is wrapped below and handed to
                            // the cache service to fire once the download finishes, playing the
                            // same position with player type 0.
                            Intent playIntent = new Intent("com.garlevel.abdulwadood.hanif.audio.action.PLAY",
                                    null, Audio456174.this, AudioService.class);
                            playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYLIST_ID",
                                        playlist.id);
                            }

                            // The manager's action prefix lets the player address this screen's
                            // playlist manager.
                            playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio456174_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.TITLE", title);
                            }

                            // Used by the player to load the playlist
                            Intent loadIntent = Audio456174_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);

                            // The load request is wrapped in a PendingIntent with a second,
                            // separate request code so the player can reload the stored playlist.
                            playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            // FLAG_IMMUTABLE stops the receiver of the PendingIntent from changing
                            // its extras.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (autoPlayIntent != null) {
                                // A bound service gets the direct call; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the same PendingIntent starts the
                                // cache service, so the request still goes out before the cache
                                // service has connected.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.garlevel.abdulwadood.hanif.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                } while (false);
                return true;
            case 12: // Retry download
                // Plain download: same checks as above but no auto-play intent, and the
                // started-service path sends AUTOPLAY false.
                do {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (!audioItem.isSupported() || audioItem.type.isStream()) {
                                return true;
                            }
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.garlevel.abdulwadood.hanif.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                } while (false);
                return true;
            case 13: // Cancel download
                do {
                    // Cancelling needs a bound cache service; with none bound this action does
                    // nothing, and the menu only offers it when the bound service reports the
                    // track as pending.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                } while (false);
                return true;
            // The menu offers 15 for a downloaded track and 14 otherwise, but both go through
            // playTrack; the player chooses the source.
            case 14: // Play stream
            case 15: // Play downloaded file
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause
                do {
                    // Pause acts only when the service holds this playlist and the long-pressed
                    // row is its playing index; startIndex and auto-start are reset first, as on
                    // the other playback paths.
                    if (audioService != null && playlist != null) {
                        boolean playable = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isPlayingIndex(position);
                        if (playable) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio456174.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                } while (false);
                return true;
            case 17: // Stop
                do {
                    // Stop has the same guard as pause, so long-pressing another row never stops
                    // the current track.
                    if (audioService != null && playlist != null) {
                        boolean playable = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isPlayingIndex(position);
                        if (playable) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio456174.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                } while (false);
                return true;
            case 18: // Prepare
                do {
                    // Restart: for the playing track the service seeks to 0 and the stored
                    // progress is cleared; for any other track only the stored progress is reset,
                    // and only with a bound cache service. prepared records whether either change
                    // happened, and the list is redrawn then.
                    if (audioService != null && playlist != null) {
                        boolean prepared = false;
                        boolean playable = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isPlayingIndex(position);
                        if (playable) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // Progress 0 is stored for this track's URL, whether or not the
                                // service is playing this list.
                                cacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            prepared = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                            prepared = true;
                        }

                        if (prepared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } while (false);
                return true;
            case 19: // Delete cached file
                do {
                    // Delete the cached file, directly when bound or by a DELETE intent to the
                    // cache service otherwise.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.garlevel.abdulwadood.hanif.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                } while (false);
                return true;
            case 6: // Track info
                // The fetch itself starts in onPrepareDialog, which reads pendingItem, so
                // pendingItem must be set before showDialog.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Any other group, including ones the base activity adds, goes to super.
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every view lookup below needs the layout, so the base onCreate has to run first.
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio456174_activity_title);

        // The music controls are a ViewStub. On a recreated screen the stub may already be gone,
        // and then this block is skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the root's own id from the inflated layout instead of
            // replacing it with a new one.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up play/pause button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        // One variable serves both indicator buttons; their clicks reach onClick, which toggles
        // shuffle or cycles the repeat mode.
        ImageButton bindIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (bindIndicator != null) {
            bindIndicator.setOnClickListener(this);
        }
        bindIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (bindIndicator != null) {
            bindIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code calls recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the recycler's own size, so layout can skip measuring it again when
        // items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultLabelRes == -1) {
            defaultLabelRes = AppTitleHelper.getAppNameRes(this);
        }

        // Restore the track info that was being shown or loaded.
        boolean gettingTrackInfo = false;
        // Each key here matches one written in onSaveInstanceState; missing strings come back as
        // null and the scroll as 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null item means an info fetch was in progress; below, that makes the playlist
            // load with age 0 instead of one day.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored title right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner flag comes back so onCreateOptionsMenu restarts the spinner for a
            // manager request still running.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was asked for; a recreated screen has played it already.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // The manager is already loading. A new screen decides from the resource arrays whether
        // the list is expandable; a recreated one keeps the flags from the bundle.
        if (Audio456174_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // Chained assignment: needsRefresh and playlistExpandable receive the same value.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio456174_track_types, R.array.Audio456174_track_files);
            }
            if (Audio456174_PlaylistManager.isExpanding(this)) {
                startRefreshAnim();
            }
            // The manager's list is shown now: its broadcast may have gone out before this
            // screen's receiver was registered.
            playlist = Audio456174_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshAdapter();
            }
        } else {
            // Without a running load, an expandable list is loaded from the stored file through
            // the manager, and a plain list is built from resources at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio456174_track_types, R.array.Audio456174_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The default allows a stored list up to one day old; a shown or loading info
                // dialog passes 0 instead.
                int refresh = DEFAULT_PLAYLIST_REFRESH_MILLISECS;
                if (showingTrackInfo || gettingTrackInfo) {
                    refresh = 0;
                }
                loadPlaylist(refresh);
            } else {
                // The same store name, modes and playlist id as in expandPlaylist, so a built list
                // and an expanded one get matching identities.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storeName = "Audio456174/playlist_875730_391844_456174";
                Playlist.PlaylistBuilder loaded = builder.withResources(this,
                        R.array.Audio456174_track_files,
                        R.array.Audio456174_track_titles,
                        R.array.Audio456174_track_descriptions,
                        R.array.Audio456174_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from app preferences, so a rebuilt list keeps the user's shuffle and
                // repeat settings.
                loaded.playlistMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 means no toolbar text color is known yet, so colors come from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the recycler, the music controls stub and the ad container looked up
        // in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the in-content ad again once the base class signals a delayed ad load.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareAsAction the share item always sits in the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for lists the manager can refresh; a spinner requested
        // earlier is started now that the item exists.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnim();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        // Handle item selection
        switch (id) {
            case R.id.refresh:
                // The list position is saved first, because a finished expand replaces the list
                // and refreshAdapter scrolls to the saved index.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item shows its toast in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Repeat items count as handled only when a playlist exists; otherwise the base class
            // gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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

            case R.id.share: {
                String shareText = "";
                // Prefers the track the service holds. The title is wrapped in listening_to and a
                // remote item's uri is appended after it, outside the wrapped text; a no_track
                // title is skipped.
                if (audioService != null && audioService.hasTrack()) {
                    // Use the track the service is playing
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildTrackLabel(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTitleHelper.getTitle(this, defaultLabelRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle items change the mode but leave handled false, so the same item is also
            // passed to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop acts only with a bound service but is reported handled either way.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Items this screen does not act on fall back to the base class, which decides the result.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts at the playlist's current
                    // index; with no playlist the service gets null and index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.garlevel.abdulwadood.hanif.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list it moves to the previous track itself;
                // otherwise only the list's own cursor moves and the rows redraw, with nothing
                // played.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next works the same way: the service advances while it holds this list,
                // otherwise the cursor advances with reason MANUAL.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and shows a toast naming the
                // new one.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Builds the long-press menu. Each entry's group picks the action in onContextItemSelected
        // and its item id carries the row position; invalid positions get no menu.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    // Track info is offered only when the row's item can be read.
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Devices without a phone radio do not offer the ringtone entry; hasTelephony
                // treats a missing TelephonyManager as having one.
                if (ringtoneEnabled && hasTelephony()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                // The cache and playback groups 11 to 19, each where its handler applies.
                if (item != null) {
                    // downloaded and downloading need a bound cache service, so while it is
                    // unbound the download entries appear and cancel and delete do not.
                    boolean cacheable = item.isSupported() && !item.type.isStream();
                    boolean downloaded = cacheable && cacheService != null && cacheService.isDownloaded(item.uri);
                    boolean downloading = cacheable && cacheService != null && cacheService.isPending(item.uri);
                    // Download-and-play (11) and download only (12) are offered only for a
                    // cacheable track that is neither stored nor in progress.
                    if (cacheable && !downloaded && !downloading) {
                        contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                    if (downloading) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // current means the service holds this list and this row is its playing index;
                    // playing adds that the service is actually playing.
                    boolean current = isPlayingThisPlaylist() && playlist.isPlayingIndex(position);
                    boolean playing = current && audioService.isPlaying();
                    if (!playing) {
                        // A playing track offers pause; any other track offers play, as group 15
                        // when downloaded and 14 otherwise.
                        contextMenu.add(downloaded ? 15 : 14, position, 0, R.string.audio_context_menu_play);
                    } else {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and restart appear only for the current track while playing or paused.
                    if (playing || (current && audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
                    }
                    if (downloaded) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is pending; onCreate reads its absence as no
        // fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View contentView = trackInfoView.findViewById(R.id.scrollview);
                if (contentView != null) {
                    trackInfoScrollY = contentView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        // The spinner request, refresh flag, expandable flag and title are saved so onCreate can
        // restore the toolbar and controls without waiting for the manager.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat entries always match
        // the stored modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                int checkedResid;
                checkedResid = playlistMode == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(checkedResid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off entry for any mode not listed.
                int checkedResid = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedResid = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        checkedResid = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedResid = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(checkedResid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player with a START intent and player type 0, unless a binding exists or is
        // under way; onServiceConnected clears bindPending.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent svcIntent = new Intent("com.garlevel.abdulwadood.hanif.audio.action.START", null, this,
                    AudioService.class);
            svcIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a binding that fails to start is tried
            // again on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The state, text, position, track and error broadcasts from the player share one
        // receiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevel.abdulwadood.hanif.broadcast.STATE_CHANGED");
            filter.addAction("com.garlevel.abdulwadood.hanif.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garlevel.abdulwadood.hanif.broadcast.POSITION_CHANGED");
            filter.addAction("com.garlevel.abdulwadood.hanif.broadcast.TRACK_CHANGED");
            filter.addAction("com.garlevel.abdulwadood.hanif.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevel.abdulwadood.hanif.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garlevel.abdulwadood.hanif.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Load, not-loaded, saved, expanded and error broadcasts from the playlist manager reach
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service connected yet this shows the idle controls; the player connection
        // refreshes them again once bound.
        updatePlaybackUi();
    }

    /**
     * Runs off the main thread and brings the cache service's records for each track in line with
     * the files on storage and with what the player is doing. It returns a Boolean telling whether
     * any record changed, and onPostExecute redraws the list only then. The activity field must be
     * set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio456174 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist list = activity.playlist;
            boolean invalidate = false; // set if we change the cache db
            // Without a playlist or a bound cache service the task changes nothing and returns
            // false.
            if (list != null && activity.cacheService != null) {
                // File presence only counts while CachePolicy.isStorageAvailable() is true.
                // Otherwise every cached file is treated as missing.
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.canDownload();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in, so isSame is
                    // false for every row.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // Checking isCancelled each pass lets onStop's cancel(true) end the loop
                    // between tracks.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSame = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // cached records whose file is gone lose the cached flag.
                                if (cacheItem.cached) {
                                    boolean isPresent = storageAvailable &&
                                            isCacheFilePresent(activity, cacheItem.fileName);
                                    if (!isPresent) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        invalidate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isPresent = storageAvailable &&
                                            isCacheFilePresent(activity, cacheItem.fileName);
                                    if (isPresent) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    invalidate = true;
                                }
                                // The state is read from the record fetched above, not fetched
                                // again after the updates.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only while CachePolicy allows
                                // downloading, and only for cacheable tracks.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isSupported() && !item.type.isStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isSame)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    invalidate = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other player state its record is
                            // left unchanged.
                            if (samePlaylist && isSame) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, newState);
                                invalidate = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; playback states are left alone.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean isPresent = storageAvailable &&
                                            isCacheFilePresent(activity, cacheItem.fileName);
                                    if (isPresent) {
                                        // A flagged record whose file still exists needs no
                                        // change, so the invalidate step is skipped.
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean isPresent = storageAvailable &&
                                            isCacheFilePresent(activity, cacheItem.fileName);
                                    if (isPresent) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                invalidate = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because the raw AsyncTask type passes Object to onPostExecute.
            return new Boolean(invalidate);
        }

        @Override
        protected final void onPostExecute(Object invalidateObj) {
            Boolean invalidate = (Boolean) invalidateObj;
            // No redraw after cancellation or when no record changed.
            if (!isCancelled() && invalidate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving it; this
        // runs first, while the playlist field is still current.
        if (playlistExpandable && !Audio456174_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinding also covers a bind still pending, because bindService was already called for
        // it.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping seekBar also ends progressTicker, which stops rescheduling once it finds no
        // seek bar; the title view is looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and the remembered request, so a restart does not resume it unless a
        // request is still pending.
        stopRefreshAnim();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are saved each time the screen leaves the
        // foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled and the references are cleared before the activity is
        // torn down.
        TrackInfoTask oldTask = infoTask;
        if (oldTask != null) {
            oldTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen an expandable list follows the manager's last status: EXPANDED
        // starts a new expand, SAVED reloads with a one-day age, and any other status leaves the
        // list as it is.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio456174_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_REFRESH_MILLISECS);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Each dialog is created once and reused until removeDialog; onPrepareDialog fills it each
        // time it is shown.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Both the OK button and cancelling clear
                                        // showingTrackInfo, so the dialog is not restored after
                                        // recreation.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancel the task
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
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
            // Showing the progress dialog is what starts the fetch; the task type is chosen from
            // the pending item.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        // A stream fetches metadata from its URL only when the URL differs from
                        // lastUrl; the same URL shows the info straight away.
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            Audio456174_MediaCallback callback = new Audio456174_MediaCallback(this, item);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            // Same stream as last time; show the track info without stream metadata.
                            handler.post(new Audio456174_ShowItemInfo(this, item));
                        }
                    } else {
                        pendingItem = item;
                        Audio456174_TrackInfoCallback callback = new Audio456174_TrackInfoCallback(this, item);
                        // Local tracks are assets. The playlist's folder, if any, is prefixed:
                        // folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isLocal()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
                            try {
                                String file = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(file);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio456174_TrackInfoError(this));
                                }
                            }
                        } else {
                            // Any other non-stream track is read by LocalInfoTask from its uri.
                            LocalInfoTask localInfoTask = new LocalInfoTask(callback);
                            infoTask = localInfoTask;
                            localInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after the fetch was cancelled, the error
                    // handler runs instead.
                    if (handler != null) {
                        handler.post(new Audio456174_TrackInfoError(this));
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO:
                // Fills the info dialog only while it should show; each section's heading, divider
                // and text are shown together or hidden together when that field is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        titleView.setText(
                                (infoTitle != null && infoTitle.length() > 0) ?
                                        infoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream status and description below all follow the same
                    // show-or-hide pattern.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(infoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(infoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(infoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(infoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(infoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the content is laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int argbBackgroundColor, int argbTextColor) {
        // -1 means no background color; the text color is still passed on, where -1 again means
        // take it from the theme.
        if (argbBackgroundColor != -1) {
            toolbarColor = argbBackgroundColor;

            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(argbTextColor);
    }

    private void stopRefreshAnim() {
        // Removing the action view brings back the refresh icon; the flag is cleared so
        // onCreateOptionsMenu does not restart the spinner.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshAnimating = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The cursor moves even when playback cannot start, so the row selection still follows
            // the tap.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        // Playback starts only if the adapter has an item at this index and a service reference is
        // held.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Every path in this class that starts or controls playback resets startIndex to 0 and
            // calls setAutoStart(false) right after giving the service a playlist.
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.garlevel.abdulwadood.hanif.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi take the title from the
            // service instead of keeping the old one.
            trackTitleView = null;
            // If the connection was lost, the play intent is also used to bind again; the
            // connection callback updates the UI then.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later lists are swapped into it so the recycler keeps its
        // adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio456174));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the first fully visible row saved by savePlaybackState, or to 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both a playlist and a service; until then requests wait and the player
        // connection handles them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // An auto-play request fires only while the service is stopped, or is paused on
                // a different playlist. It is always used up either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here and autoPlayPending stays
                // false.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Either path ends the pending auto-play, whether or not anything played.
            autoPlayPending = false;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // The mode goes to the service, the playlist, the icon and app preferences; commit writes
        // synchronously so getRepeatMode reads it back at once.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; getRepeatMode reads it back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // ONE_TRACK uses the repeat-one icon and the other modes the plain repeat icon; OFF is
            // tinted with the inactive color and the two repeating modes with the active one.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // Preferences come first, defaulting to OFF; valueOf throws IllegalArgumentException
            // for a stored name that is not a RepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The playlist, then the service, then OFF are used only if no preferences object was
        // returned.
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

    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // Shuffle mode is read the same way, defaulting to SEQUENTIAL, with the same fallback
            // order.
            shuffleMode = Playlist.PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        // Save the list position and playback state so the activity resumes where the user left off.
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty or not yet laid out list, is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The player state and current track are stored only when a playlist exists;
                    // the list index is always saved.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            // Shuffling reorders this screen's list first.
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        // The service's list is shuffled only if its order differs from this list's. When both are
        // one instance, shared since the player connected, the shuffle above already applied and a
        // second one is skipped.
        if (svcList != null) {
            svcList.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist != null) {
                    if (!svcList.hasSameOrder(playlist)) {
                        svcList.shuffle();
                    }
                } else {
                    svcList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL resets the
            // drawable and uses the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        // Used after a new list arrives or the player connects, so the icons follow the stored
        // modes.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void savePlaylist() {
        // The playlist is handed to the manager through its static current-list slot before the
        // SAVE request, and the manager writes it to PLAYLIST_FILENAME.
        Intent saveIntent = new Intent("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.action.SAVE",
                null, this, Audio456174_PlaylistManager.class);
        saveIntent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio456174_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylist(long maxPlaylistAgeInMilliseconds) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; not loaded
        // makes the receiver start an expand.
        Intent loadIntent = new Intent("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.action.LOAD",
                null, this, Audio456174_PlaylistManager.class);
        loadIntent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeInMilliseconds);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio456174_PlaylistManager.class);

        // A fresh list with the stored modes and this class's id is set as the manager's current
        // list before the request, and the manager fills it from the resource arrays passed as
        // extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storeName = "Audio456174/playlist_875730_391844_456174";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio456174_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio456174_track_files);
        expandIntent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio456174_track_titles);
        expandIntent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio456174_track_descriptions);
        expandIntent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio456174_track_types);

        expandIntent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // The manager saves the list after expanding it, so the next load finds it in the file.
        expandIntent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnim();
    }

    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Unless the service holds this playlist, the controls show the idle state: disabled
            // seek bar, 0:00 times, the no_track title and the play button.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration in the same units the service
                    // reports positions in; TimeFormatter turns both into labels.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title is shown yet or the
                    // idle text is shown, so a stream's now-playing text is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, and it shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, progressTicker updates the bar every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while the service holds this list; otherwise just the time label moves.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || audioService == null) {
                            return;
                        }
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds this playlist, whether or not it is playing.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there was no runtime write-settings permission, so writing counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.isLoggingEnabled();
                // If the service's list matches the current one, its index is kept as is. A
                // service list for another playlist stops the handover here.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item is the one playing; otherwise the
                    // playing item is searched for in the new list, first as an item and then by
                    // uri. Found at 4, the new list's cursor moves to 4; not found, the cursor
                    // stays.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state so the rows show the right
                // play status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the playlist
     * field and is synced with the service; a failed load starts an expand; errors stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced, so it compares the service against the
                // old list; a service with no list counts as the same.
                boolean samePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current repeat and shuffle modes for the new playlist instance.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist list = Audio456174_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncWithService(playlist);

                    refreshAdapter();
                    updateModeIcons();
                    // The loaded list is saved again at once through the manager.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    // A player paused on this list makes the current time blink.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored list could be used, so it is built again from resources.
                expandPlaylist();
            } else if ("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist list = Audio456174_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncWithService(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even if the manager had no list.
                stopRefreshAnim();
            } else if ("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status must name a PlaylistStatus; only ERROR_EXPANDING changes anything
                    // here, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnim();
                            break;
                    }
                }
            }
        }
    }

    private void setTrackTitle(String status) {
        // The text is kept in statusText even when the view cannot be found, so it is still saved
        // and compared later.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    // Sound types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private String getSoundTypeName(int soundType) {
        int res;
        switch (soundType) {
            case 1:
                res = R.string.ringtone;
                break;
            case 2:
                res = R.string.notification_sound;
                break;
            case 4:
                res = R.string.alarm_sound;
                break;
            default:
                // Type 3 is not valid here; callers turn the alarm request code 3 into 4 before
                // calling.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(res);
    }

    private void setSoundAs(int trackIndex, int soundType) {
        String extStorageState = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the sound type and nothing
        // else happens.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Streams cannot become a system sound, and a ringtone is refused on devices
                    // without telephony.
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The track, its playlist folder and the sound type go to
                        // SetRingtoneService, which reports back by broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garlevel.abdulwadood.hanif.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garlevel.abdulwadood.hanif.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.garlevel.abdulwadood.hanif.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created once with empty text and then reused, so a new message replaces
            // the one showing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void showTrackInfo(AudioItem item, MediaInfo mediaInfo) {
        // With no metadata, or the shared empty MediaInfo by identity, only the item's title is
        // shown and the stream status is blank.
        if (mediaInfo == null || mediaInfo == MediaInfo.empty()) {
            infoTitle = item.title;
            infoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            if (mediaInfo.getNowPlaying().length() > 0) {
                // A non-empty now-playing text goes under the title after a blank line, for
                // example "Title", separator, separator, "Artist - Song".
                infoTitle = item.title + separator + separator + mediaInfo.getNowPlaying();
            } else {
                infoTitle = item.title;
            }
            // Five lines joined by the line separator: online or offline, current and unique
            // listeners, peak, maximum and bitrate.
            infoShoutcast =
                    getString(mediaInfo.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners,
                                    mediaInfo.currentListeners,
                                    mediaInfo.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners,
                                    mediaInfo.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners,
                                    mediaInfo.maxListeners) + separator +
                            getString(R.string.metadata_bitrate,
                                    mediaInfo.bitrate);
        }
        // Artist, album and year are always blank here; the description comes from the item.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    void showTrackInfoDialog(final AudioItem item, final MediaInfo mediaInfo) {
        // The fetch is finished, so the task and pending item are cleared at once; the dialog swap
        // is posted to the UI thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    showTrackInfo(item, mediaInfo);

                    // Start the dialog scrolled to the top
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    private boolean isNewUrl(String url) {
        // A null url is never new; while lastUrl is null, any non-null url is new.
        return url != null && !url.equals(lastUrl);
    }

    private static boolean isCacheFilePresent(Audio456174 activity, String filename) {
        // Static and given the activity because PlaylistCacheTask calls it from its background
        // thread; a missing service or an empty file name counts as no file.
        return activity.cacheService != null && filename != null && filename.length() > 0
                && new File(activity.cacheService.getCacheFilePath(filename)).exists();
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only when playing is true and the service holds this list; in
        // every other case the play button shows.
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
        View view;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        view = playButton;
        if (view != null) {
            if (isPlayingThisPlaylist) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        view = pauseButton;
        if (view != null) {
            if (isPlayingThisPlaylist) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    private SharedPreferences getAppPrefs() {
        // The mode preferences live in one named file, apart from the per-screen getPreferences
        // file used for the list position.
        return getSharedPreferences("com.garlevel.abdulwadood.hanif.AudioActivity", MODE_PRIVATE);
    }

    private Runnable progressTicker = new Runnable() {
        // Posts itself again every 1000 ms while the service plays; it stops when the service is
        // gone, the seek bar is null after onStop, or playback has stopped.
        public void run() {
            if (audioService == null) {
                return;
            }
            SeekBar sb = seekBar;
            if (sb != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    sb.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    sb.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void applyColors(int textColor) {
        // With -1 the active color becomes the toolbar theme's accent, if the theme attribute
        // resolves; otherwise activeColor keeps its value.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.resolveAccentColor(ThemeUtils.obtainThemedContext(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        // The inactive color is derived from the active one through the toolbar theme when there
        // is one, and equals it otherwise.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainThemedContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, previous, next and the time and title texts get the active color; the
        // shuffle and repeat indicators start inactive until updateModeIcons tints them.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Updates the controls from the player's broadcasts, and ignores every broadcast while the
     * service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Not playing this playlist.
                return;
            }
            if ("com.garlevel.abdulwadood.hanif.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.STATE");
                intent.getIntExtra("com.garlevel.abdulwadood.hanif.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlayerState; valueOf throws for any
                // other value.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the service's title, switches to the pause button and resets
                    // the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // Stopped clears a real title to "" but leaves the no_track text as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes all controls, which also restarts the progress ticker.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                }
                // Every state change redraws the rows so their play status icons follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garlevel.abdulwadood.hanif.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates from the service move the bar and the time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garlevel.abdulwadood.hanif.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.garlevel.abdulwadood.hanif.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, a real title is replaced with ""
                // instead of the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.garlevel.abdulwadood.hanif.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garlevel.abdulwadood.hanif.broadcast.ERROR".equals(action)) {
                String errorStr = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.ERROR_MESSAGE");
                // A player error message takes the place of the title.
                if (errorStr != null) {
                    setTrackTitle(errorStr);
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

    private void startRefreshAnim() {
        // With the menu item present the spinner view is set now; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder holds a reference to the service; the checks below allow it to return
            // null.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();

            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this list. A service already
                // holding the same playlist keeps its instance, and this screen and the adapter
                // switch to it so both share one cursor. A different playlist is left alone.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // A track asked for by the launching intent plays first; otherwise a pending
                // auto-play starts track 0. Both requests are then used up.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are refreshed because the repeat and shuffle fallbacks may now read from
            // the service.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int soundType;
        // The request code is the sound type chosen in the menu. Codes 1 and 2 pass on unchanged
        // and 3 becomes the alarm type 4; a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = 1;
                } else {
                    break;
                }
                setSoundAs(pendingTrackIndex, soundType);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = 2;
                } else {
                    break;
                }
                setSoundAs(pendingTrackIndex, soundType);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = 4;
                } else {
                    break;
                }
                setSoundAs(pendingTrackIndex, soundType);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes meant for the base
        // class.
        pendingPermRequest = -1;
        pendingTrackIndex = -1;
    }

    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setSoundWithPermission(final int soundType, final int trackIndex) {
        pendingPermRequest = soundType;
        pendingTrackIndex = trackIndex;
        // The pending fields are set first so the rationale dialog's listener can read them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the permission is requested only after the user
                // confirms, using the pending type as the request code.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio456174.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
                return;
            }
        } else {
            // Permission has already been granted
            switch (soundType) {
                case 1:
                    setSoundAs(trackIndex, 1);
                    break;
                case 2:
                    setSoundAs(trackIndex, 2);
                    break;
                case 3:
                    setSoundAs(trackIndex, 4);
                    break;
            }
            pendingPermRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettings(int soundType, int trackIndex) {
        pendingPermRequest = soundType;
        pendingTrackIndex = trackIndex;
        // The system write-settings screen is opened for this package only if the user confirms;
        // the result arrives in onActivityResult under REQ_CODE_WRITE_SETTINGS.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garlevel.abdulwadood.hanif"));
                                startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CODE_WRITE_SETTINGS:
                // The result code from the settings screen is ignored; the permission is checked
                // again directly.
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingPermRequest != -1 && pendingTrackIndex != -1) {
                        // Resumes through setSoundWithPermission, which may still ask for storage
                        // permission before setting the sound.
                        setSoundWithPermission(pendingPermRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void startBlinking() {
        // The blink controller runs the toggle runnable below, alternating the current-time view.
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Only acts once the time view has been looked up; it is made visible again in case a
        // blink left it hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time display while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick applies the current blinkOn value and then flips it.
                currentTimeView.setVisibility((blinkOn ? View.VISIBLE : View.INVISIBLE));
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Title "T" with album "A" and year "Y" gives "T (A, Y)". With no album it gives "T (artist,
     * Y)". Without a title only the uri is used. A label is wrapped in the listening_to string; no
     * label gives "", for the caller's fallback.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Title "T" with artist "Ar" and year "Y" and no album gives "T (Ar, Y)"; with
                // only a year it gives "T (Y)".
                if (haveAlbum || haveArtist || haveYear) {
                    label = title + " (";
                    if (haveAlbum) {
                        label += album;
                        if (haveArtist) {
                            label += ", " + artist;
                        }
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            label += artist;
                            if (haveYear) {
                                label += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                label += year;
                            }
                        }
                    }

                    label += ")";
                } else {
                    label = title;
                }

                // A remote item's uri is appended after a space, inside the text that later gets
                // wrapped.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }

        return label.length() > 0 ? getString(R.string.listening_to, label) : label;
    }

    /**
     * On connect, the cache service opens the shared index file and merges this screen's own file
     * into it. Then the cache receiver is registered and the cache sync task runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service is used at once below, so the binder must return a live service here.
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            cacheService.openCache("audio_cache.dat");
            cacheService.mergeCache("Audio456174_cache.dat");

            // The cache receiver is registered only while bound; onStop removes it.
            if (cacheReceiver == null) {
                IntentFilter filter = new IntentFilter("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.DOWNLOADED");
                filter.addAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.DELETED");
                filter.addAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheReceiver = new AudioCacheServiceReceiver();
                localBroadcast.registerReceiver(cacheReceiver, filter);
            }
            // An AsyncTask runs only once, so each connection makes a new task; onStop cancels it.
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = Audio456174.this;
            playlistCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache service reference is kept; only the bound flag and pending sync are
            // cleared.
            pendingSync = null;
        }
    };
}
