// Stand-in for the animated AVIF drawable of the native avif library, which cannot load on this
// host. It holds the still image Android's own decoder (ImageDecoder) gives for the file.
package my.dorvitra.avif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class AvifSequenceDrawable extends Drawable {
	private Bitmap frame;

	public AvifSequenceDrawable(Bitmap frame) {
		this.frame = frame;
	}

	public void destroy() {
		frame = null;
	}

	@Override
	public void draw(Canvas canvas) {
		if (frame != null) canvas.drawBitmap(frame, null, getBounds(), null);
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
}
