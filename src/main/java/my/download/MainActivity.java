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
import androidx.fragment.app.z_2;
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
import my.dorvitra.ext.FloatingActionsMenu;

public class MainActivity extends FragmentActivity {
    /**
     * There are three pages. Position 1 is recent files, 2 is search, and every other position,
     * including 0, is the filesystem page for both title and fragment.
     */
    private class MainPagerAdapter extends z_2 {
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

    static class ListPosition {
        public List items;
        public int index;

        ListPosition(List files, int idx) {
            items = files;
            index = idx;
        }
    }

    static class FileOpenState {
        File file;
        int action;
        Uri uri;
        int mode;
        Object extra;
        /**
         * The second argument is stored in mode and the third in action; uri and extra start null.
         */
        FileOpenState(File path, int clientType, int filterValue){
            file = path;
            mode = clientType;
            action = filterValue;
        }
    }

    static int fileFilter;
    public static String currentVersion;
    static int aniMode3;
    static boolean cacheMode;
    static int displayFlags;
    static int anchor;
    static int backspaceMode;
    static Typeface boldTypeface;
    static int runCount;
    static Typeface textTypeface;
    static int paging1Mode;
    static ViewPager viewPager;
    static int goUpFlag;
    static String lastFiles;
    static int paging3Mode;
    static String lastTitle;
    static File currentDir;
    static int allowDir;
    private static View dialogView;
    static File lastFolder;
    static int lastTab;
    static app.storage.Location currentItem;
    static int lastAd;
    public static int fontIndex;
    static int resolution;
    static ListPosition lastPosition;
    public static int showStartEnd;
    static int guideCount;
    static FileOpenState pendingDocument;
    public static int remoteInfo;
    static int keyRemap;
    static Activity activeActivity;
    public static int prefFlags;
    static int pageSum;
    static Uri pendingUri;
    public static int aniMode;
    static int colorIndex;
    static boolean copyRunning;
    public static int purgeMode;
    static int autoHide;
    static String latestAd;
    public static int recentFileFlags;
    static int actionBarMode;
    static String pendingIndices;
    public static int errMode;
    static int subMotion;
    static File homeDir;
    public static int fabFlags2;
    static int orientation;
    static int divisionMode;
    public static int fabFlags;
    static int showBookmark;
    static AdBannerController bannerController;
    public static int expandMode;
    static int showStatus;
    static LayoutInflater inflater;
    public static int saveMode;
    static int stateFlags;
    static String latestVersion;
    public static int menuVersion=1;
    static int pageno;
    static boolean backupDone;
    static boolean warnMove;
    static int imageMinMode;
    static long lastRefreshTime;
    static boolean showPage;
    static int rotateMenu;
    static boolean filesDirty;
    static boolean cutMode;
    static int paging2Mode;
    static boolean adPending;
    static boolean warnSign;
    static int selBlue;
    static boolean hasSearchTab;
    static boolean warnWidth;
    static int adBoxHeight;
    static PageSource pageSource;
    static boolean warnDivide;
    static int favoritesMode;
    static InputSource bookSource;
    static boolean warnSubsize;
    static int menuBackFlag;
    static Intent pendingIntent;
    static boolean hilightFav;
    static int brightMode2;
    static boolean animate;
    static int colorDepth;
    private static x4.c_2 consentForm;
    static boolean showTime;
    static int viewMode;
    static boolean showList;
    static float textScale = 1.0F;
    public static boolean dirty;
    static long savedTime;
    public static MainActivity instance;
    static FileActionListener browser;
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
    static int savedOrientation;
    public static String sharedText;
    static int readerFlags;
    public static String currentPref;
    static final HashMap pathCache = new HashMap<>();
    /**
     * Only sharedCache is wrapped for synchronized access; pathCache is a plain HashMap.
     */
    static final Map sharedCache = Collections.synchronizedMap(new HashMap<>());
    static List cameraFolders = new ArrayList<>();
    static HashMap dirPositions=new HashMap<>();
    static int backupVersion = 3;

