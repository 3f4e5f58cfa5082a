/*
 * Tests Weibo binding and posting against a local server started through Stubs.start, whose
 * address is set for both the Sina and Tencent services. Robolectric web views fetch nothing, so
 * redirectOf requests the OAuth page directly. The 302 Location it returns is handed to
 * WeiboAuth's web view client as the redirect. Sends go through ShareTo, and send waits for the
 * wait dialog's text to change. get reads the server's record of issued tokens and received posts.
 * A token the server does not know must clear the stored account.
 */
package com.fenreren.jibrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenreren.host.Fresh;
import com.fenreren.host.Stubs;
import com.fenreren.microblog.sns.Utility;
import com.fenreren.microblog.sns.WeiboWebView;
import com.fenreren.microblog.sns.bean.sina.Sina;
import com.fenreren.microblog.sns.bean.tencent.Tencent;
import com.fenreren.microblog.sns.db.SnsSharePreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Binding, posting and token expiry against stubs/WeiboServer.java. */
@RunWith(RobolectricTestRunner.class)
public class ShareWeiboTest {
	private String base;
	private Context app;

	@Before
	public void setUp() throws Exception {
		Fresh.start();
		// Starts the server for the two named service settings, and base is its address for get.
		base = Stubs.start("WeiboServer", "microblog.sina.url", "microblog.tencent.url");
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void bindSinaThroughShareThenUnbind() throws Exception {
		Activity share = Robolectric.buildActivity(Share.class,
				new Intent().putExtra("shareText", "page")).setup().get();
		ListView list = (ListView) share.findViewById(R.id.list);
		// Tapping row 1, Sina's row, while it is unbound starts WeiboAuth.
		shadowOf(list).performItemClick(1);

		Intent auth = shadowOf(share).getNextStartedActivity();
		assertEquals(WeiboAuth.class.getName(), auth.getComponent().getClassName());
		Activity authScreen = Robolectric.buildActivity(WeiboAuth.class, auth).setup().get();
		WeiboWebView web = (WeiboWebView) authScreen.findViewById(R.id.webview);
		// WebView loads nothing here: fetch the page it was told to load and hand it the redirect
		String redirect = redirectOf(shadowOf(web).getLastLoadedUrl());
		assertTrue(redirect, redirect.startsWith(Sina.REDIRECT_URL));
		// Handing the redirect to the client stores the token, finishes WeiboAuth and opens
		// ShareTo.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		idle();

		// The stored token must be the one in the redirect, and the server must have recorded
		// issuing it.
		String token = Utility.parseUrl(redirect).getString("access_token");
		assertEquals(token, SnsSharePreferences.getSinaToken(share));
		assertTrue(get("tokens").contains(token));
		assertTrue(authScreen.isFinishing());
		assertEquals(ShareTo.class.getName(),
				shadowOf(share).getNextStartedActivity().getComponent().getClassName());
		assertEquals(R.drawable.bind, shadowOf(bindMark(list).getDrawable()).getCreatedFromResId());

		// A long press on a bound row asks to unbind. OK then clears the token and uid and removes
		// the mark.
		ListJobsTest.longPress(list, 1);
		assertNull(shadowOf(share).getNextStartedActivity()); // the press opens no ShareTo
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.ok).performClick();
		idle();
		assertEquals("", SnsSharePreferences.getSinaToken(share));
		assertEquals("", SnsSharePreferences.getSinaUid(share));
		assertNull(bindMark(list).getDrawable());
	}

