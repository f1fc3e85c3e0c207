/*
 * Callback that fills the owner's track-info fields once tags are fetched for an item, much like
 * the item-only runnable, except that artist, album and year come from the tags.
 */
package com.garlevel.abdulwadood.hanif;

final class Audio452577_TrackInfoCallback implements TrackInfoCallback
{
	Audio452577_TrackInfoCallback(final Audio452577 owner, final AudioItem audioItem)
	{
		audio = owner;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo tags)
	{
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		// A null tags object leaves these three fields blank instead of failing, and the dialog is
		// still shown.
		if (tags != null)
		{
			audio.trackInfoArtist = tags.artist;
			audio.trackInfoAlbum = tags.album;
			audio.trackInfoYear = tags.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
	
	final AudioItem item;
	final Audio452577 audio;
}
