/*
 * Searches the text of a document open in one of three reader activities and lists the matches in
 * a RecyclerView; the host reader is picked by the "class" extra and reached through its static
 * instance. searchAll scans on a background task, either the host's current layout or, when
 * showFlag is set, every file of the source in turn, and collects TextSearch entries in a pending
 * list guarded by its own lock. The UI thread drains that list into the static resultsCache at
 * most every 100 ms and once more when the scan ends. pinnedResults records the list positions
 * where the match key changes, and the adapter shows the key on those rows. A tap either jumps the
 * host to the match or rewrites a stored bookmark. The statics resultsCache, lastResults and
 * lastScrollPos let a later instance show the last results again without rescanning.
 */
package my.download;

import my.dorvitra.FilesystemFragmentV21;
import my.dorvitra.TextFlowLayout;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import net.nightwhistler.htmlspanner.spans.DrawableSpan;
import app.textflow.TextFlow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import my.dorvitra.BrowserUtils;

public class SearchActivity2 extends Activity {

    /**
     * Copied from the "showfrg" extra. When true, searchAll walks every file of the source instead
     * of the current layout, and rows at pinned positions show their key.
     */
    private boolean showFlag;
    /**
     * Set by the pause press or when the activity is finishing. The scan loops poll it between
     * rows and stop early, and the completion callback sets it back to false.
     */
    private boolean stopped;
    /**
     * Holds Integer positions in the combined result list at which a match's key differs from the
     * key of the match stored before it. Each position is pending count plus displayed count,
     * because pending matches are moved into resultsCache in batches.
     */
    private ArrayList pinnedResults = new ArrayList();
    /**
     * Counts every hit found, including hits past the 5000 cap in findMatches and
     * findMatchesInRow, so the completion callback can tell when fewer rows were listed than
     * found.
     */
    private int matchCount;
    /**
     * Holds the key of the most recently stored match. A new match whose non-null key differs from
     * it gets its position pinned.
     */
    private String lastQuery;
    /**
     * The list the adapter shows, held by reference. It is cleared and appended in place while an
     * adapter wraps it, and it outlives this activity so a relaunch with "lastresult" can show it
     * again.
     */
    public static ArrayList resultsCache;
    /**
     * First visible row, saved on a result tap and on back (when bit 0x80000000 of viewerOptions
     * is set). onCreate scrolls back to it when last results are restored.
     */
    static int lastScrollPos;
    static boolean showFrg;
    /**
     * Copy of pinnedResults taken when a search completes with results. onCreate loads it back
     * into pinnedResults together with resultsCache.
     */
    static ArrayList lastResults;

    private EditText inputEdit;
    private Button listButton;
    private View headerBar;
    private TextView frgLabel;
    /**
     * Query of the current or restored results. openResult uses it as the fragment the host
     * highlights, and modifyBookmark writes it into rebuilt bookmark lines.
     */
    private String query;
    private InputMethodManager im;
    private RecyclerView listView;
    private ResultAdapter resultAdapter;
    private FilesystemFragmentV21.MyLinearLayoutManager lm;
    private View searchBar;
    /**
     * State 1 is set when the bar is visible and state 0 when it is hidden; onAnimationFinished
     * relabels listButton by that state.
     */
    private HeightAnimation searchBarAnim;
    private TextView statusText;
    /**
     * Book source of the host reader chosen in onCreate. When fileBool is set it is cast to
     * BookPageSource.
     */
    private BookSource source;
    private AdBannerController adView;
    private ViewGroup adBox;
    /**
     * Taken from the host's chapterLimit or bookMode, or 1 for the style reader. When fileBool is
     * set and this is 4 or more, text matches use the page number from pageForOffset as their key.
     */
    private int scrollPage;
    /**
     * Value of the "class" extra. Every host-specific branch compares it with the two recycler
     * reader names, and any other value falls back to TextViewActivity.
     */
    private String title;
    /**
     * Host's isEpub or isBook flag, always true for the style reader. It enables table searching
     * in text rows, the source-name prefix on key labels, and duplicate skipping during a
     * file-wide scan.
     */
    private boolean fileBool;
    private TextView descText;
    /**
     * Set from the "find-bookmark" extra. Input is disabled, the search starts once from onResume,
     * case-insensitive search is off, and a tap offers to move the bookmark instead of opening.
     */
    private boolean addBm;

    /**
     * One match row. title is the highlighted snippet, path is the row text or a table tag, and
     * start/page/index locate the hit; the pairing differs by producer (findMatches stores 0 and
     * the line, findMatchesInRow stores the row and its line start). display is the row label and
     * key is the file title or page the hit belongs to. tag is neither parcelled nor compared.
     */
    static class TextSearch implements Serializable, Parcelable {
        CharSequence title;
        String path; //table
        int start;
        int page;
        int index;
        String display;
        String key; //frg
        String tag;

        /**
         * Reads fields in exactly the order writeToParcel writes them; tag stays null after
         * unparcelling.
         */
        private TextSearch(Parcel in) {
            this.title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            this.path = in.readString();
            this.start = in.readInt();
            this.page = in.readInt();
            this.index = in.readInt();
            this.display = in.readString();
            this.key = in.readString();
        }

        TextSearch(CharSequence title, String table, int s, int p, int i, String disp, String key) {
            this.title = title;
            this.path = table;
            this.start = s;
            this.page = p;
            this.index = i;
            this.display = disp;
            this.key = key;
        }

        /**
         * Leaves every numeric field at zero and the text fields null apart from tag.
         */
        TextSearch(String tag) {
            this.tag = tag;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Equality depends on key (null equals only null), start and index; title, path, page and
         * display are ignored. For example, two findMatches hits in one file with start 0 and
         * index 5 on different lines compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            TextSearch t = (TextSearch) o;
            if (key != null && !key.equals(t.key)) {
                return false;
            }
            if (t.key != null && key == null) {
                return false;
            }

            if (start != t.start) {
                return false;
            }
            if (index != t.index) {
                return false;
            }
            return true;
        }

        /**
         * Built only from start and index, both of which equals also checks, so equal objects
         * always hash alike; start 3 and index 7 give 31*3+7 = 100.
         */
        @Override
        public int hashCode() {
            int result = start;
            result = 31 * result + index;
            return result;
        }

