/*
 * Checks that SetRingtoneService takes a remote track served by a StandInServer and makes it the
 * default notification sound, broadcasting RINGTONE_SET. It also checks that a track missing from
 * the server broadcasts ERROR instead. Both requests run through onHandleIntent on the test
 * thread, and a receiver collects the broadcast actions in order. After both runs, the default
 * notification URI must open to the four bytes written for the present file, so the failed request
 * leaves the earlier setting in place.
 */
package com.garlevel.abdulwadood.hanif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    @Rule public TemporaryFolder web = new TemporaryFolder();

    @Test
    public void makesARemoteTrackTheDefaultNotificationSoundOrReportsAnError() throws Exception {
        byte[] bytes = {1, 2, 3, 4};
        Files.write(new File(web.getRoot(), "chime.mp3").toPath(), bytes);
        StandInServer server = new StandInServer(web.getRoot());
        server.start(0);
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
        List<String> results = new ArrayList<>();
        // One filter covers both result actions, so their relative order is captured in a single
        // list.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        // The present file is handled first and the missing one second, which matches the expected
        // order: RINGTONE_SET, then ERROR.
        for (String file : new String[] {"chime.mp3", "missing.mp3"}) {
            AudioItem item = new AudioItem("Chime", null, server.url(file), AudioItem.MediaType.REMOTE);
            service.onHandleIntent(new Intent(service, SetRingtoneService.class)
                    .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                    .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio451248/tracks")
                    .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
        }
        // Local broadcasts are posted to the main looper, so they reach the list only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();

        assertEquals(List.of(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR), results);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = service.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
