/*
 * An immutable summary of one download task: total size, completed amount, save path and source
 * URL, all set once in the constructor.
 */
package com.fenreren.jibrowser.download.bean;

/**
 * 一个下载任务的总体信息
 */
public class LoadInfo {
	private int fileSize;// 文件大小
	private int complete;// 已完成大小
	private String filename;// 保存路径
	private String urlstring;// 下载路径

	public LoadInfo(int fileSize, int complete, String filename, String urlstring) {
		this.fileSize = fileSize;
		this.complete = complete;
		this.filename = filename;
		this.urlstring = urlstring;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getComplete() {
		return complete;
	}

	public String getFilename() {
		return filename;
	}

	public String getUrlstring() {
		return urlstring;
	}

	/**
	 * 文件名(最后一个'/'之后的部分)
	 */
	public String getSimpleFilename() {
		// lastIndexOf gives -1 when there is no '/', and +1 turns that into 0, so the whole name
		// is returned. For example, "a/b/c.apk" gives "c.apk" and "c.apk" stays "c.apk".
		return filename.substring(filename.lastIndexOf("/") + 1);
	}
}