        /**
         * Seven fields in a fixed order that the Parcel constructor mirrors; adding a field means
         * changing both in step.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            TextUtils.writeToParcel(this.title, dest, flags);
            dest.writeString(path);
            dest.writeInt(start);
            dest.writeInt(page);
            dest.writeInt(index);
            dest.writeString(display);
            dest.writeString(key);
        }

        public final static Creator CREATOR = new Creator() {
            @Override
            public TextSearch createFromParcel(Parcel in) {
                return new TextSearch(in);
            }

            @Override
            public TextSearch[] newArray(int size) {
                return new TextSearch[size];
            }
        };
    }

    /**
     * Binds entries of items to rows. The row height floor and text width are read from resources
     * once in the constructor, and click handlers reach into the activity's state.
     */
    public class ResultAdapter extends RecyclerView.Adapter {

        /**
         * After setItems this is the same list object as resultsCache, so changes to either show
         * after notifyDataSetChanged.
         */
        ArrayList items;
        int rowHeight;
        int prefixWidth;
        int width3;

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(LayoutIds.search_row2, null);
            TextView number = (TextView) v.findViewById(ViewIds.label);
            TextView text = (TextView) v.findViewById(ViewIds.label2);
            TextView frg = (TextView) v.findViewById(ViewIds.frg);
            RowHolder holder = new RowHolder(v, number, text, frg);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((RowHolder) holder, position);
        }

