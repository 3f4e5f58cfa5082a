/*
 * Holds OAuth credentials for either platform, filled by whichever constructor matches the source:
 * an auth-redirect Bundle, a key/value map, or explicit strings. The Bundle constructor reads keys
 * according to the platform type. For TENCENT, uid takes the "name" value and name takes "nick".
 * Fields that a constructor does not set stay null.
 */
package com.fenreren.microblog.sns;

import android.os.Bundle;

import com.fenreren.microblog.sns.bean.tencent.QqTConstant;

import java.util.Map;

public class Token {
	public String appkey;
	public String appSecret;
	public String token ;
	public String token_secrete;
	public String expires_in;
	public String uid;
	public String name;
	public String openid;//used in Tencent weibo
	public String remind_in;

	public Token(Bundle values,int type) {
		if(type==SnsModel.SINA){
			token = values.getString(Weibo.TOKEN);
			expires_in = values.getString(Weibo.EXPIRES);
			uid = values.getString("uid");
			remind_in = values.getString("remind_in");
		}
		if(type==SnsModel.TENCENT){
			token = values.getString(Weibo.TOKEN);
			expires_in = values.getString(Weibo.EXPIRES);
			uid = values.getString("name");
			name = values.getString("nick");
			openid = values.getString("openid");
			remind_in = values.getString("remind_in");
		}
	}
	public Token(){}
	public Token(String token,String uid){
		this.token  = token;
		this.uid = uid;
	}
	public Token(String token,String uid,String secret){
		this.token  = token;
		this.uid = uid;
		this.name = uid;
		this.token_secrete = secret;
	}
	/**
	 * Reads the oauth token and secret under QqTConstant keys and the app credentials under
	 * "APPKEY" and "APPSECRET"; uid and openid stay null.
	 */
	public Token(Map<String, String> map){
		this.token = map.get(QqTConstant.PARA_OAUTH_TOKEN);
		this.token_secrete = map.get(QqTConstant.PARA_OAUTH_TOKEN_SECRET);
		this.name = map.get("name");
		this.appkey = map.get("APPKEY");
		this.appSecret = map.get("APPSECRET");
		this.expires_in = map.get(Weibo.EXPIRES);
	}
}
