/*
 * Checks Adapter06, the aggregator's bridge to this SDK's banners and interstitials shown in an
 * AdSageLayout. adapter builds a layout on an Activity with a size and maximum width, plus an
 * adapter whose ration names the ad space; handle then sends the ad request, whose aw and ah
 * parameters show the size asked for. The layout's recorded events show what the adapter reported
 * back, in order, and stopBanner stops any banner AdView after each test.
 */
package com.jallatix.android.agg.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.AdTestBase;
import com.ixrilix.android.ads.stub.StubServer;
import com.ixrilix.android.ads.views.AdBrowserView;
import com.ixrilix.android.ads.views.AdView;
import com.ixrilix.android.ads.views.FullScreenAdActivity;
import com.jallatix.android.agg.bean.AdSageAggRation;
import com.jallatix.android.agg.view.AdSageLayout;
import com.jallatix.android.agg.view.AdSageSize;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class Adapter06Test extends AdTestBase {

	private AdSageLayout layout;
	private Adapter06 adapter;

	/** As the aggregator makes it: a layout on an Activity, a ration whose key is the ad space, a key. */
	private Adapter06 adapter(AdSageSize size, int maxWidth, String space) {
		Activity activity = activity();
		layout = new AdSageLayout(activity, size, maxWidth);
		activity.setContentView(layout);
		return adapter = new Adapter06(layout, new AdSageAggRation(space), "key");
	}

	@After
	public void stopBanner() {
		// Only a banner AdView is stopped; the instanceof check also passes over a null adView.
		if (adapter != null && adapter.adView instanceof AdView) {
			((AdView) adapter.adView).stop();
		}
	}

	/** The n-th request to the ad server. */
	private StubServer.Req adRequest(int n) {
		// Waits until at least n /a.htm requests are recorded, then takes the n-th in arrival
		// order, counting from 1.
		waitFor(() -> server.requests().stream().filter(r -> r.path.equals("/a.htm")).count() >= n);
		return server.requests().stream().filter(r -> r.path.equals("/a.htm")).skip(n - 1).findFirst().get();
	}

	private static String size(StubServer.Req request) {
		return request.param("aw") + "x" + request.param("ah");
	}

	@Test
	public void autoBannerIsShownOnReceiveAndOnlyItsFirstClickTracked() throws Exception {
		server.putAd("b1", ad("img", "jpg", serveImage("/b.jpg", Bitmap.CompressFormat.JPEG)).toString());
		adapter(AdSageSize.AdSageSize_Auto, 600, "b1").handle();
		StubServer.Req request = adRequest(1);
		assertTrue(request.param("sp").startsWith("b1,"));
		// Auto with a maximum width of 600 asks for 540x84.
		assertEquals("540x84", size(request));
		waitFor(() -> layout.getEvents().contains("shown"));
		assertEquals(layout, adapter.adView.getParent());
		for (int i = 0; i < 2; i++) {
			// Two touch downs on the banner, yet only one clicked event may follow received and
			// shown.
			adapter.adView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		}
		assertEquals(Arrays.asList("received", "shown", "clicked"), layout.getEvents());
	}

	@Test
	public void fixedSizeAsksForItsTableSizeAndFailureRemovesTheView() throws Exception {
		adapter(AdSageSize.AdSageSize_480X75, 480, "nothing").handle();
		// 480X75 asks for 480x72; the unknown space then fails and the view is removed from the
		// layout.
		assertEquals("480x72", size(adRequest(1)));
		waitFor(() -> layout.getEvents().contains("removed"));
		assertEquals(Arrays.asList("failed", "removed"), layout.getEvents());
	}

	@Test
	public void autoBelow320KeepsThePreviousSize() throws Exception {
		adapter(AdSageSize.AdSageSize_Auto, 800, "nothing").handle();
		assertEquals("800x120", size(adRequest(1)));
		// 300 is below 320, so the second request repeats the 800x120 of the first.
		layout.setAdMaxWidth(300);
		adapter.handle();
		assertEquals("800x120", size(adRequest(2)));
	}

	@Test
	public void interstitialIsShownAndPassesDisplayedClickAndCloseOn() throws Exception {
		writeDebugFile("");
		server.putAd("fs9", ad("fs", "jpg", serveImage("/f.jpg", Bitmap.CompressFormat.JPEG)).toString());
		adapter(AdSageSize.AdSageSize_Interstitial, 320, "fs9").handle();
		// After handle, the full-screen window background is 0x666666 at opacity 170 and the timer
		// text colour is -1.
		assertEquals(0x666666, AdManager.getAdWindowBackgroundColor());
		assertEquals(170, AdManager.getAdWindowBackgroundOpacity());
		assertEquals(-1, AdManager.getFullScreenTimerTextColor());
		assertTrue(adRequest(1).param("sp").startsWith("fs9,"));
		Intent[] started = new Intent[1];
		// The activity is started off the test thread, so nextActivity is polled and the intent it
		// returned is kept in the array.
		waitFor(() -> (started[0] = nextActivity()) != null);
		assertEquals(FullScreenAdActivity.class.getName(), started[0].getComponent().getClassName());
		Activity fs = Robolectric.buildActivity(FullScreenAdActivity.class, started[0]).setup().get();
		awaitTrack("210");
		awaitTrack("2");
		waitFor(() -> layout.getEvents().contains("fullscreen received"));
		// The ad view is the first child of the first child of the content view.
		View ad = ((ViewGroup) ((ViewGroup) fs.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		ad.performClick();
		ad.performClick();
		// The events end with fullscreen closed once the browser opened by the click has been
		// created and destroyed; the two clicks give a single clicked event.
		Robolectric.buildActivity(AdBrowserView.class, nextActivity()).create().destroy();
		assertEquals(Arrays.asList("fullscreen received", "clicked", "fullscreen closed"), layout.getEvents());
	}

	@Test
	public void interstitialFailureReachesTheLayout() throws Exception {
		adapter(AdSageSize.AdSageSize_Interstitial, 320, "nothing").handle();
		waitFor(() -> layout.getEvents().contains("fullscreen failed"));
		assertEquals(Arrays.asList("fullscreen failed"), layout.getEvents());
	}

	@Test
	public void hasViewSizeTakesAutoInterstitialAndFixedSizesOfExactlyTheMaxWidth() {
		// Even a maximum width of 0 accepts Auto and Interstitial.
		adapter(AdSageSize.AdSageSize_Auto, 0, "b");
		assertTrue(adapter.hasViewSize(AdSageSize.AdSageSize_Auto));
		assertTrue(adapter.hasViewSize(AdSageSize.AdSageSize_Interstitial));
		AdSageSize[] fixed = { AdSageSize.AdSageSize_320X50, AdSageSize.AdSageSize_480X75,
				AdSageSize.AdSageSize_540X84, AdSageSize.AdSageSize_640X100, AdSageSize.AdSageSize_728X90 };
		// Each fixed size is accepted only when the maximum width equals its entry here and
		// refused one wider; note that 728X90 pairs with 720.
		int[] widths = { 320, 480, 540, 640, 720 };
		for (int i = 0; i < fixed.length; i++) {
			layout.setAdMaxWidth(widths[i]);
			assertTrue(adapter.hasViewSize(fixed[i]));
			layout.setAdMaxWidth(widths[i] + 1);
			assertFalse(adapter.hasViewSize(fixed[i]));
		}
	}
}
