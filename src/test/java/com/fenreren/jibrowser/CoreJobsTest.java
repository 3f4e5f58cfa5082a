/*
 * Robolectric tests that drive Home through its UI: history grouped by day, the chosen search
 * engine, adding a shortcut, and exit. Before each test the app state is reset and the catalogue
 * server started. Home is then built and its pending start requests are drained, so next reads
 * only what the test itself triggers. Helpers run main-looper work, type text and press Enter, and
 * build the activity a screen last asked to start; DownloadResumeTest reuses idle and enter.
 */
package com.fenreren.jibrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenreren.host.Fresh;
import com.fenreren.host.ShadowWebRenderer;
import com.fenreren.host.Stubs;
import com.fenreren.jibrowser.controller.WebController;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.model.bean.Webcut;
import com.fenreren.jibrowser.webkit.JiWebView;
import com.fenreren.view.DragGrid;
import com.fenreren.view.ScrollLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Issue 4's jobs, driven through Home and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
	/**
	 * Built fresh for each test by startHome.
	 */
	Home home;

	@Before
	public void startHome() throws Exception {
		Fresh.start();
		Stubs.start("AtwServer", "atwpub.server");
		home = Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the first start's guide
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void enter(EditText input, String text) {
		input.setText(text);
		// Sends both the down and the up event so a listener on either one sees Enter; idle then
		// runs what it posted.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	/** Opens the screen Home (or another screen) last started, as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails the test when the last start request was for a different screen.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void historyGroupsByDayInTimeLine() throws Exception {
		// Three older rows over two days: 2020-01-02 has two entries and 2020-01-03 has one.
		DAOHelper.getDao(home).getWritableDatabase().execSQL(
				"INSERT INTO webtime (title, url, date) VALUES ('old1', 'http://a/', '2020-01-02 18:30:00'),"
						+ " ('old2', 'http://b/', '2020-01-02 08:15:00'), ('alone', 'http://c/', '2020-01-03 09:00:00')");
		for (String url : new String[] { "http://127.0.0.1/one", "http://127.0.0.1/two" }) {
			enter((EditText) home.findViewById(R.id.webinput), url);
			JiWebView page = WebController.getInstance().getCurrentWebView();
			// No renderer runs, so the test calls onPageFinished itself, as a renderer would after
			// the load.
			shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
			idle();
		}
		home.findViewById(R.id.timeline).performClick();
		TimeLine timeLine = next(home, TimeLine.class);
		ListView list = (ListView) timeLine.findViewById(R.id.list);
		// The list fills in the background; this polls up to 100 times, 20 ms apart, until at
		// least five rows exist.
		for (int i = 0; i < 100 && list.getAdapter().getCount() < 5; i++) {
			Thread.sleep(20);
			idle();
		}
		String[] shown = new String[5];
		for (int i = 0; i < 5; i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown[i] = ((TextView) row.findViewById(R.id.time)).getText().toString();
		}
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), shown[0]);
		// A row under a day's header shows only its time of day.
		assertTrue(shown[1], shown[1].matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals("2020-01-03", shown[2]); // a day's only entry shows its day
		assertEquals("2020-01-02", shown[3]);
		assertEquals("08:15:00", shown[4]);
	}

	@Test
	public void searchButtonUsesTheChosenEngine() {
		home.findViewById(R.id.websearch).performLongClick();
		Search search = next(home, Search.class);
		ListView engines = (ListView) search.findViewById(R.id.list);
		// Picks the engine at position 1; the URL asserted below depends on that choice.
		engines.performItemClick(engines.getAdapter().getView(1, null, engines), 1, 1);
		search.findViewById(R.id.back).performClick();
		// Back only finishes the screen; the choice is expected to hold after it closes.
		assertTrue(search.isFinishing());

		((EditText) home.findViewById(R.id.webinput)).setText("中文 abc");
		home.findViewById(R.id.websearch).performClick();
		idle();
		JiWebView page = WebController.getInstance().getCurrentWebView();
		// The query is UTF-8 percent-encoded, with the space sent as +.
		assertEquals("http://m.baidu.com/s?word=%E4%B8%AD%E6%96%87+abc", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void newShortcutGetsItsPagesTitleAndShot() {
		ScrollLayout pages = (ScrollLayout) home.findViewById(R.id.shutcuts);
		DragGrid grid = (DragGrid) pages.getChildAt(0);
		// A tap on the first cell of the first page opens the add dialog, read below as the latest
		// dialog.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Dialog add = ShadowDialog.getLatestDialog();
		enter((EditText) add.findViewById(R.id.urlinput), "http://中国.example/");

		// JiWebcut's page, handed its callbacks and a picture as the renderer would; WebView reports the IDN as xn--
		WebView page = ShadowWebRenderer.lastLoaded;
		assertEquals("http://中国.example/", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://xn--fiqs8s.example/", null);
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://xn--fiqs8s.example/");
		ShadowWebRenderer renderer = Shadow.extract(page);
		// A new picture prompts the thumbnail; idle runs what the listener posted.
		renderer.getPictureListener().onNewPicture(page, new Picture());
		idle();

		List<Webcut> stored = DAOHelper.getDao(home).selectWebcutList();
		assertEquals(1, stored.size());
		// The stored URL keeps the typed form, not the one the page reported.
		assertEquals("http://中国.example/", stored.get(0).getUrl());
		assertEquals(page.getTitle(), stored.get(0).getTitle());
		grid = (DragGrid) pages.getChildAt(0);
		ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
		Bitmap shot = ((BitmapDrawable) cell.getDrawable()).getBitmap();
		// Expects a thumbnail 190 pixels wide that matches the stored one.
		assertEquals(190, shot.getWidth());
		assertTrue(shot.sameAs(stored.get(0).getThumbnail()));
		grid.performItemClick(cell, 0, 0);
		// A tap on the new shortcut shows its page title in Home's title bar.
		assertEquals(page.getTitle(), ((TextView) home.findViewById(R.id.title)).getText().toString());

		Webcut nothing = new Webcut(); // no title and no shot: the stored ones stay
		nothing.setUrl(stored.get(0).getUrl());
		nothing.setTitle("");
		DAOHelper.getDao(home).updateWebcut(nothing);
		assertEquals(page.getTitle(), DAOHelper.getDao(home).selectWebcutList().get(0).getTitle());
	}

	@Test
	public void exitClosesEveryScreen() {
		home.findViewById(R.id.timeline).performClick();
		TimeLine timeLine = next(home, TimeLine.class);
		// Logout on Home must finish every open screen, including TimeLine, which Home started.
		shadowOf(home).clickMenuItem(R.id.logout);
		assertTrue(timeLine.isFinishing());
		assertTrue(home.isFinishing());
	}
}
