/*
 * Shows saved webpage snapshots from the DAO as a thumbnail gallery and lets the user open one,
 * delete one or clear them all. onCreate wires up the gallery and starts LoadAsync, which fills
 * spaceList in the background and then shows the gallery in place of the progress bar. spaceList
 * is the in-memory copy that the adapter, the title updates and the delete handlers all index by
 * gallery position. Each delete updates both the list and the database. Tapping a snapshot returns
 * its URL to the caller with one of two result codes, chosen by the ADD intent extra, and then
 * pops the screen.
 */
package com.fenreren.jibrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenreren.ctrl.ActivityManager;
import com.fenreren.ctrl.ViewController;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.model.bean.Webspace;
import com.fenreren.jibrowser.utils.Util;
import com.fenreren.view.GalleryFlow;
import com.fenreren.view.MarqueeTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 网页快照空间轴Activity类.
 * 
 * 
 */
public class SpaceLine extends Activity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener
{
	private MarqueeTextView pageTitle;
	private ImageButton back;
	private ImageButton delAll;
	private GalleryFlow spaceGallery;
	private List<Webspace> spaceList;
	private SpaceGalleryAdapter spaceGalleryAdapter;
	private ProgressBar waiting;
	/**
	 * Set when the intent carries "ADD" equal to Home.FROM_SPACELINE. It selects which result code
	 * and extra onItemClick returns.
	 */
	private boolean addmode =false;

