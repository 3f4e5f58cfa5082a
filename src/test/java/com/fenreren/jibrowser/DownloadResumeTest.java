/*
 * Robolectric test that a download started from a page survives a pause, a failed resume and a
 * retry, and ends with exactly the served bytes on external storage. An in-process HTTP server
 * serves a fixed random body and is steered by latches. The first ranged request from byte 0 sends
 * 10000 bytes and blocks until released, and the first request starting past byte 0 gets 503. The
 * test starts the download through the page's download listener and waits for the stored progress.
 * It then taps the row on the Download screen to pause, resume and retry, joining the download
 * threads between taps.
 */
package com.fenreren.jibrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fenreren.host.Fresh;
import com.fenreren.host.Stubs;
import com.fenreren.jibrowser.controller.WebController;
import com.fenreren.jibrowser.download.DBDao;
import com.fenreren.jibrowser.download.Downloader;
import com.fenreren.jibrowser.webkit.JiWebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Issue 4: a download started from a page, paused and resumed in Download's list, saves the exact bytes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadResumeTest {
	final byte[] body = new byte[30000];
	/**
	 * Counted down once the server has sent the first 10000 bytes.
	 */
	final CountDownLatch stalled = new CountDownLatch(1);
	/**
	 * Holds the opening ranged answer after 10000 bytes until the test has paused the download.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Keeps that answer's exchange open after its extra 1000 bytes until the test ends, or for at
	 * most 10 s.
	 */
	final CountDownLatch done = new CountDownLatch(1);
	/**
	 * Counts requests that start past byte 0; only the first of them gets 503.
	 */
	final AtomicInteger resumes = new AtomicInteger();

	/** Serves body honouring Range; the first ranged answer stops after 10000 bytes until released, the first resumed one fails. */
	HttpServer server() throws Exception {
		new Random(4).nextBytes(body);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// A header of "bytes=10000-" gives substring(6, 11), which is "10000"; with no header
			// the body starts at 0.
			int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
			// The counter moves only for requests past byte 0, because of the short-circuit &&.
			if (from > 0 && resumes.getAndIncrement() == 0) {
				ex.sendResponseHeaders(503, -1);
				ex.close();
				return;
			}
			if (range != null) {
				ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			}
			// The length is what remains: a request from 10000 gets 20000 bytes, and a ranged one
			// gets status 206.
			ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
			try (OutputStream out = ex.getResponseBody()) {
				// Only the opening ranged request stalls; a plain or resumed request gets
				// everything from its start offset.
				if (range != null && from == 0) {
					out.write(body, 0, 10000);
					out.flush();
					stalled.countDown();
					release.await();
					// After release it sends 1000 more bytes and then holds; the later assertion
					// expects the stored progress to stay below the full length.
					out.write(body, 10000, 1000);
					out.flush();
					done.await(10, TimeUnit.SECONDS);
				} else {
					out.write(body, from, body.length - from);
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		return server;
	}

	/**
	 * Waits up to 10 s on each live download thread, found by its class, so the next check reads
	 * settled progress.
	 */
	static void joinDownloads() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof Downloader.DownloadThread) {
				t.join(10000);
			}
		}
	}

	@Test
	public void pausedAndResumedDownloadSavesTheExactBytes() throws Exception {
		HttpServer server = server();
		try {
			check("http://127.0.0.1:" + server.getAddress().getPort() + "/files/data.bin");
		} finally {
			// Releasing the latch before stopping keeps the stalled handler thread from staying
			// blocked.
			done.countDown();
			server.stop(0);
		}
	}

	void check(String url) throws Exception {
		Fresh.start();
		Stubs.start("AtwServer", "atwpub.server");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Home home = Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		CoreJobsTest.enter((EditText) home.findViewById(R.id.webinput), "http://127.0.0.1/page");
		JiWebView page = WebController.getInstance().getCurrentWebView();
		shadowOf(page).getDownloadListener().onDownloadStart(url, "ua", "attachment; filename=data.bin",
				"application/octet-stream", body.length);
		CoreJobsTest.idle();
		assertTrue("download did not start", stalled.await(10, TimeUnit.SECONDS));
		DBDao dao = new DBDao(home);
		// Progress reaching 10000 shows the downloader stored what the first answer sent.
		waitFor(() -> dao.getLoadInfo(url).getComplete() == 10000);

		List<Runnable> sync = new ArrayList<>();
		// Collects the Download screen's AsyncTask instead of running it, so the test runs it on a
		// thread of its own.
		ShadowPausedAsyncTask.overrideExecutor(sync::add);
		Download download = Robolectric.buildActivity(Download.class).setup().get();
		ListView list = (ListView) download.findViewById(R.id.list);
		Thread reader = new Thread(sync.get(0));
		reader.start();
		reader.join();
		assertEquals(0, list.getAdapter().getCount()); // the shown list changes on the UI thread alone
		// Restores the default executor; the idle in waitFor then delivers the posted result to
		// the list.
		ShadowPausedAsyncTask.overrideExecutor(null);
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0); // shown paused: a tap marks it running
		list.performItemClick(row, 0, 0); // pause
		// Released only after the pause, so the first answer's thread can finish.
		release.countDown();
		joinDownloads();
		// Progress below the full length shows that the pause stopped the transfer.
		assertTrue(dao.getLoadInfo(url).getComplete() < body.length);
		// Advances the main looper by 200 ms so posted state changes land before the next tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		list.performItemClick(row, 0, 0); // resume: the server fails this answer
		joinDownloads();
		// Waits for the toast the download shows when the failed answer breaks it.
		waitFor(() -> "下载中断".equals(ShadowToast.getTextOfLatestToast()));
		list.performItemClick(row, 0, 0); // a tap after the break starts it again
		joinDownloads();
		File file = new File(Environment.getExternalStorageDirectory(), "jibrowser_download/data.bin");
		// A whole-file comparison checks that the resumed parts join with no gap or overlap.
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Polls up to 500 times, 20 ms apart, running main-looper work each time; the final assert
	 * checks once more and fails on timeout.
	 */
	static void waitFor(Check check) throws Exception {
		for (int i = 0; i < 500 && !check.ok(); i++) {
			Thread.sleep(20);
			CoreJobsTest.idle();
		}
		assertTrue(check.ok());
	}
}
