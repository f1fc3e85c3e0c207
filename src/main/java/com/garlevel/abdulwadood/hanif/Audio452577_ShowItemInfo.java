/*
 * Runnable that fills the owner's track-info fields from the item's title and description alone,
 * blanks artist, album, year and shoutcast, resets the scroll position, clears the pending task
 * and item, then removes dialog 3 and shows dialog 2.
 */
package com.garlevel.abdulwadood.hanif;

final class Audio452577_ShowItemInfo implements Runnable
{
	Audio452577_ShowItemInfo(final Audio452577 owner, final AudioItem audioItem)
	{
		audio = owner;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	final AudioItem item;
	final Audio452577 audio;
}
