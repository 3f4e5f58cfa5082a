/*
 * Home-page shortcut grid with long-press drag. A long press on an item that has a URL lifts a
 * translucent bitmap copy of it into a WindowManager overlay and hides the real item. Moves then
 * drive the overlay, report entering or leaving the delete button and flip pages at the screen
 * edges, and the drop either swaps items on the same page or reports a cross-page move. Page
 * number, page count and delete-hover state live in the static Configure class, shared with
 * ScrollLayout and the page listener, which must be set before any drag since it is called without
 * a null check.
 */
package com.fenreren.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenreren.jibrowser.Home;
import com.fenreren.jibrowser.R;
import com.fenreren.jibrowser.model.bean.Webcut;

/**
 * 首页快捷方式格子：长按拖动排序、拖到删除按钮删除、拖到屏幕两侧翻页
 */
public class DragGrid extends GridView implements AdapterView.OnItemLongClickListener {

	/**
	 * 拖放全局状态
	 */
	public static class Configure {
		/**
		 * Filled by init; onDrag scales the edge width by this.
		 */
		public static float screenDensity = 1.0f;
		public static int screenWidth = 0;
		public static int screenHeight = 0;
		// 每页格子数
		public static int PAGE_SIZE = 9;
		/**
		 * Upper bound for edge page flips; DragGrid only reads it.
		 */
		public static int countPages = 0;
		/**
		 * Written here on edge flips and by ScrollLayout.pageChanged, so both agree on the visible
		 * page.
		 */
		public static int curentPage = 0;
		// 拖动项是否在删除按钮上
		public static boolean isDelDark = false;
		// 拖动翻页进行中
		public static boolean isChangingPage = false;
		// 拖到删除按钮上放下的项在Home.data中的位置
		public static int removeItem = -1;

		/**
		 * Must run before dragging so the edge width uses the real density.
		 */
		public static void init(Activity context) {
			DisplayMetrics dm = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenDensity = dm.density;
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		}
	}

	/**
	 * pageflag: 0 翻到page页, 1 开始拖动, 2 进入删除按钮, 3 离开删除按钮, 4 拖动结束, 5 放到删除按钮上
	 */
	public interface G_PageListener {
		void page(int pageflag, int page);
	}

	/**
	 * 跨页放下：startPosition 原页内位置, endPosition 新页内位置, count 移动的页数
	 */
	public interface G_ItemChangeListener {
		void change(int startPosition, int endPosition, int count);
	}

	private G_PageListener pageListener;
	private G_ItemChangeListener itemChangeListener;

	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;
	private ImageView dragImageView;
	private View dragItemView;
	private boolean dragging = false;
	private int dragPosition;
	private int startPage;
	// 按下点在格子内的偏移
	private int offsetX, offsetY;
	private int lastX, lastY;
	private boolean inEdge = false;

	public DragGrid(Context context) {
		super(context);
		setOnItemLongClickListener(this);
	}

