/*
 * Constants match TaskState one for one, in the same order.
 */
package com.garvalix.tajwidmp3;

/**
 * The same states as TaskState, under the name Audio60910_PlaylistManager writes.
 */
public enum TaskStatus {
	PENDING,
	RUNNING,
	FAILED,
	DONE,
	CANCELLED
}
