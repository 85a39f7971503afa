/*
 * Shared setup for the SDK's Robolectric tests. Before each test it starts a StubServer, clears
 * the engine singleton and the full-screen controller, resets AdManager and AdConfig static
 * fields, and writes a debug file that points ad and location requests at the server. Subclasses
 * store answers on the server, drive views, and block in waitFor or awaitRequest while the main
 * looper keeps running. After each test, full-screen ads are stopped and the server is shut down.
 */
package com.ixrilix.android.ads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.ixrilix.android.ads.controllers.FullScreenAdController;
import com.ixrilix.android.ads.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the stand-in server, points the SDK at it through the debug file and resets the SDK's static state. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AdTestBase {
	protected StubServer server;
	protected Application app;
	/**
	 * Listener callbacks in subclasses append names here; JUnit creates a new instance for each
	 * test, so the list starts empty.
	 */
	protected final List<String> events = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new StubServer().start();
		// The engine singleton sits in a private static field, so reflection clears it; otherwise
		// an engine from an earlier test would carry over.
		java.lang.reflect.Field engine = AdEngine.class.getDeclaredField("instance");
		engine.setAccessible(true);
		engine.set(null, null);
		FullScreenAdController.release();
		AdManager.refreshInterval = AdManager.defaultRefreshInterval;
		AdManager.refreshIntervalSet = false;
		AdManager.setDebugMode(false);
		AdManager.setEnableLbs(false);
		AdConfig.longitude = AdConfig.latitude = 0;
		AdConfig.lbsRefreshTime = 15;
		AdConfig.lbsThread = null;
		AdConfig.lbsThreadRunning = AdConfig.locatorRunning = false;
		// This runs last because writeDebugFile needs app and server, which are set above.
		writeDebugFile("fullScreenAdSpaceId:fs1\n");
	}

	@After
	public void stopServer() {
		if (FullScreenAdController.getInstance() != null) {
			FullScreenAdController.getInstance().stopAds();
		}
		server.stop();
	}

	protected void writeDebugFile(String extra) throws Exception {
		File debug = new File(app.getFilesDir(), "ixrilix_debug.txt");
		FileWriter writer = new FileWriter(debug);
		// The testurl and lbsurl lines send ad and location requests to the server. Each call
		// rewrites the whole file, so a later call must repeat any extra keys it still needs.
		writer.write("testurl:" + server.url("/a.htm") + "\nlbsurl:" + server.url("/lbs.htm") + "\n" + extra);
		writer.close();
		AdConfig.debugFilePath = debug.getPath();
	}

	/** An ad answer; rbu makes tracks arrive as /track?c=CODE,0,0,0&ma=... */
	protected JSONObject ad(String type, String imgt, String imgu) throws Exception {
		// itu joins two impression URLs with "|||"; tests wait for both /imp1 and /imp2.
		return new JSONObject().put("type", type).put("imgt", imgt).put("imgu", imgu)
				.put("rbu", server.url("/track?c=")).put("cu", server.url("/land.html"))
				.put("itu", server.url("/imp1") + "|||" + server.url("/imp2")).put("ctu", server.url("/clk1"));
	}

	protected static byte[] image(Bitmap.CompressFormat format, int color) {
		// The image is a 64x32 block of one colour, so any pixel drawn from the ad can be checked
		// against that colour.
		Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 100, out);
		return out.toByteArray();
	}

	protected String serveImage(String path, Bitmap.CompressFormat format) {
		server.putFile(path, image(format, Color.RED), format == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg");
		return server.url(path);
	}

	protected static void waitFor(BooleanSupplier condition) {
		// Polls for at most 15 seconds, idling the main looper each round so posted callbacks and
		// handler messages run; an interrupt returns without failing.
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		fail("timed out");
	}

	/** Waits, running the main looper, for a request that matches. */
	protected StubServer.Req awaitRequest(Predicate<StubServer.Req> match) {
		waitFor(() -> server.requests().stream().anyMatch(match));
		return server.requests().stream().filter(match).findFirst().get();
	}

	protected StubServer.Req awaitTrack(String code) {
		return awaitRequest(r -> r.path.equals("/track") && (code + ",0,0,0").equals(r.param("c")));
	}

	protected boolean sawTrack(String code) {
		return server.requests().stream().anyMatch(r -> r.path.equals("/track") && (code + ",0,0,0").equals(r.param("c")));
	}

	protected Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}
}
