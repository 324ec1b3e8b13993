/*
 * Provides storage-volume discovery, storage-access tree permissions, USB attach and detach
 * handling, and copy, move and delete operations for the file browser. A paste enters through
 * startCopyOrMove. On a background thread, prepareTransfer builds index-aligned source and target
 * lists, using collectConflicts to recurse into folders, and checks free space. It then hands off
 * to a conflict dialog, a space dialog, a single-file copier or commitOperation, which renames in
 * place or starts runCopyDialog or runParallelDialog. Static state shared across calls includes
 * grantedUris (tree uris with a persisted grant, saved and restored as a tab list),
 * usbMountLabels, usbReceiver and NdriveLauncher.files, the cached root list that the USB receiver
 * replaces. The instance fields serve only the delete helpers, and checkWritePermission reports
 * its outcome through PathCallback.
 */
package my.download;

import my.dorvitra.RecentFiles;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.storage.SafFile;
import app.storage.SafFile2;
import app.storage.Location;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;

import a9.StringUtil;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.download.AppUtils;
import my.download.ColorResources;
import my.download.ConflictDialogTask;
import my.download.DrawableIds;
import my.download.FileCopyTask;
import my.download.ImageRecycleViewActivity;
import my.download.ImageRecycleViewHorizontal;
import my.download.ImageViewActivity;
import my.download.MainActivity;
import my.download.MessageDialog;
import my.download.MoveWithNameTask;
import my.download.NameInputDialog2;
import my.download.PermissionGuide;
import my.download.ProgressUpdater;
import my.download.RefreshMainUiTask;
import my.download.SelectDirActivity;
import my.download.ShowGuideDialogTask;
import my.download.StringIds;
import my.download.TextRecycleViewActivity;
import my.download.TextViewActivity;
import my.download.ViewIds;
import my.dorvitra.BrowserUtils;
import my.dorvitra.FileUtils3;
import my.dorvitra.FilesystemFragmentV21;

public class StorageHelper2
{
	/**
	 * Status codes shared by the copy task and its caller: 1 for success and negative values for
	 * cancel or a failure kind. runCopyDialog stores its final code in cancelFlag[0], and
	 * onPostExecute maps each code to a title. The fields are not final, so they are compared by
	 * value at run time.
	 */
	public static int RESULT_OK = 1;
	public static int RESULT_CANCELLED = -1;
	public static int ERR_NOT_FOUND = -5;
	public static int ERR_UI_UPDATE = -6;
	public static int ERR_DELETE_FAILED = -9;
	public static int ERR_NO_PERMISSION = -10;
	public static int ERR_ALREADY_EXISTS = -11;
	public static int ERR_MOVE_FAILED = -12;
	/**
	 * Used only as the starting value of the state cell handed to FileUtils3.copySingle in
	 * prepareTransfer.
	 */
	public static int ERR_INIT = -13;
	
	/**
	 * Set by registerUsbReceiver and cleared by unregisterUsbReceiver; null means no receiver is
	 * currently registered.
	 */
	static BroadcastReceiver usbReceiver;
    
    /**
     * Keys are tree Uris whose persistable read/write grant was taken; every put in this class
     * stores Boolean.TRUE. checkWritePermission searches it, saveAllowedPaths persists it and
     * restorePermissions refills it at start-up.
     */
    public static HashMap grantedUris = new HashMap();
    /**
     * Maps each mount point that addUsbMounts added to that mount's filesystem-type field. It is
     * cleared only on scans where a USB device is attached, and getUsbLabel reads it.
     */
    static HashMap usbMountLabels = new HashMap();
    
    /**
     * Result map of deleteFiles. Each handled File maps to TRUE when deleted; a failed delete of a
     * type above FLAG_T16 maps to FALSE.
     */
    HashMap deletedFiles = new HashMap();
    /**
     * The context for the instance delete helpers; deleteViaMediaStore queries its
     * ContentResolver.
     */
    Activity activity;
    
    /**
     * Resolves an absolute path to a DocumentFile inside treeUri, where rootPath is the filesystem
     * path the tree root stands for. After one trailing slash is dropped, a path equal to rootPath
     * returns the tree root itself. Otherwise the path must lie under /storage/<tree volume id>/,
     * and findFile is called one segment at a time. Example: tree of volume ABCD-1234, rootPath
     * /storage/ABCD-1234, path /storage/ABCD-1234/a/b looks up a, then b. A null rootPath, a path
     * on another volume or any missing segment gives null.
     */
    public static DocumentFile findDocumentFile(Context context, Uri treeUri, String rootPath, String path)
    {
    	if (rootPath == null)
    		return null;
    	
    	if (rootPath.endsWith("/"))
    		rootPath = rootPath.substring(0, rootPath.length() - 1);
    	
    	if (path.equals(rootPath))
    		return DocumentFile.fromTreeUri(context, treeUri);
    	
    	String volumeRoot = "/storage/" + getTreeVolumeId(treeUri);
    	if (path.startsWith(volumeRoot + "/"))
    	{
    		// Segments are cut from the path after rootPath plus its slash, so the walk starts at
    		// the tree root. The path is expected to lie below rootPath.
    		String[] segments = path.substring(rootPath.length() + 1).split("/");
    		DocumentFile entry = DocumentFile.fromTreeUri(context, treeUri);
    		for (String segment : segments)
    		{
    			entry = entry.findFile(segment);
    			if (entry == null)
    				return null;
    		}
    		return entry;
    	}
    	return null;
    }
    
    static void addStorageRoots(List roots)
    {
    	// listFiles returns null when /storage cannot be listed, and then nothing is added.
    	File[] files = new File("/storage").listFiles();
    	if (files == null)
    		return;
    	for (File file : files)
    	{
    		// For a directory, canExecute is the search permission, so only roots that can be
    		// entered are kept.
    		if (!file.isDirectory() || !file.canExecute())
    			continue;
    		
    		String name = file.getName();
    		// The emulated, enc_emulated and self entries and names starting with sdcard are
    		// skipped. So is any File already in roots, so repeated calls on the same list add no
    		// duplicates.
    		if (!name.equals("emulated") &&
    			!name.equals("enc_emulated") &&
    			!name.equals("self") &&
    			!name.startsWith("sdcard") &&
    			!roots.contains(file))
    			roots.add(file);
    	}
    }
    
    /**
     * Builds the volume root list: /storage children first, then, on SDK above 29 with a non-null
     * activity, the non-primary StorageManager volumes and the USB mounts. Any exception ends the
     * scan but keeps the roots found so far, so a failure yields a partial or empty list rather
     * than an error.
     */
    public static List getStorageRoots(Activity activity)
    {
    	List roots = new ArrayList();
    	try
    	{
            addStorageRoots(roots);
            
            if (Build.VERSION.SDK_INT > 29 && activity != null)
            {
                addRemovableVolumes(activity, roots);
                addUsbMounts(activity, roots);
            }
    	}
    	catch (Exception e)
    	{}
    	return roots;
    }
    
    /**
     * Adds /storage/<uuid> for each non-primary volume that has a uuid, only when that directory
     * is readable and not already listed. Volumes without a uuid are skipped.
     */
    static void addRemovableVolumes(Context context, List roots)
    {
    	StorageManager manager = context.getSystemService(StorageManager.class);
    	List<StorageVolume> volumes = manager.getStorageVolumes();
    	for (StorageVolume volume : volumes)
    	{
    		String uuid = volume.getUuid();
    		if (uuid != null && !volume.isPrimary())
    		{
    			File file = new File("/storage", uuid);
    			if (!roots.contains(file) && file.canRead())
    				roots.add(file);
    		}
    	}
    }
    
    /**
     * Walks source's children depth-first, appending each child to sources and its counterpart
     * under target to targets, so both lists stay aligned by index with each folder ahead of its
     * contents. File children are counted in fileCount[0], and existing file targets are added to
     * conflicts. Returns 0 when fine, 1 when a source folder meets an existing file, -1 when a
     * source file meets an existing folder, and -2 or -3 when a FLAG_U32 folder or file cannot be
     * created. The first non-zero result stops the walk, leaving the lists partly filled.
     */
    static int collectConflicts(StorageFile source, ArrayList sources, StorageFile target, ArrayList targets, ArrayList conflicts, int[] fileCount)
    {
		// An empty folder adds nothing here; the folder's own entry was already added by the
		// caller.
		List children = source.listChildren(null);
		if (children.size() == 0)
			return 0;
		
		for (Object item : children)
		{
			StorageFile child = (StorageFile) item;
			boolean exists;
			StorageFile targetChild;
			
			sources.add(child);
			// On FLAG_U32 targets a missing child is created during the scan, so a target object
			// exists for the copy. Other targets get an unchecked child path, and exists()
			// decides.
			if (target.type() == StorageUris.FLAG_U32)
			{
				SafFile2 usbDir = (SafFile2) target;
				targetChild = usbDir.findChild(child.name());
				
				if (targetChild != null)
				{
					targets.add(targetChild);
					exists = true;
				}
				else
				{
					// createChild receives the folder flag, so folders and empty file entries
					// exist on the target before any data is copied.
					targetChild = usbDir.createChild(child.isDirectory2(), child.name());
					if (targetChild == null)
						return child.isDirectory2() ? -2 : -3;
					targets.add(targetChild);
					exists = false;
				}
			}
			else
			{
				targetChild = ((SafFile) target).child(child.name());
				targets.add(targetChild);
				exists = targetChild.exists();
			}
			//folder
			if (child.isDirectory2())
			{
				//folder and file
				if (exists && !targetChild.isDirectory2())
					return 1;
				// The recursion shares the same lists, so nested entries follow their folder
				// directly.
				int result = collectConflicts(child, sources, targetChild, targets, conflicts, fileCount);
				if (result != 0)
					return result;
			}
			//file
			else
			{
				// fileCount is optional; prepareTransfer passes an array and later compares its
				// total with conflicts.size().
				if (fileCount != null)
					fileCount[0] += 1;
				if (exists)
				{
					//file and folder
					if (targetChild.isDirectory2())
						return -1;
					if (conflicts != null)
						conflicts.add(child);
				}
			}
		}
		return 0;
    }
    
    /**
     * Returns the stored filesystem type for the first recorded mount point that contains
     * mountPoint as a substring, or null. HashMap iteration order decides the winner when several
     * match.
     */
    public static String getUsbLabel(String mountPoint)
    {
    	if (mountPoint == null)
    		return null;
    	for (Object key : usbMountLabels.keySet())
    	{
    		String path = (String) key;
    		if (path.indexOf(mountPoint) >= 0)
    			return (String) usbMountLabels.get(path);
    	}
    	return null;
    }
    
	/**
	 * Keeps only roots with exactly one name below a top folder (split on a slash gives an empty
	 * first item, so length 3 means /storage/NAME) whose name has 9 characters with a dash at
	 * index 4. Example: /storage/1A2B-3C4D is kept, /storage/usbdisk is not.
	 */
	public static List getUuidStorageRoots(Activity activity)
    {
        List roots = getStorageRoots(activity);
    	if (roots.size() == 0)
    		return roots;
    	List result = new ArrayList();
    	for (Object item : roots)
    	{
    		File root = (File) item;
    		if (root.getAbsolutePath().split("/").length == 3)
    		{
    			String name = root.getName();
    			//uuid: XXXX-XXXX
    			if (name.length() == 9 && name.charAt(4) == '-')
    				result.add(root);
    		}
    	}
    	return result;
    }
    
    /**
     * Returns one label per root, in the same order. The default nodetail text is replaced by the
     * description of the non-primary volume whose uuid equals the root's name. USB paths show the
     * directory name, followed by the description in parentheses when one was found, such as NAME
     * (DESC).
     */
    static String[] getVolumeDescriptions(Context context, List roots)
    {
    	int count = roots.size();
    	String[] descriptions = new String[count];
    	
    	for (int i = 0; i < count; i++)
    		descriptions[i] = context.getString(StringIds.nodetail);
    	
		// The volume list is fetched once and then matched against each root by uuid.
		List<StorageVolume> volumes = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getStorageVolumes();
		
		for (int i = 0; i < count; i++)
		{
			File root = (File) roots.get(i);
			String description = null;
			
			for (StorageVolume volume : volumes)
			{
				if (!volume.isPrimary() && root.getName().equals(volume.getUuid()))
				{
					description = volume.getDescription(context);
					break;
				}
			}
			if (UsbStorage.isUsbPath(root.getAbsolutePath()))
			{
				if (description != null)
					descriptions[i] = root.getName() + " (" + description + ")";
				else
					descriptions[i] = root.getName();
			}
			else if (description != null)
				descriptions[i] = description;
		}
    	return descriptions;
    }
    
