/*
 * Static helpers for a reader app's dialogs, storage volumes, cache folders, recent-file
 * bookkeeping, image export, link encoding and a small string cipher. Much of the state is shared
 * through static fields of MainActivity: the newline-separated recent list in lastFiles, the
 * option and flag bit fields, and the settings written back through its writeSettings. Several
 * helpers are paired and must stay in step. encodeLink and decodeLink share one prefix scheme,
 * writeBookmarksFile and restoreSdCardBookmarks share the "marusdcard_" file layout, and
 * getLocalizedResources and getLanguageIndex share the index order. Long-running copies share
 * one-element arrays with their background task and a 100 ms timer: a cancel flag, a start time
 * and a phase message. Image saving reports through a one-element alertType array that saveBitmap
 * sets and saveImage reads to choose the dialog it shows.
 */
package my.dorvitra;

import my.dorvitra.RecentFiles;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.StorageFile;
import app.storage.StorageUris;

import fc.ScrollBarTheme;

import ff.BlockCipher;

import hf.BlockEngine;

import jf.KeyParameter;

import a9.StringUtil;

import content.ContentSource;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.dorvitra.rar.RarFile;
import my.dorvitra.z7.Zip7Archive;

import org.apache.commons.compress.utils.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import my.download.AdBannerController;
import my.download.AppUtils;
import my.download.AttrIds;
import my.download.CacheClearTask;
import my.download.ChoiceListAdapter;
import my.download.ColorResources;
import my.download.DimenResources;
import my.download.DrawableIds;
import my.download.FileHandle;
import my.download.ImageViewActivity;
import my.download.LayoutIds;
import my.download.LoadFileDialog;
import my.download.MainActivity;
import my.download.MessageDialog;
import my.download.PageLocation;
import my.download.PageSource;
import my.download.PdfDownloadTask;
import my.download.SelectDirActivity;
import my.download.StringIds;
import my.download.StyleIds;
import my.download.ViewIds;
import my.download.CharSets;
import my.download.ArchiveLoader;
import my.download.ArchiveDocument;
import my.download.NdriveLauncher;
import my.download.BitmapUtils;
import my.download.NativeStrings;

// Miscellaneous UI, file and storage helpers.
public abstract class BrowserUtils {
	/**
	 * Lazily filled on the first expandAbbreviation call and kept for the life of the process; it
	 * maps each abbreviation, including its trailing dot, to the spoken word.
	 */
	static HashMap abbreviations;

	/* Input stream that counts bytes read and reports progress on the UI thread. */
	public static class ProgressInputStream extends InputStream {
		/**
		 * Its UI thread runs onReadListener after each successful read, so it must be non-null
		 * whenever a listener is set.
		 */
		Activity activity;
		/**
		 * Running total of bytes delivered so far; a listener can compare it with totalLength to
		 * show progress.
		 */
		public int getBytesRead() {
			return bytesRead;
		}
		public void setOnReadListener(Runnable onReadListener) {
			this.onReadListener = onReadListener;
		}

