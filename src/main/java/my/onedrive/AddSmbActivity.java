/*
 * Lets the user add a new stored SMB share entry or edit an existing one, made of a storage name,
 * a host/path, and a user and password or an anonymous flag. buildUrl checks the form fields and
 * joins them into a connect spec. testConnection sends that spec to checkConnection on an
 * AsyncTask, locking the form until onPostExecute unlocks it and shows the result. The save and
 * quick-save buttons store the spec through ArchiveLoader, and ask for confirmation first when an
 * edit changes the part before the first separator. onCreate fixes the editing mode from the
 * "name" extra. onCreate must wire every view before any handler can run, and the ad banner is
 * rebuilt on focus gain and stopped on focus loss.
 */
package my.onedrive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import app.storage.StorageUris;
import my.ixmetra.SmbStorageFile;
import my.download.AdBannerController;
import my.download.ArchiveLoader;
import my.download.AppUtils;
import my.dorvitra.BrowserUtils;
import my.download.AttrIds;
import my.download.AutoHideText;
import my.download.ActivityTracker;
import my.download.ColorResources;
import my.download.LayoutIds;
import my.download.MainActivity;
import my.download.MessageDialog;
import my.download.StringIds;
import my.download.ViewIds;

public class AddSmbActivity extends Activity
{
	private EditText nameField;
	private EditText hostField;
	private EditText userField;
	private EditText passField;
	private CheckBox anonymCheck;
	private CheckBox showPassCheck;
	private TextView logText;
	/**
	 * Storage name taken from the "name" intent extra. When it is null a new entry is being added;
	 * otherwise the name field is locked and the name-uniqueness check in buildUrl is skipped.
	 */
	private String originalName;
	/**
	 * Stored spec for originalName, set only when editing. Saves compare it with the new spec and
	 * return it as the "replaced" extra, which is null when adding.
	 */
	private String originalUrl;

	/**
	 * Wraps logText with a 2000 delay; every message in this activity goes through it except the
	 * "usb" rejection in buildUrl.
	 */
	AutoHideText autoHideLog;
	AdBannerController adBanner;
	ViewGroup adContainer;
	boolean editing;
	/**
	 * All three buttons are disabled while a connection test runs and re-enabled in onPostExecute.
	 */
	Button testButton;
	Button saveButton;
	Button quickSaveButton;

	/**
	 * Greys out and locks a field; enableField undoes it by restoring the theme text colour.
	 */
	void disableField(EditText field)
	{
		field.setCursorVisible(false);
		field.setEnabled(false);
		field.setTextColor(field.getContext()
			.getResources().getColor(ColorResources.mydarkgrey4));
	}

	void enableField(EditText field)
	{
		field.setCursorVisible(true);
		field.setEnabled(true);
		field.setTextColor(AppUtils
			.resolveThemeAttribute(field.getContext(), AttrIds.myBaseText2));
	}

	/**
	 * Uses myBaseText, whereas edit fields are restored with myBaseText2.
	 */
	void enableCheckBox(CheckBox field)
	{
		field.setEnabled(true);
		field.setTextColor(AppUtils
			.resolveThemeAttribute(field.getContext(), AttrIds.myBaseText));
	}

	/**
	 * Passes autoHide false, so the message stays until it is replaced.
	 */
	void showMessage(CharSequence text)
	{
		autoHideLog.show(text, false);
	}

	void showMessage(CharSequence text, boolean autoHide)
	{
		autoHideLog.show(text, autoHide);
	}

	/**
	 * Stops any running banner before building a new one, so at most one controller refreshes.
	 * Does nothing when onCreate found no container, which happens when adMode was not 1.
	 */
	public void refreshAdBanner()
	{
		if (adContainer == null)
			return;

		if (adBanner != null)
			adBanner.stopRefresh();

		if (MainActivity.adMode == 1)
		{
			adBanner = AdBannerController.createFixedBanner(adContainer, this);
			adBanner.flushPending();
		}
	}

