package my.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;
import java.util.HashMap;

public abstract class ReaderView extends View {
	final Paint textPaint = new Paint();
	final Paint boldPaint = new Paint();
	protected boolean dirty2;
	TextViewActivity activity;
	static float baseTextSize = 24.0F;
	static int redrawDelayMs = 70;
	static HashMap imageCache = new HashMap();
	Runnable clickRunnable;
	Runnable longPressRunnable;
	int touchState;
	static Typeface boldTypeface3;
	boolean isDragging;
	static boolean serifEnabled;
	int cursorLine;
	final Handler handler;
	private final Runnable finishRunnable;
	ImageView arrowImage;
	int charStart;
	Bitmap pageBitmap;
	boolean animating;
	ScaleGestureDetector scaleDetector;
	float scrollOffset;
	private float initialScrollOffset;
	private Bitmap backgroundBitmap;
	private String clockText;
	int pageCount;
	int pageIndex2;
	int pageIndex;
	String currentTitle;
	int firstLineIndex;
	private float selectionLineHeight;
	int bookmarkIndex;
	int columnOffset;
	private PointF currentPoint;
	private final StringBuilder lineBuilder;

	private class FloatPoint {
		float pointX;
		float pointY;

		void set(float x, float y) {
			pointX = x;
			pointY = y;
		}

		public FloatPoint() {
		}

		/**
		 * Equality is exact float comparison of both coordinates.
		 */
		@Override
		public boolean equals(Object object) {
			if (object instanceof FloatPoint) {
				FloatPoint point = (FloatPoint) object;
				return point.pointX == pointX && point.pointY == pointY;
			}
			return false;
		}

		@Override
		public String toString() {
			return "(" + pointX + "," + pointY + ")";
		}
	}

	boolean autoScroll;
	int lineHeight;
	private int backgroundColor;
	private int bottomMargin;
	long lastSpeakTime;
	TextPaginator pageLayout;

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
		int firstLine = pageLayout.startOfChapter(activity.totalPages >= 4);
		int lastLine = pageLayout.endOfChapter(activity.totalPages >= 4);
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

