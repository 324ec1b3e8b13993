package my.download;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.textflow.TextFlow;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class TextRecycleViewActivity extends Activity implements ValueStore {
    BookSource document;
    ImageView coverView;
    View topBar;
    TextView titleView;
    TextView titleView2, infoText;
    View bottomView;
    int viewWidth;
    int bitmapHeight;
    int lineHeight;
    int halfColumns;
    int contentHeight;
    int bottomMarginEnabled;
    int bottomBarHeight;
    int bottomBarHeight2;
    int closeResult;
    int lastVisibleLine;
    int pageCount;
    int pageLength;
    int pageCountHint;
    int currentChapter2;
    int currentLine;
    boolean autoScroll;
    Bitmap coverBitmap;
    int fontSize2;
    protected float lineSpacing2 = 1.6f;
    final int fontSizeBase;
    boolean hasCover;
    int lastLine;
    MyRecylerView recyclerView;
    LinearLayoutManager layoutManager;
    boolean isLocked;
    boolean hasLayout;
    TextPaginator textModel;
    boolean customFontName;
    boolean autoScrollEnabled;
    String filePath;
    MyView2.Selection selection = new MyView2.Selection();
    int endLine;
    boolean bold;
    int reopenMode;
    long lastLoadTime;
    boolean gestureLocked;
    boolean bottomBarVisible;
    boolean isDirty;
    private final StringBuilder textBuffer;
    ImageButton selectButton, bookmarkButton;
    View bottomBar2;
    ImageButton fabTop;
    boolean needsRelayout;
    boolean isLocked2;
    int chapterLimit;
    boolean isEmbedded;
    boolean isPositionRestored;
    boolean isSplitMode;
    private Date lastDate;
    static float density;
    boolean hasPendingUpdate;
    static TextRecycleViewActivity instance;
    int pendingAction;
    private int lastPageStart;
    int lastPageIndex;
    AudioManager.OnAudioFocusChangeListener focusListener;
    int textColor;
    ImageButton nextButton;
    View bottomBar3;
    boolean fromLauncher;
    long lastTouchTime;
    int viewMode;

    private String readSentence(int startLine, int startChar, int endLine, boolean isSelection) {
        String sentence = null;
        String prevText = null;
        char prevChar = 0;
        // The shared buffer is cleared here, so this method must not be re-entered while a result
        // is still being built.
        textBuffer.setLength(0);
        int i = startLine;
        do {
            // Once past endLine, whatever has been collected is returned. The selection ends at
            // the end of the last line read. pendingAction is set to 1 only on this path.
            if (i <= endLine) {
                sentence = textModel.getLine(i);
                if (sentence == null) return null;
            } else {
                if (sentence == null) return null;
                selection.endLine = endLine;
                selection.endChar = sentence.length();
                pendingAction = 1;
                if (isSelection)
                    applyPendingJump();
                return textBuffer.toString();
            }
            // 태그로 시작하는 줄이나 마커로 시작하는 줄은 건너뛴다.
            if (sentence.startsWith(filePath) || (sentence.length() > 0 && sentence.charAt(0) == BookPageSource.MARK_CHAR)) {
                i++;
            } else {
                // 다음 line의 시작에서 공백 추가
                if (textBuffer.length() > 0) {
                    textBuffer.append(' ');
                } else {
                    // If the first kept line is blank, the result is "", not null. Null means a
                    // line could not be read.
                    if (AppUtils.trimmedLength(sentence) == 0) return "";
                }
                int charCount = sentence.length();
                int j = (i == startLine) ? startChar : 0;
                for (; j < charCount; j++) {
                    char ch = sentence.charAt(j);
                    // Leading spaces, secondary skip chars and opening quotes are dropped.
                    // startChar is advanced for each one, so the selection starts on the first
                    // kept character.
                    if (textBuffer.length() == 0 && (ch == ' ' || CharSets.skipCharsSecondary.contains(ch) || CharSets.quotePairs.containsKey(ch))) {
                        selection.startChar++;
                    } else {
                        textBuffer.append(ch);
                        // 숫자 사이의 '.'이나 약어의 '.'에서는 문장을 끊지 않는다.
                        if (ch == '.') {
                            // A dot between two digits ("3.14") does not end the sentence. The
                            // next digit is copied and skipped, so the dot is never seen as a
                            // sentence end.
                            if (prevChar > '/' && prevChar < ':' && (j + 1) < charCount) {
                                char afterDot = sentence.charAt(j + 1);
                                if (afterDot > '/' && afterDot < ':') {
                                    textBuffer.append(afterDot);
                                    j++;
                                    prevChar = afterDot;
                                    continue;
                                }
                            }
                            if (AppUtils2.expandAbbreviation(textBuffer)) {
                                prevChar = '.';
                                continue;
                            }
                            // A dot after a capital letter A to Z is treated as an initial when it
                            // opens the buffer ("J.") or follows a space or another dot (" J.",
                            // "U.S."). In those cases the sentence goes on.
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
                            // endChar is exclusive and points just past the end mark.
                            selection.endChar = j + 1;
                            if (isSelection)
                                applyPendingJump();
                            return textBuffer.toString();
                        } else if (textBuffer.length() > 1000 && (ch == ' ' || CharSets.skipCharsSecondary.contains(ch))) {
                            selection.endLine = i;
                            selection.endChar = j + 1;
                            if (isSelection)
                                applyPendingJump();
                            return textBuffer.toString();
                        }
                        prevChar = ch;
                    }
                }
                // 문장이 여러줄에 걸쳐 있을 경우 다음 라인을 이어서 읽는다.
                if (prevText == null || !textBuffer.toString().trim().equals(prevText.trim())) {
                    prevText = textBuffer.toString();
                    if (prevText.length() == 0 && i > startLine) {
                        // While nothing has been kept yet, the selection start moves to this line
                        // at char 0. Skipped leading chars on later lines then count from 0 again.
                        selection.startLine = i;
                        selection.startChar = 0;
                    }
                    i++;
                    continue;
                }
                selection.endLine = i;
                selection.endChar = j;
                if (isSelection) {
                    applyPendingJump();
                }
                return textBuffer.toString();
            }
        } while (true);
    }

    private int findAndScroll(int startId, String badQuery, boolean bookmarkMode) {
        currentLine = 0;
        selection.reset();
        String query;
        int[] imageRange;
        if (bookmarkMode) {
            // Bookmark searches are case-insensitive: the query is lowercased here and each sb is
            // lowercased before indexOf.
            query = badQuery.toLowerCase();
            imageRange = null;
        } else {
            imageRange = ReaderView.parseRangeMarker(badQuery);
            if (imageRange != null) {
                query = null;
            } else {
                int[] tmp = new int[]{-1, -1, -1};
                query = MyView3.parseTextLocation(badQuery, tmp);
                if (tmp[0] > 0) {
                    int newChapter = textModel.findChapter(tmp[0]);
                    if (newChapter >= 0) {
                        currentChapter2 = newChapter;
                        return computePageIndex();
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
                                    currentChapter2 = textModel.findChapter(availableIds[selectedPosition]);
                                    int rangeStart = computePageIndex();
                                    // Only when the page differs from bottomMarginEnabled is
                                    // isPositionRestored set. Otherwise the visible lines are
                                    // refreshed in place before scrolling.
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
                    // The dialog runs later on the UI thread. The caller gets page 0 right away,
                    // and the chapter list moves the view on its own.
                    return 0;
                }
            }
        }

        int startLine = textModel.getStartLine(viewMode >= 4);
        int endLine = textModel.getEndLine(viewMode >= 4);

        StringBuilder sb = new StringBuilder();

        int end = -1;
        int lineStart2;
        int batchStart = startLine;
        int lineId = startLine;
        while (lineId < endLine) {
            // 페이지의 첫 줄을 기억한다.
            if (lineId % pageLength == 0) {
                batchStart = lineId;
            }
            int currentLineId = textModel.getChapter(lineId);
            if (currentLineId == currentChapter2) {
                currentLine = batchStart;
                String cur = textModel.getLine(lineId).replace('\t', ' ');
                sb.append(cur);
                // startId is a char offset inside the chapter. For lines of length 10 and 8 and
                // startId 12, sb reaches 18, so startChar = 8 - (18 - 12) = 2. sb is then
                // restarted from this line, so later indexOf positions count from the start line.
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
                            // This turns the match end in sb into an offset inside the current
                            // line. With cur length 8, sb length 18, end 5 and query length 3,
                            // endChar = 8 - (18 - 8) = -2, which means the match ended on an
                            // earlier line.
                            selection.endChar = cur.length() - (sb.length() - (query.length() + end));
                            break;
                        }
                        // 끝을 다듬은 검색어로 한 번 더 찾는다.
                        String trimmed = AppUtils2.trimTrailing(query);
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
                // The chapter ended and currentLine was never set past 0. The page of the
                // chapter's first line is used, or the last page start if findLineStart gives 0 or
                // less.
                if (currentChapter2 > 0 && currentLine == 0) {
                    int firstLine = findLineStart(startLine, lineId);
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

        // The not-found dialog appears only outside bookmark mode. A failed bookmark search
        // returns the page silently.
        if (!bookmarkMode && end < 0) {
            selection.startLine = selection.endLine = -1;
            if (imageRange != null && imageRange[0] > 0) {
                TextFlow img = ((BookPageSource) document).getImage(imageRange[0]);
                if (img != null) {
                    if (query != null) {
                        if (imageRange.length > 2) {
                            img.highlightInRange(query, imageRange[1], imageRange[2], getAccentColor(), false, null);
                        } else {
                            img.highlight(query, getAccentColor(), false, null);
                        }
                    }
                    return lineStart2;
                }
            }
            final String title = query;
            runOnUiThread(() -> new MessageDialog(TextRecycleViewActivity.this, getString(StringIds.bookmark), AppUtils.toStyledText(getString(StringIds.bmnotfound) + "\n\n- " + title), getString(StringIds.ook)) {
                @Override
                public void onPositive() {
                    Intent intent2 = new Intent(TextRecycleViewActivity.this, SearchActivity2.class);
                    intent2.putExtra("find-bookmark", true);
                    intent2.putExtra("text", title);
                    intent2.putExtra("file", AppUtils.uriToPath(TextRecycleViewActivity.this.document.getUri()));
                    intent2.putExtra("class", "TextRecycleViewActivity");
                    // The oldbm extra has the form ",chapter,startId query".
                    intent2.putExtra("oldbm", "," + TextRecycleViewActivity.this.currentChapter2 + "," + startId + " " + title);
                    TextRecycleViewActivity.this.startActivity(intent2);
                }
            }.showDialog());
        }
        return lineStart2;
    }

    /**
     * Brightness moves by 0.2 toward the middle: V 0.1 becomes 0.3 and V 0.9 becomes 0.7. Hue and
     * saturation stay, and the result is fully opaque.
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
     * lineStart is a char offset within currentChapter2. The returned page is the one holding the
     * line where the running length first goes past it.
     */
    private int pageOfCharOffset(int lineStart) {
        currentLine = 0;
        int lineStart2;
        int end = 0;
        selection.reset();
        int startLine = textModel.getStartLine(viewMode >= 4);
        int endLine = textModel.getEndLine(viewMode >= 4);
        int lineId = startLine;
        int allow = startLine;
        while (lineId < endLine) {
            if (lineId % pageLength == 0) {
                allow = lineId;
            }
            int currentLineId = textModel.getChapter(lineId);
            if (currentLineId == currentChapter2) {
                currentLine = allow;
                end += textModel.getLine(lineId).length();
                if (end > lineStart) {
                    break;
                }
            } else if (currentLineId > currentChapter2) {
                if (currentChapter2 > 0 && currentLine == 0) {
                    int firstLine = findLineStart(startLine, lineId);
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

    private void computeLayout() {
        // lineHeight must be positive, and each branch needs pageLength > 0. Otherwise the
        // divisions throw ArithmeticException.
        int total = textModel.getLineCount();
        if (isScrollMode()) {
            pageLength = bitmapHeight / lineHeight;
            int tmp = bitmapHeight;
            bitmapHeight = pageLength * lineHeight;
            // The leftover pixels are kept as hundredths of a line. With bitmapHeight 1000 and
            // lineHeight 48, pageLength = 20, bitmapHeight becomes 960 and bottomBarHeight2 = 40 *
            // 100 / 48 = 83.
            bottomBarHeight2 = (tmp - bitmapHeight) * 100 / lineHeight;
            pageCount = total / pageLength;
            if (total % pageLength > 0) {
                pageCount++;
            }
            lastPageStart = pageCount - 1;
            // With no chapter chosen yet, the chapter of the last page's first line is used.
            if (currentChapter2 < 0) {
                currentChapter2 = textModel.getChapter(lastPageStart * pageLength);
            }
            // lastPageStart changes from a page index to that page's first line.
            lastPageStart *= pageLength;
            // This is the extra spacing below a line. With fontSize2 30 and spacing 1.6 it is 18,
            // and lastVisibleLine = 18 * 2 / 5 + 30 = 37.
            contentHeight = (int) Math.max(0, fontSize2 * (lineSpacing2 - 1));
            lastVisibleLine = contentHeight * 2 / 5 + fontSize2;
        } else {
            // bottomBarHeight is taken off twice, once for the top margin and once for the bottom
            // margin.
            int effectiveHeight = bitmapHeight - bottomBarHeight - bottomBarHeight;
            if (isSplitMode) {
                halfColumns = effectiveHeight / lineHeight;
                // Split mode shows two columns, so a page holds twice the rows that fit.
                pageLength = halfColumns * 2;
                int leftover = effectiveHeight - halfColumns * lineHeight;
                pageCount = total / pageLength;
                if (total % pageLength > 0) {
                    pageCount++;
                }
                lastPageStart = pageCount - 1;
                if (currentChapter2 < 0) {
                    currentChapter2 = textModel.getChapter(lastPageStart * pageLength);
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
                    currentChapter2 = textModel.getChapter(lastPageStart * pageLength);
                }
                lastPageStart *= pageLength;
                contentHeight = (int) Math.max(0, fontSize2 * (lineSpacing2 - 1)) + leftover;
                lastVisibleLine = bottomBarHeight + contentHeight * 2 / 5 + fontSize2;
            }
        }
    }

    private void showBottomButton() {
        nextButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
        // The bottom margin is 50dp in button mode 1 and 100dp otherwise.
        lp.bottomMargin = AppUtils.dpToPx(this, (MainActivity.buttonMode == 1) ? 50.0F : 100.0F);
        nextButton.setLayoutParams(lp);
    }

    private boolean isAutoScrollAllowed() {
        // This is allowed only when counter is 2, and, when opened from the launcher, only if
        // launcherSlot is negative.
        return TextViewView.counter == 2 && (!fromLauncher || MainActivity.launcherSlot < 0);
    }

    private void scrollToNextPage() {
        if (recyclerView == null) {
            recyclerView = (MyRecylerView) findViewById(ViewIds.recycleview);
            if (isScrollMode()) {
                // The padding is applied only on the first lookup, in scroll mode.
                recyclerView.setPadding(0, bottomBarHeight, 0, bottomBarHeight);
            }
        }
        if (layoutManager == null)
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        int position = layoutManager.Z1();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // 더 내려갈 수 없으면 다음 파일로 넘어간다.
        if (!recyclerView.canScrollVertically(1)) {
            goToNextFile();
        } else if (adapter != null && ((position + 1) < adapter.getItemCount())) {
            layoutManager.smoothScrollToPosition(recyclerView, null, position + 1);
        }
        // The progress bar restarts after either branch.
        if (autoScrollEnabled) {
            startProgressBar();
        }
    }

    private void hideButtons() {
        fabTop.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
    }

    private void showOrientationDialog() {
        final String[] myStrArray = getResources().getStringArray(ResourceIds.orient);
        final String[] my = getResources().getStringArray(ResourceIds.orientValues);
        int init;
        // If no value matches, init ends at my.length, and that index is passed as the initial
        // selection.
        for (init = 0; init < my.length; init++) {
            if (my[init].equals(String.valueOf(MainActivity.orientation))) {
                break;
            }
        }
        final int init2 = init;
        ListDialog dl = new ListDialog(this, getString(StringIds.orientation), myStrArray, init2) {
            @Override
            public void onCancelled() {
                // Cancel and choose share the same follow-up. Unlock and restore first; otherwise
                // open the batch when flag 8 is set and the view is neither embedded nor has a
                // cover; otherwise check the rating once.
                if (isLocked) {
                    isLocked = false;
                    restoreView();
                } else if (!isEmbedded && !hasCover && (MainActivity.openFlags & 8) > 0) {
                    openBatch(false);
                } else if (!MainActivity.ratingChecked) {
                    MainActivity.ratingChecked = AppUtils.tryRating(TextRecycleViewActivity.this);
                }
            }

            @Override
            public void onChosen() {
                if (init2 != selectedPosition) {
                    int n = Integer.parseInt(my[selectedPosition]);
                    MainActivity.orientation = n;
                    // Value 4 maps to full sensor. Any other value is passed to
                    // setRequestedOrientation as given.
                    if (n != 4) {
                        TextRecycleViewActivity.this.setRequestedOrientation(n);
                    } else {
                        TextRecycleViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    }
                }
                if (isLocked) {
                    isLocked = false;
                    restoreView();
                } else if (!isEmbedded && !hasCover && (MainActivity.openFlags & 8) > 0) {
                    openBatch(false);
                } else if (!MainActivity.ratingChecked) {
                    MainActivity.ratingChecked = AppUtils.tryRating(TextRecycleViewActivity.this);
                }
            }
        };
        dl.setFooter("https://help.example/orientation");
        dl.show();
    }

    private void togglePause() {
        // Bit 0x8000 of slideFlags selects the slide mode. There the recycler view handles the
        // pause, and resuming scrolls to the end.
        if ((MainActivity.slideFlags & 0x8000) != 0) {
            if (!gestureLocked) {
                // A toast is shown only when the low byte of toastFlags is nonzero.
                if ((MainActivity.toastFlags & 0xff) > 0) {
                    Toast.makeText(this, StringIds.slide_pause, Toast.LENGTH_SHORT).show();
                }
                recyclerView.w1();
                gestureLocked = true;
            } else {
                smoothScrollToEnd();
                gestureLocked = false;
            }
        } else {
            if (!gestureLocked) {
                autoScroll = false;
                gestureLocked = true;
                if ((MainActivity.toastFlags & 0xff) > 0) {
                    Toast.makeText(this, StringIds.slide_pause, Toast.LENGTH_SHORT).show();
                }
                // The pause is stored as a negative elapsed time and added back on resume. If
                // lastLoadTime is 1000 and the pause comes at 5000, it becomes -4000. A resume at
                // 9000 gives 5000, so the elapsed 4000 is the same as at the pause.
                lastLoadTime -= System.currentTimeMillis();
            } else {
                lastLoadTime += System.currentTimeMillis();
                int[] tmp = getVisiblePages();
                lastPageIndex = tmp[0];
                autoScroll = true;
                gestureLocked = false;
            }
        }
    }

    /**
     * This returns true whenever the holder exists, even if it has no page label to color.
     */
    private boolean applyItemColors(PageAdapter.PageViewHolder holder, int backColor, int fontColor) {
        if (holder != null) {
            if (holder.pageLabel != null) {
                holder.pageLabel.setBackgroundColor(backColor);
                holder.pageLabel.setTextColor(fontColor);
            }
            return true;
        }
        return false;
    }
}
