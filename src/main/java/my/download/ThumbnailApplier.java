/*
 * Posted to the UI thread by ThumbnailLoader when a load ends, and copies that loader's result
 * into its views, doing nothing when the image view's tag no longer matches. With a bitmap it
 * shows it inside a ripple tinted by the loader's color index, fitted to the fragment's item size;
 * otherwise it updates only the label. With labelStyle 150994944 the label is the prefix plus the
 * entry label, or the bare prefix; other styles get empty text.
 */
package my.download;

import my.dorvitra.RecentFiles;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.TextView;
import my.dorvitra.FilesystemFragmentV21;

class ThumbnailApplier implements Runnable {
    final ThumbnailLoader loader;

    @Override
    public void run() {
        // A bitmap is also left unshown for kind 512 while bit 2 of MainActivity.displayFlags is
        // clear; these cases set only the label.
        if ((loader.entry == null) || (loader.entry.bitmap == null)
                || (loader.kind == 512 && (MainActivity.displayFlags & 2) == 0)) {
            if (loader.isTagCurrent()) {
                // With no entry, the matching style gets the bare prefix, while any other style
                // falls through to the empty text set below.
                if (loader.entry == null) {
                    if (loader.labelStyle == 150994944) {
                        loader.labelView.setText(loader.prefix);
                        return;
                    }
                }
                TextView textView = loader.labelView;
                String text = "";
                if (loader.entry != null) {
                    if (loader.labelStyle != 150994944) {
                        textView.setText(text);
                        return;
                    }
                    if (loader.entry.label == null) {
                        loader.labelView.setText(loader.prefix);
                        return;
                    }
                    // For example, prefix "A:" and label "B" give "A:B".
                    StringBuilder sb = new StringBuilder();
                    sb.append(loader.prefix);
                    sb.append(loader.entry.label);
                    text = sb.toString();
                }
                textView.setText(text);
            }
            return;
        }

        if (loader.isTagCurrent()) {
            loader.thumbView.setImageDrawable(new RippleDrawable(
                    ColorStateList.valueOf(RecentFiles.getRecentReadColor(loader.fragment.resources, loader.colorIndex)),
                    new BitmapDrawable(loader.fragment.resources, loader.entry.bitmap), null));
            FilesystemFragmentV21.fitBitmap(loader.thumbView, loader.entry.bitmap, loader.fragment.itemWidth, loader.fragment.itemHeight);

            if (loader.labelStyle == 150994944) {
                if (loader.entry.label == null) {
                    loader.labelView.setText(loader.prefix);
                } else {
                    loader.labelView.setText(loader.prefix + loader.entry.label);
                }
            } else {
                loader.labelView.setText("");
            }

            // Removes any color filter set on this view earlier, so the bitmap shows untinted.
            loader.thumbView.clearColorFilter();
        }
    }

    ThumbnailApplier(ThumbnailLoader thumbnailLoader) {
        loader = thumbnailLoader;
    }
}
