/*
 * Drives the Audio456174 screen end to end under Robolectric against a local HTTP server on a
 * fixed port. setUp starts that server, makes every MediaPlayer data source report a 60-second
 * track while recording it in played, and binds AudioService and AudioCacheService. Each test
 * opens the screen from the start screen's list; pump() then plays the system's part by delivering
 * started-service intents and idling the main looper, and waitFor repeats pump until a condition
 * holds or 15 seconds pass. tearDown ends the activity, the services, the "audio_cache.dat" map
 * registration and the server, in that order.
 */
package com.garlevel.abdulwadood.hanif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio456174 opened from the start screen, with its services and the stand-in server its arrays name. */
@RunWith(RobolectricTestRunner.class)
public class Audio456174Test {
    /**
     * Root directory the server serves files and pages from, resolved against the test's working
     * directory.
     */
    private static final File WWW = new File("stubs/www/audio456174");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services are looked up here by class name in bind, pump and player(), so all of them reach
     * the service through the same registry.
     */
    private final RunningServices services = new RunningServices();
    /**
     * Intents registered for binding; pump compares started intents against these with
     * filterEquals and skips the matches.
     */
    private final List<Intent> binds = new ArrayList<>();
    /**
     * Every data source handed to a MediaPlayer, in call order; the URL test checks only the
     * newest entry.
     */
    private final List<DataSource> played = new ArrayList<>();
    private StandInServer server;
    private ActivityController<Audio456174> screen;

