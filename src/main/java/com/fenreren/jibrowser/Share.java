/*
 * Lists the two microblog targets, Tencent at row 0 and Sina at row 1, with a badge on each bound
 * account. It passes the text and screenshot bytes it was started with on to ShareTo. Tapping a
 * row opens ShareTo at once when a token is stored; otherwise it runs the SnsModel login first and
 * opens ShareTo from the success callback. Long-pressing a bound row asks whether to unbind it and
 * then clears the stored account. After any change to stored accounts the adapter is invalidated,
 * so getView redraws the badges from SnsSharePreferences.
 */
package com.fenreren.jibrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenreren.ctrl.ActivityManager;
import com.fenreren.ctrl.ViewController;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.utils.Util;
import com.fenreren.microblog.sns.SnsModel;
import com.fenreren.microblog.sns.db.SnsSharePreferences;

/**
 * 分享和绑定微博的Activity类
 * 
 */
public class Share extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * The screenshot bytes and share text are copied from the launching intent in onCreate and
	 * passed to ShareTo unchanged. Either one is null if its extra was absent.
	 */
	private byte[] bitmapBytes;
	private String shareText;

	private ImageButton back;
	private ListView listView;
	private ShareListAdapter shareAdapter;
	/**
	 * Row labels, filled from the shareTos string array by the adapter constructor.
	 * onItemLongClick reads this field, so the adapter must be built before any long press. Rows
	 * and icons are matched by index, so the array must have no more entries than shareIcons.
	 */
	private String[] shareTos;
	private Integer[] shareIcons = new Integer[]
	{ R.drawable.tencent, R.drawable.sina };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		// Registers this screen with the ActivityManager stack. The back button later pops it from
		// there.
		ActivityManager.getScreenManager().pushActivity(this);
		Util.setBrightness(this, DAOHelper.getConfigPreference(this)
				.getScreenLight());

		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.list);
		shareAdapter = new ShareListAdapter(this);
		listView.setAdapter(shareAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		shareText = getIntent().getStringExtra("shareText");
		bitmapBytes = getIntent().getByteArrayExtra("shareBitmap");
	}

	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.back:
			ActivityManager.getScreenManager().popActivity();
			break;
		default:
			break;
		}
	}

	/**
	 * The row position also serves as the target code in the shareTo extra: ShareTo reads 0 as
	 * Tencent and 1 as Sina.
	 */
	public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
			long arg3)
	{
		switch (position)
		{
		case 0:
			// A stored token counts as logged in, and an empty string means there is no token.
			// Either way the same three extras reach ShareTo.
			if (!SnsSharePreferences.getTencentToken(this).equals(""))
			{
				Intent i = new Intent(Share.this, ShareTo.class);
				i.putExtra("shareText", shareText);
				i.putExtra("shareBitmap", bitmapBytes);
				i.putExtra("shareTo", position);
				startActivity(i);
			}
			else
			{
				// 2 = 腾讯微博
				SnsModel.longinSns(Share.this, SnsModel.TENCENT,
						new SnsModel.CallBack()
						{

							@Override
							public void onSuccess(String success)
							{
								ViewController.showToast(Share.this, "授权成功。");
								// Invalidating the adapter redraws the rows, so the bind badge
								// appears for the account that was just authorised.
								shareAdapter.notifyDataSetInvalidated();
								Intent i = new Intent(Share.this, ShareTo.class);
								i.putExtra("shareText", shareText);
								i.putExtra("shareBitmap", bitmapBytes);
								i.putExtra("shareTo", position);
								startActivity(i);
							}

							@Override
							public void onFail(String fail)
							{
								ViewController.showToast(Share.this, "授权失败。");
							}

						});
			}
			break;
		case 1:
			// Same flow as row 0, checked against the stored Sina token.
			if (!SnsSharePreferences.getSinaToken(this).equals(""))
			{
				Intent i = new Intent(Share.this, ShareTo.class);
				i.putExtra("shareText", shareText);
				i.putExtra("shareBitmap", bitmapBytes);
				i.putExtra("shareTo", position);
				startActivity(i);
			}
			else
			{
				// 1 = 新浪微博
				SnsModel.longinSns(Share.this, SnsModel.SINA,
						new SnsModel.CallBack()
						{

							@Override
							public void onSuccess(String success)
							{
								ViewController.showToast(Share.this, "授权成功。");
								shareAdapter.notifyDataSetInvalidated();
								Intent i = new Intent(Share.this, ShareTo.class);
								i.putExtra("shareText", shareText);
								i.putExtra("shareBitmap", bitmapBytes);
								i.putExtra("shareTo", position);
								startActivity(i);
							}

							@Override
							public void onFail(String fail)
							{
								ViewController.showToast(Share.this, "授权失败。");
							}

						});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Binding is judged here by the stored uid, while onItemClick checks the token. Row 0 needs
	 * the Tencent uid and row 1 needs the Sina uid; any other position shows the dialog without a
	 * check. Returning true consumes the long press in every case.
	 */
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			final int position, long arg3)
	{
		// 仅对已绑定的帐号弹出解绑对话框
		if (position == 0 ? !SnsSharePreferences.getTencentUid(this).equals("")
				: position != 1 || !SnsSharePreferences.getSinaUid(this).equals(""))
		{
			View view = ViewController.inflate(this, R.layout.message_dialog);
			TextView info = (TextView) view.findViewById(R.id.info);
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText("解绑微博");
			info.setText("确定解除绑定" + shareTos[position] + "微博帐号？");
			final Dialog dialog = new Dialog(Share.this, R.style.atwdialog);
			dialog.setContentView(view);
			dialog.show();

			ImageButton ok = (ImageButton) view.findViewById(R.id.ok);
			ImageButton cancel = (ImageButton) view.findViewById(R.id.cancel);
			// One listener serves both buttons. Only ok removes the account and refreshes the
			// badges, and either button dismisses the dialog.
			View.OnClickListener l = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					switch (v.getId())
					{
					case R.id.ok:
						if (position == 0)
							SnsSharePreferences.removeTencentAccount(Share.this);
						else if (position == 1)
							SnsSharePreferences.removeSinaAccount(Share.this);
						ViewController.showToast(Share.this, "解绑成功。");
						shareAdapter.notifyDataSetInvalidated();
						break;

					default:
						break;
					}
					dialog.dismiss();
				}
			};
			ok.setOnClickListener(l);
			cancel.setOnClickListener(l);
		}

		return true;
	}

	/** 分享列表适配器内部类 **/
	private class ShareListAdapter extends BaseAdapter
	{
		private Context context;

		/**
		 * Fills the outer shareTos field as a side effect, and the Activity's other handlers rely
		 * on that field.
		 */
		public ShareListAdapter(Context context)
		{
			this.context = context;
			shareTos = context.getResources().getStringArray(R.array.shareTos);
		}

		public int getCount()
		{
			return shareTos.length;
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Reuses convertView when one is given, then resets the icon, label and badge on each call
		 * so a recycled row shows no stale state. Resource 0 clears the badge for an unbound
		 * account.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = ViewController.inflate(context, R.layout.share_item);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			icon.setImageResource(shareIcons[position]);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(shareTos[position]);
			ImageView binding = (ImageView) convertView
					.findViewById(R.id.binding);
			switch (position)
			{
			case 0:
				binding.setImageResource((!SnsSharePreferences.getTencentUid(
						context).equals("")) ? R.drawable.bind : 0);
				break;
			case 1:
				binding.setImageResource((!SnsSharePreferences.getSinaUid(
						context).equals("")) ? R.drawable.bind : 0);
				break;
			default:
				break;
			}

			return convertView;
		}

	}
}
