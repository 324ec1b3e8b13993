/*
 * A menu of reader actions in which the meaning of each row depends on three flags. When
 * checkPages is set and bookMode is below 4, row 0 handles the page buttons; otherwise row 1 does.
 * showOptions chooses between the touch-based and the page-based form of an action, and embedMode
 * turns row 5 into text editing. onChosen runs one action for selectedPosition; only the two
 * onTtsFinished paths break out of the switch, and nothing follows it. The edit mode comes from
 * two persisted option bits, or, when neither is set, from ReaderChoiceDialogConfirm.
 */
package my.download;

import android.content.Intent;

class ReaderChoiceDialog extends ListDialog {
    final ReaderView reader;
    final boolean checkPages;
    final boolean showOptions;
    final boolean embedMode;

    @Override
    public void onChosen() {
        // Rows are handled by position, so reordering the options array passed in changes which
        // branch each row reaches.
        switch (this.selectedPosition) {
            case 0:
                // Page-button row: with the buttons shown, the arrow menu opens when the reader is
                // idle and the busy long-press handler runs when it is busy; with the buttons
                // hidden, onTtsFinished runs instead.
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
                // Otherwise row 0 adds a bookmark at the touch point. Without showOptions it
                // instead opens AddBookActivity for a result with request code 10, passing the
                // width of the window's decor view.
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
                // This is the reverse of row 0's test, so exactly one of rows 0 and 1 handles the
                // page buttons.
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
                // Under page checking, row 1 opens the slideshow settings starting at pageIndex2.
                new SlideSettingsPopup(this.reader.activity, this.reader.pageIndex2, R.string.slideshow_desc2).resizeDialog();
                return;
            case 2:
                // Without page checking, row 2 is search. With it, books get the epub open dialog
                // and other files get options or help.
                if (!this.checkPages || this.reader.activity.bookMode >= 4) {
                    reader.showSearchDialog(!this.showOptions);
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
                // Row 3 reads aloud only without checkPages.
                if (!this.checkPages) {
                    reader.startReading(!this.showOptions);
                    return;
                } else if (this.showOptions) {
                    this.reader.activity.showOpt(null);
                    return;
                } else {
                    TextViewActivity.openHelp(this.reader.activity);
                    return;
                }
            case 4:
                SlideSettingsPopup ssd;
                if (this.showOptions) {
                    // Maps the touch y, less scrollOffset, to a line of the page, clamped to
                    // 0..linesPerPage-1. For example, y 130, offset 10 and lineHeight 40 give
                    // ceil(3.0) = 3; with linesPerPage 20 and charStart 57, the page is (3+57)/20
                    // = 3.
                    int textLine = Math.max(0, Math.min(this.reader.linesPerPage - 1, (int) Math.ceil((this.reader.touchPoint.y - this.reader.scrollOffset) / this.reader.lineHeight)));
                    if (textLine < 0) textLine = 0;
                    final int backPage = (textLine + this.reader.charStart) / this.reader.linesPerPage;
                    ssd = new SlideSettingsPopup(this.reader.activity, backPage, R.string.slideshow_desc2);
                } else {
                    // Without showOptions, the slideshow starts at the current pageIndex2 instead
                    // of the touched page.
                    ssd = new SlideSettingsPopup(this.reader.activity, this.reader.pageIndex2, R.string.slideshow_desc2);
                }
                ssd.resizeDialog();
                return;
            case 5:
                // Outside embed mode, books get the epub open dialog, passing true when bookMode
                // is below 4; other files get options or help.
                if (!this.embedMode) {
                    if (!this.reader.activity.isBook) {
                        if (this.showOptions) {
                            this.reader.activity.showOpt(null);
                            return;
                        } else {
                            TextViewActivity.openHelp(this.reader.activity);
                            return;
                        }
                    }
                    this.reader.activity.showEpubOpenDialog(this.reader.activity.bookMode < 4);
                    return;
                } else if ((MainActivity.optionFlags & 0x80000) != 0) {
                    reader.startEdit(!this.showOptions, 6);
                    return;
                } else if ((MainActivity.optionFlags & 0x100000) != 0) {
                    reader.startEdit(!this.showOptions, 8);
                    return;
                } else {
                    // With neither bit set, the confirm dialog starts the edit and may store the
                    // answer.
                    final ReaderChoiceDialogConfirm confirm = new ReaderChoiceDialogConfirm(this, reader.activity, reader.activity.getString(R.string.edittext2), reader.activity.getString(R.string.edittext3_desc), reader.activity.getString(R.string.edittext), false, true, true, reader.activity.getString(R.string.edittext4), false);
                    confirm.showDialog();
                    return;
                }
            case 6:
                // Row 6 always leads to options or help, chosen by showOptions.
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

    /**
     * Stores the three flags that onChosen reads on each selection; title, options and list go to
     * ListDialog.
     */
    ReaderChoiceDialog(ReaderView reader, android.app.Activity activity, String title, String[] options, android.graphics.Bitmap[] list, boolean checkPages, boolean showOptions, boolean embedMode) {
        super(activity, title, options, list);
        this.reader = reader;
        this.checkPages = checkPages;
        this.showOptions = showOptions;
        this.embedMode = embedMode;
    }
}
