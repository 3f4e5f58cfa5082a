/*
 * A mutable bean for a home-screen shortcut, holding an id, title, URL, display order and
 * thumbnail. Each field stays 0 or null until its setter is called.
 */
package com.fenreren.jibrowser.model.bean;

import android.graphics.Bitmap;

/**
 * 网插(首页快捷方式)
 */
public class Webcut {
	private int _id;
	private String title;
	private String url;
	private int order;
	/**
	 * Holds the Bitmap by reference, with no copy made.
	 */
	private Bitmap thumbnail;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
}
