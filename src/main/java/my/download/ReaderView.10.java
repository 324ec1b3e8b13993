package my.download;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import speech.SpeechEngine;

public abstract class ReaderView extends View {
    /**
     * A one-character string holding the ASCII record separator U+001E.
     */
    static final String RECORD_SEPARATOR = String.valueOf('\u001e');

    static float baseTextSize = 24f;

    static HashMap imageCache = new HashMap<>();
    static Typeface boldTypeface;
    static Typeface serifTypeface;
    static Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    static Typeface monoTypeface;
    static Typeface boldTypeface2;
    static String currentFilePath;
    static Paint defaultPaint;
    static SpeechEngine ttsEngine;
    static int activePage;

    static long mAnimDur = 800;
    static int lineGap = 20;

    static int LINE_SPACED = 1;
    static int LINE_HEADING = 2;
    static int errorCheckCount = 3;

    TextViewActivity activity;
    final Paint textPaint = new Paint();
    Matrix pageMatrix;
    PointF touchPoint;
    float[] matrixValues;
    Bitmap pageBitmap;
    int errorState;
    boolean hasImage;
    private int viewWidth;
    private int viewHeight;
    private boolean hasColorBar;
    boolean autoMode;
    BookSource textSource;
    private int highlightMode;
    int lineHeight;
    int columnWidth;
    int linesPerPage;
    private String bookmarkPrefix;
    int bookmarkIndex;
    String[] pageTexts;
    int charCountBefore;
    int charStart;

