/*
 * An immutable record of one download thread's part of a file: the range it owns, how much of it
 * is done, the save path and the source URL. All fields are set once in the constructor and only
 * read back afterwards.
 */
package com.fenreren.jibrowser.download.bean;

/**
 * 每个下载线程的信息
 */
public class DownloadInfo {
	private int threadId;// 线程id
	/**
	 * Positions and sizes are ints, so they are limited to Integer.MAX_VALUE.
	 */
	private int startPos;// 开始位置
	private int endPos;// 结束位置
	private int compeleteSize;// 已完成大小
	private String filename;// 保存路径
	private String url;// 下载路径

	public DownloadInfo(int threadId, int startPos, int endPos,
			int compeleteSize, String filename, String url) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.filename = filename;
		this.url = url;
	}

	public int getThreadId() {
		return threadId;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public int getCompeleteSize() {
		return compeleteSize;
	}

	public String getFilename() {
		return filename;
	}

	public String getUrl() {
		return url;
	}
}
