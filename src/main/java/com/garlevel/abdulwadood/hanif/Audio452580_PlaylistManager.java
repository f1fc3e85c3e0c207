/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a PlaylistStore from a file, rejects
 * it as stale when it is older than the requested age, and publishes the result as the
 * process-wide current playlist. An expand rebuilds that current playlist with tracks from four
 * string-array resources and can then save it, and a save writes the current playlist back to a
 * file. Every phase change goes through setStatus, which persists it to shared preferences so
 * other components can poll it with readStatus and the is... helpers. A cancel intent is acted on
 * in onStartCommand, before it is queued, by flagging the service and cancelling any live store or
 * builder.
 */
package com.garlevel.abdulwadood.hanif;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.garlevel.abdulwadood.hanif.Playlist.PlaylistBuilder;
import com.garlevel.abdulwadood.hanif.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio452580_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFERENCES_NAME = "com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Age limit for a loaded playlist when the load intent carries no max-age extra: 86400000 ms =
     * 86400 s = 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so the playlist outlives any one service instance; it is read and replaced through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read on the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistStore store = null;
    private volatile PlaylistBuilder builder = null;

    /**
     * Set only by a cancel intent and never reset, so for the life of this instance every later
     * load or expand reports cancellation.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcaster = null;

    public Audio452580_PlaylistManager() {
        super("Audio452580_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result and error path sends
        // through broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is under way is left to finish when the service is destroyed; a store load
        // or save under any other status is cancelled by marking the store CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ((store != null) && (store.isLoading() || store.isSaving())) {
                // Cancel store load/save.
                store.state = PlaylistStore.State.CANCELLED;
            }
        }
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            // Cancel track info expansion.
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before IntentService queues the intent, so a
            // cancel takes effect at once, even while onHandleIntent is busy with an earlier
            // request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    // Cancel store load/save.
                    store.state = PlaylistStore.State.CANCELLED;
                }
                if (builder != null) {
                    // Cancel track info expansion.
                    builder.cancel();
                }
                // Stop the service.
                stopSelf();
            }
        }
        // Passing the intent to the superclass is what queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load,
            // including the empty-name error path.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Intents built by createLoadIntent carry 0, which loadFromFile treats as no age
            // limit; only an intent without the extra gets the 24-hour default.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ((fileName == null) || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadFromFile(fileName, maxAge);
            // Cancellation wins over any result: even a playlist that loaded before the cancel
            // arrived is discarded and reported as CANCELLED_LOADING, although
            // AudioService.onPlaylistLoaded has already received it.
            if (cancelled || ((store != null) && store.isCancelled()) || ((builder != null) && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast is sent, so a receiver
                    // that calls getCurrentPlaylist sees the new one.
                    setCurrentPlaylist(playlist);
                    resultIntent.putExtra(EXTRA_FILENAME, fileName);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(resultIntent);
                }
            } else {
                // Reached for a stale, missing, unreadable or failed store; the status extra
                // carries the current status name so receivers can tell these cases apart.
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(resultIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The local shadows the static field; expanding needs a playlist already set by a
            // load, an earlier expand or a setCurrentPlaylist call.
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String currentPlaylistId = currentPlaylist.id;
            // Each of the four extras must name a string-array resource; an absent extra yields 0,
            // which is not a valid resource id, and getStringArray then throws
            // Resources.NotFoundException.
            int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when the save flag is true and the filename is not empty, e.g.
            // flag true with filename "" gives false; a missing (null) filename passes here and is
            // then rejected by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist expandedPlaylist = null;
            // Only the service-wide flag is checked before building; a cancel that lands during
            // addTracks or build is caught afterwards through builder.isCancelled.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // A fresh builder for each expand, seeded with the current playlist's id,
                    // title and metadata, so the expanded playlist keeps the same identity and
                    // only its tracks come from the resources; this field is also what
                    // onStartCommand and onDestroy cancel.
                    builder = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                    if (builder != null) {
                        final String[] files = resources.getStringArray(filesResourceId);
                        final String[] titles = resources.getStringArray(titlesResourceId);
                        final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        builder.author = currentPlaylist.author;
                        builder.imageName = currentPlaylist.imageName;
                        builder.description = currentPlaylist.description;
                        builder.category = currentPlaylist.category;
                        builder.storeName = currentPlaylist.folder;
                        expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked first, so a build cancelled partway is reported as cancelled even if build
            // still returned a playlist.
            if ((builder != null) && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. The static current playlist is
                // replaced only afterwards.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(resultIntent);
                }
                // The save runs on the same worker thread after the expanded broadcast, and it
                // writes expandedPlaylist, which by now is also the current playlist.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is current at this moment; a null playlist or a null or empty name
            // ends in ERROR_SAVING inside savePlaylist.
            Playlist currentPlaylist = getCurrentPlaylist();
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Builds a load request with max age 0, so the file is accepted whatever its modification
     * time.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio452580_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Returns the value that setStatus last committed, or UNKNOWN if no status has been
        // written yet; the fixed preferences name lets any component read it.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(PREF_STATUS)) {
            String stringValue = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus =  PlaylistStatus.valueOf(stringValue);
        }
        return playlistStatus;
    }

    /**
     * Equals the common prefix of the ACTION_ and BROADCAST_ strings, e.g. ACTION_LOAD is this
     * prefix plus "action.LOAD"; the EXTRA_ keys use a different prefix and do not match it.
     */
    static public String getActionPrefix() {
        return SHARED_PREFERENCES_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, not a live service, so they keep reporting the last
     * phase set even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns the playlist only when the store loaded, was neither cancelled nor failed, and
     * passed the age check; every other path returns null, and the caller decides what to
     * broadcast from status and the cancel flags.
     */
    private Playlist loadFromFile(String fileName, final long maxAge) {
        Playlist playlist = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                final long now = System.currentTimeMillis();
                store.load(this, fileName);
                if (store.isCancelled() || store.hasFailed()) return playlist;
                // Example with maxAge 86400000: a file modified 25 hours before now has age
                // 90000000, which is more than maxAge, so it is STALE; a lastModified later than
                // now gives a negative age and is STALE as well.
                final long age = now - store.lastModified;
                if (maxAge > 0) {
                    if ((age < 0) || (age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // AudioService is told about the playlist here, before onHandleIntent checks for
                // cancellation and sets it as current.
                playlist = store.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistStore and ends each call either in SAVED with a
     * saved broadcast or in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The store field is replaced so that onStartCommand and onDestroy act on the store
            // doing this save.
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(resultIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only when save threw an IOException, since the success path returns early.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field feeds this instance's broadcasts, and commit writes the value to shared
     * preferences synchronously, so readStatus in another component sees it as soon as this method
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the status field, so setStatus must run first for the broadcast
     * to carry the right reason; a null filename or playlist id is left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            resultIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(resultIntent);
    }

}
