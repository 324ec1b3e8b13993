package my.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import my.dorvitra.gif.GifDrawable;

/**
 * Custom ImageView for picture viewing with zoom, pan and GIF animation.
 * <p>
 * On API > 27, ImageView renders the animated drawable itself.
 * <p>
 * On API <= 27, falls back to manual bitmap rendering via onDraw with a Paint object
 * that has filterBitmap and dither enabled.
 */
@SuppressLint("AppCompatCustomView")
public class ImageViewView2 extends ImageView {

    /**
     * Set the image info from a PageSource.ImageItem and fit it to the view.
     */
    public void setImageInfo(PageSource.ImageItem item) {
        // Clear any previously bound drawable before setting a new one.
        setImageDrawable(null);
        // Integer average frame time, never below 10 ms. 1000 ms over 30 frames gives 33, and 50
        // ms over 10 frames gives 5, raised to 10. frameCount must be nonzero here.
        this.imageInfo = item;
        // Set frame delay from item's average duration
        this.frameDelay = Math.max(10, item.totalDuration / item.frameCount);
        // Immediately calculate scale/offsets since we now know the image dimensions
        fitImage();
    }

    /**
     * Calculate scale to fit image in view (at most 4x) and center it.
     * On API > 27 the drawable is bound to the ImageView and started.
     * On API <= 27 no drawable is bound; the view is redrawn instead.
     */
    private void fitImage() {
        // Without usable dimensions or a drawable, only an identity matrix is applied and no
        // drawable is bound.
        if (imageInfo == null || imageInfo.width <= 0 || imageInfo.height <= 0
                || imageInfo.drawable == null) {
            imageMatrix.reset();
            setImageMatrix(imageMatrix);
            return;
        }

        // From API 28, ImageView draws the animated drawable itself. Below that, onDraw draws
        // imageInfo.bitmap.
        if (Build.VERSION.SDK_INT > 27) {
            // ImageView-based rendering: pass original-size drawable, let ImageView scale.
            float scaleX = (viewWidth * 1.0f) / imageInfo.width;
            // The smaller axis ratio fits the whole image, capped at 4x. A 540x480 image in a
            // 1080x1920 view gets min(2.0, 4.0) = 2.0, so it is 1080x960 with a vertical offset of
            // (1920-960)/2 = 480. A 100x100 image in the same view is held at 4x instead of 10.8x.
            float scaleY = (viewHeight * 1.0f) / imageInfo.height;
            float fitScale = Math.min(scaleX, scaleY);
            if (fitScale > 4.0f) fitScale = 4.0f;

            // scaledWidth and scaledHeight are the fitted size. scale 1.0 means "at fit", and
            // clampTranslation and scrollBy multiply by it.
            baseWidth = imageInfo.width;
            baseHeight = imageInfo.height;
            scaledWidth = imageInfo.width * fitScale;
            scaledHeight = imageInfo.height * fitScale;
            scale = 1.0f;

            // Center using matrix (ImageView renders with this matrix)
            imageMatrix.reset();
            imageMatrix.setScale(fitScale, fitScale);
            imageMatrix.postTranslate((viewWidth - scaledWidth) / 2f, (viewHeight - scaledHeight) / 2f);
            setImageMatrix(imageMatrix);

            // The drawable is bound after the matrix. It must implement Animatable, or the cast
            // fails.
            setImageDrawable(imageInfo.drawable);
            ((Animatable) imageInfo.drawable).start();
        } else {
            // Bitmap rendering (API <= 27): frame bitmap in imageInfo.bitmap
            float scaleX = (viewWidth * 1.0f) / imageInfo.width;
            float scaleY = (viewHeight * 1.0f) / imageInfo.height;
            float fitScale = Math.min(scaleX, scaleY);
            if (fitScale > 4.0f) fitScale = 4.0f;

            // The fitted sizes as in the branch above, which zooming and panning clamp to.
            baseWidth = imageInfo.width;
            baseHeight = imageInfo.height;
            scaledWidth = imageInfo.width * fitScale;
            scaledHeight = imageInfo.height * fitScale;
            scale = 1.0f;

            imageMatrix.reset();
            imageMatrix.setScale(fitScale, fitScale);
            imageMatrix.postTranslate((viewWidth - imageInfo.width * fitScale) / 2f,
                    (viewHeight - imageInfo.height * fitScale) / 2f);
            // The redraw calls onDraw, which draws and posts the next frame, starting the
            // animation chain.
            invalidate();
        }
    }

