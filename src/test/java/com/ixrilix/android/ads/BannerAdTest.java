/*
 * Drives AdView banners against the StubServer. Each test stores an ad answer for a space id,
 * shows the view in a new activity, then checks the requests the server recorded and the callback
 * names gathered in events. The tests cover request parameters, impression and track calls,
 * drawing, refresh, an unknown space, inflation from a layout, taps on the banner and on button
 * areas, and pausing or stopping as the window hides or the view is detached.
 */
package com.ixrilix.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilix.android.ads.stub.StubServer;
import com.ixrilix.android.ads.views.AdBrowserView;
import com.ixrilix.android.ads.views.AdView;

import org.json.JSONObject;
import org.junit.Test;

public class BannerAdTest extends AdTestBase {

	/**
	 * Each callback records a fixed word in events; OnRecvSms records the SMS text itself, which
	 * the button test looks for.
	 */
	private final AdBannerListener listener = new AdBannerListener() {
		public void onReceiveAd(AdView v) { events.add("receive"); }
		public void onFailedToReceiveAd(AdView v) { events.add("fail"); }
		public void onRefreshAd(AdView v) { events.add("refresh"); }
		public void onFailedToRefreshAd(AdView v) { events.add("failRefresh"); }
		public void onClickBanner(AdView v) { events.add("click"); }
		public boolean OnRecvSms(AdView v, String sms) { events.add(sms); return false; }
	};

	private AdView show(String space) {
		Activity activity = activity();
		AdView view = new AdView(activity, space, false, false);
		view.setAdReferenceSize(320, 50);
		view.setAdBannerListener(listener);
		activity.setContentView(view);
		view.start();
		return view;
	}

