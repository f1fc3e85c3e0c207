package com.garlevel.abdulwadood.hanif;

/**
 * Fetched track info is passed to the owner to display.
 */
final class Audio452577_MediaCallback implements MetadataFetchTask.MediaCallback
{
	Audio452577_MediaCallback(final Audio452577 owner, final AudioItem audioItem)
	{
		audio = owner;
		item = audioItem;
	}
	
	@Override
	public final void onMediaInfo(MediaInfo mediaInfo)
	{
		audio.showTrackInfo(item, mediaInfo);
	}
	
	@Override
	public final void onStatus(String url, int errorCode)
	{
		// Only error codes -3 and -1 keep the stream url in lastBadHtml. Other codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1)
			audio.lastBadHtml = url;
	}
	
	final AudioItem item;
	final Audio452577 audio;
}
