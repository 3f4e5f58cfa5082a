package com.fenreren.host;

import com.fenreren.jibrowser.controller.WebController;
import com.fenreren.jibrowser.model.DAOHelper;

import java.lang.reflect.Field;

/**
 * Host part: Robolectric keeps one class loader for many tests, each with a new application and data folder;
 * a device's process starts with the app's static state empty. Home's update check at every start talks to the
 * maker's stand-in. Call from @Before.
 */
public final class Fresh {
	private Fresh() {
	}

	public static void start() throws Exception {
		Stubs.start("AtwServer", "atwpub.server");
		clear(DAOHelper.class, "dbDao");
		clear(DAOHelper.class, "configPreference");
		WebController.getInstance().getWebViewList().clear();
	}

	private static void clear(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
