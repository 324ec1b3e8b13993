/*
 * Runs the reader's font settings screen. It switches the shared text view between sans-serif,
 * serif, pen, custom-file and embedded fonts, and adjusts size, line spacing, letter width and
 * padding. It also lets the user pick a pen font per language from parallel static tables of
 * codes, preview drawables and file names. A pick flows through a language picker
 * (applyLanguageFont, then a load…FontPicker method, then buildFontPicker) and on to
 * applyFontFile. applyFontFile packs the choice into MainActivity.backspaceMode, loads the
 * typeface into ReaderView.boldTypeface and runs a completion callback. Every handler works on
 * static state in MainActivity, ReaderView and TextViewActivity.instance, and relies on onCreate
 * having run updateFontSelection, which looks up the radio buttons and the preview view.
 */
package my.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import my.dorvitra.BrowserUtils;

/**
 * Nearly every handler dereferences TextViewActivity.instance.textView, so onCreate finishes the
 * activity at once when that view is absent.
 */
@SuppressLint("NewApi")
public class FontSetupActivity extends Activity {
	/**
	 * Kept so that fullscreen mode 2 can hide the navigation bar again, both from the visibility
	 * listener set in onCreate and from onResume.
	 */
	private View decorView;
	/**
	 * Switches between the font panel and the spacing panel. fontSetup records child 0 and
	 * lineSetup records child 1 in the low four bits of MainActivity.fontPanelState, and onCreate
	 * restores the child from those bits.
	 */
	private ViewFlipper flipper;
	/**
	 * The five font radios are assigned in updateFontSelection, not directly in onCreate. Each
	 * click handler checks its own radio and unchecks the other four by hand.
	 */
	private RadioButton sserifRadio;
	private RadioButton huiRadio;
	private RadioButton penRadio;
	RadioButton customRadio;
	private RadioButton embedRadio;
	private TextView fontSizeLabel;
	private TextView lineSpaceLabel;
	private TextView letterWidthLabel;
	private TextView paddingLabel;
	private TextView hPaddingLabel;
	/**
	 * Shows the tinted preview of the current pen font. applyFontFile and the picker's reset
	 * branch replace its bitmap whenever the pen font changes.
	 */
	ImageView penPreview;
	/**
	 * Created when the activity object is constructed. The waiting-dialog handlers post their work
	 * to it, so that work runs in a later message after onShow has returned and the dialog is
	 * already up.
	 */
	Handler handler = new Handler();

