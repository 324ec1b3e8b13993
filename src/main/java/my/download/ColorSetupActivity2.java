/*
 * Shows a screen with two grids, one for image filters and one for background colors, and writes
 * each choice into static settings on MainActivity before pushing it to the viewer activity named
 * by the "class" extra. Filter state is packed into MainActivity.invertMode: the low byte holds
 * the first filter type, the next byte a second filter used in multi-filter mode, and the top byte
 * the flipper page. Types 5 and 6 need the GPU pipeline and are refused, with a message, for
 * recycle views, animated images, missing GPU support, or below API 26 when bit 0x10000000 of
 * recentFileFlags is set. Each filter click saves settings, then applyFilter updates the viewer
 * and updateSelection repaints the grid highlights.
 */
package my.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import gpufilter.FilterConfig;
import gpufilter.FilterPipeline;
import gpufilter.GammaFilter;
import gpufilter.SharpenFilter;
import my.dorvitra.BrowserUtils;

@SuppressLint("NewApi")
public class ColorSetupActivity2 extends Activity {
	/**
	 * Looked up and made visible in onCreate only when MainActivity.adMode is 1, the same
	 * condition under which startAd uses it.
	 */
	ViewGroup adBox;
	AdBannerController adManager;
	boolean fromRecycleView;
	/**
	 * Set only when the target is the single-image viewer, from its viewer's isAnimated(); it
	 * stays false for the recycle views.
	 */
	boolean isAnimatedGif;
	/**
	 * Cached once in onCreate from FilterPipeline.isSupported so the adapter and the entry check
	 * test the same value.
	 */
	private boolean gpuSupported;

	private final static int invalidFilterIcon = R.drawable.gpu_invalid;

	/**
	 * Indexed by filter type, parallel to filterNames; index 0 is the no-filter entry and indexes
	 * 5 and 6 are the GPU types that needsGpu recognises.
	 */
	private final static int [] filterIcons = {
		R.drawable.gpu, R.drawable.gpu_invert, R.drawable.gpu_grey,
		R.drawable.gpu_contrast, R.drawable.gpu_darken,
		R.drawable.gpu_gama, R.drawable.gpu_sharpen, R.drawable.gpu_sepia
	};
	static final int [] filterNames = {
		R.string.gpu_none, R.string.invert, R.string.gpu_grey,
		R.string.gpu_contrast, R.string.gpu_darken,
		R.string.gpu_gama, R.string.gpu_sketch, R.string.gpu_sepia
	};
	/**
	 * Opaque ARGB background colors offered by ColorAdapter; the tapped entry is copied into
	 * MainActivity.backgroundColor.
	 */
	static final int [] colors = {0xff000000, 0xff323232, 0xff808080, 0xffd9d9db, 0xffffffff, 0xffccffff, 0xffffccff, 0xfffff2d1};

	private GridView filterGrid;
	private GridView colorGrid;
	private ViewFlipper flipper;
	/**
	 * The "class" intent extra; it selects which viewer's static instance every later refresh call
	 * goes to, with the single-image viewer as the fallback for any other value.
	 */
	private String targetClass;
	private CheckBox multiCheck;

	private View decorView;

	@Override
	public void onResume() {
		super.onResume();

		// Orientation follows the viewer this screen was opened from, so the settings sheet does
		// not rotate away from it.
		ActivityTracker.onActivityOpened(this);
		
		BrowserUtils.applyOrientation(this,
				"ImageRecycleViewActivity".equals(targetClass) ? ImageRecycleViewActivity.instance
				: "ImageRecycleViewHorizontal".equals(targetClass) ? ImageRecycleViewHorizontal.instance : ImageViewActivity.instance);
		AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);

		// Immersive mode is reapplied on each resume because leaving the activity can restore the
		// navigation bar.
		if(MainActivity.fullscreenMode == 2) decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Settings are saved on pause so choices survive even if the activity is killed
		// afterwards.
		MainActivity.saveSettings(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		targetClass = getIntent().getStringExtra("class");
		// Every later path dereferences the target viewer's static instance without null checks,
		// so the screen closes at once when that viewer is gone.
		if ("ImageRecycleViewActivity".equals(targetClass)) {
			if (ImageRecycleViewActivity.instance == null) {
				finish();
				return;
			}
		} else if ("ImageRecycleViewHorizontal".equals(targetClass)) {
			if (ImageRecycleViewHorizontal.instance == null) {
				finish();
				return;
			}
		} else {
			if (ImageViewActivity.instance == null || ImageViewActivity.instance.viewer == null) {
				finish();
				return;
			}
		}

		// When restored from saved state, the static settings are reinitialised and reloaded from
		// preferences before the theme reads them.
		if(savedInstanceState != null) {
			MainActivity.initActivity(this);
			MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		}
		AppUtils.applyTheme(this, true);

		decorView = getWindow().getDecorView();
		if(MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// In mode 2 the listener hides the navigation bar again whenever the system shows it,
			// keeping the window immersive.
			if(MainActivity.fullscreenMode == 2) decorView.setOnSystemUiVisibilityChangeListener
				(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});
		}

