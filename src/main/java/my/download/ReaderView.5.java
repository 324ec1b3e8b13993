package my.download;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import speech.SpeechEngine;

import app.textflow.TextFlow;

abstract public class ReaderView extends View
{
	static Typeface sMainTypeface;
	static Typeface sAltTypeface;
	static Typeface sExtraTypeface;
	static Resources sResources;
	static int sMode;
	static HashMap sCache = new HashMap<>();
	static int sSpacing = 1;
	static int sMargin = 3;
	Runnable pendingRunnable;
	boolean autoScroll;
	ImageView arrowImage;
	float mPageScrollOffset;
	TextSource textSource;
	private float mSavedScrollOffset;
	int lineIndex;
	TextFlow currentElement;
	private String mStatusText;
	private int mAnimationStep;
	String filePath;
	float contentWidth;
	float contentHeight;
	float minScale;
	boolean animating;
	int scrollOffset;
	boolean forward;
	float bottomPadding;
	int lineHeight;
	boolean mLayoutPrepared;
	int linesPerPage;
	private boolean mDragging;
	private int mPendingLine;
	String encoding;
	TextViewActivity activity;
	int pageCount;
	String titleText;
	private int mViewHeight;
	int marginTop;
	private boolean hasColorBar;
	private int mViewWidth;
	String clockText;
	private int mContentTop;
	int marginBottom;
	private String mLastText;
	private int mContentBottom;
	int marginLeft;
	int pageIndex2;
	int marginRight;
	PageBuffer currentMap;
	int charStart;
	boolean scrollEnabled;
	PageBuffer backMap;
	int firstVisibleIndex;
	int charOffset;
	int cursorLine;
	Runnable longPressRunnable;
	int columnGap;
	Runnable clickRunnable;
	final Paint textPaint = new Paint();
	private final Paint mOverlayPaint = new Paint();
	int highlightColumn = -1;
	int highlightColumn2 = -1;
	int highlightLine = -1;
	int focusLine = -1;
	FloatPoint mDragPoint = new FloatPoint();
	FloatPoint mCornerA = new FloatPoint();
	FloatPoint mCornerD = new FloatPoint();
	FloatPoint mCenterRegion = new FloatPoint();
	FloatPoint mCenterPoint = new FloatPoint();
	int mTouchState;
	ArrayList mLines;
	final Handler handler;
	Matrix pageMatrix;
	float currentScale;
	float[] matrixValues;
	private final Rect mClipRect;
	private final Rect mClipRect2;
	PointF mGeometryPoint;
	long lastTouchTime;
	PageLayout pageLayout;
	private AnimationHandler animationHandler;

	private class FloatPoint
	{
		/**
		 * The X component of this point.
		 */
		float x;
		/**
		 * The Y component of this point.
		 */
		float y;

		void set(float x, float y)
		{
			this.x = x;
			this.y = y;
		}

		public FloatPoint()
		{
		}

		@Override
		public boolean equals(Object o)
		{
			if (o instanceof FloatPoint)
			{
				FloatPoint fp = (FloatPoint)o;
				return fp.x == x && fp.y == y;
			}
			return false;
		}

		@Override
		public String toString()
		{
			return "(" + x + "," + y + ")";
		}
	}