	/**
	 * Stores the packed font setting FONT and loads its typeface, then runs r and refreshes the
	 * pen preview of a FontSetupActivity or FontSetupActivity3. fontName is the relative path from
	 * getFontFilePath, or null when the code has no file. changed tells whether the choice differs
	 * from the stored one.
	 */
	static void applyFontFile(final Activity activity, boolean changed, final int FONT,
			String fontName, final Runnable r, Runnable cancelR) {
		// A null name comes from codes that have no file, for example 2000, 3000, 4000 or 5000.
		// The code is still stored, and the mono typeface stands in for the pen typeface.
		if (fontName == null) {
			MainActivity.backspaceMode = FONT;
			MainActivity.saveSettings(activity);
			ReaderView.boldTypeface = ReaderView.monoTypeface;
		} else if (changed || ReaderView.boldTypeface == null) {
			// fontName carries a language folder. For example "ko/NanumBrush.ttf" resolves to the
			// app files dir plus "/.font/ko/NanumBrush.ttf".
			final File f1 = FontSetupActivity.getFontFile(activity, fontName);
			// When the file can't be read, the setting is written only inside the callback handed
			// to the install dialog, so backspaceMode stays as it was until that callback runs.
			if (f1.canRead() == false) {
				BrowserUtils.showFontInstallDialog(activity, fontName, f1, new Runnable() {
					@Override
					public void run() {
						MainActivity.backspaceMode = FONT;
						MainActivity.saveSettings(activity);
						ReaderView.boldTypeface = Typeface.createFromFile(f1);

						// runOnUiThread keeps r and the image view update on the UI thread,
						// whichever thread the install dialog calls back on.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								r.run();

								Bitmap image;
								// resolveFontResId gets the activity's current language index as
								// its fallback. It writes the new font's language back into the
								// same one-element array, so that array is both input and output.
								if (activity instanceof FontSetupActivity) {
									FontSetupActivity fontsetup = (FontSetupActivity) activity;
									image = ResourceBitmaps.loadMutableBitmap(activity,
											FontSetupActivity.resolveFontResId(fontsetup.currentFontCode[0],
													fontsetup.currentFontCode));

									// The tint depends only on whether the theme bits 0xff00 of
									// themeFlags equal 0x100; the same test and the same two
									// colours recur across this class.
									if ((MainActivity.themeFlags & 0xff00) != 0x100)
										fontsetup.penPreview.setImageBitmap(ResourceBitmaps.tintBitmap(0xffffd387, image));
									else
										fontsetup.penPreview.setImageBitmap(ResourceBitmaps.tintBitmap(0xffb3945f, image));

								} else if (activity instanceof FontSetupActivity3) {
									FontSetupActivity3 fontsetup = (FontSetupActivity3) activity;
									int[] langIndex = fontsetup.langIndex;
									image = ResourceBitmaps.loadMutableBitmap(activity,
											FontSetupActivity.resolveFontResId(langIndex[0], langIndex));

									if ((MainActivity.themeFlags & 0xff00) != 0x100)
										fontsetup.penPreview.setImageBitmap(ResourceBitmaps.tintBitmap(0xffffd387, image));
									else
										fontsetup.penPreview.setImageBitmap(ResourceBitmaps.tintBitmap(0xffb3945f, image));

								}
							}
						});
					}

				}, cancelR);
				// Returning here skips the waiting dialog below. On this path r runs only through
				// the install callback.
				return;
			} else {
				// A readable file is stored and loaded at once, and the code then continues to the
				// waiting dialog like the other branches.
				MainActivity.backspaceMode = FONT;
				MainActivity.saveSettings(activity);
				ReaderView.boldTypeface = Typeface.createFromFile(f1);
			}
		}

		// r and the preview refresh run inside onShow, so they happen while the waiting dialog is
		// visible. The dialog is then dismissed quietly.
		AppUtils.showWaitingDialog(activity, new OnShowListener() {

			@Override
			public void onShow(DialogInterface di) {
				r.run();

				Bitmap image;
				if (activity instanceof FontSetupActivity) {
					FontSetupActivity fontsetup = (FontSetupActivity) activity;
					image = ResourceBitmaps.loadMutableBitmap(activity,
							FontSetupActivity.resolveFontResId(fontsetup.currentFontCode[0], fontsetup.currentFontCode));
					if ((MainActivity.themeFlags & 0xff00) != 0x100)
						fontsetup.penPreview.setImageBitmap(ResourceBitmaps.tintBitmap(0xffffd387, image));
					else
						fontsetup.penPreview.setImageBitmap(ResourceBitmaps.tintBitmap(0xffb3945f, image));

				} else if (activity instanceof FontSetupActivity3) {
					FontSetupActivity3 fontsetup = (FontSetupActivity3) activity;
					int[] langIndex = fontsetup.langIndex;
					image = ResourceBitmaps.loadMutableBitmap(activity,
							FontSetupActivity.resolveFontResId(langIndex[0], langIndex));

					if ((MainActivity.themeFlags & 0xff00) != 0x100)
						fontsetup.penPreview.setImageBitmap(ResourceBitmaps.tintBitmap(0xffffd387, image));
					else
						fontsetup.penPreview.setImageBitmap(ResourceBitmaps.tintBitmap(0xffb3945f, image));

				}

				AppUtils.dismissQuietly(di);
			}
		});
	}

	/**
	 * Finds the preview image of the current pen font.
	 * @param selectedLanguage language whose default preview is used when no pen font is set
	 * @param returnLangIndex one-element int array that receives the language index of the font
	 * @return the drawable id of the preview
	 */
	public static int resolveFontResId(int selectedLanguage, int[] returnLangIndex) {
		// backspaceMode packs a pen prefix in bits 24–31, a font code in bits 8–23, and a low byte
		// that every write keeps. The 0xff mask matters: prefix 206 stored as 206<<24 makes the
		// int negative, >>24 gives -50, and &0xff restores 206.
		int FONT = MainActivity.backspaceMode;
		int langPrefix = FONT >> 24 & 0xff;

		// With no prefix, the code is searched in each language's base table and then its extra
		// table. The table that matches decides the language index written back: 0 ko, 1 ja, 2 en,
		// 3 zh, 4 ru.
		if (langPrefix == 0) {
			// For example, a stored value of 3011<<8 gives fontCode 3011. That matches
			// enFontCodes, so the result is the en3011 preview and index 2.
			int fontCode = FONT >> 8 & 0xffff;
			for (int i = 0; i < koFontCodes.length; i++) {
				if (koFontCodes[i] == fontCode) {
					returnLangIndex[0] = 0;
					return koFontNameResIds[i];
				}
			}
			for (int i = 0; i < koExtraFontCodes.length; i++) {
				if (koExtraFontCodes[i] == fontCode) {
					returnLangIndex[0] = 0;
					return koExtraFontResIds[i];
				}
			}
			for (int i = 0; i < jaFontCodes.length; i++) {
				if (jaFontCodes[i] == fontCode) {
					returnLangIndex[0] = 1;
					return jaFontResIds[i];
				}
			}
			for (int i = 0; i < jaExtraFontCodes.length; i++) {
				if (jaExtraFontCodes[i] == fontCode) {
					returnLangIndex[0] = 1;
					return jaExtraFontResIds[i];
				}
			}
			for (int i = 0; i < enFontCodes.length; i++) {
				if (enFontCodes[i] == fontCode) {
					returnLangIndex[0] = 2;
					return enFontResIds[i];
				}
			}
			for (int i = 0; i < enExtraFontCodes.length; i++) {
				if (enExtraFontCodes[i] == fontCode) {
					returnLangIndex[0] = 2;
					return enExtraFontResIds[i];
				}
			}
			for (int i = 0; i < zhFontCodes.length; i++) {
				if (zhFontCodes[i] == fontCode) {
					returnLangIndex[0] = 3;
					return zhFontResIds[i];
				}
			}
			for (int i = 0; i < zhExtraFontCodes.length; i++) {
				if (zhExtraFontCodes[i] == fontCode) {
					returnLangIndex[0] = 3;
					return zhExtraFontResIds[i];
				}
			}
			for (int i = 0; i < ruFontCodes.length; i++) {
				if (ruFontCodes[i] == fontCode) {
					returnLangIndex[0] = 4;
					return ruFontResIds[i];
				}
			}
			for (int i = 0; i < ruExtraFontCodes.length; i++) {
				if (ruExtraFontCodes[i] == fontCode) {
					returnLangIndex[0] = 4;
					return ruExtraFontResIds[i];
				}
			}
		}

		// Prefixes 1–200 index koFontResIds at prefix-1, so prefix 1 gives its first preview.
		// Prefixes with no branch here, such as 204, 205, 210, 214, 215 or 219 and above, fall
		// through to the language default.
		if (langPrefix != 0)
			if (langPrefix > 0 && langPrefix < 201) // Korean
			{
				returnLangIndex[0] = 0;
				return koFontResIds[langPrefix - 1];
			} else if (langPrefix == 201) // Jap
			{
				returnLangIndex[0] = 1;
				return DrawableIds.pen_klee;
			} else if (langPrefix == 202) // Jap
			{
				returnLangIndex[0] = 1;
				return DrawableIds.pen_zenkurenaido;
			} else if (langPrefix == 203) // Jap
			{
				returnLangIndex[0] = 1;
				return DrawableIds.pen_yujisyuku;
			} else if (langPrefix == 206) // En
			{
				returnLangIndex[0] = 2;
				return DrawableIds.pen_kaushanscript;
			} else if (langPrefix == 207) // En
			{
				returnLangIndex[0] = 2;
				return DrawableIds.pen_estonia;
			} else if (langPrefix == 208) // En
			{
				returnLangIndex[0] = 2;
				return DrawableIds.pen_shalimar;
			} else if (langPrefix == 209) // En
			{
				returnLangIndex[0] = 2;
				return DrawableIds.pen_badscript;
			} else if (langPrefix == 211) // Zh
			{
				returnLangIndex[0] = 3;
				return DrawableIds.pen_mashanzheng;
			} else if (langPrefix == 212) // Zh
			{
				returnLangIndex[0] = 3;
				return DrawableIds.pen_zhimangxing;
			} else if (langPrefix == 213) // Zh
			{
				returnLangIndex[0] = 3;
				return DrawableIds.pen_longcang;
			} else if (langPrefix == 216) // Zh
			{
				returnLangIndex[0] = 3;
				return DrawableIds.pen_cwtexqkai;
			} else if (langPrefix == 217) // Zh
			{
				returnLangIndex[0] = 3;
				return DrawableIds.pen_cwtexqfangsong;
			} else if (langPrefix == 218) // Zh
			{
				returnLangIndex[0] = 3;
				return DrawableIds.pen_moeli;
			}

		// no known pen font: default preview of the selected language

		if (selectedLanguage == 0) // ko
		{
			returnLangIndex[0] = 0;
			return DrawableIds.ko0000_brush;
		} else if (selectedLanguage == 1) // ja
		{
			returnLangIndex[0] = 1;
			return DrawableIds.mono_ja;
		} else if (selectedLanguage == 3) // cn
		{
			returnLangIndex[0] = 3;
			return DrawableIds.mono_cn;
		} else if (selectedLanguage == 4) // ru
		{
			returnLangIndex[0] = 4;
			return DrawableIds.mono;
		}
		// Any selectedLanguage other than 0, 1, 3 or 4, including 2, ends here with the English
		// index and the plain mono preview.
		returnLangIndex[0] = 2; // en
		return DrawableIds.mono;
	}

	/**
	 * Fonts live under a ".font" folder in the app's internal files dir. fontName may include a
	 * subfolder such as "jp/".
	 */
	public static File getFontFile(Context context, String fontName) {
		return new File(context.getFilesDir().getAbsolutePath() + "/.font/" + fontName);
	}

	/**
	 * Maps an unshifted code or pen prefix to a path relative to the font folder, or returns null.
	 * Ranges are tested from the top down, so each else-if needs only its lower bound.
	 */
	public static String getFontFilePath(int FONT) {
		// Both 0 and 1000 map to the Korean brush file. 1000 is the first entry of koFontCodes and
		// would otherwise hit the multiple-of-1000 test below.
		if (FONT == 0 || FONT == 1000) {
			return "ko/" + "NanumBrush" + ".ttf";
		}
		int langPrefix;
		// Every other nonzero multiple of 1000 is the first, file-less entry of a language list
		// and returns null. applyFontFile then takes its mono branch.
		if ((FONT % 1000) == 0)
			return null;
		else if (FONT > 5000) {
			for (int i = 0; i < ruFontCodes.length; i++) {
				if (ruFontCodes[i] == FONT) {
					return "ru/" + ruFontFiles[i] + ".ttf";
				}
			}

			for (int i = 0; i < ruExtraFontCodes.length; i++) {
				if (ruExtraFontCodes[i] == FONT) {
					return "ru/" + ruExtraFontFiles[i] + ".ttf";
				}
			}
			return null;
		} else if (FONT > 4000) {
			for (int i = 0; i < zhFontCodes.length; i++) {
				if (zhFontCodes[i] == FONT) {
					// Chinese base files whose name starts with "cn" go under "cn/", the rest
					// under "zh/". For example 4311 gives "zh/zh_cwtexqming.ttf".
					if (zhFontFiles[i].startsWith("cn"))
						return "cn/" + zhFontFiles[i] + ".ttf";
					else
						return "zh/" + zhFontFiles[i] + ".ttf";
				}
			}
			for (int i = 0; i < zhExtraFontCodes.length; i++) {
				if (zhExtraFontCodes[i] == FONT) {
					if (zhExtraFontFiles[i].startsWith("cn")) {
						// Entries that already end in ".otf" keep their own extension. For example
						// 4521 gives "cn/cn_dymonshouxieti.otf" with no ".ttf" added.
						if (zhExtraFontFiles[i].endsWith(".otf"))
							return "cn/" + zhExtraFontFiles[i];
						else
							return "cn/" + zhExtraFontFiles[i] + ".ttf";
					} else
						return "zh/" + zhExtraFontFiles[i] + ".ttf";
				}
			}
			return null;
		} else if (FONT > 3000) {
			for (int i = 0; i < enFontCodes.length; i++) {
				if (enFontCodes[i] == FONT) {
					// The same ".otf" rule applies to English. For example 3011 gives
					// "en/en_aladin.ttf".
					if (enFontFiles[i].endsWith(".otf"))
						return "en/" + enFontFiles[i];
					else
						return "en/" + enFontFiles[i] + ".ttf";
				}
			}
			for (int i = 0; i < enExtraFontCodes.length; i++) {
				if (enExtraFontCodes[i] == FONT) {
					if (enExtraFontFiles[i].endsWith(".otf"))
						return "en/" + enExtraFontFiles[i];
					else
						return "en/" + enExtraFontFiles[i] + ".ttf";
				}
			}
			return null;
		} else if (FONT > 2000) {
			// Japanese files sit in a "jp/" folder. For example 2031 gives
			// "jp/ja_hannarimincho.otf".
			for (int i = 0; i < jaFontCodes.length; i++) {
				if (jaFontCodes[i] == FONT) {
					if (jaFontFiles[i].endsWith(".otf"))
						return "jp/" + jaFontFiles[i];
					else
						return "jp/" + jaFontFiles[i] + ".ttf";
				}
			}
			for (int i = 0; i < jaExtraFontCodes.length; i++) {
				if (jaExtraFontCodes[i] == FONT) {
					if (jaExtraFontFiles[i].endsWith(".otf"))
						return "jp/" + jaExtraFontFiles[i];
					else
						return "jp/" + jaExtraFontFiles[i] + ".ttf";
				}
			}
			return null;
		} else if (FONT > 1000) {
			// Korean codes use the koFontNames and koExtraFontNames tables. For example 1021 gives
			// "ko/ko_nanumgothic.ttf".
			for (int i = 0; i < koFontCodes.length; i++) {
				if (koFontCodes[i] == FONT) {
					return "ko/" + koFontNames[i] + ".ttf";
				}
			}
			for (int i = 0; i < koExtraFontCodes.length; i++) {
				if (koExtraFontCodes[i] == FONT) {
					return "ko/" + koExtraFontNames[i] + ".ttf";
				}
			}
			return null;
		} else
			langPrefix = FONT;

		String fontName = fontNameForCode(langPrefix);
		if (fontName == null)
			return null;
		// The folder follows the prefix range. For example 5 gives "ko/f5_goding.ttf", 211 gives
		// "cn/MaShanZheng.ttf" and 216 gives "zh/cwTeXQKai.ttf".
		if (langPrefix < 201)
			return "ko/" + fontName + ".ttf";
		else if (langPrefix < 206)
			return "jp/" + fontName + ".ttf";
		else if (langPrefix < 211)
			return "en/" + fontName + ".ttf";
		else if (langPrefix < 216)
			return "cn/" + fontName + ".ttf";
		else if (langPrefix < 221)
			return "zh/" + fontName + ".ttf";
		else
			return null;
	}

	/**
	 * Builds the Chinese picker from three groups: base previews with zhFontCodes, pen previews
	 * with their prefixes, and extra previews with zhExtraFontCodes.
	 */
	static void loadChineseFontPicker(final Activity activity, int FONT, Runnable r, Runnable cancelR) {

		Bitmap[] images = new Bitmap[zhFontResIds.length];
		for (int i = 0; i < zhFontResIds.length; i++) {
			images[i] = ResourceBitmaps.loadMutableBitmap(activity, zhFontResIds[i]);
		}
		// This order must match the prefix array passed below (211, 212, 213, 216, 217, 218),
		// because buildFontPicker pairs images and codes by position.
		Bitmap[] images2 = new Bitmap[] {
				ResourceBitmaps.loadMutableBitmap(activity, DrawableIds.pen_mashanzheng),
				ResourceBitmaps.loadMutableBitmap(activity, DrawableIds.pen_zhimangxing),
				ResourceBitmaps.loadMutableBitmap(activity, DrawableIds.pen_longcang),
				ResourceBitmaps.loadMutableBitmap(activity, DrawableIds.pen_cwtexqkai),
				ResourceBitmaps.loadMutableBitmap(activity, DrawableIds.pen_cwtexqfangsong),
				ResourceBitmaps.loadMutableBitmap(activity, DrawableIds.pen_moeli) };

		Bitmap[] images3 = new Bitmap[zhExtraFontResIds.length];
		for (int i = 0; i < zhExtraFontResIds.length; i++) {
			images3[i] = ResourceBitmaps.loadMutableBitmap(activity, zhExtraFontResIds[i]);
		}
		buildFontPicker(activity, StringIds.langfont_zh, FONT, images, images2, images3, zhFontCodes,
				new int[] { 211, 212, 213, 216, 217, 218 }, zhExtraFontCodes, r, cancelR);
	}

	/**
	 * Same three-group layout as the Chinese picker. Here the pen group is paired with prefixes
	 * 206–209 in the order of images2.
	 */
	static void loadEnglishFontPicker(final Activity activity, int FONT, Runnable r,
			Runnable cancelR) {

		Bitmap[] images = new Bitmap[enFontResIds.length];
		for (int i = 0; i < enFontResIds.length; i++) {
			images[i] = ResourceBitmaps.loadMutableBitmap(activity, enFontResIds[i]);
		}

		Bitmap[] images2 = new Bitmap[] {
				ResourceBitmaps.loadMutableBitmap(activity, DrawableIds.pen_kaushanscript),
				ResourceBitmaps.loadMutableBitmap(activity, DrawableIds.pen_estonia),
				ResourceBitmaps.loadMutableBitmap(activity, DrawableIds.pen_shalimar),
				ResourceBitmaps.loadMutableBitmap(activity, DrawableIds.pen_badscript) };

		Bitmap[] images3 = new Bitmap[enExtraFontResIds.length];
		for (int i = 0; i < enExtraFontResIds.length; i++) {
			images3[i] = ResourceBitmaps.loadMutableBitmap(activity, enExtraFontResIds[i]);
		}

		buildFontPicker(activity, StringIds.langfont_en, FONT, images, images2, images3, enFontCodes, new int[] {
				206,
				207,
				208,
				209 }, enExtraFontCodes, r, cancelR);
	}

	/**
	 * Same three-group layout. Here the pen group is paired with prefixes 201–203 in the order of
	 * images2.
	 */
	static void loadJapaneseFontPicker(final Activity activity, int FONT, Runnable r,
			Runnable cancelR) {

		Bitmap[] images = new Bitmap[jaFontResIds.length];
		for (int i = 0; i < jaFontResIds.length; i++) {
			images[i] = ResourceBitmaps.loadMutableBitmap(activity, jaFontResIds[i]);

		}

		Bitmap[] images2 = new Bitmap[] {
				ResourceBitmaps.loadMutableBitmap(activity, DrawableIds.pen_klee),
				ResourceBitmaps.loadMutableBitmap(activity, DrawableIds.pen_zenkurenaido),
				ResourceBitmaps.loadMutableBitmap(activity, DrawableIds.pen_yujisyuku) };

		Bitmap[] images3 = new Bitmap[jaExtraFontResIds.length];
		for (int i = 0; i < jaExtraFontResIds.length; i++) {
			images3[i] = ResourceBitmaps.loadMutableBitmap(activity, jaExtraFontResIds[i]);

		}

		buildFontPicker(activity, StringIds.langfont_ja, FONT, images, images2, images3, jaFontCodes,
				new int[] { 201, 202, 203 }, jaExtraFontCodes, r, cancelR);
	}

	/**
	 * Korean uses koFontNameResIds as its base previews, paired with koFontCodes.
	 */
	static void loadKoreanFontPicker(final Activity activity, int FONT, Runnable r, Runnable cancelR) {
		Bitmap[] names = new Bitmap[koFontNameResIds.length];
		for (int i = 0; i < koFontNameResIds.length; i++) {
			names[i] = ResourceBitmaps.loadMutableBitmap(activity, koFontNameResIds[i]);
		}

		// pen fonts are numbered from 1 in list order
		Bitmap[] images = new Bitmap[koFontResIds.length];
		// Every Korean pen preview gets prefix i+1, so the size of koFontResIds alone sets how
		// many Korean pen prefixes exist.
		int[] FONT2 = new int[koFontResIds.length];
		for (int i = 0, j = koFontResIds.length; i < j; i++) {
			images[i] = ResourceBitmaps.loadMutableBitmap(activity, koFontResIds[i]);
			FONT2[i] = i + 1;
		}

		Bitmap[] images3 = new Bitmap[koExtraFontResIds.length];
		for (int i = 0; i < koExtraFontResIds.length; i++) {
			images3[i] = ResourceBitmaps.loadMutableBitmap(activity, koExtraFontResIds[i]);
		}
		buildFontPicker(activity, StringIds.langfont_ko, FONT, names, images, images3, koFontCodes, FONT2,
				koExtraFontCodes, r, cancelR);
	}

	/**
	 * Russian has no pen group. The extra list is passed as the second group with an empty third,
	 * so buildFontPicker shows no third caption.
	 */
	static void loadRussianFontPicker(final Activity activity, int FONT, Runnable r,
			Runnable cancelR) {
		Bitmap[] images = new Bitmap[ruFontResIds.length];
		for (int i = 0; i < ruFontResIds.length; i++) {
			images[i] = ResourceBitmaps.loadMutableBitmap(activity, ruFontResIds[i]);
		}
		Bitmap[] images2 = new Bitmap[ruExtraFontResIds.length];
		for (int i = 0; i < ruExtraFontResIds.length; i++) {
			images2[i] = ResourceBitmaps.loadMutableBitmap(activity, ruExtraFontResIds[i]);
		}

		buildFontPicker(activity, StringIds.langfont_ru, FONT, images, images2, new Bitmap[0], ruFontCodes,
				ruExtraFontCodes, new int[0], r, cancelR);
	}

	/**
	 * Concatenates three preview groups and their codes into the parallel arrays the list dialog
	 * shows, with FONT as the preselected value. Each image array must match its code array in
	 * length, because image offsets use image lengths while code offsets use code lengths.
	 */
	static void buildFontPicker(final Activity activity, int mainTitleId, int FONT, Bitmap[] images,
			Bitmap[] images2, Bitmap[] images3, int[] FONTS, int[] FONTS2, int[] FONTS3, final Runnable r,
			final Runnable cancelR) {

		Bitmap[] totalImages = new Bitmap[images.length + images2.length + images3.length];
		int[] totalFONTS = new int[FONTS.length + FONTS2.length + FONTS3.length];

		// Under theme bits 0x100 every preview is tinted with one fixed colour. Otherwise the
		// loaded bitmaps are used as they are.
		if ((MainActivity.themeFlags & 0xff00) == 0x100) {

			for (int i = 0; i < images.length; i++) {
				totalImages[i] = ResourceBitmaps.tintBitmap(0xff3f3f3f, images[i]);
				totalFONTS[i] = FONTS[i];
			}

			for (int i = 0; i < images2.length; i++) {
				totalImages[images.length + i] = ResourceBitmaps.tintBitmap(0xff3f3f3f, images2[i]);
				totalFONTS[FONTS.length + i] = FONTS2[i];
			}
			for (int i = 0; i < images3.length; i++) {
				totalImages[images.length + i + images2.length] = ResourceBitmaps.tintBitmap(0xff3f3f3f,
						images3[i]);
				totalFONTS[FONTS.length + i + FONTS2.length] = FONTS3[i];
			}

		} else {

			for (int i = 0; i < images.length; i++) {
				totalImages[i] = images[i];
				totalFONTS[i] = FONTS[i];
			}

			for (int i = 0; i < images2.length; i++) {
				totalImages[images.length + i] = images2[i];
				totalFONTS[FONTS.length + i] = FONTS2[i];
			}
			for (int i = 0; i < images3.length; i++) {
				totalImages[images.length + i + images2.length] = images3[i];
				totalFONTS[FONTS.length + i + FONTS2.length] = FONTS3[i];
			}
		}

		// values and selectedValue are fields of ListPickerDialog. onItemChosen reads the chosen
		// code through them.
		ListPickerDialog picker = new ListPickerDialog(activity, activity.getString(mainTitleId),
				totalImages, totalFONTS, FONT) {

			@Override
			public void onCancelled() {
				cancelR.run();
			}

			@Override
			public void onItemChosen() {
				boolean changed = false;
				// The chosen value is either a font code of 1000 or more, or a pen prefix below
				// 1000.
				final int FONT = values[selectedValue];
				// A value of 0 clears bits 8–31, removing any stored pen font and keeping the low
				// byte. This happens only when the activity's current language index is above 0;
				// otherwise 0 goes on as an ordinary choice.
				if (FONT == 0) {
					if (activity instanceof FontSetupActivity) {
						FontSetupActivity fontsetup = (FontSetupActivity) activity;
						if (fontsetup.currentFontCode[0] > 0) {
							MainActivity.backspaceMode = MainActivity.backspaceMode & 0xff;
							MainActivity.saveSettings(activity);
							ReaderView.boldTypeface = ReaderView.monoTypeface;

							Bitmap image = ResourceBitmaps.loadMutableBitmap(activity,
									FontSetupActivity.resolveFontResId(fontsetup.currentFontCode[0],
											fontsetup.currentFontCode));

							if ((MainActivity.themeFlags & 0xff00) != 0x100)

								fontsetup.penPreview.setImageBitmap(ResourceBitmaps.tintBitmap(0xffffd387, image));
							else
								fontsetup.penPreview.setImageBitmap(ResourceBitmaps.tintBitmap(0xffb3945f, image));

							// r runs directly here, with no waiting dialog, and the normal store
							// path below is skipped.
							r.run();
							return;
						}
					} else if (activity instanceof FontSetupActivity3) {
						if (((FontSetupActivity3) activity).langIndex[0] > 0) {
							FontSetupActivity3 fontsetup = (FontSetupActivity3) activity;
							MainActivity.backspaceMode = MainActivity.backspaceMode & 0xff;
							MainActivity.saveSettings(activity);
							ReaderView.boldTypeface = ReaderView.monoTypeface;

							int[] langIndex = fontsetup.langIndex;
							Bitmap image = ResourceBitmaps.loadMutableBitmap(activity,
									FontSetupActivity.resolveFontResId(langIndex[0], langIndex));

							if ((MainActivity.themeFlags & 0xff00) != 0x100)
								fontsetup.penPreview.setImageBitmap(ResourceBitmaps.tintBitmap(0xffffd387, image));
							else
								fontsetup.penPreview.setImageBitmap(ResourceBitmaps.tintBitmap(0xffb3945f, image));

							r.run();
							return;
						}
					}
				}
				// & binds tighter than |, so this ORs the stored prefix with the stored code. A
				// stored choice has only one of them set: stored 5<<24 gives 5|0 = 5, so picking 5
				// again leaves changed false.
				if ((MainActivity.backspaceMode >> 24 & 0xff | MainActivity.backspaceMode >> 8 & 0xffff) != FONT)
					changed = true;
				int FONT2;
				// Values below 1000 go into the prefix byte, and others into bits 8–23. For
				// example 3011 becomes 3011<<8 = 770816 plus the kept low byte, while 206 becomes
				// 206<<24, a negative int.
				if (FONT < 1000)
					FONT2 = (FONT << 24) | (MainActivity.backspaceMode & 0xff);
				else
					FONT2 = (FONT << 8) | (MainActivity.backspaceMode & 0xff);
				// The path lookup takes the unshifted value, while applyFontFile stores the packed
				// FONT2.
				String file = FontSetupActivity.getFontFilePath(FONT);
				FontSetupActivity.applyFontFile(activity, changed, FONT2, file, r, cancelR);
			}
		};

		// Captions sit at position 1, at the start of group two (FONTS.length), and at the start
		// of group three only when it has entries. For Japanese, 10 base, 3 pen and 11 extra fonts
		// put them at 1, 10 and 13.
		picker.setCaption(1, activity.getString(StringIds.fonttype1));
		picker.setCaption(FONTS.length, activity.getString(StringIds.fonttype2));
		if (FONTS3.length > 0)
			picker.setCaption(FONTS.length + FONTS2.length, activity.getString(StringIds.fonttype3));

		picker.showList();
	}

	/**
	 * Maps a pen prefix to its family or file name by range: 1–200 use koFontKeys[index-1], 201+
	 * jaFontFamilies, 206+ enPenFamilies, 211+ zhPenFamilies, 216+ zhPenFamilies2. For example 207
	 * gives "Estonia".
	 */
	private static String fontNameForCode(int FONT) {
		int index = FONT;
		if (index < 201)
			return koFontKeys[index - 1];
		else if (index < 206) {
			return jaFontFamilies[index - 201];
		} else if (index < 211)
			return enPenFamilies[index - 206];
		else if (index < 216)
			return zhPenFamilies[index - 211];
		else if (index < 221)
			return zhPenFamilies2[index - 216];
		else
			return null;
	}

	/**
	 * Undoes the custom-radio selection, re-selects the radio for the text view's current
	 * typeface, and shows a short toast.
	 */
	private void onCustomFontMissing() {
		customRadio.setChecked(false);
		checkCurrentFontRadio();
		Toast.makeText(this, getString(StringIds.nocustom), Toast.LENGTH_SHORT).show();
	}

	private void showCustomFontList(ArrayList customFonts) {
		showCustomFontDialog(customFonts);
	}

	/**
	 * Runs on the background thread started by startFontScan and walks the whole external storage
	 * root. The finally block dismisses the waiting dialog even if the scan throws.
	 */
	private void scanCustomFonts(final DialogInterface di) {
		final ArrayList customFonts = new ArrayList();
		try {
			FontSetupActivity.collectFontFiles(Environment.getExternalStorageDirectory(), ".ttf", ".otf",
					customFonts);
		} finally {
			AppUtils.dismissQuietly(di);
		}
		// When nothing is found, the notice is posted to the UI thread. Otherwise the files are
		// sorted with FileModifiedComparator before being listed.
		if (customFonts.size() == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onCustomFontMissing();
				}
			});
		} else {
			Collections.sort(customFonts, new FileModifiedComparator(FontSetupActivity.this));
		}
		// The dialog is built on the UI thread because this method runs off it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showCustomFontList(customFonts);
			}
		});
	}

	/**
	 * Hands the scan to AppUtils.runInBackground, passing the waiting dialog so the scan can
	 * dismiss it.
	 */
	private void startFontScan(final DialogInterface di) {
		AppUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				scanCustomFonts(di);
			}
		}, this);
	}

	/**
	 * Maps the text view's typeface name to a radio: "pen" or "mono" to pen, "hui" or "serif" to
	 * hui, "custom" to custom, any name starting with "embed" to embed, and anything else to
	 * sans-serif.
	 */
	final void checkCurrentFontRadio() {
		String value = TextViewActivity.instance.textView.getTypeFace();
		RadioButton radio;
		if (value.equals("pen") == true || value.equals("mono") == true) {
			radio = this.penRadio;
		} else {
			if (value.equals("hui") == true || value.equals("serif") == true) {
				radio = this.huiRadio;
			} else if (value.equals("custom") == true)
				radio = this.customRadio;
			else if (value.startsWith("embed") == true) {
				radio = this.embedRadio;
			} else {
				radio = this.sserifRadio;
			}
		}

		radio.setChecked(true);
	}

	/**
	 * Picks the title and description for a language index (0 ko, 1 ja, 3 zh, 4 ru). Any other
	 * index, including 2, gets the English texts.
	 */
	private void showLanguageFontDialog(final int lang) {
		int titleId, descId;
		if (lang == 0) {
			titleId = StringIds.langfont_ko;
			descId = StringIds.langfont_ko_desc;
		} else if (lang == 1) {
			titleId = StringIds.langfont_ja;
			descId = StringIds.langfont_ja_desc;
		} else if (lang == 3) {
			titleId = StringIds.langfont_zh;
			descId = StringIds.langfont_zh_desc;
		} else if (lang == 4) {
			titleId = StringIds.langfont_ru;
			descId = StringIds.langfont_ru_desc;
		} else {
			titleId = StringIds.langfont_en;
			descId = StringIds.langfont_en_desc;
		}

		// Used when the user backs out: unchecks pen and restores the radio for the current
		// typeface.
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				penRadio.setChecked(false);
				checkCurrentFontRadio();
			}
		};
		new MessageDialog(this, getString(titleId), AppUtils.styleDescription(getString(descId),
				AppUtils.getAccentColor())) {

			@Override
			public void onPositive() {
				applyLanguageFont(lang, r);
			}

			@Override
			public void onNegative() {
				// While the "don't show again" flag is clear, declining returns to the language
				// list through pen(null). Once the flag is set, it only reverts the radios.
				if ((MainActivity.textFlags & 0x40000000) == 0) {
					pen(null);
				} else
					r.run();
			}

		}.showDialog();
	}

	/**
	 * Opens the picker for one language, with onCancel as the back-out path. The success callback
	 * r switches the text view to the pen font, re-resolves boldTypeface3 and refreshes the size
	 * and spacing labels.
	 */
	private void applyLanguageFont(int lang, Runnable onCancel) {

		final Runnable r = new Runnable() {
			@Override
			public void run() {
				TextViewActivity.instance.textView.setPenFont();
				applyTypefaceSetting("");

				updateFontSizeLabel();
				updateLineSpaceLabel();
			}
		};

		// The setting is decoded the same way as in resolveFontResId: prefix from bits 24–31, code
		// from bits 8–23.
		int FONT = MainActivity.backspaceMode;
		int langPrefix = FONT >> 24 & 0xff;
		int fontCode = FONT >> 8 & 0xffff;

		if (lang == 0) {
			// Korean keeps only its own prefixes (1–200) and codes 1001–2000; anything else
			// preselects 1000. For example, a stored English code 3011 becomes 1000, while a
			// stored prefix 5 passes through.
			if (langPrefix > 200 || (fontCode > 0 && fontCode < 1001) || fontCode > 2000) {
				langPrefix = 0;
				fontCode = 1000;
			}
			// After any pick at most one of prefix and code is nonzero, so the OR passes whichever
			// is set as the picker's preselected value.
			FontSetupActivity.loadKoreanFontPicker(FontSetupActivity.this, (langPrefix | fontCode), r,
					onCancel);
		} else if (lang == 1) {
			// Japanese keeps prefixes 201–205 and codes 2001–3000; anything else preselects 2000.
			if ((langPrefix > 0 && langPrefix < 201) || langPrefix > 205
					|| (fontCode > 0 && fontCode < 2001) || fontCode > 3000) {
				langPrefix = 0;
				fontCode = 2000;
			}
			FontSetupActivity.loadJapaneseFontPicker(FontSetupActivity.this, (langPrefix | fontCode), r,
					onCancel);
		} else if (lang == 3) {
			// Chinese keeps prefixes 211–220 and codes 4001–5000; anything else preselects 4000.
			if ((langPrefix > 0 && langPrefix < 211) || langPrefix > 220
					|| (fontCode > 0 && fontCode < 4001) || fontCode > 5000) {
				langPrefix = 0;
				fontCode = 4000;
			}
			FontSetupActivity.loadChineseFontPicker(FontSetupActivity.this, (langPrefix | fontCode), r,
					onCancel);
		} else if (lang == 4) {
			// Russian looks only at the code: it keeps 5001–6000 and resets other nonzero codes to
			// 5000. The prefix is not passed at all.
			if ((fontCode > 0 && fontCode < 5001) || fontCode > 6000) {
				fontCode = 5000;
			}
			FontSetupActivity.loadRussianFontPicker(FontSetupActivity.this, fontCode, r, onCancel);
		} else {
			// English keeps prefixes 206–210 and codes 3001–4000; anything else preselects 3000.
			if ((langPrefix > 0 && langPrefix < 206) || langPrefix > 210
					|| (fontCode > 0 && fontCode < 3001) || fontCode > 4000) {
				langPrefix = 0;
				fontCode = 3000;
			}
			FontSetupActivity.loadEnglishFontPicker(FontSetupActivity.this, (langPrefix | fontCode), r,
					onCancel);
		}
	}

	/**
	 * Option 0 is the basic-font label in parentheses, and option i names customFonts[i-1]. Option
	 * 0 is preselected, and the file list goes to the dialog so it can map a choice back to its
	 * file.
	 */
	private void showCustomFontDialog(List customFonts) {
		String[] extraOptions;
		String baseFont = "(" + getString(StringIds.basicfont) + ")";
		int optionsCount = customFonts.size() + 1;
		extraOptions = new String[optionsCount];
		extraOptions[0] = baseFont;
		int optionIndex = 1;
		for (Object font : customFonts) {
			extraOptions[optionIndex++] = ((File) font).getName();
		}

		new CustomFontDialog(this, this, getString(StringIds.customfont), extraOptions, 0, customFonts)
				.show();
	}

	/**
	 * Like the other label updaters, shows the resource text followed by the text view's current
	 * value in parentheses. It must be called after each change, because the labels never refresh
	 * on their own.
	 */
	private void updateFontWidthLabel() {
		this.letterWidthLabel.setText(getText(StringIds.fontw) + "("
				+ TextViewActivity.instance.textView.getMyLetterWidth() + ")");
	}

	final void updateLineSpaceLabel() {
		this.lineSpaceLabel.setText(getText(StringIds.linespace) + "("
				+ TextViewActivity.instance.textView.getMyLineSpace() + ")");
	}

	private void updatePaddingLabels() {
		this.paddingLabel.setText(getText(StringIds.padding) + "("
				+ TextViewActivity.instance.textView.getMyPadding() + ")");
		this.hPaddingLabel.setText(getText(StringIds.hpadding) + "("
				+ TextViewActivity.instance.textView.getHPadding() + ")");
	}

	final void updateFontSizeLabel() {
		this.fontSizeLabel.setText(getText(StringIds.fontsize) + "("
				+ TextViewActivity.instance.textView.getMyFontSize() + ")");
	}

	/**
	 * Recursively adds to outList every file whose lower-cased name ends with ext1 or ext2.
	 * Matching is therefore case-insensitive only when the extensions are passed in lower case. A
	 * null listing, such as an unreadable folder, is skipped.
	 */
	static void collectFontFiles(File folder, String ext1, String ext2, ArrayList outList) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					collectFontFiles(file, ext1, ext2, outList);
				} else {
					String name = file.getName().toLowerCase();
					if (name.endsWith(ext1) || name.endsWith(ext2)) {
						outList.add(file);
					}
				}
			}
		}
	}

	/**
	 * Names for Chinese pen prefixes 211–213, in that order; the next array serves prefixes
	 * 216–218.
	 */
	private static String[] zhPenFamilies = { "MaShanZheng", "ZhiMangXing", "LongCang" };
	private static String[] zhPenFamilies2 = { "cwTeXQKai", "cwTeXQFangsong", "MoeLI3.0" };

	public void cls(View v) {
		finish();
	}

	/**
	 * Checks the custom radio and asks for confirmation. Continuing starts a background scan of
	 * storage for .ttf and .otf files behind a waiting dialog.
	 */
	public void custom(View v) {
		sserifRadio.setChecked(false);
		huiRadio.setChecked(false);
		penRadio.setChecked(false);
		customRadio.setChecked(true);
		embedRadio.setChecked(false);
		new MessageDialog(this, getString(StringIds.customfont), getString(
				StringIds.custom_desc).replace("{9}", getString(StringIds.app_name)), getString(StringIds.cont),
				getString(StringIds.info)) {

			@Override
			public void onPositive() {
				AppUtils.showWaitingDialog(FontSetupActivity.this, new OnShowListener() {

					@Override
					public void onShow(DialogInterface di) {
						startFontScan(di);
					}
				});
			}

			@Override
			public void onNegative() {
				// The dialog's dismissed flag picks the branch: when set, the help page opens;
				// otherwise the radio selection is reverted.
				if (dismissed) {
					BrowserUtils.openUrl(FontSetupActivity.this, "https://help.example/custom-font");
				} else {
					FontSetupActivity.this.customRadio.setChecked(false);
					FontSetupActivity.this.checkCurrentFontRadio();
				}
			}
		}.showDialog();
	}

	/**
	 * ReaderView.imageCache is keyed by the names passed to setNamedFont. With no entries the
	 * embed choice is undone.
	 */
	public void embed(View v) {
		if (ReaderView.imageCache.size() > 0) {
			sserifRadio.setChecked(false);
			huiRadio.setChecked(false);
			penRadio.setChecked(false);
			customRadio.setChecked(false);
			embedRadio.setChecked(true);

			// A single entry is applied straight away, without a list.
			if (ReaderView.imageCache.size() == 1) {
				applyEmbedFont((String) ReaderView.imageCache.keySet().iterator().next());
			} else {
				int index = 0;
				// The keys are copied in iteration order, so the list's selectedPosition indexes
				// the same name.
				final String[] list = new String[ReaderView.imageCache.size()];
				Iterator keys = ReaderView.imageCache.keySet().iterator();
				while (keys.hasNext()) {
					list[index++] = (String) keys.next();
				}

				new ListDialog(this, getString(StringIds.embedfont2), list, -1) {

					@Override
					public void onChosen() {
						applyEmbedFont(list[selectedPosition]);
					}
				}.show();
			}
		} else {
			// The revert runs 300 ms after the click instead of inside it.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					embedRadio.setChecked(false);
					checkCurrentFontRadio();
				}
			}, 300);
		}
	}

	/**
	 * Sets the named font on the text view behind a waiting dialog, then re-resolves boldTypeface3
	 * and refreshes the size and spacing labels.
	 */
	private void applyEmbedFont(final String fileName) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.setNamedFont(fileName);
						applyTypefaceSetting("");
						updateFontSizeLabel();
						updateLineSpaceLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	/**
	 * Flips to the next panel with the reverse animations and records panel 0 in the low four bits
	 * of fontPanelState. Landscape uses the "_y" animation variants.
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
		MainActivity.fontPanelState &= ~0xf;
	}

	/**
	 * Narrows letters by 0.05 per click; fontWP widens them by the same step.
	 */
	public void fontWM(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.adjustLetterWidth(-0.05f);
						updateFontWidthLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void fontWP(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.adjustLetterWidth(0.05f);
						updateFontWidthLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void goHelp(View v) {
		BrowserUtils.openUrl(this, "https://help.example/font-setup");
	}

	/**
	 * Uses the serif font when ReaderView.serifEnabled is set, and the hui font otherwise.
	 */
	public void hui(View v) {
		sserifRadio.setChecked(false);
		huiRadio.setChecked(true);
		penRadio.setChecked(false);
		customRadio.setChecked(false);
		embedRadio.setChecked(false);
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (ReaderView.serifEnabled) {
							TextViewActivity.instance.textView.setSerifFont();
						} else {
							TextViewActivity.instance.textView.setHuiFont();
						}
						applyTypefaceSetting("");
						updateFontSizeLabel();
						updateLineSpaceLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	/**
	 * Flips forward and records panel 1 in the low four bits of fontPanelState, keeping its other
	 * bits.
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
		MainActivity.fontPanelState = MainActivity.fontPanelState & ~0xf | 1;
	}

	/**
	 * Parallel with jaFontResIds and jaFontCodes: index i of each describes the same font. Names
	 * ending in ".otf" keep that extension in getFontFilePath; the others get ".ttf".
	 */
	private static String[] jaFontFiles = { "monospace", "ja_geneiantique", "ja_geneikoburimin",
			"ja_hannarimincho.otf", "ja_hinamincho", "ja_kaiseiopti", "ja_mplusrounded", "ja_sawarabigothic",
			"ja_zenantique", "ja_newtegomin" };
	private static final int[] jaFontResIds = new int[] { DrawableIds.mono_ja, DrawableIds.ja2011_geneiantique,
			DrawableIds.ja2021_geneikoburimin, DrawableIds.ja2031_hannarimincho,
			DrawableIds.ja2041_hinamincho, DrawableIds.ja2051_kaiseiopti, DrawableIds.ja2061_mplusrounded,
			DrawableIds.ja2071_sawarabigothic, DrawableIds.ja2081_zenantique, DrawableIds.ja2091_newtegomin };

	/**
	 * The first code, 2000, is a multiple of 1000, so it never yields a file path.
	 */
	private static final int[] jaFontCodes = new int[] { 2000, 2011, 2021, 2031, 2041, 2051, 2061, 2071,
			2081, 2091 };

	/**
	 * Names for Japanese pen prefixes 201–203.
	 */
	private static String[] jaFontFamilies = { "KleeOne", "ZenKurenaido", "YujiSyuku" };
	/**
	 * Parallel with jaExtraFontResIds and jaExtraFontCodes.
	 */
	private static String[] jaExtraFontFiles = new String[] { "ja_851mkpop", "ja_hachimarupop",
			"ja_kouzanbrushfontsousyo", "ja_yujiboku", "ja_yujimai", "ja_falcon", "ja_gatasosyo",
			"ja_katyou", "ja_kouzanmouhitu.otf", "ja_shunka2", "ja_yomogi" };
	private static final int[] jaExtraFontResIds = new int[] { DrawableIds.ja2501_851mkpop,
			DrawableIds.ja2511_hachimarupop, DrawableIds.ja2521_kouzanbrushfontsousyo,
			DrawableIds.ja2541_yujiboku, DrawableIds.ja2551_yujimai, DrawableIds.ja2561_falcon,
			DrawableIds.ja2571_gatasosyo, DrawableIds.ja2581_katyou, DrawableIds.ja2591_kouzanmouhitu,
			DrawableIds.ja2601_shunka2, DrawableIds.ja2611_yomogi };

	private static final int[] jaExtraFontCodes = new int[] { 2501, 2511, 2521, 2541, 2551, 2561, 2571,
			2581, 2591, 2601, 2611 };

	/**
	 * Names for English pen prefixes 206–209.
	 */
	private static final String[] enPenFamilies = { "KaushanScript", "Estonia", "Shalimar", "BadScript" };

	/**
	 * Parallel with enFontResIds and enFontCodes. The first entry is never turned into a path,
	 * because its code 3000 returns null.
	 */
	private static final String[] enFontFiles = { "monosapce", "en_aladin", "en_almendra",
			"en_bubblegumsans", "en_carterone", "en_chicle", "en_combo", "en_concertone", "en_eaglelake",
			"en_exo", "en_federant", "en_fondamento", "en_fugazone", "en_genos", "en_glory", "en_gruppo",
			"en_italiana", "en_joan", "en_libertinussans", "en_lugrasimo", "en_manufacturingconsent",
			"en_michroma", "en_novacut", "en_poiretone", "en_protestriot", "en_tektur", "en_tenorsans" };
	private static final int[] enFontResIds = new int[] { DrawableIds.mono, DrawableIds.en3011_aladin,
			DrawableIds.en3021_almendra, DrawableIds.en3041_bubblegumsans, DrawableIds.en3061_carterone,
			DrawableIds.en3071_chicle, DrawableIds.en3081_combo, DrawableIds.en3091_concertone,
			DrawableIds.en3111_eaglelake, DrawableIds.en3121_exo, DrawableIds.en3141_federant,
			DrawableIds.en3151_fondamento, DrawableIds.en3161_fugazone, DrawableIds.en3181_genos,
			DrawableIds.en3191_glory, DrawableIds.en3201_gruppo, DrawableIds.en3241_italiana,
			DrawableIds.en3261_joan, DrawableIds.en3290_libertinussans, DrawableIds.en3301_lugrasimo,
			DrawableIds.en3321_manufacturingconsent, DrawableIds.en3331_michroma,
			DrawableIds.en3351_novacut, DrawableIds.en3391_poiretone, DrawableIds.en3401_protestriot,
			DrawableIds.en3471_tektur, DrawableIds.en3481_tenorsans };

	private static final int[] enFontCodes = new int[] { 3000, 3011, 3021, 3041, 3061, 3071, 3081, 3091,
			3111, 3121, 3141, 3151, 3161, 3181, 3191, 3201, 3241, 3261, 3290, 3301, 3321, 3331, 3351, 3391,
			3401, 3471, 3481 };

	/**
	 * Parallel with enExtraFontResIds and enExtraFontCodes.
	 */
	private static final String[] enExtraFontFiles = new String[] { "en_aguafinascript", "en_alexbrush",
			"en_allison", "en_allura", "en_architectsdaughter", "en_arizonia", "en_babylonica", "en_ballet",
			"en_beaurivage", "en_bilbo", "en_birthstone", "en_bonheurroyale", "en_calligraffitti",
			"en_caramel", "en_carattere", "en_caveat", "en_cevicheone", "en_cherish", "en_comforterbrush",
			"en_condiment", "en_dancingscript", "en_diphylleia", "en_drsugiyama", "en_eduqldhand",
			"en_ephesis", "en_explora", "en_felipa", "en_fleurdeleah", "en_frederickathegreat",
			"en_fuggles", "en_fuzzybubbles", "en_greatvibes", "en_grechenfuemen", "en_greyqo",
			"en_herrvonmuellerhoff", "en_inspiration", "en_islandmoments", "en_italianno", "en_jimnightshade",
			"en_julee", "en_kings", "en_lovedbytheking", "en_lovelight", "en_luxuriousscript",
			"en_marckscript", "en_meiescript", "en_merienda", "en_mysoul", "en_nothingyoucoulddo",
			"en_novascript", "en_overtherainbow", "en_permanentmarker", "en_protestrevolution",
			"en_rubikdirt", "en_shadowsintolight", "en_sofadione", "en_splash", "en_tangerine",
			"en_vujahdayscript", "en_waitingforthesunrise", "en_waterbrush", "en_yellowtail" };

	private static final int[] enExtraFontResIds = new int[] { DrawableIds.en3511_aguafinascript,
			DrawableIds.en3516_alexbrush, DrawableIds.en3521_allison, DrawableIds.en3526_allura,
			DrawableIds.en3531_architectsdaughter, DrawableIds.en3536_arizonia,
			DrawableIds.en3546_babylonica, DrawableIds.en3551_ballet, DrawableIds.en3556_beaurivage,
			DrawableIds.en3561_bilbo, DrawableIds.en3566_birthstone, DrawableIds.en3571_bonheurroyale,
			DrawableIds.en3581_calligraffitti, DrawableIds.en3586_caramel, DrawableIds.en3591_carattere,
			DrawableIds.en3596_caveat, DrawableIds.en3601_cevicheone, DrawableIds.en3606_cherish,
			DrawableIds.en3611_comforterbrush, DrawableIds.en3616_condiment, DrawableIds.en3626_dancingscript,
			DrawableIds.en3631_diphylleia, DrawableIds.en3636_drsugiyama, DrawableIds.en3646_eduqldhand,
			DrawableIds.en3651_ephesis, DrawableIds.en3656_explora, DrawableIds.en3666_felipa,
			DrawableIds.en3671_fleurdeleah, DrawableIds.en3676_frederickathegreat, DrawableIds.en3681_fuggles,
			DrawableIds.en3686_fuzzybubbles, DrawableIds.en3696_greatvibes, DrawableIds.en3701_grechenfuemen,
			DrawableIds.en3706_greyqo, DrawableIds.en3716_herrvonmuellerhoff, DrawableIds.en3726_inspiration,
			DrawableIds.en3731_islandmoments, DrawableIds.en3736_italianno, DrawableIds.en3746_jimnightshade,
			DrawableIds.en3751_julee, DrawableIds.en3761_kings, DrawableIds.en3771_lovedbytheking,
			DrawableIds.en3776_lovelight, DrawableIds.en3781_luxuriousscript, DrawableIds.en3791_marckscript,
			DrawableIds.en3796_meiescript, DrawableIds.en3801_merienda, DrawableIds.en3806_mysoul,
			DrawableIds.en3816_nothingyoucoulddo, DrawableIds.en3821_novascript,
			DrawableIds.en3831_overtherainbow, DrawableIds.en3841_permanentmarker,
			DrawableIds.en3846_protestrevolution, DrawableIds.en3856_rubikdirt,
			DrawableIds.en3866_shadowsintolight, DrawableIds.en3871_sofadione, DrawableIds.en3876_splash,
			DrawableIds.en3886_tangerine, DrawableIds.en3906_vujahdayscript,
			DrawableIds.en3916_waitingforthesunrise, DrawableIds.en3921_waterbrush,
			DrawableIds.en3941_yellowtail };

	private static final int[] enExtraFontCodes = new int[] { 3511, 3516, 3521, 3526, 3531, 3536, 3546,
			3551, 3556, 3561, 3566, 3571, 3581, 3586, 3591, 3596, 3601, 3606, 3611, 3616, 3626, 3631, 3636,
			3646, 3651, 3656, 3666, 3671, 3676, 3681, 3686, 3696, 3701, 3706, 3716, 3726, 3731, 3736, 3746,
			3751, 3761, 3771, 3776, 3781, 3791, 3796, 3801, 3806, 3816, 3821, 3831, 3841, 3846, 3856, 3866,
			3871, 3876, 3886, 3906, 3916, 3921, 3941 };

	/**
	 * Indexed by pen prefix minus 1 and parallel with koFontResIds, so both arrays must keep the
	 * same order.
	 */
	private static final String[] koFontKeys = { "f1_garam", "f2_garmat", "f3_gangbu", "f4_gangin",
			"f5_goding", "f6_goryeo", "f7_gomsince", "f8_guridiary", "f9_geumen", "f10_gibbeum",
			"f11_gimyuice", "f12_ggodnaeeum", "f13_ggeutmery", "f14_naneunigeonenda", "f15_namujeongwon",
			"f16_naweearne", "f17_noryukhaneon", "f18_neuridneurid", "f19_dasisijakhae", "f20_dasinche",
			"f21_dachasarang", "f22_dahang", "f23_daleugwedo", "f24_daekwangyuri", "f25_daehanminkookyulsa",
			"f27_doonggeuninyeon", "f28_ddaddeudhanjakbyol", "f29_ddarkdandan", "f30_todaughter",
			"f31_ddobakddobak", "f32_magoche", "f33_madikneunche", "f34_mongdol", "f35_mugungwha",
			"f36_mujinjangche", "f37_minison", "f38_miraenamu", "f39_bareunjungsin", "f40_bareunhipi",
			"f41_banjjakbanjjak", "f42_baeeunhache", "f43_bakeueucheonsa", "f44_budnamu", "f45_beomsomche",
			"f46_bujannimnuchi", "f47_bukgeukseong", "f48_bisanche", "f49_bbanggunimom", "f50_saranhaeardel",
			"f51_sanhaechanmi", "f52_seongsilche", "f53_segaejukinhangeul", "f54_saearche", "f55_sewhache",
			"f56_somiche", "f57_sobankwaneukido", "f58_sonpyenjiche", "f59_sujubeundaehak",
			"f60_siwoogwiyeuwu", "f61_sinhonbubu", "f62_argisaranche", "f63_areumdeurikkodnamu",
			"f64_arbbageulssi", "f65_arbbaeuyeoapyungi", "f66_ainmom", "f67_azummajayu", "f68_anssangche",
			"f69_amsterdam", "f70_yageunhaneun", "f71_yachaejangsu", "f72_ummasarang", "f73_unggungkwi",
			"f74_summer", "f75_yeonjiche", "f76_yeulahopeubanjjakim", "f77_yeulilche", "f78_yeadang",
			"f79_yebbeunminkyung", "f80_okbicheh", "f81_wild", "f82_wohalmerni", "f83_wonsonjabi",
			"f84_wooriddal", "f85_yuniddingddang", "f86_eumiidneunhangeul", "f87_jabusimjiu",
			"f88_jalhagoideu", "f89_rose", "f90_jeumgolche", "f91_jeongeun", "f92_junghaksang",
			"f93_jinjupark", "f94_cheolpil", "f95_chodingheemang", "f96_kalguksu", "f97_kokoche",
			"f98_hanadeeu", "f100_haramche", "f101_hanyunche", "f102_halarbugieunanum",
			"f103_hanbokhandobi", "f104_hyukiche", "f105_haejunche", "f106_hyonamneul", "f107_heemangnuri",
			"f108_heenkkori", "f109_himnaraneun" };

	/**
	 * Its length sets how many Korean pen prefixes the picker offers, numbered from 1.
	 */
	private static final int[] koFontResIds = new int[] { DrawableIds.f1_garam, DrawableIds.f2_garmat,
			DrawableIds.f3_gangbu, DrawableIds.f4_gangin, DrawableIds.f5_goding, DrawableIds.f6_goryeo,
			DrawableIds.f7_gomsince, DrawableIds.f8_guridiary, DrawableIds.f9_geumen, DrawableIds.f10_gibbeum,
			DrawableIds.f11_gimyuice, DrawableIds.f12_ggodnaeeum, DrawableIds.f13_ggeutmery,
			DrawableIds.f14_naneunigeonenda, DrawableIds.f15_namujeongwon, DrawableIds.f16_naweearne,
			DrawableIds.f17_noryukhaneon, DrawableIds.f18_neuridneurid, DrawableIds.f19_dasisijakhae,
			DrawableIds.f20_dasinche, DrawableIds.f21_dachasarang, DrawableIds.f22_dahang,
			DrawableIds.f23_daleugwedo, DrawableIds.f24_daekwangyuri, DrawableIds.f25_daehanminkookyulsa,
			DrawableIds.f27_doonggeuninyeon, DrawableIds.f28_ddaddeudhanjakbyol,
			DrawableIds.f29_ddarkdandan, DrawableIds.f30_todaughter, DrawableIds.f31_ddobakddobak,
			DrawableIds.f32_magoche, DrawableIds.f33_madikneunche, DrawableIds.f34_mongdol,
			DrawableIds.f35_mugungwha, DrawableIds.f36_mujinjangche, DrawableIds.f37_minison,
			DrawableIds.f38_miraenamu, DrawableIds.f39_bareunjungsin, DrawableIds.f40_bareunhipi,
			DrawableIds.f41_banjjakbanjjak, DrawableIds.f42_baeeunhache, DrawableIds.f43_bakeueucheonsa,
			DrawableIds.f44_budnamu, DrawableIds.f45_beomsomche, DrawableIds.f46_bujannimnuchi,
			DrawableIds.f47_bukgeukseong, DrawableIds.f48_bisanche, DrawableIds.f49_bbanggunimom,
			DrawableIds.f50_saranhaeardel, DrawableIds.f51_sanhaechanmi, DrawableIds.f52_seongsilche,
			DrawableIds.f53_segaejukinhangeul, DrawableIds.f54_saearche, DrawableIds.f55_sewhache,
			DrawableIds.f56_somiche, DrawableIds.f57_sobankwaneukido, DrawableIds.f58_sonpyenjiche,
			DrawableIds.f59_sujubeundaehak, DrawableIds.f60_siwoogwiyeuwu, DrawableIds.f61_sinhonbubu,
			DrawableIds.f62_argisaranche, DrawableIds.f63_areumdeurikkodnamu, DrawableIds.f64_arbbageulssi,
			DrawableIds.f65_arbbaeuyeoapyungi, DrawableIds.f66_ainmom, DrawableIds.f67_azummajayu,
			DrawableIds.f68_anssangche, DrawableIds.f69_amsterdam, DrawableIds.f70_yageunhaneun,
			DrawableIds.f71_yachaejangsu, DrawableIds.f72_ummasarang, DrawableIds.f73_unggungkwi,
			DrawableIds.f74_summer, DrawableIds.f75_yeonjiche, DrawableIds.f76_yeulahopeubanjjakim,
			DrawableIds.f77_yeulilche, DrawableIds.f78_yeadang, DrawableIds.f79_yebbeunminkyung,
			DrawableIds.f80_okbicheh, DrawableIds.f81_wild, DrawableIds.f82_wohalmerni,
			DrawableIds.f83_wonsonjabi, DrawableIds.f84_wooriddal, DrawableIds.f85_yuniddingddang,
			DrawableIds.f86_eumiidneunhangeul, DrawableIds.f87_jabusimjiu, DrawableIds.f88_jalhagoideu,
			DrawableIds.f89_rose, DrawableIds.f90_jeumgolche, DrawableIds.f91_jeongeun,
			DrawableIds.f92_junghaksang, DrawableIds.f93_jinjupark, DrawableIds.f94_cheolpil,
			DrawableIds.f95_chodingheemang, DrawableIds.f96_kalguksu, DrawableIds.f97_kokoche,
			DrawableIds.f98_hanadeeu, DrawableIds.f100_haramche, DrawableIds.f101_hanyunche,
			DrawableIds.f102_halarbugieunanum, DrawableIds.f103_hanbokhandobi, DrawableIds.f104_hyukiche,
			DrawableIds.f105_haejunche, DrawableIds.f106_hyonamneul, DrawableIds.f107_heemangnuri,
			DrawableIds.f108_heenkkori, DrawableIds.f109_himnaraneun

	};
	/**
	 * The trailing comments give each entry's code. The array is parallel with koFontNameResIds
	 * and koFontCodes. Code 1000 is resolved by the special case in getFontFilePath before this
	 * table is read.
	 */
	private static final String[] koFontNames = new String[] { "NanumBrush", // 1000
			"ko_goeundotum", // 1001
			"ko_goeunbatang", // 1005
			"ko_nanumgothic", // 1021
			"ko_nanumbarunpen", // 1023
			"ko_dongle", // 1041
			"ko_ridibatang", // 1061
			"ko_maruburi", // 1081
			"ko_gungsu", // 1141
			"ko_shinmyongjo", // 1151
			"ko_kakao", // 1181
			"ko_milkyway", // 1201
			"ko_hakgyo", // 1221
			"ko_sunflower", // 1241
			"ko_lineseed", // 1401
			"ko_mapogoldenpier", // 1411

	};

	private static final int[] koFontNameResIds = new int[] { DrawableIds.ko0000_brush,
			DrawableIds.ko1001_goeundotum, DrawableIds.ko1005_goeunbatang, DrawableIds.ko1021_nanumgothic,
			DrawableIds.ko1023_nanumpen, DrawableIds.ko1041_dongle, DrawableIds.ko1061_ridibatang,
			DrawableIds.ko1081_maruburi, DrawableIds.ko1141_gungsu, DrawableIds.ko1151_shinmyongjo,
			DrawableIds.ko1181_kakao, DrawableIds.ko1201_milkyway, DrawableIds.ko1221_hakgyo,
			DrawableIds.ko1241_sunflower, DrawableIds.ko1401_lineseed, DrawableIds.ko1411_mapogoldenpier };

	private static final int[] koFontCodes = new int[] { 1000, 1001, 1005, 1021, 1023, 1041, 1061, 1081,
			1141, 1151, 1181, 1201, 1221, 1241, 1401, 1411 };

	/**
	 * Parallel with koExtraFontResIds and koExtraFontCodes. The codes are not sorted, which is
	 * fine because every lookup is a linear scan.
	 */
	private static final String[] koExtraFontNames = new String[] { "ko_0907", "ko_gaoni", "ko_gahwa",
			"ko_gonigoni", "ko_kwakmingyoo", "ko_ggulgguri2", "ko_gyu2", "ko_minyoung", "ko_nangin",
			"ko_danno", "ko_matew", "ko_ming9", "ko_beomjun", "ko_baesangjin", "ko_baekpro", "ko_bongsem",
			"ko_binijjuri", "ko_diphylleia", "ko_songgwanggyu", "ko_sungwolhaekwang", "ko_shimgyounha",
			"ko_eon", "ko_garosero", "ko_080", "ko_itissummer", "ko_nextto", "ko_yetnii", "ko_oongnice",
			"ko_oz", "ko_woolim", "ko_yuna", "ko_ongeulyoonwoo", "ko_fightingthisweek", "ko_jangmianpo",
			"ko_jeonhwasun", "ko_jungsangchae", "ko_joflower", "ko_juhong", "ko_chongchong", "ko_kornkorn",
			"ko_kundo", "ko_pyonseongjun", "ko_haenjung", "ko_haeddobyeol", "ko_happygoheung",
			"ko_hunwoo", "ko_hyundi", "ko_hubin", "ko_humanjugin", "ko_shiningstar", "ko_mapobackpacking"

	};

	private static final int[] koExtraFontResIds = new int[] { DrawableIds.ko1920_0907,
			DrawableIds.ko1921_gaoni, DrawableIds.ko1922_gahwa, DrawableIds.ko1923_gonigoni,
			DrawableIds.ko1924_kwakmingyoo, DrawableIds.ko1925_ggulgguri2, DrawableIds.ko1926_gyu2,
			DrawableIds.ko1927_minyoung, DrawableIds.ko1928_nangin, DrawableIds.ko1929_danno,
			DrawableIds.ko1930_matew, DrawableIds.ko1931_ming9, DrawableIds.ko1932_beomjun,
			DrawableIds.ko1933_baesangjin, DrawableIds.ko1934_baekpro, DrawableIds.ko1935_bongsem,
			DrawableIds.ko1936_binijjuri, DrawableIds.ko1581_diphylleia, DrawableIds.ko1937_songgwanggyu,
			DrawableIds.ko1938_sungwolhaekwang, DrawableIds.ko1591_shimgyounha, DrawableIds.ko1939_eon,
			DrawableIds.ko1940_garosero, DrawableIds.ko1941_080, DrawableIds.ko1942_itissummer,
			DrawableIds.ko1943_nextto, DrawableIds.ko1944_yetnii, DrawableIds.ko1945_oongnice,
			DrawableIds.ko1946_oz, DrawableIds.ko1947_woolim, DrawableIds.ko1621_yuna,
			DrawableIds.ko1948_ongeulyoonwoo, DrawableIds.ko1949_fightingthisweek,
			DrawableIds.ko1950_jangmianpo, DrawableIds.ko1625_jeonhwasun, DrawableIds.ko1951_jungsangchae,
			DrawableIds.ko1952_joflower, DrawableIds.ko1953_juhong, DrawableIds.ko1954_chongchong,
			DrawableIds.ko1955_kornkorn, DrawableIds.ko1956_kundo, DrawableIds.ko1957_pyonseongjun,
			DrawableIds.ko1958_haenjung, DrawableIds.ko1959_haeddobyeol, DrawableIds.ko1701_happygoheung,
			DrawableIds.ko1960_hunwoo, DrawableIds.ko1961_hyundi, DrawableIds.ko1962_hubin,
			DrawableIds.ko1963_humanjugin, DrawableIds.ko1761_shiningstar,
			DrawableIds.ko1911_mapobackpacking };

	private static final int[] koExtraFontCodes = new int[] { 1920, 1921, 1922, 1923, 1924, 1925, 1926,
			1927, 1928, 1929, 1930, 1931, 1932, 1933, 1934, 1935, 1936, 1581, 1937, 1938, 1591, 1939, 1940,
			1941, 1942, 1943, 1944, 1945, 1946, 1947, 1621, 1948, 1949, 1950, 1625, 1951, 1952, 1953, 1954,
			1955, 1956, 1957, 1958, 1959, 1701, 1960, 1961, 1962, 1963, 1761, 1911 };

	/**
	 * Parallel with ruFontResIds and ruFontCodes. The first entry's code, 5000, never yields a
	 * path.
	 */
	private static final String[] ruFontFiles = new String[] { "monosapce", "ru_cormorantgaramond",
			"ru_ebgaramond", "ru_exo2", "ru_forum", "ru_libertinussans", "ru_monomakh", "ru_mplusrounded",
			"ru_play", "ru_poiretone", "ru_ptsansnarrow", "ru_tenorsans", "ru_triodion" };
	/**
	 * Some Russian previews reuse drawables that also serve English or Japanese entries.
	 */
	private static final int[] ruFontResIds = new int[] { DrawableIds.mono, DrawableIds.ru5001_cormorantgaramond,
			DrawableIds.ru5002_ebgaramond,
			DrawableIds.ru5003_exo2, DrawableIds.ru5004_forum,
			DrawableIds.en3290_libertinussans,
			DrawableIds.ru5006_monomakh,
			DrawableIds.ja2061_mplusrounded, DrawableIds.ru5008_play,
			DrawableIds.en3391_poiretone,
			DrawableIds.ru5010_ptsansnarrow,
			DrawableIds.en3481_tenorsans, DrawableIds.ru5012_triodion };

	private static final int[] ruFontCodes = new int[] { 5000, 5001, 5002, 5003, 5004, 5005, 5006, 5007,
			5008, 5009, 5010, 5011, 5012 };

	/**
	 * Parallel with ruExtraFontResIds and ruExtraFontCodes, 5051–5061.
	 */
	private static final String[] ruExtraFontFiles = new String[] { "ru_badscript", "ru_caveat",
			"ru_comforterbrush", "ru_greatvibes", "ru_lobster", "ru_lxgwwenkaitc", "ru_marckscript",
			"ru_neucha", "ru_pacifico", "ru_playpensans", "rubikdirt" };
	private static final int[] ruExtraFontResIds = new int[] { DrawableIds.pen_badscript, DrawableIds.en3596_caveat,
			DrawableIds.ru5053_comforterbrush,
			DrawableIds.en3696_greatvibes, DrawableIds.ru5055_lobster, DrawableIds.ru5056_lxgwwenkaitc,
			DrawableIds.en3791_marckscript, DrawableIds.ru5058_neucha, DrawableIds.ru5059_pacifico,
			DrawableIds.ru5060_playpensans, DrawableIds.en3856_rubikdirt
	};

	private static final int[] ruExtraFontCodes = new int[] { 5051, 5052, 5053, 5054, 5055, 5056, 5057,
			5058, 5059, 5060, 5061 };
	private static final int[] zhFontResIds = new int[] {
			DrawableIds.mono_cn, DrawableIds.cn4011_cactusclassical, DrawableIds.cn4021_huiwenmincho,
			DrawableIds.cn4031_lxgwmarkergothic,
			DrawableIds.cn4041_tsangeryuyang,
			DrawableIds.cn4051_zcoolxiaowei,
			DrawableIds.zh4311_cwtexqming,
			DrawableIds.zh4321_cwtexqyuan,
			DrawableIds.zh4331_lxgwwenkaitc,
			DrawableIds.zh4341_uoqmunthenkhung,
			DrawableIds.zh4351_wt006 };

	private static final int[] zhFontCodes = new int[] { 4000, 4011, 4021, 4031, 4041, 4051, 4311, 4321,
			4331, 4341, 4351 };

	/**
	 * A leading "cn" sends a file to the "cn/" folder, and any other prefix to "zh/".
	 */
	private static String[] zhFontFiles = { "monospace", "cn_cactusclassical", "cn_huiwenmincho",
			"cn_lxgwmarkergothic", "cn_tsangeryuyang", "cn_zcoolxiaowei", "zh_cwtexqming", "zh_cwtexqyuan",
			"zh_lxgwwenkaitc", "zh_uoqmunthenkhung", "zh_wt006" };

	/**
	 * Parallel with zhExtraFontResIds and zhExtraFontCodes. Entries ending in ".otf" keep that
	 * extension.
	 */
	private static String[] zhExtraFontFiles = { "cn_azhupaopaoti", "cn_dymonshouxieti.otf",
			"cn_huxiaobaosaobao.otf", "cn_likejianjianti", "cn_lilyshow", "cn_liujianmaocao",
			"cn_maokenassortedsans", "cn_wdxllubrifontsc", "cn_yangrendongzhushit", "cn_yozai", "zh_wt021",
			"zh_wt064", "zh_wt071" };
	private static final int[] zhExtraFontResIds = new int[] { DrawableIds.cn4511_azhupaopaoti,
			DrawableIds.cn4521_dymonshouxieti, DrawableIds.cn4531_huxiaobaosaobao,
			DrawableIds.cn4541_likejianjianti, DrawableIds.cn4551_lilyshow, DrawableIds.cn4561_liujianmaocao,
			DrawableIds.cn4571_maokenassortedsans, DrawableIds.cn4581_wdxllubrifontsc,
			DrawableIds.cn4591_yangrendongzhushit, DrawableIds.cn4601_yozai, DrawableIds.zh4811_wt021,
			DrawableIds.zh4821_wt064,
			DrawableIds.zh4831_wt071
	};

	private static final int[] zhExtraFontCodes = new int[] { 4511, 4521, 4531, 4541, 4551, 4561, 4571,
			4581, 4591, 4601, 4811, 4821, 4831 };

	/**
	 * The step is the padding_unit dimension in pixels, negated here, applied to the left padding.
	 */
	public void minusPadding(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						int u = -1 * getResources().getDimensionPixelSize(DimenResources.padding_unit);
						TextViewActivity.instance.textView.adjustPaddingLeft(u);
						updatePaddingLabels();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	/**
	 * This variant changes the top padding by one negated padding_unit.
	 */
	public void minusPaddingH(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						int u = -1 * getResources().getDimensionPixelSize(DimenResources.padding_unit);
						TextViewActivity.instance.textView.adjustPaddingTop(u);
						updatePaddingLabels();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	/**
	 * Shrinks the text by one step; plusSize grows it by one.
	 */
	public void minusSize(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.adjustTextSize(-1);
						updateFontSizeLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	/**
	 * Passes false to adjustLineSpace, where plusSpace passes true.
	 */
	public void minusSpace(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.adjustLineSpace(false);
						updateLineSpaceLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the reader's text view no handler here can work, so the activity closes before
		// any view setup.
		if (TextViewActivity.instance == null || TextViewActivity.instance.textView == null) {
			finish();
			return;
		}
		// When recreated from saved state, the static settings are re-initialised and reloaded
		// from the private preferences.
		if (savedInstanceState != null) {
			MainActivity.initActivity(this);
			MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		}

		AppUtils.applyTheme(this, true);

		decorView = getWindow().getDecorView();

		// Mode 2 also hides the navigation bar again whenever the system shows it, via the
		// listener below and in onResume.
		if (MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (MainActivity.fullscreenMode == 2) {
				decorView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {

					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
						}
					}
				});
			}
		}

		setContentView(LayoutIds.fontactivity);

		// The fonts are loaded before updateFontSelection applies ReaderView.sansTypeface to the
		// sans-serif radio.
		ReaderView.getSanserifFont();
		ReaderView.getBasicFont();
		ReaderView.loadFonts(this, false);

		if (ReaderView.boldTypeface3 == null) {
			ReaderView.boldTypeface3 = TextViewView.resolveFont(this);
		}

		fontSizeLabel = (TextView) findViewById(ViewIds.fontSize);
		lineSpaceLabel = (TextView) findViewById(ViewIds.lineS);
		letterWidthLabel = (TextView) findViewById(ViewIds.letterW);
		paddingLabel = (TextView) findViewById(ViewIds.wpadding);
		hPaddingLabel = (TextView) findViewById(ViewIds.hpadding);

		// locale must be set before updateFontSelection, which reads it.
		locale = AppUtils.getAppLocale();
		// For English with MainActivity.dirCount below 10, the five labels are drawn at 0.8
		// horizontal scale.
		if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage()) && MainActivity.dirCount < 10) {
			fontSizeLabel.setTextScaleX(0.8f);
			lineSpaceLabel.setTextScaleX(0.8f);
			letterWidthLabel.setTextScaleX(0.8f);
			paddingLabel.setTextScaleX(0.8f);
			hPaddingLabel.setTextScaleX(0.8f);
		}

		BrowserUtils.adjustTextScale6(fontSizeLabel);
		BrowserUtils.adjustTextScale6(lineSpaceLabel);
		BrowserUtils.adjustTextScale6(letterWidthLabel);
		BrowserUtils.adjustTextScale6(paddingLabel);
		BrowserUtils.adjustTextScale6(hPaddingLabel);

		BrowserUtils.adjustTextScale6((Button) findViewById(ViewIds.move));
		BrowserUtils.adjustTextScale6((Button) findViewById(ViewIds.move2));

		// updateFontSelection also assigns the radio and preview fields that the other handlers
		// use.
		updateFontSizeLabel();
		updateLineSpaceLabel();
		updateFontWidthLabel();
		updatePaddingLabels();
		updateFontSelection(null);

		// The style checkboxes start from the text view's current state.
		if (TextViewActivity.instance.textView.isBold() == true) {
			((CheckBox) findViewById(ViewIds.bold)).setChecked(true);
		}

		if (TextViewActivity.instance.textView.isItalic() == true) {
			((CheckBox) findViewById(ViewIds.italic)).setChecked(true);
		}

		if (TextViewActivity.instance.textView.isShadowed() == true) {
			((CheckBox) findViewById(ViewIds.shadow)).setChecked(true);
		}

		if (TextViewActivity.instance.textView.isReady() == true) {
			((CheckBox) findViewById(ViewIds.underline)).setChecked(true);
		}

		// flipper is kept only when the layout's view really is a ViewFlipper.
		View flipperView = findViewById(ViewIds.flipper2);
		if (flipperView instanceof ViewFlipper) {
			flipper = (ViewFlipper) flipperView;
			flipper.setDisplayedChild(MainActivity.fontPanelState & 0xf);
		}

		View button;
		button = findViewById(ViewIds.move);
		if (button != null)
			button.setBackgroundResource(AppUtils.getMainButtonRes());

		button = findViewById(ViewIds.move2);
		if (button != null)
			button.setBackgroundResource(AppUtils.getMainButtonAltRes());

		// In ad mode 1 the ad container is shown; startAd fills it when the window gains focus.
		if (MainActivity.adMode == 1) {
			this.adContainer = (ViewGroup) findViewById(ViewIds.adbox);
			this.adContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the banner's refresh and drops the controller.
		if (adView != null) {
			adView.stopRefresh();
			adView = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Settings are saved each time the screen leaves the foreground.
		MainActivity.saveSettings(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-applies orientation, window brightness and, in fullscreen mode 2, the hidden
		// navigation bar each time the screen returns.
		ActivityTracker.onActivityOpened(this);
		BrowserUtils.applyOrientation(this, TextViewActivity.instance);
		AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);

		if (MainActivity.fullscreenMode == 2) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The ad runs only while the window has focus; losing focus stops it and drops the
		// controller.
		if (hasFocus) {
			this.startAd();
		} else {
			if (this.adView != null) {
				this.adView.stopRefresh();
				this.adView = null;
			}
		}
	}

	/**
	 * The current Locale of Guelga
	 */
	private Locale locale;

	/**
	 * Language index of the current pen font, filled by resolveFontResId
	 */
	int[] currentFontCode = new int[1];

	/**
	 * Checks the pen radio, then reaches a language picker either directly or through the language
	 * list.
	 */
	public void pen(View v) {
		sserifRadio.setChecked(false);
		huiRadio.setChecked(false);
		penRadio.setChecked(true);
		customRadio.setChecked(false);
		embedRadio.setChecked(false);

		// Bit 0x40000000 of textFlags is set once the user asks not to see the language list
		// again. The stored language index is then used directly.
		if ((MainActivity.textFlags & 0x40000000) != 0) {
			// we don't show the dialog again
			applyLanguageFont(currentFontCode[0], new Runnable() {

				@Override
				public void run() {
					penRadio.setChecked(false);
					checkCurrentFontRadio();
				}
			});
		} else {
			// The list order ko, ja, en, zh, ru matches the indices 0–4 used by resolveFontResId
			// and showLanguageFontDialog. The language of the current pen font is preselected.
			ListDialog dialog = new ListDialog(this, getString(StringIds.langfont), new String[] {
					getString(StringIds.langfont_ko),
					getString(StringIds.langfont_ja),
					getString(StringIds.langfont_en),
					getString(StringIds.langfont_zh),
					getString(StringIds.langfont_ru) },
					currentFontCode[0], getString(StringIds.showagain), false, false) {

				@Override
				public void onCancelled() {
					penRadio.setChecked(false);
					checkCurrentFontRadio();
				}

				@Override
				public void onChosen() {
					// Unchecking "show again" sets the flag and saves it before the description
					// dialog opens.
					if (this.shouldShowAgain() == false) {
						MainActivity.textFlags |= 0x40000000;
						MainActivity.saveSettings(FontSetupActivity.this);
					}
					showLanguageFontDialog(this.selectedPosition);
				}

			};
			dialog.show();

		}
	}

	/**
	 * Adds one padding_unit, in pixels, to the left padding.
	 */
	public void plusPadding(View v) {

		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						int u = getResources().getDimensionPixelSize(DimenResources.padding_unit);
						TextViewActivity.instance.textView.adjustPaddingLeft(u);
						updatePaddingLabels();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	/**
	 * Adds one padding_unit to the top padding.
	 */
	public void plusPaddingH(View v) {

		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						int u = getResources().getDimensionPixelSize(DimenResources.padding_unit);
						TextViewActivity.instance.textView.adjustPaddingTop(u);
						updatePaddingLabels();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void plusSize(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.adjustTextSize(1);
						updateFontSizeLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void plusSpace(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.adjustLineSpace(true);
						updateLineSpaceLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	/**
	 * v must be the clicked CheckBox. Its checked state is read inside the posted runnable, after
	 * the click has toggled it.
	 */
	public void setBold(final View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.setBold(((CheckBox) v).isChecked(), true);
						AppUtils.dismissQuietly(di);
					}

				});
			}
		});
	}

	public void setItalic(final View v) {

		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.setItalic(((CheckBox) v).isChecked(), true);
						AppUtils.dismissQuietly(di);
					}

				});
			}
		});
	}

	public void setShadow(final View v) {

		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.setShadow(((CheckBox) v).isChecked(), -1f);
						AppUtils.dismissQuietly(di);
					}

				});
			}
		});
	}

	public void setUnderline(final View v) {

		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.setUnderline(((CheckBox) v).isChecked());
						AppUtils.dismissQuietly(di);
					}

				});
			}
		});
	}

	/**
	 * Switches to the sans-serif font behind a waiting dialog, then re-resolves boldTypeface3 and
	 * refreshes the size and spacing labels.
	 */
	public void sserif(View v) {
		sserifRadio.setChecked(true);
		huiRadio.setChecked(false);
		penRadio.setChecked(false);
		customRadio.setChecked(false);
		embedRadio.setChecked(false);
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.setSansSerifFont();
						applyTypefaceSetting("");
						updateFontSizeLabel();
						updateLineSpaceLabel();
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	/**
	 * A null argument means the typeface name is read from the text view.
	 */
	final void updateFontSelection(String FONT) {
		if (FONT == null) {
			FONT = TextViewActivity.instance.textView.getTypeFace();
		}

		sserifRadio = (RadioButton) findViewById(ViewIds.sserif);
		sserifRadio.setTypeface(ReaderView.sansTypeface);
		huiRadio = (RadioButton) findViewById(ViewIds.hui);
		penRadio = (RadioButton) findViewById(ViewIds.pen);
		customRadio = (RadioButton) findViewById(ViewIds.custom);
		embedRadio = (RadioButton) findViewById(ViewIds.embed);

		// The embed radio becomes visible only when embedded names exist and the reader's
		// embedFontMode is below 4.
		if (ReaderView.imageCache.size() > 0 && TextViewActivity.instance.embedFontMode < 4) {
			embedRadio.setVisibility(View.VISIBLE);
		}

		penPreview = (ImageView) findViewById(ViewIds.pen2);

		// Locale.KOREA equality needs both language and country to match. The Korean branch labels
		// the hui radio and falls back to the Korean preview.
		if (locale.equals(Locale.KOREA)) {
			huiRadio.setTypeface(ReaderView.boldTypeface2);
			huiRadio.setText(getString(StringIds.hui));
			int FONT_ID = resolveFontResId(0, currentFontCode);

			if ((MainActivity.themeFlags & 0xff00) == 0x100)
				penPreview.setImageBitmap(ResourceBitmaps.tintBitmap(0xffb3945f,
						ResourceBitmaps.loadMutableBitmap(this, FONT_ID)));
			else
				penPreview.setImageBitmap(ResourceBitmaps.tintBitmap(0xffffd387,
						ResourceBitmaps.loadMutableBitmap(this, FONT_ID)));
		} else {

			huiRadio.setTypeface(ReaderView.serifTypeface);
			huiRadio.setText(getString(StringIds.serif));

			int FONT_ID = 0;
			// Japan is matched on the whole locale, Chinese and Russian on language only. Any
			// other locale falls back to the English preview.
			if (locale.equals(Locale.JAPAN)) {
				FONT_ID = resolveFontResId(1, currentFontCode);
			} else if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
				FONT_ID = resolveFontResId(3, currentFontCode);
			} else if (locale.getLanguage().equals("ru")) {
				FONT_ID = resolveFontResId(4, currentFontCode);
			} else {
				FONT_ID = resolveFontResId(2, currentFontCode);
			}

			if ((MainActivity.themeFlags & 0xff00) == 0x100)
				penPreview.setImageBitmap(ResourceBitmaps.tintBitmap(0xffb3945f,
						ResourceBitmaps.loadMutableBitmap(this, FONT_ID)));
			else
				penPreview.setImageBitmap(ResourceBitmaps.tintBitmap(0xffffd387,
						ResourceBitmaps.loadMutableBitmap(this, FONT_ID)));
		}
		penPreview.setVisibility(View.VISIBLE);

		// Called with the current name, so a "custom" typeface keeps its existing boldTypeface3.
		applyTypefaceSetting(FONT);

		RadioButton r;

		// The same name-to-radio mapping as checkCurrentFontRadio.
		if (FONT.equals("pen") || FONT.equals("mono")) {
			r = this.penRadio;
		} else if (FONT.equals("hui") || FONT.equals("serif")) {
			r = this.huiRadio;
		} else if (FONT.equals("custom")) {
			r = this.customRadio;
		} else if (FONT.startsWith("embed")) {
			r = this.embedRadio;
		} else {
			r = this.sserifRadio;
		}
		r.setChecked(true);
	}

	/**
	 * Re-resolves the shared boldTypeface3 for every name except "custom". The click handlers pass
	 * "" so that it always re-resolves.
	 */
	private void applyTypefaceSetting(String FONT) {
		if (!FONT.equals("custom"))
			ReaderView.boldTypeface3 = TextViewView.resolveFont(this);
	}

	/**
	 * Stops any running banner before fetching a controller for adContainer, which onCreate
	 * assigns only in ad mode 1.
	 */
	public void startAd() {
		if (adView != null)
			adView.stopRefresh();
		if (MainActivity.adMode == 1) {
			adView = AdBannerController.getInstance(this, adContainer, true);
			adView.flushPending();
		}
	}

	AdBannerController adView;
	ViewGroup adContainer;
}
