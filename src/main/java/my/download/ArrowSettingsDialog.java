/*
 * Top-level arrow settings menu with three entries: entry 0 opens a message dialog for moving the
 * arrows, entry 1 opens the position list and entry 2 opens the style list. Both lists start from
 * the value packed into MainActivity.arrowType, with the position in bits 16–23 and the style in
 * the low byte, and each list writes its choice back there. The view, activity and buttons passed
 * to the constructor are kept so that the child dialogs can reach them through this parent.
 */
package my.download;

import android.app.Activity;
import android.view.View;

class ArrowSettingsDialog extends ListDialog {

    @Override
    public void onChosen() {
        View child;
        // Entry 0 sets busy on the target, whichever of the two view types it is. MoveArrowItem's
        // cancel path later refreshes that same view.
        if (selectedPosition == 0) {
            child = target;
            if (child instanceof ImageViewView) {
                ((ImageViewView) child).busy = true;
            } else if (child instanceof ReaderView) {
                ((ReaderView) child).busy = true;
            }
            new MoveArrowItem(this, host, host.getString(StringIds.movearrow),
                    host.getString(StringIds.movearrow_desc), false, false).showDialog();
        } else {
            ListDialog p = null;
            if (selectedPosition == 1) {
                int x = (MainActivity.arrowType >> 16) & 0xff;
                p = new ArrowPositionItem(this, host,
                        host.getString(StringIds.arrowpos),
                        new String[]{
                                host.getString(StringIds.arrowpos1),
                                host.getString(StringIds.arrowpos2),
                                host.getString(StringIds.arrowpos3),
                                host.getString(StringIds.arrowpos4)}, x);
            } else if (selectedPosition == 2) {
                // The style list preselects the low byte, so arrowType 0x00010003 starts it at
                // entry 3.
                int x = MainActivity.arrowType & 0xff;
                p = new ListDialog(host, host.getString(StringIds.arrowtype),
                        new String[]{
                                host.getString(StringIds.arrow1),
                                host.getString(StringIds.arrow_leaf),
                                host.getString(StringIds.arrow_clover),
                                host.getString(StringIds.arrow_circle),
                                host.getString(StringIds.arrow_square)}, x) {
                    @Override
                    public void onChosen() {
                        // Only the low byte is replaced, so the position bits written by
                        // ArrowPositionItem are kept.
                        MainActivity.arrowType = (MainActivity.arrowType & ~0xff) | selectedPosition;
                        View child2 = target;
                        if (child2 instanceof ImageViewView) {
                            ((ImageViewView) child2).resetUi();
                        } else if (child2 instanceof ReaderView) {
                            ((ReaderView) child2).onTtsFinished();
                        }
                    }
                };
            }
            // Any other entry leaves p null, and nothing is shown.
            if (p != null) {
                p.show();
            }
        }
    }

    /**
     * This is the view whose arrows are being configured. Only ImageViewView and ReaderView
     * targets get marked or refreshed.
     */
    final View target;
    final Activity host;
    final View buttonA;
    final View buttonB;
    final View buttonC;

    ArrowSettingsDialog(final Activity activity, final String title, final String[] items,
                        final int startIndex, View target, Activity host, View buttonA,
                        View buttonB, View buttonC) {
        super(activity, title, items, startIndex);
        this.target = target;
        this.host =host;
        this.buttonA = buttonA;
        this.buttonB = buttonB;
        this.buttonC = buttonC;
    }
}
