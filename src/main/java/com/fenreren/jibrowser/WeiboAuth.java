/*
 * Hosts the Weibo authorization page. onCreate hands the static weibo field to a WeiboWebView and
 * starts loading the page. While the activity is started, a receiver listens for AUTH_ACTION
 * broadcasts and pops the screen when one arrives; the back button pops it as well. The weibo
 * field is read only in onCreate, so a value assigned after launch never reaches the web view.
 */
package com.fenreren.jibrowser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.fenreren.ctrl.ActivityManager;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.utils.Util;
import com.fenreren.microblog.sns.Weibo;
import com.fenreren.microblog.sns.WeiboWebView;

public class WeiboAuth extends Activity implements View.OnClickListener {

	/**
	 * The action a broadcast must carry for AuthReceiver to close this screen.
	 */
	public static final String AUTH_ACTION = "com.fenreren.jibrowser.authaction";
	public static Weibo weibo;

	private WeiboWebView webView;
	private ImageButton back;
	private AuthReceiver authReceiver;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weiboauth);
		ActivityManager.getScreenManager().pushActivity(this);
		Util.setBrightness(this, DAOHelper.getConfigPreference(this)
				.getScreenLight());

		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		webView = (WeiboWebView) findViewById(R.id.webview);
		webView.setWeibo(weibo);
		webView.loadAuth();

	}

	@Override
	protected void onStart() {
		super.onStart();
		authReceiver = new AuthReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(AUTH_ACTION);
		// Only broadcasts from senders holding Home.RECEIVER_PERMISSION are delivered;
		// registration lasts from onStart until onStop.
		registerReceiver(authReceiver, filter, Home.RECEIVER_PERMISSION, null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (authReceiver != null) {
			unregisterReceiver(authReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			ActivityManager.getScreenManager().popActivity();
			break;
		}
	}

	/**
	 * 授权完成后的动作
	 */
	private class AuthReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			// Any matching broadcast closes the screen; the intent's contents are not read.
			ActivityManager.getScreenManager().popActivity();
		}

	}
}
