package my.dorvitra;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import my.download.AppUtils;

/**
 * The screen helpers DownloadActivity and its tasks use, by their older names; each hands on to
 * the AppUtils member that does the same.
 */
final class UiHelper {
  private UiHelper() {
  }

  static void initActivity(Activity activity, boolean transparent) {
    AppUtils.applyTheme(activity, transparent);
  }

  static void applyConfiguration(Activity activity) {
    AppUtils.applyLocale(activity);
  }

  /**
   * Mode 0 shows the status bar, 1 hides it, 2 also hides the navigation bar (sticky).
   */
  static void applyWindowSettings(Window window, int fullscreenMode) {
    if (fullscreenMode > 0) {
      window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      if (fullscreenMode == 2) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  static int primaryButtonBackground() {
    return AppUtils.getMainButtonRes();
  }

  static int secondaryButtonBackground() {
    return AppUtils.getMainButtonAltRes();
  }

  static int buttonTextColor() {
    return AppUtils.getDefaultColor();
  }

  static String zipEncoding() {
    return AppUtils.getCharsetForLocale();
  }

  static void showProgress(Activity activity, DialogInterface.OnShowListener listener) {
    AppUtils.showWaitingDialog(activity, listener);
  }

  static void dismissDialog(DialogInterface dialog) {
    AppUtils.dismissQuietly(dialog);
  }

  static void runInBackground(Runnable runnable, Activity activity) {
    AppUtils.runInBackground(runnable, activity);
  }

  static String errorText(Throwable e) {
    return AppUtils.stackTraceToString(e);
  }
}
