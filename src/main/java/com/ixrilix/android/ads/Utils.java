/*
 * Static helpers used across the SDK: string joining, stream reading and closing, a symmetric XOR
 * encoding, and device and network lookups. It also checks cache age from file names and helps
 * with windows and assets. Most lookups catch exceptions and return empty or null, so callers get
 * a default value rather than an error when a service or permission is missing.
 */
package com.ixrilix.android.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Window;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Random;

/**
 * Helpers shared by the SDK.
 */
public final class Utils {

	// 缓存文件的有效期：一周
	private static final long CACHE_SECONDS = 60 * 60 * 24 * 7;

	// Key of the download track files' own encoding (encrypt/decrypt)
	private static final byte[] FILE_KEY = "ixrilix".getBytes();

	private static final Random random = new Random();

	private Utils() {
	}

	/**
	 * Each part goes through StringBuilder.append(Object), so a null part appears as "null".
	 */
	public static String concatString(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}

	/**
	 * Ranges from 0 to Integer.MAX_VALUE - 1 and is never negative.
	 */
	public static int getRandomNumber() {
		return random.nextInt(Integer.MAX_VALUE);
	}

	public static boolean checkedPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void closeStream(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
		}
	}

	public static byte[] encrypt(String text) {
		return xor(text.getBytes());
	}

	public static byte[] decrypt(byte[] data) {
		return xor(data);
	}

	/**
	 * XORs each byte with the key byte at i modulo the key length, so applying it twice gives back
	 * the input; that is why encrypt and decrypt share it. encrypt takes the text's bytes in the
	 * platform default charset.
	 */
	private static byte[] xor(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ FILE_KEY[i % FILE_KEY.length]);
		}
		return out;
	}

	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		int count;
		// Reads until the end of the stream and leaves the stream open for the caller to close.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	public static int dip2px(Context context, float dip) {
		// Adds 0.5 before truncating so the result rounds: 50 dip at density 1.5 is 75.0 + 0.5,
		// truncated to 75, while at density 1.75 it is 87.5 + 0.5, giving 88.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	// 网络类型：wifi，移动网络的子类型名，或空
	public static String getActiveNetworkType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null) {
				return "";
			}
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return "wifi";
			}
			// A mobile network reports its subtype name, such as LTE; a null name becomes empty.
			return info.getSubtypeName() == null ? "" : info.getSubtypeName();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getIMEI(Context context) {
		try {
			String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			return imei == null || imei.length() == 0 ? null : imei;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getMacAddress(Context context) {
		try {
			String mac = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.getConnectionInfo().getMacAddress();
			return mac == null || mac.length() == 0 ? null : mac;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getMnc(Context context) {
		try {
			String op = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
			// getNetworkOperator returns the MCC followed by the MNC, so dropping the three MCC
			// digits leaves the MNC: a five-digit code yields its last two digits, and three or
			// fewer characters give an empty string.
			return op != null && op.length() > 3 ? op.substring(3) : "";
		} catch (Exception e) {
			return "";
		}
	}

	public static String getNowTime(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Cached files are named after the time they were saved (yyyyMMddHHmmss...); they time out after a week.
	 */
	public static boolean isCachedFileTimeout(String fileName) {
		try {
			// Only the first 14 characters are parsed; a name that is shorter than that or is not
			// a time counts as timed out.
			Date saved = new SimpleDateFormat("yyyyMMddHHmmss").parse(fileName.substring(0, 14));
			// Compares elapsed seconds with CACHE_SECONDS, 604800: a file saved exactly seven days
			// ago is already timed out.
			return (new Date().getTime() - saved.getTime()) / 1000 >= CACHE_SECONDS;
		} catch (ParseException e) {
			return true;
		} catch (IndexOutOfBoundsException e) {
			return true;
		}
	}

	public static boolean isExists(Resources resources, int resId) {
		try {
			resources.getResourceName(resId);
			return true;
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}

	public static InputStream loadAssetsInputStream(Context context, String path) {
		try {
			return context.getAssets().open(path);
		} catch (IOException e) {
			return null;
		}
	}

	public static Bitmap loadAssetsBitmap(Context context, String path) {
		InputStream in = loadAssetsInputStream(context, path);
		try {
			return in == null ? null : BitmapFactory.decodeStream(in);
		} finally {
			closeStream(in);
		}
	}

	/**
	 * @param opacity
	 *            0 (clear) to 255 (opaque)
	 */
	public static void setWindowBackgroundColor(Window window, int color, int opacity) {
		// The color's own alpha is dropped: red with opacity 128 gives a half-transparent red.
		window.setBackgroundDrawable(new ColorDrawable(Color.argb(opacity, Color.red(color), Color.green(color),
				Color.blue(color))));
	}

	/**
	 * Adds each of the "|||"-joined track URLs to the list.
	 */
	public static void splitTrackUrl(String urls, LinkedList list) {
		// split takes a regular expression, so the pipes are escaped; "a||| |||b" adds a and b,
		// with the blank part dropped and each part trimmed.
		String[] parts = urls.split("\\|\\|\\|");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().length() > 0) {
				list.add(parts[i].trim());
			}
		}
	}
}
