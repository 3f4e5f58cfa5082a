/*
 * Passes WebView events on to the home screen. Progress and icon changes go out as broadcasts with
 * the action Home.HOMEACTION_RECEIVER, limited to this app's package. A request for a new window
 * is answered with a fresh JiWebView that Home.openBeside places after the current page.
 */
package com.fenreren.jibrowser.webkit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fenreren.jibrowser.Home;

public class JiWebChromeClient extends WebChromeClient {

	/**
	 * 通知首页更新标题、网址及进度条
	 */
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		Intent intent = new Intent();
		intent.setAction(Home.HOMEACTION_RECEIVER);
		// setPackage restricts delivery to receivers inside this app.
		intent.setPackage(view.getContext().getPackageName());
		// Only the event type is sent; the progress value itself is not included.
		intent.putExtra(Home.ACTION_TYPE, Home.ACTION_PROGRESS);
		view.getContext().sendBroadcast(intent);
	}

	/**
	 * 新窗口链接（target=_blank、window.open）在当前网页之后打开新网页
	 */
	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		JiWebView webView = new JiWebView(view.getContext());
		// The new view is handed to Home before WebView loads anything into it.
		Home.openBeside(webView);
		((WebView.WebViewTransport) resultMsg.obj).setWebView(webView);
		resultMsg.sendToTarget();
		return true;
	}

	/**
	 * 通知首页更新网页图标
	 */
	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		super.onReceivedIcon(view, icon);
		Intent intent = new Intent();
		intent.setAction(Home.HOMEACTION_RECEIVER);
		intent.setPackage(view.getContext().getPackageName());
		intent.putExtra(Home.ACTION_TYPE, Home.ACTION_UPDATE_FAVICON);
		// The URL tells the receiver which page the icon belongs to; the icon bitmap itself is not
		// sent.
		intent.putExtra("url", view.getUrl());
		view.getContext().sendBroadcast(intent);
	}
}
