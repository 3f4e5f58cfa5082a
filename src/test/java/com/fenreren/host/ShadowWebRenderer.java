package com.fenreren.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host part: stands in for a device's web renderer where the browser relies on it. Robolectric's
 * WebView hands these to a renderer it does not have. Here a WebView takes the frame that layout
 * gives it, focus, and the default scale, keeps the PictureListener set on it (a test hands it a new picture as the renderer
 * would) and keeps the text it was asked to find. The page last loaded is kept for pages that no
 * screen holds, such as a new shortcut's.
 */
@Implements(WebView.class)
public class ShadowWebRenderer extends ShadowWebView {
	public static WebView lastLoaded;

	@RealObject
	private WebView real;
	private WebView.PictureListener pictureListener;
	private String found;

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
	}

	/** A page takes focus as its view group would, so focus can move onto it (from the address box). */
	@Implementation
	protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		return reflector(GroupFocus.class, real).requestFocus(direction, previouslyFocusedRect);
	}

	/** A page shown at its default zoom: one CSS pixel per density-independent pixel. */
	@Implementation
	protected float getScale() {
		return real.getResources().getDisplayMetrics().density;
	}

	@Implementation
	protected void setPictureListener(WebView.PictureListener listener) {
		pictureListener = listener;
	}

	public WebView.PictureListener getPictureListener() {
		return pictureListener;
	}

	@Implementation
	protected int findAll(String find) {
		found = find;
		return 0;
	}

	public String getFound() {
		return found;
	}

	@Implementation
	protected void loadUrl(String url) {
		super.loadUrl(url);
		lastLoaded = real;
	}

	@ForType(View.class)
	interface ViewFrame {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	@ForType(ViewGroup.class)
	interface GroupFocus {
		@Direct
		boolean requestFocus(int direction, Rect previouslyFocusedRect);
	}
}
