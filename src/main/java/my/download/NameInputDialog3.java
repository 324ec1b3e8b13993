/*
 * Builds and runs a dark alert that either asks for a new name for an existing storage entry or
 * asks for a plain name, then reports the outcome through overridable callbacks. The constructor
 * stores the activity, the initial file, the storage entry and folder mode, then creates an
 * InputDialog. That InputDialog's constructor inflates the views and fills the outer fields that
 * the rest of the code reads. The yes button validates the input and stores resultFile or
 * resultName before dismissing. The dismiss listener then calls exactly one of onFileResult,
 * onNameResult or onCancel. The static migrateBookmarks rewrites saved recent-file entries,
 * bookmark keys and cached extract folders after a rename.
 */
package my.download;

import my.dorvitra.RecentFiles;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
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

import app.storage.SafFile;
import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.StorageUris;

import java.io.File;
import java.util.StringTokenizer;
import my.dorvitra.BrowserUtils;

public abstract class NameInputDialog3 {
	/**
	 * Both result fields start null and are cleared at the start of each button click. A dismissal
	 * that no successful yes click preceded therefore ends in onCancel.
	 */
	private String resultName;
	private StorageFile resultFile;
	/**
	 * A non-null value selects rename mode: the edit box is prefilled from its name, resolveTarget
	 * checks the input, and the result goes to onFileResult. Null selects plain name mode, whose
	 * result goes to onNameResult.
	 */
	private File initialFile;
	Dialog dialog;
	private EditText nameEdit;
	/**
	 * Holds the text after the last dot of the initial name. It is kept out of the edit box and
	 * appended again by resolveTarget. It stays null for folders and for names whose only dot is
	 * at position 0.
	 */
	private String extension;
	private TextView warnView, descView, yesView, detailView;
	private ViewGroup adContainer;
	/**
	 * startAd creates this controller. It is stopped and dropped on dismiss, and also on every
	 * focus gain just before startAd runs again.
	 */
	AdBannerController adHolder;
	/**
	 * largeScreen and inMultiWindow are set once in InputDialog's constructor. Together they pick
	 * the wide layout, the fixed 560dp width and the 40dp title and button heights.
	 */
	protected boolean cancelled, largeScreen, inMultiWindow;
	private Activity activity;
	private CheckBox setNameCheck;
	private View nameBox, yesButtonBg, detailBg;
	private Display display;
	/**
	 * The storage entry being renamed. resolveTarget renames it or checks its siblings through
	 * getParent2, and isDirectory2 on it decides whether the extension is split off.
	 */
	private StorageFile baseFolder;
	/**
	 * In the FLAG_U32 branch, a set folderMode makes resolveTarget call createChild on the parent
	 * instead of renaming.
	 */
	protected boolean folderMode;

	/**
	 * Characters rejected anywhere in a rename. The plain name path uses its own, narrower check
	 * in validateName.
	 */
	final char[] invalidChars = {'|','\\','?','*','<','"',':','>','/'};

	/**
	 * Ticks and hides the checkbox and shows the box, so the next yes click always goes through
	 * validateName. The cursor goes to the end of any supplied name, and the warning line is shown
	 * empty.
	 */
	public void showNameInput(String name) {
		setNameCheck.setChecked(true);
		setNameCheck.setVisibility(View.GONE);
		nameBox.setVisibility(View.VISIBLE);

		if (name != null) {
			nameEdit.setText(name);
			nameEdit.setSelection(nameEdit.getText().length());
		}
		warnView.setVisibility(View.VISIBLE);
		warnView.setText("");
	}

	/**
	 * Only relabels and restyles the second button. Its click still cancels.
	 */
	public void showDetail(String msg) {
		detailView.setText(msg);
		detailBg.setBackgroundResource(AppUtils.getMainButtonAltRes());
	}

	/**
	 * Subclasses override these hooks. The dismiss listener calls exactly one of them per
	 * dismissal.
	 */
	public void onNameResult(String name) {}

	public void onFileResult(StorageFile file) {}

	public void onCancel() {}

