package my.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.storage.GoogleDriveHelper;
import app.storage.Location;
import app.storage.SafFile;
import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;
import app.storage.VirtualEntry;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import my.dorvitra.ext.FloatingActionsMenu;

public class MainActivity extends FragmentActivity {
	static ViewPager viewPager;
	static String lastDest;
	static int sortMode;
	static Location currentItem;
	static int viewSideMode;
	static Activity activeActivity;
	static Uri pendingUri;
	static String lastFiles;
	static File homeDir;
	public static int expandMode;
	static String searchFolder;
	static boolean deleteDone;
	static int expandInfo;
	static boolean restartPending;
	static PageSource copyTask;
	static int keyboardMode;
	static TaskRunner taskRunner;
	static boolean initialized;
	static int fileFilter;
	static Intent pendingIntent;
	static int borderColor;
	static int lastTab;
	private static x4.c_2 consentForm;
	static FileActionListener browser;
	public static int prefFlags;
	static FileOperationListener recentFragment;
	static SearchFragment searchFragment;
	public static int keepRatio;
	public static int fabFlags;
	static String lastTitle;
	static String speechInfo;
	public static int displayFlags;
	static String searchText;
	static String currentVersion;
	public static int fontIndex;
	static String brightSet;
	static int backupVersion=3;
	private ConnectivityManager connectivityManager;
	HeightAnimation slideAnimation;
	boolean busy,busy2;
	String pendingPath;
	String pendingTitle;
	private Object lock;
	boolean busy3;
	private SlidingTabLayout tabLayout;
	FloatingActionsMenu fabMenu;
	int selectedIndex;
	private int counter;
	private int headerHeight;
	private int bannerHeight;
	View headerView;
	boolean bookmarkDirty,dirty,pendingReload,pendingRestart;
	View anchorView;
	private BroadcastReceiver networkReceiver;
	private HashMap appTargets=new HashMap<>();
	private final FileFilter imageFilter=new FileFilter(){
			public boolean accept(File file){return file.isFile()&&AppUtils.isImagePath(file.getName());}
	};
	private final FileFilter extensionFilter=new FileFilter(){
			public boolean accept(File file){return file.isFile()&&AppUtils.isPlainTextExtension(AppUtils.getExtension(file.getName()));}
	};
	Handler handler=new Handler();
	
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
				,AppUtils.styleDescriptionPart(AppUtils2.isHeaderEncrypted2(doc.getHeader())?getString(StringIds.password2):
				getString(StringIds.password)+"\n\n- "+doc.getEntryName(),0,0),title != null ? getString(StringIds.invalidpass) : null,doc,target,shortName
		,origFileSource,longNameIndex,longNameLength,doc0);
		dialog.applyDialogSize();
	}
	
	private void showEpubError(Exception e,File target){
		Toast.makeText(this,StringIds.invalidzip,Toast.LENGTH_SHORT).show();
		AppUtils.reportError(this,"epub error:"+AppUtils.stackTraceToString(e),target,null);
	}
	
	private void setSearchQuery(String query){
		boolean wasEmpty=(searchText == null);
		// The check is null-safe. Results are always cleared, but a new search starts only when
		// the query actually changed.
		boolean same = (wasEmpty && query == null)||(!wasEmpty && searchText.equals(query));
		searchText=query;
		searchFragment.clearResults();
		if(!same)
			searchFragment.startSearch();
	}
	
	private void showCreateFolderDialog(final StorageFile target){
		NameInputDialog dialog = new NameInputDialog(this,getString(StringIds.createfolder),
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
	
	static void setCurrentActivity(Activity activity){
		activeActivity=activity;
		// Switching activity discards any uri still waiting to be handled.
		pendingUri=null;
		initUsbRoot(activity);
	}
	
	static void removeBookmarks(SharedPreferences prefs,String origPath,boolean isTree){
		if(lastFiles!=null&&lastFiles.length()>0){
			StringBuilder sb=new StringBuilder();
			SharedPreferences.Editor ed=prefs.edit();
			StringTokenizer tokenizer=new StringTokenizer(lastFiles,"\n");
			String str;
			while(tokenizer.hasMoreTokens()){
				str=tokenizer.nextToken();
				String[] tokens;
				// Entries may carry a three-character "v2:" or "v3:" prefix, which is stripped so
				// that tokens[0] is always the bare path.
				if(str.startsWith("v2:")||str.startsWith("v3:")) tokens=str.substring(3).split("\t");
				else tokens=str.split("\t");
				//isTree면 하위 경로까지 모두 지움
				if((!isTree&&tokens[0].equals(origPath))||(isTree&&tokens[0].startsWith(origPath))){
					ed.remove("bm-img-"+tokens[0]);
					ed.remove("bm-txt-"+tokens[0]);
					ReadStateCache.removeReadState(tokens[0],true);
					continue;
				}
				sb.append('\n');
				sb.append(str);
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
		AppUtils.reportError(this,"epub error:"+AppUtils.stackTraceToString(e),target,null);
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
				if(dismissed) MainActivity.this.clearTempFolder(false);
			}
			public void onPositive(){
				new MessageDialog(MainActivity.this,MainActivity.this.getString(StringIds.tempopt2),
						MainActivity.this.getString(StringIds.forcedelete),MainActivity.this.getString(StringIds.deleteall2),
						MainActivity.this.getString(StringIds.noo)){
					public void onNegative(){
						if(dismissed){
							Dialog dialog=WaitDialog.create(MainActivity.this);
							TextView desc=(TextView)dialog.findViewById(ViewIds.desc);
							View spacer=dialog.findViewById(ViewIds.spc);
							desc.setVisibility(View.VISIBLE);
							desc.setText("...");
							spacer.setVisibility(View.VISIBLE);
							// The two delete paths differ only in the last argument, 0 here and -1
							// below.
							AppUtils2.deleteTempFiles(MainActivity.this,desc,dialog,false,0);
						}
					}
					public void onPositive(){
						Dialog dialog=WaitDialog.create(MainActivity.this);
						TextView desc=(TextView)dialog.findViewById(ViewIds.desc);
						View spacer=dialog.findViewById(ViewIds.spc);
						desc.setVisibility(View.VISIBLE);
						desc.setText("...");
						spacer.setVisibility(View.VISIBLE);
						AppUtils2.deleteTempFiles(MainActivity.this,desc,dialog,false,-1);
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
				if(!wasAppData&&address!=null){
					AppUtils.runInBackground(new Runnable(){
							public void run(){
								File cache;
								// The scheme prefix selects the remote file class used to find the
								// cache folder. An unknown scheme returns before anything is
								// deleted.
								if(address.startsWith("smb://"))
									cache=new my.onedrive.SmbFile(address,true).getCacheFile(MainActivity.this);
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
								AppUtils2.deleteBook(MainActivity.this,address);
								CharSets.removeShortcutsWithPrefix(cache.getAbsolutePath());
								// Only the storage reload is posted to the UI thread. The
								// read-state and recent-list updates below run on this background
								// thread.
								MainActivity.this.runOnUiThread(() -> {
									FileActionListener current=browser;
									if(current!=null) current.reloadStorages();
								});
								ReadStateCache.removeReadState(cache.getAbsolutePath(),true);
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
				MainActivity.this.updateStorageList();
			}
		};
		dialog.showDialog();
	}
	
	private void openAsImage(File file,boolean resume){
		openImageViewer(file,null,false,resume,getFileType(file.getName()),1,false);
	}
	
	private void openInViewer(File file,StorageFile source,boolean resume){
		openDocument(file,source,resume,null,0,false);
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
	
	static void openSetting(Activity activity,String className){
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
		else browser.openFileAt(new File(encoded),true,400);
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
		
		CharSequence msg2=AppUtils.styleDescriptionPart(msg+getString(StringIds.currentvalue)+getString(StringIds.using2),msg.length(),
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
	
	private void showRestoreDialog(){
		List allBackups=AppUtils2.findBackupFiles();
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
	static void appendSizeInfo(String[] bookmarkItem){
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
	static int getFileType(String path){
        String fileName=AppUtils.getExtension(path);
        if(AppUtils.isArchiveExtension(fileName)) return 4;
        return(AppUtils.isPlainTextExtension(fileName)?2:
			("pdf".equals(fileName)?8:
		("epub".equals(fileName)?16:(AppUtils.isKindleExtension(fileName)?64:(AppUtils.isImageExtension(fileName)?1:
			(AppUtils.isOfficeDocument(fileName)?32:0))))));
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
        return res.getDimensionPixelSize(DimenIds.maru_storage_icon_h)
			-res.getDimensionPixelSize(DimenIds.maru_icon_text_size)-AppUtils.dpToPx(this,4.0F);
    }
	
	static void checkPassword(final Activity activity,final PdfDocumentCache doc,final Runnable grantAct,final Runnable deniedAct,String errorString){
		new PasswordDialog(activity,activity.getString(StringIds.invalidimage5)
				,AppUtils.styleDescriptionPart(activity.getString(StringIds.password)+"\n\n- "+doc.getName(),0,0)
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
			List lastEntries=a9.a_2.e(lastFiles,'\n',100);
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
}