	private void stepAnimation()
	{
		if (!this.animating)
			return;

		if (this.forward)
			this.mDragPoint.x += scrollOffset;
		else
			this.mDragPoint.x += -1 * (scrollOffset);

		updateFoldGeometry();

		// The turn ends once corner A leaves [1, viewWidth - 1]. A forward turn adds scrollOffset
		// to the drag x, so corner A (viewWidth - drag x) walks from viewWidth - 20 down toward 0.
		// A backward turn starts at corner A = 0 and walks up.
		if (this.mCornerA.x < 1 || this.mCornerA.x > (this.mViewWidth - 1))
		{ // animation end
			this.mSavedScrollOffset = this.mPageScrollOffset;
			if (forward)
			{
				// Only a forward turn advances here. A backward turn already moved to its target
				// line in prepareTurn.
				advancePage();
				// The buffers swap only when both exist. The released buffer is marked not in use
				// so drawCachedPage renders it again before reuse.
				if (currentMap != null && backMap != null)
				{
					PageBuffer tmp = this.currentMap;
					this.currentMap = this.backMap;
					this.backMap = tmp;
					this.backMap.inUse = false;
				}
			}

			resetCorners();
			updateFoldGeometry();

			this.animating = false;
			this.mDragging = false;

			this.mTouchState = 0;
		}
		else
		{ // update the animation
			this.animationHandler.scheduleStep();
		}

		// Highlights are cleared on every step, not just the last, so search marks vanish as soon
		// as a page turn starts.
		this.cursorLine = -1;
		this.firstVisibleIndex = -1;
		this.highlightColumn2 = this.highlightColumn = -1;
		this.focusLine = this.highlightLine = -1;
		invalidate();
	}

	/**
	 * Ends a page turn: hands the click over while more pages remain,
	 * otherwise clears the touch state and updates TTS or slide show playback.
	 */
	private void goNextPage(boolean force)
	{
		if (!force)
		{
			// Unless forced, while pages remain in the current direction the click runnables are
			// handed off and the touch state is kept.
			if ((this.autoScroll && this.pageIndex2 < (this.pageCount - 1)) ||
					(!this.autoScroll && this.pageIndex2 != 0))
			{
				AppUtils.runAsyncTask(this.clickRunnable, this.longPressRunnable, this.activity);
				return;
			}
		}
		// Only on the final page (or when forced) does the turn state reset and TTS or slide show
		// playback get updated.
		mTouchState = 0;
		arrowImage.setVisibility(View.GONE);

		if (activity.ttsPaused)
		{
			activity.stopTts(1);
		}
		else
		{
			if (activity.slideMode && activity.slidePaused)
			{
				if (pageIndex2 >= (pageCount - 1))
				{
					activity.slideMode = false;
					activity.stopSlideShow();
				}
				else
					activity.startSlideProgress();
			}
		}

	}
	/**
	 * Sets the initial drag point for this iteration of the page curl;
	 * a backward turn also moves to the given line.
	 */
	private void prepareTurn(boolean forward, int imageOffset)
	{
		// Ignored during an animation so the drag point is not reset mid-turn.
		if (this.animating)
			return;
		if (!forward)
		{
			// A backward turn jumps to the target line first. Offset 95 with 30 lines per page
			// gives page 3.
			charStart = imageOffset;
			this.pageIndex2 = (charStart / linesPerPage);
			this.lineIndex = pageLayout.getLineIndex(imageOffset);
			this.mDragPoint.x = this.mViewWidth;
		}
		else
		{
			// A forward turn starts 20 px from the left, so corner A begins 20 px inside the right
			// edge.
			this.mDragPoint.x = 20;
		}
		this.mDragPoint.y = 20f;
	}

	private void setDirection(boolean right)
	{
		if (this.animating)
			return;
		this.forward = right;
		this.animating = true;
		this.mAnimationStep = 0;
		if (!right)
		{
			// A backward turn places the turning page one view width to the left.
			this.mClipRect.left = -this.mViewWidth;
			this.mClipRect.right = 0;
			if ((MainActivity.effectFlags & 0x4000) != 0
					|| (MainActivity.effectFlags & 0x80) != 0
					|| (MainActivity.effectFlags & 0x100) != 0
					|| (MainActivity.effectFlags & 0x200) != 0
					|| (MainActivity.effectFlags & 0x8000) != 0
					|| (MainActivity.effectFlags & 0x400) != 0
					|| (MainActivity.effectFlags & 0x800) != 0
					|| (MainActivity.effectFlags & 0x1000) != 0)
			{
				this.mClipRect2.left = 0;
				this.mClipRect2.right = this.mViewWidth;
			}
		}
		else
		{
			this.mClipRect.left = 0;
			this.mClipRect.right = this.mViewWidth;
			if ((MainActivity.effectFlags & 0x4000) != 0
					|| (MainActivity.effectFlags & 0x80) != 0
					|| (MainActivity.effectFlags & 0x100) != 0
					|| (MainActivity.effectFlags & 0x200) != 0)
			{
				this.mClipRect2.left = 0;
				this.mClipRect2.right = this.mViewWidth;
			}
			else if ((MainActivity.effectFlags & 0x8000) != 0
					|| (MainActivity.effectFlags & 0x400) != 0
					|| (MainActivity.effectFlags & 0x800) != 0
					|| (MainActivity.effectFlags & 0x1000) != 0)
			{
				// For these effects the incoming page is laid out one view width to the right, to
				// slide in.
				this.mClipRect2.left = this.mViewWidth;
				this.mClipRect2.right = this.mViewWidth * 2;
			}
		}
		this.mClipRect.top = 0;
		this.mClipRect.bottom = this.mViewHeight;
		invalidate();
	}

