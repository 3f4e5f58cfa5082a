/*
 * Hands out per-platform Weibo clients built from saved tokens, and runs the OAuth login that
 * saves those tokens. longinSns creates a fresh Sina or Tencent client, attaches a listener and
 * starts OAuth. When OAuth completes, the listener writes the token, the uid and, for Tencent, the
 * name and openid into SnsSharePreferences, then reports to the CallBack. getWeibo later reads
 * those saved tokens, reusing one cached Sina and one cached Tencent instance per SnsModel, and
 * returns null when no token has been saved yet.
 */
package com.fenreren.microblog.sns;

import android.content.Context;

import com.fenreren.microblog.sns.bean.sina.Sina;
import com.fenreren.microblog.sns.bean.tencent.Tencent;
import com.fenreren.microblog.sns.db.SnsSharePreferences;

public class SnsModel {
	/**
	 * Created lazily by getWeibo and then kept, so repeated calls return the same instance with
	 * its token refreshed from preferences.
	 */
	private Sina sina;
	private Tencent tencent;
	public static final int SINA = 1;
	public static final int TENCENT = 2;
	public static final String  SINAFANS="1234567890";  
	public static final String  TENCENTFANS="examplefans";
	/**
	 * Receives login results: onSuccess with a fixed message, or onFail with an error code or
	 * message.
	 */
	public interface CallBack {
		/*授权、绑定*/
		void onFail(String e);
		void onSuccess(String obj);
	}
	/**
	 * Returns null when the stored token is empty and for any type other than SINA or TENCENT.
	 */
	public Weibo getWeibo(Context context, int type){
		Weibo h = null;
		if (SINA == type) {
			if(!SnsSharePreferences.getSinaToken(context).equals("")){
				if(sina==null){
					sina = new Sina();
				}
				sina.setToken(SnsSharePreferences.getSinaToken(context));
				h = sina;
			}else{
				h = null;
			}
		}
		else if (TENCENT == type) {
			if(!SnsSharePreferences.getTencentToken(context).equals("")){
				if(tencent==null){
					tencent = new Tencent();
				}
				tencent.setToken(SnsSharePreferences.getTencentToken(context));
				h =  tencent;
			}else{
				h = null;
			}
		}

		return h;
	}

	/**
	 * Any type other than SINA gets a Tencent client, and the listener's else branch saves under
	 * the Tencent keys, so the two choices match.
	 */
	public static void longinSns(final Context context, final int type, final CallBack callBack) {
		Weibo w = null;
		if (SINA == type) {
			w = new Sina();
		} else
			w = new Tencent();

		Weibo.WeiboListener listener = new Weibo.WeiboListener() {
			@Override
			public void onWeiboException(WeiboException e) {
				if (callBack != null) {
					// Status 40111 is passed on as the bare code string instead of the exception
					// message.
					if(e.getStatusCode()==40111){
						callBack.onFail("40111");
					}else{
						callBack.onFail(e.getMessage());
					}
				}
			}
			@Override
			public void onError(DialogError e) {
				if (callBack != null) {
					callBack.onFail(e.getMessage());
				}

			}
			@Override
			public void onComplete(Token token) {
				if (SINA == type) {
					SnsSharePreferences.setSinaToken(context,token.token);
					// An empty uid is stored as "0", so uid "" becomes "0" while uid "123" stays
					// "123".
					SnsSharePreferences.setSinaUid (context, token.uid.equals("") ? "0" : (token.uid+""));
				}else{
					SnsSharePreferences.setTencentToken(context,token.token);
					SnsSharePreferences.setTencentUid (context, token.uid.equals("") ? "0" : (token.uid+""));
					SnsSharePreferences.setTencentName(context, token.name.equals("") ? "" : (token.name+""));
					SnsSharePreferences.setTencentOpenid (context, token.openid.equals("") ? "" : (token.openid+""));
				}
				
				if (callBack != null) {
					callBack.onSuccess("绑定成功");
				}
			}
			@Override
			public void onCancel() {
				if (callBack != null) {
					callBack.onFail("绑定失败");
				}
			}
		};
		w.setWeiboListener(listener);
		w.startOauth(context);
	}	
}
