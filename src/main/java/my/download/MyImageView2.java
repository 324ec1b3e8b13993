/*
 * An ImageView that fits its bitmap with its own matrix sized from the layout params. It always
 * follows MainActivity.imageAlign. It also records the height the bitmap is drawn at, and exposes
 * the matrix's vertical offset, so callers can find where the image sits. Fitting runs when a
 * bitmap is set or the layout params change while a bitmap is held.
 */
package my.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MyImageView2 extends ImageView {
	private Bitmap bitmap;
	private Matrix matrix = new Matrix();
	private int imageHeight;
	
	public MyImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Drawn height in pixels from the last fit; 0 before any fit has run.
	 */
	int getImageHeight() {
		return this.imageHeight;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		bitmap = bm;
		if (bm != null) {
			fitImageToView();
		}
	}
	
	Bitmap getOrg() {
		return bitmap;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		if (bitmap != null) {
			fitImageToView();
		}
	}
	
	
	/**
	 * Reads the Y translation from the matrix. Because the matrix is a scale followed by a
	 * translate, this equals the topPadding of the last fit: 0 in fill mode, and 0 before any fit.
	 */
	float getTopPadding() {
		// get the scaling matrix
        float[] matrixVals = new float[9];
        matrix.getValues(matrixVals);
        // get the top padding
        return matrixVals[Matrix.MTRANS_Y];
	}
	
	public boolean hasBitmap() {
		return bitmap != null;
	}


	private void fitImageToView() {
		ViewGroup.LayoutParams lp = getLayoutParams();
		float scaleHeight = 0;
		float scaleWidth = 0;
		int leftPadding = 0, topPadding = 0;
		// Zero, MATCH_PARENT and WRAP_CONTENT sizes skip fitting, which also leaves imageHeight
		// and the matrix from the previous fit.
		if (lp.width <= 0 || lp.height <= 0) {
			return;
		}
		matrix.reset();
		final int originalHeight = bitmap.getHeight();
		final int originalWidth = bitmap.getWidth();
		// In fill mode, imageHeight becomes the full view height. It is assigned as an int before
		// scaleHeight is divided down to a ratio.
		if (MainActivity.imageAlign == 4) {
			scaleWidth = (lp.width * 1.0f / originalWidth);
			scaleHeight = imageHeight =  (lp.height);
			scaleHeight /= originalHeight;
		} else {
			// Fits and centres with one factor. For example, a 100x300 bitmap in a 300x300 view
			// gives sfactor min(1, 3) = 1 and imageHeight 300, so leftPadding is 100 and
			// topPadding is 0.
			float sfactor = Math.min(lp.height * 1.0f / originalHeight, lp.width * 1.0f / originalWidth);
			scaleWidth = sfactor;
			scaleHeight = scaleWidth;
			imageHeight = (int) (originalHeight * scaleWidth);
			leftPadding = (lp.width - ((int) (originalWidth * scaleHeight))) / 2;
			topPadding = (lp.height - imageHeight) / 2;
		}
		matrix.setScale(scaleWidth, scaleHeight);
		matrix.postTranslate(leftPadding, topPadding);
		setImageMatrix(matrix);
	}
}