    private boolean finishing;
    int highlightStart = -1;
    int highlightEnd = -1;
    int touchState;
    int animStep;
    FloatPoint dragPoint = new FloatPoint();
    FloatPoint cornerA = new FloatPoint();
    FloatPoint cornerB = new FloatPoint();
    FloatPoint cornerD = new FloatPoint();
    FloatPoint centerRegion = new FloatPoint();
    private Path clipPath;
    private Path rightPath;
    protected boolean autoScroll2;
    private Bitmap backgroundBitmap;
    long lastDrawTime;
    private final Rect clipRect;
    private final Rect clipRect2;
    boolean forward;
    long animEndTime;
    boolean animating;
    boolean isDragging;
    private int bottomMargin;
    private String clockText;
    private int backgroundColor;
    private SimpleDateFormat dateFormat;
    private InvalidateHandler invalidateHandler;
    int pageCount;
    Bitmap bitmapCache;
    int footerX;
    private int marginTop;
    int itemsPerPage;
    Runnable longPressRunnable;
    Runnable clickRunnable;
    int lastLineIndex;
    int bgColor;
    private final Rect textRect;
    boolean autoPlayNext;
    boolean dialogMode;
    int highlightFrom;
    int cursorLine;
    TextPaginator pageLayout;
    int charOffset;
    int firstVisibleIndex;
    boolean isEpubFull;
    int audioChunks;
    float pinchScale;
    float fitScale;
    String currentTitle;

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
        if(imageCache.containsValue(currentTf)) {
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

    float[] hsvBuffer = new float[3];

    @Override
    protected void onDraw(Canvas canvas) {
        if(textSource == null) {
            if(viewWidth > 0 && viewHeight > 0) {
                if(defaultPaint == null)
                    initTextPaint(activity);
                canvas.drawColor(backgroundColor);
                ImageViewView.drawInfoText(activity, AppUtils2.getFileNameFromIntent(activity.getIntent()), defaultPaint, canvas, viewWidth, viewHeight, null, activity.getString(StringIds.getready), AppUtils.darkenColor(backgroundColor), ImageViewView.contrastColor(backgroundColor));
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
                if((MainActivity.infoBarFlags & 0xff) != 0) {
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
            if(errorState != 6 && activity.totalPages < 4) {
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
                    String footer = activity.isEpubDoc && activity.totalPages >= 4 ? activity.getString(StringIds.epubchapteropen2) :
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
                    String pageInfo = activity.totalPages < 4 ? (MainActivity.textOptionFlags & 0x40) != 0 && "txt".equals(AppUtils.getExtension(textSource.getName())) ? " (" + activity.getString(StringIds.sentence) + ')' : "" :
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
        if(activity.ttsKeepAlive && !dialogMode && isAttachedToWindow()) {
            if(defaultPaint == null)
                initTextPaint(activity);
            canvas.drawColor(backgroundColor);
            ImageViewView.drawInfoText(activity, textSource.getName(), defaultPaint, canvas, viewWidth, viewHeight, activity.getString(StringIds.ttsrunning), null, AppUtils.darkenColor(backgroundColor), ImageViewView.contrastColor(backgroundColor));
            speakPendingText();
            return;
        }

        if(touchState == 3 && (MainActivity.pageAnimationFlags >= 16) && !activity.ttsActive) {
            boolean disabled = (MainActivity.pageAnimationFlags & 0x2000) != 0 || (MainActivity.pageAnimationFlags & 0x10) != 0 || (MainActivity.pageAnimationFlags & 0x20) != 0 || (MainActivity.pageAnimationFlags & 0x40) != 0;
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
            if(activity.ttsKeepAlive) {
                if(viewHeight > 0) {
                    if(inMultiWindowMode) stopTts();
                    else return;
                }
            }
            touchState = 0;
            finishing = false;
            if(!inMultiWindowMode) {
                if(activity.systemUiHidden) {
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
            isDragging = ((MainActivity.layoutFlags & 32) != 0 || ((MainActivity.layoutFlags & 8388608) != 0 && (newWidth > newHeight || (((MainActivity.layoutFlags & 134217728) != 0) && ((newWidth * 100 / newHeight) > 80))))) && !inMultiWindowMode && !activity.fullscreenText;

            // Scales 50 with the shorter side relative to 1080, with a floor of 25. For example,
            // 720 gives 33 and 480 gives 22, which is raised to 25.
            bookmarkIndex = Math.max(25, 50 * Math.min(newWidth, newHeight) / 1080);
            footerX = AppUtils.isLegacyDevice() ? (viewWidth > viewHeight ? (int)(30 * TextViewActivity.density) : (int)(15 * TextViewActivity.density)) : (int)(3 * TextViewActivity.density);
            if((MainActivity.infoBarFlags & 0xff) != 0) {
                clockText = buildTitle(getClock(), (MainActivity.infoBarFlags & 0xff));
            }
            if((MainActivity.fontOptionFlags & 0x100) != 0) updateFontSizeByMode();
            else updateTextSize();
            setMeasuredDimension(viewWidth, viewHeight);

            applyVintageTheme(oldWidth != newWidth || oldHeight != newHeight);
            // Same width with a changed height only refreshes bottomMargin and reloads the current
            // content without repaginating. A columnWidth of 1 stops even that.
            if(activity.systemUiHidden && !inMultiWindowMode && oldWidth == newWidth && newHeight > 0 && columnWidth > 0) {
                bottomMargin = viewHeight - (getPaddingTop() * 2 + (int)getStatusBarPos());
                if(columnWidth == 1) return;
                recycleBitmaps();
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
                    if(activity.pagingMode != 2 && activity.pagingMode != 1) {
                        activity.pagingMode = 3;
                    }
                    invalidate();
                } else {
                    errorState = 0;
                    if(textSource == null) return;
                }
                if(activity.isEpubDoc && activity.totalPages < 4) {
                    errorState = 6;
                    columnWidth = 1;
                    // Orientation is locked for modes 4 and -1 before layout moves to the
                    // background.
                    if(MainActivity.orientationMode == 4 || MainActivity.orientationMode == -1) {
                        AppUtils.lockCurrentOrientation(activity);
                    }
                    // The size is copied into finals so that the UI-thread callback relays out the
                    // size seen here, even if the fields change meanwhile.
                    final int width = viewWidth;
                    final int height = viewHeight;
                    AppUtils.runBackgroundAndUi(
                            () -> prepareRenderer(),
                            () -> relayout(width, height, oldWidth, oldHeight),
                            activity
                    );
                    return;
                }
                if(textSource.getLineCount() != 2 && activity.totalPages < 4) {
                    if(textSource.getLineCount() == 1) {
                        loadCurrentImage();
                    } else {
                        hasImage = false;
                        pageCount = 0;
                    }
                } else {
                    if(activity.totalPages >= 4) {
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
                        if(MainActivity.orientationMode == 4 || MainActivity.orientationMode == -1) {
                            AppUtils.lockCurrentOrientation(activity);
                        }
                        final int width = viewWidth;
                        final int height = viewHeight;
                        AppUtils.runBackgroundAndUi(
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
        } catch(IOException _ioe) {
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

}
