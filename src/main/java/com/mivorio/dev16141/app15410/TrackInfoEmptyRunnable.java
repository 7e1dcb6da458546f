/*
 * Closes Radio4977's progress dialog and shows a long toast saying that the track info could not
 * be obtained.
 */
package com.mivorio.dev16141.app15410;

import android.widget.Toast;

final class TrackInfoEmptyRunnable
		  implements Runnable
{
	final Radio4977 radio;

	TrackInfoEmptyRunnable(Radio4977 radio) {
		this.radio = radio;
	}
	
	@Override
	public void run()
	{
		radio.removeDialog(Radio4977.PROGRESS_DIALOG);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
