/*
 * Shows one bookmarked page image inside either an FSImageActivity or an FSRecycleImageActivity,
 * and picks its behaviour by checking which of the two the context is. loadImage and ensureImage
 * choose the loader for that host: loadFromCache reads from a PageSource and loadFromRecycle from
 * a ReaderControl. Each loader fetches a tile and sets state, then draws it through drawScaled or
 * clears the view so that onDraw paints a message. position and subPosition remember the last page
 * and offset that loaded, so a repeated request skips reloading, and initialized gates setImage.
 */
package my.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class FSImageView extends ImageView
{
	/**
	 * Used only for message text in onDraw, which overwrites its colour and size on every draw.
	 */
	Paint paint = new Paint();
	/**
	 * -1 means no page is loaded, and onDraw then leaves out the file-name line.
	 */
	int position = -1;
	int subPosition = -1;
	Matrix m = new Matrix();
	/*
	 0:정상, 1:북마크없음, 2:읽을수없는이미지, 3:너무큰이미지
	 */
	int state;
	/**
	 * Set after the first loadImage that does not return early, reset case included, and setImage
	 * is ignored until then.
	 */
	boolean initialized;
	
	public FSImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint();
	}
	
	private void initPaint()
	{
		// The long click goes to the host activity and is consumed (returns true) even for any
		// other context.
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view)
			{
				Context t = getContext();
				if (t instanceof FSImageActivity) {
					((FSImageActivity) getContext()).showBookmarkMenu();
				} else if (t instanceof FSRecycleImageActivity) {
					((FSRecycleImageActivity) getContext()).openSelectedBookmark();
				}
				return true;
			}
		});
		paint.setTextSize(AppUtils.spToPx(getContext(), 10));
		paint.setColor(0xffc0c0c0);
		paint.setTypeface(MainActivity.textTypeface);
		paint.setTextSkewX(-0.25f);
		paint.setAntiAlias(true);
	}
	
	/**
	 * A failed load returns before position, subPosition and initialized are updated, so the next
	 * call retries the same target.
	 */
	void loadImage(PageSource ps, int width, int height)
	{
		Context t = getContext();

		if (t instanceof FSImageActivity) {
			FSImageActivity a = (FSImageActivity) t;

			if (a.bookmarks.size() <= 0) {
				reset();
			} else if (!initialized || position != a.targetPage || subPosition != a.targetOffset) {
				boolean result = loadFromCache(ps, width, height, a.targetPage, a.targetOffset);
				if (!result)
					return;
				position = a.targetPage;
				subPosition = a.targetOffset;
			}
		} else if (t instanceof FSRecycleImageActivity) {
			FSRecycleImageActivity a = (FSRecycleImageActivity) t;

			if (a.bookmarks.size() <= 0) {
				reset();
			} else if (!initialized || position != a.targetIndex || subPosition != a.sideIndex) {
				boolean result = loadFromRecycle(a.bookSource, width, height, a.targetIndex, a.sideIndex);
				if (!result)
					return;
				position = a.targetIndex;
				subPosition = a.sideIndex;
			}
		}
		initialized = true;
	}
	
	/**
	 * Uses the view's current size, not a passed size, and reports true without loading when the
	 * host is neither activity.
	 */
	public boolean ensureImage(PageSource ps, int page, int offset)
	{
		if (position == page && subPosition == offset)
			return true;

		Context t = getContext();

		if (t instanceof FSImageActivity) {
			boolean result = loadFromCache(ps, getWidth(), getHeight(), page, offset);
			if (result) {
				position = page;
				subPosition = offset;
			}

			return result;
		} else if (t instanceof FSRecycleImageActivity) {
			FSRecycleImageActivity a = (FSRecycleImageActivity) t;

			if (!loadFromRecycle(a.bookSource, getWidth(), getHeight(), page, offset))
				return false;

			position = page;
			subPosition = offset;

			return true;
		}

		return true;
	}
	
	boolean loadFromCache(PageSource ps, int width, int height, int target, int targetOffset)
	{
		// Requests the tile at content size, for example width 1080 with 16px padding on each side
		// becomes 1048.
		width -= getPaddingLeft();
		width -= getPaddingRight();
		height -= getPaddingTop();
		height -= getPaddingBottom();
		
		PageSource.ImageItem tile = ps.loadTile(ps.getPage(target), width, height, targetOffset);

		if (tile != null) {
			if (tile.bitmap != null) {
				// Compares the longer side with the bitmap limit, for example a 3000x12000 tile
				// against a limit of 8192 gives state 3 and nothing is drawn.
				int o = Math.max(tile.width, tile.height);
				int s = ImageViewView.getBitmapMax();
				if (o > s) {
					state = 3;
				} else {
					state = 0;
					drawScaled(tile.bitmap, width, height);
					return true;
				}
			} else if (tile.status != 3) {
				state = 2;
			} else {
				state = 3;
			}
		} else {
			state = 2;
		}
		// The drawable is cleared so that onDraw's message appears over an empty view.
		setImageDrawable(null);
		forceLayout();
		return false;
	}

	boolean loadFromRecycle(ReaderControl ps, int width, int height, int page, int offset)
	{
		width -= getPaddingLeft();
		width -= getPaddingRight();
		height -= getPaddingTop();
		height -= getPaddingBottom();

		PageSource.ImageItem tile = ps.loadTile(page, offset, width, height);

		if (tile != null) {
			// Unlike loadFromCache, status 3 is checked first and wins even when a bitmap is
			// present.
			if (tile.status == 3) {
				state = 3;
			} else if (tile.bitmap == null) {
				state = 2;
			} else {
				int o = Math.max(tile.width, tile.height);
				int s = ImageViewView.getBitmapMax();
				if (o > s) {
					state = 3;
				} else {
					state = 0;
					drawScaled(tile.bitmap, width, height);
					return true;
				}
			}
		} else {
			state = 2;
		}
		setImageDrawable(null);
		forceLayout();
		return false;
	}
	
	/**
	 * subPosition is left unchanged, and position -1 hides the file name in onDraw.
	 */
	void reset()
	{
		state = 1;
		position = -1;
		setImageDrawable(null);
		forceLayout();
	}
	
	String getFileName()
	{
		Context t = getContext();

		if (t instanceof FSImageActivity) {
			PageSource ps = ((FSImageActivity) getContext()).viewer.pageList;
			return ps.getPageName(ps.getPage(position));
		} else if (t instanceof FSRecycleImageActivity) {
			FSRecycleImageActivity a = (FSRecycleImageActivity) t;
			return a.bookSource.getPagePath(position);
		} else {
			return null;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// State 0 has a real image, so no message is painted.
		if (state <= 0)
			return;
		// When bits 8–15 of sortMode equal 1, the text is dark grey; otherwise it is light grey.
		if ((MainActivity.sortMode & 0xff00) == 256) {
			paint.setColor(0xff303030);
		} else {
			paint.setColor(0xffd0d0d0);
		}
		paint.setTextSize(AppUtils.spToPx(getContext(), 12));
		canvas.save();
		canvas.drawColor(Color.TRANSPARENT);
		// Integer division happens before the float conversion, for example height 1001 gives
		// 2002/5 = 400.
		float h = (getHeight() * 2 / 5);
		if (state == 1) {
			String t = getContext().getString(StringIds.nobookmark);
			float textWidth = paint.measureText(t);
			float x = (getWidth() - textWidth) / 2.0f;
			canvas.drawText(t, x, h, paint);
		} else {
			String t = getContext().getString((state == 3) ? StringIds.longimage6 : StringIds.invalidimage2);
			float textWidth = paint.measureText(t);
			float x = (getWidth() - textWidth) / 2.0f;
			canvas.drawText(t, x, h, paint);
			if (position >= 0) {
				t = getFileName();
				if (t == null)
					t = "?";
				textWidth = paint.measureText(t);
				x = (getWidth() - textWidth) / 2.0f;
				// The file name sits two text heights below the message.
				h += paint.getTextSize() * 2;
				canvas.drawText(t, x, h, paint);
			}
		}
		canvas.restore();
	}

	public void setImage(Bitmap b)
	{
		if (initialized) {
			if (b != null) {
				state = 0;
				drawScaled(b, getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
			}
			else {
				state = 2;
				setImageDrawable(null);
			}
		}
	}

	/**
	 * The local int m (display density truncated, so 0 below density 1) hides the Matrix field m
	 * and is the frame width in pixels. Example: area 1000x1600, bitmap 800x1200, density 2 gives
	 * ratio min(1000/796, 1600/1196) ≈ 1.2563, w = min(996, 1005) = 996, h = min(1596, 1507) =
	 * 1507, and a framed bitmap of 1000x1511.
	 */
	private void drawScaled(Bitmap b, int width, int height)
	{
		setVisibility(VISIBLE);
		setScaleType(ScaleType.MATRIX);
		m.reset();

		int dw = b.getWidth();
		int dh = b.getHeight();
		int m = (int)getContext().getResources().getDisplayMetrics().density;
		float ratio = Math.min((width * 1.0f) / (dw - 2 * m), (height * 1.0f) / (dh - 2 * m));
		int w = Math.min(width - 2 * m, (int)(dw * ratio));
		int h = Math.min(height - 2 * m, (int)(dh * ratio));
		Bitmap.Config c = b.getConfig();
		// Falls back to ARGB_8888 when the source reports no config, because createBitmap needs
		// one.
		if (c == null)
			c = Bitmap.Config.ARGB_8888;
		Bitmap framed = Bitmap.createBitmap(w + 2 * m, h + 2 * m, c);
		Canvas canvas = new Canvas(framed);
		// This fill shows as an m-pixel border around the drawn image.
		canvas.drawColor((MainActivity.sortMode & 0xff00) == 256 ? 0xff101010 : 0xffefefef);
		Rect r1 = new Rect(0, 0, dw, dh);
		Rect r2 = new Rect(m, m, w + m, h + m);
		canvas.drawBitmap(b, r1, r2, null);

		// Centres horizontally only; the image stays aligned to the top.
		this.m.postTranslate(Math.max(0, (width - framed.getWidth()) / 2), 0);
		setImageBitmap(framed);
		setImageMatrix(this.m);
	}
}
