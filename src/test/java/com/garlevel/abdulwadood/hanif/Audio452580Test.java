/*
 * Robolectric tests that open the Audio452580 screen from the third entry of the start screen's
 * list, with the audio and cache services run in-process and a cache file written before the
 * screen opens. pump() idles the main looper, then delivers each started-service intent, calling
 * onHandleIntent directly for an IntentService and onStartCommand otherwise. It idles again after
 * each intent and records every intent in delivered so tests can check what was sent. pick()
 * long-presses a laid-out row and chooses a context entry by group id. The shared cache map is
 * cleared in both setUp and tearDown.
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
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Screen Audio452580 opened from the start screen, with its services run in-process. */
@RunWith(RobolectricTestRunner.class)
public class Audio452580Test {
    /**
     * Prefix for the app's actions, extras and preference file names.
     */
    private static final String P = "com.garlevel.abdulwadood.hanif.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The services the "system" runs, by class name; pump() hands them their started intents. */
    private final RunningServices services = new RunningServices();
    /**
     * Every intent pump() has delivered, in order; tests read the last one or filter by action.
     */
    private final List<Intent> delivered = new ArrayList<>();
    private ActivityController<Audio452580> controller;
    private Audio452580 screen;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        AudioCacheService.setCacheMap("audio_cache.dat", null); // the services' registry outlives a test
        // Every media source lasts 120,000 ms, which formats as 2:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120_000, 0));
        audio = (AudioService) services.get(AudioService.class.getName());
        cache = (AudioCacheService) services.get(AudioCacheService.class.getName());
        // Binding with each action returns the shown instance's binder, so the screen and the
        // tests act on the same service objects.
        bindable(P + "audio.action.START", AudioService.class, audio);
        bindable(P + "AudioCache.action.START", AudioCacheService.class, cache);

        // The screen's own cache file: track1 kept in the cache, track2 queued.
        File kept = new File(app.getFilesDir(), "audio_cache/t1.wav");
        // The parent folder must exist for the write below to succeed.
        kept.getParentFile().mkdirs();
        // track1's cached file has to exist on disk so the delete test can see it removed.
        Files.write(kept.toPath(), new byte[] {1});
        // Entries are keyed by track URI: track1 is DOWNLOADED and cached with progress 40, and
        // track2 is QUEUED; the reset test later expects that 40 to become 0.
        Files.write(new File(app.getFilesDir(), "Audio452580_cache.dat").toPath(), ("{\"track1.wav\":{\"state\":"
                + "\"DOWNLOADED\",\"cached\":true,\"fileName\":\"t1.wav\",\"progress\":40},\"track2.wav\":{\"state\":"
                + "\"QUEUED\",\"cached\":false,\"fileName\":\"\",\"progress\":0}}").getBytes());

