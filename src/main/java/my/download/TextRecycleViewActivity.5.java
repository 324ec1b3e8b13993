package my.download;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import speech.SpeechEngine;
import app.textflow.TextFlow;

public class TextRecycleViewActivity extends Activity implements ValueStore {
    /**
     * Static, so the value is shared by every instance of this activity.
     */
    static boolean popupShown;
    static SpeechEngine ttsEngine;
    boolean touchLocked;
    boolean optionsBusy;
    boolean fullScreen;
    BookSource document;
    boolean keepScreenOn;
    int marginLeft;
    int pageLength;
    boolean fromMain;
    int marginTop;
    int marginRight;
    int marginBottom;
    int textColor;
    private int restoreLine;
    boolean isEmpty;
    float textScale;
    int anchorLine;
    int currentPage;
    boolean isRestoring;
    String encoding;
    int currentLine;
    int loadError;
    boolean twoColumn;
    int loadState;
    boolean continuousMode;
    boolean boldText;
    boolean italicText;
    int backgroundColor;
    int reloadOffset;
    long startTime;
    boolean isEmbedded;
    int pageCountHint;
    boolean loadOk;
    boolean showEpubGuide;
    long openTime;
    boolean isEpub;
    boolean volumeKeyPaging;
    boolean forceFullWidth;
    boolean hideStatusBar;
    boolean rewindGuidePending;
    int sleepTimeout;
    int docFormat;
    MyRecylerView recyclerView;
    int fontType;
    int pageCount;
    LinearLayoutManager layoutManager;
    ProgressBar progressBar;
    AudioManager.OnAudioFocusChangeListener focusListener;
    int indentSize;
    long slideDeadline;
    View statusBar;
    int paragraphSpacing;
    View menuPanel;
    int screenWidth;
    int displayedPage;
    View backgroundView;
    int screenHeight;
    boolean autoScroll;
    View bottomBar;
    String customFontPath;
    boolean guideShown;
    String pendingSpeech;
    boolean hasLayout;
    boolean hasPendingUpdate;
    View topBar;
    String filePath;
    boolean layoutReady;
    boolean autoScrollEnabled;
    Runnable pendingTask;
    ImageButton menuButton;
    boolean destroyed;
    Bitmap backgroundBitmap;
    TextView infoText;
    TextView titleView;
    String fileName;
    private SimpleDateFormat dateFormat;
    ImageView statusIcon;
    String lastInfoText;
    int scrollOffset;
    boolean reverseTap;
    boolean speaking;
    TextPageAdapter adapter;
    TextFlow searchHighlight;
    boolean ttsActive;
    boolean speechInterrupted;
    TtsSettingsController ttsController;
    boolean firstLayout;
    boolean fromLauncher;
    /**
     * These handlers bind to the looper of the thread that creates the activity.
     */
    Handler uiHandler = new Handler();
    MyView2.Selection selection = new MyView2.Selection();
    // 메시지 3: 다른 동작이 없을 때 TTS 위치 갱신
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TextRecycleViewActivity activity = TextRecycleViewActivity.this;
            // Only message 3 is handled, and only while the activity is alive and pendingAction is
            // 0.
            if (!activity.destroyed && msg != null && msg.what == 3 && activity.pendingAction == 0) {
                activity.onTtsTimer();
            }
        }
    };
    protected float lineSpacing = 1.6F;
    private Date lastDate;
    private final Runnable pageSyncTask;
    private int lastPageNumber;
    private int lastRequestedPage;
    TextPaginator textModel;
    Paint textPaint;

    // TTS 위치 갱신
    void onTtsTimer() {
        if (ttsEngine == null) {
            return;
        }
        TtsSettingsController.state = 0;
        ttsActive = true;
        optionsBusy = false;
        MyView2.Selection sel = selection;
        int line = sel.endLine;
        int first = currentLine;
        // 읽는 줄이 현재 페이지 범위를 벗어나면 페이지 전환
        if (line < first || line >= first + pageLength) {
            sel.startLine = line;
            currentLine = line;
            sel.startChar = sel.endChar;
            selectPage(currentPage = line / pageLength);
        }
        // While the engine is still speaking, only the page position is synced. The next sentence
        // starts only when nothing is pending.
        if (ttsEngine.isSpeaking()) {
            return;
        }
        // 읽을 문장이 없으면 다음 문장을 읽는다
        if (pendingSpeech == null) {
            continueSpeaking();
        }
    }

    // 사용자 지정 폰트 파일 적용
    void setFontFile(String fontPath) {
        customFontPath = fontPath;
        if ((MainActivity.textOptions & 0x1000000) != 0) {
            fontType = 2;
        } else {
            fontType = 0;
        }
        try {
            // If the file cannot be loaded, a toast is shown and the default font is used.
            ReaderView.typeface = fontPath.length() > 0 ? Typeface.createFromFile(customFontPath) : TextViewView.resolveFont(this);
        } catch (Exception e) {
            Toast.makeText(this, StringIds.fontloadfail, Toast.LENGTH_SHORT).show();
            ReaderView.typeface = TextViewView.resolveFont(this);
        }
        // Re-layout happens only when the typeface actually changed. The preference is saved
        // either way.
        if (textPaint.getTypeface() != ReaderView.typeface) {
            // 내장 폰트 선택 해제
            ReaderView.embeddedFontName = null;
            applyTextStyle(ReaderView.typeface, textPaint.getTextSize(), lineSpacing, textPaint.getTextScaleX(), true);
        }
        TextViewView.saveFontPref(this, "custom" + customFontPath);
    }

    // 활성화된 폰트가 내장 폰트 목록에 포함되는지 확인
    boolean isNamedFontActive() {
        return ReaderView.embeddedFonts.containsValue(textPaint.getTypeface());
    }

    // 다음페이지를 즉시 읽을 지 여부를 결정한다.
    void tickAutoPage() {
        if (progressBar == null) return;
        if (!autoScroll) return;
        hasPendingUpdate = true;
        // Milliseconds left, shown in tenths of a second. For example, 2350 ms sets progress 23.
        int delay = (int) (slideDeadline - System.currentTimeMillis());
        if (delay <= 0) {
            // autoScroll is cleared before advancing, so later ticks do nothing until it is set
            // again.
            autoScroll = false;
            if (displayedPage + 1 < pageCount) {
                displayedPage++;
                // The third argument is true when any bit in 0xff00 of slideOptions is set.
                scrollToPage(displayedPage, false, (MainActivity.slideOptions & 0xff00) != 0);
                startProgressBar();
            } else {
                hideSlideMessage();
                goToNextFile();
            }
        } else {
            progressBar.setProgress(delay / 100);
        }
    }

    // 내장 폰트를 이름으로 선택 적용한다.
    void setFontByName(String fontName) {
        fontType = 1;
        reloadOffset = 0;
        // The font is applied only when the active typeface is not already one of the embedded
        // fonts.
        if (!isNamedFontActive()) {
            ReaderView.embeddedFontName = fontName;
            applyTextStyle((Typeface) ReaderView.embeddedFonts.get(fontName), textPaint.getTextSize(), lineSpacing,
                    textPaint.getTextScaleX(), true);
        }
    }

    // TTS 진행 후 다음 문장 읽기
    void continueSpeaking() {
        if (!ttsActive) return;

        BookSource doc = document;
        if (doc == null) {
            stopTtsAndUpdateUi();
            return;
        }

        // Content of kind 1 in a format below 4 is not spoken yet. The handler retries after 1
        // second instead.
        if (doc.getContentKind() == 1 && docFormat < 4) {
            final TextRecycleViewActivity self = this;
            messageHandler.postDelayed(() -> self.retrySpeaking(), 1000L);
            return;
        }

        MyView2.Selection sel = selection;
        int line = sel.startLine;
        // 음성 재생 정지 여부.
        if (line < 0) return;

        int page = currentPage = sel.page;
        // currentLine is aligned to the page start. For example, page 4 with pageLength 30 gives
        // 120.
        currentLine = pageLength * page;

        // 더 읽을 줄이 없으면 다음 페이지 또는 다음 파일로
        if (line > textModel.getIndexCount() - 1) {
            if (currentPage + 1 >= pageCount) {
                goToNextFile();
            } else if (continuousMode) {
                stopTtsPlayback();
                reopenAt(true, false);
            } else {
                stopTtsAndUpdateUi();
            }
            return;
        }

        // On the last line, a start character at or beyond the line length counts as the end as
        // well.
        if (selection.startLine == textModel.getIndexCount() - 1) {
            MyView2.Selection current = selection;
            if (current.startChar >= textModel.getLineText(current.startLine).length()) {
                if (currentPage + 1 >= pageCount) {
                    goToNextFile();
                } else if (continuousMode) {
                    stopTtsPlayback();
                    reopenAt(true, false);
                } else {
                    stopTtsAndUpdateUi();
                }
                return;
            }
        }

        speaking = true;
        speechInterrupted = false;
        // lastPageNumber and lastRequestedPage are one-shot. They are reset to -1 below, so the
        // page sync runs at most once per request.
        final int pageNo = lastPageNumber;
        if (pageNo >= 0) {
            final int reqPage = lastRequestedPage;
            if (reqPage >= 0) {
                if (continuousMode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetPageView(pageNo);
                            scrollToPage(reqPage, false, false);
                        }
                    });
                } else if (pageNo != selection.page) {
                    // In paged mode the sync runs in the background, and only when the selection
                    // has moved to a different page.
                    AppUtils.runInBackground(pageSyncTask, this);
                }
            }
        }
        lastRequestedPage = -1;
        lastPageNumber = -1;

        String text = readNextPages();
        // No text: on the last page go to the next file. Otherwise show the selection's page and
        // retry in 500 ms.
        if (text == null) {
            if (currentPage + 1 >= pageCount) {
                goToNextFile();
            } else {
                scrollToPage(selection.page, false, false);
                final TextRecycleViewActivity self = this;
                messageHandler.postDelayed(() -> self.continueOnNextPage(), 500L);
            }
            return;
        }

        pendingSpeech = text;

        if (continuousMode) {
            restoreScrollPosition();
        } else if (speaking && sleepTimeout != 0) {
            if (recyclerView.isAttachedToWindow()) {
                restoreScrollPosition();
            }
            int current = selection.page;
            if (current >= 0) {
                currentLine = current * pageLength;
            }
            // 취침 타이머가 지나면 종료
            if (sleepTimeout > 0 && startTime > 0L && SystemClock.uptimeMillis() - startTime > sleepTimeout) {
                if (continuousMode) {
                    stopTtsPlayback();
                } else {
                    stopTtsAndUpdateUi();
                }
                finish();
                return;
            }
            MyView2.speakNext(this, selection);
        }
    }

    // 화면 준비를 기다렸다가 읽기 상태 초기화
    void waitAndRetry(int delayMs) {
        try {
            Thread.sleep(delayMs);
        } catch (Exception e) {
        }

        // Runs off the UI thread. It polls layoutReady every 100 ms, at most 30 times (about 3 s
        // after the initial delay). It gives up early when an update is pending, the activity is
        // destroyed, or auto scroll is off. If the layout never becomes ready, nothing is
        // initialized.
        int retry = 0;
        while (retry < 30 && !hasPendingUpdate && !destroyed && autoScrollEnabled) {
            if (!layoutReady) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                retry++;
                continue;
            }
            // The lock covers only posting the task. initReadingState runs later on the UI thread,
            // outside it.
            synchronized (this) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initReadingState();
                    }
                });
            }
            break;
        }
    }

    // 전각 모드 여부
    boolean isFullWidthMode() {
        // Full-width when bits 16 to 23 of displayOptions equal 2 (0x20000 = 131072), or when
        // forced.
        return (MainActivity.displayOptions & 0xff0000) == 131072 || forceFullWidth;
    }

    // 검색 작업 실행. ==========================================================
    int searchFrom(String QUERY, boolean forward, int startLine) {
        TextFlow highlight = searchHighlight;
        if (highlight != null) { // 기존 검색 결과 초기화
            // Searching for null clears the highlights of the previous search.
            highlight.searchAll(null, 0, (MainActivity.searchOptions & 0x80000) != 0, null);
            searchHighlight = null;
        }

        MyView2.Selection sel = selection;
        int start = sel.prevStartLine;
        // A negative prevStartLine means there is no previous match. Without an explicit start,
        // the search begins on the current page: forward from its first line, backward from its
        // last line clamped to the text. For example, currentLine 60, pageLength 30 and 80 lines
        // give min(80, 90) - 1 = 79.
        if (start < 0) { // 초기값
            if (startLine < 0) {
                if (forward) {
                    startLine = currentLine;
                } else {
                    startLine = Math.min(textModel.getIndexCount(), currentLine + pageLength) - 1;
                }
            }
        } else if (forward) { // 이전 검색 결과 다음 위치부터
            int end = sel.prevEndLine;
            // First look for another match on the same line after the previous one, then continue
            // from the next line.
            if (findText(true, end, sel.prevEndChar, QUERY)) {
                scrollToCurrentPage();
                return computeLineY(end);
            }
            startLine = end + 1;
        } else {
            if (findText(false, start, sel.prevStartChar, QUERY)) {
                scrollToCurrentPage();
                return computeLineY(start);
            }
            startLine = start - 1;
        }

        // 전진(start부터 ~ 끝까지 검색)
        if (forward) {
            for (; startLine < textModel.getIndexCount(); startLine++) {
                if (findText(true, startLine, 0, QUERY)) {
                    scrollToCurrentPage();
                    return computeLineY(startLine);
                }
            }
        } else {
            for (; startLine >= 0; startLine--) { // 후진(start부터 ~ 처음까지 검색)
                if (findText(false, startLine, -1, QUERY)) {
                    scrollToCurrentPage();
                    return computeLineY(startLine);
                }
            }
        }

        // -1 means no match. Otherwise the return value is the y position of the matched line.
        return -1;
    }

    // 시작시 안내 대화상자
    void showStartupDialogs() {
        // 시작 이미지뷰어 ====================================================================
        if (document.getType() == 4 && !fromLauncher) {
            int count = ((ArchiveDocument) document).entryCount();
            // Odd entry counts above 1 prompt for the viewer, unless option bit 0x10000000 is set
            // or the view is embedded. Counts 7 and 5 change the button label.
            if (count > 1 && count % 2 == 1 && (MainActivity.textOptions & 0x10000000) == 0 && !isEmbedded) {
                guideShown = true;
                String msg = count == 7 ? getString(StringIds.text) + "+EPUB" :
                        count == 5 ? "EPUB" : getString(StringIds.text);
                new MessageDialog(this, getString(StringIds.guide),
                        getString(StringIds.launchasimage2), getString(StringIds.all), msg) {
                    @Override
                    public void onNegative() {
                        // Closes only when the dialog's dismissed flag is set.
                        if (dismissed) {
                            // Clearing bit 0x10000000 keeps this prompt enabled. onPositive sets
                            // the bit, which stops the prompt.
                            MainActivity.textOptions &= 0xefffffff;
                            MainActivity.savePreferences(TextRecycleViewActivity.this);
                            Intent intent = new Intent();
                            intent.putExtra("file", TextRecycleViewActivity.this.document.getUri().getPath());
                            intent.putExtra("force-imageviewer", true);
                            intent.putExtra("delete-history", true);
                            TextRecycleViewActivity.this.setResult(Activity.RESULT_OK, intent);
                            TextRecycleViewActivity.this.finish();
                        }
                    }

                    @Override
                    public void onPositive() {
                        MainActivity.textOptions |= 0x10000000;
                        MainActivity.savePreferences(TextRecycleViewActivity.this);
                        Intent intent = new Intent();
                        String path;
                        if (TextRecycleViewActivity.this.document.getType() == 16) {
                            TextRecycleViewActivity activity = TextRecycleViewActivity.this;
                            path = ArchiveDocument.archiveDisplayPath(activity, activity.document.getUri().getPath());
                        } else {
                            path = TextRecycleViewActivity.this.document.getUri().getPath();
                        }
                        intent.putExtra("file", path);
                        intent.putExtra("force-textviewer", true);
                        intent.putExtra("delete-history", true);
                        intent.putExtra("archive", true);
                        TextRecycleViewActivity.this.setResult(Activity.RESULT_OK, intent);
                        TextRecycleViewActivity.this.finish();
                    }
                }.showDialog();
            } else if (count == 1) {
                guideShown = true;
                new MessageDialog(this, getString(StringIds.guide),
                        getString(StringIds.launchasimage),
                        getString(StringIds.imageviewer),
                        getString(StringIds.closefile)) {
                    @Override
                    public void onNegative() {
                        if (dismissed) TextRecycleViewActivity.this.finish();
                    }

                    @Override
                    public void onPositive() {
                        Intent intent = new Intent();
                        intent.putExtra("file", TextRecycleViewActivity.this.document.getUri().getPath());
                        intent.putExtra("force-imageviewer", true);
                        intent.putExtra("delete-history", true);
                        TextRecycleViewActivity.this.setResult(Activity.RESULT_OK, intent);
                        TextRecycleViewActivity.this.finish();
                    }
                }.showDialog();
            }
        }
        // ===================================================================================
        if (!hasLayout) return;

        if (!guideShown) {
            // 내장폰트선택
            if (docFormat < 4 && fontType == 0 && ReaderView.embeddedFonts.size() > 0 && document.getContentKind() == 2 && !isNamedFontActive()) {
                guideShown = true;
                showEmbedDialogIfNeeded();
            } else if ((MainActivity.startupOptions & 1) > 0 && (
                    (MainActivity.startupOptions & 0x10) == 0 || (MainActivity.startupOptions & 0x10) > 0 && LiveService.shouldShowAd())) {
                guideShown = true;
                showTextOptions();
            } else if (!isEmbedded && !fromMain && (MainActivity.startupOptions & 2) > 0) {
                guideShown = true;
                showOrientationDialog();
            } else if (rewindGuidePending) {
                // The rewind guide does not set guideShown, so TTS and the slideshow keep running.
                rewindGuidePending = false;
                showRewindGuide();
            } else if (showEpubGuide) {
                guideShown = true;
                showEpubGuide = false;
                MainActivity.guideFlags |= 0x100000;
                MainActivity.savePreferences(this);
                new MessageDialog(this, getString(StringIds.guide), AppUtils.styleSubtitle(getString(StringIds.epubguide2)), getString(StringIds.showsetting)) {
                    @Override
                    public void onPositive() {
                        Intent intent = new Intent(TextRecycleViewActivity.this, PrefActivity.class);
                        intent.putExtra("popup", "dorvitra_textopt");
                        // 0x04010000 is FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_NO_ANIMATION.
                        intent.setFlags(0x04010000);
                        TextRecycleViewActivity.this.startActivity(intent);
                    }
                }.showDialog();
            } else if (pageCountHint > 20 && (MainActivity.guideFlags & 0x10000000) == 0 && (!isEpub || document.getContentKind() == 2)) {
                guideShown = true;
                // While restoring, the prompt waits 2 s and checks the page count again.
                if (isRestoring) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pageCountHint > 20) {
                                showDialogPrompt();
                            }
                        }
                    }, 2000L);
                } else {
                    showDialogPrompt();
                }
            } else if (!popupShown && !MainActivity.ratingPromptShown && !this.autoScrollEnabled && !ttsActive) {
                // guideShown becomes whatever the rating helper returns.
                guideShown = MainActivity.ratingPromptShown = AppUtils.showRatingIfNeeded(this);
            }
        }

        // 안내가 떴으면 TTS와 슬라이드쇼를 멈춘다
        if (ttsActive && guideShown) {
            ttsActive = false;
            TextViewView.playState = 0;
            ReaderView.stopTtsEngine();
        }

        if (autoScrollEnabled && guideShown) {
            autoScrollEnabled = false;
            TextViewView.playState = 0;
            hideSlideMessage();
        }
    }

    // 기본 세리프 폰트 적용
    void useSerifFont() {
        customFontPath = "";
        fontType = (MainActivity.textOptions & 0x1000000) != 0 ? 2 : 0;
        if (textPaint.getTypeface() != ReaderView.serifTypeface) {
            ReaderView.embeddedFontName = null;
            applyTextStyle(ReaderView.serifTypeface, textPaint.getTextSize(), lineSpacing, textPaint.getTextScaleX(), true);
        }
        TextViewView.saveFontPref(this, "serif");
    }

    boolean isMenuPanelShown() {
        View panel = menuPanel;
        return panel != null && panel.isShown();
    }

    // 배경 이미지 적용
    void applyBackground() {
        Resources res = getResources();
        BitmapDrawable background = new BitmapDrawable(res, backgroundBitmap);
        // The list and status bar are made transparent so the bitmap shows through.
        backgroundView.setBackground(background);
        statusBar.setBackgroundColor(0);
        recyclerView.setBackgroundColor(0);
    }

    // 메인 스레드에서는 백그라운드로 다시 읽는다
    void relayout() {
        // On the main thread the reload moves to the background. Otherwise it reloads directly at
        // reloadOffset and rebuilds the model.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            final TextRecycleViewActivity self = this;
            AppUtils.runInBackground(() -> self.reloadText(), this);
        } else {
            loadText(reloadOffset, null, null, false);
        }
    }

    void setBold(boolean bold, boolean refresh) {
        textPaint.setFakeBoldText(bold);
        // The paint is always updated, but re-layout happens only when the value changes.
        if (boldText != bold) {
            boldText = bold;
            if (refresh) {
                relayout();
            }
        }
    }

    // 본문을 읽어 페이지를 나누고 위치를 찾는다
    void loadText(int position, String query, String anchor, boolean keepModel) {
        final int[] page = new int[1];
        try {
            // The whole load holds the textModel lock. loadState is 1 while loading and becomes 3
            // only on success; the early return for a failed render leaves it at 1.
            synchronized (textModel) {
                loadState = 1;
                // Content that is not text in an older format gets an empty model with exactly one
                // page.
                if (document.getContentKind() != 2 && docFormat < 4) {
                    textModel.clear();
                    loadOk = true;
                    loadError = 0;
                    pageCount = 1;
                    currentPage = 0;
                } else {
                    // With keepModel the existing pages and the previous loadOk are reused without
                    // re-rendering.
                    if (!keepModel) {
                        textModel.clear();
                        loadOk = renderPage(textModel);
                    }
                    if (!loadOk) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoadFailed();
                            }
                        });
                        if (ttsActive) {
                            if (continuousMode) {
                                stopTtsPlayback();
                                reopenAt(true, false);
                            } else {
                                stopTtsAndUpdateUi();
                            }
                        }
                        return;
                    }
                    loadError = 0;
                    isEmpty = textModel.getIndexCount() == 0;
                    computeLayout();
                    // Position source, in order of priority: an anchor, then a negative position
                    // (restore the saved line), then a character offset, then a text search. If
                    // the anchor is not found, page stays 0.
                    if (anchor != null) {
                        int[] found = {-1, -1};
                        ((AnchorDocument) document).findAnchor(anchor, found);
                        int line = found[0];
                        if (line >= 0) {
                            anchorLine = line;
                            page[0] = pageOfCharOffset(found[1]);
                        }
                    } else if (position < 0) {
                        currentLine = restoreLine;
                        computeCharOffset();
                        // Page of the restored line. For example, restoreLine 95 with pageLength
                        // 30 gives page 3.
                        page[0] = restoreLine / pageLength;
                    } else if (query == null) {
                        page[0] = pageOfCharOffset(position);
                    } else {
                        page[0] = findAndScroll(position, query, false);
                    }
                }
                loadState = 3;
            }
        } catch (IOException e) {
            loadOk = false;
            loadError = 1;
            if (continuousMode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadFailed();
                        if (ttsActive) {
                            stopTtsPlayback();
                            reopenAt(true, false);
                        }
                    }
                });
            } else {
                if (ttsActive) {
                    stopTtsAndUpdateUi();
                }
                finish();
            }
            return;
        } catch (OutOfMemoryError e) {
            loadOk = false;
            loadError = 2;
            if (continuousMode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoadFailed();
                        if (ttsActive) {
                            stopTtsPlayback();
                            reopenAt(true, false);
                        }
                    }
                });
            } else {
                if (ttsActive) {
                    stopTtsAndUpdateUi();
                }
                finish();
            }
            return;
        } catch (Throwable error) {
            if (continuousMode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showErrorReport(TextRecycleViewActivity.this, AppUtils.getStackTrace(error), StringIds.errormail_title);
                        showLoadFailed();
                        if (ttsActive) {
                            stopTtsPlayback();
                            reopenAt(true, false);
                        }
                    }
                });
            } else {
                if (ttsActive) {
                    stopTtsAndUpdateUi();
                }
                finish();
            }
            return;
        }
        // Only continuous mode uses page[0]. Paged mode jumps by currentLine instead.
        if (continuousMode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter = new TextPageAdapter();
                    recyclerView.setAdapter(adapter);
                    layoutManager.scrollToPositionWithOffset(displayedPage = page[0], 0);
                }
            });
        } else {
            jumpToPage(currentLine);
        }
    }

    void updateHeaderText() {
        // 상태줄 텍스트 변경 처리
        if (infoText == null || titleView == null || statusIcon == null || document == null) return;

        String txt;
        // The low byte of displayOptions selects the info text: 1 or 8 show the clock, 2 or 16
        // show memory use, 0 shows nothing, and other values show blank.
        int style = MainActivity.displayOptions & 0xff;
        if (style == 1 || style == 8) {
            lastDate.setTime(System.currentTimeMillis());
            if (dateFormat == null) dateFormat = AppUtils.createTimeFormat();
            txt = dateFormat.format(lastDate);
        } else if (style == 2 || style == 16) {
            String usage = ImageViewView.usageText(this);
            if (usage == null) {
                txt = getString(StringIds.below1m);
            } else {
                txt = usage + " " + getString(StringIds.using);
            }
        } else {
            if (style == 0) {
                // Style 0 also skips the title and preview update.
                return;
            }
            txt = "";
        }

        if (!txt.equals(lastInfoText)) {
            lastInfoText = txt;
            infoText.setText(txt);
        }

        String title;
        if (document.getType() == 16) {
            // Type 16 in a format below 4 shows "name#title".
            title = docFormat < 4 ? document.getName() + "#" + document.getTitle() : document.getName();
        } else if (document.getType() == 4) {
            title = document.getTitle();
        } else {
            title = document.getName();
        }
        titleView.setText(title);

        if (MainActivity.previewPending && MainActivity.previewMode != 0) {
            setPreviewImage(0);
            MainActivity.previewPending = false;
        }
    }

    // 현재 페이지의 글자 수 (기호·공백은 4개를 한 글자로 센다)
    int countPageChars() {
        int page = displayedPage;
        int lines = pageLength;
        int last = (page + 1) * lines - 1;
        int letters = 0;
        int others = 0;
        for (int line = page * lines; line <= last; line++) {
            String text = textModel.getLineText(line);
            if (text == null) {
                continue;
            }
            if (AppUtils.textLength(text) != 0) {
                int index = 0;
                for (char ch : text.toCharArray()) {
                    // A line starting with the section mark contributes nothing.
                    if (index == 0 && ch == EpubDocument.SECTION_MARK) {
                        break;
                    }
                    // Characters above '/' count as letters, digits included. Everything else
                    // counts as others.
                    if (ch > '/') {
                        letters++;
                    } else {
                        others++;
                    }
                    index++;
                }
                continue;
            }
            // An empty line counts as one other.
            others++;
        }
        // For example, 400 letters and 10 others give 400 + 10 / 4 = 402.
        return letters + others / 4;
    }

    void syncChapter(int line) {
        if (isEpub && docFormat >= 4) {
            ((EpubDocument) document).setCurrentChapter(textModel.getChapter(line));
        }
    }

    // 완전히 보이는 첫 항목, 없으면 보이는 항목 중 하나
    int firstVisiblePosition() {
        LinearLayoutManager manager = layoutManager;
        if (manager == null) {
            return 0;
        }
        int position = manager.findFirstCompletelyVisibleItemPosition();
        if (position >= 0) {
            return position;
        }
        int first = layoutManager.findFirstVisibleItemPosition();
        // With no fully visible item, the second visible item is taken when there is more than
        // one, since the first is partly scrolled off.
        return layoutManager.findLastVisibleItemPosition() - first > 0 ? first + 1 : first;
    }

    void updateStatusBarVisibility() {
        int style = MainActivity.displayOptions & 0xff;
        // Style 0 hides the bar. Style 4 hides the info text. Styles below 4 keep the title's
        // space but leave it invisible.
        if (style == 0) {
            statusBar.setVisibility(View.GONE);
        } else {
            statusBar.setVisibility(View.VISIBLE);
            if (style == 4) {
                infoText.setVisibility(View.GONE);
            } else {
                infoText.setVisibility(View.VISIBLE);
                if (style < 4) {
                    titleView.setVisibility(View.INVISIBLE);
                    return;
                }
            }
            titleView.setVisibility(View.VISIBLE);
        }
    }

    int[] visiblePositions() {
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        int[] positions = new int[last - first + 1];
        for (int i = first; i <= last; i++) {
            positions[i - first] = i;
        }
        return positions;
    }

    void setItalic(boolean italic, boolean refresh) {
        Paint paint;
        float skew;
        if (italic) {
            italicText = true;
            paint = textPaint;
            skew = -0.25F;
        } else {
            italicText = false;
            paint = textPaint;
            skew = 0.0F;
        }
        paint.setTextSkewX(skew);
        // Re-layout happens whenever refresh is set, even if the style did not change.
        if (refresh) {
            relayout();
        }
    }

    int progressPercent() {
        int pages = pageCount;
        if (pages == 0) {
            return 0;
        }
        // currentPage is 0-based. For example, page index 4 of 10 gives 50, and the last page
        // gives 100.
        return (currentPage + 1) * 100 / pages;
    }
}
