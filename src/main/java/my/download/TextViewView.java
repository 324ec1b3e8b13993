package my.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.Toast;

import org.mozilla.universalchardet.Constants;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Holds the charset names that the static block below collects, in the order they are offered.
 */
public class TextViewView extends ReaderView {
	static int counter;
	static public List charsets = new ArrayList();
	// 시스템에서 지원하는 문자셋만 목록에 추가
	static {
		// Order matters: the AppUtils candidates come first, then the three b_2 entries, then the
		// checked extras, and ISO-8859-1 comes last. The three Constants.CHARSET_UTF_8/w/x entries are added without
		// checking availability. Each later entry is added only if the system has it and it is not
		// already listed.
		Set<String> charsetSet = Charset.availableCharsets().keySet();
		List<String> charsetPrefs = AppUtils.getCharsetCandidates();
		for(String charsetPref : charsetPrefs) {
			if(charsetSet.contains(charsetPref)) {
				charsets.add(charsetPref);
			}
		}
		charsets.add(Constants.CHARSET_UTF_8);
		charsets.add(Constants.CHARSET_UTF_16BE);
		charsets.add(Constants.CHARSET_UTF_16LE);
		if(charsetSet.contains(Constants.CHARSET_EUC_KR) && !charsets.contains(Constants.CHARSET_EUC_KR)) {
			charsets.add(Constants.CHARSET_EUC_KR);
		}
		if(charsetSet.contains(Constants.CHARSET_EUC_JP) && !charsets.contains(Constants.CHARSET_EUC_JP)) {
			charsets.add(Constants.CHARSET_EUC_JP);
		}
		if(charsetSet.contains(Constants.CHARSET_SHIFT_JIS) && !charsets.contains(Constants.CHARSET_SHIFT_JIS)) {
			charsets.add(Constants.CHARSET_SHIFT_JIS);
		}
		if(charsetSet.contains(Constants.CHARSET_BIG5) && !charsets.contains(Constants.CHARSET_BIG5)) {
			charsets.add(Constants.CHARSET_BIG5);
		}
		if(charsetSet.contains(Constants.CHARSET_GB18030) && !charsets.contains(Constants.CHARSET_GB18030)) {
			charsets.add(Constants.CHARSET_GB18030);
		}
		if(charsetSet.contains(Constants.CHARSET_TIS620) && !charsets.contains(Constants.CHARSET_TIS620)) {
			charsets.add(Constants.CHARSET_TIS620);
		}
		if(charsetSet.contains("ISO-8859-1") && !charsets.contains("ISO-8859-1")) {
			charsets.add("ISO-8859-1");
		}
	}
	static void saveFontPref(Context context, String font) {
		SharedPreferences preferences = context.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("font", font);
		editor.apply();
	}
	static Typeface resolveFont(Context context) {
		if(serifEnabled) {
			return getSerifFont();
		} else {
			return getSerifTypeface(context);
		}
	}
	/**
	 * When scaling changes the value, both are shown, for example "40%/(38%)".
	 */
	static String formatPercent(BookSource book, int rate) {
		int realRate = (int)book.scale(rate);
		if(rate == realRate) {
			return String.valueOf(rate) + "%";
		} else {
			return rate + "%/(" + realRate + "%)";
		}
	}
	void applyStatusBarColor() {
		// Bit 0x1000000 of statusBarFlags makes the header and page bitmap follow the text color;
		// otherwise they use the header color.
		int backgroundColor = (MainActivity.statusBarFlags & 0x1000000) != 0 ? textPaint.getColor() : getHeaderColor();
		boldPaint.setColor(backgroundColor);
		setPageBitmap(backgroundColor);
		invalidate();
	}
	void applyColorString(int frameColor, String color, boolean clear) {
		colorSpec = color;
		// colorSpec is either "hsv#" followed by hex or one prefix character followed by hex, as
		// in "#ff323232". It is parsed as a long and then cast, so 8-digit ARGB values above
		// 0x7fffffff still parse. Non-hex input throws NumberFormatException.
		int backgroundColor = (int)Long.parseLong(colorSpec.startsWith("hsv#") ? colorSpec.substring(4) : colorSpec.substring(1), 16);
		setBackgroundColor(backgroundColor);
		textPaint.setColor(frameColor);
		Color.colorToHSV(backgroundColor, hsv);
		if(textSource != null && textSource instanceof BookPageSource) {
			BookPageSource coloredBook = (BookPageSource)textSource;
			coloredBook.setTextColor(frameColor);
		}
		int backgroundColor2 = (MainActivity.statusBarFlags & 0x1000000) != 0 ? frameColor : getHeaderColor();
		boldPaint.setColor(backgroundColor2);
		setPageBitmap(backgroundColor2);
		// applySettings passes false, so it neither marks the bitmap changed nor invalidates at
		// this point.
		if(clear) {
			redrawPage();
			invalidate();
		}
	}
	void setRgbColor(int r, int g, int b) {
		int frameColor = Color.rgb(r, g, b);
		textPaint.setColor(frameColor);
		if(textSource != null && textSource instanceof BookPageSource) {
			BookPageSource coloredBook = (BookPageSource)textSource;
			coloredBook.setTextColor(frameColor);
		}
		if((MainActivity.statusBarFlags & 0x1000000) != 0) {
			boldPaint.setColor(frameColor);
			setPageBitmap(frameColor);
		}
		invalidate();
	}
	void setHsvColor(int frameColor, int h, int s, int v, boolean isRgb) {
		int backgroundColor;
		if(isRgb) {
			backgroundColor = Color.rgb(h, s, v);
			Color.colorToHSV(backgroundColor, hsv);
		} else {
			// Hue is in degrees; s and v arrive as percents 0..100 and are scaled to 0..1. When
			// isRgb is set, h, s and v are read as r, g and b instead.
			hsv[0] = h;
			hsv[1] = s / 100.f;
			hsv[2] = v / 100.f;
			backgroundColor = Color.HSVToColor(hsv);
		}
		// toHexString gives unpadded ARGB hex; applyColorString parses it back after stripping
		// "hsv#".
		colorSpec = "hsv#" + Integer.toHexString(backgroundColor);
		setBackgroundColor(backgroundColor);
		textPaint.setColor(frameColor);
		int backgroundColor2 = (MainActivity.statusBarFlags & 0x1000000) != 0 ? frameColor : getHeaderColor();
		boldPaint.setColor(backgroundColor2);
		setPageBitmap(backgroundColor2);
		invalidate();
	}
	void setColorValues(int h, int s, int v, boolean isRgb) {
		int frameColor = isRgb ? Color.rgb(h, s, v) : Color.HSVToColor(new float[] { h, s / 100.f, v / 100.f });
		textPaint.setColor(frameColor);			
		if(textSource != null && textSource instanceof BookPageSource) {
			BookPageSource coloredBook = (BookPageSource)textSource;
			coloredBook.setTextColor(frameColor);
		}
		if((MainActivity.statusBarFlags & 0x1000000) != 0) {
			boldPaint.setColor(frameColor);
			setPageBitmap(frameColor);
		}
		invalidate();
	}
	void loadCustomFont(String fontpath) {
		customFontPath = fontpath;
		if((MainActivity.viewerFlags & 0x1000000) != 0) {
			activity.embedFontMode = 2;
		} else {
			activity.embedFontMode = 0;
		}
		try {
			// An empty path, or a file that fails to load, falls back to resolveFont. A failed
			// load also shows a toast.
			boldTypeface3 = customFontPath.length() > 0 ? Typeface.createFromFile(customFontPath) : resolveFont(activity);
		} catch(Exception ex) {
			Toast.makeText(activity, StringIds.fontloadfail, Toast.LENGTH_SHORT).show();
			boldTypeface3 = resolveFont(activity);
		}
		Typeface currentTypeface3 = textPaint.getTypeface();
		// Identity comparison: the text is restyled only when a different Typeface object is
		// chosen.
		if(currentTypeface3 != boldTypeface3) {
			currentFilePath = null;
			applyTextStyle(boldTypeface3, textPaint.getTextSize(), lineSpacingMultiplier, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true); 
		}
		// Stored as "custom" plus the path; getDefaultFont and applySettings recognise this
		// prefix.
		saveFontPref(activity, "custom" + customFontPath);
	}
	void setNamedFont(String font) {
		activity.embedFontMode = 1;
		Typeface currentTypeface = textPaint.getTypeface();
		// Applies nothing when the chosen embedded font is already the current typeface.
		if(currentTypeface != (Typeface)embedFonts.get(font)) {
			currentFilePath = font;
			applyTextStyle((Typeface)embedFonts.get(font), textPaint.getTextSize(), lineSpacingMultiplier, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
		}
	}
	void setDocument(BookSource book, int rotate, int frameColor, String color, float size, float letterRate, 
			float lineSpace, String font, int left, int top, boolean bold, boolean italic, boolean shadow, boolean underline, Window window) {
		// Runs only when font, color, frame color and text size all match these exact values. The
		// positive choice resets preferences, returns the file path as the result and finishes the
		// activity.
		if("pen".equals(font) && "#ff323232".equals(color) && frameColor == Color.BLACK && new Paint().getTextSize() == size) {
			InitCheck.report(activity, boldPaint);
			final MessageDialog dlg = new MessageDialog(activity, activity.getString(StringIds.warning), activity.getString(StringIds.initerror), activity.getString(StringIds.restoredefault)) {
				@Override
				public void onPositive() {
					TextViewActivity.resetPreferences(activity);
					Intent intent = new Intent();
					intent.putExtra("file", textSource.getUri().getPath());
					activity.setResult(Activity.RESULT_OK, intent);
					activity.textView = null;
					activity.finish();
				}
			};
			dlg.showDialog();
		}
		// The source is set up before colors and text style are applied.
		setupSource(book, rotate, window);
		applyColorString(frameColor, color, false);
		applyVintageTheme(true);
		activity.applyButtonAlpha();
		setBold(bold, false);
		setItalic(italic, false);
		setShadow(shadow, size);
		setUnderline(underline);
		Typeface typeface3;
		// "embed" may be followed by the embedded font name. fontMode 2 is kept; any other mode
		// becomes 3.
		if(font.startsWith("embed")) {
			if(activity.embedFontMode != 2) {
				activity.embedFontMode = 3;
			}
			if(font.length() > 5) {
				currentFilePath = font.substring(5);
			}
			typeface3 = getDefaultFont();
		} else if(font.startsWith("custom") && boldTypeface3 != null) {
			typeface3 = boldTypeface3;
		} else if("serif".equals(font)) {
			typeface3 = getSerifFont();
		} else if("mono".equals(font)) {
			typeface3 = getMonoFont();
		} else if("pen".equals(font)) {
			typeface3 = getMonoTypeface(activity);
		} else if("hui".equals(font)) {
			typeface3 = getSerifTypeface(activity);
		} else {
			typeface3 = getSanserifFont();
		}
		applyTextStyle(typeface3, size, lineSpace, left, top, letterRate, false);
		activity.logSelectContent(book);
	}
	void setHuiFont() {
		customFontPath = "";
		if((MainActivity.viewerFlags & 0x1000000) != 0) {
			activity.embedFontMode = 2;
		} else {
			activity.embedFontMode = 0;
		}
		Typeface currentTypeface3 = textPaint.getTypeface();
		if(currentTypeface3 != boldTypeface2) {
			currentFilePath = null;
			applyTextStyle(boldTypeface2, textPaint.getTextSize(), lineSpacingMultiplier, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
		}
		saveFontPref(activity, "hui");
	}
	void adjustPaddingLeft(int diff) {
		int newLeft = getPaddingLeft() + diff;
		// Padding is clamped between 2dp and padding_max. For example, at density 3 the minimum is
		// 6px.
		int min = (int)(TextViewActivity.density * 2.f);
		int max = activity.getResources().getDimensionPixelSize(DimenResources.padding_max);
		int left = Math.max(min, Math.min(newLeft, max));
		applyTextStyle(textPaint.getTypeface(), textPaint.getTextSize(), lineSpacingMultiplier, left, getPaddingTop(), textPaint.getTextScaleX(), true);
	}
	void adjustPaddingTop(int diff) {
		int newTop = getPaddingTop() + diff;
		int min = (int)(TextViewActivity.density * 2.f);
		int max = activity.getResources().getDimensionPixelSize(DimenResources.padding_max);
		int top = Math.max(min, Math.min(newTop, max));
		applyTextStyle(textPaint.getTypeface(), textPaint.getTextSize(), lineSpacingMultiplier, getPaddingLeft(), top, textPaint.getTextScaleX(), true);
	}
	void setPenFont() {
		customFontPath = "";
		if((MainActivity.viewerFlags & 0x1000000) != 0) {
			activity.embedFontMode = 2;
		} else {
			activity.embedFontMode = 0;
		}
		Typeface currentTypeface3 = textPaint.getTypeface();
		if(currentTypeface3 != boldTypeface) {
			currentFilePath = null;
			applyTextStyle(boldTypeface, textPaint.getTextSize(), lineSpacingMultiplier, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
		}
		saveFontPref(activity, "pen");
	}
	void reapplyColor() {
		applyColorString(textPaint.getColor(), colorSpec, true);
	}
	/**
	 * The paper image chosen in MainActivity.fontIndex (0x10, 0x20 or 0x40: imagebg1 to 3) becomes
	 * the page background, loaded at the view's size (by onSizeChanged while it has none). False
	 * drops it.
	 */
	void applyVintageTheme(boolean on) {
		int bg = MainActivity.fontIndex;
		drawableId = !on ? 0 : (bg & 0x10) != 0 ? DrawableIds.imagebg1 : (bg & 0x20) != 0 ? DrawableIds.imagebg2
				: (bg & 0x40) != 0 ? DrawableIds.imagebg3 : 0;
		if (drawableId != 0 && getWidth() > 0) loadBackground(drawableId, true);
		requestLayout();
		invalidate();
	}
	/** Drops the paper image, so the page is drawn in the plain background colour again. */
	void clearCachedBitmap() {
		drawableId = 0;
		redrawPage();
	}
	void adjustTextSize(int diff) {
		// Each step moves the size by dragThreshold pixels, clamped between defaultPadding and
		// baseDpi.
		float targetSize = Math.max(defaultPadding, Math.min(textPaint.getTextSize() + diff * dragThreshold, baseDpi));
		applyTextStyle(textPaint.getTypeface(), targetSize, lineSpacingMultiplier, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
	}
	void setSerifFont() {
		customFontPath = "";
		if((MainActivity.viewerFlags & 0x1000000) != 0) {
			activity.embedFontMode = 2;
		} else {
			activity.embedFontMode = 0;
		}
		Typeface currentTypeface3 = textPaint.getTypeface();
		if(currentTypeface3 != serifTypeface) {
			currentFilePath = null;
			applyTextStyle(serifTypeface, textPaint.getTextSize(), lineSpacingMultiplier, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
		}
		saveFontPref(activity, "serif");
	}
	void setStartPosition(int position, String fragment) {
		charCountBefore = position;
		chapterName2 = fragment;
	}
	void adjustLineSpace(boolean increase) {
		// Working in integer percent avoids float drift. For example, 1.25 becomes 125, then 135,
		// then 1.35; the result is clamped to 1.00..3.50.
		final int space = Math.round(lineSpacingMultiplier * 100);
		final int computed = increase ? space + 10 : space - 10;
		float newSpace = Math.max(100, Math.min(computed, 350)) / 100f;
		applyTextStyle(textPaint.getTypeface(), textPaint.getTextSize(), newSpace, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
	}
	void setSansSerifFont() {
		customFontPath = "";
		if((MainActivity.viewerFlags & 0x1000000) != 0) {
			activity.embedFontMode = 2;
		} else {
			activity.embedFontMode = 0;
		}
		Typeface currentTypeface3 = textPaint.getTypeface();
		if(currentTypeface3 != sansTypeface) {
			currentFilePath = null;
			applyTextStyle(sansTypeface, textPaint.getTextSize(), lineSpacingMultiplier, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
		}
		saveFontPref(activity, "sans-serif");
	}
	void adjustLetterWidth(float diff) {
		// Text scale is clamped to 50..150%. For example, 1.00 with diff 0.05 gives 105, so 1.05.
		int rate = Math.round(textPaint.getTextScaleX() * 100);
		int desired = Math.round(diff * 100);
		int newRate = Math.max(50, Math.min(rate + desired, 150));
		float letterWidth = newRate / 100.f;
		applyTextStyle(textPaint.getTypeface(), textPaint.getTextSize(), lineSpacingMultiplier, getPaddingLeft(), getPaddingTop(), letterWidth, true);
	}
	public TextViewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	int getCurrentRate() {
		int total = getPageCount();
		if(total == 0) {
			return 0;
		} else {
			// A zero page count returns 0 instead of dividing by zero. For example, page index 4
			// of 10 gives 50, and the last page gives 100.
			return (getCurrentPage() + 1) * 100 / total;
		}
	}
	Typeface getDefaultFont() {
		String font = getFontName(activity);
		if(font.startsWith("custom")) {
			if(boldTypeface3 == null) {
				customFontPath = loadCustomFont(activity, font);
			}
			return boldTypeface3;
		} else if("serif".equals(font)) {
			return getSerifFont();
		} else if("sans-serif".equals(font)) {
			return getSanserifFont();
		} else if("mono".equals(font)) {
			return getMonoFont();
		} else if("pen".equals(font)) {
			return getMonoTypeface(activity);
		} else if("hui".equals(font)) {
			return getSerifTypeface(activity);
		} else {
			return resolveFont(activity);
		}
	}
	String getHPadding() {
		// Shown in dp; positive values get a "+" prefix, and zero and negative values have none.
		int padding = (int)(getPaddingTop() / TextViewActivity.density);
		if(padding <= 0) {
			return String.valueOf(padding);
		} else {
			return "+" + padding;
		}
	}
	/**
	 * Builds a tab-separated record: path, encoding, charset or "-", percent, title, font field,
	 * EPUB layout (reopenMode). Returns null when there is no document or URI, or when a local
	 * file is missing and cannot be resolved.
	 */
	String getLastInfo() {
		BookSource textDoc = textSource;
		if(textDoc == null) {
			return null;
		}
		Uri uri = textDoc.getUri();
		String encoding = getFileLine();
		if(uri == null) {
			return null;
		}
		String path;
		String scheme = uri.getScheme();
		String fileScheme = "file";
		if(fileScheme.equals(scheme)) {
			path = uri.getPath();
			File local = new File(path);
			if(! local.exists()) {
				if(! StorageHelper2.isInsideMountedPath(new File(path))) {
					return null;
				} else if(forgetMissing) {
					SharedPreferences pref = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
					MainActivity.removeBookmarks(pref, path, false);
					return null;
				}
			}
		} else {
			path = uri.toString();
		}
		setEpubFragment(charStart);
		String title = textSource.getTitle();
		StringBuilder info = new StringBuilder();
		// A single-line document is always reported at 100%.
		if(textSource.getLineCount() == 1) {
			info.append(path).append('\t').append(encoding).append("\t-\t");
			info.append(formatPercent(textSource, 100)).append('\t');
			info.append(title).append("\t-");
			if(! activity.isBook) {
				info.append("\t0");
			} else {
				info.append('\t').append(activity.reopenMode);
			}
		} else {
			int rate = getCurrentRate();
			// A rate of 0 is written as plain "0" without going through formatPercent.
			String rateStr = rate == 0 ? "0" : formatPercent(textSource, rate);
			if(textSource.getIndex() == 1) {
				info.append(path).append('\t').append(encoding).append("\t").append(textSource.getCharset()).append("\t").append(rateStr);
			} else {
				info.append(path).append('\t').append(encoding).append("\t-\t").append(rateStr);
			}
			if(title == null) {
				info.append("\t-\t-\t0");
			} else if(! activity.isBook) {
				info.append('\t').append(title).append("\t-\t0");
			} else {
				// The font field is the embedded font name, "-", or "2" when fontMode is 2.
				if(activity.hasEmbedFont() && currentFilePath != null) {
					info.append('\t').append(title).append('\t').append(currentFilePath);
				} else if(activity.embedFontMode != 2) {
					info.append('\t').append(title).append("\t-");
				} else {
					info.append('\t').append(title).append("\t2");
				}
				info.append('\t').append(activity.reopenMode);
			}
		}
		return info.toString();
	}
	String getMyFontSize() {
		int size = (int)textPaint.getTextSize();
		// Shows the size in dragThreshold steps with one decimal. For example, with unit 4 and size
		// 18: quotient 4, remainder 2, 2*10/4=5, giving "+4.5".
		int quotient = size / dragThreshold;
		int reminder = size % dragThreshold;
		if(reminder > 0) {
			return "+" + quotient + "." + (reminder * 10 / dragThreshold);
		} else {
			return "+" + quotient;
		}
	}
	String getMyLetterWidth() {
		return Math.round(textPaint.getTextScaleX() * 100) + "%";
	}
	String getMyLineSpace() {
		// Shows spacing above single spacing. For example, 1.25 gives (1250-1000)/10 = 25, so
		// "25%".
		int spacing = Math.round((lineSpacingMultiplier * 1000 - 1000) / 10);
		return String.valueOf(spacing) + "%";
	}
	String getMyPadding() {
		int padding = (int)(getPaddingLeft() / TextViewActivity.density);
		if(padding <= 0) {
			return String.valueOf(padding);
		} else {
			return "+" + padding;
		}
	}

	// "#" or "hsv#" and the hex of the background colour, as saved in the preferences
	String colorSpec;
	// file of the custom font, "" for a built-in one
	String customFontPath;
	// history entries of missing files are dropped instead of written
	boolean forgetMissing;
	// minutes left on the sleep timer of reading aloud, 0 when off
	int ttsTimer;
	// when reading aloud went on with the screen off
	long pausedAt;
	// auto scroll: pixels scrolled and speed
	int scrollPosition;
	int scrollSpeed;
	// reading aloud starts again from the top of the page
	boolean speechStart;
	// the layout is done; onLoaded runs once when it is
	boolean loaded;
	Runnable onLoaded;
	// the hint overlay over the page is shown
	boolean overlayShown;

	/**
	 * Typeface, text size, line spacing, margins and letter width in one go. reload lays the text
	 * out again for the new metrics, at the same place in the text.
	 */
	void applyTextStyle(Typeface typeface, float size, float lineSpace, int left, int top, float letterRate, boolean reload) {
		textPaint.setTypeface(typeface);
		textPaint.setTextSize(size);
		textPaint.setTextScaleX(letterRate);
		boldPaint.setTypeface(typeface);
		lineSpacingMultiplier = lineSpace;
		setPadding(left, top, left, top);
		if (reload && getWidth() > 0 && textSource != null) {
			pageIndex = pageLayout.getIndexCount() > 0 ? pageLayout.getLineIndex(charStart) : pageIndex;
			hasImage = layoutPage(pageLayout);
			resumeTts();
			redrawPage();
		}
	}

	/**
	 * Takes the document to show and the source line to open it at; the layout follows once the
	 * view has its size.
	 */
	void setupSource(BookSource book, int line, Window window) {
		textSource = book;
		this.window = window;
		pageIndex = line;
		charStart = 0;
		pageIndex2 = 0;
		errorState = 0;
		hasImage = false;
		loaded = false;
	}

	/** Blanks the clock of the status line until the next tick sets it again. */
	void clearClock(int color) {
		clockText = "";
		redrawPage();
	}

	void setHintVisible(boolean visible) {
		overlayShown = visible;
		if (overlayImage != null) overlayImage.setVisibility(visible ? VISIBLE : GONE);
	}

	void hideOverlay() {
		setHintVisible(false);
	}

	void refreshView() {
		redrawPage();
	}

	/** The page buttons turn pages with the effect chosen in the settings. */
	void setupPageEffect() {
		initSound(activity);
	}

	/** Dims the page buttons that lead nowhere: back on the first page, forward on the last. */
	void updatePageButtons() {
		if (activity.prevButton != null) activity.prevButton.setEnabled(pageIndex2 > 0);
		if (activity.nextButton != null) activity.nextButton.setEnabled(pageIndex2 + 1 < pageCount);
	}

	boolean isUnderlined() {
		return hasColorBar;
	}

	/** Lays the page out again for a new configuration. */
	void relayout() {
		requestLayout();
		redrawPage();
	}

	/** Scrolls by whole lines; negative goes forward. */
	void scrollByStep(int step) {
		int state = touchState;
		touchState = 5;
		onScroll(step * lineHeight, false);
		touchState = state;
		invalidate();
	}

	/** The reader goes to the background: no animation or fling keeps running. */
	void pauseView() {
		releaseAutoScroll();
		touchState = 0;
		releaseTimers();
	}

	/** Shows the system bars again that full screen mode hid. */
	void restoreSystemUi() {
		activity.getWindow().getDecorView().setSystemUiVisibility(VISIBLE);
	}

	/** Opens the book at a named place. */
	void moveToAnchor(String anchor) {
		load(0, null, anchor);
		invalidate();
	}

	int getLineY(int line) {
		return getLinePosition(line);
	}
}