	/**
	 * Uses a fixed 560dp width on a large screen outside multi-window mode, and WRAP_CONTENT
	 * otherwise.
	 */
	public void resizeDialog() {
		BrowserUtils.showSizedDialog(dialog, activity,
				largeScreen && !inMultiWindow ? AppUtils.dpToPx(activity, 560) : ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setValidator(NameValidator v) {
		validator = v;
	}

	/**
	 * Returns the rename target, or null after writing a warning. Blank input and forbidden
	 * characters are rejected before the stored extension is appended, so the duplicate check sees
	 * the full name. Example: input "report" with extension "txt" becomes "report.txt", and input
	 * "report." also becomes "report.txt", without a doubled dot.
	 */
	StorageFile resolveTarget() {
		String f = nameEdit.getText().toString();
		if (AppUtils.trimmedLength(f) == 0) {
			warnView.setText(StringIds.invalidfile);
			return null;
		}
		for (char c: invalidChars)
		if (f.indexOf(c) >= 0) {
			warnView.setText(StringIds.invalidfile);
			return null;
		}
		if (extension != null) f += f.endsWith(".")?extension:('.'+extension);
		// For FLAG_U32 entries the rename or creation itself happens here, before the dialog
		// closes. For other entries only a target object is returned, and this method changes
		// nothing on storage.
		if (baseFolder.type() == StorageUris.FLAG_U32) {
			StorageFile parent = ((SafFile2)baseFolder).getParent2();
			if (((SafFile2)parent).findEntry(baseFolder.isDirectory2(), f) != null) {
				warnView.setText(baseFolder.isDirectory2()?
						StringIds.invalidfolder3 : StringIds.invalidfile3);
				return null;
			}
			if (folderMode)
				return ((SafFile2)baseFolder.getParent2()).createChild(false, f);
			else
				return ((SafFile2)baseFolder).rename(f);
		}
		StorageFile target = ((SafFile) ((SafFile) baseFolder).getParent2()).child(f);
		if (target.exists()) {
			warnView.setText(baseFolder.isDirectory2()?
					StringIds.invalidfolder3 : StringIds.invalidfile3);
			return null;
		}
		return target;
	}

	/**
	 * For plain name mode it rejects blank input, commas and backslashes, then defers to the
	 * optional validator. Example: "a,b" fails here, and the validator is never called.
	 */
	String validateName() {
		String f = nameEdit.getText().toString();
		if (AppUtils.trimmedLength(f) == 0 || f.indexOf(',') >= 0 || f.indexOf('\\') >= 0) {
			warnView.setText(StringIds.invalidname);
			return null;
		}
		if (validator != null && !validator.validate(warnView, f))
			return null;
		return f;
	}

	/**
	 * Builds the whole view tree in its constructor and assigns the outer class's view fields. The
	 * outer constructor uses those fields right after creating this object.
	 */
	class InputDialog extends AlertDialog {
		View contentView;

		InputDialog(String title, CharSequence message) {
			super(activity, THEME_HOLO_DARK);

			setCancelable(true);
			contentView = View.inflate(activity, LayoutIds.mydialog_layout, null);
			setView(contentView);
			contentView.findViewById(ViewIds.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());
			TextView alertTitleTextView = (TextView) contentView.findViewById(ViewIds.alertTitle);
			alertTitleTextView.setTextColor(AppUtils.getOtherColor());

			ViewGroup customPanel = contentView.findViewById(ViewIds.customPanel);
			largeScreen = BrowserUtils.isOrientationLocked(activity);
			inMultiWindow = activity.isInMultiWindowMode();

			// This local shadows the contentView field, so every lookup below searches the inner
			// rename layout, not the outer frame.
			View contentView = View.inflate(activity,
					largeScreen && !inMultiWindow ? LayoutIds.renamedialog_w : LayoutIds.renamedialog, null);
			customPanel.addView(contentView);
			display = activity.getWindowManager().getDefaultDisplay();

			descView = contentView.findViewById(ViewIds.desc);
			descView.setFocusable(false);
			nameEdit = contentView.findViewById(ViewIds.newname);
			warnView = contentView.findViewById(ViewIds.warntext);
			setNameCheck = contentView.findViewById(ViewIds.setname);
			nameBox = contentView.findViewById(ViewIds.txtbox);

			if (title != null)
				alertTitleTextView.setText(title);
			else alertTitleTextView.setVisibility(View.GONE);
			descView.setText(message);

			if (initialFile != null) {
				String oldName = initialFile.getName();
				nameBox.setVisibility(View.VISIBLE);
				// k > 0 keeps a leading dot as part of the name. ".profile" is shown whole, while
				// "a.tar.gz" shows "a.tar" with extension "gz".
				int k = oldName.lastIndexOf('.');

				// for files, only the part before the extension is editable
				if (!baseFolder.isDirectory2() && k > 0) {
					extension = oldName.substring(k + 1);
					nameEdit.setText(oldName.substring(0, k));
					try {
						nameEdit.setSelection(k);
					} catch (IndexOutOfBoundsException e) {
					}
				} else {
					nameEdit.setText(oldName);
					try {
						nameEdit.setSelection(oldName.length());
					} catch (IndexOutOfBoundsException e) {
					}
				}
			} else {
				// Plain name mode limits input to 20 characters; rename mode sets no length limit
				// here.
				nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
				nameEdit.setHint(activity.getString(StringIds.bookmarkn));
			}
			BrowserUtils.shrinkHintText(nameEdit);
			// Counts as portrait when MainActivity.dirCount is 10 or more, whatever the actual
			// orientation.
			boolean portrait = MainActivity.dirCount >= 10
					|| activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

			final int npad = MainActivity.adMode != 1 || !portrait? 0 : AppUtils.dpToPx(activity, 50);
			// Gives the number of 18dp lines that fit in 80% of the display height after 116dp of
			// fixed parts and the optional 50dp ad, using integer division. Example: a 1920px
			// display at 3px per dp gives (1536 - 348 - 150) / 54 = 19 lines with the ad. Without
			// the ad it gives 22, which is capped to 20 below.
			int padding = (int) (display.getHeight() * 0.8f - AppUtils.dpToPx(activity, 116) - npad)
					/ AppUtils.dpToPx(activity, 18);
			descView.setMaxLines(Math.min(20, padding));
			descView.setMovementMethod(LinkMovementMethod.getInstance());
			yesButtonBg = contentView.findViewById(ViewIds.bg3);
			detailBg = contentView.findViewById(ViewIds.bg5);
			yesView = yesButtonBg.findViewById(ViewIds.yes);
			detailView = detailBg.findViewById(ViewIds.detail5);
			yesButtonBg.setBackgroundResource(AppUtils.getMainButtonRes());
			AppUtils.setTextColorAlt(yesView);
			AppUtils.applyTextTheme(detailView);

			// A failed check returns with both results null and leaves the dialog open. In name
			// mode with the box hidden, an empty string goes to onNameResult.
			yesButtonBg.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					resultFile = null;
					resultName = null;
					if (initialFile != null) {
						resultFile = resolveTarget();
						if (resultFile == null) return;
					} else
					if (setNameCheck.isChecked() || nameBox.getVisibility() == View.VISIBLE) {
						resultName = validateName();
						if (resultName == null) return;
					} else
						resultName = "";
					closeDialog();
				}
			});

			// Clears both results, so the dismiss listener falls through to onCancel.
			detailBg.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					cancelled = true;
					resultFile = null;
					resultName = null;
					closeDialog();
				}
			});
			if (MainActivity.adMode == 1 && portrait) {
				adContainer = contentView.findViewById(ViewIds.adbox);
				adContainer.setVisibility(View.VISIBLE);
			}
			BrowserUtils.adjustTextScale16(yesView);
			BrowserUtils.adjustTextScale16(detailView);
			// Runs on every dismissal, whether from a button or the back key. It also stops the ad
			// refresh so the controller does not outlive the dialog.
			setOnDismissListener(new OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					if (initialFile != null && resultFile != null)
						onFileResult(resultFile);
					else if (initialFile == null && resultName != null)
						onNameResult(resultName);
					else
						onCancel();
					if (adHolder != null) {
						adHolder.stopRefresh();
						adHolder = null;
					}
				}
			});

			if (largeScreen || inMultiWindow) {
				int h = AppUtils.dpToPx(activity, 40);
				ViewGroup.LayoutParams lp = alertTitleTextView.getLayoutParams();
				lp.height = h;
				alertTitleTextView.setLayoutParams(lp);
				lp = yesButtonBg.getLayoutParams();
				lp.height = h;
				yesButtonBg.setLayoutParams(lp);
				lp = detailBg.getLayoutParams();
				lp.height = h;
				detailBg.setLayoutParams(lp);
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// In fullscreenMode 2 the window is made non-focusable and takes the activity's system
			// UI visibility flags. dialog is the same instance, assigned before show triggers
			// onCreate.
			if (MainActivity.fullscreenMode == 2) {
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.getWindow().getDecorView().setSystemUiVisibility(
						activity.getWindow().getDecorView().getSystemUiVisibility());
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					AppUtils.dismissQuietly(this);
					return true;
			}
			return super.onKeyDown(keyCode, event);
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// On each focus gain, the keyboard is requested for a visible name box, and the ad
			// controller is replaced through startAd.
			if (hasFocus) {
				if (nameBox.getVisibility() == View.VISIBLE) {
					nameEdit.requestFocus();
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
				}
				if (adHolder != null) {
					adHolder.stopRefresh();
					adHolder = null;
				}
				startAd();
			}
		}
	}

	private void closeDialog() {
		AppUtils.dismissQuietly(dialog);
	}

	/**
	 * Delegates with no storage entry, prompt or name, and with folder mode off.
	 */
	public NameInputDialog3(Activity activity, String title, CharSequence message, File initialFile) {
		this(activity, title, message, initialFile, null, null, null, false);
	}

	public NameInputDialog3(Activity activity, String title, CharSequence message, File initialFile,
	                        StorageFile parent, String prompt, String name) {
		this(activity, title, message, initialFile, parent, prompt, name, false);
	}

	/**
	 * The InputDialog is created first because its constructor assigns nameEdit, nameBox,
	 * setNameCheck and warnView, which are used below.
	 */
	public NameInputDialog3(Activity activity, String title, CharSequence message, File initialFile,
	                        StorageFile parent, String prompt, String name, boolean dirMode) {
		this.activity = activity;
		this.initialFile = initialFile;
		this.baseFolder = parent;
		this.folderMode = dirMode;
		dialog = new InputDialog(title, message);

		// Name mode with a prompt shows the box at once. Without a prompt, the box appears only
		// while the checkbox is ticked. On large screens the warning line goes INVISIBLE instead
		// of GONE, so it keeps its space.
		if (initialFile == null) {
			if (prompt != null) {
				nameEdit.setHint(prompt);
				nameBox.setVisibility(View.VISIBLE);
				if (name != null) {
					nameEdit.setText(name);
					try {
						nameEdit.setSelection(name.length());
					} catch (IndexOutOfBoundsException e) {
					}
				}
			} else {
				setNameCheck.setVisibility(View.VISIBLE);
				setNameCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton chkbox, boolean on) {
						if (on) {
							nameBox.setVisibility(View.VISIBLE);
							warnView.setVisibility(View.VISIBLE);
							warnView.setText("");
						} else {
							nameBox.setVisibility(View.GONE);
							warnView.setVisibility(largeScreen && !inMultiWindow ? View.INVISIBLE : View.GONE);
						}
					}
				});
				warnView.setVisibility(largeScreen && !inMultiWindow ? View.INVISIBLE : View.GONE);
			}
		}
		// Any edit clears the warning, so an old error does not stay beside changed text.
		nameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				warnView.setText("");
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * validateName returns null when this returns false and writes no message of its own. Any text
	 * shown is what the validator put in warnView.
	 */
	interface NameValidator {
		boolean validate(TextView warnView, String name);
	}

	NameValidator validator;

	/**
	 * Creates the controller lazily for a shown ad container, then flushes it. It does nothing
	 * when adMode is not 1 or there is no container.
	 */
	public void startAd() {
		if (MainActivity.adMode == 1 && adContainer != null) {
			if (adHolder == null)
				adHolder = AdBannerController.getInstance(activity, adContainer, true);
			adHolder.flushPending();
		}
	}

	// Updates the recent-file list, bookmark keys and cached archive data after a file or folder was renamed
	static void migrateBookmarks(Context c, File old, File nf, boolean rd) {
		final SharedPreferences sp = c.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		final String lf = sp.getString("lastfiles", null);
		// The early return checks the stored "lastfiles" value, while the list rewritten below is
		// MainActivity.lastFiles.
		if (lf == null || lf.length() == 0) return;
		final StringBuilder s = new StringBuilder();
		final SharedPreferences.Editor edit = sp.edit();
		// The trailing slash in oldFolder stops a sibling such as /a/bc from matching as inside
		// /a/b when rd is true.
		String file = nf.getAbsolutePath(), oldPath = old.getAbsolutePath();
		String oldFolder = oldPath + '/', oldArchive = null, newArchive = null;
		// The first pass only finds the cached extract folder of a renamed archive with no image
		// bookmark, and rewrites nothing.
		StringTokenizer pre = new StringTokenizer(MainActivity.lastFiles, "\n");
		while (pre.hasMoreTokens()) {
			String k = pre.nextToken();
			// The first tab-separated field after an optional v2: or v3: tag is the path. The tag
			// stays in k, so the rewritten line keeps it.
			String[] kk = k.startsWith("v2:") || k.startsWith("v3:")?
					k.substring(3).split("\t"): k.split("\t");
			if ((kk[0].equals(oldPath) || (rd && kk[0].startsWith(oldFolder)))
					&& sp.getString("bm-img-" + kk[0], null) == null
					&& AppUtils.isArchiveExtension(AppUtils.getExtension(kk[0]))) {
				File fold = ArchiveDocument.getExtractDir(c, kk[0]);
				if (fold.exists()) {
					// Example with rd: renaming /s/old to /s/new maps /s/old/x.zip to
					// /s/new/x.zip.
					final String filename = rd ? file + kk[0].substring(oldPath.length()) : file;
					oldArchive = fold.getAbsolutePath();
					newArchive = ArchiveDocument.getExtractDir(c, filename).getAbsolutePath();
				}
			}
		}
		StringTokenizer tk = new StringTokenizer(MainActivity.lastFiles, "\n");
		while (tk.hasMoreTokens()) {
			String k = tk.nextToken();
			String[] kk = k.startsWith("v2:") || k.startsWith("v3:")?
					k.substring(3).split("\t"): k.split("\t");
			if (!kk[0].equals(oldPath) && (!rd || !kk[0].startsWith(oldFolder))) {
				// oldArchive is found by the pass above, so entries on either side of the
				// renamed archive in the list are moved into its new document folder.
				if (oldArchive != null && newArchive != null && kk[0].startsWith(oldArchive + '/')) {
					s.append('\n');
					String newArch = kk[0].replace(oldArchive, newArchive);
					// String.replace swaps every occurrence of the old path in the line, not only
					// the first field.
					final String newRecv = k.replace(kk[0], newArch);
					s.append(newRecv);
					String oldKey = "bm-txt-" + kk[0];
					String bmK = sp.getString(oldKey, null);
					if (bmK != null) {
						edit.remove(oldKey);
						edit.putString("bm-txt-" + newArch, bmK);
					}

					RecentFiles.renameDirectory(oldArchive, newArchive);
				} else {
					s.append('\n');
					s.append(k);
				}
			} else {
				// Entries for the renamed item, or with rd anything under it, get the new path and
				// carry their image or text bookmark key over to it.
				s.append('\n');
				final String filename = rd ? file + kk[0].substring(oldPath.length()) : file;
				final String newRecv = k.replace(kk[0], filename);
				s.append(newRecv);

				String bmK = sp.getString("bm-img-" + kk[0], null);
				if (bmK != null) {
					edit.remove("bm-img-" + kk[0]);
					edit.putString("bm-img-" + filename, bmK);
				} else {
					bmK = sp.getString("bm-txt-" + kk[0], null);
					if (bmK != null) {
						edit.remove("bm-txt-" + kk[0]);
						edit.putString("bm-txt-" + filename, bmK);
					}
					// The extract folder is renamed on disk only for entries with no image
					// bookmark.
					if (AppUtils.isArchiveExtension(AppUtils.getExtension(kk[0]))) {
						File fold = ArchiveDocument.getExtractDir(c, kk[0]);
						if (fold.exists()) {
							File nfold = ArchiveDocument.getExtractDir(c, filename);
							fold.renameTo(nfold);
							// Remembered whatever renameTo returned.
							oldArchive = fold.getAbsolutePath();
							newArchive = nfold.getAbsolutePath();
						}
					}
				}
				// A file rename updates RecentFiles by parent folder and the two names; a folder
				// rename updates it by the two full paths.
				if (!rd) RecentFiles.renameFile(old.getParentFile().getAbsolutePath(), old.getName(), nf.getName());
				else RecentFiles.renameDirectory(oldPath, file);
			}
		}
		// Each kept entry was prefixed with a newline, so substring(1) drops only the first one.
		// An empty result becomes null.
		MainActivity.lastFiles = s.length() > 0? s.substring(1): null;

		// The same editor holds the bookmark key moves, so those moves and whatever writeSettings
		// adds go out in one apply call, which writes asynchronously.
		MainActivity.writeSettings(edit);
		edit.apply();
	}
}
