/*
 * A process-wide stack of open activities behind a lazily created singleton. getScreenManager
 * creates the instance under a lock. Screens push themselves in onCreate, popActivity finishes the
 * topmost one that is still live, and popAllActivity finishes every one left.
 */
package com.fenreren.ctrl;

import android.app.Activity;

import java.util.Stack;

/**
 * 管理打开的Activity，用于逐个关闭及退出程序
 */
public class ActivityManager {
	private static ActivityManager instance;
	/**
	 * The newest push is on top; entries leave only through the pop methods, so an activity closed
	 * in another way stays here until a pop skips it.
	 */
	private Stack<Activity> activityStack = new Stack<Activity>();

	private ActivityManager() {
	}

	public static synchronized ActivityManager getScreenManager() {
		if (instance == null) {
			instance = new ActivityManager();
		}
		return instance;
	}

	/**
	 * 添加到Activity列表
	 */
	public void pushActivity(Activity activity) {
		activityStack.push(activity);
	}

	/**
	 * 关闭并移除最新的Activity；已被系统关闭的先行移除
	 */
	public void popActivity() {
		// Skips entries that are already finishing, for example ones closed with the system back
		// key, so the call closes the screen the user actually sees.
		while (!activityStack.isEmpty() && activityStack.peek().isFinishing()) {
			activityStack.pop();
		}
		// With an empty stack nothing happens.
		if (!activityStack.isEmpty()) {
			activityStack.pop().finish();
		}
	}

	/**
	 * 关闭所有Activity
	 */
	public void popAllActivity() {
		while (!activityStack.isEmpty()) {
			activityStack.pop().finish();
		}
	}
}
