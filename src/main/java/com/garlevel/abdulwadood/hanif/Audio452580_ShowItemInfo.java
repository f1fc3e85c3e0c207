/*
 * Fallback that fills the owner's track-info fields from the item alone, blanking every tag field,
 * and then opens dialog 2.
 */
package com.garlevel.abdulwadood.hanif;

final class Audio452580_ShowItemInfo implements Runnable {
	final Audio452580 	audio;
	final AudioItem 	item;
	
	Audio452580_ShowItemInfo(Audio452580 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Both pending references are cleared and all fields are set before showDialog(2), so the
		// dialog reads current values.
		audio.removeDialog(3);
		audio.currentTask = null;
		audio.pendingTrackInfoItem = null;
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
}
