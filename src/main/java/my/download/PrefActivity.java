/*
 * Builds the app's settings screen from an XML preference resource and fills each control from
 * static fields of MainActivity, many of them packed bit fields. Each user change is written back
 * into those fields and saved through MainActivity.saveSettings. onPreferenceChange is the hub:
 * for each key it decodes the new value, sets reload or redraw flags on any open viewer activity,
 * and often starts a chain of AlertDialogs whose click handlers open the next question. Every
 * dialog in those chains comes from createAlertBuilder, whose openDialogCount keeps the page ad
 * stopped while dialogs are up. A "popup" intent extra opens one setting directly on first window
 * focus, and a "class" extra names the calling viewer so that only that viewer is refreshed.
 */
package my.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import my.dorvitra.BrowserUtils;

/**
 * The NewApi lint check is turned off for the whole class, so calls above the minimum API level
 * are not flagged anywhere in it.
 */
@SuppressLint("NewApi")
public class PrefActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	/**
	 * Banner controller for the page ad, or null while no ad runs. startAd replaces it, and both
	 * focus loss and onDestroy stop it.
	 */
	AdBannerController adController;
	/**
	 * Holder for the page banner. onCreate makes it visible only when adMode2 is 1.
	 */
	ViewGroup adBox;
	/**
	 * Extras from the starting intent; either may be null. popupName picks one setting to open on
	 * first focus, and className names the viewer activity that the refresh branches compare
	 * against.
	 */
	String popupName, className;
	/**
	 * Set once a popup request has been dispatched, so later focus gains do not open the same
	 * dialog or screen again.
	 */
	private boolean popupHandled;
	/**
	 * Brightness slider. It is not given a change listener here; on a focus regain after a loss,
	 * its refreshBrightness reapplies the window brightness.
	 */
	SeekbarPreference brightPref;
	/**
	 * Counts ad-carrying dialogs that have not been dismissed yet. createAlertBuilder raises it,
	 * and each dismiss lowers it. The page ad restarts only when the count is zero or below.
	 */
	int openDialogCount;
	/**
	 * lockScreenPref gets its change listener in onResume, not in onCreate. homePref's summary
	 * shows the home directory path and is updated by onActivityResult.
	 */
	Preference lockScreenPref, homePref;
	/**
	 * Last known window focus. onConfigurationChanged uses it to restart the ad only while the
	 * window is focused.
	 */
	boolean hasWindowFocus;
	/**
	 * Becomes false on focus loss and true again once brightness has been reapplied, either on the
	 * next focus gain or in onResume.
	 */
	boolean brightApplied = true;

	/**
	 * Order matters here. The window feature is requested first, settings are loaded into
	 * MainActivity's statics before theme and fullscreen are decided from them, and the preference
	 * resource is inflated before any findPreference call. Every control is then set from the
	 * statics and wired to this activity as its listener. Any throwable during the wiring ends
	 * setup early and opens the error-report dialog instead of crashing.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		// A window feature has to be requested before content is set, so this call comes ahead of
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);
		MainActivity.initActivity(this);
		MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		AppUtils.applyTheme(this, false);
		// A fullscreenMode above zero hides the status bar for this screen too.
		if (MainActivity.fullscreenMode>0)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(LayoutIds.setuplayout);
		((TextView)findViewById(ViewIds.textView1)).setText(getString(StringIds.settings_title).replace("{9}", getString(StringIds.app_name)));
		popupName=getIntent().getStringExtra("popup");
		className=getIntent().getStringExtra("class");
		// If homeDir is still unset after the first load, settings are loaded once more. An
		// unreadable home directory then falls back to the external storage root, and a toast
		// names the rejected path.
		if (MainActivity.homeDir==null) {
			MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
			if (!MainActivity.homeDir.canRead()) {
				Toast.makeText(this, this.getString(StringIds.homeerror).replace("{0}", MainActivity.homeDir.getAbsolutePath()), Toast.LENGTH_SHORT).show();
				MainActivity.homeDir=Environment.getExternalStorageDirectory();
			}
		}
		// Every key looked up below must exist in this resource. A missing key gives null, the
		// following cast or call throws, and the catch block reports it.
		addPreferencesFromResource(XmlRes.pref);
		try {
			// Each list follows one pattern: its value is set to the string form of the matching
			// static field, and then this activity is registered so that onPreferenceChange
			// decodes the user's later choices.
			ListPreference list=(ListPreference)findPreference("dorvitra_orientation2");
			list.setValue(String.valueOf(MainActivity.orientation));
			list.setOnPreferenceChangeListener(this);
			list=(ListPreference)findPreference("dorvitra_lockbright2");
			// The brightness-lock list is backed by MainActivity.lastTab, which onResume passes to
			// applyWindowBrightness.
			list.setValue(String.valueOf(MainActivity.lastTab));
			list.setOnPreferenceChangeListener(this);
			list=(ListPreference)findPreference("dorvitra_paging2");
			// The paging list has no field of its own. Its value is derived from askFlags and
			// leftRightMode by buildPagingValue.
			list.setValue(buildPagingValue(MainActivity.askFlags, MainActivity.leftRightMode));
			list.setOnPreferenceChangeListener(this);
			list=(ListPreference)findPreference("dorvitra_setminsize");
			list.setValue(String.valueOf(MainActivity.imageMinMode));
			list.setOnPreferenceChangeListener(this);
			list=(ListPreference)findPreference("dorvitra_fullscreen2");
			list.setSummary(getString(StringIds.fullscreen_desc).replace("{9}", getString(StringIds.app_name)));
			list.setValue(String.valueOf(MainActivity.fullscreenMode2));
			list.setOnPreferenceChangeListener(this);
			list=(ListPreference)findPreference("dorvitra_longclickm");
			list.setValue(String.valueOf(MainActivity.listStyle));
			list.setOnPreferenceChangeListener(this);
			// brightPref is only stored here; onWindowFocusChanged uses it to reapply brightness.
			brightPref=(SeekbarPreference)findPreference("dorvitra_bright");
			list=(ListPreference)findPreference("dorvitra_ani");
			// The animation list is derived from askFlags by animTypeName, so the paging and
			// animation lists share one bit field.
			list.setValue(animTypeName(MainActivity.askFlags));
			list.setOnPreferenceChangeListener(this);
			list=(ListPreference)findPreference("dorvitra_longclickt");
			list.setValue(String.valueOf(MainActivity.bookmarkMode));
			list.setOnPreferenceChangeListener(this);
			list=(ListPreference)findPreference("dorvitra_statusbar");
			// Only the low byte of statusBarFlags is the list value. The higher bytes hold the
			// line position, the page option and the colour choice, which the follow-up dialogs
			// set.
			list.setValue(String.valueOf(MainActivity.statusBarFlags&255));
			list.setOnPreferenceChangeListener(this);
			// This list is taken off the screen. After this, looking up its key returns null,
			// which is why the text-align handler checks for null before using it.
			list=(ListPreference)findPreference("dorvitra_scroll2");
			((PreferenceCategory)findPreference("textviewer")).removePreference(list);
			list=(ListPreference)findPreference("dorvitra_ad");
			list.setValue(String.valueOf(MainActivity.adMode2));
			list.setOnPreferenceChangeListener(this);
			list=(ListPreference)findPreference("dorvitra_reslvl");
			list.setValue(String.valueOf(MainActivity.resolution));
			list.setOnPreferenceChangeListener(this);
			list=(ListPreference)findPreference("dorvitra_back");
			// The back and file-system lists each show only the low four bits of their field.
			// onPreferenceChange writes back only those four bits and keeps the rest.
			list.setValue(String.valueOf(MainActivity.backspaceMode&15));
			list.setOnPreferenceChangeListener(this);
			list=(ListPreference)findPreference("dorvitra_fstype");
			list.setValue(String.valueOf(MainActivity.fsType&15));
			list.setOnPreferenceChangeListener(this);
			list=(ListPreference)findPreference("dorvitra_showdelete2");
			list.setValue(String.valueOf(MainActivity.endAction));
			list.setOnPreferenceChangeListener(this);
			findPreference("dorvitra_imageopt").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					openImageOptions();
					return true;
				}
			});
			// The lock-screen switch is looked up here but gets its state and listener in
			// onResume, so it is resynced on each return from LockScreenActivity.
			lockScreenPref=findPreference("dorvitra_lockscreen");
			homePref=findPreference("dorvitra_default");
			homePref.setSummary(MainActivity.homeDir.getAbsolutePath());
			// Opens the directory picker with request code 0. onActivityResult accepts only that
			// code and reads the chosen path from the "home" extra.
			homePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent=new Intent(PrefActivity.this, SelectDirActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(intent, 0);
					return false;
				}
			});
			String verName = AppUtils.getVersionName(this);
			Preference verPref=findPreference("dorvitra_version");
			// {0} becomes the version name and {1} the rounded screen diagonal of the default
			// display.
			verPref.setTitle(getString(StringIds.versioninfo).replace("{0}", verName).replace("{1}", String.valueOf(AppUtils.getScreenDiagonalRounded(getWindowManager().getDefaultDisplay()))));
			// If today's latest-version value is already known, the summary is set at once.
			// Otherwise a Fetcher is handed to AppUtils.runInBackground to set it later.
			String todayString=getTodayValue();
			if (todayString!=null)
				setVersionSummary(verPref, verName, todayString);
			else {
				AppUtils.runInBackground(new Fetcher(this,verPref,verName),
					PrefActivity.this);
			}
			list=(ListPreference)findPreference("dorvitra_menu");
			// Only the low byte of menuButton is the menu-screen number. The second and third
			// bytes hold the menu type and position, which showMenuTypeDialog sets.
			list.setValue(String.valueOf(MainActivity.menuButton&255));
			list.setOnPreferenceChangeListener(this);
			list.setTitle(StringIds.menubutton_type);
			findPreference("dorvitra_fileopt").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					openFileOptions();
					return true;
				}
			});
			list=(ListPreference)findPreference("dorvitra_nextalg");
			// The list shows the bits of nextAlgorithm outside 0xffff00. The bits inside that mask
			// hold the reset choice made in the dialog that follows a change.
			list.setValue(String.valueOf(MainActivity.nextAlgorithm&~0xffff00));
			list.setOnPreferenceChangeListener(this);
			list=(ListPreference)findPreference("dorvitra_cache");
			list.setValue(String.valueOf(MainActivity.cacheMode));
			list.setOnPreferenceChangeListener(this);
			findPreference("dorvitra_openpopup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent=new Intent(PrefActivity.this, OpenPopupActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					return true;
				}
			});
			SwitchPreference sw=(SwitchPreference)findPreference("dorvitra_hidescreen");
			// Bit 0x10000000 of fontIndex backs this switch.
			sw.setChecked((MainActivity.fontIndex&0x10000000)!=0);
			sw.setOnPreferenceChangeListener(this);
			list=(ListPreference)findPreference("dorvitra_ani2");
			// Only the low byte of aniMode2 is the image page mode. The second byte is kept when a
			// new mode is stored.
			list.setValue(String.valueOf(MainActivity.aniMode2&255));
			list.setOnPreferenceChangeListener(this);
			list=(ListPreference)findPreference("dorvitra_textsearch");
			list.setValue(String.valueOf(MainActivity.searchType));
			list.setOnPreferenceChangeListener(this);
			list=(ListPreference)findPreference("dorvitra_textalign");
			// Text alignment lives in the second byte of textLayoutFlags; the low byte is the
			// scroll mode.
			list.setValue(String.valueOf(MainActivity.textLayoutFlags>>8&255));
			list.setOnPreferenceChangeListener(this);
			findPreference("dorvitra_fileopt2").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent=new Intent(PrefActivity.this, FileOpt2Activity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					return true;
				}
			});
			findPreference("dorvitra_textopt").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					openTextOptions();
					return true;
				}
			});
			list=(ListPreference)findPreference("dorvitra_sortviewer");
			// The sort value is derived from three fontIndex bits, tested in this order: 0x8000
			// gives "-1", 0x20000 gives "0", 0x10000 gives "2", and none of them gives "1". The
			// first bit found wins, so fontIndex 0x28000 shows "-1".
			list.setValue((MainActivity.fontIndex & 0x8000)!=0?"-1":(MainActivity.fontIndex & 0x20000) != 0 ? "0" : ((MainActivity.fontIndex
					& 0x10000) != 0 ? "2" : "1"));
			list.setOnPreferenceChangeListener(this);
			// The ad box is shown only when ads are on. The banner itself is created later by
			// startAd on window focus.
			adBox = (ViewGroup) findViewById(ViewIds.adbox);
			if (MainActivity.adMode2 == 1)
				adBox.setVisibility(View.VISIBLE);
		} catch (Throwable e) {
			// Any failure while wiring the screen lands here. The steps after the failing one are
			// skipped, and the stack trace is offered through the error-report dialog.
			AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
		}
	}

	/**
	 * Stops the banner, then saves every setting. This also persists answers that the dialogs
	 * change without a save call of their own, such as arrow direction, drag direction and
	 * move-in-image.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adController!=null)
			adController.stopRefresh();
		MainActivity.saveSettings(this);
		// Only a request to the runtime; nothing after it depends on a collection running.
		System.gc();
	}

	/**
	 * Reapplies orientation and brightness, then resyncs controls whose values other screens can
	 * change: the lock switch, the paging3 list, and the style-viewer switch and list. Doing this
	 * on every resume makes changes made while the activity was paused show up.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ActivityTracker.onActivityOpened(this);
		int ori=MainActivity.orientation;
		// A stored orientation of 4 is requested as 10, the platform value of
		// SCREEN_ORIENTATION_FULL_SENSOR, which is what onPreferenceChange requests for 4. Other
		// stored values are passed through unchanged as orientation constants.
		setRequestedOrientation(ori==4?10:ori);
		AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);
		brightApplied = true;
		if (lockScreenPref!=null) {
			// The change listener is detached while the switch is synced to
			// MainActivity.ftpTarget. For this key onPreferenceChange starts LockScreenActivity,
			// and that must not happen for a programmatic sync.
			lockScreenPref.setOnPreferenceChangeListener(null);
			((SwitchPreference)(lockScreenPref)).setChecked(MainActivity.ftpTarget!=null);
			lockScreenPref.setOnPreferenceChangeListener(this);
		}
		ListPreference list=(ListPreference)findPreference("dorvitra_paging3");
		// The paging3 list is rebuilt from paging3Mode and leftRightMode3, which the drag-side and
		// move-in-image dialogs can change.
		list.setValue(buildPaging3Value(MainActivity.paging3Mode, MainActivity.leftRightMode3));
		list.setOnPreferenceChangeListener(this);
		SwitchPreference sw=(SwitchPreference)findPreference("dorvitra_styleviewer_enable");
		// Bit 0x200000 of askFlags switches the style viewer on. The style-viewer paging list is
		// enabled only while that bit is set.
		sw.setChecked((MainActivity.askFlags&0x200000)!=0);
		sw.setOnPreferenceChangeListener(this);
		MultiSelectListPreference list2=(MultiSelectListPreference)findPreference("dorvitra_styleviewer_paging");
		if ((MainActivity.askFlags&0x200000)!=0)
			list2.setEnabled(true);
		else
			list2.setEnabled(false);
		list2.setOnPreferenceChangeListener(this);
		// The list value comes from paging1Mode in the token form that parseStyleViewerPaging
		// reads back.
		list2.setValue(buildStyleViewerValue(MainActivity.paging1Mode));
	}

	/**
	 * Any running banner is stopped first, so that only one controller refreshes at a time. When
	 * adMode2 is not 1, the old banner is stopped and no new one is made.
	 */
	public void startAd() {
		if (adController!=null)
			adController.stopRefresh();
		if (MainActivity.adMode2 == 1) {
			adController = AdBannerController.createFixedBanner(adBox,
					PrefActivity.this);
			adController.flushPending();
		}
	}

	/**
	 * Window focus drives three things: brightness reapply, the one-time popup request, and the
	 * page ad. Showing a dialog takes focus from the activity window, so a loss stops and drops
	 * the banner. A gain restarts the banner only when no ad-carrying dialog is still open.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		hasWindowFocus = hasFocus;
		if (hasFocus) {
			if (!brightApplied) {
				brightPref.refreshBrightness(getWindow());
				brightApplied = true;
			}
			if (!popupHandled && popupName != null) {
				// A popup name that matches no setting stays unhandled.
				boolean handled = true;
				if ("dorvitra_paging3".equals(popupName)) {
					MultiSelectListPreference list = (MultiSelectListPreference) findPreference("dorvitra_paging3");
					// Keys naming a list open that list's dialog in place. A key whose preference
					// is absent is skipped silently but still counts as handled. Keys with the
					// prefixes dorvitra_fileopt2_, dorvitra_imageopt_ and dorvitra_textopt_ are
					// forwarded to their option screen together with the class and popup extras,
					// so that screen can open its own item.
					if (list != null) list.openDialog();
				} else if ("dorvitra_paging2".equals(popupName)) {
					MultiSelectListPreference list = (MultiSelectListPreference) findPreference("dorvitra_paging2");
					if (list != null) list.openDialog();
				} else if ("dorvitra_orientation2".equals(popupName)) {
					MyListPreference list = (MyListPreference) findPreference("dorvitra_orientation2");
					if (list != null) list.openDialog();
				} else if ("dorvitra_fileopt".equals(popupName))
					openFileOptions();
				else if ("dorvitra_reslvl".equals(popupName)) {
					MyListPreference list = (MyListPreference) findPreference("dorvitra_reslvl");
					if (list != null) list.openDialog();
				} else if ("dorvitra_cache".equals(popupName)) {
					MyListPreference list = (MyListPreference) findPreference("dorvitra_cache");
					if (list != null) list.openDialog();
				} else if ("dorvitra_setminsize".equals(popupName)) {
					MyListPreference list = (MyListPreference) findPreference("dorvitra_setminsize");
					if (list != null) list.openDialog();
				} else if ("dorvitra_longclickm".equals(popupName)) {
					MyListPreference list = (MyListPreference) findPreference("dorvitra_longclickm");
					if (list != null) list.openDialog();
				} else if ("dorvitra_ani2".equals(popupName)) {
					MyListPreference list = (MyListPreference) findPreference("dorvitra_ani2");
					if (list != null) list.openDialog();
				} else if ("dorvitra_fstype".equals(popupName)) {
					MyListPreference list = (MyListPreference) findPreference("dorvitra_fstype");
					if (list != null) list.openDialog();
				} else if ("dorvitra_ad".equals(popupName)) {
					MyListPreference list = (MyListPreference) findPreference("dorvitra_ad");
					if (list != null) list.openDialog();
				} else if ("dorvitra_menutype".equals(popupName)) {
					showMenuTypeDialog();
				} else if (popupName.startsWith("dorvitra_fileopt2_")) {
					Intent intent = new Intent(this, FileOpt2Activity.class);
					intent.putExtra("class", className);
					intent.putExtra("popup", popupName);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				} else if ("dorvitra_ani#last".equals(popupName)) {
					showPageOptionDialog();
				} else if ("dorvitra_textopt".equals(popupName)) {
					openTextOptions();
				} else if ("dorvitra_ani".equals(popupName)) {
					MyListPreference list = (MyListPreference) findPreference("dorvitra_ani");
					if (list != null) list.openDialog();
				} else if (popupName.startsWith("dorvitra_imageopt_")) {
					Intent intent = new Intent(this, ImageOptActivity.class);
					intent.putExtra("class", className);
					intent.putExtra("popup", popupName);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				} else if (popupName.startsWith("dorvitra_textopt_")) {
					Intent intent = new Intent(this, TextOptActivity.class);
					intent.putExtra("class", className);
					intent.putExtra("popup", popupName);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				} else if ("dorvitra_sortviewer".equals(popupName)) {
					MyListPreference list = (MyListPreference) findPreference("dorvitra_sortviewer");
					if (list != null) list.openDialog();
				} else
					handled = false;
				if (handled)
					popupHandled = true;
			}
			// A count pushed below zero is reset to zero before the ad restarts, so later
			// increments start from a clean base.
			if (openDialogCount <= 0) {
				openDialogCount = 0;
				startAd();
			}
		} else {
			// Marks brightness as needing a reapply on the next focus gain.
			brightApplied = false;
			if (adController != null) {
				adController.stopRefresh();
				adController = null;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocale(this);
		// After a configuration change the ad is restarted once the next layout pass has run, so
		// the banner is built for the new window size. Existing instances are destroyed only while
		// MainActivity.dirCount is below 10; startAd runs either way.
		if (hasWindowFocus) {
			AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable() {
				@Override
				public void run() {
					if (MainActivity.dirCount < 10)
						AdBannerController.destroyInstances();
					startAd();
				}
			});
		}
	}

	/**
	 * Paired with the ActivityTracker call in onResume.
	 */
	@Override
	public void onStop() {
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}

	/**
	 * statusOpt becomes the low byte of statusBarFlags, and the higher bytes stay. When the value
	 * really changes, open viewers are flagged: a switch between hidden (0) and a shown style uses
	 * one set of flags, and a switch between two shown styles uses another. The viewer named by
	 * className, or an open TextViewActivity, is then refreshed. For a shown style, the
	 * line-position and colour questions follow.
	 */
	private void applyStatusBar(final int statusOpt) {
		int work = MainActivity.statusBarFlags & 255;
		MainActivity.statusBarFlags = MainActivity.statusBarFlags & ~255 | statusOpt;
		if (statusOpt != work) {
			// The XOR is true only when exactly one side is zero. For example, a change from 0 to
			// 2 takes the first branch, while a change from 1 to 2 takes the else branch.
			if ((work == 0) ^ (statusOpt == 0)) {
				if (TextViewActivity.instance != null)
					TextViewActivity.needsReload = true;
				if ("ImageViewActivity".equals(className) && ImageViewActivity.instance != null)
					ImageViewActivity.needsReload = true;
				if ("TextRecycleViewActivity".equals(className))
					if (TextRecycleViewActivity.instance != null)
						TextRecycleViewActivity.instance.isBusy = true;
				if ("ImageRecycleViewActivity".equals(className)) {
					if (ImageRecycleViewActivity.instance != null)
						ImageRecycleViewActivity.pendingRefresh = true;
				}
				if ("ImageRecycleViewHorizontal".equals(className)) {
					if (ImageRecycleViewHorizontal.instance != null)
						ImageRecycleViewHorizontal.instance.stopped = true;
				}
			} else {
				if (TextViewActivity.instance != null) {
					TextViewActivity.instance.needsReload = true;
					ReaderView view = TextViewActivity.instance.textView;
					if (view != null)
						view.releaseTimers();
				}
				if ("TextRecycleViewActivity".equals(className))
					if (TextRecycleViewActivity.instance!=null)
						TextRecycleViewActivity.instance.guideShown = true;
			}
			// The two image recycle views are flagged on any change, whichever branch ran above.
			if ("ImageRecycleViewActivity".equals(className)) {
				if (ImageRecycleViewActivity.instance != null)
					ImageRecycleViewActivity.pendingRefresh = true;
			}
			if ("ImageRecycleViewHorizontal".equals(className)) {
				if (ImageRecycleViewHorizontal.instance != null)
					ImageRecycleViewHorizontal.resumePending = true;
			}
		}
		// At most one viewer is refreshed, because these are else-if branches. TextViewActivity is
		// chosen by its instance alone, whatever className holds.
		if ("ImageViewActivity".equals(className)&&ImageViewActivity.instance!=null) {
			ImageViewActivity.instance.updateHeaderVisibility();
			if (statusOpt!=0&&ImageViewActivity.instance.viewer!=null) {
				ImageViewActivity.instance.viewer.layoutByMode();
				ImageViewActivity.instance.viewer.updateInfoText();
				ImageViewActivity.instance.viewer.invalidate();
			}
		}
		else if ("ImageRecycleViewActivity".equals(className)&&ImageRecycleViewActivity.instance!=null) {
			ImageRecycleViewActivity.instance.updateMenuButtons();
			if (statusOpt != 0) {
				ImageRecycleViewActivity.instance.refreshAfterChange();
				ImageRecycleViewActivity.instance.updateVisibleLabels();
			}
		}
		else if (TextViewActivity.instance!=null) {
			if (statusOpt != 0)
				TextViewActivity.instance.textView.setPageBitmap(0);
		} else if ("TextRecycleViewActivity".equals(className)) {
			if (TextRecycleViewActivity.instance != null) {
				TextRecycleViewActivity.instance.updateStatusBarVisibility();
				if (statusOpt != 0) {
					TextRecycleViewActivity.instance.updateVisiblePageNumbers();
					TextRecycleViewActivity.instance.setPreviewImage(0);
				}
			}
		}
		// Which position dialog appears depends on the viewer mode. aniMode2 low byte 1 in
		// ImageRecycleViewActivity gets three choices, including 0x1100. Modes other than 1 and 2,
		// with askFlags bit 0x100000 clear, skip straight to the colour question. Every other case
		// gets two choices.
		if (statusOpt!=0&&!isFinishing()) {
			// The old position is captured before any dialog opens. Each button then flags viewers
			// for reload only when the position moves away from, or back to, a particular old
			// value.
			final int oldPos=MainActivity.statusBarFlags&0xff00;
			if ((MainActivity.aniMode2 & 255) == 1&&"ImageRecycleViewActivity".equals(className)) {
				String msg=getString(StringIds.statusopt)+"\n\n"+getString(StringIds.currentvalue);
				// The second byte decodes as 0x1100 for no line, 0x100 for at status, and anything
				// else for every page.
				if ((MainActivity.statusBarFlags & 0xff00) == 0x1100)
					msg+=getString(StringIds.noline);
				else if ((MainActivity.statusBarFlags & 0xff00) == 0x100)
					msg+=getString(StringIds.atstatus);
				else
					msg+=getString(StringIds.everypage);
				if (isFinishing()) return;
				createAlertBuilder().setTitle(StringIds.statusbar).setMessage(AppUtils.styleDescription(msg, AppUtils.getAccentColor()))
					.setPositiveButton(StringIds.noline, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the second byte is replaced, so the status option in the low byte
						// and the page and colour bytes survive.
						MainActivity.statusBarFlags = MainActivity.statusBarFlags & ~0xff00 | 0x1100;
						MainActivity.saveSettings(PrefActivity.this);
						if (oldPos==0) {
							if (ImageRecycleViewActivity.instance!=null)
								ImageRecycleViewActivity.pendingRefresh = true;
							if (ImageRecycleViewHorizontal.instance!=null)
								ImageRecycleViewHorizontal.instance.stopped = true;
							if (TextRecycleViewActivity.instance!=null)
								TextRecycleViewActivity.instance.finishingForReopen=true;
						}
						showTextColorDialog();
					}
				}).setNeutralButton(StringIds.atstatus, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.statusBarFlags = MainActivity.statusBarFlags & ~0xff00 | 0x100;
						MainActivity.saveSettings(PrefActivity.this);
						if (oldPos==0) {
							if (ImageRecycleViewActivity.instance!=null)
								ImageRecycleViewActivity.pendingRefresh = true;
							if (ImageRecycleViewHorizontal.instance!=null)
								ImageRecycleViewHorizontal.instance.stopped = true;
							if (TextRecycleViewActivity.instance!=null)
								TextRecycleViewActivity.instance.finishingForReopen=true;
						}
						showTextColorDialog();
					}
				}).setNegativeButton(StringIds.everypage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the second byte selects every page. Viewers are flagged only
						// when the old position was 0x100.
						MainActivity.statusBarFlags &= ~0xff00;
						MainActivity.saveSettings(PrefActivity.this);
						if (oldPos==0x100) {
							if (ImageRecycleViewActivity.instance!=null)
								ImageRecycleViewActivity.pendingRefresh = true;
							if (ImageRecycleViewHorizontal.instance!=null)
								ImageRecycleViewHorizontal.instance.stopped = true;
							if (TextRecycleViewActivity.instance!=null)
								TextRecycleViewActivity.instance.finishingForReopen=true;
						}
						showTextColorDialog();
					}
				}).show();
			} else if ((MainActivity.aniMode2 & 255) != 1&&(MainActivity.aniMode2 & 255) != 2&&(MainActivity.askFlags & 0x100000)==0) {
				showTextColorDialog();
			} else {
				String msg=getString(StringIds.statusopt)+"\n\n"+getString(StringIds.currentvalue);
				if ((MainActivity.statusBarFlags & 0xff00) == 0x1100)
					msg+=getString(StringIds.noline);
				else if ((MainActivity.statusBarFlags & 0xff00) == 0x100)
					msg+=getString(StringIds.atstatus);
				else
					msg+=getString(StringIds.everypage);
				if (isFinishing()) return;
				createAlertBuilder().setTitle(StringIds.statusbar).setMessage(AppUtils.styleDescription(msg, AppUtils.getAccentColor()))
					.setPositiveButton(StringIds.atstatus, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.statusBarFlags = MainActivity.statusBarFlags & ~0xff00 | 0x100;
						MainActivity.saveSettings(PrefActivity.this);
						if (oldPos==0) {
							if (ImageRecycleViewHorizontal.instance!=null)
								ImageRecycleViewHorizontal.instance.stopped = true;
						}
						showTextColorDialog();
					}
				}).setNegativeButton(StringIds.everypage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.statusBarFlags &= ~0xff00;
						MainActivity.saveSettings(PrefActivity.this);
						if (oldPos==0x100) {
							if (ImageRecycleViewActivity.instance!=null)
								ImageRecycleViewActivity.pendingRefresh = true;
							if (ImageRecycleViewHorizontal.instance!=null)
								ImageRecycleViewHorizontal.instance.stopped = true;
						}
						showTextColorDialog();
					}
				}).show();
			}
		}
	}

	/**
	 * The top byte of statusBarFlags decides the colour: 0x01 means use the text colour, and any
	 * other value is shown as automatic. Both buttons save and then tell every open viewer to
	 * reapply its colours, whatever className holds.
	 */
	private void showTextColorDialog() {
		String msg=getString(StringIds.statusopt)+"\n\n"+getString(StringIds.currentvalue);
		if ((MainActivity.statusBarFlags&0xff000000)==0x01000000)
			msg+=getString(StringIds.usetextcolor);
		else
			msg+=getString(StringIds.auto2);
		if (isFinishing()) return;
		createAlertBuilder().setTitle(StringIds.statusbar).setMessage(AppUtils.styleDescription(msg, AppUtils.getAccentColor()))
			.setNegativeButton(StringIds.auto2, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Masking with 0xffffff clears the top byte and keeps the three lower bytes.
				MainActivity.statusBarFlags &= 0xffffff;
				MainActivity.saveSettings(PrefActivity.this);
				if (TextViewActivity.instance != null)
					TextViewActivity.instance.textView.applyStatusBarColor();
				if (TextRecycleViewActivity.instance != null)
					TextRecycleViewActivity.instance.applyTextColors();
				if (ImageViewActivity.instance != null)
					ImageViewActivity.instance.refreshUiState();
				if (ImageRecycleViewActivity.instance != null)
					ImageRecycleViewActivity.instance.refreshColors();
				if (ImageRecycleViewHorizontal.instance != null)
					ImageRecycleViewHorizontal.instance.refreshPages();
			}
		}).setPositiveButton(StringIds.usetextcolor, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.statusBarFlags = MainActivity.statusBarFlags&0xffffff|0x01000000;
				MainActivity.saveSettings(PrefActivity.this);
				if (TextViewActivity.instance != null)
					TextViewActivity.instance.textView.applyStatusBarColor();
				if (TextRecycleViewActivity.instance != null)
					TextRecycleViewActivity.instance.applyTextColors();
				if (ImageViewActivity.instance != null)
					ImageViewActivity.instance.refreshUiState();
				if (ImageRecycleViewActivity.instance != null)
					ImageRecycleViewActivity.instance.refreshColors();
				if (ImageRecycleViewHorizontal.instance != null)
					ImageRecycleViewHorizontal.instance.refreshPages();
			}
		}).show();
	}

	/**
	 * Maps textPagingFlags to an animation name. The order of the tests is the priority: scroll,
	 * then curl, slide, push, none. Each name has its own tap, drag, arrow and volume bits, as set
	 * in applyPagingSettings. Example: 0x4080 gives "slide". The curl2 test reads
	 * MainActivity.recentFileFlags, not the argument.
	 */
	static String animTypeName(int aniFlags)
	{
		return (aniFlags&0x100000)!=0?"scroll":(aniFlags&0x2000)!=0||(aniFlags&0x10)!=0||(aniFlags&0x20)!=0||(aniFlags&0x40)!=0?((MainActivity.recentFileFlags&0x100)!=0?"curl2":"curl")
			:(aniFlags&0x4000)!=0||(aniFlags&0x80)!=0||(aniFlags&0x100)!=0||(aniFlags&0x200)!=0?"slide":(aniFlags&0x8000)!=0||(aniFlags&0x400)!=0||(aniFlags&0x800)!=0||(aniFlags&0x1000)!=0?"push":"none";
	}

	/**
	 * Turns paging1Mode bits into the list's token string, in a fixed order: volume (8), drag (2),
	 * tap (1). The joined string starts with a bar, which substring(1) removes. For example, 11
	 * gives "volume|drag|tap" and 0 gives "". parseStyleViewerPaging reads these same tokens back.
	 */
	static String buildStyleViewerValue(int styleViewerOpt) {
		StringBuilder buf = new StringBuilder();
		if ((styleViewerOpt & 8) != 0)
			buf.append("|volume");
		if ((styleViewerOpt & 2) != 0)
			buf.append("|drag");
		if ((styleViewerOpt & 1) != 0)
			buf.append("|tap");
		String value = buf.length() > 0 ? buf.substring(1) : "";
		return value;
	}

	/**
	 * Each token is set by any of four bits, one per animation family (none or scroll, curl,
	 * slide, push), matching the bits applyPagingSettings writes. Drag also needs bit 1 or 2 of
	 * dragDirection, unless the scroll bit 0x100000 is set. For example, flags 0x21 with any
	 * direction gives "arrow|tap": 0x20 is the curl arrow bit and 1 is the plain tap bit.
	 */
	static String buildPagingValue(int pagingFlags, int dragDirection) {
		StringBuilder buf = new StringBuilder();
		if ((pagingFlags & 4) != 0||(pagingFlags & 32)!=0||(pagingFlags & 256)!=0||(pagingFlags & 2048)!=0)
			buf.append("|arrow");
		if ((pagingFlags & 8) != 0||(pagingFlags & 64)!=0||(pagingFlags & 512)!=0||(pagingFlags & 4096)!=0)
			buf.append("|volume");
		if ((pagingFlags&0x100000)!=0||((pagingFlags&2) != 0||(pagingFlags & 16)!=0||(pagingFlags & 128)!=0||(pagingFlags & 1024)!=0)&&((dragDirection&2)!=0||(dragDirection&1)!=0))
			buf.append("|drag");
		if ((pagingFlags & 1) != 0||(pagingFlags & 8192) != 0||(pagingFlags & 16384) != 0||(pagingFlags & 32768) != 0)
			buf.append("|tap");
		return buf.length() > 0 ? buf.substring(1) : "";
	}

	/**
	 * Produces the tokens "4", "11", "8" and "2", which parseStyleViewerPagingOrPaging3 maps back
	 * to bits 4, 1, 8 and 2. Token "11" comes from bit 1 only when any of dragDirection bits 1, 2
	 * or 4 is set, and it is also added whenever the aniMode2 low byte is above zero. For example,
	 * flags 5, direction 1 and aniMode2 low byte 0 give "4|11".
	 */
	final String buildPaging3Value(final int pagingFlags, int dragDirection) {
		StringBuilder buf = new StringBuilder();
		if ((pagingFlags & 4) != 0)
			buf.append("|4");
		if ((pagingFlags & 1) != 0&&((dragDirection & 2) != 0 ||(dragDirection & 1) != 0||(dragDirection & 4) != 0))
			buf.append("|11");
		if ((MainActivity.aniMode2&255) > 0)
			buf.append("|11");
		if ((pagingFlags & 8) != 0)
			buf.append("|8");
		if ((pagingFlags & 2) != 0)
			buf.append("|2");
		return buf.length() > 0 ? buf.substring(1) : "";
	}

	/**
	 * Requests the package name plus path from a fixed HTTPS host, with a five-second connect
	 * timeout. A status outside 2xx throws an IOException carrying the code. The result is the
	 * bytes returned by a single read, at most 256, decoded with the platform charset. The
	 * connection is always disconnected in the finally block.
	 */
	static String fetchRemoteConfig(Activity a, String path) throws IOException {
		URL url = new URL("https://config.example/" + a.getApplicationContext().getPackageName()+path);
		HttpsURLConnection urlConnection = ( HttpsURLConnection )url.openConnection();
		try {
			urlConnection.setConnectTimeout(5000);
			if (urlConnection.getResponseCode()/100!=2)
				throw new IOException("reponse code="+urlConnection.getResponseCode());
			InputStream in = ( InputStream )urlConnection.getContent();
			byte[] buffer = new byte[256];
			int bytesRead =in.read(buffer);
			in.close();
			return new String(buffer, 0, bytesRead);
		} finally {
			urlConnection.disconnect();
		}
	}

	/**
	 * Runs when the user accepts an animation change despite the font conflict in
	 * applyPagingSettings. The three masks together clear fontIndex bits 0x10, 0x20 and 0x40. The
	 * text viewer in use is then flagged to reopen before the animation follow-ups run.
	 */
	private void applyAniCallback(
			final String ani,
			final boolean aniScroll,
			final boolean bForcePaging,
			final boolean bPagingDrag,
			final boolean bPagingTap,
			final boolean bPagingVolume,
			DialogInterface dialog,
			int which) {
		MainActivity.fontIndex&=~0x10;
		MainActivity.fontIndex&=~0x30;
		MainActivity.fontIndex&=~0x70;
		if ("TextRecycleViewActivity".equals(className)) {
			if (TextRecycleViewActivity.instance!=null)
				TextRecycleViewActivity.instance.finishingForReopen=true;
		}
		else if (TextViewActivity.instance!=null)
			TextViewActivity.instance.reopening=true;
		applyAnimationMode(ani, aniScroll, bForcePaging, bPagingDrag,
				bPagingTap, bPagingVolume);
	}

	/**
	 * Undoes applyPagingSettings when the conflict dialog is declined. It restores the
	 * recentFileFlags and askFlags captured before the change, saves them, and resets both lists
	 * from the restored flags.
	 */
	private void restoreAniSettings(
			final int oldT,
			final int oldZ,
			DialogInterface dialog,
			int which) {
		MainActivity.recentFileFlags=oldT;
		MainActivity.askFlags=oldZ;
		MainActivity.saveSettings(PrefActivity.this);
		AppUtils.sleepQuietly(100L);
		((ListPreference) PrefActivity.this.findPreference("dorvitra_ani"))
			.setValue(animTypeName(MainActivity.askFlags));
		((ListPreference) PrefActivity.this.findPreference("dorvitra_paging2"))
			.setValue(buildPagingValue(MainActivity.askFlags, MainActivity.leftRightMode));
	}

	/**
	 * The list offers only values 0, 2, 3 and 4. Mode 1 is replaced by 0, with a toast and a save.
	 * Modes map to rows as 0→0, 2→1, 3→2 and 4→3, and any other mode shows row 0. After a choice,
	 * the line position is asked, using the second byte of statusBarFlags.
	 */
	private void showMinSizeDialog(final String name) {
		final String[] values = getResources().getStringArray(ResourceIds.setminsize);
		final int oldPos = MainActivity.imageMinMode;
		int pos;
		if (oldPos==1) {
			Toast.makeText(this, this.getString(StringIds.filterlimit5abbr).replace("{0}", values[MainActivity.imageMinMode]), Toast.LENGTH_SHORT).show();
			MainActivity.imageMinMode=0;
			MainActivity.saveSettings(this);
			pos=0;
		} else if (oldPos==2)
			pos=1;
		else if (oldPos==3)
			pos=2;
		else if (oldPos==4)
			pos=3;
		else
			pos=0;
		if (isFinishing()) return;
		createAlertBuilder().setTitle(name+getString(StringIds.setminsize_title)).setSingleChoiceItems(new String[] { values[0], values[2], values[3], values[4] }, pos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				// Row to mode: 1→2, 2→3, 3→4, and any other row gives 0. This inverts the mapping
				// used for the initial row.
				if (which==1)
					MainActivity.imageMinMode=2;
				else if (which==2)
					MainActivity.imageMinMode=3;
				else if (which==3)
					MainActivity.imageMinMode=4;
				else
					MainActivity.imageMinMode=0;
				MainActivity.saveSettings(PrefActivity.this);
				if (oldPos!=MainActivity.imageMinMode) {
					if ("ImageRecycleViewHorizontal".equals(className)) {
						if (ImageRecycleViewHorizontal.instance != null)
							ImageRecycleViewHorizontal.instance.stopped = true;
					}
				}
				// The position before this question is kept, so the horizontal viewer stops only
				// when the position really changes between 0 and 0x100.
				final int statusPos=MainActivity.statusBarFlags&0xff00;
				String msg=getString(StringIds.ani_desc_limit3)+"\n\n"+getString(StringIds.currentvalue);
				if ((MainActivity.statusBarFlags & 0xff00) == 0x100)
					msg+=getString(StringIds.atstatus);
				else
					msg+=getString(StringIds.everypage);
				if (!isFinishing())
					createAlertBuilder().setTitle(name+getString(StringIds.pageopt))
						.setMessage(AppUtils.styleDescription(msg, AppUtils.getAccentColor()))
					.setPositiveButton(StringIds.atstatus, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.statusBarFlags = MainActivity.statusBarFlags & ~0xff00 | 0x100;
							MainActivity.saveSettings(PrefActivity.this);
							if (statusPos==0) {
								if (ImageRecycleViewHorizontal.instance!=null)
									ImageRecycleViewHorizontal.instance.stopped = true;
							}
						}
					}).setNegativeButton(StringIds.everypage, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.statusBarFlags &= ~0xff00;
							MainActivity.saveSettings(PrefActivity.this);
							if (statusPos==0x100) {
								if (ImageRecycleViewHorizontal.instance!=null)
									ImageRecycleViewHorizontal.instance.stopped = true;
							}
						}
					}).show();
			}
		}).setNegativeButton(StringIds.cnl, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
			} } ).show();
	}

	/**
	 * Forces image min-size mode 1 and saves it before the guide is shown. OK then flags
	 * ImageRecycleViewActivity to refresh. This is the end of the 255-mode chain.
	 */
	private void showMinSizeGuide(final String name) {
		MainActivity.imageMinMode=1;
		MainActivity.saveSettings(PrefActivity.this);
		if (isFinishing()) return;
		createAlertBuilder().setTitle(name + getString(StringIds.guide))
				.setMessage(AppUtils.toStyledText(getString(StringIds.ani_desc_limit4)))
				.setPositiveButton(StringIds.ook, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (ImageRecycleViewActivity.instance!=null)
							ImageRecycleViewActivity.pendingRefresh = true;
					}
				}).show();
	}

	/**
	 * Rows are values 1, 3 and 4, holding modes 1, 3 and 4. Mode 0 or 2 is replaced by 3, with a
	 * toast and a save, and starts on row 1. Mode 3 shows row 1, mode 4 row 2, and mode 1 row 0.
	 * After a choice, a three-way line-position question follows. Each button flags
	 * ImageRecycleViewActivity only when the position actually changes.
	 */
	private void showMinSizeSecondDialog(final String name) {
		final String[] values = getResources().getStringArray(ResourceIds.setminsize);
		final int oldPos = MainActivity.imageMinMode;
		int pos = 0;
		if (oldPos==0||oldPos==2) {
			Toast.makeText(this, this.getString(StringIds.filterlimit2abbr).replace("{0}", values[MainActivity.imageMinMode]), Toast.LENGTH_SHORT).show();
			MainActivity.imageMinMode=3;
			MainActivity.saveSettings(this);
			pos=1;
		} else if (oldPos==3)
			pos=1;
		else if (oldPos==4)
			pos=2;
		if (isFinishing()) return;
		createAlertBuilder().setTitle(name+getString(StringIds.setminsize_title)).setSingleChoiceItems(new String[] { values[1], values[3], values[4] }, pos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				// Row to mode: 1→3, 2→4, and any other row gives 1.
				if (which==1)
					MainActivity.imageMinMode=3;
				else if (which==2)
					MainActivity.imageMinMode=4;
				else
					MainActivity.imageMinMode=1;
				MainActivity.saveSettings(PrefActivity.this);
				if (oldPos!=MainActivity.imageMinMode) {
					if ("ImageRecycleViewActivity".equals(className)) {
						if (ImageRecycleViewActivity.instance != null)
							ImageRecycleViewActivity.pendingRefresh = true;
					}
				}
				final int statusPos=MainActivity.statusBarFlags&0xff00;
				String msg=getString(StringIds.ani_desc_limit)+"\n\n"+getString(StringIds.currentvalue);
				if ((MainActivity.statusBarFlags & 0xff00) == 0x1100)
					msg+=getString(StringIds.noline);
				else if ((MainActivity.statusBarFlags & 0xff00) == 0x100)
					msg+=getString(StringIds.atstatus);
				else
					msg+=getString(StringIds.everypage);
				if (!isFinishing())
					createAlertBuilder().setTitle(name+getString(StringIds.pageopt))
						.setMessage(AppUtils.styleDescription(msg, AppUtils.getAccentColor()))
					.setNeutralButton(StringIds.atstatus, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.statusBarFlags = MainActivity.statusBarFlags & ~0xff00 | 0x100;
							MainActivity.saveSettings(PrefActivity.this);
							if (statusPos!=0x100) {
								if (ImageRecycleViewActivity.instance!=null)
									ImageRecycleViewActivity.pendingRefresh = true;
							}
						}
					}).setNegativeButton(StringIds.everypage, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.statusBarFlags &= ~0xff00;
							MainActivity.saveSettings(PrefActivity.this);
							if (statusPos!=0) {
								if (ImageRecycleViewActivity.instance!=null)
									ImageRecycleViewActivity.pendingRefresh = true;
							}
						}
					}).setPositiveButton(StringIds.noline, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.statusBarFlags = MainActivity.statusBarFlags & ~0xff00 | 0x1100;
							MainActivity.saveSettings(PrefActivity.this);
							if (statusPos!=0x1100) {
								if (ImageRecycleViewActivity.instance!=null)
									ImageRecycleViewActivity.pendingRefresh = true;
							}
						}
					}).show();
			}
		}).setNegativeButton(StringIds.cnl, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
			} } ).show();
	}

	/**
	 * latestVersion is expected as a date, a slash, then a value. For input "D/V", the method
	 * returns "V" only when D equals today's date formatted as yyyyMMdd in the default time zone;
	 * otherwise, or when latestVersion is null, it returns null. The text must contain a slash.
	 */
	private String getTodayValue() {
		if (MainActivity.latestVersion!=null) {
			int off=MainActivity.latestVersion.indexOf('/');
			String ymd=MainActivity.latestVersion.substring(0, off);
			String todayString = MainActivity.latestVersion.substring(off+1);
			if (ymd.equals(new SimpleDateFormat("yyyyMMdd").format(new Date())))
				return todayString;
			else
				return null;
		} else
			return null;
	}

	// While ads are shown, every dialog carries an ad box; the page ad restarts once the last of them is dismissed.
	final AlertDialog.Builder createAlertBuilder() {
		// With ads on, show() is overridden to attach the dismiss listener. The count is raised
		// when the builder is created, not when it is shown.
		if (MainActivity.adMode2 == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this){
				@Override
				public AlertDialog show() {
					AlertDialog dlg=super.show();
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// The pre-decrement restarts the ad only when the count lands exactly
							// on zero, that is, after the last open dialog closes.
							if (--openDialogCount==0)
								startAd();
						}
					});
					return dlg;
				}
			}
			.setView(BrowserUtils.createAdBox(this));
			openDialogCount++;
			return builder;
		}
		return new AlertDialog.Builder(this);
	}

	/**
	 * Continues the paging3 confirmation. type is the image page mode (1, 2 or 255); any other
	 * type returns at once. Each type asks its extra question and then opens its minimum-size
	 * dialog. Regardless of the answer, a toast follows right away when the low or second byte of
	 * invertMode holds filter 5 or 6. For example, invertMode 0x0500 has a low byte of 0 and a
	 * second byte of 5, so filter name 5 is used.
	 */
	final void showFilterLimitToast(final String name, int type) {
		String msg;
		if (type == 1) {
			// When paging3 bits 2 and 8 are both clear, the linear-move question is skipped.
			if ((MainActivity.paging3Mode & 2) == 0 && (MainActivity.paging3Mode & 8) == 0)
				showMinSizeSecondDialog(name);
			else {
				String msg2 = getString(StringIds.linearmove_desc) + "\n\n" + getString(StringIds.currentvalue);
				if ((MainActivity.moveInImage & 0xff00) == 0x100)
					msg2 += getString(StringIds.linearmove);
				else
					msg2 += getString(StringIds.notuseit);
				if (!isFinishing())
					createAlertBuilder().setTitle(name+getString(StringIds.linearmove)).setMessage(AppUtils.styleDescription(msg2, AppUtils.getAccentColor()))
						.setPositiveButton(StringIds.noo, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// moveInImage is not saved here. The choice in the following min-size
							// dialog saves it together with its own value.
							MainActivity.moveInImage&=~0xff00;
							showMinSizeSecondDialog(name);
						}
					}).setNegativeButton(StringIds.linearmove, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.moveInImage|=0x100;
							showMinSizeSecondDialog(name);
						}
					}).show();
			}
			int cur=MainActivity.invertMode;
			int cur0=cur&255;
			int cur1=cur>>8&255;
			if (cur0==5||cur0==6)
				msg=getString(StringIds.filterlimit2abbr).replace("{0}", getString(ColorSetupActivity2.filterNames[cur0]));
			else if (cur1==5||cur1==6)
				msg=getString(StringIds.filterlimit2abbr).replace("{0}", getString(ColorSetupActivity2.filterNames[cur1]));
			else
				return;
		} else if (type == 2) {
			// Mode 2 always asks the linear-move question, without checking paging3 bits.
			String msg2 = getString(StringIds.linearmove_desc) + "\n\n" + getString(StringIds.currentvalue);
			if ((MainActivity.moveInImage & 0xff00) == 0x100)
				msg2 += getString(StringIds.linearmove);
			else
				msg2 += getString(StringIds.notuseit);
			if (!isFinishing())
				createAlertBuilder().setTitle(name + getString(StringIds.linearmove)).setMessage(AppUtils.styleDescription(msg2, AppUtils.getAccentColor()))
						.setPositiveButton(StringIds.noo, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.moveInImage &= ~0xff00;
								showMinSizeDialog(name);
							}
						}).setNegativeButton(StringIds.linearmove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.moveInImage |= 0x100;
						showMinSizeDialog(name);
					}
				}).show();
			int cur = MainActivity.invertMode;
			int cur0 = cur & 255;
			int cur1 = cur >> 8 & 255;
			if (cur0 == 5 || cur0 == 6)
				msg = getString(StringIds.filterlimit5abbr).replace("{0}", getString(ColorSetupActivity2.filterNames[cur0]));
			else if (cur1 == 5 || cur1 == 6)
				msg = getString(StringIds.filterlimit5abbr).replace("{0}", getString(ColorSetupActivity2.filterNames[cur1]));
			else
				return;
		} else {
			// Only type 255 goes on; any other unknown type ends here without a toast.
			if (type != 255)
				return;
			if ((MainActivity.paging3Mode & 2) == 0 && (MainActivity.paging3Mode & 8) == 0)
				showMinSizeGuide(name);
			else {
				// The duplicate setting is the third byte of moveInImage, where 0x10000 means on.
				String msg2 = getString(StringIds.duplicate_desc) + "\n\n" + getString(StringIds.currentvalue);
				if ((MainActivity.moveInImage & 0xff0000) == 0x10000)
					msg2 += getString(StringIds.duplicate);
				else
					msg2 += getString(StringIds.notuseit);
				if (!isFinishing())
					createAlertBuilder().setTitle(name + getString(StringIds.duplicate)).setMessage(AppUtils.styleDescription(msg2, AppUtils.getAccentColor()))
							.setPositiveButton(StringIds.noo, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MainActivity.moveInImage &= ~0xff0000;
									showMinSizeGuide(name);
								}
							}).setNegativeButton(StringIds.duplicate, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.moveInImage |= 0x010000;
							showMinSizeGuide(name);
						}
					}).show();
			}
			int cur = MainActivity.invertMode;
			int cur0 = cur & 255;
			int cur1 = cur >> 8 & 255;
			if (cur0 == 5 || cur0 == 6)
				msg = getString(StringIds.filterlimit6abbr).replace("{0}", getString(ColorSetupActivity2.filterNames[cur0]));
			else if (cur1 == 5 || cur1 == 6)
				msg = getString(StringIds.filterlimit6abbr).replace("{0}", getString(ColorSetupActivity2.filterNames[cur1]));
			else
				return;
		}
		// msg is assigned on every path that reaches this point, because each branch above returns
		// when no filter matches.
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The third byte of statusBarFlags decodes as 0x10000 for at status, 0x20000 for no line, and
	 * anything else for every page. Each button rewrites that byte, saves, and flags
	 * TextRecycleViewActivity to reopen when the value changed. The popup key "dorvitra_ani#last"
	 * opens this dialog, and so does the end of the scroll paging dialog.
	 */
	private void showPageOptionDialog() {
		final int oldPos=MainActivity.statusBarFlags&0xff0000;
		final String msg_limit2=getString(StringIds.ani_desc_limit2)+"\n\n"+getString(StringIds.currentvalue);
		String msg_limit2detail=(MainActivity.statusBarFlags&0xff0000)==0x00010000?getString(StringIds.atstatus):((MainActivity.statusBarFlags&0xff0000)==0x00020000?getString(StringIds.noline):getString(StringIds.everypage));
		if (isFinishing()) return;
		createAlertBuilder()
		.setTitle(StringIds.pageopt).setMessage(AppUtils.styleDescription(msg_limit2+msg_limit2detail, AppUtils.getAccentColor()))
		.setNeutralButton(StringIds.atstatus, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.statusBarFlags&=~0xff0000;
				MainActivity.statusBarFlags|=0x00010000;
				MainActivity.saveSettings(PrefActivity.this);
				if (oldPos!=0x00010000) {
					if (TextRecycleViewActivity.instance!=null)
						TextRecycleViewActivity.instance.finishingForReopen=true;
				}
			}
		}).setPositiveButton(StringIds.noline, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.statusBarFlags&=~0xff0000;
				MainActivity.statusBarFlags|=0x00020000;
				MainActivity.saveSettings(PrefActivity.this);
				if (oldPos!=0x00020000) {
					if (TextRecycleViewActivity.instance!=null)
						TextRecycleViewActivity.instance.finishingForReopen=true;
				}
			}
		}).setNegativeButton(StringIds.everypage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.statusBarFlags&=~0xff0000;
				MainActivity.saveSettings(PrefActivity.this);
				if (oldPos!=0x00000000) {
					if (TextRecycleViewActivity.instance!=null)
						TextRecycleViewActivity.instance.finishingForReopen=true;
				}
			}
		}).show();
	}

	/**
	 * Open viewers first redo their arrow layout. The shown row is the second byte of arrowType,
	 * and a choice rewrites only that byte. Both buttons continue to the volume question when
	 * paging3 bit 8 is set. Nothing is saved here; onDestroy saves it.
	 */
	private void showArrowDirectionDialog() {
		if (TextViewActivity.instance != null)
			TextViewActivity.instance.textView.updateBottomBarMargin(true);
		if (ImageViewActivity.instance != null)
			ImageViewView.layoutButtons(MainActivity.arrowType>>16&0xff, ImageViewActivity.instance.prevButton, ImageViewActivity.instance.nextButton, ImageViewActivity.instance.buttonsLayout, ImageViewActivity.instance);
		String[] items={getString(StringIds.arrownormal),getString(StringIds.arrowreverse)};
		// notDirect keeps every byte except the second. For example, arrowType 0x010100 with row 0
		// becomes 0x010000.
		final int notDirect=MainActivity.arrowType&~0xff00;
		int direct=(MainActivity.arrowType>>8)&255;
		if (isFinishing()) return;
		createAlertBuilder().setTitle(StringIds.arrowdirect).setSingleChoiceItems(items, direct, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
				MainActivity.arrowType=notDirect|which<<8;
				AppUtils.dismissQuietly(dialog);
				if ((MainActivity.paging3Mode&8)!=0)
					showVolumeWayDialog();
		} } ).setNegativeButton(StringIds.cnl, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
			AppUtils.dismissQuietly(dialog);
			if ((MainActivity.paging3Mode&8)!=0)
				showVolumeWayDialog();
		} } ).show();
	}

	/**
	 * leftRightMode 2 shows row 1, and anything else shows row 0. Row 0 stores 1 and row 1 stores
	 * 2. Either button goes on to the volume question when aniVolume is true.
	 */
	private void showDragDirectionDialog(final boolean aniVolume) {
		String[] items={getString(StringIds.drageleftright),getString(StringIds.drageupdown)};
		int i;
		if (MainActivity.leftRightMode==2)
			i=1;
		else
			i=0;
		if (isFinishing()) return;
		createAlertBuilder().setTitle(StringIds.dragdirect).setSingleChoiceItems(items, i, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				if (which==0)
					MainActivity.leftRightMode=1;
				else if (which==1)
					MainActivity.leftRightMode=2;
				if (aniVolume)
					showVolumeWayDialog();
		} } ).setNegativeButton(StringIds.cnl, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
			AppUtils.dismissQuietly(dialog);
			if (aniVolume)
				showVolumeWayDialog();
		} } ).show();
	}

	/**
	 * leftRightMode3 values 1, 4 and 2 map to rows 0, 1 and 2. A choice continues to the
	 * move-in-image question; cancel only closes and ends the chain.
	 */
	private void showDragSideDialog() {
		String[] items={getString(StringIds.drageleftright),getString(StringIds.dragerightleft),getString(StringIds.drageupdown)};
		int i;
		if (MainActivity.leftRightMode3==4)
			i=1;
		else if (MainActivity.leftRightMode3==2)
			i=2;
		else
			i=0;
		if (isFinishing()) return;
		createAlertBuilder().setTitle(StringIds.dragdirect).setSingleChoiceItems(items, i, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
				if (which==0)
					MainActivity.leftRightMode3=1;
				else if (which==1)
					MainActivity.leftRightMode3=4;
				else if (which==2)
					MainActivity.leftRightMode3=2;
				AppUtils.dismissQuietly(dialog);
				showMoveInImageDialog();
		} } ).setNegativeButton(StringIds.cnl, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
			AppUtils.dismissQuietly(dialog);
		} } ).show();
	}

	/**
	 * The low byte of the stored mode is the row index. The chain then continues to the arrow
	 * question, else the volume question, whichever paging bit is on first.
	 */
	private void showMoveInImageDialog() {
		String[] items={getString(StringIds.fastmoveinimage),getString(StringIds.draginimage),getString(StringIds.draginimage2),getString(StringIds.draginimage3)};
		if (isFinishing()) return;
		createAlertBuilder().setTitle(StringIds.moveinimage).setSingleChoiceItems(items, MainActivity.moveInImage&255, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
				MainActivity.moveInImage=MainActivity.moveInImage&~255|which;
				AppUtils.dismissQuietly(dialog);
				if ((MainActivity.paging3Mode&4)!=0)
					showArrowDirectionDialog();
				else if ((MainActivity.paging3Mode&8)!=0)
					showVolumeWayDialog();
		} } ).setNegativeButton(StringIds.cnl, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
			AppUtils.dismissQuietly(dialog);
			if ((MainActivity.paging3Mode&4)!=0)
				showArrowDirectionDialog();
			else if ((MainActivity.paging3Mode&8)!=0)
				showVolumeWayDialog();
		} } ).show();
	}

	/**
	 * The stored type is the second byte of menuButton. Rows 1 and 2 are swapped between the
	 * stored value and the list, so stored 1 shows as row 2, and choosing row 2 stores 1. Stored
	 * types 0 and 2 also ask for the position in the third byte. Every path, cancel included, ends
	 * at the close-view question.
	 */
	private void showMenuTypeDialog() {
		if (isFinishing()) return;
		int cur=(MainActivity.menuButton>>8)&255;
		if (cur==1)
			cur=2;
		else if(cur==2)
			cur=1;
		createAlertBuilder().setTitle(StringIds.menutype).setSingleChoiceItems(ResourceIds.menutype, cur, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				if (which==1)
					which=2;
				else if(which==2)
					which=1;
				// which holds the stored type here, after the swap above.
				MainActivity.menuButton=MainActivity.menuButton&~0xff00|which<<8;
				MainActivity.saveSettings(PrefActivity.this);
				if (which==0||which==2) {
					createAlertBuilder().setTitle(StringIds.menupos).setSingleChoiceItems(ResourceIds.menupos, (MainActivity.menuButton>>16)&255, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.dismissQuietly(dialog);
							MainActivity.menuButton=MainActivity.menuButton&~0xff0000|which<<16;
							MainActivity.saveSettings(PrefActivity.this);
							showCloseViewDialog();
						}
					}).setNegativeButton(StringIds.cnl, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.dismissQuietly(dialog);
							showCloseViewDialog();
						}
					}).show();
				} else {
					showCloseViewDialog();
				}
			} }).setNegativeButton(StringIds.cnl, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.dismissQuietly(dialog);
					showCloseViewDialog();
				} }).show();
	}

	/**
	 * Bit 0x40000000 of actionFlags (one side) is tested before 0x01000000 (reverse), so one side
	 * wins when both are set. Row 2 sets one side and clears reverse, row 1 does the opposite, and
	 * row 0 clears both. The sensitivity question follows, with 0x2000 meaning no sensitivity;
	 * that answer is not saved here.
	 */
	final void showVolumeWayDialog() {
		String[] items={getString(StringIds.volupdown),getString(StringIds.voldownup),getString(StringIds.oneside)};
		if (isFinishing()) return;
		int i;
		if ((MainActivity.actionFlags&0x40000000)!=0)
			i=2;
		else if ((MainActivity.actionFlags&0x01000000)!=0)
			i=1;
		else
			i=0;
		createAlertBuilder().setTitle(StringIds.volway).setSingleChoiceItems(items, i, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
			if (which==2)
				MainActivity.actionFlags=MainActivity.actionFlags&~0x01000000|0x40000000;
			else if (which==1)
				MainActivity.actionFlags=MainActivity.actionFlags&~0x40000000|0x01000000;
			else
				MainActivity.actionFlags&=~0x01000000&~0x40000000;
			AppUtils.dismissQuietly(dialog);
			MainActivity.saveSettings(PrefActivity.this);
			if (!isFinishing()) {
				String msg=getString(StringIds.volumesense_desc)+"\n\n"+getString(StringIds.currentvalue);
				if ((MainActivity.actionFlags&0x2000)!=0)
					msg+=getString(StringIds.nosensitivity);
				else
					msg+=getString(StringIds.sensitivity);
				createAlertBuilder().setTitle(StringIds.volumesense).setMessage(AppUtils.styleDescription(msg, AppUtils.getAccentColor()))
				.setNeutralButton(StringIds.sensitivity, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.actionFlags&=~0x2000;
						}
					}).setPositiveButton(StringIds.nosensitivity, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.actionFlags|=0x2000;
					}
				}).show();
			}
		} } ).setNegativeButton(StringIds.cnl, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
			AppUtils.dismissQuietly(dialog);
			if (!isFinishing()) {
				// After cancel, the sensitivity dialog appears without the current-value line.
				createAlertBuilder().setTitle(StringIds.volumesense).setMessage(StringIds.volumesense_desc)
				.setNeutralButton(StringIds.sensitivity, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.actionFlags&=~0x2000;
						}
					}).setPositiveButton(StringIds.nosensitivity, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.actionFlags|=0x2000;
					}
				}).show();
			}
		} } ).show();
	}

	/**
	 * paging1Mode is rebuilt from scratch: tap gives 1, drag 2 and volume 8, and unknown tokens
	 * are ignored. Drag is required. Without it, the old value comes back and a warning offers to
	 * reopen the list showing that old value. When volume is chosen, the volume-direction question
	 * follows.
	 */
	private void parseStyleViewerPaging(String newZ) {
		final int oldZ=MainActivity.paging1Mode;
		MainActivity.paging1Mode=0;
		String[] items=newZ.split("\\|");
		for (String value: items) {
			if ("tap".equals(value)) {
				MainActivity.paging1Mode|=1;
			} else if ("drag".equals(value)) {
				MainActivity.paging1Mode|=2;
			} else if ("volume".equals(value)) {
				MainActivity.paging1Mode|=8;
			}
		}
		if (isFinishing()) return;
		if ((MainActivity.paging1Mode&2)==0) {
			MainActivity.paging1Mode=oldZ;
			createAlertBuilder().setTitle(StringIds.warning).setMessage(StringIds.notexcludedrag4)
			.setPositiveButton(StringIds.reconf, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MultiSelectListPreference list2=(MultiSelectListPreference)findPreference("dorvitra_styleviewer_paging");
					list2.setValue(PrefActivity.buildStyleViewerValue(MainActivity.paging1Mode));
					list2.openDialog();
				}
			}).show();
		} else if ((MainActivity.paging1Mode&8)!=0) {
			showVolumeWayDialog();
		}
	}

	/**
	 * Rebuilds askFlags from the paging tokens and the animation name. For none or scroll, curl or
	 * curl2, slide and push, the bits are: tap 1/0x2000/0x4000/0x8000, drag 2/0x10/0x80/0x400,
	 * arrow 4/0x20/0x100/0x800, volume 8/0x40/0x200/0x1000. For example, "slide" with "drag|tap"
	 * gives 0x4080, which animTypeName reads back as slide.
	 */
	private void applyPagingSettings(
			final String newZ,
			final String ani,
			final boolean bForcePaging) {
		// Old askFlags and recentFileFlags are captured so that restoreAniSettings can undo this
		// call. aniScroll records whether scroll was on before.
		final int oldZ=MainActivity.askFlags;
		final boolean aniScroll=(oldZ&0x100000)!=0;
		final int oldT=MainActivity.recentFileFlags;
		// This is an assignment, not an OR: every askFlags bit that is not rebuilt below is
		// cleared, 0x200000 included.
		if ("scroll".equals(ani))
			MainActivity.askFlags=0x100000;
		else
			MainActivity.askFlags=0;
		// The curl2 marker is cleared and set again only when some token is used with curl2.
		MainActivity.recentFileFlags&=~0x100;
		String[] items=newZ.split("\\|");
		boolean bPagingDrag=false, bPagingTap=false, bPagingVolume=false;
		for (String value: items) {
			if ("tap".equals(value)) {
				if ("curl".equals(ani))
					MainActivity.askFlags|=0x2000;
				else if ("curl2".equals(ani)) {
					MainActivity.askFlags|=0x2000;
					MainActivity.recentFileFlags|=0x100;
					MainActivity.curlFlags|=2;
				}
				else if ("slide".equals(ani))
					MainActivity.askFlags|=0x4000;
				else if ("push".equals(ani))
					MainActivity.askFlags|=0x8000;
				else
					MainActivity.askFlags|=1;
				bPagingTap=true;
			} else if ("drag".equals(value)) {
				if ("curl".equals(ani))
					MainActivity.askFlags|=0x10;
				else if ("curl2".equals(ani)) {
					MainActivity.askFlags|=0x10;
					MainActivity.recentFileFlags|=0x100;
					MainActivity.curlFlags|=2;
				}
				else if ("slide".equals(ani))
					MainActivity.askFlags|=0x80;
				else if ("push".equals(ani))
					MainActivity.askFlags|=0x400;
				else
					MainActivity.askFlags|=2;
				bPagingDrag=true;
			} else if ("arrow".equals(value)) {
				if ("curl".equals(ani))
					MainActivity.askFlags|=0x20;
				else if ("curl2".equals(ani)) {
					MainActivity.askFlags|=0x20;
					MainActivity.recentFileFlags|=0x100;
					MainActivity.curlFlags|=2;
				}
				else if ("slide".equals(ani))
					MainActivity.askFlags|=0x100;
				else if ("push".equals(ani))
					MainActivity.askFlags|=0x800;
				else
					MainActivity.askFlags|=4;
				if (TextViewActivity.instance != null)
					TextViewActivity.instance.textView.updateBottomBarMargin(true);
				if (ImageViewActivity.instance != null)
					ImageViewView.layoutButtons(MainActivity.arrowType>>16&0xff, ImageViewActivity.instance.prevButton, ImageViewActivity.instance.nextButton, ImageViewActivity.instance.buttonsLayout, ImageViewActivity.instance);
				// With scroll on, choosing arrows also brings up a warning.
				if ((MainActivity.askFlags&0x100000)!=0)
					createAlertBuilder().setTitle(StringIds.warning).setMessage(getString(StringIds.arrowwarn))
						.setPositiveButton(StringIds.ook, null).show();
			} else if ("volume".equals(value)) {
				if ("curl".equals(ani))
					MainActivity.askFlags|=0x40;
				else if ("curl2".equals(ani)) {
					MainActivity.askFlags|=0x40;
					MainActivity.recentFileFlags|=0x100;
					MainActivity.curlFlags|=2;
				}
				else if ("slide".equals(ani))
					MainActivity.askFlags|=0x200;
				else if ("push".equals(ani))
					MainActivity.askFlags|=0x1000;
				else
					MainActivity.askFlags|=8;
				bPagingVolume=true;
			}
		}
		// An open text viewer with fontIndex bits 0x10, 0x20 or 0x40 must confirm first. One
		// button clears those bits and continues, and the other restores the old flags.
		if (TextViewActivity.instance != null) {
			if ((MainActivity.fontIndex & 0x10) != 0
					|| (MainActivity.fontIndex & 0x20) != 0
					|| (MainActivity.fontIndex & 0x40) != 0) {
				final boolean finalBPagingDrag=bPagingDrag;
				final boolean finalBPagingTap=bPagingTap;
				final boolean finalBPagingVolume=bPagingVolume;
				createAlertBuilder().setTitle(StringIds.ani).setMessage(StringIds.imagebg_desc2)
						.setNegativeButton(StringIds.imagebg_desc3,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								applyAniCallback(ani, aniScroll, bForcePaging, finalBPagingDrag, finalBPagingTap, finalBPagingVolume, dialog, which);
							}
						})
						.setPositiveButton(StringIds.cancelsetup,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									restoreAniSettings(oldT, oldZ, dialog, which);
								}
						}).show();
				// The rest now runs from the dialog buttons, so this call stops here.
				return;
			}
		}
		applyAnimationMode(ani, aniScroll, bForcePaging, bPagingDrag,
				bPagingTap, bPagingVolume);
	}

	/**
	 * Alignment 2 (the second byte of textLayoutFlags) cannot be combined with scrolling. In that
	 * case the scroll value is not stored, and OK clears the scroll byte, saves, and resets the
	 * given list to "0". Otherwise the scroll byte is set, and the up-down drag bit 2 of
	 * leftRightMode is cleared, with a toast and a refresh of the paging list.
	 */
	private void setTextScrollMode(final Preference prefRef, final int scrollOpt) {
		int align = (MainActivity.textLayoutFlags>>8)&255;
		if (align == 2) {
			if (isFinishing()) return;
			createAlertBuilder()
					.setTitle(StringIds.scroll)
					.setMessage(StringIds.textalign_limit)
					.setPositiveButton(StringIds.ook, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.textLayoutFlags&=~255;
							MainActivity.saveSettings(PrefActivity.this);
							if (prefRef != null)
								((ListPreference) prefRef).setValue("0");
						}
					})
					.show();
		} else {
			MainActivity.textLayoutFlags = MainActivity.textLayoutFlags&~0xff | scrollOpt;
			if ((MainActivity.leftRightMode&2)!=0) {
				MainActivity.leftRightMode&=~2;
				((ListPreference) PrefActivity.this.findPreference("dorvitra_paging2")).setValue(buildPagingValue(MainActivity.askFlags, MainActivity.leftRightMode));
				Toast.makeText(PrefActivity.this, StringIds.offupdown, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * If scroll mode switched on or off, the text viewer in use is flagged to reopen. bForcePaging
	 * is true after a paging change and leads to the paging follow-ups. It is false after an
	 * animation change and leads to the speed question, asked only for curl2, and then the sound
	 * question.
	 */
	private void applyAnimationMode(
			final String ani,
			final boolean aniScroll,
			final boolean bForcePaging,
			final boolean bPagingDrag,
			final boolean bPagingTap,
			final boolean bPagingVolume) {
		if (((MainActivity.askFlags&0x100000)!=0)!=aniScroll) {
			if ("TextRecycleViewActivity".equals(className)) {
				if (TextRecycleViewActivity.instance != null)
					TextRecycleViewActivity.instance.finishingForReopen = true;
			}
			else if (TextViewActivity.instance!=null)
				TextViewActivity.instance.reopening=true;
		}
		if (bForcePaging) {
			if ((MainActivity.askFlags&0x100000)!=0) {
				AlertDialog.Builder builder;
				// In scroll mode drag is required. Without it, a warning offers to reopen the
				// paging list.
				if (!isFinishing() && !bPagingDrag) {
					builder=createAlertBuilder().setTitle(StringIds.warning).setMessage(StringIds.notexcludedrag2)
					.setPositiveButton(StringIds.reconf, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MultiSelectListPreference list=(MultiSelectListPreference)PrefActivity.this.findPreference("dorvitra_paging2");
							list.setValue(PrefActivity.buildPagingValue(MainActivity.askFlags, MainActivity.leftRightMode));
							list.openDialog();
						}
					});
				} else if (bPagingTap) {
					if (isFinishing()) return;
					builder=createAlertBuilder().setTitle(StringIds.tabsetup).setMessage(StringIds.ani_paging_tap_guide)
					.setPositiveButton(StringIds.ook, new DragGuideListener(this, bPagingDrag, bPagingVolume));
				} else {
					if (!bPagingDrag) {
						if (bPagingVolume)
							showVolumeWayDialog();
						return;
					}
					if (isFinishing()) return;
					builder=createAlertBuilder().setTitle(StringIds.dragdirect).setMessage(StringIds.ani_paging_drag_guide)
					.setPositiveButton(StringIds.ook, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.dismissQuietly(dialog);
							if (bPagingVolume)
								showVolumeWayDialog();
						}
					});
				}
				builder.show();
			} else if (bPagingTap) {
				String[] items={getString(StringIds.bothside),getString(StringIds.bothside5),getString(StringIds.bothside2),
							getString(StringIds.bothside4),getString(StringIds.oneside)};
				int pos;
				if (MainActivity.oneWayMode == 1)
					pos=4;
				else if (MainActivity.oneWayMode == 4)
					pos=3;
				else if (MainActivity.oneWayMode == 2)
					pos=2;
				else if (MainActivity.oneWayMode == 3)
					pos=1;
				else
					pos=0;
				if (isFinishing()) return;
				createAlertBuilder().setTitle(StringIds.tabsetup).setSingleChoiceItems(items, pos,
						new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
							if (which==4)
								MainActivity.oneWayMode=1;
							else if (which==1)
								MainActivity.oneWayMode=3;
							else if (which==2)
								MainActivity.oneWayMode=2;
							else if (which==3)
								MainActivity.oneWayMode=4;
							else
								MainActivity.oneWayMode=0;
							AppUtils.dismissQuietly(dialog);
							if (bPagingDrag)
								showDragDirectionDialog(bPagingVolume);
							else if (bPagingVolume)
								showVolumeWayDialog();
						} } ).setNegativeButton(StringIds.cnl, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
							AppUtils.dismissQuietly(dialog);
							if (bPagingDrag)
								showDragDirectionDialog(bPagingVolume);
							else if (bPagingVolume)
								showVolumeWayDialog(); } } ).show();
			} else if (bPagingDrag)
				showDragDirectionDialog(bPagingVolume);
			else if (bPagingVolume)
				showVolumeWayDialog();
		} else {
			// Bit 0x100 of recentFileFlags marks curl2. Without it the speed question is skipped.
			if ((MainActivity.recentFileFlags&0x100)==0) {
				if (TextViewActivity.instance != null&&
					TextViewActivity.instance.textView != null)
					TextViewActivity.instance.textView.updateTextSize();
				showAniSoundDialog(ani);
				return;
			}
			if (isFinishing()) {
				if (TextViewActivity.instance != null&&
					TextViewActivity.instance.textView != null)
					TextViewActivity.instance.textView.updateFontSizeByMode();
				return;
			}
			// Speed rows: bit 0x200 gives row 1, bit 0x400 gives row 2, and neither gives row 0.
			int w=MainActivity.recentFileFlags;
			int pos;
			if ((w&0x200)!=0)
				pos=1;
			else if ((w&0x400)!=0)
				pos=2;
			else
				pos=0;
			createAlertBuilder().setTitle(StringIds.speed2).setSingleChoiceItems(ResourceIds.anispeed, pos, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				// Mask 0x600 covers both speed bits, so row 0 clears 0x200 and 0x400.
				if (which==0)
					MainActivity.recentFileFlags=MainActivity.recentFileFlags&~0x200&~0x600;
				else if (which==1)
					MainActivity.recentFileFlags=(MainActivity.recentFileFlags|0x200)&~0x400;
				else if (which==2)
					MainActivity.recentFileFlags=(MainActivity.recentFileFlags&~0x200)|0x400;
				MainActivity.saveSettings(PrefActivity.this);
				if (TextViewActivity.instance != null&&
					TextViewActivity.instance.textView != null)
					TextViewActivity.instance.textView.updateFontSizeByMode();
				showAniSoundDialog(ani);
				} } ).setNegativeButton(StringIds.cnl, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
					AppUtils.dismissQuietly(dialog); } } ).show();
		}
	}

	/**
	 * paging3Mode is rebuilt from tokens: "2"→2, "4"→4, "8"→8, and "11" or "12"→1. When the image
	 * page mode is above zero, drag (bit 1) is required and only guide dialogs follow. Otherwise
	 * the chain runs through tap side, drag side, move-in-image, arrow direction and volume,
	 * starting with the first enabled bit.
	 */
	private void parseStyleViewerPagingOrPaging3(String newA) {
		MainActivity.paging3Mode=0;
		String[] items=newA.split("\\|");
		for (String value: items) {
			if ("2".equals(value)) {
				MainActivity.paging3Mode|=2;
				// Choosing tap also clears fsType bit 0x800000, with a toast.
				if ((MainActivity.fsType&0x800000)!=0) {
					MainActivity.fsType&=~0x800000;
					Toast.makeText(this, StringIds.doubletap2, Toast.LENGTH_SHORT).show();
				}
			} else if ("4".equals(value))
				MainActivity.paging3Mode|=4;
			else if ("8".equals(value))
				MainActivity.paging3Mode|=8;
			else if ("11".equals(value)||"12".equals(value))
				MainActivity.paging3Mode|=1;
		}
		if ((MainActivity.aniMode2&0xff)>0) {
			AlertDialog.Builder builder;
			if (!isFinishing()&&(MainActivity.paging3Mode&1)==0) {
				builder=createAlertBuilder().setTitle(StringIds.warning).setMessage(StringIds.notexcludedrag3)
				.setPositiveButton(StringIds.reconf, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MultiSelectListPreference list3=(MultiSelectListPreference)findPreference("dorvitra_paging3");
						list3.setValue(buildPaging3Value(MainActivity.paging3Mode, MainActivity.leftRightMode3));
						list3.openDialog();
					}
				});
			} else if ((MainActivity.paging3Mode&2)!=0) {
				String tapGuide;
				String dragGuide;
				int mode=MainActivity.aniMode2&0xff;
				if (mode==2) {
					// The cast keeps the low 8 bits as a signed byte; value 2 is unchanged by it.
					// In mode 2, a reading direction of 2 fills the guide with right-to-left
					// wording and next before previous.
					if ((byte)MainActivity.readingDirection==2) {
						tapGuide=getString(StringIds.ani_paging_tap_guide3).replace("{0}", getString(StringIds.right_left))
								.replace("{1}", getString(StringIds.nextpage)).replace("{2}", getString(StringIds.prevpage));
						dragGuide=getString(StringIds.ani_paging_drag_guide3).replace("{0}", getString(StringIds.right_left))
								.replace("{1}", getString(StringIds.nextpage)).replace("{2}", getString(StringIds.prevpage));
					} else {
						tapGuide=getString(StringIds.ani_paging_tap_guide3).replace("{0}", getString(StringIds.left_right))
								.replace("{1}", getString(StringIds.prevpage)).replace("{2}", getString(StringIds.nextpage));
						dragGuide=getString(StringIds.ani_paging_drag_guide3).replace("{0}", getString(StringIds.left_right))
								.replace("{1}", getString(StringIds.prevpage)).replace("{2}", getString(StringIds.nextpage));
					}
				} else if (mode==255) {
					tapGuide=getString(StringIds.ani_paging_tap_guide2);
					dragGuide=getString(StringIds.ani_paging_drag_guide2);
				} else {
					tapGuide=getString(StringIds.ani_paging_tap_guide);
					dragGuide=getString(StringIds.ani_paging_drag_guide);
				}
				if (isFinishing()) return;
				final String dragMsg=dragGuide;
				builder=createAlertBuilder().setTitle(StringIds.tabsetup).setMessage(tapGuide)
				.setPositiveButton(StringIds.ook, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						if ((MainActivity.paging3Mode&1)!=0) {
							createAlertBuilder().setTitle(StringIds.dragdirect).setMessage(dragMsg)
							.setPositiveButton(StringIds.ook, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if ((MainActivity.paging3Mode&8)!=0)
										showVolumeWayDialog();
								}
							}).show();
						}
					}
				});
			} else {
				// With neither tap nor drag set, only the volume question can follow.
				if ((MainActivity.paging3Mode&1)==0) {
					if ((MainActivity.paging3Mode&8)!=0)
						showVolumeWayDialog();
					return;
				}
				if (isFinishing()) return;
				builder=createAlertBuilder().setTitle(StringIds.dragdirect).setMessage(StringIds.ani_paging_drag_guide)
				.setPositiveButton(StringIds.ook, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						if ((MainActivity.paging3Mode&8)!=0)
							showVolumeWayDialog();
					}
				});
			}
			builder.show();
			return;
		}
		if ((MainActivity.paging3Mode&2)!=0) {
			String[] options={getString(StringIds.bothside),getString(StringIds.bothside3),getString(StringIds.bothside2),
					getString(StringIds.bothside4),getString(StringIds.oneside)};
			int pos;
			// oneWayMode3 uses the same row mapping as oneWayMode in applyAnimationMode.
			if (MainActivity.oneWayMode3 == 1)
				pos=4;
			else if (MainActivity.oneWayMode3 == 4)
				pos=3;
			else if (MainActivity.oneWayMode3 == 2)
				pos=2;
			else if (MainActivity.oneWayMode3 == 3)
				pos=1;
			else
				pos=0;
			if (isFinishing()) return;
			createAlertBuilder().setTitle(StringIds.tabsetup).setSingleChoiceItems(options, pos, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which==1)
						MainActivity.oneWayMode3=3;
					else if (which==2)
						MainActivity.oneWayMode3=2;
					else if (which==3)
						MainActivity.oneWayMode3=4;
					else if (which==4)
						MainActivity.oneWayMode3=1;
					else
						MainActivity.oneWayMode3=0;
					AppUtils.dismissQuietly(dialog);
					if ((MainActivity.paging3Mode&1)!=0)
						showDragSideDialog();
					else if ((MainActivity.paging3Mode&4)!=0)
						showArrowDirectionDialog();
					else if ((MainActivity.paging3Mode&8)!=0)
						showVolumeWayDialog();
				}
			}).setNegativeButton(StringIds.cnl, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.dismissQuietly(dialog);
					if ((MainActivity.paging3Mode&1)!=0)
						showDragSideDialog();
					else if ((MainActivity.paging3Mode&4)!=0)
						showArrowDirectionDialog();
					else if ((MainActivity.paging3Mode&8)!=0)
						showVolumeWayDialog();
				}
			}).show();
		} else if ((MainActivity.paging3Mode&1)!=0)
			showDragSideDialog();
		else if ((MainActivity.paging3Mode&4)!=0)
			showArrowDirectionDialog();
		else if ((MainActivity.paging3Mode&8)!=0)
			showVolumeWayDialog();
	}

	/**
	 * The shown row is the low byte of textLayoutFlags. Rows above 0 go through setTextScrollMode,
	 * so the alignment limit still applies. Row 0 clears the byte and saves.
	 */
	private void showScrollOldDialog() {
		if (isFinishing()) return;
		createAlertBuilder().setTitle(StringIds.scroll_old)
		.setSingleChoiceItems(getResources().getStringArray(ResourceIds.textscroll), MainActivity.textLayoutFlags & 0xff,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				if (which > 0)
					setTextScrollMode(null, which);
				else {
					MainActivity.textLayoutFlags &= ~0xff;
					MainActivity.saveSettings(PrefActivity.this);
				}
			}
		}).setNegativeButton(StringIds.cnl, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
			}
		}).show();
	}

	/**
	 * The checkbox array l holds tap (from bit 2), drag (always checked) and volume (from bit 8),
	 * labelled with entries 0, 1 and 3 of the paging3 array. l is shared with
	 * PagingConfirmListener, which reads the final ticks on OK. The info button opens a guide page
	 * in the browser.
	 */
	final void applyPaging3(final String title, final int type) {
		// Bit 1 is set before the dialog appears, so it stays set even if the dialog closes
		// without OK.
		MainActivity.paging3Mode|=1;
		final boolean l[] = { (MainActivity.paging3Mode&2)!=0, true, (MainActivity.paging3Mode&8)!=0 };
		final String[] options = this.getResources().getStringArray(ResourceIds.paging3);
		if (isFinishing()) return;
		createAlertBuilder().setTitle(title + getString(StringIds.paging))
			.setMultiChoiceItems(new String[] {
					options[0], options[1], options[3] }, l, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							l[which] = isChecked;
						}
					}).setNeutralButton(StringIds.info,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.dismissQuietly(dialog);
					BrowserUtils.openUrl(PrefActivity.this, "https://blog.example/guide/221270961697");
				}
			}).setPositiveButton(StringIds.ook, new PagingConfirmListener(this, l, title, type)).show();
	}

	private void openFileOptions() {
		Intent intent=new Intent(this, FileOptActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/**
	 * The image and text option screens receive className; the file option screen does not.
	 */
	private void openImageOptions() {
		Intent intent=new Intent(this, ImageOptActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("class", className);
		startActivity(intent);
	}

	/**
	 * Forces askFlags bit 2 (drag) before showing checkboxes for tap (bit 1), drag and volume (bit
	 * 8). OK with drag unticked brings up a warning that reopens this dialog. Otherwise the bits
	 * are written, the paging list is refreshed, and the page-option question follows.
	 */
	private void showScrollPagingDialog() {
		MainActivity.askFlags|=2;
		if (isFinishing()) return;
		final String[] options = this.getResources().getStringArray(ResourceIds.paging2);
		final boolean choiceList[] =
			{(MainActivity.askFlags & 1)!=0,true,(MainActivity.askFlags & 8)!=0};
		createAlertBuilder().setTitle(StringIds.paging)
		.setMultiChoiceItems(new String[] { options[0], options[1], options[3] }, choiceList, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				choiceList[which]=isChecked;
			}
		})
		.setNeutralButton(StringIds.info,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				BrowserUtils.openUrl(PrefActivity.this, "https://blog.example/guide/221270961697");
			}
		})
		.setPositiveButton(StringIds.ook, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				if (!choiceList[1]) {
					if (isFinishing()) return;
					createAlertBuilder().setTitle(StringIds.warning)
					.setMessage(StringIds.notexcludedrag2)
					.setPositiveButton(StringIds.reconf, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showScrollPagingDialog();
						}
					}).show();
					return;
				}
				// For example, tap unticked and volume unticked take the last branch, where ~9
				// clears bits 1 and 8 at once.
				if (choiceList[0]) {
					MainActivity.askFlags|=1;
					if (choiceList[2])
						MainActivity.askFlags|=8;
					else
						MainActivity.askFlags&=~8;
				} else {
					MainActivity.askFlags&=~1;
					if (choiceList[2])
						MainActivity.askFlags|=8;
					else
						MainActivity.askFlags&=~9;
				}
				ListPreference list2=(ListPreference)findPreference("dorvitra_paging2");
				list2.setValue(buildPagingValue(MainActivity.askFlags, MainActivity.leftRightMode));
				showPageOptionDialog();
			}
		}).show();
	}

	private void openTextOptions() {
		Intent intent=new Intent(this, TextOptActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("class", className);
		startActivity(intent);
	}

	/**
	 * The sound setup is initialised before the question and again after each answer. Animated
	 * types ask about page sound and then the old-style scroll question. Scroll goes to the scroll
	 * paging dialog, and any other value goes straight to the old-style scroll question. aniSound
	 * is not saved here.
	 */
	private void showAniSoundDialog(final String ani) {
		ReaderView.initSound(this);
		if ("curl".equals(ani)||"curl2".equals(ani)||"slide".equals(ani)||"push".equals(ani)) {
			String msg=getString(StringIds.anisound_desc)+"\n\n"+getString(StringIds.currentvalue);
			if (MainActivity.aniSound)
				msg+=getString(StringIds.using2);
			else
				msg+=getString(StringIds.notuseit);
			if (isFinishing()) return;
			createAlertBuilder().setTitle(StringIds.anisound).setMessage(AppUtils.styleDescription(msg, AppUtils.getAccentColor()))
				.setNeutralButton(StringIds.ook, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.aniSound=true;
					ReaderView.initSound(PrefActivity.this);
					showScrollOldDialog();
				}
			}).setPositiveButton(StringIds.noo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.aniSound=false;
					ReaderView.initSound(PrefActivity.this);
					showScrollOldDialog();
				}
			}).show();
		} else if ("scroll".equals(ani))
			showScrollPagingDialog();
		else
			showScrollOldDialog();
	}

	/**
	 * When compareVersions ranks the installed version below today's value, the summary turns red,
	 * and a click sets forceUpdate, saves, and opens the app store. Otherwise the summary says the
	 * version is current, and a click opens a guide page.
	 */
	final void setVersionSummary(final Preference verPref, String verName, String todayString) {
		if (AppUtils.compareVersions(verName, todayString) < 0) {
			SpannableString text=new SpannableString(getString(StringIds.updatenow).replace("{0}", todayString));
			text.setSpan(new ForegroundColorSpan(Color.RED), 0, text.length(), 0);
			verPref.setSummary(text);
			verPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					MainActivity.forceUpdate=true;
					MainActivity.saveSettings(PrefActivity.this);
					AppUtils.openAppStore(PrefActivity.this);
					return false;
				}
			});
		} else {
			verPref.setSummary(getString(StringIds.latestver));
			verPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					BrowserUtils.openUrl(PrefActivity.this, "https://blog.example/guide/221805855658");
					return false;
				}
			});
		}
	}

	/**
	 * Bit 0x400000 of batteryStyle: OK sets it and No clears it, and both save. The message shows
	 * "hide" while the bit is clear. This dialog ends every menu-type chain.
	 */
	private void showCloseViewDialog() {
		String text=getString(StringIds.closeview_desc)+"\n\n"+getString(StringIds.currentvalue);
		if ((MainActivity.batteryStyle&0x400000)==0)
			text+=getString(StringIds.hide);
		else
			text+=getString(StringIds.show);
		createAlertBuilder().setTitle(StringIds.closeview).setMessage(AppUtils.styleDescription(text, AppUtils.getAccentColor()))
		.setNegativeButton(StringIds.ook, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.batteryStyle|=0x400000;
					MainActivity.saveSettings(PrefActivity.this);
					AppUtils.dismissQuietly(dialog);
				}
			}).setPositiveButton(StringIds.noo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.batteryStyle&=~0x400000;
				MainActivity.saveSettings(PrefActivity.this);
				AppUtils.dismissQuietly(dialog);
			}
		}).show();
	}

	/**
	 * A hint is shown only when the menu screen changes into 2 or 4 from another value. onDone
	 * runs after OK, or at once when no hint is shown.
	 */
	private void showModeChangeHint(final int oldScreenNo, final int newScreenNo, final Runnable onDone) {
		if (oldScreenNo != 2&&newScreenNo == 2&&!isFinishing()) {
			createAlertBuilder().setTitle(StringIds.howtoshow).setMessage(this.getString(StringIds.howtoshow_desc).replace("{9}", this.getString(StringIds.app_name)))
			.setPositiveButton(StringIds.ook, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (onDone != null)
						onDone.run();
				}
			}).show();
			return;
		}
		else if (oldScreenNo != 4&&newScreenNo == 4&&!isFinishing()) {
			createAlertBuilder().setTitle(StringIds.howtoshow).setMessage(StringIds.centertap_menu)
			.setPositiveButton(StringIds.ook, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (onDone != null)
						onDone.run();
				}
			}).show();
			return;
		}
		if (onDone != null)
			onDone.run();
	}

	/**
	 * Has the signature Android requires for an onClick handler named in a layout.
	 */
	public void closeMe(View view)
	{
		finish();
	}

	/**
	 * Only request 0 with RESULT_OK and a "home" extra changes anything. The new home directory
	 * and the summary are updated, and any failure is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			if (data == null||resultCode != RESULT_OK || requestCode != 0) return;
			String str;
			if ((str = data.getStringExtra("home")) == null) return;
			MainActivity.homeDir=new File(str);
			homePref.setSummary(str);
		} catch (Throwable e) {
		}
	}

	/**
	 * Decodes one user change per key into MainActivity's statics and always returns true, so the
	 * preference keeps the new value. Settings are saved at the end, except on the early returns:
	 * min-size rejections, the about entry of the ad list, and the lock screen. Many branches also
	 * start dialogs that save on their own later.
	 */
	@Override
	public boolean onPreferenceChange(final Preference preference, Object newValue) {
		String key = preference.getKey();
		ListPreference list;
		if (key.equals("dorvitra_orientation2")) {
			int ori=MainActivity.orientation;
			MainActivity.orientation=Integer.parseInt(String.valueOf(newValue));
			// Value 4 requests full-sensor rotation here, and also in an open TextViewActivity.
			// Any other value is passed as the orientation constant itself.
			if (MainActivity.orientation==4) {
				if (TextViewActivity.instance!=null)
					TextViewActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			} else
				setRequestedOrientation(MainActivity.orientation);
			// Image viewers are flagged only when the orientation actually changed.
			if (ori!=MainActivity.orientation) {
				if ((ImageRecycleViewActivity.instance!=null))
					ImageRecycleViewActivity.pendingRefresh = true;
				if ((ImageRecycleViewHorizontal.instance != null))
					ImageRecycleViewHorizontal.instance.stopped = true;
			}
		} else if (key.equals("dorvitra_paging2")) {
			// A paging change is paired with the current animation value and bForcePaging true. An
			// animation change below is paired with the current paging value and false.
			list=(ListPreference) findPreference("dorvitra_ani");
			applyPagingSettings(String.valueOf(newValue), list.getValue(), true);
		} else if (key.equals("dorvitra_paging3")) {
			parseStyleViewerPagingOrPaging3(String.valueOf(newValue));
			if (ImageViewActivity.instance!=null) {
				ImageViewActivity.instance.refreshUiState();
			}
		} else if (key.equals("dorvitra_ani")) {
			list=(ListPreference) findPreference("dorvitra_paging2");
			applyPagingSettings(list.getValue(), String.valueOf(newValue), false);
		} else if (key.equals("dorvitra_longclickt")) {
			MainActivity.bookmarkMode=Integer.parseInt(String.valueOf(newValue));
			// Value 256 of either long-click list shows a fast-skip explanation.
			if (MainActivity.bookmarkMode==256) {
				createAlertBuilder().setTitle(StringIds.fastskip).setMessage(StringIds.fastskip_desc).setPositiveButton(StringIds.ook, null).show();
			}
		} else if (key.equals("dorvitra_statusbar")) {
			// The battery style question comes first. applyStatusBar runs only from its buttons,
			// so nothing is applied while the activity is finishing.
			final int statusOpt = Integer.parseInt(String.valueOf(newValue));
			String[] options={getString(StringIds.hide),getString(StringIds.battery_img),getString(StringIds.battery_txt)};
			if (!isFinishing())
				createAlertBuilder().setTitle(StringIds.batterytype).setSingleChoiceItems(options, MainActivity.batteryStyle&15, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The battery style is the low four bits of batteryStyle. The text viewer
						// reloads only when it changes.
						if ((MainActivity.batteryStyle&15) != which)
							if (TextViewActivity.instance != null)
								TextViewActivity.instance.needsReload = true;
						MainActivity.batteryStyle=MainActivity.batteryStyle&~15|which;
						AppUtils.dismissQuietly(dialog);
						applyStatusBar(statusOpt);
					}
				}).setNegativeButton(StringIds.cnl, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						applyStatusBar(statusOpt);
					}
				}).show();
		} else if (key.equals("dorvitra_scroll2")) {
			int scrollOpt=Integer.parseInt(String.valueOf(newValue));
			if (scrollOpt>0) {
				setTextScrollMode(preference, scrollOpt);
			} else
				MainActivity.textLayoutFlags&=~255;
		} else if (key.equals("dorvitra_longclickm")) {
			MainActivity.listStyle=Integer.parseInt(String.valueOf(newValue));
			if (MainActivity.listStyle==256)
				createAlertBuilder().setTitle(StringIds.fastskip).setMessage(StringIds.fastskip_desc).setPositiveButton(StringIds.ook, null).show();
		} else if (key.equals("dorvitra_setminsize")) {
			final int oldPos = MainActivity.imageMinMode;
			int newPos=Integer.parseInt(String.valueOf(newValue));
			// The image page mode limits the choices. Mode 1 rejects 0 and 2, mode 2 rejects 1,
			// and mode 255 accepts only 1. A rejected value is not stored, and OK puts the list
			// back; for 255 that means 1. For example, aniMode2 0x0101 with choice 2 is rejected.
			if ((MainActivity.aniMode2 & 0xff) == 1&&(newPos == 0 || newPos == 2)) {
				if (!isFinishing())
					createAlertBuilder().setTitle(StringIds.setminsize_title).setMessage(StringIds.resetwidth).setPositiveButton(StringIds.ook, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((ListPreference) preference).setValue(String.valueOf(oldPos));
						}
					}).show();
				return true;
			} else if ((MainActivity.aniMode2 & 0xff) == 2&&(newPos == 1)) {
				if (!isFinishing())
					createAlertBuilder().setTitle(StringIds.setminsize_title).setMessage(StringIds.resetwidth2).setPositiveButton(StringIds.ook, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((ListPreference) preference).setValue(String.valueOf(oldPos));
						}
					}).show();
				return true;
			} else if ((MainActivity.aniMode2 & 0xff) == 255&&(newPos != 1)) {
				if (!isFinishing())
					createAlertBuilder().setTitle(StringIds.setminsize_title).setMessage(StringIds.resetwidth3).setPositiveButton(StringIds.ook, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((ListPreference) preference).setValue(String.valueOf(1));
						}
					}).show();
				return true;
			} else if ((MainActivity.aniMode2 & 0xff) == 0&&(newPos == 0)) {
				// Mode 0 with choice 0 also asks about keeping small images, bit 0x80 of
				// keepRatio, and then the new value is stored as usual.
				final int oldPos2=MainActivity.keepRatio&0x80;
				String msg=getString(StringIds.keepsmallsize)+"\n\n"+getString(StringIds.currentvalue);
				if ((MainActivity.keepRatio&0x80)!=0)
					msg+=getString(StringIds.keepsmallsize2);
				else
					msg+=getString(StringIds.keepsmallsize3);
				createAlertBuilder().setTitle(StringIds.setminsize_title).setMessage(AppUtils.styleDescription(msg, AppUtils.getAccentColor()))
					.setNegativeButton(StringIds.keepsmallsize2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.keepRatio|=0x80;
						MainActivity.saveSettings(PrefActivity.this);
						if (oldPos2==0&&"ImageViewActivity".equals(className)){
							if (ImageViewActivity.instance!=null)
								ImageViewActivity.instance.pendingViewMode=true;
						}
					}
				}).setPositiveButton(StringIds.keepsmallsize3, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.keepRatio&=~0x80;
						MainActivity.saveSettings(PrefActivity.this);
						if (oldPos2!=0&&"ImageViewActivity".equals(className)){
							if (ImageViewActivity.instance!=null)
								ImageViewActivity.instance.pendingViewMode=true;
						}
					}
				}).show();
			}
			MainActivity.imageMinMode=newPos;
			// Only the viewer named by className is flagged, and only when the value changed.
			if (oldPos != newPos) {
				if ("ImageRecycleViewActivity".equals(className)&&ImageRecycleViewActivity.instance != null)
					ImageRecycleViewActivity.pendingRefresh = true;
				else if ("ImageRecycleViewHorizontal".equals(className)&&ImageRecycleViewHorizontal.instance != null)
					ImageRecycleViewHorizontal.instance.stopped = true;
				else if ("ImageViewActivity".equals(className)) {
					if (ImageViewActivity.instance!=null)
						ImageViewActivity.instance.pendingViewMode=true;
				}
			}
		} else if (key.equals("dorvitra_lockbright2")) {
			MainActivity.lastTab=Integer.parseInt(String.valueOf(newValue));
		} else if (key.equals("dorvitra_ad")) {
			// A negative entry opens the about dialog instead of changing adMode2. Because
			// returning true lets the list store the entry after this method, the reset is posted
			// to run 100 ms later.
			int adOption=Integer.parseInt(String.valueOf(newValue));
			if (adOption<0) {
				new Handler().postDelayed(new Runnable() { public void run() { ((ListPreference) preference).setValue(String.valueOf(MainActivity.adMode2)); }  }, 100L);
				AppUtils.showAboutDialog(this);
				return true;
			} else {
				MainActivity.adMode2=adOption;
			}
		} else if (key.equals("dorvitra_reslvl")) {
			int oldOption=MainActivity.resolution;
			MainActivity.resolution=Integer.parseInt(String.valueOf(newValue));
			if (oldOption!=MainActivity.resolution) {
				if ("ImageViewActivity".equals(className)&&ImageViewActivity.instance!=null)
					ImageViewActivity.needsReload=true;
				else if ("ImageRecycleViewActivity".equals(className)) {
					if (ImageRecycleViewActivity.instance!=null)
						ImageRecycleViewActivity.pendingRefresh = true;
				}
			}
		} else if (key.equals("dorvitra_fullscreen2")) {
			int newOption=Integer.parseInt(String.valueOf(newValue));
			if (newOption==2&&!isFinishing())
				createAlertBuilder().setTitle(StringIds.fullscreen).setMessage(StringIds.fullscreen_desc2).setPositiveButton(StringIds.ook, null).show();
			// The new value is compared with fullscreenMode but stored in fullscreenMode2. One
			// viewer, picked in the order shown, is flagged.
			if (newOption != MainActivity.fullscreenMode) {
				if ("ImageViewActivity".equals(className)&&ImageViewActivity.instance!=null) {
					ImageViewActivity.needsReload = true;
				} else if ("ImageRecycleViewActivity".equals(className)&&ImageRecycleViewActivity.instance != null) {
					ImageRecycleViewActivity.pendingRefresh = true;
				} else if (TextViewActivity.instance != null)
					TextViewActivity.instance.reopening = true;
				else if (TextRecycleViewActivity.instance != null)
					TextRecycleViewActivity.instance.finishingForReopen = true;
			}
			MainActivity.fullscreenMode2=newOption;
		} else if (key.equals("dorvitra_back")) {
			MainActivity.backspaceMode=MainActivity.backspaceMode&~15|Integer.parseInt(String.valueOf(newValue));
		} else if (key.equals("dorvitra_fstype")) {
			MainActivity.fsType=MainActivity.fsType&~15|Integer.parseInt(String.valueOf(newValue));
		} else if (key.equals("dorvitra_showdelete2")) {
			MainActivity.endAction=Integer.parseInt(String.valueOf(newValue));
		} else if (key.equals("dorvitra_lockscreen")) {
			Intent intent=new Intent(this, LockScreenActivity.class);
			// Extra "setting" is 1 for on and 2 for off.
			if (Boolean.parseBoolean(String.valueOf(newValue)))
				intent.putExtra("setting", 1);
			else
				intent.putExtra("setting", 2);
			// The current display rotation is passed along. NO_HISTORY keeps LockScreenActivity
			// off the back stack. The switch is re-synced from MainActivity.ftpTarget in
			// onResume.
			intent.putExtra("orient", getWindowManager().getDefaultDisplay().getRotation());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
			this.startActivity(intent);
			return true;
		} else if (key.equals("dorvitra_nextalg")) {
			// The chosen value replaces the bits outside 0xffff00, and the bits inside that mask
			// are kept. For example, 0x100 with choice 3 gives 0x103. The dialog then sets that
			// middle part to 0 or 0x100.
			if (((MainActivity.nextAlgorithm=MainActivity.nextAlgorithm&0xffff00|Integer.parseInt(String.valueOf(newValue)))&~0xffff00)>=0&&!isFinishing()) {
				createAlertBuilder().setTitle(StringIds.nextalg).setMessage(StringIds.nextalg_reset)
				.setNeutralButton(StringIds.nextalg_reset2, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.nextAlgorithm=MainActivity.nextAlgorithm&~0xffff00;
						MainActivity.saveSettings(PrefActivity.this);
					}
				}).setPositiveButton(StringIds.nextalg_reset1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.nextAlgorithm=MainActivity.nextAlgorithm&~0xffff00|0x100;
						MainActivity.saveSettings(PrefActivity.this);
					}
				}).show();
			}
		} else if (key.equals("dorvitra_menu")) {
			int oldScreenNo=(MainActivity.menuButton&0xff);
			int newScreenNo=Integer.parseInt(String.valueOf(newValue));
			// Only the low byte changes. The current viewer redraws its menu layout at once.
			MainActivity.menuButton=MainActivity.menuButton&~0xff|newScreenNo;
			if ("ImageViewActivity".equals(className)&&ImageViewActivity.instance!=null)
				ImageViewActivity.instance.viewer.layoutByMode();
			else if ("ImageRecycleViewActivity".equals(className)&&ImageRecycleViewActivity.instance!=null)
				ImageRecycleViewActivity.instance.updateMenuButtons();
			else if (TextViewActivity.instance!=null)
				TextViewActivity.instance.textView.handleTapAction();
			// Every screen except 2 goes from the hint on to the menu type question; screen 2
			// stops after the hint.
			if (newScreenNo != 2)
				showModeChangeHint(oldScreenNo, newScreenNo, new Runnable() {
					@Override
					public void run() {
						showMenuTypeDialog();
					}
				});
			else
				showModeChangeHint(oldScreenNo, newScreenNo, null);
		} else if (key.equals("dorvitra_cache")) {
			MainActivity.cacheMode=Integer.parseInt(String.valueOf(newValue));
		} else if (key.equals("dorvitra_hidescreen")) {
			// SwitchPreference delivers a Boolean here.
			if (((Boolean)newValue).booleanValue())
				MainActivity.fontIndex|=0x10000000;
			else
				MainActivity.fontIndex&=~0x10000000;
		} else if (key.equals("dorvitra_styleviewer_enable")) {
			// Turning the style viewer off disables its paging list and flags the style viewer to
			// reflow. Turning it on flags the text viewers to reopen.
			MultiSelectListPreference list2 = (MultiSelectListPreference) findPreference("dorvitra_styleviewer_paging");
			if (!(Boolean)newValue) {
				MainActivity.askFlags&=~0x200000;
				list2.setEnabled(false);
				if (StyleRecycleViewActivity.currentInstance!=null)
					StyleRecycleViewActivity.currentInstance.needsReflow=true;
			} else {
				MainActivity.askFlags|=0x200000;
				list2.setEnabled(true);
				if (TextRecycleViewActivity.instance!=null)
					TextRecycleViewActivity.instance.finishingForReopen=true;
				if (TextViewActivity.instance!=null)
					TextViewActivity.instance.reopening=true;
				createAlertBuilder().setTitle(StringIds.styleviewer).setMessage(StringIds.styleviewer_desc2)
				.setPositiveButton(StringIds.ook, null).show();
			}
		} else if (key.equals("dorvitra_styleviewer_paging")) {
			parseStyleViewerPaging(String.valueOf(newValue));
		} else if (key.equals("dorvitra_ani2")) {
			int newMode=Integer.parseInt(String.valueOf(newValue));
			// Modes 1 and 255, mode 2, and the other modes each flag a different set of image
			// viewers, and only when the mode changed.
			if (newMode!=(MainActivity.aniMode2&0xff)) {
				if (newMode==1||newMode==255) {
					if ("ImageViewActivity".equals(className)&&ImageViewActivity.instance!=null)
						ImageViewActivity.needsReload = true;
					else if ("ImageRecycleViewHorizontal".equals(className)&&ImageRecycleViewHorizontal.instance != null)
						ImageRecycleViewHorizontal.instance.stopped = true;
					else if ("ImageRecycleViewActivity".equals(className)&&ImageRecycleViewActivity.instance != null)
						ImageRecycleViewActivity.pendingRefresh = true;
				} else if (newMode==2) {
					if ("ImageViewActivity".equals(className)&&ImageViewActivity.instance!=null)
						ImageViewActivity.needsReload = true;
					else if ("ImageRecycleViewActivity".equals(className)&&ImageRecycleViewActivity.instance != null)
						ImageRecycleViewActivity.pendingRefresh = true;
				} else {
					if ("ImageRecycleViewActivity".equals(className)&&ImageRecycleViewActivity.instance != null)
						ImageRecycleViewActivity.pendingRefresh = true;
					else if ("ImageRecycleViewHorizontal".equals(className)&&ImageRecycleViewHorizontal.instance != null)
						ImageRecycleViewHorizontal.instance.stopped = true;
				}
			}
			// The second byte is kept; any bits above it are dropped.
			MainActivity.aniMode2 = (MainActivity.aniMode2 & 0xff00) | newMode;
			// For example, mode 1 uses array entry 2 plus " - " as the title prefix for the
			// paging3 question.
			if (newMode>0&&!isFinishing()) {
				String[] items=getResources().getStringArray(ResourceIds.ani2);
				String pagePrefix;
				if (newMode == 255)
					pagePrefix=items[3]+" - ";
				else if (newMode == 1)
					pagePrefix=items[2]+" - ";
				else if (newMode == 2)
					pagePrefix=items[1]+" - ";
				else
					pagePrefix="";
				applyPaging3(pagePrefix, newMode);
			}
		} else if (key.equals("dorvitra_textsearch")) {
			MainActivity.searchType=Integer.parseInt(String.valueOf(newValue));
		} else if (key.equals("dorvitra_textalign")) {
			String align = String.valueOf(newValue);
			// The new value is compared as text with the current second byte, so reselecting the
			// same alignment does nothing.
			if (!align.equals(String.valueOf(MainActivity.textLayoutFlags>>8&255))){
				if ("2".equals(align)) {
					MainActivity.textLayoutFlags=MainActivity.textLayoutFlags&~0xff00|0x200;
					if (!isFinishing())
						if ((MainActivity.textLayoutFlags&0xff)>0) {
							createAlertBuilder().setTitle(StringIds.textalign).setMessage(StringIds.textalign_limit2)
							.setPositiveButton(StringIds.ook, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MainActivity.textLayoutFlags&=~255;
									ListPreference list=(ListPreference)findPreference("dorvitra_scroll2");
									if (list!=null)
										list.setValue("0");
									Toast.makeText(PrefActivity.this, StringIds.offscroll, Toast.LENGTH_SHORT).show();
									MainActivity.saveSettings(PrefActivity.this);
								}
							}).show();
						}
				} else if ("1".equals(align))
					MainActivity.textLayoutFlags=MainActivity.textLayoutFlags&~0xff00|0x100;
				else
					MainActivity.textLayoutFlags&=~0xff00;
				if ("TextRecycleViewActivity".equals(className)) {
					if (TextRecycleViewActivity.instance != null)
						TextRecycleViewActivity.instance.finishingForReopen = true;
				}
				else {
					if (TextViewActivity.instance != null)
						TextViewActivity.instance.reopening = true;
				}
			}
		} else if (key.equals("dorvitra_sortviewer")) {
			int newSort=Integer.parseInt((String)newValue);
			// All three sort bits are cleared first, so value 1 leaves none set. The other values
			// set one bit and show a note.
			MainActivity.fontIndex&=~(0x10000|0x8000|0x20000);
			if (newSort!=1) {
				if (newSort==0)
					MainActivity.fontIndex|=0x20000;
				else if (newSort==2)
					MainActivity.fontIndex|=0x10000;
				else if (newSort==-1)
					MainActivity.fontIndex|=0x8000;
				createAlertBuilder().setTitle(StringIds.info).setMessage(StringIds.selectfilesort_desc2)
						.setPositiveButton(StringIds.ook, null).show();
			}
		}
		MainActivity.saveSettings(PrefActivity.this);
		return true;
	}

	// Shows the version summary once today's latest-version value is available.
	static class Fetcher implements Runnable {
		/**
		 * A weak reference, so a queued task does not keep a closed activity alive. run returns
		 * when the activity is gone or finishing.
		 */
		final WeakReference<PrefActivity> activityRef;
		final Preference preference;
		final String verName;

		Fetcher(PrefActivity activity, Preference preference, String verName) {
			this.activityRef=new WeakReference<PrefActivity>(activity);
			this.preference=preference;
			this.verName=verName;
		}

		@Override
		public void run() {
			final PrefActivity activity=activityRef.get();
			// If today's value is still unknown when the task runs, the summary keeps its default.
			if (activity==null||activity.isFinishing()) return;
			final String todayString=activity.getTodayValue();
			if (todayString==null) return;
			// The preference is updated through runOnUiThread, because it belongs to the UI
			// thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.setVersionSummary(preference, verName, todayString);
				}
			});
		}
	}
}

