package com.garlevel.abdulwadood.hanif;

final class Audio452580$16 implements ItemUrlTask.LoadListener {
	final Audio452580 	 audio;
	final AudioItem 	 item;
						
	Audio452580$16(Audio452580 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult result) {
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int loadResult) {
		switch (loadResult) {
		// Only codes -3 and -1 keep the page text in lastBadHtml. Other codes are ignored.
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
}