	/**
	 * On success this sets the highlight span. It starts at firstVisibleIndex/charOffset and ends
	 * at cursorLine/columnGap, exclusive, and these are the fields the draw methods read.
	 */
	private boolean searchAt(boolean forward, int start, int startPos, String word)
	{
		String s = pageLayout.getLineText(start);
		if (s == null)
			return false;
		if (s.length() > 0 && s.charAt(0) == BookPageSource.MARK_PREFIX)
		{
			if (activity.imageSearchEnabled)
			{
				final int[] imgIndexData = ReaderView.parseRangeMarker(s);
				if (imgIndexData != null)
				{
					final TextFlow tf = ((BookPageSource)textSource).getImage(imgIndexData[0]);
					// An image is searched only once: at its first marker line going forward, or
					// its last line ([2] - 1) going backward. The case flag is the same one used
					// for text lines.
					if (((forward && imgIndexData[3] == 0) || (!forward && imgIndexData[3] == (imgIndexData[2] - 1))) && tf != null && tf.searchAll(word, getYellowColor(), (MainActivity.optionFlags & 0x00080000) != 0, null))
					{
						pageIndex2 = start / linesPerPage;
						charStart = Math.min(pageIndex2 * linesPerPage, pageLayout.getIndexCount() - 1);
						lineIndex = pageLayout.getLineIndex(start);
						mSavedScrollOffset = mPageScrollOffset;
						this.cursorLine = this.firstVisibleIndex = 0;
						this.columnGap = this.charOffset = 0;
						this.highlightColumn = 0;
						if (forward)
						{
							this.highlightLine = start;
							start += imgIndexData[2];
						}
						else
						{
							this.highlightLine = start - imgIndexData[2];
						}
						this.focusLine = start;
						this.currentElement = tf;
						return true;
					}
					// A miss clears the image's own search marks so stale highlights are not
					// drawn.
					if (tf != null)
						tf.clearSearch();
				}
			}
			return false;
		}

		int index;
		// When this option bit is set, both the line and the word are lower-cased so the match
		// ignores case.
		if ((MainActivity.optionFlags & 0x00080000) != 0)
		{
			s = s.toLowerCase();
			word = word.toLowerCase();
		}
		if (forward)
		{
			index = s.indexOf(word, startPos);
		}
		else
		{
			// A negative startPos means searching the whole line backward.
			if (startPos < 0)
			{
				index = s.lastIndexOf(word);
			}
			else
			{
				final String substr = s.substring(0, startPos);
				index = substr.lastIndexOf(word);
			}
		}
		if (index >= 0)
		{
			pageIndex2 = start / linesPerPage;
			charStart = Math.min(pageIndex2 * linesPerPage, pageLayout.getIndexCount() - 1);
			lineIndex = pageLayout.getLineIndex(start);
			mSavedScrollOffset = mPageScrollOffset;
			this.firstVisibleIndex = start;
			this.charOffset = index;
			this.highlightColumn = index;
			this.cursorLine = start;
			this.focusLine = this.highlightLine = start;
			this.highlightColumn2 = this.columnGap = index + word.length();
			return true;
		}

		/* the match may span this line and the next or previous line of the same paragraph */
		int endLine;
		int joinAt;
		String joined;
		// The lines join only within one paragraph, meaning lines with the same getLineIndex.
		if (forward && (endLine = start + 1) < pageLayout.getIndexCount() && pageLayout.getLineIndex(start) == pageLayout.getLineIndex(endLine))
		{
			/* next line */
			joinAt = s.length();
			String substr2;
			if ((MainActivity.optionFlags & 0x00080000) != 0)
				substr2 = pageLayout.getLineText(endLine).toLowerCase();
			else
				substr2 = pageLayout.getLineText(endLine);
			joined = s + substr2;
		}
		else
		{
			if (forward || start <= 0 || pageLayout.getLineIndex(start) != pageLayout.getLineIndex(start - 1))
				return false;
			/* previous line */
			int prevLine = start - 1;
			String substr1 = pageLayout.getLineText(prevLine);
			if ((MainActivity.optionFlags & 0x00080000) != 0)
				substr1 = substr1.toLowerCase();
			joined = substr1 + s;
			joinAt = substr1.length();
			/* apply start position too */
			if (startPos >= 0)
				startPos += joinAt;
			// The backward join prepends the previous line, so startPos is shifted by its length
			// and the match is anchored on prevLine.
			endLine = start;
			start = prevLine;
		}
		if (forward)
		{
			index = joined.indexOf(word, startPos);
		}
		else if (startPos < 0)
		{
			index = joined.lastIndexOf(word);
		}
		else
		{
			index = joined.substring(0, startPos).lastIndexOf(word);
		}
		// A joined match counts only if it starts before the seam and ends after it. A match lying
		// wholly in one line is left to that line's own search, so it is never reported twice.
		if (index >= 0 && index < joinAt && (index + word.length()) > joinAt)
		{
			pageIndex2 = start / linesPerPage;
			charStart = Math.min(pageIndex2 * linesPerPage, pageLayout.getIndexCount() - 1);
			lineIndex = pageLayout.getLineIndex(start);
			mSavedScrollOffset = mPageScrollOffset;
			this.firstVisibleIndex = start;
			this.charOffset = index;
			this.highlightColumn = index;
			this.cursorLine = endLine;
			// The end column is relative to endLine. For "hello wor" + "ld" and word "world":
			// joinAt 9, index 6, so columnGap = 6 + 5 - 9 = 2.
			this.highlightColumn2 = this.columnGap = index + word.length() - joinAt;
			this.highlightLine = start;
			this.focusLine = endLine;
			return true;
		}
		return false;
	}

