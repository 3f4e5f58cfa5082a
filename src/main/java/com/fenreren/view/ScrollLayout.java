/*
 * Horizontal pager that lays its children side by side, each the full size of the layout, and
 * moves between them by scrolling. Intercepted drags past touch slop scroll with the finger; on
 * release, a fling past 600 px/s or the nearest page picks the target. snapToScreen then animates
 * there with a Scroller driven by a posted runnable. pageChanged keeps
 * DragGrid.Configure.curentPage equal to the chosen page, and WebScrollLayout overrides pageWidth
 * and pageChanged to change this.
 */
package com.fenreren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分屏布局（首页快捷方式分页），左右滑动切换
 */
public class ScrollLayout extends ViewGroup {

	public interface PageListener {
		void page(int page);
	}

	private static final int SNAP_VELOCITY = 600;

	protected Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	protected int mCurScreen;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mDownX;
	private boolean mDragging = false;
	private PageListener pageListener;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPageListener(PageListener pageListener) {
		this.pageListener = pageListener;
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Every child is forced to exactly the layout's measured width and height.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	// 每屏宽度
	protected int pageWidth() {
		return getWidth();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i spans i*width to (i+1)*width, so page n starts at scroll x n*width.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Skipped while animating so a relayout does not jump over a running snap.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	public void snapToScreen(int whichScreen) {
		// Clamped into 0..childCount-1; with no children this gives 0 after max.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * pageWidth() - getScrollX();
		if (delta != 0) {
			// Duration in ms equals the distance in px: 480 px takes 480 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
			// Avoids two step chains running at once when a snap starts mid-animation.
			removeCallbacks(scrollStep);
			postOnAnimation(scrollStep);
		}
		// Current page and listener are updated at once, before the animation finishes.
		mCurScreen = whichScreen;
		pageChanged(whichScreen);
	}

	// 首页分页：同步拖放的当前页并通知
	protected void pageChanged(int page) {
		DragGrid.Configure.curentPage = page;
		if (pageListener != null) {
			pageListener.page(page);
		}
	}

	// 每帧推进一步滑动
	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			// Runs again each frame until the Scroller reports it has finished.
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				postOnAnimation(this);
			}
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = mDownX = ev.getX();
			// A touch during a running snap is taken over immediately so the user can catch the
			// page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		// True steals the gesture from children; later events then go to onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		// The down event was already recorded by onInterceptTouchEvent, so it is not added twice.
		if (ev.getAction() != MotionEvent.ACTION_DOWN) {
			mVelocityTracker.addMovement(ev);
		}
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Finger moving right gives a negative delta, scrolling toward earlier pages.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity in pixels per second, the unit SNAP_VELOCITY uses.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Positive velocity is a rightward fling, which shows the previous page.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				int width = pageWidth();
				// Nearest page by rounding: width 480, scrollX 700 gives (700+240)/480 = 1;
				// scrollX 730 gives 2.
				snapToScreen(width > 0 ? (getScrollX() + width / 2) / width : mCurScreen);
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}
}
