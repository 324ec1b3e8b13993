/*
 * Reads EXIF orientation from images and turns page bitmaps into cropped, rotated or split output.
 * computeCropLayout turns the static crop percentages in CropImageActivity, a split-page choice
 * and a rotation into a TrimInfo. cropBitmap, cropInto and rotateCropInto then paint that layout
 * onto a canvas of fullWidth by fullHeight, over a transparent or solid fill, and may darken a
 * border strip. readExifOrientation picks a reader by source type, and exifToDegrees turns the tag
 * into a clockwise angle. All of these read global state: the MainActivity.keepRatio bits, the
 * CropImageActivity fields and the shared overlayPaint.
 */
package my.dorvitra;

import my.download.PageSource;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import my.download.CropImageActivity;
import my.download.MainActivity;
import my.download.BitmapUtils;

public abstract class ExifUtils {
	
	/**
	 * Shared by every border draw. Only its color is set, so drawRect fills the strip with it.
	 */
	static final Paint overlayPaint = new Paint();

	static {
		// ARGB translucent black with alpha 0x60, so the strip darkens the image under it and
		// still shows it.
		overlayPaint.setColor(0x60000000);
	}
	
	/**
	 * The result is 0 unless bit 2 of keepRatio is set. Otherwise it is 3% of the shorter side,
	 * using integer division: 1000x1500 gives 3*1000/100 = 30.
	 */
	public static int getBorderSize(int mWidth, int mHeight) {
		int flag = MainActivity.keepRatio & 2;
		int borderSize = (flag != 0) ? 3 * Math.min(mWidth, mHeight) / 100 : 0;
		return borderSize;
	}

