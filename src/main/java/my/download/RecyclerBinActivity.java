/*
 * Shows and manages a recycle bin kept as a tab-separated list file in external storage, whose
 * lines point at trashed copies. Trashing, purging and loading each copy the surviving lines to a
 * temp file and then replace the list with it, dropping entries that expired or whose trash file
 * was removed. Loading runs in the background, fills loadedEntries newest first, and updateSummary
 * swaps them in for the adapter. Restoring walks an iterator over the selected row indices in
 * restoreNext. When an item needs a decision, a dialog is posted and the loop stops, to be resumed
 * by that dialog with the same iterator and restored list. Once the iterator is exhausted,
 * restored entries are passed back into a reload so their lines are dropped, and a result dialog
 * follows.
 */
package my.download;

import my.dorvitra.FilesystemFragmentV21;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.api.client.util.IOUtils;

import app.storage.SafFile;
import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import my.dorvitra.BrowserUtils;
import androidx.documentfile.provider.DocumentFile;

public class RecyclerBinActivity extends Activity 
{
	/**
	 * Rows shown by the adapter; the indices kept in selected are positions in this list.
	 */
	private ArrayList<FileEntry> entries = new ArrayList();
	/** The rows a background load built; updateSummary swaps them in on the UI thread. */
	private ArrayList<FileEntry> loadedEntries;
	/**
	 * Checked row positions in click order. restoreNext iterates this list directly and removes
	 * each index whose item was restored.
	 */
	private ArrayList<Integer> selected = new ArrayList();
	private RecyclerView recyclerView;
	private RecyclerBinAdapter adapter;
	private TextView summaryText;
	/**
	 * Totals from the last load, used for the summary line; loadEntries resets them before
	 * counting.
	 */
	private long totalSize;
	private int fileCount, folderCount;
	private CheckBox selectAllBox;
	private AdBannerController adBanner;
	private ViewGroup adContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With a saved state, settings are reinitialised from preferences before the theme and the
		// flags read below.
		if (savedInstanceState != null) 
		{
			MainActivity.initActivity(this);
			MainActivity.loadSettings(getSharedPreferences("guelga-pref", MODE_PRIVATE));
		}
		AppUtils.applyTheme(this, false);
		if (MainActivity.fullscreenMode > 0) this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.recyclebinactivity);
		
		this.summaryText = (TextView)this.findViewById(R.id.desc2);
		
		Button trashBtn = (Button)this.findViewById(R.id.bg3);
		trashBtn.setBackgroundResource(AppUtils.getMainButtonRes());
		AppUtils.setTextColorAlt(trashBtn);
		trashBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Restoring runs under the waiting indicator, and a fresh restored list collects
				// the entries moved back during this run.
				if (selected.size() == 0) return;
				AppUtils.showWaitingRunnable(RecyclerBinActivity.this, new Runnable() {
					@Override
					public void run() {
						ArrayList restored = new ArrayList();
						// The iterator runs over selected itself, so each success removes its
						// index from the selection.
						restoreNext(selected.iterator(), restored);
					}
				});
			}
		});
		
		Button trashBtn2 = (Button)this.findViewById(R.id.bg4);
		trashBtn2.setBackgroundResource(AppUtils.getMainButtonAltRes());
		AppUtils.setTextColorByTheme(trashBtn2);
		trashBtn2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (selected.size() == 0) return;
				MessageDialog dlg = new MessageDialog(RecyclerBinActivity.this, 
					RecyclerBinActivity.this.getString(R.string.delforever), RecyclerBinActivity.this.getString(R.string.delforever_desc)) 
				{
					@Override
					public void onPositive() 
					{
						// Entries are copied out before the selection is cleared; refreshList then
						// deletes their trash files while it rewrites the list.
						ArrayList<FileEntry> toDelete = new ArrayList();
						for (int idx : selected) toDelete.add(entries.get(idx));
						selected.clear();
						refreshList(toDelete, false);
					}
				};
				dlg.startBlinkAnimation();
				dlg.showDialog();
			}
		});
		
		this.recyclerView = (RecyclerView)this.findViewById(R.id.list);
		this.recyclerView.setHasFixedSize(true);
		BrowserUtils.styleScrollbar(this.recyclerView);

		this.recyclerView.setLayoutManager(new FilesystemFragmentV21.MyLinearLayoutManager(this));
		CheckBox keep1dayChk = (CheckBox)this.findViewById(R.id.keep1day);
		// Bit 0x400000 of fsType switches the expiry used by the purge, load and trash paths from
		// one day to seven.
		if ((MainActivity.fsType & 0x400000) != 0) keep1dayChk.setChecked(true);
		keep1dayChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (isChecked) MainActivity.fsType |= 0x400000;
				else 
				{
					// Clearing the bit can leave items that are already older than one day, so a
					// purge runs at once in the background.
					MainActivity.fsType &= ~0x400000;
					RecyclerBinActivity.purgeExpired(RecyclerBinActivity.this);
				}
				MainActivity.saveSettings(RecyclerBinActivity.this);
			}
		});
		// The first load also deletes expired trash files and rewrites the list before rows
		// appear.
		this.refreshList(null, false);
		this.selectAllBox = (CheckBox)this.findViewById(R.id.chkall);
		this.adContainer = (ViewGroup)this.findViewById(R.id.adbox);
		if (MainActivity.adMode == 1) adContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		if (this.adBanner != null) {
			this.adBanner.stopRefresh();
			this.adBanner = null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Gaining focus restarts the banner; losing it stops refreshing and drops the banner, so a
		// new one is created on the next focus.
		if (hasFocus) this.startAd();
		else if (this.adBanner != null)
		{
			this.adBanner.stopRefresh();
			this.adBanner = null;
		}
	}

	public void startAd()
	{
		// Any previous banner is stopped before a new one replaces it.
		if (this.adBanner != null) this.adBanner.stopRefresh();
		if (MainActivity.adMode == 1)
		{
			this.adBanner = AdBannerController.createFixedBanner(this.adContainer, this);
			this.adBanner.flushPending();
		}
	}
	
	/**
	 * One line of the list file. Flags bit 1 marks a folder, and bit 2 marks a trash file whose
	 * deletion had to wait because USB storage wasn't usable. restoredPath is set only when an
	 * item went back somewhere other than originalPath.
	 */
	class FileEntry
	{
		long deletedAt, size;
		String trashPath, originalPath;
		String restoredPath;
		int flags;
		
		FileEntry(long deletedAt, long size, String path1, String path2, int flags)
		{
			this.deletedAt = deletedAt;
			this.size = size;
			this.trashPath = path1;
			this.originalPath = path2;
			this.flags = flags;
		}
		
		@Override
		public String toString() {
			SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd HH:mm");
			return this.originalPath + "," + sdf.format(new Date(this.deletedAt)) + "," + this.size;
		}
	}

	/**
	 * Runs the purge off the calling thread; nothing is reported back to the activity.
	 */
	static void purgeExpired(final Activity activity) 
	{
		AppUtils.runInBackground(new Runnable() {
			@Override
			public void run() { purgeExpiredFile(activity); } }, null);
	}

	// Each line of the list: deletedAt \t trashPath \t size \t originalPath \t flags
	private static void purgeExpiredFile(Activity activity) 
	{
		// The list and its temp copy sit in the root of external storage; the temp replaces the
		// list only after every line has been written.
		File listFile = new File(Environment.getExternalStorageDirectory(), ".maru_recycle.txt");
		File newFile = new File(Environment.getExternalStorageDirectory(), ".maru_recycle.tmp");
		try (FileOutputStream fos = new FileOutputStream(newFile);
			LineNumberReader lnr = new LineNumberReader(new InputStreamReader(new FileInputStream(listFile), java.nio.charset.StandardCharsets.UTF_8))) {
			String r;
			// flag 0x400000 keeps items for 7 days instead of 1
			long expireAge = 86400 * 1000;
			if ((MainActivity.fsType & 0x400000) != 0) expireAge = 7 * 86400 * 1000;

			while ((r = lnr.readLine()) != null) {
				String[] p = r.split("\t");
				// Lines with fewer than five fields are left out of the rewritten list.
				if (p.length <= 4) continue;
				
				// An unparsable time reads as 0, which makes the entry count as expired.
				long deletedAt = AppUtils.parseLongOr(p[0], 0);
				long diff = System.currentTimeMillis() - deletedAt;
				if (diff > expireAge)
				{
					// The line is kept when deletion failed (-1) or had to wait (2), so the trash
					// file stays listed for a later purge.
					if (deleteItem(new File(p[1]), activity) == 0) continue;
				}
				
				fos.write(r.getBytes(java.nio.charset.StandardCharsets.UTF_8));
				fos.write('\n');
			}	
			lnr.close();
			fos.close();
			
			// An IOException thrown earlier skips this swap and leaves the old list in place.
			listFile.delete();
			newFile.renameTo(listFile);
		}
		catch (IOException e) {
		}
	}
		
	private void updateSummary() 
	{
		// loadedEntries is cleared, so a later call without a new load keeps the current rows.
		if (this.loadedEntries != null) this.entries = this.loadedEntries;
		this.loadedEntries = null;
		if (this.entries.size() > 0)
		{
			// The adapter and the select-all wiring are made once, on the first non-empty load.
			if (this.adapter == null)
			{
				this.adapter = new RecyclerBinAdapter();
				this.recyclerView.setAdapter(this.adapter);
				ReplaceTextActivity.setupCheckAll(this, this.selectAllBox, this.adapter, this.selected);
			}
			else this.adapter.notifyDataSetChanged();

			int msgId = R.string.copysum;
			// Example: 2 files and 1 folder pick copysum2, 0 files and 3 folders pick copysum3,
			// and files without folders pick copysum; {0} is files, {1} folders, {2} the formatted
			// total size.
			if (this.folderCount > 0 && this.fileCount > 0) msgId = R.string.copysum2;
			else if (this.folderCount > 0) msgId = R.string.copysum3;
			this.summaryText.setText(this.getString(msgId).replace("{0}", String.valueOf(this.fileCount)).replace("{1}", String.valueOf(this.folderCount))
				.replace("{2}", AppUtils.formatBytes(this.totalSize)));
		}
		else
		{
			// An emptied list still notifies an existing adapter so the removed rows disappear.
			if (this.adapter != null) this.adapter.notifyDataSetChanged();
			this.summaryText.setText("(" + this.getString(R.string.nochild) + ")");
		}
		// The select-all box is only cleared here, never set.
		if (this.selected.size() == 0) this.selectAllBox.setChecked(false);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		ActivityTracker.onActivityOpened(this);
		// Orientation value 4 locks the current orientation instead of passing the setting
		// through.
		if (MainActivity.orientation != 4) this.setRequestedOrientation(MainActivity.orientation);
		else AppUtils.lockCurrentOrientation(this);
		AppUtils.applyWindowBrightness(this.getWindow(), MainActivity.brightMode2);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}

	/**
	 * Rebuilds rows and totals from the list file on a background thread. Entries whose trash path
	 * is in moreDeleted, or that have expired, get their trash file deleted. Lines whose deletion
	 * succeeded are dropped from both the rewritten file and the rows.
	 */
	private void loadEntries(ArrayList<FileEntry> moreDeleted) 
	{
		File listFile = new File(Environment.getExternalStorageDirectory(), ".maru_recycle.txt");
		File newFile = new File(Environment.getExternalStorageDirectory(), ".maru_recycle.tmp");
		try (FileOutputStream fos = new FileOutputStream(newFile);
			LineNumberReader lnr = new LineNumberReader(new InputStreamReader(new FileInputStream(listFile), java.nio.charset.StandardCharsets.UTF_8))) {
			String r;
			RecyclerBinActivity.this.totalSize = 0;
			RecyclerBinActivity.this.folderCount = RecyclerBinActivity.this.fileCount = 0;
			ArrayList<FileEntry> loaded = new ArrayList();
			long expireAge = 86400 * 1000;
			if ((MainActivity.fsType & 0x400000) != 0) expireAge = 7 * 86400 * 1000;
			
			while ((r = lnr.readLine()) != null) 
			{
				String[] p = r.split("\t");
				if (p.length <= 4) continue;
				// Fields are: 0 deletion time in ms, 1 trash path, 2 size, 3 original path, 4
				// flags.
				int flags = Integer.parseInt(p[4]);
				int doDelete = 0;
				// && binds tighter than ||, so a line is handled when it is listed in moreDeleted
				// or when it has expired, whether or not moreDeleted is null.
				if (moreDeleted != null && containsPath(p, moreDeleted) 
					|| System.currentTimeMillis() - AppUtils.parseLongOr(p[0], 0) > expireAge)
				{
					// a positive result means the deletion is pending and is shown as a mark on the row
					doDelete = deleteItem(new File(p[1]), RecyclerBinActivity.this);
					// A result of 0 drops the line; -1 keeps it unmarked; 2 keeps it and is ORed
					// into flags as the bit 2 mark.
					if (doDelete == 0) continue;
					else if (doDelete < 0) doDelete = 0;
				}
				fos.write(r.getBytes(java.nio.charset.StandardCharsets.UTF_8));
				fos.write('\n');
				// The totals count every kept line, including those marked as pending.
				long size = Long.parseLong(p[2]);
				RecyclerBinActivity.this.totalSize += size;
				if ((flags & 1) != 0) RecyclerBinActivity.this.folderCount++;
				else RecyclerBinActivity.this.fileCount++;
				loaded.add(new FileEntry(Long.parseLong(p[0]), size, p[1], p[3], flags | doDelete));
			}
			lnr.close();
			fos.close();
			
			listFile.delete();
			newFile.renameTo(listFile);
			// Sorts newest deletion first, because the comparator subtracts first.deletedAt from
			// second.deletedAt.
			Collections.sort(loaded, new FileEntryComparator(this));
			this.loadedEntries = loaded;
			// Only a reload that removed entries refreshes the main browser list.
			if (moreDeleted != null && moreDeleted.size() > 0) RecyclerBinActivity.refreshMainList();
		}
		catch (IOException e) {
		}
	}

	/**
	 * Only field 1, the trash path, is compared with each entry.
	 */
	private boolean containsPath(String[] paths, ArrayList<FileEntry> entries) 
	{
		for (FileEntry entry : entries) 
		{
			if (paths[1].equals(entry.trashPath)) return true;
		}
		return false;
	}
	
	public void goHelp(View v) {
		BrowserUtils.openUrl(this, "https://help.example/recyclebin");
	}

	/**
	 * doRestore tells showRestoreResult whether moreDeleted holds restored items to report or
	 * items that were deleted forever.
	 */
	private void refreshList(final ArrayList<FileEntry> moreDeleted, final boolean doRestore) 
	{
		// loadEntries rebuilds entries, so the selected indices would no longer match.
		this.selected.clear();
		AppUtils.runAsyncTask(new Runnable() {
			@Override
			public void run() { loadEntries(moreDeleted); } },
			new Runnable() {
				@Override
				public void run() { showRestoreResult(moreDeleted, doRestore); } }, null);
	}

	/**
	 * Reports a finished restore run. It builds a message naming what came back and works out the
	 * single directory that every restored item went to, if there is one. That directory is handed
	 * to ReturnDirDialog.
	 */
	private void showRestoreResult(ArrayList restored, boolean doRestore) 
	{
		this.updateSummary();
		// restored is the moreDeleted list from refreshList, and it is null for a plain reload.
		int msgCount = restored != null ? restored.size() : 0;
		if (doRestore && msgCount > 0)
		{
			FileEntry fe = (FileEntry)restored.get(0);
			String commonPath = "/", msg, defLabel = this.getString(R.string.ook);
			boolean section = false;
			// For several items the message names the first one and the count of the others; for
			// example, 3 items put 2 into {1}.
			if (msgCount > 1)
			{
				String firstName = fe.restoredPath != null ? fe.restoredPath : new File(((FileEntry)restored.get(0)).originalPath).getName();
				msg = this.getString(R.string.file_etc).replace("{0}", firstName);
				msg = msg.replace("{1}", String.valueOf(msgCount - 1));
				msg = "\n\n" + msg;
				commonPath = null;
				// commonPath becomes the directory shared by every item, or null once two differ;
				// /sdcard/A/x and /sdcard/A/y give /sdcard/A, and adding /sdcard/B/z gives null.
				for (Object obj : restored) 
				{
					fe = (FileEntry)obj;
					String path = fe.restoredPath; 
					if (path != null) 
					{
						// A restoredPath without a slash holds only a new name in the original
						// directory, so the parent comes from originalPath.
						int lp = path.lastIndexOf('/');
						if (lp > 0) path = fe.restoredPath.substring(0, lp);
						else if (lp == 0) path = "/";
						else path = fe.originalPath.substring(0, fe.originalPath.lastIndexOf('/'));
					}
					else
					{
						path = fe.originalPath;
						path = path.substring(0, path.lastIndexOf('/'));
						// A file directly under the root leaves an empty prefix, which is turned
						// into "/".
						if (path.length() == 0) path = "/";
					}
					if (commonPath == null) commonPath = path;
					else if (!path.equals(commonPath))
					{
						commonPath = null;
						break;
					}
				}
			}
			else
			{
				if (fe.restoredPath != null)
				{
					// A single item that was moved or renamed is shown as its old name, an arrow
					// and its new path.
					msg = "\n\n" + new File(fe.originalPath).getName() + " -> " + fe.restoredPath;
					int lp = fe.restoredPath.lastIndexOf('/');
					// When lp is 0, commonPath keeps its initial "/".
					if (lp > 0) commonPath = fe.restoredPath.substring(0, lp);
					else if (lp != 0) commonPath = fe.originalPath.substring(0, fe.originalPath.lastIndexOf('/'));
				}
				else
				{
					msg = "\n\n" + new File(fe.originalPath).getName();
					commonPath = fe.originalPath;
					commonPath = commonPath.substring(0, commonPath.lastIndexOf('/'));	
					if (commonPath.length() == 0) commonPath = "/";
				}
			}

			String head = this.getString(R.string.revokesuc);
			// Only with a common directory does the heading get the move-to text, and section is
			// then passed as the dialog's two-button flag.
			if (commonPath != null)
			{
				head = head + " " + this.getString(R.string.moveto3);
				section = true;
			}
			msg = head + msg;
			MessageDialog dlg = new ReturnDirDialog(this, this, this.getString(R.string.restore), AppUtils.toStyledText(msg), defLabel, 
				false, section, false, null, false, commonPath);
			dlg.showDialog();
		}
	}
	
	private static void showTrashSuccess(Activity activity) 
	{
		Toast.makeText(activity, R.string.trash2, Toast.LENGTH_SHORT).show();
	}

	private static void showTrashError(Activity activity) 
	{
		Toast.makeText(activity, R.string.trasherror, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Rename is tried first; when it fails, the file is copied as a stream and then the source is
	 * deleted. It returns 1 on success. A failed copy returns -6 if the source is under /storage/
	 * but outside /storage/emulated, and -2 otherwise.
	 */
	static int moveFile(File oldFile, File newFile)
	{
		if (oldFile.renameTo(newFile)) return 1;
		try (InputStream is = new FileInputStream(oldFile)) 
		{
			try (OutputStream os = new FileOutputStream(newFile))
			{
				IOUtils.copy(is, os);
			}
		} 
		catch (IOException e) 
		{
			String path = oldFile.getAbsolutePath();
			if (path.startsWith("/storage/") && !path.startsWith("/storage/emulated")) return -6;
			return -2;
		}
		// The source is deleted only after the copy finished without an exception; the result of
		// delete is not checked.
		oldFile.delete();
		return 1;
	}
	
	/**
	 * Copies any storage document into a USB document and flushes the target. The source is
	 * deleted only when no IOException occurred.
	 */
	static boolean moveDocument(StorageFile oldFile, SafFile2 newFile)
	{
		try 
		{
			try (InputStream is = oldFile.openRange(-1, -1)) 
			{
				try (OutputStream os = newFile.openOutputStream3())
				{
					IOUtils.copy(is, os);
				}
			}
			newFile.flush();
		} 
		catch (IOException e) 
		{
			return false;
		}
		oldFile.delete();
		return true;
	}
	
	/**
	 * Copies a local file into a document through openOutputStream2 and deletes the local file
	 * only after the copy succeeded.
	 */
	static boolean copyFileToDocument(File oldFile, SafFile newFile)
	{
		try (InputStream is = new FileInputStream(oldFile)) 
		{
			try (OutputStream os = newFile.openOutputStream2())
			{
				IOUtils.copy(is, os);
			}
		} 
		catch (IOException e) 
		{
			return false;
		}
		oldFile.delete();
		return true;
	}
	
	/**
	 * Copies a document into a local file, which is used to trash documents that are not on USB
	 * into the local trash directory, and then deletes the source.
	 */
	static boolean copyDocumentToFile(StorageFile oldFile, File newFile)
	{
		try 
		{
			try (InputStream is = oldFile.openRange(-1, -1)) 
			{
				try (OutputStream os = new FileOutputStream(newFile))
				{
					IOUtils.copy(is, os);
				}
			}
		} 
		catch (IOException e) 
		{
			return false;
		}
		oldFile.delete();
		return true;
	}

	/**
	 * Does the file work on the calling thread and posts only the toast to the UI thread.
	 */
	public static void trashInBackground(final Activity activity, final File file, final StorageFile document) 
	{
		final File listFile = new File(Environment.getExternalStorageDirectory(), ".maru_recycle.txt");
		final File newFile = new File(Environment.getExternalStorageDirectory(), ".maru_recycle.tmp");
		boolean result = RecyclerBinActivity.trashItemInternal(activity, file, document, listFile, newFile);
		final Runnable uiRun;
		if (result)
		{
			// The temp list replaces the list only when trashItemInternal reports a moved item;
			// otherwise the temp is deleted and the old list stays.
			listFile.delete();
			newFile.renameTo(listFile);
			RecyclerBinActivity.refreshMainList();
			uiRun = new Runnable() {
				@Override
				public void run() { showTrashSuccess(activity); } };
		}
		else
		{
			newFile.delete();
			uiRun = new Runnable() {
				@Override
				public void run() { showTrashError(activity); } };
		}
		activity.runOnUiThread(uiRun);
	}

	/**
	 * Writes the surviving list lines plus one new line per moved item into newFile. It returns
	 * true when at least one of file and document was moved, and each of them adds its own line.
	 */
	private static boolean trashItemInternal(Activity activity, File file, StorageFile document, File listFile, File newFile) 
	{
		try (FileOutputStream fos = new FileOutputStream(newFile))
		{
			// With no readable list, the temp starts empty and holds only the new lines.
			if (listFile.canRead())
			try (LineNumberReader lnr = new LineNumberReader(new InputStreamReader(new FileInputStream(listFile), java.nio.charset.StandardCharsets.UTF_8)))
			{
				String r;
				long expireAge = 86400 * 1000;
				if ((MainActivity.fsType & 0x400000) != 0) expireAge = 7 * 86400 * 1000;
				
				while ((r = lnr.readLine()) != null)
				{
					String[] p = r.split("\t");
					if (p.length <= 4) continue;
					
					long deletedAt = AppUtils.parseLongOr(p[0], 0);
					long diff = System.currentTimeMillis() - deletedAt;
					if (diff > expireAge)
					{
						// Here expired lines are dropped whatever deleteItem returns, whereas
						// purge and load keep lines whose deletion failed.
						deleteItem(new File(p[1]), activity);
						continue;
					}
					
					fos.write(r.getBytes(java.nio.charset.StandardCharsets.UTF_8));
					fos.write('\n');
				}	
				lnr.close();
			}
			
			int success = 0;
			if (file != null)
			{
				File trashDir = new File(Environment.getExternalStorageDirectory(), ".maru_recycle");
				if (!trashDir.exists()) trashDir.mkdir(); 
				String nameKey = file.getAbsolutePath();
				long now = System.currentTimeMillis();
				// The trash name is the encoded original path, an underscore and the current time
				// in ms, so trashing the same path again later gives a new name.
				File trashedFile = new File(trashDir, ArchiveLoader.encodeKey(nameKey) + "_" + now);
				long len = file.length();
			
				if (RecyclerBinActivity.moveFile(file, trashedFile) == 1)
				{
					// The new line carries flags 0 and the size read before the move.
					fos.write((now + "\t" + trashedFile.getAbsolutePath() + "\t" + len + "\t" + nameKey + "\t0\n").getBytes());
					nameKey = file.getAbsolutePath();
					StorageFile sf = null;
					try {
						sf = ArchiveLoader.getStorageFile(activity, nameKey, false);
					}
					catch (Exception e) {
					}
					
					// After the move, a storage handle of a type above USB found for the same path
					// is deleted as well.
					if (sf != null && sf.type() > StorageUris.USB) sf.delete();
					AppUtils.removeBookmarkFor(file, activity);
					success++;
				}
			}
			if (document != null)
			{
				// A USB document is trashed into a trash folder on the USB root, so the data stays
				// on that device.
				if (document.type() == StorageUris.USB)
				{
					SafFile2 root = UsbStorage.getRoot();
					SafFile2 trashDir = root.findChild(".maru_recycle");
					if (trashDir == null) 
					{
						trashDir = root.createChild(true, ".maru_recycle");
						trashDir.flush();
					}
					// The path recorded as the original is the one of the document's cache file.
					String nameKey = document.getCacheFile(activity).getAbsolutePath();
					long now = System.currentTimeMillis();
					String trashName = ArchiveLoader.encodeKey(nameKey) + "_" + now;
					SafFile2 trashedFile;
					try {
						trashedFile = trashDir.createChild(false, trashName);
					}
					catch (Exception e) {
						// Failing to create the trash child returns false at once, so the caller
						// discards the temp list.
						return false;
					}
					
					long len = document.size();
					if (moveDocument(document, trashedFile))
					{
						fos.write((now + "\t" + trashedFile.getAbsolutePath() + "\t" + len + "\t" + nameKey + "\t0\n").getBytes());
						success++;
						AppUtils.removeBookmarkFor(document.getCacheFile(activity), activity);
					}
				}
				else
				{
					// Other documents are copied into the local trash directory and the source
					// document is then deleted.
					File trashDir = new File(Environment.getExternalStorageDirectory(), ".maru_recycle");
					if (!trashDir.exists()) trashDir.mkdir(); 
					String nameKey = document.getCacheFile(activity).getAbsolutePath();
					long now = System.currentTimeMillis();
					String trashName = ArchiveLoader.encodeKey(nameKey) + "_" + now;
					File trashedFile = new File(trashDir, trashName);
					long len = document.size();
					if (copyDocumentToFile(document, trashedFile))
					{
						fos.write((now + "\t" + trashedFile.getAbsolutePath() + "\t" + len + "\t" + nameKey + "\t0\n").getBytes());
						success++;
						AppUtils.removeBookmarkFor(document.getCacheFile(activity), activity);
					}
				}
			}
			
			fos.close();
			// success counts the moved items; zero makes the caller discard the temp list.
			if (success > 0)  return true;
		}
		catch (Exception e) {
		}
		return false;
	}

	/**
	 * The browser is refreshed only while its first page is showing.
	 */
	static void refreshMainList() {
		if (MainActivity.viewPager != null && MainActivity.viewPager.getCurrentItem() == 0 && MainActivity.browser != null)
			MainActivity.browser.refresh(null);
	}

	/**
	 * Restores selected items one at a time until one of them needs user input. For each index it
	 * chooses a target by path kind (USB, secondary external volume, or anything else) and calls
	 * restoreItem. A result of 1 removes the index, records the entry and goes on; any other
	 * outcome posts a dialog to the UI thread and returns, and that dialog later calls back here
	 * with the same iterator. An exhausted iterator ends the run with a refresh.
	 */
	final void restoreNext(final Iterator<Integer> indices, final ArrayList restored) 
	{
		while (indices.hasNext())
		{
			int idx = indices.next();
			final FileEntry entry = this.entries.get(idx);
			final File trashFile = new File(entry.trashPath);
			final File originalFile = new File(entry.originalPath);
			// This is a one-element array so the permission callback can set the handle and the
			// overwrite dialog receives the same holder.
			final StorageFile targetDoc[] = new StorageFile[] { null };
			Runnable finalRun = null;
			
			if (UsbStorage.isUsbPath(originalFile.getParent()))
			{	
				// With no USB root, the retry dialog shows the USB-init reason.
				if (UsbStorage.getRoot() == null) {
					finalRun = new Runnable() {
						@Override
						public void run() { showRestoreFailed(entry, indices, restored); } };
					this.runOnUiThread(finalRun);
					return;
				}
				else if (UsbStorage.isNotFat()) {
					UsbStorage.showOtgDialog(this, true);
					finalRun = new Runnable() {
						@Override
						public void run() { reportError10(indices, restored, entry); } };	
					this.runOnUiThread(finalRun);
					return;
				}
				MainActivity.initUsbRoot(this);
				
				// Missing parent folders on the USB device are created; a false result or an
				// exception goes to the retry dialog.
				SafFile2 parentDir = UsbStorage.findDocument(originalFile.getParentFile(), false);
				if (!parentDir.exists()) 
				{
					try {
						if (!SafFile2.ensureDirectories(parentDir)) 
						{
							this.runOnUiThread(new Runnable() {
								@Override
								public void run() { reportError20(indices, restored, entry); } });
							return;
						}
					}
					catch (Exception e) 
					{
						finalRun = new Runnable() {
							@Override
							public void run() { reportError30(indices, restored, entry); } };
						this.runOnUiThread(finalRun);
						return;
					}
				}
				
				SafFile2 targetFile = parentDir.findChild(originalFile.getName());
				// A newly created child is written in mode 2. An existing one is written in mode
				// 0, so restoreItem returns -4 and the overwrite dialog opens.
				int code = 2;
				if (targetFile == null) targetDoc[0] = parentDir.createChild(false, originalFile.getName());
				else {
					code = 0;
					targetDoc[0] = targetFile;
				}
				
				final int restoreResult = this.restoreItem(trashFile, originalFile, targetDoc[0], code);
				if (restoreResult != 1)
				{
					finalRun = new Runnable() {
						@Override
						public void run() { handleRestoreResult(restoreResult, originalFile, trashFile, indices, entry, restored, targetDoc); } };
				}
				else 
				{
					// The index leaves selected through the iterator, and the entry joins
					// restored.
					indices.remove();
					restored.add(entry);
					continue;
				}
			}
			else if (StorageHelper2.isOnExternalStorage(originalFile.getAbsolutePath()))
			{
				// A path on a secondary volume that is not inside a mounted path can't be restored
				// to.
				if (!StorageHelper2.isInsideMountedPath(originalFile)) 
				{
					finalRun = new Runnable() {
						@Override
						public void run() { reportError60(indices, restored, entry); } };
					this.runOnUiThread(finalRun);
					return;
				}
				// Result 2 means write access through a tree URI exists and the callback has set
				// targetDoc[0] to a SafFile for the original path; any other result leads to
				// reportError40.
				int result = StorageHelper2.checkWritePermission(originalFile, this, 0, new StorageHelper2.PathCallback() {
					@Override
					public void onUriGranted(Uri treeUri, String fullPath) {
						SafFile targetFile = new SafFile(originalFile.getAbsolutePath(), 
							DocumentFile.fromTreeUri(RecyclerBinActivity.this, treeUri), fullPath, RecyclerBinActivity.this);
						targetDoc[0] = targetFile;
					}
					@Override
					public void onNeedAccess(String fullPath) {} });
				if (result == 2) 
				{
					// The document's parent folders are created before writing; if that fails, the
					// retry dialog opens.
					if (!SafFile.createDirectories((SafFile)targetDoc[0].getParent2())) 
					{
						finalRun = new Runnable() {
							@Override
							public void run() { reportError50(indices, restored, entry); } };
						this.runOnUiThread(finalRun);
						return;
					}
					final int restoreResult = this.restoreItem(trashFile, originalFile, targetDoc[0], 0);
					final File finalOriginalFile = originalFile;
					final File finalTrashFile = trashFile;
					if (restoreResult != 1)
					{
						finalRun = new Runnable() {
							@Override
							public void run() { handleRestoreResult(restoreResult, finalOriginalFile, finalTrashFile, indices, entry, restored, targetDoc); } };
					}
					else 
					{
						indices.remove();
						restored.add(entry);
						continue;
					}
				}
				else 
				{
					finalRun = new Runnable() {
						@Override
						public void run() { reportError40(indices, restored, entry); } };
				}
			}
			else 
			{
				// A storage handle above USB type becomes the target, which restoreItem answers
				// with -5 and so a MoveBackDialog. Otherwise the target stays null and the plain
				// file is moved.
				StorageFile sf = ArchiveLoader.getStorageFile(this, entry.originalPath, false);
				if (sf.type() > StorageUris.USB) 
					targetDoc[0] = sf;
					
				final int restoreResult = restoreItem(trashFile, originalFile, targetDoc[0], 0);
				final File finalOriginalFile = originalFile;
				final File finalTrashFile = trashFile;
				if (restoreResult != 1)
				{
					finalRun = new Runnable() {
						@Override
						public void run() { handleRestoreResult(restoreResult, finalOriginalFile, finalTrashFile, indices, entry, restored, targetDoc); } };
				}
				else
				{
					indices.remove();
					restored.add(entry);
					continue;
				}
			}
			
			// This is reached for every outcome other than 1 in the three branches and for the -40
			// case; the dialog pauses the loop.
			this.runOnUiThread(finalRun);
			return;
		}

		// Restored entries go back as moreDeleted. Their trash files are gone, and for plain and
		// USB paths deleteItem counts a missing file as deleted, so their lines are dropped before
		// the result dialog.
		if (restored.size() > 0) this.refreshList(restored, true);
		else this.selected.clear();
	}

	/**
	 * Shows a failure together with the choice to go on. With items left, the positive button
	 * reads continue and resumes under the waiting indicator; with none left it reads OK and calls
	 * restoreNext, which finds the iterator empty and does the final refresh. The pause button
	 * refreshes only if something was restored.
	 */
	private void showRetryDialog(String msg, final Iterator<Integer> indices, final ArrayList restored) 
	{
		// Captured once, when the dialog is built.
		final boolean hasNext = indices.hasNext();
		MessageDialog errDialog = new MessageDialog(this, this.getString(R.string.err), AppUtils.toStyledText(msg), 
			this.getString(hasNext ? R.string.cont : R.string.ook), false, hasNext, false, this.getString(R.string.pause), false)
		{
			private void continueRestore(Iterator<Integer> indices, ArrayList restored) {
				RecyclerBinActivity.this.restoreNext(indices, restored);
			}
			@Override
			public void onPositive()
			{
				if (hasNext) 
				{
					AppUtils.showWaitingRunnable(RecyclerBinActivity.this, new Runnable() {
						@Override
						public void run() { continueRestore(indices, restored); } });
				}
				else continueRestore(indices, restored);
			}
			@Override
			public void onNegative()
			{
				if (restored.size() > 0) RecyclerBinActivity.this.refreshList(restored, true);
			}
		};
		errDialog.showDialog();
	}
	
	/**
	 * Used when the USB root is missing, and shows the USB-init reason with the item's display
	 * path.
	 */
	private void showRestoreFailed(FileEntry entry, Iterator<Integer> indices, ArrayList restored) 
	{
		String msg = this.getString(R.string.restore_fail) + "(" + this.getString(R.string.usbiniterror) + ")";
		msg = msg + "\n\n" + FileSearchFragment.toDisplayPath(this, entry.originalPath);
		this.showRetryDialog(msg, indices, restored);
	}

	/**
	 * Each reportError helper passes its own negative code and the entry's original path to
	 * showErrorDialog.
	 */
	private void reportError20(Iterator<Integer> indices, ArrayList restored, FileEntry entry) {
		this.showErrorDialog(indices, restored, entry.originalPath, -20);
	}

	private void reportError10(final Iterator<Integer> indices, final ArrayList restored, final FileEntry entry) 
	{
		this.showErrorDialog(indices, restored, entry.originalPath, -10);
	}

	private void reportError30(final Iterator<Integer> indices, final ArrayList restored, final FileEntry entry) 
	{
		this.showErrorDialog(indices, restored, entry.originalPath, -30);
	}

	private void reportError40(final Iterator<Integer> indices, final ArrayList restored, final FileEntry entry) 
	{
		this.showErrorDialog(indices, restored, entry.originalPath, -40);
	}

	private void reportError50(final Iterator<Integer> indices, final ArrayList restored, final FileEntry entry) 
	{
		this.showErrorDialog(indices, restored, entry.originalPath, -50);
	}

	private void reportError60(final Iterator<Integer> indices, final ArrayList restored, final FileEntry entry) 
	{
		this.showErrorDialog(indices, restored, entry.originalPath, -60);
	}

	/**
	 * Turns a failed restoreItem result into a dialog. Results -5 (a handle above USB) and -6 (a
	 * secondary volume) offer the Downloads directory through MoveBackDialog, with a different
	 * description for each. -4 offers overwrite or save-as. -1 shows the USB-init reason and any
	 * other code shows the generic one.
	 */
	private void handleRestoreResult(int code, final File originalFile, final File trashFile, final Iterator<Integer> indices,
		final FileEntry entry, final ArrayList restored, final StorageFile[] targetDoc)
	{
		if (code == -5 || code == -6)
		{
			File defaultDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
			String msg = this.getString(R.string.saveas_desc2);
			if (code == -6) msg = this.getString(R.string.saveas_desc3);
			msg += defaultDir;
			MoveBackDialog restoreDlg = new MoveBackDialog(this, this, this.getString(R.string.saveas), AppUtils.toStyledText(msg),
				defaultDir, originalFile, trashFile, indices, entry, restored);
			restoreDlg.showDialog();
		}
		else if (code == -4)
		{
			String msg = this.getString(R.string.sameexist) + "\n\n" + FileSearchFragment.toDisplayPath(this, originalFile.getAbsolutePath());
			OverwriteDialog overDlg = new OverwriteDialog(this, this, this.getString(R.string.overwrite), AppUtils.toStyledText(msg),
				this.getString(R.string.ook), this.getString(R.string.saveas), trashFile, originalFile, targetDoc, indices, restored, entry);
			overDlg.showDialog();
		}
		else
		{
			String msg = this.getString(R.string.restore_fail) + "(" + this.getString(code == -1 ? R.string.usbiniterror : R.string.revokefail) + ")";
			msg = msg + "\n\n" + FileSearchFragment.toDisplayPath(this, entry.originalPath);
			this.showRetryDialog(msg, indices, restored);
		}
	}

	/**
	 * Shows the generic restore failure with the path's display form, followed by the
	 * continue/pause retry dialog.
	 */
	final void showErrorDialog(Iterator<Integer> indices, ArrayList restored, String path, int code)
	{
		String msg = this.getString(R.string.restore_fail) + "(" + this.getString(R.string.revokefail) + ")";
		msg = msg + "\n\n" + FileSearchFragment.toDisplayPath(this, path);
		this.showRetryDialog(msg, indices, restored);
	}

	// mode 0: fail with -4 if the target exists, 1: overwrite, 2: write without checking.
	// Returns 1 on success, -5/-6 when the item has to be saved elsewhere, -2 on failure.
	final int restoreItem(File trashedFile, File originalFile, StorageFile targetFile, int mode)
	{
		// A target handle means writing through storage documents; a null one means moving a plain
		// file to originalFile.
		if (targetFile != null)
		{
			// -5 is returned before anything on the target changes.
			if (targetFile.type() > StorageUris.USB) return -5;
			if (targetFile.exists() && mode != 2) 
			{
				if (mode == 0) return -4;
				if (mode == 1)
				{
					// After an existing USB document is deleted, an empty child with the same name
					// is created again in its parent; a failed delete returns -2.
					if (targetFile.delete())
					{
						if (targetFile.type() == StorageUris.USB)
							((SafFile2)targetFile.getParent2()).createChild(false, targetFile.name());
					}
					else return -2;
				}
			}
			
			if (targetFile.type() == StorageUris.USB)
			{
				// The trashed file is looked up as a USB document, and a missing one gives -2.
				SafFile2 sf = UsbStorage.findDocument(trashedFile, true);
				if (sf == null) return -2;
				if (moveDocument(sf, (SafFile2)targetFile)) return 1;
			}
			else
			{
				if (RecyclerBinActivity.copyFileToDocument(trashedFile, (SafFile)targetFile)) return 1;
			}
			return -2;
		}
		else
		{
			// Mode 2 or a missing target goes on to create parent folders; mode 1 deletes an
			// existing target first, and mode 0 returns -4.
			if (originalFile.exists() && mode != 2) 
			{
				if (mode == 0) return -4;
				if (mode == 1)
				{
					if (!originalFile.delete()) return -2;
				}
			}
			else
			{
				File parentDir = originalFile.getParentFile();
				if (!parentDir.exists())
				{
					// Example: a parent under /storage/card that can't be created gives -6, while
					// one under /storage/emulated gives -2.
					if (!parentDir.mkdirs())
					{
						String path = parentDir.getAbsolutePath();
						if (path.startsWith("/storage/") && !path.startsWith("/storage/emulated")) return -6;
						return -2;
					}
				}
			}
			
			// The moveFile result is returned as it is: 1, -2 or -6.
			return RecyclerBinActivity.moveFile(trashedFile, originalFile);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request 42 comes from the tree-access request started in deleteItem's permission guide.
		if (requestCode == 42 && data != null)
		{
			if (resultCode == RESULT_OK)
			{
				Uri treeUri = data.getData();
				if (treeUri != null && MainActivity.pendingDocument != null)
				{
					// On SDK 29 and below, a tree whose volume doesn't match the pending file is
					// ignored and pendingDocument stays set.
					if (Build.VERSION.SDK_INT <= 29 && !StorageHelper2.verifyVolumeMatch(this, treeUri, 
						MainActivity.pendingDocument.file.getAbsolutePath())) return;
					MainActivity.pendingDocument = null;
					StorageHelper2.setUriWritable(this, treeUri, true);
				}
			}
		}
	}

	private class RowHolder extends RecyclerView.ViewHolder
	{
		TextView inf, path;
		CheckBox chk;
		
		RowHolder(View v, TextView inf, TextView path, CheckBox chk)
		{
			super(v);
			this.inf = inf;
			this.path = path;
			this.chk = chk;
		}
	}

    /**
     * Binds rows from entries and reads selected to set each checkbox, so both lists must stay in
     * step with the rows shown.
     */
    private class RecyclerBinAdapter extends RecyclerView.Adapter
    {
		SimpleDateFormat sdf;
		int rowHeight, width;
		
		RecyclerBinAdapter()
		{
			// Deletion times are formatted as two-digit year, month, day, hour and minute.
			this.sdf = new SimpleDateFormat("yy.MM.dd HH:mm");
			Resources res = RecyclerBinActivity.this.getResources();
			this.rowHeight = res.getDimensionPixelSize(DimenResources.maru_row_height);
			this.width = AppUtils.getAvailableWidth(RecyclerBinActivity.this, 40, 0);
		}

		@Override
        public int getItemCount() {
			return RecyclerBinActivity.this.entries.size();
		}

		@Override
        public void onBindViewHolder(RecyclerView.ViewHolder rowHolder, int pos) {
			this.bindRow((RowHolder)rowHolder, pos);
		}
		
		public void bindRow(final RowHolder holder, int position) 
		{
			// Guards against a position that no longer exists after the list shrank.
			if (position >= this.getItemCount()) return;
			FileEntry entry = RecyclerBinActivity.this.entries.get(position);
			String typeLabel = (entry.flags & 1) != 0 ? RecyclerBinActivity.this.getString(R.string.afolder) : RecyclerBinActivity.this.getString(R.string.file);
			String more = "";
			// The pending-deletion mark is wrapped in # characters and passed to styleHashSegments
			// together with the warn colour.
			if ((entry.flags & 2) != 0) more = " #\u25cf#";
			holder.inf.setText(AppUtils.styleHashSegments(typeLabel + 
				", " + RecyclerBinActivity.this.getString(R.string.deleteall) + ": " + this.sdf.format(new Date(entry.deletedAt)) +
				", " + RecyclerBinActivity.this.getString(R.string.showsize) + ": " + AppUtils.formatBytes(entry.size) + more, 
				RecyclerBinActivity.this.getResources().getColor(ColorResources.warn_text), false));
			holder.path.setText(FileSearchFragment.toDisplayPath(RecyclerBinActivity.this, entry.originalPath));
			// The checked state is set from selected every time, because a recycled holder keeps
			// its old state.
			if (RecyclerBinActivity.this.selected.contains(holder.getAdapterPosition()))
				holder.chk.setChecked(true);
			else holder.chk.setChecked(false);
			// The path view is at least rowHeight tall and grows when the path wraps.
			int h = Math.max(this.rowHeight, AppUtils.measureTextHeight(holder.path, this.width));
			AppUtils.setViewHeight(holder.path, h, false);
			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// A row click passes the current state as del, so a checked row becomes
					// unchecked and the other way round.
					toggleSelection(holder, holder.chk.isChecked());
				}
			});
			holder.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// A checkbox change passes the inverse, so becoming checked adds the row and
					// becoming unchecked removes it.
					toggleSelection(holder, !isChecked);
				}
			});
		}

		@Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) 
		{
			View view = RecyclerBinActivity.this.getLayoutInflater().inflate(R.layout.recycle_row, null);
			TextView inf = (TextView)view.findViewById(R.id.info);
			TextView path = (TextView)view.findViewById(R.id.path);
			CheckBox chk = (CheckBox)view.findViewById(R.id.chk);
			RowHolder rowHolder = new RowHolder(view, inf, path, chk);
			return rowHolder;
		}
	}

    /**
     * When del is true, the row is unchecked and its position removed, and the select-all box is
     * cleared. Otherwise the row is checked and added once, and the box is set only when every row
     * is selected; for example, with 3 rows and 2 already selected, adding the third makes size 3
     * equal the count.
     */
    private void toggleSelection(RowHolder holder, boolean del) 
    {
    	boolean flag;
		if (del) 
		{
			holder.chk.setChecked(false);
			this.selected.remove(Integer.valueOf(holder.getAdapterPosition()));
			flag = false;
		} 
		else 
		{
			holder.chk.setChecked(true);
			int idx = holder.getAdapterPosition();
			if (!this.selected.contains(idx)) this.selected.add(idx);
			if (this.selected.size() != this.adapter.getItemCount()) return;
			flag = true;
		}			
		this.selectAllBox.setChecked(flag);
	}

	// Returns 0 when deleted, 2 when the USB storage is not ready yet, -1 on failure
	private static int deleteItem(File targetFile, Activity activity)
    {
		// Locals are copied to final variables, and deleted is a one-element array, so the
		// permission callback can use the file and report the delete result.
		final File ff = targetFile;
    	final boolean deleted[] = new boolean[1];
    	final Activity a = activity;
    	
		if (UsbStorage.isUsbPath(targetFile.getParent()))
		{	
			// Returning 2 when the USB device isn't usable makes the caller keep the line and mark
			// it as pending.
			if (UsbStorage.getRoot() == null) return 2;
			else if (UsbStorage.isNotFat()) {
				UsbStorage.showOtgDialog(activity, true);
				return 2;
			}
			MainActivity.initUsbRoot(activity);
			
			SafFile2 parentDir = UsbStorage.findDocument(targetFile.getParentFile(), false);
			SafFile2 targetDoc = parentDir.findChild(targetFile.getName());
			// A trash document that is already missing counts as deleted.
			if (targetDoc == null) return 0;
			else
			{
				deleted[0] = targetDoc.delete();
			}
		}
		else if (StorageHelper2.isOnExternalStorage(targetFile.getAbsolutePath())) 
		{
			if (!StorageHelper2.isInsideMountedPath(targetFile)) return -1;
			// Only result 2 goes on, and the callback's delete result then decides; any other
			// result returns -1, including when access first has to be requested.
			if (StorageHelper2.checkWritePermission(targetFile, activity, 0, new StorageHelper2.PathCallback() {
				@Override
				public void onUriGranted(Uri treeUri, String fullPath) {
					SafFile ts = new SafFile(ff.getAbsolutePath(), 
						DocumentFile.fromTreeUri(a, treeUri), fullPath, a);
					deleted[0] = ts.delete();
				} 
				@Override
				public void onNeedAccess(String fullPath) {
					// Confirming the guide stores the pending file and asks for tree access with
					// request 42, which onActivityResult handles. Cancelling clears the dialog and
					// opens the storage guide when adShown is set.
					MainActivity.actionDialog = new PermissionGuide(a, R.string.info) {
						@Override
						public void onCancelled() {
							MainActivity.actionDialog = null;
							if (adShown) StorageHelper2.openGuide(a);
						}
						@Override
						public void onConfirmed() {
							MainActivity.actionDialog = null;
							MainActivity.pendingDocument = new MainActivity.FileOpenState(ff, 0, 0);
							StorageHelper2.requestTreeAccess(a, StorageHelper2.pathToTreeUri(fullPath), 42);
						}
					};
					MainActivity.actionDialog.updateLayout();
				}
			}) != 2) return -1;
		}
		else 
		{
			// A plain trash file that no longer exists counts as deleted.
			deleted[0] = !targetFile.exists() || targetFile.delete();
		}
		return deleted[0] ? 0 : -1;
	}
}
