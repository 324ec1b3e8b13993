package my.onedrive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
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
import android.widget.TextView;

import app.storage.DropboxHelper;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2Base;
import app.storage.StorageUris;

import my.download.ActivityTracker;
import my.download.AdBannerController;
import my.download.AppUtils;
import my.dorvitra.BrowserUtils;
import my.download.ArchiveLoader;
import my.download.ColorResources;
import my.download.LayoutIds;
import my.download.MainActivity;
import my.download.MessageDialog;
import my.download.StringIds;
import my.download.ViewIds;

public class AddDropActivity extends Activity {
	/**
	 * Storage name; saveDrop accepts it only if it is 1 to 8 characters long and not blank.
	 */
	private android.widget.EditText nameField;
	EditText pubAddrField;
	Button actionButton, cancelButton;
	TextView logView;
	AdBannerController adManager;
	ViewGroup adBox;
	/**
	 * In add mode originalUrl stays "" and originalPath "/"; in edit or replace mode they come
	 * from the stored URL. authToken is either a "v2:" token built from the current credential or
	 * the password part of the stored URL.
	 */
	String originalUrl, authToken, originalPath, accountEmail;
	RadioButton prvRadio, sharedRadio, pubRadio;
	/**
	 * editMode is set whenever a "name" extra is present, so it is also true in replace mode.
	 * authPending is true while the add-mode account lookup runs, and saveDrop refuses to save
	 * during that time.
	 */
	boolean editMode, authPending, replacing;
	private void updateListLabel(final String name) {
		if (this.editMode) {
			final String scheme = selectedScheme();
			final String uri = ArchiveLoader.getStorageUrl(name);
			if (uri != null && uri.startsWith(scheme)) {
				this.actionButton.setText(StringIds.listup);
			} else {
				this.actionButton.setText(StringIds.saveclose);
			}
		}
	}
	
	/**
	 * Called from the text watcher that both the name and address fields share, so the text
	 * compared with originalPath may come from either field. The null check stops it from touching
	 * a button that is not bound yet.
	 */
	private void updateLabelForPath(final String name) {
		if (this.editMode) {
			if (this.actionButton == null) return;
			if (!name.equals(this.originalPath)) {
				this.actionButton.setText(StringIds.saveclose);
			} else {
				this.actionButton.setText(StringIds.listup);
			}
		}
	}
	
	/**
	 * Warns when another storage already holds the URL that the current choices would build. The
	 * URL being edited is not counted, so re-saving it raises no warning. A blank public address,
	 * or no token yet, leaves the log as it is.
	 */
	private void refreshWarning() {
		String scheme = selectedScheme();
		String path = "/";
		if (scheme.equals("db3://")) {
			path = this.pubAddrField.getText().toString();
			if (AppUtils.trimmedLength(path) == 0) return;
		}
		if (this.authToken == null) return;
		String url = buildDropUrl(scheme, path, this.authToken);
		String same = ArchiveLoader.findStorageName(url);
		if (same != null && !url.equals(this.originalUrl)) {
			this.logView.setTextColor(this.getResources().getColor(ColorResources.warn_text));
			this.logView.setText(getString(StringIds.samestorage3).replace("{0}", same));
		} else{
			this.logView.setText("");
		}
	}
	
	final String buildDropUrl(final String scheme, final String path, final String authToken) {
		final String s = StorageUris.RECORD_SEPARATOR;
		final String storage = scheme + path + s + authToken + s + this.accountEmail;
		return storage;
	}
	
	/**
	 * Makes a field read-only by hiding its cursor and disabling it.
	 */
	static void lockField(final EditText field) {
		field.setCursorVisible(false);
		field.setEnabled(false);
	}
	