		setContentView(R.layout.colorsheme2);

		boolean fromRecycle = ("ImageRecycleViewActivity".equals(targetClass) || "ImageRecycleViewHorizontal".equals(targetClass));
		fromRecycleView = fromRecycle;
		// The null check guards the instance, but viewer is assumed non-null here because onCreate
		// already returned for a null viewer.
		if (!fromRecycle && ImageViewActivity.instance != null) {
			isAnimatedGif = ImageViewActivity.instance.viewer.isAnimated();
		}

		//필터
		int filter = MainActivity.invertMode & 0xff;

		gpuSupported = FilterPipeline.isSupported(this);

		int filter2 = MainActivity.invertMode >> 8 & 0xff;

		// A saved GPU filter (5 or 6) that cannot run now is dropped on entry. Only the byte of
		// the slot holding it is cleared, so the page and the other slot survive. The reason
		// chosen follows the same priority as the click messages in FilterAdapter.
		if((Build.VERSION.SDK_INT < 26 && (MainActivity.recentFileFlags & 0x10000000) != 0 || fromRecycleView || isAnimatedGif || !gpuSupported) &&
				(needsGpu(filter) || needsGpu(filter2))) {
			String reason;
			if(fromRecycleView) {
				reason = getString(R.string.ani);
			} else if(isAnimatedGif) {
				reason = getString(R.string.gifani);
			} else if(!gpuSupported) {
				reason = getString(R.string.hardware);
			} else {
				reason = getString(R.string.softacc);
			}
			new MessageDialog(this, getString(R.string.guide), getString(R.string.filter_reset).replace("{0}", reason), false, false).showDialog();
			// Masking clears just one byte: for example 0x01000502 becomes 0x01000002 when the
			// second slot holds type 5.
			if(needsGpu(filter)) MainActivity.invertMode &= 0xffffff00;
			if(needsGpu(filter2)) MainActivity.invertMode &= 0xffff00ff;
			MainActivity.saveSettings(this);
			// Removes any GPU filter already on the viewer so the display matches the cleared
			// settings.
			if(ImageViewActivity.instance != null) ImageViewActivity.instance.viewer.setFilter(null, true);
		}

		filterGrid = (GridView)findViewById(R.id.gridview);
		filterGrid.setAdapter(new FilterAdapter(this));

		colorGrid = (GridView)findViewById(R.id.gridview2);
		colorGrid.setAdapter(new ColorAdapter(this));

		View f = findViewById(R.id.flipper);
		if(f instanceof ViewFlipper) {
			flipper = (ViewFlipper)f;
			// The top byte of invertMode selects the page: filter() stores 0 and border() stores
			// 1, so the sheet reopens on the last page shown.
			flipper.setDisplayedChild(MainActivity.invertMode >> 24 & 0xff);
		}

		View filterBtn = findViewById(R.id.filter);
		if(filterBtn != null) filterBtn.setBackgroundResource(AppUtils.getMainButtonRes());
		View borderBtn = findViewById(R.id.bordercolor);
		if(borderBtn != null) borderBtn.setBackgroundResource(AppUtils.getMainButtonAltRes());
		
		multiCheck = (CheckBox)findViewById(R.id.multi);
		// Bit 0x400000 of viewerOptions is the multi-filter flag that setMulti toggles and the
		// click handler in FilterAdapter reads.
		multiCheck.setChecked((MainActivity.viewerOptions & 0x400000) != 0);

