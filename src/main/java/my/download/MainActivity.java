package my.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import my.onedrive.DavUtils;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.NetworkInfo;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import app.storage.GoogleDriveHelper;
import app.storage.Location;
import app.storage.SafFile;
import app.storage.StorageFile;
import app.storage.StorageUris;
import java.util.Set;
import android.content.ActivityNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.util.DisplayMetrics;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import my.onedrive.DriveFile;
import my.onedrive.ResultCache;
import android.app.Dialog;
import app.storage.SafFile2;
import app.storage.UsbStorage;
import app.storage.VirtualEntry;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Arrays;
import java.util.zip.ZipException;
import android.content.IntentFilter;
import android.content.res.Configuration;
import my.dorvitra.ext.AppInfo;
import my.onedrive.AddWebDavActivity;
import my.onedrive.DavResource;
import my.onedrive.DropboxFile;
import my.onedrive.FtpRemoteFile;
import my.onedrive.OneDriveFile;
import my.onedrive.RemoteFile;
import my.ixmetra.SmbStorageFile;
import android.os.SystemClock;
import android.os.ext.SdkExtensions;
import my.onedrive.AddDropActivity;
import my.onedrive.AddFtpActivity;
import my.onedrive.AddGDriveActivity;
import my.onedrive.AddMSOnedriveActivity;
import my.onedrive.AddMSOnedriveGroup;
import my.onedrive.AddSftpActivity;
import my.onedrive.AddSmbActivity;
import my.onedrive.OneDriveAuth;
import app.storage.DropboxHelper;
import content.ContentSource;
import java.io.FileInputStream;
import java.io.InputStream;
import com.daimajia.numberprogressbar.NumberProgressBar;
import my.onedrive.OneDriveAuth;
import my.onedrive.DriveFile;
import my.onedrive.DropboxFile;
import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import androidx.core.content.ContextCompat;
import java.text.SimpleDateFormat;
import java.util.Date;
import my.dorvitra.ArchivePageSource;
import my.dorvitra.RecentFiles;
import my.dorvitra.BrowserUtils;
import my.dorvitra.PdfDocumentCache;
import my.dorvitra.FilesystemFragmentV21;

/**
 * Main screen of the file browser. Most state is static so fragments and helper classes can read
 * it without holding this activity.
 */
public class MainActivity extends FragmentActivity {
/**
 * The fields below are static, so they are shared through the class and outlive any single
 * instance.
 */
/**
 * Most settings live in static fields so other classes can read them directly; writeSettings
 * persists all of them together.
 */
    public static int fileFilter;
    public static String currentVersion;
    static int aniMode3;
    static int anchor;
    static Typeface boldTypeface;
    public static int runCount;
    static Typeface textTypeface;
    static int paging1Mode;
    public static ViewPager viewPager;
    static int goUpFlag;
    public static String lastFiles;
    static int paging3Mode;
    static String lastTitle;
    static File currentDir;
    static int allowDir;
    private static View dialogView;
    static File lastFolder;
    static int lastTab;
    static int lastAd;
    public static int fontIndex;
    static PendingTransfer lastPosition;
    public static int miscFlags;
    static int guideCount;
    public static FileOpenState pendingDocument;
    static int keyRemap;
    static Activity activeActivity;
    static int pageSum;
    static Uri pendingUri;
    public static int aniMode;
    static boolean copyRunning;
    public static int purgeMode;
    static int autoHide;
    static String latestAd;
    public static int recentFileFlags;
    static int actionBarMode;
    static String pendingIndices;
    public static int errMode;
    static int subMotion;
    public static File homeDir;
    public static int fabFlags2;
    static int divisionMode;
    public static int fabFlags;
    static AdBannerController bannerController;
    public static int expandMode;
    static int showStatus;
    static LayoutInflater inflater;
    public static int saveMode;
    static String latestVersion;
    public static int menuVersion=1;
    static int pageno;
    static boolean backupDone;
    static boolean warnMove;
    static int imageMinMode;
    static long lastRefreshTime;
    static boolean showPage;
    static int rotateMenu;
    public static boolean filesDirty;
    static boolean cutMode;
    static int paging2Mode;
    static boolean adPending;
    static boolean warnSign;
    static int selBlue;
    static boolean hasSearchTab;
    static boolean warnWidth;
    static PageSource pageSource;
    static boolean warnDivide;
    static int favoritesMode;
    static BookSource bookSource;
    static boolean warnSubsize;
    static int menuBackFlag;
    static Intent pendingIntent;
    static boolean hilightFav;
    static boolean animate;
    static int colorDepth;
    static boolean showTime;
    static boolean showList;
    public static float textScale = 1.0F;
    public static boolean dirty;
    static long savedTime;
    public static MainActivity instance;
    public static FileActionListener browser;
    public static int actionFlags;
    static FileOperationListener recentFragment;
    public static int backupFlags;
    static FileSearchFragment searchFragment;
    public static int sortMode2;
    static String lastTs;
    public static int brightMode;
    static String textPos;
    public static int nextAlgorithm;
    static String panel;
    public static int keepRatio;
    static String savedPath;
    public static int adMode;
    static String dlPath;
    public static int aniMode2;
    static String lastDest;
    public static int adMode2;
    static String lastUri;
    public static int slideMode;
    public static String savedFps;
    public static int slideTo;
    public static String lastError;
    public static int showBox;
    public static String brightSet;
    public static String sharedText;
    public static String currentPref;
    static final HashMap pathCache = new HashMap<>();

    /**
     * Only sharedCache is wrapped for synchronized access; pathCache is a plain HashMap.
     */
    static final Map sharedCache = Collections.synchronizedMap(new HashMap<>());
    public static List cameraFolders = new ArrayList<>();
    public static HashMap dirPositions=new HashMap<>();
    static int backupVersion = 3;
    private ConnectivityManager connectivityManager;
    HeightAnimation slideAnimation;
    ViewGroup container;
    boolean active;
    boolean favChanged;
    String pendingName;
    private MainPagerAdapter pagerAdapter;
    private Object lock;
    boolean paused;
    private SlidingTabLayout tabLayout;
    public FloatingActionsMenu fabMenu;
    int selectedIndex;
    private int pausedOrientation;
    private int lastOpenMode;
    private int typeCount;
    View headerView;
    ViewGroup tabContainer;
    BaseDialog baseDialog;
    boolean auth_pending;
    boolean resume_pending;
    boolean confirmDoubleTap;
    boolean keepText;
    boolean showNet;
    View anchorView;
    private BroadcastReceiver networkReceiver;
    private HashMap appTargets=new HashMap<>();

