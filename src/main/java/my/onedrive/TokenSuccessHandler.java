/*
 * Runs on the UI thread after TokenTask finishes without an exception. It shows the
 * re-authorisation hint and, when a token is present, fills the account field and wires the
 * confirm and cancel buttons.
 */
package my.onedrive;

import my.download.StringIds;

class TokenSuccessHandler implements Runnable {
    final TokenTask tokenTask;

    TokenSuccessHandler(TokenTask tokenTask) {
        this.tokenTask = tokenTask;
    }

    public void run() {
        tokenTask.activity.logView.setText(StringIds.reauth_desc3);
        if (tokenTask.activity.token != null) {
            tokenTask.nameInput.setText(tokenTask.activity.email);

            tokenTask.activity.primaryButton.setOnClickListener(new ConfirmClickListener(this));
            tokenTask.activity.secondaryButton.setText(StringIds.cnl);
            tokenTask.activity.secondaryButton.setOnClickListener(new CancelClickListener(this));
        }
   }
}
