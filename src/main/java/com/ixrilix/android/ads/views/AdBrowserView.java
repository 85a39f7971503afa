/*
 * Hosts an ad landing page in a full-screen activity. onCreate reads the URL and flags from the
 * intent extras, installs cookies, builds the view tree through setupViews and loads the page, and
 * it also creates a handler and starts a background InitThread. buildDrawer builds a sliding
 * toolbar drawer with back, go, refresh and stop buttons, and it is rebuilt on configuration
 * changes because its sizes depend on the screen width. A download started by the page is either
 * queued with the system DownloadManager, reached through reflection, or handed to another app
 * with a VIEW intent. closeBrowser and onDestroy tear down the web view, the loading animation and
 * the bitmaps, and notify the shared controllers.
 */
package com.ixrilix.android.ads.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.LogUtil;
import com.ixrilix.android.ads.Utils;
import com.ixrilix.android.ads.controllers.AdViewController;
import com.ixrilix.android.ads.controllers.BaseController;
import com.ixrilix.android.ads.controllers.FullScreenAdController;

import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdBrowserView extends Activity implements DownloadListener {

	/**
	 * Created once in setupViews and set to null by closeBrowser, so code that runs after closing
	 * must check for null, as onKeyDown does.
	 */
	AdWebView webView;

	/**
	 * Animated loading indicator centred over the page; it is released and nulled on close, on
	 * destroy and on every configuration change.
	 */
	GifImageView loadingView;

	/**
	 * Built lazily in setupViews inside contentFrame; it holds the page wrapper and the loading
	 * indicator.
	 */
	protected RelativeLayout rootLayout;

	private int counter = 0;

	/**
	 * True when the intent asks for an open-web page; such an activity registers itself with
	 * AdWebView in onCreate and unregisters in onDestroy.
	 */
	private boolean openWebPage = false;

	private boolean banner = false;

	private BaseController controller;

	/**
	 * When true, the web view gets a transparent background.
	 */
	private boolean transparent = false;

	private boolean finished = false;

	/**
	 * Tracking URL from the intent; it is stored encrypted in a private file for each enqueued
	 * download so the completion receiver can pick it up.
	 */
	private String downloadTrackUrl;

	/**
	 * Cookie segments separated by |||, applied to the page URL before loading.
	 */
	private String cookieString = "";

	/**
	 * Top-level content view holding rootLayout and, once built, the drawer, so the drawer can be
	 * removed and re-added on rotation without touching the page.
	 */
	FrameLayout contentFrame;

	LinearLayout toolbar;

	AdSlidingDrawer drawer;

	ImageButton handleButton;

	ImageButton backButton;

	ImageButton goButton;

	ImageButton refreshButton;

	ImageButton stopButton;

	Drawable backgroundDrawable;

	Bitmap backBitmap;

	Bitmap stopBitmap;

	Bitmap goBitmap;

	Bitmap finishBitmap;

	Bitmap handleBitmap;

	Bitmap refreshBitmap;

	Bitmap backgroundBitmap;

	/**
	 * Starts in dp and is scaled to pixels once in onCreate; at density 1.5 it becomes 72.
	 */
	int buttonHeight = 48;

	int buttonWidth = 48;

	int bgColor = Color.DKGRAY;

	boolean closed = false;

	Handler handler;

	final String backIconFile = "ixrilix_back.png";

	final String bgImageFile = "ixrilix_bg.png";

	final String finishIconFile = "ixrilix_finish.png";

	final String goIconFile = "ixrilix_go.png";

	final String handleCloseFile = "ixrilix_handleclose.png";

	final String handleOpenFile = "ixrilix_handleopen.png";

	final String refreshIconFile = "ixrilix_refresh.png";

	final String stopIconFile = "ixrilix_stop.png";

	private FrameLayout wrapperLayout;

	/**
	 * Hidden container for a full-screen custom view; customView and customViewCallback hold the
	 * current one so closeBrowser can hide it and notify the callback.
	 */
	FrameLayout customViewContainer;

	private FrameLayout webContainer;

	View customView;

	CustomViewCallback customViewCallback;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Build.VERSION.SDK is the API level as a string, parsed here so it can be compared with
		// version codes.
		int currentapiVersion = Integer.valueOf(Build.VERSION.SDK).intValue();
		// The hardware-acceleration window flag is set only when AdManager asks for it and the API
		// level is Honeycomb or newer.
		if (AdManager.hardwareAccelerated) {
			if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED); // 开启硬件加速
			}
		}
		// Must run before setContentView, which happens inside setupViews, because Android rejects
		// window features requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Tells the full-screen ad listener, if one is registered, that the landing page is
		// starting; onDestroy sends the matching end event.
		if (FullScreenAdController.getInstance() != null) {
			if (FullScreenAdController.getInstance().getListener() != null) {
				FullScreenAdController.getInstance().getListener()
						.onStartFullScreenLandPage();
			}
		}
		/**
		 * 按照屏幕分辨率计算尺寸 设置按钮大小
		 */
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		// Converts the 48 dp defaults to pixels, truncating the result; onCreate runs once per
		// activity instance, so the scaling is never applied twice.
		buttonHeight = (int) (buttonHeight * density);
		buttonWidth = (int) (buttonWidth * density);

		LogUtil.addLog("进入 AdBrowserView");

		if (this.contentFrame == null) {
			this.contentFrame = new FrameLayout(this);
			this.contentFrame.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}

		// The handler is assigned before InitThread starts, so the field is already set when the
		// thread runs.
		handler = new BrowserHandler(this);
		new InitThread(this).start();

		// url stays empty when the intent carries no extras, and that empty URL is then loaded.
		String url = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("browserurl");
			openWebPage = extras.getBoolean("isopenweb");
			banner = extras.getBoolean("isbanner");
			transparent = extras.getBoolean("istransparent");
			downloadTrackUrl = extras.getString("downloadtrack");
			// Falls back to an empty string when the extra is absent.
			cookieString = extras.getString("cookieString", ""); // openweb gives none
			// Only one open-web page is kept: any earlier one is finished before this activity
			// registers itself.
			if (openWebPage) {
				if (AdWebView.openedWebPage != null) {
					AdWebView.openedWebPage.finish();
				}
				AdWebView.setOpenWebPage(this);
			}
		}

		// The views must exist before loadUrl, and the cookies are set before the request so the
		// first load carries them.
		this.setupViews();
		/**
		 * 添加COOKIE
		 */
		setCookies(this, url, cookieString);

		this.webView.loadUrl(url);
		LogUtil.addLog(url);
	}

	// Also sets a banner page's cookies (ContentView)
	static void setCookies(Context context, String url, String cookieString) {
		// Splits on the literal ||| (escaped because split takes a regex), so "a=1|||b=2" gives
		// two setCookie calls on url. An empty cookieString still yields one empty segment; it is
		// skipped, but cookies are still enabled and synced once.
		String[] cookSeries = cookieString.split("\\|\\|\\|");
		for (int i = 0; i < cookSeries.length; i++) {
			String cookStr = cookSeries[i];
			// The sync manager is created and synced for every segment, not once for the whole
			// loop.
			CookieSyncManager.createInstance(context);
			CookieManager cm = CookieManager.getInstance();
			cm.setAcceptCookie(true);
			if (cookStr != null && cookStr.length() > 0) {
				cm.setCookie(url, cookStr);
			}
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * The value is passed to the web view only when setupViews creates it, so it must be set
	 * before that to take effect.
	 */
	public final void setController(BaseController controller) {
		this.controller = controller;
	}

	/**
	 * rootLayout, webView and loadingView are created only when null, so a repeated call from
	 * onConfigurationChanged only reapplies the loading view's size and GIF. The hierarchy is
	 * contentFrame > rootLayout > wrapperLayout > [customViewContainer, webLayout > webContainer >
	 * webView], with loadingView added to rootLayout.
	 */
	private void setupViews() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		if (rootLayout == null) {
			rootLayout = new RelativeLayout(getApplicationContext());
			rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			contentFrame.addView(this.rootLayout);
			setContentView(contentFrame);
		}

		// Suspends the current banner controller on every call while the landing page shows;
		// closeBrowser releases it.
		if (AdViewController.currentController != null) {
			AdViewController.currentController.suspend();
		}

		if (webView == null) {
			this.webView = new AdWebView(this);
			this.webView.setController(controller);
			if (this.transparent) {
				this.webView.setBackgroundColor(Color.TRANSPARENT);
			}
			WebSettings settings = this.webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setUseWideViewPort(true);

			this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			wrapperLayout = new FrameLayout(this);
			wrapperLayout.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			this.customViewContainer = new FrameLayout(this);
			this.customViewContainer.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			// Starts hidden until a custom view is placed in it.
			this.customViewContainer.setVisibility(View.GONE);
			this.wrapperLayout.addView(this.customViewContainer);
			LinearLayout webLayout = new LinearLayout(this);
			webLayout.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			this.webContainer = new FrameLayout(this);
			this.webContainer.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			webLayout.addView(this.webContainer);
			this.webContainer.addView(this.webView);
			wrapperLayout.addView(webLayout);
			rootLayout.addView(wrapperLayout);

			// Page navigation, chrome events, downloads and touches are routed through these
			// listeners, and each one is given this activity.
			this.webView.setWebViewClient(new BrowserWebViewClient(this));
			this.webView.setWebChromeClient(new BrowserChromeClient(this));
			this.webView.setDownloadListener(this);

			this.webView.setOnTouchListener(new WebTouchListener(this));
		}

		// 64 dp square, centred in rootLayout.
		int gifWidth = Utils.dip2px(this, 64);
		int gifHeight = Utils.dip2px(this, 64);
		if (loadingView == null) {
			loadingView = new GifImageView(getApplicationContext());
			rootLayout.addView(loadingView);
			loadingView.setScaleType(ScaleType.FIT_CENTER);
			// Brought to the front so it draws above the web page.
			loadingView.bringToFront();
		}
		RelativeLayout.LayoutParams gifViewLayoutParams = new RelativeLayout.LayoutParams(
				gifWidth, gifHeight);
		gifViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingView.setLayoutParams(gifViewLayoutParams);
		// Uses the app-supplied GIF resource when AdManager names one that exists, and the default
		// GIF from assets otherwise.
		if (AdManager.getLoadingImg() != 0
				&& Utils.isExists(getResources(), AdManager.getLoadingImg())) {
			loadingView.setGifResource(AdManager.getLoadingImg());
		} else {
			loadingView.setGifStream(Utils.loadAssetsInputStream(
					getApplicationContext(), AdManager
							.getDefaultLoadingGifPath()));
		}
	}

	/**
	 * Reads the bitmap fields and backgroundDrawable as they stand at call time, so they must be
	 * loaded first. The toolbar is 4/5 of the display width, for example 864 px on a 1080 px
	 * screen, and is split into four equal-weight cells that each centre one button of buttonWidth
	 * by buttonHeight.
	 */
	final void buildDrawer() {
		toolbar = new LinearLayout(this);
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width * 4 / 5,
				buttonHeight);
		toolbar.setLayoutParams(params);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		toolbar.setOrientation(LinearLayout.HORIZONTAL);
		toolbar.setBackgroundDrawable(backgroundDrawable);

		LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, buttonHeight, 1);
		LinearLayout backCell = new LinearLayout(this);
		LinearLayout goCell = new LinearLayout(this);
		LinearLayout refreshCell = new LinearLayout(this);
		LinearLayout stopCell = new LinearLayout(this);
		backCell.setLayoutParams(weightParams);
		goCell.setLayoutParams(weightParams);
		refreshCell.setLayoutParams(weightParams);
		stopCell.setLayoutParams(weightParams);
		backCell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		goCell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		refreshCell.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		stopCell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				buttonWidth, buttonHeight);
		backButton = new ImageButton(this);
		goButton = new ImageButton(this);
		refreshButton = new ImageButton(this);
		stopButton = new ImageButton(this);
		backButton.setLayoutParams(buttonParams);
		goButton.setLayoutParams(buttonParams);
		refreshButton.setLayoutParams(buttonParams);
		stopButton.setLayoutParams(buttonParams);
		backButton.setImageBitmap(backBitmap);
		goButton.setImageBitmap(goBitmap);
		refreshButton.setImageBitmap(refreshBitmap);
		stopButton.setImageBitmap(stopBitmap);
		backButton.setScaleType(ScaleType.CENTER_INSIDE);
		goButton.setScaleType(ScaleType.CENTER_INSIDE);
		refreshButton.setScaleType(ScaleType.CENTER_INSIDE);
		stopButton.setScaleType(ScaleType.CENTER_INSIDE);
		backButton.setBackgroundColor(Color.TRANSPARENT);
		goButton.setBackgroundColor(Color.TRANSPARENT);
		refreshButton.setBackgroundColor(Color.TRANSPARENT);
		stopButton.setBackgroundColor(Color.TRANSPARENT);
		backCell.addView(backButton);
		goCell.addView(goButton);
		refreshCell.addView(refreshButton);
		stopCell.addView(stopButton);

		toolbar.addView(backCell);
		toolbar.addView(goCell);
		toolbar.addView(refreshCell);
		toolbar.addView(stopCell);

		// The buttons are driven by touch listeners rather than click listeners, and each listener
		// receives this activity.
		backButton.setOnTouchListener(new BackButtonListener(this));

		goButton.setOnTouchListener(new GoButtonListener(this));

		refreshButton.setOnTouchListener(new RefreshButtonListener(this));

		stopButton.setOnTouchListener(new StopButtonListener(this));

		/**
		 * setting drawer
		 */
		this.handleButton = new ImageButton(this);
		ViewGroup.LayoutParams handleParams = new ViewGroup.LayoutParams(
				buttonWidth, buttonHeight);
		this.handleButton.setLayoutParams(handleParams);
		this.handleButton.setImageBitmap(handleBitmap);
		this.handleButton.setScaleType(ScaleType.CENTER_INSIDE);
		this.handleButton.setBackgroundDrawable(backgroundDrawable);

		// The drawer holds the handle followed by the toolbar and sits at the bottom of
		// contentFrame.
		this.drawer = new AdSlidingDrawer(this, toolbar, handleButton);
		FrameLayout.LayoutParams drawerParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
		drawerParams.gravity = Gravity.BOTTOM;
		// A left margin of the width minus one button leaves only the handle on screen, for
		// example 1080 - 144 = 936 px at density 3. The open and position listeners get the same
		// params and width so they can move the drawer.
		drawerParams.leftMargin = width - buttonWidth;
		drawer.setLayoutParams(drawerParams);
		drawer.setClickable(true);
		drawer
				.setOnDrawerOpenListener(new DrawerOpenListener(this,
						drawerParams));
		drawer.setOnDrawerPositionListener(new DrawerPositionListener(this,
				drawerParams, width));
		drawer.addView(this.handleButton);
		drawer.addView(toolbar);
		this.contentFrame.addView(drawer);
	}

	/**
	 * Rotation changes the display width, so the drawer is removed and rebuilt. setupViews keeps
	 * the existing page, and the loading indicator is then released and discarded.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.setupViews();
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
			loadingView.releaseGif();
			loadingView = null;
		}
		this.contentFrame.removeView(this.drawer);
		this.buildDrawer();
	}

	@Override
	protected void onDestroy() {
		// Sends the end-of-landing-page event to the full-screen listener, if there is one.
		super.onDestroy();
		LogUtil.addLog("adBrowseview onDestroy");
		if (FullScreenAdController.getInstance() != null) {
			if (FullScreenAdController.getInstance().getListener() != null) {
				FullScreenAdController.getInstance().getListener()
						.onEndFullScreenLandpage();
			}
		}
		// Each bitmap is recycled only if it is not already recycled, and is then nulled so
		// nothing reuses it.
		if (backBitmap != null && !backBitmap.isRecycled()) {
			backBitmap.recycle();
			backBitmap = null;
		}
		if (stopBitmap != null && !stopBitmap.isRecycled()) {
			stopBitmap.recycle();
			stopBitmap = null;
		}
		if (goBitmap != null && !goBitmap.isRecycled()) {
			goBitmap.recycle();
			goBitmap = null;
		}
		if (finishBitmap != null && !finishBitmap.isRecycled()) {
			finishBitmap.recycle();
			finishBitmap = null;
		}
		if (handleBitmap != null && !handleBitmap.isRecycled()) {
			handleBitmap.recycle();
			handleBitmap = null;
		}
		if (refreshBitmap != null && !refreshBitmap.isRecycled()) {
			refreshBitmap.recycle();
			refreshBitmap = null;
		}
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
			loadingView.releaseGif();
			loadingView = null;
		}
		// Clears the AdWebView registration made in onCreate.
		if (openWebPage) {
			AdWebView.setOpenWebPage(null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the page history first and closes the browser only when there is no history
		// left; the event is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView == null || !webView.canGoBack()) {
				closeBrowser();
			} else {
				webView.goBack();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * There are two paths. If the web view has no current URL, the API level is Gingerbread or
	 * newer, the type is APK and external storage is mounted, the file is queued with
	 * DownloadManager; otherwise another app opens the URL. Either way, a browser with no page
	 * loaded closes afterwards, and exceptions are logged rather than thrown.
	 */
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		try {
			LogUtil.addLog("onDownloadStart");
			int currentapiVersion = Integer.valueOf(Build.VERSION.SDK);
			if (webView.getUrl() == null && currentapiVersion >= Build.VERSION_CODES.GINGERBREAD
					&& mimetype.equalsIgnoreCase("application/vnd.android.package-archive")
					&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				try {
					// DownloadManager and its Request are reached through reflection on names and
					// fields, so no class is referenced directly.
					Object serviceName = Context.class.getField("DOWNLOAD_SERVICE")
							.get(null);
					Object downloadManager = this.getSystemService(serviceName
							.toString());
					Uri uri = Uri.parse(url);
					Class<?> classType = this.getClass().getClassLoader()
							.loadClass("android.app.DownloadManager$Request");
					Constructor<?> uriConstructor = classType
							.getConstructor(Uri.class);
					Object request = uriConstructor.newInstance(uri);
					Method networkTypesMethod = classType.getMethod(
							"setAllowedNetworkTypes", Integer.TYPE);
					// The OR of the two flags allows both mobile and Wi-Fi, and roaming is
					// disallowed below.
					int networkTypes = classType.getField("NETWORK_MOBILE").getInt(
							null)
							| classType.getField("NETWORK_WIFI").getInt(null);
					networkTypesMethod.invoke(request, networkTypes);
					Method allowRoamingMethod = classType.getMethod(
							"setAllowedOverRoaming", Boolean.TYPE);
					allowRoamingMethod.invoke(request, false);
					// The MIME type comes from the URL's extension, not from the mimetype
					// argument; an unknown extension gives null.
					String mimeTypeString = MimeTypeMap.getFileExtensionFromUrl(url);
					MimeTypeMap mtmap = MimeTypeMap.getSingleton();
					mimeTypeString = mtmap.getMimeTypeFromExtension(mimeTypeString);
					Method setMimeTypeMethod = classType.getMethod(
							"setMimeType", String.class);
					setMimeTypeMethod.invoke(request, mimeTypeString);
					Method setShowRunningNotificationMethod = classType
							.getMethod("setShowRunningNotification",
									Boolean.TYPE);
					setShowRunningNotificationMethod.invoke(request, true);
					Method setVisibleDownloadsUIMethod = classType.getMethod(
							"setVisibleInDownloadsUi", Boolean.TYPE);
					setVisibleDownloadsUIMethod.invoke(request, true);
					boolean isSdCardExist = Environment
							.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED);
					Method setDestinationMethod = classType.getMethod(
							"setDestinationInExternalPublicDir", String.class,
							String.class);
					// The default name is a timestamp followed by .apk.
					Date d = new Date();
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					String dateStr = format.format(d);
					String filename = dateStr + ".apk";
					// The last URL segment is used when present: .../game.APK becomes
					// game<stamp>.apk (lowercased), and .../dl?id=7 becomes dl?id=7<stamp>.apk. A
					// URL ending in / keeps the timestamp-only name.
					int appIdx = url != null ? url.lastIndexOf("/") : -1;
					if (appIdx != -1) {
						String app = url.substring(appIdx + 1);
						if (app != null && app.length() > 0) {
							if (!app.toLowerCase().contains(".apk")) {
								filename = app + dateStr + ".apk";
							} else {
								filename = app.toLowerCase().replace(".apk",
										dateStr + ".apk");
							}
						}
					}
					if (isSdCardExist) {
						// A filename in Content-Disposition overrides the URL-derived name. For
						// 'attachment; filename="a/b.apk"' the capture stops at a quote or
						// semicolon, giving a/b.apk, which lastPathSegment reduces to b.apk. A
						// bare . or .. is rejected and the earlier name is kept.
						if (contentDisposition != null
								&& contentDisposition.length() > 0) {
							Matcher fileParam = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)",
									Pattern.CASE_INSENSITIVE).matcher(contentDisposition);
							String dispositionName = fileParam.find() ? lastPathSegment(fileParam.group(1).trim()) : null;
							if (dispositionName != null) {
								filename = dispositionName;
							}
						}
						// Environment.DIRECTORY_DOWNLOADS is read reflectively, and an empty value
						// falls back to a download folder on the SD path.
						String directory = (Environment.class
								.getField("DIRECTORY_DOWNLOADS")
								.get(null)).toString();
						if (directory.length() == 0) {
							directory = Utils.getSDPath() + "/download";
						}
						setDestinationMethod.invoke(request, directory, filename);
					}
					Method setTitleMethod = classType.getMethod("setTitle",
							CharSequence.class);
					// Title shown for the download.
					setTitleMethod.invoke(request, "下载应用");

					Class<?> downloadManagerClass = this.getClass()
							.getClassLoader().loadClass(
									"android.app.DownloadManager");
					Method downloadMethod = downloadManagerClass.getMethod(
							"enqueue", classType);
					// enqueue returns the download id, which becomes part of the tracking file
					// name so AdCompleteReceiver can match the file when the download finishes.
					Long id = (Long) downloadMethod.invoke(downloadManager,
							request);
					if (downloadTrackUrl != null && downloadTrackUrl.length() > 0) {
						String trackIdentify = format.format(new Date());
						// The file is named ad_download_<stamp>_<id>.txt in private app storage,
						// and its content is the encrypted tracking URL.
						FileOutputStream out = openFileOutput("ad_download_"
								+ trackIdentify + "_" + id + ".txt", Context.MODE_PRIVATE);
						out.write(Utils.encrypt(downloadTrackUrl));
						out.flush();
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Another app opens the URL, with the new-task flag set; for video/mp4 the type is
				// attached as well so a video player can be chosen.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (mimetype.equalsIgnoreCase("video/mp4")) {
					intent.setDataAndType(uri, mimetype);
				}
				this.startActivity(intent);
			}
			// When the web view has no page loaded, nothing is left to show, so the browser closes
			// once the download is handed off.
			if (webView.getUrl() == null) {
				closeBrowser();
			}
		} catch (Exception e) {
			Log.e("AdSdkError", e.toString());
		}
	}

	/**
	 * Keeps the text after whichever of / or \ comes last, or the whole name when neither appears.
	 * For example, ..\x.apk gives x.apk; dir/ gives an empty string and so null; . and .. also
	 * give null.
	 */
	private static String lastPathSegment(String name) {
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(idx + 1);
		if (base.length() == 0 || base.equals(".") || base.equals("..")) {
			return null;
		}
		return base;
	}

	/**
	 * The page is blanked and stopped, then the web view is detached from webContainer before
	 * destroy, since a WebView should not be destroyed while still attached. A showing custom view
	 * is hidden and its callback told, and only then is the banner controller released and the
	 * activity finished.
	 */
	final void closeBrowser() {
		LogUtil.addLog("closeAdBrowserView");
		if (webView != null) {
			webView.loadUrl("");
			webView.stopLoading();
			webView.clearCache(false);
			this.webContainer.removeView(webView);
			webView.clearHistory();
			webView.freeMemory();
			webView.destroy();
			webView = null;
		}

		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
			loadingView.releaseGif();
			loadingView = null;
		}

		if (this.customView != null) {
			this.customView.setVisibility(View.GONE);
			this.customViewContainer.removeView(customView);
			this.customView = null;
			this.customViewContainer.setVisibility(View.GONE);
			this.customViewCallback.onCustomViewHidden();
		}
		if (AdViewController.currentController != null) {
			AdViewController.currentController.release();
		}
		finish();
	}
}
