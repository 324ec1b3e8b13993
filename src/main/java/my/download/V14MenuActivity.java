/*
 * Shows a menu screen over a reader or the main screen and passes the user's pick back to the
 * caller. onCreate picks a layout from the layout, class and hide intent extras plus MainActivity
 * flags, toggles menu items, and wires an optional brightness slider to the target activity's
 * window. Many item handlers finish with an integer "action" extra in a RESULT_OK intent; the
 * charset, color, font, search, drives and settings handlers instead finish and call another
 * activity directly. A banner starts on each focus gain and stops on focus loss and on destroy.
 */
package my.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

@SuppressLint("NewApi")
public class V14MenuActivity extends Activity
{
    AdBannerController adManager;
    ViewGroup adBox;
    /**
     * Set by onResume and by the first focus gain after it, and cleared on focus loss;
     * onWindowFocusChanged resyncs the slider only when focus returns with no resume in between.
     */
    boolean resumed;
    int layoutId;
    boolean textMenu;
    boolean imageMenu;
    boolean hidden;
    String className;
    View decorView;
    CheckBox brightCheck;
    SeekBar brightSeek;
    TextView brightTitle;
    /**
     * The reader or main activity whose window the slider controls, chosen from the class extra;
     * it is null when that activity's instance is not set.
     */
    Activity targetActivity;

    /**
     * Action 15 comes from the close button and 5 from the orientation button; the caller reads
     * the action extra.
     */
    void finishWithAction15()
    {
        Intent it = new Intent();
        it.putExtra("action", 15);
        setResult(RESULT_OK, it);
        finish();
    }

