/*
 * One entry parsed from the server's JSON, used both as an item in the app list and as the result
 * of the newest-version query. The constructor reads every field with optString, optInt or
 * optBoolean, so a missing key gives "", 0 or false instead of throwing. For example, a reply
 * without versionCode never exceeds an installed versionCode of 1 or more, so no update is
 * offered.
 */
package com.fenreren.atwpub.model.server;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 铭牌服务器上的一个应用：应用列表的一项，也是版本更新的结果。
 */
public class App implements Serializable {

	private static final long serialVersionUID = 1L;

	private String packageName;
	private String name;
	private int versionCode;
	private String versionName;
	private String url;
	private boolean newApp;

	public App(JSONObject json) {
		packageName = json.optString("package");
		name = json.optString("name");
		versionCode = json.optInt("versionCode");
		versionName = json.optString("versionName");
		url = json.optString("url");
		newApp = json.optBoolean("new");
	}

	public String getPackageName() {
		return packageName;
	}

	public String getName() {
		return name;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getUrl() {
		return url;
	}

	public boolean isNewApp() {
		return newApp;
	}
}
