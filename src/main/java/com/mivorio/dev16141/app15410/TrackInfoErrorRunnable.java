/*
 * On an error while loading track info, closes the progress dialog, clears the pending task and
 * item, shows the item's own title and description with the other fields blank, and records the
 * error in analytics.
 */
package com.mivorio.dev16141.app15410;

final class TrackInfoErrorRunnable
		  implements Runnable
{
	final Radio4977 radio;
	final AudioItem item;

	TrackInfoErrorRunnable(Radio4977 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void run()
	{
		radio.removeDialog(Radio4977.PROGRESS_DIALOG);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(Radio4977.TRACK_INFO_DIALOG);
		Analytics.trackLegacyEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
