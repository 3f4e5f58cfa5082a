/*
 * Base for the per-platform clients. Subclasses supply OAuth start, token setting, the title
 * resource and status posting, while the base keeps the app credentials and one listener. Optional
 * hooks such as getOauthUrl, getRedirectUrl and getRequestTokenMap return null, and getType
 * returns 0, unless overridden. WeiboWebView reads these hooks and reports OAuth results through
 * getListener, so setWeiboListener has to be called before startOauth.
 */
package com.fenreren.microblog.sns;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.util.Map;

public abstract class Weibo {
	/**
	 * Bundle keys that Token reads when parsing the redirect parameters.
	 */
	public static final String TOKEN = "access_token";
	public static final String TOKEN_SECRETE = "oauth_token_secret";
	public static final String EXPIRES = "expires_in";
	protected WeiboListener mWeiboListener;

	public String APP_KEY;
	public String APP_SECRET;
	public String assessToken;
	public String assessTokenSecrete;
	
	public interface WeiboListener {
		void onComplete(Token token);
		void onWeiboException(WeiboException e);
		void onError(DialogError e);
		void onCancel();
	}	
	public abstract int getTitle();	
	public abstract void startOauth(Context context);
	public abstract void setToken(String token);
	public abstract void postStatuses(Context context, String str,SnsModel.CallBack callBack);
	public abstract void postStatuses(Context context, String str,ByteArrayInputStream image,SnsModel.CallBack callBack);
	public int getType(){return 0;};
	public String getOauthUrl(){//认证所需URL
		return null;
	};
	public String getServerUrl(){
		return null;
	}
	
	public String getUserinfo(Context context, String snsid) {
		return null; 
	}

	public String getRedirectUrl() {
		return null;
	}
	public void postCreateFriend(Context context,String s_id){
		
	}
	public Map<String,String> getRequestTokenMap(){
		return null;
	}
	
	/**
	 * Returns this so configuration calls can be chained.
	 */
	public Weibo setupConsumerConfig(String appKey,String appSecret) {
		APP_KEY = appKey;
		APP_SECRET = appSecret;
		return this;
	}
	public Weibo setWeiboListener(WeiboListener listener){
		mWeiboListener = listener;
		return this;
	}
	public WeiboListener getListener(){
		return mWeiboListener;
	}

}
