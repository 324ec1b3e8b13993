/*
 * Lets the user set margin crop percentages, a background colour choice and a quarter-turn
 * rotation for images shown by one of three owner screens, picked by the "class" intent extra: the
 * ImageViewActivity viewer by default, or one of two recycle views. Settings live in static fields
 * here and in MainActivity bit fields, so they outlast this activity and are read by the owner
 * when it draws. Each button handler changes those fields, then calls refreshCrop, which redraws
 * the owner and rebuilds the labels through updateLabels. A ViewFlipper holds a crop page and a
 * rotation page, and the page shown is kept in MainActivity.colorIndex. onCreate ends early if the
 * owner's static instance is gone, because every later method uses it.
 */
package my.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import java.util.Locale;
import my.dorvitra.ExifUtils;
import my.dorvitra.BrowserUtils;

/**
 * Screen for crop margins, colour and rotation; all of its state is read from and written back to
 * static settings.
 */
@SuppressLint("NewApi")
public class CropImageActivity extends Activity
{
	/**
	 * Bit set: 1 is fixed rate, 2/4/8/16 pick one of four non-default colours (none set means
	 * default), and 32 follows lockBox.
	 */
	static public int optionFlags = 0;
	private ViewFlipper flipper;
    /**
     * Warning codes passed to updateRotateInfo; each picks one "* " line of the description to
     * colour, and 0 colours none.
     */
    private static int WARN_ROTATE = 1;
    private static int WARN_OVER_SIZE = 2;    
    private static int WARN_UNDER_SIZE = 3;
    private static int WARN_REPLACED = 4;
    private static int WARN_EXIF = 5;
    
    View decorView;
	String callerClass;
	/**
	 * Filled from the owner's getWidth2(); the value 11 hides the colour panel, forbids negative
	 * margins and selects WARN_ROTATE.
	 */
	private int imageKind; // type of the image file
	/**
	 * Degrees, always one of 0, 90, 180 or 270.
	 */
	private int rotation;  // current rotate degree
    private TextView topLabel, bottomLabel, leftLabel, rightLabel;
    CheckBox disableMeBox;
    CheckBox autoRateBox;	
    CheckBox lockBox;
    CheckBox fixRateBox;
	/**
	 * Margin percentages kept between minPercent and 20 by the plus and minus handlers; static, so
	 * they carry over to the next opening.
	 */
	public static int topPercent, bottomPercent, leftPercent, rightPercent, centerPercent;    
    ToggleButton defaultColorButton, colorButton2, colorButton3, colorButton4, blackColorButton;
    View colorPanel;

    private TextView rotateTitle;
    private TextView descText;
    /**
     * From the intent extras; when way is above 2 the page is split, and part picks which side is
     * being edited.
     */
    int part, pos;
    int way;
    private TextView centerDesc;
    /**
     * Lower bound for the margin percentages; onCreate raises it to 0 when imageKind is 11.
     */
    private int minPercent = -20;
    
