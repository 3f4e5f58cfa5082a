/*
 * Lazily builds one shared DbDao and one shared ConfigPreferences and returns the same instance on
 * every later call; both getters synchronize on the class, so concurrent first calls create only
 * one of each.
 */
package com.fenreren.jibrowser.model;

import android.content.Context;

import com.fenreren.jibrowser.model.config.ConfigPreferences;

/**
 * DAO辅助类
 */
public final class DAOHelper {
	private static DbDao dbDao = null;
	private static ConfigPreferences configPreference = null;
	
	private DAOHelper() {
		
	}
	
	/**
	 * 获取DbDao对象
	 * @param context
	 * @return
	 */
	public static synchronized DbDao getDao(Context context) {
		if (dbDao == null) {
			// The context from the first call is the one kept; contexts passed on later calls are
			// ignored.
			dbDao = new DbDao(context);
		}
		
		return dbDao;
	}
	
	/**
	 * 获取ConfigPreferences对象
	 * @param context
	 * @return
	 */
	public static synchronized ConfigPreferences getConfigPreference(Context context) {
		if (configPreference == null) {
			configPreference = new ConfigPreferences(context);
		}
		
		return configPreference;
	}
}
