/*
 * Carries the URI and path that one FileDeleteTask works on, and is called back on the main thread
 * with the task's result.
 */
package com.garvalix.tajwidmp3;

/**
 * Applies the outcome of a FileDeleteTask to the cache item of fromUri. A deleted file leaves the
 * item not downloaded and READY, with a DELETED broadcast; a file that stays gives an ERROR
 * broadcast for the URI.
 */
public class DeleteListener {
	final AudioCacheService service;
	final String fromUri;
	final String path;

	public DeleteListener(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			// The downloaded flag is cleared first, then the status becomes READY, and only then
			// does DELETED go out.
			service.setDownloaded(fromUri, false);
			service.setStatus(fromUri, DownloadStatus.READY);
			service.broadcastDeleted(fromUri, path);
		} else {
			// The message names the local path; the URI goes with it so the service can tie the
			// error to its item.
			service.broadcastErrorMessage(fromUri, "Could not delete " + path);
		}
	}
}
