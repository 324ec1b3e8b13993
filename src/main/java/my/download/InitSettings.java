/*
 * Settings screen for language, theme with colour, a navigation option and, on API 35 and later, a
 * hole option, all packed into MainActivity's static flag fields. Choices build up in the
 * spinners, the checkboxes and pendingPrefs. confirm writes them back only if something differs
 * from the stored flags; it then saves them, clears the banner bitmap cache and returns a
 * "changed" extra. themeFlags holds the language index in bits 16–23, the theme value in bits 8–15
 * and the colour in bits 0–7.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.Arrays;
import my.dorvitra.BrowserUtils;

public class InitSettings extends Activity {
	/**
	 * pendingPrefs holds the theme and colour being chosen, in themeFlags layout; only its low 16
	 * bits are applied.
	 */
	Spinner languageSpinner, themeSpinner; int pendingPrefs; CheckBox naviCheck, holeCheck;
	boolean themeSelectedOnce; // 화면 초기화시 변경 무시 위함.
	public void confirm(View v){
		// Unchanged means language, theme and colour bits and the navigation box all match, and
		// the hole box also matches on API 35 and later; the screen then finishes with no extra.
		if((MainActivity.themeFlags >> 16 & 0xff) == languageSpinner.getSelectedItemPosition()
		&& (MainActivity.themeFlags & 0xffff) == (pendingPrefs & 0xffff) && !(((MainActivity.displayFlags & 0x80) != 0)
		^ naviCheck.isChecked()) && (!(Build.VERSION.SDK_INT >= 35) ||
		!(((MainActivity.optionFlags & 0x20000000) != 0) ^ holeCheck.isChecked()))) {
			setResult(RESULT_OK); finish(); return;
		};
		// The masks leave the low 16 bits of pendingPrefs, and the language comes from the
		// spinner. Example: pendingPrefs 0x020203 with spinner position 1 gives 0x010203.
		MainActivity.themeFlags = pendingPrefs & 0xffffff & 0xffff | (languageSpinner.getSelectedItemPosition() << 16);
		MainActivity.displayFlags = naviCheck.isChecked() ? MainActivity.displayFlags | 0x80 : MainActivity.displayFlags & ~0x80;
		if(Build.VERSION.SDK_INT >= 35) 
			MainActivity.optionFlags = holeCheck.isChecked() ? MainActivity.optionFlags | 0x20000000 : MainActivity.optionFlags & ~0x20000000;
		MainActivity.saveSettings(this); Intent intent = new Intent();
    	intent.putExtra("changed", true);
    	setResult(RESULT_OK, intent);
    	AdBannerController.clearBitmapCache(); finish(); return;
	}
	private void updateThemeOptions(final int pos) {
	    if (pos == 0 || pos == 1) { // 1) light 2) dark 3) b/w
	        String[] stringArray = getResources().getStringArray(ResourceIds.lastopen2);
	        if (pos == 1) stringArray = Arrays.copyOf(stringArray, 6);
	        int index = MainActivity.themeFlags & 0xff;
	        // Colour 0 is shown as the last item and colour n as item n-1; a low byte of 3
	        // preselects item 2.
	        int list = index == 0 ? stringArray.length - 1 : index - 1;
	        final String[] items = stringArray;
			Dialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog)
	            .setTitle(getString(StringIds.buttoncolor))
				.setSingleChoiceItems(items, list, new DialogInterface.OnClickListener() {
		            @Override public void onClick(DialogInterface d, int num) {
						AppUtils.dismissQuietly(d);
		            	// The last item stores colour 0 and item k stores k+1; both keep the
		            	// stored language and set theme 0, which the dark case raises to 2.
		            	if (num == items.length - 1) pendingPrefs = MainActivity.themeFlags & 0xff0000;
		                else pendingPrefs = (MainActivity.themeFlags & 0xff0000) | (num + 1);
		        		if(pos == 1) pendingPrefs |= 0x200; // 어두운 테마 플래그.
		            }
		        }).setView(BrowserUtils.createAdBox(this)).create();
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.show();
        	naviCheck.setVisibility(View.VISIBLE);
        	naviCheck.setChecked(true);
	    } else {
        	// The third theme stores theme value 1 and colour 0, and hides the navigation option.
        	pendingPrefs = ((MainActivity.themeFlags & 0xff0000) | 0x100);
        	naviCheck.setVisibility(View.INVISIBLE); naviCheck.setChecked(false);
        };
    }
	@Override
	public void onResume() {
		super.onResume(); ActivityTracker.onActivityOpened(this); BrowserUtils.applyOrientation(this, this);
	}
	@Override public void onStop() { super.onStop(); ActivityTracker.onActivityFinished(this); }
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After the activity is recreated, the static settings are reloaded before the code below
		// reads them.
		if (savedInstanceState != null) { MainActivity.initActivity(this);
			MainActivity.loadSettings(getSharedPreferences("guelga-pref", MODE_PRIVATE)); };
		setContentView(isInMultiWindowMode() ? LayoutIds.initsettings_mini : LayoutIds.initsettings);
        languageSpinner = findViewById(ViewIds.lang);
        themeSpinner = findViewById(ViewIds.theme);
        naviCheck = findViewById(ViewIds.navi);
        holeCheck = findViewById(ViewIds.hole);
        String[] languages = {"(" + getString(StringIds.auto2) + ")",getString(StringIds.korean),
	        getString(StringIds.english),getString(StringIds.japanese),getString(StringIds.chinese2),
	        getString(StringIds.chinese3),getString(StringIds.spanish),getString(StringIds.turkish)};
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, LayoutIds.simple_spinner3, ViewIds.text1, languages);
        adapter.setDropDownViewResource(LayoutIds.simple_spinner_dropdown3);
        languageSpinner.setAdapter(adapter);
        languageSpinner.setSelection((MainActivity.themeFlags >> 16) & 0xff);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, LayoutIds.simple_spinner3, ViewIds.text1,
                getResources().getStringArray(ResourceIds.theme));
        adapter2.setDropDownViewResource(LayoutIds.simple_spinner_dropdown3);
        themeSpinner.setAdapter(adapter2);
        int themeValue = (MainActivity.themeFlags >> 8) & 0xff;
        // Maps stored theme values to spinner positions, the reverse of updateThemeOptions.
        if (themeValue == 1) themeSpinner.setSelection(2); // gray
        else if (themeValue == 2) themeSpinner.setSelection(1); // black
        else themeSpinner.setSelection(0); // light
        if (Build.VERSION.SDK_INT >= 35) {
            holeCheck.setVisibility(View.VISIBLE);
            if ((MainActivity.optionFlags & 0x20000000) != 0) holeCheck.setChecked(true);
        } else holeCheck.setVisibility(View.GONE);
        // The navigation box is set from displayFlags bit 0x80 only for the first two themes.
        if (themeSpinner.getSelectedItemPosition() < 2) {
        	naviCheck.setVisibility(View.VISIBLE);
        	if ((MainActivity.displayFlags & 0x80) != 0) naviCheck.setChecked(true);
        	else naviCheck.setChecked(false);
        }; pendingPrefs = MainActivity.themeFlags;
        // pendingPrefs was just set to the stored flags, so confirming without a new theme pick
        // counts as unchanged.
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
            	if(!themeSelectedOnce) { themeSelectedOnce = true; return; } // 첫 번째 호출 건너뜀.
            	updateThemeOptions(pos); // dialog 처리
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }
}
