/*
 * Shows the track info dialog for an item without fetched track details: it clears the pending
 * request, fills title and description from the item, blanks artist, album, year and shoutcast,
 * and resets the scroll position.
 */
package com.garlevel.abdulwadood.hanif;

final class Audio456174_ShowItemInfo
  implements Runnable
{
  final Audio456174 outer;
  final AudioItem item;
  
  Audio456174_ShowItemInfo(Audio456174 audio456174, AudioItem audioItem) {
    outer = audio456174;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(Audio456174.DIALOG_GETTING_TRACK_INFO);
    outer.infoTask = null;
    outer.pendingItem = null;
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoShoutcast = "";
    outer.infoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    // The fields and showingTrackInfo are set before the track info dialog is shown.
    outer.showDialog(Audio456174.DIALOG_TRACK_INFO);
  }
}