    /**
     * Clamp the image translation so it does not scroll beyond the viewport.
     */
    private void clampTranslation() {
        // Only the two translation entries are changed below. The scale entries are written back
        // unchanged.
        imageMatrix.getValues(matrixValues);

        float scaledW = scaledWidth * scale;
        float scaledH = scaledHeight * scale;

        // Clamp X
        if (scaledW > viewWidth) {
            float maxX = 0;
            // An oversized axis must keep its translation within [-(content - view), 0]. 1500 px
            // of content in a 1000 px view allows -500 to 0.
            float minX = -(scaledW - viewWidth);
            if (matrixValues[Matrix.MTRANS_X] > maxX) {
                matrixValues[Matrix.MTRANS_X] = maxX;
            } else if (matrixValues[Matrix.MTRANS_X] < minX) {
                matrixValues[Matrix.MTRANS_X] = minX;
            }
        } else {
            // Center horizontally
            matrixValues[Matrix.MTRANS_X] = (viewWidth - scaledW) / 2f;
        }

        // Clamp Y
        if (scaledH > viewHeight) {
            float maxY = 0;
            float minY = -(scaledH - viewHeight);
            if (matrixValues[Matrix.MTRANS_Y] > maxY) {
                matrixValues[Matrix.MTRANS_Y] = maxY;
            } else if (matrixValues[Matrix.MTRANS_Y] < minY) {
                matrixValues[Matrix.MTRANS_Y] = minY;
            }
        } else {
            // Center vertically
            matrixValues[Matrix.MTRANS_Y] = (viewHeight - scaledH) / 2f;
        }

        imageMatrix.setValues(matrixValues);
    }

    /**
     * Seek the GIF to the given frame into a pooled bitmap and redraw.
     */
    void showFrame(int frameIndex) {
        PageSource.ImageItem item = imageInfo;
        // Returning without invalidate() means no onDraw from here, so this frame chain stops
        // rescheduling itself.
        if (item.drawable == null || item.stopped) return;

        // Count up to the loop limit (0 means no limit)
        if (item.loopLimit == 0 || item.loopCount < item.loopLimit) {
            // With a limit, the counter stops at loopLimit. It counts calls, not completed loops.
            item.loopCount++;
        }

        item.currentFrame = frameIndex;

        // Get pooled bitmap, release the previous one and seek into the new one
        Bitmap target = BitmapUtils.obtain(item.width, item.height);
        if (item.bitmap != null) {
            BitmapUtils.release(item.bitmap, item.rotation);
        }
        // The new pooled bitmap is obtained before the old one is released to its poolSlot. The
        // item then holds whatever seekToFrameAndGet returns.
        item.bitmap = ((GifDrawable) item.drawable).seekToFrameAndGet(frameIndex, target);

        invalidate();
    }

