/*
 * Launches the app's home-screen activities under Robolectric and prints what each one shows.
 * launcherActivities finds the activities. open registers the AudioService binder, builds each
 * activity and then calls runServices. runServices hands each queued service intent to a cached
 * instance until the queue is empty. rows and screenshot then read the list text and draw the
 * window. The static services map and startId are shared across calls. open clears the map
 * whenever the Application changes, so each test gets fresh services. The binder must be
 * registered before the activity is built, so that a bind made during setup finds it.
 */
package com.garvalix.tajwidmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs the app in its host, Robolectric, as a home screen would. It asks the package
 * manager for the app's launcher activities, starts each, prints what its screen shows (title and
 * rows) and writes a screenshot of each into target/. Not named as a test, so the suite skips it:
 * run it with `mvn -q test -Dtest=Launcher`.
 *
 * Besides the MediaPlayer shadow's media information it plays the part Android plays on a device
 * and Robolectric leaves out: it runs the services the app starts and binds AudioService.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/** One instance per started or bound service class, as Android keeps them. */
	private static final Map<String, Service> services = new HashMap<String, Service>();

	/**
	 * Start id passed to onStartCommand for services that are not IntentServices. It only grows,
	 * so the first start gets 1 and every later start gets a new id.
	 */
	private static int startId;

	/** The application the services above belong to (each test has its own). */
	private static Application owner;

	@Test
	public void start() throws Exception {
		for (ResolveInfo info : launcherActivities()) {
			Activity activity = open(info);
			System.out.println("== " + activity.getTitle() + " (" + info.activityInfo.name + ")");
			for (String row : rows(activity)) {
				System.out.println("   " + row);
			}
			// The file name comes from the activity's simple class name, so two launcher entries
			// of one class would write to the same PNG.
			File file = screenshot(activity);
			System.out.println("   screenshot: " + file.getPath());
		}
	}

	/** What a home screen shows: the MAIN/LAUNCHER activities of the app. */
	static List<ResolveInfo> launcherActivities() {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits the query to this app, so launcher activities of other installed
		// packages are left out.
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		return app.getPackageManager().queryIntentActivities(home, 0);
	}

	/** Starts the activity from its launcher intent and runs the services it starts until all is idle. */
	static Activity open(ResolveInfo info) throws Exception {
		// Every MediaPlayer data source reports a 2000 ms duration and no preparation delay, so
		// the players the app creates get media info for any source.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric gives each test a new Application. Cached services created under the
		// previous one are dropped so they are not reused with the wrong owner.
		if (owner != app) {
			services.clear();
			owner = app;
		}
		ComponentName audio = new ComponentName(app, "com.garvalix.tajwidmp3.AudioService");
		// Creates or reuses the single AudioService and registers its onBind binder, so a
		// bindService call for that component connects to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(audio, service(audio).onBind(new Intent().setComponent(audio)));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// asSubclass throws ClassCastException if the resolved class is not an Activity.
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup() drives the activity through create, start, resume and visible before it is
		// returned.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Runs after setup so that services started during the activity's startup have run, and
		// their results arrived, before rows are read.
		runServices();
		return activity;
	}

	/** Hands each started service its intent, as Android would, until none is left. */
	static void runServices() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Idling first runs posted work, which may start services and so fill the queue read
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Stops after 100 intents, so services that keep starting one another cannot loop forever.
		// Otherwise it stops when the queue is empty.
		for (int i = 0; (i < 100) && ((intent = app.getNextStartedService()) != null); i++) {
			Service service = service(intent.getComponent());
			if (service instanceof IntentService) {
				// onHandleIntent is protected, so it is reached by reflection. This runs it
				// synchronously on the test thread instead of on IntentService's worker thread.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			}
			else {
				service.onStartCommand(intent, 0, ++startId);
			}
			// Idling after each intent delivers the broadcasts and callbacks it caused, and any
			// service they start is picked up on the next pass.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Creates at most one instance per class name, calling onCreate once through create(). Later
	 * intents for the same class reuse it.
	 */
	private static Service service(ComponentName name) throws Exception {
		Service service = services.get(name.getClassName());
		if (service == null) {
			Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
			service = Robolectric.buildService(type).create().get();
			services.put(name.getClassName(), service);
		}
		return service;
	}

	/** The texts of each row the screen's list shows, one line per row; "*" marks a shown playing marker. */
	static List<String> rows(Activity activity) {
		List<String> rows = new ArrayList<String>();
		// Every launcher activity must be a ListActivity, because any other type fails this cast.
		ListView list = ((ListActivity) activity).getListView();
		ListAdapter adapter = list.getAdapter();
		// A null adapter gives an empty list of rows.
		for (int i = 0; (adapter != null) && (i < adapter.getCount()); i++) {
			StringBuilder text = new StringBuilder();
			// A null convertView makes the adapter inflate a fresh row for each position.
			View row = adapter.getView(i, null, list);
			View marker = row.findViewById(R.id.row_playing);
			text.append((marker != null) && (marker.getVisibility() == View.VISIBLE) ? "* " : "  ");
			texts(row, text);
			// trim drops the two leading spaces of unmarked rows and the trailing space. For
			// example, an unmarked row with texts "A" and "B" becomes "A | B |".
			rows.add(text.toString().trim());
		}
		return rows;
	}

	/**
	 * Walks the view tree depth first and appends every non-empty TextView text, including
	 * subclasses such as buttons, each followed by " | ".
	 */
	private static void texts(View view, StringBuilder text) {
		if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
			text.append(((TextView) view).getText()).append(" | ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** Draws the window into target/NAME.png. */
	static File screenshot(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// A decor view that has not been laid out reports 0, so a 320 by 480 size is used instead.
		int width = decor.getWidth() > 0 ? decor.getWidth() : 320;
		int height = decor.getHeight() > 0 ? decor.getHeight() : 480;
		// Measures and lays out with EXACTLY specs only in that case, so the view takes exactly
		// the fallback size before it is drawn.
		if (decor.getWidth() == 0) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, width, height);
		}
		// Drawing into an ARGB_8888 bitmap yields real pixels because the class runs in NATIVE
		// graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist or FileOutputStream throws FileNotFoundException.
		File file = new File("target", activity.getClass().getSimpleName() + ".png");
		OutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		finally {
			out.close();
		}
		return file;
	}
}