        /**
         * Fills the number label, snippet and key label, sizes the snippet, and installs the tap
         * handler. Positions at or past getItemCount are ignored.
         */
        public void bindRow(final RowHolder holder, final int position) {
            if (position >= getItemCount()) {
                return;
            }
            final TextSearch t = (TextSearch) items.get(position);
            // With bit 0x10000000 set, rows are numbered sequentially (the third row shows "3 ");
            // otherwise the stored display label is shown, such as "10\n:15".
            if ((MainActivity.searchFlags & 0x10000000) != 0) {
                holder.number.setText((position + 1) + " ");
            } else {
                holder.number.setText("" + t.display + " ");
            }
            holder.text.setText(t.title);
            // Only positions recorded in pinnedResults show the key. For file-based sources it is
            // prefixed with the source name and "#".
            if (showFlag && pinnedResults.contains(position)) {
                holder.frg.setVisibility(View.VISIBLE);
                if (fileBool) {
                    holder.frg.setText(source.getName() + "#" + t.key);
                } else {
                    holder.frg.setText(t.key);
                }
            } else {
                holder.frg.setVisibility(View.GONE);
            }

            // Height is the larger of the row-height resource and the measured text height at
            // prefixWidth, so short snippets keep a uniform row.
            int min = Math.max(rowHeight, AppUtils.measureTextHeight(holder.text, prefixWidth));
            AppUtils.setViewHeight(holder.text, min, false);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the search button shows the pause label the scan is still changing the
                    // list, so taps only show a toast.
                    if (searchButton.getText().toString().equals(getString(StringIds.pause))) {
                        Toast.makeText(SearchActivity2.this, getString(StringIds.stopsearch), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Saved so onCreate can scroll back here when the last results are reopened.
                    lastScrollPos = lm.findFirstVisibleItemPosition();
                    if (addBm) {
                        modifyBookmark(t);
                    } else {
                        // finish runs before openResult; openResult works through the host's
                        // static instance, not this activity.
                        finish();
                        openResult(t);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return (items == null) ? 0 : items.size();
        }

        void setItems(ArrayList values) {
            this.items = values;
        }

        public ResultAdapter(ArrayList values) {
            setItems(values);
            Resources r = getResources();
            rowHeight = r.getDimensionPixelSize(DimenResources.maru_row_height);
            prefixWidth = AppUtils.getAvailableWidth(SearchActivity2.this, 12, r.getDimensionPixelSize(DimenResources.maru_prefix_width));
            width3 = r.getDimensionPixelSize(DimenResources.maru_big3_text_size);
        }
    }

    private class RowHolder extends RecyclerView.ViewHolder {

        TextView number;
        TextView text;
        TextView frg;

        RowHolder(View v, TextView number, TextView text, TextView frg) {
            super(v);
            this.number = number;
            this.text = text;
            this.frg = frg;
        }
    }

    private Button searchButton;

    /**
     * The header label follows the same numbering bit that bindRow checks.
     */
    private void updateLabelText() {
        frgLabel.setText(((MainActivity.searchFlags & 0x10000000) != 0) ? StringIds.searchopt5 : StringIds.page_line);
    }

    /**
     * Scrolls to the result at the host's current position, or to the one just before it. Assumes
     * results are in ascending order of start (or page for the style reader). If the first result
     * is already past the position, or none passes it, nothing scrolls.
     */
    private void restoreScrollPosition() {
        int count = resultAdapter.getItemCount();

        if ("TextRecycleViewActivity".equals(title)) {
            TextRecycleViewActivity ins = TextRecycleViewActivity.instance;
            if (ins == null) return;
            int[] range = ins.visiblePositions();
            // With more than one visible position the second is used. Example: pageLength 30 and
            // page 4 give offset 120; starts 90, 110, 130 scroll to index 1, because 130 passes
            // 120 at i = 2.
            int page = range.length > 1 ? range[1] : range[0];
            int pageLength = ins.pageLength;
            for (int i = 0; i < count; i++) {
                TextSearch item = (TextSearch) resultAdapter.items.get(i);
                if (item.start == pageLength * page) {
                    listView.scrollToPosition(i);
                    return;
                } else if (i > 0 && item.start > pageLength * page) {
                    listView.scrollToPosition(i - 1);
                    return;
                }
            }
        } else if ("StyleRecycleViewActivity".equals(title)) {
            StyleRecycleViewActivity ins = StyleRecycleViewActivity.currentInstance;
            if (ins == null) return;
            SpanLayout currentSection = ins.getCurrentSection();
            for (int i = 0; i < count; i++) {
                TextSearch item = (TextSearch) resultAdapter.items.get(i);
                if (item.page == currentSection.flags) {
                    listView.scrollToPosition(i);
                    return;
                } else if (i > 0 && item.page > currentSection.flags) {
                    listView.scrollToPosition(i - 1);
                    return;
                }
            }
        } else {
            // The plain text reader compares result start with the view's charStart offset.
            TextViewActivity ins = TextViewActivity.instance;
            if (ins == null || ins.textView == null) return;
            int off = ins.textView.charStart;
            for (int i = 0; i < count; i++) {
                TextSearch item = (TextSearch) resultAdapter.items.get(i);
                if (item.start == off) {
                    listView.scrollToPosition(i);
                    return;
                } else if (i > 0 && item.start > off) {
                    listView.scrollToPosition(i - 1);
                    return;
                }
            }
        }
    }

    /**
     * Builds the highlight fragment from the query, appending the path for table results. It then
     * jumps within the host's current document when the key is null or matches its title, and
     * otherwise asks the host to open the keyed document at page and index.
     */
    private void openResult(TextSearch t) {
        String frg = query;
        if (t.path.startsWith(BookPageSource.TABLE_TAG)) {
            frg += t.path;
        }
        // Bookmark mode always jumps with case-sensitive matching, mirroring searchAll.
        boolean ignoreCase = !addBm && (MainActivity.searchFlags & 0x80000) != 0;
        if ("TextRecycleViewActivity".equals(title)) {
            if (t.key == null || t.key.equals(TextRecycleViewActivity.instance.document.getTitle())) {
                TextRecycleViewActivity.instance.jumpToPosition(t.page, t.index, frg, ignoreCase);
            } else {
                TextRecycleViewActivity.instance.openDocument(t.key, t.page, t.index, frg, ignoreCase, null);
            }
        } else if ("StyleRecycleViewActivity".equals(title)) {
            if (t.key == null || t.key.equals(StyleRecycleViewActivity.currentInstance.reader.getTitle())) {
                StyleRecycleViewActivity.currentInstance.scrollToSearchResult(t.page, t.index, frg, ignoreCase);
            } else {
                StyleRecycleViewActivity.currentInstance.openChapterPosition(t.key, t.page, t.index, frg, ignoreCase, null);
            }
        } else {
            if (t.key == null || t.key.equals(TextViewActivity.instance.textView.textSource.getTitle())) {
                TextViewActivity.instance.textView.setPositionAndDraw(t.page, t.index, frg, ignoreCase);
            } else {
                TextViewActivity.instance.textView.loadTextAt(t.key, t.page, t.index, frg, ignoreCase, null);
            }
            ReaderView rv;
            // After jumping, when bit 0x80000000 is set and the view's first visible index is
            // above 0, the host adjusts its last search position.
            if ((MainActivity.viewerOptions & 0x80000000) != 0 && (rv = TextViewActivity.instance.textView).firstVisibleIndex > 0) {
                TextViewActivity.instance.adjustLastSearchPosition();
            }
        }
    }

    /**
     * Expects the "oldbm" extra to be comma-separated as name, page, and index followed by a space
     * and more text. For "Intro,12,40 word" and a result at 15:3, the message shows "12:40 ->
     * 15:3". An index part without a space makes substring throw.
     */
    private void modifyBookmark(final TextSearch t) {
        final Intent intent = getIntent();
        final String oldLine= intent.getStringExtra("oldbm");
        String[] split = oldLine.split(",");
        String msg = getString(StringIds.modbm_desc);
        msg += "\n\n- " + split[1] + ":" + split[2].substring(0, split[2].indexOf(' ')) + " -> " +
                t.page + ":" + t.index;

        String newLine;
        // Table results keep the old bookmark name when it is non-empty and otherwise take the
        // result title, which is the table label. The line ends with the table path instead of the
        // query.
        if (t.path.startsWith(BookPageSource.TABLE_TAG)) {
            if (split[0].length() > 0) {
                newLine = split[0] + "," + t.page + "," + t.index + " " + t.path;
                msg += "\n- " + getString(StringIds.bookmarkn) +": " + split[0];
            } else {
                newLine = t.title + "," + t.page + "," + t.index + " " + t.path;
                msg += "\n- " + getString(StringIds.bookmarkn) + ": " + t.title;
            }
        } else {
            // Text results keep the old name and end with the query; the style reader's lines also
            // get the object mark.
            newLine = split[0] + "," + t.page + "," + t.index + " " + query;
            if ("StyleRecycleViewActivity".equals(title))
                newLine += BookPageSource.OBJ_MARK;
        }
        final String finalNewLine = newLine;

        // Confirming replaces the old line in the file's tab-separated bookmark list in
        // preferences and then opens the result. Cancelling opens it only when the dialog's
        // dismissed flag is set.
        final MessageDialog dialog = new MessageDialog(this, getString(StringIds.modbm), AppUtils.toStyledText(msg),
                getString(StringIds.ook), getString(StringIds.noo)) {
            @Override
            public void onPositive() {
                String nameExt = intent.getStringExtra("file");
                String name = nameExt;
                SharedPreferences pref = SearchActivity2.this.getSharedPreferences("guelga-pref", 0);
                SharedPreferences.Editor edit = pref.edit();
                // The stored list for this file must exist, since its value is split straight
                // away. replaceInList returning null leaves preferences unchanged.
                String s =  pref.getString("bm-txt-" + name, null);
                String[] lines = s.split("\t");
                String newLines = AppUtils.replaceInList(lines, oldLine, finalNewLine);
                if (newLines != null) {
                    edit.putString("bm-txt-" + name, newLines);
                    edit.apply();
                }
                SearchActivity2.this.finish();
                openResult(t);
            }

            @Override
            public void onNegative() {
                if (dismissed) {
                    SearchActivity2.this.finish();
                    openResult(t);
                }
            }
        };
        dialog.showDialog();
    }

    /**
     * Walks the layout's blocks. Text pieces that share a line number are joined in sb, and si
     * carries the search start forward so hits already reported on that line are not repeated.
     * Object marks trigger a search inside the block's table. The h parameter is not read here.
     */
    private void searchStyleRows(TextFlowLayout document, String query, boolean caseIns, int h, String key, ArrayList matchDatas) {
        try {
            StringBuilder sb = new StringBuilder();
            SpanLayout t = document.getFirstBlock();
            int lastLine = 0;
            int si = 0;

            while (t != null) {
                // On stop or finish, a cancel touch event is posted to the list on the UI thread
                // and stopped is set so the caller's loops also end.
                if (stopped || isFinishing()) {
                    runOnUiThread(() -> listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0)));
                    stopped = true;
                    return;
                }
                for (int i = 0, size = t.texts.size(); i < size; i++) {
                    if (stopped || isFinishing()) {
                        runOnUiThread(() -> listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0)));
                        stopped = true;
                        return;
                    }
                    CharSequence txt = t.texts.get(i);
                    int line = t.lines.get(i);
                    // A new line number clears the buffer and the search start; the else branch
                    // leaves line unchanged.
                    if (lastLine != line) {
                        sb.setLength(0);
                        si = 0;
                    } else {
                        line = lastLine;
                    }
                    sb.append(txt);
                    if (txt.toString().equals(BookPageSource.OBJ_MARK)) { //개체(표) 검색
                        DrawableSpan imageSpan = t.findImageSpan();
                        if (imageSpan != null) {
                            TextFlow flow = imageSpan.getTextFlow();
                            if (flow != null && flow.searchAll(query, 0,
                                    caseIns, null)) synchronized (matchDatas) {
                                // 최대 5000건까지만 보관
                                if (matchCount >= 5000) {
                                    // lastLine is updated before break because break skips the
                                    // update at the end of the loop body. Only this block's
                                    // remaining pieces are skipped, and the walk goes on to the
                                    // next block.
                                    lastLine = line;
                                    break;
                                }
                                // A key that differs from the previous match's key is pinned at
                                // this match's future list position. For example, 40 displayed
                                // plus 3 pending pins 43. Keys are null in single-document
                                // searches, so nothing is pinned there.
                                if (key != null && !key.equals(lastQuery)) {
                                    if (resultAdapter != null) {
                                        pinnedResults.add(matchDatas.size() + resultAdapter.getItemCount());
                                    } else {
                                        pinnedResults.add(matchDatas.size());
                                    }
                                }
                                lastQuery = key;
                                String msg = getString(StringIds.table_info) + "(#" + flow.getId() + ")";
                                // The path starts with the table tag, so openResult appends it to
                                // the fragment and modifyBookmark treats the hit as a table. The
                                // label is the 1-based line followed by ":1".
                                matchDatas.add(new TextSearch(msg, BookPageSource.TABLE_TAG + flow.getId(),
                                        0, line, 0, (line + 1) + "\n:1", key));

                                ++matchCount;
                            }
                        }
                    } else {
                        // Searches the whole joined line from si; the returned index becomes the
                        // next start.
                        si = findMatches(sb.toString(), query, caseIns, line, si, key, matchDatas);
                    }
                    lastLine = line;
                }
                t = document.getNextBlock(t);
            }
        } catch (Exception e) {
            //
        }
    }

    /**
     * 페이지 모델의 모든 행에서 검색어를 찾는다. 같은 줄에 속한 행들은 이어 붙여서 검색한다.
     */
    private void searchTextRows(TextPaginator document, String query, boolean caseIns, int h, String key, ArrayList matchDatas) {
        // Rows sharing a getLineIndex value are joined and searched as one string, with si carried
        // across them. An exception ends this document's scan silently.
        try {
            int[] range;
            int count = document.getIndexCount();
            StringBuilder sb = new StringBuilder();

            int i = 0;
            while (i < count) {
                if (stopped || isFinishing()) {
                    runOnUiThread(() -> listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0)));
                    stopped = true;
                    return;
                }
                // Line index of the first row of this group; each following row that reports it is
                // appended to the same buffer.
                int lineStart = document.getLineIndex(i);
                sb.setLength(0);
                String text = document.getLineText(i);
                int si = 0;
                // Only rows that classifyLine reports as normal are searched as text; other rows
                // may be range markers for tables.
                if (ReaderView.classifyLine(text) == ReaderView.LINE_NORMAL) {
                    sb.append(text);
                    si = findMatchesInRow(document, sb.toString(), query, caseIns, i, lineStart, 0, h, key, matchDatas);
                } else if (fileBool && matchCount < 5000) {
                    range = ReaderView.parseRangeMarker(text);
                    if (range != null) {
                        BookPageSource source = (BookPageSource) this.source;
                        TextFlow image = source.getImage(range[0]);
                        // The highlight color comes from the TextRecycleViewActivity host or the
                        // TextViewActivity host; the style reader never reaches this method.
                        int color = "TextRecycleViewActivity".equals(title)
                                ? TextRecycleViewActivity.instance.getAccentColor()
                                : TextViewActivity.instance.textView.getYellowColor();
                        if (image != null && image.searchAll(query, color, caseIns, null)) synchronized (matchDatas) {
                            // Replaces the key parameter itself, so later matches in this call
                            // also use the page-based key until it is reassigned.
                            if (fileBool && scrollPage >= 4) {
                                key = String.valueOf(document.pageForOffset(i));
                            }
                            if (key != null && !key.equals(lastQuery)) {
                                if (resultAdapter != null) {
                                    pinnedResults.add(matchDatas.size() + resultAdapter.getItemCount());
                                } else {
                                    pinnedResults.add(matchDatas.size());
                                }
                            }
                            lastQuery = key;
                            String msg = getString(StringIds.table_info) + "(#" + range[0] + ")";
                            // The label is page and row from i and h. With h 30 and i 65 it reads
                            // "3p\n#6".
                            matchDatas.add(new TextSearch(msg, text,
                                    i, lineStart, 0, i / h + 1 + "p\n#" + ((i % h) + 1), key));

                            ++matchCount;
                        }
                        // 표가 차지하는 행만큼 건너뛴다
                        i += range[2];
                        // continue skips the i++ below, so the row after the table's span starts a
                        // new group.
                        continue;
                    }
                }
                // Advances past the group's first row, then folds in following rows with the same
                // line index, checking for stop on each.
                i++;
                for (; i < count && document.getLineIndex(i) == lineStart; i++) {
                    if (stopped || isFinishing()) {
                        runOnUiThread(() -> listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0)));
                        stopped = true;
                        return;
                    }
                    String next = document.getLineText(i);
                    if (ReaderView.classifyLine(next) == ReaderView.LINE_NORMAL) {
                        sb.append(next);
                        // The hit is recorded against the row that extended the buffer, while
                        // lineStart still names the group's first row.
                        si = findMatchesInRow(document, sb.toString(), query, caseIns, i, lineStart, si, h, key, matchDatas);
                    }
                }
            }
        } catch (Exception e) {
            //
        }
    }

    /**
     * Finds every non-overlapping hit of query in text from startIndex and stores up to the cap.
     * matchCount is bumped for each hit. It returns the index just past the last hit, or
     * startIndex unchanged when none is found. Example: "abcab" with "ab" from 0 records hits at 0
     * and 3 and returns 5.
     */
    private int findMatches(String text, String query, boolean caseIns, int row, int startIndex, String key, ArrayList matchDatas) {
        int index = -1;
        boolean exact;

        String queryLower = query.toLowerCase();
        // Exact matching is used unless caseIns is set, in which case only the lowercase
        // comparison is used.
        while ((exact = !caseIns && (index = text.indexOf(query, startIndex)) >= 0) ||
                (caseIns && (index = text.toLowerCase().indexOf(queryLower, startIndex)) >= 0)) {
            String item = text;
            int idx = index;

            // Long texts are cut to a snippet around the hit, and the highlight index is found
            // again inside the snippet; it is the first occurrence there, or 0 if none is found.
            if (text.length() > FileSearchFragment.snippetLength) {
                item = FileSearchFragment.ellipsizeAround(text, query.length(), index, FileSearchFragment.snippetLength, startIndex);
                idx = exact ? item.indexOf(query) : item.toLowerCase().indexOf(queryLower);
                idx = (idx >= 0) ? idx : 0;
            }

            // Stored entries stop at 5000, but the loop still counts and skips later hits.
            if (matchCount < 5000) synchronized (matchDatas) {
                if (key != null && !key.equals(lastQuery)) {
                    if (resultAdapter != null) {
                        pinnedResults.add(matchDatas.size() + resultAdapter.getItemCount());
                    } else {
                        pinnedResults.add(matchDatas.size());
                    }
                }
                lastQuery = key;
                CharSequence title = FileSearchFragment.highlightMatch(item, query, idx);
                // Stores start 0 and the row as page, with a label of the 1-based row and column;
                // row 9 and index 14 give "10\n:15".
                matchDatas.add(new TextSearch(title, text, 0, row, index,
                        (row + 1) + "\n:" + (index + 1), key));
            }
            ++matchCount;
            startIndex = index + query.length();
        }
        return startIndex;
    }

    /**
     * Same scan as findMatches, for paginated text. It records the row, the line's first row and
     * the column, and labels hits by page and row within the page from h.
     */
    private int findMatchesInRow(TextPaginator document, String text, String query, boolean caseIns, int row, int lineStart, int startIndex, int h, String key, ArrayList matchDatas) {
        int index = -1;
        boolean exact;

        String queryLower = query.toLowerCase();
        while ((exact = !caseIns && (index = text.indexOf(query, startIndex)) >= 0) ||
                (caseIns && (index = text.toLowerCase().indexOf(queryLower, startIndex)) >= 0)) {
            String item = text;
            int idx = index;

            if (text.length() > FileSearchFragment.snippetLength) {
                item = FileSearchFragment.ellipsizeAround(text, query.length(), index, FileSearchFragment.snippetLength, startIndex);
                idx = exact ? item.indexOf(query) : item.toLowerCase().indexOf(queryLower);
                idx = (idx >= 0) ? idx : 0;
            }

            if (matchCount < 5000) synchronized (matchDatas) {
                // Recomputed per hit, so when key is page-based each hit is pinned by the page
                // holding its row.
                if (fileBool && scrollPage >= 4) {
                    key = String.valueOf(document.pageForOffset(row));
                }
                if (key != null && !key.equals(lastQuery)) {
                    if (resultAdapter != null) {
                        pinnedResults.add(matchDatas.size() + resultAdapter.getItemCount());
                    } else {
                        pinnedResults.add(matchDatas.size());
                    }
                }
                lastQuery = key;
                CharSequence title = FileSearchFragment.highlightMatch(item, query, idx);
                matchDatas.add(new TextSearch(title, text, row, lineStart, index,
                        (row / h + 1) + "p\n#" + ((row % h) + 1), key));
            }
            ++matchCount;
            startIndex = index + query.length();
        }
        return startIndex;
    }

    /**
     * Refused while a search runs. Otherwise it shows four toggles tied to bits. The first is
     * checked when 0x80000 is clear, so unchecking it turns on case-insensitive search. The others
     * are 0x20000000 and 0x80000000 in viewerOptions, and 0x10000000 in searchFlags.
     */
    public void changeSearchOpt(View v) {
        if (searchButton.getText().toString().equals(getString(StringIds.pause))) {
            Toast.makeText(this, StringIds.pleasestopsearch, Toast.LENGTH_SHORT).show();
            return;
        }
        String title = getString(StringIds.searchopt);
        String[] opts = new String[]{"A\u2260a", (showFlag) ? getString(StringIds.autoscroll) :
                getString(StringIds.autoscroll2), getString(StringIds.savesearch), getString(StringIds.searchopt4)};
        boolean[] values = new boolean[]{(MainActivity.searchFlags & 0x80000) == 0,
                (MainActivity.viewerOptions & 0x20000000) != 0,
                (MainActivity.viewerOptions & 0x80000000) != 0,
                (MainActivity.searchFlags & 0x10000000) != 0};

        new MultiChoiceDialog(this, title, opts, values) {
            @Override
            public void onConfirm(boolean[] chReturnVals) {
                MainActivity.searchFlags = chReturnVals[0] ? (MainActivity.searchFlags & ~0x80000) :
                        (MainActivity.searchFlags | 0x80000);
                // 0xdfffffff clears only 0x20000000, and 0x7fffffff clears only the top bit.
                MainActivity.viewerOptions = chReturnVals[1] ? (MainActivity.viewerOptions | 0x20000000) :
                        (MainActivity.viewerOptions & 0xdfffffff);
                MainActivity.viewerOptions = chReturnVals[2] ? (MainActivity.viewerOptions | 0x80000000) :
                        (MainActivity.viewerOptions & 0x7fffffff);
                // m is read after the case bit is written, so the comparison below reacts only to
                // the numbering toggle.
                int m = MainActivity.searchFlags;
                MainActivity.searchFlags = chReturnVals[3] ? (m | 0x10000000) :
                        (m & 0xefffffff);
                // Only a numbering change relabels the header and rebinds visible rows.
                if (m != MainActivity.searchFlags) {
                    updateLabelText();
                    if (resultAdapter != null)
                        resultAdapter.notifyDataSetChanged();
                }
                // All four choices are saved together, even when nothing changed.
                MainActivity.saveSettings(SearchActivity2.this);
            }
        }.show();
    }

    /**
     * Collapses a visible search bar after hiding the keyboard, or expands a hidden one; the
     * button label is updated when the animation finishes.
     */
    public void expand(View v) {
        int state;

        if (searchBar.getVisibility() == View.VISIBLE) {
            inputEdit.clearFocus();
            im.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
            state = 1;
        } else {
            state = 0;
        }
        searchBarAnim.setState(state);
        searchBar.startAnimation(searchBarAnim);
    }

    /**
     * Opens a fixed help page through BrowserUtils.
     */
    public void goHelp(View v) {
        BrowserUtils.openUrl(this, "https://help.example/search-guide");
    }

    /**
     * Picks the host reader and its source, lays out the views, sets up bookmark mode or snippet
     * size, and optionally restores the last results. It finishes at once if the host instance or
     * its view is missing, because later steps dereference it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, the activity is re-initialised and settings are reloaded from
        // "guelga-pref" before the theme and flags are read.
        if (savedInstanceState != null) {
            MainActivity.initActivity(this);
            MainActivity.loadSettings(getSharedPreferences("guelga-pref", 0));
        }
        AppUtils.applyTheme(this, false);
        Intent intent = getIntent();
        addBm = intent.getBooleanExtra("find-bookmark", false);
        title = intent.getStringExtra("class");
        if ("TextRecycleViewActivity".equals(title)) {
            TextRecycleViewActivity inst = TextRecycleViewActivity.instance;
            if (inst == null) {
                finish();
                return;
            }
            source = inst.document;
            fileBool = inst.isEpub;
            scrollPage = inst.chapterLimit;
        } else if ("StyleRecycleViewActivity".equals(title)) {
            StyleRecycleViewActivity inst = StyleRecycleViewActivity.currentInstance;
            if (inst == null) {
                finish();
                return;
            }
            source = inst.reader;
            // The style reader is always file-based with scrollPage 1, which is below the page-key
            // threshold.
            fileBool = true;
            scrollPage = 1;
        } else {
            TextViewActivity instance = TextViewActivity.instance;
            if (instance == null) {
                finish();
                return;
            }
            ReaderView textView = instance.textView;
            if (textView == null) {
                finish();
                return;
            }
            fileBool = instance.isBook;
            scrollPage = instance.bookMode;
            source = textView.textSource;
        }
        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(LayoutIds.searchactivity2);
        im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        searchButton = (Button) findViewById(ViewIds.searchall);
        headerBar = findViewById(ViewIds.header);
        frgLabel = (TextView) findViewById(ViewIds.label);
        listButton = (Button) findViewById(ViewIds.collaps);
        searchBar = findViewById(ViewIds.search);
        inputEdit = (EditText) searchBar.findViewById(ViewIds.txt);
        BrowserUtils.shrinkHintText(inputEdit);
        listView = (RecyclerView) findViewById(ViewIds.list);
        lm = new FilesystemFragmentV21.MyLinearLayoutManager(this);
        listView.setLayoutManager(lm);
        listView.setHasFixedSize(true);
        BrowserUtils.styleScrollbar(listView);

        // Upper bound for the initial cursor position; bookmark mode raises it along with the
        // snippet length.
        int max = 20;
        showFlag = showFrg = intent.getBooleanExtra("showfrg", false);
        // Bookmark mode widens the input and its underline, caps it at 1024 characters, and hides
        // the options and search button. The text is fixed, so onResume runs the search itself.
        if (addBm) {
            ViewGroup.LayoutParams lp = inputEdit.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            inputEdit.setLayoutParams(lp);
            inputEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(DimenResources.maru_big_text_size2));
            View lineView = searchBar.findViewById(ViewIds.line);
            lp = lineView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lineView.setLayoutParams(lp);
            inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1024)});
            searchBar.findViewById(ViewIds.searchopt).setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            inputEdit.setEnabled(false);

            // snippetLength is a static on FileSearchFragment, so this sets the snippet cut-off
            // used by findMatches for every later search.
            if (MainActivity.dirCount >= 10) {
                FileSearchFragment.snippetLength = 400;
                max = 350;
            } else {
                FileSearchFragment.snippetLength = 250;
                max = 200;
            }
        } else {
            // Portrait screens reporting a width of 720 or less get 40-character snippets, others
            // 50.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                    getWindowManager().getDefaultDisplay().getWidth() <= 720) {
                FileSearchFragment.snippetLength = 40;
            } else {
                FileSearchFragment.snippetLength = 50;
            }
        }

        String frg = intent.getStringExtra("text");
        if (frg != null && frg.length() > 0) {
            if (addBm) {
                frg = frg.trim();
            }
            inputEdit.setText(frg);
            // A 30-character prefill with max 20 puts the cursor at 20.
            inputEdit.setSelection(Math.min(max, frg.length()));
            // Last results are reused only if the prefilled text equals SearchActivity.lastQuery.
            // Pinned positions come back from lastResults, and the adapter wraps the static
            // resultsCache directly.
            if (intent.getBooleanExtra("lastresult", false)) {
                if (frg.equals(SearchActivity.lastQuery)) {
                    listView.setVisibility(View.VISIBLE);
                    headerBar.setVisibility(View.VISIBLE);
                    query = frg;
                    if (lastResults != null) {
                        pinnedResults.addAll(lastResults);
                    }
                    resultAdapter = new ResultAdapter(resultsCache);
                    listView.setAdapter(resultAdapter);
                    if (lastScrollPos > 0) {
                        listView.scrollToPosition(lastScrollPos);
                    }
                }
            }
        }
        // The keyboard's search action runs the same path as the search button.
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchAll(null);
                    return true;
                }
                return false;
            }
        });

        searchButton.setBackgroundResource(AppUtils.getMainButtonRes());
        searchButton.setTextColor(AppUtils.getAccentAltColor());
        statusText = (TextView) findViewById(ViewIds.desc);
        // The placeholder is filled with 2, the minimum query length searchAll enforces.
        statusText.setText(getString(StringIds.search_desc).replace("{0}", "2"));
        descText = (TextView) findViewById(ViewIds.desc2);

        int h = (int) getResources().getDimension(DimenResources.maru_search_condition_height);
        searchBarAnim = new HeightAnimation(searchBar, 200, h, 0, false) {
            @Override
            public void onAnimationFinished() {
                // State 0 means the bar was shown, so the button offers to close it; otherwise it
                // offers to search again.
                if (state == 0) {
                    listButton.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.expand2, 0, 0, 0);
                    listButton.setText(StringIds.closesearch);
                } else {
                    listButton.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.collaps2, 0, 0, 0);
                    listButton.setText(StringIds.searchagain);
                }
                searchBar.invalidate();
            }
        };
        updateLabelText();

        adBox = (ViewGroup) findViewById(ViewIds.adbox);
        // The ad container is shown only when adMode is 1; startAd fills it.
        if (MainActivity.adMode == 1) {
            adBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the banner's refresh and drops the reference.
        if (adView != null) {
            adView.stopRefresh();
            adView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When bit 0x80000000 is set, back saves the first visible row for the next restore of
        // last results.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((MainActivity.viewerOptions & 0x80000000) != 0) {
                lastScrollPos = lm.findFirstVisibleItemPosition();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityTracker.onActivityOpened(this);

        try {
            // Orientation value 4 locks the current orientation; any other value is requested as
            // is.
            if (MainActivity.orientation != 4) {
                setRequestedOrientation(MainActivity.orientation);
            } else {
                AppUtils.lockCurrentOrientation(this);
            }
            AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);

            // When the host reports an embedded font (or, for the style reader, readiness), a
            // warning line is shown in the warning color.
            boolean searchable;
            if ("TextRecycleViewActivity".equals(title)) {
                searchable = TextRecycleViewActivity.instance.hasEmbedFont();
            } else if ("StyleRecycleViewActivity".equals(title)) {
                searchable = StyleRecycleViewActivity.currentInstance.isReady();
            } else {
                searchable = TextViewActivity.instance.hasEmbedFont();
            }
            if (searchable) {
                descText.setVisibility(View.VISIBLE);
                descText.setText(getString(StringIds.notsearch3));
                descText.setTextColor(getResources().getColor(ColorResources.warn_text));
            }
            // searchDone makes bookmark mode search only on the first resume, not on every return
            // to the activity.
            if (addBm && !searchDone) {
                searchDone = true;
                searchAll(null);
            }
        } catch (Exception e) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityTracker.onActivityFinished(this);
        // Turns off the duplicate skipping that a file-wide scan turns on.
        if (fileBool) {
            ((BookPageSource) source).setSkipDuplicates(false);
        }
    }

    private boolean searchDone;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus raises the keyboard unless restored results or bookmark mode are shown,
        // and restarts the banner; losing focus stops it.
        if (hasFocus) {
            if (!getIntent().getBooleanExtra("lastresult", false) && !addBm) {
                inputEdit.requestFocus();
                im.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
            }
            startAd();
        } else {
            if (adView != null) {
                adView.stopRefresh();
                adView = null;
            }
        }
    }

    /**
     * Pressing while the button shows the pause label stops the scan. It sets stopped and disables
     * the button, which the completion callback re-enables. Otherwise it validates the query,
     * resets per-search state, and runs the scan with a completion callback.
     */
    public void searchAll(View v) {
        descText.setVisibility(View.GONE);
        if (searchButton.getText().toString().equals(getString(StringIds.pause))) {
            stopped = true;
            searchButton.setEnabled(false);
            listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
            listView.smoothScrollBy(0, 0);
            return;
        }
        inputEdit.clearFocus();
        im.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);

        // Case-insensitive only outside bookmark mode and when bit 0x80000 is set.
        final boolean caseIns = !addBm && (MainActivity.searchFlags & 0x80000) != 0;
        final String query = inputEdit.getText().toString();
        if (query.length() < 2) {
            statusText.setText(StringIds.tooshort);
            return;
        }
        this.query = query;
        // lastQuery is reset to null so the first keyed match is always pinned, at position 0.
        pinnedResults.clear();
        matchCount = 0;
        lastQuery = null;
        headerBar.setVisibility(View.VISIBLE);
        // The list stays hidden until the first batch or a status update makes it visible.
        listView.setVisibility(View.INVISIBLE);
        searchButton.setText(StringIds.pause);
        // Pending matches are added by the background scan and drained on the UI thread; both
        // sides lock on this list.
        final ArrayList matchDatas = new ArrayList();
        // Cleared in place because the adapter may hold this same list.
        if (resultsCache != null) {
            resultsCache.clear();
            if (resultAdapter != null) {
                resultAdapter.notifyDataSetChanged();
            }
        }
        AppUtils.runAsyncTask(new Runnable() {

            @Override
            public void run() {
                // File-wide scan: pooled layout objects are obtained for the host type and
                // recycled in finally.
                if (showFlag) {
                    TextPaginator doc;
                    TextFlowLayout document2;

                    if ("StyleRecycleViewActivity".equals(title)) {
                        document2 = TextFlowLayout.obtain();
                        doc = null;
                    } else {
                        doc = TextPaginator.obtain();
                        document2 = null;
                    }
                    // The remembered title is passed back to source.exists in finally, whether the
                    // loop ends normally, by stop, or by an exception.
                    final String oldTitle = source.getTitle();
                    if (fileBool) {
                        ((BookPageSource) source).setSkipDuplicates(true);
                    }

                    try {
                        List files = source.getFiles();
                        if (!oldTitle.equals(files.get(0))) {
                            source.exists((String) files.get(0));
                        }
                        long lastTime = 0;
                        // One pass per file; finalI is the 1-based count shown as "i/total" in the
                        // status.
                        for (int i = 0; ; ) {
                            int finalI = ++i;
                            try {
                                if (!fileBool) {
                                    String charset = null;
                                    if (source.getIndex() == 1) {
                                        charset = source.getCharset();
                                    }
                                    source.select(charset);
                                }
                                source.init();
                                // A file is laid out and searched only when getLineCount returns
                                // 2; otherwise just the status is refreshed.
                                if (source.getLineCount() == 2) {
                                    if ("TextRecycleViewActivity".equals(title)) {
                                        if (fileBool && TextRecycleViewActivity.instance.chapterLimit < 4) {
                                            TextRecycleViewActivity.instance.applyFontSettings(true, TextRecycleViewActivity.instance.hasEmbedFont());
                                        }
                                        if (TextRecycleViewActivity.instance.renderPage(doc)) {
                                            // The key is the file's title, so the first match in
                                            // each file gets pinned.
                                            searchTextRows(doc, query, caseIns, TextRecycleViewActivity.instance.pageLength, source.getTitle(), matchDatas);

                                        }
                                    } else if ("StyleRecycleViewActivity".equals(title)) {
                                        if (StyleRecycleViewActivity.currentInstance.layoutPages(document2)) {
                                            searchStyleRows(document2, query, caseIns, StyleRecycleViewActivity.currentInstance.pageHeight, source.getTitle(), matchDatas);

                                        }
                                    } else {
                                        if (fileBool && TextViewActivity.instance.bookMode < 4) {
                                            TextViewActivity.instance.loadEmbeddedFonts(true, TextViewActivity.instance.hasEmbedFont());
                                        }
                                        if (TextViewActivity.instance.textView.layoutPage(doc)) {
                                            searchTextRows(doc, query, caseIns, TextViewActivity.instance.textView.linesPerPage, source.getTitle(), matchDatas);

                                        }
                                    }
                                    // Layout caches are cleared so the pooled object starts empty
                                    // for the next file.
                                    if ("StyleRecycleViewActivity".equals(title)) {
                                        document2.clearBlocks();
                                    } else {
                                        doc.clearCaches();
                                    }
                                    // 화면 갱신은 100ms에 한 번만
                                    if (SystemClock.uptimeMillis() - lastTime > 100) {
                                        lastTime = SystemClock.uptimeMillis();
                                        // The first batch creates the adapter over a clone of the
                                        // pending list; later batches are appended to
                                        // resultsCache. The pending list is then emptied, and the
                                        // view jumps to the newest row when the autoscroll bit is
                                        // set and the scan is not stopped.
                                        runOnUiThread(() -> {
                                            listView.setVisibility(View.VISIBLE);
                                            statusText.setText(matchCount + " " + getString(StringIds.found)
                                                    + ", " + finalI + "/" + files.size());
                                            synchronized (matchDatas) {
                                            if (matchDatas.size() > 0) {
                                                if (resultAdapter == null) {
                                                    resultsCache = (ArrayList) matchDatas.clone();
                                                    resultAdapter = new ResultAdapter(resultsCache);
                                                    listView.setAdapter(resultAdapter);
                                                } else {
                                                    if (resultsCache == null) {
                                                        resultsCache = new ArrayList();
                                                    }
                                                    resultsCache.addAll(matchDatas);
                                                    resultAdapter.setItems(resultsCache);
                                                    resultAdapter.notifyDataSetChanged();
                                                }
                                                matchDatas.clear();
                                                if (!stopped && (MainActivity.viewerOptions & 0x20000000) != 0) {
                                                    listView.scrollToPosition(resultsCache.size() - 1);
                                                }
                                            }
                                            }
                                        });
                                    }
                                } else {
                                    runOnUiThread(() -> {
                                        listView.setVisibility(View.VISIBLE);
                                        statusText.setText(matchCount + " " + getString(StringIds.found) + ", " + finalI + "/" + files.size());
                                    });
                                }
                            } catch (Exception e) {
                                runOnUiThread(() -> {
                                    listView.setVisibility(View.VISIBLE);
                                    statusText.setText(matchCount + " " + getString(StringIds.found) + ", " + finalI + "/" + files.size());
                                });
                            }
                            if (isFinishing()) {
                                stopped = true;
                                break;
                            }
                            // The loop ends on stop or when source.next reports no further file.
                            if (stopped || !source.next()) {
                                break;
                            }
                        }
                    } finally {
                        source.exists(oldTitle);
                        if (document2 != null) {
                            TextFlowLayout.recycle(document2);
                        }
                        if (doc != null) {
                            TextPaginator.recycle(doc);
                        }
                    }
                } else {
                    if ("TextRecycleViewActivity".equals(title)) {
                        TextPaginator document = TextRecycleViewActivity.instance.textModel;
                        searchTextRows(document, query, caseIns, TextRecycleViewActivity.instance.pageLength, null, matchDatas);

                    } else if ("StyleRecycleViewActivity".equals(title)) {
                        TextFlowLayout document = StyleRecycleViewActivity.currentInstance.document;
                        searchStyleRows(document, query, caseIns, StyleRecycleViewActivity.currentInstance.pageHeight, null, matchDatas);

                    } else {
                        TextPaginator document = TextViewActivity.instance.textView.pageLayout;
                        searchTextRows(document, query, caseIns, TextViewActivity.instance.textView.linesPerPage, null, matchDatas);

                    }
                }
            }
        },

        new Runnable() {

            @Override
            public void run() {
                // By operator precedence, this runs when a file-wide scan already has listed rows,
                // or when any matches are still pending.
                if (isFinishing()) {
                    return;
                }
                if (showFlag && resultAdapter != null && resultAdapter.getItemCount() > 0 || matchDatas.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    // Records the query and the source URI in SearchActivity; onCreate checks that
                    // query before reusing results.
                    SearchActivity.lastQuery = query;
                    BookSource current;
                    if ("TextRecycleViewActivity".equals(title)) {
                        current = TextRecycleViewActivity.instance.document;
                        SearchActivity.lastPageText = current.getUri().toString();
                    } else if ("StyleRecycleViewActivity".equals(title)) {
                        current = StyleRecycleViewActivity.currentInstance.reader;
                        SearchActivity.lastPageText = current.getUri().toString();
                    } else {
                        TextViewActivity inst = TextViewActivity.instance;
                        if (inst != null) {
                            current = inst.textView.textSource;
                            SearchActivity.lastPageText = current.getUri().toString();
                        }
                    }
                    // Final drain of pending matches, done the same way as the periodic flush.
                    if (resultAdapter == null) {
                        resultsCache = (ArrayList) matchDatas.clone();
                        resultAdapter = new ResultAdapter(resultsCache);
                        listView.setAdapter(resultAdapter);
                    } else if (matchDatas.size() > 0) {
                        if (resultsCache == null) {
                            resultsCache = (ArrayList) matchDatas.clone();
                        } else {
                            resultsCache.addAll(matchDatas);
                        }
                        resultAdapter.setItems(resultsCache);
                        resultAdapter.notifyDataSetChanged();
                    }
                    matchDatas.clear();
                    lastResults = (ArrayList) pinnedResults.clone();
                    int size = resultAdapter.getItemCount();
                    // A difference means the 5000 cap dropped hits. For example, 5000 rows of 6200
                    // found shows both numbers and a guide dialog.
                    if (size != matchCount) {
                        statusText.setText(
                                getString(StringIds.searchend2).replace("{0}", String.valueOf(size)).replace("{1}", String.valueOf(matchCount))
                        );
                        new MessageDialog(SearchActivity2.this, getString(StringIds.guide), getString(StringIds.searchend4).replace("{0}", String.valueOf(size)).replace("{1}", String.valueOf(matchCount))
                                , false, false).showDialog();
                    } else {
                        statusText.setText(getString(StringIds.searchitem).replace("{0}", query).replace("{1}", String.valueOf(size)));
                    }
                    // The button is reset after 100 ms. For single-document scans with autoscroll
                    // on, the list then moves to the host's current position, which replaces the
                    // jump to the last row below.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            searchButton.setText(StringIds.search);
                            searchButton.setEnabled(true);
                            stopped = false;
                            if (!showFlag && (MainActivity.viewerOptions & 0x20000000) != 0) {
                                restoreScrollPosition();
                            }
                        }
                    }, 100);
                    if (!stopped && (MainActivity.viewerOptions & 0x20000000) != 0) {
                        listView.scrollToPosition(resultsCache.size() - 1);
                    }
                } else {
                    // With no results, the shared list is emptied in place and both statics are
                    // cleared, so a later launch cannot restore stale results.
                    if (resultAdapter != null && resultsCache != null) {
                        resultsCache.clear();
                        resultAdapter.setItems(resultsCache);
                        resultAdapter.notifyDataSetChanged();
                    }
                    resultsCache = null;
                    lastResults = null;
                    if (stopped) {
                        statusText.setText(StringIds.searchpause);
                        // After a stop, a cancel touch event is sent to the list as the scan loops
                        // do.
                        listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
                    } else {
                        statusText.setText(getString(StringIds.searchend3).replace("{0}", query));
                    }
                    searchButton.setText(StringIds.search);
                    searchButton.setEnabled(true);
                    stopped = false;
                }
            }
        }, this);
    }

    /**
     * Stops any existing banner and, when adMode is 1, creates a new one in the ad container and
     * flushes pending work.
     */
    public void startAd() {
        if (adView != null) {
            adView.stopRefresh();
        }
        if (MainActivity.adMode == 1) {
            adView = AdBannerController.createFixedBanner(adBox, this);
            adView.flushPending();
        }
    }

}
