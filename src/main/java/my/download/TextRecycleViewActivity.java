/*
 * Shows a text or EPUB document as a vertical RecyclerView of fixed-height pages, with search,
 * bookmarks, a slideshow that turns or slides pages on a timer, and read-aloud. onCreate runs
 * setupViews (preferences, views, list) and then loadIntentContent, which resolves the document;
 * applyTypeface or loadText then lay the text out on textModel through renderPage and
 * computeLayout, and a TextPageAdapter binds one MyView2 per page. Position is kept in shared
 * fields: currentLine, currentPage and pageLength tie lines to pages, currentChapter2 and
 * charCount give the paragraph and character offset written to history, and selection carries the
 * reading or search range that page views copy. Speech runs through startSpeaking, SpeakTask,
 * startTtsFrom, onTtsInitialized and continueSpeaking, then loops through
 * SpeechProgressListener.onDone and afterSpeak. A background thread posts tickRunnable every 100
 * ms for the header clock, the slideshow timer, the idle timeout and the startup dialogs.
 */
package my.download;

import my.dorvitra.RecentFiles;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewConfiguration;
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
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.widget.RelativeLayout;
import java.util.HashMap;
import java.util.Set;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import java.util.Iterator;
import java.util.Locale;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.DialogInterface;
import java.io.IOException;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import com.google.firebase.analytics.FirebaseAnalytics;
import android.widget.Button;
import java.util.List;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Menu;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import androidx.recyclerview.widget.LinearSmoothScroller;
import speech.SimpleSpeechEngine;
import speech.TtsEngineLoader;
import android.speech.tts.UtteranceProgressListener;
import my.dorvitra.BrowserUtils;