	/**
	 * Runs its checks in this order: an auth lookup still running, an empty or over-long name, a
	 * duplicate name (add mode only), the name "usb" in any case, and the same URL already
	 * registered under another name (add mode only). The first failing check shows a message and
	 * returns null, and callers finish only when a URL comes back. On success it replaces or adds
	 * the storage and returns the new URL.
	 */
	String saveDrop(final String scheme, final String path, final String authToken) {
		if (this.authPending) {
			TextView logView = this.logView;
			Resources res = this.getResources();
			int color;
			// This theme test on the second byte of themeFlags is the same one onCreate uses to
			// pick the log colour.
			if ((MainActivity.themeFlags & 0xff00) == 256) {
				color = ColorResources.mycharcol;
			} else {
				color = ColorResources.mylightgrey2;
			}
			logView.setTextColor(res.getColor(color));
			this.logView.setText(StringIds.requestingauth); 
			return null;
		}
		final String name = this.nameField.getText().toString();
		if (AppUtils.trimmedLength(name) == 0 || name.length() > 8) {
			this.logView.setTextColor(this.getResources().getColor(ColorResources.warn_text));
			this.logView.setText(getString(StringIds.isempty2).replace("{0}", getString(StringIds.storage_name)));			
			return null;
		}
		if (!this.editMode) {
			final String samename = ArchiveLoader.getStorageUrl(name);
			if (samename != null) {
				this.logView.setTextColor(this.getResources().getColor(ColorResources.warn_text));
				this.logView.setText(getString(StringIds.samestorage));
				return null;
			}
		}
		if (name.equalsIgnoreCase("usb")) {
			this.logView.setTextColor(this.getResources().getColor(ColorResources.warn_text));
			this.logView.setText(getString(StringIds.samestorage4).replace("{0}", name));
			return null;
		}
		final String url = buildDropUrl(scheme, path, authToken);
		String same = ArchiveLoader.findStorageName(url);
		if (!this.editMode && same != null) {
			this.logView.setTextColor(this.getResources().getColor(ColorResources.warn_text));
			this.logView.setText(getString(StringIds.samestorage3).replace("{0}", same));
			return null;
		}
		if (this.replacing) {
			// A pending path and name left in DropboxHelper take priority. Both are cleared before
			// use so a later save cannot apply them again, then the storage is replaced under the
			// pending name and renameOrDelete gets the pending path as the old value.
			if (DropboxHelper.pendingPath != null && DropboxHelper.pendingName != null) {
				same = DropboxHelper.pendingPath;
				String name0 = DropboxHelper.pendingName;
				DropboxHelper.pendingName = DropboxHelper.pendingPath = null;
				ArchiveLoader.replaceStorage(name0, url);
				BrowserUtils.renameOrDelete(this, same, url, true);
			} else {
				ArchiveLoader.replaceStorage(name, url);
			}
		} else {
			ArchiveLoader.addStorage(name, url);
		}
		MainActivity.notifyStorageChanged(AddDropActivity.this);
		return url;
	}
	
