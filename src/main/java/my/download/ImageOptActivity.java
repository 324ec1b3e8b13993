/*
 * Shows the image options screen and maps each switch or list to bits of static flag words in
 * MainActivity: keepRatio, recentFileFlags, fsType, fontIndex, stateFlags and aniMode2. onCreate
 * loads the settings and sets each preference from those bits. onPreferenceChange then updates the
 * bits for the changed key, may open a help or confirmation dialog, flags open viewers
 * (ImageViewActivity, ImageRecycleViewActivity, ImageRecycleViewHorizontal) to reload, and saves
 * the settings. Dialogs come from createDialogBuilder, which in ad mode 1 adds an ad box and
 * counts open dialogs so the banner restarts when the last one closes. Banner state follows window
 * focus and the lifecycle through startAd and AdBannerController.
 */
package my.download;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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

import my.dorvitra.BrowserUtils;

@SuppressLint("NewApi")
public class ImageOptActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Current banner. startAd replaces it, and it is stopped on focus loss and on destroy; only
     * focus loss also sets it to null.
     */
    AdBannerController adController;
    /**
     * Class name from the intent extra "class". When it is "ImageRecycleViewActivity",
     * duplicate-mode changes refresh that activity instead of the image viewer.
     */
    String callerClass;
    /**
     * Ad box view found in onCreate; startAd builds the banner inside it.
     */
    ViewGroup adContainer;
    /**
     * When true, a configuration change restarts the banner after the next layout pass.
     */
    boolean adRefreshPending;
    /**
     * Value of the intent extra "popup", read in onCreate.
     */
    String popupExtra;
    /**
     * Number of ad-mode dialog builders made but not yet dismissed; the banner restarts when it
     * falls back to zero.
     */
    int openDialogCount;

    /**
     * Sets the list value from fsType. No 0x800000 bit gives "0"; otherwise 0x1000000 gives "3",
     * then 0x2000000 gives "10", else "2". Bit 0x1000000 wins when both mode bits are set, so
     * 0x800000|0x1000000|0x2000000 shows "3". It is also called after a declined confirmation to
     * put the list back to the stored mode.
     */
    private ListPreference initDoubleTapPreference() {
        ListPreference listPreference = (ListPreference) findPreference("dorvitra_imageopt_doubletap");
        int flags = MainActivity.fsType;
        listPreference.setValue((flags & 8388608) == 0 ? "0" : (flags & 16777216) != 0 ? "3" : (flags & 33554432) != 0 ? "10" : "2");
        return listPreference;
    }

    /**
     * Inverse of initDoubleTapPreference. It clears all three double-tap bits first so old mode
     * bits never mix with new ones, then sets them for "2", "3" or "10". "0" or any other value
     * leaves all three clear, which reads back as "0". It does not save; callers do.
     */
    private void applyDoubleTapMode(Object value) {
        // Double-tap mode bits: 0x800000 enabled, 0x1000000 mode "3", 0x2000000 mode "10"
        MainActivity.fsType = MainActivity.fsType & -8388609;
        MainActivity.fsType = MainActivity.fsType & (-16777217);
        MainActivity.fsType = MainActivity.fsType & (-33554433);
        MainActivity.fsType = "2".equals(value) ? MainActivity.fsType | 8388608 : "3".equals(value) ? MainActivity.fsType | 8388608 | 16777216 : "10".equals(value) ? MainActivity.fsType | 8388608 | 33554432 : MainActivity.fsType;
    }

    /**
     * Resets the open viewer to its first page side and default view so the two-page arrangement
     * is rebuilt. Example: wasTwoPage true and bit 0x400000 now set gives true ^ false, so the
     * reset runs.
     */
    private void refreshTwoPageLayout(boolean wasTwoPage) {
        // wasTwoPage is the two-page state captured before the flag changed. The page side and view are
        // reset only when the stored flag now disagrees with it.
        if (wasTwoPage ^ ((MainActivity.recentFileFlags & 4194304) == 0)) {
            ImageViewActivity imageViewActivity = ImageViewActivity.instance;
            if (imageViewActivity != null) {
                ImageViewView imageViewView = imageViewActivity.viewer;
                imageViewView.pageSide = 0;
                imageViewView.setView(ImageViewView.defaultView);
            }
        }
    }

    /**
     * Stores the animated-image switch in aniMode2. The "currently on" test reads any bit of
     * 0xFF00, while enabling sets only 0x100. When the state flips, an open viewer whose page list
     * reports getHeight2() other than 2 is marked loadFailed so it reloads.
     */
    private void setAnimatedGifEnabled(boolean enabled) {
        if (((MainActivity.aniMode2 & 65280) != 0) ^ enabled) {
            ImageViewActivity imageViewActivity = ImageViewActivity.instance;
            if (imageViewActivity != null && imageViewActivity.viewer.pageList.getHeight2() != 2) {
                ImageViewActivity.instance.viewer.loadFailed = true;
            }
        }
        // Disabling keeps only the low byte, clearing 0x100 and every higher bit.
        if (!enabled) {
            MainActivity.aniMode2 &= 255;
            return;
        }
        // Enabling also sets recentFileFlags bit 0x800000 and shows the limits dialog on each
        // enable, unless the activity is finishing.
        MainActivity.aniMode2 |= 256;
        if (!isFinishing()) {
            MainActivity.recentFileFlags |= 8388608;
            createDialogBuilder().setTitle(StringIds.gifani).setMessage(AppUtils.toStyledText(getString(StringIds.gifani_limit))).setPositiveButton(StringIds.ook, null).show();
        }
    }

    /**
     * Opens the arrangement choice only when the new value has bit 1 set, that is, on enabling.
     * The message appends the current arrangement, read from arrangeImage bit 1.
     */
    private void showKeepRatioDialog(int newValue) {
        if ((newValue & 1) != 0 && !isFinishing()) {
            String message = getString(StringIds.arrangeimage_desc) + "\n\n" + getString(StringIds.currentvalue);
            createDialogBuilder().setTitle(StringIds.keeprate).setMessage(AppUtils.styleDescription(((MainActivity.arrangeImage & 1) != 0 ? message + getString(StringIds.arrangecenter) : message + getString(StringIds.arrangeleft)), AppUtils.getAccentColor())).setPositiveButton(StringIds.arrangecenter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Each button saves at once, because onPreferenceChange has already saved
                    // before the user answers.
                    MainActivity.arrangeImage |= 1;
                    MainActivity.saveSettings(ImageOptActivity.this);
                }
            }).setNegativeButton(StringIds.arrangeleft, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MainActivity.arrangeImage &= -2;
                    MainActivity.saveSettings(ImageOptActivity.this);
                }
            }).show();
        }
    }

    /**
     * Runs before keepRatio receives the new value, so keepRatio still holds the old duplicate
     * bit. The dialog sets or clears sub-option bit 4 and saves it. The trailing block asks open
     * views to redraw whenever bit 2 flips, in either direction.
     */
    private void showDuplicateDialog(int newValue) {
        // wasDuplicate is the duplicate state before this change, since the caller has not stored the new
        // flags yet. The dialog only opens on an off to on change.
        boolean wasDuplicate = (MainActivity.keepRatio & 2) != 0;
        // wasDetailed holds the sub-option bit as it was when the dialog opened. Each button refreshes a
        // view only if the choice differs from it.
        final boolean wasDetailed = (MainActivity.keepRatio & 4) != 0;
        if ((newValue & 2) != 0 && !wasDuplicate && !isFinishing()) {
            String message = getString(StringIds.dividedetail_desc2) + "\n\n" + getString(StringIds.currentvalue);
            createDialogBuilder().setTitle(StringIds.dividedetail).setMessage(AppUtils.styleDescription(((MainActivity.keepRatio & 4) != 0 ? message + getString(StringIds.dividedetail_yes) : message + getString(StringIds.notuseit)), AppUtils.getAccentColor())).setNeutralButton(StringIds.dividedetail_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MainActivity.keepRatio |= 4;
                    MainActivity.saveSettings(ImageOptActivity.this);
                    if (!wasDetailed) {
                        // When opened from ImageRecycleViewActivity and that activity still
                        // exists, only its pending-refresh flag is set. Otherwise the image
                        // viewer, if open, is told to redo its view mode.
                        if ("ImageRecycleViewActivity".equals(ImageOptActivity.this.callerClass)) {
                            ImageRecycleViewActivity imageRecycleViewActivity = ImageRecycleViewActivity.instance;
                            if (imageRecycleViewActivity != null) {
                                ImageRecycleViewActivity.pendingRefresh = true;
                                return;
                            }
                        }
                        ImageViewActivity imageViewActivity = ImageViewActivity.instance;
                        if (imageViewActivity != null) {
                            imageViewActivity.pendingViewMode = true;
                        }
                    }
                }
            }).setPositiveButton(StringIds.noo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MainActivity.keepRatio &= -5;
                    MainActivity.saveSettings(ImageOptActivity.this);
                    if (wasDetailed) {
                        if ("ImageRecycleViewActivity".equals(ImageOptActivity.this.callerClass)) {
                            ImageRecycleViewActivity imageRecycleViewActivity = ImageRecycleViewActivity.instance;
                            if (imageRecycleViewActivity != null) {
                                ImageRecycleViewActivity.pendingRefresh = true;
                                return;
                            }
                        }
                        ImageViewActivity imageViewActivity = ImageViewActivity.instance;
                        if (imageViewActivity != null) {
                            imageViewActivity.pendingViewMode = true;
                        }
                    }
                }
            }).show();
        }
        // Example: old keepRatio 0 and newValue 2 give true ^ false, so a refresh is queued.
        // Turning it off from 2 to 0 gives false ^ true, which also queues one.
        if (((newValue & 2) != 0) ^ wasDuplicate) {
            if ("ImageRecycleViewActivity".equals(this.callerClass)) {
                ImageRecycleViewActivity imageRecycleViewActivity = ImageRecycleViewActivity.instance;
                if (imageRecycleViewActivity != null) {
                    ImageRecycleViewActivity.pendingRefresh = true;
                    return;
                }
            }
            ImageViewActivity imageViewActivity = ImageViewActivity.instance;
            if (imageViewActivity != null) {
                imageViewActivity.pendingViewMode = true;
            }
        }
    }

    /**
     * Warns when refinement is turned on while keepRatio bit 0x80 is already set.
     */
    private void showRefinePdfDialog(int newValue) {
        // Casting to byte makes the test negative exactly when bit 0x80 of keepRatio is set.
        // Example: 0x80 casts to -128.
        if ((newValue & 8) != 0 && (byte) MainActivity.keepRatio < 0 && !isFinishing()) {
            createDialogBuilder().setTitle(StringIds.refinepdf).setMessage(StringIds.norefinepdf).setPositiveButton(StringIds.ook, null).show();
        }
    }

    /**
     * Outside ad mode 1 this returns a plain builder. In ad mode 1 the builder carries an ad box
     * view and adds one to openDialogCount when it is made. Its show() attaches a dismiss listener
     * that subtracts one and calls startAd at zero. Example: two open dialogs give 2; the first
     * dismissal leaves 1, and the second reaches 0 and restarts the banner.
     */
    public AlertDialog.Builder createDialogBuilder() {
        if (MainActivity.adMode != 1) {
            return new AlertDialog.Builder(this);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this) {
            @Override
            public AlertDialog show() {
                AlertDialog create = super.show();
                create.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        ImageOptActivity imageOptActivity = ImageOptActivity.this;
                        int i = imageOptActivity.openDialogCount - 1;
                        imageOptActivity.openDialogCount = i;
                        if (i == 0) {
                            imageOptActivity.startAd();
                        }
                    }
                });
                return create;
            }
        }.setView(BrowserUtils.createAdBox(this));
        // The count rises when the builder is made, not when it is shown; every caller in this
        // class shows its builder straight away.
        this.openDialogCount++;
        return builder;
    }

    /**
     * Finishes the screen; the View parameter fits a layout onClick handler.
     */
    public void closeMe(View view) {
        finish();
    }

    /**
     * Reapplies the locale after a configuration change. If a banner refresh is pending, it waits
     * for layout. Then, when MainActivity.dirCount is below 10, it destroys all banner instances
     * before starting a new banner in the resized container.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        AppUtils.applyLocale(this);
        if (this.adRefreshPending) {
            AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.dirCount < 10) {
                        AdBannerController.destroyInstances();
                    }
                    ImageOptActivity.this.startAd();
                }
            });
        }
    }

    /**
     * Order matters here. The no-title feature is requested before super.onCreate and
     * setContentView, because Android needs window features before content is added. Settings are
     * loaded before any preference reads the flag words.
     */
    @Override
    public void onCreate(Bundle bundle) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        MainActivity.initActivity(this);
        MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
        AppUtils.applyTheme(this, false);
        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(LayoutIds.setuplayout);
        ((TextView) findViewById(ViewIds.textView1)).setText(getString(StringIds.settings_title).replace("{9}", getString(StringIds.app_name)));
        // Intent extras are read before the preferences are wired, so callerClass is set before
        // the first change arrives.
        this.popupExtra = getIntent().getStringExtra("popup");
        this.callerClass = getIntent().getStringExtra("class");
        addPreferencesFromResource(XmlRes.pref_imageopt);
        // Any failure while wiring preferences is caught and shown through the error-report dialog
        // instead of crashing. One example is findPreference returning null for a key absent from
        // pref_imageopt.
        try {
            SwitchPreference switchPreference = (SwitchPreference) findPreference("dorvitra_imageopt_anigif");
            // Above API 27 the summary lists GIF, WEBP and AVIF; otherwise only GIF.
            switchPreference.setSummary(Build.VERSION.SDK_INT > 27 ? getString(StringIds.animatedgif_desc).replace("{0}", "GIF/WEBP/AVIF") : getString(StringIds.animatedgif_desc).replace("{0}", "GIF"));
            switchPreference.setChecked((MainActivity.aniMode2 & 256) != 0);
            switchPreference.setOnPreferenceChangeListener(this);
            SwitchPreference switchPreference2 = (SwitchPreference) findPreference("dorvitra_imageopt_keepratio");
            switchPreference2.setChecked((MainActivity.keepRatio & 1) != 0);
            switchPreference2.setOnPreferenceChangeListener(this);
            SwitchPreference switchPreference3 = (SwitchPreference) findPreference("dorvitra_imageopt_duplicate");
            switchPreference3.setChecked((MainActivity.keepRatio & 2) != 0);
            switchPreference3.setOnPreferenceChangeListener(this);
            SwitchPreference switchPreference4 = (SwitchPreference) findPreference("dorvitra_imageopt_refinepdf");
            switchPreference4.setChecked((MainActivity.keepRatio & 8) != 0);
            switchPreference4.setOnPreferenceChangeListener(this);
            SwitchPreference switchPreference5 = (SwitchPreference) findPreference("dorvitra_imageopt_showinner");
            switchPreference5.setChecked((MainActivity.keepRatio & 16) != 0);
            switchPreference5.setOnPreferenceChangeListener(this);
            SwitchPreference switchPreference6 = (SwitchPreference) findPreference("dorvitra_imageopt_jpgrotation");
            switchPreference6.setChecked((MainActivity.keepRatio & 64) != 0);
            switchPreference6.setOnPreferenceChangeListener(this);
            // The two-page optimisation, two-page layout and bm2div switches are inverted: each
            // shows on when its bit is clear.
            SwitchPreference switchPreference7 = (SwitchPreference) findPreference("dorvitra_imageopt_twopageopt");
            switchPreference7.setChecked((MainActivity.recentFileFlags & 4194304) == 0);
            switchPreference7.setOnPreferenceChangeListener(this);
            SwitchPreference switchPreference8 = (SwitchPreference) findPreference("dorvitra_imageopt_twopagelayout");
            switchPreference8.setChecked((MainActivity.recentFileFlags & 67108864) == 0);
            switchPreference8.setOnPreferenceChangeListener(this);
            SwitchPreference switchPreference9 = (SwitchPreference) findPreference("dorvitra_imageopt_softacc2");
            switchPreference9.setChecked((MainActivity.recentFileFlags & 268435456) != 0);
            switchPreference9.setOnPreferenceChangeListener(this);
            SwitchPreference switchPreference10 = (SwitchPreference) findPreference("dorvitra_imageopt_bm2div");
            switchPreference10.setChecked((MainActivity.fsType & 536870912) == 0);
            switchPreference10.setOnPreferenceChangeListener(this);
            SwitchPreference switchPreference11 = (SwitchPreference) findPreference("dorvitra_imageopt_splitsmart");
            switchPreference11.setChecked((MainActivity.fontIndex & 1048576) != 0);
            switchPreference11.setOnPreferenceChangeListener(this);
            SwitchPreference switchPreference12 = (SwitchPreference) findPreference("dorvitra_imageopt_enlargeani");
            switchPreference12.setChecked((MainActivity.fsType & 1073741824) != 0);
            switchPreference12.setOnPreferenceChangeListener(this);
            // stateFlags bit 0x100000 gives "1"; otherwise fontIndex bit 0x20000000 gives "2";
            // otherwise "0". The stateFlags bit wins if both are set.
            ListPreference listPreference = (ListPreference) findPreference("dorvitra_imageopt_office");
            listPreference.setValue((MainActivity.stateFlags & 1048576) != 0 ? "1" : (MainActivity.fontIndex & 536870912) != 0 ? "2" : "0");
            listPreference.setOnPreferenceChangeListener(this);
            initDoubleTapPreference().setOnPreferenceChangeListener(this);
            ViewGroup viewGroup = (ViewGroup) findViewById(ViewIds.adbox);
            this.adContainer = viewGroup;
            // Without ad mode 1 the ad box keeps its visibility from the layout.
            if (MainActivity.adMode == 1) {
                // The ad box is shown only in ad mode 1.
                viewGroup.setVisibility(View.VISIBLE);
            }
        } catch (Throwable th) {
            AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(th), StringIds.errormail_title);
        }
    }

    /**
     * Stops the banner's refresh when the screen is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AdBannerController adBannerController = this.adController;
        if (adBannerController != null) {
            adBannerController.stopRefresh();
        }
    }

    /**
     * Dispatches on the preference key. Every path ends at one saveSettings call and returns true,
     * so the preference always accepts the new value. Keys that match no branch change no flags
     * but still save.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        int duplicateFlags;
        String key = preference.getKey();
        // oldFlags is a snapshot of the old imageFlags. Each branch builds the new word from it and
        // stores it only after its helper runs, so the helpers still see the old value in
        // MainActivity.keepRatio and can spot a real on/off change.
        int oldFlags = MainActivity.keepRatio;
        if (key.equals("dorvitra_imageopt_anigif")) {
            setAnimatedGifEnabled(((Boolean) newValue).booleanValue());
        } else if (key.equals("dorvitra_imageopt_keepratio")) {
            // Only bit 1 changes here; for example, old 0x0A becomes 0x0B when enabled.
            int keepRatioFlags = ((Boolean) newValue).booleanValue() ? oldFlags | 1 : oldFlags & (-2);
            boolean refineWasOff = (MainActivity.keepRatio & 8) == 0;
            if (refineWasOff ^ ((keepRatioFlags & 8) == 0)) {
                ImageViewActivity imageViewActivity = ImageViewActivity.instance;
                if (imageViewActivity != null && imageViewActivity.viewer.pageList.getBytesPerPixel() == 11) {
                    ImageViewActivity imageViewActivity2 = ImageViewActivity.instance;
                    if ((keepRatioFlags & 8) == 0) {
                        imageViewActivity2.viewer.releaseFrame();
                        imageViewActivity2 = ImageViewActivity.instance;
                        ImageViewView imageViewView = imageViewActivity2.viewer;
                        if (imageViewView.zoom > 5.0f) {
                            imageViewView.loadFailed = true;
                        } else {
                            imageViewActivity2.pendingViewMode = true;
                        }
                    } else {
                        imageViewActivity2.pendingViewMode = true;
                    }
                    ImageViewActivity.instance.viewer.setZoomMax(keepRatioFlags);
                }
            }
            // The dialog is shown before keepRatio is stored, and keepRatio is then replaced with
            // the whole new word.
            showKeepRatioDialog(keepRatioFlags);
            MainActivity.keepRatio = keepRatioFlags;
        } else if (key.equals("dorvitra_imageopt_duplicate")) {
            if (((Boolean) newValue).booleanValue()) {
                duplicateFlags = oldFlags | 2;
                // When recentFileFlags bit 0x2000000 is set, enabling also shows a notice
                // alongside the duplicate dialog.
                if ((MainActivity.recentFileFlags & 33554432) != 0 && !isFinishing()) {
                    new MessageDialog(this, getString(StringIds.dividedetail), getString(StringIds.autoratenotsupport), false, false).showDialog();
                }
            } else {
                duplicateFlags = oldFlags & (-3);
            }
            showDuplicateDialog(duplicateFlags);
            MainActivity.keepRatio = duplicateFlags;
        } else if (key.equals("dorvitra_imageopt_refinepdf")) {
            int refinePdfFlags = ((Boolean) newValue).booleanValue() ? oldFlags | 8 : oldFlags & (-9);
            showRefinePdfDialog(refinePdfFlags);
            MainActivity.keepRatio = refinePdfFlags;
        } else if (key.equals("dorvitra_imageopt_showinner")) {
            MainActivity.keepRatio = ((Boolean) newValue).booleanValue() ? oldFlags | 16 : oldFlags & (-17);
        } else if (key.equals("dorvitra_imageopt_jpgrotation")) {
            int rotationFlags = ((Boolean) newValue).booleanValue() ? oldFlags | 64 : oldFlags & (-65);
            boolean rotationWasOff = (MainActivity.keepRatio & 64) == 0;
            // A real flip of bit 64 clears the path cache and marks the cache invalid. It also
            // flags the viewer, the list and the horizontal list, where open, to reload. Choosing
            // the value already stored does nothing here.
            if (rotationWasOff ^ ((rotationFlags & 64) == 0)) {
                MainActivity.pathCache.clear();
                MainActivity.cacheInvalidated = true;
                ImageViewActivity imageViewActivity3 = ImageViewActivity.instance;
                if (imageViewActivity3 != null) {
                    imageViewActivity3.viewer.loadFailed = true;
                }
                ImageRecycleViewActivity imageRecycleViewActivity = ImageRecycleViewActivity.instance;
                if (imageRecycleViewActivity != null) {
                    ImageRecycleViewActivity.pendingRefresh = true;
                }
                ImageRecycleViewHorizontal imageRecycleViewHorizontal = ImageRecycleViewHorizontal.instance;
                if (imageRecycleViewHorizontal != null) {
                    imageRecycleViewHorizontal.stopped = true;
                }
            }
            MainActivity.keepRatio = rotationFlags;
        } else if (key.equals("dorvitra_imageopt_twopageopt")) {
            final boolean wasTwoPage = (MainActivity.recentFileFlags & 4194304) == 0;
            if (((Boolean) newValue).booleanValue()) {
                // Enabling clears the bit at once, so the final saveSettings stores it. The dialog
                // only chooses fsType bit 0x8000000 and saves again. The layout refreshes only
                // from a button press, so dismissing the dialog another way leaves the view
                // unchanged.
                MainActivity.recentFileFlags &= -4194305;
                createDialogBuilder().setTitle(StringIds.twopageopt).setMessage(AppUtils.styleDescription(((MainActivity.fsType & 134217728) != 0 ? getString(StringIds.wideguide) + "\n\n" + getString(StringIds.currentvalue) + getString(StringIds.using2) : getString(StringIds.wideguide) + "\n\n" + getString(StringIds.currentvalue) + getString(StringIds.notuseit)), AppUtils.getAccentColor())).setPositiveButton(StringIds.noo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        MainActivity.fsType &= -134217729;
                        MainActivity.saveSettings(ImageOptActivity.this);
                        ImageOptActivity.this.refreshTwoPageLayout(wasTwoPage);
                    }
                }).setNegativeButton(StringIds.ook, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        MainActivity.fsType |= 134217728;
                        MainActivity.saveSettings(ImageOptActivity.this);
                        ImageOptActivity.this.refreshTwoPageLayout(wasTwoPage);
                    }
                }).show();
            } else {
                // Disabling sets the bit and refreshes immediately.
                MainActivity.recentFileFlags |= 4194304;
                refreshTwoPageLayout(wasTwoPage);
            }
        } else {
            // Inverted on bit 0x4000000. Any change resets the open viewer to its first side and
            // default view.
            if (preference.getKey().equals("dorvitra_imageopt_twopagelayout")) {
                if (((Boolean) newValue).booleanValue()) {
                    MainActivity.recentFileFlags &= -67108865;
                } else {
                    MainActivity.recentFileFlags |= 67108864;
                }
                ImageViewActivity imageViewActivity4 = ImageViewActivity.instance;
                if (imageViewActivity4 != null) {
                    ImageViewView imageViewView3 = imageViewActivity4.viewer;
                    imageViewView3.pageSide = 0;
                    imageViewView3.setView(ImageViewView.defaultView);
                }
            } else if (key.equals("dorvitra_imageopt_softacc2")) {
                if (((Boolean) newValue).booleanValue()) {
                    MainActivity.recentFileFlags |= 268435456;
                    // Below API 26, both filter slots are checked for 5 or 6: the low byte and the
                    // second byte. Example: invertMode 0x0605 gives 5 and 6, so the reset message
                    // is shown.
                    if (Build.VERSION.SDK_INT < 26) {
                        int filters = MainActivity.invertMode;
                        int firstFilter = filters & 255;
                        int secondFilter = (filters >> 8) & 255;
                        if (firstFilter == 5 || firstFilter == 6 || secondFilter == 5 || secondFilter == 6) {
                            new MessageDialog(this, getString(StringIds.gpu_filter), getString(StringIds.filter_reset).replace("{0}", getString(StringIds.softacc)), false, false).showDialog();
                        }
                    }
                } else {
                    MainActivity.recentFileFlags &= -268435457;
                }
                // In both directions an open viewer is marked loadFailed and reloads.
                ImageViewActivity imageViewActivity5 = ImageViewActivity.instance;
                if (imageViewActivity5 != null) {
                    imageViewActivity5.viewer.loadFailed = true;
                }
            } else if (key.equals("dorvitra_imageopt_bm2div")) {
                // Inverted: switching on clears fsType bit 0x20000000.
                MainActivity.fsType = ((Boolean) newValue).booleanValue() ? MainActivity.fsType & (-536870913) : MainActivity.fsType | 536870912;
                ImageViewActivity imageViewActivity6 = ImageViewActivity.instance;
                if (imageViewActivity6 != null) {
                    imageViewActivity6.viewer.loadFailed = true;
                }
            } else if (key.equals("dorvitra_imageopt_splitsmart")) {
                // After the split setting changes, only views whose page or view mode is above 2
                // are asked to reload.
                MainActivity.fontIndex = ((Boolean) newValue).booleanValue() ? MainActivity.fontIndex | 1048576 : MainActivity.fontIndex & (-1048577);
                ImageViewActivity imageViewActivity7 = ImageViewActivity.instance;
                if (imageViewActivity7 != null) {
                    ImageViewView imageViewView2 = imageViewActivity7.viewer;
                    if (imageViewView2 != null && imageViewView2.pageMode > 2) {
                        imageViewView2.loadFailed = true;
                    }
                }
                ImageRecycleViewActivity imageRecycleViewActivity2 = ImageRecycleViewActivity.instance;
                if (imageRecycleViewActivity2 != null && imageRecycleViewActivity2.pageMode > 2) {
                    ImageRecycleViewActivity.pendingRefresh = true;
                }
                ImageRecycleViewHorizontal imageRecycleViewHorizontal2 = ImageRecycleViewHorizontal.instance;
                if (imageRecycleViewHorizontal2 != null && imageRecycleViewHorizontal2.viewMode > 2) {
                    imageRecycleViewHorizontal2.stopped = true;
                }
            } else if (key.equals("dorvitra_imageopt_enlargeani")) {
                MainActivity.fsType = ((Boolean) newValue).booleanValue() ? MainActivity.fsType | 1073741824 : MainActivity.fsType & (-1073741825);
            } else if (key.equals("dorvitra_imageopt_doubletap")) {
                // The change applies directly when stateFlags bit 2 is clear or the choice is "0";
                // otherwise a confirmation dialog decides.
                if ((MainActivity.stateFlags & 2) == 0 || "0".equals(newValue)) {
                    applyDoubleTapMode(newValue);
                } else {
                    MessageDialog messageDialog = new MessageDialog(this, getString(StringIds.doubletap), getString(StringIds.doubletap_desc2)) {
                        private void refreshDoubleTap() {
                            ImageOptActivity.this.initDoubleTapPreference();
                        }

                        @Override
                        public void onNegative() {
                            // Declining reloads the list from fsType after 100 ms. The delay makes
                            // this run after the ListPreference has taken the value accepted by
                            // the true return, so the screen shows the stored mode again.
                            new Handler().postDelayed(() -> refreshDoubleTap(), 100);
                        }

                        @Override
                        public void onPositive() {
                            // Accepting clears stateFlags bit 2 so later changes skip the dialog,
                            // applies the mode and saves again, since the shared save below has
                            // already run.
                            MainActivity.stateFlags &= -3;
                            ImageOptActivity.this.applyDoubleTapMode(newValue);
                            MainActivity.saveSettings(ImageOptActivity.this);
                        }
                    };
                    messageDialog.showDialog();
                }
            } else if (key.equals("dorvitra_imageopt_office")) {
                // Both office bits are cleared first so at most one is set. "1" sets the
                // stateFlags bit, "2" sets the fontIndex bit, and "0" or any other value leaves
                // both clear.
                MainActivity.stateFlags &= -1048577;
                MainActivity.fontIndex &= -536870913;
                if ("1".equals(newValue)) {
                    MainActivity.stateFlags |= 1048576;
                } else if ("2".equals(newValue)) {
                    MainActivity.fontIndex |= 536870912;
                }
            }
        }
        // Saves once for every key, including those whose dialogs save again later.
        MainActivity.saveSettings(this);
        return true;
    }

    /**
     * Registers with ActivityTracker and applies the stored orientation and brightness. A stored
     * value of 4 becomes SCREEN_ORIENTATION_FULL_SENSOR; other values go to
     * setRequestedOrientation as they are.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActivityTracker.onActivityOpened(this);
        int orientation = MainActivity.orientation;
        if (orientation == 4) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        }
        setRequestedOrientation(orientation);
        AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);
    }

    /**
     * Reports the activity as finished to ActivityTracker, the counterpart of the call in
     * onResume.
     */
    @Override
    public void onStop() {
        super.onStop();
        ActivityTracker.onActivityFinished(this);
    }

    /**
     * Gaining focus starts a fresh banner. Losing focus, as when a dialog takes it, stops and
     * drops the current banner so the next startAd builds a new one.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            startAd();
            return;
        }
        AdBannerController adBannerController = this.adController;
        if (adBannerController != null) {
            adBannerController.stopRefresh();
            this.adController = null;
        }
    }

    /**
     * Stops any existing banner first, so two never refresh together. Then, in ad mode 1, it
     * creates a fixed banner in adContainer and flushes pending work. Outside ad mode 1 the
     * stopped controller stays referenced.
     */
    public void startAd() {
        AdBannerController adBannerController = this.adController;
        if (adBannerController != null) {
            adBannerController.stopRefresh();
        }
        if (MainActivity.adMode == 1) {
            AdBannerController createFixedBanner = AdBannerController.createFixedBanner(this.adContainer, this);
            this.adController = createFixedBanner;
            createFixedBanner.flushPending();
        }
    }
}
