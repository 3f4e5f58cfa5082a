/*
 * Checks in the background whether the server offers a newer build of this app, and if it does,
 * shows an update dialog on the UI thread. startInnerWork starts a thread that compares the
 * installed versionCode with the one returned by AtwClient.getNewest. Only a strictly greater
 * server value leads to showUpdate, and any exception ends the check silently. showUpdate builds a
 * custom dialog whose two buttons share one listener: both close it, and only the ok button opens
 * the URL that the server supplied.
 */
package com.fenreren.atwpub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenreren.atwpub.model.server.App;
import com.fenreren.atwpub.model.server.AtwClient;
import com.fenreren.ctrl.ViewController;
import com.fenreren.jibrowser.R;

/**
 * 铭牌管理入口：启动时在后台向铭牌服务器查询新版本，有新版本时提示更新。
 */
public class PubInterface {

	/**
	 * Supplies package info, resources, the UI thread and startActivity; it is held for as long as
	 * this object lives.
	 */
	private Activity activity;

	public PubInterface(Activity activity) {
		this.activity = activity;
	}

	/** 后台检查更新，不阻塞界面；无新版本或服务器不可达时什么也不显示 */
	public void startInnerWork() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Compared as plain ints: for example, installed 12 and server 13 shows the
					// dialog, while server 12 or 11 does nothing.
					int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
					// The blocking network call runs here on the worker thread, as AtwClient
					// requires.
					final App newest = AtwClient.getNewest(activity);
					if (newest.getVersionCode() > current) {
						// The dialog has to be built on the UI thread, so the result is posted
						// back there.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showUpdate(newest);
							}
						});
					}
				} catch (Exception e) {
					// 服务器不可达，下次启动再查
				}
			}
		}.start();
	}

	private void showUpdate(final App newest) {
		// The check can finish after the user has left this activity, so no dialog is shown on a
		// finishing one.
		if (activity.isFinishing()) {
			return;
		}
		View view = ViewController.inflate(activity, R.layout.message_dialog);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(R.string.atwupdate);
		TextView info = (TextView) view.findViewById(R.id.info);
		info.setText(activity.getString(R.string.atwupdate_notice, newest.getVersionName()));
		final Dialog dialog = new Dialog(activity, R.style.atwdialog);
		dialog.setContentView(view);
		dialog.show();
		// One listener serves both buttons, and it dismisses first so the dialog never stays open
		// after either tap.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Only ok opens the download URL; cancel just closes the dialog.
				if (v.getId() == R.id.ok) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newest.getUrl())));
				}
			}
		};
		((ImageButton) view.findViewById(R.id.ok)).setOnClickListener(listener);
		((ImageButton) view.findViewById(R.id.cancel)).setOnClickListener(listener);
	}
}