    @Before
    public void setUp() throws Exception {
        // The stream is served so the "Live recitation" row has something to play and a status
        // page to report.
        server = serve(true);
        // MediaInfo(60_000, 0) gives each source a duration of 60000 ms and no preparation delay,
        // so playback can start as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60_000, 0);
        });
        // The binding is registered for this exact intent (START action, no data, AudioService
        // component), so the screen's bind call has to match it to receive the binder.
        bind(new Intent("com.garlevel.abdulwadood.hanif.audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() throws Exception {
        // screen stays null when a test fails before open(); the activity is stopped before its
        // services are destroyed.
        if (screen != null) screen.pause().stop().destroy();
        services.destroyAll();
        // Clears the static map registered for this cache file so the next test's
        // AudioCacheService starts without this test's entries.
        AudioCacheService.setCacheMap("audio_cache.dat", null);
        server.stop();
    }

    /** The stand-in as README starts it; without the stream its /7.html is missing, a bad status page. */
    private static StandInServer serve(boolean stream) throws Exception {
        StandInServer server = new StandInServer(WWW);
        // The stream is registered at path "live" with 32 and 128; the info test reads these back
        // as "Max listeners: 32" and "Bitrate: 128 kbps".
        if (stream) server.stream("live", "morning-recitation.mp3", 32, 128);
        // a stopped server's port is free only once its accepting thread has woken up
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            try {
                // The port is fixed rather than picked at random because the screen's addresses
                // are fixed and do not come from server.url.
                server.start(16174);
                return server;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    private void bind(Intent intent) throws Exception {
        binds.add(intent);
        // The shadow hands out this service's onBind result to whichever bindService call matches
        // the intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                services.get(intent.getComponent().getClassName()).onBind(intent));
    }

    /** Acts as the system: hands every started-service intent to its service, then runs the main looper. */
    private void pump() throws Exception {
        Intent intent;
        // Drains the queue first; services started while onStartCommand runs are delivered in the
        // same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            // Robolectric lists bindings among the started services too
            if (binds.stream().noneMatch(intent::filterEquals))
                services.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
        // Idling afterwards runs the callbacks and broadcasts the services posted to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // The condition is checked before the first pump, so a condition that already holds
        // returns without running the looper.
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            pump();
        }
    }

    private Audio456174 open() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, 3, 3);
        screen = Robolectric.buildActivity(Audio456174.class, shadowOf(main).getNextStartedActivity()).setup();
        return screen.get();
    }

    /** Opened, with the asset, the remote file, the stream and the feed's two episodes listed. */
    private Audio456174 opened() throws Exception {
        Audio456174 activity = open();
        // Five rows: the asset, the remote file, the stream and the feed's two episodes.
        waitFor(() -> titles().size() == 5);
        return activity;
    }

    private List<String> titles() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        // The adapter is null until the list is first loaded, and the method then returns an empty
        // list.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) titles.add(((AudioItem) adapter.getItem(i)).title);
        return titles;
    }

    private View row(int position) {
        return ((RecyclerView) screen.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the context menu entry of that title. */
    private void choose(int position, String title) throws Exception {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu is a framework android.app.AlertDialog, unlike the support dialog that
        // infoDialog looks for.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(title)) {
                menu.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no menu entry's text equals the title.
        fail(title + " is not offered");
    }

    private AudioService player() {
        return (AudioService) services.get(AudioService.class.getName());
    }

    @Test
    public void feedExpandsBehindTheRefreshSpinnerAndTheListIsLoadedAgainOnTheNextStart() throws Exception {
        Audio456174 activity = open();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertEquals("Refresh", refresh.getTitle());
        // no saved list yet: the manager expands the feed while the item spins
        waitFor(() -> refresh.getActionView() instanceof ProgressBar);
        // The spinner is removed when the expansion finishes, leaving the item without an action
        // view.
        waitFor(() -> refresh.getActionView() == null);
        assertEquals(Arrays.asList("Opening", "Lecture", "Live recitation", "Episode 1", "Episode 2"), titles());

        // A manual refresh shows the spinner straight away, before any looper idle.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        waitFor(() -> refresh.getActionView() == null);

        screen.pause().stop().destroy();
        pump();
        // the feed's host is gone: the episodes come from the saved list
        server.stop();
        opened();
    }

    @Test
    public void tappingTheRemoteFileOrTheStreamPlaysItByUrl() throws Exception {
        Audio456174 activity = opened();
        // Each entry holds the row position, the server path and the title expected in the player
        // bar.
        for (String[] track : new String[][] {{"1", "lecture.mp3", "Lecture"}, {"2", "live", "Live recitation"}}) {
            row(Integer.parseInt(track[0])).performClick();
            waitFor(() -> player().isPlaying() && player().getCurrentItem().uri.equals(server.url(track[1])));
            // The newest data source must be the server URL, which shows that the player streamed
            // the track rather than playing a local copy.
            assertEquals(DataSource.toDataSource(server.url(track[1])), played.get(played.size() - 1));
            assertEquals(track[2], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        }
    }

    private AlertDialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null unless a support AlertDialog with a title_text view is showing, so waitFor
        // keeps polling while the dialog is still loading.
        return dialog instanceof AlertDialog && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                ? (AlertDialog) dialog : null;
    }

    private String infoText(int id) {
        TextView view = infoDialog().findViewById(id);
        // A hidden section reads as null, so assertNull below means the section was not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamTrackInfoShowsTheServersStatusKeepsItOverAConfigurationChangeAndSkipsABadStatusPage() throws Exception {
        opened();
        // Keeping one connection open makes the server count one listener, which appears as
        // "Listeners: 1 of 1".
        try (InputStream listener = new URL(server.url("live")).openStream()) {
            // Reading a byte makes sure the connection is accepted before the dialog asks the
            // server for its status.
            listener.read();
            choose(2, "Track info");
            waitFor(() -> infoDialog() != null);
        }
        // Recreating the activity must show the dialog again with the status it already fetched.
        screen.recreate();
        waitFor(() -> infoDialog() != null);
        assertEquals("Live recitation\n\nmorning-recitation", infoText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 1 of 1\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps",
                infoText(R.id.shoutcast_text));
        assertEquals("The station on air.", infoText(R.id.description_text));
        waitFor(() -> titles().size() == 5);

        // First pass: the server runs without the stream, so its status page is missing. Second
        // pass: the stream is back. In both passes only the title and description are shown.
        for (boolean badPage : new boolean[] {true, false}) {
            // The positive button closes the current dialog before the server is restarted.
            infoDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            server.stop();
            server = serve(!badPage);
            choose(2, "Track info");
            waitFor(() -> infoDialog() != null);
            assertEquals("Live recitation", infoText(R.id.title_text));
            assertNull(infoText(R.id.shoutcast_text));
            assertEquals("The station on air.", infoText(R.id.description_text));
        }
    }

    @Test
    public void trackMenuDownloadsTheRemoteFileDeletesItAndDownloadAndPlayStartsItWhenDone() throws Exception {
        opened();
        AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class.getName());
        String uri = server.url("lecture.mp3");
        choose(1, "Download");
        // The foreground "Downloading" notification is already posted when the menu choice
        // returns, before any pump.
        Notification shown = shadowOf(cache).getLastForegroundNotification();
        assertEquals("Downloading", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        waitFor(() -> cache.isDownloaded(uri));
        assertTrue(new File(cache.getPath(uri)).isFile());

        choose(1, "Delete download");
        waitFor(() -> !cache.isDownloaded(uri));
        assertFalse(new File(cache.getPath(uri)).exists());

        choose(1, "Download and play");
        // Playback waits for the download, then plays the item whose uri is still the remote URL.
        assertFalse(player().isPlaying());
        waitFor(() -> player().isPlaying());
        assertTrue(cache.isDownloaded(uri));
        assertEquals(uri, player().getCurrentItem().uri);
    }

    @Test
    public void setAsSoundAsksToModifySettingsThenSetsItOrToastsWhyNot() throws Exception {
        Audio456174 activity = opened();
        // MODE_DEFAULT for the write-settings operation is what makes the screen ask for
        // permission first.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        choose(2, "Set as notification sound");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the system screen for managing settings writes, for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the permissions granted and storage mounted, a RESULT_OK resumes the pending
        // request for row 2, which is refused because that row is a stream.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());

        choose(0, "Set as ringtone");
        // The asset row as a ringtone starts SetRingtoneService directly, and the type extra holds
        // 1 for this entry.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(1, set.getIntExtra("com.garlevel.abdulwadood.hanif.SetRingtoneService.RINGTONE_TYPE", 0));

        // With storage unmounted, the alarm sound request ends in a toast instead of a service
        // start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, "Set as alarm sound");
        assertEquals("No external storage to save the alarm sound.", ShadowToast.getTextOfLatestToast());
    }
}
