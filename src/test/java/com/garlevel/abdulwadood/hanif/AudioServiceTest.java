/*
 * Drives AudioService through intents the way a screen would, using playlists whose remote tracks
 * are served by a StandInServer over a temporary folder and given one-second durations in the
 * shadow media player. Each test sends an action with onStartCommand and then runs the main
 * looper, so queued player callbacks and state broadcasts arrive before any assertion. A receiver
 * registered in setUp collects every broadcast state name into a list, which lets a test check the
 * exact sequence. The end of a track is simulated by advancing the looper clock just past that
 * one-second duration.
 */
package com.garlevel.abdulwadood.hanif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Rule public TemporaryFolder web = new TemporaryFolder();
    private StandInServer server;
    private AudioService service;
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(web.getRoot());
        server.start(0);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Adding CATEGORY_DEFAULT lets state broadcasts that carry that category match, as well as
        // those that carry none.
        IntentFilter filter = new IntentFilter("com.garlevel.abdulwadood.hanif.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each delivery appends the state name in arrival order; the list is an instance
                // field, so it starts empty for every test.
                states.add(intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.STATE"));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Teardown runs in the reverse order of setUp: the service is destroyed first, while its
        // track URLs can still be reached, and the server is stopped after it.
        service.onDestroy();
        server.stop();
    }

    /** n remote tracks of one second each, handed to the service as a screen does. */
    private Playlist playlist(int n, Playlist.PlaylistMode mode, Playlist.RepeatMode repeat) {
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = server.url(i + ".mp3");
            titles[i] = "Track " + i;
            types[i] = "remote";
            // Registers each URL with a 1000 ms duration and no preparation delay, which
            // endOfTrack's 1001 ms step relies on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio451248", "Recitations");
        builder.playlistMode = mode;
        builder.repeatMode = repeat;
        // The titles array is passed twice, once as titles and once in the following slot, and
        // every track type is "remote".
        Playlist playlist = builder.addTracks(files, titles, titles, types).build();
        service.setPlaylist(playlist);
        return playlist;
    }

    private void send(String action, int index) {
        // The index extra picks the track for a play action; the tests send -1 with every other
        // action, and startId is always 1.
        service.onStartCommand(new Intent(action).putExtra("com.garlevel.abdulwadood.hanif.extra.TRACK_INDEX", index), 0, 1);
        // Idling runs what the command posted to the main looper, including LocalBroadcastManager
        // deliveries, which are posted there rather than sent inline.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void endOfTrack() {
        // This is one millisecond past the 1000 ms track length, so the shadow player reports the
        // track's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    @Test
    public void playsPausesResumesAndStopsWithStateBroadcasts() {
        Playlist playlist = playlist(3, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", service.getTitle());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped() && !service.hasTrack());
        // The second Playing follows Paused directly, so resuming a paused track is expected to
        // broadcast no second Preparing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
    }

    @Test
    public void movesNextAndBackByRepeatMode() {
        Playlist playlist = playlist(3, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        // With repeat OFF, the previous action on the first track stays on index 0.
        send(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        endOfTrack();
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        // From index 1, the first next reaches index 2 and the second runs past the end, which
        // with repeat OFF stops playback.
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // With ALL_TRACKS, next from the last index wraps to 0, and previous from 0 wraps back to
        // 2.
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPrevAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays index 2 when it ends, yet the previous action below still moves to
        // index 1.
        endOfTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPrevAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistPlaysEveryTrackOnceInItsOwnOrder() {
        Playlist playlist = playlist(10, Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 0);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            send(service.getNextAction(), -1);
            played.add(playlist.getCurrentIndex());
        }
        // Starting at index 0 over ten tracks, ten nexts must hit ten distinct indexes and end on
        // 0. So the shuffled order visits the other nine once each before it wraps back to the
        // starting track. The last check rules out plain sequential order.
        assertEquals(10, new HashSet<>(played).size());
        assertEquals(0, (int) played.get(9));
        assertNotEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 0), played);
    }
}