    private ConnectivityManager connectivityManager;
    HeightAnimation slideAnimation;
    PermissionGuide actionDialog;
    ViewGroup container;
    boolean active;
    boolean favChanged;
    String pendingName;
    String pendingPath;
    private MainPagerAdapter pagerAdapter;
    private Object lock;
    boolean paused;
    private boolean adShown;
    private SlidingTabLayout tabLayout;
    FloatingActionsMenu fabMenu;
    private boolean resumed;
    int selectedIndex;
    private int bannerHeight;
    private int counter;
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
                if (location != null && location.type() == storage.EntryTypes.ONE && !((File) MainActivity.currentItem).canRead()) {
                    FileActionListener listener = MainActivity.browser;
                    if (listener != null && ((Fragment) listener).isAdded()) {
                        MainActivity.browser.navigateTo(MainActivity.homeDir);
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
                storage.ArchiveOpener.closeSession();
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
                    MainActivity.browser.selectAndScroll((File) list.get(0), true, 400);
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
    final void openFile(File file, storage.ArchiveItem parent, boolean inplace,String from,int fsType,boolean async){
        int mfs = parent.type();
        int opt1 = 0;

        if(mfs==storage.EntryTypes.FLAG_U32){
            if(fsType!=0){
                String reqName=file.getName();
                // Bit 0x100 on the file type marks that the history string from is passed along;
                // openFileEntry tests the same bit.
                if(from!=null)openFileInternal(file,from,false,inplace,getFileType(reqName)|0x100, fsType,false);
                else openFileInternal(file,null,false,inplace,getFileType(reqName), fsType,false);
            }else{
                openDocument(file,null,false,inplace);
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
                opt1=ArchiveLoader.MODE_SKIP;
            }else{
                int[] temp;
                if(from!=null){
                    temp=HistoryUtils.parseEntryIndices(from);
                    pn[0]=from;
                }else{
                    temp=HistoryUtils.findHistory(file.getAbsolutePath(),pn);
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
                        openDocument(file,null,false,inplace);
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
                    if (archive.getFormat() == 2 && (archive.getEncryption() == 1 || archive.getEncryption() == 2 || archive.getEncryption() == 3)) {
                        String password = PasswordStore.getPassword(archive.getUri());
                        // With no stored password, or an empty one, the prompt task gets all the
                        // original arguments and this call ends without going on with the archive.
                        if (password == null || password.length() <= 0) {
                            WaitingDialog2.hideIfThreadIsLooper();
                            runOnUiThread(new PasswordPromptTask(this, archive, password, file, start, next, flags, viewer, document));
                            return;
                        }
                        archive.setPassword(password);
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
                        target = archive.findEntry(entryName);
                        try {
                            if ((readerFlags & 0x200000) != 0) {
                                viewer = 8;
                            }
                            if (epub) bookSource = new BookSource(target, this, viewer == 8);
                            else bookSource = BookSource.openBook(target, this, viewer == 8);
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
                                ArchiveDocument.entryPathOf(file.getAbsolutePath(), target.getName(), false), this, true);
                        if ((readerFlags & 0x200000) != 0) {
                            viewer = 8;
                        }
                        boolean epubEntry = "epub".equals(AppUtils.getExtension(target.getName()));
                        kind = epubEntry ? 16 : 64;
                        try {
                            if (epubEntry) bookSource = new BookSource(target, this, viewer == 8);
                            else bookSource = BookSource.openBook(target, this, viewer == 8);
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
                WaitingDialog2.hideIfThreadIsLooper();
                // If kind is still 4, the failure came before a book entry was chosen, so the
                // generic open error is shown. Otherwise the epub error names the entry that
                // failed, or the archive file if finding the entry failed.
                if (kind != 16 && kind != 64) {
                    runOnUiThread(() -> showOpenError());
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
                    String archivePath = ArchiveDocument.findArchiveFor(this, file.getAbsolutePath());
                    if (archivePath != null) {
                        // The ArchiveDocument is built only for what its constructor does; the
                        // object is not kept.
                        new ArchiveDocument(new File(archivePath), this);
                    }
                }
                bookSource = new BookSource(file, this, viewer == 8);
            } catch (Exception e) {
                WaitingDialog2.hideIfThreadIsLooper();
                runOnUiThread(() -> logEpubError(e, file));
                return;
            }
        } else if (kind == 64) {
            try {
                if (!file.exists()) {
                    // open the archive that holds the missing file
                    String archivePath = ArchiveDocument.findArchiveFor(this, file.getAbsolutePath());
                    if (archivePath != null) {
                        new ArchiveDocument(new File(archivePath), this);
                    }
                }
                bookSource = BookSource.openBook(file, this, viewer == 8);
            } catch (Exception e) {
                WaitingDialog2.hideIfThreadIsLooper();
                runOnUiThread(() -> showInvalidZipMessage());
                return;
            }
        }
        WaitingDialog2.hideIfThreadIsLooper();
        Intent intent;
        // Viewer 8 always wins; after that, readerFlags bit 0x100000 picks the recycler text
        // viewer.
        if (viewer == 8) {
            intent = new Intent(this, StyleRecycleViewActivity.class);
        } else if ((readerFlags & 0x100000) != 0) {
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
        dirPositions.put(currentItem, browser.getScrollState());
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
}
