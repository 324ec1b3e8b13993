package my.download;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.a_2;
import com.google.firebase.database.c_2;

import firebaseapp.FirebaseAppHelper;
import firebaseapp.FirebaseAppSetup;

class SyncCompleteListener implements OnCompleteListener {
    final String[] parts;
    final Context context;
    final String key;
    final c_2 handle;
    final Runnable runnable;
    final int index;

    SyncCompleteListener(String[] parts, Context context, String key, c_2 handle, Runnable runnable, int i) {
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
        if (task.isSuccessful()) {
            String s = (String) ((a_2) task.getResult()).d(String.class);
            if ((s != null) && (s.length() > 0)) {
                skip = false;
            }
        }
        if (!skip) {
            MainActivity.remoteAccount = parts[0] + "\t" + parts[1] + "\t" + parts[2] + "\t" + parts[3] + "\tyour-project-id";
            MainActivity.saveRemoteAccount(context);
            if (ActivityTracker.connectRemote(key, handle)) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        } else {
            FirebaseAppHelper app;
            String appId;
            FirebaseAppSetup.FirebaseOptionsBuilder builder = new FirebaseAppSetup.FirebaseOptionsBuilder();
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
            MainActivity.remoteAccount = parts[0] + "\t" + parts[1] + "\t" + parts[2] + "\t" + parts[3] + "\t" + appId;
            MainActivity.saveRemoteAccount(context);
            try {
                app = FirebaseAppHelper.getInstance(appId);
            } catch (IllegalStateException ise) {
                app = FirebaseAppHelper.initialize(context, builder.build(), appId);
            }
            if (ActivityTracker.connectRemote(key, c_2.c(app))) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
    }
}