	/**
	 * Bit 0x40 is checked first, so type is only read when that bit is set. The compare is
	 * case-sensitive, so "JPG" does not match. "heic" counts only when SDK_INT is above 27.
	 */
	public static boolean isExifExtension(String type) {
		return (MainActivity.keepRatio & 0x40) != 0
				&& 
			(
					type.equals("jpg") || type.equals("jpeg") 
							|| 
					type.equals("jpe") || type.equals("webp") 
							|| 
					(Build.VERSION.SDK_INT > 27 && type.equals("heic"))
					
			);
	}
	
	
	/**
	 * Returns null when the crop has no area. Otherwise it makes a new fullWidth x fullHeight
	 * bitmap and copies the source rect (left, top, width, height) 1:1 to (offsetX, offsetY).
	 * Canvas area the copy does not cover keeps the fill color.
	 */
	public static Bitmap cropBitmap(Bitmap bitmap, PageSource.TrimInfo crop) {
		if(crop.width <= 0 || crop.height <= 0)
			return null;
		Rect cropRect = new Rect(crop.left, crop.top, crop.left + crop.width, crop.top + crop.height);
		RectF clipRect = new RectF(crop.offsetX, crop.offsetY, crop.offsetX + crop.width, crop.offsetY + crop.height);
		
		Bitmap.Config config = ExifUtils.toSupportedConfig(bitmap.getConfig());
		Bitmap clip = Bitmap.createBitmap(crop.fullWidth, crop.fullHeight, config);

		// True whenever the output differs from a plain copy of the whole source, for example a
		// split half or a margin crop.
		boolean willChange = (crop.width != crop.fullWidth)
				|| (crop.height != crop.fullHeight)
				|| (crop.offsetX != 0)
				|| (crop.offsetY != 0)
				|| (crop.left != 0)
				|| (crop.top != 0);

		// The fill is transparent only for sources with alpha, and then only if the layout is
		// unchanged or fill flag 0x20 is set. Otherwise the fill is opaque, so areas outside the
		// image are not see-through.
		if (bitmap.hasAlpha() && (!willChange || (crop.fillFlags & 0x20) != 0)) {
			clip.eraseColor(0x0);
		} else {
			int colorFilled = 0xffffffff;
			// The first set bit wins in the order 0x10, 8, 4, 2, and the default is white. With
			// fillFlags 4|8 the fill is 0xffd9d9db.
			if ((crop.fillFlags & 0x10) != 0)
				colorFilled = 0xff000000;
			else if ((crop.fillFlags & 8) != 0)
				colorFilled = 0xffd9d9db;
			else if ((crop.fillFlags & 4) != 0)
				colorFilled = 0xff808080;
			else if ((crop.fillFlags & 2) != 0)
				colorFilled = 0xff323232;
			clip.eraseColor(colorFilled);
		}
		Canvas tn = new Canvas(clip);
		tn.drawBitmap(bitmap, cropRect, clipRect, null);
		// Side 2 puts the strip at the right edge, ending at crop.width. Any other positive side
		// starts it at offsetX. With width 530 and border 30, side 2 darkens x from 500 to 530
		// over the full crop height.
		if(crop.border > 0 && crop.borderSide > 0) {
			float left, right, top = 0f, bottom = crop.height;
			if(crop.borderSide == 2) {
				left = crop.width - crop.border;
				right = crop.width;
			} else {
				left = crop.offsetX;
				right = crop.offsetX + crop.border;
			}
			
			tn.drawRect(left, top, right, bottom, overlayPaint);
		}
		
		return clip;
	}

	
	/**
	 * Does the same as cropBitmap but draws into a bitmap the caller supplies, keeping its config.
	 * reconfigure needs clip to be mutable and its allocation to be large enough for fullWidth x
	 * fullHeight, or it throws.
	 */
	public static void cropInto(Bitmap bitmap, PageSource.TrimInfo crop, Bitmap clip) {
		Rect cropRect = new Rect(crop.left, crop.top, crop.left + crop.width, crop.top + crop.height);
		RectF clipRect = new RectF(crop.offsetX, crop.offsetY, crop.offsetX + crop.width, crop.offsetY + crop.height);
		
		// Resizing must come first so that eraseColor and the draw cover the new dimensions.
		clip.reconfigure(crop.fullWidth, crop.fullHeight, clip.getConfig());

		boolean willChange = (crop.width != crop.fullWidth)
				|| (crop.height != crop.fullHeight)
				|| (crop.offsetX != 0)
				|| (crop.offsetY != 0)
				|| (crop.left != 0)
				|| (crop.top != 0);

		if (bitmap.hasAlpha() && (!willChange || (crop.fillFlags & 0x20) != 0)) {
			clip.eraseColor(0x0);
		} else {
			int colorFilled = 0xffffffff;
			if ((crop.fillFlags & 0x10) != 0)
				colorFilled = 0xff000000;
			else if ((crop.fillFlags & 8) != 0)
				colorFilled = 0xffd9d9db;
			else if ((crop.fillFlags & 4) != 0)
				colorFilled = 0xff808080;
			else if ((crop.fillFlags & 2) != 0)
				colorFilled = 0xff323232;
			clip.eraseColor(colorFilled);
		}
		
		Canvas tn = new Canvas(clip);
		tn.drawBitmap(bitmap, cropRect, clipRect, null);
		
		if(crop.border > 0 && crop.borderSide > 0) {
			float left, right, top = 0f, bottom = crop.height;
			if(crop.borderSide == 2) {
				left = crop.width - crop.border;
				right = crop.width;
			} else {
				left = crop.offsetX;
				right = crop.offsetX + crop.border;
			}
			
			tn.drawRect(left, top, right, bottom, overlayPaint);
		}
		
	}

