/*
 * Edits a window of lines from a text already opened in one of two reader activities, chosen by
 * the "class" intent extra, borrowing that reader's paginator, encoding, position and colours.
 * onCreate joins the window's lines into one editable string, adding a newline only where the
 * paginator's line index changes. Saving runs in the background behind a waiting dialog. It writes
 * a hidden sibling file through the USB, folder-access or plain-file path: the untouched lines
 * plus the edited text, in the original encoding. It then deletes the original and renames the new
 * file to its name. An ad banner is shown while the window has focus when ad mode is 1.
 */
package my.download;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.storage.SafFile;
import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.StorageUris;
import app.storage.UsbStorage;

import encoding.ByteOrderMark;
import encoding.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import my.dorvitra.BrowserUtils;

public class EditActivity extends Activity {
	private View decorView;
	private EditText editor;
	/**
	 * Paginator line index of the reader's current position when the editor opened; the editing
	 * window is built around it.
	 */
	private int scrollPosition;
	/**
	 * Lines per page in the calling reader. onCreate divides by it when there are lines, so it
	 * must be non-zero there.
	 */
	private int linesPerPage;
	private File file;
	private String callerClass;
	/**
	 * Borrowed from the calling reader rather than built here; writeText reads the same paginator
	 * when splicing the edited text back.
	 */
	private TextPaginator lines;
	private BookSource textEncoding;
	/**
	 * rangeStart and rangeEnd are inclusive paginator line indices of the lines loaded into the
	 * editor; writeText replaces exactly these lines with the editor's text.
	 */
	private int rangeStart;
	private int rangeEnd;
	/**
	 * Set by the text watcher on any edit after loading; onBackPressed checks it before leaving.
	 */
	private boolean modified;
	ViewGroup adContainer;
	AdBannerController adController;

