package my.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start under Robolectric: MainActivity as the launcher starts it, or, with
 * -Dopen=PATH, the VIEW intent for that file as another app sends it; -Dhome=DIR sets the home
 * folder in the settings. Prints the texts on screen and saves target/screen.png. Run with
 * {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String open = System.getProperty("open");
        String home = System.getProperty("home");
        if (home != null && !home.isEmpty()) {
            // the settings' home folder (homedir), as chosen in the settings screen
            RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit()
                    .putString("homedir", new File(home).getAbsolutePath()).commit();
        }
        // This machine grants the app all-files access, as the user does on a phone.
        StorageTestSupport.grantAllFilesAccess();
        Activity shown;
        if (open == null || open.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shown = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        } else {
            File file = new File(open).getAbsoluteFile();
            String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
            String type = AppUtils.isPlainTextExtension(ext) ? "text/plain"
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(Uri.fromFile(file), type != null ? type : "application/octet-stream");
            // The system picks the entry the manifest declares for this type, as for another app.
            android.content.pm.ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> entry = target != null && target.activityInfo != null
                    ? (Class<? extends Activity>) Class.forName(target.activityInfo.name)
                    : "text/plain".equals(type) ? TextViewLauncher.class : ImageViewLauncher.class;
            System.out.println("VIEW " + view.getData() + " (" + view.getType() + ") -> " + entry.getSimpleName());
            shown = Robolectric.buildActivity(entry, view).setup().get();
            idle(shown);
            // The launcher hands the file to its viewer.
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> viewer = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                shown = Robolectric.buildActivity(viewer, next).setup().get();
            }
        }
        idle(shown);
        System.out.println("== " + shown.getClass().getSimpleName());
        View root = shown.getWindow().getDecorView();
        for (String text : MainScreenTest.texts(root)) System.out.println(text);
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null && next.getComponent() != null)
            System.out.println("-> started " + next.getComponent().getShortClassName());
        saveScreen(root, new File("target/screen.png"));
    }

    /** Lets the main looper and the app's background work run for a while. */
    static void idle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void saveScreen(View root, File png) throws Exception {
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getPath() + " (" + w + "x" + h + ")");
    }
}
