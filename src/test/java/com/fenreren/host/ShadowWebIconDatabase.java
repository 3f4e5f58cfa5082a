package com.fenreren.host;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: Robolectric has no icon database behind WebIconDatabase.getInstance(); a device's
 * answers Home's open() and does nothing, and so does this one.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
	private static final WebIconDatabase NONE = new WebIconDatabase() {
		public void open(String path) {}
		public void close() {}
		public void removeAllIcons() {}
		public void requestIconForPageUrl(String url, IconListener listener) {}
		public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {}
		public void retainIconForPageUrl(String url) {}
		public void releaseIconForPageUrl(String url) {}
	};

	@Implementation
	protected static WebIconDatabase getInstance() {
		return NONE;
	}
}
