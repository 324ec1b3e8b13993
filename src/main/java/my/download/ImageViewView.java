package my.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import gpufilter.FilterConfig;
import my.dorvitra.BrowserUtils;

/**
 * The page view of ImageViewActivity (id curlview). It shows one page of a PageSource, or two
 * pages side by side in the merge (spread) modes, turns pages forward and back, zooms, and runs the
 * slideshow. The static helpers are shared with the other viewers.
 */
public class ImageViewView extends View {
	/** Auto-next mode from the intent; 4 runs the slideshow. */
	public static int autoNextMode;
	/** Index a preload pair carries when its pages did not change (single-page refresh). */
	public static final int noChangeCode = -100;
	/** setView argument: keep the reading direction. */
	public static final int sameDirection = 0;
	/** setView argument: back to the default view. */
	public static final int defaultView = 1;
	/** Bitmap size limits from the preferences, 0 for the built-in limit. */
	public static int transientBitmapMax, transientBitmapSoft;
	/** Colour matrix that inverts the page colours. */
	public static final float[] invertMatrix = {
		-1, 0, 0, 0, 255,
		0, -1, 0, 0, 255,
		0, 0, -1, 0, 255,
		0, 0, 0, 1, 0};

	ImageViewActivity activity;
	PageSource pageList;
	PageLocation currentEntry;
	/** The page shown; an empty item before the first page loads. */
	PageSource.ImageItem currentPage = new PageSource.ImageItem();
	PageSource.ImagePair spreadPair = new PageSource.ImagePair();
	/** Page mode: 0 to 2 single page, 3 and 4 split halves, below 0 two pages merged. */
	int pageMode;
	/** Half of a split page: 0 whole, 1 left, 2 right. */
	int pageSide;
	int touchMode, pendingFlags, openState;
	boolean busy, loadFailed, ready, dialogShowing, skipRecent, deleted;
	boolean rightToLeft;
	float zoom = 1f;
	float zoomMax = 4f;
	float panX, panY;
	boolean sliding;
	long lastSlideTime;
	FSImageActivity fsActivity;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Draws the pages' layer through the colour screen's non-GPU filter, that of filterType. */
	private final Paint filterPaint = new Paint();
	private int filterType;
	private float downX, downY;
	/** A two-finger pinch zooms; the gesture then turns no page. */
	private final ScaleGestureDetector scaleDetector;
	private boolean pinched;

