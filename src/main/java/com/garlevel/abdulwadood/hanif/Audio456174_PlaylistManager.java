/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time on
 * the worker thread of an IntentService, while a CANCEL intent is acted on at once on the main
 * thread in onStartCommand. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and its helpers without
 * binding to the service. Results go out as local broadcasts carrying the file name, playlist id
 * or status name. The loaded or expanded playlist is kept in a static field, and EXPAND and SAVE
 * both work on that playlist, so a LOAD must have succeeded first.
 */
package com.garlevel.abdulwadood.hanif;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio456174_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, so the broadcast helpers depend on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set it is never cleared, so every later intent handled by this instance is treated as
     * cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Shared across instances and threads. Replaced only by setCurrentPlaylist or by a successful
     * load or expand broadcast.
     */
    private static Playlist current;
    
    public Audio456174_PlaylistManager() {
        super("Audio456174_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        current = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return current;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string must match an enum
     * constant name, because valueOf is applied to it as is.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expansion may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
     * defaults to one day instead.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.action.LOAD", null, context, Audio456174_PlaylistManager.class);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        /* Cancel pending work, unless a save is in progress. */
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because the worker thread runs intents one
        // after another, so a queued CANCEL would only arrive after the work it was meant to stop.
        if (intent != null && "com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass, so it is also queued, where
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override

protected void onHandleIntent(Intent intent) {
// A null intent is possible when the system restarts the service, so it is ignored.
if (intent == null) {
return;
}
final String action = intent.getAction();
if ("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.action.LOAD".equals(action)) {
// reads a playlist from file.
setStatus(PlaylistStatus.LOADING);
final String fileName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME");
final long maxFileAgeMillis = intent.getLongExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.MAX_AGE_MILLISECS",
DateUtils.DAY_IN_MILLIS);
// A null or empty name fails at once with ERROR_LOADING, without creating a store.
if (fileName == null || "".equals(fileName)) {
setStatus(PlaylistStatus.ERROR_LOADING);
broadcastError(fileName, null);
} else {
final Playlist playlist = loadPlaylist(fileName, maxFileAgeMillis);
// A cancel can come from onStartCommand while loadPlaylist is running, so all three cancel markers
// are checked only after it returns.
if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) { //if the task wasn't cancelled in the mean time.
if (playlist != null) {
broadcastPlaylistLoaded(playlist, fileName);
}
else {
// When the playlist is null, loadPlaylist has already set the status (NOT_FOUND, STALE or
// ERROR_LOADING), and this broadcast carries that status.
broadcastPlaylistNotLoaded(fileName);
}
} else {
setStatus(PlaylistStatus.CANCELLED_LOADING);
broadcastError(fileName, null);
}
}
} else if ("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.action.EXPAND".equals(action)) {
setStatus(PlaylistStatus.EXPANDING);
Playlist playlist = null;
final Playlist loadedPlaylist = getCurrentPlaylist();
if (loadedPlaylist == null) {
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null, null);
} else {
final String originalPlaylistId = loadedPlaylist.id;
// These four ids select string arrays in app resources. The builder receives them together in
// addTracks.
final int filesResId = intent.getIntExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILES_RES_ID", 0);
final int titlesResId = intent.getIntExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.TITLES_RES_ID", 0);
final int descriptionsResId = intent.getIntExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
final int trackTypesResId = intent.getIntExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
// get the filename in case we want to save after expanding.
final String fileName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME");
// A null file name passes the empty check, so the save is still attempted when the flag is set,
// and savePlaylist then reports ERROR_SAVING.
final boolean mustSaveAfterExpansion = !("".equals(fileName)) && intent.getBooleanExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
if (cancelled) {
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, loadedPlaylist.id);
return;
} else {
Resources r = getResources();
if (r == null) {
playlist = null;
} else {
// Copies id and title from the loaded playlist, and the metadata below, so only the track list
// differs.
expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
if (expander == null) {
playlist = null;
} else {
String[] filesArray = r.getStringArray(filesResId);
String[] titlesArray = r.getStringArray(titlesResId);
String[] descriptionsArray = r.getStringArray(descriptionsResId);
String[] trackTypesArray = r.getStringArray(trackTypesResId);
expander.description = loadedPlaylist.description;
expander.dateCreated = loadedPlaylist.dateCreated;
expander.dateModified = loadedPlaylist.dateModified;
expander.isHighQuality = loadedPlaylist.isHighQuality;
expander.storeName = loadedPlaylist.folder;
playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
.build();
}
}
}
// Checked before the result, so a cancel during build reports CANCELLED_EXPANDING even if a
// playlist was produced.
if (expander != null && expander.isCancelled()) {
setStatus(PlaylistStatus.CANCELLED_EXPANDING);
broadcastError(null, originalPlaylistId);
} else if (playlist != null) {
setStatus(PlaylistStatus.EXPANDED);
// The audio service is told before the broadcast goes out, and the save runs only after the
// broadcast.
AudioService.onPlaylistExpanded(playlist);
broadcastPlaylistExpanded(playlist);
if (mustSaveAfterExpansion) {
savePlaylist(playlist, fileName);
}
} else {
setStatus(PlaylistStatus.ERROR_EXPANDING);
broadcastError(null, originalPlaylistId);
}
}
} else if ("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.action.SAVE".equals(action)) {
setStatus(PlaylistStatus.SAVING);
// Saves whatever playlist is current. If none is set, savePlaylist reports ERROR_SAVING.
savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME"));
} else if ("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.action.CANCEL".equals(action)) {
// Cancellation is handled in onStartCommand().
}
}
    
    private Playlist loadPlaylist(String fileName, long maxFileAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so that onStartCommand and onDestroy can mark it CANCELLED from the
        // main thread.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before the load, so the time spent reading does not add to the measured
                // file age.
                final long now = System.currentTimeMillis();
                store.load(this, fileName);
                if (store.isCancelled() || store.hasFailed()) {
                    playlist = null;
                } else {
                    long fileAge = now - store.lastModified;
                    // For example, with now at 10,000, lastModified at 4,000 and a max age of
                    // 5,000, the age is 6,000 and the file is STALE. A negative age, meaning a
                    // timestamp in the future, is also treated as STALE.
                    if (maxFileAgeMillis > 0 && (fileAge < 0 || fileAge > maxFileAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = store.toPlaylist(this);
                        // The status is set to FRESH only here. The service itself sends the
                        // broadcast later, in onHandleIntent.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any store left from a load, so a later cancel applies to this save.
        store = new Playlist.PlaylistStore(playlist);
        if (store == null) {
            return;
        }
        try {
            // Errors are reported to receivers as an ERROR broadcast carrying ERROR_SAVING, and
            // are not thrown to the caller.
            store.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is updated before the broadcast, so receivers that call
            // getCurrentPlaylist see the new one.
            current = playlist;
            intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME", fileName);
            intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcast(intent);
        }
    }
    private void broadcastPlaylistNotLoaded(String fileNameWithDir) {
        Intent intent = new Intent();
        intent.setAction("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why loading produced no playlist.
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME", fileNameWithDir);
        broadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            current = playlist;
            intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcast(intent);
        }
    }
    
    private void broadcastPlaylistSaved(String fileNameWithDir) {
        Intent intent = new Intent();
        intent.setAction("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME", fileNameWithDir);
        broadcast(intent);
    }
    
    private void broadcastError(String attemptedFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so setStatus must be called before this method for the broadcast
        // to carry the right reason.
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.STATUS", status.name());
        if (attemptedFileName != null) {
            intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME", attemptedFileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcast(intent);
    }
    
    /**
     * Uses commit rather than apply, so the write completes before the broadcasts that follow.
     * Pollers reading the preferences therefore never see an older status than the broadcast
     * reports.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