	/**
	 * Returns 0 if parsing fails or the tag is missing. The finally block closes the given stream
	 * even on success, so callers cannot reuse it.
	 */
	public static int readExifStream(InputStream is) {
		int orientation = 0;
		try {
			ExifInterface ei = new ExifInterface(is);
			orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return orientation;
	}
	

	/**
	 * Same fallback to 0 as readExifStream. Here ExifInterface opens the file itself from the
	 * path.
	 */
	public static int readExifPath(String path) {
		int orientation = 0;
		try {
			ExifInterface ei = new ExifInterface(path);
			orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		} catch (Exception e) {
		}
		return orientation;
	}
	

	/**
	 * Type 3 holds a File and type 1 a byte[] of which only the first size() bytes are used. Any
	 * other type is treated as an InputStream. A null source returns 0.
	 */
	public static int readExifOrientation(BitmapUtils.ImageSource is) {
		int orientation = 0;
	    Object src = is.get();
		if (src == null) return orientation;
		int type = is.getType();
		if(type == 3)
			orientation = ExifUtils.readExifPath(((File)src).getAbsolutePath());
		else if(type == 1) 
			orientation = ExifUtils.readExifStream(new ByteArrayInputStream((byte[])src, 0, is.size()));
		else {
			InputStream isIn = (InputStream)src;
			// When the source has an owner, the read holds that object's lock, so other code
			// locking the same owner cannot use the stream at the same time.
			Object clock = is.getOwner();
			if(clock != null) {
				synchronized (clock) {
					// The wrapper makes available() report size() minus the bytes consumed.
					// Closing it in readExifStream also closes isIn.
					orientation = ExifUtils.readExifStream(new CountingInputStream(isIn, is.size()));
				}
			} else
				orientation = ExifUtils.readExifStream(new CountingInputStream(isIn, is.size()));
			
		}
		return orientation;
	}

	
	/**
	 * Keeps RGB_565 and ALPHA_8. A null config and every other config become ARGB_8888.
	 */
	public static Bitmap.Config toSupportedConfig(Bitmap.Config c) {
		Bitmap.Config config;
		if (c == null) config = Bitmap.Config.ARGB_8888;
		else {
			switch (c) {
				case RGB_565:
					config = Bitmap.Config.RGB_565;
					break;
				case ALPHA_8:
					config = Bitmap.Config.ALPHA_8;
					break;
				default:
					config = Bitmap.Config.ARGB_8888;
					break;
			}
		}
		return config;
		
	}
	
	/**
	 * Mirrored orientations give only their rotation part, so the flip is dropped.
	 * FLIP_HORIZONTAL, NORMAL and unknown values all give 0.
	 */
	public static int exifToDegrees(int exifOrientation) {
		switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_TRANSPOSE:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
			case ExifInterface.ORIENTATION_TRANSVERSE:
				return 270;
			default:
				return 0;
		}
	}

