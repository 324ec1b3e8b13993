/*
 * Extends BookSource with the members a rendered reader needs. These cover styled text and its
 * plain-text conversion, chapter and spine lists, and anchors stored and looked up by string key.
 * They also cover image paths and streams by index, TextFlow objects stored through putTable and
 * read back through getImage, and typeface, color and reload controls.
 */
package my.download;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import nl.siegmann.epublib.domain.Resource;
import app.textflow.TextFlow;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public interface ReaderView2 extends BookSource {
    void release();

    Context getContext();

    int getLayoutFlags();

    int getChapterIndex();

    List getSpineHrefs();

    int getScrollOffset();

    SpannableStringBuilder getStyledText();

    void addAnchor(String key, int val);

    void reload();

    void reset();

    void findAnchor(String key, int[] val);

    void setTextColor(int idx);

    void setDefaultTypeface(Typeface tf);

    String toPlainText(Spanned spanned);

    void putImagePath(int index, String text);

    InputStream openStream(int index);

    HashMap getImagePaths();

    List getChapterList();

    Drawable getPlaceholder();

    Resource findResource(String name);

    void putTable(int index, TextFlow flow);

    TextFlow getImage(int index);
}
