// Stand-in for the GIF drawable of the native GIF library (pl.droidsonroids.gif, renamed here to
// my.dorvitra.gif), whose Android native library cannot load on this host. It decodes with
// Android's own android.graphics.Movie and draws the requested frame into a bitmap.
package my.dorvitra.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class GifDrawable extends Drawable {
	private Movie movie;
	/** Frame length the stand-in assumes, since Movie exposes only the total duration. */
	private static final int FRAME_MS = 100;

	public GifDrawable(byte[] bytes) {
		movie = Movie.decodeByteArray(bytes, 0, bytes.length);
	}

	public int getNumberOfFrames() {
		if (movie == null) return 0;
		return Math.max(1, movie.duration() / FRAME_MS);
	}

	/** Draws frame index into the given bitmap (or a new one when it is null) and returns it. */
	public Bitmap seekToFrameAndGet(int frameIndex, Bitmap target) {
		if (movie == null) return target;
		if (target == null) target = Bitmap.createBitmap(Math.max(1, movie.width()), Math.max(1, movie.height()), Bitmap.Config.ARGB_8888);
		movie.setTime(movie.duration() > 0 ? (frameIndex * FRAME_MS) % movie.duration() : 0);
		Canvas canvas = new Canvas(target);
		canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
		movie.draw(canvas, 0, 0);
		return target;
	}

	public void recycle() {
		movie = null;
	}

	@Override
	public void draw(Canvas canvas) {
		if (movie != null) movie.draw(canvas, getBounds().left, getBounds().top);
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return movie != null ? movie.width() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return movie != null ? movie.height() : -1;
	}
}
