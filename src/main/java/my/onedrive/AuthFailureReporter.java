/*
 * Runs on the UI thread after TokenTask's token request throws, and shows the not-a-Google-account
 * warning in the warning colour.
 */
package my.onedrive;

import my.download.ColorResources;
import my.download.StringIds;

class AuthFailureReporter implements Runnable {
    final TokenTask tokenTask;

    AuthFailureReporter(TokenTask tokenTask) {
        this.tokenTask = tokenTask;
    }

    public void run() {
        tokenTask.activity.logView.setTextColor(tokenTask.activity.getResources().getColor(ColorResources.warn_text));
        tokenTask.activity.logView.setText(StringIds.addnotgdrive);
    }
}
