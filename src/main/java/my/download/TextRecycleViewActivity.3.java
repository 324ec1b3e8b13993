package my.download;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import app.textflow.TextFlow;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import speech.SpeechEngine;

public class TextRecycleViewActivity extends Activity implements ValueStore {
    static float density;
    static SpeechEngine sSpeechEngine;
    boolean optionsBusy;
    ImageButton menuButton;
    boolean isRestoring;
    ImageButton menuButton2;
    int horizontalPadding;
    boolean ttsReady;
    TextDocument document;
    int verticalPadding;
    boolean fromMain;
    int textColor;
    boolean openNext;
    int fontSize2;
    int fontCount;
    int bgColor;
    int pageIndex;
    boolean isNumberPagination;
    float textScaleX;
    int currentChapter2;
    String bgColorName;
    int selectedIndex;
    boolean systemUiChanged;
    String fontName;
    int adapterMode;
    boolean shadowEnabled;
    boolean ttsServiceMode;
    boolean loadPending;
    boolean bold;
    boolean keepPosition;
    boolean italic;
    int viewWidth;
    boolean hasMoreContent;
    boolean underline;
    int bitmapHeight;
    boolean isWaiting;
    boolean archive;
    int charCount;
    boolean isEmbedded;
    boolean epubPlainMode;
    long lastTouchTime;
    boolean isEpub;
    boolean layoutApplied;
    boolean isHighlighting;
    int rowSpacing;
    boolean isLocked;
    int ttsEngineId;
    int reopenMode;
    int playBottom;
    String charsetName;
    MyRecylerView recyclerView;
    int viewMode;
    int pageCount;
    boolean progressFinished;
    LinearLayoutManager layoutManager;
    int adHeight;
    ProgressBar progressBar;
    AudioManager.OnAudioFocusChangeListener focusListener;
    int chapterLimit;
    long lastLoadTime;
    View topBar;
    int autoSlideDelay;
    View bottomBar;
    int bookMargin;
    int scrollOffset;
    View bottomBar2;
    View contentView; // dummy for keyboard
    String customFontPath;
    View lastSearch;
    String lastSearchText;
    boolean autoScrolling;
    View bottomBar3;
    boolean autoScrollEnabled;
    View bottomView;
    ViewGroup adBox;
    int pageChars;
    ImageButton playButton;
    boolean searchActive;
    ImageButton ttsButton;
    boolean adLoaded;
    Bitmap backgroundBitmap;
    TextView timeView;
    TextView fileView;
    String suppressImageText;
    TextView pageView;
    private SimpleDateFormat dateFormat;
    ImageView batteryView;
    String filePath;
    View decorView;
    int imagePadding;
    Bitmap pageBitmap;
    boolean canResume;
    boolean menuVisible;
    PageAdapter adapter;
    TextFlow textFlow;
    boolean isOptionsOpen;
    boolean paused;
    ViewerTask viewerTask;
    boolean resumed;
    Integer pendingPosition;
    boolean touching;
    boolean ttsAutoStart;
    boolean fromLauncher;
    MyView2.ViewState viewState = new MyView2.ViewState();
    protected float lineSpacing = 1.6F;
    float[] hsvValues = new float[3];
    final int fontSizeBase;
    private Date lastDate;
    ArrayList ttsLanguages;
    private final Runnable updateRunnable;
    private int lastRequestedPage;
    ViewerOptions viewerOptions;
    Paint textPaint;

