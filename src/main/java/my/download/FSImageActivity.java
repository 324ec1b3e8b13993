/*
 * A fast-seek screen shown over the image viewer held by ImageViewActivity.instance. It builds one
 * label per page or per page half, lets the user pick a label with a wheel, a seek bar or a
 * numeric keypad, and moves that viewer to it. Wheel and seek-bar input only record an index and a
 * time through setPendingPage; a background poller started in updateProgress turns that into a
 * showPage call once input pauses, and lastSeekTime and pollGeneration are the shared state that
 * stops it. A slide-in panel, driven by the low byte of MainActivity.fsMenuState, shows either the
 * file's bookmarks or a chapter list, both loaded off the UI thread by loadBookmarks and handed to
 * RecyclerView adapters on the UI thread. Menu buttons end the activity with an "action" result
 * code for the caller.
 */
package my.download;

import my.dorvitra.FilesystemFragmentV21;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;
import antistatic.spinnerwheel.adapters.ListWheelAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import my.dorvitra.BrowserUtils;

@SuppressLint("NewApi")
public class FSImageActivity extends Activity {
	/**
	 * SharedPreferences file read for settings in onCreate and for the per-file "bm-img-" bookmark
	 * keys in loadPreferences.
	 */
	private final static String PREF_NAME = "guelga-pref";
	/**
	 * Flags applied on resume in fullscreen mode 2 and again whenever the navigation bar
	 * reappears, so the bars stay hidden.
	 */
	private final static int UI_OPTIONS=View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	/**
	 * Number of viewer pages already turned into labels; buildPageLabels only adds labels for
	 * pages from this count upward.
	 */
	private int pageCount;
	/**
	 * Number of labels, which is the range of the wheel, the seek bar and the keypad; in pageMode
	 * 3 or 4 it can be up to twice the page count.
	 */
	private int labelCount;
	/**
	 * Per-page names for the chapter list, rebuilt only when the page count no longer matches.
	 */
	private ArrayList pageNames;
	/**
	 * Page index whose chapter row is drawn highlighted.
	 */
	private int currentIndex;
	/**
	 * Forces the next chapter load to build rows instead of only scrolling; set when the page
	 * names are rebuilt or when expand2 clears the rows, cleared by loadBookmarks.
	 */
	private boolean bookmarksChanged;
	/**
	 * True when started with the "menu" extra, which shows the menu buttons in place of the
	 * bookmark header.
	 */
	private boolean menuMode;
	private Button expandButton, expandChapterButton, addBookButton, sortBookButton;
	private TextView pageInfoView;
	private boolean labelsApplied;
	private ImageButton prevButton, nextButton, homeButton;
	private Resources resources;
	/**
	 * Holds either a BookmarkAdapter or a ChapterAdapter and is replaced when the panel switches
	 * mode.
	 */
	private RecyclerView.Adapter listAdapter;
	/**
	 * Largest preview size seen so far; the bookmark preview is loaded only once both are
	 * positive.
	 */
	private int previewWidth, previewHeight;
	/**
	 * File whose bookmarks are listed, taken from the "file" intent extra.
	 */
	private Uri fileUri;
	private View bookmarkHead, bookmarkFootView, spaceView, menuView;
	private TextView numberInput, titleView, subtitleView, detailNameView;
	private AbstractWheel pageWheel;
	private LayoutInflater inflater;
	
	private AbstractWheelTextAdapter wheelAdapter;
	private SeekBar seekBar;

	/**
	 * Label index the controls point at; -1 until updateProgress or user input sets it, and the
	 * poller does nothing while it is negative.
	 */
	private int wheelIndex = -1;
	/**
	 * lastSeekTime is the uptime of the last wheel or seek-bar input, 0 when nothing is pending
	 * and negative once the activity is closing, which ends the poller; lastPageChangeTime
	 * throttles onPagesChanged.
	 */
	volatile long lastSeekTime, lastPageChangeTime;
	/**
	 * Each polling thread keeps running only while this still equals the value it started with.
	 */
	private volatile int pollGeneration;
	ImageViewView viewer;
	FSImageView previewView;
	/**
	 * Bookmark items of the current file; loadBookmarks replaces the contents only on the UI
	 * thread.
	 */
	ArrayList bookmarks=new ArrayList();
	/**
	 * Position in bookmarks that is highlighted and whose page loadBookmarks makes the goTo
	 * target.
	 */
	int selectedBookmark;
	/**
	 * Name entered in the rename dialog; the next bookmark load selects the item whose subtitle
	 * starts with this name plus a comma, then clears it.
	 */
	private String pendingBookmarkName;
	RecyclerView listView;
	/**
	 * Page index and offset handed to viewer.moveTo by goTo; a targetPage of -1 makes goTo do
	 * nothing.
	 */
	int targetPage=-1, targetOffset;
	ViewGroup adBox;
	View bookmarkView;
	AdBannerController adView;
	View decorView;
	/**
	 * Built once by animatePanel; expand and expand2 run it with mode 0 to open the panel and mode
	 * 1 to close it.
	 */
	HeightAnimation2 panelAnimation;
	/**
	 * Values kept in the low byte of MainActivity.fsMenuState, where 0 means the panel is closed;
	 * elsewhere the class tests the literals 1 and 2 for these.
	 */
	final static int MENU_BOOKMARK=0x1, MENU_CHAPTER=0x2;
	/**
	 * Label index last sent to the viewer; showPage returns early when asked for it again.
	 */
	private int shownPage=-1;
	/**
	 * Filled only when the 0x100000 bit of fontIndex splits wide pages, so two consecutive labels
	 * can map to the same page.
	 */
	final private HashMap pageIndexMap=new HashMap(); // ラベル位置 -> ページ番号
	/**
	 * Wheel labels in label order; an index into this list is a wheel or seek-bar position and,
	 * plus one, the number typed on the keypad.
	 */
	final private ArrayList pageLabels=new ArrayList(); 
	/**
	 * Chapter row to scroll to when the list is shown, and the row goHome jumps back to.
	 */
	int listPosition;
	/**
	 * Chapter rows as "depth TAB text TAB pageIndex", where header rows carry page index -1;
	 * guarded by its own lock because loadBookmarks appends from a worker thread while bindRow
	 * reads.
	 */
	final private ArrayList chapterRows=new ArrayList();
	
	/**
	 * Tapping the collapsed header closes the activity the same way cls does.
	 */
	final View.OnClickListener closeListener=new View.OnClickListener() {
		@Override public void onClick(View v) {
			cls(null);
		}};
	
	
	/**
	 * Binds bookmark rows; a row's subtitle has the form "name,page:offset" with the name optional
	 * and the page 1-based.
	 */
	class BookmarkAdapter extends RecyclerView.Adapter {
		@Override
		public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v=inflater.inflate(R.layout.file_row4, parent, false);
			// When bits 8 to 15 of themeFlags equal 1 (the 0x100 test) rows use the "_w" drawables
			// and black text; the same test recurs throughout this class.
			if ((MainActivity.themeFlags&0xff<<8)==0x100) {
				v.setBackgroundResource(R.drawable.list_selector_trans3);
			}
			TextView tx=(TextView) v.findViewById(R.id.fileno);
			// Narrows the label glyphs to 80% of normal width.
			tx.setTextScaleX(0.8f);
			return new RowViewHolder((ImageView) v.findViewById(R.id.icon), tx, v);
		}

		@Override
		public int getItemCount() {
			return bookmarks.size();
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindBookmark((RowViewHolder) holder, position);
		}
		