	private void drawCurrentPage(Canvas canvas)
	{
		Path curlPath = buildTopPath();
		canvas.save();
		canvas.clipPath(curlPath);
		Drawable background = this.getBackground();
		background.setBounds(mClipRect);
		background.draw(canvas);
		drawLines(canvas, findAdjacentIndex(true), false, getPaddingLeft(), !forward);
		canvas.restore();
	}

	/**
	 * Returns true when the matrix translation had to be corrected and was written back.
	 */
	private boolean clampMatrix()
	{
		pageMatrix.getValues(matrixValues);
		float _width = contentWidth * currentScale;
		float exceedsWidthBy = _width - this.mViewWidth;
		boolean toCapMatrix = false;
		// Wider content is kept within [-exceedsWidthBy, 0]. Width 800 at scale 1.5 = 1200 in a
		// 1080 view allows X from -120 to 0.
		if (exceedsWidthBy > 0f)
		{
			if (matrixValues[Matrix.MTRANS_X] > 0)
			{
				matrixValues[Matrix.MTRANS_X] = 0;
				toCapMatrix = true;
			}
			else if (matrixValues[Matrix.MTRANS_X] < -exceedsWidthBy)
			{
				matrixValues[Matrix.MTRANS_X] = -exceedsWidthBy;
				toCapMatrix = true;
			}
		}
		else
		{
			// When content is narrower than the view, it is centred. Width 600 in a 1080 view
			// gives exceedsWidthBy -480, so translate X is 240.
			matrixValues[Matrix.MTRANS_X] = -exceedsWidthBy / 2f;
			toCapMatrix = true;
		}
		float _height = contentHeight * currentScale;
		// Vertically the usable height excludes bottomPadding. Height 2000 in a 1920 view with
		// padding 100 gives an excess of 180, so Y stays in [-80, 100].
		float exceedsHightBy = _height - (this.mViewHeight - bottomPadding);
		if (exceedsHightBy > 0f)
		{
			if (matrixValues[Matrix.MTRANS_Y] > bottomPadding)
			{
				matrixValues[Matrix.MTRANS_Y] = bottomPadding;
				toCapMatrix = true;
			}
			else if (matrixValues[Matrix.MTRANS_Y] < bottomPadding - exceedsHightBy)
			{
				matrixValues[Matrix.MTRANS_Y] = bottomPadding - exceedsHightBy;
				toCapMatrix = true;
			}
		}
		else
		{
			matrixValues[Matrix.MTRANS_Y] = (-exceedsHightBy / 2f) + bottomPadding;
			toCapMatrix = true;
		}
		if (toCapMatrix)
			pageMatrix.setValues(matrixValues);
		return toCapMatrix;
	}
	/**
	 * Starts the editor activity at the touched line, or at the top of the page
	 */
	private void openEditor(boolean fromBegining, File file)
	{
		int line, pos;
		if (this.pageLayout.getIndexCount() <= 0)
		{
			line = pos = 0;
		}
		else if (!fromBegining)
		{
			// The touched row is ceil((y - scroll offset) / lineHeight), clamped to the page. y
			// 131 with offset 10 and lineHeight 40 gives row 4.
			int lineOffset = Math.max(0, Math.min(this.linesPerPage - 1, (int)Math.ceil((this.mGeometryPoint.y - this.mPageScrollOffset) / this.lineHeight)));
			line = this.charStart + lineOffset;
			if (line < 0)
			{
				line = 0;
			}
			else
			{
				if (line >= this.pageLayout.getIndexCount())
				{
					line = this.pageLayout.getIndexCount() - 1;
				}
			}
			String lineText = this.pageLayout.getLineText(line);
			pos = this.pageLayout.findFitIndex(lineText, this.mGeometryPoint.x, getPaddingLeft());
		}
		else
		{
			line = this.charStart;
			pos = 0;
		}
		final Intent intent = new Intent(this.activity, EditActivity.class);
		intent.putExtra("line", line);
		intent.putExtra("index", pos);
		intent.putExtra("file", file);
		intent.putExtra("width", this.activity.decorView.getWidth());
		intent.setFlags(0x04010000);
		this.activity.startActivityForResult(intent, 15);
	}

