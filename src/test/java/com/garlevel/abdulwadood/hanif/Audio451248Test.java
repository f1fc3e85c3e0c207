package com.garlevel.abdulwadood.hanif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio451248 opened from the start screen, with its services run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Audio451248Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<>();
    private ActivityController<Audio451248> controller;
    private Audio451248 screen;
    private AudioService audio;
    /** Robolectric lists bindService intents among the started ones; this one has no action to start. */
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audio = (AudioService) service(AudioService.class.getName());
        Service cache = service(AudioCacheService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), cache.onBind(null));
    }

    @SuppressWarnings("unchecked")
    private Service service(String name) {
        return running.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(n)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Acts as the system: hands every started-service intent to its service, then runs the main looper. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            if (i.filterEquals(cacheBind)) continue;
            Service s = service(i.getComponent().getClassName());
            if (s instanceof SetRingtoneService) ((SetRingtoneService) s).onHandleIntent(i);
            else s.onStartCommand(i, 0, 1);
        }
    }

    private void open(String extra, int value) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (extra != null) intent.putExtra(extra, value);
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

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    @Test
    public void showsItsTitleAndTracksAndPlaysATappedTrack() {
        open(null, 0);
        assertEquals("Recitations 1", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, list().getChildCount());
        assertEquals("Second Track", ((TextView) list().getChildAt(1).findViewById(R.id.title)).getText().toString());

        list().getChildAt(1).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals("Second Track", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
