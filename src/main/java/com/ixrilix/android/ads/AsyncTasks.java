/*
 * Runs background callables one after another on a single shared thread and posts each result to
 * the main looper.
 */
package com.ixrilix.android.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's background work on one thread, in order, and hands each result to the main thread.
 */
public final class AsyncTasks {

	public interface Listener {
		void onResult(Object result);
	}

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	private AsyncTasks() {
	}

	public static void execute(final Callable<?> task, final Listener listener) {
		executor.execute(new Runnable() {
			public void run() {
				// A task that throws is logged and its listener still runs, with null, so a null
				// result cannot tell a failure from a task that returned null.
				Object result = null;
				try {
					result = task.call();
				} catch (Exception e) {
					Log.e("IxriLixError", Utils.concatString("Failed task ", task.getClass().getSimpleName(), ", err = ", e));
				}
				if (listener != null) {
					final Object done = result;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							listener.onResult(done);
						}
					});
				}
			}
		});
	}
}
