/*
 * Checks the list of open pages. Three addresses entered into Home give three web views. A long
 * click on the left button starts Record for a result. Choosing its second row makes that same web
 * view current and puts its title in Home's title bar. Record's result is returned to Home by
 * hand.
 */
package com.fenreren.jibrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenreren.host.Fresh;
import com.fenreren.host.Stubs;
import com.fenreren.jibrowser.controller.WebController;
import com.fenreren.jibrowser.webkit.JiWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Issue 6: the list of open pages. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	@Test
	public void choosingTheSecondPageMakesItCurrent() throws Exception {
		Fresh.start();
		Stubs.start("AtwServer", "atwpub.server");
		Home home = Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		EditText input = (EditText) home.findViewById(R.id.webinput);
		for (String url : new String[] { "http://127.0.0.1/a", "http://127.0.0.1/b", "http://127.0.0.1/c" }) {
			CoreJobsTest.enter(input, url);
		}
		assertEquals(3, WebController.getInstance().size());
		// Kept so the test can check identity: the existing web view object itself must become
		// current.
		JiWebView second = WebController.getInstance().getWebView(1);
		String secondTitle = second.getTitle();

		// Drains queued starts so the next read returns Record.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the first start's guide
		}
		home.findViewById(R.id.left).performLongClick();
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		Record record = Robolectric.buildActivity(Record.class, started.intent).setup().get();
		ListView records = (ListView) record.findViewById(R.id.records);
		assertEquals(3, records.getAdapter().getCount());
		// The rows follow the controller's order, so row 1 is the page held by getWebView(1).
		records.performItemClick(records.getAdapter().getView(1, null, records), 1, 1);
		assertTrue(record.isFinishing());

		shadowOf(home).receiveResult(started.intent, shadowOf(record).getResultCode(),
				shadowOf(record).getResultIntent());
		CoreJobsTest.idle();
		assertSame(second, WebController.getInstance().getCurrentWebView());
		assertEquals(secondTitle, ((TextView) home.findViewById(R.id.title)).getText().toString());
	}
}
