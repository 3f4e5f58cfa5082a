/*
 * A mutable bean for one entry in the time-line history. The date is kept as text in a fixed-width
 * year-first pattern, so comparing two dates as strings orders them by time; status tags an entry
 * as the first or last of its day.
 */
package com.fenreren.jibrowser.model.bean;

/**
 * 时间轴网页记录
 */
public class Webtime {
	private int _id;
	private String title;
	private String url;
	private String date;// yyyy-MM-dd HH:mm:ss
	private int status;// 1 一天的第一条, 2 一天的最后一条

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

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
