/*
 * Builds and runs a three-button dialog about the current file and turns its buttons into calls on
 * abstract methods that subclasses implement. Each button sets one flag and dismisses the dialog,
 * and the dismiss listener reads the flags to pick onDeleteFinished(false), performDelete or
 * onClosed. performDelete branches on MainActivity.endAction. Action 1 deletes the file through a
 * USB document, a storage-access document or a plain File, after a confirm whose checkbox picks
 * trash or direct delete. Actions 2 and 3 pass the checkbox states to applyBoxChoice or
 * applyBothChoice. An optional ad banner runs while the dialog has focus.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import app.storage.SafFile;
import app.storage.SafFile2;
import app.storage.UsbStorage;

import java.io.File;
import my.dorvitra.BrowserUtils;

/**
 * Construct it, optionally call setCheckBoxes, then call showDialog; the subclass supplies the
 * five callbacks.
 */
public abstract class FileDeleteDialog {
    /**
     * Created lazily by startAd; it is stopped and dropped on dismiss and on each focus gain.
     */
    AdBannerController adManager;
    /**
     * Set by the ConfirmDialog constructor only when MainActivity.adMode is 1, which is also the
     * only case in which startAd uses it.
     */
    ViewGroup adContainer;
    /**
     * Both are measured in the ConfirmDialog constructor. Together they choose the width in
     * showDialog and the 40dp row heights.
     */
    private boolean isTablet, inMultiWindow;
    private Activity activity;
    /**
     * Assigned from the inflated layout inside the ConfirmDialog constructor, which both outer
     * constructors run, so these are set before any other method reads them.
     */
    private View actionBackground;
    private CheckBox actionCheckBox, fromStartCheckBox;
    private File file;
    /**
     * The first three are set by the buttons and read by the dismiss listener. When
     * blockVolumeKeys is true, the dialog swallows volume-up and volume-down on both press and
     * release.
     */
    private boolean retryRequested, cancelled, useAlternate, blockVolumeKeys;
    private Dialog dialog;

    /**
     * Called from the dismiss listener when neither the cancel row nor the delete row was used,
     * Back included. useAlternate is true only after the third button.
     */
    public abstract void onClosed(boolean useAlternate);

    /**
     * Receives false when the user cancels or declines a confirm. In the USB and storage-access
     * branches it gets the delete outcome and runs inside the runInBackground task.
     */
    public abstract void onDeleteFinished(boolean success);

    /**
     * Receives the file and the trash choice from showDeleteConfirm, which deletes nothing itself.
     */
    public abstract void onTrashed(File file, boolean isRecyclable);

    /**
     * Called for endAction 2 with whether fromStartCheckBox is both visible and checked.
     */
    public abstract void applyBoxChoice(boolean b);

    /**
     * Called for endAction 3 with the action box first and the from-start box second; each counts
     * only when visible.
     */
    public abstract void applyBothChoice(boolean b0, boolean b1);

    /**
     * Builds the dialog at once with no custom text, so the body shows the islast string; nothing
     * appears until showDialog.
     */
    public FileDeleteDialog(Activity activity, File file, boolean blockVolumeKeys) {
        this.activity = activity;
        this.blockVolumeKeys = blockVolumeKeys;
        this.file = file;
        this.dialog = new ConfirmDialog(null, null);
    }

    /**
     * Same as the other constructor, except that custom replaces the body text when it is not
     * null.
     */
    public FileDeleteDialog(Activity activity, File file, CharSequence custom, boolean blockVolumeKeys) {
        this.activity = activity;
        this.blockVolumeKeys = blockVolumeKeys;
        this.file = file;
        this.dialog = new ConfirmDialog(null, custom);
    }

    /**
     * Moves the given viewer past its current file, with a separate call for each known viewer
     * type; any other activity is left alone.
     */
    static void refreshActivity(Activity activity) {
        if (activity instanceof ImageViewActivity) ((ImageViewActivity) activity).viewer.finishOrNext(false, null);
        else if (activity instanceof TextViewActivity) ((TextViewActivity) activity).textView.closeText(false);
        else if (activity instanceof TextRecycleViewActivity) ((TextRecycleViewActivity) activity).goToNextFile();
        else if (activity instanceof ImageRecycleViewActivity)
            ((ImageRecycleViewActivity) activity).closeImage(false, null);
        else if (activity instanceof ImageRecycleViewHorizontal)
            ((ImageRecycleViewHorizontal) activity).finishOrNext(false, null);
    }

