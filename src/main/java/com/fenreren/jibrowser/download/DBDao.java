/*
 * Stores and reads per-thread download progress rows, keyed by URL. Downloader uses isHasInfors to
 * decide whether a URL is new, saveInfos to write its first thread ranges, updataInfos after each
 * chunk, and getInfos to resume. getLoadInfo and getLoadInfos sum those rows into totals per URL.
 * Every method opens the database, does its work and closes it inside a block synchronized on one
 * static lock, so calls from several download threads run one at a time.
 */
package com.fenreren.jibrowser.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenreren.jibrowser.download.bean.DownloadInfo;
import com.fenreren.jibrowser.download.bean.LoadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库访问类
 */
public class DBDao extends DBHelper {
	/**
	 * Static, so every DBDao instance locks on the same object; because the string literal is
	 * interned, any other code locking on the same literal shares this lock too.
	 */
	private static final String LOCK = "lock";

	public DBDao(Context context) {
		super(context);
	}

	/**
	 * Returns true when no row exists for the URL, meaning the download was never set up;
	 * Downloader treats true as a first download.
	 */
	public boolean isHasInfors(String urlstr) {
		synchronized (LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			String sql = "SELECT COUNT(*)  FROM " + DOWNLOAD_TABLE
					+ " WHERE URL=?";
			Cursor cursor = database.rawQuery(sql, new String[] { urlstr });
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			cursor.close();
			database.close();
			return ((count == 0));
		}
	}

	// 保存下载的具体信息
	public void saveInfos(List<DownloadInfo> infos) {
		synchronized (LOCK) {
			SQLiteDatabase database = getWritableDatabase();
			// Inserts one row per thread range, in list order; an empty list writes nothing but
			// still opens and closes the database.
			for (DownloadInfo info : infos) {
				String sql = "INSERT INTO " + DOWNLOAD_TABLE + "("
						+ DOWNLOAD_THREAD_ID + "," + DOWNLOAD_START_POS + ", "
						+ DOWNLOAD_END_POS + "," + DOWNLOAD_COMPLETE_SIZE + ","
						+ DOWNLOAD_FILENAME + "," + DOWNLOAD_URL
						+ ") VALUES (?,?,?,?,?,?)";
				Object[] bindArgs = { info.getThreadId(), info.getStartPos(),
						info.getEndPos(), info.getCompeleteSize(),
						info.getFilename(), info.getUrl() };
				database.execSQL(sql, bindArgs);
			}
			database.close();
		}
	}

	// 得到下载具体信息
	public List<DownloadInfo> getInfos(String urlstr) {
		synchronized (LOCK) {
			List<DownloadInfo> list = new ArrayList<DownloadInfo>();
			SQLiteDatabase database = getReadableDatabase();
			String sql = "SELECT " + DOWNLOAD_THREAD_ID + ", "
					+ DOWNLOAD_START_POS + ", " + DOWNLOAD_END_POS + ","
					+ DOWNLOAD_COMPLETE_SIZE + "," + DOWNLOAD_FILENAME + ","
					+ DOWNLOAD_URL + " FROM " + DOWNLOAD_TABLE
					+ " WHERE url=?";
			Cursor cursor = database.rawQuery(sql, new String[] { urlstr });
			// The SELECT column order matches the DownloadInfo constructor arguments: thread id,
			// start, end, completed size, filename, url.
			while (cursor.moveToNext()) {
				DownloadInfo info = new DownloadInfo(cursor.getInt(0),
						cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
						cursor.getString(4), cursor.getString(5));
				list.add(info);
			}
			cursor.close();
			database.close();
			return list;
		}
	}

