package my.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import app.storage.StorageFile;

/**
 * What the tests do on screens: start as a fresh process on a phone, type, tick, press, wait;
 * and the storage tests' files and accounts.
 */
final class StorageTestSupport {
    /** A 1x1 PNG image. */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    static final String TEXT = "Hello from the server.\nSecond line.\n";

    private StorageTestSupport() {
    }

    /** docs/readme.txt, pics/dot.png and old.txt (to delete) in root. */
    static File makeFiles(File root) throws IOException {
        new File(root, "docs").mkdirs();
        new File(root, "pics").mkdirs();
        Files.write(new File(root, "docs/readme.txt").toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "pics/dot.png").toPath(), PNG);
        Files.write(new File(root, "old.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        return root;
    }

    /**
     * The main screen asks for all-files access (Environment.isExternalStorageManager) on its
     * start and resumes: the app's uid is known as its package's and the access is granted.
     */
    static void grantAllFilesAccess() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated-0");
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        android.app.AppOpsManager ops = app.getSystemService(android.app.AppOpsManager.class);
        shadowOf(ops).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
    }

    /** The first-run setup and help were done before (as MainScreenTest has them). */
    static void pastFirstRun() {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit()
                .putInt("guide", 0x3000100).commit();
    }

    /**
     * A fresh process on a phone where the user gave the app all-files access and has done the
     * first-run setup: nothing shown yet, empty settings but for the home folder and the guide
     * flags.
     */
    static void freshStart(File home) {
        MainActivity.currentItem = null;
        MainActivity.browser = null;
        MainActivity.dirPositions.clear();
        MainActivity.firstLaunch = false;
        MainActivity.initialized = false;
        MainActivity.multiSelect = false;
        MainActivity.recentFragment = null;
        MainActivity.searchFragment = null;
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().clear()
                .putString("homedir", home.getPath()).commit();
        pastFirstRun();
        grantAllFilesAccess();
    }

    /** The screen that from started next, checked to be of the given class. */
    static Intent nextStarted(Activity from, Class<?> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not started", started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Ends what a test left running, as the end of its process would: the screens it opened and
     * left open are closed (paused, stopped, destroyed), then the main looper runs until the
     * background threads the test started have ended and the app's thread pools hold none of its
     * work, so nothing of it runs into the next test. Fails if that work has not ended in 30 s.
     */
    static final class OwnWork extends org.junit.rules.ExternalResource {
        private final java.util.Set<Thread> before = new java.util.HashSet<>();
        private final java.util.Set<Thread> busyBefore = new java.util.HashSet<>();
        private final List<Activity> opened = new ArrayList<>();
        private final java.util.Set<Activity> started = new java.util.HashSet<>(), resumed = new java.util.HashSet<>();
        private android.app.Application app;
        private final android.app.Application.ActivityLifecycleCallbacks track = new android.app.Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, android.os.Bundle b) { opened.add(a); }
            @Override public void onActivityStarted(Activity a) { started.add(a); }
            @Override public void onActivityResumed(Activity a) { resumed.add(a); }
            @Override public void onActivityPaused(Activity a) { resumed.remove(a); }
            @Override public void onActivityStopped(Activity a) { started.remove(a); }
            @Override public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { opened.remove(a); }
        };

