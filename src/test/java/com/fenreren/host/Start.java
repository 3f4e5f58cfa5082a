/*
 * Launches the app under Robolectric as a launcher would and reports what the home screen shows.
 * main runs the single test through JUnit, prints failure traces and exits with 0 on success or 1
 * otherwise. The test starts the local servers and points the app's settings at them, and marks
 * external storage as mounted. It then builds Home from the package's launch intent, draws the
 * decor view into a bitmap saved as target/home.png, and prints the visible texts by walking the
 * view tree.
 */
package com.fenreren.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenreren.jibrowser.Home;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * Host part: starts the app as a device's launcher would, under Robolectric. It starts the stand-ins from
 * stubs/ on 127.0.0.1, points the settings at them, launches the manifest's launcher intent, then writes
 * what Home shows to target/home.png and prints its visible texts. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		// The exit status lets a script tell success from failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Stubs.start("AtwServer", "atwpub.server");
		Stubs.start("WeiboServer", "microblog.sina.url", "microblog.tencent.url");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity home = Robolectric.buildActivity(Home.class, launch).setup().get();
		// The class's native graphics mode makes draw produce real pixels; the decor view has its
		// size once setup has laid it out.
		View root = home.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			// PNG is lossless; the quality of 100 does not change the result.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Home shows (target/home.png):");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// Returning at a view that is not shown skips its whole subtree, so hidden children print
		// nothing.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are skipped, so blank labels and inputs print no line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
