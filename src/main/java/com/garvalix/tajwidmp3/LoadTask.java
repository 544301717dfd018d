package com.garvalix.tajwidmp3;

import android.os.AsyncTask;

/**
 * A background load of Audio60910's. The screen keeps the running one only to cancel it, with
 * cancel(true), in onStop.
 */
public abstract class LoadTask extends AsyncTask<Void, Void, Void> {
}
