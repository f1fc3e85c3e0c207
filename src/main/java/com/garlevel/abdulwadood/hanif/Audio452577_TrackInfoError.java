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
		// Dismisses dialog 3 and shows the message with Toast's long duration (1).
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Audio452577 audio;
}