	private void drawAdjacentPage(Canvas canvas)
	{
		canvas.save();
		canvas.clipPath(buildSidePath());
		Drawable background = this.getBackground();
		background.setBounds(mClipRect2);
		background.draw(canvas);
		int offset, index;
		boolean clearPrevious;
		if (forward)
		{
			if (((MainActivity.effectFlags & 0x8000) != 0)
					|| (MainActivity.effectFlags & 0x400) != 0
					|| (MainActivity.effectFlags & 0x800) != 0
					|| (MainActivity.effectFlags & 0x1000) != 0)
			{
				index = findAdjacentIndex(true);
				// Sliding effects draw the adjacent page shifted by the main clip's right edge.
				offset = this.mClipRect.right + getPaddingLeft();
			}
			else
			{
				index = findAdjacentIndex(true);
				offset = getPaddingLeft();
			}
			clearPrevious = false;
		}
		else
		{
			if (((MainActivity.effectFlags & 0x8000) != 0)
					|| (MainActivity.effectFlags & 0x400) != 0
					|| (MainActivity.effectFlags & 0x800) != 0
					|| (MainActivity.effectFlags & 0x1000) != 0)
			{
				index = charStart;
				offset = this.mClipRect.right + getPaddingLeft();
			}
			else
			{
				index = charStart;
				offset = getPaddingLeft();
			}
			clearPrevious = true;
		}
		drawLines(canvas, index, false, offset, clearPrevious);
		canvas.restore();
	}