	/**
	 * Runs on the background thread and returns a string resource id for onPostExecute. Connecting
	 * comes first and listing the root second; the first stage that fails picks the message, and
	 * on success the share info goes into rv[0].
	 */
	int checkConnection(String spec, String[] rv)
	{
		SmbStorageFile oSmbShare;
		oSmbShare = new SmbStorageFile(spec, true);
		try
		{
			// Closes anything left open on this object before connecting.
			oSmbShare.closeAll();

			if (oSmbShare.connectWithUi(logText, this, true) == false)
			{
				// Only the low 16 bits of getSize2() are compared, so FLAG_8 yields
				// cannotconnect_smb1, FLAG_16 yields cannotconnect_anonym2, and any other value
				// yields notconnect.
				if ((oSmbShare.getSize2() & 0xffff) == StorageUris.FLAG_8)
					return StringIds.cannotconnect_smb1;
				if ((oSmbShare.getSize2() & 0xffff) == StorageUris.FLAG_16)
					return StringIds.cannotconnect_anonym2;
				return StringIds.notconnect;
			}
		}
		catch (Exception ioe)
		{
			// String.valueOf turns a null message into "null", which matches none of the phrases
			// and falls through to notconnect.
			String msg = String.valueOf(ioe.getMessage());
			if (msg.indexOf("Failed to connect") >= 0)
				return StringIds.cannotconnect3;
			else if (msg.indexOf("unknown user name or bad password") >= 0)
				return StringIds.invaliduser;
			else if (msg.indexOf("The network name cannot be found") >= 0)
				return StringIds.sharednotfound;
			else
				return StringIds.notconnect;
		}

		try
		{
			List files = oSmbShare.listRoot();

			// A non-empty root listing counts as a readable share and returns connect_read.
			if (files != null && files.size() != 0)
			{
				rv[0] = oSmbShare.getInfo();
				return StringIds.connect_read;
			}

			// The listing was null or empty. A spec starting or ending with a space gives
			// cannotconnect5; otherwise the connection worked but showed no files.
			if (spec.charAt(0) == ' ' || spec.charAt(spec.length() - 1) == ' ')
				return StringIds.cannotconnect5;
			else
				return StringIds.connect_nofile;
		}
		catch (Exception nfe1)
		{
			// The listing threw. The space test is the same as above, but the fallback here is
			// cannotconnect_anonym2.
			if (spec.charAt(0) == ' ' || spec.charAt(spec.length() - 1) == ' ')
				return StringIds.cannotconnect5;
			else
				return StringIds.cannotconnect_anonym2;
		}
		finally
		{
			// Closes the share on every path out of the listing stage. Returns from the connection
			// stage happen earlier and do not pass through this block.
			oSmbShare.closeAll();
		}
	}

	private void testConnection()
	{
		// Calls buildUrl(false), which skips the name rules and the duplicate check, so an entry
		// that is already saved can still be tested.
		String connectSpec = buildUrl(false);
		if (connectSpec == null)
			return;

		logText.requestFocus();
		logText.setTextColor(getResources().getColor
			((MainActivity.themeFlags & 0xff00) == 0x0100 ? ColorResources.mycharcol : ColorResources.mylightgrey2));
		showMessage(getString(StringIds.connecting));

		// Locks the buttons and fields so no second test or save can start mid-connection. The
		// name field is left alone when editing because onCreate already locked it.
		saveButton.setEnabled(false);
		testButton.setEnabled(false);
		quickSaveButton.setEnabled(false);
		if (originalName == null)
			disableField(nameField);
		disableField(hostField);
		disableField(userField);
		disableField(passField);
		BrowserUtils.setTextColorByTheme(anonymCheck);
		BrowserUtils.setTextColorByTheme(showPassCheck);
		new AsyncTask<String, Integer, Integer>()
		{
			// A one-element array lets doInBackground hand the share info over to onPostExecute.
			String[] rv = new String[1];
			@Override protected Integer doInBackground(String... params)
			{
				return checkConnection(params[0], rv);
			}

			@Override protected void onProgressUpdate(Integer... progress){}

			// Runs on the UI thread. The catch swallows any exception thrown while restoring the
			// form or showing the result.
			@Override protected void onPostExecute(Integer result)
			{
				// avoid from app stop.
				try
				{
					testButton.setEnabled(true);
					saveButton.setEnabled(true);
					quickSaveButton.setEnabled(true);
					if (originalName == null)
						enableField(nameField);
					enableField(hostField);
					// User and password are unlocked only when anonymous is unchecked, which
					// matches the anonymCheck listener.
					if (anonymCheck.isChecked() == false)
					{
						enableField(userField);
						enableField(passField);
					}
					enableCheckBox(anonymCheck);
					enableCheckBox(showPassCheck);

					String msg = getString(result.intValue());
					// The Integer result is unboxed and compared with the connect_read id; any
					// other id is shown in the warning colour.
					if (result == StringIds.connect_read)
					{
						int col = (MainActivity.themeFlags & 0xff00) == 0x0100 ? getResources().getColor(ColorResources.mycharcol)
							: getResources().getColor(ColorResources.mylightgrey2);

						logText.setTextColor(col);

						if (msg != null)
						{
							// The status line and the share info are shown together, with the
							// first line styled in the log colour.
							if (rv[0] != null)
								showMessage(AppUtils.styleFirstLine(msg + "\n" + rv[0], col), true);
							else
								showMessage(msg, true);
						}
					}
					else
					{
						logText.setTextColor(getResources().getColor(ColorResources.warn_text));
						if (msg != null)
							showMessage(msg, true);
					}

					if (msg == null)
						showMessage("");
				}
				catch (Exception ignore)
				{}
			}
		}.execute(connectSpec);
	}

