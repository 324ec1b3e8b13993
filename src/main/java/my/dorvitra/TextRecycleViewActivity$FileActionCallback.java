package my.dorvitra;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import my.download.AppUtils;
import my.download.BookSource;
import my.download.MainActivity;
import my.download.TextRecycleViewActivity;

/**
 * Dialog callback for the end-of-book choices. clearFlag lets an unchecked box clear viewFlags bit
 * 0x20. mode > 0 lets an unchecked first box clear 0x10, and mode picks the follow-up: 1 restarts
 * speech at offset 0, 2 resets the reading state.
 */
class TextRecycleViewActivity$FileActionCallback extends FileDeleteDialog
{
    final TextRecycleViewActivity textActivity;
    final Uri uri;
    final boolean clearFlag;
    final int mode;

     TextRecycleViewActivity$FileActionCallback(TextRecycleViewActivity cb, Activity reading, File optionsVisible, CharSequence delete,
            boolean outsideCancel, Uri forwardAllowed, boolean lastPageReached, int filePath)
    {
        super(reading, optionsVisible, delete, outsideCancel);
        textActivity = cb;
        uri = forwardAllowed;
        clearFlag = lastPageReached;
        mode = filePath;
    }

    /**
     * Both pending offsets are zeroed before startSpeaking, so speech starts at offset 0.
     */
    private void resetPositions()
    {
        textActivity.pendingEndOffset = 0;
        textActivity.pendingStartOffset = 0;
        textActivity.startSpeaking();
    }

    private void resetState()
    {
        textActivity.lastPageIndex = 0;
        textActivity.autoScrollEnabled = true;
        textActivity.initReadingState();
    }

    /**
     * Posts with a 100 ms delay on messageHandler; mode values other than 1 and 2 post nothing.
     */
    private void postReset(int filePath)
    {
        if (filePath == 1)
        {
            final Handler handler = textActivity.messageHandler;
            Runnable resetPositions = this::resetPositions;
            handler.postDelayed(resetPositions, 100);
        }
        else if (filePath == 2)
        {
            final Handler handler = textActivity.messageHandler;
            Runnable resetState = this::resetState;
            handler.postDelayed(resetState, 100);
        }
    }

    /**
     * Same body as resetPositions; used when the current document is kept.
     */
    private void resetPositionsLater()
    {
        textActivity.pendingEndOffset = 0;
        textActivity.pendingStartOffset = 0;
        textActivity.startSpeaking();
    }

    private void resetStateLater()
    {
        textActivity.lastPageIndex = 0;
        textActivity.autoScrollEnabled = true;
        textActivity.initReadingState();
    }

    @Override
    public void applyBoxChoice(boolean checked)
    {
        // Checked always sets bit 0x20. Unchecked clears it only when clearFlag is true; otherwise
        // the bit stays as it was.
        if (checked)
        {
            MainActivity.viewFlags |= 0x20;
            MainActivity.persistState(textActivity);
        }
        else if (clearFlag)
        {
            MainActivity.viewFlags &= ~0x20;
            MainActivity.persistState(textActivity);
        }
        // Applies only to a multi-file book whose title is not its first file.
        if (!checked && textActivity.document.getFiles().size() > 1 && !textActivity.document.getTitle().equals(textActivity.document.getFiles().get(0)))
        {
            BookSource source = textActivity.document;
            source.exists((String)source.getFiles().get(0));
        }
        // Position is zeroed before finishWithFile; hasPendingUpdate is cleared only after it
        // returns.
        textActivity.currentLine = 0;
        textActivity.bottomMarginEnabled = 0;
        textActivity.finishWithFile(uri, false, false);
        textActivity.hasPendingUpdate = false;
    }

    @Override
    public void applyBothChoice(boolean firstChecked, boolean secondChecked)
    {
        // Cleared first here, unlike applyBoxChoice, which clears it last.
        textActivity.hasPendingUpdate = false;
        if (secondChecked)
        {
            MainActivity.viewFlags |= 32;
            MainActivity.persistState(textActivity);
        }
        else if (clearFlag)
        {
            MainActivity.viewFlags &= ~32;
            MainActivity.persistState(textActivity);
        }
        if (firstChecked)
        {
            MainActivity.viewFlags |= 0x10;
            MainActivity.persistState(textActivity);
        }
        else if (mode > 0)
        {
            MainActivity.viewFlags &= ~0x10;
            MainActivity.persistState(textActivity);
        }
        // Multi-file book not showing its first file: reopen at that file. The reset runnable is
        // handed to openDocument only when firstChecked.
        if (!secondChecked && textActivity.document.getFiles().size() > 1 && !textActivity.document.getTitle().equals(textActivity.document.getFiles().get(0)))
        {
            final TextRecycleViewActivity activity = textActivity;
            String localizedMessage = (String)activity.document.getFiles().get(0);
            Runnable resetRunnable = null;
            if (firstChecked)
            {
                 resetRunnable = () -> TextRecycleViewActivity$FileActionCallback.this.postReset(mode);
            }
            activity.openDocument(localizedMessage, 0, 0, null, false, resetRunnable);
        }
        else
        {
            // Same document: go to page 0 and, if firstChecked, schedule the mode reset 100 ms
            // later.
            textActivity.currentLine = 0;
            textActivity.bottomMarginEnabled = 0;
            textActivity.setCurrentPage(0);
            if (firstChecked)
            {
                int i = mode;
                if (i == 1)
                {
                    Handler post = textActivity.messageHandler;
                    Runnable resetRunnable = () -> TextRecycleViewActivity$FileActionCallback.this.resetPositionsLater();
                    post.postDelayed(resetRunnable, 100);
                }
                else if (i == 2)
                {
                    Handler post = textActivity.messageHandler;
                    Runnable resetRunnable = () -> TextRecycleViewActivity$FileActionCallback.this.resetStateLater();
                    post.postDelayed(resetRunnable, 100);
                }
            }
        }
    }

    @Override
    public void onClosed(boolean positivePressed)
    {
        // A positive press reopens the dialog with delete options; hasPendingUpdate is cleared
        // either way.
        if (positivePressed)
            showDeleteOptions(textActivity, false);
        this.textActivity.hasPendingUpdate = false;
    }

    @Override
    public void onDeleteFinished(boolean finished)
    {
        textActivity.deleteRequested = finished;
        // Closes with the uri regardless of finished; finished is only recorded in
        // deleteRequested.
        textActivity.finishWithFile(this.uri, true, false);
        textActivity.hasPendingUpdate = false;
    }

    @Override
    public void onTrashed(File f, boolean movedToRecycle)
    {
        // hasPendingUpdate is cleared as soon as showWaitingRunnable returns.
        AppUtils.showWaitingRunnable(textActivity, new TextRecycleViewActivity$FileActionCallback$FileMoveResultRunnable(this, movedToRecycle, f));
        textActivity.hasPendingUpdate = false;
    }
}
