/*
 * Opens each screen the launcher lists and checks it from a cold start: its row count, its first
 * title and the idle play and pause buttons. Launcher supplies, opens and reads the screens.
 */
package com.garvalix.tajwidmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** Each screen opens from its launcher intent and lists its three tracks (60872's from its M3U). */
	@Test
	public void eachScreenOpensFromItsLauncherIntentAndListsItsTracks() throws Exception {
		List<ResolveInfo> screens = Launcher.launcherActivities();
		assertEquals(3, screens.size());
		for (ResolveInfo info : screens) {
			Activity activity = Launcher.open(info);
			List<String> rows = Launcher.rows(activity);
			String name = activity.getClass().getSimpleName();
			// The message carries the screen name and its rows, so a failure shows which screen it
			// was and what it listed.
			assertEquals(name + ": " + rows, 3, rows.size());
			String first = name.equals("Audio60410") ? "Basics 1: The Letters"
					: name.equals("Audio60872") ? "Rule 1: Izhar" : "Madd 1: Natural Lengthening";
			assertTrue(name + ": " + rows, rows.get(0).contains(first));
			// Nothing plays yet: PLAY shows, PAUSE is hidden.
			assertEquals(name, View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
			assertEquals(name, View.GONE, activity.findViewById(R.id.pause).getVisibility());
		}
	}
}