	/**
	 * Maps the source bounds through m to size dest to the transformed result. For a 400x300
	 * source rotated 90 the mapped rect is (-300,0)-(0,400), so dest becomes 300x400.
	 */
	private static void drawTransformed(Bitmap src, Bitmap dest, Matrix m) {
		Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		RectF clipRect = new RectF(0f, 0f, rect.width(), rect.height());
		RectF rTmp = new RectF();
		m.mapRect(rTmp, clipRect);
		dest.reconfigure(Math.round(rTmp.width()), Math.round(rTmp.height()),
				dest.getConfig());
		// Only sources with alpha are cleared first. An opaque source rotated by a right angle
		// covers dest fully.
		if (src.hasAlpha())
			dest.eraseColor(0x0);
		Canvas tn = new Canvas(dest);
		// The translate runs before concat, so the mapped content lands at the origin instead of
		// at negative coordinates.
		tn.translate(-rTmp.left, -rTmp.top);
		tn.concat(m);
		tn.drawBitmap(src, rect, clipRect, null);
	}	
	
	
	/**
	 * Combines the crop fill with rotation. dest is sized from the full layout rotated by m.
	 * Because concat comes before both draws, the image and the border strip are placed in
	 * unrotated layout coordinates and turn with it.
	 */
	private static void drawTransformedCropped(Bitmap src, PageSource.TrimInfo info, Bitmap dest, Matrix m) {
		Rect rRect = new Rect(info.left, info.top, info.left + info.width, info.top + info.height);
		RectF clipRect = new RectF(info.offsetX, info.offsetY, info.offsetX + info.width, info.offsetY + info.height);
		
		RectF rrTmp = new RectF();
		m.mapRect(rrTmp, new RectF(0f, 0f, info.fullWidth, info.fullHeight));
		dest.reconfigure(Math.round(rrTmp.width()), Math.round(rrTmp.height()),
				dest.getConfig());

		boolean willChange = (info.width != info.fullWidth)
				|| (info.height != info.fullHeight)
				|| (info.offsetX != 0)
				|| (info.offsetY != 0)
				|| (info.left != 0)
				|| (info.top != 0);

		if (src.hasAlpha() && (!willChange || (info.fillFlags & 0x20) != 0)) {
			dest.eraseColor(0x0);
		} else {
			int colorFilled = 0xffffffff;
			if ((info.fillFlags & 0x10) != 0)
				colorFilled = 0xff000000;
			else if ((info.fillFlags & 8) != 0)
				colorFilled = 0xffd9d9db;
			else if ((info.fillFlags & 4) != 0)
				colorFilled = 0xff808080;
			else if ((info.fillFlags & 2) != 0)
				colorFilled = 0xff323232;
			dest.eraseColor(colorFilled);
		}

		Canvas tn = new Canvas(dest);
		tn.translate(-rrTmp.left, -rrTmp.top);
		tn.concat(m);
		tn.drawBitmap(src, rRect, clipRect, null);
		
		if(info.border > 0 && info.borderSide > 0) {
			float left, right, top, bottom;
			Paint paint;
			// Side 4 is a strip at the top starting at offsetY and side 3 is one at the bottom of
			// the crop. Side 2 is a right strip, and any other side gives a left strip at offsetX.
			if(info.borderSide == 4) {
				left = 0;
				top = info.offsetY;
				right = info.width;
				bottom = info.offsetY + info.border;
				paint = ExifUtils.overlayPaint;
			} else if(info.borderSide == 3) {
				left = 0;
				top = info.height - info.border;
				right = info.width;
				bottom = info.height;
				paint = ExifUtils.overlayPaint;
			} else {
				if(info.borderSide == 2) {
					left = info.width - info.border;
					right = info.width;
				} else {
					left = info.offsetX;
					right = info.offsetX + info.border;
				}
				top = 0;
				bottom = info.height;
				
				paint = ExifUtils.overlayPaint;
			}
			
			tn.drawRect(left, top, right, bottom, paint);
		}
		
	}
	
	
	/**
	 * Rotates into a pooled bitmap of the same config and size, passing 2 for RGB_565 and the real
	 * config otherwise. If the pool returns nothing it falls back to createBitmap with filtering.
	 * On OutOfMemoryError it sets status 5 and keeps the original bitmap.
	 */
	public static void rotateBitmap(PageSource.ImageItem tile, int degrees) {
		Matrix m = new Matrix();
		m.setRotate(degrees);
		Bitmap rTmp = null;
		try {
			Bitmap.Config config = tile.bitmap.getConfig();
			if (Bitmap.Config.RGB_565 == config) {
				rTmp = BitmapUtils.obtainReusableBitmap(tile.bitmap.getWidth(),
						tile.bitmap.getHeight(), 2);
			} else {
				if(config == null)
					config = Bitmap.Config.ARGB_8888;
				rTmp = BitmapUtils.obtainReusableBitmapOfConfig(tile.bitmap.getWidth(),
						tile.bitmap.getHeight(), config);
			}
			if (rTmp == null) {
				rTmp = Bitmap.createBitmap(tile.bitmap, 0, 0,
						tile.bitmap.getWidth(), tile.bitmap.getHeight(), m,
						true);
			} else {
				drawTransformed(tile.bitmap, rTmp, m);
			}
		} catch (OutOfMemoryError e) {
			tile.status = 5;
			return;
		}

		// The old bitmap is released only after the rotation has succeeded.
		BitmapUtils.releaseBitmap(tile.bitmap, tile.rotation);
		tile.bitmap = rTmp;
	}
	
