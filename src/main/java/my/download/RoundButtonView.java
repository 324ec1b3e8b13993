/*
 * Draws a rounded-rectangle button: an outer round rect in a fixed border colour, an inner round
 * rect in fillColor inset by the integer density and, when showLabel is set, a centred label from
 * a string resource. onMeasure ignores the parent's measure specs. For any width or height given
 * as zero or less, it derives the value from the screen size against a 480 by 800 reference, and
 * it recomputes cornerRadius and textSize on every measure. The view registers itself as its own
 * click listener, which leaves onClick to subclasses. The fill and text colours stay 0 until
 * setColors is called.
 */
package my.download;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Display;
import android.view.View;
import android.view.Window;

public abstract class RoundButtonView extends View implements View.OnClickListener {

	/**
	 * Base sizes in reference units; onMeasure multiplies them by a screen dimension, then divides
	 * by a reference size and by the scale.
	 */
	final int widthLarge = 85;
	final int heightLarge = 76;
	final int widthSmall = 70;
	final int heightSmall = 70;
	final int widthMulti = 85;
	final int heightMulti = 85;
	
	int fillColor;
	int textColor;

	float cornerRadius;

	int textSize;

	boolean showLabel;

	boolean compact;
	
	Rect windowFrame = new Rect();
	
	/**
	 * In the landscape branches, width is divided by referenceHeight and height by referenceWidth.
	 */
	final int referenceWidth = 480;
	final int referenceHeight = 800;
	final int cornerRatio = 12;
	final int textRatio = 30;

	private final Paint paint = new Paint();
	private final RectF bounds = new RectF();
	private final Rect textBounds = new Rect();
	private final int backgroundColor = 0xFF424242;
	/**
	 * Truncated to int: a density of 2.625 gives 2, and 0.75 gives 0, which leaves no visible
	 * border.
	 */
	private int density = 2;
	
	public void setColors(int fillColor, int textColor) {
		this.fillColor = fillColor;
		this.textColor = textColor;
	}
	private int buttonWidth;
	private int buttonHeight;
	/**
	 * Keeps the multi-window stretch of width and height to a single application, because
	 * onMeasure can run repeatedly and those fields are not recomputed once positive.
	 */
	private boolean multiWindowScaled;

	/**
	 * A positive width or height is used as given; zero or less asks onMeasure to derive it.
	 */
	public RoundButtonView(Activity activity, boolean compact, boolean showLabel, int width, int height) {
		super(activity);
	
		setOnClickListener(this);

		this.compact = compact;
		this.showLabel = showLabel;
		this.activity = activity;

		paint.setTypeface(ReaderView.sansTypeface);
		paint.setAntiAlias(true);
		
		density = (int)this.activity.getResources().getDisplayMetrics().density;
		
		buttonWidth = width;
		buttonHeight = height;
	}
	
	@Override
	protected void onDraw(Canvas c) {
     	bounds.set(0, 0, buttonWidth, buttonHeight);
     	paint.setColor(backgroundColor);
     	c.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
     	
	    // Insetting by density on each side leaves a density-wide ring of the outer colour around
	    // the fill.
	    bounds.set(density, density, buttonWidth - density, buttonHeight - density);
	    
     	paint.setColor(fillColor);
     	
	    c.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

		if(this.showLabel) {

			paint.setTextSize(textSize);
			paint.setColor(textColor);

			String text = getContext().getString(StringIds.firstStringId);
			paint.getTextBounds(text, 0, text.length(), textBounds);
			// Centres by text width and puts the baseline half the text height below the middle;
			// for example, a width of 170 and a text width of 60 give x = 55.
			int x = (buttonWidth - (textBounds.right - textBounds.left)) / 2;
			int y = buttonHeight / 2 + (textBounds.bottom - textBounds.top) / 2;
			c.drawText(text, x, y, paint);
		}
	}

	private Activity activity;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Display d = activity.getWindowManager().getDefaultDisplay();
		int screenWidth = d.getWidth();
		int screenHeight = d.getHeight();

		Window window = activity.getWindow();
		View v = window.getDecorView();
		v.getWindowVisibleDisplayFrame(windowFrame);
		// Subtracts the top of the visible frame; for example, 1080 − 63 = 1017, so height scaling
		// uses only the space below it.
		int screenHeight2 = screenHeight - windowFrame.top;

		int scale = compact ? 1 : 2;
		
		// Landscape with any dirCount other than 8 or 9 takes this branch. So the dirCount >= 10
		// branch runs only in portrait, the third branch only in landscape with dirCount 8 or 9,
		// and the last branch in portrait with dirCount below 10.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && MainActivity.dirCount != 8 && MainActivity.dirCount != 9) {
			if(buttonWidth <= 0) {
				// Example for landscape 1920×1080 at scale 2: 70*1920/800/2 = 84, and with
				// screenHeight2 1017, 70*1017/480/2 = 74, since integer division truncates at each
				// step.
				buttonWidth = widthSmall * screenWidth / referenceHeight / scale;
			}
			if(buttonHeight <= 0) {
				buttonHeight = heightSmall * screenHeight2 / referenceWidth / scale;
			}
			// These are recomputed on every measure, so they follow rotation, while a width and
			// height that are already set do not.
			cornerRadius = cornerRatio * screenWidth / referenceHeight / scale;
			textSize = textRatio * screenWidth / referenceHeight / scale;
			
			// Compound assignment narrows back to int: 84 becomes 151, 74 becomes 59 and a
			// textSize of 36 becomes 64. textSize is reset above on each pass, so its stretch
			// never compounds.
			if(activity.isInMultiWindowMode()) {
				if(!multiWindowScaled) {
					multiWindowScaled = true;
					buttonWidth *= 1.8f;
					buttonHeight *= 0.8f;
				}
				textSize *= 1.8f;
			}
		} else if(MainActivity.dirCount >= 10) {
			if(buttonWidth <= 0) {
				buttonWidth = widthMulti * screenWidth / referenceWidth / scale;
			}
			if(buttonHeight <= 0) {
				buttonHeight = heightMulti * screenHeight2 / referenceHeight / scale;
			}
			cornerRadius = cornerRatio * screenWidth / referenceWidth / scale;				
			textSize = textRatio * screenWidth / referenceWidth / scale;
		} else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			if(buttonWidth <= 0) {
				buttonWidth = widthLarge * screenWidth / referenceHeight / scale;
			}
			if(buttonHeight <= 0) {
				buttonHeight = heightMulti * screenHeight2 / referenceWidth / scale;
			}
			cornerRadius = cornerRatio * screenWidth / referenceHeight / scale;				
			textSize = textRatio * screenWidth / referenceHeight / scale;
		} else {
			if(buttonWidth <= 0) {
				buttonWidth = widthLarge * screenWidth / referenceWidth / scale;
			}
			if(buttonHeight <= 0) {
				buttonHeight = heightLarge * screenHeight2 / referenceHeight / scale;
			}
			cornerRadius = cornerRatio * screenWidth / referenceWidth / scale;				
			textSize = textRatio * screenWidth / referenceWidth / scale;
		}

		// The computed size replaces whatever super.onMeasure chose from the parent's specs.
		setMeasuredDimension(buttonWidth, buttonHeight);
	}
}
