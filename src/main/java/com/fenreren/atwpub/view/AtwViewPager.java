/*
 * A ViewPager subclass that adds no behaviour; its two constructors let it be created in code or
 * inflated from a layout.
 */
package com.fenreren.atwpub.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 引导页的ViewPager
 */
public class AtwViewPager extends ViewPager {

	public AtwViewPager(Context context) {
		super(context);
	}

	public AtwViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
