/*
 * Settings screen that changes font, text size, line spacing, letter width, padding and text
 * styles for the reader that launched it: StyleRecycleViewActivity when the "class" extra names
 * it, otherwise TextRecycleViewActivity. isStyleMode is fixed in onCreate, and most handlers
 * branch on it to call the matching static reader instance, then refresh the label they affect.
 * Most buttons open a waiting dialog and, from its show listener, post the change to handler and
 * dismiss the dialog afterwards. Font choice is mirrored in five radio buttons that handlers check
 * and uncheck by hand, while updateFontSelection and updateFontRadios resync them from the
 * reader's font name. Panel position and the language-list flag live in static MainActivity fields
 * persisted through MainActivity.saveSettings.
 */
package my.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import my.dorvitra.BrowserUtils;

@SuppressLint("NewApi")
public class FontSetupActivity3 extends Activity {
    /**
     * Kept so the immersive navigation flags can be reapplied, both in onResume and in the
     * visibility listener set in onCreate.
     */
    private View decorView;
    /**
     * The low four bits of MainActivity.fontPanelState record its displayed child: fontSetup
     * writes 0, lineSetup writes 1, and onCreate restores the stored value. It stays null when the
     * flipper2 view is not a ViewFlipper.
     */
    private ViewFlipper flipper;
    private TextView lineSpaceLabel, fontSizeLabel, letterWidthLabel, paddingLabel, horizontalPaddingLabel;
    private Locale locale;
    /**
     * True only when the "class" extra is "StyleRecycleViewActivity". In that mode, letter width,
     * pen fonts, auto padding and the style checkboxes are hidden or ignored.
     */
    boolean isStyleMode;
    /**
     * Non-null only from startAd until the next focus loss or onDestroy. Both of those stop its
     * refresh before dropping it.
     */
    AdBannerController adController;
    ViewGroup adBox;
    /**
     * One-element array passed to FontSetupActivity.resolveFontResId. Element 0 is the language
     * index that pen() preselects or applies directly.
     */
    int[] langIndex = new int[1];
    /**
     * Created during activity construction on the main thread, so posted work runs on the UI
     * thread after the current callback returns.
     */
    Handler handler = new Handler();
    /**
     * These are assigned in updateFontSelection, so they stay null until onCreate has called it
     * once.
     */
    private RadioButton sserifRadio, huiRadio, penRadio, embedRadio;
    RadioButton customRadio;
    ImageView penPreview;
    /**
     * Read from the "go-line" extra and consumed on the first focus gain to open the line panel.
     */
    private boolean goToLine;

    /**
     * The scan runs through AppUtils.runInBackground. dialog is the waiting dialog, which
     * scanCustomFonts dismisses once collecting ends.
     */
    private void scanCustomFontsAsync(final DialogInterface dialog) {
        AppUtils.runInBackground(()->
            scanCustomFonts(dialog),
        FontSetupActivity3.this);
    }

    /**
     * Collects .ttf and .otf files below external storage through
     * FontSetupActivity.collectFontFiles, then sorts them newest-modified first. This runs off the
     * UI thread, so every widget change is sent through runOnUiThread.
     */
    private void scanCustomFonts(DialogInterface dialog) {
        ArrayList<File> list = new ArrayList<File>();
        try {
            FontSetupActivity.collectFontFiles(Environment.getExternalStorageDirectory(), ".ttf", ".otf", list);
        }
        finally {
            // Placed in finally so the waiting dialog closes even if the scan throws, in which
            // case the exception still propagates.
            AppUtils.dismissQuietly(dialog);
        }

        // An empty result clears the custom radio and shows the nocustom toast rather than
        // sorting.
        if (list.size() == 0)
            runOnUiThread(()->
                showNoCustomFont());
        else
            Collections.sort(list, new FileDateComparator(this));
        // The picker is built on the UI thread from the list as it stands after the sort.
        runOnUiThread(()->
            onCustomFontsLoaded(list));
    }

    /**
     * Undoes the check that custom() set before scanning, then lets updateFontRadios re-check the
     * radio for the reader's actual font.
     */
    private void showNoCustomFont() {
        customRadio.setChecked(false);
        updateFontRadios();
        Toast.makeText(FontSetupActivity3.this, getString(StringIds.nocustom), Toast.LENGTH_SHORT).show();
    }

    private void onCustomFontsLoaded(ArrayList<File> list) {
        showCustomFontPicker(list);
    }

    /**
     * Checks one radio from the active reader's font name: "pen" selects pen, "hui" or "serif"
     * selects hui, "custom" selects custom, and anything else selects sserif. It never unchecks,
     * so callers first clear the radio they had set.
     */
    final void updateFontRadios() {
        String typeface = isStyleMode
            ?StyleRecycleViewActivity.currentInstance.currentTypefaceName()
            :TextRecycleViewActivity.instance.getFontName();
        RadioButton radio = typeface.equals("pen") ? penRadio
            : typeface.equals("hui") || typeface.equals("serif") ? huiRadio
            : typeface.equals("custom") ? customRadio
            : sserifRadio;
        radio.setChecked(true);
    }

