package com.fenreren.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenreren.host.Fresh;
import com.fenreren.jibrowser.Home;
import com.fenreren.jibrowser.R;
import com.fenreren.jibrowser.Share;
import com.fenreren.jibrowser.controller.WebController;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.webkit.JiWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Home's open pages side by side (WebScrollLayout) and the selection menu (QuickAction).
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	private Home home;

	@Before
	public void startHome() throws Exception {
		Fresh.start();
		home = Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the first start's guide
		}
	}

	private void open(String url) {
		EditText input = (EditText) home.findViewById(R.id.webinput);
		input.setText(url);
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		home.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String title() {
		return ((TextView) home.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void leftAndRightMoveBetweenOpenPages() {
		open("http://127.0.0.1/a");
		open("http://127.0.0.1/b");
		assertEquals(2, Home.webLayout.getChildCount());
		assertEquals(1, Home.webLayout.getCurScreen());

		click(R.id.left);
		assertEquals(0, Home.webLayout.getCurScreen());
		assertEquals("http://127.0.0.1/a", title());
		click(R.id.right);
		assertEquals(1, Home.webLayout.getCurScreen());
		assertEquals("http://127.0.0.1/b", title());
	}

	@Test
	public void aNewHomeHoldsOnlyItsOwnPage() {
		open("http://running.example/first");
		Home second = Robolectric.buildActivity(Home.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.example/from-mail"))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, WebController.getInstance().size());
		assertEquals(1, Home.webLayout.getChildCount());
		assertEquals("http://link.example/from-mail", ((TextView) second.findViewById(R.id.webinput)).getText().toString());
		assertEquals("http://link.example/from-mail", shadowOf(WebController.getInstance().getCurrentWebView()).getLastLoadedUrl());
	}

	@Test
	public void newWindowLinkOpensBesideTheCurrentPage() {
		open("http://127.0.0.1/a");
		JiWebView page = WebController.getInstance().getCurrentWebView();
		WebView.WebViewTransport transport = page.new WebViewTransport();
		Message created = new Handler(Looper.getMainLooper()).obtainMessage(0, transport);
		assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, created));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, WebController.getInstance().size());
		assertEquals(2, Home.webLayout.getChildCount());
		assertEquals(1, Home.webLayout.getCurScreen());
		assertSame(WebController.getInstance().getCurrentWebView(), transport.getWebView());
	}

	/** A long press on text, then release; the renderer answers the selection script with the text. */
	private ViewGroup select(JiWebView page, String text) {
		shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
		long down = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, 40, 0));
		page.showContextMenu(); // the long press: the page's context menu
		page.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, 40, 40, 0));
		assertEquals("window.getSelection().toString()", shadowOf(page).getLastEvaluatedJavascript());
		shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(text));
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		ViewGroup items = (ViewGroup) menu.getContentView().findViewById(R.id.tracks);
		assertEquals(3, items.getChildCount());
		return items;
	}

	@Test
	public void selectionMenuCopiesSharesAndSearches() throws Exception {
		open("http://127.0.0.1/a");
		JiWebView page = WebController.getInstance().getCurrentWebView();
		select(page, "copy \"me\"").getChildAt(0).performClick();
		ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy \"me\"", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		select(page, "share me").getChildAt(1).performClick();
		Intent share = shadowOf(home).getNextStartedActivity();
		assertEquals(Share.class.getName(), share.getComponent().getClassName());
		assertEquals("share me", share.getStringExtra("shareText"));

		select(page, "views").getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String engine = DAOHelper.getConfigPreference(home).getSearchEngine();
		assertEquals(2, Home.webLayout.getChildCount());
		assertEquals(String.format(engine, "views"), shadowOf(WebController.getInstance().getCurrentWebView()).getLastLoadedUrl());
	}
}
