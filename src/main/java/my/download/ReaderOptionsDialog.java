/*
 * A menu of reader settings. When checkPages is set and bookMode is below 4, row 0 handles the
 * page buttons; otherwise row 1 does. embedMode turns row 5 into text editing. The other rows open
 * color setup, font setup, charset or epub choice, options or help, depending on checkPages,
 * isBook and showOptions. Only the two onTtsFinished paths break out of the switch, and nothing
 * follows it. The edit mode comes from two stored option bits, or from ReaderOptionsDialogConfirm
 * when neither is set.
 */
package my.download;

import android.content.Intent;

class ReaderOptionsDialog extends ListDialog {
    final ReaderView reader;
    final boolean checkPages;
    final boolean showOptions;
    final boolean embedMode;

    @Override
    public void onChosen() {
        // Branches are chosen by row position, so the order of the options labels passed in must
        // match these cases.
        switch (this.selectedPosition) {
            case 0:
                // Page-button row: the arrow menu opens when the buttons are shown and the reader
                // is idle, the busy handler runs when it is busy, and onTtsFinished runs when the
                // buttons are hidden.
                if (this.checkPages && this.reader.activity.bookMode < 4) {
                    if (this.reader.activity.isPageButtonsShown()) {
                        if (!this.reader.busy) {
                            ImageViewView.showArrowMenu(this.reader.activity, this.reader, this.reader.activity.prevButton, this.reader.activity.nextButton, this.reader.activity.pageButtons);
                            return;
                        }
                        this.reader.handleBusyLongPress();
                        return;
                    } else {
                        this.reader.onTtsFinished();
                        break;
                    }
                }
                // Otherwise row 0 adds a bookmark at the touch point. Without showOptions it opens
                // AddBookActivity for a result with request code 10, passing the width of the
                // decor view.
                if (this.showOptions) {
                    this.reader.addBookmarkAtTouch();
                    return;
                } else {
                    final android.content.Intent intent = new android.content.Intent(this.reader.activity, AddBookActivity.class);
                    intent.putExtra("class", "TextViewActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("width", this.reader.window.getDecorView().getWidth());
                    reader.activity.startActivityForResult(intent, 10);
                    return;
                }
            case 1:
                // This is the reverse of row 0's condition, so only one of the two rows handles
                // the page buttons.
                if (!this.checkPages || this.reader.activity.bookMode >= 4) {
                    if (this.reader.activity.isPageButtonsShown()) {
                        if (!this.reader.busy) {
                            ImageViewView.showArrowMenu(this.reader.activity, this.reader, this.reader.activity.prevButton, this.reader.activity.nextButton, this.reader.activity.pageButtons);
                            return;
                        }
                        this.reader.handleBusyLongPress();
                        return;
                    } else {
                        this.reader.onTtsFinished();
                        break;
                    }
                }
                // When row 0 handled the page buttons, row 1 is color setup.
                this.reader.activity.openColorSetup();
                return;
            case 2:
                // Without page checking, row 2 is font setup. With it, books get the epub dialog
                // and other files get options or help.
                if (!this.checkPages || this.reader.activity.bookMode >= 4) {
                    reader.activity.openFontSetup();
                    return;
                }
                if (this.reader.activity.isBook) {
                    this.reader.activity.showEpubOpenDialog(true);
                    return;
                }
                if (this.showOptions) {
                    this.reader.activity.showOpt(null);
                    return;
                }
                TextViewActivity.openHelp(this.reader.activity);
                return;
            case 3:
                // With checkPages set, row 3 opens color setup for non-books and options or help
                // for books; without it, row 3 is always color setup.
                if (this.checkPages) {
                    if (!this.reader.activity.isBook) {
                        this.reader.activity.openColorSetup();
                        return;
                    } else if (this.showOptions) {
                        this.reader.activity.showOpt(null);
                        return;
                    } else {
                        TextViewActivity.openHelp(this.reader.activity);
                        return;
                    }
                } else {
                    TextViewActivity activity = this.reader.activity;
                    activity.openColorSetup();
                    return;
                }
            case 4:
                // Row 4 picks a charset for plain text, or opens the epub dialog for books,
                // passing true when bookMode is below 4.
                if (!this.reader.activity.isBook) {
                    this.reader.activity.showCharsetChooser(true);
                    return;
                }
                this.reader.activity.showEpubOpenDialog(this.reader.activity.bookMode < 4);
                return;
            case 5:
                // Outside embed mode, row 5 leads to options or help.
                if (!this.embedMode) {
                    if (this.showOptions) {
                        this.reader.activity.showOpt(null);
                        return;
                    } else {
                        TextViewActivity.openHelp(this.reader.activity);
                        return;
                    }
                } else if ((MainActivity.optionFlags & 0x80000) != 0) {
                    reader.startEdit(!this.showOptions, 6);
                    return;
                } else if ((MainActivity.optionFlags & 0x100000) != 0) {
                    reader.startEdit(!this.showOptions, 8);
                    return;
                } else {
                    // With neither bit set, the confirm dialog starts the edit and may store the
                    // answer.
                    final ReaderOptionsDialogConfirm confirm = new ReaderOptionsDialogConfirm(this, reader.activity, reader.activity.getString(R.string.edittext2), reader.activity.getString(R.string.edittext3_desc), reader.activity.getString(R.string.edittext), false, true, true, reader.activity.getString(R.string.edittext4), false);
                    confirm.showDialog();
                    return;
                }
            // Row 6 always leads to options or help; positions beyond 6 do nothing.
            case 6:
                if (this.showOptions) {
                    this.reader.activity.showOpt(null);
                    return;
                } else {
                    TextViewActivity.openHelp(this.reader.activity);
                    return;
                }
            default:
        }
    }

    ReaderOptionsDialog(ReaderView reader, android.app.Activity activity, String title, String[] options, android.graphics.Bitmap[] list, boolean checkPages, boolean showOptions, boolean embedMode) {
        super(activity, title, options, list);
        this.reader = reader;
        this.checkPages = checkPages;
        this.showOptions = showOptions;
        this.embedMode = embedMode;
    }
}
