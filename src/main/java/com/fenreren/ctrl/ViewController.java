/*
 * Static helpers for screens: inflate a layout without a parent, start an activity (optionally
 * passing the caller's class name and an App as extras), launch another installed package, and
 * show a short centred toast. No state is shared, so the helpers can be called in any order.
 */
package com.fenreren.ctrl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.fenreren.atwpub.model.server.App;

/**
 * 用于跳转页面，显示页面，显示Toast.
 */
public class ViewController
{

    public static View inflate(Activity cur, final int layoutId)
    {
	// The activity's own inflater is used; a null root means the view is returned unattached and
	// the root element's layout params are not resolved against a parent.
	LayoutInflater inflater = cur.getLayoutInflater();
	View dialogView = inflater.inflate(layoutId, null);
	return dialogView;
    }

    public static View inflate(Context ctx, final int layoutId)
    {

	// Fetching the inflater as a system service lets callers without an Activity, such as list
	// adapters, inflate rows.
	LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View dialogView = inflater.inflate(layoutId, null);
	return dialogView;
    }

    public static void directTo(Context caller, Class<?> calling)
    {
	Intent intent = new Intent(caller, calling);
	caller.startActivity(intent);
    }

    public static void directTo(Context caller, Class<?> calling, App app)
    {
	Intent intent = new Intent(caller, calling);
	// The target can read the caller's fully qualified class name under "cls"; putting App as an
	// extra only compiles because App is Serializable or Parcelable.
	intent.putExtra("cls", caller.getClass().getName());
	intent.putExtra("app", app);
	caller.startActivity(intent);
    }

    public static void startFromPackage(Context caller, String packageName)
    {
	PackageManager pmgr = caller.getPackageManager();
	Intent intent = pmgr.getLaunchIntentForPackage(packageName);

	// getLaunchIntentForPackage returns null when the package is not installed or has no launcher
	// activity; in that case nothing starts and the caller gets no feedback.
	if (intent != null)
	{
	    caller.startActivity(intent);
	}
    }

    public static void showToast(Context cur, String words)
    {
	Toast toast = Toast.makeText(cur, words, Toast.LENGTH_SHORT);
	// Zero offsets keep the toast exactly at the screen centre.
	toast.setGravity(Gravity.CENTER, 0, 0);
	toast.show();
    }

    public static void showToast(Context cur, int sid)
    {
	// sid is a string resource id that makeText resolves; an unknown id throws
	// Resources.NotFoundException.
	Toast toast = Toast.makeText(cur, sid, Toast.LENGTH_SHORT);
	toast.setGravity(Gravity.CENTER, 0, 0);
	toast.show();
    }
}
