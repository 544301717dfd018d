/*
 * Builds dialog 0, and has nothing to do when the dialog is shown again.
 */
package com.garvalix.tajwidmp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Dialog 0 of every screen: a box with the app's name and an OK button.
 */
public class DialogHelper {
	public static Dialog createDialog(Activity activity) {
		return new AlertDialog.Builder(activity)
			.setTitle(ActionBarHelper.getAppName(activity, 0))
			.setPositiveButton(R.string.ok, null)
			.create();
	}

	/**
	 * Nothing in the dialog changes between showings.
	 */
	public static void prepareDialog(Dialog dialog) {
	}
}