	/**
	 * check is true only when saving a new entry and adds the name rules and the duplicate-spec
	 * rule. Rules are checked in order, and the first one that fails shows its warning and makes
	 * the method return null.
	 */
	private String buildUrl(boolean check)
	{
		String name = nameField.getText().toString();
		if (check)
		{
			// The name must be non-blank and at most 8 characters long.
			if (AppUtils.trimmedLength(name) == 0 || name.length() > 8)
			{
				logText.setTextColor(getResources().getColor(ColorResources.warn_text));
				showMessage(getString(StringIds.isempty2).replace("{0}", getString(StringIds.storage_name)));
				return null;
			}

			if (originalName == null && ArchiveLoader.getStorageUrl(name) != null)
			{
				logText.setTextColor(getResources().getColor(ColorResources.warn_text));
				showMessage(getString(StringIds.samestorage));
				return null;
			}

			// "usb" is rejected in any letter case, and this message is set directly on logText,
			// so it does not auto-hide.
			if (name.equalsIgnoreCase("usb"))
			{
				logText.setTextColor(getResources().getColor(ColorResources.warn_text));
				logText.setText(getString(StringIds.samestorage4).replace("{0}", name));
				return null;
			}
		}

		String hostAndPath = hostField.getText().toString();
		if (AppUtils.trimmedLength(hostAndPath) == 0)
		{
			logText.setTextColor(getResources().getColor(ColorResources.warn_text));
			showMessage(getString(StringIds.isempty2).replace("{0}", getString(StringIds.ftp_server)));
			return null;
		}

		// The first '/' splits host from path. "/share" gives pos 0 and is rejected as a missing
		// server.
		int pos = hostAndPath.indexOf('/');
		if (pos == 0)
		{
			logText.setTextColor(getResources().getColor(ColorResources.warn_text));
			showMessage(getString(StringIds.isempty2).replace("{0}", getString(StringIds.ftp_server)));
			return null;
		}

		// "server" has no slash (pos -1) and "server/" ends with one (pos 6 = length-1), so both
		// are rejected for a missing path. "server/share" passes.
		if (pos < 0 || pos == hostAndPath.length() - 1)
		{
			logText.setTextColor(getResources().getColor(ColorResources.warn_text));
			showMessage(getString(StringIds.isempty3));
			return null;
		}

		String connectSpec;

		if (anonymCheck.isChecked() == false)
		{
			String user = userField.getText().toString();
			if (AppUtils.trimmedLength(user) == 0)
			{
				logText.setTextColor(getResources().getColor(ColorResources.warn_text));
				showMessage(getString(StringIds.isempty2).replace("{0}", getString(StringIds.storage_user)));
				return null;
			}
			String passwd = passField.getText().toString();
			if (AppUtils.trimmedLength(passwd) == 0)
			{
				logText.setTextColor(getResources().getColor(ColorResources.warn_text));
				showMessage(getString(StringIds.isempty2).replace("{0}", getString(StringIds.storage_pass)));
				return null;
			}

			connectSpec = "smb://" + hostAndPath
				+ StorageUris.RECORD_SEPARATOR + user
				+ StorageUris.RECORD_SEPARATOR + passwd;
		}
		else
			connectSpec = "smb://" + hostAndPath
				+ StorageUris.RECORD_SEPARATOR + "-"
				+ StorageUris.RECORD_SEPARATOR + "-";

		try
		{
			// The parse result is discarded; any exception from the parse counts as an invalid
			// server.
			ConnectionSpec.parse(connectSpec);
		}
		catch (Exception ex)
		{
			logText.setTextColor(getResources().getColor(ColorResources.warn_text));
			showMessage(getString(StringIds.isempty2).replace("{0}", getString(StringIds.ftp_server)));
			return null;
		}

		// The lookup runs on every call but rejects only when check is true, so edits and tests
		// may match an existing entry.
		String dupName = ArchiveLoader.findStorageName(connectSpec);
		if (check && dupName != null)
		{
			logText.setTextColor(getResources().getColor(ColorResources.warn_text));
			showMessage(getString(StringIds.samestorage2).replace("{0}", dupName));
			return null;
		}
		return connectSpec;
	}

