/*
 * Confirmation dialog whose positive button downloads a file into target from one of twelve base
 * URLs, resolved through NativeStrings, with suffix appended. The download runnable is not run
 * here; it is passed with this dialog to FontDownloadShowListener through
 * AppUtils.showWaitingDialog, and WaitForDialogTask later reads hostActivity, onFailure and the
 * runnable from there. The negative button runs onFailure. Inside the runnable, success runs
 * onDone directly, while any failure is posted to the UI thread.
 */
package my.download;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;
import my.dorvitra.BrowserUtils;

public class LoadFileDialog extends MessageDialog
{
    final Activity hostActivity;
    final String suffix;
    final File target;
    final Runnable onDone;
    final Runnable onFailure;

    @Override
    public void onNegative()
    {
        onFailure.run();
    }
    @Override
    public void onPositive()
    {
        Runnable task = new Runnable() {
            public void run() {
                try {
                    // uptimeMillis() % 12 gives 0 to 11 and picks the base. For example, an uptime
                    // of 25 gives 1 and resolveN, while any multiple of 12 gives 0 and falls
                    // through to resolveM.
                    int i = (int) (SystemClock.uptimeMillis() % 12);
                    String url;
                    if (i==1) url = NativeStrings.resolveN(hostActivity);
                    else if (i==2) url = NativeStrings.resolveO(hostActivity);
                    else if (i==3) url = NativeStrings.resolveP(hostActivity);
                    else if (i==4) url = NativeStrings.resolveQ(hostActivity);
                    else if (i==5) url = NativeStrings.resolveR(hostActivity);
                    else if (i==6) url = NativeStrings.resolveS(hostActivity);
                    else if (i==7) url = NativeStrings.resolveT(hostActivity);
                    else if (i==8) url = NativeStrings.resolveU(hostActivity);
                    else if (i==9) url = NativeStrings.resolveV(hostActivity);
                    else if (i==10) url = NativeStrings.resolveW(hostActivity);
                    else if (i==11) url = NativeStrings.resolveX(hostActivity);
                    else url = NativeStrings.resolveM(hostActivity);
                    url += suffix;
                    BrowserUtils.downloadFile(url, target);
                    onDone.run();
                } catch (Exception e) {
                    // Any exception, including one from onDone, posts onFailure and a short
                    // cannot-load toast to hostActivity's UI thread.
                    hostActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            onFailure.run();
                            Toast.makeText(hostActivity, StringIds.cannotload, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };
        AppUtils.showWaitingDialog(hostActivity, new FontDownloadShowListener(this, task));
    }
    /**
     * activity builds the dialog, while hostActivity is used for URL resolution, UI posts and the
     * toast; runnable becomes onDone and errorTask becomes onFailure.
     */
    public LoadFileDialog(Activity activity, CharSequence title, CharSequence message,
        CharSequence buttonLabels, Activity hostActivity, String suffix, File target, Runnable runnable,
        Runnable errorTask) {
        super(activity, title, message, buttonLabels);
        this.hostActivity = hostActivity;
        this.suffix = suffix;
        this.target = target;
        this.onDone = runnable;
        this.onFailure = errorTask;
    }
}
