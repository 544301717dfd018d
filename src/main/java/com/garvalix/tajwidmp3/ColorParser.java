/*
 * Thin wrapper over Color.parseColor, which also accepts the #aarrggbb form and colour names such
 * as "red".
 */
package com.garvalix.tajwidmp3;

import android.graphics.Color;

/**
 * Colour strings such as "#ffffff" or "#bebebe" as colour ints.
 */
public class ColorParser {
	/**
	 * Throws IllegalArgumentException for a string that is no colour; the screens then keep the
	 * layout's colour.
	 */
	public static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