    /**
     * Picks the title and description strings by index in the order of pen()'s list: 0 Korean, 1
     * Japanese, 2 English, 3 Chinese, 4 Russian. Index 2 and any unexpected value take the English
     * pair.
     */
    private void showLanguageFontDialog(final int index) {
        int title, desc;
        if (index == 0) {
            title = StringIds.langfont_ko;
            desc = StringIds.langfont_ko_desc;
        }
        else if (index == 1) {
            title = StringIds.langfont_ja;
            desc = StringIds.langfont_ja_desc;
        }
        else if (index == 3) {
            title = StringIds.langfont_zh;
            desc = StringIds.langfont_zh_desc;
        }
        else if (index == 4) {
            title = StringIds.langfont_ru;
            desc = StringIds.langfont_ru_desc;
        }
        else {
            title = StringIds.langfont_en;
            desc = StringIds.langfont_en_desc;
        }
        
        // Shared back-out path that unchecks pen and resyncs the radios. It is handed to
        // applyLanguageFont and run directly by onNegative.
        final Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                penRadio.setChecked(false);
                updateFontRadios();
            }
        };

        new MessageDialog(this, getString(title),
            AppUtils.styleDescription(getString(desc), AppUtils.getAccentColor())) {
            @Override
            public void onPositive() {
                applyLanguageFont(index, refreshRunnable);
            }
            // Declining reopens the language list through pen(null) while the list is still
            // enabled. Otherwise it only unchecks pen and resyncs the radios.
            @Override
            public void onNegative() {
                // 0x40000000: the language chooser is not shown again
                if ((MainActivity.textFlags & 0x40000000) == 0)
                    pen(null);
                else
                    refreshRunnable.run();
            }
        }.showDialog();
    }

    /**
     * Splits MainActivity.backspaceMode into charsetId and languageId, replaces values outside the
     * chosen language's ranges with that language's defaults, and opens its font picker. apply and
     * refresh are passed to the picker: apply switches the text reader to its default font,
     * reloads boldTypeface3 and refreshes the size and spacing labels, while refresh backs out the
     * pen radio.
     */
    private void applyLanguageFont(int index, Runnable refresh) {
        Runnable apply = new Runnable() {
            @Override
            public void run() {
                TextRecycleViewActivity.instance.useDefaultFont();
                reloadTypeface("");
                updateFontSizeLabel();
                updateLineSpaceLabel();
            }
        };

        // charsetId comes from bits 24-31 and languageId from bits 8-23. For example, 0x05000A00
        // gives charsetId 5 and languageId 0x000A = 10.
        int encoding = MainActivity.backspaceMode;
        int charsetId = (encoding >> 24) & 0xff;
        int languageId = (encoding >> 8) & 0xffff;

        // out-of-range values for the chosen language fall back to its default font
        if (index == 0) {
            // Korean keeps charsetId 0-200 and languageId 0 or 1001-2000. With the example above,
            // languageId 10 lies in 1-1000, so the values become 1000 and 0.
            if (charsetId > 200 || languageId > 0 && languageId < 1001 || languageId > 2000) {
                languageId = 1000;
                charsetId = 0;
            }
            // The two values are combined by OR without a shift, so 1000 | 0 = 1000 and 1500 | 5 =
            // 1501.
            FontSetupActivity.loadKoreanFontPicker(FontSetupActivity3.this, languageId | charsetId, apply, refresh);
        }
        else if (index == 1) {
            // Japanese keeps charsetId 0 or 201-205 and languageId 0 or 2001-3000. The example's
            // 1500 is replaced with 2000 and charset 0.
            if (charsetId > 0 && charsetId < 201 || charsetId > 205 || languageId > 0 && languageId < 2001 || languageId > 3000) {
                charsetId = 0;
                languageId = 2000;
            }
            FontSetupActivity.loadJapaneseFontPicker(FontSetupActivity3.this, languageId | charsetId, apply, refresh);
        }
        else if (index == 3) {
            // Chinese keeps charsetId 0 or 211-220 and languageId 0 or 4001-5000. Anything else
            // resets to 0 and 4000.
            if (charsetId > 0 && charsetId < 211 || charsetId > 220 || languageId > 0 && languageId < 4001 || languageId > 5000) {
                charsetId = 0;
                languageId = 4000;
            }
            FontSetupActivity.loadChineseFontPicker(FontSetupActivity3.this, languageId | charsetId, apply, refresh);
        }
        else if (index == 4) {
            // Russian checks only languageId, keeping 0 or 5001-6000 and otherwise using 5000.
            // charsetId is not passed on.
            if (languageId > 0 && languageId < 5001 || languageId > 6000)
                languageId = 5000;
            FontSetupActivity.loadRussianFontPicker(FontSetupActivity3.this, languageId, apply, refresh);
        }
        else {
            // Index 2 and any other value use the English ranges: charsetId 0 or 206-210 and
            // languageId 0 or 3001-4000, otherwise 0 and 3000.
            if (charsetId > 0 && charsetId < 206 || charsetId > 210 || languageId > 0 && languageId < 3001 || languageId > 4000) {
                charsetId = 0;
                languageId = 3000;
            }
            FontSetupActivity.loadEnglishFontPicker(FontSetupActivity3.this, languageId | charsetId, apply, refresh);
        }
    }

    /**
     * Builds one more row than there are files: row 0 is the parenthesised basic font, and row i
     * shows the name of names[i-1], so three files give four rows. The dialog opens with row 0
     * checked and keeps the File list to resolve the pick.
     */
    private void showCustomFontPicker(List names) {
        String[] nameArray = new String[names.size() + 1];
        nameArray[0] = "(" + getString(StringIds.basicfont) + ")";
        int i = 1;
        for (Object file: names)
            nameArray[i++] = ((File)file).getName();
        new CustomFontPickerDialog(FontSetupActivity3.this, FontSetupActivity3.this,
            getString(StringIds.customfont), nameArray, 0, names).show();
    }

    /**
     * Applies the embedded font stored under fontKey in ReaderView.imageCache. The work is posted
     * from the waiting dialog's show listener, so it runs on a later main-loop pass while the
     * dialog is visible. The dialog is dismissed only after the labels are refreshed.
     */
    private void applyEmbedFont(final String fontKey) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TextRecycleViewActivity.instance.applyEmbedFont(fontKey);
                        // Passing "" rather than "custom" makes reloadTypeface re-resolve
                        // boldTypeface3 after the switch.
                        reloadTypeface("");
                        updateFontSizeLabel();
                        updateLineSpaceLabel();
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Letter width exists only in text mode, since onCreate hides its controls in style mode, so
     * this returns early there.
     */
    private void updateFontWidthLabel() {
        if (isStyleMode)
            return;
        letterWidthLabel.setText(getText(StringIds.fontw) + "(" + TextRecycleViewActivity.instance.getCharWidthScale() + ")");
    }

    /**
     * Shows the style reader's formatZoom() or the text reader's getLineSpaceValue() in
     * parentheses after the linespace text.
     */
    final void updateLineSpaceLabel() {
        (isStyleMode ? lineSpaceLabel : lineSpaceLabel).setText(getText(StringIds.linespace) + "("
            + (isStyleMode?StyleRecycleViewActivity.currentInstance.formatZoom():TextRecycleViewActivity.instance.getLineSpaceValue()) + ")");
    }

    /**
     * Refreshes both padding labels together, because every padding handler calls it after
     * changing either value. Style mode reads formatPadding and formatOffset, and text mode reads
     * getPaddingValue and getHPaddingValue.
     */
    private void updatePaddingLabels() {
        if (isStyleMode) {
            paddingLabel.setText(getText(StringIds.padding) + "(" + StyleRecycleViewActivity.currentInstance.formatPadding() + ")");
            horizontalPaddingLabel.setText(getText(StringIds.hpadding) + "(" + StyleRecycleViewActivity.currentInstance.formatOffset() + ")");
        }
        else {
            paddingLabel.setText(getText(StringIds.padding) + "(" + TextRecycleViewActivity.instance.getPaddingValue() + ")");
            horizontalPaddingLabel.setText(getText(StringIds.hpadding) + "(" + TextRecycleViewActivity.instance.getHPaddingValue() + ")");
        }
    }

    /**
     * Shows the style reader's formatFontScale() or the text reader's getFontSizeValue() in
     * parentheses after the fontsize text.
     */
    final void updateFontSizeLabel() {
        (isStyleMode ? fontSizeLabel : fontSizeLabel).setText(getText(StringIds.fontsize) + "("
            + (isStyleMode ? StyleRecycleViewActivity.currentInstance.formatFontScale() :TextRecycleViewActivity.instance.getFontSizeValue()) + ")");
    }

    /**
     * Re-resolves ReaderView.boldTypeface3 for any name except "custom". The font handlers pass ""
     * so the refresh always happens, while updateFontSelection("custom") after a custom font skips
     * it.
     */
    private void reloadTypeface(String typeface) {
        if (!typeface.equals("custom"))
            ReaderView.boldTypeface3 = TextViewView.resolveFont(this);
    }

    /**
     * Binds the radio fields and the pen preview, adapts them to the mode and locale, then checks
     * the radio for typeface. A null typeface means the current name is read from the active
     * reader. The views are looked up again on every call, both from onCreate and after a custom
     * font is applied.
     */
    final void updateFontSelection(String typeface) {
        if (typeface == null) {
            if (isStyleMode)
                typeface = StyleRecycleViewActivity.currentInstance.currentTypefaceName();
            else
                typeface = TextRecycleViewActivity.instance.getFontName();
        }
        
        sserifRadio = (RadioButton) findViewById(ViewIds.sserif);
        sserifRadio.setTypeface(ReaderView.sansTypeface);
        huiRadio = (RadioButton) findViewById(ViewIds.hui);
        penRadio = (RadioButton) findViewById(ViewIds.pen);
        // Style mode hides the pens block and desc2, matching pen() returning early in that mode.
        if (isStyleMode) {
            findViewById(ViewIds.pens).setVisibility(View.GONE);
            findViewById(ViewIds.desc2).setVisibility(View.GONE);
        }
        customRadio = (RadioButton) findViewById(ViewIds.custom);
        embedRadio = (RadioButton) findViewById(ViewIds.embed);
        // The embed radio is made visible only in text mode when imageCache has an entry and
        // chapterLimit is below 4. Otherwise it keeps its layout visibility.
        if (!isStyleMode && ReaderView.imageCache.size() > 0 && TextRecycleViewActivity.instance.chapterLimit < 4)
            embedRadio.setVisibility(View.VISIBLE);

        penPreview = (ImageView) findViewById(ViewIds.pen2);
        // Locale.equals compares country too, so only ko_KR takes this branch, and a bare "ko"
        // locale falls to the else branch.
        if (locale.equals(Locale.KOREA)) {
            huiRadio.setTypeface(ReaderView.boldTypeface2);
            huiRadio.setText(getString(StringIds.hui));
            int fontResId = FontSetupActivity.resolveFontResId(0, langIndex);
            // The first tint applies when bits 8-15 of themeFlags equal 1; for example, 0x0103 &
            // 0xff00 = 256. Any other value there uses the second tint.
            penPreview.setImageBitmap((MainActivity.themeFlags & 0xff00) == 256 ? ResourceBitmaps.tintBitmap(-5008289, ResourceBitmaps.loadMutableBitmap(this, fontResId)) : ResourceBitmaps.tintBitmap(-11385, ResourceBitmaps.loadMutableBitmap(this, fontResId)));
        } else {
            huiRadio.setTypeface(ReaderView.serifTypeface);
            huiRadio.setText(getString(StringIds.serif));
            int fontId;
            // Likewise only ja_JP matches here, and a bare "ja" locale previews index 2. Chinese
            // and "ru" compare language only, so zh-TW also gets index 3.
            if (locale.equals(Locale.JAPAN))
                fontId = FontSetupActivity.resolveFontResId(1, langIndex);
            else if (locale.getLanguage().equals(Locale.CHINESE.getLanguage()))
                fontId = FontSetupActivity.resolveFontResId(3, langIndex);
            else if (locale.getLanguage().equals("ru"))
                fontId = FontSetupActivity.resolveFontResId(4, langIndex);
            else
                fontId = FontSetupActivity.resolveFontResId(2, langIndex);
            penPreview.setImageBitmap((MainActivity.themeFlags & 0xff00) == 256 ? ResourceBitmaps.tintBitmap(-5008289, ResourceBitmaps.loadMutableBitmap(this, fontId)) : ResourceBitmaps.tintBitmap(-11385, ResourceBitmaps.loadMutableBitmap(this, fontId)));
        }
        penPreview.setVisibility(View.VISIBLE);

        reloadTypeface(typeface);
        // Unlike updateFontRadios, this mapping also sends "mono" to pen and any name starting
        // with "embed" to the embed radio; for example, "embed1" checks embedRadio.
        RadioButton radio = typeface.equals("pen") || typeface.equals("mono") ? penRadio
                : typeface.equals("hui") || typeface.equals("serif") ? huiRadio
                : typeface.equals("custom") ? customRadio
                : typeface.startsWith("embed") ? embedRadio
                : sserifRadio;
        radio.setChecked(true);
    }

    /**
     * Text mode only. The padding labels are refreshed only when autoPadding() returns true, but
     * the waiting dialog is dismissed either way.
     */
    public void autoHPadding(View v) {

        if (isStyleMode)
            return;

        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (TextRecycleViewActivity.instance.autoPadding())
                            updatePaddingLabels();

                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Settings are persisted by onPause, which runs as the activity finishes.
     */
    public void cls(View v) {
        finish();
    }

    /**
     * Checks custom up front, then asks for confirmation. Continuing opens a waiting dialog whose
     * show starts the background font scan. The other button opens the help page through
     * BrowserUtils when the MessageDialog's dismissed flag is set, and otherwise backs out the
     * radio.
     */
    public void custom(View v) {
        sserifRadio.setChecked(false);
        huiRadio.setChecked(false);
        penRadio.setChecked(false);
        customRadio.setChecked(true);
        embedRadio.setChecked(false);
        new MessageDialog(this, getString(StringIds.customfont),
            getString(StringIds.custom_desc).replace("{9}", getString(StringIds.app_name)),
            getString(StringIds.cont), getString(StringIds.info)) {
            @Override
            public void onNegative() {
                if (dismissed)
                    BrowserUtils.openUrl(FontSetupActivity3.this, "https://blog.example/fonts/221114759895");
                else {
                    customRadio.setChecked(false);
                    updateFontRadios();
                }
            }
            @Override
            public void onPositive() {
                AppUtils.showWaitingDialog(FontSetupActivity3.this, new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        scanCustomFontsAsync(dialog);
                    }
                });
            }
        }.showDialog();
    }

    /**
     * With one cached key the font is applied at once. With several keys, a list with nothing
     * preselected (-1) is shown, and selectedPosition indexes the names array built from the same
     * keySet. With no keys, the embed radio is cleared and the radios resynced after a 300 ms
     * delay.
     */
    public void embed(View v) {
        if (ReaderView.imageCache.size() > 0) {
            sserifRadio.setChecked(false);
            huiRadio.setChecked(false);
            penRadio.setChecked(false);
            customRadio.setChecked(false);
            embedRadio.setChecked(true);
            if (ReaderView.imageCache.size() == 1)
                applyEmbedFont((String) ReaderView.imageCache.keySet().iterator().next());
            else {
                int i = 0;
                final String[] names = new String[ReaderView.imageCache.size()];
                for (Object name: ReaderView.imageCache.keySet())
                    names[i++] = (String)name;
                new ListDialog(this, getString(StringIds.embedfont2), names, -1) {
                    @Override
                    public void onChosen() {
                        applyEmbedFont(names[selectedPosition]);
                    }
                }.show();
            }
        }
        else
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    embedRadio.setChecked(false);
                    updateFontRadios();
                }
            }, 300);
    }

    /**
     * Flips back to the font panel with the reverse animations, using the _y variants in
     * landscape. It then zeroes the low nibble of fontPanelState and keeps the upper bits, so 0x31
     * becomes 0x30.
     */
    public void fontSetup(View v) {
        Animation in, out;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            in = AnimationUtils.loadAnimation(this, AnimIds.flipin_reverse_y);
            out = AnimationUtils.loadAnimation(this, AnimIds.flipout_reverse_y);
        } else {
            in = AnimationUtils.loadAnimation(this, AnimIds.flipin_reverse);
            out = AnimationUtils.loadAnimation(this, AnimIds.flipout_reverse);
        }
        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);
        flipper.showNext();
        MainActivity.fontPanelState &= 0xfffffff0;
    }

    /**
     * Text mode only. Each click passes -0.05 to scaleTextWidth, mirroring fontWP's +0.05, then
     * refreshes the width label.
     */
    public void fontWM(View v) {
        if (isStyleMode)
            return;
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TextRecycleViewActivity.instance.scaleTextWidth(-0.05f);
                        updateFontWidthLabel();
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Text mode only. Each click passes +0.05 to scaleTextWidth, the opposite of fontWM's -0.05.
     */
    public void fontWP(View v) {
        if (isStyleMode)
            return;
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TextRecycleViewActivity.instance.scaleTextWidth(0.05f);
                        updateFontWidthLabel();
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    public void goHelp(View v) {
        BrowserUtils.openUrl(this, "https://blog.example/fonts/221055540599");
    }

    /**
     * ReaderView.serifEnabled picks the variant: the style reader calls useSerifFont or
     * useHuiFont, and the text reader calls useDefaultFont or resetToHuiFont. Afterwards
     * boldTypeface3 and the size and spacing labels are refreshed.
     */
    public void hui(View v) {
        sserifRadio.setChecked(false);
        huiRadio.setChecked(true);
        penRadio.setChecked(false);
        customRadio.setChecked(false);
        embedRadio.setChecked(false);
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isStyleMode) {
                            if (ReaderView.serifEnabled)
                                StyleRecycleViewActivity.currentInstance.useSerifFont();
                            else
                                StyleRecycleViewActivity.currentInstance.useHuiFont();
                        }
                        else
                            if (ReaderView.serifEnabled)
                                TextRecycleViewActivity.instance.useDefaultFont();
                            else
                                TextRecycleViewActivity.instance.resetToHuiFont();
                        
                        reloadTypeface("");
                        updateFontSizeLabel();
                        updateLineSpaceLabel();
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Like fontSetup but with the forward animations, and it writes 1 into the low nibble, so 0x30
     * becomes 0x31.
     */
    public void lineSetup(View v) {
        Animation in, out;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            in = AnimationUtils.loadAnimation(this, AnimIds.flipin_y);
            out = AnimationUtils.loadAnimation(this, AnimIds.flipout_y);
        } else {
            in = AnimationUtils.loadAnimation(this, AnimIds.flipin);
            out = AnimationUtils.loadAnimation(this, AnimIds.flipout);
        }
        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);
        flipper.showNext();
        MainActivity.fontPanelState = (MainActivity.fontPanelState & 0xfffffff0) | 1;
    }

    /**
     * Steps by the negated ReaderView.columnCount, through adjustPadding in style mode and
     * changeFontSize in text mode. Both padding labels are refreshed afterwards.
     */
    public void minusPadding(View v) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isStyleMode)
                            StyleRecycleViewActivity.currentInstance.adjustPadding(-ReaderView.columnCount);
                        else
                            TextRecycleViewActivity.instance.changeFontSize(-ReaderView.columnCount);
                        
                        updatePaddingLabels();
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Uses the same step size as plusPaddingH with the opposite sign, through
     * adjustVerticalPadding in style mode and scrollByPages in text mode.
     */
    public void minusPaddingH(View v) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isStyleMode)
                            StyleRecycleViewActivity.currentInstance.adjustVerticalPadding(-ReaderView.columnCount);
                        else
                            TextRecycleViewActivity.instance.scrollByPages(-ReaderView.columnCount);
                        updatePaddingLabels();
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Steps by -1, through changeFontScale in style mode and changeTextSize in text mode. Only the
     * size label is refreshed.
     */
    public void minusSize(View v) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isStyleMode)
                            StyleRecycleViewActivity.currentInstance. changeFontScale(-1);
                        else
                            TextRecycleViewActivity.instance.changeTextSize(-1);
                        
                        updateFontSizeLabel();
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Passes false where plusSpace passes true. Only the line-space label is refreshed.
     */
    public void minusSpace(View v) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isStyleMode)
                            StyleRecycleViewActivity.currentInstance.adjustLineSpacing(false);
                        else
                            TextRecycleViewActivity.instance.adjustFontSize(false);
                        updateLineSpaceLabel();
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Finishes at once if the chosen reader's static instance is null, since every later step
     * reads it. Otherwise it reloads settings when recreated, applies the theme and fullscreen
     * mode, loads fonts, binds and fills the labels, radios and checkboxes, restores the flipper
     * panel and shows the ad box.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or different extra means text mode.
        isStyleMode = "StyleRecycleViewActivity".equals(getIntent().getStringExtra("class"));
        if (isStyleMode) {
            if (StyleRecycleViewActivity.currentInstance == null) {
                finish();
                return;
            }
        }
        else if (TextRecycleViewActivity.instance == null) {
            finish();
            return;
        }

        // Saved state means the activity is being recreated, so shared settings are loaded first
        // and the steps below see them.
        if (savedInstanceState != null) {
            MainActivity.initActivity(this);
            MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
        }
        AppUtils.applyTheme(this, true);
        decorView = getWindow().getDecorView();
        // Mode 1 only sets FLAG_FULLSCREEN. Mode 2 also keeps the navigation bar hidden.
        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (MainActivity.fullscreenMode == 2)
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // When the navigation bar comes back (HIDE_NAVIGATION bit 2 cleared), 4098
                        // = HIDE_NAVIGATION | IMMERSIVE_STICKY hides it again. onResume applies the same
                        // flags.
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                });
        }

        setContentView(LayoutIds.fontactivity);

        // These run before updateFontSelection below, which reads ReaderView's typeface fields for
        // the radios.
        ReaderView.getSanserifFont();
        ReaderView.getBasicFont();
        ReaderView.loadFonts(this, false);
        // Sets boldTypeface3 only if it is still null; reloadTypeface re-resolves it after later
        // font changes.
        if (ReaderView.boldTypeface3 == null)
            ReaderView.boldTypeface3 = TextViewView.resolveFont(this);

        fontSizeLabel = (TextView) findViewById(ViewIds.fontSize);
        lineSpaceLabel = (TextView) findViewById(ViewIds.lineS);
        letterWidthLabel = (TextView) findViewById(ViewIds.letterW);
        paddingLabel = (TextView) findViewById(ViewIds.wpadding);
        horizontalPaddingLabel = (TextView) findViewById(ViewIds.hpadding);
        View autopadView = findViewById(ViewIds.autopad);
        // Auto padding is offered only in text mode, and only when the reader reports it
        // available.
        if (!isStyleMode && TextRecycleViewActivity.instance.isAutoPadAvailable())
            autopadView.setVisibility(View.VISIBLE);
        
        locale = AppUtils.getAppLocale();
        // For English with MainActivity.dirCount below 10, all five value labels are drawn at 80%
        // width.
        if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage()) && MainActivity.dirCount < 10) {
            fontSizeLabel.setTextScaleX(0.8f);
            lineSpaceLabel.setTextScaleX(0.8f);
            letterWidthLabel.setTextScaleX(0.8f);
            paddingLabel.setTextScaleX(0.8f);
            horizontalPaddingLabel.setTextScaleX(0.8f);
        }
        updateFontSizeLabel();
        updateLineSpaceLabel();
        // Style mode hides the letter-width controls, matching updateFontWidthLabel's early
        // return.
        if (isStyleMode) {
            findViewById(ViewIds.letterW).setVisibility(View.INVISIBLE);
            findViewById(ViewIds.letterWP).setVisibility(View.INVISIBLE);
        } else
            updateFontWidthLabel();
        updatePaddingLabels();
        updateFontSelection(null);
        
        // Style mode hides the four style checkboxes and shows desc when the reader isReady().
        // Text mode pre-checks each box from a reader field: bold from bold, italic from
        // isTwoPage, shadow from hasTtsVoice and underline from hasBattery.
        if (isStyleMode) {
            findViewById(ViewIds.bold).setVisibility(View.INVISIBLE);
            findViewById(ViewIds.italic).setVisibility(View.INVISIBLE);
            findViewById(ViewIds.shadow).setVisibility(View.INVISIBLE);
            findViewById(ViewIds.underline).setVisibility(View.INVISIBLE);
            if (StyleRecycleViewActivity.currentInstance.isReady())
                findViewById(ViewIds.desc).setVisibility(View.VISIBLE);
        }
        else {
            if (TextRecycleViewActivity.instance.bold)
                ((CheckBox)findViewById(ViewIds.bold)).setChecked(true);
            if (TextRecycleViewActivity.instance.isTwoPage)
                ((CheckBox)findViewById(ViewIds.italic)).setChecked(true);
            if (TextRecycleViewActivity.instance.hasTtsVoice)
                ((CheckBox)findViewById(ViewIds.shadow)).setChecked(true);
            if (TextRecycleViewActivity.instance.hasBattery)
                ((CheckBox)findViewById(ViewIds.underline)).setChecked(true);
        }

        View flipperView = findViewById(ViewIds.flipper2);
        // A layout without a ViewFlipper here leaves flipper null, which onWindowFocusChanged
        // checks before flipping.
        if (flipperView instanceof ViewFlipper) {
            flipper = (ViewFlipper) flipperView;
            // Restores the panel from the low nibble, so fontPanelState 0x31 shows child 1.
            flipper.setDisplayedChild(MainActivity.fontPanelState & 0xf);
        }

        // adBox is bound only when adMode is 1, the same condition startAd checks before using it.
        if (MainActivity.adMode == 1) {
            adBox = (ViewGroup) findViewById(ViewIds.adbox);
            adBox.setVisibility(View.VISIBLE);
        }

        // Either button may be absent from the current layout, hence the null checks.
        View moveView = findViewById(ViewIds.move);
        if (moveView != null)
            moveView.setBackgroundResource(AppUtils.getMainButtonRes());
        moveView = findViewById(ViewIds.move2);
        if (moveView != null)
            moveView.setBackgroundResource(AppUtils.getMainButtonAltRes());

        goToLine = getIntent().getBooleanExtra("go-line", false);
    }

    /**
     * Stops the ad refresh and drops the controller when the screen is destroyed without a prior
     * focus loss.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adController != null) {
            adController.stopRefresh();
            adController = null;
        }
    }

    /**
     * Persists the shared MainActivity settings, including fontPanelState changed by the panel
     * flips.
     */
    @Override
    public void onPause() {
        super.onPause();
        MainActivity.saveSettings(this);
    }

    /**
     * Registers with ActivityTracker, paired with onStop. It reapplies the active reader's
     * orientation and the window brightness, and in mode 2 hides the navigation bar again.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActivityTracker.onActivityOpened(this);
        BrowserUtils.applyOrientation(this, isStyleMode ? StyleRecycleViewActivity.currentInstance : TextRecycleViewActivity.instance);
        AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);
        if (MainActivity.fullscreenMode == 2)
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityTracker.onActivityFinished(this);
    }

    /**
     * Focus gain (re)starts the ad and, on the first gain after a "go-line" launch, opens the line
     * panel. Focus loss stops the ad, so ads refresh only while the window has focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            startAd();
            if (goToLine) {
                goToLine = false;
                // lineSetup calls showNext, so it is used only while child 0 is displayed.
                if ((MainActivity.fontPanelState & 0xf) == 0 && flipper != null)
                    lineSetup(null);
            }
        } else if (adController != null) {
            adController.stopRefresh();
            adController = null;
        }
    }

    /**
     * Text mode only. When the language list is turned off (0x40000000 in textFlags), the font
     * picker for langIndex[0] opens directly. Otherwise a five-language list with a show-again
     * option opens with langIndex[0] preselected.
     */
    public void pen(View v) {
        if (isStyleMode)
            return;
        sserifRadio.setChecked(false);
        huiRadio.setChecked(false);
        penRadio.setChecked(true);
        customRadio.setChecked(false);
        embedRadio.setChecked(false);
        if ((MainActivity.textFlags & 0x40000000) != 0)
            applyLanguageFont(langIndex[0], new Runnable() {
                @Override
                public void run() {
                    penRadio.setChecked(false);
                    updateFontRadios();
                }
            });
        else
            new ListDialog(this, getString(StringIds.langfont), new String[]{getString(StringIds.langfont_ko),
                getString(StringIds.langfont_ja), getString(StringIds.langfont_en), getString(StringIds.langfont_zh),
                getString(StringIds.langfont_ru),}, langIndex[0], getString(StringIds.showagain), false, false) {
                @Override
                public void onCancelled() {
                    penRadio.setChecked(false);
                    updateFontRadios();
                }
                @Override
                public void onChosen() {
                    if (!shouldShowAgain()) {
                        // When shouldShowAgain() is false, the flag is set and saved right away,
                        // so later pen() calls skip the list.
                        MainActivity.textFlags |= 0x40000000;
                        MainActivity.saveSettings(FontSetupActivity3.this);
                    }
                    showLanguageFontDialog(selectedPosition);
                }
            }.show();
    }

    /**
     * Mirror of minusPadding with a positive ReaderView.columnCount step.
     */
    public void plusPadding(View v) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isStyleMode)
                            StyleRecycleViewActivity.currentInstance.adjustPadding(ReaderView.columnCount);
                        else
                            TextRecycleViewActivity.instance.changeFontSize(ReaderView.columnCount);
                        
                        updatePaddingLabels();
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Mirror of minusPaddingH, passing a positive ReaderView.columnCount.
     */
    public void plusPaddingH(View v) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isStyleMode)
                            StyleRecycleViewActivity.currentInstance.adjustVerticalPadding(ReaderView.columnCount);
                        else
                            TextRecycleViewActivity.instance.scrollByPages(ReaderView.columnCount);
                        
                        updatePaddingLabels();
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Mirror of minusSize with a step of +1.
     */
    public void plusSize(View v) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isStyleMode)
                            StyleRecycleViewActivity.currentInstance.changeFontScale(1);
                        else
                            TextRecycleViewActivity.instance.changeTextSize(1);
                        
                        updateFontSizeLabel();
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Passes true to the spacing call in either mode, then refreshes only the line-space label.
     */
    public void plusSpace(View v) {
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isStyleMode)
                            StyleRecycleViewActivity.currentInstance.adjustLineSpacing(true);
                        else
                            TextRecycleViewActivity.instance.adjustFontSize(true);
                        updateLineSpaceLabel();
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Text mode only. A CheckBox toggles before its click handler runs, so isChecked() is already
     * the new state when the posted work reads it.
     */
    public void setBold(final View v) {
        if (isStyleMode)
            return;
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TextRecycleViewActivity.instance.setBoldStyle(((CheckBox)v).isChecked(), true);
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Text mode only. Sends the checkbox's new state to setItalicStyle, the same way setBold does.
     */
    public void setItalic(final View v) {
        if (isStyleMode)
            return;
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TextRecycleViewActivity.instance.setItalicStyle(((CheckBox)v).isChecked(), true);
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Text mode only. Sends the checkbox state to setShadowStyle together with a fixed -1.0f
     * argument.
     */
    public void setShadow(final View v) {
        if (isStyleMode)
            return;
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TextRecycleViewActivity.instance.setShadowStyle(((CheckBox)v).isChecked(), -1.0f, true);
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Text mode only. Sends the checkbox's new state to setUnderlineStyle.
     */
    public void setUnderline(final View v) {
        if (isStyleMode)
            return;
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TextRecycleViewActivity.instance.setUnderlineStyle(((CheckBox)v).isChecked(), true);
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Checks sserif, then switches the active reader through useSansSerifFont and refreshes
     * boldTypeface3 and the size and spacing labels.
     */
    public void sserif(View v) {
        sserifRadio.setChecked(true);
        huiRadio.setChecked(false);
        penRadio.setChecked(false);
        customRadio.setChecked(false);
        embedRadio.setChecked(false);
        AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isStyleMode)
                            StyleRecycleViewActivity.currentInstance.useSansSerifFont();
                        else
                            TextRecycleViewActivity.instance.useSansSerifFont();
                        
                        reloadTypeface("");
                        updateFontSizeLabel();
                        updateLineSpaceLabel();
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    /**
     * Stops any running controller first, so only one refreshes at a time. A new one is obtained
     * only when adMode is 1, using the adBox bound in onCreate.
     */
    public void startAd() {
        if (adController != null)
            adController.stopRefresh();
        if (MainActivity.adMode == 1) {
            adController = AdBannerController.getInstance(this, adBox, true);
            adController.flushPending();
        }
    }
}
