/*
 * Takes a thumbnail of a page loaded in a WebView that is not in a window. It sizes the view by
 * hand, waits for the page to finish and draws the next picture into a bitmap. It then saves the
 * bitmap with the title and URL as a Webcut through DAOHelper and broadcasts ACTION_RESET_WEBCUT
 * to Home.
 */
package com.fenreren.jibrowser.webkit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenreren.jibrowser.Home;
import com.fenreren.jibrowser.model.DAOHelper;
import com.fenreren.jibrowser.model.bean.Webcut;
import com.fenreren.jibrowser.utils.Constants;
import com.fenreren.view.DragGrid;

public class JiWebcut {

	/**
	 * url and finished belong to the instance, so one JiWebcut serves one capture, and url keeps
	 * the first address started.
	 */
	private String url;
	private boolean finished;
	/**
	 * 绘制webview页面
	 * 
	 * @param w
	 * @param containerWidth
	 * @param containerHeight
	 */
	public void catchWebScreenshot(final WebView w, final int containerWidth,
			final int containerHeight, final String baseUrl,String content) {
		w.getSettings().setBlockNetworkImage(false);
		// 网页未加入窗口，w.post 的任务不会执行，故交给主线程
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				w.setWebViewClient(new WebViewClient(){
				    @Override
				      public void onPageFinished(WebView view, String url){
				           finished = true;
				       }
				    @Override
					public void onPageStarted(WebView view, String weburl, Bitmap favicon) {
						super.onPageStarted(view, weburl, favicon);
						if(url==null||url.length()<=0){
							url=weburl;
						}
					}
				});
				w.setPictureListener(new WebView.PictureListener() {

					@Override
					public void onNewPicture(WebView view, Picture picture) {
						// Pictures that arrive before the page finishes are skipped; the listener
						// is cleared on the first one after, so only one thumbnail is saved.
						if(finished){
							w.setPictureListener(null);
							// RGB_565 uses two bytes per pixel; the size is the container size in
							// density-independent units times the screen density.
							Bitmap b = Bitmap.createBitmap(
									(int) (containerWidth * DragGrid.Configure.screenDensity), 
									(int) (containerHeight * DragGrid.Configure.screenDensity),
									Bitmap.Config.RGB_565);
							Canvas canvas = new Canvas(b);
							view.draw(canvas);
							Webcut webcut=new Webcut();
							webcut.setUrl(url);
							webcut.setTitle(w.getTitle());
							webcut.setThumbnail(b);
							DAOHelper.getDao(w.getContext()).updateWebcut(webcut);
							// Recycled as soon as updateWebcut returns, so that call must be done
							// with the bitmap by then.
							b.recycle();
							Runtime.getRuntime().gc();
							
							Intent intent=new Intent();
							intent.setAction(Home.HOMEACTION_RECEIVER);
							intent.setPackage(w.getContext().getPackageName());
							intent.putExtra(Home.ACTION_TYPE, Home.ACTION_RESET_WEBCUT);
							w.getContext().sendBroadcast(intent);
						}
					}
				});
				// The view has no size outside a window, so it is laid out at twice the page size
				// in pixels; with density 2 that is 480 by 720.
				w.layout(
						0,
						0,
						(int) (Constants.PAGE_WIDTH * DragGrid.Configure.screenDensity * 2),
						(int) (Constants.PAGE_HEIGHT * DragGrid.Configure.screenDensity * 2));
				w.loadUrl(baseUrl);
			}
		});
	}
}
