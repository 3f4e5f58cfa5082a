/*
 * A WebView that runs a platform's OAuth page and turns its final redirect into listener
 * callbacks. After setWeibo, loadAuth installs the client, configures settings and loads
 * getOauthUrl. When a URL starting with getRedirectUrl is reached, in shouldOverrideUrlLoading or
 * in onPageStarted, handleRedirectUrl turns its parameters into a Token, a cancel or a
 * WeiboException, and a dismiss broadcast is sent. The mHandled flag is shared by both paths, so
 * this happens once per view. getAccessToken and getStandardParaMap separately build a signed
 * OAuth request to the Tencent access-token endpoint and parse its reply into a map.
 */
package com.fenreren.microblog.sns;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenreren.microblog.http.IgnitedHttp;
import com.fenreren.microblog.http.IgnitedHttpResponse;
import com.fenreren.microblog.sns.bean.tencent.QqTConstant;
import com.fenreren.microblog.util.HttpUtils;
import com.fenreren.microblog.util.MapUtils;
import com.fenreren.microblog.util.Strings;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WeiboWebView extends WebView {
	private Weibo mWeibo;
	/**
	 * Set when the first redirect is handled and never reset, so each view reports at most one
	 * redirect.
	 */
	private boolean mHandled;
	private boolean flage =false;

	public WeiboWebView(Context context) {
		super(context);
	}

	public WeiboWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WeiboWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setWeibo(Weibo weibo) {
		mWeibo = weibo;
	}
	private class WeiboWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// This method and onPageStarted may both see the same redirect; the mHandled check
			// lets only the first one report it.
			if (url.startsWith(mWeibo.getRedirectUrl())) {
				if (!mHandled) {
					mHandled = true;
					handleRedirectUrl(view, url);
					sendDismissBroadcast();
				}
			} else {
				// Other URLs load inside this view, and returning true keeps the system from
				// opening them elsewhere. URLs that contain the redirect URL without starting with
				// it are not loaded.
				if (!url.contains(mWeibo.getRedirectUrl())) {
					view.loadUrl(url);
				} 
			}

			return true;
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Load errors go to the listener as a DialogError and close the dialog, even when no
			// redirect was reached.
			mWeibo.getListener().onError(new DialogError(description, errorCode, failingUrl));
			sendDismissBroadcast();
		}	
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (url.startsWith(mWeibo.getRedirectUrl())) {
				if (!mHandled) {
					mHandled = true;
					handleRedirectUrl(view, url);
					// The redirect page itself is not loaded, because its parameters have already
					// been read from the URL.
					view.stopLoading();
					sendDismissBroadcast();
				}
			} else{
				super.onPageStarted(view, url, favicon);
			}

		}	
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

		}
		//证书校验失败时中止加载
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel();
		}


	}
	private void handleRedirectUrl(WebView view, String url) {  
		Bundle values = Utility.parseUrl(url);

		String error = values.getString("error");
		String error_code = values.getString("error_code");

		// No error keys means success, and "access_denied" means the user cancelled. Anything else
		// becomes a WeiboException carrying the parsed code, or 0 when there is none.
		if (error == null && error_code == null) {
			//认证成功
			mWeibo.getListener().onComplete( new Token(values,mWeibo.getType()) );
		} else if ("access_denied".equals(error)) {
			//认证取消
			mWeibo.getListener().onCancel();
		} else {
			// A numeric code is parsed as an int, so "403" becomes 403; a non-numeric code throws
			// NumberFormatException.
			mWeibo.getListener().onWeiboException(new WeiboException(error, error_code == null ? 0 : Integer.parseInt(error_code)));
		}
	}

	/**
	 * setWeibo has to come first, because both the OAuth URL and the later callbacks come from
	 * mWeibo.
	 */
	public void loadAuth() {
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		this.setWebViewClient(new WeiboWebViewClient());

		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setPluginsEnabled(false);
		webSettings.setAppCacheEnabled(false);
		// With caching off, each load fetches the login page fresh instead of reusing a stored
		// copy.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webSettings.setLightTouchEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSaveFormData(true);
		webSettings.setSavePassword(false);
		this.loadUrl(mWeibo.getOauthUrl());
	}
	/**
	 * Returns null when either argument is empty, on a connection or I/O failure, and when the
	 * reply is empty; otherwise returns the reply parsed into a map.
	 */
	public  Map<String,String> getAccessToken(String oauthToken,String oauthVerifier){
		Map<String,String> resultMap=null;
		if(TextUtils.isEmpty(oauthToken)||TextUtils.isEmpty(oauthVerifier)){
			return resultMap;
		}else {
			Map<String,String> paraMap = getStandardParaMap(mWeibo.APP_KEY,oauthToken);
			paraMap.put(QqTConstant.PARA_OAUTH_VERIFIER, oauthVerifier);
			// A signature is added only when the client has a request-token map, using the app
			// secret and that map's token secret over the access-token URL and the parameters.
			if(!MapUtils.isEmpty(mWeibo.getRequestTokenMap())){
				Map<String,String> map = mWeibo.getRequestTokenMap();
				String signature=Strings.signature("https://open.t.qq.com/cgi-bin/oauth2/access_token", mWeibo.APP_SECRET, 
						map.get(QqTConstant.PARA_OAUTH_TOKEN_SECRET), paraMap, false);
				paraMap.put(QqTConstant.PARA_OAUTH_SIGNATURE, signature);
			}
			IgnitedHttp ignitedHttp = new IgnitedHttp(getContext());
			IgnitedHttpResponse ret;
			StringBuilder requestUrl = null;
			try {
				StringBuilder fullUrl = new StringBuilder("https://open.t.qq.com/cgi-bin/oauth2/access_token");
				// Parameters are value-encoded in a fixed order and appended as the query string.
				String paras = HttpUtils.getOrderedValueEncodeParas(paraMap);
				if(!TextUtils.isEmpty(paras)){
					requestUrl = fullUrl.append("?").append(paras);
				}
				ret = ignitedHttp.get(requestUrl.toString()).send();
				String resp = ret.getResponseBodyAsString();
				if(!TextUtils.isEmpty(resp)){
					resultMap = HttpUtils.getParasMap(resp);
				}
			} catch (ConnectException e) {
				resultMap=null;
			} catch (IOException e) {
				resultMap=null;
			}
			return resultMap;
		}
	}
	/**
	 * Builds the common OAuth parameters: consumer key, token, signature method, version, a
	 * 32-character random nonce and a timestamp in whole seconds, so 5999 ms gives "5". Returns
	 * null when either argument is empty.
	 */
	public static Map<String,String> getStandardParaMap(String appKey,String accessToken){
		if(TextUtils.isEmpty(appKey)||TextUtils.isEmpty(accessToken)){
			return null;
		}else {
			Map map = new HashMap<String, String>();
			map.put(QqTConstant.PARA_OAUTH_CONSUMER_KEY, appKey);
			map.put(QqTConstant.PARA_OAUTH_TOKEN, accessToken);
			map.put(QqTConstant.PARA_OAUTH_SIGNATURE_METHOD, QqTConstant.VALUE_OAUTH_SIGNATURE_METHOD);
			map.put(QqTConstant.PARA_OAUTH_TIMESTAMP, Long.toString(new Date().getTime() / 1000L));
			map.put(QqTConstant.PARA_OAUTH_NONCE, Strings.getRandomNumbersAndLetters(32));
			map.put(QqTConstant.PARA_OAUTH_VERSION, QqTConstant.VALUE_OAUTH_VERSION);
			return map;
		}
	}
	/**
	 * Signals, through a broadcast with a fixed action, that authorization ended with a redirect
	 * or a load error.
	 */
	private void sendDismissBroadcast() {
		Intent intent = new Intent();
		intent.setAction("com.fenreren.jibrowser.authaction");
		getContext().sendBroadcast(intent);
	}




}