        // Position 2 on the start list launches Audio452580; its started intent is passed on to
        // the screen.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, 2, 2);
        controller = Robolectric.buildActivity(Audio452580.class, shadowOf(main).getNextStartedActivity()).setup();
        screen = controller.get();
        // Delivers the starts and binds made while the screen was set up, so the cache merge has
        // run before any test.
        pump();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        services.destroyAll();
        AudioCacheService.setCacheMap("audio_cache.dat", null);
    }

    private void bindable(String action, Class<? extends Service> type, Service service) {
        // onBind(null) is called once here, and its binder is returned for every matching bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.onBind(null));
    }

    /** Acts as the system: delivers every started-service intent (an IntentService's at once), then runs the main looper. */
    private void pump() throws Exception {
        // Idling first lets work posted by the previous step, which may start services, run before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            delivered.add(intent);
            Service service = services.get(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so reflection is needed; calling it directly runs
                // the work on the test thread instead of the IntentService's worker.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // The start id is the running count of delivered intents, so each start gets a
                // distinct id.
                service.onStartCommand(intent, 0, delivered.size());
            }
            // Runs replies that the service posted before the next intent is delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    private RecyclerView rows() {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.measure(0, 0);
        // RecyclerView creates view holders only after measure and layout, and 1000 by 2000 fits
        // all three rows.
        rows.layout(0, 0, 1000, 2000);
        return rows;
    }

    /** Long-presses the row and picks the entry of that group; false when the menu lacks it. */
    private boolean pick(int row, int group) throws Exception {
        // The menu class is internal to the platform, so it is loaded and constructed by
        // reflection.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        // createContextMenu on the row's view fills the menu through the screen's registered
        // listener, as a long-press would.
        rows().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by group id, so the numbers passed to pick are the screen's menu
            // groups.
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                pump();
                return true;
            }
        }
        return false;
    }

    @Test
    public void opensFromTheStartScreenWithItsTitleAndTracks() {
        assertEquals("Recitations 3", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView rows = rows();
        assertEquals(3, rows.getAdapter().getItemCount());
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Recitation One", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("First track", ((TextView) first.findViewById(R.id.description)).getText().toString());
        // With no track loaded the title shows a dash.
        assertEquals("—", text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsActOnPlayback() throws Exception {
        rows().findViewHolderForAdapterPosition(0).itemView.performClick();
        pump();
        // 120,000 ms gives the 2:00 total.
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        assertEquals("Recitation One", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audio.getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
        // The row menu offers pause only on the playing row, and play again on it once paused.
        assertFalse(pick(1, 16));
        assertTrue(pick(0, 16));
        assertEquals(AudioService.PlayerState.Paused, audio.getState());
        assertTrue(pick(0, 15));
        assertEquals(AudioService.PlayerState.Playing, audio.getState());

        click(R.id.next);
        assertEquals("Recitation Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Recitation One", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Passing fromUser as true makes this a user seek; 65,000 ms shows as 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65_000, true);
        pump();
        assertEquals(65_000, audio.getPosition());
        assertEquals("1:05", text(R.id.time_current));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        pump();
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        assertTrue(shown(R.id.play));
        // Stopping clears the title back to the dash.
        assertEquals("—", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatSwitchAndPersistInTheSharedPreferences() throws Exception {
        // Mode 0 is MODE_PRIVATE; the screen writes its playlist and repeat modes to this shared
        // file as enum names.
        SharedPreferences shared = app.getSharedPreferences(P + "AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", shared.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", shared.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", shared.getString("REPEAT_MODE", null));

        // Another screen reads the same file, and this one checks the saved choices in its menu.
        shared.edit().putString("PLAYLIST_MODE", "SEQUENTIAL").commit();
        // The SEQUENTIAL written just above must show as shuffle off, which proves
        // onPrepareOptionsMenu reads the file rather than a copy held by the screen.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        // Sharing from row 1's menu uses that track without playing it; the toolbar share
        // afterwards uses the track started from row 2.
        assertTrue(pick(1, 4));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Recitation Two", send.getStringExtra(Intent.EXTRA_TEXT));

        rows().findViewHolderForAdapterPosition(2).itemView.performClick();
        pump();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Recitation Three", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsAlarmSoundEndsWithSetRingtoneServiceSettingIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is writable, but the app op below denies writing settings, which sends
        // the flow through the settings page.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without leave to write settings, the app's own page of the system settings is offered first.
        ShadowAppOpsManager ops = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(pick(0, 3));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // The op is allowed before the result returns, so the screen can go on and start
        // SetRingtoneService.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        pump();
        // The last delivered intent is the ringtone request, with the alarm type passed in an
        // extra.
        Intent set = delivered.get(delivered.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackInfoShowsTheTracksDetails() throws Exception {
        assertTrue(pick(1, 6));
        // The details load off the main thread; the test polls up to 500 times, 10 ms apart, until
        // an AlertDialog is the latest dialog.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            pump();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Recitation Two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Second track", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void theTrackMenusCacheEntriesActThroughAudioCacheService() throws Exception {
        // Merged from the screen's own file into the shared one when the cache service connected.
        assertTrue(cache.getItem("track1.wav").cached);
        assertFalse(pick(0, 12)); // an asset track is not downloaded

        assertFalse(pick(1, 13)); // nothing to cancel
        // Queuing track2 directly gives the cancel entry a download to act on.
        cache.download("track2.wav");
        assertTrue(pick(1, 13));
        // The cancel intent is found among the delivered ones and must carry track2's URI in its
        // extra.
        Intent cancel = delivered.stream().filter(i -> (P + "FileDownloader.action.CANCEL").equals(i.getAction()))
                .findFirst().get();
        assertEquals("track2.wav", cancel.getStringExtra(P + "extra.FROM_URI"));

        // This entry resets track1's progress from the 40 written in setUp to 0.
        assertTrue(pick(0, 18));
        assertEquals(0, cache.getItem("track1.wav").progress);

        // Deletion finishes on another thread, so the test polls until track1 is no longer
        // downloaded.
        assertTrue(pick(0, 19));
        for (int i = 0; i < 500 && cache.isDownloaded("track1.wav"); i++) {
            Thread.sleep(10);
            pump();
        }
        assertFalse(cache.isDownloaded("track1.wav"));
        assertFalse(new File(app.getFilesDir(), "audio_cache/t1.wav").exists());
    }

    /** A LOAD under way when the screen is recreated: the list the manager already holds is shown at once. */
    @Test
    public void aScreenRecreatedWhileTheManagerLoadsShowsTheListItHolds() throws Exception {
        // The held playlist is built from the same resource arrays the screen uses, giving the
        // same three tracks.
        Playlist.PlaylistBuilder held = new Playlist.PlaylistBuilder(app).withResources(app, R.array.Audio452580_track_files,
                R.array.Audio452580_track_titles, R.array.Audio452580_track_descriptions, R.array.Audio452580_track_types);
        // Its id is the screen's class name, so the recreated screen treats it as its own list.
        held.playlistId = Audio452580.class.getName();
        Audio452580_PlaylistManager.setCurrentPlaylist(held.build());
        // With the manager's status set to LOADING, the recreated screen has to show the held list
        // instead of waiting for a load to finish.
        app.getSharedPreferences(P + "Audio452580.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        screen = controller.get();
        pump();
        // The held list is cleared after pump so it does not carry into later tests; the adapter
        // has already taken its tracks.
        Audio452580_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(3, rows().getAdapter().getItemCount());
    }

    @Test
    public void theScreensStateSurvivesAConfigurationChange() throws Exception {
        // Playing row 1 and then pausing sets state that the recreated screen must restore from
        // the service.
        rows().findViewHolderForAdapterPosition(1).itemView.performClick();
        pump();
        click(R.id.pause);
        controller.recreate();
        screen = controller.get();
        pump();
        assertEquals("Recitation Two", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        // The playing marker stays on row 1 after the recreate.
        assertEquals(View.VISIBLE, rows().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.playing).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, audio.getState());
    }
}
