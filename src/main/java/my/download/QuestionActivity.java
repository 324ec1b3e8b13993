/*
 * Asks whether to reopen a remembered file, showing its folder and name, or both names side by
 * side when a second path is passed, with an optional ad banner below. Paths and options arrive as
 * intent extras. goLast returns the chosen path plus the next and viewer extras as RESULT_OK.
 * clsQuestion and the back key return RESULT_OK with an empty intent. The static current field
 * points at the latest created instance.
 */
package my.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import my.dorvitra.BrowserUtils;

public class QuestionActivity extends Activity {
	@Override public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Settings are reloaded only when restoring from saved state; a fresh launch uses the static
	// values already loaded.
	if(savedInstanceState!=null) { MainActivity.initActivity(this); MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE)); }
	AppUtils.applyTheme(this, true);
	if(MainActivity.fullscreenMode > 0) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	setContentView(LayoutIds.questionactivity);
	current = this;
	TextView detail1=(TextView)findViewById(ViewIds.detail1);
	// A negative skew slants the text into a faux italic.
	detail1.getPaint().setTextSkewX(-0.25f);
	TextView detail2=(TextView)findViewById(ViewIds.detail2);
	View detail3=findViewById(ViewIds.detail3);
	View detail4=findViewById(ViewIds.detail4);
	TextView msgView=(TextView)findViewById(ViewIds.question1);
	msgView.getPaint().setTextSkewX(-0.25f);
	Intent msgIntent = getIntent();
	// The file extra must be present, because a null path makes the File constructor throw.
	mainFile = new File(msgIntent.getStringExtra("file"));
	String secondPath = msgIntent.getStringExtra("file2");
	// A second path switches to the two-row layout: the single-name row is hidden and the two
	// labelled rows are shown.
	if(secondPath!=null) {
	detail2.setVisibility(View.GONE);
	detail3.setVisibility(View.VISIBLE);
	detail4.setVisibility(View.VISIBLE);
	secondFile = new File(secondPath);
	}
	String msg = msgIntent.getStringExtra("msg");
	hasNext = msgIntent.getBooleanExtra("next", false);
	viewer = msgIntent.getStringExtra("viewer");
	background = findViewById(ViewIds.bg);
	if(msg!=null) msgView.setText(msg);
	background.setBackgroundResource(AppUtils.getMainButtonRes());
	int resFg = AppUtils.getAccentAltColor();
	msgView.setTextColor(resFg);
	detail1.setTextColor(resFg);
	detail2.setTextColor(resFg);
	// p is the containing folder, and its own parent is null only when p is a filesystem root.
	File p = mainFile.getParentFile();
	String aPath = FileSearchFragment.toDisplayPath(this, p.getAbsolutePath());
	if(secondFile!=null) {
	TextView detail3R=(TextView)findViewById(ViewIds.detail3_1);
	TextView detail4R=(TextView)findViewById(ViewIds.detail4_1);
	detail3R.setTextColor(AppUtils.getAccentAltColor());
	detail4R.setTextColor(AppUtils.getAccentAltColor());
	((TextView)findViewById(ViewIds.detail3_0)).setTextColor(resFg);
	((TextView)findViewById(ViewIds.detail4_0)).setTextColor(resFg);
	// For an image below a non-root folder, detail1 shows the grandparent path and the rows show
	// the two folder names. For example, a display path "/A" has its last slash at index 0, so
	// detail1 falls back to " / ".
	if(p.getParentFile() != null && AppUtils.isImagePath(mainFile.getName())) {
		
		int lastSlash = aPath.lastIndexOf('/');
		detail1.setText(lastSlash > 0 ? (" " + aPath.substring(0, lastSlash+1) + " ") : " / ");
		detail3R.setText(p.getName());
		detail4R.setText(secondFile.getParentFile().getName());
		msgView.setText(StringIds.nextopen3);
	}
	else	{
		// Adds a trailing slash unless one is already there and pads with spaces, so "/x" becomes
		// " /x/ ".
		detail1.setText(aPath.endsWith("/") ? (" " + aPath + " ") : " " + aPath + "/ ");
		detail3R.setText(mainFile.getName());
		detail4R.setText(secondFile.getName());
	}
	}
	else {
		detail1.setText(aPath.endsWith("/") ? (" " + aPath + " ") : " " + aPath + "/ ");
		detail2.setText(mainFile.getName());
	}
	adBox = (ViewGroup)findViewById(ViewIds.adbox); 
	// adSlot is measured once here and reused by every startAd call.
	if(MainActivity.adMode == 1) { adBox.setVisibility(ViewGroup.VISIBLE); adSlot = AdBannerController.fitAdHeight(adBox, this); }
	}
	@Override public void onResume() {
		super.onResume();
		ActivityTracker.onActivityOpened(this);
		final Activity host = MainActivity.activeActivity;
		// The activity closes itself when the activity it copies orientation from is gone or
		// finishing.
		if(host == null || host.isFinishing() || MainActivity.activeActivity.isDestroyed()) { finish(); return; }
		BrowserUtils.applyOrientation(this, MainActivity.activeActivity);
		AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}
	@Override public void onDestroy() {
	  super.onDestroy();
	  if(ad!=null) {
	    ad.stopRefresh();
	    ad = null;
	  }
	}
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back reports RESULT_OK with no file extra, the same as clsQuestion, so callers
                // can tell it apart from goLast only by the missing extra.
                setResult(RESULT_OK, new Intent());
			finish();
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }

	private boolean hasNext;
	private String viewer;
	private File mainFile;
	private File secondFile;
	public void clsQuestion(View v) {
		setResult(RESULT_OK, new Intent());
		finish();
	}
	public void goLast(View v) {
		// When a second file was given, that file is the one returned; the intent carries no
		// action.
		Intent o = new Intent((String)null);
		o.putExtra("file", (secondFile==null?mainFile:secondFile).getAbsolutePath());
		o.putExtra("next", hasNext);
		o.putExtra("viewer", viewer);
		setResult(RESULT_OK, o);
 		finish();
	}
	private View background;
	ViewGroup adBox;
	AdBannerController ad;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus) {
			// Focus is pulled to the background view each time the window regains focus, and then
			// the banner is rebuilt.
			background.requestFocus();
			startAd();
		} else {
			if(ad!=null) { ad.stopRefresh(); ad = null; }
		}
	}
	private int adSlot;
	public void startAd() {
		if(ad!=null) { ad.stopRefresh(); }
		if(MainActivity.adMode == 1) {
			(ad = AdBannerController.createFluidBanner(adBox, this, adSlot)).flushPending();
		}
	}

	/**
	 * Set in onCreate to the most recently created instance.
	 */
	static QuestionActivity current;
}
