package my.download;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TextRecycleViewActivity extends Activity implements ValueStore {
	static float density;
	boolean autoPlay;
	ImageButton fabTop;
	int lineHeight;
	boolean canResume;
	ImageButton nextButton;
	int fontSize;
	int bottomBarHeight;
	BookSource document;
	int bgColor;
	int pageLength;
	boolean hasLayout;
	int markColor;
	boolean boldEnabled;
	boolean isLocked;
	boolean isBusy;
	int currentChapter2;
	int bottomMarginEnabled;
	String fontName;
	int currentLine;
	int adapterMode;
	boolean needsRelayout;
	int loadState;
	boolean finishingForReopen;
	boolean isOptionsOpen;
	int viewWidth;
	int bitmapHeight;
	int charCount;
	boolean ignoreInput;
	long lastTouchTime;
	boolean isEpub;
	boolean isPositionRestored;
	int leftPadding;
	boolean isSplitMode;
	int chapterLimit;
	MyRecylerView recyclerView;
	int viewMode;
	int pageCount;
	LinearLayoutManager layoutManager;
	AudioManager.OnAudioFocusChangeListener focusListener;
	int textColor;
	long lastLoadTime;
	View topBar;
	int charsPerLine;
	int brightness;
	int scrollCount;
	int closeResult;
	int reopenMode;
	boolean autoScroll;
	String bookTitle;
	boolean guideShown;
	View bookmarkButtonView;
	String fileName;
	boolean autoStart;
	View bottomBar3;
	String bookAuthor;
	boolean fromLauncher;
	boolean autoScrollEnabled;
	View bottomView;
	String chapterTitle;
	ViewGroup adBox;
	int lastPageIndex;
	Runnable pendingAction;
	AdBannerController adController;
	TextView titleView;
	TextView titleView2;
	TextView infoText;
	ImageView coverView;
	View contentView2;
	Bitmap backgroundBitmap;
	boolean isFavorite;
	boolean closeAfterRead;
	boolean autoResume;
	boolean needsViewMove;
	TtsSettingsController ttsSettings;
	boolean slideEnabled;
	boolean isLoading;
	Handler uiHandler = new Handler();
	MyView2.Selection selection = new MyView2.Selection();
	protected float lineSpacing2 = 1.6F;
	float[] hsvValues = new float[3];
	final int initialPage;
	int viewState;
	private Date lastDate;
	TextPaginator textModel;
	Paint textPaint;
	
    final String pageLabel(int page, boolean isProgress) {
    	// Progress labels always use page/total form, whatever the view mode.
    	if (isProgress) {
    		return (page + 1) + "/" + pageCount;
    	}
    	String text;
    	// mode 4 shows the position as a percentage
    	if ((MainActivity.viewFlags & 0xff) == 4) {
    		if (pageCount == 0) {
    			text = "0%";
    		} else if (page + 1 == pageCount) {
    			text = "100%";
    		} else {
	    		// The product is computed in int before the float division, so one decimal
	    		// survives: page 0 of 3 gives 1000/3 = 333, shown as 33.3%.
	    		float progress = (page + 1) * 1000 / pageCount;
	    		text = (progress / 10) + "%";
    		}
    		
    	} else {
    		text = (page + 1) + "/" + pageCount;
    	}
    	return text;
    }	
		
	final void openReplaceText(String searchText, boolean doSearch) {		
		// With no indexed lines a toast is shown instead of opening the replace screen. Its result
		// comes back under request code 16.
		if (textModel.getIndexCount() == 0) {
			Toast.makeText(this, getString(StringIds.notext), Toast.LENGTH_SHORT).show();
			return;
		}		
		Intent intent = new Intent(this, ReplaceTextActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if (searchText != null) {
			intent.putExtra("text", searchText);
			if (doSearch) {
				intent.putExtra("do-search", true);
			}
		}		
		intent.putExtra("class", "TextRecycleViewActivity");
		startActivityForResult(intent, 16);
	}
	
    final void showActionMenu() {
    	if (autoScrollEnabled) {
			autoScrollEnabled = false;
			hideSlideMessage();
		}
		String ext = AppUtils.getExtension(document.getName());
		// Files with the "met" extension count as not plain text, so they get no edit entry.
		boolean isPlainText = AppUtils.isPlainTextExtension(ext) && !"met".equals(ext);
		Resources resources = getResources();
		String title = getString(StringIds.selectact);
		String[] actions;
		Bitmap[] icons;
		
		if (document.getLineCount() == 1) {
			if (isEpub) {
				actions = new String[] {
						getString(StringIds.colorsettings),
						getString(chapterLimit < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),
						getString(StringIds.info)};
				icons = new Bitmap[] {
						ResourceBitmaps.getColorSettingsIcon(resources),
						ResourceBitmaps.getEpubIcon(resources),
						ResourceBitmaps.getInfoIcon(resources)};
			} else {
				actions = new String[] {
						getString(StringIds.colorsettings),
						getString(StringIds.info)};
				icons = new Bitmap[] {
						ResourceBitmaps.getColorSettingsIcon(resources),
						ResourceBitmaps.getInfoIcon(resources)};
			}
		} else if (isPlainText) {
			actions = new String[] {
					getString(StringIds.selectact1),
					getString(StringIds.font_effect),
					getString(StringIds.colorsettings),
					getString(StringIds.charset),
					getString(StringIds.edittext2),
					getString(StringIds.info)};
			icons = new Bitmap[] {
					ResourceBitmaps.getAddBookIcon(resources),
					ResourceBitmaps.getFontEffectIcon(resources),
					ResourceBitmaps.getColorSettingsIcon(resources),
					ResourceBitmaps.getCharsetIcon(resources),
					ResourceBitmaps.getEditIcon(resources),
					ResourceBitmaps.getInfoIcon(resources)};
		} else if (isEpub) {
			actions = new String[] {
					getString(StringIds.selectact1),
					getString(StringIds.font_effect),
					getString(StringIds.colorsettings),
					getString(chapterLimit < 4 ? StringIds.epuballopen : StringIds.epubchapteropen),				
					getString(StringIds.info)};
			icons = new Bitmap[] {
					ResourceBitmaps.getAddBookIcon(resources),
					ResourceBitmaps.getFontEffectIcon(resources),
					ResourceBitmaps.getColorSettingsIcon(resources),
					ResourceBitmaps.getEpubIcon(resources),
					ResourceBitmaps.getInfoIcon(resources)};
		} else {
			actions = new String[] {
					getString(StringIds.selectact1),
					getString(StringIds.font_effect),
					getString(StringIds.colorsettings),
					getString(StringIds.charset),					
					getString(StringIds.info)};
			icons = new Bitmap[] {
					ResourceBitmaps.getAddBookIcon(resources),
					ResourceBitmaps.getFontEffectIcon(resources),
					ResourceBitmaps.getColorSettingsIcon(resources),
					ResourceBitmaps.getCharsetIcon(resources),
					ResourceBitmaps.getInfoIcon(resources)};
		}
		
		
		// The switch below maps positions to actions by document type, so each actions and icons
		// array must keep the same length and order as the cases here.
		new ListDialog(this, title, actions, icons) {
			@Override
			public void onChosen() {			
				switch (selectedPosition) {
				case 0:
					if (document.getLineCount() != 1) {
						Intent intent = new Intent(TextRecycleViewActivity.this, AddBookActivity.class);
						intent.putExtra("class", "TextRecycleViewActivity");
						intent.putExtra("class2", "TextRecycleViewActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.putExtra("width", contentView2.getWidth());
						TextRecycleViewActivity.this.startActivityForResult(intent, 10);
						
					} else {
						openColorSettings();
					}
					break;
				case 1:
					if (document.getLineCount() != 1) {
						showFontEffects(false);
				
					} else if (isEpub) {
						showEpubOpenDialog(chapterLimit < 4);
					} else {
						TextViewActivity.openHelp(TextRecycleViewActivity.this);
					}
					break;
				case 2:
					if (document.getLineCount() == 1) {
						TextViewActivity.openHelp(TextRecycleViewActivity.this);
					} else {
						openColorSettings();
					}
					break;
				case 3:
					if (!isEpub) {
						showCharsetDialog(true);
					} else {
						showEpubOpenDialog(chapterLimit < 4);
					}
					break;
				case 4:
					if (isPlainText) {
						TextPageAdapter.PageViewHolder pageHolder = (TextPageAdapter.PageViewHolder)recyclerView.X(getCurrentPosition());				
						// A stored choice in editFlags skips the dialog and opens the editor
						// directly, in mode 6 or mode 8.
						if ((MainActivity.editFlags & 0x80000) != 0) {
							pageHolder.pageView.launchEditor(true, 6);
							return;
						}
						if ((MainActivity.editFlags & 0x100000) != 0) {
							pageHolder.pageView.launchEditor(true, 8);
							return;
						}
						new MessageDialog(TextRecycleViewActivity.this, TextRecycleViewActivity.this.getString(StringIds.edittext2),
								TextRecycleViewActivity.this.getString(StringIds.edittext3_desc),
								TextRecycleViewActivity.this.getString(StringIds.edittext), false, true, true,
								TextRecycleViewActivity.this.getString(StringIds.edittext4), false) {							
							@Override
							public void onNegative() {							
								if (!dismissed) {
									return;
								}
								if (!isDoNotShowAgain()) {
									MainActivity.editFlags |= 0x100000;
									MainActivity.savePreferences(TextRecycleViewActivity.this);
								}
								pageHolder.pageView.launchEditor(true, 8);
							}
							
							@Override
							public void onPositive() {
								if (!isDoNotShowAgain()) {
									MainActivity.editFlags |= 0x80000;
									MainActivity.savePreferences(TextRecycleViewActivity.this);
								}
								pageHolder.pageView.launchEditor(true, 6);
							}
						}.showDialog();
					} else {
						TextViewActivity.openHelp(TextRecycleViewActivity.this);
					}
					break;
				case 5:
					TextViewActivity.openHelp(TextRecycleViewActivity.this);					
					break;					
				}
			}
		}.show();		
	}

	ArrayList buildSearchResults() {
		int[] targets = getTargetPages();
		int pageLimit = pageLength;
		// Page headings are added only when more than one page is searched.
		boolean showPageNum = targets.length > 1;
		ArrayList results = new ArrayList();
		ArrayList usedKeys = new ArrayList();
		int m, s, offset;
		for (int page : targets) {
			offset = pageLimit * page;
			// m is the last index on this page, clamped to the index count so the last page may be
			// short.
			m = Math.min(textModel.getIndexCount(), offset + pageLimit) - 1;
			if (showPageNum) {
				results.add(new SearchActivity2.TextSearch((page + 1) + " " + getString(StringIds.pagecount)));
			}
			s = 0;
			// s counts every line on the page, skipped blank ones too, so the label is the line's
			// position within its page.
			for (int i = offset; i <= m; i++, s++) {
				String text = textModel.getLineText(i);				
				if (text == null || AppUtils.trimmedLength(text) <= 0) {
					continue;
				}
				int lineIndex = textModel.getLineIndex(i);
				// Lines starting with the mark character are listed only when they are table-code
				// lines. They are keyed by the text before the first space and listed once across
				// all pages.
				if (text.charAt(0) != BookPageSource.MARK_CHAR) {
					SearchActivity2.TextSearch search = new SearchActivity2.TextSearch(text, text, i, lineIndex,
							ReaderView.countCharsOnLine(textModel, lineIndex, offset + s),
							String.valueOf(s + 1), null);				
					results.add(search);
				} else if (text.length() > 1 && text.charAt(1) == BookPageSource.TABLE_CODE_CHAR) {
					int p = text.indexOf(' ');
					String utf16 = text.substring(0, p);
					if (!usedKeys.contains(utf16)) {
						SearchActivity2.TextSearch search = new SearchActivity2.TextSearch(utf16, utf16, i, lineIndex,
								0, String.valueOf(s + 1), null);
						results.add(search);
						usedKeys.add(utf16);
					}
				}
			}
		}
		return results;
	}

    final void updateBottomBar() {    	
    	switch (MainActivity.buttonFlags & 0xff) {
    	case 1:
    		nextButton.setVisibility(View.GONE);
    		placeBottomButton();
    		break;
    	case 2:
    	case 4:
    		hideButtons();
    		break;
    	case 3:
    		fabTop.setVisibility(View.GONE);
    		placeNextButton();
    		break;
    	}
    }
	
    final void placeBottomButton() {
    	fabTop.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)fabTop.getLayoutParams();
		// In any view mode other than 0 the button is pushed below the top bar.
		params.topMargin = ((MainActivity.viewFlags & 0xff) != 0) ? topBar.getHeight() + AppUtils.dpToPx(this, 5.0F): AppUtils.dpToPx(this, 5.0F);
		fabTop.setLayoutParams(params);
    }

	final boolean computeCharOffset() {
		TextPaginator model;
		// The count only runs once loading has reached state 3 and a current line exists.
		synchronized(model = this.textModel) {
			if (model == null || loadState != 3 || currentLine < 0) {
				return false;
			}
			charCount = 0;
			currentChapter2 = model.getLineIndex(currentLine);
			// This walks backwards and sums the lengths of earlier lines that share the current
			// line index. It skips lines with a higher index and stops at the first lower one.
			for (int i = currentLine - 1; i > -1; i--) {
				int index = model.getLineIndex(i);
				if (index == currentChapter2) {
					String line = model.getLineText(i);
					if (line != null) {
						charCount += line.length();
					}
				} else if (index < currentChapter2) {
					break;
				}
			}
			return true;
		}
	}
	
	
	String getFontName() {
		Typeface typeface = textPaint.getTypeface();
		if (typeface == null) {
			return fontName;
		}
		if (typeface == ReaderView.boldTypeface) {
			return "pen";
		}
		if (typeface == ReaderView.boldTypeface2) {
			return "hui";
		}		
		if (typeface == ReaderView.sansTypeface) {
			return "sans-serif";
		}
		if (typeface == ReaderView.monoTypeface) {
			return "mono";
		}
		if (typeface == ReaderView.serifTypeface) {
			return "serif";
		}
		if (ReaderView.imageCache.containsValue(typeface)) {
			if (ReaderView.currentFilePath != null) {
				return "embed" + ReaderView.currentFilePath;
			}
			return "embed";
		}		
		return "custom";
	}
	
	final void resetToHuiFont() {
		bookTitle = "";
		viewMode = (MainActivity.layoutFlags & 0x1000000) != 0 ? 2 : 0;
		
		if (textPaint.getTypeface() != ReaderView.boldTypeface2) {
			ReaderView.currentFilePath = null;
			applyTextStyle(ReaderView.boldTypeface2, textPaint.getTextSize(), lineSpacing2, textPaint.getTextScaleX(), true);
		}		
		
		TextViewView.saveFontPref(this, "hui");
	}
	
	final boolean updateTextLayout(int viewPadding, int padding) {
    	boolean changed;
    	int margin;
    	if ((MainActivity.viewFlags & 0xff) == 0) {
    		leftPadding = 0;
            if (!hasBottomBar()) {
            	margin = AppUtils.dpToPx(this, 3.0F);
            } else {    
            	margin = bottomBarHeight;
    			padding -= margin;
            }
    	} else {
    		if (!hasBottomBar()) {
    			if ((MainActivity.viewFlags & 0xff0000) == 0x10000) {
    				leftPadding = 0;
    			} else {
    				padding -= (leftPadding = getResources().getDimensionPixelSize(DimenResources.maru_row_text_size3));
    			}
    			margin = AppUtils.dpToPx(this, 3.0F);
    		} else {
    			leftPadding = 0;
    			margin = bottomBarHeight;
    			padding -= margin;
    		}
    	}
    	
    	// With a bottom bar its height comes off padding and is also the margin. Padding 1000 with
    	// a 100 bar gives height 800.
    	int height = padding - margin;
		viewWidth = viewPadding;
		// The background is re-applied and true returned only when the height changes.
		if (height != bitmapHeight) {
			bitmapHeight = height;
			needsRelayout = applyBackgroundTexture(true);
			changed = true;
		} else {
			changed = false;
		}
			
		return changed;
    }	

	int getFirstVisiblePage() {
		View child = recyclerView.getChildAt(0);
    	Rect rect = new Rect(0, 0, child.getWidth(), child.getHeight());
        boolean visible = child.getLocalVisibleRect(rect);
        if (!visible || rect.top <= 0) {
        	return currentLine;        	
        }
    	int start = currentLine;
    	if (start < pageLength) {
    		return start;
    	}
    	// A partly hidden first child moves the result forward by whole lines, plus one more line
    	// when more than a quarter of a line is hidden. With lineHeight 40, top 50 adds 1 line and
    	// top 55 adds 2.
    	int page = start - pageLength + rect.top / lineHeight;
    	if (rect.top % lineHeight > lineHeight / 4) {
            page++;
        }
    	return page;
    }
    
    final void showLoadError() {
    	String errorText;
    	// isBusy is set before the error panel replaces the list.
    	isBusy = true;
		if (adapterMode == 4) {
			errorText = getString(StringIds.invalidimage4);			
		} else if (adapterMode == 2) {
			errorText = getString(StringIds.toobigfile);
		} else if (adapterMode == 1) {
			errorText = getString(StringIds.invalidimage3);
		} else if (adapterMode == 8) {
			errorText = getString(StringIds.invalidpass);
		} else if (adapterMode == 9) {
			errorText = getString(StringIds.decompress_err2).replace("{0}", ((ArchiveDocument)document).getEntryName());
		} else {
			errorText = getString(StringIds.notext2);
		}
		showErrorPanel(errorText);
    }

    void updateSplitMode() {
    	if (hasBottomBar()) {
    		isSplitMode = false;
    		return;
    	}
    	// Flag 0x20 always asks for split mode. Flag 0x800000 asks for it only when the view is
    	// wider than tall. Multi-window mode and a bottom bar always turn it off.
    	isSplitMode = (MainActivity.layoutFlags & 0x20) != 0 || ((MainActivity.layoutFlags & 0x800000) != 0 && viewWidth > bitmapHeight);
    	if (isSplitMode) {
    		isSplitMode = !isInMultiWindowMode();
    	}
    }

	int getAccentColor() {
		// This one foreground colour is kept as its own accent.
		if (getForegroundColor() == 0xffffd387) {
			return 0xffffd387;
		}
		// The accent uses the opposite hue. Saturation and value are raised by 0.8 and wrap past
		// 1, so 0.5 becomes 0.3.
		return Color.HSVToColor(new float[]{((int)hsvValues[0] + 180) % 360, ((int)(hsvValues[1] * 100) + 80) % 100 / 100f, ((int)(hsvValues[2] * 100) + 80) % 100 / 100f});
	}
		
	@Override
	public String getBookKey() {
		// The key joins URI and title with a tab.
		return document.getUri() + "\t" + document.getTitle();
	}
	
    void positionHelpButton() {
		int dimension = getResources().getDimensionPixelSize(DimenResources.maru_search_height) + AppUtils.dpToPx(this, 10.0F);
		int lowerBound = recyclerView.getHeight() + topBar.getHeight() - AppUtils.dpToPx(this, 110.0F) - dimension;
		int computedLineY = computeLineY(selection.startLine);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bookmarkButtonView.getLayoutParams();		
		// If the selected line would sit under the button, the button is lifted above the search
		// bar height.
		if (computedLineY >= lowerBound && computedLineY - lineHeight <= lowerBound + dimension) {
			params.bottomMargin = dimension + AppUtils.dpToPx(this, 115.0F);
		} else {
			params.bottomMargin = AppUtils.dpToPx(this, 110.0F);
		}
		bookmarkButtonView.setLayoutParams(params);
	}
	
	void jumpToPosition(int line, int charPos, String searchText, boolean useExactMatch) {
		int previousPage = bottomMarginEnabled;
		currentChapter2 = line;
    	int targetPage = searchText == null ? pageOfCharOffset(charPos) : findAndScroll(charPos, searchText, useExactMatch);
		// On the same page no scroll happens, so the visible lines must be refreshed here. A page
		// change is left to the scroll.
		if (previousPage != targetPage) {
			isPositionRestored = true;
		} else {
			refreshVisibleLines(selection);
		}
		layoutManager.B2(targetPage, 0);
		// The search-results button shows only when the flag is set, this document was the last
		// searched, and a query and cached results both exist.
		if ((MainActivity.searchFlags & 0x80000000) != 0 && document.getUri().toString().equals(SearchActivity.lastPageText) && SearchActivity.lastQuery != null && SearchActivity2.resultsCache != null) {
			bookmarkButtonView.setVisibility(View.VISIBLE);
	    	positionHelpButton();	    	
		} else {
			bookmarkButtonView.setVisibility(View.GONE);
		}
	}
	
	void changeFontSize(int mode) {
		// Size is clamped between twice the screen density and 200.
		fontSize = Math.max((int)(density * 2.0f), Math.min(fontSize + mode, 200));
		
		// A single-line document is redrawn in place instead of re-paginated.
		if (document.getLineCount() == 1) {
			refreshSinglePage();
			return;
		}
		reloadText();
	}	
	
	final void showReopenNotice() {
		bottomBar3.setVisibility(View.VISIBLE);
		
		TextView msgView = (TextView) bottomBar3.findViewById(ViewIds.desc);
		msgView.setVisibility(View.VISIBLE);
		msgView.setText(StringIds.needreopen);			
		msgView.setTextColor(AppUtils.getThemeColor(this, AttrIds.myMainColor));
		
		bottomView.setVisibility(View.VISIBLE);	
	}	

    final void applyTextColors() {
		int fgColor;
		// Flag 0x1000000 makes the header text follow the paint colour instead of the foreground
		// colour.
		if ((MainActivity.viewFlags & 0x1000000) != 0) {
			fgColor = textPaint.getColor();
		} else {
			fgColor = getForegroundColor();
		}
		
		titleView.setTextColor(fgColor);
		titleView2.setTextColor(fgColor);
		infoText.setTextColor(fgColor);
		setPreviewImage(fgColor);
	}
	
	final void openDocument(String title, int line, int charPos, String searchText, boolean useExactMatch, Runnable listener) {
		// With chapterLimit 4 or more the whole book is already laid out, so only the entry
		// changes and the jump follows directly.
		if (chapterLimit >= 4) {
			if (title != null) {
				document.exists(title);
			}			
		} else if (title != null && !title.equals(document.getTitle())) {
			String charset = null;
			// The current charset is carried over only when getIndex() is 1.
			if (document.getIndex() == 1) {
				charset = document.getCharset();
			}
			document.exists(title);
			
			if (document.getLineCount() == 1) {
				refreshSinglePage();
				if (listener != null) {
					listener.run();
				}					
				return;
			}
			
			// If selecting the entry fails, the request is dropped and the listener is not run.
			try {
				document.select(charset);
			} catch (Exception e) {
				return;
			}	
			
			selection.reset();
			// The jump and listener run from ShowSearchListener once the reload behind the waiting
			// dialog completes.
			AppUtils.showWaitingDialog(this, new ShowSearchListener(this, line, charPos, searchText, useExactMatch, listener));
			return;
		}
		jumpToPosition(line, charPos, searchText, useExactMatch);
	}

	void adjustBottomBarHeight(int delta) {
		setBottomBarHeight(bottomBarHeight + delta);
	}

	void showRewindGuide() {
		// The guide is offered only while its flag is set and the book has at least two pages.
		if ((MainActivity.guideFlags & 0x100) != 0 && pageCount >= 2) {
			guideShown = true;
			new MessageDialog(this, getString(StringIds.guide), getString(StringIds.rewindclosed), getString(StringIds.rewindall), false, true,
					true, null, false) {
				@Override
				public void onNegative() {
					if (dismissed && !isDoNotShowAgain()) {
						MainActivity.guideFlags &= ~0x100;
						MainActivity.savePreferences(TextRecycleViewActivity.this);
					}
				}

				@Override
				public void onPositive() {
					if (!isDoNotShowAgain()) {
						MainActivity.guideFlags &= ~0x100;
						MainActivity.savePreferences(TextRecycleViewActivity.this);
					}
					List list = TextRecycleViewActivity.this.document.getRecentEntries();
					if (list != null && list.size() > 0) {
						// entries are tab-separated; the third field is the bookmark target
						TextRecycleViewActivity.this.openBookmark(((String) list.get(0)).split("\t")[2]);
					} else {
						TextRecycleViewActivity.this.scrollToLine(0);
					}
				}
			}.showDialog();
		}
	}
	
	final void setPreviewImage(int fgColor) {
		backgroundBitmap = createPenBitmap(fgColor);
		if (backgroundBitmap == null) {
			coverView.setVisibility(View.GONE);
		} else {		
			coverView.setVisibility(View.VISIBLE);
			coverView.setImageBitmap(backgroundBitmap);
		}
	}

	boolean openBookmark(String bookmark) {
		int index = bookmark.indexOf('#');
		String href = null, chapter = null, charset = null;
		
		// A '#' at position 0 is not a separator, so the whole string is taken as the href.
		if (index > 0) {
			href = bookmark.substring(0, index);
			chapter = bookmark.substring(index + 1);
		} else {
			href = bookmark;
		}		
		
		if (chapterLimit >= 4) {
			if (!document.hasEntry(href)) {
				return false;
			}
			int pos[];
			if (chapter != null) {
				pos = new int[] {-1, -1};
				((ReaderView2)document).saveOffsets(chapter, pos);
				int offset = pos[0];
				// A negative offset means the chapter anchor was not found. The jump then falls
				// back to the start of the entry's page.
				if (offset >= 0) {
					jumpToPosition(offset, pos[1], null, false);
					return true;
				}
			}
			TextPaginator model = textModel;
			int line = model.getLineIndex((Integer)model.pageStarts.get(((BookPageSource)document).getPageCount()));
			jumpToPosition(line, 0, null, false);
			return true;
		} else {
			if (document.getIndex() == 1) {
				charset = document.getCharset();
			}
			
			if (!document.hasEntry(href)) {
				return false;
			}
			try {
				document.select(charset);
			} catch (Exception e) {
				return false;				
			}
			selection.reset();
			// The chapter position is cleared before the entry reloads, and ShowConfirmListener
			// then receives the chapter anchor.
			currentChapter2 = 0;
			AppUtils.showWaitingDialog(this, new ShowConfirmListener(this, chapter));			
			return true;
		}
	}

	void showErrorPanel(String message) {
		recyclerView.setVisibility(View.GONE);
		View panel = findViewById(ViewIds.helpbtns);
		panel.setVisibility(View.VISIBLE);
		TextView descView = (TextView) panel.findViewById(ViewIds.desc);
		descView.setTextColor(AppUtils.getThemeColor(this, AttrIds.myMainColor));
		descView.setText(message);
		Button button = (Button) panel.findViewById(ViewIds.helpbtn);
		// Only archive documents get a button to show their structure, and pressing it also closes
		// this screen.
		if (document instanceof ArchiveDocument) {
			button.setText(StringIds.showstructure2);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					TextRecycleViewActivity activity = TextRecycleViewActivity.this;
					StructureActivity.start(activity, activity.document.getUri().getPath());
					TextRecycleViewActivity.this.finish();
				}
			});
		} else {
			button.setVisibility(View.GONE);
		}
	}

	int applyMarkColors(int from, int to) {
		int color = markColor;
		int derivedColor = AppUtils.deriveColor(color);
		// Both bounds are inclusive. Every position from 'from' to 'to' is recoloured with the
		// mark colour and its derived colour.
		for (; from <= to; from++) {
			applyMarkColor((TextPageAdapter.PageViewHolder) recyclerView.X(from), color, derivedColor);
		}
		return color;
	}
}