    /**
     * Extracts the volume id from an externalstorage tree uri: the text after the prefix, up to
     * the first encoded colon, found in an upper-cased copy so %3a also counts. Example:
     * tree/ABCD-1234%3ADCIM gives ABCD-1234. With no colon, or a colon at position 0, the whole
     * remainder is returned; a uri without the prefix gives an empty string.
     */
    static String getTreeVolumeId(Uri uri)
    {
        String uriStr = uri.toString();
        final String prefix = "content://com.android.externalstorage.documents/tree/";
        if (!uriStr.startsWith(prefix))
        	return "";
            
        uriStr = uriStr.substring(prefix.length());
        String verifyStr = uriStr.toUpperCase();
        int is=verifyStr.indexOf("%3A");
        if(is>0)
        	return uriStr.substring(0, is);
        return uriStr;
    }
    
    /**
     * Strips one trailing slash, then returns the text after the last slash. A null value or one
     * shorter than two characters gives an empty string. Example: /mnt/media_rw/ABCD/ gives ABCD;
     * text without a slash is returned whole.
     */
    public static String getLastPathSegment(String path)
    {
    	if (path == null || path.length() < 2)
    		return "";
    	if (path.endsWith("/"))
    		path = path.substring(0, path.length() - 1);
    	int slash = path.lastIndexOf((int) '/');
    	return slash == -1 ? path : path.substring(slash + 1);
    }
    
    /**
     * Maps a tree uri to a filesystem path: the 53-character prefix is cut, the encoded colons and
     * slashes become slashes, and the rest is URL-decoded. Example: tree/ABCD%3ADCIM%2FCamera
     * becomes /storage/ABCD/DCIM/Camera, and a root uri tree/ABCD%3A becomes /storage/ABCD/ with a
     * trailing slash. Other authorities, or a decode exception, give null.
     */
    public static String treeUriToPath(Uri uri)
    {
        String uriStr = uri.toString();
        if (uriStr.startsWith("content://com.android.externalstorage.documents/tree/"))
        {
        	String documentId = uriStr.substring(53);
        	try
        	{
        		String path = documentId.replace("%3A", "/").replace("%2F", "/");
        		return "/storage/" + URLDecoder.decode(path, "UTF-8");
        	}
        	catch (Exception e)
        	{
        		return null;
        	}
        }
        return null;
    }
    
    /**
     * FLAG_U32 files are opened through SafFile2; every other type is cast to SafFile, so callers
     * must pass a SafFile for any type other than FLAG_U32.
     */
    public static OutputStream openOutputStream(StorageFile file) throws FileNotFoundException
    {
    	if (file.type() == StorageUris.FLAG_U32)
    		return ((SafFile2) file).openOutputStream3();
    	return ((SafFile) file).openOutputStream2();
    }
    
    /**
     * The primary external storage directory gets the goroot text; BrowserUtils labels other roots
     * by their directory name.
     */
    static String getStorageLabel(Context context, File root)
    {
    	if (root.equals(Environment.getExternalStorageDirectory()))
    		return context.getString(StringIds.goroot);
    	return BrowserUtils.getVolumeLabel(context, root.getName());
    }
    
    /**
     * Returns the prefix up to and including the count-th separator, or null when text has fewer.
     * Example: /storage/ABCD/x/y with a slash and 3 finds slashes at 0, 8 and 13 and returns
     * /storage/ABCD/, the volume key used by updateLastFiles.
     */
    static String cutAfterNthChar(String text, char separator, int count)
    {
        int index = 0;
        int found = 0;
        // index moves past each match so the same separator is not counted twice. A count of 0 or
        // less never matches, so it returns null.
        while ((index = text.indexOf(separator, index)) >= 0)
            if (++found == count)
            	return text.substring(0, index + 1);
            else
            	++index;
        return null;
    }
    
    /**
     * Adds the sizes of file entries and counts 1 per folder. Above the fixed limit, it posts a
     * too-big dialog and runs onError first. Otherwise, when available is positive and smaller
     * than the total, it posts a no-space dialog without calling onError. Both warnings run on the
     * UI thread and return -1; in all other cases the total is returned.
     */
    static long checkSpaceAndWarn(Activity activity, List sources, final Runnable onError, final long available)
    {
    	long sum = 0;
    	for (Object item : sources)
    	{
    		StorageFile file = (StorageFile) item;
    		if (!file.isDirectory2())
    			sum += file.size();
    		else
    			sum += 1;
    	}
    	final long total = sum;
    	Runnable warning;
    	if (total > 2199023254528L)
    	{
            warning = new Runnable()
            {
                public void run()
                {
                	if (onError != null)
                		onError.run();
                    new MessageDialog(activity, activity.getString(StringIds.warning),
                                      activity.getString(StringIds.toobig).replace("{0}", AppUtils.formatBytes(total)),
                                      false, false).showDialog();
                }
            };
    	}
    	else
    	{
    		// A non-positive available value disables the free-space comparison. Example: a total
    		// of 5000 with available 0 returns 5000.
    		if (available <= 0 || total <= available)
    			return total;
            warning = new Runnable()
            {
                public void run()
                {
                    new MessageDialog(activity, activity.getString(StringIds.warning),
                                      activity.getString(StringIds.nospace).replace("{0}", AppUtils.formatBytes(total)).replace("{1}",
                                      AppUtils.formatBytes(available)), false, false).showDialog();
                }
            };
    	}
    	activity.runOnUiThread(warning);
    	return -1;
    }
    
    /**
     * Uses the first root in NdriveLauncher.files whose path starts the file's path. Returns the
     * tree uri of that volume's root, not of the file's folder, and null when no root matches.
     * NdriveLauncher.files must already be set.
     */
    public static Uri fileToTreeUri(File file)
    {
    	// Volume names come from root directory names, so a root /storage/ABCD maps to the tree
    	// uri for ABCD:.
    	String path = file.getAbsolutePath();
    	for (File root : (List<File>) NdriveLauncher.files)
    	{
    		if (path.startsWith(root.getAbsolutePath()))
    			return volumeNameToTreeUri(root.getName());
    	}
    	return null;
    }
    
    /**
     * Returns true only if the system accepted a persistable read+write grant for uri. A
     * SecurityException, which takePersistableUriPermission throws when no such grant is on offer,
     * gives false, and other exceptions propagate. The uri is not recorded in grantedUris here.
     */
    public static boolean takePersistedPermission(Context context, Uri uri)
    {
    	try
    	{
    		context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    		return true;
    	}
    	catch (SecurityException e)
    	{
    		return false;
    	}
    }
    
    /**
     * True when any item's parent folder path equals path, meaning the paste target is the folder
     * the items came from. Each item must have a non-null parent.
     */
    static boolean containsPath(List files, String path)
    {
    	for (Object item : files)
    	{
    		StorageFile file = (StorageFile) item;
    		if (path.equals(file.getParent2().getAbsolutePath()))
    			return true;
    	}
    	return false;
    }

    /**
     * Acts only when UsbManager reports an attached device. It reads the mount table and keeps
     * mounts that meet three tests. The device field must contain a colon, a digit, a non-digit
     * and a digit, as in public:8,1. The mount point must not contain /asec. The mount point must
     * contain a dash, or the device must start with /dev/block/vold/public. Each match is added as
     * a File under MainActivity.storageRoot and recorded in usbMountLabels.
     */
    static void addUsbMounts(Context context, List roots) throws IOException
    {
    	boolean hasDevices = !((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList().isEmpty();
		
    	Pattern pattern = Pattern.compile(".*:[0-9][^0-9][0-9].*");
    	if (hasDevices)
    	{
			List mounts = readMountTable();
			// Labels are rebuilt on each scan that finds a device; when no device is attached, the
			// old entries stay.
			usbMountLabels.clear();
			
			for (Object item : mounts)
			{
				MountEntry entry = (MountEntry) item;
				if (pattern.matcher(entry.device).matches()
						&& entry.mountPoint.indexOf("/asec") < 0
						&& (entry.mountPoint.contains("-") || entry.device.startsWith("/dev/block/vold/public"))
					)
				{
					File file = new File(MainActivity.storageRoot, entry.mountPoint);
					// Matching is by name suffix, so a volume already listed from /storage under
					// the same last segment is not added a second time.
					if (!containsPathSuffix(roots, getLastPathSegment(entry.mountPoint)))
					{
						roots.add(file);
						usbMountLabels.put(entry.mountPoint, entry.fsType);
					}
				}
			}
    	}
    }
    
    /**
     * Registers one receiver for USB attach and detach; on SDK above TIRAMISU it is registered as
     * not exported. On detach, it closes the USB session and every progress dialog, then, 100 ms
     * later, rescans the roots and handles each root that disappeared. On attach, it polls in the
     * background for a new USB root and starts the permission flow for it.
     */
    static void registerUsbReceiver(MainActivity activity)
    {
        usbReceiver = new BroadcastReceiver()
        {
          public void onReceive(Context context, Intent intent) {
        	  String action = intent.getAction();
        	  if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
        		  UsbStorage.closeSession();
        		  ProgressDialogs.dismissAll();
        		  // new Handler() binds to the thread running onReceive, which for a receiver
        		  // registered this way is the main thread, so the delayed rescan runs there.
        		  Handler handler = new Handler();
        		  handler.postDelayed(new Runnable()
        		  {
        			  public void run()
        			  {
        				  List oldRoots = NdriveLauncher.files;
        				  // NdriveLauncher.files is replaced before the old list is changed, so
        				  // removeAll touches only the discarded list.
        				  List newRoots = NdriveLauncher.files = StorageHelper2.getStorageRoots(activity);
        				  if (oldRoots != null)
        				  {
        					  //keep only the removed roots
        					  oldRoots.removeAll(newRoots);
        					  // Only roots that disappeared trigger onUsbDetached and the shortcut
        					  // refresh; if no root was lost, nothing else happens.
        					  if (oldRoots.size() > 0)
        					  {
        						  for (Object item : oldRoots)
        							  onUsbDetached(activity, (File) item);
        						  activity.refreshShortcuts();
        					  }
        				  }
        			  }
        		  }, 100);
        	  }
        	  else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
        		  // Runs in the background so the sleeps below do not block the receiver's thread.
        		  AppUtils.runInBackground(new Runnable()
        		  {
        			  public void run()
        			  {
        				  //detecting wait (max = 6 sec)
        				  List oldRoots = NdriveLauncher.files;
        				  if (oldRoots != null)
        				  {
        					  // 12 rounds of 500 ms give the 6-second limit. Every round replaces
        					  // NdriveLauncher.files with a fresh listing.
        					  for (int i = 0; i < 12; i++)
        					  {
        						  try
        						  {
        							  Thread.sleep(500);
        						  }
        						  catch (Exception e)
        						  {}
        						  // A rise in the root count is the signal. The first new root
        						  // that is a USB path is chosen, and if the count never grows
        						  // within the 12 rounds, nothing happens.
        						  if ((NdriveLauncher.files = StorageHelper2.getStorageRoots(activity)).size() > oldRoots.size())
        						  {
        							  for (File file : (List<File>) NdriveLauncher.files)
        							  {
        								  if (!oldRoots.contains(file) && UsbStorage.isUsbPath(file.getAbsolutePath()))
        								  {
        									  // If the browser is already showing a FLAG_U32
        									  // location, no permission request is started.
        									  if (MainActivity.currentItem.type() == StorageUris.FLAG_U32)
        										  return;
        									  // The permission flow builds dialogs, so it is
        									  // posted to the UI thread, and the poll ends after
        									  // the first new USB root.
        									  activity.runOnUiThread(() -> requestUsbPermission(file, activity));
        									  return;
        								  }
        							  }
        						  }
        					  }
        				  }
        			  }
        		  }, activity);
        	  }
          	}
        };
        // Both actions share one filter, so a single receiver instance handles attach and detach.
        IntentFilter intentFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU)
        	activity.registerReceiver(usbReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
        	activity.registerReceiver(usbReceiver, intentFilter);
    }
    
    /**
     * Rescans the roots through getStorageRoots with MainActivity.instance on every call, then
     * tests for a plain path prefix. A null path gives false.
     */
    public static boolean isOnExternalStorage(String path)
    {
    	if (path == null)
    		return false;
    	for (File root : (List<File>) getStorageRoots(MainActivity.instance))
    	{
    		if (path.startsWith(root.getAbsolutePath()))
    			return true;
    	}
    	return false;
    }
    
