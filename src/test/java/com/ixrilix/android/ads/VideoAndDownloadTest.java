/*
 * Tests the video player activity, the plain page-video player and the handling of finished
 * downloads under Robolectric with the local server. fullScreenAd receives an image ad and
 * collects the ArgName extra from each activity a show starts; player passes such a name to an
 * AdVideoPlayerActivity built directly for /v.mp4, so display, click, track and finish events are
 * tied to that shown ad. Playback is simulated: ShadowMediaPlayer gets a 5000 ms clip, the surface
 * is created by hand and time moves only when the main looper is idled. The download tests enqueue
 * through a shadowed DownloadManager, write a track file and broadcast completion.
 */
package com.ixrilix.android.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.ixrilix.android.ads.views.AdVideoPlayerActivity;
import com.ixrilix.android.ads.views.AdWebView;
import com.ixrilix.android.ads.views.GifImageView;
import com.ixrilix.android.ads.views.NomalVideoPlayActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Installs the DownloadManager shadow below for every test in this class.
 */
@Config(shadows = VideoAndDownloadTest.MediaTypeDownloads.class)
public class VideoAndDownloadTest extends AdTestBase {
	private static final String APK = "application/vnd.android.package-archive";
	/**
	 * Destination of every enqueued download; the install intent must point at it.
	 */
	private final Uri local = Uri.fromFile(new File("/sdcard/Download/app.apk"));
	/**
	 * The last MediaPlayer created, captured by the listener set in createSurface; tests read its
	 * state and position through it.
	 */
	private MediaPlayer media;

