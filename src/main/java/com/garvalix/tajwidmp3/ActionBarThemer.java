/*
 * Resolves a theme name to a style resource id; the one known name, "classic", yields the same id
 * ActionBarHelper.getThemeStyle returns, and any other name, null included, yields 0.
 */
package com.garvalix.tajwidmp3;

import android.content.Context;

/**
 * Turns a theme name into the style the action bar is set up with. Each screen keeps one static
 * instance.
 */
public class ActionBarThemer {
	public ActionBarThemer() {
		super();
	}

	/**
	 * "classic", the only theme, is the manifest's application theme; any other name gives 0, no
	 * theme.
	 */
	public int resolveTheme(Context context, String name) {
		if ("classic".equals(name)) {
			return context.getApplicationInfo().theme;
		}
		return 0;
	}
}