	/**
	 * Result codes set by onItemClick: 6 goes with the addUrl extra in add mode, and 7 goes with
	 * showUrl otherwise.
	 */
	public static final int ADD_FROM_SPACELINE = 6;
	public static final int SHOW_FROM_SPACELINE = 7;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spaceline);
		ActivityManager.getScreenManager().pushActivity(this);
		Util.setBrightness(this, DAOHelper.getConfigPreference(this).getScreenLight());

		// Converts a spacing of 12 dp to pixels; for example, at density 2.0 it becomes 24 px.
		float scale = getResources().getDisplayMetrics().density;
		spaceGallery = (GalleryFlow) findViewById(R.id.spaceGallery);
		spaceGallery.setSpacing((int) (12 * scale));
		spaceGalleryAdapter = new SpaceGalleryAdapter();
		// The list exists before any data arrives, so getCount reports 0 until LoadAsync notifies
		// the adapter.
		spaceList = new ArrayList<Webspace>();
		spaceGallery.setAdapter(spaceGalleryAdapter);
		spaceGallery.setOnItemSelectedListener(this);
		spaceGallery.setOnItemLongClickListener(this);
		spaceGallery.setOnItemClickListener(this);

		pageTitle = (MarqueeTextView) findViewById(R.id.pagetitle);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		delAll = (ImageButton) findViewById(R.id.delall);
		delAll.setOnClickListener(this);
		waiting = (ProgressBar) findViewById(R.id.waiting);
		
		if(getIntent().getIntExtra("ADD", 0)==Home.FROM_SPACELINE)
			addmode = true;
		// Loading starts last, after addmode is set and all views are found, because onPostExecute
		// uses waiting and spaceGallery.
		loadAsync = new LoadAsync();
		loadAsync.execute();
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			ActivityManager.getScreenManager().popActivity();
			break;
		case R.id.delall:
			delAllAction();
			break;
		default:
			break;
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Keeps the header in step with the centred snapshot; the position indexes spaceList
		// directly.
		pageTitle.setText(spaceList.get(position).getTitle());
	}

	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id)
	{
		delAction(position);
		return false;
	}

	private void delAction(final int position)
	{
		View v = ViewController.inflate(this, R.layout.message_dialog);
		// The item is captured before the dialog opens, so its id is still at hand after it is
		// removed from the list.
		final Webspace webSpace = spaceList.get(position);
		TextView delInfo = (TextView) v.findViewById(R.id.info);
		delInfo.setText(webSpace.getTitle());
		final Dialog dialog = new Dialog(this, R.style.atwdialog);
		dialog.setContentView(v);
		dialog.show();
		ImageButton ok = (ImageButton) v.findViewById(R.id.ok);
		ImageButton cancel = (ImageButton) v.findViewById(R.id.cancel);
		View.OnClickListener l = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dismissed first for either button; only ok goes on to delete.
				dialog.dismiss();
				switch (v.getId())
				{
				case R.id.ok:
					// The item is removed from memory and from the gallery before its database row
					// is deleted by id.
					spaceList.remove(position);
					spaceGalleryAdapter.notifyDataSetChanged();
					// Deleting the last item resets the header to the default title. Otherwise it
					// names the page the gallery now centres: its selection keeps its index, clamped
					// to the end.
					if (spaceList.isEmpty())
					{
						pageTitle.setText("即兴浏览器空间轴");
					}
					else
					{
						// Example: with three items and the third selected, deleting it leaves
						// two, so min(2, 1) picks index 1.
						pageTitle.setText(spaceList.get(Math.min(spaceGallery.getSelectedItemPosition(),
								spaceList.size() - 1)).getTitle());
					}
					DAOHelper.getDao(SpaceLine.this).deleteWebspace(
							webSpace.get_id());
					Toast.makeText(SpaceLine.this, "删除成功!",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		ok.setOnClickListener(l);
		cancel.setOnClickListener(l);
	}

	private void delAllAction()
	{
		View v = ViewController.inflate(this, R.layout.message_dialog);
		TextView delInfo = (TextView) v.findViewById(R.id.info);
		delInfo.setText("空间轴中所有项目将被清空");
		final Dialog dialog = new Dialog(this, R.style.atwdialog);
		dialog.setContentView(v);
		dialog.show();
		ImageButton ok = (ImageButton) v.findViewById(R.id.ok);
		ImageButton cancel = (ImageButton) v.findViewById(R.id.cancel);
		View.OnClickListener l = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				switch (v.getId())
				{
				case R.id.ok:
					// The database is cleared first, then the in-memory list, so the gallery
					// empties along with the store.
					DAOHelper.getDao(SpaceLine.this).clearWebspace();
					spaceList.clear();
					spaceGalleryAdapter.notifyDataSetChanged();
					pageTitle.setText("即兴浏览器空间轴");
					Toast.makeText(SpaceLine.this, "空间轴项目已清空!",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		ok.setOnClickListener(l);
		cancel.setOnClickListener(l);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Both branches return the snapshot URL and pop the screen; only the extra key and the
		// result code depend on addmode.
		Webspace webSpace = spaceList.get(position);
		if(addmode)
		{
			Intent i = new Intent();
			i.putExtra("addUrl", webSpace.getUrl());
			setResult(ADD_FROM_SPACELINE,i);
			ActivityManager.getScreenManager().popActivity();
		}
		else
		{
			Intent i = new Intent();
			i.putExtra("showUrl", webSpace.getUrl());
			setResult(SHOW_FROM_SPACELINE,i);
			ActivityManager.getScreenManager().popActivity();
		}
	}

	private LoadAsync loadAsync;

	private class LoadAsync extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			// The list is cleared before adding, so a rerun does not duplicate entries.
			spaceList.clear();
			spaceList.addAll(DAOHelper.getDao(SpaceLine.this).selectWebspaceList());
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			// Back on the main thread, the adapter is told about the new items and the progress
			// bar gives way to the gallery.
			spaceGalleryAdapter.notifyDataSetChanged();
			waiting.setVisibility(View.GONE);
			spaceGallery.setVisibility(View.VISIBLE);
		}
	}

	private class SpaceGalleryAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return spaceList.size();
		}

		@Override
		public Object getItem(int pos)
		{
			// Returns the position, not the Webspace; callers read spaceList directly.
			return pos;
		}

		@Override
		public long getItemId(int pos)
		{
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent)
		{
			Webspace webSpace = spaceList.get(pos);
			// A new ImageView is built on every call, and convertView is not reused. Its size is
			// fixed at 325 by 514 pixels with no density scaling. CENTER_INSIDE fits the thumbnail
			// within that size without cropping.
			ImageView i = new ImageView(SpaceLine.this);
			i.setImageBitmap(webSpace.getThumbnail());

			i.setLayoutParams(new Gallery.LayoutParams(325, 514));
			i.setBackgroundResource(R.drawable.atwimagebg);
			i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			return i;
		}
	}
}
