/*
 * A WebView for ad pages with JavaScript, DOM storage and plugins enabled. On API 17 and up it
 * exposes itself to page script as "adchinasdk". Its @JavascriptInterface methods let the page
 * report clicks and errors to the controller, play video, open or close an AdBrowserView page, and
 * start or stop motion sensors. loadJs reads the sensor arrays and pushes them to the page as
 * devicemotion and deviceorientation events through sdkDeviceInfo.fireEvent. Two static fields
 * link pages: openweb stores its controller in openerController, and setOpenWebPage gives that
 * controller to the opened AdBrowserView.
 */
package com.ixrilix.android.ads.views;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.LogUtil;
import com.ixrilix.android.ads.controllers.BaseController;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

public class AdWebView extends WebView {

	protected Context context;
	protected boolean useSensor = false;
	protected SensorManager sensorManager;
	protected BaseController controller;
	// the controller of the page that last called openweb: the page it opens gets it
	protected static BaseController openerController;
	protected View actionButtonView;
	protected boolean loaded = false;

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	/**
	 * 保存 android 版本号
	 */
	protected int sdkVersion = 0;
	/**
	 * Stays 0 if the SDK string fails to parse. Then the JavaScript interface, the plugin-state
	 * call and the linear-acceleration lookup are all skipped.
	 */
	protected int type = 0;
	/**
	 * True while listeners are registered; it keeps registerSensor from registering twice.
	 */
	protected boolean registered = false;
	/**
	 * Set only by the page through opensensor and closesensor. registerSensor and loadJs both
	 * require it.
	 */
	protected boolean sensorsRequested = false;
	/**
	 * The page that closeweb finishes; it is shared by every instance of this class.
	 */
	public static AdBrowserView openedWebPage;

	/**
	 * loadJs sends index 1 as beta, 2 as gamma and 0 as alpha, both for orientation and for
	 * rotation rate.
	 */
	protected float[] orientationValues = new float[3];

	protected float[] accelerationWithGravity = new float[3];

	protected float[] magneticValues = new float[3];

	protected float[] rotationRateValues = new float[3];

	protected float[] accelerationValues = new float[3];

	protected float[] rotationMatrix = new float[9];

	protected Sensor linearAccelSensor;
	protected Sensor accelerometerSensor;
	protected Sensor gyroscopeSensor;
	protected Sensor magneticSensor;

	SensorEventListener linearAccelListener = new LinearAccelListener(this);

	SensorEventListener accelerometerListener = new AccelerometerListener(this);

	SensorEventListener gyroscopeListener = new GyroscopeListener(this);

	SensorEventListener magneticListener = new MagneticListener(this);

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the actionButtonView
	 */
	public View getActionButtonView() {
		return actionButtonView;
	}

	public boolean isRegister() {
		return registered;
	}

	public void setRegister(boolean register) {
		this.registered = register;
	}

	/**
	 * @param actionButtonView
	 *            the actionButtonView to set
	 */
	public void setActionButtonView(View actionButtonView) {
		this.actionButtonView = actionButtonView;
	}

	/**
	 * @return the controller
	 */
	public BaseController getController() {
		return controller;
	}

	/**
	 * @param controller
	 *            the controller to set
	 */
	public void setController(BaseController controller) {
		this.controller = controller;
	}

	/**
	 * initSetting must run before init, because init tests sdkVersion before looking up linear
	 * acceleration.
	 */
	public AdWebView(Context context, int type) {
		super(context);
		this.type = type;
		this.context = context;
		initSetting();
		init();
	}

	@SuppressWarnings("deprecation")
	public AdWebView(Context context) {
		super(context);
		this.context = context;
		initSetting();
		init();
	}

	protected void initSetting() {
		try {
			sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}

		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		this.getSettings().setDefaultTextEncodingName("utf-8");
		this.getSettings().setSupportZoom(false);
		this.getSettings().setUseWideViewPort(false);
		this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.getSettings().setPluginsEnabled(true);
		this.getSettings().setAllowFileAccess(true);
		this.getSettings().setDomStorageEnabled(true);
		this.getSettings().setLoadWithOverviewMode(true);
		this.getSettings().setGeolocationEnabled(true);
		this.getSettings().setDatabaseEnabled(true);
		this.setScrollbarFadingEnabled(true);
		// below 17 every public method, and reflection through it, would reach the page
		if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			this.addJavascriptInterface(this, "adchinasdk");
		}

