/*
 * An overlay activity placed over one of three reader hosts, chosen by the "class" extra. It
 * offers fast seeking by seek bar, wheel or keypad, a sliding panel listing bookmarks or chapters,
 * and an optional shortcut menu. Every access to the open document goes through currentDocument,
 * currentPage and totalPages, which pick the host by hostClass. Panel state lives in the static
 * MainActivity.panelMode: its second byte selects closed (0), bookmarks (256) or chapters (512),
 * and its third byte selects the chapter source. Per-document list offsets are kept in the static
 * scrollPositions map. A background poller applies wheel picks through pendingPage and seekTime
 * until seekTime becomes -1. Choosing a bookmark or chapter finishes the overlay and moves the
 * host.
 */
package my.download;

import my.dorvitra.FilesystemFragmentV21;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import antistatic.spinnerwheel.adapters.NumericWheelAdapter;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;
import my.dorvitra.BrowserUtils;

@SuppressLint("NewApi")
public class FSTextActivity extends Activity {
    /**
     * Set in onCreate to the latest instance that passed the host checks; nothing in this class
     * clears it.
     */
    static FSTextActivity current;
    /**
     * Maps a document URI string to its ScrollPos. Being static, the offsets survive from one
     * opening of the overlay to the next within the process.
     */
    static HashMap scrollPositions;

