package my.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import java.io.IOException;
import speech.SpeechEngine;

import app.textflow.TextFlow;

public class TextRecycleViewActivity extends Activity implements ValueStore {
    static float density;
    static boolean ttsFlag;
    static SpeechEngine sSpeechEngine;
    boolean fromLauncher;
    boolean optionsBusy;
    ImageButton fabTop;
    int lineHeight;
    boolean bold;
    ImageButton nextButton;
    int fontSize;
    BookSource document;
    int bottomBarHeight;
    int pageLength;
    int fontSize2;
    int leftPadding;
    int halfColumns;
    int bottomBarHeight2;
    boolean adapterBusy;
    float lineSpacing;
    int bottomMarginEnabled;
    String fontName;
    int fontSizeStep;
    boolean isSwipeEnabled;
    int adapterMode;
    boolean needsRelayout;
    int loadState;
    boolean fixedLayout;
    boolean isLocked2;
    boolean fromSearch;
    int viewWidth;
    boolean customFontName;
    int bitmapHeight;
    int charCount;
    long startTime;
    long endTime;
    boolean focusLost;
    boolean isEpub;
    boolean isHighlighting;
    boolean isPositionRestored;
    int lastLine;
    boolean isSplitMode;
    int currentLine;
    int chapterLimit;
    String charsetName;
    MyRecylerView recyclerView;
    int viewMode;
    int pageCount;
    boolean hasBattery;
    LinearLayoutManager layoutManager;
    int lastVisibleLine;
    ProgressBar progressBar;
    AudioManager.OnAudioFocusChangeListener focusListener;
    int reopenMode;
    long lastLoadTime;
    View topBar;
    int currentChapter;
    int autoSlideDelay;
    View bottomBar;
    int ttsOffset;
    int lastPageIndex;
    View bottomBar2;
    boolean autoScroll;
    boolean guideShown;
    View bookmarkButtonView;
    boolean hasLayout;
    boolean hasPendingUpdate;
    View overlayView;
    boolean autoPlay2;
    boolean isBusy2;
    ImageButton playButton;
    ImageButton menuButton;
    Bitmap coverBitmap;
    TextView titleText;
    TextView infoText;
    ImageView coverView;
    int closeResult;
    boolean hasBanner;
    TextPageAdapter adapter;
    TextFlow pageData;
    boolean isOptionsOpen;
    boolean isFavorite;
    ReaderController readerController;
    AudioManager audioManager;
    boolean hideChrome;
    boolean autoScrollEnabled;
    TtsSettingsController bookmarkListener;
    boolean isFullScreen;
    MyView2 textView;
    boolean autoPlay;
    boolean hasChanges;
    Handler uiHandler = new Handler();
    MyView2.Selection selection = new MyView2.Selection();
    int pendingStartOffset = -1;
    int pendingEndOffset = -1;

    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after destruction are ignored. Only what == 3 triggers the update,
            // and only while pendingAction2 is 0.
            if (!destroyed) {
                if (msg != null && msg.what == 3 && pendingAction2 == 0)
                    onDelayedUpdate();
            }
        }
    };

    protected float lineSpacing2 = 1.6F;
    final int initialPage;
    final Runnable drawRunnable;
    private final Runnable finishRunnable;
    private int lastPageNumber;
    private int lastRequestedPage;
    private final StringBuilder textBuffer;
    Runnable afterSpeak;
    TextPaginator textModel;
    Paint textPaint;

    void setupViews() {
        if (progressBar == null) progressBar = (ProgressBar) findViewById(ViewIds.timer);
        // The delay is bits 8 to 15 of slideSettings times 20. For example, a byte value of 50
        // gives 1000.
        autoSlideDelay = ((MainActivity.slideSettings >> 8) & 255) * 20;
        if ((MainActivity.slideFlags & 255) > 0) Toast.makeText(this, StringIds.slide_start, Toast.LENGTH_SHORT).show();
        startProgressBar();
        // Bit 15 of scrollFlags jumps to the end. Otherwise the last page index is restored only
        // when more than one page is visible.
        if ((MainActivity.scrollFlags & 32768) != 0) smoothScrollToEnd();
        else if (getVisiblePages().length > 1) recyclerView.r1(lastPageIndex);
    }

    void scrollToCurrentPage() {
        int mode = getPageStatus();
        if (mode == 1) {
            refreshVisibleLines(selection);
        } else {
            if (mode == 0) {
                isPositionRestored = true;
            } else refreshVisibleLines(selection);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutManager.B2(bottomMarginEnabled, 0);
                }
            }, 200L);
        }
    }


    boolean renderPage(final TextPaginator model) {
        if (document == null) return false;
        // Example: fontSize2 30 with the fixed 1.6 spacing gives a lineHeight of 48 after
        // truncation.
        lineHeight = (int) (fontSize2 * lineSpacing2);
        // This is the usable text width. Single column: viewWidth 1080 and fontSize 40 give 1080 -
        // 80 = 1000. Split mode reserves 4 * fontSize and halves the rest: (1080 - 160) / 2 = 460
        // per column.
        int hWidth = isSplitMode ? ((viewWidth - (fontSize << 2)) / 2) : viewWidth - (fontSize << 1);
        int alignMode = 0, hScale = 0;
        Typeface face = textPaint.getTypeface();
        if (useEmbeddedFont()) alignMode = 2;
        else if (face == ReaderView.boldTypeface2 || face == ReaderView.sansTypeface
                || face == ReaderView.serifTypeface || face == ReaderView.monoTypeface) {
            alignMode = 1;
            hScale = (int) (textPaint.measureText(ReaderView.serifEnabled ? getString(StringIds.a) : "\uac00") * 100.0F);
            // hScale is the width of one reference glyph times 100, truncated. A zero width means
            // the typeface gave no usable measurement, so the page is not laid out at all.
            if (hScale == 0) return false;
        }
        model.clearCaches();
        // Layout is fixed only when the second byte of layoutFlags equals 2. Any nonzero second
        // byte also turns on the last setup flag.
        fixedLayout = ((MainActivity.layoutFlags >> 8) & 255) == 2;
        model.setup(document, textPaint, alignMode, hScale,
                hWidth, (MainActivity.layoutFlags & 0xFF00) > 0);
        if (document instanceof ArchiveDocument) {
            ArchiveDocument archive = (ArchiveDocument) document;
            if (archive.getState() == 2) {
                adapterMode = 4;
                return false;
            } else if (archive.getState() == 12) {
                adapterMode = 9;
                return false;
            }
        }
        if (isHighlighting) model.setBounds(hWidth, bitmapHeight, fontSize2, lineHeight);
        try {
            // adapterMode is 6 while layout is in progress and 0 on success. Each failure leaves
            // its own code: 2 for out of memory, 3 for an empty index, 8 for archive state 18, and
            // 4 or 9 for archive states 2 and 12.
            adapterMode = 6;
            if (chapterLimit >= 4) {
                model.layoutBook(new Runnable() {
                    final Runnable action;

                    {
                        action = () -> invalidateView();
                    }

                    private void invalidateView() {
                        if (textView != null) textView.invalidate();
                    }

                    @Override
                    public void run() {
                        // layoutBook invokes this callback itself, so the invalidation is posted
                        // through runOnUiThread. That way the view is touched on the UI thread
                        // whichever thread the callback arrives on.
                        runOnUiThread(action);
                    }
                });
                // guideShown is set here, so the guide is not shown again once the embedded-font
                // reload has been scheduled.
                if (chapterLimit == 4 && ReaderView.imageCache.size() > 0) {
                    guideShown = true;
                    runOnUiThread(() -> reloadPage());
                }
            } else model.layoutSource();
            adapterMode = 0;
            // textView is dropped after every layout attempt, successful or not.
            textView = null;
        } catch (OutOfMemoryError error) {
            adapterMode = 2;
            textView = null;
            return false;
        } catch (Throwable th) {
            model.clearCaches();
            textView = null;
            // Only the model currently installed in textModel reports the error and closes the
            // activity. A replaced model just fails quietly with false.
            if (textModel == model) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TextRecycleViewActivity.this, getString(StringIds.cannotexpress), Toast.LENGTH_LONG).show();
                    }
                });
                finish();
            }
            return false;
        }
        if (model.getIndexCount() == 0) {
            if (document.getPosition() == 4 && ((ArchiveDocument) document).getState() == 18) {
                adapterMode = 8;
                return false;
            } else adapterMode = 3;
            return false;
        }
        return true;
    }

    boolean applyFontSettings(boolean useEmbedded, boolean longPress) {
        // The cache is emptied on every call, so embedded fonts from an earlier book never carry
        // over. It is refilled only for EPUB documents.
        ReaderView.imageCache.clear();
        if (isEpub) {
            ReaderView.imageCache.putAll(((BookPageSource) document).loadFonts());
            if (ReaderView.imageCache.size() > 0) {
                if (useEmbedded && viewMode != 2) {
                    if (ReaderView.currentFilePath != null && ReaderView.imageCache.containsKey(ReaderView.currentFilePath))
                        textPaint.setTypeface((Typeface) ReaderView.imageCache.get(ReaderView.currentFilePath));
                    else if (!longPress) if ((MainActivity.fontFlags & 0x2000000) != 0) {
                        viewMode = 1;
                        return useFallbackFont(true);
                    } else {
                        runOnUiThread(() -> checkEmbedFont());
                        return false;
                    }
                    else textPaint.setTypeface(getDefaultTypeface());
                } else {
                    if (viewMode == 3) {
                        viewMode = 1;
                        if (ReaderView.currentFilePath != null && ReaderView.imageCache.containsKey(ReaderView.currentFilePath))
                            textPaint.setTypeface((Typeface) ReaderView.imageCache.get(ReaderView.currentFilePath));
                        else return useFallbackFont(true);
                    } else if (viewMode < 2) {
                        viewMode = 0;
                        guideShown = false;
                    } else return false;
                }
            } else {
                textPaint.setTypeface(getDefaultTypeface());
                if ((MainActivity.fontFlags & 0x1000000) != 0) viewMode = 2;
                else viewMode = 0;
            }
        }
        return false;
    }

    synchronized void applyTypeface(final boolean useEmbedded) {
        if (document == null) return;
        if (useEmbedded) {
            // The font key follows the five-letter "embed" prefix, so "embedX" stores "X" as the
            // lookup key into the embedded font cache. A bare "embed" leaves the previous key in
            // place.
            if (fontName.startsWith("embed")) {
                // viewMode 2 is never overwritten here; any other mode becomes 3.
                if (viewMode != 2) viewMode = 3;
                if (fontName.length() > 5)
                    ReaderView.currentFilePath = fontName.substring(5);
                textPaint.setTypeface(getDefaultTypeface());
            } else {
                Typeface typeface;
                if (fontName.startsWith("custom") && (typeface = ReaderView.boldTypeface3) != null)
                    textPaint.setTypeface(typeface);
                else {
                    if ("serif".equals(fontName)) {
                        typeface = ReaderView.serifTypeface;
                    } else if ("mono".equals(fontName)) {
                        typeface = ReaderView.monoTypeface;
                    } else if ("pen".equals(fontName)) {
                        typeface = ReaderView.getMonoTypeface(this);
                    } else if ("hui".equals(fontName)) {
                        typeface = ReaderView.boldTypeface2;
                    } else typeface = ReaderView.sansTypeface;
                    textPaint.setTypeface(typeface);
                }
            }
        } else if (viewMode != 2 && viewMode != 1) viewMode = 3;
        if (chapterLimit < 4) {
            boolean epub = useEmbeddedFont();
            applyFontSettings(epub, epub);
        }
        try {
            if (false) throw new IOException();
            if (!focusLost) {
                // The layout runs while holding the model's lock. renderPage therefore never runs
                // twice on the same TextPaginator at once, even though this method is itself
                // synchronized on the activity.
                synchronized (textModel) {
                    loadState = 1;
                    // A line count of 2, or chapterLimit 4 and above, is laid out synchronously. A
                    // count of 1 goes to the asynchronous loader. Anything else resets the page
                    // count and builds no adapter content.
                    if (document.getLineCount() == 2 || chapterLimit >= 4) {
                        // focusLost holds the result of renderPage, so after a successful layout
                        // the check above skips any later layout. Every failure path below resets
                        // it to false so a retry is possible.
                        if (!(focusLost = renderPage(textModel))) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    if (!fromSearch && getIntent().getBooleanExtra("edit", false)) {
                                        getIntent().removeExtra("edit");
                                        MyView2.openEditor(6, TextRecycleViewActivity.this, 0, 0, null);
                                    } else showEmptyState();
                                    setLoading(false);
                                }
                            });
                            return;
                        }
                        adapterBusy = textModel.getIndexCount() == 0;
                        computeLayout();
                        String name = charsetName;
                        if (name == null) {
                            int len = charCount;
                            // A negative charCount means no saved character offset, so the page
                            // index is computed instead of derived from the offset.
                            bottomMarginEnabled = len < 0 ? computePageIndex() : pageOfCharOffset(len);
                        } else {
                            bottomMarginEnabled = findAndScroll(charCount, name, false);
                            // The search text is used once and cleared, so a later relayout goes
                            // back to charCount.
                            charsetName = null;
                        }
                        loadState = 3;
                    } else if (document.getLineCount() == 1) {
                        startAsyncLoad();
                        hasLayout = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (needsRelayout) relayout();
                                hideProgress();
                                setLoading(false);
                            }
                        });
                        return;
                    } else {
                        focusLost = false;
                        pageCount = 0;
                    }
                }
            }
        } catch (IOException e) {
            focusLost = false;
            adapterMode = 1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showEmptyState();
                    adapter = new TextPageAdapter();
                    recyclerView.setAdapter(adapter);
                }
            });
            return;
        } catch (OutOfMemoryError error) {
            focusLost = false;
            adapterMode = 2;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showEmptyState();
                    adapter = new TextPageAdapter();
                    recyclerView.setAdapter(adapter);
                }
            });
            return;
        } catch (Throwable th) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(th), StringIds.errormail_title);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    showEmptyState();
                    setLoading(false);
                    adapter = new TextPageAdapter();
                    recyclerView.setAdapter(adapter);
                }
            });
            return;
        }
        onDocumentLoaded(document);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (needsRelayout) relayout();
                hideProgress();
                adapter = new TextPageAdapter();
                recyclerView.setAdapter(adapter);
                // A pending pixel offset takes priority over the page jump and is zeroed after one
                // use.
                if (bottomBarHeight2 > 0) {
                    recyclerView.scrollBy(0, bottomBarHeight2);
                    bottomBarHeight2 = 0;
                } else if (bottomMarginEnabled != 0)
                    layoutManager.B2(bottomMarginEnabled, 0);
                infoText.setText(pageLabel(bottomMarginEnabled, false) + " ");
                hasLayout = true;
                if (autoPlay2) {
                    if (isOptionsOpen && autoPlay) {
                        autoPlay = false;
                        SpeechEngine engine;
                        if (!isFavorite && focusLost && pageLength > 0 && !hasBanner && (engine = sSpeechEngine) != null) {
                            populateTtsLanguages(engine);
                            startTtsFrom(true, 0, null);
                        } else {
                            isOptionsOpen = false;
                            TextViewView.counter = 0;
                            ReaderView.stopTtsEngine();
                        }
                    } else if (!guideShown) showGuide();
                } else if (bookmarkListener != null)
                    bookmarkListener.onPageChanged(bottomMarginEnabled);
                if (!fromSearch) {
                    // The extras are removed before the editor opens, so a repeated load does not
                    // open it again.
                    if (getIntent().getBooleanExtra("edit", false)) {
                        getIntent().removeExtra("edit");
                        // The editor receives a line offset, page times pageLength. Page 3 with
                        // pageLength 40 gives 120.
                        MyView2.openEditor(6, TextRecycleViewActivity.this, bottomMarginEnabled * pageLength, 0, null);
                    } else if (getIntent().getBooleanExtra("replace", false)) {
                        getIntent().removeExtra("replace");
                        MyView2.openEditor(8, TextRecycleViewActivity.this, bottomMarginEnabled * pageLength, 0, null);
                    }
                }
                setLoading(false);
                if ((MainActivity.searchFlags & Integer.MIN_VALUE) != 0 && document.getUri().toString().equals(SearchActivity.lastPageText) && SearchActivity.lastQuery != null && SearchActivity2.resultsCache != null)
                    bookmarkButtonView.setVisibility(View.VISIBLE);
                else bookmarkButtonView.setVisibility(View.GONE);
            }
        });
    }

    void updateTtsControls() {
        if (isTtsRunning()) {
            ReaderView.showMoveHint(this, recyclerView, playButton, menuButton);
        } else ReaderView.showTtsSettingsPopup(this);
    }

    void updateVisiblePageNumbers() {
        int i = layoutManager.Z1();
        for (int last = layoutManager.c2(); i <= last; i++) {
            TextPageAdapter.PageViewHolder holder = (TextPageAdapter.PageViewHolder) recyclerView.X(i);
            if (holder != null && holder.pageLabel != null) {
                // Page numbers show only when the low byte of pageNumberFlags is nonzero, bits 16
                // to 23 are all zero, and the layout is not paged.
                if ((MainActivity.pageNumberFlags & 255) != 0 && (MainActivity.pageNumberFlags & 0xFF0000) <= 0
                        && !isPagedLayout()) {
                    holder.pageLabel.setVisibility(View.VISIBLE);
                    holder.pageLabel.setText(pageLabel(i, true) + " ");
                } else holder.pageLabel.setVisibility(View.GONE);
            }
        }
    }

    void showTtsStopped() {
        playButton.setBackgroundResource(DrawableIds.tts_pausex);
        menuButton.setVisibility(View.GONE);
        if (hideChrome) {
            bottomBar.setVisibility(View.GONE);
            fabTop.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
        AppUtils.lockCurrentOrientation(this);
    }

    void setViewPadding(int padding) {
        // The padding is clamped between two density units and 200. At density 3, an input of 0
        // gives 6 and an input of 500 gives 200.
        bottomBarHeight = Math.max((int) (density * 2.0F), Math.min(padding, 200));
        if (isPagedLayout()) {
            recyclerView.setPadding(0, bottomBarHeight, 0, bottomBarHeight);
            // Top and bottom padding are equal, so both are subtracted from the view height.
            bitmapHeight = recyclerView.getHeight() - bottomBarHeight - bottomBarHeight;
        }
        if (document.getLineCount() == 1) startAsyncLoad();
        else reloadText(charCount, null, null, true);
    }

    void clearCover() {
        coverBitmap = null;
    }

    void startTtsFrom(boolean firstPage, int pageIndex, DialogInterface dialogReference) {
        // isFavorite is set before any other work, so a second start while speech is active, or
        // while the banner is shown, only dismisses the dialog.
        if (isFavorite || hasBanner) {
            AppUtils.dismissQuietly(dialogReference);
            return;
        }
        isFavorite = true;
        int column = 0, adjust = 0;
        ttsOffset = 0;
        lastRequestedPage = -1;
        lastPageNumber = -1;
        // A pending start/end pair from a selection overrides the page position and is consumed by
        // this call.
        if (pendingStartOffset >= 0 && pendingEndOffset >= 0) {
            adjust = pendingStartOffset;
            column = pendingEndOffset;
            pendingStartOffset = -1;
            pendingEndOffset = -1;
        } else {
            // The start line is pageIndex * pageLength plus the touched line inside the page. It
            // must fall within 0 and the index count inclusive.
            adjust = pageIndex * pageLength;
            if (!firstPage) {
                TextPageAdapter.PageViewHolder holder = (TextPageAdapter.PageViewHolder) recyclerView.X(pageIndex);
                if (holder == null || holder.pageView == null) {
                    AppUtils.dismissQuietly(dialogReference);
                    Toast.makeText(this, getString(StringIds.nocontent), Toast.LENGTH_SHORT).show();
                    isOptionsOpen = false;
                    return;
                }
                adjust += holder.pageView.getRelativeLine();
                if (adjust < 0 || adjust > textModel.getIndexCount()) {
                    AppUtils.dismissQuietly(dialogReference);
                    Toast.makeText(this, getString(StringIds.nocontent), Toast.LENGTH_SHORT).show();
                    isOptionsOpen = false;
                    return;
                }
                // In split mode a touch on the right half starts halfColumns lines further on.
                if (isSplitMode && holder.pageView.isTouchOnRight()) adjust += halfColumns;
            }
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer percentage of the music stream volume. For example, 2 of 15 gives 13, which is
        // below 20 and shows the low-volume message.
        Toast.makeText(this, volumeLevel * 100 / maxVolume < 20 ? StringIds.lowvolume : StringIds.ttsstart, Toast.LENGTH_SHORT).show();
        int[] pageTracker = getVisiblePages();
        selection.reset();
        selection.startLine = adjust;
        selection.startChar = column;
        selection.pendingFlag = pageIndex;
        // The visible page is focused only when speech starts from the first page, or when the
        // page is the second entry of the visible pages.
        if (firstPage || (pageTracker.length > 1 && pageTracker[1] == pageIndex)) {
            focusPage(pageIndex);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Engine setup runs on a new thread, off the UI thread.
                onTtsInitialized(dialogReference, sSpeechEngine);
            }
        }).start();
    }

    void showEpubOpenDialog(final boolean allMode) {
        MessageDialog dialog = new MessageDialog(this, getString(allMode ? StringIds.epuballopen : StringIds.epubchapteropen),
                allMode ? AppUtils.toStyledText(getString(StringIds.epuballopen2)) : getString(StringIds.epuballopen3),
                getString(StringIds.ook), false,
                true, allMode, getString(StringIds.info), false) {
            @Override
            public void onNegative() {
                if (dismissed) {
                    BrowserUtils.openUrl(TextRecycleViewActivity.this, "https://help.example/epub-open");
                }
            }

            @Override
            public void onPositive() {
                if (allMode) {
                    // Ticking "do not show again" clears bit 0x2000, and leaving it unticked sets
                    // the bit. The same bit seeds the checkbox below.
                    MainActivity.epubFlags = isDoNotShowAgain() ? MainActivity.epubFlags & ~0x2000 : MainActivity.epubFlags | 0x2000;
                    MainActivity.saveSettings(TextRecycleViewActivity.this);
                }
                // Reopen mode 8 opens the whole book, and mode 2 opens a single chapter.
                reopenMode = allMode ? 8 : 2;
                reopenMe(null);
            }
        };
        dialog.setMessage(getString(StringIds.seperateline), (MainActivity.epubFlags & 0x2000) != 0);
        dialog.showDialog();
    }

    void applyTtsButtons(boolean lockOrientation) {
        if (lockOrientation) {
            playButton.setBackgroundResource(DrawableIds.tts_playx);
            menuButton.setBackgroundResource(optionsBusy ? DrawableIds.tts_stopx : DrawableIds.tts_setupx);
        }
        if (!isChromeHidden()) {
            bottomBar.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
        }
        int orientation = MainActivity.screenOrientation;
        // Stored orientation 4 maps to full sensor; every other value is passed to the system
        // unchanged.
        setRequestedOrientation(orientation == 4 ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : orientation);
        if (lockOrientation) hideProgress();
    }
}
