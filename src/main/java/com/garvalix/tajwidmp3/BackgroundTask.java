package com.garvalix.tajwidmp3;

import android.os.AsyncTask;

/**
 * Background work of Audio60910's. The screen keeps the running one in backgroundTask, and
 * clearBackgroundTask drops it.
 */
public abstract class BackgroundTask extends AsyncTask<Void, Void, Void> {
}
