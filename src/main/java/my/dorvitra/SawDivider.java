/*
 * Draws a vertical zigzag inside the padded content area: eight line segments alternate between
 * the left and right edges, each dropping one eighth of the content height. The mirrored flag
 * starts the zigzag at the right edge instead of the left. onSizeChanged must run first, since it
 * records the content size and sets the line colour and black background that onDraw relies on.
 */
package my.dorvitra;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import my.download.StyleableIds;

public class SawDivider extends View {
	
	int width;
	int height;
	Paint paint = new Paint();
	boolean mirrored = false;

	public SawDivider(Context context) {
		super(context);
	}
	
	public SawDivider(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		// Only index 0 of this attribute array is read, as the mirrored flag; the TypedArray is
		// recycled in finally even if reading fails.
		TypedArray a = ctx.getTheme().obtainStyledAttributes(attrs,StyleableIds.SawDivider,0,0);
		
		try {
            mirrored = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Before the first onSizeChanged both sizes are 0, and padding larger than the view also
		// makes them non-positive, so nothing is drawn.
		if (width <= 0 || height <= 0) return;
		
		// For example, a height of 80 gives a y_unit of 10, so the segments turn at 10, 20, and so
		// on up to 70.
		float y_unit = 1 * height / 8.0f;
		int pad_left = getPaddingLeft();
		int pad_top = getPaddingTop();
		if (mirrored) {
			// The mirrored branch swaps the x ends of each segment, so it starts at the top-right
			// corner.
			canvas.drawLine(width+pad_left, pad_top, pad_left, pad_top+ y_unit, paint);
			canvas.drawLine(pad_left, pad_top+ y_unit, width+pad_left, pad_top+ 2 * y_unit, paint);
			canvas.drawLine(width+pad_left, pad_top+ 2 * y_unit, pad_left, pad_top+ 3 * y_unit, paint);
			canvas.drawLine(pad_left, pad_top+ 3 * y_unit, width+pad_left, pad_top+ 4 * y_unit, paint);
			canvas.drawLine(width+pad_left, pad_top+ 4 * y_unit, pad_left, pad_top+ 5 * y_unit, paint);
			canvas.drawLine(pad_left, pad_top+ 5 * y_unit, width+pad_left, pad_top+ 6 * y_unit, paint);
			canvas.drawLine(width+pad_left, pad_top+ 6 * y_unit, pad_left, pad_top+ 7 * y_unit, paint);
			// The last segment ends at pad_top + height rather than 8 * y_unit, so it lands
			// exactly on the bottom edge.
			canvas.drawLine(pad_left, pad_top+ 7 * y_unit, width+pad_left, pad_top+height, paint);
			
			
		}
		else {
			canvas.drawLine(pad_left, pad_top, width+pad_left, pad_top + y_unit, paint);
			canvas.drawLine(width+pad_left, pad_top + y_unit, pad_left, pad_top + 2 * y_unit, paint);
			canvas.drawLine(pad_left, pad_top + 2 * y_unit, width+pad_left, pad_top + 3 * y_unit, paint);
			canvas.drawLine(width+pad_left, pad_top + 3 * y_unit, pad_left, pad_top + 4 * y_unit, paint);
			canvas.drawLine(pad_left, pad_top + 4 * y_unit, width+pad_left, pad_top + 5 * y_unit, paint);
			canvas.drawLine(width+pad_left, pad_top + 5 * y_unit, pad_left, pad_top + 6 * y_unit, paint);
			canvas.drawLine(pad_left, pad_top + 6 * y_unit, width+pad_left, pad_top+ 7 * y_unit, paint);
			canvas.drawLine(width+pad_left, pad_top+ 7 * y_unit, pad_left, pad_top+height, paint);
		}
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Width and height exclude padding, so onDraw adds pad_left and pad_top back when placing
		// points.
		width = w - getPaddingLeft() - getPaddingRight();
		height = h - getPaddingBottom() - getPaddingTop();
		paint.setColor(0xff303030);
		setBackgroundColor(Color.BLACK);
	}
}
