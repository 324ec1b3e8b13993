/*
 * List dialog that stores the chosen arrow position in the settings word, then lays out the parent
 * dialog's three buttons again for that position.
 */
package my.download;

import android.app.Activity;

class ArrowPositionItem extends ListDialog {

    @Override
    public void onChosen() {
        // Bits 16–23 hold the position, so 0x00020003 with choice 1 gives 0x00010003 and the low
        // style byte is kept.
        MainActivity.arrowType = (MainActivity.arrowType & 0xff00ffff) | (this.selectedPosition << 16);
        ImageViewView.layoutButtons(selectedPosition, parent.buttonA, parent.buttonB, parent.buttonC, parent.host);
    }

    final ArrowSettingsDialog parent;

    ArrowPositionItem(final ArrowSettingsDialog parent, final Activity owner, final String title, final String[] items, int selected) {
        super(owner, title, items, selected);
        this.parent = parent;
    }
}
