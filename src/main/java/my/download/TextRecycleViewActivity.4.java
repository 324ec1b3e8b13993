package my.download;

import android.app.Activity;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import speech.SpeechEngine;

public class TextRecycleViewActivity extends Activity implements ViewerCallback {
    static float savedTextScale;
    static SpeechEngine sSpeechEngine;
    boolean fullScreen;
    boolean ttsPaused;
    ImageButton menuButton;
    int lastOrientation;
    boolean nightMode;
    ImageButton ttsButton;
    int fontSize;
    boolean scrollMode;
    BookSource document;
    int bottomBarHeight;
    boolean touchLocked;
    int textColor;
    int pageLength;
    boolean menuShown;
    int fontSize2;
    boolean closedAfterRead;
    boolean closedForReturn;
    String bgColorName;
    int bottomMarginEnabled;
    boolean waitForLayout;
    int currentLine;
    boolean loaded;
    boolean hasTtsVoice;
    boolean continueAfterLast;
    boolean bold;
    boolean isTwoPage;
    boolean hasPendingUpdate;
    boolean preferencesLocked;
    long lastSpeechTime;
    boolean isChaptered;
    int speechIndex;
    boolean refreshView;
    int sleepTimerMs;
    int chapterMode;
    int playBottom;
    MyRecylerView recyclerView;
    boolean nextFileBusy;
    LinearLayoutManager layoutManager;
    ProgressBar progressBar;
    AudioManager.OnAudioFocusChangeListener audioFocusListener;
    int reopenMode;
    long progressEndTime;
    View rootView;
    int closeResult;
    int readingSpeed;
    int lastScrollY;
    int ttsExtraOption;
    boolean progressShown;
    View topBar;
    String bookTitle;
    boolean twoPageMode;
    boolean progressPaused;
    View bottomBar;
    boolean autoNextEnabled;
    boolean slideShowRunning;
    int progressChars;
    Runnable pendingTask;
    boolean volumeKeyPaging;
    boolean landscape;
    TextView titleText;
    String lastSearch;
    ImageView backgroundImage;
    View menuView;
    Bitmap backgroundBitmap;
    boolean ttsSpeaking;
    boolean ttsStarted;
    boolean ttsReady;
    ViewerPanel panel;
    AudioManager audioManager;
    boolean ttsIgnoreSelection;
    boolean ttsScreenOffMode;
    TtsHelper ttsHelper;
    MyView2 textView;
    boolean resumed;
    boolean fromLauncher;
    MyView2.Selection selection = new MyView2.Selection();
    int pendingStartOffset = -1;
    int pendingEndOffset = -1;
    protected float lineSpacing2 = 1.6F;
    float[] hsv = new float[3];
    final int touchSlop;
    int fontIndex;
    ArrayList ttsLanguages;
    Bundle ttsParams;
    private final Runnable finishRunnable;
    private final StringBuilder textBuffer;
    Runnable delayedTask;
    TextPaginator textModel;
    Paint textPaint;

    /**
     * A negative pendingFlag means no position is pending, so nothing happens. If the pending page
     * is already current, only the visible lines are redrawn. Otherwise the current page's
     * selection is cleared before scrolling away.
     */
    private void restorePosition() {
        if (selection.pendingFlag >= 0) {
            int current = getCurrentPage();
            if (selection.pendingFlag == current && layoutManager.V1() >= 0) {
                refreshVisibleLines(selection);
            } else {
                resetPageView(current);
                refreshView = true;
                scrollToPage(selection.pendingFlag);
            }
        }
    }

    /**
     * Parses a hexadecimal color code, skipping a leading "hsv#" prefix or a single prefix character.
     */
    static int parseColorCode(String code) {
        // Parsed as a long so that 8-digit codes with the top bit set still parse; the int cast
        // then keeps the ARGB bits. For example, "#ff000000" gives 0xff000000, which is -16777216
        // as an int. Text that is not hex, or is empty after the prefix, throws
        // NumberFormatException.
        int value = (int) Long.parseLong(code.substring(code.startsWith("hsv#") ? 4 : 1), 16);
        return value;
    }