	/**
	 * The private scheme is the fallback, so it is also returned when no radio is checked.
	 */
	String selectedScheme() {
		if (this.sharedRadio.isChecked()) {
			return "db2://";
		} else if (this.pubRadio.isChecked()) {
			return "db3://";
		} else {
			return "dbx://";
		}
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// A saved state means the activity is being re-created, so the shared app state and
		// settings are loaded again before the theme is applied.
		if (savedInstanceState != null) {
			MainActivity.initActivity(this);
			MainActivity.loadSettings(this.getSharedPreferences("guelga-pref", MODE_PRIVATE));
		}
		AppUtils.applyTheme(this, false);
		if (MainActivity.fullscreenMode > 0) this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final float diagonal = AppUtils.getScreenDiagonalRounded(this.getWindowManager().getDefaultDisplay());
		// Screens with a diagonal over 9 get the layout inflated with a background and use the
		// adbox2 container instead of adbox.
		if (diagonal > 9.0f) {
			final View v = BrowserUtils.inflateWithBackground(LayoutIds.remote_settings2, this);
			this.setContentView(v);
			if (MainActivity.adMode == 1) this.adBox = (ViewGroup) this.findViewById(ViewIds.adbox2);
		} else {
			this.setContentView(LayoutIds.remote_settings2);
			if (MainActivity.adMode == 1) this.adBox = (ViewGroup) this.findViewById(ViewIds.adbox);
		}
		this.nameField = (EditText) this.findViewById(ViewIds.name);
		this.nameField.requestFocus();
		this.actionButton = (Button) this.findViewById(ViewIds.bg3);
		this.cancelButton = (Button) this.findViewById(ViewIds.bg5);
		AppUtils.setTextColorAlt(this.actionButton);
		AppUtils.applyTextTheme(this.cancelButton);
		BrowserUtils.adjustTextScale16(this.actionButton);
		BrowserUtils.adjustTextScale6(this.cancelButton);
		// Any edit clears the log and updates the button label.
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				AddDropActivity.this.logView.setText("");
				AddDropActivity.this.updateLabelForPath(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {}			
		};
		this.nameField.addTextChangedListener(watcher);
		this.prvRadio = (RadioButton) this.findViewById(ViewIds.prv);
		this.sharedRadio = (RadioButton) this.findViewById(ViewIds.shared);
		this.pubRadio = (RadioButton) this.findViewById(ViewIds.pub);
		this.pubAddrField = (EditText) this.findViewById(ViewIds.pubaddr);
		this.pubAddrField.addTextChangedListener(watcher);
		this.pubAddrField.setHint("https://www.dropbox.com/...");
		this.logView = (TextView) this.findViewById(ViewIds.log);
		final EditText text = (EditText) this.findViewById(ViewIds.username);
		final Intent intent = this.getIntent();
		this.replacing = intent.getBooleanExtra("replace", false);
		final String name = intent.getStringExtra("name");
		this.editMode = name != null;
		this.originalUrl = "";
		this.originalPath = "/";
		// Replace mode fills the user and token from the stored URL and disables the radios other
		// than the stored mode, so the scheme cannot change during re-authorization.
		if (this.replacing) {
			ConnectionSpec connSpec;
			this.originalUrl = ArchiveLoader.getStorageUrl(name);
			connSpec = ConnectionSpec.parse(this.originalUrl);
			text.setText(connSpec.user);
			this.accountEmail = connSpec.user;
			this.authToken = connSpec.password;
			if ((connSpec.type & StorageUris.FLAG_SHARED) != 0) {
				this.prvRadio.setChecked(false);
				this.sharedRadio.setChecked(true);
				this.prvRadio.setEnabled(false);
				this.pubRadio.setEnabled(false);
			} else if ((connSpec.type & StorageUris.FLAG_PUBLIC) != 0) {
				this.pubRadio.setChecked(true);
				this.prvRadio.setChecked(false);
				this.prvRadio.setEnabled(false);
				this.sharedRadio.setEnabled(false);
			} else {
				this.sharedRadio.setEnabled(false);
				this.pubRadio.setEnabled(false);
			}
		} else if (this.editMode) {
			ConnectionSpec connSpec;
			this.originalUrl = ArchiveLoader.getStorageUrl(name);
			connSpec = ConnectionSpec.parse(this.originalUrl);
			text.setText(connSpec.user);
			this.accountEmail = connSpec.user;
			this.authToken = connSpec.password;
			if ((connSpec.type & StorageUris.FLAG_SHARED) != 0) {
				this.prvRadio.setChecked(false);
				this.sharedRadio.setChecked(true);
			} else if ((connSpec.type & StorageUris.FLAG_PUBLIC) != 0) {
				this.pubRadio.setChecked(true);
				this.prvRadio.setChecked(false);
				this.pubAddrField.setVisibility(View.VISIBLE);
				this.originalPath = BrowserUtils.decodeLink(connSpec.hostAndPath);
				this.pubAddrField.setText(this.originalPath);
			}
		} else {
			// Add mode takes the e-mail from the intent; the background lookup below overwrites
			// it.
			this.accountEmail = intent.getStringExtra("email");
		}
		// The radios are kept exclusive by hand: each one clears the other two when checked. Each
		// listener passes the intent name, so updateListLabel compares against that storage's URL.
		this.prvRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					AddDropActivity.this.sharedRadio.setChecked(false);
					AddDropActivity.this.pubRadio.setChecked(false);
					AddDropActivity.this.pubAddrField.setVisibility(View.INVISIBLE);
					AddDropActivity.this.logView.setText("");
					AddDropActivity.this.updateListLabel(name);
					AddDropActivity.this.refreshWarning();
				}
			}
		});
		this.sharedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					AddDropActivity.this.prvRadio.setChecked(false);
					AddDropActivity.this.pubRadio.setChecked(false);
					AddDropActivity.this.pubAddrField.setVisibility(View.INVISIBLE);
					AddDropActivity.this.logView.setText("");
					AddDropActivity.this.updateListLabel(name);
					AddDropActivity.this.refreshWarning();
				}
			}
		});
		// Choosing public also empties the address field, so a previously entered link is not
		// reused without being typed again.
		this.pubRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					AddDropActivity.this.prvRadio.setChecked(false);
					AddDropActivity.this.sharedRadio.setChecked(false);
					AddDropActivity.this.pubAddrField.setVisibility(View.VISIBLE);
					AddDropActivity.this.pubAddrField.setText("");
					AddDropActivity.this.logView.setText("");
					AddDropActivity.this.updateListLabel(name);
					AddDropActivity.this.refreshWarning();
				}
			}
		});
		// The account field is display-only.
		lockField(text);
		text.setTextColor(this.getResources().getColor(ColorResources.mylightgrey4));
		if (this.editMode || this.replacing) this.nameField.setTextColor(this.getResources().getColor(ColorResources.mylightgrey4));
		if (this.adBox != null) this.adBox.setVisibility(View.VISIBLE);
		this.actionButton.setBackgroundResource(AppUtils.getMainButtonRes());
		this.actionButton.setTextColor(AppUtils.getAccentAltColor());
		{
			// Picks the log colour from the theme before any message is shown.
			if ((MainActivity.themeFlags & 0xff00) == 256) {
				this.logView.setTextColor(this.getResources().getColor(ColorResources.mycharcol));
			} else {
				this.logView.setTextColor(this.getResources().getColor(ColorResources.mylightgrey2));
			}
		}
		if (this.replacing) {
			((TextView)this.findViewById(ViewIds.title)).setText(getString(StringIds.editdrop) + "(" + getString(StringIds.reauth) + ")");
			lockField(this.nameField);
			this.nameField.setText(name);
			this.actionButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					String scheme = selectedScheme();
					final String path;
					if (scheme.equals("db3://")) {
						String pubAddr = AddDropActivity.this.pubAddrField.getText().toString();
						if (!pubAddr.startsWith("https://www.dropbox.com/")) {
							AddDropActivity.this.logView.setText(getString(StringIds.isempty2).replace("{0}", getString(StringIds.folderid)));
							return;
						}
						path = BrowserUtils.encodeLink(pubAddr);
					} else {
						path = BrowserUtils.encodeLink("/");
					}
					final String auth = "v2:" + DropboxHelper.serializeCredentials(Auth.getDbxCredential());
					final String saved = saveDrop(scheme, path, auth);
					// A null result means saveDrop has already shown why, so the screen stays
					// open.
					if (saved == null) return;
					final Intent data = new Intent();
					data.putExtra("url", saved);
					data.putExtra("replaced", originalUrl);
					AddDropActivity.this.setResult(RESULT_OK, data);
					AddDropActivity.this.finish();
				}
			});
			this.cancelButton.setText(StringIds.cnl);
			this.cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AddDropActivity.this.finish();
				}
			});
			this.logView.setText(StringIds.reauth_desc3);
		} else if (this.editMode) {
			((TextView)this.findViewById(ViewIds.title)).setText(StringIds.editdrop);
			this.nameField.setText(name);
			lockField(this.nameField);
			this.logView.setText(StringIds.editdrop_desc);
			this.actionButton.setText(StringIds.listup);
			// Compares the selected scheme and the raw, unencoded path against the stored values.
			// If nothing changed, it returns the original URL unchanged; otherwise it asks for
			// confirmation first.
			this.actionButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final String scheme = selectedScheme();
					final String path;
					if (scheme.equals("db3://")) {
						String pubAddr = AddDropActivity.this.pubAddrField.getText().toString();
						if (!pubAddr.startsWith("https://www.dropbox.com/")) {
							AddDropActivity.this.logView.setText(getString(StringIds.isempty2).replace("{0}", getString(StringIds.folderid)));
							return;
						}
						path = pubAddr;
					} else {
						path = "/";
					}
					if (!originalUrl.startsWith(scheme) || !originalPath.equals(path)) {
						// mode or address changed: confirm before re-registering the storage
						MessageDialog dialog = new MessageDialog(AddDropActivity.this, getString(StringIds.info),
								getString(StringIds.modechanged).replace("{0}", name)) {
							@Override
							public void onPositive() {
								final String pathEnc = BrowserUtils.encodeLink(path);
								// Keeps the existing token, which is field 1 of the stored URL,
								// whose fields are the scheme with path, then the token, then the
								// e-mail. The e-mail comes from accountEmail, parsed from the same
								// URL in onCreate.
								final String auths = originalUrl.split(StorageUris.RECORD_SEPARATOR)[1];
								final String newUrl = buildDropUrl(scheme, pathEnc, auths);
								ArchiveLoader.replaceStorage(name, newUrl);
								// The old URL's entry is deleted after the storage has been
								// switched to the new URL.
								BrowserUtils.deleteBook(AddDropActivity.this, originalUrl);
								final Intent data = new Intent();
								data.putExtra("url", newUrl);
								data.putExtra("replaced", originalUrl);
								AddDropActivity.this.setResult(RESULT_OK, data);
								AddDropActivity.this.finish();
							}
						};
						dialog.showDialog();
						return;
					}
					final Intent data = new Intent();
					data.putExtra("url", originalUrl);
					AddDropActivity.this.setResult(RESULT_OK, data);
					AddDropActivity.this.finish();
				}
			});
			this.cancelButton.setText(StringIds.closefile);
			this.cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AddDropActivity.this.finish();
				}
			});
		} else {
			((TextView)this.findViewById(ViewIds.title)).setText(StringIds.adddrop);
			this.logView.setText(StringIds.please);
			// The token is stored before the lookup starts, so refreshWarning and the duplicate
			// check can use it.
			final DbxCredential token = Auth.getDbxCredential();
			this.authToken = "v2:" + DropboxHelper.serializeCredentials(token);
			this.authPending = true;
			// look up the account e-mail, then enable the buttons on the UI thread
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						// Drops any cached client and opens a session with this credential, then
						// reads the account e-mail over the network off the UI thread.
						DropboxHelper.clearClient();
						final DbxClientV2Base t = DropboxHelper.startSession(token);
						accountEmail = t.users().getCurrentAccount().getEmail();
						AddDropActivity.this.runOnUiThread(new Runnable() {
		
							@Override
							public void run() {
								AddDropActivity.this.logView.setText("");
								// Both button listeners are set only here, after a successful
								// lookup; on failure this code leaves them without handlers.
								if (accountEmail != null) {
									text.setText(accountEmail);
									AddDropActivity.this.actionButton.setOnClickListener(new android.view.View.OnClickListener() {
										@Override
										public void onClick(final View v) {
											String scheme = selectedScheme(), path;
											if (scheme.equals("db3://")) {
												String pubAddr = AddDropActivity.this.pubAddrField.getText().toString();
												if (!pubAddr.startsWith("https://www.dropbox.com/")) {
													AddDropActivity.this.logView.setText(getString(StringIds.isempty2).replace("{0}", getString(StringIds.folderid)));
													return;
												}
												path = pubAddr;
											} else {
												path = "/";
											}
											final String saved = saveDrop(scheme, BrowserUtils.encodeLink(path), authToken);
											if (saved == null) return;
											final Intent data = new Intent();
											data.putExtra("url", saved);
											AddDropActivity.this.setResult(RESULT_OK, data);
											AddDropActivity.this.finish();
										}
									});
									// Cancel runs the same save as the action button but finishes
									// without setting a result.
									AddDropActivity.this.cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
										@Override
										public void onClick(final View v) {
											final String scheme = selectedScheme(), path;
											if (scheme.equals("db3://")) {
												String pubAddr = AddDropActivity.this.pubAddrField.getText().toString();
												if (!pubAddr.startsWith("https://www.dropbox.com/")) {
													AddDropActivity.this.logView.setText(getString(StringIds.isempty2).replace("{0}", getString(StringIds.folderid)));
													return;
												}
												path = pubAddr;
											} else {
												path = "/";
											}
											final String saved = saveDrop(scheme, BrowserUtils.encodeLink(path), authToken);
											if (saved == null) return;
											AddDropActivity.this.finish();
										}
									});
									// The first duplicate check uses the private scheme and the
									// root path, which match the initial radio choice.
									String same = ArchiveLoader.findStorageName(buildDropUrl("dbx://", "/", authToken));
									if (!editMode && same != null) {
										AddDropActivity.this.logView.setTextColor(AddDropActivity.this.getResources().getColor(ColorResources.warn_text));
										AddDropActivity.this.logView.setText(getString(StringIds.samestorage3).replace("{0}", same));
									} else {
										AddDropActivity.this.logView.setText("");
									}
								} else {
									AddDropActivity.this.logView.setTextColor(AddDropActivity.this.getResources().getColor(ColorResources.warn_text));
									AddDropActivity.this.logView.setText(StringIds.addnotdrop);
								}
							}
						});
					} catch (final Exception e) {
						AddDropActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AddDropActivity.this.logView.setTextColor(AddDropActivity.this.getResources().getColor(ColorResources.warn_text));
								AddDropActivity.this.logView.setText(StringIds.addnotdrop);
							}
						});
					} finally {
						// Cleared from the background thread whatever the outcome, so saveDrop
						// stops reporting that auth is pending.
						AddDropActivity.this.authPending = false;
					}
				}
			}, this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered on resume and unregistered on stop with ActivityTracker.
		ActivityTracker.onActivityOpened(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}
	
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		if (hasFocus) {
			this.refreshAds();
		} else {
			if (this.adManager != null) {
				this.adManager.stopRefresh();
				this.adManager = null;
			}
		}
	}
	
	/**
	 * Stops any previous controller before making a new one. Nothing happens when the layout gave
	 * no ad box or adMode is not 1.
	 */
	public void refreshAds() {
		if (this.adBox == null) return;
		if (this.adManager != null) this.adManager.stopRefresh();
		if (MainActivity.adMode == 1) (this.adManager = AdBannerController.createFixedBanner(this.adBox, this)).flushPending();
	}
	
	/**
	 * Public with a single View parameter, the signature an XML onClick attribute needs; it opens
	 * the guide page.
	 */
	public void goHelp(final View v) {
		BrowserUtils.openUrl(this, "https://blog.example/guide/222005860602");
	}
}
