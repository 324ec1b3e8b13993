/*
 * Shows a four-digit PIN pad that unlocks the app (mode 0), sets a new PIN by asking for it twice
 * (mode 1), or removes the stored PIN (mode 2), with the mode taken from the "setting" intent
 * extra. The stored PIN, theme flags, orientation and fullscreen settings are static fields on
 * MainActivity that this screen reads and writes. PadAdapter builds twelve keypad cells whose
 * clicks all go to onPadKey, which appends to pinBuffer and fills one dot per digit. On the fourth
 * digit, confirmPin or a delayed checkPin decides the outcome and finishes with RESULT_OK on
 * success.
 */
package my.download;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

public class LockScreenActivity extends Activity {

    /**
     * Holds the zero to four digits typed so far; its length alone decides which dot onPadKey
     * fills or empties next.
     */
    StringBuilder pinBuffer = new StringBuilder();
    /**
     * Created with the activity on the main thread, so the runnables resetPinDisplay posts here
     * run on the UI thread and may touch views.
     */
    Handler handler = new Handler();
    /**
     * pinDot1 to pinDot4 mirror buffer positions 0 to 3; pinGroup is the container that gets
     * shaken on a wrong entry.
     */
    View pinDot1, pinDot2, pinDot3, pinDot4, pinGroup;
    /**
     * Decoded once in onCreate for the current theme; the same two instances are shared by all
     * four dots.
     */
    Drawable emptyDotDrawable, filledDotDrawable;
    TextView descriptionText;
    /**
     * mode is 0 for unlock, 1 for set, 2 for clear. orientation holds a
     * Configuration.ORIENTATION_* value fixed in onCreate and read later by PadAdapter when the
     * orientation setting is automatic.
     */
    int mode, orientation;
    /**
     * Captured once in onCreate; it selects the compact layout, the first keypad mapping and the
     * smaller key font.
     */
    boolean inMultiWindow;
    View decorView;
    private String firstPin; // 비밀번호 설정 시 1단계에서 입력한 값 저장

