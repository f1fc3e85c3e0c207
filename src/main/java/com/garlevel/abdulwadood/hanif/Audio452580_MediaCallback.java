package com.garlevel.abdulwadood.hanif;

final class Audio452580_MediaCallback implements MetadataFetchTask.MediaCallback {
	final Audio452580 	 audio;
	final AudioItem 	 item;
						
	Audio452580_MediaCallback(Audio452580 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMediaInfo(MediaInfo result) {
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onStatus(String url, int loadResult) {
		switch (loadResult) {
		// Only codes -3 and -1 keep the stream URL in lastBadHtml. Other codes are ignored.
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		}
	}
}
