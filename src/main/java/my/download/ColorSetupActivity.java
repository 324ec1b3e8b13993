/*
 * Activity for choosing the reader's background and text colors: preset swatches, RGB or HSV
 * sliders, a gray-only slider, or one of three image (paper) backgrounds. Every control writes
 * straight into TextViewActivity.instance.textView, then calls updateBgSliders or
 * updateTextSliders, which read the color back from the view to redraw bars and labels. Modes live
 * in static MainActivity fields: recentFileFlags values 4 (text HSV), 8 (gray background) and 16
 * (gray text), fontIndex bits 0x10 to 0x40 (selected image) and the low nibble of colorIndex
 * (flipper page). onCreate restores checkboxes from these before attaching listeners, and settings
 * are saved on pause and on back.
 */
package my.download;

import static my.download.TextViewActivity.instance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
public class ColorSetupActivity extends Activity
{
	/**
	 * Upper bound of an RGB channel slider. HSV mode replaces it with 360 for hue and 100 for
	 * saturation and value.
	 */
	final int maxValue = 255;
	private SeekBar redSeekBar;
	private SeekBar greenSeekBar;
	private SeekBar blueSeekBar;
	private SeekBar bwSeekBar;
	private TextView redValue;
	private TextView greenValue;
	private TextView blueValue;
	private SeekBar redSeekBar2;
	private SeekBar greenSeekBar2;
	private SeekBar blueSeekBar2;
	private SeekBar bwSeekBar2;
	private TextView redValue2;
	private TextView greenValue2;
	private TextView blueValue2;
	private Resources r;
	private ViewFlipper vf;
	private CheckBox hsvCk;
	private CheckBox hsvCk2;
	private CheckBox bwCk;
	private CheckBox bwCk2;
	/**
	 * Package-visible because ColorPresetConfirmDialog unchecks it through the adapter.
	 */
	CheckBox paperCk;
	private TextView blackL;
	private TextView blackL2;
	private TextView whiteL;
	private TextView whiteL2;
	private View redll;
	private View greenll;
	private View bluell;
	private View bwll;
	private View redll2;
	private View greenll2;
	private View bluell2;
	private View bwll2;
	ViewGroup adbox;
	/**
	 * Current banner controller. It is dropped when focus is lost and recreated by startAd.
	 */
	AdBannerController adv;
	private GridView gv;
	/**
	 * Kept so immersive flags can be reapplied from onResume and from the visibility listener.
	 */
	private View decorView;

	/**
	 * The four tables below are parallel. Index j gives the drawable, its label, its bit in
	 * MainActivity.fontIndex and the color applied with it, so they must keep the same length and
	 * order.
	 */
	private static final int[] imagebg;
	static {
		imagebg = new int[]{
				DrawableIds.imagebg1,
				DrawableIds.imagebg2,
				DrawableIds.imagebg3,
		};
	}

	private static final int[] imagebglabel;
	static {
		imagebglabel = new int[]{
				StringIds.imagebg1,
				StringIds.imagebg2,
				StringIds.imagebg3,
		};
	}

	private static final int[] imagebgflag;
	static {
		// 1 << 4, 1 << 5 and 1 << 6 are 0x10, 0x20 and 0x40, the same bits tested directly in
		// onCreate, the paper listener and the swatch and dialog classes.
		imagebgflag = new int[]{
				1 << 4,
				1 << 5,
				1 << 6,
		};
	}

	private static final String[] imagecolor;
	static {
		// Background color applied with each image. applyImage prepends "hsv" when the background
		// is in HSV mode, giving hsv#ff1e1e1e for the second entry.
		imagecolor = new String[] {
				"#fff0f0f0",
				"#ff1e1e1e",
				"#fffbfaf9",
		};
	}

	/**
	 * Gray mode shows only the single gray slider row; otherwise the three channel rows are shown
	 * and the gray row is hidden.
	 */
	private void setBwRowsVisible(boolean checked){
		if (checked) {
			redll.setVisibility(View.GONE);
			greenll.setVisibility(View.GONE);
			bluell.setVisibility(View.GONE);
			bwll.setVisibility(View.VISIBLE);
		} else {
			redll.setVisibility(View.VISIBLE);
			greenll.setVisibility(View.VISIBLE);
			bluell.setVisibility(View.VISIBLE);
			bwll.setVisibility(View.GONE);
		}
	}

