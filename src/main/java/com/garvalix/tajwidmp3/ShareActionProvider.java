package com.garvalix.tajwidmp3;

import android.content.Context;
import android.content.Intent;

/**
 * ActionBarSherlock's share provider under the app's name, which the options menu's share item
 * names as its actionProviderClass. a(String) and a(Intent) are what 60410 and 60910 call.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

	public ShareActionProvider(Context context) {
		super(context);
	}

	/** The file that ranks the share targets by use. */
	public void a(String shareHistoryFileName) {
		setShareHistoryFileName(shareHistoryFileName);
	}

	/** The ACTION_SEND intent the share targets get. */
	public void a(Intent shareIntent) {
		setShareIntent(shareIntent);
	}
}
