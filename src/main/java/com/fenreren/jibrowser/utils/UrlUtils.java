/*
 * Builds a search URL by putting the URL-encoded query into the configured engine's format string
 * with String.format.
 */
package com.fenreren.jibrowser.utils;

import android.content.Context;

import com.fenreren.jibrowser.model.DAOHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 网址工具类
 */
public class UrlUtils {

	/**
	 * 用当前搜索引擎生成搜索网址
	 */
	public static String getSearchUrl(Context context, String searchText) {
		// The engine string needs a %s placeholder; for example, "s?q=%s" with the text "a b"
		// gives "s?q=a+b".
		String engine = DAOHelper.getConfigPreference(context).getSearchEngine();
		try {
			return String.format(engine, URLEncoder.encode(searchText, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return String.format(engine, searchText);
		}
	}
}
