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
    // This is the path with no track info: artist, album, year and shoutcast are all cleared to
    // "".
    outer.removeDialog(3);
    outer.infoTask = null;
    outer.pendingItem = null;
    ((Audio456174)outer).infoTitle = item.title;
    ((Audio456174)outer).infoArtist = "";
    ((Audio456174)outer).infoAlbum = "";
    ((Audio456174)outer).infoYear = "";
    ((Audio456174)outer).infoShoutcast = "";
    ((Audio456174)outer).infoDescription = item.description;
    outer.trackInfoScrollY = 0;
    ((Audio456174)outer).showingTrackInfo = true;
    // The fields and showingTrackInfo are set before dialog 2 is shown.
    outer.showDialog(2);
  }
}
