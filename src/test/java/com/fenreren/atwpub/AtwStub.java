package com.fenreren.atwpub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fenreren.host.Stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/** Test helper: talks to stubs/AtwServer.java and waits for background work to land on the main looper. */
public final class AtwStub {
	private AtwStub() {
	}

	public static String start() throws Exception {
		return Stubs.start("AtwServer", "atwpub.server");
	}

	/** GET, or POST of a form when form is not null; returns the body */
	public static String call(String path, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(start() + path).openConnection();
		if (form != null) {
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			return buf.toString("UTF-8");
		}
	}

	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** lets background work that should do nothing have its chance, then runs what it posted */
	public static void settle() throws Exception {
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the next activity the caller started for the given class, skipping others (the first-start guide) */
	public static Intent started(Activity caller, Class<?> cls) {
		Intent intent;
		while ((intent = shadowOf(caller).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
				return intent;
			}
		}
		throw new AssertionError(cls.getName() + " not started");
	}
}
