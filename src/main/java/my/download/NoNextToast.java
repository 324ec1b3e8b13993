/*
 * Shows the short no-next toast; OpenFileRunnable posts it to the UI thread when no adjacent file
 * is found and the mode is positive.
 */
package my.download;

import android.widget.Toast;

class NoNextToast implements Runnable {
   final OpenFileRunnable owner;

   NoNextToast(OpenFileRunnable owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      Toast.makeText(this.owner.mainActivity, R.string.nonext, Toast.LENGTH_SHORT).show();
   }
}
