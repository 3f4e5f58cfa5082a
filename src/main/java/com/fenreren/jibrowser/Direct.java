/*
 * Guide screen that pages through the five drawables in images inside an AtwViewPager, with a row
 * of dot indicators under it. onCreate builds one blank ImageView per image and one dot per page;
 * the adapter sets each page's drawable when the pager first asks for it; the page-change listener
 * recolours the dots. On the last page the "iknow" button is shown and the dots are hidden, and
 * tapping the button pops this activity from the ActivityManager stack.
 */
package com.fenreren.jibrowser;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.fenreren.atwpub.view.AtwViewPager;
import com.fenreren.ctrl.ActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Direct extends Activity implements View.OnClickListener
{
	private ImageButton iknow;
	private AtwViewPager viewFlow;

	// 引导页图片资源
	private static final Integer[] images = {
			R.drawable.direct1,
			R.drawable.direct2,
			R.drawable.direct3,
			R.drawable.direct4,
			R.drawable.direct5 };

	/**
	 * Holds one ImageView per page in page order; getCount and the number of dots both come from
	 * its size, so it must hold images.length entries.
	 */
	private ArrayList<ImageView> pagers;
	private ImageView[] views;
	private ImageView[] indics;
	private ViewGroup indic;

	private ContentPagerAdapter viewFlowImageAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.direct);
		// The activity is pushed onto the ActivityManager stack; the iknow button later calls
		// popActivity on the same manager.
		ActivityManager.getScreenManager().pushActivity(this);
		viewFlow = (AtwViewPager) findViewById(R.id.viewflow);
		viewFlowImageAdapter = new ContentPagerAdapter();
		viewFlow.setAdapter(viewFlowImageAdapter);
		viewFlow.setOnPageChangeListener(new ContentPageChangeListener());
		pagers = new ArrayList<ImageView>();
		views = new ImageView[images.length];
		// Runs images.length times (five) and creates blank views; each drawable is assigned only
		// in instantiateItem.
		for (ImageView imv : views)
		{
			ImageView iv = new ImageView(Direct.this);
			pagers.add(iv);
		}
		indic = (ViewGroup) findViewById(R.id.viewflowindic);
		indics = new ImageView[pagers.size()];
		for (int i = 0; i < pagers.size(); i++)
		{
			ImageView imageView = new ImageView(this);
			indics[i] = imageView;
			// Page 0 is the page shown first, so its dot starts red and every other dot starts
			// white.
			if (i == 0)
			{
				indics[i].setBackgroundResource(R.drawable.atw_reddot);
			}
			else
			{
				indics[i].setBackgroundResource(R.drawable.atw_whitedot);
			}

			// Dots are added in page order, so child i of the indicator container matches page i,
			// which onPageSelected relies on.
			indic.addView(indics[i]);
		}

		iknow = (ImageButton) findViewById(R.id.iknow);
		iknow.setOnClickListener(Direct.this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.iknow:
				ActivityManager.getScreenManager().popActivity();
				break;
		}
	}

	class ContentPagerAdapter extends PagerAdapter
	{
		private Map<Integer, ImageView> viewMap = new HashMap<Integer, ImageView>();

		@Override
		public int getCount()
		{
			return pagers.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page view itself as its key object, so an identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// The PagerAdapter default returns POSITION_UNCHANGED, so notifyDataSetChanged never
			// forces pages to be recreated.
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView(pagers.get(position));
		}

		@Override
		public Object instantiateItem(View view, int position)
		{
			// The pre-built view for position gets the drawable at the same index of images, is
			// attached to the pager, and is returned as the page key.
			ImageView cacheLayout = viewMap.get(position);

			if (cacheLayout == null)
			{
				cacheLayout = pagers.get(position);
				cacheLayout.setImageResource(images[position]);
			}
			else
			{
				viewMap.put(position, cacheLayout);
			}

			((ViewPager) view).addView(cacheLayout);
			return cacheLayout;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{

		}

		@Override
		public Parcelable saveState()
		{
			// Returning null means no pager state survives recreation; the pager starts again from
			// page 0.
			return null;
		}

		@Override
		public void startUpdate(View container)
		{

		}

		@Override
		public void finishUpdate(View container)
		{

		}

	}

	class ContentPageChangeListener implements ViewPager.OnPageChangeListener
	{

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{

		}

		@Override
		public void onPageSelected(int position)
		{

			// Marks the selected dot red and every other dot white; for example, with five dots
			// and position 2, dot 2 turns red and dots 0, 1, 3 and 4 turn white.
			for (int i = 0; i < indics.length; i++)
			{
				indics[position].setBackgroundResource(R.drawable.atw_reddot);

				if (position != i)
				{
					indics[i].setBackgroundResource(R.drawable.atw_whitedot);
				}
			}
			// With five pages the last index is 4: on that page the button appears and the dots
			// are hidden, and on any earlier page the dots return and the button is hidden.
			if (position == indics.length - 1)
			{
				iknow.setVisibility(View.VISIBLE);
				indic.setVisibility(View.GONE);
			}
			else
			{
				iknow.setVisibility(View.GONE);
				indic.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{

		}

	}

}
