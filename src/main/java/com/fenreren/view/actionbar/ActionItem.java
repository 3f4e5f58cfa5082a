/*
 * Holds one menu entry's title, icon and action id for QuickAction to show; the id stays -1 when
 * never set, and a null title or icon hides that part of the cell.
 */
package com.fenreren.view.actionbar;

import android.graphics.drawable.Drawable;

/**
 * 快捷菜单项
 */
public class ActionItem {
	private String title;
	private Drawable icon;
	private int actionId = -1;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}
}
