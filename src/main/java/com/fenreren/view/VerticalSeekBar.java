/*
 * SeekBar turned upright. Measurement and size changes are passed to SeekBar with width and height
 * swapped, and drawing is rotated a quarter turn, so the stock horizontal bar appears vertical.
 * Touches are handled here instead, mapping the finger's y to progress. The listener is kept
 * locally because this class raises the start and stop tracking calls itself.
 */
package com.fenreren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 竖直的拖动条，底部为0，顶部为最大值
 */
public class VerticalSeekBar extends SeekBar {

	private OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// SeekBar sizes its track for a horizontal bar, so it receives height as width.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// Swaps the measured result back so the view occupies a tall area.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		// Rotating -90 then shifting by the height makes the horizontal drawing run from bottom to
		// top.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Reapplies the swapped size so the thumb is repositioned for the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (listener != null) {
				listener.onStartTrackingTouch(this);
			}
			setPressed(true);
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			trackTouch(event);
			setPressed(false);
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	private void trackTouch(MotionEvent event) {
		// Touch area height without padding; nothing happens before layout gives it a height.
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (height <= 0) {
			return;
		}
		float y = Math.max(0, Math.min(height, event.getY() - getPaddingTop()));
		// Top edge gives max, bottom gives 0: max 100, height 200, y 50 gives 100 - 25 = 75.
		setProgress(getMax() - (int) (getMax() * y / height));
	}
}
