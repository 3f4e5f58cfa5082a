/*
 * Collects feedback text and an optional contact and sends them with AtwClient.postFeedback on a
 * worker thread. The submit button is disabled during the send and enabled again on the UI thread
 * when the result comes back. Success shows a toast and closes the screen through the activity
 * stack; failure shows a different toast and keeps the input.
 */
package com.fenreren.atwpub.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.fenreren.atwpub.model.server.AtwClient;
import com.fenreren.ctrl.ActivityManager;
import com.fenreren.ctrl.ViewController;
import com.fenreren.jibrowser.R;

/**
 * 意见反馈：内容和联系方式提交到铭牌服务器。
 */
public class AtwFeedBack extends Activity implements OnClickListener {

	private EditText content;
	private EditText contact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atwfeedback);
		ActivityManager.getScreenManager().pushActivity(this);
		content = (EditText) findViewById(R.id.fbcontent);
		contact = (EditText) findViewById(R.id.fbuser);
		findViewById(R.id.backBtn).setOnClickListener(this);
		findViewById(R.id.fbBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			ActivityManager.getScreenManager().popActivity();
			break;
		case R.id.fbBtn:
			// Trimmed, so input made only of spaces counts as empty and is refused before any
			// request.
			final String text = content.getText().toString().trim();
			final String user = contact.getText().toString().trim();
			if (text.length() == 0) {
				ViewController.showToast(this, R.string.atwfeedback_input_format);
				break;
			}
			// Disabling the button stops a second tap from starting a parallel post.
			v.setEnabled(false);
			new Thread() {
				@Override
				public void run() {
					// postFeedback catches its own errors and returns false, so this call never
					// throws on the worker thread.
					final boolean sent = AtwClient.postFeedback(AtwFeedBack.this, text, user);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Enabled again for both outcomes; on failure the user can retry with
							// the same text.
							findViewById(R.id.fbBtn).setEnabled(true);
							if (sent) {
								ViewController.showToast(AtwFeedBack.this, R.string.atwfeedback_success);
								ActivityManager.getScreenManager().popActivity();
							} else {
								ViewController.showToast(AtwFeedBack.this, R.string.atwfeedback_moretimes);
							}
						}
					});
				}
			}.start();
			break;
		}
	}
}
