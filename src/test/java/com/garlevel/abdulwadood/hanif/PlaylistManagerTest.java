/*
 * Tests how the Audio451248 playlist manager handles its intents against a StandInServer:
 * expanding a feed plus an asset into a playlist, saving it, loading it back fresh or stale,
 * failing on a missing feed, and cancelling. Intents are delivered by calling onHandleIntent
 * directly, either on the test thread or on a separate thread when a cancel must arrive during a
 * request. Each run's outcome is read back through readStatus, and the resulting playlist through
 * the manager's static getLoadedPlaylist. Other tests check that an AudioService asked to play a
 * playlist id before it exists plays from the expanded list, and that a second manager class ends
 * a pre-cancelled expansion with one error broadcast.
 */
package com.garlevel.abdulwadood.hanif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P is the prefix of this manager's action names, and X is the prefix of the extras it reads.
     */
    private static final String P = "com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager.";
    private static final String X = "com.garlevel.abdulwadood.hanif.PlaylistManager.extra.";
    private static final String FILE = "Audio451248_playlist.json";

    @Rule public TemporaryFolder web = new TemporaryFolder();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(web.getRoot());
        server.start(0);
        // The feed holds two audio enclosures around an image one, and the expansion test expects
        // only the two audio items, in feed order.
        Files.write(new File(web.getRoot(), "feed.xml").toPath(), ("<rss><channel><title>Feed</title>"
                + "<item><title>One</title><description>First</description><enclosure url=\"" + server.url("1.mp3") + "\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Cover</title><enclosure url=\"" + server.url("c.png") + "\" type=\"image/png\"/></item>"
                + "<item><title>Two</title><enclosure url=\"" + server.url("2.mp3") + "\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** The manager as a screen starts it, reading the track arrays the EXPAND intent names (ids 1 to 4). */
    private static Audio451248_PlaylistManager manager(String[]... arrays) {
        // Overriding getResources lets the test supply the track arrays. getStringArray maps
        // resource id 1 to arrays[0] and so on up to id 4 to arrays[3]; any other id would fall
        // outside the varargs array.
        Audio451248_PlaylistManager manager = new Audio451248_PlaylistManager() {
            @Override
            public Resources getResources() {
                Resources r = super.getResources();
                return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return arrays[id - 1];
                    }
                };
            }
        };
        // ServiceController.create attaches the context and calls onCreate without handling any
        // intent, so the test decides when each intent is handled.
        ServiceController.of(manager, null).create();
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(manager);
        shell.storeName = "Audio451248/tracks";
        shell.playlistId = "Audio451248";
        // A shell playlist that carries only a store name and an id is set as the loaded playlist
        // before expansion, and the tests expect the expanded and reloaded playlists to keep its
        // folder.
        Audio451248_PlaylistManager.setLoadedPlaylist(shell.build());
        return manager;
    }

    private static Intent expand() {
        // Ids 1 to 4 name the files, titles, descriptions and track types, in the order manager()
        // receives them; SAVE_AFTER_EXPANDING asks the run to write FILE.
        return new Intent(P + "action.EXPAND").putExtra(X + "FILES_RES_ID", 1).putExtra(X + "TITLES_RES_ID", 2)
                .putExtra(X + "DESCRIPTIONS_RES_ID", 3).putExtra(X + "TRACK_TYPES_RES_ID", 4)
                .putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsAFeedSavesAndLoadsItFreshOrStale() {
        // The first entry is a feed whose items supply their own titles and descriptions, so its
        // title and description are blank; the second entry is a local asset with a fixed title.
        Audio451248_PlaylistManager manager = manager(new String[] {server.url("feed.xml"), "intro.mp3"},
                new String[] {"", "Intro"}, new String[] {"", ""}, new String[] {"feed", "asset"});

        manager.onHandleIntent(expand());
        assertEquals(PlaylistStatus.SAVED, Audio451248_PlaylistManager.readStatus(manager));
        Playlist expanded = Audio451248_PlaylistManager.getLoadedPlaylist();
        // There are three items: One and Two from the feed, with the image item skipped, then the
        // intro asset last.
        assertEquals(3, expanded.size());
        assertEquals("One", expanded.getItem(0).title);
        assertEquals(server.url("2.mp3"), expanded.getItem(1).uri);
        assertTrue(expanded.getItem(1).isRemote());
        assertTrue(expanded.getItem(2).isLocal());
        assertEquals("Audio451248/tracks", expanded.folder);
        File saved = manager.getFileStreamPath(FILE);
        assertTrue(saved.isFile());

        manager.onHandleIntent(new Intent(P + "action.LOAD").putExtra(X + "FILENAME", FILE));
        assertEquals(PlaylistStatus.FRESH, Audio451248_PlaylistManager.readStatus(manager));
        Playlist loaded = Audio451248_PlaylistManager.getLoadedPlaylist();
        // The load builds a new Playlist object that must match the saved one, including feed
        // descriptions and the folder.
        assertTrue(loaded != expanded && loaded.matches(expanded));
        assertEquals("First", loaded.getItem(0).description);
        assertEquals("Audio451248/tracks", loaded.folder);

        // Backdating the saved file by 25 hours turns the same load from FRESH into STALE.
        saved.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        manager.onHandleIntent(new Intent(P + "action.LOAD").putExtra(X + "FILENAME", FILE));
        assertEquals(PlaylistStatus.STALE, Audio451248_PlaylistManager.readStatus(manager));
    }

    @Test
    public void missingFileIsNotFoundAndAFeedThatIsNotThereFailsTheExpansion() {
        Audio451248_PlaylistManager manager = manager(new String[] {server.url("gone.xml")},
                new String[] {""}, new String[] {""}, new String[] {"feed"});
        // Nothing has been saved in this test yet, so loading reports NOT_FOUND.
        manager.onHandleIntent(new Intent(P + "action.LOAD").putExtra(X + "FILENAME", FILE));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio451248_PlaylistManager.readStatus(manager));
        // gone.xml is never written to the server folder, so fetching it fails and the expansion
        // reports ERROR_EXPANDING.
        manager.onHandleIntent(expand());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio451248_PlaylistManager.readStatus(manager));
    }

    /** A feed host that takes the request and never answers keeps the expansion waiting until CANCEL. */
    @Test
    public void cancelStopsAnExpansion() throws Exception {
        // Port 0 makes the socket pick a free port, and a backlog of 1 is enough for the single
        // feed request, which it accepts but never answers.
        ServerSocket silentHost = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Audio451248_PlaylistManager manager = manager(
                new String[] {"http://127.0.0.1:" + silentHost.getLocalPort() + "/feed.xml"},
                new String[] {""}, new String[] {""}, new String[] {"feed"});
        // The expansion runs on its own thread, as the service's worker would, because it blocks
        // while waiting for the feed.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand()));
        worker.start();
        // accept returns once the expansion has connected, so the CANCEL below is sent while the
        // request is in flight.
        Socket request = silentHost.accept();
        // CANCEL is delivered through onStartCommand on the test thread while the worker thread is
        // still inside onHandleIntent.
        manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 2);
        // The host goes away too, so the worker ends even if CANCEL came before the socket was open.
        request.close();
        silentHost.close();
        // Waits up to ten seconds; the assertions then require the cancelled status and that no
        // playlist file was saved.
        worker.join(10000);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio451248_PlaylistManager.readStatus(manager));
        assertTrue(!manager.getFileStreamPath(FILE).exists());
    }

    /** A service asked to play this playlist before it existed plays the track of the expanded list. */
    @Test
    public void aServiceWaitingForThePlaylistPlaysTheExpandedOne() {
        // Every data source gets a 1000 ms duration, because the track URLs are not known until
        // the feed has been expanded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // The play request names the playlist id and index 1 before any playlist for that id has
        // been expanded.
        audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra("com.garlevel.abdulwadood.hanif.extra.PLAYLIST_ID",
                "Audio451248").putExtra("com.garlevel.abdulwadood.hanif.extra.TRACK_INDEX", 1), 0, 1);
        manager(new String[] {server.url("feed.xml")}, new String[] {""}, new String[] {""}, new String[] {"feed"})
                .onHandleIntent(expand());
        // Idling lets the service act on the expansion's result, and index 1 of the expanded list
        // is the feed item Two.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Two", audio.getTitle());
        audio.onDestroy();
    }

    /** A CANCEL that comes before the EXPAND is handled ends it cancelled, with one error broadcast. */
    @Test
    public void aCancelAheadOfTheExpandEndsItCancelledOnce() {
        // The action prefix of the second manager class, Audio456174.
        String q = "com.garlevel.abdulwadood.hanif.Audio456174.PlaylistManager.";
        Audio456174_PlaylistManager manager = Robolectric.buildService(Audio456174_PlaylistManager.class).create().get();
        // Its static current playlist is set for this run and set back to null afterwards, so the
        // state does not carry over into other tests.
        Audio456174_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio456174", "Feed").build());
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(q + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the STATUS extra of each ERROR broadcast; that extra uses the same
                // prefix X as the other manager.
                errors.add(intent.getStringExtra(X + "STATUS"));
            }
        };
        LocalBroadcastManager.getInstance(manager).registerReceiver(recorder, filter);
        // CANCEL arrives before any EXPAND is handled, and the EXPAND that follows carries no
        // extras at all.
        manager.onStartCommand(new Intent(q + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(q + "action.EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver is removed after idling, so only broadcasts delivered during this run are
        // counted.
        LocalBroadcastManager.getInstance(manager).unregisterReceiver(recorder);
        Audio456174_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio456174_PlaylistManager.readStatus(manager));
        // Expects exactly one ERROR broadcast, carrying the cancelled status.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
    }
}