    void finishWithAction5()
    {
        Intent it = new Intent();
        it.putExtra("action", 5);
        setResult(RESULT_OK, it);
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppUtils.applyTheme(this, true);
        final Intent it = getIntent();
        // A missing layout extra defaults to the bottom main menu; textMenu and imageMenu are
        // derived before any swap, so later checks keep the original kind.
        layoutId = it.getIntExtra("layout", LayoutIds.mainmenu_bottom);
        className = it.getStringExtra("class");
        hidden = it.getBooleanExtra("hide", false);
        textMenu = (layoutId == LayoutIds.textmenu || layoutId == LayoutIds.textmenu_bottom);
        imageMenu = (layoutId == LayoutIds.imagemenu || layoutId == LayoutIds.imagemenu_bottom);

        // In multi-window mode only the top variants are swapped, for the _min layouts in
        // landscape or the _min_port layouts in portrait; bottom variants stay unchanged.
        if (isInMultiWindowMode())
        {
            final boolean landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            if (landscape)
            {
                if (layoutId == LayoutIds.imagemenu)
                    layoutId = LayoutIds.imagemenu_min;
                else if (layoutId == LayoutIds.textmenu)
                    layoutId = LayoutIds.textmenu_min;
                else if (layoutId == LayoutIds.mainmenu)
                    layoutId = LayoutIds.mainmenu_min;
            }
            else
            {
                if (layoutId == LayoutIds.imagemenu)
                    layoutId = LayoutIds.imagemenu_min_port;
                else if (layoutId == LayoutIds.textmenu)
                    layoutId = LayoutIds.textmenu_min_port;
                else if (layoutId == LayoutIds.mainmenu)
                    layoutId = LayoutIds.mainmenu_min_port;
            }
        }
        else
        {
            // bits 16..23 of the menu options pick the menu position
            final int viewStyle = (MainActivity.menuButton >> 16) & 0xff;

            // Value 1 forces the top text or image layout and 2 the bottom one; any other value,
            // and the main menu, keep the requested layout.
            if (viewStyle == 1)
            {
                if (textMenu)
                    layoutId = LayoutIds.textmenu;
                else if (imageMenu)
                    layoutId = LayoutIds.imagemenu;
            }
            else if (viewStyle == 2)
            {
                if (textMenu)
                    layoutId = LayoutIds.textmenu_bottom;
                else if (imageMenu)
                    layoutId = LayoutIds.imagemenu_bottom;
            }
        }

        decorView = getWindow().getDecorView();

        // Any fullscreen mode sets the fullscreen window flag. In mode 2, text and image menus
        // also re-hide navigation each time it becomes visible, so the bars stay down while the
        // menu is open.
        if (MainActivity.fullscreenMode > 0)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if ((textMenu || imageMenu) && MainActivity.fullscreenMode == 2)
            {
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
                {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility)
                    {
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                });
            }
        }

        setContentView(layoutId);

        // With hide set on a text menu, font, colors and text search are shown, and charset, tts,
        // slide and help are hidden; a layout that has a second colors item shows it in place of
        // the first. Otherwise, a value of 2 in bits 8..15 of menuButton selects a different item
        // set for text or image menus.
        if (textMenu && hidden)
        {
            findViewById(ViewIds.fontId).setVisibility(View.VISIBLE);

            View colorsId2 = findViewById(ViewIds.colorsId2);
            if (colorsId2 != null)
            {
                colorsId2.setVisibility(View.VISIBLE);
                findViewById(ViewIds.colorsId).setVisibility(View.GONE);
            }
            else
                findViewById(ViewIds.colorsId).setVisibility(View.VISIBLE);

            findViewById(ViewIds.charsetId).setVisibility(View.GONE);
            findViewById(ViewIds.textSearchId).setVisibility(View.VISIBLE);
            findViewById(ViewIds.ttsId).setVisibility(View.GONE);
            findViewById(ViewIds.slideId).setVisibility(View.GONE);
            findViewById(ViewIds.helpId).setVisibility(View.GONE);
        }
        else if (((MainActivity.menuButton >> 8) & 0xff) == 2)
        {
            if (textMenu)
            {
                findViewById(ViewIds.fontId).setVisibility(View.GONE);
                findViewById(ViewIds.colorsId).setVisibility(View.GONE);
                findViewById(ViewIds.charsetId).setVisibility(View.GONE);
                findViewById(ViewIds.textSearchId).setVisibility(View.VISIBLE);
                findViewById(ViewIds.ttsId).setVisibility(View.VISIBLE);
                findViewById(ViewIds.slideId).setVisibility(View.VISIBLE);
            }
            else if (imageMenu)
            {
                findViewById(ViewIds.invertId).setVisibility(View.GONE);
                findViewById(ViewIds.slideId).setVisibility(View.VISIBLE);
            }
        }

        // Only layouts that contain the slider get the brightness wiring below.
        brightSeek = (SeekBar)findViewById(ViewIds.bright_seek);

        if (brightSeek != null)
        {
            brightCheck = (CheckBox)findViewById(ViewIds.bright_check);
            brightTitle = (TextView)findViewById(ViewIds.bright_title);

            // A text menu with class "TextRecycleViewActivity" targets that activity's instance,
            // and any other text class targets TextViewActivity. A menu that is neither text nor
            // image targets MainActivity.
            targetActivity = (textMenu ? "TextRecycleViewActivity".equals(className) ? TextRecycleViewActivity.instance : TextViewActivity.instance :
                imageMenu ? "ImageRecycleViewActivity".equals(className) ? ImageRecycleViewActivity.instance : "ImageRecycleViewHorizontal".equals(className) ? ImageRecycleViewHorizontal.instance :
                    ImageViewActivity.instance :  MainActivity.instance);

            brightCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Stores the current screen level scaled by 100, so 0.62 becomes 62. It
                    // applies that level to the target window in the new mode when a target
                    // exists, then refreshes this menu's slider and title.
                    MainActivity.lastTab = (int)(AppUtils.getScreenBrightnessLevel(V14MenuActivity.this) * 100f);

                    if (targetActivity != null)
                        AppUtils.setWindowBrightnessLevel(targetActivity.getWindow(), MainActivity.lastTab, isChecked);

                    SeekbarPreference.applyBrightness(V14MenuActivity.this, brightSeek, brightTitle, isChecked);
                }
            });

            SeekbarPreference.bindSync(V14MenuActivity.this, brightCheck, brightSeek, brightTitle);
        }

        final Button b1 = (Button)findViewById(ViewIds.orient);
        if (b1 != null)
        {
            b1.setBackgroundResource(AppUtils.getMainButtonRes());
            b1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finishWithAction5();
                }
            });
        }

        View b2 = findViewById(ViewIds.closeId);
        if (b2 != null)
        {
            // The close item is shown only when bit 0x400000 of batteryStyle is set.
            if ((MainActivity.batteryStyle & 0x400000) == 0)
                b2.setVisibility(View.GONE);
            else
                b2.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        finishWithAction15();
                    }
                });
        }

        adBox = (ViewGroup)findViewById(ViewIds.adbox);

        // The banner area becomes visible only in ad mode 1, the same condition startAd checks.
        if (MainActivity.adMode == 1)
            adBox.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the stored orientation to a list position: 4 to 1, 1 to 2, 0 to 3, 9 to 4, 8 to 5, and
     * anything else to 0. On a choice it maps back, storing position 0 as -1.
     */
    static void showOrientationDialog(final Activity activity, final Runnable onDone)
    {
        final String[] listArray = activity.getResources().getStringArray(ResourceIds.orient);
        int selection = 0;

        if (MainActivity.orientation == 4)
            selection = 1;
        else if (MainActivity.orientation == 1)
            selection = 2;
        else if (MainActivity.orientation == 0)
            selection = 3;
        else if (MainActivity.orientation == 9)
            selection = 4;
        else if (MainActivity.orientation == 8)
            selection = 5;

        ListDialog orientDialog = new ListDialog(activity, activity.getString(StringIds.orientation), listArray, selection)
        {
            @Override
            public void onChosen()
            {
                final int s = selectedPosition;

                if (s == 1)
                    MainActivity.orientation = 4;
                else if (s == 2)
                    MainActivity.orientation = 1;
                else
                    MainActivity.orientation = (s == 3 ? 0 : s == 4 ? 9 : s == 5 ? 8 : -1);

                // When 4 is chosen and TextViewActivity has an instance, that activity gets
                // requested orientation 10 immediately; settings are saved before onDone runs.
                if (MainActivity.orientation == 4 && TextViewActivity.instance != null)
                    TextViewActivity.instance.setRequestedOrientation(10);

                MainActivity.saveSettings(activity);

                if (onDone != null)
                    onDone.run();
            }
        };

        orientDialog.setFooter("https://blog.example/help/221056570936");
        orientDialog.show();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Stops the banner so it does not keep refreshing after the activity is destroyed.
        if (adManager != null)
        {
            adManager.stopRefresh();
            adManager = null;
        }
    }

    /**
     * Takes a single View parameter, the signature a layout onClick attribute requires, as the
     * show handlers below do. It closes the menu without setting a result.
     */
    public void closeMe(View view)
    {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The menu key closes this menu and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registers with ActivityTracker, paired with the finished call in onStop. It copies the
        // target's orientation and the stored brightness so the menu window matches the reader,
        // and setting resumed here makes the next focus gain skip the slider resync.
        ActivityTracker.onActivityOpened(this);
        BrowserUtils.applyOrientation(this, targetActivity);
        AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);

        resumed = true;

        // Applies the same immersive flags that the listener in onCreate restores.
        if ((textMenu || imageMenu) && MainActivity.fullscreenMode == 2)
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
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
        // On focus gain a new banner starts. If focus returns with no resume in between and the
        // auto box is checked, the slider and title show the current screen level; 0.62 gives
        // progress 62 and a title ending in "62%". Focus loss clears resumed and stops the banner.
        if (hasFocus)
        {
            startAd();
            
            if (!resumed)
            {
                if (brightCheck != null && brightCheck.isChecked())
                {
                    final int lvl = (int)(AppUtils.getScreenBrightnessLevel(this) * 100f);
                    brightSeek.setProgress(lvl);
                    brightTitle.setText(getString(StringIds.bright) + " " + lvl + '%');
                }

                resumed = true;
            }
        }
        else
        {
            resumed = false;

            if (adManager != null)
            {
                adManager.stopRefresh();
                adManager = null;
            }           
        }
    }

    /**
     * The result-returning handlers each send a distinct code: backup 6, cache 14, crop 2, help 9,
     * image search 1, invert 3, more 10, page order 4, slide 12, text search 13, theme 7 and tts
     * 11.
     */
    public void showBackup(View view)
    {
        Intent it = new Intent();
        it.putExtra("action", 6);
        setResult(RESULT_OK, it);
        finish();
    }

    public void showCache(View view)
    {
        Intent it = new Intent();
        it.putExtra("action", 14);
        setResult(RESULT_OK, it);
        finish();
    }

    public void showCharset(View view)
    {
        // finish() only schedules the close, so the calls after it still run and the target opens
        // its own picker.
        finish();

        if ("TextRecycleViewActivity".equals(className))
            TextRecycleViewActivity.instance.showCharsetPicker(true);
        else
        {
            if (TextViewActivity.instance != null)
                TextViewActivity.instance.showCharsetChooser(true);
        }
    }

    public void showColor(View view)
    {
        // Routes by the class extra to the recycler text reader, the style reader's current
        // instance, or TextViewActivity when it has an instance.
        finish();

        if ("TextRecycleViewActivity".equals(className))
            TextRecycleViewActivity.instance.openColorSetup();
        else if ("StyleRecycleViewActivity".equals(className))
            StyleRecycleViewActivity.currentInstance.openColorSetup();
        else
        {
            if (TextViewActivity.instance != null)
                TextViewActivity.instance.openColorSetup();
        }
    }

    public void showCropImage(View view)
    {
        Intent it = new Intent();
        it.putExtra("action", 2);
        setResult(RESULT_OK, it);
        finish();
    }

    public void showDrives(View view)
    {
        finish();

        // Opens the add menu on MainActivity when its instance is set.
        if (MainActivity.instance != null)
            MainActivity.instance.showAddMenu();
    }

    public void showFonts(View view)
    {
        finish();

        if ("TextRecycleViewActivity".equals(className))
            TextRecycleViewActivity.instance.openFontSetup(false);
        else if ("StyleRecycleViewActivity".equals(className))
            StyleRecycleViewActivity.currentInstance.openFontSetup(false);
        else
        {
            if (TextViewActivity.instance != null)
                TextViewActivity.instance.openFontSetup();
        }
    }

    public void showHelp(View view)
    {
        Intent it = new Intent();
        it.putExtra("action", 9);
        setResult(RESULT_OK, it);
        finish();
    }

    public void showImageSearch(View view)
    {
        Intent it = new Intent();
        it.putExtra("action", 1);
        setResult(RESULT_OK, it);
        finish();
    }

    public void showInvert(View view)
    {
        Intent it = new Intent();
        it.putExtra("action", 3);
        setResult(RESULT_OK, it);
        finish();
    }

    public void showMore(View view)
    {
        Intent it = new Intent();
        it.putExtra("action", 10);
        setResult(RESULT_OK, it);
        finish();
    }

    public void showPageOrder(View view)
    {
        Intent it = new Intent();
        it.putExtra("action", 4);
        setResult(RESULT_OK, it);
        finish();
    }

    public void showSearch(View view)
    {
        // The same class routing picks the text editor, fullscreen text, or file info view.
        finish();

        if ("TextRecycleViewActivity".equals(className))
            TextRecycleViewActivity.instance.openTextEditor();
        else if ("StyleRecycleViewActivity".equals(className))
            StyleRecycleViewActivity.currentInstance.openFullscreenText();
        else
        {
            if (TextViewActivity.instance != null)
                TextViewActivity.instance.openFileInfo();
        }
    }

    public void showSettings(View view)
    {
        finish();
        // Passes the class extra on to MainActivity.openSetting after closing the menu.
        MainActivity.openSetting(this, className);
    }

    public void showSlide(View view)
    {
        Intent it = new Intent();
        it.putExtra("action", 12);
        setResult(RESULT_OK, it);
        finish();
    }

    public void showTextSearch(View view)
    {
        Intent it = new Intent();
        it.putExtra("action", 13);
        setResult(RESULT_OK, it);
        finish();
    }

    public void showTheme(View view)
    {
        Intent it = new Intent();
        it.putExtra("action", 7);
        setResult(RESULT_OK, it);
        finish();
    }

    public void showTts(View view)
    {
        Intent it = new Intent();
        it.putExtra("action", 11);
        setResult(RESULT_OK, it);
        finish();
    }

    public void startAd()
    {
        // Any previous controller is stopped first; in ad mode 1 a new fixed banner is then
        // created for adBox each time this runs.
        if (adManager != null)
            adManager.stopRefresh();

        if (MainActivity.adMode == 1)
        {
            adManager = AdBannerController.createFixedBanner(adBox, this);
            adManager.flushPending();
        }
    }
}