	/**
	 * The percentages refer to the displayed page, so each rotation remaps which raw edge each one
	 * trims. At 90, for example, the raw left margin uses topPercent. extra is centerPercent of
	 * the split axis, doubled after division: 5% of width 1000 gives 5000/100*2 = 100.
	 */
	public static PageSource.TrimInfo computeCropLayout(int mWidth, int mHeight, 
			int splitPart,
			int orientation,
			boolean applyCrop
			){
		int left, top, right, bottom, extra;
		if(applyCrop) {
			int extraBase;
			if(orientation == 270) {
				left = CropImageActivity.bottomPercent * mWidth / 100;
				top = CropImageActivity.leftPercent * mHeight / 100;
				right = CropImageActivity.topPercent * mWidth / 100;
				bottom = CropImageActivity.rightPercent * mHeight / 100;
				extraBase = CropImageActivity.centerPercent * mHeight;
			} else if(orientation == 180) {
				left = CropImageActivity.rightPercent * mWidth / 100;
				top = CropImageActivity.bottomPercent * mHeight / 100;
				right = CropImageActivity.leftPercent * mWidth / 100;
				bottom = CropImageActivity.topPercent * mHeight / 100;
				extraBase = CropImageActivity.centerPercent * mWidth;
			} else if(orientation == 90) {
				left = CropImageActivity.topPercent * mWidth / 100;
				top = CropImageActivity.rightPercent * mHeight / 100;
				right = CropImageActivity.bottomPercent * mWidth / 100;
				bottom = CropImageActivity.leftPercent * mHeight / 100;
				extraBase = CropImageActivity.centerPercent * mHeight;
			} else {
				left = CropImageActivity.leftPercent * mWidth / 100;
				top = CropImageActivity.topPercent * mHeight / 100;
				right = CropImageActivity.rightPercent * mWidth / 100;
				bottom = CropImageActivity.bottomPercent * mHeight / 100;
				extraBase = CropImageActivity.centerPercent * mWidth;
			}
			extra = extraBase / 100 * 2;
		} else {
			left = 0;
			top = 0;
			right = 0;
			bottom = 0;
			extra = 0;
		}
		
		int border = ExifUtils.getBorderSize(mWidth, mHeight);
		int cropWidth = mWidth - left - right;
		int cropHeight = mHeight - top - bottom;
		
		// which half of the page is shown: 1 = right, 2 = left, 3 = top, 4 = bottom, 0 = whole page
		int half;
		// splitPart 1 and 2 give opposite halves, and rotation decides whether the split runs
		// along width or height. Any other value keeps the whole page.
		if(splitPart == 1) {
			half = orientation == 270 ? 3 : orientation == 180 ? 1 : orientation == 90 ? 4 : 2;
		} else if(splitPart == 2) {
			half = orientation == 270 ? 4 : orientation == 180 ? 2 : orientation == 90 ? 3 : 1;
		} else {
			half = 0;
		}
		
		int width = cropWidth;
		int height = cropHeight;
		int fullWidth = cropWidth;
		int fullHeight = cropHeight;
		int dstOx = 0;
		int dstOy = 0;
		int side = 0;
		// A whole page never gets a border.
		if(half == 0) {
			border = 0;
		} else {
			// The strip is shown only when bit 4 of keepRatio is set. The border width itself
			// still applies.
			side = (MainActivity.keepRatio & 4) != 0 ? half : 0;
			if(half == 1) {
				if(extra >= 0) {
					width = (cropWidth - extra) / 2 + border;
					left = left + width + extra - border;
				} else {
					width = cropWidth / 2 + border;
					left = left + width - border;
					dstOx = -extra / 2;
				}
				fullWidth = (cropWidth - extra) / 2 + border;
			} else if(half == 2) {
				// A positive extra cuts a gap out of the middle. For width 1000, extra 100 and
				// border 30 this gives width (1000-100)/2+30 = 480, starting at left.
				width = (extra >= 0 ? cropWidth - extra : cropWidth) / 2 + border;
				fullWidth = (cropWidth - extra) / 2 + border;
			} else if(half == 3) {
				height = (extra >= 0 ? cropHeight - extra : cropHeight) / 2 + border;
				fullHeight = (cropHeight - extra) / 2 + border;
			} else {
				if(extra >= 0) {
					height = (cropHeight - extra) / 2 + border;
					top = top + height + extra - border;
				} else {
					// A negative extra copies the plain half and shifts it by dstOx within a wider
					// output. With 1000, -100 and 30, width is 530, fullWidth is 580 and dstOx is
					// 50.
					height = cropHeight / 2 + border;
					top = top + height - border;
					dstOy = -extra / 2;
				}
				fullHeight = (cropHeight - extra) / 2 + border;
			}
		}
		
		return new PageSource.TrimInfo(left, 
				top, 
				width, 
				height, 
				fullWidth,
				fullHeight,
				dstOx,
				dstOy,
				border,
				side,
				CropImageActivity.optionFlags
				);
	}

