/*
 * Shows one bitmap through a single Matrix that combines a fit-to-view scale with a user zoom, and
 * lets the user pinch-zoom, pan with one finger and, when setting flag 0x800000 is on, double-tap
 * to toggle zoom. The scale listener, touch listener and handler all change imageMatrix and the
 * shared touchMode, and clampTranslation keeps the image inside the view or centred in it. When a
 * PdfDocumentCache is attached, onDraw asks it for a sharper tile that matches the current
 * translation and size. It draws that tile instead of the scaled bitmap when zoom is above 1.2 and
 * no gesture is running. fitToView only takes effect once onSizeChanged has given the view a
 * width.
 */
package my.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;
import my.dorvitra.PdfDocumentCache;

public class ImageViewView3 extends View {
	private final Matrix imageMatrix = new Matrix();
	/**
	 * Gesture state shared by the listeners, the handler and onDraw: 0 idle, 1 panning, 2
	 * pinching, 5 finger down but not yet moved past touchSlop, 8 first tap done and waiting for a
	 * second.
	 */
	int touchMode = 0;
	private final PointF tapStart = new PointF();
	PointF touchPoint, lastTouch = new PointF(), downPoint = new PointF();
	boolean panned;
	int viewWidth, viewHeight;
	/**
	 * baseScale and fitScale are the bitmap-to-view fit factor; scale is the user zoom on top of
	 * it, so the matrix scale is baseScale * scale.
	 */
	float baseScale;
	final float initialScale = 1f, minScale = 0.95f;
	float maxScale = 5f;
	float[] matrixValues = new float[9];
	ScaleGestureDetector scaleDetector;
	Handler handler = new Handler() {
		@Override public void handleMessage(Message msg) {
			if(msg.what == 3) {
				// 이전 배율이 있으면 되돌리고, 없으면 설정에 따라 확대.
				float zoom = previousZoom > 0 ? previousZoom: (MainActivity.extraFlags & 0x1000000) != 0
				? 3 : (MainActivity.extraFlags & 0x2000000) != 0 ? Math.min(maxScale, scale + 2) : 2;
				// Stores the old scale before it is replaced, or clears it when this toggle was
				// the return trip. Example: with no flags and scale 1, zoom becomes 2,
				// previousZoom becomes 1 and ratio is 2; the next toggle goes back to 1 with ratio
				// 0.5 and clears previousZoom.
				previousZoom = previousZoom > 0 ? 0: scale;
				float ratio = zoom / scale;
				scale = zoom;
				imageMatrix.postScale(ratio, ratio, touchPoint.x, touchPoint.y);
				// clampAndRedraw(false) never invalidates, so the invalidate below does the
				// repaint.
				clampAndRedraw(false);
				invalidate();
				infoView.setText(zoomLabel() + " " + title);
			} else if (msg.what == 5)
				touchMode = 0;
		}
	};
	Bitmap bitmap;
	Paint paint;
	float imageWidth, imageHeight, bitmapWidth, bitmapHeight;
	float scale = 1, density = 1, fitScale;
	TextView infoView;
	String title;
	PdfDocumentCache tileSource; // 타일 가져다 쓸 document.
	Matrix tileMatrix;
	BitmapTile tile; // 그려오는 타일.
	int pageIndex, pageCount;
	/**
	 * Scale to return to on the next double-tap, or 0 when the next double-tap zooms in.
	 */
	float previousZoom;
	/**
	 * These use a density of 1 because field initialisers run before setupTouch reads the real
	 * density; setImage recomputes them.
	 */
	int touchSlop = (int) (density * 5), tapRadius = 60, 
		negativeDensity = Math.round(density * -1);
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
		@Override public boolean onScaleBegin(ScaleGestureDetector detector) {
			touchMode = 2; return true;
		}

