/*
 * Declares the contract for a paged image source, plus the value types that pass between a source
 * and the viewer. ImagePair holds one on-screen slot's current tile, preview tile and the page
 * locations around it; set marks the slot loaded, while reset and update clear that mark.
 * ImageItem carries a decoded bitmap or animated drawable together with its size, rotation, error
 * code and animation state. TrimInfo describes a crop rectangle inside a full image.
 * PageDetails.of wraps a source, page and bitmap for saving.
 */
package my.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.List;

import my.dorvitra.avif.AvifSequenceDrawable;
import my.dorvitra.gif.GifDrawable;

public interface PageSource {
	public PageLocation getPage(int pageIndex);

	public void preload(ImagePair sl, int width, int height, int orientation);

	public ImageItem getTileInfo(PageLocation loc);

	public ImageItem loadPlaceholder(PageLocation loc, int orientation);

	public boolean isReady();

	public int size();
	
	public String getName();

	public int getSplitCount();
	

	public int getWidth2();

	public int getHeight2();
	

	public int getPageIndex(PageLocation loc);

	public String getSourcePath();

	public int getOrientation();

	public Uri getUri();

	public String getPageName(PageLocation loc);

	public PageSource unwrap();

	public Context getContext();

	public void setRange(int topPage, int bottomPage);

	public ImageItem loadTile(PageLocation loc, int width, int height, int orientation);

	public void close();
	
	public long getDataSize();

	public int getBytesPerPixel();

	public PageLocation getPageAt(int pageIndex);

	public HashMap getPageMap();

	interface Combiner {
		int combine(int first, int second);
	}

	public static class ImagePair {
		public ImageItem currentTile;
		public ImageItem previewTile;
		public int index;
		public PageLocation pending;
		public PageLocation previous;
		public boolean loaded;
		public PageLocation page;
		public PageLocation nextPage;
		public boolean reusable;
		public float scale;

		public void setScale(float v) {
			scale = v;
		}

		/**
		 * currentTile is cleared but kept as the same object, and previewTile is left untouched; a
		 * negative i leaves loaded as it was.
		 */
		public void reset(int i, PageLocation pageLocation) {
			index = i;
			page = pageLocation;
			if (currentTile != null) {
				currentTile.recycle2();
			}
			nextPage = pending = previous = null;
			if (i >= 0 ) {
				loaded = false;
			}
		}

  		/**
  		 * With recycle true, the bitmaps are freed through BitmapUtils before the items are
  		 * cleared; with false, they are only dropped from the items.
  		 */
  		public void release(boolean recycle) {
  			page = null;
  			if (currentTile != null) {
   				if (recycle) {
					BitmapUtils.recycle(currentTile.getBitmap(), currentTile.rotation);
				}
  				currentTile.recycle2();
  				currentTile = null;
  			}
  			if (previewTile != null) {
  				if (recycle) {
  					BitmapUtils.recycle(previewTile.getBitmap(), previewTile.rotation);
  				}
  				previewTile.recycle2();
  				previewTile = null;
  			}
  			nextPage = pending = previous = null;
  			loaded = false;
  			reusable = false;
  		}

 		/**
 		 * Any old tiles are cleared before the new ones are taken; only this method sets loaded to
 		 * true.
 		 */
 		public void set(ImageItem tile, ImageItem preview, PageLocation pNextPage, PageLocation pendingPage, PageLocation previousPage) {
  			if (currentTile != null) {
  				currentTile.recycle2();
  			}
  			if (previewTile != null) {
  				previewTile.recycle2();
  			}
  			currentTile = tile;
  			previewTile = preview;
  			nextPage = pNextPage;
  			loaded = true;
  			pending = pendingPage;
  			previous = previousPage;
  			reusable = false;
  		}

		/**
		 * A null tile is replaced by an empty ImageItem, so currentTile is non-null afterwards.
		 */
		public void update(ImageItem tile, PageLocation pNextPage, PageLocation pendingPage, boolean reuse) {
 	  		if (currentTile != null) {
  				currentTile.recycle2();
  			}
  			if (tile == null) {
  				tile = new ImageItem();
  			}
  			currentTile = tile;
  			nextPage = pNextPage;
  			pending = pendingPage;
  			loaded = false;
  			reusable = reuse;
  		}

		@Override
  		public String toString() {
			return index + ",(" + page + ")";
 	  	}
	}

	interface PageDetails {

		public PageSource getSource();

		public PageLocation getPage();

		/** The page is a file of the source's folder or archive, so its original can be saved. */
		public boolean isInArchive();

		/** The page's format is neither PNG nor JPEG, so saving converts it. */
		public boolean needsConversion();

		public Bitmap getBitmap();

