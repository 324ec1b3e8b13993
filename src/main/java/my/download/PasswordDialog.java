/*
 * Shows a modal password prompt and passes the entered text to the subclass through
 * onPasswordEntered, or calls onCancel when the dialog closes without confirmation. The
 * constructor builds an inner AlertDialog that inflates the layout, wires the views into the outer
 * fields, then attaches a watcher that clears the warning on each edit. Callers show it through
 * applyDialogSize, which clears the confirmed flag that the dismiss listener reads. A static map
 * shared by all instances caches passwords per Uri for a limited time, and an optional banner ad
 * is restarted whenever the dialog gains focus.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import my.dorvitra.BrowserUtils;

public abstract class PasswordDialog {
	/**
	 * Static, so cached entries outlive any single dialog and are shared across instances.
	 */
	private static final HashMap sessionCache = new HashMap();
	
	private Activity activity;
	private Dialog dialog;

	/**
	 * confirmed is set by the yes button and read on dismiss to decide whether onCancel runs.
	 */
	protected boolean largeScreen,inMultiWindow,confirmed;
	
	private Display display;
	private EditText passwordField;
	private TextView descText, warnText,detailText,yesText;
	private View yesButtonView,detailButtonView;
	private CheckBox showPasswordBox,savePasswordBox;
	
	public void onCancel() {}
	public abstract void onPasswordEntered(CharSequence password,boolean isSave);
	
	// entries are "password\ttime"; a negative time is returned once, otherwise valid for 20 minutes
	static String getCachedPassword(Uri path) {
		String v = (String)sessionCache.get(path);
		if(v!=null) {
			String[] split=v.split("\t");
			if(split.length>1) {
				// A time that fails to parse becomes 0, which is far outside the window, so the
				// entry is dropped.
				long saved=AppUtils.parseLongOr(split[1],0);
				if(saved<0) {
					sessionCache.remove(path);
					return split[0];
				}
				// E.g. saved at 1,000 ms and checked at 1,200,999 ms is still inside the 1,200,000
				// ms window; one millisecond later the entry is removed.
				if(System.currentTimeMillis()-saved < 1200000L) {
					return split[0];
				}				
			}
			// Entries with no tab or past their window are removed, so later lookups also return
			// null.
			sessionCache.remove(path);
		}
		return null;
	}
	/**
	 * Stores the string as given; callers must supply the password-tab-time form, or
	 * getCachedPassword discards it.
	 */
	static void cachePassword(Uri path,String pw) {
		sessionCache.put(path,pw);		
	}
	public static void removeCachedPassword(Uri name) {
		sessionCache.remove(name);		
	}
	public void dismissDialog() {
		AppUtils.dismissQuietly(this.dialog);
	}
	
	public void applyDialogSize() {
		// Cleared before showing so that a dismissal without the yes button triggers onCancel.
		confirmed=false;
		int width;
		// 560dp wide on a large screen outside multi-window, otherwise sized to its content.
		if(largeScreen && !inMultiWindow) {//large screen
			width=AppUtils.dpToPx(activity,560);
		}
		else width=android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		
		BrowserUtils.showSizedDialog(dialog,activity,width);
	}
	public void startAd() {
		// Ads run only in adMode 1, the only mode in which the constructor sets adContainer; the
		// controller is created once and reused until a dismiss or a refocus drops it.
		if(MainActivity.adMode==1) {
			if(adHelper==null) adHelper=AdBannerController.getInstance(activity, adContainer, true);
			adHelper.flushPending();
		}
	}
	private AdBannerController adHelper;
	private ViewGroup adContainer;
	public PasswordDialog(Activity a,String title,CharSequence desc,CharSequence warn) {
		this(a,title,desc,warn,true);
	}
    public PasswordDialog(Activity a,String title,CharSequence desc,CharSequence warn,boolean isShowSave) {
    	activity=a;
    	// The inner dialog's constructor fills passwordField, warnText and the other view fields,
    	// so it must run before the watcher is attached.
    	dialog=new PasswordAlertDialog(title,desc,warn,isShowSave);   	

        passwordField.addTextChangedListener(new TextWatcher() {            
            @Override
            public void afterTextChanged(Editable arg0) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
            	// Any edit clears the warning text passed in or set earlier.
            	warnText.setText("");
            }                         
        });
    }
/**
 * Non-static inner class: it reads and writes the enclosing instance's fields and calls its
 * callbacks.
 */
