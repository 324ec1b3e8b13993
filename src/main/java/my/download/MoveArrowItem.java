/*
 * Confirmation dialog opened from the arrow settings menu. Cancelling refreshes the configured
 * view. Confirming paints both arrow buttons with the drawable for the current style and shows the
 * host activity's controls again, picking the call by the activity's type.
 */
package my.download;

import android.app.Activity;
import android.view.View;

class MoveArrowItem extends MessageDialog {

    @Override
    public void onNegative() {
        View v = parent.target;
        if (v instanceof ImageViewView) {
            ((ImageViewView) v).resetUi();
        } else if (v instanceof ReaderView) {
            ((ReaderView) v).onTtsFinished();
        }
    }

    @Override
    public void onPositive() {
        // The style comes from the low eight bits: 1 leaf, 2 clover, 3 circle and 4 square, while
        // 0 or any other value falls to the prev2 drawable. Only buttonA and buttonB change, and
        // buttonC is left as it is.
        int x = MainActivity.arrowType & 0xff;
        if (x == 1) {
            parent.buttonA.setBackgroundResource(DrawableIds.leaf_m);
            parent.buttonB.setBackgroundResource(DrawableIds.leaf_m);
        } else if (x == 2) {
            parent.buttonA.setBackgroundResource(DrawableIds.clover_m);
            parent.buttonB.setBackgroundResource(DrawableIds.clover_m);
        } else if (x == 3) {
            parent.buttonA.setBackgroundResource(DrawableIds.circle2_m);
            parent.buttonB.setBackgroundResource(DrawableIds.circle2_m);
        } else if (x == 4) {
            parent.buttonA.setBackgroundResource(DrawableIds.square_m);
            parent.buttonB.setBackgroundResource(DrawableIds.square_m);
        } else {
            parent.buttonA.setBackgroundResource(DrawableIds.prev2_m);
            parent.buttonB.setBackgroundResource(DrawableIds.prev2_m);
        }
        // A host that is neither of the two activity types gets no change to its controls.
        Activity activity = parent.host;
        if (activity instanceof TextViewActivity) {
            ((TextViewActivity) activity).hideControls(false);
        } else if (activity instanceof ImageViewActivity) {
            ((ImageViewActivity) activity).setControlsVisible(true);
        }
    }

    final ArrowSettingsDialog parent;

    MoveArrowItem(final ArrowSettingsDialog parent, final Activity owner, final CharSequence title, final CharSequence message, final boolean enabled, final boolean callback) {
        super(owner, title, message, enabled, callback);
        this.parent = parent;
    }
}
