package my.dorvitra;

import android.app.Activity;
import my.download.MessageDialog;
import my.download.TextRecycleViewActivity;

/**
 * Negative sets viewMode to 2 only when dismissed is set; positive opens the font dialog.
 */
class TextRecycleViewActivity$ErrorDialogCallback extends MessageDialog
{
    final TextRecycleViewActivity textActivity;

    TextRecycleViewActivity$ErrorDialogCallback(TextRecycleViewActivity cb, Activity reading, CharSequence requested, CharSequence s, CharSequence status, CharSequence getBoolean)
    {
        super(reading, requested, s, status, getBoolean);
        textActivity = cb;
    }

    @Override
    public void onNegative()
    {
        if (dismissed)
            textActivity.viewMode = 2;
    }

    @Override
    public void onPositive()
    {
        textActivity.showFontDialog();
    }
}