	public DragGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(this);
	}

	public void setPageListener(G_PageListener pageListener) {
		this.pageListener = pageListener;
	}

	public void setOnItemChangeListener(G_ItemChangeListener itemChangeListener) {
		this.itemChangeListener = itemChangeListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The long-click callback has no touch position, so the down point is kept here for
			// computing offsets.
			lastX = (int) ev.getX();
			lastY = (int) ev.getY();
		}
		// While dragging, every event is intercepted so onTouchEvent receives it.
		return dragging || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			onDrag(x, y);
			break;
		case MotionEvent.ACTION_UP:
			onDrop(x, y);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			// A cancel ends the drag like a drop but with no delete, swap or move.
			pageListener.page(4, Configure.curentPage);
			break;
		}
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Webcut webcut = (Webcut) getAdapter().getItem(position);
		// Returning false leaves the long press unconsumed, so items without a URL cannot be
		// dragged.
		if (webcut.getUrl() == null) {
			return false;
		}
		dragging = true;
		dragPosition = position;
		startPage = Configure.curentPage;
		// 须先离开两侧再进入才翻页
		inEdge = true;
		dragItemView = view;
		// Where the finger sits inside the item, so the overlay keeps the same grip while moving.
		offsetX = lastX - view.getLeft();
		offsetY = lastY - view.getTop();
		// Stops the parent from intercepting, so the drag is not taken over as a page swipe.
		getParent().requestDisallowInterceptTouchEvent(true);
		startDragImage(view);
		view.setVisibility(View.INVISIBLE);
		pageListener.page(1, Configure.curentPage);
		return true;
	}

	// 浮动的拖动图像
	private void startDragImage(View view) {
		// Snapshot of the item's current drawing at its full size.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.TOP | Gravity.LEFT;
		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Not touchable, so touches keep reaching this grid rather than the overlay.
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		windowParams.format = PixelFormat.TRANSLUCENT;
		windowParams.alpha = 0.8f;
		int[] loc = screenLocation(this);
		// Overlay coordinates are screen coordinates: grid's screen origin plus the item's offset
		// inside the grid.
		windowParams.x = loc[0] + view.getLeft();
		windowParams.y = loc[1] + view.getTop();
		dragImageView = new ImageView(getContext());
		dragImageView.setImageBitmap(bitmap);
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(dragImageView, windowParams);
	}

	private void onDrag(int x, int y) {
		int[] loc = screenLocation(this);
		int sx = loc[0] + x;
		int sy = loc[1] + y;
		windowParams.x = sx - offsetX;
		windowParams.y = sy - offsetY;
		windowManager.updateViewLayout(dragImageView, windowParams);
		// 删除按钮
		boolean overDelete = deleteRect().contains(sx, sy);
		// DragGrid only reads isDelDark and reports transitions; the listener is what changes it,
		// otherwise flags 2 and 3 repeat on every move.
		if (overDelete && !Configure.isDelDark) {
			pageListener.page(2, Configure.curentPage);
		} else if (!overDelete && Configure.isDelDark) {
			pageListener.page(3, Configure.curentPage);
		}
		// 两侧翻页
		View frame = (View) getParent();
		int fx = sx - screenLocation(frame)[0];
		// Edge width of 20 dp; at density 2.0 that is 40 px on each side of the parent frame.
		int edge = (int) (20 * Configure.screenDensity);
		boolean left = fx < edge;
		boolean right = fx > frame.getWidth() - edge;
		// isChangingPage is set here but never cleared in this class; while it stays true no
		// further edge flip happens.
		if ((left || right) && !inEdge && !Configure.isChangingPage) {
			int page = Configure.curentPage + (left ? -1 : 1);
			if (page >= 0 && page < Configure.countPages) {
				Configure.isChangingPage = true;
				Configure.curentPage = page;
				pageListener.page(0, page);
			}
		}
		// Updated after the check, so the finger must leave the edge and come back before another
		// flip.
		inEdge = left || right;
	}

	private void onDrop(int x, int y) {
		int[] loc = screenLocation(this);
		int sx = loc[0] + x;
		int sy = loc[1] + y;
		stopDrag();
		if (Configure.isDelDark) {
			// Position across all pages: start page 1, PAGE_SIZE 9, position 2 gives 11.
			Configure.removeItem = startPage * Configure.PAGE_SIZE + dragPosition;
			pageListener.page(5, Configure.curentPage);
			return;
		}
		pageListener.page(4, Configure.curentPage);
		// Signed page distance; negative when the drop lands on an earlier page.
		int count = Configure.curentPage - startPage;
		if (count == 0) {
			int endPosition = pointToPosition(x, y);
			if (endPosition != INVALID_POSITION) {
				((Home.DateAdapter) getAdapter()).exchange(dragPosition, endPosition);
			}
		} else {
			// 放在新页中同一位置的格子上
			ViewGroup frame = (ViewGroup) getParent();
			// Expects the parent's children to be one grid per page, indexed by page number.
			DragGrid target = (DragGrid) frame.getChildAt(Configure.curentPage);
			int[] floc = screenLocation(frame);
			// Frame-relative coordinates are used as the target grid's own coordinates.
			int endPosition = target.pointToPosition(sx - floc[0], sy - floc[1]);
			if (endPosition == INVALID_POSITION) {
				// Dropped outside any cell: the item goes to the last cell of the target page.
				endPosition = target.getCount() - 1;
			}
			itemChangeListener.change(dragPosition, endPosition, count);
		}
	}

	private void stopDrag() {
		dragging = false;
		// Removes the overlay and shows the hidden original again; called before any drop
		// handling.
		windowManager.removeView(dragImageView);
		dragImageView = null;
		dragItemView.setVisibility(View.VISIBLE);
		dragItemView = null;
	}

	// Home底部删除按钮的屏幕区域
	private Rect deleteRect() {
		Rect rect = new Rect();
		View delete = getRootView().findViewById(R.id.idelete);
		// When the button is hidden the rectangle stays empty, so contains() is false and no
		// delete hover is reported.
		if (delete.isShown()) {
			int[] loc = screenLocation(delete);
			rect.set(loc[0], loc[1], loc[0] + delete.getWidth(), loc[1] + delete.getHeight());
		}
		return rect;
	}

	private static int[] screenLocation(View view) {
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		return loc;
	}
}
