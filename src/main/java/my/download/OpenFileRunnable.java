package my.download;

import app.storage.StorageFile;

import java.io.File;

class OpenFileRunnable implements Runnable {
   final boolean browsing;
   final int depth;
   final MainActivity mainActivity;
   final String mediaType;
   final File source;
   final File targetDir;
   final int fileKind;

   OpenFileRunnable(MainActivity act, File src, File dir, String type, boolean browse, int mode, int kind) {
      this.mainActivity = act;
      this.source = src;
      this.targetDir = dir;
      this.mediaType = type;
      this.browsing = browse;
      this.depth = mode;
      this.fileKind = kind;
   }

   private void lockUi() {
      MainActivity.browser.setSelectionMode(true);
   }

   @Override
   public void run() {
      String extension = AppUtils.getExtension(this.source.getName());
      // A null result means there is no next file to open.
      File preparedFile = this.mainActivity.findAdjacentFile(this.targetDir, extension, this.mediaType, false, this.browsing);
      // Nothing is opened once the activity is finishing or destroyed.
      if (!this.mainActivity.isFinishing() && !this.mainActivity.isDestroyed()) {
         if (preparedFile != null) {
            // With a pending next index and depth below 2, the file opens with the nextopen title.
            if (MainActivity.nextAlgorithm >= 0 && this.depth < 2) {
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
               int kind = this.fileKind;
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
               // Image mode needs browsing, an image page in the archive, and the image media
               // type.
               boolean imageMode = this.browsing && ArchiveLoader.canOpenAsImage(preparedFile, archive, archive.size()) && "image".equals(this.mediaType);
               // The archive is opened here and the view is switched on the UI thread.
               this.mainActivity.runOnUiThread(new OpenFileTask(this, imageMode, preparedFile, archive));
            }
         } else {
            // Any positive depth shows the no-next toast; depth 2 then closes the activity and
            // skips the rest.
            if (this.depth > 0) {
               this.mainActivity.runOnUiThread(new NoNextToast(this));
               if (this.depth == 2) {
                  ProgressDialogs.dismissAll();
                  this.mainActivity.finish();
                  return;
               }

               // Reached only for depth 1.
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
         // While finishing, loggers are dismissed only in browsing mode.
         if (this.browsing) {
            ProgressDialogs.dismissAll();
         }

      }
   }
}
