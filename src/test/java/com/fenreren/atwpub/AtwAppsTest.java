/*
 * Robolectric tests of the app catalogue screen opened from Home's options menu, run against the
 * local catalogue server. setUp resets app state and points the server setting at that server.
 * openFromMenu builds Home, clicks the menu item and then builds the activity Home asked to start.
 * The tests then wait on the main looper until the grid or the reload view is shown. One test
 * publishes an extra app and checks each cell and what a tap starts; the other first points the
 * setting at an unreachable port, then back, to check the reload button.
 */
package com.fenreren.atwpub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fenreren.atwpub.activity.AtwApps;
import com.fenreren.host.Fresh;
import com.fenreren.jibrowser.Home;
import com.fenreren.jibrowser.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** More apps (Home's options menu) against stubs/AtwServer.java. */
@RunWith(RobolectricTestRunner.class)
public class AtwAppsTest {
	/**
	 * Base URL of the catalogue server, kept so the failure test can restore the setting after
	 * pointing it elsewhere.
	 */
	private String base;

	@Before
	public void setUp() throws Exception {
		Fresh.start();
		base = AtwStub.start();
	}

	private static Activity openFromMenu() {
		Activity home = Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(home).clickMenuItem(R.id.atwapps);
		// Robolectric only records the start request, so the test builds the activity from the
		// intent Home sent.
		return Robolectric.buildActivity(AtwApps.class, AtwStub.started(home, AtwApps.class)).setup().get();
	}

	@Test
	public void listsCatalogueAndTapsStartOrOpen() throws Exception {
		// Publishes a package that is not this app and is flagged new, so the catalogue holds both
		// kinds of entry.
		AtwStub.call("apps", "package=com.fenreren.atwtest&versionCode=1&versionName=1.0&name=test+app&url=http://127.0.0.1/atwtest.apk&new=1");
		JSONArray catalogue = new JSONArray(AtwStub.call("apps", null));
		final Activity apps = openFromMenu();
		final GridView grid = (GridView) apps.findViewById(R.id.appsgrid);
		AtwStub.waitFor(() -> grid.isShown());
		assertEquals(View.GONE, apps.findViewById(R.id.loading).getVisibility());

		assertEquals(catalogue.length(), grid.getAdapter().getCount());
		// Positions found by package name: one for this app's own entry, one for the published
		// package; both start at -1.
		int installed = -1, other = -1;
		for (int i = 0; i < catalogue.length(); i++) {
			JSONObject app = catalogue.getJSONObject(i);
			View item = grid.getAdapter().getView(i, null, grid);
			assertEquals(app.getString("name"), ((TextView) item.findViewById(R.id.name)).getText().toString());
			assertEquals(app.getBoolean("new") ? View.VISIBLE : View.GONE, item.findViewById(R.id.newapp).getVisibility());
			if (app.getString("package").equals(apps.getPackageName())) {
				installed = i;
			} else if (app.getString("package").equals("com.fenreren.atwtest")) {
				other = i;
			}
		}

		// A tap on this app's own entry launches it, which resolves to Home; a tap on another
		// entry opens its download URL with ACTION_VIEW.
		grid.performItemClick(null, installed, installed);
		Intent launch = shadowOf(apps).getNextStartedActivity();
		assertEquals(Home.class.getName(), launch.getComponent().getClassName());
		grid.performItemClick(null, other, other);
		Intent view = shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/atwtest.apk", view.getDataString());
	}

	@Test
	public void failedLoadShowsReloadWhichTriesAgain() throws Exception {
		// Nothing is expected to answer on localhost port 1, so the first load fails.
		System.setProperty("atwpub.server", "http://127.0.0.1:1/");
		final Activity apps = openFromMenu();
		AtwStub.waitFor(() -> apps.findViewById(R.id.reloadview).isShown());
		assertEquals(View.GONE, apps.findViewById(R.id.appsgrid).getVisibility());

		// The setting is restored before the reload tap, so the second load reaches the server.
		System.setProperty("atwpub.server", base);
		apps.findViewById(R.id.reload).performClick();
		final GridView grid = (GridView) apps.findViewById(R.id.appsgrid);
		AtwStub.waitFor(() -> grid.isShown());
		assertEquals(new JSONArray(AtwStub.call("apps", null)).length(), grid.getAdapter().getCount());
		assertEquals(View.GONE, apps.findViewById(R.id.reloadview).getVisibility());
	}
}