		/**
		 * Styles the row as selected or not, sets its label and wires its taps; the listeners
		 * capture position, so they are set again on every bind.
		 */
		public void bindBookmark(final RowViewHolder holder, final int position) {
			if (position==selectedBookmark) {
				if ((MainActivity.themeFlags&0xff<<8)==0x100) {
					holder.icon.setImageResource(R.drawable.bookmark_act_black);
					holder.label.setTextColor(Color.BLACK);
				}
				else {
					holder.icon.setImageResource(R.drawable.bookmark_act);
					holder.label.setTextColor(0xffffd387);					
				}
				holder.label.setTypeface(MainActivity.boldTypeface);
			}
			else {
				if ((MainActivity.themeFlags&0xff<<8)==0x100) {
					holder.icon.setImageResource(R.drawable.bookmark2white);
					holder.label.setTextColor(Color.BLACK);
				}
				else {
					holder.icon.setImageResource(R.drawable.bookmark2);
					holder.label.setTextColor(Color.WHITE);
				}
				holder.label.setTypeface(MainActivity.textTypeface);
			}
			// Example: "Intro,5:2" shows Intro, while ",5:2" or "5:2" shows the ordinal of 5
			// followed by the side label for 2.
			String s=((FileItem.DocumentItem) bookmarks.get(position)).getSubtitle();
			int n=s.indexOf(',');
			if (n>0) {
				holder.label.setText(s.substring(0, n));
			}
			else {
				if (n==0) {
					s=s.substring(1);
				}
				holder.label.setText(formatPageLabel(FSImageActivity.this, s, 0));
			}
			// A long press opens the rename and delete choices, and only while the bookmark panel
			// is open.
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if ((MainActivity.fsMenuState&0xff)==1) {
						showBookmarkOptions((FileItem.DocumentItem) bookmarks.get(position));
						return true;
					}
					return false;
				}
				
			});
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((MainActivity.fsMenuState&0xff)==1) {
						// A second tap on the already selected bookmark jumps to its page and
						// closes the screen.
						if (selectedBookmark==position) {
							goTo(null);
						}
						else {
							resetOtherBookmarks(holder.itemView);
							// Example: subtitle "Intro,12:1" gives targetPage 11 and targetOffset
							// 1; with no ":" part the offset is 0.
							String s=((FileItem.DocumentItem) bookmarks.get(position)).getSubtitle();
							s=s.substring(s.indexOf(',')+1);
							selectedBookmark=position;
							String[] e=s.split(":");
							targetPage=Integer.parseInt(e[0])-1;
							if (e.length>1) {
								targetOffset=Integer.parseInt(e[1]);
							}
							else {
								targetOffset=0;
							}
							// Highlights this row and asks the preview to show the target page,
							// deferred through the handler until the current event returns.
							handler.post(new Runnable() {
								@Override public void run() {
									runOnUiThread(new Runnable(){
										public void run() {
											if ((MainActivity.themeFlags&0xff<<8)==0x100) {
												holder.icon.setImageResource(R.drawable.bookmark_act_black);
												holder.label.setTextColor(Color.BLACK);
											}
											else {
												holder.icon.setImageResource(R.drawable.bookmark_act);
												holder.label.setTextColor(0xffffd387);						
											}
											holder.label.setTypeface(MainActivity.boldTypeface);
											previewView.ensureImage(viewer.pageList, targetPage, targetOffset);
										}});
								}});
						}
					}
				}});						
		}
	}


	/**
	 * Binds the chapter list built by loadBookmarks: depth-1 rows are indented and dimmed, and the
	 * row of currentIndex uses the highlight color and icon.
	 */
	class ChapterAdapter extends RecyclerView.Adapter {
		int normalColor, highlightColor, indentStep, iconWidth, rowHeight;
		Bitmap normalIcon, highlightIcon;
	
		/**
		 * Picks colors and icons by theme once per adapter; the highlight icon is tinted from a
		 * mutable copy of normalIcon.
		 */
		ChapterAdapter() {
			if ((MainActivity.themeFlags&0xff00)==0x100) {
				highlightColor=resources.getColor(R.color.darkyellow);
				normalColor=0xff000000;
				normalIcon=ResourceBitmaps.tintBitmap(normalColor, ResourceBitmaps.loadMutableBitmap(FSImageActivity.this, R.drawable.chapter));
			}
			else {
				highlightColor=resources.getColor(R.color.myyellow);
				normalColor=0xffffffff;
				normalIcon=BitmapFactory.decodeResource(resources, R.drawable.chapter);
			}
			highlightIcon=ResourceBitmaps.tintBitmap(highlightColor, normalIcon.copy(normalIcon.getConfig(), true));
			rowHeight=resources.getDimensionPixelSize(R.dimen.maru_row_height);
			iconWidth=AppUtils.getAvailableWidth(FSImageActivity.this, 20, resources.getDimensionPixelSize(R.dimen.maru_row_icon_narrow));
			// Each depth level indents a row by 15dp.
			indentStep=AppUtils.dpToPx(FSImageActivity.this, 15);
		}
		
		@Override
		public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v=inflater.inflate(R.layout.file_row6, parent, false);
			if ((MainActivity.themeFlags&0xff<<8)==0x100) {
				v.setBackgroundResource(R.drawable.list_selector_trans3);
			}
			return new RowViewHolder((ImageView) v.findViewById(R.id.icon), (TextView) v.findViewById(R.id.head), v);
		}

		@Override
		public int getItemCount() {
			return chapterRows.size();
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindRow((RowViewHolder) holder, position);
		}
		
		public void bindRow(final RowViewHolder holder, final int position) {
			// Reads the row at the holder's layout position under the chapterRows lock, since the
			// list may be growing on a worker thread.
			int i=holder.getLayoutPosition();
			String[] e;
			synchronized (chapterRows) {
				e=((String) chapterRows.get(i)).split("\t");
			}

			// Field 0 is the depth and field 2 the page index, which is -1 for header rows.
			final int size=AppUtils.parseIntOr(e[0], 0);
			final int index=AppUtils.parseIntOr(e[2], 0);
			holder.itemView.setPadding(indentStep*size, 0, 0, 0);
			// Nested rows get alpha 191: ANDing 0xbfffffff with an opaque color keeps its RGB and
			// lowers the alpha byte to 0xbf, matching the icon alpha.
			int alpha=255, color1=0xffffffff;
			if (size==1) { // 章内のページは薄く表示
				alpha=191; 
				color1=0xbfffffff;
			}
			holder.icon.setVisibility(View.VISIBLE);
			holder.label.setTypeface(MainActivity.textTypeface);
			if (index==currentIndex) {
				holder.label.setTextColor(color1&highlightColor);
				holder.icon.setImageBitmap(highlightIcon);
			}
			else {
				holder.label.setTextColor(color1&normalColor);
				holder.icon.setImageBitmap(normalIcon);
			}
			holder.icon.setImageAlpha(alpha);
			holder.label.setText(e[1]);
			// Taps act only in chapter mode, and header rows (page index below 0) do nothing.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((MainActivity.fsMenuState&0xff)==2) {
						String[] e;
						synchronized (chapterRows) {
							e=((String) chapterRows.get(i)).split("\t");
						}
						if (e.length>2) {
							int index=AppUtils.parseIntOr(e[2], 0);
							if (index<0) return;
							
							// The offset is the side that comes first in the mode's label order:
							// right (2) in pageMode 4, left (1) in pageMode 3, and 0 otherwise.
							targetPage=index;
							if (viewer.pageMode==4) {
								targetOffset=2;
							}
							else if (viewer.pageMode==3) {
								targetOffset=1;
							}
							else {
								targetOffset=0;
							}
							goTo(null);
						}
					}
				}});
		}
	}
	
	/**
	 * Holds the icon and text views of one bookmark or chapter row.
	 */
	static class RowViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView label;

		public RowViewHolder(ImageView icon, TextView label, View v) {
			super(v);
			this.icon=icon;
			this.label=label;
		}
	}

	/**
	 * Turns a stored "page:side" string into display text, adding index to the page before ordinal
	 * formatting. Example: ("3:2", 0) gives the ordinal of 3 followed by sideLabel(2).
	 */
	static String formatPageLabel(Context context, String s, int index) {
		String[] e=s.split(":");
		s=AppUtils.getOrdinalString(context, Integer.parseInt(e[0])+index);
		if (e.length>1) {
			s+=ImageViewView.sideLabel(Integer.parseInt(e[1]));
		}
		return s;
	}

	/**
	 * Appends labels for pages added since the last call, so it can run again as the page list
	 * grows. In pageMode 3 or 4 each page gets two labels, ordered L then R in mode 3 and R then L
	 * in mode 4; with the 0x100000 bit of fontIndex set only wider-than-tall pages get two, and
	 * pageIndexMap records the page of every label.
	 */
	private void buildPageLabels() {
		int oldCount=pageCount;
		pageCount=viewer.pageList.size();
		labelCount=pageLabels.size();
		if (viewer.pageMode>2) {
			if ((MainActivity.fontIndex&0x100000)!=0) {
				HashMap map=viewer.pageList.getPageMap();
				for (int i=oldCount; i<pageCount; i++) {
					PageSource.ImageItem e=(PageSource.ImageItem) map.get(i);
					if (e.width>e.height) { // 横長の画像は左右2ページに分ける
						// Example, pageMode 3: page 0 wide and page 1 tall give labels 1L, 1R, 2
						// and the map {0:0, 1:0, 2:1}.
						pageIndexMap.put(labelCount, i);
						String s; 
						pageIndexMap.put(++labelCount, i);
						labelCount++;
						if (viewer.pageMode==3) {
							pageLabels.add((i+1)+"L");
							s=(i+1)+"R";
						}
						else {
							pageLabels.add((i+1)+"R");
							s=(i+1)+"L";
						}
						pageLabels.add(s);
					}
					else {
						pageIndexMap.put(labelCount, i);
						labelCount++;
						pageLabels.add(String.valueOf(i+1));
					}
				}
			}
			else {
				// Without the split bit every page gets two labels, so label k belongs to page k/2
				// and no map is kept.
				for (int i=oldCount; i<pageCount; i++) {
					if (viewer.pageMode==3) {
						pageLabels.add((i+1)+"L");
						pageLabels.add((i+1)+"R");
					}
					else {
						pageLabels.add((i+1)+"R");
						pageLabels.add((i+1)+"L");
					}
					labelCount+=2;
				}
			}
		}
		else {
			// Single-page modes: one label per page, so label k is page k.
			for (int i=oldCount; i<pageCount; i++) {
				pageLabels.add(String.valueOf(i+1));
				labelCount++;
			}
		}
	}

	/**
	 * Points every control at the viewer's current page and then starts the input poller; the
	 * page-to-label mapping here is the reverse of the one in showPage.
	 */
	private void updateProgress() {
		if (viewer!=null && viewer.currentEntry!=null && viewer.pageList!=null) {
			labelsApplied=true;
			int r=viewer.pageList.getPageIndex(viewer.currentEntry);
			if (viewer.pageMode>2) {
				if ((MainActivity.fontIndex&0x100000)!=0) {
					// Looks up a label that maps to page r in the split-page map.
					for (Map.Entry e : (Set<Map.Entry>) pageIndexMap.entrySet()) {
						if (((Integer) e.getValue())==r) {
							wheelIndex=(Integer) e.getKey();
							break;
						}					
					}
					// Leaves without touching the controls while no label index is known yet.
					if (wheelIndex<0) {
						return;
					}
				}
				else {
					wheelIndex=2*r;
				}
				// Moves to the second label of the pair when the viewer shows that side. Example,
				// pageMode 3: r=4 and pageSide 2 give 2*4+1=9, the label 5R.
				if (wheelIndex+1<labelCount && viewer.pageMode==3 && viewer.pageSide==2) {
					wheelIndex++;
				}
				else if (viewer.pageMode==4 && viewer.pageSide==1) {
					wheelIndex++;
				}
			}
			else {
				wheelIndex=r;
			}
			// Records the index as shown, so a poller firing for the same index does not move the
			// viewer again.
			updatePageLabels(shownPage=wheelIndex, r, viewer.pageSide);
			detailNameView.setText(viewer.pageList.getPageName(viewer.currentEntry));
			// Only the controls that setupControls created for this fsType are moved.
			if ((MainActivity.fsType&0xf)==FC_WHEEL) {
				pageWheel.setCurrentItem(wheelIndex);
			}
			else if ((MainActivity.fsType&0xf)==FC_WHEEL_SEEKBAR) {
				pageWheel.setCurrentItem(wheelIndex);
				seekBar.setProgress(wheelIndex);
			}
			else if ((MainActivity.fsType&0xf)==FC_SEEKBAR) {
				seekBar.setProgress(wheelIndex);
			}
			// The poller runs until lastSeekTime turns negative (cls, goTo, onDestroy), onPause
			// runs, or a newer poller starts. Once input
			// has paused for more than 100ms it fires seekRunnable on every 100ms tick. Repeats
			// are harmless because showPage returns when the index is already shown.
			if ((MainActivity.fsType&0xf)!=FC_NUMPAD) { 
				// gen is this poller's own copy; onPause and any later updateProgress bump
				// pollGeneration, which ends this loop.
				final int gen=++pollGeneration;
				AppUtils.runInBackground(new Runnable() {
					public void run() {
						while (lastSeekTime>=0 && gen==pollGeneration) {
							if (wheelIndex>=0) {
								if (lastSeekTime>0 && SystemClock.uptimeMillis()-lastSeekTime>100) { // 操作が100ms止まったらページを表示
									runOnUiThread(seekRunnable);
								}
							}
							try {
								Thread.sleep(100);
							}
							catch (InterruptedException e) {}
						}
					}
				}, this);				
			}
		}
	}

	/**
	 * Posted to the UI thread by the poller.
	 */
	Runnable seekRunnable=new Runnable() {
		@Override public void run() {
			showPage(wheelIndex);
		}};
	
	/**
	 * Example: index 2 of 8 labels gives (3*1000/8)/10.0 = 37.5%; the last label shows 100% and an
	 * empty list 0%.
	 */
	private void updatePageLabels(int index, int pageIndex, int side) {
		titleView.setText(getString(R.string.fastseek)+(labelCount==0?" 0%": labelCount!=index+1? " "+(index+1)*1000/labelCount/10.0f+"%": " 100%"));
		if (viewer.pageMode>2) {
			int n=viewer.pageList.size();
			// With the keypad (fsType 2) the subtitle also shows the label number the keypad
			// expects, e.g. "(5R/10) 10/20".
			if ((MainActivity.fsType&0xf)==2) {
				subtitleView.setText(side==2? "("+(pageIndex+1)+"R/"+n+") "+(index+1)+"/"+labelCount: side==1? "("+(pageIndex+1)+"L/"+n+") "+(index+1)+"/"+labelCount: "("+(pageIndex+1)+"/"+n+") "+(index+1)+"/"+labelCount);
			}
			else {
				subtitleView.setText(side==2? (pageIndex+1)+"R/"+n: side==1? (pageIndex+1)+"L/"+n: (pageIndex+1)+"/"+n);
			}
		}
		else {
			subtitleView.setText((pageIndex+1)+"/"+labelCount);
		}
		// pageInfoView exists only after showInfoHeader has built the header.
		if (pageInfoView!=null) {
			pageInfoView.setText(subtitleView.getText());
		}
	}

	/**
	 * Adds a bookmark for the page the viewer shows; only documents and archives can hold
	 * bookmarks. Every path passes r, which reloads the bookmark list afterwards.
	 */
	public void addbook(View v) {
		if (!AppUtils.isDocumentOrArchive(AppUtils.getExtension(viewer.pageList.getName()))) {
			new MessageDialog(this, getString(R.string.info), getString(R.string.notzip), false, false).showDialog();
			return;
		}
		// An index at or beyond the page count is refused with a toast.
		int index2=viewer.pageList.getPageIndex(ImageViewActivity.instance.viewer.currentEntry);
		if (index2>=viewer.pageList.size()) {
			Toast.makeText(this, getString(R.string.nocontent), Toast.LENGTH_SHORT).show();
			return;
		}
		final Runnable r=new Runnable() {
			@Override
			public void run() {
				reloadInBackground();
			}};
		// With a loaded spread, a dialog offers both pages: positive bookmarks the pending page,
		// negative the previous one only when the dialog's dismissed flag is set. Spread bookmarks
		// use offset 0.
		if (ImageViewActivity.instance.viewer.isSpreadMode() && ImageViewActivity.instance.viewer.spreadPair.loaded) {
			final int index=viewer.pageList.getPageIndex(ImageViewActivity.instance.viewer.spreadPair.pending);
			final int index1=viewer.pageList.getPageIndex(ImageViewActivity.instance.viewer.spreadPair.previous);
			MessageDialog dialog=new MessageDialog(this, getString(R.string.bookmark), getString(R.string.addbookmark4), AppUtils.getOrdinalString(this, index+1), 
				AppUtils.getOrdinalString(this, index1+1)) {
				@Override public void onPositive() {
					ImageViewView.addBookmark(FSImageActivity.this, viewer.pageList.getUri(), viewer.pageList.getPageName(ImageViewActivity.instance.viewer.spreadPair.pending), index, 0, r);
				}
				@Override public void onNegative() {
					if (dismissed) {
						ImageViewView.addBookmark(FSImageActivity.this, viewer.pageList.getUri(), viewer.pageList.getPageName(ImageViewActivity.instance.viewer.spreadPair.previous), index1, 0, r);
					}
				}
			};
			dialog.showDialog();
		}
		else {
			// Single page: bookmarks the current page together with the viewer's current side.
			ImageViewView.addBookmark(FSImageActivity.this, viewer.pageList.getUri(), viewer.pageList.getPageName(ImageViewActivity.instance.viewer.currentEntry), index2, ImageViewActivity.instance.viewer.pageSide, r);
		}
	}
	
	private Handler handler=new Handler();
	
	/**
	 * A negative lastSeekTime ends the poller before the activity finishes.
	 */
	public void cls(View v) {
		lastSeekTime=-1;
		finish();
	}
	
	/**
	 * Returns action 15 to the caller; the show* buttons below do the same with their own action
	 * codes.
	 */
	public void closeView(View v) {
		Intent r=new Intent();
		r.putExtra("action", 15);
		setResult(RESULT_OK, r);		
		finish();
	}
	
	/**
	 * Toggles the bookmark panel. Any open panel is closed and the low byte of fsMenuState
	 * cleared; otherwise the bookmark panel opens, the chapter button is hidden and the list
	 * reloads.
	 */
	public void expand(View v) {
		if ((MainActivity.fsMenuState&0xff)>0) {
			panelAnimation.setMode(1);
			spaceView.startAnimation(panelAnimation);
			MainActivity.fsMenuState&=~0xff;
			addBookButton.setVisibility(View.GONE);
			sortBookButton.setVisibility(View.GONE);
			expandButton.setBackground(AppUtils.createStateDrawable(resources));
		}
		else {
			// Pins the button's current pixel width into its layout params before its neighbor is
			// hidden.
			LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) expandButton.getLayoutParams();
			lp.width=expandButton.getWidth();			
			expandButton.setLayoutParams(lp);
			expandButton.setBackground(AppUtils.createColorStateDrawable(resources));
			expandChapterButton.setVisibility(View.GONE);
			bookmarkHead.setBackgroundColor(AppUtils.getTransparentColor(resources));
			bookmarkFootView.setBackgroundColor(AppUtils.getTransparentColor(resources));
			panelAnimation.setMode(0);
			spaceView.startAnimation(panelAnimation);
			MainActivity.fsMenuState&=~0xff;
			MainActivity.fsMenuState|=MENU_BOOKMARK;
			reloadInBackground();
		}
	}

	private void reloadAll() {
		reloadInBackground();
	}

	/**
	 * Toggles the chapter panel. Closing clears the rows and sets bookmarksChanged, so the next
	 * open rebuilds the list from page 0; opening leaves the load to the animation's finish
	 * callback.
	 */
	public void expand2(View v) {
		if ((MainActivity.fsMenuState&0xff)>0) {
			chapterRows.clear();
			listAdapter.notifyDataSetChanged();
			bookmarksChanged=true;
			panelAnimation.setMode(1);
			spaceView.startAnimation(panelAnimation);
			MainActivity.fsMenuState&=~0xff;
			previewView.setVisibility(View.GONE);
			prevButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			homeButton.setVisibility(View.GONE);
			expandChapterButton.setBackground(AppUtils.createBorderedStateDrawable(resources));
		}
		else {
			// Gives the chapter button the bookmark button's current width before the bookmark
			// button is hidden.
			LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) expandButton.getLayoutParams();
			lp.width=expandButton.getWidth();
			expandChapterButton.setLayoutParams(lp);
			expandChapterButton.setBackground(AppUtils.createColorDrawableState(resources));
			expandButton.setVisibility(View.GONE);
			bookmarkHead.setBackgroundColor(AppUtils.getDefaultColor());
			bookmarkFootView.setBackgroundColor(AppUtils.getDefaultColor());
			panelAnimation.setMode(0);
			spaceView.startAnimation(panelAnimation);
			MainActivity.fsMenuState&=~0xff;
			MainActivity.fsMenuState|=MENU_CHAPTER;
		}
	}

	public void goHelp(View v) {
		BrowserUtils.openUrl(this, "https://blog.example/help/221822584197");
	}

	/**
	 * Jumps back to the row of the current page.
	 */
	public void goHome(View v) {
		listView.scrollToPosition(listPosition);
	}

	
	/**
	 * Scrolls to the row after the next chapter header below the last fully visible row, or to the
	 * end when there is none.
	 */
	public void goNext(View v) {
		int i=((FilesystemFragmentV21.MyLinearLayoutManager) listView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
		// The post-increment makes the first row checked the one after the last fully visible row;
		// a -1 result starts at row 0.
		while (i++<chapterRows.size()-1) {
			String s=(String) chapterRows.get(i);
			if (AppUtils.parseIntOr(s.split("\t")[2], 0)<0) {
				listView.scrollToPosition(i+1);
				return;
			}
		}
		listView.scrollToPosition(chapterRows.size()-1);		
	}
	
	/**
	 * Scrolls up one chapter: from a header to the row just above it, otherwise to the nearest
	 * header at least two rows up, so a header directly above the first visible row is passed
	 * over, or to the top.
	 */
	public void goPrev(View v) {
		int i=((FilesystemFragmentV21.MyLinearLayoutManager) listView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		if (i<0) return;
		String s=(String) chapterRows.get(i);
		if (AppUtils.parseIntOr(s.split("\t")[2], 0)<0) {
			if (--i>=0) {
				listView.scrollToPosition(i);
			}
		}
		else {
			for (int j=i-2; j>-1; j--) {
				s=(String) chapterRows.get(j);
				if (AppUtils.parseIntOr(s.split("\t")[2], 0)<0) {
					listView.scrollToPosition(j);
					return;
				}
			}
			listView.scrollToPosition(0);
		}
	}
	
	/**
	 * Jumps the viewer to targetPage and targetOffset and closes; does nothing while targetPage is
	 * -1.
	 */
	public void goTo(View v) {
		if (targetPage>=0) {
			lastSeekTime=-1;
			viewer.moveTo(targetPage, targetOffset);		
			finish();
		}
	}
	
	/**
	 * Reads settings, closes at once when no viewer is open, then binds views and reads the intent
	 * extras; labels and controls are built later in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.initActivity(this);
		MainActivity.loadSettings(getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE));
		// The rest of the screen works on that viewer, so without it the activity closes.
		if (ImageViewActivity.instance==null || ImageViewActivity.instance.viewer==null) {
			finish();
			return;
		}
		AppUtils.applyTheme(this, true);
		decorView=getWindow().getDecorView();
		// Mode 2 also hides the navigation bar again each time the system shows it.
		if (MainActivity.fullscreenMode>0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (MainActivity.fullscreenMode==2) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)==0) {
							decorView.setSystemUiVisibility(UI_OPTIONS);
						}
					}});
			}
		}
		// fsType 2 (FC_NUMPAD) uses the layout variant with the keypad grid.
		setContentView((MainActivity.fsType&0xf)!=2? R.layout.fastseekactivity2: R.layout.fastseekactivity2_no);
		resources=getResources();
		previewView=(FSImageView) findViewById(R.id.preview);
		listView=(RecyclerView) findViewById(R.id.list);
		listView.setLayoutManager(new FilesystemFragmentV21.MyLinearLayoutManager(this));
		BrowserUtils.styleScrollbar(listView);
		viewer=ImageViewActivity.instance.viewer;
		titleView=(TextView) findViewById(R.id.fastseektitle);
		subtitleView=(TextView) findViewById(R.id.fastseektitle2);
		detailNameView=(TextView) findViewById(R.id.detailname);
		bookmarkHead=findViewById(R.id.bookmark_head);
		bookmarkFootView=findViewById(R.id.bookmark_foot);
		bookmarkFootView.setBackgroundColor(AppUtils.getTransparentColor(resources));
		expandButton=(Button) bookmarkHead.findViewById(R.id.collaps);
		expandChapterButton=(Button) bookmarkHead.findViewById(R.id.collaps2);
		addBookButton=(Button) bookmarkHead.findViewById(R.id.addbook);
		sortBookButton=(Button) bookmarkHead.findViewById(R.id.sortbook);
		prevButton=(ImageButton) bookmarkHead.findViewById(R.id.prev);
		prevButton.setImageDrawable(AppUtils.createBitmapStateDrawable(resources, ResourceBitmaps.getFrontIcon(resources)));
		nextButton=(ImageButton) bookmarkHead.findViewById(R.id.next);
		nextButton.setImageDrawable(AppUtils.createBitmapStateDrawable(resources, ResourceBitmaps.getLastIcon(resources)));
		homeButton=(ImageButton) bookmarkHead.findViewById(R.id.home);
		homeButton.setImageDrawable(AppUtils.createBitmapStateDrawable(resources, ResourceBitmaps.getHomeIcon(resources)));
		bookmarkView=findViewById(R.id.bookmark);
		spaceView=findViewById(R.id.space);
		menuView=findViewById(R.id.menus);
		// The "menu" extra swaps the bookmark header for the menu buttons.
		menuMode=getIntent().getBooleanExtra("menu", false);
		if (menuMode) {
			bookmarkHead.setVisibility(View.GONE);
			menuView.setVisibility(View.VISIBLE);
			if ((MainActivity.menuButton>>8&0xff)==3) {
				findViewById(R.id.invertId).setVisibility(View.GONE);
				findViewById(R.id.slideId).setVisibility(View.VISIBLE);
			}
			if ((MainActivity.batteryStyle&0x400000)==0) {
				findViewById(R.id.closeId).setVisibility(View.GONE);
			}
		}
		inflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// An optional "sort" extra is shown as text.
		String s=getIntent().getStringExtra("sort");
		if (s!=null) {
			TextView tx=((TextView) findViewById(R.id.sortname));
			tx.setVisibility(View.VISIBLE);
			tx.setText(s);
		}
		adBox=(ViewGroup) findViewById(R.id.adbox);
		if (MainActivity.adMode==1) {
			adBox.setVisibility(View.VISIBLE);
		}
		fileUri=(Uri) getIntent().getParcelableExtra("file");
	}

	/**
	 * The low nibble of fsType picks the controls: 2 is the keypad, 1 is the wheel, 3 is the
	 * wheel plus the seek bar, and any other value is the seek bar only.
	 */
	void setupControls() {
		if ((MainActivity.fsType&0xf)==FC_NUMPAD) {
			GridView gv=(GridView) findViewById(R.id.gridview2);
			gv.setAdapter(new KeypadAdapter(this) {
				@Override
				public void onKeyPressed(Button v) {
					onKeypadPressed(v);
				}});
			numberInput=(TextView) findViewById(R.id.number);
			numberInput.setTypeface(null, Typeface.BOLD);
		}
		else if ((MainActivity.fsType&0xf)==FC_WHEEL) {
			setupWheel();
		}
		else {
			if ((MainActivity.fsType&0xf)==FC_WHEEL_SEEKBAR) {
				setupWheel();
			}
			setupSeekBar();
		}
	}

	/**
	 * Registers with the viewer again and rebuilds the controls. The order matters:
	 * buildPageLabels sets labelCount and pageLabels, setupControls reads them for the seek bar
	 * maximum and wheel items, and updateProgress then positions them.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ActivityTracker.onActivityOpened(this);
		if (isFinishing()) return;
		viewer.setFSImageActivity(this);
		try {
			BrowserUtils.applyOrientation(this, ImageViewActivity.instance);
			AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);
			if (MainActivity.fullscreenMode==2) {
				decorView.setSystemUiVisibility(UI_OPTIONS);
			}
			// Without a page list there are no labels to build.
			if (viewer.pageList==null) {
				Toast.makeText(this, getString(R.string.nofile), Toast.LENGTH_LONG).show();
				return;
			}
			buildPageLabels();
			setupControls();
			updateProgress();
		} 
		catch (Exception e) {
			AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), R.string.errormail_title);
		}
	}

	/**
	 * Wheel items come straight from pageLabels. A wheel change only records a pending index for
	 * the poller; the mirrored seek-bar move does not come back here because the seek listener
	 * ignores changes not made by the user.
	 */
	void setupWheel() {
		pageWheel=(AbstractWheel) findViewById(R.id.fastseek2);
		pageWheel.setVisibility(View.VISIBLE);
		wheelAdapter=new ListWheelAdapter(this, pageLabels);
		wheelAdapter.setItemResource(R.layout.wheel_text);
		wheelAdapter.setTextSize(18);		
		wheelAdapter.setItemTextResource(R.id.text);
		pageWheel.setViewAdapter(wheelAdapter);
		pageWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				// Same monitor as setPendingPage, showPage and loadBookmarks.
				synchronized (FSImageActivity.this) {
					setPendingPage(newValue);							
					if (seekBar!=null) {
						seekBar.setProgress(newValue);
					}
				}
			}
		});	
	}
	
	/**
	 * A maximum of labelCount-1 makes progress equal a label index; only user drags record a
	 * pending page and move the wheel.
	 */
	void setupSeekBar() {
		seekBar=(SeekBar) findViewById(R.id.fastseek);
		seekBar.setVisibility(View.VISIBLE);
		seekBar.setMax(labelCount-1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					setPendingPage(progress);							
					if (pageWheel!=null) {
						pageWheel.setCurrentItem(progress);
					}
				}
			}
		});
	}

	/**
	 * Stops the poller: lastSeekTime 0 keeps it from firing and the generation bump ends its loop.
	 * Then it either saves the viewer state or closes, depending on viewer.pendingFlags.
	 */
	@Override
	public void onPause() {
		super.onPause();
		lastSeekTime=0;
		pollGeneration++;
		viewer.setFSImageActivity(null);
		// pendingFlags of 2 or more keeps the activity and saves the viewer state; smaller values
		// close it.
		if ((viewer.pendingFlags)>=2) {
			if (ImageViewActivity.instance!=null) {
				ImageViewActivity.instance.saveState();
			}
		}
		else {
			ProgressDialogs.dismissAll();
			finish();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}
	
	/**
	 * Ads run only while the window has focus. If onResume could not place the controls, regaining
	 * focus tries updateProgress again.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			if (isFinishing()) return;
			startAd();
			if (!labelsApplied) {
				updateProgress();						
			}
		}
		else {
			if (adView!=null) {
				adView.stopRefresh();
				adView=null;
			}
		}
	}
	
	/**
	 * A negative lastSeekTime ends any poller still running.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		lastSeekTime=-1;
		if (adView!=null) {
			adView.stopRefresh();
			adView=null;
		}
	}

	public void showCropImage(View v) {
		Intent r=new Intent();
		r.putExtra("action", 2);
		setResult(RESULT_OK, r);		
		finish();																																						
	}

	/**
	 * Leaves the menu view for the bookmark header and footer.
	 */
	public void showImageSearch2(View v) {
		bookmarkHead.setVisibility(View.VISIBLE);
		bookmarkFootView.setVisibility(View.VISIBLE);
		menuView.setVisibility(View.GONE);
	}
	
	public void showInvert(View v) {
		Intent r=new Intent();
		r.putExtra("action", 3);
		setResult(RESULT_OK, r);		
		finish();												
	}

	public void showMore(View v) {
		Intent r=new Intent();
		r.putExtra("action", 10);
		setResult(RESULT_OK, r);		
		finish();														
	}

	public void showOrient(View v) {
		Intent r=new Intent();
		r.putExtra("action", 5);
		setResult(RESULT_OK, r);		
		finish();																						
	}

	public void showPageOrder(View v) {
		Intent r=new Intent();
		r.putExtra("action", 4);
		setResult(RESULT_OK, r);		
		finish();																												
	}

	/**
	 * Closes this screen before opening settings.
	 */
	public void showSettings(View v) {
		finish();
		MainActivity.openSetting(this, "ImageViewActivity");						
	}

	public void showSlide(View v) {
		Intent r=new Intent();
		r.putExtra("action", 12);
		setResult(RESULT_OK, r);		
		finish();																																				
	}

	/**
	 * Reuses the bookmark adapter when it is already set; the preview loads only after
	 * onPreviewSizeChanged has supplied a size.
	 */
	private void showBookmarks() {
		previewView.setVisibility(View.VISIBLE);
		if (listAdapter==null || !(listAdapter instanceof BookmarkAdapter)) {
			 listAdapter=new BookmarkAdapter();
			 listView.setAdapter((BookmarkAdapter) listAdapter);
		}
		else {
			listAdapter.notifyDataSetChanged();
		}
		if (previewWidth>0 && previewHeight>0) {
			previewView.loadImage(viewer.pageList, previewWidth, previewHeight);
		}
	}

	/**
	 * Shows the chapter list and, when there is a row to return to, scrolls to listPosition after
	 * the next layout, once the rows exist.
	 */
	private void showChapters() {
		previewView.setVisibility(View.GONE);
		if (listPosition>0) {
			listView.getViewTreeObserver().addOnGlobalLayoutListener(new ListScrollRestorer(this));
		}
		if (listAdapter instanceof ChapterAdapter) {
			listAdapter.notifyDataSetChanged();
		}
		else {
			listAdapter=new ChapterAdapter();
			listView.setAdapter(listAdapter);
		}
	}

	/**
	 * Same as showChapters, with ListScrollRestorerAlt doing the scroll.
	 */
	private void showChaptersAndScroll() {
		previewView.setVisibility(View.GONE);
		if (listPosition>0) {
			listView.getViewTreeObserver().addOnGlobalLayoutListener(new ListScrollRestorerAlt(this));
		}
		if (listAdapter instanceof ChapterAdapter) {
			listAdapter.notifyDataSetChanged();
		}
		else {
			listAdapter=new ChapterAdapter();
			listView.setAdapter((ChapterAdapter) listAdapter);
		}
	}
	
	/**
	 * Runs loadPreferences on a background thread; loadBookmarks posts its results back to the UI
	 * thread.
	 */
	private void reloadInBackground() {
		AppUtils.runInBackground(new Runnable() {
			public void run() {
				loadPreferences();
			}
		}, null);		
	}
	
	private void loadPreferences() {
		loadBookmarks(getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE));
	}
	
	/**
	 * Loads the open panel's data on a worker thread; synchronized on the activity so reloads,
	 * setPendingPage and showPage do not interleave. Bookmark mode reads the file's bookmarks and
	 * picks a target; chapter mode builds or reuses the chapter rows.
	 */
	synchronized private void loadBookmarks(SharedPreferences prefs) {
		if ((MainActivity.fsMenuState&0xff)==1) {
			final ArrayList loaded=new ArrayList();
			if (fileUri!=null) {
				String path=AppUtils.uriToPath(fileUri);
				String s=prefs.getString("bm-img-"+path, null);				
				// No goTo target until a bookmark is found.
				targetPage=-1;
				if (s!=null) {
					List items=FileOps.loadBookmarks(this, new File(path), s, true);
					FileOps.sortBookmarks(items);
					// After a rename, selects the bookmark whose subtitle begins with the new name
					// and a comma.
					if (pendingBookmarkName!=null) {
						String name=pendingBookmarkName+",";
						pendingBookmarkName=null;
						for (int i=items.size()-1; i>=0; i--) { // 逆順から探索
							FileItem.DocumentItem item=(FileItem.DocumentItem) items.get(i);
							if (item.getSubtitle().startsWith(name)) {
								selectedBookmark=i;
								break;
							}
						}
					}
					// The selected bookmark's page becomes the goTo target, e.g. "Intro,12:1"
					// gives page 11 and offset 1.
					FileItem.DocumentItem item=(FileItem.DocumentItem) items.get(selectedBookmark);
					String[] e=item.getSubtitle().substring(item.getSubtitle().indexOf(',')+1).split(":");
					targetPage=Integer.parseInt(e[0])-1;
					if (e.length>1) {
						targetOffset=Integer.parseInt(e[1]);
					}
					else {
						targetOffset=0;
					}
					loaded.addAll(items);					
				}
			}
			// The list is swapped on the UI thread so the adapter never sees it half filled.
			runOnUiThread(new Runnable() {
				@Override public void run() {
					bookmarks.clear();
					bookmarks.addAll(loaded);
					showBookmarks();
				}});
		}
		else if ((MainActivity.fsMenuState&0xff)==2) {
			// Page names are rebuilt only when the page count changes; null names are kept so the
			// list stays indexed by page, and such pages get no row.
			int n=viewer.pageList.size(); 
			if (pageNames==null || pageNames.size()!=n) {
				pageNames=new ArrayList();
				for (int i=0; i<n; i++) {
					String s=viewer.pageList.getPageName(viewer.pageList.getPage(i));
					pageNames.add(s);
				}
				bookmarksChanged=true;
			}
			// Nothing changed: only find the current page's row and scroll to it; when no row
			// matches, listPosition ends up equal to the row count.
			if (!bookmarksChanged) {
				currentIndex=viewer.pageList.getPageIndex(viewer.currentEntry);
				int i=0;
				for (String s : (ArrayList<String>) chapterRows) {
					if (currentIndex==AppUtils.parseIntOr(s.split("\t")[2], 0)) {
						break;
					}
					i++;
				}
				listPosition=i;
				runOnUiThread(new Runnable() {
					@Override public void run() {
						showChaptersAndScroll();
					}});
				return;
			}
			bookmarksChanged=false;
			n=pageNames.size();
			String prev=null;
			int j, row=0;
			// Appends under the lock that bindRow reads with, starting one past the last row's
			// page. Example: rows ending at page 4 resume at page 5; an empty list starts at page
			// 0.
			synchronized(chapterRows) {
				// 既に作成済みの行の続きから追加
				j=chapterRows.size()==0? 0: AppUtils.parseIntOr(((String) chapterRows.get(chapterRows.size()-1)).split("\t")[2], 0)+1;
				currentIndex=viewer.pageList.getPageIndex(viewer.currentEntry);
				for (; j<n; j++) {
					String s=(String) pageNames.get(j);
					// Pages without a name get no row.
					if (s==null) continue;
					String chapter=BrowserUtils.getPagePath(viewer.pageList, viewer.pageList.getPage(j));
					// When the name differs from its chapter path, the page is nested: one header
					// per run of the same chapter, then a depth-1 row with the chapter prefix and
					// one separator character removed. Example: "ch1/p01.jpg" in chapter "ch1"
					// gives "0 TAB ch1 TAB -1", then "1 TAB p01.jpg TAB j".
					if (!s.equals(chapter)) {
						if (prev==null || !prev.equals(chapter)) {
							chapterRows.add("0"+"\t"+chapter+"\t-1");
							prev=chapter;
						}
						chapterRows.add("1"+"\t"+s.substring(chapter.length()+1)+"\t"+j);
					}
					else {
						// Otherwise the page gets a top-level row.
						chapterRows.add("0"+"\t"+s+"\t"+j);
					}
					// Remembers the current page's row for the later scroll.
					if (currentIndex==j) {
						row=chapterRows.size()-1;
					}
				}
			}
			listPosition=row;
			runOnUiThread(new Runnable() {
				@Override public void run() {
					showChapters();
				}});
		}
	}

	/**
	 * Records the target label and the input time; the poller shows it after 100ms without further
	 * input.
	 */
	private synchronized void setPendingPage(int index) {
		wheelIndex=index;
		lastSeekTime=SystemClock.uptimeMillis();
	}

	/**
	 * Restores the unselected look on every visible row except v, since only the tapped row is
	 * restyled on a tap.
	 */
	private void resetOtherBookmarks(View v) {
		for (int i=0; i<listView.getChildCount(); i++) {
			View v2=listView.getChildAt(i);
			if (v2!=v) {
				RowViewHolder holder=(RowViewHolder) listView.getChildViewHolder(v2);
				if (holder!=null) {
					if ((MainActivity.themeFlags&0xff<<8)==0x100) {
						holder.icon.setImageResource(R.drawable.bookmark2white);
						holder.label.setTextColor(Color.BLACK);
					}
					else {
						holder.icon.setImageResource(R.drawable.bookmark2);
						holder.label.setTextColor(Color.WHITE);											
					}
					holder.label.setTypeface(MainActivity.textTypeface);
				}
			}
		}
	}

	/**
	 * Moves the viewer to the page and side behind a label index and refreshes the labels; in
	 * chapter mode it also highlights and scrolls to that page's row.
	 */
	private synchronized void showPage(int index) {
		if (shownPage==index) return;
		
		int index2=0, f=0;
		if (viewer.pageMode>2) {
			if ((MainActivity.fontIndex&0x100000)==0) {
				// Two labels per page: the page is index/2 and the parity picks the side. Example,
				// pageMode 3: index 7 gives page 3, odd, so side 2 (R); pageMode 4 reverses the
				// parity.
				index2=index/2;
				if (viewer.pageMode==3) {
					if (index%2!=0) {
						f=2;
					}
					else {
						f=1;
					}
				}
				else if (viewer.pageMode==4) {
					if (index%2==0) {
						f=2;
					}
					else {
						f=1;						
					}
				}
			}
			else {
				// Split mode: a label sharing its page with the previous label is the second half,
				// one sharing it with the next label the first half, otherwise the page is whole
				// (side 0); second halves are L in pageMode 4 and R otherwise.
				index2=(Integer) pageIndexMap.get(index);
				if (index>0 && (Integer) pageIndexMap.get(index-1)==index2) {
					f=viewer.pageMode==4? 1: 2;
				}
				else if (index+1<pageIndexMap.size() && (Integer) pageIndexMap.get(index+1)==index2) {
					f=viewer.pageMode==4? 2: 1;
				}
				else {
					f=0;
				}
			}
		}
		else {
			index2=index;
		}
		viewer.moveTo(index2, f);
		updatePageLabels(index, index2, f);				
		detailNameView.setText(viewer.pageList.getPageName(viewer.pageList.getPage(index2)));
		shownPage=index;
		// Chapter mode only: refresh the highlight and scroll to the first row of the new page.
		if ((MainActivity.fsMenuState&0xff)==2 && currentIndex!=index2) {
			currentIndex=index2;
			try {
				listAdapter.notifyDataSetChanged();
				synchronized (chapterRows) {
					int i=0;
					for (String s : (ArrayList<String>) chapterRows) {
						if (index2==AppUtils.parseIntOr(s.split("\t")[2], 0)) {
							listPosition=i;
							listView.smoothScrollToPosition(i);
							return;
						}
						i++;
					}
				}
			}
			catch (Exception e) {
			}
		}
	}

	
	/**
	 * Opens the options for the selected bookmark, or shows a toast when there are none.
	 */
	void showBookmarkMenu() {
		if (bookmarks.size()==0) {
			Toast.makeText(this, R.string.nobookmark, Toast.LENGTH_SHORT).show();
			return;
		}
		if (selectedBookmark<bookmarks.size()) {
			showBookmarkOptions((FileItem.DocumentItem) bookmarks.get(selectedBookmark));
		}
	}
	
	/**
	 * Offers rename (add-name for type 1) and delete. Delete resets the selection to 0; rename
	 * stores the new name so the reload selects that item again.
	 */
	void showBookmarkOptions(final FileItem.DocumentItem item) {
		AppUtils.hideKeyboard(this);				
		final int type=item.getType();
		String[] actItems=new String[2];
		if (type==1) {
			actItems[0]=getString(R.string.addname2bm);
			actItems[1]=getString(R.string.deletebm);
		}
		else {
			actItems[0]=getString(R.string.rename2bm);
			actItems[1]=getString(R.string.deletebm);
		}
		new ListDialog(this, getString(R.string.selectact), actItems, -1) {
			@Override public void onChosen() {
				File file=new File(AppUtils.uriToPath(fileUri));
				if (selectedPosition==1) {
					FileOps.deleteBookmark(FSImageActivity.this, item, file, type, new Runnable() {
						@Override public void run() {
							selectedBookmark=0;
							reloadInBackground();
						}
					});
				}
				else {
					FileOps.TextCallback op=new FileOps.TextCallback() {
						@Override public void onText(String result) {
							pendingBookmarkName=result;
							reloadInBackground();
						}};
					FileOps.renameBookmark(FSImageActivity.this, item, file, type, getString(type==1? R.string.addname2bm: R.string.rename2bm), op);
				}
			}
		}.show();
	}
	
	/**
	 * Builds a 1-based label number in numberInput. C deletes a digit, GO or G jumps to label n-1,
	 * and digits append while the value stays under 10 characters and positive, so it fits an int
	 * and cannot start with 0.
	 */
	void onKeypadPressed(Button v) {
		if (numberInput!=null) {
			String op=v.getText().toString();
			String value2=numberInput.getText().toString();
			if (op.equals("C")) {
				if (value2.length()<=0) return;
				// Back to 16dp once fewer than 8 characters remain; 8 or more characters use 13dp.
				if (value2.length()-1<8) numberInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				numberInput.setText(value2.subSequence(0, value2.length()-1));
				return;
			}
			if (op.equals("GO") || op.equals("G")) {
				if (value2.length()<=0) return;
				int n=Integer.parseInt(value2);
				if (n<=0) return;
				// Numbers beyond labelCount are refused; the input is cleared either way.
				if (n>labelCount) {
					Toast.makeText(this, R.string.outofrange, Toast.LENGTH_SHORT).show();					
				}
				else {
					showPage(n-1);
				}
				numberInput.setText("");
				return;
			}
			String value=value2.toString()+op;
			if (value.length()<10 && Integer.parseInt(value)>0) {
				if (value.length()>7) numberInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
				numberInput.setText(value);
			}
		}
	}
	
	/**
	 * Keeps the largest height and three quarters of the largest width seen, e.g. a width of 800
	 * gives 600. The first positive size loads the bookmark preview if it has not been initialized
	 * yet.
	 */
	void onPreviewSizeChanged(int width, int height) {
		previewHeight=Math.max(previewHeight, height);
		previewWidth=Math.max(previewWidth, width*3/4);
		if (!previewView.initialized && (MainActivity.fsMenuState&0xff)==1 && previewWidth>0 && previewHeight>0) {
			previewView.loadImage(viewer.pageList, previewWidth, previewHeight);
		}			
	}
	
	/**
	 * Runs only on the first call. Sets the starting height of spaceView and the header for the
	 * current panel state, then builds the open and close animation. Closed, spaceView takes
	 * delta; open, it takes height2, the status height, or 1 when the status-bar flag byte is 0,
	 * in which case delta is not enlarged.
	 */
	void animatePanel(int delta) {
		if (panelAnimation==null) {
			int height2=(int) resources.getDimension(R.dimen.maru_status_height);
			if ((MainActivity.statusBarFlags&0xff)==0) {
				height2=1;
			}
			else {
				delta+=height2;
			}
			ViewGroup.LayoutParams lp=spaceView.getLayoutParams();
			if ((MainActivity.fsMenuState&0xff)==0) {
				lp.height=delta;
				// Multi-window mode drops the arrow glyphs from the button labels.
				if (isInMultiWindowMode()) {
					expandButton.setText(getString(R.string.bookmark2));					
				}
				else {
					expandButton.setText(getString(R.string.bookmark2)+" \u25b2");					
				}
				expandButton.setBackground(AppUtils.createStateDrawable(resources));
				if (isInMultiWindowMode()) {
					expandChapterButton.setText(getString(R.string.chapters2));					
				}
				else {
					expandChapterButton.setText("\u25b2 "+getString(R.string.chapters2));					
				}
				expandChapterButton.setBackground(AppUtils.createBorderedStateDrawable(resources));
				addBookButton.setVisibility(View.GONE);
				sortBookButton.setVisibility(View.GONE);
				previewView.setVisibility(View.GONE);
				prevButton.setVisibility(View.GONE);
				nextButton.setVisibility(View.GONE);
				homeButton.setVisibility(View.GONE);
				bookmarkHead.setBackgroundColor(Color.TRANSPARENT);
				bookmarkHead.setOnClickListener(closeListener);
			}
			else if ((MainActivity.fsMenuState&0xff)==1) {
				lp.height=height2;
				expandButton.setText(getString(R.string.bookmark2)+" \u25bc");
				expandButton.setBackground(AppUtils.createColorStateDrawable(resources));
				expandChapterButton.setVisibility(View.GONE);
				bookmarkHead.setBackgroundColor(AppUtils.getTransparentColor(resources));
				bookmarkHead.setOnClickListener(null);
				// A panel already open at start loads its list right away.
				reloadInBackground();
				if (menuMode) {
					bookmarkFootView.setVisibility(View.GONE);
				}
			}
			else if ((MainActivity.fsMenuState&0xff)==2) {
				lp.height=height2;
				expandButton.setVisibility(View.GONE);
				addBookButton.setVisibility(View.GONE);
				sortBookButton.setVisibility(View.GONE);
				prevButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.VISIBLE);
				homeButton.setVisibility(View.VISIBLE);
				expandChapterButton.setText("\u25bc "+getString(R.string.chapters2));
				expandChapterButton.setBackground(AppUtils.createColorDrawableState(resources));
				bookmarkHead.setBackgroundColor(AppUtils.getTransparentColor(resources));
				bookmarkHead.setOnClickListener(null);
				reloadInBackground();
				if (menuMode) {
					bookmarkFootView.setVisibility(View.GONE);
				}
			}
			spaceView.setLayoutParams(lp);
			// The finish callback sets up the header for the state expand or expand2 just switched
			// to; chapter mode loads its rows here.
			panelAnimation=new HeightAnimation2(spaceView, 300, delta, height2, bookmarkHead, AppUtils.getTransparentColor(resources)) { 
				@Override
				public void onAnimationFinished() {
					if ((MainActivity.fsMenuState&0xff)==1) {
						expandButton.setText(getString(R.string.bookmark2)+" \u25bc");
						addBookButton.setVisibility(View.VISIBLE);
						sortBookButton.setVisibility(View.VISIBLE);
						bookmarkHead.setBackgroundColor(AppUtils.getTransparentColor(resources));
						bookmarkHead.setOnClickListener(null);
						previewView.setVisibility(View.VISIBLE);
						prevButton.setVisibility(View.GONE);
						nextButton.setVisibility(View.GONE);
						homeButton.setVisibility(View.GONE);
					}
					else if ((MainActivity.fsMenuState&0xff)==2) {
						expandChapterButton.setText("\u25bc "+getString(R.string.chapters2));
						previewView.setVisibility(View.GONE);
						addBookButton.setVisibility(View.GONE);
						sortBookButton.setVisibility(View.GONE);
						bookmarkHead.setBackgroundColor(AppUtils.getTransparentColor(resources));
						bookmarkHead.setOnClickListener(null);
						prevButton.setVisibility(View.VISIBLE);
						nextButton.setVisibility(View.VISIBLE);
						homeButton.setVisibility(View.VISIBLE);								
						reloadInBackground();
					}
					else {
						expandButton.setVisibility(View.VISIBLE);
						if (isInMultiWindowMode()) {
							expandButton.setText(getString(R.string.bookmark2));														
						}
						else {
							expandButton.setText(getString(R.string.bookmark2)+" \u25b2");
						}
						expandButton.setBackground(AppUtils.createStateDrawable(resources));
						expandChapterButton.setVisibility(View.VISIBLE);
						if (isInMultiWindowMode()) {
							expandChapterButton.setText(getString(R.string.chapters2));														
						}
						else {
							expandChapterButton.setText("\u25b2 "+getString(R.string.chapters2));
						}
						expandChapterButton.setBackground(AppUtils.createBorderedStateDrawable(resources));
						bookmarkHead.setBackgroundColor(Color.TRANSPARENT);
						addBookButton.setVisibility(View.GONE);
						sortBookButton.setVisibility(View.GONE);
						previewView.setVisibility(View.GONE);
						prevButton.setVisibility(View.GONE);
						nextButton.setVisibility(View.GONE);
						homeButton.setVisibility(View.GONE);
						bookmarkHead.setOnClickListener(closeListener);
					}
					bookmarkHead.invalidate();
				}
			};
		}
	}
	
	/**
	 * Builds the activity's own info header (time, page status, file name, battery) only when the
	 * status-bar flag byte is 0. It also sets pageInfoView, which updatePageLabels then keeps in
	 * step with the subtitle.
	 */
	void showInfoHeader() {
		if ((MainActivity.statusBarFlags&0xff)==0) {
			View header=findViewById(R.id.ihead);
			TextView timeView=(TextView) header.findViewById(R.id.itime);
			pageInfoView=(TextView) header.findViewById(R.id.ipage);
			pageInfoView.setText(viewer.getPageStatus(8));
			TextView fileView=(TextView) header.findViewById(R.id.ifile);
			timeView.setText(AppUtils.getTimeFormat().format(new Date()));
			if (viewer.pageList!=null) {
				fileView.setText(viewer.pageList.getName());
			}
			((ImageView) header.findViewById(R.id.ibattery)).setImageBitmap(ResourceBitmaps.buildBatteryIcon(this, ImageViewActivity.getThemeTextColor(), MainActivity.backgroundColor));
			header.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Called as the viewer's page list changes: refreshes the open panel, extends the labels and
	 * widens the seek bar range. Only calls with count 0 are throttled; positive counts always get
	 * through.
	 */
	void onPagesChanged(int count) {
		if (count>=0) {
			if (count==0 && SystemClock.uptimeMillis()-lastPageChangeTime<500) return; // 500ms以内の連続呼び出しは無視
			lastPageChangeTime=SystemClock.uptimeMillis();
			if ((MainActivity.fsMenuState&0xff)==2) {
				reloadInBackground();
			}
			else if ((MainActivity.fsMenuState&0xff)==1) {
				if (previewWidth>0 && previewHeight>0) {
					previewView.loadImage(viewer.pageList, previewWidth, previewHeight);
				}
			}
			buildPageLabels();
			// The seek bar maximum follows the new label count.
			ProgressBar bar=seekBar;
			if (bar!=null) {
				bar.setMax(labelCount-1);
			}
		}
	}
	
	/**
	 * Reloads the bookmark list from the sort dialog's callback.
	 */
	public void sortbook(View v) {
		MainActivity.showBookmarkSortDialog(this, new Runnable() {
			@Override public void run() {
				reloadAll();
			}});
	}
	
	/**
	 * Twelve keypad buttons whose taps go to onKeyPressed. New buttons are styled by position and
	 * theme; recycled ones only get their text set.
	 */
	abstract static class KeypadAdapter extends BaseAdapter {
		Activity activity;

		KeypadAdapter(Activity activity) {
			this.activity=activity;
		}

		public abstract void onKeyPressed(Button v);

		// 横向き: 1-5,C / 6-9,0,GO
		public View getLandscapeButton(int position, View convertView, boolean compact) {
			Button button;
			if (convertView==null) {
				button=new Button(activity);
				int color=0xff101010;
				int theme=0xff00&MainActivity.themeFlags;
				// In this layout position 5 is C, with the dark background, and 11 is GO, with its
				// own background.
				if (position==5) {
					if (theme==0x100) {
						button.setBackgroundResource(R.drawable.q_dark_w);
					}
					else {
						button.setBackgroundResource(R.drawable.q_dark);
						color=0xffa0a0a0;
					}
				}
				else if (position==11) {
					if (theme==0x100) {
						button.setBackgroundResource(R.drawable.q_go_w);
						color=0xff332000;
					}
					else {
						button.setBackgroundResource(R.drawable.q_go);
					}
				}
				else if (theme==0x100) {
					button.setBackgroundResource(R.drawable.q_grey2_w);
				}
				else {
					button.setBackgroundResource(R.drawable.q_grey2);
					color=0xffe0e0e0;
				}
				button.setTextColor(color);
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				// Compact buttons are 36dp tall with no vertical padding.
				if (compact) {
					button.setPadding(button.getPaddingLeft(), 0, button.getPaddingRight(), 0);
					button.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(activity, 36f)));
				}
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onKeyPressed((Button) v);
					}});
			}
			else {
				button=(Button) convertView;
			}
			// Example: positions 0-4 show 1-5, 6-9 show 6-9 and 10 shows 0.
			button.setText(position==5? "C"
					: position==10? "0"
					: position==11? activity.isInMultiWindowMode()? "G": "GO": String.valueOf(position<5? position+1: position));
			return button;
		}

		// 縦向き: 1-3,0 / 4-6,C / 7-9,GO
		public View getPortraitButton(int position, View convertView, boolean compact) {
			Button button;
			if (convertView==null) {
				button=new Button(activity);
				int color=0xff101010;
				int theme=0xff00&MainActivity.themeFlags;
				// In this layout position 7 is C and 11 is GO.
				if (position==7) {
					if (theme==0x100) {
						button.setBackgroundResource(R.drawable.q_dark_w);
					}
					else {
						button.setBackgroundResource(R.drawable.q_dark);
						color=0xffa0a0a0;
					}
				}
				else if (position==11) {
					if (theme==0x100) {
						button.setBackgroundResource(R.drawable.q_go_w);
						color=0xff332000;
					}
					else {
						button.setBackgroundResource(R.drawable.q_go);
					}
				}
				else if (theme==0x100) {
					button.setBackgroundResource(R.drawable.q_grey2_w);
				}
				else {
					button.setBackgroundResource(R.drawable.q_grey2);
					color=0xffe0e0e0;
				}
				button.setTextColor(color);
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				if (compact) {
					button.setPadding(button.getPaddingLeft(), 0, button.getPaddingRight(), 0);
					button.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(activity, 36f)));
				}
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onKeyPressed((Button) v);
					}});
			}
			else {
				button=(Button) convertView;
			}
			String s;
			if (position==7) {
				s="C";
			}
			else if (position==3) {
				s="0";
			}
			else if (position==11) {
				s=activity.isInMultiWindowMode()? "G": "GO";
			}
			else {
				// Example: positions 0-2 show 1-3, 4-6 show 4-6 and 8-10 show 7-9.
				if (position<3) {
					position++;
				}
				else if (position>=7) {
					position--;
				}
				s=String.valueOf(position);
			}
			button.setText(s);
			return button;
		}

		@Override
		public int getCount() {
			return 12;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Portrait layout unless the configuration is landscape; compact buttons when
		 * MainActivity.dirCount is 7 or less.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (activity.getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE) {
				if (MainActivity.dirCount<=7) {
					return getPortraitButton(position, convertView, true);
				}
				return getPortraitButton(position, convertView, false);
			}
			if (MainActivity.dirCount<=7) {
				return getLandscapeButton(position, convertView, true);
			}
			return getLandscapeButton(position, convertView, false);
		}
	}

	/**
	 * Stops any running banner first, then gets a banner for adBox only when adMode is 1.
	 */
	public void startAd() {
		if (adView!=null) {
			adView.stopRefresh();
		}
		if (MainActivity.adMode==1) {
			adView=AdBannerController.getInstance(this, adBox, true);
			adView.flushPending();
		}
	}


	/**
	 * Values of the low nibble of fsType; the literal 2 used elsewhere in this class is
	 * FC_NUMPAD.
	 */
	final static int FC_WHEEL=1, FC_WHEEL_SEEKBAR=3, FC_SEEKBAR=0, FC_NUMPAD=2;
}