	public ImageViewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context instanceof ImageViewActivity) activity = (ImageViewActivity) context;
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor());
				return true;
			}
		});
	}

	/** Largest bitmap side a page may be decoded to. */
	public static int getBitmapMax() {
		if (transientBitmapMax > 0) return transientBitmapMax;
		return 4096;
	}

	/** Default half of a split mode: mode 3 starts on the left half, mode 4 on the right. */
	public static int mapPageSideAlt(int pageMode) {
		if (pageMode == 3) return 1;
		if (pageMode == 4) return 2;
		return 0;
	}

	/** The label of a half page, e.g. "(L)"; empty for a whole page. */
	public static String sideLabel(int part) {
		if (part == 1) return "(L)";
		if (part == 2) return "(R)";
		return "";
	}

	/** Black or white, whichever reads better on the given background. */
	public static int contrastColor(int color) {
		int lum = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
		return lum > 128 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Fills the canvas with bg and draws the title, a message and a description centred in fg.
	 */
	public static void drawInfoText(Activity activity, String title, Paint paint, Canvas canvas, int width, int height, String message, String description, int bg, int fg) {
		canvas.drawColor(bg);
		paint.setColor(fg);
		paint.setTextAlign(Paint.Align.CENTER);
		float size = paint.getTextSize() > 0 ? paint.getTextSize() : 32f;
		float y = height / 2f - size * 2;
		if (title != null) canvas.drawText(title, width / 2f, y, paint);
		y += size * 2;
		if (message != null) {
			for (String line : message.split("\n")) {
				canvas.drawText(line, width / 2f, y, paint);
				y += size * 1.4f;
			}
		}
		if (description != null) {
			for (String line : description.split("\n")) {
				canvas.drawText(line, width / 2f, y, paint);
				y += size * 1.4f;
			}
		}
	}

	/** Shows the arrow button setup dialog of a viewer. */
	public static void showArrowMenu(Activity activity, View view, ImageButton prevButton, ImageButton nextButton, View buttons) {
		new ArrowSettingsDialog(activity, activity.getString(StringIds.arrowsetting),
				new String[]{activity.getString(StringIds.movearrow), activity.getString(StringIds.arrowpos), activity.getString(StringIds.arrowtype)},
				-1, view, activity, prevButton, nextButton, buttons).show();
	}

	/**
	 * Places the page buttons by position code: 0 both at the bottom, 1 at the sides, 2 at the
	 * top.
	 */
	public static void layoutButtons(int position, View prevButton, View nextButton, View buttons, Activity host) {
		if (buttons == null) return;
		if (buttons.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buttons.getLayoutParams();
			lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.removeRule(RelativeLayout.CENTER_VERTICAL);
			if (position == 2) lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			else if (position == 1) lp.addRule(RelativeLayout.CENTER_VERTICAL);
			else lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			buttons.setLayoutParams(lp);
		}
	}

	/**
	 * Adds a bookmark "name,page:part" (page from 1) to the file's bookmarks, kept tab-separated
	 * in the preferences under "bm-img-" and the path, and runs done afterwards.
	 */
	public static void addBookmark(Activity activity, Uri uri, String name, int index, int part, Runnable done) {
		String key = "bm-img-" + AppUtils.uriToPath(uri);
		android.content.SharedPreferences sp = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		String bookmarks = sp.getString(key, null);
		String bookmark = (name != null ? name : "") + "," + (index + 1) + ":" + part;
		String all = bookmarks != null ? AppUtils.updateRecentList(bookmarks.split("\t"), bookmark, true) : bookmark;
		sp.edit().putString(key, all).apply();
		Toast.makeText(activity, StringIds.bookmarkadded, Toast.LENGTH_SHORT).show();
		if (done != null) done.run();
	}

	/**
	 * The history record of a position: "v3:path\tmajor:minor:count/rangeStart/rangeEnd/split\t
	 * pagemode:part". position is the split row, or -1 for none.
	 */
	public static String buildHistory(PageSource source, PageLocation location, int part, int pageMode, int position, boolean finishedAtEnd, boolean alternate) {
		if (source == null || location == null) return null;
		Uri uri = source.getUri();
		String path = uri != null && "file".equals(uri.getScheme()) ? uri.getPath() : String.valueOf(uri);
		int major = finishedAtEnd && source.getHeight2() == 1 ? -1 : location.major;
		return "v3:" + path + "\t" + major + ":" + location.minor + ":" + source.size() + "/0/0/" + (position >= 0 ? String.valueOf(position) : "-") + "\t" + pageMode + ":" + part;
	}

	/** Reading time since the viewer started, e.g. "12 min". */
	public static String elapsedText(Activity activity) {
		long min = (System.currentTimeMillis() - MainActivity.startTime) / 60000L;
		return min + " min";
	}

	public static void openLink(Activity activity, String url) {
		BrowserUtils.openUrl(activity, url);
	}

	/** The flat position of a location in the source. */
	public static int findPosition(PageLocation location, PageSource source, Activity activity) {
		if (location == null || source == null) return 0;
		return source.getPageIndex(location);
	}

	boolean isSpreadMode() {
		return pageMode < 0;
	}

	boolean isLeftAligned() {
		return !rightToLeft;
	}

	boolean isLoading() {
		return busy;
	}

	boolean isAnimated() {
		return currentPage != null && currentPage.animated;
	}

	/** Rotation in quarter turns a page mode applies; the single-page modes 0 to 2 rotate. */
	int rotationOf(int mode) {
		return mode >= 0 && mode <= 2 ? ((MainActivity.colorIndex >> 8 & 0xf) % 4) : 0;
	}

	void openFile(PageSource source, PageLocation location, int mode, int part, boolean rtl) {
		pageList = source;
		pageMode = mode;
		pageSide = part;
		rightToLeft = rtl;
		if (location == null) location = source.getPage(0);
		currentEntry = location;
		openState = 1;
		loadPages();
	}

	/** Opens the page at flat index with the given half. */
	void openEntryAt(int index, int part) {
		if (pageList == null) return;
		currentEntry = pageList.getPage(Math.max(0, Math.min(index, pageList.size() - 1)));
		pageSide = part;
		loadPages();
	}

	void moveTo(int index, int part) {
		openEntryAt(index, part);
	}

	private int currentIndex() {
		return currentEntry == null ? 0 : pageList.getPageIndex(currentEntry);
	}

	private int step() {
		return isSpreadMode() ? 2 : 1;
	}

	void goNext() {
		if (pageList == null) return;
		if (pageMode > 2 && pageSide == mapPageSideAlt(pageMode)) {
			// The other half of the same page comes first.
			pageSide = 3 - pageSide;
			loadPages();
			return;
		}
		int next = currentIndex() + step();
		if (next >= pageList.size()) {
			// Past the last page the end action decides: close, offer to delete, or next file.
			if (!dialogShowing) finishOrNext(true, null);
			return;
		}
		currentEntry = pageList.getPage(next);
		if (pageMode > 2) pageSide = mapPageSideAlt(pageMode);
		loadPages();
	}

	void goPrevious() {
		if (pageList == null) return;
		if (pageMode > 2 && pageSide != mapPageSideAlt(pageMode) && pageSide != 0) {
			pageSide = 3 - pageSide;
			loadPages();
			return;
		}
		int prev = currentIndex() - step();
		if (prev < 0) {
			if (currentIndex() == 0) {
				if (activity != null) Toast.makeText(activity, StringIds.first, Toast.LENGTH_SHORT).show();
				return;
			}
			prev = 0;
		}
		currentEntry = pageList.getPage(prev);
		if (pageMode > 2) pageSide = 3 - mapPageSideAlt(pageMode);
		loadPages();
	}

	/** Decodes the current page (and its partner in the merge modes). */
	private void loadPages() {
		if (pageList == null || currentEntry == null) return;
		busy = true;
		try {
			int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
			int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
			if (spreadPair.currentTile != null) BitmapUtils.recycle(spreadPair.currentTile.bitmap, spreadPair.currentTile.rotation);
			if (spreadPair.previewTile != null) BitmapUtils.recycle(spreadPair.previewTile.bitmap, spreadPair.previewTile.rotation);
			spreadPair.release(false);
			int index = currentIndex();
			PageSource.ImageItem first = BitmapUtils.rotateItem(pageList.loadTile(currentEntry, isSpreadMode() ? w / 2 : w, h, pageSide), pageList.getHeight2(), rotationOf(pageMode));
			PageSource.ImageItem second = null;
			PageLocation secondEntry = null;
			if (isSpreadMode() && index + 1 < pageList.size()) {
				secondEntry = pageList.getPage(index + 1);
				second = pageList.loadTile(secondEntry, w / 2, h, 0);
			}
			spreadPair.set(first, second, currentEntry, currentEntry, secondEntry);
			spreadPair.loaded = second != null;
			spreadPair.index = index;
			spreadPair.page = currentEntry;
			currentPage = first != null ? first : new PageSource.ImageItem();
			if (first != null && first.bitmap != null && pageMode > 2 && pageSide > 0) {
				first.bitmap = splitHalf(first.bitmap, pageSide);
			}
			loadFailed = first == null || first.bitmap == null && first.drawable == null && first.errorCode != 0;
			ready = !loadFailed;
		} finally {
			busy = false;
		}
		invalidate();
	}

	private static Bitmap splitHalf(Bitmap bitmap, int side) {
		int half = bitmap.getWidth() / 2;
		if (half <= 0) return bitmap;
		return Bitmap.createBitmap(bitmap, side == 2 ? half : 0, 0, half, bitmap.getHeight());
	}

	/** "page/count" of the current position, with the half label in the split modes. */
	String getCurrentPageLabel() {
		if (pageList == null) return "";
		int index = currentIndex();
		String label = (index + 1) + sideLabel(pageSide);
		if (isSpreadMode() && spreadPair.loaded) label += "-" + (index + 2);
		return label + "/" + pageList.size();
	}

	String getPageStatus(int flags) {
		return getCurrentPageLabel();
	}

	/** The history record of the current position, or null before a file is open. */
	String getLastInfo() {
		if (pageList == null || currentEntry == null) return null;
		return buildHistory(pageList, currentEntry, pageSide, pageMode, -1, false, false);
	}

	void updateInfoText() {
		if (activity != null && activity.pageText != null && pageList != null) activity.pageText.setText(getCurrentPageLabel());
	}

	void setView(int mode) {
		if (mode == defaultView) {
			zoom = 1f;
			panX = panY = 0;
		}
		loadPages();
	}

	void scrollAndRedraw(boolean reload) {
		if (reload) loadPages();
		else invalidate();
	}

	void scrollHorizontal(boolean toRight, boolean redraw, boolean animate) {
		panX = 0;
		if (redraw) invalidate();
	}

	void clearTransform() {
		zoom = 1f;
		panX = panY = 0;
	}

	void fitContent(boolean redraw) {
		clearTransform();
		if (redraw) invalidate();
	}

	void setZoomMax(float max) {
		zoomMax = max;
	}

	/** Moves to page index with the given half (the synced or reopened position). */
	void setPageSize(int index, int part) {
		openEntryAt(index, part);
	}

	void layoutByMode() {
		loadPages();
	}

	void loadOverlayImage() {
		invalidate();
	}

	/** The list of more actions: bookmark, slideshow, share and info, as in the recycler viewers. */
	void showMenu(boolean bottom) {
		if (activity == null || pageList == null) return;
		android.content.res.Resources resources = getResources();
		String[] items = {activity.getString(StringIds.selectact1), activity.getString(StringIds.slide), activity.getString(StringIds.shareimage), activity.getString(StringIds.info)};
		Bitmap[] icons = {ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getSlideshowIcon(resources),
				ResourceBitmaps.getShareIcon(resources), ResourceBitmaps.getHelpIcon(resources)};
		new ListDialog(activity, activity.getString(StringIds.selectact), items, icons) {
			@Override
			public void onChosen() {
				if (selectedPosition == 0) {
					if (AppUtils.isDocumentOrArchive(AppUtils.getExtension(pageList.getName())))
						addBookmark(activity, pageList.getUri(), pageList.getPageName(currentEntry), currentIndex(), pageSide, null);
					else new MessageDialog(activity, activity.getString(StringIds.info), activity.getString(StringIds.notzip), false, false).showDialog();
				} else if (selectedPosition == 1) {
					if (activity.autoNext) stopSlide();
					new SlideshowSettings(activity, false, false, StringIds.slide_desc, getCurrentPageLabel()).resizeDialog();
				} else if (selectedPosition == 2) {
					if (currentPage.bitmap != null) BrowserUtils.shareImage(activity, sharedPage());
					else Toast.makeText(activity, StringIds.invalidimg, Toast.LENGTH_SHORT).show();
				} else if (selectedPosition == 3) ImageViewActivity.openHelp(activity);
			}
		}.show();
	}

	/** The page on screen for sharing, as the recycler viewers hand theirs on. */
	private PageSource.PageDetails sharedPage() {
		return ImageViewActivity.pendingShare = PageSource.PageDetails.of(pageList, currentEntry, currentPage.bitmap);
	}

	void setFilter(FilterConfig filter, boolean redraw) {
		if (filter == null) paint.setColorFilter(null);
		else paint.setColorFilter(new ColorMatrixColorFilter(filter.getColorMatrix()));
		if (redraw) invalidate();
	}

	void setFSImageActivity(FSImageActivity fs) {
		fsActivity = fs;
	}

	void startSlide() {
		sliding = true;
		lastSlideTime = SystemClock.uptimeMillis();
		if (activity != null) activity.autoNext = true;
	}

	void stopSlide() {
		sliding = false;
		if (activity != null) activity.autoNext = false;
	}

	void toggleSlide() {
		if (sliding) stopSlide();
		else startSlide();
	}

	/**
	 * Called every 200 ms while the slideshow runs; turns the page every slideMode & 0xff seconds,
	 * and at the last page ends the file as the end action says.
	 */
	void tickSlide() {
		// Armed but not started yet: the interval counts from startSlide.
		if (!sliding) return;
		long now = SystemClock.uptimeMillis();
		long interval = Math.max(1, MainActivity.slideMode & 0xff) * 1000L;
		if (now - lastSlideTime >= interval) {
			lastSlideTime = now;
			if (currentIndex() + step() < pageList.size() || pageMode > 2 && pageSide == mapPageSideAlt(pageMode)) goNext();
			else finishOrNext(true, null);
		}
	}

	/** Drops the shown frame so that the next redraw decodes the page again. */
	void releaseFrame() {
		spreadPair.release(false);
		currentPage = new PageSource.ImageItem();
	}

	void resetUi() {
		busy = false;
		invalidate();
	}

	void reloadUri(Uri uri, boolean keepPosition, boolean animate) {
		if (pageList == null) return;
		PageLocation at = keepPosition ? currentEntry : pageList.getPage(0);
		openFile(pageList, at, pageMode, pageSide, rightToLeft);
	}

	/**
	 * Ends the viewer, handing the file uri back to the caller. atEnd tells whether the file was
	 * closed at its end; forceNext asks the caller to open the next file of the slideshow.
	 */
	void finishWithResult(Uri uri, boolean atEnd, boolean forceNext) {
		if (activity == null) return;
		Intent data = new Intent();
		data.putExtra("file", uri != null ? uri.getPath() : null);
		data.putExtra("viewer", "image");
		data.putExtra("atend", atEnd);
		if (forceNext || autoNextMode == 4) {
			data.putExtra("autonext", 4);
			data.putExtra("force-next", forceNext);
		}
		data.putExtra("closed", true);
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}

	/**
	 * At the end of the file: by the end action it closes, offers to delete the file, or runs next.
	 * A running slideshow stops first.
	 */
	void finishOrNext(boolean autoFinish, Runnable next) {
		if (activity == null || activity.isFinishing() || pageList == null) return;
		boolean wasSliding = activity.autoNext;
		if (wasSliding) stopSlide();
		Uri uri = pageList.getUri();
		int action = MainActivity.endAction;
		if (action < 0) {
			if (autoFinish) finishWithResult(uri, action != -2, false);
			return;
		}
		if (!activity.fromLauncher && wasSliding && autoNextMode == 4) {
			finishWithResult(uri, true, true);
			return;
		}
		if ("file".equalsIgnoreCase(uri.getScheme()) && action > 0 && next == null) {
			dialogShowing = true;
			// In a folder the page on screen is its own file, not the one it was opened with.
			java.io.File shown = new java.io.File(uri.getPath());
			if (pageList.getHeight2() == 1) shown = new java.io.File(shown.getParentFile(), pageList.getPageName(currentEntry));
			new ImageViewCallback(this, activity, shown, true, uri, false).showDialog();
		} else if (next != null) next.run();
		else finishWithResult(uri, true, false);
	}

	void release() {
		spreadPair.release(true);
		currentPage = new PageSource.ImageItem();
		if (pageList != null) pageList.close();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pageList != null && w > 0 && h > 0 && (oldw != w || oldh != h)) loadPages();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (event.getPointerCount() > 1) pinched = true;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			pinched = false;
			return true;
		case MotionEvent.ACTION_UP:
			if (pinched) return true;
			float dx = event.getX() - downX;
			if (Math.abs(dx) > getWidth() / 8f && Math.abs(dx) > 20) {
				if (dx < 0 != (MainActivity.tapMode == 4)) goNext();
				else goPrevious();
			} else if (event.getX() > getWidth() * 2 / 3f) {
				if (MainActivity.tapMode == 4) goPrevious();
				else goNext();
			} else if (event.getX() < getWidth() / 3f) {
				if (MainActivity.tapMode == 4) goNext();
				else goPrevious();
			} else if (activity != null) activity.setControlsVisible(true);
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Zooms by factor around the view centre, within 1 and zoomMax. */
	void zoomBy(float factor) {
		zoom = Math.max(1f, Math.min(zoomMax, zoom * factor));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth(), h = getHeight();
		if (pageList == null) return;
		if (loadFailed || currentPage.bitmap == null) {
			String message = null;
			if (currentPage.errorCode == 2 || currentPage.errorCode == 18) message = getContext().getString(StringIds.invalidpass);
			else if (currentPage.errorCode != 0) message = getContext().getString(StringIds.invalidimage3);
			textPaint.setTextSize(getResources().getDisplayMetrics().density * 16);
			drawInfoText(activity, pageList.getName(), textPaint, canvas, w, h, message, null, MainActivity.backgroundColor, contrastColor(MainActivity.backgroundColor));
			return;
		}
		if ((MainActivity.invertMode & 0xff) != filterType) {
			filterType = MainActivity.invertMode & 0xff;
			filterPaint.setColorFilter(colorFilterOf(filterType));
		}
		if (filterPaint.getColorFilter() != null) canvas.saveLayer(null, filterPaint);
		else canvas.save();
		canvas.scale(zoom, zoom, w / 2f + panX, h / 2f + panY);
		// The right-to-left merge orders (-2, -4, -6) put the first page of a spread on the right.
		boolean rtl = pageMode == -2 || pageMode == -4 || pageMode == -6;
		if (isSpreadMode() && spreadPair.previewTile != null && spreadPair.previewTile.bitmap != null) {
			Bitmap left = rtl ? spreadPair.previewTile.bitmap : currentPage.bitmap;
			Bitmap right = rtl ? currentPage.bitmap : spreadPair.previewTile.bitmap;
			drawFit(canvas, left, new RectF(0, 0, w / 2f, h), true);
			drawFit(canvas, right, new RectF(w / 2f, 0, w, h), false);
		} else drawFit(canvas, currentPage.bitmap, new RectF(0, 0, w, h), null);
		canvas.restore();
	}

	/**
	 * The colour filter of a non-GPU choice of the colour screen (invertMode's low byte): 1
	 * invert, 2 greyscale, 3 contrast, 4 darken, 7 sepia; null for none and for the GPU types.
	 */
	static ColorFilter colorFilterOf(int type) {
		ColorMatrix matrix = new ColorMatrix();
		if (type == 1) matrix.set(invertMatrix);
		else if (type == 2) matrix.setSaturation(0);
		else if (type == 3) return new PorterDuffColorFilter(0x6f000000, PorterDuff.Mode.OVERLAY);
		else if (type == 4) return new PorterDuffColorFilter(0x6f000000, PorterDuff.Mode.DARKEN);
		else if (type == 7) {
			matrix.setSaturation(0);
			ColorMatrix tint = new ColorMatrix();
			tint.setScale(1, 0.95f, 0.82f, 1);
			matrix.setConcat(tint, matrix);
		} else return null;
		return new ColorMatrixColorFilter(matrix);
	}

	/** Draws bitmap fitted into box, against its inner edge (alignRight true) or centred (null). */
	private void drawFit(Canvas canvas, Bitmap bitmap, RectF box, Boolean alignRight) {
		if (bitmap == null || bitmap.isRecycled()) return;
		float scale = Math.min(box.width() / bitmap.getWidth(), box.height() / bitmap.getHeight());
		float dw = bitmap.getWidth() * scale, dh = bitmap.getHeight() * scale;
		float left;
		if (alignRight == null) left = box.left + (box.width() - dw) / 2;
		else if (alignRight) left = box.right - dw;
		else left = box.left;
		float top = box.top + (box.height() - dh) / 2;
		canvas.drawBitmap(bitmap, null, new RectF(left, top, left + dw, top + dh), paint);
	}
}
