/*
 * Ends a failed track-info request: closes the getting-track-info dialog, then reports the failure
 * in a long toast.
 */
package com.garlevel.abdulwadood.hanif;

import android.widget.Toast;

final class Audio456174_TrackInfoError
  implements Runnable
{
  final Audio456174 outer;
  
  Audio456174_TrackInfoError(Audio456174 audio456174) {
    outer = audio456174;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(Audio456174.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
