/*
 * Lists the server's apps in a grid and opens the one that is tapped. load shows a spinner,
 * fetches the list with AtwClient.getApps on a worker thread, and then, on the UI thread, shows
 * either the grid or a reload panel. The reload button just calls load again. The apps field is
 * replaced as a whole, only on the UI thread, and the adapter reads it for every row. A tap
 * launches the app when its package is installed and otherwise opens its URL.
 */
package com.fenreren.atwpub.activity;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.fenreren.atwpub.model.server.App;
import com.fenreren.atwpub.model.server.AtwClient;
import com.fenreren.ctrl.ActivityManager;
import com.fenreren.ctrl.ViewController;
import com.fenreren.jibrowser.R;

/**
 * 更多应用：从铭牌服务器载入应用列表，已安装的直接启动，未安装的打开其下载地址。
 */
public class AtwApps extends Activity implements OnClickListener, OnItemClickListener {

	private GridView grid;
	private View loading;
	private View reloadView;
	/**
	 * Starts empty, so the adapter draws nothing before the first load succeeds.
	 */
	private List<App> apps = new ArrayList<App>();
	private AppsAdapter adapter = new AppsAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atwapps);
		ActivityManager.getScreenManager().pushActivity(this);
		findViewById(R.id.backBtn).setOnClickListener(this);
		findViewById(R.id.reload).setOnClickListener(this);
		loading = findViewById(R.id.loading);
		reloadView = findViewById(R.id.reloadview);
		grid = (GridView) findViewById(R.id.appsgrid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		load();
	}

	/**
	 * Hides the reload panel and the grid so that only the spinner shows until the worker reports
	 * back.
	 */
	private void load() {
		loading.setVisibility(View.VISIBLE);
		reloadView.setVisibility(View.GONE);
		grid.setVisibility(View.GONE);
		new Thread() {
			@Override
			public void run() {
				// null marks a failure; an empty server array gives an empty list, which shows an
				// empty grid rather than the reload panel.
				List<App> result = null;
				try {
					result = AtwClient.getApps();
				} catch (Exception e) {
				}
				final List<App> loaded = result;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading.setVisibility(View.GONE);
						if (loaded == null) {
							reloadView.setVisibility(View.VISIBLE);
						} else {
							// Replaced and then notified on the UI thread, so the adapter never
							// reads a list that changed without notice.
							apps = loaded;
							adapter.notifyDataSetChanged();
							grid.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			ActivityManager.getScreenManager().popActivity();
			break;
		case R.id.reload:
			load();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the same apps list that the adapter drew.
		App app = apps.get(position);
		try {
			// Used only as an installed test: NameNotFoundException means the package is absent,
			// so the catch opens its URL instead.
			getPackageManager().getPackageInfo(app.getPackageName(), 0);
			ViewController.startFromPackage(this, app.getPackageName());
		} catch (NameNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getUrl())));
		}
	}

	/**
	 * Adapter over the activity's apps field; the item id is simply the position.
	 */
	private class AppsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view is offered.
			if (convertView == null) {
				convertView = ViewController.inflate(AtwApps.this, R.layout.atwappsitem);
			}
			App app = apps.get(position);
			((TextView) convertView.findViewById(R.id.name)).setText(app.getName());
			// The badge is set explicitly in both cases, so a recycled row never keeps the badge
			// of the app it showed before.
			convertView.findViewById(R.id.newapp).setVisibility(app.isNewApp() ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