	@Test
	public void authorisationErrorsAreReported() throws Exception {
		Activity share = Robolectric.buildActivity(Share.class,
				new Intent().putExtra("shareText", "page")).setup().get();
		ListView list = (ListView) share.findViewById(R.id.list);
		// an error without a code, as OAuth 2 sends it, and a code without an error
		for (String query : new String[] { "?error=invalid_request", "?error_code=21330" }) {
			shadowOf(list).performItemClick(1);
			Activity authScreen = Robolectric.buildActivity(WeiboAuth.class,
					shadowOf(share).getNextStartedActivity()).setup().get();
			WeiboWebView web = (WeiboWebView) authScreen.findViewById(R.id.webview);
			// Cleared so the toast read below comes from this attempt.
			ShadowToast.reset();
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Sina.REDIRECT_URL + query);
			idle();
			assertEquals("授权失败。", ShadowToast.getTextOfLatestToast());
			assertTrue(authScreen.isFinishing());
		}
		// Neither failure leaves a token stored.
		assertEquals("", SnsSharePreferences.getSinaToken(share));
	}

	@Test
	public void shareToPostsTextAndTickedPicture() throws Exception {
		// Binds Tencent and sends without the picture, then binds Sina and sends with the picture
		// ticked. Both sends must report the success text.
		bind(new Tencent().getOauthUrl(), false);
		ShareTo screen = shareTo(0, "text only", false);
		assertEquals("分享成功", send(screen));

		bind(new Sina().getOauthUrl(), true);
		screen = shareTo(1, "with shot", true);
		assertEquals("分享成功", send(screen));

		// The server records pic as the uploaded picture's size, which is 0 when none was sent.
		// The Sina post must therefore carry the whole PNG.
		JSONArray posts = new JSONArray(get("posts"));
		JSONObject text = find(posts, "text only"), shot = find(posts, "with shot");
		assertEquals("tencent", text.getString("platform"));
		assertEquals(0, text.getInt("pic"));
		assertEquals("sina", shot.getString("platform"));
		assertEquals(png().length, shot.getInt("pic"));
	}

	@Test
	public void unknownTokenRemovesAccount() throws Exception {
		// Stores tokens the server does not know, so each send must end with the expiry toast and
		// clear that account.
		SnsSharePreferences.setTencentToken(app, "unknown");
		SnsSharePreferences.setTencentUid(app, "someone");
		SnsSharePreferences.setSinaToken(app, "unknown");
		SnsSharePreferences.setSinaUid(app, "1");
		for (int to = 0; to < 2; to++) {
			ShadowToast.reset();
			send(shareTo(to, "late", false));
			assertEquals("授权过期，请重新授权。", ShadowToast.getTextOfLatestToast());
		}
		assertEquals("", SnsSharePreferences.getTencentToken(app));
		assertEquals("", SnsSharePreferences.getTencentUid(app));
		assertEquals("", SnsSharePreferences.getSinaToken(app));
		assertEquals("", SnsSharePreferences.getSinaUid(app));
		// None of the rejected posts reached the server.
		assertEquals(-1, get("posts").indexOf("late"));
	}

	private ShareTo shareTo(int to, String text, boolean withShot) throws Exception {
		Intent i = new Intent().putExtra("shareText", text).putExtra("shareTo", to)
				.putExtra("shareBitmap", png());
		ShareTo screen = Robolectric.buildActivity(ShareTo.class, i).setup().get();
		CheckBox box = (CheckBox) screen.findViewById(R.id.withBitmap);
		// Set to the opposite value first, so the final call always changes the box and fires its
		// change listener.
		box.setChecked(!withShot);
		box.setChecked(withShot);
		return screen;
	}

	/** Clicks send and waits for the result the wait dialog shows. */
	private String send(ShareTo screen) throws Exception {
		screen.findViewById(R.id.send).performClick();
		TextView info = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info);
		String waiting = info.getText().toString();
		// Polls up to 200 times, 50 ms apart, for about 10 seconds. It runs the main looper each
		// time so results posted to the dialog are shown.
		for (int i = 0; i < 200 && info.getText().toString().equals(waiting); i++) {
			Thread.sleep(50);
			idle();
		}
		return info.getText().toString();
	}

	/** Authorises at the stand-in as the web view would and stores the account as binding does. */
	private void bind(String oauthUrl, boolean sina) throws Exception {
		// Follows the OAuth redirect and stores the values as binding would. Sina keeps the token
		// and uid, and Tencent keeps the token, the name as uid, and the openid.
		Bundle values = Utility.parseUrl(redirectOf(oauthUrl));
		if (sina) {
			SnsSharePreferences.setSinaToken(app, values.getString("access_token"));
			SnsSharePreferences.setSinaUid(app, values.getString("uid"));
		} else {
			SnsSharePreferences.setTencentToken(app, values.getString("access_token"));
			SnsSharePreferences.setTencentUid(app, values.getString("name"));
			SnsSharePreferences.setTencentOpenid(app, values.getString("openid"));
		}
	}

	private static String redirectOf(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 302 status and its Location header can be read.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	private String get(String path) throws Exception {
		try (InputStream in = new URL(base + path).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static JSONObject find(JSONArray posts, String text) throws Exception {
		for (int i = 0; i < posts.length(); i++) {
			if (posts.getJSONObject(i).getString("text").equals(text)) {
				return posts.getJSONObject(i);
			}
		}
		throw new AssertionError(text + " not posted: " + posts);
	}

	private static ImageView bindMark(ListView list) {
		// Measures and lays out the list so its children exist, then returns the mark of row 1,
		// which is Sina's row.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return (ImageView) list.getChildAt(1).findViewById(R.id.binding);
	}

	private static byte[] png() {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// A small solid-colour PNG, whose byte length is what the server must record for a post
		// with a picture.
		b.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
