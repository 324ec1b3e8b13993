/*
 * A custom View that draws one page of lines from the host activity's text model and turns touches
 * into reader actions. Drawing covers justified or plain lines, inline images, tables, numbered
 * separator lines and a highlighted selection range, and it also shows status screens for loading
 * and error states. A touch down records its position and posts a delayed message; if the finger
 * stays within touchSlop until then, the action held in MainActivity.bookmarkMode runs, such as
 * adding a bookmark, searching, opening a menu, starting TTS or editing. setView(int) picks the
 * page by setting topLine, and onDraw then draws from that line. Bookmarks are kept as tab-joined
 * entries in SharedPreferences, keyed by the document path.
 */
package my.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import speech.SpeechEngine;

import app.textflow.TextFlow;
import my.dorvitra.BrowserUtils;

public class MyView2 extends View {

	/**
	 * Edit mode that leads to EditActivity, opened at the touched line and character.
	 */
	private static final int EDIT_MODE_TEXT = 6;
	/**
	 * Edit mode that sends the touched word to activity.openReplaceText instead of EditActivity,
	 * and selects request code 43 rather than 42 when folder access must be granted.
	 */
	private static final int EDIT_MODE_METAMORPHOSE = 8;
	/**
	 * Bit of MainActivity.optionFlags that makes edit requests open EditActivity without asking;
	 * every edit branch tests it before FLAG_ALLOW_EDITOR_EDIT.
	 */
	private static final int FLAG_ALLOW_EMBEDDED_EDIT = 0x80000;
	/**
	 * Bit of MainActivity.optionFlags that makes edit requests go to openReplaceText without
	 * asking, used only when FLAG_ALLOW_EMBEDDED_EDIT is clear.
	 */
	private static final int FLAG_ALLOW_EDITOR_EDIT = 0x100000;
	/**
	 * When this bit is set, onDraw adds the sentence label to the loading text for .txt documents.
	 */
	private static final int FLAG_DETECT_SENTENCE = 0x40;

	/**
	 * Highlighted range read by drawPage and the two selection-aware line drawers; cancelLongPress
	 * resets every position to -1, so no line matches.
	 */
	Selection selection = new Selection();
	/**
	 * Touch phase as set in onTouchEvent and the handler: 0 idle, 1 waiting for the long press, 2
	 * moved past touchSlop, 4 down with no long-press action, 6 long press fired.
	 */
	private int touchState = 0;

