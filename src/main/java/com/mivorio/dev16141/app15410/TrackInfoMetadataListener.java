package com.mivorio.dev16141.app15410;

/**
 * Fills the track info fields for one audio item once its metadata has loaded, then shows dialog
 * 2.
 */
final class TrackInfoMetadataListener
		  implements MetadataListener
{
	final Radio4977 this$0;
	final AudioItem localAudioItem;

	TrackInfoMetadataListener(Radio4977 paramRadio4977, AudioItem paramAudioItem) {
		this$0 = paramRadio4977;
		localAudioItem = paramAudioItem;
	}
	
	@Override
	public final void onMetadataLoaded(MediaMetadata data)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = localAudioItem.title;
		// A null result still shows the dialog, with blank fields, so nothing from a previous
		// track is displayed.
		if (data != null)
		{
			this$0.trackInfoArtist = data.artist;
			this$0.trackInfoAlbum = data.album;
			this$0.trackInfoYear = data.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = localAudioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		// The fields are set before this call so the dialog is prepared with this item's values.
		this$0.showDialog(2);
		Analytics.trackLegacyEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
