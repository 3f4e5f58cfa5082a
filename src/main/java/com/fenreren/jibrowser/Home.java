/*
 * Runs the browser's single main screen, which switches between a paged grid of saved shortcuts
 * (the Webcut list) and a horizontally paged stack of JiWebView pages. Static fields `data`,
 * `webLayout` and `home` are shared with the grid adapter and with other classes, and
 * `WebController` keeps a list of web views whose indexes must match the children of `webLayout`.
 * Clicks, long clicks, key presses and results from child screens (menu, space line, time line,
 * record) all lead to `loadWeb`, `loadFirstWeb` or `openBeside`, or to a rebuild of the grid
 * through `resetGridView` and `updateGridView`. Broadcasts sent to `HOMEACTION_RECEIVER` are
 * handled by `UpdateReceiver`. It updates progress, title, address bar, favicon and in-page
 * search. It is registered only between `onStart` and `onStop`.
 */
package com.fenreren.jibrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebIconDatabase;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.fenreren.atwpub.PubInterface;
import com.fenreren.atwpub.activity.AtwAbout;
import com.fenreren.atwpub.activity.AtwApps;
import com.fenreren.atwpub.activity.AtwFeedBack;
import com.fenreren.ctrl.ActivityManager;
import com.fenreren.ctrl.ViewController;
import com.fenreren.jibrowser.controller.WebController;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.model.bean.Webcut;
import com.fenreren.jibrowser.model.bean.Webspace;
import com.fenreren.jibrowser.utils.Constants;
import com.fenreren.jibrowser.utils.UrlUtils;
import com.fenreren.jibrowser.utils.Util;
import com.fenreren.jibrowser.webkit.JiWebView;
import com.fenreren.jibrowser.webkit.JiWebcut;
import com.fenreren.view.DragGrid;
import com.fenreren.view.DragGrid.G_ItemChangeListener;
import com.fenreren.view.DragGrid.G_PageListener;
import com.fenreren.view.MarqueeTextView;
import com.fenreren.view.ScrollLayout;
import com.fenreren.view.VerticalSeekBar;
import com.fenreren.view.WebScrollLayout;
import com.fenreren.view.WebScrollLayout.PageListener;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 即兴浏览器控制类
 * 
 */
