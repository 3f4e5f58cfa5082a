/*
 * Screen for choosing the search engine from a list, with the choice saved to the config
 * preference. onCreate reads the stored engine URL to decide which row starts marked. Each row tap
 * moves the mark in the adapter and writes the matching engine URL back. The back button pops this
 * activity from the screen stack it was pushed onto at creation.
 */
package com.fenreren.jibrowser;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenreren.ctrl.ActivityManager;
import com.fenreren.ctrl.ViewController;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.utils.Constants;
import com.fenreren.jibrowser.utils.Util;

public class Search extends Activity implements OnClickListener, OnItemClickListener {
	
	private ImageButton			back;
	private ListView			listView;
	private SearchListAdapter	searchAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);
		ActivityManager.getScreenManager().pushActivity(this);
		Util.setBrightness(Search.this, DAOHelper.getConfigPreference(this).getScreenLight());
		
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.list);
		searchAdapter = new SearchListAdapter(Search.this);
		String search = DAOHelper.getConfigPreference(this).getSearchEngine();
		// The stored value is compared with the two known URLs; any other value leaves the
		// adapter's default of 0, so the first row is marked.
		if(search.equals(Constants.URL_SEARCH_GOOGLE)) {
			searchAdapter.setCurrentItem(0);
		} else if(search.equals(Constants.URL_SEARCH_BAIDU)) {
			searchAdapter.setCurrentItem(1);
		}
		listView.setAdapter(searchAdapter);
		listView.setOnItemClickListener(this);
		
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back:
				ActivityManager.getScreenManager().popActivity();
				break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// setCurrentItem only changes a field, so notifyDataSetChanged is needed to redraw the
		// rows and move the mark.
		searchAdapter.setCurrentItem(position);
		searchAdapter.notifyDataSetChanged();
		
		// Row order must match the resource arrays: row 0 saves the Google URL and row 1 the Baidu
		// URL.
		switch (position) {
			case 0:
				DAOHelper.getConfigPreference(this).setSearchEngine(Constants.URL_SEARCH_GOOGLE);
				break;
			case 1:
				DAOHelper.getConfigPreference(this).setSearchEngine(Constants.URL_SEARCH_BAIDU);
				break;
		}
	}
	
	private class SearchListAdapter extends BaseAdapter {

		private Context					context;
		private String[]				searchEngines;
		/**
		 * Indexed by position in parallel with searchEngines, so the string array must not have
		 * more entries than this array.
		 */
		private Integer[]				shareIcons		= { R.drawable.google, R.drawable.baidu };
		private int						currentSelected	= 0;
		
		public SearchListAdapter(Context context) {
			this.context = context;
			Resources resources = context.getResources();
			searchEngines = resources.getStringArray(R.array.searchEngines);
		}

		@Override
		public int getCount() {
			return searchEngines.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position itself rather than any engine data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and every child is reset below, including the mark's
			// visibility, so a reused row shows no stale mark.
			if (convertView == null) {
				convertView = ViewController.inflate(context, R.layout.search_item);
			}
			
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			icon.setImageResource(shareIcons[position]);
			
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(searchEngines[position]);
			
			ImageView selected = (ImageView) convertView.findViewById(R.id.selected);
			// With currentSelected at 1, only the second row shows the mark.
			if(position == currentSelected) {
				selected.setVisibility(View.VISIBLE);
			} else {
				selected.setVisibility(View.GONE);
			}
			return convertView;	
		}
		
		public void setCurrentItem(int position) {
			currentSelected = position;
		}

	}
}
