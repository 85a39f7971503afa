package com.ixrilix.android.ads.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixrilix.android.ads.AdHttpLoader;
import com.ixrilix.android.ads.AsyncTasks;
import com.ixrilix.android.ads.LogUtil;
import com.ixrilix.android.ads.Utils;
import com.ixrilix.android.ads.controllers.AdViewController;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * The content of an AdView: the banner image (jpg, png, gif) or the html5 page.
 */
public class ContentView extends LinearLayout {
	/**
	 * Prefix of cached files; it is stripped to get the file path.
	 */
	private static final String FILE_SCHEME = "file://";
	private AdViewController controller;
	private AdWebView webView;

	// adView: the AdView that holds this content and gets its touches
	public ContentView(Context context, AdView adView) {
		super(context);
	}

	public void setController(AdViewController controller) {
		this.controller = controller;
	}

	/**
	 * Shows the image at url: a cached "file://" path, read here, or an http
	 * URL, loaded off the main thread.
	 */
	public void setImageContent(String url) {
		// A null or empty URL leaves the current content in place.
		if (url == null || url.length() == 0) {
			return;
		}
		if (url.startsWith(FILE_SCHEME)) {
			// A cached file is read on the calling thread, without the background queue.
			showImage(readImage(url));
		} else {
			ImageLoader loader = new ImageLoader(url);
			// The loader is both the task and its listener: it reads off the main thread and shows
			// on the main thread.
			AsyncTasks.execute(loader, loader);
		}
	}

	public void setHtml5Content(String url, String cookies) {
		showPage(url, cookies, 0);
	}

	public void setIhtml5Content(String url, String cookies) {
		showPage(url, cookies, 1);
	}

	// Touches go on to AdView, which checks the button area
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	private static byte[] readImage(String url) {
		InputStream is = null;
		try {
			if (url.startsWith(FILE_SCHEME)) {
				is = new FileInputStream(url.substring(FILE_SCHEME.length()));
			} else {
				is = AdHttpLoader.openStream(url);
			}
			// Any failure is logged and gives null, which showImage then logs as not loaded.
			return Utils.readBytes(is);
		} catch (Exception e) {
			LogUtil.addLog(Utils.concatString("Failed to load banner img ", url, ", err = ", e.toString()));
			return null;
		} finally {
			// Closed on every path, also after a failure.
			AdHttpLoader.closeStream(is);
		}
	}

	private static boolean isGif(byte[] data) {
		// GIF files begin with "GIF8" (GIF87a or GIF89a); data shorter than 4 bytes is never taken
		// as a gif.
		return data.length >= 4 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8';
	}

	// Shows the image bytes: a gif in a GifImageView, jpg/png as a Bitmap
	private void showImage(byte[] data) {
		if (data == null || data.length == 0) {
			LogUtil.addLog("banner img is not loaded");
			return;
		}
		View view;
		int width;
		int height;
		if (isGif(data)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds only: the size is read without allocating a bitmap.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			width = options.outWidth;
			height = options.outHeight;
			GifImageView gifView = new GifImageView(getContext());
			gifView.setGifStream(new ByteArrayInputStream(data));
			view = gifView;
		} else {
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Bytes that cannot be decoded leave the old content in place.
			if (bitmap == null) {
				LogUtil.addLog("banner img can not be decoded");
				return;
			}
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			ImageView imageView = new ImageView(getContext());
			imageView.setImageBitmap(bitmap);
			view = imageView;
		}
		setContent(view);
		if (controller != null) {
			// The size is reported after the view is set, in the image's own pixels.
			controller.setAdSize(width, height);
		}
	}

	// Loads the page in the one AdWebView, with the ad's "|||"-separated cookies
	private void showPage(String url, String cookies, int type) {
		// One web view is reused across pages; only its type and controller change.
		if (webView == null) {
			webView = new AdWebView(getContext());
		}
		webView.setType(type);
		webView.setController(controller);
		// Cookies are set before loadUrl, so the first request carries them.
		if (cookies != null && cookies.length() > 0) {
			AdBrowserView.setCookies(getContext(), url, cookies);
		}
		setContent(webView);
		webView.loadUrl(url);
	}

	private void setContent(View view) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Gif views being replaced release their movie first; the view being added is kept.
			if (child instanceof GifImageView && child != view) {
				((GifImageView) child).releaseGif();
			}
		}
		removeAllViews();
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	// Loads an http image off the main thread and shows it on the main thread
	private final class ImageLoader implements Callable<Object>, AsyncTasks.Listener {
		private final String url;

		ImageLoader(String url) {
			this.url = url;
		}

		public Object call() {
			return readImage(url);
		}

		public void onResult(Object result) {
			showImage((byte[]) result);
		}
	}
}
