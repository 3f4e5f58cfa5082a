/*
 * Download list screen that reads LoadInfo rows from DBDao on a background task and shows each one
 * with its name, a progress bar and a status icon. Row views are cached per URL in viewItems and
 * reused, instead of being recycled through convertView. While the activity is resumed,
 * "downaction" broadcasts carry progress, interruption, completion and resync events, and progress
 * is applied through the Handler. A tap acts on the row's statusData state: a finished file is
 * opened, a running download is paused, a paused one is started through DownloadHelper. A long
 * press, or the delete-all button, removes items after a confirmation dialog.
 */
package com.fenreren.jibrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenreren.ctrl.ActivityManager;
import com.fenreren.ctrl.ViewController;
import com.fenreren.jibrowser.download.DBDao;
import com.fenreren.jibrowser.download.DownloadHelper;
import com.fenreren.jibrowser.download.bean.LoadInfo;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.utils.Util;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 文件下载模块 功能说明 1、完成后点击调用系统API打开文件，失败时提示 前提是已经安装了对应的软件
 * 2、长按删除单个 下载中的项目 3、点击下载/暂停 切换 状态 暂停状态 显示的是下载图标 开始状态显示暂停图标 4、下载完成后 点击调用系统的API打开文件 已完成的无法下载
 * 
 */
public class Download extends Activity implements View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener
{
	/**
	 * 更新某一项目进度
	 */
	public static final int ACTION_PROGRESS = 0x12;
	/**
	 * 同步试图和数据
	 */
	public static final int ACTION_SYNCDB = 0x13;
	/**
	 * Download interrupted: the row icon goes back to start, the row is marked PAUSE so a tap
	 * restarts it, and a toast is shown.
	 */
	public static final int ACTION_DOWNERR = 0x16;
	/**
	 * 下载完成通知
	 */
	public static final int ACTION_FINISH = 0x17;

	/**
	 * The receiver filters on this action; the ACTION_TYPE extra picks one of the ACTION_ codes
	 * above.
	 */
	public static final String DOWNACTION_RECEIVER = "downaction";
	/**
	 * A broadcast without this extra reads as -1, matches no case and is ignored.
	 */
	public static final String ACTION_TYPE = "action_type";

	/**
	 * Sent 100 ms after the user pauses a download, to reset the row icon and state.
	 */
	private static final int HANDLER_CHANGE_STATUS = 20;
	private static final int HANDLER_UPDATE_PROGRESS = 21;

	/**
	 * Per-URL row states kept in statusData; onItemClick chooses its action from them.
	 */
	private static final int FINISH = 31;
	private static final int STARTING = 32;
	private static final int PAUSE = 33;

