package com.ixrilix.android.ads.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Horizontal drawer: a handle followed by its content. A tap on the handle
 * opens or closes it; dragging the handle moves it, and on release it opens
 * when dragged left and closes when dragged right.
 */
public class AdSlidingDrawer extends LinearLayout implements View.OnTouchListener {

	public interface OnDrawerOpenListener {
		void onDrawerOpen(boolean open);
	}

	public interface OnDrawerPositionListener {
		void onDrawerMove(int deltaX);
	}

	private final View content;

	private final int touchSlop;

	private OnDrawerOpenListener openListener;

	private OnDrawerPositionListener positionListener;

	private boolean open = false;

	private boolean dragging = false;

	private float downX;

	private float lastX;

	public AdSlidingDrawer(Context context, View content, View handle) {
		super(context);
		this.content = content;
		setOrientation(LinearLayout.HORIZONTAL);
		// Movement of no more than this many pixels still counts as a tap.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		handle.setOnTouchListener(this);
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		this.openListener = listener;
	}

	public void setOnDrawerPositionListener(OnDrawerPositionListener listener) {
		this.positionListener = listener;
	}

	/** Left margin that shows the whole content, given the one that shows only the handle. */
	int openMargin(int closedMargin) {
		// Clamped at 0, so content wider than the closed margin never gives a negative margin.
		// Example: closed 600 and content 250 give 350.
		return Math.max(0, closedMargin - content.getLayoutParams().width);
	}

	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getRawX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			lastX = x;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Once past the slop, dragging stays on until the next down.
			if (!dragging && Math.abs(x - downX) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				if (positionListener != null) {
					// Reports the change since the last move, not since the down, so the listener
					// adds the changes up.
					positionListener.onDrawerMove((int) (x - lastX));
				}
				lastX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
			// A drag decides by direction (ending left of the down point opens); a tap toggles.
			setOpen(dragging ? x < downX : !open);
			dragging = false;
			break;
		default:
			break;
		}
		// Every event is consumed, so the handle keeps getting the move and up events after the
		// down.
		return true;
	}

	private void setOpen(boolean open) {
		this.open = open;
		if (openListener != null) {
			openListener.onDrawerOpen(open);
		}
	}
}
