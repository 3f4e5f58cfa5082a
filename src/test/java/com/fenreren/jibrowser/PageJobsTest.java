/*
 * Tests the page side of Home under Robolectric. It covers going to a typed address, stop and
 * reload, and the back key stepping from pages to the grid, where it exits only on a quick second
 * press. It also covers Imenu's buttons, sharing a page with a screenshot, and find in page. Each
 * test starts a fresh Home and drains the first-launch guide. menu opens Imenu, checks the mode
 * extra Home passes, clicks one button and returns the result to Home by hand. Page progress and
 * page finish are simulated by calling the web view's clients directly.
 */
package com.fenreren.jibrowser;

import static com.fenreren.jibrowser.CoreJobsTest.enter;
import static com.fenreren.jibrowser.CoreJobsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenreren.atwpub.activity.AtwAbout;
import com.fenreren.host.Fresh;
import com.fenreren.host.ShadowWebRenderer;
import com.fenreren.jibrowser.controller.WebController;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.webkit.JiWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home's page side: go/stop/reload, the back key, the page menu (Imenu) and find in page. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
	Home home;

	@Before
	public void startHome() throws Exception {
		Fresh.start();
		home = Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the first start's guide
		}
	}

	/**
	 * Runs the main looper after the click so that work Home posts takes effect before the test
	 * checks it.
	 */
	private void click(int id) {
		home.findViewById(id).performClick();
		idle();
	}

	private boolean shown(int id) {
		return home.findViewById(id).isShown();
	}

	private void back() {
		// Sends both halves of the key press, as a real key would, then runs what Home posts.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Opens Imenu from Home's menu button, clicks one of its buttons and hands its result to Home, as the system would. */
	private Imenu menu(int mode, int button) {
		click(R.id.imenu);
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		// Home passes the menu's mode as the int extra mode, and -1 means the extra was missing.
		assertEquals(mode, started.intent.getIntExtra("mode", -1));
		Imenu menu = Robolectric.buildActivity(Imenu.class, started.intent).setup().get();
		assertTrue(menu.findViewById(button).isShown());
		menu.findViewById(button).performClick();
		assertTrue(menu.isFinishing());
		// Robolectric does not pass results between activities, so Imenu's result is handed to
		// Home here.
		shadowOf(home).receiveResult(started.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		idle();
		return menu;
	}

	@Test
	public void goOpensTheTypedAddressStopShowsGoAndGoReloads() {
		((EditText) home.findViewById(R.id.webinput)).setText("127.0.0.1/a");
		// Go adds the http scheme to the typed address before loading it.
		click(R.id.webgo);
		JiWebView page = WebController.getInstance().getCurrentWebView();
		assertEquals("http://127.0.0.1/a", shadowOf(page).getLastLoadedUrl());
		// the page reports its progress as it loads
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
		// A progress short of complete puts Home in its loading state, with stop shown in place of
		// go.
		idle();
		assertEquals("http://127.0.0.1/a", ((EditText) home.findViewById(R.id.webinput)).getText().toString());
		assertTrue(shown(R.id.webstop));
		assertFalse(shown(R.id.webgo));

		click(R.id.webstop);
		assertTrue(shown(R.id.webgo));
		assertFalse(shown(R.id.webstop));
		// Go on the same address reloads the current page once rather than opening a second page.
		click(R.id.webgo);
		assertEquals(1, shadowOf(page).getReloadInvocations());
		assertEquals(1, WebController.getInstance().size());
	}

	@Test
	public void backStepsBackToTheGridWhereOnlyADoubleBackExits() throws Exception {
		EditText input = (EditText) home.findViewById(R.id.webinput);
		enter(input, "http://127.0.0.1/a");
		enter(input, "http://127.0.0.1/b");
		// Back first steps back through the web view's history from b to a, staying on screen 0 of
		// the web layout.
		back();
		assertEquals(0, Home.webLayout.getCurScreen());
		assertEquals("http://127.0.0.1/a", ((TextView) home.findViewById(R.id.title)).getText().toString());
		JiWebView page = WebController.getInstance().getCurrentWebView();
		// Makes the page report loading, so the next back checks that leaving for the grid also
		// turns stop back into go.
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
		idle();
		back();
		assertTrue(shown(R.id.shutcuts));
		assertFalse(shown(R.id.weblayout));
		// left while the page loads: the grid offers go again, as every other way home does
		assertTrue(shown(R.id.webgo));
		assertFalse(shown(R.id.webstop));

		back();
		// The first back on the grid only shows a toast. After sleeping 2100 ms the next back
		// again counts as a first press, and only the back after it finishes Home.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		Thread.sleep(2100);
		back();
		assertFalse(home.isFinishing());
		back();
		assertTrue(home.isFinishing());
	}

	/**
	 * Presses and releases at height y, so the bar takes the value for that height.
	 */
	private static void drag(View bar, float y) {
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 5, y, 0));
		idle();
	}

	@Test
	public void menuButtonsDoTheirWorkInHome() {
		enter((EditText) home.findViewById(R.id.webinput), "http://127.0.0.1/a");
		JiWebView page = WebController.getInstance().getCurrentWebView();
		shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
		idle();
		// page mode: save to SpaceLine, then the brightness and zoom bars
		Imenu menu = menu(7, R.id.add);
		// The menu shows the page title, and add saves the page as the newest SpaceLine entry.
		assertEquals(page.getTitle(), ((TextView) menu.findViewById(R.id.title)).getText().toString());
		assertEquals("http://127.0.0.1/a", DAOHelper.getDao(home).selectWebspaceList().get(0).getUrl());
		menu(7, R.id.set);
		assertTrue(shown(R.id.setlayout));
		View light = home.findViewById(R.id.lightBar);
		// Dragging to the bottom asks for the lowest light, which is held at 30. The window
		// brightness becomes 30/255 and 30 is saved in the config.
		drag(light, light.getHeight()); // to the bottom: kept at its floor of 30
		assertEquals(30 / 255f, home.getWindow().getAttributes().screenBrightness, 0.0001f);
		assertEquals(30, DAOHelper.getConfigPreference(home).getScreenLight());
		// Dragging the zoom bar to the top gives a zoom of 2.0, applied by loading a javascript
		// URL into the page.
		drag(home.findViewById(R.id.zoombar), 0);
		assertEquals("javascript:(function(){document.body.style.zoom=2.0;})()", shadowOf(page).getLastLoadedUrl());
		menu(7, R.id.home);
		assertTrue(shown(R.id.shutcuts));
		assertFalse(shown(R.id.weblayout));

		// home mode: clear traces (asked first), about
		assertEquals(1, DAOHelper.getDao(home).selectWebtimeList().size());
		// Mode 6 is the grid's menu. Its setting button asks first and clears the visited list
		// once OK is clicked.
		menu(6, R.id.setting);
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.ok).performClick();
		assertFalse(ask.isShowing());
		assertEquals(0, DAOHelper.getDao(home).selectWebtimeList().size());
		menu(6, R.id.about);
		assertEquals(AtwAbout.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pageShareSendsTitleAddressAndShot() {
		enter((EditText) home.findViewById(R.id.webinput), "http://127.0.0.1/a");
		JiWebView page = WebController.getInstance().getCurrentWebView();
		// Share starts Share from Imenu with the title and address joined by one space, plus the
		// page shot as encoded bytes.
		Imenu menu = menu(7, R.id.share);
		Intent share = shadowOf(menu).getNextStartedActivity();
		assertEquals(Share.class.getName(), share.getComponent().getClassName());
		assertEquals(page.getTitle() + " " + page.getUrl(), share.getStringExtra("shareText"));
		byte[] shot = share.getByteArrayExtra("shareBitmap");
		Bitmap sent = BitmapFactory.decodeByteArray(shot, 0, shot.length);
		assertEquals(120, sent.getWidth());
		assertEquals(180, sent.getHeight());

		page.layout(0, 0, 0, 0); // a page with no size has no shot: only the text is sent
		share = shadowOf(menu(7, R.id.share)).getNextStartedActivity();
		assertEquals(page.getTitle() + " " + page.getUrl(), share.getStringExtra("shareText"));
		assertNull(share.getByteArrayExtra("shareBitmap"));
	}

	@Test
	public void findInPageSearchesTheTypedText() {
		enter((EditText) home.findViewById(R.id.webinput), "http://127.0.0.1/a");
		menu(7, R.id.search);
		// Search shows the find bar in place of the top bar and gives its field focus.
		assertTrue(shown(R.id.inner_search));
		assertFalse(shown(R.id.webtop));
		EditText find = (EditText) home.findViewById(R.id.insearch);
		assertTrue(find.hasFocus());
		// Typing alone starts the search, with no button press needed.
		find.setText("views");
		ShadowWebRenderer page = Shadow.extract(WebController.getInstance().getCurrentWebView());
		assertEquals("views", page.getFound());
		// Back closes the find bar and clears the field, and the renderer records one last search
		// for the fixed string asserted below.
		back();
		assertFalse(shown(R.id.inner_search));
		assertTrue(shown(R.id.webtop));
		assertEquals("", find.getText().toString());
		assertEquals("nothing2findbye", page.getFound());
	}
}
