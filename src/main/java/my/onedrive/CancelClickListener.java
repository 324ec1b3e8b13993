package my.onedrive;

import android.view.View;

/**
 * Cancels a re-authorised entry: the screen closes and the stored entry is left as it was.
 */
class CancelClickListener implements View.OnClickListener {
    final TokenSuccessHandler handler;

    CancelClickListener(TokenSuccessHandler handler) {
        this.handler = handler;
    }

    public void onClick(View v) {
        handler.tokenTask.activity.finish();
    }
}
