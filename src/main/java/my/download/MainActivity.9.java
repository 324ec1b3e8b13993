package my.download;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.storage.DropboxHelper;
import app.storage.GoogleDriveHelper;
import app.storage.LocalFile;
import app.storage.Location;
import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;

import content.ContentSource;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import my.dorvitra.ext.FloatingActionsMenu;
import my.dorvitra.ext.NumberProgressBar;
import my.onedrive.AddSmbActivity;
import my.onedrive.AddWebDavActivity;
import my.onedrive.OneDriveAuth;

public class MainActivity extends FragmentActivity{

    static ViewPager viewPager;
    static int savedTab;
    static Location currentItem;
    public static int themeMode;
    static int listMode;
    static ListPosition fileTreeCache;
    static int gridColumns;
    static FileOpenState pendingDocument;
    static int textColor;
    public static int screenWidth;
    static String shortcuts;
    public static int screenHeight;
    static File homeFolder;
    static PermissionGuideDialog permissionDialog;
    public static int viewMode;
    static LayoutInflater inflater;
    static int guideFlags;
    public static int columnCount=1;
    static int lastTab;
    static long lastBackTime;
    static boolean filesDirty;
    static boolean started;
    static boolean restarted;
    static boolean deleteDone;
    static boolean permissionAsked;
    static int iconSize;
    static int rowHeight;
    static boolean hasFilesTab;
    static boolean hasSearchTab;
    static boolean cutMode;
    public static boolean dropAdded;
    static long lastRefreshTime;
    static BrowserFragment browser;
    public static int adMode;
    static RecentFragment recentFragment;
    static SearchFragment searchFragment;
    public static int accentColor;
    static String pendingPath;
    public static int backgroundColor;
    public static int textSize;
    public static int fontIndex;
    public static int searchFlags;
    public static int sortFlags;
    public static int stateFlags;
    public static String lockedRootPath;
    /**
     * Synchronized so the map can be read and changed from more than one thread.
     */
    static final Map pendingBackups=Collections.synchronizedMap(new HashMap<>());
    private ConnectivityManager connectivityManager;
    boolean loaded;
    boolean visible;
    String currentTitle;
    private Object lastResult;
    boolean restoring;
    private SlidingTabLayout tabLayout;
    FloatingActionsMenu fabMenu;
    private boolean flagL;
    int selectedIndex;
    private int savedScrollX;
    private int savedScrollY;
    private int savedPage;
    View bottomBar;
    TabAdapter tabAdapter;
    boolean menuOpen;
    boolean editing;
    boolean paused;
    boolean refreshing;
    boolean closing;
    View topBar;
    private HashMap appTargets=new HashMap<>();
    /**
     * Accepts regular files with a supported name; folders are always rejected.
     */
    private final FileFilter supportedFileFilter=new FileFilter(){
        @Override public boolean accept(File file){
            return file.isFile()&&AppUtils.isSupportedFile(file.getName());
        }
    };

    /**
     * Keeps a file, position and request type across a permission request so the action can resume
     * afterwards.
     */
    static class FileOpenState{
        Uri uri;
        Object extra;
        File file;
        int position;
        int requestType;

        FileOpenState(File file,int position,int requestType){
            this.file=file;
            this.position=position;
            this.requestType=requestType;
        }
    }

