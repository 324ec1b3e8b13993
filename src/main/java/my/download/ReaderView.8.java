package my.download;

import android.app.Activity;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.Window;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import speech.SpeechEngine;

public abstract class ReaderView extends View {
	static int defaultPadding = 8;
	static Typeface boldTypeface;
	static Typeface serifTypeface;
	static Typeface monoTypeface;
	static SpeechEngine tts;
	static Resources ttsResources;
	static AudioManager audioManager;
	static boolean serifEnabled;
	static Paint sharedPaint;
	static int ttsState;
	private static SoundPool soundPool;
	private static int soundId;
	static HashMap imageCache = new HashMap<>();
	static Typeface defaultTypeface = Typeface.create(Typeface.SANS_SERIF, 0);
	static long animDuration = 800L;
	static StringBuilder textBuffer = new StringBuilder();
	static int pageMode = 0;
	static int minRetry = 2;
	static int retryLimit = 3;
	int lineCount;
	boolean hasColorBar;
	float scrollOffset;
	int lastLineIndex;
	BookSource book;
	boolean drawingLocked;
	private float anchorOffset;
	int pageIndex;
	boolean fullRedraw;
	int highlightMode;
	int speechOption;
	String currentSentence;
	boolean compactMode;
	boolean dialogMode;
	boolean isDragging;
	boolean busy;
	boolean animates;
	boolean allowScreenOff;
	float charSpacing;
	boolean animating;
	boolean forward;
	boolean isSpeakingNext;
	float touchOffset;
	int retryCount;
	int lineHeight;
	int charCount;
	int linesPerPage;
	private boolean animating2;
	int columnOffset;
	private boolean isEpubFull;
	int errorState;
	private int backgroundColor;
	long lastSpeakTime;
	TextViewActivity activity;
	int pageCount;
	int columnIndex;
	String lastError;
	Window window;
	Bitmap bitmapCache;
	private int viewHeight;
	int audioChunks;
	private boolean lastLine;
	private int viewWidth;
	String chapterName;
	private SimpleDateFormat dateFormat;
	private int marginTop;
	private String bookTitle;
	private int textAreaHeight;
	int pageIndex2;
	int animDir;
	PageBitmap currentBitmap;
	int charStart;
	boolean isSwipeDone;
	PageBitmap backMap;
	int firstVisibleIndex;
	int charOffset;
	int cursorLine;
	int columnGap;
	Runnable autoAdvanceTask;
	final Paint textPaint = new Paint();
	final Paint boldPaint = new Paint();
	private final Paint bgPaint = new Paint();
	protected float lineSpacingMultiplier = 1.6F;
	float[] tempValues = new float[3];
	int markStart = -1;
	int markEnd = -1;
	PageMark currentMark = new PageMark();
	PageMark nextMark = new PageMark();
	int touchState;
	ArrayList ttsLanguages;
	final Handler handler;
	private Bundle ttsParams;
	private final Runnable finishRunnable;
	Runnable speakNextRunnable;
	float dragOffset;
	int startLine;
	private final Rect clipRect;
	int columnRemaining;
	PointF touchPoint;
	private PointF currentPoint;
	long touchTime;
	TextPaginator pageLayout;
	private UpdateHandler updateHandler;
	private Path clipPath;
	
	void releaseTimers() {
		PageBitmap current = currentBitmap;
		// Either page bitmap may be null, so each is freed separately.
		if (current != null) current.markFree();
		PageBitmap back = backMap;
		if (back != null) back.markFree();
	}
	
	Bitmap createBitmap(int color) {
		// Colour 0 means pick one: the text colour when bit 0x1000000 is set, otherwise the header
		// colour.
		if (color == 0) {
			if ((MainActivity.screenOnFlags & 0x1000000) != 0) color = textPaint.getColor();
			else color = getHeaderColor();
		}
		return ResourceBitmaps.buildBatteryIcon(activity, color, backgroundColor);
	}
	
