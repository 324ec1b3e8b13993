/*
 * Settings screen for the open-popup options, where each switch or list preference maps to one bit
 * or bit group of the shared static MainActivity.viewMode. onCreate reads viewMode into the
 * widgets, and onPreferenceChange writes each change back and saves it. When adMode is 1 the
 * screen runs a banner in adBox, and dialogs from newAlertBuilder carry their own ad box. A
 * counter of those dialogs keeps the page banner from restarting until the last one is dismissed,
 * while focus loss and gain stop and rebuild it.
 */
package my.download;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

@SuppressLint("NewApi")
public class OpenPopupActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	// the last-file mode is kept in bits 0x20, 0x40 and 0x80 of the flags
	static String lastFileSetting(int v) {
		// Bits are checked from the highest down, so if several mode bits are set 0x80 wins: 0xC0
		// gives "128". With none of them set the result falls back to "32".
		if((v & 0x80) != 0) return "128";
		if((v & 0x40) != 0) return "64";
		return "32";
	}
	/**
	 * Clears the other two mode bits and sets the chosen one, so one of 0x20, 0x40 or 0x80 ends up
	 * set, and any value other than "32" or "128" selects 0x40. The flag changes even while the
	 * activity is finishing; only the explanatory dialog is skipped then.
	 */
	private void applyLastFileSetting(String lastfile) {
		AlertDialog.Builder b;
		if("32".equals(lastfile)) {
			MainActivity.viewMode = (MainActivity.viewMode & ~(0x80 | 0x40)) | 0x20;
			if(!isFinishing()) {
				b = newAlertBuilder().setTitle(StringIds.lastfile2)
				.setMessage(AppUtils.styleHashText(getString(StringIds.imagelastopen_popup)));
			} else return;
		} else if("128".equals(lastfile)) {
			MainActivity.viewMode = (MainActivity.viewMode & ~(0x40 | 0x20)) | 0x80;
			if(!isFinishing()) {
				b = newAlertBuilder().setTitle(StringIds.lastfile2)
					.setMessage(AppUtils.styleHashText(getString(StringIds.imagelastopen_nopop)));
			} else return;
		} else {
			MainActivity.viewMode = (MainActivity.viewMode & ~(0x80 | 0x20)) | 0x40;
			if(!isFinishing()) {
				b = newAlertBuilder()
					.setTitle(StringIds.lastfile2)
					.setMessage(AppUtils.styleHashText(getString(StringIds.imagelastopen_nopop2)));
			} else return;
		}
		b.setPositiveButton(StringIds.ook, null).show();
	}
	int popupCount;
	/**
	 * In ad mode the builder adds an ad box and counts one pending popup as soon as it is created.
	 * Its show() hooks dismissal to decrement that count, and the page banner restarts only when
	 * the count reaches zero.
	 */
	public AlertDialog.Builder newAlertBuilder() {
		if(MainActivity.adMode == 1) {
			AlertDialog.Builder b = new AlertDialog.Builder(OpenPopupActivity.this) {
				@Override
				public AlertDialog show() {
					final AlertDialog d = super.show();
					d.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(--popupCount == 0) {
								startAd();
							}
						}
					});
					return d;
				}
			}.setView(BrowserUtils.createAdBox(OpenPopupActivity.this));
			popupCount++;
			return b;
		}
		return new AlertDialog.Builder(OpenPopupActivity.this);
	}
	public void closeMe(View v) {
		finish();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocale(this);
		// Waits for the decor view's next layout before tearing down and rebuilding the banner
		// after the configuration change.
		if(adActive) AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable() {
			@Override
			public void run() {
				if(MainActivity.dirCount < 10) AdBannerController.destroyInstances();
				startAd();
			}
		});
	}
	ViewGroup adBox;
	boolean adActive;
	@Override public void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate and setContentView, because window features can't be
		// requested once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MainActivity.initActivity(this);
		MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		AppUtils.applyTheme(this, false);
		if(MainActivity.fullscreenMode > 0) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(LayoutIds.setuplayout);
		((TextView)findViewById(ViewIds.textView1)).setText(getString(StringIds.settings_title).replace("{9}", getString(StringIds.app_name)));
		popupExtra = getIntent().getStringExtra("popup");
		classExtra = getIntent().getStringExtra("class");
		addPreferencesFromResource(XmlRes.pref_openpop);

		// A missing preference key, a wrong preference type or a missing view all land in the
		// catch, which shows the error-report dialog instead of crashing.
		try {
			SwitchPreference brightPreference=(SwitchPreference)findPreference("dorvitra_openpopup_bright");
			brightPreference.setChecked((MainActivity.viewMode & 1)!=0);
			brightPreference.setOnPreferenceChangeListener(this);
			SwitchPreference orientPreference=(SwitchPreference)findPreference("dorvitra_openpopup_orient");
			orientPreference.setChecked((MainActivity.viewMode & 2)!=0);
			orientPreference.setOnPreferenceChangeListener(this);
			SwitchPreference rewindPreference=(SwitchPreference)findPreference("dorvitra_openpopup_rewind");
			rewindPreference.setChecked((MainActivity.viewMode & 256)!=0);
			rewindPreference.setOnPreferenceChangeListener(this);
			SwitchPreference pageOrderPreference=(SwitchPreference)findPreference("dorvitra_openpopup_pageorder");
			pageOrderPreference.setChecked((MainActivity.viewMode & 4)!=0);
			pageOrderPreference.setOnPreferenceChangeListener(this);
			MyListPreference lastFilePreference=(MyListPreference)findPreference("dorvitra_openpopup_lastfile2");
			lastFilePreference.setValue(lastFileSetting(MainActivity.viewMode));
			lastFilePreference.setOnPreferenceChangeListener(this);
			SwitchPreference charsetPreference=(SwitchPreference)findPreference("dorvitra_openpopup_charset");
			charsetPreference.setChecked((MainActivity.viewMode & 8) != 0);
			charsetPreference.setOnPreferenceChangeListener(this);
			adBox = (ViewGroup)findViewById(ViewIds.adbox);
			if(MainActivity.adMode == 1) adBox.setVisibility(ViewGroup.VISIBLE);
		} catch(Throwable r) {
			AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(r), StringIds.errormail_title);
		}
	}
	
	@Override
	public void onDestroy() {
		 super.onDestroy();
		 if(ad!=null) {
		   ad.stopRefresh();
		 }
	}
	AdBannerController ad;
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Each switch sets or clears its own viewMode bit, and the list preference goes through
		// applyLastFileSetting. Returning true lets the preference keep the new value.
		if(preference.getKey().equals("dorvitra_openpopup_lastfile2")) {
			applyLastFileSetting(String.valueOf(newValue));
		} else if(preference.getKey().equals("dorvitra_openpopup_bright")) {
			if((Boolean)newValue) MainActivity.viewMode |= 1;
			else MainActivity.viewMode &= ~1;
		} else if(preference.getKey().equals("dorvitra_openpopup_orient")) {
			if((Boolean)newValue) MainActivity.viewMode |= 2;
			else MainActivity.viewMode &= ~2;
		} else if(preference.getKey().equals("dorvitra_openpopup_rewind")) {
			if((Boolean)newValue) MainActivity.viewMode |= 256;
			else MainActivity.viewMode &= ~256;
		} else if(preference.getKey().equals("dorvitra_openpopup_pageorder")) {
			if((Boolean)newValue) MainActivity.viewMode |= 4;
			else MainActivity.viewMode &= ~4;
		} else if(preference.getKey().equals("dorvitra_openpopup_charset")) {
			if((Boolean)newValue) MainActivity.viewMode |= 8;
			else MainActivity.viewMode &= ~8;
		}
		// Settings are saved after every change, so the stored viewMode follows each toggle.
		MainActivity.saveSettings(this);
		return true;
	}

	
	String popupExtra;
	String classExtra;
	@Override 	public void onResume() {
		super.onResume();
		ActivityTracker.onActivityOpened(this);
		// A stored value of 4 maps to full-sensor rotation; any other value is passed through as
		// an ActivityInfo orientation constant.
		setRequestedOrientation(MainActivity.orientation == 4 ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : MainActivity.orientation);
		AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus) {
			// On regaining focus the banner restarts only when no counted popup is open; a
			// negative count is reset to zero first.
			if(popupCount <= 0) {
				popupCount = 0;
				startAd();
			}
		} else {
			// The banner is stopped and dropped on focus loss, so the next focus gain builds a
			// fresh one.
			if(ad!=null) { ad.stopRefresh(); ad = null; }
		}
	}
	public void startAd() {
		// Any current banner is stopped before it is replaced, so two refresh loops never run at
		// once.
		if(ad!=null) { ad.stopRefresh(); }
		if(MainActivity.adMode == 1) {
			(ad = AdBannerController.createFixedBanner(adBox, this)).flushPending();
		}
	}
}