    private void loadIntentContent() {
        // 배터리와 TTS 제어 브로드캐스트 수신 등록
        if (Build.VERSION.SDK_INT > 33) {
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), RECEIVER_NOT_EXPORTED);
            registerReceiver(ttsReceiver, new IntentFilter("Dorvitra.Stop.TTS"), RECEIVER_EXPORTED);
            registerReceiver(ttsReceiver, new IntentFilter("Dorvitra.Pause.TTS"), RECEIVER_EXPORTED);
            registerReceiver(ttsReceiver, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"), RECEIVER_EXPORTED);
        } else {
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            registerReceiver(ttsReceiver, new IntentFilter("Dorvitra.Stop.TTS"));
            registerReceiver(ttsReceiver, new IntentFilter("Dorvitra.Pause.TTS"));
            registerReceiver(ttsReceiver, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));
        }

        Intent intent = getIntent();
        archive = intent.getBooleanExtra("archive", false);
        TextViewActivity.OpenResult result;
        if(!fromLauncher) {
            adapterMode = 6;
            result = TextViewActivity.resolveIntent(this, intent, archive);
            if(result!=null && result.redirected) return;
            // Error 1024 means the file must be opened by the image viewer instead. The caller
            // gets the file and a prepared message, and this screen finishes.
            if(result!=null && result.errorCode == 1024) {
                Intent intent1 = new Intent();
                intent1.putExtra("file", result.errorMessage);
                intent1.putExtra("force-imageviewer", true);
                String str = getString(StringIds.launchas);
                intent1.putExtra("msg",str.replace("{0}", getString(StringIds.imageviewer)));
                setResult(RESULT_OK, intent1);
                isWaiting = true;
                finish();
                return;
            }
            if(result == null || result.document == null) {
                isWaiting = true;
                // If reportErrorSimple does not handle the error, a toast is shown and the screen
                // closes one second later. Every early exit sets isWaiting before it returns.
                if (!AppUtils.reportErrorSimple(TextRecycleViewActivity.this, result == null ? null : "opt:"+result.errorCode+"\nerror:"+result.errorMessage)) {
                    Toast.makeText(TextRecycleViewActivity.this, StringIds.nofile, Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(() -> {
                        closeActivity();
                    }, 1000);
                }
                return;
            }
        } else {
            // The launcher hands the open result over through a static field. It is cleared right
            // away so it is used only once; a missing result closes the screen.
            TextViewActivity.OpenResult viewState = TextViewLauncher.viewState;
            TextViewLauncher.viewState = null;
            if(null == viewState) {
                isWaiting = true;
                finish();
                return;
            }
            result = viewState;
            runOnUiThread(() -> {
                openBookViewer(viewState);
            });

        }

        TextViewView.autoNextMode = intent.getIntExtra("autonext", 0);

        // When opening the next file or in autonext mode 2, reading starts at the top, unless the
        // position is kept or bits 8 to 23 of openFlags are set.
        if(!keepPosition && (MainActivity.openFlags & 0xffff00) == 0 && (openNext || TextViewView.autoNextMode == 2)) {
            result.line = 0;
            result.subIndex = 0;
            result.anchor = null;
        }

        int autoNext = TextViewView.autoNextMode;
        // Autonext mode 2 starts TTS on its own and mode 6 starts auto scroll.
        if (autoNext == 2) {
            isOptionsOpen = true;
            ttsAutoStart = true;
            menuVisible = false;
            optionsBusy = false;
        } else if(autoNext == 6) {
            autoScrollEnabled = true;
        }
        isEmbedded = result.historyFound;
        document = result.document;
        // A negative saved line marks the document as locked.
        isLocked = result.line<0;

        // 히스토리 복원
        MainActivity.currentUri = document.getUri();
        charCount = result.subIndex;
        charsetName = result.anchor;

        currentChapter2 = result.line;

        if(isEpub) {
            ((BookPageSource)document).reload();
            chapterLimit = reopenMode = ((BookPageSource)document).getCurrentPage();
            if(result.option!=null) {
                if(result.option.equals("2")) viewMode = 2;
                else if(!result.option.equals("-")) {
                    fontName = "embed"+result.option;
                }
            }
        }

        epubPlainMode = isEpub && (MainActivity.viewFlags & 0x00100000) == 0 && (MainActivity.epubFlags & 0x8000) == 0;

        loadPending = true;
        // Layout is applied only once. It needs a measured bitmapHeight and an adapter. Until both
        // exist, loadPending stays set so the work can run later.
        if (!layoutApplied && bitmapHeight > 0 && adapter != null) {
            layoutApplied = true;
            updateSplitMode();
            synchronized (this) {
                applyTypeface(true);
            }
        }
    }

     static void shutdownTts() {
        SpeechEngine engine = sSpeechEngine;
        if (engine != null) {
            try {
                engine.stop();
                // The finally block clears the static engine even when stop or shutdown throws, so
                // the next start creates a new one. Exceptions are ignored.
                sSpeechEngine.shutdown();
            } catch (Exception ignored) {
            } finally {
                sSpeechEngine = null;
            }
        }
    }

    private void loadBackgroundBitmap(int resourceId, boolean forceReload) {
        // Decoding is skipped when a usable bitmap is already loaded, unless forceReload is set or
        // the old bitmap was recycled.
        if (!forceReload && backgroundBitmap != null && !backgroundBitmap.isRecycled()) return;
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        Bitmap original = backgroundBitmap;
        // The bitmap is scaled to the current view size, so viewWidth and bitmapHeight must be set
        // before this runs.
        backgroundBitmap = AppUtils2.scaleBitmap(original,
                original.getWidth(), original.getHeight(), viewWidth, bitmapHeight);
    }

    private void setupViews() {
        SharedPreferences prefs = getSharedPreferences("guelga-pref", 0);
        MainActivity.setup(this);
        MainActivity.loadSettings(prefs);
        Intent intent = getIntent();
        fromMain = intent.getBooleanExtra("fromMain", false);
        fromLauncher = intent.getBooleanExtra("fromlauncher",false);
        boolean unlocked = intent.getBooleanExtra("unlocked",false);
        // A device that was already unlocked skips the PIN check. Otherwise resuming is allowed
        // only when no numeric PIN is set.
        if(unlocked) canResume = true;
        else {
            canResume = !AppUtils2.isPinNumeric();
        }

        AppUtils.applyThemeToActivity(this, false);

        decorView = getWindow().getDecorView();

        // region 아래 네비게이션 바 자동 숨김
        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (MainActivity.fullscreenMode == 2) {
                // Mode 2 hides the navigation bar again every time it reappears and records that
                // the system UI changed.
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                        systemUiChanged = true;
                    }
                });
            }
        }
        // endregion

        setContentView(LayoutIds.textrecycle);

        bottomBar2 = findViewById(ViewIds.bg);
        recyclerView = bottomBar2.findViewById(ViewIds.recycleview);
        bottomBar3 = findViewById(ViewIds.helpbtns);
        bottomView = bottomBar3.findViewById(ViewIds.helpbtn);

        layoutManager = new LinearLayoutManagerWithSmoothScroller(this, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);


        topBar = bottomBar2.findViewById(ViewIds.ihead);
        timeView = topBar.findViewById(ViewIds.itime);
        fileView = topBar.findViewById(ViewIds.ifile);
        AppUtils2.setEllipsizeMode(fileView, true);
        pageView = topBar.findViewById(ViewIds.ipage);
        batteryView = topBar.findViewById(ViewIds.ibattery);

        menuButton = findViewById(ViewIds.menub);
        menuButton2 = findViewById(ViewIds.menub2);

        adBox = bottomBar2.findViewById(ViewIds.adbox);
        // The ad box is shown only below premium level 1. Its height is kept so the layout can
        // account for it.
        if(MainActivity.premiumLevel <= 0) {
            adBox.setVisibility(View.VISIBLE);
            adHeight = AdBannerController.sizeToFullWidth(adBox,this);
        }

        // Volume keys adjust the music stream, which is the one used for speech.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        openNext = intent.getBooleanExtra("next", false);
        MainActivity.pendingReload = false;
        isEpub = isEpubIntent(intent);
        isHighlighting = isEpub && (MainActivity.epubFlags & 0x8000) != 0;

        if ((MainActivity.layoutFlags & 0xFF) != 0 && (MainActivity.layoutFlags & 0xff0000) <= 0 && !isPageLayout()) {
            rowSpacing = getResources().getDimensionPixelSize(DimenResources.maru_row_text_size3);
        } else {
            rowSpacing = 0;
        }

        // Settings are applied here only when neither the main screen nor the launcher started
        // this screen.
        if (!fromMain && !fromLauncher)
            MainActivity.applySettings(prefs, this);

        playButton =  (bottomBar = bottomBar2.findViewById(ViewIds.buttons2)).findViewById(ViewIds.play);

        playButton.setOnClickListener(new View.OnClickListener() {
            private void startPlay() {
                acquireAudioControl();
                startReading(4);
            }

            @Override
            public void onClick(View view) {
                // With a chosen engine, the first press only starts the engine, and later presses
                // continue only once it reports ready.
                if (ttsEngineId != 0) {
                    if (!ttsReady)
                        ttsReady = TtsSettingsController.initEngine(TextRecycleViewActivity.this, ttsEngineId);
                    else if (!TtsSettingsController.checkReady(TextRecycleViewActivity.this))
                        return;

                } else {
                    if (!TtsSettingsController.checkReady(TextRecycleViewActivity.this))
                        return;
                }
                String[] arg = MainActivity.ttsSettings.split(":");
                // The fourth ':' field of ttsSettings selects the notice. It falls back to 0 when
                // missing or not a number.
                int color = arg.length>3?AppUtils.parseInt(arg[3], 0):0;
                if (!isOptionsOpen && TtsSettingsController.needsNotice(color, TextRecycleViewActivity.this)) {
                    TtsSettingsController.showNotice(color, TextRecycleViewActivity.this, this::startPlay);
                } else {
                    acquireAudioControl();
                    startReading(4);
                }
            }
        });
        ttsButton = bottomBar.findViewById(ViewIds.tts);
        ttsButton.setBackgroundResource(DrawableIds.tts_setupx);
        ttsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button stops playback while optionsBusy is set and otherwise starts TTS
                // on the visible range.
                if(optionsBusy) {
                    isOptionsOpen = true;
                    optionsBusy = false;
                    stopTtsPlayback();
                } else startTts(true, getVisibleRange());
            }
        });

        contentView = findViewById(ViewIds.dummy4keyboard);
        lastSearch = findViewById(ViewIds.lastsearch);

        initPages();

        applyPreferences(prefs);
        if (isPageLayout()) recyclerView.setPadding(0, verticalPadding, 0, verticalPadding);
    }

    private void smoothScrollToEnd() {
        View view = recyclerView.getChildAt(recyclerView.getChildCount()-1);
        int position = recyclerView.S(view).k();
        Rect r = new Rect (0, 0, view.getWidth(), view.getHeight()) ;
        int distance = view.getLocalVisibleRect(r) && r.height() < bitmapHeight? r.height():0;
        // Distance left to the end is one bitmapHeight per remaining item, minus the part of the
        // last child already visible. For example, a height of 1000, 8 items and position 5 with
        // 300 px showing gives 3000 - 300 = 2700.
        int totalScrollByPixels = bitmapHeight * (pageCount-position) - distance;
        if ((MainActivity.layoutFlags & 0x00ff0000) < 0x20000) {
            // In this layout each remaining item also has a 3dp gap plus rowSpacing, so that is
            // added once per item.
            totalScrollByPixels += (AppUtils.dpToPx(this, 3.0f) + rowSpacing) * (pageCount-position);
        }
        // 속도 값이 클수록 스크롤 시간이 짧아진다.
        float factor = autoSlideDelay / -50 + 82;
        // Integer division makes the duration factor step in units of 50 ms: a delay of 1000 gives
        // 1000 / -50 + 82 = 62 ms per pixel, and 1030 also gives 62. The 4000 ceiling in
        // changeSpeed keeps the factor at 2 or more; at 4100 it would reach 0. The extra 10 px
        // makes the scroll run slightly past the target.
        recyclerView.smoothScrollBy(0, totalScrollByPixels + 10, null, (int) (factor * totalScrollByPixels));
        autoScrolling = true;
    }

   final void populateTtsLanguages(SpeechEngine engine) {
        ttsLanguages.clear();

        // The app language is listed first when the engine supports it. The rest follow in a fixed
        // order, and the contains checks stop any language appearing twice.
        String lang = AppUtils.getAppLocale().getLanguage();
        // 기본 설정 언어에 따라서 제일 위에 있도록 한다.
        if ("ko".equalsIgnoreCase(lang) && engine.isLanguageAvailable(Locale.KOREAN) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.korean));
        } else if ("ja".equalsIgnoreCase(lang) && engine.isLanguageAvailable(Locale.JAPANESE) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.japanese));
        } else if ("zh".equalsIgnoreCase(lang) && engine.isLanguageAvailable(Locale.CHINESE) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.chinese3));
        } else if ("en".equalsIgnoreCase(lang) && engine.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.english));
        } else if ("es".equalsIgnoreCase(lang) && engine.isLanguageAvailable( AppUtils.spanishLocale) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.spanish));
        } else if ("tr".equalsIgnoreCase(lang) && engine.isLanguageAvailable(AppUtils.turkishLocale) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.turkish));
        }

        if (!ttsLanguages.contains(getString(StringIds.english))  && engine.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.english));
        }
        if (!ttsLanguages.contains(getString(StringIds.korean)) && engine.isLanguageAvailable(Locale.KOREAN) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.korean));
        }
        if (!ttsLanguages.contains(getString(StringIds.japanese)) && engine.isLanguageAvailable(Locale.JAPANESE) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.japanese));
        }
        if (!ttsLanguages.contains(getString(StringIds.chinese3)) && engine.isLanguageAvailable(Locale.CHINESE) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.chinese3));
        }
        if (!ttsLanguages.contains(getString(StringIds.spanish)) && engine.isLanguageAvailable(AppUtils.spanishLocale) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.spanish));
        }
        if (!ttsLanguages.contains(getString(StringIds.turkish)) && engine.isLanguageAvailable(AppUtils.turkishLocale) == TextToSpeech.LANG_AVAILABLE) {
            ttsLanguages.add(getString(StringIds.turkish));
        }
    }

    private void goToAdjacentPage() {
        int firstVisibleItem = layoutManager.Z1();
        int lastVisibleItem = layoutManager.V1();
        // Scrolls back one item. At the first item it calls onTopReached instead, and in auto mode
        // the progress bar restarts.
        if (firstVisibleItem != lastVisibleItem) {
            if (layoutManager.c2() == firstVisibleItem)
            {
                if(firstVisibleItem > 0)
                    layoutManager.smoothScrollToPosition(recyclerView,null,firstVisibleItem-1);
                else onTopReached();

            }
            else {
                layoutManager.smoothScrollToPosition(recyclerView,null,firstVisibleItem);
            }
        } else if(lastVisibleItem > 0)
            layoutManager.smoothScrollToPosition(recyclerView,null,lastVisibleItem-1);
        else onTopReached();
        if(autoScrollEnabled) startProgressBar();
    }

    private void restoreTtsState() {
        if(isOptionsOpen || optionsBusy) {
            isOptionsOpen = true;
            optionsBusy = false;
            // In service mode the engine is shut down completely and the screen-on flag is reset.
            // Otherwise only playback and the UI are stopped.
            if (ttsServiceMode) {
                stopTtsPlayback();
                applyKeepScreenOn(true,false);
                isRestoring = true;
                shutdownTts();
                tryOpenImage();
            } else {
                stopTtsAndUpdateUi();
            }
        }
    }

     final void showFontDialog() {
        String[] names = new String[ReaderView.embeddedFonts.size()];
        int j = 0;
        // Names follow the map's key order, and selectedPosition indexes into the same array.
        Iterator itr = ReaderView.embeddedFonts.keySet().iterator();
        while (itr.hasNext()) {
            String s = (String) itr.next();
            names[j++] = s;
        }
        ListDialog dialog = new ListDialog(this, getString(StringIds.embedfont2), names, -1) {
            @Override
            public void onChosen() {

                // The choice becomes the default embedded font unless shouldShowAgain() is true.
                if(!shouldShowAgain())
                    ReaderView.embeddedFont = names[selectedPosition];

                TextRecycleViewActivity.this.applyEmbeddedFont(names[selectedPosition]);
            }
        };
        dialog.show();
    }

    private boolean changeSpeed(int speed) {
        // Returns false when no auto scroll is running or speed control is switched off in
        // scrollFlags, so the caller can handle the input another way.
        if(!autoScrolling || (MainActivity.scrollFlags & 0x00010000) == 0) return false;
        int max = autoSlideDelay + speed;
        // Slowing down is clamped at 200 and speeding up at 4000. Only the bound in the direction
        // of the change is applied.
        if(speed < 0) {
            max = Math.max(200, max);
        } else
            max = Math.min(4000, max);
        String s;
        if((MainActivity.scrollFlags & 0x8000)!=0) {
            if (max != autoSlideDelay) {
                // Bits 8 to 15 of speedFlags hold the delay divided by 20. The 4000 ceiling stores
                // 200, which fits in the 8 bits; 1000 stores 50.
                MainActivity.speedFlags = (MainActivity.speedFlags & ~0xff00) | (max / 20) << 8;
                autoSlideDelay = max;

                smoothScrollToEnd();
            }
            if ((MainActivity.toastFlags & 0xFF) <= 0) return true;
            // In scroll mode the value is shown in seconds: a delay of 1500 reads as 1.5.
            s = getString(StringIds.speed_suffix).replace("{0}", String.valueOf(autoSlideDelay / 1000f));
        } else {
            if (max != autoSlideDelay) {
                MainActivity.speedFlags = (MainActivity.speedFlags & ~0xff00) | (max / 20) << 8;
                if (document.getLineCount() != 1) {
                    // This shifts the page timer so its start point stays fixed: the old duration
                    // is taken off lastLoadTime and the new one added. With 600 chars per page,
                    // going from 300 to 400 changes 120 s to 90 s. A duration never drops below 2
                    // s.
                    long loadTime = lastLoadTime - Math.max(2, pageChars * 60 / autoSlideDelay) * 1000L;
                    int seconds = Math.max(2, pageChars * 60 / max);
                    lastLoadTime = loadTime + seconds * 1000L;
                    // The progress bar counts tenths of a second, so 90 s gives a maximum of 900.
                    progressBar.setMax(seconds * 10);
                    autoSlideDelay = max;
                    updateAutoScroll();
                }
            }
            if ((MainActivity.toastFlags & 0xFF) <= 0) return true;
            s = autoSlideDelay + getString(StringIds.chars);
        }
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        return true;
    }

    private void applyPreferences(SharedPreferences prefs) {
        suppressImageText = getString(StringIds.surpressimage);
        String languageCode = AppUtils.getAppLocale().getLanguage();
        if(languageCode.equals(Locale.KOREAN.getLanguage()) || languageCode.equals(Locale.ENGLISH.getLanguage()))
            ReaderView.serifEnabled = false;
        else ReaderView.serifEnabled = true;

        textPaint.setAntiAlias(true);
        density = getResources().getDisplayMetrics().density;
        textColor = prefs.getInt("tcolor", 0xffdddddd);

        bgColorName = prefs.getString("bgcolor", "#ff323232");
        bgColor = parseColorCode(bgColorName);
        Color.colorToHSV(bgColor, hsvValues);

        topBar.setBackgroundColor(bgColor);
        bottomBar2.setBackgroundColor(bgColor);
        ReaderView.lineGap = (int) (12 * density);
        ReaderView.defaultPadding = (int) (8 * density);
        ReaderView.baseDpi = (int) (40 * density);
        ReaderView.lineWidth = (int) (2 * density);
        ReaderView.dragThreshold = (int) density;
        int tenDp = (int) (10 * density);
        // The default margins use the same packing as the "padding" pref: 10dp on both halves,
        // which is 20 | 20 << 16 at density 2.
        ReaderView.defaultMargins = tenDp | tenDp << 16;
        ReaderView.baseTextSize = 8 * density;
        imagePadding = (int) (5 * density);
        int defaultSize = (int) getResources().getDimension(DimenResources.maru_textview_fontsize);

        fontSize2 = prefs.getInt("tsize", defaultSize);
        // A stored size of 0 falls back to the dimension resource. A width scale outside 0.5 to
        // 1.5 resets to 1.
        if(fontSize2==0) fontSize2=defaultSize;
        textScaleX = prefs.getFloat("twidth", 1f);
        if(textScaleX < 0.5f || textScaleX > 1.5f) textScaleX = 1f;
        playBottom = prefs.getInt("playbottom", -1);
        // "serif" and "hui" swap to match the locale. A stored embedded font resets the saved
        // pref, but fontName keeps the embedded name for this session.
        if(ReaderView.serifEnabled) {
            fontName = prefs.getString("font", "serif");
            if(fontName.equals("hui")) fontName = "serif";
            else if(fontName.startsWith("embed")) {
                TextViewView.saveFontPref(this, "serif");
            }
        } else {
            fontName = prefs.getString("font", "hui");
            if(fontName.equals("serif")) fontName = "hui";
            else if(fontName.startsWith("embed")) {
                TextViewView.saveFontPref(this, "hui");
            }
        }
        // The pref holds the extra spacing in percent. The default 60 gives 1.6, the same as the
        // field's initial value.
        lineSpacing = (prefs.getInt("space", 60) + 100) / 100f;

        shadowEnabled = prefs.getBoolean("shadow", true);

        bold = prefs.getBoolean("bold", false);

        italic = prefs.getBoolean("italic", false);
        underline = prefs.getBoolean("underline", false);

        // 하위 16비트는 좌우 여백, 상위 16비트는 상하 여백
        int margin =    prefs.getInt("padding", ReaderView.defaultMargins);

        horizontalPadding = margin & 0xffff;
        verticalPadding = margin >> 16 & 0xffff;
        // A zero vertical margin defaults to two thirds of the horizontal one: 30 becomes 20.
        if(verticalPadding == 0) verticalPadding = horizontalPadding * 2 / 3;
        customFontPath = "";
        ReaderView.getSanserifFont();
        ReaderView.getBasicFont();
        ReaderView.loadFonts (this,  "pen".equals(fontName));
        if(fontName.startsWith("custom")) {
            // Drops the 6-character "custom" prefix, leaving the file path. An empty path, a
            // "null" path or a failed load falls back to resolveFont.
            customFontPath = fontName.substring(6);
            boolean loaded = false;
            if(customFontPath != null && customFontPath.length() > 0 && !customFontPath.equals("null")) {
                try {
                    ReaderView.customTypeface = Typeface.createFromFile(customFontPath);
                    loaded = true;
                } catch(Exception e2) {
                    Toast.makeText(this,getString(StringIds.nocustom2), Toast.LENGTH_LONG).show();
                }
            }
            if(!loaded) {
                customFontPath = "";
                ReaderView.customTypeface = TextViewView.resolveFont(this);
            }
        }
        textPaint.setColor(textColor);
        textPaint.setTextSize(fontSize2);
        textPaint.setTextScaleX(textScaleX);

        // Header text uses the body text color when bit 24 of layoutFlags is set.
        int infoColor = (MainActivity.layoutFlags & 0x1000000)!=0?textColor:getInfoColor();
        timeView.setTextColor(infoColor);
        fileView.setTextColor(infoColor);
        pageView.setTextColor(infoColor);

        setBold(bold, false);
        setItalic(italic, false);
        setShadow(shadowEnabled, fontSize2, false);
        recyclerView.setBackgroundColor(isPageLayout()? bgColor : contrastColor(bgColor));

        if(document != null && document instanceof BookPageSource)
            ((BookPageSource)document).setTextColor(textColor);

    }
}
