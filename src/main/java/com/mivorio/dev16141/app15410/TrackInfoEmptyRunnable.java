package com.mivorio.dev16141.app15410;

import android.widget.Toast;

final class TrackInfoEmptyRunnable
		  implements Runnable
{
	final Radio4977 this$0;

	TrackInfoEmptyRunnable(Radio4977 paramRadio4977) {
		this$0 = paramRadio4977;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dismisses dialog 3 first; 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