/**
 * OK handler of the scroll-mode tap guide. It shows the drag guide when drag was chosen, and then
 * the volume question when volume was chosen. The flags are fixed when the listener is built.
 */
class DragGuideListener implements DialogInterface.OnClickListener {
	private final PrefActivity me;
	boolean bPagingDrag;
	boolean bPagingVolume;

	DragGuideListener(PrefActivity prefActivity, boolean bPagingDrag, boolean bPagingVolume) {
		this.me=prefActivity;
		this.bPagingDrag = bPagingDrag;
		this.bPagingVolume = bPagingVolume;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppUtils.dismissQuietly(dialog);
		if (bPagingDrag) {
			if (me.isFinishing()) return;
			me.createAlertBuilder().setTitle(StringIds.dragdirect).setMessage(StringIds.ani_paging_drag_guide)
			.setPositiveButton(StringIds.ook, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.dismissQuietly(dialog);
					if (bPagingVolume)
						me.showVolumeWayDialog();
				}
			}).show();
		} else if (bPagingVolume)
			me.showVolumeWayDialog();
	}

}

/**
 * OK handler of the applyPaging3 checkboxes. It reads the shared array l, in which index 0 is tap,
 * 1 drag and 2 volume.
 */
class PagingConfirmListener implements DialogInterface.OnClickListener {
	private final PrefActivity me;
	boolean l[];
	String title;
	int type;

