/*
 * Shows and edits the text viewer's options. It keeps them as bit flags in static fields of
 * MainActivity, plus a colon-separated speechInfo string. onCreate loads the saved settings,
 * copies each relevant bit into its switch or list, and registers the activity as the change
 * listener. onPreferenceChange maps each key's new value back onto the bits and saves. When a
 * change affects an open viewer, it also marks TextViewActivity, TextRecycleViewActivity or
 * StyleRecycleViewActivity instances for reopening. Every dialog comes from createDialogBuilder;
 * in ad mode 1 it embeds an ad box and counts open dialogs so the banner restarts when the last
 * one closes. A "popup" intent extra opens one dialog the first time the window gains focus.
 */
package my.download;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import my.dorvitra.BrowserUtils;

@SuppressLint("NewApi")
public class TextOptActivity extends PreferenceActivity  implements Preference.OnPreferenceChangeListener{
	/**
	 * Set just before the notification-policy settings screen is opened; onResume checks it once,
	 * clears it, and completes silent mode if access was granted.
	 */
	boolean waitingForPolicy;
	/**
	 * Read from the "popup" intent extra; onWindowFocusChanged compares it to two preference keys
	 * to open a matching dialog.
	 */
	String popupAction;
	String popupClass;
	/**
	 * Banner currently refreshing; startAd replaces it and losing window focus stops it and drops
	 * it.
	 */
	AdBannerController ad;
	/**
	 * Ad container from the layout, made visible only when adMode is 1.
	 */
	ViewGroup adBox;

	// number of open dialogs that carry their own ad box
	int openDialogs;
	/**
	 * When true, a configuration change rebuilds the banner once the new layout is done.
	 */
	boolean refreshOnConfig;
	/**
	 * Keeps the popup from reopening on every later focus gain.
	 */
	private boolean popupHandled;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		// Settings are loaded before the theme, fullscreen and every preference value below read
		// the static flags.
		MainActivity.initActivity(this);
		MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		AppUtils.applyTheme(this, false);
		if((MainActivity.fullscreenMode > 0))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(LayoutIds.setuplayout);
		{
			TextView textView = (TextView)findViewById(ViewIds.textView1);
			String caption = getString(StringIds.settings_title);
			// The {9} placeholder in the title string is replaced by the app name.
			caption = caption.replace("{9}", getString(StringIds.app_name));
			textView.setText(caption);
		}


		addPreferencesFromResource(XmlRes.pref_textopt);
		
		this.popupAction = getIntent().getStringExtra("popup");
		this.popupClass = getIntent().getStringExtra("class");
		
