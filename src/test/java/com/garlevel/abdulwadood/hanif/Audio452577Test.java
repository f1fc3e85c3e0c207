/*
 * Robolectric tests that open the Audio452577 screen from the second entry of the start screen's
 * list and check it against live AudioService and AudioCacheService instances. setUp registers
 * each service's binder for the screen's bind intents, opens the screen, and then calls pump(),
 * which hands queued start intents to the services and idles the main looper. Most steps follow an
 * action with pump() so the services react before the assertions run. until() polls for work that
 * finishes off the main thread, such as setting a ringtone or downloading a file. tearDown ends
 * the screen, then the services, then clears the static cache map and stops the local file server
 * if one was started.
 */
package com.garlevel.abdulwadood.hanif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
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
import org.robolectric.shadows.ShadowMediaPlayer;

/** Screen 452577 opened from the start screen, with its services bound and started as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Audio452577Test {
    /**
     * JUnit deletes this folder after each test; the cache test serves its remote file from it.
     */
    @Rule public TemporaryFolder web = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the service instances that pump() delivers started intents to, looked up here by class
     * and in pump() by class name.
     */
    private final RunningServices services = new RunningServices();
    private ActivityController<Audio452577> controller;
    private Audio452577 screen;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Only the cache test assigns this; it stays null elsewhere, which is why tearDown checks it
     * before stopping.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Every media source reports a 60,000 ms duration, so a playing track shows a total of
        // 1:00 and the seek bar maximum is 60000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        audio = (AudioService) services.get(AudioService.class);
        cache = (AudioCacheService) services.get(AudioCacheService.class);
        // Binding with this action and class returns the audio service's own binder, so the screen
        // controls the same instance the tests assert on.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.garlevel.abdulwadood.hanif.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        // The cache service is bound with an intent that has no action, and only that form is
        // matched here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));

        // Position 1 on the start list launches Audio452577, and the intent it started is passed
        // on so the screen gets the same extras.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, 1, 1);
        controller = Robolectric.buildActivity(Audio452577.class, shadowOf(main).getNextStartedActivity()).setup();
        screen = controller.get();
        // Start intents sent while the screen was created and started must reach the services
        // before any test acts.
        pump();
    }

    @After
    public void tearDown() throws Exception {
        // The screen finishes its lifecycle before the services are destroyed.
        controller.pause().stop().destroy();
        services.destroyAll();
        // The cache map is static and outlives a test, so clearing it keeps one test's downloads
        // out of the next.
        AudioCacheService.setCacheMap("audio_cache.dat", null);
        if (server != null) server.stop();
    }

    /** Acts as the system: hands every started-service intent to its service, then runs the main looper. */
    private void pump() throws Exception {
        Intent intent;
        // The loop drains the queue, including starts that a service queues while handling an
        // earlier one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bind intents too; the cache service is only ever started with an action.
            if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) continue;
            // Every delivery uses start id 1.
            services.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
        }
        // Runs work posted to the main thread, such as the screen's updates after a service
        // replies.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void until(BooleanSupplier done) throws Exception {
        // Polls at most 200 times, 25 ms apart (about 5 s), pumping each round so background work
        // reaches the services and the looper; the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            pump();
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // RecyclerView creates view holders only after measure and layout, and 480 by 800 fits all
        // three rows, so the holder lookup is not null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    /** Picks the entry titled title from the track's context menu; false when the menu doesn't offer it. */
    private boolean contextEntry(int position, int title) throws Exception {
        // The menu is built and filled through the screen's own callback instead of a long-press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            // Matching on the displayed title makes the lookup independent of the menu's item ids.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                pump();
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsItsTitleAndTracks() {
        assertEquals("Recitations 2", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Al-Ikhlas", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Surah 112, Sincerity", ((TextView) row(1).findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsActOnPlayback() throws Exception {
        // The tap queues a start intent, and pump delivers it so the service is playing before the
        // assertions.
        row(1).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals("Al-Ikhlas", text(R.id.track_title));
        // The 60,000 ms duration formats as m:ss, giving 1:00.
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(60_000, seekBar.getMax());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals("An-Nas", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Al-Ikhlas", text(R.id.track_title));
        // Passing fromUser as true makes the listener treat this as a user seek; 30,000 ms then
        // shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
        pump();
        assertEquals(30_000, audio.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        // clickMenuItem returns false when the options menu has no item with that id.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        pump();
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSwitchAndPersist() throws Exception {
        // One tap on the repeat indicator moves to ONE_TRACK, and the options menu then switches
        // to ALL_TRACKS.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        controller.pause().stop().destroy();
        // The new screen has no launching intent, so the checked menu items must come from the
        // choices kept across the recreate.
        controller = Robolectric.buildActivity(Audio452577.class).setup();
        screen = controller.get();
        pump();
        // The options menu is inflated by hand so the checks set by onPrepareOptionsMenu can be
        // read.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        row(0).performClick();
        pump();
        // A track started after the recreate plays in shuffle mode.
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylist().playlistMode);
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        // Sharing from row 2's context menu uses that row's track without playing it; the toolbar
        // share below uses the track started from row 0.
        assertTrue(contextEntry(2, R.string.audio_context_menu_share));
        assertEquals("Listening to An-Nas", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        pump();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Al-Fatiha", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsNotificationSoundEndsWithSetRingtoneServiceSettingIt() throws Exception {
        // Mounted storage and both permissions let the notification-sound path continue without
        // asking the user.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        assertTrue(contextEntry(1, R.string.audio_context_menu_notification_sound));
        // The ringtone is set off the main thread, so the test polls until a default notification
        // URI exists.
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        try (InputStream in = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION))) {
            // Reading through the content resolver checks that the URI resolves to a stored file
            // and not only that it was set.
            assertEquals(8044, in.readAllBytes().length);
        }
    }

    @Test
    public void trackInfoShowsTheTrackAndSurvivesAConfigurationChange() throws Exception {
        assertTrue(contextEntry(0, R.string.audio_context_menu_track_info));
        // The dialog is shown only after background work, so the test waits for the screen's flag.
        until(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Al-Fatiha", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Surah 1, The Opening", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());

        // Playing another track before the recreate lets the test check that the dialog and
        // playback both survive it.
        row(2).performClick();
        pump();
        screen = controller.recreate().get();
        pump();
        // After the recreate the dialog still names Al-Fatiha while An-Nas is the playing track.
        assertTrue(screen.showingTrackInfo);
        assertEquals("Al-Fatiha", screen.trackInfoTitle);
        assertEquals("An-Nas", text(R.id.track_title));
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** A remote track arrives as a loaded playlist; its menu downloads it through the cache service and deletes it again. */
    @Test
    public void cacheEntriesActThroughTheCacheService() throws Exception {
        // Before the remote playlist loads, the first track offers no download entry.
        assertFalse(contextEntry(0, R.string.audio_context_menu_download));
        Files.write(new File(web.getRoot(), "remote.mp3").toPath(), new byte[5000]);
        server = new StandInServer(web.getRoot());
        server.start(0);
        String uri = server.url("remote.mp3");
        // A one-track playlist whose id is the screen's class name and whose only file is the
        // local server's URI.
        Audio452577_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(Audio452577.class.getName(), null)
                .addTracks(new String[] {uri}, new String[] {"Remote"}, new String[] {""}, new String[] {"remote"}).build());
        // sendBroadcastSync delivers at once, so the screen holds the new playlist before the next
        // menu is built.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(
                Audio452577_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));

        assertTrue(contextEntry(0, R.string.audio_context_menu_download));
        // The download finishes on another thread, so the test polls the cache service.
        until(() -> cache.isDownloaded(uri));
        // The stored copy must be the full 5000 bytes written to the served file.
        assertEquals(5000, new File(cache.getPath(uri)).length());
        assertTrue(contextEntry(0, R.string.audio_context_menu_delete));
        until(() -> !cache.isDownloaded(uri));
        // Deleting removes the file on disk as well as the downloaded state.
        assertFalse(new File(cache.getPath(uri)).exists());
    }
}
