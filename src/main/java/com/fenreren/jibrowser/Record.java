/*
 * Shows the open pages as a list of thumbnails and titles, and reports the chosen one back to the
 * caller. onCreate takes a screenshot and a title of each web view from WebController in list
 * order, so row i matches the i-th web view. A tap puts that index in the result intent under the
 * code SKIP_TO_PAGE and closes the screen through the activity stack. The adapter builds each row
 * in code from the two parallel lists.
 */
package com.fenreren.jibrowser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenreren.ctrl.ActivityManager;
import com.fenreren.jibrowser.controller.WebController;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.utils.Constants;
import com.fenreren.jibrowser.utils.Util;
import com.fenreren.jibrowser.webkit.JiWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * 已打开网页列表，点击后回到首页并跳转到该网页
 */
public class Record extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * 回传首页的结果码，"position"为选中网页的位置
	 */
	public static final int SKIP_TO_PAGE = 12;

	/**
	 * Filled together in one loop, so index i in titles and in shots refers to the same page.
	 */
	private List<String> titles = new ArrayList<String>();
	private List<Bitmap> shots = new ArrayList<Bitmap>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);
		ActivityManager.getScreenManager().pushActivity(this);
		// Applies the saved brightness to this window only.
		Util.setBrightness(this, DAOHelper.getConfigPreference(this).getScreenLight());

		findViewById(R.id.back).setOnClickListener(this);
		// 按WebController中的顺序取得每个网页的快照和标题
		for (JiWebView page : WebController.getInstance().getWebViewList()) {
			// Can be null when a view has no size yet; the row then shows only the grey background
			// of its image slot.
			shots.add(Util.createScreenshot(page, Constants.PAGE_WIDTH, Constants.PAGE_HEIGHT));
			// A page without a title is listed by its URL.
			titles.add(page.getTitle() != null ? page.getTitle() : page.getUrl());
		}
		ListView records = (ListView) findViewById(R.id.records);
		records.setAdapter(new RecordAdapter());
		records.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			ActivityManager.getScreenManager().popActivity();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// The index into WebController's list as it was when this screen was created.
		intent.putExtra("position", position);
		// The result has to be set before the activity finishes. SKIP_TO_PAGE is the result code
		// itself rather than RESULT_OK, so the caller has to test for it.
		setResult(SKIP_TO_PAGE, intent);
		ActivityManager.getScreenManager().popActivity();
	}

	private class RecordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public Object getItem(int position) {
			return titles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Sizes are given in dp and multiplied by density; for example, 8 dp of padding
			// becomes 16 px at density 2.
			float density = getResources().getDisplayMetrics().density;
			LinearLayout row = new LinearLayout(Record.this);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding((int) (8 * density), (int) (6 * density), (int) (8 * density), (int) (6 * density));
			ImageView shot = new ImageView(Record.this);
			shot.setBackgroundColor(0xffdddddd);
			shot.setScaleType(ImageView.ScaleType.FIT_CENTER);
			shot.setImageBitmap(shots.get(position));
			// The slot is half the capture size in dp, and FIT_CENTER scales the screenshot down
			// into it.
			row.addView(shot, new LinearLayout.LayoutParams((int) (Constants.PAGE_WIDTH / 2 * density),
					(int) (Constants.PAGE_HEIGHT / 2 * density)));
			TextView title = new TextView(Record.this);
			title.setText(titles.get(position));
			title.setTextColor(0xff333333);
			title.setTextSize(16);
			title.setPadding((int) (10 * density), 0, 0, 0);
			row.addView(title);
			// A new row is built on every call; convertView is not reused.
			return row;
		}
	}
}