    /**
     * Shows the end-action choice list with index MainActivity.endAction + 2 preselected; for
     * example, endAction 1 selects row 3.
     */
    public static void showDeleteOptions(Activity activity, boolean file) {
        String[] list = activity.getResources().getStringArray(ResourceIds.closebutton);
        new OptionListDialog(activity, activity.getString(StringIds.showdelete),
                list, MainActivity.endAction + 2, file, activity).show();
    }

    /**
     * Plain confirm, used when neither the USB nor the storage-access branch takes over, or when
     * the access guide is cancelled. Unlike those branches, it deletes nothing and reports through
     * onTrashed on the calling thread.
     */
    private void showDeleteConfirm() {
        MessageDialog confirm = new MessageDialog(activity, activity.getString(StringIds.deletefile3),
                AppUtils.toStyledText(activity.getString(StringIds.delete) + "\n\n" + file.getName()),
                activity.getString(StringIds.ook), false, true, true,
                null, false) {
            @Override
            public void onPositive() {
                // The box under the message inverts the choice, so leaving it unchecked sends the
                // file to the trash.
                boolean toTrash = !isDoNotShowAgain();
                // 0x200000 remembers whether deleted files go to the recycle bin
                MainActivity.optionFlags = toTrash ? (MainActivity.optionFlags | 0x200000)
                        : (MainActivity.optionFlags & ~0x200000);
                MainActivity.saveSettings(activity);
                onTrashed(file, toTrash);
            }

            @Override
            public void onNegative() {
                onDeleteFinished(false);
            }
        };
        // The {0} in trash_desc becomes 7 or 1 depending on bit 0x400000 of MainActivity.fsType,
        // and the current trash bit is passed along.
        confirm.setMessageWithColor(activity.getString(StringIds.trash_desc)
                        .replace("{0}", ((MainActivity.fsType & 0x400000)) != 0 ? "7" : "1"),
                (MainActivity.optionFlags & 0x200000) != 0, true);
        confirm.startBlinkAnimation();
        confirm.showDialog();
    }

    /**
     * Call after construction and before showDialog. A null text leaves actionCheckBox as laid
     * out. Mode 0 or less leaves fromStartCheckBox alone, mode 1 shows and checks it, and a higher
     * mode shows it with its current state.
     */
    void setCheckBoxes(String text, boolean on, int mode) {
        if (text != null) {
            actionCheckBox.setVisibility(View.VISIBLE);
            actionCheckBox.setText(text);
            actionCheckBox.setChecked(on);
        }
        if (mode > 0) {
            fromStartCheckBox.setVisibility(View.VISIBLE);
            if (mode == 1) fromStartCheckBox.setChecked(true);
        }
    }

