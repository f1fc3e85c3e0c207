/*
 * Receives the track-info result for one AudioItem: it closes dialog 3, clears the current task,
 * fills the screen's track-info fields from the item and result, and shows dialog 2.
 */
package com.garlevel.abdulwadood.hanif;

final class Audio452580_TrackInfoCallback implements TrackInfoCallback {
	final Audio452580 	audio;
	final AudioItem 	item;
	
	Audio452580_TrackInfoCallback(Audio452580 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		audio.removeDialog(3);
		audio.currentTask = null;
		
		audio.trackInfoTitle = item.title;
		
		// A null result leaves artist, album and year as empty strings rather than null.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
	}
}
