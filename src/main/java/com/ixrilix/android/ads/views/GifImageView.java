/*
 * Displays GIF data in an ImageView. setGifStream reads the whole stream and tries to decode it as
 * a Movie; if that fails, it sets the first frame as a bitmap. With a Movie, onDraw picks the
 * frame from elapsed uptime, scales it to fit centred, and invalidates itself while playing.
 */
package com.ixrilix.android.ads.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.widget.ImageView;

import com.ixrilix.android.ads.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an animated GIF: frames of a Movie drawn in onDraw, or the first frame
 * as a plain bitmap when the Movie cannot be decoded.
 */
public class GifImageView extends ImageView {

	private Movie movie;

	private long movieStart = 0;

	private boolean playing = false;

	public GifImageView(Context context) {
		super(context);
	}

	public void setGifResource(int resId) {
		setGifStream(getResources().openRawResource(resId));
	}

	public void loadGifResource(int resId) {
		setGifResource(resId);
	}

	public void loadGifStream(InputStream is) {
		setGifStream(is);
	}

	/** Reads and closes the stream. */
	public void setGifStream(InputStream is) {
		// Clearing first means a failed or empty read leaves the view blank instead of showing the
		// previous GIF.
		releaseGif();
		byte[] data = readBytes(is);
		if (data == null || data.length == 0) {
			return;
		}
		movie = decodeMovie(data);
		if (movie != null) {
			// Zero marks the start as unset; onDraw records the time of the first draw, so the
			// animation starts when it is first drawn.
			movieStart = 0;
			playing = true;
		} else {
			Bitmap firstFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
			setImageBitmap(firstFrame);
		}
		invalidate();
	}

	public void stopGif() {
		playing = false;
	}

	public void releaseGif() {
		playing = false;
		movie = null;
		setImageDrawable(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (movieStart == 0) {
			movieStart = now;
		}
		int duration = movie.duration();
		// Elapsed time wraps by the duration to loop: a duration of 1000 with 2500 ms elapsed
		// gives frame time 500. A zero duration always draws time 0.
		movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
		// The smaller ratio fits the whole movie: a 200x100 movie in a 400x400 view scales by 2,
		// is drawn 400x200 and is shifted 100 down.
		float scale = Math.min((float) getWidth() / movie.width(),
				(float) getHeight() / movie.height());
		canvas.save();
		canvas.translate((getWidth() - movie.width() * scale) / 2,
				(getHeight() - movie.height() * scale) / 2);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();
		if (playing && duration > 0) {
			invalidate();
		}
	}

	private static Movie decodeMovie(byte[] data) {
		try {
			Movie decoded = Movie.decodeByteArray(data, 0, data.length);
			// A Movie with no size is rejected, since onDraw divides by its width and height.
			if (decoded != null && decoded.width() > 0 && decoded.height() > 0) {
				return decoded;
			}
		} catch (Throwable e) {
			// no native Movie decoder here: fall back to the first frame
		}
		return null;
	}

	private static byte[] readBytes(InputStream is) {
		if (is == null) {
			return null;
		}
		try {
			return Utils.readBytes(is);
		} catch (IOException e) {
			return null;
		} finally {
			Utils.closeStream(is);
		}
	}
}
