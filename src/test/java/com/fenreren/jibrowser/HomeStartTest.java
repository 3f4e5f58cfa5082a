/*
 * Checks under Robolectric how the browser's Home activity starts. The launcher intent resolves to
 * Home, which shows the shortcut grid and bottom bar with the web layout hidden. The Direct guide
 * starts only on the first launch. The options menu sends a share chooser and reopens the
 * five-page guide. A VIEW intent for an http address opens that address in the web layout.
 */
package com.fenreren.jibrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.fenreren.host.Fresh;
import com.fenreren.jibrowser.controller.WebController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test, ahead of any activity being built.
		Fresh.start();
	}

	@Test
	public void launcherStartsHomeWithGridAndBottomBarAndTheGuideOnce() {
		// Asks the package manager for the launcher intent, as a home screen would, so the
		// manifest's launcher entry is what gets checked.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(Home.class.getName(), launch.getComponent().getClassName());
		// setup() drives the activity through create, start and resume and makes it visible, so
		// isShown reflects real visibility.
		Home home = Robolectric.buildActivity(Home.class, launch).setup().get();
		assertTrue(home.findViewById(R.id.shutcuts).isShown());
		assertTrue(((ViewGroup) home.findViewById(R.id.shutcuts)).getChildCount() > 0);
		assertTrue(home.findViewById(R.id.homeBottom).isShown());
		assertFalse(home.findViewById(R.id.weblayout).isShown());
		// The first launch starts the Direct guide, and getNextStartedActivity takes that start
		// off the shadow's queue.
		assertEquals(Direct.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// A second Home in the same test must start nothing, so the record that the guide was
		// shown outlives the first instance.
		Home again = Robolectric.buildActivity(Home.class, launch).setup().get();
		assertEquals(null, shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void optionsMenuSharesTheAppAndShowsTheFivePageGuide() {
		Home home = Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Takes the guide start off the queue so that the next read returns the share chooser.
		shadowOf(home).getNextStartedActivity();
		shadowOf(home).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		// The chooser carries the real SEND intent in EXTRA_INTENT, and that intent's text must
		// begin with the app name.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(home.getString(R.string.app_name)));

		shadowOf(home).clickMenuItem(R.id.direct);
		Intent guide = shadowOf(home).getNextStartedActivity();
		assertEquals(Direct.class.getName(), guide.getComponent().getClassName());
		Direct direct = Robolectric.buildActivity(Direct.class, guide).setup().get();
		ViewPager pages = (ViewPager) direct.findViewById(R.id.viewflow);
		// The five pages are indexes 0 to 4, and the dismiss button stays hidden until page 4 is
		// showing.
		assertEquals(5, pages.getAdapter().getCount());
		assertFalse(direct.findViewById(R.id.iknow).isShown());
		pages.setCurrentItem(4);
		assertTrue(direct.findViewById(R.id.iknow).isShown());
		direct.findViewById(R.id.iknow).performClick();
		assertTrue(direct.isFinishing());
	}

	@Test
	public void viewIntentOpensTheAddress() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/page"));
		// Limiting the intent to this package checks that Home itself declares the VIEW filter for
		// http addresses.
		view.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(Home.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(view, 0).activityInfo.name);
		Home home = Robolectric.buildActivity(Home.class, view).setup().get();
		assertTrue(home.findViewById(R.id.weblayout).isShown());
		assertEquals("http://example.com/page", WebController.getInstance().getCurrentWebView().getUrl());
	}
}
