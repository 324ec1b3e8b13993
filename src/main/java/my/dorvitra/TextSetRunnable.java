/*
 * Sets the loader's label view to texts[0], but a null first element leaves the current text
 * unchanged.
 */
package my.dorvitra;

import my.download.ThumbnailLoader;

public class TextSetRunnable implements Runnable {
    final ThumbnailLoader loader;
    final String[] texts;

    public TextSetRunnable(ThumbnailLoader l, String[] s) {
        loader = l;
        texts = s;
    }

    public void run() {
        final String s1 = texts[0];
        if(s1 == null) {
            return;
        }
        loader.labelView.setText(s1);
    }
}