	int linesPerPage;
	int pageIndex3;
	int charOffset;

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
		// Ceiling division. Example: 101 lines at 25 per page give 5 pages, and pageIndex3, the
		// first line of the last page, is 100.
		pageCount = totalLines / linesPerPage;
		if (totalLines % linesPerPage > 0) {
			pageCount += 1;
		}
		clockText = buildTitle(getClock(), MainActivity.statusBarMode & 0xff);
		pageIndex3 = linesPerPage * (pageCount - 1);
		// A negative pageIndex means "open at the last page".
		if (pageIndex < 0) {
			pageIndex = pageLayout.getLineIndex(pageIndex3);
		}
		// Spacing beyond 1.2 times the text size, plus the pixels left over after whole lines.
		// Example: 1010 % 40 leaves 10.
		selectionLineHeight = Math.max(0.0F, (lineSpacingMultiplier - 1.2F) * textSize)
				+ (bottomMargin % lineHeight);
		initialScrollOffset = scrollOffset = getPaddingTop() + getStatusBarPos() + selectionLineHeight * 2 / 5 + textSize;
		return true;
	}

	private int clampCharsPerLine(int maxChars) {
		return Math.max(charOffset / linesPerPage, maxChars);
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
			if (textSource.getUri().toString().equals(SearchActivity.lastUri)) {
				line = SearchActivity.lastQuery;
			} else {
				line = null;
			}
			if (line == null) {
				line = "";
			}
		} else {
			line = getLineAtTouch(lineIndex);
		}
		Intent intent;
		if (order > 1) {
			intent = new Intent(activity, SearchActivity2.class);
			if (order == 3 && activity.totalPages < 4) {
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
				if (activity.totalPages < 4) {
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
		if ((MainActivity.statusBarMode & 0xff) == 4) {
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

	private int viewWidth;
	private int viewHeight;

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
		int i2 = idx - 1;
		while (true) {
			if (i2 >= 0) {
				charAt = text.charAt(i2);
				if (CharSets.skipCharsPrimary.contains(charAt) || CharSets.fullWidthPunctuation.contains(charAt)) {
					i2++;
					break;
				}
				i2--;
			} else {
				i2 = 0;
				break;
			}
		}
		return text.substring(i2, i2 + Math.min(n - i2, maxLength));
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
	FloatPoint cornerA = new FloatPoint();
	FloatPoint cornerB = new FloatPoint();
	FloatPoint bottomPoint = new FloatPoint();
	FloatPoint cornerD = new FloatPoint();
	FloatPoint centerRegion = new FloatPoint();
	FloatPoint centerPoint = new FloatPoint();
	boolean forward = false;
	int columnRemaining;
	static int dragThreshold = 1;
	int dragThreshold2;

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

	static Paint defaultPaint;
	float dragOffset;
	float fitScale;
	float contentHeight;
	float contentWidth;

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
	private void loadBackground(int drawableId, boolean forceReload) {
		Resources resources = getResources();
		if (forceReload || backgroundBitmap == null || backgroundBitmap.isRecycled()) {
			backgroundBitmap = BitmapFactory.decodeResource(resources, drawableId);
			backgroundBitmap = AppUtils2.scaleBitmap(backgroundBitmap, backgroundBitmap.getWidth(),
					backgroundBitmap.getHeight(), this.viewWidth, this.viewHeight);
		}
		setBackground(new BitmapDrawable(resources, backgroundBitmap));
	}

	private Path buildTopPath() {
		clipPath.reset();
		clipPath.moveTo(cornerA.pointX, cornerA.pointY);
		clipPath.lineTo(cornerB.pointX, cornerB.pointY);
		clipPath.lineTo(bottomPoint.pointX, bottomPoint.pointY);
		clipPath.lineTo(cornerD.pointX, cornerD.pointY);
		clipPath.lineTo(cornerA.pointX, cornerA.pointY);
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
			dragPoint.pointX = 20.0F;
		} else
			dragPoint.pointY = this.viewWidth;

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
		rightPath.moveTo(cornerA.pointX, cornerA.pointY);
		rightPath.lineTo(cornerD.pointX, cornerD.pointY);
		rightPath.lineTo(centerRegion.pointX, centerRegion.pointY);
		rightPath.lineTo(centerPoint.pointX, centerPoint.pointY);
		rightPath.lineTo(cornerA.pointX, cornerA.pointY);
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
		defaultPaint.setTypeface(MainActivity.uiTypeface);
		defaultPaint.setTextSkewX(-0.25F);
		defaultPaint.setAntiAlias(true);
	}

	private Path clipPath;
	private Path rightPath;
	private Path backIconAreaPath;

	/**
	 * With none of these flags set, the area runs from clipRect.right to the right edge of the
	 * view. Otherwise it extends a full view width past clipRect.right.
	 */
	private Path buildSidePath() {
		backIconAreaPath.reset();
		if ((MainActivity.pageAnimFlags & 0x8000) == 0
				&& (MainActivity.pageAnimFlags & 0x400) == 0
				&& (MainActivity.pageAnimFlags & 0x800) == 0
				&& (MainActivity.pageAnimFlags & 0x1000) == 0) {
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
		if (MainActivity.fastSkipZone == 1) {
			this.autoScroll = true;
		} else {
			if (MainActivity.fastSkipZone == 2) {
				this.autoScroll = this.currentPoint.y > this.viewHeight / 2;
			} else {
				if (MainActivity.fastSkipZone == 4) {
					this.autoScroll = this.currentPoint.y < this.viewHeight / 2;
				} else {
					if (MainActivity.fastSkipZone == 0) {
						this.autoScroll = this.currentPoint.x > this.viewWidth / 2;
					} else {
						if (MainActivity.fastSkipZone == 3) {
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
			if ((MainActivity.iconTheme & 0xff00) == 0x100) {
				this.arrowImage.setImageBitmap(IconBitmapCache.getGreyscaleIcon(this.activity));
			} else {
				this.arrowImage.setImageBitmap(ResourceBitmaps.getFastSkipIcon(this.activity));
			}
		} else {
			if ((MainActivity.iconTheme & 0xff00) == 0x100) {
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

	private static SoundPool soundPool;
	private static int soundId;

	/**
	 * The old pool is always released first. With page sound disabled, soundPool therefore stays
	 * null.
	 */
	static void initSound(Context context) {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		if (!MainActivity.pageSoundEnabled) return;
		String pageAnimType = PrefActivity.animTypeName(MainActivity.pageAnimFlags);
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
		MainActivity.brightness = AppUtils.setWindowBrightnessLevel(this.window, min, false);
		Toast.makeText(this.activity, this.activity.getString(StringIds.bright) + " " + MainActivity.brightness, Toast.LENGTH_SHORT).show();
	}

	static long animationDuration = 800L;
	static Resources appResources;
	Matrix pageMatrix;
	static int retryLimit = 3;
	String currentText;
	float[] hsvBuffer = new float[3];
	final TextEllipsizer textFormatter;
	Runnable autoAdvanceTask;
	BookSource textSource;
	String[] pageTexts;
	private final Rect clipRect;
	private final Rect textRect;
	float currentScale;
	private BitmapFactory.Options decodeOptions;
	float[] matrixValues;
	int footerY;
	int footerX;
	private String bookmarkPrefix;
	Bitmap bitmapCache;
	int displayFlags2;
	Window window;
	static Typeface monoTypeface;
	static Typeface serifTypeface;
	protected float lineSpacingMultiplier = 1.6F;
	int highlightStart = -1;
	int highlightEnd = -1;
	int markStart = -1;
	int markEnd = -1;
	int focusIndex;
	int highlightIndex;
	int highlightFrom;
	boolean bottomEdgeSwipe;

}
