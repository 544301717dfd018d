package com.garvalix.tajwidmp3;

import android.os.AsyncTask;

/**
 * A background load of Audio60410's. The screen keeps the running one only to cancel it, with
 * cancel(true), in onStop.
 */
public abstract class PlaylistLoadTask extends AsyncTask<Void, Void, Void> {
}