	/**
	 * Same switch for the text page's rows.
	 */
	private void setBwRows2Visible(boolean checked){
		if (checked) {
			redll2.setVisibility(View.GONE);
			greenll2.setVisibility(View.GONE);
			bluell2.setVisibility(View.GONE);
			bwll2.setVisibility(View.VISIBLE);
		} else {
			redll2.setVisibility(View.VISIBLE);
			greenll2.setVisibility(View.VISIBLE);
			bluell2.setVisibility(View.VISIBLE);
			bwll2.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns the background gray at a level in 0..255, keeping the current text color, and moves
	 * the sliders to match. Setting value 8 in recentFileFlags records gray mode, so onCreate and
	 * setPaperMode can restore it.
	 */
	private void applyGrayBackground(int grayValue) {
		int col = instance.textView.getColor();
		if (hsvCk.isChecked()) {
			instance.textView.setHsvColor(col, grayValue, grayValue, grayValue, true);
			updateBgSliders(true, true);
		} else {
			// The RGB branch builds an #ff-prefixed string with the same toHexByte value for all
			// three channels.
			String s = "#ff"+AppUtils.toHexByte(grayValue);
			s += AppUtils.toHexByte(grayValue);
			s += AppUtils.toHexByte(grayValue);
			instance.textView.applyColorString(col, s, true);
			updateBgSliders(false, true);
		}
		BrowserUtils.setTextColorByTheme(hsvCk);
		BrowserUtils.setTextColorByTheme(paperCk);
		setBwRowsVisible(true);
		MainActivity.recentFileFlags |= 8;
	}

	/**
	 * Text counterpart of applyGrayBackground, recording gray text as value 16 in recentFileFlags.
	 */
	private void applyGrayText(int grayValue){
		if (hsvCk2.isChecked()) {
			instance.textView.setColorValues(grayValue, grayValue, grayValue, true);
			updateTextSliders(true, true);
		} else {
			instance.textView.setRgbColor(grayValue, grayValue, grayValue);
			updateTextSliders(false, true);
		}
		BrowserUtils.setTextColorByTheme(hsvCk2);
		setBwRows2Visible(true);
		MainActivity.recentFileFlags |= 16;
	}

	/**
	 * Set in onCreate before the preset adapter is built, because both the layout choice and the
	 * adapter constructor read it. It holds AppUtils.getScreenDiagonalInch, or
	 * MainActivity.screenWidth when there is no display.
	 */
	int screenDpW;

	/**
	 * Marks grid item idx as selected and every other item as not; -1 clears all. It relies on
	 * each grid child being the LinearLayout built in ImageBackgroundAdapter.getView, with the
	 * image at child 0 and the label at child 1. Only children currently attached to the grid are
	 * touched.
	 */
	void highlightSelectedImage(int idx) {
		int childCount = gv.getChildCount();
		Resources res = getResources();

		for (int i = 0; i < childCount; i++) {
			LinearLayout itemLayout = (LinearLayout) gv.getChildAt(i);
			TextView imageText = (TextView) itemLayout.getChildAt(1);
			View imageView = itemLayout.getChildAt(0);

			// A second byte of themeFlags equal to 1 selects the black-and-grey look; any other
			// value uses yellow for the selected item.
			if ((MainActivity.themeFlags & 0xff00) == 256)
			{
				if (i == idx) {
					imageView.setBackgroundResource(DrawableIds.gpu_bg_sel_black);
					imageText.setTextColor(res.getColor(android.R.color.black));
					imageText.setTypeface(null, Typeface.BOLD);
				} else {
					imageView.setBackgroundResource(DrawableIds.gpu_bg_sel_grey);
					imageText.setTextColor(res.getColor(ColorResources.mydarkgrey4));
					imageText.setTypeface(null, Typeface.NORMAL);
				}
			}
			else
			{
				if (i == idx) {
					imageView.setBackgroundResource(DrawableIds.gpu_bg_sel);
					imageText.setTextColor(res.getColor(ColorResources.myyellow));
					imageText.setTypeface(null, Typeface.BOLD);
				} else {
					imageView.setBackgroundResource(DrawableIds.gpu_bg_sel_grey);
					imageText.setTextColor(res.getColor(android.R.color.white));
					imageText.setTypeface(null, Typeface.NORMAL);
				}
			}
		}
	}

	/**
	 * Re-enables a checkbox and recolors its text from the theme attribute myBaseText2.
	 */
	void refreshCheckBox(CheckBox themeCheck) {
		themeCheck.setEnabled(true);
		themeCheck.setTextColor(AppUtils.resolveThemeAttribute(themeCheck.getContext(),
				AttrIds.myBaseText2));
	}

	/**
	 * Supplies the 12 preset swatches. themeBg and themeCol are parallel, giving the fill and text
	 * color for position t, and getCount follows themeBg.
	 */
	class ColorPresetAdapter extends BaseAdapter
	{
		// outer activity, used by the swatch views and their dialogs
		final ColorSetupActivity activity = ColorSetupActivity.this;
		/**
		 * -1 leaves the swatch width to RoundButtonView; a measured width is used only on small
		 * landscape screens.
		 */
		int imageWidth = -1;
		private int[] themeBg;
		private int[] themeCol;

		public ColorPresetAdapter()
		{
			themeBg = new int[] {
				 0xff000000,
				 0xffffffff,
				 0xffffffff,
				 0xff000000,
				 0xff000032,
				 0xffd9d9db,
				 0xffebf3f6,
				 0xff323232,
				 0xff003200,
				 0xffa4c6cf,
				 0xfffeeaf3,
				 0xff320032,
			};
			themeCol = new int[] {
				 0xffffffff,
				 0xff000000,
				 0xff444444,
				 0xffcccccc,
				 0xffdddddd,
				 0xff444444,
				 0xff444444,
				 0xffdddddd,
				 0xffdddddd,
				 0xff444444,
				 0xff444444,
				 0xffdddddd,
			};
			// Only when screenDpW is below 7 and the screen is landscape, this decodes just the
			// bounds of imagebg1, loading no pixels, so the swatches take that image's width.
			if (screenDpW < 7)
			{
				Resources res = getResources();
				int orientation = res.getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeResource(getResources(), DrawableIds.imagebg1, options);
					imageWidth = options.outWidth;
				}
			}
		}

		@Override
		public int getCount()
		{
			return themeBg.length;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int t, View convertView, ViewGroup parent)
		{
			RoundButtonView res;
			if (convertView == null){
				// Whether layout params are applied depends on whether the flipper layout was
				// found.
				res = new ColorPresetSwatchView(this,
						ColorSetupActivity.this, vf!=null, true, imageWidth, -1);
			} else {
				res = (RoundButtonView)convertView;
			}
			// Recycled views are recolored for their new position, so both colors are set on every
			// call.
			res.setColors(themeBg[t], themeCol[t]);
			return res;
		}

		/**
		 * Applies a preset: the fill color's channels become the background and textColor is kept
		 * as the text color, either through setHsvColor or as an #ff RGB string. compact true
		 * skips resyncing the slider positions.
		 */
		final void applyColor(int fillColor, int textColor, boolean compact) {
			final int r;
			final int g;
			final int b;
			// Without the reader view, no color is changed.
			if (instance != null)
			{
				r = Color.red(fillColor);
				g = Color.green(fillColor);
				b = Color.blue(fillColor);
				if (hsvCk.isChecked())
				{
					instance.textView.setHsvColor(textColor, r, g, b, true);
				}
				else
				{
					String s = "#ff";
					s += AppUtils.toHexByte(r);
					s += AppUtils.toHexByte(g);
					s += AppUtils.toHexByte(b);
					instance.textView.applyColorString(textColor, s, true);
				}
				// A non-gray preset ends gray background mode. For example, 0xff000032 has r = g =
				// 0 but b = 0x32, so bwCk is unchecked, the channel rows return, value 8 is
				// cleared and a toast explains why. Unchecking bwCk also runs its own listener.
				if ((MainActivity.recentFileFlags & 8) != 0 && (r != g || g != b || r != b)){
					bwCk.setChecked(false);
					setBwRowsVisible(false);
					MainActivity.recentFileFlags &= ~8;
					Toast.makeText(ColorSetupActivity.this,
							StringIds.bgiscolor, Toast.LENGTH_SHORT).show();
				}
			}
			// Moves the bars of both pages to the new colors unless compact is set.
			if (!compact)
			{
				updateBgSliders(hsvCk.isChecked(),true);
				updateTextSliders(hsvCk2.isChecked(),true);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		ActivityTracker.onActivityOpened(this);
		BrowserUtils.applyOrientation(this, instance);
		Window window = getWindow();
		AppUtils.applyWindowBrightness(window, MainActivity.lastTab);
		// With fullscreenMode 2, navigation is hidden again on every resume.
		if (MainActivity.fullscreenMode == 2)
		{
			decorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	boolean skipNextPaperToggle;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Everything below dereferences instance.textView.colorSpec, so without it the screen
		// closes at once.
		if (instance == null || instance.textView == null || instance.textView.colorSpec == null)
		{
			finish();
			return;
		}

		// A non-null state means the activity is being recreated, so the statics are reinitialized
		// and settings reloaded before anything below reads them.
		if (savedInstanceState != null) {
			MainActivity.initActivity(this);
			SharedPreferences pref2 = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
			MainActivity.loadSettings(pref2);
		}
		
		AppUtils.applyTheme(this, true);
		decorView = getWindow().getDecorView();
		// FLAG_FULLSCREEN hides the status bar for any mode above 0. Mode 2 also hides navigation
		// and hides it again whenever it reappears.
		if (MainActivity.fullscreenMode > 0)
		{
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			if (MainActivity.fullscreenMode == 2)
			{
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						int MASK = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
						if ((visibility & MASK) == 0)
						{
							// navigation bar became visible: hide it again
							decorView.setSystemUiVisibility(
									View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
											| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
						}
					}
				});
			}
		}

		Display display = getWindowManager().getDefaultDisplay();
		screenDpW = display != null ? AppUtils.getScreenDiagonalInch(display)
				: MainActivity.screenWidth;

		// screenDpW picks the layout: 10 or more uses the sw720dp layout and above 7 the sw600dp
		// one, so 8 gives sw600dp and 7 gives the default.
		if (screenDpW >= 10)
			setContentView(LayoutIds.colorsheme_sw720dp);
		else if (screenDpW > 7)
			setContentView(LayoutIds.colorsheme_sw600dp);
		else
			setContentView(LayoutIds.colorsheme);
		r = getResources();
		// HSV mode for the background is carried as an "hsv#" prefix on colorSpec; for the text
		// it is bit 4 of settingsFlags.
		final boolean hsv = instance.textView.colorSpec.startsWith("hsv#");
		final boolean hsv2 = (MainActivity.recentFileFlags & 4) != 0;
		GridView gv0 = (GridView) findViewById(ViewIds.gridview);
		// Built only after screenDpW is set, since the adapter constructor reads it.
		gv0.setAdapter(new ColorPresetAdapter());
		redSeekBar = (SeekBar) findViewById(ViewIds.redsk);
		if (hsv) {
			// In HSV mode, hue runs 0..360 and saturation and value 0..100; otherwise each channel
			// runs 0..255. updateBgSliders sets these ranges again when it syncs.
			redSeekBar.setMax(360);
		} else {
			redSeekBar.setMax(maxValue);
		}
		redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags act; progress set by updateBgSliders would otherwise feed back
				// into the color.
				if (!fromUser) return;
				if (instance == null)
					return;
				// The current text color is passed along so only the background changes.
				int clr = instance.textView.getColor();
				if (hsvCk.isChecked()) {
					instance.textView.setHsvColor(clr, progress,
							greenSeekBar.getProgress(), blueSeekBar.getProgress(), false);
					// false refreshes the labels without moving the bars, so the bar being dragged
					// is not reset under the finger.
					updateBgSliders(true, false);
				} else {
					String s = "#ff";
					s += AppUtils.toHexByte(progress);
					s += AppUtils.toHexByte(greenSeekBar.getProgress());
					s += AppUtils.toHexByte(blueSeekBar.getProgress());
					instance.textView.applyColorString(clr, s, true);
					updateBgSliders(false, false);
				}
			}
		});
		greenSeekBar = (SeekBar) findViewById(ViewIds.greensk);
		if (hsv) {
			greenSeekBar.setMax(100);
		} else {
			greenSeekBar.setMax(maxValue);
		}
		greenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (!fromUser) return;
				if (instance == null)
					return;
				int clr = instance.textView.getColor();
				if (hsvCk.isChecked()) {
					instance.textView.setHsvColor(clr,
							redSeekBar.getProgress(), progress, blueSeekBar.getProgress(), false);
					updateBgSliders(true, false);
				} else {
					String s = "#ff";
					s += AppUtils.toHexByte(redSeekBar.getProgress());
					s += AppUtils.toHexByte(progress);
					s += AppUtils.toHexByte(blueSeekBar.getProgress());
					instance.textView.applyColorString(clr, s, true);
					updateBgSliders(false, false);
				}
			}
		});
		blueSeekBar = (SeekBar) findViewById(ViewIds.bluesk);
		if (hsv) {
			blueSeekBar.setMax(100);
		} else {
			blueSeekBar.setMax(maxValue);
		}
		blueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (!fromUser) return;
				if (instance == null)
					return;
				int clr = instance.textView.getColor();
				if (hsvCk.isChecked())
				{
					instance.textView.setHsvColor(clr,
							redSeekBar.getProgress(), greenSeekBar.getProgress(), progress, false);
					updateBgSliders(true, false);
				}
				else
				{
					String s = "#ff";
					s += AppUtils.toHexByte(redSeekBar.getProgress());
					s += AppUtils.toHexByte(greenSeekBar.getProgress());
					s += AppUtils.toHexByte(progress);
					instance.textView.applyColorString(clr, s, true);
					updateBgSliders(false, false);
				}
			}
		});
		// Gray background slider: one progress value fills all three channels, and it is always
		// written as RGB, even with hsvCk checked.
		bwSeekBar = (SeekBar) findViewById(ViewIds.bwsk);
		bwSeekBar.setMax(255);
		bwSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (!fromUser) return;
				if (instance == null)
					return;
				int clr = instance.textView.getColor();
				String s = "#ff";
				s += AppUtils.toHexByte(progress);
				s += AppUtils.toHexByte(progress);
				s += AppUtils.toHexByte(progress);
				instance.textView.applyColorString(clr, s, true);
				updateBgSliders(false, false);
			}
		});
		// The text sliders mirror the background ones but go through setColorValues or setRgbColor
		// and leave the background untouched.
		redSeekBar2 = (SeekBar) findViewById(ViewIds.redsk2);
		if (hsv2) {
			redSeekBar2.setMax(360);
		} else {
			redSeekBar2.setMax(255);
		}
		redSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (!fromUser) return;
				if (instance == null)
					return;
				if (hsvCk2.isChecked())
				{
					instance.textView.setColorValues(progress,
							greenSeekBar2.getProgress(), blueSeekBar2.getProgress(), false);
					updateTextSliders(true, false);
				}
				else
				{
					instance.textView.
							setRgbColor(progress,
									greenSeekBar2.getProgress(),
									blueSeekBar2.getProgress());
					updateTextSliders(false, false);
				}
			}
		});

		greenSeekBar2 = (SeekBar) findViewById(ViewIds.greensk2);
		if (hsv2) {
			greenSeekBar2.setMax(100);
		} else {
			greenSeekBar2.setMax(255);
		}
		greenSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (!fromUser) return;
				if (instance == null)
					return;
				if (hsvCk2.isChecked())
				{
					instance.textView.setColorValues(
							redSeekBar2.getProgress(), progress,
							blueSeekBar2.getProgress(), false);
					updateTextSliders(true, false);
				}
				else
				{
					instance.textView.
							setRgbColor(redSeekBar2.getProgress(), progress,
									blueSeekBar2.getProgress());
					updateTextSliders(false, false);
				}
			}
		});
		blueSeekBar2 = (SeekBar) findViewById(ViewIds.bluesk2);
		if (hsv2) {
			blueSeekBar2.setMax(100);
		} else {
			blueSeekBar2.setMax(255);
		}
		blueSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (!fromUser) return;
				if (instance == null)
					return;
				if (hsvCk2.isChecked())
				{
					instance.textView.setColorValues(
							redSeekBar2.getProgress(), greenSeekBar2.getProgress(), progress, false);
					updateTextSliders(true, false);
				}
				else
				{
					instance.textView.setRgbColor(
							redSeekBar2.getProgress(),
							greenSeekBar2.getProgress(), progress);
					updateTextSliders(false, false);
				}
			}
		});
		bwSeekBar2 = (SeekBar) findViewById(ViewIds.bwsk2);
		bwSeekBar2.setMax(255);
		bwSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (!fromUser) return;
				if (instance == null)
					return;
				// Gray text uses the same level for all channels; the labels refresh in RGB form.
				instance.textView.setRgbColor(progress, progress, progress);
				updateTextSliders(false, false);
			}
		});
		redll = findViewById(ViewIds.redll);
		redll2 = findViewById(ViewIds.redll2);
		greenll = findViewById(ViewIds.greenll);
		greenll2 = findViewById(ViewIds.greenll2);
		bluell = findViewById(ViewIds.bluell);
		bluell2 = findViewById(ViewIds.bluell2);
		bwll = findViewById(ViewIds.bwll);
		bwll2 = findViewById(ViewIds.bwll2);
		redValue = (TextView) findViewById(ViewIds.redn);
		greenValue = (TextView) findViewById(ViewIds.greenn);
		blueValue = (TextView) findViewById(ViewIds.bluen);
		hsvCk = (CheckBox) findViewById(ViewIds.hsvck);
		paperCk = (CheckBox) findViewById(ViewIds.paperck);
		redValue2 = (TextView) findViewById(ViewIds.redn2);
		greenValue2 = (TextView) findViewById(ViewIds.greenn2);
		blueValue2 = (TextView) findViewById(ViewIds.bluen2);
		hsvCk2 = (CheckBox) findViewById(ViewIds.hsvck2);
		bwCk = (CheckBox) findViewById(ViewIds.bwck);
		bwCk2 = (CheckBox) findViewById(ViewIds.bwck2);
		blackL = (TextView) findViewById(ViewIds.blackLabel);
		blackL2 = (TextView) findViewById(ViewIds.blackLabel2);
		whiteL = (TextView) findViewById(ViewIds.whiteLabel);
		whiteL2 = (TextView) findViewById(ViewIds.whiteLabel2);

		gv = (GridView) findViewById(ViewIds.imagebg);
        ImageBackgroundAdapter imageBackgroundAdapter = new ImageBackgroundAdapter(this);
		gv.setAdapter(imageBackgroundAdapter);

		// The initial state is set before the listener is attached, so restoring it does not
		// rewrite colorSpec.
		hsvCk.setChecked(hsv);
		hsvCk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updateBgSliders(isChecked, true);
				if (instance != null) {
					{
						// HSV mode lives in colorSpec itself: checking turns #ff112233 into
						// hsv#ff112233, and unchecking strips the three letters with substring(3).
						String cmt = instance.textView.colorSpec;
						if (isChecked) {
							if (cmt != null && !cmt.startsWith("hsv#"))
							{
								instance.textView.colorSpec = "hsv" + cmt;
							}
						} else {
							if (cmt != null && cmt.startsWith("hsv#"))
							{
								instance.textView.colorSpec = cmt.substring(3);
							}
						}
					}
				}
			}
		});
		// Same order for the text page, whose mode is value 4 of recentFileFlags.
		hsvCk2.setChecked(hsv2);
		hsvCk2.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updateTextSliders(isChecked, true);
				MainActivity.recentFileFlags = isChecked ? MainActivity.recentFileFlags | 4 : MainActivity.recentFileFlags & (~4);
			}
		});

		// Restores the background page mode: an image bit means paper mode, otherwise value 8
		// means gray mode. This runs before paperCk gets its listener, so no dialog opens.
		if ((MainActivity.fontIndex & 0x10) != 0 ||
				(MainActivity.fontIndex & 0x20) != 0 ||
				(MainActivity.fontIndex & 0x40) != 0)
		{
			paperCk.setChecked(true);
			setPaperMode(true);
		}
		else
		{
			if ((MainActivity.recentFileFlags & 8) != 0)
			{
				bwCk.setChecked(true);
				BrowserUtils.setTextColorByTheme(hsvCk);
				BrowserUtils.setTextColorByTheme(paperCk);
				setBwRowsVisible(true);
			}
			else
			{
				setBwRowsVisible(false);
			}
		}

		paperCk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Unchecking acts only when there is no flipper or while page 1 is shown (low
				// nibble of colorIndex equal to 1).
				if (isChecked)
				{
					setPaperMode(true);
				}
				else if (vf == null || (MainActivity.colorIndex & 0xf) == 1)
				{
					if ((MainActivity.fontIndex & 0x10) != 0 ||
							(MainActivity.fontIndex & 0x20) != 0 ||
							(MainActivity.fontIndex & 0x40) != 0)
					{
						// Set by ColorPresetConfirmDialog, which handles the uncheck itself; the
						// flag is consumed once and reset here.
						if (skipNextPaperToggle)
						{
							skipNextPaperToggle = false;
							return;
						}
						new MessageDialog(ColorSetupActivity.this,
								getString(StringIds.imagebg),
								getString(StringIds.imagebg_desc),
								getString(StringIds.ook),
								getString(StringIds.cnl))
						{
							@Override
							public void onPositive()
							{
								setPaperMode(false);
								MainActivity.fontIndex &= ~0x10;
								MainActivity.fontIndex &= ~0x20;
								MainActivity.fontIndex &= ~0x40;
								highlightSelectedImage(-1);
								// The cached bitmap is dropped and the color reapplied, so the
								// view stops drawing the image.
								instance.textView.clearCachedBitmap();
								instance.textView.reapplyColor();
							}

							@Override
							public void onNegative()
							{
								try {
									Thread.sleep(100);
								} catch (Exception e) {
								}
								// Declining puts the box back, which reruns this listener with
								// true and calls setPaperMode(true).
								paperCk.setChecked(true);
							}
						}.showDialog();
					} else {
						// With no image selected, leave paper mode and show the rows for the
						// current gray state.
						gv.setVisibility(View.GONE);
						refreshCheckBox(bwCk);
						if (!bwCk.isChecked())
						{
							refreshCheckBox(hsvCk);
							setBwRowsVisible(false);
						}
						else
						{
							setBwRowsVisible(true);
						}
					}
				}
			}
		});
		// Gray text state is restored before bwCk2's listener is attached.
		if ((MainActivity.recentFileFlags & 16) != 0){
			bwCk2.setChecked(true);
			BrowserUtils.setTextColorByTheme(hsvCk2);
			setBwRows2Visible(true);
		} else {
			setBwRows2Visible(false);
		}

		bwCk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					// The background becomes gray at its largest channel, e.g. 0xff336699 gives
					// 0x99 = 153 for all three. The toast is shown unless all three channels are
					// already equal.
					int c = instance.textView.getBGColor();
					int r1 = Color.red(c);
					int g1 = Color.green(c);
					int b1 = Color.blue(c);
					int max = Math.max(r1, g1);
					max = Math.max(max, b1);
					if (r1 != g1 || g1 != b1) {
						Toast.makeText(ColorSetupActivity.this,
								StringIds.bgisbw, Toast.LENGTH_SHORT).show();
					}
					applyGrayBackground(max);
				}
				else
				{
					// Leaving gray mode re-enables the other checkboxes, shows the channel rows,
					// resyncs them and clears value 8.
					refreshCheckBox(hsvCk);
					refreshCheckBox(paperCk);
					setBwRowsVisible(false);
					updateBgSliders(hsvCk.isChecked(), true);
					MainActivity.recentFileFlags &= ~8;
				}
			}
		});
		bwCk2.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The rows switch first, so on check the setBwRows2Visible(true) inside
				// applyGrayText only repeats it.
				setBwRows2Visible(isChecked);
				if (isChecked)
				{
					// Text goes gray at its largest channel, as with the background, and a toast
					// warns when the channels differ.
					int c = instance.textView.getColor();
					int r1 = Color.red(c);
					int g1 = Color.green(c);
					int b1 = Color.blue(c);
					int max = Math.max(r1, g1);
					max = Math.max(max, b1);
					if (r1 != g1 || g1 != b1) {
						Toast.makeText(ColorSetupActivity.this,
								StringIds.textisbw, Toast.LENGTH_SHORT).show();
					}
					applyGrayText(max);
				}
				else
				{
					refreshCheckBox(hsvCk2);
					setBwRows2Visible(false);
					updateTextSliders(hsvCk2.isChecked(), true);
					MainActivity.recentFileFlags &= ~16;
				}
			}
		});

		// Only some layouts contain a ViewFlipper; otherwise vf stays null, and showNextPage and
		// showPreviousPage need it.
		View viewFlipper = findViewById(ViewIds.flipper);
		if (viewFlipper instanceof ViewFlipper)
		{
			vf = (ViewFlipper)viewFlipper;
			// Reopens on the page last recorded by prev, adv, prev2 or adv2, which is 0, 1 or 2.
			int idx = MainActivity.colorIndex & 0xf;
			vf.setDisplayedChild(idx);
			boolean multiwindow = isInMultiWindowMode();
			// In portrait multi-window, the flipper height is set to 150dp.
			if (multiwindow && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
			{
				ViewGroup.LayoutParams layoutP = viewFlipper.getLayoutParams();
				layoutP.height = AppUtils.dpToPx(this, 150.0F);
				viewFlipper.setLayoutParams(layoutP);
			}
		}

		// Sliders are synced to the current colors only after all views and modes are set up.
		updateBgSliders(hsv,true);
		updateTextSliders(hsv2,true);

		View moveBtn = findViewById(ViewIds.move);
		if (moveBtn != null)
			moveBtn.setBackgroundResource(AppUtils.getMainButtonRes());
		View moveBtn2 = findViewById(ViewIds.move2);
		if (moveBtn2 != null)
			moveBtn2.setBackgroundResource(AppUtils.getMainButtonAltRes());
		View moveBtn3 = findViewById(ViewIds.move3);
		if (moveBtn3 != null)
			moveBtn3.setBackgroundResource(AppUtils.getMainButtonRes());
		View moveBtn4 = findViewById(ViewIds.move4);
		if (moveBtn4 != null)
			moveBtn4.setBackgroundResource(AppUtils.getMainButtonAltRes());
		// The ad box is only shown here; the banner itself starts in startAd when the window gains
		// focus.
		if (MainActivity.adMode == 1)
		{
			adbox = (ViewGroup)findViewById(ViewIds.adbox);
			adbox.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * true hides every background slider row, shows the image grid and passes bwCk and hsvCk to
	 * setTextColorByTheme. false hides the grid, re-enables bwCk (and hsvCk unless gray is
	 * checked) and shows the rows that match value 8 of recentFileFlags.
	 */
	final void setPaperMode(boolean pp){
		if (pp)
		{
			// paper mode
			redll.setVisibility(View.GONE);
			greenll.setVisibility(View.GONE);
			bluell.setVisibility(View.GONE);
			bwll.setVisibility(View.GONE);
			gv.setVisibility(View.VISIBLE);
			BrowserUtils.setTextColorByTheme(bwCk);
			BrowserUtils.setTextColorByTheme(hsvCk);
		}
		else
		{
		    gv.setVisibility(View.GONE);
			refreshCheckBox(bwCk);
			if (!bwCk.isChecked())
				refreshCheckBox(hsvCk);
			if ((MainActivity.recentFileFlags & 8) != 0){
				setBwRowsVisible(true);
			}
			else
			{
				setBwRowsVisible(false);
			}
		}
	}

	/**
	 * Grid of the three image backgrounds, driven by the parallel static tables; p and r are the
	 * activity and its resources.
	 */
	class ImageBackgroundAdapter extends BaseAdapter
	{
		// outer activity, used by the item click listeners and their dialogs
		final ColorSetupActivity activity = ColorSetupActivity.this;
		private ColorSetupActivity p;
		private Resources r;

		public ImageBackgroundAdapter(ColorSetupActivity c)
		{
			p = c;
			r = p.getResources();
		}

		@Override
		public int getCount()
		{
			return imagebg.length;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int t, View convertView, ViewGroup parent)
		{
			// A new layout is built on every call, ignoring convertView, with the image at child 0
			// and the label at child 1 as highlightSelectedImage expects. The bitmap is decoded in
			// full each time and sets the row height.
			LinearLayout layout = new LinearLayout(p);

			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			ImageView iv = new ImageView(p);
			Bitmap bmp = BitmapFactory.decodeResource(p.getResources(), imagebg[t]);


		   iv.setImageBitmap(bmp);

		   iv.setScaleType(ImageView.ScaleType.FIT_XY);
		   iv.setLayoutParams(new LinearLayout.LayoutParams(
				   ViewGroup.LayoutParams.WRAP_CONTENT,bmp.getHeight()));
			layout.addView(iv);

			iv.setOnClickListener(new ImageItemClickListener(ImageBackgroundAdapter.this,t));
			TextView tv = new TextView(p);
			tv.setGravity(Gravity.CENTER);
			tv.setTypeface(null, Typeface.NORMAL);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			tv.setTextColor(Color.WHITE);
			tv.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(tv);
			tv.setText(imagebglabel[t]);


			// Same selection colors as highlightSelectedImage, with selection read from the item's
			// bit in fontIndex.
			if ((MainActivity.themeFlags & 0xff00) == 256) {
				if ((ColorSetupActivity.imagebgflag[t] & MainActivity.fontIndex) != 0) {
					iv.setBackgroundResource(DrawableIds.gpu_bg_sel_black);
					tv.setTextColor(r.getColor(android.R.color.black));
					tv.setTypeface(null, Typeface.BOLD);
				} else {
					iv.setBackgroundResource(DrawableIds.gpu_bg_sel_grey);
					tv.setTextColor(r.getColor(ColorResources.mydarkgrey4));
					tv.setTypeface(null, Typeface.NORMAL);
				}
			} else {
				if ((ColorSetupActivity.imagebgflag[t] & MainActivity.fontIndex) != 0) {
					iv.setBackgroundResource(DrawableIds.gpu_bg_sel);
					tv.setTextColor(r.getColor(ColorResources.myyellow));
					tv.setTypeface(null, Typeface.BOLD);
				} else {
					iv.setBackgroundResource(DrawableIds.gpu_bg_sel_grey);
					tv.setTextColor(r.getColor(android.R.color.white));
					tv.setTypeface(null, Typeface.NORMAL);
				}
			}
			return layout;
		}

		/**
		 * Clears all three image bits before setting the one for j, so at most one image is
		 * marked. For j = 1 it sets 0x20 and applies #ff1e1e1e (hsv#ff1e1e1e in HSV mode), turns
		 * on the vintage theme and highlights item 1; bit 24 of statusBarFlags is also set.
		 */
		final void applyImage(int j) {
			MainActivity.fontIndex &= ~0x10;
			MainActivity.fontIndex &= ~0x20;
			MainActivity.fontIndex &= ~0x40;


			// HSV mode is read from colorSpec before the new string replaces it, so the prefix
			// carries over.
			boolean hsv = instance.textView.colorSpec.startsWith("hsv#");
			String cm = hsv ? "hsv" : "";
			MainActivity.fontIndex |= imagebgflag[j];
			MainActivity.statusBarFlags |= (1 << 24);
			instance.textView.applyColorString(instance.textView.getColor(),
					cm + imagecolor[j], false);
			instance.textView.applyVintageTheme(true);
			highlightSelectedImage(j);
		}
	}

	/**
	 * Records page 0 in the low nibble of colorIndex for the next onCreate.
	 */
	public void prev(View v)
    {
    	showPreviousPage();
    	MainActivity.colorIndex  &= (~0xf);
    }

    /**
     * Moves the background sliders to the current color in the mode stored in colorSpec before
     * showing the next page, then records page 1.
     */
    public void adv(View v)
    {
   		final boolean hsv = instance.textView.colorSpec.startsWith("hsv#");
    	if (hsv)
    		updateBgSliders(true,true);
    	else
    		updateBgSliders(false,true);
    	showNextPage();
    	MainActivity.colorIndex  &= (~0xf);
    	MainActivity.colorIndex  |= 1;

    }

   /**
    * Records page 1.
    */
   public void prev2(View v)
    {
    	showPreviousPage();
    	MainActivity.colorIndex  &= (~0xf);
    	MainActivity.colorIndex  |= 1;
    }

    /**
     * Text sliders follow value 4 of recentFileFlags; page 2 is recorded.
     */
    public void adv2(View v)
    {
    	if ((MainActivity.recentFileFlags & 4) != 0)
    		updateTextSliders(true,true);
    	else
    		updateTextSliders(false,true);
    	showNextPage();
    	MainActivity.colorIndex  &= (~0xf);
    	MainActivity.colorIndex  |= 2;
    }

	/**
	 * Stops any running banner before taking a new one, so only one refreshes.
	 */
	public void startAd()
	{
		if (adv != null)
			adv.stopRefresh();
	   	if (MainActivity.adMode == 1)
	   	{
			adv = AdBannerController.getInstance(this, adbox, true);
	   		adv.flushPending();
	   	}
	}

	/**
	 * The banner runs only while the window has focus; on loss it is stopped and released.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus) startAd();
		else
		{
			if (adv != null)
			{
				adv.stopRefresh();
				adv = null;
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (adv != null)
		{
			adv.stopRefresh();
		}
	}

	/**
	 * Requires vf. Landscape uses the _y animation variants.
	 */
	private void showNextPage()
	{
		Resources res = getResources();
		int orientation = res.getConfiguration().orientation;
		Animation in;
		Animation out;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			in = AnimationUtils.loadAnimation(this, AnimIds.flipin_y);
			out = AnimationUtils.loadAnimation(this, AnimIds.flipout_y);
		} else {
			in = AnimationUtils.loadAnimation(this, AnimIds.flipin);
			out = AnimationUtils.loadAnimation(this, AnimIds.flipout);
		}

		vf.setInAnimation(in);
		vf.setOutAnimation(out);
		vf.showNext();
	}

	private void showPreviousPage()
	{
		Resources res = getResources();
		int orientation = res.getConfiguration().orientation;
		Animation in;
		Animation out;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			in = AnimationUtils.loadAnimation(this, AnimIds.flipin_reverse_y);
			out = AnimationUtils.loadAnimation(this, AnimIds.flipout_reverse_y);
		} else {
			in = AnimationUtils.loadAnimation(this, AnimIds.flipin_reverse);
			out = AnimationUtils.loadAnimation(this, AnimIds.flipout_reverse);
		}

		vf.setInAnimation(in);
		vf.setOutAnimation(out);
		vf.showPrevious();
	}

    /**
     * Redraws the background page from textView.getBGColor(). boolean1 selects HSV display, and
     * boolean2 also resets slider ranges and positions; it is false while the user drags. For
     * example, 0xff336699 in HSV gives hue 210, saturation 66 and value 60, and 153 for the gray
     * slider and the black/white labels.
     */
    void updateBgSliders(boolean boolean1, boolean boolean2)
   {
   	int c = instance.textView.getBGColor();
   	int white = 0xffffffff;
   	int black = 0xff000000;
   	int rtextc, gtextc, btextc, rbg, gbg, bbg, textc, bgc;

   	float[] hsv = new float[3];

   	if (boolean1)
   	{
           Color.colorToHSV(c, hsv);
            if (boolean2)
            {
               redSeekBar.setMax(360);
            	redSeekBar.setProgress((int) hsv[0]);
               greenSeekBar.setMax(100);
            	greenSeekBar.setProgress(
            			(int) (hsv[1] * 100));
               blueSeekBar.setMax(100);
            	blueSeekBar.setProgress(
            			(int) (hsv[2] * 100));
            	// In both branches, the gray slider and the black/white labels use value times
            	// 255, truncated.
            	bwSeekBar.setProgress((int) (hsv[2] * 255));
            }

        	if ((MainActivity.themeFlags & 0xff00) == 256) {
				textc = 0xff3f3f3f;
				bgc = 0xffe5e5e5;
        	} else {
				textc = white;
				bgc = 0xff333333;
        	}
        	redValue.setTextColor(textc);
        	greenValue.setTextColor(textc);
        	blueValue.setTextColor(textc);
        	// Labels show hue in whole degrees and saturation and value as truncated percentages,
        	// each after "\n:#".
        	String s = r.getString(StringIds.hsv1) + "\n:#" + String.valueOf((int) (hsv[0]));
        	redValue.setText(AppUtils.styleColonText(s, textc));
        	s = r.getString(StringIds.hsv2) + "\n:#" + String.valueOf((int) (hsv[1] * 100));
			greenValue.setText(AppUtils.styleColonText(s, textc));
        	s = r.getString(StringIds.hsv3) + "\n:#" + String.valueOf((int) (hsv[2] * 100));
			blueValue.setText(AppUtils.styleColonText(s, textc));
        	redValue.setBackgroundColor(bgc);
        	greenValue.setBackgroundColor(bgc);
        	blueValue.setBackgroundColor(bgc);

           blackL.setText(AppUtils.styleColonText(
        			r.getString(StringIds.black)+"\n:#"+String.valueOf((int) (hsv[2] * 255)), black));
      	whiteL.setText(AppUtils.styleColonText(
      			r.getString(StringIds.white)+"\n:#"+String.valueOf((int) (hsv[2] * 255)), white));
   	}
   	else
   	{
           // HSV is still computed here, only for the gray slider and labels.
           Color.colorToHSV(c, hsv);
           if (boolean2)
           {
           	redSeekBar.setMax(255);
           	greenSeekBar.setMax(255);
           	blueSeekBar.setMax(255);
           	redSeekBar.setProgress(Color.red(c));
           	greenSeekBar.setProgress(Color.green(c));
           	blueSeekBar.setProgress(Color.blue(c));
           	bwSeekBar.setProgress((int) (hsv[2] * 255));
           }

           // Per-channel label and background colors follow the same themeFlags test as the HSV
           // branch.
           if ((MainActivity.themeFlags & 0xff00) == 256) {
				rtextc = 0xffa00000;
				gtextc = 0xff00a000;
				btextc = 0xff0000a0;
				rbg = 0xffffe5e5;
				gbg = 0xffe5ffe5;
				bbg = 0xffe5e5ff;
           } else {
				rtextc = 0xffff6060;
				gtextc = 0xff60ff60;
				btextc = 0xff6060ff;
				rbg = 0xff330000;
				gbg = 0xff003300;
				bbg = 0xff000033;
           }
           redValue.setTextColor(rtextc);
           greenValue.setTextColor(gtextc);
           blueValue.setTextColor(btextc);
			String s = r.getString(StringIds.red)+"\n:#"; s+= String.valueOf((Color.red(c)));
           redValue.setText(AppUtils.styleColonText(s,rtextc));
           s = r.getString(StringIds.green)+"\n:#"; s+= String.valueOf((Color.green(c)));
           greenValue.setText(AppUtils.styleColonText(s,gtextc));
           s = r.getString(StringIds.blue)+"\n:#"; s+= String.valueOf((Color.blue(c)));
           blueValue.setText(AppUtils.styleColonText(s,btextc));
           redValue.setBackgroundColor(rbg);
           greenValue.setBackgroundColor(gbg);
           blueValue.setBackgroundColor(bbg);

         	blackL.setText(AppUtils.styleColonText(
        			r.getString(StringIds.black)+"\n:#"+String.valueOf((int) (hsv[2] * 255)), black));
      		whiteL.setText(AppUtils.styleColonText(
      			r.getString(StringIds.white)+"\n:#"+String.valueOf((int) (hsv[2] * 255)), white));
        }
   }

	/**
	 * Same as updateBgSliders for the text page, reading textView.getColor() and writing the
	 * second set of controls.
	 */
	void updateTextSliders(boolean boolean1, boolean boolean2)
   {
   	int c = instance.textView.getColor();
   	int white = 0xffffffff;
   	int black = 0xff000000;
   	int rtextc, gtextc, btextc, rbg, gbg, bbg, textc, bgc;

   	float[] hsv = new float[3];

   	if (boolean1)
   	{
           Color.colorToHSV(c, hsv);
            if (boolean2)
            {
               redSeekBar2.setMax(360);
            	redSeekBar2.setProgress((int) hsv[0]);
               greenSeekBar2.setMax(100);
            	greenSeekBar2.setProgress(
            			(int) (hsv[1] * 100));
               blueSeekBar2.setMax(100);
            	blueSeekBar2.setProgress(
            			(int) (hsv[2] * 100));
            	bwSeekBar2.setProgress((int) (hsv[2] * 255));
            }

        	if ((MainActivity.themeFlags & 0xff00) == 256) {
				textc = 0xff3f3f3f;
				bgc = 0xffe5e5e5;
        	} else {
				textc = white;
				bgc = 0xff333333;
        	}
        	redValue2.setTextColor(textc);
        	greenValue2.setTextColor(textc);
        	blueValue2.setTextColor(textc);
        	String s = r.getString(StringIds.hsv1) + "\n:#" + String.valueOf((int) (hsv[0]));
        	redValue2.setText(AppUtils.styleColonText(s, textc));
        	s = r.getString(StringIds.hsv2) + "\n:#" + String.valueOf((int) (hsv[1] * 100));
			greenValue2.setText(AppUtils.styleColonText(s, textc));
        	s = r.getString(StringIds.hsv3) + "\n:#" + String.valueOf((int) (hsv[2] * 100));
			blueValue2.setText(AppUtils.styleColonText(s, textc));
        	redValue2.setBackgroundColor(bgc);
        	greenValue2.setBackgroundColor(bgc);
        	blueValue2.setBackgroundColor(bgc);

       		blackL2.setText(AppUtils.styleColonText(
        			r.getString(StringIds.black)+"\n:#"+String.valueOf((int) (hsv[2] * 255)), black));
      	whiteL2.setText(AppUtils.styleColonText(
      			r.getString(StringIds.white)+"\n:#"+String.valueOf((int) (hsv[2] * 255)), white));
   	}
   	else
   	{
           Color.colorToHSV(c, hsv);
           if (boolean2)
           {
           	redSeekBar2.setMax(255);
           	greenSeekBar2.setMax(255);
           	blueSeekBar2.setMax(255);
           	redSeekBar2.setProgress(Color.red(c));
           	greenSeekBar2.setProgress(Color.green(c));
           	blueSeekBar2.setProgress(Color.blue(c));
           	bwSeekBar2.setProgress((int) (hsv[2] * 255));
           }

           if ((MainActivity.themeFlags & 0xff00) == 256) {
				rtextc = 0xffa00000;
				gtextc = 0xff00a000;
				btextc = 0xff0000a0;
				rbg = 0xffffe5e5;
				gbg = 0xffe5ffe5;
				bbg = 0xffe5e5ff;
           } else {
				rtextc = 0xffff6060;
				gtextc = 0xff60ff60;
				btextc = 0xff6060ff;
				rbg = 0xff330000;
				gbg = 0xff003300;
				bbg = 0xff000033;
           }
           redValue2.setTextColor(rtextc);
           greenValue2.setTextColor(gtextc);
           blueValue2.setTextColor(btextc);
			String s = r.getString(StringIds.red)+"\n:#"; s+= String.valueOf((Color.red(c)));
           redValue2.setText(AppUtils.styleColonText(s,rtextc));
           s = r.getString(StringIds.green)+"\n:#"; s+= String.valueOf((Color.green(c)));
           greenValue2.setText(AppUtils.styleColonText(s,gtextc));
           s = r.getString(StringIds.blue)+"\n:#"; s+= String.valueOf((Color.blue(c)));
           blueValue2.setText(AppUtils.styleColonText(s,btextc));
           redValue2.setBackgroundColor(rbg);
           greenValue2.setBackgroundColor(gbg);
           blueValue2.setBackgroundColor(bbg);

           	blackL2.setText(AppUtils.styleColonText(
        			r.getString(StringIds.black)+"\n:#"+String.valueOf((int) (hsv[2] * 255)), black));
      		whiteL2.setText(AppUtils.styleColonText(
      			r.getString(StringIds.white)+"\n:#"+String.valueOf((int) (hsv[2] * 255)), white));
       }
   }

    public  void cls(View v)
    {
    	finish();
    }

    public void goHelp(View v)
	{
		BrowserUtils.openUrl(this, "https://blog.example/colorsetup-help");
	}

	@Override
	public void onBackPressed()
	{
		// Settings are saved before leaving; onPause saves them as well.
		MainActivity.saveSettings(this);
		super.onBackPressed();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MainActivity.saveSettings(this);
	}
}
