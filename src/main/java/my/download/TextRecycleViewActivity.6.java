package my.download;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

public class TextRecycleViewActivity extends Activity implements ValueStore {

	static float density;
	
	boolean boldEnabled;
	boolean allChapters;
	boolean boldEnabled2;
	boolean hasBanner;
	boolean closeAfterRead;
	boolean removeMissingFile;
	boolean isShowChapter;
	boolean hasAutoSaveEnabled;
	boolean hasTableOfContents;
	boolean isSwipeEnabled;
	boolean showGuidePending;
	boolean isSwipe;
	boolean needResizeType1;
	boolean needsRefresh;
	boolean modified;
	boolean isProgressBar;
	boolean needResizeType2;
	boolean postResizeNeeded;
	
	int chapterLimit;
	
	BookSource document;
	
	MyRecylerView recyclerView;
	ProgressBar progressBar;
	
	LinearLayoutManager layoutManager;
	
	AudioManager.OnAudioFocusChangeListener afChangeListener;
	
	boolean fromLauncher, fromMain, autoSlideDelay;
	
	String bookTitle;
	int lastVisibleLine, selectEndLine, selectEndChar;
	
	int fontSize, bottomBarHeight, chapterIndex, currentPosition, chapterLine, lastPageIndex, loadMode, openMode, bgColor, markMode, savedMark, horizontalPadding, verticalPadding;
	
	long lastTime, startTime;
	
	Integer pendingValue;
	
	Runnable afterSpeakAction;
	
	ImageView imageView;
	
	View topBar, bottomBar, bottomBar2, bottomBar3, bottomView, contentView, contentView2;
	
	int viewMode, endLine, closeResult, lineHeight, pendingAction, adapterMode, bitmapHeight, scrollStep2;
	
	protected float lineSpacing2 = 1.6F;
	
	TextView titleView, titleView2, infoText;
	
	boolean hasBattery;
	
	boolean isLocked, isLocked2;
	
	boolean whiteTheme, loadIndex;
	
	MyView2.Selection selection = new MyView2.Selection();
	
