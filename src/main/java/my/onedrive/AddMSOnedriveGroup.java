package my.onedrive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.microsoft.graph.extensions.Group;

import java.util.ArrayList;

import app.storage.StorageUris;
import my.download.AdBannerController;
import my.download.AppUtils;
import my.dorvitra.BrowserUtils;
import my.download.ArchiveLoader;
import my.download.ActivityTracker;
import my.download.ColorResources;
import my.download.LayoutIds;
import my.download.MainActivity;
import my.download.MessageDialog;
import my.download.StringIds;
import my.download.ViewIds;

/**
 * 그룹
 */
public class AddMSOnedriveGroup extends Activity {
	private EditText nameEdit;
	Button cancelButton, confirmButton;
	RadioButton privateRadio, sharedRadio;
	Spinner groupSpinner;
	TextView logView;
	/**
	 * isReplace comes from the "replace" extra and means an existing entry is being re-authorised.
	 * hasName is true whenever a "name" extra was given. Both false means a new entry is being
	 * added.
	 */
	boolean isReplace, hasName;
	/**
	 * userId and token become the last two fields of every URL built here. originalUrl is the
	 * stored URL of the entry being edited, or "" when adding. rootPath is "/" unless that entry
	 * carries the custom-root flag.
	 */
	String userId, token, originalUrl, rootPath;
	/**
	 * Joined groups as Graph Group objects, set by GroupLoader. It stays null if loading failed,
	 * so every shared-mode path checks it before indexing it with the spinner position.
	 */
	ArrayList groups;
	ViewGroup adContainer;
	AdBannerController adHandler;

	/**
	 * Labels the confirm button listup when the entry with this name already exists under the
	 * current scheme (and, in shared mode, under the selected group id); otherwise it shows
	 * saveclose. When adding, it returns without touching the label, and when re-authorising it
	 * always shows saveclose.
	 */
	final void refreshConfirmButton(String name) {
		if (!isReplace) {
			if (!hasName) {
				return;
			}
			String prefix = getProtocol();
			String existUrl = ArchiveLoader.getStorageUrl(name);
			if (existUrl != null && existUrl.startsWith(prefix)) {
				if (sharedRadio.isChecked()) {
					if (groups == null) {
						confirmButton.setText(StringIds.saveclose);
						return;
					}
					String[] parts = existUrl.split(StorageUris.RECORD_SEPARATOR)[0].split(StorageUris.UNIT_SEPARATOR);
					Group selectedGroup = (Group) groups.get(groupSpinner.getSelectedItemPosition());
					if (parts.length < 2 || !parts[1].equals(selectedGroup.id)) {
						confirmButton.setText(StringIds.saveclose);
						return;
					}
				}
				confirmButton.setText(StringIds.listup);
			} else {
				confirmButton.setText(StringIds.saveclose);
			}
		} else {
			confirmButton.setText(StringIds.saveclose);
		}
	}

	/**
	 * Warns when the URL the current choice would produce is already registered under another
	 * name, unless it equals originalUrl. The URL includes token and userId, so only an exact
	 * match warns. It does nothing before a token exists, or in shared mode before groups are
	 * loaded.
	 */
	final void updateStatusLog() {
		String prefix = getProtocol();
		if (token == null) {
			return;
		}
		String pathPart;
		if (sharedRadio.isChecked()) {
			if (groups == null) {
				return;
			}
			Group selectedGroup = (Group) groups.get(groupSpinner.getSelectedItemPosition());
			pathPart = StorageUris.UNIT_SEPARATOR + selectedGroup.id;
		} else {
			// Private mode always uses the drive root "/" as its path.
			pathPart = "/";
		}
		String fullUrl = buildUrl(prefix, pathPart);
		String existingName = ArchiveLoader.findStorageName(fullUrl);
		if (!isReplace && existingName != null && !fullUrl.equals(originalUrl)) {
			logView.setTextColor(getResources().getColor(ColorResources.warn_text));
			logView.setText(getString(StringIds.samestorage3).replace("{0}", existingName));
		} else if (!isReplace) {
			logView.setText("");
		}
	}

	/**
	 * Layout is scheme + path + record separator + token + record separator + userId. Other
	 * methods split stored URLs on these same separators, so the order must stay in step with
	 * them.
	 */
	final String buildUrl(String prefix, String path) {
		return prefix + path + StorageUris.RECORD_SEPARATOR + token + StorageUris.RECORD_SEPARATOR + userId;
	}

