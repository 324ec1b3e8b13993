/*
 * Tracks open activities and, once the last one closes, pushes the pending recent-file record to a
 * realtime database channel and runs the automatic settings backup. Records are tab-separated
 * lines whose first field is a path; encodePath turns a device path into a short prefixed token
 * and resolveFile turns the token back into a file, so another device can find the same file.
 * writeBackupFile and readBackupFile save and restore the shared preferences as typed lines, and
 * several modes merge the recent-files list. Channel state lives in static fields (remoteRef,
 * remoteValue, connected), set up through connectRemote by ensureRemoteSession or
 * SyncCompleteListener and torn down by disconnectRemote and releaseRemote.
 */
package my.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.storage.SafFile;
import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import my.onedrive.DriveFile;
import my.onedrive.OneDriveAuth;

import a9.StringUtil;
import my.dorvitra.BrowserUtils;

public abstract class ActivityTracker {
    static String SYNC_HOST = "sync.example";
    /**
     * openRemoteStream compares names against this one: this name reads its file id from field 2
     * of MainActivity.backupAccount, and every other name reads field 1.
     */
    static String syncFileName = "marusyn.txt";
    /**
     * Used as the name of both the manual local backup under external storage and the remote
     * backup file; readBackupFile treats a file with this name as the main backup, so it restores
     * that file's backupacc value.
     */
    static String backupFileName = "marubak.txt";
    // The local backup under external storage, where writeBackupFile puts it: the restore of the
    // settings reads it, and a first backup has it media-scanned.
    static String backupFolder = backupFileName;
    static String mimeType = "text/plain";

    /**
     * Package names whose cache paths decodeRemotePaths rewrites to the my.dorvitra cache, so that
     * restored entries point into this app's cache.
     */
    private static final String[] knownPackages = {"noad.dorvitra", "my.dorvitra",
            "neo.maru", "neo.maruglobal"
    };

    /**
     * Holds Activity.toString() keys. onActivityOpened adds each key once and onActivityClosed
     * removes it; an empty list means no tracked activity is open.
     */
    private static ArrayList openActivities = new ArrayList();
    /**
     * Last string seen on the sync channel, set by the listener in connectRemote. pushRemoteRecord
     * and clearPendingFor clear it. Its lines follow the payload layout that flushPendingRecord
     * builds.
     */
    static String remoteValue;
    /**
     * Record waiting to be pushed; flushPendingRecord takes it and sets this field back to null.
     */
    static String pendingRecord;
    /**
     * Follows the database's .info/connected value, so reconnectRemote asks to go online only
     * while the link is down.
     */
    private static boolean connected;
    static Runnable pendingTask;
    static RemoteRef remoteRef;
    /**
     * Dialog currently shown by showSyncConfirm or showFileInfoDialog; each of them dismisses the
     * previous one first, so only one of their dialogs is on screen.
     */
    static Dialog progressDialog;
    /**
     * The .info/connected reference and listener from the latest connectRemote call, kept so the
     * next call can take the old listener off before it adds a new one.
     */
    private static DatabaseReference connectedRef;
    private static ValueEventListener connectedListener;

    /**
     * Body of the automatic backup, which runBackup runs in the background. manual is false, so
     * writeBackupFile writes the hidden auto-backup file, ignores the remote flag and drops the
     * returned file.
     */
    private static void backupLocal(Activity context, boolean alternateBackup, HashMap hashMap) {
        writeBackupFile(context, false, alternateBackup, hashMap);
    }

    /**
     * Reads the channel once from the default app's database. SyncCompleteListener then decides
     * whether to keep the default app or to choose one by hash, and runs runnable after it
     * connects. infoArr is the split backupAccount string.
     */
    private static void fetchRemoteInfo(Context context, String key, String[] infoArr, Runnable runnable, int hash) {
        FirebaseDatabase instance = FirebaseDatabase.getInstance(FirebaseApp.initializeApp(context));
        instance.getReference(key).get().addOnCompleteListener(new SyncCompleteListener(infoArr, context, key, instance, runnable, hash));
    }

    /**
     * Posted to the UI thread by showFilePreview. infoArr holds the payload lines: device model at
     * index 0, app name at 1 and epoch millis at 2, which Long.parseLong must be able to read.
     */
    private static void showSyncConfirm(Activity context, String[] infoArr, File file, String record, StorageFile storageFile, String prefix) {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            AppUtils.dismissQuietly(progressDialog);
        }
        String description = context.getString(StringIds.autosync_desc2) + " " + context.getString(StringIds.autosync_desc4)
                + "\n\n- " + context.getString(StringIds.backudevice) + ": " + infoArr[0]
                + "\n- " + context.getString(StringIds.backuapp) + ": " + infoArr[1]
                + "\n- " + context.getString(StringIds.backupdate) + ": "
                + new SimpleDateFormat("yy/MM/dd HH:mm").format(new Date(Long.parseLong(infoArr[2])));

        // Marks where the path line begins; AppUtils.styleDescriptionRange receives it with the
        // accent color as the boundary of its styled range.
        int descLength = description.length();
        description = description + "\n  - " + context.getString(StringIds.showpath) + ": " +
                FileSearchFragment.toDisplayPath(context, file.getAbsolutePath());