		// Any failure in this block, such as a missing preference or a non-numeric field in
		// speechInfo, is reported through the error dialog instead of crashing the screen.
		try{
			ListPreference dd = ((ListPreference)findPreference("dorvitra_textopt_scroll"));
			// The low byte of textLayoutFlags holds the scroll mode; for 0x0203 the list shows
			// "3".
			dd.setValue(String.valueOf(MainActivity.textLayoutFlags & 0xff));
			dd.setOnPreferenceChangeListener(this);

			
			SwitchPreference pref = ((SwitchPreference)findPreference("dorvitra_textopt_ttsbutton"));

			// speechInfo is colon-separated and its fourth field is an integer of flags: 0x100
			// drives the TTS button switch and 0x200 the silent switch, so a fourth field of 768
			// (0x300) turns both on.
			String[] ap = MainActivity.speechInfo.split(":");

			if(ap.length > 3 && (Integer.parseInt(ap[3]) & 0x100) != 0)   
				pref.setChecked(true);
			else
				pref.setChecked(false);
				
			pref.setOnPreferenceChangeListener(this);

			pref = ((SwitchPreference)findPreference("dorvitra_textopt_nochinese"));
			pref.setChecked((MainActivity.viewerFlags & 0x4000) != 0);
			pref.setOnPreferenceChangeListener(this);

			pref = ((SwitchPreference)findPreference("dorvitra_textopt_mediabutton"));
			pref.setChecked((MainActivity.viewerFlags & 0x20000) != 0);
			pref.setOnPreferenceChangeListener(this);

			pref = ((SwitchPreference)findPreference("dorvitra_textopt_overlapping"));
			pref.setChecked((MainActivity.textFlags & 0x4000) != 0);
			pref.setOnPreferenceChangeListener(this);

			dd = (ListPreference)findPreference("dorvitra_textopt_2column2");
			// Bit 0x20 wins over 0x800000, so the list shows "1" if both are set.
			if((MainActivity.viewerFlags & 0x20) != 0)
				dd.setValue("1");
			else if((MainActivity.viewerFlags & 0x800000) != 0)
				dd.setValue("2");
			else
				dd.setValue("0");
			dd.setOnPreferenceChangeListener(this);

			dd = (ListPreference)findPreference("dorvitra_textopt_epubimage2");
			// askFlags 0x200000 takes precedence over viewerFlags 0x8000. Choosing "2" leaves
			// 0x8000 as it was.
			if((MainActivity.askFlags & 0x200000) != 0)
				dd.setValue("2"); 
			else if((MainActivity.viewerFlags & 0x8000) != 0)
				dd.setValue("1");
			else
				dd.setValue("0");
			dd.setOnPreferenceChangeListener(this);

			pref = ((SwitchPreference)findPreference("dorvitra_textopt_showimage"));
			pref.setChecked((MainActivity.viewerFlags & 0x10000000) != 0);
			pref.setOnPreferenceChangeListener(this);
			
			dd = (ListPreference)findPreference("dorvitra_textopt_epubembedguide");
			// Bit 0x2000000 maps to "1" and 0x1000000 to "-1"; with both set the list shows "1".
			if((MainActivity.viewerFlags & 0x2000000) != 0)
				dd.setValue("1");
			else if((MainActivity.viewerFlags & 0x1000000) != 0)
				dd.setValue("-1");
			else
				dd.setValue("0");
			dd.setOnPreferenceChangeListener(this);

			pref = ((SwitchPreference)findPreference("dorvitra_textopt_silent"));
			if(ap.length > 3 && (Integer.parseInt(ap[3]) & 0x200) != 0)   
				pref.setChecked(true);
			else
				pref.setChecked(false);
			pref.setOnPreferenceChangeListener(this);
			
			pref = ((SwitchPreference)findPreference("dorvitra_textopt_stopbluetooth"));
			dd = (ListPreference)findPreference("dorvitra_textopt_epubfull");

			pref.setChecked((MainActivity.viewerFlags & 0x200000) != 0);
			pref.setOnPreferenceChangeListener(this);
			
			// The list is "0" unless bit 0x1000 is set; bit 0x2000 only selects "2" on top of it,
			// so 0x2000 alone still shows "0".
			if((MainActivity.paging1Mode & 0x1000) != 0)
			{
				if((MainActivity.paging1Mode & 0x2000) != 0)
					dd.setValue("2");
				else
					dd.setValue("1");
			}
			else
				dd.setValue("0");
			dd.setOnPreferenceChangeListener(this);
			
			pref = ((SwitchPreference)findPreference("dorvitra_textopt_dragbright"));
			pref.setChecked((MainActivity.paging1Mode & 0x2000000) != 0);
			pref.setOnPreferenceChangeListener(this);
			
			findPreference("dorvitra_textopt_arrange2").setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							showArrangeDialog();
							return true;
						}
					});			
			
			dd = (ListPreference)findPreference("dorvitra_textopt_editreplace");
			// Bit 0x80000 takes precedence over 0x100000 when both are set.
			if((MainActivity.textFlags & 0x80000) != 0)
				dd.setValue("1"); 
			else if((MainActivity.textFlags & 0x100000) != 0)
				dd.setValue("2");
			else
				dd.setValue("0");
			dd.setOnPreferenceChangeListener(this);			
			
			pref = ((SwitchPreference)findPreference("dorvitra_textopt_langfont"));
			// Inverted: the switch is on while bit 0x40000000 is clear.
			pref.setChecked((MainActivity.textFlags & 0x40000000) == 0);
			pref.setOnPreferenceChangeListener(this);


			adBox = (ViewGroup)findViewById(ViewIds.adbox);
			if(MainActivity.adMode == 1)
				adBox.setVisibility(View.VISIBLE);
		
		}catch(Throwable e){
			AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), 
				StringIds.errormail_title);
		}
	}	
	
	/**
	 * Returns a builder for every dialog of this screen. In ad mode 1 the builder's view is a new
	 * ad box, and openDialogs is incremented when the builder is created. The dismiss listener
	 * added in show decrements it and calls startAd when it reaches zero. Otherwise it returns a
	 * plain builder.
	 */
	public AlertDialog.Builder createDialogBuilder()
	{
		if(MainActivity.adMode == 1)
		{
			AlertDialog.Builder d = new AlertDialog.Builder(this){
				@Override
				public AlertDialog show() {
					AlertDialog a = super.show();
					a.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(--openDialogs == 0)
								startAd();
						}
					});
					return a;
				}	
			};
			d.setView(BrowserUtils.createAdBox(this));
			
			openDialogs++;
			return d;
		}
		else
		{
			return new AlertDialog.Builder(this);
		}
	}
	
	/**
	 * Takes a View so it can be wired as a click handler; it only finishes the activity.
	 */
	public void closeMe(View v)
	{
		finish();
	}
	
	/**
	 * Explains the arrange option and appends whether textFlags bit 0x40 is set now. The settings
	 * button opens the sentence settings dialog, the negative button sets the bit, and the neutral
	 * button clears it. Open plain-text viewers are flagged to reopen only when the bit actually
	 * changed. Book and EPUB viewers are left alone.
	 */
	private void showArrangeDialog()
	{
		String msg = getString(StringIds.arrange_desc);
		msg += "\n\n" + getString(StringIds.currentvalue);
		if((MainActivity.textFlags  & 0x40) != 0)
			msg += getString(StringIds.using2);
		else
			msg += getString(StringIds.notuseit);

		createDialogBuilder()
				.setTitle(StringIds.arrange)
				.setMessage(AppUtils.styleDescription(msg, AppUtils.getAccentColor()))
				.setPositiveButton(StringIds.settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						showSettingsDialog();
					}
				}).setNegativeButton(StringIds.ook2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						int old = MainActivity.textFlags;
						MainActivity.textFlags |= 0x40;
						MainActivity.saveSettings(TextOptActivity.this);
						if((old & 0x40) != (MainActivity.textFlags & 0x40))
						{
							TextViewActivity tv = TextViewActivity.instance;
							if(tv != null && !tv.isBook)
								tv.reopening = true;
							TextRecycleViewActivity rv = TextRecycleViewActivity.instance;
							if(rv != null && !rv.isEpub)
								rv.finishingForReopen = true;
						}
					}
				}).setNeutralButton(StringIds.notuseit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						int old = MainActivity.textFlags;
						MainActivity.textFlags &= ~0x40;
						MainActivity.saveSettings(TextOptActivity.this);

						if(old != MainActivity.textFlags)
						{
							TextViewActivity tv = TextViewActivity.instance;
							if(tv != null && !tv.isBook)
								tv.reopening = true;

							TextRecycleViewActivity rv = TextRecycleViewActivity.instance;
							if(rv != null && !rv.isEpub)
								rv.finishingForReopen = true;
						}
					}
				}).show();
	}

	/**
	 * Shows four checkboxes: items 0 and 3 mirror sentenceFlags 0x80000 and 0x1000, item 2 mirrors
	 * textFlags 0x800, and item 1 is inverted, checked while textFlags 0x400 is clear. Clicks only
	 * update the local checked array. The flags change, are saved and trigger reopening only when
	 * OK is pressed, and OK then returns to the arrange dialog.
	 */
	private void showSettingsDialog() {
		final boolean[] checked = {
				(MainActivity.sentenceFlags & 0x80000) != 0,
				(MainActivity.textFlags & 0x400) == 0,
				(MainActivity.textFlags & 0x800) != 0,
				(MainActivity.sentenceFlags & 0x1000) != 0
		};
		AlertDialog.Builder builder = createDialogBuilder()
				.setTitle(getString(StringIds.sentence) + " " + getString(StringIds.settings))
				.setMultiChoiceItems(
						new String[]{
								getString(StringIds.keepbreak),
								getString(StringIds.addspace),
								getString(StringIds.nobreakinquota),
								getString(StringIds.indent)
						},
						checked,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								// The array is captured by both listeners, so this is the only
								// state carried from the clicks to the OK handler.
								checked[which] = isChecked;
							}
						}
				)
				.setPositiveButton(StringIds.ook, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						int oldTextFlags = MainActivity.textFlags;
						int oldSentenceFlags = MainActivity.sentenceFlags;
						MainActivity.sentenceFlags = checked[0] ? (MainActivity.sentenceFlags | 0x80000) : (MainActivity.sentenceFlags & ~0x80000);
						MainActivity.textFlags = checked[1] ? (MainActivity.textFlags & ~0x400) : (MainActivity.textFlags | 0x400);
						MainActivity.textFlags = checked[2] ? (MainActivity.textFlags | 0x800) : (MainActivity.textFlags & ~0x800);
						MainActivity.sentenceFlags = checked[3] ? (MainActivity.sentenceFlags | 0x1000) : (MainActivity.sentenceFlags & ~0x1000);
						MainActivity.saveSettings(TextOptActivity.this);
						if (oldTextFlags != MainActivity.textFlags || oldSentenceFlags != MainActivity.sentenceFlags) {
							TextViewActivity tv = TextViewActivity.instance;
							if (tv != null && !tv.isBook)
								tv.reopening = true;
							TextRecycleViewActivity rv = TextRecycleViewActivity.instance;
							if (rv != null && !rv.isEpub)
								rv.finishingForReopen = true;
						}
						showArrangeDialog();
					}
				})
				.setNeutralButton(StringIds.info, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						BrowserUtils.openUrl(TextOptActivity.this,"https://blog.example/posts/223513475207");
					}
				});
		builder.show();
	}
	
	/**
	 * Opens the scroll list's selection dialog from code; used when the screen is launched with
	 * the scroll popup extra.
	 */
	private void showScrollDialog()
	{
		((MyListPreference)findPreference("dorvitra_textopt_scroll")).openDialog();
	}
	
	/**
	 * Only acts when one of the two two-column bits is set. widewarn4 is chosen when the third
	 * byte of statusBarFlags equals 2 (mask result 0x20000) or viewerFlags 0x8000 is set.
	 * Otherwise widewarn2 is shown if a scroll mode is active. Otherwise no dialog appears.
	 */
	private void showTwoColumnWarning()
	{
		if((MainActivity.viewerFlags  & 0x20) != 0 
			|| (MainActivity.viewerFlags  & 0x800000) != 0) 
		{
			// Showing a dialog on a finishing activity would fail, so the warning is skipped then.
			if(isFinishing())
				return;
			AlertDialog.Builder b = null;
			
			if((MainActivity.statusBarFlags & 0xff0000) == 0x20000
					|| (MainActivity.viewerFlags & 0x8000) != 0 ) {
				
				b = createDialogBuilder()
						.setTitle(StringIds.twocolumn)
            	.setMessage(
            			AppUtils.toStyledText(getString(StringIds.widewarn4))
            			);
			}
			else if((MainActivity.textLayoutFlags & 0xff) > 0) {
				b = createDialogBuilder()
						.setTitle(StringIds.twocolumn)
						.setMessage(StringIds.widewarn2)
						;
			}
			if(b != null) {
				b.setPositiveButton(StringIds.ook, null)
						.show();
			}
		}
	}
	
	/**
	 * Always returns true, so the widget keeps the new value. Most branches fall through to the
	 * final save. The silent and Bluetooth branches return early, before that save, when a
	 * permission is missing.
	 */
	@Override
	public boolean onPreferenceChange(Preference item, Object val)
	{
		final Preference preference = item;
		String key = preference.getKey();
		if(preference.getKey().equals("dorvitra_textopt_scroll"))
		{
			// Any positive mode goes through applyScrollMode, which may refuse it; "0" simply
			// clears the low byte.
			int n = Integer.parseInt(String.valueOf(val));
			if(n > 0) 
				applyScrollMode(item, n);
			else
				MainActivity.textLayoutFlags &= ~0xff;	
		}
		else if(key.equals("dorvitra_textopt_ttsbutton"))
		{
			// Rebuilds the fourth speechInfo field with bit 0x100 cleared and then set if the
			// switch is on. When there are only three fields the offset starts at 0, so "x:y:z"
			// turned on becomes "x:y:z:256". Fewer than three fields leaves the string unchanged.
			String[] ap = MainActivity.speechInfo.split(":");
			int offset = 0;
			if(ap.length > 3) 
				offset = Integer.parseInt(ap[3]) & ~0x100;
			
			if((Boolean)val)
			{
				offset |= 0x100;
				// Bottom bars of open viewers are updated only when the button is enabled.
				TextViewActivity tv = TextViewActivity.instance;
				if(tv != null)
				{
					tv.textView.updateBottomBarMarginRight(true);
				}
				
				TextRecycleViewActivity rv = TextRecycleViewActivity.instance;
				if(rv != null)
				{
					rv.updateBottomBar();
				}
				
			}

			if(ap.length > 2)
			MainActivity.speechInfo = 
				ap[0] + ":" +
				ap[1] + ":" + 
				ap[2] + ":" + 
				offset;
		}
		else if(key.equals("dorvitra_textopt_nochinese"))
		{
			MainActivity.viewerFlags = (Boolean)val? (MainActivity.viewerFlags | 0x4000) : (MainActivity.viewerFlags & ~0x4000);
		}
		else if(key.equals("dorvitra_textopt_mediabutton"))
		{   
			boolean enabled = (Boolean) val;
			// Turning the media button off also stops, releases and detaches the audio controller
			// of each open viewer.
			if(!enabled)
			{
				MainActivity.viewerFlags &= ~0x20000;

				TextViewActivity tv = TextViewActivity.instance;
				if(tv != null && tv.audioController != null)
				{
					tv.audioController.stopPlayer();
					tv.audioController.release();
					tv.audioController = null;
				}
				TextRecycleViewActivity rv = TextRecycleViewActivity.instance;
				if(rv != null && rv.audioController != null)
				{
					rv.audioController.stopPlayer();
					rv.audioController.release();
					rv.audioController = null;
				}
			}
			else
			{

				MainActivity.viewerFlags |= 0x20000;
			}
		}
		else if(key.equals("dorvitra_textopt_overlapping"))
		{
			MainActivity.textFlags  = (Boolean)val? (MainActivity.textFlags | 0x4000) : (MainActivity.textFlags  & ~0x4000);
		}
		else if(key.equals("dorvitra_textopt_2column2"))
		{
			int old = MainActivity.viewerFlags ;

			MainActivity.viewerFlags &= ~0x20;
			// This mask covers both 0x800000 and 0x20, so both two-column modes are cleared before
			// the chosen one is set.
			MainActivity.viewerFlags &= ~0x800020;
			
			int mode = Integer.parseInt((String)val);
			if(mode == 1)
			{
				MainActivity.viewerFlags  |= 0x20;
				showTwoColumnWarning();
			}
			else if(mode == 2)
			{
				MainActivity.viewerFlags |= 0x800000;
				// Mode 2 also asks about viewerFlags 0x08000000, showing its current state. That
				// bit is set or cleared later, when a button of this dialog is pressed, so the
				// comparison below only sees the mode bits.
				String msg = getString(StringIds.wideguide);
				msg += "\n\n" + getString(StringIds.currentvalue);
				if((MainActivity.viewerFlags  & 0x8000000) != 0) 
					msg += getString(StringIds.using2);
				else
					msg += getString(StringIds.notuseit);
				
				createDialogBuilder()
            	.setTitle(StringIds.twocolumn)
            	.setMessage(AppUtils.styleDescription(msg, AppUtils.getAccentColor()))
            	.setPositiveButton(StringIds.noo, 
              	   new DialogInterface.OnClickListener() 
	        		  {
	            	    	@Override
	            	    	public void onClick(DialogInterface dialog, int which) 
	            	    	{
	            	    	  MainActivity.viewerFlags &= ~0x08000000;
	            	    	  showTwoColumnWarning();
	            	    	}
	        		  })
            	.setNegativeButton(StringIds.ook, 
                    new DialogInterface.OnClickListener() 
		        		  {
                				@Override
                				public void onClick(DialogInterface dialog, int which) 
                				{
                					MainActivity.viewerFlags |= 0x08000000;
                					showTwoColumnWarning();
		            	    	}
		        	  	   	})
            	.show();
			}


			// Unlike most keys, a two-column change marks every open viewer for reopening, whether
			// book, EPUB or plain text.
			if(old != MainActivity.viewerFlags)
			{
				TextViewActivity tv = TextViewActivity.instance;
				if(tv != null)
					tv.reopening = true;
				TextRecycleViewActivity rv = TextRecycleViewActivity.instance;
				if(rv != null)
					rv.finishingForReopen = true;
			}
		}
		else if(key.equals("dorvitra_textopt_epubimage2"))
		{
			int old = MainActivity.viewerFlags, old2 = MainActivity.askFlags;

			if("2".equals(val))
			{
				MainActivity.askFlags |= 0x200000;

				createDialogBuilder()
				.setTitle(StringIds.styleviewer)
				.setMessage(StringIds.styleviewer_desc2)
				.setPositiveButton(StringIds.ook, null)
				.show();
			}
			else 
			{
				MainActivity.askFlags &= ~0x200000;
				MainActivity.viewerFlags  = "1".equals(val) ? (MainActivity.viewerFlags | 0x8000) : (MainActivity.viewerFlags & ~0x8000);  
			}

			// Only book and EPUB viewers and the style viewer are reopened here, because only they
			// are flagged for this option.
			if(old != MainActivity.viewerFlags || old2 != MainActivity.askFlags)
			{
				TextRecycleViewActivity rv = TextRecycleViewActivity.instance;
				if(rv != null && rv.isEpub)
					rv.finishingForReopen = true;
				
				TextViewActivity tv = TextViewActivity.instance;
				if(tv != null && tv.isBook)
					tv.reopening = true;
				
				StyleRecycleViewActivity svActivity = StyleRecycleViewActivity.currentInstance;
				if(svActivity != null)
					svActivity.reopened = true;
				
			}
		}
		else if(key.equals("dorvitra_textopt_showimage")) 
		{
			int old = MainActivity.viewerFlags;

			MainActivity.viewerFlags  = (Boolean)val? (MainActivity.viewerFlags | 0x10000000) : (MainActivity.viewerFlags & ~0x10000000);
			// The XOR is true only when the bit flipped, and only viewers showing an
			// ArchiveDocument are reopened.
			if(((old & 0x10000000) != 0) ^ ((MainActivity.viewerFlags & 0x10000000) != 0))
			{
				TextRecycleViewActivity rv = TextRecycleViewActivity.instance;
				if(rv != null && rv.document instanceof ArchiveDocument)
					rv.finishingForReopen = true;
				
				TextViewActivity tv = TextViewActivity.instance;
				if(tv != null && tv.textView != null 
						&& tv.textView.textSource instanceof ArchiveDocument)
					tv.reopening = true;
			}
			
		}
		else if(key.equals("dorvitra_textopt_epubembedguide"))
		{
			int old = MainActivity.viewerFlags;

			// The list values "1", "0" and "-1" map to bit 0x02000000, neither bit, or bit
			// 0x01000000.
			int mode = Integer.parseInt((String)val);
			MainActivity.viewerFlags  &= ~0x02000000;
			MainActivity.viewerFlags  &= ~0x01000000;
			if(mode > 0)
				MainActivity.viewerFlags  |= 0x02000000;
			else if(mode < 0)
				MainActivity.viewerFlags  |= 0x01000000;
			
			if(old != MainActivity.viewerFlags)
			{
				TextViewActivity tv = TextViewActivity.instance;
				
				if(tv != null && tv.isBook)
				{
					tv.reopening = true;
					ReaderView.currentFilePath = null; 
				}

				TextRecycleViewActivity rv = TextRecycleViewActivity.instance;
				if(rv != null && rv.isEpub)
				{
					rv.finishingForReopen = true;
					ReaderView.currentFilePath = null; 
				}
			}
		}
		else if(key.equals("dorvitra_textopt_silent"))
		{
			String[] ap = MainActivity.speechInfo.split(":");
			// Nothing changes unless speechInfo already has a fourth field.
			if(ap.length > 3) 
			{
				int offset = Integer.parseInt(ap[3]);
				
				if((Boolean)val) 
				{
					NotificationManager nm = 
							(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 
					
					// Without notification-policy access the switch is turned back off after 100
					// ms, since returning true would otherwise leave it checked. The dialog's OK
					// button sets waitingForPolicy and opens the system access screen. The early
					// return skips the save.
					if(!nm.isNotificationPolicyAccessGranted()) { 
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							public void run() {
								((SwitchPreference)preference).setChecked(false);
							}
						}, 100);
						
						createDialogBuilder()
			            	.setTitle(StringIds.silentmode)
			            	.setMessage(getString(StringIds.silentmodeperm_desc)
			            			.replace("{0}", getString(StringIds.app_name)))
			            	.setNeutralButton(StringIds.ook, new DialogInterface.OnClickListener() {
	                        	@Override
	                        	public void onClick(DialogInterface dialog, int which) {
	                        		waitingForPolicy = true;
	                        		startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
	                        	}
		        		 	}).setPositiveButton(StringIds.cnl, null)
			            	.show();

						return true; 
					}
					else 
					{
						// With access granted, silent mode starts at once and bit 0x200 is set in
						// the fourth field.
						MainActivity.silentMode = true; 
						offset |= 0x200;
					}
				}
				else 
				{
					offset &= ~0x200;
				}
				
				MainActivity.speechInfo = 
					ap[0] + ":" + 
					ap[1] + ":" + 
					ap[2] + ":" + 
					offset;
			}
		}
		else if(key.equals("dorvitra_textopt_stopbluetooth"))
		{
			if((Boolean)val)
			{
				// The bit is set before the permission check. When the permission dialog path
				// returns early the final save is skipped, so the bit lives only in memory until a
				// later save.
				MainActivity.viewerFlags |= 0x200000;

				// SDK levels above 30 need the runtime BLUETOOTH_CONNECT permission, requested
				// here with request code 1.
				if(Build.VERSION.SDK_INT > 30) { 
					if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) { 
						// show dialog
						MessageDialog d = new MessageDialog(this, 
							getString(StringIds.ttscall2), 
							getString(StringIds.ttscall_desc2), 
							getString(StringIds.ook), null) {
							@Override
							public void onPositive() {
								ActivityCompat.requestPermissions(
										TextOptActivity.this, 
										new String[]{ Manifest.permission.BLUETOOTH_CONNECT },
					  		  			1);
							}  		
						};
						d.showDialog();
						return true;
					}
				}
			}								
			else
				MainActivity.viewerFlags &= ~0x200000;
		}
		else if(key.equals("dorvitra_textopt_epubfull"))
		{
			int old = MainActivity.paging1Mode;
			
			// "2" sets both 0x1000 and 0x2000, "1" sets only 0x1000, and anything else clears
			// both, matching how onCreate reads them back.
			if("2".equals(val))
			{
				MainActivity.paging1Mode |= 0x1000;
				MainActivity.paging1Mode |= 0x2000;
			}
			else if("1".equals(val))
			{
				MainActivity.paging1Mode |= 0x1000;
				MainActivity.paging1Mode &= ~0x2000;
			}
			else
			{
				MainActivity.paging1Mode &= ~0x1000;
				MainActivity.paging1Mode &= ~0x3000;
			}

			if(old != MainActivity.paging1Mode)
			{
				TextViewActivity tv = TextViewActivity.instance;
				if(tv != null && tv.isBook)
					tv.reopening = true;

				TextRecycleViewActivity rv = TextRecycleViewActivity.instance;
				if(rv != null && rv.isEpub)
					rv.finishingForReopen = true;
			}
		}
		else if(key.equals("dorvitra_textopt_dragbright"))
		{
			// Enabling also shows an info dialog. Its second button opens an external page only
			// when the dialog's dismissed flag is set.
			if((Boolean)val) 
			{
				MainActivity.paging1Mode |= 0x2000000;
				
				// show info popup
				new MessageDialog(this,
						getString(StringIds.dragbright), 
						AppUtils.toStyledText(getString(StringIds.dragbright_desc2)),
						getString(StringIds.ook),
						getString(StringIds.info)) {
					
					@Override
					public void onNegative() {
						if(dismissed)
						{
						    Intent intent = new Intent(Intent.ACTION_VIEW
						    		, Uri.parse("https://blog.example/posts/221486510560"));
						    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						    		| Intent.FLAG_ACTIVITY_NO_ANIMATION);
						    TextOptActivity.this.startActivity(intent);	
						} 
					}
				}.showDialog();
				
			}
			else
				MainActivity.paging1Mode &= ~0x2000000;
		}
		else if(key.equals("dorvitra_textopt_editreplace"))
		{
			// The two bits are kept exclusive: "1" sets 0x80000, "2" sets 0x100000, and "0" clears
			// both.
			if("2".equals(val))
			{
				MainActivity.textFlags |= 0x100000;
				MainActivity.textFlags &= ~0x80000;
			}
			else if("1".equals(val))
			{
				MainActivity.textFlags |= 0x80000; 
				MainActivity.textFlags &= ~0x100000; 
			}
			else 
			{
				MainActivity.textFlags &= ~0x80000;
				MainActivity.textFlags &= ~0x100000; 
			}
			MainActivity.saveSettings(this);
		}
		else if(key.equals("dorvitra_textopt_langfont"))
		{
			// Inverted like in onCreate: switching on clears bit 0x40000000.
			MainActivity.textFlags  = (Boolean)val? 
				(MainActivity.textFlags & ~0x40000000) : (MainActivity.textFlags | 0x40000000);
		}

		MainActivity.saveSettings(this); 		
		return true;
	}  
	
	@Override
	public void onConfigurationChanged(final Configuration config)
	{
		super.onConfigurationChanged(config);
		// The locale is reapplied because a configuration change can reset it.
		AppUtils.applyLocale(this);
		
		if(refreshOnConfig)
		{
			// Waits for layout so the banner is rebuilt against the new size. Existing banner
			// instances are destroyed first only while dirCount is below 10.
			AppUtils.runOnLayout(this.getWindow().getDecorView(), new Runnable() {
				@Override
				public void run() {
					if(MainActivity.dirCount < 10)
						AdBannerController.destroyInstances();
					startAd();
				}});
		}
	}

	/**
	 * When the second byte of textLayoutFlags equals 2 (for example 0x0200, since (0x200 >> 8) &
	 * 0xff is 2), the mode is refused. A dialog then clears the low byte, saves and resets the
	 * list to "0" on OK. The list shows the picked value until then. Otherwise the low byte is
	 * replaced by mode, so 0x0103 with mode 2 becomes 0x0102. Mode must fit in 8 bits or it spills
	 * into the second byte.
	 */
	private void applyScrollMode(final Preference preference, final int mode)
	{
		int format = MainActivity.textLayoutFlags;
		
		if(((format >> 8) & 0xff) == 2) 
		{ 
			if(isFinishing())
				return;
			AlertDialog.Builder b = createDialogBuilder();
			
			b.setTitle(StringIds.scroll)
        	.setMessage(StringIds.textalign_limit)
        	.setPositiveButton(StringIds.ook, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			MainActivity.textLayoutFlags = (MainActivity.textLayoutFlags & ~0xff);

        			MainActivity.saveSettings(TextOptActivity.this);
        			
        			if(preference != null) 
        				((ListPreference)preference).setValue("0");
        		}
        	})
        	.show();
        	
			return ; 
		}
		
		MainActivity.textLayoutFlags &= ~0xff;
		MainActivity.textLayoutFlags |= mode;
		
		// A scroll mode and leftRightMode bit 2 are not kept together, so that bit is cleared and
		// a toast tells the user.
		if((MainActivity.leftRightMode & 2) != 0) 
		{
			MainActivity.leftRightMode &= ~2;
			Toast.makeText(this, StringIds.offupdown, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ActivityTracker.onActivityOpened(this);
		int orientation = MainActivity.orientation;
		// Orientation value 4 is translated to full-sensor; all other values are passed through as
		// orientation constants.
		if(orientation == 4)
			orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
		setRequestedOrientation(orientation);
		AppUtils.applyWindowBrightness(this.getWindow(), MainActivity.lastTab);
		
		// Returning from the policy access screen: if access was granted, bit 0x200 is set,
		// settings are saved and the switch is checked. Parse failures are ignored, leaving the
		// switch off.
		if(waitingForPolicy) {
			waitingForPolicy = false;
			NotificationManager nm = 
					(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 

			if(nm.isNotificationPolicyAccessGranted()) {
				MainActivity.silentMode = true; 
				try {
					String[] ap = MainActivity.speechInfo.split(":");
					if(ap.length > 3) {
						int offset = Integer.parseInt(ap[3]);

						offset |= 0x200;
						MainActivity.speechInfo = 
								ap[0] + ":" + 
										ap[1] + ":" + 
										ap[2] + ":" + 
										offset;
						MainActivity.saveSettings(this);

						SwitchPreference pref = ((SwitchPreference)findPreference("dorvitra_textopt_silent"));
						pref.setChecked(true);
					}
				} catch(Exception e) {
				}
			}
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();

		// Pairs with ActivityTracker.onActivityOpened in onResume.
		ActivityTracker.onActivityFinished(this);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// Stops the banner's refresh so it does not keep running after the activity is gone.
		if(ad != null)
			ad.stopRefresh();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		if(hasWindowFocus) 
		{
			// The popup opens only once and only after the window has focus, so the dialog
			// attaches to a ready window.
			if(!popupHandled && popupAction != null)
			{
				if("dorvitra_textopt_arrange2".equals(popupAction))
				{
					showArrangeDialog();
					popupHandled = true;
				}
				else if("dorvitra_textopt_scroll".equals(popupAction))
				{
					showScrollDialog();
					popupHandled = true;
				}
				
			}
			startAd();
		}
		else
		{
			// Losing focus, for example to a dialog or another app, stops the banner; regaining
			// focus creates a new one through startAd.
			if(ad != null)
			{
				ad.stopRefresh();
				ad = null;
			}			
		}		
	} 

	/**
	 * Stops any previous banner before creating a new one, so only one refreshes at a time.
	 * Outside ad mode 1 the stopped controller stays referenced but no new banner is made.
	 */
	public void startAd()
	{
		if(ad != null)
			ad.stopRefresh();
		
		if(MainActivity.adMode == 1)
		{
			ad = AdBannerController.createFixedBanner(adBox, this); 
			ad.flushPending();
		}		
	}

}
