/*
 * Receives the result of a track info request for an item, closes the waiting dialog, fills the
 * outer object's info fields and then opens the track info dialog.
 */
package com.garlevel.abdulwadood.hanif;

final class Audio456174_TrackInfoCallback implements TrackInfoCallback
{
  final Audio456174 outer;
  final AudioItem item;
  
  Audio456174_TrackInfoCallback(Audio456174 audio456174, AudioItem audioItem) {
    outer = audio456174;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(Audio456174.DIALOG_GETTING_TRACK_INFO);
    outer.infoTask = null;
    outer.infoTitle = item.title;
    // A null result still opens the dialog, showing the item's title and description with artist,
    // album and year left blank.
    if (trackInfo != null)
    {
      outer.infoArtist = trackInfo.artist;
      outer.infoAlbum = trackInfo.album;
      outer.infoYear = trackInfo.year;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }
    outer.infoShoutcast = "";
    outer.infoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingItem = null;
    // Every info field, including the cleared shoutcast and the item description, is assigned
    // before the track info dialog is shown.
    outer.showDialog(Audio456174.DIALOG_TRACK_INFO);
  }
}
