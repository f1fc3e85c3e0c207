package com.garlevel.abdulwadood.hanif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Screen Audio452580 opened from the start screen, with its services run in-process. */
@RunWith(RobolectricTestRunner.class)
public class Audio452580Test {
    private static final String P = "com.garlevel.abdulwadood.hanif.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The services the "system" runs, by class name; pump() hands them their started intents. */
    private final Map<String, Service> running = new HashMap<>();
    private final List<Intent> delivered = new ArrayList<>();
    private ActivityController<Audio452580> controller;
    private Audio452580 screen;
    private AudioService audio;
    private AudioCacheService cache;

    /** A context menu the rows fill as a long press would. */
    static class TrackMenu extends RoboMenu implements ContextMenu {
        public ContextMenu setHeaderTitle(int titleRes) { return this; }
        public ContextMenu setHeaderTitle(CharSequence title) { return this; }
        public ContextMenu setHeaderIcon(int iconRes) { return this; }
        public ContextMenu setHeaderIcon(android.graphics.drawable.Drawable icon) { return this; }
        public ContextMenu setHeaderView(View view) { return this; }
        public void clearHeader() { }
    }

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120_000, 0));
        audio = (AudioService) service(AudioService.class.getName());
        cache = (AudioCacheService) service(AudioCacheService.class.getName());
        bindable(P + "audio.action.START", AudioService.class, audio);
        bindable(P + "AudioCache.action.START", AudioCacheService.class, cache);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, 2, 2);
        controller = Robolectric.buildActivity(Audio452580.class, shadowOf(main).getNextStartedActivity()).setup();
        screen = controller.get();
        pump();
    }

    private void bindable(String action, Class<? extends Service> type, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.onBind(null));
    }

    @SuppressWarnings("unchecked")
    private Service service(String className) throws Exception {
        Service service = running.get(className);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            running.put(className, service);
        }
        return service;
    }

    /** Acts as the system: delivers every started-service intent (an IntentService's at once), then runs the main looper. */
    private void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            delivered.add(intent);
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, delivered.size());
            }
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
        rows.layout(0, 0, 1000, 2000);
        return rows;
    }

    /** Long-presses the row and picks the entry of that group; false when the menu lacks it. */
    private boolean pick(int row, int group) throws Exception {
        TrackMenu menu = new TrackMenu();
        rows().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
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
        assertEquals("—", text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsActOnPlayback() throws Exception {
        rows().findViewHolderForAdapterPosition(0).itemView.performClick();
        pump();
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

        click(R.id.next);
        assertEquals("Recitation Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Recitation One", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65_000, true);
        pump();
        assertEquals(65_000, audio.getPosition());
        assertEquals("1:05", text(R.id.time_current));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        pump();
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        assertTrue(shown(R.id.play));
        assertEquals("—", text(R.id.track_title));
    }
}
