/*
 * Downloads one URL into a local file using HTTP range requests split across a fixed number of
 * threads. On a first download, initConfig asks the server for the length, presizes the file and
 * stores one byte range per thread; otherwise it reloads the stored ranges to resume. download
 * then starts one DownloadThread per range. Each thread writes at its own offset, saves progress
 * after every chunk and broadcasts progress, error or finish intents. The volatile state field is
 * shared by all threads: pause flips it, and each running thread stops once its current chunk is
 * written.
 */
package com.fenreren.jibrowser.download;

import android.content.Context;
import android.content.Intent;

import com.fenreren.jibrowser.Download;
import com.fenreren.jibrowser.Home;
import com.fenreren.jibrowser.download.bean.DownloadInfo;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载器
 */
public class Downloader {
	private DBDao dao;// 操作数据库类
	private List<DownloadInfo> infos;// 存放每个线程下载对象
	/**
	 * Written by callers and read by every DownloadThread; volatile makes a pause visible to them
	 * without locking.
	 */
	private volatile int state = INIT;// 当前下载器状态
	// 下载器状态
	private static final int INIT = 1;
	private static final int DOWNLOADING = 2;
	private static final int PAUSE = 3;
	private int threadcount;// 线程数
	private int fileSize;// 要下载的文件大小
	private String urlstr;// 下载路径
	public Context context;
	private String localfile;// 文件保存路径

	/**
	 * 
	 * @param urlstr 下载路径
	 * @param localfile 保存路径
	 * @param threadcount 线程数
	 * @param context
	 */
	public Downloader(String urlstr, String localfile, int threadcount,
			Context context) {
		this.urlstr = urlstr;
		this.localfile = localfile;
		this.threadcount = threadcount;
		this.context = context;
		dao = new DBDao(context);
	}

	public File getFile() {
		return new File(localfile);
	}

	public boolean isdownloading() {
		return state == DOWNLOADING;
	}

