/*
 * Static helpers used across the browser: window brightness, thumbnails of web views and
 * activities, conversion between bitmaps and bytes, date formatting, clearing browsing traces and
 * exiting the app. clearPrivate and exitSystem act on shared state as well as their arguments: the
 * DAO, WebController's list of open web views and ActivityManager's stack.
 */
package com.fenreren.jibrowser.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.fenreren.ctrl.ActivityManager;
import com.fenreren.jibrowser.controller.WebController;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.webkit.JiWebView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 工具类
 */
public class Util {

	/**
	 * 设置当前窗口亮度
	 * @param value 0-255
	 */
	public static void setBrightness(Activity activity, int value) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Maps 0..255 onto the window's 0..1 scale; for example, 128 gives about 0.502. Only this
		// window changes, not the system setting.
		lp.screenBrightness = value / 255.0f;
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * 获取系统屏幕亮度(0-255)
	 */
	public static int getScreenBrightness(Activity activity) {
		try {
			return Settings.System.getInt(activity.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			// Full brightness when the setting cannot be read.
			return 255;
		}
	}

	/**
	 * 将网页绘制成w×h的缩略图，无法绘制时返回null
	 */
	public static Bitmap createScreenshot(WebView webView, int w, int h) {
		// A view that has not been laid out yet has no size and cannot be drawn, so null is
		// returned.
		if (webView == null || webView.getWidth() <= 0 || webView.getHeight() <= 0) {
			return null;
		}
		try {
			// RGB_565 uses two bytes per pixel and has no alpha channel.
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			// One factor taken from the width scales both axes, which keeps the aspect ratio. For
			// example, a 1080-wide view drawn into w = 270 uses 0.25, and anything below h / 0.25
			// of the view is cut off.
			float scale = (float) w / webView.getWidth();
			canvas.scale(scale, scale);
			// Shifting by the scroll offset draws the part the user is looking at, not the top of
			// the page.
			canvas.translate(-webView.getScrollX(), -webView.getScrollY());
			webView.draw(canvas);
			return bitmap;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * 截取Activity当前界面，无法截取时返回null
	 */
	public static Bitmap takeActivityShot(Activity activity) {
		if (activity == null) {
			return null;
		}
		// The decor view is the root of the window, so the capture covers everything the window
		// draws.
		View view = activity.getWindow().getDecorView();
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		try {
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
			view.draw(new Canvas(bitmap));
			return bitmap;
		} catch (Throwable e) {
			return null;
		}
	}

	public static byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public static Bitmap bytes2Bimap(byte[] b) {
		// An empty array returns null without calling the decoder; decodeByteArray also returns
		// null on data it cannot decode.
		if (b.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/**
	 * 格式化时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String formatDate(Date date) {
		// A fresh SimpleDateFormat is made on each call, since that class is not thread-safe; the
		// default time zone applies.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	public static void clearCache(WebView webView) {
		// Passing true also deletes the disk cache files, not just the in-memory cache.
		webView.clearCache(true);
	}

	/**
	 * 清理上网痕迹：历史记录、Cookie、表单及密码、打开网页的缓存
	 */
	public static void clearPrivate(Context context) {
		// Clears this app's own history table first; cookies, form data and saved passwords sit in
		// WebView-wide stores shared by every web view of the app.
		DAOHelper.getDao(context).clearWebtime();
		CookieManager.getInstance().removeAllCookie();
		WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(context);
		webViewDatabase.clearFormData();
		webViewDatabase.clearUsernamePassword();
		webViewDatabase.clearHttpAuthUsernamePassword();
		// The cache is cleared through each open web view from WebController.
		for (JiWebView webView : WebController.getInstance().getWebViewList()) {
			clearCache(webView);
		}
	}

	/**
	 * 退出程序，关闭所有界面
	 */
	public static void exitSystem(Activity activity) {
		// Finishes every activity on the stack, then the caller itself, which is closed even if it
		// never pushed itself.
		ActivityManager.getScreenManager().popAllActivity();
		activity.finish();
	}

	public static float getDensityIndependentValue(float val, Context ctx) {
		// densityDpi / 160 is the scale from dp to pixels; for example, at 320 dpi a value of 20
		// px becomes 10.
		return val / (ctx.getResources().getDisplayMetrics().densityDpi / 160f);
	}

	public static float getDensityDependentValue(float val, Context ctx) {
		// The inverse conversion: at 320 dpi, 10 becomes 20.
		return val * (ctx.getResources().getDisplayMetrics().densityDpi / 160f);
	}
}
