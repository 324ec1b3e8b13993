package my.download;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import speech.SpeechEngine;

public abstract class ReaderView extends View {
    static int lineGap = 20;
    static Typeface boldTypeface3;
    static Typeface monoTypeface;
    static String currentFilePath;
    static SpeechEngine ttsEngine;
    static AudioManager audioManager;
    static HashMap imageCache = new HashMap();
    static Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, 0);
    static long animationDuration = 800;
    static StringBuilder textBuffer = new StringBuilder();
    static int LINE_SPACED = 1;
    static int LINE_HEADING = 2;
    static int LINE_PLAIN = 3;
    int firstLineIndex;
    boolean hasEndMark;
    ImageView arrowImage;
    float scrollOffset;
    int lastLineIndex;
    private float bottomBarHeight;
    BookSource textSource;
    boolean drawingLocked;
    private float anchorOffset;
    int pageIndex;
    boolean fullRedraw;
    private String bookmarkPrefix;
    private int animStep;
    int itemsPerPage;
    String currentSentence;
    boolean autoPlayNext;
    boolean dialogMode;
    boolean isDragging;
    boolean isEpubFull;
    private Bitmap backgroundBitmap;
    protected boolean dirty2;
    boolean animating;
    int lineOffset;
    boolean forward;
    boolean isSpeakingNext;
    int autoMode;
    boolean hasImage;
    long lastDrawTime;
    int lineHeight;
    int linesPerPage;
    private boolean animating2;
    int columnOffset;
    private boolean finishing;
    int errorState;
    TextViewActivity activity;
    private int backgroundColor;
    private int viewHeight;
    private boolean hasColorBar;
    private int viewWidth;
    private SimpleDateFormat dateFormat;
    private int marginTop;
    private String clockText;
    int footerX;
    int charStart;
    boolean isSwipeDone;
    BitmapPool backMap;
    int firstVisibleIndex;
    int charOffset;
    int cursorLine;
    Runnable clickRunnable;
    final Paint textPaint = new Paint();
    private final Paint bgPaint = new Paint();
    protected float lineSpacingMultiplier = 1.6f;
    float[] hsvBuffer = new float[3];
    int highlightStart = -1;
    int highlightEnd = -1;
    int focusIndex = -1;
    int highlightIndex = -1;
    ArrayList pageList;
    private Bundle savedState;
    private final Runnable finishRunnable;
    Runnable autoAdvanceTask;
    float[] matrixValues;
    private final Rect clipRect;
    private final Rect clipRect2;
    private final Rect textRect;
    int highlightFrom;
    PointF touchPoint;
    long animEndTime;
    TextPaginator pageLayout;
    private Path clipPath;
    private Path rightPath;
    private InvalidateHandler invalidateHandler;
    private UpdateHandler updateHandler;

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
                if ((MainActivity.displayOptions & 0x2000) != 0) {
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
                    + "\nisEpubFull:" + activity.isEpubDoc + "," + activity.totalPages
                    + "\nex:" + AppUtils.stackTraceToString(e), StringIds.errormail_title);
        } finally {
            // The orientation request is restored even after a failure. Only modes 4 and -1 are
            // touched, and any other mode keeps its current request.
            if (MainActivity.orientationMode == 4) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else if (MainActivity.orientationMode == -1) {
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
        if ((MainActivity.displayOptions & 0xFF0) != 0) {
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
        if ((MainActivity.footerOptions & 0xFF) != 0) {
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
            if (activity.totalPages < 4 && activity.pagingMode == 0 && imageCache.size() > 0 && !activity.hasEmbedFont()) {
                activity.dialogShown = true;
                activity.offerEmbedFont();
            }
        } catch (IndexOutOfBoundsException e) {
            if (oldW != viewWidth || oldH != viewHeight) {
                return;
            }
            AppUtils.showSendErrorDialog(activity, "width:" + viewWidth + "," + newW
                    + "\nheight:" + viewHeight + "," + newH
                    + "\nisEpubFull:" + activity.isEpubDoc + "," + activity.totalPages
                    + "\nex:" + AppUtils.stackTraceToString(e), StringIds.errormail_title);
        } finally {
            if (MainActivity.orientationMode == 4) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else if (MainActivity.orientationMode == -1) {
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
            if ((MainActivity.pageTurnEffect & 0x8000) != 0 || (MainActivity.pageTurnEffect & 0x400) != 0 ||
                    (MainActivity.pageTurnEffect & 0x800) != 0 || (MainActivity.pageTurnEffect & 0x1000) != 0) {
                clipRect2.left = animStep + viewWidth;
                clipRect2.right = animStep + 2 * viewWidth;
            }
        } else {
            animStep += lineOffset * 4 / 3;
            animStep = Math.min(animStep, viewWidth);
            clipRect.left = animStep - viewWidth;
            clipRect.right = animStep;
            if ((MainActivity.pageTurnEffect & 0x8000) != 0 || (MainActivity.pageTurnEffect & 0x400) != 0 ||
                    (MainActivity.pageTurnEffect & 0x800) != 0 || (MainActivity.pageTurnEffect & 0x1000) != 0) {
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
                restorePosition();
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
        showBookmarkDialog(activity, getTextInterface(), !activity.ttsActive && !activity.ttsPaused ? StringIds.addbookmark : StringIds.addbookmark6, lineText, lineNum, charCount, activity.hasEmbedFont(), null);
    }

    private void redrawAll() {
        handleEndOfText(true);
    }

    private void speakPendingText() {
        if (!activity.ttsActive || !activity.ttsKeepAlive) {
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
}
