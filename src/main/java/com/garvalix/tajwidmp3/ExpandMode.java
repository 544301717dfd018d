/*
 * One-constant enum; AUTOMATIC is the only expansion mode there is.
 */
package com.garvalix.tajwidmp3;

/**
 * How the "playlist" entries of a playlist are expanded: AUTOMATIC expands them when the
 * playlist is built.
 */
public enum ExpandMode {
	AUTOMATIC
}
