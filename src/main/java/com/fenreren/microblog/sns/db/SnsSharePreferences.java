/*
 * Keeps bound microblog account data in a private SharedPreferences file named "sns". Every getter
 * and setter is a thin wrapper over the shared get and set helpers, keyed by a per-field constant.
 * Tencent needs an openid and a name besides the token and uid that both platforms store. The
 * remove methods clear one platform's keys in a single edit, leaving the other platform's keys
 * untouched.
 */
package com.fenreren.microblog.sns.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 已绑定微博帐号的保存，未设置的值读作""
 */
public class SnsSharePreferences {
	private static final String NAME = "sns";
	private static final String SINA_TOKEN = "sina_token";
	private static final String SINA_UID = "sina_uid";
	private static final String TENCENT_TOKEN = "tencent_token";
	private static final String TENCENT_UID = "tencent_uid";
	private static final String TENCENT_NAME = "tencent_name";
	private static final String TENCENT_OPENID = "tencent_openid";

	private static SharedPreferences prefs(Context context) {
		// MODE_PRIVATE limits the file to this app; each call fetches the preferences again from
		// the Context.
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	private static String get(Context context, String key) {
		// Missing keys read as "", so callers cannot tell an unset value from one explicitly saved
		// as "".
		return prefs(context).getString(key, "");
	}

	private static void set(Context context, String key, String value) {
		// commit writes synchronously on the calling thread before returning.
		prefs(context).edit().putString(key, value).commit();
	}

	public static String getSinaToken(Context context) {
		return get(context, SINA_TOKEN);
	}

	public static void setSinaToken(Context context, String token) {
		set(context, SINA_TOKEN, token);
	}

	public static String getSinaUid(Context context) {
		return get(context, SINA_UID);
	}

	public static void setSinaUid(Context context, String uid) {
		set(context, SINA_UID, uid);
	}

	public static String getTencentToken(Context context) {
		return get(context, TENCENT_TOKEN);
	}

	public static void setTencentToken(Context context, String token) {
		set(context, TENCENT_TOKEN, token);
	}

	public static String getTencentUid(Context context) {
		return get(context, TENCENT_UID);
	}

	public static void setTencentUid(Context context, String uid) {
		set(context, TENCENT_UID, uid);
	}

	public static String getTencentName(Context context) {
		return get(context, TENCENT_NAME);
	}

	public static void setTencentName(Context context, String name) {
		set(context, TENCENT_NAME, name);
	}

	public static String getTencentOpenid(Context context) {
		return get(context, TENCENT_OPENID);
	}

	public static void setTencentOpenid(Context context, String openid) {
		set(context, TENCENT_OPENID, openid);
	}

	public static void removeSinaAccount(Context context) {
		// Only the two Sina keys are removed; Tencent entries stay.
		prefs(context).edit().remove(SINA_TOKEN).remove(SINA_UID).commit();
	}

	public static void removeTencentAccount(Context context) {
		// All four Tencent keys are removed in one edit and committed together.
		prefs(context).edit().remove(TENCENT_TOKEN).remove(TENCENT_UID).remove(TENCENT_NAME)
				.remove(TENCENT_OPENID).commit();
	}
}
