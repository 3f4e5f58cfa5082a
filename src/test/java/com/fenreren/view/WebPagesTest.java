package com.fenreren.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenreren.host.Fresh;
import com.fenreren.jibrowser.Home;
import com.fenreren.jibrowser.R;
import com.fenreren.jibrowser.controller.WebController;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.webkit.JiWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
	}

	private void open(String url) {
		EditText input = (EditText) home.findViewById(R.id.webinput);
		input.setText(url);
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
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
	public void selectionSearchLoadsTheEngine() throws Exception {
		open("http://127.0.0.1/a");
		JiWebView page = WebController.getInstance().getCurrentWebView();
		// Robolectric's WebView has no text selection: set what the user selected and show the menu as an ACTION_UP would
		Field selection = JiWebView.class.getDeclaredField("selectionText");
		selection.setAccessible(true);
		selection.set(page, "views");
		Method show = JiWebView.class.getDeclaredMethod("showContextMenu", Rect.class);
		show.setAccessible(true);
		show.invoke(page, new Rect(10, 10, 30, 20));

		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) menu.getContentView().findViewById(R.id.tracks);
		assertEquals(3, items.getChildCount());
		items.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		String engine = DAOHelper.getConfigPreference(home).getSearchEngine();
		assertEquals(2, Home.webLayout.getChildCount());
		assertEquals(String.format(engine, "views"), shadowOf(WebController.getInstance().getCurrentWebView()).getLastLoadedUrl());
	}
}
