package my.download;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;

import app.storage.GoogleDriveHelper;
import app.storage.Location;
import app.storage.SafFile;
import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;

import java.io.File;
import java.util.HashMap;
import my.dorvitra.ext.FloatingActionsMenu;
import my.onedrive.DavResource;
import my.onedrive.FtpRemoteFile;
import my.onedrive.OneDriveFile;
import my.onedrive.PendingAccount;
import my.onedrive.RemoteFile;
import my.onedrive.SaFile;
import my.onedrive.SftpFile;
import my.onedrive.SmbFile;

/**
 * The fields below are static, so they are shared through the class and outlive any single
 * instance.
 */
public class MainActivity extends FragmentActivity  {

	public static String sharedPath;
	static boolean refreshPending;
	static ViewPager viewPager;
	static int lastTab;
	static int sortOrder;
	static Location currentItem;
	public static int menuButton;
	public static int orientation;
	static PendingDocument pendingDocument;
	static int displayFlags;
	public static int textGuide;
	static int startCount;
	public static int actionFlags;
	static int stateFlags;
	static int themeIndex;
	static boolean filesDirty;
	static boolean firstStart;
	static int viewMode;
	static int listMode;
	public static MainActivity instance;
	static FileActionListener browser;
	public static int expandInfo;
	static FileSearchFragment searchFragment;
	static String searchFolder;
	public static int savedOrientation;

	private ConnectivityManager connectivityManager;
	boolean busy;
	boolean resumed;
	String tempFilePath;
	String pendingName;
	private MainPagerAdapter pagerAdapter;
	private Object lock;
	boolean bookmarkDirty;
	private boolean paused;
	private SlidingTabLayout tabLayout;
	FloatingActionsMenu fabMenu;
	private boolean layoutReady;
	int selectedIndex;
	private int counter;
	private int bannerHeight;
	View headerView;
	ViewGroup contentGroup;
	BaseDialog actionBar;
	boolean active;
	boolean visible;
	View anchorView;
	private HashMap appTargets = new HashMap<>();