	void advance(boolean backward) {
		if (book == null) return;
		
		// In mode 1 with openMode below 4, paging goes through the book itself, with no in-view
		// animation.
		if (book.getMode() == 1 && activity.openMode < 4) {
			if (backward) handleEndOfText(true);
			else {
				String ns = null;
				if (book.getEncodingType() == 1) ns = book.getCharset();
				if (book.previous()) loadBook(false, ns);
				else if (book.getType() == 16) {
					String f = ArchiveDocument.findNextFile(activity, book.getUri(), false, null);
					if (f != null) finishWithNextFile(book.getUri(), f);
				}
			}
			return;
		}
		
		// Turns are ignored while a turn is already running or the view is busy.
		if (animating || animating2 || busy) return;
		stopTts();
		
		touchState = 3;
		forward = backward;
		animating2 = true;
		int i = findAdjacentIndex(backward);
		
		if (MainActivity.turnEffect >= 16) {
			if (backward) {
				if (i < 0 || charStart < 0 || i >= pageLayout.getIndexCount()) {
					handleEndOfText(true);
					// animating2 is cleared on every early exit so that the guard above does not
					// block later turns.
					animating2 = false;
					return;
				}
			} else if (i < 0 || charStart < 0 || i >= pageLayout.getIndexCount()) {
				animating2 = false;
				String ns = null;
				if (book.getEncodingType() == 1) ns = book.getCharset();
				if (book.previous()) loadBook(false, ns);
				else if (book.getType() == 16) {
					String f = ArchiveDocument.findNextFile(activity, book.getUri(), false, null);
					if (f != null) finishWithNextFile(book.getUri(), f);
				}
				return;
			}
			
			int effect = MainActivity.turnEffect;
			// These bits select the animated turn. Any other effect of 16 or more only sets the
			// direction.
			if ((effect & 0x2000) != 0 || (effect & 0x10) != 0 || (effect & 0x20) != 0 || (effect & 0x40) != 0) {
				prepareTurn(backward, i);
				animating = true;
				if (soundPool != null && soundId != 0) soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
				startTurnAnimation();
				if (activity.slideMode) activity.startSlideProgress();
			} else {
				if (soundPool != null && soundId != 0) soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
				setDirection(backward);
				if (activity.slideMode) activity.startSlideProgress();
			}
		} else {
			if (i >= 0 && charStart >= 0 && i < pageLayout.getIndexCount()) {
				charStart = i;
				// For example charStart 45 with 20 lines per page gives page 2. linesPerPage must
				// be non-zero.
				pageIndex2 = charStart / linesPerPage;
				anchorOffset = scrollOffset;
				pageIndex = pageLayout.getLineIndex(charStart);
				invalidate();
				if (activity.slideMode) activity.startSlideProgress();
			} else {
				if (backward) {
					handleEndOfText(true);
					animating2 = false;
				} else {
					animating2 = false;
					String ns = null;
					if (book.getEncodingType() == 1) ns = book.getCharset();
					if (book.previous()) loadBook(false, ns);
					else if (book.getType() == 16) {
						String f = ArchiveDocument.findNextFile(activity, book.getUri(), false, null);
						if (f != null) finishWithNextFile(book.getUri(), f);
					}
				}
			}
		}
	}
	
	void setSpeechPosition(int position, int offset) {
		lastLineIndex = 0;
		firstVisibleIndex = position;
		charOffset = offset;
		speakCurrent();
	}
	
