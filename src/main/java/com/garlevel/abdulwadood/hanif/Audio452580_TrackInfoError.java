/*
 * Run when a track-info lookup fails: closes dialog 3 and shows a long toast with the error
 * message.
 */
package com.garlevel.abdulwadood.hanif;

import android.widget.Toast;

final class Audio452580_TrackInfoError implements Runnable {
	final Audio452580 	audio;
	
	Audio452580_TrackInfoError(Audio452580 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
