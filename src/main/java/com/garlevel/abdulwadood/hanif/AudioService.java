package com.garlevel.abdulwadood.hanif;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer, following its order and repeat mode and keeping its current
 * index and playerState up to date. Screens bind to it (ServiceBinder) and start it with the
 * PLAY, PAUSE, STOP, PREV and NEXT actions; it reports through local broadcasts.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.garlevel.abdulwadood.hanif.audio.action.";
    private static final String BROADCAST = "com.garlevel.abdulwadood.hanif.broadcast.";
    private static final String EXTRA = "com.garlevel.abdulwadood.hanif.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the static hooks the playlist managers call. */
    private static volatile AudioService running;

    /** Where (ms) the next track starts; cleared once it has. */
    public int startIndex;
    private boolean autoStart;
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlaying = "";
    /** A PLAY for another screen's playlist waits here until the manager has loaded that playlist. */
    private String waitingPlaylistId;
    private int waitingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        running = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) playCurrent(); else stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * TRACK_INDEX -1 means the current track, or the first. A PLAYLIST_ID other than this
     * playlist's sends PLAYLIST_LOAD_INTENT and plays once onPlaylistLoaded brings that playlist.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            waitingPlaylistId = id;
            waitingIndex = index;
            autoStart = true;
            String title = intent.getStringExtra(EXTRA + "TITLE");
            if (title != null) setNowPlaying(title);
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            try {
                if (load != null) load.send();
            } catch (PendingIntent.CanceledException e) {
                broadcastError(e.toString());
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) return;
        if (index == -1) index = Math.max(playlist.getCurrentIndex(), 0);
        if (player != null && state != PlayerState.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // The track asked for is already loaded: resume it rather than start it again.
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /** Starts the playlist's current track: an asset through openFd of folder/uri, otherwise its URL. */
    private void playCurrent() {
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(mp -> {
            if (startIndex > 0) mp.seekTo(startIndex);
            startIndex = 0;
            mp.start();
            setState(PlayerState.Playing);
        });
        player.setOnCompletionListener(mp -> {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) playCurrent(); else stop();
        });
        player.setOnErrorListener((mp, what, extra) -> {
            broadcastError(getString(R.string.error_playing_track, what, extra));
            stop();
            return true;
        });
        try {
            if (item.isLocal()) {
                String path = playlist.folder != null && !playlist.folder.isEmpty() ? playlist.folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            broadcastError(e.toString());
            stop();
            return;
        }
        setNowPlaying(item.title != null ? item.title : item.uri);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        setNowPlaying("");
        setState(PlayerState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Tapping it reopens the owning screen, whose class name is the playlist id. */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlaying)
                .setContentText(playlist.title != null ? playlist.title : getString(R.string.app_name))
                .setOngoing(true);
        if (playlist.id != null) {
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) playlist.playerState = state;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void setNowPlaying(String text) {
        nowPlaying = text;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Called by a playlist manager's worker thread when it has loaded a playlist. */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running;
        if (service == null || loaded == null) return;
        service.handler.post(() -> {
            if (service.autoStart && loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
                service.autoStart = false;
                service.waitingPlaylistId = null;
                service.setPlaylist(loaded);
                service.play(service.waitingIndex);
            }
        });
    }

    /** Called by a playlist manager's worker thread with the playlist it has just expanded. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** Whether the service starts a waiting playlist by itself; a screen's own command clears it. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** The service shares this instance with the screen. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public PlayerState getState() {
        return state;
    }

    /** A track is loaded, so duration and position mean something. */
    public boolean hasTrack() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    /** In ms; -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    /** The now-playing text, or R.string.no_track. */
    public String getTitle() {
        return nowPlaying.isEmpty() ? getString(R.string.no_track) : nowPlaying;
    }

    public AudioItem getCurrentItem() {
        return state == PlayerState.Stopped ? null : currentItem;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** Idle: nothing is being played, so a screen may start its own autoplay. */
    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        return state != PlayerState.Stopped && currentItem != null && currentItem.isRemote();
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }
}
