package my.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.storage.SafFile;
import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import my.dorvitra.BrowserUtils;
import my.dorvitra.FilesystemFragmentV21;

/**
 * 열려 있는 텍스트 파일에 대해서 텍스트를 일괄변경하는 Activity
 */
public class ReplaceTextActivity extends Activity {

	private EditText searchEditText;
	private EditText replaceEditText;
	private Button searchAllButton;
	private Button replaceAllButton;
	private InputMethodManager inputMethodManager;
	private RecyclerView resultList;
	private TextView descView;
	private String searchText;
	/**
	 * Counts every match of the current search, including those beyond the 5000 kept in the list.
	 */
	private int matchCount;
	private FilesystemFragmentV21.MyLinearLayoutManager layoutManager;
	private View searchPanel;
	private boolean firstFocus;

	private Button expandButton;
	private CheckBox checkAll;
	private volatile boolean searchCancelled;
	private boolean fromRecycleView;
	private ResultAdapter resultAdapter;
	/**
	 * Adapter positions of checked results, in no fixed order.
	 */
	private ArrayList<Integer> selectedIndices = new ArrayList<Integer>();

	private ViewGroup adContainer;
	private AdBannerController adView;
	private TextView warnView;
	private HeightAnimation expandAnimation;
	private View headerView;
	private TextView modeLabel;

	/**
	 * Incremented after each save that returns without an exception.
	 */
	int savedCount;

