/*
 * An ImageView that places its bitmap with its own matrix, computed from the layout params' width
 * and height. The matrix is rebuilt whenever a bitmap is set or the layout params change, provided
 * a bitmap is held. Alignment comes from the per-view align field, or from the shared
 * MainActivity.imageAlign when align is negative.
 */
package my.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MyImageView extends ImageView {
	Bitmap bitmap;
	Matrix matrix = new Matrix();
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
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

	public boolean hasBitmap() {
		return bitmap != null;
	}

	int align = -1; // negative: use MainActivity.imageAlign, 4: fill

	public void setAlign(int i) {
		align = i;
	}

	private void fitImageToView() {
		ViewGroup.LayoutParams lp = getLayoutParams();
		float scaleHeight = 0;
		float scaleWidth = 0;
		int leftPadding = 0, topPadding = 0, scaledHeight = 0;
		int realAlign = align < 0 ? MainActivity.imageAlign : align;
		// Only fixed pixel sizes are used. Zero, MATCH_PARENT (-1) and WRAP_CONTENT (-2) return
		// early and leave the previous matrix in place.
		if (lp.width <= 0 || lp.height <= 0) {
			return;
		}
		matrix.reset();
		final int originalHeight = bitmap.getHeight();
		final int originalWidth = bitmap.getWidth();
		// Fill mode scales each axis on its own, so the aspect ratio can change and no offset is
		// added.
		if (realAlign == 4) {
			scaleWidth = (lp.width * 1.0f / originalWidth);
			scaleHeight = (lp.height * 1.0f) / originalHeight;
		} else {
			// Other modes fit inside the view with one factor and centre the result. For example,
			// a 200x100 bitmap in a 400x400 box gives sfactor min(2, 4) = 2 and a scaled size of
			// 400x200, so leftPadding is 0 and topPadding is 100.
			float sfactor = Math.min(lp.width * 1.0f / originalWidth, lp.height * 1.0f / originalHeight);
			scaleWidth = sfactor;
			scaledHeight = (int) (originalHeight * sfactor);
			leftPadding = (lp.width - ((int) (originalWidth * sfactor))) / 2;
			topPadding = (lp.height - scaledHeight) / 2;

			scaleHeight = sfactor;

		}
		// The scale is set before the translate so the padding is applied in view pixels, not
		// scaled again.
		matrix.setScale(scaleWidth, scaleHeight);
		matrix.postTranslate(leftPadding, topPadding);
		setImageMatrix(matrix);
	}
}
