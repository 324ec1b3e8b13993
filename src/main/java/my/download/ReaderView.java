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
import app.textflow.TextFlow;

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

	// throttles relayout requests to the redraw delay
	private static class UpdateHandler extends Handler {

		private long lastTime;

		void send() {
			long now = SystemClock.uptimeMillis();
			long diff = now - lastTime;
			long delay = ReaderView.redrawDelayMs;
			lastTime = now;
			// Dropping the pending message means a burst of calls yields one relayout, fired by
			// the latest call.
			removeMessages(0);
			// lastTime already equals now here, so a throttled request always waits the full
			// redrawDelayMs (70 ms by default), not the remainder of the gap.
			if (diff < delay)
				sendMessageDelayed(obtainMessage(0), (ReaderView.redrawDelayMs - (now - lastTime)));
			else
				sendMessage(obtainMessage(0));
		}

		ReaderView outer;

		UpdateHandler(ReaderView outer) {
			this.outer = outer;
		}

		@Override
		public void handleMessage(Message msg) {
			outer.invalidateLayout();
		}
	}

	// throttles invalidate requests to the redraw delay
	private static class InvalidateHandler extends Handler {

		private long lastTime;

		void send() {
			long now = SystemClock.uptimeMillis();
			long diff = now - lastTime;
			long delay = ReaderView.redrawDelayMs;
			lastTime = now;
			// Dropping the pending message means a burst of calls yields one invalidate, fired by
			// the latest call.
			removeMessages(0);
			// lastTime already equals now here, so a throttled request always waits the full
			// redrawDelayMs, not the remainder of the gap.
			if (diff < delay)
				sendMessageDelayed(obtainMessage(0), (ReaderView.redrawDelayMs - (now - lastTime)));
			else
				sendMessage(obtainMessage(0));
		}

		ReaderView outer;

		InvalidateHandler(ReaderView outer) {
			this.outer = outer;
		}

		@Override
		public void handleMessage(Message msg) {
			outer.invalidate();
		}
	}

	static int defaultDensityDpi = 160;
	static int defaultPadding = 8;
	static int columnGap = 20;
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
	 * ASCII record separator, character 30.
	 */
	static final String RECORD_SEPARATOR = String.valueOf((char)30);
	static float defaultTextSize = 24.0F;
	static int redrawDelayMs = 70;
	static HashMap sharedCache = new HashMap<>();
	static Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, 0);
	static Typeface basicTypeface = Typeface.create(Typeface.DEFAULT, 0);
	static long pressDelayMs = 800L;
	static StringBuilder sharedBuilder = new StringBuilder();
	static int LINE_NORMAL = 0;
	static int LINE_SPACED = 1;
	static int LINE_HEADING = 2;
	static int LINE_TABLE = 3;
	// decoded images by index, held softly
	static Map imageCache = Collections.synchronizedMap(new HashMap<>());

	int columnOffset;
	Runnable longPressRunnable;
	boolean autoPlayNext;
	boolean isSpeakingNext;
	ImageView overlayImage;
	float pinchScale;
	int journeyIndex;
	private float baseBottom;
	BookSource textSource;
	boolean fling;
	private float bottomLimit;
	int pageIndex;
	boolean dialogMode;
	TextFlow currentElement;
	int charCountBefore;
	private String bookmarkPrefix;
	private int autoScrollDelay;
	int charOffset;
	private boolean pageTurnDone;
	private boolean bottomArea;
	boolean dirty;
	boolean fullRedraw;
	boolean detectScroll;
	boolean isScrollInit;
	boolean speaking;
	float fitScale;
	boolean isEpubFull;
	boolean isFirstTap;
	float pinchStep;
	private Bitmap backgroundBitmap;
	protected boolean pendingRelayout;
	protected boolean pendingRedraw;
	float bottomMargin;
	protected boolean dirty2;
	float animSpeed;
	boolean autoScrolling;
	int displayFlags;
	boolean forward;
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
	private int backgroundColor;
	long loadTime;
	String currentPath;
	TextViewActivity activity;
	int columnIndex;
	String bookTitle;
	int columnCount;
	String summary;
	Window window;
	Bitmap bitmapCache;
	private int clickCount;
	int textDir;
	private boolean ellipsized;
	private int viewWidth;
	String pathLeaf;
	private SimpleDateFormat clockFormat;
	private int touchState;
	private String clockText;
	private int viewHeight;
	int footerX;
	int pageLines;
	int footerY;
	BitmapPool currentBitmap;
	int charStart;
	boolean bookmarkMode;
	BitmapPool backMap;
	int textLeft;
	int textTop;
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
	FloatPoint cornerD = new FloatPoint();
	FloatPoint centerRegion = new FloatPoint();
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
	int itemsPerPage;
	float pinchStart;
	float startScale;
	float[] matrixValues;
	final ArrayList elements;
	int contentWidth;
	int contentHeight;
	private BitmapFactory.Options decodeOptions;
	int[] lineOffsets;
	String[] words;
	private final Rect clipRect;
	private final Rect clipRect2;
	private final Rect txtRect2;
	int direction;
	int drawableId;
	int swipeCount;
	private Date clockDate;
	PointF startPoint;
	private PointF touchPoint;
	long pressTime;
	long releaseTime;
	TextPaginator pageLayout;
	final TextMeasurer textFormatter;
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
				if (dismissed) AppUtils2.openUrl(ReaderView.this.activity, "https://help.example/arrow-setting");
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
		boolean forward1;
		if (forward) {
			charIndex = charStart;
			forward1 = true;
			drawLines(canvas, charIndex, false, clipRect.left + getPaddingLeft(), forward1);
		}
		else {
			// Going backward, drawing starts from the index given by findAdjacentIndex(false)
			// rather than from charStart.
			charIndex = findAdjacentIndex(false);
			forward1 = false;
			drawLines(canvas, charIndex, false, clipRect.left + getPaddingLeft(), forward1);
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
			InputStream stream = pageLayout.source.openImage(imageIndex);
			// The shared options object is reused, so both fields are set again before every
			// decode.
			BitmapFactory.Options options = this.decodeOptions;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = inSampleSize;
			bitmap = BitmapFactory.decodeStream(stream, null, options);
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
			loadPosition(0, null, null);
		}
	}

	private void adjustBottomMargin() {
		this.activity.menuButton2.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) activity.menuButton2.getLayoutParams();
		// sizeMode 1 lifts the button by 50 dp; any other mode uses 100 dp.
		float dp1 = MainActivity.sizeMode == 1 ? 50 : 100;
		int px1 = AppUtils.dpToPx(activity, dp1);
		rl1.bottomMargin = px1;
		activity.menuButton2.setLayoutParams(rl1);
	}

	// draws the words spread over the given width; returns the x after the last word
	private float drawJustifiedLine(Canvas canvas, String str, float x, float y, int paddingWidth)
	{
		// An empty string draws nothing and returns 0, not x.
		if (str.length() == 0) return 0;
		String[] tokens = splitWords(str);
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
		canvas.drawText(str, curX, y, textPaint);
		return this.pageLayout.measureWidth(str);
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
}
