/*
 * Password prompt for an ArchiveDocument. On entry it shows a progress dialog and checks the
 * password in the background, then opens the file entry with the unlocked document, or with null
 * if unlocking fails. Cancelling closes and releases doc and fallback.
 */
package my.download;

import android.app.Activity;

import java.io.File;

class SaveTask extends PasswordDialog {
  final MainActivity activity;
  final ArchiveDocument doc;
  final File file;
  final String name;
  final boolean flag;
  final int modeA;
  final int modeB;
  final ArchiveDocument fallback;

  /**
   * Runs on the background thread started by onPasswordEntered. Whether the password is cached or
   * removed depends on the cachePassword checkbox, and it is cached only after a successful
   * unlock.
   */
  private void openAfterCheck(ArchiveDocument doc, CharSequence password, boolean cachePassword, File file, String name, boolean flag, int modeA, int modeB) {
    if (doc.unlock(password.toString())) {
      if (cachePassword) {
        // The cached value is the password, a tab, and then the current time in milliseconds.
        PasswordDialog.cachePassword(doc.getUri(), password + "\t" + System.currentTimeMillis());
      } else {
        PasswordDialog.removeCachedPassword(doc.getUri());
      }
      activity.openFileEntry(file, name, flag, modeA, modeB, doc);
      return;
    }

    // A failed unlock stores a tab followed by -1 for this URI instead of a password. The document
    // is closed and released before opening continues without it.
    PasswordDialog.cachePassword(doc.getUri(), "\t-1");
    doc.close();
    doc.release();
    activity.openFileEntry(file, name, flag, modeA, modeB, null);
  }

  @Override
  public void onCancel() {
    // Cancel closes and releases the document and the fallback document.
    if (doc != fallback) {
      // Skipped when doc and fallback are the same object, so one document is not closed and
      // released twice.
      doc.close();
      doc.release();
    }
    if (fallback != null) {
      fallback.close();
      fallback.release();
    }
  }

  @Override
  public void onPasswordEntered(CharSequence password, boolean cachePassword) {
    ProgressDialogs.showPleaseFresh(activity);
    // The unlock check and the file opening run off the UI thread, and the lambda captures the
    // password and the fields.
    AppUtils.runInBackground(() -> openAfterCheck(doc, password, cachePassword, file, name, flag, modeA, modeB), activity);
  }

  SaveTask(MainActivity activity, Activity dialogActivity, String title, CharSequence value, CharSequence message, ArchiveDocument doc, File file, String name, boolean flag, int modeA, int modeB, ArchiveDocument fallback) {
    super(dialogActivity, title, value, message);
    this.activity = activity;
    this.doc = doc;
    this.file = file;
    this.name = name;
    this.flag = flag;
    this.modeA = modeA;
    this.modeB = modeB;
    this.fallback = fallback;
  }
}