		/**
		 * Posted once per read call, not once per byte, so the single-byte read() posts one UI
		 * message for every byte.
		 */
		Runnable onReadListener;
		int bytesRead = 0;
		/**
		 * The caller's expected size; available() subtracts bytesRead from it, so the result goes
		 * negative if the source delivers more than this.
		 */
		int totalLength;
		InputStream source;
		@Override
		public int read() throws IOException {
			// Only a non-negative return counts as a byte; -1 (end of stream) is passed through
			// without counting or notifying.
			int n = source.read();
			if (n >= 0) {
				++bytesRead;
				if (onReadListener != null)
					activity.runOnUiThread(onReadListener);
			}
			return n;
		}
		@Override
		public int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// A return of 0, which a zero-length request can give, is turned into -1 below, so the
			// caller sees it as end of stream.
			int l = source.read(b, off, len);
			if (l > 0) {
				bytesRead += l;
				if (onReadListener != null)
					activity.runOnUiThread(onReadListener);
			}
			else
				l = -1;
			return l;
		}
		public ProgressInputStream(Activity activity, InputStream source, int totalLength) {
			this.activity = activity;
			this.source = source;
			this.totalLength = totalLength;
		}
		@Override
		public int available() {
			return totalLength - bytesRead;
		}
		@Override
		public void close() throws IOException {
			// The base InputStream.close does nothing, so the wrapped source is what actually gets
			// closed.
			super.close();
			source.close();
		}
	}
	/* Find the recent entry for path or an image in the same folder; returns its two saved numbers. */
	public static int[] findSavedPosition(String path, String[] prefLine) {
		// Walks lastFiles line by line in stored order and returns at the first image entry that
		// matches, so an earlier line wins over a later one for the same folder.
		if (MainActivity.lastFiles != null && path != null) {
			// The path must contain a separator; without one, lastIndexOf gives -1 and substring
			// throws.
			String dir = path.substring(0, path.lastIndexOf(File.separatorChar));
			StringTokenizer st = new StringTokenizer(MainActivity.lastFiles, "\n");
			while (st.hasMoreTokens()) {
				String sb = st.nextToken();
				String[] saved;
				// Lines may carry a three-character version prefix, which is removed before the
				// tab-separated fields are read.
				if (sb.startsWith("v2:") || sb.startsWith("v3:"))
					saved = sb.substring(3).split("\t");
				else
					saved = sb.split("\t");
				// Only entries whose first field has an image extension are considered; text and
				// document entries are skipped even if the path matches.
				if (AppUtils.isImageExtension(AppUtils.getExtension(saved[0]))) {
					// An image in the same folder also matches, so any page of a folder returns
					// the folder's saved position.
					if (path.equals(saved[0]) || dir.equals(saved[0].substring(0, saved[0].lastIndexOf(File.separatorChar)))) {
						// file or its sibling
						prefLine[0] = sb;
						// Example: the fields "/a/b/1.jpg", "12:3/40" and "5:0" give number 5 from
						// the third field and 12 from the text before "/" and ":" in the second,
						// so the result is {5, 12}. Unparsable parts fall back to 1 and 0.
						String[] numbers = saved[2].split(":");
						int number = AppUtils.parseIntOr(numbers[0], 1);
						numbers = saved[1].split("/");
						numbers = numbers[0].split(":");
						return new int[]{number, AppUtils.parseIntOr(numbers[0], 0)};
					}
				}
			}
		}
		// Also reached when lastFiles or path is null; prefLine is left untouched in that case.
		return null;
	}
	/* Show a dialog with the given width, or a width derived from the screen when it is not positive. */
	public static void showSizedDialog(Dialog dialog, Activity activity, int widthRatio) {
		// Any failure, such as a missing window, is swallowed and the dialog is then not shown.
		try {
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			Window window = dialog.getWindow();
			Display display = activity.getWindowManager().getDefaultDisplay();
			lp.copyFrom(window.getAttributes());
			int width;
			// A positive value is used as a pixel width. -3 caps at 610 dp against the display
			// width only, and any other value caps at 610 dp against the shorter display side.
			// Example: at density 3, 610 dp is 1830 px, so a 1080x2400 display gets 1080 either
			// way, while the same display turned to 2400x1080 gets 1830 with -3 and 1080
			// otherwise.
			if (widthRatio > 0)
				width = widthRatio;
			else if (widthRatio == -3)
				width = Math.min(AppUtils.dpToPx(activity, 610), display.getWidth());
			else
				width = Math.min(AppUtils.dpToPx(activity, 610), Math.min(display.getHeight(), display.getWidth()));
			lp.width = width;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// Showing a dialog for a finishing or destroyed activity throws, so in that case
			// nothing is shown and the attributes are not applied.
			if (!activity.isFinishing() && !activity.isDestroyed()) {
				if (MainActivity.fullscreenMode == 2) {
					dialog.show();
					// In fullscreen mode 2, focusability is restored only after the dialog is
					// shown.
					dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				}
				else
					dialog.show();
				// The width and height are written back to the same window after show(), together
				// with a transparent background that replaces the theme's frame.
				window.setAttributes(lp);
				window.setBackgroundDrawableResource(android.R.color.transparent);
			}
		}
		catch (Throwable ignore) {
		}
	}
	/**
	 * Index order 0 to 5 must match the indices returned by getLanguageIndex. Any other index
	 * returns the context's own resources unchanged.
	 */
	public static Resources getLocalizedResources(Context context, int langIndex) {
		Configuration conf = new Configuration(context.getResources().getConfiguration());
		Locale locale;
		if (langIndex == 0)
			locale = Locale.KOREAN;
		else if (langIndex == 1)
			locale = Locale.ENGLISH;
		else if (langIndex == 2)
			locale = Locale.JAPANESE;
		else if (langIndex == 3)
			locale = Locale.CHINESE;
		else if (langIndex == 4)
			locale = AppUtils.spanishLocale;
		else if (langIndex == 5)
			locale = AppUtils.turkishLocale;
		else
			return context.getResources();
		conf.setLocale(locale);
		// The locale goes into a copied Configuration and a new context, so the caller's context
		// keeps its configuration.
		Context localizedContext = context.createConfigurationContext(conf);
		return localizedContext.getResources();
	}
	/* Show the TTS-init-error dialog with a help link and a shortcut to the TTS settings. */
	public static void showTtsSetupDialog(final Activity activity) {
		// The negative button opens the help page and the positive button opens the system TTS
		// settings screen.
		MessageDialog dlg = new MessageDialog(activity, activity.getString(StringIds.tts_initerror)
			, activity.getString(StringIds.tts_initerror2), activity.getString(StringIds.ttsengines)
			, activity.getString(StringIds.info))
		{
			@Override
			public void onNegative() {
				// The link opens only when MessageDialog has set dismissed, so other negative
				// outcomes do nothing.
				if (dismissed) {
					String url = "https://help.example/tts-engines";
					BrowserUtils.openUrl(activity, url);
				}
			}
			@Override
			public void onPositive() {
				Intent intent = new Intent();
				// Started with no try/catch, so a device without this settings screen throws
				// ActivityNotFoundException to the caller.
				intent.setAction("com.android.settings.TTS_SETTINGS");
				activity.startActivity(intent);
			}
		};
		dlg.showDialog();
	}
	/* Look up the human-readable label for an external volume UUID. */
	public static String getVolumeLabel(Context context, String volumeUuid) {
		// The primary volume is skipped, so its UUID, if passed, is returned without a
		// description.
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		String volumeLabel = null;
		for (StorageVolume volume : sm.getStorageVolumes()) {
			if (volume.isPrimary())
				continue;
			if (volumeUuid.equals(volume.getUuid())) {
				volumeLabel = volume.getDescription(context);
				break;
			}
		}
		// Example: a matching volume described as "SD card" gives "ABCD-1234 (SD card)", and no
		// match gives "ABCD-1234".
		if (volumeLabel != null) volumeLabel = volumeUuid + " (" + volumeLabel + ")";
		else volumeLabel = volumeUuid;
		return volumeLabel;
	}
	/* Slightly shrink hint text so it fits a narrow field. */
	public static void shrinkHintText(EditText editText) {
		CharSequence hintText = editText.getHint();
		if (hintText == null) return;
		SpannableString spannableString = new SpannableString(hintText);
		spannableString.setSpan(new RelativeSizeSpan(0.9f), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		editText.setHint(spannableString);
	}
	/* Resolve the directory of a non-primary volume UUID, or null if not present. */
	public static File findVolumeDirectory(Context context, String volumeUuid) {
		// Same lookup as getVolumeLabel: the primary volume is skipped and the first UUID match
		// wins. It returns null when nothing matches.
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		File volumeDirectory = null;
		for (StorageVolume volume : sm.getStorageVolumes()) {
			if (volume.isPrimary())
				continue;
			if (volumeUuid.equals(volume.getUuid())) {
				// StorageVolume.getDirectory exists from API 30, so older releases build the path
				// under /storage from the UUID.
				if(29 < Build.VERSION.SDK_INT)
					volumeDirectory = volume.getDirectory();
				else
					volumeDirectory = new File("/storage/" + volumeUuid);
				break;
			}
		}
		return volumeDirectory;
	}

	/* Returns true if the char is a separator (punctuation, symbol or space). */
	public static boolean isSeparatorChar(int ch) {
		// Tests fixed code-point ranges in order and returns at the first range that matches.
		// Anything outside every listed range, including most letters and CJK text, is not a
		// separator.
		if (ch < 48) {
			return true;
		}
		if (57 < ch && ch < 65) {
			return true;
		}
		if (90 < ch && ch < 97) {
			return true;
		}
		if (122 < ch && ch < 128) {
			return true;
		}
		if (127 < ch && ch < 192) {
			// In this range every value counts as a separator except the eight listed, which
			// return false.
			return 131 != ch && 138 != ch && 140 != ch && 142 != ch && 154 != ch && 156 != ch && 158 != ch && 159 != ch;
		}
		if (8592 < ch && ch < 8703) {
			return true;
		}
		if (8192 <= ch && ch < 8304) {
			return true;
		}
		if (9632 <= ch && ch < 9983) {
			return true;
		}
		if (9984 <= ch && ch < 10176) {
			return true;
		}
		if (10752 <= ch && ch <= 11007) {
			return true;
		}
		if (12288 <= ch && ch < 12320) {
			return true;
		}
		if (65039 < ch && ch < 65050) {
			return true;
		}
		if (65280 < ch && ch < 65296) {
			return true;
		}
		if (65305 < ch && ch < 65313) {
			return true;
		}
		if (65338 < ch && ch < 65345) {
			return true;
		}
		if (65370 < ch && ch < 65382) {
			return true;
		}
		if (65503 < ch && ch < 65519) {
			return true;
		}
		return false;
	}
	/* Returns a string with leading/trailing whitespace and skip chars stripped. */
	public static CharSequence trimWhitespace(CharSequence text) {
		// Trims from both ends any char at or below a space and any char in
		// CharSets.skipCharsSecondary. Input made only of such chars gives an empty sequence, and
		// the result is a subSequence of the input, not a new string.
		int start = 0, end = text.length();
		while (start < end && (text.charAt(start) <= ' ' || CharSets.skipCharsSecondary.contains(text.charAt(start))))
			++start;
		while (start < end && (text.charAt(end-1) <= ' ' || CharSets.skipCharsSecondary.contains(text.charAt(end-1))))
			--end;
		return text.subSequence(start, end);
	}
	public static String getFileName(String path) {
		// Example: "/a/b/c.txt" gives "c.txt"; a path without '/' is returned whole. Only '/' is
		// treated as a separator.
		int i = path.lastIndexOf('/');
		if (i >= 0)
			path = path.substring(i + 1);
		return path;
	}
	/* Delete old auto-backups, keeping only the last five. */
	static void cleanOldBackups() {
		// Runs off the calling thread, and every exception is swallowed, so a failed listing or
		// delete leaves the backups as they are.
		AppUtils.runInBackground(new Runnable() {
			public void run() {
				try {
					List backupFiles = findBackupFiles();
					int i = 0;
					// findBackupFiles sorts by name suffix, and the loop deletes the first size-5
					// entries in that order. Example: 8 backups delete indices 2, 1 and 0 and keep
					// the last five; five or fewer delete nothing.
					if (backupFiles != null)
						for (i = backupFiles.size() - 5; i > 0; --i) {
							((File)backupFiles.get(i - 1)).delete();
						}
				} catch (Exception e) {
				}
			}
		},null);
	}
	/* Return the part of path after the last occurrence of separator ch (or '/' fallback). */
	public static String afterLastSeparator(String path, char separator) {
		// Falls back to '/' only when the given separator is absent. Example: "a\\b/c" with '\\'
		// gives "b/c", while "a/b" with '\\' gives "b".
		int i = path.lastIndexOf(separator);
		if (i < 0)
			i = path.lastIndexOf('/');
		if (i >= 0)
			path = path.substring(i + 1);
		return path;
	}
	/* Strip trailing characters <= 0x20 (whitespace and control chars). */
	public static String trimTrailing(String s) {
		// Example: "abc \n\t" gives "abc". When nothing is trimmed, the same String object is
		// returned.
		int n = s.length();
		while (n > 0 && s.charAt(n - 1) <= 32)
			--n;
		if (n < s.length())
			s = s.substring(0, n);
		return s;
	}
	/* Return the storage-root File whose path is a prefix of *path* (defaults to external). */
	public static File findStorageRoot(Context context, String path) {
		// The first entry in NdriveLauncher.files whose absolute path is a string prefix of path
		// wins, so list order decides between nested roots. With no list or no match, it falls
		// back to external storage.
		if (NdriveLauncher.files != null && NdriveLauncher.files.size() > 0) {
			for (File file : (List<File>) NdriveLauncher.files) {
				String dir = file.getAbsolutePath();
				if (path.startsWith(dir)) {
					return file;
				}
			}
		}
		return Environment.getExternalStorageDirectory();
	}
	/* Moves the cache dir, its preferences and remote cache entries from oldFileName to newFileName. */
	private static void renameEntry(Activity context, String oldFileName, String newFileName) {
		// Both names are resolved inside the book cache directory, so callers pass cache names
		// rather than full paths.
		File fromFile = new File(ArchiveLoader.getBookCacheDir(context), oldFileName);
		File toFile = new File(ArchiveLoader.getBookCacheDir(context), newFileName);
		SharedPreferences pref = context.getSharedPreferences("guelga-pref", 0);
		// Preferences keyed by the old absolute path are moved before the directory is renamed.
		// The recent list is then updated with the same two paths, so all three stay in step.
		ArchiveLoader.movePreferences(pref, fromFile.getAbsolutePath(), toFile.getAbsolutePath());
		fromFile.renameTo(toFile);
		RecentFiles.renameDirectory(fromFile.getAbsolutePath(), toFile.getAbsolutePath());
		// rename remote cache entries
		File cacheRemote = new File(context.getFilesDir().getAbsolutePath() + "/maru_remote");
		// listFiles returns null when the remote cache folder does not exist, and the loop is then
		// skipped.
		File[] files = cacheRemote.listFiles();
		if (files != null) {
			for (File file : files) {
				String cacheEntryName = file.getName();
				if (!file.isDirectory())
					continue;
				// Directories named exactly oldFileName, or oldFileName followed by "$" and a
				// suffix, are renamed. Example: with "abc" renamed to "xyz", "abc$2" becomes
				// "xyz$2" and "abcd" is left alone.
				if (cacheEntryName.equals(oldFileName))
					file.renameTo(new File(cacheRemote, newFileName));
				else if (cacheEntryName.startsWith(oldFileName + "$"))
					file.renameTo(new File(cacheRemote, newFileName + cacheEntryName.substring(oldFileName.length())));
			}
		}
	}
	/* Return volume type of a removable volume: 0 = not found, 1 = before API 30,
	   2 = mounted outside /mnt, 3 = under /mnt or without directory. */
	public static int getVolumeType(Context context, String volumeUuid) {
		int volumeType = 0;
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		for (StorageVolume volume : sm.getStorageVolumes()) {
			// Only removable volumes are matched here, unlike the primary-skipping lookups above,
			// so a secondary volume that is not removable reports 0.
			if (volume.isRemovable() && volumeUuid.equals(volume.getUuid())) {
				if(29 < Build.VERSION.SDK_INT) {
					File dir = volume.getDirectory();
					// API 30 and later read the real mount directory; a null directory counts as
					// 3, the same as a path under /mnt.
					volumeType = (dir != null && !dir.getAbsolutePath().startsWith("/mnt")) ? 2 : 3;
				}
				else {
					volumeType = 1;
				}
				break;
			}
		}
		return volumeType;
	}

	public static void renameOrDelete(Activity activity, String oldFileName, String newFileName, boolean rename) {
		// Both names must split into at least three fields on RECORD_SEPARATOR, or the index-2
		// assignment throws before anything is renamed or deleted.
		String[] oldRemotePath = oldFileName.split(StorageUris.RECORD_SEPARATOR);
		oldRemotePath[2] = "-";
		String[] newRemotePath = newFileName.split(StorageUris.RECORD_SEPARATOR);
		newRemotePath[2] = "-";
		String oldCacheName = ArchiveLoader.toCacheName(oldFileName);
		String newCacheName = ArchiveLoader.toCacheName(newFileName);
		// Renaming works on cache names derived by ArchiveLoader.toCacheName, while deleting
		// passes the original file name to deleteBook.
		if (rename)
			renameEntry(activity, oldCacheName, newCacheName);
		else
			deleteBook(activity, oldFileName);
	}
	/* Short file-format code: "CTC", "EC", or "TC". */
	public static String getFormatCode(String ext) {
		// The Kindle check comes first, so an extension it accepts returns "CTC" even if it is
		// also handled elsewhere.
		if (AppUtils.isKindleExtension(ext))
			return "CTC";
		else if ("epub".equals(ext))
			return "EC";
		else
			return "TC";
	}
	/* Rotate bitmap 90° when orientation doesn't match and scale. */
	public static Bitmap scaleBitmap(Bitmap thumbnail, int width, int height, int targetWidth, int targetHeight) {
		// A bitmap already at the target size is returned as the same object, with no copy.
		if (width != targetWidth || height != targetHeight) {
			// Rotates 90 degrees when one size is landscape and the other is not. Example: 800x600
			// into 300x400 is first rotated to 600x800 and then scaled to 300x400.
			if ((width > height) != (targetWidth > targetHeight)) {
				Matrix m = new Matrix();
				m.postRotate(90);
				thumbnail = Bitmap.createBitmap(thumbnail,0,0, width, height, m, true);
			}
			// Scaled without bilinear filtering (last argument false).
			thumbnail = Bitmap.createScaledBitmap(thumbnail, targetWidth, targetHeight, false);
		}
		return thumbnail;
	}
	/* String to UTF-8 byte array. */
	public static byte[] toUtf8Bytes(String str) {
		return str.getBytes(StandardCharsets.UTF_8);
	}
	/* Open a content URI via an ACTION_VIEW chooser; show "cannot load" toast on failure. */
	public static void openWithChooser(Context context, Uri contentUri) {
		try {
			// The URI goes in both the intent data and EXTRA_STREAM, with read permission granted.
			// The MIME type comes from the content resolver and may be null.
			Intent myIntent=new Intent();
			myIntent.setAction(Intent.ACTION_VIEW);
			myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			myIntent.setDataAndType(contentUri, context.getContentResolver().getType(contentUri));
			myIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
			context.startActivity(Intent.createChooser(myIntent, context.getString(StringIds.chooseaapp)));
		} catch (Exception ex) {
			Toast.makeText(context, StringIds.cannotload, Toast.LENGTH_SHORT).show();
		}
	}
	static boolean isCbzEntry(StorageFile info) {
		String ext = AppUtils.getExtension(info.name());
		// A ".zip" name is accepted without reading the file. Only ".cbz" is checked against the
		// four-byte header, and other extensions are rejected.
		if ("zip".equals(ext))
			return true;
		if (!"cbz".equals(ext))
			return false;
		/* open the file to check header; types above FLAG_U32 only off the main thread */
		if (info.type() > StorageUris.FLAG_U32 && Looper.myLooper() == Looper.getMainLooper())
			return false;
		// Only the first four bytes are read; a shorter stream or any read error gives false.
		try(InputStream is = info.openRange(0, -1)) {
			byte[] hd = new byte[4];
			return (4 == is.read(hd) && (hd[0] & 0x0ff) == 80 && (hd[1] & 0x0ff) == 75 && (hd[2] & 0x0ff) == 3 && (hd[3] & 0x0ff) == 4);
		}
		catch (IOException e) {
			return false;
		}
		finally {
			// The early main-thread return happens before the try, so an entry skipped there is
			// not closed here. Entries of type FLAG_U32 are closed after every check that reaches
			// the try.
			if (info.type() == StorageUris.FLAG_U32)
				info.close();
		}
	}
	static String getUppercaseLetters(String author) {
		// Keeps only uppercase chars in order. Example: "Abc Def" gives "AD", and an all-lowercase
		// name gives "".
		StringBuilder cap = new StringBuilder();
		for (char c : author.toCharArray())
			if (Character.isUpperCase(c))
				cap.append(c);
		return cap.toString();
	}
	/* Open file via FileProvider → showToast on failure. */
	public static void openFile(Context context, File file) {
		try {
			// FileProvider throws IllegalArgumentException for a file outside its configured
			// paths; that is reported with the same toast openWithChooser uses for its own
			// failures.
			Uri fileUri = FileProvider.getUriForFile(
					context, "my.dorvitra.fileprovider", file);
			BrowserUtils.openWithChooser(context, fileUri);
		} catch (IllegalArgumentException e) {

			Toast.makeText(context, StringIds.cannotload, Toast.LENGTH_SHORT).show();
		}
	}
	public static boolean isAnyAppInstalled(Activity activity, String... packageNames) {
		// Returns true at the first package that resolves, because getApplicationInfo throws for
		// one that is not installed. An empty argument list gives false.
		PackageManager pm  = activity.getPackageManager();
		for (String packageName : packageNames) {
			try
			{
				pm.getApplicationInfo(packageName, 0);
				return true;
			}
			catch(Exception e)
			{
			}
		}
		return false;
	}
	/* Open a URL in the user's browser; show an error toast if no app can open it. */
	static public void openUrl(Context context, String url) {
		// Only ActivityNotFoundException is caught; a malformed URL still parses and is handed to
		// the system.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ignore) {
			Toast.makeText(context,context.getString(StringIds.err),Toast.LENGTH_SHORT).show();
		}
	}
	public static Dialog showListDialog(Activity activity, String[] dirNames, TextView textView) {
		// Back cannot close the list, but a touch outside does. The adapter gets both the TextView
		// and the dialog, so a choice can update the field and close the list.
		Dialog langSelectDialog = new Dialog(activity, StyleIds.DialogNoTitle);
		langSelectDialog.setCancelable(false);
		langSelectDialog.setContentView(LayoutIds.notitlelist);
		langSelectDialog.setCanceledOnTouchOutside(true);
		// The window is made non-focusable and copies the activity's system UI visibility before
		// show(). showSizedDialog clears the same flag after showing when fullscreen mode 2 is on.
		langSelectDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		langSelectDialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
		ListView listDirs = (ListView) langSelectDialog.findViewById(ViewIds.mylist);
		// The list is as wide as textView, so textView must already be laid out; before layout its
		// width is 0.
		langSelectDialog.getWindow().setLayout(textView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		LayoutInflater inflater = activity.getLayoutInflater();
		ChoiceListAdapter langListAdapter = new ChoiceListAdapter(dirNames, inflater, textView, langSelectDialog);
		listDirs.setAdapter(langListAdapter);
		langSelectDialog.show();
		return langSelectDialog;
	}
	public static void downloadFile(String fontUrl, File fontFile) throws IOException {
		File parentDir;
		// The connection is opened before the cache cleanup, and the finally block disconnects it
		// on every path.
		URL url = new URL(fontUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("GET");
			connection.setDoInput(true);

			// font caching
			parentDir = fontFile.getParentFile();
			// Before each download, files in the target folder older than 7 days (604,800,000 ms,
			// which still fits in an int) are deleted. A missing folder is created instead.
			// fontFile must have a parent, or getParentFile returns null and this line throws.
			if (parentDir.exists()) {
				File[] files = parentDir.listFiles();
				if (files != null) {
					for (File cacheFile : files) {
						// delete old caches
						if (System.currentTimeMillis() - cacheFile.lastModified() > 7 * 24 * 3600 * 1000)
							cacheFile.delete();
					}
				}
			}
			else parentDir.mkdirs();

			// make file
			try (InputStream inputStream = connection.getInputStream();
				OutputStream outputStream = new FileOutputStream(fontFile)) {
				// The destination is opened only after the cleanup, so a fresh download is never
				// removed by the age check.
				IOUtils.copy(inputStream, outputStream);
			} catch (IOException e) {
				// A failed copy removes the partial file before rethrowing, so no truncated file
				// stays behind.
				fontFile.delete();
				throw e;
			}
		} finally {
			connection.disconnect();
		}
	}
	public static void showFontInstallDialog(Activity activity, String fontName, File fontFile, Runnable onSuccess, Runnable onCancel) {
		// The title, description and button texts are fixed here; fontFile and both callbacks are
		// passed to LoadFileDialog, which handles the download.
		LoadFileDialog dlg = new LoadFileDialog(activity, activity.getString(StringIds.installfont)
				, activity.getString(StringIds.install3rdfond), activity.getString(StringIds.downloadapp), activity, fontName, fontFile, onSuccess, onCancel);
		dlg.showDialog();
	}
	/* Returns true if the stream starts with a 7z signature. */
	static boolean is7zStream(InputStream fis) {
		// Reads at most six bytes and then closes the stream, so the caller cannot reuse it. A
		// short or failed read leaves zero bytes, which fail the signature check.
		byte[] hd = new byte[6];
		boolean result = false;
		try {
			fis.read(hd);
			fis.close();
		} catch (IOException ignore) {
		}
		result = is7zSignature(hd);
		return result;
	}
	static boolean is7zSignature(byte[] hd) {
		// At least six bytes are required, and each is compared with the fixed 7z signature.
		if (hd.length > 5 && hd[0] == (byte) 0x37 && hd[1] == (byte) 0x7a && (hd[2] & 0x0ff) == 188 && (hd[3] & 0x0ff) == 175 && hd[4] == 0x27 && hd[5] == 0x1c)
			return true;
		return false;
	}
	public static boolean isCjkCodePoint(int codepoint) {
		// Classifies by Unicode block, so whole blocks count, including the CJK symbols and
		// punctuation block, not just ideographs.
		Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(codepoint);
		return Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(unicodeBlock)
				|| Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(unicodeBlock)
				|| Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B.equals(unicodeBlock)
				|| Character.UnicodeBlock.CJK_COMPATIBILITY.equals(unicodeBlock)
				|| Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS.equals(unicodeBlock)
				|| Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(unicodeBlock)
				|| Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT.equals(unicodeBlock)
				|| Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT.equals(unicodeBlock)
				|| Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION.equals(unicodeBlock)
				|| Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS.equals(unicodeBlock)
				|| Character.UnicodeBlock.KANGXI_RADICALS.equals(unicodeBlock)
				|| Character.UnicodeBlock.IDEOGRAPHIC_DESCRIPTION_CHARACTERS.equals(unicodeBlock);
	}
	/* Return true if display width > height considering rotation. */
	public static boolean isNaturallyLandscape(Display display) {
		// Display.getSize reports the current rotated size, so the comparison is flipped at 90 and
		// 270 degrees. Example: a phone turned to ROTATION_90 reports 2400x1080, and x < y is
		// false, so it is not naturally landscape. An unknown rotation value returns true.
		int rotation = display.getRotation();
		boolean landscape = true;
		Point p = new Point();
		display.getSize(p);
		if (rotation == Surface.ROTATION_0 || Surface.ROTATION_180 == rotation) {
			landscape = (p.x > p.y);
		} else if (rotation == Surface.ROTATION_90 || Surface.ROTATION_270 == rotation) {
			landscape = (p.x < p.y);
		}
		return landscape;
	}
	/* Expand abbreviations at the end of *sb* (e.g., "Mr." → "Mister"). */
	public static boolean expandAbbreviation(StringBuilder sb) {
		// The table is built once and shared by every later call.
		if (abbreviations == null) {
			abbreviations = new HashMap();
			abbreviations.put("Mr.", "Mister");
			abbreviations.put("Ms.", "Mizz");
			abbreviations.put("Mrs.", "Missus");
			abbreviations.put("Dr.", "Doctor");
			abbreviations.put("Jr.", "Junior");
			abbreviations.put("Sr.", "Senior");
			abbreviations.put("Jan.", "January");
			abbreviations.put("Feb.", "February");
			abbreviations.put("Mar.", "March");
			abbreviations.put("Apr.", "April");
			/* May, June, July have no abbreviations */
			abbreviations.put("Aug.", "August");
			abbreviations.put("Sept.", "September");
			abbreviations.put("Oct.", "October");
			abbreviations.put("Nov.", "November");
			abbreviations.put("Dec.", "December");
			abbreviations.put("Mon.", "Monday");
			abbreviations.put("Tu.", "Tuesday");
			abbreviations.put("Tue.", "TuesDay");
			abbreviations.put("Tues.", "TuesDay");
			abbreviations.put("Wed.", "Wednesday");
			abbreviations.put("Th.", "Thursday");
			abbreviations.put("Thu.", "Thursday");
			abbreviations.put("Thur.", "Thursday");
			abbreviations.put("Thurs.", "Thursday");
			abbreviations.put("Fri.", "Friday");
			abbreviations.put("Sat.", "Saturday");
			abbreviations.put("St.", "Street");
			abbreviations.put("Ave.", "Avenue");
		}
		// Only the last three to six chars are tried, and only when they start the builder or
		// follow a space. The first length that fits is used, so a tail with a shorter candidate
		// never tries a longer one.
		int len = sb.length();
		if (len < 3) return false;
		int aLen = 3;
		// Example: "see Dr." has length 7 and a space at index 3, so the 3-char tail "Dr." becomes
		// "Doctor", giving "see Doctor". "Mrs." alone has length 4 and takes the second branch.
		if (len == 3 ||(len > 3 && sb.charAt(len - 4) == ' ')) {
			aLen = 3;
		}
		else if (len == 4 ||(len > 4 && sb.charAt(len - 5) == ' ')) {
			aLen = 4;
		}
		else if (len == 5 ||(len > 5 && sb.charAt(len - 6) == ' ')) {
			aLen = 5;
		}
		else if (len == 6 ||(len > 6 && sb.charAt(len - 7) == ' ')) {
			aLen = 6;
		}
		else return false;
		// The lookup is case-sensitive and includes the dot, so "dr." or "Dr" are not expanded.
		String word = (String) abbreviations.get(sb.substring(len - aLen));
		if (word != null) {
			sb.setLength(len - aLen);
			sb.append(word);
			return true;
		}
		else
			return false;
	}
	public static boolean isHeaderEncrypted2(FileHandle fileHandle) {
		if (fileHandle != null) {
			// Type 2 is read as RarFile and type 3 as Zip7Archive. Every other type, and null,
			// reports false.
			int formatType = fileHandle.getType();
			if (formatType == 2)
				return ((RarFile) fileHandle).isHeaderEncrypted();
			else if (formatType == 3)
				return ((Zip7Archive) fileHandle).isHeaderEncrypted();
		}
		return false;
	}
	/* Punctuation that read-aloud keeps in its "marks only" mode: the sentence and quote marks. */
	public static boolean isSoftDelimiter(char c) {
		return CharSets.fullWidthPunctuation.contains(c);
	}
	/* Question-mark characters. */
	public static boolean isQuestionMark(int codePoint) {
		// Only the eight listed code points count; other punctuation never does.
		return codePoint == 63
				|| codePoint == 191
				|| codePoint == 65046
				|| codePoint == 65110
				|| codePoint == 65311
				|| codePoint == 8263
				|| codePoint == 8264
				|| codePoint == 8265;
	}
	/* Return basename of unmounted /storage/ volume, or null if still mounted / not storage path. */
	public static String getUnmountedVolumeName(String dirName) {
		// Example: "/storage/ABCD-1234/books" returns "ABCD-1234" when /storage/ABCD-1234 does not
		// exist, and null when it does. Paths outside /storage always give null.
		if (dirName.startsWith("/storage/")) {
			String[] segments = dirName.substring(9).split("/");
			File volume = new File("/storage/" + segments[0]);
			if (!volume.exists()) {
				return segments[0];
			}
		}
		return null;
	}
	static boolean isWebpWithAlpha(InputStream is) {
		boolean hasAlpha = false;
		try {
			// check with header
			is.skip(12);
			byte[] signature = new byte[4];
			int n = is.read(signature);
			// If the read returns -1, building the String throws, the catch returns false, and the
			// stream is still closed.
			String header = new String(signature, 0, n);
			if ("VP8X".equals(header)) {
				is.skip(4);
				byte[]  b = new byte[4];
				// Only the extended "VP8X" header carries the flag byte read here; bit 0x10 of its
				// first byte marks alpha. Other chunk types always give false.
				if (4 == is.read(b) && (b[0] & 0x10) != 0)
					hasAlpha = true;
			}
		}
		catch (Exception ignore) {
		}
		finally {
			try {
				// The stream is closed on every path, so the caller must not read from it
				// afterwards.
				is.close();
			} catch (Exception ignored) {
			}
		}
		return hasAlpha;
	}
	public static boolean isOrientationLocked(Activity activity) {
		// Layout modes above 7 are never treated as locked. Otherwise a landscape configuration or
		// a landscape or reverse-landscape orientation setting counts as locked.
		if (MainActivity.layoutMode > 7) return false;
		Configuration conf = activity.getResources().getConfiguration();
		if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				|| MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
			return true;
		else
			return false;
	}
	public static String join(String[] keys, char delimiter) {
		// Each key is prefixed with the delimiter and the first char is then dropped. Example:
		// {"a","b"} with ',' builds ",a,b" and returns "a,b". keys must not be empty, or
		// substring(1) throws.
		StringBuilder sb = new StringBuilder();
		for (String k : keys)
			sb.append(delimiter).append(k);
		return sb.substring(1);
	}
	public static void showRecentDialog(Activity activity, TextView textView, final Dialog dlg) {
		// maxCount 0 makes showRecentFiles take the count from the settings, and isChooser is
		// true.
		showRecentFiles(activity, textView, dlg, true, 0);
	}
	/* True for .zip, or for .cbz with a ZIP signature. */
	static boolean isCbzFile(File info) {
		// Same rule as isCbzEntry, but for a local file: ".zip" is accepted by name, and ".cbz"
		// needs the four-byte header.
		String format = AppUtils.getExtension(info.getName());
		if ("zip".equals(format))
			return true;
		else if ("cbz".equals(format)) {
			try (InputStream is = new FileInputStream(info)) {
				byte[] hd = new byte[4];
				return (4 == is.read(hd) && (hd[0] & 0x0ff) == 80 && (hd[1] & 0x0ff) == 75 && (hd[2] & 0x0ff) == 3 && (hd[3] & 0x0ff) == 4);
			}
			catch (IOException e) {
				return false;
			}
		}
		else
			return false;
	}
	/* Build a deduplicated list of recently-opened paths to keep and launch cache cleanup. */
	public static void showRecentFiles(Activity activity, TextView textView, Dialog previousDialog, boolean isChooser, int maxCount) {
		ArrayList dirNames = new ArrayList();
		/* a non-positive maxCount takes the count from the settings */
		boolean reverse;
		// Flag 0x4000000 keeps 1 entry. Otherwise flag 0x8000000 keeps 10, and without either flag
		// the configured recent limit applies. reverse is set only for a negative maxCount.
		if (maxCount > 0)
			reverse = false;
		else {
			reverse = maxCount < 0;
			if ((MainActivity.recentFileFlags & 0x4000000) == 0)
				if ((MainActivity.recentFileFlags & 0x8000000) != 0)
					maxCount = 10;
				else maxCount = ImageViewActivity.getRecentFileLimit();
			else
				maxCount = 1;
		}
		// The row/column data, font and thumbnail folders are always in the keep list, whatever
		// the recent list holds.
		String cacheDir = activity.getCacheDir().getAbsolutePath();
		File remoteCache = activity.getFilesDir();
		dirNames.add(new File(remoteCache, ".rowcolor").getAbsolutePath());
		dirNames.add(new File(remoteCache, ".font").getAbsolutePath());
		dirNames.add(new File(cacheDir, "maru_thumbnail").getAbsolutePath());
		if (MainActivity.lastFiles != null) {
			// At most 100 recent lines are read, and limit caps the entries that keep their own
			// files.
			List<String> recents = StringUtil.split(MainActivity.lastFiles, '\n', 100);
			int limit = Math.min(maxCount, recents.size());
			for (int i = 0; i < recents.size(); ++i) {
				String firstLine = recents.get(i);
				if (firstLine.startsWith("v3:") || firstLine.startsWith("v2:"))
					firstLine = firstLine.substring(3);
				String[] saved = firstLine.split("\t");
				String extension = AppUtils.getExtension(saved[0]);
				// For image entries in the app cache, the parent folder is kept only within the
				// limit. The folder's data file is kept for every line, so data of older folders
				// survives while their images may not.
				if (ArchiveLoader.isAppCacheFile(activity, saved[0])) {
					if (AppUtils.isImageExtension(extension)) {
						String savedPath = new File(saved[0]).getParent();
						if (i < limit && !dirNames.contains(savedPath))
							dirNames.add(savedPath);
						File rowColData = ArchiveLoader.getFolderDataFile(activity, savedPath, false);
						if (rowColData != null) {
							savedPath = rowColData.getAbsolutePath();
							if (!dirNames.contains(savedPath))
								dirNames.add(savedPath);
						}
					} else if (i < limit && !dirNames.contains(saved[0]))
						dirNames.add(saved[0]);
				}
				File info = new File(saved[0]);
				// Within the limit, document-type files stored directly under the cache dir are
				// kept, and Kindle-type books also keep their extracted HTML folder.
				if (i < limit) {
					if (AppUtils.isPlainTextExtension(extension) || "pdf".equals(extension) || "epub".equals(extension) || AppUtils.isKindleExtension(extension) || AppUtils.isOfficeExtension(extension))
						if (saved[0].startsWith(cacheDir))
							if (!dirNames.contains(saved[0])) {
								dirNames.add(saved[0]);
							}
					if (AppUtils.isKindleExtension(extension)) {
						String htmlDir = AppUtils.getCacheDirFor(info, activity).getAbsolutePath();
						if (!dirNames.contains(htmlDir))
							dirNames.add(htmlDir);
					}
				}
				String parent = info.getParent();
				if (parent == null) continue;
				// A file whose parent is the cache dir itself is kept for every line, inside the
				// limit or not. Example: with a limit of 10 and 30 recents, all 30 such files
				// survive.
				if (parent.equals(cacheDir)) {
					if (!dirNames.contains(saved[0]))
						dirNames.add(saved[0]);
				}
			}
		}
		// The path list, reverse flag, remote cache dir and previous dialog go to CacheClearTask
		// on a background thread. This method only builds the list and removes nothing itself.
		AppUtils.runInBackground(new CacheClearTask(textView, activity, dirNames, reverse, remoteCache, previousDialog, isChooser), activity);
	}
	/* Reset progress bar to full (100%) state. */
	private static void setFullProgress(NumberProgressBar numberProgressBar) {
		numberProgressBar.setMax(100);
		numberProgressBar.setProgress(100);
	}
	/* Delete the extracted data of a file: URI and the file itself when it is an app cache file;
	   then remove empty parent folders up to the cache dir. */
	public static void deleteFileUri(Uri fileUri, Context context) {
		// Only file: URIs are handled; content: and null schemes return at once.
		String scheme = fileUri.getScheme();
		if (scheme == null || !scheme.equals("file"))
			return;

		File fileInfo = new File(fileUri.getPath());
		String ext = AppUtils.getExtension(fileInfo.getName());
		// Extracted data of a Kindle-type file is deleted first, and empty folders are then pruned
		// up to the cache dir.
		if (AppUtils.isKindleExtension(ext) && AppUtils.isExtracted(fileInfo, context)) {
			ArchiveDocument.deleteFileData(fileInfo, context);
			deleteEmptyParents(fileInfo.getParentFile(), context.getCacheDir());
		}
		// The file itself is deleted only when it lies in the app cache, so user files outside it
		// are never removed here.
		if (ArchiveLoader.isAppCacheFile(context, fileInfo.getAbsolutePath()) && fileInfo.delete())
			deleteEmptyParents(fileInfo.getParentFile(), context.getCacheDir());
	}
	/* Encode a URL into a compact Base64 form (short prefixes for known hosts). */
	public static String encodeLink(String dst) {
		String encodedLink;
		if (dst.equals("/"))
			return dst;
		else if (dst.startsWith("https://drive.google.com/"))
			encodedLink = "1/" + dst.substring(25);
		else if (dst.startsWith("https://www.dropbox.com/"))
			encodedLink = "2/" + dst.substring(24);
		else if (dst.startsWith("https://1drv.ms/"))
			return base64Encode(dst);
		else if (dst.startsWith("https://"))
			encodedLink = "s/" + dst.substring(8);
		else if (dst.startsWith("http://"))
			encodedLink = "h/" + dst.substring(7);
		else
			return base64Encode(dst);
		// Base64 here is URL-safe with no padding or line breaks, so the result can sit inside a
		// path or query.
		return base64Encode(encodedLink);
	}
	/* Delete stored data for a book: cached files, preferences, and recent entry. */
	public static void deleteBook(Activity activity, String fileName) {
		// Cached files and their bookmarks are removed first, then the data folder's bookmarks and
		// the recent entries. Settings are written last, so the saved state reflects every
		// removal.
		ArchiveLoader.removeBook(activity, fileName);
		SharedPreferences pref = activity.getSharedPreferences("guelga-pref", 0);
		File parentDir = ArchiveLoader.getDataDir(activity, ArchiveLoader.toCacheName(fileName));
		ArrayList parentFiles = new ArrayList();
		ArchiveDocument.collectFiles(parentDir, activity, parentFiles);
		for (File f : (ArrayList<File>) parentFiles) {
			MainActivity.removeBookmarks(pref, f.getAbsolutePath(), false);
		}
		MainActivity.removeBookmarks(pref, parentDir.getAbsolutePath(), true);
		MainActivity.removeItemsFor(fileName);
		// apply() writes asynchronously; the in-memory MainActivity state is already updated by
		// the calls above.
		SharedPreferences.Editor ed = pref.edit();
		MainActivity.writeSettings(ed);
		ed.apply();
	}

	/* Return sorted list of auto-backup files in external storage, or null if none. */
	public static List findBackupFiles() {
		// Only files whose name starts with ".geulautobak_" (13 chars) and has something after it
		// are listed; null means none or an unreadable folder.
		File[] files = Environment.getExternalStorageDirectory().listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isFile() && pathname.getName().startsWith(".geulautobak_") && pathname.getName().length() > 13)
					return true;
				else
					return false;
			}
		});
		if (files != null && files.length > 0) {
			List backupFiles = Arrays.asList(files);
			// Sorted by the name part after the 13-char prefix using AppUtils.compareNames;
			// cleanOldBackups relies on this order.
			Collections.sort(backupFiles, new Comparator() {
				public int compareFiles(File x1, File x2) {
					return AppUtils.compareNames(x1.getName().substring(13), x2.getName()
							.substring(13));
				}
				@Override
				public int compare(Object x0, Object x1) {
					return compareFiles((File)x0, (File)x1);
				}
			});
			return backupFiles;
		}
		else
			return null;
	}
	/* Delete files in the thumbnail cache folder (maru_thumbnail) older than 10 days. */
	static void cleanThumbnailCache(Activity activity) {
		// Deletes entries older than 10 days (864,000,000 ms, which fits in an int). Deletes are
		// not checked, so a failed delete is simply retried on the next call.
		File cacheDir = new File(activity.getCacheDir(), "maru_thumbnail");
		if (cacheDir.exists()) {
			File[] cacheFiles = cacheDir.listFiles();
			if (cacheFiles != null)
				for (File cacheFile : cacheFiles) {
					// delete old caches
					if (System.currentTimeMillis() - cacheFile.lastModified() > 10 * 24 * 3600 * 1000)
						cacheFile.delete();
				}
		}
	}
	public static boolean isPinNumeric() {
		// Besides testing, this clears MainActivity.ftpTarget when it is not exactly four digits,
		// so one failed check also drops the stored value. Character.isDigit accepts digits from
		// any script.
		if (MainActivity.ftpTarget == null)
			return false;
		if (MainActivity.ftpTarget.length() != 4) {
			MainActivity.ftpTarget = null;
			return false;
		}
		for (char c : MainActivity.ftpTarget.toCharArray())
			if (!Character.isDigit(c)) {
				MainActivity.ftpTarget = null;
				return false;
			}
		return true;
	}
	/* Run a copy task with a timed progress message and cancel handling. */
	static void runConvertWithProgress(final Activity activity, final StorageFile item, final File destFile, final int[] cancelOp
			, final int progressMax, NumberProgressBar numberProgressBar, TextView dlgTitle, final TextView dlgMessage, final Button dlgButton
			, Runnable onFinished, final Runnable onCancel) {
		// These one-element arrays are shared with PdfDownloadTask. The task sets previousTime and
		// progressMsg, and the timer below reads them to build the message.
		final long[] previousTime = new long[1];
		final String[] progressMsg = {"1/2"};
		final String[] dlgMsg = new String[1];
		final Runnable progressUpdater = new Runnable() {
			public void run() {
				dlgMessage.setText(dlgMsg[0]);
			}
		};
		// Starts 50 ms after scheduling and runs every 100 ms after the previous run ends.
		// PdfDownloadTask receives the executor so it can stop it.
		final ScheduledExecutorService progressTimer = Executors.newScheduledThreadPool(1);
		progressTimer.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				// A cancel stops the timer and calls onCancel once, but this run still goes on to
				// update the message.
				if (cancelOp[0] == FileUtils3.STATUS_CANCELLED) {
					progressTimer.shutdownNow();
					onCancel.run();
				}
				if (previousTime[0] > 0) {
					long timeElapsed = (SystemClock.uptimeMillis() - previousTime[0]);
					// The elapsed seconds are shown only while the phase is "1/2". Example: 3,500
					// ms after start the message reads "1/2 - 3". Until previousTime is set, no
					// message is posted.
					if (timeElapsed > 999 && "1/2".equals(progressMsg[0]))
						dlgMsg[0] = progressMsg[0] + " - " + (timeElapsed/1000);
					else
						dlgMsg[0] = progressMsg[0];
					activity.runOnUiThread(progressUpdater);
				}
			}
		}, 50, 100, TimeUnit.MILLISECONDS);

		/* Keep screen on */
		if (activity == MainActivity.instance)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The progress bar is set to full on the UI thread before the background copy starts.
		activity.runOnUiThread(()->setFullProgress(numberProgressBar));

		AppUtils.runInBackground(new PdfDownloadTask(previousTime, cancelOp, activity, onCancel, progressTimer, item, progressMax, numberProgressBar, progressMsg, destFile, dlgTitle, dlgMessage, dlgButton, onFinished), activity);
	}
	public static void applyOrientation(final Activity activity, final Activity act){
		// Before API 26 the request goes to activity; from 26 on it goes to act, and nothing happens
		// when act is null.
		if(Build.VERSION.SDK_INT < 26)
			if(MainActivity.orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
				activity.setRequestedOrientation(MainActivity.orientation);
			else // enable rotation
				AppUtils.applySensorOrientation(activity);
		else {
			if(act != null) {
				if(MainActivity.orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
					act.setRequestedOrientation(MainActivity.orientation);
				else // enable rotation
					AppUtils.applySensorOrientation(act);
			}
		}
	}
	/* Export a remote ContentSource to a local PDF file with progress UI. */
	public static void startPdfExport(final Activity activity, final String webUrl, final ContentSource remoteFt, final File localFile, final int[] cancelOp
			, NumberProgressBar numberProgressBar, TextView dlgTitle, final TextView dlgMessage, final Button dlgButton
			, Runnable onFinished, final Runnable onCancel) {
		// Sets up the dialog texts, cancel button and keep-screen-on flag. A 100 ms timer then
		// updates the message while DownloadTask copies remoteFt to localFile in the background.
		long fileSize = remoteFt.getSize();
		final String status_string = "...";
		// The size is clamped to the int range for the progress bar. Example: 3,000,000,000 bytes
		// becomes 2,147,483,647.
		numberProgressBar.setMax((int) Math.min(Integer.MAX_VALUE, fileSize));

		dlgTitle.setText(activity.getString(StringIds.topdf2));
		dlgMessage.setText(status_string);
		// The button only sets the shared cancel flag and disables itself; the timer below turns
		// that flag into onCancel and stops.
		dlgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Stop downloads */
				cancelOp[0] = FileUtils3.STATUS_CANCELLED;
				dlgButton.setEnabled(false);
				dlgButton.setText(StringIds.cnling);
			}
		});

		/* Keep screen on */
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		numberProgressBar.setMax((int) Math.min(Integer.MAX_VALUE, fileSize));
		// This five-byte header is passed unchanged to DownloadTask.
		final byte[] hd = new byte[]{(byte) 37, (byte) 80, (byte) 68, (byte) 70, (byte) 45};
		final long[] previousTime = new long[1];
		final String[] progressMsg = {"1/3"};
		final String[] dlgMsg = new String[1];
		final Runnable progressUpdater = new Runnable() {
			public void run() {
				dlgMessage.setText(dlgMsg[0]);
			}
		};
		final ScheduledExecutorService progressTimer = Executors.newScheduledThreadPool(1);
		// Same timer as runConvertWithProgress, except the elapsed seconds are shown during phase
		// "2/3".
		progressTimer.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				if (cancelOp[0] == FileUtils3.STATUS_CANCELLED) {
					progressTimer.shutdownNow();
					onCancel.run();
				}
				if (previousTime[0] > 0) {
					long timeElapsed = (SystemClock.uptimeMillis() - previousTime[0]);
					if (timeElapsed > 999 && "2/3".equals(progressMsg[0]))
						dlgMsg[0] = progressMsg[0] + " - " + (timeElapsed/1000);
					else
						dlgMsg[0] = progressMsg[0];
					activity.runOnUiThread(progressUpdater);
				}
			}
		}, 50, 100, TimeUnit.MILLISECONDS);

		AppUtils.runInBackground(new my.download.DownloadTask(activity, previousTime, remoteFt, localFile, progressTimer, dlgTitle, dlgButton, dlgMessage, onCancel, fileSize, numberProgressBar, webUrl, progressMsg, cancelOp, hd, onFinished), activity);
	}
	public static File getReferrerCacheFile(Activity activity, String remoteFileName, String[] appNameArr) {
		// appNameArr must hold at least two elements; they are filled with the referrer host and
		// its app label, and only when a referrer exists.
		Uri referrer = activity.getReferrer();
		if (referrer != null) { // cases like launched items from other apps
			appNameArr[0] = referrer.getHost();
			File newCacheDir = activity.getCacheDir();
			// The host is looked up as a package name; when that fails, getAppLabel returns the
			// host itself, which then names the subfolder.
			appNameArr[1] = getAppLabel(appNameArr[0], activity);
			newCacheDir = new File(newCacheDir, appNameArr[1]);
			newCacheDir.mkdirs();
			// If the subfolder cannot be created, the file goes straight into the cache dir
			// instead.
			if (!newCacheDir.exists())
				newCacheDir = activity.getCacheDir();
			return new File(newCacheDir, remoteFileName);
		} else {
			File cacheDir = activity.getCacheDir();
			return new File(cacheDir, remoteFileName);
		}
	}
	/* Copy *entry* to *file*; IO errors are ignored. */
	static void copyEntryToFile(final StorageFile entry, File file) {
		// Missing parent folders are created first. Any IOException is swallowed, so a failed copy
		// can leave a partial or empty file with no report.
		try {
			File parentFile = file.getParentFile();
			if (!parentFile.exists())
				parentFile.mkdirs();
			try(InputStream is = entry.openRange(-1, -1);
				FileOutputStream fos = new FileOutputStream(file)) {
				IOUtils.copy(is, fos);
			}
		}
		catch (IOException e) {
		}
		finally {
			// Entries of type FLAG_U32 are closed on every path, as in isCbzEntry.
			if (entry.type() == StorageUris.FLAG_U32) {
				entry.close();
			}
		}
	}
	private static String buildSmbKey(String str) {
		// Only the first three fields are kept. Example: fields s0, s1, s2, s3 give the key of s0,
		// s1, s2 joined by the separator. Fewer than three fields throws.
		String[] parts = str.split(StorageUris.RECORD_SEPARATOR);
		str = parts[0] + StorageUris.RECORD_SEPARATOR + parts[1] + StorageUris.RECORD_SEPARATOR + parts[2];
		return ArchiveLoader.encodeKey(str);
	}
	static String base64Decode(String encodedString) {
		// Uses the same flags as base64Encode and decodes the bytes as UTF-8.
		byte[] decodedBytes = Base64.decode(encodedString, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		return new String(decodedBytes, StandardCharsets.UTF_8);
	}
	/* Strip the last path segment (after StorageUris.RECORD_SEPARATOR) from an encoded key. */
	private static String stripLastSegment(String libCode) {
		// Drops the text from the last separator on; a key with no separator gives substring(0,
		// -1), which throws.
		return ArchiveLoader.encodeKey(libCode.substring(0,libCode.lastIndexOf(StorageUris.RECORD_SEPARATOR)));
	}
	static void deleteEmptyParents(File parentDir, File cacheDir) {
		// Deletes one empty folder per step upward and stops at null, at cacheDir, or at the first
		// folder whose delete fails, such as one that is not empty.
		if (parentDir == null || parentDir.equals(cacheDir))
			return;
		if (parentDir.delete())
			deleteEmptyParents(parentDir.getParentFile(), cacheDir);

	}
	/* Rename cache entries of remote (ftp/ssh/smb) books from the old key form to the new one. */
	public static void renameRemoteBooks(Activity activity) {
		// Each line of remoteBooks must contain a tab; the second field is the remote address.
		// Only ftp, ssh and smb entries are renamed, from the old key to the current cache name.
		if(MainActivity.remoteBooks != null)
			for(String str : MainActivity.remoteBooks.split("\n")){
				String[] pair = str.split("\t");
				String newVal;
				String key;
				if(pair[1].startsWith("ftp://") || pair[1].startsWith("ssh://")) {
					key = stripLastSegment(pair[1]);
					newVal = pair[1];
				}
				else if(pair[1].startsWith("smb://")) {
					key = buildSmbKey(pair[1]);
					newVal = pair[1];
				}
				else {
					continue;
				}
				renameEntry(activity, key, ArchiveLoader.toCacheName(newVal));
			}
	}

	/* Convert a Drawable to a Bitmap of the given size, using a pooled bitmap if available. */
	static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		// A pooled bitmap may still hold old pixels, so it is cleared to transparent before
		// drawing; a new bitmap already starts transparent.
		Bitmap bitmap = BitmapUtils.obtainPooledBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (bitmap == null)
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		else
			bitmap.eraseColor(Color.TRANSPARENT);

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		return bitmap;
	}
	public static void restoreSdCardBookmarks(String directory, String[] message, Context context) {
		// browse backup files
		message[0] = context.getString(StringIds.restoresdcard1).replace("{0}","0").replace("{1}","0");
		File backupDir = Environment.getExternalStorageDirectory();
		File[] files = backupDir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isFile() && pathname.getName().startsWith("marusdcard_"))
					return true;
				else
					return false;
			}
		});
		if (files != null) {
			HashSet bookSet = new HashSet();
			int recentFileLimit;

			if (MainActivity.lastFiles != null) {
				List<String> sortedLines = StringUtil.split(MainActivity.lastFiles, '\n', 100);
				// The limit is the free room left in the recent list and can be zero or negative,
				// in which case every new entry is counted as skipped.
				recentFileLimit = ImageViewActivity.getRecentFileLimit() - sortedLines.size();

				for (String line : sortedLines) {
					line = line.split("\t")[0];
					if (line.startsWith("v2:") || line.startsWith("v3:"))
						line = line.substring(3);
					bookSet.add(line);
				}
			}
			else
				recentFileLimit = ImageViewActivity.getRecentFileLimit();
			SharedPreferences pref = context.getSharedPreferences(
					"guelga-pref", 0);
			SharedPreferences.Editor ed = pref.edit();
			int countNew = 0;
			int countSkipped = 0;
			for (File bookmarkFile : files) {
				// delete old backups
				if (System.currentTimeMillis() - bookmarkFile.lastModified() <= 30L * 24 * 3600 * 1000) {
					String fileName = bookmarkFile.getName();
					// "marusdcard_" is 11 chars, so "marusdcard_ABCD-1234.txt" gives
					// "/storage/ABCD-1234", the old volume root that bookmark keys were saved
					// under.
					String baseFileName = "/storage/" + fileName.substring(11,
							fileName.lastIndexOf('.'));
					try (BufferedReader buffer = new BufferedReader(
								new InputStreamReader(new FileInputStream(
										bookmarkFile), "UtF-8"))) {
						StringBuilder sb = new StringBuilder();
						String str;
						while ((str=buffer.readLine()) != null) {
							int len = str.length();
							if (len > 3) {
								// The three-char prefix marks image entries with "(i)"; the prefix
								// is removed for every line, and lines of three chars or fewer are
								// ignored.
								boolean includesImage = str.startsWith("(i)");
								// every line has a three-char prefix
								str = str.substring(3);
								String[] bookmarkLine = str.split("\t");
								String filePath = directory + bookmarkLine[0];
								if (!(new File(filePath)).exists())
									continue;
								// Paths already in the recent list, or added from an earlier
								// backup line, are neither added again nor counted.
								if (!bookSet.contains(filePath)) {
									if (countNew < recentFileLimit) {
										if (includesImage) {
											sb.append("\nv3:");
											String prefVal;
											// Bookmark preferences stored under the old volume
											// path are moved to the same relative path under the
											// new directory.
											if ((prefVal = pref.getString("bm-img-" + baseFileName + bookmarkLine[0], null)) != null) {
												ed.remove("bm-img-" + baseFileName + bookmarkLine[0]);
												ed.putString("bm-img-" + filePath, prefVal);
											}
										}
										else {
											sb.append('\n');
											String prefVal;
											if ((prefVal = pref.getString("bm-txt-" + baseFileName + bookmarkLine[0], null)) != null) {
												ed.remove("bm-txt-" + baseFileName + bookmarkLine[0]);
												ed.putString("bm-txt-" + filePath, prefVal);
											}
										}
										// Image entries get the "v3:" prefix, and each new line
										// starts with a newline so it can be appended after
										// lastFiles.
										sb.append(directory).append(str);
										++countNew;
										bookSet.add(filePath);
									}
									else {
										++countSkipped;
									}
								}
							}
						}
						buffer.close();
						// New entries go after the existing recent list. With no list yet, the
						// leading newline is dropped.
						if (sb.length() > 0) {
							if (MainActivity.lastFiles != null) {
								sb.insert(0, MainActivity.lastFiles);
								MainActivity.lastFiles = sb.toString();
							}
							else
								MainActivity.lastFiles = sb.substring(1);
						}
						// The counts accumulate across backup files, so the final message covers
						// every file read. Any exception for one file is swallowed and the loop
						// moves to the next.
						message[0] = context.getString(StringIds.restoresdcard1).replace("{0}", String.valueOf(countNew)).replace("{1}",String.valueOf(countSkipped));
						MainActivity.writeSettings(ed);
						ed.apply();
					}
					catch (Exception e) {
					}
				}
				else
					bookmarkFile.delete();
			}
		}
	}
	/* Encode a string to URL-safe Base64 (UTF-8, default charset as fallback). */
	static String base64Encode(String encodedString) {
		try {
			// Falls back to the platform default charset only if the UTF-8 conversion throws.
			return Base64.encodeToString(BrowserUtils.toUtf8Bytes(encodedString), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch(Exception e) {
			return Base64.encodeToString(encodedString.getBytes(),Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		}
	}
	/* Save current page as an image file; messages user with success/error dialog. */
	public static void saveImage(Activity activity, final PageSource.PageDetails pr, File saveDir, boolean fromEdit, final int[] alertType) {
		// getBytesPerPixel is used as a source-type code: 100 exports the archive entry, 0 saves
		// through BitmapUtils, and other types save the rendered bitmap.
		File saveFile = null;
		final PageSource ps = pr.getSource();
		final int type = ps.getBytesPerPixel();
		Bitmap bitmap = null;
		String fileName = null;
		// Without fromEdit, archive and file sources keep their original bytes; only other sources
		// are re-encoded from the bitmap.
		if (!fromEdit) {
			// save original image
			if (type == 100)
				saveFile = ((ArchivePageSource)ps).exportPage(pr.getPage(), saveDir, alertType);
			else if (type == 0)
				saveFile = ((BitmapUtils)ps).savePage(pr.getPage(), saveDir, alertType);
			else {
				if (ps.getBytesPerPixel() != 11 && ps.getBytesPerPixel() != 5) {
					bitmap = pr.getBitmap();
					fileName = ps.getPageName(pr.getPage());
				}
				else {
					bitmap = pr.getBitmap();
					// Example: page index 4 of a source named "Book" is saved as "(Book)#5.png";
					// the number is 1-based.
					fileName = "(" + ps.getName() + ")#" + (pr.getPage().index + 1) + ".png";
				}
				saveFile = saveBitmapAuto(bitmap, saveDir, fileName, alertType);
			}
		}
		else {
			// With fromEdit, the rendered bitmap is always saved as PNG, named after the page's
			// file name in parentheses.
			if (type != 11 && ps.getBytesPerPixel() != 5) {
				fileName = "(" + getFileName(ps.getPageName(pr.getPage())) + ").png";
			}
			else {
				fileName = "(" + ps.getName() + ")#" + (pr.getPage().index+1) + ".png";
			}
			bitmap = pr.getBitmap();
			saveFile = saveBitmapAuto(bitmap, saveDir, fileName, alertType);
		}
		MessageDialog alertDlg = null;
		// The outcome is read from alertType and the saved file: success needs both a non-negative
		// code and a file. -2 means the file exists, -1 means the folder could not be made, and
		// any other failure shows a toast.
		if (alertType[0] >= 0 && saveFile != null)
			alertDlg = new MessageDialog(activity, activity.getString(StringIds.shareimage2)
					, AppUtils.toStyledText(activity.getString(StringIds.filesaved) + "\n\n" +
					saveFile.getAbsolutePath()), false, false);
		else if (alertType[0] == -2) {
			// On -2, the dialog offers overwrite or picking another folder. Picking stores the
			// page in ImageViewActivity.pendingExport for the folder chooser started with request
			// code 55.
			new MessageDialog(activity, activity.getString(StringIds.shareimage2)
					, activity.getString(StringIds.sameexist)
					, activity.getString(StringIds.ook)
					, activity.getString(StringIds.changefolder4)) {
				@Override
				public void onNegative() {
					if (dismissed) {
						ImageViewActivity.pendingExport = pr;
						Intent intent = new Intent(activity,
								SelectDirActivity.class);
						intent.putExtra("title", activity.getString(StringIds.changefolder4));
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.putExtra("file", saveDir);
						intent.putExtra("convert",fromEdit);
						intent.putExtra("onlywrite", true);
						activity.startActivityForResult(intent, 55);
					}
				}

				@Override
				public void onPositive() {
					// Setting the code to 1 makes saveBitmap overwrite the existing file on the
					// retry.
					alertType[0] = 1;
					saveImage(activity, pr, saveDir, fromEdit, alertType);
				}
			}.showDialog();
			return;
		}
		else if (alertType[0] == -1)
			alertDlg = new MessageDialog(activity, activity.getString(StringIds.warning)
				,  activity.getString(StringIds.editcomplete4), false, false);
		else {
			Toast.makeText(activity, StringIds.cannotload, Toast.LENGTH_SHORT).show();
			return;
		}
		alertDlg.showDialog();
	}
	/* Save current page to cache dir, then share via FileProvider. */
	public static void shareImage(final Activity activity, final PageSource.PageDetails pr) {
		// needsConversion decides whether the dialog shows the conversion warning and check box.
		// The save-folder button appears only for pages inside an archive.
		final boolean fromEdit = pr.needsConversion();
		final PageSource ps = pr.getSource();
		final boolean hasSavePath = pr.isInArchive();
		String desc = activity.getString(StringIds.shareimage_desc);
		if (fromEdit)
			desc += " " + activity.getString(StringIds.convertimg_warn);
		desc += "\n\n" + pr.getSource().getPageName(pr.getPage());
		MessageDialog alertDlg = new MessageDialog(activity
				, activity.getString(StringIds.shareimage)
				, AppUtils.toStyledText(desc), activity.getString(StringIds.shareimage3)
				, false, true, fromEdit
				, hasSavePath ? activity.getString(StringIds.shareimage2) : null
				,false) {

					@Override
					public void onPositive() {
						// Option bit 0x2000 stores the isDoNotShowAgain state and is saved before
						// anything is written.
						MainActivity.optionFlags = isDoNotShowAgain() ? (MainActivity.optionFlags | 0x2000)
								: (MainActivity.optionFlags & ~0x2000);
						MainActivity.saveSettings(activity);
						File cacheDir = new File(activity.getCacheDir(), ".shareimage");
						// The code starts at 1, so saveBitmap overwrites earlier files in the
						// .shareimage cache folder instead of stopping at -2.
						int[] alertType = new int[]{1};
						File saveFile = null;
						// This branch keeps the original bytes where the source allows it, as
						// saveImage does without fromEdit. The other path below always re-encodes
						// the bitmap as PNG.
						if (!fromEdit || isDoNotShowAgain()) {
							if (ps.getBytesPerPixel() == 100)
								saveFile = ((ArchivePageSource)ps).exportPage(pr.getPage()
										, cacheDir, alertType);
							else if (ps.getBytesPerPixel() == 0)
								saveFile = ((BitmapUtils)ps).savePage(pr.getPage()
										, cacheDir, alertType);
							else if (ps.getBytesPerPixel() != 11 && ps.getBytesPerPixel() != 5) {
								saveFile = saveBitmapAuto(pr.getBitmap()
										, cacheDir, ps.getPageName(pr.getPage()), alertType);
							}
							else {
								saveFile = saveBitmapAuto(pr.getBitmap()
										, cacheDir, "(" + ps.getName() + ")#" + (pr.getPage().index + 1) + ".png", alertType);
							}
							shareFileIntent(activity, saveFile);
							return;
						}
						String fileName = null;
						if (ps.getBytesPerPixel() != 11 && ps.getBytesPerPixel() != 5) {
							String pageName = ps.getPageName(pr.getPage());
							fileName = "(" + getFileName(pageName) + ").png";
						}
						else {
							fileName = "(" + ps.getName() + ")#" + (pr.getPage().index + 1) + ".png";
						}
						saveFile = saveBitmapAuto(pr.getBitmap()
									, cacheDir, fileName, alertType);
						shareFileIntent(activity, saveFile);
					}

					@Override
					public void onNegative() {
						// Reacts only when the folder button was offered and dismissed is set; the
						// chosen folder comes back through request code 55.
						if (hasSavePath && dismissed) {
							MainActivity.optionFlags = isDoNotShowAgain() ? (MainActivity.optionFlags | 0x2000)
									: (MainActivity.optionFlags & ~0x2000);
							MainActivity.saveSettings(activity);
							Intent intent = new Intent(activity,
									SelectDirActivity.class);
							intent.putExtra("title", activity.getString(StringIds.changefolder4));
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
							intent.putExtra("last", true);
							intent.putExtra("convert",fromEdit && !isDoNotShowAgain());
							intent.putExtra("onlywrite", true);
							activity.startActivityForResult(intent, 55);
						}
					}
		};
		// The box starts checked when option bit 0x2000 is clear.
		if (fromEdit)
			alertDlg.addCheckBox(activity.getString(StringIds.convertimg), (MainActivity.optionFlags & 0x2000) == 0);
		alertDlg.showDialog();
	}
	/* Compress bm into saveDir/fileName; alertType[0] becomes -1 if the folder can't be made,
	   -2 if the file exists and alertType[0] was 0. */
	private static File saveBitmap(Bitmap bm, File saveDir, String fileName, Bitmap.CompressFormat compressFormat, int[] alertType) {
		// alertType[0] is both input and output: 0 on input forbids overwriting, and the outputs
		// are described above.
		FileOutputStream fos = null;
		File saveFile = null;
		try {
			if (!saveDir.exists())
				if (!saveDir.mkdirs()) {
					alertType[0] = -1;
					return null;
				}
			saveFile = new File(saveDir, fileName);
			// An existing file is overwritten unless the code is 0.
			if (saveFile.exists())
				if (alertType[0] == 0) {
					alertType[0] = -2;
					return null;
				}
			fos = new FileOutputStream(saveFile);
			// Quality 100 is ignored for PNG and gives maximum quality for JPEG and WEBP.
			bm.compress(compressFormat, 100, fos);
			fos.close();
			return saveFile;
		}
		catch (IOException e) {
			saveFile.delete();
			return null;
		}
	}
	public static Spanned fromHtml(String source) {
		return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
	}
	/* Save bitmap by auto-detecting format from fileName extension (PNG/WEBP/default JPG). */
	static File saveBitmapAuto(Bitmap bitmap, File saveDir, String fileName, int[] alertType) {
		// Folder parts of fileName are dropped first, so the file always lands directly in
		// saveDir.
		fileName = getFileName(fileName);
		String format = AppUtils.getExtension(fileName);
		Bitmap.CompressFormat compressFormat;
		if ("png".equals(format))
			compressFormat = Bitmap.CompressFormat.PNG;
		else if ("webp".equals(format))
			compressFormat = Bitmap.CompressFormat.WEBP;
		else {
			// Names without a supported extension become JPEG. Example: "p01.gif" becomes
			// "(p01.gif).jpg", and "cover" becomes "cover.jpg".
			if (!("jpg".equals(format) || "jpeg".equals(format))) {
				if (fileName.indexOf('.') > 0)
					fileName = "(" + fileName + ").jpg";
				else
					fileName += ".jpg";
			}
			compressFormat = Bitmap.CompressFormat.JPEG;
		}

		return saveBitmap(bitmap, saveDir, fileName, compressFormat, alertType);
	}
	public static String decodeLink(String dst) {
		// Reverses encodeLink. A decoded value without a known prefix, such as a whole link
		// encoded as is, is returned unchanged.
		if ("/".equals(dst)) return dst;
		String item = base64Decode(dst);
		if (item.startsWith("1/"))
			return "https://drive.google.com/" + item.substring(2);
		else if (item.startsWith("2/"))
			return "https://www.dropbox.com/" + item.substring(2);
		else if (item.startsWith("s/"))
			return "https://" + item.substring(2);
		else if (item.startsWith("h/"))
			return "http://" + item.substring(2);
		else
			return item;
	}
	/* Write bookmark lists to external storage as *marusdcard_* files. */
	public static void writeBookmarksFile(HashMap sdCardBookmarks) {
		// Each key becomes one file, "marusdcard_" + key + ".txt", with one UTF-8 line per entry.
		// restoreSdCardBookmarks reads these back. A failed write skips that key.
		if (sdCardBookmarks.size() > 0) {
			for (String str : (Set<String>) sdCardBookmarks.keySet()) {
				ArrayList books = (ArrayList) sdCardBookmarks.get(str);
				FileOutputStream fos;
				try {
					fos = new FileOutputStream(new File(Environment
							.getExternalStorageDirectory(), "marusdcard_"
							+ str + ".txt"));
					for (String book : (ArrayList<String>) books) {
						fos.write(toUtf8Bytes(book));
						fos.write('\n');
					}
					fos.flush();
					fos.close();
				}
				catch (IOException e) {
				}
			}
		}
	}
	/* Path of a page, resolved through a wrapping page source. */
	public static String getPagePath(PageSource source, PageLocation page) {
		// Type 2 is unwrapped once. Types 0 and 100 give their own page path, and any other type
		// falls back to the outer source's page name.
		PageSource inner;
		if (source.getBytesPerPixel() == 2)
			inner = source.unwrap();
		else
			inner = source;
		if (inner.getBytesPerPixel() == 0)
			return ((BitmapUtils) inner).getPagePath(page);
		if (inner.getBytesPerPixel() == 100)
			return ((ArchivePageSource) inner).getPagePath(page);
		return source.getPageName(page);
	}
	/* Encrypt plain string as (one-digit key index + Base64 of padded blocks) */
	public static class StringCipher {
		/**
		 * Fills bytes from startOffset up to the second-to-last with random data, and the last
		 * byte holds the pad length. Example: an 8-byte block with 5 data bytes gets 2 random
		 * bytes and a final byte of 3.
		 */
		private int addPadding(byte[] org, int startOffset) {
			byte pad = (byte) (org.length - startOffset);
			Random r = new SecureRandom();
			for (int i = startOffset; i < org.length - 1; ++i)
				org[i] = (byte) r.nextInt();
			org[org.length - 1] = pad;
			return pad;
		}
		/**
		 * dec must be a whole number of blocks, else -1. The pad length is read from the last
		 * decrypted byte and must not exceed the block size.
		 */
		private int decryptBlocks(byte[] dec, int rx, byte[] org) {
			BlockCipher blockCipher = new BlockCipher(new BlockEngine());
			KeyParameter keyParameter = new KeyParameter(NativeStrings.nativeBlobs[rx]);
			blockCipher.init(false, keyParameter); // decrypt
			if (dec.length % blockCipher.getBlockSize() != 0) {
				return -1;
			}
			for (int i = 0; i < dec.length; i += blockCipher.getBlockSize()) {
				blockCipher.processBytes(dec, i, blockCipher.getBlockSize(), org, i);
			}
			// The & 0xff keeps the value in 0 to 255.
			int pad = org[org.length - 1] & 0x0ff;
			return (pad >= 0 && pad <= blockCipher.getBlockSize()) ? pad : -1;
		}
		/**
		 * At least one padding byte is always added. Example: with 8-byte blocks, 5 bytes give 8
		 * bytes of output and 16 bytes give 24, where the last block is all padding with a final
		 * byte of 8.
		 */
		private byte[] encryptBlocks(byte[] org, int rx) {
			BlockCipher blockCipher = new BlockCipher(new BlockEngine());
			blockCipher.init(true, new KeyParameter(NativeStrings.nativeBlobs[rx]));
			byte[] enc = new byte[(org.length + blockCipher.getBlockSize()) /
					blockCipher.getBlockSize() * blockCipher.getBlockSize()];
			for (int i = 0; i < enc.length; ) {
				if (i + blockCipher.getBlockSize() <= org.length) {
					blockCipher.processBytes(org, i, blockCipher.getBlockSize(),
							enc, i);
					i += blockCipher.getBlockSize();
				}
				else { // last
					// The tail is copied into a zeroed block and padded; when org fills whole
					// blocks, this copies nothing and the block is all padding.
					byte[] org2 = new byte[blockCipher.getBlockSize()];
					System.arraycopy(org, i, org2, 0, org.length - i);
					addPadding(org2, org.length - i);
					blockCipher.processBytes(org2, 0, blockCipher.getBlockSize(),
							enc, i);
					break;
				}
			}
			return enc;
		}
		public String decryptString(String encoded, int rx) {
			// The key index is the single char at position rx and the Base64 text follows it. Text
			// from encryptString has the index at position 0, so it is read back with rx = 0.
			int key = Integer.parseInt(encoded.substring(rx, rx + 1));
			byte[] decrypted = android.util.Base64.decode(encoded.substring(rx + 1), Base64.URL_SAFE | Base64.NO_WRAP);
			byte[] org = new byte[decrypted.length];
			int pad = decryptBlocks(decrypted, key, org);
			return new String(org, 0, org.length - pad, StandardCharsets.UTF_8);
		}
		public String encryptString(String password) {
			// The key index is written as a decimal prefix, and decryptString reads one char back,
			// so the index must be a single digit.
			int rx = randomKeyIndex();
			return rx + android.util.Base64.encodeToString(
						encryptBlocks(toUtf8Bytes(password), rx), Base64.URL_SAFE | Base64.NO_WRAP);
		}
		int randomKeyIndex() {
			// Picks the key by current uptime modulo the number of keys, so the index varies
			// between calls but is not random.
			return  (int) (SystemClock.uptimeMillis() %
					NativeStrings.nativeBlobs.length);
		}
	}
	public static void setViewHeight(View toolbar, float height) {
		// manually changes the height
		android.view.ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
		// Example with height 48 and textScale 1.5: no list flags gives 72. Flag 0x800 gives
		// max(57.6, 36), cast to 57. Flag 0x20000 instead wraps content with a minimum height of
		// 72.
		if (MainActivity.textScale > 1 || (MainActivity.fabFlags & 0x20000) != 0) {
			if ((MainActivity.fabFlags & 0x20000) != 0) {
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				toolbar.setMinimumHeight((int)(height * MainActivity.textScale));
			}
			else
				lp.height =  (int)((((MainActivity.fabFlags & 0x800) != 0)
						|| ((MainActivity.fabFlags & 0x1000) != 0)
						|| ((MainActivity.fabFlags & 0x2000) != 0))
						? Math.max(height * 1.2f,  height * MainActivity.textScale / 2)
						: (height * MainActivity.textScale));
		}
		else
			lp.height = (int)height;
		toolbar.setLayoutParams(lp);
	}
	public static View inflateWithBackground(int layoutId, Context context) {
		// The given layout is wrapped in the inline720 container, and both the outer view and its
		// frm child are painted in the theme base color.
		View view = View.inflate(context, LayoutIds.inline720, null);
		int frmColor = AppUtils.resolveThemeAttribute(context, AttrIds.myBaseColor);
		view.setBackgroundColor(frmColor);
		ViewGroup frm = (ViewGroup) view.findViewById(ViewIds.frm);
		frm.setBackgroundColor(frmColor);

		frm.addView(View.inflate(context, layoutId, null));
		return view;
	}
	/* Set up the scrollbars of a RecyclerView: a themed thumb when enabled, the system one on Samsung. */
	public static void styleScrollbar(RecyclerView v) {
		boolean ss = false;
		// Nested scrolling and the horizontal bar are always off. With misc flag 0x100,
		// non-Samsung devices get a themed thumb and Samsung keeps the system vertical bar;
		// without the flag, no vertical bar is shown.
		androidx.core.view.ViewCompat.setNestedScrollingEnabled(v, false);
		v.setHorizontalScrollBarEnabled(false);
		if ((MainActivity.miscFlags & 0x100) != 0) {
			if (!Build.MANUFACTURER.equals("samsung")) {
				int thumbId = ((MainActivity.themeFlags & 0xff00) == 256) ? DrawableIds.scrollbar_black : DrawableIds.scrollbar_white;
				v.setVerticalScrollBarEnabled(false);
				new ScrollBarTheme(v, thumbId);
				return;
			}
			ss = true;
		}
		v.setVerticalScrollBarEnabled(ss);
	}
	public static LinearLayout createAdBox(Activity activity) {
		// Builds a black vertical box with a 2 dp spacer, a centered banner container of the
		// dialog ad height, and another 2 dp spacer.
		LinearLayout dlgAdBox = new LinearLayout(activity, null);
		dlgAdBox.setBackgroundColor(Color.BLACK);
		dlgAdBox.setOrientation(LinearLayout.VERTICAL);
		View dlgView = new View(activity, null);
		dlgView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(activity, 2)));
		dlgAdBox.addView(dlgView);

		RelativeLayout dlgAdBanner = new RelativeLayout(activity, null);
		dlgAdBanner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(DimenResources.maru_adbox_height_dialog)));
		dlgAdBanner.setGravity(Gravity.CENTER);
		dlgAdBox.addView(dlgAdBanner);
		dlgView = new View(activity, null);
		dlgView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(activity, 2)));
		dlgAdBox.addView(dlgView);

		// The controller is given the new banner container and its pending work is flushed.
		AdBannerController.getInstance(activity, dlgAdBanner, true).flushPending();

		return dlgAdBox;
	}
	public static void setTextColorByTheme(TextView tv) {
		// The view is also disabled, so the color marks it as inactive.
		tv.setEnabled(false);
		if ((MainActivity.themeFlags & 0xff00) == 256)
			tv.setTextColor(tv.getContext().getResources().getColor(ColorResources.mywhitegrey2));
		else
			tv.setTextColor(tv.getContext().getResources().getColor(ColorResources.myclickcolor));
	}
	static String getAppLabel(String packageName, Activity activity) {
		// Falls back to the package name when the package is not installed or has no label.
		String label = packageName;
		PackageManager pm  = activity.getPackageManager();
		try
		{
			ApplicationInfo ai = pm.getApplicationInfo( packageName, 0);
			if (ai != null)
				label = pm.getApplicationLabel(ai).toString();
		}
		catch(Exception e)
		{
		}
		return label;
	}
	/* Set ellipsize mode and line count of a list label from the list flags. */
	public static void setEllipsizeMode(TextView textView, boolean ellipsize) {
		// List-label bits are checked in order 0x1000, 0x800, then 0x2000 or the ellipsize
		// argument, so the first set bit decides. setViewHeight reads the same bits.
		if ((MainActivity.fabFlags & 0x1000) != 0) {
			textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			textView.setSingleLine(true);
		}
		else if ((MainActivity.fabFlags & 0x800) != 0) {
			textView.setEllipsize(TextUtils.TruncateAt.START);
			textView.setSingleLine(true);
		}
		else if ((MainActivity.fabFlags & 0x2000) !=0 || ellipsize) {
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setSingleLine(true);
		}
		else /* multi-line */ {
			textView.setEllipsize(null);
			textView.setSingleLine(false);
			// Multi-line labels get up to 100 lines when bit 0x20000 is set, otherwise 2.
			textView.setMaxLines(((MainActivity.fabFlags & 0x20000) != 0) ? 100 : 2);
		}
	}
	/* Local file for fileName, or fileName + "$" when it is not a file. */
	static public File getCacheFile(String fileName, boolean isFile, Context context) {
		// For a non-file entry, the cache dir lookup is discarded and the path is fileName with
		// "$" added.
		File cacheFile = AppUtils.getCacheDirByName(fileName, context);
		if (!isFile)
			cacheFile = new File(fileName + "$");
		return cacheFile;
	}
	/* Shrink title TextView scale if it has more than 3 chars. */
	public static void adjustTextScale4(TextView title) {
		if (title == null) return;
		CharSequence text = title.getText();
		// Example: 5 chars give 0.7 and 4 give 0.9. Shorter text leaves the current scale as it is
		// and never resets it to 1.
		if (text.length() > 4)
			title.setTextScaleX(0.7f);
		else if (text.length() > 3)
			title.setTextScaleX(0.9f);
	}
	/* File name from the "file" extra or from a file: URI, or null. */
	public static String getFileNameFromIntent(Intent intent) {
		// A "file" extra that is not a File is ignored by the catch, and the URI is tried next.
		BaseBundle bundle = intent.getExtras();
		File sharedObj = null;
		if (bundle != null) {
			try {
				sharedObj = (File) bundle.get("file");
				if (sharedObj != null) return sharedObj.getName();
			}
			catch (Exception ignroe) {
			}
		}
		// handling from other apps
		Uri receiveUri = intent.getData();
		// Only file: data gives a name; content: and other schemes give null.
		if (receiveUri != null && receiveUri.getScheme().equals("file"))
			return getFileName(receiveUri.getPath());
		return null;
	}
	public static void adjustTextScale6(TextView title) {
		if (title == null) return;
		CharSequence text = title.getText();
		// Same as adjustTextScale4 with thresholds 6 and 4.
		if (text.length() > 6)
			title.setTextScaleX(0.7f);
		else if (text.length() > 4)
			title.setTextScaleX(0.9f);
	}
	/* Returns a short code for a page source type: ICR/PC/IW/OI/IC. */
	public static String getModeCode(int mode) {
		// The mode values match the getBytesPerPixel codes used in saveImage and getPagePath; any
		// unlisted value gives "IC".
		if (mode == 100)
			return "ICR";
		else if (mode == 11)
			return "PC";
		else if (mode == 2)
			return "IW";
		else if (mode == 1)
			return "OI";
		else
			return "IC";
	}

	public static void adjustTextScale7(TextView title) {
		if (title == null) return;
		CharSequence text = title.getText();
		// Same as adjustTextScale4 with thresholds 7 and 5.
		if (text.length() > 7)
			title.setTextScaleX(0.7f);
		else if (text.length() > 5)
			title.setTextScaleX(0.9f);
	}
	public static int getLanguageIndex(Locale locale) {
		String lang = locale.getLanguage();
		int lang_index = 0;
		// Two- and three-letter codes are accepted for the first four languages. Any unknown
		// language maps to 0, like Korean, and the order matches getLocalizedResources.
		if (lang.equals("ko") || lang.equals("kor"))
			lang_index = 0;
		else if (lang.equals("en") || lang.equals("eng"))
			lang_index = 1;
		else if (lang.equals("ja") || lang.equals("jpn"))
			lang_index = 2;
		else if (lang.equals("zh") || lang.equals("zho") || lang.equals("chi"))
			lang_index = 3;
		else if (lang.equals("es")) // spanish
			lang_index = 4;
		else if (lang.equals("tr")) // turkish
			lang_index = 5;
		else
			lang_index = 0; // default
		return lang_index;
	}
	public static void adjustTextScale16(TextView fullWidthText) {
		if (fullWidthText == null) return;
		CharSequence text = fullWidthText.getText();
		// Three steps for wider text: above 16 chars 0.7, above 14 chars 0.8, above 12 chars 0.9,
		// and shorter text keeps its scale.
		if (text.length() > 16)
			fullWidthText.setTextScaleX(0.7f);
		else if (text.length() > 14)
			fullWidthText.setTextScaleX(0.8f);
		else if (text.length() > 12)
			fullWidthText.setTextScaleX(0.9f);
	}
	/* Parse the two saved numbers of a recent-list line. */
	public static int[] parseEntryIndices(String lastFile) {
		// Uses the same field rules as findSavedPosition but for one line. Example: "v3:/a/p.jpg",
		// "12:3/40", "5:0" gives {5, 12}. A line with fewer than three tab fields throws.
		if (lastFile.startsWith("v2:")||lastFile.startsWith("v3:"))
			lastFile = lastFile.substring(3);
		String[] values = lastFile.split("\t");
		String[] savedVals = values[2].split(":");
		int page = AppUtils.parseIntOr(savedVals[0],1);
		savedVals = values[1].split("/");
		savedVals = savedVals[0].split(":");
		int bound = AppUtils.parseIntOr(savedVals[0],0);
		int[] ret = new int[]{page, bound};
		return ret;
	}
	static void shareFileIntent(Context context, File saveFile) {
		// A null file from a failed save does nothing; other failures show the "cannot load"
		// toast.
		if (saveFile == null) return;
		try {
			Uri contentUri = FileProvider.getUriForFile(
					context, "my.dorvitra.fileprovider", saveFile);
			if(contentUri != null
			) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_SEND);
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				i.setDataAndType(contentUri, context.getContentResolver().getType(contentUri));
				i.putExtra(Intent.EXTRA_STREAM, contentUri);
				context.startActivity(Intent.createChooser(i, "Choose an app"));
			}
		}
		catch (Exception e) {
			Toast.makeText(context, StringIds.cannotload, Toast.LENGTH_SHORT).show();
		}
	}

	/* Grey out a check box while a connection test runs; the Add*Activity enableCheckBox undoes it. */
	public static void disableCheckBox(CheckBox checkBox) {
		// Disables the box and paints its text dark grey.
		checkBox.setEnabled(false);
		checkBox.setTextColor(checkBox.getContext().getResources().getColor(ColorResources.mydarkgrey4));
	}
	/* Shrink a radio button label the way the option dialog's labels are shrunk. */
	public static void styleRadioButton(RadioButton radioButton) {
		// Applies adjustTextScale6 to the button.
		adjustTextScale6(radioButton);
	}
	/* Class name without its package: "my.download.TextViewActivity" gives "TextViewActivity". */
	public static String shortenName(String className) {
		if (className == null) return null;
		// Without a dot, lastIndexOf gives -1 and the whole name is returned.
		return className.substring(className.lastIndexOf('.') + 1);
	}
	/* Folder part of a page name: "vol1" for "vol1/p003.jpg"; a name without a folder is returned whole. */
	public static String getEntryText(PageSource source, PageLocation page) {
		String name = source.getPageName(page);
		int i = name.lastIndexOf('/');
		// Requires i > 0, so a name whose only '/' is the first char is returned whole.
		if (i > 0)
			name = name.substring(0, i);
		return name;
	}
	/* Remote items whose local copy is handed to an external viewer, by local path. */
	static final HashMap registeredFiles = new HashMap();
	public static void registerFile(StorageFile item, File file) {
		// Access is synchronized on the map itself; registering the same local path again replaces
		// the earlier item.
		synchronized (registeredFiles) {
			registeredFiles.put(file.getAbsolutePath(), item);
		}
	}
}
