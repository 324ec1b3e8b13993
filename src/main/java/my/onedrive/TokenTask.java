/*
 * Fetches a Drive OAuth token for the activity's email on a background thread and stores it in the
 * activity. It then posts either the success or the failure handler to the UI thread.
 */
package my.onedrive;

import android.accounts.Account;
import android.widget.EditText;

import com.google.android.gms.auth.GoogleAuthUtil;

class TokenTask implements Runnable {
    final AddGDriveActivity activity;
    final EditText nameInput;

    TokenTask(AddGDriveActivity act, EditText editText) {
        activity = act;
        nameInput = editText;
    }

    public void run() {
        try {
            activity.token = GoogleAuthUtil.getToken(activity.getApplicationContext(),
                    new Account(activity.email, "com.google"), "oauth2:https://www.googleapis.com/auth/drive");
        } catch (Exception ex) {
            activity.runOnUiThread(new AuthFailureReporter(this));
            return;
        } finally {
            // Runs before either UI post, so saving is unblocked whether or not the token request
            // succeeded.
            activity.authInProgress = false;
        }

        activity.runOnUiThread(new TokenSuccessHandler(this));
    }
}
