/*
 * Drives the Audio451248 screen end to end under Robolectric, reaching it by clicking the first
 * row of MainActivity's list. Each test's AudioService and AudioCacheService objects are
 * registered as the binders the screen receives from bindService. pump plays the system's part: it
 * delivers started-service intents to those objects and drains the main looper. A test therefore
 * acts, pumps, and then checks both the screen and the service state. waitFor repeats pump until
 * work on other threads lands, and tearDown destroys the screen and the services and clears the
 * static cache map.
 */
package com.garlevel.abdulwadood.hanif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio451248 opened from the start screen, with its services run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Audio451248Test {
    /**
     * Its root becomes the server's file directory in the download test.
     */
    @Rule public TemporaryFolder web = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setUp and pump both look services up here by class name, so bound binders and started
     * intents reach the same objects the tests inspect.
     */
    private final RunningServices services = new RunningServices();
    private ActivityController<Audio451248> controller;
    private Audio451248 screen;
    private AudioService audio;
    /** Robolectric lists bindService intents among the started ones; this one has no action to start. */
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    @Before
    public void setUp() {
        // Every data source reports a 1000 ms duration with no preparation delay. That is why a
        // playing track shows 0:01 and the seek bar's max is 1000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audio = (AudioService) services.get(AudioService.class.getName());
        Service cache = services.get(AudioCacheService.class.getName());
        // Binding AudioService hands the screen this instance's own binder, so whatever the screen
        // does shows up on audio.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // The cache service is registered for the cacheBind intent rather than by component name
        // alone.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), cache.onBind(null));
    }

    /** Nothing of this test may stay registered with the process-wide LocalBroadcastManager or the static cache maps. */
    @After
    public void tearDown() {
        // Runs only when a test opened the screen, and takes it through the activity's exit
        // lifecycle in order.
        if (controller != null) controller.pause().stop().destroy();
        services.destroyAll();
        AudioCacheService.setCacheMap("audio_cache.dat", null);
    }

    /** Acts as the system: hands every started-service intent to its service, then runs the main looper. */
    private void pump() {
        // Runs posted main-thread work first, because that work may be what starts services.
        shadowOf(Looper.getMainLooper()).idle();
        // The update step idles the looper after each intent, since a service's reaction can post
        // work or start further services. The loop ends once no started intent is left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            // continue still runs the update step, so the looper idles after a skipped bind intent
            // too.
            if (i.filterEquals(cacheBind)) continue;
            Service s = services.get(i.getComponent().getClassName());
            // The IntentService's handler is called directly on this thread, so the ringtone work
            // is finished when pump returns. Other services get onStartCommand with flags 0 and
            // start id 1.
            if (s instanceof SetRingtoneService) ((SetRingtoneService) s).onHandleIntent(i);
            else s.onStartCommand(i, 0, 1);
        }
    }

    private void open(String extra, int value) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Clicking the first row started the playlist screen. Its intent is reused, so the screen
        // opens exactly as the start screen asked.
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (extra != null) intent.putExtra(extra, value);
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(Audio451248.class, intent).setup();
        screen = controller.get();
        pump();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int row) {
        list().getChildAt(row).performClick();
        pump();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    /** Builds a row's track menu as a long press does and picks the group's entry; false when it isn't offered. */
    private boolean trackMenu(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu runs the row's listener, which goes through the adapter to the
        // screen's menu code, filling the menu as a long press would.
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) return screen.onContextItemSelected(menu.getItem(i));
        return false;
    }

    private String sharedText() {
        // Pops the next started activity, so each call checks a new share.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    @Test
    public void showsItsTitleAndTracksAndPlaysATappedTrack() {
        open(null, 0);
        assertEquals("Recitations 1", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // All three asset tracks are laid out as rows.
        assertEquals(3, list().getChildCount());
        assertEquals("Second Track", ((TextView) list().getChildAt(1).findViewById(R.id.title)).getText().toString());

        list().getChildAt(1).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals("Second Track", text(R.id.track_title));
        // 1000 ms is 1 second, shown as 0 minutes and 01 seconds.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // While playing, only the pause control shows.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // The toolbar's Up arrow goes back to the start screen.
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void controlsAndTheStopMenuActOnPlayback() {
        open(null, 0);
        tap(0);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals("Second Track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly, with fromUser true, as a user drag to 500 ms would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        pump();
        assertEquals(500, audio.getPosition());
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchWithTheirToastAndOutliveARestart() {
        open(null, 0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylistMode());
        // From off, the indicator goes to repeating the current track. The menu then picks all
        // tracks, and the next indicator click after that turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // The new screen has to read both modes back from state that outlives the destroyed
        // activity.
        controller.pause().stop().destroy();
        open(null, 0);
        Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheNowPlayingOrTheTrackTextAndGoToCurrentTrackToasts() {
        open(null, 0);
        tap(0);
        menu(R.id.share);
        assertEquals("Listening to First Track", sharedText());
        // Row 2's share entry shares that row's title, not the playing track's.
        assertTrue(trackMenu(2, 4));
        assertEquals("Listening to Third Track", sharedText());
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    /** Write-settings screen, then the storage permission, then SetRingtoneService sets the ringtone. */
    @Test
    public void setAsRingtoneGoesThroughItsPermissionSteps() {
        // External storage must read as mounted for the ringtone steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With WRITE_SETTINGS ignored, the screen first shows a dialog and then sends the user to
        // the system's write-settings page.
        writeSettings(AppOpsManager.MODE_IGNORED);
        open(null, 0);
        assertTrue(trackMenu(0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The app-op is now allowed, so returning from settings moves on to the storage permission
        // request with code 1.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is fed to the handler by hand, and the following pump runs SetRingtoneService
        // synchronously.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        // A set default shows the service got through the copy, the MediaStore insert and
        // setActualDefaultRingtoneUri.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void trackInfoShowsTheTaggedTracksTitleArtistAlbumAndYear() throws Exception {
        // Asset descriptors become keys of asset@ plus their start offset, so tags can be pinned
        // to one asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Builds the first track's key from the asset's real start offset.
        DataSource tagged = DataSource.toDataSource("asset@"
                + app.getAssets().openFd("Audio451248/playlist_875730_391844_451248/track1.mp3").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(tagged, android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, "First Track");
        ShadowMediaMetadataRetriever.addMetadata(tagged, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Reciter");
        ShadowMediaMetadataRetriever.addMetadata(tagged, android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        open(null, 0);
        assertTrue(trackMenu(0, 6));
        // The tags are read off the main thread, so the dialog appears only after some pumping.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] shown = {"First Track", "Placeholder Reciter", "Placeholder Album", "2018"};
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text};
        for (int i = 0; i < ids.length; i++)
            assertEquals(shown[i], ((TextView) info.findViewById(ids[i])).getText().toString());
    }

    @Test
    public void trackMenuDownloadsPlaysCancelsAndDeletesThroughTheCacheService() throws Exception {
        Files.write(web.newFile("a.mp3").toPath(), new byte[10_000]);
        // b.mp3 is 1 << 20 = 1,048,576 bytes, against 10,000 for a.mp3, so its download runs long
        // enough for the cancel entry to reach it.
        Files.write(web.newFile("b.mp3").toPath(), new byte[1 << 20]);
        StandInServer server = new StandInServer(web.getRoot());
        server.start(0);
        open(null, 0);
        // Asset tracks aren't offered the group 12 entry, so the lookup returns false.
        assertFalse("an asset isn't downloaded", trackMenu(0, 12));
        // The manager hands the screen a list of remote tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio451248.class.getName(), null);
        String[] files = {server.url("a.mp3"), server.url("b.mp3")}, titles = {"A", "B"};
        Audio451248_PlaylistManager.setLoadedPlaylist(builder.addTracks(files, titles, titles, new String[] {"remote", "remote"}).build());
        // Sent as the manager's loaded notice, with the default category the screen's filter
        // needs.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.garlevel.abdulwadood.hanif.Audio451248.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        pump();
        AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class.getName());

        assertTrue(trackMenu(0, 11));
        // Waits for the file to land and for playback to start on it.
        waitFor(() -> cache.isDownloaded(files[0]) && audio.isPlaying());
        assertEquals("A", text(R.id.track_title));
        assertTrue(new File(cache.getPath(files[0])).exists());
        assertTrue(trackMenu(0, 19));
        // Deleting is asynchronous too, and removes the file at the cache path.
        waitFor(() -> !cache.isDownloaded(files[0]));
        assertFalse(new File(cache.getPath(files[0])).exists());

        assertTrue(trackMenu(1, 12));
        // Cancels b.mp3 right after starting it, and its state must end as CANCELLED rather than
        // downloaded.
        assertTrue(trackMenu(1, 13));
        waitFor(() -> cache.getItem(files[1]).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isDownloaded(files[1]));
        server.stop();
    }

    @Test
    public void anAutoPlayTrackExtraStartsThatTrack() {
        // The extra names the track by index, so 2 is the third track.
        open("AutoPlayTrack", 2);
        assertTrue(audio.isPlaying());
        assertEquals("Third Track", text(R.id.track_title));
        // Played once: the screen recreated from the same intent leaves the user's pause alone.
        click(R.id.pause);
        controller.recreate();
        screen = controller.get();
        pump();
        assertTrue(audio.isPaused());
    }

    @Test
    public void comesBackInTheSameStateAfterAConfigurationChange() {
        open(null, 0);
        tap(1);
        click(R.id.pause);
        controller.recreate();
        screen = controller.get();
        pump();
        assertEquals("Second Track", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After recreation the marker follows the current index: shown on row 1, and hidden but
        // still taking its space on row 0.
        assertEquals(View.VISIBLE, list().getChildAt(1).findViewById(R.id.playing).getVisibility());
        assertEquals(View.INVISIBLE, list().getChildAt(0).findViewById(R.id.playing).getVisibility());
    }

    private void writeSettings(int mode) {
        // Sets this app's WRITE_SETTINGS app-op mode, which the screen consults before setting
        // ringtones.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // Gives up after 15,000 ms, polling every 20 ms (about 750 rounds) and pumping each time
        // so that callbacks posted by background work run.
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            pump();
        }
    }
}
