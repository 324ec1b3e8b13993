package my.download;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.textflow.TextFlow;
import speech.CachingTtsEngine;
import speech.CloudTtsEngine;
import speech.SpeechEngine;

public class TextRecycleViewActivity extends Activity implements ValueStore {
    static float sDensity;
    static TextRecycleViewActivity sInstance;
    static boolean autoScrollPending;
    static SpeechEngine sSpeechEngine;
    boolean keepScreenOn;
    boolean autoScroll;
    ImageButton prevPageButton;
    int paddingLeft;
    boolean fullScreen;
    ImageButton nextPageButton;
    int paddingRight;
    boolean nightMode;
    Document document;
    int paddingTop;
    boolean restored;
    int textColor;
    int pageLength;
    boolean showClock;
    int backgroundColor;
    int paddingBottom;
    boolean showBattery;
    int linkColor;
    int lineGap;
    boolean noHistory;
    int highlightColor;
    boolean volumeKeyPaging;
    int statusBarHeight;
    private int lastOrientation;
    boolean tapPaging;
    float textScale;
    int savedParagraph;
    boolean boldText;
    String fontName;
    int currentPage;
    boolean showPageNumber;
    String encoding;
    int currentLine;
    boolean twoPageMode;
    int loadError;
    boolean swapTapZones;
    boolean embeddedFontUsed;
    int loadState;
    boolean hideStatusBar;
    boolean justify;
    boolean searchActive;
    boolean pageTurnAnimation;
    boolean indentFirstLine;
    boolean brightnessGesture;
    boolean removeEmptyLines;
    int brightness;
    boolean screenLocked;
    boolean hyphenation;
    int orientation;
    boolean menuVisible;
    boolean smartQuotes;
    int reloadLine;
    long openedAt;
    boolean ttsHighlight;
    int ttsSpeed;
    long lastTapTime;
    boolean keepTtsPosition;
    boolean imageLoaded;
    long lastSaveTime;
    boolean searchImages;
    boolean doubleTapZoom;
    int ttsUnit;
    boolean loopTts;
    boolean pendingHighlight;
    int touchX;
    boolean selectionMode;
    boolean dragging;
    int touchY;
    int openMode;
    Runnable afterScrollAction;
    int scrollOffset;
    String searchText;
    MyRecylerView recyclerView;
    int embedFontChoice;
    int pageCount;
    boolean layoutDone;
    LinearLayoutManager layoutManager;
    int viewWidth;
    int viewHeight;
    ProgressBar progressBar;
    AudioManager.OnAudioFocusChangeListener audioFocusListener;
    int columnCount;
    long ttsStartTime;
    View topBar;
    int historyState;
    int ttsPosition;
    View bottomBar;
    int fontSize;
    int sleepMinutes;
    int autoScrollSpeed;
    View searchBar;
    int letterSpacing;
    boolean sleepTimerOn;
    View ttsBar;
    String fileName;
    boolean fileChanged;
    boolean bluetoothConnected;
    View brightnessBar;
    String title;
    boolean scrollReady;
    boolean autoNextFile;
    View selectionBar;
    String chapterTitle;
    boolean restoringPosition;
    boolean ttsPausedByFocus;
    View loadingView;
    String charset;
    ViewGroup rootLayout;
    int lastKeyCode;
    ImageButton menuButton;
    Runnable hideMenuRunnable;
    TouchHandler touchHandler;
    boolean volumeKeyPressed;
    ImageButton ttsButton;
    boolean stopped;
    Bitmap backgroundBitmap;
    TextView titleText;
    TextView clockText;
    String filePath;
    TextView infoText;
    private SimpleDateFormat timeFormat;
    ImageView batteryIcon;
    String ttsText;
    View contentView;
    int bookmarkCount;
    Bitmap coverBitmap;
    boolean initialized;
    long lastClickTime;
    boolean ttsPaused;
    PageAdapter adapter;
    TextFlow EPubImage;
    boolean ttsSpeaking;
    String mimeType;
    boolean landscape;
    PageRenderer pageRenderer;
    AudioManager audioManager;
    boolean fromIntent;
    Integer pendingResult;
    ReadingController readingController;
    MyView2 textView;
    boolean ttsReady;
    boolean showSelectionHandles;
    boolean invertColors;
    boolean fromLauncher;
    Handler handler = new Handler();
    MyView2.Selection selection = new MyView2.Selection();
    int pendingStartOffset = -1;
    int pendingEndOffset = -1;
    ArrayList bookmarks = new ArrayList<>();
    final Handler autoScrollHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // message 3 advances the auto scroll once the list has come to rest
            if (!stopped && message != null && message.what == 3 && scrollState == 0) {
                autoScrollStep();
            }
        }
    };
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Missing extras read as 0; batteryUpdated tells readers that fresh values are
                // stored.
                int level = intent.getIntExtra("level", 0);
                MainActivity.batteryScale = intent.getIntExtra("scale", 0);
                int status = intent.getIntExtra("status", 0);
                MainActivity.batteryUpdated = true;
                MainActivity.batteryLevel = level;
                MainActivity.batteryStatus = status;
            }
        }
    };
    private BroadcastReceiver ttsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                // A Bluetooth disconnect stops speech only for the TTS device and only when pref
                // bit 0x200000 is set. The stop action always stops, the pause action pauses, and
                // any other action is ignored.
                if (!ReadingController.isTtsDevice((BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE"))
                        || (MainActivity.prefFlags & 0x200000) == 0) {
                    return;
                }
            } else if (!"Dorvitra.Stop.TTS".equals(action)) {
                if ("Dorvitra.Pause.TTS".equals(action)) {
                    pauseTts(4);
                }
                return;
            }
            stopTts();
        }
    };
    protected float lineSpacing2 = 1.6F;
    float[] hsv = new float[3];
    final int touchSlop;
    final int longPressDelay;
    int scrollState;
    final Runnable tickRunnable;
    private Date clockDate;
    ArrayList searchResults;
    Bundle savedState;
    private final Runnable ttsTickRunnable;
    private int pendingPage;
    private int pendingEndPage;
    private final StringBuilder textBuffer;
    Runnable drawRunnable;
    TextPaginator textModel;
    Paint textPaint;

    /**
     * Looks for query in one line starting at from, where a negative from means the end of the
     * line when searching backward. On a hit it fills selection and moves currentPage and
     * currentLine to the start of the matching page. A match may also cross into the adjacent line
     * of the same paragraph.
     */
    private boolean findInLine(boolean forward, int line, int from, String query) {
        String text = textModel.getLineText(line);
        if (text == null) {
            return false;
        }
        if (text.length() > 0 && text.charAt(0) == BookPageSource.MARK_CHAR) {
            // the line stands for an embedded image; search the image's own text
            if (searchImages) {
                int[] marker = ReaderView.parseRangeMarker(text);
                // The image is searched only at marker[3] == 0 going forward, or at marker[3] ==
                // marker[2] - 1 going backward. The selection then spans marker[2] lines from that
                // point.
                if (marker != null && (forward && marker[3] == 0 || !forward && marker[3] == marker[2] - 1)) {
                    TextFlow flow = ((BookPageSource) document).getImage(marker[0]);
                    if (flow != null && flow.find(query, getHighlightMode(), (0x80000 & MainActivity.searchFlags) != 0, null)) {
                        // Unlike text matches, this start line is clamped to the last line of the
                        // model.
                        currentLine = Math.min((currentPage = line / pageLength) * pageLength, textModel.getLineCount() - 1);
                        MyView2.Selection sel = selection;
                        sel.endLine = 0;
                        sel.startLine = 0;
                        sel.endChar = 0;
                        sel.startChar = 0;
                        sel.markStart = 0;
                        if (forward) {
                            sel.rangeStart = line;
                            line += marker[2];
                        } else {
                            sel.rangeStart = line - marker[2];
                        }
                        sel.rangeEnd = line;
                        EPubImage = flow;
                        return true;
                    }
                }
            }
            return false;
        }
        // With search flag 0x80000 both sides are lower-cased, and the neighbouring line is folded
        // the same way further down.
        if ((MainActivity.searchFlags & 0x80000) != 0) {
            query = query.toLowerCase();
            text = text.toLowerCase();
        }
        int index;
        if (forward) {
            index = text.indexOf(query, from);
        } else if (from < 0) {
            index = text.lastIndexOf(query);
        } else {
            // Cutting at from means a backward search only finds matches that end at or before
            // that offset.
            index = text.substring(0, from).lastIndexOf(query);
        }
        if (index >= 0) {
            currentLine = (currentPage = line / pageLength) * pageLength;
            MyView2.Selection sel = selection;
            sel.startLine = line;
            sel.startChar = index;
            sel.markStart = index;
            sel.endLine = line;
            sel.rangeEnd = line;
            sel.rangeStart = line;
            sel.markEnd = sel.endChar = index + query.length();
            return true;
        }
        // a match may run over into the next (or previous) line of the same paragraph
        int otherLine;
        int split;
        String joined;
        if (forward && (otherLine = line + 1) < textModel.getLineCount()
                && textModel.getParagraphIndex(line) == textModel.getParagraphIndex(otherLine)) {
            split = text.length();
            String next = textModel.getLineText(otherLine);
            if ((0x80000 & MainActivity.searchFlags) != 0) {
                next = next.toLowerCase();
            }
            joined = text + next;
        } else {
            if (forward || line <= 0 || textModel.getParagraphIndex(line) != textModel.getParagraphIndex(line - 1)) {
                return false;
            }
            int previousLine = line - 1;
            String previous = textModel.getLineText(previousLine);
            if ((0x80000 & MainActivity.searchFlags) != 0) {
                previous = previous.toLowerCase();
            }
            joined = previous + text;
            split = previous.length();
            if (from >= 0) {
                // from was an offset into this line, so it is shifted by the previous line's
                // length to stay valid in the joined string; a negative from still means searching
                // from the end.
                from += split;
            }
            otherLine = line;
            line = previousLine;
        }
        int joinedIndex;
        if (forward) {
            joinedIndex = joined.indexOf(query, from);
        } else if (from < 0) {
            joinedIndex = joined.lastIndexOf(query);
        } else {
            joinedIndex = joined.substring(0, from).lastIndexOf(query);
        }
        // A joined match counts only if it starts before the split and ends after it, since
        // matches inside one line are found by the single-line search. Example: "abc" + "def" with
        // query "cd" gives index 2 and split 3, so the selection ends at char 1 of the following
        // line.
        if (joinedIndex >= 0 && joinedIndex < split && query.length() + joinedIndex > split) {
            currentLine = (currentPage = line / pageLength) * pageLength;
            MyView2.Selection sel = selection;
            sel.startLine = line;
            sel.startChar = joinedIndex;
            sel.markStart = joinedIndex;
            sel.endLine = otherLine;
            sel.markEnd = sel.endChar = joinedIndex + query.length() - split;
            sel.rangeStart = line;
            sel.rangeEnd = otherLine;
            return true;
        }
        return false;
    }

    private void openMenu(boolean bottom) {
        int menuType = MainActivity.menuType;
        Intent intent;
        int flags;
        // Menu types with high byte 1 or 3 use FSTextActivity with the current file; all others
        // use V14MenuActivity. The result comes back under request code 11.
        if ((menuType & 0xff00) != 256 && (menuType & 0xff00) != 768) {
            intent = new Intent(this, V14MenuActivity.class);
            intent.putExtra("layout", bottom ? LayoutIds.textmenu_bottom : LayoutIds.textmenu);
            flags = 0x44010000;
        } else {
            intent = new Intent(this, FSTextActivity.class);
            intent.putExtra("menu", Boolean.TRUE);
            Document doc = document;
            if (doc != null) {
                intent.putExtra("file", doc.getFile());
            }
            flags = 0x04010000;
        }
        intent.setFlags(flags);
        intent.putExtra("class", "TextRecycleViewActivity");
        intent.putExtra("width", contentView.getWidth());
        startActivityForResult(intent, 11);
    }

    private void setupRecyclerView() {
        if (!restored) {
            // A restored activity keeps the original open time.
            MainActivity.openTime = System.currentTimeMillis();
        }
        recyclerView.setVisibility(View.VISIBLE);
        findViewById(ViewIds.helpbtns).setVisibility(View.GONE);
        recyclerView.addOnItemTouchListener(new PageTouchListener(this));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private void openNext() {
                openNextFile();
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // State 1 is the user starting to drag; focus is cleared so a focused view does
                // not keep the keyboard or input.
                if (newState == 1) {
                    View currentFocus = getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                } else if (scrollState > 0 && newState == 0) {
                    if (autoScroll && ReadingController.scrollMode == 1) {
                        autoScrollHandler.sendEmptyMessageDelayed(3, ReaderView.autoScrollDelay);
                    } else if (autoNextFile && (MainActivity.ttsFlags & 0x8000) != 0) {
                        // reached the last page: move on to the next file shortly
                        if (layoutManager.a2() == pageCount - 1) {
                            // On the last page, progress is saved before the next file opens one
                            // second later.
                            saveProgress();
                            autoScrollHandler.postDelayed(() -> openNext(), 1000L);
                        }
                    }
                }
                // Updated last, so the checks above compare against the previous state.
                scrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Scroll events before the list is ready must not overwrite the restored position.
                if (!scrollReady) {
                    return;
                }
                currentPage = getFirstVisiblePage();
                currentLine = pageLength * currentPage;
                pendingEndOffset = -1;
                pendingStartOffset = -1;
                if (pendingHighlight) {
                    onPositionChanged();
                } else {
                    Runnable action = afterScrollAction;
                    if (action != null) {
                        // Cleared before posting so the action runs once, not on every later
                        // scroll.
                        afterScrollAction = null;
                        runOnUiThread(action);
                    }
                }
                infoText.setText(pageLabel(currentPage, false) + " ");
            }
        });
        new Thread() {
            @Override
            public void run() {
                // A do-while, so tickRunnable is posted at least once even if already stopped. It
                // then ticks every 100 ms until stopped, and interruptions are ignored.
                do {
                    runOnUiThread(tickRunnable);
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {}
                } while (!stopped);
            }
        }.start();
    }

    /**
     * The pending launcher request wins when its document is a BookPageSource. After that, a File
     * extra is judged by its extension alone, then the data path, then the MIME type.
     */
    private boolean isBookIntent(Intent intent) {
        if (fromLauncher) {
            TextViewActivity.OpenRequest request = TextViewLauncher.pendingRequest;
            if (request != null) {
                Document requestDocument = request.document;
                if (requestDocument instanceof BookPageSource) {
                    return true;
                }
            }
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Object file = extras.get("file");
            if (file instanceof File) {
                String extension = Util.getExtension(((File) file).getName());
                return "epub".equals(extension) || Util.isBookExtension(extension);
            }
        }
        Uri data = intent.getData();
        if (data != null) {
            String extension = Util.getExtension(data.getPath());
            return "epub".equals(extension) || Util.isBookExtension(extension);
        }
        return Util.isEpubMimeType(intent.getType()) || Util.isBookMimeType(intent.getType());
    }

    private void applyPendingSelection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pendingPage >= 0) {
                    pendingHighlight = true;
                    if (pendingEndPage >= 0) {
                        showSelection(selection);
                        // A selection spanning pages also needs its starting page redrawn.
                        if (pendingPage != pendingEndPage) {
                            refreshPage(pendingPage, true, false);
                        }
                    } else {
                        goToPage(pendingPage);
                        pendingPage = -1;
                        // The holder may not be bound yet; the selection is then kept as is and
                        // only the page is refreshed.
                        PageAdapter.PageHolder holder = (PageAdapter.PageHolder) recyclerView.X(selection.page);
                        if (holder != null) {
                            selection.copyFrom(holder.pageView.selection);
                            holder.pageView.invalidate();
                        }
                        refreshPage(selection.page, false, false);
                    }
                } else {
                    showSelection(selection);
                }
            }
        });
    }

    private int findPageStart(int firstLine, int lastLine) {
        for (; lastLine >= firstLine; lastLine--) {
            if (textModel.getParagraphIndex(lastLine) <= savedParagraph) {
                return lastLine / pageLength * pageLength;
            }
        }
        return -1;
    }

    private void extendSelection() {
        MyView2.Selection sel = selection;
        extendSelectionTo(sel.startLine, sel.endLine, sel.page);
    }

    /**
     * Acts only when the selection ends on a later page than page. Example: pageLength 20,
     * startLine 15, endLine 45, page 0 give endPage 2, pendingPage 0 and, because the start is on
     * page 0, pendingEndPage 2.
     */
    private void extendSelectionTo(int startLine, int endLine, int page) {
        int endPage = endLine / pageLength;
        if (endPage > page) {
            pendingPage = page;
            selection.page = endPage;
            if (startLine / pageLength != endPage) {
                pendingEndPage = endPage;
            }
        }
    }

    private void onPositionChanged() {
        pendingHighlight = false;
        // While speech is running on a document in state 2, the view follows currentLine instead
        // of redrawing the selection.
        if (ttsSpeaking && document.getState() == 2 && !ttsPaused) {
            scrollToLine(currentLine);
            updatePageInfo();
            return;
        }
        showSelection(selection);
    }

    private void runRefreshScreen() {
        refreshScreen();
    }

    private void confirmEmbeddedFont(boolean ask) {
        if (ask) {
            new EmbedFontDialog(this, this, getString(StringIds.embedfont2), getString(StringIds.embedfont_desc2),
                    getString(StringIds.ook), getString(StringIds.noo)).show();
        } else {
            continueOpening();
        }
    }

    /**
     * Polls every 100 ms, up to 5 s, or 30 s when openMode is 4 or more. It gives up if the
     * activity is finishing, and records history only if loading actually reached state 3 and
     * history is enabled.
     */
    private void waitAndRecordHistory() {
        int maxWaits = openMode >= 4 ? 300 : 50;
        for (int i = 0; loadState != 3 && i < maxWaits; i++) {
            Util.sleep(100L);
            if (isFinishing() || isDestroyed()) {
                return;
            }
        }
        if (!isFinishing() && !isDestroyed() && loadState == 3 && !noHistory) {
            TextViewActivity.addHistory(this, document.getFile().getPath());
            historyState = -1;
        }
    }

    private void recordHistory() {
        TextViewActivity.addHistory(this, document.getFile().getPath());
        historyState = -1;
    }

    private void runAskEmbeddedFont() {
        askEmbeddedFont();
    }

    private void reloadAtLine() {
        openAtLine(reloadLine, null, null, false);
    }

    private void showRequestError(TextViewActivity.OpenRequest request) {
        TextViewActivity.showError(this, request.error);
    }

    private void closeReader() {
        finish();
    }

    private void onImageLoaded(ImageLoader.Result result) {
        if (result != null) {
            Bitmap bitmap = result.bitmap;
            if (bitmap != null) {
                pageCount = 1;
                currentPage = 0;
                PageAdapter pageAdapter = adapter = new PageAdapter(bitmap);
                recyclerView.setAdapter(pageAdapter);
                imageLoaded = true;
                loadState = 3;
                loadError = 0;
                return;
            }
        }
        // On failure the adapter is left untouched, but the position still resets to a single page
        // 0.
        imageLoaded = false;
        loadError = 1;
        pageCount = 1;
        currentPage = 0;
    }

    private void saveLastFiles() {
        historyState = 0;
        saveState();
        SharedPreferences.Editor editor = getSharedPreferences("guelga-pref", MODE_PRIVATE).edit();
        editor.putString("lastfiles", MainActivity.lastFiles);
        // apply writes in the background; the in-memory preferences are updated at once.
        editor.apply();
    }

    private void runOpenNextFile() {
        openNextFile();
    }

    private void runRefreshPages() {
        refreshPages();
    }

    private void showTtsPaused() {
        Toast.makeText(this, StringIds.ttspaused, Toast.LENGTH_SHORT).show();
    }

    private void showTtsStopped() {
        Toast.makeText(this, StringIds.ttsstop, Toast.LENGTH_SHORT).show();
        SpeechEngine engine = sSpeechEngine;
        if (engine instanceof CloudTtsEngine) {
            ((CloudTtsEngine) engine).stopSpeaking();
        } else if (engine instanceof CachingTtsEngine) {
            ((CachingTtsEngine) engine).stopPlayback();
        }
    }

    private void onLoaded() {
        historyState = 0;
        if ((MainActivity.openFlags & 0x40000) != 0) {
            History.load();
            Runnable runnable;
            if (loadState != 3) {
                // Not loaded yet, so the history entry is added in the background once loading
                // completes.
                runnable = () -> waitAndRecordHistory();
            } else {
                runnable = () -> recordHistory();
            }
            Util.runInBackground(runnable, this);
        }
    }

    private void beginSelection() {
        setSelecting(true);
        showSelection(selection);
    }

    /**
     * Reads text for speech from the selection start. For ttsUnit 0 or 2 a single page is read.
     * Otherwise the range grows one page at a time, up to 10, until selection.endLine reaches the
     * last line. An empty read moves the start down one line and retries with the same page count.
     */
    private String readNextText() {
        String text = null;
        int pages = 1;
        while (pages < 11) {
            MyView2.Selection sel = selection;
            text = readText(sel.startLine, sel.startChar, Math.min(textModel.getLineCount(), selection.startLine + pageLength * pages) - 1, true);
            if (text == null) {
                return null;
            }
            if (text.length() == 0) {
                // skip empty lines
                selection.startLine++;
                selection.startChar = 0;
                continue;
            }
            int unit = ttsUnit;
            if (unit == 2 || unit == 0 || selection.endLine >= textModel.getLineCount() - 1) {
                break;
            }
            pages++;
        }
        return text;
    }

    private void endSelection() {
        setSelecting(false);
    }

    private void askEmbeddedFont() {
        int flags = MainActivity.prefFlags;
        // Pref bit 0x1000000 gives choice 2 without asking. Bit 0x2000000, or more than one font
        // name, gives choice 1 and an immediate reflow.
        if ((0x1000000 & flags) != 0) {
            embedFontChoice = 2;
        } else {
            if ((flags & 0x2000000) != 0 || ReaderView.fontNames.size() > 1) {
                embedFontChoice = 1;
                reflow(true);
                return;
            }
            new ConfirmDialog(this, getString(StringIds.embedfont2), getString(StringIds.embedfont_desc), getString(StringIds.ook), false, true,
                    true, getString(StringIds.noo), false) {
                @Override
                public void onOk() {
                    if (!shouldAskAgain()) {
                        MainActivity.prefFlags |= 0x1000000;
                        MainActivity.savePrefs(TextRecycleViewActivity.this);
                    }
                    // Accepting does not reflow; only cancelling does.
                    TextRecycleViewActivity.this.embedFontChoice = checked ? 2 : 0;
                }

                @Override
                public void onCancel() {
                    if (!shouldAskAgain()) {
                        MainActivity.prefFlags |= 0x2000000;
                        MainActivity.savePrefs(TextRecycleViewActivity.this);
                    }
                    TextRecycleViewActivity.this.embedFontChoice = 1;
                    TextRecycleViewActivity.this.reflow(false);
                }
            }.show();
        }
    }

    /**
     * Returns the page holding savedParagraph and leaves currentLine at that page's first line. It
     * walks forward until the first line whose paragraph index exceeds savedParagraph. Example:
     * pageLength 20, with that first line at 47, gives pageStart 40 and page 2.
     */
    private int findSavedPage() {
        currentLine = 0;
        int start = textModel.getStartLine(openMode >= 4);
        if (savedParagraph > 0) {
            int end = textModel.getEndLine(openMode >= 4);
            int line = start;
            int pageStart = line;
            // walk forward to the page holding the saved paragraph
            while (true) {
                if (line < end) {
                    if (line % pageLength == 0) {
                        pageStart = line;
                    }
                    if (textModel.getParagraphIndex(line) <= savedParagraph) {
                        line++;
                        continue;
                    }
                    if (pageStart == 0) {
                        start = findPageStart(start, line);
                        if (start > 0) {
                            break;
                        }
                    }
                }
                // This is also reached when the walk hits end without passing savedParagraph,
                // leaving the last page start seen.
                start = pageStart;
                break;
            }
        }
        currentLine = start;
        return start / pageLength;
    }
}
