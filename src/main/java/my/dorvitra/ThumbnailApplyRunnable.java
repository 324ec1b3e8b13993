/*
 * UI-thread half of thumbnail loading, posted by ThumbnailLoadRunnable. It compares the view's tag
 * with expectedTag so that a view rebound to another item is left alone. Then it either shows the
 * loaded bitmap or, when there is none, keeps the existing drawable and only adjusts the tint or
 * the caption.
 */
package my.dorvitra;

import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RippleDrawable;
import my.download.MainActivity;

class ThumbnailApplyRunnable implements Runnable {
    final ThumbnailLoadRunnable loader;

    ThumbnailApplyRunnable(ThumbnailLoadRunnable t) {
        loader = t;
    }

    public void run() {
        Integer tag = (Integer)loader.view.getTag();
        // A missing image or bitmap counts as no result. For mode 512 the bitmap is also ignored
        // unless bit value 2 of thumbnailFlags is set.
        if(loader.image == null || loader.image.bitmap == null || loader.mode == 512 && (MainActivity.thumbnailFlags & 2) == 0) {
            if(tag != null && tag == loader.expectedTag) {
                // Without a label, the current drawable is wrapped in a ripple tinted by
                // getRecentReadColor. With a label, only the caption changes.
                if(loader.label == null) {
                    loader.view.setImageDrawable(new RippleDrawable(
                            ColorStateList.valueOf(RecentFiles.getRecentReadColor(loader.fragment.resources, loader.tintColor)), loader.view.getDrawable(), null));
                } else {
                    if(loader.image != null && loader.image.label != null) {
                        // The image label is appended to the label's current text instead of
                        // replacing it.
                        loader.label.setText(loader.label.getText() + loader.image.label);
                    }
                }
            }
        } else if(tag != null) {
            ThumbnailLoadRunnable source = loader;
            if(tag == source.expectedTag) {
                // Labelled views get the raw bitmap, while unlabelled ones get it inside the same
                // kind of tinted ripple as the no-result branch.
                if(source.label != null) {
                    source.view.setImageBitmap(source.image.bitmap);
                } else {
                    source.view.setImageDrawable(new RippleDrawable(
                            ColorStateList.valueOf(RecentFiles.getRecentReadColor(loader.fragment.resources, loader.tintColor)),
                            new BitmapDrawable(loader.fragment.resources, loader.image.bitmap), null));
                }
                // Sizing uses the fragment's itemWidth and itemHeight, the same bounds the loader
                // decoded to.
                FilesystemFragmentV21.fitBitmap(loader.view, loader.image.bitmap, loader.fragment.itemWidth, loader.fragment.itemHeight);
                source = loader;
                if(source.label != null && source.image.label != null) {
			        source.label.setText(loader.label.getText() + loader.image.label);
		        }
                // Once a real bitmap is shown, any colour filter left on the view is removed.
                source.view.clearColorFilter();
            }
        }
    }
}
