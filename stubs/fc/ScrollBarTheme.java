// Stands in for the fast-scroll library under its minified name (fc.*) that gives a RecyclerView
// a themed scroll thumb in place of the system scrollbar (BrowserUtils.styleScrollbar). This
// replacement draws the thumb drawable at the list's scroll position, over the list.
package fc;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollBarTheme extends RecyclerView.ItemDecoration {
    private final Drawable thumb;

    public ScrollBarTheme(RecyclerView view, int thumbId) {
        thumb = ContextCompat.getDrawable(view.getContext(), thumbId);
        view.addItemDecoration(this);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int range = parent.computeVerticalScrollRange();
        int extent = parent.computeVerticalScrollExtent();
        if (thumb == null || range <= extent) return;
        int height = parent.getHeight();
        int thumbHeight = Math.max(thumb.getIntrinsicHeight(), height * extent / range);
        int top = (height - thumbHeight) * parent.computeVerticalScrollOffset() / (range - extent);
        int width = Math.max(thumb.getIntrinsicWidth(), 1);
        thumb.setBounds(parent.getWidth() - width, top, parent.getWidth(), top + thumbHeight);
        thumb.draw(canvas);
    }
}