	// 전체선택 체크박스의 공용 Listener
	static void setupCheckAll(final Activity owner, final CheckBox checkBox,
	                          final RecyclerView.Adapter adapter, final ArrayList selected) {
		// Shared handler for a select-all box over a list whose selection is held as Integer
		// positions in selected. When onClick runs, the box already shows its new state, so
		// isChecked() is the state the user asked for.
		checkBox.setOnClickListener(new View.OnClickListener() {
			// 체크박스를 해제한다
			private static void uncheck(CheckBox checkBox) {
				checkBox.setChecked(false);
			}

			@Override
			public void onClick(View view) {
				// 데이터가 없다
				if (adapter == null || adapter.getItemCount() == 0) {
					// 체크한것이면, 약간의 지연 후 체크를 해제한다
					if (checkBox.isChecked()) {
						// The reset is posted 100 ms later rather than done inside the click
						// handler.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {uncheck(checkBox);}
						}, 100);
					}
					return;
				}
				// 데이터가 있다
				if (checkBox.isChecked()) {
					// 아직 체크되지 않은 항목의 개수
					int itemCount = adapter.getItemCount() - selected.size();
					// 체크할게 2개 이하이면, 별다른 선택사항없이 바로 체크하고 종료
					if (itemCount < 3) {
						// With no rows left there is nothing to check; one or two remaining rows
						// are checked without asking.
						if (itemCount > 0) {
							// 체크가 안된 항목 전부를 체크한다
							for (int i = 0; i < adapter.getItemCount(); i++) {
								if (!selected.contains(i)) selected.add(i);
							}
							adapter.notifyDataSetChanged();
						}
						return;
					}
					// 체크해야할 대상이 3개이상 된다, 전부 선택할지 구간 선택할지 고르게 한다
					new MessageDialog(owner, owner.getString(StringIds.checkall),
							owner.getString(StringIds.selectsection_desc),
							owner.getString(StringIds.checkall), owner.getString(StringIds.selectsection)) {
						// 체크박스를 해제한다
						private static void uncheckSelected(CheckBox checkBox) {
							checkBox.setChecked(false);
						}

						// 체크박스를 해제한다
						private static void uncheckAll(CheckBox checkBox) {
							checkBox.setChecked(false);
						}

						// "부분선택"를 누른 경우
						@Override
						public void onNegative() {
							// The negative button means range selection. With dismissed false,
							// nothing is selected, and the box is only unchecked when not every
							// row is selected.
							if (dismissed) {
								if (selected.size() < 2) {
									// 구간을 정할 수 없다. 전부 선택된 상태가 아니면 체크를 해제한다
									if (selected.size() < adapter.getItemCount()) {
										new Handler().postDelayed(new Runnable() {
											@Override
											public void run() {uncheckSelected(checkBox);}
										}, 100);
									}
									return;
								}
								// Range example: selected {7, 2, 4} sorts to [2, 4, 7], then 3, 5
								// and 6 are added. The new entries are appended, so the list is
								// not sorted afterwards.
								Collections.sort(selected);
								// 처음 선택한 항목과 마지막 선택한 항목 사이의 항목을 모두 포함시킨다
								int end = (Integer) selected.get(selected.size() - 1);
								int start = (Integer) selected.get(0);
								// The pre-increment skips start itself, which is already selected.
								while (++start < end) {
									// 추가되지 않는것만 추가한다
									if (!selected.contains(start)) {
										selected.add(start);
									}
								}
								adapter.notifyDataSetChanged();
							} else if (selected.size() < adapter.getItemCount()) {
								// 전부 선택된 상태가 아니면 체크를 해제한다
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {uncheckAll(checkBox);}
								}, 100);
							}
						}

						// "전부 선택"를 누른 경우
						@Override
						public void onPositive() {
							// 아직 체크가 되지 않은 모든 항목을 체크한다
							for (int i = 0; i < adapter.getItemCount(); i++) {
								if (!selected.contains(i)) selected.add(i);
							}
							adapter.notifyDataSetChanged();
						}
					}.showDialog();
				} else {
					// 체크를 모두 해제한다
					selected.clear();
				}
				// This also runs right after showDialog, before the user answers; the dialog
				// callbacks refresh again.
				adapter.notifyDataSetChanged();
			}
		});
	}

	// 현재 보고 있는 위치에 해당하는 검색결과 항목으로 스크롤한다
	private void scrollToCursor() {
		// Items are in search order. The first item starting exactly at the page start wins;
		// otherwise the item just before the first one past it. Example: starts [10, 30, 50] with
		// page start 40 scroll to index 1. If every item starts before the page start, nothing
		// scrolls.
		int length = resultAdapter.getItemCount();
		if (fromRecycleView) {
			TextRecycleViewActivity activity = TextRecycleViewActivity.instance;
			if (activity == null) return;
			int[] pageList = activity.visiblePositions();
			// With more than one page index, the second is taken as the current page.
			int currentPage = pageList.length > 1 ? pageList[1] : pageList[0];
			for (int i = 0; i < length; i++) {
				int start = resultAdapter.items.get(i).lineIndex;
				if (start == TextRecycleViewActivity.instance.pageLength * currentPage) {
					// 정확하게 현재 페이지 시작점에 붙어있는 항목으로 포커싱한다
					resultList.scrollToPosition(i);
					return;
				}
				// 검색항목 시작값이 페이지 시작값보다 크면 바로 앞 항목으로 포커싱한다
				if (i > 0 && start > TextRecycleViewActivity.instance.pageLength * currentPage) {
					resultList.scrollToPosition(i - 1);
					return;
				}
			}
		} else {
			TextViewActivity activity = TextViewActivity.instance;
			if (activity == null || activity.textView == null) return;
			for (int i = 0; i < length; i++) {
				int start = resultAdapter.items.get(i).lineIndex;
				if (start == TextViewActivity.instance.textView.charStart) {
					// 정확하게 현재 페이지 시작점에 붙어있는 항목으로 포커싱한다
					resultList.scrollToPosition(i);
					return;
				}
				// 검색항목 시작값이 페이지 시작값보다 크면 바로 앞 항목으로 포커싱한다
				if (i > 0 && start > TextViewActivity.instance.textView.charStart) {
					resultList.scrollToPosition(i - 1);
					return;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When recreated from saved state, MainActivity's static state and preferences are
		// restored first, and firstFocus stays false so the start-up search does not run again.
		if (savedInstanceState != null) {
			MainActivity.initActivity(this);
			MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		} else firstFocus = true;

		AppUtils.applyTheme(this, false);
		Intent intent = getIntent();

		// 호출한 텍스트 화면이 살아있어야 한다
		fromRecycleView = "TextRecycleViewActivity".equals(intent.getStringExtra("class"));
		// Everything below reads the calling screen through its static instance, so without it
		// this screen cannot work.
		if (fromRecycleView) {
			if (TextRecycleViewActivity.instance == null) {
				// 실행조건이 만족되지 않으므로 종료한다.
				finish();
				return;
			}
		} else {
			if (TextViewActivity.instance == null || TextViewActivity.instance.textView == null) {
				// 실행조건이 만족되지 않으므로 종료한다.
				finish();
				return;
			}
		}

		// 전체화면 설정
		if (MainActivity.fullscreenMode > 0) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(LayoutIds.replacetextactivity);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		searchAllButton = (Button) findViewById(ViewIds.searchall);
		replaceAllButton = (Button) findViewById(ViewIds.replaceall);
		headerView = findViewById(ViewIds.header);
		modeLabel = (TextView) findViewById(ViewIds.label);
		expandButton = (Button) findViewById(ViewIds.collaps);
		searchPanel = findViewById(ViewIds.search);
		searchEditText = (EditText) searchPanel.findViewById(ViewIds.txt);
		BrowserUtils.shrinkHintText(searchEditText);
		replaceEditText = (EditText) searchPanel.findViewById(ViewIds.txt2);
		BrowserUtils.shrinkHintText(replaceEditText);
		checkAll = (CheckBox) findViewById(ViewIds.chk);
		resultList = (RecyclerView) findViewById(ViewIds.list);

		layoutManager = new FilesystemFragmentV21.MyLinearLayoutManager(this);
		resultList.setLayoutManager(layoutManager);
		resultList.setHasFixedSize(true);
		BrowserUtils.styleScrollbar(resultList);

		String text = intent.getStringExtra("text");
		if (text != null && text.length() > 0) {
			// 전달받은 검색어를 입력란에 넣는다
			searchEditText.setText(text);
			searchEditText.setSelection(text.length());
		}

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchAll(null);
					return true;
				} else {
					return false;
				}
			}
		});

		// Static field shared with FileSearchFragment: 40 characters on portrait screens 720 wide
		// or less, otherwise 50. Setting it here changes snippet length there too.
		FileSearchFragment.snippetLength = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
				getWindowManager().getDefaultDisplay().getWidth() <= 720 ? 40 : 50;

		searchAllButton.setBackgroundResource(AppUtils.getMainButtonRes());
		searchAllButton.setTextColor(AppUtils.getAccentAltColor());
		replaceAllButton.setBackgroundResource(AppUtils.getMainButtonAltRes());
		replaceAllButton.setTextColor(AppUtils.getAccentAltColor());
		descView = (TextView) findViewById(ViewIds.desc);
		descView.setText(getString(StringIds.search_desc).replace("{0}", "1"));

		warnView = (TextView) findViewById(ViewIds.desc2);

		final int size = (int) getResources().getDimension(DimenResources.maru_search_condition_height2);
		// State 0 means the panel is expanded, so the button then offers to close it.
		expandAnimation = new HeightAnimation(searchPanel, 200, size, 0, false) {
			@Override
			public void onAnimationFinished() {
				if (state == 0) {
					// 펼쳐진 상태: 접기 버튼으로 표시한다
					expandButton.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.expand2, 0, 0, 0);
					expandButton.setText(StringIds.closesearch);
				} else {
					expandButton.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.collaps2, 0, 0, 0);
					expandButton.setText(StringIds.searchagain);
				}
				searchPanel.invalidate();
			}
		};
		updateSearchOptLabel();
		adContainer = (ViewGroup) findViewById(ViewIds.adbox);
		if (MainActivity.adMode == 1) adContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.stopRefresh();
			adView = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Once any save happened, back returns RESULT_OK instead of the default result.
		if (keyCode == KeyEvent.KEYCODE_BACK && savedCount > 0) {
			// 치환 결과를 저장한 적이 있으면 결과를 알리고 종료한다
			setResult(RESULT_OK, new Intent());
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivityTracker.onActivityOpened(this);
		// Mode 4 locks the current orientation; any other value goes straight to
		// setRequestedOrientation. Errors show the error dialog instead of escaping onResume.
		try {
			// 회전모드 설정
			if (MainActivity.orientation != 4) setRequestedOrientation(MainActivity.orientation);
			else AppUtils.lockCurrentOrientation(this);
			// 화면 밝기 설정
			AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);
			// 검색을 할수 없는 상태라면 이를 알린다
			if (fromRecycleView) {
				// The warning is only shown here; searchAll hides it again.
				if (TextRecycleViewActivity.instance.hasEmbedFont()) {
					warnView.setVisibility(View.VISIBLE);
					warnView.setText(getString(StringIds.notsearch3));
					warnView.setTextColor(getResources().getColor(ColorResources.warn_text));
				}
			} else {
				if (TextViewActivity.instance.hasEmbedFont()) {
					warnView.setVisibility(View.VISIBLE);
					warnView.setText(getString(StringIds.notsearch3));
					warnView.setTextColor(getResources().getColor(ColorResources.warn_text));
				}
			}
		} catch (Exception e) {
			AppUtils.showSendErrorDialog(this, AppUtils.stackTraceToString(e), StringIds.errormail_title);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// On the first focus of a fresh start, search at once when do-search was passed, otherwise
		// focus the query field with the keyboard. The banner is created on every focus gain and
		// released on every loss.
		if (hasFocus) {
			if (firstFocus) {
				firstFocus = false;
				if (getIntent().getBooleanExtra("do-search", false)) {
					searchAll(null);
				} else {
					searchEditText.requestFocus();
					inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
				}
			}
			startAd();
		} else {
			if (adView != null) {
				adView.stopRefresh();
				adView = null;
			}
		}
	}

	// 선택된 항목 중에서 해당 줄의 지정 범위 안에 있는 항목을 꺼내서(목록에서 제거하고) 리턴한다
	private SearchMatch takeMatchInRange(int lineNumber, int from, int to, ArrayList selectedIndices) {
		// Scans in list order and removes the first selected match on the given line (held in
		// pageNumber) that starts at or after from and ends by to. The caller sorts the positions,
		// and items are stored in search order, so this is the leftmost unused match. Each match
		// is taken once, so it is replaced once.
		Iterator iterator = selectedIndices.iterator();
		while (iterator.hasNext()) {
			SearchMatch match = resultAdapter.items.get((Integer) iterator.next());
			if (match.pageNumber == lineNumber) {
				int start = match.startOffset;
				if (start >= from && start + match.matchedText.length() <= to) {
					iterator.remove();
					return match;
				}
			}
		}
		return null;
	}

	// 텍스트의 일부를 특정문자열로 변경한다
	private void applyReplacements(StringBuilder textBuffer, int bufferOffset, int lineIndex, String replaceString, ArrayList selectedIndices) {
		// Match offsets refer to the unchanged line, so each edit is shifted by offsetDelta, the
		// total length change so far. Example: "aXbXc" with matches "X" at 1 and 3 and replacement
		// "YY": the first edit gives "aYYbXc" with delta 1, and the second edits at 3 + 1 = 4,
		// giving "aYYbYYc". The range end is the original buffer length, and the loop runs at most
		// that many times.
		int replaceLength = replaceString.length();
		int bufferLength = textBuffer.length();
		int offsetDelta = 0;
		// bufferOffset: 치환 대상을 찾기 시작할 위치
		int prevEnd = bufferOffset;
		for (int i = 0; i < bufferLength; i++) {
			// 치환할 다음 항목을 가져온다
			SearchMatch match = takeMatchInRange(lineIndex, prevEnd, bufferLength, selectedIndices);
			if (match == null) break;
			int matchLength = match.matchedText.length();
			// 다음 치환 대상을 찾을 시작 위치를 지정한다
			prevEnd = match.startOffset + matchLength;
			// 원본텍스트의 위치에 지금까지의 길이 변화를 더해서 현재 치환할 텍스트의 위치를 결정한다
			textBuffer.delete(match.startOffset + offsetDelta, match.startOffset + offsetDelta + matchLength);
			if (replaceLength > 0) {
				textBuffer.insert(match.startOffset + offsetDelta, replaceString);
			}
			offsetDelta += replaceLength - matchLength;
		}
	}

	/**
	 * 치환 결과를 원본 파일에 저장한다.
	 * 대기 dialog 를 출력하고, 그 내부에서 파일을 처리한다
	 */
	private void confirmSave(File file, final TextPaginator textSearcher, final String matchText) {
		AppUtils.showWaitingDialog(this, new SaveOnShowListener(this, file, textSearcher, matchText));
	}

	/**
	 * 치환된 텍스트를 스트림에 쓰고, 임시파일을 원본 이름(또는 복사본 이름)으로 바꾼다
	 */
	private void writeReplaced(
			OutputStream os, final StorageFile sourceFile, StorageFile tempFile,
			final TextPaginator textSearcher, final String matchText, StorageFile saveAs
	) throws IOException {

		// 선택 항목을 정렬해 두어야 한다
		Collections.sort(selectedIndices);
		BookSource source = fromRecycleView ? TextRecycleViewActivity.instance.document : TextViewActivity.instance.textView.textSource;

		// With option 0x40000 the text is written as UTF-8 after its BOM. Otherwise it uses the
		// document's own charset, prefixed by whatever source.readBytes() returns when that is
		// non-empty.
		Charset cs;
		byte[] bom;
		// 옵션이 켜져 있으면 UTF-8 BOM 을 붙여서 UTF-8 로 저장한다
		if ((MainActivity.optionFlags & 0x40000) != 0) {
			bom = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
			cs = StandardCharsets.UTF_8;
		} else {
			cs = Charset.forName(source.getCharset());
			bom = source.readBytes();
		}
		try {
		if (bom != null && bom.length > 0) os.write(bom);

		String matchString = matchText;
		int lineCount = textSearcher.getIndexCount();
		// matchIndices is a copy because applyReplacements removes each position it uses. The sort
		// above makes those removals run left to right.
		StringBuilder builder = new StringBuilder();
		// 치환 예정 항목들을 복사해 둔다
		ArrayList<Integer> matchIndices = (ArrayList<Integer>) selectedIndices.clone();
		// Fragments with the same line index are joined and edited as one line, because
		// searchLines took startOffset within the joined fragments of a line. A '\n' in the charset
		// is written on each change of line index, so every break comes out as a single '\n' and the
		// last line gets none. Starting at 0 means no break is written before a first line with
		// index 0.
		int lastLineIndex = 0;
		for (int i = 0; i < lineCount; i++) {
			String s = textSearcher.getLineText(i);
			int lineIndex = textSearcher.getLineIndex(i);
			// 같은 줄번호의 조각들을 모아서 한 줄 단위로 치환해서 쓴다
			if (lastLineIndex != lineIndex) {
				if (builder.length() > 0) {
					applyReplacements(builder, 0, lastLineIndex, matchString, matchIndices);
					os.write(builder.toString().getBytes(cs));
					builder.setLength(0);
				}
				// Written even when the previous line was empty, so an empty line still gets its
				// break.
				os.write("\n".getBytes(cs));
				lastLineIndex = lineIndex;
			}
			builder.append(s);
		}
		if (builder.length() > 0) {
			applyReplacements(builder, 0, lastLineIndex, matchString, matchIndices);
			os.write(builder.toString().getBytes(cs));
		}
		} finally {
		// The stream is closed before any delete or rename, so the source is only removed after
		// the new text is fully written.
		os.close();
		}

		try {
			// USB: when tempFile is saveAs, the text went straight into the copy and only needs a
			// flush. Otherwise the source is set aside under the temporary name plus ".old", the
			// temporary file takes its name and only then is the source deleted. Errors in this
			// rename step are passed on to saveReplaced as an IOException.
			if (tempFile.type() == StorageUris.USB) {
				SafFile2 usbFile = (SafFile2) tempFile;
				if (tempFile != saveAs) {
					SafFile2 original = ((SafFile2) sourceFile).rename(tempFile.name() + ".old");
					if (original == null) throw new IOException("cannot rename " + sourceFile.name());
					// 임시파일을 원본 소스파일명으로 rename(같은 부모로써)
					usbFile = usbFile.rename(sourceFile.name());
					// A failed rename gives the source its name back and is passed on unflushed.
					if (usbFile == null) {
						original.rename(sourceFile.name());
						throw new IOException("cannot rename " + tempFile.name());
					}
					original.delete();
				}
				usbFile.flush();
			} else {
				// Other storage: without saveAs, the source is set aside as on USB and deleted once
				// the temp file has taken its name. With saveAs, the temp file is renamed to the
				// copy's name and the source stays. The temp file sits in the source's folder, so
				// the result lands there.
				String filename;
				SafFile original = null;
				if (saveAs == null) {
					filename = sourceFile.name();
					original = ((SafFile) sourceFile.getParent2()).child(tempFile.name() + ".old");
					if (!((SafFile) sourceFile).rename(original.name())) throw new IOException("cannot rename " + filename);
				} else {
					// 임시파일을 복사본 이름으로 rename 한다
					filename = saveAs.name();
				}
				SafFile safFile = (SafFile) tempFile;
				if (safFile.rename(filename)) {
					if (original != null) original.delete();
					// Only a successful rename is passed to the media scanner.
					StorageHelper2.scanFiles(this, safFile.getParent() + "/" + filename);
				} else if (original != null) {
					original.rename(filename);
					throw new IOException("cannot rename " + tempFile.name());
				}
			}
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	/**
	 * 치환 결과를 저장한다
	 *
	 * @param file   원본파일. null 일수 없다.
	 * @param saveAs 복사본 파일의 StorageFile 객체. null 이면 원본 소스를 직접 덮어쓰기 한다.
	 */
	final boolean saveReplaced(final File file, final StorageFile saveAs, final TextPaginator paginator,
	                           final String input) throws IOException {
		// Three routes: plain paths are written directly, external storage goes through folder
		// access, and USB paths use the USB document API. Temporary files are named "." plus
		// uptimeMillis.
		if (!UsbStorage.isUsbPath(file.getParent())) {
			if (StorageHelper2.isOnExternalStorage(file.getAbsolutePath())) {
				// 외부저장소는 폴더 접근 권한을 받아서 처리한다
				final boolean[] finished = new boolean[1];
				CharSets.requestFolderAccess(this, file.getParentFile(), new MainActivity.FolderPickedListener() {
					@Override
					public void onFolderPicked(Uri treeUri) {
						SafFile sourceDocument = SafFile.fromFile(file, ReplaceTextActivity.this);
						SafFile tempFile;
						// When the file cannot be mapped to a document, the plain File is wrapped
						// instead.
						if (sourceDocument != null) {
							// 원본 파일의 부모에 임시파일을 만든다
							tempFile = ((SafFile) sourceDocument.getParent2()).child("." + SystemClock.uptimeMillis());
						} else {
							sourceDocument = new SafFile(file);
							tempFile = new SafFile(new File(file.getParentFile(), "." + SystemClock.uptimeMillis()));
						}

						try {
							writeReplaced(tempFile.openOutputStream2(), sourceDocument, tempFile, paginator, input, saveAs);
							finished[0] = true;
						} catch (IOException e) {
						}
					}
				}, 0, 4);
				return finished[0];
			}
			// 그 밖의 파일은 바로 접근 가능하다.
			File tempFile = new File(file.getParentFile(), "." + SystemClock.uptimeMillis());
			// IOExceptions on this route end as false rather than propagating.
			try {
				writeReplaced(new FileOutputStream(tempFile), new SafFile(file), new SafFile(tempFile), paginator, input, saveAs);
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		if (UsbStorage.isNotFat()) {
			// USB 저장소를 쓸 수 없는 상태면 안내 dialog 를 띄운다
			UsbStorage.showOtgDialog(this, true);
			return false;
		}
		// For a copy on USB, the text is written into saveAs itself; writeReplaced then sees
		// tempFile == saveAs and skips the rename.
		StorageFile sourceDoc = UsbStorage.findDocument(file, true);
		// 치환된 텍스트를 저장할 임시 파일 (복사본 저장이면 복사본 파일)
		SafFile2 tempFile = saveAs == null ?
				((SafFile2) sourceDoc.getParent2()).createChild(false, "." + SystemClock.uptimeMillis()) : (SafFile2) saveAs;
		try {
			writeReplaced(tempFile.openOutputStream3(), sourceDoc, tempFile, paginator, input, saveAs);
			return true;
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * 별도의 파일명으로 Replace 결과를 저장한다
	 */
	private void saveAs(final String path, File sourceFile, TextPaginator paginator, String input) {
		// sourceFile is passed twice to the dialog: once as its starting file and once as the file
		// to save from.
		StorageFile targetFile, toDirectory;
		if (UsbStorage.isUsbPath(path)) {
			targetFile = UsbStorage.findDocument(sourceFile, true);
			toDirectory = targetFile.getParent2();
		} else {
			targetFile = new SafFile(path);
			toDirectory = new SafFile(sourceFile.getParent());
		}

		// 저장될 폴더 경로를 설명에 붙인다
		String prefix = getString(StringIds.saveas_desc) + FilesystemFragmentV21.displayPath(this, new File(toDirectory.getAbsolutePath()), null);
		SaveAsDialog dialog = new SaveAsDialog(this, this, getString(StringIds.saveas),
				AppUtils.toStyledText(prefix),
				sourceFile, targetFile,
				getString(StringIds.newname2), null, true, sourceFile, paginator, input);
		dialog.resizeDialog();
	}

	// 같은 줄번호로 나뉜 조각들을 이어붙여 가며 검색어를 찾는다
	private void searchLines(TextPaginator textSearcher, String textToSearch, int linesPerPage, ArrayList<SearchMatch> result) {
		// Fragments sharing a line index are joined in searchBuilder, and the joined text is
		// searched again after each normal fragment. The search continues from searchFrom, so
		// earlier matches are not repeated and a match split across fragments is still found.
		// Example: fragments "ab" and "cd" with query "bc" find nothing in "ab", then offset 1 in
		// "abcd", recorded with the second fragment's index. Fragments not classed as LINE_NORMAL
		// are skipped and not joined. Any exception ends the search quietly, keeping what result
		// already holds.
		try {
			int indexLimit = textSearcher.getIndexCount();
			StringBuilder searchBuilder = new StringBuilder();
			int startIndex = 0;
			nextLine:
			while (startIndex < indexLimit) {
				if (searchCancelled || isFinishing()) {
					// 검색중에 취소명령이 들어오면 즉시 검색을 종료한다
					resultList.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
					searchCancelled = true;
					return;
				}

				int lineIndex = textSearcher.getLineIndex(startIndex);
				searchBuilder.setLength(0);

				String nextText = textSearcher.getLineText(startIndex);
				int lineKind = ReaderView.classifyLine(nextText);
				int searchFrom = 0;
				String resultString = null;
				// done: 지금까지 이어붙인 텍스트는 검색할 필요가 없다
				boolean done;
				if (lineKind == ReaderView.LINE_NORMAL) {
					searchBuilder.append(nextText);
					resultString = searchBuilder.toString();
					done = false;
				} else done = true;

				while (true) {
					if (!done) {
						// searchFrom carries over, so the longer joined text is only searched past
						// the last match.
						searchFrom = findOccurrences(resultString, textToSearch, startIndex, lineIndex, searchFrom, linesPerPage, result);
					}
					// 같은 줄번호의 다음 조각이 없으면 다음 줄로 넘어간다
					if (++startIndex >= indexLimit || textSearcher.getLineIndex(startIndex) != lineIndex) {
						continue nextLine;
					}
					if (searchCancelled || isFinishing()) {
						// 검색중에 취소명령이 들어오면 즉시 검색을 종료한다
						resultList.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
						searchCancelled = true;
						return;
					}

					nextText = textSearcher.getLineText(startIndex);
					lineKind = ReaderView.classifyLine(nextText);
					if (lineKind == ReaderView.LINE_NORMAL) {
						searchBuilder.append(nextText);
						resultString = searchBuilder.toString();
						done = false;
					} else done = true;
				}
			}
		} catch (Exception e) {
		}
	}

	// 텍스트 내에서 검색어를 찾아 결과에 추가하고, 마지막으로 찾은 위치의 끝을 리턴한다
	private int findOccurrences(String line, String textToSearch, int index, int lineIndex, int searchFrom, int linesPerPage, ArrayList<SearchMatch> result) {
		// Flag 0x80000 turns on ignoring case. The exact form is tried first, and with ignoring
		// case an earlier lowercase match from searchFrom on is taken instead. Returns the end of
		// the last match, or searchFrom unchanged when nothing is found.
		String source = line;
		boolean ignoreCase = (MainActivity.searchFlags & 0x80000) != 0;
		String needle = textToSearch.toLowerCase();
		while (true) {
			int exactIndex = line.indexOf(textToSearch, searchFrom);
			boolean foundExact = exactIndex >= 0;
			int lowerIndex = ignoreCase ? line.toLowerCase().indexOf(needle, searchFrom) : -1;
			if (lowerIndex >= 0 && (!foundExact || lowerIndex < exactIndex)) {
				exactIndex = lowerIndex;
				foundExact = false;
			}
			if (exactIndex < 0) {
				break;
			}

			String preview = source;
			int previewIndex = exactIndex;
			// Long lines are cut to snippetLength around the match, so the match position is
			// looked up again in the cut preview.
			if (line.length() > FileSearchFragment.snippetLength) {
				preview = FileSearchFragment.ellipsizeAround(line, textToSearch.length(), exactIndex, FileSearchFragment.snippetLength, searchFrom);
				previewIndex = foundExact ? preview.indexOf(textToSearch) : preview.toLowerCase().indexOf(needle);
			}
			// 목록에는 5000개까지만 넣고, 개수는 모두 센다
			if (matchCount < 5000) {
				// Label example with linesPerPage 20 and fragment index 45: 45 / 20 + 1 = 3 and 45
				// % 20 + 1 = 6, giving "3p\n#6". The first sum is int arithmetic because it comes
				// before the string. A linesPerPage of 0 throws, which ends the whole search
				// through the catch in searchLines.
				result.add(new SearchMatch(textToSearch, FileSearchFragment.highlightMatch(preview, textToSearch, previewIndex), index, lineIndex, exactIndex,
						index / linesPerPage + 1 + "p\n#" + (index % linesPerPage + 1)));
			}
			matchCount++;
			// The next search starts after this match, so matches never overlap.
			searchFrom = textToSearch.length() + exactIndex;
		}
		return searchFrom;
	}

	/**
	 * 항목의 선택 상태를 바꾼다
	 *
	 * @param holder  항목의 ViewHolder
	 * @param checked 바꾸기 전의 체크 상태
	 */
	private void toggleSelection(ResultViewHolder holder, boolean checked) {
		// 검색중에는 체크 변경이 불가능하다
		if (searchAllButton.getText().toString().equals(getString(StringIds.pause))) {
			Toast.makeText(this, getString(StringIds.stopsearch), Toast.LENGTH_SHORT).show();
			return;
		}
		// setChecked below fires the checkbox listener, which calls this method again with the
		// same checked value. Both passes add or remove the same position, so the outcome equals a
		// single pass.
		if (checked) {
			// 체크상태이므로, 해제한다
			holder.checkBox.setChecked(false);
			int position = holder.getAdapterPosition();
			// The Integer cast makes this remove the value, not the element at that index.
			selectedIndices.remove((Integer) position);
			checkAll.setChecked(false);
		} else {
			// 이전상태가 unchecked 상태이므로, 체크한다
			holder.checkBox.setChecked(true);
			int position = holder.getAdapterPosition();
			if (!selectedIndices.contains(position)) selectedIndices.add(position);
			// The all-box is checked only when every row is selected; unchecking any row clears it
			// above.
			if (selectedIndices.size() == resultAdapter.getItemCount())
				checkAll.setChecked(true);
		}
	}

	/**
	 * 검색결과 항목 모드 라벨
	 */
	private void updateSearchOptLabel() {
		// Bit 0x10000000 switches the list between sequence numbers and page/line labels; bindRow
		// reads the same bit.
		modeLabel.setText((MainActivity.optionFlags & 0x10000000) != 0 ? StringIds.searchopt5 :
				StringIds.page_line);
	}

	/**
	 * 치환 옵션설정
	 */
	public void changeReplaceOpt(View v) {
		String title = getString(StringIds.replaceopt);
		title = title.substring(0, title.length() - 2);
		String[] labels = new String[]{
				getString(StringIds.replaceopt2),
				getString(StringIds.replaceopt3)
		};
		int optionFlags = MainActivity.optionFlags;
		boolean[] checks = new boolean[]{
				(optionFlags & 0x20000) != 0,
				(optionFlags & 0x40000) != 0
		};
		new MultiChoiceDialog(this, title, labels, checks) {
			@Override
			public void onConfirm(boolean[] state) {
				// 0 : 이스케이프(\n) 문자열을 치환결과에 적용한다
				// 1 : UTF-8 BOM 을 붙여서 저장한다
				MainActivity.optionFlags = state[0] ? MainActivity.optionFlags | 0x20000 :
						MainActivity.optionFlags & ~0x20000;
				MainActivity.optionFlags = state[1] ? MainActivity.optionFlags | 0x40000 :
						MainActivity.optionFlags & ~0x40000;
				MainActivity.saveSettings(ReplaceTextActivity.this);
			}
		}.show();
	}

	/**
	 * 검색시 적용할 환경 옵션을 설정한다
	 */
	public void changeSearchOpt(View v) {
		// 검색중에는 검색 옵션 변경이 불가능하다
		if (searchAllButton.getText().toString().equals(getString(StringIds.pause))) {
			Toast.makeText(this, StringIds.pleasestopsearch, Toast.LENGTH_SHORT).show();
			return;
		}

		String title = getString(StringIds.searchopt);
		String[] labels = new String[]{
				"A\u2260a",
				getString(StringIds.autoscroll2),
				getString(StringIds.searchopt4)
		};
		// Item 0 is checked when 0x80000 is clear, so checked means case-sensitive; the assignment
		// below inverts it back.
		boolean[] checks = new boolean[]{
				(MainActivity.searchFlags & 0x80000) == 0,
				(MainActivity.viewerOptions & 0x20000000) != 0,
				(MainActivity.optionFlags & 0x10000000) != 0
		};
		new MultiChoiceDialog(this, title, labels, checks) {
			@Override
			public void onConfirm(boolean[] state) {
				// 0 : 체크시 대소문자를 구분한다
				// 1 : 검색후 현재 위치의 항목으로 자동 스크롤
				// 2 : 검색 결과목록의 번호를 순번으로 출력 (아니면 페이지/줄 번호)
				MainActivity.searchFlags = state[0] ? MainActivity.searchFlags & ~0x80000 :
						MainActivity.searchFlags | 0x80000;
				MainActivity.viewerOptions = state[1] ? MainActivity.viewerOptions | 0x20000000 :
						MainActivity.viewerOptions & ~0x20000000;
				int optionFlags = MainActivity.optionFlags;
				MainActivity.optionFlags = state[2] ? optionFlags | 0x10000000 :
						optionFlags & ~0x10000000;
				// Label and list are refreshed only when the numbering bit changed, compared with
				// the value read before the update.
				if (optionFlags != MainActivity.optionFlags) {
					ReplaceTextActivity.this.updateSearchOptLabel();
					if (ReplaceTextActivity.this.resultAdapter != null) ReplaceTextActivity.this.resultAdapter.notifyDataSetChanged();
				}
				MainActivity.saveSettings(ReplaceTextActivity.this);
			}
		}.show();
	}

	public void expand(View v) {
		int newState = 0;
		// A visible panel is collapsed (state 1) with the keyboard closed; otherwise it expands
		// (state 0).
		if (searchPanel.getVisibility() == View.VISIBLE) {
			// close keyboard
			searchEditText.clearFocus();
			inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			newState = 1;
		}
		expandAnimation.setState(newState);
		searchPanel.startAnimation(expandAnimation);
	}

	public void goHelp(View v) {
		BrowserUtils.openUrl(this, "https://docs.example/help/replace-text");
	}

	public void replaceAll(View v) {
		// While a search runs, this does nothing.
		if (searchAllButton.getText().toString().equals(getString(StringIds.pause))) return;
		// 검색먼저 하라고 메시지
		if (resultAdapter == null || resultAdapter.items == null || resultAdapter.items.size() == 0) {
			new MessageDialog(this, getString(StringIds.edittext4), getString(StringIds.aftersearch2), getString(StringIds.search)) {
				@Override
				public void onPositive() {
					ReplaceTextActivity.this.searchAll(null);
				}
			}.showDialog();
			return;
		}
		if (selectedIndices.size() == 0) {
			descView.setText(StringIds.aftersearch2);
			return;
		}
		descView.setText("");

		replaceEditText.clearFocus();
		if (v != null) v.requestFocus();
		inputMethodManager.hideSoftInputFromWindow(replaceEditText.getWindowToken(), 0);

		TextDocument texts;
		TextPaginator textSearcher;

		if (fromRecycleView) {
			TextRecycleViewActivity activity = TextRecycleViewActivity.instance;
			texts = (TextDocument) activity.document;
			textSearcher = activity.textModel;
		} else {
			ReaderView view = TextViewActivity.instance.textView;
			texts = (TextDocument) view.textSource;
			textSearcher = view.pageLayout;
		}
		final String path = texts.getUri().getPath();
		final File sourceFile = new File(path);

		// 첫번째 선택 항목의 검색된 텍스트
		String matchString = resultAdapter.items.get(selectedIndices.get(0)).matchedText;
		// Every match stores the query as matchedText, so the first selected item names the text
		// for the message. With option 0x20000, backslash followed by n becomes a break: typing
		// a\nb gives "a", a break, then "b".
		String replacement = replaceEditText.getText().toString();
		final String input = (MainActivity.optionFlags & 0x20000) != 0 ? replacement.replace("\\n", "\n") : replacement;

		// 확인 메시지. 바꿀 문자열이 없으면 삭제임을 알린다
		String message = getString(StringIds.edittext2_desc).replace("{0}", "'" + matchString + "'");
		// Empty input is shown as a delete, a lone break shows the break label, and other breaks
		// become that label inside quotes.
		String target = input.length() > 0 ? (input.equals("\n") ? getString(StringIds.linebreak) :
				"'" + input.replace("\n", getString(StringIds.linebreak)) + "'") :
				"(" + getString(StringIds.deleteall) + ")";
		message = message.replace("{1}", target).replace("{2}", String.valueOf(selectedIndices.size()));
		// warnPos marks where the appended warning starts, so only that part is styled; the other
		// dialog passes -1.
		if (texts.hasTempFile()) {
			// 원본에 덮어쓸 수 없으므로 다른 이름으로 저장만 할 수 있다
			final int warnPos = message.length();
			message += "\n  - " + getString(StringIds.edittext_warn2);
			new MessageDialog(ReplaceTextActivity.this, getString(StringIds.edittext4), AppUtils.styleDescriptionRange(
					message, warnPos, AppUtils.getAccentColor()), getString(StringIds.saveas)) {
				@Override
				public void onPositive() {
					ReplaceTextActivity.this.saveAs(path, sourceFile, textSearcher, input);
				}
			}.showDialog();
		} else {
			// 저장과 Save As 를 둘다 지원한다
			new MessageDialog(this, getString(StringIds.edittext4),
					AppUtils.styleDescriptionRange(message, -1, AppUtils.getAccentColor()), getString(StringIds.save), getString(StringIds.saveas)) {
				@Override
				public void onPositive() {
					ReplaceTextActivity.this.confirmSave(sourceFile, textSearcher, input);
				}
				@Override
				public void onNegative() {
					// "다른 이름으로 저장" 버튼
					if (dismissed) {
						ReplaceTextActivity.this.saveAs(path, sourceFile, textSearcher, input);
					}
				}
			}.showDialog();
		}
	}


	/**
	 * 검색을 실행한다. 검색중이면 검색을 멈춘다.
	 */
	public void searchAll(View v) {
		// One button starts and pauses; its text equal to the pause string means a search is
		// running. Pausing only raises searchCancelled and disables the button, and the finishing
		// runnable restores both.
		warnView.setVisibility(View.GONE);
		if (searchAllButton.getText().toString().equals(getString(StringIds.pause))) {
			searchCancelled = true;
			searchAllButton.setEnabled(false);
			resultList.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
			resultList.scrollBy(0, 0);
		} else {
			searchEditText.clearFocus();
			if (v != null) v.requestFocus();
			inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

			// 검색초기화. 중복처리되지 않도록 반드시 지워야 한다,
			selectedIndices.clear();
			// The selection is cleared even for an empty query, which returns with the all-box
			// unchecked.
			final String textToSearch = searchEditText.getText().toString();
			if (textToSearch.length() == 0) {
				checkAll.setChecked(false);
				return;
			}

			descView.setText("");
			searchText = textToSearch;
			// findOccurrences increments this field during the search task.
			matchCount = 0;
			headerView.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.INVISIBLE);
			searchAllButton.setText(StringIds.pause);

			final ArrayList<SearchMatch> results = new ArrayList<SearchMatch>();

			// 검색 실행
			AppUtils.runAsyncTask(new Runnable() {
				@Override
				public void run() {
					if (fromRecycleView) {
						TextPaginator textSearcher = TextRecycleViewActivity.instance.textModel;
						searchLines(textSearcher, searchText, TextRecycleViewActivity.instance.pageLength, results);
					} else {
						TextPaginator textSearcher = TextViewActivity.instance.textView.pageLayout;
						searchLines(textSearcher, searchText, TextViewActivity.instance.textView.linesPerPage, results);
					}
				}
			}, new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) return;
					// A paused search that found something is shown like a finished one.
					int size = results.size();
					if (size > 0) {
						resultList.setVisibility(View.VISIBLE);
						SearchActivity.lastQuery = searchText;
						if (fromRecycleView) SearchActivity.lastPageText = TextRecycleViewActivity.instance.document.getUri().toString();
						else if (TextViewActivity.instance != null) {
							SearchActivity.lastPageText = TextViewActivity.instance.textView.textSource.getUri().toString();
						}
						// The first search creates the adapter and wires and shows the all-box; later
						// searches swap the items. Every result starts selected either way.
						if (resultAdapter == null) {
							// 처음 검색. 전부 선택된 상태로 시작한다
							selectedIndices.clear();
							for (int i = 0; i < results.size(); i++) {
								selectedIndices.add(i);
							}
							resultAdapter = new ResultAdapter((ArrayList<SearchMatch>) results.clone());
							resultList.setAdapter(resultAdapter);
							setupCheckAll(ReplaceTextActivity.this, checkAll, resultAdapter, selectedIndices);
							checkAll.setVisibility(View.VISIBLE);
						} else if (results.size() > 0) {
							// 선택되었던 것을 전부 해제하고 다시 시작한다, 전부다 선택한다
							selectedIndices.clear();
							for (int i = 0; i < results.size(); i++) {
								selectedIndices.add(i);
							}
							resultAdapter.setItems((ArrayList<SearchMatch>) results.clone());
							resultAdapter.notifyDataSetChanged();
						}
						// results is cleared after copying, so the adapter keeps its own list.
						results.clear();
						checkAll.setChecked(true);

						int resultLength = resultAdapter.getItemCount();
						// These differ only when more than 5000 matches were found.
						if (resultLength != matchCount) {
							// 찾은 개수 중 일부만 목록에 표시되었다
							descView.setText(getString(StringIds.searchend2).replace("{0}", String.valueOf(resultLength)).replace("{1}", String.valueOf(matchCount)));
							new MessageDialog(ReplaceTextActivity.this, getString(StringIds.guide), getString(StringIds.searchend4).replace("{0}", String.valueOf(resultLength)).replace("{1}", String.valueOf(matchCount)), false, false).showDialog();
						} else {
							descView.setText(getString(StringIds.searchitem).replace("{0}", searchText).replace("{1}", String.valueOf(resultLength)));
						}

						// The button and cancel flag are restored 100 ms later; until then
						// toggleSelection and replaceAll still treat the search as running.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								searchAllButton.setText(StringIds.search);
								searchAllButton.setEnabled(true);
								searchCancelled = false;
								if ((MainActivity.viewerOptions & 0x20000000) != 0) scrollToCursor();
							}
						}, 100);
					} else {
						checkAll.setChecked(false);
						if (searchCancelled) {
							descView.setText(StringIds.searchpause);
							resultList.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
						} else {
							descView.setText(getString(StringIds.searchend3).replace("{0}", searchText));
						}
						searchAllButton.setText(StringIds.search);
						searchAllButton.setEnabled(true);
						searchCancelled = false;
					}
				}
			}, this);
		}
	}

	public void startAd() {
		// Any previous banner is stopped first, so only one refreshes at a time.
		if (adView != null) adView.stopRefresh();
		if (MainActivity.adMode == 1) {
			adView = AdBannerController.createFixedBanner(adContainer, this);
			adView.flushPending();
		}
	}


	private class ResultViewHolder extends RecyclerView.ViewHolder {
		CheckBox checkBox;
		TextView numberView;
		TextView textView;

		ResultViewHolder(View itemView, CheckBox checkBox, TextView numberView, TextView textView) {
			super(itemView);
			this.checkBox = checkBox;
			this.numberView = numberView;
			this.textView = textView;
		}
	}

	public class ResultAdapter extends RecyclerView.Adapter {
		ArrayList<SearchMatch> items;
		int rowHeight;
		int prefixWidth;
		int textSize;

		void setItems(ArrayList<SearchMatch> items) {
			this.items = items;
		}

		@Override
		public int getItemCount() {
			if (items == null) return 0;
			return items.size();
		}

		public ResultAdapter(ArrayList<SearchMatch> items) {
			setItems(items);
			rowHeight = getResources().getDimensionPixelSize(DimenResources.maru_row_height);

			prefixWidth = AppUtils.getAvailableWidth(ReplaceTextActivity.this, 37,
					getResources().getDimensionPixelSize(DimenResources.maru_prefix_width));
			textSize = getResources().getDimensionPixelSize(DimenResources.maru_big3_text_size);
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder base, int index) {
			ResultViewHolder holder = (ResultViewHolder) base;
			bindRow(holder, index);
		}

		public void bindRow(final ResultViewHolder holder, int position) {
			if (position >= getItemCount()) return; // 유효하지 않은 항목은 처리되지 않는다
			SearchMatch match = items.get(position);
			if ((MainActivity.optionFlags & 0x10000000) != 0) {
				holder.numberView.setText((position + 1) + " ");
			} else holder.numberView.setText(match.locationLabel + " ");
			// setChecked below fires the listener set in onCreateViewHolder, so it passes through
			// toggleSelection.
			holder.textView.setText(match.preview);

			// 선택 목록에 있으면 체크한다
			if (selectedIndices.contains(holder.getAdapterPosition()))
				holder.checkBox.setChecked(true);
			else holder.checkBox.setChecked(false);

			// Rows grow to fit the preview measured at prefixWidth, but never shrink below
			// rowHeight.
			int width = prefixWidth;
			AppUtils.setViewHeight(holder.textView, Math.max(rowHeight, AppUtils.measureTextHeight(holder.textView, width)), false);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReplaceTextActivity.this.toggleSelection(holder, holder.checkBox.isChecked());
				}
			});
		}


		@Override
		public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = getLayoutInflater();
			View root = inflater.inflate(LayoutIds.search_row3, null);
			TextView numberView = (TextView) root.findViewById(ViewIds.label);
			TextView textView = (TextView) root.findViewById(ViewIds.label2);
			CheckBox checkBox = (CheckBox) root.findViewById(ViewIds.chk);
			final ResultViewHolder holder = new ResultViewHolder(root, checkBox, numberView, textView);
			// The listener passes the state before the change, which is what toggleSelection
			// expects.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ReplaceTextActivity.this.toggleSelection(holder, !isChecked);
				}
			});
			return holder;
		}
	}

	/**
	 * 검색으로 찾은 항목 하나
	 */
	static class SearchMatch {
		/**
		 * key is compared null-safely in equals; when both keys are null, equality rests on
		 * lineIndex and startOffset.
		 */
		String key;
		String matchedText;
		CharSequence preview;
		int lineIndex;
		int pageNumber;
		int startOffset;
		String locationLabel;

		SearchMatch(String matchedText, CharSequence preview, int lineIndex, int pageNumber, int startOffset, String lineCount) {
			this.matchedText = matchedText;
			this.preview = preview;
			this.lineIndex = lineIndex;
			this.pageNumber = pageNumber;
			this.startOffset = startOffset;
			this.locationLabel = lineCount;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true; // this 와 같다면 true
			if (obj == null || getClass() != obj.getClass()) return false;
			SearchMatch search = (SearchMatch) obj;
			// 현재 항목의 key 가 상대의 것과 다르다
			if (key != null && !key.equals(search.key)) return false;
			// 상대는 key 를 가지고 있으나, 현재 항목은 key 가 없다
			if (search.key != null && key == null) return false;
			if (lineIndex != search.lineIndex) return false;
			// 시작 오프셋이 상대것과 다르면...
			if (startOffset != search.startOffset) return false;
			return true;
		}

		@Override
		public int hashCode() {
			// Uses only fields that equals compares, so equal matches hash alike. Example:
			// lineIndex 2 and startOffset 5 give 67.
			return 31 * lineIndex + startOffset;
		}
	}
}
