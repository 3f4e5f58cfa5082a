package com.fenreren.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.fenreren.host.Fresh;
import com.fenreren.jibrowser.Home;
import com.fenreren.jibrowser.R;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.model.DbDao;
import com.fenreren.jibrowser.model.bean.Webcut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Home's shortcut grid: long press and drag with touch events, pages and dots.
 */
@RunWith(RobolectricTestRunner.class)
public class DragGridTest {

	private Home home;
	private long downTime;

	private Home startHome(int shortcuts) throws Exception {
		Fresh.start();
		DbDao dao = DAOHelper.getDao(RuntimeEnvironment.getApplication());
		for (int i = 0; i < shortcuts; i++) {
			Webcut webcut = new Webcut();
			webcut.setUrl("http://127.0.0.1/" + i);
			dao.insertWebcut(webcut);
		}
		home = Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		idle(0);
		return home;
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static List<String> urls(List<Webcut> webcuts) {
		List<String> urls = new ArrayList<String>();
		for (Webcut webcut : webcuts) {
			if (webcut.getUrl() != null) {
				urls.add(webcut.getUrl());
			}
		}
		return urls;
	}

	private static float[] center(View view, View in) {
		int[] a = new int[2], b = new int[2];
		view.getLocationOnScreen(a);
		in.getLocationOnScreen(b);
		return new float[] { a[0] - b[0] + view.getWidth() / 2f, a[1] - b[1] + view.getHeight() / 2f };
	}

	private void touch(View view, int action, float[] at) {
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = SystemClock.uptimeMillis();
		}
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		idle(50);
	}

	private DragGrid longPress(int cell) {
		DragGrid grid = (DragGrid) ((ViewGroup) home.findViewById(R.id.shutcuts)).getChildAt(0);
		touch(grid, MotionEvent.ACTION_DOWN, center(grid.getChildAt(cell), grid));
		idle(ViewConfiguration.getLongPressTimeout() + 100);
		return grid;
	}

	private List<String> stored(List<String> expected) throws InterruptedException {
		List<String> stored = null;
		for (int i = 0; i < 50 && !expected.equals(stored); i++) {
			Thread.sleep(100);
			stored = urls(DAOHelper.getDao(home).selectWebcutList());
		}
		return stored;
	}

	@Test
	public void dropOnAnotherCellSwapsThem() throws Exception {
		startHome(3);
		List<String> before = urls(Home.data);
		DragGrid grid = longPress(0);
		assertEquals(View.VISIBLE, home.findViewById(R.id.idelete).getVisibility());
		float[] second = center(grid.getChildAt(1), grid);
		touch(grid, MotionEvent.ACTION_MOVE, second);
		touch(grid, MotionEvent.ACTION_UP, second);

		List<String> after = new ArrayList<String>(before);
		after.set(0, before.get(1));
		after.set(1, before.get(0));
		assertEquals(after, urls(Home.data));
		assertEquals(after.get(0), ((Webcut) grid.getItemAtPosition(0)).getUrl());
		assertEquals(after.get(1), ((Webcut) grid.getItemAtPosition(1)).getUrl());
		assertEquals(View.GONE, home.findViewById(R.id.idelete).getVisibility());
		assertEquals(after, stored(after));
	}

	@Test
	public void dropOnDeleteButtonRemovesIt() throws Exception {
		startHome(3);
		List<String> before = urls(Home.data);
		DragGrid grid = longPress(1);
		idle(100);
		View delete = home.findViewById(R.id.idelete);
		float[] over = center(delete, grid);
		touch(grid, MotionEvent.ACTION_MOVE, over);
		assertTrue(DragGrid.Configure.isDelDark);
		touch(grid, MotionEvent.ACTION_UP, over);

		List<String> after = new ArrayList<String>(before);
		after.remove(1);
		assertEquals(after, urls(Home.data));
		DragGrid shown = (DragGrid) ((ViewGroup) home.findViewById(R.id.shutcuts)).getChildAt(0);
		assertEquals(3, shown.getCount());
		assertEquals(View.GONE, delete.getVisibility());
		assertEquals(after, stored(after));
	}

	@Test
	public void tenShortcutsMakeTwoPagesWithTwoDots() throws Exception {
		startHome(10);
		assertEquals(2, ((ViewGroup) home.findViewById(R.id.shutcuts)).getChildCount());
		ViewGroup indic = (ViewGroup) home.findViewById(R.id.indic);
		assertEquals(View.VISIBLE, indic.getVisibility());
		assertEquals(2, indic.getChildCount());
	}
}