	private ListView listView;
	private List<LoadInfo> downloadList;
	private DownloadListAdapter downloadAdapter;
	/**
	 * One inflated row per URL, kept for the life of the activity; broadcasts find rows by the
	 * exact URL string sent in their "url" extra.
	 */
	private HashMap<String, View> viewItems = new HashMap<String, View>();	//<URL,视图>
	/**
	 * false once the user pauses a URL, so progress messages that are still in flight are dropped;
	 * true when the row is first built or the download is started again.
	 */
	private HashMap<String, Boolean> statusMap = new HashMap<String, Boolean>();	//<URL,状态>
	private HashMap<String, Integer> statusData = new HashMap<String, Integer>();// <URL,状态>
	private ImageButton back;
	private ImageButton delall;
	private DownloadReceiver downloadReceiver;
	private SyncListTask syncListTask;
	/**
	 * Counts progress messages, so that the list is refreshed only on some of them.
	 */
	private int notifyDataSetChangeCount = 0;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		ActivityManager.getScreenManager().pushActivity(this);
		// Applies the screen brightness stored in the configuration preferences.
		Util.setBrightness(this, DAOHelper.getConfigPreference(this).getScreenLight());
		back = (ImageButton) findViewById(R.id.back);
		delall = (ImageButton) findViewById(R.id.delall);
		back.setOnClickListener(this);
		delall.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list);
		downloadList = new ArrayList<LoadInfo>();
		downloadAdapter = new DownloadListAdapter(this);
		listView.setAdapter(downloadAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		syncListTask = new SyncListTask();
		// The list starts empty and is filled when this task finishes.
		syncListTask.execute();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume; broadcasts sent while the screen is not in the
		// foreground are not received, so progress bars can lag the real byte count.
		if (downloadReceiver != null)
			unregisterReceiver(downloadReceiver);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		downloadReceiver = new DownloadReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DOWNACTION_RECEIVER);
		// A new receiver is created on each resume; only senders holding Home.RECEIVER_PERMISSION
		// get through.
		registerReceiver(downloadReceiver, intentFilter, Home.RECEIVER_PERMISSION, null);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back:
				ActivityManager.getScreenManager().popActivity();
				break;

			case R.id.delall:
				delAllAction();
			// delall has no break, but it falls only into the empty default case.
			default:
				break;
		}
	}

	private void delAction(int position)
	{
		View upDialogView = ViewController.inflate(this, R.layout.message_dialog);
		// The row index is captured now; the ok handler removes that index from downloadList.
		final LoadInfo loadInfo = downloadList.get(position);
		final int p = position;
		TextView info = (TextView) upDialogView.findViewById(R.id.info);
		info.setText(loadInfo.getSimpleFilename());
		final Dialog dialog = new Dialog(this, R.style.atwdialog);
		dialog.setContentView(upDialogView);
		dialog.show();
		ImageButton ok = (ImageButton) upDialogView.findViewById(R.id.ok);
		ImageButton cancel = (ImageButton) upDialogView.findViewById(R.id.cancel);
		View.OnClickListener listener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Both buttons close the dialog; only ok removes the item from DownloadHelper and
				// from the list.
				dialog.dismiss();
				if (v.getId() == R.id.ok)
				{
					DownloadHelper.removeDownloadItem(Download.this, loadInfo.getUrlstring());
					downloadList.remove(p);
					downloadAdapter.notifyDataSetChanged();
				}
			}
		};
		ok.setOnClickListener(listener);
		cancel.setOnClickListener(listener);
	}

	private class DownloadListAdapter extends BaseAdapter
	{

		public DownloadListAdapter(Context context)
		{
			this.context = context;
		}

		private Context context;

		@Override
		public int getCount()
		{
			return downloadList.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position boxed as an Integer, not the LoadInfo.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LoadInfo downInfo = downloadList.get(position);
			View view;
			// A cached row is returned as is, so its bar and icon keep whatever the broadcasts
			// last set, even after a resync reloads the data.
			if (viewItems.containsKey(downInfo.getUrlstring()))
			{
				view = viewItems.get(downInfo.getUrlstring());
			}
			else
			{
				view = ViewController.inflate(context, R.layout.download_item);
				ImageView status = (ImageView) view.findViewById(R.id.status);
				TextView name = (TextView) view.findViewById(R.id.name);
				ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
				// Shows the text after the last '/'; when there is no slash, lastIndexOf gives -1
				// and the whole name is shown.
				name.setText(downInfo.getFilename().substring(downInfo.getFilename().lastIndexOf("/") + 1));
				progress.setMax(downInfo.getFileSize());
				progress.setProgress(downInfo.getComplete());
				// For example, fileSize 1000 with complete 1000 gives FINISH, while complete 400
				// gives PAUSE with the bar at 400/1000; a size of 0 with 0 complete also counts as
				// finished.
				if (downInfo.getComplete() >= downInfo.getFileSize())
				{
					status.setImageResource(R.drawable.finish);
					statusData.put(downInfo.getUrlstring(), FINISH);
				}
				else
				{
					// 未完成的项目默认为暂停状态
					status.setImageResource(R.drawable.start);
					statusData.put(downInfo.getUrlstring(), PAUSE);
				}
				viewItems.put(downInfo.getUrlstring(), view);
				// The flag is only set when absent, so a false left by an earlier user pause is
				// not overwritten.
				if (!statusMap.containsKey(downInfo.getUrlstring()))
				{
					statusMap.put(downInfo.getUrlstring(), true);
				}
			}
			return view;
		}

	}

	/**
	 * 系统消息广播
	 */
	private class DownloadReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
		{
			int type = intent.getIntExtra(ACTION_TYPE, -1);
			switch (type)
			{
				case ACTION_PROGRESS:
					// "length" is a delta that the handler adds to the bar with
					// incrementProgressBy, not a running total.
					int len = intent.getIntExtra("length", -1);
					String eurl = intent.getStringExtra("url");
					Message msg = new Message();
					msg.what = HANDLER_UPDATE_PROGRESS;
					msg.arg1 = len;
					msg.obj = eurl;
					// Progress is queued to the handler, which applies the statusMap filter and
					// the throttled list refresh.
					handler.sendMessage(msg);
					break;
				case ACTION_DOWNERR:
					String errurl = intent.getStringExtra("url");
					// Events for URLs whose row has not been built yet are ignored; getView later
					// takes their state from the database values.
					if (viewItems.containsKey(errurl))
					{
						ImageView errImage = (ImageView) viewItems.get(errurl).findViewById(R.id.status);
						errImage.setImageResource(R.drawable.start);
						statusData.put(errurl, PAUSE);
						Toast.makeText(Download.this, "下载中断", Toast.LENGTH_SHORT).show();
					}
					break;
				case ACTION_FINISH:
					String durl = intent.getStringExtra("url");
					if (viewItems.containsKey(durl))
					{
						ImageView finishImage = (ImageView) viewItems.get(durl).findViewById(R.id.status);
						finishImage.setImageResource(R.drawable.finish);
						ProgressBar pb = (ProgressBar) viewItems.get(durl).findViewById(R.id.progress);
						pb.setProgress(pb.getMax());
						// This refresh returns the same cached view, so the bar and icon set just
						// above stay in place.
						downloadAdapter.notifyDataSetChanged();
						statusData.put(durl, FINISH);
					}
					break;
				case ACTION_SYNCDB:
					// A fresh task is needed because an AsyncTask can only be executed once.
					syncListTask = new SyncListTask();
					syncListTask.execute();
					break;
			}

		}
	}

	private class SyncListTask extends AsyncTask<Integer, Integer, List<LoadInfo>>
	{
		@Override
		protected List<LoadInfo> doInBackground(Integer... intobj)
		{
			// Each sync opens its own DBDao.
			DBDao dbDao = new DBDao(Download.this);
			// The rows are read here; the list the adapter shows is refilled on the UI thread in
			// onPostExecute.
			return dbDao.getLoadInfos();
		}

		@Override
		protected void onPostExecute(List<LoadInfo> result)
		{
			// The list is replaced on the UI thread, before the adapter is told, so getCount and
			// getView never see a half-filled list.
			downloadList.clear();
			downloadList.addAll(result);
			downloadAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Created during construction on the main thread, so the no-argument Handler runs messages on
	 * the main looper.
	 */
	private Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
					case HANDLER_CHANGE_STATUS:
						// Assumes the URL's row exists, which holds because the message comes from
						// a tap on that row.
						View view = viewItems.get((String) msg.obj);
						ImageView status = (ImageView) view.findViewById(R.id.status);
						status.setImageResource(R.drawable.start);
						statusData.put((String) msg.obj, PAUSE);
						break;
					case HANDLER_UPDATE_PROGRESS:
						int count = msg.arg1;
						String url = (String) msg.obj;
						// A URL with no flag is treated as running; only an explicit false drops
						// the update.
						if (statusMap.containsKey(url) && !statusMap.get(url))
						{
							break;
						}
						if (viewItems.containsKey(url))
						{
							ProgressBar pb = (ProgressBar) viewItems.get(url).findViewById(R.id.progress);
							pb.incrementProgressBy(count);
						}
						if (viewItems.containsKey(url))
						{
							((ImageView) viewItems.get(url).findViewById(R.id.status)).setImageResource(R.drawable.pause);
						}
						// The list is refreshed on every (n+10)th message, where n is
						// DownloadHelper's list size; for example, with 3 downloads the counter
						// values 0, 13, 26 and so on trigger a refresh, so the first message
						// always refreshes.
						if (notifyDataSetChangeCount++ % (DownloadHelper.getDownloadList().size() + 10) == 0)
						{
							downloadAdapter.notifyDataSetChanged();
						}
						break;
				}

			}
		};

	/**
	 * 删除全部
	 */
	private void delAllAction()
	{
		View upDialogView = ViewController.inflate(this, R.layout.message_dialog);
		TextView info = (TextView) upDialogView.findViewById(R.id.info);
		info.setText("下载列表中所有下载项目将被清空");
		final Dialog dialog = new Dialog(this, R.style.atwdialog);
		dialog.setContentView(upDialogView);
		dialog.show();
		ImageButton ok = (ImageButton) upDialogView.findViewById(R.id.ok);
		ImageButton cancel = (ImageButton) upDialogView.findViewById(R.id.cancel);
		View.OnClickListener listener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				if (v.getId() == R.id.ok)
				{
					// Every listed URL is removed through DownloadHelper before the local list is
					// cleared.
					for (LoadInfo loadInfo : downloadList)
					{
						DownloadHelper.removeDownloadItem(Download.this, loadInfo.getUrlstring());
					}
					downloadList.clear();
					downloadAdapter.notifyDataSetChanged();
					return;
				}
			}
		};
		ok.setOnClickListener(listener);
		cancel.setOnClickListener(listener);
	}

	@Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		delAction(position);
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		LoadInfo loadInfo = downloadList.get(position);
		final String url = loadInfo.getUrlstring();
		String filename = loadInfo.getFilename();
		ImageView status = (ImageView) view.findViewById(R.id.status);
		// The entry was put when getView built this row; unboxing would throw if it were missing.
		switch (statusData.get(url))
		{
			case FINISH:
				try
				{
					Uri uri = Uri.fromFile(new File(filename));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The MIME type is guessed from the file name; when no app can handle the
					// intent, startActivity throws and the catch shows a toast instead.
					intent.setDataAndType(uri, URLConnection.guessContentTypeFromName(filename));
					startActivity(intent);
				}
				catch (Exception e)
				{
					ViewController.showToast(this, "文件打开失败。");
				}
				break;
			case STARTING:
				// The flag is cleared before pausing, so progress messages already queued are
				// ignored; 100 ms later the handler sets the start icon and the PAUSE state.
				statusMap.put(url, false);
				DownloadHelper.puseDownload(url);
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Message msg = new Message();
						msg.what = HANDLER_CHANGE_STATUS;
						msg.obj = url;
						handler.sendMessage(msg);
					}
				}, 100);
				break;
			case PAUSE:
				// The flag is re-enabled first, so the progress messages the new download sends
				// are applied to the bar.
				statusMap.put(url, true);
				status.setImageResource(R.drawable.pause);
				DownloadHelper.startDownloadItem(this, url, filename);
				statusData.put(url, STARTING);
				break;
		}

	}
}
