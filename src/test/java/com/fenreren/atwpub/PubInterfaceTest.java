/*
 * Robolectric tests of the update check Home runs when it starts, driven by what the catalogue
 * server lists for this package. publish replaces the package's entry with a given version. Each
 * test publishes before building Home, and tearDown puts version 1 back. A newer version must show
 * the update dialog, whose OK button closes it and opens the new download URL; the same version
 * must show nothing.
 */
package com.fenreren.atwpub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.fenreren.host.Fresh;
import com.fenreren.jibrowser.Home;
import com.fenreren.jibrowser.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The update check Home starts, against stubs/AtwServer.java's catalogue (this app is versionCode 1). */
@RunWith(RobolectricTestRunner.class)
public class PubInterfaceTest {

	@Before
	public void setUp() throws Exception {
		Fresh.start();
		AtwStub.start();
	}

	@After
	public void tearDown() throws Exception {
		// The server outlives each test, so a published 2.0 left in place would make later Home
		// starts show the dialog.
		publish(1, "1.0");
	}

	private static void publish(int versionCode, String versionName) throws Exception {
		AtwStub.call("apps", "package=com.fenreren.jibrowser&versionCode=" + versionCode + "&versionName="
				+ versionName + "&name=jibrowser&url=http://127.0.0.1/jibrowser-" + versionName + ".apk&new=0");
	}

	@Test
	public void newerVersionShowsUpdateDialogWhoseOkOpensIt() throws Exception {
		publish(2, "2.0");
		Activity home = Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		AtwStub.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.atwupdate), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertEquals(home.getString(R.string.atwupdate_notice, "2.0"), ((TextView) dialog.findViewById(R.id.info)).getText().toString());

		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());
		Intent view;
		// Skips other started activities, such as the first-start guide, until it reaches the
		// ACTION_VIEW one.
		while (!Intent.ACTION_VIEW.equals((view = shadowOf(home).getNextStartedActivity()).getAction())) {
		}
		assertEquals("http://127.0.0.1/jibrowser-2.0.apk", view.getDataString());
	}

	@Test
	public void sameVersionShowsNothing() throws Exception {
		publish(1, "1.0");
		Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_MAIN)).setup();
		// No event signals that the check found nothing, so this waits a fixed time and then
		// expects no dialog at all.
		AtwStub.settle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