    /**
     * Pan the image by the given deltas, clamped to the viewport.
     * Returns rdFlipControl unless the pan is applied and the current scroll settings
     * let it consume the gesture.
     */
    boolean scrollBy(float distanceX, float distanceY, final boolean rdFlipControl) {

        // The absolute deltas decide below whether the drag is mainly horizontal or vertical.
        float dx1 = Math.abs(distanceX);
        float dy1 = Math.abs(distanceY);
        imageMatrix.getValues(matrixValues);

        float prevDist;

        float currentX = matrixValues[Matrix.MTRANS_X];
        float currentY = matrixValues[Matrix.MTRANS_Y];
        float scaledWS = scaledWidth * scale;
        float scaledHS = scaledHeight * scale;

        // Overflow per axis. A valid translation lies in [-diff, 0].
        float diffX = scaledWS - viewWidth;
        float diffY = scaledHS - viewHeight;

        float translateX;
        float translateY;

        // An axis whose content fits the view never moves.
        if (scaledWS <= viewWidth) {
            if (scaledHS <= viewHeight) {
                // Both dimensions fit
                translateX = 0;
                translateY = 0;
            } else {
                translateX = 0;
                // prevDist is the translation after the move. Past 0 or -diffY it snaps to that
                // edge. currentY -100 with distanceY 150 gives 50 > 0, so translateY is 100 and
                // lands at 0.
                prevDist = currentY + distanceY;
                if(prevDist > 0) {
                    translateY = -currentY;
                } else if(prevDist + diffY < 0) {
                    translateY = -(diffY + currentY);
                } else {
                    translateY = distanceY;
                }
            }
        } else if (scaledHS <= viewHeight) {
            translateY = 0;
            prevDist = currentX + distanceX;
            if(prevDist > 0) {
                translateX = -currentX;
            } else if(prevDist < -diffX) {
                translateX = -(diffX + currentX);
            } else {
                translateX = distanceX;
            }
        } else {
            prevDist = currentX + distanceX;
            if(prevDist > 0) {
                translateX = -currentX;
            } else if(prevDist < -diffX) {
                translateX = -(diffX + currentX);
            } else {
                translateX = distanceX;
            }
            prevDist = currentY + distanceY;
            if(prevDist > 0) {
                translateY = -currentY;
            } else if(prevDist + diffY < 0) {
                translateY = -(diffY + currentY);
            } else {
                translateY = distanceY;
            }
        }

        // Nothing can move on either axis, so the caller's value is returned unchanged.
        if (translateX == 0 && translateY == 0) {
            return rdFlipControl;
        }

        // Panning happens only when paging3Mode bit 0 (drag paging) is clear, fitMode is 1, a fitMode above 1 is
        // zoomed in, or fitMode 3 sees a vertical drag on a tall image. Otherwise the matrix is
        // left alone.
        if ((MainActivity.paging3Mode & 1) == 0
                || MainActivity.imageMinMode == 1
                || (MainActivity.imageMinMode > 1 && scale > 1)
                || (MainActivity.imageMinMode == 3 && dy1 > dx1
                && (baseHeight > baseWidth * 3.0f || (MainActivity.leftRightMode3 & 2) == 0 && scaledHeight > viewHeight))) {
            // Horizontal pan blocked at the edge: leave the gesture to the caller
            if (translateX == 0 && distanceX != 0 && dx1 > dy1
                    && ((MainActivity.leftRightMode3 & 1) != 0 || (MainActivity.leftRightMode3 & 4) != 0)) {
                // translateX is 0 here, so only the vertical part is applied.
                imageMatrix.postTranslate(translateX, translateY);
                setImageMatrix(imageMatrix);
                return rdFlipControl;
            }
            boolean consumed = true;
            // Vertical pan blocked at the edge: leave the gesture to the caller
            if (translateY == 0 && distanceY != 0 && dx1 < dy1 && (MainActivity.leftRightMode3 & 2) != 0) {
                // Otherwise the move counts as consumed and true is returned.
                consumed = rdFlipControl;
            }
            imageMatrix.postTranslate(translateX, translateY);
            setImageMatrix(imageMatrix);
            return consumed;
        }
        return rdFlipControl;
    }

    void scheduleNextFrame() {
        PageSource.ImageItem item = imageInfo;
        // The index wraps: with 5 frames, frame 4 is followed by 0. lastFrameTime is stamped at
        // each wrap.
        frameIndex = (item.currentFrame + 1) % item.frameCount;
        // A redraw while the next frame is already posted (a zoom, a pan) starts no second chain.
        if (framePosted) return;
        framePosted = true;
        if (frameIndex == 0) {
            item.lastFrameTime = SystemClock.uptimeMillis();
        }
        // frameDelay is at least 10 once setImageInfo has run. post() is reached only while it is
        // still 0.
        if (frameDelay > 0) {
            postDelayed(frameTask, frameDelay);
        } else {
            post(frameTask);
        }
    }

