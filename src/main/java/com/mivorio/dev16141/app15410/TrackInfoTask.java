package com.mivorio.dev16141.app15410;

import android.os.AsyncTask;

/**
 * A background lookup of one track's information; the screen keeps it to cancel it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