	/**
	 * Shows the value but disables the field and hides its cursor so it can't be edited.
	 */
	static void lockEditText(EditText field) {
		field.setCursorVisible(false);
		field.setEnabled(false);
	}

	/**
	 * Checks the typed name and the candidate URL, stores the entry through ArchiveLoader and
	 * notifies MainActivity, then returns the URL. On any failed check it writes a warning to
	 * logView and returns null, and callers then stay on the screen.
	 */
	String validateAndSave(String prefix, String pathPart) {
		String inputName = nameEdit.getText().toString();
		// The name must have non-blank characters and at most 8 characters; a blank name or a
		// 9-character name both fail here.
		if (AppUtils.trimmedLength(inputName) == 0 || inputName.length() > 8) {
			logView.setTextColor(getResources().getColor(ColorResources.warn_text));
			logView.setText(getString(StringIds.isempty2).replace("{0}", getString(StringIds.storage_name)));
			return null;
		}
		// When adding, a name already in use is refused; in edit mode the name is the existing
		// one, so this check is skipped.
		if (!hasName && ArchiveLoader.getStorageUrl(inputName) != null) {
			logView.setTextColor(getResources().getColor(ColorResources.warn_text));
			logView.setText(getString(StringIds.samestorage));
			return null;
		}
		// The name "usb" is refused in any letter case.
		if (inputName.equalsIgnoreCase("usb")) {
			logView.setTextColor(getResources().getColor(ColorResources.warn_text));
			logView.setText(getString(StringIds.samestorage4).replace("{0}", inputName));
			return null;
		}
		String fullUrl = buildUrl(prefix, pathPart);
		String existingName = ArchiveLoader.findStorageName(fullUrl);
		// In edit mode the entry is saved even if the URL is already registered. When adding, a
		// URL that already has a name blocks the save.
		if (hasName || existingName == null) {
			ArchiveLoader.addStorage(nameEdit.getText().toString(), fullUrl);
			MainActivity.notifyStorageChanged(this);
			return fullUrl;
		}
		logView.setTextColor(getResources().getColor(ColorResources.warn_text));
		logView.setText(getString(StringIds.samestorage3).replace("{0}", existingName));
		return null;
	}

	String getProtocol() {
		return sharedRadio.isChecked() ? "ms6://" : "ms5://";
	}

	/**
	 * Stops any running banner before creating another so only one handler refreshes. Banners are
	 * built only when adMode is 1 and onCreate found a container.
	 */
	public void refreshAdView() {
		if (adContainer == null) {
			return;
		}
		if (adHandler != null) {
			adHandler.stopRefresh();
		}
		if (MainActivity.adMode == 1) {
			adHandler = AdBannerController.createFixedBanner(adContainer, this);
			adHandler.flushPending();
		}
	}