	public void goHelp(View v)
	{
		BrowserUtils.openUrl(this, "https://help.example/smb/221434185846");
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// A non-null bundle means the activity is being recreated, so shared state and settings
		// are reloaded before the theme is applied.
		if (savedInstanceState != null)
		{
			MainActivity.initActivity(this);
			MainActivity.loadSettings(getSharedPreferences("guelga-pref", MODE_PRIVATE));
		}
		AppUtils.applyTheme(this, false);

		if (MainActivity.fullscreenMode > 0)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent i = getIntent();
		originalName = i.getStringExtra("name");

		TextWatcher onTypeName = new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				logText.setText("");
			}
			public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {}
			public void onTextChanged(CharSequence s, int i, int i2, int i3) {}
		};

		// Screens with a rounded diagonal above 9 use the background-wrapped layout and the adbox2
		// container.
		float size = AppUtils.getScreenDiagonalRounded(getWindowManager().getDefaultDisplay());
		if (size > 9)
		{
			setContentView(BrowserUtils.inflateWithBackground(LayoutIds.smb_settings, this));
			if (MainActivity.adMode == 1)
				adContainer = findViewById(ViewIds.adbox2);
		}
		else
		{
			setContentView(LayoutIds.smb_settings);
			if (MainActivity.adMode == 1)
				adContainer = findViewById(ViewIds.adbox);
		}

		nameField = findViewById(ViewIds.name);
		hostField = findViewById(ViewIds.host);
		userField = findViewById(ViewIds.username);
		anonymCheck = findViewById(ViewIds.anonym);
		passField = findViewById(ViewIds.passwd);
		logText = findViewById(ViewIds.log);
		logText.setMovementMethod(new ScrollingMovementMethod());
		autoHideLog = new AutoHideText(logText, 2000);
		showPassCheck = findViewById(ViewIds.showpw);

		// Changing the input type resets the cursor, so the selection is moved back to the end of
		// the text.
		showPassCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				int selEnd = passField.getText().length();
				passField.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
					: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passField.setSelection(selEnd);
			}
		});

		editing = originalName != null;

		if (editing)
		{
			((TextView) findViewById(ViewIds.title)).setText(StringIds.editsmb);
			nameField.setText(originalName);
			originalUrl = ArchiveLoader.getStorageUrl(originalName);
			// The stored spec is parsed to fill the host, user and password fields.
			ConnectionSpec cs = ConnectionSpec.parse(originalUrl);

			hostField.setText(cs.hostAndPath);
			if (cs.anonymous == true)
			{
				anonymCheck.setChecked(true);
				// These fields are locked here without the grey colour that disableField would
				// set.
				userField.setEnabled(false);
				passField.setEnabled(false);
			}
			else
			{
				userField.setText(cs.user);
				passField.setText(cs.password);
			}

			// The name stays locked while editing; the colour set next overrides the one from
			// disableField.
			disableField(nameField);
			nameField.setTextColor(getResources().getColor
				((MainActivity.themeFlags & 0xff00) == 0x0100 ? ColorResources.mylightgrey2 : ColorResources.mylightgrey3));

			hostField.requestFocus();
		}
		else
		{
			// The clear-log watcher is attached to the name field only for new entries, since the
			// name cannot be typed when editing.
			nameField.addTextChangedListener(onTypeName);
			nameField.requestFocus();
		}

		hostField.addTextChangedListener(onTypeName);
		userField.addTextChangedListener(onTypeName);

		// Checking anonymous locks and greys the credential fields, and unchecking unlocks them.
		// buildUrl then ignores their text.
		anonymCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton chk, boolean checked)
			{
				if (checked)
				{
					userField.setCursorVisible(false);
					userField.setEnabled(false);
					userField.setTextColor(getResources().getColor
						(ColorResources.mydarkgrey4));
					passField.setCursorVisible(false);
					passField.setEnabled(false);
					passField.setTextColor(getResources().getColor
						(ColorResources.mydarkgrey4));
				}
				else
				{
					userField.setCursorVisible(true);
					userField.setEnabled(true);
					userField.setTextColor(AppUtils
						.resolveThemeAttribute(userField.getContext(), AttrIds.myBaseText2));
					passField.setCursorVisible(true);
					passField.setEnabled(true);
					passField.setTextColor(AppUtils
						.resolveThemeAttribute(passField.getContext(), AttrIds.myBaseText2));
				}
			}
		});

		passField.addTextChangedListener(onTypeName);

		if (adContainer != null)
			adContainer.setVisibility(View.VISIBLE);

		saveButton = findViewById(ViewIds.bg3);
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View p1)
			{
				// Runs the full checks only for new entries; when editing, only the host and
				// credential checks apply.
				String url = buildUrl(!editing);
				if (url != null)
				{
					if (editing)
					{
						String[] prev = originalUrl.split(StorageUris.RECORD_SEPARATOR);
						String[] next = url.split(StorageUris.RECORD_SEPARATOR);

						if (!prev[0].equals(next[0]))
						{
							MessageDialog dlg = new MessageDialog(AddSmbActivity.this,
																  getString(StringIds.warning), getString(StringIds.urlchanged).replace("{0}", originalName))
						{
							@Override public void onPositive()
							{
								// Confirmed URL change: the entry is replaced and renameOrDelete
								// is called with false. The direct path below passes true.
								ArchiveLoader.replaceStorage(originalName, url);
								BrowserUtils
									.renameOrDelete(AddSmbActivity.this, originalUrl, url, false);
								MainActivity.notifyStorageChanged(AddSmbActivity.this);
								// The caller gets the new spec and the previous one, or null when
								// adding.
								Intent output = new Intent();
								output.putExtra("url", url);
								output.putExtra("replaced", originalUrl);
								AddSmbActivity.this.setResult(RESULT_OK, output);
								AddSmbActivity.this.finish();
							}
						};
							dlg.showDialog();
							return;
						}
						else
						{
							ArchiveLoader.replaceStorage(originalName, url);
							BrowserUtils
								.renameOrDelete(AddSmbActivity.this, originalUrl, url, true);
						}
					}
					else
						ArchiveLoader.addStorage(nameField.getText().toString(), url);

					MainActivity.notifyStorageChanged(AddSmbActivity.this);
					Intent output = new Intent();
					output.putExtra("url", url);
					output.putExtra("replaced", originalUrl);
					setResult(RESULT_OK, output);
					finish();
				}
			}
		});

		testButton = findViewById(ViewIds.bg4);
		testButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				testConnection();
			}
		});

		BrowserUtils.adjustTextScale16(testButton);

		quickSaveButton = findViewById(ViewIds.bg5);
		quickSaveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Applies the same checks and storage updates as the save button, but sets no
				// result extras and does not call renameOrDelete.
				String url = buildUrl(!editing);
				if (url != null)
				{
					if (editing)
					{
						String[] prev = originalUrl.split(StorageUris.RECORD_SEPARATOR);
						String[] next = url.split(StorageUris.RECORD_SEPARATOR);

						if (!prev[0].equals(next[0]))
						{
							MessageDialog dlg = new MessageDialog(AddSmbActivity.this,
																  getString(StringIds.warning), getString(StringIds.urlchanged).replace("{0}", originalName))
						{
							@Override public void onPositive()
							{
								ArchiveLoader.replaceStorage(originalName, url);
								MainActivity.notifyStorageChanged(AddSmbActivity.this);

								AddSmbActivity.this.finish();
							}
						};
							dlg.showDialog();
							return;
						}
						else
							ArchiveLoader.replaceStorage(originalName, url);
					}
					else
						ArchiveLoader.addStorage(nameField.getText().toString(), url);

					MainActivity.notifyStorageChanged(AddSmbActivity.this);
					finish();
				}
			}
		});

		BrowserUtils.adjustTextScale16(saveButton);
		BrowserUtils.adjustTextScale6(quickSaveButton);

		saveButton.setBackgroundResource(AppUtils.getMainButtonRes());
		testButton.setBackgroundResource(AppUtils.getMainButtonAltRes());
		AppUtils.setTextColorAlt(saveButton);
		AppUtils.setTextColorByTheme(testButton);
		AppUtils.applyTextTheme(quickSaveButton);
	}

	@Override public void onResume()
	{
		super.onResume();
		// Registers this activity on resume and unregisters it in onStop.
		ActivityTracker.onActivityOpened(this);
	}

	@Override public void onStop()
	{
		super.onStop();
		ActivityTracker.onActivityFinished(this);
	}

	@Override public void onWindowFocusChanged(boolean focused)
	{
		if (focused)
		{
			// 높이 <= 400 이면 배너를 숨긴다
			int heightDp = AppUtils.getScreenHeightDp(getWindowManager().getDefaultDisplay());
			if (heightDp > 400)
				refreshAdBanner();
			else if (adContainer != null)
				adContainer.setVisibility(View.GONE);
		}
		else
		{
			// Losing focus stops and drops the banner so none keeps refreshing. Regaining focus
			// builds a new one through refreshAdBanner.
			if (adBanner != null)
			{
				adBanner.stopRefresh();
				adBanner = null;
			}
		}
	}
}
