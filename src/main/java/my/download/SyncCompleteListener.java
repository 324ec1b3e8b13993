/*
 * Handles the one-time read that ActivityTracker.fetchRemoteInfo starts to choose a database app
 * for an account that has none stored. If the default app's channel already holds a non-empty
 * string, the account keeps the default app; otherwise the bucket passed in as index picks one of
 * three named apps. Either way, the app name is appended to MainActivity.backupAccount as field 4
 * and saved. Then ActivityTracker.connectRemote is called, and runnable runs only if that call
 * succeeds.
 */
package my.download;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

class SyncCompleteListener implements OnCompleteListener {
    final String[] parts;
    final Context context;
    final String key;
    final FirebaseDatabase handle;
    final Runnable runnable;
    final int index;

    SyncCompleteListener(String[] parts, Context context, String key, FirebaseDatabase handle, Runnable runnable, int i) {
        this.parts = parts;
        this.context = context;
        this.key = key;
        this.handle = handle;
        this.runnable = runnable;
        this.index = i;
    }

    @Override
    public void onComplete(Task task) {
        boolean skip = true;
        // A failed read counts the same as an empty channel, so it also leads to a named app.
        if (task.isSuccessful()) {
            String s = ((DataSnapshot) task.getResult()).getValue(String.class);
            if ((s != null) && (s.length() > 0)) {
                skip = false;
            }
        }
        if (!skip) {
            MainActivity.backupAccount = parts[0] + "\t" + parts[1] + "\t" + parts[2] + "\t" + parts[3] + "\tyour-project-id";
            MainActivity.saveSettings(context);
            // handle is the default app's database that the read came from, so it is reused
            // directly.
            if (ActivityTracker.connectRemote(key, handle)) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        } else {
            FirebaseApp app;
            String appId;
            FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
            // index is the account id's character sum modulo 19, at least 4 here: 14 to 18 take
            // the first options, 9 to 13 the second, and 4 to 8 the last, so e.g. bucket 5 takes
            // the last set.
            if (index > 13) {
                appId = "your-project-id-4";
                builder.setProjectId("your-project-id-4").setStorageBucket("your-project-id-4.appspot.com").setDatabaseUrl("https://your-project-id-4-default-rtdb.asia-southeast1.firebasedatabase.app")
                        .setApiKey(NativeStrings.loadStringArray(context)[4])
                        .setApplicationId(NativeStrings.loadStringArray(context)[5]);
            } else if (index > 8) {
                appId = "your-project-id-3";
                builder.setProjectId("your-project-id-3").setStorageBucket("your-project-id-3.appspot.com").setDatabaseUrl("https://your-project-id-3-default-rtdb.asia-southeast1.firebasedatabase.app")
                        .setApiKey(NativeStrings.loadStringArray(context)[2])
                        .setApplicationId(NativeStrings.loadStringArray(context)[3]);
            } else {
                appId = "your-project-id-2";
                builder.setProjectId("your-project-id-2").setStorageBucket("your-project-id-2.appspot.com").setDatabaseUrl("https://your-project-id-2-default-rtdb.asia-southeast1.firebasedatabase.app")
                        .setApiKey(NativeStrings.loadStringArray(context)[0])
                        .setApplicationId(NativeStrings.loadStringArray(context)[1]);
            }
            MainActivity.backupAccount = parts[0] + "\t" + parts[1] + "\t" + parts[2] + "\t" + parts[3] + "\t" + appId;
            MainActivity.saveSettings(context);
            // getInstance throws IllegalStateException until an app with this name exists, so the
            // app is created once and reused after that.
            try {
                app = FirebaseApp.getInstance(appId);
            } catch (IllegalStateException ise) {
                app = FirebaseApp.initializeApp(context, builder.build(), appId);
            }
            if (ActivityTracker.connectRemote(key, FirebaseDatabase.getInstance(app))) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
    }
}
