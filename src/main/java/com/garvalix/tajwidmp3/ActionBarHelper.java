/*
 * Static helpers the screens call around their action bar: reading the app theme, applying it to
 * an activity, setting up the home button, naming the app for shared text and hooking into menu
 * creation and selection. With a single theme, the theme value is always the manifest's
 * application theme id or 0, so most methods either read ApplicationInfo or do nothing.
 * Activity.setTheme only affects views created after it, so applyTheme belongs before
 * setContentView.
 */
package com.garvalix.tajwidmp3;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' action bar and its theme. The app has one theme, "classic", the one the manifest
 * gives the application, so a theme int is that style's id (0 when the manifest names none).
 */
public class ActionBarHelper {
	/**
	 * The theme the screens run in: the manifest's application theme.
	 */
	public static int getThemeStyle(Context context) {
		return context.getApplicationInfo().theme;
	}

	/**
	 * Shows the up caret only when homeAsUp is set; the screens are top level and pass false.
	 * theme is what ActionBarThemer resolved; the window already wears it, so the bar needs no
	 * more of it.
	 */
	public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int theme) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	/**
	 * Gives the activity the theme; 0 (no theme) leaves it as it is.
	 */
	public static void applyTheme(Activity activity, ActionBar actionBar, int themeStyle) {
		// 0 is both ApplicationInfo.theme when the manifest names no theme and ActionBarThemer's
		// answer for an unknown name; in either case the window keeps its current theme.
		if (themeStyle != 0) {
			activity.setTheme(themeStyle);
		}
	}

	/**
	 * Called in every onStart. There is no theme to choose while the app runs, so the bar has
	 * nothing to catch up with.
	 */
	public static void updateActionBar(ActionBar actionBar, int themeStyle) {
	}

	/**
	 * The name the share text uses when nothing plays: the app's label, whatever the theme.
	 */
	public static String getAppName(Context context, int themeStyle) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * The screens' own menu holds every item; with a single theme there is no theme item to add.
	 */
	public static void inflateCommonMenu(MenuInflater inflater, Menu menu) {
	}

	/**
	 * True for the items this helper owns. It adds none, so every item goes on to the screen's
	 * superclass.
	 */
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		return false;
	}
}
