/*
 * Shows a settings screen for file-browsing options and maps each switch or list entry onto bits
 * of the static flag integers held by MainActivity (actionFlags, fabFlags, viewFlags, miscFlags).
 * onCreate loads the stored settings, reads those bits to set each preference's starting state and
 * registers this activity as the change listener. onPreferenceChange then rewrites the matching
 * bits, marks open viewer screens or lists for reload through their static instance fields, and
 * calls MainActivity.saveSettings. When MainActivity.adMode is 1 a banner runs in the ad
 * container: it starts on window focus and after configuration changes, stops on focus loss and
 * destroy, and restarts once the last dialog from createDialogBuilder is dismissed.
 */
package my.download;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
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
public class FileOptActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    /**
     * Current banner controller, or null when none is running; replaced by startAd and cleared
     * when the window loses focus.
     */
    AdBannerController adBanner;
    ViewGroup adContainer;
    /**
     * Checked in onConfigurationChanged to decide whether the banner is restarted after a
     * configuration change.
     */
    boolean showAds;
    /**
     * Number of dialogs built through createDialogBuilder in ad mode 1 that are not yet dismissed;
     * raised when the builder is made, lowered in each dialog's dismiss listener.
     */
    int openDialogs;
    
    /**
     * Reports which viewer bit is set, with 0x100 taking precedence over 0x80 when both are set.
     * The result (256, 128 or 0) becomes the list value through String.valueOf, so the list
     * entries must be "256", "128" and "0".
     */
    private int getViewerFlag()
    {
        if((MainActivity.actionFlags & 0x100) != 0) return 0x100;
        if((MainActivity.actionFlags & 0x80) != 0) return 0x80;
        return 0;
    }
    
    /**
     * Sets the browser and file-list dirty flags and the reload or relayout flag of each viewer
     * screen whose static instance exists; it only sets flags and reloads nothing itself.
     */
    private void refreshViewers()
    {
        MainActivity.browserDirty = true;
        MainActivity.filesDirty = true;
        if(TextViewActivity.instance != null) TextViewActivity.instance.needsReload = true;
        if(TextRecycleViewActivity.instance != null) TextRecycleViewActivity.instance.needsRelayout = true;
        // The check is on the instance having a viewer, while the flag written is static on the
        // class.
        if(ImageViewActivity.instance != null && ImageViewActivity.instance.viewer != null) ImageViewActivity.needsReload = true;
        if(ImageRecycleViewActivity.instance != null) ImageRecycleViewActivity.pendingRefresh = true;
        if(ImageRecycleViewHorizontal.instance != null) ImageRecycleViewHorizontal.resumePending = true;
    }
    
    /**
     * Inverse of getViewerFlag: "256" sets 0x100 and clears 0x80, "128" does the reverse, and any
     * other string clears both. For example "0" clears both bits, so getViewerFlag then returns 0
     * and the list shows "0" next time.
     */
    private void setViewerFlags(String v)
    {
        if("256".equals(v))
        {
            MainActivity.actionFlags |= 0x100;
            MainActivity.actionFlags &= ~0x80;
        }
        else
        if("128".equals(v))
        {
            MainActivity.actionFlags &= ~0x100;
            MainActivity.actionFlags |= 0x80;
        }
        else
        {
            MainActivity.actionFlags &= ~0x100;
            MainActivity.actionFlags &= ~0x180;
        }
    }
    
    /**
     * In ad mode 1 the builder carries an ad box as its view and its show() attaches a dismiss
     * listener; the counter is raised here, at build time. Other modes get a plain builder and the
     * counter is left alone.
     */
    public AlertDialog.Builder createDialogBuilder()
    {
        if(MainActivity.adMode == 1)
        {
            // The banner is restarted once every dialog opened here has been dismissed
            AlertDialog.Builder ab = new AlertDialog.Builder(this)
            {
                @Override
                public AlertDialog show()
                {
                    // The listener is attached after super.show() has returned the dialog; it
                    // still fires when that dialog is later dismissed.
                    final AlertDialog adi = super.show();
                    adi.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                         @Override
                         public void onDismiss(DialogInterface dialog)
                         {
                             // With two dialogs open, the first dismissal takes the count from 2
                             // to 1 and does nothing; the second takes it to 0 and restarts the
                             // banner.
                             if(--openDialogs == 0) startAd();
                         }
                    });
                    return adi;
                }
            }.setView(BrowserUtils.createAdBox(this));
            ++openDialogs;
            return ab;
        }
        else return new AlertDialog.Builder(this);
    }
    
    /**
     * Takes a View so it fits the click-handler signature; it only finishes the activity.
     */
    public void closeMe(View v)
    {
        this.finish();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocale(this);
        // The banner restart is deferred to a layout callback on the decor view rather than run at
        // once.
        if(showAds) AppUtils.runOnLayout(this.getWindow().getDecorView(), new Runnable()
        {
            @Override
            public void run()
            {
                // When MainActivity.dirCount is below 10 the existing banner instances are
                // destroyed before a new one is started.
                if(MainActivity.dirCount < 10) AdBannerController.destroyInstances();
                startAd();
            }
        });
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Android requires window features to be requested before content is set, so this comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        MainActivity.setCurrentActivity(this);
        // Settings are loaded before any flag is read below, so each preference starts from the
        // stored values.
        MainActivity.loadSettings(getSharedPreferences("guelga-pref", MODE_PRIVATE));
        AppUtils.applyTheme(this, false);
        
        if(MainActivity.fullscreenMode > 0) getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The title view then gets the settings title with its "{9}" placeholder replaced by the
        // app name.
        setContentView(LayoutIds.setuplayout);
        ((TextView)findViewById(ViewIds.textView1)).setText(getString(StringIds.settings_title).replace("{9}", getString(StringIds.app_name)));
        // Preferences must be inflated before findPreference can return them.
        addPreferencesFromResource(XmlRes.pref_fileopt);
        // Any failure in the lookups or casts below, such as a key missing from the XML giving
        // null, is reported through the error dialog instead of crashing; preferences after the
        // failing one keep their defaults and have no listener.
        try
        {
            /* File Options */
            SwitchPreference spref = (SwitchPreference) findPreference("dorvitra_fileopt_iconcolor");
            // Each switch mirrors one bit, and each gets this activity as listener so
            // onPreferenceChange can write the bit back.
            spref.setChecked((MainActivity.actionFlags & 1) != 0);
            spref.setOnPreferenceChangeListener(this);

            spref = (SwitchPreference) findPreference("dorvitra_fileopt_multiselect");
            spref.setChecked((MainActivity.actionFlags & 4) != 0);
            spref.setOnPreferenceChangeListener(this);

            ListPreference lpref = (ListPreference) findPreference("dorvitra_fileopt_morehistory2");
            // Precedence order: fileFlags 0x10 gives "-1", then fabFlags 0x8000 gives "2", then
            // 0x10000 gives "4", and otherwise "1".
            if((MainActivity.actionFlags & 0x10) != 0) lpref.setValue("-1");
            else if((MainActivity.fabFlags & 0x8000) != 0) lpref.setValue("2");
            else if((MainActivity.fabFlags & 0x10000) != 0) lpref.setValue("4");
            else lpref.setValue("1");
            lpref.setOnPreferenceChangeListener(this);

            lpref = (ListPreference) findPreference("dorvitra_fileopt_selectviewer2");
            lpref.setValue(String.valueOf(getViewerFlag()));
            lpref.setOnPreferenceChangeListener(this);

            spref = (SwitchPreference) findPreference("dorvitra_fileopt_newfile");
            spref.setChecked((MainActivity.actionFlags & 0x4000) != 0);
            spref.setOnPreferenceChangeListener(this);

            spref = (SwitchPreference) findPreference("dorvitra_fileopt_vibrate");
            // Inverted: the switch is on when bit 0x10000 is clear, so the bit records the off
            // state.
            spref.setChecked((MainActivity.actionFlags & 0x10000) == 0);
            spref.setOnPreferenceChangeListener(this);

            lpref = (ListPreference) findPreference("dorvitra_fileopt_previewcenter2");
            // Precedence: actionFlags 0x400000 gives "1", then viewFlags 0x100 gives "2", then
            // 0x200 gives "3", otherwise "0".
            if((MainActivity.actionFlags & 0x400000) != 0) lpref.setValue("1");
            else if((MainActivity.viewFlags & 0x100) != 0) lpref.setValue("2");
            else if((MainActivity.viewFlags & 0x200) != 0) lpref.setValue("3");
            else lpref.setValue("0");
            lpref.setOnPreferenceChangeListener(this);

            spref = (SwitchPreference) findPreference("dorvitra_fileopt_lastopen");
            spref.setChecked((MainActivity.actionFlags & 0x2000000) != 0);
            spref.setOnPreferenceChangeListener(this);

            spref = (SwitchPreference) findPreference("dorvitra_fileopt_fileinfo");
            spref.setChecked((MainActivity.actionFlags & 0x10000000) != 0);
            spref.setOnPreferenceChangeListener(this);

            spref = (SwitchPreference) findPreference("dorvitra_fileopt_autobackup");
            spref.setChecked((MainActivity.miscFlags & 0x80) != 0);
            spref.setOnPreferenceChangeListener(this);

            spref = (SwitchPreference) findPreference("dorvitra_fileopt_scrollbar");
            spref.setChecked((MainActivity.miscFlags & 0x100) != 0);
            spref.setOnPreferenceChangeListener(this);

            lpref = (ListPreference) findPreference("dorvitra_fileopt_winsort2");
            // viewFlags 0x80 ("2") wins over miscFlags 0x1000 ("1"); neither set gives "0".
            if((MainActivity.viewFlags & 0x80) != 0) lpref.setValue("2");
            else if((MainActivity.miscFlags & 0x1000) != 0) lpref.setValue("1");
            else lpref.setValue("0");
            lpref.setOnPreferenceChangeListener(this);
            
            lpref = (ListPreference) findPreference("dorvitra_fileopt_trimend");
            // First matching bit wins, in the order 0x800, 0x1000, 0x2000, 0x20000; none set gives
            // "0".
            if((MainActivity.fabFlags & 0x800) != 0) lpref.setValue("1");
            else if((MainActivity.fabFlags & 0x1000) != 0) lpref.setValue("2");
            else if((MainActivity.fabFlags & 0x2000) != 0) lpref.setValue("3");
            else if((MainActivity.fabFlags & 0x20000) != 0) lpref.setValue("-1");
            else lpref.setValue("0");
            lpref.setOnPreferenceChangeListener(this);

            spref = (SwitchPreference) findPreference("dorvitra_fileopt_slash");
            spref.setChecked((MainActivity.miscFlags & 0x100000) != 0);
            spref.setOnPreferenceChangeListener(this);

            /* Ads */
            adContainer = (ViewGroup)findViewById(ViewIds.adbox);
            // The ad box is made visible only in ad mode 1; otherwise it keeps the visibility the
            // layout gives it.
            if(MainActivity.adMode == 1) adContainer.setVisibility(View.VISIBLE);
        }
        catch(Throwable t)
        {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(t), StringIds.errormail_title);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The banner's refresh is stopped after the activity has been torn down.
        if(adBanner != null) adBanner.stopRefresh();
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Snapshot of actionFlags used at the end to detect toggles of bits 0x400000, 1,
        // 0x10000000 and 0x4000; only actionFlags is compared there.
        int oldflags = MainActivity.actionFlags;
        String key = preference.getKey();
        if(key.equals("dorvitra_fileopt_iconcolor"))
        {
            // Switch preferences deliver a Boolean, list preferences a String.
            if(((Boolean)newValue)) MainActivity.actionFlags |= 1;
            else MainActivity.actionFlags &= ~1;
        }
        else if(key.equals("dorvitra_fileopt_multiselect"))
        {
            if(((Boolean)newValue)) MainActivity.actionFlags |= 4;
            else MainActivity.actionFlags &= ~4;
        }
        else if(key.equals("dorvitra_fileopt_morehistory2"))
        {
            MainActivity.actionFlags &= ~0x10;
            MainActivity.fabFlags &= ~0x8000;
            // 0x18000 is 0x8000 | 0x10000, so both history bits in fabFlags are cleared before one
            // is set.
            MainActivity.fabFlags &= ~0x18000;
        	// Any other value, such as "1", leaves all three history bits clear, which onCreate
        	// reads back as "1".
        	if("2".equals(newValue)) MainActivity.fabFlags |= 0x8000;
        	else if("4".equals(newValue)) MainActivity.fabFlags |= 0x10000;
        	else if("-1".equals(newValue)) MainActivity.actionFlags |= 0x10;
        }
        else if(key.equals("dorvitra_fileopt_selectviewer2"))
        {
            // String.valueOf turns the new list value into the string setViewerFlags compares.
            setViewerFlags(String.valueOf(newValue));
        }
        else if(key.equals("dorvitra_fileopt_newfile"))
        {
            if(((Boolean)newValue)) MainActivity.actionFlags |= 0x4000;
            else MainActivity.actionFlags &= ~0x4000;
        }
        else if(key.equals("dorvitra_fileopt_vibrate"))
        {
            // Inverted like in onCreate: turning the switch off sets the bit.
            if(!((Boolean)newValue)) MainActivity.actionFlags |= 0x10000;
            else MainActivity.actionFlags &= ~0x10000;
        }
        else if(key.equals("dorvitra_fileopt_previewcenter2"))
        {
            // Snapshots let filesDirty be set only when a bit really changed; choosing "2" when
            // only viewFlags 0x100 was already set clears and resets the same bit, so nothing is
            // marked.
            final int oldv0 = MainActivity.actionFlags;
            final int oldm0 = MainActivity.viewFlags;
            MainActivity.actionFlags &= ~0x400000;
            MainActivity.viewFlags &= ~0x100;
            MainActivity.viewFlags &= ~0x300;
        	// "0" or any unmatched value leaves all three preview bits clear.
        	if("1".equals(newValue)) MainActivity.actionFlags |= 0x400000;
        	else if("2".equals(newValue)) MainActivity.viewFlags |= 0x100;
        	else if("3".equals(newValue)) MainActivity.viewFlags |= 0x200;
            if((MainActivity.actionFlags != oldv0) || (MainActivity.viewFlags != oldm0))
                MainActivity.filesDirty = true;
        }
        else if(key.equals("dorvitra_fileopt_lastopen"))
        {
            if(((Boolean)newValue)) MainActivity.actionFlags |= 0x2000000;
            else MainActivity.actionFlags &= ~0x2000000;
        }
        else if(key.equals("dorvitra_fileopt_fileinfo"))
        {
            if(((Boolean)newValue)) MainActivity.actionFlags |= 0x10000000;
            else MainActivity.actionFlags &= ~0x10000000;
        }
        else if(key.equals("dorvitra_fileopt_autobackup"))
        {
            if(((Boolean)newValue)) MainActivity.miscFlags |= 0x80;
            else MainActivity.miscFlags &= ~0x80;
        }
        else if(key.equals("dorvitra_fileopt_scrollbar"))
        {
            if(((Boolean)newValue)) MainActivity.miscFlags |= 0x100;
            else MainActivity.miscFlags &= ~0x100;
        }
        else if(key.equals("dorvitra_fileopt_winsort2"))
        {
            // Snapshots compared at the end of this branch to decide whether viewers need a
            // refresh.
            final int oldq0 = MainActivity.miscFlags;
            final int oldm0 = MainActivity.viewFlags;
            
            MainActivity.miscFlags &= ~0x1000;
            MainActivity.viewFlags &= ~0x80;
            
            final String s = String.valueOf(newValue);
            // "2" sets viewFlags 0x80 and shows no dialog; "0" or "1" show a follow-up dialog
            // whose two buttons clear or set miscFlags 0x2000.
            if("2".equals(s)) MainActivity.viewFlags |= 0x80;
            else
            {
                if("1".equals(s)) MainActivity.miscFlags |= 0x1000;
                
                String s2 = getString(StringIds.fileopt_nocap_desc) + "\n\n" + getString(StringIds.currentvalue);
                // The message names the current choice by checking miscFlags 0x2000.
                if((MainActivity.miscFlags & 0x2000) != 0) s2 += getString(StringIds.fileopt_nocap2);
                else s2 += getString(StringIds.fileopt_cap);

                // No dialog is shown while the activity is finishing. Building through
                // createDialogBuilder lets the banner restart when this dialog closes.
                if(!isFinishing()) createDialogBuilder().setTitle(StringIds.fileopt_nocap).setMessage(AppUtils.styleDescription(s2, AppUtils.getAccentColor())).setNegativeButton(StringIds.fileopt_cap,
                        new DialogInterface.OnClickListener()
                        {
                             public void onClick(DialogInterface dialog, int which)
                             {
                                 // Viewers are refreshed only when the bit actually flips; the
                                 // save is repeated here because these clicks happen after
                                 // onPreferenceChange has already saved.
                                 if((MainActivity.miscFlags & 0x2000) != 0) refreshViewers();
                                 MainActivity.miscFlags &= ~0x2000;
                                 MainActivity.saveSettings(FileOptActivity.this);
                             }
                        }).setPositiveButton(StringIds.fileopt_nocap2,
                        new DialogInterface.OnClickListener()
                        {
                             public void onClick(DialogInterface dialog, int which)
                             {
                                 if((MainActivity.miscFlags & 0x2000) == 0) refreshViewers();
                                 MainActivity.miscFlags |= 0x2000;
                                 MainActivity.saveSettings(FileOptActivity.this);
                             }
                        }).show();
            }
            // For example going from "1" to "2" clears miscFlags 0x1000 and sets viewFlags 0x80,
            // so viewers are refreshed; choosing the same value again changes neither bit and
            // refreshes nothing.
            if((((oldq0 & 0x1000) != 0) != ((MainActivity.miscFlags & 0x1000) != 0)) ||
               (((oldm0 & 0x80) != 0) != ((MainActivity.viewFlags & 0x80) != 0)))
                refreshViewers();
        }
        else if(key.equals("dorvitra_fileopt_slash"))
        {
            // Viewer screens are flagged only when the bit flips; unlike refreshViewers, the
            // browser and file-list dirty flags are not touched here.
            final boolean oldslash = (MainActivity.miscFlags & 0x100000) != 0;
            if(((Boolean)newValue)) MainActivity.miscFlags |= 0x100000;
            else MainActivity.miscFlags &= ~0x100000;
            
            if(oldslash != ((MainActivity.miscFlags & 0x100000) != 0))
            {
                if(TextViewActivity.instance != null) TextViewActivity.instance.needsReload = true;
                if(TextRecycleViewActivity.instance != null) TextRecycleViewActivity.instance.needsRelayout = true;
                if(ImageViewActivity.instance != null && ImageViewActivity.instance.viewer != null) ImageViewActivity.needsReload = true;
                if(ImageRecycleViewActivity.instance != null) ImageRecycleViewActivity.pendingRefresh = true;
                if(ImageRecycleViewHorizontal.instance != null) ImageRecycleViewHorizontal.resumePending = true;
            }
        }
        else if(key.equals("dorvitra_fileopt_trimend"))
        {
            // The last mask 0x23800 covers 0x800, 0x1000, 0x2000 and 0x20000, so all four trim
            // bits are clear before at most one is set; "0" leaves none set.
            MainActivity.fabFlags &= ~0x800;
            MainActivity.fabFlags &= ~0x1800;
            MainActivity.fabFlags &= ~0x3800;
            MainActivity.fabFlags &= ~0x23800;
            if("1".equals(newValue)) MainActivity.fabFlags |= 0x800;
            else if("2".equals(newValue)) MainActivity.fabFlags |= 0x1000;
            else if("3".equals(newValue)) MainActivity.fabFlags |= 0x2000;
            else if("-1".equals(newValue)) MainActivity.fabFlags |= 0x20000;
            
            // Unlike other branches the list is marked dirty even if the value did not change, and
            // the ellipsize mode is reapplied at once to the name views of any open viewers.
            MainActivity.filesDirty = true;
            if(ImageViewActivity.instance != null && ImageViewActivity.instance.fileText != null)
                BrowserUtils.setEllipsizeMode(ImageViewActivity.instance.fileText, true);
            if(ImageRecycleViewActivity.instance != null && ImageRecycleViewActivity.instance.fileNameView != null)
                BrowserUtils.setEllipsizeMode(ImageRecycleViewActivity.instance.fileNameView, true);
            if(TextRecycleViewActivity.instance != null && TextRecycleViewActivity.instance.titleView != null)
                BrowserUtils.setEllipsizeMode(TextRecycleViewActivity.instance.titleView, true);
            if(TextViewActivity.instance != null)
            {
                TextViewActivity.instance.needsReload = true;
                // The text view's timers are released as well as the view being flagged for
                // reload.
                if(TextViewActivity.instance.textView != null)
                    TextViewActivity.instance.textView.releaseTimers();
            }
            if(ImageRecycleViewHorizontal.instance != null && ImageRecycleViewHorizontal.instance.fileNameView != null)
                BrowserUtils.setEllipsizeMode(ImageRecycleViewHorizontal.instance.fileNameView, true);
        }
        
        // Flags that change how the file list looks force a list refresh
        if(((oldflags & 0x400000) == 0) != ((MainActivity.actionFlags & 0x400000) == 0))
            MainActivity.filesDirty = true;
        // Changing the icon-colour bit marks the file list dirty.
        if(((oldflags & 1) == 0) != ((MainActivity.actionFlags & 1) == 0))
            MainActivity.filesDirty = true;
        // A change of bit 0x10000000 refreshes the browser and the recent list immediately instead
        // of only setting a dirty flag.
        if(((oldflags & 0x10000000) == 0) != ((MainActivity.actionFlags & 0x10000000) == 0))
        {
            if(MainActivity.browser != null) MainActivity.browser.refresh();
            if(MainActivity.recentFragment != null) MainActivity.recentFragment.onListsChanged(null, null);
        }
        // Changing bit 0x4000 marks the file list dirty.
        if(((oldflags & 0x4000) == 0) != ((MainActivity.actionFlags & 0x4000) == 0))
            MainActivity.filesDirty = true;
        
        // Every change is saved at once; returning true lets the preference store its new value.
        MainActivity.saveSettings(this);
        return true;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The tracker is told of opening here in onResume and of finishing in onStop.
        ActivityTracker.onActivityOpened(this);
        setRequestedOrientation(MainActivity.orientation == 4 ? 10 : MainActivity.orientation);
        // Window brightness is applied from MainActivity.lastTab on every resume.
        AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);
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
        // Gaining focus starts a banner; losing it, for example to a dialog, stops the banner and
        // drops the controller.
        if(hasFocus) startAd();
        else
        {
            if(adBanner != null)
            {
                adBanner.stopRefresh();
                adBanner = null;
            }
        }
    }
    
    /**
     * Any running banner is stopped before being replaced; outside ad mode 1 it is only stopped.
     */
    public void startAd()
    {
        if(adBanner != null) adBanner.stopRefresh();
        if(MainActivity.adMode == 1)
        {
            adBanner = AdBannerController.createFixedBanner(adContainer, this);
            // flushPending is called right after the fixed banner is created in the ad container.
            adBanner.flushPending();
        }
    }
}
