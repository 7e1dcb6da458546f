package com.mivorio.dev16141.app15410;

/**
 * Used when metadata cannot be read: it shows the same dialog with only title and description
 * filled in.
 */
final class TrackInfoErrorRunnable
		  implements Runnable
{
	final Radio4977 this$0;
	final AudioItem localAudioItem;

	TrackInfoErrorRunnable(Radio4977 paramRadio4977, AudioItem paramAudioItem) {
		this$0 = paramRadio4977;
		localAudioItem = paramAudioItem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoItem = null;
		this$0.trackInfoTitle = localAudioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = localAudioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		// The event label distinguishes this path from the MediaMetadata one.
		Analytics.trackLegacyEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