	/**
	 * The save starts only in the waiting dialog's onShow callback, so the dialog is on screen
	 * before the background work begins. The dialog is dismissed in finally even if saveToFile
	 * throws. The result is then posted to the UI thread: success shows a toast, sets RESULT_OK
	 * and finishes, while failure shows a message and keeps the editor open.
	 */
	private void showSaveConfirmDialog() {
		DialogInterface.OnShowListener listener = new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				AppUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						final boolean result;
						try {
							result = saveToFile();
						} finally {
							AppUtils.dismissQuietly(dialog);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (result) {
									Toast.makeText(EditActivity.this, StringIds.editcomplete3, Toast.LENGTH_SHORT).show();
									setResult(Activity.RESULT_OK);
									finish();
								} else {
									new MessageDialog(EditActivity.this, getString(StringIds.edittext), getString(StringIds.editcomplete4), false, false).showDialog();
								}
							}
						});
					}
				}, EditActivity.this);
			}
		};
		AppUtils.showWaitingDialog(this, listener);
	}

	/**
	 * Picks one of three storage paths by where the file lives. Each writes to a hidden sibling
	 * named "." plus SystemClock.uptimeMillis(), for example ".5234001", and leaves replacing the
	 * original to writeText.
	 */
	private boolean saveToFile() {
		StorageFile inputDoc;
		SafFile2 targetDoc;
		SafFile2 parentDoc;
		String parentPath = file.getParent();
		// On a non-FAT USB volume the save stops after the OTG dialog is shown, before anything is
		// written.
		if(UsbStorage.isUsbPath(parentPath)) {
			if(UsbStorage.isNotFat()) {
				UsbStorage.showOtgDialog(this, true);
				return false;
			}
			inputDoc = UsbStorage.findDocument(file, true);
			parentDoc = (SafFile2) inputDoc.getParent2();
			targetDoc = parentDoc.createChild(false, "." + SystemClock.uptimeMillis());
			try {
				OutputStream output = targetDoc.openOutputStream3();
				return writeText(output, inputDoc, targetDoc);
			} catch (IOException ex) {
				return false;
			}
		}

		// ret is a one-element array so the callback can store its result. The method returns
		// whatever is stored when requestFolderAccess returns, which is false if the callback has
		// not run by then.
		if(StorageHelper2.isOnExternalStorage(file.getAbsolutePath())) {
			final boolean[] ret = new boolean[1];
			CharSets.requestFolderAccess(EditActivity.this, file.getParentFile(), new MainActivity.FolderPickedListener() {
				@Override
				public void onFolderPicked(Uri folder) {
					SafFile input1 = SafFile.fromFile(file, EditActivity.this);
					SafFile target1;
					// write into a hidden temporary file next to the original
					if(input1 != null) {
						SafFile parent1 = (SafFile) input1.getParent2();
						target1 = parent1.child("." + SystemClock.uptimeMillis());
					} else {
						// When no document can be resolved for the file, path-based SafFile
						// objects are used for both the original and the temporary file.
						input1 = new SafFile(file);
						target1 = new SafFile(new File(file.getParentFile(), "." + SystemClock.uptimeMillis()));
					}

					OutputStream targetStream = target1.openOutputStream2();
					ret[0] = writeText(targetStream, input1, target1);
				}
			}, 0, 4);
			return ret[0];
		}

		// Plain-file path for storage the app writes directly; opening the stream can throw, which
		// returns false before anything else happens.
		File target = new File(file.getParentFile(), "." + SystemClock.uptimeMillis());
		try {
			FileOutputStream output = new FileOutputStream(target);
			return writeText(output, new SafFile(file), new SafFile(target));
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Writes the text to outputStream, then deletes inputDoc and renames targetDoc to the original
	 * name. A failure while writing closes the stream, deletes targetDoc and returns false with
	 * the original untouched. A failure during the replace step also returns false.
	 */
	private boolean writeText(OutputStream outputStream, StorageFile inputDoc, StorageFile targetDoc) {
		Writer writer = null;
		int i;
		int ao;
		int lastct;
		int ct;
		String edtText;
		SafFile2 targetDoc2;

		edtText = editor.getText().toString();
		try {
			// An empty paginator means the editor holds the whole content, written after the
			// default byte order mark in the default charset.
			if(lines.getIndexCount() == 0) {
				outputStream.write(ByteOrderMark.defaultBytes());
				outputStream.flush();
				writer = new OutputStreamWriter(outputStream, Charsets.DEFAULT);
				writer.write(edtText);
			} else {
				// Encoding index 1 writes in the document's charset with no leading bytes. Any
				// other index writes the bytes from readBytes ahead of the text, and falls back to
				// the default mark and charset when either the charset or the bytes are null.
				if (textEncoding.getIndex() == 1) {
					writer = new OutputStreamWriter(outputStream, textEncoding.getCharset());
				} else {
					String charset = textEncoding.getCharset();
					byte[] barray6 = textEncoding.readBytes();
					if (charset == null || barray6 == null) {
						outputStream.write(ByteOrderMark.defaultBytes());
						outputStream.flush();
						writer = new OutputStreamWriter(outputStream, Charsets.DEFAULT);
					} else {
						outputStream.write(barray6);
						outputStream.flush();
						writer = new OutputStreamWriter(outputStream, charset);
					}
				}

				// copy the untouched lines and put the edited text in place of the edited range
				ct = lines.getIndexCount();
				i = 0;
				lastct = 0;
				while (i < ct) {
					ao = lines.getLineIndex(i);
					if (i < rangeStart || i > rangeEnd) {
						if (ao == lastct) {
							writer.write(lines.getLineText(i));
						} else {
							writer.write('\n');
							writer.write(lines.getLineText(i));
							lastct = ao;
						}
						i++;
					} else {
						// Reaching rangeStart jumps i straight past rangeEnd, so the edited lines
						// are never copied and i takes no other value inside the range.
						if (i == rangeStart) {
							if (ao != lastct) {
								writer.write('\n');
							}
							writer.write(edtText);
							lastct = lines.getLineIndex(rangeEnd);
							i = rangeEnd + 1;
						}
					}
				}
			}
			writer.flush();
			writer.close();
		} catch (Throwable ex) {
			// Closing the writer also closes the stream beneath it; the stream is closed directly
			// only when the writer was never built.
			if(writer != null) {
				try { writer.close(); } catch (Exception oo) {}
			} else {
				try { outputStream.close(); } catch (Exception oo) {}
			}
			if (targetDoc != null) {
				targetDoc.delete();
			}
			return false;
		}
		try {
			// The original is deleted before the rename because the temporary file takes its name.
			inputDoc.delete();
			// Storage of type FLAG_U32 is renamed through SafFile2 and flushed. Otherwise the
			// SafFile rename is followed by a media scan of the new path, run only when the rename
			// reports success.
			if (targetDoc.type() == StorageUris.FLAG_U32) {
				targetDoc2 = (SafFile2) targetDoc;
				SafFile2 ret2 = targetDoc2.rename(file.getName());
				if (ret2 != null) {
					ret2.flush();
				}
			} else {
				SafFile f2 = (SafFile) targetDoc;
				if (f2.rename(file.getName()) == true) {
					String path_target = f2.getParent() + "/" + file.getName();
					StorageHelper2.scanFiles(this, path_target);
				}
			}
		} catch (Throwable oo) {
			return false;
		}
		return true;
	}

	public void goHelp(View v) {
		BrowserUtils.openUrl(this, "https://help.example/edit");
	}

	@Override
	public void onBackPressed() {
		// With unsaved edits, Back asks first: the positive button saves through saveClose, and
		// the negative button leaves without saving.
		if(modified) {
			MessageDialog dialog = new MessageDialog(EditActivity.this, getString(StringIds.edittext), getString(StringIds.editcomplete2), getString(StringIds.editcomplete), getString(StringIds.igonore)) {

				@Override
				public void onNegative() {
					if (modified) {
						finish();
					}
				}

				@Override
				public void onPositive() {
					saveClose(null);
				}
			};

			dialog.showDialog();
			return;
		};
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;

		super.onCreate(savedInstanceState);
		// A saved state means the activity is being recreated, so MainActivity's shared setup and
		// settings are reloaded before they are read below.
		if(savedInstanceState != null) {
			MainActivity.initActivity(this);
			MainActivity.loadSettings(getSharedPreferences("guelga-pref", 0));
		}
		AppUtils.applyTheme(this, false);
		decorView = getWindow().getDecorView();
		int screenMode = MainActivity.fullscreenMode;
		if(screenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Mode 2 hides the navigation bar again whenever the system shows it.
			if(screenMode == 2) {
				decorView.setOnSystemUiVisibilityChangeListener(
					new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
								decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
							}
						}
					});
			}
		}
		setContentView(LayoutIds.edittext);
		editor = (EditText) findViewById(ViewIds.editid);
		intent = getIntent();
		callerClass = intent.getStringExtra("class");
		int line_num = intent.getIntExtra("line", 0);
		int index = intent.getIntExtra("index", 0);
		file = (File) intent.getSerializableExtra("file");
		TextView headerText = (TextView) findViewById(ViewIds.header1);
		TextView footerText = (TextView) findViewById(ViewIds.footer1);
		headerText.setText(file.getName());
		Typeface sans = ReaderView.sansTypeface;
		if(sans != null) {
			editor.setTypeface(sans);
		} else {
			editor.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		}
		int color_bg;
		float f;
		int color;
		// The caller's class name chooses which reader supplies the paginator, encoding, position
		// and colours. If that reader or its view is gone, the activity finishes at once.
		if(!"TextRecycleViewActivity".equals(callerClass)) {
			TextViewActivity parentActivity = TextViewActivity.instance;
			if(parentActivity != null) {
				ReaderView parentTextView = parentActivity.textView;
				if(parentTextView != null) {
					lines = parentTextView.pageLayout;
					textEncoding = parentTextView.textSource;
					linesPerPage = parentTextView.linesPerPage;
					scrollPosition = parentTextView.charStart;
					f = parentTextView.textPaint.getTextSize();

					color = TextViewActivity.instance.textView.textPaint.getColor();
					String bgc = TextViewActivity.instance.textView.colorSpec;

					// hex colour, prefixed with either "hsv#" or a single character
					if(bgc.startsWith("hsv#")) {
						bgc = bgc.substring(4);
					} else {
						bgc = bgc.substring(1);
					}
					// Parsing as a long and then casting lets eight-digit colours with the top bit
					// set fit. "hsv#ff102030" becomes ff102030, then the int 0xff102030, which
					// Integer.parseInt would reject as out of range.
					color_bg = (int)Long.parseLong(bgc, 16);
				} else {
					finish();
					return;
				}
			} else {
				finish();
				return;
			}
		} else {
			TextRecycleViewActivity parent = TextRecycleViewActivity.instance;
			if(parent != null) {
				lines = parent.textModel;
				textEncoding = parent.document;
				linesPerPage = parent.pageLength;
				scrollPosition = parent.currentLine;
				f = parent.textPaint.getTextSize();
				color = TextRecycleViewActivity.instance.textPaint.getColor();
				color_bg = TextRecycleViewActivity.instance.bgColor;
			} else {
				finish();
				return;
			}
		}
		editor.setTextColor(color);
		editor.setBackgroundColor(color_bg);
		int color2 = AppUtils.adjustContrastColor(color_bg, AppUtils.resolveThemeAttribute(this, AttrIds.myBaseColor));
		headerText.setBackgroundColor(color2);
		footerText.setBackgroundColor(color2);

		if(lines.getIndexCount() > 0) {
			// The editor font is never smaller than 16dp converted to pixels, even when the
			// reader's text is smaller.
			editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(f, AppUtils.dpToPx(this, 16.0F)));
			// edit ten pages before and eleven pages from the current position
			rangeStart = Math.max(0, scrollPosition - (10 * linesPerPage));
			// With scrollPosition 100, linesPerPage 20 and 1000 lines, rangeStart is max(0, -100)
			// = 0 and rangeEnd is min(999, 319) = 319. The footer then shows pages 0/20+1 = 1 to
			// 319/20+1 = 16.
			rangeEnd = Math.min(lines.getIndexCount() - 1, scrollPosition + (11 * linesPerPage) - 1);

			int a_page = rangeStart / linesPerPage;
			int b_page = rangeEnd / linesPerPage;

			footerText.setText(getString(StringIds.editfromto).replace("{0}", String.valueOf(a_page + 1)).replace("{1}", String.valueOf(b_page + 1)));

			StringBuilder buffer = new StringBuilder();
			int ao;
			int lastao;
			// The buffer joins the range the same way writeText splits it back, with a newline
			// only where getLineIndex changes, so saving unchanged text rebuilds the same lines.
			ao = lines.getLineIndex(rangeStart);
			lastao = ao;
			CharSequence lineText = lines.getLineText(rangeStart);
			buffer.append(lineText);
			int lineCount = rangeStart + 1;
			int acurrentLine = 0;
            while(lineCount <= rangeEnd) {
				ao = lines.getLineIndex(lineCount);
				// The cursor offset is measured before this line's text, and before its newline if
				// one is added. It is found only for lines after rangeStart, so a line_num equal
				// to rangeStart leaves it at 0.
				if(lineCount == line_num) {
					acurrentLine = buffer.length() + index;
				}

				if(ao != lastao) {
					buffer.append('\n');
					buffer.append(lines.getLineText(lineCount));
					lastao = ao;
				} else {
					buffer.append(lines.getLineText(lineCount));
				}
				lineCount++;
			}

			editor.setText(buffer, TextView.BufferType.EDITABLE);

			if (buffer.length() > 0) {
				int offset1 = Math.min(buffer.length(), acurrentLine);
				// An offset of 0 becomes 1, so the cursor never starts at the very beginning. The
				// buffer is non-empty here, so 1 is in bounds.
				if(offset1 == 0) {
					editor.setSelection(1);
				} else {
					editor.setSelection(offset1);
				}
			}
		} else {
			// With no lines there is no range, and the editor starts empty at a fixed 18dp size.
			editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.dpToPx(this, 18.0F));
			footerText.setText(StringIds.editfromto2);
		}

		// The watcher is added after setText, so loading the text does not mark the file as
		// modified.
		editor.addTextChangedListener(
			new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {}

				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
					modified = true;
				}
			});
		Button b = (Button)findViewById(ViewIds.close);
		b.setTextColor(AppUtils.getAccentAltColor());
		b.setBackgroundResource(AppUtils.getMainButtonRes());
		adContainer = (ViewGroup)findViewById(ViewIds.adbox);
		// The container is shown only in ad mode 1; the banner itself starts when the window gains
		// focus.
		if(MainActivity.adMode == 1) {
			adContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops banner refresh so the controller does not outlive the activity.
		if(adController != null) {
			adController.stopRefresh();
			adController = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivityTracker.onActivityOpened(this);
		try {
			// An orientation value of 4 locks the current orientation instead of being passed to
			// setRequestedOrientation.
			if (MainActivity.orientation != 4) {
					setRequestedOrientation(MainActivity.orientation);
			} else {
				AppUtils.lockCurrentOrientation(this);
			}
			AppUtils.applyWindowBrightness(getWindow(), MainActivity.lastTab);
			if(MainActivity.fullscreenMode == 2) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		} catch (Exception ex) {
			// Any failure while applying window settings is offered as an error report instead of
			// ending the activity.
			AppUtils.showSendErrorDialog(this,
												 AppUtils.stackTraceToString(ex), StringIds.errormail_title);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The banner runs only while the window has focus. Losing focus stops it and drops the
		// controller, so startAd builds a fresh one.
		if(hasFocus) {
			startAd();
		} else {
			if(adController != null) {
				adController.stopRefresh();
				adController = null;
			}
		}
	}

	public void saveClose(View v) {
		// With no lines and no text there is nothing to write, so the editor closes without
		// saving.
		if (lines.getIndexCount() == 0 && editor.getText().toString().length() == 0) {
			finish();
			return;
		}

		SharedPreferences preferences = getSharedPreferences("guelga-pref", 0);
		// A bookmark stored for this file's path brings up a warning first, and saving continues
		// only through its positive button.
		String bookmark = preferences.getString("bm-txt-" + file.getAbsolutePath(), null);
		if(bookmark != null) {
			MessageDialog dialog = new MessageDialog(EditActivity.this, getString(StringIds.edittext), getString(StringIds.bookmarkwarn), getString(StringIds.cont)) {
				@Override
				public void onPositive() {
					showSaveConfirmDialog();
				}
			};

			dialog.showDialog();
			return;
		}

		showSaveConfirmDialog();
	}

	public void startAd() {
		// Any earlier controller is stopped first, so only one banner refreshes at a time.
		if(adController != null) {
			adController.stopRefresh();
		}
		if(1 == MainActivity.adMode) {
			adController = AdBannerController.createFixedBanner(adContainer, this);
			adController.flushPending();
		}
	}
}