	public void goHelp(View v) {
		BrowserUtils.openUrl(this, "https://blog.example/help/222005860602");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// When recreated from saved state, app-wide setup and settings are rerun before the code
		// below reads MainActivity's settings.
		if (savedInstanceState != null) {
			MainActivity.initActivity(this);
			MainActivity.loadSettings(getSharedPreferences("guelga-pref", MODE_PRIVATE));
		}
		AppUtils.applyTheme(this, false);
		if (MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// A screen diagonal above 9.0 gets the layout wrapped by BrowserUtils and the adbox2
		// container; smaller screens use adbox.
		if (AppUtils.getScreenDiagonalRounded(getWindowManager().getDefaultDisplay()) > 9.0f) {
			setContentView(BrowserUtils.inflateWithBackground(LayoutIds.remote_settings_ms, this));
			if (MainActivity.adMode == 1) {
				adContainer = (ViewGroup) findViewById(ViewIds.adbox2);
			}
		} else {
			setContentView(LayoutIds.remote_settings_ms);
			if (MainActivity.adMode == 1) {
				adContainer = (ViewGroup) findViewById(ViewIds.adbox);
			}
		}
		nameEdit = (EditText) findViewById(ViewIds.name);
		nameEdit.requestFocus();
		groupSpinner = (Spinner) findViewById(ViewIds.group);
		confirmButton = (Button) findViewById(ViewIds.bg3);
		cancelButton = (Button) findViewById(ViewIds.bg5);
		AppUtils.setTextColorAlt(confirmButton);
		AppUtils.applyTextTheme(cancelButton);
		BrowserUtils.adjustTextScale16(confirmButton);
		BrowserUtils.adjustTextScale6(cancelButton);
		nameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				logView.setText("");
				refreshConfirmButton(s.toString());
			}
		});
		privateRadio = (RadioButton) findViewById(ViewIds.prv);
		sharedRadio = (RadioButton) findViewById(ViewIds.shared);
		logView = (TextView) findViewById(ViewIds.log);
		EditText usernameField = (EditText) findViewById(ViewIds.username);
		Intent intent = getIntent();
		isReplace = intent.getBooleanExtra("replace", false);
		final String url = intent.getStringExtra("name");
		hasName = url != null;
		originalUrl = "";
		rootPath = "/";
		String userGroup = null;
		// Editing or re-authorising reads the user id, token and stored path from the existing
		// URL. Adding takes them from the "token", "user" and "uid" extras instead.
		if (hasName || isReplace) {
			originalUrl = ArchiveLoader.getStorageUrl(url);
			ConnectionSpec spec = ConnectionSpec.parse(originalUrl);
			userId = spec.user;
			token = spec.password;
			userGroup = spec.hostAndPath;
			// Only custom-root entries replace the default "/" root, which later decides whether
			// an edit can keep the original URL.
			if ((spec.type & StorageUris.FLAG_CUSTOM_ROOT) != 0) {
				rootPath = userGroup;
			}
		} else {
			token = intent.getStringExtra("token");
			String userName = intent.getStringExtra("user");
			userId = intent.getStringExtra("uid");
			usernameField.setText(userName);
		}
		// One-slot array that GroupLoader fills with the account name so GroupUpdater can read it
		// afterwards.
		final String[] nameHolder = new String[1];
		// The dialog's show callback starts the load, and GroupUpdater dismisses the dialog when
		// it is done.
		AppUtils.showWaitingDialog(this, new ShowListener(this, nameHolder, usernameField, userGroup, url));
		lockEditText(usernameField);
		usernameField.setTextColor(getResources().getColor(ColorResources.mylightgrey4));
		if (hasName) {
			nameEdit.setTextColor(getResources().getColor(ColorResources.mylightgrey4));
		}
		if (adContainer != null) {
			adContainer.setVisibility(View.VISIBLE);
		}
		confirmButton.setBackgroundResource(AppUtils.getMainButtonRes());
		confirmButton.setTextColor(AppUtils.getAccentAltColor());
		if ((MainActivity.themeFlags & 0xff00) == 256) {
			logView.setTextColor(getResources().getColor(ColorResources.mycharcol));
		} else {
			logView.setTextColor(getResources().getColor(ColorResources.mylightgrey2));
		}
		if (isReplace) {
			TextView title = (TextView) findViewById(ViewIds.title);
			title.setText(getString(StringIds.account_group) + ": " + getString(StringIds.editoned) + "(" + getString(StringIds.reauth) + ")");
			nameEdit.setText(url);
			lockEditText(nameEdit);
			// Re-authorising can't switch between private and shared, so the radio for the other
			// scheme is disabled.
			if (originalUrl.startsWith("ms6://")) {
				privateRadio.setEnabled(false);
				sharedRadio.setChecked(true);
			} else {
				privateRadio.setChecked(true);
				sharedRadio.setEnabled(false);
			}
			cancelButton.setText(StringIds.cnl);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent result = new Intent();
					String[] parts = originalUrl.split(StorageUris.RECORD_SEPARATOR);
					result.putExtra("url", parts[0] + StorageUris.RECORD_SEPARATOR + token + StorageUris.RECORD_SEPARATOR + parts[2]);
					setResult(RESULT_OK, result);
					finish();
				}
			});
			logView.setText(StringIds.reauth_desc3);
		} else if (!hasName) {
			TextView title = (TextView) findViewById(ViewIds.title);
			title.setText(getString(StringIds.account_group) + ": " + getString(StringIds.addoned));
			// Adding: on success the new URL goes back to the caller as the "url" result.
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String prefix = getProtocol();
					String resultUrl;
					if (sharedRadio.isChecked()) {
						if (groups == null) {
							return;
						}
						Group selectedGroup = (Group) groups.get(groupSpinner.getSelectedItemPosition());
						resultUrl = validateAndSave(prefix, StorageUris.UNIT_SEPARATOR + selectedGroup.id);
					} else {
						resultUrl = validateAndSave(prefix, "/");
					}
					if (resultUrl == null) {
						return;
					}
					Intent result = new Intent();
					result.putExtra("url", resultUrl);
					setResult(RESULT_OK, result);
					finish();
				}
			});
			// This button also saves through validateAndSave, but it finishes without setting a
			// result.
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String prefix = getProtocol();
					String resultUrl;
					if (sharedRadio.isChecked()) {
						if (groups == null) {
							return;
						}
						Group selectedGroup = (Group) groups.get(groupSpinner.getSelectedItemPosition());
						resultUrl = validateAndSave(prefix, StorageUris.UNIT_SEPARATOR + selectedGroup.id);
					} else {
						resultUrl = validateAndSave(prefix, "/");
					}
					if (resultUrl == null) {
						return;
					}
					finish();
				}
			});
		} else {
			TextView title = (TextView) findViewById(ViewIds.title);
			title.setText(getString(StringIds.account_group) + ": " + getString(StringIds.editoned));
			nameEdit.setText(url);
			lockEditText(nameEdit);
			// An existing entry starts labelled listup.
			confirmButton.setText(StringIds.listup);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String prefix = getProtocol();
					String resultUrl;
					String groupPath;
					if (sharedRadio.isChecked()) {
						if (groups == null) {
							return;
						}
						Group selectedGroup = (Group) groups.get(groupSpinner.getSelectedItemPosition());
						groupPath = StorageUris.UNIT_SEPARATOR + selectedGroup.id;
						resultUrl = validateAndSave(prefix, groupPath);
					} else {
						resultUrl = validateAndSave(prefix, "/");
						groupPath = "/";
					}
					if (resultUrl == null) {
						return;
					}
					// If neither the scheme nor the root path changed, the original URL is
					// returned unchanged. Otherwise the user must confirm the mode change.
					if (originalUrl.startsWith(prefix) && rootPath.equals(groupPath)) {
						Intent result = new Intent();
						result.putExtra("url", originalUrl);
						setResult(RESULT_OK, result);
						finish();
					} else {
						final String newUrl = resultUrl;
						new MessageDialog(AddMSOnedriveGroup.this, getString(StringIds.info), getString(StringIds.modechanged).replace("{0}", url)) {
							@Override
							public void onPositive() {
								// On confirmation, the named entry is pointed at the new URL and
								// the book for the old URL is deleted. Both URLs then go back to
								// the caller.
								ArchiveLoader.replaceStorage(url, newUrl);
								BrowserUtils.deleteBook(AddMSOnedriveGroup.this, originalUrl);
								Intent result = new Intent();
								result.putExtra("url", newUrl);
								result.putExtra("replaced", originalUrl);
								AddMSOnedriveGroup.this.setResult(RESULT_OK, result);
								AddMSOnedriveGroup.this.finish();
							}
						}.showDialog();
					}
				}
			});
			cancelButton.setText(StringIds.closefile);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
			logView.setText(StringIds.editone_desc);
		}
		// Checking one radio unchecks the other by hand, then refreshes the label and warning.
		// Private mode disables the group spinner.
		privateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					sharedRadio.setChecked(false);
					logView.setText("");
					refreshConfirmButton(url);
					updateStatusLog();
					groupSpinner.setEnabled(false);
				}
			}
		});
		sharedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					privateRadio.setChecked(false);
					logView.setText("");
					refreshConfirmButton(url);
					// Shared mode with no loaded groups can't build a URL, so only a not-found
					// warning is shown.
					if (groups != null) {
						groupSpinner.setEnabled(true);
						updateStatusLog();
					} else {
						logView.setTextColor(getResources().getColor(ColorResources.warn_text));
						logView.setText(getString(StringIds.group_notfound));
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivityTracker.onActivityOpened(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			refreshAdView();
		} else {
			if (adHandler != null) {
				adHandler.stopRefresh();
				adHandler = null;
			}
		}
	}
}
