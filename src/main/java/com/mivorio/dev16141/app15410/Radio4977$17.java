package com.mivorio.dev16141.app15410;

/**
 * Used when metadata cannot be read: it shows the same dialog with only title and description
 * filled in.
 */
final class Radio4977$17
		  implements Runnable
{
	final Radio4977 this$0;
	final AudioItem localAudioItem;

	Radio4977$17(Radio4977 paramRadio4977, AudioItem paramAudioItem) {
		this$0 = paramRadio4977;
		localAudioItem = paramAudioItem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Radio4977.access$5200(this$0);
		Radio4977.access$5400(this$0);
		this$0.trackInfoTitle = localAudioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = localAudioItem.description;
		Radio4977.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		// The event label distinguishes this path from the MediaMetadata one.
		AnalyticsManager.trackLegacyEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
