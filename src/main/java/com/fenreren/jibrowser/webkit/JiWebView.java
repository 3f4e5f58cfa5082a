/*
 * A WebView subclass that sets its own options and acts as its own touch, download and
 * context-menu listener, adding a popup menu for selected text. A long press on plain text sets
 * selectionMode and removes the chrome client. The next touch-up reads the page selection through
 * JavaScript and either shows a copy, share and search popup or leaves selection mode. Touches
 * also send broadcasts to Home to show or hide the top layout. Pause and resume call WebView
 * methods found once by reflection, which all instances share.
 */
package com.fenreren.jibrowser.webkit;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.fenreren.jibrowser.Home;
import com.fenreren.jibrowser.R;
import com.fenreren.jibrowser.Share;
import com.fenreren.jibrowser.download.DownloadHelper;
import com.fenreren.jibrowser.utils.Util;
import com.fenreren.view.actionbar.ActionItem;
import com.fenreren.view.actionbar.QuickAction;

import org.json.JSONTokener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JiWebView extends WebView implements View.OnTouchListener,DownloadListener,View.OnCreateContextMenuListener{

	/**
	 * Set after the first lookup so later instances skip reflection; with the two Method fields it
	 * is static state shared by every JiWebView.
	 */
	private static boolean mBoMethodsLoaded = false;
	private static Method mOnPauseMethod = null;
	private static Method mOnResumeMethod = null;
	public static final int DEFAULT_SCALE = 1;
	private QuickAction mContextMenu;
	private boolean selectionMode=false;//是否是文本选择模式
	private JiWebChromeClient jiWebChromeClient;
	/**
	 * Last selection read on touch-up; the popup's copy, share and search actions use this stored
	 * value.
	 */
	private String selectionText="";
	/**
	 * Time of the last ACTION_DOWN; a press of 1000 ms or more lets the popup show even when the
	 * selection has not changed.
	 */
	private long touchTime=0;
	private int upX = 0, upY = 0;
	public JiWebView(Context context) {
		super(context);
		loadMethods();
		initializeOptions();
	}

	public JiWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadMethods();
		initializeOptions();
	}

	public JiWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadMethods();
		initializeOptions();
	}

	public void initializeOptions() {
		this.requestFocus();
		WebSettings settings = this.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(false);

		settings.setSaveFormData(true);
		settings.setSavePassword(false);

		settings.setDomStorageEnabled(true);
		settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

		// Images are blocked here and unblocked by JiWebViewClient.onPageFinished once a page has
		// loaded.
		settings.setBlockNetworkImage(true);

		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(false);

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		if (android.os.Build.VERSION.SDK_INT <= 7) {
			settings.setPluginsEnabled(true);
		} else {
			settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		}
		// Runs after the SDK branch, so the plugin state finally set is ON.
		settings.setPluginState(WebSettings.PluginState.ON);

		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(false);

		settings.setSupportMultipleWindows(true);

		this.setLongClickable(true);
		this.setScrollbarFadingEnabled(true);
		this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		this.setDrawingCacheEnabled(true);

		// Enables the app cache that was disabled above; this later call is the one in effect.
		settings.setAppCacheEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);

		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);

		// set white background color
		this.setBackgroundColor(0xffffffff);
		this.setHapticFeedbackEnabled(true);
	}

	/**
	 * Calls WebView.onPause through reflection when loadMethods found it; if the lookup failed
	 * this does nothing, and invocation errors are only logged.
	 */
	public void doOnPause() {
		if (mOnPauseMethod != null) {
			Object mInvArgs[] = {};
			try {
				mOnPauseMethod.invoke(this, mInvArgs);
			} catch (IllegalArgumentException e) {
				Log.e("ZircoWebView", "doOnPause(): " + e.getMessage());
			} catch (IllegalAccessException e) {
				Log.e("ZircoWebView", "doOnPause(): " + e.getMessage());
			} catch (InvocationTargetException e) {
				Log.e("ZircoWebView", "doOnPause(): " + e.getMessage());
			}
		}
	}

	/**
	 * Same pattern as doOnPause, for onResume.
	 */
	public void doOnResume() {
		if (mOnResumeMethod != null) {
			Object mInvArgs[] = {};
			try {
				mOnResumeMethod.invoke(this, mInvArgs);
			} catch (IllegalArgumentException e) {
				Log.e("ZircoWebView", "doOnResume(): " + e.getMessage());
			} catch (IllegalAccessException e) {
				Log.e("ZircoWebView", "doOnResume(): " + e.getMessage());
			} catch (InvocationTargetException e) {
				Log.e("ZircoWebView", "doOnResume(): " + e.getMessage());
			}
		}
	}



	/**
	 * Every constructor calls this. Clients and listeners are installed for each instance, but
	 * onPause and onResume are resolved only for the first instance; a failed lookup leaves both
	 * null for the rest of the process.
	 */
	private void loadMethods() {
		this.setWebViewClient(new JiWebViewClient(this));
		jiWebChromeClient=new JiWebChromeClient();
		setChromeClient();
		this.setOnTouchListener(this);
		this.setDownloadListener(this);
		this.setOnCreateContextMenuListener(this);

		if (!mBoMethodsLoaded) {
			final Class<?>[] mEmptySignature = {};
			try {
				mOnPauseMethod = WebView.class.getMethod("onPause",
						mEmptySignature);
				mOnResumeMethod = WebView.class.getMethod("onResume",
						mEmptySignature);
			} catch (SecurityException e) {
				Log.e("ZircoWebView", "loadMethods(): " + e.getMessage());
				mOnPauseMethod = null;
				mOnResumeMethod = null;
			} catch (NoSuchMethodException e) {
				Log.e("ZircoWebView", "loadMethods(): " + e.getMessage());
				mOnPauseMethod = null;
				mOnResumeMethod = null;
			}
			mBoMethodsLoaded = true;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN tells Home to clear its in-search state, records touchTime and closes any
		// open selection popup, ignoring dismiss errors.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Intent intent=new Intent();
			intent.setAction(Home.HOMEACTION_RECEIVER);
			intent.setPackage(v.getContext().getPackageName());
			intent.putExtra(Home.ACTION_TYPE, Home.ACTION_CLEAR_INSEARCH);
			v.getContext().sendBroadcast(intent);
				
			touchTime=System.currentTimeMillis();
			if (mContextMenu != null) {
				try {
					mContextMenu.dismiss();
				} catch (Exception e) {
				}
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Intent intent=new Intent();
			intent.setAction(Home.HOMEACTION_RECEIVER);
			intent.setPackage(v.getContext().getPackageName());
			// A scroll offset of 30 or less tells Home to show the top layout, anything larger to
			// hide it; for example, scrollY 31 hides it.
			if(this.getScrollY()<=30){
				intent.putExtra(Home.ACTION_TYPE, Home.ACTION_SHOW_TOPLAYOUT);
			}else{
				intent.putExtra(Home.ACTION_TYPE, Home.ACTION_HIDE_TOPLAYOUT);
			}
			v.getContext().sendBroadcast(intent);
			
			upX = (int) event.getX();
			upY = (int) event.getY();
			if (selectionMode) {
				final long upTime=System.currentTimeMillis();
				// The script result arrives later as a JSON literal, so everything below runs in
				// the callback and reads the fields as they are at that time.
				evaluateJavascript("window.getSelection().toString()", new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
				String selection=getSelectionText(value);
				// The popup shows when a non-empty selection differs from the last one, or when
				// the press lasted at least 1000 ms. A short tap with an empty or unchanged
				// selection ends selection mode and restores the chrome client; for example, the
				// same text with a 200 ms tap ends it. A long press with an empty selection
				// neither shows the popup nor leaves selection mode.
				if ((!selection.equals("")&&!selectionText.equals(selection))||(upTime-touchTime)>=1000){
					if (!selection.equals("")) {
						float scale = Util.getDensityIndependentValue(
								getScale(), getContext());
						// The anchor is a 20 by 10 box centred on the touch point, converted by
						// density and then multiplied by the page scale; for upX 100 the
						// horizontal edges start from 90 and 110.
						Rect displayRect = new Rect();
						displayRect.left = (int) (Util
								.getDensityDependentValue(upX - 10,
										getContext()) * scale);
						displayRect.top = (int) (Util
								.getDensityDependentValue(upY - 5,
										getContext()) * scale);
						displayRect.right = (int) (Util
								.getDensityDependentValue(upX + 10,
										getContext()) * scale);
						displayRect
						.bottom = (int) (Util.getDensityDependentValue(
								upY + 5, getContext()) * scale);
						showContextMenu(displayRect);
					}
				}else{
					selectionMode=false;
					setChromeClient();
					if (mContextMenu != null) {
						try {
							mContextMenu.dismiss();
						} catch (Exception e) {
						}
					}
				}
				// Stored after the decision, so the next touch-up compares against this selection.
				selectionText=selection;
				}
				});
			}
		}
		// Returning false lets the WebView still handle the touch itself.
		return false;
	}

	private void showContextMenu(Rect displayRect) {
		// A box with no positive width shows nothing.
		if (displayRect.right > displayRect.left) {
			ActionItem copyItem = new ActionItem();
			copyItem.setTitle("复制");
			copyItem.setActionId(1);
			copyItem
					.setIcon(getResources().getDrawable(R.drawable.menu_copy));
			ActionItem shareItem = new ActionItem();
			shareItem.setTitle("转发");
			shareItem.setActionId(2);
			shareItem.setIcon(getResources().getDrawable(R.drawable.menu_share));
			ActionItem searchItem = new ActionItem();
			searchItem.setTitle("搜索");
			searchItem.setActionId(3);
			searchItem.setIcon(getResources().getDrawable(R.drawable.menu_search));
			
			mContextMenu = new QuickAction(getContext());
			mContextMenu.addActionItem(copyItem);
			mContextMenu.addActionItem(shareItem);
			mContextMenu.addActionItem(searchItem);
			mContextMenu
					.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

						@Override
						public void onItemClick(QuickAction source, int pos,
								int actionId) {
							// Action ids 1, 2 and 3 set above map to copy, share through the Share
							// activity, and a search broadcast to Home; each uses the stored
							// selectionText.
							switch (actionId) {
							case 1:
								copySelectionText();
								break;
							case 2:
								Intent shareIntent=new Intent(getContext(), Share.class);
								shareIntent.putExtra("shareText", selectionText);
								getContext().startActivity(shareIntent);
								break;
							case 3:
								Intent intent=new Intent();
								intent.setAction(Home.HOMEACTION_RECEIVER);
								intent.setPackage(getContext().getPackageName());
								intent.putExtra(Home.ACTION_TYPE, Home.ACTION_DO_SEARCH);
								intent.putExtra("selectionText", selectionText);
								getContext().sendBroadcast(intent);
							default:
								break;
							}
							// Any item tap ends selection mode and reinstalls the chrome client
							// that the long press removed.
							selectionMode=false;
							setChromeClient();
						}
					});
			mContextMenu.show(this, displayRect);
		}
	}
	
	public void setScale(int scale){
		// scale is a percentage offset from 100%: 20 gives zoom 1.2, 0 gives 1.0 and -50 gives
		// 0.5. The zoom is applied to the page body through a javascript: URL, so it affects only
		// the document currently loaded.
		double s=1+scale/100.0;
	    this.loadUrl("javascript:(function(){document.body.style.zoom="+s+";})()");
	}

	/**
	 * Reinstalls the single JiWebChromeClient created in loadMethods; removeChromeClient below
	 * detaches it while text is being selected.
	 */
	public void setChromeClient(){
		this.setWebChromeClient(jiWebChromeClient);
	}
	public void removeChromeClient(){
		this.setWebChromeClient(null);
	}
	public void setFindIsOn(){
		Method[] methods;
		try {
			// Searches WebView's declared methods by name and invokes the first one named
			// setFindIsUp with true. If none exists nothing happens, and reflection errors are
			// only logged.
			methods = WebView.class.getDeclaredMethods();
			for (Method m : methods) {
				if (m.getName().equals("setFindIsUp")) {
					m.setAccessible(true);
					m.invoke(this, true);
					return;
				}
			}
		} catch (Exception e) {
			Log.e("ZircoWebView", "loadMethods(): " + e.getMessage());
		}
	}
	public void setFindIsOff(){
		Method[] methods;
		try {
			// Same lookup as setFindIsOn, passing false.
			methods = WebView.class.getDeclaredMethods();
			for (Method m : methods) {
				if (m.getName().equals("setFindIsUp")) {
					m.setAccessible(true);
					m.invoke(this, false);
					return;
				}
			}
		} catch (Exception e) {
			Log.e("ZircoWebView", "loadMethods(): " + e.getMessage());
		}
	}
	private synchronized void copySelectionText() {
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// Copies the stored selectionText; the page is not read again here.
		clipboard.setPrimaryClip(ClipData.newPlainText(null, selectionText));
	}

	/**
	 * 网页返回的选中文本是JSON字符串，去掉引号与转义；无选中时为""
	 */
	private static String getSelectionText(String value) {
		// A result such as "a\nb", with its quotes and escape, decodes to a, a newline and b. A
		// null literal parses to a non-String value and gives "", as does unparseable input.
		try {
			Object selection = new JSONTokener(value).nextValue();
			return selection instanceof String ? (String) selection : "";
		} catch (Exception e) {
			return "";
		}
	}
	@Override
	public void onDownloadStart(final String url, final String userAgent,
			final String contentDisposition, final String mimetype,
			final long contentLength) {
		// The Handler is bound to the calling thread's looper, so the download starts after this
		// callback returns and the toast appears first.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				// Only a Content-Disposition that begins with "attachment", in any letter case,
				// gets a file name guessed from the URL, the header and the MIME type; otherwise
				// DownloadHelper receives null as the name.
				if (contentDisposition != null
						&& contentDisposition.regionMatches(true, 0,
								"attachment", 0, 10)) {
					String name = URLUtil.guessFileName(url, contentDisposition,
							mimetype);
					DownloadHelper.startDownloadItem(getContext(), url, name);
					
				} else {
					DownloadHelper.startDownloadItem(getContext(), url, null);
				}
			}
		});
		Toast.makeText(this.getContext(), "开始下载任务", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The cast relies on v being a JiWebView; loadMethods registers this listener on the view
		// itself.
		final HitTestResult result = ((JiWebView) v).getHitTestResult();
		switch (result.getType()) {
		// A long press where the hit type is UNKNOWN_TYPE, such as plain text, starts selection
		// mode; other hit types are ignored here.
		case HitTestResult.UNKNOWN_TYPE:
			selectionMode=true;
			removeChromeClient();
			break;
		}
	}
}
