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
	public final void run()
	{
		radio.removeDialog(3);
		// Dismisses dialog 3 first; 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