	/** Robolectric's download cursor has no media_type column; this one answers the request's MIME type. */
	@Implements(DownloadManager.class)
	public static class MediaTypeDownloads extends ShadowDownloadManager {
		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			// The media type column is reported at index 99, and getString maps index 99 back to
			// the MIME type of the request whose id is in the row, so readers of COLUMN_MEDIA_TYPE
			// see APK; every other index passes through.
			return new CursorWrapper(super.query(query)) {
				public int getColumnIndex(String name) {
					return DownloadManager.COLUMN_MEDIA_TYPE.equals(name) ? 99 : super.getColumnIndex(name);
				}
				public String getString(int i) {
					return i != 99 ? super.getString(i) : ((ShadowRequest) Shadow.extract(
							getRequest(getLong(getColumnIndex(DownloadManager.COLUMN_ID))))).getMimeType().toString();
				}
			};
		}
	}

	/** Receives a full-screen ad, shows it once per arg; returns the ArgNames. */
	private String[] fullScreenAd(String... args) throws Exception {
		// The ad type is img here; the activities started are read only for ArgName and never set
		// up.
		server.putAd("fs1", ad("img", "jpg", serveImage("/f.jpg", Bitmap.CompressFormat.JPEG)).toString());
		AdEngine engine = AdEngine.initAdEngine(app);
		engine.setAdFsListener(new AdFsListener() {
			public void onReceiveFullScreenAd() { events.add("receive"); }
			public void onFailedToReceiveFullScreenAd() {}
			public void onDisplayFullScreenAd() { events.add("display"); }
			public void onClickFs() { events.add("click"); }
			public void onStartFullScreenLandPage() {}
			public void onEndFullScreenLandpage() {}
		});
		engine.setAdFullScreenFinishListener(arg -> events.add("finish:" + arg));
		engine.startFullScreenAd(false);
		waitFor(() -> events.contains("receive"));
		// Each show starts one activity; nextActivity is read right after each call, so names[i]
		// belongs to args[i].
		String[] names = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			engine.showFullScreenAd(args[i]);
			names[i] = nextActivity().getStringExtra("ArgName");
		}
		return names;
	}

	private ActivityController<AdVideoPlayerActivity> player(String argName) {
		// The clip lasts 5000 ms and takes 100 ms to prepare, and it moves forward only as the
		// looper clock advances.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/v.mp4")), new ShadowMediaPlayer.MediaInfo(5000, 100));
		// Built directly rather than from the shown intent, with only ADUrl and ArgName as extras.
		Intent intent = new Intent(app, AdVideoPlayerActivity.class).putExtra("ADUrl", server.url("/v.mp4")).putExtra("ArgName", argName);
		return createSurface(Robolectric.buildActivity(AdVideoPlayerActivity.class, intent).setup());
	}

	/** Does what Android does once the window is shown: creates the player's surface. */
	private ActivityController<AdVideoPlayerActivity> createSurface(ActivityController<AdVideoPlayerActivity> c) {
		// The listener is set before surfaceCreated and media is read after it, so the player the
		// tests use is the one created once the surface exists; after recreate this must run again
		// to catch the new player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> media = player);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(find(c.get().getWindow().getDecorView(), SurfaceView.class)).getFakeSurfaceHolder();
		// Calls each registered callback, as Android would once the window is shown.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return c;
	}

	/**
	 * Unlike the search in FullScreenAdTest, children are searched before the view itself, so the
	 * first matching descendant wins over a matching parent.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return type.isInstance(v) ? type.cast(v) : null;
	}

	private static void play(long ms) {
		// Advances the paused main looper's clock by ms, running every callback due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private long count(String code) {
		// Counts track requests whose c is the code followed by ",0,0,0", e.g. "211,0,0,0" for
		// count("211"), so repeated ends can be told apart.
		return server.requests().stream().filter(r -> r.path.equals("/track") && (code + ",0,0,0").equals(r.param("c"))).count();
	}

	@Test
	public void playerPlaysWithLoadingGifReportsStartAndCompletion() throws Exception {
		ActivityController<AdVideoPlayerActivity> c = player(fullScreenAd("done")[0]);
		View loading = find(c.get().getWindow().getDecorView(), GifImageView.class);
		assertEquals(View.VISIBLE, loading.getVisibility());
		// 100 ms covers the preparation delay, so the clip is started and the loading GIF hidden.
		play(100);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(media).getState());
		assertEquals(View.GONE, loading.getVisibility());
		awaitTrack("210");
		awaitTrack("2");
		assertTrue(events.contains("display"));
		// a tap on the video opens the ad's click
		find(c.get().getWindow().getDecorView(), SurfaceView.class).performClick();
		assertEquals(server.url("/land.html"), nextActivity().getStringExtra("browserurl"));
		assertTrue(events.contains("click"));
		// 5000 ms more reaches the end of the clip; completion finishes the activity and sends
		// 212.
		play(5000);
		assertTrue(c.get().isFinishing());
		awaitTrack("212");
		waitFor(() -> events.contains("finish:done"));
	}

	@Test
	public void closeButtonBackKeyAndErrorEachEndIt() throws Exception {
		// One received ad shown three times gives three ArgNames, one per way of ending.
		String[] names = fullScreenAd("close", "back", "error");
		ActivityController<AdVideoPlayerActivity> c = player(names[0]);
		find(c.get().getWindow().getDecorView(), Button.class).performClick();
		assertTrue(c.get().isFinishing());
		// Each manual end adds one 211, so the back-key case waits for the count to reach 2.
		waitFor(() -> count("211") == 1 && events.contains("finish:close"));

		c = player(names[1]);
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(c.get().isFinishing());
		waitFor(() -> count("211") == 2 && events.contains("finish:back"));

		c = player(names[2]);
		// An unknown media error is scheduled 1000 ms into the clip; 1500 ms covers the 100 ms
		// preparation and that offset.
		shadowOf(media).getMediaInfo().scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		play(1500);
		assertTrue(c.get().isFinishing());
		awaitTrack("videoerror");
		waitFor(() -> events.contains("finish:error"));
		assertEquals(0, count("212")); // an error is not a completion
	}

	@Test
	public void keepsItsPlaceAcrossPauseAndRecreation() throws Exception {
		ActivityController<AdVideoPlayerActivity> c = player(fullScreenAd("x")[0]);
		// left and back while still preparing: nothing to start yet
		shadowOf(media).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		c.pause().resume();
		// 1600 ms: prepared after 100 ms, then more than a second of playback, which the position
		// check below relies on.
		play(1600);
		assertFalse(c.get().isFinishing());
		c.pause();
		assertFalse(media.isPlaying());
		c.resume();
		assertTrue(media.isPlaying());
		int at = media.getCurrentPosition();
		assertTrue(at > 1000);
		// recreate makes a new activity and surface, so the surface callbacks and the create
		// listener are run again; playback must resume at the saved position.
		createSurface(c.recreate());
		play(100);
		assertTrue(media.isPlaying());
		assertEquals(at, media.getCurrentPosition());
		assertEquals(1, events.stream().filter(e -> e.equals("display")).count()); // start reported once
	}

	@Test
	public void pageVideoPlaysInThePlainPlayerWithoutReports() throws Exception {
		fullScreenAd(); // received, not shown
		// openvideo takes the URL encoded; the player must get it decoded, with its query kept.
		new AdWebView(activity()).openvideo(URLEncoder.encode(server.url("/v.mp4?a=1"), "utf-8"));
		NomalVideoPlayActivity plain = Robolectric.buildActivity(NomalVideoPlayActivity.class, nextActivity()).setup().get();
		ShadowVideoView video = shadowOf(find(plain.getWindow().getDecorView(), VideoView.class));
		assertEquals(server.url("/v.mp4?a=1"), video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// Completion is invoked directly with a null player and should finish the activity.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(plain.isFinishing());
		// Gives any reporting from another thread time to arrive before asserting that none did.
		Thread.sleep(300);
		assertFalse(events.contains("display"));
		assertTrue(server.requests().stream().noneMatch(r -> r.path.equals("/track")));
	}

	private long download(int status) {
		// The status set on the shadowed request is what later queries for this download report.
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(server.url("/app.apk"))).setMimeType(APK).setDestinationUri(local);
		long id = ((DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE)).enqueue(request);
		shadowOf(request).setStatus(status);
		return id;
	}

	/** The track file as AdBrowserView.onDownloadStart writes it. */
	private File trackFile(long ageMs, long id) throws Exception {
		// The name holds the creation time moved back by ageMs and the download id, e.g. ageMs 0
		// and id 5 gives ad_download_ + the current time as yyyyMMddHHmmss + _5.txt; the content
		// is the encrypted track URL.
		String name = "ad_download_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - ageMs)) + "_" + id + ".txt";
		FileOutputStream out = app.openFileOutput(name, 0);
		out.write(Utils.encrypt(server.url("/dl?ad=1")));
		out.close();
		return app.getFileStreamPath(name);
	}

	private void complete(long id) {
		// The broadcast is delivered on the main looper, so idling it runs the receiver before the
		// assertions.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void finishedApkInstallsSendsTrackAndDeletesFile() throws Exception {
		long id = download(DownloadManager.STATUS_SUCCESSFUL);
		File file = trackFile(0, id);
		complete(id);
		Intent install = nextActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(APK, install.getType());
		assertEquals(local, install.getData());
		// The decrypted track URL is requested with its ad parameter intact.
		assertEquals("1", awaitRequest(r -> r.path.equals("/dl")).param("ad"));
		assertFalse(file.exists());
	}

	@Test
	public void staleOrOtherTrackFileAndFailedDownloadSendNothing() throws Exception {
		long id = download(DownloadManager.STATUS_SUCCESSFUL);
		// An eight-day-old file, and a fresh one for another id: neither is sent or deleted,
		// though the install still starts.
		File old = trackFile(8L * 24 * 3600 * 1000, id);
		File other = trackFile(0, id + 1000);
		complete(id);
		assertNotNull(nextActivity());
		assertTrue(old.exists() && other.exists());
		// failed: only logs
		AdManager.setmLogShow(true);
		id = download(DownloadManager.STATUS_FAILED);
		File file = trackFile(0, id);
		complete(id);
		assertTrue(ShadowLog.getLogsForTag("IxriLix").stream().anyMatch(l -> l.msg.equals("下载失败")));
		assertNull(nextActivity());
		assertTrue(file.exists());
		Thread.sleep(300);
		// No request at all: neither the skipped files nor the failed download's file led to a
		// track call.
		assertTrue(server.requests().isEmpty());
	}
}
