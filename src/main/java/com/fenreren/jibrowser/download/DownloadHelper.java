/*
 * Keeps one Downloader per URL in a static map and offers start, pause and remove to callers.
 * Starting picks a path in the external download folder, creates the Downloader on first use, then
 * loads or builds its ranges and starts its threads. Removing pauses the Downloader, drops it from
 * the map, and deletes its rows and its file.
 */
package com.fenreren.jibrowser.download;

import android.content.Context;
import android.os.Environment;

import com.fenreren.jibrowser.download.bean.LoadInfo;

import java.io.File;
import java.util.HashMap;

public class DownloadHelper {
	/**
	 * Result codes of startDownloadItem: NOSD means storage is not mounted, DOWNING means the URL
	 * is already running, and NORMAL means a download was started.
	 */
	public static final int NOSD = 2;
	public static final int DOWNING = 3;
	public static final int NORMAL = 5;

	private static HashMap<String, Downloader> downloadList;

	public static HashMap<String, Downloader> getDownloadList() {
		if (downloadList == null) {
			downloadList = new HashMap<String, Downloader>();
		}
		return downloadList;
	}

	public static int startDownloadItem(Context context, String downloadUrl,
			String filename) {
		int result = 0;
		Downloader loader_item = getDownloadList().get(downloadUrl);
		if (loader_item == null) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String dirPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/jibrowser_download/";
				File dirFile = new File(dirPath);
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
				if(filename!=null&&filename.startsWith(dirFile.getAbsolutePath())){
				    filename = filename.substring(filename.lastIndexOf("/")+1);
				}
				String name = filename != null ? filename : downloadUrl
						.substring(downloadUrl.lastIndexOf("/") + 1);
				String filePath = new File(dirFile, new File(name).getName())
						.getAbsolutePath();
				loader_item = new Downloader(downloadUrl, filePath, 1, context);
			} else {
				return DownloadHelper.NOSD;
			}
			downloadList.put(downloadUrl, loader_item);
		}

		if (loader_item.isdownloading()) {
			result = DownloadHelper.DOWNING;
		} else {
			// initConfig must run before download, which does nothing while its range list is
			// null.
			loader_item.initConfig();
			loader_item.download();
			result = DownloadHelper.NORMAL;
		}
		return result;

	}

	public static void puseDownload(String downloadUrl) {
		Downloader loader = getDownloadList().get(downloadUrl);
		if (loader != null) {
			loader.pause();
		}

	}

	public static void removeDownloadItem(Context context, String downloadUrl) {
		Downloader loader_item = getDownloadList().get(downloadUrl);
		if (loader_item != null) {
			if (loader_item.isdownloading()) {
				loader_item.pause();
			}
			getDownloadList().remove(downloadUrl);
		}
		DBDao downDao = new DBDao(context);
		// The path is read before delete because it is stored only in the rows being removed.
		LoadInfo loadInfo = downDao.getLoadInfo(downloadUrl);
		downDao.delete(downloadUrl);
		String filename = loadInfo.getFilename();
		File file = new File(filename);
		if(file!=null&&file.exists()){
		    file.delete();
		}
	}
}
