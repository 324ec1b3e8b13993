package my.download;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public abstract class ReaderView extends View {
    static int columnCount = 3;
    static Typeface boldTypeface;
    static String currentFilePath;
    private static int soundId;
    static long animDuration = 800L;
    static StringBuilder textBuffer = new StringBuilder();
    static int retryLimit = 3;
    float textTop;
    BookSource textSource;
    int chapterIndex;
    boolean restoreScroll;
    boolean displayed;
    boolean pageTurning;
    boolean fullScreen;
    protected boolean dirty;
    protected boolean zoomLocked;
    boolean scrolling;
    int scrollState;
    ScaleGestureDetector scaleDetector;
    boolean textReady;
    long lastTouchTime;
    int lineHeight;
    int loadState;
    int linesPerPage;
    int columnWidth;
    int errorState;
    long lastSwipeTime;
    TextViewActivity activity;
    int pageCount;
    String statusText;
    int savedFirstLine;
    Window window;
    private int clipLeft;
    int firstVisibleIndex;
    private int clipTop;
    int savedPosition;
    private String clockText;
    private int clipRight;
    int currentPage;
    int firstLine;
    int selectionStartLine;
    int selectionStartChar;
    int selectionEndLine;
    int selectionEndChar;
    final Paint textPaint = new Paint();
    private final Paint overlayPaint = new Paint();
    /**
     * -1 in these four fields means no highlight.
     */
    int highlightStartLine = -1;
    int highlightStartChar = -1;
    int highlightEndLine = -1;
    int highlightEndChar = -1;
    LinePosition startPosition = new LinePosition();
    LinePosition endPosition = new LinePosition();
    int jumpState;
    private final Runnable tickRunnable;
    private final StringBuilder lineBuilder;
    Matrix pageMatrix;
    int scrollDelta;
    private final Rect clipRect;
    PointF touchPoint;
    TextPaginator paginator;

    /**
     * Edits the current file or opens a search for it. Action 8 means search, seeded with the
     * touched word unless started from the menu. Any other action means edit. Only "file" URIs
     * backed by a LocalBookSource get that far; every other source only shows a warning.
     */
    void startEdit(boolean fromMenu, int action) {
        Uri uri = getTextInterface().getUri();
        if (!"file".equals(uri.getScheme())) {
            new MessageDialog(activity, activity.getString(StringIds.warning),
                    activity.getString(StringIds.edittext_unsupport1), false, false).show();
            return;
        }
        BookSource source = textSource;
        if (source instanceof LocalBookSource) {
            LocalBookSource localSource = (LocalBookSource) source;
            // The restricted check applies to action 6 alone.
            if (localSource.isRestricted() && action == 6) {
                PermissionHelper.showRestricted(activity);
                return;
            }
            if (localSource.isEditUnsupported()) {
                new MessageDialog(activity, activity.getString(StringIds.warning),
                        activity.getString(StringIds.edittext_unsupport2), false, false).show();
                return;
            }
            String path = uri.getPath();
            File file = new File(path);
            // When the file needs a storage grant, the work is deferred to the callback. The
            // return below keeps it from also running now.
            if (StorageAccess.needsGrant(file)) {
                StorageAccess.requestGrant(file, activity, action, new StorageAccess.GrantCallback() {
                    @Override
                    public void onGranted(Uri grantedUri, String name) {
                        if (action == 8) {
                            String word = !fromMenu ? getWordAtTouch(null) : null;
                            openSearch(word, false);
                        } else {
                            editFile(fromMenu, file);
                        }
                    }

                    @Override
                    public void onDenied(String target) {
                        new ConfirmDialog(ReaderView.this.activity, StringIds.info) {
                            @Override
                            public void onNegative() {
                                // The guide is shown on the negative button only when the dialog's
                                // check box was ticked.
                                if (checked) {
                                    StorageAccess.showGuide(ReaderView.this.activity);
                                }
                            }

                            @Override
                            public void onPositive() {
                                // Tree access is requested with code 43 for the search action and
                                // 42 for editing. The result handler tells the two apart by these
                                // codes.
                                StorageAccess.requestTreeAccess(ReaderView.this.activity,
                                        StorageAccess.toTreeUri(target), action == 8 ? 43 : 42);
                            }
                        }.show();
                    }
                });
                return;
            }
            if (action == 8) {
                openSearch(!fromMenu ? getWordAtTouch(null) : null, false);
            } else {
                editFile(fromMenu, file);
            }
            return;
        }
        new MessageDialog(activity, activity.getString(StringIds.warning),
                activity.getString(StringIds.editwarn2), false, false).show();
    }

    /**
     * Shows the reading action menu. labels and icons are parallel arrays, so every branch must
     * keep them the same length and order. ReaderActionMenu receives them together with the same
     * imageBook, withMenu and editable flags.
     */
    void showActionMenu(boolean withMenu) {
        if (activity.panelVisible) {
            activity.panelVisible = false;
            activity.hidePanel();
        }
        Resources resources = activity.getResources();
        String extension = Utils.getExtension(textSource.getName());
        boolean imageBook = textSource.getType() == 1;
        // Files with the "met" extension are never offered editing, even when their type is
        // otherwise editable.
        boolean editable = Utils.isEditableType(extension) && !"met".equals(extension);
        Bitmap[] icons;
        String[] labels;
        // Type 1 sources shown in a view mode below 4 get the reduced set, with no character-level
        // selection or speech.
        if (imageBook && activity.viewMode < 4) {
            boolean epub = activity.isEpub;
            // withMenu decides the last entry: "show menu" when true, "info" otherwise.
            if (withMenu) {
                if (!epub) {
                    labels = new String[]{activity.getString(StringIds.selectact2), activity.getString(StringIds.slide),
                            activity.getString(StringIds.showmenu)};
                    icons = new Bitmap[]{Icons.select2(resources), Icons.slide(resources), Icons.menu(resources)};
                } else {
                    labels = new String[]{activity.getString(StringIds.selectact2), activity.getString(StringIds.slide),
                            activity.getString(StringIds.epuballopen), activity.getString(StringIds.showmenu)};
                    icons = new Bitmap[]{Icons.select2(resources), Icons.slide(resources), Icons.openAll(resources),
                            Icons.menu(resources)};
                }
            } else if (!epub) {
                labels = new String[]{activity.getString(StringIds.selectact2), activity.getString(StringIds.slide),
                        activity.getString(StringIds.info)};
                icons = new Bitmap[]{Icons.select2(resources), Icons.slide(resources), Icons.info(resources)};
            } else {
                labels = new String[]{activity.getString(StringIds.selectact2), activity.getString(StringIds.slide),
                        activity.getString(StringIds.epuballopen), activity.getString(StringIds.info)};
                icons = new Bitmap[]{Icons.select2(resources), Icons.slide(resources), Icons.openAll(resources),
                        Icons.info(resources)};
            }
        } else if (withMenu) {
            if (editable) {
                labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                        activity.getString(StringIds.selectact3), activity.getString(StringIds.tts),
                        activity.getString(StringIds.slide), activity.getString(StringIds.edittext2),
                        activity.getString(StringIds.showmenu)};
                icons = new Bitmap[]{Icons.select1(resources), Icons.select2(resources), Icons.select3(resources),
                        Icons.tts(resources), Icons.slide(resources), Icons.edit(resources), Icons.menu(resources)};
            } else if (activity.isEpub) {
                labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                        activity.getString(StringIds.selectact3), activity.getString(StringIds.tts),
                        activity.getString(StringIds.slide),
                        activity.getString(activity.viewMode < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),
                        activity.getString(StringIds.showmenu)};
                icons = new Bitmap[]{Icons.select1(resources), Icons.select2(resources), Icons.select3(resources),
                        Icons.tts(resources), Icons.slide(resources), Icons.openAll(resources), Icons.menu(resources)};
            } else {
                labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                        activity.getString(StringIds.selectact3), activity.getString(StringIds.tts),
                        activity.getString(StringIds.slide), activity.getString(StringIds.showmenu)};
                icons = new Bitmap[]{Icons.select1(resources), Icons.select2(resources), Icons.select3(resources),
                        Icons.tts(resources), Icons.slide(resources), Icons.menu(resources)};
            }
        } else if (editable) {
            labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                    activity.getString(StringIds.selectact3), activity.getString(StringIds.tts),
                    activity.getString(StringIds.slide), activity.getString(StringIds.edittext2),
                    activity.getString(StringIds.info)};
            icons = new Bitmap[]{Icons.select1(resources), Icons.select2(resources), Icons.select3(resources),
                    Icons.tts(resources), Icons.slide(resources), Icons.edit(resources), Icons.info(resources)};
        } else if (activity.isEpub) {
            labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                    activity.getString(StringIds.selectact3), activity.getString(StringIds.tts),
                    activity.getString(StringIds.slide),
                    activity.getString(activity.viewMode < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),
                    activity.getString(StringIds.info)};
            icons = new Bitmap[]{Icons.select1(resources), Icons.select2(resources), Icons.select3(resources),
                    Icons.tts(resources), Icons.slide(resources), Icons.openAll(resources), Icons.info(resources)};
        } else {
            labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                    activity.getString(StringIds.selectact3), activity.getString(StringIds.tts),
                    activity.getString(StringIds.slide), activity.getString(StringIds.info)};
            icons = new Bitmap[]{Icons.select1(resources), Icons.select2(resources), Icons.select3(resources),
                    Icons.tts(resources), Icons.slide(resources), Icons.info(resources)};
        }
        new ReaderActionMenu(this, activity, activity.getString(StringIds.selectact), labels, icons, imageBook,
                withMenu, editable).show();
    }

    /**
     * Shows the display settings menu. It is built like showActionMenu, with the same
     * parallel-array rule for labels and icons. The EPUB branches below carry no charset entry.
     */
    void showSettingsMenu(boolean withMenu) {
        if (activity.panelVisible) {
            activity.panelVisible = false;
            activity.hidePanel();
        }
        Resources resources = activity.getResources();
        String extension = Utils.getExtension(textSource.getName());
        boolean imageBook = textSource.getType() == 1;
        boolean editable = Utils.isEditableType(extension) && !"met".equals(extension);
        Bitmap[] icons;
        String[] labels;
        if (imageBook && activity.viewMode < 4) {
            boolean epub = activity.isEpub;
            if (withMenu) {
                if (!epub) {
                    labels = new String[]{activity.getString(StringIds.selectact2),
                            activity.getString(StringIds.colorsettings), activity.getString(StringIds.showmenu)};
                    icons = new Bitmap[]{Icons.select2(resources), Icons.colors(resources), Icons.menu(resources)};
                } else {
                    labels = new String[]{activity.getString(StringIds.selectact2),
                            activity.getString(StringIds.colorsettings), activity.getString(StringIds.epuballopen),
                            activity.getString(StringIds.showmenu)};
                    icons = new Bitmap[]{Icons.select2(resources), Icons.colors(resources), Icons.openAll(resources),
                            Icons.menu(resources)};
                }
            } else if (!epub) {
                labels = new String[]{activity.getString(StringIds.selectact2),
                        activity.getString(StringIds.colorsettings), activity.getString(StringIds.info)};
                icons = new Bitmap[]{Icons.select2(resources), Icons.colors(resources), Icons.info(resources)};
            } else {
                labels = new String[]{activity.getString(StringIds.selectact2),
                        activity.getString(StringIds.colorsettings), activity.getString(StringIds.epuballopen),
                        activity.getString(StringIds.info)};
                icons = new Bitmap[]{Icons.select2(resources), Icons.colors(resources), Icons.openAll(resources),
                        Icons.info(resources)};
            }
        } else if (withMenu) {
            if (editable) {
                labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                        activity.getString(StringIds.font_effect), activity.getString(StringIds.colorsettings),
                        activity.getString(StringIds.charset), activity.getString(StringIds.edittext2),
                        activity.getString(StringIds.showmenu)};
                icons = new Bitmap[]{Icons.select1(resources), Icons.select2(resources), Icons.fontEffect(resources),
                        Icons.colors(resources), Icons.charset(resources), Icons.edit(resources), Icons.menu(resources)};
            } else if (activity.isEpub) {
                labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                        activity.getString(StringIds.font_effect), activity.getString(StringIds.colorsettings),
                        activity.getString(activity.viewMode < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),
                        activity.getString(StringIds.showmenu)};
                icons = new Bitmap[]{Icons.select1(resources), Icons.select2(resources), Icons.fontEffect(resources),
                        Icons.colors(resources), Icons.openAll(resources), Icons.menu(resources)};
            } else {
                labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                        activity.getString(StringIds.font_effect), activity.getString(StringIds.colorsettings),
                        activity.getString(StringIds.charset), activity.getString(StringIds.showmenu)};
                icons = new Bitmap[]{Icons.select1(resources), Icons.select2(resources), Icons.fontEffect(resources),
                        Icons.colors(resources), Icons.charset(resources), Icons.menu(resources)};
            }
        } else if (editable) {
            labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                    activity.getString(StringIds.font_effect), activity.getString(StringIds.colorsettings),
                    activity.getString(StringIds.charset), activity.getString(StringIds.edittext2),
                    activity.getString(StringIds.info)};
            icons = new Bitmap[]{Icons.select1(resources), Icons.select2(resources), Icons.fontEffect(resources),
                    Icons.colors(resources), Icons.charset(resources), Icons.edit(resources), Icons.info(resources)};
        } else if (activity.isEpub) {
            labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                    activity.getString(StringIds.font_effect), activity.getString(StringIds.colorsettings),
                    activity.getString(activity.viewMode < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),
                    activity.getString(StringIds.info)};
            icons = new Bitmap[]{Icons.select1(resources), Icons.select2(resources), Icons.fontEffect(resources),
                    Icons.colors(resources), Icons.openAll(resources), Icons.info(resources)};
        } else {
            labels = new String[]{activity.getString(StringIds.selectact1), activity.getString(StringIds.selectact2),
                    activity.getString(StringIds.font_effect), activity.getString(StringIds.colorsettings),
                    activity.getString(StringIds.charset), activity.getString(StringIds.info)};
            icons = new Bitmap[]{Icons.select1(resources), Icons.select2(resources), Icons.fontEffect(resources),
                    Icons.colors(resources), Icons.charset(resources), Icons.info(resources)};
        }
        new ReaderSettingsMenu(this, activity, activity.getString(StringIds.selectact), labels, icons, imageBook,
                withMenu, editable).show();
    }

    void showIndicator() {
        activity.indicatorView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) activity.indicatorView.getLayoutParams();
        // The indicator sits 5 dp below the rounded-up status bar position. A position of 24.3 px
        // gives 25 px plus 5 dp.
        layoutParams.topMargin = (int) Math.ceil(getStatusBarPos()) + Utils.dpToPx(activity, 5.0F);
        activity.indicatorView.setLayoutParams(layoutParams);
    }

    /**
     * Starts a reading session from the current view. An empty text only shows a toast.
     */
    void startReading(boolean fromStart) {
        if (paginator.getLineCount() == 0) {
            Toast.makeText(activity, activity.getString(StringIds.notext), Toast.LENGTH_SHORT).show();
            return;
        }
        // A pending jump and a running auto-scroll are cleared first, and the selection is
        // dropped, so they don't compete with the session.
        TextViewView.pendingJump = 0;
        stopAutoScroll();
        activity.selectionStart = -1;
        activity.selectionEnd = -1;
        // Bit 1 marks continuous mode and bit 2 highlighting. Both on gives flags 3.
        int flags = activity.continuous ? 1 : 0;
        if (activity.highlight) {
            flags |= 2;
        }
        // The current page is passed only when the visible top line equals firstLine. Otherwise
        // the session gets an empty page list.
        if (getVisibleFirst() == firstLine) {
            activity.session = new ReadingSession(activity, textSource.getName(), fromStart,
                    new int[]{currentPage}, flags);
        } else {
            activity.session = new ReadingSession(activity, textSource.getName(), fromStart, new int[0], flags);
        }
        activity.session.begin();
    }

    /**
     * Returns the word under the last touch point, or "" when the touch is outside the text or
     * past the measured characters. Never returns null. When lineOut is given, its first slot gets
     * the clamped row even if "" is returned.
     */
    String getWordAtTouch(int[] lineOut) {
        // The row is ceil((y - textTop) / lineHeight), clamped to 0..linesPerPage-1. With textTop
        // 10 and lineHeight 40, y 130 gives row 3 and y 131 gives row 4.
        int line = Math.max(0, Math.min(linesPerPage - 1,
                (int) Math.ceil((touchPoint.y - textTop) / lineHeight)));
        if (lineOut != null) {
            lineOut[0] = line;
        }
        float x = touchPoint.x;
        int first = firstLine;
        if (first + line >= 0 && first + line < paginator.getLineCount()) {
            // Measurement runs on the trimmed line, so leading whitespace does not shift the hit
            // test. x is compared from the left padding.
            String text = paginator.getLine(firstLine + line).trim();
            int length = text.length();
            if (length > 0) {
                int paddingLeft = getPaddingLeft();
                // Prefix widths grow until one reaches x. The character before that prefix end is
                // the one hit. The loop stops before the full length, so a one-character line, or
                // a touch past the last character's start, yields "".
                for (int end = 1; end < length; end++) {
                    if (paddingLeft + textPaint.measureText(text, 0, end) >= x) {
                        return extractWord(text, end - 1, 20);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Reloads at the saved position, with no search query or anchor.
     */
    void reload() {
        load(savedPosition, null, null);
    }

    /**
     * Lays out the text for this view and positions it, then schedules one UI-thread follow-up.
     * This method posts to the UI thread through runOnUiThread. A layout failure or an
     * OutOfMemoryError or other Throwable returns before that follow-up is posted.
     */
    void load(int position, String query, String anchor) {
        try {
            // keeps the IOException handler below reachable for the compiler
            if (false) {
                throw (IOException) null;
            }
            TextPaginator lines = paginator;
            if (lines != null) {
                lines.clear();
            }
            // A source whose type is not 2, shown in a view mode below 4, gets no text layout. It
            // is treated as a single ready page at index 0.
            if (textSource.getType() != 2 && activity.viewMode < 4) {
                textReady = true;
                errorState = 0;
                pageCount = 1;
                currentPage = 0;
            } else {
                // loadState moves from 1 during layout to 2 once layout succeeded, and to 3 once
                // the target position is applied.
                loadState = 1;
                // textReady takes the layout result here, so a failed layout leaves it false for
                // drawing code.
                if (!(textReady = layoutText(paginator))) {
                    // A repaint is only posted when layoutText left a positive errorState. A plain
                    // false with errorState 0 changes nothing on screen.
                    if (errorState > 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                invalidate();
                            }
                        });
                    }
                    // An auto-scroll in a displayed view is stopped. Otherwise it is only
                    // released.
                    if (activity.autoScrolling) {
                        if (displayed) {
                            stopAutoScroll();
                        } else {
                            releaseAutoScroll();
                        }
                    }
                    return;
                }
                errorState = 0;
                loadState = 2;
                prepareLayout();
                if (anchor != null) {
                    // found stays {-1, -1} when the anchor is not located. Then chapterIndex and
                    // position are left alone and no jump happens. A non-null anchor requires
                    // textSource to be an EpubSource, or the cast fails and the Throwable handler
                    // runs.
                    int[] found = {-1, -1};
                    ((EpubSource) textSource).findAnchor(anchor, found);
                    int chapter = found[0];
                    if (chapter >= 0) {
                        chapterIndex = chapter;
                        position = found[1];
                        goToPosition(position);
                    }
                } else if (position < 0) {
                    firstLine = savedFirstLine;
                    resetView();
                    selectionEndChar = -1;
                    selectionStartChar = -1;
                    selectionEndLine = -1;
                    selectionStartLine = -1;
                    highlightStartChar = -1;
                    highlightStartLine = -1;
                    highlightEndChar = -1;
                    highlightEndLine = -1;
                    // The page index follows from the restored top line. For example, firstLine 45
                    // with linesPerPage 20 gives page 2. linesPerPage must be non-zero here.
                    currentPage = firstLine / linesPerPage;
                } else if (query != null) {
                    goToPositionMatching(position, query, false);
                } else {
                    goToPosition(position);
                }
                loadState = 3;
            }
        } catch (IOException ex) {
            // errorState 1 marks an I/O failure and 2 marks memory exhaustion. A view that is not
            // yet displayed cannot show the error, so the activity is finished instead.
            textReady = false;
            errorState = 1;
            if (displayed) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.autoScrolling) {
                            stopAutoScroll();
                        }
                        invalidate();
                    }
                });
            } else {
                if (activity.autoScrolling) {
                    releaseAutoScroll();
                }
                activity.finish();
            }
        } catch (OutOfMemoryError ex) {
            textReady = false;
            errorState = 2;
            if (displayed) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.autoScrolling) {
                            stopAutoScroll();
                        }
                        invalidate();
                    }
                });
            } else {
                if (activity.autoScrolling) {
                    releaseAutoScroll();
                }
                activity.finish();
            }
            return;
        } catch (Throwable ex) {
            if (displayed) {
                // The stack trace is captured on the loading thread, before posting, so the UI
                // runnable only displays it.
                String report = Utils.stackTraceToString(ex);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.autoScrolling) {
                            stopAutoScroll();
                        }
                        Utils.showErrorReport(activity, report, StringIds.errormail_title);
                    }
                });
            } else {
                if (activity.autoScrolling) {
                    releaseAutoScroll();
                }
                activity.finish();
            }
            return;
        }
        // The follow-up is chosen once, from the autoScrolling and panelVisible flags as they are
        // now, not when the runnable runs. Auto-scroll takes precedence over the panel.
        activity.runOnUiThread(activity.autoScrolling ? new Runnable() {
            @Override
            public void run() {
                updateTitle(null, true);
                if (textSource.getType() == 2) {
                    scrollToLine(firstLine, 0);
                    activity.updateAutoScroll(restoreScroll);
                } else {
                    invalidate();
                }
            }
        } : activity.panelVisible ? new Runnable() {
            @Override
            public void run() {
                // resumeLine is set to the current page before moving, so the panel's seek state
                // matches the page shown.
                moveToPage(activity.resumeLine = currentPage, false, true, false);
                activity.finishSeek();
            }
        } : new Runnable() {
            @Override
            public void run() {
                updateTitle(null, true);
                invalidate();
            }
        });
    }

    /**
     * jumpState is 2 only while setScrollPosition runs and returns to 0 afterwards. The pause flag
     * is cleared before stopping, so auto-scroll does not stay paused.
     */
    void jumpToPosition(int position) {
        jumpState = 2;
        scrollDelta = 0;
        if (activity.autoScrolling) {
            activity.autoScrollPaused = false;
            stopAutoScroll();
        }
        if (activity.panelVisible) {
            activity.hidePanel();
        }
        setScrollPosition(position, true);
        jumpState = 0;
    }
}
