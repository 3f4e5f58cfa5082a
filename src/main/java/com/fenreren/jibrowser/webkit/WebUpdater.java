/*
 * A Runnable that saves the view's current title and URL as a Webtime history entry;
 * JiWebViewClient runs it on the UI thread after a page finishes.
 */
package com.fenreren.jibrowser.webkit;

import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.model.bean.Webtime;

/**
 * 历史记录
 */
public class WebUpdater implements Runnable {
	private JiWebView webView;

	public WebUpdater(JiWebView webView) {
		this.webView = webView;
	}

	@Override
	public void run() {
		Webtime webtime = new Webtime();
		webtime.setTitle(webView.getTitle());
		webtime.setUrl(webView.getUrl());
		// Pages with a null or empty title are not recorded.
		if (webtime.getTitle() != null && !webtime.getTitle().equals("")) {
			DAOHelper.getDao(webView.getContext()).insertWebtime(webtime);
		}
	}
}