    BroadcastReceiver mediaReceiver =new BroadcastReceiver(){
        // Page 0 leaves an unreadable location of type ONE for the home directory, page 1 reloads
        // the recent lists, and page 2 is left as is.
        private static void refreshCurrentPage() {
            // Keep the visible file list fresh after storage changes.
            if (MainActivity.viewPager.getCurrentItem() == 0) {
                app.storage.Location location = MainActivity.currentItem;
                if (location != null && location.type() == StorageUris.ONE && !((File) MainActivity.currentItem).canRead()) {
                    FileActionListener listener = MainActivity.browser;
                    if (listener != null && ((Fragment) listener).isAdded()) {
                        MainActivity.browser.openFolder(MainActivity.homeDir);
                        return;
                    }
                }
            }

            if (MainActivity.viewPager.getCurrentItem() == 1) {
                FileOperationListener recent = MainActivity.recentFragment;
                if (recent != null && ((Fragment) recent).isAdded()) {
                    MainActivity.recentFragment.onListsChanged(null, null);
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action other than MEDIA_UNMOUNTED is handled as a device being attached.
            if (intent.getAction().equals("android.intent.action.MEDIA_UNMOUNTED")) {
                UsbStorage.closeSession();
                List names = MainActivity.this.loadShortcutList(true);
                if (names != null) {
                    // Roots still listed in NdriveLauncher.files are dropped, so only the ones
                    // left are handled as removed.
                    names.removeAll(NdriveLauncher.files);
                    if (names.size() > 0) {
                        for (File base : (List<File>) names) {
                            MainActivity.this.handleStorageRemoved(base);
                        }
                    }
                } else
                    Toast.makeText(context, Build.VERSION.SDK_INT < 30 ?
                            StringIds.usbremove : StringIds.usbremove2, Toast.LENGTH_SHORT).show();

                // The page refresh runs through AppUtils.runInBackground after the removed roots
                // are handled.
                AppUtils.runInBackground(() -> refreshCurrentPage(), MainActivity.this);

            }else{//USB connected
                Toast.makeText(context, Build.VERSION.SDK_INT < 30 ?
                        StringIds.usbadded : StringIds.usbadded2, Toast.LENGTH_SHORT).show();

                List lastNames = MainActivity.this.loadShortcutList(true);

                // Only when NdriveLauncher.files has more entries than the loaded list is the
                // first new root selected and scrolled to.
                if (lastNames != null && NdriveLauncher.files.size() > lastNames.size()) {
                    ArrayList list =new ArrayList<>(NdriveLauncher.files);
                    list.removeAll(lastNames);
                    MainActivity.browser.navigateTo((File) list.get(0), true, 400);
                }
            }
        }
    };

    @SuppressWarnings("unchecked")
    private Comparator fileComparator=(Comparator<File>) (a, b) -> {
        boolean bd=b.isDirectory();
        if(a.isDirectory()){if(!bd)return 1;}else if(bd)return -1;
        return AppUtils.compareNames(a.getName(),b.getName());
    };

    /**
     * Accepts only regular files whose names are image paths.
     */
    private final FileFilter imageFilter = new FileFilter(){
        @Override
        public boolean accept(File file) {
            return file.isFile() && AppUtils.isImagePath(file.getName());
        }
    };

    /**
     * Accepts only regular files with a plain-text extension.
     */
    private final FileFilter extensionFilter = new FileFilter(){
        @Override
        public boolean accept(File file) {
            return file.isFile() && AppUtils.isPlainTextExtension(AppUtils.getExtension(file.getName()));
        }
    };

    /**
     * Handler() binds to the looper of the thread that constructs the activity.
     */
    Handler handler = new Handler();
	public static int orientation;
	public static int dirCount;
	public static int textFlags;
	public static int adBoxHeight;
	public static int invertMode;
	public static int fullscreenMode;
	public static String backupAccount;
	public static int fullscreenMode2;
	public static int menuButton;
	public static int backspaceMode;
	public static int resolution;
	static int fsType;
	static int keyboardMode;
	public static int viewMode;
	public static int batteryStyle;
	public static String sharedPath;
	static int statusBarFlags;
	public static int sortMode;
	static int oneWayMode;
	static int lastLang;
	static PendingTransfer fileTreeCache;
	static int oneWayMode3;
	static int listStyle;
	static int bookmarkMode;
	static int askFlags;
	static int leftRightMode;
	static int leftRightMode3;
	static int arrowType;
	static int arrangeImage;
	static int searchType;
	static String speechInfo;
	static String cpuAbi;
	static String searchFolder;
	public static String ftpTarget;
	public static String remoteInfo;
	static String favorites;
	static boolean aniSound;
	static boolean estimated;
	static boolean showBookmark;
	static boolean showDriveWarn;
	static boolean showPath;
	static boolean warnCircle;
	static boolean deleteDone;
	static int cacheMode;
	static int showProgress;
	ViewGroup adBox;
	boolean resumed;
	static boolean openOnStartup;
	static Location currentLocation;
	static int bookmarkFlags;
	static boolean firstLaunch;
	static int drawerHeight;
	public static int layoutMode;
	public static int brightMode2;
	static String searchQuery;

	// 0: offline, 1: wifi, 2: other network
	public static int networkType = 1;
	static boolean browserDirty;
	static int windowColor;
	static boolean historyDirty;
	static PageSource copyTask;
	public static boolean storageChanged;
	static String searchFilter;
	public static int themeIndex;
	public static int historySortFlags;
	boolean busy;
	String lastFile;
	boolean intentHandled;
	private int tabIndex;
	private int scrollOffset;
	boolean hasPendingIntent;
    public static int pageFlags;
    static boolean hasPendingSave;
    static long lastCheckTime;
    static boolean settingsChanged;
    private static ConsentInformation consentForm;
    public static String extraInfo;
    String currentPath;
    private int lastIndex;
    BaseDialog slideMenu;
    boolean preferencesSaved;
    boolean readStatesLoaded;
    boolean bookmarkDirty;
    boolean adShown;
	public static Location currentItem;
	static int viewSideMode;
	static boolean restartPending;
	static boolean initialized;
	public static int displayFlags;
	String pendingTitle;
	private int headerHeight;
	static boolean pendingReload;
	boolean pendingRestart;
	static int startFlags;
	static File baseDir;
	static View rootView;
	public static int listFlags;
	public static int scrollFlags;
	static String pendingPath;
	static File pendingFile;
	public static int viewFlags;
	static String launchAction;
	static boolean started;
	static boolean restarting;
	static boolean openedExternally;
	public static boolean readOnly;
	static String savedQuery;
	static String savedSelection;
	public static String defaultPath;
	public static String extraPath;
	public static String customPath;
	String pendingEntry;
	boolean refreshing;
	private int tabCount;
	private int tabPosition;
	boolean loading;
	boolean waiting;
	private BroadcastReceiver receiver;
    static boolean launched;
    static String startPath;
    public static int selectedCount;
    public static int themeFlags;
    public static int colorIndex;
    static int layoutFlags;
    static boolean firstRun;
    static boolean tabletMode;
    static boolean darkMode;
    public static boolean hasFilesTab;
    static int iconSize;
    static String lastQuery;
    public static String cacheDirPath;
    public static String downloadDirPath;
    String currentTitle;
    ViewGroup shortcutContainer;
    static FileOpenState pendingArchive;
    public static int savedOrientation;
    public static int moveInImage;
    static int currentSelectionMask;
    static boolean initDone;
    static PdfDocumentCache currentDocument;
    static boolean reloadPending;
    static float densityScale = 1.0F;
    static long lastActionTime;
    static String cpuAbiSuffix;
    static int savedTab;
    static int listMode;
    static int gridColumns;
    static int textColor;
    public static int screenWidth;
    static String shortcuts;
    public static int screenHeight;
    static PermissionGuide permissionDialog;
    public static int columnCount=1;
    static long lastBackTime;
    static boolean restarted;
    static boolean permissionAsked;
    static int rowHeight;
    public static boolean dropAdded;
    public static int accentColor;
    public static int backgroundColor;
    public static int textSize;
    public static int searchFlags;
    public static int sortFlags;
    public static int stateFlags;
    public static String lockedRootPath;

    /**
     * Synchronized so the map can be read and changed from more than one thread.
     */
    static final Map pendingBackups=Collections.synchronizedMap(new HashMap<>());
    boolean loaded;
    boolean visible;
    private Object lastResult;
    boolean restoring;
    private boolean windowFocused;
    private int savedScrollX;
    private int savedScrollY;
    private int savedPage;
    View bottomBar;
    boolean menuOpen;
    boolean editing;
    boolean closing;
    View topBar;

    /**
     * Accepts regular files with a supported name; folders are always rejected.
     */
    private final FileFilter supportedFileFilter=new FileFilter(){
        @Override public boolean accept(File file){
            return file.isFile()&&AppUtils.isSupportedFile(file.getName());
        }
    };
	static boolean refreshPending;
	static int startCount;
	static boolean firstStart;
	public static int viewerFlags;
	String tempFilePath;
	private boolean layoutReady;
	ViewGroup contentGroup;
	BaseDialog actionBar;
    static final HashMap globalCache = new HashMap<>();
    static Typeface customTypeface;
    public static PermissionGuide actionDialog;
    AdBannerController fileSource;
    FloatingActionsMenu actionsMenu;

    /**
     * Shared state that the viewers, dialogs and settings screens read and write here. Only the
     * fields loaded in loadSettings are kept across runs.
     */
    public static int u0;
    public static String usbPathPrefix;
    public static PermissionGuide activeActionDialog;
    public static PermissionGuide activeGuide;
    public static PermissionGuide pendingTask;
    public static PermissionGuide permissionGuide;
    public static int premiumLevel;
    public static String adSettings;
    public static int archiveFlags;
    public static int arrowDirection;
    public static String autoBackupName;
    public static int autoBackupState;
    public static int autoCloseMinutes;
    public static boolean batteryChanged;
    public static int batteryColor;
    public static int batteryLevel;
    public static int batteryScale;
    public static int batteryStatus;
    public static boolean cacheInvalidated;
    public static boolean confirmNdrive;
    public static int coverFrame1;
    public static int cropMode;
    public static int cropState;
    public static int curlFlags;
    public static int currentIndex;
    public static Uri currentUri;
    public static boolean debugMode;
    public static int decodeMode;
    public static int decoderFlags;
    public static int dialogFlags;
    public static int endAction;
    public static int epubFlags;
    public static String primaryStoragePath;
    public static File storageRoot;
    public static int extraFlags;
    public static int featureFlags;
    public static boolean fileOpened;
    public static boolean firstPageBusy;
    public static boolean thirdPageBusy;
    public static int flags;
    public static int fontFlags;
    public static int fontPanelState;
    public static boolean forceUpdate;
    public static int fsMenuState;
    public static int imageAlign;
    public static final HashMap<java.io.File, java.lang.ref.SoftReference<PageSource.ImageItem>> thumbnailCache = new HashMap<>();
    public static final HashMap titleCache = new HashMap<>();
    public static int keepScreenOn;
    public static long startTime;
    public static boolean mainClosed;
    public static boolean movePending;
    public static boolean multiSelect;
    public static int navMode;
    public static int navigationBarSize;
    public static boolean noticeShown;
    public static int optionFlags;
    public static int pageLayout;
    public static int pageModePref;
    public static int panelMode;
    public static File pendingFolder;
    public static Object pendingItem;
    public static String pendingRoot;
    public static boolean policyAccessGranted;
    public static int readingDirection;
    public static boolean reauthRequested;
    public static String remoteBooks;
    public static int renderFlags;
    public static int retryCount;
    public static int sentenceFlags;
    public static int sessionFlags;
    public static int settingFlags;
    public static boolean silentMode;
    public static int tapMode;
    public static int textLayoutFlags;
    public static int textOptionFlags;
    public static int thumbnailFlags;
    public static int uiFlags;
    public static boolean updateRequested;
    public static int viewerOptions;
    public static Uri viewerUri;
    public static int voiceFlags;
    public static boolean waitDialogAllowed;
    public static boolean passwordCleared;
    public static int previewMode;
    public static boolean previewPending;
    public static int bitmapMode;
    public static int launchMode;

    /**
     * There are three pages. Position 1 is recent files, 2 is search, and every other position,
     * including 0, is the filesystem page for both title and fragment.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return pos==1? getString(StringIds.recentopen):(pos==2?getString(StringIds.search):getString(StringIds.filesystem));
        }

        @Override
        public Fragment getItem(int pos) {
            if(pos==1)return new RecentFilesFragment();

            if(pos==2)return new FileSearchFragment();

            return new FilesystemFragmentV21();
        }
    }

    /**
     * An action waiting for the user to grant access to a storage folder. uri is the granted tree
     * URI, and the action is finished on the next focus gain. Action codes as handled: 0 delete, 1
     * rename, 2 and 3 move, 4 create, 5 copy or move, 6 open.
     */
    public static class FileOpenState
    {
        File file;
        int action;
        int mode;
        Object extra;
        Uri uri;

        public FileOpenState(File file, int mode, int action)
        {
            this.file = file;
            this.mode = mode;
            this.action = action;
        }
    }

    /**
     * Files marked by copy or cut, waiting for a paste: mode 2 copies, 3 moves.
     */
    static class PendingTransfer
    {
        public List items;
        public int mode;

        PendingTransfer(List items, int mode)
        {
            this.items = items;
            this.mode = mode;
        }
    }

    /**
     * Receives the granted tree URI when a create action completes.
     */
    interface FolderPickedListener
    {
        void onFolderPicked(Uri uri);
    }

    private void handleAuthResult(Intent data, boolean targetType, int targetId){
        AuthorizationResult rst;
        try{
            rst= Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data);
            showProgress(rst.getAccessToken(),targetType, targetId);
        } catch (ApiException e) {
            // Status code 16 is CommonStatusCodes.CANCELED and shows the cancel message; any other
            // ApiException shows the generic error.
            Toast.makeText(this,e.getStatusCode()==16?StringIds.cnl:StringIds.err,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parents of type FLAG_U32 open at once. All others go through
     * FilesystemFragmentV21.runWithPermission, with open mode 3 for images and fsType for
     * everything else.
     */
    public final void openFile(File file, StorageFile parent, boolean inplace,String from,int fsType,boolean async){
        int mfs = parent.type();
        int opt1 = 0;

        if(mfs==StorageUris.FLAG_U32){
            if(fsType!=0){
                String reqName=file.getName();
                // Bit 0x100 on the file type marks that the history string from is passed along;
                // openFileEntry tests the same bit.
                if(from!=null)openFileInternal(file,from,false,inplace,getFileType(reqName)|0x100, fsType,false);
                else openFileInternal(file,null,false,inplace,getFileType(reqName), fsType,false);
            }else{
                openFile(file,null,false,inplace);
            }

            return;
        }

        int mode;
        Runnable run;
        if(AppUtils.isImageExtension(AppUtils.getExtension(file.getName()))){
            // One-element arrays let the Runnable read values assigned after it is created.
            String[] pn=new String[1];
            int[] optToo=new int[1];

            Runnable act=new Runnable() {
                @Override
                public void run() {
                    if(pn[0]!=null)openWithSortOrder(file,pn[0],getFileType(file.getName()),optToo[0]|0x100);
                    else openWithSortOrder(file,null,getFileType(file.getName()),optToo[0]);
                }
            };
            // A low byte of 255 in aniMode2 skips history lookup and division handling for images.
            if((aniMode2&0xff)==255){
                opt1=ArchiveLoader.MODE_ASK;
            }else{
                int[] temp;
                if(from!=null){
                    temp=BrowserUtils.parseEntryIndices(from);
                    pn[0]=from;
                }else{
                    temp=BrowserUtils.findSavedPosition(file.getAbsolutePath(),pn);
                }
                // The cast to byte keeps only the low eight bits, sign-extended, so a divisionMode
                // of 0x1FF gives -1 here. A first index from history wins over it.
                int division=temp!=null?temp[0]:(int) (byte) divisionMode;

                if(ArchiveLoader.isSupportedMode(division)) {
                    optToo[0]=1024;
                    opt1=ArchiveLoader.MODE_PREVIEW;
                }else{
                    // With bit 0x400 of nextAlgorithm, conversion runs asynchronously and is
                    // handed act, and runWithPermission is not reached.
                    if((nextAlgorithm&0x400)!=0){
                        if(inplace){
                            optToo[0]=ArchiveLoader.MODE_DEFAULT;
                        }
                        ArchiveLoader.convertAsync(this,parent,temp!=null?Integer.valueOf(temp[1]):null,file.getParentFile(),optToo,division,act);
                        return;
                    }
                    // The user is asked only when async is set; otherwise opt1 stays 0.
                    if(async){
                        opt1=ArchiveLoader.MODE_ASK;
                    }
                }
            }
            mode=3;
            run=act;
        }else{
            opt1=async?ArchiveLoader.MODE_ASK:0;
            run=new Runnable() {
                @Override
                public void run() {
                    if(fsType!=0){
                        String reqName=file.getName();
                        if(from!=null)openFileInternal(file,from,false,inplace,getFileType(reqName)|0x100, fsType,false);
                        else openFileInternal(file,null,false,inplace,getFileType(reqName), fsType,false);
                    }else{
                        openFile(file,null,false,inplace);
                    }
                }
            };
            mode=fsType;
        }
        FilesystemFragmentV21.runWithPermission(this,parent,file,opt1,mode,inplace,run);
    }

    private void checkRestoreFile(){
        // Bit 0x40000000 of stateFlags marks the restore check as done. It is set and saved before
        // the dialog appears, so the offer is shown once even if declined.
        if((stateFlags&0x40000000)==0){
            File f=new File(Environment.getExternalStorageDirectory(),"marubak.txt");

            if(f.canRead()){
                stateFlags |= 0x40000000;
                saveSettings(this);
                new MessageDialog(this,getString(StringIds.restore),getString(StringIds.restore_maru),getString(StringIds.execute)){
                    @Override
                    public void onPositive() {
                        runBackupTask(f,getString(StringIds.restore_all),5);
                    }
                }.showDialog();
            }else if(runCount>10){
                stateFlags |=0x40000000;
                saveSettings(this);
            }
        }else requestConsent();
    }

    /**
     * The low byte of flags selects the kind (4 archive, 16 epub, 64 other book), and bits 8 to 23
     * are passed on as "opt". For flags 0x2104, kind is 4 and option is 0x2100. In the archive
     * branch, kind may change to 16 or 64 once the entry type is known.
     */
    final void openFileEntry(File file, String start, boolean next, int flags, int viewer, ArchiveDocument document){
        int kind = flags & 0xff;
        int option = 0xffff00 & flags;
        String history = start;
        File target = file;
        if (kind == 4) {
            Exception error = null;
            File errorFile = file;
            try {
                ArchiveDocument archive;
                // An already opened document is reused only when its URI matches this file's URI;
                // otherwise a new ArchiveDocument is opened.
                if (document != null && Uri.fromFile(file).equals(document.getUri())) {
                    archive = document;
                } else {
                    archive = new ArchiveDocument(file, this);
                    // encrypted archives need a stored password before they can be read
                    if (archive.getStatus() == 2 && (archive.getEncryption() == 1 || archive.getEncryption() == 2 || archive.getEncryption() == 3)) {
                        String password = PasswordDialog.getCachedPassword(archive.getUri());
                        // With no stored password, or an empty one, the prompt task gets all the
                        // original arguments and this call ends without going on with the archive.
                        if (password == null || password.length() <= 0) {
                            ProgressDialogs.dismissProgress();
                            runOnUiThread(new PasswordPromptTask(this, archive, password, file, start, next, flags, viewer, document));
                            return;
                        }
                        archive.unlock(password);
                    }
                }
                String entryName;
                if ((flags & 0x100) != 0) {
                    // With bit 0x100 set, start is a tab-separated history record and field 4 is
                    // the entry name. A record with fewer than five fields throws, and the outer
                    // catch reports that as an open error.
                    entryName = start.split("\t")[4];
                } else {
                    String entry = findHistoryEntry(file.getAbsolutePath(), null);
                    if (entry != null) {
                        String[] fields = entry.split("\t");
                        // Stored history records with fewer than five fields leave the entry name
                        // null.
                        entryName = fields.length > 4 ? fields[4] : null;
                    } else {
                        entryName = null;
                    }
                }
                String ext = AppUtils.getExtension(entryName);
                boolean epub = "epub".equals(ext);
                if (epub || AppUtils.isKindleExtension(ext)) {
                    kind = epub ? 16 : 64;
                    try {
                        target = archive.getEntryFile(entryName);
                        try {
                            if ((askFlags & 0x200000) != 0) {
                                viewer = 8;
                            }
                            if (epub) bookSource = new BookPageSource(target, this, viewer == 8);
                            else bookSource = BookPageSource.openBook(target, this, viewer == 8);
                            // Book entries found inside an archive are passed on with a null
                            // history or start extra.
                            history = null;
                        } catch (Exception e) {
                            error = e;
                            errorFile = target;
                        }
                    } catch (Exception e) {
                        error = e;
                    }
                } else {
                    target = archive.getEntryFile();
                    // With no entry file, the archive itself becomes the book source and the
                    // archive file stays the target.
                    if (target == null) {
                        bookSource = archive;
                        target = file;
                    } else {
                        ImageViewActivity.rememberRecentFile(
                                ArchiveDocument.entryPath(file.getAbsolutePath(), target.getName(), false), this, true);
                        if ((askFlags & 0x200000) != 0) {
                            viewer = 8;
                        }
                        boolean epubEntry = "epub".equals(AppUtils.getExtension(target.getName()));
                        kind = epubEntry ? 16 : 64;
                        try {
                            if (epubEntry) bookSource = new BookPageSource(target, this, viewer == 8);
                            else bookSource = BookPageSource.openBook(target, this, viewer == 8);
                        } catch (Exception e) {
                            error = e;
                            errorFile = target;
                        }
                    }
                }
            } catch (Exception e) {
                error = e;
            }
            if (error != null) {
                ProgressDialogs.dismissProgress();
                // If kind is still 4, the failure came before a book entry was chosen, so the
                // generic open error is shown. Otherwise the epub error names the entry that
                // failed, or the archive file if finding the entry failed.
                if (kind != 16 && kind != 64) {
                    runOnUiThread(() -> showInvalidZip());
                } else {
                    Exception failure = error;
                    File failedFile = errorFile;
                    runOnUiThread(() -> showEpubError(failure, failedFile));
                }
                return;
            }
        } else if (kind == 16) {
            try {
                if (!file.exists()) {
                    // open the archive that holds the missing file
                    String archivePath = ArchiveDocument.getArchivePath(this, file.getAbsolutePath());
                    if (archivePath != null) {
                        // The ArchiveDocument is built only for what its constructor does; the
                        // object is not kept.
                        new ArchiveDocument(new File(archivePath), this);
                    }
                }
                bookSource = new BookPageSource(file, this, viewer == 8);
            } catch (Exception e) {
                ProgressDialogs.dismissProgress();
                runOnUiThread(() -> showEpubFailure(e, file));
                return;
            }
        } else if (kind == 64) {
            try {
                if (!file.exists()) {
                    // open the archive that holds the missing file
                    String archivePath = ArchiveDocument.getArchivePath(this, file.getAbsolutePath());
                    if (archivePath != null) {
                        new ArchiveDocument(new File(archivePath), this);
                    }
                }
                bookSource = BookPageSource.openBook(file, this, viewer == 8);
            } catch (Exception e) {
                ProgressDialogs.dismissProgress();
                runOnUiThread(() -> showInvalidZipMessage());
                return;
            }
        }
        ProgressDialogs.dismissProgress();
        Intent intent;
        // Viewer 8 always wins; after that, askFlags bit 0x100000 picks the recycler text
        // viewer.
        if (viewer == 8) {
            intent = new Intent(this, StyleRecycleViewActivity.class);
        } else if ((askFlags & 0x100000) != 0) {
            intent = new Intent(this, TextRecycleViewActivity.class);
        } else {
            intent = new Intent(this, TextViewActivity.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("file", target);
        intent.putExtra((flags & 0x100) != 0 ? "history" : "start", history);
        intent.putExtra("fromMain", true);
        intent.putExtra("next", next);
        intent.putExtra("autonext", selectedIndex);
        intent.putExtra("archive", kind == 4);
        // Only viewer 4 gets an editing extra: "replace" when flags bit 0x2000 is set, "edit"
        // otherwise.
        if (viewer == 4) intent.putExtra((flags & 0x2000) != 0 ? "replace" : "edit", true);
        intent.putExtra("opt", option);
        intent.putExtra("width", anchorView.getWidth());

        // The autonext index applies to a single launch and is reset after being passed.
        selectedIndex = 0;
        try{
            startActivityForResult(intent,0);
        }catch(NullPointerException npe){
            restartApp(intent);
            return;
        }
        // The browser scroll state is stored under the current location only after a launch
        // succeeds.
        dirPositions.put(currentItem, browser.getPosition());
        filesDirty = true;
    }

    /**
     * Shows the header panel with an animation, or collapses it at once.
     *
     * @param makeVisiable flag of visibility
     */
    private void setPanelVisible(boolean makeVisiable) {
        // Both branches hide the floating action menu, and expandMode is reset to -1 either way.
        if(makeVisiable) {
            fabMenu.setVisibility(View.GONE);
            slideAnimation.setState(1);
            headerView.startAnimation(slideAnimation);
        } else {
            ViewGroup.LayoutParams param = headerView.getLayoutParams();
            param.height = 0;
            headerView.setLayoutParams(param);
            fabMenu.setVisibility(View.GONE);
        }
        expandMode =-1;
    }

    private void requestStorageAccess(boolean flag){
        AppUtils.showWaitingDialog(this, new StorageAccessListener(this, flag));
    }

	public static void loadSettings(SharedPreferences prefs) {
		// The defaults here and for "paging2" depend on dirCount, so dirCount must be set before
		// this method runs.
		orientation = prefs.getInt("orientation", dirCount > 9? 10 : 1);
		cpuAbi = Build.CPU_ABI.replace('-', '_');
		// CPU_ABI is normalised first, so "armeabi-v7a" becomes "armeabi_v7a" and then collapses
		// to "armeabi_v7".
		if(cpuAbi.startsWith("armeabi_v7")) cpuAbi = "armeabi_v7";
		paging3Mode = prefs.getInt("paging3", 3);
		askFlags = (dirCount > 7? prefs.getInt("paging2", 3) : prefs.getInt("paging2", 17));
		paging1Mode = prefs.getInt("paging1", 3);
		leftRightMode = prefs.getInt("leftright", 1);
		leftRightMode3 = prefs.getInt("leftright3", 1);
		brightMode2 = prefs.getInt("bright2", 256);
		textLayoutFlags = prefs.getInt("tscroll2", 0);
		// The legacy "tscroll" flag replaces only the low byte with 1 and keeps the upper bits, so
		// 0x305 becomes 0x301.
		if(prefs.getBoolean("tscroll", false)) textLayoutFlags = textLayoutFlags & ~0xff | 1;
		themeFlags = prefs.getInt("showlast", 1);
		adMode2 = adMode = prefs.getInt("ad", 1);
		divisionMode = prefs.getInt("division", 1);
		backspaceMode = prefs.getInt("backspace", 2);
		// Mode -1 becomes 0 and overrides the backspace value read just above. Mode 2 collapses to
		// 1.
		if(adMode == -1) {
			adMode2 = adMode = 0;
			backspaceMode = 1;
		} else if(adMode == 2) adMode2 = adMode = 1;
		// The legacy boolean "bookmark" takes precedence over "longclickT". A stored 8 maps to 0.
		if(prefs.contains("bookmark")) {
			if(prefs.getBoolean("bookmark", true)) bookmarkMode = 1; else bookmarkMode = 0;
		} else {
			bookmarkMode = prefs.getInt("longclickT", 32);
			if(bookmarkMode == 8) bookmarkMode = 0;
		}
		aniSound = prefs.getBoolean("anisound", false);
		lastTab = prefs.getInt("lockbright2", -1);
		// The legacy boolean "lockbright" overrides "lockbright2": true gives -1 and false gives
		// 0.
		if(prefs.contains("lockbright")) {
			if(prefs.getBoolean("lockbright", true)) lastTab = -1;
			else lastTab = 0;
		}
		// When "statusbar2" exists and "statusbar" is exactly 8 while the two differ, "statusbar2"
		// wins. Otherwise "statusbar" is used, as it is when "statusbar2" is absent.
		int statusBar = prefs.getInt("statusbar", 264);
		if(prefs.contains("statusbar2")) {
			int statusBar2 = prefs.getInt("statusbar2", 8);
			statusBarFlags = 8;
			if(statusBar != statusBar2 && statusBar == 8) {
				if(statusBar2 != 8) statusBarFlags = statusBar2;
			} else {
				statusBarFlags = statusBar;
			}
		} else statusBarFlags = statusBar;
		if(prefs.contains("magnifier")) {
			listStyle = prefs.getInt("magnifier", 1);
		} else {
			listStyle = prefs.getInt("longclickM", 32);
			if(listStyle == 8) listStyle = 0;
		}
		imageMinMode = prefs.getInt("imagemin", 0);
		runCount = prefs.getInt("runcount", 0);
		estimated = prefs.getBoolean("estimated", false);
		resolution = prefs.getInt("resolution", 2);
		fullscreenMode = prefs.getInt("fullscreen2", 1);
		// The legacy "fullscreen" false forces 0. fullscreenMode2 copies the result only after
		// this override.
		if(!prefs.getBoolean("fullscreen", true)) fullscreenMode = 0;
		fullscreenMode2 = fullscreenMode;
		sortMode = prefs.getInt("sort", 0x1000006);
		sortMode2 = prefs.getInt("sort2", 0);
		oneWayMode = prefs.getInt("oneway2", 0);
		oneWayMode3 = prefs.getInt("oneway3", 0);
		expandMode = prefs.getInt("expand2", 0);
		if(prefs.getBoolean("expand", false)) expandMode = 1;
		// Precedence here is the stored "recentfile2", then the legacy boolean, then an
		// SDK-dependent default. Above SDK 28 the default adds 0x80, and above SDK 29 it also adds
		// 0x100.
		if(prefs.contains("recentfile2")) {
			recentFileFlags = prefs.getInt("recentfile2", Build.VERSION.SDK_INT > 27 ? 0x420190 : 0x420090);
		} else if(prefs.getBoolean("recentfile", false)) {
			recentFileFlags = 0x420011;
		} else {
			recentFileFlags = 0x4430010;
			if(Build.VERSION.SDK_INT > 28) {
				recentFileFlags |= 0x80;
				if(Build.VERSION.SDK_INT > 29) {
					recentFileFlags |= 0x100;
					textFlags |= 2;
				}
			}
		}
		lastFiles = prefs.getString("lastfiles", null);
		showPath = prefs.getBoolean("showpath", false);
		showBookmark = prefs.getBoolean("showbookmark", false);
		showProgress = prefs.getInt("showprogress", 0);
		showDriveWarn = prefs.getBoolean("showdrivewarn", true);
		if(prefs.contains("showdelete")) {
			if(prefs.getBoolean("showdelete", true)) endAction = 0x1;
			else endAction = 0;
		} else endAction = prefs.getInt("showdelete2", 0);
		String homeDirPath = prefs.getString("homedir", null);
		if(homeDirPath == null) {
			homeDir = Environment.getExternalStorageDirectory();
		} else homeDir = new File(homeDirPath);
		menuButton = prefs.getInt("menubutton", 1);
		// Zero is turned into 1. Nonzero values keep their stored bits.
		if(menuButton == 0) menuButton = menuButton & ~0xff | 1;
		fsType = prefs.getInt("fstype", Build.VERSION.SDK_INT > 34? 0x20004083 : 0x4083);
		colorIndex = prefs.getInt("coloridx", 0);
		fontIndex = prefs.getInt("fontidx", 0);
		invertMode = prefs.getInt("invert2", 0);
		int invertSetting = prefs.getInt("invert", 0);
		// A nonzero low byte in the legacy "invert" value replaces invert2. Only the exact values
		// 5 and 2 are swapped, so 5 becomes 2 and 2 becomes 5, while 0x105 is kept unchanged.
		if((invertSetting & 0xff) > 0) {
			if(invertSetting == 5) {
				invertSetting = invertSetting & ~0xff | 2;
			} else if(invertSetting == 2) {
				invertSetting = invertSetting & ~0xff | 5;
			}
			invertMode = invertSetting;
		}
		ftpTarget = prefs.getString("lockpass", null);
		latestVersion = prefs.getString("latestver", null);
		latestAd = prefs.getString("latestad", null);
		warnCircle = prefs.getBoolean("warncircle", true);
		CropImageActivity.leftPercent = prefs.getInt("cropwrate", 0);
		CropImageActivity.topPercent = prefs.getInt("crophrate", 0);
		CropImageActivity.rightPercent = prefs.getInt("cropright", 0);
		CropImageActivity.bottomPercent = prefs.getInt("cropbottom", 0);
		keepRatio = prefs.getInt("keepratio", 200);
		moveInImage = prefs.getInt("moveinimage", 3);
		actionFlags = prefs.getInt("fileopt", 0x1bc10705);
		// Legacy bit 0x40 is moved to 0x400. Otherwise 0x400 is added when neither 0x800 nor
		// 0x1000 is set, so at least one of those three bits always ends up set.
		if((actionFlags & 0x40) != 0) {
			actionFlags = actionFlags & ~0x40;
			actionFlags |= 0x400;
		} else if((actionFlags & 0x800) == 0 && (actionFlags & 0x1000) == 0)
			actionFlags |= 0x400;
		nextAlgorithm = prefs.getInt("nextalg", 2);
		batteryStyle = prefs.getInt("batterstype", 0x80001);
		cacheMode = prefs.getInt("cache", 1);
		slideMode = prefs.getInt("slide", 5);
		// An empty second byte gets 0x1e, so the default 5 becomes 0x1e05.
		if(((slideMode >> 8) & 0xff) == 0)
			slideMode |= 0x1e00;
		miscFlags = prefs.getInt("showstartend", 0x101);
		stateFlags = prefs.getInt("guide", 0x100);
		arrowType = prefs.getInt("arrowtype", 0);
		tapMode = prefs.getInt("tapmode", 0);
		arrowDirection = prefs.getInt("arrowdir", 0);
		pageModePref = prefs.getInt("pagemode", 0);
		optionFlags = prefs.getInt("optionflags", 0);
		searchFlags = prefs.getInt("searchflags", 0);
		settingFlags = prefs.getInt("settingflags", 0);
		viewerOptions = prefs.getInt("vieweroptions", 0);
		speechInfo = prefs.getString("speechinfo", "4:0:0:1");
		// The ads read the same reading-voice line: its fourth field is the voice.
		adSettings = speechInfo;
		fileFilter = prefs.getInt("filefilter", 0x6f);
		// These fileFilter bits are forced from actionFlags, so actionFlags must be loaded and
		// migrated before this point.
		if((actionFlags & 0x8) != 0)
			fileFilter |= 0x100010;
		if((actionFlags & 0x2) != 0)
			fileFilter |= 0x200000;
		lastLang = prefs.getInt("lastlang", -1);
		arrangeImage = prefs.getInt("arrangeimage", 0);
		textFlags = prefs.getInt("textguide", textFlags);
		sentenceFlags = prefs.getInt("sentence", 0);
		viewMode = prefs.getInt("openpopup", 0x124);
		// This guarantees that at least one of 0x20, 0x40 or 0x80 is set, falling back to 0x20.
		if((viewMode & 0x20) == 0 && (viewMode & 0x40) == 0 && (viewMode & 0x80) == 0)
			viewMode |= 0x20;
		brightSet = prefs.getString("brightset", null);
		keyboardMode = prefs.getInt("keyboard", 0);
		backgroundColor = prefs.getInt("bordercolor", 0xff000000);
		// One specific stored colour is replaced with another. All other colours pass through.
		if(backgroundColor == 0xffffffcc) backgroundColor = 0xfffff2d1;
		viewerFlags = prefs.getInt("expandinfo", 0);
		aniMode2 = prefs.getInt("ani2", 0);
		// This depends on imageMinMode having been read above. If the low byte is 1, mode 0 or 2
		// becomes 3. If it is 2, mode 1 becomes 0.
		if((aniMode2 & 0xff) == 1) {
			if(imageMinMode == 0 || imageMinMode == 2) imageMinMode = 3;
		} else if((aniMode2 & 0xff) == 2 && imageMinMode == 1) imageMinMode = 0;
		searchType = prefs.getInt("searchtype", 0);
		searchFolder = prefs.getString("searchfolder", null);
		favorites = prefs.getString("favorites", null);
		currentVersion = prefs.getString("currver", null);
		remoteInfo = prefs.getString("remoteinfo", null);
		backupAccount = prefs.getString("backupacc", null);
		lastDest = prefs.getString("lastdest", null);
		fabFlags = prefs.getInt("fileopt2", 0x128690);
		viewFlags = prefs.getInt("viewflags", 0);
		displayFlags = prefs.getInt("displayflags", 0);
		sharedPath = prefs.getString("userttskey", null);
		/* upgrade settings stored by older versions */
		if(currentVersion != null && AppUtils.compareVersionStrings(currentVersion, "4.8.9") < 0) {
			// The first speech field is doubled and missing trailing fields are padded. For
			// example "4:0:0:1" becomes "8:0:0:1" and "3:1" becomes "6:1:0:1". An unparsable first
			// field falls back to 10, giving 20.
			String[] f = speechInfo.split(":");
			if(f.length > 3)
				speechInfo = (2 * AppUtils.parseIntOr(f[0], 10)) + ":" + f[1] + ":" + f[2] + ":" + f[3];
			else if(f.length > 2)
				speechInfo = (2 * AppUtils.parseIntOr(f[0], 10)) + ":" + f[1] + ":" + f[2] + ":1";
			else speechInfo = (2 * AppUtils.parseIntOr(f[0], 10)) + ":" + f[1] + ":0:1";
			if(AppUtils.compareVersionStrings(currentVersion, "4.6.9") < 0) {
				stateFlags |= 3;
				if(AppUtils.compareVersionStrings(currentVersion, "4.6.0") < 0) {
					fileFilter |= 0x40;
					if(AppUtils.compareVersionStrings(currentVersion, "4.0.0") < 0) {
						if(prefs.getInt("softacc", 0) > 0)
							recentFileFlags |= 0x10000000;
						if(AppUtils.compareVersionStrings(currentVersion, "3.10.5") < 0) {
							// If the second byte is above 0x100, only the low byte is kept and
							// 0x21100 is added. If it equals 0x100, bit 0x10000 is added.
							if((statusBarFlags & 0xff00) > 0x100) {
								statusBarFlags = statusBarFlags & 0xff | 0x21100;
							} else if((statusBarFlags & 0xff00) == 0x100)
								statusBarFlags |= 0x10000;
							if(AppUtils.compareVersionStrings(currentVersion, "3.7.0") < 0) {
								recentFileFlags |= 0x10;
								if(AppUtils.compareVersionStrings(currentVersion, "3.5.5") < 0) {
									fabFlags |= 0x80;
									if(AppUtils.compareVersionStrings(currentVersion, "3.4.0") < 0) {
										if((themeFlags & 0xff) > 0)
											actionFlags |= 0x2000000;
										if(AppUtils.compareVersionStrings(currentVersion, "3.2.0") < 0) {
											if(aniMode2 > 0) paging3Mode |= 0xa;
											if((askFlags & 0x100000) != 0) askFlags |= 9;
											if((viewMode & 0x20) == 0 && (viewMode & 0x80) == 0
												&& (viewMode & 0x40) == 0)
												viewMode |= 0x20;
											actionFlags |= 0x400000;
											if(AppUtils.compareVersionStrings(currentVersion, "1.2.0") < 0) {
												fileFilter |= 0x20;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Matching uses absolute paths and returns false for null. Writers to cameraFolders must lock
	 * the same list.
	 */
	public static boolean isQueued(File f) {
		if(f != null) {
			String path = f.getAbsolutePath();
			synchronized(cameraFolders) {
				for(File folder : (List<File>) cameraFolders) {
					if(path.equals(folder.getAbsolutePath())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void migrateSettings(SharedPreferences prefs) {

		// The bit is cleared here so the DAV flag fix runs only once while the flag stays set.
		if((recentFileFlags & 0x8000000) != 0)
		{
			recentFileFlags &= ~0x8000000;
			DavUtils.fixDavFlags();
			SharedPreferences.Editor editor = prefs.edit();
			writeSettings(editor);
		}

		if(Build.VERSION.SDK_INT > 29)
			StorageHelper2.restorePermissions(this, prefs);

		saveHistory(prefs, this);
	}

	/**
	 * Ads are initialised only when the consent state allows ad requests. The error argument is
	 * not consulted.
	 */
	private void onAdsReady(FormError error) {
		if(consentForm.canRequestAds())
			AdBannerController.ensureInit(this);
	}

	/**
	 * Any open viewer whose source path starts with the removed storage path is saved or released,
	 * then closed. Its static instance is cleared so later checks skip it. Only the first matching
	 * viewer in the else-if chain is closed. An exception stops the remaining checks silently.
	 */
	private void handleStorageRemoved(File storage) {
		String storagePath = storage.getAbsolutePath();
		try {
			if(SelectDirActivity.instance != null && !SelectDirActivity.instance.isDestroyed()
				&& SelectDirActivity.instance.getCurrentDirectory().getAbsolutePath().startsWith(storagePath)) {
				Toast.makeText(SelectDirActivity.instance, StringIds.usbremove, Toast.LENGTH_SHORT).show();
				SelectDirActivity.instance.pruneBackStack();
				SelectDirActivity.instance.openDirectory(MainActivity.homeDir);
				SelectDirActivity.instance.finish();
				SelectDirActivity.instance = null;
			}
			if(StructureActivity.instance != null && !StructureActivity.instance.isDestroyed()
				&& StructureActivity.instance.getRootFile().getAbsolutePath().startsWith(storagePath)) {
				Toast.makeText(StructureActivity.instance, StringIds.usbremove, Toast.LENGTH_SHORT).show();
				StructureActivity.instance.release();
				StructureActivity.instance.finish();
				StructureActivity.instance = null;
			}
			if(ImageViewActivity.instance != null && ImageViewActivity.instance.viewer != null
				&& ImageViewActivity.instance.viewer.pageList != null
				&& ImageViewActivity.instance.viewer.pageList.getUri().getPath().startsWith(storagePath)) {
				Toast.makeText(ImageViewActivity.instance, StringIds.usbremove, Toast.LENGTH_SHORT).show();
				ImageViewActivity.instance.closeSource();
				ImageViewActivity.instance.finish();
				ImageViewActivity.instance = null;
			} else if(TextViewActivity.instance != null
				&& TextViewActivity.instance.textView != null
				&& TextViewActivity.instance.textView.textSource != null
				&& TextViewActivity.instance.textView.textSource.getUri().getPath().startsWith(storagePath)) {
				Toast.makeText(TextViewActivity.instance, StringIds.usbremove, Toast.LENGTH_SHORT).show();
				TextViewActivity.instance.releaseDocument();
				TextViewActivity.instance.finish();
				TextViewActivity.instance = null;
			} else if(ImageRecycleViewActivity.instance != null && ImageRecycleViewActivity.instance.document != null
				&& ImageRecycleViewActivity.instance.document.getUri().getPath().startsWith(storagePath)) {
				Toast.makeText(ImageRecycleViewActivity.instance, StringIds.usbremove, Toast.LENGTH_SHORT).show();
				ImageRecycleViewActivity.instance.closeDocument();
				ImageRecycleViewActivity.instance.finish();
				ImageRecycleViewActivity.instance = null;
			} else if(ImageRecycleViewHorizontal.instance != null && ImageRecycleViewHorizontal.instance.fileSource != null
				&& ImageRecycleViewHorizontal.instance.fileSource.getUri().getPath().startsWith(storagePath)) {
				Toast.makeText(ImageRecycleViewHorizontal.instance, StringIds.usbremove, Toast.LENGTH_SHORT).show();
				ImageRecycleViewHorizontal.instance.closeSource();
				ImageRecycleViewHorizontal.instance.finish();
				ImageRecycleViewHorizontal.instance = null;
			} else if(TextRecycleViewActivity.instance != null && TextRecycleViewActivity.instance.document != null
				&& TextRecycleViewActivity.instance.document.getUri().getPath().startsWith(storagePath)) {
				Toast.makeText(TextRecycleViewActivity.instance, StringIds.usbremove, Toast.LENGTH_SHORT).show();
				TextRecycleViewActivity.instance.closeDocument();
				TextRecycleViewActivity.instance.finish();
				TextRecycleViewActivity.instance = null;
			}
		} catch(Exception ignore) {
		}
	}

	private void requestAdConsent() {
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, this::onAdsReady);
	}

	private void setupAdBox() {
		adBox = findViewById(ViewIds.adbox);
		adBox.setVisibility(View.VISIBLE);
		AdBannerController.ensureInit(this);
		// In any mode other than 1 the box stays visible but is collapsed to zero height.
		// adBoxHeight is updated only when a banner is shown.
		if(adMode != 1) {
			ViewGroup.LayoutParams params = adBox.getLayoutParams();
			params.height = 0;
			adBox.setLayoutParams(params);
		} else adBoxHeight = AdBannerController.showBanner(adBox, this) ? adBox.getHeight() : 0;
	}

	/**
	 * Same rule as onAdsReady: ads start only when consent allows them.
	 */
	private void onAdConsentChanged(FormError error) {
		if(consentForm.canRequestAds())
			AdBannerController.ensureInit(this);
	}

	final void showPreviewDialog() {
		// Bit 0x400 of batteryStyle suppresses this dialog. Once it is set, only the short toast
		// appears.
		if((MainActivity.batteryStyle & 0x400) == 0)
			new MessageDialog(this, getString(StringIds.preview)
				, getString(StringIds.nopreviewinremote3),
				getString(StringIds.settings),
				false, true, true, null, false) {
				@Override
				public void onNegative() {
					if(!isDoNotShowAgain()) {
						MainActivity.batteryStyle |= 0x400;
						MainActivity.saveSettings(MainActivity.this);
					}
				}

				@Override
				public void onPositive() {
					if(!isDoNotShowAgain()) {
						MainActivity.batteryStyle |= 0x400;
						MainActivity.saveSettings(MainActivity.this);
					}

					Intent intent = new Intent(MainActivity.this, PrefActivity.class);
					intent.putExtra("popup", "dorvitra_fileopt2_preview");
					intent.putExtra("width", MainActivity.this.getWindow().getDecorView().getWidth());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					MainActivity.this.startActivity(intent);
				}
			}.showDialog();
		else Toast.makeText(this, StringIds.nopreviewinremote2, Toast.LENGTH_SHORT).show();
	}

	/**
	 * fillData must hold the size at index 0 and the modified time at index 1, as filled by
	 * fillSizeAndTime. Non-container entries open directly, and containers open as documents
	 * chosen by extension.
	 */
	private void openEntry(StorageFile entry, File dest, long[] fillData) {
		if((entry.type() & StorageUris.FLAG_CONTAINER) == 0) {
			openItem(dest, entry, fillData[0], fillData[1]);
		} else {
			FilesystemFragmentV21.openDocument(this, dest, entry
				, AppUtils.getExtension(entry.name())
				, fillData[0], fillData[1]);
		}
	}

	/**
	 * Page 1 is the recent list and page 0 is the browser. Any other page is left untouched.
	 * viewPager must already be set.
	 */
	public static void refreshActivePage() {
		if(viewPager.getCurrentItem() == 1)
			recentFragment.onListsChanged(null, null);
		else if(viewPager.getCurrentItem() == 0) {
			browser.refresh(null);
		}
	}

	private static void fillSizeAndTime(long[] info, StorageFile entry) {
		info[0] = entry.size();
		info[1] = entry.getModified();
	}

	/**
	 * Only the extension and a size range are logged, never the full name or the exact size.
	 */
	private void logSelectContent(String name, long bytes) {
		Bundle bundle = new Bundle();
		String ext = AppUtils.getExtension(name);
		bundle.putString("item_category", ext);
		String sb = AppUtils.formatSizeRange(bytes);
		bundle.putString("item_variant", sb);
		bundle.putString("content_type", "View-MA");
		FirebaseAnalytics.getInstance(this).logEvent("select_content", bundle);
	}

	private void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void runFileOperation(MainActivity act, ArchiveDocument open, String uri, File dir, String select, boolean shiftChanged, int selectMode, int versionType, ArchiveDocument uri2) {
		act.showPasswordDialog(open, uri, dir, select, shiftChanged, selectMode, versionType, uri2);
	}

	final void showSortDialog(final int selected) {
		// Captured before any button changes batteryStyle, so applyViewMode can tell whether the
		// choice actually changed.
		final int oldStyle = batteryStyle;
		String message1 = getString(StringIds.filesize_desc) + "\n\n" + getString(StringIds.currentvalue);
		// Two bits of batteryStyle hold a three-way choice: 0x10000 is checked first and wins over
		// 0x8000, and with neither set the value is the automatic one.
		if ((batteryStyle & 0x10000) != 0) {
			message1 += getString(StringIds.moddate);
		} else if ((batteryStyle & 0x8000) != 0) {
			message1 += getString(StringIds.filesize);
		} else {
			message1 += getString(StringIds.auto2);
		}

		new ConfirmDialog(this, getString(StringIds.filesize2), AppUtils.styleDescription(message1, AppUtils.getAccentColor()), getString(StringIds.filesize), getString(StringIds.moddate), getString(StringIds.auto2), false, true) {
			@Override
			public void handleNo() {
				// Sets 0x10000 and clears 0x8000, so at most one of the two bits is ever set by
				// this dialog.
				batteryStyle = (batteryStyle | 0x10000) & ~0x8000;
				applyViewMode(selected, oldStyle);
			}

			@Override
			public void handleDismiss() {
				batteryStyle = batteryStyle & ~0x10000;
				// 0x18000 covers both bits, so dismissing returns to the automatic state.
				batteryStyle = batteryStyle & ~0x18000;
				applyViewMode(selected, oldStyle);
			}

			@Override
			public void handleYes() {
				batteryStyle = (batteryStyle & ~0x10000) | 0x8000;
				applyViewMode(selected, oldStyle);
			}
		}.updateLayout();
	}

	private void setupCopyTask(final BitmapUtils bu, final File src, final StorageFile dest, final String enc, final boolean encryptMode, final boolean enableSync, final int progressVisibility, final boolean detachable, final TextView descriptionPanel) {
		copyTask = new SplitPageSource(bu);
		openFileWithViewer(src, dest, enc, encryptMode, enableSync, progressVisibility, detachable, descriptionPanel, bu);
	}

	final void showBackupConfirm(String message0, final boolean remote, final boolean autoSync) {
		String message = message0;
		final boolean hasAutoSync = (fontIndex & 0x40000) != 0;
		String neutralText = remote? getString(StringIds.changeacc): null;

		// Offset passed to styleDescriptionPart; it is set to where the account lines are
		// appended, and stays 0 when nothing is appended.
		int formatStart = 0;
		if (remote) {
			if (autoSync) {
				formatStart = message.length();
				// The account is the third RECORD_SEPARATOR field of the first tab-separated part,
				// so backupAccount must hold at least three such fields here.
				message += "\n  - " + getString(StringIds.backupacc) + ": " + backupAccount.split("\t")[0].split(StorageUris.RECORD_SEPARATOR)[2];
				if ((fontIndex & 0x200000) != 0) {
					message += "\n  - " + getString(StringIds.autosync_opt2);
				} else {
					message += "\n  - " + getString(StringIds.autosync_opt1);
				}
				if (hasAutoSync) message += "\n  " + getString(StringIds.currentvalue) + getString(StringIds.using2);
			} else {
				message += "\n\n" + getString(StringIds.remoteback_warn);
				formatStart = message.length();
				message += "\n  - " + getString(StringIds.backupacc) + ": " + backupAccount.split("\t")[0].split(StorageUris.RECORD_SEPARATOR)[2];
			}
		}

		if (autoSync) {
			// Holds the auto-sync state as it was when the dialog opened, so the positive button
			// toggles from that state.
			final boolean encrypted = hasAutoSync;
			final boolean cloud = remote;
			MessageDialog dlg = new MessageDialog(this, getString(StringIds.autosync), AppUtils.styleDescriptionRange(message, formatStart, AppUtils.getAccentColor()), getString(hasAutoSync ? StringIds.notuseit : StringIds.ook2), getString(StringIds.changeacc)) {
				private void hidePanel() {
					showSyncGuide(false);
				}
				
				@Override
				public void onPositive() {
					if (encrypted) {
						//이미 설정했을 경우 끄는것
						fontIndex = fontIndex & ~0x40000;
						saveSettings(MainActivity.this);
						ActivityTracker.releaseRemote();
						TtsService.stopTts();
					} else {
						fontIndex = fontIndex | 0x40000;
						saveSettings(MainActivity.this);
						// On API 33 and above posting notifications needs a runtime permission, so
						// the sync is stored in pendingTask under request code 50 instead of being
						// run now.
						if (Build.VERSION.SDK_INT > 32 && !((NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled()) {
							new MessageDialog(MainActivity.this, MainActivity.this.getString(StringIds.autosync), MainActivity.this.getString(StringIds.noti_desc2), MainActivity.this.getString(StringIds.ook), MainActivity.this.getString(StringIds.cnl)) {
								@Override
								public void onPositive() {
									ActivityTracker.pendingTask = new Runnable() {
										private void hideGuide() {
											showSyncGuide(false);
										}

										@Override
										public void run() {
											ActivityTracker.syncOnStart(true, MainActivity.this, () -> hideGuide());
										}
									};
									ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 50);
								}
							}.showDialog();
						} else {
							ActivityTracker.syncOnStart(true, MainActivity.this, () -> hidePanel());
						}
					}
				}

				@Override
				public void onNegative() {
					// Each sign-in path uses its own request code (31, 32, 34) so the result can
					// be told apart.
					if (dismissed && cloud) {
						GoogleDriveHelper.signInWithGoogleId(MainActivity.this, 34, false);
					} else if (!dismissed && encrypted) {
						showSyncGuide(false);
					}
				}
			};
			dlg.onNeutral();
			dlg.showDialog();
		} else {
			final ArrayList files = getRecentFolders();
			final String[] descriptions = StorageHelper2.getVolumeDescriptions(this, files);
			final boolean cloud = remote;
			MessageDialog dialog = new MessageDialog(this, getString(remote? StringIds.remotebackup: StringIds.backup), AppUtils.styleDescriptionRange(message, formatStart, AppUtils.getAccentColor()), getString(StringIds.ook), false, true, files.size() > 0, neutralText, false) {
				@Override
				public void onPositive() {
					// With "do not show again" the list is emptied, so promptFolderMapping gets
					// size 0 and goes straight to runBackup with an empty map.
					if (isDoNotShowAgain()) {
						files.clear();
					}
					promptFolderMapping(remote, files, descriptions, new HashMap(), 0, files.size());
				}

				@Override
				public void onNegative() {
					if (dismissed && cloud) {
						GoogleDriveHelper.signInWithGoogleId(MainActivity.this, 31, false);
					}
				}
			};
			if (files.size() > 0) {
				dialog.setMessage(getString(StringIds.sdcard_exists1), false);
			}
			dialog.showDialog();
		}
	}

	private static void closeCopyTask() {
		copyTask.close();
		copyTask = null;
	}

	/**
	 * Shows one dialog per folder, recursing with index + 1 until every folder is handled, then
	 * runs the backup. size is only used for the "(n/size)" label.
	 */
	private void promptFolderMapping(final boolean cloud, final ArrayList folders, final String[] descriptions, final HashMap results, final int index, final int size) {
		if (index < folders.size()) {
			final String folder = ((File)folders.get(index)).getAbsolutePath();
			new NameInputDialog(this, getString(StringIds.sdcard_exists1) + " (" + (index + 1) + "/" + size + ")", AppUtils.toStyledText(getString(StringIds.sdcard_exists_desc) + "\n\n" + "- " + folder + " (" + descriptions[index] + ")"), folder, true, getString(StringIds.info)) {
				@Override
				public void onCancelled() {
					if (detailRequested) BrowserUtils.openUrl(MainActivity.this, "https://blog.example/app/221806088696");
				}

				@Override
				public void onNameConfirmed(String s, TextView view) {
					dismissDialog();
					// Input equal to the folder, with or without a trailing "/", counts as
					// unchanged and adds no entry.
					if (!s.equals(folder) && !s.equals(folder + "/")) {
						if (!s.endsWith("/")) s = s + "/";//뒤에 붙어 있어야 한다
						// Keys and values both end in "/": mapping "/storage/A" to "/mnt/B" stores
						// "/storage/A/" -> "/mnt/B/".
						results.put(folder + "/", s);
					}
					promptFolderMapping(cloud, folders, descriptions, results, index + 1, size);
				}
			}.resizeDialog();
		} else {
			runBackup(cloud, results);
		}
	}

	private void runWithPermission(final BitmapUtils bu, final File src, final StorageFile dest, final String enc, final boolean encryptMode, final boolean enableSync, final int progressVisibility, final boolean detachable, final TextView descriptionPanel) {
		// Cancelling closes copyTask and resets it to null, so the static field never keeps a
		// closed source.
		showPasswordDialog(this, bu, () -> setupCopyTask(bu, src, dest, enc, encryptMode, enableSync, progressVisibility, detachable, descriptionPanel), () -> closeCopyTask(), null, null);
	}

	final void showRestoreTypes() {
		String[] items = {getString(StringIds.restore_settings), getString(StringIds.restore_history),
				getString(StringIds.restore_history2), getString(StringIds.restore_history3), getString(StringIds.restore_history4),
				getString(StringIds.restore_all), getString(StringIds.restore2)};
		ListDialog dialog = new ListDialog(this, getString(StringIds.backtype), items, -1) {
			@Override
			public void onChosen() {
				// Index 6 is the last item, which picks a file; the other items read the local
				// backup folder.
				if (selectedPosition == 6) {
					MainActivity.this.showRestoreDialog();
				} else {
					File folder = new File(Environment.getExternalStorageDirectory(), ActivityTracker.backupFolder);
					if (!folder.canRead()) {
						// When the folder can't be read, storage access is requested and no
						// restore is started.
						MainActivity.this.requestStorageAccess(folder.exists());
						return;
					}
					MainActivity activity = MainActivity.this;
					activity.runBackupTask(folder, activity.getString(StringIds.restore), selectedPosition);
				}
			}
		};
		dialog.setFooter("https://blog.example/app/222209343222");
		dialog.show();
	}

	void runBackup(boolean cloud, HashMap folderMap) {
		try {
			saveSettings(this);
			final File backupDir = new File(Environment.getExternalStorageDirectory(), ActivityTracker.backupFolder);
			// Checked before backup() runs, so the media scan is done only when a local backup
			// folder did not exist beforehand.
			boolean created = !cloud && !backupDir.exists();
			if (ActivityTracker.runBackup(this, true, cloud, folderMap)) {
				if (created) {
					AppUtils.runInBackground(new Runnable() {
						@Override
						public void run() {
							StorageHelper2.scanFiles(MainActivity.this, backupDir.getAbsolutePath());
						}
					}, this);
				}
			} else if (!cloud) {
				Toast.makeText(this, StringIds.backup_fail, Toast.LENGTH_SHORT).show();
			}
		} catch (Throwable e) {
			Toast.makeText(this, StringIds.backup_fail, Toast.LENGTH_SHORT).show();
		}
	}

	private void showZipStreaming(TextView view) {
		view.setText(getString(StringIds.zipstreaming));
	}

	public static void showBookmarkSortDialog(final Activity activity, final Runnable onChanged) {
		String[] items = {activity.getString(StringIds.sort_add), activity.getString(StringIds.bm_pos_up2), activity.getString(StringIds.bm_pos_down2),
				activity.getString(StringIds.bm_name_up2), activity.getString(StringIds.bm_name_down2)};
		// Bits 16 to 23 of bookmarkFlags hold the bookmark sort value.
		int index = bookmarkFlags >> 16 & 0xff;
		// stored values 2 and 3 are listed in swapped order
		if (index == 2) {
			index = 3;
		} else if (index == 3) {
			index = 2;
		}
		final int current = index;
		new ListDialog(activity, activity.getString(StringIds.bmsort), items, index) {
			@Override
			public void onChosen() {
				int choice = selectedPosition;
				// Choosing the current entry saves nothing and skips onChanged.
				if (choice != current) {
					// Maps the list position back to the stored value with the same 2/3 swap used
					// on the way in.
					if (choice == 2) {
						selectedPosition = 3;
					} else if (choice == 3) {
						selectedPosition = 2;
					}
					// Example: list position 2 is stored as 3, giving 0x030000 in those bits.
					bookmarkFlags = bookmarkFlags & ~0xff0000 | selectedPosition << 16;
					saveSettings(activity);
					onChanged.run();
				}
			}
		}.show();
	}

	private void openFileDirect(File src, StorageFile dest, String enc, boolean encryptMode, boolean enableSync, int progressVisibility, boolean detachable, TextView descriptionPanel, BitmapUtils bu) {
		openFileWithViewer(src, dest, enc, encryptMode, enableSync, progressVisibility, detachable, descriptionPanel, bu);
	}

	final void showRemoteRestoreTypes() {
		String[] items = {getString(StringIds.restore_settings), getString(StringIds.restore_history),
				getString(StringIds.restore_history2), getString(StringIds.restore_history3), getString(StringIds.restore_history4),
				getString(StringIds.restore_all)};
		// The chosen type (0 to 5) is read from the backup that RemoteBackupDialog fetches from Drive.
		ListDialog dialog = new RemoteBackupDialog(this, this, getString(StringIds.backtype), items, -1);
		dialog.setFooter("https://blog.example/app/222209343222");
		dialog.show();
	}

	void applyViewMode(int mode, int oldStyle) {
		int flags = sortMode;
		// Nothing is saved or reloaded when both the low byte of sortMode and batteryStyle are
		// unchanged.
		if ((flags & 0xff) == mode && batteryStyle == oldStyle) {
			return;
		}
		// Only the low byte is replaced: with sortMode 0x01000003 and mode 5 the result is
		// 0x01000005.
		sortMode = mode | flags & ~0xff;
		saveSettings(this);
		FilesystemFragmentV21.comparator = FileListOrder.createFileComparator(0);
		browser.refresh(null);
	}

	final void setHistorySort(int sort) {
		// The history sort lives in the low 4 bits, so sort must be 0 to 15 or it spills into
		// other flags.
		historySortFlags = sort | historySortFlags & ~0xf;
		saveSettings(this);
		searchFragment.createComparator();
		// The comparator is replaced either way; an empty list needs no reload or progress dialog.
		if (searchFragment.getDisplayItems().size() > 0) {
			AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					searchFragment.clearResults();
					AppUtils.runInBackground(new Runnable() {
						@Override
						public void run() {
							try {
								searchFragment.buildDisplayList(false);
							} finally {
								MainActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AppUtils.dismissQuietly(dialog);
										searchFragment.resetToolbar();
										searchFragment.updateList();
									}
								});
							}
						}
					}, MainActivity.this);
				}
			});
		}
	}

	private void runWithPassword(final BitmapUtils bu, final File src, final StorageFile dest, final String enc, final boolean encryptMode, final boolean enableSync, final int progressVisibility, final boolean detachable, final TextView descriptionPanel) {
		showPasswordDialog(this, bu, () -> openFileDirect(src, dest, enc, encryptMode, enableSync, progressVisibility, detachable, descriptionPanel, bu), bu::close, null, null);
	}

	final void confirmRemoteRestore() {
		new MessageDialog(this, getString(StringIds.remoterestore),
				AppUtils.toStyledText(getString(StringIds.will_restore) + "\n\n" + getString(StringIds.backupacc) + ": "
				+ backupAccount.split("\t")[0].split(StorageUris.RECORD_SEPARATOR)[2] + "\n \n" + getString(StringIds.remoteback_warn)),
				getString(StringIds.ook), getString(StringIds.changeacc)) {
			@Override
			public void onNegative() {
				if (dismissed) {
					GoogleDriveHelper.signInWithGoogleId(MainActivity.this, 32, false);
				}
			}

			@Override
			public void onPositive() {
				MainActivity.this.showRemoteRestoreTypes();
			}
		}.showDialog();
	}

	final void transferFiles(List files, List safFiles, List ignored, int mode) {
		List entries = new ArrayList<>();
		// SAF-backed files come first in entries, followed by plain files.
		for (File file : (List<File>) safFiles) {
			entries.add(SafFile.fromFile(file, this));
		}
		for (File file : (List<File>) files) {
			entries.add(new SafFile(file));
		}
		String ignoredMessage;
		if (ignored.size() > 0) {
			int fileCount = 0;
			int folderCount = 0;
			for (File file : (List<File>) ignored) {
				// Anything that is not a regular file is counted as a folder.
				if (file.isFile()) {
					fileCount++;
					continue;
				}
				folderCount++;
			}
			String counts;
			// Picks the text by what was ignored: files only, files and folders, or folders only.
			if (fileCount > 0) {
				if (folderCount <= 0) {
					counts = getString(StringIds.move9).replace("{0}", String.valueOf(fileCount));
				} else {
					counts = getString(StringIds.move11).replace("{0}", String.valueOf(fileCount)).replace("{1}", String.valueOf(folderCount));
				}
			} else {
				counts = getString(StringIds.move10).replace("{1}", String.valueOf(folderCount));
			}
			ignoredMessage = getString(StringIds.ignoredfile).replace("{0}", counts);
		} else {
			// null when nothing was ignored.
			ignoredMessage = null;
		}
		CharSets.movefile(null, entries, mode, this, ignoredMessage);
	}

	private void updateNetworkState(boolean notify) {
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		int oldType = networkType;
		// networkType becomes 0 offline, 1 on Wi-Fi, 2 on another network.
		if (activeNetwork != null && activeNetwork.isConnected()) {
			NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null && wifi.isConnected()) {
				networkType = 1;
			} else {
				networkType = 2;
			}
			// Only the change from offline to connected starts the ad, and it does so on the UI
			// thread.
			if (oldType == 0) {
				runOnUiThread(this::startAd);
			}
		} else {
			networkType = 0;
		}
		if (notify) {
			Location location = currentLocation;
			// Only for a non-local location with the top byte of viewFlags set; the cast below
			// expects currentLocation to be a StorageFile.
			if (location != null && (viewFlags & ~0xffffff) != 0 && location.type() > StorageUris.LAST_LOCAL_TYPE) {
				int flags = batteryStyle;
				if ((flags & 0x200) != 0 && (flags & 0x800) != 0 && browser != null) {
					// Gaining Wi-Fi asks for a restart; leaving Wi-Fi warns that previews need
					// Wi-Fi.
					if (oldType != 1 && networkType == 1) {
						if ((((StorageFile) currentLocation).getSize2() & 0xffff) == 0) {
							Toast.makeText(this, getString(StringIds.preview) + ":" + getString(StringIds.restartme), Toast.LENGTH_SHORT).show();
							browser.setDirty(true);
						}
					} else if (networkType != 1) {
						Toast.makeText(this, getString(StringIds.preview) + ":" + getString(StringIds.onlywifi), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	private void showSplitLevel(TextView view) {
		view.setText(getString(StringIds.first_level) + "(" + getString(StringIds.splitsmart) + ")");
	}

	final void transferIndexed(boolean useSaf, HashMap map, int mode) {
		List positions = new ArrayList<>();
		List entries = new ArrayList<>();
		// positions and entries are filled in step, so index i in both refers to the same map
		// entry.
		for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
			positions.add((Integer) entry.getKey());
			if (useSaf) {
				entries.add(SafFile.fromFile((File) entry.getValue(), this));
				continue;
			}
			entries.add(new SafFile((File) entry.getValue()));
		}
		CharSets.movefile(positions, entries, mode, this);
	}

	private void clearKeepScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void handleResume() {
		String launcherFile = null;
		ActivityTracker.syncOnStart(false, this, null);
		intentHandled = false;
		// Mode 4 follows the sensor in every orientation; other modes go through applyOrientation.
		if (orientation == 4) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		} else {
			BrowserUtils.applyOrientation(this, this);
		}
		AppUtils.applyWindowColor(getWindow(), windowColor);
		List volumes = loadShortcutList(true);
		if (volumes != null) {
			// Known removable volumes are dropped, so only a newly found volume is handled, and
			// volumes are scanned again afterwards.
			List added = new ArrayList<>(NdriveLauncher.files);
			added.removeAll(volumes);
			if (added.size() > 0) {
				StorageHelper2.requestUsbPermission((File) added.get(0), this);
				loadShortcutList(false);
			}
		}
		// The list is static and cleared before refilling, so it is rebuilt under its own lock:
		// DCIM/Camera on primary storage, then on each removable volume.
		synchronized (cameraFolders) {
			cameraFolders.clear();
			cameraFolders.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"));
			if (NdriveLauncher.files.size() > 0) {
				for (File volume : (List<File>) NdriveLauncher.files) {
					cameraFolders.add(new File(volume, Environment.DIRECTORY_DCIM + File.separator + "Camera"));
				}
			}
		}
		checkConnectivity();
		int mode = layoutMode;
		if (mode == 1 || mode == 0) {
			animateToolbar(false);
		} else {
			setPanelVisible(false);
		}
		if (!initialized) {
			initialized = true;
			// A pending intent takes precedence over opening a file on startup.
			if (hasPendingIntent) {
				hasPendingIntent = false;
				Intent intent = pendingIntent;
				if (intent != null) {
					pendingIntent = null;
					startActivityForResult(intent, 0);
				}
			} else if (openOnStartup) {
				int flags = stateFlags;
				// The guide bit is set and saved before the guide is shown, so it appears only
				// once.
				if ((flags & 0x1000000) == 0) {
					stateFlags = flags | 0x1000000;
					saveSettings(this);
					openInitSettings();
				} else {
					// A negative lastRefreshTime returns from the whole method, skipping the
					// session restore.
					if (lastRefreshTime < 0L) {
						return;
					}
					if (!intentHandled) {
						launcherFile = getIntent().getStringExtra("launcher-file");
					}
					if (launcherFile != null) {
						openFromIntent(getIntent(), new File(launcherFile), 2);
					} else {
						resumeLastFile();
					}
				}
			}
			hasPendingIntent = false;
		} else {
			if (runCount < 3) {
				requestConsent();
			}
			if (storageChanged) {
				storageChanged = false;
				refreshShortcuts();
			}
			// back from the Dropbox sign-in that addDrop or a re-authorisation started
			if (dropAdded || reauthRequested) {
				dropAdded = false;
				reauthRequested = false;
				DropboxHelper.chooseFile(this);
			}
			FileActionListener browser = null;
			// Only the visible page is refreshed: 0 file browser, 1 bookmarks in the background, 2
			// history on this thread.
			if (viewPager.getCurrentItem() == 0 && (browser = MainActivity.browser) != null) {
				if (browserDirty) {
					browser.refresh(null);
				}
			} else if (viewPager.getCurrentItem() == 1 && recentFragment != null) {
				AppUtils.runInBackground(() -> refreshAdapter(), null);
			} else if (viewPager.getCurrentItem() == 2) {
				FileSearchFragment history = searchFragment;
				if (history != null && historyDirty) {
					// Cleared before loading, so this resume reloads the history only once.
					historyDirty = false;
					history.buildDisplayList(false);
					searchFragment.resetToolbar();
					searchFragment.updateList();
				}
			}
			int flags = stateFlags;
			if ((flags & 0x1000000) == 0) {
				stateFlags = flags | 0x1000000;
				saveSettings(this);
				openInitSettings();
			}
			// The same flag test as in updateNetworkState decides whether preview loading starts.
			if ((viewFlags & ~0xffffff) != 0) {
				int style = batteryStyle;
				if ((style & 0x200) != 0 && (style & 0x800) != 0 && browser != null) {
					browser.reloadList(true);
				}
			}
		}
	}

    private void loadFont(SharedPreferences prefs) {
        if ("pen".equals(prefs.getString("font", null))) {
            // By Java precedence this is ((backspaceMode >> 8) & 0xffff) | ((backspaceMode >> 24)
            // & 0xff); 0x12345600 gives 0x3456 | 0x12 = 0x3456.
            String fontfile = FontSetupActivity.getFontFilePath(backspaceMode >> 8
                & 0xffff | backspaceMode >> 24 & 0xff);
            if (fontfile != null) {
                File file = FontSetupActivity.getFontFile(this, fontfile);
                // pendingName keeps the font name whenever the file cannot be read or parsed.
                if (!file.canRead()) pendingName = fontfile;
                else
                    try {
                        ReaderView.boldTypeface  = Typeface.createFromFile(file);
                    } catch (Exception e) {
                        // A file that fails to parse is deleted, so the next start does not try it
                        // again.
                        ReaderView.boldTypeface = null; pendingName = fontfile;
                        file.delete();
                    }
            }
        }
    }

    private void reloadDisplay() {
        showSyncGuide(true);
    }

    private File findNextFile(File f, String ext, String type) {
        File dir; FileFilter filter;
        if (!AppUtils.isImageExtension(ext)) {
            ArrayList files = ArchiveLoader.listSiblings(f);
            Collections.sort(files, fileComparator);
            File file = findNextInFolder(f, files, ext);
            // the low byte of nextAlgorithm selects how the next file is matched
            if (file != null || (nextAlgorithm & ~0xffff00) != 0) return file;
            if ("text".equals(type)) {
                dir = f.getParentFile();
                filter = extensionFilter;
            } else if ("image".equals(type)) {
                dir = f.getParentFile();
                filter = imageFilter;
            } else {
                int typeid = getFileType(f.getName());
                dir = f.getParentFile();
                // A file type of 2 means text siblings; any other type means image siblings.
                filter = typeid != 2 ? imageFilter : extensionFilter;
            }
        } else {
            // For images the folder scan runs only in mode 0. Any other mode goes straight to the
            // image-only sibling scan.
            if ((nextAlgorithm & ~0xffff00) == 0) {
                ArrayList files = ArchiveLoader.listSiblings(f);
                Collections.sort(files, fileComparator);
                File file = findNextInFolder(f, files, ext);
                if (file != null) return file;
            }
            dir = f.getParentFile();
            filter = imageFilter;
        }
        return findSiblingFile(dir, filter);
    }

    private boolean addFileButton(final Location archiveEntry, String name,
        Resources res, int type, int type2, float textSize, int lbound, int ubound) {
        Bitmap bitmap;
        if (archiveEntry.type() == StorageUris.APP) {
            // App icons come from appTargets first, keyed by package name, and are loaded only on
            // a cache miss.
            bitmap = (Bitmap)appTargets.get(archiveEntry.name()); 
            if (bitmap == null) {
                bitmap = ArchiveLoader.loadAppIcon(this, archiveEntry.name(),
                    getThumbnailHeight());
                // Returning false means no button was added to container.
                if (bitmap == null) return false;
            }
        } else {
            Bitmap bitmap1;
            // Exact type matches are tried before the bit tests, so a type that also carries one
            // of the tested bits still gets its own icon.
            if (archiveEntry.type() == StorageUris.INTERNAL_STORAGE)
                bitmap1 = ArchiveLoader.internalStorageIcon(res); 
            else if (archiveEntry.type() == StorageUris.USB_STORAGE)
                bitmap1 = ArchiveLoader.usbStorageIcon(res); 
            else if (archiveEntry.type() == StorageUris.SD_CARD)
                bitmap1 = ArchiveLoader.sdCardIcon(res); 
            else if ((archiveEntry.type() & StorageUris.CLOUD_DRIVE) != 0)
                bitmap1 = ArchiveLoader.cloudDriveIcon(res);
            else if ((archiveEntry.type() & StorageUris.ONLINE_STORAGE) != 0)
                bitmap1 = ArchiveLoader.onlineStorageIcon(res);
            else if ((archiveEntry.type() & StorageUris.NETWORK_SHARE) != 0 ||
                (archiveEntry.type() & StorageUris.NETWORK_FOLDER) != 0)
                bitmap1 = ArchiveLoader.networkShareIcon(res);
            else if ((archiveEntry.type() & StorageUris.FILE_SERVER) != 0) 
                bitmap1 = ArchiveLoader.fileServerIcon(res);
            else return false;
            bitmap = ArchiveLoader.scaleIcon(bitmap1, getThumbnailHeight()); 
        }
        Button button = new Button(this);
        button.setPadding(0, 0, 0, 0);
        button.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(
            res, bitmap), null, null);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        button.setSingleLine();
        button.setText(name);
        int resource;
        // The test is true only when the second byte of themeFlags is exactly 1; those cases get
        // grey text on the white selector.
        if ((themeFlags & 0xff00) == 256) {
            button.setTextColor(getResources().getColor(ColorResources.mytextgrey));
            resource = DrawableIds.list_selector_white;
        } else {
            button.setTextColor(getResources().getColor(ColorResources.mylightgrey2));
            resource = DrawableIds.list_selector_black;
        }
        button.setBackgroundResource(resource);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            type, type2);
        params.leftMargin = res.getDimensionPixelSize(
            DimenResources.maru_storage_icon_space);
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL; // left | center_vertical
        container.addView(button, params);
        button.setOnClickListener(new View.OnClickListener() {   
            @Override
            public void onClick(View view) {
                if (archiveEntry.type() == StorageUris.APP)
                    ArchiveLoader.launchApp(MainActivity.this, archiveEntry.name());
                else if (archiveEntry.type() > StorageUris.LAST_LOCAL) {
                    // Remote entries always switch to the first page before the item is opened off
                    // the UI thread.
                    viewPager.setCurrentItem(0);
                    // The warning is shown only for types above LAST_OFFLINE and only when the top
                    // byte of sortMode is non-zero. With 0x200 set and 0x800 clear, nothing is
                    // shown.
                    if (archiveEntry.type() > StorageUris.LAST_OFFLINE && (sortMode &
                        ~0xffffff) != 0) {
                        if ((batteryStyle & 0x200) != 0 && (batteryStyle &
                            0x800) != 0 && menuVersion != 1)
                            Toast.makeText(MainActivity.this, getString(StringIds.preview) +
                                ":" + getString(StringIds.onlywifi), Toast.LENGTH_SHORT).show();
                        else if ((batteryStyle & 0x200) == 0)
                            showPreviewDialog();
                    }
                    AppUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            // the pooled FTP logins belong to the storage being left
                            FtpRemoteFile.disconnectAll();
                            browser.openFolder((StorageFile)archiveEntry, true, false, true);
                        }
                    }, MainActivity.this);
                }
            }
        });
        button.setOnLongClickListener(new LongClickMenu(this, archiveEntry, ubound, lbound, name));
        return true;
    }

    private void openWithExternalViewer(StorageFile item, String path, int port, File file) {
        try {
            // currentPath is set before the viewer starts, so it is in place when request code 55
            // returns.
            BrowserUtils.registerFile(item, new File(path));
            currentPath = path;
            try {
                startActivityForResult(new Intent("android.intent.action.VIEW",
                    Uri.parse(D0.get4(path, port))), 55);
            } catch (ActivityNotFoundException e) {
                // With no app to handle the stream URL, the file is opened locally instead.
                openPlainFile(file, item);
            }
        } finally {
            // The progress dialog is hidden on every path, including when an exception propagates.
            ProgressDialogs.dismissAll();
        }
    }

    /**
     * Stores "path\t-\t-\taccount" in backupAccount, or null when the file has no account
     * attribute or any step throws.
     */
    public static void updateBackupAccount(Context context, String name, String folder) {
        try {
            String separator = StorageUris.SEPARATOR;
            String path = "gdrv:///" + separator + folder + separator + name;
            DriveFile driveFile = new DriveFile(path, true, context);
            driveFile.requestRefresh();
            // the id of the backup folder, named after the app, found or made in the Drive's root
            // (folder is the sign-in's access token, field 1 of the Drive record)
            String account = driveFile.createFolder(context.getString(StringIds.app_name), null);
            if (account != null) {
                backupAccount = path + "\t-\t-\t" + account;
                return;
            }
            backupAccount = null;
        } catch (Exception e) {
            backupAccount = null;
            return;
        } finally {
            // Runs after both returns, so the outcome, including null, is always persisted.
            saveSettings(context);
        }
    }

    /**
     * Finds the file after f among the same-kind entries of list, or null. Needs a dot after the
     * first character of f's name, so "notes" and ".nomedia" return null. The low mode decides
     * what counts as same kind: 0 groups images, pdf and archives against text, archives and epub;
     * 1 uses AppUtils.isSameKind; 2 needs the same extension; any other value never adds a
     * candidate.
     */
    private File findNextInFolder(File f, List list, String ext) {
        String s = f.getName();
        int idx = s.lastIndexOf('.');
        if (idx > 0) {
            s = s.substring(0, idx);
            if ((nextAlgorithm & ~0xffff00) == 2 && s.length() < 2) return null;
            // Prefix is the first half of the stem; for "ch10" it is "ch", for "12345" it is "12".
            String prefix = s.substring(0, s.length() / 2);
            Integer iNumber = null;
            try {
                // Only stems made entirely of digits give a number; "ch10" leaves iNumber null.
                iNumber = Integer.parseInt(s);
            } catch (Exception e) { }
            ArrayList candidates = new ArrayList();
            for (File file : (List<File>)list) {
                if (file.isFile()) {
                    String name = file.getName();
                    String extension = AppUtils.getExtension(name);
                    if ((nextAlgorithm & ~0xffff00) != 0) {
                        int nidx = name.lastIndexOf('.');
                        if (nidx <= 0) continue;
                        if ((nextAlgorithm & ~0xffff00) == 2 && ext.equals(extension)) {
                            // names that don't share the prefix only count as a larger number
                            if (!name.startsWith(prefix) || Math.abs(nidx - idx) >= 3) {
                                try {
                                    if (iNumber != null && Integer.parseInt(name.substring(0, nidx)) -
                                        iNumber.intValue() > 0)
                                        candidates.add(file);
                                } catch (Exception e) { }
                                continue;
                            }
                        } else if ((nextAlgorithm & ~0xffff00) != 1 || !AppUtils.isSameFileType(ext, extension))
                            continue;
                    } else if ((!AppUtils.isImageExtension(ext) && !"pdf".equals(ext) &&
                        !AppUtils.isArchiveExtension(ext) || !AppUtils.isImageExtension(extension) &&
                        !"pdf".equals(extension) && !AppUtils.isArchiveExtension(extension)) &&
                        (!AppUtils.isPlainTextExtension(ext) && !AppUtils.isArchiveExtension(ext) &&
                        !"epub".equals(ext) || !AppUtils.isPlainTextExtension(extension) &&
                        !AppUtils.isArchiveExtension(extension) && !"epub".equals(extension)))
                        // skip unless both are image-like or both are text-like
                        continue;
                    candidates.add(file); 
                }
            }
            // f is added before sorting so its own position can be found. When the sort throws,
            // the list keeps the order of list, so the caller should pass it sorted already.
            if (candidates.size() > 0) {
                if (!candidates.contains(f)) candidates.add(f);
                try {
                    Collections.sort(candidates, fileComparator);
                } catch (Exception e) { }
                int p = candidates.indexOf(f) + 1;
                // Returns null when f sorts last.
                if (p < candidates.size())
                    return (File)candidates.get(p);
            }
        }
        return null;
    }

    private void showSlideMenu() {
        slideMenu = new BaseDialog(this, anchorView.getWidth()) {
            @Override
            public void onConfirm() {
                BrowserUtils.showRecentDialog(MainActivity.this, getLogView(), slideMenu);
                ResultCache.clearCache();
            }
            @Override
            public void onClose() {
                AppUtils.showRatingDialog(MainActivity.this, true);
            }
            @Override
            public void onReject() {
                showTempOptions(true);
            }
        };
        slideMenu.showPopup();
    }

    private void showPdfError() {
        Toast.makeText(this, StringIds.pdferror, Toast.LENGTH_SHORT).show();
    }

    public static void saveSettings(Context context) {
        // Writes to the private "guelga-pref" file; apply() commits in the background, so a read
        // right after may still see the old values.
        SharedPreferences prefs = context.getSharedPreferences("guelga-pref",
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        writeSettings(editor);
        editor.apply();
    }

    /** An Add screen saved an account: saved, and the storage row is rebuilt on the next resume. */
    public static void notifyStorageChanged(Context context) {
        saveSettings(context);
        storageChanged = true;
    }

    private void showFavorites() {
        // With no favorites saved, the home folder opens at once instead of an empty list.
        if (favorites == null) {
            browser.openFolder(homeDir);
        } else {
            final String[] lines = favorites.split("\n"), entries =
                new String[lines.length + 1];
            entries[0] = getString(StringIds.gohome) + "\t" + homeDir.getAbsolutePath();
            int i = 1;
            for (String line : lines) {
                String[] fields = line.split("\t");
                String name = ArchiveLoader.getDisplayPath(this, fields[1]);
                if (name != null) entries[i] = fields[0] + "\t" + name;
                else entries[i] = line;
                i++;
            }
            ListDialog dialog = new ListDialog(this, getString(StringIds.shortcut),
                entries, 0, null, false, true) {
                @Override
                public void onChosen() {
                    int position = selectedPosition;
                    if (position > 0) {
                        String[] fields = lines[position - 1].split("\t");
                        final StorageFile item = ArchiveLoader.getStorageFile(MainActivity.this, fields[1], true);
                        // Only types above LAST_LOCAL open in the background; local favorites and
                        // the home entry fall through to openFolder.
                        if (item.type() > StorageUris.LAST_LOCAL) {
                            AppUtils.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    browser.openFolder(item, true, false, true);
                                }
                            }, MainActivity.this);
                            return;
                        }
                    }
                    browser.openFolder(MainActivity.this.resolveReadableDir(
                        new File(entries[selectedPosition].split("\t")[1])));
                }
                @Override
                public void onInit() {
                    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView a, View v, int pos, long id) {
                            AppUtils.vibrate(MainActivity.this);
                            // The home entry cannot be deleted.
                            if (pos == 0) {
                                Toast.makeText(MainActivity.this, StringIds.shortcut_warn, Toast.LENGTH_SHORT).show();
                                return true;
                            } else dismiss();
                            // The first tab field of the entry is what deleteShortcut receives.
                            final String path = entries[pos].split("\t")[0];
                            new MessageDialog(MainActivity.this, MainActivity.this.getString(StringIds.shortcut_del2),
                                MainActivity.this.getString(StringIds.shortcut_del).replace("{0}", path)) {
                                @Override
                                public void onPositive() {
                                    CharSets.deleteShortcut(path, MainActivity.this);
                                }
                            }.showDialog();
                            return true;
                        }
                    });
                }
            };
            dialog.show();
        }
    }

    private void requestConsent() {
        // consentForm is static, so the request runs once per process. Later calls do nothing even
        // after a failed update.
        if (consentForm == null) {
            MainActivity activivty = this;
            consentForm = UserMessagingPlatform.getConsentInformation(getApplicationContext());
            consentForm.requestConsentInfoUpdate(this,
                new ConsentRequestParameters.Builder().build(),
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        activivty.requestAdConsent();
                    }
                }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError error) {
                        activivty.onAdConsentChanged(error);
                    }
                });
        }
    }

    private void openProtectedFile(File srcFile, final File tempFile) {
        final PdfDocumentCache document = new PdfDocumentCache(srcFile, this);
        // On a failed load the source file is deleted and the error is posted to the UI thread, so
        // this method can run off it.
        if (!document.load(false, null)) {
            document.close();
            srcFile.delete();
            MainActivity activity = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    activity.showPdfError();
                }
            });
        } else {
            // Touching the source updates its modified time so it counts as recently used.
            srcFile.setLastModified(System.currentTimeMillis());
            document.setUri(Uri.fromFile(tempFile), tempFile.getName());
            // The loaded document is kept in static copyTask so the viewer opened next can reach
            // it.
            copyTask = document;
            ProgressDialogs.dismissAll();
            openFileWithViewer(tempFile, null, null, false, false, 8, true, null, null);
        }
    }

    public static void writeSettings(SharedPreferences.Editor editor) {
        editor.putInt("orientation", orientation);
        editor.putInt("paging3", paging3Mode);
        editor.putInt("paging2", askFlags);
        editor.putInt("paging1", paging1Mode);
        editor.putInt("leftright", leftRightMode);
        editor.putInt("leftright3", leftRightMode3);
        // Old keys are removed where a suffixed replacement is written, so older formats are not
        // read back.
        editor.remove("bright");
        editor.putInt("bright2", brightMode2);
        editor.remove("bookmark");
        editor.remove("magnifier");
        editor.putBoolean("anisound", aniSound);
        editor.remove("lockbright");
        editor.putInt("lockbright2", lastTab);
        editor.remove("tscroll");
        editor.putInt("tscroll2", textLayoutFlags);
        editor.putInt("statusbar", statusBarFlags);
        editor.remove("statusbar2");
        editor.putInt("imagemin", imageMinMode);
        editor.putInt("longclickT", bookmarkMode);
        editor.putInt("longclickM", listStyle);
        editor.putInt("runcount", runCount);
        editor.putBoolean("estimated", estimated);
        editor.putInt("showlast", themeFlags);
        editor.putInt("ad", adMode2);
        editor.putString("latestad", latestAd);
        editor.putInt("division", divisionMode);
        editor.putInt("resolution", resolution);
        editor.remove("fullscreen");
        editor.putInt("fullscreen2", fullscreenMode2);
        editor.putInt("sort", sortMode);
        editor.putInt("sort2", sortMode2);
        editor.putInt("oneway2", oneWayMode);
        editor.putInt("oneway3", oneWayMode3);
        editor.remove("expand");
        editor.putInt("expand2", expandMode);
        editor.putString("lastfiles", lastFiles);
        editor.remove("recentfile");
        ViewPager pager = viewPager;
        if (pager != null) {
            // current tab in the low two bits, remaining flags kept
            int flags = recentFileFlags & ~3;
            // With recentFileFlags 0x14 and tab 2 this stores 0x14 | 2 = 0x16. When no pager
            // exists the key is left as it was.
            editor.putInt("recentfile2", pager.getCurrentItem() | flags);
        }
        // Every save marks the first start as done.
        editor.putBoolean("firststart2", false);
        editor.putBoolean("showpath", showPath);
        editor.putBoolean("showbookmark", showBookmark);
        editor.putInt("showprogress", showProgress);
        editor.putBoolean("showdrivewarn", showDriveWarn);
        editor.putInt("backspace", backspaceMode);
        // A null homeDir leaves the stored home folder unchanged.
        if (homeDir != null)
            editor.putString("homedir", homeDir.getAbsolutePath());
        editor.putInt("menubutton", menuButton);
        editor.putInt("fstype", fsType);
        editor.remove("showdelete");
        editor.putInt("showdelete2", endAction);
        editor.remove("showpageorder");
        editor.putInt("coloridx", colorIndex);
        editor.putInt("fontidx", fontIndex);
        editor.remove("invert");
        editor.putInt("invert2", invertMode);
        editor.putString("lockpass", ftpTarget);
        editor.putString("latestver", latestVersion);
        editor.remove("autosearch");
        editor.remove("autosearchd");
        editor.putBoolean("warncircle", warnCircle);
        editor.putInt("cropwrate", CropImageActivity.leftPercent);
        editor.putInt("crophrate", CropImageActivity.topPercent);
        editor.putInt("cropright", CropImageActivity.rightPercent);
        editor.putInt("cropbottom", CropImageActivity.bottomPercent);
        editor.putInt("keepratio", keepRatio);
        editor.putInt("moveinimage", moveInImage);
        editor.remove("iconcolor");
        // Bits 2 and 8 are never persisted; actionFlags 0x0f is stored as 0x05.
        editor.putInt("fileopt", actionFlags & ~(2 | 8));
        editor.putInt("nextalg", nextAlgorithm);
        editor.putInt("batterstype", batteryStyle);
        editor.putInt("cache", cacheMode);
        editor.putInt("slide", slideMode);
        editor.putInt("showstartend", miscFlags);
        editor.putInt("guide", stateFlags);
        editor.putInt("arrowtype", arrowType);
        editor.putInt("tapmode", tapMode);
        editor.putInt("arrowdir", arrowDirection);
        editor.putInt("pagemode", pageModePref);
        editor.putInt("optionflags", optionFlags);
        editor.putInt("searchflags", searchFlags);
        editor.putInt("settingflags", settingFlags);
        editor.putInt("vieweroptions", viewerOptions);
        editor.putString("speechinfo", speechInfo);
        editor.putInt("lastlang", lastLang);
        editor.putInt("arrangeimage", arrangeImage);
        editor.putInt("textguide", textFlags);
        editor.putInt("sentence", sentenceFlags);
        editor.putInt("openpopup", viewMode);
        editor.putString("brightset", brightSet);
        editor.putInt("keyboard", keyboardMode);
        editor.putInt("bordercolor", backgroundColor);
        editor.putInt("expandinfo", viewerFlags);
        editor.putInt("ani2", aniMode2);
        editor.putInt("filefilter", fileFilter);
        editor.putInt("searchtype", searchType);
        editor.putString("searchfolder", searchFolder);
        editor.putString("favorites", favorites);
        editor.putString("currver", currentVersion);
        editor.putString("remoteinfo", remoteInfo);
        editor.putString("backupacc", backupAccount);
        editor.putInt("fileopt2", fabFlags);
        editor.putInt("viewflags", viewFlags);
        editor.putInt("displayflags", displayFlags);
        editor.putInt("showlast", themeFlags);
        editor.putString("lastdest", lastDest);
        int size = ImageViewView.transientBitmapMax;
        // The bitmap widths are written only once measured, so a zero does not overwrite a saved
        // value.
        if (size > 0) editor.putInt("transient-bitmap-max", size);
        int softSize = ImageViewView.transientBitmapSoft;
        if (softSize > 0) editor.putInt("transient-bitmap-soft", softSize);
        editor.putString("userttskey", sharedPath);
    }

	final void showPreviewOption(final int origFlags, final int origRatio, final int currentFlags){
		String msg=getString(StringIds.previewfolder_desc)+"\n\n"+getString(StringIds.currentvalue);
		
		//0x10000000: 미리보기 폴더 사용
		if((currentFlags&0x10000000)!=0)
			msg+=getString(StringIds.previewfolder_yes);
		else
			msg+=getString(StringIds.notuseit);
		
		new MessageDialog(this,getString(StringIds.preview),AppUtils.styleDescription(msg,AppUtils.getAccentColor()),getString(StringIds.previewfolder_yes),false,true,false,getString(StringIds.noo),false){
			public void onNegative(){
				sortMode&=0xefffffff;
				MainActivity.saveSettings(MainActivity.this);
				// This takes bits 24 to 27 of sortMode; for example, 0x13000000 gives 3. Bit 28,
				// set or cleared above, lies outside this nibble.
				int newPreview=(sortMode>>24)&0xf;
				if(origFlags!=newPreview)
					browser.reloadList(true);
				else if(origRatio!=(sortMode&0xf0000000))
					browser.refresh(null);
			}
			
			public void onPositive(){
				sortMode|=0x10000000;
				MainActivity.saveSettings(MainActivity.this);
				int newPreview=(sortMode>>24)&0xf;
				if(origFlags!=newPreview)
					browser.reloadList(true);
				else if(origRatio!=(sortMode&0xf0000000))
					browser.refresh(null);
			}
		}.showDialog();
	}

	private void showPasswordDialog(final ArchiveDocument doc,final String title,final File target,final String shortName
		,final boolean origFileSource,final int longNameIndex,final int longNameLength,final ArchiveDocument doc0){
		PasswordDialog dialog=new SaveTask(this,this,getString(StringIds.invalidimage5)
				,AppUtils.styleDescriptionRange(BrowserUtils.isHeaderEncrypted2(doc.getHeader())?getString(StringIds.password2):
				getString(StringIds.password)+"\n\n- "+doc.getHeaderName(),0,0),title != null ? getString(StringIds.invalidpass) : null,doc,target,shortName
		,origFileSource,longNameIndex,longNameLength,doc0);
		dialog.applyDialogSize();
	}

	private void showEpubError(Exception e,File target){
		Toast.makeText(this,StringIds.invalidzip,Toast.LENGTH_SHORT).show();
		AppUtils.showErrorReportDialog(this,"epub error:"+AppUtils.stackTraceToString(e),target,null);
	}

	private void setSearchQuery(String query){
		boolean wasEmpty=(searchFolder == null);
		// The check is null-safe. Results are always cleared, but a new search starts only when
		// the query actually changed.
		boolean same = (wasEmpty && query == null)||(!wasEmpty && searchFolder.equals(query));
		searchFolder=query;
		searchFragment.clearResults();
		searchFragment.updateTitle();
		if(!same)
			searchFragment.startSearch(searchFragment.query);
	}

	private void showCreateFolderDialog(final StorageFile target){
		NameInputDialog2 dialog = new NameInputDialog2(this,getString(StringIds.createfolder),
		getString(StringIds.createfolder_desc),target,null,"",true){
			
			public void onResult(String dirName,boolean cache){
				// FLAG_U32 targets are SafFile2 folders, and the new folder is opened. Other
				// targets are SafFile, and the list is refreshed around the new directory.
				if(target.type()==StorageUris.FLAG_U32){
					SafFile2 item=((SafFile2)target).createChild(true,dirName);
					// A failed create shows an error and returns before the success toast.
					if(item==null){
						new MessageDialog(MainActivity.this,MainActivity.this.getString(StringIds.createfolder),
								MainActivity.this.getString(StringIds.foldererror),false,false).showDialog();
						return;
					}
					browser.openFolder(item,true,false,true);
				}
				else{
					File item=((SafFile)target).createDirectory(dirName);
					if(item==null){
						new MessageDialog(MainActivity.this,MainActivity.this.getString(StringIds.createfolder),
								MainActivity.this.getString(StringIds.foldererror),false,false).showDialog();
						return;
					}
					browser.refresh(item);
				}
				Toast.makeText(MainActivity.this,MainActivity.this.getString(StringIds.foldercreated),Toast.LENGTH_SHORT).show();
			}
		};
		dialog.hideContinueCheck();
		dialog.updateLayout();
	}

	private void showInvalidZip(){
		Toast.makeText(this,StringIds.invalidzip,Toast.LENGTH_SHORT).show();
	}

	public static void setCurrentActivity(Activity activity){
		activeActivity=activity;
		// Switching activity discards any uri still waiting to be handled.
		pendingUri=null;
		initUsbRoot(activity);
	}

	/**
	 * Screen facts that loadSettings' defaults and the layouts read. Every screen that can be
	 * started without this one runs it before loadSettings. dirCount is the rounded screen
	 * diagonal in inches, so 7 and up is a tablet and 10 and up a large tablet.
	 */
	public static void initActivity(Activity activity){
		DisplayMetrics metrics=activity.getResources().getDisplayMetrics();
		dirCount=AppUtils.getScreenDiagonalInch(activity.getWindowManager().getDefaultDisplay());
		densityScale=metrics.density;
		screenWidth=metrics.widthPixels;
		screenHeight=metrics.heightPixels;
	}

	/**
	 * The path roots the storage classes compare against: documents of a USB volume hang under
	 * lockedRootPath (SafFile2.getAbsolutePath), primaryStoragePath is the shared storage.
	 */
	public static void initUsbRoot(Context context){
		if(lockedRootPath==null){
			lockedRootPath=new File(context.getFilesDir().getParentFile(),"usb").getAbsolutePath();
			usbPathPrefix=lockedRootPath+File.separator;
		}
		primaryStoragePath=Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Forgets the detached USB volume; root is where the next volume scan starts.
	 */
	public static void resetRoot(File root){
		UsbStorage.reset();
		storageRoot=root;
	}

	public static void removeBookmarks(SharedPreferences prefs,String origPath,boolean isTree){
		if(lastFiles!=null&&lastFiles.length()>0){
			StringBuilder sb=new StringBuilder();
			SharedPreferences.Editor ed=prefs.edit();
			StringTokenizer tokenizer=new StringTokenizer(lastFiles,"\n");
			String entry;
			while(tokenizer.hasMoreTokens()){
				entry=tokenizer.nextToken();
				String[] tokens;
				// Entries may carry a three-character "v2:" or "v3:" prefix, which is stripped so
				// that tokens[0] is always the bare path.
				if(entry.startsWith("v2:")||entry.startsWith("v3:")) tokens=entry.substring(3).split("\t");
				else tokens=entry.split("\t");
				//isTree면 하위 경로까지 모두 지움
				if((!isTree&&tokens[0].equals(origPath))||(isTree&&tokens[0].startsWith(origPath))){
					ed.remove("bm-img-"+tokens[0]);
					ed.remove("bm-txt-"+tokens[0]);
					RecentFiles.removeReadState(tokens[0],true);
					continue;
				}
				sb.append('\n');
				sb.append(entry);
			}
			// Every kept entry was written with a leading newline, so the first character is
			// dropped; if nothing was kept, lastFiles becomes null rather than empty.
			lastFiles=sb.length()>0?sb.substring(1):null;
			// The settings are written into the same editor as the bookmark removals, so a single
			// apply() stores both together.
			writeSettings(ed);
			ed.apply();
		}
	}

	private void showEpubFailure(Exception e,File target){
		Toast.makeText(this,StringIds.invalidzip,Toast.LENGTH_SHORT).show();
		AppUtils.showErrorReportDialog(this,"epub error:"+AppUtils.stackTraceToString(e),target,null);
	}

	public static void removeItemsFor(String encoded){
		FileActionListener current=browser;
		if(current==null) return;
		Iterator iter=current.getItems().iterator();
		while(iter.hasNext()){
			Location item=(Location)iter.next();
			// Only types above FLAG_T16 are StorageFile instances. FLAG_U32 items match by USB
			// path, and higher types match through ArchiveLoader. Iterator.remove allows removal
			// while iterating.
			if(item.type()>StorageUris.FLAG_T16){
				StorageFile item2=(StorageFile)item;
				if((item2.type()==StorageUris.FLAG_U32&&UsbStorage.isUsbPath(encoded))||
					item2.type()>StorageUris.FLAG_U32&&ArchiveLoader.matchesSource(item2.type(),
					encoded,item2.getAbsolutePath()))
					iter.remove();
			}
		}
	}

	private void showInvalidZipMessage(){
		Toast.makeText(this,StringIds.invalidzip,Toast.LENGTH_SHORT).show();
	}

	private void showTempOptions(){
		new MessageDialog(this,getString(StringIds.tempopt2)
		,getString(StringIds.tempopt2_desc),getString(StringIds.execute),getString(StringIds.settings)){
			public void onNegative(){
				if(dismissed) BrowserUtils.showRecentFiles(MainActivity.this, null, null, false, 0);
			}
			public void onPositive(){
				new MessageDialog(MainActivity.this,MainActivity.this.getString(StringIds.tempopt2),
						MainActivity.this.getString(StringIds.forcedelete),MainActivity.this.getString(StringIds.deleteall2),
						MainActivity.this.getString(StringIds.noo)){
					public void onNegative(){
						if(dismissed){
							Dialog dialog=ProgressDialogs.showPleaseFresh(MainActivity.this);
							TextView desc=(TextView)dialog.findViewById(ViewIds.desc);
							View spacer=dialog.findViewById(ViewIds.spc);
							desc.setVisibility(View.VISIBLE);
							desc.setText("...");
							spacer.setVisibility(View.VISIBLE);
							// The two delete paths differ only in the last argument, 0 here and -1
							// below.
							BrowserUtils.showRecentFiles(MainActivity.this,desc,dialog,false,0);
						}
					}
					public void onPositive(){
						Dialog dialog=ProgressDialogs.showPleaseFresh(MainActivity.this);
						TextView desc=(TextView)dialog.findViewById(ViewIds.desc);
						View spacer=dialog.findViewById(ViewIds.spc);
						desc.setVisibility(View.VISIBLE);
						desc.setText("...");
						spacer.setVisibility(View.VISIBLE);
						BrowserUtils.showRecentFiles(MainActivity.this,desc,dialog,false,-1);
					}
				}.showDialog();
			}
		}.showDialog();
	}

	final void confirmRemoveStorage(final String uid, final boolean wasAppData){
		MessageDialog dialog=new MessageDialog(this,getString(wasAppData?StringIds.delotherapp:
		StringIds.delstorage3),getString(wasAppData?StringIds.delotherapp_desc:StringIds.delstorage3_desc).replace("{0}",uid),null,false,true){
			public void onPositive(){
				// With a null address, or for app data, nothing is deleted, but the storage list
				// below is still refreshed.
				final String address=ArchiveLoader.getSourceUrl(uid);
				saveSettings(MainActivity.this);
				if(!wasAppData&&address!=null){
					AppUtils.runInBackground(new Runnable(){
							public void run(){
								File cache;
								// The scheme prefix selects the remote file class used to find the
								// cache folder. An unknown scheme returns before anything is
								// deleted.
								if(address.startsWith("smb://"))
									cache=new SmbStorageFile(address,true).getCacheFile(MainActivity.this);
								else if(address.startsWith("ftp://"))
									cache=new my.onedrive.FtpRemoteFile(address,true).getCacheFile(MainActivity.this);
								else if(address.startsWith("ssh://"))
									cache=new my.onedrive.RemoteFile(address,true).getCacheFile(MainActivity.this);
								else if(address.startsWith("dbx://")||address.startsWith("db2://")||
									address.startsWith("db3://"))
									cache=new my.onedrive.DropboxFile(address,true).getCacheFile(MainActivity.this);
								else if(address.startsWith("gdrv://")||address.startsWith("gdr2://")
									||address.startsWith("gdr3://")){
										cache=new my.onedrive.DriveFile(address,true,MainActivity.this)
												.getCacheFile(MainActivity.this);
										// The address is split on RECORD_SEPARATOR and field 2 is
										// used, so the address must hold at least three fields.
										GoogleDriveHelper.signIn(MainActivity.this,address.split(StorageUris.RECORD_SEPARATOR)[2]);
								}
								else if(address.startsWith("odrv://"))
									cache=new VirtualEntry(address,true,MainActivity.this).getCacheFile(MainActivity.this);
								else if(address.startsWith("mso://")||address.startsWith("ms2://")||
									address.startsWith("ms3://")||address.startsWith("ms5://")||
									address.startsWith("ms6://")){
										cache=new my.onedrive.OneDriveFile(address,true,MainActivity.this).getCacheFile(MainActivity.this);
										my.onedrive.OneDriveAuth.removeCacheEntries(MainActivity.this,address.split(StorageUris.RECORD_SEPARATOR)[2]);
								}else if(address.startsWith("dav://")){
									cache=new my.onedrive.DavResource(address,true,MainActivity.this).getCacheFile(MainActivity.this);
									// Field 5 is used here, so dav addresses need at least six
									// fields.
									my.onedrive.DavUtils.forgetCertificate(address.split(StorageUris.RECORD_SEPARATOR)[5],MainActivity.this);
								}
								else
									return;
								BrowserUtils.deleteBook(MainActivity.this,address);
								CharSets.removeShortcutsWithPrefix(cache.getAbsolutePath());
								// Only the storage reload is posted to the UI thread. The
								// read-state and recent-list updates below run on this background
								// thread.
								MainActivity.this.runOnUiThread(() -> {
									FileActionListener current=browser;
									if(current!=null) current.reloadStorages();
								});
								RecentFiles.removeReadState(cache.getAbsolutePath(),true);
								FileOperationListener recent=recentFragment;
								if(recent!=null) recent.onListsChanged(null,null);
								//지운 저장소를 보고 있으면 홈으로 돌아감
								if(currentItem.type()>StorageUris.FLAG_T16
									&&ArchiveLoader.matchesSource(currentItem.type(),address,((StorageFile)currentItem).getAbsolutePath())){
									currentItem=new SafFile(homeDir);
									FileActionListener current=browser;
									if(current!=null) current.refresh(null);
								}
							}
					},MainActivity.this);
				}
				MainActivity.this.refreshShortcuts();
			}
		};
		dialog.showDialog();
	}

	private void openAsImage(File file,boolean resume){
		openFileInternal(file,null,false,resume,getFileType(file.getName()),1,false);
	}

	private void openInViewer(File file,StorageFile source,boolean resume){
		openFile(file,source,resume,null,0,false);
	}

	private void openFromIntent(File file,StorageFile source,Intent intent,boolean resume){
		// Opening as an image needs both a positive canOpenAsImage and the intent extra "viewer"
		// equal to "image". A missing extra falls through to the document viewer.
		if(ArchiveLoader.canOpenAsImage(file,source,source.size())&&"image".equals(intent.getStringExtra("viewer")))
			runOnUiThread(() -> openAsImage(file,resume));
		else
			runOnUiThread(() -> openInViewer(file,source,resume));
	}

	private void pickSearchFolder(){
		Intent intent=new Intent(this,SelectDirActivity.class);
		intent.putExtra("title",getString(StringIds.changefolder3));
		intent.putExtra("action","search");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent,52);
	}

	private void refreshCurrent(){
		showProtectionGuide();
	}

	private void reloadView(){
		showProtectionGuide();
	}

	private static void openSafFolder(SafFile2 folder){
		browser.openFolder(folder,true,false,true);
	}

	public static void openSetting(Activity activity,String className){
		Intent settings=new Intent(activity,PrefActivity.class);
		settings.putExtra("class",className);
		settings.putExtra("width",activity.getWindow().getDecorView().getWidth());
		settings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivity(settings);
	}

	private static void openWindowOrPath(String encoded){
		// The first page is selected before the folder or file is opened in it.
		viewPager.setCurrentItem(0);
		if(UsbStorage.isUsbPath(encoded)){
			SafFile2 folder=UsbStorage.findDocument(new File(encoded),false);
			browser.openFolder(folder,true,false,true);
		}
		else browser.navigateTo(new File(encoded),true,400);
	}

	private void animateToolbar(boolean toVisible){
		if(toVisible){
		    slideAnimation.setState(0);
		    headerView.startAnimation(slideAnimation);
		}
		else{
		    // On this branch the header is shown at full height at once, with no animation.
		    ViewGroup.LayoutParams lp=headerView.getLayoutParams();
		    lp.height=headerHeight;
		    headerView.setVisibility(View.VISIBLE);
		    headerView.setLayoutParams(lp);
		    //비트 8: 플로팅 메뉴 숨김
		    if((fabFlags&8)==0&&!isInMultiWindowMode())
		    	fabMenu.setVisibility(View.VISIBLE);
		    else fabMenu.setVisibility(View.GONE);
		}
		// expandMode ends as 1 on both branches.
		expandMode=1;
	}

	private static void refreshAdapter(){
        recentFragment.onListsChanged(null,null);
	}

	final void showSyncGuide(final boolean needHelp){
		String msg=getString(StringIds.syncguide)+"\n\n";
		
		CharSequence msg2=AppUtils.styleDescriptionRange(msg+getString(StringIds.currentvalue)+getString(StringIds.using2),msg.length(),
			AppUtils.getAccentColor());
         
		new MessageDialog(this,getString(StringIds.autosync),
			msg2,getString(StringIds.ook),false,true,needHelp,getString(StringIds.info),false){
			public void onNegative(){
				// Bit 0x8000000 of fontIndex is set only when help was asked for and
				// isDoNotShowAgain() returns false.
				if(needHelp&&!isDoNotShowAgain()){
					fontIndex|=0x8000000;
					MainActivity.saveSettings(MainActivity.this);
				}
				if(dismissed){
					Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("https://help.example/autosync"));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					MainActivity.this.startActivity(intent);
				}
			}
			public void onPositive(){
				if(needHelp&&!isDoNotShowAgain()){
					fontIndex|=0x8000000;
					MainActivity.saveSettings(MainActivity.this);
				}
			}
		}.showDialog();
	}

	/**
	 * Restores the settings from a backup file; null means that no backup was found.
	 */
	private void restoreFromFile(File file){
		if(file==null){
			Toast.makeText(this,StringIds.restore_fail2,Toast.LENGTH_SHORT).show();
			return;
		}
		runBackupTask(file,getString(StringIds.restore2),5);
	}

	private void showRestoreDialog(){
		List allBackups=BrowserUtils.findBackupFiles();
		if(allBackups==null) restoreFromFile(null);
		else{
			int allSize=allBackups.size();
			//최근 5개만 보여줌
			final List backups=(allSize > 5?allBackups.subList(allSize-5,allSize):allBackups);
			String[] backupNames=new String[backups.size()];
			for(int i=0;i < backups.size();++i){
				// The file name from index 13 onward is the version text, so names shorter than 13
				// characters would throw.
				String versionStr=((File)backups.get(i)).getName().substring(13);
				if(versionStr.equals(currentVersion))
					backupNames[i]=versionStr+" Version ("+getString(StringIds.currentsettings)+")";
				else
					backupNames[i]=versionStr+" Version";
			}
			ListDialog backupListDialog=new ListDialog(this,
				getString(StringIds.restore2),
				backupNames,-1)
			{
				// selectedPosition indexes the trimmed list, which matches backupNames one to one.
				public void onChosen(){
					MainActivity.this.runBackupTask((File)backups.get(selectedPosition),
						MainActivity.this.getString(StringIds.restore2),5);
				}
			};
			backupListDialog.show();
		}
	}

	/**
	 * The array is changed in place. Type 1 paths get their second field replaced by the entry
	 * hash; all others get "/0/0/-" appended.
	 */
	public static void appendSizeInfo(String[] bookmarkItem){
		if(getFileType(bookmarkItem[0])==1)
			bookmarkItem[1]=PageCache.computeEntryHash(new File(bookmarkItem[0]),bookmarkItem[1]);
		else
			bookmarkItem[1]+="/0/0/-";
	}

	/**
	 * Each part is written after a tab and a comma, and the leading tab is then dropped, so "a\tb"
	 * becomes ",a\t,b".
	 */
	private static String joinWithTabs(String line){
		String[] parts=line.split("\t");
		StringBuilder sb=new StringBuilder();
		for(String part:parts){
			sb.append("\t,");
			sb.append(part);
		}
		return sb.substring(1);
	}

	/**
	 * The v3 format is "v3:" + path, a tab, the hash of field 1, then fields 2 and up, each after
	 * a tab.
	 */
	private static String buildV3Entry(String[] bookmarkItem){
		StringBuilder sb=new StringBuilder("v3:"+bookmarkItem[0]+"\t"+PageCache.computeEntryHash(new File(bookmarkItem[0]),bookmarkItem[1]));
		for(int i=2;i<bookmarkItem.length;++i){
			sb.append('\t');
			sb.append(bookmarkItem[i]);
		}
		return sb.toString();
	}

	/**
	 * Archive extensions are checked first, so they return 4 even if another test would match. The
	 * other codes are 2 for text, 8 for pdf, 16 for epub, 64 for Kindle, 1 for image, 32 for
	 * office and 0 for unknown.
	 */
	public static int getFileType(String path){
        String fileName=AppUtils.getExtension(path);
        if(AppUtils.isArchiveExtension(fileName)) return 4;
        return(AppUtils.isPlainTextExtension(fileName)?2:
			("pdf".equals(fileName)?8:
		("epub".equals(fileName)?16:(AppUtils.isKindleExtension(fileName)?64:(AppUtils.isImageExtension(fileName)?1:
			(AppUtils.isOfficeExtension(fileName)?32:0))))));
	}

	/**
	 * This is the same layout as buildV3Entry, except that field 1 is kept unhashed with "/0/0/-"
	 * appended.
	 */
	private static String buildV3Unhashed(String[] bookmarkItem){
		StringBuilder sb=new StringBuilder("v3:"+bookmarkItem[0]+"\t"+bookmarkItem[1]+"/0/0/-");
		for(int i=2;i<bookmarkItem.length;++i){
			sb.append('\t');
			sb.append(bookmarkItem[i]);
		}
		return sb.toString();
	}

    /**
     * The height is the icon height minus the text size minus 4dp.
     */
    private int getThumbnailHeight(){
        Resources res=getResources();
        return res.getDimensionPixelSize(DimenResources.maru_storage_icon_h)
			-res.getDimensionPixelSize(DimenResources.maru_icon_text_size)-AppUtils.dpToPx(this,4.0F);
    }

	public static void checkPassword(final Activity activity,final PdfDocumentCache doc,final Runnable grantAct,final Runnable deniedAct,String errorString){
		new PasswordDialog(activity,activity.getString(StringIds.invalidimage5)
				,AppUtils.styleDescriptionRange(activity.getString(StringIds.password)+"\n\n- "+doc.getName(),0,0)
				,errorString){
			// A value of 17 from getWidth2() after setting the password counts as success. Any
			// other value reopens this dialog recursively with the invalid-password message, until
			// the user cancels.
			public void onPasswordEntered(final CharSequence password,boolean cache){
				doc.setPassword2(password.toString());
				if(doc.getWidth2()==17){
					// The cache value is the password, a tab, and the current time in
					// milliseconds. Unchecking the cache option drops any cached password for this
					// uri.
					if(cache) PasswordDialog.cachePassword(doc.getUri(),
							password+"\t"+System.currentTimeMillis());
					else PasswordDialog.removeCachedPassword(doc.getUri());
					grantAct.run();
				}
				else
					checkPassword(activity,doc,grantAct,deniedAct,activity.getString(StringIds.invalidpass));
			}
			public void onCancel(){
				if(deniedAct!=null) deniedAct.run();
			}
		}.applyDialogSize();
	}

	private ArrayList getRecentFolders(){
		List storageRoots=StorageHelper2.getUuidStorageRoots(this);
		ArrayList roots=new ArrayList<>();
		int i=0;
		// With no storage roots or no recent files, the result is an empty list.
		if(storageRoots.size() > 0&&lastFiles!=null){
			// Each entry's first tab field, with any v2/v3 prefix removed, is matched against the
			// storage roots. A root is added once, in order of first match.
			List lastEntries=a9.StringUtil.split(lastFiles,'\n',100);
			for(i=0;i < lastEntries.size();++i){
				String bm;
				String[] bm2=((String)lastEntries.get(i)).split("\t");
				bm=bm2[0];
				if(bm.startsWith("v2:")||bm.startsWith("v3:"))
					bm=bm.substring(3);
				Iterator iter=storageRoots.iterator();
				while(iter.hasNext()){
					File root=(File)iter.next();
					if(bm.startsWith(root.getAbsolutePath())&&!roots.contains(root))
						roots.add(root);
				}
			}
		}
		return roots;
	}

// Opening a file in the matching viewer, the password prompts for archives, finding the next file,
// resuming the last file and saving the recent-file history.

	final void openFileWithViewer(final File file, final app.storage.StorageFile sfile, final String history, final boolean forceLast, final boolean fromArchive, final int extraFlag, final boolean isBookmark, final TextView label, BitmapUtils pageSrc)
	{
		// The low byte of extraFlag is the open method and the top byte the broadcast mode; bits
		// 0x100 to 0x800 are separate flags. For example, 0x02000104 gives method 4, mode 2 and
		// sets 0x100.
		int openMethod = extraFlag&0xff;
		int broadcastMode = (extraFlag>>24)&0xff;
		
		if (openMethod == 4) {
			try {
				runOnUiThread(() -> keepScreenOn());
				
				if ((aniMode2 & 0xff) == 255) {
					if (pageSrc == null)
						pageSrc = new BitmapUtils(file, this, label, false, broadcastMode);
					
					// locked archives of types 1 to 3 need a password before they can be read
					if (pageSrc.getProtection() == 2) {
						switch (pageSrc.getArchiveType()) {
						case 1:
						case 2:
						case 3: {
							String pass = PasswordDialog.getCachedPassword(pageSrc.getUri());
							
							// With no cached password the viewer is not started here;
							// runWithPermission gets the same arguments, and this method returns
							// before the finally block releases the screen.
							if (pass == null) {
								ProgressDialogs.dismissProgress();
								final BitmapUtils src = pageSrc;
								
								runOnUiThread(() -> runWithPermission(src, file, sfile, history, forceLast, fromArchive, extraFlag, isBookmark, label));
								
								return;
							}
							
							pageSrc.unlock(pass, label);
						}
						}
					}
					
					copyTask = new SplitPageSource(pageSrc);
				}					
				else if ((extraFlag&0x200) != 0)
				{
					if (label != null)
						runOnUiThread(() -> showZipStreaming(label));
						
					ArchivePageSource src = new ArchivePageSource(file, sfile, this, openMethod, false, broadcastMode);
					
					// This path never prompts; it only applies a cached password if one exists.
					if (src.getWidth2() == 2) {
						String pass = PasswordDialog.getCachedPassword(Uri.fromFile(file));
						
						if (pass != null)
							src.setPassword(pass);
					}
						
					copyTask = src;
				} else {
				if (pageSrc == null)
					pageSrc = new BitmapUtils(file, this, label, false, broadcastMode);
				
				if (pageSrc.getProtection() == 2) {
					switch (pageSrc.getArchiveType()) {
					case 1:
					case 2:
					case 3: {
						String pass = PasswordDialog.getCachedPassword(pageSrc.getUri());
						
						if (pass == null) {
							ProgressDialogs.dismissProgress();
							final BitmapUtils src = pageSrc;
							
							runOnUiThread(() -> runWithPassword(src, file, sfile, history, forceLast, fromArchive, extraFlag, isBookmark, label));
							
							return;
						}
						
						pageSrc.unlock(pass, label);
					}
					}
				}
				
				copyTask = pageSrc;
				
				// The cast keeps only the low 8 bits of divisionMode as a signed byte, so 130
				// becomes -126 and anything read as negative never passes the greater-than-2 test
				// below.
				int pageSplitMode = (byte) divisionMode;
				
				// With flag 0x100, the first index parsed from history replaces the global split
				// mode.
				if ((extraFlag&0x100) != 0) {
					int fi[] = BrowserUtils.parseEntryIndices(history);
					
					if (fi.length > 0)
						pageSplitMode = fi[0];
				}
				
				// The page map is built now only for split modes above 2, and only when bit
				// 0x100000 of fontIndex is set.
				if (pageSplitMode > 2 && (fontIndex&0x100000) != 0) {
					if (label != null)
						runOnUiThread(() -> showSplitLevel(label));
					
					copyTask.getPageMap();
				}
				}
			} catch (ZipException e) {
				// A ZipException gets its own handling in ZipCheck instead of the generic no-file
				// message.
				runOnUiThread(new ZipCheck(this, sfile, file, fromArchive, history, forceLast, extraFlag, isBookmark));
				
				return;
			} catch (Exception e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ProgressDialogs.dismissProgress();
						
						Toast.makeText(MainActivity.this, getString(R.string.nofile), Toast.LENGTH_LONG).show();
					}
					
				});
				
				return;
			} finally {
				// This runs on every exit from the try, including the password and error returns,
				// so each keepScreenOn above is always matched by allowScreenOff.
				runOnUiThread(() -> clearKeepScreenOn());
			}
		} else if ((extraFlag&0x400) != 0 || (extraFlag&0x800) != 0 || openMethod == 1)
		{	
			// A local image (open method 1) gets its folder source here too: the viewer lists no
			// folder on the main thread and would hand the path straight back.
			try {
				copyTask = new BitmapUtils(file, this, label, isQueued(file.getParentFile()), broadcastMode);
			} catch (Exception e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ProgressDialogs.dismissProgress();
						
						Toast.makeText(MainActivity.this, getString(R.string.nofile), Toast.LENGTH_LONG).show();
					}
					
				});
				
				return;
			}
		}
		
		ProgressDialogs.dismissProgress();
		
		Intent intent;
		
		switch (aniMode2&0xff) {
		case 1:
		case 255:
			intent = new Intent(this, ImageRecycleViewActivity.class);
			break;
		case 2:
			intent = new Intent(this, ImageRecycleViewHorizontal.class);
			break;
		default:
			intent = new Intent(this, ImageViewActivity.class);
		}
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		intent.putExtra("file", file);
		// The history string goes under "history" when flag 0x100 is set, and under "start"
		// otherwise.
		intent.putExtra((extraFlag&0x100) != 0 ? "history" : "start", history);
		intent.putExtra("fromMain", true);
		intent.putExtra("width", anchorView.getWidth());
		
		// force-last is passed only for open method 1.
		if (forceLast && openMethod == 1)
			intent.putExtra("force-last", true);
		
		intent.putExtra("dcim", isQueued(file.getParentFile()));
		
		// landscape (0), reverse landscape (8) or a reversed-landscape device
		if (orientation == 0 || orientation == 8 ||
				(AppUtils.isCurrentlyLandscape(this)))
			intent.putExtra("landscape", true);
		
		intent.putExtra("next", fromArchive);
		intent.putExtra("autonext", selectedIndex);
		intent.putExtra("sort", broadcastMode);
		
		if (isBookmark)
			intent.putExtra("match-exact", true);
		
		// selectedIndex is consumed by one launch, then reset.
		selectedIndex = 0;
		
		// If starting the viewer throws NullPointerException, the app restarts with the same
		// intent, and the scroll position below is not saved.
		try {
			startActivityForResult(intent, 0);
		} catch (NullPointerException e) {
			restartApp(intent);
			
			return;
		}
		
		// The list scroll position is kept per storage item so it can be restored on return.
		dirPositions.put(currentItem, browser.getPosition());
		filesDirty = true;
	}

	public static void showPasswordDialog(final Activity context, final BitmapUtils listener, final Runnable run, final Runnable exit, String positive, final TextView label) {
		new PasswordDialog(context, context.getString(R.string.invalidimage5),
				AppUtils.styleDescriptionRange(
						BrowserUtils.isHeaderEncrypted2(listener.getArchiveInfo()) ? context.getString(R.string.password2)
								: (context.getString(R.string.password) + "\n\n- " + listener.getName()),
						0, 0),
				positive)
					{
			@Override
			public void onPasswordEntered(final CharSequence password, final boolean remember) {
				// An existing label shows the unlock progress. Otherwise a progress dialog is
				// shown, and its message view is passed on only when unlock reports progress or
				// the archive is type 3.
				final TextView fv;

				if (label != null)
					fv = label;
				else if (listener.needsProgress() || listener.getArchiveType() == 3)
					fv = BitmapUtils.getMessageView(ProgressDialogs.showPleaseFresh(context));
				else {
					ProgressDialogs.showPleaseFresh(context);
					
					fv = null;
				}

				// Unlocking runs in the background, so run is called from that background thread,
				// not the UI thread.
				AppUtils.runInBackground(new Runnable() {

					@Override
					public void run() {
						
						if (listener.unlock(password.toString(), fv)) {
							Uri uri = listener.getUri();
							
							if (remember) {
								// The cached value is the password, a tab, then the current time
								// in milliseconds.
								PasswordDialog.cachePassword(uri,
										password + "\t" + System.currentTimeMillis());
							} else
								PasswordDialog.removeCachedPassword(uri);
							
							run.run();
						} else {
							// A wrong password drops any cached entry and shows the dialog again
							// with the invalid-password text. This repeats until the password
							// unlocks or the user cancels.
							PasswordDialog.removeCachedPassword(listener.getUri());

							ProgressDialogs.dismissProgress();

							context.runOnUiThread(() -> showInvalidPassword(context, listener, run, exit, label));
						}
					}
					
				}, context);
			}
			
			@Override
			public void onCancel() {
				if (listener.needsProgress())
					ProgressDialogs.dismissProgress();
				
				if (exit != null)
					exit.run();
			}
			
			private void showInvalidPassword(Activity context, final BitmapUtils listener, final Runnable run,
					final Runnable exit, final TextView label) {
				showPasswordDialog(context, listener, run, exit, context.getString(R.string.invalidpass), label);
			}
			
		}.applyDialogSize();
	}

	final File findAdjacentFile(File file, String extension, String first, boolean progress, boolean archive)
	{
		if (archive) {
			app.storage.StorageFile sfile = ArchiveLoader.getStorageFile(this, file.getAbsolutePath(), false);
			
			if (sfile == null)
				return null;
			
			// For images, the first child of the parent folder is returned and first is ignored.
			if (AppUtils.isImageExtension(extension))
				sfile = ArchiveLoader.findFirstChild(sfile.getParent2(), null);
			else {
				ArrayList<app.storage.StorageFile> nodes = new ArrayList<>();
				
				// A nonzero low byte from listSiblings means the listing failed; the user gets a
				// toast and the result is null.
				if ((ArchiveLoader.listSiblings(sfile, nodes)&0xff) > 0) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(MainActivity.this, R.string.cannotconnect2,
									Toast.LENGTH_SHORT).show();
						}
						
					});
					
					return null;
				}
				
				sfile = ArchiveLoader.findNextSibling(nodes, sfile, extension);
			}
			
			if (sfile != null) {
				// The browser follows the found file's folder only while the first page is
				// showing.
				if (viewPager.getCurrentItem() == 0 && browser != null)
					browser.openFolder(sfile.getParent2(), true, false, progress);
				
				return sfile.getCacheFile(this);
			}
		} else
			return findNextFile(file, extension, first);
			
		return null;
	}

	private void resumeLastFile()
	{
		// Only the first history line is considered, and at most once per activity instance,
		// because of resumed.
		if ((actionFlags&0x2000000) != 0 && lastFiles != null && !resumed) {
			resumed = true;
			
			String line = a9.StringUtil.firstBefore(lastFiles, '\n');
			
			final File lastFile;
			final String viewer;
			int rn;
			
			if (line.startsWith("v2:") || line.startsWith("v3:")) {
				// Prefixed lines hold the path, a tab, then a position before any "/" and ":".
				// Unprefixed lines hold the path, a tab, then a position before ":".
				String[] hsPair = line.substring(3).split("\t");
				
				if (hsPair.length <= 1)
					return;
				
				lastFile = new File(hsPair[0]);
				
				String[] ti = hsPair[1].split("/");
				String[] rnn = ti[0].split(":");
				
				try {
					rn = Integer.parseInt(rnn[0]);
				} catch (Exception ee) {
					return;
				}
				
				viewer = "image";
			} else {
				String[] f = line.split("\t");
				
				if (f.length <= 1)
					return;
				
				lastFile = new File(f[0]);
				
				String[] ti = f[1].split(":");
				
				try {
					rn = Integer.parseInt(ti[0]);
				} catch (Exception ee) {
					return;
				}
				
				viewer = null;
			}
			
			// a negative position means the file was finished, so offer the next one
			if (rn < 0) {
				// Masking with ~0xffff00 clears bits 8 to 23, so the result is negative only when
				// bit 31 of nextAlgorithm is set. For example, 0x80000002 stays negative.
				if ((nextAlgorithm&~0xffff00) < 0)
					return;
				
				if (ArchiveLoader.isRemotePath(this, lastFile.getAbsolutePath())) {
					ProgressDialogs.showReadingNext(this);
					
					AppUtils.runInBackground(new Runnable() {
						final File file = lastFile;

						@Override
						public void run() {
							final File next = findAdjacentFile(file, AppUtils.getExtension(file.getName()), null, true, true);
				
							ProgressDialogs.dismissAll();
							
							// active is checked again because the activity may have stopped while
							// the search ran.
							if (next != null && active) {
								showQuestion(file, next, getString(R.string.nextopen2), false, viewer);
							}
						}
						
					}, null);
					
					return;
				}
				
				final File nextFile = findAdjacentFile(lastFile, AppUtils.getExtension(lastFile.getName()), null, true, false);

				if (nextFile == null || !active)
					return;
				
				showQuestion(lastFile, nextFile, getString(R.string.nextopen2), false, viewer);
			} else {
				showQuestion(lastFile, null, getString(R.string.lastopen), false, viewer);
			}
		}
	}

	static void promptPasswordForArchive(final Activity activity, final ArchivePageSource listener,
			String positive, Runnable callback)
	{
		new PasswordDialog(activity, activity.getString(R.string.invalidimage5),
				AppUtils.styleDescriptionRange(
						activity.getString(R.string.password) + "\n\n- " + listener.getName(),
						0, 0),
				positive)
					{
			@Override
			public void onPasswordEntered(final CharSequence password, boolean remember) {
				// The password is not checked here. It is cached even when not remembered, with -1
				// in place of the timestamp.
				if (remember)
					PasswordDialog.cachePassword(listener.getUri(), password + "\t" + System.currentTimeMillis());
				else
					PasswordDialog.cachePassword(listener.getUri(), password + "\t-1");
				
				callback.run();
			}
			
		}.applyDialogSize();
	}

	private File findSiblingFile(File file, FileFilter filter) {
		if (file == null)
			return null;
		
		File dir = file.getParentFile();
		
		if (dir == null)
			return null;
		
		final String fileName = file.getName();
		
		// In mode 2 the name must have at least two characters. The prefix is its first half, so
		// "chapter10" gives "chap".
		if ((nextAlgorithm&~0xffff00) == 2 && fileName.length() < 2)
			return null;
		
		final String prefix = fileName.substring(0, fileName.length() / 2);

		Integer n = null;
		
		try {
			n = Integer.parseInt(fileName);
		} catch (Exception ee) {
		}
		
		final Integer nn = n;
		
		File[] files = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				// Outside mode 2 only folders match, and names starting with "." match only when
				// bit 0x200000 of fileFilter is set.
				if ((nextAlgorithm&~0xffff00) != 2) {
					if (pathname.isDirectory())
						return (fileFilter&0x200000) != 0 || !pathname.getName().startsWith(".");
				} else {
					// folders with a similar name, or numbered folders after this one
					String filename = pathname.getName();
					
					// In mode 2 a folder matches if its name is under 4 characters, or shares the
					// prefix and differs in length by at most 2. Any entry whose numeric name is
					// above this one's number also matches.
					if (pathname.isDirectory() && (filename.length() < 4 || (filename.startsWith(prefix) && Math.abs(filename.length() - fileName.length()) < 3)))
						return true;
					
					if (nn != null) {
						try {
							if (Integer.parseInt(filename)-nn > 0)
								return true;
						} catch (Exception e) {
						}
						
					}
				}
				
				return false;
			}
			
		});
		
		if (files != null && files.length != 0) {
			ArrayList<File> _files = new ArrayList<>();
			
			for (File f : files)
				_files.add(f);

			// The current file is added when the filter left it out, so indexOf below finds its
			// position in the sorted order.
			if (!_files.contains(file))
				_files.add(file);

			// If the sort throws, the list keeps the directory's listing order.
			try {
				Collections.sort(_files, fileComparator);
			} catch (Exception e) {
			}

			// Only the folder right after the current one is searched. If it holds no matching
			// file the result is null, even when later folders would match.
			int index = _files.indexOf(file) + 1;

			if (index < _files.size() && index != 0) {
				File nextFolder = _files.get(index);

				files = nextFolder.listFiles(filter);
				
				if (files == null || files.length <= 0)
					return null;
				
				List<File> fs = Arrays.asList(files);
				
				try {
					Collections.sort(fs, fileComparator);
				} catch (Exception e) {
				}
				
				if (viewPager.getCurrentItem() == 0) {
					browser.focusItem(nextFolder);
				}
					
				return fs.get(0);
			}
		}
		
		return null;
	}

	private void openFromIntent(Intent intent, File runCmd, int mode) {
		ArchiveLoader.markOpened(runCmd, this);
		
		// With bit 31 of nextAlgorithm set, no next file is looked up; the display reloads only
		// when bit 0x40000 of fontIndex is set and 0x8000000 is clear.
		if ((nextAlgorithm&~0xffff00) < 0) {
			filesDirty = true;
			
			if ((0x8000000&fontIndex) == 0
					&& (0x40000&fontIndex) != 0)
				runOnUiThread(() -> reloadDisplay());
				
			return;
		}
		
		final String nextFileName = intent.getStringExtra("lastfile");
		// The "lastfile" extra names a file in the same folder as runCmd.
		final File currentFile = nextFileName != null ? new File(runCmd.getParentFile(), nextFileName) : runCmd;
		
		final String viewer = intent.getStringExtra("viewer");
		
		final int autoNext = intent.getIntExtra("autonext", 0);
		
		final boolean remote = ArchiveLoader.isRemotePath(this, currentFile.getAbsolutePath());
		
		if (remote)
			ProgressDialogs.showReadingNext(this);

		filesDirty = false;
		
		AppUtils.runInBackground(new OpenFileRunnable(this, runCmd, currentFile, viewer, remote, mode,
				autoNext), this);
	}

	public static void saveHistory(SharedPreferences settings, final Context context) {
		if (lastFiles != null) {
			StringBuilder saved = new StringBuilder();
			SharedPreferences.Editor editor = settings.edit();
			
			int limit = ImageViewActivity.getRecentFileLimit();
			int totalFiles = 0;
			
			final HashMap<String, ArrayList<String>> gallery = new HashMap<>();
			StringTokenizer st = new StringTokenizer(lastFiles, "\n");
			final String cacheDir = context.getCacheDir().getAbsolutePath();
			
			final ArrayList<File> removeCached = new ArrayList<>();
			
			while (st.hasMoreTokens()) {
				String line = st.nextToken();
				boolean v2 = line.startsWith("v2:");
				boolean v3 = line.startsWith("v3:");
				
				String hfields[] =  v2 || v3
						? line.substring(3).split("\t") : line.split("\t");
				
				File file = new File(hfields[0]);
				String name = file.getName();
				
				int type = getFileType(name);
				
				long fileSize = file.length();	
				
				// a missing file loses its bookmarks, read state and cached password
				if (fileSize <= 0 && !hfields[0].startsWith(cacheDir) && !ArchiveDocument.isKnownPath(context, hfields[0])) {
					editor.remove("bm-img-" + hfields[0]);
					editor.remove("bm-txt-" + hfields[0]);
					
					RecentFiles.removeReadState(hfields[0], true);
					
					PasswordDialog.removeCachedPassword(Uri.fromFile(new File(hfields[0])));
					
					removeCached.add(new File(hfields[0]));
					
					String unmountedName = BrowserUtils.getUnmountedVolumeName(hfields[0]);

					// Missing entries on an unmounted volume are grouped by volume name for the
					// bookmarks file instead of being dropped. v3 lines lose their first 21
					// characters and others their first 18, with "(i)" or "(t)" put in front.
					if (unmountedName != null) {
						ArrayList<String> v = gallery.get(unmountedName);

						if (v == null) {
							v = new ArrayList<>();

							gallery.put(unmountedName, v);
						}

							if (v2) {
								if (type == 1)
									line = buildV3Entry(hfields);
								else
									line = buildV3Unhashed(hfields);
							}
						
						v.add((line.startsWith("v3:") ? "(i)" : "(t)")+line.substring(line.startsWith("v3:") ? 21 : 18));
					}
				} else {
					if (v2) {
						if (type == 1)
							line = buildV3Entry(hfields);
						else
							line = buildV3Unhashed(hfields);
					}
					
					// Entries past the limit are dropped from history but still counted, and their
					// bookmarks are still moved.
					if (totalFiles < limit)
					{
						saved.append('\n');
						saved.append(line);
					}
						
					// move bookmarks keyed by file name to keys by full path
					String bmdv3r = settings.getString("bookmark4-" + name, null);
					
					if (bmdv3r != null) {
						editor.putString("bm-img-" + hfields[0], joinWithTabs(bmdv3r));
					} else {
						String bmline = settings.getString("bookmark-" + name, null);

						if (bmline != null) {
							editor.putString("bm-txt-" + hfields[0], joinWithTabs(bmline));
						}
					}
					
					totalFiles++;
				}

				editor.remove("bookmark4-"+name);

				editor.remove("bookmark-"+name);
			}

			// Each kept line was appended after a newline, so the first character is dropped. An
			// empty result stores null.
			lastFiles = saved.length() > 0 ? saved.substring(1) : null;
				
			// Settings go into the same editor so they are applied together with the history.
			writeSettings(editor);
			
			editor.apply();
			
			// Cached files are deleted in the background only after the editor has been applied.
			if (gallery.size() > 0 || removeCached.size() > 0)
				AppUtils.runInBackground(new Runnable() {
					
					@Override
					public void run() {
						BrowserUtils.writeBookmarksFile(gallery);
						
						for (File cache0 : removeCached) {
							AppUtils.deleteCachedFile(cache0, context);
							ArchiveDocument.deleteFileData(cache0, context);
						}
						
					}
					
				}, null);
		}
	}

	public static String findHistoryEntry(String history, int[] version) {
		if (lastFiles != null) {
			StringTokenizer st = new StringTokenizer(lastFiles, "\n");
			
			while (st.hasMoreTokens()) {
				String line = st.nextToken();
				String hs[] = line.split("\t");
				
				// Prefixed entries are compared without their three-character prefix and report
				// version 1; plain entries report version 2. The first match wins.
				if ((hs[0].startsWith("v2:") || hs[0].startsWith("v3:")) && history.equals(hs[0].substring(3))) {
					if (version != null)
						version[0] = 1;
					
					return line;
				}
				
				if (history.equals(hs[0])) {
					if (version != null)
						version[0] = 2;
					
					return line;
				}
			}
			
		}
		
		return null;
	}

    /**
     * Returns false only when the location does not exist. True means the open was queued on a
     * background thread, not that it succeeded.
     */
    public static boolean openEntry(final Location name) {
        boolean isFile = false;
        if (name.type() == StorageUris.FILE) {
            isFile = true;
        }
        // Local files are checked with File.exists and every other location with
        // StorageFile.exists.
        if (!(isFile && ((File) name).exists()) && (isFile || !((StorageFile) name).exists())) {
            return false;
        }
        final boolean isLocalFile = isFile;
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (isLocalFile) {
                    browser.navigateTo((File) name, false, 400);
                } else {
                    StorageFile storageFile = (StorageFile) name;
                    // Non-file storage is opened only for types above FILE_MAX. Other types are
                    // accepted but do nothing here.
                    if (storageFile.type() > StorageUris.FILE_MAX) browser.openFolder(storageFile, false, false, true);
                }
            }
        }, null);
        return true;
    }

    /**
     * Goes up one level, or shows the slide menu when dir is already a storage root. The root is
     * the first entry of NdriveLauncher.files that prefixes the path, else external storage.
     * Example: root "/storage/emulated/0" and dir "/storage/emulated/0/Download" opens the root.
     */
    private void openStorageFolder(File dir) {
        String name = Environment.getExternalStorageDirectory().getAbsolutePath();
        final String path = dir.getAbsolutePath();
        String newTitle = name;
        if (NdriveLauncher.files != null && NdriveLauncher.files.size() > 0) {
            for (File f : (List<File>) NdriveLauncher.files) {
                if (!path.startsWith(f.getAbsolutePath())) continue;
                newTitle = f.getAbsolutePath();
                break;
            }
        }
        if (path.length() > newTitle.length()) {
            AppUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    browser.navigateTo(new File(path).getParentFile(), false, 400);
                }
            }, this);
        } else {
            showSlideMenu();
        }
    }

    void runMoveTask(File names, File archiveFile) {
        AppUtils.runInBackground(() -> openProtectedFile(names, archiveFile), this);
    }

    public void showProgress(String title, boolean result, int max) {
        AppUtils.showWaitingDialog(this, new AutosyncShowListener(this, title, max, result));
    }

    void addAppShortcut(AppInfo info) {
        Bitmap bm = ArchiveLoader.loadAppIcon(this, info.pkg, getThumbnailHeight());
        // A false return means the shortcut already exists, and the icon is not stored.
        if (ArchiveLoader.addShortcut(info.name, "app://" + info.pkg)) {
            appTargets.put(info.pkg, bm);
            refreshShortcuts();
            Toast.makeText(this, getString(StringIds.addotherapp2).replace("{0}", info.name), Toast.LENGTH_SHORT).show();
            showProtectionGuide();
        } else {
            new MessageDialog(this, getString(StringIds.warning), getString(StringIds.alreadyadded).replace("{0}", info.name), false, false).showDialog();
        }
    }

    /**
     * Shows at most one dialog per call. Until bit 0x800000 is set, the guide is shown. After
     * that, FTP locations and WebDAV locations that are not secure get a warning.
     */
    void showProtectionGuide() {
        MessageDialog msg = null;
        if ((stateFlags & 0x800000) == 0) {
            msg = new MessageDialog(this, getString(StringIds.guide), getString(StringIds.moveguide), null, false, false, true, null, false) {
                @Override
                public void onPositive() {
                    // The bit is set, and saved, only when the dialog reports isDoNotShowAgain()
                    // as false.
                    if (!isDoNotShowAgain()) {
                        stateFlags |= 0x800000;
                        saveSettings(MainActivity.this);
                    }
                }
            };
        } else if (currentItem.type() == StorageUris.FTP) {
            msg = new MessageDialog(this, getString(StringIds.unprotected), AppUtils.styleHashText(getString(StringIds.unprotected2).replace("{0}", "FTP").replace("{1}", "SFTP")), false, false);
        } else if (currentItem.type() == StorageUris.WEBDAV) {  
            if (((DavResource) currentItem).isSecure());
            else msg = new MessageDialog(this, getString(StringIds.unprotected), AppUtils.styleHashText(getString(StringIds.unprotected2).replace("{0}", "WebDAV with http").replace("{1}", "WebDAV with https")), false, false);
        }
        if (msg != null) {
            msg.showDialog();
        }

    }

    void checkConnectivity() {
        // readStatesLoaded holds the last load result. The load is retried while it is false, or while
        // lastFiles is set and the cache is still empty.
        if (readStatesLoaded == false || lastFiles != null && RecentFiles.getReadStateCount() == 0) {
            readStatesLoaded = RecentFiles.loadReadStates(this);
        }
    }

    /**
     * Rebuilds the shortcut row from remoteInfo, which holds one "name\tlocation" entry per line.
     */
    public void refreshShortcuts() {
        // Walks backwards so removing a child does not shift children not yet visited. dialogView
        // is always kept.
        for (int i = shortcutContainer.getChildCount() - 1; i >= 0; i--) {
            View child = shortcutContainer.getChildAt(i);
            if (child != dialogView) {
                shortcutContainer.removeView(child);
            }
        }
        String imported = remoteInfo;
        if (imported != null) {
            Resources res = getResources();
            int w = res.getDimensionPixelSize(DimenResources.maru_storage_icon_w);
            int h = res.getDimensionPixelSize(DimenResources.maru_storage_icon_h);
            float size = res.getDimensionPixelSize(DimenResources.maru_icon_text_size);
            String[] strItem = imported.split("\n");
            ArrayList<String> removeItem = new ArrayList<>();
            ArrayList<String> removeName = new ArrayList<>();
            for (int i = 0; i < strItem.length; i++) {
                String[] info = strItem[i].split("\t");
                // Lines with fewer than two fields are skipped and count as neither added nor
                // failed.
                if (info.length >= 2) {
                    Location location = ArchiveLoader.parseLocation(info[1], this);
                    boolean ok = addFileButton(location, info[0], res, w, h, size, i, strItem.length);
                    if (ok) {
                        removeItem.add(strItem[i]);
                    } else {
                        removeName.add(info[0]);
                    }
                }
            }
            // remoteInfo is rewritten and saved only when some entry failed. It then keeps only
            // the entries that were added, so skipped lines are dropped as well. Example:
            // "A\t/x\nB\t/y" with B failing becomes "A\t/x". It becomes null when none were added.
            if (removeName.size() > 0) {
                final StringBuilder sb = new StringBuilder();
                if (removeItem.size() > 0) {
                    for (String item : removeItem) {
                        sb.append('\n');
                        sb.append(item);
                    }
                    // substring(1) drops the leading '\n' added before the first item.
                    remoteInfo = sb.substring(1);
                } else {
                    remoteInfo = null;
                }
                saveSettings(this);
                sb.setLength(0);
                for (String name : removeName) {
                    sb.append('\n');
                    sb.append(name);
                }
                new MessageDialog(this, getString(StringIds.warning), AppUtils.toStyledText(getString(StringIds.shortcutnotadd) + "\n\n" + sb.substring(1)), getString(StringIds.ook), getString(StringIds.info)) {
                    @Override
                    public void onNegative() {
                        // The help page opens only when the dialog reports dismissed.
                        if (dismissed) {
                            BrowserUtils.openUrl(MainActivity.this, "https://blog.example/shortcut-help");
                        }
                    }
                }.showDialog();
            }
        }
    }

    /**
     * Safe to call again: the earlier receiver is unregistered first, so only one receiver is
     * live.
     */
    void registerNetworkReceiver() {
        BroadcastReceiver oldReceiver = networkReceiver;
        if (oldReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is no longer registered, which is
                // expected here.
                unregisterReceiver(oldReceiver);
            } catch (Exception e) {
                // not registered any more
            }
        }
        connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        // Reads the current state once, because the receiver only reports later changes.
        updateNetworkState(false);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    updateNetworkState(true);
                }
            }
        };
        networkReceiver = receiver;
        // From API 34 a runtime receiver takes an export flag. NOT_EXPORTED keeps other apps from
        // sending to it.
        if (Build.VERSION.SDK_INT > 33) {
            registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    /**
     * The activity finishes at once and the launcher intent starts 300 ms later. main is kept in
     * the static pendingIntent so it outlives this instance, and it also decides whether
     * "force-launch" is added.
     */
    void restartApp(final Intent main) {
        pendingIntent = main;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent it = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage("my.dorvitra");

                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (main != null) it.putExtra("force-launch", true);
                startActivity(it);
            }
        }, 300);

        finish();
    }

    void runBackupTask(File dest, String appPos, int pos) {
        AppUtils.showWaitingDialog(this, new BackgroundTaskListener(this, dest, pos, appPos));
    }

    /**
     * A null warn means the backup could not be read and offers a retry. iStore[1] is the backup
     * format version and iStore[0] is shown as "AOS". restoreKind picks what is restored: 0 to 4, and any
     * other value means everything.
     */
    void showRestoreDialog(String name, final File f, String warn, final int[] iStore, final int restoreKind) {
        final boolean backupOnNDrive = f.getName().equals(ActivityTracker.backupFileName);
        if (warn == null) {
            warn = getString(StringIds.restore_fail);
            if (!backupOnNDrive) {
                warn += " " + getString(StringIds.tokeninvalid2);
            }
            MessageDialog msg = new MessageDialog(this, getString(backupOnNDrive ? StringIds.restore : StringIds.remoterestore), warn, getString(StringIds.retry)) {
                @Override
                public void onPositive() {
                    showBackupMenu();
                }
            };
            msg.showDialog();

        } else if (backupVersion < iStore[1]) {
            MessageDialog msg = new MessageDialog(this, getString(backupOnNDrive ? StringIds.restore : StringIds.remoterestore), getString(StringIds.restore_fail4)
                    .replace("{0}", String.valueOf(iStore[1])).replace("{1}", String.valueOf(backupVersion)), getString(StringIds.ook), false, false);
            msg.showDialog();
        } else {
            String type = getString(restoreKind == 0 ? StringIds.restore_settings : restoreKind == 1 ? StringIds.restore_history
                    : restoreKind == 2 ? StringIds.restore_history2 : restoreKind == 3 ? StringIds.restore_history3 : restoreKind == 4 ? StringIds.restore_history4 : StringIds.restore_all);
            MessageDialog msg = new ActionDialog(this, this, name, AppUtils.toStyledText(getString(StringIds.restorestart) + "\n\n" +

                    getString(StringIds.backtype) + ": " + type + "\n" + getString(StringIds.backuver) + ": " + iStore[1] + ".0\n" + "AOS: " + iStore[0] +
                    "\n" + warn), getString(StringIds.execute), false, false, true, null, false, (themeFlags & 0xff00)
                    , f, restoreKind, backupOnNDrive, iStore, name);
            msg.setMessage(getString(StringIds.restoresdcard), false);
            msg.showDialog();
        }
    }

    /**
     * Returns a directory to show. That is the input when readable, otherwise a fallback, or null
     * for a USB path with no matching document. Toasts go through runOnUiThread so this can run
     * off the main thread.
     */
    File resolveReadableDir(File files) {
        if (files != null && files.canRead());
        else if (files != null) {
            final String itemPath = files.getAbsolutePath();
            // An unreadable directory is kept when it prefixes the external storage path, such as
            // the storage root itself.
            if (files.isDirectory() && Environment.getExternalStorageDirectory().getAbsolutePath().indexOf(itemPath) == 0);
            else if (UsbStorage.isUsbPath(itemPath)) {
                if (UsbStorage.findDocument(files, false) == null) {
                    files = null;
                }
            } else {
                final String itemName = files.getName();
                files = files.getParentFile();
                // The parent is used only when it is readable and dirty is false. Otherwise the
                // home directory is used.
                if (files != null && files.canRead() && !dirty) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(StringIds.notexist).replace("{0}", itemName), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(StringIds.moveinitial).replace("{0}", itemName), Toast.LENGTH_LONG).show();
                        }
                    });
                    files = homeDir;
                }
            }
        } else {
            final String itemName = "?";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, getString(StringIds.moveinitial).replace("{0}", itemName), Toast.LENGTH_LONG).show();
                }
            });
            files = homeDir;
        }
        return files;
    }

    /**
     * pos is passed through to the copy or move steps. Tab 0 uses the browser selection, a map of
     * Integer to File, and tab 2 uses the search results.
     */
    void runPasteAction(final int pos) {
        if (hasFilesTab && viewPager.getCurrentItem() == 0) {
            final HashMap map = browser.getSelection();
            if (map.size() > 0) {
                // A remote destination goes through the move confirmation with every selected
                // entry resolved.
                if (currentItem.type() > StorageUris.FILE_MAX) {
                    List ls = new ArrayList();
                    List lss = new ArrayList();
                    for (Map.Entry en : (Set<Map.Entry>) map.entrySet()) {
                        File k = (File) en.getValue();
                        ls.add((Integer) en.getKey());
                        lss.add(ArchiveLoader.getStorageFile(this, k.getAbsolutePath(), k.isDirectory()));
                    }
                    CharSets.showMoveConfirm(ls, lss, this, pos, null);
                } else {
                    // Below API 30, writing to external storage first needs a write permission
                    // check. That check uses the first selected file.
                    if (Build.VERSION.SDK_INT < 30 && StorageHelper2.isOnExternalStorage(((File) currentItem).getAbsolutePath())) {
                        File firstFile = (File) ((Map.Entry) map.entrySet().iterator().next()).getValue();
                        Map.Entry firstItem = (Map.Entry) map.entrySet().iterator().next();
                        StorageHelper2.checkWritePermission(firstFile, this, pos, new ImportCallback(this, map, pos, firstItem));
                    } else {
                        transferIndexed(false, map, pos);
                    }
                }
            }
        } else if (hasSearchTab && viewPager.getCurrentItem() == 2) {
            List tasks = searchFragment.getSelectableFiles();
            if (tasks.size() > 0) {
                moveFiles(tasks, pos);
            }
        }
    }

    /**
     * Tab index 0 is the browser, 1 is recent and 2 is search. Only the current tab's selection is
     * reset.
     */
    void clearClipboardState() {
        hasFilesTab = false;
        cutMode = false;
        hasSearchTab = false;
        if (viewPager.getCurrentItem() == 0) {
            if (browser != null) {
                browser.clearSelection();
            }
        } else if (viewPager.getCurrentItem() == 1) {
            if (recentFragment != null) {
                recentFragment.leaveSelectionMode();
            }
        } else if (viewPager.getCurrentItem() == 2) {
            if (searchFragment != null) {
                searchFragment.resetToolbar();
            }
        }
    }

    void savePreferences() {
        // Skipped entirely while busy.
        if (busy) return;

        try {
            SharedPreferences ui = getSharedPreferences("guelga-pref", MODE_PRIVATE);
            SharedPreferences.Editor editor = ui.edit();
            writeSettings(editor);
            if (currentItem != null) {
                // The equality checks on FTP, REMOTE and SMB come before the bit tests. Any type
                // that matches none of them is treated as a local File.
                editor.putString("mydir", currentItem.type() == StorageUris.FTP ? ((FtpRemoteFile) currentItem).getAbsolutePath() :
                        currentItem.type() == StorageUris.REMOTE ? ((RemoteFile) currentItem).getAbsolutePath() :
                                currentItem.type() == StorageUris.SMB ? ((SmbStorageFile) currentItem).getAbsolutePath() :
                                        (currentItem.type() & StorageUris.DROPBOX) != 0 ? ((DropboxFile) currentItem).getAbsolutePath() :
                                                (currentItem.type() & StorageUris.GDRIVE) != 0 ? ((DriveFile) currentItem).getAbsolutePath() :
                                                        (currentItem.type() & StorageUris.VIRTUAL) != 0 ? ((VirtualEntry) currentItem).getAbsolutePath() :
                                                                (currentItem.type() & StorageUris.ONEDRIVE) != 0 ? ((OneDriveFile) currentItem).getAbsolutePath() :
                                                                        (currentItem.type() & StorageUris.WEBDAV) != 0 ? ((DavResource) currentItem).getAbsolutePath() :
                                                                                (currentItem.type() & StorageUris.SAF) != 0 ? ((SafFile2) currentItem).getAbsolutePath() : ((File) currentItem).getAbsolutePath());
            }
            if (browser != null) {
                editor.putString("mydir-pos", browser.getPosition());
            }
            editor.apply();
            // preferencesSaved is set only after a successful apply.
            preferencesSaved = true;
        } catch (Exception e) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
        }
    }

    /**
     * Returns the list held before this call, so a refresh or first load returns the old value,
     * which may be null. The new list is in NdriveLauncher.files.
     */
    List loadShortcutList(boolean clear) {
        List files = NdriveLauncher.files;
        if (files == null || clear == true) {
            NdriveLauncher.files = StorageHelper2.getStorageRoots(this);
        }
        if (dialogView != null) {
            dialogView.setVisibility(NdriveLauncher.files.size() > 0 ? View.VISIBLE : View.GONE);
        }
        return files;
    }

    boolean showHelpScreen() {
        // The flag is set and saved even when no help screen opens. The return value tells whether
        // it opened, which happens only in portrait.
        stateFlags |= 0x2000000;
        saveSettings(this);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("w", anchorView.getWidth());
            intent.putExtra("h", anchorView.getHeight());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("width", anchorView.getWidth());
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Offers the installed apps, the downloaded ones (downloaded) or the system ones, to add one
     * to the storage row through addAppShortcut.
     */
    void pickOtherApp(boolean downloaded) {
        PackageManager pm = getPackageManager();
        List apps = new ArrayList();
        for (android.content.pm.ApplicationInfo info : pm.getInstalledApplications(0)) {
            boolean system = (info.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
            if (system == downloaded || pm.getLaunchIntentForPackage(info.packageName) == null) continue;
            apps.add(new AppInfo(String.valueOf(pm.getApplicationLabel(info)), info.packageName, pm.getApplicationIcon(info)));
        }
        new AppChooser(this, apps).show();
    }

    /**
     * Keeps the floating menu above the ad box after the layout changed.
     */
    void positionFab() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) fabMenu.getLayoutParams();
        lp.bottomMargin = (adBox != null && adBox.getVisibility() == View.VISIBLE ? adBox.getHeight() : 0)
                + AppUtils.dpToPx(this, 16);
        fabMenu.setLayoutParams(lp);
    }

    /**
     * The entry of files that is a folder above f, or null. Such a file goes with its folder and
     * is not moved on its own.
     */
    private File findStorageRoot(List files, File f) {
        String path = f.getAbsolutePath();
        for (File root : (List<File>) files) {
            if (root != f && path.startsWith(root.getAbsolutePath() + File.separator)) return root;
        }
        return null;
    }

    /**
     * Any file name that appears more than once stops the whole move or copy, and a dialog lists
     * those names.
     */
    void moveFiles(List files, int pos) {
        HashMap map = new HashMap();
        ArrayList localItems = new ArrayList();
        ArrayList archiveItems = new ArrayList();
        int same = 0;
        // A file with a storage root from findStorageRoot is an archive item. All other files are
        // local.
        for (File s : (List<File>) files) {
            File parent = findStorageRoot(files, s);
            if (parent == null) localItems.add(s);
            else archiveItems.add(s);
        }
        ArrayList internalFiles = new ArrayList();
        ArrayList externalFiles = new ArrayList();
        for (File item : (ArrayList<File>) localItems) {
            String nextName = item.getName();
            ArrayList<File> group = (ArrayList<File>) map.get(nextName);
            if (group == null) {
                group = new ArrayList();
                map.put(nextName, group);
            }
            group.add(item);
            // Files inside a mounted path need the write permission check before the task starts.
            if (StorageHelper2.isInsideMountedPath(item)) {
                externalFiles.add(item);
            } else {
                internalFiles.add(item);
            }
        }
        StringBuilder ls = new StringBuilder();
        int nSame = 0;
        for (Map.Entry en : (Set<Map.Entry>) map.entrySet()) {
            ArrayList<File> group = (ArrayList<File>) en.getValue();
            if (group.size() > 1) {
                ls.append("\n- ");
                ls.append((String) en.getKey());
                ls.append(" (");
                ls.append(getString(StringIds.dup).replace("{0}", String.valueOf(group.size())));
                ls.append(')');
                same++;
                // Every duplicate name is listed. nSame only decides whether "..." is appended,
                // which happens when more than five names repeat.
                if (same < 6) nSame++;
            }
        }
        if (same > 0) {
            String alert = getString(StringIds.sameexist7) + "\n\n" + ls.substring(1);
            if (nSame != same) alert += "\n...";
            MessageDialog msg = new MessageDialog(this, getString(pos == 3 ? StringIds.movefile6 : StringIds.movefile4), AppUtils.toStyledText(alert), false, false);
            msg.showDialog();
            return;
        }
        if (externalFiles.size() > 0) {
            File firstItem = (File) externalFiles.get(0);
            StorageHelper2.checkWritePermission(firstItem, this, pos, new ListCallback(this, internalFiles, externalFiles, archiveItems, pos, firstItem));
        } else {
            transferFiles(internalFiles, externalFiles, archiveItems, pos);
        }
    }

    void showBackupMenu() {
        String labels[] = {getString(StringIds.backup), getString(StringIds.restore), getString(StringIds.remotebackup), getString(StringIds.remoterestore),
                getString(StringIds.autosync)};
        new BackupChoice(this, this, getString(StringIds.managebackup), labels, -1, labels).show();
    }

    void showTempOptions(final boolean restart) {
        // Bits 0x4000000 and 0x8000000 are exclusive. Option 0 or 1 sets one of them and option 2
        // sets neither.
        int currentSelect = (actionFlags & 0x4000000) != 0 ? 0 : (actionFlags & 0x8000000) != 0 ? 1 : 2;
        new ListDialog(this, getString(StringIds.tempopt), getResources().getStringArray(ResourceIds.filecache), currentSelect) {
            @Override
            public void onChosen() {
                // Both bits are cleared first so that choosing option 2 leaves neither set.
                actionFlags &= ~0x4000000;
                actionFlags &= ~0x8000000;
                if (selectedPosition == 0) actionFlags |= 0x4000000;
                else if (selectedPosition == 1) actionFlags |= 0x8000000;
                saveSettings(MainActivity.this);
                if (restart) showSlideMenu();
            }
        }.show();
    }

    void openAddWebDav(String url) {
        Intent intent = new Intent(this, AddWebDavActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("name", url);
        // The result comes back under request code 28.
        startActivityForResult(intent, 28);
    }

    void showAddMenu() {
        final String addOther = getString(StringIds.addotherapp);
        Resources resources = getResources();
        Bitmap[] icons = {ArchiveLoader.ftpIcon(resources), ArchiveLoader.sftpIcon(resources), ArchiveLoader.smbIcon(resources), ArchiveLoader.davIcon(resources), ArchiveLoader.dropboxIcon(resources),
                ArchiveLoader.gdriveIcon(resources), ArchiveLoader.oneDriveIcon(resources), ArchiveLoader.appIcon(resources)};
        String[] names = {getString(StringIds.addftp), getString(StringIds.addsftp), getString(StringIds.addsmb), getString(StringIds.adddav),
                getString(StringIds.adddrop), getString(StringIds.addgdr), getString(StringIds.addoned), getString(StringIds.addapp)};
        new ListDialog(this, addOther, names, icons) {
            @Override
            public void onChosen() {
                // The order must match the icons and names arrays. Any index past 6 adds another
                // app.
                if (selectedPosition == 0) addFtp(null);
                else if (selectedPosition == 1) addSftp(null);
                else if (selectedPosition == 2) addSmb(null);
                else if (selectedPosition == 3) addDav(null);
                else if (selectedPosition == 4) addDrop(null);
                else if (selectedPosition == 5) addGDrive(null);
                else if (selectedPosition == 6) addOneDrive(null);
                else addOther(null);
            }
        }.show();
    }

    void startAddDropActivity(String name) {
        // Adding an account is refused in multi-window mode.
        if (isInMultiWindowMode()) {
            Toast.makeText(this, StringIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, AddDropActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP with FLAG_ACTIVITY_NO_ANIMATION.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("name", name);
        // Request code 22 tells this result apart from the other screens in onActivityResult.
        startActivityForResult(intent, 22);
    }

    void startAddFtpActivity(String name) {
        if (isInMultiWindowMode()) {
            Toast.makeText(this, StringIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, AddFtpActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("name", name);
        startActivityForResult(intent, 20);
    }

    void checkInitialSetup() {
        int i = stateFlags;
        // Bit 0x1000000 is saved before setup opens, so the setup screen is shown only once. After
        // that, help is shown while bit 0x2000000 is clear.
        if ((i & 0x1000000) == 0) {
            stateFlags = i | 0x1000000;
            saveSettings(this);
            openInitSettings();
        } else if ((i & 0x2000000) == 0) {
            showHelpScreen();
        }
    }

    void startAddGDriveActivity(String name) {
        if (isInMultiWindowMode()) {
            Toast.makeText(this, StringIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, AddGDriveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("name", name);
        startActivityForResult(intent, 24);
    }

    void openHelp() {
        int i = viewPager.getCurrentItem();
        String url;
        if (i != 1) {
            if (i != 2) {
                url = "https://help.example/guide/221807464748";
            } else {
                url = "https://help.example/guide/221059259664";
            }
        } else {
            url = "https://help.example/guide/221059251943";
        }
        // Portrait opens help inside the app. Other orientations hand the link to an outside
        // viewer.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("help", 0);
            intent.putExtra("url", url);
            // Adds FLAG_ACTIVITY_NO_HISTORY to clear-top and no-animation, so the help screen is
            // not kept in the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            return;
        }
        BrowserUtils.openUrl(this, url);
    }

    void startAddMSOnedrive(String name, StorageFile storageFile) {
        if (isInMultiWindowMode()) {
            Toast.makeText(this, StringIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent;
        int type = storageFile.type();
        boolean groupOrSite = true;
        // Group and site accounts share AddMSOnedriveGroup. A cached account gets a re-sign-in
        // prompt instead of a new add.
        if ((type & StorageUris.TYPE_ONEDRIVE_GROUP) == 0 && (storageFile.type() & StorageUris.TYPE_ONEDRIVE_SITE) == 0) {
            groupOrSite = false;
        }
        if (groupOrSite && OneDriveAuth.isAccountCached(storageFile.getAbsolutePath())) {
            OneDriveAuth.showReauthPrompt(this, storageFile.getAbsolutePath(), null, storageFile.type());
            return;
        }
        if (groupOrSite) {
            intent = new Intent(this, AddMSOnedriveGroup.class);
        } else {
            intent = new Intent(this, AddMSOnedriveActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("name", name);
        startActivityForResult(intent, 27);
    }

    void openRemoteFolder(String path) {
        OneDriveAuth.showReauthPrompt(this, ArchiveLoader.getRemotePath(path), null, StorageUris.TYPE_ONEDRIVE);
    }

    void startAddSftpActivity(String name) {
        if (isInMultiWindowMode()) {
            Toast.makeText(this, StringIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, AddSftpActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("name", name);
        startActivityForResult(intent, 25);
    }

    void openInitSettings() {
        Intent intent = new Intent(this, InitSettings.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 30);
    }

    void startAddSmbActivity(String name) {
        if (isInMultiWindowMode()) {
            Toast.makeText(this, StringIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, AddSmbActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("name", name);
        startActivityForResult(intent, 21);
    }

    void showQuestion(File file, File nextFile, String message, boolean next, String viewer) {
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            Location location = ArchiveLoader.getStorageFile(this, parentFile.getAbsolutePath(), true);
            // Outside local storage, OneDrive parents and remote locations without a root return
            // without asking.
            if (location.type() > StorageUris.TYPE_LOCAL) {
                if (location.type() == StorageUris.TYPE_ONEDRIVE) {
                    return;
                }
                if (ArchiveLoader.getRoot(this, parentFile.getAbsolutePath()) == null) {
                    return;
                }
            }
        }
        Intent intent = new Intent(this, QuestionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("file", file.getAbsolutePath());
        if (nextFile != null) {
            intent.putExtra("file2", nextFile.getAbsolutePath());
        }
        intent.putExtra("msg", message);
        intent.putExtra("next", next);
        intent.putExtra("viewer", viewer);
        // anchorView must already be laid out, since its width sizes the question screen.
        intent.putExtra("width", anchorView.getWidth());
        startActivityForResult(intent, 0);
    }

    public void openFile(final File file, final String start, final boolean forceLast, boolean next) {
        final int fileType = getFileType(file.getName());
        int mode;
        if (fileType == 2) {
            mode = 2;
        } else {
            if (fileType == 16 || fileType == 64) {
                // Asks only once: not when either bit is already set or the file has a history
                // entry. Bit 0x20000000 is saved before the dialog opens, so it never shows again.
                if ((askFlags & 0x200000) == 0 && (actionFlags & 0x20000000) == 0 && findHistoryEntry(file.getAbsolutePath(), null) == null) {
                    ProgressDialogs.dismissAll();
                    actionFlags |= 0x20000000;
                    saveSettings(this);
                    new MessageDialog(this, getString(StringIds.askviewer),
                            BrowserUtils.fromHtml(getString(StringIds.askviewer_desc2) + " " + getString(StringIds.styleviewer_desc2)),
                            getString(StringIds.styleviewer), getString(StringIds.textviewer)) {
                        @Override
                        public void onPositive() {
                            // A confirmed choice sets askFlags bit 0x200000 and opens with mode 8.
                            // Closing unconfirmed does nothing here, and cancelling opens with
                            // mode 2.
                            if (!dismissed) {
                                MainActivity.askFlags |= 0x200000;
                                saveSettings(MainActivity.this);
                                MainActivity.this.openFileInternal(file, start, forceLast, false, fileType, 8, false);
                            }
                        }

                        @Override
                        public void onNegative() {
                            MainActivity.this.openFileInternal(file, start, forceLast, false, fileType, 2, false);
                        }
                    }.showDialog();
                } else {
                    // Without asking, the remembered choice applies: mode 8 if askFlags bit
                    // 0x200000 is set, otherwise mode 2.
                    openFileInternal(file, start, forceLast, false, fileType, (askFlags & 0x200000) != 0 ? 8 : 2, false);
                }
                return;
            }
            // Type 8, and type 1 with forceLast set, use mode 1. Type 1 without forceLast goes through the
            // sort-order path.
            if (fileType != 8 && (fileType != 1 || !forceLast)) {
                if (fileType == 1) {
                    openWithSortOrder(file, start, fileType, 0);
                    return;
                }
                // Types 0 and 32 use mode 0.
                if (fileType != 0 && fileType != 32) {
                    if (!next) {
                        int[] historyKind = new int[1];
                        // findHistoryEntry stores the history kind in historyKind[0]. A kind of 2 means
                        // viewer 2, 1 means viewer 1, and anything else falls back to actionFlags.
                        String historyPath = findHistoryEntry(file.getAbsolutePath(), historyKind);
                        int history = historyKind[0];
                        int type;
                        int viewer;
                        if (history != 2) {
                            if (history == 1) {
                                if (start == null && historyPath != null) {
                                    openWithSortOrder(file, historyPath, fileType, 256);
                                    return;
                                }
                                if (!forceLast) {
                                    openWithSortOrder(file, start, fileType, 0);
                                    return;
                                }
                                viewer = 1;
                            } else {
                                int flags = actionFlags;
                                // Bit 0x100 means ask each time. Otherwise bit 0x80 picks viewer 2
                                // and its absence viewer 1.
                                if ((flags & 0x100) != 0) {
                                    ProgressDialogs.dismissAll();
                                    new ConfirmDialog(this, getString(StringIds.askviewer), getString(StringIds.askviewer_desc), getString(StringIds.imageviewer), getString(StringIds.textviewer), getString(StringIds.extract), true, true) {
                                        @Override
                                        public void handleYes() {
                                            // Turning off "show again" here clears both 0x100 and
                                            // 0x80, so later files go straight to viewer 1.
                                            if (!shouldShowAgain()) {
                                                int i = MainActivity.actionFlags;
                                                MainActivity.actionFlags = i & ~0x100;
                                                MainActivity.actionFlags = i & ~0x180;
                                                MainActivity.saveSettings(MainActivity.this);
                                                Toast.makeText(MainActivity.this, StringIds.selectviewer, Toast.LENGTH_SHORT).show();
                                            }
                                            if (!forceLast) {
                                                MainActivity.this.openWithSortOrder(file, start, fileType, 0);
                                            } else {
                                                MainActivity.this.openFileInternal(file, start, forceLast, false, fileType, 1, false);
                                            }
                                        }

                                        @Override
                                        public void handleNo() {
                                            if (!shouldShowAgain()) {
                                                // Turning off "show again" here clears 0x100 and
                                                // sets 0x80, so later files go straight to viewer 2.
                                                MainActivity.actionFlags = (MainActivity.actionFlags & ~0x100) | 0x80;
                                                MainActivity.saveSettings(MainActivity.this);
                                                Toast.makeText(MainActivity.this, StringIds.selectviewer, Toast.LENGTH_SHORT).show();
                                            }
                                            MainActivity.this.openFileInternal(file, start, forceLast, false, fileType, 2, false);
                                        }

                                        @Override
                                        public void handleDismiss() {
                                            // Dismissing with the detail option opens the
                                            // structure view under request code 45.
                                            if (this.detailSelected) {
                                                Intent intent = new Intent(MainActivity.this, StructureActivity.class);
                                                intent.putExtra("file", file);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                intent.putExtra("width", MainActivity.this.anchorView.getWidth());
                                                MainActivity.this.startActivityForResult(intent, 45);
                                            }
                                        }
                                    }.updateLayout();
                                    return;
                                }
                                if ((flags & 0x80) != 0) {
                                    viewer = 2;
                                } else {
                                    viewer = 1;
                                }
                            }
                            historyPath = start;
                            type = fileType;
                        } else if (start == null && historyPath != null) {
                            type = 0x100 | fileType;
                            viewer = 2;
                        } else {
                            viewer = 2;
                            historyPath = start;
                            type = fileType;
                        }
                        openFileInternal(file, historyPath, forceLast, false, type, viewer, false);
                        return;
                    }
                    // A repeat open (next true) skips the history lookup and reuses the last mode
                    // from lastOpenMode.
                    mode = lastOpenMode;
                    next = true;
                } else {
                    mode = 0;
                }
            } else {
                mode = 1;
            }
        }
        openFileInternal(file, start, forceLast, next, fileType, mode, false);
    }

    // Flags: low byte is the file type, the middle bytes hold options, the high byte the sort order.
    public void openFileInternal(final File file, final String start, final boolean forceLast, final boolean next, int flags, final int mode, final boolean matchExact) {
        // Example: flags = 0x0B000302 gives sort byte 0x0B000000, type 0x02 and options
        // middle = 0x000300.
        final int sortBits = flags & ~0xffffff;
        final int kind = flags & 255;
        int middle = 0xffff00 & flags;
        StorageFile storageFile = null;
        // An archive member opened in mode 1 is looked up as a storage item and gets option bit
        // 0x200 added to the options bytes.
        if (ArchiveLoader.isInArchive(file, null, 0L) && mode == 1) {
            storageFile = ArchiveLoader.getStorageFile(this, file.getAbsolutePath(), false);
            middle |= 0x200;
        } else if (!file.exists()) {
            storageFile = ArchiveLoader.getStorageFile(this, file.getAbsolutePath(), false);
            // A missing file on storage above TYPE_SAF goes to the remote opener unless its type
            // is 32. The history path is passed only when option bit 0x100 was set by
            // openFile.
            if (storageFile != null && storageFile.type() > StorageUris.TYPE_SAF && kind != 32) {
                openFile(file, storageFile, false, (flags & 0x100) != 0 ? start : null, mode, true);
                return;
            }
        }
        final int options = middle;
        final StorageFile storageFile2 = storageFile;
        if (mode == 1) {
            // lastOpenMode records the last mode used, 1 here and 2 below. openFile reuses it when
            // called with next true.
            this.lastOpenMode = 1;
            if (kind == 4) {
                final TextView messageView = BitmapUtils.findMessageView(ProgressDialogs.showPleaseFresh(this));
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.openFileWithViewer(file, storageFile2, start, forceLast, next, kind | sortBits | options, matchExact, messageView, null);
                    }
                }, this);
            } else if (kind == 8) {
                AppUtils.runInBackground(new Runnable() {
                    private void showPdfError() {
                        Toast.makeText(MainActivity.this, StringIds.pdferror, Toast.LENGTH_SHORT).show();
                    }

                    private void openPdfFile(PdfDocumentCache pdfDocumentCache, File file, StorageFile storageFile, String start, boolean forceLast, boolean next, int kind, int sortBits, int options, boolean matchExact) {
                        MainActivity.currentDocument = pdfDocumentCache;
                        MainActivity.this.openFileWithViewer(file, storageFile, start, forceLast, next, kind | sortBits | options, matchExact, null, null);
                    }

                    private void requestPdfPassword(PdfDocumentCache pdfDocumentCache, File file, StorageFile storageFile, String start, boolean forceLast, boolean next, int kind, int sortBits, int options, boolean matchExact) {
                        MainActivity.checkPassword(MainActivity.this, pdfDocumentCache,
                                () -> openPdfFile(pdfDocumentCache, file, storageFile, start, forceLast, next, kind, sortBits, options, matchExact), null, null);
                    }

                    @Override
                    public void run() {
                        SafFile2 safFile2 = UsbStorage.isUsbPath(file.getAbsolutePath()) ? UsbStorage.findDocument(file, true) : null;
                        PdfDocumentCache pdfDocumentCache = new PdfDocumentCache(file, MainActivity.this);
                        // On a failed load the cache is closed and currentDocument keeps its
                        // previous value.
                        if (!pdfDocumentCache.load(false, safFile2)) {
                            pdfDocumentCache.close();
                            MainActivity.this.runOnUiThread(() -> showPdfError());
                        } else if (pdfDocumentCache.getWidth2() == 2) {
                            int sdk = Build.VERSION.SDK_INT;
                            // True above API 34, or above API 29 when the extension version for
                            // API 31 is above 12.
                            if (sdk > 34 || sdk > 29 && SdkExtensions.getExtensionVersion(31) > 12) {
                                String cachedPassword = PasswordDialog.getCachedPassword(pdfDocumentCache.getUri());
                                if (cachedPassword == null) {
                                    MainActivity.this.runOnUiThread(() -> requestPdfPassword(pdfDocumentCache, file, storageFile2, start, forceLast, next, kind, sortBits, options, matchExact));
                                    return;
                                }
                                pdfDocumentCache.setPassword2(cachedPassword);
                            }
                        }
                        // currentDocument is static and must be set before the viewer opens,
                        // because openFileWithViewer gets no document argument here.
                        MainActivity.currentDocument = pdfDocumentCache;
                        MainActivity.this.openFileWithViewer(file, storageFile2, start, forceLast, next, kind | sortBits | options, matchExact, null, null);
                    }
                }, this);
            } else {
                ProgressDialogs.dismissAll();
                // Clears the options bytes of flags and puts options in their place, so the added 0x200 bit
                // survives. Example: 0x0B000302 with options = 0x000500 becomes 0x0B000502.
                openFileWithViewer(file, storageFile2, start, forceLast, next, flags & ~0xffff00 | options, matchExact, null, null);
            }
        } else if (mode != 2 && mode != 4 && mode != 8) {
            try {
                if (kind == 32) {
                    long size;
                    long modified;
                    if (storageFile2 != null && storageFile2.type() >= StorageUris.TYPE_SAF) {
                        // Sizes not yet fetched are read off the UI thread, and the entry opens
                        // when both values are in sizeAndTime.
                        if ((storageFile2.getSize2() & StorageUris.FLAG_LAZY_INFO) != 0) {
                            ProgressDialogs.showPleaseOrReuse(this, false);
                            final long[] sizeAndTime = new long[2];
                            AppUtils.runAsyncTask(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.fillSizeAndTime(sizeAndTime, storageFile2);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.this.openEntry(storageFile2, file, sizeAndTime);
                                }
                            }, this);
                            return;
                        }
                        if ((storageFile2.type() & StorageUris.TYPE_DOCUMENT) != 0) {
                            FilesystemFragmentV21.openDocument(this, file, storageFile2, AppUtils.getExtension(storageFile2.name()), storageFile2.size(), storageFile2.getModified());
                            return;
                        }
                        size = storageFile2.size();
                        modified = storageFile2.getModified();
                    } else {
                        size = file.length();
                        modified = file.lastModified();
                    }
                    openItem(file, storageFile2, size, modified);
                } else {
                    openPlainFile(file, storageFile2);
                }
            } catch (Throwable unused) {
                ProgressDialogs.dismissAll();
                Toast.makeText(this, StringIds.cannotexpress, Toast.LENGTH_SHORT).show();
            }
        } else {
            this.lastOpenMode = 2;
            // Types 4, 16 and 64, or a pending font name, take the background path behind a
            // progress dialog. Every other type opens directly.
            if (kind != 4 && kind != 16 && kind != 64 && this.pendingName == null) {
                ProgressDialogs.dismissAll();
                openFileEntry(file, start, next, kind | options, mode, null);
            } else {
                ProgressDialogs.showPleaseFresh(this);
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity mainActivity = MainActivity.this;
                        String fontName = mainActivity.pendingName;
                        if (fontName != null) {
                            // The pending name is cleared before the download, so each name is
                            // tried only once.
                            mainActivity.pendingName = null;
                            // Download the pending font, retrying once with the next source.
                            int uptimeMillis = (int) (SystemClock.uptimeMillis() % 12L);
                            String baseUrl;
                            if (uptimeMillis == 1) {
                                baseUrl = NativeStrings.resolveN(MainActivity.this);
                            } else if (uptimeMillis == 2) {
                                baseUrl = NativeStrings.resolveO(MainActivity.this);
                            } else if (uptimeMillis == 3) {
                                baseUrl = NativeStrings.resolveP(MainActivity.this);
                            } else if (uptimeMillis == 4) {
                                baseUrl = NativeStrings.resolveQ(MainActivity.this);
                            } else if (uptimeMillis == 5) {
                                baseUrl = NativeStrings.resolveR(MainActivity.this);
                            } else if (uptimeMillis == 6) {
                                baseUrl = NativeStrings.resolveS(MainActivity.this);
                            } else if (uptimeMillis == 7) {
                                baseUrl = NativeStrings.resolveT(MainActivity.this);
                            } else if (uptimeMillis == 8) {
                                baseUrl = NativeStrings.resolveU(MainActivity.this);
                            } else if (uptimeMillis == 9) {
                                baseUrl = NativeStrings.resolveV(MainActivity.this);
                            } else if (uptimeMillis == 10) {
                                baseUrl = NativeStrings.resolveW(MainActivity.this);
                            } else if (uptimeMillis == 11) {
                                baseUrl = NativeStrings.resolveX(MainActivity.this);
                            } else {
                                baseUrl = NativeStrings.resolveM(MainActivity.this);
                            }
                            try {
                                BrowserUtils.downloadFile(baseUrl + fontName, FontSetupActivity.getFontFile(MainActivity.this, fontName));
                            } catch (Exception e) {
                                try {
                                    // A single retry uses the next source, (n + 1) % 12. For n =
                                    // 11 that wraps to 0 and resolveM. A second failure is ignored
                                    // and the file is still opened.
                                    BrowserUtils.downloadFile(((uptimeMillis + 1) % 12 == 1 ? NativeStrings.resolveN(MainActivity.this) : (uptimeMillis + 1) % 12 == 2 ? NativeStrings.resolveO(MainActivity.this) : (uptimeMillis + 1) % 12 == 3 ? NativeStrings.resolveP(MainActivity.this) : (uptimeMillis + 1) % 12 == 4 ? NativeStrings.resolveQ(MainActivity.this) : (uptimeMillis + 1) % 12 == 5 ? NativeStrings.resolveR(MainActivity.this) : (uptimeMillis + 1) % 12 == 6 ? NativeStrings.resolveS(MainActivity.this) : (uptimeMillis + 1) % 12 == 7 ? NativeStrings.resolveT(MainActivity.this) : (uptimeMillis + 1) % 12 == 8 ? NativeStrings.resolveU(MainActivity.this) : (uptimeMillis + 1) % 12 == 9 ? NativeStrings.resolveV(MainActivity.this) : (uptimeMillis + 1) % 12 == 10 ? NativeStrings.resolveW(MainActivity.this) : (uptimeMillis + 1) % 12 == 11 ? NativeStrings.resolveX(MainActivity.this) : NativeStrings.resolveM(MainActivity.this)) + fontName, FontSetupActivity.getFontFile(MainActivity.this, fontName));
                                } catch (Exception unused) {
                                }
                            }
                        }
                        // Once askFlags bit 0x200000 is set, types 16 and 64 are opened in mode 8
                        // whatever mode was requested.
                        if ((MainActivity.askFlags & 0x200000) != 0) {
                            if (kind == 16 || kind == 64) {
                                MainActivity.this.openFileEntry(file, start, next, kind | options, 8, null);
                                return;
                            }
                        }
                        MainActivity.this.openFileEntry(file, start, next, kind | options, mode, null);
                    }
                }, this);
            }
        }
    }

    void openPlainFile(File file, StorageFile storageFile) {
        ProgressDialogs.dismissAll();
        if (storageFile != null) {
            // A readable local copy is used only if its length matches the stored size. Otherwise
            // SAF items go through a chooser and other remote items show a message.
            if (file.canRead() && file.length() == storageFile.size()) {
                BrowserUtils.openFile(this, file);
                logSelectContent(file.getName(), file.length());
                // Saves the browser position for the current location before leaving it.
                dirPositions.put(currentItem, browser.getPosition());
                return;
            }
            if (storageFile.type() == StorageUris.TYPE_SAF) {
                SafFile2 safFile2 = (SafFile2) storageFile;
                BrowserUtils.openWithChooser(this, safFile2.getUri());
                logSelectContent(safFile2.name(), safFile2.size());
                dirPositions.put(currentItem, browser.getPosition());
                return;
            }
            if (storageFile.type() > StorageUris.TYPE_SAF) {
                new MessageDialog(this, getString(StringIds.info), getString(StringIds.nofile4), false, false).showDialog();
                return;
            }
        } else if (file.canRead()) {
            BrowserUtils.openFile(this, file);
            logSelectContent(file.getName(), file.length());
            dirPositions.put(currentItem, browser.getPosition());
            return;
        }
        Toast.makeText(this, StringIds.nofile3, Toast.LENGTH_SHORT).show();
    }

    void openWithSortOrder(final File file, final String start, final int fileType, final int options) {
        int flags;
        // Bit 131072 forces sort byte 0xFF. Bit 32768 asks for the order, and bit 65536 derives it
        // from sortMode. Otherwise options is merged in unchanged.
        if ((fontIndex & 131072) != 0) {
            flags = (-16777216) | fileType;
        } else if ((fontIndex & 32768) != 0) {
            String[] sortNames = {getString(StringIds.random), getString(StringIds.basicsort), getString(StringIds.sort_name_dw), getString(StringIds.sort_date_up), getString(StringIds.sort_date_dw), getString(StringIds.sort_size_up), getString(StringIds.sort_size_dw), getString(StringIds.sort_ext_up), getString(StringIds.sort_ext_dw)};
            new ListDialog(this, getString(StringIds.selectsort2), sortNames, -1) {
                @Override
                public void onChosen() {
                    // A negative position means nothing was chosen, so nothing is opened.
                    int position = this.selectedPosition;
                    if (position == 1) {
                        MainActivity.this.openFileInternal(file, start, false, false, fileType | options, 1, false);
                    } else if (position >= 0) {
                        int sort;
                        if (position == 0) {
                            sort = -16777216;
                        } else if (position == 2) {
                            sort = 117440512;
                        } else {
                            // Positions 3 to 8 map to sort bytes 10 to 15, so position 3 gives
                            // 0x0A000000. Position 0 gives 0xFF and position 2 gives 7.
                            position += 7;
                            sort = position << 24;
                        }
                        MainActivity.this.openFileInternal(file, start, false, false, fileType | sort, 1, false);
                    }
                }
            }.show();
            return;
        } else if ((fontIndex & 65536) == 0) {
            flags = fileType | options;
        } else {
            int sort = sortMode & 255;
            // sortMode 0, 1, 8 and 9 become 6, 7, 14 and 15, while 2 to 7 become 10 to 15.
            // Example: sortMode 3 gives sort byte 11, so flags = fileType | 0x0B000000.
            if (!(sort < 2 || sort == 8 || sort == 9)) {
                if (sort < 10) {
                    sort += 8;
                }
            } else {
                sort += 6;
            }
            flags = fileType | (sort << 24);
        }
        // The sort-order path always opens with forceLast false in mode 1.
        openFileInternal(file, start, false, false, flags, 1, false);
    }

    // stateFlags 0x100000: office files are converted to PDF; fontIndex 0x20000000: they go to the Microsoft Office apps
    public void openItem(final File file,final StorageFile handle,final long size,final long dateTaken){
        // The conversion bit is checked first, so if both preference bits are set, the file is
        // converted.
        if((stateFlags&0x100000)!=0){
            openWithCopy(file,handle,size,dateTaken);
        }else if((fontIndex&0x20000000)!=0){
            String name=file.getName();
            String ext=AppUtils.getExtension(name);
            int mode;
            // Mode 1, 2 or 3 stands for word processor, spreadsheet or presentation. Each needs
            // either its own app or the hub package to be installed; otherwise the file goes to
            // openPlainFile.
            if(AppUtils.isWordExtension(ext)&&BrowserUtils.isAnyAppInstalled(this,"com.microsoft.office.word","com.microsoft.office.officehubrow")){
                mode=1;
            }else if(AppUtils.isSpreadsheetExtension(ext)&&BrowserUtils.isAnyAppInstalled(this,"com.microsoft.office.excel","com.microsoft.office.officehubrow")){
                mode=2;
            }else if(AppUtils.isPresentationExtension(ext)&&BrowserUtils.isAnyAppInstalled(this,"com.microsoft.office.powerpoint","com.microsoft.office.officehubrow")){
                mode=3;
            }else{
                openPlainFile(file,handle);
                return;
            }
            openExternal(mode,file,handle);
        }else{
            // Neither preference is set, so the user is asked. Open progress dialogs are closed
            // first so they do not cover the question.
            ProgressDialogs.dismissAll();
            final String ext=AppUtils.getExtension(file.getName());
            new MessageDialog(this,getString(StringIds.offices),getString(StringIds.officeguide),
                    getString(StringIds.topdf),false,true,true,getString(StringIds.cont),false){
                @Override public void onPositive(){
                    // Settings are written only when isDoNotShowAgain() returns false; otherwise
                    // only this file is handled and no setting changes.
                    if(!isDoNotShowAgain()){
                        stateFlags|=0x100000;
                        // 0xDFFFFFFF is ~0x20000000. Clearing it keeps the two preference bits
                        // exclusive, mirroring the negative branch below.
                        fontIndex&=0xDFFFFFFF;
                        saveSettings(MainActivity.this);
                    }
                    MainActivity.this.openWithCopy(file,handle,size,dateTaken);
                }

                @Override public void onNegative(){
                    // Acts only when dismissed is set; otherwise this button opens nothing.
                    if(dismissed){
                        if(!isDoNotShowAgain()){
                            stateFlags&=~0x100000;
                            fontIndex|=0x20000000;
                            saveSettings(MainActivity.this);
                        }
                        // Same choice of mode as the direct branch above, made from the extension
                        // taken before the dialog was shown.
                        int mode;
                        if(AppUtils.isWordExtension(ext)&&BrowserUtils.isAnyAppInstalled(MainActivity.this,"com.microsoft.office.word","com.microsoft.office.officehubrow")){
                            mode=1;
                        }else if(AppUtils.isSpreadsheetExtension(ext)&&BrowserUtils.isAnyAppInstalled(MainActivity.this,"com.microsoft.office.excel","com.microsoft.office.officehubrow")){
                            mode=2;
                        }else if(AppUtils.isPresentationExtension(ext)&&BrowserUtils.isAnyAppInstalled(MainActivity.this,"com.microsoft.office.powerpoint","com.microsoft.office.officehubrow")){
                            mode=3;
                        }else{
                            MainActivity.this.openPlainFile(file,handle);
                            return;
                        }
                        MainActivity.this.openExternal(mode,file,handle);
                    }
                }
            }.showDialog();
        }
    }

    void openWithCopy(final File file,final StorageFile handle,long len2,long dateTaken){
        // If either the size or the date is zero or negative, both are read again from the handle,
        // or from the file when there is no handle. If that read fails, the progress dialogs close
        // and nothing is opened.
        if(len2<=0L||dateTaken<=0L){
            try{
                if(handle!=null){
                    len2=handle.size();
                    dateTaken=handle.getModified();
                }else{
                    len2=file.length();
                    dateTaken=file.lastModified();
                }
            }catch(Exception e){
                ProgressDialogs.dismissAll();
                return;
            }
        }
        final String ext=AppUtils.getExtension(file.getName());
        // Size and date are valid from here on, since they go with the uri and extension into the
        // lookup of the cached conversion.
        final File cacheFile=ArchiveLoader.getConvertedFile(this,Uri.fromFile(file),ext,len2,dateTaken);
        // A readable converted copy skips the conversion and goes straight to the move task.
        if(cacheFile.canRead()){
            runMoveTask(cacheFile,file);
            return;
        }
        ProgressDialogs.dismissAll();
        // A one-element array so the export code can report its outcome back to the completion
        // callback; only a value above zero counts as success.
        final int[] result=new int[1];
        final long len=len2;
        final ContentSource src=new ContentSource(){
            @Override public InputStream getInputStream(){
                try{
                    if(handle!=null){
                        // FLAG_U32 handles are read through SafFile2's own stream; any other
                        // handle is read whole, with -1 for both range bounds.
                        if(handle.type()==StorageUris.FLAG_U32) return((SafFile2)handle).openFileInputStream();
                        return handle.openRange(-1L,-1L);
                    }
                    return new FileInputStream(file);
                }catch(Throwable t){
                    // rethrow never returns; the leading throw only lets this compile as a method
                    // with no return value on this path.
                    throw rethrow(t);
                }
            }

            @Override public long getSize(){
                return len;
            }

            // passes checked exceptions on unchanged
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
                // The cast is unchecked and erased, so it never throws ClassCastException here; T
                // is inferred as RuntimeException at the call site, so a checked exception leaves
                // getInputStream without being wrapped.
                throw (T)thrown;
            }
        };
        final Dialog dlg=ProgressDialogs.showGetReady(this);
        NumberProgressBar pb=(NumberProgressBar)dlg.findViewById(ViewIds.prog);
        TextView text=(TextView)dlg.findViewById(ViewIds.txt);
        TextView desc=(TextView)dlg.findViewById(ViewIds.desc);
        Button btn=(Button)dlg.findViewById(ViewIds.cnl);
        if(adMode==1){
            LinearLayout adbox=(LinearLayout)dlg.findViewById(ViewIds.adbox);
            adbox.setVisibility(View.VISIBLE);
            AdBannerController.showBanner(adbox,this);
        }
        BrowserUtils.startPdfExport(this,ext,src,cacheFile,result,pb,text,desc,btn,new Runnable(){
            @Override public void run(){
                // On a zero or negative result nothing is opened; the second runnable still closes
                // the dialog.
                if(result[0]>0) MainActivity.this.runMoveTask(cacheFile,file);
            }
        },new Runnable(){
            @Override public void run(){
                AppUtils.dismissQuietly(dlg);
            }
        });
    }

    void openExternal(final int mode,final File file,final StorageFile handle){
        String path2=file.getAbsolutePath();
        // A returned path different from the file's own path is opened on a background thread
        // under a progress dialog. An unchanged path is handed straight to a VIEW intent.
        path2=D0.loadFromDownloads(path2,handle!=null||ArchiveLoader.needsLocalCopy(this,path2));
        if(!path2.equals(file.getAbsolutePath())){
            ProgressDialogs.showPleaseFresh(this);
            final String path=path2;
            AppUtils.runInBackground(new Runnable(){
                @Override public void run(){
                    openWithExternalViewer(handle,path,mode,file);
                }
            },this);
        }else{
            ProgressDialogs.dismissAll();
            try{
                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(D0.get4(path2,mode))));
            }catch(ActivityNotFoundException e){
                // No activity handles the VIEW intent, so the file is opened the plain way
                // instead.
                openPlainFile(file,handle);
            }
        }
    }

    public void addDav(View view){
        // The account setup screens are not started in multi-window mode.
        if(isInMultiWindowMode()){
            Toast.makeText(this,StringIds.notsupportinmulti,Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i=new Intent(this,AddWebDavActivity.class);
        // Clears any copy of the setup screen already on top of the stack and opens it without a
        // transition.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Request code 28 identifies the WebDAV result; 21 is used for SMB below.
        startActivityForResult(i,28);
    }

    public void addDrop(View view){
        if(isInMultiWindowMode()){
            Toast.makeText(this,StringIds.notsupportinmulti,Toast.LENGTH_SHORT).show();
            return;
        }
        DropboxHelper.persistScopes(this);
        dropAdded=true;
    }

    public void addFtp(View view){
        startAddFtpActivity(null);
    }

    public void addGDrive(View view){
        // Request code 23 identifies the sign-in result.
        GoogleDriveHelper.signInWithGoogleId(this,23,true);
    }

    public void addOneDrive(View view){
        if(isInMultiWindowMode()){
            Toast.makeText(this,StringIds.notsupportinmulti,Toast.LENGTH_SHORT).show();
            return;
        }
        MessageDialog dlg=new MessageDialog(this,getString(StringIds.addoned),getString(StringIds.selectaccounttype),
                getString(StringIds.account_private),getString(StringIds.account_group)){

            @Override public void onNegative(){
                // The two buttons pass different account-type flags; the negative one acts only
                // when dismissed is set.
                if(dismissed) OneDriveAuth.acquireTokenAsync(MainActivity.this,true);
            }

            @Override public void onPositive(){
                OneDriveAuth.acquireTokenAsync(MainActivity.this,false);
            }
        };
        dlg.onNeutral();
        dlg.showDialog();
    }

    public void addOther(View view){
        ConfirmDialog dlg=new ConfirmDialog(this,getString(StringIds.addapp),AppUtils.toStyledText(getString(StringIds.addotherapp_desc)),
                getString(StringIds.systemapp),getString(StringIds.downloadapp),getString(StringIds.info),false,true){
            @Override public void handleYes(){
                // false for a system app, true for a downloaded one.
                MainActivity.this.pickOtherApp(false);
            }

            @Override public void handleDismiss(){
                if(detailSelected) BrowserUtils.openUrl(MainActivity.this,"https://help.example/addotherapp");
            }

            @Override public void handleNo(){
                MainActivity.this.pickOtherApp(true);
            }
        };
        dlg.expandDetail();
        dlg.updateLayout();
    }

    public void addSftp(View view){
        startAddSftpActivity(null);
    }

    public void addSmb(View view){
        if(isInMultiWindowMode()){
            Toast.makeText(this,StringIds.notsupportinmulti,Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i=new Intent(this,AddSmbActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i,21);
    }

    public void cancelDelete(View v){
        fileTreeCache=null;
        clearClipboardState();
    }

    public void changeFolder(View view){
        if(searchFragment.isSearching()){
            Toast.makeText(this,StringIds.pleasestopsearch,Toast.LENGTH_SHORT).show();
            return;
        }
        new ListDialog(this,getString(StringIds.changefolder3),
                new String[]{getString(StringIds.allfolder),getString(StringIds.shortcut)+" ("+getString(StringIds.gohome)+")",
                        getString(StringIds.currentfolder),getString(StringIds.onefolder)},-1){
            @Override public void onChosen(){
                int position=selectedPosition;
                if(position==1){
                    if(favorites==null){
                        MainActivity.this.setSearchQuery(homeDir.getAbsolutePath());
                        return;
                    }
                    // home folder and shortcut folders joined by tabs
                    final StringBuilder folders=new StringBuilder(homeDir.getAbsolutePath());
                    StringBuilder remotes=new StringBuilder();
                    for(String line:favorites.split("\n")){
                        // Each shortcut line must contain a tab; the path is its second tab field,
                        // and a line without a tab throws here.
                        String path=line.split("\t")[1];
                        // Types above FLAG_T16 are remote. They are listed in a guide, but they
                        // are still appended to the folder list.
                        if(ArchiveLoader.getStorageFile(MainActivity.this,path,true).type()>StorageUris.FLAG_T16){
                            remotes.append("\n- ");
                            remotes.append(ArchiveLoader.getDisplayPath(MainActivity.this,path));
                        }
                        folders.append('\t');
                        folders.append(path);
                    }
                    // remotes always begins with a newline, so substring(1) drops it: "\n- A\n- B"
                    // becomes "- A\n- B".
                    if(remotes.length()>0){
                        new MessageDialog(MainActivity.this,MainActivity.this.getString(StringIds.guide),
                                AppUtils.toStyledText(MainActivity.this.getString(StringIds.unsupportremote)+"\n\n"
                                        +remotes.substring(1)),MainActivity.this.getString(StringIds.ook),false,false){
                            @Override public void onPositive(){
                                MainActivity.this.setSearchQuery(folders.toString());
                            }
                        }.showDialog();
                        return;
                    }
                    MainActivity.this.setSearchQuery(folders.toString());
                }else if(position==2){
                    // A remote current folder is searched through its local file path, and only
                    // after the user confirms the guide.
                    if(currentItem.type()>StorageUris.FLAG_T16){
                        final String path=((StorageFile)currentItem).getCacheFile(MainActivity.this).getAbsolutePath();
                        new MessageDialog(MainActivity.this,MainActivity.this.getString(StringIds.guide),
                                AppUtils.toStyledText(MainActivity.this.getString(StringIds.unsupportremote)+"\n\n- "
                                        +ArchiveLoader.getDisplayPath(MainActivity.this,path)),MainActivity.this.getString(StringIds.ook),false,false){
                            @Override public void onPositive(){
                                MainActivity.this.setSearchQuery(path);
                            }
                        }.showDialog();
                        return;
                    }
                    MainActivity.this.setSearchQuery(((File)currentItem).getAbsolutePath());
                }else if(position==3){
                    MainActivity.this.pickSearchFolder();
                }else{
                    // Item 0 (all folders) passes null.
                    MainActivity.this.setSearchQuery(null);
                }
            }
        }.show();
    }

    public void changeSearchOpt(View view){
        if(searchFragment.isSearching()){
            Toast.makeText(this,StringIds.pleasestopsearch,Toast.LENGTH_SHORT).show();
            return;
        }
        String title=getString(StringIds.searchopt);
        String[] items=getResources().getStringArray(ResourceIds.searchopt);
        int flags=searchFlags;
        // the first two options are kept as "off" bits
        boolean[] checked={(0x40000&flags)==0,(0x80000&flags)==0,(0x100000&flags)!=0,(flags&0x800000)!=0};
        new MultiChoiceDialog(this,title,items,checked){
            @Override public void onConfirm(boolean[] checked){
                // The first two items are stored inverted and the last two directly. Example:
                // flags holding 0x40000 show item 0 unchecked. Only these four bits are rewritten;
                // other bits keep their values.
                searchFlags=checked[0]?searchFlags&~0x40000:searchFlags|0x40000;
                searchFlags=checked[1]?searchFlags&~0x80000:searchFlags|0x80000;
                searchFlags=checked[2]?searchFlags|0x100000:searchFlags&~0x100000;
                searchFlags=checked[3]?searchFlags|0x800000:searchFlags&~0x800000;
                saveSettings(MainActivity.this);
            }
        }.show();
    }

    public void changeSort2(View view){
        String[] items={getString(StringIds.sort_name_up2),getString(StringIds.sort_name_dw2),getString(StringIds.sort_path_up),
                getString(StringIds.sort_path_dw),getString(StringIds.sort_date_up),getString(StringIds.sort_date_dw)};
        // Only the low four bits carry the sort choice that is shown as selected.
        new SortDialog(this,this,getString(StringIds.selectsort2),items,sortMode2&0xf).show();
    }

    public void changeStorageView(View view){
        loadShortcutList(false);
        // viewMode 1 refreshes the list form; every other mode refreshes the view form.
        if(viewMode!=1) refreshShortcuts();
        else browser.reloadStorages();
        if(hasFilesTab) clearClipboardState();
    }

    public void changeView(View view){
        String[] items={getString(StringIds.selectsort2),getString(StringIds.extfilter),getString(StringIds.preview)};
        new ViewOptionsDialog(this,this,getString(StringIds.viewsetup),items,-1).show();
    }

    public void checkAll(View v){
        // Tab 0 is files, tab 1 is recent and only takes part while cutMode is set, tab 2 is
        // search.
        if(hasFilesTab&&viewPager.getCurrentItem()==0) browser.selectItems(false);
        else if(cutMode&&viewPager.getCurrentItem()==1) recentFragment.onToggle(false);
        else if(hasSearchTab&&viewPager.getCurrentItem()==2) searchFragment.toggleSelectAll();
    }

    public void checkBetween(View v){
        if(hasFilesTab&&viewPager.getCurrentItem()==0) browser.selectItems(true);
        else if(cutMode&&viewPager.getCurrentItem()==1) recentFragment.onToggle(true);
    }

    public void copyAll(View v){
        // 2 selects copy; cutAll passes 3.
        runPasteAction(2);
    }

    public void createFolder(View view){
        StorageFile folder;
        // USB storage waits for permission first; this call returns and the folder is not created
        // until the user tries again.
        if(currentItem.type()==StorageUris.FLAG_U32){
            if(UsbStorage.isNotFat()){
                UsbStorage.showOtgDialog(this,true);
                return;
            }
            folder=(StorageFile)currentItem;
        }else{
            // Creating folders on remote locations is refused with a warning.
            if(currentItem.type()>StorageUris.FLAG_T16){
                new MessageDialog(this,getString(StringIds.warning),getString(StringIds.copyerror3),false,false).showDialog();
                return;
            }
            final File dir=(File)currentItem;
            // Mounted paths need a write grant first; the dialog opens from the callback once a
            // uri is granted.
            if(StorageHelper2.isInsideMountedPath(dir)){
                StorageHelper2.checkWritePermission(dir,this,4,new StorageHelper2.PathCallback(){
                    @Override public void onUriGranted(Uri uri,String path){
                        showCreateFolderDialog(SafFile.fromFile(dir,MainActivity.this));
                    }

                    @Override public void onNeedAccess(final String volume){
                        (permissionDialog=new PermissionGuide(MainActivity.this,StringIds.info){
                            @Override public void onCancelled(){
                                // Cleared on both buttons so no stale dialog reference remains.
                                permissionDialog=null;
                                if(showAgainBox.isChecked()) StorageHelper2.openGuide(MainActivity.this);
                            }

                            @Override public void onConfirmed(){
                                permissionDialog=null;
                                // Request type 4 matches the code given to checkWritePermission
                                // above. The state is kept so the result of access request 42 can
                                // return to this folder.
                                pendingDocument=new FileOpenState(dir,0,4);
                                StorageHelper2.requestTreeAccess(MainActivity.this,StorageHelper2.volumeNameToTreeUri(volume),42);
                            }
                        }).updateLayout();
                    }
                });
                return;
            }
            folder=(SafFile)currentItem;
        }
        showCreateFolderDialog(folder);
    }

    public void cutAll(View v){
        runPasteAction(3);
    }

    public void deleteAll(View v){
        if(hasFilesTab&&viewPager.getCurrentItem()==0){
            List<File> paths=browser.getCheckedFiles();
            if(paths.size()>0){
                Location location=currentItem;
                if(location!=null&&location.type()>StorageUris.FLAG_T16){
                    List<Location> pendingHandles=new ArrayList<>();
                    for(File p:paths) pendingHandles.add(ArchiveLoader.getStorageFile(this,p.getAbsolutePath(),p.isDirectory()));
                    CharSets.deleteFiles(pendingHandles,this,null);
                }else if(StorageHelper2.isInsideMountedPath(paths.get(0))){
                    StorageHelper2.checkWritePermission(paths.get(0),this,0,new StorageHelper2.PathCallback(){
                        @Override public void onUriGranted(Uri uri,String path){
                            browser.deleteWithUri(uri,path);
                            deleteDone=true;
                        }

                        // Without granted access nothing is deleted and no message is shown.
                        @Override public void onNeedAccess(String volume){}
                    });
                }else CharSets.deletefile(paths,this,false,null);
            }
        }else if(hasSearchTab&&viewPager.getCurrentItem()==2){
            List<File> paths=searchFragment.getSelectableFiles();
            if(paths.size()>0){
                final ArrayList<File> accesses=new ArrayList<>();
                final ArrayList<File> keep=new ArrayList<>();
                // Search results are split by whether they lie under a mounted path; both lists,
                // with the granted uri, go to exportFiles.
                for(File p:paths){
                    if(StorageHelper2.isInsideMountedPath(p)) accesses.add(p);
                    else keep.add(p);
                }
                if(accesses.size()>0){
                    StorageHelper2.checkWritePermission(accesses.get(0),this,0,new StorageHelper2.PathCallback(){
                        @Override public void onUriGranted(Uri uri,String path){
                            searchFragment.exportFiles(keep,uri,path,accesses);
                            deleteDone=true;
                        }

                        @Override public void onNeedAccess(String volume){}
                    });
                }else{
                    CharSets.deletefile(keep,this,false,null);
                    // Set as soon as the confirmation is shown, before the user answers it.
                    deleteDone=true;
                }
            }
        }
    }

    public void deleteFile(View v){
        if(cutMode&&viewPager.getCurrentItem()==1){
            recentFragment.onReset();
            // Marks the file list for reloading after the change.
            filesDirty=true;
        }
    }

    public void excludeAll(View v){
        if(!cutMode||viewPager.getCurrentItem()!=1) return;
        recentFragment.excludeSelected();
        filesDirty=true;
    }

    public void goHome(View view){
        if(viewPager.getCurrentItem()==0){
            int flags=stateFlags;
            // the shortcut guide is shown only once
            if((flags&0x10000)==0){
                stateFlags=flags|0x10000;
                saveSettings(this);
                new MessageDialog(this,getString(StringIds.gohome)+"/"+getString(StringIds.shortcut),
                        AppUtils.toStyledText(getString(StringIds.shortcut_desc)),false,false){
                    // Both buttons open the home folder; the guide bit was already saved before it
                    // was shown.
                    @Override public void onNegative(){
                        MainActivity.this.showFavorites();
                    }

                    @Override public void onPositive(){
                        MainActivity.this.showFavorites();
                    }
                }.showDialog();
            }else{
                showFavorites();
            }
        }
    }

    public void goNDrive(View view){
        NdriveLauncher.openNdriveOrWarn(this);
    }

    public void goParent(View view){
        // Acts only on the first tab, and only when hasFilesTab is false.
        if(viewPager.getCurrentItem()==0&&!hasFilesTab){
            Location location=currentItem;
            if(location==null) return;
            if(location.type()==StorageUris.FLAG_LOCAL){
                File folder=(File)currentItem;
                // The locked root cannot be left, and its parent chain above it cannot be entered
                // either.
                if(folder.getAbsolutePath().equals(lockedRootPath)){
                    Toast.makeText(this,StringIds.noperm,Toast.LENGTH_SHORT).show();
                    return;
                }
                File parent=folder.getParentFile();
                // A null parent means the filesystem root; nothing happens.
                if(parent!=null){
                    if(parent.canRead()&&!parent.getAbsolutePath().equals(lockedRootPath)){
                        browser.openFolder(parent);
                    }else{
                        Toast.makeText(this,StringIds.noperm,Toast.LENGTH_SHORT).show();
                    }
                }
            }else if(currentItem.type()>StorageUris.FLAG_T16){
                StorageFile folder=(StorageFile)currentItem;
                final StorageFile parent=folder.getParent2();
                // A parent equal to the folder means the top is reached; otherwise the parent
                // opens on a background thread.
                if(!folder.equals(parent)){
                    AppUtils.runInBackground(new Runnable(){
                        @Override public void run(){
                            browser.openFolder(parent,true,false,true);
                        }
                    },this);
                }
            }
        }
    }

    public void goSDCard(View view){
        // The SD card path is read again on every tap, so a card mounted later is found.
        NdriveLauncher.files=StorageHelper2.getStorageRoots(this);
        NdriveLauncher.openSelectedFiles(this);
    }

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
								removeBookmarks(getSharedPreferences("guelga-pref", MODE_PRIVATE), path, false);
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
											BrowserUtils.openUrl(MainActivity.this, "https://blog.example/viewer-guide");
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
								StorageFile safDoc = ArchiveLoader.getStorageFile(this, path, false);
								// Types above TYPE_LOCAL_MAX are opened on a background thread.
								// Local files are opened directly on this thread.
								if ( safDoc.type() > StorageUris.TYPE_LOCAL_MAX )
								{
									filesDirty = false;
									AppUtils.runInBackground(() -> openFromIntent(file, safDoc, data, startNext), this);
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
							else if ( endAction < 0 )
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
								removeBookmarks(getSharedPreferences("guelga-pref", MODE_PRIVATE), path, false);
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
											BrowserUtils.openUrl(MainActivity.this, "https://blog.example/viewer-guide");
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
						browser.openFolder(resolveReadableDir(new File(where)));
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
								MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
							}
							else
							{
								BrowserUtils.applyOrientation(MainActivity.this, MainActivity.this);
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
					else if ( action == 15 )
					{
						finish();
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
							&& ( Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || StorageHelper2.verifyVolumeMatch(this, uri, pendingDocument.file.getAbsolutePath()) ) )
					{
						pendingDocument.uri = uri;
						StorageHelper2.setUriWritable(this, uri, true);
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
						AppUtils.runInBackground(() -> openWindowOrPath(where), this);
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
					// bit 0x2000000 is set or showHelpScreen() is false.
					if ( data != null && data.getBooleanExtra("changed", false) )
					{
						restartApp(null);
					}
					else if ( (stateFlags & 0x2000000) != 0 || !showHelpScreen() )
					{
						showHelpScreen();
					}
				}
			}
			else if ( requestC == 31 )
			{
				handleAuthResult(data, true, 0);
			}
			else if ( requestC == 32 )
			{
				handleAuthResult(data, false, 0);
			}
			else if ( requestC == 33 )
			{
				handleAuthResult(data, true, 1);
			}
			else if ( requestC == 34 )
			{
				handleAuthResult(data, true, 2);
			}
			else if ( requestC == 44 )
			{
				if ( data != null && resultC == RESULT_OK )
				{
					Uri uri = data.getData();
					if ( uri != null && StorageHelper2.takePersistedPermission(this, uri) )
					{
						SafFile2 usb = UsbStorage.initialize(this, uri);
						// The folder is selected in the background, and the dialog below may show
						// before that finishes.
						AppUtils.runInBackground(() -> openSafFolder(usb), this);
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
							browser.openFolder(UsbStorage.findDocument(new File(path), false), true, false, true);
						}
						else if ( StorageHelper2.isOnExternalStorage(path) )
						{
							browser.openFolder(SafFile.fromFile(new File(path), this), true, false, true);
						}
						else
						{
							browser.openFolder(new File(path));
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
							browser.openFolder(new FtpRemoteFile(jsonText, true), !extracted, false, true);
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
							browser.openFolder(new SmbStorageFile(jsonText, true), !extracted, false, true);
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
							browser.openFolder(new DropboxFile(jsonText, true), !extracted, false, true);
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
							browser.openFolder(new DriveFile(jsonText, true, MainActivity.this), !extracted, false, true);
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
							browser.openFolder(new RemoteFile(jsonText, true), !extracted, false, true);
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
						if ( OneDriveAuth.pendingAccountKey != null && OneDriveAuth.pendingAccountName != null )
						{
							String accName = OneDriveAuth.pendingAccountKey;
							String accUrl = OneDriveAuth.pendingAccountName;
							// Both fields are cleared before use, so one edit is applied to this
							// result only.
							OneDriveAuth.pendingAccountName = null;
							OneDriveAuth.pendingAccountKey = null;
							ArchiveLoader.replaceStorage(accUrl, jsonText);
							BrowserUtils.renameOrDelete(this, accName, jsonText, true);
						}
						Runnable tmp = () -> {
							if ( replaced != null )
							{
								removeItemsFor(replaced);
							}
							browser.openFolder(new OneDriveFile(jsonText, true, MainActivity.this), !extracted, false, true);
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
							browser.openFolder(new DavResource(where, true, MainActivity.this), !extracted, false, true);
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

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        // Fragments are kept in static fields. The first matching type wins if a fragment
        // implements more than one interface.
        if ((fragment instanceof FileActionListener))
        {
            browser = (FileActionListener) fragment;
        }
        else if ((fragment instanceof FileOperationListener))
        {
            recentFragment = (FileOperationListener) fragment;
        }
        else if ((fragment instanceof FileSearchFragment))
        {
            searchFragment = (FileSearchFragment) fragment;
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // Any Throwable from the default back handling is swallowed, so pressing back does not
            // end the activity with an exception.
            super.onBackPressed();
        }
        catch (Throwable ignored)
        {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocale(this);
        if (windowFocused)
        {
            if (browser != null)
            {
                browser.refreshLayout(false);
            }
            // Deferred until headerView is laid out in the new configuration, so the button
            // position and ad use the new dimensions.
            AppUtils.runOnLayout(headerView, new Runnable()
            {
                @Override
                public void run()
                {
                    positionFab();
                    // Below mode 10 existing banners are destroyed, so startAd begins with none.
                    if (MainActivity.adMode < 10)
                    {
                        AdBannerController.destroyInstances();
                    }
                    startAd();
                }
            });
        }
        else if (
                pausedOrientation > 0 && pausedOrientation != getResources().getConfiguration().orientation)
        {
            // Reset so the deferred relayout runs only once per pause.
            pausedOrientation = 0;
            if (browser != null)
                browser.refreshLayout(false);
        }
        // An open slide menu is dismissed and shown again so it lays out for the new
        // configuration.
        if (slideMenu != null && slideMenu.isShowing())
        {
            AppUtils.dismissQuietly(slideMenu);
            showSlideMenu();
        }
        // A visible permission guide is shown again after the change.
        if (actionDialog != null && actionDialog.guideDialog.isShowing())
        {
            actionDialog.updateLayout();
        }
    }

    /**
     * Reads the settings for this start. A recreated activity (restored) has already migrated
     * them, so only a fresh start runs migrateSettings.
     */
    private SharedPreferences loadPreferences(boolean restored)
    {
        initActivity(this);
        SharedPreferences prefs = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
        loadSettings(prefs);
        loadFont(prefs);
        if (!restored)
        {
            migrateSettings(prefs);
        }
        // Only a fresh start offers the first-run setup or the last file (handleResume).
        openOnStartup = !restored;
        return prefs;
    }

    /**
     * Builds the main screen: header with the storage row, the tab strip over the three pages
     * (files, recent, search), the floating menu and the ad box. The last page shown is kept in
     * the low two bits of recentFileFlags.
     */
    private void setupLayout(SharedPreferences prefs)
    {
        // restartApp comes back through the launcher with "force-launch" and a pending intent.
        hasPendingIntent = getIntent().getBooleanExtra("force-launch", false);
        if (fullscreenMode > 0)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        AppUtils.applyTheme(this, false);
        setContentView(LayoutIds.mainlayout);
        inflater = getLayoutInflater();
        rootView = findViewById(ViewIds.body);
        anchorView = getWindow().getDecorView();
        headerView = findViewById(ViewIds.header);
        shortcutContainer = container = (ViewGroup) findViewById(ViewIds.storages);
        dialogView = findViewById(ViewIds.storagebtn);
        tabContainer = (ViewGroup) findViewById(ViewIds.tops);
        fabMenu = (FloatingActionsMenu) findViewById(ViewIds.fab);
        actionsMenu = fabMenu;
        headerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        slideAnimation = new HeightAnimation(headerView, 200, 0, 0, false);
        // Once laid out, the header's own height is what the toolbar animation folds and unfolds.
        AppUtils.runOnLayout(headerView, new Runnable()
        {
            @Override
            public void run()
            {
                if (headerView.getHeight() > 0)
                {
                    headerHeight = headerView.getHeight();
                    slideAnimation = new HeightAnimation(headerView, 200, headerHeight, 0, false);
                }
            }
        });
        viewPager = (ViewPager) findViewById(ViewIds.pager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (SlidingTabLayout) findViewById(ViewIds.tabs);
        tabLayout.setViewPager(viewPager);
        viewPager.setCurrentItem(prefs.getInt("recentfile2", 0) & 3, false);
        refreshShortcuts();
        registerNetworkReceiver();
        if (adMode == 1 && premiumLevel <= 0)
        {
            setupAdBox();
        }
    }

    /**
     * True when the page on screen has no fragment behind it, for example after the system
     * dropped the fragments; the layout is then built again.
     */
    private boolean isCurrentPageMissing()
    {
        if (viewPager == null) return true;
        switch (viewPager.getCurrentItem())
        {
            case 1: return recentFragment == null;
            case 2: return searchFragment == null;
            default: return browser == null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        savedOrientation = getRequestedOrientation();
        // Below API 30 storage access uses the WRITE_EXTERNAL_STORAGE runtime permission. dirty
        // marks it as missing, and onResume requests it. From API 30 on, the USB receiver is
        // registered here only when all-files access is already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                dirty = true;
            }
        }
        else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && Environment.isExternalStorageManager())
        {
            StorageHelper2.registerUsbReceiver(this);
        }
        instance = this;
        setCurrentActivity(this);
        if (savedInstanceState != null)
        {
            // A recreated activity restores firstLaunch, so onResume goes straight to normal setup
            // and does not repeat the lock screen and orientation step.
            firstLaunch = savedInstanceState.getBoolean("unlockok", false);
            currentPath = savedInstanceState.getString("last-office", null);
        }
        setupLayout(loadPreferences(savedInstanceState != null));
        // The notification permission needs a runtime request from API 33 on. The dialog appears
        // only when that option bit is set and notifications are off.
        if (Build.VERSION.SDK_INT > 32 && (fontIndex & 262144) != 0 && !((NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE)).areNotificationsEnabled())
        {
            new MessageDialog(this, this.getString(StringIds.autosync), this.getString(StringIds.noti_desc2), this.getString(StringIds.ook), this.getString(StringIds.cnl))
            {
                @Override
                public void onPositive()
                {
                    // The task is stored before the permission request. The result handler for
                    // request 50 runs it only if notifications ended up enabled.
                    ActivityTracker.pendingTask = new Runnable() {
                        private void hideSyncGuide()
                        {
                            MainActivity.this.showSyncGuide(false);
                        }

                        @Override
                        public void run()
                        {
                            ActivityTracker.syncOnStart(true, MainActivity.this, () -> hideSyncGuide());
                        }
                    };
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 50);
                }
            }.showDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // preferencesSaved and busy each skip one save step when set.
        if (!preferencesSaved)
        {
            savePreferences();
        }
        if (!busy)
        {
            RecentFiles.saveReadStatesAsync(this);
        }
        try
        {
            // Restores the orientation saved before this activity changed it; failures are
            // ignored.
            setRequestedOrientation(savedOrientation);
        }
        catch (Exception ignored)
        {
        }
        try
        {
            unregisterReceiver(mediaReceiver);
        }
        catch (Exception ignored)
        {
        }
        StorageHelper2.unregisterUsbReceiver(this);
        lastActionTime = 0L;
        AdBannerController.shutdown();
        // A null exception closes every cached PDF document.
        PdfDocumentCache.closeAllExcept(null);
        ReaderView.stopTtsEngine();
        ArchiveLoader.releaseAll();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // KEYCODE_BACK is always consumed here, whatever branch runs.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back first closes an open pick, cut or search tab, then follows the back-key mode
            if (hasFilesTab || fileTreeCache != null || hasSearchTab || cutMode)
            {
                fileTreeCache = null;
                // The slide menu opens only when the current page is not the one the mode belongs
                // to: files on page 0, cut on page 1, search on page 2. The mode state is cleared
                // either way.
                if (hasFilesTab && viewPager.getCurrentItem() != 0
                        || cutMode && viewPager.getCurrentItem() != 1
                        || hasSearchTab && viewPager.getCurrentItem() != 2)
                {
                    showSlideMenu();
                }
                clearClipboardState();
            }
            else if ((backspaceMode & 15) == 1)
            {
                BrowserUtils.showRecentDialog(this, null, null);
                ResultCache.clearCache();
                finish();
            }
            else
            {
                if ((backspaceMode & 15) == 2 && viewPager.getCurrentItem() == 0)
                {
                    // Pops history entries until one opens. Entries that fail to open are
                    // discarded. If the stack empties, control falls through to the slide menu.
                    for (ArrayList navStack = browser.getHistory(); navStack
                            .size() > 0; )
                    {
                        Location entry = (Location) navStack.remove(navStack.size() - 1);
                        if (openEntry(entry))
                        {
                            // ~0xFFFFFF keeps only the top 8 bits of sortMode, so any nonzero high
                            // byte qualifies.
                            if (entry.type() > StorageUris.DOCUMENT_LIMIT && (sortMode & ~0xFFFFFF) != 0 && (batteryStyle & 512) == 0)
                            {
                                showPreviewDialog();
                            }
                            return true;
                        }
                    }
                }
                else if ((backspaceMode & 15) == 3 && viewPager.getCurrentItem() == 0)
                {
                    if (currentItem == null)
                    {
                        return true;
                    }
                    // Local items never walk up here: a local file opens its storage folder, and
                    // other local types just consume the key.
                    if (currentItem.type() <= StorageUris.LOCAL_LIMIT)
                    {
                        if (currentItem.type() == StorageUris.LOCAL_FILE)
                        {
                            openStorageFolder((File) currentItem);
                        }
                        return true;
                    }
                    StorageFile parent = ((StorageFile) currentItem).getParent2();
                    // At the root getParent2 yields the item itself, and control falls through to
                    // the slide menu.
                    if (!parent.equals(currentItem))
                    {
                        // Opening the parent runs off the UI thread.
                        AppUtils.runInBackground(new Runnable() {
                            @Override
                            public void run()
                            {
                                browser.openFolder(parent, false, false, true);
                            }
                        }, this);
                        return true;
                    }
                }
                showSlideMenu();
            }
            return true;
        }
        if (AppUtils.handleKeyEvent(this, event, StringIds.keyboarddesc_main))
        {
            return true;
        }
        // KEYCODE_DEL: the browser also receives the key on page 0, but goParent runs on every
        // page.
        if (keyCode == KeyEvent.KEYCODE_DEL)
        {
            if (viewPager.getCurrentItem() == 0)
            {
                browser.handleKey(keyCode);
            }
            goParent(null);
            return true;
        }
        // KEYCODE_TAB: Ctrl+Tab opens the options. Otherwise focus moves through the whole decor
        // view, backwards with Shift. With no next view, default handling applies.
        if (keyCode == KeyEvent.KEYCODE_TAB)
        {
            if (event.isCtrlPressed())
            {
                showOpt(null);
                return true;
            }
            View current = getCurrentFocus();
            View next = FocusFinder.getInstance().findNextFocus((ViewGroup) getWindow().getDecorView(), current,
                    event.isShiftPressed() ? View.FOCUS_BACKWARD : View.FOCUS_FORWARD);
            if (next != null)
            {
                next.requestFocus();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (hasFilesTab || cutMode || hasSearchTab)
        {
            clearClipboardState();
        }
        savePreferences();
        // Stores the orientation at pause time. A later configuration change compares it with the
        // current orientation, so a rotation that happened while paused still relayouts the
        // browser once. Zero means there is nothing to compare.
        pausedOrientation = getResources().getConfiguration().orientation;
        if (networkReceiver != null)
        {
            try
            {
                unregisterReceiver(networkReceiver);
            }
            catch (Exception ignored)
            {
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Intent menuIntent = new Intent(this, V14MenuActivity.class);
        menuIntent.putExtra("layout", LayoutIds.mainmenu_bottom);
        menuIntent.putExtra("class", "MainActivity");
        menuIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        menuIntent.putExtra("width", anchorView.getWidth());
        startActivityForResult(menuIntent, 11);
        // Returning false keeps the system menu hidden. The menu is shown by a separate activity
        // (request 11), sized by the decor view stored in onResume.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 1:
                // An empty result array means the request was interrupted; it is handled like a
                // denial. Denial closes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    dirty = false;
                    if (Build.VERSION.SDK_INT > 29)
                    {
                        StorageHelper2.registerUsbReceiver(this);
                    }
                    handleResume();
                    refresh2(null);
                }
                else
                {
                    Toast.makeText(this, StringIds.nopermission, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case 50:
                if (ActivityTracker.pendingTask != null)
                {
                    if (((NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE)).areNotificationsEnabled())
                    {
                        ActivityTracker.pendingTask.run();
                    }
                    // Cleared whether or not notifications were enabled, so a later result for
                    // request 50 never runs an old task.
                    ActivityTracker.pendingTask = null;
                }
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ActivityTracker.onActivityOpened(this);
        registerNetworkReceiver();
        // The first resume after a cold start only applies orientation and starts the lock screen.
        // Layout and permission handling wait for the next resume.
        if (!firstLaunch)
        {
            firstLaunch = true;
            if (!isFinishing())
            {
                if (orientation == 4)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
                else
                {
                    BrowserUtils.applyOrientation(this, this);
                }
                AppUtils.startLockScreen(this);
            }
        }
        else
        {
            hasFilesTab = false;
            preferencesSaved = false;
            anchorView = getWindow().getDecorView();
            // This check comes first on every later resume, so the guide keeps reappearing until
            // all-files access is granted.
            if (Build.VERSION.SDK_INT > 29 && !Environment.isExternalStorageManager())
            {
                new MessageDialog(this, this.getString(StringIds.guide), AppUtils.styleHashText(this.getString(StringIds.permissionguide2)), this.getString(StringIds.ook), this.getString(StringIds.info))
                {
                    @Override
                    public void onNegative()
                    {
                        if (dismissed)
                        {
                            BrowserUtils.openUrl(MainActivity.this, "https://blog.example/guide/222800950004");
                        }
                    }

                    @Override
                    public void onPositive()
                    {
                        // dirty is set before leaving for settings. If access is granted on
                        // return, the next resume takes the dirty branch and runs setup.
                        MainActivity.this.dirty = true;
                        try
                        {
                            MainActivity.this.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + MainActivity.this.getPackageName())));
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(MainActivity.this, StringIds.nopermission, Toast.LENGTH_SHORT).show();
                            MainActivity.this.finish();
                        }
                    }
                }.showDialog();
            }
            else if (dirty)
            {
                if (Build.VERSION.SDK_INT > 29)
                {
                    dirty = false;
                    StorageHelper2.registerUsbReceiver(this);
                    viewPager.setCurrentItem(0);
                    handleResume();
                    refresh2(null);
                }
                else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    new MessageDialog(this, this.getString(StringIds.guide),
                            this.getString(StringIds.permissionguide),
                            this.getString(StringIds.ook), null)
                    {
                        @Override
                        public void onNegative()
                        {
                            MainActivity.this.finish();
                        }

                        @Override
                        public void onPositive()
                        {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    }.showDialog();
                }
                else
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
            else
            {
                try
                {
                    // A NullPointerException during setup is handled by rebuilding the layout from
                    // stored preferences and running setup once more. A second failure is not
                    // caught.
                    if (isCurrentPageMissing())
                    {
                        setupLayout(getSharedPreferences("guelga-pref", MODE_PRIVATE));
                    }
                    handleResume();
                }
                catch (NullPointerException e)
                {
                    setupLayout(getSharedPreferences("guelga-pref", MODE_PRIVATE));
                    handleResume();
                }
                runCount++;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (currentPath != null)
        {
            outState.putString("last-office", currentPath);
        }
        if (firstLaunch)
        {
            outState.putBoolean("unlockok", true);
        }
        RecentFiles.saveReadStatesAsync(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A yyMMdd key changes once per calendar day. Because lastTitle is static, the daily work
        // runs on the first start of each day within the process, not on every recreation.
        String today = new SimpleDateFormat("yyMMdd").format(new Date());
        if (lastTitle == null || !today.equals(lastTitle))
        {
            lastTitle = today;
            adPending = true;
            BrowserUtils.showRecentFiles(this, null, null, false, ImageViewActivity.getRecentFileLimit());
            RecyclerBinActivity.purgeExpired(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ActivityTracker.onActivityFinished(this);
        // Browser state is saved on stop only for items whose type is above DOCUMENT_LIMIT.
        if (browser != null && currentItem != null
                && currentItem.type() > StorageUris.DOCUMENT_LIMIT)
        {
            browser.saveState();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // The focus state is kept so onConfigurationChanged knows whether to relayout at once
        // (focused) or to wait until focus comes back through the pausedOrientation check.
        windowFocused = hasFocus;
        if (hasFocus)
        {
            // Focus gained before that first resume step has finished does nothing.
            if (!firstLaunch)
            {
                return;
            }
            startAd();
            checkRestoreFile();
            if (viewPager.getCurrentItem() == 0 && browser != null)
            {
                // Finish the action that waited for access to a storage folder
                if (pendingDocument != null && pendingDocument.uri != null)
                {
                    // The pending action is taken and cleared before it runs. A later focus change
                    // then cannot replay it, even if the action throws.
                    FileOpenState pending = pendingDocument;
                    pendingDocument = null;
                    String path = StorageHelper2.treeUriToPath(pending.uri);
                    // When the tree URI has no path, the pending action is dropped.
                    if (path == null)
                    {
                    }
                    else if (pending.action == 1)
                    {
                        CharSets.showRenameDialog(this, SafFile.fromFile(pending.file, this), pending.file);
                    }
                    else if (pending.action == 6)
                    {
                        openFileInternal(pending.file, null, false, false, 2, 4, false);
                    }
                    else if (pending.action == 5)
                    {
                        try
                        {
                            // From API 30 the destination comes from the granted tree path; below
                            // that it comes from the pending file.
                            SafFile destFolder = Build.VERSION.SDK_INT > 29
                                    ? SafFile.fromFile(new File(path), this)
                                    : (pending.file instanceof SafFile
                                    ? (SafFile) pending.file : SafFile.fromFile(pending.file, this));
                            StorageHelper2.startCopyOrMove(this, (PendingTransfer) pending.extra,
                                    destFolder, true, false, null);
                        }
                        finally
                        {
                            fileTreeCache = null;
                            browser.clearSelection();
                        }
                    }
                    else if (pending.action == 4)
                    {
                        if (Build.VERSION.SDK_INT > 29)
                        {
                            // A "txt" extra creates a file; no extra or a non-callback extra opens
                            // the folder dialog. A callback receives the tree URI from API 30 on
                            // and null below.
                            if ("txt".equals(pending.extra))
                            {
                                FilesystemFragmentV21.createFile(this, browser, SafFile.fromFile(new File(path), this));
                            }
                            else if (pending.extra == null || !(pending.extra instanceof FolderPickedListener))
                            {
                                showCreateFolderDialog(SafFile.fromFile(new File(path), this));
                            }
                            else
                            {
                                ((FolderPickedListener) pending.extra).onFolderPicked(pending.uri);
                            }
                        }
                        else if ("txt".equals(pending.extra))
                        {
                            FilesystemFragmentV21.createFile(this, browser, SafFile.fromFile(pending.file, this));
                        }
                        else if (pending.extra == null || !(pending.extra instanceof FolderPickedListener))
                        {
                            showCreateFolderDialog(SafFile.fromFile(pending.file, this));
                        }
                        else
                        {
                            ((FolderPickedListener) pending.extra).onFolderPicked(null);
                        }
                    }
                    else if ((actionFlags & 4) != 0)
                    {
                        hasFilesTab = true;
                        browser.pickTarget(pending.mode, null, pending.action);
                    }
                    else if (pending.action == 0)
                    {
                        StorageHelper2.confirmDelete(this, pending.file, false, pending.uri, path, new Runnable() {
                            @Override
                            public void run()
                            {
                                browser.refresh(null);
                            }
                        });
                    }
                    else if (pending.action == 2 || pending.action == 3)
                    {
                        if (pending.extra != null && pending.extra instanceof Runnable)
                        {
                            ((Runnable) pending.extra).run();
                        }
                        else
                        {
                            // Files on external storage go through the storage-access wrapper;
                            // others are wrapped directly.
                            SafFile destFile = StorageHelper2.isOnExternalStorage(pending.file.getAbsolutePath())
                                    ? SafFile.fromFile(pending.file, this)
                                    : new SafFile(pending.file);
                            CharSets.movefile(Collections.singletonList(pending.mode), Collections.singletonList(destFile), pending.action, this);
                        }
                    }
                }
                browser.focusItem(lock);
                if (filesDirty)
                {
                    filesDirty = false;
                    if ((batteryStyle & 512) != 0 && currentItem != null
                            && currentItem.type() > StorageUris.DOCUMENT_LIMIT)
                    {
                        browser.refresh(null);
                    }
                }
            }
            else if (viewPager.getCurrentItem() == 1 && recentFragment != null)
            {
                if (pendingDocument != null && pendingDocument.uri != null)
                {
                    FileOpenState pending = pendingDocument;
                    pendingDocument = null;
                    String path = StorageHelper2.treeUriToPath(pending.uri);
                    if (path != null && pending.action == 0)
                    {
                        StorageHelper2.confirmDelete(this, pending.file, false, pending.uri, path, new Runnable() {
                            @Override
                            public void run()
                            {
                                // The list is updated only if the file is actually gone after the
                                // delete flow.
                                if (!pending.file.exists())
                                {
                                    recentFragment.onListsChanged(Collections.singletonList(pending.file), null);
                                }
                            }
                        });
                    }
                }
                recentFragment.onResult(lock);
            }
            else if (viewPager.getCurrentItem() == 2 && searchFragment != null)
            {
                if (pendingDocument != null && pendingDocument.uri != null)
                {
                    FileOpenState pending = pendingDocument;
                    pendingDocument = null;
                    String path = StorageHelper2.treeUriToPath(pending.uri);
                    if (path != null && pending.action == 0)
                    {
                        StorageHelper2.confirmDelete(this, pending.file, true, pending.uri, path, new Runnable() {
                            @Override
                            public void run()
                            {
                                // Search results are pruned, rebuilt and redrawn only when the
                                // file no longer exists.
                                if (!pending.file.exists())
                                {
                                    searchFragment.removeFromResults(Collections.singletonList(pending.file));
                                    searchFragment.buildDisplayList(true);
                                    searchFragment.updateList();
                                }
                            }
                        });
                    }
                }
                searchFragment.focusItem(lock);
            }
            if (adShown && (stateFlags & 131072) == 0)
            {
                adShown = false;
                MessageDialog dialog = new MessageDialog(this, this.getString(StringIds.guide),
                        AppUtils.styleHashText(this.getString(StringIds.updated).replace("{9}", this.getString(StringIds.app_name))),
                        null, false, true, true,
                        this.getString(StringIds.restore), false)
                {
                    @Override
                    public void onNegative()
                    {
                        if (!isDoNotShowAgain())
                        {
                            MainActivity.stateFlags |= 131072;
                            MainActivity.saveSettings(MainActivity.this);
                        }
                        if (dismissed)
                        {
                            BrowserUtils.openUrl(MainActivity.this, "https://blog.example/guide/221090607597");
                        }
                    }

                    @Override
                    public void onPositive()
                    {
                        if (!isDoNotShowAgain())
                        {
                            MainActivity.stateFlags |= 131072;
                            MainActivity.saveSettings(MainActivity.this);
                        }
                        BrowserUtils.openUrl(MainActivity.this, "https://blog.example/guide/221805855658");
                    }
                };
                dialog.onNeutral();
                dialog.showDialog();
            }
            fabMenu.collapse();
        }
        else
        {
            // Remembers the focused view's tag, or the view itself, so focusItem can restore focus
            // when the window regains it.
            View focused = getCurrentFocus();
            if (focused != null)
            {
                Object tag = focused.getTag();
                lock = tag != null ? tag : focused;
            }
            else
            {
                lock = null;
            }
            if (fileSource != null)
            {
                fileSource.stopRefresh();
            }
        }
    }

    public void showSort(View view) {
        if (viewPager.getCurrentItem() == 1) {
            MessageDialog dialog = new MessageDialog(this, getString(StringIds.selectsort), getString(StringIds.align_desc),
                    getString(StringIds.filesort), getString(StringIds.bmsort)) {

                @Override
                public void onNegative() {
                    // The bookmark sort dialog opens only when the first dialog has been
                    // dismissed.
                    if (dismissed) MainActivity.showBookmarkSortDialog(MainActivity.this, () -> refreshList());
                }

                private static void refreshList() {
                    recentFragment.onListsChanged(null,null);
                }

                @Override
                public void onPositive() {
                    String[] items = {
                            MainActivity.this.getString(StringIds.sort_add),
                            MainActivity.this.getString(StringIds.file_path_up2),
                            MainActivity.this.getString(StringIds.file_path_dw2)
                    };
                    // The low byte of showProgress holds the list's display mode and bits 8 to 15
                    // hold the chosen file sort, so the sort index is read from the second byte.
                    int current = (showProgress >> 8) & 0xff;
                    new ListDialog(MainActivity.this, MainActivity.this.getString(StringIds.filesort), items, current) {
                        @Override
                        public void onChosen() {
                            // Picking the current sort again skips the list refresh and the
                            // settings save.
                            if (selectedPosition != current) {
                                // Only bits 8 to 15 are replaced, which keeps the display mode in
                                // the low byte. For example, 0x0102 with selectedPosition 2
                                // becomes 0x0202.
                                showProgress = (~0xff00 & showProgress) | (selectedPosition << 8);
                                recentFragment.onListsChanged(null, null);
                                MainActivity.saveSettings(MainActivity.this);
                            }
                        }
                    }.show();
                }
            };
            dialog.onNeutral();
            dialog.showDialog();
        }
    }

    public void showPath(View view) {
        if (viewPager.getCurrentItem() == 1) {
            showPath = !showPath;
            recentFragment.onListsChanged(null, null);
            saveSettings(this);
        }
    }

    public void showBookmark(View view) {
        if (viewPager.getCurrentItem() == 1) {
            showBookmark = !showBookmark;
            recentFragment.onListsChanged(null, null);
            saveSettings(this);
        }
    }

    public void startAd() {
        // The previous controller's refresh is stopped before it is replaced, so only one banner
        // keeps refreshing.
        if (fileSource != null) fileSource.stopRefresh();
        if (adMode == 1)
        {
            AdBannerController manager2 = AdBannerController.createFluidBanner(this.adBox, this, adBoxHeight);
            fileSource = manager2;
            if (!adShown) {
                adShown = true;
            }
            manager2.flushPending();
        }
    }

    public void pasteAll(View view) {
        if (fileTreeCache != null) {
            // Only the FLAG_U32 type is treated as USB storage and cast to SafFile2. Higher types
            // are refused with a dialog, and lower ones are handled as SafFile.
            if (currentItem.type() == StorageUris.FLAG_U32) {
                if (UsbStorage.isNotFat()) {
                    UsbStorage.showOtgDialog(MainActivity.this, true);
                } else {
                    try {
                        StorageHelper2.startCopyOrMove(MainActivity.this, fileTreeCache, (SafFile2) currentItem, true, false, null);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, StringIds.err, Toast.LENGTH_SHORT).show();
                    } finally {
                        // The clipboard is cleared in finally, so a paste is used once whether the
                        // copy succeeds or throws.
                        fileTreeCache = null;
                        MainActivity.browser.refresh();
                    }

                }
            } else if (currentItem.type() > StorageUris.FLAG_U32) {
                new MessageDialog(MainActivity.this, getString(StringIds.warning), getString(StringIds.copyerror3), false, false).showDialog();
            } else {
                final SafFile targetFile = (SafFile) currentItem;
                if (StorageHelper2.isInsideMountedPath(targetFile)) {
                    StorageHelper2.checkWritePermission(targetFile, this, 5,
                            new StorageHelper2.PathCallback() {
                                @Override
                                public void onUriGranted(Uri uri, String path) {
                                    try {
                                        // fileTreeCache is read when the grant arrives, not when
                                        // the callback is built, so it must still hold the
                                        // clipboard at that point.
                                        StorageHelper2.startCopyOrMove(MainActivity.this, fileTreeCache, SafFile.fromFile(targetFile, MainActivity.this), true, false, null);
                                    } finally {
                                        fileTreeCache = null;
                                        MainActivity.browser.refresh();
                                    }
                                }

                                @Override
                                public void onNeedAccess(final String path) {
                                    actionDialog = new PermissionGuide(MainActivity.this, StringIds.info) {
                                        @Override
                                        public void onCancelled() {
                                            // The dialog reference is dropped on both outcomes, so
                                            // a later request starts from null.
                                            actionDialog = null;
                                            if (showAgainBox.isChecked()) StorageHelper2.openGuide(MainActivity.this);
                                        }
                                        @Override
                                        public void onConfirmed() {
                                            actionDialog = null;
                                            // The target, action 5 and the clipboard are parked in
                                            // pendingDocument so the paste can be picked up after
                                            // the tree-access request with code 42 returns. The
                                            // clipboard is not cleared on this path.
                                            pendingDocument = new FileOpenState(targetFile, 0, 5);
                                            pendingDocument.extra = fileTreeCache;
                                            StorageHelper2.requestTreeAccess(MainActivity.this, StorageHelper2.pathToTreeUri(path), 42);
                                        }
                                    };
                                    actionDialog.updateLayout();
                                }
                            });
                } else
                    try {
                        StorageHelper2.startCopyOrMove(MainActivity.this, fileTreeCache, targetFile, true, false, null);
                    } finally {
                        fileTreeCache = null;
                        MainActivity.browser.refresh();
                    }
            }
        }
    }

    public void rewindAll(View view) {
        // This acts only in cut mode on the recent page. It marks the file list dirty so the
        // browser reloads it later.
        if (cutMode) {
            if (viewPager.getCurrentItem() == 1) {
                recentFragment.onRefresh();
                filesDirty = true;
            }
        }
    }

    public void refresh2(View view)
    {
        // The shortcut list is reloaded first on the calling thread. The read states are then
        // reloaded off the UI thread before the active page is refreshed.
        loadShortcutList(true);
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                RecentFiles.reloadReadStates(MainActivity.this);
                refreshActivePage();
            }
        },this);
    }

    public void showOpt(View view) {
        Intent action = new Intent(this,V14MenuActivity.class);
        action.putExtra("layout", LayoutIds.mainmenu);
        action.putExtra("class","MainActivity");
        action.putExtra("width",anchorView.getWidth());
        action.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Request code 11 identifies the menu result. NO_HISTORY keeps the menu out of the back
        // stack once it is left.
        startActivityForResult(action, 11);
	}

    public void searchFile(View view) {
        searchFragment.onSearchButton(true);
    }

    public void showRate(View view) {
        if (viewPager.getCurrentItem() == 1) {
            TextView button = (Button) view;
            // The low byte cycles 0 to 1 to 2 and back to 0, and the upper bits are kept. For
            // example, 0x0201 becomes 0x0202, and 0x0202 becomes 0x0200.
            int index = showProgress&0xff;
            int resId;
            if (index == 0) {
                resId = (showProgress & ~0xff) | 1;
                showProgress = resId;
                resId = StringIds.showsize;
            } else {
                resId = showProgress & ~0xff;
                if ((showProgress & 0xff) == 1) {
                    resId |= 2;
                    showProgress = resId;
                    resId = StringIds.moddate;
                } else {
                    showProgress = resId;
                    resId = StringIds.showrate;
                }
            }
            button.setText(resId);
            recentFragment.onListsChanged(null, null);
            saveSettings(this);
        }
    }
}