	private void drawCachedPage(Canvas canvas)
	{
		final int index = findAdjacentIndex(true);
		final PageBuffer nextMap = getPageLayout(index);
		// The page is drawn into its offscreen bitmap only once. Later frames reuse it until
		// stepAnimation releases the buffer.
		if (!nextMap.inUse)
		{
			Drawable background = this.getBackground();
			background.setBounds(mClipRect);
			nextMap.canvas.save();
			background.draw(nextMap.canvas);
			drawLines(nextMap.canvas, index, false, getPaddingLeft(), !forward);
			nextMap.canvas.restore();
			nextMap.inUse = true;
		}
		canvas.save();
		canvas.clipPath(buildTopPath());
		canvas.drawBitmap(nextMap.bitmap, null, mClipRect, null);
		canvas.restore();
	}

	/**
	 *
	 * @param engine  active TTS engine
	 * @param str     utterance id
	 * @param status  error code
	 * @return debug message (error code, id, engine, voice)
	 */
	static String buildDebugInfo(SpeechEngine engine, String str, int status, Context context)
	{
		long currMillis = SystemClock.uptimeMillis();
		StringBuilder sb = new StringBuilder();
		sb.append("code:").append(status).append("\n");
		// Uptime is appended so repeated reports for the same utterance id differ.
		sb.append("id:").append(str).append("-").append(currMillis).append("\n");
		sb.append("engine:").append(AppUtils.describePackage(context, engine.getDefaultEngine())).append("\n");
		sb.append(engine.getVoice());
		return sb.toString();
	}

	/**
	 * Characters at or below ' ' are trimmed from both ends, and the highlight columns are shifted
	 * by the leading count. A highlight lying wholly inside the leading blanks is dropped.
	 */
	private void drawTrimmedLine(Canvas canvas, String lineSource, int index, int left, float y, int color, int width)
	{
		int strLength = lineSource.length();
		int strStart = 0;  // Left Trim start position
		while (strStart < strLength)
		{
			if (lineSource.charAt(strStart) > ' ')
				break;
			strStart++;
		}
		while (strStart < strLength)
		{
			if (lineSource.charAt(strLength - 1) > ' ')
				break;
			strLength--;
		}
		String text = (strStart > 0 || strLength < lineSource.length()) ?
				lineSource.substring(strStart, strLength) : lineSource;

		if (text.length() == 0)
		{
			return;
		}
		int colFirst1 = this.charOffset;
		int colLast1 = this.columnGap;

		if (strStart > 0)
		{
			if (strStart < colFirst1)
			{
				colFirst1 -= strStart; colLast1 -= strStart;
			}
			else if (strStart < colLast1)
			{
				colLast1 -= strStart;  colFirst1 = 0;
			}
			else
			{
				colFirst1 = colLast1 = -1;
			}
		}
		String[] parts = splitWords(text);
		float gap = 0;
		if (parts.length > 1)
		{
			int allPartsWidth = 0;
			for (String word : parts)
			{
				if (word.length() > 0)
				{
					allPartsWidth += pageLayout.measureWidth(word);
				}
			}
			// Leftover width is spread evenly between words. Width 600 with words totalling 480
			// over 4 parts gives a gap of 40. A single word gets no gap.
			gap = (width - allPartsWidth) / (parts.length - 1);
		}
		float xOffset = left;
		if (index == this.firstVisibleIndex)
		{
			if (colFirst1 >= 0)
			{
				if (colFirst1 > text.length())
					colFirst1 = text.length();
				xOffset = drawSpacedWords(canvas, text.substring(0, colFirst1), xOffset, y, gap);
				text = text.substring(colFirst1);
			}
			// When the highlight starts and ends on this line, the end column is made relative to
			// the text left after cutting the prefix.
			if (index == this.cursorLine)
				colLast1 -= colFirst1;
		}
		// Text before charOffset keeps the paint's current colour and the highlighted run is
		// yellow. On return the paint is always left at color.
		this.textPaint.setColor(getYellowColor());
		if (index == this.cursorLine && colLast1 >= 0 && colLast1 != text.length())
		{
			if (colLast1 > text.length())
				colLast1 = text.length();
			xOffset = drawSpacedWords(canvas, text.substring(0, colLast1), xOffset, y, gap);
			this.textPaint.setColor(color);
			drawSpacedWords(canvas, text.substring(colLast1), xOffset, y, gap);
		}
		else
		{
			drawSpacedWords(canvas, text, xOffset, y, gap);
			this.textPaint.setColor(color);
		}
	}

