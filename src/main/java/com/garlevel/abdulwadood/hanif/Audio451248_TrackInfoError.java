/*
 * Removes dialog 3 of the owning Audio451248 and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.garlevel.abdulwadood.hanif;

import android.widget.Toast;

final class Audio451248_TrackInfoError implements Runnable {
    final Audio451248 outer;


    Audio451248_TrackInfoError(Audio451248 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
