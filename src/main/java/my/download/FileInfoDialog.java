/*
 * A list dialog whose choice opens the file-list display mode picker. onChosen builds a
 * description that ends with the active mode's label and passes it, with the three mode labels, to
 * DisplayModeOption.
 */
package my.download;

import android.app.Activity;

class FileInfoDialog extends ListDialog {
   final MainActivity mainActivity;

   FileInfoDialog(MainActivity activity, Activity act, String title, String[] items, int pos) {
      super(act, title, items, pos);
      this.mainActivity = activity;
   }

   @Override
   public void onChosen() {
      String showType = this.mainActivity.getString(R.string.filesize_desc) + "\n\n" + this.mainActivity.getString(R.string.currentvalue);
      StringBuilder builder;
      // Append the label of the currently active display mode
      if ((MainActivity.displayFlags & 262144) != 0) {
         builder = new StringBuilder();
         builder.append(showType);
         builder.append(this.mainActivity.getString(R.string.moddate));
         showType = builder.toString();
      } else if ((MainActivity.displayFlags & 131072) != 0) {
         builder = new StringBuilder();
         builder.append(showType);
         builder.append(this.mainActivity.getString(R.string.filesize));
         showType = builder.toString();
      } else {
         builder = new StringBuilder();
         builder.append(showType);
         builder.append(this.mainActivity.getString(R.string.auto2));
         showType = builder.toString();
      }

      (new DisplayModeOption(this, this.mainActivity, this.mainActivity.getString(R.string.filesize2), AppUtils.styleDescription(showType, AppUtils.getAccentColor()), this.mainActivity.getString(R.string.filesize), this.mainActivity.getString(R.string.moddate), this.mainActivity.getString(R.string.auto2), false, true)).updateLayout();
   }
}
