/*
 * ScrollLayout variant for open web pages, one page per child. It reports page changes to its own
 * listener instead of DragGrid.Configure. It falls back to the screen width from WebConfigure
 * while the layout has no width, can jump to a page without animation, and can turn off finger
 * swiping entirely.
 */
package com.fenreren.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

/**
 * 网页分屏布局，每屏一个打开的网页，顺序同WebController
 */
public class WebScrollLayout extends ScrollLayout {

	/**
	 * Separate from ScrollLayout.PageListener, so listeners set here are not the base class's.
	 */
	public interface PageListener {
		void page(int page);
	}

	/**
	 * 屏幕参数，布局尚未测量时用作每屏宽度
	 */
	public static class WebConfigure {
		public static int screenWidth = 0;

		/**
		 * Must run before any snap or skip that happens before layout, or the fallback width is 0.
		 */
		public static void init(Activity context) {
			DisplayMetrics dm = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;
		}
	}

	private PageListener pageListener;
	private boolean scallable = true;

	public WebScrollLayout(Context context) {
		super(context);
	}

	public WebScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageListener(PageListener pageListener) {
		this.pageListener = pageListener;
	}

	// 是否允许手指滑动切换
	public void setScallable(boolean scallable) {
		this.scallable = scallable;
	}

	@Override
	protected int pageWidth() {
		// Before measurement getWidth() is 0, so page offsets would all be 0 without this
		// fallback.
		return getWidth() > 0 ? getWidth() : WebConfigure.screenWidth;
	}

	@Override
	protected void pageChanged(int page) {
		// Replaces the base behavior, so DragGrid.Configure.curentPage is not changed by web page
		// switches.
		if (pageListener != null) {
			pageListener.page(page);
		}
	}

	// 直接跳到某屏，无滑动
	public void skipToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// Stops any running snap, then jumps straight to the page without notifying the listener.
		mScroller.abortAnimation();
		mCurScreen = whichScreen;
		scrollTo(whichScreen * pageWidth(), 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When swiping is off, touches are neither intercepted nor handled, so they pass to the
		// children.
		return scallable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scallable && super.onTouchEvent(ev);
	}
}
