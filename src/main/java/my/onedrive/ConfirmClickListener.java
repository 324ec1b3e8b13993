/*
 * Primary-button action after re-authorisation. For the public scheme it first checks the typed
 * folder address. It then saves through trySave using the freshly fetched token, and on success
 * returns the URL as the activity result and closes. A failed check or save leaves the screen open
 * with its message in the log.
 */
package my.onedrive;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import my.dorvitra.BrowserUtils;
import my.download.StringIds;

class ConfirmClickListener implements View.OnClickListener {
    final TokenSuccessHandler handler;

    ConfirmClickListener(TokenSuccessHandler handler) {
        this.handler = handler;
    }

    public void onClick(View v) {
        String scheme = handler.tokenTask.activity.getSelectedScheme();
        String fpath = "/";

        if (scheme.equals("gdr3://")) {
            fpath = handler.tokenTask.activity.pubAddrField.getText().toString();
            if (!fpath.startsWith("https://drive.google.com/")) {
                handler.tokenTask.activity.logView.setText(handler.tokenTask.activity.getString(StringIds.isempty2).replace("{0}", handler.tokenTask.activity.getString(StringIds.folderid)));
                return;
            }
        }

        // trySave writes its own message to the log when it returns null.
        String url = handler.tokenTask.activity.trySave(scheme, BrowserUtils.encodeLink(fpath), handler.tokenTask.activity.token);
        if (url == null)
            return;

        Intent result = new Intent();
        result.putExtra("url", url);
        handler.tokenTask.activity.setResult(Activity.RESULT_OK, result);
        handler.tokenTask.activity.finish();
    }
}