	// 得到正在下载任务信息
	public List<LoadInfo> getLoadInfos() {
		synchronized (LOCK) {
			List<LoadInfo> loadinfos = new ArrayList<LoadInfo>();
			SQLiteDatabase database = getReadableDatabase();
			// Lists each URL once, then runs a second query per URL so that its thread rows can be
			// summed into one LoadInfo.
			Cursor urls = database.rawQuery("SELECT distinct " + DOWNLOAD_URL
					+ " FROM " + DOWNLOAD_TABLE, null);
			while (urls.moveToNext()) {
				String sql = "SELECT " + DOWNLOAD_THREAD_ID + ", "
						+ DOWNLOAD_START_POS + ", " + DOWNLOAD_END_POS + ","
						+ DOWNLOAD_COMPLETE_SIZE + "," + DOWNLOAD_FILENAME
						+ "," + DOWNLOAD_URL + " FROM " + DOWNLOAD_TABLE
						+ " WHERE url=?";
				Cursor cursor = database.rawQuery(
						sql,
						new String[] { urls.getString(urls
								.getColumnIndex(DOWNLOAD_URL)) });
				int compeleteSize = 0;
				int size = 0;
				String filename = "";
				while (cursor.moveToNext()) {
					compeleteSize += cursor.getInt(cursor
							.getColumnIndex(DOWNLOAD_COMPLETE_SIZE));
					// Ranges are inclusive, so a row running from 0 to 999 adds 1000 bytes to the
					// total size.
					size += cursor.getInt(cursor
							.getColumnIndex(DOWNLOAD_END_POS))
							- cursor.getInt(cursor
									.getColumnIndex(DOWNLOAD_START_POS)) + 1;

					// Downloader writes the same path into every row of a URL, so keeping the last
					// row's filename is enough.
					filename = cursor.getString(cursor
							.getColumnIndex(DOWNLOAD_FILENAME));
				}
				loadinfos.add(new LoadInfo(size, compeleteSize, filename, urls
						.getString(urls.getColumnIndex(DOWNLOAD_URL))));
				cursor.close();
			}
			urls.close();
			database.close();
			return loadinfos;
		}
	}

	/**
	 * Gives the same sums as getLoadInfos for one URL; with no rows it returns size 0, completed 0
	 * and an empty filename.
	 */
	public LoadInfo getLoadInfo(String url) {
		synchronized (LOCK) {
			int compeleteSize = 0;
			int size = 0;
			String filename = "";
			SQLiteDatabase database = getReadableDatabase();
			String sql = "SELECT " + DOWNLOAD_THREAD_ID + ", "
					+ DOWNLOAD_START_POS + ", " + DOWNLOAD_END_POS + ","
					+ DOWNLOAD_COMPLETE_SIZE + "," + DOWNLOAD_FILENAME + ","
					+ DOWNLOAD_URL + " FROM " + DOWNLOAD_TABLE
					+ " WHERE url=?";
			Cursor cursor = database.rawQuery(sql, new String[] { url });
			while (cursor.moveToNext()) {
				compeleteSize += cursor.getInt(cursor
						.getColumnIndex(DOWNLOAD_COMPLETE_SIZE));
				size += cursor.getInt(cursor.getColumnIndex(DOWNLOAD_END_POS))
						- cursor.getInt(cursor
								.getColumnIndex(DOWNLOAD_START_POS)) + 1;

				filename = cursor.getString(cursor
						.getColumnIndex(DOWNLOAD_FILENAME));
			}
			LoadInfo loadInfo = new LoadInfo(size, compeleteSize, filename, url);
			cursor.close();
			database.close();
			return loadInfo;
		}
	}

	// 更新数据库中下载信息
	public void updataInfos(int threadId, int compeleteSize, String urlstr,
			String filename) {
		// Matches on both thread id and URL, because thread ids start again at 0 for every
		// download.
		synchronized (LOCK) {
			SQLiteDatabase database = getReadableDatabase();

			String sql = "UPDATE " + DOWNLOAD_TABLE + " SET "
					+ DOWNLOAD_COMPLETE_SIZE + "=?, " + DOWNLOAD_FILENAME
					+ "=? WHERE " + DOWNLOAD_THREAD_ID + "=? AND "
					+ DOWNLOAD_URL + "=?";
			Object[] bindArgs = { compeleteSize, filename, threadId, urlstr };
			database.execSQL(sql, bindArgs);
			database.close();
		}
	}

	// 关闭数据库
	public void closeDb() {
		// Closes whatever database the underlying SQLiteOpenHelper still has open.
		this.close();
	}

	// 删除数据库中下载信息
	public void delete(String url) {
		// Removes every thread row for the URL, after which isHasInfors reports the URL as new
		// again.
		synchronized (LOCK) {
			SQLiteDatabase database = getReadableDatabase();
			database.delete(DOWNLOAD_TABLE, "url=?", new String[] { url });
			database.close();
		}
	}
}
