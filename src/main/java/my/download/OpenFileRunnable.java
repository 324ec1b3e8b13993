package my.download;

import app.storage.StorageFile;

import java.io.File;

class OpenFileRunnable implements Runnable {
   final boolean remote;
   final int mode;
   final MainActivity mainActivity;
   final String mediaType;
   final File source;
   final File currentFile;
   final int autoNext;

   OpenFileRunnable(MainActivity mainActivity, File source, File currentFile, String mediaType, boolean remote, int mode, int autoNext) {
      this.mainActivity = mainActivity;
      this.source = source;
      this.currentFile = currentFile;
      this.mediaType = mediaType;
      this.remote = remote;
      this.mode = mode;
      this.autoNext = autoNext;
   }

   private void lockUi() {
      MainActivity.browser.setSelectionMode(true);
   }

   @Override
   public void run() {
      String extension = AppUtils.getExtension(this.source.getName());
      // A null result means there is no next file to open.
      File preparedFile = this.mainActivity.findAdjacentFile(this.currentFile, extension, this.mediaType, false, this.remote);
      // Nothing is opened once the activity is finishing or destroyed.
      if (!this.mainActivity.isFinishing() && !this.mainActivity.isDestroyed()) {
         if (preparedFile != null) {
            // With a pending next index and mode below 2, the file opens with the nextopen title.
            if (MainActivity.nextAlgorithm >= 0 && this.mode < 2) {
               ProgressDialogs.dismissAll();

               try {
                  this.mainActivity.showQuestion(preparedFile, (File)null, this.mainActivity.getString(R.string.nextopen), true, this.mediaType);
               } catch (NullPointerException ignored) {
               }

               // Set even when the open threw NullPointerException.
               MainActivity.fileOpened = true;
            } else {
               String ext = AppUtils.getExtension(preparedFile.getName());
               boolean isTextExt = AppUtils.isPlainTextExtension(ext);
               int kind = this.autoNext;
               // Pass the auto-next state on only when the next file is of a compatible kind
               if (kind == 2) {
                  // State 2 is passed on only when both files are text-like (text media or plain
                  // text, then plain text or epub) or both are archives.
                  if (("text".equals(this.mediaType) || AppUtils.isPlainTextExtension(extension)) && (isTextExt || "epub".equals(ext)) || AppUtils.isArchiveExtension(extension) && AppUtils.isArchiveExtension(ext)) {
                     this.mainActivity.selectedIndex = 2;
                  }
               } else if (kind == 6) {
                  // Same rule as kind 2, for state 6.
                  if (("text".equals(this.mediaType) || AppUtils.isPlainTextExtension(extension)) && (isTextExt || "epub".equals(ext)) || AppUtils.isArchiveExtension(extension) && AppUtils.isArchiveExtension(ext)) {
                     this.mainActivity.selectedIndex = 6;
                  }
               } else if (kind == 4 && !AppUtils.isPlainTextExtension(extension) && !isTextExt) {
                  this.mainActivity.selectedIndex = 4;
               }

               StorageFile archive = ArchiveLoader.getStorageFile(this.mainActivity, preparedFile.getAbsolutePath(), false);
               // Image mode needs a remote file, an image page in the archive, and the image media
               // type.
               boolean imageMode = this.remote && ArchiveLoader.canOpenAsImage(preparedFile, archive, archive.size()) && "image".equals(this.mediaType);
               // The archive is opened here and the view is switched on the UI thread.
               this.mainActivity.runOnUiThread(new OpenFileTask(this, imageMode, preparedFile, archive));
            }
         } else {
            // Any positive mode shows the no-next toast; mode 2 then closes the activity and
            // skips the rest.
            if (this.mode > 0) {
               this.mainActivity.runOnUiThread(new NoNextToast(this));
               if (this.mode == 2) {
                  ProgressDialogs.dismissAll();
                  this.mainActivity.finish();
                  return;
               }

               // Reached only for mode 1.
               ReaderView.stopTtsEngine();
            }

            if (MainActivity.viewPager.getCurrentItem() == 0 && MainActivity.browser != null) {
               MainActivity.browser.refresh(null);
            } else {
               MainActivity.fileOpened = true;
               ProgressDialogs.dismissAll();
            }

            // The controls are locked only when flag 0x8000000 is clear and flag 0x40000 is set.
            if ((MainActivity.uiFlags & 134217728) == 0 && (MainActivity.uiFlags & 262144) != 0) {
               this.mainActivity.runOnUiThread(() -> {
                  this.lockUi();
               });
            }
         }

      } else {
         // While finishing, loggers are dismissed only for a remote file.
         if (this.remote) {
            ProgressDialogs.dismissAll();
         }

      }
   }
}
