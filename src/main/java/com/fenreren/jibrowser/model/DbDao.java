/*
 * Reads and writes the three SQLite tables defined in DbHelper: ordered webcut shortcuts with
 * thumbnails, webtime records stamped with the current date, and webspace entries kept unique by
 * URL. Each data method holds the static LOCK, opens the database through the inherited helper,
 * does its work and closes the database before returning, so these calls run one at a time.
 * Bitmaps become BLOB bytes through Util on the way in and Bitmaps again on the way out. Inserts
 * and updates run inside transactions, while deletes run without one.
 */
package com.fenreren.jibrowser.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.fenreren.jibrowser.model.bean.Webcut;
import com.fenreren.jibrowser.model.bean.Webspace;
import com.fenreren.jibrowser.model.bean.Webtime;
import com.fenreren.jibrowser.utils.Util;
import com.fenreren.jibrowser.webkit.punycode.Punycode;
import com.fenreren.jibrowser.webkit.punycode.PunycodeException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据库操作类
 */
public class DbDao extends DbHelper {
	/**
	 * Static, so one monitor serializes calls across every DbDao instance, not just one object.
	 */
	private static final String LOCK = "lock";
	
	public DbDao(Context context) {
		super(context);
	}
	
	/**
	 * 更新网插排列顺序
	 * @param webCuts
	 */
	public void updateWebcutOrder(List<Webcut> webCuts) {
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			
			for (int i = 0; i < webCuts.size(); i++) {
				Webcut webCut = webCuts.get(i);
				if (webCut.getUrl() == null) continue;
				
				ContentValues cv = new ContentValues();
				cv.put(WEBCUT_ORDER, i);
				db.beginTransaction();
				try {
					db.update(WEBCUT_TABLE, cv, _ID+"=?", new String[]{webCut.get_id()+""});
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			
			db.close();
		}
	}
	
	/**
	 * 创建网插
	 * @param webCut
	 */
	public void insertWebcut(Webcut webCut) {
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(WEBCUT_TITLE, webCut.getTitle());
			cv.put(WEBCUT_URL, webCut.getUrl());
			// A new shortcut gets ord 999, so it sorts after shortcuts numbered by
			// updateWebcutOrder from a list of up to 999 entries. Several new ones share 999 until
			// the next reorder, and SQLite gives no fixed order among equal values.
			cv.put(WEBCUT_ORDER, 999);
			
			Bitmap bitmap = webCut.getThumbnail();
			// With no thumbnail the column stays NULL, and selectWebcutList then leaves the
			// thumbnail unset.
			if (bitmap != null) {
				byte[] bmBytes = Util.bitmap2Bytes(bitmap);
				cv.put(WEBCUT_THUMBNAIL, bmBytes);  
			}
			
			db.beginTransaction();
			try {
				db.insert(WEBCUT_TABLE, null, cv);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
			db.close();
		}
	}
	
	/**
	 * 获取所有网插对象
	 * @return
	 */
	public List<Webcut> selectWebcutList() {
		synchronized (LOCK) {
			List<Webcut> list = new ArrayList<Webcut>();
			SQLiteDatabase db = getReadableDatabase();
			// Ascending ord gives back the order last saved by updateWebcutOrder.
			String orderBy = WEBCUT_ORDER + " ASC";
			Cursor cursor = db.query(
					WEBCUT_TABLE, null, null, null, null, null, orderBy);
			
			while (cursor.moveToNext()) {
				Webcut webcut = new Webcut();
				webcut.set_id(cursor.getInt(cursor.getColumnIndex(_ID)));
				webcut.setTitle(cursor.getString(cursor.getColumnIndex(WEBCUT_TITLE)));
				webcut.setUrl(cursor.getString(cursor.getColumnIndex(WEBCUT_URL)));
				webcut.setOrder(cursor.getInt(cursor.getColumnIndex(WEBCUT_ORDER)));
				
				// getBlob returns null for a NULL column, which is why the null check is needed.
				byte[] bmBytes = cursor.getBlob(cursor.getColumnIndex(WEBCUT_THUMBNAIL));
				if (bmBytes != null) { 
					Bitmap bitmap = Util.bytes2Bimap(bmBytes);
					webcut.setThumbnail(bitmap);
				}
				
				list.add(webcut);
			}
			
			cursor.close();
			db.close();
			return list;
		}
	}
	
	/**
	 * 更新网插
	 * @param webCut
	 */
	public void updateWebcut(Webcut webCut) {
		synchronized (LOCK) {
			// A null URL returns before the database is opened, because rows are matched by URL.
			if (webCut.getUrl() == null) return;
			
			// 当时域名为Punycode编码时
			if (webCut.getUrl().contains("xn--")) {
				Pattern p = Pattern.compile("xn--(.*?)\\.", Pattern.DOTALL);
				Matcher matcher = p.matcher(webCut.getUrl());
				if (matcher.find()) {
					String punycode = matcher.group(0).replace(".", "");
					String punyStr = punycode.replace("xn--", "");
					
					String punyChinese;
					try {
						punyChinese = Punycode.decode(punyStr);
						webCut.setUrl(webCut.getUrl().replace(punycode, punyChinese));
					} catch (PunycodeException e) {
						e.printStackTrace();
					}
				}
			}
			
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			
			// A null or empty title is left out, so the stored title is kept.
			if (webCut.getTitle() != null && !webCut.getTitle().equals("")) {
				cv.put(WEBCUT_TITLE, webCut.getTitle());
			}
			
			if (webCut.getThumbnail() != null) {
				Bitmap bitmap = webCut.getThumbnail();
				byte[] bmBytes = Util.bitmap2Bytes(bitmap);
				cv.put(WEBCUT_THUMBNAIL, bmBytes);
			}
			
			db.beginTransaction();
			try {
				// Rows are matched by URL, not _id, so every row with this exact URL is updated;
				// the decoded URL must equal the stored text.
				// SQLite refuses an update with no values, so with nothing to change no row is written.
				if (cv.size() > 0) {
					db.update(WEBCUT_TABLE, cv, WEBCUT_URL+"=?", new String[]{webCut.getUrl()});
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
			db.close();
		}
	}
	
	/**
	 * 删除网插
	 * @param _id
	 */
	public void deleteWebcut(int _id) {
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			
			// An _id with no row deletes nothing and raises no error.
			db.delete(WEBCUT_TABLE, _ID+"=?", new String[]{_id+""});
			
			db.close();
		}
	}
	
	/**
	 * 创建网页时间记录
	 * @param webtime
	 */
	public void insertWebtime(Webtime webtime) {
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues cv = new ContentValues();
			cv.put(WEBTIME_TITLE, webtime.getTitle());
			cv.put(WEBTIME_URL, webtime.getUrl());
			// The date always comes from the current time at insert; any date already on the
			// Webtime is not stored.
			String date = Util.formatDate(new Date());
			cv.put(WEBTIME_DATE, date);
			
			db.beginTransaction();
			try {
				db.insert(WEBTIME_TABLE, null, cv);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
			db.close();
		}
	}
	
	/**
	 * 获取所有网页时间记录
	 * @return
	 */
	public List<Webtime> selectWebtimeList() {
		synchronized (LOCK) {
			List<Webtime> list = new ArrayList<Webtime>();
			SQLiteDatabase db = getReadableDatabase();
			// Rows are sorted by the stored date text in descending string order, which is the
			// text that Util.formatDate produced.
			String orderBy = WEBTIME_DATE + " DESC";
			Cursor cursor = db.query(
					WEBTIME_TABLE, null, null, null, null, null, orderBy);
			
			while (cursor.moveToNext()) {
				Webtime webtime = new Webtime();
				webtime.set_id(cursor.getInt(cursor.getColumnIndex(_ID)));
				webtime.setTitle(cursor.getString(cursor.getColumnIndex(WEBTIME_TITLE)));
				webtime.setUrl(cursor.getString(cursor.getColumnIndex(WEBTIME_URL)));
				webtime.setDate(cursor.getString(cursor.getColumnIndex(WEBTIME_DATE)));
				
				list.add(webtime);
			}
			
			cursor.close();
			db.close();
			return list;
		}
	}
	
	/**
	 * 删除网页时间记录
	 * @param _id
	 */
	public void deleteWebtime(int _id) {
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			
			db.delete(WEBTIME_TABLE, _ID+"=?", new String[]{_id+""});
			
			db.close();
		}
	}
	
	/**
	 * 清空网页时间记录
	 */
	public void clearWebtime() {
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			
			// A null where clause deletes every row in the table.
			db.delete(WEBTIME_TABLE, null, null);
			
			db.close();
		}
	}
	
