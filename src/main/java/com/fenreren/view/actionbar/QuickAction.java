/*
 * Builds a horizontal popup menu from ActionItem entries and shows it beside a screen rectangle,
 * with an arrow pointing at that rectangle. The constructor inflates the layout once and wraps it
 * in a focusable PopupWindow that also reacts to outside touches. addActionItem appends one
 * inflated cell per item to the track. show measures the content, places the window above the
 * rectangle when it fits there and below otherwise, then lines the visible arrow up with the
 * rectangle's centre. A tap on a cell reports its position and the item's action id to the
 * listener, then dismisses the window.
 */
package com.fenreren.view.actionbar;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenreren.jibrowser.R;

/**
 * 横向快捷菜单，以箭头指向锚点区域弹出
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context context;
	private PopupWindow window;
	private View rootView;
	private ViewGroup track;
	private ImageView arrowUp;
	private ImageView arrowDown;
	private OnActionItemClickListener listener;
	/**
	 * Index the next added cell gets, used both as its slot in the track and as the position
	 * reported on tap; it only ever grows.
	 */
	private int childPos = 0;

	public QuickAction(Context context) {
		this.context = context;
		rootView = LayoutInflater.from(context).inflate(R.layout.popup_horizontal, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		track = (ViewGroup) rootView.findViewById(R.id.tracks);
		arrowUp = (ImageView) rootView.findViewById(R.id.arrow_up);
		arrowDown = (ImageView) rootView.findViewById(R.id.arrow_down);
		window = new PopupWindow(context);
		window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		// PopupWindow needs a background drawable to react to outside touches; a colour of 0 is
		// fully transparent.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setContentView(rootView);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void addActionItem(final ActionItem action) {
		// Inflated with the track as parent but not attached, so the item layout's parameters
		// apply; it is attached below at its position.
		View container = LayoutInflater.from(context).inflate(R.layout.action_item_horizontal, track, false);
		ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		TextView text = (TextView) container.findViewById(R.id.tv_title);
		if (action.getIcon() != null) {
			img.setImageDrawable(action.getIcon());
		} else {
			img.setVisibility(View.GONE);
		}
		if (action.getTitle() != null) {
			text.setText(action.getTitle());
		} else {
			text.setVisibility(View.GONE);
		}
		// Captured now: reading childPos inside the click handler would give the item count at tap
		// time instead.
		final int pos = childPos;
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				// Dismisses even with no listener set, so every tap closes the menu.
				dismiss();
			}
		});
		track.addView(container, childPos);
		childPos++;
	}

	/**
	 * 在anchor内的where区域上方弹出，上方放不下时在下方
	 */
	public void show(View anchor, Rect where) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// where is relative to the anchor, so it is shifted to screen coordinates; an anchor at
		// (100,300) with where (10,0,50,40) gives (110,300,150,340).
		Rect anchorRect = new Rect(location[0] + where.left, location[1] + where.top, location[0] + where.right, location[1] + where.bottom);

		rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int rootWidth = rootView.getMeasuredWidth();
		int rootHeight = rootView.getMeasuredHeight();
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

		// Centres the popup on the rectangle, clamped to the screen: with centreX 130, width 200
		// and screen 480, 130-100=30 stays 30; with centreX 460 it gives 360, clamped to 280.
		int xPos = Math.max(0, Math.min(anchorRect.centerX() - rootWidth / 2, screenWidth - rootWidth));
		// Goes above only when the space above the rectangle is strictly larger than the popup's
		// measured height.
		boolean onTop = anchorRect.top > rootHeight;
		int yPos = onTop ? anchorRect.top - rootHeight : anchorRect.bottom;

		ImageView showArrow = onTop ? arrowDown : arrowUp;
		ImageView hideArrow = onTop ? arrowUp : arrowDown;
		int arrowWidth = showArrow.getMeasuredWidth();
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
		// Arrow offset inside the popup so it points at the rectangle's centre: centreX 130, xPos
		// 30 and arrow width 20 give a left margin of 90; never negative.
		param.leftMargin = Math.max(0, anchorRect.centerX() - xPos - arrowWidth / 2);
		showArrow.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the hidden arrow's space, so the shown height stays the
		// one measured above.
		hideArrow.setVisibility(View.INVISIBLE);

		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	public void dismiss() {
		window.dismiss();
	}
}