		if(MainActivity.adMode == 1) {
			adBox = (ViewGroup)findViewById(R.id.adbox);
			adBox.setVisibility(View.VISIBLE);
		}

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops ad refresh so the controller does not keep working after the activity is gone.
		if(adManager != null) adManager.stopRefresh();
	}

	// 멀티필터 클릭
	public void setMulti(View v) {
		// Runs after the checkbox has toggled, so isChecked is the new state.
		if(multiCheck.isChecked()) {
			MainActivity.viewerOptions |= 0x400000;
			new MessageDialog(this, getString(R.string.multifilter), getString(R.string.multifilter_desc), getString(R.string.ook), getString(R.string.info)) {
				@Override
				public void onNegative() {
					// The help page opens only if the dialog reports it was dismissed through the
					// info button path.
					if(dismissed) BrowserUtils.openUrl(ColorSetupActivity2.this, "https://help.example/221055722744");
				}
			}.showDialog();
		} else {
			MainActivity.viewerOptions &= ~0x400000;
			int state = MainActivity.invertMode;
			// Turning multi-filter off drops the second slot and reapplies the first alone; for
			// example 0x00000502 becomes 0x00000002 and applyFilter(2, 0) runs.
			if((state & 0xff00) != 0) {
				MainActivity.invertMode = state & 0xffff00ff;
				applyFilter(state & 0xff, 0);
			}
		}
		MainActivity.saveSettings(this);
	}

	/**
	 * Builds one tile per filter type, an icon over a label, and turns taps into updates of the
	 * two filter slots in invertMode.
	 */
	class FilterAdapter extends BaseAdapter {
		private ColorSetupActivity2 activity;

		public FilterAdapter(ColorSetupActivity2 ac) {
			activity = ac;
		}

		@Override
		public int getCount() {
			return filterIcons.length;
		}

		@Override
		public Object getItem(int position) { 
			return null; 
		} 

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, final View convertView, ViewGroup parent) { 
			// A fresh tile is built on every call and convertView is not reused; updateSelection
			// relies on this shape, with the icon as child 0 and the label as child 1.
			LinearLayout box = new LinearLayout(activity);
			box.setOrientation(LinearLayout.VERTICAL);
			box.setGravity(Gravity.CENTER);

			ImageView imageView = new ImageView(activity);
			Bitmap icon;
			// The same GPU-unavailable test as in onCreate: when it holds, tiles 5 and 6 get the
			// invalid icon and no selection highlight.
			if((Build.VERSION.SDK_INT < 26 && (MainActivity.recentFileFlags & 0x10000000) != 0 || fromRecycleView || isAnimatedGif || !gpuSupported) &&
					(position == 5 || position == 6)) {
				icon = BitmapFactory.decodeResource(activity.getResources(), invalidFilterIcon);
			} else {
				icon = BitmapFactory.decodeResource(activity.getResources(), filterIcons[position]);
			}
			imageView.setImageBitmap(icon);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// The image height is fixed to the decoded bitmap height so tiles keep the icon's
			// size.
			imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, icon.getHeight()));
			box.addView(imageView);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// GPU tiles check the blocking reasons in priority order (recycle view,
					// animated GIF, old API with the flag bit, no GPU) and return before
					// invertMode changes.
					if (position == 5 || position == 6) {
						MessageDialog dialog;
						if(fromRecycleView) {
							dialog = new MessageDialog
							(ColorSetupActivity2.this, getString(R.string.gpu_filter),
							"ImageRecycleViewHorizontal".equals(targetClass) ? 
							getString(R.string.filterlimit5).replace("{0}", getString(filterNames[position])) : 
							getString(R.string.filterlimit2).replace("{0}", getString(filterNames[position]))
							, false, false);
							dialog.showDialog();
							return;
						} else if (isAnimatedGif) {
							dialog = new MessageDialog
							(ColorSetupActivity2.this, getString(R.string.gpu_filter),
							getString(R.string.animatedgif_error).replace("{0}", getString(filterNames[position])), false, false);
							dialog.showDialog();
							return;
						} else if(Build.VERSION.SDK_INT < 26 && (MainActivity.recentFileFlags & 0x10000000) != 0) {
							dialog = new MessageDialog
							(ColorSetupActivity2.this, getString(R.string.gpu_filter),
							getString(R.string.filterlimit).replace("{0}", getString(filterNames[position])), false, false);
							dialog.showDialog();
							return;
						} else if(!gpuSupported) {
							dialog = new MessageDialog
							(ColorSetupActivity2.this, getString(R.string.gpu_filter),
							getString(R.string.filterlimit4).replace("{0}", getString(filterNames[position])), false, false);
							dialog.showDialog();
							return;
						}
					}

					int filter;
					int filter2 = 0;
					int state = MainActivity.invertMode;
					// Multi-filter keeps at most one GPU type alongside one plain type: tapping 0
					// clears both slots; tapping a selected type removes it; a GPU type goes to
					// slot 2 and a plain type to slot 1, displacing what was there.
					if((MainActivity.viewerOptions & 0x400000) != 0) {
						if(position == 0) {
							filter = 0;
							MainActivity.invertMode = state & 0xffff0000;
						} else {
							filter2 = state >> 8 & 0xff;
							filter = state & 0xff;
							// With both slots full, tapping a new GPU type replaces slot 2 and a
							// new plain type replaces slot 1; for example 0x00000602 plus a tap on
							// 5 gives 0x00000502.
							if(filter > 0 && filter2 > 0) {
								if(filter2 == position) {
									MainActivity.invertMode = state & 0xffff00ff;
									filter2 = 0;
								} else if(filter == position) {
									// Removing slot 1 promotes slot 2 into it, so the kept filter
									// always sits in the low byte.
									MainActivity.invertMode = state & 0xffff0000 | filter2;
									filter = filter2;
									filter2 = 0;
								} else if (needsGpu(position)) {
									filter = position;
									MainActivity.invertMode = state & 0xffff00ff | filter << 8;
									filter2 = filter;
									filter = MainActivity.invertMode & 0xff;
								} else {
									filter = position;
									MainActivity.invertMode = state & 0xffffff00 | filter;
								}
							} else if(filter == 0) {
								MainActivity.invertMode = state & 0xffffff00 | position;
								filter = position;
								filter2 = 0;
							} else if(filter == position) {
								MainActivity.invertMode = state & 0xffffff00;
								filter = 0;
							} else if(needsGpu(position) & !needsGpu(filter)) {
								filter2 = position;
								MainActivity.invertMode = state & 0xffff00ff | filter2 << 8;
							} else if(!needsGpu(position) & needsGpu(filter)) {
								// GPU filter in slot 1 plus a plain tap: the GPU type moves to
								// slot 2 and the plain one takes slot 1, for example 0x00000005
								// plus 3 gives 0x00000503.
								filter2 = filter;
								filter = position;
								MainActivity.invertMode = state & 0xffff0000 | filter2 << 8 | filter;
							} else {
								MainActivity.invertMode = state & 0xffffff00 | position;
								filter = position;
								filter2 = 0;
							}
						}
						MainActivity.saveSettings(ColorSetupActivity2.this);
						applyFilter(filter, filter2);
					} else {
						// Single mode only rewrites the low byte; the second slot byte is left as
						// stored.
						MainActivity.invertMode = state & 0xffffff00 | position;
						MainActivity.saveSettings(ColorSetupActivity2.this);
						applyFilter(position, 0);
					}
				}
			});
			
			TextView text = new TextView(activity);
			text.setGravity(Gravity.CENTER);
			text.setTypeface(null, Typeface.NORMAL);
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			text.setTextColor(0xffffffff);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			text.setLayoutParams(params);
			box.addView(text);

			// Disabled GPU tiles get a theme-dependent label color but are never shown as
			// selected.
			if((Build.VERSION.SDK_INT < 26 && (MainActivity.recentFileFlags & 0x10000000) != 0 || fromRecycleView || isAnimatedGif || !gpuSupported) &&
					(position == 5 || position == 6)) {
				text.setText(getString(filterNames[position]));
				if((MainActivity.themeFlags & 0xff00) == 0x0100) text.setTextColor(0xff666666);
				else text.setTextColor(0xffffffff);
				imageView.setBackgroundColor(Color.TRANSPARENT);
			} else {
				text.setText(filterNames[position]);
				int state = MainActivity.invertMode;
				int selected = state & 0xff;
				int selected2 = state >> 8 & 0xff;
				// When byte 1 of themeFlags equals 1, the black selection drawable and dark text
				// are used instead of the gold-on-white scheme.
				if((MainActivity.themeFlags & 0xff00) == 0x0100) {
					// A tile is highlighted if it matches either slot; slot 2 counts only when
					// non-zero, so a zero there never highlights tile 0 a second time.
					if(selected == position || selected2 > 0 && selected2 == position) {
						imageView.setBackgroundResource(R.drawable.gpu_bg_sel_black);
						text.setTextColor(0xff000000);
						text.setTypeface(null, Typeface.BOLD);
					} else {
						imageView.setBackgroundColor(Color.TRANSPARENT);
						text.setTextColor(0xff666666);
					}
				} else {
					if(selected == position || selected2 > 0 && selected2 == position) {
						imageView.setBackgroundResource(R.drawable.gpu_bg_sel);
						text.setTextColor(0xffffd387);
						text.setTypeface(null, Typeface.BOLD);
					} else {
						imageView.setBackgroundColor(Color.TRANSPARENT);
						text.setTextColor(0xffffffff);
					}
				}
			}

			return box;

		}
	}

	/**
	 * Shows one round swatch per entry in colors; each tap stores the color and pushes it to the
	 * target viewer at once.
	 */
	class ColorAdapter extends BaseAdapter {
		private ColorSetupActivity2 activity;
		private int itemWidth;
		private int itemHeight;

		public ColorAdapter(ColorSetupActivity2 ac) {
			activity = ac;

			// Swatches are sized from the first filter icon so both grids match; with a 100 px
			// icon and dirCount of 7 or less, each swatch is 120 px tall.
			Bitmap icon = BitmapFactory.decodeResource(getResources(), filterIcons[0]);
			if(MainActivity.dirCount <= 7) {
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					itemWidth = icon.getWidth();
				} else {
					itemWidth = LinearLayout.LayoutParams.MATCH_PARENT;
				}
				itemHeight = (int)((float)icon.getHeight() * 1.2f);
			} else {
				itemWidth = LinearLayout.LayoutParams.MATCH_PARENT;
				itemHeight = icon.getHeight();
			}
		}

		@Override
		public int getCount() {
			return colors.length;
		}

		@Override
		public Object getItem(int position) { 
			return null; 
		} 

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) { 
			final RoundButtonView v;
			if (convertView == null) {
				// The click handler reads the position from the view's tag rather than the
				// captured position, because a recycled view is rebound to a new position.
				v = new RoundButtonView(activity, (flipper != null), false, itemWidth, itemHeight) {
					@Override
					public void onClick(View view) {
						MainActivity.backgroundColor = colors[(Integer)getTag()];
						MainActivity.saveSettings(ColorSetupActivity2.this);

						// Recycle views refresh text colors and theme, while the single viewer
						// also sets the background on its image view and on the webp view when it
						// is visible.
						if (fromRecycleView) {
							if ("ImageRecycleViewHorizontal".equals(targetClass)) {
								ImageRecycleViewHorizontal.instance.applyTextColors();
								ImageRecycleViewHorizontal.instance.applyTheme();
							} else if("ImageRecycleViewActivity".equals(targetClass)) {
								ImageRecycleViewActivity.instance.refreshColors();
								ImageRecycleViewActivity.instance.applyTheme();
							}
						} else {
							ImageViewActivity.instance.updateColors();
							ImageViewActivity.instance.viewer.invalidate();
							ImageViewActivity.instance.viewer.setBackgroundColor(MainActivity.backgroundColor);
							if(ImageViewActivity.instance.webpView.getVisibility() == View.VISIBLE) ImageViewActivity.instance.webpView.setBackgroundColor(MainActivity.backgroundColor);
						}
					}
				};
			} else {
				v = (RoundButtonView)convertView;
			}
			// The tag is reset on every bind, so a reused swatch reports its current position when
			// tapped.
			v.setTag(position);
			v.setColors(colors[position], 0xffffffff);
			return v;
		}
	}

	/**
	 * Applies the chosen slots to the target viewer, then repaints the grid; for recycle views
	 * only a refresh is triggered and the slot values are not passed on.
	 */
	private void applyFilter(int filter, int filter2) {
		if (fromRecycleView) {
			if ("ImageRecycleViewHorizontal".equals(targetClass)) {
				ImageRecycleViewHorizontal.instance.refreshPages();
			} else if ("ImageRecycleViewActivity".equals(targetClass)) {
				ImageRecycleViewActivity.instance.refreshAfterChange();
			}
		} else {
			ImageViewView imageView = ImageViewActivity.instance.viewer;
			// In multi mode only a GPU type reaches setFilter: slot 2 if it needs the GPU, else
			// slot 1 when slot 2 is empty; otherwise the filter is cleared.
			if ((MainActivity.viewerOptions & 0x400000) != 0) {
				if (needsGpu(filter2)) {
					imageView.setFilter(createFilter(filter2), true);
				} else if (filter2 == 0 && needsGpu(filter)) {
					imageView.setFilter(createFilter(filter), true);
				} else {
					imageView.setFilter(null, true);
				}
			} else {
				// In single mode createFilter returns null for any type other than 5 or 6, which
				// clears the GPU filter.
				imageView.setFilter(createFilter(filter), true);
			}
			ImageViewActivity.instance.refreshUiState();
		}
		updateSelection(filter, filter2);
	}

	/**
	 * Types 5 and 6 are the GPU-backed filters; every availability check and the slot rules in the
	 * click handler use this test.
	 */
	static boolean needsGpu(int type) {
		return type == 5 || type == 6;
	}

	/**
	 * Maps a GPU filter type to its pipeline config; null means the type has no GPU filter.
	 */
	static FilterConfig createFilter(int type) {
		switch (type) {
			case 5: return new GammaFilter();
			case 6: return new SharpenFilter(0.5f);
			default: return null;
		}
	}

	void updateSelection(int filter, int filter2) {
		// Child index i is compared directly with the filter types, and each child is assumed to
		// be a tile from FilterAdapter.getView.
		for(int i = 0; i < filterGrid.getChildCount(); i++) {
			LinearLayout parent = (LinearLayout)filterGrid.getChildAt(i);
			TextView text = (TextView)parent.getChildAt(1);
			View icon = parent.getChildAt(0);

			if((MainActivity.themeFlags & 0xff00) == 0x0100) {
				// Unlike the adapter, this pass also resets the typeface to normal so a previously
				// bold label returns to normal.
				if(i == filter || filter2 > 0 && i == filter2) {
					icon.setBackgroundResource(R.drawable.gpu_bg_sel_black);
					text.setTextColor(0xff000000);
					text.setTypeface(null, Typeface.BOLD);
				} else {
					icon.setBackgroundColor(Color.TRANSPARENT);
					text.setTextColor(0xff666666);
					text.setTypeface(null, Typeface.NORMAL);
				}
			} else {
				if(i == filter || filter2 > 0 && i == filter2) {
					icon.setBackgroundResource(R.drawable.gpu_bg_sel);
					text.setTextColor(0xffffd387);
					text.setTypeface(null, Typeface.BOLD);
				} else {
					icon.setBackgroundColor(Color.TRANSPARENT);
					text.setTextColor(0xffffffff);
					text.setTypeface(null, Typeface.NORMAL);
				}
			}
		}
	}

	// 테두리 클릭
	public void border(View v) {
		Animation in; 
		int outid;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			in = AnimationUtils.loadAnimation(this, R.anim.flipin_y);
			outid = R.anim.flipout_y;
		} else {
			in = AnimationUtils.loadAnimation(this, R.anim.flipin);
			outid = R.anim.flipout;
		}
		Animation out = AnimationUtils.loadAnimation(this, outid);

		flipper.setInAnimation(in);
		flipper.setOutAnimation(out);
		flipper.showNext();

		// Keeps the lower three bytes (the filter slots) and stores page 1 in the top byte so
		// onCreate reopens on this page.
		MainActivity.invertMode = MainActivity.invertMode & 0x00ffffff | (1 << 24);
	}
	// 필터 클릭
	public void filter(View v) {
		Animation in; 
		int outid = 0;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			in = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse_y);
			outid = R.anim.flipout_reverse_y;
		} else {
			in = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
			outid = R.anim.flipout_reverse;
		}
		Animation out = AnimationUtils.loadAnimation(this, outid);

		flipper.setInAnimation(in);
		flipper.setOutAnimation(out);
		flipper.showNext();

		// Clears the top byte to record page 0 while the filter slots stay unchanged.
		MainActivity.invertMode &= 0x00ffffff;
	}

	public void cls(View v) {
		finish();
	}

	public void goHelp(View v) {
		BrowserUtils.openUrl(this ,"https://help.example/221055722744");
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Ads run only while the window has focus; losing focus stops refresh and drops the
		// controller so the next focus gains a fresh one.
		if(hasFocus) {
			startAd();
		} else {
			if(adManager != null) {
				adManager.stopRefresh();
				adManager = null;
			}
		}
	}
	
    public void startAd() {
		// Any running controller is stopped first so two controllers never refresh at the same
		// time.
		if(adManager != null) adManager.stopRefresh();
		if(MainActivity.adMode == 1) {
			adManager = AdBannerController.getInstance(this, adBox, true);
			adManager.flushPending();
		}
    }
}