	public void initConfig() {
		// 判断是否第一次下载
		if (isFirst(urlstr)) {
			init();
			// The last thread takes the remainder. With fileSize 1000 and 3 threads, range is 333,
			// which gives the ranges 0-332, 333-665 and 666-999.
			int range = fileSize / threadcount;
			infos = new ArrayList<DownloadInfo>();
			for (int i = 0; i < threadcount - 1; i++) {
				DownloadInfo info = new DownloadInfo(i, i * range, (i + 1)
						* range - 1, 0, localfile, urlstr);
				infos.add(info);
			}
			DownloadInfo info = new DownloadInfo(threadcount - 1,
					(threadcount - 1) * range, fileSize - 1, 0, localfile,
					urlstr);
			infos.add(info);
			dao.saveInfos(infos);
			// Announces that new rows are in the database.
			final Intent intent = new Intent();
			intent.setAction(Download.DOWNACTION_RECEIVER);
			intent.putExtra(Download.ACTION_TYPE, Download.ACTION_SYNCDB);
			context.sendBroadcast(intent);
		} else {
			// When resuming, each row already holds the number of bytes its thread finished.
			infos = dao.getInfos(urlstr);
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		try {
			URL url = new URL(urlstr);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
			// 获得文件长度
			fileSize = connection.getContentLength();
			File file = new File(localfile);
			// 建立一个本地文件来保存要下载的信息
			if (!file.exists()) {
				file.createNewFile();
			}
			RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
			// Presizing lets threads write their ranges at any offset and in any order.
			accessFile.setLength(fileSize);
			accessFile.close();
			connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断是否第一次下载
	 * 
	 * @param path
	 * @return true(第一次下载) or false
	 */
	private boolean isFirst(String path) {
		return dao.isHasInfors(path);
	}

	/**
	 * 下载线程类
	 */
	public class DownloadThread extends Thread {
		private int threadId;// 线程id
		private int startPos;// 开始位置
		private int endPos;// 结束位置
		private int compeleteSize;// 已经下载完成大小
		private String urlstr;// 下载路径

		public DownloadThread(int threadId, int startPos, int endPos,
				int compeleteSize, String urlstr) {
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.compeleteSize = compeleteSize;
			this.urlstr = urlstr;
		}

		@Override
		public void run() {
			HttpURLConnection connection = null;
			RandomAccessFile randomAccessFile = null;
			InputStream is = null;
			try {
				randomAccessFile = new RandomAccessFile(localfile, "rwd");
				randomAccessFile.seek(startPos + compeleteSize);
				URL url = new URL(urlstr);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setRequestMethod("GET");
				// Skips the bytes already saved. For startPos 333 and compeleteSize 100, the
				// request asks for bytes=433-665.
				connection.setRequestProperty("Range", "bytes="
						+ (startPos + compeleteSize) + "-" + endPos);// 设置获取实体数据的范围
				connection.connect();
				randomAccessFile.close();
				randomAccessFile = new RandomAccessFile(localfile, "rwd");
				randomAccessFile.seek(startPos + compeleteSize);
				is = connection.getInputStream();

				byte[] buffer = new byte[1024 * 5];
				int length = -1;
				while ((length = is.read(buffer)) != -1) {
					randomAccessFile.write(buffer, 0, length);
					compeleteSize += length;
					// 更新数据库中的下载信息
					dao.updataInfos(threadId, compeleteSize, urlstr, localfile);
					final Intent intent = new Intent();
					intent.setAction(Download.DOWNACTION_RECEIVER);
					intent.putExtra(Download.ACTION_TYPE, Download.ACTION_PROGRESS);
					intent.putExtra("url", urlstr);
					// length is the size of this chunk, not the running total.
					intent.putExtra("length", length);
					context.sendBroadcast(intent);
					// 用户删除或暂停下载
					if (state == PAUSE) {
						return;
					}
				}
			} catch (Exception e) {
			    // pause sets the shared state, so one failing thread also stops the other threads
			    // of this download.
			    pause();
                final Intent intent = new Intent();
                intent.setAction(Download.DOWNACTION_RECEIVER);
                intent.putExtra(Download.ACTION_TYPE, Download.ACTION_DOWNERR);
                intent.putExtra("url", urlstr);
                intent.putExtra("filename", localfile
                        .substring(localfile.lastIndexOf("/")+1));
                context.sendBroadcast(intent);
                return;
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					randomAccessFile.close();
					connection.disconnect();
					dao.closeDb();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Reached only when the stream ended normally, without a pause or an error.
			final Intent intent = new Intent();
			intent.setAction(Download.DOWNACTION_RECEIVER);
			intent.putExtra(Download.ACTION_TYPE, Download.ACTION_FINISH);
			intent.putExtra("url", urlstr);
			context.sendBroadcast(intent);
			final Intent homeIntent = new Intent();
            homeIntent.setAction(Home.HOMEACTION_RECEIVER);
            homeIntent.putExtra(Home.ACTION_TYPE, Home.ACTION_DOWN_FINISH);
            homeIntent.putExtra("filepath", localfile);
            context.sendBroadcast(homeIntent);
		}
	}

	/**
	 * 使用多线程下载
	 */
	public void download() {
		// infos stays null until initConfig has run, in which case nothing starts; a second call
		// while downloading is ignored.
		if (infos != null) {
			if (state == DOWNLOADING) {
				return;
			}
			state = DOWNLOADING;
			// 开启线程进行下载
			for (DownloadInfo info : infos) {
				new DownloadThread(info.getThreadId(), info.getStartPos(),
						info.getEndPos(), info.getCompeleteSize(), info
								.getUrl()).start();
			}
		}
	}

	public void delete(String urlstr) {
		dao.delete(urlstr);
	}

	// 下载器暂停
	public void pause() {
		state = PAUSE;
	}

	// 重置下载状态
	public void reset() {
		state = INIT;
	}
}
