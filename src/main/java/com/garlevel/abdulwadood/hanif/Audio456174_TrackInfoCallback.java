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
    outer.removeDialog(3);
    outer.infoTask = null;
    ((Audio456174)outer).infoTitle = item.title;
    // A null result clears artist, album and year to "" rather than leaving the previous track's
    // values.
    if (trackInfo != null)
    {
      ((Audio456174)outer).infoArtist = trackInfo.artist;
      ((Audio456174)outer).infoAlbum = trackInfo.album;
      ((Audio456174)outer).infoYear = trackInfo.year;
    }
    else
    {
      ((Audio456174)outer).infoArtist = "";
      ((Audio456174)outer).infoAlbum = "";
      ((Audio456174)outer).infoYear = "";
    }
    ((Audio456174)outer).infoShoutcast = "";
    ((Audio456174)outer).infoDescription = item.description;
    outer.trackInfoScrollY = 0;
    ((Audio456174)outer).showingTrackInfo = true;
    outer.pendingItem = null;
    // Every info field, including the cleared shoutcast and the item description, is assigned
    // before dialog 2 is shown.
    outer.showDialog(2);
  }
}