		// Calls setPluginState(PluginState.ON) by reflection, resolving the enum by name at
		// runtime. Any failure is only printed.
		if (sdkVersion >= Build.VERSION_CODES.FROYO) {
			try {
			
					Class<?> pluginListClass = this.getSettings().getClass()
							.getClassLoader()
							.loadClass("android.webkit.WebSettings$PluginState");
					getSettings().getClass()
							.getMethod("setPluginState", pluginListClass)
							.invoke(
									getSettings(),
									pluginListClass.getField("ON").get(
											pluginListClass));
				
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Calls the named WebSettings method that takes one boolean, passing true. A missing method or
	 * a failed call is only printed.
	 */
	protected void executeReflectMethod(String methodName) {
		try {
			getSettings().getClass()
					.getMethod(methodName, Boolean.TYPE)
					.invoke(getSettings(),
							Boolean.TRUE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void init() {

		this.setWebChromeClient(new WebViewChromeClient(this));

		// On an emulator, sensorManager and every sensor stay null. The null checks in
		// registerSensor and unregisterSensor then skip every listener.
		if (isDevice()) {
			sensorManager = (SensorManager) context
					.getSystemService(Context.SENSOR_SERVICE);

			if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
				// TYPE_LINEAR_ACCELERATION is looked up by reflection from API 9. A failure leaves
				// the sensor null.
				try {
					linearAccelSensor = (Sensor) sensorManager
							.getClass()
							.getMethod("getDefaultSensor", Integer.TYPE)
							.invoke(
									sensorManager,
									Integer.valueOf(Sensor.class.getField(
											"TYPE_LINEAR_ACCELERATION").getInt(
											Sensor.class)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			accelerometerSensor = sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			gyroscopeSensor = sensorManager
					.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			magneticSensor = sensorManager
					.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
	}

	public boolean isDevice() {
		// Counts as an emulator when the model or product is "sdk" or the device is "generic".
		return !("sdk".equals(Build.MODEL) || "sdk".equals(Build.PRODUCT) || "generic"
				.equals(Build.DEVICE));
	}

	public void registerSensor() {
		// Runs only after the page asked for sensors and while nothing is registered. registered
		// becomes true even if no sensor exists, so later calls do not retry.
		if (!registered && sensorsRequested) {
			if (linearAccelListener != null && linearAccelSensor != null) {
				sensorManager.registerListener(linearAccelListener,
						linearAccelSensor, SensorManager.SENSOR_DELAY_GAME);
			}

			if (accelerometerListener != null && accelerometerSensor != null) {
				sensorManager.registerListener(accelerometerListener,
						accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
			}

			if (gyroscopeListener != null && gyroscopeSensor != null) {
				sensorManager.registerListener(gyroscopeListener,
						gyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
			}

			if (magneticListener != null && magneticSensor != null) {
				sensorManager.registerListener(magneticListener,
						magneticSensor, SensorManager.SENSOR_DELAY_GAME);
			}
			registered = true;
		}
	}

	public void unregisterSensor() {
		// Each listener is removed only for a sensor that was found, and the flag is cleared so a
		// later request registers again.
		if (registered) {
			if (linearAccelListener != null && linearAccelSensor != null) {
				sensorManager.unregisterListener(linearAccelListener,
						linearAccelSensor);
			}

			if (accelerometerListener != null && accelerometerSensor != null) {
				sensorManager.unregisterListener(accelerometerListener,
						accelerometerSensor);
			}

			if (gyroscopeListener != null && gyroscopeSensor != null) {
				sensorManager.unregisterListener(gyroscopeListener,
						gyroscopeSensor);
			}

			if (magneticListener != null && magneticSensor != null) {
				sensorManager.unregisterListener(magneticListener,
						magneticSensor);
			}
			registered = false;

		}
	}

	protected void loadJs() {
		// Locale.US keeps a dot as the decimal separator, so 9.81 becomes "9.810000" instead of a
		// comma that would break the script. Each call loads two javascript: URLs, one per event.
		if (registered && sensorsRequested) {
			this.loadUrl(String
					.format(Locale.US,
							"javascript: if (typeof sdkDeviceInfo != 'undefined') {sdkDeviceInfo.fireEvent('devicemotion', { type:'devicemotion', acceleration: { x: %f, y: %f, z: %f }, accelerationIncludingGravity: { x: %f, y: %f, z: %f }, rotationRate: { beta: %f, gamma: %f, alpha: %f } });}void(0);",
							accelerationValues[0], accelerationValues[1],
							accelerationValues[2], accelerationWithGravity[0],
							accelerationWithGravity[1],
							accelerationWithGravity[2], rotationRateValues[1],
							rotationRateValues[2], rotationRateValues[0]));

			this.loadUrl(String
					.format(Locale.US,
							"javascript: if (typeof sdkDeviceInfo != 'undefined') {sdkDeviceInfo.fireEvent('deviceorientation', { type:'deviceorientation',beta: %f, gamma: %f, alpha: %f})}void(0);",
							orientationValues[1], orientationValues[2],
							orientationValues[0]));
		}
	}

	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
	}

	public boolean isUseSensor() {
		return useSensor;
	}

	public void setUseSensor(boolean useSensor) {
		this.useSensor = useSensor;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * A null page clears the field. A non-null page gets the controller recorded by the latest
	 * openweb call from any instance.
	 */
	public static void setOpenWebPage(AdBrowserView page) {
		openedWebPage = page;
		if (openedWebPage != null)
			openedWebPage.setController(openerController);
	}

	@JavascriptInterface
	public void actbtnclick(String data) {
		LogUtil.addLog("网页上  actbtnclick");
		if (controller != null) {
			controller.onAdViewClick(this);
		}
	}

	@JavascriptInterface
	public void openvideo(String url) {
		LogUtil.addLog("网页上  openvideo");
		// An empty url is ignored. The URL is decoded as UTF-8 and sent either to an ACTION_VIEW
		// intent typed video/mp4 or to NomalVideoPlayActivity as "video_url".
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
		if (url.length() > 0) {
			if (AdManager.ismVideoPlayer()) {
				try {
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					it.setDataAndType(
							Uri.parse(URLDecoder.decode(url, "utf-8")),
							"video/mp4");
					context.startActivity(it);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} else {

				try {
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(context, NomalVideoPlayActivity.class);
					intent.putExtra("video_url",
							URLDecoder.decode(url, "utf-8"));
					context.startActivity(intent);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@JavascriptInterface
	public void adclick(String data) {
		LogUtil.addLog("网页上  adclick");
		if (controller != null) {
			// Non-empty data is URL-decoded and passed on; empty data calls the no-argument click.
			if (data.length() > 0) {
				try {
					controller.onAdClick(URLDecoder.decode(data, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				controller.onAdClick();
			}
		}
	}

	@JavascriptInterface
	public void actevt(String data) {
		LogUtil.addLog("网页上  actevt");
		if (controller != null) {
			// The page's string is passed to onAdError unchanged.
			controller.onAdError(data);
		}
	}

	@JavascriptInterface
	public void openweb(String weburl) {
		try {
			LogUtil.addLog("网页上  openweb");
			// The controller is recorded before the browser starts, so setOpenWebPage can hand it
			// to the new page.
			openerController = controller;

			Intent adpage_intent = new Intent();
			adpage_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			adpage_intent.putExtra("isopenweb", true);
			adpage_intent.putExtra("browserurl",
					URLDecoder.decode(weburl, "utf-8"));
			adpage_intent.setClass(context, AdBrowserView.class);
			context.startActivity(adpage_intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void closeweb(String data) {
		LogUtil.addLog("网页上  closeweb");
		// data is ignored; this finishes the page most recently passed to setOpenWebPage.
		if (openedWebPage != null) {
			openedWebPage.finish();
		}
	}

	@JavascriptInterface
	public void opensensor(String data) {
		// The flag must be set first, because registerSensor does nothing without it.
		this.sensorsRequested = true;
		this.registerSensor();
	}

	@JavascriptInterface
	public void closesensor(String data) {
		// Clearing the flag also stops loadJs from sending events.
		this.sensorsRequested = false;
		this.unregisterSensor();
	}

}
