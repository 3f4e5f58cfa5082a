/*
 * Handles page events for one JiWebView. A URL load with a known hit target opens in a new view
 * placed beside the current one through Home. Finished loads unblock images, record history and
 * notify Imenu. Load errors switch to the local failure page and notify Home.
 */
package com.fenreren.jibrowser.webkit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenreren.jibrowser.Home;
import com.fenreren.jibrowser.Imenu;
import com.fenreren.jibrowser.utils.Constants;

public class JiWebViewClient extends WebViewClient {
	private JiWebView webView;
	private String url;

	public JiWebViewClient(JiWebView webView) {
		this.webView = webView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		if (view != null&&view.getHitTestResult()!=null) {
			// Any hit type other than UNKNOWN_TYPE (0), such as a tapped link, opens the URL in a
			// new JiWebView handed to Home.openBeside, and the current page is left as it is.
			if (view.getHitTestResult().getType() > 0) {
				JiWebView webView=new JiWebView(this.webView.getContext());
				webView.loadUrl(url);
				Home.openBeside(webView);
				return true;
			}
			view.loadUrl(url);
		}
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Unblocks images on the owning view, which initializeOptions had blocked.
		this.webView.getSettings().setBlockNetworkImage(false);
		if (view != null && view.getUrl() != null) {
			// History is recorded only when the finished URL is the view's current one, so a
			// finish for a URL the view has since left adds nothing.
			if (view.getUrl().equals(url)) {
				// 更新历史记录
				((Activity) view.getContext()).runOnUiThread(new WebUpdater(
						webView));
			}
			Intent intent=new Intent();
			intent.setAction(Imenu.IMENU_ACTION_RECEIVER);
			intent.setPackage(view.getContext().getPackageName());
			intent.putExtra(Imenu.ACTION_TYPE, Imenu.ACTION_PAGE_FINISHED);
			intent.putExtra("url", view.getUrl());
			view.getContext().sendBroadcast(intent);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Keeps only the first URL started through this client; later loads do not replace it.
		if (this.url == null || this.url.length() <= 0) {
			this.url = url;
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// Read before the failure page loads and changes getUrl, so Home receives the address that
		// failed.
		String srcUrl = view.getUrl();
		view.removeAllViews();
		view.loadUrl(Constants.FAILTURE_PAGE);
		Intent intent=new Intent();
		intent.setAction(Home.HOMEACTION_RECEIVER);
		intent.setPackage(view.getContext().getPackageName());
		intent.putExtra(Home.ACTION_TYPE, Home.ACTION_ERR_PAGE);
		intent.putExtra("srcurl", srcUrl);
		view.getContext().sendBroadcast(intent);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// Defers to the default handling, which cancels the load on an SSL error.
		super.onReceivedSslError(view, handler, error);
	}

}
