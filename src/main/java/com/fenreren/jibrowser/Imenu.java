/*
 * A dialog-sized menu activity that shows a thumbnail and title, then closes after any button is
 * pressed. The MODE extra chooses between home mode and page mode. Home mode shows a shot of the
 * Home activity with the setting, about and search-change buttons. Page mode shows the current web
 * view's shot and title with the add and home buttons. While resumed, a receiver refreshes the
 * title and shot when the current page finishes loading. Most buttons report a result code through
 * setResult, while share, search-change and download start other activities.
 */
package com.fenreren.jibrowser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenreren.ctrl.ActivityManager;
import com.fenreren.ctrl.ViewController;
import com.fenreren.jibrowser.controller.WebController;
import com.fenreren.jibrowser.utils.Constants;
import com.fenreren.jibrowser.utils.Util;
import com.fenreren.jibrowser.webkit.JiWebView;

import java.io.ByteArrayOutputStream;

public class Imenu extends Activity implements View.OnClickListener {

	/**
	 * Action string this menu listens for while resumed; senders put an ACTION_TYPE int and, for
	 * ACTION_PAGE_FINISHED, a "url" string.
	 */
	public final static String IMENU_ACTION_RECEIVER = "com.fenreren.jibrowser.imenuaction";
	public final static String ACTION_TYPE = "action_type";
	public final static int ACTION_PAGE_FINISHED = 18;
	public static final String MODE = "mode";
	/**
	 * ADD through RECORD, except MODEHOME and MODEREAD, are result codes set in onClick; MODEHOME
	 * and MODEREAD are MODE extra values, and any value other than MODEHOME takes the page branch
	 * of inMode.
	 */
	public static final int ADD = 2, SEARCH = 3, SET = 4, HOME = 5, MODEHOME = 6, MODEREAD = 7, ABOUT = 10, CLEAN = 11,
			RECORD = 15;

	private TextView title;

	private ImageButton back, share, add, setting, search, change, record, set, home, about, download;

	private ImageView screencut;

	private ImenuReceiver receiver;