    public void showDialog() {
        // Width is 560dp when isTablet is true and the activity is not in multi-window mode;
        // otherwise the dialog wraps its content.
        BrowserUtils.showSizedDialog(dialog, activity,
                isTablet && !inMultiWindow ? AppUtils.dpToPx(activity, 560.0F) : WindowManager.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Reached from the delete row through the dismiss listener. For endAction 1 the checks run in
     * this order: USB path, then mounted path with write permission, then the plain confirm.
     * endAction values other than 1 to 3 do nothing.
     */
    public void performDelete() {
        if (MainActivity.endAction == 1) {
            if (UsbStorage.isUsbPath(file.getAbsolutePath())) {
                MessageDialog usbConfirm = new MessageDialog(activity, activity.getString(StringIds.deletefile3),
                        AppUtils.toStyledText(activity.getString(StringIds.delete) + "\n\n" + file.getName()),
                        activity.getString(StringIds.ook), false, true, true,
                        null, false) {
                    @Override
                    public void onPositive() {
                        // Unchecked means trash. The choice is also written to bit 0x200000 of
                        // optionFlags and saved before the file is touched.
                        final boolean toTrash = !isDoNotShowAgain();
                        AppUtils.runInBackground(() -> {
                            boolean success = true;
                            SafFile2 sf = UsbStorage.findDocument(file, true);
                            if (toTrash) {
                                MainActivity.optionFlags |= 0x200000;
                                MainActivity.saveSettings(activity);
                                // The trash path leaves success true and leaves the move to
                                // trashInBackground.
                                RecyclerBinActivity.trashInBackground(activity, null, sf);
                            } else {
                                MainActivity.optionFlags &= ~0x200000;
                                MainActivity.saveSettings(activity);
                                if (sf.delete()) {
                                    AppUtils.removeBookmarkFor(file, activity);
                                } else {
                                    success = false;
                                    // Toasts must be shown from the UI thread, so the toast goes
                                    // through runOnUiThread.
                                    activity.runOnUiThread(this::showNotDeleted);
                                }
                            }
                            // Runs inside the runInBackground task for both outcomes, unlike the
                            // toast above.
                            onDeleteFinished(success);
                        }, activity);
                    }

                    private void showNotDeleted() {
                        Toast.makeText(activity, StringIds.notdeleted, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNegative() {
                        onDeleteFinished(false);
                    }
                };
                // Same placeholder and trash-bit handling as in showDeleteConfirm.
                usbConfirm.setMessageWithColor(activity.getString(StringIds.trash_desc).replace("{0}", ((MainActivity.fsType & 0x400000)) != 0 ? "7" : "1"),
                        (MainActivity.optionFlags & 0x200000) != 0, true);
                usbConfirm.startBlinkAnimation();
                usbConfirm.showDialog();
                // Returning here keeps the mounted-path branch and the plain branch from also
                // running.
                return;
            }
            // checkWritePermission reports through the callback below. When the file is inside a
            // mounted path and the call returns more than 1, this method returns and leaves the
            // rest to the callback. Any other result falls through to showDeleteConfirm.
            if (StorageHelper2.isInsideMountedPath(file) && StorageHelper2.checkWritePermission(file, activity, 0, new StorageHelper2.PathCallback() {
                        @Override
                        public void onUriGranted(Uri treeUri, String docId) {
                            MessageDialog safConfirm = new MessageDialog(activity, activity.getString(StringIds.deletefile3),
                                    AppUtils.toStyledText(activity.getString(StringIds.delete) + "\n\n" + file.getName()),
                                    activity.getString(StringIds.ook), false, true, true,
                                    null, false) {
                                @Override
                                public void onPositive() {
                                    final boolean toTrash = !isDoNotShowAgain();
                                    AppUtils.runInBackground(() -> {
                                        DocumentFile df = null;
                                        // Without both a tree URI and a document id, df stays
                                        // null, and the branch below falls back to File.delete.
                                        if (treeUri != null && docId != null) {
                                            df = StorageHelper2.findDocumentFile(activity, treeUri,
                                                    docId, file.getAbsolutePath());
                                        }
                                        boolean success = true;
                                        if (toTrash) {
                                            MainActivity.optionFlags |= 0x200000;
                                            MainActivity.saveSettings(activity);
                                            // The SafFile wraps the path, df (which may be null)
                                            // and docId.
                                            RecyclerBinActivity.trashInBackground(activity, null, new SafFile(file.getAbsolutePath(), df, docId, activity));
                                        } else {
                                            MainActivity.optionFlags &= ~0x200000;
                                            MainActivity.saveSettings(activity);
                                            // With a document entry, success follows df.delete();
                                            // without one, File.delete decides.
                                            if (df != null) {
                                                if (!df.delete()) {
                                                    success = false;
                                                    activity.runOnUiThread(this::showNotDeletedAlt);
                                                } else {
                                                    AppUtils.removeBookmarkFor(file, activity);
                                                }
                                            } else if (!file.delete()) {
                                                success = false;
                                                activity.runOnUiThread(this::showNotDeleted);
                                            } else {
                                                AppUtils.removeBookmarkFor(file, activity);
                                            }
                                        }
                                        onDeleteFinished(success);
                                    }, activity);
                                }

                                private void showNotDeleted() {
                                    Toast.makeText(activity, StringIds.notdeleted, Toast.LENGTH_SHORT).show();
                                }

                                private void showNotDeletedAlt() {
                                    Toast.makeText(activity, StringIds.notdeleted, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onNegative() {
                                    onDeleteFinished(false);
                                }
                            };
                            safConfirm.setMessageWithColor(activity.getString(StringIds.trash_desc).replace("{0}", ((MainActivity.fsType & 0x400000)) != 0 ? "7" : "1"),
                                    (MainActivity.optionFlags & 0x200000) != 0, true);
                            safConfirm.startBlinkAnimation();
                            safConfirm.showDialog();
                        }

                        @Override
                        public void onNeedAccess(String path) {
                            (MainActivity.permissionDialog = new PermissionGuide(activity) {
                                @Override
                                public void onCancelled() {
                                    MainActivity.permissionDialog = null;
                                    // Cancelling the access request still offers the plain
                                    // confirm.
                                    showDeleteConfirm();
                                }

                                @Override
                                public void onConfirmed() {
                                    MainActivity.permissionDialog = null;
                                    // Requests tree access for the path's tree URI with request
                                    // code 44.
                                    StorageHelper2.requestTreeAccess(activity, StorageHelper2.pathToTreeUri(path), 44);
                                }
                            }).updateLayout();
                        }
                    }) > 1)
                return;
            showDeleteConfirm();
        } else if (MainActivity.endAction == 2) {
            // A hidden box counts as unchecked.
            applyBoxChoice(fromStartCheckBox.getVisibility() == View.VISIBLE && fromStartCheckBox.isChecked());
        } else if (MainActivity.endAction == 3) {
            applyBothChoice(actionCheckBox.getVisibility() == View.VISIBLE && actionCheckBox.isChecked(),
                    fromStartCheckBox.getVisibility() == View.VISIBLE && fromStartCheckBox.isChecked());
        }
    }

    /**
     * Runs only when adMode is 1. It reuses the controller or creates one for adContainer, then
     * flushes it.
     */
    public void startAd() {
        if (MainActivity.adMode == 1) {
            if (adManager == null)
                adManager = AdBannerController.getInstance(activity, adContainer, true);
            adManager.flushPending();
        }
    }


    /**
     * Its constructor fills the outer class's checkbox, button and layout fields, so it has to
     * exist before setCheckBoxes, performDelete or showDialog runs.
     */
    class ConfirmDialog extends AlertDialog {
        View contentView;

        public ConfirmDialog(String title, CharSequence custom) {
            super(activity, AlertDialog.THEME_HOLO_DARK);
            setCancelable(true);
            // mydialog_layout supplies the title, the divider and customPanel; the colours come
            // from the AppUtils theme helpers.
            contentView = View.inflate(activity, LayoutIds.mydialog_layout, null);
            contentView.findViewById(ViewIds.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());
            final TextView titleTextView = contentView.findViewById(ViewIds.alertTitle);
            titleTextView.setTextColor(AppUtils.getOtherColor());
            setView(contentView);

            // questionactivity3 goes into customPanel, and the checkboxes, three labels and their
            // backgrounds are looked up in it.
            ViewGroup body = contentView.findViewById(ViewIds.customPanel);
            View itemView2 = View.inflate(activity, LayoutIds.questionactivity3, null);
            body.addView(itemView2);
            actionCheckBox = itemView2.findViewById(ViewIds.action);
            BrowserUtils.adjustTextScale16(actionCheckBox);
            fromStartCheckBox = itemView2.findViewById(ViewIds.fromstart);
            BrowserUtils.adjustTextScale16(fromStartCheckBox);
            // Both outer constructors pass null, so the title is always StringIds.fileclose.
            if (title != null) titleTextView.setText(title);
            else titleTextView.setText(StringIds.fileclose);
            TextView detail = itemView2.findViewById(ViewIds.detail1);
            detail.setFocusable(false);
            TextView detail3 = itemView2.findViewById(ViewIds.detail3);
            TextView detail4 = itemView2.findViewById(ViewIds.detail4);
            TextView detail5 = itemView2.findViewById(ViewIds.detail5);
            actionBackground = itemView2.findViewById(ViewIds.bg3);
            View bg4 = itemView2.findViewById(ViewIds.bg4);
            View bg5 = itemView2.findViewById(ViewIds.bg5);
            // Without custom text, the body shows islast with {0} removed.
            detail.setText(custom == null ? AppUtils.toStyledText(activity.getString(StringIds.islast).replace("{0}", "")):custom);
            // bg5 gets the alternate button style; bg4 and actionBackground get the main style
            // below.
            bg5.setBackgroundResource(AppUtils.getMainButtonAltRes());
            // A positive keyboardMode relabels all three buttons. Otherwise only the delete
            // button's text changes, and only for actions 2 and 3.
            if (MainActivity.keyboardMode > 0) {
                detail3.setText(StringIds.closefile2);
                // With a positive keyboardMode, endAction 2 shows yes_rewind2, 3 shows rewindall,
                // and any other value shows yes_delete2; for example, endAction 1 shows
                // yes_delete2.
                detail4.setText(MainActivity.endAction == 2 ? StringIds.yes_rewind2 : MainActivity.endAction == 3 ?
                        StringIds.rewindall : StringIds.yes_delete2);
                detail5.setText(StringIds.setup2);
            } else if (MainActivity.endAction == 2) {
                detail4.setText(StringIds.yes_rewind);
            } else if (MainActivity.endAction == 3) {
                detail4.setText(StringIds.rewindall);
            }
            bg4.setBackgroundResource(AppUtils.getMainButtonRes());
            // bg4, labelled by detail4, sets retryRequested, which makes the dismiss listener call
            // performDelete.
            bg4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryRequested = true;
                    AppUtils.dismissQuietly(ConfirmDialog.this);
                }
            });
            actionBackground.setBackgroundResource(AppUtils.getMainButtonRes());
            AppUtils.setTextColorAlt(detail3);
            AppUtils.setTextColorAlt(detail4);
            AppUtils.setTextColorByTheme(detail5);
            // actionBackground, labelled by detail3, sets cancelled, which is reported as
            // onDeleteFinished(false).
            actionBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelled = true;
                    AppUtils.dismissQuietly(ConfirmDialog.this);
                }
            });
            // bg5, labelled by detail5, sets useAlternate, which is passed on to onClosed.
            bg5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    useAlternate = true;
                    AppUtils.dismissQuietly(ConfirmDialog.this);
                }
            });
            BrowserUtils.adjustTextScale16(detail3);
            BrowserUtils.adjustTextScale16(detail4);
            BrowserUtils.adjustTextScale6(detail5);
            // The flags are checked in this order. With no flag set, as after Back,
            // onClosed(false) runs.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (cancelled) {
                        onDeleteFinished(false);
                    } else if (retryRequested) {
                        performDelete();
                    } else {
                        onClosed(useAlternate);
                    }
                    // Stops the banner so it stops refreshing after the dialog is gone; startAd
                    // creates a new one next time.
                    if (adManager != null) {
                        adManager.stopRefresh();
                        adManager = null;
                    }
                }
            });
            // getWidth is in pixels. On a display under 500 px wide, for example 480, the body and
            // the first two labels drop to 16sp and detail5 to 12sp.
            if (activity.getWindowManager().getDefaultDisplay().getWidth() < 500) {
                detail.setTextSize(16f);
                detail3.setTextSize(16f);
                detail4.setTextSize(16f);
                detail5 = itemView2.findViewById(ViewIds.detail5);
                detail5.setTextSize(12f);
            }
            // adContainer stays null unless adMode is 1, matching the check in startAd.
            if (MainActivity.adMode == 1) {
                adContainer = itemView2.findViewById(ViewIds.adbox);
                adContainer.setVisibility(View.VISIBLE);
            }
            // These two flags also feed the width choice in showDialog.
            inMultiWindow = activity.isInMultiWindowMode();
            isTablet = BrowserUtils.isOrientationLocked(activity);
            // In multi-window mode, or when isTablet is true, the title and the three button rows
            // are fixed at 40dp.
            if (inMultiWindow || isTablet) {
                int newHeight = AppUtils.dpToPx(activity, 40.0F);
                ViewGroup.LayoutParams lp = titleTextView.getLayoutParams();
                lp.height = newHeight;
                titleTextView.setLayoutParams(lp);
                lp = actionBackground.getLayoutParams();
                lp.height = newHeight;
                actionBackground.setLayoutParams(lp);
                lp = bg4.getLayoutParams();
                lp.height = newHeight;
                bg4.setLayoutParams(lp);
                lp = bg5.getLayoutParams();
                lp.height = newHeight;
                bg5.setLayoutParams(lp);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs when the dialog is shown, after the outer constructor has assigned dialog. In
            // fullscreenMode 2 the window does not take focus, and it copies the activity's system UI
            // visibility.
            if (MainActivity.fullscreenMode == 2) {
                dialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        @Override
        public boolean onKeyDown(int key, KeyEvent event) {
            // When blockVolumeKeys is true, volume keys are consumed before the default handling
            // sees them.
            if (blockVolumeKeys && (key == KeyEvent.KEYCODE_VOLUME_DOWN || key == KeyEvent.KEYCODE_VOLUME_UP))
                return true;
            // Back dismisses the dialog, so the dismiss listener still runs and, with no button
            // flag set, calls onClosed(false).
            if (key == KeyEvent.KEYCODE_BACK) {
                AppUtils.dismissQuietly(this);
                return true;
            }
            return super.onKeyDown(key, event);
        }

        @Override
        public boolean onKeyUp(int key, KeyEvent event) {
            // Consumes volume key releases too, so press and release are handled alike.
            return (blockVolumeKeys && (key == KeyEvent.KEYCODE_VOLUME_DOWN || key == KeyEvent.KEYCODE_VOLUME_UP))
                    || super.onKeyUp(key, event);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // On each focus gain, the cancel row takes focus and any running banner is stopped and
            // replaced with a fresh one through startAd.
            if (hasFocus) {
                actionBackground.requestFocus();
                if (adManager != null) {
                    adManager.stopRefresh();
                    adManager = null;
                }
                FileDeleteDialog.this.startAd();
            }
        }
    }
}
