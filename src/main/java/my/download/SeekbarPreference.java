/*
 * A settings row that replaces its standard widgets with a brightness seek bar and a check box for
 * following the system brightness. The state lives in MainActivity.lastTab rather than in the
 * preference's stored value: the low byte holds the percent, and bit 0x100 is the follow flag.
 * onCreateView builds the views, and onBindView wires them through bindSync. applyBrightness sets
 * the flag, applies the level to the window, and shows the percentage that
 * AppUtils.applyWindowBrightness returns. The helpers are static and take the activity and views
 * as arguments.
 */
package my.download;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekbarPreference extends Preference {
	Activity activity;
	TextView brightnessText;
	SeekBar brightnessSeek;
	CheckBox syncCheck;

	public SeekbarPreference(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	public SeekbarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The value is kept in MainActivity.lastTab, not in this preference's stored value.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Nothing is stored, because onSetInitialValue ignores both the restored and the default
		// value.
		return 0;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
	}

	@Override
	public CharSequence getTitle() {
		return getContext().getString(StringIds.bright);
	}

	/**
	 * When the check state changes, setChecked fires the listener from onCreateView, which copies
	 * the system level into lastTab. So the checked branch checks first and applies after, while
	 * the unchecked branch applies before unchecking.
	 */
	static void bindSync(Activity ff, CheckBox csync, SeekBar seek, TextView ftext) {
		// 0x100: follow the system brightness
		if ((MainActivity.lastTab & 0x100) != 0) {
			csync.setChecked(true);
			applyBrightness(ff, seek, ftext, true);
		} else {
			applyBrightness(ff, seek, ftext, false);
			csync.setChecked(false);
		}
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					setBrightness(ff, ftext, progress, csync.isChecked());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
	}

	static void setBrightness(Activity activity,TextView ftext, int progress,boolean useSystem) {
		// Storing the bare progress clears bit 0x100, and applyBrightness sets it again if
		// useSystem. E.g. 60 with useSystem gives 60 | 0x100 = 316.
		MainActivity.lastTab = progress;
		applyBrightness(activity,null,ftext,useSystem);
	}

	static void applyBrightness( Activity f,SeekBar seekBar,TextView ftext,boolean useSystem) {
		Window window = f.getWindow();
		// The 0xff mask keeps only the percent, e.g. 316 & 0xff = 60.
		MainActivity.lastTab = useSystem ? MainActivity.lastTab | 0x100 : MainActivity.lastTab & 0xff;
		int progress=AppUtils.applyWindowBrightness(window,MainActivity.lastTab);
		ftext.setText(f.getString(StringIds.bright) + " " + (progress) + "%");
		if(seekBar!=null){
			// The seek bar is disabled while the system level is followed.
			seekBar.setEnabled(!useSystem);
			seekBar.setProgress(progress);
		}
	}

	void refreshBrightness(Window window){
		// Acts only once onCreateView has built the views and the sync box is checked. It reads
		// the system level, scaled by 100 to the seek bar's range.
		if (window == null || syncCheck == null || brightnessSeek == null || brightnessText == null) return;
		if (!syncCheck.isChecked()) return;
		int value=(int)(AppUtils.getScreenBrightnessLevel(activity) * 100);
		brightnessSeek.setProgress(value);
		brightnessText.setText(activity.getString(StringIds.bright) + " " + (value) + "%");
	}
	@Override
	public void onBindView(View view) {
		bindSync(activity, syncCheck, brightnessSeek, brightnessText);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		activity = (Activity) getContext();
		LinearLayout	layout = (LinearLayout)super.onCreateView(parent);
		TextView custom = (TextView)layout.findViewById(android.R.id.title);
		brightnessText = custom;
		// The title view becomes the percentage label at 18 sp, since unit 2 is COMPLEX_UNIT_SP.
		// Every other child of the row is hidden.
		custom.setTextSize(2, 18);
		RelativeLayout cl = (RelativeLayout) custom.getParent();
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (custom.getParent() != layout.getChildAt(i)) {
				layout.getChildAt(i).setVisibility(View.GONE);
			}
		}
		Context ctx = this.getContext();
		LinearLayout seekLayer= new LinearLayout(ctx);
		seekLayer.setOrientation(LinearLayout.HORIZONTAL);
		int px=AppUtils.dpToPx(activity,17);
		seekLayer.setPadding(0,0,0,0);
		TextView custom2 = (TextView)layout.findViewById(android.R.id.summary);

		custom2.setText(ctx.getString(StringIds.bright_desc));
		CheckBox c=syncCheck=new CheckBox(ctx);
		c.setText(ctx.getString(StringIds.syncbright));
		// The check box copies the summary's text size, in pixels, and its colours, so it matches
		// that line.
		c.setTextSize(TypedValue.COMPLEX_UNIT_PX, custom2.getTextSize());
		c.setTextColor(custom2.getTextColors());
		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparam.gravity = Gravity.CENTER;
		seekLayer.addView(c, lparam);
		brightnessSeek = new SeekBar(ctx);
		brightnessSeek.setMax(100);
		brightnessSeek.setPadding(px,0,px,0);
		c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle starts from the current system level before applyBrightness sets or
				// clears the follow bit.
				MainActivity.lastTab = (int)(AppUtils.getScreenBrightnessLevel(activity)*100);
				applyBrightness(activity, brightnessSeek, brightnessText, isChecked);
			}
		});
		lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparam.gravity = Gravity.CENTER;
		seekLayer.addView(brightnessSeek, lparam);

		RelativeLayout.LayoutParams l2p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		l2p.addRule(RelativeLayout.BELOW,android.R.id.summary);
		// The check box and seek bar row goes under the summary, inside the layout that holds the
		// title.
		cl.addView(seekLayer, l2p);
		return layout;
	}
}
