/*
 * Edits and posts a share to the Tencent or Sina microblog chosen by the shareTo extra, with the
 * screenshot bytes attached if any were passed. onCreate builds the form and a wait dialog that
 * cannot be cancelled. Send shows the dialog and posts from a new thread, with this Activity as
 * the SnsModel callback. onSuccess and onFail hand the result to a main-thread Handler. The
 * Handler shows the outcome in the dialog, drops the stored account on an expired-authorisation
 * code, and after two seconds closes the dialog and pops the screen.
 */
package com.fenreren.jibrowser;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenreren.ctrl.ActivityManager;
import com.fenreren.ctrl.ViewController;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.utils.Util;
import com.fenreren.microblog.sns.SnsModel;
import com.fenreren.microblog.sns.Weibo;
import com.fenreren.microblog.sns.db.SnsSharePreferences;

import java.io.ByteArrayInputStream;

/**
 * 分享的Activity类
 * 
 *
 */
public class ShareTo extends Activity implements View.OnClickListener, SnsModel.CallBack
{
	/**
	 * 0 means Tencent and 1 means Sina, matching the row positions in Share and the TENCENT and
	 * SINA constants.
	 */
	private int shareTo;

	private ImageButton back;
	private ImageButton send;
	private TextView title;
	private EditText shareText;

	private ImageView screencut;
	private LinearLayout line;
	private CheckBox withBitmap;

	private Dialog waitDialog;
	private ProgressBar waitingBar;
	private ImageView resultImg;
	private TextView info;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shareto);
		ActivityManager.getScreenManager().pushActivity(this);
		Util.setBrightness(this, DAOHelper.getConfigPreference(this)
				.getScreenLight());

		back = (ImageButton) findViewById(R.id.back);
		send = (ImageButton) findViewById(R.id.send);

		back.setOnClickListener(this);
		send.setOnClickListener(this);

		title = (TextView) findViewById(R.id.title);
		// A missing extra defaults to 0, which gives the Tencent title; any value other than 0
		// gets the Sina title.
		shareTo = getIntent().getIntExtra("shareTo", 0);
		if (shareTo == TENCENT)
			title.setText("分享至腾讯微博");
		else
			title.setText("分享至新浪微博");

		shareText = (EditText) findViewById(R.id.shareText);
		screencut = (ImageView) findViewById(R.id.screencut);
		line = (LinearLayout) findViewById(R.id.line);
		withBitmap = (CheckBox) findViewById(R.id.withBitmap);

		shareText.setText(getIntent().getStringExtra("shareText"));
		byte[] bitmapBytes = getIntent().getByteArrayExtra("shareBitmap");
		// With no bytes, the checkbox, preview and divider are hidden. Send chooses the image
		// upload by screencut.isShown(), so a hidden preview means a text-only post.
		if (bitmapBytes != null && bitmapBytes.length > 0)
		{
			Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0,
					bitmapBytes.length);
			screencut.setImageBitmap(bitmap);
		}
		else
		{
			withBitmap.setVisibility(View.GONE);
			screencut.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}
		// The preview's visibility is the only record of whether to attach the image. Unchecking
		// the box hides the preview and so drops the image from the next send.
		withBitmap
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						if (isChecked)
							screencut.setVisibility(View.VISIBLE);
						else
							screencut.setVisibility(View.GONE);
					}

				});

		View wait = ViewController.inflate(this, R.layout.waiting_dialog);
		waitingBar = (ProgressBar) wait.findViewById(R.id.progress);
		resultImg = (ImageView) wait.findViewById(R.id.resultImg);
		info = (TextView)wait.findViewById(R.id.info);
		// Not cancelable, so the dialog stays up until postDismiss closes it after a result
		// arrives.
		waitDialog = new Dialog(this, R.style.atwdialog);
		waitDialog.setContentView(wait);
		waitDialog.setCancelable(false);
	}

	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.back:
			ActivityManager.getScreenManager().popActivity();
			break;
		case R.id.send:
			waitDialog.show();
			// Posting runs off the main thread, and results come back through onSuccess or onFail.
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					SnsModel snsModel = new SnsModel();
					// isShown is true only when the preview and all its ancestors are visible.
					// That holds only when an image was passed and the checkbox left it showing.
					if (screencut.isShown())
					{
						if (shareTo == TENCENT)
						{
							Weibo tencent = snsModel.getWeibo(
									ShareTo.this, SnsModel.TENCENT);
							tencent.postStatuses(ShareTo.this,
									shareText.getText().toString(),
									new ByteArrayInputStream(getIntent()
											.getByteArrayExtra("shareBitmap")),
									ShareTo.this);
						}
						else
						{
							Weibo sina = snsModel.getWeibo(ShareTo.this,
									SnsModel.SINA);
							sina.postStatuses(ShareTo.this,
									shareText.getText().toString(),
									new ByteArrayInputStream(getIntent()
											.getByteArrayExtra("shareBitmap")),
									ShareTo.this);
						}
					}
					else
					{
						if (shareTo == TENCENT)
						{
							Weibo tencent = snsModel.getWeibo(
									ShareTo.this, SnsModel.TENCENT);
							tencent.postStatuses(ShareTo.this, shareText
									.getText().toString(), ShareTo.this);
						}
						else
						{
							Weibo sina = snsModel.getWeibo(ShareTo.this,
									SnsModel.SINA);
							sina.postStatuses(ShareTo.this,
									shareText.getText().toString(), ShareTo.this);
						}
					}
				}

			}).start();
			break;
		default:
			break;
		}
	}

	/**
	 * This may be called on the posting thread, so the result goes to the Handler instead of
	 * touching views here. A what of 1 marks success and 0 marks failure, with the text in obj.
	 */
	@Override
	public void onSuccess(String success)
	{
		Message msg = new Message();
		msg.what = 1;
		msg.obj = success;
		handler.sendMessage(msg);
	}

	@Override
	public void onFail(String fail)
	{
		Message msg = new Message();
		msg.what = 0;
		msg.obj = fail;
		handler.sendMessage(msg);
	}
	
	/**
	 * Created in a field initializer while the Activity is constructed on the main thread, so
	 * handleMessage runs on the main thread, where views may be changed.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			waitingBar.setVisibility(View.GONE);
			resultImg.setVisibility(View.VISIBLE);
			if(msg.what==0)
			{
				// When the fail text is 40111, the stored account for the current target is
				// removed. Share then shows that row unbound and asks for login on the next tap.
				if(msg.obj.equals("40111"))/** 授权过期**/
				{ if (shareTo == TENCENT)
						SnsSharePreferences.removeTencentAccount(ShareTo.this);
					else if (shareTo == SINA)
						SnsSharePreferences.removeSinaAccount(ShareTo.this);
					ViewController.showToast(ShareTo.this, "授权过期，请重新授权。");
				}
				
				// 分享失败
				resultImg.setImageResource(R.drawable.fail);
			}
			else
			{
				// 分享成功
				resultImg.setImageResource(R.drawable.success);
			}
			// The raw success or fail text from the callback becomes the dialog message.
			info.setText((String)msg.obj);
			postDismiss();
		};
	};
	
	private void postDismiss()
	{
        // This Handler is created on the main thread inside handleMessage, so the delayed runnable
        // runs there too. The 2000 ms delay leaves the result visible for two seconds before the
        // dialog closes and the screen is popped.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                waitDialog.dismiss();
                ActivityManager.getScreenManager().popActivity();
            }
        }, 2000);
	}

	private static final int TENCENT = 0;
	private static final int SINA = 1;
}
