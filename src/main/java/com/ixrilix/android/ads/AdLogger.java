/*
 * Writes debug lines to logcat and appends them, timestamped, to ixrilixLog.txt in the app's files
 * folder, but only while AdManager's log mode is on.
 */
package com.ixrilix.android.ads;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A controller's debug output: with log mode on, to logcat and to the file ixrilixLog.txt.
 */
public class AdLogger {

	private final File file;
	private Writer writer;

	public AdLogger(Context context) {
		file = new File(context.getFilesDir(), "ixrilixLog.txt");
	}

	public synchronized void log(String msg) {
		if (!AdManager.getLogMode()) {
			return;
		}
		Log.d("IxriLix", msg);
		try {
			// Opened lazily in append mode and kept open. Lines stay in the writer's buffer until
			// flush or close, and close resets the writer so that the next log reopens the file.
			if (writer == null) {
				writer = new FileWriter(file, true);
			}
			writer.write(Utils.concatString(LogUtil.getNowTime(), " ", msg, "\n"));
		} catch (IOException e) {
			Log.e("IxriLixError", e.toString());
		}
	}

	public void logMessage(String msg) {
		log(msg);
	}

	public void logDetail(String msg) {
		log(msg);
	}

	public void debug(String msg) {
		log(msg);
	}

	public synchronized void flush() {
		try {
			if (writer != null) {
				writer.flush();
			}
		} catch (IOException e) {
			Log.e("IxriLixError", e.toString());
		}
	}

	public synchronized void close() {
		Utils.closeStream(writer);
		writer = null;
	}
}
