/*
 * Runs a fast-seek screen over a reader's pages, which are taken from a static instance of the
 * calling activity and held as bookSource. On each resume buildPageList labels every seek position
 * and sets up a keypad, a wheel, a seek bar or a wheel plus seek bar. A background loop then
 * applies the chosen position once input has paused. A slide-out panel, picked by the low byte of
 * MainActivity.panelMode (0 closed, 1 bookmarks with a preview image, 2 contents list), lets the
 * user pick a bookmark or chapter. That choice fills targetIndex and sideIndex, which goTo hands
 * to bookSource before finishing. Menu buttons finish with a result intent that carries an
 * "action" code for the caller.
 */
package my.download;

import my.dorvitra.FilesystemFragmentV21;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import antistatic.spinnerwheel.adapters.ListWheelAdapter;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;
import my.dorvitra.BrowserUtils;

@SuppressLint("NewApi")
public class FSRecycleImageActivity extends Activity {
	
	/**
	 * Binds the bookmark rows held in bookmarks. Each subtitle reads "name,index:side" with a
	 * 1-based index, and the row at bookmarkIndex is drawn as selected.
	 */
	class BookmarkAdapter extends RecyclerView.Adapter {

		@Override
		public int getItemCount() {
			return bookmarks.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			bindRow((FSImageActivity.RowViewHolder)viewHolder, position);
		}