	/**
	 * Renders the whole view into a bitmap and reads the middle pixel, so the check does not
	 * depend on where the image sits.
	 */
	private static int centerPixel(AdView view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	private static void tap(AdView view, float x, float y) {
		// Only ACTION_DOWN is sent, and the banner is expected to act on that press alone.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void bannerShowsTracksAndRefreshes() throws Exception {
		// rt and fc are checked below: a refresh follows, and the next ad request carries fc back.
		server.putAd("b1", ad("img", "jpg", serveImage("/b.jpg", Bitmap.CompressFormat.JPEG)).put("rt", "1").put("fc", "f1").toString());
		AdView view = show("b1");
		waitFor(() -> events.contains("receive"));
		StubServer.Req request = awaitRequest(r -> r.path.equals("/a.htm"));
		assertTrue(request.param("sp").startsWith("b1,"));
		assertEquals("320", request.param("aw"));
		assertEquals("50", request.param("ah"));
		assertTrue(request.param("ut").length() > 0);
		awaitTrack("2");
		awaitRequest(r -> r.path.equals("/imp1"));
		awaitRequest(r -> r.path.equals("/imp2"));
		int pixel = centerPixel(view);
		// The served image is red, so a high red channel with low green shows the ad image filled
		// the centre.
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
		// refresh: the fc the server gave comes back, the cached image is used again
		waitFor(() -> events.contains("refresh"));
		assertEquals("f1", server.requests().stream().filter(r -> r.path.equals("/a.htm")).skip(1).findFirst().get().param("fc"));
		assertEquals(1, server.requests().stream().filter(r -> r.path.equals("/b.jpg")).count());
		view.stop();
	}

	@Test
	public void unknownSpaceFails() {
		AdView view = show("nothing");
		waitFor(() -> events.contains("fail"));
		view.stop();
	}

	@Test
	public void layoutAttributesStartTheBanner() throws Exception {
		server.putAd("b2", ad("img", "png", serveImage("/b.png", Bitmap.CompressFormat.PNG)).toString());
		Activity activity = activity();
		// The layout is looked up by name at run time; its AdView attributes alone must start the
		// ad and turn logging on, because start() is not called here.
		int layout = activity.getResources().getIdentifier("banner", "layout", activity.getPackageName());
		AdView view = (AdView) activity.getLayoutInflater().inflate(layout, null);
		activity.setContentView(view);
		awaitTrack("2");
		assertTrue(AdManager.getLogMode());
		view.stop();
	}

	@Test
	public void tapOpensBrowserAndSendsClickTracks() throws Exception {
		server.putAd("b3", ad("img", "jpg", serveImage("/b.jpg", Bitmap.CompressFormat.JPEG)).toString());
		AdView view = show("b3");
		waitFor(() -> events.contains("receive"));
		// b3 has no button area, so this tap is a plain click that opens the land page in
		// AdBrowserView.
		tap(view, 5, 5);
		Intent intent = nextActivity();
		assertEquals(AdBrowserView.class.getName(), intent.getComponent().getClassName());
		assertEquals(server.url("/land.html"), intent.getStringExtra("browserurl"));
		assertTrue(intent.getStringExtra("cookieString").startsWith("stubsid="));
		awaitRequest(r -> r.path.equals("/clk1"));
		assertTrue(events.contains("click"));
		view.stop();
	}

	@Test
	public void buttonAreasSendTrack200AndAct() throws Exception {
		// Each row gives a button type and the expected intent action, or null when the button
		// should open its URL in the browser.
		String[][] cases = { { "down", null }, { "sms", Intent.ACTION_SENDTO }, { "call", Intent.ACTION_DIAL } };
		for (int i = 0; i < cases.length; i++) {
			String type = cases[i][0];
			JSONObject btn = new JSONObject().put("type", type).put("x", "0").put("y", "0").put("w", "100").put("h", "100")
					.put("down", server.url("/app.apk")).put("smsn", "10086").put("smsc", "hi").put("call", "10010");
			server.putAd(type, ad("img", "jpg", serveImage("/b.jpg", Bitmap.CompressFormat.JPEG)).put("btn", btn).toString());
			events.clear();
			AdView view = show(type);
			waitFor(() -> events.contains("receive"));
			tap(view, view.getWidth() / 2, view.getHeight() / 2);
			Intent intent = nextActivity();
			if (cases[i][1] == null) {
				assertEquals(server.url("/app.apk"), intent.getStringExtra("browserurl"));
			} else {
				assertEquals(cases[i][1], intent.getAction());
			}
			// Track 200 is sent once per tap and requests accumulate across iterations, so case i
			// waits for i + 1 in total; after the sms case (i = 1) there must be two.
			long sent = i + 1;
			waitFor(() -> server.requests().stream().filter(r -> "200,0,0,0".equals(r.param("c"))).count() == sent);
			// events is cleared on each pass, so the SMS text is present exactly when the type is
			// sms.
			assertEquals(!type.equals("sms"), !events.contains("SMS:hi To:10086"));
			view.stop();
		}
	}

	@Test
	public void pausesWhileWindowHiddenAndStopsWhenDetached() throws Exception {
		server.putAd("b4", ad("img", "jpg", serveImage("/b.jpg", Bitmap.CompressFormat.JPEG)).put("rt", "0").toString());
		AdView view = show("b4");
		waitFor(() -> events.contains("refresh"));
		view.dispatchWindowVisibilityChanged(View.GONE);
		assertEquals(View.INVISIBLE, view.getVisibility());
		// With rt 0 the banner refreshes continually; two equal counts 300 ms apart show that
		// requests paused, and the first sleep lets a request already in flight finish.
		Thread.sleep(300);
		long requests = adRequests();
		Thread.sleep(300);
		assertEquals(requests, adRequests());
		view.dispatchWindowVisibilityChanged(View.VISIBLE);
		waitFor(() -> adRequests() > requests);
		((ViewGroup) view.getParent()).removeView(view);
		// After the view is removed from its parent, the same two-sample check shows refreshing
		// stopped without any call to stop().
		Thread.sleep(300);
		long stopped = adRequests();
		Thread.sleep(300);
		assertEquals(stopped, adRequests());
	}

	private long adRequests() {
		return server.requests().stream().filter(r -> r.path.equals("/a.htm")).count();
	}
}
