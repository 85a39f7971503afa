/*
 * Drives the full-screen ad flow under Robolectric against the local HTTP server: start wires both
 * listeners and begins fetching, and show waits for the receive event, asks for the display,
 * builds the activity that call launches and waits for the display event, two track codes and the
 * /imp1 request. Each callback is appended to events as a short name, and the finish listener adds
 * "finish:" plus the argument given to showFullScreenAd, so a test can tell which show call ended.
 * Tests then check the window's views, the activities started next and the track requests,
 * advancing the main looper's clock where the ad times out.
 */
package com.ixrilix.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;

import com.ixrilix.android.ads.views.AdBrowserView;
import com.ixrilix.android.ads.views.AdWebView;
import com.ixrilix.android.ads.views.FullScreenAdActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FullScreenAdTest extends AdTestBase {

	/**
	 * Maps each full-screen callback to one short name in events; tests look for them with
	 * contains, so the order they arrive in is not checked here.
	 */
	private final AdFsListener listener = new AdFsListener() {
		public void onReceiveFullScreenAd() { events.add("receive"); }
		public void onFailedToReceiveFullScreenAd() { events.add("fail"); }
		public void onDisplayFullScreenAd() { events.add("display"); }
		public void onClickFs() { events.add("click"); }
		public void onStartFullScreenLandPage() { events.add("landStart"); }
		public void onEndFullScreenLandpage() { events.add("landEnd"); }
	};

	/**
	 * Both listeners are set before startFullScreenAd, so callbacks from the fetch it starts are
	 * recorded; the ad for fs1 must already be registered, or the fetch ends in the fail event.
	 */
	private AdEngine start() {
		AdEngine engine = AdEngine.initAdEngine(app);
		engine.setAdFsListener(listener);
		engine.setAdFullScreenFinishListener(arg -> events.add("finish:" + arg));
		engine.startFullScreenAd(false);
		return engine;
	}

	/** Shows the received ad, opens the activity it starts. */
	private ActivityController<FullScreenAdActivity> show(AdEngine engine) {
		// Showing before the ad arrives would finish at once without an activity, as
		// noOrExpiredAdFinishesAtOnce checks, so the receive event is awaited first.
		waitFor(() -> events.contains("receive"));
		engine.showFullScreenAd("x");
		Intent intent = nextActivity();
		assertEquals(FullScreenAdActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs the activity through create, start, resume and becoming visible, after which
		// the display event and the tracks are awaited.
		ActivityController<FullScreenAdActivity> controller = Robolectric.buildActivity(FullScreenAdActivity.class, intent).setup();
		waitFor(() -> events.contains("display"));
		awaitTrack("210");
		awaitTrack("2");
		awaitRequest(r -> r.path.equals("/imp1"));
		return controller;
	}

	/**
	 * Depth-first: the view itself wins if it matches, else the first match among its children in
	 * child order, else null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void imageAdShowsCountsDownAndEnds() throws Exception {
		// The test relies on rt "3" letting the four-second idle below end the ad.
		server.putAd("fs1", ad("fs", "jpg", serveImage("/f.jpg", Bitmap.CompressFormat.JPEG)).put("rt", "3").toString());
		ActivityController<FullScreenAdActivity> activity = show(start());
		View root = activity.get().getWindow().getDecorView();
		// The drawable arrives asynchronously; drawing earlier would sample an empty image view.
		waitFor(() -> find(root, ImageView.class).getDrawable() != null);
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The centre pixel must be mostly red (red above 200, green below 60), so the decoded
		// image really reaches the drawn window, not just the view tree.
		int pixel = screen.getPixel(root.getWidth() / 2, root.getHeight() / 2);
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
		// a tap opens the browser on the click URL
		find(root, ImageView.class).performClick();
		Intent browser = nextActivity();
		assertEquals(AdBrowserView.class.getName(), browser.getComponent().getClassName());
		assertEquals(server.url("/land.html"), browser.getStringExtra("browserurl"));
		assertTrue(events.contains("click"));
		// the countdown ends the ad
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		awaitTrack("212");
		assertTrue(activity.get().isFinishing());
		activity.destroy();
		waitFor(() -> events.contains("finish:x"));
		// A timed end must not send 211, the code the html5 test gets from the close button.
		assertTrue(!sawTrack("211"));
	}

	@Test
	public void html5AdLoadsPageWithCookiesAndCloses() throws Exception {
		server.putFile("/p.html", "<html><body>ad</body></html>".getBytes(), "text/html");
		server.putAd("fs1", ad("html5", "html5", server.url("/p.html")).toString());
		ActivityController<FullScreenAdActivity> activity = show(start());
		View root = activity.get().getWindow().getDecorView();
		// The page is loaded with these parameters appended; the assertion compares the whole
		// string, so their order matters.
		String page = server.url("/p.html?1=1&sensor=1&display=android");
		assertEquals(page, shadowOf(find(root, AdWebView.class)).getLastLoadedUrl());
		// The server sets stubsid on every /a.htm reply, so finding it for the page URL shows the
		// cookie from the ad request is visible to the WebView.
		assertTrue(CookieManager.getInstance().getCookie(page).contains("stubsid="));
		// The first Button found depth-first is taken as the close button.
		find(root, Button.class).performClick();
		awaitTrack("211");
		activity.destroy();
		waitFor(() -> events.contains("finish:x"));
	}

	@Test
	public void noOrExpiredAdFinishesAtOnce() throws Exception {
		// No ad is registered for fs1 yet, so the fetch fails and showing finishes at once with y.
		AdEngine engine = start();
		waitFor(() -> events.contains("fail"));
		engine.showFullScreenAd("y");
		waitFor(() -> events.contains("finish:y"));
		// an ad whose end time has passed is not shown
		server.putAd("fs1", ad("fs", "jpg", serveImage("/f.jpg", Bitmap.CompressFormat.JPEG)).put("et", "20000101000000").toString());
		events.clear();
		// Each later start re-fetches, while shows keep going through the engine reference from
		// the first start.
		start();
		waitFor(() -> events.contains("receive"));
		engine.showFullScreenAd("z");
		waitFor(() -> events.contains("finish:z"));
		// An expired ad is still received, yet showing it starts no activity.
		assertNull(nextActivity());
		// an ad it cannot show fails, and showing it finishes at once
		server.putAd("fs1", ad("fs", "txt", server.url("/t.txt")).toString());
		events.clear();
		start();
		waitFor(() -> events.contains("fail"));
		engine.showFullScreenAd("t");
		waitFor(() -> events.contains("finish:t"));
		assertNull(nextActivity());
	}
}
