/*
 * Shared constants: search URL templates whose %s takes the query, thumbnail and page sizes that
 * callers multiply by screen density, and the asset page loaded after a load error.
 */
package com.fenreren.jibrowser.utils;

public class Constants {

	public static final String URL_SEARCH_BAIDU="http://m.baidu.com/s?word=%s";
	public static final String URL_SEARCH_GOOGLE="http://www.google.com.hk/search?q=%s";
	public static final int WEBSPACE_WIDTH=380;
	public static final int WEBSPACE_HEIGHT=600;
	public static final int WEBCUT_WIDTH=95;
	public static final int WEBCUT_HEIGHT=95;
	public static final int PAGE_WIDTH=120;
	public static final int PAGE_HEIGHT=180;
	public static final String FAILTURE_PAGE="file:///android_asset/failture.htm";
}
