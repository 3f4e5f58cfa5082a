package com.fenreren.jibrowser.webkit;

import android.content.Intent;
import android.graphics.Bitmap;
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
		intent.setPackage(view.getContext().getPackageName());
		intent.putExtra(Home.ACTION_TYPE, Home.ACTION_PROGRESS);
		view.getContext().sendBroadcast(intent);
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
		intent.putExtra("url", view.getUrl());
		view.getContext().sendBroadcast(intent);
	}
}