public class Home extends Activity implements OnClickListener, OnItemClickListener, OnLongClickListener,
		OnKeyListener {
	// 广播接收器更新UI常量值
	public static final int ACTION_PROGRESS = 11;
	public static final int ACTION_HIDE_TOPLAYOUT = 12;
	public static final int ACTION_SHOW_TOPLAYOUT = 13;
	public static final int ACTION_RESET_WEBCUT = 14;
	// 搜索文本置空Action
	public static final int ACTION_CLEAR_INSEARCH = 15;
	public static final int ACTION_DOWN_FINISH = 16;
	public static final int ACTION_ERR_PAGE = 17;
	public static final int ACTION_UPDATE_FAVICON = 18;
	public static final int ACTION_DO_SEARCH = 30;
	/**
	 * FROM_SPACELINE and FROM_TIMELINE are put in the "ADD" extra when the add-shortcut dialog
	 * opens SpaceLine or TimeLine.
	 */
	public static final int HOME = 1;
	public static final int FROM_SPACELINE = 2;
	public static final int FROM_TIMELINE = 3;
	// 广播回传更新信息
	public static final String ACTION_TYPE = "action_type";
	/**
	 * The only action `UpdateReceiver` is registered for. Each broadcast carries an int under
	 * `ACTION_TYPE` that picks the branch in `onReceive`. `clearInsearch` sends one of these from
	 * inside this class as well.
	 */
	public static final String HOMEACTION_RECEIVER = "com.fenreren.jibrowser.homeaction";
	/** Held only by apps signed as this one: the screens' receivers take broadcasts from this app alone. */
	public static final String RECEIVER_PERMISSION = "com.fenreren.jibrowser.permission.RECEIVER";
	// SetLayout设置回收常量
	private static final int SET_GONE = 4;

	// Webcut拖放时需要的变量
	private static ArrayList<DateAdapter> dragAdapters;
	/**
	 * `gridList` is `data` cut into pages of `PAGE_SIZE` entries and is rebuilt on every
	 * `updateGridView`. `dragAdapters` collects the adapter made for each page during those
	 * rebuilds.
	 */
	private static List<List<Webcut>> gridList;
	// 页面切换所用展位点定义
	private ImageView[] indics;
	// Webcut拖放相关界面定义
	private ViewGroup shutcutLayout;
	/**
	 * Holds one DragGrid per page of shortcuts. Its page listener keeps the indicator dots in step
	 * when the user swipes.
	 */
	private ScrollLayout shutcuts;

	// 全局变量获取入口
	public static Home home;

	// 首页数据库同步集合
	public static List<Webcut> data;

	// 网页界面相关参数
	private ViewGroup topLayout;
	/**
	 * The address-bar row. It is hidden while the in-page search row (`insearchLayout`) is shown,
	 * and shown again when that row closes.
	 */
	private ViewGroup webtop;
	private ImageButton websearch;
	private ImageView favicon;
	private EditText webinput;
	private ImageButton webgo;
	private ImageButton webstop;
	private MarqueeTextView title;
	private ViewGroup insearchLayout;
	private EditText inSearch;
	private ProgressBar webProgressbar;
	/**
	 * Container for the page indicator dots that `updateGridView` rebuilds. It is hidden when
	 * there is only one page.
	 */
	private ViewGroup indic;

	// 底部通用功能相关
	private ViewGroup homeButtom;
	private ViewGroup webButtom;
	private ImageButton imenu;
	private ImageButton idelete;

	// HOME底部相关按钮
	private ImageButton spaceLine;
	private ImageButton timeLine;

	// WEB底部相关按钮
	private ImageButton left;
	private ImageButton right;

	private InputMethodManager inputMethodManager;

	// 网页分屏浏览界面
	public static WebScrollLayout webLayout;

	// 双击返回键退出计时及添加快捷方式对话框
	private long exitTime = 0;
	/**
	 * Created fresh in `onItemClick` each time the blank cell is tapped. The space line, time line
	 * and typed-URL add paths dismiss it after inserting the shortcut.
	 */
	private Dialog addCutDialog;
	/**
	 * 设置界面变量 lightBar, zoomBar 设置控制条 setLayout,setToast 设置调试及调试显示控件
	 * Timer,sExit,sTask 设置界面消失控制 exitSetting 设置是否消失
	 */
	private VerticalSeekBar lightBar;
	private VerticalSeekBar zoomBar;
	private ViewGroup setLayout;
	/**
	 * Set to false while a seek bar is being dragged, so a timer task that fires mid-drag does not
	 * hide the settings panel. It is set back to true when the drag ends.
	 */
	private Boolean exitSetting = true;
	private Timer sExit;
	private TimerTask sTask;
	private TextView setToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout must be set before any `findViewById` below. The activity is also pushed onto the
		// shared activity list so that `Util.exitSystem` can reach it.
		setContentView(R.layout.home);
		// 添加到Activity列表
		ActivityManager.getScreenManager().pushActivity(this);
		// 启动时判断是否第一次
		if (DAOHelper.getConfigPreference(this).isfirst()) {
			// On the first launch, the guide screen is opened, and then the preference is marked
			// so it does not open again.
			ViewController.directTo(this, Direct.class);
			DAOHelper.getConfigPreference(this).hasFirst();
		}

		// Static handle to the current instance. It is replaced each time onCreate runs.
		home = this;
		topLayout = (ViewGroup) findViewById(R.id.top);
		title = (MarqueeTextView) findViewById(R.id.title);
		websearch = (ImageButton) findViewById(R.id.websearch);
		favicon = (ImageView) findViewById(R.id.favicon);
		webinput = (EditText) findViewById(R.id.webinput);
		webgo = (ImageButton) findViewById(R.id.webgo);
		webstop = (ImageButton) findViewById(R.id.webstop);
		websearch.setOnClickListener(this);
		websearch.setOnLongClickListener(this);
		webgo.setOnClickListener(this);
		webinput.setOnKeyListener(this);
		webstop.setOnClickListener(this);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		webtop = (ViewGroup) findViewById(R.id.webtop);
		insearchLayout = (ViewGroup) findViewById(R.id.inner_search);
		inSearch = (EditText) findViewById(R.id.insearch);
		inSearch.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing the keyboard's next action highlights every match in the current page
				// and moves to the next one. This runs only while web pages are visible, because
				// the home grid has no current web view to search.
				if (actionId == EditorInfo.IME_ACTION_NEXT && webLayout.isShown()) {
					JiWebView webView = WebController.getInstance().getCurrentWebView();
					webView.findAll(inSearch.getText().toString());
					webView.findNext(true);
				}
				return true;
			}
		});
		inSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (webLayout.isShown()) {
					JiWebView webView = WebController.getInstance().getCurrentWebView();
					// Searches on every edit. When the box is empty, a fixed placeholder string is
					// searched instead of an empty query.
					webView.findAll(inSearch.getText().toString().length() > 0 ? inSearch.getText().toString() : "nothing2findbye");
				}
			}
		});
		webProgressbar = (ProgressBar) findViewById(R.id.webprogress);
		shutcuts = (ScrollLayout) findViewById(R.id.shutcuts);
		indic = (ViewGroup) findViewById(R.id.indic);
		setLayout = (ViewGroup) findViewById(R.id.setlayout);
		setToast = (TextView) findViewById(R.id.setToast);
		lightBar = (VerticalSeekBar) findViewById(R.id.lightBar);
		zoomBar = (VerticalSeekBar) findViewById(R.id.zoombar);
		// Restores the saved brightness value to the slider before the listener is attached, so
		// this initial set does not write back through the listener.
		lightBar.setProgress(DAOHelper.getConfigPreference(this).getScreenLight());
		lightBar.setOnSeekBarChangeListener(setSeekBarListener);
		zoomBar.setOnSeekBarChangeListener(setSeekBarListener);
		shutcutLayout = (ViewGroup) findViewById(R.id.shutcutLayout);
		// 释放旧的网页布局
		if (webLayout != null) {
			// `webLayout` is static and outlives an old instance of this activity. Its old pages
			// and the matching WebController entries are dropped before the new layout's view is
			// bound.
			webLayout.removeAllViews();
			WebController.getInstance().removeAll();
			webLayout = null;
			System.gc();
		}

		webLayout = (WebScrollLayout) findViewById(R.id.weblayout);
		// Passes false to the layout's `setScallable`.
		webLayout.setScallable(false);
		// Runs on every page switch. It resets the toolbar to its idle state (progress hidden, go
		// shown, stop hidden) and copies the new page's title, URL and favicon into the bar. The
		// failure page's URL is kept out of the address box, so the box keeps what the user typed.
		webLayout.setPageListener(new PageListener() {
			@Override
			public void page(int page) {
				webProgressbar.setVisibility(View.INVISIBLE);
				webgo.setVisibility(View.VISIBLE);
				webstop.setVisibility(View.GONE);
				topLayout.setVisibility(View.VISIBLE);
				favicon.setVisibility(View.VISIBLE);
				JiWebView webView = WebController.getInstance().getWebView(page);
				if (webView != null && webView.getTitle() != null) {
					title.setText(webView.getTitle());
					if (!webView.getUrl().equals(Constants.FAILTURE_PAGE)) {
						webinput.setText(webView.getUrl());
					}
				}
				if (webView != null && webView.getFavicon() != null) {
					favicon.setImageBitmap(webView.getFavicon());
				} else {
					favicon.setImageResource(R.drawable.favicon);
				}
			}
		});

		homeButtom = (ViewGroup) findViewById(R.id.homeBottom);
		webButtom = (ViewGroup) findViewById(R.id.webBottom);
		imenu = (ImageButton) findViewById(R.id.imenu);
		idelete = (ImageButton) findViewById(R.id.idelete);
		spaceLine = (ImageButton) findViewById(R.id.spaceline);
		timeLine = (ImageButton) findViewById(R.id.timeline);
		left = (ImageButton) findViewById(R.id.left);
		right = (ImageButton) findViewById(R.id.right);
		imenu.setOnClickListener(this);
		spaceLine.setOnClickListener(this);
		timeLine.setOnClickListener(this);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		imenu.setOnLongClickListener(this);
		left.setOnLongClickListener(this);
		right.setOnLongClickListener(this);
		// Must run after the views above are bound, because `updateGridView` fills `indic` and
		// `shutcuts`.
		initData();
		shutcuts.setPageListener(new com.fenreren.view.ScrollLayout.PageListener() {
			@Override
			public void page(int page) {
				setCurrentIndc(page);
			}
		});
		// Favicons are stored under the app's private "icons" directory. The cookie sync manager
		// is created here because `onStart` and `onStop` call `getInstance` on it.
		WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
		CookieSyncManager.createInstance(this);
		// 铭牌管理启动区域
		PubInterface pub = new PubInterface(this);
		pub.startInnerWork();
		// When the activity is started with a data URI (for example from another app's view
		// intent), that address opens as a web page right away.
		if (getIntent().getData() != null) {
			loadNewWeb(getIntent().getData().toString());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in onStart, so broadcasts are handled only while the screen
		// is started. Cookie syncing also stops here.
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
		}
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is made each start. Passing `RECEIVER_PERMISSION` means only senders that
		// hold that permission can reach it.
		updateReceiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(HOMEACTION_RECEIVER);
		registerReceiver(updateReceiver, filter, RECEIVER_PERMISSION, null);
		// Reapplies the saved brightness, since the window's brightness setting does not carry
		// over once the activity is stopped.
		Util.setBrightness(this, DAOHelper.getConfigPreference(this).getScreenLight());
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * 
	 * 即兴浏览器首页通用功能区 设置菜单加载方法
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.atwhome, menu);
		return true;
	}

	/**
	 * 即兴浏览器首页通用功能区，设置菜单选择功能入口
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch returns true, including unknown items, so the menu event is always reported
		// as handled.
		switch (item.getItemId()) {
		case R.id.share:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.atwshare));
			intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name) + " http://www.appmaker.example/apps/17/");
			startActivity(Intent.createChooser(intent, getTitle()));
			break;
		case R.id.direct:
			ViewController.directTo(this, Direct.class);
			break;
		case R.id.atwapps:
			ViewController.directTo(this, AtwApps.class);
			break;

		case R.id.feedback:
			ViewController.directTo(this, AtwFeedBack.class);
			break;
		case R.id.logout:
			Util.exitSystem(this);
			break;
		default:
		}
		return true;
	}

	/**
	 * 拦截back按键，响应点击事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is resolved in this order: close in-page search, step to the previous web page,
		// double-press exit from the home grid, and otherwise return from page 0 to the home grid.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (insearchLayout.isShown()) {
				insearchLayout.setVisibility(View.GONE);
				webtop.setVisibility(View.VISIBLE);
				inSearch.setText("");
				if (webLayout.getChildCount() > 0) {
					// Clearing the highlights is skipped when no web pages exist. Turning off find
					// mode is not skipped.
					WebController.getInstance().getCurrentWebView().findAll("nothing2findbye");
				}
				WebController.getInstance().getCurrentWebView().setFindIsOff();
			} else if (webLayout.isShown() && webLayout.getCurScreen() > 0) {
				webLayout.snapToScreen(webLayout.getCurScreen() - 1);
			} else if (shutcutLayout.isShown()) {
				// A first press shows a toast and records the time. A second press within 2000 ms
				// exits the app. For example, presses 1500 ms apart exit, and presses 2500 ms
				// apart just show the toast again.
				if (System.currentTimeMillis() - exitTime > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					Util.exitSystem(this);
				}
				// On the home grid, false is returned, so the back key is reported as not handled
				// here.
				result = false;
			} else {
				// Returns from the first web page to the home grid. The web pages stay in
				// `webLayout`, so opening from the grid later clears them in `loadFirstWeb`.
				topLayout.setVisibility(View.VISIBLE);
				webLayout.setVisibility(View.GONE);
				shutcutLayout.setVisibility(View.VISIBLE);
				webButtom.setVisibility(View.GONE);
				homeButtom.setVisibility(View.VISIBLE);
				webstop.setVisibility(View.GONE);
				webgo.setVisibility(View.VISIBLE);
				title.setText("即兴浏览器");
				webinput.setText("");
				webProgressbar.setVisibility(View.INVISIBLE);
				favicon.setVisibility(View.GONE);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// 初始化数据
	private void initData() {
		// Pages hold 9 shortcuts, shown as 3 columns by `setNumColumns(3)` in `updateGridView`.
		// The lists are created before `initGridView` fills them.
		WebScrollLayout.WebConfigure.init(this);
		DragGrid.Configure.init(this);
		DragGrid.Configure.PAGE_SIZE = 9;
		data = new ArrayList<Webcut>();
		dragAdapters = new ArrayList<DateAdapter>();
		gridList = new ArrayList<List<Webcut>>();
		initGridView();
	}

	/**
	 * Loads the shortcuts, then builds screenshots, each 190 by 190, for any shortcut that has no
	 * thumbnail. Each screenshot uses its own new JiWebView.
	 */
	private void initGridView() {
		final List<Webcut> webCuts = resetGridView();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Webcut webcut : webCuts) {
					if (webcut.getThumbnail() == null) {
						JiWebcut jiwebcut = new JiWebcut();
						jiwebcut.catchWebScreenshot(new JiWebView(Home.this), 190, 190, webcut.getUrl(), null);
					}
				}
			};
		});
	}

	private List<Webcut> resetGridView() {
		// Replaces the shared `data` list with the database rows and rebuilds the grid. The rows
		// are returned so callers can work on the freshly read list.
		List<Webcut> webcuts = DAOHelper.getDao(this).selectWebcutList();
		data.clear();
		data.addAll(webcuts);
		updateGridView();
		return webcuts;
	}

	private void updateGridView() {
		// 末尾补一个用于添加的空格子
		if (data.size() == 0 || (data.size() < 27 && data.get(data.size() - 1).getUrl() != null)) {
			data.add(new Webcut());
		}

		// Page count is the ceiling of entries over page size. For example, 10 shortcuts plus the
		// blank cell make 11 entries, and ceil(11 / 9) gives 2 pages.
		DragGrid.Configure.countPages = (int) Math.ceil((float) data.size() / DragGrid.Configure.PAGE_SIZE);
		// After a deletion shrinks the page count, the current page is clamped to the last page
		// that still exists.
		if (DragGrid.Configure.curentPage > DragGrid.Configure.countPages - 1) {
			DragGrid.Configure.curentPage = DragGrid.Configure.countPages - 1;
		}
		DragGrid.Configure.isDelDark = false;
		gridList.clear();
		for (int j = 0; j < DragGrid.Configure.countPages; j++) {
			gridList.add(new ArrayList<Webcut>());
			// Page j takes indexes from 9·j up to the smaller of 9·(j+1) and the list size. With
			// 11 entries, page 0 takes 0–8 and page 1 takes 9–10.
			for (int k = DragGrid.Configure.PAGE_SIZE * j; k < (DragGrid.Configure.PAGE_SIZE * (j + 1) > data.size() ? data.size() : DragGrid.Configure.PAGE_SIZE * (j + 1)); k++) {
				gridList.get(j).add(data.get(k));
			}
		}

		// Rebuilds one dot per page. The current page's dot is red and the rest are dark.
		indic.removeAllViews();
		indics = new ImageView[DragGrid.Configure.countPages];
		for (int i = 0; i < indics.length; i++) {
			ImageView imageView = new ImageView(this);
			indics[i] = imageView;
			if (i == DragGrid.Configure.curentPage) {
				indics[i].setBackgroundResource(R.drawable.dot_red);
			} else {
				indics[i].setBackgroundResource(R.drawable.dot_dark);
			}
			indic.addView(indics[i]);
		}
		if (indics.length <= 1) {
			indic.setVisibility(View.GONE);
		} else {
			indic.setVisibility(View.VISIBLE);
		}

		// Every page grid is rebuilt from scratch on each update. Spacing is scaled by screen
		// density, and each grid gets its own adapter over its slice of `gridList`.
		shutcuts.removeAllViews();
		for (int i = 0; i < DragGrid.Configure.countPages; i++) {
			DragGrid gridView = new DragGrid(this);
			gridView.setNumColumns(3);
			gridView.setVerticalSpacing((int) (6.0f * DragGrid.Configure.screenDensity));
			gridView.setHorizontalSpacing((int) (5.0f * DragGrid.Configure.screenDensity));
			gridView.setGravity(Gravity.CENTER);
			gridView.setPadding(15, 0, 15, 5);
			gridView.setVerticalScrollBarEnabled(false);
			gridView.setCacheColorHint(0);
			gridView.setSelector(R.anim.grid_light);
			DateAdapter adapter = new DateAdapter(Home.this, gridList.get(i));
			gridView.setAdapter(adapter);
			dragAdapters.add(adapter);
			gridView.setPageListener(new G_PageListener() {
				@Override
				public void page(int pageflag, int page) {
					// The DragGrid reports events through `pageflag`. Flag 0 turns to another page
					// during a drag. Flag 1 swaps the menu button for the delete bin. Flags 2 and
					// 3 darken and restore the bin. Flag 4 ends a drag without deleting. Flag 5
					// deletes the dropped item.
					switch (pageflag) {
					case 0:
						setCurrentIndc(page);
						shutcuts.snapToScreen(page);
						// `isChangingPage` is cleared 10 ms after the snap is requested, not at
						// once.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								DragGrid.Configure.isChangingPage = false;
							}
						}, 10);
						break;
					case 1:
						idelete.setVisibility(View.VISIBLE);
						imenu.setVisibility(View.GONE);
						break;
					case 2:
						idelete.setImageResource(R.drawable.idelete_1);
						DragGrid.Configure.isDelDark = true;
						break;
					case 3:
						idelete.setImageResource(R.drawable.idelete_0);
						DragGrid.Configure.isDelDark = false;
						break;
					case 4:
						DragGrid.Configure.isDelDark = false;
						idelete.setVisibility(View.GONE);
						imenu.setVisibility(View.VISIBLE);
						break;
					case 5:
						DragGrid.Configure.isDelDark = false;
						idelete.setImageResource(R.drawable.idelete_0);
						idelete.setVisibility(View.GONE);
						imenu.setVisibility(View.VISIBLE);
						// The index to delete comes from `DragGrid.Configure.removeItem`. It is
						// removed from `data` first and the grid is rebuilt on the UI thread. The
						// database row is then deleted on a background thread using the Webcut
						// held before removal.
						final int delPosition = DragGrid.Configure.removeItem;
						final Webcut webcut = data.get(delPosition);
						data.remove(delPosition);
						updateGridView();
						new Thread(new Runnable() {
							@Override
							public void run() {
								DAOHelper.getDao(Home.this).deleteWebcut(webcut.get_id());
							}
						}).start();
						break;
					}
				}
			});
			gridView.setOnItemChangeListener(new G_ItemChangeListener() {
				@Override
				public void change(int startPosition, int endPosition, int count) {
					// `count` pages are subtracted because the drag began on an earlier page. For
					// example, if the current page is 1, `startPosition` is 2 and `count` is 1,
					// then sp = 9 + 2 − 9 = 2, which is item 2 on page 0.
					final int sp = DragGrid.Configure.curentPage * DragGrid.Configure.PAGE_SIZE + startPosition - count * DragGrid.Configure.PAGE_SIZE;
					Webcut startWebcut = data.get(sp);
					int ep = DragGrid.Configure.curentPage * DragGrid.Configure.PAGE_SIZE + endPosition;
					// The target is clamped to the last entry. If the target is the blank add
					// cell, it moves back one, so a shortcut is never placed after the add cell.
					if (ep >= data.size() - 1) {
						ep = data.size() - 1;
					}
					Webcut endWebcut = data.get(ep);
					if (endWebcut.getUrl() == null) {
						ep--;
					}

					// When `count` is above 0, the item moves forward: it is inserted after `ep`,
					// and then the old `sp` is removed, which sits before the insert and so keeps
					// its index. Otherwise it is inserted at `ep`, which shifts the old copy to
					// `sp + 1`. For example, moving index 5 to 2 inserts at 2 and then removes
					// index 6.
					if (count > 0) {
						data.add(ep + 1, startWebcut);
						data.remove(sp);
					} else {
						data.add(ep, startWebcut);
						data.remove(sp + 1);
					}
					updateGridView();
					// The new order of the whole `data` list is written to the database off the UI
					// thread after the grid is rebuilt.
					new Thread(new Runnable() {
						@Override
						public void run() {
							DAOHelper.getDao(Home.this).updateWebcutOrder(data);
						}
					}).start();
				}
			});
			gridView.setOnItemClickListener(this);
			shutcuts.addView(gridView);
		}
		shutcuts.snapToScreen(DragGrid.Configure.curentPage);
	}

	private void setCurrentIndc(int position) {
		// Marks `position` red and every other dot dark. `position` must be within the dot array
		// built by the last `updateGridView`.
		for (int i = 0; i < indics.length; i++) {
			indics[position].setBackgroundResource(R.drawable.dot_red);
			if (position != i) {
				indics[i].setBackgroundResource(R.drawable.dot_dark);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The page-relative position is turned into an index into `data`. For example, position 4
		// on page 1 is entry 13. The blank cell opens the add dialog, and a real shortcut opens
		// its page.
		Webcut webcut = data.get(DragGrid.Configure.curentPage * DragGrid.Configure.PAGE_SIZE + position);
		if (webcut.getUrl() == null) {
			final View addView = ViewController.inflate(this, R.layout.home_add_dialog);
			addCutDialog = new Dialog(this, R.style.atwdialog);
			addCutDialog.setContentView(addView);
			addCutDialog.show();
			EditText urlEdit = (EditText) addView.findViewById(R.id.urlinput);
			urlEdit.setOnKeyListener(this);
			ImageButton back = (ImageButton) addView.findViewById(R.id.back);
			ImageButton fromSpace = (ImageButton) addView.findViewById(R.id.fromspaceline);
			ImageButton fromTime = (ImageButton) addView.findViewById(R.id.fromtimeline);
			// Back, space line and time line all dismiss the dialog. Back only dismisses. The
			// other two also open their screen, which hands back the chosen URL as an activity
			// result.
			OnClickListener addClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.fromspaceline:
						Intent spaceLine = new Intent(Home.this, SpaceLine.class);
						spaceLine.putExtra("ADD", FROM_SPACELINE);
						startActivityForResult(spaceLine, 1);
						break;
					case R.id.fromtimeline:
						Intent timeLine = new Intent(Home.this, TimeLine.class);
						timeLine.putExtra("ADD", FROM_TIMELINE);
						startActivityForResult(timeLine, 1);
						break;
					}
					addCutDialog.dismiss();
				}
			};
			back.setOnClickListener(addClickListener);
			fromSpace.setOnClickListener(addClickListener);
			fromTime.setOnClickListener(addClickListener);
		} else {
			loadWeb(webcut.getUrl());
			title.setText(webcut.getTitle());
			webinput.setText(webcut.getUrl());
		}
	}

	/**
	 * The keyboard is hidden first. From the home grid, all old pages are discarded before
	 * loading. From a web page, the new page is added after the current one.
	 */
	private void loadWeb(String url) {
		inputMethodManager.hideSoftInputFromWindow(webinput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		if (shutcutLayout.isShown()) {
			loadFirstWeb(url);
		} else {
			loadNewWeb(url);
		}
	}

	/**
	 * Clears `webLayout` and WebController together, keeping their indexes matched, before opening
	 * the URL as page 0.
	 */
	private void loadFirstWeb(String url) {
		webLayout.removeAllViews();
		WebController.getInstance().removeAll();
		loadNewWeb(url);
	}

	// 加载新的网页
	private void loadNewWeb(String url) {
		// A blank or whitespace-only address is ignored and the screen stays as it is. Otherwise
		// the view switches to web mode with the progress bar started at 1 and the default
		// favicon. The trimmed text is passed through `URLUtil.guessUrl`, so a bare host name gets
		// a scheme added.
		if (url.trim().equals("")) {
			return;
		}
		webLayout.setVisibility(View.VISIBLE);
		shutcutLayout.setVisibility(View.GONE);
		webButtom.setVisibility(View.VISIBLE);
		homeButtom.setVisibility(View.GONE);

		favicon.setVisibility(View.VISIBLE);
		webgo.setVisibility(View.GONE);
		webstop.setVisibility(View.VISIBLE);
		webProgressbar.setVisibility(View.VISIBLE);
		webProgressbar.setProgress(1);
		favicon.setImageResource(R.drawable.favicon);
		String loadUrl = URLUtil.guessUrl(url.trim());
		final JiWebView webView = new JiWebView(this);
		webView.loadUrl(loadUrl);
		webView.doOnResume();
		openBeside(webView);
	}

	/**
	 * 在当前网页之后打开新网页：丢弃其后的网页，加入并切换到新网页
	 */
	public static void openBeside(JiWebView webView) {
		// Any forward pages beyond the current one are dropped from both the layout and
		// WebController, from the end backwards so the indexes stay valid. Then the new view is
		// appended and snapped to. For example, with 4 pages and the current page at 1, pages 3
		// and 2 are removed and the new view becomes page 2.
		int curPosition = webLayout.getCurScreen();
		int lastPosition = webLayout.getChildCount();
		// 移除当前页之后的页面
		for (int i = lastPosition - 1; i > curPosition; i--) {
			webLayout.removeViewAt(i);
			WebController.getInstance().remove(i);
		}
		webLayout.addView(webView);
		WebController.getInstance().insertWebView(webView);
		webLayout.snapToScreen(webLayout.getChildCount() - 1);
	}

	// 广播通知关闭页内搜索
	private void clearInsearch() {
		// Goes through `UpdateReceiver`'s `ACTION_CLEAR_INSEARCH` branch rather than a direct
		// call, so it only takes effect while the receiver is registered.
		Intent intent = new Intent();
		intent.setAction(HOMEACTION_RECEIVER);
		intent.putExtra(ACTION_TYPE, ACTION_CLEAR_INSEARCH);
		sendBroadcast(intent);
	}

	/**
	 * 设置界面定时隐藏
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SET_GONE:
				setLayout.setVisibility(View.GONE);
				break;
			}
		}
	};

	public void startSetTimer() {
		// A daemon timer hides the settings panel 3000 ms after it is shown or after a slider is
		// released, unless a drag has set `exitSetting` to false.
		sExit = new Timer("SetTimer", true);
		sTask = new TimerTask() {
			@Override
			public void run() {
				if (exitSetting) {
					handler.sendEmptyMessage(SET_GONE);
				}
			}
		};
		sExit.schedule(sTask, 3000);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.websearch:
			// The address-bar text is turned into a search URL by `UrlUtils.getSearchUrl` and
			// opened through the same path as a typed address.
			String search_url = UrlUtils.getSearchUrl(this, webinput.getText().toString());
			loadWeb(search_url);
			break;
		case R.id.webgo:
			String web_url = webinput.getText().toString();
			// On a web page, the same URL reloads. On the failure page, the typed text loads into
			// that same view, with `guessUrl` applied when the text lacks "http". Any other text
			// opens as a new page after the current one. In each of these three cases the zoom is
			// reset to 0.
			if (webLayout.isShown()) {
				JiWebView webView = WebController.getInstance().getCurrentWebView();
				if (webView.getUrl() != null && !webView.getUrl().equals("") && !web_url.equals("")) {
					if (webView.getUrl().equals(web_url)) {
						webView.reload();
					} else {
						if (webView.getUrl().equals(Constants.FAILTURE_PAGE)) {
							if (!web_url.contains("http")) {
								web_url = URLUtil.guessUrl(web_url.trim());
							}
							webView.loadUrl(web_url);
						} else {
							loadWeb(web_url);
						}
					}
					webView.setScale(0);
					zoomBar.setProgress(0);
				} else {
					loadWeb(web_url);
				}
			} else {
				loadWeb(web_url);
			}
			break;
		case R.id.webstop:
			WebController.getInstance().getCurrentWebView().stopLoading();
			webstop.setVisibility(View.GONE);
			webgo.setVisibility(View.VISIBLE);
			webProgressbar.setVisibility(View.INVISIBLE);
			break;
		case R.id.spaceline:
			Intent spaceLine = new Intent(Home.this, SpaceLine.class);
			startActivityForResult(spaceLine, 1);
			break;
		case R.id.timeline:
			Intent timeLine = new Intent(Home.this, TimeLine.class);
			startActivityForResult(timeLine, 1);
			break;
		case R.id.left:
			// Left goes back in the page's own history first. Once that is used up, the current
			// view is paused and the previous page is resumed. On page 0, the screen returns to
			// the home grid instead.
			if (WebController.getInstance().getCurrentWebView().canGoBack()) {
				WebController.getInstance().getCurrentWebView().goBack();
			} else {
				WebController.getInstance().getCurrentWebView().doOnPause();
				if (webLayout.getCurScreen() > 0) {
					webLayout.snapToScreen(webLayout.getCurScreen() - 1);
					WebController.getInstance().getCurrentWebView().doOnResume();
					WebController.getInstance().getCurrentWebView().setScale(0);
					zoomBar.setProgress(0);
				} else {
					topLayout.setVisibility(View.VISIBLE);
					webLayout.setVisibility(View.GONE);
					shutcutLayout.setVisibility(View.VISIBLE);
					webButtom.setVisibility(View.GONE);
					homeButtom.setVisibility(View.VISIBLE);
					webstop.setVisibility(View.GONE);
					webgo.setVisibility(View.VISIBLE);
					title.setText("即兴浏览器");
					webinput.setText("");
					webProgressbar.setVisibility(View.INVISIBLE);
					favicon.setVisibility(View.GONE);
				}
				clearInsearch();
			}
			break;
		case R.id.right:
			if (WebController.getInstance().getCurrentWebView().canGoForward()) {
				WebController.getInstance().getCurrentWebView().goForward();
			} else {
				WebController.getInstance().getCurrentWebView().doOnPause();
				// Right moves to the next page only if one exists. The current view is paused even
				// when there is no next page.
				if (webLayout.getCurScreen() < webLayout.getChildCount() - 1) {
					webLayout.snapToScreen(webLayout.getCurScreen() + 1);
					WebController.getInstance().getCurrentWebView().doOnResume();
					WebController.getInstance().getCurrentWebView().setScale(0);
					zoomBar.setProgress(0);
				}
				clearInsearch();
			}

			break;
		case R.id.imenu:
			// Tells the menu whether it was opened from the home grid or from a web page, so it
			// can show the matching items.
			Intent imenu = new Intent(this, Imenu.class);
			if (shutcutLayout.isShown()) {
				imenu.putExtra(Imenu.MODE, Imenu.MODEHOME);
			} else {
				imenu.putExtra(Imenu.MODE, Imenu.MODEREAD);
			}
			startActivityForResult(imenu, 1);
			clearInsearch();
			break;
		}
	}

	/**
	 * 响应其他模块回传值内容
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on the result code that the child screen returned. Every child is started with
		// request code 1, so `requestCode` never changes the branch.
		switch (resultCode) {
		case Imenu.HOME:
			webLayout.setVisibility(View.GONE);
			shutcutLayout.setVisibility(View.VISIBLE);
			webButtom.setVisibility(View.GONE);
			homeButtom.setVisibility(View.VISIBLE);
			webstop.setVisibility(View.GONE);
			webgo.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			title.setText("即兴浏览器");
			webinput.setText("");
			webProgressbar.setVisibility(View.INVISIBLE);
			favicon.setVisibility(View.GONE);
			break;
		// 通知Setlayout显示
		case Imenu.SET:
			setLayout.setVisibility(View.VISIBLE);
			startSetTimer();
			break;
		// The chosen URL is stored as a new shortcut and the grid is reloaded from the database.
		// Then the add dialog from `onItemClick` is closed, and a screenshot is taken for the new
		// thumbnail.
		case SpaceLine.ADD_FROM_SPACELINE:
			final String addUrlFromSpace = data.getStringExtra("addUrl");
			Webcut webcut = new Webcut();
			webcut.setUrl(addUrlFromSpace);
			DAOHelper.getDao(this).insertWebcut(webcut);
			resetGridView();
			addCutDialog.dismiss();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					JiWebcut jiwebcut = new JiWebcut();
					jiwebcut.catchWebScreenshot(new JiWebView(Home.this), 190, 190, addUrlFromSpace, null);
				}
			});
			break;
		case Imenu.ADD:
			final JiWebView webView2space = WebController.getInstance().getCurrentWebView();
			if (webView2space != null && webView2space.getUrl() != null) {
				// The screenshot is posted to run after the current message, then saved as a space
				// line entry. A return of 0 from `insertWebspace` is reported as added, and any
				// other value as already present.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						Bitmap spaceshut = Util.createScreenshot(webView2space, Constants.WEBSPACE_WIDTH, Constants.WEBSPACE_HEIGHT);
						Webspace webspace = new Webspace();
						webspace.setTitle(webView2space.getTitle());
						webspace.setUrl(webView2space.getUrl());
						webspace.setThumbnail(spaceshut);
						if (DAOHelper.getDao(Home.this).insertWebspace(webspace) == 0) {
							Toast.makeText(Home.this, "成功添加到空间轴", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(Home.this, "已存在空间轴中", Toast.LENGTH_LONG).show();
						}
					}
				});
			} else {
				Toast.makeText(this, "网页加载未完成", Toast.LENGTH_SHORT).show();
			}
			break;
		case Imenu.SEARCH:
			// Turns on find mode in the current page and swaps the address row for the search row.
			// The keyboard is toggled 500 ms later, after the search box has taken focus.
			WebController.getInstance().getCurrentWebView().setFindIsOn();
			insearchLayout.setVisibility(View.VISIBLE);
			webtop.setVisibility(View.GONE);
			topLayout.setVisibility(View.VISIBLE);
			inSearch.requestFocus();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}, 500);
			break;
		case TimeLine.ADD_FROM_TIMELINE:
			final String addUrlFromTime = data.getStringExtra("addUrl");
			Webcut webcutFromTime = new Webcut();
			webcutFromTime.setUrl(addUrlFromTime);
			DAOHelper.getDao(this).insertWebcut(webcutFromTime);
			resetGridView();
			addCutDialog.dismiss();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					JiWebcut jiwebcut = new JiWebcut();
					jiwebcut.catchWebScreenshot(new JiWebView(Home.this), 190, 190, addUrlFromTime, null);
				}
			});
			break;
		case Imenu.ABOUT:
			ViewController.directTo(this, AtwAbout.class);
			break;
		case Imenu.CLEAN:
			final View cleanView = ViewController.inflate(this, R.layout.message_dialog);
			TextView cleanTitle = (TextView) cleanView.findViewById(R.id.title);
			cleanTitle.setText("清理痕迹");
			TextView cleanInfo = (TextView) cleanView.findViewById(R.id.info);
			cleanInfo.setText("是否确定清理所有上网痕迹?");
			final Dialog cleanDialog = new Dialog(this, R.style.atwdialog);
			cleanDialog.setContentView(cleanView);
			cleanDialog.show();
			ImageButton ok = (ImageButton) cleanView.findViewById(R.id.ok);
			ImageButton cancel = (ImageButton) cleanView.findViewById(R.id.cancel);
			OnClickListener actionListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					cleanDialog.dismiss();
					if (v.getId() == R.id.ok) {
						Util.clearPrivate(Home.this);
					}
				}
			};
			ok.setOnClickListener(actionListener);
			cancel.setOnClickListener(actionListener);
			break;
		case SpaceLine.SHOW_FROM_SPACELINE:
			String showUrlFromSpace = data.getStringExtra("showUrl");
			loadFirstWeb(showUrlFromSpace);
			break;
		case TimeLine.SHOW_FROM_TIMELINE:
			String showUrlFromTime = data.getStringExtra("showUrl");
			loadFirstWeb(showUrlFromTime);
			break;
		case Record.SKIP_TO_PAGE:
			topLayout.setVisibility(View.VISIBLE);
			webLayout.setVisibility(View.VISIBLE);
			shutcutLayout.setVisibility(View.GONE);
			webButtom.setVisibility(View.VISIBLE);
			homeButtom.setVisibility(View.GONE);
			favicon.setVisibility(View.VISIBLE);
			// `position` defaults to -1 when the extra is missing, and then nothing moves. The
			// title and URL are refreshed only if the layout really landed on `toScreen` and the
			// title differs from the one shown.
			int toScreen = data.getIntExtra("position", -1);
			if (toScreen != -1) {
				JiWebView webView = WebController.getInstance().getCurrentWebView();
				if (webView != null) {
					webView.doOnPause();
					webLayout.skipToScreen(toScreen);
					if (toScreen == webLayout.getCurScreen()) {
						JiWebView towebView = WebController.getInstance().getWebView(toScreen);
						towebView.doOnResume();
						if (towebView.getTitle() != null && !towebView.getTitle().equals(title.getText().toString())) {
							title.setText(towebView.getTitle());
							webinput.setText(towebView.getUrl());
						}
					}
					WebController.getInstance().getCurrentWebView().setScale(0);
					zoomBar.setProgress(0);
				}
			}
			break;
		case Imenu.RECORD:
			Intent record = new Intent(this, Record.class);
			startActivityForResult(record, 1);
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.websearch:
			ViewController.directTo(this, Search.class);
			break;
		case R.id.imenu:
			// A long press on menu jumps a scrolled page back to the top and shows the bar.
			// Otherwise it opens the record screen, the same screen that long-pressing left or
			// right opens.
			if (webLayout.isShown() && WebController.getInstance().getCurrentWebView().getScrollY() > 0) {
				topLayout.setVisibility(View.VISIBLE);
				WebController.getInstance().getCurrentWebView().scrollTo(0, 0);
			} else {
				Intent home2record = new Intent(this, Record.class);
				startActivityForResult(home2record, 1);
			}
			break;
		case R.id.left:
		case R.id.right:
			Intent record = new Intent(this, Record.class);
			startActivityForResult(record, 1);
			break;
		}
		return true;
	}

	private OnSeekBarChangeListener setSeekBarListener = new OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.lightBar:
				// Brightness runs from 30 to 255. A value of 0 or below becomes 30. The toast
				// shows it as a share of 255, so 128 shows "50%".
				if (progress > 255) {
					progress = 255;
				} else if (progress <= 0) {
					progress = 30;
				}
				setToast.setText(new StringBuilder().append(progress * 100 / 255).append("%").toString());
				Util.setBrightness(Home.this, progress);
				DAOHelper.getConfigPreference(Home.this).setScreenLight(progress);
				break;
			case R.id.zoombar:
				if (progress > 100) {
					progress = 100;
				} else if (progress < 0) {
					progress = 0;
				}
				final int scale = progress;
				// Zoom 0–100 is applied only on multiples of 5, and only while a web page is
				// visible. The toast shows the value plus 100, so 35 shows "135%".
				if (webLayout.isShown() && WebController.getInstance().getCurrentWebView() != null && scale % 5 == 0) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							WebController.getInstance().getCurrentWebView().setScale(scale);
						}
					});
					setToast.setText(new StringBuilder().append(progress + 100).append("%").toString());
				}
				break;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			setToast.setVisibility(View.VISIBLE);
			setToast.setText("0%");
			exitSetting = false;
			if (sExit != null) {
				sExit.cancel();
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			setToast.setVisibility(View.GONE);
			startSetTimer();
			exitSetting = true;
		}
	};

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		// Acts only on the Enter key-down. The key-up and all other keys return false and are left
		// to the view.
		if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (v.getId()) {
			case R.id.webinput:
				String web_url = webinput.getText().toString();
				loadWeb(web_url);
				break;
			case R.id.urlinput:
				String inputurl = ((EditText) v).getText().toString();
				// In the add dialog, a non-blank address goes through `guessUrl` and is saved as a
				// shortcut. The grid is then rebuilt and the dialog closed, and a thumbnail
				// screenshot is started. A blank address leaves the dialog open.
				if (inputurl.trim().length() > 0) {
					final String addurl = URLUtil.guessUrl(inputurl.trim());
					Webcut webcut = new Webcut();
					webcut.setUrl(addurl);
					DAOHelper.getDao(this).insertWebcut(webcut);
					resetGridView();
					addCutDialog.dismiss();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							JiWebcut jiwebcut = new JiWebcut();
							jiwebcut.catchWebScreenshot(new JiWebView(Home.this), 190, 190, addurl, null);
						}
					});
				}
				break;
			}
			result = true;
		}
		return result;
	}

	/**
	 * 首页格子状态展示数据集合 及其UI显示实现
	 */
	public static class DateAdapter extends BaseAdapter {
		/**
		 * Adapter for one grid page, backed by that page's slice of `gridList`. Positions are
		 * relative to the page, and `exchange` maps them onto the shared `data` list.
		 */
		Context context;
		private List<Webcut> lstDate;

		public DateAdapter(Context context, List<Webcut> list) {
			this.context = context;
			this.lstDate = list;
		}

		@Override
		public int getCount() {
			return lstDate.size();
		}

		@Override
		public Object getItem(int item) {
			return lstDate.get(item);
		}

		@Override
		public long getItemId(int id) {
			// Item ids are just the page-relative positions.
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is built on every call, and `convertView` is not reused. A shortcut with
			// a thumbnail shows the image, a shortcut without one uses the `webcut_item` layout,
			// and the blank entry shows the add icon.
			View view = null;
			Webcut webcut = lstDate.get(position);
			if (null != webcut.getUrl()) {
				Bitmap bitmap = webcut.getThumbnail();
				if (null != bitmap) {
					view = new ImageView(context);
					view.setLayoutParams(new AbsListView.LayoutParams((int) (DragGrid.Configure.screenDensity * Constants.WEBCUT_WIDTH), (int) (DragGrid.Configure.screenDensity * Constants.WEBCUT_HEIGHT)));
					((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					((ImageView) view).setImageBitmap(bitmap);
					view.setBackgroundResource(R.drawable.atwimagebg);
				} else {
					view = ViewController.inflate(context, R.layout.webcut_item);
					view.setLayoutParams(new AbsListView.LayoutParams((int) (DragGrid.Configure.screenDensity * Constants.WEBCUT_WIDTH), (int) (DragGrid.Configure.screenDensity * Constants.WEBCUT_HEIGHT)));
				}
			} else {
				view = new ImageView(context);
				((ImageView) view).setImageResource(R.drawable.addcut);
			}
			return view;
		}

		public void exchange(int startPosition, int endPosition) {
			// Maps page-relative positions onto `data` using the current page. For example,
			// positions 1 and 4 on page 2 become indexes 19 and 22.
			int sp = DragGrid.Configure.curentPage * DragGrid.Configure.PAGE_SIZE + startPosition;
			Webcut startWebcut = data.get(sp);
			int ep = DragGrid.Configure.curentPage * DragGrid.Configure.PAGE_SIZE + endPosition;
			Webcut endWebcut = data.get(ep);
			// Dropping on the same cell, or onto the blank add cell, changes nothing.
			if (sp == ep || endWebcut.getUrl() == null) {
				return;
			}
			Object startObject = getItem(startPosition);
			// The page list is reordered with the same insert-then-remove order as `data` below,
			// so the old copy is removed from the right index in both lists.
			if (startPosition < endPosition) {
				lstDate.add(endPosition + 1, (Webcut) startObject);
				lstDate.remove(startPosition);
			} else {
				lstDate.add(endPosition, (Webcut) startObject);
				lstDate.remove(startPosition + 1);
			}
			notifyDataSetChanged();

			// The shared list is reordered to match. The full order is then saved on a background
			// thread.
			if (ep > sp) {
				data.add(ep + 1, startWebcut);
				data.remove(sp);
			} else {
				data.add(ep, startWebcut);
				data.remove(sp + 1);
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					DAOHelper.getDao(context).updateWebcutOrder(data);
				}
			}).start();
		}
	}

	/**
	 * 广播接收器
	 * 
	 */
	private UpdateReceiver updateReceiver;

	/**
	 * 主界面广播接收器
	 */
	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// A broadcast without an `ACTION_TYPE` extra gets -1, which matches no branch and is
			// ignored.
			switch (intent.getIntExtra(ACTION_TYPE, -1)) {
			case ACTION_UPDATE_FAVICON:
				if (webLayout.isShown()) {
					String action_url = WebController.getInstance().getCurrentWebView().getUrl();
					// The bar's favicon is updated only when the broadcast's "url" matches the
					// current page, so an icon from a background page does not show on the visible
					// one.
					if (webLayout.isShown() && action_url != null && action_url.equals(intent.getStringExtra("url")) && WebController.getInstance().getCurrentWebView().getFavicon() != null) {
						favicon.setImageBitmap(WebController.getInstance().getCurrentWebView().getFavicon());
					}
				}
				break;
			case ACTION_PROGRESS:
				// On the home grid, the progress bar is just hidden. On a web page, the title and
				// address box are synced from the current view, except when its URL is the failure
				// page.
				if (shutcutLayout.isShown()) {
					webProgressbar.setVisibility(View.INVISIBLE);
					break;
				}
				webProgressbar.setVisibility(View.VISIBLE);
				JiWebView webView = WebController.getInstance().getCurrentWebView();
				if (webView.getTitle() != null && !webView.getTitle().equals(title.getText().toString())) {
					title.setText(webView.getTitle());
				}
				if (webView.getUrl() != null && !webView.getUrl().equals(webinput.getText().toString())) {
					if (!webView.getUrl().equals(Constants.FAILTURE_PAGE)) {
						webinput.setText(webView.getUrl());
					}
				}
				webProgressbar.setProgress(webView.getProgress());
				webgo.setVisibility(View.GONE);
				webstop.setVisibility(View.VISIBLE);
				// At 100 or more, loading is treated as finished and the bar returns to its idle
				// state: progress hidden, go shown, stop hidden.
				if (webView.getProgress() >= 100) {
					webProgressbar.setVisibility(View.INVISIBLE);
					webgo.setVisibility(View.VISIBLE);
					webstop.setVisibility(View.GONE);
				}
				break;
			case ACTION_HIDE_TOPLAYOUT:
				topLayout.setVisibility(View.GONE);
				break;
			case ACTION_SHOW_TOPLAYOUT:
				topLayout.setVisibility(View.VISIBLE);
				break;
			case ACTION_RESET_WEBCUT:
				resetGridView();
				break;
			case ACTION_CLEAR_INSEARCH:
				if (insearchLayout.isShown()) {
					inputMethodManager.hideSoftInputFromWindow(inSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					inSearch.setText("");
					if (webLayout.isShown()) {
						JiWebView curWebView = WebController.getInstance().getCurrentWebView();
						curWebView.findAll("nothing2findbye");
					}
					WebController.getInstance().getCurrentWebView().setFindIsOff();
					insearchLayout.setVisibility(View.GONE);
					webtop.setVisibility(View.VISIBLE);
				}
				// After search closes, the address box is reset to the current page's URL if it
				// differs, unless that URL is the failure page. The cursor is then moved to the
				// start.
				if (webLayout.isShown() && WebController.getInstance().getCurrentWebView().getUrl() != null && !webinput.getText().toString().equals(WebController.getInstance().getCurrentWebView().getUrl()) && !WebController.getInstance().getCurrentWebView().getUrl().equals(Constants.FAILTURE_PAGE)) {
					webinput.setText(WebController.getInstance().getCurrentWebView().getUrl());
				}
				webinput.setSelection(0);
				break;
			case ACTION_DOWN_FINISH:
				final String filepath = intent.getStringExtra("filepath");
				final View updateView = ViewController.inflate(Home.this, R.layout.message_dialog);
				TextView title = (TextView) updateView.findViewById(R.id.title);
				TextView descInfo = (TextView) updateView.findViewById(R.id.info);
				title.setText("是否打开文件？");
				// Shows just the file name, which is the text after the last "/" in the path.
				descInfo.setText("下载完成:" + filepath.substring(filepath.lastIndexOf("/") + 1));
				final Dialog dialog = new Dialog(Home.this, R.style.atwdialog);
				dialog.setContentView(updateView);
				dialog.show();
				ImageButton ok = (ImageButton) updateView.findViewById(R.id.ok);
				ImageButton cancel = (ImageButton) updateView.findViewById(R.id.cancel);
				View.OnClickListener actionListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (v.getId() == R.id.ok) {
							try {
								Uri uri = Uri.fromFile(new File(filepath));
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// The MIME type is guessed from the file name. If no app can open
								// the file, or anything else throws, a toast reports that the file
								// failed to open.
								intent.setDataAndType(uri, URLConnection.guessContentTypeFromName(filepath));
								startActivity(intent);
							} catch (Exception e) {
								ViewController.showToast(Home.this, "文件打开失败。");
							}
						}
					}
				};
				ok.setOnClickListener(actionListener);
				cancel.setOnClickListener(actionListener);
				break;
			case ACTION_ERR_PAGE:
				// The failed address is written into the address box 300 ms later. The failure
				// page's own URL is never written there.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						final String srcurl = intent.getStringExtra("srcurl");
						if (srcurl != null && !srcurl.equals(Constants.FAILTURE_PAGE)) {
							webinput.setText(srcurl);
						}
					}
				}, 300);
				break;
			case ACTION_DO_SEARCH:
				// Text selected on a page is turned into a search URL and opened like a typed
				// search: as page 0 from the grid, or as a new page after the current one.
				String selectionText = intent.getStringExtra("selectionText");
				String search_url = UrlUtils.getSearchUrl(Home.this, selectionText);
				loadWeb(search_url);
				break;
			}
		}
	}
}
