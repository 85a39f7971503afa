/*
 * Runs ExampleActivity under Robolectric against a local StubServer that serves one JPEG ad for
 * each of the three ad spaces, then prints what happened and saves a screenshot. It writes a debug
 * file that points testurl and lbsurl at the server, and sets AdConfig.debugFilePath to it before
 * the activity is built, because initAdEngine loads the debug configuration while onCreate runs.
 * It then drives the main looper by hand for four seconds so background results reach the
 * listeners, and it builds any FullScreenAdActivity the SDK starts.
 */
package com.ixrilix.android.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import com.ixrilix.android.ads.AdConfig;
import com.ixrilix.android.ads.stub.StubServer;
import com.ixrilix.android.ads.views.FullScreenAdActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * mvn -B test -Pexample: starts ExampleActivity under Robolectric (the Android host) against the
 * stand-in server, prints the callbacks and the requests the server saw, saves target/example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		StubServer server = new StubServer().start();
		serveAd(server, "banner1", "img", 0xFF1565C0, "IxriLix banner");
		serveAd(server, "agg1", "img", 0xFF2E7D32, "Banner via Adapter06");
		serveAd(server, "fs1", "fs", 0xFFC62828, "Full-screen ad");
		Application app = RuntimeEnvironment.getApplication();
		File debug = new File(app.getFilesDir(), "ixrilix_debug.txt");
		Files.write(debug.toPath(), ("testurl:" + server.url("/a.htm") + "\nlbsurl:" + server.url("/lbs.htm")).getBytes());
		AdConfig.debugFilePath = debug.getPath();

		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// Android's part for a few seconds: run the main looper, start the activity the SDK asks for
		for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Each 20 ms pass runs the main-thread work posted since the last pass, such as the
			// results that AsyncTasks posts.
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric records started activities instead of launching them, so the run takes
			// the next intent and creates the full-screen activity itself; intents for other
			// activities are dropped.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && FullScreenAdActivity.class.getName().equals(next.getComponent().getClassName())) {
				Robolectric.buildActivity(FullScreenAdActivity.class, next).setup();
			}
		}

		System.out.println("== listener callbacks");
		for (String callback : activity.callbacks) {
			System.out.println("  " + callback);
		}
		System.out.println("== aggregator layout: " + activity.aggregatorLayout.getEvents() + "\n== requests the server saw");
		for (StubServer.Req request : server.requests()) {
			System.out.println("  " + request);
		}
		View screen = activity.getWindow().getDecorView();
		// Sized to the decor view; the NATIVE graphics mode on the class makes draw produce real
		// pixels rather than a blank bitmap.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/example.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screen saved to target/example.png");
		server.stop();
	}

	/** A jpg ad with the text; its tracks come as /SPACE/track?c=CODE,0,0,0&ma=... */
	private static void serveAd(StubServer server, String space, String type, int color, String text) throws Exception {
		// Draws the text in white at x 12, baseline 34, on a 320 by 50 image of the given opaque
		// color, then encodes it as JPEG at quality 90.
		Bitmap image = Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888);
		image.eraseColor(color);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(26);
		new Canvas(image).drawText(text, 12, 34, paint);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		server.putFile("/" + space + ".jpg", jpg.toByteArray(), "image/jpeg");
		// TrackReporter.sendTrack appends the code to rbu, which is why rbu ends at c=: a track
		// with code 5 arrives as /SPACE/track?c=5,0,0,0 followed by the ma parameters.
		server.putAd(space, new JSONObject().put("type", type).put("imgt", "jpg").put("imgu", server.url("/" + space + ".jpg"))
				.put("rbu", server.url("/" + space + "/track?c=")).put("itu", server.url("/" + space + "/imp")).toString());
	}
}
