package com.mivorio.dev16141.app15410;

/**
 * Listener bound to one audio item. It hands that item and the received stream info back to the
 * activity.
 */
final class TrackInfoPlayerListener
		  implements RemoteTrackInfoTask.PlayerListener
{
	final Radio4977 this$0;
	final AudioItem localAudioItem;

	TrackInfoPlayerListener(Radio4977 paramRadio4977, AudioItem paramAudioItem) {
		this$0 = paramRadio4977;
		localAudioItem = paramAudioItem;
	}
	
	@Override
	public final void onItemReady(ShoutcastInfo paramShoutcastInfo)
	{
		this$0.showTrackInfo(localAudioItem, paramShoutcastInfo);
	}
	
	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only codes -3 and -1 keep the failed stream URI in lastBadHtml; other codes are ignored.
		if ((paramInt != -3) && (paramInt != -1)) {
			return;
		}
		this$0.lastBadHtml = paramString;
		this$0.showTrackInfo(localAudioItem, ShoutcastInfo.empty());
	}
}
