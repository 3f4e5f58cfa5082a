/*
 * Stores and reads three app settings (screen brightness, search engine URL template and a
 * first-launch flag) in one private SharedPreferences file named by CONFIG. Each method opens that
 * file again through the held Context. Writes use a synchronous commit, so a value that has been
 * set is readable by any later getter.
 */
package com.fenreren.jibrowser.model.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.fenreren.jibrowser.utils.Constants;
import com.fenreren.jibrowser.utils.Util;

/**
 * 持久化存取配置设置
 */
public class ConfigPreferences {
	/**
	 * Name of the SharedPreferences file; the three constants below are keys inside it.
	 */
	private final static String CONFIG = "com.fenreren.jibrowser.model.config";
	private final static String SCREEN_LIGHT = "com.fenreren.jibrowser.model.config.screen_light";
	private final static String SEARCH_ENGINE = "com.fenreren.jibrowser.model.config.search_engine";
	private final static String FIRST_START = "com.fenreren.jibrowser.model.config.first_start";
	private Context context;
	public ConfigPreferences(Context context){
		this.context=context;
	}
	/**
	 * 设置屏幕亮度
	 * 
	 * @param value
	 */
	public void setScreenLight(int value) {
		SharedPreferences sharepreference = context.getSharedPreferences(CONFIG,
				Context.MODE_PRIVATE);
		Editor editor = sharepreference.edit();
		editor.putInt(SCREEN_LIGHT, value);
		editor.commit();
	}
	/**
	 * 获取屏幕亮度
	 * 
	 * @return
	 */
	public int getScreenLight() {
		SharedPreferences sharepreference = context.getSharedPreferences(CONFIG,
				Context.MODE_PRIVATE);
		// The default is evaluated on every call, even when a stored value exists, so the Context
		// given to the constructor must be an Activity or this cast throws.
		int value = sharepreference
				.getInt(SCREEN_LIGHT, Util.getScreenBrightness((Activity)context));
		return value;
	}
	/**
	 * 设置搜索引擎
	 * @param value
	 */
	public void setSearchEngine(String value) {
		SharedPreferences sharepreference = context.getSharedPreferences(CONFIG,
				Context.MODE_PRIVATE);
		Editor editor = sharepreference.edit();
		editor.putString(SEARCH_ENGINE, value);
		editor.commit();
	}
	/**
	 * 获取搜索引擎
	 * @return
	 */
	public String getSearchEngine(){
		SharedPreferences sharepreference = context.getSharedPreferences(CONFIG,
				Context.MODE_PRIVATE);
		// Falls back to the Google URL template until setSearchEngine has stored a value.
		String value = sharepreference
				.getString(SEARCH_ENGINE, Constants.URL_SEARCH_GOOGLE);
		return value;
	}
	/**
	 * 确认是否首次启动
	 * 
	 * @return
	 */
	public boolean isfirst() {
		SharedPreferences sharepreference = context.getSharedPreferences(CONFIG,
				Context.MODE_PRIVATE);
		// Reads true until hasFirst has run once, and false from then on.
		boolean first = sharepreference.getBoolean(FIRST_START, true);
		return first;
	}
	/**
	 * 记录已经打开软件
	 */
	public void hasFirst(){
		SharedPreferences sharepreference = context.getSharedPreferences(CONFIG,
				Context.MODE_PRIVATE);
		Editor editor = sharepreference.edit();
		editor.putBoolean(FIRST_START, false);
		editor.commit();
	}
}
