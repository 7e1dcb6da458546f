package com.mivorio.dev16141.app15410;

/**
 * Listener bound to one audio item. It hands that item and the received stream info back to the
 * activity.
 */
final class TrackInfoPlayerListener
		  implements RemoteTrackInfoTask.PlayerListener
{
	final Radio4977 radio;
	final AudioItem item;

	TrackInfoPlayerListener(Radio4977 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onItemReady(ShoutcastInfo info)
	{
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public void onError(String streamUri, int code)
	{
		// Only ERROR_BAD_PAGE and ERROR_UNREACHABLE keep the failed stream URI in lastBadHtml; other
		// codes are ignored.
		if ((code != RemoteTrackInfoTask.ERROR_BAD_PAGE) && (code != RemoteTrackInfoTask.ERROR_UNREACHABLE)) {
			return;
		}
		radio.lastBadHtml = streamUri;
		radio.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
