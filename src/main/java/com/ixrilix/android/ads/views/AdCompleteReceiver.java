/*
 * Handles DownloadManager completion broadcasts on Gingerbread and newer, reaching every
 * DownloadManager class, field and method through reflection. For the completed id it reads one
 * row holding status, local URI, URI and media type, and a successful APK opens the system
 * installer. It then finds the tracking file written when the download was queued, decrypts it,
 * starts DownloadSaveThread with the URL and deletes the file. isExpired decides whether a
 * timestamp string is at least a week old.
 */
package com.ixrilix.android.ads.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.ixrilix.android.ads.LogUtil;
import com.ixrilix.android.ads.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdCompleteReceiver extends BroadcastReceiver {
	/**
	 * Seconds in a week: 604800.
	 */
	private static final int weekSeconds = 60 * 60 * 24 * 7;

	public void onReceive(Context context, Intent intent) {
		int currentapiVersion = Integer.valueOf(Build.VERSION.SDK);
		if (currentapiVersion < Build.VERSION_CODES.GINGERBREAD) {
			return;
		}
		try {
			String action = intent.getAction();
			Class<?> downloadManagerClass = this.getClass().getClassLoader().loadClass("android.app.DownloadManager");
			Object actionCompleteName = downloadManagerClass.getField(
					"ACTION_DOWNLOAD_COMPLETE").get(null);
			if (actionCompleteName.toString().equals(action)) {
				Object downloadService = Context.class.getField(
						"DOWNLOAD_SERVICE").get(null);
				Object downloadManager = context.getSystemService(downloadService
						.toString());
				Object extraDownloadID = downloadManagerClass.getField(
						"EXTRA_DOWNLOAD_ID").get(null);
				// A missing id extra yields 0.
				long downLoadId = intent.getLongExtra(extraDownloadID.toString(), 0);
				Class<?> downloadQueryClass = this.getClass().getClassLoader()
						.loadClass("android.app.DownloadManager$Query");
				Object query = downloadQueryClass.newInstance();
				Method setFilterByIdMethod = downloadQueryClass.getMethod(
						"setFilterById", long[].class);
				setFilterByIdMethod.invoke(query, new long[] { downLoadId });
				Method queryMethod = downloadManagerClass.getMethod("query",
						downloadQueryClass);
				Cursor c = (Cursor) queryMethod.invoke(downloadManager, query);
				// If there is no row for the id, the cursor is closed and nothing else happens.
				if (!c.moveToFirst()) {
					c.close();
					return;
				}
				Object columnStatus = downloadManagerClass
						.getField("COLUMN_STATUS").get(null);
				int status = c.getInt(c.getColumnIndex(columnStatus.toString()));
				Object columnLocalUri = downloadManagerClass
						.getField("COLUMN_LOCAL_URI").get(null);
				String downLoadPath = c.getString(c.getColumnIndex(columnLocalUri
						.toString()));
				Object columnUri = downloadManagerClass.getField("COLUMN_URI")
						.get(null);
				String downLoadUri = c.getString(c.getColumnIndex(columnUri
						.toString()));
				Object columnMediaType = downloadManagerClass.getField(
						"COLUMN_MEDIA_TYPE").get(null);
				String mediaType = c.getString(c.getColumnIndex(columnMediaType
						.toString()));
				// The cursor is closed before any intent or file work, since every needed column
				// has already been read.
				c.close();
				Field statusSuccessful = downloadManagerClass.getField(
						"STATUS_SUCCESSFUL");
				if (status == statusSuccessful.getInt(null)) {
					// Only APK downloads launch the installer, using the local file URI from the
					// row.
					if (mediaType.equals("application/vnd.android.package-archive")) {
						Intent install = new Intent(
								Intent.ACTION_VIEW);
						install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						install.setDataAndType(Uri.parse(downLoadPath),
								"application/vnd.android.package-archive");
						context.startActivity(install);
					}
					File filesDir = context.getFilesDir();
					if (filesDir.exists()) {
						// Only the first name that DownloadFileFilter accepts for this id is read.
						DownloadFileFilter filter = new DownloadFileFilter(this, context, downLoadId);
						String[] fileNames = filesDir.list(filter);
						if (fileNames.length > 0) {
							FileInputStream in = context.openFileInput(fileNames[0]);
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							int len = -1;
							byte[] buffer = new byte[1024];
							// Reads the whole file in 1 KB chunks.
							while ((len = in.read(buffer)) != -1) {
								out.write(buffer, 0, len);
							}
							out.close();
							out.flush();
							in.close();
							byte[] encrypted = out.toByteArray();
							String downloadTrackUrl = new String(Utils.decrypt(encrypted));
							// An empty decrypted URL starts no thread, but the file is still
							// deleted below, so each tracking file is read at most once.
							if (downloadTrackUrl.length() > 0) {
								new DownloadSaveThread(this, context, downloadTrackUrl).start();
							}
							File f = context.getFileStreamPath(fileNames[0]);
							f.delete();
						}
					}
				} else {
					// Failed downloads are only logged, and any other status is ignored.
					Field statusFail = downloadManagerClass.getField(
							"STATUS_FAILED");
					if (status == statusFail.getInt(null)) {
						LogUtil.addLog("下载失败");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses a leading yyyyMMddHHmmss stamp from the name and returns true if it is at least a
	 * week old; a stamp eight days back gives 691200 seconds, which exceeds 604800. A name that
	 * does not parse also counts as expired.
	 */
	static boolean isExpired(String filename) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			Date d = format.parse(filename);
			Date today = new Date();
			long seconds = (today.getTime() - d.getTime()) / 1000;
			if (seconds >= weekSeconds) {
				return true;
			}
		} catch (ParseException e) {
			return true;
		}
		return false;
	}
}
