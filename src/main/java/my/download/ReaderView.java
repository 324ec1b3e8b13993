package my.download;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import speech.SpeechEngine;
import my.dorvitra.BrowserUtils;
import app.textflow.TextFlow;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.content.Context;
import java.util.Set;
import speech.CachingTtsEngine;
import speech.CloudTtsEngine;
import android.graphics.drawable.BitmapDrawable;
import java.io.File;
import android.net.Uri;
import java.io.IOException;
import android.app.NotificationManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.DialogInterface;
import android.os.Build;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.TextToSpeech;
import java.util.Locale;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Base view for the reader. It keeps the top line (charStart) within 0..columnIndex, scrolls by
 * whole lines and reads the text aloud one sentence at a time.
 */
public abstract class ReaderView extends View {

	private class FloatPoint {
		float x, y;

		void set(float x1, float y1) {
			this.x = x1;
			this.y = y1;
		}

		public FloatPoint() {
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof FloatPoint)) return false;
			FloatPoint fp = (FloatPoint)o;
			return fp.x == this.x && fp.y == this.y;
		}

		@Override
		public String toString() {
			return "("  + x + "," + y + ")";
		}
	}

	static int defaultDensityDpi = 160;
	static int defaultPadding = 8;
	static int retryLimit = 3;
	static int defaultZoom = 1;
	static int defaultPackedSize = 1310740;
	static Typeface jpFmincho;
	static Typeface jpGothic;
	static Typeface jpGothicBold;
	static Typeface boldTypeface2;
	static Typeface boldTypeface3;
	static String cachedText;
	static SpeechEngine speechEngine;
	static Resources resources;
	static AudioManager audioManager;
	static boolean serifEnabled;
	static Paint defaultPaint;
	static int lastZoom;
	private static SoundPool soundPool;
	private static int soundId;
	/**
	 * Separates the book title from the rest of a stored bookmark entry, so it is removed from
	 * line text before saving.
	 */
	/**
	 * A one-character string holding the ASCII record separator U+001E.
	 */
	/**
	 * ASCII record separator, character 30.
	 */
	static final String RECORD_SEPARATOR = String.valueOf((char)30);
	static float defaultTextSize = 24.0F;
	static int redrawDelayMs = 70;
	static Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	static Typeface basicTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
	static long pressDelayMs = 800L;
	static StringBuilder sharedBuilder = new StringBuilder();
	static int LINE_NORMAL = 0;
	static int LINE_SPACED = 1;
	static int LINE_HEADING = 2;
	static int LINE_TABLE = 3;
	// decoded images by index, held softly
	static Map imageCache = Collections.synchronizedMap(new HashMap<>());
	// embedded fonts of the open book by name; "hasembed" with no font marks a book that has some
	static Map embedFonts = Collections.synchronizedMap(new HashMap<>());
	static String lastEmbedFont;

	int columnOffset;
	Runnable longPressRunnable;
	boolean isSpeakingNext;
	ImageView overlayImage;
	float pinchScale;
	int journeyIndex;
	private float baseBottom;
	BookSource textSource;
	boolean fling;
	private float bottomLimit;
	int pageIndex;
	// the view is in the foreground; reading aloud in the background clears it
	boolean active;
	TextFlow currentElement;
	int charCountBefore;
	private String bookmarkPrefix;
	static int autoScrollDelay;
	private boolean pageTurnDone;
	private boolean bottomArea;
	boolean fullRedraw;
	boolean detectScroll;
	boolean isScrollInit;
	boolean speaking;
	float fitScale;
	boolean isFirstTap;
	float pinchStep;
	private Bitmap backgroundBitmap;
	protected boolean pendingRelayout;
	protected boolean pendingRedraw;
	protected boolean dirty2;
	float animSpeed;
	boolean autoScrolling;
	Bitmap pageMap;
	float readiness;
	ScaleGestureDetector scaleDetector;
	boolean isSwipeDone;
	float scrollOffset;
	int pointerX;
	boolean initialized;
	long lastSpeakTime;
	int lineHeight;
	int lineSpacing;
	int overflowFlags;
	boolean doubleTap;
	int linesPerPage;
	private boolean enableExit;
	int topLine;
	private boolean finished;
	int totalLines;
	int backgroundColor;
	long loadTime;
	String currentPath;
	TextViewActivity activity;
	int columnIndex;
	String bookTitle;
	String summary;
	Window window;
	Bitmap bitmapCache;
	private int clickCount;
	int textDir;
	private boolean ellipsized;
	private int viewWidth;
	String pathLeaf;
	private SimpleDateFormat clockFormat;
	private int viewHeight;
	int footerX;
	int pageLines;
	int footerY;
	BitmapPool currentBitmap;
	int charStart;
	boolean bookmarkMode;
	BitmapPool backMap;
	int textLeft;
	int textRight;
	Runnable stopTask;
	int textBottom;
	Runnable hideTask;
	final Paint textPaint = new Paint();
	final Paint boldPaint = new Paint();
	private final Paint forePaint = new Paint();
	private final Paint backPaint = new Paint();
	protected float lineSpacingMultiplier = 1.6F;
	float[] hsv = new float[3];
	//text highlight
	int highlightStart = -1;
	int highlightEnd = -1;
	int focusIndex = -1;
	int highlightIndex2 = -1;
	FloatPoint cornerA = new FloatPoint();
	FloatPoint cornerB = new FloatPoint();
	FloatPoint clickA = new FloatPoint();
	FloatPoint bottomPoint = new FloatPoint();
	FloatPoint center = new FloatPoint();
	final float touchSlop;
	int pageCount;
	ArrayList pageList;
	final Handler handler;
	private Bundle savedState;
	private final Runnable redrawTask;
	Runnable autoPageTask;
	private final StringBuilder lineBuilder;
	Matrix scalePageMatrix;
	float pinchStart;
	float startScale;
	float[] matrixValues;
	final ArrayList elements;
	private BitmapFactory.Options decodeOptions;
	int[] lineOffsets;
	String[] words;
	private final Rect clipRect2;
	private final Rect txtRect2;
	int direction;
	int drawableId;
	int swipeCount;
	private Date clockDate;
	PointF startPoint;
	long pressTime;
	long releaseTime;
	TextPaginator pageLayout;
	private Path rightPath;
	private Path selectionPath;
	private InvalidateHandler invalidateHandler;
	private UpdateHandler updateHandler;
	private Path leftPath;

	private void drawBackgroundAndPage(Canvas canvas) {
		canvas.save();
		Drawable drw = getBackground();
		drw.setBounds(clipRect);
		drw.draw(canvas);
		drawLines(canvas, charStart, false, getPaddingLeft(), forward);
		canvas.restore();
	}

	// sorts a line by its leading mark character
	static int classifyLine(String text) {
		// Lines of one character or less, or without the leading mark, are always LINE_NORMAL.
		if (text.length() > 1 && text.charAt(0) == BookPageSource.MARK_CHAR) {
			if (text.charAt(1) == BookPageSource.IMAGE_CODE_CHAR) {
				return LINE_HEADING;
			}
			if (text.charAt(1) == BookPageSource.TABLE_CODE_CHAR) {
				return LINE_TABLE;
			}
			// split drops trailing empty strings, so a trailing space alone does not make the line
			// LINE_SPACED; text must follow a space.
			if (text.split(" ").length > 1) {
				return LINE_SPACED;
			}
		}
		return LINE_NORMAL;
	}

	final void showArrowHelpDialog() {
		(new MessageDialog(activity, activity.getString(StringIds.arrowsetting), activity.getString(StringIds.needarrow_t), activity.getString(StringIds.showsetting), activity.getString(StringIds.info)) {
			@Override
			public void onPositive() {
				Intent myIntent = new Intent(ReaderView.this.activity, PrefActivity.class);
				myIntent.putExtra("popup", "dorvitra_paging2");
				myIntent.putExtra("class", "TextViewActivity");
				myIntent.putExtra("width", ReaderView.this.activity.decorView.getWidth());
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				ReaderView.this.activity.startActivity(myIntent);
			}

			@Override
			public void onNegative() {
				if (dismissed) BrowserUtils.openUrl(ReaderView.this.activity, "https://help.example/arrow-setting");
			}
		}).showDialog();
	}

	private void drawForeMap(Canvas canvas) {
		BitmapPool bit = getForeMap();
		// inUse marks that the pooled bitmap already holds the rendered page; while it is set, the
		// bitmap is only copied to the canvas.
		if (!bit.inUse) {
			Drawable drw = getBackground();
			drw.setBounds(clipRect);
			bit.canvas.save();
			drw.draw(bit.canvas);
			drawLines(bit.canvas, charStart, false, getPaddingLeft(), forward);
			bit.canvas.restore();
			bit.inUse = true;
		}
		canvas.save();
		canvas.drawBitmap(bit.bitmap, null, clipRect, null);
		canvas.restore();
	}

	private void drawPageWithBackground(Canvas canvas)
	{
		canvas.save();
		Drawable drw = getBackground();
		drw.setBounds(clipRect);
		drw.draw(canvas);
		int charIndex;
		if (forward) {
			charIndex = charStart;
			drawLines(canvas, charIndex, false, clipRect.left + getPaddingLeft(), true);
		}
		else {
			// Going backward, drawing starts from the index given by findAdjacentIndex(false)
			// rather than from charStart.
			charIndex = findAdjacentIndex(false);
			drawLines(canvas, charIndex, false, clipRect.left + getPaddingLeft(), false);
		}
		canvas.restore();
	}

	static boolean isCurrencySymbol(char ch) {
		return ch == '\u00a5' //'¥'
		|| ch == '\u20a9' //'₩'
		|| ch == '$' || ch == '%' || ch == '\u00a3'
		|| ch == '\u00a2'
		|| ch == '\ufe69'
		|| ch == '\uff04'
		|| ch == '\uffe1'
		|| ch == '\uffe0'
		|| ch == '\u20ac'
		|| ch == '\uffe6' //'￦'
		|| ch == '\uffe5' //'￥'
		|| ch == '\u20ba'
		;
	}

	// a negative index draws a separator line instead of an image
	private boolean drawImage(Canvas canvas, int imageIndex, int prefixLines, int lines, float left, float top, int inSampleSize) {
		// The separator is drawn across the middle of the first line, inset by the left padding on
		// both sides.
		if (imageIndex < 0) {
			int lineY = (int) (top + lineHeight / 2);
			float startX = getPaddingLeft();
			float y = lineY;
			canvas.drawLine(startX, y, viewWidth - getPaddingLeft(), y, textPaint);
			return true;
		}
		SoftReference reference = (SoftReference) imageCache.get(imageIndex);
		Bitmap bitmap;
		if (reference != null) {
			bitmap = (Bitmap) reference.get();
		}
		else {
			bitmap = null;
		}
		// inSampleSize only applies on a cache miss; a cached bitmap keeps the sampling it was
		// first decoded with.
		if (bitmap == null) {
			InputStream stream = pageLayout.book.openStream(imageIndex);
			// The shared options object is reused, so both fields are set again before every
			// decode.
			BitmapFactory.Options options = this.decodeOptions;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = inSampleSize;
			try {
				bitmap = BitmapFactory.decodeStream(stream, null, options);
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
			// A failed decode is not cached, so the next draw tries to decode again.
			if (bitmap == null) {
				return false;
			}
			imageCache.put(imageIndex, new SoftReference<>(bitmap));
		}
		int availWidth = viewWidth - getPaddingLeft() * 2;
		// prefixLines moves the image up by that many lines, so an image that began on earlier
		// lines keeps its position.
		float targetTop = prefixLines * -1 * lineHeight + top;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// small images are enlarged, wide ones shrunk to fit
		float scale;
		// With availWidth 600 and viewHeight 900, a 150x200 image gets scale 3 and a 1200-wide
		// image gets 600/1200 = 0.5.
		if (width < availWidth / 3 && height < viewHeight / 3) {
			scale = 3.0F;
		}
		else if (width < availWidth / 2 && height < viewHeight / 2) {
			scale = 2.0F;
		}
		else if (width > availWidth) {
			scale = availWidth * 1.0F / width;
		}
		else {
			scale = 1.0F;
		}
		float areaHeight = lineHeight * lines;
		float scaledHeight = height * scale;
		// The scaled image is centred vertically within the lines * lineHeight area it occupies.
		float imageTop = targetTop + (areaHeight - scaledHeight) / 2.0F;
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// Horizontal centring uses the full viewWidth, not availWidth.
		matrix.postTranslate(left + (viewWidth - width * scale) / 2.0F, imageTop);
		canvas.drawBitmap(bitmap, matrix, textPaint);
		// Bit 1 of overflowFlags records that the image crosses the top edge or runs past the
		// bottom of the view.
		if (imageTop < 0.0F && imageTop + scaledHeight > 0.0F || imageTop + scaledHeight > viewHeight) {
			overflowFlags |= 1;
		}
		return true;
	}

	private void goNextPage() {
		activity.showReopenDialog();
	}

	private void drawFooter(Canvas canvas, int charIndex) {
		// A zero linesPerPage yields page 0 instead of a division by zero.
		String page = pageLabel(linesPerPage == 0 ? 0 : charIndex / linesPerPage);
		float w = textFormatter.measureWidth(page) / 100.0F;
		float top = getStatusBarPos();
		float left = viewWidth - w - footerX;
		if (bitmapCache != null) {
			canvas.drawBitmap(bitmapCache, footerX, footerY, boldPaint);
			if (clockText != null)
				canvas.drawText(clockText, footerX + TextViewActivity.density * 5.0F + bitmapCache.getWidth(), top, boldPaint);
		}
		else if (clockText != null) {
			canvas.drawText(clockText, footerX, top, boldPaint);
		}
		canvas.drawText(page, left, top, boldPaint);
	}

	private static void showNoCustomToast(Activity ctx) {
		Toast.makeText(ctx, ctx.getString(StringIds.nocustom2), Toast.LENGTH_LONG).show();
	}

	private boolean drawElement(Canvas canvas, int posIndex, int prefixLines,
			int lines, float left, float top) {
		TextFlow gg = ((BookPageSource)textSource).getImage(posIndex);
		if (gg == null) return false;
		// With dirty2 set, the element is recycled before it is measured and drawn.
		if (dirty2) gg.recycle();
		int containerWidth = gg.getContentWidth();
		int containerHeight = gg.getContentHeight();
		// Integer arithmetic: the element is centred within its lines, rounding the half-gap down.
		float extraHeight = (lines * lineHeight - containerHeight) / 2;
		float leftOffset = left + (viewWidth - containerWidth) / 2;
		float targetTop = prefixLines * -1 * lineHeight + top + extraHeight;
		canvas.translate(leftOffset, targetTop);
		gg.setColors(getColor(), backgroundColor, 0, 0);
		gg.drawTo(canvas);
		// The translation is undone so later drawing on this canvas uses the original origin.
		canvas.translate(-leftOffset, -targetTop);
		if ((targetTop < 0 && (containerHeight + targetTop) > 0) || ((targetTop + containerHeight) > viewHeight)) {
			overflowFlags |= 1;
		}
		return true;
	}

	private void reloadDocument() {
		try {
			// If init throws, the method returns with timers and pageIndex left unchanged.
			textSource.init();
		}
		catch (Exception e) {
			return;
		}
		releaseTimers();
		pageIndex = 0;
		// Position 0 is loaded here only when loadEmbeddedFonts returns false.
		if (!activity.loadEmbeddedFonts(true, activity.hasEmbedFont())) {
			load(0, null, null);
		}
	}

	private void adjustBottomMargin() {
		this.activity.menuButton2.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) activity.menuButton2.getLayoutParams();
		// sizeMode 1 lifts the button by 50 dp; any other mode uses 100 dp.
		float dp1 = MainActivity.premiumLevel == 1 ? 50 : 100;
		int px1 = AppUtils.dpToPx(activity, dp1);
		rl1.bottomMargin = px1;
		activity.menuButton2.setLayoutParams(rl1);
	}

	// draws the words spread over the given width; returns the x after the last word
	private float drawJustifiedLine(Canvas canvas, String text, float x, float y, int paddingWidth)
	{
		// An empty string draws nothing and returns 0, not x.
		if (text.length() == 0) return 0;
		String[] tokens = splitWords(text);
		float curX = x;
		if (tokens.length > 1) {
			// The buffer only ever grows and is reused across lines.
			if (tokens.length > this.lineOffsets.length) {
				this.lineOffsets = new int[tokens.length];
			}
			int totalWidth = 0;
			int idx = 0;
			for (String t : tokens) {
				// Empty tokens count as zero width but still take a gap.
				if (t.length() > 0) {
					totalWidth += lineOffsets[idx] = this.pageLayout.measureWidth(t);
				}
				else
					lineOffsets[idx] = 0;
				idx++;
			}
			// Integer division drops the remainder: width 300, words 250, 4 tokens give a spacing
			// of 50 / 3 = 16.
			float spacing = (paddingWidth - totalWidth) / (tokens.length - 1);
			idx = 0;
			for (String t : tokens)
			{
				if (t.length() > 0) {
					canvas.drawText(t, curX, y, textPaint);
				}
				// No spacing is added after the last token.
				if (idx + 1 < tokens.length) {
					curX += lineOffsets[idx] + spacing;
				}
				else if (idx + 1 == tokens.length) {
					curX += lineOffsets[idx];
				}
				idx++;
			}
			return curX;
		}
		// A single token is drawn unspread, and its width is returned rather than an end x.
		canvas.drawText(text, curX, y, textPaint);
		return this.pageLayout.measureWidth(text);
	}

	private void clearLastFile() {
		activity.lastFileIndex = 0;
		activity.launchImageViewer();
		SharedPreferences.Editor editor = activity.getSharedPreferences("guelga-pref", 0).edit();
		editor.putString("lastfiles", MainActivity.lastFiles);
		// apply writes the preference asynchronously.
		editor.apply();
	}

	private void showHelpButtons(String text) {
		// This view is hidden while the help buttons are shown in its place.
		setVisibility(View.GONE);
		View helpView = activity.findViewById(ViewIds.helpbtns);
		helpView.setVisibility(View.VISIBLE);
		TextView desc = ((TextView)helpView.findViewById(ViewIds.desc));
		desc.setText(text);
		Button btn = (Button)helpView.findViewById(ViewIds.helpbtn);
		btn.setText(StringIds.showstructure2);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StructureActivity.open(activity, textSource.getUri().getPath());
				// The activity is finished after the structure screen is opened.
				activity.finish();
			}
		});
	}
    static int lineGap = 20;
    static Typeface monoTypeface;
    static String currentFilePath;
    static SpeechEngine ttsEngine;
    static long animationDuration = 800;
    /**
     * One static buffer shared by normalizeText and appendCurrencyName; calls must not overlap,
     * and each normalizeText call starts by clearing it.
     */
    static StringBuilder textBuffer = new StringBuilder();
    static int LINE_PLAIN = 3;
    boolean hasEndMark;
    ImageView arrowImage;
    int lastLineIndex;
    private float bottomBarHeight;
    boolean drawingLocked;
    private float anchorOffset;
    String currentSentence;
    boolean animating;
    int lineOffset;
    int autoMode;
    boolean hasImage;
    long lastDrawTime;
    int errorState;
    private SimpleDateFormat dateFormat;
    int firstVisibleIndex;
    int cursorLine;
    Runnable clickRunnable;
    private final Paint bgPaint = new Paint();
    float[] hsvBuffer = new float[3];
    int highlightIndex = -1;
    private final Runnable finishRunnable;
    Runnable autoAdvanceTask;
    private final Rect textRect;
    int highlightFrom;
    PointF touchPoint;
    private Path clipPath;

    private void drawLines(Canvas canvas, int start, boolean endAnim, int baseX, boolean useAnimOffset) {
        // A negative start draws nothing, but it still has to clear animating2 when asked, so a
        // pending animation flag is not left set.
        if (start < 0) {
            if (endAnim) animating2 = false;
            return;
        }
        if (start > 0) firstLineIndex = -1;

        int end = Math.min(pageLayout.getIndexCount(), linesPerPage + start);

        float startY = useAnimOffset ? anchorOffset : scrollOffset;

        // The line after the page is drawn only when it continues a spaced line in fullscreen mode
        if (end >= pageLayout.getIndexCount()
                || !useAnimOffset && (!activity.fullscreenText || classifyLine(pageLayout.getLineText(end)) != LINE_SPACED)) {
            end--;
        }

        int centerX = viewWidth / 2 + getPaddingLeft();
        int color = textPaint.getColor();

        if (hasColorBar) {
            // The bars use the per-channel average of text and background color. For example,
            // white on black gives 127 on each channel.
            textPaint.setColor(Color.rgb(
                    (Color.red(color) + Color.red(backgroundColor)) / 2,
                    (Color.green(color) + Color.green(backgroundColor)) / 2,
                    (Color.blue(color) + Color.blue(backgroundColor)) / 2));
            // The bar thickness is max(1, density / 2) * 4. For example, density 3 gives (int) 1.5
            // = 1, so 4 px, and density 4 gives 8 px.
            int barWidth = Math.max(1, (int) (TextViewActivity.density / 2f)) * 4;
            float barY = startY;
            int barX = baseX;
            int barEnd = isDragging ? viewWidth / 2 : viewWidth;
            barEnd = barEnd - getPaddingLeft();

            int idx = start;
            while (idx <= end) {
                // In two-column mode the right column starts once columnOffset lines have been
                // drawn. Y restarts at the top of the page for that column.
                if (isDragging && (idx - start) == columnOffset) {
                    barX = centerX;
                    barEnd = viewWidth - getPaddingLeft();
                    barY = startY;
                }
                canvas.drawLine(barX, barY + barWidth, barEnd, barY + barWidth, textPaint);
                barY += lineHeight;
                idx++;
            }
            textPaint.setColor(color);
        }

        // In two-column mode each column gets half the width left after four paddings.
        int lineWidth = isDragging ? (viewWidth - getPaddingLeft() * 4) / 2 : viewWidth - getPaddingLeft() * 2;
        float textScale = textPaint.getTextSize();
        int drawX = baseX;
        // MAX_VALUE means no image or table has been drawn yet, so the first marker on the page is
        // always drawn.
        int lastTableId = Integer.MAX_VALUE;
        int lastImageId = Integer.MAX_VALUE;
        float drawY = startY;
        int idx = start;

        while (idx <= end) {
            if (isDragging && (idx - start) == columnOffset) {
                drawX = centerX;
                drawY = startY;
            }

            String lineText = pageLayout.getLineText(idx);
            if (lineText == null) {
                drawY += lineHeight;
                idx++;
                continue;
            }

            // ── Inline image ──────────────────────────────────────────────
            int[] imgData = parseLineMarker(lineText);
            if (imgData != null) {
                try {
                    // An image marker covers imgData[2] - imgData[3] layout lines. The index and Y
                    // skip that span in one step, so the lines behind the image are never drawn as
                    // text.
                    if (imgData[1] != 0 && imgData.length > 3) {
                        if (imgData[0] != lastImageId) {
                            if (!drawImage(canvas, imgData[0], imgData[3], imgData[2],
                                    baseX - getPaddingLeft(), drawY - textScale, imgData[1])) {
                                canvas.drawText(activity.getString(StringIds.image_err) + imgData[0] + ")", drawX, drawY, textPaint);
                            }
                            idx += imgData[2] - imgData[3];
                            drawY += (float) ((imgData[2] - imgData[3]) * lineHeight);
                            lastImageId = imgData[0];
                        }
                    } else {
                        canvas.drawText(activity.getString(StringIds.image_err) + imgData[0] + ")", drawX, drawY, textPaint);
                        idx++;
                        drawY += lineHeight;
                    }
                    continue;
                } catch (Exception ignored) {
                    // falls back to drawing the raw line
                }
                canvas.drawText(lineText, drawX, drawY, textPaint);
                drawY += lineHeight;
                idx++;
                continue;
            }

            // ── Inline table ──────────────────────────────────────────────
            int[] tableData = parseRangeMarker(lineText);
            if (tableData != null) {
                try {
                    if (tableData[1] != 0 && tableData.length > 3) {
                        if (tableData[0] != lastTableId) {
                            if (!drawElement(canvas, tableData[0], tableData[3], tableData[2],
                                    baseX - getPaddingLeft(), drawY - textScale)) {
                                canvas.drawText(activity.getString(StringIds.table_err) + tableData[0] + ")", drawX, drawY, textPaint);
                            }
                            idx += tableData[2] - tableData[3];
                            drawY += (float) ((tableData[2] - tableData[3]) * lineHeight);
                            lastTableId = tableData[0];
                        }
                    } else {
                        canvas.drawText(activity.getString(StringIds.table_err) + tableData[0] + ")", drawX, drawY, textPaint);
                        drawY += lineHeight;
                        idx++;
                    }
                    continue;
                } catch (Exception ignored) {
                    // falls back to drawing the raw line
                }
                canvas.drawText(lineText, drawX, drawY, textPaint);
                drawY += lineHeight;
                idx++;
                continue;
            }

            // ── Heading line ──────────────────────────────────────────────
            if (classifyLine(lineText) == LINE_HEADING) {
                // Heading decoration only appears when option bit 0x2000 is set. Either way the
                // heading keeps its line slot.
                if ((MainActivity.fontIndex & 0x2000) != 0) {
                    String heading = "#" + lineText.substring(2);
                    textPaint.setColor(getYellowColor());
                    int textWidth = pageLayout.measureWidth(heading);
                    // Each side rule is (lineWidth - textWidth - 10dp) / 2 long. The text starts
                    // 5dp after the left rule. For example, 1000, 300 and density 2 give rules of
                    // 340 px.
                    int spare = lineWidth - textWidth - (int) (TextViewActivity.density * 10f);
                    spare /= 2;
                    if (spare > 0) {
                        canvas.drawLine(drawX, drawY, drawX + spare, drawY, textPaint);
                        canvas.drawLine(drawX + spare + (int) (TextViewActivity.density * 10f) + textWidth, drawY,
                                drawX + spare + (int) (TextViewActivity.density * 10f) + textWidth + spare, drawY, textPaint);
                    }
                    canvas.drawText(heading, drawX + spare + (int) (TextViewActivity.density * 5f), drawY, textPaint);
                    textPaint.setColor(color);
                }
                drawY += lineHeight;
                idx++;
                continue;
            }

            // ── Normal text line ──────────────────────────────────────────
            if (idx >= firstVisibleIndex && idx <= cursorLine) {
                if (!isSwipeDone) {
                    drawHighlightedText(canvas, lineText, idx, drawX, drawY, color, false);
                } else if (pageLayout.hasBreakFlag(idx)) {
                    drawTrimmedLine(canvas, lineText, idx, drawX, drawY, color, lineWidth);
                } else {
                    drawHighlightedText(canvas, lineText, idx, drawX, drawY, color, true);
                }
            } else if (!isSwipeDone) {
                canvas.drawText(lineText, drawX, drawY, textPaint);
            } else {
                String trimmed = lineText.trim();
                if (pageLayout.hasBreakFlag(idx)) {
                    // Lines carrying the break flag are justified across lineWidth when
                    // isSwipeDone is set.
                    drawJustifiedLine(canvas, trimmed, drawX, drawY, lineWidth);
                } else {
                    canvas.drawText(trimmed, drawX, drawY, textPaint);
                }
            }

            idx++;
            drawY += lineHeight;
        }

        // The top and bottom strips are painted after the text so they cover any text that runs
        // past the text area.
        drawBars(canvas, start);

        if (endAnim) animating2 = false;
        dirty2 = false;
        // firstLineIndex is recorded only for a page drawn from index 0 at the resting offset. Any
        // other start leaves it at -1.
        if (start == 0 && startY == scrollOffset) firstLineIndex = start;
    }

    private void handleSizeChange(int oldW, int oldH, int newW, int newH) {
        try {
            resumeTts();
            activity.lastSavedPage = -1;
            activity.pendingPage = -1;
            scheduleRefresh();
        } catch (IndexOutOfBoundsException e) {
            // The error report is only offered if the size has not changed since this layout
            // began. Otherwise the exception is dropped.
            if (oldW != viewWidth || oldH != viewHeight) {
                return;
            }
            AppUtils.showSendErrorDialog(activity, "width:" + viewWidth + "," + newW
                    + "\nheight:" + viewHeight + "," + newH
                    + "\nisEpubFull:" + activity.isBook + "," + activity.bookMode
                    + "\nex:" + AppUtils.stackTraceToString(e), StringIds.errormail_title);
        } finally {
            // The orientation request is restored even after a failure. Only modes 4 and -1 are
            // touched, and any other mode keeps its current request.
            if (MainActivity.orientation == 4) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else if (MainActivity.orientation == -1) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    private float drawSpacedWords(Canvas canvas, String line, float x, float y, float spaceWidth) {
        if (line.length() == 0) return x;
        String[] words = splitWords(line);
        int wordIdx = 0;
        for (String word : words) {
            if (word.length() > 0) {
                canvas.drawText(word, x, y, textPaint);
                // Every word but the last is followed by spaceWidth. Empty words from repeated
                // spaces still add a gap, so the original spacing is kept.
                if (wordIdx + 1 < words.length) {
                    x += pageLayout.measureWidth(word) + spaceWidth;
                } else if (wordIdx + 1 == words.length) {
                    x += pageLayout.measureWidth(word);
                }
            } else if (wordIdx + 1 < words.length) {
                x += spaceWidth;
            }
            wordIdx++;
        }
        // The return value is the X just after the last word, with no trailing gap.
        return x;
    }

    private void prepareRenderer() {
        try {
            ((BookPageSource) textSource).reload();
            if (textSource.getLineCount() == 2) {
                boolean hasEmbed = activity.hasEmbedFont();
                activity.loadEmbeddedFonts(hasEmbed, hasEmbed);
                hasImage = layoutPage(pageLayout);
            }
        } catch (OutOfMemoryError e) {
            // If layout fails, lineHeight falls back to textSize * lineSpacingMultiplier, for
            // example 30 * 1.6 = 48. errorState is 2 for out-of-memory and 1 for any other
            // failure.
            lineHeight = (int) (textPaint.getTextSize() * lineSpacingMultiplier);
            hasImage = false;
            errorState = 2;
        } catch (Throwable e) {
            lineHeight = (int) (textPaint.getTextSize() * lineSpacingMultiplier);
            hasImage = false;
            errorState = 1;
        }
    }

    static void showTtsSettingsPopup(final Activity activity) {
        final Activity ctx = activity;
        (new MessageDialog(ctx,
                activity.getString(StringIds.showttsbutton),
                activity.getString(StringIds.needttsbtn),
                activity.getString(StringIds.showsetting), false, false) {
            @Override
            public void onPositive() {
                Intent intent = new Intent(ctx, PrefActivity.class);
                intent.putExtra("popup", "dorvitra_textopt");
                intent.putExtra("class", "TextViewActivity");
                // CLEAR_TOP reuses any settings screen already on the stack instead of stacking a
                // new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                ctx.startActivity(intent);
            }
        }).showDialog();
    }

    private void drawBars(Canvas canvas, int start) {
        if ((MainActivity.fontIndex & 0xFF0) != 0) {
            textRect.left = 0;
            textRect.right = viewWidth;
            textRect.top = 0;
            // The top strip ends one text size above scrollOffset, which is the first baseline.
            // The bottom strip starts two fifths of bottomBarHeight plus the top padding above the
            // view bottom.
            textRect.bottom = (int) (scrollOffset - textPaint.getTextSize());
            // textRect serves as both source and destination, so the strips are copied unscaled
            // from the background bitmap.
            canvas.drawBitmap(backgroundBitmap, textRect, textRect, bgPaint);
            textRect.top = (int) (viewHeight - (getPaddingTop() + 2.0f * bottomBarHeight / 5.0f));
            textRect.bottom = viewHeight;
            canvas.drawBitmap(backgroundBitmap, textRect, textRect, bgPaint);
        } else {
            textRect.left = 0;
            textRect.right = viewWidth;
            textRect.top = 0;
            textRect.bottom = (int) (scrollOffset - textPaint.getTextSize());
            bgPaint.setColor(backgroundColor);
            canvas.drawRect(textRect, bgPaint);
            textRect.top = (int) (viewHeight - (getPaddingTop() + 2.0f * bottomBarHeight / 5.0f));
            textRect.bottom = viewHeight;
            canvas.drawRect(textRect, bgPaint);
        }
        if ((MainActivity.statusBarFlags & 0xFF) != 0) {
            drawFooter(canvas, start);
        }
    }

    private void relayout(int oldW, int oldH, int newW, int newH) {
        try {
            if (textSource.getLineCount() == 2) {
                resumeTts();
            } else if (textSource.getLineCount() == 1) {
                loadCurrentImage();
            }
            activity.lastSavedPage = -1;
            activity.pendingPage = -1;
            scheduleRefresh();
            // The embed-font offer is made only for short documents in paging mode 0 with cached
            // images and no embedded font yet.
            if (activity.bookMode < 4 && activity.bookMode == 0 && embedFonts.size() > 0 && !activity.hasEmbedFont()) {
                activity.dialogShown = true;
                activity.offerEmbedFont();
            }
        } catch (IndexOutOfBoundsException e) {
            if (oldW != viewWidth || oldH != viewHeight) {
                return;
            }
            AppUtils.showSendErrorDialog(activity, "width:" + viewWidth + "," + newW
                    + "\nheight:" + viewHeight + "," + newH
                    + "\nisEpubFull:" + activity.isBook + "," + activity.bookMode
                    + "\nex:" + AppUtils.stackTraceToString(e), StringIds.errormail_title);
        } finally {
            if (MainActivity.orientation == 4) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else if (MainActivity.orientation == -1) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    static void stopTtsEngine() {
        if (ttsEngine != null) {
            try {
                ttsEngine.stop();
                ttsEngine.shutdown();
            } catch (Exception e) {
            } finally {
                // The engine reference is cleared even when stop or shutdown throws, so a later
                // call does nothing.
                ttsEngine = null;
            }
        }
    }

    private int findPageStart(int pos, int scan) {
        for (int i = scan; i >= pos; i--) {
            if (pageLayout.getLineIndex(i) <= pageIndex) {
                // This scans backwards for the last index whose line index is at or before
                // pageIndex. It then rounds down to a page boundary, so index 47 with 20 lines per
                // page gives 40. It returns -1 when none match.
                return (i / linesPerPage) * linesPerPage;
            }
        }
        return -1;
    }

    private void retryMeasure() {
        try {
            hasImage = layoutPage(pageLayout);
        } catch (OutOfMemoryError e) {
            lineHeight = (int) (textPaint.getTextSize() * lineSpacingMultiplier);
            hasImage = false;
            errorState = 2;
        } catch (Throwable e) {
            lineHeight = (int) (textPaint.getTextSize() * lineSpacingMultiplier);
            hasImage = false;
            errorState = 1;
        }
    }

    private void drawScrollFrame(Canvas canvas) {
        if (!animating) {
            // No animation running — draw the settled page
            setView(canvas);
            speakPendingText();
            return;
        }

        // Compute new animation offset
        if (forward) {
            // Each frame moves the clip by lineOffset * 4 / 3 in integer math, clamped to one view
            // width. For example, lineOffset 30 gives 40 px per frame, so a 1080 px turn takes 27
            // frames.
            animStep -= lineOffset * 4 / 3;
            animStep = Math.max(animStep, -viewWidth);
            clipRect.left = animStep;
            clipRect.right = viewWidth + animStep;
            // The second clip rectangle, which trails the first by one view width, is only updated
            // for these page-turn effect bits.
            if ((MainActivity.askFlags & 0x8000) != 0 || (MainActivity.askFlags & 0x400) != 0 ||
                    (MainActivity.askFlags & 0x800) != 0 || (MainActivity.askFlags & 0x1000) != 0) {
                clipRect2.left = animStep + viewWidth;
                clipRect2.right = animStep + 2 * viewWidth;
            }
        } else {
            animStep += lineOffset * 4 / 3;
            animStep = Math.min(animStep, viewWidth);
            clipRect.left = animStep - viewWidth;
            clipRect.right = animStep;
            if ((MainActivity.askFlags & 0x8000) != 0 || (MainActivity.askFlags & 0x400) != 0 ||
                    (MainActivity.askFlags & 0x800) != 0 || (MainActivity.askFlags & 0x1000) != 0) {
                clipRect2.left = animStep;
                clipRect2.right = animStep + viewWidth;
            }
        }

        drawPageWithBackground(canvas);
        drawAdjacentPage(canvas);

        // On the last frame the position is committed and all highlight indexes are reset to -1
        // before a single invalidate. Otherwise the next frame is scheduled.
        if ((forward && -animStep >= viewWidth) || (!forward && animStep >= viewWidth)) {
            // Scroll animation complete — finalize position and update view
            anchorOffset = scrollOffset;
            animating = false;
            animStep = 0;
            clipRect.left = 0;
            clipRect.right = viewWidth;
            if (forward) {
                restoreSavedPosition();
            } else {
                int previous = findAdjacentIndex(false);
                if (previous >= 0 && previous < pageLayout.getIndexCount()) {
                    charStart = previous;
                    pageIndex2 = charStart / linesPerPage;
                    pageIndex = pageLayout.getLineIndex(previous);
                }
            }
            cursorLine = -1;
            firstVisibleIndex = -1;
            highlightEnd = -1;
            highlightStart = -1;
            highlightIndex = -1;
            focusIndex = -1;
            invalidate();
        } else {
            invalidateHandler.scheduleInvalidate();
        }
    }

    final void addBookmarkAtTouch() {
        if (pageLayout.getIndexCount() == 0) {
            Toast.makeText(activity, activity.getString(StringIds.notext), Toast.LENGTH_SHORT).show();
            return;
        }

        // This maps the touch Y to a row within the page, clamped to 0..linesPerPage-1. For
        // example, y 250, scrollOffset 100 and lineHeight 48 give ceil(150 / 48) = 4.
        int offset = Math.max(0, Math.min(linesPerPage - 1, (int) Math.ceil((touchPoint.y - scrollOffset) / lineHeight)));
        if (charStart + offset < 0 || charStart + offset > pageLayout.getIndexCount()) {
            Toast.makeText(activity, activity.getString(StringIds.nocontent), Toast.LENGTH_SHORT).show();
            return;
        }

        // A touch in the right half in two-column mode lands in the second column, which starts
        // columnOffset lines after charStart.
        if (isDragging && touchPoint.x > viewWidth / 2) {
            offset += columnOffset;
            offset += charStart;
        } else {
            offset += charStart;
        }

        String lineText = pageLayout.getLineText(offset);
        if (lineText != null && AppUtils.trimmedLength(lineText) != 0) {
            if (lineText.startsWith(bookmarkPrefix) || (lineText.startsWith(BookPageSource.OBJ_MARK)
                    && !lineText.startsWith(BookPageSource.TABLE_TAG))) {
                Toast.makeText(activity, activity.getString(StringIds.notaddbm), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            Toast.makeText(activity, activity.getString(StringIds.notext), Toast.LENGTH_SHORT).show();
            return;
        }

        int lineNum = pageLayout.getLineIndex(offset);
        int charCount = countCharsOnLine(pageLayout, lineNum, offset);
        setEpubFragment(offset);
        showBookmarkDialog(activity, getTextInterface(), !activity.ttsMode && !activity.ttsPaused ? StringIds.addbookmark : StringIds.addbookmark6, lineText, lineNum, charCount, activity.hasEmbedFont(), null);
    }

    private void redrawAll() {
        handleEndOfText(true);
    }

    private void speakPendingText() {
        if (!activity.ttsMode || !activity.ttsBackground) {
            return;
        }
        if (currentSentence != null) {
            String sentence = currentSentence;
            // The sentence is cleared before speaking so a redraw cannot queue it twice.
            currentSentence = null;
            sentence = ReaderView.normalizeText(itemsPerPage, sentence);

            // A sentence that normalizes to empty is skipped, and the next step is posted at once.
            if (sentence.length() == 0) {
                isSpeakingNext = false;
                activity.runOnUiThread(autoAdvanceTask);
            } else if (ttsEngine != null) {
                // 0 = TextToSpeech.QUEUE_FLUSH
                ttsEngine.speak(sentence, 0, savedState, SystemClock.uptimeMillis() + "-" + sentence.length());
            }
        } else if (!isSpeakingNext && (lastLineIndex == 2)) {
            // With no pending sentence, speech resumes from the highlighted line and char offset
            // if it is on this page, or else from the page start.
            if (firstVisibleIndex >= charStart) {
                setSpeechPosition(firstVisibleIndex, charOffset);
            } else {
                setSpeechPosition(charStart, 0);
            }
        }
    }
    float currentScale;
    boolean boldEnabled;

    final TextEllipsizer textFormatter;
    protected boolean reflowNeeded;
    Bitmap pageBitmap;
    int columnWidth;
    private Path highlightPath;
    protected boolean autoScroll2;
    int columnGap;
    float contentWidth;
    float contentHeight;
    int pageIndex2;
    static int baseDpi = 160;
    static Typeface serifTypeface;
    static float baseTextSize = 24.0F;
    String chapterName2;
    int columnRemaining;
    private PointF currentPoint;
    static int lineHeading = 2;
    private boolean leftEdge;
    Runnable autoScrollTask;
    int overflowFlags2;
    int displayFlags2;
    // current gesture state, 0 when idle
    int touchState;
    float[] scrollOffsets = new float[3];
    static Typeface boldTypeface;
    int highlightMode;
    static Resources appResources;

    static void showBookmarkDialog(Activity window, BookSource book, int actionLabelRes, String line, int pageIdx, int charPos, boolean isEpub, Runnable callback) {
        // Tabs separate stored bookmarks and the record separator ends the title prefix, so
        // neither may appear in the saved line text.
        String lineText = line.replace('\t', ' ').replace('\u001e', ' ');
        String chapterInfo = null;
        if (line.startsWith(BookPageSource.TABLE_TAG)) {
            int[] coords = parseRangeMarker(line);
            chapterInfo = window.getString(StringIds.table_info) + "(#" + coords[0] + ")";
        }
        if (actionLabelRes == 0) actionLabelRes = StringIds.addbookmark;
        String desc = window.getString(actionLabelRes) + "\n\n- " + window.getString(StringIds.lineno) + " " + pageIdx + "," + charPos + "\n- " + window.getString(StringIds.content) + " " + (chapterInfo != null ? chapterInfo : lineText);
        // Measured before the EPUB note is appended and passed with the warning colour to the
        // styling call.
        int descLen = desc.length();
        if (isEpub) desc = desc + "\n\n" + window.getString(StringIds.notsearch3);
        final String bmKey = "bm-txt-" + AppUtils.uriToPath(book.getUri());
        final SharedPreferences bmPrefs = window.getSharedPreferences("guelga-pref", 0);
        String existing = bmPrefs.getString(bmKey, null);
        final String bookName = book.getTitle();

        NameInputDialog3 dialog = new NameInputDialog3(window, window.getString(StringIds.bookmark), AppUtils.styleDescriptionRange(desc, descLen, window.getResources().getColor(ColorResources.warn_text)), null, null, chapterInfo != null ? window.getString(StringIds.newname) : null, chapterInfo, false) {
            @Override
            public void onNameResult(String value) {
                // Stored form is "name,page,char text", e.g. "intro,3,120 Once upon". An empty
                // name still keeps the leading comma so the fields line up.
                String entry = (value != null && value.length() != 0) ? (value + "," + pageIdx + "," + charPos + " " + lineText) : ("," + pageIdx + "," + charPos + " " + lineText);
                if (bookName != null) entry = bookName + RECORD_SEPARATOR + entry;
                // Merges the new entry into the tab-separated list; with no saved list the entry
                // becomes the whole list.
                String updated = existing != null ? AppUtils.updateRecentList(existing.split("\t"), entry, true) : entry;
                SharedPreferences.Editor prefEditor = bmPrefs.edit();
                prefEditor.putString(bmKey, updated);
                prefEditor.apply();
                if (callback != null) callback.run();
                else Toast.makeText(window, StringIds.bookmarkadded, Toast.LENGTH_SHORT).show();
            }
        };
        dialog.setValidator(new NameInputDialog3.NameValidator() {
            @Override
            public boolean validate(TextView target, String input) {
                // Every name is checked for a space or a comma, and against an existing list.
                if (input != null) {
                    int errMsg;
                    // A space ends the position field and a comma ends the name, so neither may
                    // appear in a name.
                    if (input.indexOf(32) >= 0) {
                        errMsg = StringIds.invalidname5;
                    } else if (input.indexOf(44) >= 0) {
                        errMsg = StringIds.invalidname6;
                    } else {
                        String[] bmLines = existing != null ? existing.split("\t") : new String[0];
                        for (String bmLine : bmLines) {
                            // bookmark name is the part before the first comma, after an optional title prefix
                            String comma = bmLine.substring(0, bmLine.indexOf(','));
                            int sepIdx = comma.indexOf(RECORD_SEPARATOR);
                            // A separator at index 0 is left in place; only a non-empty title
                            // prefix is stripped.
                            if (sepIdx > 0) comma = comma.substring(sepIdx + 1);
                            if (input.equals(comma)) {
                                errMsg = StringIds.invalidname2;
                                target.setText(errMsg);
                                return false;
                            }
                        }
                        return true;
                    }
                    target.setText(errMsg);
                    return false;
                }
                return true;
            }
        });
        dialog.resizeDialog();
    }

    private void restartReading() {
        speakCurrent();
    }

    private boolean startFling(int velocityY) {
        // Flings at or below the displayFlags2 speed are left unhandled, and the caller gets
        // false.
        if (Math.abs(velocityY) <= this.displayFlags2) return false;
        this.autoMode = velocityY;
        this.bookmarkList.clear();
        // When auto scrolling does not start, the touch state goes back to 0, but the fling still
        // counts as handled.
        if (!this.autoScroll(true)) this.touchState = 0;
        return true;
    }

    void resumeTts() {
        if (!hasImage) {
            if (errorState > 0) invalidate();
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateBottomBarMargin(false);
                    ReaderView.this.handleTapAction();
                    updateBottomBarMarginRight(false);
                }
            });
        } else {
            // columnWidth is 2 while the layout is rebuilt and 3 once it succeeds; on failure it
            // stays 2 and errorState becomes 7.
            columnWidth = 2;
            boolean ok = updateLayout();
            if (!ok) {
                errorState = 7;
                invalidate();
            } else {
                int savedLine = activity.savedLine;
                if (savedLine > 0) {
                    charStart = savedLine;
                    activity.savedLine = 0;
                    pageIndex2 = savedLine / linesPerPage;
                    // All cursor, match and highlight markers go back to -1 so nothing from the
                    // old layout is drawn on the restored page.
                    charOffset = columnGap = cursorLine = -1;
                    firstVisibleIndex = highlightEnd = highlightStart = -1;
                    highlightIndex = focusIndex = -1;
                } else {
                    if (chapterName2 == null) {
                        int target = charCountBefore;
                        if (target >= 0) measureLines(target);
                        else paginate();
                    } else {
                        locateText(charCountBefore, chapterName2, false);
                        chapterName2 = null;
                    }
                }
                columnWidth = 3;
                loadState = 3;
                // Error 6 is cleared only after a successful relayout; other error codes stay.
                if (errorState == 6) errorState = 0;
            }
        }
    }

    private void showTtsPausedToast() {
        Toast.makeText(activity, StringIds.ttspaused, Toast.LENGTH_SHORT).show();
    }

    private void scheduleRefresh() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateBottomBarMargin(false);
                ReaderView.this.handleTapAction();
                updateBottomBarMarginRight(false);
                TtsSettingsController ttsState = ReaderView.this.activity.ttsState;
                if (ttsState != null) ttsState.reopenWithSelection(pageIndex2);
            }
        });

        // The task is cleared before posting so it runs once. It goes on the same handler after
        // the bar update, so it runs after that update.
        if (autoScrollTask != null) {
            Runnable saved = autoScrollTask;
            autoScrollTask = null;
            handler.post(saved);
        }
        invalidate();
    }

    private BitmapPool getPageLayout(int quality) {
        // The pool size is taken from clipRect2 only at first creation. A new quality keeps the
        // pool but marks it not in use.
        if (backMap == null) {
            backMap = new BitmapPool(clipRect2.width(), clipRect2.height(), quality);
        } else if (backMap.quality != quality) {
            backMap.quality = quality;
            backMap.inUse = false;
        }
        return backMap;
    }

    private void showTtsStoppedToast() {
        Toast.makeText(activity, StringIds.ttsstop, Toast.LENGTH_SHORT).show();
        SpeechEngine engine = ttsEngine;
        // Only the two caching and cloud engines report quota; other engines show just the stop
        // message.
        if (engine instanceof CloudTtsEngine) {
            ((CloudTtsEngine) engine).showUsedQuotaToast();
        } else if (engine instanceof CachingTtsEngine) {
            ((CachingTtsEngine) engine).showQuotaUsed();
        }
    }

    private static boolean appendCurrencyName(int posIfNJ, char symbol, char ctx) {
        int resId;
        // With no number before it, the symbol adds nothing and the caller's placeholder space
        // stands alone.
        if (posIfNJ < 0) return false;
        if (symbol == 8361 || symbol == 65510) resId = StringIds.won;
        else if (symbol == 165 || symbol == 65509) resId = StringIds.yen;
        else if (symbol == 36 || symbol == 65129 || symbol == 65284) resId = StringIds.dollar;
        else if (symbol == 37) resId = StringIds.percent;
        else if (symbol == 163 || symbol == 65505) resId = StringIds.pound;
        else if (symbol == 162 || symbol == 65504) resId = StringIds.cent;
        else if (symbol == 8364) resId = StringIds.euro;
        else if (symbol == 8378) resId = StringIds.lira;
        else if (symbol == 176) {
            // For a temperature, the unit word goes in front of the number and the degree word
            // after it, e.g. "25" plus C gives the C word, "25", then the degree word.
            if (ctx == 'C') {
                textBuffer.insert(posIfNJ, appResources.getString(StringIds.c2) + " ");
            } else if (ctx == 'F') {
                textBuffer.insert(posIfNJ, appResources.getString(StringIds.f2) + " ");
            }
            textBuffer.append(appResources.getString(StringIds.do2));
            return true;
        } else {
            // An unknown symbol is kept as written and reported as not named.
            textBuffer.append(symbol);
            return false;
        }
        textBuffer.append(appResources.getString(resId));
        return true;
    }

    static Typeface getMonoTypeface(Context ctx) {
        try {
            // The font is loaded once and cached. A failure leaves it null, so the next call tries
            // again.
            if (boldTypeface == null) {
                // Joins the top byte with bits 8 to 23, e.g. 0x01020300 gives 0x01 | 0x0203 =
                // 0x0203.
                int fontCode = (MainActivity.backspaceMode >> 24 & 0xff) | (MainActivity.backspaceMode >> 8 & 0xffff);
                String fontPath = FontSetupActivity.getFontFilePath(fontCode);
                boldTypeface = fontPath == null ? getMonoFont() : Typeface.createFromFile(FontSetupActivity.getFontFile(ctx, fontPath));
            }
        } catch (Throwable th) {
        }
        return boldTypeface;
    }

    private void pauseTtsFlag() {
        activity.onTtsStarted(true);
    }

    private void paginate() {
        charStart = 0;
        // The totalPages >= 4 flag is passed the same way to the start and end lookups.
        int pageStart = pageLayout.startOfChapter(activity.bookMode >= 4);
        if (pageIndex > 0) {
            int chapterEnd = pageLayout.endOfChapter(activity.bookMode >= 4);
            int ref = pageStart;
            // ref follows the first line of the page holding idx. The loop stops at the first line
            // whose index is past pageIndex and keeps that page start.
            for (int idx = pageStart; idx < chapterEnd; idx++) {
                if (idx % linesPerPage == 0) ref = idx;
                if (pageLayout.getLineIndex(idx) <= pageIndex) continue;
                // A page start of 0 is not trusted, so findPageStart is asked instead, and only a
                // positive answer is used.
                if (ref != 0) break;
                int candidate = findPageStart(pageStart, idx);
                if (candidate > 0) ref = candidate;
                break;
            }
            pageStart = ref;
        }
        charStart = pageStart;
        // e.g. a page start of 60 with 20 lines per page gives page 3.
        pageIndex2 = pageStart / linesPerPage;
    }

    static Typeface getSerifTypeface(Context ctx) {
        try {
            // A failed asset load falls back to the basic typeface, which is then cached, so the
            // asset is tried only once.
            if (boldTypeface2 == null) {
                boldTypeface2 = Typeface.createFromAsset(ctx.getAssets(), "fonts/NanumMyeongjo.ttf");
            }
        } catch (Throwable th) {
            boldTypeface2 = basicTypeface;
        }
        return boldTypeface2;
    }

    private void resumeTtsFlag() {
        activity.onTtsStarted(false);
    }

    static String normalizeText(int mode, String text) {
        textBuffer.setLength(0);
        // Digits are '0' to '9' (between '/' and ':'). A currency symbol before a number is held
        // in lastChar and named once the number ends, e.g. "$5" becomes "5" followed by the dollar
        // word.
        char[] chars = text.toCharArray();
        // currency symbol seen before the number it belongs to
        char lastChar = 0;
        // character handled just before the current one
        char lastSignificant = 0;
        // start of the current number in textBuffer, or -1
        int digitRunStart = -1;
        for (int idx = 0; idx < chars.length; idx++) {
            char c = chars[idx];
            if (c > '/' && c < ':') {
                if (digitRunStart < 0) digitRunStart = textBuffer.length();
                textBuffer.append(c);
            } else if (isCurrencySymbol(c)) {
                // With no number yet, the symbol becomes a space and waits for the digits that
                // follow.
                if (digitRunStart < 0) {
                    textBuffer.append(' ');
                    lastChar = c;
                    lastSignificant = ' ';
                    continue;
                }
                appendCurrencyName(digitRunStart, c, c);
                digitRunStart = -1;
            } else {
                // a comma between digits is a thousands separator and is dropped
                if (c == ',' && digitRunStart >= 0 && idx + 1 < chars.length) {
                    char next = chars[idx + 1];
                    if (next > '/' && next < ':') {
                        continue;
                    }
                }
                // The number has ended, so any held currency is named now. Without a number it is
                // dropped.
                if (isCurrencySymbol(lastChar)) {
                    appendCurrencyName(digitRunStart, lastChar, lastChar);
                    lastChar = 0;
                }
                // When speech flag 16384 is set, CJK characters become spaces.
                if ((MainActivity.viewerFlags & 16384) != 0 && BrowserUtils.isCjkCodePoint(c)) {
                    textBuffer.append(' ');
                } else if (c == 8451) {
                    appendCurrencyName(digitRunStart, '°', 'C');
                    digitRunStart = -1;
                    lastSignificant = 'C';
                    continue;
                } else if (c == 8457) {
                    appendCurrencyName(digitRunStart, '°', 'F');
                    lastSignificant = 'F';
                    digitRunStart = -1;
                    continue;
                } else if (c == 186 || c == 176) {
                    int end = idx + 1;
                    if (end >= chars.length) {
                        appendCurrencyName(digitRunStart, '°', '°');
                        digitRunStart = -1;
                        lastSignificant = '°';
                    } else {
                        char next = chars[end];
                        if (next == 'C') {
                            appendCurrencyName(digitRunStart, '°', 'C');
                            digitRunStart = -1;
                            lastSignificant = 'C';
                            idx = end;
                        } else if (next == 'F') {
                            appendCurrencyName(digitRunStart, '°', 'F');
                            digitRunStart = -1;
                            idx = end;
                            lastSignificant = 'F';
                        } else {
                            appendCurrencyName(digitRunStart, '°', '°');
                            digitRunStart = -1;
                            lastSignificant = '°';
                        }
                    }
                    continue;
                } else if (mode != 1 && BrowserUtils.isSeparatorChar(c) && (mode != 2 || !BrowserUtils.isSoftDelimiter(c))) {
                    int end = idx + 1;
                    // A percent sign right after a digit stays as written.
                    if (c == '%' && lastSignificant > '/' && lastSignificant < ':') {
                        textBuffer.append(c);
                        digitRunStart = -1;
                        continue;
                    }
                    boolean decimalPoint = c == '.' && lastSignificant > '/' && lastSignificant < ':';
                    if (decimalPoint || ((c == '+' || c == '-') && end < chars.length)) {
                        // a decimal point or sign stays with the digit after it, otherwise it is dropped
                        if (end < chars.length && chars[end] > '/' && chars[end] < ':') {
                            // The number restarts at the point or sign, so a unit or currency name
                            // is placed from there, e.g. "-5" keeps "-5".
                            digitRunStart = textBuffer.length();
                            textBuffer.append(c);
                            textBuffer.append(chars[end]);
                            lastSignificant = chars[end];
                            idx = end;
                            continue;
                        }
                    } else if (c != '\'') {
                        textBuffer.append(' ');
                    }
                } else {
                    textBuffer.append(c);
                }
                digitRunStart = -1;
            }
            lastSignificant = c;
        }
        // Flushes a currency held before a number that runs to the end of the text.
        if (digitRunStart >= 0 && isCurrencySymbol(lastChar)) {
            appendCurrencyName(digitRunStart, lastChar, lastChar);
        }
        return textBuffer.toString().trim();
    }

    private void locateText(int pageOffset, String text, boolean isSearch) {
        charStart = 0;
        columnGap = -1;
        charOffset = -1;
        cursorLine = -1;
        firstVisibleIndex = -1;
        highlightEnd = -1;
        highlightStart = -1;
        highlightIndex = -1;
        focusIndex = -1;
        String searchPattern = null;
        int[] tableCoords = null;
        if (isSearch) {
            searchPattern = text.toLowerCase();
        } else {
            // Non-search text is either a range marker, which is searched for inside a table
            // image, or a location. A location with a positive table id jumps straight to that
            // table's page.
            tableCoords = parseRangeMarker(text);
            if (tableCoords == null) {
                int[] ids = {-1, -1, -1};
                searchPattern = MyView3.parseTextLocation(text, ids);
                if (ids[0] > 0) {
                    int page = pageLayout.getPageOfChapter(ids[0]);
                    if (page >= 0) {
                        pageIndex = page;
                        paginate();
                    } else {
                        String tableLabel = activity.getString(StringIds.table_info) + "(#" + ids[0] + ")";
                        // This may run off the UI thread, so the dialog is posted to it. Choosing
                        // an entry jumps to that table's page.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String desc = activity.getString(StringIds.bmnotfound) + "\n\n- " + tableLabel;
                                new MessageDialog(activity, activity.getString(StringIds.bookmark), AppUtils.toStyledText(desc), activity.getString(StringIds.ook)) {
                                    @Override
                                    public void onPositive() {
                                        HashMap pageMap = ReaderView.this.pageLayout.getChapterPageMap();
                                        String[] labels = new String[pageMap.size()];
                                        int[] indices = new int[pageMap.size()];
                                        int pos = 0;
                                        for (Integer key : (Set<Integer>) pageMap.keySet()) {
                                            labels[pos] = ReaderView.this.activity.getString(StringIds.table_info) + "(#" + key + ")";
                                            indices[pos] = key;
                                            pos++;
                                        }
                                        new ListDialog(ReaderView.this.activity, ReaderView.this.activity.getString(StringIds.table_info2), labels, -1) {
                                            @Override
                                            public void onChosen() {
                                                ReaderView.this.pageIndex = ReaderView.this.pageLayout.getPageOfChapter(indices[selectedPosition]);
                                                ReaderView.this.paginate();
                                                ReaderView.this.invalidate();
                                            }
                                        }.show();
                                    }
                                }.showDialog();
                            }
                        });
                    }
                    return;
                }
            }
        }
        int start = pageLayout.startOfChapter(this.activity.bookMode >= 4);
        int end = pageLayout.endOfChapter(this.activity.bookMode >= 4);
        StringBuilder accumulated = new StringBuilder();
        int matchPos = -1;
        int ref = start;
        searchLoop:
        for (int idx = start; idx < end; idx++) {
            if (idx % linesPerPage == 0) ref = idx;
            int lineChapter = pageLayout.getLineIndex(idx);
            if (lineChapter == pageIndex) {
                charStart = ref;
                String lineText = pageLayout.getLineText(idx).replace('\t', ' ');
                accumulated.append(lineText);
                // Lines are joined until pageOffset falls inside one. That line becomes the first
                // visible line and the buffer restarts from it. e.g. lines of 10 and 8 with offset
                // 13 give charOffset 8 - (18 - 13) = 3.
                if (firstVisibleIndex < 0 && pageOffset < accumulated.length()) {
                    firstVisibleIndex = idx;
                    charOffset = lineText.length() - (accumulated.length() - pageOffset);
                    accumulated = new StringBuilder(lineText);
                }
                if (firstVisibleIndex >= 0) {
                    cursorLine = idx;
                    if (searchPattern != null) {
                        if (isSearch) {
                            // Search is case-insensitive. Bookmark text must match exactly. Both
                            // begin at charOffset within the first visible line.
                            matchPos = charOffset > 0 ? accumulated.toString().toLowerCase().indexOf(searchPattern, charOffset) : accumulated.toString().toLowerCase().indexOf(searchPattern);
                        } else {
                            matchPos = charOffset > 0 ? accumulated.indexOf(searchPattern, charOffset) : accumulated.indexOf(searchPattern);
                        }
                        if (matchPos >= 0) {
                            // The end of the match in the current line, e.g. a line of 12, buffer
                            // of 30 and a match ending at 25 give 12 - 5 = 7.
                            columnGap = lineText.length() - (accumulated.length() - (matchPos + searchPattern.length()));
                            break searchLoop;
                        }
                        // Retries with trailing characters trimmed before moving to the next line.
                        String trimmed = BrowserUtils.trimTrailing(searchPattern);
                        if (isSearch) {
                            matchPos = charOffset > 0 ? accumulated.toString().toLowerCase().indexOf(trimmed, charOffset) : accumulated.toString().toLowerCase().indexOf(trimmed);
                        } else {
                            matchPos = charOffset > 0 ? accumulated.indexOf(trimmed, charOffset) : accumulated.indexOf(trimmed);
                        }
                        if (matchPos >= 0) {
                            columnGap = lineText.length() - (accumulated.length() - (matchPos + trimmed.length()));
                            break searchLoop;
                        }
                    }
                }
            } else if (lineChapter > pageIndex) {
                // Past the wanted index with no page start found yet, findPageStart is used when
                // positive, otherwise the last page start.
                if (pageIndex > 0 && charStart == 0) {
                    int candidate = findPageStart(start, idx);
                    if (candidate > 0) charStart = candidate;
                    else charStart = ref;
                }
                break;
            }
        }
        this.pageIndex2 = this.charStart / this.linesPerPage;
        if (!isSearch && matchPos < 0) {
            cursorLine = -1;
            firstVisibleIndex = -1;
            if (tableCoords != null) {
                BookPageSource bookSrc = (BookPageSource) textSource;
                TextFlow tableView = bookSrc.getImage(tableCoords[0]);
                if (tableView != null) {
                    if (searchPattern != null) {
                        // A marker with more than two numbers limits the search to that range;
                        // otherwise every match in the table is marked.
                        if (tableCoords.length > 2)
                            tableView.search(searchPattern, tableCoords[1], tableCoords[2], getYellowColor(), false, null);
                        else
                            tableView.searchAll(searchPattern, getYellowColor(), false, null);
                    }
                    return;
                }
            }
            final String pattern = searchPattern;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String desc = activity.getString(StringIds.bmnotfound) + "\n\n- " + pattern;
                    new MessageDialog(activity, activity.getString(StringIds.bookmark), AppUtils.toStyledText(desc), activity.getString(StringIds.ook)) {
                        @Override
                        public void onPositive() {
                            Intent searchIntent = new Intent(ReaderView.this.activity, SearchActivity2.class);
                            searchIntent.putExtra("find-bookmark", true);
                            searchIntent.putExtra("text", pattern);
                            searchIntent.putExtra("file", AppUtils.uriToPath(ReaderView.this.textSource.getUri()));
                            // Passes the missing bookmark in its stored ",page,offset text" form
                            // so the search screen can replace it.
                            searchIntent.putExtra("oldbm", "," + ReaderView.this.pageIndex + "," + pageOffset + " " + pattern);
                            ReaderView.this.activity.startActivity(searchIntent);
                        }
                    }.showDialog();
                }
            });
        }
    }

    private void loadBook(boolean enableTts, String path) {
        try {
            // The old page image is dropped before the new source is selected, so it is never
            // drawn for the new text.
            pageBitmap = null;
            textSource.select(path);
            if (active) {
                AppUtils.showWaitingDialog(activity, new ReaderLoadShowListener(this, enableTts));
            } else if (textSource.getLineCount() == 2 && activity.ttsBackground && highlightMode != 0) {
                AppUtils.runInBackground(this::reloadDocument, activity);
            } else {
                if (activity.ttsBackground) stopTtsFromBackground();
                activity.finish();
            }
        } catch (Exception ex) {
        }
    }
	private float selectionLineHeight;
	int bookmarkIndex;
	private int bottomMargin;

	/**
	 * Finds the first line of the screen page that holds logical line pageIndex and stores it in
	 * charStart. Every selection and highlight marker is reset to -1. The scan stops once more
	 * than maxChars characters of the target line have been counted.
	 */
	private void measureLines(int maxChars) {
		charStart = 0;
		cursorLine = -1;
		focusIndex = -1;
		highlightIndex = -1;
		charOffset = -1;
		highlightEnd = -1;
		highlightStart = -1;
		markEnd = -1;
		markStart = -1;
		int firstLine = pageLayout.startOfChapter(activity.bookMode >= 4);
		int lastLine = pageLayout.endOfChapter(activity.bookMode >= 4);
		int startIdx = firstLine;
		int charCount = 0;
		for (int i = firstLine; i < lastLine; ++i) {
			// startIdx always holds the first line of the current screen page, a multiple of
			// linesPerPage.
			if (i % linesPerPage == 0) {
				startIdx = i;
			}
			int currentLine = pageLayout.getLineIndex(i);
			if (currentLine == pageIndex) {
				charStart = startIdx;
				charCount += pageLayout.getLineText(i).length();
				if (charCount > maxChars) {
					break;
				}
			} else {
				if (currentLine <= pageIndex) {
					continue;
				}
				// The target line never appeared before a later one. The start falls back to
				// findPageStart, or else to the page where the scan stopped.
				if (pageIndex > 0 && charStart == 0) {
					int indexInLine = findPageStart(firstLine, i);
					if (indexInLine > 0) {
						charStart = indexInLine;
					} else {
						charStart = startIdx;
					}
				}
				break;
			}
		}
		pageIndex2 = charStart / linesPerPage;
	}

	/**
	 * Returns false when not even one line fits, i.e. bottomMargin < lineHeight. lineHeight must
	 * be nonzero or the division throws.
	 */
	private boolean updateLayout() {
		float textSize = textPaint.getTextSize();
		int totalLines = pageLayout.getIndexCount();
		linesPerPage = bottomMargin / lineHeight;
		if (linesPerPage == 0) {
			return false;
		}
		// While dragging, two columns of the fitted line count are shown. Example: 25 fitting
		// lines give columnOffset 25 and linesPerPage 50.
		if (isDragging) {
			columnOffset = linesPerPage;
			linesPerPage = columnOffset * 2;
		} else {
			columnOffset = linesPerPage / 2;
		}
		// Ceiling division. Example: 101 lines at 25 per page give 5 pages, and columnIndex, the
		// first line of the last page, is 100.
		pageCount = totalLines / linesPerPage;
		if (totalLines % linesPerPage > 0) {
			pageCount += 1;
		}
		clockText = buildTitle(getClock(), MainActivity.statusBarFlags & 0xff);
		columnIndex = linesPerPage * (pageCount - 1);
		// A negative pageIndex means "open at the last page".
		if (pageIndex < 0) {
			pageIndex = pageLayout.getLineIndex(columnIndex);
		}
		// Spacing beyond 1.2 times the text size, plus the pixels left over after whole lines.
		// Example: 1010 % 40 leaves 10.
		selectionLineHeight = Math.max(0.0F, (lineSpacingMultiplier - 1.2F) * textSize)
				+ (bottomMargin % lineHeight);
		anchorOffset = scrollOffset = getPaddingTop() + getStatusBarPos() + selectionLineHeight * 2 / 5 + textSize;
		return true;
	}

	private int clampCharsPerLine(int maxChars) {
		return Math.max(firstVisibleIndex / linesPerPage, maxChars);
	}

	/**
	 * Walks backwards from idx - 1 and counts the characters of earlier wrapped lines that share
	 * logical line index. Returns 0 at idx 0 or when the previous line belongs to another index.
	 */
	static int countCharsOnLine(TextPaginator pageLayout, int index, int idx) {
		int i = idx - 1;
		int count = 0;
		while (i >= 0 && index == pageLayout.getLineIndex(i)) {
			count += pageLayout.getLineText(i).replace('\t', ' ').length();
			i--;
		}
		return count;
	}

	/**
	 * Reuses the last query only for the same source URI. When isFirst, lineIndex stays 0, so the
	 * passed line is charStart itself.
	 */
	private void openSearch(int order, boolean isFirst) {
		String line;
		int[] lineIndex = new int[1];
		if (isFirst) {
			if (textSource.getUri().toString().equals(SearchActivity.lastPageText)) {
				line = SearchActivity.lastQuery;
			} else {
				line = null;
			}
			if (line == null) {
				line = "";
			}
		} else {
			line = getWordAtTouch(lineIndex);
		}
		Intent intent;
		if (order > 1) {
			intent = new Intent(activity, SearchActivity2.class);
			if (order == 3 && activity.bookMode < 4) {
				intent.putExtra("showfrg", true);
			}
		} else {
			intent = new Intent(activity, SearchActivity.class);
		}
		// CLEAR_TOP reuses a search activity already in the task instead of stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("text", line);
		intent.putExtra("line", charStart + lineIndex[0]);
		intent.putExtra("height", getHeight());
		activity.startActivity(intent);
	}

	/**
	 * Modes 4 and above show book info ellipsized next to the clock. The available width loses
	 * both footer margins and, when bitmapCache exists, its width plus a 5dp gap. Lower modes
	 * return the title unchanged, with null becoming "".
	 */
	private String buildTitle(String title, int position) {
		if (position >= 4) {
			BookSource textSource = this.textSource;
			if (textSource == null) {
				return "";
			}
			String pageText = null;
			if (textSource.getPosition() == 16) {
				if (activity.bookMode < 4) {
					pageText = textSource.getName() + "#" + textSource.getTitle();
				} else {
					pageText = textSource.getName();
				}
			} else {
				if (textSource.getPosition() == 4) {
					pageText = textSource.getTitle();
				} else {
					pageText = textSource.getName();
				}
			}
			if (bitmapCache != null) {
				return textFormatter.ellipsize(title, getMaxSuffix(), pageText, this.viewWidth -
						(footerX * 2 + (AppUtils.dpToPx(activity, 5.0F) + bitmapCache.getWidth())));
			}
			if (bitmapCache == null) {
				return textFormatter.ellipsize(title, getMaxSuffix(), pageText,
						this.viewWidth - footerX * 2);
			}
		} else {
			if (title == null) {
				return "";
			}
		}
		return title;
	}

	boolean indent;

	/**
	 * In mode 4 the label is a percentage truncated to one decimal. Example: page index 2 of 7
	 * gives 3*1000/7 = 428, so "42.8%". The last page and single-line sources always show "100%".
	 */
	private String pageLabel(int pageIndex) {
		if ((MainActivity.statusBarFlags & 0xff) == 4) {
			if (this.textSource.getLineCount() == 1)
				return "100%";
			if (this.pageCount == 0)
				return "0%";
			if (pageIndex + 1 == this.pageCount)
				return "100%";
			else {
				return ((pageIndex + 1) * 1000 / this.pageCount) / 10.0F + "%";
			}
		} else if (this.pageCount == 0) {
			return "-/-";
		} else {
			return (pageIndex + 1) + "/" + this.pageCount;
		}
	}

	/**
	 * The default font depends on serifEnabled when no preference is stored.
	 */
	static String getFontName(Context context) {
		return context
				.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE)
				.getString("font", serifEnabled ? "serif" : "hui");
	}

	/**
	 * Returns the run of characters around idx bounded by characters of the two skip sets. A
	 * separator at idx gives "". idx must be inside text. The length cap counts from the run
	 * start, so a long run may end before idx.
	 */
	static String extractWord(String text, int idx, int maxLength) {
		char charAt = text.charAt(idx);
		if (CharSets.skipCharsPrimary.contains(charAt) || CharSets.fullWidthPunctuation.contains(charAt)) {
			return "";
		}
		int n = text.length();
		for (int i = idx + 1; i < n; i++) {
			charAt = text.charAt(i);
			if (CharSets.skipCharsPrimary.contains(charAt) || CharSets.fullWidthPunctuation.contains(charAt)) {
				n = i;
				break;
			}
		}
		int start = idx - 1;
		while (true) {
			if (start >= 0) {
				charAt = text.charAt(start);
				if (CharSets.skipCharsPrimary.contains(charAt) || CharSets.fullWidthPunctuation.contains(charAt)) {
					start++;
					break;
				}
				start--;
			} else {
				start = 0;
				break;
			}
		}
		return text.substring(start, start + Math.min(n - start, maxLength));
	}

	/**
	 * Clamps a pan so the scaled page cannot leave the view. matrixValues[2] and [5] are the x and
	 * y translation. The page top may not go below bottomPadding, and its bottom may not rise
	 * above the view bottom. Returns false when nothing moves, so no redraw happens.
	 */
	private boolean adjustMatrixBounds(float dx, float dy) {
		this.pageMatrix.getValues(this.matrixValues);
		float scaledWidth = this.contentWidth * this.currentScale;
		float scaledHeight = this.contentHeight * this.currentScale;
		float viewHeight = (this.viewHeight - this.bottomPadding);
		float maxHorizDx = scaledWidth - this.viewWidth;
		float maxVertDy = scaledHeight - viewHeight;
		float newDx = dx;
		float newDy = dy;
		// An axis whose scaled content fits inside the view is pinned: its delta is forced to
		// zero.
		if (scaledWidth <= this.viewWidth) {
			if (scaledHeight <= viewHeight) {
				newDx = 0.0F;
				newDy = 0.0F;
			} else {
				if (this.matrixValues[5] + dy > this.bottomPadding) {
					newDy = this.bottomPadding - this.matrixValues[5];
				} else {
					newDy = dy;
					if (this.matrixValues[5] + dy + maxVertDy < this.bottomPadding) {
						newDy = this.bottomPadding - (this.matrixValues[5] + maxVertDy);
					}
				}
				newDx = 0.0F;
			}
		} else if (scaledHeight <= viewHeight) {
			if (this.matrixValues[2] + dx > 0.0F) {
				newDx = -this.matrixValues[2];
			} else {
				newDx = dx;
				if (this.matrixValues[2] + dx < -maxHorizDx) {
					newDx = -(this.matrixValues[2] + maxHorizDx);
				}
			}
			newDy = 0.0F;
		} else {
			if (this.matrixValues[2] + dx > 0.0F) {
				newDx = -this.matrixValues[2];
			} else {
				newDx = dx;
				if (this.matrixValues[2] + dx < -maxHorizDx) {
					newDx = -(this.matrixValues[2] + maxHorizDx);
				}
			}
			newDy = dy;
			if (this.matrixValues[5] + dy > this.bottomPadding) {
				newDy = this.bottomPadding - this.matrixValues[5];
			} else {
				if (this.matrixValues[5] + dy + maxVertDy < this.bottomPadding) {
					newDy = this.bottomPadding - (this.matrixValues[5] + maxVertDy);
				}
			}
		}
		if (newDx == 0.0F && newDy == 0.0F) {
			return false;
		}
		this.pageMatrix.postTranslate(newDx, newDy);
		invalidate();
		return true;
	}

	FloatPoint dragPoint = new FloatPoint();
	FloatPoint centerPoint = new FloatPoint();
	boolean forward = false;
	static int dragThreshold = 1;
	int dragThreshold2;

	/** Undoes what showMoveHint turned on. */
	static void hideMoveHint(Activity activity) {
		if (activity instanceof TextRecycleViewActivity) {
			((TextRecycleViewActivity) activity).fullscreen = false;
		} else if (activity instanceof TextViewActivity && ((TextViewActivity) activity).textView != null) {
			((TextViewActivity) activity).textView.bottomEdgeSwipe = false;
		}
	}

	static void showMoveHint(final Activity activity, View view, final View playView, final View setupView) {
		if (activity instanceof TextRecycleViewActivity) {
			((TextRecycleViewActivity) activity).fullscreen = true;
		} else if (view instanceof ReaderView) {
			((ReaderView) view).bottomEdgeSwipe = true;
		}
		new MessageDialog(activity, activity.getString(StringIds.moveplay),
				activity.getString(StringIds.moveplay_desc), false, false) {
			@Override
			public void onNegative() {
				playView.setBackgroundResource(DrawableIds.tts_playx);
				setupView.setBackgroundResource(DrawableIds.tts_setupx);
			}

			@Override
			public void onPositive() {
				playView.setBackgroundResource(DrawableIds.tts_play2_m);
				setupView.setBackgroundResource(DrawableIds.tts_setup2_m);
			}
		}.showDialog();
	}

	private boolean shouldShowHint() {
		return TextViewView.counter == 2
				&& (!this.activity.fromLauncher || MainActivity.launchMode < 0);
	}

	private void hideControls() {
		if (this.activity.menuButton != null) {
			this.activity.menuButton.setVisibility(View.GONE);
		}
		if (this.activity.menuButton2 != null) {
			this.activity.menuButton2.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignores indices outside the layout, including a negative "not found" result.
	 */
	private void restoreSavedPosition() {
		int savedPosition = findAdjacentIndex(true);
		if (savedPosition >= 0 && savedPosition < pageLayout.getIndexCount()) {
			this.charStart = savedPosition;
			this.pageIndex2 = charStart / linesPerPage;
			this.pageIndex = pageLayout.getLineIndex(savedPosition);
		}
	}

	private void resetLayout() {
		resetCorners();
		updateFoldGeometry();
	}
	float dragOffset;

	static void loadFonts(Activity activity, boolean fontEnabled) {
		if (!serifEnabled) {
			getSerifTypeface(activity);
		} else {
			getSerifFont();
			getMonoFont();
		}
		if (fontEnabled)
			getMonoTypeface(activity);
	}

	/**
	 * Fits the bitmap inside the view below bottomPadding and centres it. Example: view 1080x1920,
	 * bottomPadding 100, bitmap 540x1200. widthRatio is 2 and heightRatio is 1820/1200, about
	 * 1.517, so fitScale is about 1.517. Content is then about 819x1820 and is placed at x of
	 * about 130, y 100.
	 */
	final void setBitmap(Bitmap bitmap) {
		bottomPadding = getStatusBarPos() + AppUtils.dpToPx(activity, 5.0F);
		float widthRatio = this.viewWidth * 1.0f / bitmap.getWidth();
		float heightRatio = (this.viewHeight - bottomPadding) * 1.0f / bitmap.getHeight();
		float fitScale = Math.min(widthRatio, heightRatio);
		this.pageMatrix.setScale(fitScale, fitScale);
		contentWidth = bitmap.getWidth() * fitScale;
		contentHeight = bitmap.getHeight() * fitScale;
		this.fitScale = fitScale;
		this.dragOffset = fitScale;
		this.currentScale = 1.0f;
		// Maximum zoom relative to the fit, the point where the other side also fills the view. It
		// is 2/1.517, about 1.32, in the example above. currentScale stays in [1, charSpacing].
		this.charSpacing = Math.max(widthRatio, heightRatio) / fitScale;
		float f2 = (this.viewWidth - contentWidth) / 2.0f;
		float f3 = (((this.viewHeight - bottomPadding) - contentHeight) / 2.0f) + bottomPadding;
		this.pageMatrix.postTranslate(f2, f3);
		this.pageBitmap = bitmap;
		if (this.scaleDetector == null) {
			this.scaleDetector = new ScaleGestureDetector(this.activity, new ScaleGestureDetector.OnScaleGestureListener() {

				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					touchState = 9;
					float f4 = detector.getScaleFactor();
					float previousScale = currentScale;
					if (previousScale == f4)
						return false;
					float f6;
					// The applied factor f6 is recomputed after clamping, so pageMatrix always
					// agrees with currentScale.
					currentScale = previousScale * f4;
					if (currentScale > charSpacing) {
						currentScale = charSpacing;
						f6 = charSpacing / previousScale;
					} else {
						if (currentScale < 1.0f) {
							currentScale = 1.0f;
							f6 = 1.0f / previousScale;
						} else {
							f6 = f4;
						}
					}
					pageMatrix.postScale(f6, f6, detector.getFocusX(), detector.getFocusY());
					if (clampMatrix())
						invalidate();
					return true;
				}

				@Override
				public boolean onScaleBegin(ScaleGestureDetector detector) {
					touchState = 9;
					return true;
				}

				@Override
				public void onScaleEnd(ScaleGestureDetector detector) {
					touchState = 10;
				}
			});
		}
	}

	/**
	 * The scaled background is decoded once and reused unless forceReload is set or the bitmap was
	 * recycled.
	 */
	void loadBackground(int drawableId, boolean forceReload) {
		Resources resources = getResources();
		if (forceReload || backgroundBitmap == null || backgroundBitmap.isRecycled()) {
			backgroundBitmap = BitmapFactory.decodeResource(resources, drawableId);
			backgroundBitmap = BrowserUtils.scaleBitmap(backgroundBitmap, backgroundBitmap.getWidth(),
					backgroundBitmap.getHeight(), this.viewWidth, this.viewHeight);
		}
		setBackground(new BitmapDrawable(resources, backgroundBitmap));
	}

	private Path buildTopPath() {
		clipPath.reset();
		clipPath.moveTo(cornerA.x, cornerA.y);
		clipPath.lineTo(cornerB.x, cornerB.y);
		clipPath.lineTo(bottomPoint.x, bottomPoint.y);
		clipPath.lineTo(cornerD.x, cornerD.y);
		clipPath.lineTo(cornerA.x, cornerA.y);
		return clipPath;
	}

	/**
	 * The first 6 characters are a prefix and are skipped. A shorter string throws. On a failed
	 * load the fallback font is used and "" is returned. The toast is posted to the UI thread
	 * because this may run elsewhere.
	 */
	static String loadCustomFont(final Activity activity, String str) {
		String substring = str.substring(6);
		if (substring == null || substring.length() <= 0 || substring.equals("null")) {
			boldTypeface3 = TextViewView.resolveFont(activity);
		} else {
			try {
				boldTypeface3 = null;
				boldTypeface3 = Typeface.createFromFile(substring);
			} catch (Exception e) {
				activity.runOnUiThread(() -> {
					showNoCustomToast(activity);

				});
				boldTypeface3 = TextViewView.resolveFont(activity);
				substring = "";
			}
		}
		return substring;
	}

	float bottomPadding;
	float charSpacing;

	private void resetCorners() {
		if (forward) {
			dragPoint.x = 20.0F;
		} else
			dragPoint.x = this.viewWidth;

		cornerA.set(20.0F,
				0.0F);
		cornerB.set(this.viewWidth, getHeight());
		bottomPoint.set(this.viewWidth, 0.0F);
		cornerD.set(0.0F, 0.0F);
		centerRegion.set(0.0F, 0.0F);
		centerPoint.set(0.0F, 0.0F);
	}

	private Path buildBottomPath() {
		rightPath.reset();
		rightPath.moveTo(cornerA.x, cornerA.y);
		rightPath.lineTo(cornerD.x, cornerD.y);
		rightPath.lineTo(centerRegion.x, centerRegion.y);
		rightPath.lineTo(centerPoint.x, centerPoint.y);
		rightPath.lineTo(cornerA.x, cornerA.y);
		return rightPath;
	}

	/**
	 * The shared paint is created once and reconfigured on every call. A skew of -0.25 slants the
	 * text.
	 */
	static void initTextPaint(Context context) {
		if (defaultPaint == null)
			defaultPaint = new Paint();
		defaultPaint.setTextSize(AppUtils.dpToPx(context, 14.0F));
		defaultPaint.setTypeface(MainActivity.textTypeface);
		defaultPaint.setTextSkewX(-0.25F);
		defaultPaint.setAntiAlias(true);
	}
	private Path backIconAreaPath;

	/**
	 * With none of these flags set, the area runs from clipRect.right to the right edge of the
	 * view. Otherwise it extends a full view width past clipRect.right.
	 */
	private Path buildSidePath() {
		backIconAreaPath.reset();
		if ((MainActivity.askFlags & 0x8000) == 0
				&& (MainActivity.askFlags & 0x400) == 0
				&& (MainActivity.askFlags & 0x800) == 0
				&& (MainActivity.askFlags & 0x1000) == 0) {
			backIconAreaPath.moveTo(this.clipRect.right, 0.0F);
			backIconAreaPath.lineTo(this.viewWidth, 0.0F);
			backIconAreaPath.lineTo(this.viewWidth, this.viewHeight);
		} else {
			backIconAreaPath.moveTo(this.clipRect.right, 0.0F);
			backIconAreaPath.lineTo(this.clipRect.right + this.viewWidth, 0.0F);
			backIconAreaPath.lineTo(this.clipRect.right + this.viewWidth, this.viewHeight);
		}
		backIconAreaPath.lineTo(this.clipRect.right, this.viewHeight);
		backIconAreaPath.lineTo(this.clipRect.right, 0.0F);
		return backIconAreaPath;
	}

	/**
	 * The fast-skip zone decides which half of the screen means forward. Zone 1 is always forward,
	 * 2 is the lower half, 4 the upper, 0 the right and 3 the left. Any other zone uses the right
	 * half.
	 */
	private void showFastSkip() {
		this.touchState = 8;
		if (MainActivity.oneWayMode == 1) {
			this.autoScroll = true;
		} else {
			if (MainActivity.oneWayMode == 2) {
				this.autoScroll = this.currentPoint.y > this.viewHeight / 2;
			} else {
				if (MainActivity.oneWayMode == 4) {
					this.autoScroll = this.currentPoint.y < this.viewHeight / 2;
				} else {
					if (MainActivity.oneWayMode == 0) {
						this.autoScroll = this.currentPoint.x > this.viewWidth / 2;
					} else {
						if (MainActivity.oneWayMode == 3) {
							this.autoScroll = this.currentPoint.x < this.viewWidth / 2;
						} else {
							this.autoScroll = this.currentPoint.x > this.viewWidth / 2;
						}
					}
				}
			}
		}
		if (this.arrowImage == null) {
			this.arrowImage = (ImageView) this.activity.findViewById(ViewIds.fastskip);
		}
		this.arrowImage.setVisibility(View.VISIBLE);
		if (this.autoScroll) {
			if ((MainActivity.themeFlags & 0xff00) == 0x100) {
				this.arrowImage.setImageBitmap(IconBitmapCache.getGreyscaleIcon(this.activity));
			} else {
				this.arrowImage.setImageBitmap(ResourceBitmaps.getFastSkipIcon(this.activity));
			}
		} else {
			if ((MainActivity.themeFlags & 0xff00) == 0x100) {
				this.arrowImage.setImageBitmap(IconBitmapCache.getMirroredIcon(this.activity));
			} else {
				this.arrowImage.setImageBitmap(ResourceBitmaps.getMirroredFastSkipIcon(this.activity));
			}
		}
		if (this.clickRunnable == null) {
			this.clickRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(150L);
					}
					catch (Exception e) {}
				}
			};
		}
		if (this.longPressRunnable == null) {
			this.longPressRunnable = new Runnable() {
				@Override
				public void run() {
					if (pageLayout.getIndexCount() == 0) {
						return;
					}
					// Moves exactly one screen page from pageIndex2. An empty layout is ignored.
					ReaderView.this.gotoPage(ReaderView.this.autoScroll ? ReaderView.this.pageIndex2 + 1 : ReaderView.this.pageIndex2 - 1, false, false, true);
				}
			};
		}
	}

	/**
	 * The old pool is always released first. With page sound disabled, soundPool therefore stays
	 * null.
	 */
	static void initSound(Context context) {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		if (!MainActivity.aniSound) return;
		String pageAnimType = PrefActivity.animTypeName(MainActivity.askFlags);
		if (soundPool == null) {
			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int n, int n2) {
					ReaderView.soundId = n;
				}
			});
		}
		// Stays 0 until the load listener reports the sample id. Animation types other than those
		// below load nothing.
		soundId = 0;
		if ("curl".equals(pageAnimType) || "curl2".equals(pageAnimType)) {
			soundPool.load(context, TransitionRes.flip, 1);
		} else {
			if ("slide".equals(pageAnimType)) {
				soundPool.load(context, TransitionRes.slide, 1);
			} else {
				if (!"push".equals(pageAnimType)) {
					return;
				}
				soundPool.load(context, TransitionRes.door, 1);
			}
		}
	}

	/**
	 * All sizes are device-independent units converted to pixels with density. dragThreshold2 is
	 * twice columnRemaining, i.e. 10 units.
	 */
	private void loadDimens() {
		activity = (TextViewActivity) getContext();
		bookmarkPrefix = activity.getString(StringIds.surpressimage);
		highlightFrom = (int) (30 * TextViewActivity.density);
		columnRemaining = (int) (5 * TextViewActivity.density);
		dragThreshold2 = 2 * columnRemaining;
		footerX = (int) (3 * TextViewActivity.density);
		footerY = (int) (2 * TextViewActivity.density);
		boldPaint.setTextSize(13 * TextViewActivity.density);
		textFormatter.setPaint(activity, boldPaint);
		baseTextSize = 8 * TextViewActivity.density;
		bookmarkIndex = (int) (10 * TextViewActivity.density);
		displayFlags2 = bookmarkIndex * 5;
	}

	/**
	 * A negative window brightness means the window follows the system level, so that level is
	 * read instead. The sum is clamped to 1..100, e.g. 95 + 10 gives 100.
	 */
	private void adjustBrightness(int n) {
		int n2 = (int) (window.getAttributes().screenBrightness * 100.0F);
		if (n2 < 0) {
			n2 = (int) (AppUtils.getScreenBrightnessLevel(this.activity) * 100.0F);
		}
		int min = Math.min(100, Math.max(1, n2 + n));
		MainActivity.lastTab = AppUtils.setWindowBrightnessLevel(this.window, min, false);
		Toast.makeText(this.activity, this.activity.getString(StringIds.bright) + " " + MainActivity.lastTab, Toast.LENGTH_SHORT).show();
	}
	Matrix pageMatrix;
	String currentText;
	String[] pageTexts;
	int markStart = -1;
	int markEnd = -1;
	static Typeface sMainTypeface;
	static Typeface sAltTypeface;
	static Typeface sExtraTypeface;
	static Resources sResources;
	static int sMode;
	static HashMap sCache = new HashMap<>();
	static int sSpacing = 1;
	static int sMargin = 3;
	Runnable pendingRunnable;
	float mPageScrollOffset;
	private float mSavedScrollOffset;
	int lineIndex;
	private String mStatusText;
	private int mAnimationStep;
	String filePath;
	float minScale;
	boolean mLayoutPrepared;
	private boolean mDragging;
	private int mPendingLine;
	String encoding;
	String titleText;
	int marginTop;
	String clockText;
	private int mContentTop;
	int marginBottom;
	private String mLastText;
	private int mContentBottom;
	int marginLeft;
	int marginRight;
	BitmapPool currentMap;
	boolean scrollEnabled;
	private final Paint mOverlayPaint = new Paint();
	ArrayList mLines;
	PointF mGeometryPoint;
	long lastTouchTime;
	private AnimationHandler animationHandler;

	private void stepAnimation()
	{
		if (!this.animating)
			return;

		if (this.forward)
			this.dragPoint.x += scrollOffset;
		else
			this.dragPoint.x += -1 * (scrollOffset);

		updateFoldGeometry();

		// The turn ends once corner A leaves [1, viewWidth - 1]. A forward turn adds scrollOffset
		// to the drag x, so corner A (viewWidth - drag x) walks from viewWidth - 20 down toward 0.
		// A backward turn starts at corner A = 0 and walks up.
		if (this.cornerA.x < 1 || this.cornerA.x > (this.viewWidth - 1))
		{ // animation end
			this.mSavedScrollOffset = this.mPageScrollOffset;
			if (forward)
			{
				// Only a forward turn advances here. A backward turn already moved to its target
				// line in prepareTurn.
				restoreSavedPosition();
				// The buffers swap only when both exist. The released buffer is marked not in use
				// so drawCachedPage renders it again before reuse.
				if (currentMap != null && backMap != null)
				{
					BitmapPool tmp = this.currentMap;
					this.currentMap = this.backMap;
					this.backMap = tmp;
					this.backMap.inUse = false;
				}
			}

			resetCorners();
			updateFoldGeometry();

			this.animating = false;
			this.mDragging = false;

			this.touchState = 0;
		}
		else
		{ // update the animation
			this.animationHandler.scheduleStep();
		}

		// Highlights are cleared on every step, not just the last, so search marks vanish as soon
		// as a page turn starts.
		this.cursorLine = -1;
		this.firstVisibleIndex = -1;
		this.highlightEnd = this.highlightStart = -1;
		this.highlightIndex = this.focusIndex = -1;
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
		touchState = 0;
		arrowImage.setVisibility(View.GONE);

		if (activity.ttsPaused)
		{
			activity.pauseOrResumeTts(1);
		}
		else
		{
			if (activity.slideShow && activity.slidePaused)
			{
				if (pageIndex2 >= (pageCount - 1))
				{
					activity.slideShow = false;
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
			this.dragPoint.x = this.viewWidth;
		}
		else
		{
			// A forward turn starts 20 px from the left, so corner A begins 20 px inside the right
			// edge.
			this.dragPoint.x = 20;
		}
		this.dragPoint.y = 20f;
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
			this.clipRect.left = -this.viewWidth;
			this.clipRect.right = 0;
			if ((MainActivity.askFlags & 0x4000) != 0
					|| (MainActivity.askFlags & 0x80) != 0
					|| (MainActivity.askFlags & 0x100) != 0
					|| (MainActivity.askFlags & 0x200) != 0
					|| (MainActivity.askFlags & 0x8000) != 0
					|| (MainActivity.askFlags & 0x400) != 0
					|| (MainActivity.askFlags & 0x800) != 0
					|| (MainActivity.askFlags & 0x1000) != 0)
			{
				this.clipRect2.left = 0;
				this.clipRect2.right = this.viewWidth;
			}
		}
		else
		{
			this.clipRect.left = 0;
			this.clipRect.right = this.viewWidth;
			if ((MainActivity.askFlags & 0x4000) != 0
					|| (MainActivity.askFlags & 0x80) != 0
					|| (MainActivity.askFlags & 0x100) != 0
					|| (MainActivity.askFlags & 0x200) != 0)
			{
				this.clipRect2.left = 0;
				this.clipRect2.right = this.viewWidth;
			}
			else if ((MainActivity.askFlags & 0x8000) != 0
					|| (MainActivity.askFlags & 0x400) != 0
					|| (MainActivity.askFlags & 0x800) != 0
					|| (MainActivity.askFlags & 0x1000) != 0)
			{
				// For these effects the incoming page is laid out one view width to the right, to
				// slide in.
				this.clipRect2.left = this.viewWidth;
				this.clipRect2.right = this.viewWidth * 2;
			}
		}
		this.clipRect.top = 0;
		this.clipRect.bottom = this.viewHeight;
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
		if (s.length() > 0 && s.charAt(0) == BookPageSource.MARK_CHAR)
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
						this.highlightStart = 0;
						if (forward)
						{
							this.focusIndex = start;
							start += imgIndexData[2];
						}
						else
						{
							this.focusIndex = start - imgIndexData[2];
						}
						this.highlightIndex = start;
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
			this.highlightStart = index;
			this.cursorLine = start;
			this.highlightIndex = this.focusIndex = start;
			this.highlightEnd = this.columnGap = index + word.length();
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
			this.highlightStart = index;
			this.cursorLine = endLine;
			// The end column is relative to endLine. For "hello wor" + "ld" and word "world":
			// joinAt 9, index 6, so columnGap = 6 + 5 - 9 = 2.
			this.highlightEnd = this.columnGap = index + word.length() - joinAt;
			this.focusIndex = start;
			this.highlightIndex = endLine;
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
		background.setBounds(clipRect);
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
		float exceedsWidthBy = _width - this.viewWidth;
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
		float exceedsHightBy = _height - (this.viewHeight - bottomPadding);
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
		background.setBounds(clipRect2);
		background.draw(canvas);
		int offset, index;
		boolean clearPrevious;
		if (forward)
		{
			if (((MainActivity.askFlags & 0x8000) != 0)
					|| (MainActivity.askFlags & 0x400) != 0
					|| (MainActivity.askFlags & 0x800) != 0
					|| (MainActivity.askFlags & 0x1000) != 0)
			{
				index = findAdjacentIndex(true);
				// Sliding effects draw the adjacent page shifted by the main clip's right edge.
				offset = this.clipRect.right + getPaddingLeft();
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
			if (((MainActivity.askFlags & 0x8000) != 0)
					|| (MainActivity.askFlags & 0x400) != 0
					|| (MainActivity.askFlags & 0x800) != 0
					|| (MainActivity.askFlags & 0x1000) != 0)
			{
				index = charStart;
				offset = this.clipRect.right + getPaddingLeft();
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
		final BitmapPool nextMap = getPageLayout(index);
		// The page is drawn into its offscreen bitmap only once. Later frames reuse it until
		// stepAnimation releases the buffer.
		if (!nextMap.inUse)
		{
			Drawable background = this.getBackground();
			background.setBounds(clipRect);
			nextMap.canvas.save();
			background.draw(nextMap.canvas);
			drawLines(nextMap.canvas, index, false, getPaddingLeft(), !forward);
			nextMap.canvas.restore();
			nextMap.inUse = true;
		}
		canvas.save();
		canvas.clipPath(buildTopPath());
		canvas.drawBitmap(nextMap.bitmap, null, clipRect, null);
		canvas.restore();
	}

	/**
	 *
	 * @param engine  active TTS engine
	 * @param utteranceId     utterance id
	 * @param status  error code
	 * @return debug message (error code, id, engine, voice)
	 */
	static String buildErrorText(SpeechEngine engine, String utteranceId, int status, Context context)
	{
		long currMillis = SystemClock.uptimeMillis();
		StringBuilder sb = new StringBuilder();
		sb.append("code:").append(status).append("\n");
		// Uptime is appended so repeated reports for the same utterance id differ.
		sb.append("id:").append(utteranceId).append("-").append(currMillis).append("\n");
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
		if (lineText.length() <= 1 || lineText.charAt(0) != BookPageSource.MARK_CHAR)
			return null;
		final char ch = lineText.charAt(1);
		if (ch == BookPageSource.IMAGE_CODE_CHAR || ch == BookPageSource.TABLE_CODE_CHAR)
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
		this.cornerA.x = this.viewWidth - this.dragPoint.x;
		this.cornerA.y = this.viewHeight;

		this.cornerD.x = 0;
		this.cornerD.y = 0;
		// Past half width, D sits on the right edge. With height 1920 and A.x 1060, D.y = 1920 -
		// 20 * 1920 / 1060, about 1883.8. Otherwise D lies on the top edge at twice A.x.
		if (this.cornerA.x > this.viewWidth / 2)
		{
			this.cornerD.x = this.viewWidth;
			this.cornerD.y = this.viewHeight - (this.viewWidth - this.cornerA.x) * this.viewHeight / this.cornerA.x;
		}
		else
		{
			this.cornerD.x = 2.0f * this.cornerA.x;
		}
		double radians = 2.0 * Math.atan((this.viewHeight - this.cornerD.y) / (this.cornerD.x + this.dragPoint.x - this.viewWidth));
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		this.center.x = (float) (this.viewWidth - this.dragPoint.x + this.dragPoint.x * cos);
		this.center.y = (float)(this.viewHeight - this.dragPoint.x * sin);
		if (this.cornerA.x > this.viewWidth / 2)
		{
			this.centerRegion.x = this.cornerD.x;
			this.centerRegion.y = this.cornerD.y;
		}
		else
		{
			this.centerRegion.x = (float) (this.cornerD.x + cos * (this.viewWidth - this.cornerD.x));
			this.centerRegion.y = (float) - (sin * (this.viewWidth - this.cornerD.x));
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
		if (lineText.length() <= 1 || lineText.charAt(0) != BookPageSource.MARK_CHAR)
		{
			return null;
		}
		if (lineText.charAt(1) != BookPageSource.TABLE_CODE_CHAR)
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
    static int columnCount = 3;
    static long animDuration = 800L;
    float textTop;
    int chapterIndex;
    boolean restoreScroll;
    boolean displayed;
    boolean pageTurning;
    boolean fullScreen;
    protected boolean dirty;
    protected boolean zoomLocked;
    boolean scrolling;
    int scrollState;
    boolean textReady;
    int loadState;
    long lastSwipeTime;
    String statusText;
    int savedFirstLine;
    private int clipLeft;
    private int clipTop;
    int savedPosition;
    private int clipRight;
    int selectionStartLine;
    int selectionStartChar;
    int selectionEndLine;
    int selectionEndChar;
    private final Paint overlayPaint = new Paint();
    /**
     * -1 in these four fields means no highlight.
     */
    int highlightStartLine = -1;
    int highlightStartChar = -1;
    int highlightEndLine = -1;
    int highlightEndChar = -1;
    LinePosition startPosition = new LinePosition();
    LinePosition endPosition = new LinePosition();

    /** A place in the laid-out text. */
    static class LinePosition {
    }
    int jumpState;
    private final Runnable tickRunnable;
    int scrollDelta;

    /**
     * Edits the current file or opens a search for it. Action 8 means search, seeded with the
     * touched word unless started from the menu. Any other action means edit. Only "file" URIs
     * backed by a TextDocument get that far; every other source only shows a warning.
     */
    void startEdit(boolean fromMenu, int action) {
        Uri uri = getTextInterface().getUri();
        if (!"file".equals(uri.getScheme())) {
            new MessageDialog(activity, activity.getString(StringIds.warning),
                    activity.getString(StringIds.edittext_unsupport1), false, false).showDialog();
            return;
        }
        BookSource source = textSource;
        if (source instanceof TextDocument) {
            TextDocument localSource = (TextDocument) source;
            // The restricted check applies to action 6 alone.
            if (localSource.hasTempFile() && action == 6) {
                CharSets.showEditWarning(activity);
                return;
            }
            if (localSource.isTempEnabled()) {
                new MessageDialog(activity, activity.getString(StringIds.warning),
                        activity.getString(StringIds.edittext_unsupport2), false, false).showDialog();
                return;
            }
            String path = uri.getPath();
            File file = new File(path);
            // When the file needs a storage grant, the work is deferred to the callback. The
            // return below keeps it from also running now.
            if (StorageHelper2.isInsideMountedPath(file)) {
                StorageHelper2.checkWritePermission(file, activity, action, new StorageHelper2.PathCallback() {
                    @Override
                    public void onUriGranted(Uri grantedUri, String name) {
                        if (action == 8) {
                            String word = !fromMenu ? getWordAtTouch(null) : null;
                            openReplaceText(word, false);
                        } else {
                            openEditor(fromMenu, file);
                        }
                    }

                    @Override
                    public void onNeedAccess(String target) {
                        new PermissionGuide(ReaderView.this.activity, StringIds.info) {
                            @Override
                            public void onCancelled() {
                                // The guide is shown on the negative button only when the dialog's
                                // check box was ticked.
                                if (adShown) {
                                    StorageHelper2.openGuide(ReaderView.this.activity);
                                }
                            }

                            @Override
                            public void onConfirmed() {
                                // Tree access is requested with code 43 for the search action and
                                // 42 for editing. The result handler tells the two apart by these
                                // codes.
                                StorageHelper2.requestTreeAccess(ReaderView.this.activity,
                                        StorageHelper2.pathToTreeUri(target), action == 8 ? 43 : 42);
                            }
                        }.updateLayout();
                    }
                });
                return;
            }
            if (action == 8) {
                openReplaceText(!fromMenu ? getWordAtTouch(null) : null, false);
            } else {
                openEditor(fromMenu, file);
            }
            return;
        }
        new MessageDialog(activity, activity.getString(StringIds.warning),
                activity.getString(StringIds.editwarn2), false, false).showDialog();
    }

    /**
     * Shows the reading action menu. labels and icons are parallel arrays, so every branch must
     * keep them the same length and order. ReaderChoiceDialog receives them together with the same
     * imageBook, withMenu and editable flags.
     */
    void showActionMenu(boolean withMenu) {
        if (panelShown) {
            panelShown = false;
            hidePanel();
        }
        Resources resources = activity.getResources();
        String extension = AppUtils.getExtension(textSource.getName());
        boolean imageBook = textSource.getLineCount() == 1;
        // Files with the "met" extension are never offered editing, even when their type is
        // otherwise editable.
        boolean editable = AppUtils.isPlainTextExtension(extension) && !"met".equals(extension);
        Bitmap[] icons;
        String[] labels;
        // Type 1 sources shown in a view mode below 4 get the reduced set, with no character-level
        // selection or speech.
        if (imageBook && activity.bookMode < 4) {
            boolean epub = activity.isBook;
            // withMenu decides the last entry: "show menu" when true, "info" otherwise.
            if (withMenu) {
                if (!epub) {
                    labels = new String[]{activity.getString(StringIds.selectact2), activity.getString(StringIds.slide),
                            activity.getString(StringIds.showmenu)};
                    icons = new Bitmap[]{ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getSlideshowIcon(resources), ResourceBitmaps.getMenuIcon(resources)};
                } else {
                    labels = new String[]{activity.getString(StringIds.selectact2), activity.getString(StringIds.slide),
                            activity.getString(StringIds.epuballopen), activity.getString(StringIds.showmenu)};
                    icons = new Bitmap[]{ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getSlideshowIcon(resources), ResourceBitmaps.getEpubResIcon(resources),
                            ResourceBitmaps.getMenuIcon(resources)};
                }
            } else if (!epub) {
                labels = new String[]{activity.getString(StringIds.selectact2), activity.getString(StringIds.slide),
                        activity.getString(StringIds.info)};
                icons = new Bitmap[]{ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getSlideshowIcon(resources), ResourceBitmaps.getInfoIcon(resources)};
            } else {
                labels = new String[]{activity.getString(StringIds.selectact2), activity.getString(StringIds.slide),
                        activity.getString(StringIds.epuballopen), activity.getString(StringIds.info)};
                icons = new Bitmap[]{ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getSlideshowIcon(resources), ResourceBitmaps.getEpubResIcon(resources),
                        ResourceBitmaps.getInfoIcon(resources)};
            }
        } else if (withMenu) {
            if (editable) {
                labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                        activity.getString(StringIds.selectact3), activity.getString(StringIds.tts),
                        activity.getString(StringIds.slide), activity.getString(StringIds.edittext2),
                        activity.getString(StringIds.showmenu)};
                icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getTextSearchIcon(resources),
                        ResourceBitmaps.getTtsIcon(resources), ResourceBitmaps.getSlideshowIcon(resources), ResourceBitmaps.getEditIcon(resources), ResourceBitmaps.getMenuIcon(resources)};
            } else if (activity.isBook) {
                labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                        activity.getString(StringIds.selectact3), activity.getString(StringIds.tts),
                        activity.getString(StringIds.slide),
                        activity.getString(activity.bookMode < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),
                        activity.getString(StringIds.showmenu)};
                icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getTextSearchIcon(resources),
                        ResourceBitmaps.getTtsIcon(resources), ResourceBitmaps.getSlideshowIcon(resources), ResourceBitmaps.getEpubResIcon(resources), ResourceBitmaps.getMenuIcon(resources)};
            } else {
                labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                        activity.getString(StringIds.selectact3), activity.getString(StringIds.tts),
                        activity.getString(StringIds.slide), activity.getString(StringIds.showmenu)};
                icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getTextSearchIcon(resources),
                        ResourceBitmaps.getTtsIcon(resources), ResourceBitmaps.getSlideshowIcon(resources), ResourceBitmaps.getMenuIcon(resources)};
            }
        } else if (editable) {
            labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                    activity.getString(StringIds.selectact3), activity.getString(StringIds.tts),
                    activity.getString(StringIds.slide), activity.getString(StringIds.edittext2),
                    activity.getString(StringIds.info)};
            icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getTextSearchIcon(resources),
                    ResourceBitmaps.getTtsIcon(resources), ResourceBitmaps.getSlideshowIcon(resources), ResourceBitmaps.getEditIcon(resources), ResourceBitmaps.getInfoIcon(resources)};
        } else if (activity.isBook) {
            labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                    activity.getString(StringIds.selectact3), activity.getString(StringIds.tts),
                    activity.getString(StringIds.slide),
                    activity.getString(activity.bookMode < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),
                    activity.getString(StringIds.info)};
            icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getTextSearchIcon(resources),
                    ResourceBitmaps.getTtsIcon(resources), ResourceBitmaps.getSlideshowIcon(resources), ResourceBitmaps.getEpubResIcon(resources), ResourceBitmaps.getInfoIcon(resources)};
        } else {
            labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                    activity.getString(StringIds.selectact3), activity.getString(StringIds.tts),
                    activity.getString(StringIds.slide), activity.getString(StringIds.info)};
            icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getTextSearchIcon(resources),
                    ResourceBitmaps.getTtsIcon(resources), ResourceBitmaps.getSlideshowIcon(resources), ResourceBitmaps.getInfoIcon(resources)};
        }
        new ReaderChoiceDialog(this, activity, activity.getString(StringIds.selectact), labels, icons, imageBook,
                withMenu, editable).show();
    }

    /**
     * Shows the display settings menu. It is built like showActionMenu, with the same
     * parallel-array rule for labels and icons. The EPUB branches below carry no charset entry.
     */
    void showSettingsMenu(boolean withMenu) {
        if (panelShown) {
            panelShown = false;
            hidePanel();
        }
        Resources resources = activity.getResources();
        String extension = AppUtils.getExtension(textSource.getName());
        boolean imageBook = textSource.getLineCount() == 1;
        boolean editable = AppUtils.isPlainTextExtension(extension) && !"met".equals(extension);
        Bitmap[] icons;
        String[] labels;
        if (imageBook && activity.bookMode < 4) {
            boolean epub = activity.isBook;
            if (withMenu) {
                if (!epub) {
                    labels = new String[]{activity.getString(StringIds.selectact2),
                            activity.getString(StringIds.colorsettings), activity.getString(StringIds.showmenu)};
                    icons = new Bitmap[]{ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getColorIcon(resources), ResourceBitmaps.getMenuIcon(resources)};
                } else {
                    labels = new String[]{activity.getString(StringIds.selectact2),
                            activity.getString(StringIds.colorsettings), activity.getString(StringIds.epuballopen),
                            activity.getString(StringIds.showmenu)};
                    icons = new Bitmap[]{ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getColorIcon(resources), ResourceBitmaps.getEpubResIcon(resources),
                            ResourceBitmaps.getMenuIcon(resources)};
                }
            } else if (!epub) {
                labels = new String[]{activity.getString(StringIds.selectact2),
                        activity.getString(StringIds.colorsettings), activity.getString(StringIds.info)};
                icons = new Bitmap[]{ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getColorIcon(resources), ResourceBitmaps.getInfoIcon(resources)};
            } else {
                labels = new String[]{activity.getString(StringIds.selectact2),
                        activity.getString(StringIds.colorsettings), activity.getString(StringIds.epuballopen),
                        activity.getString(StringIds.info)};
                icons = new Bitmap[]{ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getColorIcon(resources), ResourceBitmaps.getEpubResIcon(resources),
                        ResourceBitmaps.getInfoIcon(resources)};
            }
        } else if (withMenu) {
            if (editable) {
                labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                        activity.getString(StringIds.font_effect), activity.getString(StringIds.colorsettings),
                        activity.getString(StringIds.charset), activity.getString(StringIds.edittext2),
                        activity.getString(StringIds.showmenu)};
                icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getFontEffectIcon(resources),
                        ResourceBitmaps.getColorIcon(resources), ResourceBitmaps.getEncodingIcon(resources), ResourceBitmaps.getEditIcon(resources), ResourceBitmaps.getMenuIcon(resources)};
            } else if (activity.isBook) {
                labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                        activity.getString(StringIds.font_effect), activity.getString(StringIds.colorsettings),
                        activity.getString(activity.bookMode < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),
                        activity.getString(StringIds.showmenu)};
                icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getFontEffectIcon(resources),
                        ResourceBitmaps.getColorIcon(resources), ResourceBitmaps.getEpubResIcon(resources), ResourceBitmaps.getMenuIcon(resources)};
            } else {
                labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                        activity.getString(StringIds.font_effect), activity.getString(StringIds.colorsettings),
                        activity.getString(StringIds.charset), activity.getString(StringIds.showmenu)};
                icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getFontEffectIcon(resources),
                        ResourceBitmaps.getColorIcon(resources), ResourceBitmaps.getEncodingIcon(resources), ResourceBitmaps.getMenuIcon(resources)};
            }
        } else if (editable) {
            labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                    activity.getString(StringIds.font_effect), activity.getString(StringIds.colorsettings),
                    activity.getString(StringIds.charset), activity.getString(StringIds.edittext2),
                    activity.getString(StringIds.info)};
            icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getFontEffectIcon(resources),
                    ResourceBitmaps.getColorIcon(resources), ResourceBitmaps.getEncodingIcon(resources), ResourceBitmaps.getEditIcon(resources), ResourceBitmaps.getInfoIcon(resources)};
        } else if (activity.isBook) {
            labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                    activity.getString(StringIds.font_effect), activity.getString(StringIds.colorsettings),
                    activity.getString(activity.bookMode < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),
                    activity.getString(StringIds.info)};
            icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getFontEffectIcon(resources),
                    ResourceBitmaps.getColorIcon(resources), ResourceBitmaps.getEpubResIcon(resources), ResourceBitmaps.getInfoIcon(resources)};
        } else {
            labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                    activity.getString(StringIds.font_effect), activity.getString(StringIds.colorsettings),
                    activity.getString(StringIds.charset), activity.getString(StringIds.info)};
            icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getArrowsIcon(resources), ResourceBitmaps.getFontEffectIcon(resources),
                    ResourceBitmaps.getColorIcon(resources), ResourceBitmaps.getEncodingIcon(resources), ResourceBitmaps.getInfoIcon(resources)};
        }
        new ReaderOptionsDialog(this, activity, activity.getString(StringIds.selectact), labels, icons, imageBook,
                withMenu, editable).show();
    }

    void showIndicator() {
        activity.indicatorView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) activity.indicatorView.getLayoutParams();
        // The indicator sits 5 dp below the rounded-up status bar position. A position of 24.3 px
        // gives 25 px plus 5 dp.
        layoutParams.topMargin = (int) Math.ceil(getStatusBarPos()) + AppUtils.dpToPx(activity, 5.0F);
        activity.indicatorView.setLayoutParams(layoutParams);
    }

    /**
     * Starts a reading session from the current view. An empty text only shows a toast.
     */
    void startReading(boolean fromStart) {
        if (pageLayout.getIndexCount() == 0) {
            Toast.makeText(activity, activity.getString(StringIds.notext), Toast.LENGTH_SHORT).show();
            return;
        }
        // A pending jump and a running auto-scroll are cleared first, and the selection is
        // dropped, so they don't compete with the session.
        TextViewView.counter = 0;
        stopAutoScroll();
        selectionStartLine = -1;
        selectionEndLine = -1;
        // Bit 1 marks continuous mode and bit 2 highlighting. Both on gives flags 3.
        int flags = activity.continuous ? 1 : 0;
        if (activity.highlight) {
            flags |= 2;
        }
        // The current page is passed only when the visible top line equals charStart. Otherwise
        // the session gets an empty page list.
        if (getVisibleFirst() == charStart) {
            activity.ttsState = new TtsSettingsController(activity, textSource.getName(), fromStart,
                    new int[]{pageIndex2}, flags);
        } else {
            activity.ttsState = new TtsSettingsController(activity, textSource.getName(), fromStart, new int[0], flags);
        }
        activity.ttsState.updateDialogPosition();
    }

    /**
     * Returns the word under the last touch point, or "" when the touch is outside the text or
     * past the measured characters. Never returns null. When lineOut is given, its first slot gets
     * the clamped row even if "" is returned.
     */
    String getWordAtTouch(int[] lineOut) {
        // The row is ceil((y - textTop) / lineHeight), clamped to 0..linesPerPage-1. With textTop
        // 10 and lineHeight 40, y 130 gives row 3 and y 131 gives row 4.
        int line = Math.max(0, Math.min(linesPerPage - 1,
                (int) Math.ceil((touchPoint.y - textTop) / lineHeight)));
        if (lineOut != null) {
            lineOut[0] = line;
        }
        float x = touchPoint.x;
        int first = charStart;
        if (first + line >= 0 && first + line < pageLayout.getIndexCount()) {
            // Measurement runs on the trimmed line, so leading whitespace does not shift the hit
            // test. x is compared from the left padding.
            String text = pageLayout.getLineText(charStart + line).trim();
            int length = text.length();
            if (length > 0) {
                int paddingLeft = getPaddingLeft();
                // Prefix widths grow until one reaches x. The character before that prefix end is
                // the one hit. The loop stops before the full length, so a one-character line, or
                // a touch past the last character's start, yields "".
                for (int end = 1; end < length; end++) {
                    if (paddingLeft + textPaint.measureText(text, 0, end) >= x) {
                        return extractWord(text, end - 1, 20);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Reloads at the saved position, with no search query or anchor.
     */
    void reload() {
        load(savedPosition, null, null);
    }

    /**
     * Lays out the text for this view and positions it, then schedules one UI-thread follow-up.
     * This method posts to the UI thread through runOnUiThread. A layout failure or an
     * OutOfMemoryError or other Throwable returns before that follow-up is posted.
     */
    void load(int position, String query, String anchor) {
        try {
            // keeps the IOException handler below reachable for the compiler
            if (false) {
                throw (IOException) null;
            }
            TextPaginator lines = pageLayout;
            if (lines != null) {
                lines.clearCaches();
            }
            // A source whose type is not 2, shown in a view mode below 4, gets no text layout. It
            // is treated as a single ready page at index 0.
            if (textSource.getLineCount() != 2 && activity.bookMode < 4) {
                textReady = true;
                errorState = 0;
                pageCount = 1;
                pageIndex2 = 0;
            } else {
                // loadState moves from 1 during layout to 2 once layout succeeded, and to 3 once
                // the target position is applied.
                loadState = 1;
                // textReady takes the layout result here, so a failed layout leaves it false for
                // drawing code.
                if (!(textReady = layoutPage(pageLayout))) {
                    // A repaint is only posted when layoutText left a positive errorState. A plain
                    // false with errorState 0 changes nothing on screen.
                    if (errorState > 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                invalidate();
                            }
                        });
                    }
                    // An auto-scroll in a displayed view is stopped. Otherwise it is only
                    // released.
                    if (autoScrolling) {
                        if (displayed) {
                            stopAutoScroll();
                        } else {
                            releaseAutoScroll();
                        }
                    }
                    return;
                }
                errorState = 0;
                loadState = 2;
                updateLayout();
                if (anchor != null) {
                    // found stays {-1, -1} when the anchor is not located. Then chapterIndex and
                    // position are left alone and no jump happens. A non-null anchor requires
                    // textSource to be an EpubSource, or the cast fails and the Throwable handler
                    // runs.
                    int[] found = {-1, -1};
                    ((BookPageSource) textSource).findAnchor(anchor, found);
                    int chapter = found[0];
                    if (chapter >= 0) {
                        chapterIndex = chapter;
                        position = found[1];
                        measureLines(position);
                    }
                } else if (position < 0) {
                    charStart = savedFirstLine;
                    resetLayout();
                    selectionEndChar = -1;
                    selectionStartChar = -1;
                    selectionEndLine = -1;
                    selectionStartLine = -1;
                    highlightStartChar = -1;
                    highlightStartLine = -1;
                    highlightEndChar = -1;
                    highlightEndLine = -1;
                    // The page index follows from the restored top line. For example, charStart 45
                    // with linesPerPage 20 gives page 2. linesPerPage must be non-zero here.
                    pageIndex2 = charStart / linesPerPage;
                } else if (query != null) {
                    locateText(position, query, false);
                } else {
                    measureLines(position);
                }
                loadState = 3;
            }
        } catch (IOException ex) {
            // errorState 1 marks an I/O failure and 2 marks memory exhaustion. A view that is not
            // yet displayed cannot show the error, so the activity is finished instead.
            textReady = false;
            errorState = 1;
            if (displayed) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (autoScrolling) {
                            stopAutoScroll();
                        }
                        invalidate();
                    }
                });
            } else {
                if (autoScrolling) {
                    releaseAutoScroll();
                }
                activity.finish();
            }
        } catch (OutOfMemoryError ex) {
            textReady = false;
            errorState = 2;
            if (displayed) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (autoScrolling) {
                            stopAutoScroll();
                        }
                        invalidate();
                    }
                });
            } else {
                if (autoScrolling) {
                    releaseAutoScroll();
                }
                activity.finish();
            }
            return;
        } catch (Throwable ex) {
            if (displayed) {
                // The stack trace is captured on the loading thread, before posting, so the UI
                // runnable only displays it.
                String report = AppUtils.stackTraceToString(ex);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (autoScrolling) {
                            stopAutoScroll();
                        }
                        AppUtils.showSendErrorDialog(activity, report, StringIds.errormail_title);
                    }
                });
            } else {
                if (autoScrolling) {
                    releaseAutoScroll();
                }
                activity.finish();
            }
            return;
        }
        // The follow-up is chosen once, from the autoScrolling and panelVisible flags as they are
        // now, not when the runnable runs. Auto-scroll takes precedence over the panel.
        activity.runOnUiThread(autoScrolling ? new Runnable() {
            @Override
            public void run() {
                updateClock(null, true);
                if (textSource.getLineCount() == 2) {
                    scrollToLine(charStart, 0);
                    activity.updateAutoScroll(restoreScroll);
                } else {
                    invalidate();
                }
            }
        } : panelShown ? new Runnable() {
            @Override
            public void run() {
                // resumeLine is set to the current page before moving, so the panel's seek state
                // matches the page shown.
                gotoPage(activity.resumeLine = pageIndex2, false, true, false);
                activity.finishSeek();
            }
        } : new Runnable() {
            @Override
            public void run() {
                updateClock(null, true);
                invalidate();
            }
        });
    }

    /**
     * jumpState is 2 only while setScrollPosition runs and returns to 0 afterwards. The pause flag
     * is cleared before stopping, so auto-scroll does not stay paused.
     */
    void jumpToPosition(int position) {
        jumpState = 2;
        scrollDelta = 0;
        if (autoScrolling) {
            activity.autoScrollPaused = false;
            stopAutoScroll();
        }
        if (panelShown) {
            hidePanel();
        }
        setScrollPosition(position, true);
        jumpState = 0;
    }
    static int scrollStep = 1;
    static int displayFlags = 1310740;
    int scrollLock;
    ImageView imageView;
    boolean ttsAdvancing;
    int ttsServiceMode;
    boolean ttsPrepared;
    boolean layoutPending;
    boolean overlayVisible;
    protected boolean needsRedraw;
    float touchStartX;
    float touchStartY;
    boolean touchMoved;
    int animationFrame;
    private boolean touchHandled;
    private boolean layoutDone;
    MyView2.Selection selection;
    int lineCounter;
    private final Rect textBounds;

    void stopTts() {
        ttsAdvancing = false;
        TextViewActivity activity = this.activity;
        if (activity.ttsMode) {
            if (ReaderView.ttsEngine != null) {
                // Pending what=3 messages are removed before stopping, so a delayed one, as queued
                // by onScroll, cannot act after the stop.
                handler.removeMessages(3);
                ReaderView.ttsEngine.stop();
            }
            if ((MainActivity.extraFlags & 0x40000) != 0) {
                finishRunnable.run();
                activity.applyWakeLock(false, false);
                this.activity.ttsSessionState = -1;
            }
            activity.ttsMode = false;
            activity.ttsBackground = false;
            isSpeakingNext = false;
            // The resume position is saved before the full-stop branch below resets it to -1. A
            // pause keeps it.
            activity.resumeLine = firstVisibleIndex;
            activity.resumeChar = charOffset;
            currentSentence = null;
            if (activity.ttsPaused) {
                Toast.makeText(activity, StringIds.ttspaused, Toast.LENGTH_SHORT).show();
                MediaSessionHelper session = this.activity.mediaSession;
                if (session != null) {
                    session.onPaused();
                }
            } else {
                // Unlike a pause, a full stop clears positions, shuts the service down, drops
                // engine caches and gives up the media session or audio focus.
                cursorLine = -1;
                firstVisibleIndex = -1;
                columnGap = -1;
                charOffset = -1;
                if (highlightMode != 0 && TtsService.instance != null) {
                    TtsService.pauseTts();
                }
                Toast.makeText(this.activity, StringIds.ttsstop, Toast.LENGTH_SHORT).show();
                SpeechEngine engine = ReaderView.ttsEngine;
                if (engine instanceof CachingTtsEngine) {
                    ((CachingTtsEngine) engine).showQuotaUsed();
                } else if (engine instanceof CloudTtsEngine) {
                    ((CloudTtsEngine) engine).showUsedQuotaToast();
                }
                MediaSessionHelper session = activity.mediaSession;
                if (session != null) {
                    session.onStopped();
                    // The session is released and then nulled so a later stop does not release it
                    // again.
                    this.activity.mediaSession.release();
                    this.activity.mediaSession = null;
                } else if (activity.audioFocusListener != null) {
                    ((AudioManager) activity.getSystemService("audio")).abandonAudioFocus(this.activity.audioFocusListener);
                    this.activity.audioFocusListener = null;
                }
                ttsPrepared = false;
            }
            invalidate();
            // A saved interruption filter is restored once, unless its value is 4, and cleared
            // either way.
            Integer savedFilter = TextViewActivity.savedInterruptionFilter;
            if (savedFilter != null) {
                if (savedFilter.intValue() != 4) {
                    ((NotificationManager) this.activity.getSystemService("notification"))
                            .setInterruptionFilter(TextViewActivity.savedInterruptionFilter.intValue());
                }
                TextViewActivity.savedInterruptionFilter = null;
            }
            this.activity.applyLeafBackground();
        } else {
            activity.applyLeafBackground();
        }
        // Runs whether or not TTS was active.
        if (!keepsScreenOn()) {
            releaseWakeLock();
        }
    }

    /**
     * Counterpart of stopTts for callers off the UI thread. Toasts and view refreshes go through
     * runOnUiThread. finishRunnable runs whenever TTS was active, and the service is shut down
     * whatever ttsServiceMode is.
     */
    void stopTtsFromBackground() {
        ttsAdvancing = false;
        if (this.activity.ttsMode) {
            if (ttsEngine != null) {
                handler.removeMessages(3);
                ttsEngine.stop();
            }
            finishRunnable.run();
            if ((MainActivity.extraFlags & 0x40000) != 0) {
                releaseWakeLock();
                this.activity.ttsSessionState = -1;
            }
            TextViewActivity activity = this.activity;
            activity.ttsMode = false;
            activity.ttsBackground = false;
            isSpeakingNext = false;
            activity.resumeLine = firstVisibleIndex;
            activity.resumeChar = charOffset;
            currentSentence = null;
            if (activity.ttsPaused) {
                activity.runOnUiThread(() -> showTtsPausedToast());
                MediaSessionHelper session = this.activity.mediaSession;
                if (session != null) {
                    session.onPaused();
                }
            } else {
                cursorLine = -1;
                firstVisibleIndex = -1;
                columnGap = -1;
                charOffset = -1;
                if (TtsService.instance != null) {
                    TtsService.pauseTts();
                }
                MediaSessionHelper session = this.activity.mediaSession;
                if (session != null) {
                    session.onStopped();
                    this.activity.mediaSession.release();
                    this.activity.mediaSession = null;
                } else if (this.activity.audioFocusListener != null) {
                    ((AudioManager) this.activity.getSystemService("audio")).abandonAudioFocus(this.activity.audioFocusListener);
                    this.activity.audioFocusListener = null;
                }
                ttsPrepared = false;
                this.activity.runOnUiThread(() -> showTtsStoppedToast());
            }
            Integer savedFilter = TextViewActivity.savedInterruptionFilter;
            if (savedFilter != null) {
                if (savedFilter.intValue() != 4) {
                    ((NotificationManager) this.activity.getSystemService("notification"))
                            .setInterruptionFilter(TextViewActivity.savedInterruptionFilter.intValue());
                }
                TextViewActivity.savedInterruptionFilter = null;
            }
            // UI refreshes are posted only while the view is attached to a window.
            if (isAttachedToWindow()) {
                this.activity.runOnUiThread(() -> activity.onTtsStopped(true));
            }
            if (!keepsScreenOn()) {
                releaseWakeLock();
            }
        } else if (isAttachedToWindow()) {
            this.activity.runOnUiThread(() -> activity.updateControls());
        }
    }

    int findAdjacentIndex(boolean direction) {
        if (direction) {
            int currentIndex = this.charStart;
            int lastIndex = this.columnIndex;
            if (currentIndex >= lastIndex) {
                return -1;
            }
            return Math.min(lastIndex, currentIndex + this.linesPerPage);
        }
        int currentIndex2 = this.charStart;
        if (currentIndex2 == 0) {
            return -1;
        }
        return Math.max(0, currentIndex2 - this.linesPerPage);
    }

    /**
     * Collects one sentence, starting at startCharInLine of startLine and reading no further than
     * line maxLines. charOffset grows for each skipped leading character. cursorLine and
     * columnGap receive the line and column where reading stopped. lastLineIndex is 2 when
     * it stopped inside the range and 1 when the lines ran out. Returns null when a line is
     * missing or when startLine is greater than maxLines, and "" when the first line read is
     * blank.
     */
    String extractSentence(int startLine, int startCharInLine, int maxLines) {
        this.lineBuilder.setLength(0);
        String line = null;
        String lastSentence = null;
        char prevChar = '\0';
        for (int lineIdx = startLine; lineIdx <= maxLines; lineIdx++) {
            line = this.pageLayout.getLineText(lineIdx);
            if (line == null) {
                return null;
            }
            // Bookmark lines and marked lines are not read aloud
            if (line.startsWith(this.bookmarkPrefix) || (line.length() > 0 && line.charAt(0) == BookPageSource.MARK_CHAR)) {
                continue;
            }
            // Lines are joined with one space. Only the first line read can produce the "" result.
            if (this.lineBuilder.length() > 0) {
                this.lineBuilder.append(' ');
            } else if (AppUtils.trimmedLength(line) == 0) {
                return "";
            }
            int lineLength = line.length();
            int charIdx = lineIdx == startLine ? startCharInLine : 0;
            while (true) {
                if (charIdx < lineLength) {
                    char ch = line.charAt(charIdx);
                    // Leading blanks and quote marks are skipped
                    if (lineBuilder.length() == 0 && (ch == ' ' || CharSets.skipCharsSecondary.contains(ch) || CharSets.quotePairs.containsKey(ch))) {
                        charOffset++;
                        charIdx++;
                        continue;
                    }
                    lineBuilder.append(ch);
                    if (ch == '.') {
                        // A dot between two digits is a decimal point
                        if (prevChar > '/' && prevChar < ':') {
                            int next = charIdx + 1;
                            if (next < lineLength) {
                                char nextChar = line.charAt(next);
                                if (nextChar > '/' && nextChar < ':') {
                                    lineBuilder.append(nextChar);
                                    prevChar = nextChar;
                                    charIdx = next + 1;
                                    continue;
                                }
                            }
                        }
                        if (BrowserUtils.expandAbbreviation(lineBuilder)) {
                            prevChar = '.';
                            charIdx++;
                            continue;
                        }
                        // A dot after a single capital letter, as in initials
                        if (prevChar > '@' && prevChar < '[') {
                            if (lineBuilder.length() == 2) {
                                prevChar = '.';
                                charIdx++;
                                continue;
                            }
                            if (lineBuilder.length() > 2) {
                                char before = lineBuilder.charAt(lineBuilder.length() - 3);
                                if (before == ' ' || before == '.') {
                                    prevChar = '.';
                                    charIdx++;
                                    continue;
                                }
                            }
                        }
                    }
                    if (CharSets.halfWidthEndMarks.contains(ch)) {
                        // Runs like "?!" or "!!" end the sentence only at their last mark.
                        if (ch == '?' || ch == '!') {
                            int next = charIdx + 1;
                            if (next < lineLength) {
                                char nextChar = line.charAt(next);
                                if (nextChar == '?' || nextChar == '!') {
                                    charIdx++;
                                    continue;
                                }
                            }
                        }
                        cursorLine = lineIdx;
                        charIdx++;
                    } else {
                        // Past 1000 characters, any space or skip character ends the sentence, so
                        // text without end marks is still cut into pieces.
                        if (lineBuilder.length() <= 1000 || ch != ' ' && !CharSets.skipCharsSecondary.contains(ch)) {
                            prevChar = ch;
                            charIdx++;
                            continue;
                        }
                        cursorLine = lineIdx;
                        charIdx++;
                    }
                } else {
                    // At the end of a line, reading goes on to the next line if this line added
                    // text. A line that adds only whitespace (the trimmed text is unchanged) ends
                    // the sentence there.
                    if (lastSentence == null || !lineBuilder.toString().trim().equals(lastSentence.trim())) {
                        lastSentence = lineBuilder.toString();
                        // If everything read so far was skipped, the start position moves to the
                        // beginning of this line.
                        if (lastSentence.length() == 0 && lineIdx > startLine) {
                            firstVisibleIndex = lineIdx;
                            charOffset = 0;
                        }
                        break;
                    }
                    cursorLine = lineIdx;
                }
                columnGap = charIdx;
                this.lastLineIndex = 2;
                return lineBuilder.toString();
            }
        }
        // Stays null only when the loop never ran.
        if (line == null) {
            return null;
        }
        cursorLine = maxLines;
        columnGap = line.length();
        this.lastLineIndex = 1;
        return lineBuilder.toString();
    }

    void loadCurrentImage() {
        PageSource.ImageItem imageItem = this.textSource.getFontStyle();
        Bitmap bitmap;
        if (imageItem != null && (bitmap = imageItem.bitmap) != null) {
            setBitmap(bitmap);
            this.hasImage = true;
            // columnWidth 3 is what enables countCharsBefore.
            this.columnWidth = 3;
            this.errorState = 0;
        } else {
            this.hasImage = false;
        }
        this.pageCount = 1;
        this.pageIndex2 = 0;
    }

    void openReplaceText(String text, boolean doSearch) {
        if (this.pageLayout.getIndexCount() == 0) {
            Context context = this.activity;
            Toast.makeText(context, context.getString(StringIds.notext), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this.activity, ReplaceTextActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (text != null) {
            intent.putExtra("text", text);
            if (doSearch) {
                intent.putExtra("do-search", true);
            }
        }
        // Request code 16 identifies the result from ReplaceTextActivity. "do-search" is sent only
        // together with text.
        this.activity.startActivityForResult(intent, 16);
    }

    /**
     * Works only when columnWidth is 3, which image loading sets. Walking back from charStart, it
     * sums the lengths of lines with the same getLineIndex value and stops at the first smaller
     * value; larger values are skipped. Two such lines of 40 and 30 chars give 70. Returns true
     * whenever it counted, even when the sum is 0.
     */
    boolean hasReadPosition() {
        TextPaginator playbackQueue = this.pageLayout;
        boolean counted = false;
        if (playbackQueue != null && this.columnWidth == 3) {
            this.charCountBefore = 0;
            this.pageIndex = playbackQueue.getLineIndex(this.charStart);
            int start = this.charStart;
            counted = true;
            for (int i = start - 1; i > -1; i--) {
                int index = this.pageLayout.getLineIndex(i);
                int current = this.pageIndex;
                if (index == current) {
                    String line = this.pageLayout.getLineText(i);
                    if (line != null) {
                        this.charCountBefore += line.length();
                    }
                } else if (index < current) {
                    return counted;
                }
            }
        }
        return counted;
    }

    void showSearchDialog(boolean random) {
        if (this.pageLayout.getIndexCount() == 0) {
            Context context = this.activity;
            Toast.makeText(context, context.getString(StringIds.notext), Toast.LENGTH_SHORT).show();
            return;
        }
        int action = MainActivity.searchType;
        // Search type 3 applies only to CacheNameUtil and BookPageSource sources. Other sources fall
        // back to 2 for this call, and the setting is not saved.
        if (action == 3 && !(this.textSource instanceof ArchiveDocument) && !(this.textSource instanceof BookPageSource)) {
            action = 2;
        }
        if (action > 0) {
            openSearch(action, random);
            return;
        }
        if (!(this.textSource instanceof ArchiveDocument)) {
            TextViewActivity textViewActivity = this.activity;
            // The three-option dialog, with the whole-book choice, is shown for CacheNameUtil
            // sources and for EPUBs with fewer than 4 pages. Other sources get two options.
            if (!textViewActivity.isBook || textViewActivity.bookMode >= 4) {
                MessageDialog dialog = new MessageDialog(textViewActivity, textViewActivity.getString(StringIds.selectact3), this.activity.getString(StringIds.searchtext_desc),
                        this.activity.getString(StringIds.searchtype1), false, true, true, this.activity.getString(StringIds.searchtype2),
                        false) {
                    @Override
                    public void onNegative() {
                        if (dismissed) {
                            // The choice becomes the saved default only when isDoNotShowAgain()
                            // returns false.
                            if (!isDoNotShowAgain()) {
                                MainActivity.searchType = 2;
                                MainActivity.saveSettings(ReaderView.this.activity);
                            }
                            ReaderView.this.openSearch(2, random);
                        }
                    }

                    @Override
                    public void onPositive() {
                        if (!isDoNotShowAgain()) {
                            MainActivity.searchType = 1;
                            MainActivity.saveSettings(ReaderView.this.activity);
                        }
                        ReaderView.this.openSearch(1, random);
                    }
                };
                dialog.startAd();
                dialog.showDialog();
                return;
            }
        }
        TextViewActivity textViewActivity2 = this.activity;
        ConfirmDialog dialog = new ConfirmDialog(textViewActivity2, textViewActivity2.getString(StringIds.selectact3), this.activity.getString(StringIds.searchtext_desc),
                this.activity.getString(StringIds.searchtype1), this.activity.getString(StringIds.searchtype2),
                this.activity.getString(StringIds.wholeepub), true, true) {
            @Override
            public void handleNo() {
                if (!shouldShowAgain()) {
                    MainActivity.searchType = 2;
                    MainActivity.saveSettings(ReaderView.this.activity);
                }
                ReaderView.this.openSearch(2, random);
            }

            @Override
            public void handleDismiss() {
                if (detailSelected) {
                    if (!shouldShowAgain()) {
                        MainActivity.searchType = 3;
                        MainActivity.saveSettings(ReaderView.this.activity);
                    }
                    ReaderView.this.openSearch(3, random);
                }
            }

            @Override
            public void handleYes() {
                if (!shouldShowAgain()) {
                    MainActivity.searchType = 1;
                    MainActivity.saveSettings(ReaderView.this.activity);
                }
                ReaderView.this.openSearch(1, random);
            }
        };
        dialog.expandDetail();
        dialog.updateLayout();
    }

    /**
     * lineOffset is density*25 px, doubled above density 3 unless one of these flag bits is set. A
     * uiScale of 7 or more scales it by uiScale/4, and landscape by width/height. Density 2,
     * uiScale 8 and 1920x1080 give 50, then 100, then 177.
     */
    void updateTextSize() {
        int flags = MainActivity.optionFlags;
        if ((flags & 0x2000) != 0 || (flags & 0x10) != 0 || (flags & 0x20) != 0 || (flags & 0x40) != 0 || TextViewActivity.density <= 3.0F) {
            this.lineOffset = (int) (TextViewActivity.density * 25.0F);
        } else {
            this.lineOffset = (int) ((TextViewActivity.density * 2.0F) * 25.0F);
        }
        if (MainActivity.dirCount >= 7) {
            this.lineOffset = ((this.lineOffset * MainActivity.dirCount) / 4);
        }
        if (this.viewWidth > this.viewHeight) {
            this.lineOffset = (this.lineOffset * this.viewWidth) / this.viewHeight;
        }
        redrawDelayMs = 70;
    }

    /**
     * arrowStyle holds the bottom margin in ten-thousandths of viewHeight so it survives size
     * changes. A negative value means unset and defaults to half the height: a height of 1001
     * gives 500 px and stores 4995.
     */
    void updateBottomBarMargin(boolean force) {
        if (this.activity.isPageButtonsShown() || force) {
            int marginBottom;
            if (this.activity.arrowStyle < 0) {
                int currentHeight = this.viewHeight;
                marginBottom = currentHeight / 2;
                this.activity.arrowStyle = (currentHeight / 2) * 10000 / this.viewHeight;
            } else {
                marginBottom = (this.viewHeight * this.activity.arrowStyle) / 10000;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.activity.pageButtons.getLayoutParams();
            params.bottomMargin = marginBottom;
            this.activity.pageButtons.setLayoutParams(params);
        }
    }

    /**
     * 12 dp, 16 with bit 0x200, 18 with bit 0x400 (which wins). Scaling is as in updateTextSize
     * but uses uiScale/6. For example, density 3 with 0x400 gives 54.
     */
    void updateFontSizeByMode() {
        float textSizeDp = 12.0F;
        if ((MainActivity.recentFileFlags & 0x400) != 0) {
            textSizeDp = 18.0F;
        } else if ((MainActivity.recentFileFlags & 0x200) != 0) {
            textSizeDp = 16.0F;
        }
        this.lineOffset = (int) (textSizeDp * TextViewActivity.density);
        if (MainActivity.dirCount >= 7) {
            this.lineOffset = ((this.lineOffset * MainActivity.dirCount) / 6);
        }
        if (this.viewWidth > this.viewHeight) {
            this.lineOffset = (this.lineOffset * this.viewWidth) / this.viewHeight;
        }
        redrawDelayMs = 24;
    }

    void handleTapAction() {
        // Only the low byte of tapAction selects the action.
        int action = MainActivity.menuButton & 0xff;
        if (action == 3) {
            TextViewActivity textViewActivity = this.activity;
            View menuButton = textViewActivity.menuButton;
            if (menuButton != null && textViewActivity.menuButton2 != null) {
                menuButton.setVisibility(View.GONE);
                adjustBottomMargin();
            }
            return;
        }
        if (action == 2 || action == 4) {
            hideControls();
        } else if (action == 1 && this.activity.menuButton != null && this.activity.menuButton2 != null) {
            this.activity.menuButton2.setVisibility(View.GONE);
            positionStatusBar();
        }
    }

    void onTtsFinished() {
        this.busy = false;
        this.activity.closeMenus();
        this.activity.hideControls(true);
    }

    void setPositionAndDraw(int pageIndex, int charOffset, String charRange, boolean charRate) {
        // A single-line source is only redrawn.
        if (this.textSource.getLineCount() == 1) {
            invalidate();
            return;
        }
        this.pageIndex = pageIndex;
        // The anchor is reset so scrolling after the jump starts from the current offset.
        this.anchorOffset = this.scrollOffset;
        if (charRange == null) {
            measureLines(charOffset);
        } else {
            locateText(charOffset, charRange, charRate);
        }
        invalidate();
    }

    void setPageBitmap(int targetOffset) {
        this.bitmapCache = createBitmap(targetOffset);
    }

    void loadTextAt(String path, int page, int position, String searchText, boolean exact, Runnable callback) {
        // With 4 or more pages, the path is passed to exists() and the position is applied
        // directly, without the reload path.
        if (this.activity.bookMode >= 4) {
            if (path != null) {
                this.textSource.exists(path);
            }
        } else if (path != null && !path.equals(this.textSource.getTitle())) {
            // The charset is read before exists() switches the source, and only when getIndex() is
            // 1.
            String charsetName = this.textSource.getIndex() == 1 ? this.textSource.getCharset() : null;
            this.textSource.exists(path);
            if (this.textSource.getLineCount() == 1) {
                PageSource.ImageItem imageItem = this.textSource.getFontStyle();
                Bitmap bitmap;
                if (imageItem != null && (bitmap = imageItem.bitmap) != null) {
                    setBitmap(bitmap);
                    this.hasImage = true;
                    this.columnWidth = 3;
                    this.errorState = 0;
                } else {
                    this.hasImage = false;
                    // errorState 1 marks a single-line source without a bitmap.
                    this.errorState = 1;
                }
                this.pageCount = 1;
                this.pageIndex2 = 0;
                updateClock(null, true);
                invalidate();
                // The callback runs here directly. On the multi-line path it is handed to
                // ReopenTask instead.
                if (callback != null) {
                    callback.run();
                }
                return;
            }
            // The old page bitmap is dropped before the source is reselected.
            this.pageBitmap = null;
            try {
                this.textSource.select(charsetName);
            } catch (Exception e) {
                return;
            }
            AppUtils.showWaitingDialog(this.activity, new LoadDialogShowListener(this, page, position, searchText, exact, callback));
            return;
        }
        setPositionAndDraw(page, position, searchText, exact);
    }

    synchronized void onScroll(float delta, boolean allowNext) {
        if (this.touchState != 2 && this.touchState != 5) {
            return;
        }
        lastDrawTime = SystemClock.uptimeMillis();
        int top = this.charStart;
        int boundedIndex = 0;
        // This is a pull down on the first line. The first event of a gesture (lineCounter 0)
        // tries the previous file and sets lineCounter to -1, so later events in the same gesture
        // end it instead of loading again.
        if (top == 0 && delta > 0.0F && this.scrollLock == 0) {
            if (this.lineCounter == 0) {
                this.lineCounter = -1;
                String charsetName = this.textSource.getIndex() == 1 ? this.textSource.getCharset() : null;
                if (this.textSource.previous()) {
                    loadBook(false, charsetName);
                } else if (this.textSource.getPosition() == 16) {
                    String cacheName = ArchiveDocument.findNextFile(this.activity, this.textSource.getUri(), false, null);
                    if (cacheName != null) {
                        finishWithNextFile(this.textSource.getUri(), cacheName);
                        return;
                    }
                }
            } else {
                this.finishing = true;
                this.touchState = 0;
                if (this.activity.ttsPaused && pageTurnMode == 1) {
                    this.handler.sendEmptyMessageDelayed(3, animationDuration);
                }
            }
            return;
        }
        int last = this.columnIndex;
        if (top == last && delta < 0.0F) {
            // The end of the text counts as reached only once scrollOffset is no longer behind the
            // anchor. handleEndOfText runs only on the first event of a gesture, and only if
            // allowNext.
            if (((int) this.anchorOffset) <= ((int) this.scrollOffset)) {
                this.finishing = true;
                this.touchState = 0;
                if (this.activity.ttsMode && !this.activity.ttsPaused) {
                    stopTts();
                }
                if (allowNext && this.lineCounter == 0) {
                    handleEndOfText(true);
                    return;
                }
            }
            this.touchState = 0;
            if (this.activity.ttsPaused && pageTurnMode == 1) {
                this.handler.sendEmptyMessageDelayed(3, animationDuration);
            }
            return;
        }
        float previousRemainder = this.pinchScale;
        int height = this.lineHeight;
        // Converts the drag into whole lines and carries the leftover pixels in pinchScale, which
        // is kept at or below zero. With lineHeight 40, a carry of -10 and delta 75: 65/40 gives 1
        // line and 65%40 gives 25, so the carry becomes -15 and 2 lines are scrolled. With a carry
        // of -15 and delta -30: -45/40 truncates to -1 and -45%40 is -5, so the top moves one line
        // forward and -5 is carried.
        int lineDelta = (int) ((delta + previousRemainder) / height);
        float remainder = (previousRemainder + delta) % height;
        this.pinchScale = remainder;
        if (remainder > 0.0F) {
            this.pinchScale = remainder - height;
            ++lineDelta;
        }
        int newIndex = Math.max(0, Math.min(last, top - lineDelta));
        float dragOffset = this.pinchScale;
        // At either end the anchor snaps to scrollOffset, so the carry is not applied past the
        // first or last line. In between, the carry shifts the anchor.
        if (delta + dragOffset >= 0.0F && newIndex == 0) {
            this.anchorOffset = this.scrollOffset;
        } else if (delta + dragOffset <= 0.0F && newIndex == this.columnIndex) {
            boundedIndex = this.columnIndex;
            this.anchorOffset = this.scrollOffset;
        } else {
            this.anchorOffset = this.scrollOffset + dragOffset;
            boundedIndex = newIndex;
        }
        int current = this.charStart;
        int perPage = this.linesPerPage;
        // A jump of more than a page in one step moves by a single line instead
        if (boundedIndex > current + perPage || (current > perPage && boundedIndex < current - perPage)) {
            if (delta < 0.0F && current + 1 < this.pageLayout.getIndexCount()) {
                ++this.charStart;
            } else if (this.charStart > 0) {
                --this.charStart;
            } else {
                this.charStart = boundedIndex;
            }
        } else {
            this.charStart = boundedIndex;
        }
        this.pageIndex = this.pageLayout.getLineIndex(this.charStart);
        this.pageIndex2 = this.charStart / this.linesPerPage;
        this.highlightEnd = -1;
        this.highlightStart = -1;
        this.markEnd = -1;
        this.markStart = -1;
        ++this.lineCounter;
        invalidate();
    }

    /**
     * Same rule with playBottom, for the TTS controls.
     */
    void updateBottomBarMarginRight(boolean force) {
        if (this.activity.isTtsShown() || force) {
            int marginBottom;
            if (this.activity.playBottom < 0) {
                int currentHeight = this.viewHeight;
                marginBottom = currentHeight / 2;
                this.activity.playBottom = (currentHeight / 2) * 10000 / this.viewHeight;
            } else {
                marginBottom = (this.viewHeight * this.activity.playBottom) / 10000;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.activity.ttsButtons.getLayoutParams();
            params.bottomMargin = marginBottom;
            this.activity.ttsButtons.setLayoutParams(params);
        }
    }
	static Resources ttsResources;
	static Paint sharedPaint;
	static int ttsState;
	static Typeface defaultTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	static int pageMode = 0;
	static int minRetry = 2;
	int lineCount;
	boolean hasColorBar;
	int speechOption;
	boolean compactMode;
	boolean animates;
	boolean allowScreenOff;
	float touchOffset;
	int retryCount;
	int charCount;
	String lastError;
	int audioChunks;
	private boolean lastLine;
	String chapterName;
	int animDir;
	float[] tempValues = new float[3];
	PageMark currentMark = new PageMark();
	PageMark nextMark = new PageMark();

	/** A page boundary met while reading aloud. */
	static class PageMark {
	}
	int startLine;
	long touchTime;
	
	void releaseTimers() {
		BitmapPool current = currentBitmap;
		// Either page bitmap may be null, so each is freed separately.
		if (current != null) current.markFree();
		BitmapPool back = backMap;
		if (back != null) back.markFree();
	}
	
	Bitmap createBitmap(int color) {
		// Colour 0 means pick one: the text colour when bit 0x1000000 is set, otherwise the header
		// colour.
		if (color == 0) {
			if ((MainActivity.statusBarFlags & 0x1000000) != 0) color = textPaint.getColor();
			else color = getHeaderColor();
		}
		return ResourceBitmaps.buildBatteryIcon(activity, color, backgroundColor);
	}
	
	void advance(boolean backward) {
		if (textSource == null) return;
		
		// In mode 1 with openMode below 4, paging goes through the textSource itself, with no in-view
		// animation.
		if (textSource.getLineCount() == 1 && activity.bookMode < 4) {
			if (backward) handleEndOfText(true);
			else {
				String ns = null;
				if (textSource.getIndex() == 1) ns = textSource.getCharset();
				if (textSource.previous()) loadBook(false, ns);
				else if (textSource.getPosition() == 16) {
					String f = ArchiveDocument.findNextFile(activity, textSource.getUri(), false, null);
					if (f != null) finishWithNextFile(textSource.getUri(), f);
				}
			}
			return;
		}
		
		// Turns are ignored while a turn is already running or the view is busy.
		if (animating || animating2 || busy) return;
		stopTts();
		
		touchState = 3;
		forward = backward;
		animating2 = true;
		int i = findAdjacentIndex(backward);
		
		if (MainActivity.askFlags >= 16) {
			if (backward) {
				if (i < 0 || charStart < 0 || i >= pageLayout.getIndexCount()) {
					handleEndOfText(true);
					// animating2 is cleared on every early exit so that the guard above does not
					// block later turns.
					animating2 = false;
					return;
				}
			} else if (i < 0 || charStart < 0 || i >= pageLayout.getIndexCount()) {
				animating2 = false;
				String ns = null;
				if (textSource.getIndex() == 1) ns = textSource.getCharset();
				if (textSource.previous()) loadBook(false, ns);
				else if (textSource.getPosition() == 16) {
					String f = ArchiveDocument.findNextFile(activity, textSource.getUri(), false, null);
					if (f != null) finishWithNextFile(textSource.getUri(), f);
				}
				return;
			}
			
			int effect = MainActivity.askFlags;
			// These bits select the animated turn. Any other effect of 16 or more only sets the
			// direction.
			if ((effect & 0x2000) != 0 || (effect & 0x10) != 0 || (effect & 0x20) != 0 || (effect & 0x40) != 0) {
				prepareTurn(backward, i);
				animating = true;
				if (soundPool != null && soundId != 0) soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
				startTurnAnimation();
				if (activity.slideShow) activity.startSlideProgress();
			} else {
				if (soundPool != null && soundId != 0) soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
				setDirection(backward);
				if (activity.slideShow) activity.startSlideProgress();
			}
		} else {
			if (i >= 0 && charStart >= 0 && i < pageLayout.getIndexCount()) {
				charStart = i;
				// For example charStart 45 with 20 lines per page gives page 2. linesPerPage must
				// be non-zero.
				pageIndex2 = charStart / linesPerPage;
				anchorOffset = scrollOffset;
				pageIndex = pageLayout.getLineIndex(charStart);
				invalidate();
				if (activity.slideShow) activity.startSlideProgress();
			} else {
				if (backward) {
					handleEndOfText(true);
					animating2 = false;
				} else {
					animating2 = false;
					String ns = null;
					if (textSource.getIndex() == 1) ns = textSource.getCharset();
					if (textSource.previous()) loadBook(false, ns);
					else if (textSource.getPosition() == 16) {
						String f = ArchiveDocument.findNextFile(activity, textSource.getUri(), false, null);
						if (f != null) finishWithNextFile(textSource.getUri(), f);
					}
				}
			}
		}
	}
	
	void setSpeechPosition(int position, int offset) {
		lastLineIndex = 0;
		firstVisibleIndex = position;
		charOffset = offset;
		speakCurrent();
	}
	
	void startSpeaking(boolean fromStart, DialogInterface dialog) {
		if (drawingLocked || activity.ttsBackground) {
			AppUtils.dismissQuietly(dialog);
			return;
		}
		
		// drawingLocked blocks a second start until speakCurrent or the language-error path clears
		// it.
		drawingLocked = true;
		audioChunks = 0;
		fullRedraw = fromStart;
		
		final int startChar;
		final int startOffset;
		if (activity.lastSavedPage >= 0 && activity.pendingPage >= 0) {
			// A saved position is used only if it falls on the current page, excluding its last
			// line. For example charStart 40, 20 lines per page and 100 indexes allow 40 to 58. It
			// is consumed once by resetting both values to -1.
			if (activity.lastSavedPage >= charStart && activity.lastSavedPage < Math.min(pageLayout.getIndexCount(), charStart + linesPerPage) - 1) {
				startChar = activity.lastSavedPage;
				startOffset = activity.pendingPage;
				activity.lastSavedPage = activity.pendingPage = -1;
			} else {
				startChar = charStart;
				startOffset = 0;
			}
		} else {
			if (!fromStart) {
				// start from the line that was touched
				int lineOffset = Math.max(0, Math.min(linesPerPage - 1, (int) Math.ceil((touchPoint.y - scrollOffset) / lineHeight)));
				if (charStart + lineOffset < 0 || charStart + lineOffset > pageLayout.getIndexCount()) {
					AppUtils.dismissQuietly(dialog);
					Context ctx = activity;
					Toast.makeText(ctx, ctx.getString(StringIds.nocontent), Toast.LENGTH_SHORT).show();
					activity.ttsMode = false;
					return;
				}
				
				// When isDragging is set the page has two columns (see layoutPage), and a touch in
				// the right half is moved into the second column by columnOffset.
				if (isDragging && touchPoint.x > viewWidth / 2) startChar = charStart + lineOffset + columnOffset;
				else startChar = charStart + lineOffset;
			} else {
				startChar = charStart;
			}
			startOffset = 0;
		}
		
		// 볼륨 20% 이하이면 팝업 한다
		int tV = audioManager.getStreamVolume(3);
		int tMV = audioManager.getStreamMaxVolume(3);
		Activity act;
		int sayTextResourceId;
		// Integer percentage of the music stream. For example volume 2 of max 15 gives 200/15 =
		// 13, which shows the low-volume toast.
		if ((tV * 100) / tMV < 20) {
			act = activity;
			sayTextResourceId = StringIds.lowvolume;
		} else {
			act = activity;
			sayTextResourceId = StringIds.ttsstart;
		}
		Toast.makeText(act, sayTextResourceId, Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startTtsPlayback(startChar, startOffset, dialog);
				} catch (NullPointerException e) {
				}
			}
		}).start();
	}
	
	void syncToSpeech() {
		if (ttsEngine == null) return;
		TtsSettingsController.pauseCause = 0;
		activity.ttsMode = true;
		activity.ttsPaused = false;
		if (ttsEngine.isSpeaking()) {
			if (firstVisibleIndex < charStart || firstVisibleIndex >= charStart + linesPerPage) {
				// charStart never goes past columnIndex.
				charStart = firstVisibleIndex > columnIndex ? columnIndex : firstVisibleIndex;
				pageIndex2 = charStart / linesPerPage;
				anchorOffset = scrollOffset;
				invalidate();
			}
		} else {
			if (!isSpeakingNext && currentSentence == null) {
				if (cursorLine >= charStart && cursorLine < charStart + linesPerPage) {
					anchorOffset = scrollOffset;
				} else {
					firstVisibleIndex = cursorLine;
					charOffset = columnGap;
					charStart = cursorLine > columnIndex ? columnIndex : cursorLine;
					pageIndex2 = charStart / linesPerPage;
					anchorOffset = scrollOffset;
					invalidate();
				}
				speakCurrent();
			}
		}
	}
	
	boolean layoutPage(TextPaginator paginator) {
		if (textSource == null) return false;
		
		// For example a height of 1000, top padding 8 and a status bar of 40 give 1000 - (16 + 40)
		// = 944.
		bottomMargin = viewHeight - ((getPaddingTop() * 2) + (int) getStatusBarPos());
		
		int pageWidth;
		// Two columns each get (width - 4 paddings) / 2. For example 1080 with padding 8 gives
		// 524.
		if (isDragging) pageWidth = (viewWidth - getPaddingLeft() * 4) / 2;
		else pageWidth = viewWidth - getPaddingLeft() * 2;
		
		Typeface typeface = textPaint.getTypeface();
		int measuredWidth;
		int variant;
		// Typefaces held in imageCache use variant 2, unrecognised ones variant 0, and built-in
		// ones variant 1 with a sample width of one character times 100.
		if (embedFonts.values().contains(typeface)) {
			measuredWidth = 0;
			variant = 2;
		} else if (typeface != boldTypeface && typeface != defaultTypeface && typeface != serifTypeface && typeface != monoTypeface) {
			variant = 0;
			measuredWidth = 0;
		} else {
			if (serifEnabled) measuredWidth = TextEllipsizer.getSampleCharWidth(activity, textPaint);
			else measuredWidth = (int) (textPaint.measureText("\uac00") * 100.0F);
			variant = 1;
		}
		paginator.clearCaches();
		int displayFlags = MainActivity.textLayoutFlags;
		// Bits 8 to 15 of displayFlags: the value 2 sets isSwipeDone, and any non-zero value turns
		// on the last setup argument. For example 0x0200 gives 2.
		isSwipeDone = (displayFlags >> 8 & 0xff) == 2;
		paginator.setup(textSource, textPaint, variant, measuredWidth, pageWidth, (displayFlags >> 8 & 0xff) > 0);
		if (textSource instanceof ArchiveDocument) {
			ArchiveDocument ad = (ArchiveDocument) textSource;
			if (ad.getStatus() == 2) {
				errorState = 4;
				return false;
			}
			if (ad.getStatus() == 12) {
				errorState = 9;
				return false;
			}
		}
		
		float fontSize = textPaint.getTextSize();
		// For example 30px text at 1.6 gives 48. A zero height aborts layout.
		int lineH = (int) (lineSpacingMultiplier * fontSize);
		lineHeight = lineH;
		if (lineH == 0) return false;
		if (activity.fullscreenText) paginator.setBounds(pageWidth, bottomMargin, (int) fontSize, lineH);
		
		try {
			if (activity.bookMode >= 4) {
				paginator.layoutBook(new Runnable() {
					final Runnable redraw = this::invalidateView;

					private void invalidateView() {
						ReaderView.this.invalidate();
					}

					@Override
					public void run() {
						activity.runOnUiThread(redraw);
					}
				});
				// In openMode 4 with cached images, the view jumps to the next page on the UI
				// thread.
				if (activity.bookMode == 4 && embedFonts.size() > 0) {
					activity.dialogShown = true;
					activity.runOnUiThread(() -> goNextPage());
				}
			} else paginator.layoutSource();
		} catch (Exception e) {
			paginator.clearCaches();
			// Only a failure of the active pageLayout shows the toast and finishes the activity.
			// Other paginators just return false.
			if (pageLayout == paginator) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, activity.getString(StringIds.cannotexpress), Toast.LENGTH_LONG).show();
					}
				});
				activity.finish();
			}
			return false;
		}
		
		if (paginator.getIndexCount() != 0) return true;
		
		// Type 4 books are cast to ArchiveDocument here, so that type must be one.
		if (textSource.getPosition() == 4 && ((ArchiveDocument) textSource).getStatus() == 18) errorState = 8;
		else errorState = 3;
		return false;
	}
	
	void startTtsPlayback(int position, int offset, DialogInterface dialog) {
		if (ttsEngine == null) {
			AppUtils.dismissQuietly(dialog);
			return;
		}
		lastLineIndex = 0;
		// Stream type 3 is AudioManager.STREAM_MUSIC, the same stream whose volume startSpeaking
		// checks.
		savedState.putString("streamType", String.valueOf(3));
		int languageIndex = MainActivity.lastLang;
		// An out-of-range index is reset to 0, and the size is checked again under the lock before
		// reading.
		if (languageIndex < 0 || languageIndex >= pageList.size()) MainActivity.lastLang = 0;
		String language = "";
		synchronized (pageList) {
			if (MainActivity.lastLang < pageList.size()) language = (String) pageList.get(MainActivity.lastLang);
		}
		try {
			Resources resources;
			if (language.equals(activity.getString(StringIds.korean))) {
				ttsEngine.setLanguage(Locale.KOREAN);
				resources = BrowserUtils.getLocalizedResources(activity, 0);
			} else if (language.equals(activity.getString(StringIds.english))) {
				ttsEngine.setLanguage(Locale.ENGLISH);
				resources = BrowserUtils.getLocalizedResources(activity, 1);
			} else if (language.equals(activity.getString(StringIds.japanese))) {
				ttsEngine.setLanguage(Locale.JAPANESE);
				resources = BrowserUtils.getLocalizedResources(activity, 2);
			} else if (language.equals(activity.getString(StringIds.chinese3))) {
				ttsEngine.setLanguage(Locale.CHINESE);
				resources = BrowserUtils.getLocalizedResources(activity, 3);
			} else if (language.equals(activity.getString(StringIds.spanish))) {
				ttsEngine.setLanguage(AppUtils.spanishLocale);
				resources = BrowserUtils.getLocalizedResources(activity, 4);
			} else if (language.equals(activity.getString(StringIds.turkish))) {
				ttsEngine.setLanguage(AppUtils.turkishLocale);
				resources = BrowserUtils.getLocalizedResources(activity, 5);
			} else {
				Locale locale = AppUtils.getAppLocale();
				ttsEngine.setLanguage(locale);
				resources = BrowserUtils.getLocalizedResources(activity, BrowserUtils.getLanguageIndex(locale));
			}
			ttsResources = resources;
		} catch (IllegalArgumentException e) {
			AppUtils.dismissQuietly(dialog);
			drawingLocked = false;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BrowserUtils.showTtsSetupDialog(activity);
				}
			});
			return;
		}
		// [0] speech rate, [2] speech option, [3] flag bits
		String[] settings = MainActivity.speechInfo.split(":");
		// settings[0] must parse as an integer. For example "6" gives a rate of (6+4)/10 = 1.0 and
		// "0" gives 0.4.
		ttsEngine.setSpeechRate((Integer.parseInt(settings[0]) + 4) / 10.0F);
		firstVisibleIndex = position;
		charOffset = offset;
		if (settings.length > 3) {
			int flags = Integer.parseInt(settings[3]);
			boolean screenOff = (flags & 1) != 0;
			allowScreenOff = screenOff;
			compactMode = screenOff || (flags & 0x400) != 0;
		} else {
			compactMode = false;
			allowScreenOff = false;
		}
		if (settings.length > 2) speechOption = Integer.parseInt(settings[2]);
		else speechOption = 1;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.applyWakeLock(!allowScreenOff, true);
			}
		});
		if (settings.length > 3) {
			// auto-stop timeout in milliseconds, -1 for none
			int flags = Integer.parseInt(settings[3]);
			// The first set bit wins, from 0x10 (-1) through 8 (two hours), 4 (one hour) and 2
			// (thirty minutes). With none of them set, highlightMode keeps its earlier value.
			if ((flags & 0x10) != 0) highlightMode = -1;
			else if ((flags & 8) != 0) highlightMode = 7200000;
			else if ((flags & 4) != 0) highlightMode = 3600000;
			else if ((flags & 2) != 0) highlightMode = 1800000;
		}
		lastSpeakTime = 0L;
		ttsEngine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			private String pendingId;
			private long beginTime;

			private void reportError(String utteranceId, int errorCode) {
				// Once bit 0x4000000 is set, errors are no longer reported. Unchecking the dialog
				// box sets that bit.
				if ((MainActivity.optionFlags & 0x4000000) != 0) return;
				if (active) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// tts is read again on the UI thread because it may have been cleared
							// after the error was queued.
							SpeechEngine engine = ttsEngine;
							if (engine == null) return;
							String report = buildErrorText(engine, utteranceId, errorCode, activity);
							stopTts();
							activity.applyWakeLock(true, false);
							new MessageDialog(activity,
									activity.getString(StringIds.tts) + " " + activity.getString(StringIds.err),
									activity.getString(StringIds.ttserror), activity.getString(StringIds.senderror),
									false, true, true, activity.getString(StringIds.info), false) {
								@Override
								public void onNegative() {
									if (!isDoNotShowAgain()) {
										MainActivity.optionFlags |= 0x4000000;
										MainActivity.saveSettings(ReaderView.this.activity);
									}
									if (dismissed) BrowserUtils.openUrl(ReaderView.this.activity, "https://help.example/tts-error");
								}

								@Override
								public void onPositive() {
									if (!isDoNotShowAgain()) {
										MainActivity.optionFlags |= 0x4000000;
										MainActivity.saveSettings(ReaderView.this.activity);
									}
									AppUtils.reportErrorSimple(ReaderView.this.activity, report);
								}
							}.showDialog();
						}
					});
				} else {
					lastError = buildErrorText(ttsEngine, utteranceId, errorCode, activity);
					stopTtsFromBackground();
				}
			}

			@Override
			public void onError(String utteranceId) {
				isSpeakingNext = false;
				reportError(utteranceId, 0);
			}

			@Override
			public void onError(String utteranceId, int errorCode) {
				isSpeakingNext = false;
				reportError(utteranceId, errorCode);
			}

			@Override
			public void onAudioAvailable(String utteranceId, byte[] audio) {
				if (!active) {
					String id = pendingId;
					if (id != null && id.equals(utteranceId)) {
						pendingId = null;
						// count utterances whose first audio arrived late
						if (SystemClock.uptimeMillis() - beginTime > 500L) audioChunks++;
					}
				}
			}

			@Override
			public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount) {
				if (!active) {
					pendingId = utteranceId;
					beginTime = SystemClock.uptimeMillis();
				}
			}

			@Override
			public void onDone(String utteranceId) {
				isSpeakingNext = false;
				// While paused, the position is saved from cursorLine/columnGap so that resuming
				// restarts there instead of moving on.
				if (activity.ttsPaused) {
					firstVisibleIndex = cursorLine;
					charOffset = columnGap;
					return;
				}
				// Progress callbacks come off the UI thread, so the next utterance is posted to
				// it.
				activity.runOnUiThread(autoAdvanceTask);
			}

			@Override
			public void onStart(String utteranceId) {}

			@Override
			public void onStop(String utteranceId, boolean interrupted) {
				isSpeakingNext = false;
			}
		});
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The service starts only when an auto-stop choice set highlightMode to non-zero.
				// On API 31 and above, a refused foreground start returns before the dialog is
				// dismissed and before speakCurrent runs, so speech never begins.
				if (highlightMode != 0) {
					Intent intent = new Intent(activity, TtsService.class);
					intent.putExtra("class", TextViewActivity.class);
					int sdk = Build.VERSION.SDK_INT;
					if (sdk >= 26) {
						if (sdk > 30) {
							try {
								activity.startForegroundService(intent);
							} catch (ForegroundServiceStartNotAllowedException e) {
								return;
							}
						} else {
							activity.startForegroundService(intent);
						}
					} else {
						activity.startService(intent);
					}
				}
				AppUtils.dismissQuietly(dialog);
				activity.onTtsStarted(compactMode);
				// A negative index restarts from the beginning.
				if (firstVisibleIndex < 0) {
					charOffset = 0;
					firstVisibleIndex = 0;
				}
				speakCurrent();
			}
		});
	}
	
	void runChecked(Activity activity, TtsSettingsController.ListLoadListener listener, Runnable onFinished) {
		AppUtils.runInBackground(new SpeechSetupTask(this, activity, onFinished, listener), activity);
	}

	void setSpeechEngine(SpeechEngine engine) {
		ttsEngine = engine;
	}

	/**
	 * Lists in pageList the languages the engine can speak, the app's language first, then English,
	 * Korean, Japanese, Chinese, Spanish and Turkish, each once.
	 */
	final void populateTtsLanguages(SpeechEngine engine) {
		synchronized (pageList) {
			pageList.clear();
			String lang = AppUtils.getAppLocale().getLanguage();
			Locale[] locales = {Locale.KOREAN, Locale.JAPANESE, Locale.CHINESE, Locale.ENGLISH, AppUtils.spanishLocale, AppUtils.turkishLocale};
			int[] names = {StringIds.korean, StringIds.japanese, StringIds.chinese3, StringIds.english, StringIds.spanish, StringIds.turkish};
			for (int i = 0; i < locales.length; i++) {
				if (locales[i].getLanguage().equalsIgnoreCase(lang) && engine.isLanguageAvailable(locales[i]) == TextToSpeech.LANG_AVAILABLE)
					pageList.add(activity.getString(names[i]));
			}
			int[] order = {3, 0, 1, 2, 4, 5};
			for (int i : order) {
				String name = activity.getString(names[i]);
				if (!pageList.contains(name) && engine.isLanguageAvailable(locales[i]) == TextToSpeech.LANG_AVAILABLE)
					pageList.add(name);
			}
		}
	}
	
	void speakCurrent() {
		if (!activity.ttsMode) return;
		if (textSource.getLineCount() == 1 && activity.bookMode < 4) {
			// Speech is not driven from here in this mode. The view only redraws after one second.
			handler.postDelayed(() -> redrawAll(), 1000L);
			return;
		}
		if (firstVisibleIndex < 0) return;
		// Past the last index: on the last page this ends the text, otherwise speech stops.
		if (firstVisibleIndex > pageLayout.getIndexCount() - 1) {
			if (pageIndex2 + 1 >= pageCount) handleEndOfText(true);
			else if (active) {
				stopTts();
				activity.applyWakeLock(true, false);
			} else stopTtsFromBackground();
			return;
		}
		// The last line has been fully spoken.
		if (firstVisibleIndex == pageLayout.getIndexCount() - 1 && charOffset >= pageLayout.getLineText(firstVisibleIndex).length()) {
			if (pageIndex2 + 1 < pageCount && getNextSpeech() != null) {
				if (active) {
					stopTts();
					activity.applyWakeLock(true, false);
				} else stopTtsFromBackground();
			} else handleEndOfText(true);
			return;
		}
		
		activity.ttsBackground = true;
		drawingLocked = false;
		String next = getNextSpeech();
		
		if (next == null) {
			if (pageIndex2 + 1 >= pageCount) handleEndOfText(true);
			else {
				// No more text on this page, so go to the next page and restart reading after 500
				// ms.
				gotoPage(pageIndex2 + 1, true, false, true);
				handler.postDelayed(() -> restartReading(), 500L);
			}
			return;
		}
		
		currentSentence = next.trim();
		isSpeakingNext = true;
		updateClock(null, false);
		int previousPage = pageIndex2;
		// Realign charStart to the start of the page. If the cursor is still beyond that page,
		// follow the spoken line instead.
		pageIndex2 = clampCharsPerLine(previousPage);
		charStart = pageIndex2 * linesPerPage;
		if (cursorLine >= charStart + linesPerPage) charStart = firstVisibleIndex;
		if (active) {
			invalidate();
		} else {
			if (isAttachedToWindow()) invalidate();
			// stop once the auto-stop timeout has passed
			if (highlightMode > 0 && lastSpeakTime > 0L && SystemClock.uptimeMillis() - lastSpeakTime > highlightMode) {
				stopTtsFromBackground();
				activity.finish();
				return;
			}
			speakPendingText();
			// finishRunnable runs in the background only when the spoken page changed.
			if (previousPage != charStart / linesPerPage) AppUtils.runInBackground(finishRunnable, activity);
		}
	}
    static int LINE_INDENTED = 3;
    static int pageKey;
    final float density;
    private final Paint bitmapPaint = new Paint();
    static boolean soundReady;
    static Map sharedCache = Collections.synchronizedMap(new HashMap<>());
    private final Rect clipRect = new Rect();
    BitmapPool backBitmap;
    protected boolean autoScroll;
    private String lastTitle;
    boolean positionLocked;
    boolean pagedMode;
    int scrollPos;
    boolean verticalMode;
    boolean headerShown;
    int textWidth;
    private boolean sizeChanged;
    int statusHeight;

    private static class UpdateHandler extends Handler {
        private long lastTime;
        ReaderView outer;

        @Override
        public void handleMessage(Message message) {
            this.outer.redrawPage();
        }

        /**
         * Calls closer together than redrawDelayMs collapse into one message; removeMessages(0)
         * drops any pending one, so only the latest call leads to a redraw.
         */
        void postThrottled() {
            long now = SystemClock.uptimeMillis();
            long elapsed = now - this.lastTime;
            long delay = ReaderView.redrawDelayMs;
            this.lastTime = now;
            this.removeMessages(0);
            if (elapsed < delay) {
                // lastTime was set to now just above, so this delay always equals the full
                // redrawDelayMs.
                this.sendMessageDelayed(this.obtainMessage(0), ReaderView.redrawDelayMs - (now - this.lastTime));
            } else {
                this.sendMessage(this.obtainMessage(0));
            }

        }

        UpdateHandler(ReaderView view) {
            this.outer = view;
        }
    }

    void startSpeech() {
        int tries = 0;
        // With no lines laid out there is nothing to read, so only a toast is shown.
        if (this.pageLayout.getIndexCount() == 0) {
            Context context = this.activity;
            Toast.makeText(context, context.getString(StringIds.notext), Toast.LENGTH_SHORT).show();
            return;
        }
        this.stopTts();
        if (!this.activity.checkSilentMode()) {
            return;
        }
        if (this.activity.waitForLayout) {
            // wait up to 5 seconds for the page to be laid out
            for (; tries < 50 && !this.hasActivePage(); tries++) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
            }
        }
        AppUtils.showWaitingDialog(this.activity, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ReaderView.this.runChecked(ReaderView.this.activity, new TtsSettingsController.ListLoadListener() {
                    @Override
                    public void onLoaded(ArrayList list) {
                        // An empty voice list closes the progress dialog and reports that TTS is
                        // unavailable; nothing else runs.
                        synchronized (list) {
                            if (list.size() == 0) {
                                AppUtils.dismissQuietly(dialog);
                                BrowserUtils.showTtsSetupDialog(ReaderView.this.activity);
                                return;
                            }
                        }
                        ReaderView view = ReaderView.this;
                        TextViewActivity owner = view.activity;
                        int line;
                        // A paused session resumes at speechLine only if the position is not
                        // locked and speechLine is positive. A value of 0 falls through unchanged.
                        if (owner.ttsPaused && !view.positionLocked && (line = view.speechLine) > 0) {
                            // When speech stopped ahead of the page start, the view jumps only if
                            // speechLine is at or past the last line shown. Otherwise the current
                            // page already shows it.
                            if (line > view.charStart) {
                                if (line >= Math.min(view.pageLayout.getIndexCount(), view.charStart + view.linesPerPage) - 1) {
                                    // The page number follows from the line; with 20 lines per
                                    // page, speechLine 45 gives charStart 45 and pageIndex2 2.
                                    view.pageIndex2 = (view.charStart = view.speechLine) / view.linesPerPage;
                                    view.anchorOffset = view.scrollOffset;
                                }
                            } else {
                                view.pageIndex2 = (view.charStart = view.speechLine) / view.linesPerPage;
                                view.anchorOffset = view.scrollOffset;
                            }
                        } else if (view.speechLine < 0) {
                            view.speechLine = view.getVisibleFirst();
                            view.speechOffset = 0;
                        }
                        TextViewActivity current = view.activity;
                        current.ttsMode = true;
                        current.ttsPaused = false;
                        // ttsMode and the active and paused flags are set before startReading so
                        // that it sees the new state.
                        TextViewView.counter = 2;
                        view.startSpeaking(false, dialog);
                        TtsService service = TtsService.instance;
                        if (service != null) {
                            service.showPlaybackNotification(true, ReaderView.this.activity.getClass());
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Moves only when the page differs from the current one, and does not keep the cursor.
     */
    void setView(int page) {
        gotoPage(page, false, false, false);
    }

    /**
     * Paints the background over the whole view and then the lines from charStart. getBackground()
     * must not be null here.
     */
    private void setView(Canvas canvas) {
        this.clipRect.left = 0;
        this.clipRect.right = this.viewWidth;
        this.clipRect.top = 0;
        this.clipRect.bottom = this.viewHeight;
        Drawable background = this.getBackground();
        background.setBounds(this.clipRect);
        background.draw(canvas);
        this.drawLines(canvas, this.charStart, true, this.getPaddingLeft(), true);
    }

    private static class InvalidateHandler extends Handler {
        private long lastTime;
        ReaderView outer;

        @Override
        public void handleMessage(Message message) {
            this.outer.invalidate();
        }

        /**
         * Same throttling as UpdateHandler.postThrottled, except the message invalidates the view
         * instead of redrawing the page.
         */
        void scheduleInvalidate() {
            long now = SystemClock.uptimeMillis();
            long elapsed = now - this.lastTime;
            long delay = ReaderView.redrawDelayMs;
            this.lastTime = now;
            this.removeMessages(0);
            if (elapsed < delay) {
                this.sendMessageDelayed(this.obtainMessage(0), ReaderView.redrawDelayMs - (now - this.lastTime));
            } else {
                this.sendMessage(this.obtainMessage(0));
            }

        }

        InvalidateHandler(ReaderView view) {
            this.outer = view;
        }
    }
    private boolean isSelecting;

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.density = 20.0f;
        this.touchState = 0;
        this.pageList = new ArrayList();
        this.handler = new Handler() {
           public void handleMessage(Message message) {
                TextViewActivity owner = ReaderView.this.activity;
                if (owner.isFinishing()) {
                    return;
                }

                switch(message.what) {
                    case 2:
                        // A long press counts only while the touch is still in state 1. Setting
                        // state 6 marks it handled for the events that follow.
                        if (ReaderView.this.touchState != 1) {
                            return;
                        }

                        ReaderView.this.touchState = 6;
                        if (MainActivity.bookmarkMode == 1) {
                            AppUtils.vibrate(owner);
                            ReaderView.this.addBookmarkAtTouch();
                            return;
                        } else if (owner.ttsMode || owner.ttsPaused) {
                            if (MainActivity.bookmarkMode == 32) {
                                AppUtils.vibrate(owner);
                                ReaderView.this.addBookmarkAtTouch();
                            }

                            return;
                        }

                        // Action 4, or a busy view, falls through to the arrow menu or the
                        // long-press menu below.
                        if (MainActivity.bookmarkMode != 4 && !ReaderView.this.busy) {
                            if (ReaderView.this.bottomEdgeSwipe) {
                                AppUtils.vibrate(owner);
                                if (ReaderView.this.activity.isTtsShown()) {
                                    ReaderView.this.bottomEdgeSwipe = false;
                                    ReaderView.this.activity.toggleTtsView();
                                }

                                return;
                            }

                            if (MainActivity.bookmarkMode == 16) {
                                AppUtils.vibrate(owner);
                                ReaderView.this.showSearchDialog(false);
                                return;
                            }

                            if (MainActivity.bookmarkMode == 32) {
                                AppUtils.vibrate(owner);
                                // Display modes 2 and 3 get the color menu instead of the main
                                // menu.
                                if (((MainActivity.textLayoutFlags >> 8) & 0xFF) == 2 || ((MainActivity.textLayoutFlags >> 8) & 0xFF) == 3) {
                                    ReaderView.this.showSettingsMenu(true);
                                    return;
                                }

                                ReaderView.this.showActionMenu(true);
                                return;
                            }

                            if (MainActivity.bookmarkMode == 64) {
                                AppUtils.vibrate(owner);
                                ReaderView.this.activity.showCharsetChooser(false);
                                return;
                            }

                            if (MainActivity.bookmarkMode == 128) {
                                AppUtils.vibrate(owner);
                                // A stored choice of 0x80000 or 0x100000 skips the dialog and
                                // opens with mode 6 or 8.
                                if ((MainActivity.textFlags & 0x80000) != 0) {
                                    ReaderView.this.startEdit(false, 6);
                                    return;
                                }

                                if ((MainActivity.textFlags & 0x100000) != 0) {
                                    ReaderView.this.startEdit(false, 8);
                                    return;
                                }

                                (new MessageDialog(ReaderView.this.activity, ReaderView.this.activity.getString(StringIds.edittext2), ReaderView.this.activity.getString(StringIds.edittext3_desc), ReaderView.this.activity.getString(StringIds.edittext), false, true, true, ReaderView.this.activity.getString(StringIds.edittext4), false) {
                                    @Override
                                    public void onNegative() {
                                        // The negative action applies only when the dialog was
                                        // dismissed through it.
                                        if (this.dismissed) {
                                            if (!this.isDoNotShowAgain()) {
                                                MainActivity.textFlags |= 0x100000;
                                                MainActivity.saveSettings(ReaderView.this.activity);
                                            }

                                            ReaderView.this.startEdit(false, 8);
                                        }
                                    }

                                    @Override
                                    public void onPositive() {
                                        if (!this.isDoNotShowAgain()) {
                                            MainActivity.textFlags |= 0x80000;
                                            MainActivity.saveSettings(ReaderView.this.activity);
                                        }

                                        ReaderView.this.startEdit(false, 6);
                                    }
                                }).showDialog();
                            } else {
                                if (MainActivity.bookmarkMode == 5) {
                                    AppUtils.vibrate(owner);
                                    if (ReaderView.this.activity.slideShow) {
                                        ReaderView.this.activity.slideShow = false;
                                        ReaderView.this.activity.stopSlideShow();
                                    }

                                    int line = Math.max(0, Math.min(ReaderView.this.linesPerPage - 1, (int)Math.ceil((double)((ReaderView.this.touchPoint.y - ReaderView.this.scrollOffset) / (float)ReaderView.this.lineHeight))));
                                    if (line < 0) {
                                        line = 0;
                                    }

                                    (new SlideSettingsPopup(ReaderView.this.activity, (line + ReaderView.this.charStart) / ReaderView.this.linesPerPage, StringIds.slideshow_desc2)).resizeDialog();
                                } else if (MainActivity.bookmarkMode == 256) {
                                    AppUtils.vibrate(owner);
                                    if (ReaderView.this.activity.ttsMode) {
                                        ReaderView.this.activity.pauseTts(1);
                                    } else if (ReaderView.this.activity.slideShow && !ReaderView.this.activity.slidePaused) {
                                        ReaderView.this.activity.toggleSlide();
                                    }

                                    ReaderView.this.showFastSkip();
                                    ReaderView.this.goNextPage(false);
                                }
                            }

                            return;
                        }

                        AppUtils.vibrate(owner);
                        if (ReaderView.this.activity.isPageButtonsShown()) {
                            if (!ReaderView.this.busy) {
                                ImageViewView.showArrowMenu(ReaderView.this.activity, ReaderView.this, ReaderView.this.activity.nextButton, ReaderView.this.activity.prevButton, ReaderView.this.activity.pageButtons);
                                return;
                            }

                            ReaderView.this.handleBusyLongPress();
                            return;
                        }

                        ReaderView.this.showActionMenu(true);
                        return;
                    case 3:
                        // Speech sync runs only while no touch is in progress.
                        if (ReaderView.this.touchState != 0) {
                            return;
                        }

                        ReaderView.this.syncToSpeech();
                }

            }
        };
        this.savedState = new Bundle();
        this.finishRunnable = () -> ReaderView.this.clearLastFile();
        // Moves the pending cursorLine and columnGap into firstVisibleIndex and charOffset, then
        // clears the pending values to -1.
        this.autoAdvanceTask = new Runnable() {
            public void run() {
                ReaderView.this.firstVisibleIndex = ReaderView.this.cursorLine;
                ReaderView.this.charOffset = ReaderView.this.columnGap;
                ReaderView.this.columnGap = -1;
                ReaderView.this.cursorLine = -1;
                // A lastLineIndex of 1 means the page is finished. It becomes 2 and the next page
                // is shown, or end of text is handled when no page is left.
                if (ReaderView.this.lastLineIndex == 1) {
                    ReaderView.this.lastLineIndex = 2;
                    int nextPage = ReaderView.this.clampCharsPerLine(ReaderView.this.pageIndex2 + 1);
                    if (nextPage < ReaderView.this.pageCount) {
                        ReaderView.this.gotoPage(nextPage, true, false, false);
                    } else {
                        ReaderView.this.handleEndOfText(true);
                    }
                } else {
                    ReaderView.this.speakCurrent();
                }

            }
        };
        this.lineBuilder = new StringBuilder();
        this.pageMatrix = new Matrix();
        this.lineCounter = 0;
        this.currentScale = 1.0f;
        this.charSpacing = 2.0f;
        this.matrixValues = new float[9];
        this.bookmarkList = new ArrayList(5);
        this.bookmarkIndex = 50;
        this.displayFlags2 = 50 * 5;
        this.decodeOptions = new BitmapFactory.Options();
        this.lineOffsets = new int[100];
        this.pageTexts = new String[500];
        this.clipRect2 = new Rect();
        this.textRect = new Rect();
        this.highlightFrom = 60;
        this.columnRemaining = 5;
        this.dragThreshold2 = 10;
        this.clockDate = new Date();
        this.touchPoint = new PointF();
        this.currentPoint = new PointF();
        this.animStartTime = 0L;
        this.animEndTime = 0L;
        this.pageLayout = TextPaginator.obtain();
        this.textFormatter = TextEllipsizer.forLocale(AppUtils.getAppLocale());
        this.clipPath = new Path();
        this.rightPath = new Path();
        this.backIconAreaPath = new Path();
        this.invalidateHandler = new InvalidateHandler(this);
        this.updateHandler = new UpdateHandler(this);
        this.highlightPath = new Path();
        this.touchSlop = android.view.ViewConfiguration.get(context).getScaledTouchSlop();
        this.redrawTask = this::redrawPage;
        this.elements = new ArrayList();
        this.txtRect2 = new Rect();
        this.tickRunnable = () -> updateClock(null, true);
        this.textBounds = new Rect();
        this.tempRect = new Rect();
        this.loadDimens();
    }

    /**
     * Typefaces are created lazily and again if cleared. Serif and mono stay null until first
     * requested.
     */
    static Typeface getBasicFont() {
        if (basicTypeface == null) {
            basicTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }

        return basicTypeface;
    }

    /**
     * Returns "HH:MM" from one hour upward, for example 3,720,000 ms gives "01:02". Hours above 99
     * show all digits. Below one minute it returns null; otherwise it returns whole minutes plus
     * the minute unit string, for example 150,000 ms gives "2" and the unit.
     */
    private String getElapsed() {
        long elapsed = System.currentTimeMillis() - MainActivity.startTime;
        String text="";
        if (elapsed >= 3600000L) {
            long hours = elapsed / 3600000L;
            elapsed %= 3600000L;
            long minutes = elapsed / 60000L;
            text = text+(hours > 9L ? String.valueOf(hours) : "0" + hours);
            text = text+":";
            text = text+(minutes > 9L ? String.valueOf(minutes) : "0" + minutes);
        } else {
            if (elapsed < 60000L) {
                return null;
            }

            text = text+(elapsed / 60000L);

            text = text+this.activity.getString(StringIds.minute);
        }

        return text;
    }

    /**
     * The page bitmap is sized from clipRect only when first created, so clipRect must already
     * hold the view size. A later size change does not recreate it here.
     */
    private BitmapPool getForeMap() {
        if (this.currentBitmap == null) {
            this.currentBitmap = new BitmapPool(this.clipRect.width(), this.clipRect.height(), this.charStart);
        } else if (this.currentBitmap.quality != this.charStart) {
            this.currentBitmap.quality = this.charStart;
            this.currentBitmap.inUse = false;
        }

        return this.currentBitmap;
    }

    /**
     * Returns the longest form of the progress text: "99.9%" in status mode 4, otherwise
     * pageCount/pageCount.
     */
    private String getMaxSuffix() {
        return (MainActivity.statusBarFlags & 0xFF) == 4 ? "99.9%" : this.pageCount + "/" + this.pageCount;
    }

    static Typeface getMonoFont() {
        if (monoTypeface == null) {
            monoTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        }

        return monoTypeface;
    }

    static Typeface getSanserifFont() {
        if (sansTypeface == null) {
            sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        }

        return sansTypeface;
    }

    static Typeface getSerifFont() {
        if (serifTypeface == null) {
            serifTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        }

        return serifTypeface;
    }

    /**
     * Returns 0 when the status line is off; otherwise footerY plus the bold text size.
     */
    private float getStatusBarPos() {
        if ((MainActivity.statusBarFlags & 0xFF) == 0) {
            return 0.0f;
        }

        return (float)footerY + this.boldPaint.getTextSize();
    }

    int getBGColor() {
        return backgroundColor;
    }

    /**
     * Modes 1 and 8 show the current time, and modes 2 and 16 the time spent. Any other mode gives
     * null.
     */
    String getClock() {
        int mode = MainActivity.statusBarFlags & 0xFF;
        String clock = null;
        if (mode == 0) {
            return null;
        } else {
            StringBuilder builder;
            if (mode != 1 && mode != 8) {
                if (mode != 2 && mode != 16) {
                    return null;
                } else {
                    String elapsed = this.getElapsed();
                    // Under one minute the fixed "below one minute" string is shown instead of a
                    // number.
                    if (elapsed == null) {
                        return this.activity.getString(StringIds.below1m);
                    } else {
                        builder = new StringBuilder();
                        builder.append(elapsed);

                        builder.append(" ");

                        builder.append(this.activity.getString(StringIds.using));
                        clock = builder.toString();
                        return clock;
                    }
                }
            } else {
                this.clockDate.setTime(System.currentTimeMillis());
                if (this.dateFormat == null) {
                    this.dateFormat = AppUtils.getTimeFormat();
                }

                clock = this.dateFormat.format(this.clockDate);
                return clock;
            }
        }
    }

    int getColor() {
        return this.textPaint.getColor();
    }

    int getCurrentPage() {
        return this.pageIndex2;
    }

    /**
     * Format is "pageIndex:charCountBefore", or "-1:" plus the count when autoScroll2 is set.
     * "0:0" is returned when there is no layout or charStart is past the last line.
     */
    String getFileLine() {
        if (this.pageLayout != null && this.charStart < this.pageLayout.getIndexCount()) {
            String prefix;
            if (this.autoScroll2) {
                prefix = "-1:";
            } else {
                prefix = this.pageIndex + ":";
            }
            return prefix + this.charCountBefore;
        } else {
            return "0:0";
        }
    }

    /**
     * Reads hsvBuffer, which must already hold the background color as hue, saturation and value.
     * Dark values (≤ 0.6) and saturated hues from 200 to 280 get the first color.
     */
    int getHeaderColor() {
        float[] hsv = this.hsvBuffer;
        return hsv[2] <= 0.6F || hsv[0] >= 200.0F && hsv[0] <= 280.0F && hsv[1] >= 0.4F ? -11385 : -13421773;
    }

    /**
     * Both branches give the last line of the current page, capped at the last laid-out line. With
     * 20 lines per page, an unaligned charStart of 25 rounds up to end 40, giving 39; an aligned
     * charStart of 40 gives 59. linesPerPage must not be 0.
     */
    int getLastLine() {
        int last;
        int end;
        if (this.charStart % this.linesPerPage != 0) {
            last = this.pageLayout.getIndexCount() - 1;
            end = (this.charStart / this.linesPerPage + 1) * this.linesPerPage;
        } else {
            last = this.pageLayout.getIndexCount() - 1;
            end = this.charStart + this.linesPerPage;
        }

        return Math.min(last, end - 1);
    }

    float getLineSpace() {
        return this.lineSpacingMultiplier;
    }



    /**
     * Does nothing while animating or before the view has a width. Returns true only when the
     * status text changed or statusDirty is set, and only then marks the page bitmap for redraw.
     */
    boolean updateClock(String clock, boolean redraw) {
        if (!this.animating && this.viewWidth > 0) {
            int mode = MainActivity.statusBarFlags & 0xFF;
            if (mode != 0 && this.textSource != null) {
                if (clock == null) {
                    clock = this.getClock();
                }

                // buildTitle must return a non-null string, since equals is called on the result.
                clock = this.buildTitle(clock, mode);
                if (!clock.equals(this.clockText) || MainActivity.batteryChanged) {
                    // statusDirty is cleared only when bitmapMode is not 0.
                    if (MainActivity.batteryChanged && MainActivity.bitmapMode != 0) {
                        MainActivity.batteryChanged = false;
                        this.setPageBitmap(0);
                    }

                    this.clockText = clock;
                    if (redraw) {
                        BitmapPool foreMap = this.currentBitmap;
                        if (foreMap != null) {
                            foreMap.inUse = false;
                        }

                        this.invalidate();
                    }

                    return true;
                }
            }
        }

        return false;
    }

    boolean isBold() {
        return this.boldEnabled;
    }

    boolean isItalic() {
        return this.textPaint.getTextSkewX() != 0.0F;
    }

    /**
     * Counts as scrolling in touch state 2, or in state 5 while an auto mode is on.
     */
    boolean isScrolling() {
        return this.touchState == 2 || this.touchState == 5 && this.autoMode != 0;
    }

    /**
     * Returns the position of the next match line, or -1. Any earlier element highlight is cleared
     * first.
     */
    int findMatch(String text, boolean forward, int cursor) {
        int start;
        int end;
        if (this.currentElement != null) {
            this.currentElement.searchAll(null, 0, (MainActivity.optionFlags & 0x80000) != 0, null);
            this.currentElement = null;
        }

        // Without a current match, the search starts at cursor. A negative cursor means the page
        // start going forward, or the last shown line going back.
        if (this.focusIndex < 0) {
            if (cursor < 0) {
                if (forward) {
                    cursor = this.charStart;
                } else {
                    cursor = Math.min(this.pageLayout.getIndexCount(), this.charStart + this.linesPerPage);
                    --cursor;
                }
            }

            start = cursor;
        } else if (forward) {
            end = this.highlightIndex;
            // With a current match, the rest of its line is searched first, after highlightEnd or
            // before highlightStart. The search then moves to the next or previous line.
            if (this.searchAt(true, end, this.highlightEnd, text)) {
                this.invalidate();
                return this.getLinePosition(end);
            }

            start = end + 1;
        } else {
            if (this.searchAt(false, this.focusIndex, this.highlightStart, text)) {
                this.invalidate();
                return this.getLinePosition(this.focusIndex);
            }

            start = this.focusIndex - 1;
        }

        if (forward) {
            for(end = start; end < this.pageLayout.getIndexCount(); ++end) {
                if (this.searchAt(true, end, 0, text)) {
                    this.invalidate();
                    return this.getLinePosition(end);
                }
            }
        } else {
            for(end = start; end >= 0; --end) {
                // Offset -1 searches each earlier line from its end.
                if (this.searchAt(false, end, -1, text)) {
                    this.invalidate();
                    return this.getLinePosition(end);
                }
            }
        }

        return -1;
    }

    boolean hasActivePage() {
        int key = ReaderView.pageKey;
        return key > 0 && key == this.viewHeight;
    }

    /**
     * The fake-bold flag is always applied. Reload and invalidate happen only when the setting
     * changes.
     */
    void setBold(boolean bold, boolean reload) {
        if (bold) {
           this.textPaint.setFakeBoldText(true);
        } else {
            this.textPaint.setFakeBoldText(false);
        }

        if (this.boldEnabled != bold) {
            this.boldEnabled = bold;
            if (reload) {
                this.load(0,null, null);
            }

            this.invalidate();
        }

    }

    /**
     * Returns without invalidating when the italic state is unchanged. A skew of -0.25 gives the
     * slanted look.
     */
    void setItalic(boolean isItalic, boolean reload) {
        if (isItalic && !this.isItalic()) {
            this.textPaint.setTextSkewX(-0.25F);
            if (reload) {
                this.load(0,null, null);
            }
        } else {
            if (isItalic || !this.isItalic()) {
                return;
            }

            this.textPaint.setTextSkewX(0.0F);
            if (reload) {
                this.load(0,null, null);
            }
        }
        this.invalidate();
    }

    boolean isShadowed() {
        return this.isSelecting;
    }

    /**
     * A negative size uses the current text size. The radius is size * 3/4 / baseTextSize, for
     * example 24 * 0.75 / 24 = 0.75, and is used for both the blur and the offset.
     */
    void setShadow(boolean isShadow, float size) {
        float radius=size;
        if(isShadow) {
            if (size < 0.0F) {
                radius = this.textPaint.getTextSize();
            }

            radius = radius * 3.0f / 4.0f / baseTextSize;
            // Opaque black text gets a different shadow color so the shadow stays visible.
            if (this.textPaint.getColor() == Color.BLACK) {
                this.textPaint.setShadowLayer(radius, radius, radius, -14671840);
            } else {
                this.textPaint.setShadowLayer(radius, radius, radius, Color.BLACK);
            }
        }else{
            this.textPaint.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
        }

        // The shadow layer is always reapplied, but the view is invalidated only when the flag
        // changes.
        if (this.isSelecting != isShadow) {
            this.isSelecting = isShadow;
            this.invalidate();
        }

    }

    void gotoPage(int page, boolean keepCursor, boolean realign, boolean redrawOnly) {
        int current = this.pageIndex2;
        int lines = this.linesPerPage;
        // The view state also resets when realign is asked for and charStart is not on a page
        // boundary. The lines != 0 check guards the modulo.
        if (current != page || lines != 0 && realign && this.charStart % lines != 0) {
            this.pageIndex2 = page;
            // The start is clamped to the last line, so a page past the end still shows the final
            // line. With no lines it becomes -1.
            this.charStart = Math.min(page * lines, this.pageLayout.getIndexCount() - 1);
            this.pageIndex = this.pageLayout.getLineIndex(this.charStart);
            if (!keepCursor) {
                this.cursorLine = this.firstVisibleIndex = -1;
            }

            // A page change drops any search highlight.
            this.highlightEnd = this.highlightStart = this.highlightIndex = this.focusIndex = -1;
            this.anchorOffset = this.scrollOffset;
        }

        // updateClock invalidates the view itself when it reports a change, so invalidate is
        // called only when it did not.
        if (redrawOnly) {
            if (!this.updateClock((String)null, true)) {
                this.invalidate();
            }
        } else if (this.active) {
            if (!this.updateClock((String)null, true)) {
                this.invalidate();
            }

            if (this.activity.slideShow) {
                this.activity.startSlideProgress();
            }
        } else if (keepCursor && this.highlightMode != 0) {
            if (this.firstVisibleIndex >= this.charStart) {
                this.setSpeechPosition(this.firstVisibleIndex, this.charOffset);
            } else {
                this.setSpeechPosition(this.charStart, 0);
            }
        }

    }
    static int activePage;

    static long mAnimDur = 800;
    static int errorCheckCount = 3;
    int animStep;
    int bgColor;

    String getNextSpeech() {
        String text = null;
        int i = 1;
        // Tries at most 10 windows. Each window ends linesPerPage lines further than the last,
        // clamped to the last index. For example, with firstVisibleIndex 100 and linesPerPage 20,
        // the windows end at 119, 139 and so on up to 299.
        while(i < 11) {
            text = extractSentence(firstVisibleIndex, charOffset, Math.min(pageLayout.getIndexCount(), firstVisibleIndex + linesPerPage * i) - 1);
            // A null from extractSentence ends the search at once, even mid-loop.
            if(text == null) return null;
            if(text.length() == 0) {
                // empty sentence: move on to the next line without counting this attempt
                firstVisibleIndex++;
                charOffset = 0;
                continue;
            }
            // Stops widening when lastLineIndex is 0 or 2 or the cursor is on the last index. If
            // no stop condition is met after 10 windows, the text from the widest window is
            // returned.
            if(lastLineIndex == 2 || lastLineIndex == 0 || cursorLine >= pageLayout.getIndexCount() - 1) {
                break;
            }
            i++;
        }
        return text;
    }

    int getPageCount() {
        return this.pageCount;
    }

    BookSource getTextInterface() {
        return this.textSource;
    }

    float getTextSize() {
        return this.textPaint.getTextSize();
    }

    ArrayList<SearchActivity2.TextSearch> getTextsInPage() {
        ArrayList<SearchActivity2.TextSearch> items = new ArrayList<>();
        int lastLine = Math.min(pageLayout.getIndexCount(), charStart + linesPerPage) - 1;
        ArrayList<String> preAdded = new ArrayList<>();

        // index counts every line from charStart, blank ones included, so the label index + 1 is
        // the line's 1-based position on the page.
        int start = charStart;
        int index = 0;

        for(int i = start; i <= lastLine; i++) {
            String line = pageLayout.getLineText(i);
            if(line == null || AppUtils.trimmedLength(line) <= 0) {
                ++index;
                continue;
            }
            int actual = pageLayout.getLineIndex(i);
            char firstChar = line.charAt(0);
            if(firstChar != BookPageSource.MARK_CHAR) {
                items.add(new SearchActivity2.TextSearch(line, line, i, actual, countCharsOnLine(pageLayout, actual, charStart + index), String.valueOf(index + 1), null));
            } else if(line.length() > 1 && line.charAt(1) == BookPageSource.TABLE_CODE_CHAR) {
                String tag = line.substring(0, line.indexOf(' '));
                if(!preAdded.contains(tag)) {
                    items.add(new SearchActivity2.TextSearch(tag, tag, i, actual, 0, String.valueOf(index + 1), null));
                    preAdded.add(tag);
                }
            }
            ++index;
        }
        return items;
    }

    String getTypeFace() {
        Typeface currentTf = textPaint.getTypeface();
        // These typefaces are matched by reference, so an equal but separate Typeface instance
        // falls through to "custom".
        if(currentTf == boldTypeface) return "pen";
        if(currentTf == boldTypeface2) return "hui";
        if(currentTf == sansTypeface) return "sans-serif";
        if(currentTf == monoTypeface) return "mono";
        if(currentTf == serifTypeface) return "serif";
        // Typefaces held in imageCache are reported as embedded, with the file path appended when
        // one is set.
        if(embedFonts.containsValue(currentTf)) {
            if(currentFilePath != null) {
                return "embed" + currentFilePath;
            }
            return "embed";
        }
        return "custom";
    }

    int getVisibleFirst() {
        int start = charStart;
        // Skips the first line once the offset hides more than a quarter of a line. With
        // lineHeight 40, the integer threshold is 10, so a pinchScale of -11 returns start + 1.
        return -pinchScale > (float) (lineHeight / 4) ? start + 1 : start;
    }

    int getYellowColor() {
        int bg = getHeaderColor();
        // This header color is returned unchanged rather than transformed.
        if(bg == -11385) {
            return -11385;
        }

        float[] bgHsv = hsvBuffer;
        // Uses whatever HSV values hsvBuffer currently holds; nothing here fills it. Hue turns 180
        // degrees, and saturation and value move up 80 points modulo 100. For example, HSV (200,
        // 0.5, 0.9) becomes (20, 0.3, 0.7).
        float hue = (int)bgHsv[0];
        hue = (int)((hue + 180) % 360);

        float sat = (int)(bgHsv[1] * 100f);
        sat = (int)((sat + 80) % 100);

        float val = (int)(bgHsv[2] * 100f);
        val = (int)((val + 80) % 100);

        return Color.HSVToColor(new float[]{hue, sat / 100f, val / 100f});

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(textSource == null) {
            if(viewWidth > 0 && viewHeight > 0) {
                if(defaultPaint == null)
                    initTextPaint(activity);
                canvas.drawColor(backgroundColor);
                ImageViewView.drawInfoText(activity, BrowserUtils.getFileNameFromIntent(activity.getIntent()), defaultPaint, canvas, viewWidth, viewHeight, null, activity.getString(StringIds.getready), AppUtils.darkenColor(backgroundColor), ImageViewView.contrastColor(backgroundColor));
            }
            return;
        }
        if(textSource.getLineCount() == 1) {
            if(pageBitmap != null) {
                canvas.save();
                if(backgroundBitmap != null) {
                    canvas.drawBitmap(backgroundBitmap, 0f, 0f, textPaint);
                } else {
                    canvas.drawColor(backgroundColor);
                }
                canvas.drawBitmap(pageBitmap, pageMatrix, textPaint);
                if((MainActivity.statusBarFlags & 0xff) != 0) {
                    drawFooter(canvas, 0);
                }
                canvas.restore();
                return;
            }
            // Clearing hasImage lets the error branch below draw. A columnWidth of 1 keeps the
            // current hasImage value.
            if(columnWidth != 1) {
                hasImage = false;
            }
            // A one-line-count source without a bitmap becomes error 1. This does not happen when
            // it is already preparing (6) or when totalPages is 4 or more.
            if(errorState != 6 && activity.bookMode < 4) {
                errorState = 1;
            }
        }

        if(errorState > 0) {
            if(defaultPaint == null)
                initTextPaint(activity);
            canvas.drawColor(backgroundColor);
            int darkBg = AppUtils.darkenColor(backgroundColor);
            int fg = ImageViewView.contrastColor(backgroundColor);

            // These error screens are drawn only when no page layout is held. Error state 7 is
            // drawn regardless, and any other state falls through to normal drawing once hasImage
            // is true.
            if(!hasImage) {
                if(errorState == 9) {
                    // This cast requires that errorState 9 is only set while textSource is an
                    // ArchiveDocument. Any other source throws ClassCastException here.
                    String archiveExt = ((ArchiveDocument)textSource).getArchiveExtension();
                    showHelpButtons(activity.getString(StringIds.decompress_err2).replace("{0}", archiveExt));
                    ImageViewView.drawInfoText(activity, textSource.getName(), defaultPaint, canvas, viewWidth, viewHeight, activity.getString(StringIds.decompress_err).replace("{0}", archiveExt), null, darkBg, fg);
                    return;
                } else if(errorState == 4) {
                    Uri uri = textSource.getUri();
                    if(uri.getScheme().equals("file") && AppUtils.isArchiveExtension(AppUtils.getExtension(uri.getPath()))) {
                        showHelpButtons(activity.getString(StringIds.invalidimage4));
                    }
                    ImageViewView.drawInfoText(activity, textSource.getName(), defaultPaint, canvas, viewWidth, viewHeight, activity.getString(StringIds.invalidimage4), null, darkBg, fg);
                    return;
                } else if(errorState == 8) { // needs password
                    Uri uri = textSource.getUri();
                    if(uri.getScheme().equals("file") && AppUtils.isArchiveExtension(AppUtils.getExtension(uri.getPath()))) {
                        showHelpButtons(activity.getString(StringIds.invalidpass));
                    }
                    ImageViewView.drawInfoText(activity, textSource.getName(), defaultPaint, canvas, viewWidth, viewHeight, activity.getString(StringIds.invalidpass), null, darkBg, fg);
                    return;
                } else if(errorState == 3) { // no text
                    Uri uri = textSource.getUri();
                    String scheme = uri.getScheme();
                    if(scheme.equals("file") && AppUtils.isArchiveExtension(AppUtils.getExtension(uri.getPath()))) {
                        showHelpButtons(activity.getString(StringIds.notext2));
                    }
                    ImageViewView.drawInfoText(activity, textSource.getName(), defaultPaint, canvas, viewWidth, viewHeight, activity.getString(StringIds.notext2), null, darkBg, fg);
                    return;
                } else if(errorState == 2) { // text too large
                    String footer = activity.isBook && activity.bookMode >= 4 ? activity.getString(StringIds.epubchapteropen2) :
                            AppUtils.getExtension(textSource.getName()).equals("txt") ? activity.getString(StringIds.usesplit) : null;
                    ImageViewView.drawInfoText(activity, textSource.getName(), defaultPaint, canvas, viewWidth, viewHeight, activity.getString(StringIds.toobigfile), footer, darkBg, fg);
                    return;
                } else if(errorState == 1) {
                    ImageViewView.drawInfoText(activity, textSource.getName(), defaultPaint, canvas, viewWidth, viewHeight, activity.getString(StringIds.invalidimage3), null, darkBg, fg);
                    return;
                } else if(errorState == 6) {
                    // Below 4 total pages, the suffix is a sentence label for txt files when
                    // option 0x40 is set. Otherwise it shows layout progress as
                    // pageStarts.size()/pageCount.
                    String pageInfo = activity.bookMode < 4 ? (MainActivity.textOptionFlags & 0x40) != 0 && "txt".equals(AppUtils.getExtension(textSource.getName())) ? " (" + activity.getString(StringIds.sentence) + ')' : "" :
                            " (" + pageLayout.pageStarts.size() + '/' + pageLayout.pageCount + ")";
                    ImageViewView.drawInfoText(activity, textSource.getName(), defaultPaint, canvas, viewWidth, viewHeight, null, activity.getString(StringIds.getready) + pageInfo, darkBg, fg);
                    return;
                }
                return;
            } else if(errorState == 7) {
                ImageViewView.drawInfoText(activity, textSource.getName(), defaultPaint, canvas, viewWidth, viewHeight, activity.getString(StringIds.nospace2), activity.getString(StringIds.nospace3), darkBg, fg);
                return;
            }
        }

        // While TTS keeps running in the background, the page is replaced by a status screen, but
        // pending speech is still fed.
        if(activity.ttsBackground && !active && isAttachedToWindow()) {
            if(defaultPaint == null)
                initTextPaint(activity);
            canvas.drawColor(backgroundColor);
            ImageViewView.drawInfoText(activity, textSource.getName(), defaultPaint, canvas, viewWidth, viewHeight, activity.getString(StringIds.ttsrunning), null, AppUtils.darkenColor(backgroundColor), ImageViewView.contrastColor(backgroundColor));
            speakPendingText();
            return;
        }

        if(touchState == 3 && (MainActivity.askFlags >= 16) && !activity.ttsMode) {
            boolean disabled = (MainActivity.askFlags & 0x2000) != 0 || (MainActivity.askFlags & 0x10) != 0 || (MainActivity.askFlags & 0x20) != 0 || (MainActivity.askFlags & 0x40) != 0;
            try {
                if(disabled) {
                    drawFrame(canvas);
                } else {
                    drawScrollFrame(canvas);
                }
                return;
            } catch(UnsupportedOperationException _use) {
                Toast.makeText(activity, StringIds.cannotani, Toast.LENGTH_SHORT).show();
                setView(canvas);
            }
        } else {
            setView(canvas);
            if(touchState == 5) {
                autoScroll(false);
                return;
            } else if(touchState == 8) {
                goNextPage(false);
                return;
            }
            // marginTop works as a redraw counter in this path. Values 0, 1 and 2 each sleep 10 ms
            // and request another frame, and 3 resets it to 0 and falls through. So
            // speakPendingText runs only on every fourth plain frame.
            if(marginTop <= 2) {
                ++marginTop;
                try {
                    Thread.sleep(10L);
                } catch(Exception _e) {}
                invalidate();
                return;
            } else {
                marginTop = 0;
            }
        }
        speakPendingText();
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        try {
            boolean inMultiWindowMode = activity.isInMultiWindowMode();
            // While background TTS runs on a laid-out view, a resize is ignored. The exception is
            // multi-window mode, where TTS is stopped and layout continues.
            if(activity.ttsBackground) {
                if(viewHeight > 0) {
                    if(inMultiWindowMode) stopTts();
                    else return;
                }
            }
            touchState = 0;
            finishing = false;
            if(!inMultiWindowMode) {
                if(activity.systemUiChanged) {
                    // With system UI hidden, a laid-out page is kept when the orientation is
                    // unchanged, the other side is equal and the new size is not larger. This way
                    // a size change from bars showing or hiding does not repaginate.
                    if(hasImage) {
                        if((newHeight > newWidth & oldHeight > oldWidth) && (viewHeight >= newHeight && viewWidth == newWidth)) {
                            return;
                        }
                        if((newHeight < newWidth & oldHeight < oldWidth) && (viewWidth >= newWidth && viewHeight == newHeight)) {
                            return;
                        }
                    }
                } else if(hasImage && oldWidth > 0 && oldHeight > 0 && (((newHeight > newWidth) & (oldHeight > oldWidth)) || ((newHeight < newWidth) & (oldHeight < oldWidth)))) {
                    return;
                }
            }
            // activePage records a height only when it grows, so shrinking never lowers it.
            if(newHeight > 0 && newHeight > oldHeight) {
                activePage = newHeight;
            }
            clipRect2.left = 0;
            clipRect.left = 0;
            clipRect2.top = 0;
            clipRect.top = 0;
            viewWidth = newWidth;
            clipRect2.right = newWidth;
            clipRect.right = newWidth;
            viewHeight = newHeight;
            clipRect2.bottom = newHeight;
            clipRect.bottom = newHeight;
            // The 80 percent test uses integer math: 1000x1200 gives 83, which passes, and
            // 800x1200 gives 66, which fails. Multi-window mode and full-screen text always clear
            // isDragging.
            isDragging = ((MainActivity.viewerFlags & 32) != 0 || ((MainActivity.viewerFlags & 8388608) != 0 && (newWidth > newHeight || (((MainActivity.viewerFlags & 134217728) != 0) && ((newWidth * 100 / newHeight) > 80))))) && !inMultiWindowMode && !activity.fullscreenText;

            // Scales 50 with the shorter side relative to 1080, with a floor of 25. For example,
            // 720 gives 33 and 480 gives 22, which is raised to 25.
            bookmarkIndex = Math.max(25, 50 * Math.min(newWidth, newHeight) / 1080);
            footerX = AppUtils.isLegacyDevice() ? (viewWidth > viewHeight ? (int)(30 * TextViewActivity.density) : (int)(15 * TextViewActivity.density)) : (int)(3 * TextViewActivity.density);
            if((MainActivity.statusBarFlags & 0xff) != 0) {
                clockText = buildTitle(getClock(), (MainActivity.statusBarFlags & 0xff));
            }
            if((MainActivity.fontFlags & 0x100) != 0) updateFontSizeByMode();
            else updateTextSize();
            setMeasuredDimension(viewWidth, viewHeight);

            if (drawableId != 0) loadBackground(drawableId, oldWidth != newWidth || oldHeight != newHeight);
            // Same width with a changed height only refreshes bottomMargin and reloads the current
            // content without repaginating. A columnWidth of 1 stops even that.
            if(activity.systemUiChanged && !inMultiWindowMode && oldWidth == newWidth && newHeight > 0 && columnWidth > 0) {
                bottomMargin = viewHeight - (getPaddingTop() * 2 + (int)getStatusBarPos());
                if(columnWidth == 1) return;
                releaseTimers();
                int lineCount = textSource.getLineCount();
                if(lineCount == 2) {
                    resumeTts();
                } else if(lineCount == 1) {
                    loadCurrentImage();
                }
                activity.lastSavedPage = -1;
                activity.pendingPage = -1;
            } else if(!hasImage || oldWidth != newWidth) {
                // When a held layout gets a new width, it is dropped and the view shows the
                // preparing screen (6). pagingMode is forced to 3 unless it is already 1 or 2.
                if(hasImage) {
                    hasImage = false;
                    errorState = 6;
                    if(activity.bookMode != 2 && activity.bookMode != 1) {
                        activity.bookMode = 3;
                    }
                    invalidate();
                } else {
                    errorState = 0;
                    if(textSource == null) return;
                }
                if(activity.isBook && activity.bookMode < 4) {
                    errorState = 6;
                    columnWidth = 1;
                    // Orientation is locked for modes 4 and -1 before layout moves to the
                    // background.
                    if(MainActivity.orientation == 4 || MainActivity.orientation == -1) {
                        AppUtils.lockCurrentOrientation(activity);
                    }
                    // The size is copied into finals so that the UI-thread callback relays out the
                    // size seen here, even if the fields change meanwhile.
                    final int width = viewWidth;
                    final int height = viewHeight;
                    AppUtils.runAsyncTask(
                            () -> prepareRenderer(),
                            () -> relayout(width, height, oldWidth, oldHeight),
                            activity
                    );
                    return;
                }
                if(textSource.getLineCount() != 2 && activity.bookMode < 4) {
                    if(textSource.getLineCount() == 1) {
                        loadCurrentImage();
                    } else {
                        hasImage = false;
                        pageCount = 0;
                    }
                } else {
                    if(activity.bookMode >= 4) {
                        BookPageSource publicText = (BookPageSource)textSource;
                        publicText.reload();
                        errorState = 6;
                    } else {
                        if(((MainActivity.textOptionFlags & 0x40) != 0) && "txt".equals(AppUtils.getExtension(textSource.getName()))) {
                            errorState = 6;
                        }
                    }
                    // Only the synchronous path loads embedded fonts before layout. Error state 6
                    // defers the work to retryMeasure off the UI thread.
                    if(errorState != 6) {
                        boolean useParse = activity.hasEmbedFont();
                        activity.loadEmbeddedFonts(useParse, useParse);
                        columnWidth = 1;
                        hasImage = layoutPage(this.pageLayout);
                        resumeTts();
                    } else {
                        columnWidth = 1;
                        if(MainActivity.orientation == 4 || MainActivity.orientation == -1) {
                            AppUtils.lockCurrentOrientation(activity);
                        }
                        final int width = viewWidth;
                        final int height = viewHeight;
                        AppUtils.runAsyncTask(
                                () -> retryMeasure(),
                                () -> handleSizeChange(width, height, oldWidth, oldHeight),
                                activity
                        );
                        return;
                    }
                }
                activity.lastSavedPage = -1;
                activity.pendingPage = -1;
            }
        } catch(java.io.UncheckedIOException _ioe) {
            hasImage = false;
            errorState = 1;
        } catch(OutOfMemoryError _oome) {
            hasImage = false;
            errorState = 2;
        } catch(Throwable e) {
            if(!activity.isFinishing()) {
                AppUtils.showSendErrorDialog(activity, AppUtils.stackTraceToString(e), StringIds.errormail_title);

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateBottomBarMargin(false);
                        handleTapAction();
                        updateBottomBarMarginRight(false);
                    }
                });
            }
            return;
        }
        try {
            scheduleRefresh();
        } catch(Exception _exc) {
            if(!activity.isFinishing()) {
                AppUtils.showSendErrorDialog(activity, AppUtils.stackTraceToString(_exc), StringIds.errormail_title);
            }
        }
    }
	int itemsPerPage, firstLineIndex, charOffset;
	boolean scrollX;
	boolean autoPlayNext, isDragging, busy, isEpubFull, bottomEdgeSwipe;
	boolean highlightedSearchWord;
	private boolean animating2, finishing;
	int viewMode;
	int contentTop, contentBottom;
	int x, y;
	private final Paint paint = new Paint();

	FloatPoint cornerD=new FloatPoint(), centerRegion=new FloatPoint();
	// recent drag velocities, at most five
	final ArrayList<Integer> bookmarkList;
	private BitmapFactory.Options bitmapOptions;
	private final Rect tempRect;
	long animStartTime, animEndTime;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Recorded before any early return, so even events that are swallowed still count as
		// interaction.
		activity.lastInteraction = SystemClock.uptimeMillis();
		if(animating2){
			return true;
		}
		if(autoPlayNext && activity.ttsMode){
			if(activity.controlsVisible){
				activity.ttsButtons.setVisibility(View.VISIBLE);
				activity.controlsShownAt=System.currentTimeMillis();
			}
			return true;
		}
		activity.hideControls(true);
		if (pageBitmap!=null && scaleDetector!=null)
			if (scaleDetector.onTouchEvent(ev)) {
				// While the gesture is in state 9, a touch the scale detector handled goes no
				// further.
				if (touchState == 9)
					return true;
			}
		final PointF p = currentPoint;
		p.set(ev.getX(), ev.getY());

		switch (ev.getAction()) {

		case MotionEvent.ACTION_MOVE: {
			if (touchState == 6 || touchState == 8 || pageBitmap==null && isDragging
					|| touchPoint.y < dragThreshold2 || touchState == 10)
				return true;
			final float dx = p.x - touchPoint.x,  dy = p.y - touchPoint.y;

			if (activity.slideShow && !activity.slidePaused
					&& (Math.abs(dx) > columnRemaining || Math.abs(dy) > columnRemaining)) {
				activity.toggleSlide();
				touchState = 0;
				return true;
			}

			if (pageBitmap!=null) {//pdf
				if (touchState == 2 || (touchState == 1
								|| touchState == 4
								|| touchState == 11)
								&& (Math.abs(dy) > columnRemaining || Math
										.abs(dx) > columnRemaining)) {
					// A false result turns an active drag into state 11, which a later ACTION_UP
					// only resets. On success the reference point moves, so the next dx and dy are
					// measured from here.
					if(!adjustMatrixBounds(dx, dy)){
						if (touchState == 2)
							touchState = 11;
					}
					else {
						touchState = 2;
						touchPoint.x=p.x;
						touchPoint.y=p.y;
					}
				}
				return true;
			}
			// Text scrolls by drag only once scrolling has started, or when the low byte of
			// touchMode is positive and the move is mostly vertical and past columnRemaining. A
			// larger move that fails this becomes state 4, which ACTION_UP handles as a swipe.
			if (touchState != 2 && ((MainActivity.textLayoutFlags & 0xff) <= 0 || !(Math.abs(dy) > Math.abs(dx))
					|| !(Math.abs(dy) > columnRemaining))) {
				if (Math.abs(dy) > columnRemaining || Math.abs(dx) > columnRemaining)
					touchState = 4;
				return true;
			}
			if(finishing) return true;
			touchState = 2;
			animEndTime = SystemClock.uptimeMillis();
			if ((MainActivity.textLayoutFlags & 0xff) == 2 && animStartTime > 0 ) {
				// Velocity in pixels per second, e.g. 30 px over 15 ms gives 2000.
				final int cc = Math.round((p.y-touchPoint.y) * 1000.f / (animEndTime - animStartTime));
				if (cc != 0) synchronized (bookmarkList) {
					// Dropping the oldest sample keeps the list at five.
					if(bookmarkList.size()==5) bookmarkList.remove(0);
					bookmarkList.add(cc);
				}
			}
			// Moving the reference point each step makes both dy and the next velocity sample
			// cover only the last step.
			touchPoint.x=p.x;
			touchPoint.y=p.y;
			animStartTime = animEndTime;
			onScroll(dy, true);
			if (activity.ttsMode && !activity.ttsPaused
					&& (MainActivity.textLayoutFlags & 0xff) > 0 && lineCounter>0) {
				stopTts();
			}
			return true;
		}

		case MotionEvent.ACTION_DOWN:
			finishing=false;
			lineCounter=0;
			touchPoint.set(ev.getX(),ev.getY());
			handler.removeMessages(2);
			handler.removeMessages(3);
			if (touchState == 5) {
				touchState = 7;
			}else if (MainActivity.bookmarkMode == 1 || MainActivity.bookmarkMode == 4
					|| MainActivity.bookmarkMode == 0x10 || MainActivity.bookmarkMode == 0x20
					|| MainActivity.bookmarkMode == 0x40 || MainActivity.bookmarkMode == 0x80
					|| MainActivity.bookmarkMode == 5 || MainActivity.bookmarkMode == 0x100
					) {
				touchState = 1;
				// Message 2 fires 800 ms after the press began, unless the next ACTION_DOWN
				// removes it first.
				handler.sendEmptyMessageAtTime(2,
						ev.getDownTime() + ReaderView.animationDuration);
			} else
				touchState = 4;
			autoMode = 0;
			lastDrawTime = animEndTime = 0;
			animStartTime = SystemClock.uptimeMillis();
			break;
		case MotionEvent.ACTION_UP: {
			finishing=false;
			if(busy){
				touchState=0;
				positionBottomButton((int) p.y);
				return true;
			}
			if(bottomEdgeSwipe){
				touchState=0;
				positionSideButton((int) p.y);
				return true;
			}
			if (touchState == 6
					|| touchState == 7
					|| touchState == 10
					|| touchState == 11) {
				touchState = 0;
				return true;
			}
			if (touchState == 2) {
				if (pageBitmap != null) {
					touchState = 0;
					return true;
				}
				if ((MainActivity.textLayoutFlags & 0xff) == 2)
					synchronized (bookmarkList) {
						if (bookmarkList.size() > 2) {
							// The sample taken at lift-off is discarded before the two before it
							// are compared.
							bookmarkList.remove(bookmarkList.size() - 1);
							final int start = bookmarkList.get(bookmarkList.size()-1),
									end = bookmarkList.get(bookmarkList.size()-2);
							// Auto-scroll starts when the newest velocity exceeds displayFlags2,
							// equals the previous one, or has grown in the same direction. Its
							// speed is the mean, e.g. 1200 and 800 give 1000.
							if (Math.abs(start) > displayFlags2 || start==end||start>0&&start>end ||start<0&&start<end) {
								autoMode = (start + end) / 2;
								bookmarkList.clear();
								if (autoScroll(true))
									return true;
								touchState = 0;
								return true;
							}
						} else
							if(bookmarkList.size()>1){
								bookmarkList.remove(bookmarkList.size() - 1);
								if(startFling(bookmarkList.get(bookmarkList.size()-1)))
								return true;
							}else if(bookmarkList.size()>0){
								if(startFling(bookmarkList.get(bookmarkList.size()-1)))
									return true;
							}
						bookmarkList.clear();
					}
				touchState = 0;

				if (activity.ttsPaused
						&& speakMode == 1)
					handler.sendEmptyMessageDelayed(3, ReaderView.animationDuration);
				return true;
			}
			if (touchState == 8) {
				goNextPage(true);
				return true;
			}
			if (touchState == 0) {
				return true;
			}
			final int dx = (int) Math.abs(p.x - touchPoint.x);
			final int dy = (int) Math.abs(p.y - touchPoint.y);
			// Movement under highlightFrom on both axes counts as a tap.
			if (dx < highlightFrom && dy < highlightFrom) {
				if (activity.slideShow) {
					activity.toggleSlide();
					touchState = 0;
					return true;
				}
				if ((touchState==4 || touchState==1)
						&& (MainActivity.menuButton&0xff)==4) {
					// This is the middle 30%–70% box, e.g. 300–700 px on a 1000 px view.
					if(p.y>=viewHeight*3/10
							&& p.y<=viewHeight*7/10
							&& p.x>=viewWidth*3/10
							&& p.x<=viewWidth*7/10) {
						activity.showOpt(null);
						touchState = 0;
						return true;
					}
				}
				touchState = 0;
				if ((MainActivity.askFlags
								& (1
								| 0x2000
								| 0x4000
								| 0x8000))!=0) {
					final int gotoFirst=MainActivity.oneWayMode;
					// tapSide picks the zone: 1 always advances, 2 and 4 advance on the lower or
					// upper half, and 0 and 3 on the right or left half. Any other value consumes
					// the tap without turning.
					if(gotoFirst == 1)
						advance(true);
					else if(gotoFirst==2)
						advance(p.y > this.viewHeight / 2);
					else if(gotoFirst==4)
						advance(p.y < this.viewHeight / 2);
					else if(gotoFirst==0)
						advance(p.x > this.viewWidth / 2);
					else if(gotoFirst==3)
						advance(p.x < this.viewWidth / 2);
					return true;
				}
			} else {
				touchState = 0;
				if (dx < dy && this.isDragging
						&& (MainActivity.textLayoutFlags & 0xff)>0
						&& !this.isEpubFull) {
					this.isEpubFull = true;
					Toast.makeText(this.activity, StringIds.widewarn, Toast.LENGTH_SHORT).show();
				}
				if((MainActivity.askFlags & (2
								| 0x10
								| 0x80
								| 0x400))!=0){
					if (dx < dy && (MainActivity.askFlags & 2)!=0) {
						// Vertical swipes that start or end in the top 50 px do not turn the page.
						if (p.y > 50
								&& this.touchPoint.y > 50)
							advance(this.touchPoint.y > p.y);
						return true;
					}
					if((MainActivity.askFlags & 1)==0)
						return true;
					if (dx >= dy) {
						advance(this.touchPoint.x > p.x);
						return true;
					}
				}
				if (dx >= dy || (MainActivity.paging1Mode & 0x2000000) == 0)
					return true;
				float d1 = p.y;
				if (d1 > 50) {
					float d2 = this.touchPoint.y;
					if (d2 > 50)
						adjustBrightness((int) ((d2 - d1) * 100 / this.bottomMargin));
				}
			}
			break;
		}
		}
		return true;
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		backgroundColor = color;
		// Darkening pure black by HSV value would leave it black, so a fixed dark grey is used
		// instead. Other colours keep 90% of their value, e.g. V 1.0 becomes 0.9.
		if (color != 0xFF000000) {
			Color.colorToHSV(color, hsv);
			hsv[2] = hsv[2] * 9 / 10;
			paint.setColor(Color.HSVToColor(hsv));
		}else
			paint.setColor(0xFF202020);
	}

	void setEpubFragment(int c) {
		TextViewActivity act = activity;
		if (act.isBook) {
			// Documents with fewer than four pages never change chapter here.
			if (act.bookMode < 4)
				return;
			final BookPageSource e2 = (BookPageSource) textSource;
			e2.setChapterIndex(pageLayout.pageForOffset(c));
		}
	}

	void setUnderline(boolean x) {
			hasColorBar = x;
			invalidate();
	}

	private static class RefreshHandler extends Handler{

		void scheduleRefresh(){
			final long now = SystemClock.uptimeMillis();
			final long timeLast = now - lastTime;
			final long fullRefreshInterval = ReaderView.redrawDelayMs;
			lastTime = now;
			// Same coalescing as scheduleInvalidate, but it ends in refreshContent.
			removeMessages(0);
			if (timeLast < fullRefreshInterval) {
				sendMessageDelayed(
						obtainMessage(0),
						ReaderView.redrawDelayMs
								- (now - lastTime));
			} else
				sendMessage(obtainMessage(0));
		}

		private long lastTime;

		ReaderView out;

		RefreshHandler(ReaderView out){
			this.out = out;
		}

		@Override
		public void handleMessage(Message msg) {
			out.refreshContent();
		}
	};

	/**
	 * Starts CacheLoadTask in the background once the dialog is shown, passing the path to load.
	 */
	static class CacheDialogShowListener implements DialogInterface.OnShowListener {
		final String path;
		final ReaderView reader;

		CacheDialogShowListener(ReaderView readerView, String path) {
			this.reader = readerView;
			this.path = path;
		}

		@Override
		public void onShow(final DialogInterface dialog) {
			AppUtils.runInBackground(new CacheLoadTask(this, dialog), reader.activity);
		}

		static class CacheLoadTask implements Runnable {
			final DialogInterface dialog;
			final CacheDialogShowListener owner;

			CacheLoadTask(CacheDialogShowListener listener, DialogInterface dialog) {
				this.owner = listener;
				this.dialog = dialog;
			}

			/**
			 * Runs on the UI thread. A null tile or bitmap gives errorState 1 and no image. Either way the
			 * view ends up with one page at index 0.
			 */
			private void applyImage(PageSource.ImageItem tile) {
				ReaderView readerView;
				if (tile == null || tile.bitmap == null) {
					readerView = this.owner.reader;
					readerView.hasImage = false;
					readerView.errorState = 1;
				} else {
					this.owner.reader.setBitmap(tile.bitmap);
					readerView = this.owner.reader;
					readerView.hasImage = true;
					readerView.columnWidth = 3;
					readerView.errorState = 0;
				}
				readerView.pageCount = 1;
				readerView.pageIndex2 = 0;
				this.owner.reader.updateClock(null, true);
				this.owner.reader.invalidate();
			}

			@Override
			public void run() {
				try {
					owner.reader.textSource.init();
				} catch (Exception unused) {
					AppUtils.dismissQuietly(dialog);
					return;
				}
				owner.reader.releaseTimers();
				// A source with exactly one line is shown as a single image. The tile is fetched here off
				// the UI thread and applied on it.
				if (owner.reader.textSource.getLineCount() == 1) {
					final PageSource.ImageItem tile = owner.reader.textSource.getFontStyle();
					owner.reader.activity.runOnUiThread(new Runnable() {
						public void run() {
							applyImage(tile);
						}
					});
				} else if (!owner.reader.activity.loadEmbeddedFonts(true, owner.reader.activity.hasEmbedFont())) {
					owner.reader.load(0, null, owner.path);
				}
				AppUtils.dismissQuietly(dialog);
			}
		}
	}

	/**
	 * Starts loading only once the dialog is visible. The tap action runs first on the UI thread, then
	 * the load moves to the background.
	 */
	static class LoadDialogShowListener implements DialogInterface.OnShowListener  {
		final boolean flag;
		final int charPos;
		final String name;
		final int pageIndex;
		final ReaderView reader;
		final Runnable onDone;

		LoadDialogShowListener(ReaderView readerView, int page, int position, String searchText, boolean exact, Runnable runnable) {
			this.reader = readerView;
			this.pageIndex = page;
			this.charPos = position;
			this.name = searchText;
			this.flag = exact;
			this.onDone = runnable;
		}

		@Override
		public void onShow(final DialogInterface dialogInterface) {
			reader.handleTapAction();
			LoadDialogTask loadDialogTask = new LoadDialogTask(this, dialogInterface);
			AppUtils.runInBackground(loadDialogTask, reader.activity);
		}

		static class LoadDialogTask implements Runnable {
			final DialogInterface dialog;
			final LoadDialogShowListener owner;

			LoadDialogTask(LoadDialogShowListener listener, DialogInterface dialogInterface) {
				this.owner = listener;
				this.dialog = dialogInterface;
			}

			@Override
			public void run() {
				// If init throws, the task returns without dismissing the dialog or running onDone.
				try {
					owner.reader.textSource.init();
				} catch (Exception unused) {
					return;
				}
				owner.reader.releaseTimers();
				TextViewActivity textViewActivity = owner.reader.activity;
				// When fonts load, the position is applied directly. Otherwise pageIndex is set first,
				// then loadPosition runs.
				if (textViewActivity.loadEmbeddedFonts(true, textViewActivity.hasEmbedFont())) {
					owner.reader.setPositionAndDraw(owner.pageIndex, owner.charPos, owner.name, owner.flag);
				} else {
					owner.reader.pageIndex = owner.pageIndex;
					owner.reader.load(owner.charPos, owner.name, null);
				}
				AppUtils.dismissQuietly(dialog);
				Runnable runnable = owner.onDone;
				if (runnable != null) {
					// run() is on a background thread, so onDone is posted to the UI thread.
					owner.reader.activity.runOnUiThread(runnable);
				}
			}
		}
	}

	/**
	 * Callback for the delete dialog opened from the reader. Every exit path clears reader.hasEndMark,
	 * so none of these handlers leaves it set.
	 */
	static class ReaderOpenCallback extends FileDeleteDialog {
		final boolean keep;
		final int mode;
		final ReaderView reader;
		final Uri uri;

		ReaderOpenCallback(ReaderView readerView, Activity activity, File file, CharSequence custom, boolean blockVolumeKeys, Uri uri, boolean keep, int mode) {
			super(activity, file, custom, blockVolumeKeys);
			this.reader = readerView;
			this.uri = uri;
			this.keep = keep;
			this.mode = mode;
		}

		private void reflowPages() {
			this.reader.showTtsPanel();
		}

		private void resetViewState() {
			TextViewActivity textViewActivity = this.reader.activity;
			textViewActivity.slideShow = true;
			textViewActivity.slideStartPage = 0;
			textViewActivity.startSlideShow();
		}

		/**
		 * Mode 1 shows the TTS panel and mode 2 starts a slide show from page 0. Any other mode does
		 * nothing. The action runs 100 ms later on the reader's handler.
		 */
		private void scheduleAction(int action) {
			Handler handler;
			Runnable runnable;
			if (action != 1) {
				if (action != 2) return;
				handler = this.reader.handler;
				runnable = new Runnable() {
					public void run() {
						resetViewState();
					}
				};
			} else {
				handler = this.reader.handler;
				runnable = new Runnable() {
					public void run() {
						reflowPages();
					}
				};
			}
			handler.postDelayed(runnable, 100);
		}

		private void reflowPagesLater() {
			this.reader.showTtsPanel();
		}

		private void resetViewStateLater() {
			TextViewActivity textViewActivity = this.reader.activity;
			textViewActivity.slideShow = true;
			textViewActivity.slideStartPage = 0;
			textViewActivity.startSlideShow();
		}

		@Override
		public void applyBoxChoice(boolean fromStart) {
			if (fromStart) {
				// Bit 32 follows the checkbox, but it is cleared only when keep is true; otherwise an
				// unticked box leaves the flag as it was. Each change is saved at once.
				MainActivity.viewFlags |= 32;
				MainActivity.saveSettings(this.reader.activity);
			} else if (this.keep) {
				MainActivity.viewFlags &= ~32;
				MainActivity.saveSettings(this.reader.activity);
			}
			// Only when unticked, with more than one file and a title different from the first file,
			// is the first file passed to exists().
			if (!fromStart && this.reader.textSource.getFiles().size() > 1 && !this.reader.textSource.getTitle().equals(this.reader.textSource.getFiles().get(0))) {
				BookSource bookSource = this.reader.textSource;
				bookSource.exists((String) bookSource.getFiles().get(0));
			}
			// Position is reset before finishWithFile so the reopened file starts at its beginning.
			ReaderView readerView = this.reader;
			readerView.charStart = 0;
			readerView.pageIndex2 = 0;
			readerView.finishWithFile(this.uri, false, false);
			this.reader.hasEndMark = false;
		}

		@Override
		public void applyBothChoice(boolean runAction, boolean fromStart) {
			this.reader.hasEndMark = false;
			if (fromStart) {
				MainActivity.viewFlags |= 32;
				MainActivity.saveSettings(this.reader.activity);
			} else if (this.keep) {
				MainActivity.viewFlags &= ~32;
				MainActivity.saveSettings(this.reader.activity);
			}
			// Bit 16 follows runAction in the same way, but it is cleared only when mode is above 0.
			if (runAction) {
				MainActivity.viewFlags |= 16;
				MainActivity.saveSettings(this.reader.activity);
			} else if (this.mode > 0) {
				MainActivity.viewFlags &= ~16;
				MainActivity.saveSettings(this.reader.activity);
			}
			// Reloads the first file at position 0, 0. When runAction is set, the mode action runs as the
			// load's completion callback instead of the delayed post below. The early return skips the
			// reset and invalidate further down.
			if (!fromStart && this.reader.textSource.getFiles().size() > 1 && !this.reader.textSource.getTitle().equals(this.reader.textSource.getFiles().get(0))) {
				ReaderView readerView = this.reader;
				readerView.loadTextAt((String) readerView.textSource.getFiles().get(0), 0, 0, null, false, !runAction ? null : new Runnable() {
					public void run() {
						scheduleAction(mode);
					}
				});
				return;
			}
			ReaderView readerView2 = this.reader;
			readerView2.charStart = 0;
			readerView2.pageIndex2 = 0;
			readerView2.invalidate();
			// Same dispatch as scheduleAction: mode 1 shows the TTS panel, mode 2 starts the slide
			// show, anything else returns.
			if (runAction) {
				Handler handler;
				Runnable runnable;
				if (this.mode == 1) {
					handler = this.reader.handler;
					runnable = new Runnable() {
						public void run() {
							reflowPagesLater();
						}
					};
				} else if (this.mode != 2) {
					return;
				} else {
					handler = this.reader.handler;
					runnable = new Runnable() {
						public void run() {
							resetViewStateLater();
						}
					};
				}
				handler.postDelayed(runnable, 100);
			}
		}

		@Override
		public void onClosed(boolean useAlternate) {
			if (useAlternate) {
				FileDeleteDialog.showDeleteOptions(this.reader.activity, false);
			}
			this.reader.hasEndMark = false;
		}

		@Override
		public void onDeleteFinished(boolean success) {
			ReaderView readerView = this.reader;
			// forceRefresh takes the dialog's result before the file is reopened.
			readerView.forceRefresh = success;
			readerView.finishWithFile(this.uri, true, false);
			this.reader.hasEndMark = false;
		}

		@Override
		public void onTrashed(File file, boolean toTrash) {
			// hasEndMark is cleared right away, not when DeleteTask finishes behind the waiting
			// indicator.
			AppUtils.showWaitingRunnable(this.reader.activity, new DeleteTask(this, toTrash, file));
			this.reader.hasEndMark = false;
		}
	}

	// Speech position as the activity saves and restores it: start line and offset, end line
	// and offset, and the mark of the sentence being read.
	int speechLine = -1, speechOffset, speechEndLine, speechEndOffset, speechMark;
	static int pageTurnMode;
	static int speakMode;
	boolean panelShown;
	boolean forceRefresh;
	// Auto paging: 1 turns one page at each tick of the activity's clock.
	int autoScrollMode;

	/**
	 * Goes on past the end of the text: the next entry or chapter of the source, or else the next
	 * file beside an archive's entry.
	 */
	void handleEndOfText(boolean forward) {
		if (textSource == null) return;
		String ns = textSource.getIndex() == 1 ? textSource.getCharset() : null;
		if (textSource.next()) loadBook(activity.ttsMode, ns);
		else if (textSource.getPosition() == 16) {
			String f = ArchiveDocument.findNextFile(activity, textSource.getUri(), forward, null);
			if (f != null) finishWithNextFile(textSource.getUri(), f);
			else closeText(true);
		} else closeText(true);
	}

	/**
	 * Closes the reader and hands the next file to the caller. The first line of next is the file,
	 * a second line the history entry to open it at.
	 */
	void finishWithNextFile(Uri uri, String next) {
		String[] names = next.split("\n");
		Intent intent = new Intent();
		intent.putExtra("file", uri.getPath());
		intent.putExtra("next-file", names[0]);
		if (names.length > 1) intent.putExtra("history", names[1]);
		intent.putExtra("force-textviewer", true);
		intent.putExtra("opt", 4096);
		int autoNext = TextViewView.counter;
		if (autoNext == 2 || autoNext == 6) intent.putExtra("autonext", autoNext);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.historyState = 1;
		activity.finish();
	}

	/**
	 * Closes the reader and asks the caller to open uri again. closeAfterRead also deletes the
	 * file after closing.
	 */
	void finishWithFile(Uri uri, boolean closeAfterRead, boolean forceNext) {
		Intent intent = new Intent();
		intent.putExtra("file", uri.getPath());
		intent.putExtra("viewer", "text");
		int autoNext = TextViewView.counter;
		if (autoNext == 2 || autoNext == 6) {
			intent.putExtra("autonext", autoNext);
			intent.putExtra("force-next", forceNext);
		}
		intent.putExtra("closed", true);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
		if (closeAfterRead) BrowserUtils.deleteFileUri(uri, activity);
	}

	/**
	 * At the end of the text, by the end action: closes, offers to close or delete the file (with
	 * a box to go on speaking or sliding from the start), or asks. Speech or a slide show stops
	 * first. autoFinish closes at once when the end action is negative; without it the reader
	 * stays.
	 */
	void closeText(boolean autoFinish) {
		if (textSource == null || activity.isFinishing() || hasEndMark) return;
		// 1 = speaking, 2 = slide show, 0 = neither
		int nextMode = 0;
		if (activity.ttsMode || activity.ttsPaused) {
			activity.ttsPaused = false;
			stopTts();
			nextMode = 1;
		} else if (activity.slideActive) {
			activity.stopSlideShow();
			nextMode = 2;
		}
		final Uri uri = textSource.getUri();
		// -2 keeps the file and records its start; other negative values close after reading.
		if (MainActivity.endAction < 0) {
			if (!autoFinish) return;
			if (MainActivity.endAction == -2) {
				charStart = 0;
				pageIndex2 = 0;
			}
			finishWithFile(uri, MainActivity.endAction != -2, false);
			return;
		}
		if (!activity.fromLauncher && nextMode > 0 && (TextViewView.counter == 2 || TextViewView.counter == 6)) {
			finishWithFile(uri, true, true);
			return;
		}
		boolean showExitDialog = (MainActivity.askFlags & (0x40 | 0x200 | 0x1000 | 0x08)) != 0;
		if (MainActivity.endAction > 0 && !activity.fromLauncher && "file".equalsIgnoreCase(uri.getScheme())) {
			boolean showNextEpisode = textSource.getPosition() == 4 || textSource.getFiles().size() > 1;
			CharSequence option = MainActivity.endAction > 1 && showNextEpisode
					? AppUtils.toStyledText(activity.getString(StringIds.islast).replace("{0}", activity.getString(StringIds.chapterstart_desc))) : null;
			hasEndMark = true;
			FileDeleteDialog dialog = new ReaderOpenCallback(this, activity, new File(uri.getPath()), option, showExitDialog, uri, showNextEpisode, nextMode);
			int buttonMode = showNextEpisode ? ((MainActivity.viewFlags & 0x20) != 0 ? 1 : 2) : 0;
			if (nextMode > 0) {
				String what = activity.getString(nextMode == 1 ? StringIds.tts : StringIds.slide);
				dialog.setCheckBoxes(showNextEpisode ? what : activity.getString(StringIds.afterrewind).replace("{0}", what),
						(MainActivity.viewFlags & 0x10) != 0, buttonMode);
			} else if (showNextEpisode) dialog.setCheckBoxes(null, false, buttonMode);
			dialog.showDialog();
			return;
		}
		int finishButton = MainActivity.keyboardMode > 0 ? StringIds.closefile2 : StringIds.closefile;
		int setupButton = MainActivity.keyboardMode > 0 ? StringIds.setup2 : StringIds.setup;
		new MessageDialog(activity, activity.getString(StringIds.fileclose),
				AppUtils.toStyledText(activity.getString(StringIds.islast).replace("{0}", "")),
				activity.getString(finishButton), false, true, false, activity.getString(setupButton), showExitDialog) {
			@Override
			public void onNegative() {
				if (dismissed) FileDeleteDialog.showDeleteOptions(activity, false);
			}

			@Override
			public void onPositive() {
				finishWithFile(uri, true, false);
			}
		}.showDialog();
	}

	/** Words of a line, split at single spaces; runs of spaces give empty words. */
	static String[] splitWords(String text) {
		return text.split(" ", -1);
	}

	/** Y of layout line on the page, from the top of the view; a line not on the page gives -1. */
	int getLinePosition(int line) {
		int row = line - charStart;
		if (row < 0 || row >= linesPerPage) return -1;
		if (isDragging && row >= columnOffset) row -= columnOffset;
		return (int) (scrollOffset + row * lineHeight);
	}

	/** Ends auto paging and redraws the page. */
	void stopAutoScroll() {
		releaseAutoScroll();
		invalidate();
	}

	/** Ends auto paging without touching the screen. */
	void releaseAutoScroll() {
		autoScrolling = false;
		if (autoPageTask != null) handler.removeCallbacks(autoPageTask);
	}

	/** Auto paging: one page forward at each tick, and stops at the end of the text. */
	void autoScroll() {
		if (pageIndex2 + 1 < pageCount) advance(true);
		else autoScrollMode = 0;
	}

	/**
	 * Fling: start sets the scrolling state, and each frame scrolls by the speed left in autoMode
	 * (pixels a second, 60 frames a second) and slows it down. False once the fling has stopped.
	 */
	boolean autoScroll(boolean start) {
		if (start) touchState = 5;
		if (touchState != 5 || Math.abs(autoMode) < 60) {
			autoMode = 0;
			if (!start) touchState = 0;
			return false;
		}
		onScroll(autoMode / 60.0F, false);
		autoMode = autoMode * 9 / 10;
		invalidate();
		return true;
	}

	/** Shows the reading panel (the speech buttons). */
	void showTtsPanel() {
		panelShown = true;
		if (activity.ttsButtons != null) activity.ttsButtons.setVisibility(View.VISIBLE);
	}

	/** Hides the reading panel. */
	void hidePanel() {
		panelShown = false;
		if (activity.ttsButtons != null) activity.ttsButtons.setVisibility(View.GONE);
	}

	boolean keepsScreenOn() {
		return !allowScreenOff;
	}

	// The window's flags are touched on the UI thread only; a voice's error calls this on its own thread.
	void releaseWakeLock() {
		activity.runOnUiThread(() -> activity.applyWakeLock(false, false));
	}

	/** Jumps to a layout line, clamped to the text, and redraws when asked. */
	void setScrollPosition(int position, boolean redraw) {
		int last = pageLayout.getIndexCount() - 1;
		charStart = Math.max(0, Math.min(position, last));
		pageIndex2 = linesPerPage > 0 ? charStart / linesPerPage : 0;
		pageIndex = pageLayout.getLineIndex(charStart);
		if (redraw) invalidate();
	}

	/** Puts line at the top, shifted up by offset pixels. */
	void scrollToLine(int line, int offset) {
		pinchScale = -offset;
		setScrollPosition(line, true);
	}

	/** A long press while the arrows are being moved ends the move. */
	void handleBusyLongPress() {
		busy = false;
		touchState = 0;
		updateBottomBarMargin(true);
	}

	/** Keeps the menu button above the status line once the second menu button is hidden. */
	void positionStatusBar() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.menuButton.getLayoutParams();
		params.bottomMargin = (int) Math.ceil(getStatusBarPos());
		activity.menuButton.setLayoutParams(params);
	}

	/** Places the page buttons where the dragged arrow was let go, kept as a share of the height. */
	void positionBottomButton(int y) {
		busy = false;
		if (viewHeight > 0) activity.arrowStyle = Math.max(0, viewHeight - y) * 10000 / viewHeight;
		updateBottomBarMargin(true);
	}

	/** Places the speech buttons where the swipe from the bottom edge was let go. */
	void positionSideButton(int y) {
		bottomEdgeSwipe = false;
		int margin = Math.max(0, viewHeight - y);
		if (viewHeight > 0) activity.playBottom = margin * 10000 / viewHeight;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.ttsButtons.getLayoutParams();
		params.bottomMargin = margin;
		activity.ttsButtons.setLayoutParams(params);
	}

	/** Runs one step of the page-curl animation. */
	void startTurnAnimation() {
		if (animationHandler == null) animationHandler = new AnimationHandler(this);
		animationHandler.scheduleStep();
	}

	/** The page image is stale: draw it again. */
	void redrawPage() {
		BitmapPool fore = currentBitmap;
		if (fore != null) fore.inUse = false;
		invalidate();
	}

	void refreshContent() {
		redrawPage();
	}

	/** Paces the steps of the page-curl animation. */
	private static class AnimationHandler extends Handler {
		final ReaderView outer;

		AnimationHandler(ReaderView view) {
			this.outer = view;
		}

		@Override
		public void handleMessage(Message message) {
			outer.stepAnimation();
		}

		void scheduleStep() {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), 10);
		}
	}

	/** Opens the entry of the source with this name. False when the source has none. */
	boolean openNamedChapter(String name) {
		if (!textSource.hasEntry(name)) return false;
		loadBook(false, name);
		return true;
	}

	/** Drops the marks of the last search and redraws the page. */
	void resetScroll() {
		focusIndex = highlightIndex = -1;
		highlightStart = highlightEnd = -1;
		cursorLine = firstVisibleIndex = -1;
		invalidate();
	}

	/** A search going up starts again from the end: shows the last page and gives its last line. */
	int previousPage() {
		if (pageCount > 0) setView(pageCount - 1);
		return pageLayout.getIndexCount() - 1;
	}
}
