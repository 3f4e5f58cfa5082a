/*
 * Robolectric test of the feedback screen opened from Home's options menu, checked against what
 * the local server stores. It counts the stored entries first. Whitespace-only content must give
 * the format toast, add no entry and leave the screen open. Real content must give the success
 * toast, finish the screen and add exactly one entry carrying the content, contact, app id and
 * version.
 */
package com.fenreren.atwpub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.fenreren.atwpub.activity.AtwFeedBack;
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
import org.robolectric.shadows.ShadowToast;

/** Feedback (Home's options menu) against stubs/AtwServer.java. */
@RunWith(RobolectricTestRunner.class)
public class AtwFeedBackTest {

	@Before
	public void setUp() throws Exception {
		Fresh.start();
		AtwStub.start();
	}

	@Test
	public void emptyContentSendsNothingThenFeedbackReachesServer() throws Exception {
		Activity home = Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(home).clickMenuItem(R.id.feedback);
		final Activity feedback = Robolectric.buildActivity(AtwFeedBack.class, AtwStub.started(home, AtwFeedBack.class))
				.setup().get();
		// Count taken before any send, so the one new entry is expected at index before.
		int before = new JSONArray(AtwStub.call("feedback", null)).length();

		((EditText) feedback.findViewById(R.id.fbuser)).setText("qq 12345");
		((EditText) feedback.findViewById(R.id.fbcontent)).setText("  ");
		feedback.findViewById(R.id.fbBtn).performClick();
		assertEquals(feedback.getString(R.string.atwfeedback_input_format), ShadowToast.getTextOfLatestToast());
		// Nothing should arrive and no event marks that, so this waits a fixed time before reading
		// the server.
		AtwStub.settle();
		assertEquals(before, new JSONArray(AtwStub.call("feedback", null)).length());
		assertFalse(feedback.isFinishing());

		// nanoTime makes the content unique, since the server and its stored feedback outlive each
		// test.
		String content = "页面打不开 " + System.nanoTime();
		((EditText) feedback.findViewById(R.id.fbcontent)).setText(content);
		feedback.findViewById(R.id.fbBtn).performClick();
		AtwStub.waitFor(() -> feedback.isFinishing());
		assertEquals(feedback.getString(R.string.atwfeedback_success), ShadowToast.getTextOfLatestToast());
		JSONArray kept = new JSONArray(AtwStub.call("feedback", null));
		assertEquals(before + 1, kept.length());
		JSONObject sent = kept.getJSONObject(before);
		assertEquals(content, sent.getString("content"));
		assertEquals("qq 12345", sent.getString("contact"));
		assertEquals(feedback.getString(R.string.appid), sent.getString("appid"));
		// Expects this app's versionName to be 1.0.
		assertEquals("1.0", sent.getString("version"));
	}
}
