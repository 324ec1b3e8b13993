/*
 * Gathers static helpers shared by the app's screens. They delete files together with their
 * bookmarks, cache folders, archive data and remembered passwords, and they pick theme colors,
 * drawables, styles, locales and charsets from bit fields of MainActivity.themeFlags. They also
 * build styled text from '#', ':' and blank-line markers, show dialogs and run work off the main
 * thread, classify files by extension or MIME type, and control brightness and orientation.
 * Settings are read from and written back to static fields of MainActivity, with
 * MainActivity.saveSettings persisting them, so those fields must be loaded before these helpers
 * run. Several statics (density, vibrator, executor, embossFilter, topInsetDrawable) are filled
 * lazily on first use, without locking.
 */
package my.download;

import my.dorvitra.RecentFiles;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import crypto.StreamCipher;
import encoding.Charsets;
import my.onedrive.ResultCache;
import app.storage.UsbStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import my.dorvitra.BrowserUtils;

public abstract class AppUtils {
    private static final AtomicInteger idCounter = new AtomicInteger(1);
    /**
     * Pool that runInBackground creates on its first call through ArchiveLoader.createExecutor(5,
     * 10, 10) and then reuses for the rest of the process; it stays null until then.
     */
    static ThreadPoolExecutor executor;
    /**
     * Looked up from the system service on the first vibrate call and reused afterwards.
     */
    static Vibrator vibrator;
    /**
     * Density cached by dpToPx. The value 0 means it has not been read yet, so the first call with
     * any Context fills it for the whole process.
     */
    static float density;
    /**
     * Shared by setTextColorByTheme, setTextColorAlt and applyTextTheme. Whichever of them creates
     * it first fixes its ambient value (0.8 or 0.6) for every later call.
     */
    private static EmbossMaskFilter embossFilter;
    /**
     * Layered window background built by the insets listener in applyTheme and cached across
     * activities. It is rebuilt only when the top inset it was made for changes.
     */
    private static LayerDrawable topInsetDrawable;
    /**
     * Shared options that decodeRawBitmap passes to BitmapFactory.decodeStream.
     */
    static BitmapFactory.Options decodeOptions;

    /**
     * Public and mutable. getAppLocale builds its own Locale objects for these languages and does
     * not read these fields.
     */
    public static Locale spanish = Locale.forLanguageTag("es");
    public static Locale turkish = Locale.forLanguageTag("tr");

    static {
        BitmapFactory.Options options = new BitmapFactory.Options();
        decodeOptions = options;
        // RGB_565 stores two bytes per pixel and has no alpha channel. Raw resources decoded
        // through decodeOptions therefore use half the memory of ARGB_8888 but lose any
        // transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * Key code 76 always opens the notice. The other listed codes open it only while
     * keyboardMode is 0. Returns true when the dialog is shown, so the caller can consume the
     * event. messageId is the message string resource.
     */
    static synchronized boolean handleKeyEvent(Activity activity, KeyEvent keyEvent, int messageId) {
        int keyCode = keyEvent.getKeyCode();
        // In keyboardMode 0, the arrow and page keys also open the notice, so they do nothing else
        // until the user confirms it once.
        if (keyCode == KeyEvent.KEYCODE_SLASH || (MainActivity.keyboardMode == 0 && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN))) {

            // The notice has a title, the styled message and one confirm label. Its onPositive
            // sets keyboardMode to 1 and saves it, so after that only the slash key reopens the
            // notice.
            new MessageDialog(activity, activity.getString(StringIds.keyboardinit), AppUtils.toStyledText(activity.getString(messageId)), activity.getString(StringIds.ook), false, false, false, null, false) {
                @Override
                public void onPositive() {
                    MainActivity.keyboardMode = 1;
                    MainActivity.saveSettings(activity);
                }
            }.showDialog();
            return true;
        }
        return false;
    }

    /**
     * Deletes file through StorageHelper2.deleteFiles, which returns a map from each affected file
     * to a success flag. For every entry marked true it then clears per-file state: the two
     * bookmark keys in guelga-pref, the cache folder, ArchiveDocument data, the read state in
     * RecentFiles and any cached password. Returns whether file itself was deleted. An empty map
     * returns false before preferences are touched.
     */
    public static synchronized boolean deleteMarkedFiles(File file, Activity activity) {
        HashMap deleteFiles = new StorageHelper2(activity).deleteFiles(file);
        if (deleteFiles.size() <= 0) {
            return false;
        }
        Boolean bool = (Boolean) deleteFiles.get(file);
        // A missing entry for file counts as not deleted, even when other entries in the map
        // succeeded.
        boolean deleted = bool != null && bool.booleanValue();
        SharedPreferences pref = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        Iterator it = deleteFiles.keySet().iterator();
        while (it.hasNext()) {
            File affected = (File) it.next();
            // Entries mapped to false keep their bookmarks, caches and passwords, so after a
            // partial failure the remaining files still have their state.
            if (((Boolean) deleteFiles.get(affected)).booleanValue()) {
                String absolutePath = affected.getAbsolutePath();
                edit.remove("bm-img-" + absolutePath);
                edit.remove("bm-txt-" + absolutePath);
                deleteCachedFile(affected, activity);
                ArchiveDocument.deleteFileData(affected, activity);
                RecentFiles.removeReadState(affected.getAbsolutePath(), true);
                PasswordDialog.removeCachedPassword(Uri.fromFile(affected));
            }
        }
        // Applied once after the loop. SharedPreferences.apply updates the in-memory values at
        // once, so saveHistory, which reads pref next, already sees the removed keys.
        edit.apply();
        MainActivity.saveHistory(pref, activity);
        return deleted;
    }

    /**
     * Batch form of deleteMarkedFiles. The results of every deleteFiles call are merged into one
     * map keyed by File, so a file reported by two calls keeps the later flag. The returned list
     * holds, in input order, each input file whose entry is true at the time it is checked.
     * Preference cleanup then runs once for every successful entry.
     */
    static synchronized List deleteMarkedFileList(List list, Activity activity) {
        StorageHelper2 storageHelper = new StorageHelper2(activity);
        HashMap deleteFiles = new HashMap<>();
        ArrayList deletedFiles = new ArrayList<>();
        for (File file : (List<File>) list) {
            deleteFiles.putAll(storageHelper.deleteFiles(file));
            Boolean bool = (Boolean) deleteFiles.get(file);
            if (bool != null && bool) {
                deletedFiles.add(file);
            }
        }
        // An empty map means storage reported nothing, so preferences and history are left alone
        // and the empty list is returned.
        if (deleteFiles.size() > 0) {
            SharedPreferences pref = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            for (File file : (Set<File>) deleteFiles.keySet()) {
                if ((Boolean) deleteFiles.get(file)) {
                    String absolutePath = file.getAbsolutePath();
                    edit.remove("bm-img-" + absolutePath);
                    edit.remove("bm-txt-" + absolutePath);
                    deleteCachedFile(file, activity);
                    ArchiveDocument.deleteFileData(file, activity);
                    RecentFiles.removeReadState(file.getAbsolutePath(), true);
                    PasswordDialog.removeCachedPassword(Uri.fromFile(file));
                }
            }
            edit.apply();
            MainActivity.saveHistory(pref, activity);
        }
        return deletedFiles;
    }

    /**
     * Gives a 50 ms vibration unless bit 0x10000 of MainActivity.actionFlags is set.
     */
    public static void vibrate(Context context) {
        if ((MainActivity.actionFlags & 0x10000) != 0) {
            return;
        }
        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(50);
    }

    /**
     * True on every 40th run (run counts 0, 40, 80 and so on) until estimated is set. For example,
     * runCount 80 gives true and 81 gives false.
     */
    public static boolean shouldShowPromo() {
        return !MainActivity.estimated && MainActivity.runCount % 40 == 0;
    }

    /**
     * Shows the non-exiting variant of showRatingDialog when shouldShowPromo allows it, and
     * reports whether it did.
     */
    public static boolean showRatingIfNeeded(Activity activity) {
        boolean show = shouldShowPromo();
        if (show) {
            showRatingDialog(activity, false);
        }
        return show;
    }

    /**
     * Rounds half up by adding 0.5 before truncating. With density 2.75, 10 dp gives 27.5 + 0.5,
     * which truncates to 28 px. Density is read once, so a later density change in the same
     * process does not affect the result.
     */
    public static int dpToPx(Context context, float dp) {
        if (density == 0.0f) {
            density = context.getResources().getDisplayMetrics().density;
        }
        return (int) ((dp * density) + 0.5f);
    }

    /**
     * Reads scaledDensity on every call, so it follows the user's font scale, and truncates
     * instead of rounding. With scaledDensity 3.3, 10 sp gives 33 px.
     */
    public static int spToPx(Context context, float sp) {
        return (int) (context.getResources().getDisplayMetrics().scaledDensity * sp);
    }

    /**
     * Display width in pixels minus marginDp converted by dpToPx and minus extra pixels. The
     * result is negative when the margins are wider than the display.
     */
    public static int getAvailableWidth(Activity activity, int marginDp, int extra) {
        return activity.getWindowManager().getDefaultDisplay().getWidth() - dpToPx(activity, marginDp) - extra;
    }

    /**
     * Cache folders are named by a dot plus the sanitized name, so "/a/b.zip" maps to ".$a$b.zip"
     * under the app cache dir. getCacheDirFor uses the same naming, so a name equal to a file's
     * absolute path gives that file's folder.
     */
    public static File getCacheDirByName(String name, Context context) {
        return new File(context.getCacheDir(), "." + sanitizeFileName(name));
    }

    /**
     * Keyed by the absolute path, so a file reached through a relative path still maps to one
     * folder. deleteCachedFile and isExtracted rely on this key.
     */
    public static File getCacheDirFor(File file, Context context) {
        return new File(context.getCacheDir(), "." + sanitizeFileName(file.getAbsolutePath()));
    }

    /**
     * Creates the per-file cache folder when it is missing and returns a child path inside it. The
     * child file itself is not created, and its name is sanitized so it stays directly inside the
     * folder.
     */
    public static File getCacheChildFile(File file, String fileName, Context context) {
        File parent = getCacheDirFor(file, context);
        if (!parent.exists()) {
            parent.mkdirs();
        }
        return new File(parent, sanitizeFileName(fileName));
    }