    /**
     * The order matters: settings must be loaded before the theme is applied, the theme before
     * setContentView, and the layout before any findViewById.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 프로세스 복원 또는 부모 Activity가 닫혔는지 확인
        String className = getIntent().getStringExtra("class");
        if (className != null) {
            // Keeps only the simple class name, e.g. "my.download.MainActivity" becomes
            // "MainActivity"; with no dot, lastIndexOf gives -1, so the whole string is kept.
            className = className.substring(className.lastIndexOf('.') + 1);
            if ("MainActivity".equals(className)) {
                // For each known name, a null static instance makes the lock close before building
                // any UI; unknown names and a missing extra fall through and the lock is shown.
                if (MainActivity.instance == null) { finish(); return; }
            }
            else if ("ImageViewActivity".equals(className)) {
                if (ImageViewActivity.instance == null) { finish(); return; }
            }
            else if ("ImageRecycleViewActivity".equals(className)) {
                if (ImageRecycleViewActivity.instance == null) { finish(); return; }
            }
            else if ("TextViewActivity".equals(className)) {
                if (TextViewActivity.instance == null) { finish(); return; }
            }
            else if ("TextRecycleViewActivity".equals(className)) {
                if (TextRecycleViewActivity.instance == null) { finish(); return; }
            }
        }

        // 재생성된 경우 설정 다시 불러오기
        if (savedInstanceState != null) {
            // A non-null bundle means the activity was recreated, so the static settings are
            // reloaded before applyTheme and the layout choice below read them.
            MainActivity.initActivity(this);
            MainActivity.loadSettings(getSharedPreferences("guelga-pref",MODE_PRIVATE));
        }

        // setContentView 전에 테마 적용
        AppUtils.applyTheme(this, false);

        decorView = getWindow().getDecorView();
        // Any mode above 0 hides the status bar; mode 2 also keeps the navigation bar hidden.
        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (MainActivity.fullscreenMode==2) {
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Reacts only when the hide-navigation flag has been cleared, so
                        // re-applying the mask does not loop on its own callback.
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            // 표시되었으면 다시 숨김
                            final int mask = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            decorView.setSystemUiVisibility(mask);
                        }
                    }
                });
            }
        }

        // This intent value survives only in multi-window mode; every other branch overwrites it
        // with the orientation it actually locks to.
        orientation = getIntent().getIntExtra("orient",Configuration.ORIENTATION_PORTRAIT);
        inMultiWindow = isInMultiWindowMode();
        // In multi-window mode no orientation is requested and the compact layout is used.
        if (inMultiWindow)
            setContentView(LayoutIds.lockscreen_min);
        else if (MainActivity.orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) { // Screen Orientation: Portrait or Landscape
            setRequestedOrientation(MainActivity.orientation);
            if (MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                setContentView(LayoutIds.lockscreen_land);
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            } else {
                setContentView(LayoutIds.lockscreen_port);
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }
        } else { // Screen Orientation: Automatic
            // Automatic mode pins the requested orientation to the current rotation: ROTATION_90
            // gives LANDSCAPE, ROTATION_270 REVERSE_LANDSCAPE, ROTATION_180 REVERSE_PORTRAIT, and
            // ROTATION_0 falls to the final PORTRAIT branch.
            Display display = getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            if (rotation == Surface.ROTATION_90) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                setContentView(LayoutIds.lockscreen_land);
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            } else if (rotation == Surface.ROTATION_270) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                setContentView(LayoutIds.lockscreen_land);
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            } else if (rotation == Surface.ROTATION_180) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                setContentView(LayoutIds.lockscreen_port);
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setContentView(LayoutIds.lockscreen_port);
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }
        }

        Resources res = getResources();
        BitmapDrawable bg;
        // Tests the second byte of themeFlags: 0x0103 masks to 0x0100, which is 256, so the "_r"
        // pattern is used; any other second byte uses the plain one. The same test picks the dot,
        // key and text variants below.
        if ((MainActivity.themeFlags&0xFF00)== 256)
            bg = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, DrawableIds.pattern_r));
        else
            bg = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, DrawableIds.pattern));
        // Repeating on both axes tiles the decoded bitmap across the whole background view.
        bg.setTileModeX(Shader.TileMode.REPEAT);
        bg.setTileModeY(Shader.TileMode.REPEAT);
        findViewById(ViewIds.bg).setBackground(bg);

        GridView gridView = (GridView) findViewById(ViewIds.gridview);
        gridView.setAdapter(new PadAdapter());

        pinGroup = findViewById(ViewIds.pwgrp);
        // The dots are looked up inside pinGroup, so the shake animation on the group moves all
        // four together.
        pinDot1 = pinGroup.findViewById(ViewIds.pw1);
        pinDot2 = pinGroup.findViewById(ViewIds.pw2);
        pinDot3 = pinGroup.findViewById(ViewIds.pw3);
        pinDot4 = pinGroup.findViewById(ViewIds.pw4);

        if ((MainActivity.themeFlags&0xFF00)== 256) {
            emptyDotDrawable = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, DrawableIds.circle_r_empty));
            filledDotDrawable = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, DrawableIds.circle_r));
        } else {
            emptyDotDrawable = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, DrawableIds.circle_empty));
            filledDotDrawable = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, DrawableIds.circle));
        }
        pinDot1.setBackgroundDrawable(emptyDotDrawable);
        pinDot2.setBackgroundDrawable(emptyDotDrawable);
        pinDot3.setBackgroundDrawable(emptyDotDrawable);
        pinDot4.setBackgroundDrawable(emptyDotDrawable);

        descriptionText = (TextView)findViewById(ViewIds.lock_desc);

        // Unknown values act like neither 1 nor 2 in the title and key handling, and anything
        // other than 2 makes checkPin unlock rather than clear.
        mode = getIntent().getIntExtra("setting",0);
        // Without a stored PIN there is nothing to unlock: the lock closes at once, and the
        // activity that started it resumes.
        if (mode==0 && MainActivity.ftpTarget==null) {
            finish();
            return;
        }

        // Mode 0 keeps the title from the layout; modes 1 and 2 replace it.
        if (mode==1) {
        // 비밀번호 설정
          ((TextView)findViewById(ViewIds.lock_title)).setText(StringIds.inputtitle2);
        } else if (mode==2) {
        // 비밀번호 해제
          ((TextView)findViewById(ViewIds.lock_title)).setText(StringIds.inputtitle3);
        }
    }

    /**
     * Back in unlock mode finishes every tracked activity instance that is still set, so the app
     * closes instead of showing the screens behind the lock. In modes 1 and 2 only the lock
     * closes, and with no setResult call the caller receives the default RESULT_CANCELED.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mode==0) {
                if (TextViewActivity.instance!=null)
                    TextViewActivity.instance.finish();
                if (TextRecycleViewActivity.instance!=null)
                    TextRecycleViewActivity.instance.finish();
                if (ImageViewActivity.instance!=null)
                    ImageViewActivity.instance.finish();
                if (ImageRecycleViewActivity.instance!=null)
                    ImageRecycleViewActivity.instance.finish();
                if (ImageRecycleViewHorizontal.instance!=null)
                    ImageRecycleViewHorizontal.instance.finish();
                if (QuestionActivity.current!=null)
                    QuestionActivity.current.finish();
                if (MainActivity.instance!=null)
                    MainActivity.instance.finish();
            }
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on every return to the foreground, so window brightness and the hidden navigation bar
     * are re-applied each time, not only in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);
        if (MainActivity.fullscreenMode==2) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Clears the buffer and the dots 10 ms later on the handler rather than at once; a null
     * message keeps the current description text.
     */
    private void resetPinDisplay(final String message) {
        handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    pinBuffer.setLength(0);
                    pinDot1.setBackgroundDrawable(emptyDotDrawable);
                    pinDot2.setBackgroundDrawable(emptyDotDrawable);
                    pinDot3.setBackgroundDrawable(emptyDotDrawable);
                    pinDot4.setBackgroundDrawable(emptyDotDrawable);
                    if (message != null) descriptionText.setText(message);
                }
            }, 10);
    }

    /**
     * Ignores anything but a full four digits. The first full entry is kept in firstPin and the
     * user is asked again; a matching second entry becomes the stored PIN. Example: 1234 then 1234
     * sets MainActivity.ftpTarget to "1234" and returns RESULT_OK; 1234 then 4321 drops firstPin,
     * so the next entry starts over as step one.
     */
    private void confirmPin() {
        if (pinBuffer.length() != 4) return;

        if (firstPin == null) {
            firstPin = pinBuffer.toString();
            resetPinDisplay(getString(StringIds.inputpw2));
        } else {
            if (firstPin.equals(pinBuffer.toString())) {
                MainActivity.ftpTarget = firstPin;
                Toast.makeText(this, StringIds.inputpwok, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            } else {
                firstPin = null;
                resetPinDisplay(getString(StringIds.inputpw));
                Toast.makeText(this, StringIds.inputpwerror, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * clear is true only in mode 2: a match wipes the stored PIN, marks it cleared and saves
     * settings before closing. In mode 0 a match only shows the success text and closes with
     * RESULT_OK.
     */
    private void checkPin(final boolean clear) {
        if (pinBuffer.length() != 4) return;

        // If no PIN is stored, MainActivity.ftpTarget is null and equals returns false, so every
        // entry is treated as wrong.
        if (pinBuffer.toString().equals(MainActivity.ftpTarget)) {
            if (clear) {
                MainActivity.ftpTarget = null;
                MainActivity.passwordCleared = true;
                MainActivity.saveSettings(this);
                Toast.makeText(this, StringIds.clearpwok, Toast.LENGTH_SHORT).show();
            } else {
                descriptionText.setText(StringIds.inputpwok2);
            }
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        } else {
            // A wrong entry shakes the dot group; the text turns red when the animation starts and
            // the prompt is restored when it ends.
            Animation shake = AnimationUtils.loadAnimation(this, AnimIds.shake);
            shake.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        descriptionText.setTextColor(0xFFE7492E);
                        descriptionText.setText(StringIds.inputpwerror);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Passing null keeps the delayed reset from overwriting the prompt text
                        // set on the next lines.
                        resetPinDisplay(null);
                        // Uses the same second-byte theme test as onCreate to pick black or white
                        // text after the red error color.
                        descriptionText.setTextColor((MainActivity.themeFlags&0xff00) == 256 ? 0xFF000000 : 0xFFFFFFFF);
                        descriptionText.setText(StringIds.inputpw);
                    }
                });
            pinGroup.startAnimation(shake);
        }
    }

    /**
     * The nested length tests pick the dot matching the current length: 0 fills dot 1, 1 fills dot
     * 2, 2 fills dot 3, and 3 fills dot 4 and submits. "C" removes the last digit and empties its
     * dot, e.g. after "1", "2", "C" the buffer is "1" and dot 2 is empty; on an empty buffer it
     * does nothing.
     */
    private void onPadKey(Button button) {
        String keyText = button.getText().toString();
        if (keyText.equals("C")) {
            if (pinBuffer.length() > 3) {
                pinDot4.setBackgroundDrawable(emptyDotDrawable);
                pinBuffer.deleteCharAt(3);
            } else if (pinBuffer.length() > 2) {
                pinDot3.setBackgroundDrawable(emptyDotDrawable);
                pinBuffer.deleteCharAt(2);
            } else if (pinBuffer.length() > 1) {
                pinDot2.setBackgroundDrawable(emptyDotDrawable);
                pinBuffer.deleteCharAt(1);
            } else if (pinBuffer.length() > 0) {
                pinDot1.setBackgroundDrawable(emptyDotDrawable);
                pinBuffer.deleteCharAt(0);
            }
        } else {
            if (pinBuffer.length() > 0) {
                if (pinBuffer.length() > 1) {
                    if (pinBuffer.length() == 3) {
                        pinBuffer.append(keyText);
                        pinDot4.setBackgroundDrawable(filledDotDrawable);

                        // Mode 1 checks right away, since confirmPin only resets or closes; modes
                        // 0 and 2 go through the delayed check below.
                        if (mode == 1) {
                            confirmPin();
                        } else {
                            // Posting the check 100 ms later lets the frame with the filled fourth
                            // dot be drawn before the screen closes or shakes.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable(){
                                    @Override
                                    public void run() {
                                        // Only mode 2 clears the stored PIN; mode 0 just unlocks.
                                        checkPin(mode==2);
                                    }
                                }, 100);
                        }

                        // Returns so the fourth digit is not appended again by the branches below.
                        return;
                    }
                    pinBuffer.append(keyText);
                    pinDot3.setBackgroundDrawable(filledDotDrawable);
                } else {
                    pinBuffer.append(keyText);
                    pinDot2.setBackgroundDrawable(filledDotDrawable);
                }
            } else {
                pinBuffer.append(keyText);
                pinDot1.setBackgroundDrawable(filledDotDrawable);
            }
        }
    }

    /**
     * Always reports twelve cells; getItem and getItemId carry no data because each key's text and
     * click listener are set directly on its view.
     */
    class PadAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 12;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Maps positions as 0–4 to "1"–"5", 5 to "C", 6–9 to their own digit, 10 to "0" and 11 to
         * a blank transparent cell. Example: position 7 shows "7". Styling and the listener are
         * set only when a new button is created; a recycled button is only relabelled.
         */
        private View createKeyLayoutOne(int keyPosition, View viewKey) {
            if (keyPosition == 11) {
                if (viewKey == null)
                    viewKey = new View(LockScreenActivity.this);

                viewKey.setBackgroundColor(Color.TRANSPARENT);
                return viewKey;
            }
            // Keys are 16 sp in multi-window mode and 20 sp otherwise.
            int fontSize = inMultiWindow ? 16 : 20;

            Button button;
            if (viewKey == null) {
                button = new Button(LockScreenActivity.this);
                // Position 5 is the "C" key and gets the darker style.
                if (keyPosition == 5) {
                    if ((MainActivity.themeFlags&0xff00) == 256) {
                        button.setTextColor(0xFF606060);
                        button.setBackgroundResource(DrawableIds.q_dark_w);
                    } else {
                        button.setTextColor(0xFFA0A0A0);
                        button.setBackgroundResource(DrawableIds.q_dark);
                    }
                } else {
                    if ((MainActivity.themeFlags&0xff00) == 256) {
                        button.setTextColor(0xFF101010);
                        button.setBackgroundResource(DrawableIds.q_grey2_w);
                    } else {
                        button.setTextColor(0xFFE0E0E0);
                        button.setBackgroundResource(DrawableIds.q_grey2);
                    }
                }
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                button.setTypeface(Typeface.DEFAULT_BOLD);
                button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPadKey((Button)v);
                        } } );
            } else {
                button = (Button)viewKey;
            }

            String keyText;
            if (keyPosition == 5) {
                keyText = "C";
            } else if (keyPosition < 5) {
                keyText = String.valueOf(keyPosition + 1);
            } else if (keyPosition == 10) {
                keyText = "0";
            } else {
                keyText = String.valueOf(keyPosition);
            }
            button.setText(keyText);

            return button;
        }

        /**
         * Maps positions as 0–8 to "1"–"9", 9 to a blank transparent cell, 10 to "0" and 11 to
         * "C". Example: position 4 shows "5". As in the other mapping, only newly created buttons
         * are styled and given the click listener.
         */
        private View createKeyLayoutTwo(int keyPosition, View viewKey, ViewGroup parent) {
            Button button;
            if (keyPosition == 9) {
                if (viewKey == null)
                    viewKey = new View(LockScreenActivity.this);

                viewKey.setBackgroundColor(Color.TRANSPARENT);
                return viewKey;
            } else if (viewKey == null) {
                button = new Button(LockScreenActivity.this);
                // Position 11 is the "C" key in this mapping and gets the darker style.
                if (keyPosition == 11) {
                    if ((MainActivity.themeFlags&0xff00) == 256) {
                        button.setTextColor(0xFF606060);
                        button.setBackgroundResource(DrawableIds.q_dark_w);
                    } else {
                        button.setTextColor(0xFFA0A0A0);
                        button.setBackgroundResource(DrawableIds.q_dark);
                    }
                } else {
                    if ((MainActivity.themeFlags&0xff00) == 256) {
                        button.setTextColor(0xFF101010);
                        button.setBackgroundResource(DrawableIds.q_grey2_w);
                    } else {
                        button.setTextColor(0xFFE0E0E0);
                        button.setBackgroundResource(DrawableIds.q_grey2);
                    }
                }
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                button.setTypeface(Typeface.DEFAULT_BOLD);
                button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPadKey((Button)v);
                        } } );
            } else {
                button = (Button)viewKey;
            }

            String keyText;
            if (keyPosition == 11) {
                keyText = "C";
            } else if (keyPosition < 9) {
                keyText = String.valueOf(keyPosition + 1);
            } else if (keyPosition == 10){
                keyText = "0";
            } else {
                return button;
            }
            button.setText(keyText);

            return button;
        }

        /**
         * A landscape setting or multi-window mode uses the first mapping, a portrait setting the
         * second; any other setting, including SENSOR, chooses by the orientation field fixed in
         * onCreate.
         */
        @Override
        public View getView(int keyPosition, View viewKey, ViewGroup parent) {
            if (MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE 
             || MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE 
             || inMultiWindow) {
                return createKeyLayoutOne(keyPosition,viewKey);
            } else { // Screen Orientation: Portrait or Sensor
                if (MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                 || MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                    return createKeyLayoutTwo(keyPosition,viewKey,parent);
                } else { // Sensor
                    if (orientation != Configuration.ORIENTATION_LANDSCAPE)
                        return createKeyLayoutTwo(keyPosition,viewKey,parent);
                    else
                        return createKeyLayoutOne(keyPosition,viewKey);
                }
            }
        }
    }
}