	/**
	 * Shows the next flipper page, using the "_y" animations in landscape and the plain ones
	 * otherwise.
	 */
	private void flipNext() {
	    Animation in, out;
	    
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    in = AnimationUtils.loadAnimation(this, AnimIds.flipin_y);
		    out = AnimationUtils.loadAnimation(this, AnimIds.flipout_y);
		}
		else {
		    in = AnimationUtils.loadAnimation(this, AnimIds.flipin);
		    out = AnimationUtils.loadAnimation(this, AnimIds.flipout);
		}
	    flipper.setInAnimation(in);
	    flipper.setOutAnimation(out);
		flipper.showNext();		
	}
	
	/**
	 * Mirror of flipNext, using the reverse animations to go back a page.
	 */
	private void flipPrevious() {
		Animation in, out;
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    in = AnimationUtils.loadAnimation(this, AnimIds.flipin_reverse_y);
		    out = AnimationUtils.loadAnimation(this, AnimIds.flipout_reverse_y);
		}
		else {
		    in = AnimationUtils.loadAnimation(this, AnimIds.flipin_reverse);
		    out = AnimationUtils.loadAnimation(this, AnimIds.flipout_reverse);
		}

	    flipper.setInAnimation(in);
	    flipper.setOutAnimation(out);
		flipper.showPrevious();
	}	
	
	/**
	 * Chooses the warning after a rotation change, in this order: recycle-view owner, imageKind
	 * 11, pageMode above 2, pageMode below 0, animated image. Only when none of these holds does
	 * it redraw the viewer, with no warning colour.
	 */
	private void updateWarning()
	{
		int what = 0;
		if("ImageRecycleViewActivity".equals(callerClass) || "ImageRecycleViewHorizontal".equals(callerClass)) {
			what = WARN_REPLACED;
		}
		else if(imageKind == 11) {
			what = WARN_ROTATE;
		}
		else {
			if(ImageViewActivity.instance.viewer.pageMode > 2) {
				what = WARN_OVER_SIZE;
			}
			else if(ImageViewActivity.instance.viewer.pageMode < 0) {
				what = WARN_UNDER_SIZE;
			}
			else if(ImageViewActivity.instance.viewer.isAnimated()) {
				what = WARN_EXIF;
			}
			else {
				updateRotateInfo(0);
				ImageViewActivity.instance.viewer.setView(ImageViewView.sameDirection);
				ImageViewActivity.instance.viewer.scrollAndRedraw(true);
				return;
			}
		}

		updateRotateInfo(what);		
	}	

	/**
	 * In split mode (way > 2) the side being edited gets the accent colour, and centerDesc is
	 * aligned to that side.
	 */
	private void updateCenterText()
	{
		if(way > 2) {
			if(part == 1) { // right part
				rightLabel.setTextColor(AppUtils.getAccentColor());
	    		if("ImageRecycleViewActivity".equals(callerClass)) {
					// Example: pos 4 gives "5" followed by the side label, which replaces "{0}" in
					// the template.
					int pageNo = pos+1;
					String prefix = ImageViewView.sideLabel(part);
	    			centerDesc.setText(getString(StringIds.centercut2R).replace("{0}", pageNo + prefix));
	    		}
	    		else {				
	    			centerDesc.setText(StringIds.centercutR);
	    		}
				centerDesc.setGravity(Gravity.RIGHT);

			}
			else {  // left part
				leftLabel.setTextColor(AppUtils.getAccentColor());				
	    		if("ImageRecycleViewActivity".equals(callerClass)) {
					int pageNo = pos+1;
					String prefix = ImageViewView.sideLabel(part);
	    			centerDesc.setText(getString(StringIds.centercut2L).replace("{0}", pageNo + prefix));
	    		}
	    		else {				
	    			centerDesc.setText(StringIds.centercutL);
	    		}
				centerDesc.setGravity(Gravity.LEFT);
			}
			centerDesc.setVisibility(View.VISIBLE);
		}
		else {
			// Without a split, the same view shows a fixed note on the left.
			centerDesc.setGravity(Gravity.LEFT);
			centerDesc.setVisibility(View.VISIBLE);
			centerDesc.setText(StringIds.minuspadding);
		}			
	}
	
	/**
	 * Builds the auto-rate summary shown in centerDesc; a non-null "name2" extra means a two-page
	 * spread, and then both tiles of spreadPair are described.
	 */
	private String buildInfoText()
	{
		Intent intent = getIntent();
		String name = intent.getStringExtra("name");
		String name2 = intent.getStringExtra("name2");
		
		String partStr = "";
		if(way > 2) {
			if(part > 0) {
				partStr = " ("+ImageViewView.sideLabel(part)+")";
				
			}
		}
		
		String fileinfo;
		int[] cropInfo1, cropInfo2 = null;
		if(name2 != null) {
			PageSource.ImagePair ip = ImageViewActivity.instance.viewer.spreadPair;
			cropInfo1 = ip.currentTile.params;
			cropInfo2 = ip.previewTile.params;
		}
		else {
			// The recycle-view owners have no single current page here, so they only get the
			// not-applicable note.
			if("ImageRecycleViewActivity".equals(callerClass) || "ImageRecycleViewHorizontal".equals(callerClass)) {
				return "\n" + name + partStr + "\n* "+getString(StringIds.notapplicable)+": "+getString(StringIds.rotate_warn4);
			}
			cropInfo1 = ImageViewActivity.instance.viewer.currentPage.params;
		}		
		// Requires flag 0x20 and non-zero full size in params[4] and params[5], which are the
		// divisors below. Each percentage is worked out in whole tenths and then divided by 10.
		// Example: params[1]=33, params[5]=1000 gives 33000/1000=33, shown as 3.3%; with
		// params[3]=900 the bottom is (1000-33-900)=67, shown as 6.7%.
		if((cropInfo1[6] & 0x20) != 0 && cropInfo1[4] != 0 && cropInfo1[5] != 0) { // color crop image		
			fileinfo = '\n' + intent.getStringExtra("name") + partStr + '\n' +
				getString(StringIds.top)+":" +(float)(cropInfo1[1] * 1000 / cropInfo1[5]) / 10 +"%, "+
				getString(StringIds.bottom)+":"+(float)((cropInfo1[5] - cropInfo1[1] - cropInfo1[3]) * 1000/ cropInfo1[5]) / 10 +"%\n"+				
				getString(StringIds.left)+":" +(float)(cropInfo1[0] * 1000 / cropInfo1[4]) / 10 +"%, "+
				getString(StringIds.right)+":"+(float)((cropInfo1[4] - cropInfo1[0] - cropInfo1[2]) * 1000/ cropInfo1[4]) / 10 +"%\n"+				
				cropInfo1[4] + "x" + cropInfo1[5] + " -> " + cropInfo1[2] + "x" + cropInfo1[3];
		}
		else {
			// When there is no crop data, describeImage adds the reason, or nothing.
			fileinfo = '\n' + intent.getStringExtra("name") + partStr + "\n* " + getString(StringIds.notapplicable)+
					 describeImage(name2 != null ? ImageViewActivity.instance.viewer.spreadPair.currentTile : ImageViewActivity.instance.viewer.currentPage);
		}
		
		if(name2 != null) {
			// Same layout as the first image, using the preview tile's params.
			if((cropInfo2[6] & 0x20) != 0 && cropInfo2[4] != 0 && cropInfo2[5] != 0) { // color crop image
				fileinfo += "\n\n"+ name2 +"\n"+
						getString(StringIds.top)+":" +(float)(cropInfo2[1] * 1000 / cropInfo2[5]) / 10 +"%, "+
						getString(StringIds.bottom)+":"+(float)((cropInfo2[5] - cropInfo2[1] - cropInfo2[3]) * 1000/ cropInfo2[5]) / 10 +"%\n"+				
						getString(StringIds.left)+":" +(float)(cropInfo2[0] * 1000 / cropInfo2[4]) / 10 +"%, "+
						getString(StringIds.right)+":"+(float)((cropInfo2[4] - cropInfo2[0] - cropInfo2[2]) * 1000/ cropInfo2[4]) / 10 +"%\n"+				
						cropInfo2[4] + "x" + cropInfo2[5] + " -> " + cropInfo2[2] + "x" + cropInfo2[3];
			}
			else {
				fileinfo += "\n\n"+ name2+ "\n* "+getString(StringIds.notapplicable) + describeImage(ImageViewActivity.instance.viewer.spreadPair.previewTile);			
			}
		}
		
		return fileinfo;
	}
	
	/**
	 * Writes the rotation page title and a five-part description, then colours the warning line
	 * picked by warningType. For WARN_ROTATE the page lookup is skipped, so ext stays empty and
	 * the EXIF entry reads not applicable.
	 */
	private void updateRotateInfo(int warningType)
	{
		int exifDegree = 0;
		boolean isMulti = false;
		String ext = "";
		
		if(warningType != WARN_ROTATE) {
			if("ImageRecycleViewActivity".equals(callerClass)) {
				// Only the first visible item supplies the extension and EXIF degree; with more
				// than one visible, isMulti adds "..." to mark that other items may differ.
				int[] positions = ImageRecycleViewActivity.instance.getVisiblePositions();
				PageSource.ImageItem page = (PageSource.ImageItem)ImageRecycleViewActivity.instance.pageInfos.get(positions[0]);
				if(page != null) {
					ItemViewHolder holder = (ItemViewHolder)ImageRecycleViewActivity.instance.recycleView.findViewHolderForAdapterPosition(positions[0]);
					// The extension and degree are read only once the item's bitmap is loaded, so
					// they stay at "" and 0 until then.
					if(((MyImageView)holder.icon).hasBitmap()) {
						ext = AppUtils.getExtension(page.name);
						exifDegree = ExifUtils.exifToDegrees(page.rotation);
					}
				}
				if(positions.length > 1)
					isMulti = true;	
			}
			else if("ImageRecycleViewHorizontal".equals(callerClass)) {
				int[] positions = ImageRecycleViewHorizontal.instance.getVisiblePageIndices();
				PageSource.ImageItem page = (PageSource.ImageItem)ImageRecycleViewHorizontal.instance.pageInfoMap.get(positions[0]);
				if(page != null) {
					ItemViewHolder holder = (ItemViewHolder)ImageRecycleViewHorizontal.instance.recycler.findViewHolderForAdapterPosition(positions[0]);
					if(((MyImageView2)holder.icon).hasBitmap()) {
						ext = AppUtils.getExtension(page.name);
						exifDegree = ExifUtils.exifToDegrees(page.rotation);
					}
				}
				if(positions.length > 1)
					isMulti = true;	
			}
			else {			
				PageSource.ImageItem page = ImageViewActivity.instance.viewer.currentPage;
				if(page != null && page.bitmap != null) {
					ext = AppUtils.getExtension(page.name);
					exifDegree = ExifUtils.exifToDegrees(page.rotation);
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		if(isMulti) {
			// Example: EXIF 90 and manual 180 gives a title of the form "(90 degrees+180
			// degrees)".
			rotateTitle.setText(getString(StringIds.rotate)+" ("+exifDegree+getString(StringIds.degree)+"...+"+this.rotation+getString(StringIds.degree)+")");
		}
		else {
			rotateTitle.setText(getString(StringIds.rotate)+" ("+exifDegree+getString(StringIds.degree)+"+"+this.rotation+getString(StringIds.degree)+")");
		}
		
		boolean isExousted = false;
		sb.append("- ").append(getString(StringIds.alwaysextinfo2)).append('(');
		// EXIF rotation is only reported for JPEG files, and only counts as applied when
		// keepRatio bit 0x40 (the image options' JPEG rotation) is set.
		if(ext.equals("jpg") || ext.equals("jpeg")) {
			if((MainActivity.keepRatio & 0x40) != 0) {
				sb.append(exifDegree).append(getString(StringIds.degree));
				if(isMulti) sb.append("...");
				isExousted = true;
			}
			else
				sb.append(getString(StringIds.notuseit));
		}
		else
			sb.append(getString(StringIds.notapplicable));
		sb.append(')');			
		// The pointN offsets mark where each line starts, so the span ranges below cover exactly
		// one line each; the last line runs to the end of the text.
		int point1 = sb.length();			
	    sb.append("\n- ");
		sb.append(getString(StringIds.manualrotation));
	    int point2 = sb.length();
	    sb.append("\n   * ");
	    sb.append(getString(StringIds.rotate_warn));
	    int point3 = sb.length();
	    sb.append("\n   * ");	    
	    sb.append(getString(StringIds.rotate_warn2));
	    int point4 = sb.length();
	    sb.append("\n   * ");	    
	    sb.append(getString(StringIds.rotate_warn3));
	    int point5 = sb.length();
	    sb.append("\n   * ");	    
	    sb.append(getString(StringIds.rotate_warn4));
	    int point6 = sb.length();
	    sb.append("\n   * ");
	    sb.append(getString(StringIds.rotate_warn5));
	    
		SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
		
		if(warningType ==  WARN_ROTATE) {
		    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorResources.warn_text)), point2, point3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		else if(warningType == WARN_OVER_SIZE) {
		    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorResources.warn_text)), point3, point4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		else if(warningType == WARN_UNDER_SIZE) {
		    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorResources.warn_text)), point4, point5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		else if(warningType == WARN_REPLACED) {
		    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorResources.warn_text)), point5, point6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		else if(warningType == WARN_EXIF) {
		    ssb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorResources.warn_text)), point6, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);			
		}
		
		// When EXIF rotation is in use, the first line, up to point1, takes the theme's main
		// colour.
		if(isExousted) {
			ssb.setSpan(new ForegroundColorSpan(AppUtils.resolveThemeAttribute(this, AttrIds.myMainColor)), 0, point1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);			
		}		
		descText.setText(ssb);
		// For any language but Korean the text is squeezed horizontally to 0.8.
		if(!AppUtils.getAppLocale().getLanguage().equals(Locale.KOREAN.getLanguage())) {
			descText.setTextScaleX(0.8f);
		}
	}

	/**
	 * Locks the eight margin step buttons and the fixed-rate box; enableInputs undoes exactly this
	 * set.
	 */
	private void disableInputs()
	{
    	fixRateBox.setEnabled(false);
    	findViewById(ViewIds.topM).setEnabled(false);
    	findViewById(ViewIds.topP).setEnabled(false);    
    	findViewById(ViewIds.bottomM).setEnabled(false);
    	findViewById(ViewIds.bottomP).setEnabled(false);
    	findViewById(ViewIds.leftM).setEnabled(false);
    	findViewById(ViewIds.leftP).setEnabled(false);
    	findViewById(ViewIds.rightM).setEnabled(false);
    	findViewById(ViewIds.rightP).setEnabled(false);
	}
	
	private void enableInputs()
	{
    	fixRateBox.setEnabled(true);
    	findViewById(ViewIds.topM).setEnabled(true);
    	findViewById(ViewIds.topP).setEnabled(true);    
    	findViewById(ViewIds.bottomM).setEnabled(true);
    	findViewById(ViewIds.bottomP).setEnabled(true);
    	findViewById(ViewIds.leftM).setEnabled(true);
    	findViewById(ViewIds.leftP).setEnabled(true);
    	findViewById(ViewIds.rightM).setEnabled(true);
    	findViewById(ViewIds.rightP).setEnabled(true);		
	}

	/**
	 * Returns ": " plus the reason no crop figures are available, or "" when none of the reasons
	 * applies.
	 */
	private String describeImage(PageSource.ImageItem page)
	{
		StringBuilder sb = new StringBuilder(": ");
		// For a PDF container, ext stays "pdf" for every page; otherwise the page's own file
		// extension is used.
		String pstr =  AppUtils.getExtension(ImageViewActivity.instance.viewer.pageList.getName());
		String ext = "pdf";
		if(!ext.equals(pstr)) {
			ext = AppUtils.getExtension(page.name);
		}
		int imageType = AppUtils.getImageTypeCode(ext);
		// Type codes above 50, except 54, are reported as not expressible, with the extension in
		// parentheses.
		if(imageType > 50 && imageType != 54)  {
			sb.append(getString(StringIds.cannotexpress)).append("(").append(ext).append(")");
		}
		else {
			// Reasons are checked in order: page flag 0x80, a non-zero low byte of cropState, then
			// disable mode (keepRatio 0x20).
			if((page.params[6] & 0x80) != 0) {
				sb.append(getString(StringIds.rotate_warn5));
			}
			else if((MainActivity.cropState & 0xff) > 0) {
				sb.append(getString(StringIds.rotate_warn4));				
			}
			else if((MainActivity.keepRatio & 0x20) != 0) {
				sb.append(getString(StringIds.disableme));
			}
			else
				return "";
		}
		return sb.toString();
	}
	
    /**
     * Every settings change goes through here: the owner picked by callerClass redraws, then the
     * labels are rebuilt.
     */
    private void refreshCrop()
	{
		if("ImageRecycleViewActivity".equals(callerClass)) {
			ImageRecycleViewActivity.instance.refreshAfterChange();
		}
		else if("ImageRecycleViewHorizontal".equals(callerClass)) {
			ImageRecycleViewHorizontal.instance.refreshPages();
		}
		else {
			// For the viewer, the view is reset with noChangeCode and the frame released before
			// the redraw.
			ImageViewActivity.instance.viewer.setView(ImageViewView.noChangeCode);
			ImageViewActivity.instance.viewer.releaseFrame();
			ImageViewActivity.instance.viewer.scrollAndRedraw(true);
		}
		updateLabels();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A missing or unknown extra falls to the ImageViewActivity branch, which also needs its
		// viewer.
		callerClass = getIntent().getStringExtra("class");
    	if("ImageRecycleViewActivity".equals(callerClass)) {
			if(ImageRecycleViewActivity.instance == null) {
				finish();
				return;
			}
		}
    	else if("ImageRecycleViewHorizontal".equals(callerClass)) {
			if(ImageRecycleViewHorizontal.instance == null) {
				finish();
				return;
			}
		}
				
		else {
			if(ImageViewActivity.instance == null || ImageViewActivity.instance.viewer == null) {
				finish();
				return;				
			}
		}
		
		// When restored, saved preferences are reloaded into the MainActivity statics before they
		// are read below.
		if(savedInstanceState != null) {
			MainActivity.initActivity(this);
			SharedPreferences sp =  getSharedPreferences("guelga-pref", MODE_PRIVATE);
			MainActivity.loadSettings(sp);			
		}

		AppUtils.applyTheme(this, true);
		
		decorView = getWindow().getDecorView();
		if(MainActivity.fullscreenMode > 0) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			if(MainActivity.fullscreenMode == 2) {
				// hide the navigation bar again whenever it shows up
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
	        		@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// Whenever the navigation bar becomes visible again, the sticky immersive
						// flags are set again to hide it.
						if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});
			}
		}
		// The smaller layout is used only in multi-window mode when MainActivity.dirCount is below
		// 10.
		setContentView(isInMultiWindowMode() && MainActivity.dirCount < 10 ? LayoutIds.cropviewactivity_min : LayoutIds.cropviewactivity);
		way = getIntent().getIntExtra("way", 0);
		part = getIntent().getIntExtra("part", 0);
		pos =  getIntent().getIntExtra("pos", 0);
        		
    	fixRateBox = findViewById(ViewIds.fixrate);
    	autoRateBox = findViewById(ViewIds.autorate);
    	disableMeBox = findViewById(ViewIds.disableme);

    	colorPanel = findViewById(ViewIds.bgg);    	
    	defaultColorButton = colorPanel.findViewById(ViewIds.w);
    	colorButton2 = colorPanel.findViewById(ViewIds.g1);
    	colorButton3 = colorPanel.findViewById(ViewIds.g2);
    	colorButton4 = colorPanel.findViewById(ViewIds.g3);
    	blackColorButton = colorPanel.findViewById(ViewIds.b);
    	
    	lockBox = colorPanel.findViewById(ViewIds.t);
    	
    	// Set before the listeners are attached, so restoring the stored colour does not trigger
    	// refreshCrop. If several bits are set, the first in the order 2, 4, 8, 0x10 wins.
    	if((optionFlags & 2) != 0) {
    		colorButton2.setChecked(true);
    	}
    	else if((optionFlags & 4) != 0) {
    		colorButton3.setChecked(true);
    	}
    	else if((optionFlags & 8) != 0) {
    		colorButton4.setChecked(true);
    	}
    	else if((optionFlags & 0x10) != 0) {
    		blackColorButton.setChecked(true);
    	}
    	else {
        	defaultColorButton.setChecked(true);    		
    	}
    	
    	if((optionFlags & 0x20) != 0) {
    		lockBox.setChecked(true);
    	}
    	
        int wColor, acColor;
        
        wColor = 0xFF606060;
        acColor = AppUtils.getAccentColor();
        defaultColorButton.setBackgroundDrawable(AppUtils.createCheckedBorderDrawable(this, wColor, acColor, Color.WHITE));
        // The five colour buttons act as one radio group: each checked listener unchecks the
        // others and changes optionFlags to match. Those unchecks reach the other listeners with
        // isChecked false, which do nothing. The default button clears all four colour bits.
        defaultColorButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		        if(isChecked) {
		        	colorButton2.setChecked(false);
		        	colorButton3.setChecked(false);
		        	colorButton4.setChecked(false);
		        	blackColorButton.setChecked(false);
		        	optionFlags &= ~(2|4|8|16);
		            refreshCrop();
		        }
		    }
         });
        
        wColor = 0xFF606060;
        acColor = AppUtils.getAccentColor();
        colorButton2.setBackgroundDrawable(AppUtils.createCheckedBorderDrawable(this, wColor, acColor, 0xFF323232));        
        colorButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		        if(isChecked) {
		        	defaultColorButton.setChecked(false);
		        	colorButton3.setChecked(false);
		        	colorButton4.setChecked(false);
		        	blackColorButton.setChecked(false);
		        	optionFlags |= 2;
		        	optionFlags &= ~(4|8|16);
		            refreshCrop();
		        }
		    }
        });

        wColor = 0xFF606060;
        acColor = AppUtils.getAccentColor();
        colorButton3.setBackgroundDrawable(AppUtils.createCheckedBorderDrawable(this, wColor, acColor, 0xFF808080));
        colorButton3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		        if(isChecked) {
		        	colorButton2.setChecked(false);
		        	defaultColorButton.setChecked(false);
		        	colorButton4.setChecked(false);
		        	blackColorButton.setChecked(false);
		        	optionFlags |= 4;
		        	optionFlags &= ~(2|8|16);
		            refreshCrop();
		        }
		    }
        });

        wColor = 0xFF606060;
        acColor = AppUtils.getAccentColor();
        colorButton4.setBackgroundDrawable(AppUtils.createCheckedBorderDrawable(this, wColor, acColor, 0xFFD9D9DB));
        colorButton4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		        if(isChecked) {
		        	colorButton2.setChecked(false);
		        	colorButton3.setChecked(false);
		        	defaultColorButton.setChecked(false);
		        	blackColorButton.setChecked(false);
		        	optionFlags |= 8;
		        	optionFlags &= ~(2|4|16);
		            refreshCrop();
		        }
		    }
        });

        wColor = 0xFF606060;
        acColor = AppUtils.getAccentColor();
        blackColorButton.setBackgroundDrawable(AppUtils.createCheckedBorderDrawable(this, wColor, acColor, Color.BLACK));
        blackColorButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		        if(isChecked) {
		        	colorButton2.setChecked(false);
		        	colorButton3.setChecked(false);
		        	colorButton4.setChecked(false);
		        	defaultColorButton.setChecked(false);
		        	optionFlags |= 16;
		        	optionFlags &= ~(2|4|8);
		            refreshCrop();
		        }
		    }
        });
    	
    	// The lock bit follows the box both ways, and the crop is redrawn after either change.
    	lockBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		        if(isChecked) {
		        	optionFlags |= 32;
		        }
		        else {
		        	optionFlags &= ~32;
		        }
        		refreshCrop();
		    }
         });

    	BrowserUtils.adjustTextScale7(disableMeBox);
    	BrowserUtils.adjustTextScale7(fixRateBox);
    	BrowserUtils.adjustTextScale7(autoRateBox);

		topLabel  = findViewById(ViewIds.top);
		bottomLabel = findViewById(ViewIds.bottom);
		leftLabel = findViewById(ViewIds.left);
		rightLabel = findViewById(ViewIds.right);
		centerDesc = findViewById(ViewIds.centerdesc);
		descText = findViewById(ViewIds.desc);
		rotateTitle = findViewById(ViewIds.rotatetitle);
		BrowserUtils.adjustTextScale6((TextView)findViewById(ViewIds.rotateleft));
		BrowserUtils.adjustTextScale6((TextView)findViewById(ViewIds.rotateright));
		
    	updateCenterText();
        
		// fixRateBox follows the fixed-rate bit of optionFlags rather than its layout state.
		fixRateBox.setChecked((optionFlags & 1) != 0);
    	// Disable mode overrides auto mode, and it also locks the auto-rate box; auto mode only
    	// locks the margin inputs.
    	if((MainActivity.keepRatio & 0x20) != 0) {
    		disableMeBox.setChecked(true);
    		disableInputs();
    		autoRateBox.setEnabled(false);    		
    	}
    	else if((MainActivity.recentFileFlags & 0x2000000) != 0){
    		autoRateBox.setChecked(true);
    		disableInputs();
    	}

    	View v = findViewById(ViewIds.flipper);
    	// The instanceof test also covers layouts without a flipper, where v is null. The page
    	// index comes from colorIndex bits 4-7, which goRotate and goCrop write.
    	if(v instanceof ViewFlipper) {
    		flipper = (ViewFlipper)v;
    		flipper.setDisplayedChild((MainActivity.colorIndex >> 4) & 0xf);
    	}
    	
    	// Bits 8 and up hold quarter turns. Example: 3 gives 270, and 4 would wrap to 0 through %
    	// 360.
    	rotation = (MainActivity.colorIndex >> 8 & 0xff) * 90 % 360;
    	
    	// The starting warning uses the same precedence as updateWarning, but without redrawing
    	// the viewer.
    	if("ImageRecycleViewActivity".equals(callerClass)) {
    		imageKind = ImageRecycleViewActivity.instance.document.getWidth2();
    		updateRotateInfo(WARN_REPLACED);
    	}
    	else if("ImageRecycleViewHorizontal".equals(callerClass)) {
    		imageKind = ImageRecycleViewHorizontal.instance.fileSource.getWidth2();
    		updateRotateInfo(WARN_REPLACED);
    	}
		else {	
	    	imageKind =  ImageViewActivity.instance.viewer.pageList.getWidth2();	    		
	    	
	    	if(imageKind ==  11)
		    	updateRotateInfo(WARN_ROTATE);
	    	else {
	    		if(ImageViewActivity.instance.viewer.pageMode > 2) {
	    			updateRotateInfo(WARN_OVER_SIZE);
	    		}
				else if(ImageViewActivity.instance.viewer.pageMode < 0) {
					updateRotateInfo(WARN_UNDER_SIZE);
				}
	    		else if(ImageViewActivity.instance.viewer.isAnimated()) {
					updateRotateInfo(WARN_EXIF);
				}
	    		else {
	    			updateRotateInfo(0);
	    		}				
	    	}
		}
    	
    	if(imageKind == 11) {
	    	colorPanel.setVisibility(View.GONE);
	    	
	    	// For this kind, negative margins are not allowed, so stored values below zero are
	    	// raised to 0.
	    	minPercent = 0;
			if(leftPercent < 0) leftPercent = 0;
			if(topPercent < 0) topPercent = 0;			
			if(rightPercent < 0) rightPercent = 0;
			if(bottomPercent < 0) bottomPercent = 0;			
			if(centerPercent < 0) centerPercent = 0;
			
			// In full-screen portrait, the flipper is given a fixed height of 280 dp.
			if(!isInMultiWindowMode() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				ViewGroup.LayoutParams params = v.getLayoutParams();
				params.height = AppUtils.dpToPx(this, 280.0f);
				v.setLayoutParams(params);
			}
    	}

    	// Only the container is shown here; the banner itself is created in startAd once the
    	// window gains focus.
    	if(MainActivity.adMode == 1) {
        	adContainer = (ViewGroup)findViewById(ViewIds.adbox);        	
        	adContainer.setVisibility(View.VISIBLE);
    	}
    	
		updateLabels();

    	View v2 = findViewById(ViewIds.move);
    	if(v2 != null)
    		v2.setBackgroundResource(AppUtils.getMainButtonRes());
    	
    	v2 = findViewById(ViewIds.move2);
    	if(v2 != null)
    		v2.setBackgroundResource(AppUtils.getMainButtonAltRes());
    	
	}
	
	ViewGroup adContainer;
    AdBannerController adBanner;
	
	@Override
	public void onDestroy() {
		// Stops the banner's refresh so it does not keep running after this activity is gone.
		super.onDestroy();
		if(adBanner != null) {
			adBanner.stopRefresh();
			adBanner = null;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Every change is also saved as it happens; this catches the ones that are not, such as
		// the flipper page changed by goCrop and goRotate.
		MainActivity.saveSettings(this);	
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		ActivityTracker.onActivityOpened(this);
		
		try {
			// The orientation is taken from whichever owner screen opened this activity.
			BrowserUtils.applyOrientation(this,
					"ImageRecycleViewActivity".equals(callerClass) ? ImageRecycleViewActivity.instance
					: "ImageRecycleViewHorizontal".equals(callerClass) ? ImageRecycleViewHorizontal.instance : ImageViewActivity.instance);
			AppUtils.applyWindowBrightness(getWindow(), MainActivity.brightMode2);		

			if(MainActivity.fullscreenMode == 2) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}
		catch(Exception ex) {
			AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(ex), StringIds.errormail_title);					
		}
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
		// The banner runs only while the window has focus; losing focus stops it and drops it, so
		// it is built again next time.
		if(hasFocus) {
			startAd();
		} else {
			if(adBanner != null) {
				adBanner.stopRefresh();
				adBanner = null;
			}
		}
	}

	public void startAd()
	{
		// Any earlier banner is stopped before a new one is fetched, so only one refreshes at a
		// time.
		if(adBanner != null) {
			adBanner.stopRefresh();
		}
		if(MainActivity.adMode == 1) {
			if(adContainer != null) {
				adBanner =  AdBannerController.getInstance(this, adContainer, true);
				adBanner.flushPending();
			}
		}
	}

	
	/**
	 * On the right part of a split page (part 1), the right-hand buttons change the centre cut
	 * instead of the right margin. With fixed rate on, the new value is copied to all five
	 * margins. Example: centre at -20 and pressed again stays -20.
	 */
	public void minusR(View v) {
		
		if(way > 2 && part == 1) {
			centerPercent--;
			if(centerPercent < minPercent) centerPercent = minPercent;
			if(fixRateBox.isChecked()) {
				rightPercent = leftPercent = topPercent = bottomPercent = centerPercent;
			}
		}
		else {
			rightPercent--;
			if(rightPercent < minPercent) rightPercent = minPercent;
			if(fixRateBox.isChecked()) {
				leftPercent = topPercent = bottomPercent = centerPercent = rightPercent;
			}
		}
		refreshCrop();
	}
	
	/**
	 * Mirror of minusR: on part 2 of a split page, the left-hand buttons change the centre cut.
	 */
	public void minusL(View v) {
		if(way > 2 && part == 2) {
			centerPercent--;
			if(centerPercent < minPercent) centerPercent = minPercent;
			if(fixRateBox.isChecked()) {
				leftPercent = topPercent = rightPercent = bottomPercent = centerPercent;
			}
		}
		else {
			leftPercent--;
			if(leftPercent < minPercent) leftPercent = minPercent;
			if(fixRateBox.isChecked()) {
				topPercent = rightPercent = bottomPercent = centerPercent = leftPercent;
			}
		}
		refreshCrop();
	}
	
	/**
	 * Top and bottom have no centre-cut case; the same floor and fixed-rate copy apply.
	 */
	public void minusB(View v) {
		bottomPercent--;
		if(bottomPercent < minPercent) bottomPercent = minPercent;
		if(fixRateBox.isChecked()) {
			topPercent = leftPercent = rightPercent = centerPercent = bottomPercent;
		}
		refreshCrop();
	}
	
	public void minusT(View v) {
		topPercent--;
		if(topPercent < minPercent) topPercent = minPercent;
		if(fixRateBox.isChecked()) {
			leftPercent = rightPercent = bottomPercent = centerPercent = topPercent;
		}
		refreshCrop();
	}

	/**
	 * Same side rule as minusR, with a ceiling of 20 instead of the floor.
	 */
	public void plusR(View v) {
		
		if(way > 2 && part == 1) {			
			centerPercent++;
			if(centerPercent > 20) centerPercent = 20;
			if(fixRateBox.isChecked()) {
				rightPercent = leftPercent = topPercent = bottomPercent = centerPercent;
			}
		}
		else {
			rightPercent++;
			if(rightPercent > 20) rightPercent = 20;
			if(fixRateBox.isChecked()) {
				leftPercent = topPercent = bottomPercent = centerPercent = rightPercent;
			}
		}
		refreshCrop();
	}
	
	public void plusL(View v) {
		if(way > 2 && part == 2) {			
			centerPercent++;
			if(centerPercent > 20) centerPercent = 20;
			if(fixRateBox.isChecked()) {
				leftPercent = topPercent = rightPercent = bottomPercent = centerPercent;
			}
		}
		else {
			leftPercent++;
			if(leftPercent > 20) leftPercent = 20;
			if(fixRateBox.isChecked()) {
				topPercent = rightPercent = bottomPercent = centerPercent = leftPercent;
			}
		}
		refreshCrop();
	}
	
	public void plusB(View v) {
		bottomPercent++;
		if(bottomPercent > 20) bottomPercent = 20;
		if(fixRateBox.isChecked()) {
			topPercent = leftPercent = rightPercent = centerPercent = bottomPercent;
		}
		refreshCrop();	
	}
	
	public void plusT(View v) {
		topPercent++;
		if(topPercent > 20) topPercent = 20;
		if(fixRateBox.isChecked()) {
			leftPercent = rightPercent = bottomPercent = centerPercent =  topPercent;
		}
		refreshCrop();								
	}
	
	/**
	 * Auto mode is bit 0x2000000 of recentFileFlags. refreshCrop then makes updateLabels hide the
	 * manual panels and show the computed crop text. The explanation dialog appears only until
	 * stateFlags gets bit 0x2000.
	 */
	public void autoRate(View v) {
		if(((CheckBox)v).isChecked()) {
			MainActivity.recentFileFlags |= 0x2000000;
			refreshCrop();
			if((MainActivity.stateFlags & 0x2000) == 0) {
				new MessageDialog(this, getString(StringIds.autorate), AppUtils.toStyledText(getString(StringIds.autorate_desc)), getString(StringIds.ook), false, true, true, getString(StringIds.info), false) {
					@Override
					public void onPositive() {
						// The "shown" bit is set and saved only when isDoNotShowAgain() returns
						// false.
						if(!isDoNotShowAgain()) {
							MainActivity.stateFlags |= 0x2000;
							MainActivity.saveSettings(CropImageActivity.this);
						}
					}
					
					@Override
					public void onNegative() {
						if(!isDoNotShowAgain()) {
							MainActivity.stateFlags |= 0x2000;	
							MainActivity.saveSettings(CropImageActivity.this);
						}
						// Dismissing through the negative button also opens the help page.
						if(dismissed) {
							BrowserUtils.openUrl(CropImageActivity.this, "https://help.example/post/221055710122");														
						}
					}
				}.showDialog();				
			}
		}
		else {
			MainActivity.recentFileFlags &= ~0x2000000;
			refreshCrop();
			// Leaving auto mode unlocks the inputs and brings back the manual panels before the
			// centre text is rebuilt.
			enableInputs();
			findViewById(ViewIds.panel1).setVisibility(View.VISIBLE);
			View v2 = findViewById(ViewIds.panel2);
			if(v2 != null) v2.setVisibility(View.VISIBLE);
			updateCenterText();
		}
		MainActivity.saveSettings(this);
	}
	
	/**
	 * Disable mode is keepRatio bit 0x20. The inputs are unlocked again only if auto mode is off,
	 * because auto mode keeps them locked too.
	 */
	public void disableMe(View v) {
		if(((CheckBox)v).isChecked()) {
			disableInputs();
    		autoRateBox.setEnabled(false);
    		MainActivity.keepRatio |= 0x20;
		}
		else {
			if((MainActivity.recentFileFlags & 0x2000000) == 0) {
				enableInputs();
			}
    		autoRateBox.setEnabled(true);			
    		MainActivity.keepRatio &= ~0x20;
		}
		MainActivity.saveSettings(this);
		refreshCrop();
	}

	/**
	 * Turning fixed rate on sets all five margins to the smallest of the four currently shown. In
	 * split mode the centre cut replaces the side it stands for. Example: top 5, bottom 3, left 8,
	 * right 2, no split: all become 2. Turning it off only clears the bit and keeps the values.
	 */
	public void fixRate(View v) {
		if(((CheckBox)v).isChecked()) {
			optionFlags |= 1; 
			int minVal;
			if(way > 2) {
				if(part != 1) {
					minVal = Math.min(centerPercent, bottomPercent);
					minVal = Math.min(minVal, rightPercent);
				}
				else {
					minVal = Math.min(centerPercent, bottomPercent);
					minVal = Math.min(minVal, leftPercent);
				}
			}
			else {
				minVal = Math.min(bottomPercent, rightPercent);
				minVal = Math.min(minVal, leftPercent);				
			}
			minVal = Math.min(minVal, topPercent);
			
			topPercent = leftPercent = rightPercent = bottomPercent = centerPercent = minVal;
			refreshCrop();
		}
		else
			optionFlags &= ~1; 
	}
	
	public void rotateLeft(View v)
	{
		// Wraps below zero. Example: 0 becomes -90, then 270.
		rotation -= 90;
		if( rotation < 0)
			rotation += 360;
		saveRotation();
		updateWarning();
	}
	
	public void rotateRight(View v)
	{
		// Example: 270 becomes 360 % 360 = 0.
		rotation = (rotation + 90) % 360;
		saveRotation();
		updateWarning();
	}

	// the rotation is kept in quarter turns in bits 8-11
	private void saveRotation()
	{
		// The old quarter count is cleared first so it is not ORed with the new one. Example: 270
		// is stored as 3 << 8 = 0x300.
		MainActivity.colorIndex &=  ~0xf00;
		MainActivity.colorIndex |= (rotation / 90) << 8;
		MainActivity.saveSettings(this);
	}
	
	public void goCrop(View v) {
		// Clearing bits 4-7 records page 0, so the next onCreate opens the crop page.
		flipPrevious();		
		MainActivity.colorIndex &=  ~0xf0;
	}
	
	public void goRotate(View v) {
		flipNext();
		// Storing 1 in bits 4-7 makes onCreate reopen the rotation page.
		MainActivity.colorIndex &=  ~0xf0;
		MainActivity.colorIndex |= 0x10;		
	}
	
	public void goHelp(View v) {
		BrowserUtils.openUrl(this, "https://help.example/post/221055710122");	
	}
	
	public void cls(View v) {
		finish();
	}
	
	
	public void goHelp2(View v) {
		BrowserUtils.openUrl(this, "https://help.example/post/221890086483");	
	}

	private void updateLabels()
	{
		// In auto mode the margin figures do not apply, so the panels and colour panel are hidden
		// and each label shows "(-)" in place of a percentage.
		if((MainActivity.recentFileFlags & 0x2000000) != 0) {
			
			fixRateBox.setEnabled(false);
	    	findViewById(ViewIds.panel1).setVisibility(View.GONE);
	    	View v = findViewById(ViewIds.panel2);
	    	if(v != null) v.setVisibility(View.GONE);	    	
	    	colorPanel.setVisibility(View.GONE);
	    	
	    	centerDesc.setGravity(Gravity.CENTER_HORIZONTAL);
	    	centerDesc.setVisibility(View.VISIBLE);	    	
	    	
	    	// The centred text comes from buildInfoText and shows the crop that was actually
	    	// applied.
	    	String txt = buildInfoText();
	    	centerDesc.setText(txt);
	    	
			if(way > 2) {
				if(part == 1) {
					leftLabel.setText(getString(StringIds.left)+"(-)");
					rightLabel .setText(getString(StringIds.centercut)+"(-)");
				}
				else {
					leftLabel.setText(getString(StringIds.centercut)+"(-)");
					rightLabel .setText(getString(StringIds.right)+"(-)");					
				}
			}
			else {
				leftLabel.setText(getString(StringIds.left)+"(-)");
				rightLabel .setText(getString(StringIds.right)+"(-)");				
			}
			topLabel.setText(getString(StringIds.top)+"(-)");
			bottomLabel.setText(getString(StringIds.bottom)+"(-)");
		}
		else {
			findViewById(ViewIds.panel1).setVisibility(View.VISIBLE);
			View v = findViewById(ViewIds.panel2);
			if(v != null) v.setVisibility(View.VISIBLE);
			// The colour panel is never shown for imageKind 11.
			if(imageKind != 11) colorPanel.setVisibility(View.VISIBLE);
			updateCenterText();

			// In split mode, the label on the side of the split shows the centre cut in place of
			// that side's margin.
			if(way > 2) {
				if(part == 1) {
					leftLabel.setText(getString(StringIds.left)+"("+leftPercent+"%)");
					rightLabel .setText(getString(StringIds.centercut)+"("+centerPercent+"%)");
				}
				else {
					leftLabel.setText(getString(StringIds.centercut)+"("+centerPercent+"%)");
					rightLabel .setText(getString(StringIds.right)+"("+rightPercent+"%)");
				}
			}
			else {
				leftLabel.setText(getString(StringIds.left)+"("+leftPercent+"%)");
				rightLabel .setText(getString(StringIds.right)+"("+rightPercent+"%)");
			}
			topLabel.setText(getString(StringIds.top)+"("+topPercent+"%)");
			bottomLabel.setText(getString(StringIds.bottom)+"("+bottomPercent+"%)");
		}
	}



}
