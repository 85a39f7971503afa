/*
 * Covers location reporting, the debug file and the device identifier by starting banner AdViews
 * against the local server and reading the recorded requests. banner registers an image ad for a
 * space and starts a view; adRequest waits for that space's /a.htm request. The LBS tests also
 * read static AdConfig fields that the location thread fills in, and each test stops the views it
 * started.
 */
package com.ixrilix.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.ixrilix.android.ads.stub.StubServer;
import com.ixrilix.android.ads.views.AdView;

import org.junit.Test;

public class LbsAndDebugTest extends AdTestBase {

	private AdView banner(String space) throws Exception {
		server.putAd(space, ad("img", "jpg", serveImage("/b.jpg", Bitmap.CompressFormat.JPEG)).toString());
		AdView view = new AdView(activity(), space, false, false);
		view.start();
		return view;
	}

	private StubServer.Req adRequest(String space) {
		// The sp parameter starts with the space and a comma, so "l1" cannot match a request for
		// "l10".
		return awaitRequest(r -> r.path.equals("/a.htm") && r.param("sp").startsWith(space + ","));
	}

	@Test
	public void lbsReportsLocationAndItsAnswerGoesIntoAdRequests() throws Exception {
		AdManager.setEnableLbs(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLongitude(121.47);
		location.setLatitude(31.23);
		location.setTime(System.currentTimeMillis());
		// Robolectric returns this location as the last known one for the network provider; the
		// report below must carry its longitude and name the provider as "network".
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		// The server answers type 1 with a location unlike the device's, so values that later
		// appear in ad requests can be traced to that reply rather than to the device.
		server.setLbsConfig(1, 1);
		server.setLbsLocation(0, 116.4, 39.9);
		AdView first = banner("l1");
		// Waits for a type 2 request, then for a type 1 report whose json holds the device
		// longitude.
		awaitRequest(r -> r.path.equals("/lbs.htm") && "2".equals(r.param("type")));
		StubServer.Req report = awaitRequest(r -> r.path.equals("/lbs.htm") && "1".equals(r.param("type")) && r.param("json").contains("121.47"));
		assertEquals("network", report.param("lct"));
		// The reply is stored in static AdConfig fields from another thread, so the test polls
		// before starting the second banner.
		waitFor(() -> AdConfig.longitude == 116.4 && AdConfig.latitude == 39.9);
		AdView second = banner("l2");
		StubServer.Req request = adRequest("l2");
		// The ad request sends the server's reply, 116.4 and 39.9, not the device's 121.47 and
		// 31.23.
		assertEquals("116.4", request.param("lon"));
		assertEquals("39.9", request.param("lat"));
		first.stop();
		second.stop();
	}

	@Test
	public void noLbsThreadWhenDisabledOrWithoutPermission() throws Exception {
		// LBS enabled but without the location permission.
		AdManager.setEnableLbs(true);
		AdView view = banner("l3");
		adRequest("l3");
		// Then permission without the flag; after both banners no LBS thread exists and no
		// /lbs.htm request has been recorded.
		AdManager.setEnableLbs(false);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AdView other = banner("l4");
		adRequest("l4");
		assertNull(AdConfig.lbsThread);
		assertFalse(server.requests().stream().anyMatch(r -> r.path.equals("/lbs.htm")));
		view.stop();
		other.stop();
	}

	@Test
	public void debugFileSetsServersSpacesAndModes() throws Exception {
		// Lines are name:value pairs; "nokey" has no colon, and the assertions below must still
		// hold with it in the file.
		writeDebugFile("bannerAdSpaceId:b9\nfullScreenAdSpaceId:f9\nvideoPreAdSpaceId:v9\nnokey\n");
		// Log mode is switched off first, so the assertion below shows that reading the debug file
		// turns it back on.
		AdManager.setLogMode(false);
		AdEngine.initAdEngine(app);
		// After init, both the ad URL and the LBS URL point at the local server.
		assertEquals(server.url("/a.htm"), AdConfig.testUrl);
		assertEquals(server.url("/lbs.htm"), AdConfig.lbsUrl);
		assertEquals("b9", AdManager.getAdspaceId());
		assertEquals("f9", AdManager.getFullScreenAdspaceId());
		assertTrue(AdManager.getDebugMode() && AdManager.getLogMode() && AdManager.ismLogShow());
	}

	@Test
	public void requestCarriesDeviceIdAndType() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// With a device id set, the request must report ut 2 and send that id as muid.
		AdView imei = banner("d1");
		StubServer.Req request = adRequest("d1");
		assertEquals("2", request.param("ut"));
		assertEquals("356938035643809", request.param("muid"));
		imei.stop();
		// without an IMEI the MAC address is sent, type 0
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		AdView mac = banner("d2");
		request = adRequest("d2");
		assertEquals("0", request.param("ut"));
		assertTrue(request.param("muid").length() > 0);
		mac.stop();
	}
}
