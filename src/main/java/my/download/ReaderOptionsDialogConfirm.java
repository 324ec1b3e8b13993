/*
 * A confirmation that ReaderOptionsDialog shows before text editing starts. The positive button
 * starts edit mode 6 and the negative button starts mode 8. Each first stores its answer as an
 * option bit when isDoNotShowAgain() returns false, so later selections skip this prompt.
 */
package my.download;

class ReaderOptionsDialogConfirm extends MessageDialog {
    final ReaderOptionsDialog parent;

    ReaderOptionsDialogConfirm(ReaderOptionsDialog parent, android.app.Activity activity, CharSequence title, CharSequence message, CharSequence positive, boolean neutral, boolean negative, boolean alwaysLandscape, CharSequence footnote, boolean hideTitle) {
        super(activity, title, message, positive, neutral, negative, alwaysLandscape, footnote, hideTitle);
        this.parent = parent;
    }

    @Override
    public void onNegative() {
        // The negative action runs only when the dialog is marked dismissed; otherwise this
        // callback does nothing.
        if (this.dismissed) {
            if (!isDoNotShowAgain()) {
                MainActivity.optionFlags |= 0x100000;
                MainActivity.saveSettings(this.parent.reader.activity);
            }
            parent.reader.startEdit(!this.parent.showOptions, 8);
        }
    }

    @Override
    public void onPositive() {
        if (!isDoNotShowAgain()) {
            // The parent tests this bit before 0x100000, so it wins when both are set.
            MainActivity.optionFlags |= 0x80000;
            MainActivity.saveSettings(this.parent.reader.activity);
        }
        parent.reader.startEdit(!this.parent.showOptions, 6);
    }
}