		public void bindRow(final FSImageActivity.RowViewHolder holder, final int position) {
			// The selected row gets the active icon and bold text, and every other row the plain
			// icon. The theme bits equal to 256 choose the black-text variants.
			if (position == bookmarkIndex){
				if ((MainActivity.themeFlags & 0xff00) == 256){
					holder.icon.setImageResource(DrawableIds.bookmark_act_black);
					holder.label.setTextColor(Color.BLACK);
				} else {
					holder.icon.setImageResource(DrawableIds.bookmark_act);
					holder.label.setTextColor(0xffffd387);
				}
				holder.label.setTypeface(MainActivity.boldTypeface);
			} else {
				if ((MainActivity.themeFlags & 0xff00) == 256){
					holder.icon.setImageResource(DrawableIds.bookmark2white);
					holder.label.setTextColor(Color.BLACK);
				}else {
					holder.icon.setImageResource(DrawableIds.bookmark2);
					holder.label.setTextColor(Color.WHITE);
				}
				holder.label.setTypeface(MainActivity.textTypeface);
			}
			// For "Intro,12:1" the label is "Intro". For ",12:1" the leading comma is dropped and
			// "12:1" is formatted as a page label. With no comma at all, the whole subtitle is
			// formatted.
			String text = ((FileItem.DocumentItem)bookmarks.get(position)).getSubtitle();
			int comma = text.indexOf(',');
			if (comma > 0){
				holder.label.setText(text.substring(0, comma));
			} else {
				if (comma == 0) text = text.substring(1);
				holder.label.setText(FSImageActivity.formatPageLabel(FSRecycleImageActivity.this, text,0));
			}
			// Acts only while the bookmark panel is open. Returning false in other modes leaves
			// the long press unconsumed.
			holder.itemView.setOnLongClickListener(new OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					if ((MainActivity.panelMode & 0xff) == 1){
						showBookmarkMenu((FileItem.DocumentItem)bookmarks.get(position));
						return true;
					}
					return false;
				}});
			holder.itemView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View view) {
					// Tapping the row that is already selected confirms the jump. Tapping any
					// other row only selects it and refreshes the preview.
					if ((MainActivity.panelMode & 0xff) == 1){
						if (bookmarkIndex == position){
							goTo(null);
						} else {
							// Only this row is redrawn in place, without notifyDataSetChanged, so
							// the highlight is cleared from the other visible rows by hand.
							resetBookmarkIcons(holder.itemView);
							String text = ((FileItem.DocumentItem)bookmarks.get(position)).getSubtitle();
							// When there is no comma, indexOf gives -1 and the +1 keeps the whole
							// string. For "Intro,12:1" this leaves "12:1", giving targetIndex 11
							// and sideIndex 1.
							text = text.substring(text.indexOf(',')+1);
							bookmarkIndex = position;
							String[] args = text.split(":");
							targetIndex = Integer.parseInt(args[0])-1;
							if (args.length > 1)
								sideIndex = Integer.parseInt(args[1]);
							else sideIndex = 0;
							// The highlight and the preview load are posted to run after the
							// current click handling, on the UI thread. The preview is asked for
							// the image at the new target page and side.
							handler.post(new Runnable(){
								public void run() {
									runOnUiThread(new Runnable(){
										@Override
										public void run() {
											if ((MainActivity.themeFlags & 0xff00) == 256){
												holder.icon.setImageResource(DrawableIds.bookmark_act_black);
												holder.label.setTextColor(Color.BLACK);
											} else {
												holder.icon.setImageResource(DrawableIds.bookmark_act);
												holder.label.setTextColor(0xffffd387);
											}
											holder.label.setTypeface(MainActivity.boldTypeface);
											preview.ensureImage(bookSource.getSource(), targetIndex, sideIndex);
										}
									});
								}
							});						
						}						
					}		
				}} );			
		}

		@Override
		public FSImageActivity.RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The page label is squeezed horizontally to 80 percent so that longer labels fit the
			// row.
			View row = inflater.inflate(LayoutIds.file_row4, parent, false);
			if ((MainActivity.themeFlags & 0xff00) == 256)
				row.setBackgroundResource(DrawableIds.list_selector_trans3);
			TextView fileno = (TextView)row.findViewById(ViewIds.fileno);
			fileno.setTextScaleX(0.8f);
			FSImageActivity.RowViewHolder holder = new FSImageActivity.RowViewHolder((ImageView)row.findViewById(ViewIds.icon), fileno, row);
			return holder;
		}
	}	
	
	/**
	 * Binds the contents rows held in rows, each "level\ttext\tpage". Level-1 rows are indented
	 * and dimmed, and a page of -1 marks a group header that has no page.
	 */
	class TocAdapter extends RecyclerView.Adapter {

		int highlightColor;
		int normalColor;
		Bitmap normalIcon,highlightIcon;
		int rowHeight, iconWidth, indentWidth;
		
		@Override
		public int getItemCount() {
			return rows.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			bindRow((FSImageActivity.RowViewHolder)viewHolder, position);
		}

		public void bindRow(FSImageActivity.RowViewHolder holder, int position) {
			// The row index is captured from the layout position. The click handler re-reads the
			// row text under the lock at click time, because loadBookmarks can rebuild rows on a
			// background thread.
			final int row = holder.getLayoutPosition();
			final String[] texts;
			synchronized(rows){
				texts = rows.get(row).split("\t");
			}
			
			int level = AppUtils.parseIntOr(texts[0], 0);
			int page = AppUtils.parseIntOr(texts[2], 0);
			holder.itemView.setPadding(indentWidth * level, 0, 0, 0);
			int ccolor,caap;
			// Level-1 rows use alpha 0xbf (191) for both text and icon. Other rows stay fully
			// opaque.
			if (level == 1){
				ccolor = 0xbfffffff;
				caap = 191;
			}else {
				ccolor = 0xffffffff;
				caap = 255;
			}
			holder.icon.setVisibility(View.VISIBLE);
			holder.label.setTypeface(MainActivity.textTypeface);
			if (page == currentRow){
				// ANDing keeps the colour's RGB and caps its alpha at ccolor's byte. For example,
				// 0xbfffffff & 0xffffffff gives 0xbfffffff.
				holder.label.setTextColor(ccolor & highlightColor);
				holder.icon.setImageBitmap(highlightIcon);
			}else {
				holder.label.setTextColor(ccolor & normalColor);
				holder.icon.setImageBitmap(normalIcon);
			}
			holder.icon.setImageAlpha(caap);

			holder.label.setText(texts[1]);
			holder.itemView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View view) {
					if ((MainActivity.panelMode & 0xff) == 2) {
						String[] texts;
						synchronized(rows){
							texts = rows.get(row).split("\t");
						}
						// Header rows carry page -1 and are skipped by the t >= 0 check, so
						// tapping a header does nothing.
						if (texts.length > 2){
							int t = AppUtils.parseIntOr(texts[2], 0);
							if (t >= 0){
								targetIndex = t;
								// A page count of 4 picks side 2 and a count of 3 picks side 1.
								// These are the side codes updateTitle marks as R and L, and
								// buildPageList lists R first for count 4 and L first for count 3.
								if (bookSource.getPageCount() == 4){
									sideIndex = 2;
								}else {
									if (bookSource.getPageCount() == 3){
										sideIndex = 1;
									}else sideIndex = 0;
								}								
								goTo(null);	
							}							
						}
					}
				}
				
			});
		}

		@Override
		public FSImageActivity.RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View row = inflater.inflate(LayoutIds.file_row6, parent, false);
			if ((MainActivity.themeFlags & 0xff00) == 256)
				row.setBackgroundResource(DrawableIds.list_selector_trans3);
			FSImageActivity.RowViewHolder holder = new FSImageActivity.RowViewHolder((ImageView)row.findViewById(ViewIds.icon), (TextView)row.findViewById(ViewIds.head), row);
			return holder;
		}
		
		/**
		 * With the black-text theme, the chapter icon is loaded mutable and tinted black.
		 * Otherwise it is decoded as it is.
		 */
		public TocAdapter(){
			if ((MainActivity.themeFlags & 0xff00) == 256){
				highlightColor = resources.getColor(ColorResources.darkyellow);
				normalColor = Color.BLACK;
				normalIcon = ResourceBitmaps.tintBitmap(normalColor, ResourceBitmaps.loadMutableBitmap(FSRecycleImageActivity.this, DrawableIds.chapter));
			} else {
				highlightColor = resources.getColor(ColorResources.myyellow);
				normalColor = Color.WHITE;
				normalIcon = BitmapFactory.decodeResource(resources, DrawableIds.chapter);
			}
			// The highlight icon is tinted on a mutable copy, so normalIcon keeps its own colour.
			highlightIcon = ResourceBitmaps.tintBitmap(highlightColor, normalIcon.copy(normalIcon.getConfig(), true));
			rowHeight = resources.getDimensionPixelSize(DimenResources.maru_row_height);
			iconWidth = AppUtils.getAvailableWidth(FSRecycleImageActivity.this, 20, resources.getDimensionPixelSize(DimenResources.maru_row_icon_narrow));
			indentWidth = AppUtils.dpToPx(FSRecycleImageActivity.this, 15.0F);
		}
	}
	
	/**
	 * Set on bookmarkHead while the panel is closed, so a tap on the header closes the screen.
	 */
	final View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cls(null);			
		}
	};

	/**
	 * targetIndex stays -1 until a bookmark or chapter is chosen, and goTo does nothing while it
	 * is negative. scrollRow is the contents row of the current page.
	 */
	int targetIndex = -1, bookmarkIndex, sideIndex, scrollRow;
	/**
	 * currentIndex is the seek position picked by the controls. shownIndex is the last position
	 * applied to bookSource, and seekTo skips when the two match.
	 */
	private int currentIndex = -1;
	private int shownIndex = -1;
	/**
	 * totalCount counts seek positions, so a page split into halves counts twice.
	 */
	private int totalCount;
	/**
	 * pageCount is how many source images already have labels, so buildPageList appends only
	 * labels for images added since the last call.
	 */
	private int pageCount;
	/**
	 * currentRow is the page index the contents list highlights. previewWidth and previewHeight
	 * only grow, in onPreviewSize.
	 */
	private int currentRow, previewWidth, previewHeight;
	private boolean menuMode;

	View bookmarkView;
	private View bookmarkHead, bookmarkFoot, menus, spaceView;

	private Button addBookButton, sortButton;
	private Button collapseButton,collapseButton2;
	private ImageButton prevButton,nextButton,homeButton;
	HeightAnimation2 heightAnimation;
	
	private String filePath;
	private String pendingBookmarkName;
	private String callerClass;
	private LayoutInflater inflater;
	private SeekBar fastSeek;
	private AbstractWheel chapterWheel;
	private AbstractWheelTextAdapter wheelAdapter;
	View decorView;
	AdBannerController adView;
	ViewGroup adContainer;
	
	private TextView titleText,subtitleText, detailText, numberText, pageText;
	RecyclerView list;
	private RecyclerView.Adapter adapter;
	
	ReaderControl bookSource;
	private Resources resources;
	FSImageView preview;
	/**
	 * Uptime of the last seek input. A value of 0 means nothing is pending, and a negative value
	 * ends the polling loop.
	 */
	long lastUpdateTime;
	/**
	 * Incremented each time a polling loop starts; an older loop ends once it no longer matches.
	 */
	private volatile int pollGeneration;
	/**
	 * Page names indexed by page number, cached while the page count stays the same.
	 */
	private ArrayList rowTexts;

	Handler handler = new Handler();
	
	/**
	 * One wheel label per seek position, such as "4" or "4L" and "4R".
	 */
	private final ArrayList pageLabels = new ArrayList();	
	/**
	 * Also used as the lock, since rows is rebuilt on a background thread and read on the UI
	 * thread.
	 */
	private final ArrayList<String> rows = new ArrayList<String>();
	ArrayList bookmarks = new ArrayList();
	
	/**
	 * Run on the UI thread by the polling loop to apply the position picked last.
	 */
	Runnable refreshRunnable = new Runnable(){
		@Override
		public void run() {
			seekTo(currentIndex);			
		}};
	
	/**
	 * spec is "imageIndex:side" as given by getPageNames. When the page maps to a location, the
	 * index and name come from the unwrapped source so that the bookmark points into it. Bookmarks
	 * are reloaded once the add completes.
	 */
	private void addBookmarkAt(String spec){		
		PageSource pageSource = bookSource.getSource();
		String[] parts = spec.split(":");
		int imageIndex = Integer.parseInt(parts[0]);
		int side = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		Runnable reloadBookmarks = new Runnable(){
			@Override
			public void run() {
				loadBookmarks(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
			}};		
		PageLocation location = pageSource.getPageAt(imageIndex);
		String name;
		if (location != null) {
			PageSource targetSource = pageSource.unwrap();
			imageIndex = targetSource.getPageIndex(location);
			name = targetSource.getPageName(location);
		} else {
			name = pageSource.getPageName(pageSource.getPage(imageIndex));
		}
		ImageViewView.addBookmark(
				this,
				pageSource.getUri(),
				name,
				imageIndex,
				side,
				reloadBookmarks);
	}
	
	/**
	 * Builds the seek positions and their labels, then sets up the input control. With 5 images
	 * and a page count of 2 or less, the labels are "1" to "5" and totalCount is 5. With count 4
	 * and only image 2 landscape under flag 0x100000, they are "1","2R","2L","3".
	 */
	private void buildPageList(){
		int startIndex = pageCount;
		pageCount = bookSource.getSource().size();
		totalCount = pageLabels.size();		
		HashMap pagePages;
		PageSource.ImageItem pageSize;
		// A page count above 2 (3 or 4 here) splits images into halves. Count 3 lists the left
		// half first, and count 4 the right half first.
		if (bookSource.getPageCount() > 2){
			if ((MainActivity.viewFlags & 0x100000) != 0){
				pagePages = bookSource.getSource().getPageMap();
				// The page map gives each image's size, and only wider-than-tall images are split.
				for(int i = startIndex; i < pageCount;i++){
					pageSize = (PageSource.ImageItem)pagePages.get(i);
					// landscape images are split into two half pages
					if (pageSize.width > pageSize.height){
						if (bookSource.getPageCount() == 3){
							pageLabels.add((i+1)+"L");
							pageLabels.add((i+1)+"R");
						} else {
							pageLabels.add((i+1)+"R");
							pageLabels.add((i+1)+"L");
						}	
						totalCount += 2;
					}else{
						totalCount++;
						pageLabels.add(String.valueOf(i + 1));
					}
				}
			}else {
				for(int i = startIndex; i < pageCount;i++){
					if (bookSource.getPageCount() == 3){
						pageLabels.add((i+1)+"L");
						pageLabels.add((i+1)+"R");
					} else {
						pageLabels.add((i+1)+"R");
						pageLabels.add((i+1)+"L");
					}	
					totalCount += 2;
				}
			}
		}else {			
			for (int i = startIndex; i < pageCount; i++) {
				pageLabels.add(String.valueOf(i + 1));
				totalCount++;
			}
		}

		// The starting position comes from the reader and counts as already shown, so the poller
		// does not apply it again.
		currentIndex = bookSource.getCurrentPosition();
		shownIndex = currentIndex;
		updateTitle(currentIndex);
		// The low nibble of fsType picks the control: 2 keypad, 1 wheel, 3 wheel plus seek
		// bar, anything else seek bar. This runs after totalCount and currentIndex are set because
		// the controls use them.
		int panel = MainActivity.fsType & 0xf;
		if (panel == 2) {
			GridView grid = (GridView) findViewById(ViewIds.gridview2);
			FSImageActivity.KeypadAdapter keypad = new FSImageActivity.KeypadAdapter(this) {
				@Override
				public void onKeyPressed(
						Button b) {
					handleKeypad(b);
				}
			};			
			grid.setAdapter(keypad);
			numberText = (TextView) findViewById(ViewIds.number);
			numberText.setTypeface(null, Typeface.BOLD);
		} else if (panel == 1) {
			setupWheel();
		} else {
			if (panel == 3){
				setupWheel();
			}
			setupSeekBar();
		}
		// applies the seek position once input has been idle for 100 ms
		final int generation = ++pollGeneration;
		if ((MainActivity.fsType & 0xf) != 2) AppUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				// The loop stops when lastUpdateTime is set negative by cls, goTo or onDestroy.
				// While onPause has left it at 0, nothing is applied.
				while (lastUpdateTime >= 0 && generation == pollGeneration) {
					if (currentIndex >= 0 && lastUpdateTime > 0) {
						// After input, lastUpdateTime stays positive, so refreshRunnable runs
						// every 100 ms. seekTo then returns early because shownIndex already
						// equals currentIndex.
						if (SystemClock.uptimeMillis() - lastUpdateTime > 100) {
							runOnUiThread(refreshRunnable);
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						
					}
				}
			}
		}, this);
	}
	
	private void loadPreferences(){
		loadBookmarks(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
	}
	
	/**
	 * Reuses the bookmark adapter when it is already attached. The preview image is loaded only
	 * once onPreviewSize has reported a nonzero size.
	 */
	private void showPreview(){
		preview.setVisibility(View.VISIBLE);
		if (adapter != null && adapter instanceof BookmarkAdapter){
			adapter.notifyDataSetChanged();
		}else {			
			adapter = new BookmarkAdapter();
			list.setAdapter(adapter);
		}
		if (previewWidth > 0 && previewHeight > 0)
			preview.loadImage(bookSource.getSource(), previewWidth, previewHeight);
	}
	
	private void showList(){
		preview.setVisibility(View.GONE);
		// The scroll waits for the next layout pass, when the rows set by the adapter exist, and
		// the listener removes itself after one use.
		if (scrollRow > 0){
			ViewTreeObserver vto = list.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ScrollToRowListener(this));
		}
		if (adapter instanceof TocAdapter)
			adapter.notifyDataSetChanged();
		else {			
			adapter = new TocAdapter();
			list.setAdapter(adapter);
		}
	}
	
	private void onSortChanged(){
		loadPreferencesInBackground();
	}
	
	private void loadPreferencesInBackground(){
		AppUtils.runInBackground(
				() -> loadPreferences(),
				null);
	}
	
	/**
	 * Runs on a background thread through loadPreferencesInBackground. Entries go into a local
	 * list that replaces bookmarks on the UI thread, so the adapter never sees a half-filled list.
	 */
	private void loadBookmarks(SharedPreferences sharedPrefs){
		if ((MainActivity.panelMode & 0xff) == 1){
			final ArrayList loaded = new ArrayList();
			if (filePath != null) {
				// The bookmark root for this file is stored under "bm-img-" plus its path. If the
				// key is missing, the list stays empty and targetIndex stays -1.
				String root = sharedPrefs.getString("bm-img-" + filePath, null);
				targetIndex = -1;
				if (root != null){
					List entries = FileOps.loadBookmarks(
							this,
							new File(filePath),
							root,
							true);
					FileOps.sortBookmarks(entries);
					// After a rename, the last entry whose subtitle starts with the new name plus
					// a comma becomes the selected one. The pending name is cleared so that it is
					// used only once.
					if (pendingBookmarkName != null){
						String filter = pendingBookmarkName+",";
						pendingBookmarkName = null;
						for(int i = entries.size()-1; i >= 0; i--){
							if (((FileItem.DocumentItem)entries.get(i)).getSubtitle().startsWith(filter)){
								bookmarkIndex = i;
								break;
							}
						}
					}
					// The selected entry sets the initial jump target. For example, "Intro,7:2"
					// gives targetIndex 6 and sideIndex 2.
					String entry = ((FileItem.DocumentItem)entries.get(bookmarkIndex)).getSubtitle();
					int comma = entry.indexOf(',');
					String[] parts = entry.substring(comma + 1).split(":");
					targetIndex = Integer.parseInt(parts[0])-1;
					if (parts.length > 1) sideIndex = Integer.parseInt(parts[1]);
					else sideIndex = 0;
					loaded.addAll(entries);
				}
			}
			runOnUiThread(new Runnable() {				
				public void run() {
					bookmarks.clear();
					bookmarks.addAll(loaded);
					showPreview();
				}
			});
		} else if ((MainActivity.panelMode & 0xff) == 2){
			// A sort byte of 255 builds the rows from the unwrapped source and maps the current
			// page into it. Other sorts use the source as it is.
			if ((MainActivity.sortMode & 0xff) == 255){
				PageSource source = bookSource.getSource().unwrap();
				int j = 0,count = source.size();
				// The names are cached while the page count matches. Null names are kept so the
				// list stays indexed by page, and such pages get no row.
				if (rowTexts == null || rowTexts.size() != count){
					rowTexts = new ArrayList();
					for (int i = 0;i < count;i++){
						String item = source.getPageName(source.getPage(i));
						rowTexts.add(item);
					}
				}
				count = rowTexts.size();
				int cursor = 0;
				synchronized(rows){
					rows.clear();
					currentRow = source.getPageIndex(bookSource.getSource().getPageAt(bookSource.getPageIndexOf(currentIndex)));
					String currentEntry = null;
					// A page whose name equals its entry text becomes one level-0 row. Otherwise a
					// header row "0\tentry\t-1" is written once per run of the same entry,
					// followed by a level-1 row. For entry "vol1" and name "vol1/p01.jpg" at page
					// 3, the rows are "0\tvol1\t-1" and "1\tp01.jpg\t3".
					while (j < count) {
						String text = (String) rowTexts.get(j);
						if (text == null) { j++; continue; }
						String namePart = BrowserUtils.getEntryText(source, source.getPage(j));
						if (!text.equals(namePart)) {
							if (currentEntry == null
									|| !currentEntry.equals(namePart)) {
								rows.add("0\t" + namePart + "\t-1");
								currentEntry = namePart;
							}
							// Skips the entry text and the one separator character after it.
							int start = namePart.length() + 1;
							rows.add("1\t" + text.substring(start) + "\t" + j);
						} else {
							rows.add("0\t" + text + "\t" + j);
						}
						// Records the row of the current page so that showList can scroll to it.
						if (currentRow == j) {
							cursor = rows.size() - 1;
						}
						j++;
					};
				}
				scrollRow = cursor;
				runOnUiThread(new Runnable() {					
					public void run() {
						showList();
					}
				});
			}else {
				PageSource source = bookSource.getSource();
				int j = 0, count = source.size();
				if (rowTexts == null || rowTexts.size() != count) {
					rowTexts = new ArrayList();
					for (int i = 0; i < count; i++) {
						String item = source.getPageName(source.getPage(i));
						rowTexts.add(item);
					}
				}
				count = rowTexts.size();
				int n = 0;
				synchronized(rows){
					rows.clear();
					currentRow = bookSource.getPageIndexOf(currentIndex);
					String currentEntry = null;
					while (j < count) {
						String text = (String) rowTexts.get(j);
						if (text == null) { j++; continue; }
						String namePart = BrowserUtils.getEntryText(source, source.getPage(j));
						if (!text.equals(namePart)) {
							if (currentEntry == null
									|| !currentEntry.equals(namePart)) {
								rows.add("0\t" + namePart + "\t-1");
								currentEntry = namePart;
							}
							int start = namePart.length() + 1;
							rows.add("1\t" + text.substring(start) + "\t" + j);
						} else {
							rows.add("0\t" + text + "\t" + j);
						}
						if (currentRow == j) {
							n = rows.size() - 1;
						}
						j++;
					}					
				}
				scrollRow = n;
				runOnUiThread(new Runnable() {					
					public void run() {
						showList();
					}
				});				
			}
		}
	}
	
	/**
	 * Shows the progress as a percentage with one decimal. Position 4 of 12 gives 5 * 1000 / 12 =
	 * 416 in integer division, then 41.6%. The last position always reads 100%.
	 */
	private int updateTitle(int position) {
		if (totalCount == 0){
			titleText.setText(getString(StringIds.fastseek)+" 0%");
		}else if (position + 1 != totalCount) {
			titleText.setText(getString(StringIds.fastseek) + " "
					+ (float)((position+1)*1000/totalCount) / 10 + "%");
		} else {
			titleText.setText(getString(StringIds.fastseek) + " 100%");
		}
		// The subtitle shows the image number, a side mark and the image count, such as "3R/10".
		// Keypad mode adds the seek position, as in "(3R/10) 5/18".
		int frontIndex = bookSource.getPageIndexOf(position);
		if (bookSource.getPageCount() > 2){
			int side = bookSource.getPageHeight(position);
			String mark;
			if (side == 2){
				mark = "R/";
			} else if (side == 1){
				mark = "L/";
			} else {
				mark = "/";
			}
			if ((MainActivity.fsType & 0xf) != 2)
				subtitleText.setText(String.valueOf(frontIndex + 1)+mark+pageCount);
			else {
				subtitleText.setText("("+String.valueOf(frontIndex + 1)+mark+pageCount+") "+String.valueOf(position + 1) + '/' + totalCount);
			}
		}else {
			subtitleText.setText(String.valueOf(position + 1) + '/' + totalCount);			
		}
		
		if (pageText != null){
			pageText.setText(subtitleText.getText());
		}		
		// Returns the page index that the contents list highlights. Under sort 255 this is the
		// index in the unwrapped source, and 0 when there is none.
		if ((MainActivity.sortMode & 0xff) == 255){
			PageSource source = bookSource.getSource().unwrap();
			if (source == null){
				detailText.setText("");
				return 0;
			}
			int i = source.getPageIndex(bookSource.getSource().getPageAt(frontIndex));
			detailText.setText(bookSource.getPagePath(i));
			return i;
		}else {
			detailText.setText(bookSource.getPageTitle(frontIndex));
			return frontIndex;
		}
	}
	
	/**
	 * Shares the instance lock with seekTo. The polling loop reads the timestamp to tell when
	 * input has paused.
	 */
	synchronized private void setSeekIndex(int p) {
		this.currentIndex = p;
		lastUpdateTime = SystemClock.uptimeMillis();		
	}
	
	/**
	 * Only attached child views are reset. Rows bound later take their look from bookmarkIndex.
	 */
	private void resetBookmarkIcons(View a) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (v != a) {
				FSImageActivity.RowViewHolder holder = (FSImageActivity.RowViewHolder) list.getChildViewHolder(v);
				if (holder != null) {
					if ((MainActivity.themeFlags & 0xff00) == 256){
						holder.icon.setImageResource(DrawableIds.bookmark2white);
						holder.label.setTextColor(Color.BLACK);
					} else {
						holder.icon.setImageResource(DrawableIds.bookmark2);
						holder.label.setTextColor(Color.WHITE);
					}
					holder.label.setTypeface(MainActivity.textTypeface);
				}
			}
		}
	}
	
	/**
	 * Skips positions that were already applied. In contents mode, a change of page moves the
	 * highlight and scrolls to the first row that carries that page.
	 */
	synchronized private void seekTo(final int position) {
		if (shownIndex == position)
			return;
		bookSource.goToPage(position);
		int p = updateTitle(position);
		shownIndex = position;
		if ((MainActivity.panelMode & 0xff) == 2) {
			if (currentRow != p) {
				currentRow = p;
				try {
					adapter.notifyDataSetChanged();
					synchronized(rows){
						final Iterator it = rows.iterator();
						int n = 0;
						while (it.hasNext()) {
							String[] texts = ((String) it.next()).split("\t");
							int t = AppUtils.parseIntOr(texts[2], 0);
							if (t == p) {
								scrollRow = n;
								list.smoothScrollToPosition(n);
								break;
							}
							n++;
						}						
					}
				} catch (Exception e) {

				}
			}
		}
	}
	
	/**
	 * Keypad entry is a 1-based position. Digits are appended only while the result stays under 10
	 * characters and parses above 0, so a leading "0" is refused. "C" deletes the last digit, and
	 * "GO" or "G" jumps.
	 */
	void handleKeypad(Button b) {
		if (numberText == null)
			return;
		String number = b.getText().toString();
		CharSequence text = numberText.getText().toString();
		if (number.equals("GO") || number.equals("G")) {
			if (text.length() <= 0)
				return;
			int page = Integer.parseInt(text.toString());
			if (page <= 0)
				return;
			if (page > totalCount)
				Toast.makeText(this, StringIds.outofrange, Toast.LENGTH_SHORT).show();
			else {
				seekTo(page - 1);
			}
			numberText.setText("");
		} else if (number.equals("C")) {
			if (text.length() <= 0)
				return;
			// Text shrinks to 13dp past 7 digits and returns to 16dp once fewer than 8 remain.
			if ((text.length() - 1 < 8))
				numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			numberText.setText(text.subSequence(0, text.length() - 1));
		} else {
			String n2 = text.toString() + number;
			if (n2.length() < 10 && Integer.parseInt(n2) > 0) {
				if (n2.length() > 7)
					numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
				numberText.setText(n2);
			}
		}
	}
	
	/**
	 * Keeps the largest height and three quarters of the largest width reported. For example, pw
	 * 800 gives 600.
	 */
	void onPreviewSize(int pw, int ph){
		previewHeight = Math.max(previewHeight, ph);
		previewWidth = Math.max(previewWidth, (3*pw)/4);
		// Loads the preview the first time a usable size is known, while the bookmark panel is
		// open.
		if (!preview.initialized && (MainActivity.panelMode & 0xff) == 1) {
			if (previewWidth > 0 && previewHeight > 0)
				preview.loadImage(bookSource.getSource(), previewWidth, previewHeight);
		}				
	}
	
	/**
	 * Builds the panel animation only once, so later calls return at the first line. v is the
	 * height of the collapsed spacer, used when the panel is open: the status bar height, or 1 px
	 * when the status bar flag is off.
	 */
	void layoutBars(int maxHeight) {
		if (heightAnimation != null) return;
		int v = (int) resources.getDimension(DimenResources.maru_status_height);
		if ((MainActivity.statusBarFlags & 0xff) == 0) {
			v = 1;
		} else {
			maxHeight += v;
		}
		android.view.ViewGroup.LayoutParams spaceParams = spaceView.getLayoutParams();
		// Mode 0 gives the spacer the full height, which keeps the panel shut. The arrow is left
		// off the button captions in multi-window mode.
		if ((MainActivity.panelMode & 0xff) == 0) {

			spaceParams.height = maxHeight;
			if (isInMultiWindowMode()){
				collapseButton.setText(getString(StringIds.bookmark2));
			} else
				collapseButton.setText(getString(StringIds.bookmark2) + " \u25B2");
			collapseButton.setBackground(AppUtils.createStateDrawable(resources));
			if (isInMultiWindowMode()){
				collapseButton2.setText(getString(StringIds.chapters2));
			} else
				collapseButton2.setText("\u25B2 " + getString(StringIds.chapters2));
			collapseButton2.setBackground(AppUtils.createBorderedStateDrawable(resources));
			
			addBookButton.setVisibility(View.GONE);
			sortButton.setVisibility(View.GONE);
			preview.setVisibility(View.GONE);
			prevButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			homeButton.setVisibility(View.GONE);
			bookmarkHead.setBackgroundColor(Color.TRANSPARENT);
			bookmarkHead.setOnClickListener(closeListener);
		} else if ((MainActivity.panelMode & 0xff) == 1) {
			spaceParams.height = v;
			
			collapseButton.setText(getString(StringIds.bookmark2) + " \u25BC");
			collapseButton.setBackground(AppUtils.createColorStateDrawable(resources));
			collapseButton2.setVisibility(View.GONE);
			bookmarkHead.setBackgroundColor(AppUtils.getTransparentColor(resources));
			bookmarkHead.setOnClickListener(null);
			loadPreferencesInBackground();
			if (menuMode)
				bookmarkFoot.setVisibility(View.GONE);
		}else if ((MainActivity.panelMode & 0xff) == 2) {
			spaceParams.height = v;
			collapseButton.setVisibility(View.GONE);
			addBookButton.setVisibility(View.GONE);
			sortButton.setVisibility(View.GONE);
			prevButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			homeButton.setVisibility(View.VISIBLE);
			collapseButton2.setText("\u25BC " + getString(StringIds.chapters2));
			collapseButton2.setBackground(AppUtils.createColorDrawableState(resources));
			bookmarkHead.setBackgroundColor(AppUtils.getTransparentColor(resources));
			bookmarkHead.setOnClickListener(null);
			loadPreferencesInBackground();
			if (menuMode)
				bookmarkFoot.setVisibility(View.GONE);
		}
		spaceView.setLayoutParams(spaceParams);
		// The animation runs between maxHeight and v. When it finishes, the widgets are set from
		// the panel mode that expand or expand2 has already switched.
		heightAnimation = new HeightAnimation2(spaceView, 300, maxHeight,v, bookmarkHead, AppUtils.getTransparentColor(resources)) {
			@Override
			public void onAnimationFinished() {
				if ((MainActivity.panelMode & 0xff) == 1) {
					collapseButton.setText(getString(StringIds.bookmark2) + " \u25BC");
					addBookButton.setVisibility(View.VISIBLE);
					sortButton.setVisibility(View.VISIBLE);
					prevButton.setVisibility(View.GONE);
					nextButton.setVisibility(View.GONE);
					homeButton.setVisibility(View.GONE);
					bookmarkHead.setBackgroundColor(AppUtils.getTransparentColor(resources));
					bookmarkHead.setOnClickListener(null);
					preview.setVisibility(View.VISIBLE);
				} else if ((MainActivity.panelMode & 0xff) == 2) {
					collapseButton2.setText("\u25BC " + getString(StringIds.chapters2));
					preview.setVisibility(View.GONE);
					addBookButton.setVisibility(View.GONE );
					sortButton.setVisibility(View.GONE);
					prevButton.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.VISIBLE);
					homeButton.setVisibility(View.VISIBLE);
					bookmarkHead.setBackgroundColor(AppUtils.getTransparentColor(resources));
					bookmarkHead.setOnClickListener(null);
					loadPreferencesInBackground();
				} else {
					collapseButton.setVisibility(View.VISIBLE);
					if (isInMultiWindowMode()){
						collapseButton.setText(getString(StringIds.bookmark2));
					} else
						collapseButton.setText(getString(StringIds.bookmark2) + " \u25B2");
					collapseButton.setBackground(AppUtils.createStateDrawable(resources));
					collapseButton2.setVisibility(View.VISIBLE);
					if (isInMultiWindowMode()){
						collapseButton2.setText(getString(StringIds.chapters2));
					} else
						collapseButton2.setText("\u25B2 " + getString(StringIds.chapters2));
					collapseButton2.setBackground(AppUtils.createBorderedStateDrawable(resources));

					bookmarkHead.setBackgroundColor(Color.TRANSPARENT);
					
					addBookButton.setVisibility(View.GONE);
					sortButton.setVisibility(View.GONE);
					preview.setVisibility(View.GONE);
					prevButton.setVisibility(View.GONE);
					nextButton.setVisibility(View.GONE);
					homeButton.setVisibility(View.GONE);
					bookmarkHead.setOnClickListener(closeListener);
				}
				bookmarkHead.invalidate();
			}
		};
	}
	
	/**
	 * The maximum is totalCount - 1, so progress equals the seek position. Only changes made by
	 * the user are recorded.
	 */
	void setupSeekBar(){
		fastSeek = (SeekBar) findViewById(ViewIds.fastseek);
		fastSeek.setVisibility(View.VISIBLE);
		fastSeek.setMax(totalCount - 1);
		fastSeek.setProgress(currentIndex);
		fastSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					setSeekIndex(progress);
					// The wheel is kept in step. Its own listener then sets the seek bar from
					// code, where fromUser is false, so no loop arises.
					if (chapterWheel != null) chapterWheel.setCurrentItem(progress);
				}
			}
		});		
	}
	
	/**
	 * The wheel shows pageLabels, so each item index is a seek position.
	 */
	void setupWheel(){
		chapterWheel = (AbstractWheel) findViewById(ViewIds.fastseek2);
		chapterWheel.setVisibility(View.VISIBLE);
		wheelAdapter = new ListWheelAdapter(
				this,
				pageLabels);
		wheelAdapter.setItemResource(LayoutIds.wheel_text);
		wheelAdapter.setTextSize(18);
		wheelAdapter.setItemTextResource(ViewIds.text);
		chapterWheel.setViewAdapter(wheelAdapter);
		chapterWheel.setCurrentItem(currentIndex);
		chapterWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel,
					int oldValue, int newValue) {
				synchronized (FSRecycleImageActivity.this) {
					setSeekIndex(newValue);
					if (fastSeek != null) fastSeek.setProgress(newValue);
				}
			}
		});		
	}
	
	void openSelectedBookmark(){
		if (bookmarks.size() == 0){
			Toast.makeText(this, StringIds.nobookmark, Toast.LENGTH_SHORT).show();
		} else if (bookmarkIndex < bookmarks.size()){
			showBookmarkMenu((FileItem.DocumentItem)bookmarks.get(bookmarkIndex));
		}
	}
	
	/**
	 * Type 1 offers to add a name and other types offer to rename. Choice 1 deletes the bookmark.
	 */
	void showBookmarkMenu(final FileItem.DocumentItem bookmark){
		AppUtils.vibrate(this);
		final int type = bookmark.getType();
		String[] texts;
		if (type == 1){
			texts = new String[]{
				getString(StringIds.addname2bm),
				getString(StringIds.deletebm)
			};
		} else {
			texts = new String[]{
				getString(StringIds.rename2bm),
				getString(StringIds.deletebm)
			};
			
		}
		new ListDialog(
				this,
				getString(StringIds.selectact),
				texts, -1){
			public void onChosen() {
				File sourceFile = new File(filePath);
				if (selectedPosition == 1){
					FileOps.deleteBookmark(
							FSRecycleImageActivity.this,
							bookmark,
							sourceFile,
							type,
							new Runnable() {
								@Override
								public void run() {
									// After a delete, the selection falls back to the first
									// bookmark.
									bookmarkIndex = 0;
									loadPreferencesInBackground();
								}
							});
				} else {
					FileOps.TextCallback callback = new FileOps.TextCallback() {
						@Override
						public void onText(String result) {
							// The new name is kept so that the reload selects the renamed
							// bookmark.
							pendingBookmarkName = result;
							loadPreferencesInBackground();
						}
					};
					int textTitleId = type == 1
							? StringIds.addname2bm
							: StringIds.rename2bm;
					FileOps.renameBookmark(
							FSRecycleImageActivity.this,
							bookmark,
							sourceFile,
							type,
							getString(textTitleId),
							callback);
				}
			}
			
		}.show();		
	}
	
	void updateInfoBar(){	
		if ((MainActivity.statusBarFlags & 0xff) == 0) {
			View head = findViewById(ViewIds.ihead);
			TextView time = (TextView)head.findViewById(ViewIds.itime);
			pageText = (TextView)head.findViewById(ViewIds.ipage);
			pageText.setText(bookSource.getPageUri(8));
			TextView dir = (TextView)head.findViewById(ViewIds.ifile);
			time.setText(AppUtils.getTimeFormat().format(new Date()));
			if (bookSource.getSource() != null)
				dir.setText(bookSource.getSource().getName());
			ImageView batteryIcon = (ImageView) head.findViewById(ViewIds.ibattery);
			Bitmap batteryBitmap = ResourceBitmaps.buildBatteryIcon(this, ImageViewActivity.getThemeTextColor(), MainActivity.backgroundColor);
			batteryIcon.setImageBitmap(batteryBitmap);
			head.setVisibility(View.VISIBLE);
		}		
	}

	/**
	 * Works only when the source name has a document or archive extension. Each spec from
	 * getPageNames is "index:side" for a page now on screen.
	 */
	public void addbook(View v) {
		String ext = AppUtils.getExtension(bookSource.getSource().getName());
		if (!AppUtils.isDocumentOrArchive(ext)) {
			new MessageDialog(this,
					getString(StringIds.info),
					getString(StringIds.notzip), false, false).showDialog();
			return;
		}
		final String[] titles = bookSource.getPageNames();
		if (titles.length == 1){
			addBookmarkAt(titles[0]);
			return;
		} else if (titles.length <= 1) return;
		String[] display = new String[titles.length];
		HashSet pages = new HashSet();
		PageSource source = bookSource.getSource();
		for (int i  = 0;i < titles.length;i++) {
			display[i] = FSImageActivity.formatPageLabel(FSRecycleImageActivity.this, titles[i], 1);
			pages.add(source.getPageAt(Integer.parseInt(titles[i].split(":")[0])));
		}
		// A choice is offered only when the specs point at different images. Two halves of one
		// image, such as "7:1" and "7:2", add the first spec directly.
		if (pages.size() != 1){
			new ListDialog(
					FSRecycleImageActivity.this,
					getString(StringIds.addbookmark3),
					display,
					0){
				public void onChosen(){
					addBookmarkAt(titles[selectedPosition]);
				}
			}.show();
		} else {
			addBookmarkAt(titles[0]);
		}
			
	}

	/**
	 * These handlers finish with an "action" code that the calling activity reads from the result.
	 */
	public void closeView(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 15);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Stops the polling loop before closing, without setting a result.
	 */
	public void cls(View v){
		lastUpdateTime = -1;
		finish();
	}

	/**
	 * If a panel is open, it closes with animation mode 1. If none is open, the bookmark button's
	 * width is fixed, the chapters button is hidden, the bookmark panel opens and the bookmarks
	 * load.
	 */
	public void expand(View v) {
		if ((MainActivity.panelMode & 0xff) > 0) {
			heightAnimation.setMode(1);
			spaceView.startAnimation(heightAnimation);
			MainActivity.panelMode &= ~0xff;
			addBookButton.setVisibility(View.GONE);
			sortButton.setVisibility(View.GONE);
			collapseButton.setBackground(AppUtils.createStateDrawable(resources));
		} else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)collapseButton.getLayoutParams();
			params.width = collapseButton.getWidth();
			collapseButton.setLayoutParams(params);			
			collapseButton.setBackground(AppUtils.createColorStateDrawable(resources));			
			collapseButton2.setVisibility(View.GONE);
			bookmarkHead.setBackgroundColor(AppUtils.getTransparentColor(resources));
			bookmarkFoot.setBackgroundColor(AppUtils.getTransparentColor(resources));
			heightAnimation.setMode(0);
			spaceView.startAnimation(heightAnimation);
			MainActivity.panelMode = (MainActivity.panelMode & ~0xff) | 1;
			loadPreferencesInBackground();
		}		
	}
	
	/**
	 * Closing clears the contents rows. Opening copies the bookmark button's width onto the
	 * chapters button, and the rows load when the animation finishes.
	 */
	public void expand2(View v) {
		if ((MainActivity.panelMode & 0xff) > 0) {
			rows.clear();
			adapter.notifyDataSetChanged();
			heightAnimation.setMode(1);
			spaceView.startAnimation(heightAnimation);
			MainActivity.panelMode &= ~0xff;
			preview.setVisibility(View.GONE);
			prevButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			homeButton.setVisibility(View.GONE);
			collapseButton2.setBackground(AppUtils.createBorderedStateDrawable(resources));
		} else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)collapseButton.getLayoutParams();
			params.width = collapseButton.getWidth();
			collapseButton2.setLayoutParams(params);			
			collapseButton2.setBackground(AppUtils.createColorDrawableState(resources));			
			collapseButton.setVisibility(View.GONE);
			bookmarkHead.setBackgroundColor(AppUtils.getTransparentPinkColor(resources));
			bookmarkFoot.setBackgroundColor(AppUtils.getTransparentPinkColor(resources));
			
			heightAnimation.setMode(0);
			spaceView.startAnimation(heightAnimation);
			MainActivity.panelMode = (MainActivity.panelMode & ~0xff) | 2;
		}		
	}
	
	public void goHelp(View v) {
		BrowserUtils.openUrl(this, "https://help.example/fastseek");
	}

	/**
	 * Scrolls back to the row of the current page.
	 */
	public void goHome(View v) {
		list.scrollToPosition(scrollRow);
	}
	
	/**
	 * Finds the next header row below the last row fully in view and scrolls to the row just after
	 * it. With no header left, it scrolls to the end.
	 */
	public void goNext(View v) {
		int firstVisible = ((FilesystemFragmentV21.MyLinearLayoutManager)list.getLayoutManager()).findLastCompletelyVisibleItemPosition();
		int i = firstVisible+1;
		while (i < rows.size()){
			if (AppUtils.parseIntOr((rows.get(i)).split("\t")[2], 0) < 0){
				list.scrollToPosition(i+1);
				return;
			}
			++i;
		}
		list.scrollToPosition(rows.size()-1);
	}
	
	/**
	 * If the first row fully in view is a header, it steps back one row. Otherwise it scrolls to
	 * the nearest header at least two rows above, or to the top.
	 */
	public void goPrev(View v) {
		int lastVisible = ((FilesystemFragmentV21.MyLinearLayoutManager)list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		if (lastVisible < 0) return;
		String[] texts = (rows.get(lastVisible)).split("\t");
		int i,page = AppUtils.parseIntOr(texts[2], 0);
		if (page < 0){
			i = lastVisible - 1;
			if (i >= 0)
				list.scrollToPosition(i);
			return;
		}
		i = lastVisible-2;
		while (i > -1){
			if (AppUtils.parseIntOr((rows.get(i)).split("\t")[2], 0) < 0){
				list.scrollToPosition(i);
				return;
			}
			--i;
		}
		list.scrollToPosition(0);
	}

	/**
	 * Stops polling, hands the target page and side to bookSource, then closes. When
	 * getBytesPerPixel returns 2, the index is first converted through SplitPageSource.splitPages.
	 */
	public void goTo(View v) {
		if (targetIndex >= 0) {
			lastUpdateTime = -1;
			PageSource source = bookSource.getSource();
			int imageIndex = targetIndex;
			int sourcePage = source.getBytesPerPixel() == 2 ? ((SplitPageSource)source).splitPages(targetIndex, false) : imageIndex;
			bookSource.setPageSize(sourcePage, sideIndex);
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle args) {
		super.onCreate(args);
		MainActivity.setCurrentActivity(this);
		SharedPreferences sharedPrefs = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		
		MainActivity.loadSettings(sharedPrefs);
		Intent intent = getIntent();
		callerClass = intent.getStringExtra("class");
		// The pages come from the static instance of the caller's class. The screen closes at once
		// when that instance is absent.
		if ("ImageRecycleViewHorizontal".equals(callerClass)){
			bookSource = ImageRecycleViewHorizontal.instance;
			if (bookSource == null){
				finish(); return;				
			}
		} else {
			bookSource = ImageRecycleViewActivity.instance;
			if (bookSource == null){
				finish(); return;				
			}
		}
		AppUtils.applyTheme(this, true);
		decorView = getWindow().getDecorView();
		if (MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// In fullscreen mode 2, navigation is hidden again whenever it reappears.
			if (MainActivity.fullscreenMode == 2) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});
			}
		}
		// Keypad mode uses the layout that has no seek controls.
		setContentView((MainActivity.fsType & 0xf) != 2 ? LayoutIds.fastseekactivity2
				: LayoutIds.fastseekactivity2_no);
		resources = getResources();		
		preview = (FSImageView)findViewById(ViewIds.preview);
		list = (RecyclerView)findViewById(ViewIds.list);
		list.setLayoutManager(new FilesystemFragmentV21.MyLinearLayoutManager(this));
		BrowserUtils.styleScrollbar(list);

		titleText = (TextView) findViewById(ViewIds.fastseektitle);
		subtitleText = (TextView) findViewById(ViewIds.fastseektitle2);

		detailText = (TextView) findViewById(ViewIds.detailname);

		bookmarkHead = findViewById(ViewIds.bookmark_head);
		bookmarkFoot = findViewById(ViewIds.bookmark_foot);
		bookmarkFoot.setBackgroundColor(AppUtils.getTransparentColor(resources));

		collapseButton = (Button)bookmarkHead.findViewById(ViewIds.collaps);
		collapseButton2 = (Button)bookmarkHead.findViewById(ViewIds.collaps2);
		addBookButton = (Button)bookmarkHead.findViewById(ViewIds.addbook);
		sortButton = (Button)bookmarkHead.findViewById(ViewIds.sortbook);
		prevButton = (ImageButton)bookmarkHead.findViewById(ViewIds.prev);
		prevButton.setImageDrawable(AppUtils.createBitmapStateDrawable(resources, ResourceBitmaps.getFrontIcon(resources)));
		nextButton = (ImageButton)bookmarkHead.findViewById(ViewIds.next);
		nextButton.setImageDrawable(AppUtils.createBitmapStateDrawable(resources, ResourceBitmaps.getLastIcon(resources)));
		homeButton = (ImageButton)bookmarkHead.findViewById(ViewIds.home);
		homeButton.setImageDrawable(AppUtils.createBitmapStateDrawable(resources, ResourceBitmaps.getHomeIcon(resources)));
		bookmarkView = findViewById(ViewIds.bookmark);
		spaceView = findViewById(ViewIds.space);
		menus = findViewById(ViewIds.menus);
		// Menu mode shows the action buttons in place of the panel header.
		menuMode = getIntent().getBooleanExtra("menu", false);
		if (menuMode) {
			bookmarkHead.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			if (((MainActivity.menuButton >> 8) & 0xFF) == 3) {
				findViewById(ViewIds.invertId).setVisibility(View.GONE);
				findViewById(ViewIds.slideId).setVisibility(View.VISIBLE);
			}
			if ((MainActivity.extraFlags & 0x400000) == 0) {
				findViewById(ViewIds.closeId).setVisibility(View.GONE);
			}
		}
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String sortStatus = getIntent().getStringExtra("sort");
		if (sortStatus != null) {
			TextView sortText = (TextView) findViewById(ViewIds.sortname);
			sortText.setVisibility(View.VISIBLE);
			sortText.setText(sortStatus);
		}
		adContainer = (ViewGroup) findViewById(ViewIds.adbox);
		if (MainActivity.adMode == 1) {
			adContainer.setVisibility(View.VISIBLE);		
		}
		filePath = getIntent().getStringExtra("file");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		lastUpdateTime = -1;
		if (adView != null) {
			adView.stopRefresh();
			adView = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Zero stops the poller from applying positions while paused, without ending its loop. The
		// position last shown is saved back to the reader.
		lastUpdateTime = 0;
		bookSource.setCurrentPosition(shownIndex);
		ImageViewActivity.rememberRecentFile(bookSource.getHistory(), this, true);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ActivityTracker.onActivityOpened(this);
		if (isFinishing())
			return;
		try {
			BrowserUtils.applyOrientation(this, (Activity) bookSource);
			AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);
			if (MainActivity.fullscreenMode == 2) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
			if (bookSource.getSource() == null) {
				Toast.makeText(this, getString(StringIds.nofile), Toast.LENGTH_LONG).show();
				return;
			}
			// Runs on every resume, which starts a new polling generation and appends labels for
			// any new pages.
			buildPageList();
		} catch (Exception e) {
			AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
		}			
	}
	
	@Override
	public void onStop(){
		super.onStop();
		ActivityTracker.onActivityFinished(this);			
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	// The ad banner runs only while the window has focus.
    	if (hasFocus) {
    		startAd();
    	} else {
        	if (adView != null) {
        		adView.stopRefresh();
        		adView = null;
        	}    		    		
    	}
    }	
	
	public void showCropImage(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 2);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Swaps the menu panel for the bookmark header and footer.
	 */
	public void showImageSearch2(View v){
		bookmarkHead.setVisibility(View.VISIBLE);
		bookmarkFoot.setVisibility(View.VISIBLE);
		menus.setVisibility(View.GONE);
	}
	
	public void showInvert(View v){
		Intent intent = new Intent();
		intent.putExtra("action", 3);		
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	public void showMore(View v){
		Intent intent = new Intent();
		intent.putExtra("action", 10);		
		setResult(Activity.RESULT_OK, intent);
		finish();		
	}
	
	public void showOrient(View v){
		Intent intent = new Intent();
		intent.putExtra("action", 5);		
		setResult(Activity.RESULT_OK, intent);
		finish();		
	}
	
	public void showPageOrder(View v){
		Intent intent = new Intent();
		intent.putExtra("action", 4);		
		setResult(Activity.RESULT_OK, intent);
		finish();		
	}
	
	public void showSettings(View v) {
		finish();		
		// Finishes first, then opens settings for the calling reader class, with
		// ImageRecycleViewActivity when none was given.
		MainActivity.openSetting(this, callerClass == null ? "ImageRecycleViewActivity" : callerClass);
	}
	
	public void showSlide(View v){
		Intent intent = new Intent();
		intent.putExtra("action", 12);		
		setResult(Activity.RESULT_OK, intent);
		finish();		
	}
	
	public void sortbook(View v) {
		MainActivity.showBookmarkSortDialog(
				FSRecycleImageActivity.this,
				() -> onSortChanged());
	}
	
	/**
	 * Any running banner is stopped before a new one is fetched, and ads run only when adMode is
	 * 1.
	 */
	public void startAd() {
		
		if (adView != null) {
			adView.stopRefresh();
		}
		if (MainActivity.adMode == 1) {
			adView = AdBannerController.getInstance(this, adContainer, true);
			adView.flushPending();
		}
	}

}