class PasswordAlertDialog extends AlertDialog {
	View dialogView;
	PasswordAlertDialog(String title,CharSequence desc,CharSequence warn,boolean isShowSave) {
		super(activity,2);
		setCancelable(true);		
		setView(dialogView=View.inflate(activity,LayoutIds.mydialog_layout,null));				
		dialogView.findViewById(ViewIds.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());
		TextView customTitle=dialogView.findViewById(ViewIds.alertTitle);
		customTitle.setTextColor(AppUtils.getOtherColor());
		
		ViewGroup customPanel=dialogView.findViewById(ViewIds.customPanel);
		
		// largeScreen takes the result of BrowserUtils.isOrientationLocked; both flags feed the
		// dialog width and the button heights.
		largeScreen= BrowserUtils.isOrientationLocked(activity);
		inMultiWindow=activity.isInMultiWindowMode();

		View customDialogView=View.inflate(activity,LayoutIds.passworddialog,null);
		customPanel.addView(customDialogView);

		display=activity.getWindowManager().getDefaultDisplay();
		
		descText = customDialogView.findViewById(ViewIds.desc);
		descText.setFocusable(false);
		passwordField =customDialogView.findViewById(ViewIds.passwd);
		warnText=customDialogView.findViewById(ViewIds.warntext);
		showPasswordBox=customDialogView.findViewById(ViewIds.showpw);
		
		
		
		savePasswordBox=customDialogView.findViewById(ViewIds.savepw);
		// The save box starts from optionFlags bit 0x4000; when hidden it stays INVISIBLE and is
		// later treated as unchecked.
		if(isShowSave) savePasswordBox.setChecked((MainActivity.optionFlags&0x4000)!=0);
		else savePasswordBox.setVisibility(View.INVISIBLE);

		if(title!=null) customTitle.setText(title);
		else customTitle.setVisibility(View.GONE);
		if(warn!=null) warnText.setText(warn);
		
		descText.setText(desc);
		float dialogHeight=display.getHeight()*0.8f;
		// Limits the description to the lines that fit in 80% of the display height after
		// reserving 116dp, at 18dp per line, capped at 20; e.g. 800px high at 2px per dp gives
		// (640-232)/36 = 11 lines.
		int maxlines=(int)(dialogHeight  - AppUtils.dpToPx(activity,116))/AppUtils.dpToPx(activity,18);
		if(maxlines>20) maxlines=20;
		descText.setMaxLines(maxlines);
		descText.setMovementMethod(LinkMovementMethod.getInstance());
		showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				passwordField.setInputType((isChecked?InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:InputType.TYPE_TEXT_VARIATION_PASSWORD)|InputType.TYPE_CLASS_TEXT);
				// Moves the cursor back to the end of the text after the input type changes.
				passwordField.setSelection(passwordField.getText().length());
			}
		});
		yesButtonView=customDialogView.findViewById(ViewIds.bg3);
		detailButtonView=customDialogView.findViewById(ViewIds.bg5);
		yesText=yesButtonView.findViewById(ViewIds.yes);
		detailText=detailButtonView.findViewById(ViewIds.detail5);
		yesButtonView.setBackgroundResource(AppUtils.getMainButtonRes());
		AppUtils.setTextColorAlt(yesText);
		AppUtils.applyTextTheme(detailText);
		
		yesButtonView.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				final CharSequence password=passwordField.getText();
				// An empty field leaves the dialog open and does nothing.
				if(password==null||password.length()<=0) return;
				// Set before dismissing so the dismiss listener does not call onCancel.
				confirmed=true;
				dismissDialog();
				// The save preference is updated only when the box is visible, but settings are
				// saved either way.
				if(savePasswordBox.getVisibility()==View.VISIBLE) MainActivity.optionFlags=savePasswordBox.isChecked()?MainActivity.optionFlags|0x4000:MainActivity.optionFlags&~0x4000;
				MainActivity.saveSettings(activity);				
				onPasswordEntered(password,savePasswordBox.getVisibility()==View.VISIBLE?savePasswordBox.isChecked():false);		
			}
		});

		detailButtonView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Leaves confirmed false, so the dismiss listener calls onCancel.
				dismissDialog();
			}
		});
		if(MainActivity.adMode==1) {
			adContainer=customDialogView.findViewById(ViewIds.adbox);
			adContainer.setVisibility(View.VISIBLE);
		}
		BrowserUtils.adjustTextScale16(yesText);
		BrowserUtils.adjustTextScale16(detailText);
		setOnDismissListener(new OnDismissListener(){
			public void onDismiss(DialogInterface id) {
				// Runs on any dismissal; the ad controller is stopped and released each time.
				if(!confirmed) onCancel();
				if(adHelper!=null) {
					adHelper.stopRefresh();
					adHelper=null;
				}
			}
		});
		// Compact layouts fix the title and both buttons at 40dp high.
		if(largeScreen||inMultiWindow) {
			final int bh=AppUtils.dpToPx(activity,40);
			ViewGroup.LayoutParams llp=customTitle.getLayoutParams();
			llp.height=bh;
			customTitle.setLayoutParams(llp);
			
			llp=yesButtonView.getLayoutParams();
			llp.height=bh;
			yesButtonView.setLayoutParams(llp);
			llp=detailButtonView.getLayoutParams();
			llp.height=bh;
			detailButtonView.setLayoutParams(llp);			
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// In fullscreenMode 2 the window is made non-focusable and copies the activity's system UI
		// visibility flags.
		if(MainActivity.fullscreenMode==2) {
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		    dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
	    	case KeyEvent.KEYCODE_BACK:
	    		// Back dismisses and is consumed, going through the dismiss listener like any
	    		// other close.
	    		AppUtils.dismissQuietly(this);
	    	return true;
		}
		return super.onKeyDown(keyCode, event);
	}    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {		
		if(hasFocus) {
			// Each focus gain refocuses the field, requests the soft keyboard and replaces any
			// running ad controller with a new one via startAd.
			passwordField.requestFocus();
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(passwordField,InputMethodManager.SHOW_IMPLICIT);
            
			if(adHelper!=null) {
				adHelper.stopRefresh();
				adHelper=null;
			}
			startAd();
		}
	}
}
}