    /**
     * Set the color filter on the drawing Paint on API <= 27.
     * On API > 27, uses standard ImageView.setColorFilter.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        // The filter goes to whichever path does the drawing for this API level.
        if (Build.VERSION.SDK_INT > 27) {
            super.setColorFilter(cf);
        } else {
            paint.setColorFilter(cf);
        }
    }

    /**
     * Draw the current frame bitmap on API <= 27 and schedule the next frame.
     * On API > 27, ImageView renders the drawable.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT > 27) {
            super.onDraw(canvas);  // ImageView renders drawable + matrix natively
        } else {
            // Bitmap rendering for API <= 27
            canvas.save();
            canvas.drawColor(MainActivity.backgroundColor );
            canvas.drawBitmap(imageInfo.bitmap, imageMatrix, paint);
            canvas.restore();
            scheduleNextFrame();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Store new dimensions
        viewWidth = w;
        viewHeight = h;
        // Refitting on resize rebuilds the matrix, discarding any zoom and pan.
        fitImage();
    }

    int viewWidth;
    int viewHeight;
    float baseWidth;
    float baseHeight;
    float scaledWidth, scaledHeight;

    // Image transform: offset in view pixels, scale transforms source→screen
    Matrix imageMatrix = new Matrix();

    float lastZoom;
    float scale = 1.0f;
    /**
     * Lets a pinch go slightly below fit. resetScaleIfSmall brings it back to 1.0.
     */
    final float minScale = 0.95f;
    float maxScale = 5.0f;

    PageSource.ImageItem imageInfo;
    int frameIndex;

    // Scratch array for matrix values (reused, avoid GC)
    float[] matrixValues = new float[9];

    /**
     * Used only by the API 27 and lower drawing path.
     */
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    int frameDelay;
    boolean framePosted;

    final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            framePosted = false;
            showFrame(frameIndex);
        }
    };

    public ImageViewView2(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Zoom the image around the given focus point by the given factor.
     * Scale changes only the matrix; we treat fitScale as baseline.
     */
    float zoomBy(float scaleFactor, float focusX, float focusY) {
        // Clears the remembered double-tap scale, so the next toggle zooms in from wherever the
        // pinch left off.
        lastZoom = 0;
        float oldScale = scale;
        scale *= scaleFactor;
        if (scale > maxScale) {
            // The factor is recomputed so the matrix matches the clamped scale. Scale 4 with
            // factor 1.5 would give 6, so the factor becomes 1.25 and the scale 5.
            scaleFactor = maxScale / oldScale;
            scale = maxScale;
        } else if (scale < minScale) {
            scaleFactor = minScale / oldScale;
            scale = minScale;
        }
        // When both focus values are negative, the zoom is around the view origin.
        if (focusX < 0f && focusY < 0f) {
            imageMatrix.postScale(scaleFactor, scaleFactor);
        } else {
            imageMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
        }
        clampTranslation();
        setImageMatrix(imageMatrix);
        return scale;
    }

    /**
     * Reset scale to 1.0 if it is less than 1.0.
     */
    float resetScaleIfSmall() {
        if (scale < 1.0f) {
            // The factor undoes the shrink. Scale 0.95 gives a factor of about 1.0526.
            float newScale = 1.0f / scale;
            imageMatrix.postScale(newScale, newScale);
            scale = 1.0f;
            clampTranslation();
            setImageMatrix(imageMatrix);
        }
        return scale;
    }

    /**
     * Toggle between the remembered scale and a zoomed state on double-tap.
     * The zoom target is 3.0, scale + 2.0 (capped at maxScale) or 2.0, depending on settings.
     */
    float toggleZoom(float focusX, float focusY) {
        float zoomTo;
        // A positive lastZoom means a zoomed state is active, so this returns to the remembered
        // scale.
        if (lastZoom > 0) {
            zoomTo = lastZoom;
            lastZoom = 0;
        } else {
            if ((MainActivity.fsType & 0x1000000) != 0) {
                zoomTo = 3.0f;
            } else if ((MainActivity.fsType & 0x2000000) != 0){
                // Scale 1 gives 3, while scale 4 gives min(5, 6) = 5.
                zoomTo = Math.min(maxScale, scale + 2.0f);
            } else {
                zoomTo = 2f;
            }
            lastZoom = scale;
        }

        // The factor is relative to the current scale, and the zoom is around the tap point.
        float scaleFactor = zoomTo / scale;
        scale = zoomTo;
        imageMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
        clampTranslation();
        setImageMatrix(imageMatrix);
        return scale;
    }

}
