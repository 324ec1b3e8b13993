/*
 * Shows a search bar over a reader screen and drives searches, page seeking and bar placement on
 * it. The reader is TextRecycleViewActivity or TextViewActivity, chosen by the "class" intent
 * extra and reached through its static instance. onCreate reads the height and line extras, sizes
 * the bar with computeLayout, and sets the height of the space view so the bar sits clear of the
 * line being read. search() asks the reader for the next or previous match from currentLine; when
 * nothing is found, a dialog offers to wrap round. Option changes write MainActivity's static flag
 * fields and are saved at once.
 */
package my.download;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

public class SearchActivity extends Activity
{

	/**
	 * Set by search() for every non-empty query, along with lastPageText, which holds the searched
	 * document's URI string; both are static, so they outlive this activity.
	 */
	public static String lastQuery;
	public static String lastPageText;

	View decorView;
	InputMethodManager im;

	AdBannerController ad;

	public void cls(View v)
	{
		finish();
	}

	ViewGroup adbox;
	View el1, el2, el3, space, search;

	public void goHelp(View v)
	{
		BrowserUtils.openUrl(this, "https://help.example/search-guide");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When the activity is recreated from saved state, MainActivity's static settings are
		// loaded again before the theme and the flag checks below read them.
		if(savedInstanceState!=null){
			MainActivity.initActivity(this);
			MainActivity.loadSettings(getSharedPreferences("guelga-pref", MODE_PRIVATE));
		}
		AppUtils.applyTheme(this, true);

		Intent it = getIntent();
		activityName = it.getStringExtra("class");
		availableHeight = it.getIntExtra("height", 0);
		// Every later step dereferences the reader's static instance, so the activity closes at
		// once if that reader, or its text view, is gone.
		if (!"TextRecycleViewActivity".equals(activityName))
		{
			if (TextViewActivity.instance == null)
			{
				finish();
				return;
			}
			if (TextViewActivity.instance.textView == null)
			{
				finish();
				return;
			}
		}
		else
		{
			if (TextRecycleViewActivity.instance == null)
			{
				finish();
				return;
			}

		}
		// Pixel height of one text line in the active reader, used in every overlap test between
		// the bar and a line.
		lineHeight = "TextRecycleViewActivity".equals(activityName) ? TextRecycleViewActivity.instance.lineHeight : TextViewActivity.instance.textView.lineHeight;
		decorView = getWindow().getDecorView();
		// Any non-zero fullscreenMode hides the status bar; only mode 2 also keeps the navigation
		// bar hidden, here and again in onResume.
		if (MainActivity.fullscreenMode > 0)
		{
			int uiOptions = WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setFlags(uiOptions, uiOptions);

			switch (MainActivity.fullscreenMode)
			{

				case 2:
					// keep the navigation bar hidden whenever it comes back
					decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility)
						{
							if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
							{
								decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
							}
						}
					});
					break;
			}

		}

		setContentView(LayoutIds.searchactivity);
		im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		Button srep = (Button) findViewById(ViewIds.prevsearch);
		Button sdown = (Button) findViewById(ViewIds.nextsearch);
		BrowserUtils.adjustTextScale4(srep);
		BrowserUtils.adjustTextScale4(sdown);

		BrowserUtils.shrinkHintText(searchInput = (EditText) findViewById(ViewIds.txt));
		descView = (TextView) findViewById(ViewIds.desc2);
		log = new LogView((TextView) findViewById(ViewIds.log), 600);
		srep.setBackgroundResource(AppUtils.getMainButtonRes());
		sdown.setBackgroundResource(AppUtils.getMainButtonRes());
		srep.setTextColor(AppUtils.getAccentAltColor());
		sdown.setTextColor(AppUtils.getAccentAltColor());
		space = findViewById(ViewIds.space);
		search = findViewById(ViewIds.search);
		sseek = (SeekBar) findViewById(ViewIds.searchseek);
		lineseek = findViewById(ViewIds.sbg);
		CheckBox chk = (CheckBox) findViewById(ViewIds.fixthis);
		BrowserUtils.adjustTextScale4(chk);
		this.chk = chk;
		// 0x40: keep the page position fixed while searching
		if ((MainActivity.viewFlags & 0x40) != 0)
		{
			chk.setChecked(true);
		}
		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (chk.isChecked())
				{
					MainActivity.viewFlags |= 0x40;
					// The three choices map to selectedPosition 0, 1 and 2: current position, top
					// and bottom. Cancelling leaves the 0x40 bit set and only saves.
					new ListDialog(SearchActivity.this, getString(StringIds.fixthis2), new String[]{getString(StringIds.fixcurrentpos), getString(StringIds.fixtoppos), getString(StringIds.fixdownpos)}, -1)
					{
						@Override
						public void onCancelled()
						{
							MainActivity.saveSettings(SearchActivity.this);
						}

						@Override
						public void onChosen()
						{
							// 0x100000: search bar at the top, 0x200000: search bar at the bottom
							MainActivity.viewFlags &= ~0x100000;
							MainActivity.viewFlags &= ~0x200000;
							if (selectedPosition == 1)
							{
								MainActivity.viewFlags |= 0x100000;
								spaceHeight = 0;
								space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spaceHeight));
							}
							else if (selectedPosition == 2)
							{
								MainActivity.viewFlags |= 0x200000;
								// Bottom placement leaves exactly the bar's height below the
								// spacer, e.g. 1800 available minus a 400 px bar gives a 1400 px
								// spacer.
								spaceHeight = availableHeight - searchBarHeight;
								space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spaceHeight));
							}
							MainActivity.saveSettings(SearchActivity.this);
						}
					}.show();
				}
				else
				{
					MainActivity.viewFlags &= ~0x40;
					MainActivity.saveSettings(SearchActivity.this);
					// With the position no longer fixed, the bar is moved clear of the last match,
					// but only if a search has found one.
					if(matchPos>=0){
						applySpaceHeight();
					}
				}
			}
		});
		adbox = (ViewGroup) findViewById(ViewIds.adbox);
		el1 = findViewById(ViewIds.dv1);
		el2 = findViewById(ViewIds.dv2);
		el3 = findViewById(ViewIds.dv3);
		// With adMode 1 the ad box and its divider are shown, and computeLayout adds the box
		// height to the bar height.
		if (MainActivity.adMode == 1)
		{
			adbox.setVisibility(View.VISIBLE);
			el1.setVisibility(View.VISIBLE);
		}
		// spaceHeight is still 0 here; the real value is set at the end of onCreate, once
		// computeLayout has run.
		space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spaceHeight));
		String prev = it.getStringExtra("text");
		if (prev != null)
		{
			if (prev.length() > 0)
			{
				searchInput.setText(prev);
				searchInput.setSelection(prev.length());
			}
		}

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int when, KeyEvent event)
			{
				// Only the keyboard's search action runs a search. An exception raised there is
				// shown in the error-report dialog instead of ending the activity.
				if (when == EditorInfo.IME_ACTION_SEARCH)
				{
					try
					{
						search(true);
					}
					catch (Exception e)
					{
						AppUtils.showSendErrorDialog(SearchActivity.this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
					}
					return true;
				}
				return false;
			}
		});
		// Start line for the first search; it becomes -1 once the user drags the seek bar, so
		// later searches no longer start from the line passed in the intent.
		currentLine = it.getIntExtra("line", 0);
		if ("TextRecycleViewActivity".equals(activityName))
		{
			// The maximum of pageCount - 1 lets progress map straight to a page index, from 0 to
			// the last page.
			sseek.setMax(TextRecycleViewActivity.instance.pageCount - 1);
			sseek.setProgress(TextRecycleViewActivity.instance.firstVisiblePosition());
		}
		else
		{
			sseek.setMax(TextViewActivity.instance.textView.getPageCount() - 1);
			sseek.setProgress(TextViewActivity.instance.textView.getCurrentPage());
		}
		sseek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// search() also calls setProgress to follow the match. Ignoring changes that the
				// user did not make stops that call from scrolling the reader a second time.
				if (!fromUser)
				{
					return;
				}

				if ("TextRecycleViewActivity".equals(activityName))
				{

					TextRecycleViewActivity.instance.scrollToPosition(progress);
				}
				else
				{
					TextViewActivity.instance.textView.setView(progress);
				}
				currentLine = -1;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}
		});
		CheckBox ignoreCaseChk = this.ignoreCaseChk = (CheckBox) search.findViewById(ViewIds.ignorecase);
		// 0x80000 set means the search ignores case
		if ((MainActivity.optionFlags & 0x80000) != 0)
		{
			ignoreCaseChk.setChecked(true);
		}
		ignoreCaseChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				int ff = 0x80000;
				// Checked means ignore case, which sets the ignore-case bit.
				if (!isChecked)
				{
					MainActivity.optionFlags &= ~ff;
				}
				else
				{
					MainActivity.optionFlags |= ff;
				}
				MainActivity.saveSettings(SearchActivity.this);


			}
		});
		CheckBox trans = (CheckBox) search.findViewById(ViewIds.trans);
		TextView ttl = (TextView) findViewById(ViewIds.searchttl);
		BrowserUtils.adjustTextScale6(ttl);
		BrowserUtils.adjustTextScale4(trans);
		// The labels and the typed text stand on that ground, so they take the step buttons' label colour.
		for (TextView t : new TextView[]{ttl, ignoreCaseChk, trans, chk, searchInput}) t.setTextColor(AppUtils.getAccentAltColor());
		trans.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isSpec)
			{
				// Checked turns on see-through mode: everything except the step buttons and this
				// box is hidden. The box's tick takes the reader's text colour so it shows on the
				// page, and the buttons lose their labels and drop to 30% opacity.
				if (isSpec)
				{
					findViewById(ViewIds.search).setBackgroundColor(0);
					findViewById(ViewIds.sbg).setVisibility(View.INVISIBLE);
					findViewById(ViewIds.underline).setVisibility(View.INVISIBLE);
					chk.setVisibility(View.INVISIBLE);
					ignoreCaseChk.setVisibility(View.INVISIBLE);
					searchInput.setVisibility(View.INVISIBLE);
					ttl.setVisibility(View.INVISIBLE);
					findViewById(ViewIds.faq).setVisibility(View.INVISIBLE);
					if (MainActivity.adMode == 1)
					{
						adbox.setVisibility(View.INVISIBLE);
						el1.setVisibility(View.INVISIBLE);
					}
					el2.setVisibility(View.INVISIBLE);
					el3.setVisibility(View.INVISIBLE);
					// descView is only toggled when it is not GONE, so a description already
					// removed by a search stays removed in both modes.
					if (descView.getVisibility() != View.GONE)
					{
						descView.setVisibility(View.INVISIBLE);
					}
					trans.setText("");
					if ("TextRecycleViewActivity".equals(activityName))
					{
						ColorStateList csl = ColorStateList.valueOf(TextRecycleViewActivity.instance.textColor);
						androidx.core.widget.CompoundButtonCompat.setButtonTintList(trans, csl);
					}
					else
					{
						ColorStateList csl = ColorStateList.valueOf(TextViewActivity.instance.textView.getColor());
						androidx.core.widget.CompoundButtonCompat.setButtonTintList(trans, csl);
					}
					srep.setText("");
					srep.setAlpha(0.3f);
					sdown.setText("");
					sdown.setAlpha(0.3f);
				}
				else
				{
					findViewById(ViewIds.search).setBackgroundColor(AppUtils.resolveThemeAttribute(SearchActivity.this, AttrIds.myTransBase));
					findViewById(ViewIds.sbg).setVisibility(View.VISIBLE);
					findViewById(ViewIds.underline).setVisibility(View.VISIBLE);
					chk.setVisibility(View.VISIBLE);
					ignoreCaseChk.setVisibility(View.VISIBLE);
					searchInput.setVisibility(View.VISIBLE);
					ttl.setVisibility(View.VISIBLE);
					findViewById(ViewIds.faq).setVisibility(View.VISIBLE);
					if (MainActivity.adMode == 1)
					{
						adbox.setVisibility(View.VISIBLE);
						el1.setVisibility(View.VISIBLE);
					}
					el2.setVisibility(View.VISIBLE);
					el3.setVisibility(View.VISIBLE);
					trans.setText(StringIds.trans);
					androidx.core.widget.CompoundButtonCompat.setButtonTintList(trans, ColorStateList.valueOf(AppUtils.resolveThemeAttribute(SearchActivity.this, AttrIds.myCursor)));
					if (descView.getVisibility() != View.GONE)
					{
						descView.setVisibility(View.VISIBLE);
					}
					srep.setAlpha(1f);
					sdown.setAlpha(1f);
					srep.setText(StringIds.searchprev);
					sdown.setText(StringIds.searchnext);
				}
			}
		});
		// line is the pixel position of currentLine in the reader, tested below against where the
		// bar would sit.
		int line = 0;
		boolean r = false;
		if ("TextRecycleViewActivity".equals(activityName))
		{
			line = TextRecycleViewActivity.instance.computeLineY(currentLine);
			r = TextRecycleViewActivity.instance.hasEmbedFont();
		}
		else
		{
			line = TextViewActivity.instance.textView.getLinePosition(currentLine);
			r = TextViewActivity.instance.hasEmbedFont();
		}

		// With an embedded font, a warning is shown in the description view.
		if (r)
		{
			descView.setVisibility(View.VISIBLE);
			descView.setText(getString(StringIds.notsearch3));
			descView.setTextColor(getResources().getColor(ColorResources.warn_text));
		}
		computeLayout();
		spaceHeight = chk.isChecked() ? (MainActivity.viewFlags & 0x100000) == 0 ? (MainActivity.viewFlags & 0x200000) != 0 ? availableHeight - searchBarHeight : (topSpace > (line + lineHeight) || (topSpace + searchBarHeight) < line) ? topSpace : fullSpaceHeight : 0 : topSpace;
		space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spaceHeight));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops the banner's refresh so the controller does not keep working for a finished
		// activity.
		if (ad != null)
		{
			ad.stopRefresh();
			ad = null;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Lets the reader bring back its own controls: the bottom bar, or the text view's tap
		// handling.
		if ("TextRecycleViewActivity".equals(activityName))
		{
			TextRecycleViewActivity.instance.updateBottomBar();
		}
		else
		{
			TextViewActivity.instance.textView.handleTapAction();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ActivityTracker.onActivityOpened(this);
		try
		{
			// Hides the reader's floating buttons and bars while the search bar covers the page,
			// and matches its orientation and brightness.
			if ("TextRecycleViewActivity".equals(activityName))
			{
				BrowserUtils.applyOrientation(this, TextRecycleViewActivity.instance);
				TextRecycleViewActivity.instance.bottomBar.setVisibility(View.GONE);
				TextRecycleViewActivity.instance.fabTop.setVisibility(View.GONE);
				TextRecycleViewActivity.instance.nextButton.setVisibility(View.GONE);
			}
			else
			{
				BrowserUtils.applyOrientation(this, TextViewActivity.instance);
				TextViewActivity.instance.pageButtons.setVisibility(View.GONE);
				TextViewActivity.instance.ttsButtons.setVisibility(View.GONE);
				TextViewActivity.instance.menuButton2.setVisibility(View.GONE);
				TextViewActivity.instance.menuButton.setVisibility(View.GONE);
			}
			AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);
			if (MainActivity.fullscreenMode == 2)
			{
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}

		}
		catch (Exception e)
		{
			AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
		}

	}

	@Override
	public void onStop()
	{
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}

	/**
	 * Any earlier controller is stopped before a new one is fetched, so two never refresh at once;
	 * without adMode 1 the old one is only stopped.
	 */
	public void startAd()
	{
		if (ad != null)
		{
			ad.stopRefresh();
		}
		if (MainActivity.adMode == 1)
		{
			ad = AdBannerController.getInstance(this, adbox, true);
			ad.flushPending();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{

		// The keyboard is requested only on the first focus gain, because showSoftInput needs the
		// window to hold focus. Each gain of focus restarts the banner, and each loss stops it and
		// drops it.
		if (hasFocus)
		{
			if (!hasFocused)
			{
				hasFocused = true;
				searchInput.requestFocus();
				im.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
			}
			startAd();
		}
		else
		{
			if (ad != null)
			{
				ad.stopRefresh();
				ad = null;
			}
		}
	}

	CheckBox ignoreCaseChk, chk;
	SeekBar sseek;
	View lineseek;
	String activityName;
	EditText searchInput;
	/**
	 * topSpace and fullSpaceHeight stay -1 until computeLayout runs.
	 */
	int topSpace = -1;
	int fullSpaceHeight = -1;
	/**
	 * Position returned by the last search, compared with pixel heights; any value of 0 or more
	 * means a match was found.
	 */
	int matchPos = -1;
	TextView descView;
	LogView log;
	int searchBarHeight;
	int currentLine;
	int lineHeight;
	int availableHeight;
	private boolean hasFocused;

	public void searchNext(View v)
	{
		search(true);
	}

	public void searchPrev(View v)
	{
		search(false);
	}

	/**
	 * The same overlap rule as the last branch in onCreate, applied to the match instead of the
	 * start line: keep topSpace if the bar misses the match, otherwise push the bar below it.
	 */
	private void applySpaceHeight()
	{
		spaceHeight = (topSpace > (matchPos + lineHeight)) || ((topSpace + searchBarHeight) < matchPos)  ? topSpace : fullSpaceHeight;
		space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spaceHeight));
	}

	private void computeLayout()
	{
		// One twenty-fourth of availableHeight, converted as dp, e.g. 1920 gives 80 dp of top
		// margin.
		int top = availableHeight / 24;
		topSpace = AppUtils.dpToPx(this, top);
		// The bar is 95 dp in landscape and 130 dp in portrait, plus the ad box height and 1 px
		// when ads are shown.
		searchBarHeight = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? AppUtils.dpToPx(this, 95) : (AppUtils.dpToPx(this, 95)+AppUtils.dpToPx(this, 35));
		if(MainActivity.adMode==1){
			searchBarHeight+=getResources().getDimensionPixelSize(DimenResources.maru_adbox_height)+1;
		}
		// When two bars and a line do not fit, the seek row is hidden and the bar shrinks to 95
		// dp. For example, a 390 px bar and 40 px line need more than 820 px.
		if ((availableHeight) < (searchBarHeight * 2) + lineHeight)
		{
			lineseek.setVisibility(View.GONE);
			searchBarHeight = AppUtils.dpToPx(this, 95);
		}

		// space height that moves the search bar below the matched line
		fullSpaceHeight = topSpace + searchBarHeight + lineHeight;
	}

	int spaceHeight;

	void search(boolean down)
	{
		// Any earlier warning, keyboard and log message are cleared before each search.
		descView.setVisibility(View.GONE);
		searchInput.clearFocus();
		log.clear();
		im.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		String qu = searchInput.getText().toString().trim();
		// An empty or blank query resets the reader and returns without storing lastQuery or
		// changing matchPos.
		if (qu.length() == 0)
		{

			if ("TextRecycleViewActivity".equals(activityName))
			{
				TextRecycleViewActivity.instance.clearPageLayout();
			}
			else
			{
				TextViewActivity.instance.textView.resetScroll();
			}
			return;
		}
		if ("TextRecycleViewActivity".equals(activityName))
		{
			matchPos = TextRecycleViewActivity.instance.searchFrom(qu, down, currentLine);
			// The seek bar follows the page the reader moved to; its listener ignores this because
			// it does not come from the user.
			sseek.setProgress(TextRecycleViewActivity.instance.currentPage);
		} else{
			matchPos = TextViewActivity.instance.textView.findMatch(qu, down, currentLine);
			sseek.setProgress(TextViewActivity.instance.textView.getCurrentPage());
		}
		BookSource by="TextRecycleViewActivity".equals(activityName) ? TextRecycleViewActivity.instance.document : TextViewActivity.instance.textView.textSource;
		lastPageText=by.getUri().toString();
		lastQuery = qu;

		if (matchPos >= 0)
		{
			// Unfixed, the bar moves clear of the match. Fixed, it stays, and a message warns when
			// the match falls between spaceHeight and spaceHeight + searchBarHeight.
			if (!chk.isChecked())
			{
				applySpaceHeight();
			}
			else if ((spaceHeight + searchBarHeight) >= matchPos && spaceHeight <= (matchPos + lineHeight)){
				// the match lies under the fixed search bar
				log.show(getString(StringIds.resulthidden), true);
			}
			return;
		}

		// No match: the reader is reset before the dialog offers to continue from the other end.
		if ("TextRecycleViewActivity".equals(activityName))
		{
			TextRecycleViewActivity.instance.clearPageLayout();

		}
		else
		{
			TextViewActivity.instance.textView.resetScroll();
		}
		if (down)
		{

			new MessageDialog(this, getString(StringIds.confirmexecute), getString(StringIds.notsearch).replace("{1}", qu))
			{
				@Override
				public void onPositive()
				{
					currentLine = 0;
					if("TextRecycleViewActivity".equals(activityName)){
						TextRecycleViewActivity.instance.scrollToLineThen(0,new Runnable() {
							@Override
							public void run() {
								search(true);
							}
						});
					}
					else{
						TextViewActivity.instance.textView.setView(0);
						search(true);
					}
				}
			}.showDialog();
		}
		else
		{
			new MessageDialog(this, getString(StringIds.confirmexecute), getString(StringIds.notsearch2).replace("{1}", qu))
			{
				@Override
				public void onPositive()
				{
					if ("TextRecycleViewActivity".equals(activityName))
					{
						// readNextPages returns the line to resume from, and the repeat search
						// waits for its callback.
						currentLine = TextRecycleViewActivity.instance.readNextPages(new Runnable() {
							@Override
							public void run() {
								search(false);
							}
						});
					}
					else
					{
						currentLine = TextViewActivity.instance.textView.previousPage();
						search(false);
					}


				}
			}.showDialog();
		}
	}
}