	/**
	 * The format is prefix + offset, then index, with optional relative and absolute positions.
	 * The result has 2 or 4 ints; three fields yield 2. It returns null for short, alt or range
	 * markers, or for non-numeric fields.
	 */
	static int[] parseLineMarker(final String lineText)
	{
		if (lineText.length() <= 1 || lineText.charAt(0) != BookPageSource.MARK_PREFIX)
			return null;
		final char ch = lineText.charAt(1);
		if (ch == BookPageSource.MARK_ALT || ch == BookPageSource.MARK_RANGE)
			return null;
		final String[] fields = lineText.split(" ");
		if (fields.length < 2)
		{
			return null;
		}
		try
		{
			final int offset1 = Integer.parseInt(fields[0].substring(1));
			final int imageMarkIndex = Integer.parseInt(fields[1]);
			if (fields.length > 3)
			{
				final int imgRelPos = Integer.parseInt(fields[2]);
				final int imgAbsPos = Integer.parseInt(fields[3]);
				return new int[] { offset1, imageMarkIndex, imgRelPos, imgAbsPos };
			}
			return new int[] { offset1, imageMarkIndex };
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Same highlight split as drawTrimmedLine, but with measured drawText instead of word spacing.
	 * Trimming happens only when wordsOnly is set.
	 */
	private void drawHighlightedText(Canvas canvas, String text, int index, int x, float y, int onColor, boolean wordsOnly)
	{
		float xOffset = x;
		int colFirst1 = this.charOffset;
		int colLast1 = this.columnGap;

		if (wordsOnly)
		{
			int textLen = text.length();
			int strStart = 0;  // Left Trim start position
			while (strStart < textLen)
			{
				if (text.charAt(strStart) > ' ')
					break;
				strStart++;
			}
			while (strStart < textLen)
			{
				if (text.charAt(textLen - 1) > ' ')
					break;
				textLen--;
			}
			if (strStart > 0 || textLen < text.length())
			{
				text = text.substring(strStart, textLen);
			}
			if (strStart > 0)
			{
				if (strStart < colFirst1)
				{
					colFirst1 -= strStart; colLast1 -= strStart;
				}
				else if (strStart < colLast1)
				{
					colLast1 -= strStart;  colFirst1 = 0;
				}
				else            {
					colFirst1 = colLast1 = -1;
				}
			}
		}
		if (index == this.firstVisibleIndex)
		{
			if (colFirst1 >= 0)
			{
				if (colFirst1 > text.length())
					colFirst1 = text.length();
				canvas.drawText(text.substring(0, colFirst1), xOffset, y, this.textPaint);
				xOffset += this.textPaint.measureText(text.substring(0, colFirst1));
				text = text.substring(colFirst1);
			}
			if (index == this.cursorLine)
				colLast1 -= colFirst1;
		}
		this.textPaint.setColor(getYellowColor());
		if (index == this.cursorLine && colLast1 >= 0 && colLast1 < text.length())
		{
			canvas.drawText(text.substring(0, colLast1), xOffset, y, this.textPaint);
			xOffset += this.textPaint.measureText(text.substring(0, colLast1));
			this.textPaint.setColor(onColor);
			canvas.drawText(text.substring(colLast1), xOffset, y, this.textPaint);
		}
		else
		{
			canvas.drawText(text, xOffset, y, this.textPaint);
			this.textPaint.setColor(onColor);
		}
	}


	/**
	 * Re-calculate page curl position coordinates
	 * for current touch point
	 */
	private void updateFoldGeometry()
	{
		// Corner A mirrors the drag point from the right edge. Width 1080 with drag x 20 gives A.x
		// = 1060.
		this.mCornerA.x = this.mViewWidth - this.mDragPoint.x;
		this.mCornerA.y = this.mViewHeight;

		this.mCornerD.x = 0;
		this.mCornerD.y = 0;
		// Past half width, D sits on the right edge. With height 1920 and A.x 1060, D.y = 1920 -
		// 20 * 1920 / 1060, about 1883.8. Otherwise D lies on the top edge at twice A.x.
		if (this.mCornerA.x > this.mViewWidth / 2)
		{
			this.mCornerD.x = this.mViewWidth;
			this.mCornerD.y = this.mViewHeight - (this.mViewWidth - this.mCornerA.x) * this.mViewHeight / this.mCornerA.x;
		}
		else
		{
			this.mCornerD.x = 2.0f * this.mCornerA.x;
		}
		double radians = 2.0 * Math.atan((this.mViewHeight - this.mCornerD.y) / (this.mCornerD.x + this.mDragPoint.x - this.mViewWidth));
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		this.mCenterPoint.x = (float) (this.mViewWidth - this.mDragPoint.x + this.mDragPoint.x * cos);
		this.mCenterPoint.y = (float)(this.mViewHeight - this.mDragPoint.x * sin);
		if (this.mCornerA.x > this.mViewWidth / 2)
		{
			this.mCenterRegion.x = this.mCornerD.x;
			this.mCenterRegion.y = this.mCornerD.y;
		}
		else
		{
			this.mCenterRegion.x = (float) (this.mCornerD.x + cos * (this.mViewWidth - this.mCornerD.x));
			this.mCenterRegion.y = (float) - (sin * (this.mViewWidth - this.mCornerD.x));
		}
	}
	/**
	 * Draws the page curl at the current point onto the given canvas
	 */
	private void drawFrame(Canvas canvas)
	{
		// Layout is prepared lazily on the first frame, when the view size is known.
		if (!this.mLayoutPrepared)
		{
			this.mLayoutPrepared = true;
			resetLayout();
		}
		// This render bit selects the bitmap-cached path over drawing lines every frame.
		if ((MainActivity.renderFlags & 0x00000100) != 0)
		{
			drawForeMap(canvas);
			drawCachedPage(canvas);
		} else
		{
			drawBackgroundAndPage(canvas);
			drawCurrentPage(canvas);
		}
		drawOverlay(canvas);
	}

	/**
	 * Draws the overlay path onto the given canvas
	 */
	private void drawOverlay(Canvas canvas)
	{
		canvas.drawPath(buildBottomPath(), this.mOverlayPaint);
	}

	/**
	 * Range markers carry the offset after two marker characters. The result has 1, 2 or 4 ints,
	 * and the last two fields fall back to 0 when unparsable.
	 */
	static int[] parseRangeMarker(String lineText)
	{
		if (lineText.length() <= 1 || lineText.charAt(0) != BookPageSource.MARK_PREFIX)
		{
			return null;
		}
		if (lineText.charAt(1) != BookPageSource.MARK_RANGE)
			return null;

		String[] args = lineText.split(" ");
		try {
			int offset = Integer.parseInt(args[0].substring(2));
			if (args.length > 1) {
				int rangeStart = Integer.parseInt(args[1]);
				if (args.length > 3) {
					int rangePos = AppUtils.parseIntOr(args[2], 0);
					int pageEnd = AppUtils.parseIntOr(args[3], 0);
					return new int[]{offset, rangeStart, rangePos, pageEnd};
				} else
					return new int[]{offset, rangeStart};
			} else
				return new int[]{offset};
		}
		catch (Exception ex) { /* invalid marker */ }
		return null;
	}

	boolean isReady()
	{
		return hasColorBar;
	}
}