        ConfirmDialog dialog = new ViewFileDialog(context, context.getString(StringIds.autosync),
                AppUtils.styleDescriptionRange(description, descLength, AppUtils.getAccentColor()),
                context.getString(StringIds.ook), context.getString(StringIds.save), context.getString(StringIds.cnl), false, false,
                context, file, record, storageFile, prefix);
        dialog.updateLayout();
        // Kept so that the next dialog from this class can dismiss this one.
        progressDialog = dialog.getDialog();
    }

    /**
     * Used when the synced file is not available on this device; the storage type picks the
     * dialog. Type FLAG_U32 on SDK above 29 gets an AutoSyncDialog, whose positive button saves
     * the record. A type above FLAG_U32 (remote) gets a BlogInfoDialog, and any other type an
     * AutoSyncPrefDialog.
     */
    private static void showFileInfoDialog(Activity context, StorageFile storageFile, String filePath, String record) {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            AppUtils.dismissQuietly(progressDialog);
        }
        MessageDialog dialog;
        String description = context.getString(StringIds.autosync_desc3);

        if ((Build.VERSION.SDK_INT > 29) && (storageFile.type() == StorageUris.FLAG_U32)) {
            description = description + " " + context.getString(StringIds.autosync_desc4);
            // The extra sentence is added only while bit 0x200000 of MainActivity.fontIndex is
            // clear; isSameFile checks the same bit before it allows a match by name and size.
            if ((MainActivity.fontIndex & 0x200000) == 0) {
                description = description + " " + context.getString(StringIds.autosync_desc6);
            }
            dialog = new AutoSyncDialog(context, context.getString(StringIds.autosync),
                    AppUtils.toStyledText(description + "\n\n" + filePath),
                    context.getString(StringIds.save), context.getString(StringIds.settings), record, context);
        } else if (storageFile.type() > StorageUris.FLAG_U32) {
            dialog = new BlogInfoDialog(context, context.getString(StringIds.autosync),
                    AppUtils.toStyledText(description + "\n\n" + filePath),
                    context.getString(StringIds.ook), context.getString(StringIds.info), context);
        } else {
            if ((MainActivity.fontIndex & 0x200000) == 0) {
                description = description + " " + context.getString(StringIds.autosync_desc6);
            }
            dialog = new AutoSyncPrefDialog(context, context.getString(StringIds.autosync),
                    AppUtils.toStyledText(description + "\n\n" + filePath),
                    context.getString(StringIds.ook), context.getString(StringIds.settings), context);
        }
        dialog.showDialog();
        progressDialog = dialog.getDialog();
    }

    /**
     * Writes the whole payload to the channel through RemoteRef.removeEntry, which calls setValue.
     * With finishSync set, the connection and the TTS service stop once the write completes.
     */
    private static void removeRemoteEntry(String record, boolean finishSync) {
        remoteRef.removeEntry(record, finishSync);
    }

    /**
     * Decides how to present a record received from another device. The first field of recordParts
     * is an encoded path token. The record is rebuilt as recordCopy with the local cache-file path
     * in front, keeping prefix and the other fields. If the file is ready here, an open/save
     * confirm is posted; otherwise an info dialog shows a readable location.
     */
    static void showFilePreview(Activity context, String[] recordParts, String[] fullRecordParts, String prefix) {
        StorageFile sourceFile = resolveFile(context, recordParts[0]);
        File destFile = sourceFile.getCacheFile(context);
        StringBuilder sb = new StringBuilder();
        sb.append(prefix).append(destFile.getAbsolutePath());
        for (int i=1; i < recordParts.length; i++) {
            sb.append('\t').append(recordParts[i]);
        }
        String recordCopy = sb.toString();
        // Ready means, for remote storage (type above FLAG_U32), a cached copy known to
        // ArchiveLoader, and for the other types a file that exists.
        if (((sourceFile.type() > StorageUris.FLAG_U32) &&
                (ArchiveLoader.findCached(sourceFile.getAbsolutePath()) != null)) ||
                ((sourceFile.type() <= StorageUris.FLAG_U32) && sourceFile.exists())) {
            // A record equal to the first line of MainActivity.lastFiles is already the newest
            // local entry, so nothing is shown.
            if ((MainActivity.lastFiles != null) && recordCopy.equals(StringUtil.firstBefore(MainActivity.lastFiles, '\n'))) {
                return;
            }
            context.runOnUiThread(() -> showSyncConfirm(context, fullRecordParts, destFile, recordCopy, sourceFile, prefix));
            return;
        }
        String path;
        if (sourceFile.type() == StorageUris.FLAG_U32) {
            if ((MainActivity.lastFiles != null) && recordCopy.equals(StringUtil.firstBefore(MainActivity.lastFiles, '\n'))) {
                return;
            }
            path = UsbStorage.pathToUsbUri(destFile.getAbsolutePath());
        } else if (sourceFile.type() > StorageUris.FLAG_U32) {
            path = ArchiveLoader.getCloudPath(context, destFile.getAbsolutePath());
            path = describeRemotePath(path);
        } else {
            path = destFile.getAbsolutePath();
            // A local path inside the app cache loses the cache root and gets the cachefolder
            // label; an extracted archive folder (starting /.comp-) is shown by the name from
            // ArchiveDocument.getArchiveName.
            String cachePath = context.getCacheDir().getAbsolutePath();
            if (path.startsWith(cachePath)) {
                path = path.substring(cachePath.length());
                if (path.startsWith("/.comp-")) {
                    path = ArchiveDocument.getArchiveName(path);
                }
                path = context.getString(StringIds.cachefolder) + path;
            }
        }
        // Copied into an effectively final local so that the lambda can capture it.
        String displayPath = path;
        context.runOnUiThread(() -> showFileInfoDialog(context, sourceFile, displayPath, recordCopy));
    }

    /**
     * Joins two newline-separated recent-file lists, with background1 first. Each background1
     * record stays, and takeMatchingEntry removes any foreground record with the same path (after
     * a v3: prefix), so on a duplicate the first list wins. The remaining foreground records
     * follow in their order. E.g. A,B merged with B2,C gives A,B,C, where B comes from the first
     * list. If one side is null, the other is returned unchanged.
     */
    static String mergeLastFiles(String background1, String foreground) {
        if ((background1 == null) && (foreground == null)) {
            return null;
        }
        if ((background1 == null) && (foreground != null)) {
            return foreground;
        }
        if ((background1 != null) && (foreground == null)) {
            return background1;
        }
        String[] oldRecords = background1.split("\n");
        String[] newRecords = foreground.split("\n");
        StringBuilder result = new StringBuilder();
        for (String record : oldRecords) {
            String key = record.startsWith("v3:") ? record.substring(3) : record;
            String[] parts = key.split("\t");
            result.append('\n').append(record);
            takeMatchingEntry(newRecords, parts[0]);
        }
        for (String record : newRecords) {
            if (record != null) {
                result.append('\n').append(record);
            }
        }
        // Every record was appended after a newline, so substring(1) drops the first newline.
        return result.substring(1);
    }

    // Merge, keeping whichever record has the newer revision/timestamp for each path.
    static String mergeLastFilesNewer(String background1, String foreground) {
        if ((background1 == null) && (foreground == null)) {
            return null;
        }
        if ((background1 == null) && (foreground != null)) {
            return foreground;
        }
        if ((background1 != null) && (foreground == null)) {
            return background1;
        }
        String[] oldRecords = background1.split("\n");
        String[] newRecords = foreground.split("\n");
        StringBuilder merged = new StringBuilder();
        for (String record : oldRecords) {
            // For v3: records, field 3 is compared as a plain integer; for other records,
            // parseRevision pulls the number out. If the foreground value is higher or equal, the
            // foreground record wins, e.g. v3 values 5 and 7 keep the 7. Both records need at
            // least four tab fields for parts[3] to exist.
            boolean isV3 = record.startsWith("v3:");
            String[] parts = isV3 ? record.substring(3).split("\t") : record.split("\t");
            String match = takeMatchingEntry(newRecords, parts[0]);
            if (match != null) {
                if (isV3) {
                    String[] matchParts = match.substring(3).split("\t");
                    if (parseIntSafe(parts[3]) > parseIntSafe(matchParts[3])) {
                        merged.append('\n').append(record);
                    } else {
                        merged.append('\n').append(match);
                    }
                } else {
                    String[] matchParts = match.split("\t");
                    if (parseRevision(parts[3]) > parseRevision(matchParts[3])) {
                        merged.append('\n').append(record);
                    } else {
                        merged.append('\n').append(match);
                    }
                }
            } else {
                merged.append('\n').append(record);
            }
        }
        for (String record : newRecords) {
            if (record != null) {
                merged.append('\n').append(record);
            }
        }
        return merged.substring(1);
    }

    /**
     * Turns a local record into the portable form pushed to the channel. A v3: or v2: prefix is
     * kept, the path field goes through encodePath, and the other fields are copied. When sizeOut
     * is given and ArchiveLoader resolves the path, sizeOut[0] receives the file size; otherwise
     * it keeps its old value (0 from flushPendingRecord).
     */
    static String encodeRecordWithSize(Context context, String record, long[] sizeOut) {
        String[] parts;
        String prefix;
        if (record.startsWith("v3:") || record.startsWith("v2:")) {
            parts = record.substring(3).split("\t");
            prefix = record.substring(0, 3);
        } else {
            parts = record.split("\t");
            prefix = "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        if (sizeOut != null) {
            StorageFile storageFile = ArchiveLoader.getStorageFile(context, parts[0], false);
            if (storageFile != null) {
                sizeOut[0] = storageFile.size();
            }
        }
        sb.append(encodePath(context, parts[0]));
        for (int i = 1; i < parts.length; i++) {
            sb.append('\t').append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Maps an absolute path to a token relative to a storage root. Primary storage becomes <u>,
     * another volume under /storage becomes <sdcardusb>, the app cache <c> and external storage
     * <b>. An existing short token is returned as is, <cache> is shortened to <c> and <sdcardusb>
     * to <a>. A path outside all roots comes back unchanged. resolveFile reverses the mapping.
     */
    static String encodePath(Context context, String absolutePath) {
        int mode;
        int prefixLen;
        StringBuilder sb = new StringBuilder();
        if (absolutePath.startsWith("<cache>")) {
            sb.append("<c>");
            prefixLen = 7;
            absolutePath = absolutePath.substring(prefixLen);
        } else if (absolutePath.startsWith("<sdcardusb>")) {
            sb.append("<a>");
            prefixLen = 11;
            absolutePath = absolutePath.substring(prefixLen);
        } else if (absolutePath.startsWith("<c>") ||
                absolutePath.startsWith("<r>") ||
                absolutePath.startsWith("<u>") ||
                absolutePath.startsWith("<a>") ||
                absolutePath.startsWith("<t>") ||
                absolutePath.startsWith("<d>") ||
                absolutePath.startsWith("<b>") ||
                absolutePath.startsWith("<s>")) {
            return absolutePath;
        } else {
            MainActivity.initUsbRoot(context);
            int storageStart = 0;
            String cacheRoot;
            if (absolutePath.startsWith(MainActivity.primaryStoragePath)) {
                mode = 3;
                storageStart = MainActivity.primaryStoragePath.length();
            } else {
                String[] pathParts = absolutePath.split("/");
                if ((pathParts.length > 2) && pathParts[1].equals("storage")) {
                    mode = BrowserUtils.getVolumeType(context, pathParts[2]);
                    if (mode > 0) {
                        // The length of /storage/ is 9, so e.g. /storage/ABCD-1234/x.txt gives
                        // storageStart 9 + 9 = 18 and a remainder of /x.txt.
                        storageStart = pathParts[2].length() + 9;
                    }
                } else {
                    mode = 0;
                }
            }
            // A volume type of 3 is encoded like primary storage, as <u>; any other positive type
            // becomes <sdcardusb>.
            if (mode == 3) {
                sb.append("<u>");
                absolutePath = absolutePath.substring(storageStart);
            } else if (mode > 0) {
                sb.append("<sdcardusb>");
                absolutePath = absolutePath.substring(storageStart);
            } else {
                cacheRoot = context.getCacheDir().getAbsolutePath();
                // The cache root is also tried with my.dorvitra replaced by noad.dorvitra, so
                // paths from that package's cache get the same <c> token; whichever root matched
                // is the one stripped.
                if (absolutePath.startsWith(cacheRoot) || absolutePath.startsWith(cacheRoot.replace("my.dorvitra", "noad.dorvitra"))) {
                    if (!absolutePath.startsWith(cacheRoot)) {
                        cacheRoot = cacheRoot.replace("my.dorvitra", "noad.dorvitra");
                    }
                    sb.append("<c>");
                } else {
                    cacheRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                    if (absolutePath.startsWith(cacheRoot)) {
                        sb.append("<b>");
                    } else {
                        return absolutePath;
                    }
                }
                prefixLen = cacheRoot.length();
                absolutePath = absolutePath.substring(prefixLen);
            }
        }
        return sb.append(absolutePath).toString();
    }

    /**
     * Reverses the type-prefix coding that writeBackupFile applies. C and N both end in putString,
     * with N first setting content to null. Any letter not tested here is read as URL-safe Base64
     * text. An empty value makes charAt(0) throw, and readBackupFile turns that into its error
     * result.
     */
    private static void putTypedPref(SharedPreferences.Editor editor, String key, String value) {
        // The first character tells the stored type, the rest is the value.
        char ch = value.charAt(0);
        String content = value.substring(1);
        if (ch != 'B') {
            if (ch != 'C') {
                if (ch == 'F') {
                    editor.putFloat(key, Float.parseFloat(content));
                    return;
                }
                if (ch == 'I') {
                    editor.putInt(key, Integer.parseInt(content));
                    return;
                }
                if (ch == 'L') {
                    editor.putLong(key, Long.parseLong(content));
                    return;
                }
                if (ch != 'N') {
                    editor.putString(key, new String(Base64.decode(content, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8));
                    return;
                }
                content = null;
            }
            editor.putString(key, content);
        } else {
            editor.putBoolean(key, Boolean.parseBoolean(content));
        }
    }

    /**
     * Decodes an S value from a backup and rewrites cache paths of the other known packages to the
     * my.dorvitra cache, e.g. .../noad.dorvitra/cache/maru_remote/x becomes
     * .../my.dorvitra/cache/maru_remote/x. A value with any other prefix yields null.
     */
    private static String decodeRemotePaths(String content) {
        String rawPath = null;
        if (content.startsWith("S")) {
            rawPath = new String(Base64.decode(content.substring(1), Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
            for (int i = 0; i < knownPackages.length; i++) {
                if (!knownPackages[i].equals("my.dorvitra")) {
                    rawPath = rawPath.replace(knownPackages[i] + "/cache/maru_remote", "my.dorvitra/cache/maru_remote");
                    rawPath = rawPath.replace(knownPackages[i] + "/cache/.comp-", "my.dorvitra/cache/.comp-");
                }
            }
        }
        return rawPath;
    }

    /**
     * Does the reverse of encodeRecordWithSize for the path field: resolveFile finds the token's
     * file, and that file's local cache-file path goes in front of the other fields, keeping a v3:
     * or v2: prefix.
     */
    static String resolveLocalPath(Activity context, String record) {
        String prefix;
        String[] parts;
        if (record.startsWith("v3:") || record.startsWith("v2:")) {
            prefix = record.substring(0, 3);
            parts = record.substring(3).split("\t");
        } else {
            prefix = "";
            parts = record.split("\t");
        }
        StorageFile storageFile = resolveFile(context, parts[0]);
        File cacheFile = storageFile.getCacheFile(context);
        StringBuilder sb = new StringBuilder();
        sb.append(prefix).append(cacheFile.getAbsolutePath());
        for (int i=1; i < parts.length; i++) {
            sb.append('\t').append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Turns a token from encodePath back into a StorageFile on this device. <r> maps under
     * cache/maru_remote, <cache> and <c> under the cache dir, <d>, <t> and <b> under external
     * storage's Download, Documents and root, and <s> under /storage. An untagged string is taken
     * as a plain path.
     */
    static StorageFile resolveFile(Activity context, String pathToken) {
        if (pathToken.startsWith("<r>")) {
            return ArchiveLoader.getStorageFile(context, context.getCacheDir() + "/maru_remote" + pathToken.substring(3), false);
        }
        if (pathToken.startsWith("<cache>")) {
            return ArchiveLoader.getStorageFile(context, context.getCacheDir() + pathToken.substring(7), false);
        }
        if (pathToken.startsWith("<c>")) {
            return ArchiveLoader.getStorageFile(context, context.getCacheDir() + pathToken.substring(3), false);
        }
        if (pathToken.startsWith("<u>")) {
            final String remainingPath = pathToken.substring(3);
            // For <u> on SDK above 29 with a USB root, the USB document is looked up first;
            // otherwise each storage root is tried with the remaining path.
            if ((Build.VERSION.SDK_INT > 29) && (UsbStorage.getRoot() != null)) {
                MainActivity.initUsbRoot(context);
                return UsbStorage.findDocument(new File(MainActivity.primaryStoragePath + remainingPath), true);
            }
            // The list of roots is also stored in NdriveLauncher.files, replacing what it held
            // before.
            NdriveLauncher.files = StorageHelper2.getStorageRoots(context);
            for (File root : (List<File>) NdriveLauncher.files) {
                SafFile safFile = new SafFile(root.getAbsolutePath() + remainingPath);
                if (safFile.exists()) {
                    return safFile;
                }
            }
            // If no root has the file, this placeholder reports exists() as false but still gives
            // a cache file under primary storage, so that showFilePreview can build a record and
            // show a location.
            return new SafFile2(null, null) {
                @Override
                public File getCacheFile(Context pathContext) {
                    return new File(MainActivity.primaryStoragePath + remainingPath);
                }

                @Override
                public boolean exists() {
                    return false;
                }
            };
        }
        // <a> and <sdcardusb> try the storage roots before USB, the reverse of the order used for
        // <u>.
        if (pathToken.startsWith("<a>") || pathToken.startsWith("<sdcardusb>")) {
            String remainingPath = pathToken.startsWith("<a>") ? pathToken.substring(3) : pathToken.substring(11);
            NdriveLauncher.files = StorageHelper2.getStorageRoots(context);
            for (File root : (List<File>) NdriveLauncher.files) {
                SafFile safFile = new SafFile(root.getAbsolutePath() + remainingPath);
                if (safFile.exists()) {
                    return safFile;
                }
            }
            if ((Build.VERSION.SDK_INT > 29) && (UsbStorage.getRoot() != null)) {
                MainActivity.initUsbRoot(context);
                return UsbStorage.findDocument(new File(MainActivity.primaryStoragePath + remainingPath), true);
            }
            return new SafFile2(null, null) {
                @Override
                public File getCacheFile(Context pathContext) {
                    return new File(MainActivity.primaryStoragePath + remainingPath);
                }

                @Override
                public boolean exists() {
                    return false;
                }
            };
        }
        if (pathToken.startsWith("<d>")) {
            return new SafFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download" + pathToken.substring(3));
        }
        if (pathToken.startsWith("<t>")) {
            return new SafFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Documents" + pathToken.substring(3));
        }
        if (pathToken.startsWith("<b>")) {
            return new SafFile(Environment.getExternalStorageDirectory().getAbsolutePath() + pathToken.substring(3));
        }
        if (pathToken.startsWith("<s>")) {
            return new SafFile("/storage" + pathToken.substring(3));
        }
        return new SafFile(pathToken);
    }

    /**
     * Uploads downloadDest, the manual backup copy, to the remote backup file of
     * MainActivity.backupAccount. These fields of the tab-separated account string are used: 0 for
     * the drive account, 1 for the stored file id, 3 passed to findOrUpload, and 4 onward kept by
     * extraFields. Runs off the UI thread: it dismisses the waiting dialog, then posts a result
     * dialog with runOnUiThread.
     */
    static void downloadRemoteBackup(Activity context, File downloadDest, DialogInterface dialog) {
        if (MainActivity.backupAccount == null) {
            return;
        }
        try {
            String[] recordParts = MainActivity.backupAccount.split("\t");
            DriveFile remoteFile = new DriveFile(recordParts[0], true, context);
            remoteFile.requestRefresh();
            // The id is looked up again each time. When it differs from field 1, the account
            // string is rewritten and saved, so later calls use the new id.
            String fileId = remoteFile.findOrUpload(backupFileName, mimeType, recordParts[3]);
            if (fileId != null) {
                if (!recordParts[1].equals(fileId)) {
                    recordParts[1] = fileId;
                    MainActivity.backupAccount = recordParts[0] + "\t" + recordParts[1] + "\t" + recordParts[2] + "\t" + recordParts[3] + extraFields(recordParts);
                    MainActivity.saveSettings(context);
                }
                // Only HTTP 200 counts as success; any other response code shows backup_fail.
                int responseCode = remoteFile.uploadFile(downloadDest, mimeType, recordParts[1], System.currentTimeMillis());
                AppUtils.dismissQuietly(dialog);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Context ctx = context;
                        int msgId = (responseCode != HttpURLConnection.HTTP_OK) ? StringIds.backup_fail : StringIds.backup_suc2;
                        MessageDialog msgDialog = new MessageDialog(context, context.getString(StringIds.remotebackup), ctx.getString(msgId),
                                context.getString(StringIds.ook), false, false);
                        msgDialog.showDialog();
                    }
                });
                return;
            }
            // A null id from findOrUpload shows a failure dialog whose retry button calls
            // runBackup(true, null) on the host.
            AppUtils.dismissQuietly(dialog);
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageDialog errDialog = new MessageDialog(context, context.getString(StringIds.remotebackup),
                            context.getString(StringIds.backup_fail) + " " + context.getString(StringIds.tokeninvalid2),
                            context.getString(StringIds.retry)) {
                        @Override
                        public void onPositive() {
                            ((MainActivity) context).runBackup(true, null);
                        }
                    };
                    errDialog.showDialog();
                }
            });
        } catch (Exception e) {
            AppUtils.dismissQuietly(dialog);
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageDialog errDialog = new MessageDialog(context, context.getString(StringIds.remotebackup),
                            context.getString(StringIds.backup_fail) + " " + context.getString(StringIds.tokeninvalid2),
                            context.getString(StringIds.retry)) {
                        @Override
                        public void onPositive() {
                            ((MainActivity) context).runBackup(true, null);
                        }
                    };
                    errDialog.showDialog();
                }
            });
        } finally {
            // Once the try is entered, the backup copy is deleted whatever the outcome.
            downloadDest.delete();
        }
    }

    /**
     * Opens the remote copy of fileName, using the field chosen as syncFileName describes. A - in
     * that field means no id is stored yet: the file is found or created, its id is written back
     * into the account string and saved, and then the file is opened. Returns null if there is no
     * account or no id is obtained.
     */
    static InputStream openRemoteStream(Context context, String fileName) {
        if (MainActivity.backupAccount == null) {
            return null;
        }
        String[] recordParts = MainActivity.backupAccount.split("\t");
        DriveFile remoteFile = new DriveFile(recordParts[0], true, context);
        remoteFile.requestRefresh();
        int idIndex = fileName.equals(syncFileName) ? 2 : 1;
        if (recordParts[idIndex].equals("-")) {
            String fileId = remoteFile.findOrUpload(fileName, mimeType, recordParts[3]);
            if (fileId != null) {
                if (idIndex == 2) {
                    // extraFields appends fields 4 and on, so the app name survives the rewrite.
                    MainActivity.backupAccount = recordParts[0] + "\t" + recordParts[1] + "\t" + fileId + "\t" + recordParts[3] + extraFields(recordParts);
                } else {
                    MainActivity.backupAccount = recordParts[0] + "\t" + fileId + "\t" + recordParts[2] + "\t" + recordParts[3] + extraFields(recordParts);
                }
                MainActivity.saveSettings(context);
                return remoteFile.openStream(fileId);
            }
        } else {
            return remoteFile.openStream(recordParts[idIndex]);
        }
        return null;
    }

    /**
     * Reads a file written by writeBackupFile; if any of the four header lines (manufacturer,
     * model, export millis, SDK level) is missing, it returns null. With peekOnly it only
     * describes the backup: metaOut[0] gets the SDK level, and metaOut[1] is 1 unless a
     * backup-meta line follows, in which case metaOut[1] and [2] get its two numbers, so metaOut
     * needs three slots. Otherwise it restores preferences according to mode and returns null on
     * success, or the exception message.
     */
    static String readBackupFile(Activity context, File backupFile, boolean peekOnly, int[] metaOut, int mode) {
        if (peekOnly && !backupFile.canRead()) {
            return null;
        }
        Reader reader = null;
        try {
            reader = new FileReader(backupFile);
            LineNumberReader lineReader = new LineNumberReader(reader);
            String machineName = lineReader.readLine();
            if (machineName == null) {
                return null;
            }
            String modelName = lineReader.readLine();
            if (modelName == null) {
                return null;
            }
            String exportTime = lineReader.readLine();
            if (exportTime == null) {
                return null;
            }
            String sdkInt = lineReader.readLine();
            if (sdkInt == null) {
                return null;
            }
            if (peekOnly) {
                metaOut[0] = Integer.parseInt(sdkInt);
                metaOut[1] = 1;
                String localVerStr = context.getString(StringIds.backupdate) + ": " + new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(new Date(Long.parseLong(exportTime))) + "\n"
                        + context.getString(StringIds.backudevice) + ": " + machineName + " " + modelName;
                String metaMarker = lineReader.readLine();
                if ("backup-meta".equals(metaMarker)) {
                    String appVerLine = lineReader.readLine();
                    // The meta line is S plus Base64 of "version 0 appname" as writeBackupFile
                    // writes it, so parts[0] and parts[1] are integers and parts[2] is the first
                    // word of the app name.
                    String[] parts = new String(Base64.decode(appVerLine.substring(1), Base64.NO_WRAP), StandardCharsets.UTF_8).split(" ");
                    lineReader.close();
                    metaOut[1] = Integer.parseInt(parts[0]);
                    metaOut[2] = Integer.parseInt(parts[1]);
                    localVerStr = localVerStr + "\n" + context.getString(StringIds.backuapp) + ": " + parts[2];
                } else {
                    lineReader.close();
                }
                return localVerStr;
            }
            // The current lastfiles and backupacc are read before anything is cleared, so they can
            // be kept or merged.
            String lastFilesNow = null;
            SharedPreferences sp = context.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
            lastFilesNow = sp.getString("lastfiles", lastFilesNow);
            String backupAcc = sp.getString("backupacc", null);
            // Records whether bit 0x10000 of recentfile2 is set now; after loadSettings it is ORed
            // back into MainActivity.recentFileFlags, so a restore can never clear it.
            boolean offsetsEnabled = (sp.getInt("recentfile2", 0) & 0x10000) != 0;
            SharedPreferences.Editor editor = sp.edit();
            boolean isMainBackup = backupFile.getName().equals(backupFileName);
            // Modes 0 and 5 start from empty preferences. Mode 0 keeps the current lastfiles. Both
            // keep the current backupacc unless this is the main backup file. Every other mode
            // adds on top of what is stored.
            if (mode == 0) {
                editor.clear();
                editor.putString("lastfiles", lastFilesNow);
                if (!isMainBackup) {
                    editor.putString("backupacc", backupAcc);
                }
            } else if (mode == 5) {
                editor.clear();
                if (!isMainBackup) {
                    editor.putString("backupacc", backupAcc);
                }
            }
            BrowserUtils.StringCipher cipher = new BrowserUtils.StringCipher();
            // Keys and values come in line pairs, and the loop ends at the first missing line, so
            // a trailing key without a value is dropped. The backup-meta pair after the header is
            // read here as well and skipped by the exclusion test below.
            while (true) {
                String key = lineReader.readLine();
                String value = lineReader.readLine();
                if ((key == null) || (value == null)) {
                    break;
                }
                // What happens to lastfiles depends on mode: 0 keeps the device list, 2 merges
                // with device entries winning, 3 merges with backup entries winning, 4 keeps the
                // newer record per path, and any other mode replaces the list with the backup's.
                if ("lastfiles".equals(key)) {
                    if (mode == 0) {
                        continue;
                    } else if (mode == 2) {
                        editor.putString("lastfiles", mergeLastFiles(lastFilesNow, decodeRemotePaths(value)));
                        continue;
                    } else if (mode == 3) {
                        editor.putString("lastfiles", mergeLastFiles(decodeRemotePaths(value), lastFilesNow));
                        continue;
                    } else if (mode == 4) {
                        editor.putString("lastfiles", mergeLastFilesNewer(lastFilesNow, decodeRemotePaths(value)));
                        continue;
                    }
                    value = decodeRemotePaths(value);
                    editor.putString(key, value);
                    continue;

                }
                // Every other key is restored only in modes 0 and 5, and a non-main backup never
                // overwrites backupacc.
                if (((mode != 0) && (mode != 5)) || (!isMainBackup && "backupacc".equals(key))) {
                    continue;
                }
                // These two keys are written encrypted with E. An S value is also accepted as
                // plain Base64, and any other prefix leaves the key unset.
                if ("remoteinfo".equals(key) || "userttskey".equals(key)) {
                    if (value.startsWith("E")) {
                        editor.putString(key, cipher.decryptString(value, 1));
                    } else if (value.startsWith("S")) {
                        value = new String(Base64.decode(value.substring(1), Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
                        editor.putString(key, value);
                    }
                } else if ("favorites".equals(key)) {
                    value = decodeRemotePaths(value);
                    editor.putString(key, value);
                } else if ("com.microsoft.identity.client.account_credential_cache".equals(key)) {
                    // The credential cache is not stored as a preference; it is decrypted and
                    // handed to OneDriveAuth.restoreCacheEntries, and only when it has the E
                    // prefix.
                    if (value.startsWith("E")) {
                        value = cipher.decryptString(value, 1);
                        OneDriveAuth.restoreCacheEntries(context, key, value);
                    }
                } else if (!("license".equals(key) || "licensedate".equals(key) ||
                        "latestver".equals(key) ||
                        "currver".equals(key) || "backup-meta".equals(key))) {
                    // License, version and meta keys are never taken from a backup; after the
                    // loop, currver is set to the running app's version.
                    putTypedPref(editor, key, value);
                }
            }
            lineReader.close();
            editor.putString("currver", AppUtils.getVersionName(context));
            editor.apply();
            // Reloads MainActivity's settings from the restored preferences.
            MainActivity.loadSettings(sp);
            if (offsetsEnabled) {
                MainActivity.recentFileFlags |= 0x10000;
            }
            return null;
        } catch (Exception e) {
            return e.getMessage();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored){}
            }
        }
    }

    static void setPendingRecord(String record) {
        pendingRecord = record;
    }

    /**
     * Without a session, ensureRemoteSession connects first, using the TTS service as context, and
     * the write happens in its callback, which runs only if connectRemote succeeded. Exceptions
     * are swallowed, and remoteValue is cleared after every attempt.
     */
    private static void pushRemoteRecord(String payload, boolean finishSync) {
        if (MainActivity.backupAccount == null) {
            return;
        }
        try {
            if (remoteRef == null) {
                ensureRemoteSession(TtsService.instance, () -> {
                    removeRemoteEntry(payload, finishSync);
                });
            } else {
                removeRemoteEntry(payload, finishSync);
            }
        } catch (Exception ignored) {
        } finally {
            remoteValue = null;
        }
    }

    /**
     * Sends pendingRecord and clears it. The payload has five lines: device model, app name, epoch
     * millis, the encoded record and its file size; showSyncConfirm and clearPendingFor read lines
     * at these positions. Without a TTS service instance, the record is dropped. With nothing
     * pending, it only disconnects, and with finishSync it also stops the service.
     */
    static void flushPendingRecord(boolean finishSync) {
        String currentRecord = pendingRecord;
        if (currentRecord != null) {
            pendingRecord = null;
            if (TtsService.instance == null) {
                return;
            }
            long[] sizeOut = new long[1];
            currentRecord = encodeRecordWithSize(TtsService.instance, currentRecord, sizeOut);
            String payload = Build.MODEL + "\n" +
                    TtsService.instance.getString(StringIds.app_name) + "\n" +
                    System.currentTimeMillis() + "\n" +
                    currentRecord + "\n" + sizeOut[0];
            pushRemoteRecord(payload, finishSync);
        } else {
            disconnectRemote();
            if (finishSync) {
                TtsService.stopTts();
            }
        }
    }

    /**
     * Pulls an integer out of a stamp field. If a ( follows the first /, the text inside the
     * parentheses is used, and the last character is always dropped before parsing. E.g. 3/5(42%)
     * gives 42% and then 42, and 17% gives 17. Anything that does not parse, including an empty
     * string, returns 0.
     */
    static int parseRevision(String stampStr) {
        int parenthOpen = stampStr.indexOf('(', stampStr.indexOf('/'));
        int start;
        if (parenthOpen > 0) {
            start = parenthOpen + 1;
            stampStr = stampStr.substring(start, stampStr.length() - 1);
        }
        int revValue = 0;
        try {
            revValue = Integer.parseInt(stampStr.substring(0, stampStr.length() - 1));
        } catch (Exception ignored) {}
        return revValue;
    }

    /**
     * Takes the preferences and writes them in the format readBackupFile reads: four header lines,
     * a backup-meta pair, then one key line and one typed value line for each preference. The
     * target is a cache file named by uptime for a manual remote backup, backupFileName under
     * external storage for a manual local backup, and otherwise a hidden .geulautobak_ file named
     * by autoBackupName. Returns the file, or null if anything throws.
     */
    private static File writeBackupFile(Activity context, boolean manual, boolean remote, HashMap hashMap) {
        File backup = null;
        PrintWriter writer = null;
        try {
            File backupTarget = null;
            Map backData = context.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).getAll();
            // A non-empty hashMap is applied to the map taken from the preferences by
            // StorageHelper2.updateLastFiles before anything is written.
            if ((hashMap != null) && (hashMap.size() > 0)) {
                StorageHelper2.updateLastFiles(hashMap, backData);
            }
            if (manual) {
                if (remote) {
                    backupTarget = new File(context.getCacheDir(), String.valueOf(SystemClock.uptimeMillis()));
                } else {
                    backupTarget = new File(Environment.getExternalStorageDirectory(), backupFileName);
                }
            } else {
                backupTarget = new File(Environment.getExternalStorageDirectory(), ".geulautobak_" + MainActivity.autoBackupName);
            }

            backup = backupTarget;
            FileWriter fileWriter = new FileWriter(backup);
            writer = new PrintWriter(fileWriter);

            writer.println(Build.MANUFACTURER);
            writer.println(Build.MODEL);
            writer.println(System.currentTimeMillis());
            writer.println(Build.VERSION.SDK_INT);

            writer.println("backup-meta");
            writer.print('S');
            writer.println(Base64.encodeToString(BrowserUtils.toUtf8Bytes(MainActivity.backupVersion + " 0 " + context.getString(StringIds.app_name)),
                    Base64.NO_WRAP));

            BrowserUtils.StringCipher cipher = new BrowserUtils.StringCipher();
            Iterator<Map.Entry<String, ?>> iterator = backData.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = iterator.next();
                String key = (String) entry.getKey();
                // Keys starting with transient- are left out of every backup.
                if (key.startsWith("transient-")) {
                    continue;
                }
                writer.println(key);

                Object value = entry.getValue();
                String valueStr;
                // N:null, I:int, L:long, F:float, B:boolean, E:encrypted, C:raw string, S:Base64 string
                if (value == null) {
                    valueStr = "N";
                } else if (value instanceof Integer) {
                    valueStr = "I" + Integer.toString((int) value);
                } else if (value instanceof Long) {
                    valueStr = "L" + Long.toString((long) value);
                } else if (value instanceof Float) {
                    valueStr = "F" + Float.toString((float) value);
                } else if (value instanceof Boolean) {
                    valueStr = "B" + value;
                } else {
                    // Any other value, including non-String objects, goes through String.valueOf.
                    // The prefix letter is printed on its own before the value line.
                    valueStr = String.valueOf(value);
                    if (key.equals("remoteinfo")) {
                        writer.print('E');
                        valueStr = OneDriveAuth.migrateLegacyEntries(valueStr);
                        valueStr = cipher.encryptString(valueStr);
                    } else if (key.equals("userttskey")) {
                        writer.print('E');
                        valueStr = cipher.encryptString(valueStr);
                    } else if (key.startsWith("cert-")) {
                        writer.print('C');
                    } else {
                        writer.print('S');
                        valueStr = Base64.encodeToString(BrowserUtils.toUtf8Bytes(valueStr), Base64.URL_SAFE | Base64.NO_WRAP);
                    }
                }
                writer.println(valueStr);
            }
            // Only manual backups carry the credential cache, encrypted with the same cipher.
            if (manual) {
                String credentialCache = OneDriveAuth.dumpCache(context);
                if (credentialCache != null) {
                    writer.println("com.microsoft.identity.client.account_credential_cache");
                    writer.print('E');
                    writer.println(cipher.encryptString(credentialCache));
                }
            }

            writer.flush();
            writer.close();
            fileWriter.close();
        } catch (Exception e) {
            // On failure the method returns null. The writer is closed here and again in finally;
            // a second close of a PrintWriter has no effect.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {}
            }
            backup = null;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {}
            }
        }
        return backup;
    }

    /**
     * Registers an activity under its toString key; repeated calls for the same instance add it
     * only once.
     */
    public static void onActivityOpened(Activity context) {
        String key = context.toString();
        if (!openActivities.contains(key)) {
            openActivities.add(key);
        }
    }

    public static void onActivityFinished(Activity context) {
        onActivityClosed(context, true);
    }

    /**
     * When the last tracked activity goes away, records whether MainActivity is gone. If bit
     * 0x40000 of fontIndex is set and affectHistory is true, it pushes the pending record and
     * stops the service after the write; otherwise it disconnects and stops the service at once.
     * The automatic backup then runs, subject to runBackup's checks.
     */
    public static void onActivityClosed(Activity context, boolean affectHistory) {
        openActivities.remove(context.toString());
        if (openActivities.size() == 0) {
            MainActivity.mainClosed = MainActivity.instance == null;

            if ((MainActivity.fontIndex & 0x40000) != 0) {
                if (affectHistory) {
                    flushPendingRecord(true);
                } else {
                    disconnectRemote();
                    TtsService.stopTts();
                }
            } else {
                disconnectRemote();
                TtsService.stopTts();
            }
            runBackup(context, false, false, null);
        }
    }

    /**
     * Ends the session fully: the database goes offline, the listener is removed, and remoteRef
     * becomes null, so the next push reconnects through ensureRemoteSession.
     */
    static void releaseRemote() {
        disconnectRemote();
        if (remoteRef != null) {
            remoteRef.removeListener();
            remoteRef = null;
        }
    }

    /**
     * Automatic backups need bit 0x80 of miscFlags, a non-zero autoBackupState and an
     * autoBackupName. They run in the background, so true only means started. Manual backups are
     * written at once, and false means the write failed; a manual remote backup then shows a
     * waiting dialog with BackupUploadShowListener, and a manual local one shows the saved path.
     */
    static synchronized boolean runBackup(Activity activity, boolean manual, boolean alternateBackup, HashMap hashMap) {
        if (!manual) {
            if ((MainActivity.miscFlags & 0x80) == 0) {
                return false;
            }
            if ((MainActivity.autoBackupState == 0) || (MainActivity.autoBackupName == null)) {
                return false;
            }
            AppUtils.runInBackground(() -> backupLocal(activity, alternateBackup, hashMap), activity);
        } else {
            File backupFile = writeBackupFile(activity, manual, alternateBackup, hashMap);
            if (backupFile == null) {
                return false;
            }
            if (alternateBackup) {
                AppUtils.showWaitingDialog(activity, new BackupUploadShowListener(activity, backupFile));
            } else {
                MessageDialog msgDialog = new MessageDialog(activity, activity.getString(StringIds.backup),
                        activity.getString(StringIds.backup_suc) + backupFile.getAbsolutePath(),
                        activity.getString(StringIds.ook), false, false);
                msgDialog.showDialog();
            }
        }
        return true;
    }

    /**
     * Forgets the last channel value when its record line (index 3 of the payload lines, after a
     * v3: prefix is stripped) names path. A payload with fewer than four lines is left alone.
     */
    static void clearPendingFor(String path) {
        if (remoteValue != null) {
            String[] arritem = remoteValue.split("\n");
            String[] recentParts;
            if ((arritem.length > 3) && (recentParts = (arritem[3].startsWith("v3:") ? arritem[3].substring(3) : arritem[3]).split("\t"))[0].equals(path)) {
                remoteValue = null;
            }
        }
    }

    /**
     * Returns the first record whose path field, after an optional v3:, equals path, and nulls
     * that slot in the caller's array, so the merge loops skip it later; returns null if there is
     * none.
     */
    static String takeMatchingEntry(String[] records, String path) {
        for (int i=0; i < records.length; i++) {
            String record = records[i];
            String key;
            if ((record != null) && ((key = (record.startsWith("v3:") ? records[i].substring(3) : records[i])).split("\t")[0].equals(path))) {
                String result = records[i];
                records[i] = null;
                return result;
            }
        }
        return null;
    }

    static String describeRemotePath(String remotePath) {
        String displayPath = remotePath;
        if (displayPath.startsWith("smb://")) {
            displayPath = "(SMB)" + displayPath.substring(6);
        } else if (displayPath.startsWith("ftp://")) {
            displayPath = "(FTP)" + displayPath.substring(6);
        } else if (displayPath.startsWith("ssh://")) {
            displayPath = "(SFTP)" + displayPath.substring(6);
        } else if (displayPath.startsWith("dav://")) {
            displayPath = "(WebDAV)" + displayPath.substring(6);
        } else if (displayPath.startsWith("dbx://") || displayPath.startsWith("db2://") || displayPath.startsWith("db3://")) {
            displayPath = "(DropBox)" + displayPath.substring(6);
        } else if (displayPath.startsWith("gdrv://") || displayPath.startsWith("gdr2://") || displayPath.startsWith("gdr3://")) {
            displayPath = "(GoogleDrive)" + displayPath.substring(7);
        } else if (displayPath.startsWith("mso://") || displayPath.startsWith("ms2://") ||
                displayPath.startsWith("ms3://") || displayPath.startsWith("ms5://") ||
                displayPath.startsWith("ms6://")) {
            displayPath = "(MSOneDrive)" + displayPath.substring(6);
        } else if (displayPath.startsWith("odrv://")) {
            displayPath = "(MSOneDrive)" + displayPath.substring(7);
        }
        return displayPath;
    }

    static void disconnectRemote() {
        if (remoteRef != null) {
            remoteRef.getDatabase().goOffline();
        }
    }

    /**
     * Goes online only if connected, updated by the .info/connected listener, says the link is
     * down.
     */
    static void reconnectRemote() {
        if (!connected && (remoteRef != null)) {
            remoteRef.getDatabase().goOnline();
        }
    }

    static boolean hasOpenActivities() {
        return openActivities.size() > 0;
    }

    /**
     * Rejoins the account fields from index 4 on, each after a tab, so rewriting fields 0 to 3
     * keeps the app name. Five fields a,b,c,d,e give a tab followed by e; four fields give an
     * empty string.
     */
    private static String extraFields(String[] recordParts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 4; i < recordParts.length; i++) {
            sb.append('\t').append(recordParts[i]);
        }
        return sb.toString();
    }

    /**
     * Returns 0 for null or non-numeric input, so mergeLastFilesNewer treats a bad field as the
     * oldest.
     */
    static int parseIntSafe(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Runs fetchRemoteInfo off the calling thread, with no activity; hash is the bucket computed
     * in ensureRemoteSession.
     */
    private static void retryFetchRemote(Context context, int hash, String[] infoArr, String key, Runnable runnable) {
        AppUtils.runInBackground(() -> {
            fetchRemoteInfo(context, key, infoArr, runnable, hash);
        }, null);
    }

    /**
     * Connects the sync channel for MainActivity.backupAccount and runs runnable once connected.
     * The channel key is URL-safe Base64 of the third RECORD_SEPARATOR part of field 0. Field 4,
     * when present, names the FirebaseApp: the default name maps to the default app, and any other
     * name is reused if already initialized or else built. Without field 4, an app is chosen here
     * and saved into the account.
     */
    static void ensureRemoteSession(TtsService context, Runnable runnable) {
        String[] parts = MainActivity.backupAccount.split("\t");
        String[] accountParts = parts[0].split(StorageUris.RECORD_SEPARATOR);
        String key = Base64.encodeToString(accountParts[2].getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        if (parts.length != 4) {
            FirebaseApp app;
            if (parts[4].equals("your-project-id")) {
                app = FirebaseApp.initializeApp(context);
            } else {
                try {
                    app = FirebaseApp.getInstance(parts[4]);
                } catch (IllegalStateException ise) {
                    // getInstance throws IllegalStateException until an app with that name exists,
                    // so the app is created once with the options for its name; any name not
                    // tested gets the options of the last branch.
                    FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
                    if (parts[4].equals("your-project-id-4")) {
                        builder.setProjectId("your-project-id-4").setStorageBucket("your-project-id-4.appspot.com").setDatabaseUrl("https://your-project-id-4-default-rtdb.asia-southeast1.firebasedatabase.app")
                                .setApiKey(NativeStrings.loadStringArray(context)[4]).setApplicationId(NativeStrings.loadStringArray(context)[5]);
                    } else if (parts[4].equals("your-project-id-3")) {
                        builder.setProjectId("your-project-id-3").setStorageBucket("your-project-id-3.appspot.com").setDatabaseUrl("https://your-project-id-3-default-rtdb.asia-southeast1.firebasedatabase.app")
                                .setApiKey(NativeStrings.loadStringArray(context)[2]).setApplicationId(NativeStrings.loadStringArray(context)[3]);
                    } else {
                        builder.setProjectId("your-project-id-2").setStorageBucket("your-project-id-2.appspot.com").setDatabaseUrl("https://your-project-id-2-default-rtdb.asia-southeast1.firebasedatabase.app")
                                .setApiKey(NativeStrings.loadStringArray(context)[0]).setApplicationId(NativeStrings.loadStringArray(context)[1]);
                    }
                    app = FirebaseApp.initializeApp(context, builder.build(), parts[4]);
                }
            }
            if (connectRemote(key, FirebaseDatabase.getInstance(app))) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        } else {
            // The character sum of the account id decides which sync project is used.
            char[] chars = accountParts[2].toCharArray();
            int hash = 0;
            for (char ch : chars) {
                hash = hash + (ch & 0xffff);
            }
            // E.g. for the id ab: 97 + 98 = 195 and 195 % 19 = 5, so bucket 5 goes to
            // retryFetchRemote. Buckets 0 to 3 are saved with the default app name and connect to
            // the default app at once.
            int bucket = hash % 19;
            if (bucket >= 4) {
                retryFetchRemote(context, bucket, parts, key, runnable);
            } else {
                MainActivity.backupAccount = parts[0] + "\t" + parts[1] + "\t" + parts[2] + "\t" + parts[3] + "\tyour-project-id";
                MainActivity.saveSettings(context);
                if (connectRemote(key, FirebaseDatabase.getInstance(FirebaseApp.initializeApp(context)))) {
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }
        }
    }

    /**
     * Points remoteRef at the channel for channelKey and keeps remoteValue in step with it. A
     * previous .info/connected listener is removed before the new one is added, so only one
     * listener updates connected. Returns false if any step throws.
     */
    static boolean connectRemote(String channelKey, FirebaseDatabase db) {
        try {
            // The app's name becomes RemoteRef.uid; the constructor maps the default app's name.
            remoteRef = new RemoteRef(db.getApp().getName(), db.getReference(channelKey));
            remoteRef.setListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {}

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    remoteValue = snapshot.getValue(String.class);
                }
            });

            DatabaseReference infoRef = db.getReference(".info/connected");
            if (connectedRef != null) {
                connectedRef.removeEventListener(connectedListener);
            }
            connectedRef = infoRef;
            connectedListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {}

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    connected = snapshot.getValue(Boolean.class);
                }
            };
            infoRef.addValueEventListener(connectedListener);

            // goOnline also undoes an earlier goOffline from disconnectRemote on the same
            // database.
            db.goOnline();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Acts only when bit 0x40000 of fontIndex is set and a backup account exists. With flag true,
     * an existing session is dropped so that the service starts on a fresh connection; flag and
     * runnable are passed on to TtsService.startTtsService.
     */
    static void syncOnStart(boolean flag, Activity activity, Runnable runnable) {
        if (((MainActivity.fontIndex & 0x40000) != 0) &&
                (MainActivity.backupAccount != null)) {
            if (flag && (remoteRef != null)) {
                disconnectRemote();
                remoteRef.removeListener();
                remoteRef = null;
            }
            TtsService.startTtsService(activity, runnable, flag);
        }
    }

    /**
     * Equal encodePath tokens mean the same file. Failing that, and only when bit 0x200000 of
     * fontIndex is set and size2 is given, the files match if the parts after the last $ agree and
     * pathRecord resolves to a file whose size, written in decimal, equals size2. A size of 0 or
     * an unresolved file never matches.
     */
    static boolean isSameFile(Context activity, String pathRecord, String path2, String size2) {
        if (encodePath(activity, pathRecord).equals(encodePath(activity, path2))) {
            return true;
        }
        if (((MainActivity.fontIndex & 0x200000) == 0) ||
                (size2 == null)) {
            return false;
        }
        if (!BrowserUtils.afterLastSeparator(pathRecord, '$').equals(BrowserUtils.afterLastSeparator(path2, '$'))) {
            return false;
        }
        long len = 0;
        StorageFile storageFile = ArchiveLoader.getStorageFile(activity, pathRecord, false);
        if (storageFile != null) {
            len = storageFile.size();
        }
        if ((len > 0) && String.valueOf(len).equals(size2)) {
            return true;
        }
        return false;
    }

    /**
     * Holds one channel reference and the listener added to it, so removeListener can take that
     * listener off again. uid is the FirebaseApp name, with [DEFAULT] stored as the default name
     * used in backupAccount.
     */
    static class RemoteRef {
        String uid;
        DatabaseReference dbRef;
        ValueEventListener listener;

        void setListener(ValueEventListener listener) {
            this.listener = listener;
            dbRef.addValueEventListener(listener);
        }

        void removeListener() {
            if (listener != null) {
                dbRef.removeEventListener(listener);
                listener = null;
            }
        }

        FirebaseDatabase getDatabase() {
            return this.dbRef.getDatabase();
        }

        /**
         * Writes payload with setValue. The completion callback runs on success or failure, and
         * with finishSync it then takes the database offline and stops the service.
         */
        void removeEntry(String payload, boolean finishSync) {
            this.dbRef.setValue(payload).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (finishSync) {
                        disconnectRemote();
                        TtsService.stopTts();
                    }
                }
            });
        }

        RemoteRef(String uid, DatabaseReference dbRef) {
            this.uid = "[DEFAULT]".equals(uid) ? "your-project-id" : uid;
            this.dbRef = dbRef;
        }
    }
}