	final Handler nonUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages arriving after destroy are ignored. Only what 3 acts, and only while
			// pendingAction2 is 0.
			if(!destroyed && msg != null) {
				if(msg.what == 3) {
					if(pendingAction2 == 0) runPendingAction();
				}
			}
		}
	};
	
	float[] hsv2 = new float[3];
	
	final int initialPage;
	
	private int pendingJumpIndex;
	
	private final StringBuilder textBuilder;
	
	TextPaginator textModel;
	
	Paint textPaint;
	
	int bottomMarginEnabled, columnCount, pageLength;
	
	void setHorizontalPadding(int width, int height) {
		if(AppUtils.isLargeScreen()) {
			// Only large screens get horizontal padding: 30dp in landscape, 15dp otherwise. Top
			// and bottom padding are kept.
			float dp = width > height ? 30 : 15;

			topBar.setPadding(AppUtils.dpToPx(this, dp), topBar.getPaddingTop(), AppUtils.dpToPx(this, dp), topBar.getPaddingBottom());
		}
	}
	
	Typeface getTypeface() {		
		String fontName = ReaderView.getFontName(this);
		if(fontName.startsWith("custom")) {
			// The custom font is loaded only while boldTypeface3 is still null. Later calls reuse
			// it.
			if(ReaderView.boldTypeface3 == null) {
				bookTitle = ReaderView.loadCustomFont(this, fontName);
			}

			return ReaderView.boldTypeface3;
		} else {
			if("serif".equals(fontName)) return ReaderView.getSerifFont();
			else if("sans-serif".equals(fontName)) return ReaderView.getSanserifFont();
			else if("mono".equals(fontName)) return ReaderView.getMonoFont();
			else if("pen".equals(fontName)) return ReaderView.getMonoTypeface(this);
			else if("hui".equals(fontName)) return ReaderView.getSerifTypeface(this);
			else return TextViewView.resolveFont(this);
		}
	}
	
	void setTextShadow(boolean visible, float sizePx, boolean postInvalidate) {
		if(visible) {
			float size = sizePx < 0 ? textPaint.getTextSize() : sizePx;
			// The shadow grows with text size relative to baseTextSize. Example: size 40, base 20
			// gives radius and offset 1.5. A negative sizePx means the paint's current size is
			// used.
			float r = size * 3 / 4 / ReaderView.baseTextSize;
			// Black text gets a 0xff202020 shadow instead of pure black.
			int color = textPaint.getColor() == Color.BLACK ? 0xff202020 : Color.BLACK;
			
			textPaint.setShadowLayer(r, r, r, color);
			
		}else textPaint.setShadowLayer(0, 0, 0, 0);
		
		hasBanner = visible;
		
		// Callers passing false must refresh the visible lines themselves.
		if(postInvalidate) refreshVisibleLines(selection);
	}
	
	// "chapter:line", or "-1:line" when the whole book is one unit
	String getChapterPosition() {
		// Only viewMode 3 with a loaded text model reports a real position. Everything else is
		// "0:0".
		if(textModel != null && viewMode == 3) {
			if(allChapters) return "-1:" + chapterLine;
			else return chapterIndex + ":" + chapterLine;
		}
		
		return "0:0";
	}
	
	void setHasBattery(boolean value, boolean postInvalidate) {
		hasBattery = value;
		
		if(postInvalidate) refreshVisibleLines(selection);
	}
	
	String getBottomBarHeightLabel() {
		// Converts px to dp. Positive values get a "+", zero and negatives don't. Example: 30 px
		// at density 2 gives "+15".
		int v = (int)(bottomBarHeight/density);
		
		if(v > 0) return "+" + v;
		else return "" + v;
	}
	
	void scrollToPosition(int pos) {
		scrollToLineWithOffset(pos, false, false);
	}
	
	// dark text on bright backgrounds unless the hue is a saturated blue/violet
	int getHighlightColor() {
		// hsv2 is read as stored and is not computed here. It must be filled before calling.
		float[] hsv = hsv2;
		if(hsv[2] > 0.6F) {
			float hue = hsv[0];
			if(hue < 200 || hue > 280 || hsv[1] < 0.4F) return 0xff333333;
		}
		
		return 0xffffd387;
	}
	
	void scrollToLineThen(int line, Runnable afterScroll) {
		// Drag tracking is cleared only when moving to another line, so staying on the same line
		// keeps an ongoing drag.
		if(currentPosition != line) {
			selection.lastMoveDst = -1;
			selection.lastMoveSrc = -1;
			selection.grabbedLine = -1;
			selection.lastMoveHandle = -1;
		}
		// The action is stored, not run here, and replaces any earlier pending one.
		afterSpeakAction = afterScroll;
		layoutManager.scrollToPositionWithOffset(line, 0);
	}
	
	// tab separated history record of the open document
	String getHistoryEntry() {
		BookSource source = document;
		if(source != null) {
			Uri uri = source.getUri();
			// The position is captured before saveLine runs below, so it reflects the state before
			// that call.
			String position = getChapterPosition();
			
			if(uri != null) {
				String path;
				if("file".equals(uri.getScheme())) {
					path = uri.getPath();
					// A missing file only leads to a null entry when its storage is unavailable or
					// removeMissingFile is set. Otherwise the entry is still written with the
					// stale path.
					if(!new File(path).exists()) {
						if(!StorageUtils.isStorageAvailable(this, path)) return null;
						
						if(removeMissingFile) {
							// Removes the path from the saved history, so this document is dropped
							// rather than recorded with a dead path.
							MainActivity.removeHistory(getSharedPreferences("guelga-pref", 0), path, false);
							return null;
						}
					}
				} else path = uri.toString();
				
				saveLine(lastVisibleLine);
				
				String info = document.getPositionInfo();
				
				if(document.getType() == 1) {
					String entry = path + "\t" + position + "\t-\t" + TextViewView.formatProgress(document, 100) + "\t" + info + "\t-";
					
					if(!hasTableOfContents) return entry + "\t0";
					else return entry + "\t" + savedMark;
				}
				
				// Progress is 0 when adapterMode is 0. Otherwise it is measured against
				// getTotalLines(); the type 1 branch above measures against a fixed 100 instead.
				String progress = String.valueOf(adapterMode == 0 ? (Object) Integer.valueOf(0) : (Object) TextViewView.formatProgress(document, getTotalLines()));
				
				String head;
				// Only encoding type 1 records its charset in the third column. Others write "-"
				// so the column count stays fixed.
				if(document.getEncodingType() == 1) head = path + "\t" + position + "\t" + document.getCharset() + "\t" + progress;
				else head = path + "\t" + position + "\t-\t" + progress;
				
				// Without position info, the info, font and mark columns become "-", "-" and 0.
				if(info == null) return head + "\t-\t-\t0";
				
				if(!hasTableOfContents) return head + "\t" + info + "\t-\t0";
				
				String entry;
				// The sixth column holds the custom font name, then "-", or "2" when markMode is
				// 2. The font name takes precedence.
				if(usesCustomFont() && ReaderView.customFontName != null) entry = head + "\t" + info + "\t" + ReaderView.customFontName;
				else if(markMode != 2) entry = head + "\t" + info + "\t-";
				else entry = head + "\t" + info + "\t2";
				
				return entry + "\t" + savedMark;
			}
		}
		
		return null;
	}
	
	void scrollToLineWithOffset(int line, boolean center, boolean smooth) {
		if(currentPosition != line) {
			selection.lastMoveDst = -1;
			selection.lastMoveSrc = -1;
			selection.grabbedLine = -1;
			selection.lastMoveHandle = -1;
		}
		// center takes precedence over smooth. Only the non-centered path can animate.
		if(center) layoutManager.scrollToPositionWithOffset(line, -bitmapHeight/2);
		else if(smooth) layoutManager.smoothScrollToPosition(recyclerView, null, line);
		else layoutManager.scrollToPositionWithOffset(line, 0);
	}
	
	String getFontSizeLabel() {
		int v = (int)textPaint.getTextSize();
		
		// Splits the size into a whole part and one decimal of columnCount steps. Example: 37 px
		// with columnCount 2 gives "+18.5"; with 3 it gives "+12.3". The label always carries a
		// "+".
		int v2 = v/ReaderView.columnCount;
		int v3 = v%ReaderView.columnCount;
		
		if(v3 > 0) return "+" + v2 + "." + (10*v3)/ReaderView.columnCount;
		else return "+" + v2;
	}
	
	void showGuideDialog() {
		new MessageDialog(this, getString(StringIds.guide), getString(StringIds.nextpageshown), getString(StringIds.showsetting), false, true, true, null, false) {
			@Override
			public void onPositive() {
				if(!isDoNotShowAgain()) {
					MainActivity.guideFlags |= 0x10000000;
					MainActivity.savePrefs(TextRecycleViewActivity.this);
				}

				TextRecycleViewActivity.this.openFontSettings(true);
			}

			@Override
			public void onNegative() {
				// The negative button records the flag only when dismissed is set.
				if(dismissed && !isDoNotShowAgain()) {
					MainActivity.guideFlags |= 0x10000000;
					MainActivity.savePrefs(TextRecycleViewActivity.this);
				}
			}
		}.showDialog();
	}
	
	void logSelectContent(BookSource di) {
		// Analytics failures are swallowed so they never interrupt the caller.
		try {
			Bundle bundle = new Bundle();
			String category2 = AppUtils.getExtension(di.getName());
			
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, AppUtils2.getFormatCode(category2));
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY2, category2);
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY3, AppUtils.describeUriSource(di.getUri(), this));
			bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, AppUtils.formatSizeRange(di.size2()));
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, fromLauncher ? "TV-LA" : "TV-MA");

			FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
			
		} catch (Exception e) {
		}
	}
	
	String getTextScalePercent() {
		// A scale of 1.0 shows "100%".
		return "" + Math.round(textPaint.getTextScaleX()*100) + "%";
	}
	
	void showOptionDialog() {
		new OptionDialog(this) {
			@Override
			public void onConfirm() {
				// Bit 0x10 mirrors the checkbox. At most one follow-up is shown, in the order
				// rewind guide, pending guide, document tip, prompt.
				MainActivity.settingFlags = isChecked() ? MainActivity.settingFlags | 0x10 : MainActivity.settingFlags & ~0x10;
				MainActivity.savePrefs(TextRecycleViewActivity.this);
				
				TextRecycleViewActivity activity = TextRecycleViewActivity.this;
				boolean locked = activity.isLocked2;
				if(!locked && !activity.isLocked && (MainActivity.settingFlags & 2) > 0) {
					activity.showRewindGuide();
				} else if(activity.showGuidePending) {
					activity.showGuidePending = false;
					activity.showPendingGuide();
				} else if(!locked && !activity.isLocked && (MainActivity.settingFlags & 8) > 0) {
					activity.showDocumentTip(false);
				} else if(!MainActivity.promptShown) {
					MainActivity.promptShown = AppUtils.tryShowPrompt(activity);
				}
			}

			@Override
			public void onSelected(int which) {
				super.onSelected(which);
				MainActivity.settingFlags = isChecked() ? MainActivity.settingFlags | 0x10 : MainActivity.settingFlags & ~0x10;
				MainActivity.savePrefs(TextRecycleViewActivity.this);
				
				TextRecycleViewActivity activity = TextRecycleViewActivity.this;
				boolean locked = activity.isLocked2;
				if(!locked && !activity.isLocked && (MainActivity.settingFlags & 2) > 0) {
					activity.showRewindGuide();
				} else if(activity.showGuidePending) {
					activity.showGuidePending = false;
					activity.showPendingGuide();
				} else if(!locked && !activity.isLocked && (MainActivity.settingFlags & 8) > 0) {
					activity.showDocumentTip(false);
				} else if(!MainActivity.promptShown) {
					MainActivity.promptShown = AppUtils.tryShowPrompt(activity);
				}
			}
		}.show();
	}
	
	// opens the only entry directly, otherwise lets the user choose
	boolean openSingleOrChoose(boolean choose) {
		// A single entry opens on the calling thread. Otherwise the list is posted to the UI
		// thread, so this may be called from a background thread. Returns true only for the direct
		// open.
		if(ReaderView.entryMap.size() == 1) {
			openEntry((String) ReaderView.entryMap.keySet().iterator().next());
			return true;
		}
		
		runOnUiThread(() -> showEntryList(choose));
		return false;
	}
	
	String getLineSpacingLabel() {
		// 1.6 gives (1600-1000)/10 = 60, shown as "60%". 1.0 shows "0%".
		return "" + Math.round((lineSpacing2*1000 - 1000)/10) + "%";
	}
	
	void showDocumentTip(boolean force) {
		BookSource source = document;
		// Status 16 suppresses the tip unless force is set.
		if(source != null && (force || source.getStatus() != 16)) {
			TextViewActivity.showDocumentTip(this, document);
		}
	}
	
	String getFontSizeDpLabel() {
		int v = (int)(fontSize/density);
		
		if(v > 0) return "+" + v;
		else return "" + v;
	}
	
	void openColorSetup() {
		// Color setup is refused in multi-window mode.
		if(isInMultiWindowMode()) {
			new MessageDialog(this, getString(StringIds.warning), getString(StringIds.nosupportpopup), false, false).showDialog();
			return;
		}
		
		Intent intent = new Intent(this, ColorSetupActivity3.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		intent.putExtra("width", contentView2.getWidth());
		
		startActivity(intent);
	}
	
	@Override
	public String getSentence(int line, int ch) {
		// Records the start of a selection, then reads up to the last index.
		selection.startLine = line;
		selection.startChar = ch;
		
		return readSentence(line, ch, textModel.getIndexCount() - 1, false);
	}
	
	boolean updateVisibleLines() {
		int n1 = pageLength;
		
		// One extra line is shown if it still fits with a margin of columnCount*14 px. Example:
		// height 1000, lineHeight 60, pageLength 15, columnCount 2 gives 960 < 972, so 16 lines.
		int n2 = n1;
		if((n1+1)*lineHeight < recyclerView.getHeight() - ReaderView.columnCount*14) n2 += 1;
		
		// Leftover height is split between top and bottom, then rounded down to a multiple of
		// columnCount. In the example, (1000-960)/2 = 20 stays 20. The result is negative when the
		// lines exceed the height.
		int n3 = (recyclerView.getHeight() - lineHeight*(n2))/2;
		int n4 = n3 / ReaderView.columnCount * ReaderView.columnCount;

		// Padding is reapplied only on change. The return value tells callers whether a relayout
		// was triggered.
		boolean needSetupPadding=(bottomBarHeight !=  n4);
		if(needSetupPadding) {
			setViewPadding(n4);
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public void setData(int[] result) {
		// The array layout is startLine, startChar, endLine, endChar, pendingAction. It must match
		// getData and needs at least 5 elements.
		selection.startLine = result[0];
		selection.startChar = result[1];
		selection.endLine = result[2];
		selection.endChar = result[3];
		pendingAction = result[4];
	}
	
	void openFileByPath(boolean reopen, String path) {
		try {
			selection.reset();
			document.select(path);
			
			if(closeAfterRead) {
				AppUtils.runLater(this, new ReopenTask(this, reopen));
			} else if(document.getType() == 2 && modified && loadMode != 0) {
				AppUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						try {
							document.init();
						} catch (Exception e) {
							// If init fails, chapterIndex and modified stay untouched.
							return;
						}
						
						chapterIndex = 0;
						modified = false;
						
						boolean loaded = applyFontSettings(true, usesCustomFont());
						// When applyFontSettings reports nothing loaded, the document opens at
						// position 0.
						if(!loaded) openPosition(0, null, null, false);
					}
				}, this);
			} else {
				if(modified) saveChanges();
				
				finish();
			}
		} catch (Exception e) {
		}
	}
	
	void openFontSettings(boolean showLine) {
		Intent intent = new Intent(this, FontSetupActivity3.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		intent.putExtra("width", contentView2.getWidth());
		intent.putExtra("go-line", showLine);
		
		startActivity(intent);
	}
	
	@Override
	public int[] getData() {
		int[] r = new int[5];
		r[0] = selection.startLine;
		r[1] = selection.startChar;
		r[2] = selection.endLine;
		r[3] = selection.endChar;
		r[4] = pendingAction;
		
		return r;
	}
	
	void loadOutline() {
		// The outline is built on the calling thread and shown on the UI thread.
		Outline.Node outline = document.getOutline();
		
		runOnUiThread(() -> showOutline(outline));
	}
	
	void showActionMenu() {
		if(needsRefresh) {
			needsRefresh = false;
			hideSlideMessage();
		}
		
		String ext = AppUtils.getExtension(document.getName());
		// "met" is excluded from editing even when its extension counts as editable.
		boolean editable = AppUtils.isEditableExtension(ext) && !"met".equals(ext);
		
		Resources resources = getResources();
		Bitmap[] icons;
		String[] labels;
		
		// Labels and icons are parallel arrays. onItemSelected maps positions back by index and
		// relies on falling through to showInfo for the info entry, so reordering either list
		// means updating that handler.
		if(document.getType() == 1 && openMode < 4) {
			if(hasTableOfContents) {
				labels = new String[]{getString(StringIds.slide), getString(StringIds.epuballopen), getString(StringIds.info)};
				icons = new Bitmap[]{Icons.getSlideIcon(resources), Icons.getEpubIcon(resources), Icons.getInfoIcon(resources)};
			} else {
				labels = new String[]{getString(StringIds.slide), getString(StringIds.info)};
				icons = new Bitmap[]{Icons.getSlideIcon(resources), Icons.getInfoIcon(resources)};
			}
		} else if(editable) {
			labels = new String[]{getString(StringIds.selectact1), getString(StringIds.selectact3), getString(StringIds.tts),
					getString(StringIds.slide), getString(StringIds.edittext2), getString(StringIds.info)};
			icons = new Bitmap[]{Icons.getSelectAction1Icon(resources), Icons.getSelectAction3Icon(resources), Icons.getTtsIcon(resources), Icons.getSlideIcon(resources),
					Icons.getEditIcon(resources), Icons.getInfoIcon(resources)};
		} else if(hasTableOfContents) {
			labels = new String[]{getString(StringIds.selectact1), getString(StringIds.selectact3), getString(StringIds.tts),
					getString(StringIds.slide), getString(openMode < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),
					getString(StringIds.info)};
			icons = new Bitmap[]{Icons.getSelectAction1Icon(resources), Icons.getSelectAction3Icon(resources), Icons.getTtsIcon(resources), Icons.getSlideIcon(resources),
					Icons.getEpubIcon(resources), Icons.getInfoIcon(resources)};
		} else {
			labels = new String[]{getString(StringIds.selectact1), getString(StringIds.selectact3), getString(StringIds.tts),
					getString(StringIds.slide), getString(StringIds.info)};
			icons = new Bitmap[]{Icons.getSelectAction1Icon(resources), Icons.getSelectAction3Icon(resources), Icons.getTtsIcon(resources), Icons.getSlideIcon(resources),
					Icons.getInfoIcon(resources)};
		}
		
		new ActionMenuDialog(this, getString(StringIds.selectact), labels, icons) {
			@Override
			public void onItemSelected() {
				int index = selectedIndex;
				TextRecycleViewActivity activity = TextRecycleViewActivity.this;
				
				if(index == 0) {
					if(activity.document.getType() == 1 && activity.openMode < 4) {
						new SlideSettingsPopup(activity, activity.getLayoutBounds()[0], StringIds.slideshow_desc2).resizeDialog();
						return;
					}
					
					Intent intent = new Intent(activity, AddBookActivity.class);
					intent.putExtra("class", "TextRecycleViewActivity");
					intent.putExtra("class2", "TextRecycleViewActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("width", activity.contentView2.getWidth());
					activity.startActivityForResult(intent, 10);
					return;
				}
				
				if(index == 1) {
					if(activity.document.getType() != 1 || activity.openMode >= 4) {
						((TextPageAdapter.PageViewHolder) activity.recyclerView.X(activity.getCurrentPosition())).pageView.startSelection(true);
						return;
					}
					
					if(activity.hasTableOfContents) {
						activity.showEpubOpenDialog(true);
						return;
					}
				} else if(index == 2) {
					if(activity.document.getType() != 1) {
						activity.startTts(true, activity.getLayoutBounds());
						return;
					}
				} else if(index == 3) {
					new SlideSettingsPopup(activity, activity.getLayoutBounds()[0], StringIds.slideshow_desc2).resizeDialog();
					return;
				} else if(index == 4) {
					if(editable) {
						TextPageAdapter.PageViewHolder holder = (TextPageAdapter.PageViewHolder) activity.recyclerView.X(activity.getCurrentPosition());
						int flags = MainActivity.editFlags;
						
						// A remembered editor choice skips the dialog: 0x80000 opens mode 6,
						// 0x100000 opens mode 8.
						if((flags & 0x80000) != 0) {
							holder.pageView.openEditor(true, 6);
						} else if((flags & 0x100000) != 0) {
							holder.pageView.openEditor(true, 8);
						} else {
							new MessageDialog(activity, activity.getString(StringIds.edittext2), activity.getString(StringIds.edittext3_desc),
									activity.getString(StringIds.edittext), false, true, true, activity.getString(StringIds.edittext4), false) {
								@Override
								public void onNegative() {
									// Mode 8 opens only when dismissed is set.
									if(dismissed) {
										if(!isDoNotShowAgain()) {
											MainActivity.editFlags |= 0x100000;
											MainActivity.savePrefs(TextRecycleViewActivity.this);
										}
										holder.pageView.openEditor(true, 8);
									}
								}

								@Override
								public void onPositive() {
									if(!isDoNotShowAgain()) {
										MainActivity.editFlags |= 0x80000;
										MainActivity.savePrefs(TextRecycleViewActivity.this);
									}
									holder.pageView.openEditor(true, 6);
								}
							}.showDialog();
						}
						return;
					}
					
					if(activity.hasTableOfContents) {
						activity.showEpubOpenDialog(activity.openMode < 4);
						return;
					}
				} else if(index != 5) {
					return;
				}
				
				TextViewActivity.showInfo(activity);
			}
		}.show();
	}
	
	@Override
	public void setPair(int a , int b){		
		setPendingJump(a,b, selection.pendingFlag);
		// The scroll is restored only if setPendingJump left a non-negative index.
		if(pendingJumpIndex >= 0) restoreScrollPosition();
	}
}