    static {
        scrollPositions = new HashMap();
    }
    LayoutInflater inflater;
    RecyclerView list;
    AbstractWheel wheel;
    SeekBar seekBar;
    Button bookmarkButton, chaptersButton, addBookButton, sortButton;
    View spaceView, bookmarkHead, footer, menus, bookmarkView;
    TextView noBookmarkText, seekTitle, seekCount, numberText;
    /**
     * pageCount is read once from the host in onCreate. currentIndex is the chapter row drawn
     * highlighted, or -1 when no row is highlighted.
     */
    int pageCount, currentIndex;
    Uri fileUri;
    /**
     * Each chapter list holds tab-separated row strings. innerChapterList is only loaded for
     * documents whose getPosition() is 16, and fileChapterList comes from
     * ArchiveDocument.loadFileChapters.
     */
    List chapterList, innerChapterList, fileChapterList;
    /**
     * bookmarks backs BookmarkAdapter and rows backs ChapterAdapter; populateList and the radio
     * handlers clear and refill them in place.
     */
    ArrayList bookmarks = new ArrayList();
    ArrayList rows = new ArrayList();
    Resources resources;
    /**
     * True when the "menu" extra was set. In that case the footer is hidden whenever a panel
     * opens.
     */
    boolean showMenu = false;
    RadioButton basicChapterRadio, innerChapterRadio, fileChapterRadio;
    /**
     * pendingPage is the last zero-based page picked on the wheel (-1 means none). seekTime is
     * when that pick happened: 0 pauses the poller and -1 ends it.
     */
    int pendingPage = -1;
    long seekTime;
    boolean pollerStarted;
    View decorView;
    /**
     * The simple class name from the "class" extra. Any value other than the two recycler hosts,
     * null included, routes calls to TextViewActivity.
     */
    String hostClass;
    ViewGroup adBox;//광고
    AdBannerController adView;
    HeightAnimation2 slideAnimation;
    TextView pageText;
    /**
     * Set just after AddBookActivity is launched, so onPause does not finish the overlay behind
     * it; onResume clears it.
     */
    boolean launchingAddBook;
    private LinearLayoutManager layoutManager;
    /**
     * Posted to the UI thread by the poller. It moves the host to the pending wheel page.
     */
    Runnable updateSeekRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (FSTextActivity.this) {
                updateSeekPage(pendingPage);
            }
        }
    };
    /**
     * Installed on the panel header only while the panel is closed, so tapping that area closes
     * the overlay.
     */
    final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FSTextActivity.this.cls(null);
        }
    };

    /**
     * Called after the sort dialog finishes; reloading re-reads and re-sorts the bookmarks.
     */
    private void onBookmarkSorted() {
        refreshList();
    }

    /**
     * Fills the list for the panel mode in panelMode's second byte, then shows the empty-list text
     * when nothing was loaded. A closed panel (0) leaves the list untouched.
     */
    private void populateList(SharedPreferences prefs) {
        // Makes sure the document has a ScrollPos entry, so later save and restore calls find one.
        if ((ScrollPos) scrollPositions.get(currentDocument().getUri().toString()) == null) {
            ScrollPos scrollPos = new ScrollPos();
            scrollPositions.put(currentDocument().getUri().toString(), scrollPos);
        }
        int mode = MainActivity.panelMode;
        if ((mode & 0xFF00) == 256) {
            this.bookmarks.clear();
            if (this.fileUri != null) {
                String path = AppUtils.uriToPath(this.fileUri);
                // Bookmarks are stored in preferences under "bm-txt-" plus the file path. A
                // missing value leaves the list empty and shows the no-bookmark text.
                String saved = prefs.getString("bm-txt-" + path, null);
                if (saved != null) {
                    List loaded = FileOps.loadBookmarks(this, new File(path), saved, false);
                    FileOps.sortBookmarks(loaded);
                    this.bookmarks.addAll(loaded);
                }
            }
            // The chapter-source radios have no meaning in the bookmark list.
            this.fileChapterRadio.setVisibility(View.GONE);
            this.basicChapterRadio.setVisibility(View.GONE);
            this.innerChapterRadio.setVisibility(View.GONE);
            this.list.setAdapter(new BookmarkAdapter());
            if (this.bookmarks.size() > 0) {
                this.noBookmarkText.setVisibility(View.GONE);
                return;
            }
            this.noBookmarkText.setVisibility(View.VISIBLE);
            this.noBookmarkText.setText(StringIds.nobookmark);
        } else if ((mode & 0xFF00) == 512) {
            this.rows.clear();
            // With inner chapters, the third byte picks the source. 131072 uses file chapters only
            // if fileChapterList exists; 65536 uses inner chapters; anything else uses basic
            // chapters. For example, 131072 with a null fileChapterList falls through to the basic
            // list.
            if (this.innerChapterList != null && this.innerChapterList.size() > 0) {
                this.basicChapterRadio.setVisibility(View.VISIBLE);
                this.innerChapterRadio.setVisibility(View.VISIBLE);
                int chapterMode = MainActivity.panelMode;
                if ((chapterMode & 0xFF0000) == 131072 && this.fileChapterList != null) {
                    this.rows.addAll(this.fileChapterList);
                    this.currentIndex = findFileChapterRow();
                    this.fileChapterRadio.setVisibility(View.VISIBLE);
                    this.fileChapterRadio.setChecked(true);
                    this.basicChapterRadio.setChecked(false);
                    this.innerChapterRadio.setChecked(false);
                } else if ((chapterMode & 0xFF0000) == 65536) {
                    this.rows.addAll(this.innerChapterList);
                    this.currentIndex = findCurrentRow();
                    this.fileChapterRadio.setChecked(false);
                    this.basicChapterRadio.setChecked(false);
                    this.innerChapterRadio.setChecked(true);
                } else {
                    // The basic list highlights no row.
                    this.currentIndex = -1;
                    if (this.chapterList != null) this.rows.addAll(this.chapterList);
                    this.fileChapterRadio.setChecked(false);
                    this.basicChapterRadio.setChecked(true);
                    this.innerChapterRadio.setChecked(false);
                }
            } else {
                // Without inner chapters, only chapterList is offered, under the file-chapter
                // radio, and the matching row is looked up by title.
                this.innerChapterRadio.setVisibility(View.GONE);
                this.basicChapterRadio.setVisibility(View.GONE);
                if (this.chapterList != null) {
                    this.fileChapterRadio.setVisibility(View.VISIBLE);
                    this.fileChapterRadio.setChecked(true);
                    this.rows.addAll(this.chapterList);
                    this.currentIndex = findCurrentRow();
                }
            }
            // A new adapter is made on each fill, so rows and currentIndex are read fresh when
            // rows bind.
            this.list.setAdapter(new ChapterAdapter());
            if (this.rows.size() > 0) {
                this.noBookmarkText.setVisibility(View.GONE);
                return;
            }
            this.noBookmarkText.setVisibility(View.VISIBLE);
            this.noBookmarkText.setText(StringIds.nochapter);
        }
    }

    /**
     * Scrolls the list by the offset saved for the current mode's slot. In chapter mode a zero
     * file or inner offset falls through: with file chapters, fileIndex 0 and basicIndex 80, the
     * list scrolls by 80. A closed panel restores nothing.
     */
    private void restoreScroll() {
        ScrollPos scrollPos = (ScrollPos) scrollPositions.get(currentDocument().getUri().toString());
        if (scrollPos != null) {
            int mode = MainActivity.panelMode;
            int offset;
            if ((mode & 0xFF00) == 512) {
                if ((mode & 0xFF0000) == 131072) {
                    int fileOffset = scrollPos.fileIndex;
                    if (fileOffset > 0) {
                        this.list.scrollBy(0, fileOffset);
                        return;
                    }
                }
                if ((mode & 0xFF0000) == 65536) {
                    int innerOffset = scrollPos.innerIndex;
                    if (innerOffset > 0) {
                        this.list.scrollBy(0, innerOffset);
                        return;
                    }
                }
                offset = scrollPos.basicIndex;
                if (offset <= 0) {
                    return;
                }
            } else {
                if ((mode & 0xFF00) != 256) {
                    return;
                }
                offset = scrollPos.bmIndex;
                if (offset <= 0) {
                    return;
                }
            }
            // scrollBy is relative, so this reproduces the saved offset only when the list starts
            // at the top, as it does after populateList sets a fresh adapter.
            this.list.scrollBy(0, offset);
        }
    }

    /**
     * Wheel picks do not move the host at once. The poller applies pendingPage after the wheel has
     * been still for more than 100 ms.
     */
    private void setPendingSeek(int page) {
        this.pendingPage = page;
        this.seekTime = System.currentTimeMillis();
    }

    /**
     * Shows the percent and "page/total" for the zero-based page pageIndex, and moves the host
     * there. A pageCount of 0 or a missing document shows 0% and "-/-".
     */
    private void updateSeekPage(int pageIndex) {
        if (this.pageCount == 0) {
            this.seekTitle.setText(getString(StringIds.fastseek) + " 0%");
            this.seekCount.setText("-/-");
        } else {
            final BookSource document = currentDocument();
            if (document == null) {
                this.seekTitle.setText(getString(StringIds.fastseek) + " 0%");
                this.seekCount.setText("-/-");
                return;
            }
            // pageCount 7, pageIndex 2: page 3, and 3000 / 7 = 428 in int, so 42.8. The int product
            // stays in range while page is under 2,147,484.
            int page = pageIndex + 1;
            // integer percent with one decimal place
            float percent = page * 1000 / this.pageCount / 10.0F;
            // Moves the host to the chosen zero-based page, each host through its own API.
            if (TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass))
                TextRecycleViewActivity.instance.scrollToPosition(pageIndex);
            else if (StyleRecycleViewActivity.class.getSimpleName().equals(this.hostClass))
                StyleRecycleViewActivity.currentInstance.scrollToLine(pageIndex);
            else {
                TextViewActivity.instance.textView.setView(pageIndex);
            }
            // When the document maps the percent to a different value, formatPercent shows both
            // values.
            float mappedPercent = document.scale(percent);
            if (mappedPercent == percent) {
                // The float would otherwise print as "100.0", so the full case gets its own label.
                if (percent == 100.0F)
                    this.seekTitle.setText(getString(StringIds.fastseek) + " 100%");
                else {
                    this.seekTitle.setText(getString(StringIds.fastseek) + " " + percent + "%");
                }
            } else {
                this.seekTitle.setText(formatPercent(percent, mappedPercent));
            }
            this.seekCount.setText(page + "/" + this.pageCount);
        }
        // pageText exists only after showInfoHeader has run. It mirrors the "page/total" text into
        // the info header.
        if (this.pageText != null) this.pageText.setText(this.seekCount.getText());
    }

    private void openBookmark(FileItem.DocumentItem bookmark) {
        String record = bookmark.getSubtitle();
        int separator = record.indexOf(ReaderView.RECORD_SEPARATOR);
        int col = 0;
        String filePath;
        // A separator at index 0 or no separator at all means there is no path, so the current
        // document is used.
        if (separator > 0) {
            filePath = record.substring(0, separator);
            record = record.substring(separator + 1);
        } else {
            filePath = null;
        }
        int space = record.indexOf(' ');
        String head = record.substring(0, space);
        // Everything after the first comma of the head; "x,12,5" gives "12,5" and "x,12" gives
        // "12".
        String position = head.substring(head.indexOf(',') + 1);
        int comma = position.indexOf(',');
        int line;
        try {
            if (comma > 0) {
                line = Integer.parseInt(position.substring(0, comma));
                col = Integer.parseInt(position.substring(comma + 1));
            } else {
                line = Integer.parseInt(position);
            }
        } catch (Exception localException) {
            Toast.makeText(this, StringIds.bookmark_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Setting -1 ends the poller before finishing, so a leftover wheel pick cannot override
        // the jump.
        this.seekTime = -1L;
        finish();
        String anchor = record.substring(space + 1);
        if (filePath != null)
            openFileAt(filePath, line, col, anchor);
        else openPosition(line, col, anchor);
    }

    /**
     * Opens a chapter row, whose column 1 is the title and column 2 the target name. Plain named
     * chapters jump within the document. An epub target, or file-chapter mode on an epub document,
     * switches the host to another file, first showing a one-time guide dialog.
     */
    private void openChapter(final String[] row) {
        final String docPath = currentDocument().getUri().getPath();
        String docName = new File(docPath).getName();
        final boolean isEpub = "epub".equals(AppUtils.getExtension(row[2]));
        // parentDir is set only for an epub document in file-chapter mode with file chapters
        // loaded. In that case the target file sits beside the current document.
        final File parentDir = "epub".equals(AppUtils.getExtension(docName)) && this.fileChapterList != null
                && (MainActivity.panelMode & 0xFF0000) == 131072
                ? new File(docPath).getParentFile() : null;
        // The target is a chapter inside the current document. The overlay closes only when the
        // host finds it; otherwise the toast names row[1].
        if ((parentDir == null) && !isEpub) {
            if (openNamedChapter(row[2])) {
                this.seekTime = -1L;
                finish();
            } else {
                Toast.makeText(this, getString(StringIds.notext3).replace("{0}", row[1]), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Choosing the file that is already open does nothing.
            if (docName.equals(row[2]))
                return;

            // The top bit of stateFlags records that the guide was already handled, so the file
            // switch happens straight away.
            if ((MainActivity.stateFlags & 0x80000000) != 0) {
                saveTextTo(isEpub, parentDir, docPath, row[2]);
            } else {
                String title = getString(StringIds.goingtochapter) + "\n\n";
                CharSequence message = AppUtils.styleDescriptionRange(title + row[1], title.length(), AppUtils.getAccentColor());
                // Both buttons set the guide bit when isDoNotShowAgain() returns false, but only
                // the positive button goes on to switch files.
                MessageDialog dialog = new MessageDialog(this, getString(StringIds.guide), message, getString(StringIds.ook), false, true,
                        true, null, false) {

                    @Override
                    public void onNegative() {
                        if (!isDoNotShowAgain()) {
                            MainActivity.stateFlags |= 0x80000000;
                            MainActivity.saveSettings(FSTextActivity.this);
                        }
                    }

                    @Override
                    public void onPositive() {
                        if (!isDoNotShowAgain()) {
                            MainActivity.stateFlags |= 0x80000000;
                            MainActivity.saveSettings(FSTextActivity.this);
                        }
                        FSTextActivity.this.saveTextTo(isEpub, parentDir, docPath, row[2]);
                    }

                };
                dialog.showDialog();
            }
        }
    }

    /**
     * Finishes the overlay and asks the host to open the next file. An epub entry resolves to
     * dir/entryName, with dir the extract directory or parentDir. Otherwise the host gets the
     * archive path, a newline, and the entry path from ArchiveDocument.entryPath.
     */
    private void saveTextTo(boolean isEpub, File parentDir, String docPath, String entryName) {
        seekTime = -1L;
        finish();
        if (isEpub) {
            File dir = parentDir == null ? ArchiveDocument.getExtractDir(this, docPath) : parentDir;
            File target = new File(dir, entryName);
            if (TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass))
                TextRecycleViewActivity.instance.returnToNextFile(this.fileUri, target.getAbsolutePath());
            else
                TextViewActivity.instance.textView.finishWithNextFile(this.fileUri, target.getAbsolutePath());
        } else {
            String archivePath = ArchiveDocument.getArchivePath(this, docPath);
            if (TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass))
                TextRecycleViewActivity.instance.returnToNextFile(this.fileUri, archivePath + "\n" + ArchiveDocument.entryPath(archivePath, entryName, false));
            else
                TextViewActivity.instance.textView.finishWithNextFile(this.fileUri, archivePath + "\n" + ArchiveDocument.entryPath(archivePath, entryName, false));
        }
    }

    /**
     * Returns the row index matching the document's title, or -1 outside chapter mode, with no
     * document, or when nothing matches. The match rule depends on the chapter source and the
     * document type.
     */
    private int findCurrentRow() {
        BookSource document = currentDocument();
        if (((MainActivity.panelMode & 0xFF00) != 512) || (document == null))
            return -1;
        if (((MainActivity.panelMode & 0xFF0000) == 65536) && ((document instanceof BookPageSource))) {
            int rowCount = this.rows.size();
            String title = document.getTitle();
            for (int i = 0; i < rowCount; ++i) {
                // Inner rows carry the title between '#' and the next ')' in column 1. For
                // "2\tPart (#Intro)", k points at '#', m at ')', and "Intro" is compared with the
                // title. k must be above 0.
                String[] arrayOfString = ((String) this.rows.get(i)).split("\t");
                int k = arrayOfString[1].indexOf('#');
                int m = arrayOfString[1].indexOf(')', k + 1);
                if ((k > 0) && (m > 0) && (arrayOfString[1].substring(k + 1, m).equals(title)))
                    return i;
            }
            return -1;
        }
        // Archive rows match only when column 1 equals the title exactly.
        if ((document instanceof ArchiveDocument)) {
            int rowCount = this.rows.size();
            String title = document.getTitle();
            for (int i = 0; i < rowCount; ++i)
                if (((String) this.rows.get(i)).split("\t")[1].equals(title))
                    return i;
            return -1;
        }
        return -1;
    }

    /**
     * Matches column 2 of each file-chapter row against the current document's file name. Both
     * callers invoke it only when fileChapterList is non-null.
     */
    private int findFileChapterRow() {
        String fileName = new File(currentDocument().getUri().getPath()).getName();
        for (int i = 0; i < this.fileChapterList.size(); ++i) {
            if (fileName.equals(((String) this.fileChapterList.get(i)).split("\t")[2]))
                return i;
        }
        return -1;
    }

    /**
     * Uses the same three-way host dispatch as currentDocument; the value is the host's zero-based
     * first visible page.
     */
    private int currentPage() {
        if (TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass))
            return TextRecycleViewActivity.instance.firstVisiblePosition();
        else if (StyleRecycleViewActivity.class.getSimpleName().equals(this.hostClass))
            return StyleRecycleViewActivity.currentInstance.getFirstVisiblePosition();
        else
            return TextViewActivity.instance.textView.getCurrentPage();
    }

    private int totalPages() {
        if (TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass))
            return TextRecycleViewActivity.instance.pageCount;
        else if (StyleRecycleViewActivity.class.getSimpleName().equals(this.hostClass))
            return StyleRecycleViewActivity.currentInstance.pageCount;
        else
            return TextViewActivity.instance.textView.getPageCount();
    }

    /**
     * Every other method reaches the open document through here. The host is chosen by hostClass,
     * and TextViewActivity is the fallback.
     */
    private BookSource currentDocument() {
        if (TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass))
            return TextRecycleViewActivity.instance.document;
        else if (StyleRecycleViewActivity.class.getSimpleName().equals(this.hostClass))
            return StyleRecycleViewActivity.currentInstance.reader;
        else
            return TextViewActivity.instance.textView.textSource;
    }

    /**
     * Stores the list's pixel offset in the slot for the current mode and chapter source. It must
     * run before panelMode changes, which is why expand and the radio handlers call it first. A
     * closed panel stores nothing.
     */
    private void saveScrollPosition() {
        ScrollPos scrollPos = (ScrollPos) scrollPositions.get(currentDocument().getUri().toString());
        if (scrollPos == null) {
            scrollPos = new ScrollPos();
            scrollPositions.put(currentDocument().getUri().toString(), scrollPos);
        }
        int mode = MainActivity.panelMode;
        if ((mode & 0xFF00) == 512) {
            if ((mode & 0xFF0000) == 131072) {
                scrollPos.fileIndex = this.list.computeVerticalScrollOffset();
            } else if ((mode & 0xFF0000) == 65536) {
                scrollPos.innerIndex = this.list.computeVerticalScrollOffset();
            } else {
                scrollPos.basicIndex = this.list.computeVerticalScrollOffset();
            }
        } else if ((mode & 0xFF00) == 256) {
            scrollPos.bmIndex = this.list.computeVerticalScrollOffset();
        }
    }

    /**
     * Returns whether the host found the chapter. The StyleRecycleViewActivity host always reports
     * true.
     */
    private boolean openNamedChapter(String name) {
        if (TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass)) {
            return TextRecycleViewActivity.instance.openBookmark(name);
        }
        if (StyleRecycleViewActivity.class.getSimpleName().equals(this.hostClass)) {
            StyleRecycleViewActivity.currentInstance.openLink(null, name);
            return true;
        }
        return TextViewActivity.instance.textView.openNamedChapter(name);
    }

    /**
     * Rebuilds the page labels and the seek control for the host's current page, then starts the
     * poller if it has not started yet. Only the TextViewActivity host is sent back to that page;
     * the recycler hosts are left where they are.
     */
    private void updateViews() {
        int page = currentPage();
        if (this.pageCount == 0) {
            this.seekTitle.setText(getString(StringIds.fastseek) + " 0%");
            this.seekCount.setText("-/-");
        } else {
            BookSource document = currentDocument();
            if (document == null) {
                this.seekTitle.setText(getString(StringIds.fastseek) + " 0%");
                this.seekCount.setText("-/-");
                return;
            }
            float percent = (page + 1) * 1000 / this.pageCount / 10.0F;
            if (!TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass) && !StyleRecycleViewActivity.class.getSimpleName().equals(this.hostClass)) {
                TextViewActivity.instance.textView.setView(page);
            }

            float mappedPercent = document.scale(percent);
            if (mappedPercent == percent) {
                if (percent == 100.0F)
                    this.seekTitle.setText(getString(StringIds.fastseek) + " 100%");
                else
                    this.seekTitle.setText(getString(StringIds.fastseek) + " " + percent + "%");
            } else {
                this.seekTitle.setText(formatPercent(percent, mappedPercent));
            }
            // page + 1 is summed before the string joins, so page 4 with 20 pages shows "5/20".
            this.seekCount.setText(page + 1 + "/" + this.pageCount);
        }

        // The low nibble of fsType picks the control: 2 is a keypad, 1 is a wheel, 3 is a wheel
        // plus a seek bar, and any other value is a seek bar only.
        if ((MainActivity.fsType & 0xF) == 2) {
            GridView grid = (GridView) findViewById(ViewIds.gridview2);
            grid.setAdapter(new FSImageActivity.KeypadAdapter(this) {
                @Override
                public void onKeyPressed(Button button) {
                    FSTextActivity.this.onKeypadPress(button);
                }
            });
            this.numberText = ((TextView) findViewById(ViewIds.number));
            this.numberText.setTypeface(null, Typeface.BOLD);
        } else if ((MainActivity.fsType & 0xF) == 1) {
            setupWheel(page);
        } else {
            if ((MainActivity.fsType & 0xF) == 3) {
                setupWheel(page);
            }
            setupSeekBar(page);
        }

        // updateViews runs on every resume, but only one poller thread is started per instance.
        if (this.pollerStarted) return;
        this.pollerStarted = true;
        // polls for a settled wheel position until the activity is destroyed
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    long time = FSTextActivity.this.seekTime;
                    // A negative seekTime (set on destroy, bookmark or chapter jumps) ends the
                    // thread.
                    if (time < 0L)
                        return;
                    // A pending page with seekTime 0 (paused in onPause) is ignored. Example: a
                    // pick at time t and a poll at t+150 posts updateSeekRunnable; a poll at t+50
                    // waits for the next round.
                    if ((FSTextActivity.this.pendingPage >= 0) && (time != 0L)) {
                        long l = System.currentTimeMillis();
                        if (l - FSTextActivity.this.seekTime > 100L) {
                            FSTextActivity.this.runOnUiThread(FSTextActivity.this.updateSeekRunnable);
                        }
                    }
                    // Polls every 100 ms; an interrupt just starts the next round.
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException localInterruptedException) {
                    }
                }
            }
        }, this);
    }

    /**
     * Builds the panel layout and the slide animation once; later calls do nothing while
     * slideAnimation is set. The open height is the list height, plus the status dimension when
     * statusBarMode's low byte is nonzero. The closed height is that dimension, or 1 otherwise.
     */
    void layoutPanels() {
        // A later call returns early because slideAnimation is already set.
        if (this.slideAnimation == null) {
            int openHeight = this.list.getHeight();
            int closedHeight = (int) this.resources.getDimension(DimenResources.maru_status_height);
            // With the status flags on, a 600 px list and a 24 px dimension give open 624 and
            // closed 24. With the flags off they give 600 and 1.
            if ((MainActivity.statusBarFlags & 0xFF) != 0) openHeight += closedHeight;
            else
                closedHeight = 1;
            LinearLayout.LayoutParams localLayoutParams;
            // Chapter mode with no chapter list is reset to closed, and the chapter controls are
            // hidden.
            if (((MainActivity.panelMode & 0xFF00) == 512) && (this.chapterList == null)) {
                MainActivity.panelMode &= ~0xFF00;
                this.chaptersButton.setVisibility(View.GONE);
                this.basicChapterRadio.setVisibility(View.GONE);
                this.innerChapterRadio.setVisibility(View.GONE);
                this.fileChapterRadio.setVisibility(View.GONE);
            }
            localLayoutParams = (LinearLayout.LayoutParams) this.spaceView.getLayoutParams();
            // spaceView takes openHeight while the panel is closed and closedHeight while a panel
            // shows; the animation moves between the two.
            if ((MainActivity.panelMode & 0xFF00) == 0) {
                localLayoutParams.height = openHeight;
                // In multi-window mode the arrow is dropped from the label.
                if (isInMultiWindowMode())
                    this.bookmarkButton.setText(getString(StringIds.bookmark2));
                else {
                    this.bookmarkButton.setText(getString(StringIds.bookmark2) + " ▲");
                }
                this.bookmarkButton.setBackground(AppUtils.createStateDrawable(this.resources));
                if (this.chapterList == null) {
                    this.chaptersButton.setVisibility(View.GONE);
                } else {
                    if (isInMultiWindowMode())
                        this.chaptersButton.setText(getString(StringIds.chapters2));
                    else {
                        this.chaptersButton.setText("▲ " + getString(StringIds.chapters2));
                    }
                    this.chaptersButton.setBackground(AppUtils.createBorderedStateDrawable(this.resources));
                }
                this.addBookButton.setVisibility(View.GONE);
                this.sortButton.setVisibility(View.GONE);
                this.basicChapterRadio.setVisibility(View.GONE);
                this.innerChapterRadio.setVisibility(View.GONE);
                this.fileChapterRadio.setVisibility(View.GONE);
                this.bookmarkHead.setBackgroundColor(Color.TRANSPARENT);
                // While closed, tapping the header closes the overlay.
                this.bookmarkHead.setOnClickListener(this.closeListener);
            } else if ((MainActivity.panelMode & 0xFF00) == 256) {
                localLayoutParams.height = closedHeight;
                this.bookmarkButton.setText(getString(StringIds.bookmark2) + " ▼");
                this.bookmarkButton.setBackgroundColor(AppUtils.getDialogColor());
                this.chaptersButton.setVisibility(View.GONE);
                this.basicChapterRadio.setVisibility(View.GONE);
                this.innerChapterRadio.setVisibility(View.GONE);
                this.fileChapterRadio.setVisibility(View.GONE);
                this.bookmarkHead.setBackgroundColor(AppUtils.getTransparentColor(this.resources));
                this.bookmarkHead.setOnClickListener(null);
                // When the overlay opens with the bookmark panel already showing, the list is
                // filled and its saved offset restored right away.
                refreshList();
                // With the shortcut menu showing, the footer is hidden.
                if (this.showMenu) {
                    this.footer.setVisibility(View.GONE);
                }
                restoreScroll();
            } else if ((MainActivity.panelMode & 0xFF00) == 512) {
                localLayoutParams.height = closedHeight;
                this.bookmarkButton.setVisibility(View.GONE);
                this.addBookButton.setVisibility(View.GONE);
                this.sortButton.setVisibility(View.GONE);
                if (this.innerChapterList != null) {
                    this.basicChapterRadio.setVisibility(View.VISIBLE);
                    this.innerChapterRadio.setVisibility(View.VISIBLE);
                } else {
                    this.basicChapterRadio.setVisibility(View.GONE);
                    this.innerChapterRadio.setVisibility(View.GONE);
                }
                if (this.fileChapterList != null) {
                    this.fileChapterRadio.setVisibility(View.VISIBLE);
                }
                this.chaptersButton.setText("▼ " + getString(StringIds.chapters2));
                this.chaptersButton.setBackground(AppUtils.createColorDrawableState(this.resources));
                this.bookmarkHead.setBackgroundColor(AppUtils.getTransparentPinkColor(this.resources));
                this.footer.setBackgroundColor(AppUtils.getTransparentPinkColor(this.resources));
                this.bookmarkHead.setOnClickListener(null);
                refreshList();
                if (this.showMenu) {
                    this.footer.setVisibility(View.GONE);
                }
                restoreScroll();
            }
            this.spaceView.setLayoutParams(localLayoutParams);
            // After the slide ends, onAnimationFinished re-applies the controls for whatever
            // panelMode now holds, because expand and expand2 change panelMode as the slide
            // starts.
            this.slideAnimation = new HeightAnimation2(this.spaceView, 300, openHeight, closedHeight, this.bookmarkHead, AppUtils.getTransparentColor(this.resources)) {
                @Override
                public void onAnimationFinished() {
                    // The bookmark panel has opened. The add and sort buttons appear only now,
                    // after the slide.
                    if ((MainActivity.panelMode & 0xFF00) == 256) {
                        FSTextActivity.this.bookmarkButton.setText(FSTextActivity.this.getString(StringIds.bookmark2) + " ▼");
                        FSTextActivity.this.addBookButton.setVisibility(View.VISIBLE);
                        FSTextActivity.this.sortButton.setVisibility(View.VISIBLE);
                        FSTextActivity.this.bookmarkHead.setBackgroundColor(AppUtils.getTransparentColor(FSTextActivity.this.resources));
                        FSTextActivity.this.bookmarkHead.setOnClickListener(null);
                        FSTextActivity.this.basicChapterRadio.setVisibility(View.GONE);
                        FSTextActivity.this.innerChapterRadio.setVisibility(View.GONE);
                        FSTextActivity.this.fileChapterRadio.setVisibility(View.GONE);
                        FSTextActivity.this.restoreScroll();
                    } else if ((MainActivity.panelMode & 0xFF00) != 512) {
                        FSTextActivity.this.bookmarkButton.setVisibility(View.VISIBLE);
                        if (FSTextActivity.this.isInMultiWindowMode())
                            FSTextActivity.this.bookmarkButton.setText(FSTextActivity.this.getString(StringIds.bookmark2));
                        else {
                            FSTextActivity.this.bookmarkButton.setText(FSTextActivity.this.getString(StringIds.bookmark2) + " ▲");
                        }
                        FSTextActivity.this.bookmarkButton.setBackground(AppUtils.createStateDrawable(FSTextActivity.this.resources));
                        FSTextActivity.this.basicChapterRadio.setVisibility(View.GONE);
                        FSTextActivity.this.innerChapterRadio.setVisibility(View.GONE);
                        FSTextActivity.this.fileChapterRadio.setVisibility(View.GONE);
                        if (FSTextActivity.this.chapterList != null) {
                            FSTextActivity.this.chaptersButton.setVisibility(View.VISIBLE);
                            if (FSTextActivity.this.isInMultiWindowMode())
                                FSTextActivity.this.chaptersButton.setText(FSTextActivity.this.getString(StringIds.chapters2));
                            else {
                                FSTextActivity.this.chaptersButton.setText("▲ " + FSTextActivity.this.getString(StringIds.chapters2));
                            }
                            FSTextActivity.this.chaptersButton.setBackground(AppUtils.createBorderedStateDrawable(FSTextActivity.this.resources));
                        }
                        FSTextActivity.this.addBookButton.setVisibility(View.GONE);
                        FSTextActivity.this.sortButton.setVisibility(View.GONE);
                        FSTextActivity.this.bookmarkHead.setBackgroundColor(Color.TRANSPARENT);
                        FSTextActivity.this.bookmarkHead.setOnClickListener(FSTextActivity.this.closeListener);
                    } else {
                        FSTextActivity.this.chaptersButton.setText("▼ " + FSTextActivity.this.getString(StringIds.chapters2));
                        FSTextActivity.this.bookmarkHead.setBackgroundColor(AppUtils.getTransparentColor(FSTextActivity.this.resources));
                        FSTextActivity.this.bookmarkHead.setOnClickListener(null);
                        if (FSTextActivity.this.innerChapterList != null) {
                            FSTextActivity.this.basicChapterRadio.setVisibility(View.VISIBLE);
                            FSTextActivity.this.innerChapterRadio.setVisibility(View.VISIBLE);
                        } else {
                            FSTextActivity.this.basicChapterRadio.setVisibility(View.GONE);
                            FSTextActivity.this.innerChapterRadio.setVisibility(View.GONE);
                        }
                        if (FSTextActivity.this.fileChapterList != null) {
                            FSTextActivity.this.fileChapterRadio.setVisibility(View.VISIBLE);
                        }
                        FSTextActivity.this.restoreScroll();
                    }
                    FSTextActivity.this.bookmarkHead.invalidate();
                }
            };
        }
    }

    /**
     * Binds the seek bar to zero-based pages 0..pageCount-1, starting at page.
     */
    void setupSeekBar(int page) {
        seekBar = (SeekBar) findViewById(ViewIds.fastseek);
        seekBar.setVisibility(View.VISIBLE);
        seekBar.setMax(pageCount - 1);
        seekBar.setProgress(page);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The wheel's programmatic setProgress arrives with fromUser
                // false, so it cannot loop back or seek twice.
                if (fromUser) {
                    updateSeekPage(progress);
                    if (wheel != null) {
                        // Keeps the wheel on the same page while the bar is dragged.
                        wheel.setCurrentItem(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * The wheel shows 1..pageCount, so its item index equals the zero-based page. For example,
     * label "5" is item 4.
     */
    void setupWheel(int page) {
        wheel = (AbstractWheel) findViewById(ViewIds.fastseek2);
        wheel.setVisibility(View.VISIBLE);
        AbstractWheelTextAdapter adapter = new NumericWheelAdapter(this, 1, pageCount, "%d");
        adapter.setItemResource(LayoutIds.wheel_text);
        adapter.setItemTextResource(ViewIds.text);
        adapter.setTextSize(18);

        wheel.setViewAdapter(adapter);
        wheel.setCurrentItem(page);

        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel changedWheel, int oldValue, int newValue) {
                // Seeking goes through the poller, so a fast spin moves the host only once the
                // wheel settles.
                setPendingSeek(newValue);
                // This programmatic progress reaches the bar listener with fromUser false, so it
                // does not seek at once.
                if (seekBar != null) seekBar.setProgress(newValue);
            }
        });
    }

    void refreshList() {
        populateList(getSharedPreferences("guelga-pref", MODE_PRIVATE));
    }

    /**
     * Fills the clock, page, file name and battery image of the info header. It only does so when
     * the low byte of statusBarFlags is 0, the same case in which layoutPanels uses a closed
     * height of 1.
     */
    void showInfoHeader() {
        if ((MainActivity.statusBarFlags & 0xFF) == 0) {
            View header = findViewById(ViewIds.ihead);
            TextView timeText = (TextView) header.findViewById(ViewIds.itime);
            pageText = (TextView) header.findViewById(ViewIds.ipage);
            TextView fileText = (TextView) header.findViewById(ViewIds.ifile);
            timeText.setText(AppUtils.getTimeFormat().format(new Date()));
            BookSource localBookSource = currentDocument();

            String fileName;
            if (localBookSource == null) {
                pageText.setText("-/-");
                fileName = "";
            } else {
                if (pageCount == 0) {
                    pageText.setText("-/-");
                } else {
                    // Adds 1 before the string join, so zero-based page 4 of 20 shows "5/20".
                    pageText.setText(currentPage() + 1 + "/" + pageCount);
                }

                fileName = localBookSource.getName();
            }

            fileText.setText(fileName);
            ImageView imageView = (ImageView) header.findViewById(ViewIds.ibattery);
            // Hosts other than TextRecycleViewActivity use TextViewActivity.instance when it and
            // its view exist; otherwise the image is left as it is.
            if (TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass)) {
                TextRecycleViewActivity textHost = TextRecycleViewActivity.instance;
                if (textHost != null) {
                    Bitmap bitmap = textHost.createPenBitmap(0);
                    imageView.setImageBitmap(bitmap);
                }
            } else {
                TextViewActivity viewHost = TextViewActivity.instance;
                if (viewHost != null) {
                    ReaderView reader = viewHost.textView;
                    if (reader != null) {
                        Bitmap bitmap = reader.createBitmap(0);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }

            header.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds label + " 42.8%(40.0%)" for percent1 42.8 and percent2 40.0, with 100 written without
     * a decimal. Everything after the label is shown at 0.9 of its size.
     */
    CharSequence formatPercent(float percent1, float percent2) {
        String text;
        String label = getString(StringIds.fastseek);
        int start = label.length();

        if (percent1 == 100.0F) {
            text = label + " 100%" + "(" + percent2 + "%)";
        } else {
            text = label + " " + percent1 + "%(" + percent2 + "%)";
        }

        int end = text.length();

        SpannableString localSpannableString = new SpannableString(text);

        localSpannableString.setSpan(new RelativeSizeSpan(0.9F), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return localSpannableString;
    }

    /**
     * Keypad entry. "C" deletes the last digit, "GO" or "G" seeks to the typed page, and any other
     * key is appended as a digit. Nothing happens until updateViews has set numberText.
     */
    void onKeypadPress(Button key) {
        if (this.numberText == null) return;
        String pressed = key.getText().toString();
        String typed = this.numberText.getText().toString();
        if (pressed.equals("C")) {
            if (typed.length() <= 0)
                return;
            // Deleting from 8 characters leaves 7, so the text returns to its normal 16 dip size.
            if (typed.length() - 1 < 8) {
                this.numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
            }
            this.numberText.setText(typed.subSequence(0, typed.length() - 1));
            return;
        }
        if (pressed.equals("GO") || pressed.equals("G")) {
            if (typed.length() <= 0)
                return;
            int i = Integer.parseInt(typed);
            // 0 is ignored. Pages above totalPages() show a toast; otherwise the typed one-based
            // page becomes zero-based for updateSeekPage.
            if (i <= 0)
                return;
            if (i > totalPages())
                Toast.makeText(this, StringIds.outofrange, Toast.LENGTH_SHORT).show();
            else {
                updateSeekPage(i - 1);
            }

            // The field is cleared after both an out-of-range toast and a seek.
            this.numberText.setText("");
            return;
        }

        // Accepts up to 9 characters, so parseInt stays below the int limit. A result that parses
        // to 0 is refused, which blocks a leading "0": "" plus "0" gives "0", which is rejected.
        String combined = typed + pressed;
        if ((combined.length() >= 10) || (Integer.parseInt(combined) <= 0))
            return;
        // From 8 characters the text shrinks to 13 dip.
        if (combined.length() > 7) {
            this.numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0F);
        }
        this.numberText.setText(combined);
    }

    /**
     * Jumps within the current document. Bit 0x80000 of MainActivity.nextAlgorithm is passed
     * through to the host as its boolean flag.
     */
    void openPosition(int line, int col, String anchor) {
        if (TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass)) {
            TextRecycleViewActivity textHost = TextRecycleViewActivity.instance;
            boolean bool = (MainActivity.nextAlgorithm & 0x80000) != 0;
            textHost.jumpToPosition(line, col, anchor, bool);
        } else if (StyleRecycleViewActivity.class.getSimpleName().equals(this.hostClass)) {
            StyleRecycleViewActivity styleHost = StyleRecycleViewActivity.currentInstance;
            boolean bool = (MainActivity.nextAlgorithm & 0x80000) != 0;
            styleHost.scrollToSearchResult(line, col, anchor, bool);
        } else {
            TextViewActivity viewHost = TextViewActivity.instance;
            boolean bool = (MainActivity.nextAlgorithm & 0x80000) != 0;
            viewHost.textView.setPositionAndDraw(line, col, anchor, bool);
        }
    }

    /**
     * Like openPosition, but the host first loads the file at path, with the same flag taken from
     * nextAlgorithm.
     */
    void openFileAt(String path, int line, int col, String anchor) {
        if (TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass)) {
            TextRecycleViewActivity textHost = TextRecycleViewActivity.instance;
            boolean bool = (MainActivity.nextAlgorithm & 0x80000) != 0;
            textHost.openDocument(path, line, col, anchor, bool, null);
        } else if (StyleRecycleViewActivity.class.getSimpleName().equals(this.hostClass)) {
            StyleRecycleViewActivity styleHost = StyleRecycleViewActivity.currentInstance;
            boolean bool = (MainActivity.nextAlgorithm & 0x80000) != 0;
            styleHost.openChapterPosition(path, line, col, anchor, bool, null);
        } else {
            TextViewActivity viewHost = TextViewActivity.instance;
            boolean bool = (MainActivity.nextAlgorithm & 0x80000) != 0;
            viewHost.textView.loadTextAt(path, line, col, anchor, bool, null);
        }
    }

    /**
     * Opens AddBookActivity for the current document with request code 0, and onActivityResult
     * reloads the list. It goes on only when getLineCount() returns 2; otherwise it shows the
     * decompress error toast.
     */
    public void addbook(View view) {
        BookSource document = currentDocument();
        if (document == null) return;

        if (document.getLineCount() != 2) {
            Toast.makeText(this, getString(StringIds.decompress_err).replace("{0}", getString(StringIds.image)), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent localIntent = new Intent(this, AddBookActivity.class);

        if (TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass)) {
            localIntent.putExtra("class2", TextRecycleViewActivity.class.getSimpleName());
        } else if (StyleRecycleViewActivity.class.getSimpleName().equals(this.hostClass)) {
            localIntent.putExtra("class2", StyleRecycleViewActivity.class.getSimpleName());
        }

        localIntent.putExtra("class", FSTextActivity.class.getSimpleName());
        localIntent.putExtra("width", this.decorView.getWidth());
        localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(localIntent, 0);
        // Set after launching, so the onPause that follows keeps the overlay alive behind the new
        // activity.
        launchingAddBook = true;
    }

    /**
     * Pixel list offsets for one document: innerIndex, fileIndex and basicIndex for the three
     * chapter sources, and bmIndex for bookmarks. 0 means nothing to restore.
     */
    class ScrollPos
    {
        int innerIndex, fileIndex, basicIndex, bmIndex;
        ScrollPos()
        {
        }

        @Override
        public String toString() {
            return "ScrollPos{innerIndex=" + this.innerIndex + ", fileIndex=" + this.fileIndex + ", basicIndex=" + this.basicIndex + ", bmIndex=" + this.bmIndex + '}';
        }
    }

    public class BookmarkAdapter extends RecyclerView.Adapter {

        int rowHeight;
        int textPadding;

        BookmarkAdapter() {
            super();
            this.rowHeight = FSTextActivity.this.resources.getDimensionPixelSize(DimenResources.maru_row_height);
            this.textPadding = AppUtils.scaledSize(FSTextActivity.this, 25, FSTextActivity.this.resources.getDimensionPixelSize(DimenResources.maru_row_icon_narrow) + FSTextActivity.this.resources.getDimensionPixelSize(DimenResources.maru_prefix_width));
        }

        @Override
        public int getItemCount() {
            return FSTextActivity.this.bookmarks.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((RowViewHolder) holder, position);
        }

        /**
         * Binds a bookmark whose title is "position text". For "12,5 Hello" the first view shows
         * "12 \n5 " and the second "Hello". Type 4 rows differ only in the second view's colour.
         * Mode 1 picks the _e icon variant, and the second byte of themeFlags picks the icon set.
         */
        public void bindRow(RowViewHolder holder, final int position) {
            if (position >= FSTextActivity.this.bookmarks.size()) return;

            final FileItem.DocumentItem localDocumentItem = (FileItem.DocumentItem) FSTextActivity.this.bookmarks.get(position);
            try {
                String title = localDocumentItem.getTitle().toString();
                int space = title.indexOf(' ');
                String positionText = title.substring(0, space).replace(",", " \n") + ' ';
                String text = title.substring(space + 1);
                if (localDocumentItem.getType() == 4) {
                    holder.primaryText.setText(positionText);
                    holder.secondaryText.setText(text);
                    if ((MainActivity.themeFlags & 0xFF00) == 256) {
                        if (localDocumentItem.getMode() == 1) {
                            holder.iconView.setImageResource(DrawableIds.bookmark2white_e);
                        }
                        else
                            holder.iconView.setImageResource(DrawableIds.bookmark2white);
                        holder.secondaryText.setTextColor(Color.BLACK);
                    } else {
                        if (localDocumentItem.getMode() == 1) {
                            holder.iconView.setImageResource(DrawableIds.bookmark2_e);
                        }
                        else
                            holder.iconView.setImageResource(DrawableIds.bookmark2);
                        holder.secondaryText.setTextColor(Color.WHITE);
                    }
                } else {
                    holder.primaryText.setText(positionText);
                    holder.secondaryText.setText(text);
                    if ((MainActivity.themeFlags & 0xFF00) == 256) {
                        if (localDocumentItem.getMode() == 1) {
                            holder.iconView.setImageResource(DrawableIds.bookmark2white_e);
                        }
                        else
                            holder.iconView.setImageResource(DrawableIds.bookmark2white);
                        holder.secondaryText.setTextColor(-12632257);
                    } else {
                        if (localDocumentItem.getMode() == 1) {
                            holder.iconView.setImageResource(DrawableIds.bookmark2_e);
                        }
                        else
                            holder.iconView.setImageResource(DrawableIds.bookmark2);
                        holder.secondaryText.setTextColor(-4144960);
                    }
                }
            }
            catch (Exception localException) {
                AppUtils.showSendErrorDialog(FSTextActivity.this, "bookmark error:" + localDocumentItem.getSubtitle() + "##" + AppUtils.stackTraceToString(localException), StringIds.errormail_title);
            }

            // Clicks are ignored once panelMode has left bookmarks. That happens during the
            // closing slide, because expand clears the mode as the slide starts.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((MainActivity.panelMode & 0xFF00) == 256)
                        FSTextActivity.this.openBookmark(localDocumentItem);
                }
            });
            // Long press opens the rename/delete dialog; its callbacks reload this activity's
            // list.
            holder.itemView.setOnLongClickListener(new BookmarkLongClickListener(FSTextActivity.this, localDocumentItem));
        }

        @Override
        public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The light-theme selector background is applied when the second byte of themeFlags is
            // 256.
            View row = FSTextActivity.this.inflater.inflate(LayoutIds.file_row2, parent, false);
            if ((MainActivity.themeFlags & 0xFF00) == 256)
                row.setBackgroundResource(DrawableIds.list_selector_trans3);
            return new RowViewHolder((TextView) row.findViewById(ViewIds.page), (TextView) row.findViewById(ViewIds.head), (ImageView) row.findViewById(ViewIds.icon), row);
        }

    }

    /**
     * Draws chapter rows with indentation, fading and a highlight for currentIndex. Tapping a row
     * opens it through openChapter.
     */
    class ChapterAdapter extends RecyclerView.Adapter
    {
        int normalColor;
        int rowHeight;
        Bitmap chapterIcon;
        Bitmap selectedIcon;
        int iconSize;
        int highlightColor;
        public ChapterAdapter()
        {
            Bitmap localBitmap;
            if ((MainActivity.themeFlags & 0xFF00) == 256)
            {
                this.highlightColor = FSTextActivity.this.resources.getColor(ColorResources.darkyellow);
                this.normalColor = Color.BLACK;
                localBitmap = ResourceBitmaps.tintBitmap(Color.BLACK, ResourceBitmaps.loadMutableBitmap(FSTextActivity.this, DrawableIds.chapter));
            }
            else
            {
                this.highlightColor = FSTextActivity.this.resources.getColor(ColorResources.myyellow);
                this.normalColor = Color.WHITE;
                localBitmap = BitmapFactory.decodeResource(FSTextActivity.this.resources, DrawableIds.chapter);
            }
            this.chapterIcon = localBitmap;
            // The selected icon is tinted from a mutable copy, so chapterIcon keeps its own
            // pixels.
            this.selectedIcon = ResourceBitmaps.tintBitmap(this.highlightColor, this.chapterIcon.copy(this.chapterIcon.getConfig(), true));
            this.rowHeight = FSTextActivity.this.resources.getDimensionPixelSize(DimenResources.maru_row_height);
            this.iconSize = AppUtils.scaledSize(FSTextActivity.this, 20, FSTextActivity.this.resources.getDimensionPixelSize(DimenResources.maru_row_icon_narrow));
        }

        @Override
        public int getItemCount() {
            return FSTextActivity.this.rows.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((RowViewHolder) holder, position);
        }

        public void bindRow(RowViewHolder holder, int position) {
            if (position >= FSTextActivity.this.rows.size())
                return;
            // Column 0 is "+" (no icon), "-" (icon, no indent) or a numeric level; column 1 is the
            // title. j is the icon alpha, full unless the level lowers it.
            final String[] arrayOfString = ((String) FSTextActivity.this.rows.get(position)).split("\t");
            int j = 255;
            // "+" rows reset the padding, filter and alpha left over from a recycled holder.
            if (arrayOfString[0].equals("+")) {
                holder.itemView.setPadding(0, 0, 0, 0);
                holder.iconView.setColorFilter(null);
                holder.iconView.setVisibility(View.GONE);
                holder.iconView.setImageAlpha(255);
                if (position == FSTextActivity.this.currentIndex)
                    holder.primaryText.setTextColor(this.highlightColor);
                else
                    holder.primaryText.setTextColor(this.normalColor);
            }
            else
            {
                Bitmap localBitmap;
                if (arrayOfString[0].equals("-"))
                {
                    holder.itemView.setPadding(0, 0, 0, 0);
                    holder.iconView.setColorFilter(null);
                    holder.iconView.setVisibility(View.VISIBLE);
                    if (position == FSTextActivity.this.currentIndex)
                    {
                        holder.primaryText.setTextColor(this.highlightColor);
                        localBitmap = this.selectedIcon;
                    }
                    else
                    {
                        holder.primaryText.setTextColor(this.normalColor);
                        localBitmap = this.chapterIcon;
                    }
                }
                else
                {
                    // An unparsable level counts as 0. Each level indents by 15 dp, so level 2
                    // gets 30 dp and icon alpha 153.
                    int i = AppUtils.parseIntOr(arrayOfString[0], 0);
                    holder.itemView.setPadding(AppUtils.dpToPx(FSTextActivity.this, 15.0F) * i, 0, 0, 0);
                    // deeper levels get a fainter text colour and icon
                    int k;
                    switch (i)
                    {
                    case 0:
                        k = -1;
                        break;
                    case 1:
                        k = -1073741825;
                        j = 191;
                        break;
                    default:
                        k = -1711276033;
                        j = 153;
                        break;
                    }
                    holder.iconView.setVisibility(View.VISIBLE);
                    if (position == FSTextActivity.this.currentIndex)
                    {
                        holder.primaryText.setTextColor(this.highlightColor & k);
                        localBitmap = this.selectedIcon;
                    }
                    else
                    {
                        holder.primaryText.setTextColor(this.normalColor & k);
                        localBitmap = this.chapterIcon;
                    }
                }
                // The icon alpha is set on every bind, so recycled rows do not keep an earlier
                // row's fade.
                holder.iconView.setImageBitmap(localBitmap);
                holder.iconView.setImageAlpha(j);
            }
            holder.primaryText.setText(arrayOfString[1]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps only act while the chapter panel is the open one.
                    if ((MainActivity.panelMode & 0xFF00) == 512)
                        FSTextActivity.this.openChapter(arrayOfString);
                }
            });
            // Clears any long-press listener, so chapter rows have no long-press action.
            holder.itemView.setOnLongClickListener(null);
        }

        @Override
        public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View layout = FSTextActivity.this.inflater.inflate(LayoutIds.file_row6, parent, false);
            if ((MainActivity.themeFlags & 0xFF00) == 256) {
                layout.setBackgroundResource(DrawableIds.list_selector_trans3);
            }
            // Chapter rows have no secondary text, so that field is null for them.
            return new RowViewHolder((TextView) layout.findViewById(ViewIds.head), null, (ImageView) layout.findViewById(ViewIds.icon), layout);
        }
    }

    /**
     * Bookmark rows fill all three views. Chapter rows leave secondaryText null.
     */
    static class RowViewHolder extends RecyclerView.ViewHolder
    {
        TextView primaryText, secondaryText;
        ImageView iconView;

        public RowViewHolder(TextView primaryText, TextView secondaryText, ImageView iconView, View itemView) {
            super(itemView);
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
            this.iconView = iconView;
        }
    }

    /**
     * Only the AddBookActivity request (code 0) with an OK result and data reloads the list. Any
     * Throwable here is swallowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if ((requestCode == 0) && (data != null) && (resultCode == RESULT_OK)) {
                refreshList();
            }
        }
        catch (Throwable localThrowable) {
        }
    }

    /**
     * Finishes at once when the chosen host or its document is gone, before any view is built.
     * Otherwise it builds the views and loads the chapter lists that the panels and radios use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        hostClass = intent.getStringExtra("class");

        MainActivity.initActivity(this);
        MainActivity.loadSettings(getSharedPreferences("guelga-pref", MODE_PRIVATE));

        if (TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass)) {
            if ((TextRecycleViewActivity.instance == null) || (TextRecycleViewActivity.instance.document == null)) {
                finish();
                return;
            }
        } else if (StyleRecycleViewActivity.class.getSimpleName().equals(this.hostClass)) {
            if ((StyleRecycleViewActivity.currentInstance == null) || (StyleRecycleViewActivity.currentInstance.document == null)) {
                finish();
                return;
            }
        } else if ((TextViewActivity.instance == null) || (TextViewActivity.instance.textView == null) || (TextViewActivity.instance.textView.textSource == null)) {
            finish();
            return;
        }

        // current is set only after the host checks pass.
        current = this;
        this.resources = getResources();
        AppUtils.applyTheme(this, true);
        this.decorView = getWindow().getDecorView();
        // fullscreenMode 2 also hides the navigation bar again whenever the system shows it.
        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (MainActivity.fullscreenMode == 2)
                this.decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                            FSTextActivity.this.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                });
        }
        // fsType 2 (keypad) uses a separate layout.
        if ((MainActivity.fsType & 0xF) != 2) {
            setContentView(LayoutIds.fastseekactivity);
        }
        else
            setContentView(LayoutIds.fastseekactivity_no);

        this.seekTitle = ((TextView)findViewById(ViewIds.fastseektitle));
        this.seekCount = ((TextView)findViewById(ViewIds.fastseektitle2));
        // pageCount is read once here, and later labels and seek ranges use this value.
        this.pageCount = totalPages();

        this.bookmarkButton = ((Button)findViewById(ViewIds.collaps));
        this.chaptersButton = ((Button)findViewById(ViewIds.collaps2));
        this.inflater = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE));
        this.bookmarkView = findViewById(ViewIds.bookmark);
        this.noBookmarkText = ((TextView)findViewById(ViewIds.nobookmark));
        this.spaceView = findViewById(ViewIds.space);
        this.bookmarkHead = findViewById(ViewIds.bookmark_head);
        this.footer = findViewById(ViewIds.bookmark_foot);
        this.footer.setBackgroundColor(AppUtils.getTransparentColor(this.resources));

        this.addBookButton = ((Button)this.bookmarkHead.findViewById(ViewIds.addbook));
        this.sortButton = ((Button)this.bookmarkHead.findViewById(ViewIds.sortbook));
        this.fileChapterRadio = ((RadioButton)findViewById(ViewIds.filechapter));
        this.basicChapterRadio = ((RadioButton)findViewById(ViewIds.basicchapter));
        this.innerChapterRadio = ((RadioButton)findViewById(ViewIds.innerchapter));

        BrowserUtils.styleRadioButton(this.basicChapterRadio);
        BrowserUtils.styleRadioButton(this.innerChapterRadio);
        this.menus = findViewById(ViewIds.menus);

        // The assignment stores the "menu" extra, and the panel header gives way to the shortcut
        // menu when it is true.
        if (this.showMenu = intent.getBooleanExtra("menu", false)) {
            this.bookmarkHead.setVisibility(View.GONE);
            this.menus.setVisibility(View.VISIBLE);
            if (intent.getBooleanExtra("hide", false)) {
                findViewById(ViewIds.fontId).setVisibility(View.VISIBLE);
                findViewById(ViewIds.colorsId).setVisibility(View.VISIBLE);
                findViewById(ViewIds.charsetId).setVisibility(View.GONE);
                findViewById(ViewIds.textSearchId).setVisibility(View.VISIBLE);
                findViewById(ViewIds.ttsId).setVisibility(View.GONE);
                findViewById(ViewIds.slideId).setVisibility(View.GONE);
                findViewById(ViewIds.helpId).setVisibility(View.GONE);
            }
            else if ((MainActivity.menuButton >> 8 & 0xFF) == 3) {
                findViewById(ViewIds.fontId).setVisibility(View.GONE);
                findViewById(ViewIds.colorsId).setVisibility(View.GONE);
                findViewById(ViewIds.charsetId).setVisibility(View.GONE);
                findViewById(ViewIds.textSearchId).setVisibility(View.VISIBLE);
                findViewById(ViewIds.ttsId).setVisibility(View.VISIBLE);
                findViewById(ViewIds.slideId).setVisibility(View.VISIBLE);
            }
            // The close shortcut shows only when bit 0x400000 of batteryStyle is set.
            if ((MainActivity.batteryStyle & 0x400000) == 0)
                findViewById(ViewIds.closeId).setVisibility(View.GONE);
        }

        // populateList needs this URI to build the bookmark preference key; without it the
        // bookmark list stays empty.
        this.fileUri = ((Uri)getIntent().getParcelableExtra("file"));

        this.list = ((RecyclerView)findViewById(ViewIds.list));
        this.layoutManager = new FilesystemFragmentV21.MyLinearLayoutManager(this);
        this.list.setLayoutManager(this.layoutManager);
        BrowserUtils.styleScrollbar(this.list);

        this.adBox = ((ViewGroup)findViewById(ViewIds.adbox));

        if (MainActivity.adMode == 1) {
            this.adBox.setVisibility(View.VISIBLE);
        }
        BookSource document = currentDocument();
        // Without a document, no chapter lists are loaded and the chapter button stays hidden.
        if (document == null) return;

        this.chapterList = document.getEntries();
        // The cast relies on position 16 documents being BookPageSource; only they get inner and
        // file chapter lists.
        if (document.getPosition() == 16) {
            this.innerChapterList = ((BookPageSource)document).getChapterList();
            if (this.innerChapterList != null) {
                this.basicChapterRadio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The basic radio clears the third byte of panelMode and shows chapterList
                        // with no highlighted row. The scroll offset is saved before the mode
                        // changes.
                        currentIndex = -1;
                        saveScrollPosition();
                        MainActivity.panelMode &= ~0xFF0000;
                        FSTextActivity.this.rows.clear();
                        if (FSTextActivity.this.chapterList != null) FSTextActivity.this.rows.addAll(FSTextActivity.this.chapterList);
                        FSTextActivity.this.list.setAdapter(new ChapterAdapter());
                        if (FSTextActivity.this.rows.size() > 0) {
                            FSTextActivity.this.noBookmarkText.setVisibility(View.GONE);
                        } else {
                            FSTextActivity.this.noBookmarkText.setVisibility(View.VISIBLE);
                            FSTextActivity.this.noBookmarkText.setText(StringIds.nochapter);
                        }
                        FSTextActivity.this.fileChapterRadio.setChecked(false);
                        FSTextActivity.this.innerChapterRadio.setChecked(false);
                        FSTextActivity.this.restoreScroll();
                    }
                });
                this.innerChapterRadio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveScrollPosition();
                        // The inner radio sets the third byte to 0x10000 and highlights the row
                        // matching the document title.
                        MainActivity.panelMode = MainActivity.panelMode & ~0xFF0000 | 0x10000;
                        FSTextActivity.this.rows.clear();
                        if (FSTextActivity.this.innerChapterList != null) {
                            FSTextActivity.this.rows.addAll(FSTextActivity.this.innerChapterList);
                            currentIndex = findCurrentRow();

                            if ((ScrollPos) scrollPositions.get(FSTextActivity.this.currentDocument().getUri().toString()) == null) {
                                ScrollPos localScrollPos = new ScrollPos();
                                scrollPositions.put(FSTextActivity.this.currentDocument().getUri().toString(), localScrollPos);
                            }
                        }

                        FSTextActivity.this.list.setAdapter(new ChapterAdapter());
                        if (FSTextActivity.this.rows.size() > 0) {
                            FSTextActivity.this.noBookmarkText.setVisibility(View.GONE);
                        } else {
                            FSTextActivity.this.noBookmarkText.setVisibility(View.VISIBLE);
                            FSTextActivity.this.noBookmarkText.setText(StringIds.nochapter);
                        }
                        FSTextActivity.this.basicChapterRadio.setChecked(false);
                        FSTextActivity.this.fileChapterRadio.setChecked(false);
                        FSTextActivity.this.restoreScroll();
                    }
                });
            }

            // File chapters are tried only for position 16 documents. A null result leaves the
            // file radio without a handler.
            this.fileChapterList = ArchiveDocument.loadFileChapters(this, document.getUri(), false);
            if (this.fileChapterList != null) {
                // Narrows the radio labels in portrait when MainActivity.dirCount is under 7.
                if ((MainActivity.dirCount < 7) && (this.resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                    this.fileChapterRadio.setTextScaleX(0.8F);
                    this.basicChapterRadio.setTextScaleX(0.8F);
                    this.innerChapterRadio.setTextScaleX(0.8F);
                }
                this.fileChapterRadio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveScrollPosition();
                        // The file radio sets the third byte to 0x20000. No empty check is needed
                        // because the list was non-null when this handler was installed.
                        MainActivity.panelMode = MainActivity.panelMode & ~0xFF0000 | 0x20000;
                        FSTextActivity.this.rows.clear();
                        FSTextActivity.this.rows.addAll(FSTextActivity.this.fileChapterList);
                        FSTextActivity.this.noBookmarkText.setVisibility(View.GONE);
                        currentIndex = findFileChapterRow();
                        if ((ScrollPos) scrollPositions.get(currentDocument().getUri().toString()) == null) {
                            ScrollPos localScrollPos = new ScrollPos();
                            scrollPositions.put(currentDocument().getUri().toString(), localScrollPos);
                        }
                        FSTextActivity.this.list.setAdapter(new ChapterAdapter());
                        FSTextActivity.this.basicChapterRadio.setChecked(false);
                        FSTextActivity.this.innerChapterRadio.setChecked(false);
                        FSTextActivity.this.restoreScroll();
                    }
                });
            }
        }
    }

    /**
     * seekTime -1 ends the poller thread. The ad controller stops refreshing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.seekTime = -1L;
        if (this.adView != null) {
            this.adView.stopRefresh();
            this.adView = null;
        }
    }

    /**
     * seekTime 0 pauses the poller. Leaving for anything other than AddBookActivity closes the
     * overlay, and a finishing overlay records its list offset first.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.seekTime = 0L;
        if (!this.launchingAddBook && !isFinishing()) finish();
        if (isFinishing()) saveScrollPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityTracker.onActivityOpened(this);

        // Applies the orientation setting of the same host that the other methods use.
        BrowserUtils.applyOrientation(this,
                TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass) ? TextRecycleViewActivity.instance
                : StyleRecycleViewActivity.class.getSimpleName().equals(this.hostClass) ? StyleRecycleViewActivity.currentInstance
                : TextViewActivity.instance);

        AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);
        if (MainActivity.fullscreenMode == 2)
            this.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Rebuilds the seek controls on every resume; the poller starts only once.
        updateViews();
        this.launchingAddBook = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityTracker.onActivityFinished(this);
    }

    /**
     * Ads run only while the window has focus. Losing focus stops the controller and drops it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) startAd();
        else if (this.adView != null) {
            this.adView.stopRefresh();
            this.adView = null;
        }
    }

    /**
     * The StyleRecycleViewActivity host falls into the TextViewActivity branch, which acts only
     * when that instance exists.
     */
    public void showCharset(View view) {
        finish();
        if (TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass))
            TextRecycleViewActivity.instance.showCharsetPicker(true);
        else if (TextViewActivity.instance != null) TextViewActivity.instance.showCharsetChooser(true);
    }

    public void showColor(View view) {
        finish();
        if (TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass))
            TextRecycleViewActivity.instance.openColorSetup();
        else if (StyleRecycleViewActivity.class.getSimpleName().equals(this.hostClass))
            StyleRecycleViewActivity.currentInstance.openColorSetup();
        else if (TextViewActivity.instance != null) TextViewActivity.instance.openColorSetup();
    }

    public void showFonts(View view) {
        finish();
        if (TextRecycleViewActivity.class.getSimpleName().equals(this.hostClass))
            TextRecycleViewActivity.instance.openFontSetup(false);
        else if (StyleRecycleViewActivity.class.getSimpleName().equals(this.hostClass))
            StyleRecycleViewActivity.currentInstance.openFontSetup(false);
        else if (TextViewActivity.instance != null) TextViewActivity.instance.openFontSetup();
    }

    /**
     * Swaps the shortcut menu for the panel header and footer.
     */
    public void showImageSearch2(View view) {
        this.bookmarkHead.setVisibility(View.VISIBLE);
        this.footer.setVisibility(View.VISIBLE);
        this.menus.setVisibility(View.GONE);
    }

    /**
     * showMore and the other action shortcuts return an "action" code to the activity that started
     * this one, then close.
     */
    public void showMore(View view) {
        Intent localIntent = new Intent();
        localIntent.putExtra("action", 10);
        setResult(RESULT_OK, localIntent);
        finish();
    }

    public void showOrient(View view) {
        Intent localIntent = new Intent();
        localIntent.putExtra("action", 5);
        setResult(RESULT_OK, localIntent);
        finish();
    }

    public void showSettings(View view) {
        finish();
        MainActivity.openSetting(this, this.hostClass);
    }

    public void showSlide(View view) {
        Intent localIntent = new Intent();
        localIntent.putExtra("action", 12);
        setResult(RESULT_OK, localIntent);
        finish();
    }

    public void showTextSearch(View view) {
        Intent localIntent = new Intent();
        localIntent.putExtra("action", 13);
        setResult(RESULT_OK, localIntent);
        finish();
    }

    public void showTts(View view) {
        Intent localIntent = new Intent();
        localIntent.putExtra("action", 11);
        setResult(RESULT_OK, localIntent);
        finish();
    }

    /**
     * Toggles the bookmark panel. When any panel is open it saves the offset, slides closed and
     * clears the mode. When closed it slides open in bookmark mode and reloads. refreshList must
     * follow the mode change because populateList reads panelMode.
     */
    public void expand(View view) {
        if ((MainActivity.panelMode & 0xFF00) > 0) {
            saveScrollPosition();
            this.slideAnimation.setMode(1);
            this.spaceView.startAnimation(this.slideAnimation);
            MainActivity.panelMode &= ~0xFF00;
            this.bookmarkButton.setBackground(AppUtils.createStateDrawable(this.resources));
            this.addBookButton.setVisibility(View.GONE);
            this.sortButton.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams)this.bookmarkButton.getLayoutParams();
            // Pins the bookmark button to its current pixel width before its label changes.
            localLayoutParams.width = this.bookmarkButton.getWidth();
            this.bookmarkButton.setLayoutParams(localLayoutParams);
            this.bookmarkButton.setBackgroundColor(AppUtils.getDialogColor());
            this.chaptersButton.setVisibility(View.GONE);
            this.basicChapterRadio.setVisibility(View.GONE);
            this.innerChapterRadio.setVisibility(View.GONE);
            this.fileChapterRadio.setVisibility(View.GONE);
            this.bookmarkHead.setBackgroundColor(AppUtils.getTransparentColor(this.resources));
            this.footer.setBackgroundColor(AppUtils.getTransparentColor(this.resources));
            this.slideAnimation.setMode(0);
            this.spaceView.startAnimation(this.slideAnimation);
            MainActivity.panelMode = MainActivity.panelMode & ~0xFF00 | 0x100;
            refreshList();
        }
    }

    /**
     * Same toggle for the chapter panel, setting the mode to 0x200. The chapters button takes the
     * bookmark button's layout params with that button's width.
     */
    public void expand2(View view) {
        if ((MainActivity.panelMode & 0xFF00) > 0) {
            saveScrollPosition();
            this.slideAnimation.setMode(1);
            this.spaceView.startAnimation(this.slideAnimation);
            MainActivity.panelMode &= ~0xFF00;
            this.chaptersButton.setBackground(AppUtils.createBorderedStateDrawable(this.resources));
        } else {
            LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams)this.bookmarkButton.getLayoutParams();
            localLayoutParams.width = this.bookmarkButton.getWidth();
            this.chaptersButton.setLayoutParams(localLayoutParams);
            this.chaptersButton.setBackground(AppUtils.createColorDrawableState(this.resources));
            this.bookmarkButton.setVisibility(View.GONE);
            this.bookmarkHead.setBackgroundColor(AppUtils.getTransparentPinkColor(this.resources));
            this.footer.setBackgroundColor(AppUtils.getTransparentPinkColor(this.resources));
            this.slideAnimation.setMode(0);
            this.spaceView.startAnimation(this.slideAnimation);
            MainActivity.panelMode = MainActivity.panelMode & ~0xFF00 | 0x200;
            refreshList();
        }
    }

    public void cls(View view) {
        finish();
    }

    public void closeView(View view) {
        Intent localIntent = new Intent();
        localIntent.putExtra("action", 15);
        setResult(RESULT_OK, localIntent);
        finish();
    }

    public void goHelp(View view) {
        String url = "https://blog.example/help/221822584197";
        BrowserUtils.openUrl(this, url);
    }

    /**
     * The sort dialog's callback reloads the list so the new order shows.
     */
    public void sortbook(View view) {
        MainActivity.showBookmarkSortDialog(this, () -> FSTextActivity.this.onBookmarkSorted());
    }

    /**
     * Replaces any running ad controller. A new one is made only when adMode is 1.
     */
    public void startAd()
    {
        if (this.adView != null) this.adView.stopRefresh();
        if (MainActivity.adMode == 1) {
            this.adView = AdBannerController.getInstance(this, this.adBox, true);
            this.adView.flushPending();
        }
    }

}
