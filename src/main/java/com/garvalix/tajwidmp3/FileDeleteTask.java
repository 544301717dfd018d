/*
 * Runs File.delete on the worker thread and passes its result to DeleteListener.onDeleted on the
 * main thread.
 */
package com.garvalix.tajwidmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and hands the outcome to its DeleteListener on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	final DeleteListener listener;

	public FileDeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. false covers a missing file as well as one that cannot be
		// removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onDeleted(deleted);
	}
}