	void startSpeaking(boolean fromStart, DialogInterface dialog) {
		if (drawingLocked || activity.ttsKeepAlive) {
			AppUtils.dismissQuietly(dialog);
			return;
		}
		
		// drawingLocked blocks a second start until speakCurrent or the language-error path clears
		// it.
		drawingLocked = true;
		audioChunks = 0;
		fullRedraw = fromStart;
		
		final int startChar;
		final int startOffset;
		if (activity.lastSavedPage >= 0 && activity.pendingPage >= 0) {
			// A saved position is used only if it falls on the current page, excluding its last
			// line. For example charStart 40, 20 lines per page and 100 indexes allow 40 to 58. It
			// is consumed once by resetting both values to -1.
			if (activity.lastSavedPage >= charStart && activity.lastSavedPage < Math.min(pageLayout.getIndexCount(), charStart + linesPerPage) - 1) {
				startChar = activity.lastSavedPage;
				startOffset = activity.pendingPage;
				activity.lastSavedPage = activity.pendingPage = -1;
			} else {
				startChar = charStart;
				startOffset = 0;
			}
		} else {
			if (!fromStart) {
				// start from the line that was touched
				int lineOffset = Math.max(0, Math.min(linesPerPage - 1, (int) Math.ceil((touchPoint.y - scrollOffset) / lineHeight)));
				if (charStart + lineOffset < 0 || charStart + lineOffset > pageLayout.getIndexCount()) {
					AppUtils.dismissQuietly(dialog);
					Context ctx = activity;
					Toast.makeText(ctx, ctx.getString(StringIds.nocontent), Toast.LENGTH_SHORT).show();
					activity.ttsActive = false;
					return;
				}
				
				// When isDragging is set the page has two columns (see layoutPage), and a touch in
				// the right half is moved into the second column by columnOffset.
				if (isDragging && touchPoint.x > viewWidth / 2) startChar = charStart + lineOffset + columnOffset;
				else startChar = charStart + lineOffset;
			} else {
				startChar = charStart;
			}
			startOffset = 0;
		}
		
		// 볼륨 20% 이하이면 팝업 한다
		int tV = audioManager.getStreamVolume(3);
		int tMV = audioManager.getStreamMaxVolume(3);
		Activity act;
		int sayTextResourceId;
		// Integer percentage of the music stream. For example volume 2 of max 15 gives 200/15 =
		// 13, which shows the low-volume toast.
		if ((tV * 100) / tMV < 20) {
			act = activity;
			sayTextResourceId = StringIds.lowvolume;
		} else {
			act = activity;
			sayTextResourceId = StringIds.ttsstart;
		}
		Toast.makeText(act, sayTextResourceId, Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					startTtsPlayback(startChar, startOffset, dialog);
				} catch (NullPointerException e) {
				}
			}
		}).start();
	}
	
	void syncToSpeech() {
		if (tts == null) return;
		TtsSettingsController.resumeState = 0;
		activity.ttsActive = true;
		activity.ttsPaused = false;
		if (tts.isSpeaking()) {
			if (firstVisibleIndex < charStart || firstVisibleIndex >= charStart + linesPerPage) {
				// charStart never goes past columnIndex.
				charStart = firstVisibleIndex > columnIndex ? columnIndex : firstVisibleIndex;
				pageIndex2 = charStart / linesPerPage;
				anchorOffset = scrollOffset;
				invalidate();
			}
		} else {
			if (!isSpeakingNext && currentSentence == null) {
				if (cursorLine >= charStart && cursorLine < charStart + linesPerPage) {
					anchorOffset = scrollOffset;
				} else {
					firstVisibleIndex = cursorLine;
					charOffset = columnGap;
					charStart = cursorLine > columnIndex ? columnIndex : cursorLine;
					pageIndex2 = charStart / linesPerPage;
					anchorOffset = scrollOffset;
					invalidate();
				}
				speakCurrent();
			}
		}
	}
	
	boolean layoutPage(TextPaginator paginator) {
		if (book == null) return false;
		
		// For example a height of 1000, top padding 8 and a status bar of 40 give 1000 - (16 + 40)
		// = 944.
		textAreaHeight = viewHeight - ((getPaddingTop() * 2) + (int) getStatusBarPos());
		
		int pageWidth;
		// Two columns each get (width - 4 paddings) / 2. For example 1080 with padding 8 gives
		// 524.
		if (isDragging) pageWidth = (viewWidth - getPaddingLeft() * 4) / 2;
		else pageWidth = viewWidth - getPaddingLeft() * 2;
		
		Typeface typeface = textPaint.getTypeface();
		int measuredWidth;
		int variant;
		// Typefaces held in imageCache use variant 2, unrecognised ones variant 0, and built-in
		// ones variant 1 with a sample width of one character times 100.
		if (imageCache.values().contains(typeface)) {
			measuredWidth = 0;
			variant = 2;
		} else if (typeface != boldTypeface && typeface != defaultTypeface && typeface != serifTypeface && typeface != monoTypeface) {
			variant = 0;
			measuredWidth = 0;
		} else {
			if (serifEnabled) measuredWidth = TextEllipsizer.measureSampleWidth(activity, textPaint);
			else measuredWidth = (int) (textPaint.measureText("\uac00") * 100.0F);
			variant = 1;
		}
		paginator.clearCaches();
		int displayFlags = MainActivity.displayFlags;
		// Bits 8 to 15 of displayFlags: the value 2 sets isSwipeDone, and any non-zero value turns
		// on the last setup argument. For example 0x0200 gives 2.
		isSwipeDone = (displayFlags >> 8 & 0xff) == 2;
		paginator.setup(book, textPaint, variant, measuredWidth, pageWidth, (displayFlags >> 8 & 0xff) > 0);
		if (book instanceof ArchiveDocument) {
			ArchiveDocument ad = (ArchiveDocument) book;
			if (ad.getStatus() == 2) {
				errorState = 4;
				return false;
			}
			if (ad.getStatus() == 12) {
				errorState = 9;
				return false;
			}
		}
		
		float fontSize = textPaint.getTextSize();
		// For example 30px text at 1.6 gives 48. A zero height aborts layout.
		int lineH = (int) (lineSpacingMultiplier * fontSize);
		lineHeight = lineH;
		if (lineH == 0) return false;
		if (activity.fullscreenText) paginator.setBounds(pageWidth, textAreaHeight, (int) fontSize, lineH);
		
		try {
			if (activity.openMode >= 4) {
				paginator.layoutBook(new Runnable() {
					final Runnable redraw = this::invalidateView;

					private void invalidateView() {
						ReaderView.this.invalidate();
					}

					@Override
					public void run() {
						activity.runOnUiThread(redraw);
					}
				});
				// In openMode 4 with cached images, the view jumps to the next page on the UI
				// thread.
				if (activity.openMode == 4 && imageCache.size() > 0) {
					activity.dialogShown = true;
					activity.runOnUiThread(() -> goNextPage());
				}
			} else paginator.layoutSource();
		} catch (Exception e) {
			paginator.clearCaches();
			// Only a failure of the active pageLayout shows the toast and finishes the activity.
			// Other paginators just return false.
			if (pageLayout == paginator) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, activity.getString(StringIds.cannotexpress), Toast.LENGTH_LONG).show();
					}
				});
				activity.finish();
			}
			return false;
		}
		
		if (paginator.getIndexCount() != 0) return true;
		
		// Type 4 books are cast to ArchiveDocument here, so that type must be one.
		if (book.getType() == 4 && ((ArchiveDocument) book).getStatus() == 18) errorState = 8;
		else errorState = 3;
		return false;
	}
	
	void startTtsPlayback(int position, int offset, DialogInterface dialog) {
		if (tts == null) {
			AppUtils.dismissQuietly(dialog);
			return;
		}
		lastLineIndex = 0;
		// Stream type 3 is AudioManager.STREAM_MUSIC, the same stream whose volume startSpeaking
		// checks.
		ttsParams.putString("streamType", String.valueOf(3));
		int languageIndex = MainActivity.ttsLanguageIndex;
		// An out-of-range index is reset to 0, and the size is checked again under the lock before
		// reading.
		if (languageIndex < 0 || languageIndex >= ttsLanguages.size()) MainActivity.ttsLanguageIndex = 0;
		String language = "";
		synchronized (ttsLanguages) {
			if (MainActivity.ttsLanguageIndex < ttsLanguages.size()) language = (String) ttsLanguages.get(MainActivity.ttsLanguageIndex);
		}
		try {
			Resources resources;
			if (language.equals(activity.getString(StringIds.korean))) {
				tts.setLanguage(Locale.KOREAN);
				resources = UiUtils.getLanguageResources(activity, 0);
			} else if (language.equals(activity.getString(StringIds.english))) {
				tts.setLanguage(Locale.ENGLISH);
				resources = UiUtils.getLanguageResources(activity, 1);
			} else if (language.equals(activity.getString(StringIds.japanese))) {
				tts.setLanguage(Locale.JAPANESE);
				resources = UiUtils.getLanguageResources(activity, 2);
			} else if (language.equals(activity.getString(StringIds.chinese3))) {
				tts.setLanguage(Locale.CHINESE);
				resources = UiUtils.getLanguageResources(activity, 3);
			} else if (language.equals(activity.getString(StringIds.spanish))) {
				tts.setLanguage(AppUtils.SPANISH);
				resources = UiUtils.getLanguageResources(activity, 4);
			} else if (language.equals(activity.getString(StringIds.turkish))) {
				tts.setLanguage(AppUtils.TURKISH);
				resources = UiUtils.getLanguageResources(activity, 5);
			} else {
				Locale locale = AppUtils.getSystemLocale();
				tts.setLanguage(locale);
				resources = UiUtils.getLanguageResources(activity, UiUtils.indexOfLocale(locale));
			}
			ttsResources = resources;
		} catch (IllegalArgumentException e) {
			AppUtils.dismissQuietly(dialog);
			drawingLocked = false;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UiUtils.showTtsLanguageError(activity);
				}
			});
			return;
		}
		// [0] speech rate, [2] speech option, [3] flag bits
		String[] settings = MainActivity.ttsSettings.split(":");
		// settings[0] must parse as an integer. For example "6" gives a rate of (6+4)/10 = 1.0 and
		// "0" gives 0.4.
		tts.setSpeechRate((Integer.parseInt(settings[0]) + 4) / 10.0F);
		firstVisibleIndex = position;
		charOffset = offset;
		if (settings.length > 3) {
			int flags = Integer.parseInt(settings[3]);
			boolean screenOff = (flags & 1) != 0;
			allowScreenOff = screenOff;
			compactMode = screenOff || (flags & 0x400) != 0;
		} else {
			compactMode = false;
			allowScreenOff = false;
		}
		if (settings.length > 2) speechOption = Integer.parseInt(settings[2]);
		else speechOption = 1;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.applyWakeLock(!allowScreenOff, true);
			}
		});
		if (settings.length > 3) {
			// auto-stop timeout in milliseconds, -1 for none
			int flags = Integer.parseInt(settings[3]);
			// The first set bit wins, from 0x10 (-1) through 8 (two hours), 4 (one hour) and 2
			// (thirty minutes). With none of them set, highlightMode keeps its earlier value.
			if ((flags & 0x10) != 0) highlightMode = -1;
			else if ((flags & 8) != 0) highlightMode = 7200000;
			else if ((flags & 4) != 0) highlightMode = 3600000;
			else if ((flags & 2) != 0) highlightMode = 1800000;
		}
		lastSpeakTime = 0L;
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			private String pendingId;
			private long beginTime;

			private void reportError(String utteranceId, int errorCode) {
				// Once bit 0x4000000 is set, errors are no longer reported. Unchecking the dialog
				// box sets that bit.
				if ((MainActivity.optionFlags & 0x4000000) != 0) return;
				if (dialogMode) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// tts is read again on the UI thread because it may have been cleared
							// after the error was queued.
							SpeechEngine engine = tts;
							if (engine == null) return;
							String report = buildErrorText(engine, utteranceId, errorCode, activity);
							stopTts();
							activity.applyWakeLock(true, false);
							new MessageDialog(activity,
									activity.getString(StringIds.tts) + " " + activity.getString(StringIds.err),
									activity.getString(StringIds.ttserror), activity.getString(StringIds.senderror),
									false, true, true, activity.getString(StringIds.info), false) {
								@Override
								public void onClose() {
									if (!isChecked()) {
										MainActivity.optionFlags |= 0x4000000;
										MainActivity.saveSettings(ReaderView.this.activity);
									}
									if (infoChecked) UiUtils.openUrl(ReaderView.this.activity, "https://help.example/tts-error");
								}

								@Override
								public void onSend() {
									if (!isChecked()) {
										MainActivity.optionFlags |= 0x4000000;
										MainActivity.saveSettings(ReaderView.this.activity);
									}
									AppUtils.sendReport(ReaderView.this.activity, report);
								}
							}.show();
						}
					});
				} else {
					lastError = buildErrorText(tts, utteranceId, errorCode, activity);
					stopTtsOnUi();
				}
			}

			@Override
			public void onError(String utteranceId) {
				isSpeakingNext = false;
				reportError(utteranceId, 0);
			}

			@Override
			public void onError(String utteranceId, int errorCode) {
				isSpeakingNext = false;
				reportError(utteranceId, errorCode);
			}

			@Override
			public void onAudioAvailable(String utteranceId, byte[] audio) {
				if (!dialogMode) {
					String id = pendingId;
					if (id != null && id.equals(utteranceId)) {
						pendingId = null;
						// count utterances whose first audio arrived late
						if (SystemClock.uptimeMillis() - beginTime > 500L) audioChunks++;
					}
				}
			}

			@Override
			public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount) {
				if (!dialogMode) {
					pendingId = utteranceId;
					beginTime = SystemClock.uptimeMillis();
				}
			}

			@Override
			public void onDone(String utteranceId) {
				isSpeakingNext = false;
				// While paused, the position is saved from cursorLine/columnGap so that resuming
				// restarts there instead of moving on.
				if (activity.ttsPaused) {
					firstVisibleIndex = cursorLine;
					charOffset = columnGap;
					return;
				}
				// Progress callbacks come off the UI thread, so the next utterance is posted to
				// it.
				activity.runOnUiThread(speakNextRunnable);
			}

			@Override
			public void onStart(String utteranceId) {}

			@Override
			public void onStop(String utteranceId, boolean interrupted) {
				isSpeakingNext = false;
			}
		});
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The service starts only when an auto-stop choice set highlightMode to non-zero.
				// On API 31 and above, a refused foreground start returns before the dialog is
				// dismissed and before speakCurrent runs, so speech never begins.
				if (highlightMode != 0) {
					Intent intent = new Intent(activity, TtsService.class);
					intent.putExtra("class", TextViewActivity.class);
					int sdk = Build.VERSION.SDK_INT;
					if (sdk >= 26) {
						if (sdk > 30) {
							try {
								activity.startForegroundService(intent);
							} catch (ForegroundServiceStartNotAllowedException e) {
								return;
							}
						} else {
							activity.startForegroundService(intent);
						}
					} else {
						activity.startService(intent);
					}
				}
				AppUtils.dismissQuietly(dialog);
				activity.onTtsStarted(compactMode);
				// A negative index restarts from the beginning.
				if (firstVisibleIndex < 0) {
					charOffset = 0;
					firstVisibleIndex = 0;
				}
				speakCurrent();
			}
		});
	}
	
	void runChecked(Activity activity, TtsSettingsController.ListLoadListener listener, Runnable onFinished) {
		AppUtils.runInBackground(new SpeechSetupTask(this, activity, onFinished, listener), activity);
	}
	
	void speakCurrent() {
		if (!activity.ttsActive) return;
		if (book.getMode() == 1 && activity.openMode < 4) {
			// Speech is not driven from here in this mode. The view only redraws after one second.
			handler.postDelayed(() -> redrawAll(), 1000L);
			return;
		}
		if (firstVisibleIndex < 0) return;
		// Past the last index: on the last page this ends the text, otherwise speech stops.
		if (firstVisibleIndex > pageLayout.getIndexCount() - 1) {
			if (pageIndex2 + 1 >= pageCount) handleEndOfText(true);
			else if (dialogMode) {
				stopTts();
				activity.applyWakeLock(true, false);
			} else stopTtsOnUi();
			return;
		}
		// The last line has been fully spoken.
		if (firstVisibleIndex == pageLayout.getIndexCount() - 1 && charOffset >= pageLayout.getLineText(firstVisibleIndex).length()) {
			if (pageIndex2 + 1 < pageCount && getNextSpeech() != null) {
				if (dialogMode) {
					stopTts();
					activity.applyWakeLock(true, false);
				} else stopTtsOnUi();
			} else handleEndOfText(true);
			return;
		}
		
		activity.ttsKeepAlive = true;
		drawingLocked = false;
		String next = getNextSpeech();
		
		if (next == null) {
			if (pageIndex2 + 1 >= pageCount) handleEndOfText(true);
			else {
				// No more text on this page, so go to the next page and restart reading after 500
				// ms.
				gotoPage(pageIndex2 + 1, true, false, true);
				handler.postDelayed(() -> restartReading(), 500L);
			}
			return;
		}
		
		currentSentence = next.trim();
		isSpeakingNext = true;
		updateClock(null, false);
		int previousPage = pageIndex2;
		// Realign charStart to the start of the page. If the cursor is still beyond that page,
		// follow the spoken line instead.
		pageIndex2 = clampCharsPerLine(previousPage);
		charStart = pageIndex2 * linesPerPage;
		if (cursorLine >= charStart + linesPerPage) charStart = firstVisibleIndex;
		if (dialogMode) {
			invalidate();
		} else {
			if (isAttachedToWindow()) invalidate();
			// stop once the auto-stop timeout has passed
			if (highlightMode > 0 && lastSpeakTime > 0L && SystemClock.uptimeMillis() - lastSpeakTime > highlightMode) {
				stopTtsOnUi();
				activity.finish();
				return;
			}
			speakPendingText();
			// finishRunnable runs in the background only when the spoken page changed.
			if (previousPage != charStart / linesPerPage) AppUtils.runInBackground(finishRunnable, activity);
		}
	}
}
