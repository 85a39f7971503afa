// Stand-in for the ad aggregator host program, which loads Adapter06; not this project's code.
package com.jallatix.android.agg.view;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jallatix.android.agg.adapter.Adapter0;

/**
 * The aggregator's ad view in an Activity: it shows the view of its adapter when told that an ad
 * was received, removes it when told, and records what its adapter reported (received, shown,
 * failed, removed, clicked, timeout, fullscreen received/failed/closed).
 */
public class AdSageLayout extends FrameLayout {

	private final WeakReference<Activity> activityReference;
	private final AdSageSize adSageSize;
	private int adMaxWidth;
	private Adapter0 adapter;
	private final List<String> events = new ArrayList<String>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public AdSageLayout(Activity activity, AdSageSize adSageSize, int adMaxWidth) {
		super(activity);
		this.activityReference = new WeakReference<Activity>(activity);
		this.adSageSize = adSageSize;
		this.adMaxWidth = adMaxWidth;
	}

	public WeakReference<Activity> getActivityReference() {
		return activityReference;
	}

	public AdSageSize getAdSageSize() {
		return adSageSize;
	}

	public int getAdMaxWidth() {
		return adMaxWidth;
	}

	/**
	 * Sets the widest ad this layout takes, for itself and its adapter.
	 */
	public void setAdMaxWidth(int adMaxWidth) {
		this.adMaxWidth = adMaxWidth;
		if (adapter != null) {
			adapter.setAdMaxWidth(adMaxWidth);
		}
	}

	/**
	 * Called by an adapter made for this layout.
	 */
	public void setAdapter(Adapter0 adapter) {
		this.adapter = adapter;
	}

	/**
	 * Shows the adapter's view (on the main thread).
	 */
	public void showAdView(final View view) {
		if (view == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			public void run() {
				if (view.getParent() != AdSageLayout.this) {
					if (view.getParent() instanceof ViewGroup) {
						((ViewGroup) view.getParent()).removeView(view);
					}
					addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				}
				record("shown");
			}
		});
	}

	public void record(String event) {
		Log.d("AdSageLayout", event);
		synchronized (events) {
			events.add(event);
		}
	}

	/**
	 * @return a copy of the events recorded so far, oldest first
	 */
	public List<String> getEvents() {
		synchronized (events) {
			return new ArrayList<String>(events);
		}
	}

	/**
	 * Removes an adapter's view from the layout.
	 */
	public static class RemoveViewRunnable implements Runnable {
		private final AdSageLayout layout;
		private final View view;

		public RemoveViewRunnable(AdSageLayout layout, View view) {
			this.layout = layout;
			this.view = view;
		}

		public void run() {
			if (view != null && view.getParent() == layout) {
				layout.removeView(view);
			}
			layout.record("removed");
		}
	}
}
