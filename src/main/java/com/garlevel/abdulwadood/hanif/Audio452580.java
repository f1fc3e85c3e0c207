/*
 * Shows one audio playlist, drives a bound playback service (AudioService) and a bound download
 * cache service (AudioCacheService), and mirrors their state in a control bar and in the list
 * rows. The list is built directly from resource arrays, or, when it is expandable, it comes from
 * Audio452580_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves, cancels the cache pass, unbinds and unregisters, so audioService and audioCacheService
 * can be null at almost any point and most paths check them. Player broadcasts update the title,
 * seek bar and buttons, while taps and context-menu picks are routed by view id or group id to
 * play, cache, share and ringtone actions. Repeat and shuffle modes persist in a named preference
 * file and are pushed to both the local list and the service's list.
 */
package com.garlevel.abdulwadood.hanif;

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

public class Audio452580 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistClickListener, PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Background pass that checks each playlist row's cache record against the files on disk and
     * against the player, and returns whether any record changed so the list is redrawn once at
     * the end. It keeps a direct reference to the activity and reads its fields from the worker
     * thread.
     */
    final class PlaylistCacheTask extends AsyncTask
    {

        @Override
        protected final Object doInBackground(Object params[])
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to check, the result is
            // false, and onPostExecute leaves the list alone.
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Both policy answers are read once per pass, so a change in storage or network
                // state during the loop is only seen by the next pass.
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean canDownload = CachePolicy.canDownload();
                if (activity.audioService != null)
                {
                    // When the service holds another list, currentItem is AudioItem.empty(). Its
                    // match result never matters then: the STOPPED test below is true whenever
                    // samePlaylist is false, and the playback-state step needs samePlaylist.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled() is checked before each row, so the cancel(true) from onStop
                    // ends the pass at the next row boundary.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Rows with no cache record skip the file checks and go straight to
                            // the playback-state step below.
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged cached whose file is gone, or whose storage is
                                // unavailable, is demoted with setDownloaded(uri, false). For
                                // example, a file deleted outside the app flips to not cached and
                                // the list is redrawn.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record in DOWNLOADED state but not flagged cached is
                                    // settled either way: it is promoted when the file exists and
                                    // reset to NONE when it does not. Both branches count as a
                                    // change.
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued row starts its download only when the policy allows it
                                // and the item is a supported non-stream file. Starting a download
                                // does not set changed.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isSupported() && !item.type.isStream())
                                        activity.audioCacheService.download(item.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is overwritten from the live player:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. A stopped
                            // player writes nothing here.
                            if (samePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without the audio service only the file checks run and playback states are
                    // left as they are. Each continue skips a row whose record already agrees with
                    // its file, so changed is set only after a setter ran.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Always a non-null Boolean, which onPostExecute unboxes.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // When the pass was cancelled or nothing changed, no redraw is done.
            if (!isCancelled() && ((Boolean)result).booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * The screen this pass reads and updates, set once in the constructor.
         */
        Audio452580 activity;

        PlaylistCacheTask(Audio452580 activity)
        {
            super();
            this.activity = activity;
        }
    }

    /**
     * Handles answers from the playlist manager: a loaded or expanded list replaces this screen's
     * list, takes the stored modes and is passed to the playback service, and a failed load falls
     * back to a full expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean handToService = true;
            // handToService is computed against the playlist held before it is replaced below. The service
            // takes the loaded list only when it is bound and has either no playlist or this same
            // one, so a different list it is playing is left alone.
            if ("com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handToService = false;
                }
                // The modes are read before the playlist field changes, because getRepeatMode and
                // getShuffleMode can fall back to that field.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.PlaylistMode playlistmode = getShuffleMode();
                // A null current playlist from the manager leaves the screen unchanged for this
                // action.
                Playlist playlist2 = Audio452580_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatmode;
                    playlist.playlistMode = playlistmode;
                    // Called after the field is reassigned, so inside syncServicePlaylist the
                    // playlist field and its argument are the same object.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Only the loaded path saves the list back; the expanded path was already
                    // asked to save after expanding through SAVE_AFTER_EXPANDING in
                    // expandPlaylist.
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A reload while the service is paused on this list restarts the blinking
                    // elapsed time, which refreshPlaybackUi does not do by itself.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
                return;
            }
            if ("com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load starts an expansion, which shows the refresh spinner and later
                // arrives here as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
                return;
            }
            if ("com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.PlaylistMode playlistmode = getShuffleMode();
                Playlist playlist2 = Audio452580_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatmode;
                    playlist.playlistMode = playlistmode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshProgress();
                return;
            }
            // Only ERROR passes this test; PLAYLIST_SAVED and any other action get no handling.
            if (!"com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only an expansion error clears the spinner; load
                    // and save errors are left alone here.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.garlevel.abdulwadood.hanif.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.garlevel.abdulwadood.hanif.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the playback service's broadcasts into the control bar and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this screen's playlist, so
            // playback of another list never changes this bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.garlevel.abdulwadood.hanif.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.STATE");
                intent.getIntExtra("com.garlevel.abdulwadood.hanif.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not an
                // AudioService.PlayerState name.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button shows ahead of playback, and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // The title is blanked unless it already shows the no-track text, so a stopped
                    // bar shows either nothing or that text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // refreshPlaybackUi resets the bar's maximum and position and restarts the
                        // once-a-second position updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused is the only state that starts the blink; every other handled state
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row so row badges follow the player;
                // recyclerView is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.garlevel.abdulwadood.hanif.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The same value sets the bar's progress and, formatted by TimeFormatter, the
                    // elapsed-time text.
                    int i = intent.getIntExtra("com.garlevel.abdulwadood.hanif.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                }
                return;
            }
            if ("com.garlevel.abdulwadood.hanif.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked while the
                // service is stopped and the bar shows something other than no-track, matching the
                // Stopped case above.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
                return;
            }
            // Only ERROR passes this test, and its message, when present, replaces the title.
            if (!"com.garlevel.abdulwadood.hanif.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garlevel.abdulwadood.hanif.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * Returns "audio_event": the literal is lowercased to "audio" and the suffix appended.
     */
    private static String getEventPrefix()
    {
        return "Audio"
            .toLowerCase() + "_event";
    }

    /**
     * Before API 23 changing system settings needs no user grant, so true is returned without a
     * check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; with no title the uri alone is used.
     */
    private String describeItem(AudioItem audioitem)
    {
        String text = "";
        if (audioitem != null)
        {
            String title = audioitem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String description;
                // The parentheses appear only when at least one of artist, album and year is
                // non-empty, and ", " goes only between parts that are present. Example: album "B"
                // and year "2001" with no artist give "Title (B, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    description = title + " (";
                    if (hasArtist)
                    {
                        description = description + artist;
                        if (hasAlbum)
                            description = description + ", " + album;
                        if (hasYear)
                            description = description + ", " + year;
                    } else
                    if (hasAlbum)
                    {
                        description = description + album;
                        if (hasYear)
                            description = description + ", " + year;
                    } else
                    if (hasYear)
                        description = description + year;
                    description = description + ")";
                } else
                {
                    description = title;
                }
                // A remote item gets its uri after a space, so the shared text carries the
                // address.
                if (audioitem.isRemote())
                {
                    if (description.length() > 0)
                        description = description + " ";
                    description = description + audioitem.uri;
                }
                text = description;
            } else
            {
                // With no title the uri is the whole text; a null or empty uri leaves the text
                // empty.
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioitem.uri;
            }
        }
        // Wrapped in listening_to; an empty item text stays empty, for the caller's fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE marks a
        // device without a phone radio.
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when the service holds a list that isSamePlaylist accepts as this one; it does not
     * check that anything is playing, and most control paths gate on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * i is the request kind (1 ringtone, 2 notification, 3 alarm) and j the track index. Both are
     * parked in the pending fields so the permission callbacks can resume, and the kind also
     * serves as the permission request code, which onRequestPermissionsResult switches on.
     */
    private void requestSetAsType(int i, int j)
    {
        pendingPermissionRequest = i;
        pendingPermissionType = j;
        // Any result other than PERMISSION_GRANTED means the storage permission has to be asked
        // for first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // Once the user has denied the permission, a rationale dialog runs first; otherwise
            // the system prompt opens directly. Either way this method returns and the action
            // resumes in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int k)
                    {
                        // Positive and negative buttons both share this
                        // listener through showConfirmDialog. Only OK returns early and keeps the
                        // pending pair for the permission callback. Anything else clears it.
                        switch (k)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from the field at click time, which still
                            // holds the kind parked above.
                            ActivityCompat.requestPermissions(Audio452580.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionRequest);
                            return;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        }
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }

                });
                return;
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, i);
                return;
            }
        }
        // The permission is already granted, so the action runs now. Kind 3 maps to sound type 4,
        // for example kind 3 with track 5 becomes setAsRingtoneType(5, 4); an unknown kind does
        // nothing, and the pending pair is cleared in every case.
        switch (i)
        {
        case 1:
            setAsRingtoneType(j, 1);
            break;
        case 2:
            setAsRingtoneType(j, 2);
            break;
        case 3:
            setAsRingtoneType(j, 4);
            break;
        default:
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Parks the same kind and index, then offers the system write-settings screen.
     * onActivityResult re-checks the grant and resumes through requestSetAsType, which then also
     * handles the storage permission.
     */
    private void requestWriteSettingsPermission(int i, int j)
    {
        pendingPermissionRequest = i;
        pendingPermissionType = j;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int k)
            {
                switch (k)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package data uri opens the settings screen on this app's own entry.
                    intent.setData(Uri.parse("package:com.garlevel.abdulwadood.hanif"));
                    // The result comes back in onActivityResult with request code 50.
                    startActivityForResult(intent, 50);
                    return;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                }
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }

        });
    }

    /**
     * type is the sound type (1, 2 or 4). Checks run in this order, and each
     * failure shows a long toast and stops: external storage mounted, playlist present, valid
     * item, not a live stream, and for ringtones a phone radio. The setting itself is done by
     * SetRingtoneService.
     */
    private void setAsRingtoneType(int trackIndex, int type)
    {
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        // isValidIndex keeps getItem away from an index that no longer fits the list; such a stale
        // index ends in the could-not-get-item toast.
        if (playlist.isValidIndex(trackIndex))
            audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type (1) needs a phone radio; notification and alarm sounds go ahead
        // on any device.
        if (!hasTelephony() && type == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service receives the item, the playlist's folder and the sound type as extras.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.garlevel.abdulwadood.hanif.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.garlevel.abdulwadood.hanif.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.garlevel.abdulwadood.hanif.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Back or a touch outside the dialog goes to the cancel listener, not the click listener, so
     * both listeners must clear any pending state.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener)
                .setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener)
                .create().show();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a stream uri equal to it makes dialog
     * 3 open with empty stream info instead of fetching.
     */
    private boolean isNewHtml(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * One Toast is reused, so quick mode changes replace the text of the visible toast instead of
     * queueing several. Null or empty text shows nothing.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, including the request kind 3, throws IllegalArgumentException.
     */
    private String getSetTypeName(int i)
    {
        int j;
        if (i != 4)
        {
            switch (i)
            {
            case 1:
                j = R.string.ringtone;
                break;
            case 2:
                j = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
            }
        } else
        {
            j = R.string.alarm_sound;
        }
        return getString(j);
    }

    /**
     * Connection to the playback service; its callbacks set audioService and serviceBound.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
	private int controlsColor;
	private String statusText;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound;
	/**
	 * True from the moment bindService is called until onStop, so a bind still in flight is not
	 * repeated.
	 */
	private boolean serviceStarted;
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareMenuVisible;
	/**
	 * Phase of the blink toggle: when true the next tick shows the elapsed time, when false it
	 * hides it.
	 */
	private boolean titleBlinkOn;
	/**
	 * Created in the instance initializer, which runs on the thread that constructs the activity,
	 * the main thread, so its posts run on the UI thread.
	 */
	private final Handler handler;
	private int lastRotation;
	/**
	 * Track to play once the service and the playlist are both ready; -1 means none.
	 * onServiceConnected or refreshList clears it after use.
	 */
	private int pendingTrackIndex;
	/**
	 * Asks for track 0 at the same points as pendingTrackIndex, which takes priority when both are
	 * set.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	/**
	 * True when a spinner was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu shows it later; also kept across recreation.
	 */
	private boolean refreshProgressShowing;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable lists.
	 */
	private boolean needRefreshAction;
	private boolean playlistIsExpandable;
	boolean showingTrackInfo;
	private BlinkController titleBlinker;
	/**
	 * Compared by isNewHtml and kept across recreation under the key LastBad7Html; volatile, so a
	 * write from another thread is seen here.
	 */
	volatile String lastBadHtml;
	int appNameRes;
	/**
	 * Item whose info is being fetched for dialog 3. When it survives a recreation, onCreate
	 * treats the info dialog as active and loads the list fresh.
	 */
	AudioItem pendingTrackInfoItem;
	private Runnable seekBarUpdater;
	TrackInfoTask currentTask;
	/**
	 * Scroll offset of the info dialog's scroll view, saved in onSaveInstanceState and applied
	 * again by a post in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * This field and the five below hold the text for dialog 2, filled by fillTrackInfo; a null or
	 * empty value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * This screen's list. It may be null until the manager answers, and after onServiceConnected
	 * it may be the very object the service holds.
	 */
	private Playlist playlist;
	private boolean cacheServiceBound;
	/**
	 * The latest reconciliation pass, replaced on each cache-service connect and cancelled in
	 * onStop.
	 */
	private PlaylistCacheTask cacheTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlayerType playerType;
	/**
	 * This field and the next hold the request kind (1 to 3) and the track index waiting for a
	 * permission or settings result; both are -1 when nothing waits.
	 */
	private int pendingPermissionRequest;
	private int pendingPermissionType;
	private Toast toast;
    private int activeColor;
    private int inactiveColor;
    private CacheConnectionInfo serviceCache;
    private SeekBar seekBar;
    private AudioService audioService;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private LocalBroadcastManager localBroadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheService audioCacheService;
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    {
        // -1 marks "not set yet" for appNameRes, the pending pair, lastRotation and
        // pendingTrackIndex; onCreate and the later paths test for it.
        appNameRes = -1;
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        serviceStarted = false;
        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        shareAllowed = true;
        shareMenuVisible = true;
        titleBlinkOn = false;
        handler = new Handler();
        lastRotation = -1;
        pendingTrackIndex = -1;
        audioServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The service object is taken from the binder's reference field; the checks below
                // still allow for it being null.
                audioService = (AudioService)((ServiceBinder)ibinder).reference.get();
                serviceBound = true;
                refreshPlaybackUi();
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused &&
                titleBlinker != null)
                    titleBlinker.start();
                // The two lists are reconciled. A non-empty service list that is the same playlist
                // replaces this screen's object, so both share one current index; an absent or
                // empty service list is replaced by this screen's list with autostart off. A
                // different non-empty list in the service keeps playing.
                if (playlist != null && audioService != null)
                {
                    Playlist playlist1 = audioService.getPlaylist();
                    if (playlist1 != null && playlist1.size() != 0)
                    {
                        if (playlist.isSamePlaylist(playlist1))
                        {
                            playlist = playlist1;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(playlist1);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    // A track asked for by the launching intent plays now that the service exists.
                    // Both requests are then cleared so refreshList does not play it again.
                    if (pendingTrackIndex >= 0)
                    {
                        playTrackAt(pendingTrackIndex);
                        pendingTrackIndex = -1;
                        autoPlayPending = false;
                    } else
                    if (autoPlayPending)
                    {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Only the flag is cleared; audioService keeps its reference until the next
                // connect or onDestroy.
                serviceBound = false;
            }

        };
        cacheServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // Each time it connects, the cache service opens the shared record file and merges
                // this screen's own file into it; then the receiver is registered and the records
                // are checked against the files and the player.
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).reference.get();
                cacheServiceBound = true;
                audioCacheService.openCache("audio_cache.dat");
                audioCacheService.mergeCache("Audio452580_cache.dat");
                // The receiver is registered once per bind; onStop unregisters it and sets it to
                // null, so the next connect registers it again.
                if (audioCacheServiceReceiver == null)
                {
                    IntentFilter intentfilter = new IntentFilter("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.STATUS_CHANGE");
                    intentfilter.addAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.DOWNLOADED");
                    intentfilter.addAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.DELETED");
                    intentfilter.addAction("com.garlevel.abdulwadood.hanif.AudioCache.broadcast.ERROR");
                    intentfilter.addCategory("android.intent.category.DEFAULT");
                    audioCacheServiceReceiver = new AudioCacheServiceReceiver();
                    localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentfilter);
                }
                // A new pass runs on every connect, and any earlier pass was cancelled in onStop.
                cacheTask = new PlaylistCacheTask(Audio452580.this);
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // serviceCache is cleared; audioCacheService keeps its last reference.
                cacheServiceBound = false;
                serviceCache = null;
            }

        };
        // Each tick toggles the elapsed-time view between VISIBLE and INVISIBLE. INVISIBLE
        // keeps its layout space, so the row does not shift.
        titleBlinker = new BlinkController(new Runnable() {

            @Override
            public final void run()
            {
                // Nothing happens until the elapsed-time view has been looked up and cached by
                // setCurrentTimeText.
                if (timeCurrentView != null)
                {
                    TextView textview = timeCurrentView;
                    int visibility;
                    if (titleBlinkOn)
                        visibility = View.VISIBLE;
                    else
                        visibility = View.INVISIBLE;
                    textview.setVisibility(visibility);
                    titleBlinkOn = !titleBlinkOn;
                }
            }

        });
        seekBarUpdater = new Runnable() {

            @Override
            public final void run()
            {
                // Posted on seekBar, which onStop sets to null, so a tick after stop finds no bar
                // and ends the chain. The chain also ends once the player stops playing;
                // refreshPlaybackUi starts it again.
                if (audioService != null && seekBar != null)
                {
                    int i = audioService.getPosition();
                    // getPosition gives -1 when there is no position; the text then reads 0:00.
                    if (i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }

        };
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio452580_activity_title);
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
        // The parent class names come from a string-array resource.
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
        // Asks the shared checker, not this instance.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen. The grant is judged by
     * canWriteSettings, not by the result code: granted resumes the parked action through the
     * storage step, and anything else clears the pending pair.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        if (i == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
                    requestSetAsType(pendingPermissionRequest, pendingPermissionType);
            } else
            {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches control-bar taps by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play first hands this screen's list to the service, even when it was playing
                // another list, then starts at the list's current index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int i;
                if (playlist != null)
                    i = playlist.getCurrentIndex();
                else
                    i = 0;
                intent.putExtra("com.garlevel.abdulwadood.hanif.extra.TRACK_INDEX", i);
                intent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop are sent as start commands to the service; the state broadcast
                // that follows updates the bar.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev)
        {
            // When the service holds this list, prev goes to the service. Otherwise only the
            // list's own current index moves back and the rows are redrawn, with nothing played.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null)
            {
                // Same split as prev: without the service on this list, only the list's index
                // advances, marked as a manual advance.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between the two modes; any mode other than SEQUENTIAL counts as on.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // new mode.
            switch (getRepeatMode())
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // The item id carries the track index and the group id the action, as added in
        // onCreateTrackContextMenu. -1 is not a track index.
        int i = menuitem.getItemId();
        if (i == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        // Group 6 records the item and opens progress dialog 3, and onPrepareDialog starts the
        // fetch. A missing playlist or item does nothing, but the event is still consumed.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem infoItem = playlist.getItem(i);
                if (infoItem != null)
                {
                    infoItem.type.isStream();
                    pendingTrackInfoItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId)
        {
        case 1:
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without the
            // write-settings grant the user is first sent to the settings screen, and the parked
            // pair resumes from onActivityResult.
            if (ringtoneAllowed)
                if (canWriteSettings())
                    requestSetAsType(1, i);
                else
                    requestWriteSettingsPermission(1, i);
            return true;

        case 2:
            if (notificationAllowed)
                if (canWriteSettings())
                    requestSetAsType(2, i);
                else
                    requestWriteSettingsPermission(2, i);
            return true;

        case 3:
            if (alarmAllowed)
                if (canWriteSettings())
                    requestSetAsType(3, i);
                else
                    requestWriteSettingsPermission(3, i);
            return true;

        case 4:
            // Shares describeItem's text, or "listening to" with the app title when the item gives
            // no text.
            if (shareAllowed)
            {
                if (playlist != null)
                {
                    AudioItem shareItem = playlist.getItem(i);
                    if (shareItem != null)
                    {
                        String s1 = describeItem(shareItem);
                        if (s1.length() == 0)
                            s1 = getString(R.string.listening_to, AppTitleHelper.getTitle(this, appNameRes));
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", s1);
                        startActivity(intent);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return true;

        // Download and play: a PendingIntent that plays this track through AudioService is built
        // and handed to the cache service as the autoplay action. It carries the list id, the
        // manager's action prefix, the title and a second PendingIntent that reloads the saved
        // playlist file.
        case 11:
            if (playlist != null)
            {
                AudioItem downloadItem = playlist.getItem(i);
                if (downloadItem != null && downloadItem.isSupported() && !downloadItem.type.isStream())
                {
                    // Separate request codes keep these PendingIntents apart from earlier ones,
                    // since PendingIntent matching ignores extras.
                    int requestCode = PendingIdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = downloadItem.title;
                    Intent playIntent = new Intent("com.garlevel.abdulwadood.hanif.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.TRACK_INDEX", i);
                    playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYLIST_MANAGER_PREFIX", Audio452580_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.TITLE", title);
                    Intent loadIntent = Audio452580_PlaylistManager.createLoadIntent(this, "Audio452580_playlist.json");
                    playIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service != null)
                    {
                        // With the cache service bound the call is direct; otherwise the same
                        // request goes out as a DOWNLOAD start command, which creates the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(downloadItem.uri, false, true, service);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.garlevel.abdulwadood.hanif.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    // Reached only when PendingIntent.getService returned null.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            return true;

        // Download only: the same bound or intent paths as above, with AUTOPLAY false.
        case 12:
            if (playlist != null)
            {
                AudioItem queueItem = playlist.getItem(i);
                if (queueItem != null && queueItem.isSupported() && !queueItem.type.isStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(queueItem.uri);
                        return true;
                    }
                    Intent queueIntent = new Intent("com.garlevel.abdulwadood.hanif.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    queueIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI", queueItem.uri);
                    queueIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.AUTOPLAY", false);
                    startService(queueIntent);
                    return true;
                }
            }
            return true;

        case 13:
            // Cancelling needs the bound cache service; there is no intent fallback.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem cancelItem = playlist.getItem(i);
                if (cancelItem != null)
                {
                    audioCacheService.cancelDownload(cancelItem.uri);
                    return true;
                }
            }
            return true;

        // Groups 14 and 15 both play the row; they differ only in which rows get them.
        case 14:
        case 15:
            playTrackAt(i);
            getEventPrefix();
            getActivityTitleForAnalytics();
            return true;

        case 16:
            // Pause acts only on the row that is this list's current track in the service;
            // autostart is turned off first.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingIndex(i))
            {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent4 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent4);
            }
            return true;

        case 17:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingIndex(i))
            {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent3);
            }
            return true;

        // Restart: the current track seeks to 0 and its stored progress is reset, while any other
        // row only has its stored progress reset, which needs the cache service. The rows are
        // redrawn only when something was done.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean flag5 = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingIndex(i))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getTrackUri(i), 0);
                    flag5 = true;
                } else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getTrackUri(i), 0);
                    flag5 = true;
                }
                if (flag5)
                {
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null)
                        adapter2.notifyDataSetChanged();
                }
            }
            return true;

        case 19:
            // Deletes the cached file, either directly or through a DELETE start command when the
            // cache service is not bound.
            if (playlist != null)
            {
                AudioItem deleteItem = playlist.getItem(i);
                if (deleteItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.delete(deleteItem.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.garlevel.abdulwadood.hanif.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.garlevel.abdulwadood.hanif.extra.FROM_URI", deleteItem.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            return true;

        default:
            return super.onContextItemSelected(menuitem);
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio452580_activity_title);
        // The controls are inflated into the stub before the buttons are looked up below. An
        // inflated id of NO_ID leaves the inflated view with its own id, R.id.music_controls.
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
            {
                viewstub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Each control routes to onClick; a control missing from the layout is skipped.
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // The list view is required: several later paths call recyclerView.getAdapter() without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1)
        {
            appNameRes = AppTitleHelper.getAppNameRes(this);
        }
        int i;
        // i becomes 1 when the info dialog was showing or an info fetch was running at save time,
        // which forces a fresh load below.
        if (bundle != null)
        {
            boolean flag = bundle.getBoolean("ShowingTrackInfo");
            i = flag ? 1 : 0;
            showingTrackInfo = flag;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                i = 1;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // The saved spinner state is shown again once the options menu is built.
            refreshProgressShowing = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            i = 0;
        }
        Intent intent = getIntent();
        if (intent != null && bundle == null)
        {
            // Index to auto-play once the service and the playlist are both ready; -1 when absent.
            // A recreated screen has played it already.
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // The manager is not already loading or expanding. An expandable list is loaded from its saved
        // file in the background, and PlaylistManagerReceiver handles the answer. A fixed list is
        // built right here from the resource arrays.
        if (!Audio452580_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio452580_track_types, R.array.Audio452580_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                long maxAge;
                // maxAge 0 when the info dialog is involved, otherwise a saved list up to one day
                // old: 86400000 ms = 24 × 60 × 60 × 1000.
                if (showingTrackInfo || i != 0)
                {
                    maxAge = 0L;
                } else
                {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else
            {
                // A fixed list is built from the four resource arrays with the stored modes. Its
                // id is this class's name, the same id expandPlaylist uses, so both build paths
                // give lists with one id.
                Playlist.PlaylistBuilder playlistbuilder1 = new Playlist.PlaylistBuilder(this);
                playlistbuilder1.storeName = "Audio452580/playlist_875730_391844_452580";
                Playlist.PlaylistBuilder playlistbuilder2 = playlistbuilder1.withResources(this, R.array.Audio452580_track_files, R.array.Audio452580_track_titles, R.array.Audio452580_track_descriptions, R.array.Audio452580_track_types);
                playlistbuilder2.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistbuilder2.playlistMode = getShuffleMode();
                playlistbuilder2.repeatMode = getRepeatMode();
                playlistbuilder2.playlistId = getClass().getName();
                playlist = playlistbuilder2.build();
                refreshList();
            }
        } else
        {
            // On recreation the saved flags from the bundle stand; only a fresh start recomputes
            // them.
            if (bundle == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio452580_track_types, R.array.Audio452580_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio452580_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
            // The manager's list is shown now: its broadcast may have gone out before this
            // screen's receiver was registered.
            playlist = Audio452580_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                refreshList();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // "window" is the name of Context.WINDOW_SERVICE; the rotation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors resolve the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i)
    {
        // Dialog 2 is the track info box, built once with its view kept in trackInfoView for
        // onPrepareDialog; dialog 3 is the indeterminate progress shown while info is fetched.
        switch (i)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int j)
                {
                    // Closing the box clears showingTrackInfo, so it is not saved as open or
                    // reopened after recreation.
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling the progress dialog cancels the running fetch and removes the
                    // dialog, so the next showDialog(3) builds and prepares it again. Nothing
                    // happens when no task is running.
                    if (currentTask != null)
                    {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;

        default:
            return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing shown, the share item always sits on the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuVisible)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set. A spinner asked for earlier
        // can be shown now that refreshMenuItem is set.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShowing)
            {
                showRefreshProgress();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled and the service reference dropped before the base
        // teardown.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled = false;
        switch (menuitem.getItemId())
        {
            case R.id.goto_current_track:
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is stored before the list is expanded again.
                savePlaylistState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat menu items need a playlist; without one nothing changes and the event
                // falls to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                // Prefers the service's track: its title unless it is the no-track text, plus the
                // uri of a remote item. Otherwise describeItem of the list's current item is used,
                // and with no text at all the app title.
                String s = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String s1 = audioService.getTitle();
                    if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track)))
                    {
                        s = getString(R.string.listening_to, s1);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (s.length() > 0)
                        {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    s = describeItem(playlist.getCurrentItem());
                }
                String text = s.length() == 0 ? getString(R.string.listening_to, AppTitleHelper.getTitle(this, appNameRes)) : s;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // The shuffle items are not marked handled, so they are also offered to the base
                // class.
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (handled)
        {
            return true;
        }
        if (super.onOptionsItemSelected(menuitem))
        {
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the scroll position and current track each time the screen leaves the foreground.
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and the view exists. Each optional
        // section (artist, album, year, stream info, description) has its heading, rule and text
        // set to VISIBLE when its text is non-empty, and to GONE otherwise.
        if (i == 2)
        {
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                // A missing or empty title shows the track_has_no_title text.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll offset is applied in a post so it runs after the dialog lays out
                    // its content.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    }
                }
            } else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (i == 3)
        {
            // Dialog 3 starts the fetch for the recorded item. With no item recorded, it posts the error
            // Runnable Audio452580_TrackInfoError and returns.
            final AudioItem item = pendingTrackInfoItem;
            if (item == null)
            {
                if (handler != null)
                {
                    handler.post(new Audio452580_TrackInfoError(this));
                }
                return;
            }
            // A stream fetches metadata only when isNewHtml allows it; otherwise the box opens
            // with MediaInfo.empty(), which fillTrackInfo treats as having no stream info.
            if (item.type.isStream())
            {
                if (isNewHtml(item.uri))
                {
                    pendingTrackInfoItem = item;
                    MetadataFetchTask metadatafetchtask = new MetadataFetchTask(new Audio452580_MediaCallback(this, item));
                    currentTask = metadatafetchtask;
                    metadatafetchtask.execute(new String[] { item.uri });
                } else
                {
                    showTrackInfo(item, MediaInfo.empty());
                }
                return;
            }
            pendingTrackInfoItem = item;
            TrackInfoCallback trackinfocallback = new Audio452580_TrackInfoCallback(this, item);
            // A local item is an asset inside the playlist's folder: folder "music" and uri
            // "a.mp3" open "music/a.mp3", and a null or empty folder uses the uri alone.
            if (item.isLocal())
            {
                AssetInfoTask assetinfotask1 = new AssetInfoTask(trackinfocallback);
                currentTask = assetinfotask1;
                try
                {
                    String s2 = item.uri;
                    String s3 = playlist.folder;
                    String s4 = s3 != null && !"".equals(s3) ? s3 + "/" + s2 : s2;
                    assetinfotask1.execute(new AssetFileDescriptor[] { getAssets().openFd(s4) });
                }
                catch (IOException ioexception1)
                {
                    // When the asset cannot be opened, the fetch state is cleared and
                    // Audio452580_ShowItemInfo is posted to the handler instead.
                    ioexception1.printStackTrace();
                    currentTask = null;
                    pendingTrackInfoItem = null;
                    if (handler != null)
                    {
                        handler.post(new Audio452580_ShowItemInfo(this, item));
                    }
                }
                return;
            }
            // Any other non-stream item is read by LocalInfoTask from its uri.
            LocalInfoTask localinfotask1 = new LocalInfoTask(trackinfocallback);
            currentTask = localinfotask1;
            localinfotask1.execute(new String[] { item.uri });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored modes, so the menu reflects the
        // preferences each time it opens.
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null)
            {
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu1 = repeatItem.getSubMenu();
            if (submenu1 != null)
            {
                // The off entry covers OFF and any unknown mode.
                int i = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                case ONE_TRACK:
                    i = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    i = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = submenu1.findItem(i);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        // The request code is the kind, mapped to sound type 1, 2 or 4. An empty grantResults,
        // which an interrupted request gives, counts as denied.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtoneType(pendingPermissionType, 1);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtoneType(pendingPermissionType, 2);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtoneType(pendingPermissionType, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending pair is cleared in every case, including codes handed to the base class.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Returning to the screen refreshes an expandable list: EXPANDED status expands again,
        // SAVED reloads a list up to a day old, and other statuses do nothing.
        if (playlistIsExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus playliststatus = Audio452580_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            if (playliststatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The keys mirror the ones onCreate reads back.
        if (pendingTrackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the box is showing; otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressShowing);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted blocks a second bind while the first is still connecting, and onStop
        // resets both flags. BIND_AUTO_CREATE makes binding also create the service.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("com.garlevel.abdulwadood.hanif.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside it; its connection opens the cache files.
        if (!cacheServiceBound)
            bindService(new Intent("com.garlevel.abdulwadood.hanif.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered once per start; onStop unregisters it and sets it to null,
        // so the next start registers a new one.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.garlevel.abdulwadood.hanif.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.garlevel.abdulwadood.hanif.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.garlevel.abdulwadood.hanif.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.garlevel.abdulwadood.hanif.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.garlevel.abdulwadood.hanif.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.garlevel.abdulwadood.hanif.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.garlevel.abdulwadood.hanif.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter1);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
            }
        }
        // Draws the bar from what is known now; before the service connects this is the no-track
        // state, and onServiceConnected draws again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is saved on the way out unless the manager is saving or expanding it.
        if (playlistIsExpandable && !Audio452580_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // The pass is cancelled first and stops at its next row check.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still in flight, since every bindService call needs a
        // matching unbindService.
        if (serviceBound || serviceStarted)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached view references are dropped so later calls look them up again with findViewById.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int profileTextColor)
    {
        // -1 means no title color, so the controls keep their layout background.
        if (titleTextColor != -1)
        {
            controlsColor = titleTextColor;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(profileTextColor);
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
     * With -1 the accent comes from the toolbar theme; if that theme attribute does not resolve,
     * activeColor keeps its earlier value. The inactive color is derived from the active one and
     * is used only for the shuffle and repeat icons.
     */
    private void applyThemeColors(int i)
    {
        if (i == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                i = ThemeUtils.resolveAccentColor(ThemeUtils.obtainThemedContext(this, themeId));
                activeColor = i;
            }
        } else
        {
            activeColor = i;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainThemedContext(this, themeId), activeColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView)findViewById(R.id.track_title);
        if (textview != null)
        {
            textview.setTextColor(activeColor);
        }
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if (textview1 != null)
        {
            textview1.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview2 = (TextView)findViewById(R.id.time_total);
        if (textview2 != null)
        {
            textview2.setTextColor(activeColor);
        }
    }

    private boolean cacheFileExists(String s)
    {
        // An unbound cache service or a null or empty name gives false without touching the file
        // system.
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getCacheFilePath(s)).exists();
    }

    private void expandPlaylist()
    {
        // An empty list with the same store name, id and modes is installed as the manager's
        // current playlist before the EXPAND command. The extras name the four resource arrays and
        // the playlist file and ask for a save after expanding.
        Intent intent = new Intent("com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio452580_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.storeName = "Audio452580/playlist_875730_391844_452580";
        playlistbuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistbuilder.playlistMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.playlistId = getClass().getName();
        Audio452580_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452580_track_files);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452580_track_titles);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio452580_track_descriptions);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452580_track_types);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME", "Audio452580_playlist.json");
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void fillTrackInfo(AudioItem item, MediaInfo info)
    {
        String s1;
        // Stream info fills the title and a five-line block: status, current and unique
        // listeners, peak, max and bitrate. A song title, when present, follows the item title
        // after a blank line (two line separators). Artist, album and year are always cleared.
        if (info != null && info != MediaInfo.empty())
        {
            String s = System.getProperty("line.separator");
            // Example: item title "Radio" with now-playing "Song" gives "Radio", a blank line,
            // then "Song".
            trackInfoTitle = info.getNowPlaying().length() > 0 ? item.title + s + s + info.getNowPlaying() : item.title;
            s1 = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(s)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(s)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(s)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            s1 = "";
        }
        trackInfoShoutcast = s1;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item whether or not stream info was found.
        trackInfoDescription = item.description;
    }

    /**
     * Named store for the repeat and shuffle modes. It is a different file from the per-activity
     * store from getPreferences(MODE_PRIVATE), which holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences("com.garlevel.abdulwadood.hanif.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name with OFF as default; valueOf throws if the stored name is not a
     * RepeatMode constant. The playlist, service and OFF fallbacks apply only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getPreferences();
        Playlist.RepeatMode repeatmode;
        if (sharedpreferences != null)
        {
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else
        {
            repeatmode = null;
        }
        if (repeatmode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    private Playlist.PlaylistMode getShuffleMode()
    {
        // Same pattern as getRepeatMode, with SEQUENTIAL as default and fallback.
        SharedPreferences sharedpreferences = getPreferences();
        Playlist.PlaylistMode playlistmode;
        if (sharedpreferences != null)
        {
            playlistmode = Playlist.PlaylistMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else
        {
            playlistmode = null;
        }
        if (playlistmode == null)
        {
            if (playlist != null)
            {
                return playlist.playlistMode;
            }
            if (audioService != null)
            {
                return audioService.getPlaylistMode();
            }
            playlistmode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playlistmode;
    }

    private void hideRefreshProgress()
    {
        // Removing the action view brings the refresh icon back, and the flag is cleared so a menu
        // rebuild does not show the spinner again.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressShowing = false;
    }

    /**
     * maxAge is the max age in milliseconds passed to the manager. PlaylistManagerReceiver handles the
     * answer.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.action.LOAD", null, this, Audio452580_PlaylistManager.class);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME", "Audio452580_playlist.json");
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void playTrackAt(int newTrackIndex)
    {
        if (playlist != null)
        {
            // The current index is set first so the adapter and the service agree on the row.
            playlist.setCurrentIndex(newTrackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that index and the service object
        // exists; otherwise only the list's index moves.
        if ((adapter != null ? (AudioItem)adapter.getItem(newTrackIndex) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garlevel.abdulwadood.hanif.extra.TRACK_INDEX", newTrackIndex);
            startService(intent);
            // Dropping the title view makes refreshPlaybackUi take the title from the service,
            // since it does so whenever trackTitleView is null.
            trackTitleView = null;
            // Before the service is bound, the play intent is also used to bind, and
            // onServiceConnected redraws the bar.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is installed the first time; later calls swap in the current list.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio452580));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistadapter != null)
            {
                playlistadapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            // Scrolls back to the first fully visible row stored by savePlaylistState in the
            // per-activity preferences.
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(i);
            }
        }
        if (playlist != null && audioService != null)
        {
            boolean flag;
            if (pendingTrackIndex >= 0)
            {
                flag = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track plays when the service is stopped, or paused on another list;
                // a playing service, or one paused on this list, is left alone. The request is
                // cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                {
                    playTrackAt(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else
            if (autoPlayPending)
            {
                flag = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                {
                    playTrackAt(0);
                }
            } else
            {
                // With nothing requested, autoPlayPending is left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void refreshPlaybackUi()
    {
        // Looked up again on each call because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title comes from the service only when nothing is shown yet or the bar shows
                // the no-track text, so an error message set earlier stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getTitle());
                }
                int i = audioService.getPosition();
                String s;
                if (i != -1)
                {
                    seekBar.setProgress(i);
                    s = TimeFormatter.format(i);
                } else
                {
                    seekBar.setProgress(0);
                    s = "0:00";
                }
                setCurrentTimeText(s);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // The position updater is started only while playing; it stops itself once
                // playback stops.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            } else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek, and only while the service still holds this
                    // list; the elapsed text follows the drag either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }

            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // The service is not on this list: the bar is disabled and zeroed, the title shows
        // no-track, the blink stops and the rows are redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.garlevel.abdulwadood.hanif.Audio452580.PlaylistManager.action.SAVE", null, this, Audio452580_PlaylistManager.class);
        intent.putExtra("com.garlevel.abdulwadood.hanif.PlaylistManager.extra.FILENAME", "Audio452580_playlist.json");
        // This screen's list becomes the manager's current playlist before SAVE, so that is the
        // list the manager is given.
        Audio452580_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, in which case 0 is stored.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
            {
                i = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", i);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String s)
    {
        // The view is looked up once and cached; onStop does not clear this cache.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(s);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        // The order is service, local list, icon, stored preference, then the toast; a null or
        // empty s, as from the menu items, shows no toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPreferences();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode playlistmode, String s)
    {
        if (playlist != null)
        {
            playlist.playlistMode = playlistmode;
            // Turning shuffle on reshuffles the local list right away.
            if (playlistmode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = playlistmode;
            if (playlistmode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean flag;
                if (playlist != null)
                {
                    // The service's list is reshuffled only when hasSameOrder reports that its
                    // order differs from this screen's list.
                    flag = !servicePlaylist.hasSameOrder(playlist);
                } else
                {
                    flag = true;
                }
                if (flag)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistmode);
        SharedPreferences sharedpreferences = getPreferences();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    private void setTotalTimeText(String s)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(s);
        }
    }

    private void setTrackTitle(String s)
    {
        // statusText is recorded even when the view is missing, so it is saved across recreation
        // and compared with the no-track text elsewhere.
        statusText = s;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    private void showRefreshProgress()
    {
        boolean flag;
        // With the menu item present the spinner shows now and the flag is false; without it the
        // flag stays true so onCreateOptionsMenu shows the spinner once the item exists.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            flag = false;
        } else
        {
            flag = true;
        }
        refreshProgressShowing = flag;
    }

    void showTrackInfo(final AudioItem item, final MediaInfo minfo)
    {
        // May be called from a fetch callback; the task state is cleared at once and the dialog
        // work is posted to the handler.
        currentTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, minfo);
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog(2) because onPrepareDialog fills the box
                    // only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void stopTitleBlink()
    {
        // The view is made visible after stopping, so it cannot stay hidden in the off phase;
        // nothing happens before the view is cached.
        if (titleBlinker != null && timeCurrentView != null)
        {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Moves the service onto the given playlist, keeping its current track when the lists match.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isLoggingEnabled();
                // When the service's list does not match this screen's list it must at least be
                // the same playlist, or the service is left alone. The current track is then found
                // again: the service's index if it still points at the service's current item,
                // else a search of the new list by item and then by uri.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new list before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean flag)
    {
        int i;
        // Pause shows only while playing this list, and exactly one of the two buttons is visible.
        if (flag && isPlayingThisPlaylist())
        {
            i = 1;
        } else
        {
            i = 0;
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (i != 0)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
           pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (i != 0)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            int i;
            // OFF uses the plain icon in the inactive color, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the plain icon in the active color; the SRC_IN filter set after the
            // switch replaces any filter set inside it.
            switch (repeatmode)
            {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                i = inactiveColor;
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                i = activeColor;
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                i = activeColor;
                break;

            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIcon.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode playlistmode)
    {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
        {
            int i;
            // SEQUENTIAL shows the shuffle icon in the inactive color, and SHUFFLE only recolors
            // the current icon with the active color.
            switch (playlistmode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                i = inactiveColor;
                break;

            case SHUFFLE:
                i = activeColor;
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imagebutton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onTrackClick(int i)
    {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (i < 0)
        {
            return;
        } else
        {
            playTrackAt(i);
            getEventPrefix();
            getActivityTitleForAnalytics();
            return;
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextmenu, int i)
    {
        // An invalid index adds no items, so no menu appears.
        if (playlist == null || !playlist.isValidIndex(i))
        {
            return;
        }
        AudioItem audioItem = playlist.getItem(i);
        if (audioItem != null)
        {
            // The track info entry exists only when the item is found.
            contextmenu.setHeaderTitle(audioItem.title);
            contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
        } else
        {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a phone radio, the same check setAsRingtoneType makes.
        if (ringtoneAllowed && hasTelephony())
        {
            contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
        // Playback groups: 14 plays any other row and 15 the current row (this list's current
        // track in the service), where pause (16) replaces it while it plays; stop (17) applies to
        // the current row, restart (18) to it or, with the cache service bound, to any row.
        boolean current = isPlayingThisPlaylist() && playlist.isPlayingIndex(i);
        if (current && audioService.isPlaying())
            contextmenu.add(16, i, 0, R.string.audio_context_menu_pause);
        else
            contextmenu.add(current ? 15 : 14, i, 0, R.string.audio_context_menu_play);
        if (current)
            contextmenu.add(17, i, 0, R.string.audio_context_menu_stop);
        if (audioService != null && (current || audioCacheService != null))
            contextmenu.add(18, i, 0, R.string.audio_context_menu_restart);
        // Cache groups: download and play (11) and download (12) for cacheable files only, cancel
        // (13) while a download is pending, and delete (19) for a downloaded file.
        if (audioItem != null && audioItem.isSupported() && !audioItem.type.isStream())
        {
            contextmenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
            contextmenu.add(12, i, 0, R.string.audio_context_menu_download);
        }
        if (audioCacheService != null && audioItem != null && audioCacheService.isPending(audioItem.uri))
            contextmenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
        if (audioCacheService != null && audioItem != null && audioCacheService.isDownloaded(audioItem.uri))
            contextmenu.add(19, i, 0, R.string.audio_context_menu_delete);
    }
}