	/**
	 * 创建网页空间记录
	 * @param webspace
	 */
	public int insertWebspace(Webspace webspace) {
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(WEBSPACE_TITLE, webspace.getTitle());
			cv.put(WEBSPACE_URL, webspace.getUrl());
			
			// The duplicate check and the insert both run under LOCK, so two calls through DbDao
			// cannot both insert the same URL.
			Cursor cursor = db.query(WEBSPACE_TABLE, null, WEBSPACE_URL+"=?", new String[]{webspace.getUrl()}, null, null, null);
			if (cursor.moveToFirst()) {
				cursor.close();
				db.close();
				return 1;
			} else {
				cursor.close();
				
				Bitmap bitmap = webspace.getThumbnail();
				if (bitmap != null) {
					byte[] bmBytes = Util.bitmap2Bytes(bitmap);
					cv.put(WEBSPACE_THUMBNAIL, bmBytes);  
				}
				
				db.beginTransaction();
				try {
					db.insert(WEBSPACE_TABLE, null, cv);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				
				db.close();
				return 0;
			}
		}
	}
	
	/**
	 * 获取所有网页空间记录
	 * @return
	 */
	public List<Webspace> selectWebspaceList() {
		synchronized (LOCK) {
			List<Webspace> list = new ArrayList<Webspace>();
			SQLiteDatabase db = getReadableDatabase();
			// AUTOINCREMENT ids only grow, so descending _id lists the most recently added entries
			// first.
			String orderBy = _ID + " DESC";
			Cursor cursor = db.query(
					WEBSPACE_TABLE, null, null, null, null, null, orderBy);
			
			while (cursor.moveToNext()) {
				Webspace webspace = new Webspace();
				webspace.set_id(cursor.getInt(cursor.getColumnIndex(_ID)));
				webspace.setTitle(cursor.getString(cursor.getColumnIndex(WEBSPACE_TITLE)));
				webspace.setUrl(cursor.getString(cursor.getColumnIndex(WEBSPACE_URL)));
				
				byte[] bmBytes = cursor.getBlob(cursor.getColumnIndex(WEBSPACE_THUMBNAIL));
				if (bmBytes != null) { 
					Bitmap bitmap = Util.bytes2Bimap(bmBytes);
					webspace.setThumbnail(bitmap);
				}
				
				list.add(webspace);
			}
			
			cursor.close();
			db.close();
			return list;
		}
	}
	
	/**
	 * 删除网页空间记录
	 * @param _id
	 */
	public void deleteWebspace(int _id) {
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			
			// Rows are removed by _id only; a URL that is saved again afterwards gets a new,
			// larger _id.
			db.delete(WEBSPACE_TABLE, _ID+"=?", new String[]{_id+""});
			
			db.close();
		}
	}
	
	/**
	 * 清空网页空间记录
	 */
	public void clearWebspace() {
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			
			// Removes all webspace rows, so any URL can be inserted again afterwards.
			db.delete(WEBSPACE_TABLE, null, null);
			
			db.close();
		}
	}
}