	/** handles the results of the activities started from here */
	@Override
	public void onActivityResult(int requestC, int resultC, Intent data)
	{
		// Any Throwable from a branch is dropped here. A branch that fails partway keeps whatever
		// it had already changed, and no later step of that branch runs.
		try
		{
			super.onActivityResult(requestC, resultC, data);
			if ( requestC == 0 )
			{
				// returned from a viewer
				if ( data != null && resultC == RESULT_OK )
				{
					refreshPending = true;
					String path = data.getStringExtra("file");
					boolean startNext = data.getBooleanExtra("next", false);
					boolean closeApp = data.getBooleanExtra("closed", false);
					if ( path == null )
					{
						// With no file returned, a closed viewer only marks the list dirty. Both
						// viewers' auto-next state is reset either way.
						if ( closeApp )
						{
							filesDirty = true;
						}
						ImageViewView.autoNextMode = 0;
						TextViewView.counter = 0;
					}
					else
					{
						File file = new File(path);
						boolean toViewer = data.getBooleanExtra("force-imageviewer", false);
						boolean toTextViewer = data.getBooleanExtra("force-textviewer", false);
						boolean last = data.getBooleanExtra("force-last", false);
						if ( toViewer )
						{
							filesDirty = false;
							if ( data.getBooleanExtra("delete-history", false) )
							{
								removeBookmarks(getSharedPreferences("guelga-pref", 0), path, false);
							}
							String msg = data.getStringExtra("msg");
							int ext = getFileType(file.getName());
							// Type 32 skips the message dialog and history resume, and it opens
							// with mode 0 instead of 1.
							if ( ext == 32 )
							{
								openFileInternal(file, null, last, false, ext, 0, false);
							}
							else if ( msg != null )
							{
								new MessageDialog(this, getString(StringIds.askviewer), msg, getString(StringIds.imageviewer), getString(StringIds.info)) {

									@Override
									public void onNegative() {
										if ( dismissed )
										{
											AppUtils2.openUrl(MainActivity.this, "https://blog.example/viewer-guide");
										}
									}

									@Override
									public void onPositive() {
										MainActivity.this.openFileInternal(file, null, last, false, ext, 1, false);
									}

								}.showDialog();
							}
							else
							{
								String histPath = data.getStringExtra("history");
								if ( histPath != null )
								{
									// 0x100: resume from the history entry
									openFileInternal(file, histPath, last, false, ext | 0x100, 1, false);
								}
								else
								{
									openFileInternal(file, null, last, false, ext, 1, false);
								}
							}
						}
						else if ( !toTextViewer )
						{
							selectedIndex = 0;
							if ( !closeApp )
							{
								StorageFile safDoc = ArchiveLoader.load(this, path, false);
								// Types above TYPE_LOCAL_MAX are opened on a background thread.
								// Local files are opened directly on this thread.
								if ( safDoc.type() > StorageUris.TYPE_LOCAL_MAX )
								{
									filesDirty = false;
									AppUtils.runInBackground(() -> openFileFromIntent(file, safDoc, data, startNext), this);
								}
								else
								{
									filesDirty = false;
									openFile(file, null, AppUtils.isImageExtension(AppUtils.getExtension(file.getName())), startNext);
								}
							}
							else if ( data.getBooleanExtra("force-next", false) )
							{
								openFromIntent(data, file, 3);
							}
							else if ( displayFlags < 0 )
							{
								openFromIntent(data, file, 1);
							}
							else
							{
								openFromIntent(data, file, 0);
							}
							ImageViewView.autoNextMode = 0;
							TextViewView.counter = 0;
						}
						// textviewer
						else
						{
							filesDirty = false;
							if ( data.getBooleanExtra("delete-history", false) )
							{
								removeBookmarks(getSharedPreferences("guelga-pref", 0), path, false);
							}
							String histPath = data.getStringExtra("history");
							String msg = data.getStringExtra("msg");
							if ( msg != null )
							{
								new MessageDialog(this, getString(StringIds.askviewer), msg, getString(StringIds.textviewer), getString(StringIds.info)) {

									@Override
									public void onNegative() {
										if ( dismissed )
										{
											AppUtils2.openUrl(MainActivity.this, "https://blog.example/viewer-guide");
										}
									}

									@Override
									public void onPositive() {
										// The extras are read when the button is pressed. The
										// intent stays held by the dialog until then.
										int opt = data.getIntExtra("opt", 0);
										if ( histPath != null )
										{
											// The type is ORed with the history flag 0x100 and the
											// caller's opt bits.
											MainActivity.this.openFileInternal(file, histPath, false, false, getFileType(file.getName()) | 0x100 | opt, 2, false);
										}
										else
										{
											MainActivity.this.openFileInternal(file, null, false, false, getFileType(file.getName()) | opt, 2, false);
										}
									}

								}.showDialog();
							}
							else
							{
								// With a next file, that file is opened instead of path, and the
								// history and opt values apply to it.
								String nextName = data.getStringExtra("next-file");
								int opt = data.getIntExtra("opt", 0);
								if ( nextName != null )
								{
									int state = data.getIntExtra("autonext", 0);
									// Only states 2 and 6 are copied. Any other state leaves
									// selectedIndex as it was.
									if ( state == 2 || state == 6 )
									{
										selectedIndex = state;
									}
									if ( histPath != null )
									{
										openFileInternal(new File(nextName), histPath, false, false, getFileType(nextName) | 0x100 | opt, 2, false);
									}
									else
									{
										openFileInternal(new File(nextName), null, false, false, getFileType(nextName) | opt, 2, false);
									}
								}
								else if ( histPath != null )
								{
									openFileInternal(file, histPath, false, false, getFileType(file.getName()) | 0x100 | opt, 2, false);
								}
								else
								{
									openFileInternal(file, null, false, false, getFileType(file.getName()) | opt, 2, false);
								}
							}
						}
					}
				}
			}
			else if ( requestC == 2 )
			{
				if ( data != null && resultC == RESULT_OK )
				{
					String where = data.getStringExtra("dir");
					ViewPager pager = viewPager;
					// The folder is applied only while the first tab is shown. Otherwise the
					// result is dropped.
					if ( pager != null && pager.getCurrentItem() == 0 && where != null )
					{
						browser.openDir(resolveReadableDir(new File(where)));
					}
				}
			}
			else if ( requestC == 11 )
			{
				// menu actions
				if ( data != null )
				{
					int action = data.getIntExtra("action", 0);
					if ( action == 9 )
					{
						openHelp();
					}
					else if ( action == 5 )
					{
						V14MenuActivity.showOrientationDialog(this, () -> {
							if ( MainActivity.orientation == 4 )
							{
								// 10 is ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR.
								MainActivity.this.setRequestedOrientation(10);
							}
							else
							{
								MainActivity.applyOrientation(MainActivity.this);
							}
						});
					}
					else if ( action == 6 )
					{
						showBackupMenu();
					}
					else if ( action == 7 )
					{
						openInitSettings();
					}
					else if ( action == 14 )
					{
						new MessageDialog(this, getString(StringIds.cachetrash), getString(StringIds.cachetrash_desc), getString(StringIds.tempopt2), getString(StringIds.trash)) {

							@Override
							public void onNegative() {
								if ( dismissed )
								{
									Intent intent = new Intent(MainActivity.this, RecyclerBinActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
									// Request 61 comes back below with a "dir" extra, which is
									// opened in the background.
									MainActivity.this.startActivityForResult(intent, 61);
								}
							}

							@Override
							public void onPositive() {
								MainActivity.this.showTempOptions();
							}

						}.showDialog();
					}
				}
			}
			else if ( requestC == 42 )
			{
				if ( data != null && resultC == RESULT_OK )
				{
					Uri uri = data.getData();
					// Above Android Q the returned tree is accepted for the pending document
					// without checking it. On Q and below it must match the document's path.
					if ( uri != null && pendingDocument != null
							&& ( Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || SafUtils.matchesTreePath(this, uri, pendingDocument.file.getAbsolutePath()) ) )
					{
						pendingDocument.uri = uri;
						SafUtils.persistPermission(this, uri, true);
					}
				}
			}
			else if ( requestC == 52 )
			{
				if ( data != null )
				{
					String oldSearchFolder = searchFolder;
					searchFolder = data.getStringExtra("home");
					ViewPager pager = viewPager;
					// Only the search tab, index 2, is updated. The new folder is stored even when
					// another tab is shown.
					if ( pager != null && pager.getCurrentItem() == 2 )
					{
						searchFragment.updateTitle();
						// True when exactly one of the old and new folders is null. For example,
						// null to "/sdcard" gives true. The equals test below covers the case
						// where both are set. Both null counts as unchanged.
						boolean modified = (oldSearchFolder == null) ^ (searchFolder == null);
						if ( modified || oldSearchFolder != null && !oldSearchFolder.equals(searchFolder) )
						{
							searchFragment.clearResults();
						}
					}
				}
			}
			else if ( requestC == 55 )
			{
				// This runs whatever the result code, so the temp file is deleted even when the
				// other activity was cancelled.
				if ( this.tempFilePath != null )
				{
					File file = new File(this.tempFilePath);
					file.delete();
					File parentFile = file.getParentFile();
					// a hidden temp folder goes as well
					if ( parentFile.getName().charAt(0) == '.' )
					{
						parentFile.delete();
					}
				}
			}
			else if ( requestC == 61 )
			{
				if ( data != null && resultC == RESULT_OK )
				{
					String where = data.getStringExtra("dir");
					if ( where != null )
					{
						AppUtils.runInBackground(() -> openPath(where), this);
					}
				}
			}
			else if ( requestC == 100 )
			{
				if ( data != null && resultC == RESULT_OK )
				{
					refreshPending = true;
					showHelpScreen();
				}
			}
			else if ( requestC == 30 )
			{
				if ( resultC == RESULT_OK )
				{
					// A "changed" result restarts the app. Otherwise the help screen is shown when
					// bit 0x2000000 is set or showHelpScreenFlag() is false.
					if ( data != null && data.getBooleanExtra("changed", false) )
					{
						restartApp(null);
					}
					else if ( (stateFlags & 0x2000000) != 0 || !showHelpScreenFlag() )
					{
						showHelpScreen();
					}
				}
			}
			else if ( requestC == 31 )
			{
				handleSelection(data, true, 0);
			}
			else if ( requestC == 32 )
			{
				handleSelection(data, false, 0);
			}
			else if ( requestC == 33 )
			{
				handleSelection(data, true, 1);
			}
			else if ( requestC == 34 )
			{
				handleSelection(data, true, 2);
			}
			else if ( requestC == 44 )
			{
				if ( data != null && resultC == RESULT_OK )
				{
					Uri uri = data.getData();
					if ( uri != null && SafUtils.isTreeUri(this, uri) )
					{
						SafFile2 usb = UsbStorage.initialize(this, uri);
						// The folder is selected in the background, and the dialog below may show
						// before that finishes.
						AppUtils.runInBackground(() -> selectFolder(usb), this);
						UsbStorage.showOtgDialog(this, false);
					}
				}
			}
			else if ( requestC == 45 )
			{
				if ( data != null && resultC == RESULT_OK )
				{
					String path = data.getStringExtra("file");
					if ( path != null )
					{
						// Unlike the branch for request 2, this assumes the pager exists.
						viewPager.setCurrentItem(0);
						if ( UsbStorage.isUsbPath(path) )
						{
							browser.open(UsbStorage.findDocument(new File(path), false), true, false, true);
						}
						else if ( SafUtils.isSafPath(path) )
						{
							browser.open(SafFile.fromFile(new File(path), this), true, false, true);
						}
						else
						{
							browser.openDir(new File(path));
						}
					}
				}
			}
			else if ( requestC == 23 )
			{
				try
				{
					// This ignores the result code. A missing or failed result arrives as an
					// ApiException.
					GoogleDriveHelper.setAccessToken(this, Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data).getAccessToken());
				}
				catch ( ApiException e )
				{
					// status 16: cancelled by the user
					Toast.makeText(this, e.getStatusCode() == 16 ? StringIds.cnl : StringIds.err, Toast.LENGTH_SHORT).show();
				}
			}
			else if ( requestC == 20 )
			{
				if ( data != null && resultC == RESULT_OK )
				{
					String jsonText = data.getStringExtra("url");
					if ( jsonText != null )
					{
						String replaced = data.getStringExtra("replaced");
						// Computed before the tab switch and before the background task, while
						// currentItem still holds the location being shown.
						boolean extracted = ArchiveLoader.matchesLocation(currentItem, replaced);
						viewPager.setCurrentItem(0);
						Runnable tmp = () -> {
							if ( replaced != null )
							{
								removeItemsFor(replaced);
							}
							// When the shown location matches the replaced one, the second
							// argument is false.
							browser.open(new FtpRemoteFile(jsonText, true), !extracted, false, true);
						};
						// The refresh runs when the task finishes. The other remote branches start
						// in the background and show the protection guide right away.
						AppUtils.runAsyncTask(tmp, () -> refreshCurrent(), this);
					}
				}
			}
			else if ( requestC == 21 )
			{
				if ( data != null && resultC == RESULT_OK )
				{
					String jsonText = data.getStringExtra("url");
					if ( jsonText != null )
					{
						String replaced = data.getStringExtra("replaced");
						boolean extracted = ArchiveLoader.matchesLocation(currentItem, replaced);
						viewPager.setCurrentItem(0);
						Runnable tmp = () -> {
							if ( replaced != null )
							{
								removeItemsFor(replaced);
							}
							browser.open(new SftpFile(jsonText, true), !extracted, false, true);
						};
						AppUtils.runInBackground(tmp, this);
						showProtectionGuide();
					}
				}
			}
			else if ( requestC == 22 )
			{
				if ( data != null && resultC == RESULT_OK )
				{
					String jsonText = data.getStringExtra("url");
					if ( jsonText != null )
					{
						String replaced = data.getStringExtra("replaced");
						boolean extracted = ArchiveLoader.matchesLocation(currentItem, replaced);
						viewPager.setCurrentItem(0);
						Runnable tmp = () -> {
							if ( replaced != null )
							{
								removeItemsFor(replaced);
							}
							browser.open(new RemoteFile(jsonText, true), !extracted, false, true);
						};
						AppUtils.runInBackground(tmp, this);
						showProtectionGuide();
					}
				}
			}
			else if ( requestC == 24 )
			{
				if ( data != null && resultC == RESULT_OK )
				{
					String jsonText = data.getStringExtra("url");
					if ( jsonText != null )
					{
						String replaced = data.getStringExtra("replaced");
						boolean extracted = ArchiveLoader.matchesLocation(currentItem, replaced);
						viewPager.setCurrentItem(0);
						Runnable tmp = () -> {
							if ( replaced != null )
							{
								removeItemsFor(replaced);
							}
							browser.open(new SaFile(jsonText, true, MainActivity.this), !extracted, false, true);
						};
						AppUtils.runInBackground(tmp, this);
						showProtectionGuide();
					}
				}
			}
			else if ( requestC == 25 )
			{
				if ( data != null && resultC == RESULT_OK )
				{
					String jsonText = data.getStringExtra("url");
					if ( jsonText != null )
					{
						String replaced = data.getStringExtra("replaced");
						boolean extracted = ArchiveLoader.matchesLocation(currentItem, replaced);
						viewPager.setCurrentItem(0);
						Runnable tmp = () -> {
							if ( replaced != null )
							{
								removeItemsFor(replaced);
							}
							browser.open(new SmbFile(jsonText, true), !extracted, false, true);
						};
						AppUtils.runInBackground(tmp, this);
						showProtectionGuide();
					}
				}
			}
			else if ( requestC == 27 )
			{
				if ( data != null && resultC == RESULT_OK )
				{
					String jsonText = data.getStringExtra("url");
					if ( jsonText != null )
					{
						String replaced = data.getStringExtra("replaced");
						boolean extracted = ArchiveLoader.matchesLocation(currentItem, replaced);
						viewPager.setCurrentItem(0);
						// an edited account takes the new address
						if ( PendingAccount.lastAccName != null && PendingAccount.lastAccUrl != null )
						{
							String accName = PendingAccount.lastAccName;
							String accUrl = PendingAccount.lastAccUrl;
							// Both fields are cleared before use, so one edit is applied to this
							// result only.
							PendingAccount.lastAccUrl = null;
							PendingAccount.lastAccName = null;
							ArchiveLoader.replaceUrl(accUrl, jsonText);
							AppUtils2.renameOrDelete(this, accName, jsonText, true);
						}
						Runnable tmp = () -> {
							if ( replaced != null )
							{
								removeItemsFor(replaced);
							}
							browser.open(new OneDriveFile(jsonText, true, MainActivity.this), !extracted, false, true);
						};
						AppUtils.runInBackground(tmp, this);
						showProtectionGuide();
					}
				}
			}
			else if ( requestC == 28 )
			{
				if ( data != null && resultC == RESULT_OK )
				{
					String where = data.getStringExtra("url");
					if ( where != null )
					{
						String replaced = data.getStringExtra("replaced");
						boolean extracted = ArchiveLoader.matchesLocation(currentItem, replaced);
						viewPager.setCurrentItem(0);
						Runnable runnable = () -> {
							if ( replaced != null )
							{
								removeItemsFor(replaced);
							}
							browser.open(new DavResource(where, true, MainActivity.this), !extracted, false, true);
						};
						AppUtils.runAsyncTask(runnable, () -> reloadView(), this);
					}
				}
			}
		}
		catch ( Throwable ignored )
		{
		}
		// resumed is set after every result, including when a branch above threw and the outer
		// catch swallowed it.
		this.resumed = true;
	}
}
