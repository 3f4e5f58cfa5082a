/*
 * Shows the about screen. It registers itself on the shared activity stack, appends the installed
 * package's versionName to the version label, and closes through that stack when back is pressed.
 */
package com.fenreren.atwpub.activity;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.fenreren.ctrl.ActivityManager;
import com.fenreren.jibrowser.R;

/**
 * 关于：应用名称、版本和简介。
 */
public class AtwAbout extends Activity implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atwabout);
		// Pushing here is what lets popActivity close this screen when back is tapped.
		ActivityManager.getScreenManager().pushActivity(this);
		findViewById(R.id.backBtn).setOnClickListener(this);
		TextView version = (TextView) findViewById(R.id.versionname);
		// If the package lookup fails, the label keeps whatever text the layout gave it.
		try {
			version.setText(getString(R.string.atwversion) + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (NameNotFoundException e) {
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button uses this listener, so any click closes the screen.
		ActivityManager.getScreenManager().popActivity();
	}
}
