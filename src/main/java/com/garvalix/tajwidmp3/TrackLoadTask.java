package com.garvalix.tajwidmp3;

import android.os.AsyncTask;

/**
 * A background load of Audio60872's. The screen keeps the running one only to cancel it, with
 * cancel(true), in onStop.
 */
public abstract class TrackLoadTask extends AsyncTask<Void, Void, Void> {
}
