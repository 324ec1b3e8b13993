/*
 * Preference screen that maps file options onto bits of the static MainActivity fields fabFlags,
 * fontIndex and batteryStyle. onCreate turns the current bits into switch and list values, and
 * onPreferenceChange writes the user's choice back and saves settings. The "nocheck" switch and
 * zip streaming conflict: turning on one while the other is active asks for confirmation and then
 * clears the other. An optional "popup" intent extra opens one list dialog the first time the
 * window gains focus. A banner ad starts on focus and stops on focus loss or destroy.
 */
package my.download;

import android.annotation.SuppressLint;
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
import my.onedrive.RemoteFile;

@SuppressLint("NewApi")
public class FileOpt2Activity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	/**
	 * Null while no banner runs; startAd replaces it and focus loss clears it.
	 */
	AdBannerController adHelper;
	ViewGroup adBox;
	boolean adEnabled;
	/**
	 * Stops the popup dialog from reopening on later focus gains.
	 */
	boolean popupShown;
	/**
	 * Read from the "popup" intent extra and null when the extra is absent.
	 */
	String popupKey;
	
	/**
	 * Bit precedence is 4, then 0x400, then 2, with "2" when none is set. Example: fabFlags=0x406 gives
	 * "4".
	 */
	private String imageFileValue(int fabFlags)
	{
		if ((fabFlags & 4) != 0)
			return "4";
		else if ((fabFlags & 0x400) != 0)
			return "1024";
		else if ((fabFlags & 2) != 0)
			return "0";

		return "2";
	}

	/**
	 * All three bits are cleared first, so at most one is set, and "2" or any unknown value leaves
	 * none, matching imageFileValue's default. Example: fabFlags 0x406 with "4" gives 0x004.
	 */
	private void setImageFileOption(String value, MyListPreference vlp)
	{
		MainActivity.fabFlags &= ~(2 | 4 | 0x400);
		if ("1024".equals(value))
			MainActivity.fabFlags |= 0x400;
		else if ("4".equals(value))
			MainActivity.fabFlags |= 4;
		else if ("0".equals(value))
			MainActivity.fabFlags |= 2;
	}

	public void closeMe(View v)
	{
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocale(this);
		// The ad is rebuilt after the next layout so the banner uses the new size, and existing
		// instances are destroyed first when dirCount is below 10.
		if (adEnabled) {
			AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable() {
				
				@Override
				public void run()
				{
					if (MainActivity.dirCount < 10)
						AdBannerController.destroyInstances();
					startAd();
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// A window feature must be requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MainActivity.setCurrentActivity(this);
		// Settings load before the flags are read below, so the screen shows the stored values.
		MainActivity.loadSettings(getSharedPreferences("guelga-pref", MODE_PRIVATE));
		AppUtils.applyTheme(this, false);
		if (MainActivity.fullscreenMode > 0)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(LayoutIds.setuplayout);
        ((TextView) findViewById(ViewIds.textView1)).setText(getString(StringIds.settings_title).replace("{9}", getString(StringIds.app_name)));
        popupKey = getIntent().getStringExtra("popup");
        
        addPreferencesFromResource(XmlRes.pref_fileopt2);
        
        // An exception here, such as findPreference returning null for a key, shows the error
        // dialog, and the preferences after that point stay unbound.
        try {
	        MyListPreference imageFilePref = (MyListPreference)findPreference("dorvitra_fileopt2_imagefile");
	        imageFilePref.setValue(imageFileValue(MainActivity.fabFlags));
	        imageFilePref.setOnPreferenceChangeListener(this);
	        SwitchPreference shortcutPref = (SwitchPreference)findPreference("dorvitra_fileopt2_shortcut");
	        // Inverted: the switch is on when bit 8 is clear.
	        shortcutPref.setChecked((MainActivity.fabFlags & 8) == 0);
	        shortcutPref.setOnPreferenceChangeListener(this);
	        SwitchPreference nocheckPref = (SwitchPreference)findPreference("dorvitra_fileopt2_nocheck");
	        nocheckPref.setChecked((MainActivity.fabFlags & 0x10) != 0);
	        nocheckPref.setOnPreferenceChangeListener(this);
	        SwitchPreference fastdownPref = (SwitchPreference)findPreference("dorvitra_fileopt2_fastdown");
	        fastdownPref.setChecked((MainActivity.fabFlags & 0x200) != 0);
	        fastdownPref.setOnPreferenceChangeListener(this);
	        SwitchPreference tellfilePref = (SwitchPreference)findPreference("dorvitra_fileopt2_autosync_tellfile");
	        tellfilePref.setChecked((MainActivity.fontIndex & 0x200000) != 0);
	        tellfilePref.setOnPreferenceChangeListener(this);
			MyListPreference previewPref = (MyListPreference)findPreference("dorvitra_fileopt2_preview");
			// 0x200 with 0x800 gives "3", 0x200 alone gives "2", 0x100 without 0x200 gives "1",
			// and anything else gives "0".
			if ((MainActivity.batteryStyle & 0x200) != 0) {
				if ((MainActivity.batteryStyle & 0x800) != 0)
					previewPref.setValue("3");
				else
					previewPref.setValue("2");
			} else if ((MainActivity.batteryStyle & 0x100) != 0) {
				previewPref.setValue("1");
			} else {
				previewPref.setValue("0");
			}
			previewPref.setOnPreferenceChangeListener(this);
			MyListPreference zipstreaminngPref = (MyListPreference)findPreference("dorvitra_fileopt2_zip_streaming");
			// The fabFlags bit takes precedence over the fontIndex bit, the same order the
			// negative handler below uses.
			if ((MainActivity.fabFlags & 0x400000) != 0)
				zipstreaminngPref.setValue("2");
			else if ((MainActivity.fontIndex & 0x800000) != 0)
				zipstreaminngPref.setValue("1");
			else
				zipstreaminngPref.setValue("0");
			zipstreaminngPref.setOnPreferenceChangeListener(this);
			adBox = (ViewGroup) findViewById(ViewIds.adbox);
			if (MainActivity.adMode == 1)
				adBox.setVisibility(View.VISIBLE);
        } catch (Throwable t) {
        	AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(t), StringIds.errormail_title);
        }
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (adHelper != null) {
			adHelper.stopRefresh();
		}
	}
	
	@Override
	public boolean onPreferenceChange(final Preference preference, Object newValue)
	{
		// Always returns true, so a list or switch takes the new value even while a confirmation
		// dialog is pending, and each dialog's negative handler puts the shown value back. The
		// save at the end runs before the user answers, and a positive answer saves again.
		if (preference.getKey().equals("dorvitra_fileopt2_shortcut")) {
			if ((Boolean)newValue) {
				MainActivity.fabFlags &= ~8;
			} else {
				MainActivity.fabFlags |= 8;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt2_imagefile")) {
			setImageFileOption(String.valueOf(newValue), (MyListPreference)preference);
		} else if (preference.getKey().equals("dorvitra_fileopt2_nocheck")) {
			if (!(Boolean)newValue) {
				MainActivity.fabFlags &= ~0x10;
			} else if ((MainActivity.fabFlags & 0x400000) != 0 || (MainActivity.fontIndex & 0x800000) != 0) {
				final String pref = getString(StringIds.fileopt2nocheck_desc2);
				MessageDialog dialog = new MessageDialog(this, getString(StringIds.fileopt2nocheck), pref) {
					@Override
					public void onPositive()
					{
						MainActivity.fabFlags |= 0x10;
						((MyListPreference)FileOpt2Activity.this.findPreference("dorvitra_fileopt2_zip_streaming")).setValue("0");
						MainActivity.fabFlags &= ~0x400000;
						MainActivity.fontIndex &= ~0x800000;
						MainActivity.saveSettings(FileOpt2Activity.this);
					}

					@Override
					public void onNegative()
					{
						AppUtils.sleepQuietly(100);
						((SwitchPreference)preference).setChecked(false);
					}
				};
				dialog.showDialog();
			} else {
				MainActivity.fabFlags |= 0x10; 
			}
		} else if (preference.getKey().equals("dorvitra_fileopt2_fastdown")) {
			if ((Boolean)newValue)
				MainActivity.fabFlags |= 0x200;
			else
				MainActivity.fabFlags &= ~0x200;
		} else if (preference.getKey().equals("dorvitra_fileopt2_autosync_tellfile")) {
			if ((Boolean)newValue)
				MainActivity.fontIndex |= 0x200000;
			else
				MainActivity.fontIndex &= ~0x200000;
		} else if (preference.getKey().equals("dorvitra_fileopt2_preview")) {
			final String value = String.valueOf(newValue);
			// Snapshot used to detect whether the choice changed any bit.
			int oldX = MainActivity.batteryStyle;
			if ("2".equals(value) || "3".equals(value)) {
				MainActivity.batteryStyle |= 0x100;
				MainActivity.batteryStyle |= 0x200;
				if ("3".equals(value))
					MainActivity.batteryStyle |= 0x800;
				else
					MainActivity.batteryStyle &= ~0x800;
				MessageDialog dialog = new MessageDialog(this, getString(StringIds.preview), getString(StringIds.nopreviewinremote4), false, false);
				dialog.showDialog();
			} else if ("1".equals(value)) {
				MainActivity.batteryStyle |= 0x100;
				MainActivity.batteryStyle &= ~0x200;
			} else {
				MainActivity.batteryStyle &= ~0x100;
				// ~0x300 clears 0x100 and 0x200 but keeps 0x800, for example 0xB00 becomes 0x800,
				// which onCreate still reads as "0".
				MainActivity.batteryStyle &= ~0x300;
			}
			// Any real change marks the file list dirty and closes all remote sessions.
			if (oldX != MainActivity.batteryStyle) {
				MainActivity.filesDirty = true;
				RemoteFile.closeAllSessions();
			}
		} else if (preference.getKey().equals("dorvitra_fileopt2_zip_streaming")) {
			final String value = String.valueOf(newValue);
			if ("0".equals(value)) {
				MainActivity.fabFlags &= ~(0x400000);
				MainActivity.fontIndex &= ~(0x800000);
				// Turning streaming off needs no dialog and marks loadFailed on an open viewer
				// whose sourceKind is 100.
				if (ImageViewActivity.instance != null && ImageViewActivity.instance.sourceKind == 100)
					ImageViewActivity.instance.viewer.loadFailed = true;
			} else {
				final CharSequence pref = AppUtils.toStyledText(getString(StringIds.zipstreaming_desc2));

				MessageDialog dialog = new MessageDialog(this, getString(StringIds.zipstreaming), pref) {
					@Override
					public void onPositive()
					{
						// A positive answer sets exactly one streaming bit, always sets fontIndex
						// 0x1000000, and turns off nocheck because the two conflict.
						if ("1".equals(value)) {
							MainActivity.fontIndex |= 0x800000;
							MainActivity.fabFlags &= ~0x400000;
						} else if ("2".equals(value)) {
							MainActivity.fabFlags |= 0x400000;
							MainActivity.fontIndex &= ~0x800000;
						}
						MainActivity.fontIndex |= 0x1000000;
						if ((MainActivity.fabFlags & 0x10) != 0) {
							((SwitchPreference)FileOpt2Activity.this.findPreference("dorvitra_fileopt2_nocheck")).setChecked(false);
							MainActivity.fabFlags &= ~0x10;
						}
						MainActivity.saveSettings(FileOpt2Activity.this);
					}

					@Override
					public void onNegative()
					{
						AppUtils.sleepQuietly(100);
						// Restores the list from the current bits with onCreate's precedence,
						// because the refused value was already stored.
						if ((MainActivity.fabFlags & 0x400000) != 0)
							((MyListPreference)preference).setValue("2");
						else if ((MainActivity.fontIndex & 0x800000) != 0)
							((MyListPreference)preference).setValue("1");
						else
							((MyListPreference)preference).setValue("0");
					}
				};
				dialog.showDialog();
			}
		}
		MainActivity.saveSettings(this);
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ActivityTracker.onActivityOpened(this);

		int screenOrientation = MainActivity.orientation;
		// ActivityInfo value 4 (sensor) is replaced with 10 (full sensor).
		if (screenOrientation == 4)
			screenOrientation = 10;
		setRequestedOrientation(screenOrientation);
		AppUtils.applyWindowFlags(getWindow(), MainActivity.fullscreenMode);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus) {
			startAd();
			// Only the three known keys open a dialog, and an unknown key returns without setting
			// popupShown, so it is checked again on each focus gain to no effect.
			if (!popupShown && popupKey != null) {
				if ("dorvitra_fileopt2_imagefile".equals(popupKey)) {
					MyListPreference mylp = (MyListPreference)findPreference("dorvitra_fileopt2_imagefile");
					if (mylp != null)
						mylp.openDialog();
				} else if ("dorvitra_fileopt2_zip_streaming".equals(popupKey)) {
					MyListPreference mylp = (MyListPreference)findPreference("dorvitra_fileopt2_zip_streaming");
					if (mylp != null)
						mylp.openDialog();
				} else if ("dorvitra_fileopt2_preview".equals(popupKey)) {
					MyListPreference mylp = (MyListPreference)findPreference("dorvitra_fileopt2_preview");
					if (mylp != null)
						mylp.openDialog();
				} else {
					return;
				}
				popupShown = true;
			}
		} else {
			// On focus loss the banner stops refreshing and the helper is dropped, and the next
			// focus gain creates a new one.
			if (adHelper != null) {
				adHelper.stopRefresh();
				adHelper = null;
			}
		}
	}

	public void startAd()
	{
		// Any previous helper is stopped first, but when adMode is not 1 no new one is created and
		// the stopped helper stays referenced.
		if (adHelper != null)
			adHelper.stopRefresh();

		if (MainActivity.adMode == 1) {
			adHelper = AdBannerController.createFixedBanner(adBox, this);
			adHelper.flushPending();
		}
	}
}
