/*
 * Exercises AdBrowserView, AdWebView and the page bridge under a WebView shadow, Web, that also
 * records loaded URLs and stop calls. browser() opens the browser activity with a land URL, a
 * cookie string and a download track URL as extras. find() walks the view tree to reach the web
 * view, drawer, buttons and loading GIF, and js() calls bridge methods as page script would. The
 * tests cover cookies, land-page callbacks, the back key, the toolbar drawer and its asset icons,
 * downloads, the HTML5 ad bridge, and sensor values sent to the page.
 */
package com.ixrilix.android.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.*;
import android.os.Environment;
import android.view.*;
import android.webkit.*;
import android.widget.ImageButton;

import com.ixrilix.android.ads.views.*;

import java.io.File;
import java.lang.reflect.*;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/**
 * Every WebView in these tests is backed by Web, which is why web() can cast its shadow.
 */
@Config(shadows = BrowserTest.Web.class)
public class BrowserTest extends AdTestBase {

	/** Also records loadUrl and stopLoading; noPage: the URL became a download, getUrl() is null as on a device. */
	@Implements(WebView.class)
	public static class Web extends ShadowWebView {
		final List<String> urls = new ArrayList<String>();
		int stops;
		boolean noPage;
		@Implementation protected void loadUrl(String url) { urls.add(url); super.loadUrl(url); }
		/**
		 * Only counts the call; the base shadow is not invoked.
		 */
		@Implementation protected void stopLoading() { stops++; }
		@Implementation protected String getUrl() { return noPage ? null : super.getUrl(); }
	}

	private String url(String path) {
		return server.url(path);
	}

	private ActivityController<AdBrowserView> browser(String path) {
		// cookieString joins cookies with "|||"; the first test checks that each cookie was set
		// for the land URL.
		Intent intent = new Intent(app, AdBrowserView.class).putExtra("browserurl", url(path))
				.putExtra("cookieString", "stubsid=7|||k=v").putExtra("downloadtrack", url("/track?c=12,0,0,0"));
		return Robolectric.buildActivity(AdBrowserView.class, intent).setup();
	}

	private static <T> T find(View view, Class<T> type) {
		// Depth-first search that returns the first view of the type. A view's own type is checked
		// before its children, and the loop does not start when the view itself matches.
		for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return type.isInstance(view) ? type.cast(view) : null;
	}

	private static <T> T find(Activity activity, Class<T> type) {
		return find(activity.getWindow().getDecorView(), type);
	}

	private static Web web(Activity activity) {
		return (Web) shadowOf(find(activity, AdWebView.class));
	}

