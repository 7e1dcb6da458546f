/*
 * The pending task and progress dialog are cleared before the fields are filled. A null metadata
 * result leaves artist, album and year blank, and the shoutcast field is always blank on this
 * path, so the dialog opens either way.
 */
package com.mivorio.dev16141.app15410;

/**
 * Fills the track info fields for one audio item once its metadata has loaded, then shows the
 * track info dialog.
 */
final class TrackInfoMetadataListener
		  implements MetadataListener
{
	final Radio4977 radio;
	final AudioItem item;

	TrackInfoMetadataListener(Radio4977 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onMetadataLoaded(MediaMetadata data)
	{
		radio.removeDialog(Radio4977.PROGRESS_DIALOG);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (data != null)
		{
			radio.trackInfoArtist = data.artist;
			radio.trackInfoAlbum = data.album;
			radio.trackInfoYear = data.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(Radio4977.TRACK_INFO_DIALOG);
		Analytics.trackLegacyEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
