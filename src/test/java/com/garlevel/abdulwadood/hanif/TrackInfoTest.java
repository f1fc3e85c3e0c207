/*
 * Tests three AsyncTasks: MetadataFetchTask reads a stream server's status into a MediaInfo, while
 * LocalInfoTask and AssetInfoTask read a file's tags by path or by file descriptor. Each task
 * reports through a callback that appends to a shared list. run executes a task, waits for its
 * background result and idles the main looper, so the callbacks have been delivered before the
 * list is returned. The stream cases use a StandInServer; the tag cases register data in the
 * shadow MediaMetadataRetriever for each data source the tasks open.
 */
package com.garlevel.abdulwadood.hanif;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Cleared at the start of each run, so it holds only the calls made by the latest task.
     */
    private final List<Object> got = new ArrayList<>();
    private final MetadataFetchTask.MediaCallback streamCallback = new MetadataFetchTask.MediaCallback() {
        // A MediaInfo goes into the list as is, and a status as "url code", so tests can tell the
        // two kinds apart.
        @Override public void onMediaInfo(MediaInfo info) { got.add(info); }
        @Override public void onStatus(String url, int status) { got.add(url + " " + status); }
    };
    /**
     * Tags become "title|artist|album|year", and a null info is stored as null.
     */
    private final TrackInfoCallback tagCallback = info -> got.add(info == null ? null
            : info.title + "|" + info.artist + "|" + info.album + "|" + info.year);

    @SafeVarargs
    private final <P> List<Object> run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        got.clear();
        // get waits up to ten seconds for the background work; onPostExecute is posted to the main
        // looper and runs only on the idle below.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        return got;
    }

    /** Stream status as the stand-in reports it; its song title (the file's name) holds commas. */
    @Test
    public void metadataFetchTaskDeliversTheStreamServersStatus() throws Exception {
        File folder = tmp.newFolder();
        Files.write(new File(folder, "Al-Fatiha, verses 1-7.mp3").toPath(), new byte[2000]);
        StandInServer server = new StandInServer(folder).stream("live", "Al-Fatiha, verses 1-7.mp3", 32, 128);
        server.start(0);
        // Opening the stream and reading one byte makes this test a connected listener while the
        // status is fetched.
        try (InputStream listener = new URL(server.url("live")).openStream()) {
            listener.read();
            MediaInfo info = (MediaInfo) run(new MetadataFetchTask(streamCallback), server.url("live")).get(0);
            // A successful fetch yields exactly one callback, the MediaInfo, and no status call.
            assertEquals(1, got.size());
            // The fields are, in order, current, online, peak, max, unique, bitrate and now
            // playing. The title must come back whole even though it contains commas.
            assertEquals("1 1 1 32 1 128 Al-Fatiha, verses 1-7", info.currentListeners + " " + info.online + " "
                    + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
                    + info.bitrate + " " + info.getNowPlaying());
        } finally {
            server.stop();
        }
    }

    /** A page that isn't the status line is reported (-1) and still ends in empty(); no answer is another code. */
    @Test
    public void badPageOrNoServerGivesStatusThenEmpty() throws Exception {
        File folder = tmp.newFolder();
        Files.write(new File(folder, "7.html").toPath(), "<html><body><h1>Radio</h1><p>On air</p></body></html>".getBytes());
        StandInServer server = new StandInServer(folder);
        server.start(0);
        String url = server.url("live");
        run(new MetadataFetchTask(streamCallback), url);
        // A page that is not the status line gives -1, followed by the shared empty() instance
        // itself, which assertSame checks by identity.
        assertEquals(url + " -1", got.get(0));
        assertSame(MediaInfo.empty(), got.get(1));

        server.stop();
        // With no server at this address the fetch cannot connect, and that is reported as -2.
        String nowhere = "http://127.0.0.1:1/live";
        run(new MetadataFetchTask(streamCallback), nowhere);
        assertEquals(nowhere + " -2", got.get(0));
        assertSame(MediaInfo.empty(), got.get(1));
    }

    @Test
    public void tagTasksDeliverTheFilesTags() throws Exception {
        File file = tmp.newFile("tagged.mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // Metadata is registered both for the file's path and for a descriptor covering the whole
        // file, because LocalInfoTask is given the path and AssetInfoTask the descriptor.
        for (org.robolectric.shadows.util.DataSource source : Arrays.asList(toDataSource(file.getPath()),
                toDataSource(asset.getFileDescriptor(), 0, file.length()))) {
            addMetadata(source, METADATA_KEY_TITLE, "Al-Fatiha");
            addMetadata(source, METADATA_KEY_ARTIST, "Abdul Wadood Hanif");
            addMetadata(source, METADATA_KEY_ALBUM, "Juz Amma");
            addMetadata(source, METADATA_KEY_YEAR, "2009");
        }
        String tags = "Al-Fatiha|Abdul Wadood Hanif|Juz Amma|2009";
        assertEquals(Arrays.asList(tags), run(new LocalInfoTask(tagCallback), file.getPath()));
        assertEquals(Arrays.asList(tags), run(new AssetInfoTask(tagCallback), asset));
    }

    @Test
    public void tagTasksDeliverNullForUntaggedOrMissingFiles() throws Exception {
        File file = tmp.newFile("untagged.mp3");
        String missing = new File(tmp.getRoot(), "missing.mp3").getPath();
        // What the platform's retriever does for a path it can't open.
        addException(toDataSource(missing), new IllegalArgumentException());
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The cast makes asList build a one-element list holding null, rather than treat null as
        // the varargs array.
        List<Object> none = Arrays.asList((Object) null);
        // An empty file with nothing registered yields a null info, and so do the missing path,
        // whose retriever throws, and the asset of the empty file.
        assertEquals(none, run(new LocalInfoTask(tagCallback), file.getPath()));
        assertEquals(none, run(new LocalInfoTask(tagCallback), missing));
        assertEquals(none, run(new AssetInfoTask(tagCallback), asset));
    }
}
