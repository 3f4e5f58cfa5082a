/*
 * A process-wide singleton holding the list of JiWebView pages. List indices are expected to match
 * the screens of Home.webLayout, since getCurrentWebView uses the layout's current screen as the
 * list index. Removing a page pauses it and clears its cache before the reference is dropped.
 */
package com.fenreren.jibrowser.controller;

import com.fenreren.jibrowser.Home;
import com.fenreren.jibrowser.utils.Util;
import com.fenreren.jibrowser.webkit.JiWebView;

import java.util.ArrayList;
import java.util.List;

public final class WebController {

	private List<JiWebView> mWebViewList = new ArrayList<JiWebView>();
	
	public static WebController getInstance(){
		return ControllerHolder.INSTANCE;
	}
	
	private static final class ControllerHolder {
		/**
		 * Created on first getInstance call, through the JVM's lazy initialization of the holder
		 * class.
		 */
		private static final WebController INSTANCE = new WebController();
	}
	
	public List<JiWebView> getWebViewList() {
		return mWebViewList;
	}
	
	/**
	 * Replaces the list reference; all later operations act on the list passed in.
	 */
	public void setWebViewList(List<JiWebView> webViewList) {
		this.mWebViewList = webViewList;
	}
	
	public void insertWebView(JiWebView webView){
		mWebViewList.add(webView);
	}
	
	public void insertWebView(JiWebView webView, int where){
		mWebViewList.add(where, webView);
	}
	
	public JiWebView getWebView(int where){
		return mWebViewList.get(where);
	}
	
	public JiWebView getCurrentWebView(){
		int webPages = Home.webLayout.getChildCount();
		// Returns null when the layout has no pages; otherwise the current screen number is used
		// directly as the list index.
		return webPages > 0? mWebViewList.get(Home.webLayout.getCurScreen()) : null;
	}
	
	public void remove(int where){
		JiWebView webView = mWebViewList.get(where);
		// Paused and cleared while still in the list, then removed by index.
		webView.doOnPause();
		Util.clearCache(webView);
		mWebViewList.remove(where);
	}
	
	public void removeAll(){
		for(JiWebView webView: mWebViewList){
			// Each view's cache is cleared before the list is emptied.
			Util.clearCache(webView);
		}
		mWebViewList.clear();
	}
	
	public int size(){
		return mWebViewList.size();
	}
	
}