	public PagingConfirmListener(PrefActivity prefActivity, boolean l[], String title, int type) {
		this.me=prefActivity;
		this.l = l;
		this.title = title;
		this.type = type;
	}

	@Override
	public void onClick(final DialogInterface dialog, int which) {
		AppUtils.dismissQuietly(dialog);
		// If drag was unticked, a warning offers to reopen the same question.
		if (!l[1]) {
			if (me.isFinishing()) return;
			me.createAlertBuilder().setTitle(StringIds.warning).setMessage(StringIds.notexcludedrag3)
			.setPositiveButton(StringIds.reconf, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					me.applyPaging3(title, type);
				}
			}).show();
			return;
		}
		// Bit 1 is forced and bit 4 is kept. For example, paging3Mode 4 with l = {true, true,
		// false} gives 7.
		int value = MainActivity.paging3Mode | 1;
		if (l[0])
			value |= 2;
		else
			value &= ~2;
		if (l[2])
			value |= 8;
		else
			value &= ~8;
		MainActivity.paging3Mode = value;
		((ListPreference) me.findPreference("dorvitra_paging3"))
			.setValue(me.buildPaging3Value(MainActivity.paging3Mode, MainActivity.leftRightMode3));
		// Title and type pass through to the mode-specific follow-up questions.
		me.showFilterLimitToast(title, type);
	}

}