	/**
	 * Asks the pool for fullWidth x fullHeight and swaps the dimensions for 90 and 270. The pixel
	 * count stays the same, so a reconfigure fits the same allocation. Any Throwable is swallowed
	 * and the tile keeps its original bitmap.
	 */
	public static void rotateCropInto(PageSource.ImageItem tile, int degrees, PageSource.TrimInfo info){
		Bitmap src = tile.bitmap;
		Matrix m = new Matrix();
		m.setRotate(degrees);
		Bitmap rTmp = null;
		try {
			Bitmap.Config config = src.getConfig();
			if (Bitmap.Config.RGB_565 == config) {
				rTmp = BitmapUtils.obtainReusableBitmap(info.fullWidth, info.fullHeight, 2);
			} else {
				if(config == null)
					config = Bitmap.Config.ARGB_8888;
				rTmp = BitmapUtils.obtainReusableBitmapOfConfig(info.fullWidth, info.fullHeight, config);
			}
			// Recomputed so that createBitmap and reconfigure never get a null or unsupported
			// config.
			config = ExifUtils.toSupportedConfig(src.getConfig());
			if (rTmp == null) {
				rTmp = Bitmap.createBitmap(degrees == 90 || degrees == 270 ? info.fullHeight : info.fullWidth, 
						degrees == 90 || degrees == 270 ? info.fullWidth : info.fullHeight	, config);
			} else {
				rTmp.reconfigure(degrees == 90 || degrees == 270 ? info.fullHeight : info.fullWidth, 
						degrees == 90 || degrees == 270 ? info.fullWidth : info.fullHeight, config);
			}
			drawTransformedCropped(src, info, rTmp, m);
			tile.bitmap = rTmp;
			BitmapUtils.releaseBitmap(src, tile.rotation);
		} catch (Throwable e) {
		}
		
	}

	/**
	 * Passes every call to the wrapped stream and counts the bytes consumed. available() is then
	 * based on a known total instead of on the wrapped stream.
	 */
	private static class CountingInputStream extends InputStream {
		InputStream wrapped;
		long bytesRead;
		long markPosition = -1;
		long limit;

		private CountingInputStream(InputStream wrapped, long limit) {
			this.wrapped = wrapped;
			this.limit = limit;
		}

		@Override
		public int read() throws IOException {
			int b = wrapped.read();
			if (b >= 0) {
				bytesRead += 1;
			}
			return b;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			int r = wrapped.read(buffer);
			if (r > 0) {
				bytesRead += r;
			}
			return r;
		}

		@Override
		public int read(byte[] buffer, int offset, int count) throws IOException {
			int r = wrapped.read(buffer, offset, count);
			if (r > 0) {
				bytesRead += r;
			}
			return r;
		}

		@Override
		public int available() {
			// For example, a limit of 1000 with 200 bytes read gives 800. Values above int range
			// are clamped.
			long available = limit - bytesRead;
			if (available > Integer.MAX_VALUE) {
				return Integer.MAX_VALUE;
			}
			return (int) available;
		}

		@Override
		public void close() throws IOException {
			wrapped.close();
		}

		@Override
		public synchronized void mark(int readLimit) {
			if (wrapped.markSupported()) {
				wrapped.mark(readLimit);
				// The position is recorded only when the wrapped stream supports marks, so reset
				// can restore the counter with it.
				markPosition = bytesRead;
			}
		}

		@Override
		public boolean markSupported() {
			return wrapped.markSupported();
		}

		@Override
		public synchronized void reset() throws IOException {
			// Without an earlier successful mark, reset does nothing and throws nothing.
			if (wrapped.markSupported() && markPosition >= 0) {
				wrapped.reset();
				bytesRead = markPosition;
			}

		}

		@Override
		public long skip(long byteCount) throws IOException {
			long skipped = wrapped.skip(byteCount);
			// The counter grows only on a positive skip, so a skip of 0 or less leaves it
			// unchanged.
			if (skipped > 0) {
				bytesRead += skipped;
			}
			return skipped;
		}

	}

}
