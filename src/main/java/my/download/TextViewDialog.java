/*
 * Dialog for a TextViewActivity: positive opens showEmbedFontChooser, while negative sets
 * embedFontMode to 2 only when the inherited dismissed flag is set.
 */
package my.download;

import android.app.Activity;

class TextViewDialog extends MessageDialog {
    final TextViewActivity context;

    TextViewDialog(TextViewActivity context, Activity activity, CharSequence title, CharSequence message, CharSequence positive, CharSequence negative) {
        super(activity, title, message, positive, negative);
        this.context = context;
    }

    @Override
    public void onNegative() {
        if (dismissed) {
            context.embedFontMode = 2;
        }
    }

    @Override
    public void onPositive() {
        context.showEmbedFontChooser();
    }
}
