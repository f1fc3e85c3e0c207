/*
 * Ends a failed track-info request on the Audio452577 screen with a long toast about the failure.
 */
package com.garlevel.abdulwadood.hanif;

import android.widget.Toast;

final class Audio452577_TrackInfoError implements Runnable
{
	Audio452577_TrackInfoError(final Audio452577 owner)
	{
		audio = owner;
	}
	
	@Override
	public final void run()
	{
		// Dismisses dialog 3 and shows the message.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio452577 audio;
}
