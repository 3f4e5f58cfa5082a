/*
 * Gallery that tilts each child around its vertical axis and pushes it back in depth according to
 * its distance from the gallery's center. A child one full width away turns the maximum 50 degrees
 * and recedes 120 camera units; the centered child stays flat.
 */
package com.fenreren.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * 立体画廊：偏离中心的项向两侧转开并后退
 */
@SuppressWarnings("deprecation")
public class GalleryFlow extends Gallery {

	private static final int MAX_ROTATION = 50;
	private static final int MAX_ZOOM = -120;

	private Camera camera = new Camera();

	public GalleryFlow(Context context) {
		super(context);
		// Without this, Gallery never calls getChildStaticTransformation.
		setStaticTransformationsEnabled(true);
	}

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		int childCenter = child.getLeft() + child.getWidth() / 2;
		int childWidth = child.getWidth();
		float rotation = 0;
		// Example: center 300, child center 200, width 100 gives (100/100)*50 = 50 degrees;
		// children further away are clamped to 50.
		if (childWidth > 0 && childCenter != center) {
			rotation = Math.max(-MAX_ROTATION, Math.min(MAX_ROTATION, (float) (center - childCenter) / childWidth * MAX_ROTATION));
		}
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		camera.save();
		// Depth grows with the tilt: 25 degrees moves the child back 120*25/50 = 60 units.
		camera.translate(0, 0, -MAX_ZOOM * Math.abs(rotation) / MAX_ROTATION);
		camera.rotateY(rotation);
		camera.getMatrix(matrix);
		camera.restore();
		// Pre and post translations make the rotation turn around the child's center, not its
		// top-left corner.
		matrix.preTranslate(-childWidth / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(childWidth / 2f, child.getHeight() / 2f);
		return true;
	}
}