        @Override
        protected void before() {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                before.add(t.getKey());
                if (busyWorker(t.getKey(), t.getValue())) busyBefore.add(t.getKey());
            }
            app = org.robolectric.RuntimeEnvironment.getApplication();
            app.registerActivityLifecycleCallbacks(track);
        }

        @Override
        protected void after() {
            android.app.Instrumentation ins = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
            for (int i = opened.size() - 1; i >= 0; i--) {
                Activity a = opened.get(i);
                if (resumed.contains(a)) ins.callActivityOnPause(a);
                if (started.contains(a)) ins.callActivityOnStop(a);
                if (!a.isDestroyed()) ins.callActivityOnDestroy(a);
            }
            app.unregisterActivityLifecycleCallbacks(track);
            List<String> running = new ArrayList<>();
            for (int i = 0; i < 1500; i++) {
                idle();
                running = running();
                if (running.isEmpty()) break;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
            idle();
            assertTrue("background work still running after the test: " + running, running.isEmpty());
        }

        /** The threads started by the test still running, and the pool threads busy with its work. */
        private List<String> running() {
            List<String> out = new ArrayList<>();
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                Thread th = t.getKey();
                boolean own = !before.contains(th) && th.getName().matches("Thread-\\d+");
                boolean pool = !busyBefore.contains(th) && busyWorker(th, t.getValue());
                if (own || pool) out.add(th.getName() + (t.getValue().length > 0 ? " at " + t.getValue()[0] : ""));
            }
            return out;
        }

        /** A thread of a pool (the app's or AsyncTask's) that is running a task rather than waiting for one. */
        private static boolean busyWorker(Thread t, StackTraceElement[] stack) {
            if (!t.getName().matches("pool-\\d+-thread-\\d+|AsyncTask #\\d+")) return false;
            boolean worker = false;
            for (StackTraceElement e : stack) {
                if (!e.getClassName().equals("java.util.concurrent.ThreadPoolExecutor")) continue;
                if (e.getMethodName().equals("getTask")) return false;
                worker |= e.getMethodName().equals("runWorker");
            }
            return worker;
        }
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void tick(Activity a, int id, boolean on) {
        ((CompoundButton) a.findViewById(id)).setChecked(on);
    }

    static void press(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and background work run until done holds; fails after 10 s. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !holds(done); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    /** A condition that throws (a file being rewritten by background work) does not hold yet. */
    private static boolean holds(Callable<Boolean> done) {
        try {
            return done.call();
        } catch (Exception e) {
            return false;
        }
    }

    /** Lets the main looper and background work run until cond holds or 30 s pass. */
    static boolean waitUntil(BooleanSupplier cond) {
        for (int i = 0; i < 600; i++) {
            idle();
            if (cond.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return cond.getAsBoolean();
    }

    /**
     * In the file list the remote folder is shown in, clicks the row folder and then the row name,
     * and waits for the reader that opens it; checks it is reader and opens the local copy in the
     * remote cache. Goes back up to the folder's parent and returns that copy.
     */
    static File openFromList(MainActivity main, String folder, String name, Class<? extends Activity> reader) {
        MainScreenTest.row(main, folder).performClick();
        assertTrue(folder, waitUntil(() -> MainScreenTest.find(main.getWindow().getDecorView(), name) != null));
        MainScreenTest.row(main, name).performClick();
        Intent[] started = new Intent[1];
        assertTrue(name + " opened", waitUntil(() -> {
            Intent i = shadowOf(main).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().endsWith("ViewActivity")) started[0] = i;
            return started[0] != null;
        }));
        assertEquals(reader.getName(), started[0].getComponent().getClassName());
        File file = new File(String.valueOf(started[0].getExtras().get("file")));
        assertTrue(file.getPath(), file.getPath().startsWith(ArchiveLoader.getBookCacheDir(main).getPath()));
        assertEquals(name, file.getName());
        main.findViewById(ViewIds.goparent).performClick();
        assertTrue(waitUntil(() -> MainScreenTest.find(main.getWindow().getDecorView(), folder) != null));
        return file;
    }

    /** The text file and the image of makeFiles open from the list in the text and image readers. */
    static void openTextAndImage(MainActivity main) throws IOException {
        File text = openFromList(main, "docs", "readme.txt", my.download.TextViewActivity.class);
        assertEquals(TEXT, read(new java.io.FileInputStream(text)));
        File image = openFromList(main, "pics", "dot.png", my.download.ImageViewActivity.class);
        assertNotNull(android.graphics.BitmapFactory.decodeFile(image.getPath()));
    }

    /** Waits for the main screen to show the folder of the account saved as url. */
    static void waitShown(String url) {
        assertTrue(url, waitUntil(() -> MainActivity.currentItem instanceof StorageFile
                && ArchiveLoader.sameAccount(url, ((StorageFile) MainActivity.currentItem).getAbsolutePath())));
    }

    /**
     * Browses the account shown on the main screen: opens the text and the image of makeFiles
     * from the list, then deletes old.txt, which leaves dir, the folder the server keeps it in.
     */
    static void browseOpenDelete(MainActivity main, String url, File dir) throws IOException {
        StorageFile top = ArchiveLoader.getStorageFile(main, url, true);
        openTextAndImage(main);
        assertTrue(child(top, "old.txt").delete());
        assertFalse(new File(dir, "old.txt").exists());
    }

    static StorageFile child(StorageFile dir, String name) {
        for (Object o : dir.listChildren(null)) {
            if (((StorageFile) o).name().equals(name)) return (StorageFile) o;
        }
        throw new AssertionError(name + " not in " + dir.getAbsolutePath());
    }

    static List<String> names(List<?> files) {
        List<String> n = new ArrayList<>();
        for (Object f : files) n.add(((StorageFile) f).name());
        return n;
    }

    static String read(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            i.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
