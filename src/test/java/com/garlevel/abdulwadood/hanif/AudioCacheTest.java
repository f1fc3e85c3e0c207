/*
 * Exercises AudioCacheService through its start intents and binder methods, downloading from a
 * local server that serves files from a temporary folder. setUp writes 100000 seeded random bytes,
 * 1 MiB of zeros and a small HTML page to that folder, starts the server on a free port and
 * records every AudioCache broadcast in sent. cacheService() fetches the service and also
 * snapshots the download notification on each PROGRESS broadcast. pump() delivers started intents
 * with increasing start ids, and waitFor pumps, then checks, until a condition holds or 15 seconds
 * pass.
 */
package com.garlevel.abdulwadood.hanif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.garlevel.abdulwadood.hanif.CacheItem.CacheState;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio cache through AudioCacheService's intents and binder methods, downloading from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes for the service's action names, its broadcast names and its extra keys; tests
     * append the suffix, for example ACTION + "DOWNLOAD".
     */
    private static final String ACTION = "com.garlevel.abdulwadood.hanif.AudioCache.action.";
    private static final String BROADCAST = "com.garlevel.abdulwadood.hanif.AudioCache.broadcast.";
    private static final String X = "com.garlevel.abdulwadood.hanif.extra.";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
    /** The services the "system" has running, by class name; pump() hands them their started intents. */
    private final RunningServices services = new RunningServices();
    /**
     * Broadcasts in arrival order; sent(action) searches from the newest.
     */
    private final List<Intent> sent = new ArrayList<>();
    /**
     * One copy of the download notification per PROGRESS broadcast, so the last entry shows the
     * final progress.
     */
    private final List<Notification> progressShown = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    private final BroadcastReceiver progressWatcher = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressShown.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification));
        }
    };
    private StandInServer server;
    private byte[] track;
    /**
     * Incremented for each delivered intent, so ids run 1, 2, 3 across the whole test, as the
     * system would assign them.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        track = new byte[100_000];
        // Seed 1 makes the bytes the same on every run; the download is compared with them byte
        // for byte.
        new Random(1).nextBytes(track);
        Files.write(folder.newFile("a.mp3").toPath(), track);
        // 1 << 20 is 1,048,576 zero bytes.
        Files.write(folder.newFile("big.mp3").toPath(), new byte[1 << 20]);
        Files.write(folder.newFile("page.html").toPath(), "<html></html>".getBytes());
        server = new StandInServer(folder.getRoot());
        // Port 0 lets the system pick a free port; server.url builds addresses on it.
        server.start(0);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"})
            filter.addAction(BROADCAST + action);
        // Broadcasts carrying CATEGORY_DEFAULT match only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() throws Exception {
        services.destroyAll();
        broadcasts.unregisterReceiver(recorder);
        broadcasts.unregisterReceiver(progressWatcher);
        server.stop();
    }

    private AudioCacheService cacheService() throws Exception {
        AudioCacheService service = (AudioCacheService) services.get(AudioCacheService.class.getName());
        // registered after the service's own receiver, so it sees the notification that PROGRESS posted
        IntentFilter filter = new IntentFilter("com.garlevel.abdulwadood.hanif.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(progressWatcher, filter);
        return service;
    }

    /** Acts as the system: delivers every started-service intent, then runs the main looper. */
    private void pump() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            services.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            // Pumping before the first check delivers an intent that was started just before
            // waitFor.
            pump();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private Intent sent(String action) {
        // Newest first, so an action sent more than once yields its latest intent.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (sent.get(i).getAction().equals(BROADCAST + action)) return sent.get(i);
        return null;
    }

    private Intent request(String action, String fromUri) {
        // Explicit intents name the service class, so pump() can route them by component.
        return new Intent(ACTION + action).setClass(app, AudioCacheService.class).putExtra(X + "FROM_URI", fromUri);
    }

    @Test
    public void downloadFillsTheCacheShowsProgressAutoplaysAndIsNotFetchedTwice() throws Exception {
        AudioCacheService cache = cacheService();
        String uri = server.url("a.mp3");
        // The autoplay intent is a broadcast with the made-up action "test.PLAY"; the test later
        // looks for that action among the sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(request("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        waitFor(() -> sent("DOWNLOADED") != null);

        String path = sent("DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertEquals(cache.getPath(uri), path);
        assertEquals(cache.getCacheFilePath(cache.getItem(uri).fileName), path);
        // Downloads are stored under files/audio_cache in the app's private files directory.
        assertEquals(new File(app.getFilesDir(), "audio_cache"), new File(path).getParentFile());
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(uri).state);

        Notification shown = progressShown.get(progressShown.size() - 1);
        assertEquals("Downloading", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(new File(path).getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Both max and progress equal track.length (100000), so the last snapshot shows a finished
        // download.
        assertEquals(track.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(track.length, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));

        // A second request for a cached uri answers ALREADY_IN_CACHE with the same path, starts no
        // further service and leaves the foreground state stopped.
        app.startService(request("DOWNLOAD", uri));
        pump();
        assertEquals(path, sent("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(app).getNextStartedService() == null);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelledRejectedOrMissingDownloadsEndWithNothingDownloaded() throws Exception {
        AudioCacheService cache = cacheService();
        String big = server.url("big.mp3"), html = server.url("page.html"), missing = server.url("none.mp3");
        // download() returns true when it accepts a request; the cancel follows at once, while the
        // 1 MiB file is still pending.
        assertTrue(cache.download(big));
        cache.cancelDownload(big);
        assertTrue(cache.download(html));
        assertTrue(cache.download(missing));
        // The expected outcomes: the cancelled file ends CANCELLED, the HTML page ends ERROR
        // because of its content type, and the missing file ends ERROR because of its 404 status.
        waitFor(() -> cache.getItem(big).state == CacheState.CANCELLED
                && cache.getItem(html).state == CacheState.ERROR && cache.getItem(missing).state == CacheState.ERROR);
        for (String uri : new String[] {big, html, missing}) {
            assertFalse(uri, cache.isDownloaded(uri));
            assertFalse(uri, new File(cache.getPath(uri)).exists());
            // Neither the final file nor its ".part" companion may remain after a failure or a
            // cancel.
            assertFalse(uri, new File(cache.getPath(uri) + ".part").exists());
        }
        // Either reason is accepted because the order in which the two failures finish is not
        // fixed.
        assertTrue(sent("ERROR").getStringExtra(X + "FILE").contains("text/html")
                || sent("ERROR").getStringExtra(X + "FILE").contains("404"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        AudioCacheService cache = cacheService();
        String uri = server.url("a.mp3");
        cache.download(uri);
        waitFor(() -> sent("DOWNLOADED") != null);
        String path = cache.getPath(uri);

        app.startService(request("DELETE", uri));
        waitFor(() -> sent("DELETED") != null);
        assertFalse(new File(path).exists());
        assertEquals(path, sent("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(cache.isDownloaded(uri));
        // A deleted entry stays in the cache with state READY instead of being removed.
        assertEquals(CacheState.READY, cache.getItem(uri).state);
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        AudioCacheService first = cacheService();
        String uri = server.url("a.mp3"), paused = "http://127.0.0.1:1/paused.mp3";
        first.download(uri);
        waitFor(() -> sent("DOWNLOADED") != null);
        first.setState(paused, CacheState.PAUSED);
        // SAVE_CACHE writes the current map, including the PAUSED entry that was never downloaded,
        // to the named file.
        app.startService(new Intent(ACTION + "SAVE_CACHE").setClass(app, AudioCacheService.class).putExtra(X + "FILENAME", "saved.json"));
        waitFor(() -> sent("SAVED") != null);
        String path = first.getPath(uri);

        // a new process: the service and the static registry of maps are gone
        services.remove(AudioCacheService.class.getName()).onDestroy();
        // Clearing the registration makes the new service read the file instead of reusing the map
        // held in memory.
        AudioCacheService.setCacheMap("saved.json", null);
        AudioCacheService second = cacheService();
        assertFalse(second.contains(uri));
        app.startService(new Intent(ACTION + "LOAD_CACHE").setClass(app, AudioCacheService.class).putExtra(X + "FILENAME", "saved.json"));
        // LOAD_CACHE registers the map read from the file; openCache then makes it the service's
        // current cache.
        waitFor(() -> AudioCacheService.getCacheMap("saved.json") != null);
        second.openCache("saved.json");

        assertTrue(second.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, second.getItem(uri).state);
        assertEquals(path, second.getPath(uri));
        assertEquals(CacheState.PAUSED, second.getItem(paused).state);
        assertFalse(second.isDownloaded(paused));
    }

    @Test
    public void downloadEndingAfterItsCacheFileWasSwitchedAwayIsRecordedInThatFile() throws Exception {
        AudioCacheService cache = cacheService();
        String uri = server.url("a.mp3");
        // Each openCache switches the current cache file; the download starts under first.json and
        // finishes after the switch to second.json.
        cache.openCache("first.json");
        cache.download(uri);
        cache.openCache("second.json");
        waitFor(() -> sent("DOWNLOADED") != null);
        // The finished download is written to first.json on disk, while the current second.json
        // cache has no entry for it.
        assertTrue(AudioCacheMap.read(app, "first.json").isDownloaded(uri));
        assertEquals(cache.getCacheFilePath(AudioCacheMap.read(app, "first.json").getItem(uri).fileName),
                sent("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertFalse(cache.contains(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void mergeCacheFoldsAnotherFileInDeletesItAndSkipsItAfterwards() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setState("http://127.0.0.1:1/other.mp3", CacheState.QUEUED);
        other.write(app, "other.json");
        AudioCacheService cache = cacheService();
        cache.setState("http://127.0.0.1:1/mine.mp3", CacheState.PAUSED);
        // Merging adds the other file's entries next to the existing ones, then deletes that file;
        // the wait covers both the LOADED broadcast and the deletion.
        cache.mergeCache("other.json");
        waitFor(() -> sent("LOADED") != null && !app.getFileStreamPath("other.json").exists());
        assertEquals(CacheState.QUEUED, cache.getItem("http://127.0.0.1:1/other.mp3").state);
        assertEquals(CacheState.PAUSED, cache.getItem("http://127.0.0.1:1/mine.mp3").state);

        // With the file gone, a second merge starts no service.
        cache.mergeCache("other.json");
        assertTrue(shadowOf(app).getNextStartedService() == null);
    }
}