    /**
     * Same as getCacheChildFile, except the folder is keyed by an arbitrary name instead of a file
     * path.
     */
    public static File getCacheSubFile(String parentDir, String fileName, Context context) {
        File dir = getCacheDirByName(parentDir, context);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, sanitizeFileName(fileName));
    }

    /**
     * Removes the whole per-file cache folder through deleteRecursively. Returns false when there
     * was no folder or when any entry in it could not be deleted.
     */
    static synchronized boolean deleteCachedFile(File file, Context context) {
        File cacheDirFor = getCacheDirFor(file, context);
        if (cacheDirFor.exists()) {
            return deleteRecursively(cacheDirFor);
        }
        return false;
    }

    /**
     * Rewrites the tab-separated list stored under key through replaceInList and applies the
     * change. A missing key is left untouched.
     */
    static void replacePrefValue(SharedPreferences pref, String key, String oldValue, String newValue) {
        String value = pref.getString(key, null);
        if (value != null) {
            SharedPreferences.Editor edit = pref.edit();
            String[] listValue = value.split("\t");
            String sb = replaceInList(listValue, oldValue, newValue);
            if (sb != null) {
                edit.putString(key, sb);
                edit.apply();
            }
        }
    }

    /**
     * Removes the first occurrence of entry from the tab-separated list under key, without moving
     * the others. When that leaves the list empty, the key itself is removed instead of storing an
     * empty string.
     */
    static void removePrefEntry(SharedPreferences pref, String key, String entry) {
        String value = pref.getString(key, null);
        if (value != null) {
            SharedPreferences.Editor edit = pref.edit();
            String[] listValue = value.split("\t");
            String sb = updateRecentList(listValue, entry, false);
            if (sb == null) {
                edit.remove(key);
            } else {
                edit.putString(key, sb);
            }
            edit.apply();
        }
    }

    /**
     * Runs runnable once after the next global layout pass, then unregisters the listener so later
     * layouts do not repeat it. The runnable runs before the removal, so if it throws, the
     * listener stays registered.
     */
    public static void runOnLayout(final View view, final Runnable runnable) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                runnable.run();
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Queues runnable on the shared pool, creating the pool on the first call.
     */
    public static void runInBackground(Runnable runnable, Activity activity) {
        if (executor == null) {
            executor = ArchiveLoader.createExecutor(5, 10, 10);
        }
        executor.submit(runnable);
    }

    /**
     * Sleeps delayMillis on a new thread, then runs runnable on that same thread, not on the main
     * thread. An interrupted sleep just ends the wait early. An Exception from runnable is shown
     * as a send-error dialog on the UI thread when activity is non-null, and is otherwise dropped.
     */
    public static void runWithDelay(final Runnable runnable, final Activity activity, final int delayMillis) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMillis);
                } catch (Exception unused) {
                }
                try {
                    runnable.run();
                } catch (final Exception e) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showSendErrorDialog(activity, AppUtils.stackTraceToString(e), StringIds.errormail_title);
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * onDone runs on the main thread even when runnable threw, because every path returns 0.
     * execute() queues on AsyncTask's shared default executor.
     */
    public static void runAsyncTask(final Runnable runnable, final Runnable onDone, final Activity activity) {
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... numArr) {
                try {
                    runnable.run();
                    return 0;
                } catch (final Exception e) {
                    // The error dialog is posted to the UI thread because doInBackground runs off
                    // it.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showSendErrorDialog(activity, AppUtils.stackTraceToString(e), StringIds.errormail_title);
                            }
                        });
                        return 0;
                    }
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer num) {
                // onDone must be non-null, since it is called without a check.
                onDone.run();
            }
        }.execute(0);
    }

    /**
     * Builds an untitled dialog from layout layoutId that cannot be cancelled. In fullscreenMode 2, the
     * window flag set in onCreate is cleared right after show(), and the activity's system UI
     * visibility is copied onto the dialog. Keep that order. Dismissing on detach keeps the dialog
     * from outliving its window. A finishing activity, or a show() that throws, means the
     * OnShowListener never runs.
     */
    public static void showDialogLayout(Activity activity, DialogInterface.OnShowListener onShowListener, int layoutId) {
        Dialog dialog = new Dialog(activity, 0) {
            @Override
            public void onCreate(Bundle bundle) {
                super.onCreate(bundle);
                if (MainActivity.fullscreenMode == 2) {
                    // Only in mode 2. The dialog copies the activity's system UI visibility so
                    // that its window hides the same system bars the activity hides.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
                }
            }

            @Override
            public void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                dismiss();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        // Back presses and outside taps do nothing, so the caller has to dismiss the dialog
        // itself, for example from the OnShowListener as showWaitingRunnable does.
        dialog.setCancelable(false);
        if (onShowListener != null) {
            dialog.setOnShowListener(onShowListener);
        }
        if (!activity.isFinishing()) {
            try {
                if (MainActivity.fullscreenMode == 2) {
                    dialog.show();
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    return;
                }
                dialog.show();
            } catch (Throwable unused) {
            }
        }
    }

    /**
     * Shows the LayoutIds.waiting layout through showDialogLayout. The dialog cannot be cancelled,
     * so onShowListener must arrange its dismissal.
     */
    public static void showWaitingDialog(Activity activity, DialogInterface.OnShowListener onShowListener) {
        showDialogLayout(activity, onShowListener, LayoutIds.waiting);
    }

    /**
     * Starts runnable on a new thread only once the waiting dialog is visible, and dismisses the
     * dialog in finally so it closes whether runnable returns or throws. Exceptions are swallowed,
     * so nothing reports them. If the dialog never shows, because the activity is finishing or
     * show failed, runnable never runs.
     */
    public static void showWaitingRunnable(final Activity activity, final Runnable runnable) {
        showWaitingDialog(activity, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            runnable.run();
                        } catch (Exception unused) {
                        } finally {
                            // Called from the worker thread; dismissQuietly swallows any Exception
                            // the dismiss raises.
                            AppUtils.dismissQuietly(dialogInterface);
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Dismiss that accepts null and ignores any Exception thrown by dismiss().
     */
    public static void dismissQuietly(DialogInterface dialogInterface) {
        if (dialogInterface != null) {
            try {
                dialogInterface.dismiss();
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Maps the variant in the low byte of themeFlags to a color. Variants 1 to 6 each have their
     * own value, and every other value, including 0, gets the default. getBookmarkColor uses the
     * same default and the same values for variants 3 to 6, but different values for 1 and 2.
     */
    public static int getDefaultColor() {
        int variant = MainActivity.themeFlags & 0xff;
        if (variant == 1) {
            return -13453595;
        }
        if (variant == 2) {
            return -1745819;
        }
        if (variant == 3) {
            return -1719128;
        }
        if (variant == 4) {
            return -5905179;
        }
        if (variant != 5) {
            return variant != 6 ? -1710619 : -1727031;
        }
        return -1711688;
    }

    /**
     * Combines the display's natural orientation with its rotation. A naturally portrait device is
     * landscape at rotations 1 and 3 (90 and 270 degrees), and a naturally landscape one at 0 and
     * 2.
     */
    public static boolean isCurrentlyLandscape(Activity activity) {
        boolean landscape;
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        boolean naturalLandscape = BrowserUtils.isNaturallyLandscape(defaultDisplay);
        int rotation = defaultDisplay.getRotation();
        if (naturalLandscape) {
            landscape = rotation == 0 || rotation == 2;
        } else {
            landscape = rotation == 1 || rotation == 3;
        }
        return landscape;
    }

    /**
     * Pins the requested orientation to the one currently on screen and returns the ActivityInfo
     * constant it set. For example, a naturally portrait phone at rotation 1 locks LANDSCAPE, and
     * at rotation 2 it locks REVERSE_PORTRAIT. A naturally landscape tablet at rotation 3 locks
     * PORTRAIT.
     */
    public static int lockCurrentOrientation(Activity activity) {
        if (activity != null) {
            Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
            boolean naturalLandscape = BrowserUtils.isNaturallyLandscape(defaultDisplay);
            int rotation = defaultDisplay.getRotation();
            if (!naturalLandscape) {
                switch (rotation) {
                    case 0:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        // Breaks to the final return, which gives the same PORTRAIT value that was
                        // just requested.
                        break;
                    case 1:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    case 2:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    case 3:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            } else {
                switch (rotation) {
                    case 0:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    case 1:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    case 2:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    case 3:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            }
        }
        // Reached for a null activity, for portrait case 0 above, and for any rotation outside 0
        // to 3. The last case leaves the requested orientation unchanged.
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Two-way choice on the 0xff00 byte of themeFlags: mode 256 gets one fixed color and every
     * other mode the other. The variant byte is ignored.
     */
    public static int getDialogColor() {
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return -1052689;
        }
        return -15724528;
    }

    /**
     * Mode 256 returns the value that getDialogColor uses outside that mode, mode 512 returns a
     * fixed color, and every other mode returns the variant color from getDefaultColor.
     */
    public static int getBackgroundColor() {
        int flags = MainActivity.themeFlags;
        if ((0xff00 & flags) == 256) {
            return -15724528;
        }
        return (flags & 0xff00) == 512 ? -14671840 : getDefaultColor();
    }

    /**
     * Light gray in mode 512; otherwise the same as getBackgroundColor.
     */
    public static int getOtherColor() {
        return (MainActivity.themeFlags & 0xff00) == 512 ? Color.LTGRAY : getBackgroundColor();
    }

    /**
     * Accent used by the '#' styling helpers and by showRatingDialog. There is one value for mode
     * 256 and another for every other mode.
     */
    public static int getAccentColor() {
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return -10075904;
        }
        return -11385;
    }

    /**
     * Mode 256 gets the same value that setTextColorByTheme and applyTextTheme use for that mode;
     * every other mode gets white.
     */
    public static int getAccentAltColor() {
        return (MainActivity.themeFlags & 0xff00) == 256 ? -16711423 : Color.WHITE;
    }

    /**
     * Colors the '#' segment with the accent color and no bold; styleHashTagText below is the bold
     * form.
     */
    public static CharSequence styleHashText(String text) {
        return styleHashSegments(text, getAccentColor(), false);
    }

    static CharSequence styleHashTagText(String text) {
        return styleHashSegments(text, getAccentColor(), true);
    }

    /**
     * Removes the '#' marks and colors the text between the first and second '#'; bold also makes it
     * bold. Example: "Tap #here# now" gives "Tap here now" with "here" styled. Text after a third
     * '#' is dropped. With no '#', the plain string is returned.
     */
    public static CharSequence styleHashSegments(String text, int color, boolean bold) {
        String[] split = text.split("#");
        // String.split drops trailing empty strings, so "abc#" yields one piece and is returned
        // unchanged, just like text without any '#'.
        if (split.length <= 1) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(split[0]);
        sb.append(split[1]);
        if (split.length > 2) {
            sb.append(split[2]);
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(sb);
        // The span covers exactly split[1] in the rebuilt string. For "Tap #here# now" it runs
        // from 4 to 8.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(color), split[0].length(), split[0].length() + split[1].length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (bold) {
            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), split[0].length(), split[0].length() + split[1].length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannableStringBuilder;
    }

    /**
     * Passing end 0 and color 0 makes styleDescriptionRange indent and shrink everything after the
     * first blank line, with no tail color.
     */
    public static CharSequence toStyledText(String text) {
        return styleDescriptionRange(text, 0, 0);
    }

    /**
     * Keeps the text up to and including the first blank line as a heading and indents the rest by
     * two spaces, including each later line. The body is then scaled to 0.9 and colored when color
     * is non-zero. Example: "T\n\nab\ncd" becomes "T\n\n  ab\n  cd", with both spans starting at
     * 3, so they include the added spaces. A blank line at index 0, or none at all, returns the
     * text unchanged.
     */
    public static CharSequence styleDescription(String text, int color) {
        int indexOf = text.indexOf("\n\n");
        if (indexOf <= 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        int bodyStart = indexOf + 2;
        sb.append(text.substring(0, bodyStart));
        sb.append("  ");
        sb.append(text.substring(bodyStart).replace("\n", "\n  "));
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(sb);
        spannableStringBuilder.setSpan(new RelativeSizeSpan(0.9f), bodyStart, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (color != 0) {
            spannableStringBuilder.setSpan(new ForegroundColorSpan(color), bodyStart, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannableStringBuilder;
    }

    // Indents the text after the first blank line; text from "end" on gets the given color.
    public static CharSequence styleDescriptionRange(String text, int end, int color) {
        int indexOf = text.indexOf("\n\n");
        if (indexOf <= 0) {
            return text;
        }
        int start = indexOf + 2;
        boolean hasTail = false;
        String head = text.substring(0, start);
        String body;
        String tail;
        // end indexes the original text and must lie between the body start and text.length(), or
        // substring throws. The tail from end keeps its line breaks unindented.
        if (end > 0) {
            body = text.substring(start, end).replace("\n", "\n  ");
            tail = text.substring(end);
            hasTail = true;
        } else {
            body = text.substring(start).replace("\n", "\n  ");
            tail = "";
        }
        int bodyLength = body.length();
        StringBuilder sb = new StringBuilder();
        sb.append(head);
        sb.append("  ");
        sb.append(body);
        if (tail.length() > 0) {
            sb.append(tail);
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(sb);
        // The size span begins after the two added spaces, whereas in styleDescription it includes
        // them.
        spannableStringBuilder.setSpan(new RelativeSizeSpan(0.9f), head.length() + 2, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (hasTail && color != 0) {
            // The tail starts after the head, the two spaces and the indented body. That body is
            // longer than the original slice by two characters for each newline inside it.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(color), head.length() + 2 + bodyLength, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannableStringBuilder;
    }

    /**
     * Everything after the first newline is italic, scaled to 0.9, and drawn in color's RGB with a
     * fixed alpha. Text with no newline, or with the newline at index 0, is returned unchanged.
     */
    public static CharSequence styleFirstLine(String text, int color) {
        int indexOf = text.indexOf("\n");
        if (indexOf <= 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(text);
        int bodyStart = indexOf + 1;
        int length = text.length();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(sb);
        spannableStringBuilder.setSpan(new ForegroundColorSpan((color & 16777215) | -1342177280), bodyStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), bodyStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new RelativeSizeSpan(0.9f), bodyStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * styleColonTextWithSize with the second part drawn at 0.7 of the normal size.
     */
    static CharSequence styleColonText(String text, int color) {
        return styleColonTextWithSize(text, color, 0.7f);
    }

    /**
     * The first ':' is removed and the second part is colored and scaled by scale. Example: "Size: 12"
     * gives "Size 12" with " 12" styled. Text after a second ':' is dropped.
     */
    static CharSequence styleColonTextWithSize(String text, int color, float scale) {
        String[] split = text.split(":");
        // split drops trailing empty pieces, so "Size:" is returned unchanged, like text without a
        // colon.
        if (split.length <= 1) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(split[0]);
        sb.append(split[1]);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(sb);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(color), split[0].length(), split[0].length() + split[1].length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new RelativeSizeSpan(scale), split[0].length(), split[0].length() + split[1].length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    public static CharSequence italicText(String text) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * Like styleHashSegments with the accent color, but handles two marked segments. "a#b#c#d#e"
     * becomes "abcde" with "b" and "d" colored. With three pieces only the first segment is
     * colored. With four pieces, "a#b#c#d" gives "abc", and text after a fifth '#' is dropped.
     */
    static CharSequence styleSubtitle(String text) {
        String[] split = text.split("#");
        if (split.length <= 1) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(split[0]);
        sb.append(split[1]);
        if (split.length > 2) {
            sb.append(split[2]);
        }
        if (split.length > 4) {
            sb.append(split[3]);
            sb.append(split[4]);
        }
        int accentColor = getAccentColor();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(sb);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(accentColor), split[0].length(), split[0].length() + split[1].length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (split.length > 4) {
            spannableStringBuilder.setSpan(new ForegroundColorSpan(accentColor), split[0].length() + split[1].length() + split[2].length(), split[0].length() + split[1].length() + split[2].length() + split[3].length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannableStringBuilder;
    }

    static CharSequence scaleText(String text, float scale) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        spannableStringBuilder.setSpan(new RelativeSizeSpan(scale), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * Colors from start to the end of text; start must lie between 0 and text.length(), or setSpan
     * throws.
     */
    static CharSequence colorizeText(String text, int start, int color) {
        StringBuilder sb = new StringBuilder();
        sb.append(text);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(sb);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * Same result as colorizeText, built directly from text.
     */
    public static CharSequence colorizeSuffix(String text, int start, int color) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * Splits at the first newline. Text without one gives index -1, which setSpan rejects with an
     * exception, so the text must contain '\n'.
     */
    public static CharSequence styleTwoPart(String text, float firstScale, float restScale, int color) {
        return styleSplitText(text, text.indexOf('\n'), firstScale, restScale, color);
    }

    /**
     * Scales the range before split by firstScale and the range from split on by restScale, then
     * colors the second part with color's RGB and an adjusted alpha.
     */
    public static CharSequence styleSplitText(String text, int split, float firstScale, float restScale, int color) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        spannableStringBuilder.setSpan(new RelativeSizeSpan(firstScale), 0, split, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new RelativeSizeSpan(restScale), split, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        int alpha = color & ~0xffffff;
        // Fully opaque and fully transparent inputs both get the fixed alpha. Any other alpha
        // becomes the smaller of itself and the fixed value, compared as signed ints.
        int limitedAlpha = alpha != 0 && alpha != -16777216 ? Math.min(alpha, -1090519040) : -1090519040;
        // OR-ing 0xffffff into the chosen alpha and then AND-ing with color keeps color's RGB. The
        // alpha keeps only the bits set in both the chosen value and color.
        spannableStringBuilder.setSpan(new ForegroundColorSpan((0xffffff | limitedAlpha) & color), split, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * Appending into a SpannableStringBuilder keeps each part's spans. Only third is checked for
     * null.
     */
    static CharSequence concatSequences(CharSequence first, CharSequence second, CharSequence third) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(first);
        spannableStringBuilder.append(second);
        if (third != null) {
            spannableStringBuilder.append(third);
        }
        return spannableStringBuilder;
    }

    /**
     * Only acts when the two HSV values differ by less than 0.05. It then moves color's value 0.2
     * away from background: down when background is brighter than 0.5, otherwise up. Example: background at 0.9 and color at
     * 0.88 gives color at 0.68. Given that closeness, the result stays within 0 to 1.
     */
    static int adjustContrastColor(int background, int color) {
        float[] backgroundHsv = new float[3];
        float[] colorHsv = new float[3];
        Color.colorToHSV(background, backgroundHsv);
        Color.colorToHSV(color, colorHsv);
        if (Math.abs(backgroundHsv[2] - colorHsv[2]) * 100.0f < 5.0f) {
            if (backgroundHsv[2] > 0.5f) {
                colorHsv[2] = colorHsv[2] - 0.2f;
            } else {
                colorHsv[2] = colorHsv[2] + 0.2f;
            }
            // HSVToColor builds an opaque color, so any alpha in the original color is dropped
            // once it is adjusted.
            color = Color.HSVToColor(colorHsv);
        }
        return color;
    }

    /**
     * Shifts the HSV value by 0.4 and keeps hue and saturation. Values above 0.4 drop by 0.4 and
     * the others rise by 0.4, so 0.9 gives 0.5 and 0.3 gives 0.7, and the result stays within 0 to
     * 1.
     */
    static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[2] > 0.4f) {
            hsv[2] = hsv[2] - 0.4f;
        } else {
            hsv[2] = hsv[2] + 0.4f;
        }
        return Color.HSVToColor(hsv);
    }

    /**
     * Builds a pressed/normal selector from the current theme's triangle backgrounds. Mode 256
     * uses its two drawable resources. Otherwise the variant byte picks a bitmap pair from
     * ResourceBitmaps, with grey as the fallback. Mode 512 is not tested here, so it follows the
     * variant.
     */
    public static Drawable createStateDrawable(Resources resources) {
        int flags = MainActivity.themeFlags;
        if ((flags & 0xff00) == 256) {
            return createPressedStateDrawable(resources.getDrawable(DrawableIds.trianglebg_white), resources.getDrawable(DrawableIds.trianglebg_white_press));
        }
        switch (flags & 0xff) {
            case 1:
                return createPressedStateDrawable(new BitmapDrawable(resources, ResourceBitmaps.getTriangleBlueBg(resources)), new BitmapDrawable(resources, ResourceBitmaps.getTriangleBluePressed(resources)));
            case 2:
                return createPressedStateDrawable(new BitmapDrawable(resources, ResourceBitmaps.getTrianglePinkBg(resources)), new BitmapDrawable(resources, ResourceBitmaps.getTrianglePinkPressed(resources)));
            case 3:
                return createPressedStateDrawable(new BitmapDrawable(resources, ResourceBitmaps.getTriangleEsprBg(resources)), new BitmapDrawable(resources, ResourceBitmaps.getTriangleEsprPressed(resources)));
            case 4:
                return createPressedStateDrawable(new BitmapDrawable(resources, ResourceBitmaps.getTriangleMintBg(resources)), new BitmapDrawable(resources, ResourceBitmaps.getTriangleMintPressed(resources)));
            case 5:
                return createPressedStateDrawable(new BitmapDrawable(resources, ResourceBitmaps.getTriangleKarkiBg(resources)), new BitmapDrawable(resources, ResourceBitmaps.getTriangleKarkiPressed(resources)));
            case 6:
                return createPressedStateDrawable(new BitmapDrawable(resources, ResourceBitmaps.getTriangleCandyBg(resources)), new BitmapDrawable(resources, ResourceBitmaps.getTriangleCandyPressed(resources)));
            default:
                return createPressedStateDrawable(new BitmapDrawable(resources, ResourceBitmaps.getTriangleGreyBg(resources)), new BitmapDrawable(resources, ResourceBitmaps.getTriangleGreyPressed(resources)));
        }
    }

    /**
     * Same selector, but the normal state is a fully transparent ColorDrawable, so the themed
     * triangle appears only while pressed.
     */
    public static Drawable createColorStateDrawable(Resources resources) {
        int flags = MainActivity.themeFlags;
        if ((flags & 0xff00) == 256) {
            return createPressedStateDrawable(new ColorDrawable(0), resources.getDrawable(DrawableIds.trianglebg_white_press));
        }
        switch (flags & 0xff) {
            case 1:
                return createPressedStateDrawable(new ColorDrawable(0), new BitmapDrawable(resources, ResourceBitmaps.getTriangleBluePressed(resources)));
            case 2:
                return createPressedStateDrawable(new ColorDrawable(0), new BitmapDrawable(resources, ResourceBitmaps.getTrianglePinkPressed(resources)));
            case 3:
                return createPressedStateDrawable(new ColorDrawable(0), new BitmapDrawable(resources, ResourceBitmaps.getTriangleEsprPressed(resources)));
            case 4:
                return createPressedStateDrawable(new ColorDrawable(0), new BitmapDrawable(resources, ResourceBitmaps.getTriangleMintPressed(resources)));
            case 5:
                return createPressedStateDrawable(new ColorDrawable(0), new BitmapDrawable(resources, ResourceBitmaps.getTriangleKarkiPressed(resources)));
            case 6:
                return createPressedStateDrawable(new ColorDrawable(0), new BitmapDrawable(resources, ResourceBitmaps.getTriangleCandyPressed(resources)));
            default:
                return createPressedStateDrawable(new ColorDrawable(0), new BitmapDrawable(resources, ResourceBitmaps.getTriangleGreyPressed(resources)));
        }
    }

    /**
     * Transparent normal state, with a pressed bitmap passed through ResourceBitmaps.flipBitmap.
     * The bitmap comes from the partner variant (1 and 2, 3 and 5, 4 and 6 swap), the same pairing
     * seen in getAltColor. Mode 256 flips its own pressed resource, decoded fresh on each call.
     */
    public static Drawable createColorDrawableState(Resources resources) {
        int flags = MainActivity.themeFlags;
        if ((flags & 0xff00) == 256) {
            return createPressedStateDrawable(new ColorDrawable(0), new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(BitmapFactory.decodeResource(resources, DrawableIds.trianglebg_white_press), true, false)));
        }
        switch (flags & 0xff) {
            case 1:
                return createPressedStateDrawable(new ColorDrawable(0), new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTrianglePinkPressed(resources), true, false)));
            case 2:
                return createPressedStateDrawable(new ColorDrawable(0), new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleBluePressed(resources), true, false)));
            case 3:
                return createPressedStateDrawable(new ColorDrawable(0), new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleKarkiPressed(resources), true, false)));
            case 4:
                return createPressedStateDrawable(new ColorDrawable(0), new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleCandyPressed(resources), true, false)));
            case 5:
                return createPressedStateDrawable(new ColorDrawable(0), new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleEsprPressed(resources), true, false)));
            case 6:
                return createPressedStateDrawable(new ColorDrawable(0), new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleMintPressed(resources), true, false)));
            default:
                return createPressedStateDrawable(new ColorDrawable(0), new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleGreyPressed(resources), true, false)));
        }
    }

    /**
     * Like createStateDrawable, but both states come from the partner variant's bitmaps after
     * flipBitmap. Mode 256 decodes and flips its two resources on every call.
     */
    public static Drawable createBorderedStateDrawable(Resources resources) {
        BitmapDrawable bitmapDrawable;
        BitmapDrawable bitmapDrawable2;
        int flags = MainActivity.themeFlags;
        if ((flags & 0xff00) == 256) {
            bitmapDrawable = new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(BitmapFactory.decodeResource(resources, DrawableIds.trianglebg_white), true, false));
            bitmapDrawable2 = new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(BitmapFactory.decodeResource(resources, DrawableIds.trianglebg_white_press), true, false));
        } else {
            switch (flags & 0xff) {
                case 1:
                    bitmapDrawable = new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTrianglePinkBg(resources), true, false));
                    bitmapDrawable2 = new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTrianglePinkPressed(resources), true, false));
                    break;
                case 2:
                    bitmapDrawable = new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleBlueBg(resources), true, false));
                    bitmapDrawable2 = new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleBluePressed(resources), true, false));
                    break;
                case 3:
                    bitmapDrawable = new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleKarkiBg(resources), true, false));
                    bitmapDrawable2 = new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleKarkiPressed(resources), true, false));
                    break;
                case 4:
                    bitmapDrawable = new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleCandyBg(resources), true, false));
                    bitmapDrawable2 = new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleCandyPressed(resources), true, false));
                    break;
                case 5:
                    bitmapDrawable = new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleEsprBg(resources), true, false));
                    bitmapDrawable2 = new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleEsprPressed(resources), true, false));
                    break;
                case 6:
                    bitmapDrawable = new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleMintBg(resources), true, false));
                    bitmapDrawable2 = new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleMintPressed(resources), true, false));
                    break;
                default:
                    bitmapDrawable = new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleGreyBg(resources), true, false));
                    bitmapDrawable2 = new BitmapDrawable(resources, ResourceBitmaps.flipBitmap(ResourceBitmaps.getTriangleGreyPressed(resources), true, false));
                    break;
            }
        }
        return createPressedStateDrawable(bitmapDrawable, bitmapDrawable2);
    }

    /**
     * Order matters. StateListDrawable uses the first state set that matches, and the empty set
     * matches every state, so the pressed entry must be added first.
     */
    public static StateListDrawable createPressedStateDrawable(Drawable normal, Drawable pressed) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        stateListDrawable.addState(new int[0], normal);
        return stateListDrawable;
    }

    /**
     * Two rectangles with a 2 dp stroke and the same fill that differ only in stroke color. The
     * checked entry goes before the catch-all entry for the same first-match reason as in
     * createPressedStateDrawable.
     */
    public static StateListDrawable createCheckedBorderDrawable(Context context, int normalStroke, int checkedStroke, int fillColor) {
        int strokeWidth = dpToPx(context, 2.0f);
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setStroke(strokeWidth, normalStroke);
        normal.setColor(fillColor);
        GradientDrawable checked = new GradientDrawable();
        checked.setShape(GradientDrawable.RECTANGLE);
        checked.setStroke(strokeWidth, checkedStroke);
        checked.setColor(fillColor);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, checked);
        stateListDrawable.addState(new int[0], normal);
        return stateListDrawable;
    }

    /**
     * Mode 256 swaps the roles: the tinted copy is the normal state and the untouched bitmap shows
     * on press. Other modes tint only on press. The tint color is the same in both cases.
     */
    public static Drawable createBitmapStateDrawable(Resources resources, Bitmap bitmap) {
        BitmapDrawable normal;
        BitmapDrawable pressed;
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            normal = new BitmapDrawable(resources, ResourceBitmaps.createTintedCopy(-12566464, bitmap));
            pressed = new BitmapDrawable(resources, bitmap);
        } else {
            normal = new BitmapDrawable(resources, bitmap);
            pressed = new BitmapDrawable(resources, ResourceBitmaps.createTintedCopy(-12566464, bitmap));
        }
        return createPressedStateDrawable(normal, pressed);
    }

    /**
     * Decodes a raw resource with the shared RGB_565 options and always closes the stream. Returns
     * null when BitmapFactory cannot decode the data.
     */
    static Bitmap decodeRawBitmap(Resources resources, int id) {
        InputStream stream = resources.openRawResource(id);
        try {
            return BitmapFactory.decodeStream(stream, null, decodeOptions);
        } finally {
            try {
                stream.close();
            } catch (IOException unused) {
            }
        }
    }

    /**
     * Without followSystem, percent is a percent: 50 gives 0.5, and 0 gives 0.004 rather than 0. With followSystem, -1 hands
     * control back to the system, and the system level is returned as a percent.
     */
    public static int setWindowBrightnessLevel(Window window, int percent, boolean followSystem) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (!followSystem) {
            attributes.screenBrightness = Math.max(0.004f, percent / 100.0f);
            window.setAttributes(attributes);
            return percent;
        }
        attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(attributes);
        // getScreenBrightnessLevel maps the system setting onto 0.004 to 1, so a setting of 255
        // returns 100 and 128 returns 48.
        return (int) (getScreenBrightnessLevel(window.getContext()) * 100.0f);
    }

    /**
     * Unpacks a stored setting: the low byte is the percent, and bit 256 selects following the
     * system. For example, 306 means follow the system, and its percent of 50 is ignored.
     */
    public static int applyWindowBrightness(Window window, int packed) {
        return setWindowBrightnessLevel(window, packed & 255, (packed & 256) != 0);
    }

    /**
     * Dims the window. A system level below 0.2 is used as is. Otherwise the target is 70% of the
     * window's own override when one is set, or the low byte of MainActivity.lastTab times 0.007
     * when none is, but never below 0.2. Example: an override of 0.8 gives 0.56; with no override
     * and a low byte of 50, the result is max(0.35, 0.2) = 0.35.
     */
    public static void setMinimumBrightness(Window window) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        float screenBrightnessLevel = getScreenBrightnessLevel(window.getContext());
        if (!(screenBrightnessLevel < 0.2f)) {
            float windowLevel = attributes.screenBrightness;
            // An unset override is BRIGHTNESS_OVERRIDE_NONE, which is negative, so the test for a
            // positive value tells whether the window has its own level.
            screenBrightnessLevel = Math.max(windowLevel > 0.0f ? windowLevel * 0.7f : (MainActivity.lastTab & 255) * 7 / 1000.0f, 0.2f);
        }
        attributes.screenBrightness = screenBrightnessLevel;
        window.setAttributes(attributes);
    }

    /**
     * Reads the system brightness setting and treats values at or below 10 as the bottom. The
     * range 10 to 255 maps linearly onto 0 to 1, with a floor of 0.004. Example: 132 gives 122 /
     * 245, about 0.498. A missing setting also gives 0.004.
     */
    static float getScreenBrightnessLevel(Context context) {
        try {
            return Math.max(0.004f, ((float) (Math.max(10, Settings.System.getInt(context.getContentResolver(), "screen_brightness")) - 10)) / 245.0f);
        } catch (Settings.SettingNotFoundException unused) {
            return 0.004f;
        }
    }

    /**
     * ASCII digits only: '/' comes just before '0' and ':' just after '9'.
     */
    public static final boolean isDigitChar(char c) {
        return c > '/' && c < ':';
    }

    /**
     * Mode 256 returns a fixed color. Otherwise the variant byte picks one of the mytrans color
     * resources, with grey for variants outside 1 to 6.
     */
    public static int getTransparentColor(Resources resources) {
        int colorId;
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return -1052689;
        }
        int variant = MainActivity.themeFlags & 255;
        if (variant == 1) {
            colorId = ColorResources.mytransblue;
        } else if (variant == 2) {
            colorId = ColorResources.mytranspink;
        } else if (variant == 3) {
            colorId = ColorResources.mytransespr;
        } else if (variant == 4) {
            colorId = ColorResources.mytransmint;
        } else if (variant == 5) {
            colorId = ColorResources.mytranskarki;
        } else if (variant != 6) {
            colorId = ColorResources.mytransgrey;
        } else {
            colorId = ColorResources.mytranscandy;
        }
        return resources.getColor(colorId);
    }

    /**
     * Same lookup, but each variant gets its partner's resource (1 and 2, 3 and 5, 4 and 6 swap).
     */
    public static int getTransparentPinkColor(Resources resources) {
        int colorId;
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return -1052689;
        }
        int variant = MainActivity.themeFlags & 255;
        if (variant == 1) {
            colorId = ColorResources.mytranspink;
        } else if (variant == 2) {
            colorId = ColorResources.mytransblue;
        } else if (variant == 3) {
            colorId = ColorResources.mytranskarki;
        } else if (variant == 4) {
            colorId = ColorResources.mytranscandy;
        } else if (variant == 5) {
            colorId = ColorResources.mytransespr;
        } else if (variant != 6) {
            colorId = ColorResources.mytransgrey;
        } else {
            colorId = ColorResources.mytransmint;
        }
        return resources.getColor(colorId);
    }

    /**
     * Takes the variant as an argument. Each variant's value equals getBookmarkColor of its
     * partner: getAltColor(1) equals getBookmarkColor(2), and 3 pairs with 5 and 4 with 6. The
     * default is shared.
     */
    public static int getAltColor(int variant) {
        switch (variant) {
            case 1:
                return -1739910;
            case 2:
                return -9194267;
            case 3:
                return -1711688;
            case 4:
                return -1727031;
            case 5:
                return -1719128;
            case 6:
                return -5905179;
            default:
                return -1710619;
        }
    }

    /**
     * Modes 256 and 512 each use one fixed drawable whatever the variant. Other modes pick by
     * variant with q_light as the fallback, and variant 5 maps to q_orange.
     */
    public static int getMainButtonRes() {
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return DrawableIds.mainbutton;
        }
        if ((MainActivity.themeFlags & 0xff00) == 512) {
            return DrawableIds.q_grey4;
        }
        switch (MainActivity.themeFlags & 0xff) {
            case 1:
                return DrawableIds.q_blue;
            case 2:
                return DrawableIds.q_pink;
            case 3:
                return DrawableIds.q_espr;
            case 4:
                return DrawableIds.q_mint;
            case 5:
                return DrawableIds.q_orange;
            case 6:
                return DrawableIds.q_candy;
            default:
                return DrawableIds.q_light;
        }
    }

    /**
     * Partner-variant form of getMainButtonRes: 1 and 2, 3 and 5, and 4 and 6 exchange drawables.
     * Modes 256 and 512 are unchanged.
     */
    public static int getMainButtonAltRes() {
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return DrawableIds.mainbutton;
        }
        if ((MainActivity.themeFlags & 0xff00) == 512) {
            return DrawableIds.q_grey4;
        }
        switch (MainActivity.themeFlags & 0xff) {
            case 1:
                return DrawableIds.q_pink;
            case 2:
                return DrawableIds.q_blue;
            case 3:
                return DrawableIds.q_orange;
            case 4:
                return DrawableIds.q_candy;
            case 5:
                return DrawableIds.q_espr;
            case 6:
                return DrawableIds.q_mint;
            default:
                return DrawableIds.q_light;
        }
    }

    /**
     * Unlike getMainButtonRes, mode 512 is not special-cased here, so it follows the variant like
     * any mode other than 256.
     */
    public static int getListSelector() {
        int flags = MainActivity.themeFlags;
        if ((0xff00 & flags) == 256) {
            return DrawableIds.list_selector_white2;
        }
        switch (flags & 0xff) {
            case 1:
                return DrawableIds.list_selector_blue;
            case 2:
                return DrawableIds.list_selector_pink;
            case 3:
                return DrawableIds.list_selector_espr;
            case 4:
                return DrawableIds.list_selector_mint;
            case 5:
                return DrawableIds.list_selector_karky;
            case 6:
                return DrawableIds.list_selector_candy;
            default:
                return DrawableIds.list_selector_grey;
        }
    }

    /**
     * Same pattern as getListSelector, with the dialog selector drawables.
     */
    public static int getDialogListSelector() {
        int flags = MainActivity.themeFlags;
        if ((0xff00 & flags) == 256) {
            return DrawableIds.dialog_list_selector_w;
        }
        switch (flags & 0xff) {
            case 1:
                return DrawableIds.dialog_list_selector_blue;
            case 2:
                return DrawableIds.dialog_list_selector_pink;
            case 3:
                return DrawableIds.dialog_list_selector_espr;
            case 4:
                return DrawableIds.dialog_list_selector_mint;
            case 5:
                return DrawableIds.dialog_list_selector_karki;
            case 6:
                return DrawableIds.dialog_list_selector_candy;
            default:
                return DrawableIds.dialog_list_selector_grey;
        }
    }

    /**
     * Takes the variant as an argument instead of reading themeFlags. setTextColorAlt uses it as
     * the text color in mode 512.
     */
    public static int getBookmarkColor(int variant) {
        if (variant == 1) {
            return -9194267;
        }
        if (variant == 2) {
            return -1739910;
        }
        if (variant == 3) {
            return -1719128;
        }
        if (variant == 4) {
            return -5905179;
        }
        if (variant != 5) {
            return variant != 6 ? -1710619 : -1727031;
        }
        return -1711688;
    }

    /**
     * readStatus picks the color set (1, 2, 3, or the default), and mode == 1 picks the "_e" icons.
     */
    public static int getBookmarkIcon(int readStatus, int mode) {
        // Mode 256 uses the white icon set; every other mode, including 512, uses the plain set.
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            if (mode == 1) {
                if (readStatus == 1) {
                    return DrawableIds.bookmarkwhite_r_e;
                }
                if (readStatus == 2) {
                    return DrawableIds.bookmarkwhite_g_e;
                }
                return readStatus == 3 ? DrawableIds.bookmarkwhite_b_e : DrawableIds.bookmark2white_e;
            } else if (readStatus == 1) {
                return DrawableIds.bookmarkwhite_r;
            } else {
                if (readStatus == 2) {
                    return DrawableIds.bookmarkwhite_g;
                }
                return readStatus == 3 ? DrawableIds.bookmarkwhite_b : DrawableIds.bookmark2white;
            }
        } else if (mode == 1) {
            if (readStatus == 1) {
                return DrawableIds.bookmark_r_e;
            }
            if (readStatus == 2) {
                return DrawableIds.bookmark_g_e;
            }
            return readStatus == 3 ? DrawableIds.bookmark_b_e : DrawableIds.bookmark2_e;
        } else if (readStatus == 1) {
            return DrawableIds.bookmark_r;
        } else {
            if (readStatus == 2) {
                return DrawableIds.bookmark_g;
            }
            return readStatus == 3 ? DrawableIds.bookmark_b : DrawableIds.bookmark2;
        }
    }

    /**
     * Extensions are compared as given, so callers pass them lower-cased and without the dot, as
     * getExtension returns them.
     */
    public static boolean isSupportedExtension(String ext) {
        return isArchiveExtension(ext) || isImageExtension(ext);
    }

    public static boolean isArchiveExtension(String ext) {
        return "zip".equals(ext) || "cbz".equals(ext) || "rar".equals(ext) || "cbr".equals(ext) || "7z".equals(ext) || "cb7".equals(ext) || "alz".equals(ext) || "egg".equals(ext);
    }

    /**
     * heic and avifs count only above API level 27, while avif counts on every level.
     */
    public static boolean isImageExtension(String ext) {
        return "gif".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext) || "jpe".equals(ext) || "png".equals(ext) || "bmp".equals(ext) || "webp".equals(ext) || "tif".equals(ext) || "tiff".equals(ext) || "avif".equals(ext) || (Build.VERSION.SDK_INT > 27 && ("heic".equals(ext) || "avifs".equals(ext)));
    }

    public static boolean isDocumentOrArchive(String ext) {
        return isArchiveExtension(ext) || "pdf".equals(ext);
    }

    /**
     * Union of plain text, images, pdf, epub, archives and the mobi/azw family. Office formats are
     * not included.
     */
    public static boolean isReadableType(String ext) {
        return isPlainTextExtension(ext) || isImageExtension(ext) || "pdf".equals(ext) || "epub".equals(ext) || isArchiveExtension(ext) || isKindleExtension(ext);
    }

    public static boolean isPlainTextExtension(String ext) {
        return "txt".equals(ext) || "met".equals(ext) || "csv".equals(ext) || "smi".equals(ext) || "srt".equals(ext) || "sub".equals(ext);
    }

    public static boolean isKindleExtension(String ext) {
        return "mobi".equals(ext) || "prc".equals(ext) || "azw".equals(ext) || "azw3".equals(ext) || "kf8".equals(ext);
    }

    /**
     * This test and the two below call ext.equals, so ext must be non-null. The other extension
     * tests accept null and return false.
     */
    public static boolean isWordExtension(String ext) {
        return ext.equals("docx") || ext.equals("doc") || ext.equals("dotx") || ext.equals("rtf") || ext.equals("odt");
    }

    public static boolean isSpreadsheetExtension(String ext) {
        return ext.equals("xlsx") || ext.equals("xls") || ext.equals("xlsm") || ext.equals("ods");
    }

    public static boolean isPresentationExtension(String ext) {
        return ext.equals("pptx") || ext.equals("ppt") || ext.equals("ppsx") || ext.equals("pps") || ext.equals("odp");
    }

    public static boolean isOfficeExtension(String ext) {
        return isWordExtension(ext) || isSpreadsheetExtension(ext) || isPresentationExtension(ext);
    }

    public static boolean isImagePath(String path) {
        return isImageExtension(getExtension(path));
    }

    /**
     * Matches a fixed list of exact types, plus any type whose major part is alz or egg. null
     * gives false.
     */
    public static boolean isArchiveMime(String mime) {
        return "application/zip".equals(mime) || "application/rar".equals(mime) || "application/x-zip".equals(mime) || "application/x-rar-compressed".equals(mime) || "application/x-7z-compressed".equals(mime) || "application/x-zip-compressed".equals(mime) || "application/x-cbr".equals(mime) || "application/x-cbz".equals(mime) || "application/x-cb7".equals(mime) || "application/x-lzma".equals(mime) || "application/alz".equals(mime) || "application/x-alz".equals(mime) || "application/egg".equals(mime) || "application/x-egg".equals(mime) || (mime != null && (mime.startsWith("alz/") || mime.startsWith("egg/")));
    }

    /**
     * Adds heic and avifs only above API level 27, as isImageExtension does, and accepts any type
     * whose major part is avif. null gives false.
     */
    public static boolean isImageMime(String mime) {
        return "image/jpeg".equals(mime) || "image/jpg".equals(mime) || "image/png".equals(mime) || "image/gif".equals(mime) || "image/webp".equals(mime) || "image/bmp".equals(mime) || "image/tiff".equals(mime) || "image/avif".equals(mime) || (Build.VERSION.SDK_INT > 27 && ("image/heic".equals(mime) || "image/avifs".equals(mime))) || (mime != null && mime.startsWith("avif/"));
    }

    public static boolean isTextMime(String mime) {
        return "text/plain".equals(mime) || "text/csv".equals(mime) || "application/smil".equals(mime);
    }

    public static boolean isPdfMime(String mime) {
        return "application/pdf".equals(mime);
    }

    public static boolean isAudioExtension(String extension) {
        return "mp3".equals(extension) || "ogg".equals(extension) || "flac".equals(extension) || "3gp".equals(extension);
    }

    public static boolean isEpubMime(String mime) {
        return "application/epub+zip".equals(mime);
    }

    public static boolean isKindleMime(String mime) {
        return "application/x-mobipocket-ebook".equals(mime) || "application/vnd.amazon.ebook".equals(mime) || "application/vnd.amazon.mobi8-ebook".equals(mime);
    }

    /**
     * True only when both extensions fall in the same group: archives, images, plain text, pdf or
     * epub. mobi-style and office extensions never match, not even themselves.
     */
    public static boolean isSameFileType(String a, String b) {
        return (isArchiveExtension(a) && isArchiveExtension(b)) || (isImageExtension(a) && isImageExtension(b)) || ((isPlainTextExtension(a) && isPlainTextExtension(b)) || (("pdf".equals(a) && "pdf".equals(b)) || ("epub".equals(a) && "epub".equals(b))));
    }

    /**
     * Returns the lower-cased text after the last dot. A name with no dot, or whose only dot is
     * first, such as ".nomedia", returns the whole name lower-cased. The dot is searched in the
     * whole string, so "/a.b/c" gives "b/c". Examples: "Book.CBZ" gives "cbz" and null gives "".
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return "";
        }
        int dot = filename.lastIndexOf('.');
        if (dot > 0) {
            filename = filename.substring(dot + 1);
        }
        return filename.toLowerCase();
    }

    /**
     * Sort rank for image MIME types, compared ignoring case: jpeg 10, png 20, gif 30, bmp 40,
     * webp 50, heic 51, avif 52, and 99 for anything else or null. The values match
     * getImageTypeCode, so MIME and extension ranks can be mixed.
     */
    public static int getTypeOrder(String mime) {
        if (mime == null) {
            return 99;
        }
        String type = mime.toLowerCase();
        if ("image/jpeg".equals(type) || "image/jpg".equals(type)) {
            return 10;
        }
        if ("image/png".equals(type)) {
            return 20;
        }
        if ("image/gif".equals(type)) {
            return 30;
        }
        if ("image/bmp".equals(type)) {
            return 40;
        }
        if ("image/webp".equals(type)) {
            return 50;
        }
        if ("image/heic".equals(type)) {
            return 51;
        }
        return "image/avif".equals(type) ? 52 : 99;
    }

    /**
     * The same ranks keyed by extension, plus 54 for tif and tiff. heic and avifs are ranked only
     * above API level 27 and otherwise get 99.
     */
    public static int getImageTypeCode(String extension) {
        if ("jpg".equals(extension) || "jpeg".equals(extension) || "jpe".equals(extension)) {
            return 10;
        }
        if ("png".equals(extension)) {
            return 20;
        }
        if ("gif".equals(extension)) {
            return 30;
        }
        if ("bmp".equals(extension)) {
            return 40;
        }
        if ("webp".equals(extension)) {
            return 50;
        }
        if ("tif".equals(extension) || "tiff".equals(extension)) {
            return 54;
        }
        if (Build.VERSION.SDK_INT > 27 && "heic".equals(extension)) {
            return 51;
        }
        if ("avif".equals(extension)) {
            return 52;
        }
        return (Build.VERSION.SDK_INT > 27 && "avifs".equals(extension)) ? 52 : 99;
    }

    /**
     * null gives 99 before getExtension is called.
     */
    public static int getFileTypeOrder(String path) {
        if (path == null) {
            return 99;
        }
        return getImageTypeCode(getExtension(path));
    }

    /**
     * Code 54 (tif/tiff) always counts as unsupported. Codes below 51 (jpeg through webp) are
     * unsupported only when the low byte of decoderFlags is 0, bit 0x2000000 of recentFileFlags is
     * set and bit 32 of keepRatio is clear. Codes 51, 52 and 99 never count as unsupported.
     */
    public static boolean isUnsupportedFormat(int imageTypeCode) {
        return imageTypeCode == 54 || (imageTypeCode < 51 && (MainActivity.decoderFlags & 255) == 0 && (MainActivity.recentFileFlags & 33554432) != 0 && (MainActivity.keepRatio & 32) == 0);
    }

    /**
     * Three orderings chosen by settings. Bit 128 of viewFlags selects NaturalOrder.compareChunks.
     * Otherwise bit 8192 of miscFlags lower-cases both names before
     * TextCompare.compareIgnoringSpaces, and without that bit the comparison keeps case.
     */
    public static int compareNames(String a, String b) {
        if ((MainActivity.viewFlags & 128) != 0) {
            return NaturalOrder.compareChunks(a, b);
        }
        if ((MainActivity.miscFlags & 8192) != 0) {
            return TextCompare.compareIgnoringSpaces(a.toLowerCase(), b.toLowerCase());
        }
        return TextCompare.compareIgnoringSpaces(a, b);
    }

    /**
     * Same as compareNames, except the natural order uses NaturalOrder.compareNumericChunks.
     */
    static int compareNamesAlt(String a, String b) {
        if ((MainActivity.viewFlags & 128) != 0) {
            return NaturalOrder.compareNumericChunks(a, b);
        }
        if ((MainActivity.miscFlags & 8192) != 0) {
            return TextCompare.compareIgnoringSpaces(a.toLowerCase(), b.toLowerCase());
        }
        return TextCompare.compareIgnoringSpaces(a, b);
    }

    /**
     * Orders by time first and returns exactly -1 or 1 when the times differ. Name order decides
     * only for equal times.
     */
    static int compareTimeThenName(long timeA, long timeB, String nameA, String nameB) {
        long diff = timeA - timeB;
        if (diff > 0) {
            return 1;
        }
        return diff < 0 ? -1 : compareNames(nameA, nameB);
    }

    /**
     * Gives a short label for where a Uri points. Non-file schemes give "(scheme)". File paths are
     * tested for USB first, then mapped back through ArchiveLoader.getCloudPath to a remote
     * address whose prefix picks the label. When there is no remote address, the path is classed
     * as cache, local or removable. initUsbRoot runs first so that isUsbPath checks against the
     * current USB root.
     */
    static String describeUriSource(Uri uri, Context context) {
        if ("file".equals(uri.getScheme())) {
            MainActivity.initUsbRoot(context);
            if (UsbStorage.isUsbPath(uri.getPath())) {
                return "(USB)";
            }
            String path = uri.getPath();
            String remotePath = ArchiveLoader.getCloudPath(context, path);
            if (remotePath == null) {
                if (path.startsWith(context.getCacheDir().getAbsolutePath())) {
                    return "(Cache)";
                }
                String[] split = path.split("/");
                // Only paths under /storage that are not /storage/emulated count as removable.
                // "/storage/1234-ABCD/x" splits into "", "storage", "1234-ABCD", "x" and gives
                // "(SD/USB)", while "/storage/emulated/0/x" and "/sdcard/x" give "(Local)".
                return (split.length <= 2 || !split[1].equals("storage") || split[2].equals("emulated")) ? "(Local)" : "(SD/USB)";
            } else if (remotePath.startsWith("smb://")) {
                return "(SMB)";
            } else {
                if (remotePath.startsWith("ftp://")) {
                    return "(FTP)";
                }
                if (remotePath.startsWith("ssh://")) {
                    return "(SFTP)";
                }
                if (remotePath.startsWith("dav://")) {
                    return "(WebDAV)";
                }
                if (remotePath.startsWith("dbx://") || remotePath.startsWith("db2://") || remotePath.startsWith("db3://")) {
                    return "(DropBox)";
                }
                if (remotePath.startsWith("gdrv://") || remotePath.startsWith("gdr2://") || remotePath.startsWith("gdr3://")) {
                    return "(GoogleDrive)";
                }
                // An unknown remote prefix falls back to the Uri's own scheme, which in this
                // branch is always "file".
                return (remotePath.startsWith("mso://") || remotePath.startsWith("ms2://") || remotePath.startsWith("ms3://") || remotePath.startsWith("ms5://") || remotePath.startsWith("ms6://") || remotePath.startsWith("odrv://")) ? "(MSOneDrive)" : "(" + uri.getScheme() + ")";
            }
        } else {
            return "(" + uri.getScheme() + ")";
        }
    }

    /**
     * Returns "0.0.0" when the package manager or package info is missing, or when the lookup
     * throws.
     */
    static String getVersionName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    return packageInfo.versionName;
                }
            }
        } catch (Exception unused) {
        }
        return "0.0.0";
    }

    /**
     * Reads the int versionCode field and returns 0 on any failure.
     */
    static int getVersionCode(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    return packageInfo.versionCode;
                }
            }
        } catch (Exception unused) {
        }
        return 0;
    }

    /**
     * True on every API level above 28. On older levels it is true only for a fixed set of
     * manufacturer and model prefixes, several of which must be followed by a digit, as checked by
     * startsWithNumber.
     */
    public static boolean isLegacyDevice() {
        if (Build.VERSION.SDK_INT > 28) {
            return true;
        }
        String model = Build.MODEL.toUpperCase();
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        return (manufacturer.equals("SAMSUNG") && (startsWithNumber("SM-G95", model) || startsWithNumber("SM-N95", model) || startsWithNumber("SM-G96", model) || startsWithNumber("SM-N96", model) || startsWithNumber("SM-G97", model) || model.startsWith("SM-F900") || model.startsWith("SM-A805"))) || (manufacturer.equals("LGE") && (model.startsWith("LGM-V300") || model.startsWith("LM-V409") || model.startsWith("LM-V500") || model.startsWith("LGM-G600") || model.startsWith("LM-G710") || model.startsWith("LM-G820")));
    }

    /**
     * Example: prefix "AB-1" matches "AB-12", but neither "AB-1" alone nor "AB-1X".
     */
    static boolean startsWithNumber(String prefix, String text) {
        return text.startsWith(prefix) && text.length() > prefix.length() && isDigitChar(text.charAt(prefix.length()));
    }

    /**
     * Returns "name(vName:...,vCode:...)" for an installed package, and "0" when it is not found
     * or the lookup throws.
     */
    static String describePackage(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return packageName + "(vName:" + packageInfo.versionName + ",vCode:" + packageInfo.versionCode + ")";
            }
        } catch (Exception unused) {
        }
        return "0";
    }

    /**
     * Removes every FileItem in list whose file equals one of files. Each file scans the whole
     * list, so the cost is the size of list times the size of files.
     */
    static void removeFilesFromList(List list, List files) {
        Iterator it = files.iterator();
        while (it.hasNext()) {
            removeFileFromList(list, (File) it.next());
        }
    }

    /**
     * Iterator.remove keeps the scan valid while deleting. Every equal entry is removed, not just
     * the first, and items whose get() is null are skipped. list must hold only FileItem objects.
     */
    static void removeFileFromList(List list, File file) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            File itemFile = ((FileItem) it.next()).get();
            if (itemFile != null && itemFile.equals(file)) {
                it.remove();
            }
        }
    }

    /**
     * Words for 1 to 3 come from resources. Any other number, including 0 and negatives, is put
     * into "{0}" of the StringIds.th pattern.
     */
    static String getOrdinalString(Context context, int number) {
        if (number == 1) {
            return context.getString(StringIds.first);
        }
        if (number == 2) {
            return context.getString(StringIds.second);
        }
        if (number == 3) {
            return context.getString(StringIds.third);
        }
        return context.getString(StringIds.th).replace("{0}", String.valueOf(number));
    }

    /**
     * Opens the store page through a market: Uri. When no app handles that, BrowserUtils.openUrl
     * opens the same page on the web. It targets a different package id from openAppStore.
     */
    static void openPlayStore(Activity activity) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=noad.dorvitra"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            BrowserUtils.openUrl(activity, "https://play.google.com/store/apps/details?id=noad.dorvitra");
        }
    }

    /**
     * Same as openPlayStore, for the other package id. It needs only a Context, so it can also run
     * from places without an activity.
     */
    static void openAppStore(Context context) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=my.dorvitra"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            BrowserUtils.openUrl(context, "https://play.google.com/store/apps/details?id=my.dorvitra");
        }
    }

    /**
     * Launches LockScreenActivity for a result with request code 100. It passes setting 0, the
     * current display rotation and the caller's class name, and CLEAR_TOP removes activities above
     * an existing LockScreenActivity instance.
     */
    static void startLockScreen(Activity activity) {
        Intent intent = new Intent(activity, LockScreenActivity.class);
        intent.putExtra("setting", 0);
        intent.putExtra("orient", activity.getWindowManager().getDefaultDisplay().getRotation());
        intent.putExtra("class", activity.getClass().getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Confirm opens the store page. The other button opens a notice page chosen by the app
     * language (Korean, Japanese or any other), and only when the dialog reports that it was
     * dismissed.
     */
    static void showAboutDialog(Activity activity) {
        new MessageDialog(activity, activity.getString(StringIds.ad), AppUtils.toStyledText(activity.getString(StringIds.buyarar)), activity.getString(StringIds.ook), activity.getString(StringIds.info)) {
            @Override
            public void onNegative() {
                if (this.dismissed) {
                    String language = AppUtils.getAppLocale().getLanguage();
                    if (Locale.KOREAN.getLanguage().equals(language)) {
                        BrowserUtils.openUrl(activity, "https://blog.example/notice/1");
                    } else if (Locale.JAPANESE.getLanguage().equals(language)) {
                        BrowserUtils.openUrl(activity, "https://blog.example/notice/2");
                    } else {
                        BrowserUtils.openUrl(activity, "https://blog.example/notice/3");
                    }
                }
            }

            @Override
            public void onPositive() {
                AppUtils.openPlayStore(activity);
            }
        }.showDialog();
    }

    /**
     * file Uris become plain paths; every other Uri keeps its full string form.
     */
    static String uriToPath(Uri uri) {
        return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    /**
     * Entries are tab-separated, so tabs inside entries become spaces on output.
     * ArrayList.remove(Object) drops only the first equal entry. With moveToFront set, the entry moves to
     * the front and at most one entry past the limit is dropped. Example: ["b","a","c"] with "a"
     * and moveToFront gives "a\tb\tc". Returns null for an empty list, and removePrefEntry then deletes the
     * key.
     */
    static String updateRecentList(String[] entries, String entry, boolean moveToFront) {
        ArrayList arrayList = new ArrayList();
        int length = entries.length;
        for (int i = 0; i < length; i++) {
            arrayList.add(entries[i]);
        }
        arrayList.remove(entry);
        if (moveToFront) {
            arrayList.add(0, entry);
            if (arrayList.size() > ImageViewActivity.getRecentFileLimit()) {
                arrayList.remove(ImageViewActivity.getRecentFileLimit());
            }
        }
        if (arrayList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                sb.append('\t');
                sb.append(((String) it.next()).replace('\t', ' '));
            }
            // substring(1) removes the tab that was added before the first entry.
            return sb.substring(1);
        }
        return null;
    }

    /**
     * Replaces entries that equal oldValue with newValue. An entry containing oldValue after its
     * first character is cut at that point and gets newValue appended. With old "/a" and new "/b",
     * "x/a/c" becomes "x/b" and "/a" becomes "/b", while "/a/c" (match at index 0) stays as it is.
     * Tabs inside entries become spaces. Returns null only for an empty array.
     */
    static String replaceInList(String[] entries, String oldValue, String newValue) {
        ArrayList arrayList = new ArrayList();
        for (String entry : entries) {
            if (entry.equals(oldValue)) {
                arrayList.add(newValue);
            } else {
                int indexOf = entry.indexOf(oldValue);
                if (indexOf > 0) {
                    entry = entry.substring(0, indexOf) + newValue;
                }
                arrayList.add(entry);
            }
        }
        if (arrayList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                sb.append('\t');
                sb.append(((String) it.next()).replace('\t', ' '));
            }
            return sb.substring(1);
        }
        return null;
    }

    /**
     * Fills "{9}" in the rating text with the app name, then bolds and accent-colors the part
     * between the first two '#' marks. With exitAfter, both buttons show the recent dialog, clear
     * ResultCache and finish the activity, and only confirm marks the app as rated and opens the
     * store. Without it, a three-button ConfirmDialog is shown instead.
     */
    static void showRatingDialog(Activity activity, boolean exitAfter) {
        SpannableString spannableString;
        String string = activity.getString(StringIds.est_desc).replace("{9}", activity.getString(StringIds.app_name));
        int indexOf = string.indexOf('#');
        if (indexOf > 0) {
            // The end index is shifted back by one because the first '#' is gone once the marks
            // are removed. "ab#cd#e" becomes "abcde" with the span from 2 to 4, covering "cd".
            int indexOf2 = string.indexOf('#', indexOf + 1) - 1;
            spannableString = new SpannableString(string.replace("#", ""));
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), indexOf, indexOf2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getAccentColor()), indexOf, indexOf2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            spannableString = new SpannableString(string);
        }
        if (exitAfter) {
            new MessageDialog(activity, activity.getString(StringIds.est), spannableString, activity.getString(StringIds.ook), false, false) {
                @Override
                public void onNegative() {
                    BrowserUtils.showRecentDialog(activity, null, null);
                    ResultCache.clearCache();
                    activity.finish();
                }

                @Override
                public void onPositive() {
                    MainActivity.estimated = true;
                    MainActivity.saveSettings(activity);
                    AppUtils.openAppStore(activity);
                    BrowserUtils.showRecentDialog(activity, null, null);
                    ResultCache.clearCache();
                    activity.finish();
                }
            }.showDialog();
        } else {
            ConfirmDialog dialog = new ConfirmDialog(activity, activity.getString(StringIds.est), spannableString, activity.getString(StringIds.est_close), activity.getString(StringIds.never), activity.getString(StringIds.later), false, false) {
                // onNeutral and onPositive both set estimated. The remaining button leaves it
                // unset, so shouldShowPromo offers the dialog again 40 runs later.
                @Override
                public void handleNo() {
                    MainActivity.estimated = true;
                    MainActivity.saveSettings(activity);
                }

                @Override
                public void handleYes() {
                    MainActivity.estimated = true;
                    MainActivity.saveSettings(activity);
                    AppUtils.openAppStore(activity);
                }
            };
            dialog.expandDetail();
            dialog.updateLayout();
        }
    }

    /**
     * Formats width x height in pixels, such as "1080x2340". Up to API 29 it reads the default
     * display's metrics; later levels read the current window's bounds.
     */
    static String getScreenSizeString(Activity activity) {
        if (Build.VERSION.SDK_INT <= 29) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
        }
        Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        return bounds.width() + "x" + bounds.height();
    }

    /**
     * Builds a plain-text device summary for error mails. It lists the manufacturer, model and
     * release, the installer package (or "(unknown)"), the run count, and memory figures. Then
     * come the app locale and charset, and last the app version. getMemoryClass reports megabytes,
     * so 256 is written as "262144k", while availMem and threshold are bytes divided by 1024.
     */
    private static String getDeviceInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String installerPackageName = packageManager.getInstallerPackageName(context.getPackageName());
        String market = installerPackageName == null ? "(unknown)" : installerPackageName;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        int memoryClass = activityManager.getMemoryClass();
        String info = "\nBuild.MANUFACTURER: " + Build.MANUFACTURER + "\nBuild.MODEL: " + Build.MODEL
                + "\nBuild.VERSION.RELEASE: " + Build.VERSION.RELEASE + "\nMarket: " + market + "\nRun Count: "
                + MainActivity.runCount + "\n" + memoryInfo.availMem / 1024L + "k," + memoryInfo.lowMemory + "," + memoryInfo.threshold / 1024L
                + "k," + memoryClass * 1024 + "k\nLocale:" + getAppLocale() + "\nCharset:" + getCharsetForLocale();
        try {
            return info + "\nApp Version: " + packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException unused) {
            return info + "\nApp Version:0.0.0";
        }
    }

    /**
     * Offers to mail a "can't load file" report unless bit 0x80000 of stateFlags is set. Returns
     * true when the dialog was shown; otherwise it runs runnable directly and returns false. Both
     * send buttons and the dismiss path set that bit when shouldShowAgain() is false, which stops
     * the offer in later calls.
     */
    public static boolean showErrorReportDialog(final Activity activity, final String message, final File file, final Runnable runnable) {
        final Intent intent = activity.getIntent();
        if ((MainActivity.stateFlags & 524288) == 0) {
            new ConfirmDialog(activity, activity.getString(StringIds.senderror), activity.getString(StringIds.nofilereport), scaleText(activity.getString(StringIds.send2), 0.8f), activity.getString(StringIds.send), null, false, false) {
                // Builds the report from the launching intent: class names, action, type, the data
                // Uri, columns read from it, the extras and message. The result is encoded
                // together with the device summary through encryptAndEncode.
                private void sendReport(boolean attachData) {
                    if (!shouldShowAgain()) {
                        MainActivity.stateFlags |= 524288;
                        MainActivity.saveSettings(activity);
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("Can't load file\n\nclass:");
                    sb.append(BrowserUtils.shortenName(activity.getClass().getName()));
                    sb.append("\ncomponent:");
                    sb.append(BrowserUtils.shortenName(intent.getComponent().getShortClassName()));
                    sb.append("\naction:");
                    sb.append(intent.getAction());
                    sb.append("\ntype:");
                    sb.append(intent.getType());
                    sb.append("\ndata:");
                    // A FileProvider Uri lets the mail app read file through a temporary grant.
                    // The authority string must match the provider declared for the app, or
                    // getUriForFile throws.
                    Uri uri = file != null ? FileProvider.getUriForFile(activity, "my.dorvitra.fileprovider", file) : intent.getData();
                    sb.append(uri);
                    if (uri != null) {
                        ContentResolver contentResolver = activity.getContentResolver();
                        try {
                            Cursor query = contentResolver.query(uri, new String[]{"_display_name", "_size", "_data"}, null, null, null);
                            if (query != null && query.moveToFirst()) {
                                int columnIndex = query.getColumnIndex("_display_name");
                                if (columnIndex >= 0) {
                                    sb.append("\ndata.name:");
                                    sb.append(AppUtils.decodeMimeWord(query.getString(columnIndex)));
                                }
                                int columnIndex2 = query.getColumnIndex("_size");
                                if (columnIndex2 >= 0) {
                                    sb.append("\ndata.size:");
                                    sb.append(query.getLong(columnIndex2));
                                }
                                int columnIndex3 = query.getColumnIndex("_data");
                                if (columnIndex3 >= 0) {
                                    sb.append("\ndata.path:");
                                    sb.append(query.getString(columnIndex3));
                                }
                            }
                            query.close();
                        } catch (Exception unused) {
                        }
                    }
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        sb.append('\n');
                        sb.append(extras);
                        final Object fileExtra = extras.get("file");
                        if (fileExtra instanceof File) {
                            sb.append("\nfile.size:");
                            sb.append(((File) fileExtra).length());
                            sb.append("\nfile.read:");
                            sb.append(((File) fileExtra).canRead());
                        }
                        sb.append("\ndescribeContents:");
                        sb.append(extras.describeContents());
                    }
                    if (message != null) {
                        sb.append("\n\n");
                        sb.append(message);
                    }
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.setType("plain/text");
                    intent.putExtra("android.intent.extra.EMAIL", new String[]{"bugreport@mail.example"});
                    // Only the confirm button attaches the Uri as a stream; the other button sends
                    // text only.
                    if (attachData) {
                        intent.putExtra("android.intent.extra.STREAM", uri);
                    }
                    intent.putExtra("android.intent.extra.SUBJECT", activity.getString(StringIds.app_name) + " " + activity.getString(StringIds.err));
                    if (file != null) {
                        // Read access is granted only for the FileProvider Uri built from file;
                        // the intent's own Uri is passed without a grant.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.putExtra("android.intent.extra.TEXT", AppUtils.encryptAndEncode((AppUtils.getDeviceInfo(activity) + "\n\n" + sb).getBytes(StandardCharsets.UTF_8)));
                    try {
                        activity.startActivity(Intent.createChooser(intent, activity.getText(StringIds.errormail_title2)));
                    } catch (Exception unused2) {
                        Toast.makeText(activity, StringIds.err, Toast.LENGTH_SHORT).show();
                    }
                    // Activities other than MainActivity are finished one second after the chooser
                    // is started.
                    if (!(activity instanceof MainActivity)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.finish();
                            }
                        }, 1000);
                    }
                }

                @Override
                public void handleYes() {
                    sendReport(true);
                    if (runnable != null) {
                        runnable.run();
                    }
                }

                @Override
                public void handleNo() {
                    sendReport(false);
                    if (runnable != null) {
                        runnable.run();
                    }
                }

                @Override
                public void handleDismiss() {
                    if (!shouldShowAgain()) {
                        MainActivity.stateFlags |= 524288;
                        MainActivity.saveSettings(activity);
                    }
                    if (runnable != null) {
                        runnable.run();
                    } else {
                        // Without a runnable, dismissing finishes the activity after one second,
                        // and this happens even for MainActivity.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.finish();
                            }
                        }, 1000);
                    }
                }
            }.updateLayout();
            return true;
        } else if (runnable != null) {
            runnable.run();
        }
        return false;
    }

    /**
     * Captures the full trace, including causes, exactly as printStackTrace writes it.
     */
    public static String stackTraceToString(Throwable th) {
        StringWriter stringWriter = new StringWriter();
        th.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    /**
     * Decodes URL-safe Base64 (with NO_WRAP added when z is true), runs StreamCipher in the
     * decrypting direction and reads the bytes as UTF-8. Any failure returns the input unchanged,
     * so text that is not encrypted data comes back as is. null stays null.
     */
    public static String decryptData(String str, boolean z) {
        if (str == null) {
            return null;
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            new StreamCipher(NativeStrings.nativeOffsets).process(false, new ByteArrayInputStream(Base64.decode(str, z ? 10 : 8)), byteArrayOutputStream);
            return new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception unused) {
            return str;
        }
    }

    /**
     * Encrypts with the same StreamCipher setup and wraps the URL-safe Base64 between encrypted
     * begin and end markers. If encryption throws, the raw bytes are encoded between different
     * markers instead, so a reader can tell the two forms apart by the header line.
     */
    static String encryptAndEncode(byte[] value) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(value.length + 8);
            new StreamCipher(NativeStrings.nativeOffsets).process(true, new ByteArrayInputStream(value), byteArrayOutputStream);
            return "-----Begin Encrypted----\n" + Base64.encodeToString(byteArrayOutputStream.toByteArray(), 8) + "-----End Encrypted-----";
        } catch (Exception unused) {
            return "-----Begin Data----\n" + Base64.encodeToString(value, 8) + "-----End Data-----";
        }
    }

    /**
     * Pushes getAppLocale into the activity's resources through updateConfiguration, so later
     * getString calls on them return the chosen language. applyTheme calls this before setTheme.
     */
    public static void applyLocale(Activity activity) {
        Locale locale = getAppLocale();
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Follows references while resolving. For a color attribute, the result is the color int. When
     * the attribute is not found, the fresh TypedValue's data of 0 is returned.
     */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * Applies the app locale, then on API 35 and later installs an insets listener that pads the
     * decor view. Finally it sets one of the styles picked by transparency, the mode byte and the
     * variant byte. setTheme only affects views inflated after it, so this has to run before the
     * activity sets its content.
     */
    public static void applyTheme(Activity activity, boolean transparent) {
        applyLocale(activity);
        if (Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(activity.getWindow().getDecorView(), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insetsCompat) {
                    int types = WindowInsetsCompat.Type.systemBars();
                    // Bit 0x20000000 of optionFlags leaves the display cutout out of the padding,
                    // so only the system bars are avoided.
                    Insets insets = insetsCompat.getInsets((MainActivity.optionFlags & 536870912) == 0 ? types | WindowInsetsCompat.Type.displayCutout() : types);
                    if (transparent) {
                        view.setBackgroundColor(Color.TRANSPARENT);
                    } else if ((MainActivity.themeFlags & 65280) != 256 && (MainActivity.displayFlags & 128) != 0) {
                        view.setBackgroundColor(Color.BLACK);
                    } else {
                        // The layered background is shared across activities and rebuilt only when
                        // the top inset changes. Layer 1 starts insets.top pixels down, so the
                        // status bar strip shows layer 0, whose default Paint draws black, and the
                        // rest shows layer 1's color.
                        if (AppUtils.topInsetDrawable == null || AppUtils.topInsetDrawable.getLayerInsetTop(1) != insets.top) {
                            RectShape rectShape = new RectShape();
                            ShapeDrawable shapeDrawable = new ShapeDrawable(rectShape);
                            shapeDrawable.getPaint().setColor(-1052689);
                            RectShape rectShape2 = new RectShape();
                            Drawable[] drawableArr = new Drawable[2];
                            drawableArr[0] = new ShapeDrawable(rectShape2);
                            drawableArr[1] = shapeDrawable;
                            AppUtils.topInsetDrawable = new LayerDrawable(drawableArr);
                            AppUtils.topInsetDrawable.setLayerInsetTop(0, 0);
                            AppUtils.topInsetDrawable.setLayerInsetLeft(0, 0);
                            AppUtils.topInsetDrawable.setLayerInsetTop(1, insets.top);
                            AppUtils.topInsetDrawable.setLayerInsetLeft(1, 0);
                        }
                        view.setBackground(AppUtils.topInsetDrawable);
                    }
                    // Padding by the insets keeps content out of the bar and cutout areas.
                    // Returning CONSUMED stops the insets from reaching child views.
                    view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                    return WindowInsetsCompat.CONSUMED;
                }
            });
        }
        int theme;
        if (transparent) {
            int flags = MainActivity.themeFlags;
            if ((flags & 0xff00) == 256) {
                activity.setTheme(StyleIds.mygeulga_Transparent_NoTitleBar_White);
                // Mode 256 returns before applyNavigationBarColor in both branches, so the black
                // navigation bar is never set in that mode.
                return;
            }
            int color = flags & 0xff;
            if ((flags & 0xff00) == 512) {
                // Dark transparent styles exist for variants 2 to 6; variant 1 and unknown values
                // use the plain dark style.
                switch (color) {
                    case 2:
                        theme = StyleIds.mygeulga_Transparent_Dark_Red;
                        break;
                    case 3:
                        theme = StyleIds.mygeulga_Transparent_Dark_Espr;
                        break;
                    case 4:
                        theme = StyleIds.mygeulga_Transparent_Dark_Mint;
                        break;
                    case 5:
                        theme = StyleIds.mygeulga_Transparent_Dark_Karki;
                        break;
                    case 6:
                        theme = StyleIds.mygeulga_Transparent_Dark_Candy;
                        break;
                    default:
                        theme = StyleIds.mygeulga_Transparent_Dark;
                        break;
                }
            } else {
                switch (color) {
                    case 1:
                        theme = StyleIds.mygeulga_Transparent_NoTitleBar;
                        break;
                    case 2:
                        theme = StyleIds.mygeulga_Transparent_NoTitleBar_Red;
                        break;
                    case 3:
                        theme = StyleIds.mygeulga_Transparent_NoTitleBar_Espr;
                        break;
                    case 4:
                        theme = StyleIds.mygeulga_Transparent_NoTitleBar_Mint;
                        break;
                    case 5:
                        theme = StyleIds.mygeulga_Transparent_NoTitleBar_Karki;
                        break;
                    case 6:
                        theme = StyleIds.mygeulga_Transparent_NoTitleBar_Candy;
                        break;
                    default:
                        theme = StyleIds.mygeulga_Transparent_NoTitleBar_Grey;
                        break;
                }
            }
        } else {
            int flags = MainActivity.themeFlags;
            if ((flags & 0xff00) == 256) {
                activity.setTheme(StyleIds.mygeulga_Theme_NoTitleBar_White);
                return;
            }
            if ((flags & 0xff00) == 512) {
                activity.setTheme(StyleIds.mygeulga_Theme_Dark);
                // As above, variant 1 and unknown values fall to mygeulga_Theme_Dark.
                switch (MainActivity.themeFlags & 0xff) {
                    case 2:
                        theme = StyleIds.mygeulga_Theme_Dark_Red;
                        break;
                    case 3:
                        theme = StyleIds.mygeulga_Theme_Dark_Espr;
                        break;
                    case 4:
                        theme = StyleIds.mygeulga_Theme_Dark_Mint;
                        break;
                    case 5:
                        theme = StyleIds.mygeulga_Theme_Dark_Karki;
                        break;
                    case 6:
                        theme = StyleIds.mygeulga_Theme_Dark_Candy;
                        break;
                    default:
                        theme = StyleIds.mygeulga_Theme_Dark;
                        break;
                }
            } else {
                switch (flags & 0xff) {
                    case 1:
                        theme = StyleIds.mygeulga_Theme_NoTitleBar;
                        break;
                    case 2:
                        theme = StyleIds.mygeulga_Theme_NoTitleBar_Red;
                        break;
                    case 3:
                        theme = StyleIds.mygeulga_Theme_NoTitleBar_Espr;
                        break;
                    case 4:
                        theme = StyleIds.mygeulga_Theme_NoTitleBar_Mint;
                        break;
                    case 5:
                        theme = StyleIds.mygeulga_Theme_NoTitleBar_Karki;
                        break;
                    case 6:
                        theme = StyleIds.mygeulga_Theme_NoTitleBar_Candy;
                        break;
                    default:
                        theme = StyleIds.mygeulga_Theme_NoTitleBar_Grey;
                        break;
                }
            }
        }
        activity.setTheme(theme);
        // Runs only after one of the switch branches; both early returns for mode 256 skip it.
        applyNavigationBarColor(activity);
    }

    /**
     * Only bit 0x80 of displayFlags turns this on. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set
     * for setNavigationBarColor to take effect.
     */
    static void applyNavigationBarColor(Activity activity) {
        if ((MainActivity.displayFlags & 0x80) != 0) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.BLACK);
        }
    }

    /**
     * Bits 16 to 23 of themeFlags choose the language: values 1 to 7 give fixed locales and
     * anything else follows the system. In that default case, Korean, Japanese, Chinese, the
     * isLatinLanguage list and the codes "RU", "VN" and "TH" (ignoring case) keep the system
     * locale. Any other system language falls back to Korean. Example: German stays German, while
     * Arabic gets Korean.
     */
    public static Locale getAppLocale() {
        switch ((MainActivity.themeFlags >> 16) & 255) {
            case 1:
                return Locale.KOREA;
            case 2:
                return Locale.ENGLISH;
            case 3:
                return Locale.JAPAN;
            case 4:
                return Locale.CHINA;
            case 5:
                return Locale.CHINESE;
            case 6:
                return new Locale("ES");
            case 7:
                return new Locale("TR");
            default:
                Locale systemLocale = Locale.getDefault();
                String lang = systemLocale.getLanguage();
                Locale korea = Locale.KOREA;
                if (!korea.getLanguage().equals(lang) && !Locale.JAPAN.getLanguage().equals(lang) && !Locale.CHINESE.getLanguage().equals(lang)) {
                    if (isLatinLanguage(lang)) {
                        return systemLocale;
                    }
                    if (!"RU".equalsIgnoreCase(lang) && !"VN".equalsIgnoreCase(lang) && !"TH".equalsIgnoreCase(lang)) {
                        return korea;
                    }
                }
                return systemLocale;
        }
    }

    /**
     * A 12-hour clock with the day-period marker first, such as "PM 03:07" in English, using the
     * app locale. A new formatter is made on each call because SimpleDateFormat instances are not
     * thread-safe.
     */
    static SimpleDateFormat getTimeFormat() {
        return new SimpleDateFormat("a hh:mm", getAppLocale());
    }

    /**
     * Case-insensitive match against a fixed list of codes and names. It decides both
     * getAppLocale's fallback and which languages get the western charsets.
     */
    public static boolean isLatinLanguage(String language) {
        return language.equalsIgnoreCase(Locale.ENGLISH.getLanguage()) || language.equalsIgnoreCase("da") || language.equalsIgnoreCase("nl") || language.equalsIgnoreCase(Locale.FRENCH.getLanguage()) || language.equalsIgnoreCase(Locale.GERMAN.getLanguage()) || language.equalsIgnoreCase("fi") || language.equalsIgnoreCase("icelandic") || language.equalsIgnoreCase("irish") || language.equalsIgnoreCase(Locale.ITALIAN.getLanguage()) || language.equalsIgnoreCase("es") || language.equalsIgnoreCase("no") || language.equalsIgnoreCase("pt");
    }

    /**
     * Picks one default text charset for the app language. For Chinese, China's country code gives
     * simplified, and any other country, including none, gives traditional. Languages not listed
     * get the Korean charset, matching getAppLocale's Korean fallback.
     */
    public static String getCharsetForLocale() {
        Locale appLocale = getAppLocale();
        String language = appLocale.getLanguage();
        if (Locale.JAPANESE.getLanguage().equals(language)) {
            return Charsets.JAPANESE;
        }
        if ("zh".equals(language)) {
            if (Locale.CHINA.getCountry().equals(appLocale.getCountry())) {
                return Charsets.CHINESE_SIMPLIFIED;
            }
            return Charsets.CHINESE_TRADITIONAL;
        } else if (isLatinLanguage(language)) {
            return Charsets.WESTERN;
        } else {
            if ("RU".equalsIgnoreCase(language)) {
                return Charsets.CYRILLIC;
            }
            if ("TR".equalsIgnoreCase(language)) {
                return "WINDOWS-1254";
            }
            if ("VN".equalsIgnoreCase(language)) {
                return "WINDOWS-1258";
            }
            if ("TH".equalsIgnoreCase(language)) {
                return "TIS-620";
            }
            return Charsets.KOREAN;
        }
    }

    /**
     * Candidates run from most to least preferred, with at least two per language. The final entry
     * is appended after the branches through lastCandidate.
     */
    public static List getCharsetCandidates() {
        String lastCandidate;
        String secondCandidate;
        Locale appLocale = getAppLocale();
        String language = appLocale.getLanguage();
        ArrayList arrayList = new ArrayList();
        if (Locale.JAPANESE.getLanguage().equals(language)) {
            arrayList.add(Charsets.JAPANESE);
            arrayList.add("EUC-JP");
            lastCandidate = "ISO-2022-JP";
        } else if ("zh".equals(language)) {
            // Same country test as getCharsetForLocale, so both methods agree on simplified versus
            // traditional.
            if (Locale.CHINA.getCountry().equals(appLocale.getCountry())) {
                arrayList.add(Charsets.CHINESE_SIMPLIFIED);
                secondCandidate = "GBK";
            } else {
                arrayList.add(Charsets.CHINESE_TRADITIONAL);
                secondCandidate = "Big5-HKSCS";
            }
            arrayList.add(secondCandidate);
            lastCandidate = "ISO-2022-CN";
        } else if (isLatinLanguage(language)) {
            arrayList.add(Charsets.WESTERN);
            arrayList.add("ISO-8859-2");
            arrayList.add("ISO-8859-3");
            arrayList.add("ISO-8859-4");
            arrayList.add("ISO-8859-7");
            arrayList.add("ISO-8859-8");
            arrayList.add("ISO-8859-13");
            arrayList.add("ISO-8859-14");
            lastCandidate = "ISO-8859-15";
        } else if ("RU".equalsIgnoreCase(language)) {
            arrayList.add(Charsets.CYRILLIC);
            arrayList.add("KOI8-U");
            lastCandidate = "ISO-8859-5";
        } else if ("TR".equalsIgnoreCase(language)) {
            arrayList.add("WINDOWS-1254");
            lastCandidate = "ISO-8859-9";
        } else if ("VN".equalsIgnoreCase(language)) {
            arrayList.add("WINDOWS-1258");
            lastCandidate = "VSCII";
        } else if ("TH".equalsIgnoreCase(language)) {
            arrayList.add("TIS-620");
            arrayList.add("IBM-Thai");
            lastCandidate = "x-iso-8859-11";
        } else {
            arrayList.add(Charsets.KOREAN);
            lastCandidate = "x-IBM1363";
        }
        arrayList.add(lastCandidate);
        return arrayList;
    }

    /**
     * No attachment file is passed. runnable runs after the dialog closes, or at once when reports
     * have been switched off.
     */
    public static boolean reportError(Activity activity, String message, Runnable runnable) {
        return showErrorReportDialog(activity, message, null, runnable);
    }

    /**
     * Same as reportError without a follow-up action, so dismissing the dialog finishes the
     * activity after one second.
     */
    public static boolean reportErrorSimple(Activity activity, String message) {
        return showErrorReportDialog(activity, message, null, null);
    }

    /**
     * Mails report plus the device summary through a share chooser. Unlike showErrorReportDialog,
     * it attaches nothing and does not finish the activity.
     */
    public static void sendErrorMail(Context context, String report) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setType("plain/text");
        intent.putExtra("android.intent.extra.EMAIL", new String[]{"bugreport@mail.example"});
        intent.putExtra("android.intent.extra.SUBJECT", context.getString(StringIds.app_name) + " " + context.getString(StringIds.err));
        intent.putExtra("android.intent.extra.TEXT", encryptAndEncode((getDeviceInfo(context) + "\n\n" + report).getBytes(StandardCharsets.UTF_8)));
        context.startActivity(Intent.createChooser(intent, context.getText(StringIds.errormail_title2)));
    }

    /**
     * Changes the height on the existing params. A view without params gets
     * AbsListView.LayoutParams that match the parent's width, the type that list rows use.
     */
    static void setViewHeight(View view, int height, boolean z) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = height;
            view.setLayoutParams(params);
        } else if (params == null || z) {
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }

    /**
     * Measures with a width of at most maxWidth and unlimited height, so wrapped lines count. It
     * returns the measured height without laying the view out.
     */
    public static int measureTextHeight(TextView textView, int maxWidth) {
        textView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return textView.getMeasuredHeight();
    }

    /**
     * Shortens from the front in tenths of the length and adds a "..." prefix. It tries dropping
     * 10%, 20% and so on up to 90%, and returns the first tail that fits beside the dots. Example:
     * with 100 characters where only the last 65 fit, it returns "..." plus the last 60. If even
     * the last 10% is too wide, the full text is returned.
     */
    public static String ellipsizeStart(String text, int width, Paint paint) {
        if (paint.measureText(text) > width) {
            int available = width - (int) paint.measureText("...");
            int length = text.length();
            for (int i = 1; i < 10; i++) {
                String tail = text.substring(i * length / 10);
                if (paint.measureText(tail) <= available) {
                    return "..." + tail;
                }
            }
        }
        return text;
    }

    /**
     * An interruption ends the sleep early and is swallowed. Thread.sleep clears the interrupt
     * status when it throws, so the status stays cleared.
     */
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception unused) {
        }
    }

    /**
     * formatSize with no separator before the unit.
     */
    public static String formatBytes(long bytes) {
        return formatSize(bytes, "");
    }

    /**
     * Buckets a byte count by binary thresholds: "<1k", "<512k", "<1M", "<8M", "<16M", "<32M",
     * "<64M", "<128M", and "128M+" at 128 MiB or more. Example: 3,000,000 bytes gives "<8M".
     */
    public static String formatSizeRange(long size) {
        if (size < 1024) {
            return "<1k";
        }
        if (size < 524288) {
            return "<512k";
        }
        if (size < 1048576) {
            return "<1M";
        }
        if (size < 8388608) {
            return "<8M";
        }
        if (size < 16777216) {
            return "<16M";
        }
        if (size < 33554432) {
            return "<32M";
        }
        if (size < 67108864) {
            return "<64M";
        }
        return size < 134217728 ? "<128M" : "128M+";
    }

    /**
     * Sizes up to 1024 are printed raw ("1024B"). Above that, the unit index is floor(log1024(size))
     * and the number is formatted to one decimal. A whole number shorter than 4 chars gets ".0"
     * appended, and a number with more than 3 chars before the point loses its decimals. Examples:
     * 1536 gives "1.5KB", 2048 gives "2.0KB", 1048575 gives "1,024KB". separator is inserted before the
     * unit, so " " gives "1.5 KB".
     */
    public static String formatSize(long size, String separator) {
        if (size <= 1024) {
            return String.valueOf(size) + separator + "B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int log10 = (int) (Math.log10((double) size) / Math.log10(1024.0d));
        double d = (double) size;
        double pow = Math.pow(1024.0d, (double) log10);
        String format = new DecimalFormat("#,##0.#").format(d / pow);
        StringBuilder sb = new StringBuilder();
        int indexOf = format.indexOf('.');
        if (indexOf < 0) {
            if (format.length() < 4) {
                sb.append(format);
                sb.append(".");
                sb.append("0");
                sb.append(separator);
            } else {
                sb.append(format);
                sb.append(separator);
            }
            sb.append(units[log10]);
        } else if (indexOf > 3) {
            sb.append(format.substring(0, indexOf));
            sb.append(separator);
            sb.append(units[log10]);
        } else {
            sb.append(format);
            sb.append(separator);
            sb.append(units[log10]);
        }
        return sb.toString();
    }

    /**
     * Same layout as formatSize, using powers of 1000 and the units "", K, M, G and T. Counts up
     * to 1000 print plain, followed by separator. Examples: 1500 gives "1.5K" and 2000 gives
     * "2.0K".
     */
    public static String formatCount(long count, String separator) {
        if (count <= 1000) {
            return String.valueOf(count) + separator;
        }
        String[] units = {"", "K", "M", "G", "T"};
        int log10 = (int) (Math.log10((double) count) / Math.log10(1000.0d));
        double d = (double) count;
        double pow = Math.pow(1000.0d, (double) log10);
        String format = new DecimalFormat("#,##0.#").format(d / pow);
        StringBuilder sb = new StringBuilder();
        int indexOf = format.indexOf('.');
        if (indexOf < 0) {
            if (format.length() < 4) {
                sb.append(format);
                sb.append(".");
                sb.append("0");
                sb.append(separator);
            } else {
                sb.append(format);
                sb.append(separator);
            }
            sb.append(units[log10]);
        } else if (indexOf > 3) {
            sb.append(format.substring(0, indexOf));
            sb.append(separator);
            sb.append(units[log10]);
        } else {
            sb.append(format);
            sb.append(separator);
            sb.append(units[log10]);
        }
        return sb.toString();
    }

    /**
     * Deletes children depth-first before the folder itself. Because &= does not short-circuit, a
     * failed child still lets its siblings be tried, but the folder is deleted only when every
     * child went. A missing path returns false.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            boolean allDeleted = true;
            if (listFiles != null) {
                for (File child : listFiles) {
                    allDeleted &= deleteRecursively(child);
                }
            }
            if (!allDeleted || !file.delete()) {
                return false;
            }
            return true;
        }
        return file.delete();
    }

    /**
     * The same per-file cleanup as the loop in deleteMarkedFiles, run unconditionally. The file
     * itself is left in place.
     */
    static void removeBookmarkFor(File file, Context context) {
        SharedPreferences pref = context.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        String absolutePath = file.getAbsolutePath();
        edit.remove("bm-img-" + absolutePath);
        edit.remove("bm-txt-" + absolutePath);
        deleteCachedFile(file, context);
        ArchiveDocument.deleteFileData(file, context);
        edit.apply();
        RecentFiles.removeReadState(absolutePath, true);
        PasswordDialog.removeCachedPassword(Uri.fromFile(new File(absolutePath)));
        MainActivity.saveHistory(pref, context);
    }

    /**
     * Turns a path into one flat file name by replacing both kinds of separator with '$'.
     * Different inputs such as "a/b" and "a$b" therefore give the same name.
     */
    public static String sanitizeFileName(String name) {
        return name.replace('/', '$').replace('\\', '$');
    }

    /**
     * Replaces "{9}" in messageId's text with the app name. Confirming mails report through
     * sendErrorMail; closing the dialog any other way discards it.
     */
    public static void showSendErrorDialog(final Activity activity, final String report, final int messageId) {
        new MessageDialog(activity, activity.getString(StringIds.senderror), activity.getString(messageId).replace("{9}", activity.getString(StringIds.app_name)), activity.getString(StringIds.send)) {
            @Override
            public void onPositive() {
                AppUtils.sendErrorMail(activity, report);
            }
        }.showDialog();
    }

    /**
     * Mode 256 sets one fixed dark color, and other modes except 512 use white. Mode 512 switches
     * the view to a software layer so the emboss mask filter is drawn, and uses getAltColor of the
     * variant.
     */
    public static void setTextColorByTheme(TextView textView) {
        int flags = MainActivity.themeFlags;
        int color = Color.WHITE;
        if ((0xff00 & flags) == 256) {
            color = -16711423;
        } else if ((flags & 0xff00) == 512) {
            textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            if (embossFilter == null) {
                embossFilter = new EmbossMaskFilter(new float[]{0.0f, -1.0f, 0.5f}, 0.8f, 15.0f, 1.0f);
            }
            textView.getPaint().setMaskFilter(embossFilter);
            color = getAltColor(MainActivity.themeFlags & 255);
        }
        textView.setTextColor(color);
    }

    /**
     * Same as setTextColorByTheme, except mode 512 takes getBookmarkColor. That swaps the colors
     * of the variant pairs 1 and 2, 3 and 5, and 4 and 6 relative to that method.
     */
    public static void setTextColorAlt(TextView textView) {
        int flags = MainActivity.themeFlags;
        int color = Color.WHITE;
        if ((0xff00 & flags) == 256) {
            color = -16711423;
        } else if ((flags & 0xff00) == 512) {
            textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            if (embossFilter == null) {
                embossFilter = new EmbossMaskFilter(new float[]{0.0f, -1.0f, 0.5f}, 0.6f, 15.0f, 1.0f);
            }
            textView.getPaint().setMaskFilter(embossFilter);
            color = getBookmarkColor(MainActivity.themeFlags & 255);
        }
        textView.setTextColor(color);
    }

    /**
     * Light gray text in every mode except 256. Mode 512 also gets the software layer and the
     * shared emboss filter.
     */
    public static void applyTextTheme(TextView textView) {
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            textView.setTextColor(-16711423);
            return;
        }
        if ((MainActivity.themeFlags & 0xff00) == 512) {
            textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            if (embossFilter == null) {
                embossFilter = new EmbossMaskFilter(new float[]{0.0f, -1.0f, 0.5f}, 0.8f, 15.0f, 1.0f);
            }
            textView.getPaint().setMaskFilter(embossFilter);
        }
        textView.setTextColor(Color.LTGRAY);
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked. It fills buffer from start
     * for count bytes, or throws IOException at the end of the stream. A count of 0 or less
     * returns without reading, even when is or buffer is null.
     */
    public static void readFully(InputStream is, byte[] buffer, int start, int count) throws IOException {
        if (count != 0) {
            if (is == null) {
                throw new NullPointerException("in == null");
            } else if (buffer != null) {
                while (count > 0) {
                    int read = is.read(buffer, start, count);
                    if (read >= 0) {
                        start += read;
                        count -= read;
                    } else {
                        throw new IOException();
                    }
                }
            } else {
                throw new NullPointerException("dst == null");
            }
        }
    }

    /**
     * Two lowercase hex digits for the low byte: 10 gives "0a", 255 and -1 give "ff", and 256
     * gives "00".
     */
    public static String toHexByte(int value) {
        int low = value & 255;
        if (low < 16) {
            return "0" + Integer.toHexString(low);
        }
        return Integer.toHexString(low);
    }

    /**
     * Joins with '\n' and no trailing newline. null or an empty list gives "", and the elements
     * must be Strings.
     */
    public static String joinLines(List list) {
        if (list != null && list.size() != 0) {
            StringBuilder sb = new StringBuilder();
            for (String line : (List<String>) list) {
                sb.append('\n');
                sb.append(line);
            }
            return sb.substring(1);
        }
        return "";
    }

    /**
     * The length String.trim would leave, found without building the substring. Characters up to
     * U+0020 count as whitespace at both ends, so "  ab \n" gives 2 and an all-space string gives
     * 0.
     */
    public static int trimmedLength(String str) {
        int length = str.length();
        int start;
        for (start = 0; start < length && str.charAt(start) <= ' '; start++) {
        }
        for (; start < length && str.charAt(length - 1) <= ' '; length--) {
        }
        return length - start;
    }

    // Decodes an RFC 2047 encoded word ("=?charset?B|Q?text?=").
    public static String decodeMimeWord(String word) {
        if (!word.startsWith("=?")) {
            return word;
        }
        // "=?cs?B?data?=" splits on '?' into "=", "cs", "B", "data" and "=", five pieces. A word
        // without the closing "?=" gives four.
        String[] split = word.split("[?]");
        if (split.length == 4 || split.length == 5) {
            try {
                // The encoding letter must be an upper-case B or Q; a lower-case letter falls
                // through and returns the word unchanged. An unknown charset also returns it
                // unchanged.
                if (split[2].equals("B")) {
                    return new String(Base64.decode(split[3], Base64.DEFAULT), split[1]);
                }
                if (split[2].equals("Q")) {
                    // decodeQuotedPrintable returns null when an '=' escape is cut short, and that
                    // null becomes the result.
                    word = decodeQuotedPrintable(split[3], split[1]);
                }
            } catch (UnsupportedEncodingException unused) {
            }
        }
        return word;
    }

    /**
     * Returns null when quotedPrintableToBytes rejects the text.
     */
    public static String decodeQuotedPrintable(String text, String charset) throws UnsupportedEncodingException {
        byte[] bytes = quotedPrintableToBytes(text);
        if (bytes != null) {
            return new String(bytes, charset);
        }
        return null;
    }

    /**
     * Each "=XY" becomes one byte built from its two hex digits, and every other char is written
     * as its low byte. For example, "=41b" gives the bytes 0x41 and 0x62. An '=' followed by fewer
     * than two characters makes the result null.
     */
    private static final byte[] quotedPrintableToBytes(String text) {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '=') {
                int next = i + 1;
                try {
                    int high = Character.digit(chars[next], 16);
                    i += 2;
                    stream.write((char) ((high << 4) + Character.digit(chars[i], 16)));
                } catch (ArrayIndexOutOfBoundsException unused) {
                    return null;
                }
            } else {
                stream.write(c);
            }
        }
        return stream.toByteArray();
    }

    /**
     * Compares up to three numeric parts, treating a missing part as 0. The sign of the difference
     * gives the order, so "1.2" against "1.10" gives 2 - 10 = -8. Parts after the third are
     * ignored, and any non-numeric part among the three makes the result 0.
     */
    static int compareVersions(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        try {
            if (parts1.length <= 0 || parts2.length <= 0) {
                return 0;
            }
            int result = Integer.parseInt(parts1[0]) - Integer.parseInt(parts2[0]);
            if (result == 0) {
                result = (parts1.length > 1 ? Integer.parseInt(parts1[1]) : 0) - (parts2.length > 1 ? Integer.parseInt(parts2[1]) : 0);
                if (result == 0) {
                    result = (parts1.length > 2 ? Integer.parseInt(parts1[2]) : 0) - (parts2.length > 2 ? Integer.parseInt(parts2[2]) : 0);
                }
            }
            return result;
        } catch (Exception unused) {
            return 0;
        }
    }

    /**
     * Compares every part and returns -1, 0 or 1, so "1.2" equals "1.2.0". Unlike compareVersions,
     * a non-numeric part throws NumberFormatException to the caller.
     */
    static int compareVersionStrings(String version1, String version2) {
        String[] a = version1.split("\\.");
        String[] b = version2.split("\\.");
        int count = Math.max(a.length, b.length);
        for (int i = 0; i < count; i++) {
            int v1 = i < a.length ? Integer.parseInt(a[i]) : 0;
            int v2 = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (v1 < v2) {
                return -1;
            }
            if (v1 > v2) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Pixel height divided by density, truncated: 2400 px at density 2.75 gives 872 dp.
     */
    public static int getScreenHeightDp(Display display) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return (int) (((float) displayMetrics.heightPixels) / displayMetrics.density);
    }

    /**
     * Diagonal in inches from pixels over the dpi of each axis, truncated (not rounded) to one
     * decimal, so 6.68 gives 6.6.
     */
    public static float getScreenDiagonalRounded(Display display) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float widthInches = ((float) displayMetrics.widthPixels) / displayMetrics.xdpi;
        float heightInches = ((float) displayMetrics.heightPixels) / displayMetrics.ydpi;
        return ((float) ((int) (Math.sqrt((double) ((widthInches * widthInches) + (heightInches * heightInches))) * 10.0d))) / 10.0f;
    }

    /**
     * The same diagonal rounded to the nearest whole inch, so 6.68 gives 7.
     */
    public static int getScreenDiagonalInch(Display display) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float widthInches = ((float) displayMetrics.widthPixels) / displayMetrics.xdpi;
        float heightInches = ((float) displayMetrics.heightPixels) / displayMetrics.ydpi;
        return (int) Math.round(Math.sqrt((double) ((widthInches * widthInches) + (heightInches * heightInches))));
    }

    /**
     * Any parse failure, including null, returns defaultValue.
     */
    public static int parseIntOr(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception unused) {
            return defaultValue;
        }
    }

    /**
     * defaultValue is an int, widened to long on failure.
     */
    public static long parseLongOr(String value, int defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (Exception unused) {
            return (long) defaultValue;
        }
    }

    /**
     * Accepts every form Float.parseFloat takes, such as "1e3" and "NaN". null makes parseFloat
     * throw NullPointerException, which also yields defaultValue.
     */
    public static float parseFloatOr(String value, int defaultValue) {
        try {
            return Float.parseFloat(value);
        } catch (Exception unused) {
            return (float) defaultValue;
        }
    }

    /**
     * The same day of the month one month ahead, at midnight in the default time zone. Calendar
     * fields are set by number: 1 YEAR, 2 MONTH, 11 HOUR_OF_DAY, 12 MINUTE, 13 SECOND, 14
     * MILLISECOND. The day of the month is not reset.
     */
    public static long getNextMonthMillis() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(2);
        int year = calendar.get(1);
        // December (11) wraps to January (0) of the next year.
        if (month == 11) {
            calendar.set(1, year + 1);
            calendar.set(2, 0);
        } else {
            calendar.set(2, month + 1);
        }
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        return calendar.getTime().getTime();
    }

    // Unless isZh is set, small kana and kana marks are not counted.
    static final boolean isCjkChar(char c, boolean isZh) {
        // Ranges are decimal UTF-16 code units. Characters outside the basic plane arrive as
        // surrogate halves, which fall outside every range and count as false.
        if (c >= 11904 && c <= 12031) {
            return true;
        }
        if (c == 12288) {
            return true;
        }
        if (c >= 12352 && c <= 12447) {
            if (!isZh) {
                return (c == 12353 || c == 12355 || c == 12357 || c == 12359 || c == 12361 || c == 12387 || c == 12419 || c == 12421 || c == 12423 || c == 12430 || c == 12437 || c == 12438 || c == 12443 || c == 12444 || c == 12445 || c == 12446) ? false : true;
            }
            return true;
        } else if (c >= 12448 && c <= 12543) {
            if (!isZh) {
                if (c == 12448 || c == 12449 || c == 12451 || c == 12453 || c == 12455 || c == 12457 || c == 12483 || c == 12515 || c == 12517 || c == 12519 || c == 12526 || c == 12533 || c == 12534 || c == 12539 || c == 12540 || c == 12541 || c == 12542) {
                    return false;
                }
                return true;
            }
            return true;
        } else if (c >= 13312 && c <= 19893) {
            return true;
        } else {
            if (c >= 19968 && c <= 40891) {
                return true;
            }
            if (c >= 63744 && c <= 64217) {
                return true;
            }
            if (c >= 40960 && c <= 42127) {
                return true;
            }
            if (c >= 42128 && c <= 42191) {
                return true;
            }
            if (c >= 65122 && c <= 65126) {
                return true;
            }
            if (c >= 65296) {
                if (c <= 65305) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The languages the app offers besides its built-in locales (see getAppLocale). */
    public static final Locale spanishLocale = new Locale("es");
    public static final Locale turkishLocale = new Locale("tr");

    /** The device language, whatever language the app itself uses. */
    public static Locale getSystemLocale() {
        // Reads the system resources, which applyLocale does not change, so this still reports the
        // device language after the app switches its own locale.
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /** Files the main list shows: documents, images and archives it can open. */
    public static boolean isSupportedFile(String name) {
        return isReadableType(getExtension(name));
    }

    /** Kindle books are kept extracted in the file's cache folder. */
    public static boolean isExtracted(File file, Context context) {
        return getCacheDirFor(file, context).exists();
    }

    /** A large or extra-large screen (tablets). */
    public static boolean isLargeScreen() {
        // Reads the system configuration rather than an activity's. The size constants are
        // ordered, so both LARGE and XLARGE pass the comparison.
        int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** dp scaled by the app's font scale, never below minPx. */
    public static int scaledSize(Context context, int dp, int minPx) {
        // dp times textScale goes through dpToPx's rounding before the floor is applied. For
        // example, 10 dp at scale 1.5 and density 2 gives 30 px.
        return Math.max(dpToPx(context, dp * MainActivity.textScale), minPx);
    }

    /** Runs runnable in the background under the waiting dialog. */
    public static void runWithProgress(Runnable runnable, Activity activity) {
        showWaitingRunnable(activity, runnable);
    }

    /** Lets the sensor turn the screen again. */
    public static void applySensorOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /** Hides status and navigation bars until the user swipes them in. */
    public static void hideSystemBars(Activity activity) {
        // Replaces the decor view's whole visibility value rather than adding to it, so any flags
        // set there before are dropped.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Needs a focused view for its window token. With nothing focused, the keyboard is left as it
     * is.
     */
    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) return;
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /** Full screen for any fullscreen mode above 0. */
    public static void applyWindowFlags(Window window, int fullscreenMode) {
        // Mode 2 also gets the flag. showDialogLayout handles that mode separately for its
        // dialogs.
        if (fullscreenMode > 0)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Replaces the window background with a plain color drawable, which takes the place of any
     * themed background.
     */
    public static void applyWindowColor(Window window, int color) {
        window.setBackgroundDrawable(new ColorDrawable(color));
    }

    /** Gives the brightness back to the system setting. */
    public static void resetBrightness(Window window) {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(lp);
    }
}