	/**
	 * Receives message 2, which ACTION_DOWN posts, and acts only if the touch is still in phase 1,
	 * so a move past the slop or a lift before the delay cancels the action.
	 */
	private final Handler longPressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (activity.destroyed)
				return;
			if (msg.what == 2 && touchState == 1) {
				// Phase 6 makes later ACTION_MOVE events return at once, so moving the finger
				// after the action has fired does not change anything.
				touchState = 6;
				activity.isSwipeEnabled = true;
				// Mode 1 skips the whole action block and goes straight to addBookmark at the end.
				int action = MainActivity.bookmarkMode;
				if (action != 1) {
					if (!activity.isOptionsOpen && !activity.optionsBusy) {
						// Mode 4 only shows a warning dialog and runs no action.
						if (action == 4) {
							AppUtils.vibrate(activity);
							new MessageDialog(activity, activity.getString(StringIds.warning),
									activity.getString(StringIds.arrowwarn), false, false).showDialog();
							return;
						}
						// In fullscreen, each mode other than 1 and 4 only calls
						// applyTtsButtons(false) instead of its own action.
						if (activity.fullscreen) {
							AppUtils.vibrate(activity);
							activity.applyTtsButtons(false);
							return;
						}
						// A mode value not listed here does nothing, and the return after the
						// switch keeps it from adding a bookmark.
						switch (action) {
						case 16:
							AppUtils.vibrate(activity);
							showSearchDialog(false);
							break;
						case 32:
							AppUtils.vibrate(activity);
							// The menu choice comes from bits 8 to 15 of textLayoutFlags; the shift
							// binds tighter than the mask. Example: 0x0312 >> 8 & 0xff = 3, which
							// opens the settings menu.
							int layout = MainActivity.textLayoutFlags >> 8 & 0xff;
							if (layout != 2 && layout != 3)
								showMainMenu();
							else
								showSettingsMenu();
							break;
						case 64:
							AppUtils.vibrate(activity);
							// Starts TTS for the page that is shown now.
							activity.startTts(false, new int[] { pageIndex });
							break;
						case 128:
							AppUtils.vibrate(activity);
							// A stored choice decides the editor; without one, a dialog asks, and
							// the answer is written to optionFlags and saved when
							// isDoNotShowAgain() returns false.
							if ((MainActivity.optionFlags & FLAG_ALLOW_EMBEDDED_EDIT) != 0)
								launchEditor(false, EDIT_MODE_TEXT);
							else if ((MainActivity.optionFlags & FLAG_ALLOW_EDITOR_EDIT) != 0)
								launchEditor(false, EDIT_MODE_METAMORPHOSE);
							else {
								new MessageDialog(activity, activity.getString(StringIds.edittext2),
										activity.getString(StringIds.edittext3_desc), activity.getString(StringIds.edittext),
										false, true, true, activity.getString(StringIds.edittext4), false) {
									@Override
									public void onPositive() {
										if (!isDoNotShowAgain()) {
											MainActivity.optionFlags |= FLAG_ALLOW_EMBEDDED_EDIT;
											MainActivity.saveSettings(activity);
										}
										launchEditor(false, EDIT_MODE_TEXT);
									}

									@Override
									public void onNegative() {
										// The negative answer opens the replace-text editor only
										// when the dialog's dismissed flag is set.
										if (dismissed) {
											if (!isDoNotShowAgain()) {
												MainActivity.optionFlags |= FLAG_ALLOW_EDITOR_EDIT;
												MainActivity.saveSettings(activity);
											}
											launchEditor(false, EDIT_MODE_METAMORPHOSE);
										}
									}
								}.showDialog();
							}
							break;
						case 5:
							AppUtils.vibrate(activity);
							if (activity.autoScrollEnabled) { // pause if already running
								activity.autoScrollEnabled = false;
								activity.hideSlideMessage();
							}
							// Opens the slideshow settings for the current page after any running
							// auto scroll has been stopped.
							new SlideSettingsPopup(MyView2.this.activity, MyView2.this.pageIndex,
									StringIds.slideshow_desc2).resizeDialog();
							break;
						case 256:
							AppUtils.vibrate(activity);
							Toast.makeText(activity, StringIds.fastskip_desc2, Toast.LENGTH_SHORT).show();
							break;
						}
						// Return here so that a mode handled by the switch does not also add a
						// bookmark.
						return;
					}
					// otherwise only the shortcut action still adds a bookmark
					if (action != 32)
						return;
				}
				// Reached for mode 1, and for mode 32 while the options panel is open or busy.
				AppUtils.vibrate(activity);
				addBookmark();
			}
		}
	};

	/**
	 * Fit-and-center transform for overlayBitmap, built by setOverlayBitmap and used by onDraw for
	 * single-line documents.
	 */
	Matrix bitmapMatrix = new Matrix();
	/**
	 * Decode options reused by drawImage, which sets the RGB_565 config and the sample size before
	 * each decode.
	 */
	private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	/**
	 * Set to 1 by onDraw for single-line documents; together with adapterMode it sends onDraw to
	 * the invalid-image status message.
	 */
	private int pendingMode;
	/**
	 * onDraw draws its status screen only while this is false, and it is cleared for single-line
	 * documents that have no overlay.
	 */
	private boolean bitmapShown;

	/**
	 * While true, onTouchEvent consumes and ignores every event; drawPage clears it after a frame
	 * when trackLowering is set.
	 */
	private boolean dialogConfirmed;
	/**
	 * Combined with activity.isOptionsOpen, makes onTouchEvent consume touches without acting on
	 * them.
	 */
	private boolean touchLocked;
	/**
	 * View size as passed to setSize; it stays 0 until then, and onDraw's no-document screen draws
	 * only when both sides are positive.
	 */
	private int viewWidth;
	private int viewHeight;
	/**
	 * Page number given to setView; topLine is always pageIndex * pageLength, the model index of
	 * the first drawn line.
	 */
	private int pageIndex;
	private int topLine;
	Bitmap overlayBitmap;
	/**
	 * Scratch buffer of word widths for drawJustifiedWords; it only grows, when a line has more
	 * words than its length.
	 */
	int[] wordWidths = new int[100];
	/**
	 * Scratch buffer for splitWords, grown to the text length when the text is longer than the
	 * buffer.
	 */
	String[] splitWords = new String[500];

	/**
	 * The host activity, cast from the context in init; it supplies the text model, the paint,
	 * metrics, colors and state flags used throughout.
	 */
	TextRecycleViewActivity activity;
	/**
	 * Static paint used only for the status and info screens in onDraw; the page text uses
	 * activity.textPaint.
	 */
	static Paint textPaint;

	/**
	 * Default values that init replaces with density-scaled ones.
	 */
	int tapRange = 60;
	int touchSlop = 6;

	/**
	 * View-relative position of the last ACTION_DOWN; getRelativeLine, getTouchedText,
	 * isTouchOnRight and launchEditor all read it.
	 */
	private PointF touchPos = new PointF();
	/**
	 * Raw screen positions of the down point and the latest event; ACTION_MOVE compares them to
	 * detect a move past touchSlop.
	 */
	private PointF downRawPos = new PointF();
	private PointF currentRawPos = new PointF();
	/**
	 * Decoded images keyed by image id alone, as SoftReference values, shared by all instances;
	 * the synchronized wrapper makes each get and put atomic.
	 */
	static Map bitmapCache = Collections.synchronizedMap(new HashMap());

	public MyView2(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init();
	}

	/**
	 * Fails with ClassCastException if the view is inflated outside a TextRecycleViewActivity.
	 * Example: densityScale 1.5 gives tapRange 45 and touchSlop (int)7.5 = 7.
	 */
	private void init() {
		activity = (TextRecycleViewActivity) getContext();
		tapRange = (int) (30.0f * MainActivity.densityScale);
		touchSlop = (int) (5.0f * MainActivity.densityScale);
	}

	// ----------------------------------------------------------------
	// Event handling
	// ----------------------------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Recorded before the blocking checks, so even ignored touches count as activity.
		activity.lastTouchTime = SystemClock.uptimeMillis();
		if (dialogConfirmed || activity.isOptionsOpen && touchLocked)
			return true;
		// Updated for every event so that ACTION_MOVE compares the current screen point with the
		// down point.
		currentRawPos.set(event.getRawX(), event.getRawY());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downRawPos.set(event.getRawX(), event.getRawY());
			touchPos.set(event.getX(), event.getY());
			// Drops a long press still pending from an earlier touch before deciding whether to
			// post a new one.
			longPressHandler.removeMessages(2);
			int action = MainActivity.bookmarkMode;
			// Only these modes post the delayed message, and each of them puts the touch in phase
			// 1; other modes go to phase 4, which the handler ignores.
			if (action == 1 || action == 16 || action == 32 || action == 64 || action == 128 || action == 5
					|| action == 256) {
				touchState = 1;
				// getDownTime and sendEmptyMessageAtTime both use the uptimeMillis clock, so the
				// message fires animationDuration milliseconds after the finger went down.
				longPressHandler.sendEmptyMessageAtTime(2,
						event.getDownTime() + ReaderView.animationDuration);
			} else {
				touchState = 4;
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (touchState == 6)
				return true;
			// Example: with touchSlop 10, moving 11 pixels on either axis sets phase 2; the posted
			// message still arrives, but the handler then ignores it.
			if (Math.abs(currentRawPos.y - downRawPos.y) > touchSlop
					|| Math.abs(currentRawPos.x - downRawPos.x) > touchSlop) {
				touchState = 2;
				return true;
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Resetting to phase 0 also makes a still-pending long-press message do nothing.
			touchState = 0;
			activity.isSwipeEnabled = false;
			break;
		}
		return true;
	}

	public void cancelLongPress() {
		// Besides dropping the pending message, this clears the highlight, which shows on the next
		// draw.
		selection.clear();
		longPressHandler.removeMessages(2);
	}

	// ----------------------------------------------------------------
	// Editing
	// ----------------------------------------------------------------

	void launchEditor(boolean wholePage, int editMode) {
		// Line and character stay 0 when the model is empty or the whole page is edited, so the
		// editor opens at the start.
		int lineIdx = 0;
		int charPos = 0;

		if (activity.textModel.getIndexCount() > 0) {
			if (!wholePage) {
				// Touched model line is topLine plus the touched row, clamped into the model.
				// Example: topLine 40, row 3 and 42 lines give 43, clamped to 41.
				int relLine = getRelativeLine();
				lineIdx = topLine + relLine;
				if (lineIdx < 0)
					lineIdx = 0;
				else if (lineIdx >= activity.textModel.getIndexCount())
					lineIdx = activity.textModel.getIndexCount() - 1;
				String lineText = activity.textModel.getLineText(lineIdx);
				// Maps the touch x, less the left padding, to a character index within that line.
				charPos = activity.textModel.findFitIndex(lineText, touchPos.x, getPaddingLeft());
			} else {
				lineIdx = topLine;
			}
		}
		// The touched word goes along only for a single-line edit; wholePage passes null.
		openEditor(editMode, activity, lineIdx, charPos,
				!wholePage ? getTouchedText(null) : null);
	}

	/**
	 * Decides among warnings, the replace-text editor and EditActivity. Only file: URIs of
	 * TextDocument instances reach an editor, and files in mounted storage first go through an
	 * asynchronous write-permission check that continues in a callback.
	 */
	static void openEditor(int editMode, TextRecycleViewActivity activity, int lineIdx, int charPos,
			String editContent) {
		Uri uri = activity.document.getUri();
		// Documents opened from any other scheme, such as content:, only get a warning.
		if (!"file".equals(uri.getScheme())) {
			new MessageDialog(activity, activity.getString(StringIds.warning),
					activity.getString(StringIds.edittext_unsupport1), false, false).showDialog();
		} else if (activity.document instanceof TextDocument) {
			TextDocument textDoc = (TextDocument) activity.document;
			// A temp file blocks only the text editor here; the replace-text mode falls through to
			// the isTempEnabled check next.
			if (textDoc.hasTempFile() && editMode == EDIT_MODE_TEXT) {
				CharSets.showEditWarning(activity);
			} else if (textDoc.isTempEnabled()) {
				new MessageDialog(activity, activity.getString(StringIds.warning),
						activity.getString(StringIds.edittext_unsupport2), false, false).showDialog();
			} else {
				String path = uri.getPath();
				File file = new File(path);
				// For files under a mounted path, editing continues in onUriGranted once write
				// access is confirmed, or a guide to grant access is shown in onNeedAccess.
				if (StorageHelper2.isInsideMountedPath(file)) {
					StorageHelper2.checkWritePermission(file, activity, editMode, new StorageHelper2.PathCallback() {
						@Override
						public void onUriGranted(Uri uri, String s) {
							if (editMode == EDIT_MODE_METAMORPHOSE) {
								activity.openReplaceText(editContent, false);
							} else {
								MyView2.startEditActivity(activity, lineIdx, charPos, file);
							}
						}

						@Override
						public void onNeedAccess(String s) {
							new PermissionGuide(activity, StringIds.info) {
								@Override
								public void onCancelled() {
									// The storage guide opens on cancel only when adShown is set.
									if (adShown)
										StorageHelper2.openGuide(activity);
								}

								@Override
								public void onConfirmed() {
									// Request code 43 or 42 tells the access result which edit
									// mode to resume.
									StorageHelper2.requestTreeAccess(activity, StorageHelper2.pathToTreeUri(s),
											editMode == EDIT_MODE_METAMORPHOSE ? 43 : 42);
								}
							}.updateLayout();
						}
					});
				} else if (editMode == EDIT_MODE_METAMORPHOSE) {
					activity.openReplaceText(editContent, false);
				} else {
					startEditActivity(activity, lineIdx, charPos, file);
				}
			}
		} else {
			new MessageDialog(activity, activity.getString(StringIds.warning),
					activity.getString(StringIds.editwarn2), false, false).showDialog();
		}
	}

	/**
	 * Launches EditActivity for a result with request code 15, passing the line, character, file,
	 * caller name and the current decor-view width.
	 */
	private static void startEditActivity(TextRecycleViewActivity activity, int lineIdx, int charPos, File file) {
		Intent intent = new Intent(activity, EditActivity.class);
		intent.putExtra("line", lineIdx);
		intent.putExtra("index", charPos);
		intent.putExtra("class", "TextRecycleViewActivity");
		intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
		intent.putExtra("file", file);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivityForResult(intent, 15);
	}

	// ----------------------------------------------------------------
	// Options menu management
	// ----------------------------------------------------------------

	void showMainMenu() {
		// Without a loaded document the menu is not shown; a running auto scroll is stopped first
		// so it does not advance behind the dialog.
		if (activity.document == null)
			return;
		if (activity.autoScrollEnabled) {
			activity.autoScrollEnabled = false;
			activity.hideSlideMessage();
		}

		String[] labels;
		Bitmap[] icons;
		boolean isTextOrMetamorphose;
		String extension = AppUtils.getExtension(activity.document.getName());
		// Counts as plain text when the extension is a plain-text one other than "met"; only such
		// documents get the edit entry.
		isTextOrMetamorphose = AppUtils.isPlainTextExtension(extension) && !"met".equals(extension);
		Resources res = getResources();
		// Single-line documents with chapterLimit below 4 get a short list: slideshow, an EPUB
		// entry when isEpub, and the main menu.
		if (activity.document.getLineCount() == 1 && activity.chapterLimit < 4) {
			if (activity.isEpub) {
				labels = new String[] { activity.getString(StringIds.slide),
						MyView2.this.activity.getString(StringIds.epuballopen),
						activity.getString(StringIds.showmenu) };
				icons = new Bitmap[] { ResourceBitmaps.getSlideshowIcon(res),
						ResourceBitmaps.getEpubResIcon(res), ResourceBitmaps.getMenuIcon(res) };
			} else {
				labels = new String[] {activity.getString(StringIds.slide), MyView2.this.activity.getString(StringIds.showmenu) };
				icons = new Bitmap[] { ResourceBitmaps.getSlideshowIcon(res), ResourceBitmaps.getMenuIcon(res) };
			}
		} else {
			if (isTextOrMetamorphose) {
				labels = new String[] { activity.getString(StringIds.selectact1),
						MyView2.this.activity.getString(StringIds.selectact3), MyView2.this.activity.getString(StringIds.tts),
						MyView2.this.activity.getString(StringIds.slide), MyView2.this.activity.getString(StringIds.edittext2),
						MyView2.this.activity.getString(StringIds.showmenu) };
				icons = new Bitmap[] { ResourceBitmaps.getBookmarkMenuIcon(res),
						ResourceBitmaps.getTextSearchIcon(res), ResourceBitmaps.getTtsIcon(res),
						ResourceBitmaps.getSlideshowIcon(res), ResourceBitmaps.getEditIcon(res),
						ResourceBitmaps.getMenuIcon(res) };
			} else if (activity.isEpub) {
				labels = new String[] {activity.getString(StringIds.selectact1),
						MyView2.this.activity.getString(StringIds.selectact3), MyView2.this.activity.getString(StringIds.tts),
						MyView2.this.activity.getString(StringIds.slide),
						activity.getString(activity.chapterLimit < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),
						MyView2.this.activity.getString(StringIds.showmenu) };
				icons = new Bitmap[] { ResourceBitmaps.getBookmarkMenuIcon(res),
						ResourceBitmaps.getTextSearchIcon(res), ResourceBitmaps.getTtsIcon(res),
						ResourceBitmaps.getSlideshowIcon(res), ResourceBitmaps.getEpubResIcon(res),
						ResourceBitmaps.getMenuIcon(res) };
			} else {
				labels = new String[] { activity.getString(StringIds.selectact1),
						MyView2.this.activity.getString(StringIds.selectact3), MyView2.this.activity.getString(StringIds.tts),
						MyView2.this.activity.getString(StringIds.slide), MyView2.this.activity.getString(StringIds.showmenu) };
				icons = new Bitmap[] { ResourceBitmaps.getBookmarkMenuIcon(res),
						ResourceBitmaps.getTextSearchIcon(res), ResourceBitmaps.getTtsIcon(res),
						ResourceBitmaps.getSlideshowIcon(res), ResourceBitmaps.getMenuIcon(res) };
			}
		}
		// onChosen maps positions back to actions with the same tests used to build the lists.
		// Example: a single-line non-EPUB document lists slideshow and menu, so position 1 reaches
		// showOpt.
		new ListDialog(this.activity, activity.getString(StringIds.selectact), labels, icons) {
			@Override
			public void onChosen() {
				if (selectedPosition == 0) {
					// In the short list, position 0 is the slideshow; in the longer lists it adds
					// a bookmark.
					if (activity.document.getLineCount() == 1 && activity.chapterLimit < 4) {
						(new SlideSettingsPopup(activity, pageIndex, StringIds.slideshow_desc2)).resizeDialog();
					} else
						addBookmark();
				} else if (selectedPosition == 1) {
					// Position 1 is the EPUB or menu entry in the short list and text search in
					// the longer ones.
					if (activity.document.getLineCount() == 1 && activity.chapterLimit < 4) {
						if (activity.isEpub)
							activity.showEpubOpenDialog(true);
						else
							activity.showOpt(null);
					} else {
						showSearchDialog(false);
					}
				} else if (selectedPosition == 2) {
					// Single-line documents open the main options here; all others start TTS for
					// the current page.
					if (activity.document.getLineCount() == 1)
						activity.showOpt(null);
					else
						activity.startTts(false, new int[] { pageIndex });
				} else if (selectedPosition == 3) {
					(new SlideSettingsPopup(activity, pageIndex, StringIds.slideshow_desc2)).resizeDialog();
				} else if (selectedPosition == 4) {
					// Position 4 is the edit entry for plain text and the EPUB entry for EPUB; in
					// the five-item list it is the main menu.
					if (isTextOrMetamorphose) {
						if ((MainActivity.optionFlags & FLAG_ALLOW_EMBEDDED_EDIT) != 0)
							launchEditor(false, EDIT_MODE_TEXT);
						else if ((MainActivity.optionFlags & FLAG_ALLOW_EDITOR_EDIT) != 0)
							launchEditor(false, EDIT_MODE_METAMORPHOSE);
						else {
							new MessageDialog(activity, activity.getString(StringIds.edittext2),
									activity.getString(StringIds.edittext3_desc),
									activity.getString(StringIds.edittext), false, true, true,
									activity.getString(StringIds.edittext4), false) {
								@Override
								public void onPositive() {
									if (!isDoNotShowAgain()) {
										MainActivity.optionFlags |= FLAG_ALLOW_EMBEDDED_EDIT;
										MainActivity.saveSettings(activity);
									}
									launchEditor(false, EDIT_MODE_TEXT);
								}

								@Override
								public void onNegative() {
									if (dismissed) {
										if (!isDoNotShowAgain()) {
											MainActivity.optionFlags |= FLAG_ALLOW_EDITOR_EDIT;
											MainActivity.saveSettings(activity);
										}
										launchEditor(false, EDIT_MODE_METAMORPHOSE);
									}
								}
							}.showDialog();
						}
					} else if (activity.isEpub) {
						activity.showEpubOpenDialog(activity.chapterLimit < 4);
					} else
						activity.showOpt(null);
				} else if (selectedPosition == 5) {
					// Only the six-item lists have a position 5, which is always the main menu.
					activity.showOpt(null);
				}
			}
		}.show();
	}

	/**
	 * Same flow as showMainMenu with settings entries; here a single line selects the short lists
	 * without the chapterLimit test.
	 */
	void showSettingsMenu() {
		if (activity.document == null)
			return;
		if (activity.autoScrollEnabled) {
			activity.autoScrollEnabled = false;
			activity.hideSlideMessage();
		}

		String[] labels;
		Bitmap[] icons;
		String extension = AppUtils.getExtension(activity.document.getName());
		boolean isText = AppUtils.isPlainTextExtension(extension) && !"met".equals(extension);
		Resources res = getResources();
		// Single-line EPUBs list colors, the EPUB entry and the menu; other single-line documents
		// list colors and info.
		if (activity.document.getLineCount() == 1) {
			if (MyView2.this.activity.isEpub) {
				labels = new String[] { activity.getString(StringIds.colorsettings),
						MyView2.this.activity.getString(activity.chapterLimit < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),
						MyView2.this.activity.getString(StringIds.showmenu) };
				icons = new Bitmap[] { ResourceBitmaps.getColorIcon(res),
						ResourceBitmaps.getEpubResIcon(res), ResourceBitmaps.getMenuIcon(res) };
			} else {
				labels = new String[] { activity.getString(StringIds.colorsettings),
						MyView2.this.activity.getString(StringIds.info) };
				icons = new Bitmap[] { ResourceBitmaps.getColorIcon(res), ResourceBitmaps.getInfoIcon(res) };
			}
		} else {
			if (isText) {
				labels = new String[] { MyView2.this.activity.getString(StringIds.selectact1), MyView2.this.activity.getString(StringIds.font_effect),
						MyView2.this.activity.getString(StringIds.colorsettings),
						MyView2.this.activity.getString(StringIds.charset), MyView2.this.activity.getString(StringIds.edittext2),
						MyView2.this.activity.getString(StringIds.showmenu) };
				icons = new Bitmap[] { ResourceBitmaps.getBookmarkMenuIcon(res),
						ResourceBitmaps.getFontEffectIcon(res), ResourceBitmaps.getColorIcon(res),
						ResourceBitmaps.getEncodingIcon(res), ResourceBitmaps.getEditIcon(res),
						ResourceBitmaps.getMenuIcon(res) };
			} else if (activity.isEpub) {
				labels = new String[] { MyView2.this.activity.getString(StringIds.selectact1), MyView2.this.activity.getString(StringIds.font_effect),
						MyView2.this.activity.getString(StringIds.colorsettings),
						MyView2.this.activity.getString(activity.chapterLimit < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),
						MyView2.this.activity.getString(StringIds.showmenu) };
				icons = new Bitmap[] { ResourceBitmaps.getBookmarkMenuIcon(res),
						ResourceBitmaps.getFontEffectIcon(res), ResourceBitmaps.getColorIcon(res),
						ResourceBitmaps.getEpubResIcon(res), ResourceBitmaps.getMenuIcon(res) };
			} else {
				labels = new String[] { MyView2.this.activity.getString(StringIds.selectact1), MyView2.this.activity.getString(StringIds.font_effect),
						MyView2.this.activity.getString(StringIds.colorsettings),
						MyView2.this.activity.getString(StringIds.charset), MyView2.this.activity.getString(StringIds.showmenu) };
				icons = new Bitmap[] { ResourceBitmaps.getBookmarkMenuIcon(res),
						ResourceBitmaps.getFontEffectIcon(res), ResourceBitmaps.getColorIcon(res),
						ResourceBitmaps.getEncodingIcon(res), ResourceBitmaps.getMenuIcon(res) };
			}
		}
		new ListDialog(this.activity, activity.getString(StringIds.selectact), labels, icons) {
			@Override
			public void onChosen() {
				if (selectedPosition == 0) {
					// Position 0 is colors in the short lists and a bookmark in the long ones.
					if (activity.document.getLineCount() == 1) {
						activity.openColorSetup();
					} else {
						addBookmark();
					}
				} else if (selectedPosition == 1) {
					// Multi-line documents open font effects; a single-line non-EPUB opens help,
					// and a single-line EPUB opens the EPUB dialog.
					if (activity.document.getLineCount() != 1)
						activity.showFontEffects(false);
					else if (!activity.isEpub) {
						TextViewActivity.openHelp(activity);
					} else
						activity.showEpubOpenDialog(activity.chapterLimit < 4);
				} else if (selectedPosition == 2) {
					// Single-line documents open help; the long lists have colors at position 2.
					if (activity.document.getLineCount() == 1) {
						TextViewActivity.openHelp(activity);
					} else
						activity.openColorSetup();
				} else if (selectedPosition == 3) {
					// Position 3 is the charset picker, except for EPUB, where it is the EPUB
					// entry.
					if (!activity.isEpub)
						activity.showCharsetPicker(true);
					else
						activity.showEpubOpenDialog(activity.chapterLimit < 4);
				} else if (selectedPosition == 4) {
					// Plain text has the edit entry at position 4; the five-item lists have the
					// main menu there.
					if (isText) {
						if ((MainActivity.optionFlags & FLAG_ALLOW_EMBEDDED_EDIT) != 0)
							launchEditor(false, EDIT_MODE_TEXT);
						else if ((MainActivity.optionFlags & FLAG_ALLOW_EDITOR_EDIT) != 0)
							launchEditor(false, EDIT_MODE_METAMORPHOSE);
						else {
							new MessageDialog(activity, activity.getString(StringIds.edittext2),
									activity.getString(StringIds.edittext3_desc),
									activity.getString(StringIds.edittext), false, true, true,
									activity.getString(StringIds.edittext4), false) {
								@Override
								public void onPositive() {
									if (!isDoNotShowAgain()) {
										MainActivity.optionFlags |= FLAG_ALLOW_EMBEDDED_EDIT;
										MainActivity.saveSettings(activity);
									}
									launchEditor(false, EDIT_MODE_TEXT);
								}

								@Override
								public void onNegative() {
									if (dismissed) {
										if (!isDoNotShowAgain()) {
											MainActivity.optionFlags |= FLAG_ALLOW_EDITOR_EDIT;
											MainActivity.saveSettings(activity);
										}
										launchEditor(false, EDIT_MODE_METAMORPHOSE);
									}
								}
							}.showDialog();
						}
					} else {
						activity.showOpt(null);
					}
				} else if (selectedPosition == 5)
					activity.showOpt(null);
			}
		}.show();
	}

	// ----------------------------------------------------------------
	// Bookmark management
	// ----------------------------------------------------------------

	void saveBookmark(final BookSource source, int dialogTitleId, final String lineText, final int lineNum, final int charPos,
			final Runnable completionCallback) {
		final String cleanText = lineText.replace('\t', ' ').replace('\u001e', ' ');
		final String displayText;
		// Table-row lines are shown as the table label with their id, for example "(#7)" for table
		// 7, and only then does the dialog get a name field with that label.
		if (lineText.startsWith(BookPageSource.TABLE_TAG)) {
			int tableId = ReaderView.parseRangeMarker(lineText)[0];
			displayText = activity.getString(StringIds.table_info) + "(#" + tableId + ")";
		} else {
			displayText = null;
		}
		final StringBuilder messageBuilder = new StringBuilder(cleanText.length() + 50);
		messageBuilder.append(activity.getString(dialogTitleId));
		// The message lists the page number and the character offset within it, as passed by
		// addBookmark.
		messageBuilder.append("\n\n- ").append(activity.getString(StringIds.lineno)).append(" ").append(lineNum).append(",").append(charPos);
		messageBuilder.append("\n- ").append(activity.getString(StringIds.content)).append(" ").append(displayText != null ? displayText : cleanText);
		String message = messageBuilder.toString();
		// Length before any notice is appended; styleDescriptionRange gets it with the warning
		// color, marking where the embedded-font notice begins.
		int originalMsgLength = message.length();
		if (activity.hasEmbedFont()) {
			message = message + "\n\n" + activity.getString(StringIds.notsearch3);
		}
		// One preferences string per document, keyed by "bm-txt-" plus the document path.
		final String prefKey = "bm-txt-" + AppUtils.uriToPath(source.getUri());
		final SharedPreferences prefs = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		// Read once when the dialog is built; both the name check and the save work from this
		// snapshot.
		final String existingBookmarks = prefs.getString(prefKey, null);
		String sourceName = source.getTitle();
		NameInputDialog3 dialog = new NameInputDialog3(activity, activity.getString(StringIds.bookmark), AppUtils
				.styleDescriptionRange(message, originalMsgLength, activity.getResources().getColor(ColorResources.warn_text)), null, null,
				displayText != null ? activity.getString(StringIds.newname) : null, displayText, false) {
			@Override
			public void onNameResult(String inputName) {
				String entry = null;
				if (inputName == null || inputName.length() == 0)
					entry = "," + lineNum + "," + charPos + " " + cleanText;
				else
					entry = inputName + "," + lineNum + "," + charPos + " " + cleanText;
				// A source title is prefixed with RECORD_SEPARATOR, which the name check strips
				// again when comparing names.
				if (sourceName != null)
					entry = sourceName + ReaderView.RECORD_SEPARATOR + entry;
				String updated;
				// The first bookmark is stored alone; later ones are merged into the split list by
				// updateRecentList.
				if (existingBookmarks == null)
					updated = entry;
				else
					updated = AppUtils.updateRecentList(existingBookmarks.split("\t"), entry, true);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(prefKey, updated);
				editor.apply();
				// A caller-supplied callback replaces the default toast.
				if (completionCallback != null)
					completionCallback.run();
				else
					Toast.makeText(activity, StringIds.bookmarkadded, Toast.LENGTH_SHORT).show();
			}
		};
		dialog.setValidator(new NameInputDialog3.NameValidator() {
			@Override
			public boolean validate(TextView errorView, String bookmarkName) {
				// The name checks run on every name, the clash check against existing bookmarks.
				if (bookmarkName == null)
					return true;
				// Char 32 is a space and 44 a comma; a name may not contain either, since the
				// comma ends the name field in the entry and the space ends the position field.
				if (bookmarkName.indexOf(32) >= 0) {
					errorView.setText(StringIds.invalidname5);
					return false;
				}
				if (bookmarkName.indexOf(44) >= 0) {
					errorView.setText(StringIds.invalidname6);
					return false;
				}
				String names[] = existingBookmarks != null ? existingBookmarks.split("\t") : new String[0];
				int k = names.length;
				for (int l = 0; l < k; l++) {
					String s = names[l];
					// The stored name runs up to the first comma, with any prefix up to
					// RECORD_SEPARATOR removed. Example: "Book<sep>ch1,12,340 Hello" yields "ch1".
					String bookmarkEntryName = s.substring(0, s.indexOf(44));
					int pos = bookmarkEntryName.indexOf(ReaderView.RECORD_SEPARATOR);
					if (pos > 0)
						bookmarkEntryName = bookmarkEntryName.substring(pos + 1);
					if (bookmarkName.equals(bookmarkEntryName)) {
						errorView.setText(StringIds.invalidname2);
						return false;
					}
				}

				return true;
			}
		});
		dialog.resizeDialog();
	}

	int countCharsBefore(int page, int line) {
		int totalChars = 0;
		// Locks the text model as drawPage does, so the walk sees consistent lines.
		synchronized (activity.textModel) {
			for (int idx = line - 1; idx >= 0 && page == activity.textModel.getLineIndex(idx); idx--) {
				String lineText = activity.textModel.getLineText(idx);
				totalChars += lineText.replace('\t', ' ').length();
			}

		}
		return totalChars;
	}

	private void addBookmark() {
		if (activity.textModel.getIndexCount() == 0) {
			Toast.makeText(activity, activity.getString(StringIds.notext), Toast.LENGTH_SHORT).show();
			return;
		}
		int pageLine = getRelativeLine();
		// Rejects rows that fall outside the model before any line text is read.
		if (topLine + pageLine < 0 || topLine + pageLine > activity.textModel.getIndexCount()) {
			Toast.makeText(activity, activity.getString(StringIds.nocontent), Toast.LENGTH_SHORT).show();
			return;
		}
		// Normally the line is topLine + row; in split mode with a touch on the right half,
		// halfColumns is added. Example: topLine 60, row 2 and halfColumns 20 give 82.
		int line = topLine;
		int col = pageLine;
		if (activity.isSplitMode && isTouchOnRight()) {
			line = topLine + pageLine;
			col = activity.halfColumns;
		}
		int absLine = line + col;
		String lineText = activity.textModel.getLineText(absLine);
		if (lineText == null || AppUtils.trimmedLength(lineText) == 0) {
			Toast.makeText(activity, activity.getString(StringIds.notext), Toast.LENGTH_SHORT).show();
			return;
		}
		// Lines starting with the text shown for a suppressed image, and object-marker lines other
		// than table rows, cannot be bookmarked.
		if (lineText.startsWith(activity.suppressImageText)) {
			Toast.makeText(activity, activity.getString(StringIds.notaddbm), Toast.LENGTH_SHORT).show();
			return;
		}
		if (lineText.startsWith(BookPageSource.OBJ_MARK)) {
			boolean isTableRow = lineText.startsWith(BookPageSource.TABLE_TAG);
			if (!isTableRow) {
				Toast.makeText(activity, activity.getString(StringIds.notaddbm), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// The bookmark stores the page number and the character offset within that page, computed
		// by countCharsBefore.
		int pageNum = activity.textModel.getLineIndex(absLine);
		int interspersed = countCharsBefore(pageNum, absLine);
		activity.markLine(absLine);
		// The dialog title differs while the options panel is open or busy.
		saveBookmark(activity.document, !activity.isOptionsOpen && !activity.optionsBusy ? StringIds.addbookmark : StringIds.addbookmark6, lineText, pageNum, interspersed, null);
	}

	// ----------------------------------------------------------------
	// Line rendering
	// ----------------------------------------------------------------

	private void drawJustifiedLine(Canvas canvas, String text, int lineIndex, int startX, float baseY, int selectedColor,
			int maxWidth) {
		// Trims characters at or below a space from both ends, shifts the selection to match,
		// spreads the words across maxWidth, and draws the highlighted part in the accent color.
		// selectedColor is the paint's normal color and is restored after the highlight.
		int originalLen = text.length();
		int leadingSpaces = 0;
		int position = 0;
		for (; position < originalLen && text.charAt(position) <= ' '; position++)
			leadingSpaces++;
		int dataEnd = originalLen;
		for (; position < dataEnd && text.charAt(dataEnd - 1) <= ' '; dataEnd--) {
		}
		String trimmedText = leadingSpaces > 0 || dataEnd < text.length() ? text.substring(leadingSpaces, dataEnd)
				: text;
		if (trimmedText.length() == 0)
			return;
		Selection sel = selection;
		int selStartInTrimmed = sel.startChar;
		int selEndInTrimmed = sel.endChar;
		// Example with 2 leading spaces: a selection 5 to 9 becomes 3 to 7; one starting inside
		// the spaces starts at 0; one lying wholly inside them becomes -1.
		if (leadingSpaces > 0) {
			if (leadingSpaces < selStartInTrimmed) {
				selStartInTrimmed -= leadingSpaces;
				selEndInTrimmed -= leadingSpaces;
			} else if (leadingSpaces < selEndInTrimmed) {
				selStartInTrimmed = 0;
				selEndInTrimmed -= leadingSpaces;
			} else {
				selStartInTrimmed = -1;
				selEndInTrimmed = -1;
			}
		}
		String[] words = splitWords(trimmedText);
		float extraSpace = 0.0f;
		if (words.length > 1) {
			int totalWordWidth = 0;
			int wordCount = words.length;
			for (int idx = 0; idx < wordCount; idx++) {
				String w = words[idx];
				if (w.length() > 0)
					totalWordWidth += activity.textModel.measureWidth(w);
			}
			// Integer division drops the remainder: maxWidth 300 with 270 px of words in 4 words
			// gives 30 / 3 = 10 px per gap, and 31 px would still give 10.
			extraSpace = (maxWidth - totalWordWidth) / (wordCount - 1);
		}
		float currentX = startX;
		// On the start line, the text before the selection is drawn in the normal color and cut
		// off, and the end offset is made relative to the rest. Example: a selection 3 to 7 leaves
		// an end of 4.
		if (lineIndex == sel.startLine) {
			if (selStartInTrimmed >= 0) {
				if (selStartInTrimmed > trimmedText.length())
					selStartInTrimmed = trimmedText.length();
				currentX = drawSpacedWords(canvas, trimmedText.substring(0, selStartInTrimmed), currentX, baseY,
						extraSpace);
				trimmedText = trimmedText.substring(selStartInTrimmed);
			}
			if (lineIndex == sel.endLine)
				selEndInTrimmed -= selStartInTrimmed;
		}
		activity.textPaint.setColor(activity.getAccentColor());
		// A selection ending inside this line is split into an accent part and a normal part;
		// otherwise the whole remainder is in accent, which covers lines between the start and end
		// lines.
		if (lineIndex == sel.endLine && selEndInTrimmed >= 0 && selEndInTrimmed != trimmedText.length()) {
			if (selEndInTrimmed > trimmedText.length())
				selEndInTrimmed = trimmedText.length();
			currentX = drawSpacedWords(canvas, trimmedText.substring(0, selEndInTrimmed), currentX, baseY, extraSpace);
			activity.textPaint.setColor(selectedColor);
			drawSpacedWords(canvas, trimmedText.substring(selEndInTrimmed), currentX, baseY, extraSpace);
		} else {
			drawSpacedWords(canvas, trimmedText, currentX, baseY, extraSpace);
			activity.textPaint.setColor(selectedColor);
		}
	}

	/**
	 * Same selection logic as drawJustifiedLine, using plain drawText and measured advances
	 * instead of word spacing; trimming is applied only when doTrim is true.
	 */
	private void drawLineSegment(Canvas canvas, String text, int lineIndex, int startX, float baseY, int selectedColor,
			boolean doTrim) {
		int selEndInTrimmed;
		int selStartInTrimmed;
		String lineToDraw = text;
		float currentX = startX;
		Selection sel = selection;
		selStartInTrimmed = sel.startChar;
		selEndInTrimmed = sel.endChar;
		if (doTrim) {
			int originalLen = lineToDraw.length();
			int leadingSpaces = 0;
			int position;
			for (position = 0; position < originalLen && lineToDraw.charAt(position) <= ' '; position++)
				leadingSpaces++;
			int trimmedLen;
			for (trimmedLen = originalLen; position < trimmedLen && lineToDraw
					.charAt(trimmedLen - 1) <= ' '; trimmedLen--) {
			}
			String segment = lineToDraw;
			if (leadingSpaces > 0 || trimmedLen < lineToDraw.length())
				segment = lineToDraw.substring(leadingSpaces, trimmedLen);
			lineToDraw = segment;
			if (leadingSpaces > 0) {
				if (leadingSpaces < selStartInTrimmed) {
					selStartInTrimmed -= leadingSpaces;
					selEndInTrimmed -= leadingSpaces;
				} else if (leadingSpaces < selEndInTrimmed) {
					selStartInTrimmed = 0;
					selEndInTrimmed -= leadingSpaces;
				} else {
					selStartInTrimmed = -1;
					selEndInTrimmed = -1;
				}
			}
		}
		if (lineIndex == sel.startLine) {
			if (selStartInTrimmed >= 0) {
				String beforeSelection = lineToDraw.substring(0, selStartInTrimmed);
				canvas.drawText(beforeSelection, currentX, baseY, activity.textPaint);
				currentX += activity.textPaint.measureText(beforeSelection);
				lineToDraw = lineToDraw.substring(selStartInTrimmed);
			}
			if (lineIndex == sel.endLine)
				selEndInTrimmed -= selStartInTrimmed;
		}
		activity.textPaint.setColor(activity.getAccentColor());
		// Unlike the justified version, a selection end equal to the line length draws the whole
		// remainder in accent.
		if (lineIndex == sel.endLine && selEndInTrimmed >= 0 && selEndInTrimmed < lineToDraw.length()) {
			String selected = lineToDraw.substring(0, selEndInTrimmed);
			canvas.drawText(selected, currentX, baseY, activity.textPaint);
			activity.textPaint.setColor(selectedColor);
			currentX += activity.textPaint.measureText(selected);
			canvas.drawText(lineToDraw.substring(selEndInTrimmed), currentX, baseY, activity.textPaint);
		} else {
			canvas.drawText(lineToDraw, currentX, baseY, activity.textPaint);
			activity.textPaint.setColor(selectedColor);
		}
	}

	/**
	 * A negative id draws a horizontal rule across the line middle, inset by fontSize on each
	 * side. Other ids draw the cached or newly decoded bitmap, scaled and centered in the rows the
	 * image spans. Returns false only when decoding fails, so drawPage can print the error text.
	 */
	private boolean drawImage(Canvas canvas, int imageId, int startRow, int totalRows, float baseY, int scaleDivisor) {
		float scale;
		if (imageId < 0) {
			int lineY = (int) (baseY + activity.lineHeight / 2);
			Paint paint = new Paint();
			paint.setColor(activity.textColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.0f);
			int inset = activity.fontSize;
			canvas.drawLine(inset, lineY, viewWidth - inset, lineY, paint);
			return true;
		}

		// A bitmap collected by the GC reads as null and is decoded again; the key is the image id
		// alone, so a cached bitmap is reused whatever scaleDivisor is passed later.
		SoftReference ref = (SoftReference) bitmapCache.get(Integer.valueOf(imageId));
		Bitmap bmp = ref != null ? (Bitmap) ref.get() : null;
		if (bmp == null) {
			InputStream stream = activity.textModel.book.openStream(imageId);
			decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			// scaleDivisor comes from the line marker and becomes the BitmapFactory sample size.
			decodeOptions.inSampleSize = scaleDivisor;
			try {
				bmp = BitmapFactory.decodeStream(stream, null, decodeOptions);
			} finally {
				closeQuietly(stream);
			}
			if (bmp == null)
				return false;
			bitmapCache.put(imageId, new SoftReference(bmp));
		}

		int availableWidth = viewWidth - activity.fontSize * 2;
		// startRow is how many rows of the image block lie above this page, so the block top moves
		// up by that many line heights.
		float targetY = startRow * -1 * activity.lineHeight + baseY;
		int imgW = bmp.getWidth();
		int imgH = bmp.getHeight();
		// Small images are enlarged and wide ones shrunk. Example with 600 px available and view
		// height 900: 150x200 gives 3x, 250x300 gives 2x, 800 wide gives 0.75.
		if (imgW < availableWidth / 3 && imgH < viewHeight / 3)
			scale = 3.0f;
		else if (imgW < availableWidth / 2 && imgH < viewHeight / 2)
			scale = 2.0f;
		else if (imgW > availableWidth)
			scale = (1.0f * availableWidth) / imgW;
		else
			scale = 1.0f;

		int lineBlockHeight = activity.lineHeight * totalRows;
		// Example: lineHeight 40, 5 rows, startRow 2 and baseY 500 give targetY 420; a 120 px
		// image is offset 40 to center it in the 200 px block.
		float verticalOffset = (lineBlockHeight - imgH * scale) / 2.0f;
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postTranslate((viewWidth - imgW * scale) / 2.0f, targetY + verticalOffset);
		canvas.drawBitmap(bmp, m, activity.textPaint);
		return true;
	}

	private static void closeQuietly(InputStream stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Draws table tableIndex, centered in the text width and in the rows it spans, and records the
	 * flow in activity.drawnTables. Returns false when the document has no flow for that index, so
	 * drawPage prints the table error.
	 */
	private boolean drawTable(Canvas canvas, int tableIndex, int startRow, int totalRows, float baseX, float baseY) {
		TextFlow flow = ((BookPageSource) activity.document).getImage(tableIndex);
		if (flow == null)
			return false;
		// The flow is registered in drawnTables only once. The translate is undone after drawing so
		// later lines are not shifted.
		if (!activity.drawnTables.contains(flow))
			activity.drawnTables.add(flow);
		int tableWidth = flow.getContentWidth();
		int tableHeight = flow.getContentHeight();
		int lineBlockHeight = activity.lineHeight * totalRows;
		// Both centering offsets use integer division before becoming float, so odd differences
		// round toward zero.
		float horizCenter = baseX + (viewWidth - activity.fontSize * 2 - tableWidth) / 2;
		float vertOffset = (lineBlockHeight - tableHeight) / 2;
		float lineOffset = -1 * startRow * activity.lineHeight;
		float translateY = baseY + vertOffset + lineOffset;
		canvas.translate(horizCenter, translateY);
		flow.setColors(activity.textColor, activity.bgColor, 0, 0);
		flow.drawTo(canvas);
		// The translate is undone by hand, since no canvas.save() is used here.
		canvas.translate(-horizCenter, -translateY);
		return true;
	}

	/**
	 * Draws a line across maxWidth by giving every word gap the same extra space. With several
	 * words it returns the x after the last word; a single word is drawn plainly and its width is
	 * returned. drawPage does not use the value.
	 */
	private float drawJustifiedWords(Canvas canvas, String text, float startX, float baseY, int maxWidth) {
		if (text.length() == 0)
			return 0.0f;
		String[] words = splitWords(text);
		int wordCount = words.length;
		if (wordCount > 1) {
			int wordsLen = words.length;
			// Empty words from doubled spaces get width 0 but still count as a gap.
			if (wordsLen > wordWidths.length)
				wordWidths = new int[wordsLen];
			int totalWordWidth = 0;
			int rawIdx = 0;
			int len = wordsLen;
			for (int idx = 0; idx < len; idx++) {
				String w = words[idx];
				if (w.length() > 0) {
					wordWidths[rawIdx] = activity.textModel.measureWidth(w);
					totalWordWidth += wordWidths[rawIdx];
				} else
					wordWidths[rawIdx] = 0;
				rawIdx++;
			}

			// Example: maxWidth 500 with 440 px of words in 4 words gives 60 / 3 = 20 px after
			// each word but the last.
			float extraSpace = (maxWidth - totalWordWidth) / (wordsLen - 1);
			int wordIdx = 0;
			for (int idx = 0; idx < len; idx++) {
				String w = words[idx];
				if (w.length() > 0)
					canvas.drawText(w, startX, baseY, activity.textPaint);
				int nextIdx = wordIdx + 1;
				if (nextIdx < wordsLen)
					startX += wordWidths[wordIdx] + extraSpace;
				else if (nextIdx == wordsLen)
					startX += wordWidths[wordIdx];
				wordIdx = nextIdx;
			}

			return startX;
		} else {
			canvas.drawText(text, startX, baseY, activity.textPaint);
			return activity.textModel.measureWidth(text);
		}
	}

	/**
	 * Draws the words at the given spacing and returns the x after the last word, so
	 * drawJustifiedLine can go on with the next part. An empty word from a doubled space adds one
	 * more gap: "a  b" splits into three items and gets two gaps.
	 */
	private float drawSpacedWords(Canvas canvas, String text, float startX, float baseY, float extraSpace) {
		if (text.length() == 0)
			return startX;
		String[] words = splitWords(text);
		int wordCount = words.length;
		for (int idx = 0; idx < wordCount; idx++) {
			String w = words[idx];
			if (w.length() > 0) {
				canvas.drawText(w, startX, baseY, activity.textPaint);
				if (idx + 1 < wordCount)
					startX += activity.textModel.measureWidth(w) + extraSpace;
				else if (idx + 1 == wordCount)
					startX += activity.textModel.measureWidth(w);
			} else if (idx + 1 < wordCount) {
				startX += extraSpace;
			}
		}

		return startX;
	}

	/**
	 * Draws the lines from firstLine to the end of the page, or of the model, moving to the right
	 * column in split mode. Any exception ends the frame silently. trackLowering makes a finished
	 * frame clear dialogConfirmed.
	 */
	private void drawPage(Canvas canvas, int firstLine, boolean trackLowering, int startX) {
		try {
			if (firstLine < 0) {
				if (trackLowering)
					dialogConfirmed = false;
				return;
			}
			synchronized (activity.textModel) {
				// Example: 95 lines, firstLine 80 and pageLength 20 give endLine 94.
				int endLine = Math.min(activity.textModel.getIndexCount(), firstLine + activity.pageLength) - 1;
				// lastVisibleLine is the baseline of the first row; each later row adds
				// lineHeight.
				int baseY = activity.lastVisibleLine;
				int selectedColor = activity.textPaint.getColor();
				// x of the right column in split mode.
				int separatorX = viewWidth / 2 + activity.fontSize;
				int lineHeight = activity.lineHeight;
				if (activity.hasBattery) {
					// The underline color is halfway between text and background: black on white
					// gives (127, 127, 127).
					int midR = (Color.red(selectedColor) + Color.red(activity.bgColor)) / 2;
					int midG = (Color.green(selectedColor) + Color.green(activity.bgColor)) / 2;
					int midB = (Color.blue(selectedColor) + Color.blue(activity.bgColor)) / 2;
					activity.textPaint.setColor(Color.rgb(midR, midG, midB));

					// The rules sit a few pixels below each baseline: densityScale 1 to 3 gives 4,
					// and 4 gives 8.
					int lineOffset = Math.max(1, (int) (MainActivity.densityScale / 2)) * 4;
					int extent = viewWidth;
					if (activity.isSplitMode)
						extent = viewWidth / 2;
					int lineEnd = extent - activity.fontSize;
					int baseX = startX;
					for (int headerIdx = firstLine; headerIdx <= endLine; headerIdx++) {
						if (activity.isSplitMode && headerIdx - firstLine == activity.halfColumns) {
							lineEnd = viewWidth - activity.fontSize;
							baseY = activity.lastVisibleLine;
							baseX = separatorX;
						}

						int lineYOffset = baseY + lineOffset;
						canvas.drawLine(baseX, lineYOffset, lineEnd, lineYOffset, activity.textPaint);
						baseY += lineHeight;
					}

					activity.textPaint.setColor(selectedColor);
					baseY = activity.lastVisibleLine;
				}
				// Example: viewWidth 1000 and fontSize 30 give 440 per column in split mode and
				// 940 otherwise.
				int maxWidth = activity.isSplitMode
						? (viewWidth - activity.fontSize * 4) / 2
						: viewWidth - activity.fontSize * 2;
				int i = firstLine;
				// Id of the last image or table drawn, so one spanning several marker lines is
				// drawn once.
				int lastTableIndex = Integer.MAX_VALUE;
				int lastImageId = Integer.MAX_VALUE;
				int lineWidth = startX;

				while (i <= endLine) {
					// the second column starts again at the top
					if (activity.isSplitMode && i - firstLine == activity.halfColumns) {
						baseY = activity.lastVisibleLine;
						lineWidth = separatorX;
					}
					String lineText = activity.textModel.getLineText(i);
					if (lineText != null) {
						int[] range = ReaderView.parseLineMarker(lineText);
						if (range != null) {
							try {
								// Marker fields as used below: [0] id, [1] scale divisor, [2]
								// total rows, [3] start row. A zero divisor or fewer than four
								// fields shows the error text instead.
								if (range[1] == 0 || range.length <= 3) {
									canvas.drawText(activity.getString(StringIds.image_err) + range[0] + ")",
											lineWidth, baseY, activity.textPaint);
									baseY += lineHeight;
									i++;
									continue;
								}
								if (range[0] != lastImageId) {
									if (!drawImage(canvas, range[0], range[3], range[2], baseY - activity.fontSize2,
											range[1])) {
										canvas.drawText(activity.getString(StringIds.image_err) + range[0] + ")",
												lineWidth, baseY, activity.textPaint);
									}
									// Skips the rest of the block: 5 rows starting at row 2
									// advance i and baseY by 3.
									i += range[2] - range[3];
									baseY += lineHeight * (range[2] - range[3]);
									lastImageId = range[0];
								}
							} catch (Exception e) {
								canvas.drawText(lineText, lineWidth, baseY, activity.textPaint);
								baseY += lineHeight;
								i++;
							}
							continue;
						}
						range = ReaderView.parseRangeMarker(lineText);
						if (range != null) {
							try {
								if (range[1] == 0 || range.length <= 3) {
									canvas.drawText(activity.getString(StringIds.table_err) + range[0] + ")", lineWidth,
											baseY, activity.textPaint);
									baseY += lineHeight;
									i++;
									continue;
								}
								if (range[0] != lastTableIndex) {
									// The table's x base is startX less the left padding.
									if (!drawTable(canvas, range[0], range[3], range[2], startX - getPaddingLeft(),
											baseY - activity.fontSize2)) {
										canvas.drawText(activity.getString(StringIds.table_err) + range[0] + ")",
												lineWidth, baseY, activity.textPaint);
									}
									i += range[2] - range[3];
									baseY += lineHeight * (range[2] - range[3]);
									lastTableIndex = range[0];
								}
							} catch (Exception e) {
								canvas.drawText(lineText, lineWidth, baseY, activity.textPaint);
								baseY += lineHeight;
								i++;
							}
							continue;
						}
						if (ReaderView.classifyLine(lineText) == ReaderView.LINE_SPACED) {
							// With bit 8192 of fontIndex set, the spaced line shows "#" plus its
							// text from index 2, in accent, between two rules. Example: maxWidth
							// 940, text 60 px and density 2 give rules of 430 px each, with 10 px
							// around the text.
							if ((MainActivity.fontIndex & 8192) != 0) {
								String pageNumDisplay = '#' + lineText.substring(2);
								activity.textPaint.setColor(activity.getAccentColor());
								int textW = activity.textModel.measureWidth(pageNumDisplay);
								int sideW = (maxWidth - textW - (int) (TextViewActivity.density * 10.0F)) / 2;
								if (sideW > 0) {
									canvas.drawLine(lineWidth, baseY, lineWidth + sideW, baseY, activity.textPaint);
									canvas.drawLine(lineWidth + sideW + (int) (TextViewActivity.density * 10.0F) + textW,
											baseY,
											lineWidth + sideW + (int) (TextViewActivity.density * 10.0F) + textW + sideW,
											baseY, activity.textPaint);
								}
								canvas.drawText(pageNumDisplay, lineWidth + sideW
										+ (int) (TextViewActivity.density * 5.0F), baseY, activity.textPaint);
								activity.textPaint.setColor(selectedColor);
							}
							baseY += lineHeight;
							i++;
						} else {
							// Only lines inside the selection use the selection-aware drawers;
							// fixed layout justifies lines with the break flag and trims the
							// others.
							if (i >= selection.startLine && i <= selection.endLine) {
								if (activity.fixedLayout) {
									if (activity.textModel.hasBreakFlag(i))
										drawJustifiedLine(canvas, lineText, i, lineWidth, baseY, selectedColor, maxWidth);
									else
										drawLineSegment(canvas, lineText, i, lineWidth, baseY, selectedColor, true);
								} else
									drawLineSegment(canvas, lineText, i, lineWidth, baseY, selectedColor, false);
							} else {
								if (activity.fixedLayout) {
									String trimmed = lineText.trim();
									if (activity.textModel.hasBreakFlag(i))
										drawJustifiedWords(canvas, trimmed, lineWidth, baseY, maxWidth);
									else
										canvas.drawText(trimmed, lineWidth, baseY, activity.textPaint);
								} else
									canvas.drawText(lineText, lineWidth, baseY, activity.textPaint);
							}
							baseY += lineHeight;
							i++;
						}
					} else {
						// A null line still takes a row, so later lines keep their position.
						baseY += lineHeight;
						i++;
					}
				}
			}
			// Cleared only when the frame finishes, which re-enables touches blocked by
			// dialogConfirmed.
			if (trackLowering)
				dialogConfirmed = false;
		} catch (Exception e) {
		}
	}

	void setView(int pageNumber) {
		pageIndex = pageNumber;
		topLine = pageIndex * activity.pageLength;
		invalidate();
	}

	void setOverlayBitmap(Bitmap bitmap) {
		// Fit-inside scale, centered. Example: view 1000x1600 and bitmap 500x500 give scale 2 and
		// a 300 px top margin; setScale resets the matrix, so repeated calls do not add up.
		// setSize must come first, or the scale is 0.
		float scale = Math.min((viewWidth * 1.0f) / bitmap.getWidth(), (viewHeight * 1.0f) / bitmap.getHeight());
		bitmapMatrix.setScale(scale, scale);
		float tx = (viewWidth - bitmap.getWidth() * scale) / 2.0f;
		float ty = (viewHeight - bitmap.getHeight() * scale) / 2.0f;
		bitmapMatrix.postTranslate(tx, ty);
		overlayBitmap = bitmap;
	}

	void setSize(int w, int h) {
		viewWidth = w;
		viewHeight = h;
	}

	boolean isTouchOnRight() {
		// Integer half width; a touch exactly on it counts as left.
		return touchPos.x > viewWidth / 2;
	}

	void showSearchDialog(boolean startInHighlight) {
		if (activity.textModel.getIndexCount() == 0) {
			Toast.makeText(activity, activity.getString(StringIds.notext), Toast.LENGTH_SHORT).show();
			return;
		}
		// A stored type of 3, whole-book search, needs an archive or BookPageSource document, so
		// other documents fall back to 2.
		int pref = MainActivity.searchType;
		if (pref == 3 && !(activity.document instanceof ArchiveDocument) && !(activity.document instanceof BookPageSource))
			pref = 2;
		// A stored type skips the prompt; type 0 asks every time.
		if (pref > 0) {
			startSearch(pref, startInHighlight);
		} else if (activity.document instanceof ArchiveDocument || activity.isEpub && activity.chapterLimit < 4) {
			ConfirmDialog confirmDialog = new ConfirmDialog(activity, activity.getString(StringIds.selectact3), activity.getString(StringIds.searchtext_desc),
					activity.getString(StringIds.searchtype1), MyView2.this.activity.getString(StringIds.searchtype2), MyView2.this.activity.getString(StringIds.wholeepub), true, true) {

				@Override
				public void handleYes() {
					// A choice is stored only when shouldShowAgain() returns false; otherwise it
					// applies to this search alone.
					if (!shouldShowAgain()) {
						MainActivity.searchType = 1;
						MainActivity.saveSettings(activity);
					}
					startSearch(1, startInHighlight);
				}

				@Override
				public void handleNo() {
					if (!shouldShowAgain()) {
						MainActivity.searchType = 2;
						MainActivity.saveSettings(activity);
					}
					startSearch(2, startInHighlight);
				}

				@Override
				public void handleDismiss() {
					// The third choice counts only when the detail option was picked as the dialog
					// closed.
					if (detailSelected) {
						if (!shouldShowAgain()) {
							MainActivity.searchType = 3;
							MainActivity.saveSettings(activity);
						}
						startSearch(3, startInHighlight);
					}
				}
			};
			confirmDialog.expandDetail();
			confirmDialog.updateLayout();
		} else {
			MessageDialog messageDialog = new MessageDialog(activity, activity.getString(StringIds.selectact3), activity.getString(StringIds.searchtext_desc),
					activity.getString(StringIds.searchtype1), false, true, true, activity.getString(StringIds.searchtype2), false) {
				@Override
				public void onNegative() {
					if (dismissed) {
						if (!isDoNotShowAgain()) {
							MainActivity.searchType = 2;
							MainActivity.saveSettings(activity);
						}
						startSearch(2, startInHighlight);
					}
				}

				@Override
				public void onPositive() {
					if (!isDoNotShowAgain()) {
						MainActivity.searchType = 1;
						MainActivity.saveSettings(activity);
					}
					startSearch(1, startInHighlight);
				}
			};
			messageDialog.onNeutral();
			messageDialog.showDialog();
		}
	}

	/**
	 * lineOut receives the touched row from getTouchedText; with useLastQuery it stays 0, so the
	 * search starts from topLine.
	 */
	private void startSearch(int searchType, boolean useLastQuery) {
		int[] lineOut = new int[1];
		String query;
		if (useLastQuery) {
			// reuse the previous query only for the same document
			if (activity.document.getUri().toString().equals(SearchActivity.lastPageText))
				query = SearchActivity.lastQuery;
			else
				query = null;
			if (query == null)
				query = "";
		} else {
			query = getTouchedText(lineOut);
		}
		// The slide toast is cancelled before the search screen starts.
		activity.slideToast.cancel();
		Intent intent;
		// Types 2 and 3 use SearchActivity2; type 3 with chapterLimit below 4 also sets the
		// showfrg extra.
		if (searchType > 1) {
			intent = new Intent(activity, SearchActivity2.class);
			if (searchType == 3 && activity.chapterLimit < 4)
				intent.putExtra("showfrg", true);
		} else {
			intent = new Intent(activity, SearchActivity.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("class", "TextRecycleViewActivity");
		intent.putExtra("text", query);
		intent.putExtra("line", topLine + lineOut[0]);
		// The combined top and bottom bar height goes to the search screen as an extra.
		intent.putExtra("height", activity.topBar.getHeight() + activity.bottomBar.getHeight());
		activity.startActivity(intent);
	}

	/**
	 * Returns up to 20 characters around the touched character of the touched line, or "" when
	 * nothing fits. The row is written to lineIndexOut before any check, so callers get it even
	 * when "" comes back.
	 */
	private String getTouchedText(int[] lineIndexOut) {
		int pageLine = getRelativeLine();
		if (lineIndexOut != null)
			lineIndexOut[0] = pageLine;
		float touchX = touchPos.x;
		if (topLine + pageLine < 0 || topLine + pageLine >= activity.textModel.getIndexCount())
			return "";
		String lineText = activity.textModel.getLineText(topLine + pageLine).trim();
		int lineLen = lineText.length();
		if (lineLen <= 0)
			return "";
		// Despite its name, this holds fontSize, used as the text's left margin.
		float scaledDensity = activity.fontSize;
		// Finds the first prefix whose right edge passes the touch. Example: margin 30, touch x
		// 100 and prefix widths 25, 50, 75 stop at prefix 3, giving index 2; a touch beyond that
		// returns "".
		for (int prefixLen = 1; prefixLen < lineLen; prefixLen++) {
			float prefixWidth = activity.textPaint.measureText(lineText, 0, prefixLen);
			if (scaledDensity + prefixWidth >= touchX)
				return ReaderView.extractWord(lineText, prefixLen - 1, 20);
		}

		return "";
	}

	int getRelativeLine() {
		// Text sits above its baseline and lastVisibleLine is the first baseline, so ceil maps a
		// point to the row whose baseline is below it. Example: baseline 50, lineHeight 40, y 125
		// gives 1.875, ceil 2; the result is clamped into the page.
		int rel = (int) Math.ceil((touchPos.y - activity.lastVisibleLine) / activity.lineHeight);
		rel = Math.min(activity.pageLength - 1, rel);
		rel = Math.max(0, rel);
		return rel;
	}

	// ----------------------------------------------------------------
	// Drawing
	// ----------------------------------------------------------------

	static void initPaint(Context context) {
		if (textPaint == null)
			textPaint = new Paint();
		textPaint.setTextSize(AppUtils.dpToPx(context, 14.0f));
		textPaint.setTypeface(MainActivity.textTypeface);
		textPaint.setTextSkewX(-0.25f);
		textPaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (activity.document == null) {
			if (viewWidth > 0 && viewHeight > 0) {
				if (textPaint == null)
					initPaint(activity);
				canvas.drawColor(activity.bgColor);
				ImageViewView.drawInfoText(activity, BrowserUtils.getFileNameFromIntent(activity.getIntent()), textPaint,
						canvas, viewWidth, viewHeight, null, activity.getString(StringIds.getready),
						AppUtils.darkenColor(activity.bgColor),
						ImageViewView.contrastColor(activity.bgColor));
			}
			return;
		}
		if (activity.document.getLineCount() == 1) {
			if (overlayBitmap != null) {
				canvas.save();
				// While needsRelayout is set, the overlay is drawn on a transparent fill instead
				// of the background color.
				if (activity.needsRelayout)
					canvas.drawColor(0);
				else
					canvas.drawColor(activity.bgColor);
				canvas.drawBitmap(overlayBitmap, bitmapMatrix, activity.textPaint);
				canvas.restore();
				return;
			}
			bitmapShown = false;
			if (activity.adapterMode != 6 && activity.chapterLimit < 4)
				pendingMode = 1;
		}
		// Order of the mode tests matters: 9, 4, 8, 2 and 3 show their errors, and 1 or a
		// pendingMode of 1 shows the invalid-image message. Mode 6 shows the loading text; any
		// other value returns without drawing.
		if (!bitmapShown && (activity.adapterMode > 0 || pendingMode > 0)) {
			if (textPaint == null)
				initPaint(activity);
			canvas.drawColor(activity.bgColor);
			int textColor = AppUtils.darkenColor(activity.bgColor);
			int errorColor = ImageViewView.contrastColor(activity.bgColor);
			String message;
			String description;
			String title = activity.document.getName();
			int mode = activity.adapterMode;
			if (mode == 9) {
				String archiveName = ((ArchiveDocument) activity.document).getArchiveExtension();
				Uri archiveUri = activity.document.getUri();
				// The error panel appears only for file: URIs whose path has an archive extension;
				// the message is drawn either way.
				if (archiveUri.getScheme().equals("file")
						&& AppUtils.isArchiveExtension(AppUtils.getExtension(archiveUri.getPath())))
					activity.showErrorPanel(activity.getString(StringIds.decompress_err2).replace("{0}", archiveName));
				message = activity.getString(StringIds.decompress_err).replace("{0}", archiveName);
				description = null;
			} else if (mode == 4) {
				if (activity.document.getUri().getScheme().equals("file"))
					activity.showErrorPanel(activity.getString(StringIds.invalidimage4));
				message = activity.getString(StringIds.invalidimage4);
				description = null;
			} else if (mode == 8) {
				if (activity.document.getUri().getScheme().equals("file"))
					activity.showErrorPanel(activity.getString(StringIds.invalidpass));
				message = activity.getString(StringIds.invalidpass);
				description = null;
			} else if (mode == 2) {
				// Too big: an EPUB with chapterLimit 4 or more suggests the chapter open, a .txt
				// suggests splitting, and other documents get no hint.
				description = activity.isEpub && activity.chapterLimit >= 4
					? activity.getString(StringIds.epubchapteropen2)
					: AppUtils.getExtension(activity.document.getName()).equals("txt")
					? activity.getString(StringIds.usesplit) : null;
				message = activity.getString(StringIds.toobigfile);
			} else if (mode == 3) {
				Uri uri = activity.document.getUri();
				if (uri.getScheme().equals("file")
					&& AppUtils.isArchiveExtension(AppUtils.getExtension(uri.getPath())))
					activity.showErrorPanel(activity.getString(StringIds.notext2));
				message = activity.getString(StringIds.notext2);
				description = null;
			} else if (mode != 1 && pendingMode != 1) {
				if (mode != 6)
					return;
				String chapterCount = "";
				if (activity.chapterLimit >= 4) {
					StringBuilder pages = new StringBuilder();
					pages.append(" (");
					// Loading progress as loaded pages over total, for example " (3/10)".
					pages.append(activity.textModel.pageStarts.size()).append("/").append(activity.textModel.pageCount);
					pages.append(")");
					chapterCount = pages.toString();
				} else if ((MainActivity.optionFlags & FLAG_DETECT_SENTENCE) != 0 && "txt".equals(AppUtils.getExtension(activity.document.getName())))
					chapterCount = " (" + activity.getString(StringIds.sentence) + ")";
				description = activity.getString(StringIds.getready) + chapterCount;
				message = null;
			} else {
				message = activity.getString(StringIds.invalidimage3);
				description = null;
			}
			ImageViewView.drawInfoText(activity, title, textPaint, canvas, viewWidth, viewHeight, message, description,
					textColor, errorColor);
			return;
		}
		setView(canvas);
	}

	/**
	 * The cover bitmap replaces the background when adapterMode is not 6 and any of fontIndex bits
	 * 16, 32 or 64 is set. The page draws from topLine at x = fontSize, and speakNext runs after
	 * every frame.
	 */
	private void setView(Canvas canvas) {
		canvas.save();
		if (activity.adapterMode != 6 && activity.coverBitmap != null
				&& ((MainActivity.fontIndex & 16) != 0
				|| (MainActivity.fontIndex & 32) != 0
				|| (MainActivity.fontIndex & 64) != 0)) {
			canvas.drawBitmap(activity.coverBitmap, 0, 0, null);
		} else {
			canvas.drawColor(activity.bgColor);
		}
		drawPage(canvas, topLine, true, activity.fontSize);
		canvas.restore();
		speakNext(activity, selection);
	}

	/**
	 * Clears currentText, then acts only while options are open and hasBanner is set. A pending
	 * bookAuthor is taken once and spoken, replacing queued speech; empty text posts afterSpeak at
	 * once, and a missing engine stops playback. With no author and pendingAction 2, it jumps to
	 * the page after the selection start line.
	 */
	static void speakNext(TextRecycleViewActivity activity, Selection sel) {
		activity.currentText = null;
		if (activity.isOptionsOpen && activity.hasBanner) {
			if (activity.bookAuthor != null) {
				activity.currentText = activity.bookAuthor;
				activity.bookAuthor = null;
				activity.currentText = ReaderView.normalizeText(activity.separatorMode, activity.currentText);
				if (activity.currentText.length() == 0) {
					activity.runOnUiThread(activity.afterSpeak);
					return;
				}
				SpeechEngine engine = TextRecycleViewActivity.sSpeechEngine;
				if (engine == null) {
					activity.optionsBusy = false;
					activity.stopTtsPlayback();
					return;
				}
				// Utterance id is the uptime and the text length, for example "123456-42".
				engine.speak(activity.currentText, TextToSpeech.QUEUE_FLUSH, activity.savedState,
						SystemClock.uptimeMillis() + "-" + activity.currentText.length());
			} else if (activity.pendingAction == 2)
				activity.jumpToPage(sel.startLine + 1);
		}
	}

	/**
	 * Splits on single spaces only, so "ab  c" gives ["ab", "", "c"], and a trailing space gives a
	 * final "". Empty text gives [""]. The words are copied out of the scratch buffer, so the next
	 * call does not change them.
	 */
	String[] splitWords(String text) {
		if (text.length() == 0)
			return new String[] { "" };
		if (text.length() > splitWords.length)
			splitWords = new String[text.length()];
		int start = 0;
		int wordCount = 0;
		do {
			int spaceIndex = text.indexOf(32, start);
			if (spaceIndex == start)
				splitWords[wordCount++] = "";
			else if (spaceIndex > start) {
				splitWords[wordCount++] = text.substring(start, spaceIndex);
			} else {
				splitWords[wordCount++] = text.substring(start);
				String result[] = new String[wordCount];
				System.arraycopy(splitWords, 0, result, 0, wordCount);
				return result;
			}
			start = spaceIndex + 1;
		} while (true);
	}

	/**
	 * Character positions are offsets within startLine and endLine. A value of -1, as set by
	 * clear, matches no line, so nothing is highlighted.
	 */
	static class Selection {
		int startLine;
		int endLine;
		int startChar;
		int endChar;
		int prevStartLine;
		int prevEndLine;
		int prevStartChar;
		int prevEndChar;
		int pendingFlag;

		/**
		 * Copies all nine fields, including the previous range and pendingFlag.
		 */
		public void copyTo(Selection selectionOut) {
			selectionOut.startLine = startLine;
			selectionOut.endLine = endLine;
			selectionOut.startChar = startChar;
			selectionOut.endChar = endChar;
			selectionOut.prevStartLine = prevStartLine;
			selectionOut.prevEndLine = prevEndLine;
			selectionOut.prevStartChar = prevStartChar;
			selectionOut.prevEndChar = prevEndChar;
			selectionOut.pendingFlag = pendingFlag;
		}

		void clear() {
			prevEndChar = -1;
			prevStartChar = -1;
			prevEndLine = -1;
			prevStartLine = -1;
			endChar = -1;
			startChar = -1;
			endLine = -1;
			startLine = -1;
			pendingFlag = 0;
		}
	}

}
