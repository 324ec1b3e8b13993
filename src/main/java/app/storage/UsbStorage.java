/*
 * Keeps process-wide static state for one granted USB storage tree. initialize stores the context
 * and the root SafFile2 built from the tree URI, finds the StorageVolume whose UUID equals the
 * root path and records whether the volume label is anything but vfat. requestAccess can call
 * initialize after taking a persisted permission, and reset clears the root, context and volume.
 * The path helpers map files under MainActivity.lockedRootPath to document IDs under the root and
 * to "usb:" strings.
 */
package app.storage;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.List;

import my.download.AppUtils;
import my.download.MainActivity;
import my.download.MessageDialog;
import my.download.ListDialog;
import my.download.NdriveLauncher;
import my.download.StorageHelper2;
import my.download.StringIds;

public abstract class UsbStorage
{
	private static StorageVolume volume;
	private static boolean notFat = false;
	private static SafFile2 root;
	public static ListDialog session;
	private static Context context;
	
	public static SafFile2 initialize(Context c, Uri uri)
	{
		context = c;
		root = new SafFile2(c, uri);
		try 
		{
			// Any failure here, such as a missing service, leaves volume null and notFat unchanged
			// while still returning the new root.
			StorageManager manager = c.getSystemService(StorageManager.class);
			List<StorageVolume> volumes = manager.getStorageVolumes();
			volume = null;
			String path = getRootPath();
			for (StorageVolume v: volumes)
			{
				String uuid = v.getUuid();
				if (uuid != null && uuid.equals(path))
				{
					volume = v;
					break;
				}	
			}
			notFat = !"vfat".equalsIgnoreCase(StorageHelper2.getUsbLabel(getRootPath()));
		} catch (Exception ignored) { }
		return root;
	}
	
	public static void closeSession()
	{
		if (session != null)
		{
			AppUtils.dismissQuietly(session.getDialog());
			session = null;
		}
	}
	
	public static SafFile2 getRoot() 
	{
		return root;
	}
	
	public static void reset()
	{
		root = null;
		context = null;
		volume = null;
	}
	
	/**
	 * Drops the last character of the root document ID, e.g. "AB12:" becomes "AB12", which
	 * initialize compares with volume UUIDs. Returns null before initialize.
	 */
	public static String getRootPath()
	{
		if (root == null || root.getDocumentId() == null) return null;
		return root.getDocumentId().substring(0, root.getDocumentId().length() - 1);
	}
	
	/**
	 * Fills info[0] with available bytes and info[1] with total bytes only above Android Q with a
	 * matched volume; otherwise the array is left as passed. The result is the root path, with the
	 * volume description in parentheses when there is one.
	 */
	public static String getSpaceInfo(long[] info)
	{
		String desc = null;
		if (volume != null)
		{
			desc = volume.getDescription(context);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
			{
				try
				{
					StatFs stats = new StatFs(volume.getDirectory().getAbsolutePath());
					info[0] = stats.getAvailableBytes();
					info[1] = stats.getTotalBytes(); 
				} catch (Exception e) { }
			}
		}
		return desc != null ? getRootPath() + " (" + desc + ")" : getRootPath();
	}
	
	public static String toUsbUri(File f)
	{
		StorageFile path = UsbStorage.findDocument(f, false);
		return pathToUsbUri(path != null ? path.getAbsolutePath(): f.getAbsolutePath());
	}
	
	public static String pathToUsbUri(String path)
	{ 
		String relative = path.substring(MainActivity.lockedRootPath.length());
		return relative.length() == 0 ? "usb://": "usb:/" + relative;
	}
	
	public static boolean isUsbPath(String path)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || path == null) return false;
		if (path.startsWith(MainActivity.usbPathPrefix)) return true;
		return path.equals(MainActivity.lockedRootPath);
	}
	
	public static boolean isNotFat()
	{
		return notFat;
	}
	
	/**
	 * Stops at the first USB root that is not readable directly, whether or not the permission is
	 * granted; a grant then initializes the storage state.
	 */
	public static void requestAccess(Activity c)
	{
		if (NdriveLauncher.files == null)
			NdriveLauncher.files = StorageHelper2.getStorageRoots(c);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
		{
			for (File f: (java.util.List<File>) NdriveLauncher.files)
			{
				if (!isUsbPath(f.getAbsolutePath()) || f.canRead()) continue;
				Uri uri = StorageHelper2.fileToTreeUri(f);
				if (StorageHelper2.takePersistedPermission(c, uri))
				{
					initialize(c, uri);
				}
				break;
			}
		}
	}
	
	/**
	 * Maps a path under lockedRootPath to a document ID by appending the relative path without its
	 * leading slash. Example: ID "AB12:" and relative "/a/b" give "AB12:a/b". With auto false the
	 * entry is built from the tree URI without a query, and the root path or the volume's own name
	 * returns the root itself. With auto true, queryDocument asks the provider. Returns null
	 * before initialize.
	 */
	public synchronized static SafFile2 findDocument(File file, boolean auto)
	{
		if (root == null || context == null) 
			return null;
		String path = file.getAbsolutePath();
		if (path.startsWith(MainActivity.lockedRootPath)) 
			path = path.substring(MainActivity.lockedRootPath.length());
		if (!auto && (path.equals("/") || path.length() == 0)) 
			return root;
		if (!auto && root.getDocumentId().equals(file.getName() + ":")) 
			return root;
		String doc = root.getDocumentId() + path.substring(1);
		if (!auto) return new SafFile2(context, DocumentsContract.buildDocumentUriUsingTree(root.getUri(), doc), doc, path, 0, 0, true);
		return SafFile2.queryDocument(context, root.getUri(), doc, path);
	}
	
	public static void showOtgDialog(Activity activity, boolean force)
	{//show otg dialog
		// Shown for non-vfat volumes when forced or when bit 0x40000 of optionFlags is clear;
		// onPositive sets that bit and saves it when isDoNotShowAgain() returns false.
		if (isNotFat() && (force || ((MainActivity.optionFlags & 0x40000) == 0)))
		{
			String path = getRootPath();
			String label = StorageHelper2.getUsbLabel(path);
			if (label == null) label = "?";
			
			CharSequence desc = AppUtils.styleDescription(activity.getString(StringIds.otgadd_desc).replace("{0}", path).replace("{1}", label.toUpperCase()), AppUtils.getAccentColor());
			new MessageDialog(activity, "USB OTG", desc, null, false, false, true, null, false){
				@Override
				public void onPositive()
				{
					if (isDoNotShowAgain() == false)
					{
						MainActivity.optionFlags |= 0x40000;
						MainActivity.saveSettings(activity);
					}
				}
			}.showDialog();
		}
	}
}