public class TextRecycleViewActivity extends Activity implements ValueStore {
    static float sDensity;
    static TextRecycleViewActivity sInstance;
    /**
     * Static, so it can be set before this instance gets focus; onWindowFocusChanged clears it and
     * refreshes the visible page numbers once.
     */
    static boolean autoScrollPending;
    /**
     * One engine shared by every instance of the activity. SpeakTask or TtsInitListener assigns
     * it, shutdownTts stops it, shuts it down and nulls it, and onTtsInitialized only goes on to
     * speak while the engine it was given is still this one.
     */
    static SpeechEngine sSpeechEngine;
    boolean keepScreenOn;
    boolean autoScroll;
    ImageButton prevPageButton;
    int paddingLeft;
    boolean fullScreen;
    ImageButton nextPageButton;
    int paddingRight;
    boolean nightMode;
    int paddingTop;
    boolean restored;
    int textColor;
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
    long ttsStartTime;
    int historyState;
    int ttsPosition;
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
    TouchListener touchHandler;
    boolean volumeKeyPressed;
    ImageButton ttsButton;
    Bitmap backgroundBitmap;
    TextView titleText;
    TextView clockText;
    private SimpleDateFormat timeFormat;
    ImageView batteryIcon;
    String ttsText;
    int bookmarkCount;
    Bitmap coverBitmap;
    boolean initialized;
    long lastClickTime;
    boolean ttsPaused;
    TextFlow EPubImage;
    boolean ttsSpeaking;
    String mimeType;
    boolean landscape;
    TextPaginator pageRenderer;
    AudioManager audioManager;
    boolean fromIntent;
    Integer pendingResult;
    TtsSettingsController readingController;
    MyView2 textView;
    boolean ttsReady;
    boolean showSelectionHandles;
    boolean invertColors;
    Handler handler = new Handler();
    /**
     * The single selection the activity owns: the reading or search range (startLine/startChar to
     * endLine/endChar), the last search hit in the prev* fields and, in pendingFlag, the page it
     * belongs to. Page views hold copies made with copyTo, so a change here shows only after
     * refreshVisibleLines, refreshPage or a rebind.
     */
    MyView2.Selection selection = new MyView2.Selection();
    /**
     * Line and character where the next speech start should begin. startSpeaking and
     * FileActionCallback set them, startTtsFrom uses them and resets both to -1, and onScrolled
     * and onConfigurationChanged also reset them, so a scroll cancels a start point that is still
     * queued.
     */
    int pendingStartOffset = -1;
    int pendingEndOffset = -1;
    /**
     * Raw list declared with a typed initializer; nothing in this class reads it.
     */
    ArrayList bookmarks = new ArrayList<>();
    /**
     * Gets message 3 from onScrollStateChanged, delayed by ReaderView.autoScrollDelay once a
     * scroll settles while autoScroll is on. The check inside the handler drops the message if the
     * activity was destroyed or the list is moving again by the time it arrives.
     */
    final Handler autoScrollHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // message 3 advances the auto scroll once the list has come to rest
            if (!destroyed && message != null && message.what == 3 && scrollState == 0) {
                tickAutoPage();
            }
        }
    };
    /**
     * Keeps the battery readout current: each ACTION_BATTERY_CHANGED broadcast is copied into
     * MainActivity's static fields and batteryChanged is set so the header can redraw. Missing
     * extras read as 0.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent leaves the last stored values in place.
            if (intent != null) {
                int level = intent.getIntExtra("level", 0);
                MainActivity.batteryScale = intent.getIntExtra("scale", 0);
                int status = intent.getIntExtra("status", 0);
                MainActivity.batteryChanged = true;
                MainActivity.batteryLevel = level;
                MainActivity.batteryStatus = status;
            }
        }
    };
    /**
     * Handles the stop and pause broadcasts and the Bluetooth disconnect. A disconnect stops
     * speech only when TtsSettingsController.isTtsDevice accepts the device and bit 0x200000 of
     * viewerFlags is set. The stop action stops speech, the pause action pauses it through
     * onTtsInterrupt, and any other action is ignored.
     */
    private BroadcastReceiver ttsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The disconnect case returns early unless both conditions hold, and otherwise falls
            // through to stopTts at the end.
            if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                if (!TtsSettingsController.isTtsDevice((BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE"))
                        || (MainActivity.viewerFlags & 0x200000) == 0) {
                    return;
                }
            } else if (!"Dorvitra.Stop.TTS".equals(action)) {
                if ("Dorvitra.Pause.TTS".equals(action)) {
                    onTtsInterrupt(4);
                }
                return;
            }
            stopTts();
        }
    };
    /**
     * Default line spacing factor. applyPreferences replaces it with (space + 100) / 100 from the
     * saved preference, so the default space of 60 gives the same 1.6.
     */
    protected float lineSpacing2 = 1.6F;
    float[] hsv = new float[3];
    /**
     * Filled in the constructor from ViewConfiguration; nothing here reads either value.
     */
    final int touchSlop;
    final int longPressDelay;
    /**
     * Last RecyclerView scroll state seen by onScrollStateChanged (0 idle, 1 dragging, 2
     * settling). autoScrollHandler only advances the slideshow while it is 0, and a move from a
     * non-zero state back to 0 marks the end of a scroll.
     */
    int scrollState;
    // Periodic tick: status update, slide step, sleep timer and delayed open
    final Runnable tickRunnable;
    int pendingAction2;
    boolean deleteRequested;
    private Date clockDate;
    ArrayList searchResults;
    Bundle savedState;
    private final Runnable ttsTickRunnable;
    private int pendingPage;
    private int pendingEndPage;
    /**
     * Working buffer for readSentence. It is shared across calls, so every call clears it before
     * building a sentence.
     */
    private final StringBuilder textBuffer;
    Runnable drawRunnable;
    /**
     * Paged layout of the document, taken from TextPaginator.obtain in the constructor and handed
     * back with recycle in onDestroy. loadText, applyTypeface, computeCharOffset and
     * onConfigurationChanged synchronize on it while they read or rebuild it.
     */
    TextPaginator textModel;
    Paint textPaint;

    /**
     * Searches one line for query and, on a hit, fills selection and moves currentPage and
     * currentLine to the page holding the hit. Going forward, from is the first character to try;
     * going backward it is an exclusive end, or -1 for the whole line. Image marker lines are
     * searched through their TextFlow, and a match that crosses into the neighbouring line of the
     * same paragraph index is found by joining the two lines. Returns false when nothing matched
     * here.
     */
    private boolean findInLine(boolean forward, int line, int from, String query) {
        String text = textModel.getLineText(line);
        if (text == null) {
            return false;
        }
        // Lines whose first character is BookPageSource.MARK_CHAR stand for embedded content, not
        // text.
        if (text.length() > 0 && text.charAt(0) == BookPageSource.MARK_CHAR) {
            // the line stands for an embedded image; search the image's own text
            if (searchImages) {
                int[] marker = ReaderView.parseRangeMarker(text);
                // Only the line with marker[3] == 0 (forward) or marker[3] == marker[2] - 1
                // (backward) starts the image search, so each image is searched from the end of
                // its run of lines that the search meets first.
                if (marker != null && (forward && marker[3] == 0 || !forward && marker[3] == marker[2] - 1)) {
                    TextFlow flow = ((BookPageSource) document).getImage(marker[0]);
                    if (flow != null && flow.searchAll(query, getHighlightColor(), (0x80000 & MainActivity.optionFlags) != 0, null)) {
                        currentLine = Math.min((currentPage = line / pageLength) * pageLength, textModel.getIndexCount() - 1);
                        MyView2.Selection sel = selection;
                        sel.endLine = 0;
                        sel.startLine = 0;
                        sel.endChar = 0;
                        sel.startChar = 0;
                        sel.prevStartChar = 0;
                        if (forward) {
                            sel.prevStartLine = line;
                            line += marker[2];
                        } else {
                            sel.prevStartLine = line - marker[2];
                        }
                        sel.prevEndLine = line;
                        // Kept so the image's own highlights can be found later.
                        EPubImage = flow;
                        return true;
                    }
                }
            }
            return false;
        }
        // With the text search's Ignore case (optionFlags 0x80000) both sides are lower-cased, and
        // the neighbouring line is folded the same way further down.
        if ((MainActivity.optionFlags & 0x80000) != 0) {
            query = query.toLowerCase();
            text = text.toLowerCase();
        }
        int index;
        if (forward) {
            // indexOf with from past the end of the text returns -1, so a resume point at the end
            // of a line just fails here.
            index = text.indexOf(query, from);
        } else if (from < 0) {
            index = text.lastIndexOf(query);
        } else {
            // Only the text before from is searched backward, so the previous hit is not found
            // again. Example: text "abcabc", query "abc", from 3 gives index 0.
            index = text.substring(0, from).lastIndexOf(query);
        }
        if (index >= 0) {
            currentLine = (currentPage = line / pageLength) * pageLength;
            MyView2.Selection sel = selection;
            sel.startLine = line;
            sel.startChar = index;
            sel.prevStartChar = index;
            sel.endLine = line;
            sel.prevEndLine = line;
            sel.prevStartLine = line;
            // Start and end are copied into the prev* fields too, so the next forward search
            // resumes after this hit and the next backward search before it.
            sel.prevEndChar = sel.endChar = index + query.length();
            return true;
        }
        // a match may run over into the next (or previous) line of the same paragraph
        int otherLine;
        int split;
        String joined;
        // Forward: the next line is appended when getLineIndex reports the same paragraph index
        // for both lines. split marks where the first line ends inside joined.
        if (forward && (otherLine = line + 1) < textModel.getIndexCount()
                && textModel.getLineIndex(line) == textModel.getLineIndex(otherLine)) {
            split = text.length();
            String next = textModel.getLineText(otherLine);
            if ((0x80000 & MainActivity.optionFlags) != 0) {
                next = next.toLowerCase();
            }
            joined = text + next;
        } else {
            if (forward || line <= 0 || textModel.getLineIndex(line) != textModel.getLineIndex(line - 1)) {
                return false;
            }
            int previousLine = line - 1;
            String previous = textModel.getLineText(previousLine);
            if ((0x80000 & MainActivity.optionFlags) != 0) {
                previous = previous.toLowerCase();
            }
            joined = previous + text;
            split = previous.length();
            // from is shifted by the previous line's length so it points at the same character
            // inside joined.
            if (from >= 0) {
                from += split;
            }
            // line becomes the earlier line and otherLine the later, the same order the forward
            // case uses.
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
        // Only a match that starts before split and ends after it is taken; a match wholly inside
        // one line belongs to that line's own search. Example: "hel" + "lo w" with query "hello"
        // gives joinedIndex 0 and split 3, so the selection runs from char 0 of line to char 5 - 3
        // = 2 of otherLine.
        if (joinedIndex >= 0 && joinedIndex < split && query.length() + joinedIndex > split) {
            currentLine = (currentPage = line / pageLength) * pageLength;
            MyView2.Selection sel = selection;
            sel.startLine = line;
            sel.startChar = joinedIndex;
            sel.prevStartChar = joinedIndex;
            sel.endLine = otherLine;
            sel.prevEndChar = sel.endChar = joinedIndex + query.length() - split;
            sel.prevStartLine = line;
            sel.prevEndLine = otherLine;
            return true;
        }
        return false;
    }

    /**
     * Opens the reader menu for result code 11, which onActivityResult handles. When the second
     * byte of MainActivity.menuButton is 1 or 3 (0x100 or 0x300), FSTextActivity is opened in menu
     * mode with the document's URI; otherwise V14MenuActivity opens with the top or bottom menu
     * layout, chosen by bottom.
     */
    private void openMenu(boolean bottom) {
        int menuType = MainActivity.menuButton;
        Intent intent;
        int flags;
        if ((menuType & 0xff00) != 256 && (menuType & 0xff00) != 768) {
            intent = new Intent(this, V14MenuActivity.class);
            intent.putExtra("layout", bottom ? LayoutIds.textmenu_bottom : LayoutIds.textmenu);
            // 0x44010000 is FLAG_ACTIVITY_NO_HISTORY | FLAG_ACTIVITY_CLEAR_TOP |
            // FLAG_ACTIVITY_NO_ANIMATION; the FSTextActivity branch leaves out NO_HISTORY
            // (0x04010000).
            flags = 0x44010000;
        } else {
            intent = new Intent(this, FSTextActivity.class);
            intent.putExtra("menu", Boolean.TRUE);
            BookSource doc = document;
            if (doc != null) {
                intent.putExtra("file", doc.getUri());
            }
            flags = 0x04010000;
        }
        intent.setFlags(flags);
        intent.putExtra("class", "TextRecycleViewActivity");
        // The menu sizes itself from the width of this view.
        intent.putExtra("width", contentView.getWidth());
        startActivityForResult(intent, 11);
    }

    /**
     * Makes setupRecyclerView run once; it is called from setupViews and again from the UI task in
     * onCreate.
     */
    private boolean recyclerViewReady;

    /**
     * Makes the list visible, hides the help panel and attaches the touch handler and the scroll
     * listener, then starts the thread that posts tickRunnable. Guarded by recyclerViewReady, so a
     * second call does nothing.
     */
    private void setupRecyclerView() {
        if (recyclerViewReady) {
            return;
        }
        recyclerViewReady = true;
        // The reading start time is stamped only on a fresh open, not when the instance was
        // restored.
        if (!restored) {
            MainActivity.startTime = System.currentTimeMillis();
        }
        recyclerView.setVisibility(View.VISIBLE);
        findViewById(ViewIds.helpbtns).setVisibility(View.GONE);
        recyclerView.addOnItemTouchListener(new TouchListener(this));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private void openNext() {
                goToNextFile();
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // State 1 is dragging: the focused view loses focus when the user starts to drag.
                if (newState == 1) {
                    View currentFocus = getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                } else if (scrollState > 0 && newState == 0) {
                    // Paged slideshow: after a settled scroll, the next step is posted as message
                    // 3 with ReaderView.autoScrollDelay, but only while
                    // TtsSettingsController.pauseCause is 1.
                    if (autoScroll && TtsSettingsController.pauseCause == 1) {
                        autoScrollHandler.sendEmptyMessageDelayed(3, ReaderView.autoScrollDelay);
                    } else if (autoScrollEnabled && (MainActivity.optionFlags & 0x8000) != 0) {
                        // reached the end of the list (a page with its gap is taller than the list,
                        // so it is never completely visible): move on to the next file shortly
                        if (!recyclerView.canScrollVertically(1)) {
                            // History and the lastfiles preference are written before the 1-second
                            // delay that opens the next file.
                            saveLastFiles();
                            autoScrollHandler.postDelayed(() -> openNext(), 1000L);
                        }
                    }
                }
                scrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (!hasLayout) {
                    return;
                }
                // Scrolling redefines the current page as the first fully visible one (or the
                // fallback in firstVisiblePosition), and currentLine as that page's first line.
                currentPage = firstVisiblePosition();
                currentLine = pageLength * currentPage;
                // Any queued speech start point is dropped because the user has moved.
                pendingEndOffset = -1;
                pendingStartOffset = -1;
                // A page scrolled to from elsewhere may come back from the list's cache with an
                // older copy of the selection.
                if (isPositionRestored) {
                    refreshVisibleLines(selection);
                }
                // A pending highlight wins over the one-shot afterScrollAction; that action then
                // waits for a later scroll or is dropped by the next scrollToLineThen.
                if (pendingHighlight) {
                    onPositionChanged();
                } else {
                    // afterScrollAction is cleared before it is posted, so it runs once even if
                    // more scroll events arrive.
                    Runnable action = afterScrollAction;
                    if (action != null) {
                        afterScrollAction = null;
                        runOnUiThread(action);
                    }
                }
                // The header shows "page/total" or the percentage form, depending on pageLabel's
                // mode.
                infoText.setText(pageLabel(currentPage, false) + " ");
            }
        });
        // runOnUiThread called from this thread only posts the tick, so the thread never waits for
        // the tick to finish.
        new Thread() {
            @Override
            public void run() {
                // A do-while, so tickRunnable is posted at least once even if already destroyed. It
                // then ticks every 100 ms until destroyed, and interruptions are ignored.
                do {
                    runOnUiThread(tickRunnable);
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {}
                } while (!destroyed);
            }
        }.start();
    }

    /**
     * Decides whether the request is an EPUB or Kindle book. The first source that applies settles
     * it: the launcher's pending document type, then a File in the "file" extra (by extension),
     * then the data URI path (by extension), and last the intent's MIME type.
     */
    private boolean isBookIntent(Intent intent) {
        if (fromLauncher) {
            TextViewActivity.OpenResult request = TextViewLauncher.viewState;
            if (request != null) {
                BookSource requestDocument = request.document;
                if (requestDocument instanceof BookPageSource) {
                    return true;
                }
            }
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Object file = extras.get("file");
            if (file instanceof File) {
                String extension = AppUtils.getExtension(((File) file).getName());
                return "epub".equals(extension) || AppUtils.isKindleExtension(extension);
            }
        }
        Uri data = intent.getData();
        if (data != null) {
            String extension = AppUtils.getExtension(data.getPath());
            return "epub".equals(extension) || AppUtils.isKindleExtension(extension);
        }
        return AppUtils.isEpubMime(intent.getType()) || AppUtils.isKindleMime(intent.getType());
    }

    /**
     * Shows a selection whose end has moved past the page being read. extendSelection fills
     * pendingPage and pendingEndPage; the UI task then either shows the whole selection and
     * redraws the earlier page with its own copy, or scrolls back to pendingPage, pulls the end
     * page view's selection into the shared one and redraws that page.
     */
    private void applyPendingSelection() {
        // The selection's page follows its end before the selection is shown.
        extendSelection();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pendingPage >= 0) {
                    pendingHighlight = true;
                    // Both set: the selection spans pages, so it is shown at its end page
                    // (pendingFlag) and the start page is redrawn without its selection being
                    // overwritten.
                    if (pendingEndPage >= 0) {
                        showSelection(selection);
                        if (pendingPage != pendingEndPage) {
                            refreshPage(pendingPage, true, false);
                        }
                    } else {
                        scrollToPosition(pendingPage);
                        // Cleared here so the next call does not scroll back again.
                        pendingPage = -1;
                        TextPageAdapter.PageViewHolder holder = (TextPageAdapter.PageViewHolder) recyclerView.findViewHolderForAdapterPosition(selection.pendingFlag);
                        if (holder != null) {
                            // Direction is view to activity: the page view's copy replaces the
                            // shared selection.
                            holder.pageView.selection.copyTo(selection);
                            holder.pageView.invalidate();
                        }
                        refreshPage(selection.pendingFlag, false, false);
                    }
                } else {
                    showSelection(selection);
                }
            }
        });
    }

    private int findPageStart(int firstLine, int lastLine) {
        for (; lastLine >= firstLine; lastLine--) {
            if (textModel.getLineIndex(lastLine) <= savedParagraph) {
                return lastLine / pageLength * pageLength;
            }
        }
        return -1;
    }

    private void extendSelection() {
        MyView2.Selection sel = selection;
        extendSelectionTo(sel.startLine, sel.endLine, sel.pendingFlag);
    }

    /**
     * When endLine lies on a later page than page, records page in pendingPage and moves
     * selection.pendingFlag to the end page; pendingEndPage is set only when the start is on a
     * different page from the end. Example: pageLength 20, startLine 35, endLine 42, page 1:
     * endPage 2, so pendingPage 1, pendingFlag 2 and pendingEndPage 2.
     */
    private void extendSelectionTo(int startLine, int endLine, int page) {
        int endPage = endLine / pageLength;
        if (endPage > page) {
            pendingPage = page;
            selection.pendingFlag = endPage;
            if (startLine / pageLength != endPage) {
                pendingEndPage = endPage;
            }
        }
    }

    /**
     * Called from onScrolled while pendingHighlight is set; clearing the flag first makes it run
     * once per request.
     */
    private void onPositionChanged() {
        pendingHighlight = false;
        // While speech is running on a document in state 2, the view follows the current page
        // instead of redrawing the selection.
        if (ttsSpeaking && document.getLineCount() == 2 && !ttsPaused) {
            scrollToLineThen(currentPage, null);
            updateVisiblePageNumbers();
            return;
        }
        showSelection(selection);
    }

    private void runRefreshScreen() {
        refreshScreen();
    }

    /**
     * With ask set, EmbedFontDialog asks and either button ends in continueOpening; otherwise the
     * opening goes on at once.
     */
    private void confirmEmbeddedFont(boolean ask) {
        if (ask) {
            new EmbedFontDialog(this, this, getString(StringIds.embedfont2), getString(StringIds.embedfont_desc2),
                    getString(StringIds.ook), getString(StringIds.noo)).showDialog();
        } else {
            continueOpening();
        }
    }

    /**
     * Waits for loadText or applyTypeface to reach loadState 3, polling every 100 ms up to 50
     * times (5 s), or 300 times (30 s) when openMode is 4 or more. It stops early when the
     * activity finishes and records the recent file only if loading finished and noHistory is off;
     * historyState -1 marks it as recorded.
     */
    private void waitAndRecordHistory() {
        int maxWaits = openMode >= 4 ? 300 : 50;
        for (int i = 0; loadState != 3 && i < maxWaits; i++) {
            AppUtils.sleepQuietly(100L);
            if (isFinishing() || isDestroyed()) {
                return;
            }
        }
        if (!isFinishing() && !isDestroyed() && loadState == 3 && !noHistory) {
            ImageViewActivity.rememberRecentFile(document.getUri().getPath(), this, true);
            historyState = -1;
        }
    }

    private void recordHistory() {
        ImageViewActivity.rememberRecentFile(document.getUri().getPath(), this, true);
        historyState = -1;
    }

    private void runAskEmbeddedFont() {
        askEmbeddedFont();
    }

    private void reloadAtLine() {
        loadText(reloadLine, null, null, false);
    }

    private void showRequestError(TextViewActivity.OpenResult request) {
        Toast.makeText(this, request.errorMessage, Toast.LENGTH_SHORT).show();
    }

    private void closeReader() {
        finish();
    }

    /**
     * Result of startAsyncLoad for an image chapter. A bitmap becomes a one-page adapter marked
     * loaded (loadState 3). Otherwise loadError 1 is set and the old adapter stays.
     */
    private void onImageLoaded(PageSource.ImageItem result) {
        if (result != null) {
            Bitmap bitmap = result.bitmap;
            if (bitmap != null) {
                pageCount = 1;
                currentPage = 0;
                TextPageAdapter pageAdapter = adapter = new TextPageAdapter(bitmap);
                recyclerView.setAdapter(pageAdapter);
                imageLoaded = true;
                loadState = 3;
                loadError = 0;
                return;
            }
        }
        imageLoaded = false;
        loadError = 1;
        pageCount = 1;
        currentPage = 0;
    }

    /**
     * Records history through tryOpenImage and writes MainActivity.lastFiles into the app's
     * preference file before another file is opened.
     */
    private void saveLastFiles() {
        historyState = 0;
        tryOpenImage();
        SharedPreferences.Editor editor = getSharedPreferences("guelga-pref", MODE_PRIVATE).edit();
        editor.putString("lastfiles", MainActivity.lastFiles);
        editor.apply();
    }

    private void runOpenNextFile() {
        goToNextFile();
    }

    private void runRefreshPages() {
        refreshPages();
    }

    private void showTtsPaused() {
        Toast.makeText(this, StringIds.ttspaused, Toast.LENGTH_SHORT).show();
    }

    /**
     * After the stop toast, network or caching engines also show their quota usage.
     */
    private void showTtsStopToast() {
        Toast.makeText(this, StringIds.ttsstop, Toast.LENGTH_SHORT).show();
        SpeechEngine engine = sSpeechEngine;
        if (engine instanceof CloudTtsEngine) {
            ((CloudTtsEngine) engine).showUsedQuotaToast();
        } else if (engine instanceof CachingTtsEngine) {
            ((CachingTtsEngine) engine).showQuotaUsed();
        }
    }

    /**
     * Runs only when bit 0x40000 of nextAlgorithm is set. It reloads the read states and records
     * the recent file in the background, waiting for the layout first if it has not reached
     * loadState 3.
     */
    private void onLoaded() {
        historyState = 0;
        if ((MainActivity.nextAlgorithm & 0x40000) != 0) {
            RecentFiles.loadReadStates(this);
            Runnable runnable;
            if (loadState != 3) {
                runnable = () -> waitAndRecordHistory();
            } else {
                runnable = () -> recordHistory();
            }
            AppUtils.runInBackground(runnable, this);
        }
    }

    private void beginSelection() {
        setSelecting(true);
        showSelection(selection);
    }

    /**
     * Gets the next sentence to speak from selection.startLine/startChar. The allowed end starts
     * one page past the start and grows by a page per round, up to 10 pages, so a sentence can run
     * across pages. Empty results move the start to the next line; null means a line could not be
     * read.
     */
    private String readNextText() {
        String text = null;
        int pages = 1;
        while (pages < 11) {
            MyView2.Selection sel = selection;
            text = readSentence(sel.startLine, sel.startChar, Math.min(textModel.getIndexCount(), selection.startLine + pageLength * pages) - 1, true);
            if (text == null) {
                return null;
            }
            // readSentence returns "" for a blank first line; the start moves to the next line and
            // the same round is tried again without widening.
            if (text.length() == 0) {
                // skip empty lines
                selection.startLine++;
                selection.startChar = 0;
                continue;
            }
            int unit = ttsUnit;
            // ttsUnit 0 or 2, or a sentence that already reaches the last line, ends the search;
            // other units read again with a wider limit.
            if (unit == 2 || unit == 0 || selection.endLine >= textModel.getIndexCount() - 1) {
                break;
            }
            pages++;
        }
        return text;
    }

    private void endSelection() {
        setSelecting(false);
    }

    /**
     * Settles whether the book's own fonts are used. Bit 0x1000000 of viewerFlags sets
     * embedFontChoice 2 without applying anything. Bit 0x2000000, or more than one embedded font,
     * applies the fonts at once with choice 1. Otherwise a dialog asks; its positive answer stores
     * bit 0x1000000 and choice 2 when isDoNotShowAgain() returns false, else choice 0. Its
     * negative answer applies the fallback with choice 1.
     */
    private void askEmbeddedFont() {
        int flags = MainActivity.viewerFlags;
        if ((0x1000000 & flags) != 0) {
            embedFontChoice = 2;
        } else {
            if ((flags & 0x2000000) != 0 || ReaderView.embedFonts.size() > 1) {
                embedFontChoice = 1;
                applyTypeface(true);
                return;
            }
            new MessageDialog(this, getString(StringIds.embedfont2), getString(StringIds.embedfont_desc), getString(StringIds.ook), false, true,
                    true, getString(StringIds.noo), false) {
                @Override
                public void onPositive() {
                    if (!isDoNotShowAgain()) {
                        MainActivity.viewerFlags |= 0x1000000;
                        MainActivity.saveSettings(TextRecycleViewActivity.this);
                    }
                    TextRecycleViewActivity.this.embedFontChoice = !isDoNotShowAgain() ? 2 : 0;
                }

                @Override
                public void onNegative() {
                    if (!isDoNotShowAgain()) {
                        MainActivity.viewerFlags |= 0x2000000;
                        MainActivity.saveSettings(TextRecycleViewActivity.this);
                    }
                    TextRecycleViewActivity.this.embedFontChoice = 1;
                    TextRecycleViewActivity.this.applyTypeface(false);
                }
            }.showDialog();
        }
    }

    private int findSavedPage() {
        currentLine = 0;
        int start = textModel.startOfChapter(openMode >= 4);
        if (savedParagraph > 0) {
            int end = textModel.endOfChapter(openMode >= 4);
            int line = start;
            int pageStart = line;
            // walk forward to the page holding the saved paragraph
            while (true) {
                if (line < end) {
                    if (line % pageLength == 0) {
                        pageStart = line;
                    }
                    if (textModel.getLineIndex(line) <= savedParagraph) {
                        line++;
                        continue;
                    }
                    // Still on the first page: findPageStart scans back over the walked range, and
                    // only a result above 0 replaces the page start.
                    if (pageStart == 0) {
                        start = findPageStart(start, line);
                        if (start > 0) {
                            break;
                        }
                    }
                }
                // Also reached when the walk hits the chapter end, which leaves the last page
                // start seen.
                start = pageStart;
                break;
            }
        }
        currentLine = start;
        return start / pageLength;
    }
    /**
     * The open document, set in loadIntentContent from the resolved request. getLineCount() is
     * used as a kind code here: 2 for paged text, 1 for a document drawn as a single image page.
     */
    BookSource document;
    ImageView coverView;
    int halfColumns;
    int contentHeight;
    /**
     * In scroll mode, computeLayout sets this to the height left over below the last whole line,
     * as a percentage of a line. The UI task in applyTypeface scrolls the list by it once and
     * resets it. SpeechProgressListener also counts late audio starts in it, and onResume reads
     * it.
     */
    int bottomBarHeight2;
    int pageCountHint;
    /**
     * Paragraph index of the reading position, saved in history with charCount as
     * "paragraph:offset". pageOfCharOffset and findAndScroll look it up, and a negative value
     * makes computeLayout take the last page's paragraph.
     */
    int currentChapter2;
    int fontSize2;
    final int fontSizeBase;
    boolean hasCover;
    int lastLine;
    /**
     * Set once the first layout is on screen; onScrolled ignores events before it and
     * showStartupDialogs stops after the archive guide until it is set.
     */
    boolean hasLayout;
    boolean customFontName;
    /**
     * Slideshow running. Cleared by Back, onPause, guides and menus, each of which also calls
     * hideSlideMessage.
     */
    boolean autoScrollEnabled;
    boolean bold;
    int reopenMode;
    long lastLoadTime;
    /**
     * Slideshow paused by the user; togglePause flips it, and startProgressBar and setupSlideshow
     * clear it.
     */
    boolean gestureLocked;
    boolean bottomBarVisible;
    boolean isDirty;
    ImageButton selectButton, bookmarkButton;
    ImageButton fabTop;
    boolean needsRelayout;
    int chapterLimit;
    boolean isEmbedded;
    /**
     * Set when a jump lands on a page that is not on screen, so onScrolled copies the selection
     * into the pages that come into view; a touch clears it.
     */
    boolean isPositionRestored;
    /**
     * Two columns per page: pageLength counts both, and halfColumns is one column's rows.
     */
    boolean isSplitMode;
    private Date lastDate;
    static float density;
    boolean hasPendingUpdate;
    static TextRecycleViewActivity instance;
    private int lastPageStart;
    AudioManager.OnAudioFocusChangeListener focusListener;
    ImageButton nextButton;
    long lastTouchTime;

    /**
     * Builds one sentence from (startLine, startChar) up to endLine into textBuffer and moves
     * selection.endLine/endChar to where it stopped. It skips suppressed and marker lines and
     * drops leading spaces, separators and quotes, which advances selection.startChar. It ends at
     * an end mark, after more than 1000 characters at a space, at a line that adds nothing, or
     * past endLine, where pendingAction 1 is set. With isSelection, applyPendingSelection runs.
     * Returns null when a line is missing, "" for a blank first line.
     */
    private String readSentence(int startLine, int startChar, int endLine, boolean isSelection) {
        String sentence = null;
        String prevText = null;
        char prevChar = 0;
        textBuffer.setLength(0);
        int i = startLine;
        do {
            if (i <= endLine) {
                sentence = textModel.getLineText(i);
                if (sentence == null) return null;
            } else {
                if (sentence == null) return null;
                // Ran past endLine: the sentence ends at the end of the last line read, and
                // pendingAction 1 asks runPendingAction to show it later.
                selection.endLine = endLine;
                selection.endChar = sentence.length();
                pendingAction = 1;
                if (isSelection)
                    applyPendingSelection();
                return textBuffer.toString();
            }
            // 태그로 시작하는 줄이나 마커로 시작하는 줄은 건너뛴다.
            if (sentence.startsWith(suppressImageText) || (sentence.length() > 0 && sentence.charAt(0) == BookPageSource.MARK_CHAR)) {
                i++;
            } else {
                // 다음 line의 시작에서 공백 추가
                if (textBuffer.length() > 0) {
                    textBuffer.append(' ');
                } else {
                    // A blank line before any text yields "", which readNextText treats as "skip
                    // this line".
                    if (AppUtils.trimmedLength(sentence) == 0) return "";
                }
                int charCount = sentence.length();
                int j = (i == startLine) ? startChar : 0;
                for (; j < charCount; j++) {
                    char ch = sentence.charAt(j);
                    // Only while the buffer is empty: skipped leading characters push startChar
                    // forward so the highlight starts at the first spoken character.
                    if (textBuffer.length() == 0 && (ch == ' ' || CharSets.skipCharsSecondary.contains(ch) || CharSets.quotePairs.containsKey(ch))) {
                        selection.startChar++;
                    } else {
                        textBuffer.append(ch);
                        // 숫자 사이의 '.'이나 약어의 '.'에서는 문장을 끊지 않는다.
                        if (ch == '.') {
                            // prevChar and afterDot between '0' and '9' keep a decimal such as
                            // "3.14" in one piece: the next digit is appended at once and the loop
                            // skips it.
                            if (prevChar > '/' && prevChar < ':' && (j + 1) < charCount) {
                                char afterDot = sentence.charAt(j + 1);
                                if (afterDot > '/' && afterDot < ':') {
                                    textBuffer.append(afterDot);
                                    j++;
                                    prevChar = afterDot;
                                    continue;
                                }
                            }
                            // When BrowserUtils.expandAbbreviation reports true, the dot does not
                            // end the sentence.
                            if (BrowserUtils.expandAbbreviation(textBuffer)) {
                                prevChar = '.';
                                continue;
                            }
                            // A capital letter before the dot, at the start of the buffer or after
                            // a space or dot, is read as an initial: "J. R." goes on.
                            if (prevChar > '@' && prevChar < '[') {
                                if (textBuffer.length() == 2) {
                                    prevChar = '.';
                                    continue;
                                } else if (textBuffer.length() > 2 && (textBuffer.charAt(textBuffer.length() - 3) == ' ' || textBuffer.charAt(textBuffer.length() - 3) == '.')) {
                                    prevChar = '.';
                                    continue;
                                }
                            }
                        }
                        if (CharSets.halfWidthEndMarks.contains(ch)) {
                            // ? ! 가 연속되면 계속 읽는다.
                            if ((ch == '?' || ch == '!') && (j + 1) < charCount && (sentence.charAt(j + 1) == '?' || sentence.charAt(j + 1) == '!')) {
                                continue;
                            }
                            selection.endLine = i;
                            selection.endChar = j + 1;
                            if (isSelection)
                                applyPendingSelection();
                            return textBuffer.toString();
                        } else if (textBuffer.length() > 1000 && (ch == ' ' || CharSets.skipCharsSecondary.contains(ch))) {
                            selection.endLine = i;
                            selection.endChar = j + 1;
                            if (isSelection)
                                applyPendingSelection();
                            return textBuffer.toString();
                        }
                        prevChar = ch;
                    }
                }
                // 문장이 여러줄에 걸쳐 있을 경우 다음 라인을 이어서 읽는다.
                if (prevText == null || !textBuffer.toString().trim().equals(prevText.trim())) {
                    prevText = textBuffer.toString();
                    // The buffer is still empty after a later line, so the start is moved to the
                    // beginning of that line.
                    if (prevText.length() == 0 && i > startLine) {
                        selection.startLine = i;
                        selection.startChar = 0;
                    }
                    i++;
                    continue;
                }
                selection.endLine = i;
                selection.endChar = j;
                if (isSelection) {
                    applyPendingSelection();
                }
                return textBuffer.toString();
            }
        } while (true);
    }

    /**
     * Turns a bookmark or search target into a page: paragraph currentChapter2, character startId
     * inside it and the text badQuery. It returns the page number and leaves selection on the
     * matched text. A location with a chapter number jumps to that chapter or offers a chapter
     * list. A miss outside bookmark mode offers a full search; an image range searches inside the
     * image.
     */
    private int findAndScroll(int startId, String badQuery, boolean bookmarkMode) {
        currentLine = 0;
        selection.clear();
        String query;
        int[] imageRange;
        if (bookmarkMode) {
            // Bookmark mode matches without regard to case; both sides are lower-cased below.
            query = badQuery.toLowerCase();
            imageRange = null;
        } else {
            imageRange = ReaderView.parseRangeMarker(badQuery);
            if (imageRange != null) {
                query = null;
            } else {
                int[] tmp = new int[]{-1, -1, -1};
                query = MyView3.parseTextLocation(badQuery, tmp);
                // A chapter number was parsed: its page is used when the model knows it, otherwise
                // a dialog lists the chapters the model does know.
                if (tmp[0] > 0) {
                    int newChapter = textModel.getPageOfChapter(tmp[0]);
                    if (newChapter >= 0) {
                        currentChapter2 = newChapter;
                        return findSavedPage();
                    }
                    final String title = getString(StringIds.table_info) + "(#" + tmp[0] + ")";
                    runOnUiThread(() -> new MessageDialog(TextRecycleViewActivity.this, getString(StringIds.bookmark), AppUtils.toStyledText(getString(StringIds.bmnotfound) + "\n\n- " + title), getString(StringIds.ook)) {
                        @Override
                        public void onPositive() {
                            HashMap map = TextRecycleViewActivity.this.textModel.getChapterPageMap();
                            String[] availableT = new String[map.size()];
                            final int[] availableIds = new int[map.size()];
                            int idx = 0;
                            for (Integer key : (Set<Integer>) map.keySet()) {
                                availableT[idx] = TextRecycleViewActivity.this.getString(StringIds.table_info) + "(#" + key + ")";
                                availableIds[idx] = key;
                                idx++;
                            }
                            (new ListDialog(TextRecycleViewActivity.this, TextRecycleViewActivity.this.getString(StringIds.table_info2), availableT, -1) {
                                @Override
                                public void onChosen() {
                                    currentChapter2 = textModel.getPageOfChapter(availableIds[selectedPosition]);
                                    int rangeStart = findSavedPage();
                                    // bottomMarginEnabled holds the page shown after the last
                                    // layout; a different target page defers the selection redraw
                                    // to onScrolled.
                                    if (bottomMarginEnabled != rangeStart) {
                                        isPositionRestored = true;
                                    } else {
                                        refreshVisibleLines(selection);
                                    }
                                    layoutManager.scrollToPositionWithOffset(rangeStart, 0);
                                }
                            }).show();
                        }
                    }.showDialog());
                    return 0;
                }
            }
        }

        int startLine = textModel.startOfChapter(viewMode >= 4);
        int endLine = textModel.endOfChapter(viewMode >= 4);

        StringBuilder sb = new StringBuilder();

        int end = -1;
        int lineStart2;
        int batchStart = startLine;
        int lineId = startLine;
        // Walks the chapter range, collecting the text of paragraph currentChapter2 line by line
        // until startId is inside the collected text, then searches for the query from there.
        while (lineId < endLine) {
            // 페이지의 첫 줄을 기억한다.
            if (lineId % pageLength == 0) {
                batchStart = lineId;
            }
            int currentLineId = textModel.getLineIndex(lineId);
            if (currentLineId == currentChapter2) {
                currentLine = batchStart;
                String cur = textModel.getLineText(lineId).replace('\t', ' ');
                sb.append(cur);
                // Example: lines "abcd" and "efgh", startId 5: after "efgh" sb has length 8 > 5,
                // so startChar = 4 - (8 - 5) = 1 on the second line (the 'f'), and sb restarts as
                // "efgh".
                if (selection.startLine < 0 && startId < sb.length()) {
                    selection.startLine = lineId;
                    selection.startChar = cur.length() - (sb.length() - startId);
                    sb = new StringBuilder(cur);
                }
                if (selection.startLine >= 0) {
                    selection.endLine = lineId;
                    if (query != null) {
                        if (bookmarkMode) {
                            if (selection.startChar > 0) {
                                end = sb.toString().toLowerCase().indexOf(query, selection.startChar);
                            } else {
                                end = sb.toString().toLowerCase().indexOf(query);
                            }
                        } else if (selection.startChar > 0) {
                            end = sb.indexOf(query, selection.startChar);
                        } else {
                            end = sb.indexOf(query);
                        }
                        if (end >= 0) {
                            // Turns a match index inside sb into a character on the current line.
                            // Example: sb "efgh", query "fg", match at 1: endChar = 4 - (4 - 3) =
                            // 3.
                            selection.endChar = cur.length() - (sb.length() - (query.length() + end));
                            break;
                        }
                        // 끝을 다듬은 검색어로 한 번 더 찾는다.
                        String trimmed = BrowserUtils.trimTrailing(query);
                        if (bookmarkMode) {
                            if (selection.startChar > 0) {
                                end = sb.toString().toLowerCase().indexOf(trimmed, selection.startChar);
                            } else {
                                end = sb.toString().toLowerCase().indexOf(trimmed);
                            }
                        } else if (selection.startChar > 0) {
                            end = sb.indexOf(trimmed, selection.startChar);
                        } else {
                            end = sb.indexOf(trimmed);
                        }
                        if (end >= 0) {
                            selection.endChar = cur.length() - (sb.length() - (trimmed.length() + end));
                            break;
                        }
                    }
                }
            } else if (currentLineId > currentChapter2) {
                if (currentChapter2 > 0 && currentLine == 0) {
                    int firstLine = findPageStart(startLine, lineId);
                    if (firstLine > 0) {
                        currentLine = firstLine;
                    } else {
                        currentLine = batchStart;
                    }
                }
                break;
            }
            lineId++;
        }
        lineStart2 = currentLine / pageLength;

        // Outside bookmark mode a failed search clears the selection lines.
        if (!bookmarkMode && end < 0) {
            selection.startLine = selection.endLine = -1;
            if (imageRange != null && imageRange[0] > 0) {
                TextFlow img = ((BookPageSource) document).getImage(imageRange[0]);
                if (img != null) {
                    if (query != null) {
                        if (imageRange.length > 2) {
                            img.search(query, imageRange[1], imageRange[2], getAccentColor(), false, null);
                        } else {
                            img.searchAll(query, getAccentColor(), false, null);
                        }
                    }
                    return lineStart2;
                }
            }
            final String title = query;
            runOnUiThread(() -> new MessageDialog(TextRecycleViewActivity.this, getString(StringIds.bookmark), AppUtils.toStyledText(getString(StringIds.bmnotfound) + "\n\n- " + title), getString(StringIds.ook)) {
                @Override
                public void onPositive() {
                    Intent intent = new Intent(TextRecycleViewActivity.this, SearchActivity2.class);
                    intent.putExtra("find-bookmark", true);
                    intent.putExtra("text", title);
                    intent.putExtra("file", AppUtils.uriToPath(TextRecycleViewActivity.this.document.getUri()));
                    intent.putExtra("class", "TextRecycleViewActivity");
                    // The old bookmark goes to the search screen as ",paragraph,offset text".
                    intent.putExtra("oldbm", "," + TextRecycleViewActivity.this.currentChapter2 + "," + startId + " " + title);
                    TextRecycleViewActivity.this.startActivity(intent);
                }
            }.showDialog());
        }
        return lineStart2;
    }

    /**
     * Shifts the HSV value by 0.2: darker when the value is 0.2 or more, lighter below that.
     * Example: value 0.5 becomes 0.3 and 0.1 becomes 0.3. Used for the list background behind the
     * page gaps.
     */
    public static int contrastColor(int color) {
        float[] values = new float[3];
        Color.colorToHSV(color, values);
        if (values[2] < 0.2) {
            values[2] += 0.2f;
        } else {
            values[2] -= 0.2f;
        }
        return Color.HSVToColor(values);
    }

    /**
     * Finds the page holding character lineStart of paragraph currentChapter2 by adding up line
     * lengths until they pass it, and sets currentLine to that page's first line. Example: lines
     * of 10 characters, lineStart 25, the third line passes it (30 > 25).
     */
    private int pageOfCharOffset(int lineStart) {
        currentLine = 0;
        int lineStart2;
        int end = 0;
        selection.clear();
        int startLine = textModel.startOfChapter(viewMode >= 4);
        int endLine = textModel.endOfChapter(viewMode >= 4);
        int lineId = startLine;
        int allow = startLine;
        while (lineId < endLine) {
            if (lineId % pageLength == 0) {
                allow = lineId;
            }
            int currentLineId = textModel.getLineIndex(lineId);
            if (currentLineId == currentChapter2) {
                currentLine = allow;
                end += textModel.getLineText(lineId).length();
                if (end > lineStart) {
                    break;
                }
            } else if (currentLineId > currentChapter2) {
                if (currentChapter2 > 0 && currentLine == 0) {
                    int firstLine = findPageStart(startLine, lineId);
                    if (firstLine > 0) {
                        currentLine = firstLine;
                    } else {
                        currentLine = allow;
                    }
                }
                break;
            }
            lineId++;
        }
        lineStart2 = currentLine / pageLength;
        return lineStart2;
    }

    /**
     * Derives the page geometry from bitmapHeight and lineHeight: lines per page, page count, the
     * last page's first line and the spacing values used for drawing. Scroll mode has no margins
     * and trims bitmapHeight to whole lines. Paged mode takes bottomBarHeight off the top and
     * bottom, and split mode puts two columns on a page.
     */
    private void computeLayout() {
        int total = textModel.getIndexCount();
        if (isScrollMode()) {
            // Example: bitmapHeight 1000, lineHeight 48: pageLength 20, bitmapHeight 960,
            // bottomBarHeight2 = 40 * 100 / 48 = 83.
            pageLength = bitmapHeight / lineHeight;
            int tmp = bitmapHeight;
            bitmapHeight = pageLength * lineHeight;
            bottomBarHeight2 = (tmp - bitmapHeight) * 100 / lineHeight;
            // Rounded up: 45 lines at 20 per page give 3 pages.
            pageCount = total / pageLength;
            if (total % pageLength > 0) {
                pageCount++;
            }
            lastPageStart = pageCount - 1;
            if (currentChapter2 < 0) {
                currentChapter2 = textModel.getLineIndex(lastPageStart * pageLength);
            }
            lastPageStart *= pageLength;
            // The extra height line spacing adds above the glyphs, never negative; lastVisibleLine
            // is then 2/5 of it plus the font size.
            contentHeight = (int) Math.max(0, fontSize2 * (lineSpacing2 - 1));
            lastVisibleLine = contentHeight * 2 / 5 + fontSize2;
        } else {
            // The margin is taken off twice, once above and once below.
            int effectiveHeight = bitmapHeight - bottomBarHeight - bottomBarHeight;
            if (isSplitMode) {
                // halfColumns rows in each column and pageLength for both. Example:
                // effectiveHeight 900, lineHeight 48: 18 rows, pageLength 36, leftover 36.
                halfColumns = effectiveHeight / lineHeight;
                pageLength = halfColumns * 2;
                int leftover = effectiveHeight - halfColumns * lineHeight;
                pageCount = total / pageLength;
                if (total % pageLength > 0) {
                    pageCount++;
                }
                lastPageStart = pageCount - 1;
                if (currentChapter2 < 0) {
                    currentChapter2 = textModel.getLineIndex(lastPageStart * pageLength);
                }
                lastPageStart *= pageLength;
                contentHeight = (int) Math.max(0, fontSize2 * (lineSpacing2 - 1)) + leftover;
                lastVisibleLine = bottomBarHeight + contentHeight * 2 / 5 + fontSize2;
            } else {
                pageLength = effectiveHeight / lineHeight;
                halfColumns = pageLength / 2;
                int leftover = effectiveHeight - pageLength * lineHeight;
                pageCount = total / pageLength;
                if (total % pageLength > 0) {
                    pageCount++;
                }
                lastPageStart = pageCount - 1;
                if (currentChapter2 < 0) {
                    currentChapter2 = textModel.getLineIndex(lastPageStart * pageLength);
                }
                lastPageStart *= pageLength;
                contentHeight = (int) Math.max(0, fontSize2 * (lineSpacing2 - 1)) + leftover;
                lastVisibleLine = bottomBarHeight + contentHeight * 2 / 5 + fontSize2;
            }
        }
    }

    /**
     * Shows the bottom "next" button 50 dp above the bottom at premiumLevel 1, otherwise 100 dp.
     */
    private void showBottomButton() {
        nextButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
        lp.bottomMargin = AppUtils.dpToPx(this, (MainActivity.premiumLevel == 1) ? 50.0F : 100.0F);
        nextButton.setLayoutParams(lp);
    }

    private boolean isAutoScrollAllowed() {
        return TextViewView.counter == 2 && (!fromLauncher || MainActivity.launchMode < 0);
    }

    /**
     * Moves one page forward. At the end of the list it asks for the next file instead; otherwise
     * it smooth-scrolls to the item after the first visible one. The views are looked up again if
     * they were not set yet, and a running slideshow restarts its page timer.
     */
    private void scrollToNextPage() {
        if (recyclerView == null) {
            recyclerView = (MyRecylerView) findViewById(ViewIds.recycleview);
            if (isScrollMode()) {
                recyclerView.setPadding(0, bottomBarHeight, 0, bottomBarHeight);
            }
        }
        if (layoutManager == null)
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        int position = layoutManager.findFirstVisibleItemPosition();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // 더 내려갈 수 없으면 다음 파일로 넘어간다.
        if (!recyclerView.canScrollVertically(1)) {
            goToNextFile();
        } else if (adapter != null && ((position + 1) < adapter.getItemCount())) {
            layoutManager.smoothScrollToPosition(recyclerView, null, position + 1);
        }
        if (autoScrollEnabled) {
            startProgressBar();
        }
    }

    private void hideButtons() {
        fabTop.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
    }

    /**
     * Lets the user pick the screen orientation from the orient arrays; value 4 maps to full
     * sensor. Either exit of the dialog continues the opening chain: reload a locked document,
     * open the single embedded entry or ask (bit 8 of nextAlgorithm), or show the rating prompt.
     */
    private void showOrientationDialog() {
        final String[] myStrArray = getResources().getStringArray(ResourceIds.orient);
        final String[] my = getResources().getStringArray(ResourceIds.orientValues);
        int init;
        // The saved orientation's index; a value not in the list leaves init at the array length,
        // so no entry is preselected.
        for (init = 0; init < my.length; init++) {
            if (my[init].equals(String.valueOf(MainActivity.orientation))) {
                break;
            }
        }
        final int init2 = init;
        ListDialog dl = new ListDialog(this, getString(StringIds.orientation), myStrArray, init2) {
            @Override
            public void onCancelled() {
                if (isLocked) {
                    isLocked = false;
                    restoreView();
                } else if (!isEmbedded && !hasCover && (MainActivity.nextAlgorithm & 8) > 0) {
                    openSingleOrChoose(false);
                } else if (!MainActivity.noticeShown) {
                    MainActivity.noticeShown = AppUtils.showRatingIfNeeded(TextRecycleViewActivity.this);
                }
            }

            @Override
            public void onChosen() {
                if (init2 != selectedPosition) {
                    int n = Integer.parseInt(my[selectedPosition]);
                    MainActivity.orientation = n;
                    if (n != 4) {
                        TextRecycleViewActivity.this.setRequestedOrientation(n);
                    } else {
                        TextRecycleViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    }
                }
                if (isLocked) {
                    isLocked = false;
                    restoreView();
                } else if (!isEmbedded && !hasCover && (MainActivity.nextAlgorithm & 8) > 0) {
                    openSingleOrChoose(false);
                } else if (!MainActivity.noticeShown) {
                    MainActivity.noticeShown = AppUtils.showRatingIfNeeded(TextRecycleViewActivity.this);
                }
            }
        };
        dl.setFooter("https://help.example/orientation");
        dl.show();
    }

    /**
     * Pauses or resumes the slideshow. In paged mode the page timer is frozen by storing the time
     * left. Example: with the deadline 10,000 ms away, pausing sets lastLoadTime to 10,000, and
     * resuming at time t makes the deadline t + 10,000. Resuming also restarts from the first
     * visible page.
     */
    private void togglePause() {
        // Bit 0x8000 of optionFlags selects the smooth slide. There the recycler view handles the
        // pause, and resuming scrolls to the end.
        if ((MainActivity.optionFlags & 0x8000) != 0) {
            if (!gestureLocked) {
                if ((MainActivity.slideMode & 0xff) > 0) {
                    (slideToast = Toast.makeText(this, StringIds.slide_pause, Toast.LENGTH_SHORT)).show();
                }
                recyclerView.stopScroll();
                gestureLocked = true;
            } else {
                smoothScrollToEnd();
                gestureLocked = false;
            }
        } else {
            if (!gestureLocked) {
                autoScroll = false;
                gestureLocked = true;
                if ((MainActivity.slideMode & 0xff) > 0) {
                    (slideToast = Toast.makeText(this, StringIds.slide_pause, Toast.LENGTH_SHORT)).show();
                }
                lastLoadTime -= System.currentTimeMillis();
            } else {
                lastLoadTime += System.currentTimeMillis();
                lastPageIndex = displayedPage = firstVisiblePosition();
                autoScroll = true;
                gestureLocked = false;
            }
        }
    }

    /**
     * Colours a page's label strip; returns false when the page has no view holder (off screen).
     */
    private boolean applyItemColors(TextPageAdapter.PageViewHolder holder, int backColor, int fontColor) {
        if (holder != null) {
            if (holder.pageLabel != null) {
                holder.pageLabel.setBackgroundColor(backColor);
                holder.pageLabel.setTextColor(fontColor);
            }
            return true;
        }
        return false;
    }
    boolean optionsBusy;
    boolean isRestoring;
    ImageButton menuButton2;
    boolean openNext;
    int fontCount;
    int pageIndex;
    boolean isNumberPagination;
    float textScaleX;
    String bgColorName;
    int selectedIndex;
    boolean systemUiChanged;
    boolean shadowEnabled;
    boolean ttsServiceMode;
    boolean loadPending;
    boolean keepPosition;
    boolean italic;
    boolean hasMoreContent;
    boolean underline;
    boolean isWaiting;
    boolean archive;
    int charCount;
    boolean epubPlainMode;
    boolean isEpub;
    boolean layoutApplied;
    boolean isHighlighting;
    int rowSpacing;
    int ttsEngineId;
    int playBottom;
    String charsetName;
    boolean progressFinished;
    int adHeight;
    int autoSlideDelay;
    int bookMargin;
    /**
     * Receives key focus in onWindowFocusChanged when keyboard mode is on, so key events reach the
     * activity.
     */
    View contentView; // dummy for keyboard
    String customFontPath;
    View lastSearch;
    String lastSearchText;
    boolean autoScrolling;
    ViewGroup adBox;
    ImageButton playButton;
    boolean adLoaded;
    TextView timeView;
    TextView fileView;
    /**
     * Lines that start with this resource string are left out of speech.
     */
    String suppressImageText;
    TextView pageView;
    private SimpleDateFormat dateFormat;
    ImageView batteryView;
    View decorView;
    int imagePadding;
    Bitmap pageBitmap;
    /**
     * When false, onResume shows the lock screen instead of the reader, and onStart and
     * onWindowFocusChanged return early.
     */
    boolean canResume;
    TextFlow textFlow;
    boolean isOptionsOpen;
    boolean paused;
    SpeakTask viewerTask;
    boolean resumed;
    Integer pendingPosition;
    boolean touching;
    boolean ttsAutoStart;
    protected float lineSpacing = 1.6F;
    float[] hsvValues = new float[3];
    ArrayList ttsLanguages;
    private final Runnable updateRunnable;
    private int lastRequestedPage;
    int viewerOptions;

    /**
     * Registers the receivers and resolves what to open: from the intent through
     * TextViewActivity.resolveIntent, or from the launcher's one-shot TextViewLauncher.viewState.
     * Failures finish the activity or hand the file to the image viewer. It then fills document,
     * the saved position and the autonext mode. If the list already has a size and an adapter, the
     * layout starts here; otherwise tryResumeSpeech does it later.
     */
    private void loadIntentContent() {
        // 배터리와 TTS 제어 브로드캐스트 수신 등록
        if (Build.VERSION.SDK_INT > 33) {
            // From API 34 a context-registered receiver must say whether it is exported; the
            // battery receiver is not exported and the TTS receiver is.
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), RECEIVER_NOT_EXPORTED);
            registerReceiver(ttsReceiver, new IntentFilter("Dorvitra.Stop.TTS"), RECEIVER_EXPORTED);
            registerReceiver(ttsReceiver, new IntentFilter("Dorvitra.Pause.TTS"), RECEIVER_EXPORTED);
            registerReceiver(ttsReceiver, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"), RECEIVER_EXPORTED);
        } else {
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            registerReceiver(ttsReceiver, new IntentFilter("Dorvitra.Stop.TTS"));
            registerReceiver(ttsReceiver, new IntentFilter("Dorvitra.Pause.TTS"));
            registerReceiver(ttsReceiver, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));
        }

        Intent intent = getIntent();
        archive = intent.getBooleanExtra("archive", false);
        TextViewActivity.OpenResult result;
        if(!fromLauncher) {
            // adapterMode 6 means "layout in progress": bindPage then only remembers the page
            // view.
            adapterMode = 6;
            result = TextViewActivity.resolveIntent(this, intent, archive);
            if(result!=null && result.redirected) return;
            // Option 1024 hands the file back to the caller, asking it to open the image viewer,
            // and finishes.
            if(result!=null && result.option == 1024) {
                Intent viewerIntent = new Intent();
                viewerIntent.putExtra("file", result.errorMessage);
                viewerIntent.putExtra("force-imageviewer", true);
                String template = getString(StringIds.launchas);
                viewerIntent.putExtra("msg",template.replace("{0}", getString(StringIds.imageviewer)));
                setResult(RESULT_OK, viewerIntent);
                isWaiting = true;
                finish();
                return;
            }
            if(result == null || result.document == null) {
                isWaiting = true;
                // When AppUtils.reportErrorSimple returns false, a toast is shown and the reader
                // closes one second later.
                if (!AppUtils.reportErrorSimple(TextRecycleViewActivity.this, result == null ? null : "opt:"+result.option+"\nerror:"+result.errorMessage)) {
                    runOnUiThread(() -> Toast.makeText(TextRecycleViewActivity.this, StringIds.nofile, Toast.LENGTH_SHORT).show());
                    uiHandler.postDelayed(() -> {
                        closeReader();
                    }, 1000);
                }
                return;
            }
        } else {
            TextViewActivity.OpenResult viewState = TextViewLauncher.viewState;
            // viewState is taken once and cleared, so a second instance cannot reuse it.
            TextViewLauncher.viewState = null;
            if(null == viewState) {
                isWaiting = true;
                finish();
                return;
            }
            result = viewState;
            runOnUiThread(() -> {
                openBookViewer(viewState);
            });

        }

        TextViewView.counter = intent.getIntExtra("autonext", 0);

        // Opening the next file (the "next" extra or autonext 2) starts at the top unless
        // keepPosition is set or the middle bits 0xffff00 of nextAlgorithm say otherwise.
        if(!keepPosition && (MainActivity.nextAlgorithm & 0xffff00) == 0 && (openNext || TextViewView.counter == 2)) {
            result.line = 0;
            result.subIndex = 0;
            result.subAnchor = null;
        }

        int autoNext = TextViewView.counter;
        // Autonext 2 keeps speech going in the new file; 6 keeps the slideshow.
        if (autoNext == 2) {
            isOptionsOpen = true;
            ttsAutoStart = true;
            menuVisible = false;
            optionsBusy = false;
        } else if(autoNext == 6) {
            autoScrollEnabled = true;
        }
        isEmbedded = result.historyFound;
        document = result.document;
        // A negative saved line marks a locked document; restoreView shows it later.
        isLocked = result.line<0;

        // 히스토리 복원
        MainActivity.currentUri = document.getUri();
        // Saved character offset and anchor text in the saved paragraph; applyTypeface turns them
        // into a page.
        charCount = result.subIndex;
        charsetName = result.subAnchor;

        currentChapter2 = result.line;

        if(isEpub) {
            ((BookPageSource)document).reload();
            chapterLimit = reopenMode = ((BookPageSource)document).getLayoutFlags();
            if(result.fontId!=null) {
                // Saved font id: "2" selects viewMode 2, "-" keeps the current font, anything else
                // names an embedded font as "embed" + id.
                if(result.fontId.equals("2")) viewMode = 2;
                else if(!result.fontId.equals("-")) {
                    fontName = "embed"+result.fontId;
                }
            }
        }

        // Plain mode applies when both bit 0x00100000 of viewFlags and bit 0x8000 of epubFlags are
        // clear.
        epubPlainMode = isEpub && (MainActivity.viewFlags & 0x00100000) == 0 && (MainActivity.epubFlags & 0x8000) == 0;

        loadPending = true;
        // The layout needs a measured page (bitmapHeight) and an adapter; layoutApplied keeps it
        // from running twice with tryResumeSpeech.
        if (!layoutApplied && bitmapHeight > 0 && adapter != null) {
            layoutApplied = true;
            updateSplitMode();
            synchronized (this) {
                applyTypeface(true);
            }
        }
    }

     /**
      * Stops and shuts down the shared engine. The field is cleared in finally, so a failing
      * engine is still dropped.
      */
     static void shutdownTts() {
        SpeechEngine engine = sSpeechEngine;
        if (engine != null) {
            try {
                engine.stop();
                sSpeechEngine.shutdown();
            } catch (Exception ignored) {
            } finally {
                sSpeechEngine = null;
            }
        }
    }

    /**
     * Decodes a background resource and scales it to the page size (viewWidth by bitmapHeight),
     * unless a live bitmap is already there and forceReload is false.
     */
    private void loadBackgroundBitmap(int resourceId, boolean forceReload) {
        if (!forceReload && backgroundBitmap != null && !backgroundBitmap.isRecycled()) return;
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        Bitmap original = backgroundBitmap;
        backgroundBitmap = BrowserUtils.scaleBitmap(original,
                original.getWidth(), original.getHeight(), viewWidth, bitmapHeight);
    }

    /**
     * Builds the screen before any document is known: loads settings, applies the theme and
     * full-screen flags, inflates the layout, looks up the views and their aliases, wires the play
     * and TTS buttons, then sets up the list and applies the text preferences. Settings must load
     * before the theme and layout, which read them.
     */
    private void setupViews() {
        SharedPreferences prefs = getSharedPreferences("guelga-pref", 0);
        MainActivity.initActivity(this);
        MainActivity.loadSettings(prefs);
        Intent intent = getIntent();
        fromMain = intent.getBooleanExtra("fromMain", false);
        fromLauncher = intent.getBooleanExtra("fromlauncher",false);
        boolean unlocked = intent.getBooleanExtra("unlocked",false);
        if(unlocked) canResume = true;
        else {
            // Without the "unlocked" extra, the reader may resume only when
            // BrowserUtils.isPinNumeric() is false.
            canResume = !BrowserUtils.isPinNumeric();
        }

        AppUtils.applyTheme(this, false);

        decorView = getWindow().getDecorView();

        // region 아래 네비게이션 바 자동 숨김
        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (MainActivity.fullscreenMode == 2) {
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Full-screen mode 2 hides the navigation bar again each time it comes
                        // back.
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                        systemUiChanged = true;
                    }
                });
            }
        }
        // endregion

        setContentView(LayoutIds.textrecycle);

        bottomBar2 = findViewById(ViewIds.bg);
        recyclerView = bottomBar2.findViewById(ViewIds.recycleview);
        bottomBar3 = findViewById(ViewIds.helpbtns);
        bottomView = bottomBar3.findViewById(ViewIds.helpbtn);

        // The custom manager makes smoothScrollToPosition align the target page with the top of
        // the list.
        layoutManager = new LinearLayoutManagerWithSmoothScroller(this, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);


        topBar = bottomBar2.findViewById(ViewIds.ihead);
        timeView = topBar.findViewById(ViewIds.itime);
        fileView = topBar.findViewById(ViewIds.ifile);
        BrowserUtils.setEllipsizeMode(fileView, true);
        pageView = topBar.findViewById(ViewIds.ipage);
        batteryView = topBar.findViewById(ViewIds.ibattery);

        menuButton = findViewById(ViewIds.menub);
        menuButton2 = findViewById(ViewIds.menub2);

        adBox = bottomBar2.findViewById(ViewIds.adbox);
        if(MainActivity.premiumLevel <= 0) {
            adBox.setVisibility(View.VISIBLE);
            adHeight = AdBannerController.sizeToFullWidth(adBox,this);
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        openNext = intent.getBooleanExtra("next", false);
        MainActivity.pendingReload = false;
        isEpub = isBookIntent(intent);
        isHighlighting = isEpub && (MainActivity.epubFlags & 0x8000) != 0;

        // A page label strip takes space under each page only in paged mode, when the status bar
        // style's low byte is non-zero and bits 16 to 23 are zero.
        if ((MainActivity.statusBarFlags & 0xFF) != 0 && (MainActivity.statusBarFlags & 0xff0000) <= 0 && !isScrollMode()) {
            rowSpacing = getResources().getDimensionPixelSize(DimenResources.maru_row_text_size3);
        } else {
            rowSpacing = 0;
        }

        // Opens that do not come from the main screen or the launcher are added to history at
        // once.
        if (!fromMain && !fromLauncher)
            MainActivity.saveHistory(prefs, this);

        playButton =  (bottomBar = bottomBar2.findViewById(ViewIds.buttons2)).findViewById(ViewIds.play);

        playButton.setOnClickListener(new View.OnClickListener() {
            private void startPlay() {
                acquireAudioControl();
                startReading(4);
            }

            @Override
            public void onClick(View view) {
                // With a reading timer set and notification permission not yet confirmed, that
                // check replaces the engine check on this press.
                if (sleepTimerMs != 0) {
                    if (!ttsReady)
                        ttsReady = TtsSettingsController.checkNotification(TextRecycleViewActivity.this, sleepTimerMs);
                    else if (!TtsSettingsController.checkBluetoothPermission(TextRecycleViewActivity.this))
                        return;

                } else {
                    if (!TtsSettingsController.checkBluetoothPermission(TextRecycleViewActivity.this))
                        return;
                }
                // The fourth colon field of speechInfo is passed to
                // TtsSettingsController.shouldShowAd and showKeyHintDialog; a missing field counts
                // as 0.
                String[] arg = MainActivity.speechInfo.split(":");
                int color = arg.length>3?AppUtils.parseIntOr(arg[3], 0):0;
                if (!isOptionsOpen && TtsSettingsController.shouldShowAd(color, TextRecycleViewActivity.this)) {
                    TtsSettingsController.showKeyHintDialog(color, TextRecycleViewActivity.this, this::startPlay);
                } else {
                    acquireAudioControl();
                    startReading(4);
                }
            }
        });
        ttsButton = bottomBar.findViewById(ViewIds.tts);
        ttsButton.setBackgroundResource(DrawableIds.tts_setupx);
        ttsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While speech is busy the TTS button stops it; otherwise it opens the read-aloud
                // dialog on the visible pages.
                if(optionsBusy) {
                    isOptionsOpen = true;
                    optionsBusy = false;
                    stopTtsPlayback();
                } else startTts(true, visiblePositions());
            }
        });

        contentView = findViewById(ViewIds.dummy4keyboard);
        lastSearch = findViewById(ViewIds.lastsearch);
        // The views the reader shows and hides later on.
        bookmarkButtonView = lastSearch;
        fabTop = findViewById(ViewIds.fab);
        nextButton = findViewById(ViewIds.nextb);
        coverView = findViewById(ViewIds.imagebg);
        menuPanel = findViewById(ViewIds.menus);
        statusBar = topBar;
        backgroundView = bottomBar2;
        titleView = fileView;
        titleView2 = timeView;
        infoText = pageView;
        statusIcon = batteryView;
        contentView2 = decorView;
        // Made once here so hideSlideMessage can always cancel it.
        slideToast = Toast.makeText(this, StringIds.slide_pause, Toast.LENGTH_SHORT);

        // First call; onCreate's UI task calls it again, and recyclerViewReady makes that a no-op.
        setupRecyclerView();

        applyPreferences(prefs);
        if (isScrollMode()) recyclerView.setPadding(0, verticalPadding, 0, verticalPadding);
    }

    /**
     * Starts one long smooth scroll from the current spot to the end of the list for the smooth
     * slideshow. The distance is the height of the pages from the last visible one to the end,
     * less the part already shown, plus the gap under each page when labels take space. The
     * duration grows with the distance.
     */
    private void smoothScrollToEnd() {
        View view = recyclerView.getChildAt(recyclerView.getChildCount()-1);
        int position = recyclerView.getChildViewHolder(view).getAdapterPosition();
        Rect r = new Rect (0, 0, view.getWidth(), view.getHeight()) ;
        int distance = view.getLocalVisibleRect(r) && r.height() < bitmapHeight? r.height():0;
        // Example: bitmapHeight 1000, pageCount 10, last visible position 3, 400 px of it shown:
        // 1000 * 7 - 400 = 6600 px before gaps.
        int totalScrollByPixels = bitmapHeight * (pageCount-position) - distance;
        if ((MainActivity.statusBarFlags & 0x00ff0000) < 0x20000) {
            totalScrollByPixels += (AppUtils.dpToPx(this, 3.0f) + rowSpacing) * (pageCount-position);
        }
        // 속도 값이 클수록 스크롤 시간이 짧아진다.
        float factor = autoSlideDelay / -50 + 82;
        // Example: autoSlideDelay 1000 gives factor -20 + 82 = 62 (integer division), so 6610 px
        // take about 410 seconds; a delay of 4000 gives 2 ms per pixel.
        recyclerView.smoothScrollBy(0, totalScrollByPixels + 10, null, (int) (factor * totalScrollByPixels));
        autoScrolling = true;
    }

   /**
    * Fills ttsLanguages with the display names of the languages the engine reports as
    * LANG_AVAILABLE: the app's own language first, then English, Korean, Japanese, Chinese,
    * Spanish and Turkish, each once. Only an exact LANG_AVAILABLE counts, so an engine answering
    * LANG_COUNTRY_AVAILABLE adds nothing for that language. onTtsInitialized picks from this list
    * by MainActivity.lastLang.
    */
   final void populateTtsLanguages(SpeechEngine engine) {
        ttsLanguages.clear();

        String lang = AppUtils.getAppLocale().getLanguage();
        // 기본 설정 언어에 따라서 제일 위에 있도록 한다.
        if ("ko".equalsIgnoreCase(lang) && engine.isLanguageAvailable(Locale.KOREAN) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.korean));
        } else if ("ja".equalsIgnoreCase(lang) && engine.isLanguageAvailable(Locale.JAPANESE) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.japanese));
        } else if ("zh".equalsIgnoreCase(lang) && engine.isLanguageAvailable(Locale.CHINESE) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.chinese3));
        } else if ("en".equalsIgnoreCase(lang) && engine.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.english));
        } else if ("es".equalsIgnoreCase(lang) && engine.isLanguageAvailable( AppUtils.spanishLocale) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.spanish));
        } else if ("tr".equalsIgnoreCase(lang) && engine.isLanguageAvailable(AppUtils.turkishLocale) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.turkish));
        }

        if (!ttsLanguages.contains(getString(StringIds.english))  && engine.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.english));
        }
        if (!ttsLanguages.contains(getString(StringIds.korean)) && engine.isLanguageAvailable(Locale.KOREAN) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.korean));
        }
        if (!ttsLanguages.contains(getString(StringIds.japanese)) && engine.isLanguageAvailable(Locale.JAPANESE) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.japanese));
        }
        if (!ttsLanguages.contains(getString(StringIds.chinese3)) && engine.isLanguageAvailable(Locale.CHINESE) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.chinese3));
        }
        if (!ttsLanguages.contains(getString(StringIds.spanish)) && engine.isLanguageAvailable(AppUtils.spanishLocale) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.spanish));
        }
        if (!ttsLanguages.contains(getString(StringIds.turkish)) && engine.isLanguageAvailable(AppUtils.turkishLocale) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.turkish));
        }
    }

    /**
     * Moves one page back. If the first visible page is only partly shown, a single visible page
     * goes back one item, while several visible pages align that partial page to the top.
     * Otherwise the list goes to the item before the first fully visible one. At the first page
     * onTopReached opens the previous part. A running slideshow restarts its timer.
     */
    private void goToAdjacentPage() {
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem != lastVisibleItem) {
            if (layoutManager.findLastVisibleItemPosition() == firstVisibleItem)
            {
                if(firstVisibleItem > 0)
                    layoutManager.smoothScrollToPosition(recyclerView,null,firstVisibleItem-1);
                else onTopReached();

            }
            else {
                layoutManager.smoothScrollToPosition(recyclerView,null,firstVisibleItem);
            }
        } else if(lastVisibleItem > 0)
            layoutManager.smoothScrollToPosition(recyclerView,null,lastVisibleItem-1);
        else onTopReached();
        if(autoScrollEnabled) startProgressBar();
    }

    /**
     * Called on touch-down while the read-aloud session is open. In service mode speech is
     * stopped, the engine shut down and the position recorded; otherwise speech stops with the
     * stop toast and UI.
     */
    private void restoreTtsState() {
        if(isOptionsOpen || optionsBusy) {
            isOptionsOpen = true;
            optionsBusy = false;
            if (ttsServiceMode) {
                stopTtsPlayback();
                applyKeepScreenOn(true,false);
                isRestoring = true;
                shutdownTts();
                tryOpenImage();
            } else {
                stopTtsAndUpdateUi();
            }
        }
    }

     /**
      * Lists the embedded fonts by name and passes the chosen one to applyCustomFont; when
      * shouldShowAgain() is false the choice is also kept in ReaderView.lastEmbedFont.
      */
     final void showFontDialog() {
        String[] names = new String[ReaderView.embedFonts.size()];
        int j = 0;
        Iterator itr = ReaderView.embedFonts.keySet().iterator();
        while (itr.hasNext()) {
            String s = (String) itr.next();
            names[j++] = s;
        }
        ListDialog dialog = new ListDialog(this, getString(StringIds.embedfont2), names, -1) {
            @Override
            public void onChosen() {

                if(!shouldShowAgain())
                    ReaderView.lastEmbedFont = names[selectedPosition];

                TextRecycleViewActivity.this.applyCustomFont(names[selectedPosition]);
            }
        };
        dialog.show();
    }

    /**
     * Changes the slideshow speed by speed (±200 from the volume keys), clamped to 200..4000, and
     * stores it in the second byte of slideMode as value / 20. Example: 1000 + 200 = 1200, stored
     * as 60. Paged mode moves the current page's deadline; smooth mode restarts the slide at the
     * new speed.
     */
    private boolean changeSpeed(int speed) {
        // Returns false when no slideshow is running or speed control (optionFlags 0x10000, the
        // slide settings' "adjust speed") is switched off, so the caller can handle the input another way.
        if(!autoScrollEnabled || (MainActivity.optionFlags & 0x00010000) == 0) return false;
        int max = autoSlideDelay + speed;
        if(speed < 0) {
            max = Math.max(200, max);
        } else
            max = Math.min(4000, max);
        String s;
        if((MainActivity.optionFlags & 0x8000)!=0) {
            if (max != autoSlideDelay) {
                MainActivity.slideMode = (MainActivity.slideMode & ~0xff00) | (max / 20) << 8;
                autoSlideDelay = max;
                // A paused smooth slide keeps its pause and goes on at the new speed.
                if (!gestureLocked) smoothScrollToEnd();
            }
            // Bits 0 to 7 of slideMode switch the speed toasts on; with them off the change is
            // made silently.
            if ((MainActivity.slideMode & 0xFF) <= 0) return true;
            s = getString(StringIds.speed_suffix).replace("{0}", String.valueOf(autoSlideDelay / 1000f));
        } else {
            if (max != autoSlideDelay) {
                MainActivity.slideMode = (MainActivity.slideMode & ~0xff00) | (max / 20) << 8;
                if (document.getLineCount() != 1) {
                    // Swaps the old page duration for the new one. Example: 500 characters at 1000
                    // gives 30 s and at 1200 gives 25 s, so the deadline comes 5 seconds sooner.
                    long loadTime = lastLoadTime - Math.max(2, progressChars * 60 / autoSlideDelay) * 1000L;
                    int seconds = Math.max(2, progressChars * 60 / max);
                    lastLoadTime = loadTime + seconds * 1000L;
                    progressBar.setMax(seconds * 10);
                    autoSlideDelay = max;
                    tickAutoPage();
                }
            }
            if ((MainActivity.slideMode & 0xFF) <= 0) return true;
            s = autoSlideDelay + getString(StringIds.chars);
        }
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Applies the saved look: colours, font, size, width, spacing, margins and text effects, and
     * sets ReaderView's density-based sizes. The preference keys match those savePreferences
     * writes. The text paint, header views and list background are updated, and a loaded book gets
     * the text colour.
     */
    private void applyPreferences(SharedPreferences prefs) {
        suppressImageText = getString(StringIds.surpressimage);
        String languageCode = AppUtils.getAppLocale().getLanguage();
        // Korean or English app language uses the "hui" face as default; others use "serif", and a
        // saved default of the other kind is swapped below.
        if(languageCode.equals(Locale.KOREAN.getLanguage()) || languageCode.equals(Locale.ENGLISH.getLanguage()))
            ReaderView.serifEnabled = false;
        else ReaderView.serifEnabled = true;

        textPaint.setAntiAlias(true);
        density = getResources().getDisplayMetrics().density;
        textColor = prefs.getInt("tcolor", 0xffdddddd);

        bgColorName = prefs.getString("bgcolor", "#ff323232");
        bgColor = parseColorCode(bgColorName);
        Color.colorToHSV(bgColor, hsvValues);
        Color.colorToHSV(bgColor, hsv2);

        topBar.setBackgroundColor(bgColor);
        bottomBar2.setBackgroundColor(bgColor);
        // Density-scaled constants. Example at density 2: lineGap 24, defaultPadding 16 and
        // baseDpi 80 (the text size limits in changeTextSize), dragThreshold 2 (its step),
        // baseTextSize 16.
        ReaderView.lineGap = (int) (12 * density);
        ReaderView.defaultPadding = (int) (8 * density);
        ReaderView.baseDpi = (int) (40 * density);
        ReaderView.columnCount = (int) (2 * density);
        ReaderView.dragThreshold = (int) density;
        int tenDp = (int) (10 * density);
        // Default margin: 10 dp horizontally in the low 16 bits and 10 dp vertically in the high
        // 16 bits.
        ReaderView.displayFlags = tenDp | tenDp << 16;
        ReaderView.baseTextSize = 8 * density;
        imagePadding = (int) (5 * density);
        int defaultSize = (int) getResources().getDimension(DimenResources.maru_textview_fontsize);

        fontSize2 = prefs.getInt("tsize", defaultSize);
        if(fontSize2==0) fontSize2=defaultSize;
        textScaleX = prefs.getFloat("twidth", 1f);
        // Widths outside 0.5 to 1.5 fall back to 1.
        if(textScaleX < 0.5f || textScaleX > 1.5f) textScaleX = 1f;
        playBottom = prefs.getInt("playbottom", -1);
        if(ReaderView.serifEnabled) {
            fontName = prefs.getString("font", "serif");
            if(fontName.equals("hui")) fontName = "serif";
            else if(fontName.startsWith("embed")) {
                TextViewView.saveFontPref(this, "serif");
            }
        } else {
            fontName = prefs.getString("font", "hui");
            if(fontName.equals("serif")) fontName = "hui";
            else if(fontName.startsWith("embed")) {
                TextViewView.saveFontPref(this, "hui");
            }
        }
        // Example: space 60 gives 1.6.
        lineSpacing = lineSpacing2 = (prefs.getInt("space", 60) + 100) / 100f;

        shadowEnabled = prefs.getBoolean("shadow", true);

        bold = prefs.getBoolean("bold", false);

        italic = prefs.getBoolean("italic", false);
        underline = prefs.getBoolean("underline", false);

        // 하위 16비트는 좌우 여백, 상위 16비트는 상하 여백
        int margin =    prefs.getInt("padding", ReaderView.displayFlags);

        horizontalPadding = margin & 0xffff;
        verticalPadding = margin >> 16 & 0xffff;
        // A zero vertical margin becomes two thirds of the horizontal one. Example: 30 gives 20.
        if(verticalPadding == 0) verticalPadding = horizontalPadding * 2 / 3;
        // fontSize holds the horizontal margin (see getHPaddingValue), and bottomBarHeight the
        // vertical one.
        fontSize = horizontalPadding;
        bottomBarHeight = verticalPadding;
        customFontPath = "";
        ReaderView.getSanserifFont();
        ReaderView.getBasicFont();
        ReaderView.loadFonts (this,  "pen".equals(fontName));
        if(fontName.startsWith("custom")) {
            // The custom font's file path follows the "custom" prefix; if the file cannot be
            // loaded a toast is shown and TextViewView.resolveFont gives the fallback.
            customFontPath = fontName.substring(6);
            boolean loaded = false;
            if(customFontPath != null && customFontPath.length() > 0 && !customFontPath.equals("null")) {
                try {
                    ReaderView.boldTypeface3 = Typeface.createFromFile(customFontPath);
                    loaded = true;
                } catch(Exception e2) {
                    Toast.makeText(this,getString(StringIds.nocustom2), Toast.LENGTH_LONG).show();
                }
            }
            if(!loaded) {
                customFontPath = "";
                ReaderView.boldTypeface3 = TextViewView.resolveFont(this);
            }
        }
        textPaint.setColor(textColor);
        textPaint.setTextSize(fontSize2);
        textPaint.setTextScaleX(textScaleX);

        // Header text uses the body text color when bit 24 of statusBarFlags is set.
        int infoColor = (MainActivity.statusBarFlags & 0x1000000)!=0?textColor:getInfoColor();
        timeView.setTextColor(infoColor);
        fileView.setTextColor(infoColor);
        pageView.setTextColor(infoColor);

        setBoldStyle(bold, false);
        setItalicStyle(italic, false);
        setShadowStyle(shadowEnabled, fontSize2, false);
        // In paged mode the list behind the pages takes the shifted shade from contrastColor, so
        // the gaps between pages stand out; scroll mode uses the page colour itself.
        recyclerView.setBackgroundColor(isScrollMode()? bgColor : contrastColor(bgColor));

        if(document != null && document instanceof BookPageSource)
            ((BookPageSource)document).setTextColor(textColor);

    }
    static float savedTextScale;
    int lastOrientation;
    boolean scrollMode;
    boolean touchLocked;
    boolean menuShown;
    boolean closedAfterRead;
    boolean closedForReturn;
    boolean waitForLayout;
    boolean loaded;
    boolean hasTtsVoice;
    boolean continueAfterLast;
    boolean isTwoPage;
    boolean preferencesLocked;
    long lastSpeechTime;
    boolean isChaptered;
    int speechIndex;
    boolean refreshView;
    int sleepTimerMs;
    int chapterMode;
    boolean nextFileBusy;
    View rootView;
    int lastScrollY;
    int ttsExtraOption;
    String bookTitle;
    boolean autoNextEnabled;
    boolean slideShowRunning;
    int progressChars;
    Runnable pendingTask;
    ImageView backgroundImage;
    View menuView;
    boolean ttsStarted;
    View panel;
    boolean ttsIgnoreSelection;
    boolean ttsScreenOffMode;
    TtsSettingsController ttsHelper;
    int fontIndex;
    Bundle ttsParams;
    private final Runnable finishRunnable;
    Runnable delayedTask;

    /**
     * Brings the selection's page (pendingFlag) into view. If it is already first and fully
     * visible the pages are only redrawn; otherwise the selection is cleared from the current
     * page's view, refreshView is set and the list scrolls.
     */
    private void restorePosition() {
        if (selection.pendingFlag >= 0) {
            int current = firstVisiblePosition();
            if (selection.pendingFlag == current && layoutManager.findFirstCompletelyVisibleItemPosition() >= 0) {
                refreshVisibleLines(selection);
            } else {
                resetPageView(current);
                refreshView = true;
                scrollToPosition(selection.pendingFlag);
            }
        }
    }

    /**
     * Parses a hexadecimal color code, skipping a leading "hsv#" prefix or a single prefix character.
     */
    static int parseColorCode(String code) {
        // Parsed as a long and cast, so eight-digit ARGB codes with the top bit set work. Example:
        // "#ff323232" gives 0xff323232 and "hsv#ff336699" gives 0xff336699.
        int value = (int) Long.parseLong(code.substring(code.startsWith("hsv#") ? 4 : 1), 16);
        return value;
    }

    void resetPageView(int page) {
        TextPageAdapter.PageViewHolder holder = (TextPageAdapter.PageViewHolder) recyclerView.findViewHolderForAdapterPosition(page);
        if (holder != null) {
            holder.pageView.selection.clear();
        }
    }

    /**
     * Prepares a new or shared engine and starts speaking; startTtsFrom runs it on its own thread.
     * It sets the language from ttsLanguages[MainActivity.lastLang], the rate and flags from
     * speechInfo and the sleep timer, and attaches SpeechProgressListener. If the engine is still
     * sSpeechEngine, the UI step starts TtsService when a timer is set and calls continueSpeaking.
     * A rejected language dismisses the dialog and shows the TTS setup dialog.
     */
    void onTtsInitialized(DialogInterface dialog, SpeechEngine engine) {
        if (engine == null) {
            AppUtils.dismissQuietly(dialog);
            return;
        }
        speechIndex = 0;
        savedState.putString("streamType", String.valueOf(AudioManager.STREAM_MUSIC));
        int langIndex = MainActivity.lastLang;
        // An out-of-range saved index is reset to the first language in the list.
        if (langIndex < 0 || langIndex >= ttsLanguages.size()) {
            MainActivity.lastLang = 0;
        }
        String langName;
        if (MainActivity.lastLang < ttsLanguages.size()) {
            langName = (String) ttsLanguages.get(MainActivity.lastLang);
        } else {
            langName = "";
        }
        try {
            if (langName.equals(getString(StringIds.korean))) {
                engine.setLanguage(Locale.KOREAN);
                ReaderView.appResources = BrowserUtils.getLocalizedResources(this, 0);
            } else if (langName.equals(getString(StringIds.english))) {
                engine.setLanguage(Locale.ENGLISH);
                ReaderView.appResources = BrowserUtils.getLocalizedResources(this, 1);
            } else if (langName.equals(getString(StringIds.japanese))) {
                engine.setLanguage(Locale.JAPANESE);
                ReaderView.appResources = BrowserUtils.getLocalizedResources(this, 2);
            } else if (langName.equals(getString(StringIds.chinese3))) {
                engine.setLanguage(Locale.CHINESE);
                ReaderView.appResources = BrowserUtils.getLocalizedResources(this, 3);
            } else if (langName.equals(getString(StringIds.spanish))) {
                engine.setLanguage(AppUtils.spanishLocale);
                ReaderView.appResources = BrowserUtils.getLocalizedResources(this, 4);
            } else if (langName.equals(getString(StringIds.turkish))) {
                engine.setLanguage(AppUtils.turkishLocale);
                ReaderView.appResources = BrowserUtils.getLocalizedResources(this, 5);
            } else {
                Locale locale = AppUtils.getAppLocale();
                engine.setLanguage(locale);
                ReaderView.appResources = BrowserUtils.getLocalizedResources(this, BrowserUtils.getLanguageIndex(locale));
            }
        } catch (IllegalArgumentException e) {
            AppUtils.dismissQuietly(dialog);
            ttsReady = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    BrowserUtils.showTtsSetupDialog(TextRecycleViewActivity.this);
                }
            });
            return;
        }
        String[] settings = MainActivity.speechInfo.split(":");
        // The rate is (first field + 4) / 10. Example: "6" gives 1.0 and "11" gives 1.5.
        engine.setSpeechRate((Integer.parseInt(settings[0]) + 4) / 10.0F);
        if (settings.length > 3) {
            int flags = Integer.parseInt(settings[3]);
            ttsScreenOffMode = (flags & 1) != 0;
            // Bit 1 of the fourth field keeps the screen from being held on and also ignores the
            // selection; bit 0x400 ignores the selection only.
            ttsIgnoreSelection = ttsScreenOffMode || (flags & 0x400) != 0;
        } else {
            ttsScreenOffMode = false;
            ttsIgnoreSelection = false;
        }
        // The third field defaults to 1 when missing.
        ttsExtraOption = settings.length > 2 ? Integer.parseInt(settings[2]) : 1;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyKeepScreenOn(!ttsScreenOffMode, true);
            }
        });
        if (settings.length > 3) {
            int flags = Integer.parseInt(settings[3]);
            // Sleep timer: -1 means no limit, otherwise a duration in milliseconds
            if ((flags & 0x10) != 0) sleepTimerMs = -1;
            else if ((flags & 8) != 0) sleepTimerMs = 2 * 60 * 60000;
            else if ((flags & 4) != 0) sleepTimerMs = 1 * 60 * 60000;
            else if ((flags & 2) != 0) sleepTimerMs = 30 * 60000;
            else sleepTimerMs = 0;
        }
        // Cleared here; onPause stamps startTime, and continueSpeaking measures the sleep timer
        // from it.
        startTime = 0;
        engine.setOnUtteranceProgressListener(new SpeechProgressListener(this, engine));
        if (sSpeechEngine != null && sSpeechEngine == engine) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (sleepTimerMs != 0) {
                        Intent ttsIntent = new Intent(TextRecycleViewActivity.this, TtsService.class);
                        ttsIntent.putExtra("class", TextRecycleViewActivity.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                                try {
                                    startForegroundService(ttsIntent);
                                } catch (ForegroundServiceStartNotAllowedException ignored) {
                                    return;
                                }
                            } else {
                                startForegroundService(ttsIntent);
                            }
                        } else {
                            startService(ttsIntent);
                        }
                    }
                    AppUtils.dismissQuietly(dialog);
                    showTtsStopped();
                    if (selection.startLine < 0) {
                        selection.startChar = (selection.startLine = 0);
                    }
                    continueSpeaking();
                }
            });
        }
    }

    /**
     * Offers to reopen the book in chapter mode (reopenMode 2) unless bit 0x4000 of stateFlags
     * says it was already answered.
     */
    void showReopenDialog() {
        if ((MainActivity.stateFlags & 0x4000) != 0) {
            return;
        }
        new MessageDialog(this, getString(StringIds.reopen), getString(StringIds.epuballopen4),
                getString(StringIds.epubchapteropen), false, true, true, getString(StringIds.info), false) {
            @Override
            public void onNegative() {
                if (!isDoNotShowAgain()) {
                    MainActivity.stateFlags |= 0x4000;
                    MainActivity.saveSettings(TextRecycleViewActivity.this);
                }
                if (dismissed) {
                    BrowserUtils.openUrl(TextRecycleViewActivity.this, "https://help.example/reopen-notice");
                }
            }

            @Override
            public void onPositive() {
                reopenMode = 2;
                if (!isDoNotShowAgain()) {
                    MainActivity.stateFlags |= 0x4000;
                    MainActivity.saveSettings(TextRecycleViewActivity.this);
                }
                reopenMe(null);
            }
        }.showDialog();
    }

    /**
     * Writes the open document to the recent-files history when the position can be computed
     * (computeCharOffset) or the document is a single image page. An archive entry adds a second
     * record for the archive, and the first record's flag is false when the reader is leaving for
     * the next file (closeResult -2). Returns true if anything was recorded.
     */
    boolean tryOpenImage() {
        if (document == null) {
            return false;
        }
        boolean ret = false;
        if (computeCharOffset() || document.getLineCount() == 1) {
            String filepath = getHistoryEntry();
            if (filepath != null) {
                String archiveName = TextViewActivity.buildHistoryEntry(this, document, progressPercent());
                if (archiveName != null) {
                    ImageViewActivity.rememberRecentFile(filepath, this, closeResult != -2);
                    ImageViewActivity.rememberRecentFile(archiveName, this, false);
                } else {
                    ImageViewActivity.rememberRecentFile(filepath, this, true);
                }
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Closes the document and, for archive (position 4) or book sources, releases them. Errors are
     * ignored so onDestroy can go on.
     */
    void closeDocument() {
        try {
            if (document != null) {
                document.close();
                if (document.getPosition() == 4) {
                    ((ArchiveDocument) document).release();
                } else if (document instanceof BookPageSource) {
                    ((BookPageSource) document).release();
                }
            }
        } catch (Exception e) {
            // no-op
        }
    }

    /**
     * Builds or loads the speech engine in the background through SpeakTask; loadedListener gets
     * the language list, and cancelled runs when no engine can be made.
     */
    void loadPages(Activity activity, TtsSettingsController.ListLoadListener loadedListener, Runnable cancelled) {
        SpeakTask task = new SpeakTask(this, activity, cancelled, loadedListener);
        AppUtils.runInBackground(task, activity);
    }

    /**
     * Starts the page timer for the paged slideshow unless bit 0x8000 of viewerOptions is set. The
     * deadline is stored in lastLoadTime and the progress bar counts in tenths of a second. A
     * single image page always gets 2 seconds.
     */
    void startProgressBar() {
        if (progressBar != null && (MainActivity.viewerOptions & 0x8000) == 0) {
            progressBar.setVisibility(View.VISIBLE);
            autoScroll = true;
            gestureLocked = false;
            int toastDuration = 2; // seconds
            if (document.getLineCount() != 1) {
                progressChars = countPageChars();
                // Duration is the page's chars * 60 / autoSlideDelay seconds, at least 2. For
                // example, 1500 chars at 300 gives 300 s. autoSlideDelay must be non-zero here.
                toastDuration = Math.max(2, progressChars * 60 / autoSlideDelay);
            } else {
                progressChars = 0;
            }
            lastLoadTime = System.currentTimeMillis() + toastDuration * 1000L;
            // Example: 300 seconds give a bar maximum of 3000, started full; tickAutoPage lowers
            // it to the time left divided by 100.
            progressBar.setMax(toastDuration * 10);
            progressBar.setProgress(10 * toastDuration);
        }
    }

    /**
     * Writes the look back under the keys applyPreferences reads, unless preferencesLocked.
     * Returns false when locked.
     */
    boolean savePreferences() {
        if (preferencesLocked) {
            return false;
        }
        SharedPreferences.Editor editor = getSharedPreferences("guelga-pref", MODE_PRIVATE).edit();
        editor.putInt("tcolor", textColor);
        editor.putString("bgcolor", bgColorName);
        editor.putInt("tsize", fontSize2);
        // Example: spacing 1.6 gives 60.
        editor.putInt("space", (int) (lineSpacing2 * 100) - 100);
        String appliedFontName = getFontName();
        if (!appliedFontName.startsWith("embed"))
            editor.putString("font", appliedFontName.equals("custom") ? "custom" + bookTitle : appliedFontName);
        editor.putBoolean("bold", bold);
        // The shadow key takes hasTtsVoice, which setShadowStyle sets to its visible argument.
        editor.putBoolean("shadow", hasTtsVoice);
        editor.putBoolean("italic", italicText);
        editor.putInt("paging2", MainActivity.askFlags);
        editor.putFloat("twidth", textPaint.getTextScaleX());
        // Packs the margins back: vertical in the high 16 bits, horizontal in the low 16 bits.
        editor.putInt("padding", (bottomBarHeight << 0x10) | fontSize);
        editor.putInt("playbottom", playBottom);
        editor.putString("lastfiles", MainActivity.lastFiles);
        editor.putBoolean("underline", underline);
        MainActivity.writeSettings(editor);
        editor.apply();
        return true;
    }

    /**
     * Finishes with a result for the caller naming the file, with autonext and force-next when the
     * next file should go on speaking or sliding. With closeAfterRead, BrowserUtils.deleteFileUri
     * is called after finish. The closedAfterRead and closedForReturn flags record which way the
     * reader closed.
     */
    void finishWithFile(Uri uri, boolean closeAfterRead, boolean forceNext) {
        if (closeAfterRead) {
            closedAfterRead = true;
        } else {
            closedForReturn = true;
        }
        final Intent intent = new Intent();
        intent.putExtra("file", uri.getPath());
        intent.putExtra("viewer", "text");
        if (autoNextEnabled) {
            int autoNext;
            if ((autoNext = TextViewView.counter) == 2 || autoNext == 6) {
                intent.putExtra("autonext", autoNext);
                intent.putExtra("force-next", forceNext);
            }
        }
        intent.putExtra("closed", true);
        setResult(-1, intent);
        finish();
        if (closeAfterRead) {
            BrowserUtils.deleteFileUri(uri, this);
        }
    }

    /**
     * Starts reading aloud. It stops any speech, optionally waits up to 5 s for the list to reach
     * full height and checks Do Not Disturb access. Under a waiting dialog it loads the engine,
     * picks the start line and page, and hands over to startTtsFrom. The dialog stays up until
     * startTtsFrom or onTtsInitialized dismisses it.
     */
    void startSpeaking() {
        int pageCount;
        if ((pageCount = textModel.getIndexCount()) == 0) {
            Toast.makeText(this, getString(StringIds.notext), Toast.LENGTH_SHORT).show();
            return;
        }
        stopTtsPlayback();
        applyKeepScreenOn(true, false);
        if (waitForLayout) {
            int timeout = 0;
            // Polls every 100 ms, at most 50 times; this blocks the calling thread while it waits.
            while (timeout < 50 && !recyclerView.isAtMaxHeight()) {
                try {
                    timeout++;
                    Thread.sleep(100);
                } catch (Exception e) {
                    // no-op
                }
            }
        }
        if (!checkDoNotDisturbPermission()) {
            return;
        }
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                loadPages(TextRecycleViewActivity.this, new TtsSettingsController.ListLoadListener() {
                    @Override
                    public void onLoaded(ArrayList buffer) {
                        synchronized (buffer) {
                            // An engine with no usable languages leads to the TTS setup dialog.
                            if (buffer.size() == 0) {
                                AppUtils.dismissQuietly(dialog);
                                BrowserUtils.showTtsSetupDialog(TextRecycleViewActivity.this);
                                return;
                            }
                        }
                        // After a pause, start from the selected line (where reading stopped) on its page
                        if (ttsPaused && selection.startLine > 0) {
                            pendingStartOffset = selection.startLine;
                            pendingEndOffset = selection.startChar;
                            int selectionPage = pendingStartOffset / pageLength;
                            bottomMarginEnabled = selectionPage;
                            currentLine = selectionPage * pageLength;
                            scrollToPosition(selectionPage);
                        } else if (!ttsPaused || selection.startLine < 0) {
                            // After a stop, or with nothing selected, start from the page shown
                            pendingStartOffset = getFirstVisiblePage();
                            pendingEndOffset = 0;
                            int selectionPage = pendingStartOffset / pageLength;
                            bottomMarginEnabled = selectionPage;
                            currentLine = selectionPage * pageLength;
                            scrollToPosition(selectionPage);
                        }
                        ttsStarted = true;
                        ttsPaused = false;
                        // Counter 2 marks "speak on into the next file" for goToNextFile and
                        // finishWithFile.
                        TextViewView.counter = 2;
                        startTtsFrom(false, bottomMarginEnabled, dialog);
                        if (TtsService.instance != null) {
                            TtsService.instance.showPlaybackNotification(true, TextRecycleViewActivity.class);
                        }
                    }
                }, new Runnable() {
                    public void run() {
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Starts speaking from the start of line page (the argument is a line index; loadText passes
     * currentLine). continueSpeaking returns at once unless the read-aloud session is open.
     */
    void jumpToPage(int page) {
        speechIndex = 0;
        selection.startLine = page;
        selection.startChar = 0;
        continueSpeaking();
    }

    /**
     * Finishes with a result asking the caller to open the next file. string is "file", or
     * "file\nhistory" with a history entry. closeResult -2 makes onPause and onStop treat this as
     * moving on rather than closing.
     */
    void returnToNextFile(Uri uri, String string) {
        String[] filenames = string.split("\n");
        final Intent intent = new Intent();
        intent.putExtra("file", uri.getPath());
        intent.putExtra("next-file", filenames[0]);
        if (filenames.length > 1) {
            intent.putExtra("history", filenames[1]);
        }
        intent.putExtra("force-textviewer", true);
        intent.putExtra("opt", 4096);
        if (autoNextEnabled) {
            int autoNext;
            if ((autoNext = TextViewView.counter) == 2 || autoNext == 6) {
                intent.putExtra("autonext", autoNext);
            }
        }
        setResult(-1, intent);
        closeResult = -2;
        finish();
    }

    /**
     * Changes the text size by delta steps of ReaderView.dragThreshold, clamped between
     * defaultPadding and baseDpi, and lays out again. Example at density 2: 32 + 2 = 34, within
     * 16..80.
     */
    void changeTextSize(int delta) {
        float size = textPaint.getTextSize() + (delta * ReaderView.dragThreshold);
        size = Math.max(ReaderView.defaultPadding, Math.min(size, ReaderView.baseDpi));
        applyTextStyle(textPaint.getTypeface(), size, lineSpacing2, textPaint.getTextScaleX(), true);
    }

    // The file before this one: the document's own previous part, or the archive's entry before it.
    void openPreviousFile() {
        if (document == null) return;
        // Only a document whose getIndex() is 1 keeps its charset for the reopened part.
        String encode = document.getIndex() == 1 ? document.getCharset() : null;
        if (document.previous()) {
            openFileByPath(false, encode);
        } else if (document.getPosition() == 4 || document.getPosition() == 16) {
            String ep = ArchiveDocument.findNextFile(this, document.getUri(), false, null);
            if (ep != null) returnToNextFile(document.getUri(), ep);
        }
    }

    /**
     * Handles reaching the end. Before anything else, the document's next part is opened, or an
     * archive's next entry is returned to the caller, extracting it first if needed. Past the last
     * file, endAction and the open mode pick among closing, a confirmation dialog and the
     * delete/next dialog, and speech or the slideshow may be carried over. nextFileBusy blocks
     * re-entry until a dialog callback clears it.
     */
    void goToNextFile() {
        if (nextFileBusy || document == null) {
            return;
        }
        String ep, encode = null;
        if (document.getIndex() == 1) {
            encode = document.getCharset();
        }
        if (document.next()) {
            openFileByPath(true, encode);
            return;
        }
        if (document.getPosition() == 4 || document.getPosition() == 16) {
            String[] string = new String[1];
            ep = ArchiveDocument.findNextFile(this, document.getUri(), true, string);
            if (ep != null) {
                if (ttsSpeaking || ttsPaused) {
                    ttsPaused = false;
                    stopTtsPlayback();
                } else if (autoScrollEnabled) {
                    autoScrollEnabled = false;
                    hideSlideMessage();
                }
                // The entry is already on disk; otherwise it is extracted in the background, with
                // a waiting dialog, before the caller is asked to open it.
                if (new File(ep).exists()) {
                    returnToNextFile(document.getUri(), ep);
                } else {
                    AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            AppUtils.runInBackground(() -> {
                                try {
                                    new ArchiveDocument(new File(string[0]), TextRecycleViewActivity.this);
                                    returnToNextFile(document.getUri(), ep);
                                } catch (IOException e) {
                                    runOnUiThread(() -> Toast.makeText(TextRecycleViewActivity.this, StringIds.nofile, Toast.LENGTH_SHORT).show());
                                }
                                AppUtils.dismissQuietly(dialog);
                            }, null);
                        }
                    });
                    return;
                }
                return;
            }
        }
        nextFileBusy = true;
        // 1 = speaking, 2 = slide show, 0 = neither
        int nextMode;
        if (ttsSpeaking || ttsPaused) {
            ttsPaused = false;
            // Speech with a sleep timer and no continueAfterLast ends the session: the position is
            // recorded through finishRunnable and the activity finishes.
            if (sleepTimerMs != 0 && !continueAfterLast) {
                stopTtsAndUpdateUi();
                closedAfterRead = true;
                finishRunnable.run();
                finish();
                return;
            }
            stopTtsPlayback();
            nextMode = 1;
            if (MainActivity.endAction >= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyKeepScreenOn(true, false);
                    }
                });
            }
        } else if (autoScrollEnabled) {
            autoScrollEnabled = false;
            hideSlideMessage();
            nextMode = 2;
        } else {
            nextMode = 0;
        }
        final Uri uri = document.getUri();
        // Negative endAction: a launcher file asks to close or look for the next file, -2 keeps
        // the file and returns to the start of the book, and other values close it through
        // finishWithFile.
        if (MainActivity.endAction < 0) {
            if (fromLauncher && "file".equalsIgnoreCase(uri.getScheme())) {
                new MessageDialog(this, getString(StringIds.fileclose),
                        AppUtils.toStyledText(getString(StringIds.islast).replace("{0}", "")), getString(StringIds.closefile2),
                        getString(StringIds.findnext)) {
                    @Override
                    public void onNegative() {
                        if (dismissed) {
                            final Intent intent = new Intent(TextRecycleViewActivity.this, MainActivity.class);
                            intent.putExtra("launcher-file", uri.getPath());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            TextRecycleViewActivity.this.startActivity(intent);
                        }
                        nextFileBusy = false;
                    }

                    @Override
                    public void onPositive() {
                        finishWithFile(uri, true, false);
                        nextFileBusy = false;
                    }
                }.showDialog();
            } else {
                if (MainActivity.endAction == -2) {
                    currentLine = 0;
                    bottomMarginEnabled = 0;
                    finishWithFile(uri, false, false);
                } else {
                    finishWithFile(uri, true, false);
                }
            }
            return;
        }
        // Opened from the main screen with autonext 2 or 6: return at once and let the caller
        // carry speech or the slideshow into the next file.
        boolean fileSwitchKeep = !this.fromLauncher && nextMode > 0
                && ((TextViewView.counter == 2) || (TextViewView.counter == 6));
        if (fileSwitchKeep) {
            finishWithFile(uri, true, true);
            return;
        }
        // The delete/close dialogs get their extra exit option when any of bits 0x08, 0x40, 0x200
        // or 0x1000 of askFlags is set.
        boolean showExitDialog = (MainActivity.askFlags & (0x40 | 0x200 | 0x1000 | 0x08)) != 0;
        if (MainActivity.endAction > 0 && !fromLauncher && "file".equalsIgnoreCase(uri.getScheme())) {
            final String path = uri.getPath();
            final File file = new File(path);
            // The next-episode option appears for archives, or for chaptered books with
            // chapterMode below 4.
            boolean showNextEpisode = document.getPosition() == 4
                    || (isChaptered && (chapterMode < 4));
            CharSequence option = MainActivity.endAction > 1 && showNextEpisode
                    ? AppUtils.toStyledText(getString(StringIds.islast).replace("{0}", getString(StringIds.chapterstart_desc))) : null;
            FileDeleteDialog dialog = new FileActionCallback(this, this, file, option, showExitDialog, uri, showNextEpisode, nextMode);
            // buttonMode: 0 without the option, 1 when bit 0x20 of viewFlags is set, otherwise 2.
            int buttonMode = showNextEpisode ? ((MainActivity.viewFlags & 0x20) != 0 ? 1 : 2) : 0;
            if (nextMode == 1) {
                String text = showNextEpisode ? getString(StringIds.tts) : getString(StringIds.afterrewind).replace("{0}", getString(StringIds.tts));
                dialog.setCheckBoxes(text, (MainActivity.viewFlags & 0x10) != 0, buttonMode);
            } else if (nextMode != 2) {
                if (showNextEpisode) {
                    dialog.setCheckBoxes(null, false, buttonMode);
                }
            } else {
                String text = showNextEpisode ? getString(StringIds.slide) : getString(StringIds.afterrewind).replace("{0}", getString(StringIds.slide));
                dialog.setCheckBoxes(text, (MainActivity.viewFlags & 0x10) != 0, buttonMode);
            }
            dialog.showDialog();
            return;
        }
        // Keyboard mode uses the alternative close and setup labels.
        int finishButton = MainActivity.keyboardMode > 0 ? StringIds.closefile2 : StringIds.closefile;
        int setupButton = MainActivity.keyboardMode > 0 ? StringIds.setup2 : StringIds.setup;
        new MessageDialog(this, getString(StringIds.fileclose),
                AppUtils.toStyledText(getString(StringIds.islast).replace("{0}", "")),
                getString(finishButton), false, true, false, getString(setupButton), showExitDialog) {
            @Override
            public void onNegative() {
                if (dismissed) {
                    FileDeleteDialog.showDeleteOptions(TextRecycleViewActivity.this, false);
                }
                nextFileBusy = false;
            }

            @Override
            public void onPositive() {
                finishWithFile(uri, true, false);
                nextFileBusy = false;
            }
        }.showDialog();
    }

    /**
     * Returns 1 when the current page is the only visible page, 2 when it is one of
     * several visible pages, and 0 when it is not visible.
     */
    int getPageStatus() {
        // With nothing laid out, the finders return -1 and the page can only match if currentPage
        // is -1.
        int[] visible = visiblePositions();
        if (visible.length == 1 && visible[0] == currentPage) {
            return 1;
        }
        for (int page : visible) {
            if (page == currentPage) {
                return 2;
            }
        }
        return 0;
    }
    static boolean popupShown;
    static SpeechEngine ttsEngine;
    int marginLeft;
    int marginTop;
    int marginRight;
    int marginBottom;
    private int restoreLine;
    boolean isEmpty;
    int anchorLine;
    boolean twoColumn;
    boolean continuousMode;
    boolean italicText;
    int reloadOffset;
    boolean loadOk;
    boolean showEpubGuide;
    long openTime;
    boolean forceFullWidth;
    boolean rewindGuidePending;
    int sleepTimeout;
    int docFormat;
    int fontType;
    int indentSize;
    View statusBar;
    int paragraphSpacing;
    View menuPanel;
    int screenWidth;
    int displayedPage;
    View backgroundView;
    int screenHeight;
    boolean guideShown;
    String pendingSpeech;
    boolean destroyed;
    ImageView statusIcon;
    String lastInfoText;
    boolean reverseTap;
    boolean speaking;
    TextPageAdapter adapter;
    TextFlow searchHighlight;
    boolean speechInterrupted;
    TtsSettingsController ttsController;
    boolean firstLayout;
    Handler uiHandler = new Handler();
    // 메시지 3: 다른 동작이 없을 때 TTS 위치 갱신
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TextRecycleViewActivity activity = TextRecycleViewActivity.this;
            if (!activity.destroyed && msg != null && msg.what == 3 && activity.pendingAction == 0) {
                activity.onTtsTimer();
            }
        }
    };
    /**
     * Redraws the visible pages with the selection; continueSpeaking runs it in the background
     * when the spoken page has moved.
     */
    private final Runnable pageSyncTask;
    /**
     * Page and request noted from a page change, consumed and reset to -1 on every
     * continueSpeaking.
     */
    private int lastPageNumber;

    // TTS 위치 갱신
    void onTtsTimer() {
        if (sSpeechEngine == null) {
            return;
        }
        TtsSettingsController.pauseCause = 0;
        isOptionsOpen = true;
        optionsBusy = false;
        MyView2.Selection sel = selection;
        int line = sel.endLine;
        int first = currentLine;
        // 읽는 줄이 현재 페이지 범위를 벗어나면 페이지 전환
        if (line < first || line >= first + pageLength) {
            // Example: endLine 47, currentLine 20, pageLength 20: 47 >= 40, so the page becomes 2
            // and reading restarts at the old end character.
            sel.startLine = line;
            currentLine = line;
            sel.startChar = sel.endChar;
            scrollToPosition(currentPage = line / pageLength);
        }
        if (sSpeechEngine.isSpeaking()) {
            return;
        }
        // 읽을 문장이 없으면 다음 문장을 읽는다
        if (bookAuthor == null) {
            continueSpeaking();
        }
    }

    // 사용자 지정 폰트 파일 적용
    void applyCustomFont(String fontPath) {
        customFontPath = fontPath;
        // fontType 2 when bit 0x1000000 of textOptionFlags is set, else 0.
        if ((MainActivity.textOptionFlags & 0x1000000) != 0) {
            fontType = 2;
        } else {
            fontType = 0;
        }
        try {
            ReaderView.boldTypeface3 = fontPath.length() > 0 ? Typeface.createFromFile(customFontPath) : TextViewView.resolveFont(this);
        } catch (Exception e) {
            Toast.makeText(this, StringIds.fontloadfail, Toast.LENGTH_SHORT).show();
            ReaderView.boldTypeface3 = TextViewView.resolveFont(this);
        }
        if (textPaint.getTypeface() != ReaderView.boldTypeface3) {
            // 내장 폰트 선택 해제
            ReaderView.lastEmbedFont = null;
            applyTextStyle(ReaderView.boldTypeface3, textPaint.getTextSize(), lineSpacing, textPaint.getTextScaleX(), true);
        }
        TextViewView.saveFontPref(this, "custom" + customFontPath);
    }

    // 활성화된 폰트가 내장 폰트 목록에 포함되는지 확인
    boolean hasEmbedFont() {
        return ReaderView.embedFonts.containsValue(textPaint.getTypeface());
    }

    // 다음페이지를 즉시 읽을 지 여부를 결정한다.
    void tickAutoPage() {
        if (progressBar == null) return;
        if (!autoScroll) return;
        hasPendingUpdate = true;
        int delay = (int) (lastLoadTime - System.currentTimeMillis());
        if (delay <= 0) {
            // Cleared before turning, so a tick that arrives before startProgressBar sets it again
            // does nothing.
            autoScroll = false;
            if (displayedPage + 1 < pageCount) {
                lastPageIndex = ++displayedPage;
                // The third argument is true unless bit 24 of slideOptions (page animation off) is set.
                scrollToLineWithOffset(displayedPage, false, (MainActivity.slideMode & 0x1000000) == 0);
                startProgressBar();
            } else {
                hideSlideMessage();
                goToNextFile();
            }
        } else {
            // Example: 4,500 ms left gives progress 45 on a bar counting tenths of a second.
            progressBar.setProgress(delay / 100);
        }
    }

    // 내장 폰트를 이름으로 선택 적용한다.
    void applyEmbedFont(String fontName) {
        fontType = 1;
        reloadOffset = 0;
        if (!hasEmbedFont()) {
            ReaderView.lastEmbedFont = fontName;
            applyTextStyle((Typeface) ReaderView.embedFonts.get(fontName), textPaint.getTextSize(), lineSpacing,
                    textPaint.getTextScaleX(), true);
        }
    }

    // TTS 진행 후 다음 문장 읽기
    void continueSpeaking() {
        if (!isOptionsOpen) return;

        BookSource doc = document;
        if (doc == null) {
            stopTtsAndUpdateUi();
            return;
        }

        // An image page has nothing to speak: the step is retried every second.
        if (doc.getLineCount() == 1 && docFormat < 4) {
            final TextRecycleViewActivity self = this;
            messageHandler.postDelayed(() -> self.continueSpeaking(), 1000L);
            return;
        }

        MyView2.Selection sel = selection;
        int line = sel.startLine;
        // 음성 재생 정지 여부.
        if (line < 0) return;

        int page = currentPage = sel.pendingFlag;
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

        // On the last line with the start at or past its end, the text is used up.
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

        // hasBanner marks speech running and isFavorite clears the "starting" mark set by
        // startTtsFrom.
        hasBanner = true;
        isFavorite = false;
        final int pageNo = lastPageNumber;
        if (pageNo >= 0) {
            final int reqPage = lastRequestedPage;
            if (reqPage >= 0) {
                if (continuousMode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetPageView(pageNo);
                            scrollToLineWithOffset(reqPage, false, false);
                        }
                    });
                } else if (pageNo != selection.pendingFlag) {
                    AppUtils.runInBackground(pageSyncTask, this);
                }
            }
        }
        lastRequestedPage = -1;
        lastPageNumber = -1;

        String text = readNextText();
        // Nothing left within 10 pages: go to the selection's page and try again in half a second,
        // or move to the next file from the last page.
        if (text == null) {
            if (currentPage + 1 >= pageCount) {
                goToNextFile();
            } else {
                scrollToLineWithOffset(selection.pendingFlag, false, false);
                final TextRecycleViewActivity self = this;
                messageHandler.postDelayed(() -> self.continueSpeaking(), 500L);
            }
            return;
        }

        // The text being spoken; onTtsTimer reads a null here as "nothing pending".
        bookAuthor = text;

        // MyView2.speakNext is reached only when continuous mode is off and sleepTimerMs is
        // non-zero; continuous mode only brings the position into view here.
        if (continuousMode) {
            restorePosition();
        } else if (hasBanner && sleepTimerMs != 0) {
            if (recyclerView.isAttachedToWindow()) {
                restorePosition();
            }
            int current = selection.pendingFlag;
            if (current >= 0) {
                currentLine = current * pageLength;
            }
            // 취침 타이머가 지나면 종료
            if (sleepTimerMs > 0 && startTime > 0L && SystemClock.uptimeMillis() - startTime > sleepTimerMs) {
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
        // Sleeps delayMs on the calling thread before polling.
        try {
            Thread.sleep(delayMs);
        } catch (Exception e) {
        }

        // Runs off the UI thread. It polls autoPlay2 (window focus) every 100 ms, at most 30 times
        // (about 3 s after the initial delay). It gives up early when an update is pending, the
        // activity is destroyed, or auto scroll is off. Without focus, the slideshow is not set
        // up.
        int retry = 0;
        while (retry < 30 && !hasPendingUpdate && !destroyed && autoScrollEnabled) {
            if (!autoPlay2) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                retry++;
                continue;
            }
            // The lock covers only posting the task. setupSlideshow runs later on the UI thread,
            // outside it.
            synchronized (this) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupSlideshow();
                    }
                });
            }
            break;
        }
    }

    // 전각 모드 여부
    boolean isFullWidthMode() {
        // Full-width when bits 16 to 23 of statusBarFlags equal 2 (0x20000 = 131072), or when
        // forced.
        return (MainActivity.statusBarFlags & 0xff0000) == 131072 || forceFullWidth;
    }

    // 검색 작업 실행. ==========================================================
    int searchFrom(String QUERY, boolean forward, int startLine) {
        TextFlow highlight = searchHighlight;
        if (highlight != null) { // 기존 검색 결과 초기화
            highlight.searchAll(null, 0, (MainActivity.optionFlags & 0x80000) != 0, null);
            searchHighlight = null;
        }

        MyView2.Selection sel = selection;
        int start = sel.prevStartLine;
        if (start < 0) { // 초기값
            if (startLine < 0) {
                if (forward) {
                    startLine = currentLine;
                } else {
                    // Backward from the current page's last line. Example: currentLine 40,
                    // pageLength 20, 55 lines: min(55, 60) - 1 = 54.
                    startLine = Math.min(textModel.getIndexCount(), currentLine + pageLength) - 1;
                }
            }
        } else if (forward) { // 이전 검색 결과 다음 위치부터
            int end = sel.prevEndLine;
            if (findInLine(true, end, sel.prevEndChar, QUERY)) {
                scrollToCurrentPage();
                return computeLineY(end);
            }
            startLine = end + 1;
        } else {
            if (findInLine(false, start, sel.prevStartChar, QUERY)) {
                scrollToCurrentPage();
                return computeLineY(start);
            }
            startLine = start - 1;
        }

        // 전진(start부터 ~ 끝까지 검색)
        if (forward) {
            for (; startLine < textModel.getIndexCount(); startLine++) {
                if (findInLine(true, startLine, 0, QUERY)) {
                    scrollToCurrentPage();
                    return computeLineY(startLine);
                }
            }
        } else {
            for (; startLine >= 0; startLine--) { // 후진(start부터 ~ 처음까지 검색)
                // Going backward, each earlier line is searched whole (-1).
                if (findInLine(false, startLine, -1, QUERY)) {
                    scrollToCurrentPage();
                    return computeLineY(startLine);
                }
            }
        }

        return -1;
    }

    // 시작시 안내 대화상자
    void showStartupDialogs() {
        // 시작 이미지뷰어 ====================================================================
        if (document.getPosition() == 4 && !fromLauncher) {
            // Content kinds come from the archive; odd counts above 1 with bit 0x10000000 of
            // viewerFlags clear offer the text or EPUB choice. The label is text+EPUB for 7, EPUB
            // for 5 and text otherwise.
            int count = ((ArchiveDocument) document).getContentKinds();
            if (count > 1 && count % 2 == 1 && (MainActivity.viewerFlags & 0x10000000) == 0 && !isEmbedded) {
                guideShown = true;
                String msg = count == 7 ? getString(StringIds.text) + "+EPUB" :
                        count == 5 ? "EPUB" : getString(StringIds.text);
                new MessageDialog(this, getString(StringIds.guide),
                        getString(StringIds.launchasimage2), getString(StringIds.all), msg) {
                    @Override
                    public void onNegative() {
                        if (dismissed) {
                            // The negative choice clears the remembered bit and returns the file
                            // to the caller for the image viewer.
                            MainActivity.viewerFlags &= 0xefffffff;
                            MainActivity.saveSettings(TextRecycleViewActivity.this);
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
                        MainActivity.viewerFlags |= 0x10000000;
                        MainActivity.saveSettings(TextRecycleViewActivity.this);
                        Intent intent = new Intent();
                        String path;
                        if (TextRecycleViewActivity.this.document.getPosition() == 16) {
                            TextRecycleViewActivity activity = TextRecycleViewActivity.this;
                            // Position 16 is an entry inside an archive: the archive's own path is
                            // handed back to be reopened as a whole.
                            path = ArchiveDocument.getArchivePath(activity, activity.document.getUri().getPath());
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
            if (docFormat < 4 && fontType == 0 && ReaderView.embedFonts.size() > 0 && document.getLineCount() == 2 && !hasEmbedFont()) {
                guideShown = true;
                askEmbeddedFont();
            } else if ((MainActivity.viewMode & 1) > 0 && (
                    (MainActivity.viewMode & 0x10) == 0 || (MainActivity.viewMode & 0x10) > 0 && BrightnessDialogBase.shouldShowAd())) {
                guideShown = true;
                showOptionDialog();
            } else if (!isEmbedded && !fromMain && (MainActivity.viewMode & 2) > 0) {
                guideShown = true;
                showOrientationDialog();
            } else if (rewindGuidePending) {
                rewindGuidePending = false;
                showRewindGuide();
            } else if (showEpubGuide) {
                guideShown = true;
                showEpubGuide = false;
                MainActivity.stateFlags |= 0x100000;
                MainActivity.saveSettings(this);
                new MessageDialog(this, getString(StringIds.guide), AppUtils.styleSubtitle(getString(StringIds.epubguide2)), getString(StringIds.showsetting)) {
                    @Override
                    public void onPositive() {
                        Intent intent = new Intent(TextRecycleViewActivity.this, PrefActivity.class);
                        intent.putExtra("popup", "dorvitra_textopt");
                        intent.setFlags(0x04010000);
                        TextRecycleViewActivity.this.startActivity(intent);
                    }
                }.showDialog();
            } else if (pageCountHint > 20 && (MainActivity.stateFlags & 0x10000000) == 0 && (!isEpub || document.getLineCount() == 2)) {
                guideShown = true;
                if (isRestoring) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pageCountHint > 20) {
                                showGuideDialog();
                            }
                        }
                    }, 2000L);
                } else {
                    showGuideDialog();
                }
            } else if (!popupShown && !MainActivity.noticeShown && !this.autoScrollEnabled && !isOptionsOpen) {
                guideShown = MainActivity.noticeShown = AppUtils.showRatingIfNeeded(this);
            }
        }

        // 안내가 떴으면 TTS와 슬라이드쇼를 멈춘다
        if (isOptionsOpen && guideShown) {
            isOptionsOpen = false;
            TextViewView.counter = 0;
            ReaderView.stopTtsEngine();
        }

        if (autoScrollEnabled && guideShown) {
            autoScrollEnabled = false;
            TextViewView.counter = 0;
            hideSlideMessage();
        }
    }

    // 기본 세리프 폰트 적용
    void useDefaultFont() {
        customFontPath = "";
        fontType = (MainActivity.textOptionFlags & 0x1000000) != 0 ? 2 : 0;
        if (textPaint.getTypeface() != ReaderView.serifTypeface) {
            ReaderView.lastEmbedFont = null;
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
        backgroundView.setBackground(background);
        statusBar.setBackgroundColor(0);
        recyclerView.setBackgroundColor(0);
    }

    // 메인 스레드에서는 백그라운드로 다시 읽는다
    void relayout() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            final TextRecycleViewActivity self = this;
            AppUtils.runInBackground(() -> self.reloadText(), this);
        } else {
            loadText(reloadOffset, null, null, false);
        }
    }

    /**
     * Fake bold goes on the paint every time, but the text is laid out again only when the style
     * really changed and refresh is set.
     */
    void setBoldStyle(boolean bold, boolean refresh) {
        textPaint.setFakeBoldText(bold);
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
            synchronized (textModel) {
                loadState = 1;
                // Documents that are not paged text and not format 4 or above get a single page
                // and no layout.
                if (document.getLineCount() != 2 && docFormat < 4) {
                    textModel.clearCaches();
                    loadOk = true;
                    loadError = 0;
                    pageCount = 1;
                    currentPage = 0;
                } else {
                    // keepModel skips clearing and rendering and only recomputes the geometry and
                    // position on the existing model.
                    if (!keepModel) {
                        textModel.clearCaches();
                        loadOk = renderPage(textModel);
                    }
                    if (!loadOk) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoadError();
                            }
                        });
                        if (isOptionsOpen) {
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
                    if (anchor != null) {
                        int[] found = {-1, -1};
                        ((BookPageSource) document).findAnchor(anchor, found);
                        int line = found[0];
                        if (line >= 0) {
                            anchorLine = line;
                            // The page comes from the anchor's character offset (found[1]) in the
                            // current paragraph; the anchor's line is kept in anchorLine.
                            page[0] = pageOfCharOffset(found[1]);
                        }
                    } else if (position < 0) {
                        // A negative position restores restoreLine and recomputes the paragraph
                        // and offset from it.
                        currentLine = restoreLine;
                        computeCharOffset();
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
                        showLoadError();
                        if (isOptionsOpen) {
                            stopTtsPlayback();
                            reopenAt(true, false);
                        }
                    }
                });
            } else {
                if (isOptionsOpen) {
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
                        showLoadError();
                        if (isOptionsOpen) {
                            stopTtsPlayback();
                            reopenAt(true, false);
                        }
                    }
                });
            } else {
                if (isOptionsOpen) {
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
                        AppUtils.showSendErrorDialog(TextRecycleViewActivity.this, AppUtils.stackTraceToString(error), StringIds.errormail_title);
                        showLoadError();
                        if (isOptionsOpen) {
                            stopTtsPlayback();
                            reopenAt(true, false);
                        }
                    }
                });
            } else {
                if (isOptionsOpen) {
                    stopTtsAndUpdateUi();
                }
                finish();
            }
            return;
        }
        if (continuousMode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter = new TextPageAdapter();
                    recyclerView.setAdapter(adapter);
                    // displayedPage follows the new page so the slideshow goes on from there.
                    layoutManager.scrollToPositionWithOffset(displayedPage = page[0], 0);
                }
            });
        } else {
            jumpToPage(currentLine);
        }
    }

    /**
     * Refreshes the header: the info text chosen by the low byte of statusBarFlags and the title.
     * The title is "name#title" for archive entries (position 16) below format 4, the title alone
     * for archives (position 4) and the name otherwise. A pending preview is drawn once here. Runs
     * every 100 ms from tickRunnable.
     */
    void updateHeaderText() {
        // 상태줄 텍스트 변경 처리
        if (infoText == null || titleView == null || statusIcon == null || document == null) return;

        String txt;
        // The low byte of statusBarFlags selects the info text: 1 or 8 show the clock, 2 or 16
        // show memory use, 0 shows nothing, and other values show blank.
        int style = MainActivity.statusBarFlags & 0xff;
        if (style == 1 || style == 8) {
            currentDate.setTime(System.currentTimeMillis());
            if (dateFormat == null) dateFormat = AppUtils.getTimeFormat();
            txt = dateFormat.format(currentDate);
        } else if (style == 2 || style == 16) {
            String usage = ImageViewView.elapsedText(this);
            if (usage == null) {
                txt = getString(StringIds.below1m);
            } else {
                txt = usage + " " + getString(StringIds.using);
            }
        } else {
            if (style == 0) {
                return;
            }
            txt = "";
        }

        // The view is set only when the text changed, which keeps the 100 ms tick cheap.
        if (!txt.equals(lastInfoText)) {
            lastInfoText = txt;
            infoText.setText(txt);
        }

        String title;
        if (document.getPosition() == 16) {
            title = docFormat < 4 ? document.getName() + "#" + document.getTitle() : document.getName();
        } else if (document.getPosition() == 4) {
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
        int last = Math.min((page + 1) * lines, textModel.getIndexCount()) - 1;
        int letters = 0;
        int others = 0;
        for (int line = page * lines; line <= last; line++) {
            String text = textModel.getLineText(line);
            if (text == null) {
                continue;
            }
            if (AppUtils.trimmedLength(text) != 0) {
                int index = 0;
                for (char ch : text.toCharArray()) {
                    if (index == 0 && ch == BookPageSource.MARK_CHAR) {
                        break;
                    }
                    if (ch > '/') {
                        letters++;
                    } else {
                        others++;
                    }
                    index++;
                }
                continue;
            }
            others++;
        }
        return letters + others / 4;
    }

    /**
     * In chapter-per-page books (format 4 and up) the book's chapter index follows the page of the
     * given line.
     */
    void setFragment(int line) {
        if (isEpub && docFormat >= 4) {
            ((BookPageSource) document).setChapterIndex(textModel.pageForOffset(line));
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
        // Example: pages 3 and 4 partly visible and none whole: 4 is returned; a single partly
        // visible page 3 gives 3.
        return layoutManager.findLastVisibleItemPosition() - first > 0 ? first + 1 : first;
    }

    /**
     * Applies the low byte of statusBarFlags: 0 hides the bar; 4 hides the info text but shows the
     * title; 1 to 3 show the info text with the title invisible (its space kept); higher values
     * show both.
     */
    void updateStatusBarVisibility() {
        int style = MainActivity.statusBarFlags & 0xff;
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

    /**
     * Positions from first to last visible. With nothing laid out both finders return -1, which
     * gives the one-element array {-1}.
     */
    int[] visiblePositions() {
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        int[] positions = new int[last - first + 1];
        for (int i = first; i <= last; i++) {
            positions[i - first] = i;
        }
        return positions;
    }

    /**
     * Italic is drawn as a skew of -0.25 on the paint; refresh lays the text out again.
     */
    void setItalicStyle(boolean italic, boolean refresh) {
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
        if (refresh) {
            relayout();
        }
    }

    /**
     * Example: page index 3 of 10 gives (3 + 1) * 100 / 10 = 40; no pages gives 0.
     */
    int progressPercent() {
        int pages = pageCount;
        if (pages == 0) {
            return 0;
        }
        return (currentPage + 1) * 100 / pages;
    }
	
	boolean boldEnabled;
	boolean allChapters;
	boolean boldEnabled2;
	boolean hasBanner;
	boolean closeAfterRead;
	boolean removeMissingFile;
	boolean isShowChapter;
	boolean hasAutoSaveEnabled;
	boolean hasTableOfContents;
	boolean isSwipeEnabled;
	boolean showGuidePending;
	boolean isSwipe;
	boolean needResizeType1;
	boolean needsRefresh;
	boolean modified;
	boolean isProgressBar;
	boolean needResizeType2;
	boolean postResizeNeeded;
	
	AudioManager.OnAudioFocusChangeListener afChangeListener;
	
	boolean fromLauncher, fromMain;
	int lastVisibleLine, selectEndLine, selectEndChar;
	
	/**
	 * fontSize holds the horizontal margin in pixels and bottomBarHeight the vertical one (see
	 * applyPreferences and savePreferences).
	 */
	int fontSize, bottomBarHeight, chapterIndex, currentPosition, chapterLine, lastPageIndex, loadMode, openMode, bgColor, markMode, horizontalPadding, verticalPadding;
	
	long lastTime, startTime;
	
	Integer pendingValue;
	
	Runnable afterSpeakAction;
	
	ImageView imageView;
	
	View topBar, bottomBar, bottomBar2, bottomBar3, bottomView, contentView2;
	
	/**
	 * closeResult: -2 moving to the next file, -1 set by onSaveInstanceState, 0 or 1 from
	 * onPause's history record, 2 when the lock screen took over in onResume.
	 */
	int viewMode, endLine, closeResult, lineHeight, pendingAction, adapterMode, bitmapHeight, scrollStep2;
	
	TextView titleView, titleView2, infoText;
	
	boolean hasBattery;
	
	boolean isLocked, isLocked2;
	
	boolean whiteTheme, loadIndex;
	
	/**
	 * Message 3 here runs runPendingAction, which shows a selection readSentence left pending,
	 * when pendingAction2 is 0.
	 */
	final Handler nonUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(!destroyed && msg != null) {
				if(msg.what == 3) {
					if(pendingAction2 == 0) runPendingAction();
				}
			}
		}
	};
	
	float[] hsv2 = new float[3];
	
	private int pendingJumpIndex;
	
	private final StringBuilder textBuilder;
	
	// Keep-alive duration for TTS in milliseconds, -1 until the end
	int bottomMarginEnabled, columnCount, pageLength;
	
	/**
	 * Large screens get wider side padding on the header: 30 dp in landscape, 15 dp in portrait.
	 */
	void setHorizontalPadding(int width, int height) {
		if(AppUtils.isLargeScreen()) {
			float dp = width > height ? 30 : 15;

			topBar.setPadding(AppUtils.dpToPx(this, dp), topBar.getPaddingTop(), AppUtils.dpToPx(this, dp), topBar.getPaddingBottom());
		}
	}
	
	/**
	 * Maps the saved font name to a face. A custom font is loaded once into
	 * ReaderView.boldTypeface3, and the name loadCustomFont returns is kept in bookTitle for
	 * savePreferences.
	 */
	Typeface getTypeface() {		
		String fontName = ReaderView.getFontName(this);
		if(fontName.startsWith("custom")) {
			if(ReaderView.boldTypeface3 == null) {
				bookTitle = ReaderView.loadCustomFont(this, fontName);
			}

			return ReaderView.boldTypeface3;
		} else {
			if("serif".equals(fontName)) return ReaderView.getSerifFont();
			else if("sans-serif".equals(fontName)) return ReaderView.getSanserifFont();
			else if("mono".equals(fontName)) return ReaderView.getMonoFont();
			else if("pen".equals(fontName)) return ReaderView.getMonoTypeface(this);
			else if("hui".equals(fontName)) return ReaderView.getSerifTypeface(this);
			else return TextViewView.resolveFont(this);
		}
	}
	
	/**
	 * Turns the text shadow on or off. The offset and blur grow with the text size: size * 3/4 /
	 * baseTextSize. Example: 32 px at density 2 gives 32 * 0.75 / 16 = 1.5. Black text gets a dark
	 * grey shadow so it still shows. postInvalidate redraws the visible pages.
	 */
	void setShadowStyle(boolean visible, float sizePx, boolean postInvalidate) {
		if(visible) {
			float size = sizePx < 0 ? textPaint.getTextSize() : sizePx;
			float r = size * 3 / 4 / ReaderView.baseTextSize;
			int color = textPaint.getColor() == Color.BLACK ? 0xff202020 : Color.BLACK;
			
			textPaint.setShadowLayer(r, r, r, color);
			
		}else textPaint.setShadowLayer(0, 0, 0, 0);
		
		hasTtsVoice = visible;
		
		if(postInvalidate) refreshVisibleLines(selection);
	}
	
	// "chapter:line", or "-1:line" when the whole book is one unit
	String getChapterPosition() {
		// Only load state 3 with a loaded text model reports a real position. Everything else is
		// "0:0".
		if(textModel != null && loadState == 3) {
			// With allChapters the paragraph part is -1.
			if(allChapters) return "-1:" + charCount;
			else return currentChapter2 + ":" + charCount;
		}
		
		return "0:0";
	}
	
	void setHasBattery(boolean value, boolean postInvalidate) {
		hasBattery = value;
		
		if(postInvalidate) refreshVisibleLines(selection);
	}
	
	/**
	 * Vertical margin in dp for the settings screen, with "+" when positive. Example: 20 px at
	 * density 2 gives "+10".
	 */
	String getPaddingValue() {
		int v = (int)(bottomBarHeight/density);
		
		if(v > 0) return "+" + v;
		else return "" + v;
	}
	
	void scrollToPosition(int pos) {
		scrollToLineWithOffset(pos, false, false);
	}
	
	// dark text on bright backgrounds unless the hue is a saturated blue/violet
	int getHighlightColor() {
		// hsv2 is the page colour in HSV, kept current by applyPreferences and the colour setters.
		float[] hsv = hsv2;
		if(hsv[2] > 0.6F) {
			float hue = hsv[0];
			// Example: value 0.9 and hue 40 give dark grey; value 0.9, hue 240 and saturation 0.8
			// fall through to 0xffffd387.
			if(hue < 200 || hue > 280 || hsv[1] < 0.4F) return 0xff333333;
		}
		
		return 0xffffd387;
	}
	
	void scrollToLineThen(int line, Runnable afterScroll) {
		// The search's last hit is dropped only when moving off the current page (the hit's page
		// after a search), so the search goes on from the hit on its own page.
		if(currentPage != line) {
			selection.prevEndChar = -1;
			selection.prevStartChar = -1;
			selection.prevEndLine = -1;
			selection.prevStartLine = -1;
		}
		afterScrollAction = afterScroll;
		layoutManager.scrollToPositionWithOffset(line, 0);
		// A list that already starts at the line keeps its first page, so onScrolled would not run
		// the action. It is posted, so it runs after the caller is done.
		if(afterScroll != null && layoutManager.findFirstVisibleItemPosition() == line) {
			afterScrollAction = null;
			uiHandler.post(afterScroll);
		}
	}
	
	// tab separated history record of the open document
	String getHistoryEntry() {
		BookSource source = document;
		if(source != null) {
			Uri uri = source.getUri();
			String position = getChapterPosition();
			
			if(uri != null) {
				String path;
				if("file".equals(uri.getScheme())) {
					path = uri.getPath();
					if(!new File(path).exists()) {
						if(!ArchiveLoader.isLocalPath(this, path)) return null;
						
						if(removeMissingFile) {
							MainActivity.removeBookmarks(getSharedPreferences("guelga-pref", 0), path, false);
							return null;
						}
					}
				} else path = uri.toString();
				
				markLine(lastVisibleLine);
				
				String info = document.getTitle();
				
				if(document.getLineCount() == 1) {
					// Single image page: progress is formatted against a fixed 100.
					String entry = path + "\t" + position + "\t-\t" + TextViewView.formatPercent(document, 100) + "\t" + info + "\t-";
					
					if(!hasTableOfContents) return entry + "\t0";
					else return entry + "\t" + reopenMode;
				}
				
				// Progress is 0 when adapterMode is 0. Otherwise it is measured against
				// progressPercent(); the type 1 branch above measures against a fixed 100 instead.
				String progress = String.valueOf(adapterMode == 0 ? (Object) Integer.valueOf(0) : (Object) TextViewView.formatPercent(document, progressPercent()));
				
				String head;
				if(document.getIndex() == 1) head = path + "\t" + position + "\t" + document.getCharset() + "\t" + progress;
				else head = path + "\t" + position + "\t-\t" + progress;
				
				if(info == null) return head + "\t-\t-\t0";
				
				if(!hasTableOfContents) return head + "\t" + info + "\t-\t0";
				
				String entry;
				// The sixth field: the custom font's path, "2" for markMode 2, "-" otherwise.
				if(usesCustomFont() && ReaderView.currentFilePath != null) entry = head + "\t" + info + "\t" + ReaderView.currentFilePath;
				else if(markMode != 2) entry = head + "\t" + info + "\t-";
				else entry = head + "\t" + info + "\t2";
				
				return entry + "\t" + reopenMode;
			}
		}
		
		return null;
	}
	
	/**
	 * Leaving the current page drops the last search hit; center puts the page's middle at the top
	 * of the list, smooth animates, and the default jumps with the page's top at the top.
	 */
	void scrollToLineWithOffset(int line, boolean center, boolean smooth) {
		if(currentPage != line) {
			selection.prevEndChar = -1;
			selection.prevStartChar = -1;
			selection.prevEndLine = -1;
			selection.prevStartLine = -1;
		}
		if(center) layoutManager.scrollToPositionWithOffset(line, -bitmapHeight/2);
		else if(smooth) layoutManager.smoothScrollToPosition(recyclerView, null, line);
		else layoutManager.scrollToPositionWithOffset(line, 0);
	}
	
	/**
	 * Text size in steps of ReaderView.columnCount (2 dp), written with one decimal. Example at
	 * density 2 (step 4): 36 px gives "+9" and 38 px gives "+9.5".
	 */
	String getFontSizeValue() {
		int v = (int)textPaint.getTextSize();
		
		int v2 = v/ReaderView.columnCount;
		int v3 = v%ReaderView.columnCount;
		
		if(v3 > 0) return "+" + v2 + "." + (10*v3)/ReaderView.columnCount;
		else return "+" + v2;
	}
	
	/**
	 * The "next page shown" guide; either answer stores bit 0x10000000 of stateFlags when
	 * isDoNotShowAgain() returns false, and the positive one opens the font setup at the line.
	 */
	void showGuideDialog() {
		new MessageDialog(this, getString(StringIds.guide), getString(StringIds.nextpageshown), getString(StringIds.showsetting), false, true, true, null, false) {
			@Override
			public void onPositive() {
				if(!isDoNotShowAgain()) {
					MainActivity.stateFlags |= 0x10000000;
					MainActivity.saveSettings(TextRecycleViewActivity.this);
				}

				TextRecycleViewActivity.this.openFontSetup(true);
			}

			@Override
			public void onNegative() {
				if(dismissed && !isDoNotShowAgain()) {
					MainActivity.stateFlags |= 0x10000000;
					MainActivity.saveSettings(TextRecycleViewActivity.this);
				}
			}
		}.showDialog();
	}
	
	/**
	 * Logs the opened file's format, extension, source and size range to Firebase Analytics as
	 * SELECT_CONTENT, tagged by where the open came from; errors are ignored so logging never
	 * stops the opening.
	 */
	void logSelectContent(BookSource di) {
		try {
			Bundle bundle = new Bundle();
			String category2 = AppUtils.getExtension(di.getName());
			
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, BrowserUtils.getFormatCode(category2));
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY2, category2);
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY3, AppUtils.describeUriSource(di.getUri(), this));
			bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, AppUtils.formatSizeRange(di.size2()));
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, fromLauncher ? "TV-LA" : "TV-MA");

			FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Example: a text scale of 1.1 gives "110%".
	 */
	String getCharWidthScale() {
		return "" + Math.round(textPaint.getTextScaleX()*100) + "%";
	}
	
	/**
	 * The display option dialog. Cancelling and choosing a preset both store its show-again box in
	 * bit 0x10 of viewMode and go on to the next guide: rewind guide, next-page guide, document
	 * tip or rating prompt.
	 */
	void showOptionDialog() {
		new BrightnessDialogBase(this) {
			@Override
			public void onCancelled() {
				MainActivity.viewMode = isShowAgainChecked() ? MainActivity.viewMode | 0x10 : MainActivity.viewMode & ~0x10;
				MainActivity.saveSettings(TextRecycleViewActivity.this);
				
				TextRecycleViewActivity activity = TextRecycleViewActivity.this;
				boolean locked = activity.isLocked2;
				if(!locked && !activity.isLocked && (MainActivity.viewMode & 2) > 0) {
					activity.showRewindGuide();
				} else if(activity.showGuidePending) {
					activity.showGuidePending = false;
					activity.showGuideDialog();
				} else if(!locked && !activity.isLocked && (MainActivity.viewMode & 8) > 0) {
					activity.showDocumentTip(false);
				} else if(!MainActivity.noticeShown) {
					MainActivity.noticeShown = AppUtils.showRatingIfNeeded(activity);
				}
			}

			@Override
			public void selectPreset(int which) {
				super.selectPreset(which);
				MainActivity.viewMode = isShowAgainChecked() ? MainActivity.viewMode | 0x10 : MainActivity.viewMode & ~0x10;
				MainActivity.saveSettings(TextRecycleViewActivity.this);
				
				TextRecycleViewActivity activity = TextRecycleViewActivity.this;
				boolean locked = activity.isLocked2;
				if(!locked && !activity.isLocked && (MainActivity.viewMode & 2) > 0) {
					activity.showRewindGuide();
				} else if(activity.showGuidePending) {
					activity.showGuidePending = false;
					activity.showGuideDialog();
				} else if(!locked && !activity.isLocked && (MainActivity.viewMode & 8) > 0) {
					activity.showDocumentTip(false);
				} else if(!MainActivity.noticeShown) {
					MainActivity.noticeShown = AppUtils.showRatingIfNeeded(activity);
				}
			}
		}.showDialog();
	}
	
	// opens the only entry directly, otherwise lets the user choose
	boolean openSingleOrChoose(boolean choose) {
		if(ReaderView.embedFonts.size() == 1) {
			// With one embedded entry, its key is handed to openFileByPath at once.
			openFileByPath(false, (String) ReaderView.embedFonts.keySet().iterator().next());
			return true;
		}
		
		runOnUiThread(() -> showEpubOpenDialog(choose));
		return false;
	}
	
	/**
	 * Example: spacing 1.6 gives "60%".
	 */
	String getLineSpaceValue() {
		return "" + Math.round((lineSpacing2*1000 - 1000)/10) + "%";
	}
	
	/**
	 * Shows the charset dialog, but skips archive entries (position 16) unless forced.
	 */
	void showDocumentTip(boolean force) {
		BookSource source = document;
		if(source != null && (force || source.getPosition() != 16)) {
			TextViewActivity.showCharsetDialog(this, document);
		}
	}
	
	String getHPaddingValue() {
		int v = (int)(fontSize/density);
		
		if(v > 0) return "+" + v;
		else return "" + v;
	}
	
	/**
	 * The colour setup window cannot work in multi-window mode; a warning is shown instead.
	 */
	void openColorSetup() {
		if(isInMultiWindowMode()) {
			new MessageDialog(this, getString(StringIds.warning), getString(StringIds.nosupportpopup), false, false).showDialog();
			return;
		}
		
		Intent intent = new Intent(this, ColorSetupActivity3.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		intent.putExtra("width", contentView2.getWidth());
		
		startActivity(intent);
	}
	
	/**
	 * Reads the sentence that starts at (line, ch) up to the end of the text, for the ValueStore
	 * caller; selection is moved to it but applyPendingSelection is not run.
	 */
	@Override
	public String getString2(int line, int ch) {
		selection.startLine = line;
		selection.startChar = ch;
		
		return readSentence(line, ch, textModel.getIndexCount() - 1, false);
	}
	
	/**
	 * Fits the vertical margin so whole rows fill the list with equal space above and below. One
	 * more row is counted if it still fits with 14 steps to spare. The margin is half of what is
	 * left, rounded down to a multiple of columnCount. Example: height 1000, lineHeight 48,
	 * pageLength 20, step 4: 21 * 48 = 1008 is not below 944, so margin (1000 - 960) / 2 = 20.
	 * Returns true when the margin changed, which starts a reload through setViewPadding.
	 */
	boolean autoPadding() {
		int n1 = pageLength;
		
		int n2 = n1;
		if((n1+1)*lineHeight < recyclerView.getHeight() - ReaderView.columnCount*14) n2 += 1;
		
		int n3 = (recyclerView.getHeight() - lineHeight*(n2))/2;
		int n4 = n3 / ReaderView.columnCount * ReaderView.columnCount;

		boolean needSetupPadding=(bottomBarHeight !=  n4);
		if(needSetupPadding) {
			setViewPadding(n4);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Inverse of getData: start line and char, end line and char, pendingAction.
	 */
	@Override
	public void setData(int[] result) {
		selection.startLine = result[0];
		selection.startChar = result[1];
		selection.endLine = result[2];
		selection.endChar = result[3];
		pendingAction = result[4];
	}
	
	/**
	 * Switches to another part of the document (path names it for select) and reloads it. With
	 * closeAfterRead, ReopenTask reinitialises it in the background. A modified part of position 2
	 * with loadMode set is reinitialised and laid out with its fonts. Otherwise the look is saved
	 * if changed and the activity finishes. Any failure shows "no file".
	 */
	void openFileByPath(boolean reopen, String path) {
		try {
			selection.clear();
			document.select(path);
			
			if(closeAfterRead) {
				AppUtils.runInBackground(new ReopenTask(this, reopen), this);
			} else if(document.getPosition() == 2 && modified && loadMode != 0) {
				AppUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						try {
							document.init();
						} catch (Exception e) {
							return;
						}
						
						chapterIndex = 0;
						modified = false;
						
						// A true result means the font change has already started a layout, so
						// loadText is skipped.
						boolean loaded = applyFontSettings(true, usesCustomFont());
						if(!loaded) loadText(0, null, null, false);
					}
				}, this);
			} else {
				if(modified) savePreferences();
				
				finish();
			}
		} catch (Exception e) {
			runOnUiThread(() -> Toast.makeText(this, StringIds.nofile, Toast.LENGTH_SHORT).show());
		}
	}
	
	void openFontSetup(boolean showLine) {
		Intent intent = new Intent(this, FontSetupActivity3.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		intent.putExtra("width", contentView2.getWidth());
		intent.putExtra("go-line", showLine);
		
		startActivity(intent);
	}
	
	/**
	 * Five ints: start line, start char, end line, end char, pendingAction.
	 */
	@Override
	public int[] getData() {
		int[] r = new int[5];
		r[0] = selection.startLine;
		r[1] = selection.startChar;
		r[2] = selection.endLine;
		r[3] = selection.endChar;
		r[4] = pendingAction;
		
		return r;
	}
	
	void loadOutline() {
		List outline = document.getEntries();
		
		runOnUiThread(() -> showEpubOpenDialog(outline != null && outline.size() > 0));
	}
	
	/**
	 * Builds the action menu for the document kind: image pages, editable plain text, books with a
	 * table of contents, or others. The item list and the index meanings differ per kind. Any
	 * index that no branch returns from reaches openTextEditor at the end.
	 */
	void showActionMenu() {
		if(needsRefresh) {
			needsRefresh = false;
			hideSlideMessage();
		}
		
		String ext = AppUtils.getExtension(document.getName());
		boolean editable = AppUtils.isPlainTextExtension(ext) && !"met".equals(ext);
		
		Resources resources = getResources();
		Bitmap[] icons;
		String[] labels;
		
		if(document.getLineCount() == 1 && openMode < 4) {
			if(hasTableOfContents) {
				labels = new String[]{getString(StringIds.slide), getString(StringIds.epuballopen), getString(StringIds.info)};
				icons = new Bitmap[]{ResourceBitmaps.getSlideshowIcon(resources), ResourceBitmaps.getEpubResIcon(resources), ResourceBitmaps.getInfoIcon(resources)};
			} else {
				labels = new String[]{getString(StringIds.slide), getString(StringIds.info)};
				icons = new Bitmap[]{ResourceBitmaps.getSlideshowIcon(resources), ResourceBitmaps.getInfoIcon(resources)};
			}
		} else if(editable) {
			labels = new String[]{getString(StringIds.selectact1), getString(StringIds.selectact3), getString(StringIds.tts),
					getString(StringIds.slide), getString(StringIds.edittext2), getString(StringIds.info)};
			icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getTextSearchIcon(resources), ResourceBitmaps.getTtsIcon(resources), ResourceBitmaps.getSlideshowIcon(resources),
					ResourceBitmaps.getEditIcon(resources), ResourceBitmaps.getInfoIcon(resources)};
		} else if(hasTableOfContents) {
			labels = new String[]{getString(StringIds.selectact1), getString(StringIds.selectact3), getString(StringIds.tts),
					getString(StringIds.slide), getString(openMode < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),
					getString(StringIds.info)};
			icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getTextSearchIcon(resources), ResourceBitmaps.getTtsIcon(resources), ResourceBitmaps.getSlideshowIcon(resources),
					ResourceBitmaps.getEpubResIcon(resources), ResourceBitmaps.getInfoIcon(resources)};
		} else {
			labels = new String[]{getString(StringIds.selectact1), getString(StringIds.selectact3), getString(StringIds.tts),
					getString(StringIds.slide), getString(StringIds.info)};
			icons = new Bitmap[]{ResourceBitmaps.getBookmarkMenuIcon(resources), ResourceBitmaps.getTextSearchIcon(resources), ResourceBitmaps.getTtsIcon(resources), ResourceBitmaps.getSlideshowIcon(resources),
					ResourceBitmaps.getInfoIcon(resources)};
		}
		
		new ListDialog(this, getString(StringIds.selectact), labels, icons) {
			@Override
			public void onChosen() {
				int index = selectedPosition;
				TextRecycleViewActivity activity = TextRecycleViewActivity.this;
				
				// Index 0 is the slideshow settings for image pages and the bookmark screen
				// otherwise.
				if(index == 0) {
					if(activity.document.getLineCount() == 1 && activity.openMode < 4) {
						new SlideSettingsPopup(activity, activity.visiblePositions()[0], StringIds.slideshow_desc2).resizeDialog();
						return;
					}
					
					Intent intent = new Intent(activity, AddBookActivity.class);
					intent.putExtra("class", "TextRecycleViewActivity");
					intent.putExtra("class2", "TextRecycleViewActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("width", activity.contentView2.getWidth());
					activity.startActivityForResult(intent, 10);
					return;
				}
				
				if(index == 1) {
					if(activity.document.getLineCount() != 1 || activity.openMode >= 4) {
						((TextPageAdapter.PageViewHolder) activity.recyclerView.findViewHolderForAdapterPosition(activity.firstVisiblePosition())).pageView.showSearchDialog(true);
						return;
					}
					
					if(activity.hasTableOfContents) {
						activity.showEpubOpenDialog(true);
						return;
					}
				} else if(index == 2) {
					if(activity.document.getLineCount() != 1) {
						activity.startTts(true, activity.visiblePositions());
						return;
					}
				} else if(index == 3) {
					new SlideSettingsPopup(activity, activity.visiblePositions()[0], StringIds.slideshow_desc2).resizeDialog();
					return;
				} else if(index == 4) {
					if(editable) {
						TextPageAdapter.PageViewHolder holder = (TextPageAdapter.PageViewHolder) activity.recyclerView.findViewHolderForAdapterPosition(activity.firstVisiblePosition());
						int flags = MainActivity.textFlags;
						
						// A stored choice in textFlags skips the question and opens the editor in
						// mode 6 or 8.
						if((flags & 0x80000) != 0) {
							holder.pageView.launchEditor(true, 6);
						} else if((flags & 0x100000) != 0) {
							holder.pageView.launchEditor(true, 8);
						} else {
							new MessageDialog(activity, activity.getString(StringIds.edittext2), activity.getString(StringIds.edittext3_desc),
									activity.getString(StringIds.edittext), false, true, true, activity.getString(StringIds.edittext4), false) {
								@Override
								public void onNegative() {
									if(dismissed) {
										if(!isDoNotShowAgain()) {
											MainActivity.textFlags |= 0x100000;
											MainActivity.saveSettings(TextRecycleViewActivity.this);
										}
										holder.pageView.launchEditor(true, 8);
									}
								}

								@Override
								public void onPositive() {
									if(!isDoNotShowAgain()) {
										MainActivity.textFlags |= 0x80000;
										MainActivity.saveSettings(TextRecycleViewActivity.this);
									}
									holder.pageView.launchEditor(true, 6);
								}
							}.showDialog();
						}
						return;
					}
					
					if(activity.hasTableOfContents) {
						activity.showEpubOpenDialog(activity.openMode < 4);
						return;
					}
				} else if(index != 5) {
					return;
				}
				
				activity.openTextEditor();
			}
		}.show();
	}
	
	@Override
	public void setPair(int a , int b){		
		// The ValueStore caller passes a new start and end line; the pending pages are worked out
		// against the selection's page, and restorePosition runs only when pendingJumpIndex is not
		// negative.
		extendSelectionTo(a,b, selection.pendingFlag);
		if(pendingJumpIndex >= 0) restorePosition();
	}
	boolean autoPlay;
	int markColor;
	boolean isBusy;
	boolean finishingForReopen;
	boolean ignoreInput;
	int leftPadding;
	int charsPerLine;
	int scrollCount;
	View bookmarkButtonView;
	boolean autoStart;
	String bookAuthor;
	AdBannerController adController;
	boolean isFavorite;
	boolean autoResume;
	boolean needsViewMove;
	TtsSettingsController ttsSettings;
	boolean slideEnabled;
	boolean isLoading;
	int viewState;
	
    /**
     * Page label: "n/total" for progress use or normally, or a percentage when the low byte of
     * viewFlags is 4. Example for 2 of 7: (2 + 1) * 1000 / 7 = 428, shown as 42.8%. The last page
     * shows 100% and no pages 0%.
     */
    final String pageLabel(int page, boolean isProgress) {
    	if (isProgress) {
    		return (page + 1) + "/" + pageCount;
    	}
    	String text;
    	// mode 4 shows the position as a percentage
    	if ((MainActivity.viewFlags & 0xff) == 4) {
    		if (pageCount == 0) {
    			text = "0%";
    		} else if (page + 1 == pageCount) {
    			text = "100%";
    		} else {
	    		float progress = (page + 1) * 1000 / pageCount;
	    		text = (progress / 10) + "%";
    		}
    		
    	} else {
    		text = (page + 1) + "/" + pageCount;
    	}
    	return text;
    }	
		
	/**
	 * Opens the replace screen for result 16, optionally with text to search at once. An empty
	 * book shows a toast instead.
	 */
	final void openReplaceText(String searchText, boolean doSearch) {		
		if (textModel.getIndexCount() == 0) {
			Toast.makeText(this, getString(StringIds.notext), Toast.LENGTH_SHORT).show();
			return;
		}		
		Intent intent = new Intent(this, ReplaceTextActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if (searchText != null) {
			intent.putExtra("text", searchText);
			if (doSearch) {
				intent.putExtra("do-search", true);
			}
		}		
		intent.putExtra("class", "TextRecycleViewActivity");
		startActivityForResult(intent, 16);
	}
	
    /**
     * Builds the "more" menu by document kind: image pages, plain text, EPUB or others. The
     * slideshow stops first. The switch maps each index to its action per kind: case 3 is charset
     * for text and the EPUB reopen for books, and case 4 is the editor for plain text and help
     * otherwise.
     */
    final void showMoreMenu() {
    	if (autoScrollEnabled) {
			autoScrollEnabled = false;
			hideSlideMessage();
		}
		String ext = AppUtils.getExtension(document.getName());
		boolean isPlainText = AppUtils.isPlainTextExtension(ext) && !"met".equals(ext);
		Resources resources = getResources();
		String title = getString(StringIds.selectact);
		String[] actions;
		Bitmap[] icons;
		
		if (document.getLineCount() == 1) {
			if (isEpub) {
				actions = new String[] {
						getString(StringIds.colorsettings),
						getString(chapterLimit < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),
						getString(StringIds.info)};
				icons = new Bitmap[] {
						ResourceBitmaps.getColorIcon(resources),
						ResourceBitmaps.getEpubResIcon(resources),
						ResourceBitmaps.getInfoIcon(resources)};
			} else {
				actions = new String[] {
						getString(StringIds.colorsettings),
						getString(StringIds.info)};
				icons = new Bitmap[] {
						ResourceBitmaps.getColorIcon(resources),
						ResourceBitmaps.getInfoIcon(resources)};
			}
		} else if (isPlainText) {
			actions = new String[] {
					getString(StringIds.selectact1),
					getString(StringIds.font_effect),
					getString(StringIds.colorsettings),
					getString(StringIds.charset),
					getString(StringIds.edittext2),
					getString(StringIds.info)};
			icons = new Bitmap[] {
					ResourceBitmaps.getBookmarkMenuIcon(resources),
					ResourceBitmaps.getFontEffectIcon(resources),
					ResourceBitmaps.getColorIcon(resources),
					ResourceBitmaps.getEncodingIcon(resources),
					ResourceBitmaps.getEditIcon(resources),
					ResourceBitmaps.getInfoIcon(resources)};
		} else if (isEpub) {
			actions = new String[] {
					getString(StringIds.selectact1),
					getString(StringIds.font_effect),
					getString(StringIds.colorsettings),
					getString(chapterLimit < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),				
					getString(StringIds.info)};
			icons = new Bitmap[] {
					ResourceBitmaps.getBookmarkMenuIcon(resources),
					ResourceBitmaps.getFontEffectIcon(resources),
					ResourceBitmaps.getColorIcon(resources),
					ResourceBitmaps.getEpubResIcon(resources),
					ResourceBitmaps.getInfoIcon(resources)};
		} else {
			actions = new String[] {
					getString(StringIds.selectact1),
					getString(StringIds.font_effect),
					getString(StringIds.colorsettings),
					getString(StringIds.charset),					
					getString(StringIds.info)};
			icons = new Bitmap[] {
					ResourceBitmaps.getBookmarkMenuIcon(resources),
					ResourceBitmaps.getFontEffectIcon(resources),
					ResourceBitmaps.getColorIcon(resources),
					ResourceBitmaps.getEncodingIcon(resources),
					ResourceBitmaps.getInfoIcon(resources)};
		}
		
		
		new ListDialog(this, title, actions, icons) {
			@Override
			public void onChosen() {			
				switch (selectedPosition) {
				case 0:
					if (document.getLineCount() != 1) {
						Intent intent = new Intent(TextRecycleViewActivity.this, AddBookActivity.class);
						intent.putExtra("class", "TextRecycleViewActivity");
						intent.putExtra("class2", "TextRecycleViewActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.putExtra("width", contentView2.getWidth());
						TextRecycleViewActivity.this.startActivityForResult(intent, 10);
						
					} else {
						openColorSetup();
					}
					break;
				case 1:
					if (document.getLineCount() != 1) {
						showFontEffects(false);
				
					} else if (isEpub) {
						showEpubOpenDialog(chapterLimit < 4);
					} else {
						TextViewActivity.openHelp(TextRecycleViewActivity.this);
					}
					break;
				case 2:
					if (document.getLineCount() == 1) {
						TextViewActivity.openHelp(TextRecycleViewActivity.this);
					} else {
						openColorSetup();
					}
					break;
				case 3:
					if (!isEpub) {
						showCharsetPicker(true);
					} else {
						showEpubOpenDialog(chapterLimit < 4);
					}
					break;
				case 4:
					if (isPlainText) {
						TextPageAdapter.PageViewHolder pageHolder = (TextPageAdapter.PageViewHolder)recyclerView.findViewHolderForAdapterPosition(firstVisiblePosition());				
						// A stored choice in textFlags skips the dialog and opens the editor
						// directly, in mode 6 or mode 8.
						if ((MainActivity.textFlags & 0x80000) != 0) {
							pageHolder.pageView.launchEditor(true, 6);
							return;
						}
						if ((MainActivity.textFlags & 0x100000) != 0) {
							pageHolder.pageView.launchEditor(true, 8);
							return;
						}
						new MessageDialog(TextRecycleViewActivity.this, TextRecycleViewActivity.this.getString(StringIds.edittext2),
								TextRecycleViewActivity.this.getString(StringIds.edittext3_desc),
								TextRecycleViewActivity.this.getString(StringIds.edittext), false, true, true,
								TextRecycleViewActivity.this.getString(StringIds.edittext4), false) {							
							@Override
							public void onNegative() {							
								if (!dismissed) {
									return;
								}
								if (!isDoNotShowAgain()) {
									MainActivity.textFlags |= 0x100000;
									MainActivity.saveSettings(TextRecycleViewActivity.this);
								}
								pageHolder.pageView.launchEditor(true, 8);
							}
							
							@Override
							public void onPositive() {
								if (!isDoNotShowAgain()) {
									MainActivity.textFlags |= 0x80000;
									MainActivity.saveSettings(TextRecycleViewActivity.this);
								}
								pageHolder.pageView.launchEditor(true, 6);
							}
						}.showDialog();
					} else {
						TextViewActivity.openHelp(TextRecycleViewActivity.this);
					}
					break;
				case 5:
					TextViewActivity.openHelp(TextRecycleViewActivity.this);					
					break;					
				}
			}
		}.show();		
	}

	/**
	 * Lists the lines of the visible pages for SearchActivity2: a header per page when several are
	 * visible, one entry per non-blank text line with its paragraph and line number on the page,
	 * and one entry per table key (marker lines with TABLE_CODE_CHAR, up to the first space), each
	 * key once.
	 */
	ArrayList buildSearchResults() {
		int[] targets = visiblePositions();
		int pageLimit = pageLength;
		boolean showPageNum = targets.length > 1;
		ArrayList results = new ArrayList();
		ArrayList usedKeys = new ArrayList();
		int m, s, offset;
		for (int page : targets) {
			offset = pageLimit * page;
			m = Math.min(textModel.getIndexCount(), offset + pageLimit) - 1;
			if (showPageNum) {
				results.add(new SearchActivity2.TextSearch((page + 1) + " " + getString(StringIds.pagecount)));
			}
			s = 0;
			// s is the 0-based row on the page; the label shows s + 1.
			for (int i = offset; i <= m; i++, s++) {
				String text = textModel.getLineText(i);				
				if (text == null || AppUtils.trimmedLength(text) <= 0) {
					continue;
				}
				int lineIndex = textModel.getLineIndex(i);
				if (text.charAt(0) != BookPageSource.MARK_CHAR) {
					SearchActivity2.TextSearch search = new SearchActivity2.TextSearch(text, text, i, lineIndex,
							ReaderView.countCharsOnLine(textModel, lineIndex, offset + s),
							String.valueOf(s + 1), null);				
					results.add(search);
				} else if (text.length() > 1 && text.charAt(1) == BookPageSource.TABLE_CODE_CHAR) {
					int p = text.indexOf(' ');
					String utf16 = text.substring(0, p);
					if (!usedKeys.contains(utf16)) {
						SearchActivity2.TextSearch search = new SearchActivity2.TextSearch(utf16, utf16, i, lineIndex,
								0, String.valueOf(s + 1), null);
						results.add(search);
						usedKeys.add(utf16);
					}
				}
			}
		}
		return results;
	}

    /**
     * Applies the low byte of menuButton: 1 shows the top button, 2 and 4 hide both, 3 shows the
     * bottom "next" button.
     */
    final void updateBottomBar() {    	
    	switch (MainActivity.menuButton & 0xff) {
    	case 1:
    		nextButton.setVisibility(View.GONE);
    		placeBottomButton();
    		break;
    	case 2:
    	case 4:
    		hideButtons();
    		break;
    	case 3:
    		fabTop.setVisibility(View.GONE);
    		showBottomButton();
    		break;
    	}
    }
	
    final void placeBottomButton() {
    	fabTop.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)fabTop.getLayoutParams();
		// Below the header when the low byte of viewFlags is non-zero, otherwise 5 dp from the
		// top.
		params.topMargin = ((MainActivity.viewFlags & 0xff) != 0) ? topBar.getHeight() + AppUtils.dpToPx(this, 5.0F): AppUtils.dpToPx(this, 5.0F);
		fabTop.setLayoutParams(params);
    }

	/**
	 * Converts currentLine into the saved form: currentChapter2 becomes its paragraph index and
	 * charCount the characters before it in that paragraph. Returns false until the layout is done
	 * (loadState 3). Example: earlier lines of 10 and 12 characters in the same paragraph give
	 * charCount 22.
	 */
	final boolean computeCharOffset() {
		TextPaginator model;
		synchronized(model = this.textModel) {
			if (model == null || loadState != 3 || currentLine < 0) {
				return false;
			}
			charCount = 0;
			currentChapter2 = model.getLineIndex(currentLine);
			// Walks back while lines belong to the paragraph and stops at the first line of an
			// earlier paragraph.
			for (int i = currentLine - 1; i > -1; i--) {
				int index = model.getLineIndex(i);
				if (index == currentChapter2) {
					String line = model.getLineText(i);
					if (line != null) {
						charCount += line.length();
					}
				} else if (index < currentChapter2) {
					break;
				}
			}
			return true;
		}
	}
	
	
	/**
	 * Gives the preference name for the paint's face by comparing it with the known faces.
	 * Embedded faces give "embed" plus the current file path; anything else is "custom". A missing
	 * face gives fontName.
	 */
	String getFontName() {
		Typeface typeface = textPaint.getTypeface();
		if (typeface == null) {
			return fontName;
		}
		if (typeface == ReaderView.boldTypeface) {
			return "pen";
		}
		if (typeface == ReaderView.boldTypeface2) {
			return "hui";
		}		
		if (typeface == ReaderView.sansTypeface) {
			return "sans-serif";
		}
		if (typeface == ReaderView.monoTypeface) {
			return "mono";
		}
		if (typeface == ReaderView.serifTypeface) {
			return "serif";
		}
		if (ReaderView.imageCache.containsValue(typeface)) {
			if (ReaderView.currentFilePath != null) {
				return "embed" + ReaderView.currentFilePath;
			}
			return "embed";
		}		
		return "custom";
	}
	
	/**
	 * Switches to the "hui" face, clears the embedded font choice and saves "hui"; viewMode
	 * becomes 2 when bit 0x1000000 of viewerFlags is set.
	 */
	final void resetToHuiFont() {
		bookTitle = "";
		viewMode = (MainActivity.viewerFlags & 0x1000000) != 0 ? 2 : 0;
		
		if (textPaint.getTypeface() != ReaderView.boldTypeface2) {
			ReaderView.currentFilePath = null;
			applyTextStyle(ReaderView.boldTypeface2, textPaint.getTextSize(), lineSpacing2, textPaint.getTextScaleX(), true);
		}		
		
		TextViewView.saveFontPref(this, "hui");
	}
	
	/**
	 * Works out the page height (bitmapHeight) from the list size: viewPadding is the width and
	 * padding the height. With a bottom bar, bottomBarHeight comes off twice; without it a 3 dp
	 * margin comes off once, plus the label strip height when the low byte of viewFlags is set and
	 * bits 16 to 23 are not 1. Returns true when the height changed, which also rescales the
	 * background texture.
	 */
	final boolean updateTextLayout(int viewPadding, int padding) {
    	boolean changed;
    	int margin;
    	if ((MainActivity.viewFlags & 0xff) == 0) {
    		leftPadding = 0;
            if (!hasBottomBar()) {
            	margin = AppUtils.dpToPx(this, 3.0F);
            } else {    
            	margin = bottomBarHeight;
    			padding -= margin;
            }
    	} else {
    		if (!hasBottomBar()) {
    			if ((MainActivity.viewFlags & 0xff0000) == 0x10000) {
    				leftPadding = 0;
    			} else {
    				padding -= (leftPadding = getResources().getDimensionPixelSize(DimenResources.maru_row_text_size3));
    			}
    			margin = AppUtils.dpToPx(this, 3.0F);
    		} else {
    			leftPadding = 0;
    			margin = bottomBarHeight;
    			padding -= margin;
    		}
    	}
    	
    	int height = padding - margin;
		viewWidth = viewPadding;
		if (height != bitmapHeight) {
			bitmapHeight = height;
			needsRelayout = applyBackgroundTexture(true);
			changed = true;
		} else {
			changed = false;
		}
			
		return changed;
    }	

	/**
	 * Returns the first line that can be seen, for speech to start from. When the first child page
	 * is cut at the top, it counts rows down from the start of the page above currentLine,
	 * rounding up when more than a quarter row is hidden. Example: pageLength 20, currentLine 40,
	 * 100 px hidden, lineHeight 48: 20 + 2 = 22 (4 px hidden is not over 12).
	 */
	int getFirstVisiblePage() {
		View child = recyclerView.getChildAt(0);
    	Rect rect = new Rect(0, 0, child.getWidth(), child.getHeight());
        boolean visible = child.getLocalVisibleRect(rect);
        if (!visible || rect.top <= 0) {
        	return currentLine;        	
        }
    	int start = currentLine;
    	if (start < pageLength) {
    		return start;
    	}
    	int page = start - pageLength + rect.top / lineHeight;
    	if (rect.top % lineHeight > lineHeight / 4) {
            page++;
        }
    	return page;
    }
    
    /**
     * Shows the message for the failure code renderPage or the loaders left in adapterMode.
     */
    final void showLoadError() {
    	String errorText;
    	isBusy = true;
		if (adapterMode == 4) {
			errorText = getString(StringIds.invalidimage4);			
		} else if (adapterMode == 2) {
			errorText = getString(StringIds.toobigfile);
		} else if (adapterMode == 1) {
			errorText = getString(StringIds.invalidimage3);
		} else if (adapterMode == 8) {
			errorText = getString(StringIds.invalidpass);
		} else if (adapterMode == 9) {
			errorText = getString(StringIds.decompress_err2).replace("{0}", ((ArchiveDocument)document).getArchiveExtension());
		} else {
			errorText = getString(StringIds.notext2);
		}
		showErrorPanel(errorText);
    }

    /**
     * Two columns when bit 0x20 of viewerFlags is set, or with bit 0x800000 when the page is wider
     * than high. Never with a bottom bar or in multi-window mode.
     */
    void updateSplitMode() {
    	if (hasBottomBar()) {
    		isSplitMode = false;
    		return;
    	}
    	isSplitMode = (MainActivity.viewerFlags & 0x20) != 0 || ((MainActivity.viewerFlags & 0x800000) != 0 && viewWidth > bitmapHeight);
    	if (isSplitMode) {
    		isSplitMode = !isInMultiWindowMode();
    	}
    }

	/**
	 * The opposite hue of the page colour, with saturation and value raised by 0.8 and wrapped.
	 * Example: (30, 0.5, 0.3) gives (210, 0.3, 0.1). When getHighlightColor gives 0xffffd387, that
	 * colour is used instead.
	 */
	int getAccentColor() {
		if (getHighlightColor() == 0xffffd387) {
			return 0xffffd387;
		}
		return Color.HSVToColor(new float[]{((int)hsvValues[0] + 180) % 360, ((int)(hsvValues[1] * 100) + 80) % 100 / 100f, ((int)(hsvValues[2] * 100) + 80) % 100 / 100f});
	}
		
	@Override
	public String getBookKey() {
		return document.getUri() + "\t" + document.getTitle();
	}
	
    /**
     * Lifts the last-search button above the selected line when the line would sit under it;
     * otherwise it sits 110 dp from the bottom.
     */
    void positionHelpButton() {
		int dimension = getResources().getDimensionPixelSize(DimenResources.maru_search_height) + AppUtils.dpToPx(this, 10.0F);
		int lowerBound = recyclerView.getHeight() + topBar.getHeight() - AppUtils.dpToPx(this, 110.0F) - dimension;
		int computedLineY = computeLineY(selection.startLine);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bookmarkButtonView.getLayoutParams();		
		if (computedLineY >= lowerBound && computedLineY - lineHeight <= lowerBound + dimension) {
			params.bottomMargin = dimension + AppUtils.dpToPx(this, 115.0F);
		} else {
			params.bottomMargin = AppUtils.dpToPx(this, 110.0F);
		}
		bookmarkButtonView.setLayoutParams(params);
	}
	
	/**
	 * Jumps to paragraph line at character charPos, or to searchText found from there. A page
	 * other than the current one defers the selection redraw to onScrolled. The last-search button
	 * shows when the last search belongs to this book and bit 0x80000000 of recentFileFlags is
	 * set.
	 */
	void jumpToPosition(int line, int charPos, String searchText, boolean useExactMatch) {
		int previousPage = firstVisiblePosition();
		currentChapter2 = line;
    	int targetPage = searchText == null ? pageOfCharOffset(charPos) : findAndScroll(charPos, searchText, useExactMatch);
		if (previousPage != targetPage) {
			isPositionRestored = true;
		} else {
			refreshVisibleLines(selection);
		}
		layoutManager.scrollToPositionWithOffset(targetPage, 0);
		if ((MainActivity.recentFileFlags & 0x80000000) != 0 && document.getUri().toString().equals(SearchActivity.lastPageText) && SearchActivity.lastQuery != null && SearchActivity2.resultsCache != null) {
			bookmarkButtonView.setVisibility(View.VISIBLE);
	    	positionHelpButton();	    	
		} else {
			bookmarkButtonView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Changes the horizontal margin (fontSize), clamped from 2 dp to 200 px, and lays out again;
	 * an image page is only redrawn.
	 */
	void changeFontSize(int mode) {
		fontSize = Math.max((int)(density * 2.0f), Math.min(fontSize + mode, 200));
		
		if (document.getLineCount() == 1) {
			refreshSinglePage();
			return;
		}
		reloadText();
	}	
	
	final void showReopenNotice() {
		bottomBar3.setVisibility(View.VISIBLE);
		
		TextView msgView = (TextView) bottomBar3.findViewById(ViewIds.desc);
		msgView.setVisibility(View.VISIBLE);
		msgView.setText(StringIds.needreopen);			
		msgView.setTextColor(AppUtils.resolveThemeAttribute(this, AttrIds.myMainColor));
		
		bottomView.setVisibility(View.VISIBLE);	
	}	

    /**
     * Header texts take the page text colour when bit 0x1000000 of viewFlags is set, otherwise the
     * highlight colour.
     */
    final void applyTextColors() {
		int fgColor;
		if ((MainActivity.viewFlags & 0x1000000) != 0) {
			fgColor = textPaint.getColor();
		} else {
			fgColor = getHighlightColor();
		}
		
		titleView.setTextColor(fgColor);
		titleView2.setTextColor(fgColor);
		infoText.setTextColor(fgColor);
		setPreviewImage(fgColor);
	}
	
	/**
	 * Opens title and goes to a position in it. In chapter-wide books (chapterLimit 4 and up) the
	 * entry is selected in place. Another part of a split book is selected and reloaded behind a
	 * waiting dialog, which jumps when done; an image part is only redrawn and listener runs.
	 * Otherwise the jump is direct.
	 */
	final void openDocument(String title, int line, int charPos, String searchText, boolean useExactMatch, Runnable listener) {
		if (chapterLimit >= 4) {
			if (title != null) {
				document.exists(title);
			}			
		} else if (title != null && !title.equals(document.getTitle())) {
			String charset = null;
			if (document.getIndex() == 1) {
				charset = document.getCharset();
			}
			document.exists(title);
			
			if (document.getLineCount() == 1) {
				refreshSinglePage();
				if (listener != null) {
					listener.run();
				}					
				return;
			}
			
			try {
				document.select(charset);
			} catch (Exception e) {
				return;
			}	
			
			selection.clear();
			AppUtils.showWaitingDialog(this, new ShowSearchListener(this, line, charPos, searchText, useExactMatch, listener));
			return;
		}
		jumpToPosition(line, charPos, searchText, useExactMatch);
	}

	void scrollByPages(int delta) {
		setBottomBarHeight(bottomBarHeight + delta);
	}

	/**
	 * Offers to go back to the beginning when bit 0x100 of stateFlags is set and there are at
	 * least 2 pages; either answer clears the bit when isDoNotShowAgain() returns false.
	 */
	void showRewindGuide() {
		if ((MainActivity.stateFlags & 0x100) != 0 && pageCount >= 2) {
			guideShown = true;
			new MessageDialog(this, getString(StringIds.guide), getString(StringIds.rewindclosed), getString(StringIds.rewindall), false, true,
					true, null, false) {
				@Override
				public void onNegative() {
					if (dismissed && !isDoNotShowAgain()) {
						MainActivity.stateFlags &= ~0x100;
						MainActivity.saveSettings(TextRecycleViewActivity.this);
					}
				}

				@Override
				public void onPositive() {
					if (!isDoNotShowAgain()) {
						MainActivity.stateFlags &= ~0x100;
						MainActivity.saveSettings(TextRecycleViewActivity.this);
					}
					List list = TextRecycleViewActivity.this.document.getEntries();
					if (list != null && list.size() > 0) {
						// entries are tab-separated; the third field is the bookmark target
						TextRecycleViewActivity.this.openBookmark(((String) list.get(0)).split("\t")[2]);
					} else {
						TextRecycleViewActivity.this.scrollToLineThen(0, null);
					}
				}
			}.showDialog();
		}
	}
	
	/**
	 * Shows the pen font preview in coverView, or hides it when there is none; the preview
	 * replaces backgroundBitmap.
	 */
	final void setPreviewImage(int fgColor) {
		backgroundBitmap = createPenBitmap(fgColor);
		if (backgroundBitmap == null) {
			coverView.setVisibility(View.GONE);
		} else {		
			coverView.setVisibility(View.VISIBLE);
			coverView.setImageBitmap(backgroundBitmap);
		}
	}

	/**
	 * Opens a bookmark of the form "href" or "href#anchor". In chapter-wide books, the anchor's
	 * position is jumped to, or else the first line of the current chapter's page. Otherwise the
	 * href's part is selected and reloaded with the anchor behind a waiting dialog. Returns false
	 * when the entry is unknown or cannot be selected.
	 */
	boolean openBookmark(String bookmark) {
		int index = bookmark.indexOf('#');
		String href = null, chapter = null, charset = null;
		
		if (index > 0) {
			href = bookmark.substring(0, index);
			chapter = bookmark.substring(index + 1);
		} else {
			href = bookmark;
		}		
		
		if (chapterLimit >= 4) {
			if (!document.hasEntry(href)) {
				return false;
			}
			int pos[];
			if (chapter != null) {
				pos = new int[] {-1, -1};
				((ReaderView2)document).findAnchor(chapter, pos);
				int offset = pos[0];
				if (offset >= 0) {
					jumpToPosition(offset, pos[1], null, false);
					return true;
				}
			}
			TextPaginator model = textModel;
			int line = model.getLineIndex((Integer)model.pageStarts.get(((BookPageSource)document).getChapterIndex()));
			jumpToPosition(line, 0, null, false);
			return true;
		} else {
			if (document.getIndex() == 1) {
				charset = document.getCharset();
			}
			
			if (!document.hasEntry(href)) {
				return false;
			}
			try {
				document.select(charset);
			} catch (Exception e) {
				return false;				
			}
			selection.clear();
			currentChapter2 = 0;
			AppUtils.showWaitingDialog(this, new ShowConfirmListener(this, chapter));			
			return true;
		}
	}

	/**
	 * Replaces the pages with the message panel; archives also get a button that opens the
	 * archive's structure and closes the reader.
	 */
	void showErrorPanel(String message) {
		recyclerView.setVisibility(View.GONE);
		View panel = findViewById(ViewIds.helpbtns);
		panel.setVisibility(View.VISIBLE);
		TextView descView = (TextView) panel.findViewById(ViewIds.desc);
		descView.setTextColor(AppUtils.resolveThemeAttribute(this, AttrIds.myMainColor));
		descView.setText(message);
		Button button = (Button) panel.findViewById(ViewIds.helpbtn);
		if (document instanceof ArchiveDocument) {
			button.setText(StringIds.showstructure2);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TextRecycleViewActivity activity = TextRecycleViewActivity.this;
					StructureActivity.open(activity, activity.document.getUri().getPath());
					TextRecycleViewActivity.this.finish();
				}
			});
		} else {
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * Colours the label strips of pages from to to with markColor and its darker shade, and
	 * returns the colour.
	 */
	int applyMarkColors(int from, int to) {
		int color = markColor;
		int derivedColor = AppUtils.darkenColor(color);
		for (; from <= to; from++) {
			applyItemColors((TextPageAdapter.PageViewHolder) recyclerView.findViewHolderForAdapterPosition(from), color, derivedColor);
		}
		return color;
	}
    static boolean ttsFlag;
    boolean adapterBusy;
    int fontSizeStep;
    boolean fixedLayout;
    boolean fromSearch;
    long endTime;
    boolean focusLost;
    int currentChapter;
    int ttsOffset;
    View overlayView;
    boolean autoPlay2;
    boolean isBusy2;
    TextFlow pageData;
    TtsSettingsController readerController;
    boolean hideChrome;
    TtsSettingsController bookmarkListener;
    boolean isFullScreen;
    boolean hasChanges;
    Runnable afterSpeak;

    /**
     * Starts the slideshow. The page delay is the second byte of slideMode times 20 ms. Example:
     * 50 gives 1000.
     */
    void setupSlideshow() {
        if (progressBar == null) progressBar = (ProgressBar) findViewById(ViewIds.timer);
        autoSlideDelay = ((MainActivity.slideMode >> 8) & 255) * 20;
        if ((MainActivity.slideMode & 255) > 0) Toast.makeText(this, StringIds.slide_start, Toast.LENGTH_SHORT).show();
        // The slideshow goes on from the page it was started on (the page shown).
        displayedPage = lastPageIndex;
        // Smooth slide (optionFlags bit 0x8000) scrolls on to the end, with no page timer to turn
        // the pages. Otherwise the page timer turns them, and the last page index is restored only
        // when more than one page is visible.
        if ((MainActivity.optionFlags & 0x8000) != 0) {
            autoScroll = gestureLocked = false;
            smoothScrollToEnd();
        } else {
            startProgressBar();
            if (visiblePositions().length > 1) recyclerView.scrollToPosition(lastPageIndex);
        }
    }

    /**
     * Brings the current search hit into view. A page that is the only one visible is just
     * redrawn. Otherwise the scroll waits 200 ms, and when the page is not on screen at all the
     * redraw is left to onScrolled.
     */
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
                    layoutManager.scrollToPositionWithOffset(currentPage, 0);
                }
            }, 200L);
        }
    }


    /**
     * Lays the document out into model at the current size and font. It returns false and sets
     * adapterMode when the archive failed (4 or 9), memory ran out (2) or the text is empty (8 or
     * 3). During the layout adapterMode is 6 so bindPage only remembers the page view to redraw;
     * it is 0 afterwards.
     */
    boolean renderPage(final TextPaginator model) throws IOException {
        if (document == null) return false;
        lineHeight = (int) (fontSize2 * lineSpacing2);
        // Text width: the page less both side margins, or in split mode half of it less four
        // margins. Example: width 1080, margin 20: 1040, or (1080 - 80) / 2 = 500.
        int hWidth = isSplitMode ? ((viewWidth - (fontSize << 2)) / 2) : viewWidth - (fontSize << 1);
        int alignMode = 0, hScale = 0;
        Typeface face = textPaint.getTypeface();
        if (hasEmbedFont()) alignMode = 2;
        else if (face == ReaderView.boldTypeface2 || face == ReaderView.sansTypeface
                || face == ReaderView.serifTypeface || face == ReaderView.monoTypeface) {
            alignMode = 1;
            // The built-in faces are measured on a sample character, scaled by 100; a width of 0
            // stops the layout.
            hScale = (int) (textPaint.measureText(ReaderView.serifEnabled ? getString(StringIds.a) : "\uac00") * 100.0F);
            if (hScale == 0) return false;
        }
        model.clearCaches();
        // Layout is fixed only when the second byte of textLayoutFlags equals 2. Any nonzero second
        // byte also turns on the last setup flag.
        fixedLayout = ((MainActivity.textLayoutFlags >> 8) & 255) == 2;
        model.setup(document, textPaint, alignMode, hScale,
                hWidth, (MainActivity.textLayoutFlags & 0xFF00) > 0);
        if (document instanceof ArchiveDocument) {
            ArchiveDocument archive = (ArchiveDocument) document;
            if (archive.getStatus() == 2) {
                adapterMode = 4;
                return false;
            } else if (archive.getStatus() == 12) {
                adapterMode = 9;
                return false;
            }
        }
        if (isHighlighting) model.setBounds(hWidth, bitmapHeight, fontSize2, lineHeight);
        try {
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
                        runOnUiThread(action);
                    }
                });
                // Chapter-wide layout of a book with embedded fonts reloads once at reloadLine;
                // guideShown keeps the guides from appearing meanwhile.
                if (chapterLimit == 4 && ReaderView.imageCache.size() > 0) {
                    guideShown = true;
                    runOnUiThread(() -> reloadAtLine());
                }
            } else model.layoutSource();
            adapterMode = 0;
            textView = null;
        } catch (OutOfMemoryError error) {
            adapterMode = 2;
            textView = null;
            return false;
        } catch (Throwable th) {
            model.clearCaches();
            textView = null;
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
            if (document.getPosition() == 4 && ((ArchiveDocument) document).getStatus() == 18) {
                adapterMode = 8;
                return false;
            } else adapterMode = 3;
            return false;
        }
        return true;
    }

    /**
     * For EPUB files, loads the book's fonts into ReaderView.imageCache and chooses the face: the
     * remembered embedded font, the fallback, the saved face, or a question asked on the UI
     * thread. viewMode records the state. It returns true only through useFallbackFont, after
     * useDefaultFont has started a layout when the face changed; callers then skip their own
     * loadText.
     */
    boolean applyFontSettings(boolean useEmbedded, boolean longPress) {
        ReaderView.imageCache.clear();
        if (isEpub) {
            ReaderView.imageCache.putAll(((BookPageSource) document).loadFonts());
            if (ReaderView.imageCache.size() > 0) {
                if (useEmbedded && viewMode != 2) {
                    if (ReaderView.currentFilePath != null && ReaderView.imageCache.containsKey(ReaderView.currentFilePath))
                        textPaint.setTypeface((Typeface) ReaderView.imageCache.get(ReaderView.currentFilePath));
                    else if (!longPress) if ((MainActivity.viewerFlags & 0x2000000) != 0) {
                        viewMode = 1;
                        return useFallbackFont(true);
                    } else {
                        runOnUiThread(() -> askEmbeddedFont());
                        return false;
                    }
                    else textPaint.setTypeface(getTypeface());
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
                textPaint.setTypeface(getTypeface());
                if ((MainActivity.viewerFlags & 0x1000000) != 0) viewMode = 2;
                else viewMode = 0;
            }
        }
        return false;
    }

    /**
     * Sets the paint's face from fontName and, unless focusLost says the layout already succeeded,
     * lays the text out under the textModel lock and finds the start page. On the UI thread it
     * then installs a new adapter, scrolls to the page and continues the opening: autostarted
     * speech, the startup guides, or an edit or replace requested by the intent. Failures show the
     * empty state with an empty adapter.
     */
    synchronized void applyTypeface(final boolean useEmbedded) {
        if (document == null) return;
        if (useEmbedded) {
            // "embed" plus a file path selects that embedded font; viewMode 3 marks it unless
            // viewMode is 2.
            if (fontName.startsWith("embed")) {
                if (viewMode != 2) viewMode = 3;
                if (fontName.length() > 5)
                    ReaderView.currentFilePath = fontName.substring(5);
                textPaint.setTypeface(getTypeface());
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
            boolean epub = hasEmbedFont();
            applyFontSettings(epub, epub);
        }
        try {
            if (false) throw new IOException();
            if (!focusLost) {
                synchronized (textModel) {
                    loadState = 1;
                    if (document.getLineCount() == 2 || chapterLimit >= 4) {
                        // focusLost holds the renderPage result; a success keeps later calls from
                        // laying out again.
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
                            // The start page comes from the saved anchor text when there is one
                            // (consumed once), else from the character offset, or from
                            // savedParagraph when the offset is negative.
                            bottomMarginEnabled = len < 0 ? findSavedPage() : pageOfCharOffset(len);
                        } else {
                            bottomMarginEnabled = findAndScroll(charCount, name, false);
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
        logSelectContent(document);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (needsRelayout) relayout();
                hideProgress();
                adapter = new TextPageAdapter();
                recyclerView.setAdapter(adapter);
                // The scroll-mode leftover is applied once as a pixel scroll; otherwise the saved
                // page is scrolled to.
                if (bottomBarHeight2 > 0) {
                    recyclerView.scrollBy(0, bottomBarHeight2);
                    bottomBarHeight2 = 0;
                } else if (bottomMarginEnabled != 0)
                    layoutManager.scrollToPositionWithOffset(bottomMarginEnabled, 0);
                infoText.setText(pageLabel(bottomMarginEnabled, false) + " ");
                hasLayout = true;
                if (autoPlay2) {
                    if (isOptionsOpen && autoPlay) {
                        autoPlay = false;
                        SpeechEngine engine;
                        // Autostarted speech goes on only if the layout succeeded, pages exist,
                        // speech is not already running and an engine is ready; otherwise the
                        // autostart is dropped.
                        if (!isFavorite && focusLost && pageLength > 0 && !hasBanner && (engine = sSpeechEngine) != null) {
                            populateTtsLanguages(engine);
                            startTtsFrom(true, 0, null);
                        } else {
                            isOptionsOpen = false;
                            TextViewView.counter = 0;
                            ReaderView.stopTtsEngine();
                        }
                    } else if (!guideShown) showStartupDialogs();
                } else if (bookmarkListener != null)
                    bookmarkListener.reopenWithSelection(bottomMarginEnabled);
                if (!fromSearch) {
                    if (getIntent().getBooleanExtra("edit", false)) {
                        getIntent().removeExtra("edit");
                        MyView2.openEditor(6, TextRecycleViewActivity.this, bottomMarginEnabled * pageLength, 0, null);
                    } else if (getIntent().getBooleanExtra("replace", false)) {
                        getIntent().removeExtra("replace");
                        MyView2.openEditor(8, TextRecycleViewActivity.this, bottomMarginEnabled * pageLength, 0, null);
                    }
                }
                setLoading(false);
                if ((MainActivity.recentFileFlags & Integer.MIN_VALUE) != 0 && document.getUri().toString().equals(SearchActivity.lastPageText) && SearchActivity.lastQuery != null && SearchActivity2.resultsCache != null)
                    bookmarkButtonView.setVisibility(View.VISIBLE);
                else bookmarkButtonView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * During speech, the hint for moving the reading position; otherwise the speech settings
     * popup.
     */
    void updateTtsControls() {
        if (isTtsRunning()) {
            ReaderView.showMoveHint(this, recyclerView, playButton, menuButton);
        } else ReaderView.showTtsSettingsPopup(this);
    }

    /**
     * Shows "n/total" on the label strip of each visible page when labels are on (non-zero low
     * byte of statusBarFlags, bits 16 to 23 clear, not scroll mode), and hides it otherwise.
     */
    void updateVisiblePageNumbers() {
        int i = layoutManager.findFirstVisibleItemPosition();
        for (int last = layoutManager.findLastVisibleItemPosition(); i <= last; i++) {
            TextPageAdapter.PageViewHolder holder = (TextPageAdapter.PageViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null && holder.pageLabel != null) {
                if ((MainActivity.statusBarFlags & 255) != 0 && (MainActivity.statusBarFlags & 0xFF0000) <= 0
                        && !isScrollMode()) {
                    holder.pageLabel.setVisibility(View.VISIBLE);
                    holder.pageLabel.setText(pageLabel(i, true) + " ");
                } else holder.pageLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts the bottom bar in speaking state: the play button shows the pause drawable, the menu
     * button hides, and with hideChrome the bars and buttons go too. The orientation is locked
     * while speaking.
     */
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

    /**
     * Sets the vertical margin, clamped from 2 dp to 200 px, updates the list padding and page
     * height in scroll mode, and lays the text out again at the kept offset (an image page reloads
     * its picture).
     */
    void setViewPadding(int padding) {
        bottomBarHeight = Math.max((int) (density * 2.0F), Math.min(padding, 200));
        if (isScrollMode()) {
            recyclerView.setPadding(0, bottomBarHeight, 0, bottomBarHeight);
            bitmapHeight = recyclerView.getHeight() - bottomBarHeight - bottomBarHeight;
        }
        if (document.getLineCount() == 1) startAsyncLoad();
        else reloadText(charCount, null, null, true);
    }

    void clearCover() {
        coverBitmap = null;
    }

    /**
     * Starts a reading session at a line worked out from the queued start point or from pageIndex.
     * With firstPage false it uses the touched page's relative line, and the right column adds
     * halfColumns. isFavorite marks "starting" and hasBanner "running", so a second call while
     * either is set only dismisses its dialog. It warns at low volume, scrolls to the page and
     * initialises the engine on a new thread.
     */
    void startTtsFrom(boolean firstPage, int pageIndex, DialogInterface dialogReference) {
        // Each start of speech comes here: the read-aloud dialog's Run and startSpeaking (the headset key, going on).
        ttsSpeaking = true;
        if (isFavorite || hasBanner) {
            AppUtils.dismissQuietly(dialogReference);
            return;
        }
        isFavorite = true;
        int column = 0, adjust = 0;
        ttsOffset = 0;
        lastRequestedPage = -1;
        lastPageNumber = -1;
        if (pendingStartOffset >= 0 && pendingEndOffset >= 0) {
            adjust = pendingStartOffset;
            column = pendingEndOffset;
            pendingStartOffset = -1;
            pendingEndOffset = -1;
        } else {
            adjust = pageIndex * pageLength;
            if (!firstPage) {
                TextPageAdapter.PageViewHolder holder = (TextPageAdapter.PageViewHolder) recyclerView.findViewHolderForAdapterPosition(pageIndex);
                if (holder == null || holder.pageView == null) {
                    AppUtils.dismissQuietly(dialogReference);
                    Toast.makeText(this, getString(StringIds.nocontent), Toast.LENGTH_SHORT).show();
                    isOptionsOpen = isFavorite = ttsSpeaking = false;
                    return;
                }
                adjust += holder.pageView.getRelativeLine();
                if (adjust < 0 || adjust > textModel.getIndexCount()) {
                    AppUtils.dismissQuietly(dialogReference);
                    Toast.makeText(this, getString(StringIds.nocontent), Toast.LENGTH_SHORT).show();
                    isOptionsOpen = isFavorite = ttsSpeaking = false;
                    return;
                }
                if (isSplitMode && holder.pageView.isTouchOnRight()) adjust += halfColumns;
            }
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: volume 2 of 15 is 13 percent, below 20, so the low-volume toast is shown.
        Toast.makeText(this, volumeLevel * 100 / maxVolume < 20 ? StringIds.lowvolume : StringIds.ttsstart, Toast.LENGTH_SHORT).show();
        int[] pageTracker = visiblePositions();
        selection.clear();
        selection.startLine = adjust;
        selection.startChar = column;
        selection.pendingFlag = pageIndex;
        if (firstPage || (pageTracker.length > 1 && pageTracker[1] == pageIndex)) {
            focusPage(pageIndex);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                onTtsInitialized(dialogReference, sSpeechEngine);
            }
        }).start();
    }

    /**
     * Offers to reopen the book as a whole (allMode, reopenMode 8) or by chapter (reopenMode 2).
     * In allMode the answer also toggles bit 0x2000 of fontIndex through isDoNotShowAgain(). The
     * negative button opens the help page when dismissed is set.
     */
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
                    MainActivity.fontIndex = isDoNotShowAgain() ? MainActivity.fontIndex & ~0x2000 : MainActivity.fontIndex | 0x2000;
                    MainActivity.saveSettings(TextRecycleViewActivity.this);
                }
                reopenMode = allMode ? 8 : 2;
                reopenMe(null);
            }
        };
        dialog.setMessage(getString(StringIds.seperateline), (MainActivity.fontIndex & 0x2000) != 0);
        dialog.showDialog();
    }

    /**
     * Puts the bottom bar back in stopped state, unless the chrome is hidden, and restores the
     * orientation setting (4 means full sensor); with lockOrientation the buttons' images change
     * and the progress bar hides too.
     */
    void applyTtsButtons(boolean lockOrientation) {
        if (lockOrientation) {
            playButton.setBackgroundResource(DrawableIds.tts_playx);
            menuButton.setBackgroundResource(optionsBusy ? DrawableIds.tts_stopx : DrawableIds.tts_setupx);
        }
        if (!isChromeHidden()) {
            bottomBar.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
        }
        int orientation = MainActivity.orientation;
        setRequestedOrientation(orientation == 4 ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : orientation);
        if (lockOrientation) hideProgress();
    }
    boolean scrolling;
    boolean isBookmarked;
    int columnWidth;
    int startPage;
    boolean deleteOnClose;
    boolean fullscreen;
    boolean isSelecting;
    boolean layoutPending;
    boolean ready;
    long lastShowTime;
    /**
     * 1 asks afterSpeak to turn the page and continue, 2 marks the turn as done; onLastPage and
     * finishPageTurn reset it to 0.
     */
    int pageTurnState;
    int rightPadding;
    View headerView;
    int layoutWidth;
    int layoutHeight;
    View footerView;
    String currentText;
    boolean suspended;
    String baseName;
    Runnable pendingAction3;
    TextView pageInfoView;
    long lastReadTime;
    AudioPlayerController audioController;
    Integer maxValue;
    final int modeDefault;
    final int modeAlternate;
    int pendingMode;
    private Date currentDate;
    ArrayList audioFocusListeners;
    private final Runnable refreshRunnable;
    private int cachedStart;
    private int cachedEnd;
    // Moves the pending selection into place and turns to the next page
    Runnable advanceRunnable;

    /**
     * Builds the runnables that the loops share and takes a text model from the pool. tickRunnable
     * and periodicTask are the same object.
     */
    public TextRecycleViewActivity() {
        modeDefault = 0;
        modeAlternate = 1;
        pendingMode = 0;
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // The header is refreshed on every tick, and a running slideshow is stepped.
                updateHeaderText();
                if (autoScrollEnabled) {
                    tickAutoPage();
                }
                // ImageViewActivity.isTimedOut decides against the last touch or key time; a true
                // result ends the reader with a toast.
                if (ImageViewActivity.isTimedOut(lastTouchTime)) {
                    Toast.makeText(TextRecycleViewActivity.this, StringIds.timerfinish, Toast.LENGTH_SHORT).show();
                    finish();
                    destroyed = true;
                } else if (autoPlay2 && closeResult < 0 && !finishingForReopen && !isFinishing() && !isDestroyed()
                        && !hasBanner && !optionsBusy && !suspended) {
                    showStartupDialogs();
                }
                // During speech with hideChrome, the bottom bar hides 1.2 s after it was last
                // shown.
                if (System.currentTimeMillis() - lastShowTime > 1200L && isOptionsOpen && hideChrome) {
                    bottomBar.setVisibility(View.GONE);
                }
            }
        };
        currentDate = new Date();
        ttsLanguages = new ArrayList<>();
        savedState = new Bundle();
        refreshRunnable = () -> updateHeaderText();
        cachedStart = -1;
        cachedEnd = -1;
        textBuffer = new StringBuilder();
        afterSpeak = new Runnable() {
            @Override
            public void run() {
                // Speech finished a sentence: the next one starts where it ended, and the end is
                // cleared.
                selection.startLine = selection.endLine;
                selection.startChar = selection.endChar;
                selection.endChar = -1;
                selection.endLine = -1;
                // State 1 moves to 2 before the page change, so a second run of this runnable
                // goes on reading instead of turning again.
                if (pageTurnState == 1) {
                    pageTurnState = 2;
                    if (bottomMarginEnabled + 1 < pageCount) {
                        refreshVisibleLines(null);
                        scrollToPosition(bottomMarginEnabled + 1);
                    } else {
                        onLastPage();
                    }
                } else {
                    continueSpeaking();
                }
            }
        };
        textModel = TextPaginator.obtain();
        textPaint = new Paint();
        touchSlop = ViewConfiguration.getTouchSlop();
        longPressDelay = ViewConfiguration.getLongPressTimeout();
        ttsTickRunnable = this::onTtsTimer;
        fontSizeBase = 0;
        updateRunnable = this::updateHeaderText;
        // Before finishing at the sleep timer the place read so far is recorded.
        finishRunnable = this::tryOpenImage;
        // The selection's page is redrawn on the UI thread once it has moved on.
        pageSyncTask = () -> runOnUiThread(() -> refreshVisibleLines(selection));
        textBuilder = new StringBuilder();
        initialPage2 = -1;
        periodicTask = tickRunnable;
    }

    /**
     * Drops the cached last search and hides its button.
     */
    public void closeLastSearch(View view) {
        SearchActivity.lastQuery = null;
        SearchActivity2.resultsCache = null;
        SearchActivity2.lastResults = null;
        bookmarkButtonView.setVisibility(View.GONE);
    }

    public void goRslv(View view) {
        Intent intent = new Intent(this, PrefActivity.class);
        intent.putExtra("popup", "dorvitra_reslvl");
        intent.putExtra("class", "TextRecycleViewActivity");
        intent.putExtra("width", this.contentView2.getWidth());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case 42:
                    if (data != null && resultCode == RESULT_OK) {
                        Uri treeUri = data.getData();
                        // Above API 29 the tree URI is taken as is; below, it must be on the same
                        // volume as the document.
                        if (treeUri != null && (Build.VERSION.SDK_INT > 29 || StorageHelper2.verifyVolumeMatch(this, treeUri, document.getUri().getPath()))) {
                            StorageHelper2.setUriWritable(this, treeUri, true);
                            MyView2.openEditor(6, this, bottomMarginEnabled * pageLength, 0, null);
                        }
                    }
                    break;
                case 43:
                    if (data != null && resultCode == RESULT_OK) {
                        Uri treeUri2 = data.getData();
                        if (treeUri2 != null && (Build.VERSION.SDK_INT > 29 || StorageHelper2.verifyVolumeMatch(this, treeUri2, document.getUri().getPath()))) {
                            StorageHelper2.setUriWritable(this, treeUri2, true);
                            MyView2.openEditor(8, this, bottomMarginEnabled * pageLength, 0, null);
                        }
                    }
                    break;
                case 11:
                    if (data == null) {
                        return;
                    }
                    // Menu actions: 9 help, 3 colours, 99 and 15 close, 1 editor, 10 more menu, 5
                    // orientation, 11 speech, 12 slideshow settings, 13 search.
                    int action = data.getIntExtra("action", 0);
                    if (action == 9) {
                        TextViewActivity.openHelp(this);
                    } else if (action == 3) {
                        openColorSetup();
                    } else if (action == 99) {
                        finish();
                    } else if (action == 1) {
                        openTextEditor();
                    } else if (action == 10) {
                        showMore(null);
                    } else if (action == 15) {
                        finish();
                    } else if (action == 5) {
                        V14MenuActivity.showOrientationDialog(this, new Runnable() {
                            @Override
                            public void run() {
                                if (MainActivity.orientation == -1) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                } else if (MainActivity.orientation == 4) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                } else {
                                    setRequestedOrientation(MainActivity.orientation);
                                }
                            }
                        });
                    } else if (action == 11) {
                        if (document.getLineCount() == 1) {
                            new MessageDialog(this, getString(StringIds.tts), getString(StringIds.notsupportimage), false, false).showDialog();
                        } else {
                            startTts(true, visiblePositions());
                        }
                    } else if (action == 12) {
                        if (autoScrollEnabled) {
                            autoScrollEnabled = false;
                            hideSlideMessage();
                        }
                        new SlideSettingsPopup(this, firstVisiblePosition(), StringIds.slideshow_desc2).resizeDialog();
                    } else if (action == 13) {
                        if (document.getLineCount() == 1) {
                            new MessageDialog(this, getString(StringIds.searchtxt), getString(StringIds.notsupportimage2), false, false).showDialog();
                        } else {
                            ((TextPageAdapter.PageViewHolder) this.recyclerView.findViewHolderForAdapterPosition(firstVisiblePosition())).pageView.showSearchDialog(true);
                        }
                    }
                    break;
                case 15:
                    if (resultCode == RESULT_OK) {
                        this.isBusy = true;
                        this.recyclerView.setVisibility(View.VISIBLE);
                        this.findViewById(ViewIds.helpbtns).setVisibility(View.GONE);
                        // Only documents whose getIndex() is not 1 are reselected here.
                        if (document.getIndex() != 1) {
                            document.select(null);
                        }
                    }
                    break;
                case 100:
                    canResume = true;
                    this.showStartupDialogs();
                    break;
                case 16:
                    if (data != null && resultCode == RESULT_OK) {
                        String fileName = data.getStringExtra("file");
                        if (fileName == null) {
                            this.isBusy = true;
                            String text = data.getStringExtra("replace");
                            if (text != null) {
                                // Held until onWindowFocusChanged reloads the text, then run once.
                                this.pendingAction3 = new Runnable() {
                                    @Override
                                    public void run() {
                                        openReplaceText(text, true);
                                    }
                                };
                            }
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("file", fileName);
                            intent.putExtra("force-textviewer", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                    break;
            }
        } catch (Throwable throwable) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocale(this);
        menuVisible = false;
        if (textModel != null) {
            this.tryOpenImage();
            synchronized (textModel) {
                if (loadState == 3 && currentLine >= 0 && currentLine < textModel.getIndexCount()) {
                    currentChapter2 = textModel.getLineIndex(currentLine);
                }
            }

        }
        if (autoPlay2) {
            contentView2 = getWindow().getDecorView();
            AppUtils.runOnLayout(contentView2, new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.premiumLevel < 10) {
                        AdBannerController.destroyInstances();
                    }
                    startAd();
                    pendingStartOffset = -1;
                    pendingEndOffset = -1;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseName = AppUtils.getScreenSizeString(this);
        instance = this;
        MainActivity.setCurrentActivity(this);
        this.setupViews();
        AppUtils.runAsyncTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (savedInstanceState != null) {
                            // destroy-temp marks a recreated activity; fromSearch then keeps edit
                            // and replace extras from reopening the editor.
                            fromSearch = savedInstanceState.getLong("destroy-temp", 0) > 0;
                            getIntent().removeExtra("history");
                            // The saved scroll offset is used only when the display size string is
                            // unchanged.
                            if (baseName.equals(savedInstanceState.getString("_display_"))) {
                                currentChapter = savedInstanceState.getInt("_currentLine_", 0);
                            }
                        }
                        loadIntentContent();
                    } catch (Throwable throwable) {
                    }
                }
            }
            , new Runnable() {
                @Override
                public void run() {
                    try {
                        setupRecyclerView();
                        if (savedInstanceState != null) {
                            AdBannerController.initOnce(TextRecycleViewActivity.this, true);
                        }
                    } catch (Throwable e) {
                        AppUtils.showSendErrorDialog(TextRecycleViewActivity.this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
                    }
                }
            }
            , this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(this.batteryReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(this.ttsReceiver);
        } catch (Exception e) {
        }
        if (audioController != null) {
            audioController.stopPlayer();
            audioController.release();
            audioController = null;
        } else if (focusListener != null) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
            focusListener = null;
        }
        try {
            TextPaginator.recycle(textModel);
            savePreferences();
        } catch (Exception e) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
        }
        if (isFinishing()) {
            closeDocument();
        }
        if (deleteOnClose) {
            BrowserUtils.deleteFileUri(document.getUri(), this);
        }
        destroyed = true;
        // A reopen keeps the embedded font path for the next instance.
        if (!finishingForReopen) {
            ReaderView.currentFilePath = null;
        }
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        lastTouchTime = SystemClock.uptimeMillis();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // While speech runs, the volume keys keep their normal job.
            if (hasBanner) {
                return super.onKeyDown(keyCode, event);
            } else if (changeSpeed(-200)) {
                return true;
            } else if ((MainActivity.askFlags & (0x8 | 0x40 | 0x200 | 0x1000)) != 0) {
                // Ignore repeats that come within 400 ms
                if (lastReadTime < 0 || SystemClock.uptimeMillis() - lastReadTime <= 400) {
                    return true;
                } else {
                    lastReadTime = -1;
                    // Bit 0x1000000 of actionFlags swaps which volume key pages forward, unless
                    // bit 0x40000000 makes both go forward.
                    if ((MainActivity.actionFlags & 0x40000000) != 0 || (MainActivity.actionFlags & 0x1000000) == 0) {
                        scrollToNextPage();
                    } else {
                        goToAdjacentPage();
                    }
                    lastReadTime = SystemClock.uptimeMillis();
                }
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (hasBanner) {
                return super.onKeyDown(keyCode, event);
            } else if (changeSpeed(200)) {
                return true;
            } else if ((MainActivity.askFlags & (0x8 | 0x40 | 0x200 | 0x1000)) != 0) {
                if (lastReadTime < 0 || SystemClock.uptimeMillis() - lastReadTime <= 400) {
                    return true;
                } else {
                    lastReadTime = -1;
                    if ((MainActivity.actionFlags & 0x40000000) != 0 || (MainActivity.actionFlags & 0x1000000) != 0) {
                        scrollToNextPage();
                    } else {
                        goToAdjacentPage();
                    }
                    lastReadTime = SystemClock.uptimeMillis();
                }
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !this.isOptionsOpen && !this.optionsBusy) {
            if (this.autoScrollEnabled) {
                this.autoScrollEnabled = false;
                TextViewView.counter = 0;
                hideSlideMessage();
                return true;
            } else if (adapterBusy) {
                Intent intent = new Intent();
                intent.putExtra("closed", true);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            } else {
                Intent intent = new Intent();
                intent.putExtra("closed", true);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            TextViewView.counter = 0;
            this.isOptionsOpen = true;
            this.optionsBusy = false;
            stopTtsPlayback();
            applyKeepScreenOn(true, false);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (isOptionsOpen || this.optionsBusy) {
                this.onTtsKey(2);
                return true;
            } else if (autoScrollEnabled) {
                togglePause();
                return true;
            }
        } else if (AppUtils.handleKeyEvent(this, event, StringIds.keyboarddesc_viewer)) {
            return true;
        } else {
            if (MainActivity.keyboardMode > 0) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                    goToAdjacentPage();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                    scrollToNextPage();
                    return true;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_TAB) {
                if (event.isCtrlPressed()) {
                    this.showOpt(null);
                }
                return true;
            } else if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_N) {
                if (ArchiveLoader.isBusy(this))
                    return true;
                if (!isOptionsOpen && !this.optionsBusy) {
                    if (autoScrollEnabled) {
                        togglePause();
                        return true;
                    }
                    scrollToNextPage();
                    return true;
                }
                this.onTtsKey(8);
                return true;
            } else if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_P) {
                if (ArchiveLoader.isBusy(this))
                    return true;
                if (!isOptionsOpen && !this.optionsBusy) {
                    if (autoScrollEnabled) {
                        togglePause();
                        return true;
                    }
                    goToAdjacentPage();
                    return true;
                }
                this.onTtsKey(8);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!hasBanner && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.autoScrollEnabled) {
            this.autoScrollEnabled = false;
            hideSlideMessage();
        }
        if (hasBanner && sleepTimerMs != 0) {
            boldEnabled = false;
            startTime = SystemClock.uptimeMillis();
            if (sleepTimerMs == -1) {
                Toast.makeText(this, StringIds.keeptts_descend, Toast.LENGTH_SHORT).show();
            } else if (sleepTimerMs == AlarmManager.INTERVAL_HOUR * 2) {
                Toast.makeText(this, StringIds.keeptts_desc2h, Toast.LENGTH_SHORT)
                        .show();
            } else if (sleepTimerMs == AlarmManager.INTERVAL_HOUR) {
                Toast.makeText(this, StringIds.keeptts_desc1h, Toast.LENGTH_SHORT)
                        .show();
            } else if (sleepTimerMs == AlarmManager.INTERVAL_HALF_HOUR) {
                Toast.makeText(this, StringIds.keeptts_desc30m, Toast.LENGTH_SHORT)
                        .show();
            }
            this.recyclerView.setVisibility(View.GONE);
            this.showTtsInfo();
        } else {
            if (this.optionsBusy && sleepTimerMs == 0) {
                this.isOptionsOpen = true;
                this.optionsBusy = false;
            }
            stopTtsPlayback();
            if (fullscreen) {
                applyTtsButtons(false);
            }
            if (isEpub && document != null) {
                ((BookPageSource) document).clearTableSearch();
                if (isFinishing()) {
                    ReaderView.imageCache.clear();
                }
            }
            this.refreshVisibleLines(null);
        }
        if (isRestoring) {
            recyclerView.resetMaxHeight();
        }
        try {
            // Moving to the next file (-2) records without changing closeResult; a normal pause
            // stores 0 when recorded and 1 when not.
            if (closeResult == -2) {
                tryOpenImage();
            } else if (closeResult < 2) {
                closeResult = tryOpenImage() ? 0 : 1;
            }
            this.savePreferences();
            if (isFinishing()) {
                SearchActivity2.resultsCache = null;
                SearchActivity2.lastResults = null;
            }
        } catch (Exception e) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
        }
        lastTouchTime = 0;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        lastTouchTime = SystemClock.uptimeMillis();

        Intent intent;
        if ((MainActivity.menuButton & 0xff00) == 256 || (MainActivity.menuButton & 0xff00) == 768) {
            intent = new Intent(this, FSTextActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("menu", true);
        } else {
            intent = new Intent(this, V14MenuActivity.class);
            intent.putExtra("layout", LayoutIds.textmenu_bottom);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        intent.putExtra("class", "TextRecycleViewActivity");
        intent.putExtra("width", this.contentView2.getWidth());
        this.startActivityForResult(intent, 11);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, StringIds.perm_ok, Toast.LENGTH_SHORT).show();
                AudioPlayerController.showKeepAliveNotice(this);
            }
        } else if (requestCode == 50) {
            if (Build.VERSION.SDK_INT >= 33) {
                this.isBookmarked = ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
            } else {
                this.isBookmarked = true;
            }
            if (TtsSettingsController.permissionCallback != null) {
                TtsSettingsController.permissionCallback.run();
                TtsSettingsController.permissionCallback = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityTracker.onActivityOpened(this);
        if (!fromMain && !canResume) {
            closeResult = 2;
            if (!isFinishing()) {
                AppUtils.startLockScreen(this);
            }
            return;
        }
        try {
            if (MainActivity.orientation == 4) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else {
                setRequestedOrientation(MainActivity.orientation);
            }
            if (isOptionsOpen && hasBanner) {
                applyKeepScreenOn(!this.isBusy2, true);

            } else {
                applyKeepScreenOn(true, false);
            }
            lastTouchTime = SystemClock.uptimeMillis();
            isSelecting = isInMultiWindowMode();
            if (MainActivity.fullscreenMode == 2) {
                // Immersive sticky with hidden navigation
                this.contentView2.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                isRestoring = true;
            }

            if ((MainActivity.optionFlags & 0x10000000) != 0) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            if (finishingForReopen) {
                showReopenNotice();
                this.recyclerView.setVisibility(View.GONE);
                this.bottomBar.setVisibility(View.GONE);
            } else {
                this.boldEnabled = true;
                this.recyclerView.setVisibility(View.VISIBLE);
                this.bottomBar3.setVisibility(View.GONE);

                if (hasBanner) {
                    startTime = 0;
                    this.refreshVisibleLines(null);
                } else if (fileName != null) {
                    // fileName carries the error text SpeechProgressListener stored while the
                    // activity was paused; it is cleared so the dialog shows once.
                    final String errorInfo = fileName;
                    fileName = null;
                    new MessageDialog(this, getString(StringIds.tts) + " " + getString(StringIds.err), getString(StringIds.ttserror), getString(StringIds.senderror), getString(StringIds.info)) {

                        @Override
                        public void onNegative() {
                            if (!isDoNotShowAgain()) {
                                MainActivity.optionFlags |= 0x4000000;
                                MainActivity.saveSettings(TextRecycleViewActivity.this);
                            }
                            if (dismissed) {
                                BrowserUtils.openUrl(TextRecycleViewActivity.this, "https://help.example/tts-error");
                            }
                        }

                        @Override
                        public void onPositive() {
                            if (!isDoNotShowAgain()) {
                                MainActivity.optionFlags |= 0x4000000;
                                MainActivity.saveSettings(TextRecycleViewActivity.this);
                            }
                            AppUtils.sendErrorMail(TextRecycleViewActivity.this, errorInfo);
                        }
                    }.showDialog();
                }
                // The TTS notice shows only when bottomBarHeight2 is above 3 and fontIndex bit
                // 0x40000000 is clear.
                if (bottomBarHeight2 > 3) {
                    if ((MainActivity.fontIndex & 0x40000000) == 0) {
                        AudioPlayerController.showTtsNotice(this);
                    }
                }
                if (isPageNumberHidden()) {
                    this.bottomBar.setVisibility(View.GONE);
                } else if (!isOptionsOpen || !hideChrome) {
                    if (!isOptionsOpen) {
                        menuButton.setVisibility(View.VISIBLE);
                    }
                    this.bottomBar.setVisibility(View.VISIBLE);
                    this.isDirty = true;
                }
            }
        } catch (Exception e) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("destroy-temp", System.currentTimeMillis());
        if (!hasBanner) {
            int offset = this.recyclerView.computeVerticalScrollOffset();
            if (offset > 0 && !this.isSelecting) {
                outState.putInt("_currentLine_", offset);
                outState.putString("_display_", this.baseName);
            }
            this.closeResult = -1;
        }
    }
    boolean screenOptionPending;
    boolean isScrollMode;
    boolean started2;
    int savedPage;
    int initialPage;
    int backValue;
    boolean isShare;
    boolean started3;
    boolean gestureScroll;
    boolean optionChanged;
    final int initialPage2;
    final Runnable periodicTask;
    BookSource.BookEntry bookEntry;

    @Override
    public void onStart() {
        super.onStart();
        if (!isFinishing() && !finishingForReopen) {
            if (fromMain || canResume) {
                ActivityTracker.syncOnStart(false, this, null);
            }
            else
                return;
            // Option bit 0x1000 suppresses the ad start
            if (!isOptionsOpen && !hasBanner && !customFontName
                    && (getIntent().getIntExtra("opt", 0) & 0x1000) == 0) {
                AdBannerController.loadRewardIfOnline(this);
                onLoaded();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityTracker.onActivityClosed(this, closeResult != -2);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        autoPlay2 = hasFocus;
        if (hasFocus) {
            if (fromMain || canResume) {
                // continue below
            } else
                return;

            if (MainActivity.keyboardMode > 0) contentView.requestFocus();
            startAd();
            if (screenOptionPending) {
                screenOptionPending = false;
                applyKeepScreenOn(true, false);
            }
            if (titleView2 != null && document != null)
                titleView2.setText(document.getName());
            if (isBusy) {
                isBusy = false;
                updateBottomBar();
                updateStatusBarVisibility();
                int width = recyclerView.getWidth();
                int height = recyclerView.getHeight();
                updateTextLayout(width, height);
                setHorizontalPadding(width, height);
                updateSplitMode();
                AppUtils.showWaitingDialog(this, dialog -> {
                    AppUtils.runInBackground(() -> {
                        reloadText();
                        if (pendingAction3 != null) {
                            pendingAction3.run();
                            pendingAction3 = null;
                        }
                        AppUtils.dismissQuietly(dialog);
                    }, this);
                });
            } else {
                if (!(guideShown |= finishingForReopen) && document != null) {
                    showStartupDialogs();
                }
                if (autoScrollPending) {
                    autoScrollPending = false;
                    updateVisiblePageNumbers();
                }
                if (isOptionsOpen) {
                    // Autostarted speech begins only with an engine and a finished layout; a
                    // session already running restores its position, and anything else ends the
                    // session.
                    if (autoPlay && sSpeechEngine != null && focusLost) {
                        autoPlay = false;
                        startTtsFrom(true, 0, null);
                    } else if (!autoPlay && (hasBanner || isFavorite)) {
                        if (!isDirty)
                            restorePosition();
                    } else {
                        isOptionsOpen = false;
                        TextViewView.counter = 0;
                        ReaderView.stopTtsEngine();
                        selection.clear();
                    }
                    isDirty = false;
                } else if (autoScrollEnabled) {
                    // Locked on the activity so setupSlideshow cannot overlap another block that
                    // locks on it.
                    synchronized (this) {
                        if (!customFontName) {
                            setupSlideshow();
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes with a result asking the caller to open the same file again in the text viewer;
     * finishingForReopen keeps state such as the embedded font for the next instance.
     */
    public void reopenMe(View v){
        Intent i=new Intent();
        i.putExtra("file",document.getUri().getPath());
        i.putExtra("viewer","text");
        setResult(RESULT_OK,i);
        closeResult=1;
        finishingForReopen=true;
        finish();
    }

    public void showLastSearch(View v) {
        startActivity(new Intent(this, SearchActivity2.class)
                .putExtra("class", "TextRecycleViewActivity")
                .putExtra("showfrg", SearchActivity2.showFrg)
                .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("text", SearchActivity.lastQuery).putExtra("lastresult", true));
    }

    /**
     * The second byte of sortMode at 2 or 3 selects the action menu, otherwise the more menu.
     */
    public void showMore(View v) {
        if(((MainActivity.sortMode>>8)&0xff)!=2&&((MainActivity.sortMode>>8)&0xff)!=3){
            showMoreMenu();
            return;
        }
        showActionMenu();
    }

    public void showOpt(View v) {
        lastTouchTime=SystemClock.uptimeMillis();
        if(hideChrome&&(isOptionsOpen||optionsBusy))return;
        openMenu(false);
    }

    public void showOpt2(View v) {
        lastTouchTime=SystemClock.uptimeMillis();
        if(isOptionsOpen&&hideChrome)return;
        openMenu(true);
    }

    /**
     * Recreates the banner for non-premium users and clears ads otherwise.
     */
    public void startAd() {
        if (adController != null) {
            adController.stopRefresh();
        }
        if(MainActivity.premiumLevel<=0){
            adController = AdBannerController.createFluidBanner(adBox, this, lastLine);
            adController.flushPending();
        }else{
            AdBannerController.cleanup(this);
        }
    }


    /**
     * Tables drawn on the visible pages; their searches are cleared when the reader pauses.
     */
    ArrayList drawnTables = new ArrayList();

    /**
     * The slide-show message on screen; it is taken away when the slides stop or a search starts.
     */
    Toast slideToast;

    /**
     * How the speech text treats separators (ReaderView.normalizeText): 0 reads them as pauses.
     */
    int separatorMode;

    // Line spacing in steps of 10 percent, between 100 and 350 percent, as in the styled reader.
    void adjustFontSize(boolean plus) {
        // Example: 1.6 and plus give round(160) + 10 = 170, so 1.7.
        float spacing = Math.max(100.0f, Math.min(Math.round(lineSpacing2 * 100.0f) + (plus ? 10.0f : -10.0f), 350.0f)) / 100.0f;
        applyTextStyle(textPaint.getTypeface(), textPaint.getTextSize(), spacing, textPaint.getTextScaleX(), true);
    }

    // The character width, between half and one and a half.
    void scaleTextWidth(float step) {
        float scale = Math.max(0.5f, Math.min(textPaint.getTextScaleX() + step, 1.5f));
        applyTextStyle(textPaint.getTypeface(), textPaint.getTextSize(), lineSpacing2, scale, true);
    }

    void setUnderlineStyle(boolean on, boolean refresh) {
        textPaint.setUnderlineText(on);
        if (underline != on) {
            underline = on;
            if (refresh) relayout();
        }
    }

    void useSansSerifFont() {
        customFontPath = "";
        fontType = (MainActivity.textOptionFlags & 0x1000000) != 0 ? 2 : 0;
        Typeface sans = ReaderView.getSanserifFont();
        if (textPaint.getTypeface() != sans) {
            ReaderView.lastEmbedFont = null;
            applyTextStyle(sans, textPaint.getTextSize(), lineSpacing, textPaint.getTextScaleX(), true);
        }
        TextViewView.saveFontPref(this, "sans-serif");
    }

    // The margins can be fitted to the rows once the pages are laid out.
    boolean isAutoPadAvailable() {
        return pageLength > 0 && lineHeight > 0 && recyclerView != null;
    }

    /**
     * The page colours: text colour and background ("#argb" or "hsv#argb"), as the styled reader
     * takes them from the colour screens.
     */
    void applyPenColor(int color, String hexColor, boolean useImage) {
        bgColorName = hexColor;
        textColor = color;
        textPaint.setColor(color);
        bgColor = parseColorCode(hexColor);
        // hsv2 drives getHighlightColor and so the header and highlight colours.
        Color.colorToHSV(bgColor, hsv2);
        bottomBar2.setBackgroundColor(bgColor);
        recyclerView.setBackgroundColor(isScrollMode() ? bgColor : contrastColor(bgColor));
        applyTextColors();
        refreshPages();
    }

    void reapplyPenColor() {
        applyPenColor(textColor, bgColorName, false);
    }

    void setPenRgb(int red, int green, int blue) {
        textColor = Color.rgb(red, green, blue);
        textPaint.setColor(textColor);
        applyTextColors();
        refreshPages();
    }

    void setPenColorComponents(int value1, int value2, int value3, boolean isRgb) {
        // HSV components come as hue in degrees and saturation and value in percent. Example:
        // (120, 50, 80) gives hue 120, 0.5 and 0.8.
        textColor = isRgb ? Color.rgb(value1, value2, value3) : Color.HSVToColor(new float[]{value1, value2 / 100f, value3 / 100f});
        textPaint.setColor(textColor);
        applyTextColors();
        refreshPages();
    }

    void setPenHsv(int color, int value1, int value2, int value3, boolean isRgb) {
        if (isRgb) {
            bgColor = Color.rgb(value1, value2, value3);
            Color.colorToHSV(bgColor, hsv2);
        } else {
            hsv2[0] = value1;
            hsv2[1] = value2 / 100f;
            hsv2[2] = value3 / 100f;
            bgColor = Color.HSVToColor(hsv2);
        }
        // The "hsv#" prefix lets parseColorCode skip four characters. Example: 0xff336699 is
        // stored as "hsv#ff336699".
        bgColorName = "hsv#" + Integer.toHexString(bgColor);
        bottomBar2.setBackgroundColor(bgColor);
        recyclerView.setBackgroundColor(isScrollMode() ? bgColor : contrastColor(bgColor));
        applyTextColors();
        refreshPages();
    }

    // Search marks are dropped from the visible pages.
    void clearPageLayout() {
        selection.prevStartLine = selection.prevEndLine = -1;
        selection.prevStartChar = selection.prevEndChar = -1;
        refreshVisibleLines(selection);
    }

    /**
     * Searching upwards past the top of the page: the page before comes into view, then the
     * search goes on. Returns the line to search from.
     */
    int readNextPages(Runnable then) {
        int page = Math.max(0, currentPage - 1);
        currentPage = page;
        scrollToLineThen(page, then);
        return page * pageLength;
    }

    /**
     * The pages run on without margins of their own: the list gets the margins as padding and each
     * item is a bare page with no page label (layout textrecycleview2).
     */
    boolean isScrollMode() {
        return isScrollMode;
    }

    boolean hasBottomBar() {
        return bottomBarVisible;
    }

    boolean isChromeHidden() {
        return hideChrome;
    }

    // The page number strip is shown only when the status bar's low byte asks for it.
    boolean isPageNumberHidden() {
        return (MainActivity.statusBarFlags & 0xff) == 0;
    }

    boolean isTtsRunning() {
        return ttsSpeaking;
    }

    boolean usesCustomFont() {
        return fontName != null && fontName.startsWith("custom");
    }

    /**
     * The line's top on the screen: its row on the current page below the top margin.
     */
    int computeLineY(int line) {
        if (pageLength <= 0) return 0;
        int row = line % pageLength;
        if (isSplitMode && halfColumns > 0) row %= halfColumns;
        return recyclerView.getTop() + bottomBarHeight + row * lineHeight;
    }

    // Header texts use a darker shade of the page colour.
    int getInfoColor() {
        return AppUtils.darkenColor(bgColor);
    }

    /**
     * Applies a font, size, line spacing and width; the text is laid out again when relayout is
     * set and a model is loaded.
     */
    void applyTextStyle(Typeface typeface, float size, float spacing, float scaleX, boolean relayout) {
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(size);
        textPaint.setTextScaleX(scaleX);
        fontSize2 = (int) size;
        lineSpacing2 = spacing;
        // Example: size 32 and spacing 1.6 give lineHeight 51.
        lineHeight = (int) (size * spacing);
        if (relayout && document != null) relayout();
    }

    // As in the styled reader: the screen stays on while reading goes on by itself.
    void applyKeepScreenOn(boolean isOn, boolean changeKeyOnly) {
        // Trace: keepScreenOn setting non-zero always keeps the screen on; with setting 0 it stays
        // on only for isOn with changeKeyOnly (the speech start), and is cleared otherwise.
        if (MainActivity.keepScreenOn == 0 && (!changeKeyOnly || !isOn))
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * With a background texture set, reloads it at the current page size. Returns true when the
     * pages must be laid out again over it.
     */
    boolean applyBackgroundTexture(boolean force) {
        if (backgroundBitmap == null || backgroundBitmap.isRecycled() || viewWidth <= 0 || bitmapHeight <= 0) return false;
        if (force || backgroundBitmap.getHeight() != bitmapHeight)
            backgroundBitmap = BrowserUtils.scaleBitmap(backgroundBitmap, backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), viewWidth, bitmapHeight);
        applyBackground();
        return true;
    }

    // Speech is started only when the app may break through Do Not Disturb or it is off.
    boolean checkDoNotDisturbPermission() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // INTERRUPTION_FILTER_ALL or the unknown value means Do Not Disturb is off.
        return manager == null || manager.getCurrentInterruptionFilter() <= NotificationManager.INTERRUPTION_FILTER_ALL
                || manager.isNotificationPolicyAccessGranted();
    }

    // After the embedded-font question the text is laid out with the chosen font.
    void continueOpening() {
        synchronized (this) {
            applyTypeface(embedFontChoice != 0);
        }
    }

    /**
     * A preview of the pen font: a line of sample text in the given colour, or null without that
     * font.
     */
    Bitmap createPenBitmap(int color) {
        // Example: viewWidth 1080 and size 32 give a 1080 x 64 bitmap with the app name centred at
        // y 44.8.
        Typeface pen = ReaderView.getMonoTypeface(this);
        if (pen == null || viewWidth <= 0) return null;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(pen);
        paint.setColor(color);
        paint.setTextSize(textPaint.getTextSize());
        String sample = getString(StringIds.app_name);
        int height = (int) (paint.getTextSize() * 2);
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(sample, (viewWidth - paint.measureText(sample)) / 2, paint.getTextSize() * 1.4f, paint);
        return bitmap;
    }

    // In full screen a drag near the bottom edge sizes the bottom margin.
    void dragBottomBar(int y, int screenHeight) {
        // Example: height 1200, touch at y 1100: margin 100; at y 500 the third of the screen,
        // 400, caps it.
        setBottomBarHeight(Math.max(0, Math.min(screenHeight - y, screenHeight / 3)));
    }

    void setBottomBarHeight(int height) {
        // setViewPadding starts a reload itself, and relayout starts another.
        bottomBarHeight = Math.max(0, height);
        setViewPadding(bottomBarHeight);
        relayout();
    }

    /**
     * Runs the layout that loadIntentContent left pending until the list had a size and an
     * adapter (the styled reader's ensureContentLoaded).
     */
    void tryResumeSpeech() {
        if (loadPending && !layoutApplied && document != null && bitmapHeight > 0 && adapter != null) {
            layoutApplied = true;
            updateSplitMode();
            synchronized (this) {
                applyTypeface(true);
            }
        }
    }

    // The list gets an (empty) adapter as soon as it has a size, as in the styled reader.
    void setupAdapter() {
        // The empty adapter shows one page in loading state until the layout replaces it.
        if (adapter == null) {
            loadError = 6;
            loadState = 1;
            pageCount = 1;
            adapter = new TextPageAdapter();
            recyclerView.setAdapter(adapter);
        }
    }

    void focusPage(int page) {
        layoutManager.scrollToPositionWithOffset(page, 0);
    }

    void hideProgress() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        autoScroll = false;
    }

    void hideSlideMessage() {
        if (slideToast != null) slideToast.cancel();
        if (progressBar != null && (!autoScroll || !autoScrollEnabled)) progressBar.setVisibility(View.GONE);
        // Once the slideshow is off (Back, the screen paused, a menu), a smooth slide stops where
        // it is.
        if (autoScrolling && !autoScrollEnabled) {
            recyclerView.stopScroll();
            autoScrolling = false;
        }
    }

    void showEmptyState() {
        showErrorPanel(getString(StringIds.notext));
    }

    void setLoading(boolean loading) {
        if (loadingView != null) loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    // The first page was reached going back: the previous part of the book, if any, is opened.
    void onTopReached() {
        if (document != null && document.previous()) {
            currentLine = 0;
            reloadText(0, null, null, false);
        }
    }

    void onLastPage() {
        pageTurnState = 0;
        goToNextFile();
    }

    void finishPageTurn() {
        pageTurnState = 0;
        refreshVisibleLines(selection);
    }

    // The launcher's document is named in the header as soon as it is handed over.
    void openBookViewer(TextViewActivity.OpenResult result) {
        if (result.document != null && fileView != null) fileView.setText(result.document.getName());
    }

    void openTextEditor() {
        if (document == null) {
            Toast.makeText(this, getString(StringIds.notext), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, FSTextActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("file", document.getUri());
        intent.putExtra("width", contentView2.getWidth());
        intent.putExtra("class", "TextRecycleViewActivity");
        startActivity(intent);
    }

    void refreshScreen() {
        refreshVisibleLines(selection);
    }

    void refreshPages() {
        // Rebinds every page, which applies new colours and sizes.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    void refreshSinglePage() {
        if (adapter != null) adapter.notifyItemChanged(0);
    }

    void refreshPage(int page, boolean keepSelection, boolean scroll) {
        if (scroll) scrollToPosition(page);
        TextPageAdapter.PageViewHolder holder = (TextPageAdapter.PageViewHolder) recyclerView.findViewHolderForAdapterPosition(page);
        // A page off screen is bound afresh, with the selection then current, when it comes back.
        if (holder == null) {
            if (adapter != null) adapter.notifyItemChanged(page);
            return;
        }
        if (!keepSelection) selection.copyTo(holder.pageView.selection);
        holder.pageView.invalidate();
    }

    // Redraws the visible pages; a selection is copied into them first.
    void refreshVisibleLines(MyView2.Selection sel) {
        if (layoutManager == null) return;
        for (int i = layoutManager.findFirstVisibleItemPosition(), last = layoutManager.findLastVisibleItemPosition(); i >= 0 && i <= last; i++) {
            TextPageAdapter.PageViewHolder holder = (TextPageAdapter.PageViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder == null) continue;
            if (sel != null) sel.copyTo(holder.pageView.selection);
            holder.pageView.invalidate();
        }
    }

    void showSelection(MyView2.Selection sel) {
        if (sel.pendingFlag >= 0 && sel.pendingFlag != firstVisiblePosition()) scrollToPosition(sel.pendingFlag);
        refreshVisibleLines(sel);
    }

    void setSelecting(boolean selecting) {
        // isHighlighting is the flag renderPage reads for setBounds.
        isHighlighting = selecting;
        if (selectionBar != null) selectionBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
    }

    void setCurrentPage(int page) {
        // Scrolled first, so a move off the current page drops the search's last hit.
        scrollToPosition(page);
        currentPage = page;
        currentLine = page * pageLength;
    }

    // Lays the text out again at the kept offset.
    void reloadText() {
        // reloadOffset is the character offset relayout also uses.
        reloadText(reloadOffset, null, null, false);
    }

    void reloadText(int position, String query, String anchor, boolean keepModel) {
        loadText(position, query, anchor, keepModel);
    }

    /**
     * The screen-on setting, under the name the loading and speaking code gives it: after speech
     * stops there, the screen keeps the reader's own setting again.
     */
    void reopenAt(boolean isOn, boolean changeKeyOnly) {
        applyKeepScreenOn(isOn, changeKeyOnly);
    }

    // The paragraph of the line is kept, so a reopened book (or a bookmark) comes back to it.
    void markLine(int line) {
        if (textModel != null && line >= 0 && line < textModel.getIndexCount()) savedParagraph = textModel.getLineIndex(line);
    }

    void showLimitNotice() {
        Toast.makeText(this, StringIds.epuballopen3, Toast.LENGTH_SHORT).show();
    }

    // An image chapter is drawn as one page from the book's picture of it.
    void startAsyncLoad() {
        AppUtils.runInBackground(() -> {
            PageSource.ImageItem item = document.getFontStyle();
            runOnUiThread(() -> onImageLoaded(item));
        }, this);
    }

    void openSingleLine() {
        startAsyncLoad();
    }

    /**
     * Stops the speech in progress; the engine stays for the next start.
     */
    void stopTtsPlayback() {
        ttsSpeaking = hasBanner = false;
        // Cleared, so the next scroll does not go back to the last sentence read.
        pendingHighlight = false;
        SpeechEngine engine = sSpeechEngine;
        if (engine != null) {
            try {
                engine.stop();
            } catch (Exception e) {
            }
        }
    }

    void stopTts() {
        stopTtsPlayback();
        ttsPaused = false;
        showTtsStopped();
    }

    void stopTtsAndUpdateUi() {
        stopTtsPlayback();
        ttsPaused = false;
        showTtsStopToast();
        showTtsStopped();
    }

    void onTtsInterrupt(int cause) {
        // A pause only happens while speaking; the position is kept for startSpeaking to resume
        // from.
        if (!ttsSpeaking) return;
        stopTtsPlayback();
        ttsPaused = true;
        showTtsPaused();
    }

    // The headset key toggles reading.
    void onTtsKey(int key) {
        if (ttsSpeaking) onTtsInterrupt(key);
        else startReading(key);
    }

    void startReading(int cause) {
        // cause is not used; every start goes through startSpeaking.
        startSpeaking();
    }

    // Audio focus is asked for the speech stream before reading starts.
    void acquireAudioControl() {
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The listener does nothing on focus changes; it is kept so onDestroy can abandon focus
        // with it.
        if (focusListener == null) focusListener = focusChange -> {};
        if (manager != null) manager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    void showTtsInfo() {
        Toast.makeText(this, StringIds.tts, Toast.LENGTH_SHORT).show();
    }

    void showFontEffects(boolean longPress) {
        openFontSetup(longPress);
    }

    void showCharsetPicker(boolean reopen) {
        TextViewActivity.showCharsetDialog(this, document);
    }

    void runPendingAction() {
        if (pendingAction == 1) applyPendingSelection();
        pendingAction = 0;
    }

    /**
     * A locked document (saved at a negative line) is shown from its saved place once unlocked.
     */
    void restoreView() {
        reloadText(Math.max(0, charCount), null, null, false);
    }

    boolean useFallbackFont(boolean relayout) {
        useDefaultFont();
        return relayout;
    }

    /**
     * Opens the reading session's dialog on the visible pages, as the classic reader does; its
     * start button speaks through startSpeaking. Bit 1 marks continuous mode.
     */
    void startTts(boolean firstPage, int[] pages) {
        // continuousMode is passed as 1 or 0.
        bookmarkListener = new TtsSettingsController(this, document.getName(), firstPage, pages, continuousMode ? 1 : 0);
        bookmarkListener.updateDialogPosition();
    }

    /**
     * Asks whether the book's own fonts should be used; either answer goes on with the opening.
     */
    static class EmbedFontDialog extends MessageDialog {
        /**
         * Either answer sets embedFontChoice (2 or 0) and lets the opening go on through
         * continueOpening.
         */
        final TextRecycleViewActivity textActivity;

        EmbedFontDialog(TextRecycleViewActivity textActivity, Activity activity, String title, String desc, String yes, String no) {
            super(activity, title, desc, yes, no);
            this.textActivity = textActivity;
        }

        @Override
        public void onPositive() {
            textActivity.embedFontChoice = 2;
            textActivity.continueOpening();
        }

        @Override
        public void onNegative() {
            textActivity.embedFontChoice = 0;
            textActivity.continueOpening();
        }
    }

    /**
     * Reopens the part just selected, from its start or, with reopen, at the kept offset.
     */
    static class ReopenTask implements Runnable {
        /**
         * Reinitialises the document in the background; an init failure leaves the old layout in
         * place.
         */
        final TextRecycleViewActivity textActivity;
        final boolean reopen;

        ReopenTask(TextRecycleViewActivity textActivity, boolean reopen) {
            this.textActivity = textActivity;
            this.reopen = reopen;
        }

        @Override
        public void run() {
            TextRecycleViewActivity activity = textActivity;
            try {
                activity.document.init();
            } catch (Exception e) {
                return;
            }
            activity.chapterIndex = 0;
            activity.modified = false;
            activity.reloadText(reopen ? activity.reloadOffset : 0, null, null, false);
        }
    }

    /**
     * One item per page (pageCount). Each page is a MyView2 of viewWidth by bitmapHeight showing
     * lines page * pageLength onward. In paged mode the page sits in a layout with a label strip;
     * scroll mode uses a bare page. The bitmap constructor makes a one-page adapter that overlays
     * a picture.
     */
    public class TextPageAdapter extends RecyclerView.Adapter {
        LayoutInflater inflater;
        Bitmap preloadBitmap;

        public TextPageAdapter() {
            initCache();
        }

        private void initCache(){
            // A new adapter clears MyView2's shared bitmap cache, so no page draws a bitmap made
            // for the old layout.
            MyView2.bitmapCache.clear();
            inflater=getLayoutInflater();
        }

        void bindPageSize(MyView2 bitmapImageView) {
            ViewGroup.LayoutParams layoutParams = bitmapImageView.getLayoutParams();
            layoutParams.height =bitmapHeight;
            bitmapImageView.setLayoutParams(layoutParams);
            bitmapImageView.setSize(viewWidth,bitmapHeight);
        }

        @Override
        public int getItemCount(){return pageCount;}

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPage((PageViewHolder) holder, position);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            styleHeader((PageViewHolder) holder);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            onViewAttached((PageViewHolder) holder);
        }

        public void bindPage(PageViewHolder holder, int position){
            // adapterBusy (set when applyTypeface found no lines) leaves pages unbound.
            if(adapterBusy)return;
            bindPageSize(holder.pageView);
            holder.pageView.setView(position);
            // During a layout (adapterMode 6) the page view is only remembered, so layoutBook's
            // callback can redraw it when more text is ready.
            if(adapterMode==6){
                textView=holder.pageView;
                return;
            }
            TextView pageLabel = holder.pageLabel;
            if (pageLabel != null) {
                pageLabel.setText(pageLabel(position,true)+" ");
            }
            if(preloadBitmap!=null) {
                holder.pageView.setOverlayBitmap(preloadBitmap);
            }else
                selection.copyTo(holder.pageView.selection);
            applyItemColors(holder, bgColor, AppUtils.darkenColor(bgColor));
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(isScrollMode()){
                View view = inflater.inflate(R.layout.textrecycleview2, parent, false);
                return new PageViewHolder(view, null, (MyView2) view);
            }else {
                RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.textrecycleview, parent, false);
                TextView pageLabel = (TextView) layout.findViewById(R.id.page);
                MyView2 view = (MyView2) layout.findViewById(R.id.tview);
                return new PageViewHolder(layout, pageLabel, view);
            }
        }

        public void styleHeader(PageViewHolder holder) {
            // Reached from onViewAttachedToWindow, so the super call here is the adapter's own.
            super.onViewAttachedToWindow(holder);
            TextView pageLabel = holder.pageLabel;
            if (pageLabel == null) return;
            int flags=MainActivity.statusBarFlags;

            if((flags&0xff)!=0&&(flags&0xff0000)<=0&&!isScrollMode()){
                pageLabel.setVisibility(View.VISIBLE);
                pageLabel.setBackgroundColor(bgColor);
                pageLabel.setTextColor(AppUtils.darkenColor(bgColor));
            }else{
                pageLabel.setVisibility(View.GONE);
            }
        }

        public void onViewAttached(PageViewHolder holder) {
            // Reached from onViewRecycled, so the super call is the adapter's own; a long press
            // that was waiting on the page is cancelled.
            super.onViewRecycled(holder);
            holder.pageView.cancelLongPress();
        }

        public TextPageAdapter(Bitmap bitmap) {
            initCache();
            preloadBitmap=bitmap;
        }

        public class PageViewHolder extends RecyclerView.ViewHolder {
            MyView2 pageView;
            TextView pageLabel;

            public PageViewHolder(View itemView, TextView tv, MyView2 view) {
                super(itemView);
                pageView = view;
                pageLabel = tv;
            }
        }
    }

    /**
     * Smooth scrolls go through one reusable scroller that aligns the target page's top with the
     * list's top.
     */
    public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {
        RecyclerView.SmoothScroller scroller;

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            this.scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                // An IndexOutOfBoundsException during layout is swallowed, leaving the list as it
                // was.
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
            }
        }

        public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
            scroller = new LinearLayoutManagerWithSmoothScroller.PositionScroller(context);
        }

        private class PositionScroller extends LinearSmoothScroller {
            @Override
            protected int getVerticalSnapPreference() {
                // -1 is LinearSmoothScroller.SNAP_TO_START.
                return -1;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
            }

            public PositionScroller(Context context) {
                super(context);
            }
        }
    }

    /**
     * Reads gestures on the page list before the pages get them. Vertical swipes past either end
     * open the next or previous file, and a drag pauses the slideshow. Taps page back (top half)
     * or forward (bottom half), open the menu from the centre box, pause the slideshow or, in full
     * screen, size the bottom margin. Returning true takes the event from the list.
     */
    class TouchListener implements RecyclerView.OnItemTouchListener {
        PointF lastDownPoint=new PointF();
        GestureDetector gestureDetector;

        private void scrollAfterTouch() {
            togglePause();
        }

        private void hideAfterTouch() {
            togglePause();
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent ev) {
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent ev) {
            lastTouchTime=SystemClock.uptimeMillis();
            isPositionRestored = false;
            // During speech with hidden chrome, a touch only brings the bottom bar back, unless
            // page numbers are hidden.
            if(hasBanner){
                if (hideChrome == true) {
                    if (!isPageNumberHidden()) {
                        bottomBar.setVisibility(View.VISIBLE);
                        endTime = System.currentTimeMillis();
                    }
                    return true;
                }
            }else if (isSwipeEnabled){
                return true;
            }
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // endLine (reset here) marks that the swipe already switched files, and
                // charsPerLine keeps the list offset at touch-down.
                endLine = 0;
                charsPerLine = recyclerView.computeVerticalScrollOffset();
                lastDownPoint.set(ev.getX(),ev.getY());
                messageHandler.removeMessages(3);
                if(isOptionsOpen&&!optionsBusy)
                    restoreTtsState();
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                // A vertical swipe past either end of the list switches to the next file or reads on
                if(Math.abs(ev.getX()-lastDownPoint.x)<Math.abs(ev.getY()-lastDownPoint.y)){
                    int scrollOffset=recyclerView.computeVerticalScrollOffset();
                    // Example: a swipe up more than fontSizeStep px at the bottom of the list,
                    // with the offset moved at most densityScale since touch-down, opens the next
                    // file.
                    if(lastDownPoint.y-ev.getY()>fontSizeStep&&!recyclerView.canScrollVertically(1)){
                        if(endLine==0&&Math.abs(charsPerLine-scrollOffset)<=MainActivity.densityScale) {
                            endLine=1;
                            goToNextFile();
                            return true;
                        }
                    }else if(ev.getY()-lastDownPoint.y>fontSizeStep&&!recyclerView.canScrollVertically(-1)){
                        if(endLine==0&&Math.abs(charsPerLine-scrollOffset)<=MainActivity.densityScale) {
                            endLine=1;
                            openPreviousFile();
                            return true;
                        }
                    }
                }
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE){
                // A move past fontSizeStep pauses a running slideshow.
                if((Math.abs(ev.getX()-lastDownPoint.x)>fontSizeStep||Math.abs(ev.getY()-lastDownPoint.y)>fontSizeStep)){
                    if(autoScrollEnabled&!gestureLocked)togglePause();
                }
            }
            // onSingleTapUp returns true, so this branch runs on a tap.
            if (gestureDetector.onTouchEvent(ev)) {
                int screenWidth = view.getWidth();
                int screenHeight = view.getHeight();
                int x = (int) ev.getX(), y = (int) ev.getY();
                if(fullscreen){
                    dragBottomBar(y,screenHeight);
                }else if((MainActivity.sortMode&0xff)==4){
                    // A tap in the center box opens the menu
                    if(y>=screenHeight*3/10&&y<=screenHeight*7/10 && x>=screenWidth*3/10&&x<=screenWidth*7/10) {
                        openMenu(false);
                        return true;
                    }else if(autoScrollEnabled){
                        messageHandler.postDelayed(() -> scrollAfterTouch(), 100L);
                        return true;
                    }
                    int tapFlags=MainActivity.askFlags;
                    // Tap paging needs at least one of bits 1, 0x2000, 0x4000 or 0x8000 of
                    // askFlags; otherwise the tap is only swallowed.
                    if((tapFlags&1)==0&&(tapFlags&0x2000)==0&&(tapFlags&0x4000)==0&&(tapFlags&0x8000)==0)return true;
                    if (y<screenHeight/2) {
                        goToAdjacentPage();
                        return true;
                    }else if (y>=screenHeight/2) {
                        scrollToNextPage();
                        return true;
                    }
                }else {
                    if (autoScrollEnabled){
                        messageHandler.postDelayed(() -> hideAfterTouch(), 100L);
                        return true;
                    }
                    int tapFlags=MainActivity.askFlags;
                    if((tapFlags&1)==0&&(tapFlags&0x2000)==0&&(tapFlags&0x4000)==0&&(tapFlags&0x8000)==0)return true;
                    if(y<screenHeight/2){
                        goToAdjacentPage();
                        return true;
                    }
                    else if(y>=screenHeight/2){
                        scrollToNextPage();
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        public TouchListener(Context context) {
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent ev) {
                    return true;
                }
            });
        }
    }

    static class ErrorDialogCallback extends MessageDialog
    {
        /**
         * The negative answer, when dismissed, switches viewMode to 2; the positive one shows the
         * embedded font list.
         */
        final TextRecycleViewActivity textActivity;

        ErrorDialogCallback(TextRecycleViewActivity cb, Activity reading, CharSequence requested, CharSequence s, CharSequence status, CharSequence getBoolean)
        {
            super(reading, requested, s, status, getBoolean);
            textActivity = cb;
        }

        @Override
        public void onNegative()
        {
            if (dismissed)
                textActivity.viewMode = 2;
        }

        @Override
        public void onPositive()
        {
            textActivity.showFontDialog();
        }
    }

    /**
     * The end-of-book dialog with delete, trash, rewind and next-episode options. uri is the file,
     * clearFlag says the next-episode option was offered, and mode says what was running (1
     * speech, 2 slideshow). Each outcome clears nextFileBusy and hasPendingUpdate.
     */
    static class FileActionCallback extends FileDeleteDialog
    {
        final TextRecycleViewActivity textActivity;
        final Uri uri;
        final boolean clearFlag;
        final int mode;

         FileActionCallback(TextRecycleViewActivity cb, Activity reading, File optionsVisible, CharSequence delete,
                boolean outsideCancel, Uri forwardAllowed, boolean lastPageReached, int filePath)
        {
            super(reading, optionsVisible, delete, outsideCancel);
            textActivity = cb;
            uri = forwardAllowed;
            clearFlag = lastPageReached;
            mode = filePath;
        }

        private void resetPositions()
        {
            textActivity.pendingEndOffset = 0;
            textActivity.pendingStartOffset = 0;
            textActivity.startSpeaking();
        }

        private void resetState()
        {
            textActivity.lastPageIndex = 0;
            textActivity.autoScrollEnabled = true;
            textActivity.setupSlideshow();
        }

        /**
         * 1 restarts speech from the top and 2 the slideshow, 100 ms later, after the first part
         * is open.
         */
        private void postReset(int filePath)
        {
            if (filePath == 1)
            {
                final Handler handler = textActivity.messageHandler;
                Runnable resetPositions = this::resetPositions;
                handler.postDelayed(resetPositions, 100);
            }
            else if (filePath == 2)
            {
                final Handler handler = textActivity.messageHandler;
                Runnable resetState = this::resetState;
                handler.postDelayed(resetState, 100);
            }
        }

        private void resetPositionsLater()
        {
            textActivity.pendingEndOffset = 0;
            textActivity.pendingStartOffset = 0;
            textActivity.startSpeaking();
        }

        private void resetStateLater()
        {
            textActivity.lastPageIndex = 0;
            textActivity.autoScrollEnabled = true;
            textActivity.setupSlideshow();
        }

        @Override
        public void applyBoxChoice(boolean checked)
        {
            // The check box stores bit 0x20 of viewFlags; unchecking clears it only when the
            // option was offered.
            if (checked)
            {
                MainActivity.viewFlags |= 0x20;
                MainActivity.saveSettings(textActivity);
            }
            else if (clearFlag)
            {
                MainActivity.viewFlags &= ~0x20;
                MainActivity.saveSettings(textActivity);
            }
            // A multi-file document is moved back to its first file before the reader returns.
            if (!checked && textActivity.document.getFiles().size() > 1 && !textActivity.document.getTitle().equals(textActivity.document.getFiles().get(0)))
            {
                BookSource source = textActivity.document;
                source.exists((String)source.getFiles().get(0));
            }
            textActivity.currentLine = 0;
            textActivity.bottomMarginEnabled = 0;
            textActivity.finishWithFile(uri, false, false);
            textActivity.hasPendingUpdate = textActivity.nextFileBusy = false;
        }

        @Override
        public void applyBothChoice(boolean firstChecked, boolean secondChecked)
        {
            textActivity.hasPendingUpdate = textActivity.nextFileBusy = false;
            if (secondChecked)
            {
                MainActivity.viewFlags |= 32;
                MainActivity.saveSettings(textActivity);
            }
            else if (clearFlag)
            {
                MainActivity.viewFlags &= ~32;
                MainActivity.saveSettings(textActivity);
            }
            // The first box (keep speech or slideshow going) is bit 0x10 of viewFlags; it is
            // cleared only when something was running.
            if (firstChecked)
            {
                MainActivity.viewFlags |= 0x10;
                MainActivity.saveSettings(textActivity);
            }
            else if (mode > 0)
            {
                MainActivity.viewFlags &= ~0x10;
                MainActivity.saveSettings(textActivity);
            }
            if (!secondChecked && textActivity.document.getFiles().size() > 1 && !textActivity.document.getTitle().equals(textActivity.document.getFiles().get(0)))
            {
                final TextRecycleViewActivity activity = textActivity;
                String localizedMessage = (String)activity.document.getFiles().get(0);
                Runnable resetRunnable = null;
                if (firstChecked)
                {
                     resetRunnable = () -> FileActionCallback.this.postReset(mode);
                }
                // Opening the first file runs resetRunnable when done, so speech or the slideshow
                // restarts on the new part.
                activity.openDocument(localizedMessage, 0, 0, null, false, resetRunnable);
            }
            else
            {
                textActivity.currentLine = 0;
                textActivity.bottomMarginEnabled = 0;
                textActivity.setCurrentPage(0);
                if (firstChecked)
                {
                    int i = mode;
                    if (i == 1)
                    {
                        Handler post = textActivity.messageHandler;
                        Runnable resetRunnable = () -> FileActionCallback.this.resetPositionsLater();
                        post.postDelayed(resetRunnable, 100);
                    }
                    else if (i == 2)
                    {
                        Handler post = textActivity.messageHandler;
                        Runnable resetRunnable = () -> FileActionCallback.this.resetStateLater();
                        post.postDelayed(resetRunnable, 100);
                    }
                }
            }
        }

        @Override
        public void onClosed(boolean positivePressed)
        {
            if (positivePressed)
                showDeleteOptions(textActivity, false);
            this.textActivity.hasPendingUpdate = this.textActivity.nextFileBusy = false;
        }

        @Override
        public void onDeleteFinished(boolean finished)
        {
            textActivity.deleteRequested = finished;
            textActivity.finishWithFile(this.uri, true, false);
            textActivity.hasPendingUpdate = textActivity.nextFileBusy = false;
        }

        @Override
        public void onTrashed(File f, boolean movedToRecycle)
        {
            AppUtils.showWaitingRunnable(textActivity, new FileMoveResultRunnable(this, movedToRecycle, f));
            textActivity.hasPendingUpdate = textActivity.nextFileBusy = false;
        }

        /**
         * Runs after the trash or delete choice: trashing stores bit 0x200000 of viewFlags and
         * moves the file in the background; deleting clears the bit and deletes, showing a toast
         * on failure. Either way the reader then finishes.
         */
        static class FileMoveResultRunnable implements Runnable
        {
            final FileActionCallback callback;
            final boolean trashed;
            final File file;

            FileMoveResultRunnable(FileActionCallback p, boolean movedToRecycle, File f)
            {
                super();
                callback = p;
                trashed = movedToRecycle;
                file = f;
            }

            @Override
            public void run()
            {
                if (trashed)
                {
                    MainActivity.viewFlags |= 0x20_0000;
                    MainActivity.saveSettings(callback.textActivity);
                    RecyclerBinActivity.trashInBackground(callback.textActivity, file, null);
                }
                else
                {
                    MainActivity.viewFlags &= ~0x20_0000;
                    MainActivity.saveSettings(callback.textActivity);
                    if (AppUtils.deleteMarkedFiles(file, callback.textActivity))
                    {
                        callback.textActivity.deleteRequested = true;
                        MainActivity.filesDirty = true;
                    }
                    else
                    {
                        callback.textActivity.runOnUiThread(new ShowDeleteFailedRunnable(this));
                    }
                }
                FileActionCallback cbRef = callback;
                cbRef.textActivity.finishWithFile(cbRef.uri, true, false);
            }

            static class ShowDeleteFailedRunnable implements Runnable
            {
                final FileMoveResultRunnable moveResult;

                ShowDeleteFailedRunnable(FileMoveResultRunnable p)
                {
                    super();
                    moveResult = p;
                }

                @Override
                public void run()
                {
                    Context context = moveResult.callback.textActivity;
                    Toast.makeText(context, context.getString(StringIds.notdeleted), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reloads the selected part behind a waiting dialog and positions it at the anchor in message.
     * An init failure returns with the dialog still up.
     */
    static class ShowConfirmListener implements DialogInterface.OnShowListener
    {
        final TextRecycleViewActivity activity;
        final String message;

        ShowConfirmListener(TextRecycleViewActivity page, String voteHelp)
        {
            super();
            activity = page;
            message = voteHelp;
        }

        @Override
        public void onShow(DialogInterface dialog)
        {
            AppUtils.runInBackground(new ConfirmRunnable(this, dialog), activity);
        }

        static class ConfirmRunnable implements Runnable
        {
            final ShowConfirmListener listener;
            final DialogInterface dialog;

            ConfirmRunnable(ShowConfirmListener p, DialogInterface d)
            {
                super();
                listener = p;
                dialog = d;
            }

            @Override
            public void run()
            {
                try
                {
                    listener.activity.document.init();
                }
                catch (Exception unusedDiffBreakpoint)
                {
                    return;
                }
                if (listener.activity.document.getLineCount() == 1)
                {
                    listener.activity.openSingleLine();
                }
                else
                {
                    // When applyFontSettings has already started a layout, the anchor is not
                    // applied here.
                    if (!listener.activity.applyFontSettings(true, listener.activity.hasEmbedFont()))
                        listener.activity.loadText(listener.activity.charCount, null, listener.message, false);
                }
                AppUtils.dismissQuietly(dialog);
            }
        }
    }

    /**
     * Reloads the selected part behind a waiting dialog, from the top (fromStart) or at the saved
     * line (-1 gives loadText's restoreLine path). An image part also shows the limit notice
     * during speech.
     */
    static class ShowDialogListener implements DialogInterface.OnShowListener
    {
        final TextRecycleViewActivity activity;
        final boolean fromStart;

        ShowDialogListener(TextRecycleViewActivity readingViewGroup, boolean linesPerPage)
        {
            super();
            activity = readingViewGroup;
            fromStart = linesPerPage;
        }

        @Override
        public void onShow(DialogInterface dialog)
        {
            activity.updateBottomBar();
            AppUtils.runInBackground(new ProcessDialogRunnable(this, dialog), activity);
        }

        static class ProcessDialogRunnable implements Runnable
        {
            final ShowDialogListener listener;
            final DialogInterface dialog;

            ProcessDialogRunnable(ShowDialogListener p, DialogInterface d)
            {
                super();
                listener = p;
                dialog = d;
            }

            @Override
            public void run()
            {
                try
                {
                    listener.activity.document.init();
                }
                catch (Exception unusedDiffBreakpoint)
                {
                    return;
                }
                if (listener.activity.document.getLineCount() == 1)
                {
                    listener.activity.openSingleLine();
                    if (listener.activity.isOptionsOpen && listener.activity.chapterLimit < 4)
                        listener.activity.showLimitNotice();
                }
                else
                {
                    boolean applied = listener.activity.applyFontSettings(true, listener.activity.hasEmbedFont());
                    if (listener.fromStart)
                    {
                        listener.activity.currentChapter2 = 0;
                        listener.activity.isPositionRestored = true;
                        if (listener.activity.isOptionsOpen)
                            listener.activity.hasBanner = false;
                        listener.activity.lastPageIndex = 0;
                        if (!applied)
                            listener.activity.loadText(0, null, null, false);
                    }
                    else
                    {
                        listener.activity.currentChapter2 = -1;
                        if (!applied)
                            listener.activity.loadText(-1, null, null, false);
                    }
                }
                AppUtils.dismissQuietly(dialog);
            }
        }
    }

    /**
     * Reloads the part chosen in openDocument behind a waiting dialog, then goes to (chapter,
     * offset) or to the query, and runs onDone on the UI thread.
     */
    static class ShowSearchListener implements DialogInterface.OnShowListener
    {
        final TextRecycleViewActivity activity;
        final int chapter;
        final int offset;
        final String query;
        final boolean animate;
        final Runnable onDone;

        ShowSearchListener(TextRecycleViewActivity page, int nextPageUrl, int popupInfo, String feedbackRelatedYn, boolean offlineSubscribeErrcode, Runnable serviceId)
        {
            super();
            activity = page;
            chapter = nextPageUrl;
            offset = popupInfo;
            query = feedbackRelatedYn;
            animate = offlineSubscribeErrcode;
            onDone = serviceId;
        }

        private void updateSearchButton()
        {
            if ((MainActivity.recentFileFlags & 0x8000_0000) != 0 && activity.document.getUri().toString().equals(SearchActivity.lastPageText) && SearchActivity.lastQuery != null && SearchActivity2.resultsCache != null)
            {
                activity.bookmarkButtonView.setVisibility(View.VISIBLE);
                activity.positionHelpButton();
            }
            else
            {
                activity.bookmarkButtonView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onShow(DialogInterface dialog)
        {
            activity.updateBottomBar();
            // updateSearchButton is the second runnable, the slot onCreate uses for its view work.
            AppUtils.runAsyncTask(new ConfirmAction(this, dialog), this::updateSearchButton, activity);
        }

        static class ConfirmAction implements Runnable
        {
            final ShowSearchListener listener;
            final DialogInterface dialog;

            ConfirmAction(ShowSearchListener p, DialogInterface d1)
            {
                super();
                listener = p;
                dialog = d1;
            }

            @Override
            public void run()
            {
                try
                {
                    listener.activity.document.init();
                }
                catch (Exception device2)
                {
                    return;
                }
                // A layout already started by the font change only needs the jump; otherwise the
                // position is set and the text laid out with the query.
                if (listener.activity.applyFontSettings(true, listener.activity.hasEmbedFont()))
                {
                    listener.activity.jumpToPosition(listener.chapter, listener.offset, listener.query, listener.animate);
                }
                else
                {
                    listener.activity.isPositionRestored = true;
                    listener.activity.currentChapter2 = listener.chapter;
                    listener.activity.loadText(listener.offset, listener.query, null, false);
                }
                AppUtils.dismissQuietly(dialog);
                if (listener.onDone != null)
                    listener.activity.runOnUiThread(listener.onDone);
            }
        }
    }

    /**
     * Makes the speech engine. When bit 0x1000 of the fourth speechInfo field is set, an engine
     * class is built at once: CachingTtsEngine with bit 0x100 of sortMode2, CloudTtsEngine with
     * any of the listed bits, else SimpleSpeechEngine. Otherwise the system engine is loaded
     * through TtsEngineLoader and TtsInitListener finishes the work.
     */
    static class SpeakTask implements Runnable
    {
        final TextRecycleViewActivity activity;
        final Activity uiActivity;
        final Runnable onSuccess;
        final TtsSettingsController.ListLoadListener listener;
        SpeechEngine speaker;

        SpeakTask(TextRecycleViewActivity act, Activity callback, Runnable listener, TtsSettingsController.ListLoadListener p)
        {
            activity = act;
            uiActivity = callback;
            onSuccess = listener;
            this.listener = p;
        }

        @Override
        public void run()
        {
            // engineConfig is colon-separated and its fourth field is parsed as a decimal int. Fewer
            // than four fields give 0; a non-number throws here, outside the try.
            String[] configFields = MainActivity.speechInfo.split(":");
            int configFlags = configFields.length > 3 ? Integer.parseInt(configFields[3]) : 0;
            if ((configFlags & 0x1000) != 0)
            {
                try
                {
                    SpeechEngine engine;
                    if ((MainActivity.sortMode2 & 0x100) != 0)
                        engine = new CachingTtsEngine(MainActivity.sortMode2, configFlags, uiActivity, null);
                    else if ((configFlags & 0x10000) != 0 || (configFlags & 0x40000) != 0 || (configFlags & 0x100000) != 0
                            || (configFlags & 0x8000) != 0 || (configFlags & 0x20000) != 0 || (configFlags & 0x80000) != 0)
                        engine = new CloudTtsEngine(configFlags, uiActivity, null);
                    else
                        engine = new SimpleSpeechEngine(configFlags, uiActivity);
                    // The engine's stop callback stops playback in the activity.
                    engine.setStopCallback(new RefreshRunnable(this));
                    TextRecycleViewActivity.sSpeechEngine = engine;
                    activity.populateTtsLanguages(engine);
                }
                catch (Exception unusedException)
                {
                    uiActivity.runOnUiThread(new FinishSpeakRunnable(this));
                    return;
                }
                if (listener != null)
                    uiActivity.runOnUiThread(new NotifyListenerRunnable(this));
            }
            else
            {
                speaker = new TtsEngineLoader(activity.getApplicationContext(), new TtsInitListener(this));
            }
        }

        /**
         * The engine could not be made: the cancel callback runs and the TTS setup dialog opens.
         */
        static class FinishSpeakRunnable implements Runnable
        {
            final SpeakTask speakTask;

            FinishSpeakRunnable(SpeakTask p)
            {
                super();
                speakTask = p;
            }

            @Override
            public void run()
            {
                if (speakTask.onSuccess != null)
                    speakTask.onSuccess.run();
                BrowserUtils.showTtsSetupDialog(speakTask.uiActivity);
            }
        }

        /**
         * Posted only on a successful direct engine build, and only when listener is non-null. It hands
         * the activity's ttsLanguages to the listener.
         */
        static class NotifyListenerRunnable implements Runnable
        {
            final SpeakTask speakTask;

            NotifyListenerRunnable(SpeakTask p)
            {
                super();
                speakTask = p;
            }

            @Override
            public void run()
            {
                SpeakTask taskRef = speakTask;
                taskRef.listener.onLoaded(taskRef.activity.ttsLanguages);
            }
        }

        /**
         * Given to the engine as its stop callback.
         */
        static class RefreshRunnable implements Runnable
        {
            final SpeakTask speakTask;

            RefreshRunnable(SpeakTask p)
            {
                super();
                speakTask = p;
            }

            @Override
            public void run()
            {
                speakTask.activity.stopTtsPlayback();
            }
        }

        static class TtsInitListener implements TextToSpeech.OnInitListener
        {
            final SpeakTask speakTask;

            TtsInitListener(SpeakTask p)
            {
                super();
                speakTask = p;
            }

            @Override
            public void onInit(int status)
            {
                Activity target;
                Runnable runnable;
                // 0 is TextToSpeech.SUCCESS.
                if (status == 0)
                {
                    try
                    {
                        int attempt = 0;
                        // the engine field may not be assigned yet when init completes; wait up to ~2 seconds
                        if (speakTask.speaker == null)
                            while (attempt < 20)
                            {
                                try
                                {
                                    Thread.sleep(100);
                                }
                                catch (Exception unused)
                                {
                                }
                                if (speakTask.speaker != null) break;
                                attempt++;
                            }
                        SpeakTask taskRef = speakTask;
                        taskRef.activity.populateTtsLanguages(taskRef.speaker);
                    }
                    catch (Exception e)
                    {
                        SpeakTask taskRef = speakTask;
                        taskRef.uiActivity.runOnUiThread(new HandleInitFailure(this));
                        return;
                    }
                    // The engine becomes the shared one only after its languages were listed.
                    SpeakTask taskRef = speakTask;
                    TextRecycleViewActivity.sSpeechEngine = taskRef.speaker;
                    if (taskRef.listener == null)
                        return;
                    target = taskRef.activity;
                    runnable = new NotifyReadyRunnable(this);
                }
                else
                {
                    target = speakTask.activity;
                    runnable = new FinishReadyRunnable(this);
                }
                target.runOnUiThread(runnable);
            }

            static class FinishReadyRunnable implements Runnable
            {
                final TtsInitListener listener;

                FinishReadyRunnable(TtsInitListener p)
                {
                    super();
                    listener = p;
                }

                @Override
                public void run()
                {
                    if (listener.speakTask.onSuccess != null)
                        listener.speakTask.onSuccess.run();
                    BrowserUtils.showTtsSetupDialog(listener.speakTask.uiActivity);
                }
            }

            static class HandleInitFailure implements Runnable
            {
                final TtsInitListener listener;

                HandleInitFailure(TtsInitListener p)
                {
                    super();
                    listener = p;
                }

                @Override
                public void run()
                {
                    BrowserUtils.showTtsSetupDialog(listener.speakTask.uiActivity);
                }
            }

            static class NotifyReadyRunnable implements Runnable
            {
                final TtsInitListener listener;

                NotifyReadyRunnable(TtsInitListener p)
                {
                    super();
                    listener = p;
                }

                @Override
                public void run()
                {
                    SpeakTask taskRef = listener.speakTask;
                    taskRef.listener.onLoaded(taskRef.activity.ttsLanguages);
                }
            }
        }
    }

    /**
     * Utterance callbacks for the reader's engine. Errors are ignored once option flag 0x4000000 is
     * set, and audio that starts late is counted in bottomBarHeight2.
     */
    static class SpeechProgressListener extends UtteranceProgressListener
    {
        final TextRecycleViewActivity activity;
        final SpeechEngine engine;
        private long synthStartMillis;
        private String lastUtteranceId;

        SpeechProgressListener(TextRecycleViewActivity readingLayout, SpeechEngine s0)
        {
            super();
            activity = readingLayout;
            engine = s0;
        }

        /**
         * Skips errors once bit 0x4000000 of optionFlags is set. In the foreground (boldEnabled) a
         * dialog is shown on the UI thread; in the background the text is kept in fileName for
         * onResume and speech stops.
         */
        private void reportError(String utteranceId, int errorCode)
        {
            if ((MainActivity.optionFlags & 0x4000000) != 0)
                return;
            if (activity.boldEnabled)
            {
                activity.runOnUiThread(new ReportErrorRunnable(this, utteranceId, errorCode));
                return;
            }
            activity.fileName = ReaderView.buildErrorText(engine, utteranceId, errorCode, activity);
            activity.stopTtsAndUpdateUi();
        }

        @Override
        public void onAudioAvailable(String utteranceId, byte[] audio)
        {
            // Audio that starts more than 500 ms after synthesis began counts as slow in
            // bottomBarHeight2; onResume shows the TTS notice after more than 3.
            if (!activity.boldEnabled && lastUtteranceId != null && lastUtteranceId.equals(utteranceId))
            {
                lastUtteranceId = null;
                if (SystemClock.uptimeMillis() - synthStartMillis > 500L)
                    ++activity.bottomBarHeight2;
            }
        }

        @Override
        public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount)
        {
            if (!activity.boldEnabled)
            {
                lastUtteranceId = utteranceId;
                synthStartMillis = SystemClock.uptimeMillis();
            }
        }

        @Override
        public void onDone(String utteranceId)
        {
            // While speech is busy the start only moves to the end; the next step waits.
            if (activity.optionsBusy)
            {
                MyView2.Selection sel = activity.selection;
                sel.startLine = sel.endLine;
                sel.startChar = sel.endChar;
                return;
            }
            activity.runOnUiThread(activity.afterSpeak);
        }

        @Override
        public void onError(String utteranceId)
        {
            reportError(utteranceId, 0);
        }

        @Override
        public void onError(String utteranceId, int errorCode)
        {
            reportError(utteranceId, errorCode);
        }

        @Override
        public void onStart(String utteranceId)
        {
        }

        /**
         * Stops speech, releases the screen, and offers to send the error text or open the help
         * page; either answer can turn the dialog off through bit 0x4000000 of optionFlags.
         */
        static class ReportErrorRunnable implements Runnable
        {
            final SpeechProgressListener listener;
            final String utteranceId;
            final int errorCode;

            ReportErrorRunnable(SpeechProgressListener listener, String utteranceId, int errorCode)
            {
                super();
                this.listener = listener;
                this.utteranceId = utteranceId;
                this.errorCode = errorCode;
            }

            @Override
            public void run()
            {
                if (listener.engine == null)
                    return;
                String msg = ReaderView.buildErrorText(listener.engine, utteranceId, errorCode, listener.activity);
                listener.activity.stopTtsPlayback();
                listener.activity.applyKeepScreenOn(true, false);
                MessageDialog dialog = new MessageDialog(listener.activity, listener.activity.getString(StringIds.tts) + " " + listener.activity.getString(StringIds.err), listener.activity.getString(StringIds.ttserror), listener.activity.getString(StringIds.senderror), listener.activity.getString(StringIds.info))
                {
                    @Override
                    public void onNegative()
                    {
                        if (!isDoNotShowAgain())
                        {
                            MainActivity.optionFlags |= 0x400_0000;
                            MainActivity.saveSettings(listener.activity);
                        }
                        if (dismissed)
                            BrowserUtils.openUrl(listener.activity, "https://blog.example/tts-help");
                    }

                    @Override
                    public void onPositive()
                    {
                        if (!isDoNotShowAgain())
                        {
                            MainActivity.optionFlags |= 0x400_0000;
                            MainActivity.saveSettings(listener.activity);
                        }
                        AppUtils.sendErrorMail(listener.activity, msg);
                    }
                };
                dialog.showDialog();
            }
        }
    }
}
