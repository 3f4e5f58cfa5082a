/*
 * Shows the browsing-history timeline. A background task loads Webtime records through the DAO.
 * notifyDatasetChanged then tags where each day starts and ends, and the list adapter draws a
 * begin, end or middle marker on each row. Tapping a row hands its URL back to the caller through
 * setResult and pops the screen. A long press asks before deleting one entry, and the delete-all
 * button asks before clearing the whole store. The webpages field is the shared state: the load
 * task replaces it, the delete dialogs change it, and the adapter reads it directly.
 */
package com.fenreren.jibrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenreren.ctrl.ActivityManager;
import com.fenreren.ctrl.ViewController;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.model.bean.Webtime;
import com.fenreren.jibrowser.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class TimeLine extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{

	
	/**
	 * Result codes passed to setResult on a row tap; addmode decides which one the caller
	 * receives.
	 */
	public static final int ADD_FROM_TIMELINE = 8;
	public static final int SHOW_FROM_TIMELINE = 9;
	private ProgressBar waiting;
	private ImageButton back;
	private ImageButton delall;
	private ListView listView;
	private TimeListAdapter listAdapter;
	private LoadAsync loadAsync;
	
	/**
	 * Set only in onCreate, from the launching intent's "ADD" extra.
	 */
	private boolean addmode = false;
	
	/**
	 * Same-day entries must be adjacent for the day grouping in notifyDatasetChanged to produce
	 * one header per day.
	 */
	private List<Webtime> webpages;  //存放时间轴
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timeline);
		// Pushed onto the shared ActivityManager stack; every exit path in this class goes through
		// popActivity rather than finish().
		ActivityManager.getScreenManager().pushActivity(this);
		Util.setBrightness(this, DAOHelper.getConfigPreference(this)
				.getScreenLight());
		
		waiting = (ProgressBar)findViewById(R.id.waiting);
		back = (ImageButton)findViewById(R.id.back);
		delall = (ImageButton)findViewById(R.id.delall);
		back.setOnClickListener(this);
		delall.setOnClickListener(this);
		
		listView = (ListView)findViewById(R.id.list);
		// An empty list makes the adapter report zero rows until the load task has run.
		webpages = new ArrayList<Webtime>();
		listAdapter = new TimeListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
		// Only an "ADD" extra equal to Home.FROM_TIMELINE enables add mode, where a tap returns
		// "addUrl" with ADD_FROM_TIMELINE instead of "showUrl" with SHOW_FROM_TIMELINE.
		if(getIntent().getIntExtra("ADD", 0)==Home.FROM_TIMELINE){
			addmode = true;
		}
		
		// Loading runs off the UI thread, so the waiting spinner stays visible until onPostExecute
		// hides it.
		loadAsync = new LoadAsync();
		loadAsync.execute();
	}
	
	/**
	 * Marks day boundaries: the first entry of each day gets status 1, and the entry just before
	 * it gets status 2, unless it is its day's only entry, which keeps 1. For days D1, D1, D2 the
	 * statuses become 1, 2, 1; for D1, D2 they become 1, 1. Statuses are only ever set here, never
	 * cleared.
	 */
	private void notifyDatasetChanged(){
		List<Webtime> handleData = new ArrayList<Webtime>();
		String timehead = "";  //当前时间的头部
		for(int i=0;i<webpages.size();i++){
			Webtime webtime = webpages.get(i);
			// The token before the first space is the day key; getView shows the token after it as
			// the time of day.
			String c = webtime.getDate().split(" ")[0];
			if(!c.equals(timehead)){
				timehead = c;
				
				webtime.setStatus(1);// 如果是第1个时间头部
				// handleData grows in step with i, so index i-1 here is the previously added
				// entry.
				if(i!=0 && handleData.get(i-1).getStatus()!=1){
					handleData.get(i-1).setStatus(2); // 前1个是最后 点
				}
			}
			handleData.add(webtime);
		}
		// The list is refilled in place, so the adapter keeps reading the same object.
		webpages.clear();
		webpages.addAll(handleData);
		listAdapter.notifyDataSetChanged();
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			ActivityManager.getScreenManager().popActivity();
			break;
		case R.id.delall:
			delAllAction();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long arg3) {
		// The position indexes webpages directly, because getItem returns only the position.
		Webtime webtime = webpages.get(position);
		if(addmode){
			Intent intent = new Intent();
			intent.putExtra("addUrl", webtime.getUrl());
			// The result code tells the caller which extra, "addUrl" or "showUrl", holds the URL.
			setResult(ADD_FROM_TIMELINE, intent);
			ActivityManager.getScreenManager().popActivity();
		}else{
			Intent intent = new Intent();
			intent.putExtra("showUrl", webtime.getUrl());
			setResult(SHOW_FROM_TIMELINE, intent);
			ActivityManager.getScreenManager().popActivity();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		delAction(position);
		return true;
	}
	/**
	 * 长按
	 */
	private void delAction(final int position){
		View v = ViewController.inflate(this, R.layout.message_dialog);
		Webtime webtime = webpages.get(position);
		TextView info = (TextView)v.findViewById(R.id.info);
		info.setText(webtime.getTitle());
		
		final Dialog dialog = new Dialog(this, R.style.atwdialog);
		dialog.setContentView(v);
		dialog.show();
		ImageButton ok = (ImageButton)v.findViewById(R.id.ok);
		ImageButton cancel = (ImageButton)v.findViewById(R.id.cancel);
		View.OnClickListener actionListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(v.getId() == R.id.ok){
					// Uses the position captured when the dialog opened, then re-marks the
					// remaining rows before deleting the record by its _id.
					Webtime webtime = webpages.remove(position);
					notifyDatasetChanged();
					DAOHelper.getDao(TimeLine.this).deleteWebtime(webtime.get_id());
					Toast.makeText(TimeLine.this, "删除成功!", Toast.LENGTH_SHORT).show();
				}
				
			}
		};
		ok.setOnClickListener(actionListener);
		cancel.setOnClickListener(actionListener);
	}
	
	/**
	 * 清空历史
	 */
	private void delAllAction(){
		View v = ViewController.inflate(this, R.layout.message_dialog);
		TextView info = (TextView)v.findViewById(R.id.info);
		info.setText("时间轴中所有项目将被清空");
		
		final Dialog dialog = new Dialog(this, R.style.atwdialog);
		dialog.setContentView(v);
		dialog.show();
		ImageButton ok = (ImageButton)v.findViewById(R.id.ok);
		ImageButton cancel = (ImageButton)v.findViewById(R.id.cancel);
		View.OnClickListener actionListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(v.getId() == R.id.ok){
					// The store is cleared first; notifyDatasetChanged on the now-empty list just
					// refreshes the view to zero rows.
					DAOHelper.getDao(TimeLine.this).clearWebtime();
					webpages.clear();
					notifyDatasetChanged();
					Toast.makeText(TimeLine.this, "时间轴项目已清空!", Toast.LENGTH_SHORT).show();
				}
				
			}
		};
		ok.setOnClickListener(actionListener);
		cancel.setOnClickListener(actionListener);
	}
	
	/**
	 * 后台读取时间轴
	 */
	private class LoadAsync extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {
			// Replaces the webpages field with the DAO's list while on the background thread.
			webpages = DAOHelper.getDao(TimeLine.this).selectWebtimeList();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			waiting.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Marking and the adapter refresh run on the UI thread once loading has finished.
			notifyDatasetChanged();
			
		}
		
	}
	
	
	/**
	 * 逐个显示时间轴项目
	 */
	private class TimeListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return webpages.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Webtime; callers fetch the entry from webpages
			// themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
			// once per inflated row.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = ViewController.inflate(TimeLine.this, R.layout.timeline_item);
				viewHolder.icon = (ImageView)convertView.findViewById(R.id.favicon);
				viewHolder.title = (TextView)convertView.findViewById(R.id.title);
				viewHolder.time = (TextView)convertView.findViewById(R.id.time);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Webtime webtime = webpages.get(position);
			TextPaint tp = viewHolder.time.getPaint();
			// Status 1 is checked first, so the last row still gets the begin icon if it starts
			// its day. Example: days D1, D1, D2 carry statuses 1, 2, 1 and render as begin (day),
			// end (time), begin (day).
			if(webtime.getStatus() == 1){ //第一个
				viewHolder.icon.setImageResource(R.drawable.begin);
				// Each branch resets fake bold, so a recycled row's paint is overwritten every
				// time.
				tp.setFakeBoldText(false);
				
				viewHolder.time.setText(webtime.getDate().split(" ")[0]);
			}else if(webtime.getStatus() == 2 || position == webpages.size()-1){ // 最后一个
				viewHolder.icon.setImageResource(R.drawable.end);
				tp.setFakeBoldText(false);
				viewHolder.time.setText(webtime.getDate().split(" ")[1]);
			}else{// 中间的点
				viewHolder.icon.setImageResource(R.drawable.process);
				tp.setFakeBoldText(false);
				viewHolder.time.setText(webtime.getDate().split(" ")[1]);
			}
			viewHolder.title.setText(webtime.getTitle());
			return convertView;
		}
	
		class ViewHolder {
			public ImageView icon;
			public TextView title;
			public TextView time;
		}
	}
}
