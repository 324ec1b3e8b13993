/*
 * Colour-setup screen that edits the background and text colours of whichever reader launched it;
 * the "class" intent extra picks the reader and is kept in styleMode. The first panel (RGB/HSV
 * sliders, grey slider, preset swatches, image tiles) works on the reader's bgColor and background
 * string, and the second panel, whose fields end in 2, works on its textColor. Each slider or
 * preset change goes straight into the reader instance. Then updatePanelLabels or
 * updatePanelLabels2 reads the colour back to redraw the labels and, when asked, the slider
 * positions. Mode state lives in static MainActivity fields: recentFileFlags bits 4, 8 and 0x10
 * mark text HSV, background grey and text grey modes; fontIndex bits 0x10/0x20/0x40 mark the
 * chosen image; the low four bits of colorIndex hold the flipper page.
 */
package my.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import my.dorvitra.BrowserUtils;

@SuppressLint("NewApi")
public class ColorSetupActivity3 extends Activity {
	/**
	 * Parallel arrays indexed by image-grid position: the drawable, its label, the fontIndex bit
	 * that marks it selected, and the colour string applied with it. All of them must keep the
	 * same length, because getCount reads only backgroundImages.
	 */
	private final static int backgroundImages[] = {
		DrawableIds.imagebg1,
		DrawableIds.imagebg2,
		DrawableIds.imagebg3,
	};
	private final static int backgroundLabels[] = {
		StringIds.imagebg1,
		StringIds.imagebg2,
		StringIds.imagebg3,
	};
	private final static int backgroundFlags[] = {
		0x10, 0x20, 0x40,
	};
	private final static String backgroundColorStrings[] = {
		"#fff0f0f0", // #FFf0f0f0
		"#ff1e1e1e", // #FF1e1e1e
		"#fffbfaf9", // #FFfbfaf9
	};
	private Resources resources;
	/**
	 * Upper bound of the RGB and grey sliders, fixed at 255 in the constructor; HSV mode switches
	 * the limits to 360 for hue and 100 for saturation and value.
	 */
	private final int maxValue;
	/**
	 * The controls without a 2 suffix belong to the background panel, and their counterparts
	 * ending in 2 belong to the text-colour panel.
	 */
	private SeekBar redSeekBar;
	private TextView redLabel;
	private SeekBar greenSeekBar;
	private TextView greenLabel;
	private SeekBar blueSeekBar;
	private TextView blueLabel;
	private TextView redLabel2;
	private TextView greenLabel2;
	private TextView blueLabel2;
	private TextView blackLabel;
	private TextView whiteLabel;
	private TextView blackLabel2;
	private TextView whiteLabel2;
	private SeekBar redSeekBar2;
	private SeekBar greenSeekBar2;
	private SeekBar blueSeekBar2;
	private CheckBox hsvCheck;
	private CheckBox hsvCheck2;
	/**
	 * Stays null unless the inflated layout contains a ViewFlipper; the page methods and the
	 * paperCheck listener depend on it.
	 */
	private ViewFlipper flipper;
	/**
	 * True when launched by StyleRecycleViewActivity; it decides which reader instance every
	 * handler reads and writes.
	 */
	boolean styleMode;
	/**
	 * One-shot flag set by ResetColorDialog so that the next unticking of paperCheck skips its
	 * confirmation prompt.
	 */
	boolean skipPrompt;
	AdBannerController adHandle;
	ViewGroup adContainer;
	private SeekBar bwSeekBar;
	private SeekBar bwSeekBar2;
	private CheckBox bwCheck;
	private CheckBox bwCheck2;
	private View redRow;
	private View redRow2;
	private View greenRow;
	private View greenRow2;
	private View blueRow;
	private View blueRow2;
	private View bwRow;
	private View bwRow2;
	/**
	 * Package-visible so ResetColorDialog can untick it.
	 */
	CheckBox paperCheck;
	/**
	 * highlightGridItem assumes each child is a LinearLayout holding the image at index 0 and the
	 * label at index 1.
	 */
	private GridView backgroundGrid;

	/**
	 * Switches the background panel between the three colour rows and the single grey row; after
	 * each call exactly one of the two sets is visible.
	 */
	private void setBwPanelVisible(boolean showBw) {
		if (showBw) {
			redRow.setVisibility(View.GONE);
			greenRow.setVisibility(View.GONE);
			blueRow.setVisibility(View.GONE);
			bwRow.setVisibility(View.VISIBLE);
		} else {
			redRow.setVisibility(View.VISIBLE);
			greenRow.setVisibility(View.VISIBLE);
			blueRow.setVisibility(View.VISIBLE);
			bwRow.setVisibility(View.GONE);
		}
	}