		/**
		 * The page of source shown as bitmap. Conversion applies to names other than png, jpg
		 * and jpeg, and only for bytes-per-pixel 0 and 100 sources.
		 */
		static PageDetails of(final PageSource source, final PageLocation page, final Bitmap bitmap) {
			return new PageDetails() {
				@Override
				public PageLocation getPage() {
					return page;
				}

				@Override
				public Bitmap getBitmap() {
					return bitmap;
				}

				@Override
				public PageSource getSource() {
					return source;
				}

				@Override
				public boolean isInArchive() {
					// Any value of getHeight2 other than 1 counts as an archive page.
					return source.getHeight2() != 1;
				}

				@Override
				public boolean needsConversion() {
					String ext = AppUtils.getExtension(source.getPageName(page));
					// The extension check is case-sensitive, so a name ending in "PNG" counts as
					// needing conversion when the bytes-per-pixel condition holds.
					return !"png".equals(ext) && !"jpg".equals(ext) && !"jpeg".equals(ext)
							&& (source.getBytesPerPixel() == 0 || source.getBytesPerPixel() == 100);
				}
			};
		}
	}
	public static class ImageItem {
		public long created;
		public long lastUsed;
		// Animated drawable (GIF or AVIF sequence), released in recycle2()
		public Drawable drawable;
		public List frames;
		public Bitmap bitmap;
		public int index;
		/**
		 * 99 is the default for a new item, and recycle2 restores it.
		 */
		public int rotation = 99;
		public int left;
		public int top;
		public int height;
		public int width;
		public String name;
		public int sampleSize = 1;
		/**
		 * A fixed array of seven ints, allocated with every item.
		 */
		public int[] params = new int[7];
		public int errorCode;
		public String mimeType;
		/** Caption shown under a thumbnail, e.g. the page count or the resolution. */
		public String label;
		/** Detail of the error, e.g. the nested archive's name or the compression method. */
		public String detail;
		/** Name of the file the image was decoded from. */
		public String sourceName;
		/** Link contents of a PDF page, or null. */
		public List links;
		public int status;
		/** Animation state of a GIF page: frames, total duration in ms, loops and the shown frame. */
		public int frameCount = 1;
		public int totalDuration;
		public int currentFrame;
		public int loopCount;
		public int loopLimit;
		public long lastFrameTime;
		/** Set while the viewer is paused, which stops the frame chain. */
		public boolean stopped;
		public boolean animated;
		public long byteSize;

		public ImageItem(int width, int height, String name) {
			this.width = width;
			this.height = height;
			this.name = name;
		}

		public ImageItem(String name) {
			this.name = name;
		}

		public ImageItem(int errorCode) {
			this.errorCode = errorCode;
		}

		public ImageItem(Bitmap bitmap, int rotation, int width, int height, String name) {
			this.bitmap = bitmap;
			this.rotation = rotation;
			this.width = width;
			this.height = height;
			this.name = name;
		}

		public ImageItem(Bitmap bitmap, int rotation, String name) {
			this.bitmap = bitmap;
			this.rotation = rotation;
			this.width = bitmap.getWidth();
			this.height = bitmap.getHeight();
			this.name = name;
		}

		public ImageItem() {
		}

		/**
		 * Resets size, position, sample size, rotation, error and timing, and frees an animated
		 * drawable. The bitmap reference is dropped without recycling it, and frames, label, links
		 * and frame counters are kept.
		 */
		public void recycle2() {
			bitmap = null;
			left = top = width = height = 0;
			sampleSize=1;
			rotation = 99;
			errorCode = 0;
			byteSize = 0;
			created = 0;
			lastUsed = 0;
			if (drawable != null) {
				if (drawable instanceof GifDrawable) {
					((GifDrawable) drawable).recycle();
				} else if (drawable instanceof AvifSequenceDrawable) {
					((AvifSequenceDrawable) drawable).destroy();
				}
				drawable = null;
			}
			animated = false;
		}

		@Override
		public String toString() {
			return  width + "X" + height + ":" + index;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public boolean isValid() {
			// Returns true only when flag bit 0x100 is set and a drawable is present, and in
			// addition either the rotation is 30 with a sample size above 1, or the SDK level is
			// above 27.
			if ((MainActivity.featureFlags & 0x100) != 0 && this.drawable != null) {
				if (this.rotation == 30 && this.sampleSize > 1 || Build.VERSION.SDK_INT > 27) {
					return true;
				}
			}
			return false;
		}
	}

	public static class TrimInfo {
		public int left;
		public int top;
		public int fullWidth;
		public int fullHeight;
		public int width;
		public int height;
		public int offsetX;
		public int offsetY;
		public int border;
		public int borderSide;
		public int fillFlags;

		/**
		 * The last three arguments are stored under other names: vertFill goes to border,
		 * bottomMargin to borderSide, and leftMargin to fillFlags.
		 */
		public TrimInfo(int left, int top, int cropWidth, int cropHeight, int sourceWidth, int sourceHeight, int offsetX, int offsetY, int vertFill, int bottomMargin, int leftMargin) {
			this.left = left;
			this.top = top;
			this.width = cropWidth;
			height = cropHeight;
			this.fullWidth = sourceWidth;
			this.fullHeight = sourceHeight;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.border = vertFill;
			this.borderSide = bottomMargin;
			this.fillFlags = leftMargin;
		}

		@Override
		public String toString() {
			return "TrimInfo(" + left + "," + top + "," + width + "," + height
			+ "," + fullWidth + "," + fullHeight + "," + offsetX + ","
			+ offsetY + "," + border + "," + borderSide + "," + fillFlags + ")";
		}
	}
}