    // stateFlags 0x100000: office files are converted to PDF; fontIndex 0x20000000: they go to the Microsoft Office apps
    void openItem(final File file,final StorageFile handle,final long len2,final long dateTaken){
        // The conversion bit is checked first, so if both preference bits are set, the file is
        // converted.
        if((stateFlags&0x100000)!=0){
            openWithCopy(file,handle,len2,dateTaken);
        }else if((fontIndex&0x20000000)!=0){
            String name=file.getName();
            String ext=AppUtils.getExtension(name);
            int mode;
            // Mode 1, 2 or 3 stands for word processor, spreadsheet or presentation. Each needs
            // either its own app or the hub package to be installed; otherwise the file goes to
            // openPlainFile.
            if(AppUtils.isWordProcessorExtension(ext)&&AppUtils2.isAnyAppInstalled(this,"com.microsoft.office.word","com.microsoft.office.officehubrow")){
                mode=1;
            }else if(AppUtils.isSpreadsheetExt(ext)&&AppUtils2.isAnyAppInstalled(this,"com.microsoft.office.excel","com.microsoft.office.officehubrow")){
                mode=2;
            }else if(AppUtils.isPresentationExtension(ext)&&AppUtils2.isAnyAppInstalled(this,"com.microsoft.office.powerpoint","com.microsoft.office.officehubrow")){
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
            final String file2=AppUtils.getExtension(file.getName());
            new MessageDialog(this,getString(StringIds.offices),getString(StringIds.officeguide),
                    getString(StringIds.topdf),false,true,true,getString(StringIds.cont),false){
                @Override public void onPositiveClicked(){
                    // Settings are written only when isDoNotShowAgain() returns false; otherwise
                    // only this file is handled and no setting changes.
                    if(!isDoNotShowAgain()){
                        stateFlags|=0x100000;
                        // 0xDFFFFFFF is ~0x20000000. Clearing it keeps the two preference bits
                        // exclusive, mirroring the negative branch below.
                        fontIndex&=0xDFFFFFFF;
                        saveSettings(MainActivity.this);
                    }
                    MainActivity.this.openWithCopy(file,handle,len2,dateTaken);
                }

                @Override public void onNegativeClicked(){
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
                        if(AppUtils.isWordProcessorExtension(file2)&&AppUtils2.isAnyAppInstalled(MainActivity.this,"com.microsoft.office.word","com.microsoft.office.officehubrow")){
                            mode=1;
                        }else if(AppUtils.isSpreadsheetExt(file2)&&AppUtils2.isAnyAppInstalled(MainActivity.this,"com.microsoft.office.excel","com.microsoft.office.officehubrow")){
                            mode=2;
                        }else if(AppUtils.isPresentationExtension(file2)&&AppUtils2.isAnyAppInstalled(MainActivity.this,"com.microsoft.office.powerpoint","com.microsoft.office.officehubrow")){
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
        AppUtils2.startPdfExport(this,ext,src,cacheFile,result,pb,text,desc,btn,new Runnable(){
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
                    openWithViewer(handle,path,mode,file);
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
        showFtpDialog(null);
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

            @Override public void onNegativeClicked(){
                // The two buttons pass different account-type flags; the negative one acts only
                // when dismissed is set.
                if(dismissed) OneDriveAuth.acquireTokenAsync(MainActivity.this,true);
            }

            @Override public void onPositiveClicked(){
                OneDriveAuth.acquireTokenAsync(MainActivity.this,false);
            }
        };
        dlg.onNeutral();
        dlg.showDialog();
    }

    public void addOther(View view){
        ChoiceDialog dlg=new ChoiceDialog(this,getString(StringIds.addapp),AppUtils.formatText(getString(StringIds.addotherapp_desc)),
                getString(StringIds.systemapp),getString(StringIds.downloadapp),getString(StringIds.info),false,true){
            @Override public void onFirstButton(){
                // false for a system app, true for a downloaded one.
                MainActivity.this.pickOtherApp(false);
            }

            @Override public void onThirdButton(){
                if(dismissed) AppUtils2.openUrl(MainActivity.this,"https://help.example/addotherapp");
            }

            @Override public void onSecondButton(){
                MainActivity.this.pickOtherApp(true);
            }
        };
        dlg.setupButtons();
        dlg.showDialog();
    }

    public void addSftp(View view){
        showSftpDialog(null);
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
            @Override public void onItemClick(){
                int position=selectedPosition;
                if(position==1){
                    if(shortcuts==null){
                        MainActivity.this.setSearchFolders(homeFolder.getAbsolutePath());
                        return;
                    }
                    // home folder and shortcut folders joined by tabs
                    final StringBuilder folders=new StringBuilder(homeFolder.getAbsolutePath());
                    StringBuilder remotes=new StringBuilder();
                    for(String line:shortcuts.split("\n")){
                        // Each shortcut line must contain a tab; the path is its second tab field,
                        // and a line without a tab throws here.
                        String path=line.split("\t")[1];
                        // Types above FLAG_T16 are remote. They are listed in a guide, but they
                        // are still appended to the folder list.
                        if(ArchiveLoader.getLocation(MainActivity.this,path,true).type()>StorageUris.FLAG_T16){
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
                                AppUtils.formatText(MainActivity.this.getString(StringIds.unsupportremote)+"\n\n"
                                        +remotes.substring(1)),MainActivity.this.getString(StringIds.ook),false,false){
                            @Override public void onPositiveClicked(){
                                MainActivity.this.setSearchFolders(folders.toString());
                            }
                        }.showDialog();
                        return;
                    }
                    MainActivity.this.setSearchFolders(folders.toString());
                }else if(position==2){
                    // A remote current folder is searched through its local file path, and only
                    // after the user confirms the guide.
                    if(currentItem.type()>StorageUris.FLAG_T16){
                        final String path=((StorageFile)currentItem).getLocalFile(MainActivity.this).getAbsolutePath();
                        new MessageDialog(MainActivity.this,MainActivity.this.getString(StringIds.guide),
                                AppUtils.formatText(MainActivity.this.getString(StringIds.unsupportremote)+"\n\n- "
                                        +ArchiveLoader.getDisplayPath(MainActivity.this,path)),MainActivity.this.getString(StringIds.ook),false,false){
                            @Override public void onPositiveClicked(){
                                MainActivity.this.setSearchFolders(path);
                            }
                        }.showDialog();
                        return;
                    }
                    MainActivity.this.setSearchFolders(((File)currentItem).getAbsolutePath());
                }else if(position==3){
                    MainActivity.this.pickSearchFolder();
                }else{
                    // Item 0 (all folders) passes null.
                    MainActivity.this.setSearchFolders(null);
                }
            }
        }.showDialog();
    }

    public void changeSearchOpt(View view){
        if(searchFragment.isSearching()){
            Toast.makeText(this,StringIds.pleasestopsearch,Toast.LENGTH_SHORT).show();
            return;
        }
        String title=getString(StringIds.searchopt);
        String[] items=getResources().getStringArray(ArrayIds.searchopt);
        int flags=searchFlags;
        // the first two options are kept as "off" bits
        boolean[] checked={(0x40000&flags)==0,(0x80000&flags)==0,(0x100000&flags)!=0,(flags&0x800000)!=0};
        new MultiChoiceDialog(this,title,items,checked){
            @Override public void onChecked(boolean[] checked){
                // The first two items are stored inverted and the last two directly. Example:
                // flags holding 0x40000 show item 0 unchecked. Only these four bits are rewritten;
                // other bits keep their values.
                searchFlags=checked[0]?searchFlags&~0x40000:searchFlags|0x40000;
                searchFlags=checked[1]?searchFlags&~0x80000:searchFlags|0x80000;
                searchFlags=checked[2]?searchFlags|0x100000:searchFlags&~0x100000;
                searchFlags=checked[3]?searchFlags|0x800000:searchFlags&~0x800000;
                saveSettings(MainActivity.this);
            }
        }.showDialog();
    }

    public void changeSort2(View view){
        String[] items={getString(StringIds.sort_name_up2),getString(StringIds.sort_name_dw2),getString(StringIds.sort_path_up),
                getString(StringIds.sort_path_dw),getString(StringIds.sort_date_up),getString(StringIds.sort_date_dw)};
        // Only the low four bits carry the sort choice that is shown as selected.
        new SortDialog(this,this,getString(StringIds.selectsort2),items,sortFlags&0xf).showDialog();
    }

    public void changeStorageView(View view){
        loadStorageList(false);
        // viewMode 1 refreshes the list form; every other mode refreshes the view form.
        if(viewMode!=1) updateStorageView(true);
        else updateStorageList(true);
        if(hasFilesTab) clearClipboardState();
    }

    public void changeView(View view){
        String[] items={getString(StringIds.selectsort2),getString(StringIds.extfilter),getString(StringIds.preview)};
        new ViewSetupDialog(this,this,getString(StringIds.viewsetup),items,-1).showDialog();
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
            if(UsbStorage.needsPermission()){
                UsbStorage.requestPermission(this,true);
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
                        showCreateFolderDialog(LocalFile.create(dir,MainActivity.this));
                    }

                    @Override public void onNeedAccess(final String volume){
                        (permissionDialog=new PermissionGuideDialog(MainActivity.this,StringIds.info){
                            @Override public void onNegativeClicked(){
                                // Cleared on both buttons so no stale dialog reference remains.
                                permissionDialog=null;
                                if(checked) StorageHelper2.openStorageSettings(MainActivity.this);
                            }

                            @Override public void onPositiveClicked(){
                                permissionDialog=null;
                                // Request type 4 matches the code given to checkWritePermission
                                // above. The state is kept so the result of access request 42 can
                                // return to this folder.
                                pendingDocument=new FileOpenState(dir,0,4);
                                StorageHelper2.requestAccess(MainActivity.this,StorageHelper2.getAccessTarget(volume),42);
                            }
                        }).showDialog();
                    }
                });
                return;
            }
            folder=(LocalFile)currentItem;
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
                    for(File p:paths) pendingHandles.add(ArchiveLoader.getLocation(this,p.getAbsolutePath(),p.isDirectory()));
                    CharSets.showDeleteHandles(pendingHandles,this,null);
                }else if(StorageHelper2.isInsideMountedPath(paths.get(0))){
                    StorageHelper2.checkWritePermission(paths.get(0),this,0,new StorageHelper2.PathCallback(){
                        @Override public void onUriGranted(Uri uri,String path){
                            browser.deleteWithUri(uri,path);
                            deleteDone=true;
                        }

                        // Without granted access nothing is deleted and no message is shown.
                        @Override public void onNeedAccess(String volume){}
                    });
                }else CharSets.showDeleteConfirm(paths,this,false,null);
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
                    CharSets.showDeleteConfirm(keep,this,false,null);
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
        recentFragment.excludeChecked();
        filesDirty=true;
    }

    public void goHome(View view){
        if(viewPager.getCurrentItem()==0){
            int flags=guideFlags;
            // the shortcut guide is shown only once
            if((flags&0x10000)==0){
                guideFlags=flags|0x10000;
                saveSettings(this);
                new MessageDialog(this,getString(StringIds.gohome)+"/"+getString(StringIds.shortcut),
                        AppUtils.formatText(getString(StringIds.shortcut_desc)),false,false){
                    // Both buttons open the home folder; the guide bit was already saved before it
                    // was shown.
                    @Override public void onNegativeClicked(){
                        MainActivity.this.openHome();
                    }

                    @Override public void onPositiveClicked(){
                        MainActivity.this.openHome();
                    }
                }.showDialog();
            }else{
                openHome();
            }
        }
    }

    public void goNDrive(View view){
        StorageShortcuts.openNDrive(this);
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
                final StorageFile parent=folder.getParentFolder();
                // A parent equal to the folder means the top is reached; otherwise the parent
                // opens on a background thread.
                if(!folder.equals(parent)){
                    AppUtils.runInBackground(new Runnable(){
                        @Override public void run(){
                            browser.openRemoteFolder(parent,true,false,true);
                        }
                    },this);
                }
            }
        }
    }

    public void goSDCard(View view){
        // The SD card path is read again on every tap, so a card mounted later is found.
        StorageShortcuts.sdCardPath=StorageHelper2.getSdCardPath(this);
        StorageShortcuts.openSdCard(this);
    }
}