    void resetPageView(int page) {
        TextPageAdapter.PageViewHolder holder = (TextPageAdapter.PageViewHolder) recyclerView.X(page);
        // If no holder comes back for the page, there is no selection to clear and the call does
        // nothing.
        if (holder != null) {
            holder.pageView.selection.reset();
        }
    }

    void onTtsInitialized(DialogInterface dialog, SpeechEngine engine) {
        // A null engine means initialisation failed, so only the waiting dialog is closed.
        if (engine == null) {
            AppUtils.dismissQuietly(dialog);
            return;
        }
        speechIndex = 0;
        ttsParams.putString("streamType", String.valueOf(AudioManager.STREAM_MUSIC));
        int langIndex = MainActivity.ttsLanguageIndex;
        // An out-of-range stored index is reset to 0. If the language list is empty, the name
        // stays "" and the app locale branch below is used.
        if (langIndex < 0 || langIndex >= ttsLanguages.size()) {
            MainActivity.ttsLanguageIndex = 0;
        }
        String langName;
        if (MainActivity.ttsLanguageIndex < ttsLanguages.size()) {
            langName = (String) ttsLanguages.get(MainActivity.ttsLanguageIndex);
        } else {
            langName = "";
        }
        try {
            if (langName.equals(getString(StringIds.korean))) {
                engine.setLanguage(Locale.KOREAN);
                ViewSettings.appResources = BrowserUtils.getLocalizedResources(this, 0);
            } else if (langName.equals(getString(StringIds.english))) {
                engine.setLanguage(Locale.ENGLISH);
                ViewSettings.appResources = BrowserUtils.getLocalizedResources(this, 1);
            } else if (langName.equals(getString(StringIds.japanese))) {
                engine.setLanguage(Locale.JAPANESE);
                ViewSettings.appResources = BrowserUtils.getLocalizedResources(this, 2);
            } else if (langName.equals(getString(StringIds.chinese3))) {
                engine.setLanguage(Locale.CHINESE);
                ViewSettings.appResources = BrowserUtils.getLocalizedResources(this, 3);
            } else if (langName.equals(getString(StringIds.spanish))) {
                engine.setLanguage(AppUtils.LOCALE_SPANISH);
                ViewSettings.appResources = BrowserUtils.getLocalizedResources(this, 4);
            } else if (langName.equals(getString(StringIds.turkish))) {
                engine.setLanguage(AppUtils.LOCALE_TURKISH);
                ViewSettings.appResources = BrowserUtils.getLocalizedResources(this, 5);
            } else {
                Locale locale = AppUtils.getAppLocale();
                engine.setLanguage(locale);
                ViewSettings.appResources = BrowserUtils.getLocalizedResources(this, BrowserUtils.getLanguageIndex(locale));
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
        String[] settings = MainActivity.ttsSettings.split(":");
        // The first field is a rate step, offset by 4 and divided by 10. "6" gives 1.0 and "0"
        // gives 0.4. A non-numeric field throws NumberFormatException.
        engine.setSpeechRate((Integer.parseInt(settings[0]) + 4) / 10.0F);
        if (settings.length > 3) {
            int flags = Integer.parseInt(settings[3]);
            ttsScreenOffMode = (flags & 1) != 0;
            // Screen-off mode always implies ignoring the selection. Bit 0x400 turns that on by
            // itself.
            ttsIgnoreSelection = ttsScreenOffMode || (flags & 0x400) != 0;
        } else {
            ttsScreenOffMode = false;
            ttsIgnoreSelection = false;
        }
        // When fewer than three fields are stored, the extra option defaults to 1.
        ttsExtraOption = settings.length > 2 ? Integer.parseInt(settings[2]) : 1;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyKeepScreenOn(!ttsScreenOffMode, true);
            }
        });
        // The bits are checked highest first, so 0x10 wins over 8, 4 and 2. With three or fewer
        // fields the previous sleepTimerMs is kept unchanged.
        if (settings.length > 3) {
            int flags = Integer.parseInt(settings[3]);
            // Sleep timer: -1 means no limit, otherwise a duration in milliseconds
            if ((flags & 0x10) != 0) sleepTimerMs = -1;
            else if ((flags & 8) != 0) sleepTimerMs = 2 * 60 * 60000;
            else if ((flags & 4) != 0) sleepTimerMs = 1 * 60 * 60000;
            else if ((flags & 2) != 0) sleepTimerMs = 30 * 60000;
            else sleepTimerMs = 0;
        }
        lastSpeechTime = 0;
        engine.setOnUtteranceProgressListener(new SpeechProgressListener(this, engine));
        // Only the engine held in sSpeechEngine starts playback. Any other engine gets its
        // listener and nothing more.
        if (sSpeechEngine != null && sSpeechEngine == engine) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (sleepTimerMs != 0) {
                        Intent ttsIntent = new Intent(TextRecycleViewActivity.this, TtsService.class);
                        ttsIntent.putExtra("class", TextRecycleViewActivity.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // ForegroundServiceStartNotAllowedException only exists above R, so
                            // the catch is limited to those versions. When it is thrown, nothing
                            // after it in this runnable runs.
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
                    speakCurrent();
                }
            });
        }
    }

    void showReopenDialog() {
        // Bit 0x4000 of noticeFlags suppresses this notice for good once set.
        if ((MainActivity.noticeFlags & 0x4000) != 0) {
            return;
        }
        new MessageDialog(this, getString(StringIds.reopen), getString(StringIds.epuballopen4),
                getString(StringIds.epubchapteropen), false, true, true, getString(StringIds.info), false) {
            @Override
            public void onNegative() {
                // The suppress bit is stored whenever isDoNotShowAgain() returns false, on either
                // button.
                if (!isDoNotShowAgain()) {
                    MainActivity.noticeFlags |= 0x4000;
                    MainActivity.saveSettings(TextRecycleViewActivity.this);
                }
                if (dismissed) {
                    BrowserUtils.openUrl(TextRecycleViewActivity.this, "https://help.example/reopen-notice");
                }
            }

            @Override
            public void onPositive() {
                // reopenMode must be set before reopenMe so that the reopen picks up mode 2.
                reopenMode = 2;
                if (!isDoNotShowAgain()) {
                    MainActivity.noticeFlags |= 0x4000;
                    MainActivity.saveSettings(TextRecycleViewActivity.this);
                }
                reopenMe(null);
            }
        }.showDialog();
    }

    boolean tryOpenImage() {
        if (document == null) {
            return false;
        }
        boolean ret = false;
        if (computeCharOffset() || document.getKind() == 1) {
            String filepath = getCurrentFilePath();
            if (filepath != null) {
                String archiveName = TextViewActivity.buildHistoryEntry(this, document, getReadPosition());
                if (archiveName != null) {
                    // closeResult is -2 only after returnToNextFile, so in that case the file
                    // itself is recorded with false.
                    ImageViewActivity.rememberRecentFile(filepath, this, closeResult != -2);
                    ImageViewActivity.rememberRecentFile(archiveName, this, false);
                } else {
                    ImageViewActivity.rememberRecentFile(filepath, this, true);
                }
                // Returns true only when there is a current file path to record.
                ret = true;
            }
        }
        return ret;
    }

    void closeDocument() {
        try {
            if (document != null) {
                // The document is closed before its type-specific release. Any exception is
                // swallowed so that closing never throws to the caller.
                document.close();
                if (document.getType() == 4) {
                    ((ArchiveDocument) document).release();
                } else if (document instanceof BookPageSource) {
                    ((BookPageSource) document).release();
                }
            }
        } catch (Exception e) {
            // no-op
        }
    }

    void loadPages(Activity activity, TtsHelper.ListLoadListener loadedListener, Runnable cancelled) {
        SpeakTask task = new SpeakTask(this, activity, cancelled, loadedListener);
        AppUtils.runInBackground(task, activity);
    }

    void startProgressBar() {
        // Viewer option 0x8000 turns the progress bar off completely.
        if (progressBar != null && (MainActivity.viewerOptions & 0x8000) == 0) {
            progressBar.setVisibility(View.VISIBLE);
            progressShown = true;
            progressPaused = false;
            int toastDuration = 2; // seconds
            if (document.getKind() != 1) {
                progressChars = getPageCharCount();
                // Duration is the page's chars * 60 / readingSpeed seconds, at least 2. For
                // example, 1500 chars at 300 gives 300 s. readingSpeed must be non-zero here.
                toastDuration = Math.max(2, progressChars * 60 / readingSpeed);
            } else {
                progressChars = 0;
            }
            progressEndTime = System.currentTimeMillis() + toastDuration * 1000L;
            // One tick per 0.1 s, so 300 s gives max 3000. The bar starts full.
            progressBar.setMax(toastDuration * 10);
            progressBar.setProgress(10 * toastDuration);
        }
    }

    boolean savePreferences() {
        // While locked, nothing is written and the caller gets false.
        if (preferencesLocked) {
            return false;
        }
        SharedPreferences.Editor editor = getSharedPreferences("guelga-pref", MODE_PRIVATE).edit();
        editor.putInt("tcolor", textColor);
        editor.putString("bgcolor", bgColorName);
        editor.putInt("tsize", fontSize2);
        // Spacing is stored as percent above 1.0: 1.6 is stored as 60.
        editor.putInt("space", (int) (lineSpacing2 * 100) - 100);
        String appliedFontName = getFontName();
        // Fonts whose names start with "embed" are never saved. "custom" is saved with the book
        // title appended, so each book keeps its own custom font.
        if (!appliedFontName.startsWith("embed"))
            editor.putString("font", appliedFontName.equals("custom") ? "custom" + bookTitle : appliedFontName);
        editor.putBoolean("bold", bold);
        editor.putBoolean("shadow", hasTtsVoice);
        editor.putBoolean("italic", isTwoPage);
        editor.putInt("paging2", MainActivity.pagingFlags);
        editor.putFloat("twidth", textPaint.getTextScaleX());
        // Packs bottomBarHeight into the upper 16 bits and fontSize into the lower 16. For
        // example, 48 and 20 give 3145748. fontSize must stay within 0..65535 to unpack correctly.
        editor.putInt("padding", (bottomBarHeight << 0x10) | fontSize);
        editor.putInt("playbottom", playBottom);
        editor.putString("lastfiles", MainActivity.lastFiles);
        editor.putBoolean("underline", hasPendingUpdate);
        MainActivity.writePreferences(editor);
        // apply() writes asynchronously, so the stored values may not be on disk when this
        // returns.
        editor.apply();
        return true;
    }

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
            // Auto-next is only passed on when the counter is 2 or 6.
            if ((autoNext = TextViewView.counter) == 2 || autoNext == 6) {
                intent.putExtra("autonext", autoNext);
                intent.putExtra("force-next", forceNext);
            }
        }
        intent.putExtra("closed", true);
        setResult(-1, intent);
        finish();
        // The result intent holds only the path. The file is deleted after finish() has been
        // requested, but only when closing after reading.
        if (closeAfterRead) {
            BrowserUtils.deleteFileUri(uri, this);
        }
    }

    void startSpeaking() {
        int pageCount;
        // With no indexed text there is nothing to speak, so the user only gets a toast.
        if ((pageCount = textModel.getIndexCount()) == 0) {
            Toast.makeText(this, getString(StringIds.notext), Toast.LENGTH_SHORT).show();
            return;
        }
        stopTtsPlayback();
        applyKeepScreenOn(true, false);
        if (waitForLayout) {
            int timeout = 0;
            // Polls at most 50 times at 100 ms, so the calling thread waits up to about 5 s for
            // layout.
            while (timeout < 50 && !recyclerView.z1()) {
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
                loadPages(TextRecycleViewActivity.this, new TtsHelper.ListLoadListener() {
                    @Override
                    public void onLoaded(ArrayList buffer) {
                        // The buffer is filled by the background SpeakTask, so its size is read
                        // under its lock.
                        synchronized (buffer) {
                            if (buffer.size() == 0) {
                                AppUtils.dismissQuietly(dialog);
                                BrowserUtils.showTtsSetupDialog(TextRecycleViewActivity.this);
                                return;
                            }
                        }
                        // Start from the selected line when it lies outside the current page window
                        if (ttsPaused && !ttsIgnoreSelection && selection.startLine > 0
                                && (selection.startLine <= currentLine
                                || selection.startLine >= Math.min(textModel.getIndexCount(), currentLine + pageLength) - 1)) {
                            pendingStartOffset = selection.startLine;
                            pendingEndOffset = selection.startChar;
                            int selectionPage = pendingStartOffset / pageLength;
                            bottomMarginEnabled = selectionPage;
                            currentLine = selectionPage * pageLength;
                            scrollToPage(selectionPage);
                        } else if (selection.startLine < 0) {
                            pendingStartOffset = getFirstVisibleLine();
                            pendingEndOffset = 0;
                            int selectionPage = pendingStartOffset / pageLength;
                            bottomMarginEnabled = selectionPage;
                            currentLine = selectionPage * pageLength;
                            scrollToPage(selectionPage);
                        }
                        ttsStarted = true;
                        ttsPaused = false;
                        // Counter 2 is one of the two values that finishWithFile and
                        // returnToNextFile pass on as auto-next.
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

    void jumpToPage(int page) {
        // Restarts speech at char 0 of the given line with a fresh speech index.
        speechIndex = 0;
        selection.startLine = page;
        selection.startChar = 0;
        speakCurrent();
    }

    void returnToNextFile(Uri uri, String string) {
        // The first line is the next file. A second line, if present, is the history entry.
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
        // Marks the close as a move to the next file; tryOpenImage checks this value.
        closeResult = -2;
        finish();
    }

    void changeTextSize(int delta) {
        float size = textPaint.getTextSize() + (delta * ViewSettings.dragThreshold);
        size = Math.max(ViewSettings.defaultPadding, Math.min(size, ViewSettings.baseDpi));
        applyTextStyle(textPaint.getTypeface(), size, lineSpacing2, textPaint.getTextScaleX(), true);
    }

    void goToNextFile() {
        // nextFileBusy stops re-entry while a dialog is open. Each dialog callback clears it.
        if (nextFileBusy || document == null) {
            return;
        }
        String ep, encode = null;
        // The charset is carried over only when charset mode is 1.
        if (document.getCharsetMode() == 1) {
            encode = document.getCharset();
        }
        // The document can advance by itself, so it is reloaded in place.
        if (document.next()) {
            reloadDocument(true, encode);
            return;
        }
        // For types 4 and 16, the next entry is looked up in the archive. The returns in this
        // branch leave nextFileBusy unset.
        if (document.getType() == 4 || document.getType() == 16) {
            String[] string = new String[1];
            ep = ArchiveDocument.findNextEntry(this, document.getUri(), true, string);
            if (ep != null) {
                if (ttsSpeaking || ttsPaused) {
                    ttsPaused = false;
                    stopTtsPlayback();
                } else if (slideShowRunning) {
                    slideShowRunning = false;
                    hideSlideMessage();
                }
                // If the entry is not yet on disk, the archive from string[0], filled by
                // findNextEntry, is opened in the background before returning.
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
                                    // no-op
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
            // With a sleep timer set and no continue-after-last, speech ends at the last file and
            // the viewer closes.
            if (sleepTimerMs != 0 && !continueAfterLast) {
                stopTtsAndUpdateUi();
                closedAfterRead = true;
                finishRunnable.run();
                finish();
                return;
            }
            stopTtsPlayback();
            nextMode = 1;
            if (MainActivity.lastPageAction >= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyKeepScreenOn(true, false);
                    }
                });
            }
        } else if (slideShowRunning) {
            slideShowRunning = false;
            hideSlideMessage();
            nextMode = 2;
        } else {
            nextMode = 0;
        }
        final Uri uri = document.getUri();
        // A negative lastPageAction means no follow-on action. -2 resets the position to the start
        // and keeps the file. Other negative values close and delete it.
        if (MainActivity.lastPageAction < 0) {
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
                if (MainActivity.lastPageAction == -2) {
                    currentLine = 0;
                    bottomMarginEnabled = 0;
                    finishWithFile(uri, false, false);
                } else {
                    finishWithFile(uri, true, false);
                }
            }
            return;
        }
        // While speech or a slide show is continuing outside the launcher with counter 2 or 6, the
        // viewer finishes straight away with force-next and skips all dialogs.
        boolean fileSwitchKeep = !this.fromLauncher && nextMode > 0
                && ((TextViewView.counter == 2) || (TextViewView.counter == 6));
        if (fileSwitchKeep) {
            finishWithFile(uri, true, true);
            return;
        }
        boolean showExitDialog = (MainActivity.pagingFlags & (0x40 | 0x200 | 0x1000 | 0x08)) != 0;
        if (MainActivity.lastPageAction > 0 && !fromLauncher && "file".equalsIgnoreCase(uri.getScheme())) {
            final String path = uri.getPath();
            final File file = new File(path);
            boolean showNextEpisode = document.getType() == 4
                    || (isChaptered && (chapterMode < 4));
            CharSequence option = MainActivity.lastPageAction > 1 && showNextEpisode
                    ? AppUtils.toStyledText(getString(StringIds.islast).replace("{0}", getString(StringIds.chapterstart_desc))) : null;
            FileDeleteDialog dialog = new FileActionCallback(this, this, file, option, showExitDialog, uri, showNextEpisode, nextMode);
            // 0 means no next-episode choice. Viewer option 0x20 picks mode 1, otherwise mode 2.
            int buttonMode = showNextEpisode ? ((MainActivity.viewerOptions & 0x20) != 0 ? 1 : 2) : 0;
            if (nextMode == 1) {
                String text = showNextEpisode ? getString(StringIds.tts) : getString(StringIds.afterrewind).replace("{0}", getString(StringIds.tts));
                // The checkbox offers to continue speech, pre-checked by viewer option 0x10.
                dialog.setCheckBoxes(text, (MainActivity.viewerOptions & 0x10) != 0, buttonMode);
            } else if (nextMode != 2) {
                if (showNextEpisode) {
                    dialog.setCheckBoxes(null, false, buttonMode);
                }
            } else {
                String text = showNextEpisode ? getString(StringIds.slide) : getString(StringIds.afterrewind).replace("{0}", getString(StringIds.slide));
                dialog.setCheckBoxes(text, (MainActivity.viewerOptions & 0x10) != 0, buttonMode);
            }
            dialog.showDialog();
            return;
        }
        int finishButton = MainActivity.advancedMode > 0 ? StringIds.closefile2 : StringIds.closefile;
        int setupButton = MainActivity.advancedMode > 0 ? StringIds.setup2 : StringIds.setup;
        new MessageDialog(this, getString(StringIds.fileclose),
                AppUtils.toStyledText(getString(StringIds.islast).replace("{0}", "")),
                getString(finishButton), false, true, false, getString(setupButton), showExitDialog) {
            @Override
            public void onNegative() {
                if (dismissed) {
                    FileDeleteDialog.showSetup(TextRecycleViewActivity.this, false);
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
        int[] visible = getVisiblePages();
        if (visible.length == 1 && visible[0] == bottomMarginEnabled) {
            return 1;
        }
        for (int page : visible) {
            if (page == bottomMarginEnabled) {
                return 2;
            }
        }
        return 0;
    }

}