	private static void tap(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private boolean icon(View button, String asset) {
		// sameAs compares pixels, so the button must show exactly the bitmap decoded from that
		// asset.
		return ((BitmapDrawable) ((ImageButton) button).getDrawable()).getBitmap().sameAs(Utils.loadAssetsBitmap(app, asset));
	}

	/** Calls the bridge as a page does: the object named adchinasdk, methods marked for JavaScript only. */
	private static void js(AdWebView view, String name, String arg) throws Exception {
		Object bridge = shadowOf(view).getJavascriptInterface("adchinasdk");
		Method method = bridge.getClass().getMethod(name, String.class);
		// Fails with the method name as the message when the annotation is absent, because the
		// platform exposes only annotated methods to pages.
		assertTrue(name, method.isAnnotationPresent(JavascriptInterface.class));
		method.invoke(bridge, arg);
	}

	@Test
	public void browserLoadsPageWithCookiesAndGifBackKeyAndLandPageCallbacks() {
		AdEngine engine = AdEngine.initAdEngine(app);
		// A dynamic proxy records the name of each listener method called, so no full
		// implementation is needed.
		engine.setAdFsListener((AdFsListener) Proxy.newProxyInstance(app.getClassLoader(), new Class[] { AdFsListener.class },
				(p, m, a) -> events.add(m.getName())));
		engine.startFullScreenAd(true);
		ActivityController<AdBrowserView> controller = browser("/land.html");
		AdBrowserView activity = controller.get();
		assertTrue(events.contains("onStartFullScreenLandPage"));
		String land = url("/land.html"), cookies = String.valueOf(CookieManager.getInstance().getCookie(land));
		assertTrue(cookies, cookies.contains("stubsid=7") && cookies.contains("k=v"));
		Web web = web(activity);
		assertEquals(land, web.getLastLoadedUrl());
		View gif = find(activity, GifImageView.class);
		Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		gif.draw(new Canvas(frame));
		// The first drawn frame must not be blank, which shows the GIF was decoded and drawn.
		assertFalse(frame.sameAs(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
		assertEquals(View.VISIBLE, gif.getVisibility());
		WebView view = find(activity, AdWebView.class);
		// The GIF is a loading indicator: it is hidden when a page finishes and shown again when
		// one starts.
		web.getWebViewClient().onPageFinished(view, land);
		assertEquals(View.GONE, gif.getVisibility());
		web.getWebViewClient().onPageStarted(view, land, null);
		assertEquals(View.VISIBLE, gif.getVisibility());
		// back key: the previous page while there is one, then it closes
		web.pushEntryToHistory(land);
		web.pushEntryToHistory(url("/next.html"));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
		controller.destroy();
		// Destroying the activity ends the land page for the full-screen listener; the method name
		// with a lowercase p is used as the interface spells it.
		assertTrue(events.contains("onEndFullScreenLandpage"));
	}

	@Test
	public void drawerOfAssetIconsOpensFromHandleAndButtonsActOnPage() {
		AdBrowserView activity = browser("/land.html").get();
		// The drawer is added only after InitThread has loaded the icons off the main thread and
		// the handler message has run, hence the wait.
		waitFor(() -> find(activity, AdSlidingDrawer.class) != null);
		AdSlidingDrawer drawer = find(activity, AdSlidingDrawer.class);
		View handle = drawer.getChildAt(0);
		ViewGroup toolbar = (ViewGroup) drawer.getChildAt(1);
		View[] buttons = new View[4];
		String[] icons = { "back", "go", "refresh", "stop" };
		for (int i = 0; i < 4; i++) {
			// Each toolbar slot is a group that wraps its ImageButton, in the order back, go,
			// refresh, stop.
			buttons[i] = ((ViewGroup) toolbar.getChildAt(i)).getChildAt(0);
			assertTrue(icons[i], icon(buttons[i], "ixrilix_" + icons[i] + ".png"));
		}
		assertTrue(icon(handle, "ixrilix_handleopen.png"));
		int closed = ((ViewGroup.MarginLayoutParams) drawer.getLayoutParams()).leftMargin;
		tap(handle);
		// Opening the drawer shifts it left by the toolbar's width; for example, a leftMargin of
		// 300 with a 200-wide toolbar ends at 100.
		assertEquals(closed - toolbar.getLayoutParams().width, ((ViewGroup.MarginLayoutParams) drawer.getLayoutParams()).leftMargin);
		assertTrue(icon(handle, "ixrilix_handleclose.png"));

		Web web = web(activity);
		web.pushEntryToHistory(url("/land.html"));
		web.pushEntryToHistory(url("/next.html"));
		// One tap each, so back, forward, reload and stop should each reach the web view once.
		for (View button : buttons) {
			tap(button);
		}
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(1, web.getGoForwardInvocations());
		assertEquals(1, web.getReloadInvocations());
		assertEquals(1, web.stops);
		// back to the first page: the back button shows the finish icon and closes
		tap(buttons[0]);
		// onPageFinished makes the browser check history again; after going back there is no
		// earlier page, so back becomes finish.
		web.getWebViewClient().onPageFinished(find(activity, AdWebView.class), "");
		assertTrue(icon(buttons[0], "ixrilix_finish.png"));
		tap(buttons[0]);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void apkDownloadIsQueuedWithTrackFileOtherTypesAreViewed() throws Exception {
		// Downloads need external storage to be mounted for DownloadManager's destination.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AdBrowserView activity = browser("/app.apk").get();
		// With getUrl() returning null the browser holds no page, which selects the
		// queue-and-close path instead of a VIEW intent.
		web(activity).noPage = true;
		web(activity).getDownloadListener().onDownloadStart(url("/app.apk"), "ua", "attachment; filename=\"game.apk\"", "application/vnd.android.package-archive", 9);
		// The track file name holds a 14-digit stamp and the download id, for example
		// ad_download_<14 digits>_3.txt for id 3.
		File[] tracks = app.getFilesDir().listFiles((dir, name) -> name.matches("ad_download_\\d{14}_\\d+\\.txt"));
		assertEquals(1, tracks.length);
		// The file holds the downloadtrack extra, stored encrypted and read back here with
		// Utils.decrypt.
		assertEquals(url("/track?c=12,0,0,0"), new String(Utils.decrypt(Files.readAllBytes(tracks[0].toPath())), "UTF-8"));
		// Removing everything up to the last underscore and the .txt suffix leaves the download
		// id, which locates the queued request.
		long id = Long.parseLong(tracks[0].getName().replaceAll(".*_|\\.txt", ""));
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id));
		assertEquals(url("/app.apk"), request.getUri().toString());
		assertEquals("game.apk", request.getDestination().getLastPathSegment()); // the header's file name
		assertTrue(activity.isFinishing());
		// from a page: a VIEW intent, and the page stays
		AdBrowserView other = browser("/land.html").get();
		web(other).getDownloadListener().onDownloadStart(url("/v.mp4"), "ua", null, "video/mp4", 9);
		Intent view = nextActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url("/v.mp4"), view.getDataString());
		assertEquals("video/mp4", view.getType());
		assertFalse(other.isFinishing());
	}

	@Test
	public void html5AdPageReachesTheBridge() throws Exception {
		JSONObject btn = new JSONObject().put("type", "down").put("down", url("/app.apk"));
		// An html5 ad with a download button; imgu is the page the ad view loads.
		server.putAd("h5", ad("html5", "html5", url("/ad.html")).put("btn", btn).toString());
		Activity activity = activity();
		AdView adView = new AdView(activity, "h5", false, false);
		activity.setContentView(adView);
		adView.start();
		waitFor(() -> find(activity, AdWebView.class) != null);
		AdWebView page = find(activity, AdWebView.class);
		assertTrue(String.valueOf(CookieManager.getInstance().getCookie(page.getUrl())).contains("stubsid="));
		// a second banner's page, with its own click URL, does not take this page's calls
		server.putAd("h6", ad("html5", "html5", url("/ad.html")).put("cu", url("/land6.html")).toString());
		Activity other = activity();
		AdView otherView = new AdView(other, "h6", false, false);
		other.setContentView(otherView);
		otherView.start();
		waitFor(() -> find(other, AdWebView.class) != null);
		otherView.stop();

		// An empty argument opens the ad's own click URL and sends its click track; a URL-encoded
		// argument opens that URL instead.
		js(page, "adclick", "");
		assertEquals(url("/land.html"), nextActivity().getStringExtra("browserurl"));
		awaitRequest(r -> r.path.equals("/clk1"));
		js(page, "adclick", URLEncoder.encode(url("/other.html"), "utf-8"));
		assertEquals(url("/other.html"), nextActivity().getStringExtra("browserurl"));
		// actbtnclick acts as the download button and sends track 200; actevt sends a track whose
		// code is its argument.
		js(page, "actbtnclick", "");
		assertEquals(url("/app.apk"), nextActivity().getStringExtra("browserurl"));
		awaitTrack("200");
		js(page, "actevt", "213");
		awaitTrack("213");
		js(page, "openvideo", URLEncoder.encode(url("/v.mp4"), "utf-8"));
		Intent video = nextActivity();
		assertEquals(NomalVideoPlayActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(url("/v.mp4"), video.getStringExtra("video_url"));
		js(page, "openweb", URLEncoder.encode(url("/web.html"), "utf-8"));
		AdBrowserView opened = Robolectric.buildActivity(AdBrowserView.class, nextActivity()).setup().get();
		assertEquals(url("/web.html"), web(opened).getLastLoadedUrl());
		js(find(opened, AdWebView.class), "actevt", "216"); // the opened page reaches its ad's controller
		awaitTrack("216");
		// closeweb on the ad page finishes the browser activity it opened.
		js(page, "closeweb", "");
		assertTrue(opened.isFinishing());
		adView.stop();
	}

	@Test
	public void sensorValuesReachThePageUntilClosed() throws Exception {
		Locale.setDefault(Locale.GERMANY); // the page reads "1.000000", not "1,000000"
		Activity activity = activity();
		SensorManager manager = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
		int[] types = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LINEAR_ACCELERATION };
		float[][] values = { { 0, 0, 9.81f }, { 30, 0, -40 }, { 0.1f, 0.2f, 0.3f }, { 1, 2, 3 } };
		Sensor[] sensors = new Sensor[4];
		for (int i = 0; i < 4; i++) {
			shadowOf(manager).addSensor(sensors[i] = ShadowSensor.newInstance(types[i]));
		}
		AdWebView page = new AdWebView(activity);
		// opensensor registers one listener per sensor type, four here; closesensor later
		// unregisters them all.
		js(page, "opensensor", "");
		assertEquals(4, shadowOf(manager).getListeners().size());
		for (int i = 0; i < 4; i++) {
			// Events arrive in the order accelerometer, magnetic, gyroscope, linear. By the
			// magnetic event both gravity and field values are present, so getRotationMatrix
			// succeeds and the orientation is filled in.
			shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors[i], values[i]).build(), sensors[i]);
		}
		List<String> urls = ((Web) shadowOf(page)).urls;
		// The last two loaded URLs are the motion script followed by the orientation script.
		String motion = urls.get(urls.size() - 2), orientation = urls.get(urls.size() - 1);
		// Gyroscope x, y, z map to alpha, beta, gamma: 0.1 to alpha, 0.2 to beta, 0.3 to gamma.
		assertTrue(motion, motion.contains("type:'devicemotion', acceleration: { x: 1.000000, y: 2.000000, z: 3.000000 }, accelerationIncludingGravity:"
				+ " { x: 0.000000, y: 0.000000, z: 9.810000 }, rotationRate: { beta: 0.200000, gamma: 0.300000, alpha: 0.100000 }"));
		// Gravity along z with a field of (30, 0, -40) gives a rotation matrix whose azimuth is
		// atan2(-1, 0) = -π/2, which the listener converts to -90 degrees.
		assertTrue(orientation, orientation.contains("'deviceorientation'") && orientation.contains("alpha: -90.000000"));
		js(page, "closesensor", "");
		assertTrue(shadowOf(manager).getListeners().isEmpty());
	}
}
