package my.download;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import epub.EpubItem;
import app.textflow.TextFlow;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Adds paging, a shared text buffer, index-addressed text flows, cached resources and section
 * access on top of BookSource.
 */
public interface ReaderView2 extends BookSource {
    void clearCache();

    Context getContext();

    int getCurrentPage();

    int getPageCount();

    List getPages();

    int getScrollOffset();

    SpannableStringBuilder getTextBuffer();

    void putValue(String key, int val);

    void reload();

    void reset();

    void saveOffsets(String key, int[] val);

    void setPage(int idx);

    void setTypeface(Typeface tf);

    String toPlainText(Spanned spanned);

    void putText(int index, String text);

    InputStream openStream(int index);

    HashMap getResourceMap();

    List getSections();

    Drawable getCoverDrawable();

    EpubItem findItem(String name);

    void setFlowAt(int index, TextFlow flow);

    TextFlow getFlowAt(int index);
}
