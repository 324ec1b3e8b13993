/*
 * Lists text entries taken from an open reader screen and, when a row is tapped, closes itself and
 * opens a bookmark dialog on that reader. onCreate reads the "class" and "class2" intent extras,
 * finishes at once if the reader named by "class2" has no live static instance, and fills the list
 * from that reader's search results or its current page texts. Each row's ViewHolder keeps the
 * location, offset, length and text that the click handler passes to the dialog. A banner in
 * adContainer is shown only when MainActivity.adMode is 1; it is created when the window gains
 * focus and stopped when focus is lost or the activity is destroyed.
 */
package my.download;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import my.dorvitra.BrowserUtils;

public class AddBookActivity
	extends Activity
{

	// STATE VARS

	private String sourceClass;
	/**
	 * sourceClass picks which screen hosts the bookmark dialog and gets the refresh callback;
	 * sourceClass2 picks which reader supplies the rows and receives the bookmark. Both come from
	 * intent extras and may be null.
	 */
	private String sourceClass2;
	private ListView listView;
	/**
	 * Raw list of SearchActivity2.TextSearch entries, shared with SearchResultAdapter, which casts
	 * each element in getView.
	 */
	private ArrayList searchResults;

	private ViewGroup adContainer;
	private AdBannerController adView;
	private View decorView;

	// LISTENERS

	public void goHelp(View v)
	{
		BrowserUtils.openUrl(this, "https://help.example/guide/221056491536");
	}

	// SYSTEM EVENTS

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		sourceClass = this.getIntent().getStringExtra("class");
		sourceClass2 = this.getIntent().getStringExtra("class2");

		if ("TextRecycleViewActivity".equals(sourceClass2))
		{
			if (TextRecycleViewActivity.instance == null)
			{
				finish();
				return;
			}
		}
		else if ("StyleRecycleViewActivity".equals(sourceClass2))
		{
			if (StyleRecycleViewActivity.currentInstance == null)
			{
				finish();
				return;
			}
		}
		else
		{
			TextViewActivity instance = TextViewActivity.instance;
			if (instance == null || instance.textView == null)
			{
				finish();
				return;
			}
		}
		// A non-null bundle means the activity is being recreated, so the static settings are
		// loaded again from preferences before the theme and fullscreen mode below read them.
		if (savedInstanceState != null)
		{
			MainActivity.initActivity(this);
			MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		}

		AppUtils.applyTheme(this, false);

		decorView = getWindow().getDecorView();
		if (MainActivity.fullscreenMode > 0)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// In mode 2 the listener hides the navigation bar again whenever the system shows it.
			if (MainActivity.fullscreenMode == 2)
			{
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
				{
					public void onSystemUiVisibilityChange(int visibility)
					{
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
						{
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});
			}
		}

		setContentView(LayoutIds.addbookactivity);

		listView = (ListView) findViewById(ViewIds.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView adapter, View view, int position, long id)
			{
				ViewHolder h = (ViewHolder) view.getTag();
				// getView clears text on file-title rows, so tapping a title does nothing.
				if (h == null || h.text == null) return;

				// The list closes before the dialog opens on the reader's own activity.
				finish();
				// When launched from FSTextActivity, that activity hosts the dialog and its list
				// is refreshed through the callback. Otherwise the reader itself hosts the dialog
				// with no callback.
				if ("FSTextActivity".equals(sourceClass) && FSTextActivity.current != null)
				{
					if ("TextRecycleViewActivity".equals(sourceClass2) && TextRecycleViewActivity.instance != null)
					{
						TextRecycleViewActivity instance = TextRecycleViewActivity.instance;
						// Moves the reader to the row's fragment before the dialog gets the hit's
						// offset and length.
						instance.setFragment(h.location);
						ReaderView.showBookmarkDialog(FSTextActivity.current, instance.document, 0, h.text, h.offset, h.length, instance.hasEmbedFont(), new Runnable(){
							public void run(){ FSTextActivity.current.refreshList(); }
						});
					}
					else if ("StyleRecycleViewActivity".equals(sourceClass2) && StyleRecycleViewActivity.currentInstance != null)
					{
						MyView3.showBookmarkDialog(FSTextActivity.current, StyleRecycleViewActivity.currentInstance, StringIds.addbookmark, h.text.toString(),
												 h.offset, h.length, new Runnable(){
						 public void run(){ FSTextActivity.current.refreshList(); }
					 });
					}
					else if (!"TextRecycleViewActivity".equals(sourceClass2) && !"StyleRecycleViewActivity".equals(sourceClass2) && TextViewActivity.instance != null)
					{
						TextViewActivity.instance.textView.setEpubFragment(h.location);
						ReaderView.showBookmarkDialog(FSTextActivity.current, TextViewActivity.instance.textView.getTextInterface(), 0, h.text, h.offset, h.length, TextViewActivity.instance.hasEmbedFont(), new Runnable(){
							public void run(){ FSTextActivity.current.refreshList(); }
						 });
					}
				}
				else if ("TextViewActivity".equals(sourceClass) && TextViewActivity.instance != null)
				{
					TextViewActivity.instance.textView.setEpubFragment(h.location);
					ReaderView.showBookmarkDialog(TextViewActivity.instance, TextViewActivity.instance.textView.getTextInterface(), 0, h.text, h.offset, h.length, TextViewActivity.instance.hasEmbedFont(), null);
				}
				else if ("TextRecycleViewActivity".equals(sourceClass) && TextRecycleViewActivity.instance != null)
				{
					TextRecycleViewActivity instance = TextRecycleViewActivity.instance;
					instance.setFragment(h.location);
					ReaderView.showBookmarkDialog(instance, instance.document, 0, h.text, h.offset, h.length, instance.hasEmbedFont(), null);
				}
			}
		});

		// For example, class2 "StyleRecycleViewActivity" uses
		// currentInstance.buildSearchResults(), while a null class2 uses the page texts of
		// TextViewActivity's textView.
		searchResults = "TextRecycleViewActivity".equals(sourceClass2) ? TextRecycleViewActivity.instance.buildSearchResults() :
			("StyleRecycleViewActivity".equals(sourceClass2) ? StyleRecycleViewActivity.currentInstance.buildSearchResults() : TextViewActivity.instance.textView.getTextsInPage());

		listView.setAdapter(new SearchResultAdapter());

		adContainer = (ViewGroup) findViewById(ViewIds.adbox);
		// Only the container is shown here; the banner itself is created in startAd when the
		// window gains focus.
		if (MainActivity.adMode == 1) adContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Nulling the reference after stopping it keeps later focus changes from reusing a stopped
		// banner.
		if (adView != null)
		{
			adView.stopRefresh();
			adView = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Paired with onActivityFinished in onStop.
		ActivityTracker.onActivityOpened(this);

		try
		{
			// An orientation of 4 locks the current orientation. Any other value is passed
			// straight to setRequestedOrientation.
			if (MainActivity.orientation != 4)
				setRequestedOrientation(MainActivity.orientation);
			else
				AppUtils.lockCurrentOrientation(this);
				
			AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);

			if (MainActivity.fullscreenMode == 2)
			{
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}
		catch (Exception e)
		{
			// Any exception from the orientation, brightness or UI-flag calls is shown as an error
			// dialog with its stack trace instead of ending onResume.
			AppUtils.showSendErrorDialog(AddBookActivity.this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}

	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		// The banner lives only while the window has focus. It is rebuilt on every gain and
		// stopped on every loss.
		if (focused)
		{
			startAd();
		}
		else
		{
			if (adView != null) { adView.stopRefresh(); adView = null; }
		}
	}

	public void startAd()
	{
		// Stops the previous banner so two controllers never refresh at once.
		if (adView != null) 
			adView.stopRefresh();

		if (MainActivity.adMode == 1)
		{
			adView = AdBannerController.createFixedBanner(adContainer, this);
			adView.flushPending();
		}
	}

	/**
	 * Caches a row's views plus the target of a hit row. On title rows location, offset and length
	 * are -1 and text is null.
	 */
	class ViewHolder
	{
		TextView label;
		TextView subLabel;
		String text;
		TextView titleView;
		int location;
		int offset;
		int length;

		ViewHolder(TextView label, TextView subLabel, TextView titleView)
		{
			this.label = label;
			this.subLabel = subLabel;
			this.titleView = titleView;
		}
	}

	public class SearchResultAdapter
		extends ArrayAdapter
	{
		LayoutInflater inflater;
		int rowHeight;
		int prefixWidth;

		public SearchResultAdapter()
		{
			super(AddBookActivity.this, LayoutIds.search_row, searchResults);
			inflater = LayoutInflater.from(AddBookActivity.this);
			rowHeight = AddBookActivity.this.getResources().getDimensionPixelSize(DimenResources.maru_row_height);
			prefixWidth = AddBookActivity.this.getResources().getDimensionPixelSize(DimenResources.maru_prefix_width);
			// The adjusted prefixWidth is the width used to measure subLabel's wrapped height in
			// getView.
			prefixWidth = AppUtils.getAvailableWidth(AddBookActivity.this, 30, prefixWidth);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView label;
			TextView subLabel;
			TextView titleView;
			ViewHolder h;

			// A new row is inflated only when no recycled view is offered; recycled rows reuse the
			// ViewHolder stored in their tag.
			if (convertView == null)
			{
				convertView = inflater.inflate(LayoutIds.search_row, null);
				label = convertView.findViewById(ViewIds.label);
				subLabel = convertView.findViewById(ViewIds.label2);
				titleView = convertView.findViewById(ViewIds.title);
				h = new ViewHolder(label, subLabel, titleView);
				convertView.setTag(h);
			}
			else
			{
				h = (ViewHolder) convertView.getTag();
				label = h.label;
				subLabel = h.subLabel;
				titleView = h.titleView;
			}

			// A non-null s.tag marks a file title row; other rows are search hits.
			SearchActivity2.TextSearch s = (SearchActivity2.TextSearch) searchResults.get(position);

			int height;
			if (s.tag != null)
			{
				titleView.setText(s.tag);
				titleView.setVisibility(View.VISIBLE);
				label.setVisibility(View.GONE);
				subLabel.setVisibility(View.GONE);

				h.location = -1;
				h.offset = -1;
				h.length = -1;
				h.text = null;

				height = rowHeight;
			}
			else
			{
				titleView.setVisibility(View.GONE);
				label.setVisibility(View.VISIBLE);
				subLabel.setVisibility(View.VISIBLE);
				
				label.setText(s.display + " ");

				// Labels longer than 4 characters are scaled down. Shorter ones are reset to 1,
				// because a recycled label may still hold an earlier scale.
				if (s.display.length() > 4)
					BrowserUtils.adjustTextScale6(label);
				else
					label.setTextScaleX(1);
				
				String title = s.title.toString();
				// a title starting with the table tag refers to a table
				int tagIndex = title.indexOf(BookPageSource.TABLE_TAG);
				// At index 0 the title is a table reference, shown as the table label plus "(#"
				// and the title from index 2 on. When the tag appears later, only the text before
				// it is shown. When it is absent (-1), the whole title is shown.
				if (tagIndex == 0)
				{
					subLabel.setText(AddBookActivity.this.getString(StringIds.table_info) + "(#" + title.substring(2) + ")");
				}
				else if (tagIndex > 0)
				{
					subLabel.setText(title.substring(0, tagIndex));
				}
				else
				{
					subLabel.setText(title);
				}

				// Carries the entry's start, page and index into the fields the click handler
				// passes as fragment, offset and length.
				h.location = s.start;
				h.offset = s.page;
				h.length = s.index;
				h.text = title;
				
				// A row is at least rowHeight tall and grows when subLabel wraps. For example,
				// rowHeight 60 with a measured 90 gives 90.
				height = Math.max(rowHeight, AppUtils.measureTextHeight(subLabel, prefixWidth));
			}
			
			AppUtils.setViewHeight(convertView, height, true);
			
			return convertView;
		}

	}

}