    //1: mounted, 0: not ready yet, -1: error
    static int getVolumeState(StorageManager manager, String uuid, Context context)
    {
        // A StorageManager volume with this uuid decides directly: mounted or read-only gives 1,
        // checking gives 0 and any other state gives -1. With no match below TIRAMISU, the recent
        // MediaStore volume names are compared case-insensitively, then the volume root is probed.
        // From TIRAMISU up, an unknown uuid gives -1.
        List<StorageVolume> volumes = manager.getStorageVolumes();
        for (StorageVolume volume : volumes)
        {
            if (uuid.equals(volume.getUuid()))
            {
                String state = volume.getState();
                //mounted (also read-only)
                if (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                    return 1;
                else if (Environment.MEDIA_CHECKING.equals(state))
                    return 0;
                else
                    return -1;
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            for (String volumeName : MediaStore.getRecentExternalVolumeNames(context))
            {
                if (uuid.equalsIgnoreCase(volumeName))
                    return 1;
            }
            
            //probe the volume root through the documents provider
            try
            {
                // Opens the child listing of the volume root document (the uuid plus a colon)
                // under that volume's tree uri. Any exception, including a missing grant, returns
                // 0, so callers keep waiting rather than failing.
                context.getContentResolver().openFileDescriptor(
                		DocumentsContract.buildChildDocumentsUriUsingTree(volumeNameToTreeUri(uuid), uuid + ":"), "r").close();
                return 1;
            }
            catch (Exception e)
            {
                return 0;
            }
        }
        else
            return -1;
    }
    
    /**
     * Switches the pager to its first page on the UI thread and opens the tree uri as the USB root
     * through UsbStorage.initialize on the calling thread. It then posts a main UI refresh.
     * waitForUsbVolume runs it off the UI thread.
     */
    private static void showVolumeRoot(MainActivity activity, Uri uri)
    {
		activity.runOnUiThread(() -> MainActivity.viewPager.setCurrentItem(0));
        MainActivity.browser.openFolder(UsbStorage.initialize(activity, uri), true, false, true);
		activity.runOnUiThread(new RefreshMainUiTask(activity));
    }
    
    /**
     * Shows a toast, so callers off the UI thread post this through runOnUiThread.
     */
    private static void showUsbInitError(Activity activity)
    {
        Toast.makeText(activity, StringIds.usbiniterror, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Polls every 100 ms for up to 600 rounds, about 60 s, on a background thread. A mount found
     * (1) closes the dialogs and runs runnable on this thread. An error (-1) shows the init error,
     * and a cancel ends quietly. A timeout shows the guide dialog. The mount check comes before
     * the cancel check, so a mount found in the same round wins.
     */
    private static void startPermissionRequest(NumberProgressBar progress, Activity activity, StorageManager manager,
    		String name, Runnable runnable, int[] cancelFlag)
    {
    	long start = SystemClock.uptimeMillis();
    	int[] remaining = new int[1];
    	ProgressUpdater updater = new ProgressUpdater(progress, remaining);
        
        //wait 60sec
        for (int i = 0; i < 600; i++)
        {
        	AppUtils.sleepQuietly(100);
        	
        	// remaining[0] holds the seconds left and is pushed to the bar only when it differs
        	// from the shown progress. Example: 12.4 s after start, (uptime - start) / 1000 is 12,
        	// so remaining is 48.
        	if ((remaining[0] = 60 - (int) ((SystemClock.uptimeMillis() - start) / 1000)) != progress.getProgress())
        		activity.runOnUiThread(updater);
        	
        	int mounted = getVolumeState(manager, name, activity);
        	//mounted -> open
        	if (mounted == 1)
        	{
        		ProgressDialogs.dismissAll();
        		runnable.run();
        		return;
        	}
        	//error
        	if (mounted == -1)
        	{
                activity.runOnUiThread(() -> showUsbInitError(activity));
            	ProgressDialogs.dismissAll();
        		return;
        	}
        	//cancel -> exit
        	if (cancelFlag[0] == RESULT_CANCELLED)
        	{
        		ProgressDialogs.dismissAll();
        		return;
        	}
        }
        ProgressDialogs.dismissAll();
        activity.runOnUiThread(new ShowGuideDialogTask(activity));
    }
    
    /**
     * Sorts targets in place with AppUtils.compareNames when there is more than one, then opens
     * the first on the UI thread, but only if it is readable as a plain File. targets must not be
     * empty, and the caller's list order changes.
     */
    private static void openSortedFirst(MainActivity activity, ArrayList targets)
    {
    	if (targets.size() > 1)
    	{
    		targets.sort(new Comparator<StorageFile>()
    		{
    			public int compare(StorageFile entry1, StorageFile entry2)
    			{
    				return AppUtils.compareNames(entry1.name(), entry2.name());
    			}
    		});
    	}
    	File first = new File(((StorageFile) targets.get(0)).getAbsolutePath());
    	if (first.canRead())
    	{
    		activity.runOnUiThread(new Runnable()
    		{
    			public void run()
    			{
    				activity.openFile(first, null, false, false);
    			}
    		});
    	}
    }
    
    /**
     * Reads the tab-separated document ids stored by saveAllowedPaths, rebuilds each tree uri,
     * takes its persistable grant again and records it in grantedUris. Uris already recorded are
     * skipped. A failure for one id is ignored and the loop goes on, so only ids the system still
     * grants are recorded.
     */
    static void restorePermissions(Context context, SharedPreferences prefs)
    {
        String allowedPaths = prefs.getString("allowedpath", null);
        if (allowedPaths != null)
        {
        	ContentResolver resolver = context.getContentResolver();
        	for (String documentId : allowedPaths.split("\t"))
        	{
        		try
        		{
        			// saveAllowedPaths stored the ids without the tree prefix, so the prefix is
        			// added back here.
        			Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/" + documentId);
                    
        			if (!grantedUris.containsKey(uri))
        			{
        				resolver.takePersistableUriPermission(uri,
        						Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        				grantedUris.put(uri, Boolean.TRUE);
        			}
        		}
        		catch (Exception e)
        		{}
        	}
        }
    }
    
    /**
     * Checks the cached NdriveLauncher.files without rescanning. A match is the root itself or a
     * path under the root plus a slash, so /storage/AB does not match /storage/ABC. An empty or
     * unset list gives false.
     */
    public static boolean isInsideMountedPath(File file)
    {
    	List roots = NdriveLauncher.files;
    	if (roots == null || roots.size() == 0)
    		return false;
    	String path = file.getAbsolutePath();
    	
    	for (Object item : NdriveLauncher.files)
    	{
    		String rootPath = ((File) item).getAbsolutePath();
    		if (path.equals(rootPath) || path.startsWith(rootPath + "/"))
    			return true;
    	}
    	return false;
    }
	
    /**
     * Opens the permission guide page through BrowserUtils; the info buttons of the permission
     * dialogs call it.
     */
    public static void openGuide(Activity activity)
    {
    	BrowserUtils.openUrl(activity, "https://guide.example/storage-permission");
    }
    
    /**
     * Parses a /proc/mounts line (device, mount point, type, options) and also the form with the
     * words on and type (device on mount type fstype (options)), skipping those two words.
     * writable means the options start with rw once a leading parenthesis is dropped. Lines with
     * fewer than five space-separated fields give null. Example: /dev/block/vold/public:8,1
     * /mnt/media_rw/ABCD vfat rw,nosuid 0 0 gives a writable vfat entry.
     */
    public static MountEntry parseMountLine(String line)
    {
        String[] fields = line.split(" ");
        if (fields.length < 5)
        {
            return null;
        }

        int index = 0;
        String device = fields[index++];
        if (fields[index].equals("on"))
            index++;
        String mountPoint = fields[index++];
        if (fields[index].equals("type"))
            index++;
        String fsType = fields[index++];

        String options = fields[index];
        if (options.charAt(0) == '(')
            options = options.substring(1);
        return new StorageHelper2.MountEntry(options.startsWith("rw"), device, mountPoint, fsType);
    }
    
    /**
     * Deletes a tree bottom-up with java.io, children first and then the entry itself. An entry
     * that is neither a folder nor a file is left alone, and delete results are ignored.
     * deleteFiles uses it after the StorageFile delete has succeeded.
     */
    private void deleteRecursive(File fileOrDirectory)
    {
    	if (fileOrDirectory.isDirectory())
    	{
    		File[] files = fileOrDirectory.listFiles();
    		if (files != null)
    		{
    			for (File child : files)
    				deleteRecursive(child);
    		}
    	}
    	else if (!fileOrDirectory.isFile())
    		return;
    	fileOrDirectory.delete();
    }
    
    /**
     * Acts only when the current USB session root's document id is this root's name plus a colon,
     * so a root ABCD matches the session root ABCD:. It resets UsbStorage and moves
     * SelectDirActivity back home. It closes StructureActivity, and closes and finishes the active
     * viewer when that viewer's uri is a USB path. Exceptions from these screen steps are
     * swallowed so that the browser reset below still runs.
     */
    static void onUsbDetached(MainActivity activity, File root)
    {
    	SafFile2 session = UsbStorage.getRoot();
    	if (session != null && session.getDocumentId().equals(root.getName() + ":"))
    	{
    		UsbStorage.reset();
            try {
            	Activity selectDir = SelectDirActivity.instance;
            	if (selectDir != null && !selectDir.isDestroyed()
            			&& UsbStorage.isUsbPath(SelectDirActivity.instance.getCurrentDirectory().getAbsolutePath())) {
            		SelectDirActivity.instance.pruneBackStack();
            		SelectDirActivity.instance.openDirectory(MainActivity.homeDir);
            		SelectDirActivity.instance.updatePathUi();
            	}
            	Activity structure = StructureActivity.instance;
            	if (structure != null && !structure.isDestroyed()
            			&& UsbStorage.isUsbPath(StructureActivity.instance.getRootFile().getAbsolutePath())) {
            		StructureActivity.instance.closeDocument();
            		StructureActivity.instance.finish();
            	}
                Activity viewer = MainActivity.activeActivity;
                if (viewer != null && !viewer.isDestroyed()) {
                    Uri viewerUri = MainActivity.viewerUri;
                    if (viewerUri != null && UsbStorage.isUsbPath(viewerUri.getPath())) {
                    	Activity current = MainActivity.activeActivity;
                        // Each viewer type releases its source through its own close method before
                        // finish.
                        if (current instanceof ImageViewActivity) {
                            ((ImageViewActivity) current).closeSource();
                        } else if (current instanceof TextViewActivity) {
                            ((TextViewActivity) current).releaseDocument();
                        } else if (current instanceof ImageRecycleViewActivity) {
                            ((ImageRecycleViewActivity) current).closeDocument();
                        } else if (current instanceof ImageRecycleViewHorizontal) {
                            ((ImageRecycleViewHorizontal) current).closeSource();
                        } else if (current instanceof TextRecycleViewActivity) {
                            ((TextRecycleViewActivity) current).closeDocument();
                        }
                        MainActivity.activeActivity.finish();
                    }
                }
            }
            catch (Exception e)
            {}
            // AppUtils.runAsyncTask receives two steps: the browser reset, then a refresh and a
            // toast.
            AppUtils.runAsyncTask(new Runnable()
            {
            	public void run()
            	{
            		MainActivity.resetRoot(MainActivity.storageRoot);
            		if (MainActivity.currentItem.type() == StorageUris.FLAG_U32)
            		{
            			//go back to the latest location outside the usb volume
            			ArrayList history = MainActivity.browser.getHistory();
            			while (history.size() > 0)
            			{
            				// Entries are removed as they are tried, so history is used up even
            				// when an entry fails; the first entry that opens ends the walk, and
            				// homeDir is the fallback.
            				if (MainActivity.openEntry((Location) history.remove(history.size() - 1)))
            					return;
            			}
            			MainActivity.browser.openFolder(MainActivity.homeDir);
            		}
            	}
            }, new Runnable()
            {
            	public void run()
            	{
            		MainActivity.browser.refresh();
            		Toast.makeText(activity, StringIds.usbremove, Toast.LENGTH_SHORT).show();
            	}
            }, activity);
    	}
    }
    
    /**
     * The last step of a prepared transfer. On one filesystem, sources are renamed to targets in
     * reverse index order, the new paths are sent to the media scanner and onDone runs on the
     * calling thread. Otherwise the pending root is saved and a copy dialog is chosen on the UI
     * thread. Both copy dialogs are given overwrite true.
     */
    static void commitOperation(MainActivity activity, boolean sameFilesystem, final String root,
    		final MainActivity.PendingTransfer clip, final List sources, final long totalSize, final ArrayList targets,
    		final Runnable onDone)
    {
        if (sameFilesystem)
        {
            String[] paths = new String[sources.size()];
            for (int i = sources.size() - 1; i >= 0; i--)
            {
                // Both lists are cast to SafFile; prepareTransfer sets move only when the first
                // source and the destination are both of type ONE.
                File target = (SafFile) targets.get(i);
                ((SafFile) sources.get(i)).renameTo(target);
                paths[i] = target.getAbsolutePath();
            }

            scanFiles(activity, paths);
            MainActivity.pendingRoot = root;
            MainActivity.saveSettings(activity);
            
            onDone.run();
            ProgressDialogs.dismissAll();
        }
        //cross filesystem
        else
        {
        	MainActivity.pendingRoot = root;
        	MainActivity.saveSettings(activity);
 
        	activity.runOnUiThread(new Runnable()
        	{
        		public void run()
        		{
        			// The parallel copier is used for more than one source into a ONE target when
        			// either the first source type is above FLAG_T16 with fab flag 0x200 set, or
        			// the total is over 1048576 bytes. Otherwise the sequential dialog runs.
        			if (((StorageFile) targets.get(0)).type() == StorageUris.ONE && sources.size() > 1
        					&& (((StorageFile) sources.get(0)).type() > StorageUris.FLAG_T16
        							&& (MainActivity.fabFlags & 0x200) != 0
        							|| totalSize > 1048576L))
        				runParallelDialog(activity, sources, targets, clip.mode, true, totalSize, onDone);
					else
	                    runCopyDialog(activity, sources, targets, clip.mode, true, totalSize, onDone);
        		}
        	});
        }
    }
    
    /**
     * Returns the parsed entries of /proc/mounts, skipping lines that parseMountLine rejects, or
     * null if the file cannot be opened. A read error propagates as IOException after the reader
     * is closed.
     */
    static List readMountTable() throws IOException
    {
        BufferedReader reader;
        try
        {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
        }
        catch (Exception e)
        {
            return null;
        }
        List mounts = new ArrayList();
        String line;

        try
        {
            while ((line = reader.readLine()) != null)
            {
                MountEntry entry = parseMountLine(line);
                if (entry != null)
                	mounts.add(entry);
            }
        }
        finally
        {
            reader.close();
        }
        return mounts;
    }

    /**
     * Runs on a background thread. It builds aligned sources and targets lists for clip.items into
     * dest and refuses to copy a folder into itself. It refuses folder/file type clashes and
     * checks free space, then creates the completion runnable and hands off. Every refusal posts a
     * message, dismisses all progress dialogs and returns false; true means the work was handed
     * off.
     */
    private static boolean prepareTransfer(MainActivity activity, MainActivity.PendingTransfer clip, StorageFile dest,
    		boolean upload, boolean openFolder, Runnable onDone)
	{
		ArrayList sources = new ArrayList();
		ArrayList targets = new ArrayList();
		ArrayList conflicts = new ArrayList();
		int[] fileCount = new int[1];
		boolean[] folderFlags = new boolean[clip.items.size()];
		String destPath = dest.getAbsolutePath();
		
		StorageFile first = (StorageFile) clip.items.get(0);
		//rename only when both are on the same local filesystem
		boolean move = (dest.type() == first.type()
				&& !(isOnExternalStorage(destPath) ^ isOnExternalStorage(first.getAbsolutePath()))
				&& first.type() == StorageUris.ONE && dest.type() == StorageUris.ONE
				&& !isOnExternalStorage(destPath) && !isOnExternalStorage(first.getAbsolutePath())
				&& clip.mode == 3);
		
		// index counts top-level items only and indexes folderFlags; sources and targets also grow
		// with nested entries.
		int index = 0;
		for (Object item : clip.items)
		{
			StorageFile src = (StorageFile) item;
			StorageFile dst;
			boolean dstExists;
			
		    sources.add(src);

			//usb
			if (dest.type() == StorageUris.FLAG_U32)
			{
				// As in collectConflicts, a missing FLAG_U32 child is created during the scan; if
				// creation fails, the transfer ends with the addfile2 message.
				SafFile2 usbDir = (SafFile2) dest;
				dst = usbDir.findChild(src.name());

				if (dst != null)
				{
					targets.add(dst);
					dstExists = true;
				}
				else
				{
					dst = usbDir.createChild(src.isDirectory2(), src.name());
					if (dst == null)
					{
						activity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								new MessageDialog(activity, activity.getString(StringIds.addfile2)
								, activity.getString(StringIds.editguide3), false, false).showDialog();
							}
						});
						ProgressDialogs.dismissAll();
						return false;
					}
					targets.add(dst);
					dstExists = false;
				}
			}
			//others
			else {
				dst = ((SafFile) dest).child(src.name());
				dstExists = dst.exists();
				targets.add(dst);
			}

			//Folder
			if (src.isDirectory2())
			{
				folderFlags[index] = true;

				//case copy into subfolder
				if (destPath.equals(src.getAbsolutePath()) || destPath.startsWith(src.getAbsolutePath() + "/"))
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (onDone != null)
								onDone.run();
							new MessageDialog(activity, activity.getString(StringIds.warning)
							, activity.getString(StringIds.copyerror2), false, false).showDialog();
						}
					});
					ProgressDialogs.dismissAll();
					return false;
				}
				
				int result = 0;
				// result uses the codes of collectConflicts: 1 for a folder onto an existing file,
				// -1 for a file onto a folder, and -2 or -3 for create failures.
				if (dstExists && !dst.isDirectory2())
					result = 1;
				else if (src.isDirectory2())
					result = collectConflicts(src, sources, dst, targets, conflicts, fileCount);

	    		// A result of 1 or -1 shows the sameexist4 text with folder2file or file2folder.
	    		// Other negative codes show foldererror for -2 and editguide3 otherwise. Each
	    		// branch runs onDone before it shows its dialog.
	    		if (result > 0)
	    		{
	    			final String name = src.name();
	    			activity.runOnUiThread(new Runnable()
	    			{
	    				public void run()
	    				{
	    					if (onDone != null)
	    						onDone.run();
	    					new MessageDialog(activity, activity.getString(StringIds.warning),
	    							AppUtils.toStyledText(activity.getString(StringIds.sameexist4)
	    									+ "\n\n" + name + " (" + activity.getString(StringIds.folder2file) + ")"), false, false).showDialog();
	    				}
	    			});
	    			ProgressDialogs.dismissAll();
	    			return false;
	    		}
	    		if (result == -1)
	    		{
	    			final String name = src.name();
	    			activity.runOnUiThread(new Runnable()
	    			{
	    				public void run()
	    				{
	    					if (onDone != null)
	    						onDone.run();
	    					new MessageDialog(activity, activity.getString(StringIds.warning),
	    							AppUtils.toStyledText(activity.getString(StringIds.sameexist4)
	    									+ "\n\n" + name + " (" + activity.getString(StringIds.file2folder) + ")"), false, false).showDialog();
	    				}
	    			});
	    			ProgressDialogs.dismissAll();
	    			return false;
	    		}
	    		if (result < 0)
	    		{
	    			final int code = result;
	    			activity.runOnUiThread(new Runnable()
	    			{
	    				public void run()
	    				{
	    					if (onDone != null)
	    						onDone.run();
	    					MessageDialog dialog = new MessageDialog(activity, activity.getString(StringIds.warning)
	    							, activity.getString(code == -2 ? StringIds.foldererror : StringIds.editguide3), false, false);
	    					dialog.showDialog();
	    				}
	    			});
	    			ProgressDialogs.dismissAll();
	    			return false;
	    		}
		    }
	    	else
	    	{
	    		folderFlags[index] = false;
	    		// Top-level files are counted here; collectConflicts counts the nested ones.
	    		fileCount[0]++;
	    		//file: check conflict w folders
	    		if (dstExists)
	    		{
	    			//file and folder
	    			if (dst.isDirectory2())
	    			{
	    				final String name = src.name();
	    				activity.runOnUiThread(new Runnable()
	    				{
	    					public void run()
	    					{
	    						if (onDone != null)
	    							onDone.run();
	    						new MessageDialog(activity, activity.getString(StringIds.warning),
	    								AppUtils.toStyledText(activity.getString(StringIds.sameexist4)
	    										+ "\n\n" + name + " (" + activity.getString(StringIds.file2folder) + ")"), false, false).showDialog();
	    					}
	    				});
	    				ProgressDialogs.dismissAll();
	    				return false;
	    			}
	    			// An existing plain-file target counts as a conflict to ask the user about,
	    			// not as an error.
	    			conflicts.add(dst);
	    		}
	    	}
			index++;
		}

		final String label;
		final long available;
		final long totalSpace;
		// For FLAG_U32, free space comes from UsbStorage (space[0] available, space[1] total).
		// Otherwise it comes from StatFs on the storage root that holds destPath. The label names
		// the volume for the space dialog.
		if (dest.type() == StorageUris.FLAG_U32)
		{
			long[] space = new long[2];
			label = UsbStorage.getSpaceInfo(space);
			available = space[0];
			totalSpace = space[1];
		}
		else
		{              
			File root = BrowserUtils.findStorageRoot(activity, destPath);
			StatFs stat = new StatFs(root.getAbsolutePath());
			available = stat.getAvailableBytes();
			totalSpace = stat.getTotalBytes();
			label = getStorageLabel(activity, root);
		}

		// A negative result means a warning dialog has already been posted.
		long totalSize = checkSpaceAndWarn(activity, sources, onDone, available);
		if (totalSize < 0)
		{
			ProgressDialogs.dismissAll();
			return false;
		}

		//open first file
		final boolean openSingleEntry = (sources.size() == 1 && ((StorageFile) sources.get(0)).type() > StorageUris.FLAG_T16);
		
		// Completion work after the copy: preselect the first source name and, on a move, remap
		// bookmarks and reload read states. Then navigate to dest, refresh, and open the first
		// target when asked. From runCopyDialog and commitOperation it runs off the UI thread, so
		// the view refresh is posted.
		Runnable runnable = new Runnable()
		{
			// Marks the browser busy and refreshes it; it is posted to the UI thread below.
			private static void refreshMainView()
			{
				MainActivity.browser.setBusy(true);
				MainActivity.browser.refresh(null);
			}
			public void run()
			{
				//select folder by name
				FilesystemFragmentV21.pendingSelectName = ((StorageFile) sources.get(0)).name();
				
				//refresh book mark for move operation
				if (clip.mode == 3)
				{
					// folderFlags is indexed like clip.items, which is the pairing
					// updateBookmarksAfterMove expects.
					StorageHelper2.updateBookmarksAfterMove(activity, clip.items, folderFlags, destPath);
					RecentFiles.reloadReadStates(activity);
				}
				//open current dir
				if (dest.type() == StorageUris.ONE)
					MainActivity.browser.navigateTo((SafFile) dest, false, 400);
				else
					MainActivity.browser.openFolder(dest, false, false, true);
				activity.runOnUiThread(() -> refreshMainView());
				
				if (openFolder || (openSingleEntry && (MainActivity.fabFlags & 0x40000) != 0))
					openSortedFirst(activity, targets);
			}
		};
		
		// Conflicts take priority over the upload and direct paths. allFiles is true when every
		// counted file conflicts, such as 3 files with 3 conflicts.
		if (conflicts.size() > 0)
		{
			boolean allFiles = fileCount[0] == conflicts.size();
			String firstName = ((StorageFile) conflicts.get(0)).name();
			activity.runOnUiThread(new ConflictDialogTask(allFiles, clip, activity, conflicts, fileCount, firstName,
					destPath, openSingleEntry, sources, targets, runnable, totalSize));
		}
		else if (upload)
		{
			activity.runOnUiThread(new CopySpaceTask(clip, activity, fileCount, totalSize, label, available,
					totalSpace, openSingleEntry, sources, targets, destPath, runnable, move));
		}
		else
		{
			// A single source of a type accepted by isSpecialType, larger than 8388608 bytes,
			// copied into a ONE target outside the listed volume roots, goes to
			// FileUtils3.copySingle instead of the dialogs.
			if (sources.size() == 1)
			{
				final StorageFile source = (StorageFile) sources.get(0);
				final StorageFile target = (StorageFile) targets.get(0);
				//large single download into local storage
				if (isSpecialType(source.type())
						&& source.size() > 8388608L
						&& target.type() == StorageUris.ONE
						&& !isOnExternalStorage(target.getAbsolutePath()))
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							MainActivity.pendingRoot = destPath;
							MainActivity.saveSettings(activity);
							// ERR_INIT seeds the state cell that copySingle works with.
							int[] state = {ERR_INIT};
							FileUtils3.copySingle(activity, source, (SafFile) target, state, runnable, false);
						}
					});
					return true;
				}
			}
			commitOperation(activity, move, destPath, clip, sources, totalSize, targets, runnable);
		}
		return true;
	}
    
    /**
     * Unregisters and clears the stored receiver. An unregister exception is ignored and the field
     * is cleared anyway, so a second call does nothing.
     */
    static void unregisterUsbReceiver(MainActivity activity)
    {
    	BroadcastReceiver receiver = usbReceiver;
        if (receiver != null)
        {
        	try
        	{
        		activity.unregisterReceiver(receiver);
        	}
        	catch (Exception e)
        	{}
        	usbReceiver = null;
        }
    }
    
    /**
     * Rewrites the lastfiles history in the prefs map after volume roots changed. rootMap maps an
     * old root prefix, in the form cutAfterNthChar gives such as /storage/OLD/, to its new prefix.
     * Each matching line keeps its marker and extra tab fields and gets its first field re-rooted,
     * and its bm-txt- or bm-img- key moves with it. With no lastfiles entry, nothing is written.
     */
    static void updateLastFiles(HashMap rootMap, Map prefs)
    {
        String lastFiles = (String) prefs.remove("lastfiles");
        if (lastFiles == null)
            return;

        List historyLines = StringUtil.split(lastFiles, '\n', 100);

        for (int i = 0; i < historyLines.size(); i++)
        {
            String line = (String) historyLines.get(i);
            String prefix = "";
            String[] values;
            
            // A line may begin with a v2: or v3: marker, which is kept in front and is not part of
            // the path.
            if (line.startsWith("v2:") || line.startsWith("v3:"))
            {
                prefix = line.substring(0, 3);
                values = line.substring(3).split("\t");
            }
            else
            	values = line.split("\t");

            // Lines whose first field has fewer than three slashes, or whose root is not in
            // rootMap, stay unchanged.
            String oldRoot = cutAfterNthChar(values[0], '/', 3);
            if (oldRoot != null)
            {
                String newRoot = (String) rootMap.get(oldRoot);
                if (newRoot != null)
                {
                    StringBuilder builder = new StringBuilder();

                    //update current pathset
                    String lastPath = newRoot + values[0].substring(oldRoot.length());
                    builder.append(prefix).append(lastPath);

                    moveBookmarkMap(prefs, values[0], lastPath);

                    //append other values
                    for (int j = 1; j < values.length; j++)
                        builder.append('\t').append(values[j]);

                    //update
                    historyLines.set(i, builder.toString());
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        for (Object line : historyLines)
            builder.append('\n').append((String) line);
        // substring(1) drops the newline added before the first line.
        prefs.put("lastfiles", builder.substring(1));
    }
    
    /**
     * sources and folderFlags must line up by index. Nothing happens when there is no bookmarks
     * text. For an archive file whose line had no version prefix, the cache file is renamed too,
     * and bookmarks below the old cache path follow it. The rebuilt text is stored in
     * MainActivity.favorites before the editor is saved.
     */
    public static void updateBookmarksAfterMove(Context context, List sources, boolean[] folderFlags, String newRoot)
    {
        SharedPreferences prefs = context.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        if (MainActivity.favorites == null || MainActivity.favorites.length() <= 0)
        	return;
        
        List lines = StringUtil.split(MainActivity.favorites, '\n', 100);
        SharedPreferences.Editor editor = prefs.edit();
        
        // Walks sources from the end. Each remap edits lines in place, and the bookmark pref moves
        // collect in the editor until the single apply.
        for (int i = sources.size() - 1; i >= 0; i--)
        {
            StorageFile entry = (StorageFile) sources.get(i);

            //remap bookmark path + readHistory key
            if (remapBookmarkPaths(entry.getAbsolutePath(), folderFlags[i], newRoot + "/" + entry.name(), lines, prefs, editor))
            {
                // Only when the moved entry was a prefix-less archive bookmark does its extract
                // cache folder move too, and bookmarks under that cache are remapped as a folder.
                File oldArchiveCache = ArchiveDocument.getExtractDir(context, entry.getAbsolutePath());
                if (oldArchiveCache.exists())
                {
                    File newArchiveCache = ArchiveDocument.getExtractDir(context, newRoot + "/" + entry.name());
                    oldArchiveCache.renameTo(newArchiveCache);
                    
                    remapBookmarkPaths(oldArchiveCache.getAbsolutePath(), true, newArchiveCache.getAbsolutePath(), lines, prefs, editor);
                }
            }
        }
        
		StringBuilder builder = new StringBuilder();
		for (Object line : lines)
			builder.append('\n').append((String) line);
		MainActivity.favorites = builder.substring(1);
        
        // MainActivity.writeSettings writes into the same editor before the single apply().
        MainActivity.writeSettings(editor);
        editor.apply();
    }
    
    /**
     * Rewrites lines whose first field equals oldPath (file mode) or lies under oldPath plus a
     * slash (folder mode) so they start with newPath, moving the matching bm- pref each time. In
     * file mode the first match returns, with true only for a prefix-less line whose path has an
     * archive extension. Folder mode rewrites every match and returns false. Example: folder /a/x
     * moved to /b/x turns /a/x/y.zip into /b/x/y.zip.
     */
    private static boolean remapBookmarkPaths(String oldPath, boolean isDirectory, String newPath, List lines,
    		SharedPreferences prefs, SharedPreferences.Editor editor)
    {
        for (int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.get(i);
            String prefix = "";
            String[] values;
            if (line.startsWith("v2:") || line.startsWith("v3:"))
            {
                prefix = line.substring(0, 3);
                values = line.substring(3).split("\t");
            }
            else
                values = line.split("\t");

            //bookmark matched
            if (!isDirectory && values[0].equals(oldPath))
            {
            	StringBuilder builder = new StringBuilder();
                builder.append(prefix).append(newPath);

                // Prefs are read under the old path, and the change goes through the editor, so it
                // appears only after apply.
                moveBookmarkPref(prefs, editor, values[0], newPath);

                //append other values
                for (int j = 1; j < values.length; j++)
                    builder.append('\t').append(values[j]);

                lines.set(i, builder.toString());

                //an archive without version prefix may have a cache file to move
                return (prefix.length() == 0) && AppUtils.isArchiveExtension(AppUtils.getExtension(oldPath));
            }
            //entries below a moved folder
            if (values[0].startsWith(oldPath + "/") & isDirectory)
            {
                StringBuilder builder = new StringBuilder();
                String movedPath = newPath + values[0].substring(oldPath.length());
            	builder.append(prefix).append(movedPath);
            	
                moveBookmarkPref(prefs, editor, values[0], movedPath);
                
        		for (int j = 1; j < values.length; j++)
        			builder.append('\t').append(values[j]);

                lines.set(i, builder.toString());
            }
        }
        return false;
    }
    
    /**
     * Stores each granted tree uri minus its 53-character prefix, joined by tabs. With no tree uri
     * granted, the stored list is removed.
     */
    static void saveAllowedPaths(SharedPreferences.Editor prefs)
    {
    	StringBuilder allowedPaths = new StringBuilder();
    	
        for (Object key : grantedUris.keySet())
        {
            String uriStr = ((Uri) key).toString();
            if (uriStr.startsWith("content://com.android.externalstorage.documents/tree/"))
            {
        		allowedPaths.append('\t').append(uriStr.substring(53));
            }
        }
        // substring(1) drops the tab added before the first id.
        if (allowedPaths.length() > 0)
        {
        	prefs.putString("allowedpath", allowedPaths.substring(1));
        }
        else
        	prefs.remove("allowedpath");
    }
    
    /**
     * With newFlag, it takes the persistable read/write grant and records the uri. Without it, the
     * uri is only dropped from grantedUris and the system grant stays held. Both branches show the
     * same addwritable toast, and on SDK above 29 the allowed list is saved at once. A refused
     * grant shows notwritable and changes nothing.
     */
    static void setUriWritable(Activity activity, Uri treeUri, boolean newFlag)
    {
    	try
    	{
    		if (newFlag)
    		{
    			activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
    					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    			grantedUris.put(treeUri, Boolean.TRUE);
    		}
    		else
    			grantedUris.remove(treeUri);
        	Toast.makeText(activity, activity.getString(StringIds.addwritable), Toast.LENGTH_SHORT).show();
    		
            if (Build.VERSION.SDK_INT > 29)
            {
                SharedPreferences.Editor edit = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit();
                saveAllowedPaths(edit);
                edit.apply();
            }
    	}
    	catch (SecurityException e)
    	{
    		Toast.makeText(activity, activity.getString(StringIds.notwritable), Toast.LENGTH_SHORT).show();
    	}
    }
	
    public static void requestTreeAccess(Activity activity, Uri treeUri, int requestCode)
    {
    	//before Android 11 open the volume root
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
    	{
    		String treeUri2 = treeUri.toString();
    		
            // Cuts the uri right after its first encoded colon. Example: tree/ABCD%3ADCIM becomes
            // tree/ABCD%3A.
            int pos = treeUri2.indexOf("%3A");
            if (pos > 0)
            	treeUri = Uri.parse(treeUri2.substring(0, pos + 3));
    	}
    	 
        // Starts the system folder picker with advanced devices shown; the result comes back to
        // the activity under requestCode.
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        // Using the tree's own document id points the picker's initial location at the tree root.
        intent.putExtra("android.provider.extra.INITIAL_URI", DocumentsContract.buildDocumentUriUsingTree(treeUri,
            DocumentsContract.getTreeDocumentId(treeUri)));
        activity.startActivityForResult(intent, requestCode);
    }
    
    /**
     * Moves a text bookmark (bm-txt-) if one exists for oldPath, otherwise an image bookmark
     * (bm-img-), so at most one key moves.
     */
    private static void moveBookmarkPref(SharedPreferences prefs, SharedPreferences.Editor edit, String oldPath, String newPath)
    {
        String value = prefs.getString("bm-txt-" + oldPath, null);
        if (value != null)
        {
            edit.remove("bm-txt-" + oldPath);
            edit.putString("bm-txt-" + newPath, value);
        }
        else
        {
        	value = prefs.getString("bm-img-" + oldPath, null);
        	if (value != null)
        	{
                edit.remove("bm-img-" + oldPath);
                edit.putString("bm-img-" + newPath, value);
        	}
        }
    }
    
	/**
	 * Builds the tree uri of a volume root: the label plus a colon, encoded. Example: ABCD-1234
	 * becomes tree/ABCD-1234%3A.
	 */
	public static Uri volumeNameToTreeUri(String label)
	{
		return Uri.parse("content://com.android.externalstorage.documents/tree/" + Uri.encode(label + ":"));
	}
    
    /**
     * Map counterpart of moveBookmarkPref for the raw prefs map in updateLastFiles: the text key
     * is removed, else the image key, and the value is stored under newPath.
     */
    private static void moveBookmarkMap(Map map, String oldPath, String newPath)
    {
        Object val = map.remove("bm-txt-" + oldPath);
        if (val != null)
        {
        	map.put("bm-txt-" + newPath, val);
        }
        else
        {
            val = map.remove("bm-img-" + oldPath);
            if (val != null)
            	map.put("bm-img-" + newPath, val);
        }
    }
    
    /**
     * Builds a tree uri from a path in which the third split item names the volume and the rest is
     * the relative path. Example: /storage/ABCD/DCIM/Camera gives the id ABCD:DCIM/Camera, encoded
     * as ABCD%3ADCIM%2FCamera, and /storage/ABCD gives ABCD%3A. Paths with fewer than three split
     * items give null.
     */
    public static Uri pathToTreeUri(String path)
    {
    	String[] segments = path.split("/");
    	if (segments.length < 3)
    		return null;
    	StringBuilder builder = new StringBuilder();
    	for (int i = 3; i < segments.length; i++)
    		builder.append('/').append(segments[i]);
    	if (builder.length() > 0)
    		return Uri.parse("content://com.android.externalstorage.documents/tree/" + Uri.encode(segments[2] + ":" + builder.substring(1)));
    	else
    		return Uri.parse("content://com.android.externalstorage.documents/tree/" + Uri.encode(segments[2] + ":"));
    }

    /**
     * True when the tree's volume id equals the third split item of path, the volume name in
     * /storage/NAME. Otherwise it toasts invalidperm with both names and returns false.
     */
    static boolean verifyVolumeMatch(Activity activity, Uri treeUri, String path)
    {
		String treeVolumeId = getTreeVolumeId(treeUri);
		String[] segments = path.split("/");
		if (segments.length > 2 && treeVolumeId.equals(segments[2]))
			return true;

		Toast.makeText(activity, activity.getString(StringIds.invalidperm)
				.replace("{0}", treeVolumeId).replace("{1}", segments.length > 2 ? segments[2] : path), Toast.LENGTH_SHORT).show();
		return false;
	}
    
    /**
     * Asks the media scanner to scan one uri through the scan-file broadcast; scanFiles uses
     * MediaScannerConnection instead.
     */
    static void broadcastMediaScan(Context context, Uri uri)
    {
    	Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
    	intent.setData(uri);
    	context.sendBroadcast(intent);
    }
    
    /**
     * Copies sources[i] to targets[i] in order on an AsyncTask. Both lists must have the same
     * length, with every folder before its contents. Mode 3 moves. The screen is kept on only when
     * the call comes from MainActivity.instance.
     */
    static void runCopyDialog(Activity activity, List sources, ArrayList targets,
    		final int mode, boolean overwrite, final long totalSize, Runnable onDone)
    {
        Dialog dialog = ProgressDialogs.showGetReadyBottom(activity);
        // cancelFlag[0] is the shared status cell. The cancel button writes RESULT_CANCELLED, the
        // worker checks it between steps and stores its final code there, and onProgressUpdate
        // writes ERR_UI_UPDATE after a view failure.
        final int[] cancelFlag = new int[1];
        final NumberProgressBar progress = (NumberProgressBar) dialog.findViewById(ViewIds.prog);
        final TextView title = (TextView) dialog.findViewById(ViewIds.txt);
        final TextView desc = (TextView) dialog.findViewById(ViewIds.desc);
        final Button cancel = (Button) dialog.findViewById(ViewIds.cnl);
        
        title.setText(StringIds.getready);
        // isDownload is set when the first source type is above FLAG_U32; it only selects the
        // title texts.
        final boolean isDownload = ((StorageFile) sources.get(0)).type() > StorageUris.FLAG_U32;
        
        //progress in KB when the total does not fit an int
        final boolean useKb = totalSize > Integer.MAX_VALUE;
		// Example: a total of 3 GiB exceeds Integer.MAX_VALUE, so the bar maximum is 3145728 and
		// progress is also divided by 1024.
		progress.setMax(useKb ? (int) (totalSize / 1024) : (int) totalSize);
        desc.setText("...");
        
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelFlag[0] = RESULT_CANCELLED;
                cancel.setEnabled(false);
                cancel.setText(StringIds.cnling);
            }
        });

		final boolean keepScreenOn = (activity == MainActivity.instance);
        if (keepScreenOn)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        new AsyncTask<Dialog, Long, Integer>()
		{
            // startTime is set when the worker starts. progressBytes[0] counts all progress
            // (copied bytes, 1 per folder and the sizes of skipped files); progressBytes[1] counts
            // only copied bytes and drives the speed.
            long[] startTime = new long[1];
            final long[] progressBytes = new long[2];

            @Override
            protected Integer doInBackground(Dialog... dialogs)
            {
                byte[] buffer = new byte[131072];
                // lastPublish limits publishProgress to about once every 100 ms.
                long[] lastPublish = new long[1];
                ArrayList skippedNames = new ArrayList();
                ArrayList<StorageFile> folders = new ArrayList<>();
                
                startTime[0] = SystemClock.uptimeMillis();
                
                OutputStream out = null;
                InputStream in = null;
                
                //copy & check cancel
                for (int index = 0; index < sources.size(); index++)
                {
                    StorageFile source = (StorageFile) sources.get(index);
                    StorageFile target = (StorageFile) targets.get(index);
                    
                    //folder: do not copy only create
                    if (source.isDirectory2())
                    {
                        // Folders are created, not copied; a failed createDirectories on a ONE
                        // target ends the run with ERR_NO_PERMISSION. FLAG_U32 folders were
                        // already created in prepareTransfer.
                        if (target.type() == StorageUris.ONE && !SafFile.createDirectories((SafFile) target))
                            return (cancelFlag[0] = ERR_NO_PERMISSION);

                        // progressBytes is also read by onProgressUpdate on the UI thread, so both
                        // sides lock it.
                        synchronized (progressBytes) {
                            progressBytes[0] += 1;
                            if (SystemClock.uptimeMillis() - lastPublish[0] > 100) {
                                publishProgress(progressBytes[0]);
                                lastPublish[0] = SystemClock.uptimeMillis();
                            }
                        }
                        // In move mode, source folders are kept until all files are moved, then
                        // removed deepest first.
                        if (mode == 3)
                            folders.add(source);
                        if (cancelFlag[0] == RESULT_CANCELLED)
                            return RESULT_CANCELLED;
                    }
                    //file
                    else
                    {
                    	//copy into folder error
                        if (target.exists() && target.isDirectory2())
                            return (cancelFlag[0] = ERR_ALREADY_EXISTS);
                        
                        // For a ONE target, the parent folders are created before the file is
                        // written.
                        StorageFile parent = target.getParent2();
                        if (parent.type() == StorageUris.ONE && !SafFile.createDirectories((SafFile) parent))
                            return (cancelFlag[0] = ERR_NO_PERMISSION);

                        if (target.exists())
                        {
                            // With overwrite off, an existing target is skipped, but its size
                            // still counts so the bar can reach its maximum.
                            if (!overwrite)
                            {
                                synchronized (progressBytes)
                                {
                                    progressBytes[0] += source.size();
                                    if (SystemClock.uptimeMillis() - lastPublish[0] > 100)
                                    {
                                        publishProgress(progressBytes[0]);
                                        lastPublish[0] = SystemClock.uptimeMillis();
                                    }
                                }
                                skippedNames.add(source.name());
                                
                                if (cancelFlag[0] == RESULT_CANCELLED)
                                    return RESULT_CANCELLED;
                                continue;
                            }
                            // The old target is deleted first. On FLAG_U32 the file entry must
                            // then be created again, and a failure there gives ERR_NO_PERMISSION.
                            target.delete();
                            
                            //re-create file entry on usb
                            if (target.type() == StorageUris.FLAG_U32
                            		&& ((SafFile2) target.getParent2()).createChild(false, target.name()) == null)
                                return (cancelFlag[0] = ERR_NO_PERMISSION);
                        }
                        
                        long size = source.size();
                        // Non-empty files, and every FLAG_U32 file, are streamed; an empty file of
                        // another type is only created in the else branch.
                        if (size != 0 || target.type() == StorageUris.FLAG_U32)
                        {
                            try
                            {
                                in = source.openRange(0, -1);
                                // A null input stream means the source cannot be read, and the
                                // target is deleted. The code becomes ERR_NOT_FOUND when the
                                // source's getSize2 has FLAG_2 set, and ERR_DELETE_FAILED
                                // otherwise. If the target cannot be deleted, the code is
                                // ERR_NO_PERMISSION.
                                if (in == null)
                                {
                                	try
                                	{
                                		if (out != null)
                                			out.close();
                                	}
                                	catch (Exception e)
                                	{}
                                	
                                	if (target.delete())
                                	{
                                		if (cancelFlag[0] != RESULT_CANCELLED)
                                		{
                                			if ((source.getSize2() & StorageUris.FLAG_2) != 0)
                                				cancelFlag[0] = ERR_NOT_FOUND;
                                			else
                                				cancelFlag[0] = ERR_DELETE_FAILED;
                                		}
                                		return cancelFlag[0];
                                	}
                                	return (cancelFlag[0] = ERR_NO_PERMISSION);
                                }
                            	
                                out = openOutputStream(target);
                                if (out == null)
                                    return (cancelFlag[0] = ERR_NO_PERMISSION);

                                int copied = 0;
                                // The loop stops after size bytes, at end of stream, or on cancel,
                                // and progress is counted under the lock before each write.
                                while (cancelFlag[0] != RESULT_CANCELLED && copied < size)
                                {
                                    int read = in.read(buffer);
                                    if (read <= 0)
                                        break;
                                    copied += read;
                                    synchronized (progressBytes)
                                    {
                                        progressBytes[0] += read;
                                        progressBytes[1] += read;
                                        if (SystemClock.uptimeMillis() - lastPublish[0] > 100)
                                        {
                                            publishProgress(progressBytes[0]);
                                            lastPublish[0] = SystemClock.uptimeMillis();
                                        }
                                    }
                                    out.write(buffer, 0, read);
                                }
                                
                                out.close();
                            }
                            //ioexception (disk full): return
                            catch (Exception e)
                            {
                                try
                                {
                                	if (out != null)
                                		out.close();
                                }
                                catch (Exception e2)
                                {}
                                
                                // After a stream exception the partial target is deleted, and
                                // unless cancelled the result is ERR_DELETE_FAILED.
                                target.delete();
                                if (cancelFlag[0] != RESULT_CANCELLED)
                                    cancelFlag[0] = ERR_DELETE_FAILED;
                                return cancelFlag[0];
                            }
                            finally
                            {
                            	// After closing the input and the source: on cancel the partial
                            	// target is deleted, otherwise source.write(in) decides between
                            	// deleting the target and finishing. Finishing means a flush for
                            	// FLAG_U32 or a media scan otherwise. A return inside this finally
                            	// block replaces the outcome of the try.
                            	if (in != null)
                            	{
                            		try
                            		{
                            			in.close();
                            			source.close();

                            			//terminated by user
                            			if (cancelFlag[0] == RESULT_CANCELLED)
                            			{
                            				target.delete();
                            				return RESULT_CANCELLED;
                            			}

                            			//rollback if error
                            			if (!source.write(in))
                            			{
                            				target.delete();
                            				if (cancelFlag[0] != RESULT_CANCELLED)
                            					cancelFlag[0] = ERR_DELETE_FAILED;
                            				return cancelFlag[0];
                            			}

                            			//finally scan target
                            			if (target.type() == StorageUris.FLAG_U32)
                            				((SafFile2) target).flush();
                            			else
                            				scanFiles(activity, target.getAbsolutePath());
                            		}
                            		catch (Exception e)
                            		{}
                            	}
                            }
                        }
                        //empty file: only create
                        else
                        {
                        	try
                        	{
                        		// An empty file is created by opening and closing an output
                        		// stream; errors are ignored.
                        		out = ((SafFile) target).openOutputStream2();
                        		out.close();
                        	}
                        	catch (Exception e)
                        	{}
                        }
                        
                        if (cancelFlag[0] == RESULT_CANCELLED)
                        {
                        	target.delete();
                        	return RESULT_CANCELLED;
                        }

                        //move: remove source
                        if (mode == 3 && !source.delete())
                        {
                        	if (cancelFlag[0] != RESULT_CANCELLED)
                        		cancelFlag[0] = ERR_DELETE_FAILED;
                        	return cancelFlag[0];
                        }
                    }
                }
            	
            	//terminated by user
            	if (cancelFlag[0] == RESULT_CANCELLED)
            		return RESULT_CANCELLED;
            	
            	//move: remove emptied source folders, deepest first
            	if (mode == 3 && folders.size() > 0)
            	{
            		// Sorted by path depth, deepest first, so /a/b/c goes before /a/b. A folder
            		// that still has entries, or fails to delete, gives ERR_MOVE_FAILED.
            		folders.sort(new Comparator<StorageFile>()
            		{
            			public int compare(StorageFile entry1, StorageFile entry2)
            			{
            				return entry2.getAbsolutePath().split("/").length
            						- entry1.getAbsolutePath().split("/").length;
            			}
            		});
            		for (StorageFile folder : folders)
            		{
            			if (folder.listChildren(null).size() > 0 || !folder.delete())
            				return (cancelFlag[0] = ERR_MOVE_FAILED);
            		}
            	}
            	return (cancelFlag[0] = RESULT_OK);
            }

            @Override
            protected void onProgressUpdate(Long... values)
            {
            	// Once a view update has failed, later progress updates are skipped.
            	if (cancelFlag[0] != ERR_UI_UPDATE)
                {
	            	try
	                {
	            		title.setText(isDownload ? StringIds.downloading : mode == 3 ? StringIds.moving : StringIds.copying);
                        synchronized (progressBytes) {
                            // Speed is copied bytes per elapsed second, with elapsed at least 1
                            // ms. Example: 5000000 bytes in 2000 ms gives 5000000 * 1000 / 2000 =
                            // 2500000 bytes/s.
                            long elapsed = Math.max(1L, SystemClock.uptimeMillis() - startTime[0]);
                            desc.setText(AppUtils.formatBytes(progressBytes[0]) + "/" + AppUtils.formatBytes(totalSize)
                                    + " (" + AppUtils.formatBytes(progressBytes[1] * 1000 / elapsed) + "/s)");
                            progress.setProgress((int) (useKb ? progressBytes[0] / 1024 : progressBytes[0]));
                        }
	                }
	            	catch (Exception e)
	            	{
	            		cancelFlag[0] = ERR_UI_UPDATE;
	            	}
                }
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                if (keepScreenOn)
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                
                // If the activity or the dialog is gone, only the dialogs are closed and onDone
                // does not run.
                if (activity.isDestroyed() || !title.isAttachedToWindow())
                {
                	ProgressDialogs.dismissAll();
                	return;
                }
                if (result == RESULT_CANCELLED)
                {
                	ProgressDialogs.dismissAll();
                	if (onDone != null)
                        new Thread(onDone).start();
                }
                else if (result == RESULT_OK)
                {
                	try
                	{
                		if (isDownload)
                			title.setText(StringIds.downloadend);
                		else if (mode == 3)
                			desc.setText(StringIds.moveend);
                		else
                			desc.setText(StringIds.copyend);

	                    if (onDone != null)
	                        new Thread(onDone).start();
                		ProgressDialogs.dismissAll();
                		return;
                	}
                	catch (Exception e)
                	{
                		cancelFlag[0] = ERR_UI_UPDATE;
                	}
                	ProgressDialogs.dismissAll();
                }
                else
                {
                	try
                	{
	                	// Error codes map to titles: not found, no permission, same exists, move
	                	// failed, or a generic error. The dialog stays for 1000 ms before it
	                	// closes and onDone starts.
	                	title.setText(result == ERR_NOT_FOUND ? StringIds.notfound
	                			: result == ERR_NO_PERMISSION ? StringIds.noperm
	                			: result == ERR_ALREADY_EXISTS ? StringIds.sameexist4
	                			: result == ERR_MOVE_FAILED ? StringIds.movefail
	                			: StringIds.err);
	                	title.setTextColor(activity.getResources().getColor(ColorResources.warn_text));
                    	
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                            	ProgressDialogs.dismissAll();
                                if (onDone != null)
                                    new Thread(onDone).start();
                            }
                        }, 1000);
                        return;
                	}
                	catch (Exception e)
                	{
                		cancelFlag[0] = ERR_UI_UPDATE;
                	}
                	ProgressDialogs.dismissAll();
                }
            }
        }.execute(new Dialog[0]);
    }
    
    /**
     * Passes the paths to MediaScannerConnection with no MIME types and no callback.
     */
    static public void scanFiles(Context context, String... paths)
    {
    	MediaScannerConnection.scanFile(context, paths, null, null);
    }
    
    /**
     * Same dialog setup as runCopyDialog, but FileCopyTask does the copy on a pool from
     * ArchiveLoader.createExecutor, with 5 threads sized by the source count. Here cancel also
     * calls shutdownNow on the pool and posts onDone 200 ms later on a Handler.
     */
    static void runParallelDialog(Activity activity, List sources, ArrayList targets,
    		final int mode, boolean overwrite, final long totalSize, Runnable onDone)
    {
        Dialog dialog = ProgressDialogs.showGetReadyBottom(activity);
        final int[] cancelFlag = new int[1];
        final NumberProgressBar progress = (NumberProgressBar) dialog.findViewById(ViewIds.prog);
        TextView title = (TextView) dialog.findViewById(ViewIds.txt);
        TextView desc = (TextView) dialog.findViewById(ViewIds.desc);
        final Button cancel = (Button) dialog.findViewById(ViewIds.cnl);
        
        title.setText(StringIds.getready);
        desc.setText("...");
        final boolean isDownload = ((StorageFile) sources.get(0)).type() > StorageUris.FLAG_U32;

        boolean useKb = totalSize > Integer.MAX_VALUE;
		progress.setMax(useKb ? (int) (totalSize / 1024) : (int) totalSize);
        
        int THREADS = 5;
        final ThreadPoolExecutor pool = ArchiveLoader.createExecutor(THREADS, sources.size());
        
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelFlag[0] = RESULT_CANCELLED;
                cancel.setEnabled(false);
                cancel.setText(StringIds.cnling);
                //interrupt worker
                pool.shutdownNow();
                if (onDone != null)
                    new Handler().postDelayed(onDone, 200);
            }
        });
        
		final boolean keepScreenOn = (activity == MainActivity.instance);
        if (keepScreenOn)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FileCopyTask gets the same flag cell, views, pool and screen flag, and takes over the
        // rest of the work.
        new FileCopyTask(sources, targets, pool, cancelFlag, mode, overwrite
        		, activity, isDownload, title, desc, totalSize, useKb, progress, keepScreenOn, onDone)
        .execute(new Dialog[0]);
    }
    
    /**
     * With a persistable grant already held, this waits for the mount and then opens the volume
     * root. Otherwise a guide is shown, and its confirm button waits for the mount and then opens
     * the tree picker with request code 44. MainActivity.actionDialog holds the guide until
     * either button clears it.
     */
    public static void requestUsbPermission(final File file, final MainActivity activity)
    {
    	final Uri uri = fileToTreeUri(file);
        
    	if (takePersistedPermission(activity, uri))
    	{
    		waitForUsbVolume(activity, file.getName(), () -> showVolumeRoot(activity, uri));
    	}
        else
        {
        	PermissionGuide guide;
        	(MainActivity.actionDialog = guide = new PermissionGuide(activity, StringIds.writeperm
        			, activity.getString(StringIds.guide_needperm2).replace("{0}", file.getName())
        			, (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? DrawableIds.perm_guide1 : DrawableIds.perm_guide2)
        			, StringIds.needperm, StringIds.cnl, false)
        	{
        		private static void requestTree(MainActivity activity, Uri uri)
        		{
                	requestTreeAccess(activity, uri, 44);
        		}
        		@Override
    			public void onCancelled()
    			{
    				MainActivity.actionDialog = null;
    			}
        		@Override
    			public void onConfirmed()
    			{
    				MainActivity.actionDialog = null;
            		waitForUsbVolume(activity, file.getName(), () -> requestTree(activity, uri));
    			}
        	}).updateLayout();
        }
    }

    //returns 2 when access is available, 3 when access has to be requested, 4 when not supported
    public static int checkWritePermission(final File file, final Activity activity, int mode, final PathCallback callback)
    {
    	// The parent folder is checked unless mode is 4, 5 or 7, which check the file's own path.
    	// On SDK above 29 the rules go in order. A path shorter than /storage/VOL, or under
    	// VOL/Android, gets an info dialog and 4. Modes 0 to 3 need no grant (nulls to the
    	// callback, 2). A volume root or its Download folder asks to continue (3), except mode 6,
    	// which gets 4. Other paths, and all paths on older SDKs, are checked against grantedUris,
    	// then by persisted grants walking up the path.
    	final String path = mode != 4 && mode != 5 && mode != 7 ? file.getParent() : file.getAbsolutePath();
        // Example: /storage/ABCD/Download splits into an empty item, storage, ABCD and Download,
        // so length 3 is a volume root and segments[3] is the first folder on it.
        String[] segments = path.split("/");
        
        if (Build.VERSION.SDK_INT > 29)
        {
        	//not support path
        	if (segments.length < 3 || segments.length > 3 && segments[3].equals("Android"))
        	{
        		MessageDialog msg = new MessageDialog(activity, activity.getString(StringIds.writeperm),
        				AppUtils.styleHashText(activity.getString(StringIds.notrequestperm) + "\n\n/\n/storage\n/storage/[sdcard]/Android"),
        				activity.getString(StringIds.info))
        		{
        			@Override
        			public void onPositive()
        			{
        				openGuide(activity);
        			}
        		};
        		msg.showDialog();
        		return 4;
        	}
        	if (mode == 0 || mode == 1 || mode == 3 || mode == 2)
        	{
        		if (callback != null)
        			callback.onUriGranted(null, null);
        		return 2;
        	}
        	//volume root or Download folder
        	if (segments.length == 3 || segments.length == 4 && segments[3].equals("Download"))
        	{
        		if (mode != 6)
        		{
        			new MessageDialog(activity, activity.getString(StringIds.writeperm),
        					AppUtils.styleHashText(activity.getString(StringIds.notrequestperm2)
        							+ "\n\n/storage/[sdcard]\n/storage/[sdcard]/Download"), activity.getString(StringIds.cont),
        					activity.getString(StringIds.info))
        			{
        				@Override
        				public void onPositive()
        				{
        					if (callback != null)
        						callback.onNeedAccess(path);
        				}
        				@Override
        				public void onNegative()
        				{
        					// The guide opens on the negative action only when the dialog's
        					// dismissed flag is set.
        					if (dismissed)
        						openGuide(activity);
        				}
        			}.showDialog();
        			return 3;
        		}
        		MessageDialog msg = new MessageDialog(activity, activity.getString(StringIds.writeperm),
        				AppUtils.styleHashText(activity.getString(StringIds.notrequestperm) + "\n\n/storage/[sdcard]\n/storage/[sdcard]/Download"),
        				activity.getString(StringIds.info))
        		{
        			@Override
        			public void onPositive()
        			{
        				openGuide(activity);
        			}
        		};
        		msg.showDialog();
        		return 4;
        	}
        }
        else if (segments.length < 3)
        {
        	MessageDialog msg = new MessageDialog(activity, activity.getString(StringIds.writeperm)
        			, AppUtils.styleHashText(activity.getString(StringIds.notrequestperm) + "\n\n" + path)
        			, activity.getString(StringIds.info))
        	{
        		@Override
        		public void onPositive()
        		{
        			openGuide(activity);
        		}
        	};
        	msg.showDialog();
        	return 4;
        }
        
        //already granted uri contains path
        for (Uri uri : (Set<Uri>) grantedUris.keySet())
        {
        	// A granted uri covers path when path equals its mapped path or lies below it plus a
        	// slash.
        	String uriPath = treeUriToPath(uri);
        	
        	if (path.equals(uriPath) || path.startsWith(uriPath + "/"))
        	{
        		if (callback != null)
        			callback.onUriGranted(uri, uriPath);
        		return 2;
        	}
        }
        
        //try persisted permissions from the path up to the volume root
        String candidate = path;
        // Moves up one folder after each refused grant. /storage/ABCD/a/b tries ABCD:a/b, then
        // ABCD:a, then ABCD:, and stops after the volume root, where the split has fewer than four
        // items. A success records the uri and reports that folder.
        while (true)
        {
        	Uri uri = pathToTreeUri(candidate);
        	if (uri == null)
        		break;
        	try
        	{
        		activity.getContentResolver().takePersistableUriPermission(uri, 
        				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        		grantedUris.put(uri, Boolean.TRUE);
        		if (callback != null)
        			callback.onUriGranted(uri, candidate);
        		return 2;
        	}
        	catch (SecurityException e)
        	{
        		if (candidate.split("/").length < 4)
        			break;
        		candidate = new File(candidate).getParent();
        	}
        }
        
        //request access uri
        if (callback != null)
        {
        	// On SDK above 29 access is asked for the path itself; older SDKs pass a path built
        	// from the first three split items.
        	if (Build.VERSION.SDK_INT > 29)
        		callback.onNeedAccess(path);
        	else
        		callback.onNeedAccess("/" + segments[0] + "/" + segments[1] + "/" + segments[2]);
        }
        return 3;
    }

    /**
     * Tries a java.io delete first. If that fails and the file lies under a listed volume root, it
     * falls back to deleteViaMediaStore, where any exception counts as failure.
     */
    private boolean deleteEntry(File entry)
    {
    	if (entry.delete())
    		return true;
    	if (isOnExternalStorage(entry.getAbsolutePath()))
    	{
    		try
    		{
    			return deleteViaMediaStore(entry);
    		}
    		catch (Exception e)
    		{
    			return false;
    		}
    	}
    	return false;
    }

    /**
     * If the volume is already mounted, runnable runs in the background at once; on error a toast
     * is shown. Otherwise a cancellable dialog counting 60 seconds is shown while
     * startPermissionRequest polls in the background. The method builds dialogs and toasts, so it
     * must be called on the UI thread.
     */
    static void waitForUsbVolume(final Activity activity, final String rootName, final Runnable runnable)
    {
    	int QUERI_ROOT_INTERVAL = 100;
        final StorageManager manager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);

        int mounted = getVolumeState(manager, rootName, activity);
        //mounted and runnable
        if (mounted == 1)
        {
        	AppUtils.runInBackground(runnable, activity);
            return;
        }
        //error
        else if (mounted == -1)
        {
        	showUsbInitError(activity);
        	return;
        }
        // Any earlier progress dialog is closed before the waiting dialog is shown.
        ProgressDialogs.dismissProgress();
        Dialog dialog = ProgressDialogs.showGetReadyBottom(activity);

        TextView title = (TextView) dialog.findViewById(ViewIds.txt);
        title.setText(StringIds.please);
        final NumberProgressBar progress = (NumberProgressBar) dialog.findViewById(ViewIds.prog);
        // 100 * 600 / 1000 = 60, so the bar counts seconds, with no suffix.
        progress.setMax(QUERI_ROOT_INTERVAL * 600 / 1000);
        progress.setSuffix("");
        TextView desc = (TextView) dialog.findViewById(ViewIds.desc);
        desc.setText(activity.getString(StringIds.mounting).replace("{0}", rootName));
        
        final Button cancel = (Button) dialog.findViewById(ViewIds.cnl);
        final int[] cancelFlag = new int[1];
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelFlag[0] = RESULT_CANCELLED;
                cancel.setEnabled(false);
                cancel.setText(StringIds.cnling);
            }
        });

        AppUtils.runInBackground(() -> startPermissionRequest(progress, activity, manager, rootName, runnable, cancelFlag), activity);
    }

    /**
     * Deletes through the media store by path. A file that is already gone counts as deleted. A
     * single existing row is deleted and success is checked on disk; more than one row gives
     * false. Otherwise the path is inserted as a video row. If it then appears exactly once, its
     * media_type is set to 4 and the row is deleted. The result is whether the file is gone, and
     * any exception gives false.
     */
    private boolean deleteViaMediaStore(File file)
    {
    	if (!file.exists())
    		return true;
    	String[] args = {file.getAbsolutePath()};
    	ContentResolver resolver = activity.getContentResolver();
    	Uri filesUri = MediaStore.Files.getContentUri("external");
    	Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    	Cursor cursor = resolver.query(filesUri, new String[]{"_data"}, "_data=?", args, null);
    	boolean exists;
    	try
    	{
    		if (cursor != null)
    		{
    			if (cursor.getCount() == 1)
    			{
    				resolver.delete(filesUri, "_data=?", args);
    				if (!file.exists())
    					return true;
    			}
    			else if (cursor.getCount() > 1)
    				return false;
    		}
    		//register the file as media, then delete it through the media store
    		ContentValues values = new ContentValues();
    		values.put("_data", file.getAbsolutePath());
    		resolver.insert(videoUri, values);
    		Cursor inserted = resolver.query(filesUri, new String[]{"_data"}, "_data=?", args, null);
    		try
    		{
    			if (inserted != null && inserted.getCount() == 1)
    			{
    				values.clear();
    				values.put("media_type", Integer.valueOf(4));
    				if (resolver.update(videoUri, values, "_data=?", args) == 1)
    					resolver.delete(filesUri, "_data=?", args);
    			}
    		}
    		finally
    		{
    			if (inserted != null)
    				inserted.close();
    		}
    		exists = file.exists();
    	}
    	catch (Exception e)
    	{
    		return false;
    	}
    	finally
    	{
    		if (cursor != null)
    			cursor.close();
    	}
    	return !exists;
    }
    
    /**
     * True for STREAM_TYPE, or for any type that shares a bit with STREAM_FLAGS or NETWORK_FLAGS.
     */
    public static boolean isSpecialType(int type)
    {
    	return type == StorageUris.STREAM_TYPE || (StorageUris.STREAM_FLAGS & type) != 0 || (type & StorageUris.NETWORK_FLAGS) != 0;
    }
    
    /**
     * Entry point for a paste. When dest is the folder the items came from, a single item in mode
     * 2 gets a new-name dialog, and other cases get a warning (copyerror1 for mode 3, copyerror5
     * otherwise) followed by onDone. Otherwise a waiting dialog is shown and prepareTransfer runs
     * in the background; any exception there just closes the dialogs.
     */
    static void startCopyOrMove(final MainActivity activity, final MainActivity.PendingTransfer clip,
    		final StorageFile dest, final boolean upload, final boolean openFolder, final Runnable onDone)
    {
    	StorageFile first = (StorageFile) clip.items.get(0);
		final String destPath = dest.getAbsolutePath();
		final String label;
		final long available;
		final long totalSpace;
		
		if (dest.type() == StorageUris.FLAG_U32)
		{
			long[] space = new long[2];
			label = UsbStorage.getSpaceInfo(space);
			available = space[0];
			totalSpace = space[1];
		}
		else
		{
			File root = BrowserUtils.findStorageRoot(activity, destPath);
			StatFs stat = new StatFs(root.getAbsolutePath());
			available = stat.getAvailableBytes();
			totalSpace = stat.getTotalBytes();
			label = getStorageLabel(activity, root);
		}
		//paste target == source folder
		if (containsPath(clip.items, destPath))
		{
			if (clip.items.size() == 1 && clip.mode == 2)
			{
				boolean isDirectory = first.isDirectory2();
				String text = first.name();
				String title = activity.getString(StringIds.copyerror4);
				String extension = "";

				//add extension for file
				if (!isDirectory)
				{
					// A file name is split at its last dot, so photo.jpg gives photo and .jpg;
					// names without a dot keep an empty extension.
					int dot = text.lastIndexOf('.');
					if (dot >= 0)
					{
						extension = text.substring(dot);
						text = text.substring(0, dot);
					}
					title += activity.getString(StringIds.extadding);
				}

				NameInputDialog2 dialog = new MoveWithNameTask
				(activity, activity.getString(StringIds.movefile4), title, first.getParent2(), text, extension, isDirectory, destPath,
				 activity, dest, isDirectory, first, onDone, available, label, totalSpace, clip);
				dialog.updateLayout();
				dialog.setOkText(activity.getString(StringIds.execute));
			}
			else
			{
				MessageDialog dialog;
				if (clip.mode == 3)
					dialog = new MessageDialog(activity, activity.getString(StringIds.warning)
					, activity.getString(StringIds.copyerror1), false, false);
				else
					dialog = new MessageDialog(activity, activity.getString(StringIds.warning)
					, activity.getString(StringIds.copyerror5), false, false);
				dialog.showDialog();
				
				if (onDone != null)
					onDone.run();
			}
		}
		else
		{
			ProgressDialogs.showPleaseCached(activity);

			AppUtils.runInBackground(new Runnable()
			{
				public void run()
				{
					try
					{
						StorageHelper2.prepareTransfer(activity, clip, dest,
								upload, openFolder, onDone);
					}
					catch (Exception e)
					{
						ProgressDialogs.dismissAll();
					}
				}
			}, activity);
		}
    }
    
    /**
     * Asks for confirmation, showing the full path or just the name. On yes, the file is looked up
     * as a DocumentFile in treeUri and deleted. Success clears its marks and sets filesDirty,
     * failure toasts notdeleted, and a file that cannot be resolved is skipped without a message.
     * onDone runs after either button.
     */
    public static void confirmDelete(final Activity activity, final File file, boolean fullPath, final Uri treeUri,
    		final String rootPath, final Runnable onDone)
    {
    	int okText = StringIds.ook;
    	String message = activity.getString(file.isDirectory() ? StringIds.delete3 : StringIds.delete);
    	String name = fullPath ? file.getAbsolutePath() : file.getName();
    	MessageDialog dialog = new MessageDialog(activity, activity.getString(StringIds.deletefile3),
    			AppUtils.toStyledText(message + "\n\n" + name), activity.getString(okText), false, true, false, null, false)
    	{
    		@Override
    		public void onPositive()
    		{
    			DocumentFile entry = findDocumentFile(activity, treeUri, rootPath, file.getAbsolutePath());
    			if (entry != null)
    			{
    				if (entry.delete())
    				{
    					AppUtils.deleteMarkedFiles(file, activity);
    					MainActivity.filesDirty = true;
    				}
    				else
    					Toast.makeText(activity, StringIds.notdeleted, Toast.LENGTH_SHORT).show();
    			}
    			if (onDone != null)
    				onDone.run();
    		}
    		@Override
    		public void onNegative()
    		{
    			if (onDone != null)
    				onDone.run();
    		}
    	};
    	dialog.showDialog();
    }
    
	/**
	 * Does nothing for a null treeUri. For an externalstorage tree uri, it takes and saves the
	 * grant through setUriWritable, then deletes the file at uri's path through SafFile. onDone
	 * runs on the calling thread in both cases.
	 */
	static void releaseVolume(final Uri treeUri, final Activity activity, final Uri uri, final Runnable onDone)
	{
		if (treeUri == null)
			return;
		
		final String usbRoot = uri.getPath();
		if (treeUriToPath(treeUri) != null)
		{
			setUriWritable(activity, treeUri, true);
			//remove file
			SafFile.fromFile(new File(usbRoot), activity).delete();
		}
		onDone.run();
	}
	
	/**
	 * Matches on the end of the path text. Example: /storage/ABCD ends with ABCD, so the mount
	 * /mnt/media_rw/ABCD counts as already listed.
	 */
	private static boolean containsPathSuffix(List files, String suffix)
	{
		for (Object item : files)
		{
			File file = (File) item;
			if (file.getPath().endsWith(suffix))
				return true;
		}
		return false;
	}
    
    /**
     * Deletes depth-first and records in deletedFiles only the entries that were really deleted. A
     * folder is recorded only if its own delete succeeds after its children; files go through
     * deleteEntry with its media store fallback. Entries that are neither folder nor file are
     * skipped.
     */
    void deleteAndRecord(File entry)
    {
    	if (entry.isDirectory())
    	{
    		File[] files = entry.listFiles();
    		if (files != null)
    		{
    			for (File f : files)
    				deleteAndRecord(f);
    		}
    		if (!entry.delete())
    			return;
    	}
    	else if (!entry.isFile() || !deleteEntry(entry))
    		return;
        deletedFiles.put(entry, Boolean.TRUE);
    }
    
    /**
     * Clears deletedFiles, then resolves entry to a StorageFile. Types above FLAG_T16 are deleted
     * through the StorageFile, and on success the java.io tree at that path is removed too. A
     * failed delete still counts as TRUE when size is 0 and getSize2 equals FLAG_2 |
     * FLAG_MIN_VALUE, otherwise FALSE. Other types use deleteAndRecord. The returned map is the
     * shared field, which the next call clears.
     */
    HashMap deleteFiles(File entry)
    {
    	deletedFiles.clear();
    	StorageFile entry2 = ArchiveLoader.getStorageFile(activity, entry.getAbsolutePath(), entry.isDirectory());
    	
    	if (entry2.type() > StorageUris.FLAG_T16)
    	{
    		if (entry2.delete())
    		{
    			deletedFiles.put(entry, Boolean.TRUE);
    			deleteRecursive(entry);
    		}
    		else
    		{
        		// For this type the failed delete with a zero size and exactly those getSize2 bits
        		// is recorded as deleted.
        		if (entry2.size() == 0 && entry2.getSize2() == (StorageUris.FLAG_2 | StorageUris.FLAG_MIN_VALUE))
        			deletedFiles.put(entry, Boolean.TRUE);
        		else		
        			deletedFiles.put(entry, Boolean.FALSE);
    		}
    	}
    	else
    		deleteAndRecord(entry);
    	return deletedFiles;
    }
    
    /**
     * Binds the activity that the media store fallback uses for its ContentResolver.
     */
    public StorageHelper2(Activity activity)
    {
    	this.activity = activity;
    }
    
    /**
     * One parsed mount line: device, mount point, filesystem type and the rw flag, with readOnly
     * as its inverse. addUsbMounts reads the private fields directly, which the enclosing class
     * may do.
     */
    public static class MountEntry
    {
        private boolean writable;
        private String device;
        private String mountPoint;
        private String fsType;
        private boolean readOnly;
        
        public MountEntry(boolean writable, String device, String mountPoint, String fsType)
        {
        	this.writable = writable;
        	this.device = device;
        	this.mountPoint = mountPoint;
        	this.fsType = fsType;
        	readOnly = !writable;
        }
    }
    
    /**
     * Receives the outcome of checkWritePermission. onUriGranted runs before each return of 2 when
     * a callback is given. onNeedAccess runs for a 3 result, either at once or after the user
     * confirms the volume-root dialog.
     */
    public interface PathCallback
    {
    	//the uri covers path (both null when no uri is needed)
    	void onUriGranted(Uri uri, String path);
    	
    	//access uri has to be requested
    	void onNeedAccess(String path);
    }
}