		@Override public boolean onScale(ScaleGestureDetector detector) {
			previousZoom = 0; // 타일 사용자 조작시 초기화.
			float ratio = detector.getScaleFactor();
			float oldScale = scale;
			scale *= ratio;
			// The ratio is recomputed after clamping so the matrix stays at baseScale * scale;
			// e.g. scale 4.8 with factor 1.1 gives 5.28, clamped to 5, so the ratio is 5 / 4.8 ≈
			// 1.042.
			if (scale > maxScale) { scale = maxScale; ratio = scale / oldScale; }
			else if (scale < minScale) { scale = minScale; ratio = scale / oldScale; }
			imageMatrix.postScale(ratio, ratio, detector.getFocusX(), detector.getFocusY());
			clampAndRedraw(false);
			infoView.setText(zoomLabel() + " " + title);
			return true;
		}
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			touchMode = 0;
			// During the pinch, scale may drop to minScale 0.95; at the end it snaps back to 1
			// about the origin, and clampTranslation re-centres the image.
			if (scale < 1) {
				float ratio = 1 / scale;
				imageMatrix.postScale(ratio, ratio);
				scale = 1;
				clampAndRedraw(false);
				infoView.setText(zoomLabel() + " " + title);
			}
		}
    }
	private float offsetX(float s) { return (viewWidth - (bitmapWidth * s )) / 2; }
	/**
	 * Never negative, so an image taller than the view gets 0 and sits at the top.
	 */
	private float offsetY(float s) { return Math.max(0F, viewHeight - (bitmapHeight * s )) / 2; }
	/**
	 * Returns false until the view has a width, and resets any pan. Example: a 2160x2000 bitmap in
	 * a 1080x1920 view gives fitScale min(0.5, 0.96) = 0.5, imageWidth 1080 and imageHeight 1000.
	 */
	private boolean fitToView() {
		if (viewWidth == 0) return false;
		fitScale = Math.min(viewWidth * 1F / bitmapWidth, viewHeight * 1F / bitmapHeight);
		baseScale = fitScale;
		imageWidth = bitmapWidth * baseScale;
		imageHeight = bitmapHeight * baseScale;
		float s = baseScale * scale;
		imageMatrix.reset();
		imageMatrix.setScale(s, s);
		imageMatrix.postTranslate(offsetX(s), offsetY(s));
		return true;
	}
    /**
     * A short tap in state 4 or 5 arms state 8 and records where it landed; a second tap within
     * tapRadius on both axes sends message 3. Both return true.
     */
    private boolean handleTap() {
		if ((MainActivity.extraFlags & 0x800000) != 0) {
			if (touchMode == 4 || touchMode == 5) {
				touchMode = 8; tapStart.set(touchPoint); return true;
			} else if (touchMode == 8) {
				if(Math.abs(tapStart.x - touchPoint.x) < tapRadius && Math.abs(tapStart.y - touchPoint.y) < tapRadius){
					touchMode = 0; handler.sendEmptyMessage(3); return true; // zoom in/out
				}
			}
		} return false;
    }
    /**
     * Values 2 and 5 are the matrix translation; with the scaled size they are the same bounds
     * that onDraw later checks with matchesBounds. A null result leaves tile null.
     */
    private void loadTile(boolean doInvoke) {
		imageMatrix.getValues(matrixValues);
		tile = tileSource.renderRegion(pageIndex, matrixValues[2], matrixValues[5],
			imageWidth * scale, imageHeight * scale, viewWidth, viewHeight, pageCount);
		if (tile != null) {
			tile.index = MainActivity.currentIndex & 0xff; // 그때의 인덱스 초기화.
			if (doInvoke) invalidate();
		}
    }
	public ImageViewView3(Context context, AttributeSet attrs) {
		super(context, attrs);
        paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        touchPoint = new PointF();
        setupTouch(context);
	}
	/**
	 * Truncates to one decimal: scale 2.37 gives (int) 23.7 = 23, shown as "x2.3 ".
	 */
	String zoomLabel() { return "x" + (int)(scale * 10) / 10F + " "; }
	/**
	 * Resets maxScale to 5, so setPageSource must come after this for its limit of 8 to hold. At
	 * density 3, tapRadius is 90 and touchSlop is 15.
	 */
	void setImage(Bitmap bitmap, String title, TextView infoView, ColorFilter filter) {
	    tapRadius = (int) (density * 30);
		touchSlop = (int) (density * 5);
		negativeDensity = Math.round(density * -1);
		this.bitmap = bitmap;
		this.title = title;
		this.infoView = infoView;
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = this.bitmap.getHeight();
		paint.setColorFilter(filter);
		scale = 1;
		maxScale = 5F;
		previousZoom = 0;
		this.infoView.setText(zoomLabel() + " " + this.title);
		if (fitToView()) invalidate();
	}
	void clampAndRedraw(boolean show) {
		if (clampTranslation() && show) invalidate();
	}
	void releaseTile() {
		if (tile != null) {
			BitmapPool2.recycle(tile.bitmap);
			tile = null;
		}
	}
	void setPageSource(int pageIndex, int pageCount, PdfDocumentCache tileSource) {
		if (tileSource == null) return;
		this.pageIndex = pageIndex;
		this.pageCount = pageCount;
		this.tileSource = tileSource;
		maxScale = 8F;
	}
    private void setupTouch(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		paint.setAntiAlias(true);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float dx, dy;
				// The detector sees each event first, so a pinch has already set touchMode to 2
				// before the switch handles the move.
				scaleDetector.onTouchEvent(event);
				imageMatrix.getValues(matrixValues);
				float mx = matrixValues[2];
				float my = matrixValues[5];
				touchPoint.set(event.getX(), event.getY());
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: 
					lastTouch.set(event.getX(), event.getY());
					downPoint.set(lastTouch);
					panned = false;
					// Keeps state 8 so that the release of a second tap is still recognised.
					if (touchMode != 8) touchMode = 5;
					break;
				case MotionEvent.ACTION_UP:
					if((int) Math.abs(touchPoint.x - downPoint.x) < touchSlop 
						&& (int) Math.abs(touchPoint.y - downPoint.y) < touchSlop) {
						if (handleTap()) {
							if (touchMode == 8) {
								// First tap: stay in state 8, and message 5 clears it after 400
								// ms; returning here skips the reset to 0.
								handler.sendEmptyMessageDelayed(5, 400); return true;
							};
						};
					};
					touchMode = 0;
					break;
				case MotionEvent.ACTION_POINTER_UP: touchMode = 0; break;
				case MotionEvent.ACTION_MOVE:
					dx = touchPoint.x - lastTouch.x;
					dy = touchPoint.y - lastTouch.y;
					float deltaX = Math.abs(dx);
					float deltaY = Math.abs(dy);
					// Panning starts only from state 5, once movement passes touchSlop; lastTouch
					// stays at the down point until then, so the first step covers the whole
					// distance.
					if(touchMode !=1) {
						if (touchMode != 5) { invalidate(); return true; }
						if (!(deltaX > touchSlop || deltaY > touchSlop)) { invalidate(); return true; };
					};
					touchMode = 1;
					// Limits dx and dy so the translation stays within [-(scaled size - view
					// size), 0]; an axis where the image fits cannot move. Example: mx -10 and dx
					// 30 give 20 > 0, so dx becomes 10 and the left edge lands at 0.
					float scrollWidth = imageWidth * scale, scrollHeight = imageHeight * scale;
					float scrollX = scrollWidth - viewWidth, scrollY = scrollHeight - viewHeight;
					if (scrollWidth <= viewWidth) {
						dx = 0F;
						if (scrollHeight <= viewHeight) {
							dy = 0F;
						} else {
							if (my + dy > 0) dy = -my;
							else if (my + dy + scrollY < 0) dy = -my - scrollY;
						};
					} else if (scrollHeight <= viewHeight) {
						dy = 0F;
						if (mx + dx > 0) dx = -mx;
						else if (mx + dx < -scrollX) dx = -mx - scrollX;
					} else {
						if (mx + dx > 0) dx = -mx;
						else if (mx + dx < -scrollX) dx = -mx - scrollX;
						if (my + dy > 0) dy = -my;
						else if (my + dy + scrollY < 0) dy= -my - scrollY;
					};
					if (dx != 0F || dy != 0F) { panned = true; imageMatrix.postTranslate(dx, dy); };
					lastTouch.set(touchPoint.x, touchPoint.y);
					break;
				};
				invalidate();
				return true;
			}
		});
	}
	/**
	 * An axis where the image is larger than the view is kept within [-max, 0]; one where it fits
	 * is reset to its offset, which also counts as a change.
	 */
	private boolean clampTranslation() { 
		boolean changed = false;
		imageMatrix.getValues(matrixValues);
		float maxX = imageWidth * scale - viewWidth;
		if (maxX > 0) {
			if (matrixValues[2] > 0) { matrixValues[2] = 0; changed = true; }
			else if (matrixValues[2] < -maxX) { matrixValues[2] = -maxX; changed = true; };
		} else { // 이미지가 화면보다 작을 때
			matrixValues[2] = offsetX(baseScale * scale);
			changed = true;
		};
		float maxY = imageHeight * scale - viewHeight;
		if (maxY > 0) {
			if (matrixValues[5] > 0) { matrixValues[5] = 0; changed = true; }
			else if (matrixValues[5] < -maxY) { matrixValues[5] = -maxY; changed = true; };
		} else { matrixValues[5] = offsetY(fitScale * scale); changed = true; };
		if (changed) imageMatrix.setValues(matrixValues);
		return changed;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.drawColor(MainActivity.backgroundColor);
		canvas.drawBitmap(bitmap, imageMatrix, paint);
		if(tile != null) {
			imageMatrix.getValues(matrixValues);
			// A tile is used only above 1.2x and only if it was rendered for the current
			// translation and size; otherwise it is released.
			if (scale > 1.2f &&
				tile.matchesBounds(matrixValues[2], matrixValues[5], imageWidth * scale, imageHeight * scale)) {
				// During a pan or pinch a matching tile is kept but not drawn, and no new one is
				// requested.
				if (!(touchMode == 2 || touchMode == 1)) {
					if (tileMatrix == null) tileMatrix = new Matrix();
					else tileMatrix.reset();
					tileMatrix.setScale(1, 1);
			    	// The tile is drawn unscaled at (col, row) in view coordinates, over the
			    	// bitmap already drawn.
			    	tileMatrix.postTranslate(tile.col, tile.row);
					canvas.save();
					canvas.drawColor(MainActivity.backgroundColor);
					canvas.drawBitmap(tile.bitmap, tileMatrix, paint);
					canvas.restore();
					return;
				};
			} else releaseTile();
		};
		// The invalidate in loadTile triggers another onDraw, which can then use the new tile.
		if (tileSource != null && !(touchMode == 2 || touchMode == 1)) loadTile(true);
		canvas.restore();
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = w; viewHeight = h;
		if (fitToView()) invalidate();
	}
}
