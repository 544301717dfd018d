/*
 * Declaration order, PENDING to CANCELLED, fixes each constant's ordinal.
 */
package com.garvalix.tajwidmp3;

/**
 * State of a playlist task (a file read or write, a build); set to CANCELLED from another thread.
 */
public enum TaskState {
	PENDING,
	RUNNING,
	FAILED,
	DONE,
	CANCELLED
}