	/**
	 * Latest thumbnail, kept so the share button can send it; it stays null if no shot was
	 * produced.
	 */
	private Bitmap screencutBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imenu);

		// Size the menu window relative to the screen and center it
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// The window takes 60% of the screen height and 85% of the width, truncated by the cast; a
		// 1280x720 screen gives 768 high by 612 wide.
		p.height = (int) (d.getHeight() * 0.6);
		p.width = (int) (d.getWidth() * 0.85);
		getWindow().setAttributes(p);
		getWindow().setGravity(Gravity.CENTER);

		// Pushed onto the app's activity stack so that popActivity in onClick closes this menu.
		ActivityManager.getScreenManager().pushActivity(this);

		title = (TextView) findViewById(R.id.title);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		share = (ImageButton) findViewById(R.id.share);
		add = (ImageButton) findViewById(R.id.add);
		setting = (ImageButton) findViewById(R.id.setting);
		search = (ImageButton) findViewById(R.id.search);
		change = (ImageButton) findViewById(R.id.search_change);
		record = (ImageButton) findViewById(R.id.record);
		share.setOnClickListener(this);
		add.setOnClickListener(this);
		setting.setOnClickListener(this);
		search.setOnClickListener(this);
		change.setOnClickListener(this);
		record.setOnClickListener(this);

		screencut = (ImageView) findViewById(R.id.screencut);

		set = (ImageButton) findViewById(R.id.set);
		home = (ImageButton) findViewById(R.id.home);
		about = (ImageButton) findViewById(R.id.about);
		download = (ImageButton) findViewById(R.id.download);
		set.setOnClickListener(this);
		home.setOnClickListener(this);
		about.setOnClickListener(this);
		download.setOnClickListener(this);

		// A missing extra falls back to home mode.
		int mode = getIntent().getIntExtra(MODE, MODEHOME);
		inMode(mode);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh receiver is registered on each resume and unregistered in onPause; only senders
		// holding Home.RECEIVER_PERMISSION can reach it.
		receiver = new ImenuReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(IMENU_ACTION_RECEIVER);
		registerReceiver(receiver, filter, Home.RECEIVER_PERMISSION, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private class ImenuReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The default of -1 matches no case, so broadcasts without a type are ignored.
			int type = intent.getIntExtra(ACTION_TYPE, -1);
			switch (type) {
			case ACTION_PAGE_FINISHED:
				String url = intent.getStringExtra("url");
				JiWebView wv = WebController.getInstance().getWebView(Home.webLayout.getCurScreen());
				// Updates only when the finished URL is the one shown on the current screen, so a
				// load finishing elsewhere leaves the menu unchanged.
				if (url.equals(wv.getUrl())) {
					title.setText(wv.getTitle());
					screencutBitmap = Util.createScreenshot(wv, Constants.PAGE_WIDTH, Constants.PAGE_HEIGHT);
					if (screencutBitmap != null) {
						screencut.setImageBitmap(screencutBitmap);
					}
				}
				break;
			}
		}
	}

	private void inMode(int mode) {
		if (mode == MODEHOME) {
			add.setVisibility(View.GONE);
			setting.setVisibility(View.VISIBLE);
			about.setVisibility(View.VISIBLE);
			home.setVisibility(View.GONE);
			search.setVisibility(View.GONE);
			change.setVisibility(View.VISIBLE);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Home mode captures the Home activity's window rather than a web view.
					screencutBitmap = Util.takeActivityShot(Home.home);
					if (screencutBitmap != null) {
						screencut.setImageBitmap(screencutBitmap);
					}
				}
			});

		} else {
			add.setVisibility(View.VISIBLE);
			setting.setVisibility(View.GONE);
			about.setVisibility(View.GONE);
			home.setVisibility(View.VISIBLE);
			change.setVisibility(View.GONE);

			// Page mode takes the web view of Home's current screen, the same lookup the receiver
			// and share use.
			JiWebView wv = WebController.getInstance().getWebView(Home.webLayout.getCurScreen());
			screencutBitmap = Util.createScreenshot(wv, Constants.PAGE_WIDTH, Constants.PAGE_HEIGHT);
			if (screencutBitmap != null) {
				screencut.setImageBitmap(screencutBitmap);
			}
			title.setText(wv.getTitle());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home:
			setResult(HOME);
			break;
		case R.id.share:
			Intent intent = new Intent(this, Share.class);
			String shareText = "即兴浏览器，不一样的思路，不一样的体验！http://www.sample-browser.example/";
			// Outside home mode the shared text becomes the current page's title and URL instead
			// of the default text.
			if (getIntent().getIntExtra(MODE, MODEHOME) != MODEHOME) {
				JiWebView wv = WebController.getInstance().getWebView(Home.webLayout.getCurScreen());
				shareText = wv.getTitle() + " " + wv.getUrl();
			}
			// The thumbnail is sent to Share as PNG bytes; PNG is lossless, so the quality value
			// 80 has no effect. Without a shot only the text is sent.
			if (screencutBitmap != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				screencutBitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
				intent.putExtra("shareBitmap", baos.toByteArray());
			}
			intent.putExtra("shareText", shareText);
			startActivity(intent);
			break;
		case R.id.add:
			setResult(ADD);
			break;
		case R.id.setting:
			setResult(CLEAN);
			break;
		case R.id.search:
			setResult(SEARCH);
			break;
		case R.id.search_change:
			ViewController.directTo(this, Search.class);
			break;
		case R.id.record:
			setResult(RECORD);
			break;
		case R.id.set:
			setResult(SET);
			break;
		case R.id.about:
			setResult(ABOUT);
			break;
		case R.id.download:
			ViewController.directTo(this, Download.class);
			break;
		}
		// Every click pops this menu after the switch, including clicks that start another
		// activity; for the result cases the code set above becomes this activity's result.
		ActivityManager.getScreenManager().popActivity();
	}

}
