/*
 * Drives Home's list screens under Robolectric: SpaceLine, TimeLine, adding speed-dial shortcuts
 * from them, and the download list. Before each test startHome seeds three Webspace and three
 * Webtime rows, named a, b and c, through the DAO. Each test clicks a Home control and builds the
 * screen Home started for a result with opened. It then closes that screen with pick, which hands
 * the screen's result back to Home by hand. Long presses and OK clicks on dialogs are simulated by
 * longPress and confirm. The download test serves its files from a local HttpServer on a port the
 * system picks.
 */
package com.fenreren.jibrowser;

import static com.fenreren.jibrowser.CoreJobsTest.enter;
import static com.fenreren.jibrowser.CoreJobsTest.idle;
import static com.fenreren.jibrowser.CoreJobsTest.next;
import static com.fenreren.jibrowser.DownloadResumeTest.joinDownloads;
import static com.fenreren.jibrowser.DownloadResumeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenreren.host.Fresh;
import com.fenreren.jibrowser.controller.WebController;
import com.fenreren.jibrowser.download.DBDao;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.model.DbDao;
import com.fenreren.jibrowser.model.bean.Webcut;
import com.fenreren.jibrowser.model.bean.Webspace;
import com.fenreren.jibrowser.model.bean.Webtime;
import com.fenreren.view.DragGrid;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/** SpaceLine, TimeLine, the speed-dial's adding and opening, and the download list, driven from Home. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
	/**
	 * These addresses are only compared against what a web view was asked to load, because a
	 * Robolectric web view fetches nothing.
	 */
	static final String HOST = "http://127.0.0.1/";
	Home home;
	DbDao dao;
	/**
	 * Holds the last start-for-result read in opened, and pick uses its intent to return the
	 * screen's result to Home.
	 */
	ShadowActivity.IntentForResult started;

	@Before
	public void startHome() throws Exception {
		Fresh.start();
		// Reports external storage as mounted, so code that checks the storage state before
		// writing sees it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		home = Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Drains every queued start, such as the first-launch guide, so later reads see only
		// starts the test causes.
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the first start's guide
		}
		dao = DAOHelper.getDao(home);
		// The rows are inserted in order a, b, c, so SpaceLine, which lists newest first, shows c,
		// b, a.
		for (String name : new String[] { "a", "b", "c" }) {
			Webspace space = new Webspace();
			space.setTitle(name);
			space.setUrl(HOST + name);
			dao.insertWebspace(space);
			Webtime time = new Webtime();
			time.setTitle(name);
			time.setUrl(HOST + name);
			dao.insertWebtime(time);
		}
	}

	/** Runs the list screen Home last started for a result until its rows show. */
	<T extends Activity> T opened(Class<T> type, int rows) throws Exception {
		// Takes Home's next start-for-result, which must target the requested screen type.
		started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, started.intent).setup().get();
		// The rows may arrive after setup, so this polls until the expected count is present and
		// the list is shown. After that the waiting indicator must be gone.
		waitFor(() -> list(screen).getCount() == rows && list(screen).isShown());
		assertEquals(View.GONE, screen.findViewById(R.id.waiting).getVisibility());
		return screen;
	}

	static AdapterView<?> list(Activity screen) {
		// SpaceLine keeps its rows in a gallery with its own id, and TimeLine uses R.id.list.
		return (AdapterView<?>) screen.findViewById(screen instanceof SpaceLine ? R.id.spaceGallery : R.id.list);
	}

	/** Taps a row; the screen closes and Home gets its result. */
	void pick(Activity screen, int position) {
		AdapterView<?> list = list(screen);
		// The click uses a freshly built row view, because the adapter view may not have that
		// child laid out, and the position doubles as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		assertTrue(screen.isFinishing());
		// Robolectric does not pass results between activities, so the screen's result code and
		// intent are handed to Home here. The main looper then runs what Home posts.
		shadowOf(home).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	/** A finger held on the row, then lifted. */
	static void longPress(AdapterView<?> list, int position) {
		// Lets pending layout and posted work run first, so the row exists and has its bounds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Children exist only for visible rows, so the position is offset by the first visible
		// one.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the main looper past the long-press timeout, plus a 200 ms margin, fires the
		// long click before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static void confirm() {
		// Clicks OK on the most recent dialog, which every confirm flow here shows, then runs what
		// it posts.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		idle();
	}

	static String title(AdapterView<?> list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.title)).getText().toString();
	}

	String loaded() {
		return shadowOf(WebController.getInstance().getCurrentWebView()).getLastLoadedUrl();
	}

	static List<String> urls(List<? extends Object> beans) {
		List<String> urls = new ArrayList<String>();
		for (Object bean : beans) {
			// Any bean that is not a Webspace is cast to Webtime, so only these two types may be
			// passed in.
			urls.add(bean instanceof Webspace ? ((Webspace) bean).getUrl() : ((Webtime) bean).getUrl());
		}
		return urls;
	}

	@Test
	public void spaceLineShowsOpensDeletesAndClears() throws Exception {
		home.findViewById(R.id.spaceline).performClick();
		SpaceLine space = opened(SpaceLine.class, 3); // newest first: c b a
		// Long-pressing row 0, which is c, asks to delete it. After confirming, two rows remain,
		// the title shows b and the DAO keeps b then a.
		longPress(list(space), 0);
		assertFalse(space.isFinishing()); // the press opens nothing
		confirm();
		assertEquals(2, list(space).getCount());
		assertEquals("b", ((TextView) space.findViewById(R.id.pagetitle)).getText().toString());
		assertEquals(Arrays.asList(HOST + "b", HOST + "a"), urls(dao.selectWebspaceList()));
		// Row 1 is now a, and picking it makes Home load that address in the web layout.
		pick(space, 1);
		assertEquals(HOST + "a", loaded());
		assertTrue(home.findViewById(R.id.weblayout).isShown());

		home.findViewById(R.id.left).performClick(); // back to the home page
		home.findViewById(R.id.spaceline).performClick();
		space = opened(SpaceLine.class, 2);
		// delall empties both the list and the database, but only after the dialog is confirmed.
		space.findViewById(R.id.delall).performClick();
		confirm();
		assertEquals(0, list(space).getCount());
		assertTrue(dao.selectWebspaceList().isEmpty());
	}

	@Test
	public void timeLineOpensDeletesAndClears() throws Exception {
		home.findViewById(R.id.timeline).performClick();
		TimeLine time = opened(TimeLine.class, 3);
		// TimeLine's order is not assumed, so row 0's title is read first and its address must be
		// gone after the delete.
		String gone = title(list(time), 0);
		longPress(list(time), 0);
		assertFalse(time.isFinishing());
		confirm();
		assertEquals(2, list(time).getCount());
		assertEquals(2, dao.selectWebtimeList().size());
		assertFalse(urls(dao.selectWebtimeList()).contains(HOST + gone));
		String chosen = title(list(time), 1);
		pick(time, 1);
		assertEquals(HOST + chosen, loaded());

		home.findViewById(R.id.left).performClick();
		home.findViewById(R.id.timeline).performClick();
		time = opened(TimeLine.class, 2);
		time.findViewById(R.id.delall).performClick();
		confirm();
		assertEquals(0, list(time).getCount());
		assertTrue(dao.selectWebtimeList().isEmpty());
	}

	static DragGrid grid() {
		// Reaches Home through its static field, and the grid is the first child of the shortcut
		// container.
		return (DragGrid) ((ViewGroup) Home.home.findViewById(R.id.shutcuts)).getChildAt(0);
	}

	/** Home's add cell, then the dialog's source, then the source's first row; gives that row's address. */
	String addFrom(int source, Class<? extends Activity> type) throws Exception {
		DragGrid grid = grid();
		// The last cell of the grid is the add cell. Clicking it opens a dialog whose buttons
		// choose the source list.
		int add = grid.getCount() - 1;
		grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
		ShadowDialog.getLatestDialog().findViewById(source).performClick();
		Activity screen = opened(type, 3);
		String url = HOST + (screen instanceof SpaceLine ? "c" : title(list(screen), 0)); // c: the newest saved page
		pick(screen, 0);
		return url;
	}

	@Test
	public void shortcutsAddedFromSpaceLineAndTimeLineOpenTheirPages() throws Exception {
		String fromSpace = addFrom(R.id.fromspaceline, SpaceLine.class);
		String fromTime = addFrom(R.id.fromtimeline, TimeLine.class);
		assertTrue(home.findViewById(R.id.shutcutLayout).isShown());
		DragGrid grid = grid();
		// The two added shortcuts plus the add cell make three cells.
		assertEquals(3, grid.getCount());
		List<String> shown = new ArrayList<String>();
		// The order of the two added cells is not assumed, only that both addresses are present.
		for (int i = 0; i < 2; i++) {
			shown.add(((Webcut) grid.getItemAtPosition(i)).getUrl());
		}
		assertTrue(shown.toString(), shown.contains(fromSpace) && shown.contains(fromTime));

		int c = shown.indexOf(fromSpace);
		// Clicking the SpaceLine shortcut loads its address and also writes it into the address
		// box.
		grid.performItemClick(grid.getAdapter().getView(c, null, grid), c, c);
		idle();
		assertEquals(fromSpace, loaded());
		assertEquals(fromSpace, ((EditText) home.findViewById(R.id.webinput)).getText().toString());
	}

	@Test
	public void finishedDownloadsOpenShowInTheListAndAreDeleted() throws Exception {
		// Port 0 lets the system choose a free port, and the cached pool lets requests be served
		// concurrently.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			// Each body is the request path repeated 500 times. For /a.txt that is 6 characters
			// times 500, which is 3000 bytes and matches the length passed to onDownloadStart and
			// the size asserted below.
			byte[] body = ex.getRequestURI().getPath().repeat(500).getBytes();
			ex.sendResponseHeaders(200, body.length);
			try {
				ex.getResponseBody().write(body);
			} catch (Exception e) {
				// the length check does not read the body
			}
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// Loads a page first so that a current web view exists and carries the download
			// listener.
			enter((EditText) home.findViewById(R.id.webinput), HOST + "page");
			for (String name : new String[] { "a.txt", "b.txt" }) {
				// Fires the web view's download listener as a page link would, announcing a
				// 3000-byte text file.
				shadowOf(WebController.getInstance().getCurrentWebView()).getDownloadListener()
						.onDownloadStart(base + name, "ua", "attachment; filename=" + name, "text/plain", 3000);
				idle();
				// After each download the looper runs, the transfers are waited for, and the
				// looper runs again so completion work posted to the main thread is handled.
				joinDownloads();
				idle();
			}
			// Downloads are written under jibrowser_download on external storage.
			File dir = new File(Environment.getExternalStorageDirectory(), "jibrowser_download");
			File a = new File(dir, "a.txt"), b = new File(dir, "b.txt");
			assertEquals(3000, b.length());

			// Home's finish dialog for the last one opens the file
			TextView info = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info);
			// The latest dialog is the finish dialog for b.txt. Confirming it starts a VIEW intent
			// for that file with its MIME type.
			assertEquals("下载完成:b.txt", info.getText().toString());
			confirm();
			Intent view = shadowOf(home).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.fromFile(b), view.getData());
			assertEquals("text/plain", view.getType());

			// The download list is reached through Home's menu button and then Imenu's download
			// button.
			home.findViewById(R.id.imenu).performClick();
			Imenu imenu = next(home, Imenu.class);
			imenu.findViewById(R.id.download).performClick();
			Download download = next(imenu, Download.class);
			AdapterView<?> list = (AdapterView<?>) download.findViewById(R.id.list);
			// Both finished downloads must appear. Their order is not assumed, so the first row's
			// name is read and checked against either file.
			waitFor(() -> list.getCount() == 2);
			View row = list.getAdapter().getView(0, null, list);
			String first = ((TextView) row.findViewById(R.id.name)).getText().toString();
			assertTrue(first, first.matches("[ab]\\.txt"));
			ProgressBar progress = (ProgressBar) row.findViewById(R.id.progress);
			// A finished row's bar is full, with max and progress both equal to the 3000-byte
			// size.
			assertEquals(3000, progress.getMax());
			assertEquals(3000, progress.getProgress());

			// Deleting the first row removes its database entry and its file but leaves the other
			// file.
			longPress(list, 0);
			assertEquals(null, shadowOf(download).getNextStartedActivity()); // the press opens nothing
			confirm();
			assertEquals(1, list.getCount());
			DBDao downloads = new DBDao(home);
			assertEquals(1, downloads.getLoadInfos().size());
			assertFalse(new File(dir, first).exists());
			assertTrue((first.equals("a.txt") ? b : a).exists());

			// delall removes the remaining entry and every downloaded file.
			download.findViewById(R.id.delall).performClick();
			confirm();
			assertEquals(0, list.getCount());
			assertTrue(downloads.getLoadInfos().isEmpty());
			assertFalse(a.exists() || b.exists());
		} finally {
			// Stops the server even when an assertion fails.
			server.stop(0);
		}
	}
}