	/**
	 * Same switch for the text-colour panel's rows.
	 */
	private void setBwPanel2Visible(boolean showBw) {
		if (showBw) {
			redRow2.setVisibility(View.GONE);
			greenRow2.setVisibility(View.GONE);
			blueRow2.setVisibility(View.GONE);
			bwRow2.setVisibility(View.VISIBLE);
		} else {
			redRow2.setVisibility(View.VISIBLE);
			greenRow2.setVisibility(View.VISIBLE);
			blueRow2.setVisibility(View.VISIBLE);
			bwRow2.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the background to grey (grayLevel in all three channels, 0..255) and keeps the reader's
	 * current text colour. When hsvCheck is ticked, the equal values go to the HSV setter instead
	 * of a "#ff" RGB string. Afterwards the labels and bars are refreshed, the grey row is shown,
	 * and bit 0x08 of recentFileFlags records grey mode, which applyPreset, setImageGridVisible
	 * and onCreate read back.
	 */
	private void applyGray(int grayLevel) {
		if (styleMode) {
			int textColor = StyleRecycleViewActivity.currentInstance.textColor;
			if (!hsvCheck.isChecked()) {
				String grayColorString = "#ff" + AppUtils.toHexByte(grayLevel) + AppUtils.toHexByte(grayLevel) + AppUtils.toHexByte(grayLevel);
				StyleRecycleViewActivity.currentInstance.applyBackground(textColor, grayColorString, false);
				updatePanelLabels(false, true);
			} else {
				StyleRecycleViewActivity.currentInstance.setHsvColor(textColor, grayLevel, grayLevel, grayLevel, true);
				updatePanelLabels(true, true);
			}
		} else {
			int textColor = TextRecycleViewActivity.instance.textColor;
			if (!hsvCheck.isChecked()) {
				String grayColorString = "#ff" + AppUtils.toHexByte(grayLevel) + AppUtils.toHexByte(grayLevel) + AppUtils.toHexByte(grayLevel);
				TextRecycleViewActivity.instance.applyPenColor(textColor, grayColorString, false);
				updatePanelLabels(false, true);
			} else {
				TextRecycleViewActivity.instance.setPenHsv(textColor, grayLevel, grayLevel, grayLevel, true);
				updatePanelLabels(true, true);
			}
		}
		// Both boxes are restyled here; the grey-off path in bwCheck's listener later passes them
		// to styleCheckBox.
		BrowserUtils.setTextColorByTheme(hsvCheck);
		BrowserUtils.setTextColorByTheme(paperCheck);
		setBwPanelVisible(true);
		MainActivity.recentFileFlags |= 0x08;
	}

	/**
	 * Text-colour counterpart of applyGray: writes the grey to the reader's text colour through
	 * its channel setters, refreshes the second panel, shows its grey row and sets bit 0x10 of
	 * recentFileFlags.
	 */
	private void applyGray2(int grayLevel) {
		if (styleMode) {
			if (!hsvCheck2.isChecked()) {
				StyleRecycleViewActivity.currentInstance.setRgbColor(grayLevel, grayLevel, grayLevel);
				updatePanelLabels2(false, true);
			} else {
				StyleRecycleViewActivity.currentInstance.setColorValues(grayLevel, grayLevel, grayLevel, true);
				updatePanelLabels2(true, true);
			}
		} else {
			if (!hsvCheck2.isChecked()) {
				TextRecycleViewActivity.instance.setPenRgb(grayLevel, grayLevel, grayLevel);
				updatePanelLabels2(false, true);
			} else {
				TextRecycleViewActivity.instance.setPenColorComponents(grayLevel, grayLevel, grayLevel, true);
				updatePanelLabels2(true, true);
			}
		}
		BrowserUtils.setTextColorByTheme(hsvCheck2);
		setBwPanel2Visible(true);
		MainActivity.recentFileFlags |= 0x10;
	}

	public ColorSetupActivity3() {
		super();
		this.maxValue = 255;
	}

	/**
	 * Button handler that refreshes the background panel and advances the flipper to page 1. HSV
	 * or RGB form is chosen by whether the background string carries the "hsv#" prefix. It needs
	 * flipper to be non-null.
	 */
	public void adv(View v) {
		boolean isHsvMode;
		if (styleMode) {
			isHsvMode = StyleRecycleViewActivity.currentInstance.bgColorString.startsWith("hsv#");
 		} else {
 			isHsvMode = TextRecycleViewActivity.instance.bgColorName.startsWith("hsv#");
		}
		if (isHsvMode) {
			updatePanelLabels(true, true);
		} else {
			updatePanelLabels(false, true);
		}
		showNextPage();
		// Keeps the upper 28 bits and replaces the low nibble with the page index, which onCreate
		// passes to setDisplayedChild. For example, 0x35 becomes 0x31.
		MainActivity.colorIndex = (MainActivity.colorIndex & 0xfffffff0) | 0x01;
	}

	/**
	 * Advances to page 2 after refreshing the text panel; its HSV mode comes from bit 4 of
	 * recentFileFlags rather than from a string prefix.
	 */
	public void adv2(View v) {
		if ((MainActivity.recentFileFlags & 4) != 0) {
			updatePanelLabels2(true, true);
		} else {
			updatePanelLabels2(false, true);
		}
		showNextPage();
		MainActivity.colorIndex = (MainActivity.colorIndex & 0xfffffff0) | 0x02;
	}

	public void cls(View v) {
		finish();
	}

	/**
	 * Opens the colour-setup help page in a browser through BrowserUtils.
	 */
	public void goHelp(View v) {
		BrowserUtils.openUrl(this, "https://blog.example/guide/color-setup");
	}

	/**
	 * Adapter for the preset swatches; position i pairs presetBackgroundColors[i] with
	 * presetTextColors[i], so both arrays must stay the same length.
	 */
	class ColorGridAdapter extends BaseAdapter {
		// Enclosing activity, used by the preset swatches
		final ColorSetupActivity3 activity = ColorSetupActivity3.this;
		/**
		 * Exact swatch width passed to PresetSwatchView; it stays -1 unless the constructor
		 * measured one.
		 */
		int cellWidth = -1;
		private int[] presetBackgroundColors = {
			0xFF000000,
			0xFFFFFFFF,
			0xFFFFFFFF,
			0xFF000000,
			0xFF000032,
			0xFFD9D9DB,
			0xFFEBF3F6,
			0xFF323232,
			0xFF003200,
			0xFFA4C6CF,
			0xFFFEEAF3,
			0xFF320032,
		};
		private int[] presetTextColors = {
			0xFFffffff,
			0xFF000000,
			0xFF444444,
			0xFFcccccc,
			0xFFdddddd,
			0xFF444444,
			0xFF444444,
			0xFFdddddd,
			0xFFdddddd,
			0xFF444444,
			0xFF444444,
			0xFFdddddd,
		};

		/**
		 * Applies a preset fill colour together with the preset's text colour, through the HSV
		 * setter when hsvCheck is ticked or as a "#ff" RGB string otherwise. If grey mode (bit 8)
		 * is on and the fill is not grey, grey mode is turned off and a toast says so.
		 * suppressUpdate skips the label refresh of both panels.
		 */
		final void applyPreset(int fillColor, int textColor, boolean suppressUpdate) {
			if (styleMode) {
				int red = Color.red(fillColor);
				int green = Color.green(fillColor);
				int blue = Color.blue(fillColor);
				if (hsvCheck.isChecked()) {
					StyleRecycleViewActivity.currentInstance.setHsvColor(textColor, red, green, blue, true);
				} else {
					String colorString = "#ff" + AppUtils.toHexByte(red) + AppUtils.toHexByte(green) + AppUtils.toHexByte(blue);
					StyleRecycleViewActivity.currentInstance.applyBackground(textColor, colorString, false);
				}
				// The colour counts as not grey when any two channels differ. For example,
				// 0xFF000032 has red 0, green 0 and blue 50, so it leaves grey mode, while
				// 0xFF323232 keeps it.
				if ((MainActivity.recentFileFlags & 8) != 0
					&& (red != green || green != blue || red != blue)) {
					// Unticking fires bwCheck's listener, which restyles the boxes, refreshes the
					// panel and clears bit 8 as well.
					bwCheck.setChecked(false);
					setBwPanelVisible(false);
					// -9 is ~8, so only the grey-mode bit is cleared.
					MainActivity.recentFileFlags &= -9;
					Toast.makeText(ColorSetupActivity3.this, StringIds.bgiscolor, Toast.LENGTH_SHORT).show();
				}
			} else {
				int red = Color.red(fillColor);
				int green = Color.green(fillColor);
				int blue = Color.blue(fillColor);
				if (hsvCheck.isChecked()) {
					TextRecycleViewActivity.instance.setPenHsv(textColor, red, green, blue, true);
				} else {
					String colorString = "#ff" + AppUtils.toHexByte(red) + AppUtils.toHexByte(green) + AppUtils.toHexByte(blue);
					TextRecycleViewActivity.instance.applyPenColor(textColor, colorString, false);
				}
				// If we're in B/W mode but the incoming color isn't grayscale, turn off B/W mode
				// and show the color panel instead
				if ((MainActivity.recentFileFlags & 8) != 0
					&& (red != green || green != blue || red != blue)) {
					bwCheck.setChecked(false);
					setBwPanelVisible(false);
					MainActivity.recentFileFlags &= -9;
					Toast.makeText(ColorSetupActivity3.this, StringIds.bgiscolor, Toast.LENGTH_SHORT).show();
				}
			}
			// Both panels are refreshed because the preset supplies a text colour as well as a
			// fill colour.
			if(!suppressUpdate) {
				updatePanelLabels(hsvCheck.isChecked(), true);
				updatePanelLabels2(hsvCheck2.isChecked(), true);
			}
		}

		/**
		 * On the layouts with dirCount below 7 in landscape, the swatch width is taken from the
		 * pixel width of the first background image. inJustDecodeBounds makes BitmapFactory fill
		 * outWidth without allocating the bitmap.
		 */
		public ColorGridAdapter() {
			super();
			if (MainActivity.dirCount < 7) {
				if (ColorSetupActivity3.this.getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_LANDSCAPE) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeResource(getResources(), DrawableIds.imagebg1, options);
						cellWidth = options.outWidth;
				}
			}
		}

		@Override
		public int getCount() {
			return presetBackgroundColors.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertView when one is given, so a swatch can be recoloured for another
		 * position. A new swatch receives cellWidth and whether a flipper exists.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RoundButtonView swatch;
			if (convertView == null) {
				swatch = new PresetSwatchView(this, ColorSetupActivity3.this, (flipper != null), true, cellWidth, -1);
				swatch.setColors(presetBackgroundColors[position], presetTextColors[position]);
			} else {
				swatch = (RoundButtonView)convertView;
				swatch.setColors(presetBackgroundColors[position], presetTextColors[position]);
			}
			return swatch;
		}
	}

	/**
	 * Adapter for the image-background tiles built from the parallel background arrays; its click
	 * listeners end in applyImageBackground.
	 */
	class BackgroundImageAdapter extends BaseAdapter {

		private ColorSetupActivity3 activity;
		Resources resources;
		// Enclosing activity, used by the click listener
		final ColorSetupActivity3 owner = ColorSetupActivity3.this;

		/**
		 * Selects the image at position. It clears any earlier image bit, sets
		 * backgroundFlags[position] in fontIndex and bit 0x1000000 in statusBarFlags, enables the
		 * reader's embedded texture, applies the matching colour string and highlights the tile.
		 * The colour keeps the "hsv" prefix when the current background string has one, for
		 * example "hsv" + "#fff0f0f0".
		 */
		final void applyImageBackground(int position) {
			// -17, -49 and -113 are ~0x10, ~0x30 and ~0x70; together they clear the image bits
			// 0x10, 0x20 and 0x40.
			MainActivity.fontIndex &= -17;
			MainActivity.fontIndex &= -49;
			MainActivity.fontIndex &= -113;
			if (styleMode) {
				String prefix = StyleRecycleViewActivity.currentInstance.bgColorString.startsWith("hsv#") ? "hsv" : "";
				MainActivity.fontIndex |= backgroundFlags[position];
				MainActivity.statusBarFlags |= 0x1000000;
				StyleRecycleViewActivity.currentInstance.applyEmbeddedBackground(true);
				StyleRecycleViewActivity.currentInstance.applyBackground(StyleRecycleViewActivity.currentInstance.textColor, prefix + backgroundColorStrings[position], true);
			} else {
				String prefix = TextRecycleViewActivity.instance.bgColorName.startsWith("hsv#") ? "hsv" : "";
				MainActivity.fontIndex |= backgroundFlags[position];
				MainActivity.statusBarFlags |= 0x1000000;
				TextRecycleViewActivity.instance.applyBackgroundTexture(true);
				TextRecycleViewActivity.instance.applyPenColor(TextRecycleViewActivity.instance.textColor, prefix + backgroundColorStrings[position], true);
			}
			highlightGridItem(position);
		}

		public BackgroundImageAdapter(ColorSetupActivity3 activity) {
			super();
			this.activity = activity;
			this.resources = activity.getResources();
		}

		@Override
		public int getCount() {
			return backgroundImages.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Builds a fresh tile on every call without reusing convertView: an ImageView of the
		 * decoded drawable, as tall as the bitmap, above a centred label. The image is added first
		 * and the label second, the order highlightGridItem relies on.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout wrapper = new LinearLayout(activity);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			wrapper.setGravity(Gravity.CENTER);
			ImageView bgImage = new ImageView(activity);
			Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), backgroundImages[position]);
			bgImage.setImageBitmap(bitmap);
			bgImage.setScaleType(ImageView.ScaleType.FIT_XY);
			bgImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bitmap.getHeight()));
			wrapper.addView(bgImage);
			bgImage.setOnClickListener(new BackgroundClickListener(this, position));
			TextView label = new TextView(activity);
			label.setGravity(Gravity.CENTER);
			label.setTypeface(null, Typeface.NORMAL);
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			label.setTextColor(0xffffffff);
			label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			wrapper.addView(label);
			label.setText(backgroundLabels[position]);
			// Same styling as highlightGridItem: a tile counts as selected when its flag is set in
			// fontIndex, and theme bits equal to 0x100 choose the black/dark-grey palette while
			// other themes use yellow/white.
			int prefTheme = (MainActivity.themeFlags & 0xff00);
			if(prefTheme == 0x100) {
				if((backgroundFlags[position] & MainActivity.fontIndex) != 0) {
					bgImage.setBackgroundResource(DrawableIds.gpu_bg_sel_black);
					label.setTextColor(resources.getColor(android.R.color.black));
					label.setTypeface(null, Typeface.BOLD);
				} else {
					bgImage.setBackgroundResource(DrawableIds.gpu_bg_sel_grey);
					label.setTextColor(resources.getColor(ColorResources.mydarkgrey4));
					label.setTypeface(null, Typeface.NORMAL);
				}
				
			} else {
				if((backgroundFlags[position] & MainActivity.fontIndex) != 0) {
					bgImage.setBackgroundResource(DrawableIds.gpu_bg_sel);
					label.setTextColor(resources.getColor(ColorResources.myyellow));
					label.setTypeface(null, Typeface.BOLD);
				} else {
					bgImage.setBackgroundResource(DrawableIds.gpu_bg_sel_grey);
					label.setTextColor(resources.getColor(android.R.color.white));
					label.setTypeface(null, Typeface.NORMAL);
				}
			}
			return wrapper;
		}
	}

	/**
	 * Flips back and records page 0 in colorIndex.
	 */
	public void prev(View v) {
		showPreviousPage();
		MainActivity.colorIndex = (MainActivity.colorIndex & 0xfffffff0) | 0x00;
	}

	/**
	 * Flips back from page 2 and records page 1.
	 */
	public void prev2(View v) {
		showPreviousPage();
		MainActivity.colorIndex = (MainActivity.colorIndex & 0xfffffff0) | 0x01;
	}

	/**
	 * Picks the reader from the "class" extra and finishes at once if that reader has no live
	 * instance, because every handler below dereferences it. It then applies the theme and
	 * fullscreen mode, inflates a layout chosen by dirCount, and wires all sliders and boxes.
	 * Finally it restores box states, row visibility and the flipper page from the static flags,
	 * and fills both panels.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String callerClass = getIntent().getStringExtra("class");
		styleMode = "StyleRecycleViewActivity".equals(callerClass);
		if (styleMode) {
			if (StyleRecycleViewActivity.currentInstance == null) {
				finish();
				return;
			}
		} else if (TextRecycleViewActivity.instance == null) {
			finish();
			return;
		}
		// Reload settings when the activity is recreated
		if (savedInstanceState != null) {
			// This runs before themeFlags, fontIndex and the other static fields are read further
			// down.
			MainActivity.initActivity(this);
			MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		}
		AppUtils.applyTheme(this, true);
		View decorView = getWindow().getDecorView();
		// fullscreenMode above 0 hides the status bar; mode 2 also hides navigation and hides it
		// again whenever the system shows it.
		if(MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (MainActivity.fullscreenMode == 2) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// It reacts only when navigation has become visible, so re-hiding it does
						// not trigger another change.
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							decorView.setSystemUiVisibility(
								0x1000 /*View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY*/
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});
			}
		}

		int layoutRes;
		// dirCount selects one of three layouts: 10 or more, 8 to 9, or 7 and below.
		if (MainActivity.dirCount >= 10) {
			layoutRes = LayoutIds.colorsheme_sw720dp;
		} else if (MainActivity.dirCount > 7) {
			layoutRes = LayoutIds.colorsheme_sw600dp;
		} else {
			layoutRes = LayoutIds.colorsheme;
		}
		setContentView(layoutRes);
		resources = getResources();
		String bgColorName = styleMode ? StyleRecycleViewActivity.currentInstance.bgColorString : TextRecycleViewActivity.instance.bgColorName;
		// Background HSV mode is read from the "hsv#" prefix of the colour string and text HSV
		// mode from bit 4 of recentFileFlags; both set the slider ranges and the initial box
		// states below.
		boolean bgHsvMode = bgColorName.startsWith("hsv#");
		boolean textHsvMode = (MainActivity.recentFileFlags & 4) != 0;

		((GridView)findViewById(ViewIds.gridview)).setAdapter(new ColorGridAdapter());
		redSeekBar = (SeekBar) findViewById(ViewIds.redsk);
		// In HSV mode the red bar carries hue 0..360 and the green and blue bars carry saturation
		// and value 0..100; in RGB mode all three run 0..255.
		if(bgHsvMode) {
			redSeekBar.setMax(360);
		} else {
			redSeekBar.setMax(maxValue);
		}
		redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are applied: updatePanelLabels moves bars with setProgress, and
				// without this check those moves would be written back as colours.
				if (fromUser) {
					if (styleMode) {
						int textColor = StyleRecycleViewActivity.currentInstance.textColor;
						// In HSV mode the three progress values go to the HSV setter and the
						// labels refresh without moving the bars; return skips the RGB path.
						if (hsvCheck.isChecked()) {
							StyleRecycleViewActivity.currentInstance.setHsvColor(textColor, progress, greenSeekBar.getProgress(), blueSeekBar.getProgress(), false);
							updatePanelLabels(true, false);
							return;
						}
						// The RGB string is "#ff" followed by the three progress values, each
						// converted by toHexByte.
						String colorString = "#ff" + AppUtils.toHexByte(progress) + AppUtils.toHexByte(greenSeekBar.getProgress()) + AppUtils.toHexByte(blueSeekBar.getProgress());
						StyleRecycleViewActivity.currentInstance.applyBackground(textColor, colorString, false);
					} else {
						int textColor = TextRecycleViewActivity.instance.textColor;
						if (hsvCheck.isChecked()) {
							TextRecycleViewActivity.instance.setPenHsv(textColor, progress, greenSeekBar.getProgress(), blueSeekBar.getProgress(), false);
							updatePanelLabels(true, false);
							return;
						}
						String colorString = "#ff" + AppUtils.toHexByte(progress) + AppUtils.toHexByte(greenSeekBar.getProgress()) + AppUtils.toHexByte(blueSeekBar.getProgress());
						TextRecycleViewActivity.instance.applyPenColor(textColor, colorString, false);
					}
					// false rewrites only the labels and leaves the bars where the user is
					// dragging them.
					updatePanelLabels(false, false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		greenSeekBar = (SeekBar) findViewById(ViewIds.greensk);
		if(bgHsvMode) {
			greenSeekBar.setMax(100);
		} else {
			greenSeekBar.setMax(maxValue);
		}
		greenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Handled the same way as red, with this bar supplying the second component.
				if (fromUser) {
					if (styleMode) {
						int textColor = StyleRecycleViewActivity.currentInstance.textColor;
						if (hsvCheck.isChecked()) {
							StyleRecycleViewActivity.currentInstance.setHsvColor(textColor, redSeekBar.getProgress(), progress, blueSeekBar.getProgress(), false);
							updatePanelLabels(true, false);
							return;
						}
						String colorString = "#ff" + AppUtils.toHexByte(redSeekBar.getProgress()) + AppUtils.toHexByte(progress) + AppUtils.toHexByte(blueSeekBar.getProgress());
						StyleRecycleViewActivity.currentInstance.applyBackground(textColor, colorString, false);
					} else {
						int textColor = TextRecycleViewActivity.instance.textColor;
						if (hsvCheck.isChecked()) {
							TextRecycleViewActivity.instance.setPenHsv(textColor, redSeekBar.getProgress(), progress, blueSeekBar.getProgress(), false);
							updatePanelLabels(true, false);
							return;
						}
						String colorString = "#ff" + AppUtils.toHexByte(redSeekBar.getProgress()) + AppUtils.toHexByte(progress) + AppUtils.toHexByte(blueSeekBar.getProgress());
						TextRecycleViewActivity.instance.applyPenColor(textColor, colorString, false);
					}
					updatePanelLabels(false, false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		blueSeekBar = (SeekBar) findViewById(ViewIds.bluesk);
		if(bgHsvMode) {
			blueSeekBar.setMax(100);
		} else {
			blueSeekBar.setMax(maxValue);
		}
		blueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Handled the same way as red, with this bar supplying the third component.
				if (fromUser) {
					if (styleMode) {
						int textColor = StyleRecycleViewActivity.currentInstance.textColor;
						if (hsvCheck.isChecked()) {
							StyleRecycleViewActivity.currentInstance.setHsvColor(textColor, redSeekBar.getProgress(), greenSeekBar.getProgress(), progress, false);
							updatePanelLabels(true, false);
							return;
						}
						String colorString = "#ff" + AppUtils.toHexByte(redSeekBar.getProgress()) + AppUtils.toHexByte(greenSeekBar.getProgress()) + AppUtils.toHexByte(progress);
						StyleRecycleViewActivity.currentInstance.applyBackground(textColor, colorString, false);
					} else {
						int textColor = TextRecycleViewActivity.instance.textColor;
						if (hsvCheck.isChecked()) {
							TextRecycleViewActivity.instance.setPenHsv(textColor, redSeekBar.getProgress(), greenSeekBar.getProgress(), progress, false);
							updatePanelLabels(true, false);
							return;
						}
						String colorString = "#ff" + AppUtils.toHexByte(redSeekBar.getProgress()) + AppUtils.toHexByte(greenSeekBar.getProgress()) + AppUtils.toHexByte(progress);
						TextRecycleViewActivity.instance.applyPenColor(textColor, colorString, false);
					}
					updatePanelLabels(false, false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// The grey bar (0..255) writes one value to all three channels and uses the RGB path
		// whatever hsvCheck says.
		bwSeekBar = (SeekBar) findViewById(ViewIds.bwsk);
		bwSeekBar.setMax(maxValue);
		bwSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (styleMode) {
						int textColor = StyleRecycleViewActivity.currentInstance.textColor;
						String colorString = "#ff" + AppUtils.toHexByte(progress) + AppUtils.toHexByte(progress) + AppUtils.toHexByte(progress);
						StyleRecycleViewActivity.currentInstance.applyBackground(textColor, colorString, false);
					} else {
						int textColor = TextRecycleViewActivity.instance.textColor;
						String colorString = "#ff" + AppUtils.toHexByte(progress) + AppUtils.toHexByte(progress) + AppUtils.toHexByte(progress);
						TextRecycleViewActivity.instance.applyPenColor(textColor, colorString, false);
					}
					updatePanelLabels(false, false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// The text-colour sliders have the same ranges as the background ones, but they call the
		// reader's text setters, which take three numbers instead of a colour string.
		redSeekBar2 = (SeekBar) findViewById(ViewIds.redsk2);
		if(textHsvMode) {
			redSeekBar2.setMax(360);
		} else {
			redSeekBar2.setMax(maxValue);
		}
		redSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user changes are applied; HSV goes through setColorValues or
				// setPenColorComponents, and RGB through setRgbColor or setPenRgb.
				if (fromUser) {
					if (styleMode) {
						if (hsvCheck2.isChecked()) {
							StyleRecycleViewActivity.currentInstance.setColorValues(progress, greenSeekBar2.getProgress(), blueSeekBar2.getProgress(), false);
							updatePanelLabels2(true, false);
							return;
						}
						StyleRecycleViewActivity.currentInstance.setRgbColor(progress, greenSeekBar2.getProgress(), blueSeekBar2.getProgress());
					} else {
						if (hsvCheck2.isChecked()) {
							TextRecycleViewActivity.instance.setPenColorComponents(progress, greenSeekBar2.getProgress(), blueSeekBar2.getProgress(), false);
							updatePanelLabels2(true, false);
							return;
						}
						TextRecycleViewActivity.instance.setPenRgb(progress, greenSeekBar2.getProgress(), blueSeekBar2.getProgress());
					}
					updatePanelLabels2(false, false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		greenSeekBar2 = (SeekBar) findViewById(ViewIds.greensk2);
		if(textHsvMode) {
			greenSeekBar2.setMax(100);
		} else {
			greenSeekBar2.setMax(maxValue);
		}
		greenSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (styleMode) {
						if (hsvCheck2.isChecked()) {
							StyleRecycleViewActivity.currentInstance.setColorValues(redSeekBar2.getProgress(), progress,
								blueSeekBar2.getProgress(), false);
							updatePanelLabels2(true, false);
							return;
						}
						StyleRecycleViewActivity.currentInstance.setRgbColor(redSeekBar2.getProgress(), progress, blueSeekBar2.getProgress());
					} else {
						if (hsvCheck2.isChecked()) {
							TextRecycleViewActivity.instance.setPenColorComponents(redSeekBar2.getProgress(),
								progress, blueSeekBar2.getProgress(), false);
							updatePanelLabels2(true, false);
							return;
						}
						TextRecycleViewActivity.instance.setPenRgb(redSeekBar2.getProgress(), progress, blueSeekBar2.getProgress());
					}
					updatePanelLabels2(false, false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		blueSeekBar2 = (SeekBar) findViewById(ViewIds.bluesk2);
		if(textHsvMode) {
			blueSeekBar2.setMax(100);
		} else {
			blueSeekBar2.setMax(maxValue);
		}
		blueSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (styleMode) {
						if (hsvCheck2.isChecked()) {
							StyleRecycleViewActivity.currentInstance.setColorValues(redSeekBar2.getProgress(), greenSeekBar2.getProgress(),
								progress, false);
							updatePanelLabels2(true, false);
							return;
						}
						StyleRecycleViewActivity.currentInstance.setRgbColor(redSeekBar2.getProgress(), greenSeekBar2.getProgress(), progress);
					} else {
						if (hsvCheck2.isChecked()) {
							TextRecycleViewActivity.instance.setPenColorComponents(redSeekBar2.getProgress(),
								greenSeekBar2.getProgress(), progress, false);
							updatePanelLabels2(true, false);
							return;
						}
						TextRecycleViewActivity.instance.setPenRgb(redSeekBar2.getProgress(), greenSeekBar2.getProgress(), progress);
					}
					updatePanelLabels2(false, false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// Grey bar of the text panel: one value for all three channels, RGB path only.
		bwSeekBar2 = (SeekBar) findViewById(ViewIds.bwsk2);
		bwSeekBar2.setMax(maxValue);
		bwSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (styleMode) {
						StyleRecycleViewActivity.currentInstance.setRgbColor(progress, progress, progress);
					} else {
						TextRecycleViewActivity.instance.setPenRgb(progress, progress, progress);
					}
					updatePanelLabels2(false, false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

		});

		// Row containers switched by setBwPanelVisible, setBwPanel2Visible and
		// setImageGridVisible.
		redRow = findViewById(ViewIds.redll);
		redRow2 = findViewById(ViewIds.redll2);
		greenRow = findViewById(ViewIds.greenll);
		greenRow2 = findViewById(ViewIds.greenll2);
		blueRow = findViewById(ViewIds.bluell);
		blueRow2 = findViewById(ViewIds.bluell2);
		bwRow = findViewById(ViewIds.bwll);
		bwRow2 = findViewById(ViewIds.bwll2);

		redLabel = (TextView) findViewById(ViewIds.redn);
		greenLabel = (TextView) findViewById(ViewIds.greenn);
		blueLabel = (TextView) findViewById(ViewIds.bluen);

		hsvCheck = (CheckBox) findViewById(ViewIds.hsvck);
		paperCheck = (CheckBox) findViewById(ViewIds.paperck);

		redLabel2 = (TextView) findViewById(ViewIds.redn2);
		greenLabel2 = (TextView) findViewById(ViewIds.greenn2);
		blueLabel2 = (TextView) findViewById(ViewIds.bluen2);

		hsvCheck2 = (CheckBox) findViewById(ViewIds.hsvck2);

		bwCheck = (CheckBox)findViewById(ViewIds.bwck);
		bwCheck2 = (CheckBox)findViewById(ViewIds.bwck2);
		blackLabel = (TextView) findViewById(ViewIds.blackLabel);
		blackLabel2 = (TextView) findViewById(ViewIds.blackLabel2);
		whiteLabel = (TextView) findViewById(ViewIds.whiteLabel);
		whiteLabel2 = (TextView) findViewById(ViewIds.whiteLabel2);

		backgroundGrid = (GridView)findViewById(ViewIds.imagebg);
		backgroundGrid.setAdapter(new BackgroundImageAdapter(this));

		// The initial state is set before the listener is attached, so it does not trigger the
		// string conversion below.
		hsvCheck.setChecked(bgHsvMode);
		// Refreshes the background panel in the new mode, then converts the stored background
		// string. Ticking prefixes "hsv", so "#ff..." becomes "hsv#ff...", and unticking strips
		// the first three characters. A null string, or one already in the target form, is left as
		// it is.
		hsvCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updatePanelLabels(isChecked, true);
				if (styleMode) {
					String bgColor = StyleRecycleViewActivity.currentInstance.bgColorString;
					if (isChecked) {
						if (bgColor == null || bgColor.startsWith("hsv#")) {
							return;
						}
						StyleRecycleViewActivity.currentInstance.bgColorString = "hsv" + bgColor;
					} else {
						if (bgColor == null || !bgColor.startsWith("hsv#")) {
							return;
						}
						StyleRecycleViewActivity.currentInstance.bgColorString = bgColor.substring(3);
					}
				} else {
					String bgColor = TextRecycleViewActivity.instance.bgColorName;
					if (isChecked) {
						if (bgColor == null || bgColor.startsWith("hsv#")) {
							return;
						}
						TextRecycleViewActivity.instance.bgColorName = "hsv" + bgColor;
					} else {
						if (bgColor == null || !bgColor.startsWith("hsv#")) {
							return;
						}
						TextRecycleViewActivity.instance.bgColorName = bgColor.substring(3);
					}
				}
			}
			
		});

		// Same ordering for the text HSV box, whose state lives in bit 4 of recentFileFlags; -5 is
		// ~4.
		hsvCheck2.setChecked(textHsvMode);
		hsvCheck2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updatePanelLabels2(isChecked, true);
				int recentFlags = MainActivity.recentFileFlags;
				if (isChecked) {
					MainActivity.recentFileFlags = recentFlags | 4;
				} else {
					MainActivity.recentFileFlags = recentFlags & -5;
				}
			}
			
		});

		// An active image background (any of fontIndex bits 0x10, 0x20, 0x40) takes precedence:
		// paper is ticked and the image grid shown. Otherwise grey mode (bit 8) decides between
		// the grey row and the colour rows. Both setChecked calls run before the matching
		// listeners are attached.
		if (
			(MainActivity.fontIndex & 0x10) != 0
			|| (MainActivity.fontIndex & 0x20) != 0
			|| (MainActivity.fontIndex & 0x40) != 0
			) {
			paperCheck.setChecked(true);
			setImageGridVisible(true);
		} else {
			if ((MainActivity.recentFileFlags & 8) != 0) {
				bwCheck.setChecked(true);
				BrowserUtils.setTextColorByTheme(hsvCheck);
				BrowserUtils.setTextColorByTheme(paperCheck);
				setBwPanelVisible(true);
			} else {
				setBwPanelVisible(false);
			}
		}
		// Ticking shows the image grid. Unticking acts only when there is no flipper or the
		// flipper is on page 1. With an image background active it asks for confirmation, unless
		// ResetColorDialog armed skipPrompt, which is consumed here. Without an image background
		// it hides the grid and shows the grey or colour rows according to bwCheck.
		paperCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					setImageGridVisible(true);
					return;
				} else if(flipper == null || (MainActivity.colorIndex & 0x0f) == 1) {
					if (
						(MainActivity.fontIndex & 0x10) != 0
						|| (MainActivity.fontIndex & 0x20) != 0
						|| (MainActivity.fontIndex & 0x40) != 0
						) {
						if (skipPrompt) {
							skipPrompt = false;
							return;
						}
						// Confirming drops the image background: the grid is hidden, the image
						// bits cleared, the highlight removed, and the reader's bitmap cleared
						// before its colour is applied again.
						new MessageDialog(ColorSetupActivity3.this,
								getString(StringIds.imagebg),
								getString(StringIds.imagebg_desc),
								getString(StringIds.ook),
								getString(StringIds.cnl)) {
							@Override
							public void onPositive() {
								setImageGridVisible(false);
								MainActivity.fontIndex &= -17;
								MainActivity.fontIndex &= -49;
								MainActivity.fontIndex &= -113;
								// -1 matches no tile, so every tile is drawn unselected.
								highlightGridItem(-1);
								if(styleMode) {
									StyleRecycleViewActivity.currentInstance.clearPageBitmap();
									StyleRecycleViewActivity.currentInstance.reapplyBackground();
								} else {
									TextRecycleViewActivity.instance.clearCover();
									TextRecycleViewActivity.instance.reapplyPenColor();
								}
							}
							@Override
							public void onNegative() {
								// Cancelling waits 100 ms and then ticks the box again, which
								// re-enters this listener with isChecked true and shows the grid
								// once more.
								try {
									Thread.sleep(100);
								} catch(Exception ix) {
									;
								}
								paperCheck.setChecked(true);
							}
						}.showDialog();
					} else {
						backgroundGrid.setVisibility(View.GONE);
						styleCheckBox(bwCheck);
						if (!bwCheck.isChecked()) {
							styleCheckBox(hsvCheck);
							setBwPanelVisible(false);
						} else {
							setBwPanelVisible(true);
						}
						return;
					}
				}
			}

		});

		// Text grey mode is restored from bit 0x10 before bwCheck2's listener is attached.
		if ((MainActivity.recentFileFlags & 0x10) != 0) {
			bwCheck2.setChecked(true);
			BrowserUtils.setTextColorByTheme(hsvCheck2);
			setBwPanel2Visible(true);
		} else {
			setBwPanel2Visible(false);
		}

		// Ticking turns the background into a grey of its brightest channel and shows a toast when
		// it was not grey already. For example, 0xFF336699 has channels 51, 102 and 153, so
		// applyGray(153) sets all three to 153. Unticking re-enables the HSV and paper boxes,
		// shows and refreshes the colour rows, and clears bit 8.
		bwCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					int bgFillColor;
					if (styleMode) {
						bgFillColor = StyleRecycleViewActivity.currentInstance.bgColor;
					} else {
						bgFillColor = TextRecycleViewActivity.instance.bgColor;
					}
					int r = Color.red(bgFillColor);
					int g = Color.green(bgFillColor);
					int b = Color.blue(bgFillColor);
					int max = Math.max(Math.max(r, g), b);
					if (!(r == g && g == b && r == max)) {
						Toast.makeText(ColorSetupActivity3.this, StringIds.bgisbw, Toast.LENGTH_SHORT).show();
					}
					applyGray(max);
				} else {
					styleCheckBox(hsvCheck);
					styleCheckBox(paperCheck);
					setBwPanelVisible(false);
					updatePanelLabels(hsvCheck.isChecked(), true);
					MainActivity.recentFileFlags &= -9;
				}
			}

		});

		// Same for the text colour, using textColor and applyGray2. The row switch runs first in
		// both directions, and unticking clears bit 0x10 (-17 is ~0x10).
		bwCheck2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setBwPanel2Visible(isChecked);
				if (isChecked) {
					int penColor;
					if (styleMode) {
						penColor = StyleRecycleViewActivity.currentInstance.textColor;
					} else {
						penColor = TextRecycleViewActivity.instance.textColor;
					}
					int r = Color.red(penColor);
					int g = Color.green(penColor);
					int b = Color.blue(penColor);
					int max = Math.max(Math.max(r, g), b);
					if (!(r == g && g == b && r == max)) {
						Toast.makeText(ColorSetupActivity3.this, StringIds.textisbw, Toast.LENGTH_SHORT).show();
					}
					applyGray2(max);
				} else {
					styleCheckBox(hsvCheck2);
					setBwPanel2Visible(false);
					updatePanelLabels2(hsvCheck2.isChecked(), true);
					MainActivity.recentFileFlags &= -17;
				}
			}

		});

		// flipper is assigned only when the layout's view is a ViewFlipper, which then reopens the
		// page stored in the low nibble of colorIndex.
		if((
				((
					findViewById(ViewIds.flipper)
					instanceof ViewFlipper)
				&&
				(flipper = (ViewFlipper)findViewById(ViewIds.flipper))
				!=
				null))) {
			flipper.setDisplayedChild(
				MainActivity.colorIndex & 0x0f
				);
			// In multi-window portrait, the flipper height is set to 150 dp.
			if(isInMultiWindowMode()
			&&
			getResources().getConfiguration().orientation
				!= Configuration.ORIENTATION_LANDSCAPE) {
				ViewGroup.LayoutParams lp = flipper.getLayoutParams();
				lp.height = AppUtils.dpToPx(this, 150.0f);
				flipper.setLayoutParams(lp);
			}
		}

		// These run last, once every label, bar and row field above is bound; both calls move the
		// bars to the current colours.
		updatePanelLabels(bgHsvMode, true);
		updatePanelLabels2(textHsvMode, true);

		// These buttons exist only in some layouts, hence the null checks.
		View b1 = findViewById(ViewIds.move);
		if (b1 != null) b1.setBackgroundResource(AppUtils.getMainButtonRes());
		View b2 = findViewById(ViewIds.move2);
		if (b2 != null) b2.setBackgroundResource(AppUtils.getMainButtonAltRes());
		View b3 = findViewById(ViewIds.move3);
		if (b3 != null) b3.setBackgroundResource(AppUtils.getMainButtonRes());
		View b4 = findViewById(ViewIds.move4);
		if (b4 != null) b4.setBackgroundResource(AppUtils.getMainButtonAltRes());

		// 광고 컨테이너 초기화
		if (MainActivity.adMode == 1) {
			// adContainer is assigned only in ad mode 1, the same condition startAd checks before
			// using it.
			adContainer = (ViewGroup) findViewById(ViewIds.adbox);
			adContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the reader's background colour back and redraws the first panel. In HSV mode the bars
	 * show hue 0..360 and saturation and value scaled to 0..100; in RGB mode they show the
	 * channels 0..255. In both modes the grey bar and black/white labels show value × 255. For
	 * example, 0xFFFF8000 gives hue 30, saturation 100, value 100 and grey 255. With
	 * refreshSeekBars false only the text changes.
	 */
	void updatePanelLabels(boolean hsvMode, boolean refreshSeekBars) {
		int penClr;
		if(styleMode) {
			penClr = StyleRecycleViewActivity.currentInstance.bgColor;
		} else {
			penClr = TextRecycleViewActivity.instance.bgColor;
		}
		// HSV is computed in both branches because the grey bar and the black/white labels use its
		// value component.
		float hsv[] = new float[3];
		if (hsvMode) {
			Color.colorToHSV(penClr, hsv);
			if (refreshSeekBars) {
				redSeekBar.setMax(360);
				redSeekBar.setProgress((int)hsv[0]);
				greenSeekBar.setMax(100);
				greenSeekBar.setProgress((int)(hsv[1] * 100f));
				blueSeekBar.setMax(100);
				blueSeekBar.setProgress((int)(hsv[2] * 100f));
				bwSeekBar.setProgress((int)(hsv[2] * 255f));
			}
			// Theme bits equal to 0x100 select dark text on light label backgrounds; other themes
			// use light text on dark.
			int prefTheme = (MainActivity.themeFlags & 0xff00);
			int textColor;
			int bgColor;
			if(prefTheme == 0x100) {
				textColor = 0xFF3f3f3f;
				bgColor = 0xFFe5e5e5;
			} else {
				textColor = 0xFFffffff;
				bgColor = 0xFF333333;
			}
			redLabel.setTextColor(textColor);
			greenLabel.setTextColor(textColor);
			blueLabel.setTextColor(textColor);
			// Each label is the component name, a newline, ":#" and the number, passed to
			// styleColonText with the label colour.
			redLabel.setText(AppUtils.styleColonText(resources.getString(StringIds.hsv1) + "\n:#"
					+ String.valueOf((int)hsv[0]), textColor));
			greenLabel.setText(AppUtils.styleColonText(resources.getString(StringIds.hsv2) + "\n:#"
				+ String.valueOf(
					(int)(hsv[1] * 100.0f)
					), textColor));
			blueLabel.setText(AppUtils.styleColonText(resources.getString(StringIds.hsv3) + "\n:#"
				+ String.valueOf(
					(int)(hsv[2] * 100.0f)
					), textColor));
			redLabel.setBackgroundColor(bgColor);
			greenLabel.setBackgroundColor(bgColor);
			blueLabel.setBackgroundColor(bgColor);
			blackLabel.setText(AppUtils.styleColonText(resources.getString(StringIds.black) + "\n:#"
				+ String.valueOf(
					(int)(hsv[2] * 255.0f)
					), 0xFF000000));
			whiteLabel.setText(AppUtils.styleColonText(resources.getString(StringIds.white) + "\n:#"
				+ String.valueOf(
					(int)(hsv[2] * 255.0f)
					), 0xFFffffff));
		} else {
			// The limits return to 0..255 before progress is set, so channel values above 100 are
			// not clamped to the earlier HSV maximum.
			Color.colorToHSV(penClr, hsv);
			if (refreshSeekBars) {
				redSeekBar.setMax(maxValue);
				greenSeekBar.setMax(maxValue);
				blueSeekBar.setMax(maxValue);
				redSeekBar.setProgress(Color.red(penClr));
				greenSeekBar.setProgress(Color.green(penClr));
				blueSeekBar.setProgress(Color.blue(penClr));
				bwSeekBar.setProgress((int)(hsv[2] * 255f));
			}
			// Each channel label gets its own tint and background: dark tint on light for theme
			// 0x100, light tint on dark otherwise.
			int prefTheme = (MainActivity.themeFlags & 0xff00);
			int redLabelColor, greenLabelColor, blueLabelColor;
			int redLabelBg, greenLabelBg, blueLabelBg;
			if(prefTheme == 0x100) {
				redLabelColor = 0xFFa00000;
				greenLabelColor = 0xFF00a000;
				blueLabelColor = 0xFF0000a0;
				redLabelBg = 0xFFffe5e5;
				greenLabelBg = 0xFFe5ffe5;
				blueLabelBg = 0xFFe5e5ff;
			} else {
				redLabelColor = 0xFFff6060;
				greenLabelColor = 0xFF60ff60;
				blueLabelColor = 0xFF6060ff;
				redLabelBg = 0xFF330000;
				greenLabelBg = 0xFF003300;
				blueLabelBg = 0xFF000033;
			}
			redLabel.setTextColor(redLabelColor);
			greenLabel.setTextColor(greenLabelColor);
			blueLabel.setTextColor(blueLabelColor);
			redLabel.setText(AppUtils.styleColonText(resources.getString(StringIds.red) + "\n:#"
				+ String.valueOf(
					Color.red(penClr)
					), redLabelColor));
			greenLabel.setText(AppUtils.styleColonText(resources.getString(StringIds.green) + "\n:#"
				+ String.valueOf(
					Color.green(penClr)
					), greenLabelColor));
			blueLabel.setText(AppUtils.styleColonText(resources.getString(StringIds.blue) + "\n:#"
				+ String.valueOf(
					Color.blue(penClr)
					), blueLabelColor));
			redLabel.setBackgroundColor(redLabelBg);
			greenLabel.setBackgroundColor(greenLabelBg);
			blueLabel.setBackgroundColor(blueLabelBg);
			blackLabel.setText(AppUtils.styleColonText(resources.getString(StringIds.black) + "\n:#"
				+ String.valueOf(
					(int)(hsv[2] * 255.0f)
					), 0xFF000000));
			whiteLabel.setText(AppUtils.styleColonText(resources.getString(StringIds.white) + "\n:#"
				+ String.valueOf(
					(int)(hsv[2] * 255.0f)
					), 0xFFffffff));
		}
	}

	/**
	 * Text-colour counterpart of updatePanelLabels: it reads textColor and writes the fields
	 * ending in 2, with the same ranges and formulas.
	 */
	void updatePanelLabels2(boolean hsvMode, boolean refreshSeekBars) {
		int penClr;
		if(styleMode) {
			penClr = StyleRecycleViewActivity.currentInstance.textColor;
		} else {
			penClr = TextRecycleViewActivity.instance.textColor;
		}
		float hsv[] = new float[3];
		if (hsvMode) {
			Color.colorToHSV(penClr, hsv);
			if (refreshSeekBars) {
				redSeekBar2.setMax(360);
				redSeekBar2.setProgress((int)hsv[0]);
				greenSeekBar2.setMax(100);
				greenSeekBar2.setProgress((int)(hsv[1] * 100f));
				blueSeekBar2.setMax(100);
				blueSeekBar2.setProgress((int)(hsv[2] * 100f));
				bwSeekBar2.setProgress((int)(hsv[2] * 255f));
			}
			int prefTheme = (MainActivity.themeFlags & 0xff00);
			int textColor;
			int bgColor;
			if(prefTheme == 0x100) {
				textColor = 0xFF3f3f3f;
				bgColor = 0xFFe5e5e5;
			} else {
				textColor = 0xFFffffff;
				bgColor = 0xFF333333;
			}
			redLabel2.setTextColor(textColor);
			greenLabel2.setTextColor(textColor);
			blueLabel2.setTextColor(textColor);
			redLabel2.setText(AppUtils.styleColonText(resources.getString(StringIds.hsv1) + "\n:#"
				+ String.valueOf(
					(int)hsv[0]
					), textColor));
			greenLabel2.setText(AppUtils.styleColonText(resources.getString(StringIds.hsv2) + "\n:#"
				+ String.valueOf(
					(int)(hsv[1] * 100.0f)
					), textColor));
			blueLabel2.setText(AppUtils.styleColonText(resources.getString(StringIds.hsv3) + "\n:#"
				+ String.valueOf(
					(int)(hsv[2] * 100.0f)
					), textColor));
			redLabel2.setBackgroundColor(bgColor);
			greenLabel2.setBackgroundColor(bgColor);
			blueLabel2.setBackgroundColor(bgColor);
			blackLabel2.setText(AppUtils.styleColonText(resources.getString(StringIds.black) + "\n:#"
				+ String.valueOf(
					(int)(hsv[2] * 255.0f)
					), 0xFF000000));
			whiteLabel2.setText(AppUtils.styleColonText(resources.getString(StringIds.white) + "\n:#"
				+ String.valueOf(
					(int)(hsv[2] * 255.0f)
					), 0xFFffffff));
		} else {
			Color.colorToHSV(penClr, hsv);
			// As in updatePanelLabels, the limits are set first so progress is not clamped to the
			// HSV maximum of 100.
			if (refreshSeekBars) {
				redSeekBar2.setMax(maxValue);
				greenSeekBar2.setMax(maxValue);
				blueSeekBar2.setMax(maxValue);
				redSeekBar2.setProgress(Color.red(penClr));
				greenSeekBar2.setProgress(Color.green(penClr));
				blueSeekBar2.setProgress(Color.blue(penClr));
				bwSeekBar2.setProgress((int)(hsv[2] * 255f));
			}
			int prefTheme = (MainActivity.themeFlags & 0xff00);
			int redLabelColor, greenLabelColor, blueLabelColor;
			int redLabelBg, greenLabelBg, blueLabelBg;
			if(prefTheme == 0x100) {
				redLabelColor = 0xFFa00000;
				greenLabelColor = 0xFF00a000;
				blueLabelColor = 0xFF0000a0;
				redLabelBg = 0xFFffe5e5;
				greenLabelBg = 0xFFe5ffe5;
				blueLabelBg = 0xFFe5e5ff;
			} else {
				redLabelColor = 0xFFff6060;
				greenLabelColor = 0xFF60ff60;
				blueLabelColor = 0xFF6060ff;
				redLabelBg = 0xFF330000;
				greenLabelBg = 0xFF003300;
				blueLabelBg = 0xFF000033;
			}
			redLabel2.setTextColor(redLabelColor);
			greenLabel2.setTextColor(greenLabelColor);
			blueLabel2.setTextColor(blueLabelColor);
			redLabel2.setText(AppUtils.styleColonText(resources.getString(StringIds.red) + "\n:#"
				+ String.valueOf(
					Color.red(penClr)
					), redLabelColor));
			greenLabel2.setText(AppUtils.styleColonText(resources.getString(StringIds.green) + "\n:#"
				+ String.valueOf(
					Color.green(penClr)
					), greenLabelColor));
			blueLabel2.setText(AppUtils.styleColonText(resources.getString(StringIds.blue) + "\n:#"
				+ String.valueOf(
					Color.blue(penClr)
					)
				, blueLabelColor));
			redLabel2.setBackgroundColor(redLabelBg);
			greenLabel2.setBackgroundColor(greenLabelBg);
			blueLabel2.setBackgroundColor(blueLabelBg);
			blackLabel2.setText(AppUtils.styleColonText(resources.getString(StringIds.black) + "\n:#"
				+ String.valueOf(
					(int)(hsv[2] * 255.0f)
					), 0xFF000000));
			whiteLabel2.setText(AppUtils.styleColonText(resources.getString(StringIds.white) + "\n:#"
				+ String.valueOf(
					(int)(hsv[2] * 255.0f)
					), 0xFFffffff));
		}
	}

	/**
	 * Showing the image grid hides all four slider rows. Hiding it re-enables bwCheck, and
	 * hsvCheck too unless grey mode is ticked, then shows the grey row or the colour rows
	 * according to bit 8 of recentFileFlags.
	 */
	final void setImageGridVisible(boolean showImageGrid) {
		if (showImageGrid) {
			redRow.setVisibility(View.GONE);
			greenRow.setVisibility(View.GONE);
			blueRow.setVisibility(View.GONE);
			bwRow.setVisibility(View.GONE);
			backgroundGrid.setVisibility(View.VISIBLE);
			BrowserUtils.setTextColorByTheme(bwCheck);
			BrowserUtils.setTextColorByTheme(hsvCheck);
		} else {
			backgroundGrid.setVisibility(View.GONE);
			styleCheckBox(bwCheck);
			if (!bwCheck.isChecked()) {
				styleCheckBox(hsvCheck);
			}
			if ((MainActivity.recentFileFlags & 8) != 0) {
				setBwPanelVisible(true);
			} else {
				setBwPanelVisible(false);
			}
		}
	}

	/**
	 * Stops the ad controller's refresh if one exists.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adHandle != null) adHandle.stopRefresh();
	}

	/**
	 * Static settings are saved on every pause, and on back press before the activity finishes.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MainActivity.saveSettings(this);
	}

	@Override
	public void onBackPressed() {
		MainActivity.saveSettings(this);
		super.onBackPressed();
	}

	/**
	 * Registers with ActivityTracker, matches orientation to the owning reader, applies
	 * brightMode2 and, in fullscreen mode 2, hides navigation again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ActivityTracker.onActivityOpened(this);
		BrowserUtils.applyOrientation(this, styleMode ? StyleRecycleViewActivity.currentInstance : TextRecycleViewActivity.instance);
		AppUtils.applyWindowBrightness(getWindow(), (MainActivity.brightMode2));
		if(MainActivity.fullscreenMode == 2) {
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(
				0x1000 /*View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY*/
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	/**
	 * Pairs with the onActivityOpened call in onResume.
	 */
	@Override
	public void onStop() {
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}

	/**
	 * Landscape uses the _y animation pair and portrait the plain pair; flipper must be non-null.
	 */
	private void showNextPage() {
		Animation flipIn;
		Animation flipOut;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			flipIn = AnimationUtils.loadAnimation(this, AnimIds.flipin_y);
			flipOut = AnimationUtils.loadAnimation(this, AnimIds.flipout_y);
		} else {
			flipIn = AnimationUtils.loadAnimation(this, AnimIds.flipin);
			flipOut = AnimationUtils.loadAnimation(this, AnimIds.flipout);
		}
		flipper.setInAnimation(flipIn);
		flipper.setOutAnimation(flipOut);
		flipper.showNext();
	}

	/**
	 * Reverse animations for going back a page, chosen by orientation the same way.
	 */
	private void showPreviousPage() {
		Animation flipIn;
		Animation flipOut;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			flipIn = AnimationUtils.loadAnimation(this, AnimIds.flipin_reverse_y);
			flipOut = AnimationUtils.loadAnimation(this, AnimIds.flipout_reverse_y);
		} else {
			flipIn = AnimationUtils.loadAnimation(this, AnimIds.flipin_reverse);
			flipOut = AnimationUtils.loadAnimation(this, AnimIds.flipout_reverse);
		}
		flipper.setInAnimation(flipIn);
		flipper.setOutAnimation(flipOut);
		flipper.showPrevious();
	}

	/**
	 * Restyles each tile currently laid out in the grid and marks only selectedIndex as selected,
	 * so -1 clears them all. The palettes match BackgroundImageAdapter.getView.
	 */
	void highlightGridItem(int selectedIndex) {
		int count = backgroundGrid.getChildCount();
		Resources res = getResources();
		for(int i = 0; i < count; i++) {
			LinearLayout wrapper = (LinearLayout)backgroundGrid.getChildAt(i);
			TextView label = (TextView)wrapper.getChildAt(1);
			View image = wrapper.getChildAt(0);
			int prefTheme = (MainActivity.themeFlags & 0xff00);
			if(prefTheme == 0x100) {
				if(i == selectedIndex) {
					image.setBackgroundResource(DrawableIds.gpu_bg_sel_black);
					label.setTextColor(res.getColor(android.R.color.black));
					label.setTypeface(null, Typeface.BOLD);
				} else {
					image.setBackgroundResource(DrawableIds.gpu_bg_sel_grey);
					label.setTextColor(res.getColor(ColorResources.mydarkgrey4));
					label.setTypeface(null, Typeface.NORMAL);
				}
			} else {
				if(i == selectedIndex) {
					image.setBackgroundResource(DrawableIds.gpu_bg_sel);
					label.setTextColor(res.getColor(ColorResources.myyellow));
					label.setTypeface(null, Typeface.BOLD);
				} else {
					image.setBackgroundResource(DrawableIds.gpu_bg_sel_grey);
					label.setTextColor(res.getColor(android.R.color.white));
					label.setTypeface(null, Typeface.NORMAL);
				}
			}
		}
	}

	/**
	 * Enables the box and resets its text to the theme's myBaseText2 colour.
	 */
	void styleCheckBox(CheckBox cb) {
		cb.setEnabled(true);
		cb.setTextColor(AppUtils.resolveThemeAttribute(cb.getContext(), AttrIds.myBaseText2));
	}

	/**
	 * Replaces any running ad controller with a new one for adContainer, only in ad mode 1, the
	 * mode in which onCreate assigned the container.
	 */
	public void startAd() {
		if(adHandle != null) adHandle.stopRefresh();
		if (MainActivity.adMode == 1) {
			adHandle = AdBannerController.getInstance(this, adContainer,
					true);
			adHandle.flushPending();
		}
	}

	/**
	 * Ads run only while the window has focus; losing focus stops the controller and drops it, so
	 * the next focus gain creates a new one.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus2) {
		if(hasFocus2) {
			startAd();
		} else {
			if(adHandle != null) {
				adHandle.stopRefresh();
				adHandle = null;
			}
		}
	}
}
