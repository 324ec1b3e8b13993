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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.storage.StorageUris;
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

public class AddSftpActivity extends Activity {
	/**
	 * Set up in onCreate; any edit to these fields clears the status line through the shared
	 * TextWatcher.
	 */
	private EditText nameField, hostField, userField, passwordField;
	private CheckBox showPasswordCheck;
	private TextView logView;
	/**
	 * Set only in edit mode. originalUrl keeps the stored record so a save can compare its first
	 * field with the new record.
	 */
	private String originalName, originalUrl;
	boolean editMode;
	AdBannerController adBannerController;
	ViewGroup adBannerContainer;
	Button saveBtn, testBtn, saveFolderBtn;
	AutoHideText autoHideText;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// On recreation, shared MainActivity state and settings are restored first, because
		// applyTheme and the fullscreenMode and adMode checks below read them.
		if (savedInstanceState != null) {
			MainActivity.initActivity(this);
			MainActivity.loadSettings( getSharedPreferences("guelga-pref", MODE_PRIVATE));
		}
		AppUtils.applyTheme(this, false);
		if (MainActivity.fullscreenMode > 0)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent intent = getIntent();
		originalName = intent.getStringExtra("name");
		// One watcher serves every field; afterTextChanged blanks the status so an old error or
		// test result disappears as soon as the user edits anything.
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				showStatus("");
			}
		};
		float inches = AppUtils.getScreenDiagonalRounded(getWindowManager().getDefaultDisplay());
		// Screens rounding to more than 9 inches get the layout wrapped with a background and use
		// a different ad container id; adBannerContainer stays null unless adMode is 1.
		if (inches > 9) {
			setContentView(BrowserUtils.inflateWithBackground(LayoutIds.sftp_settings, this));
			if (MainActivity.adMode == 1) adBannerContainer = (ViewGroup)findViewById(ViewIds.adbox2);
		}
		else {
			setContentView(LayoutIds.sftp_settings);
			if (MainActivity.adMode == 1) adBannerContainer = (ViewGroup)findViewById(ViewIds.adbox);
		}
		nameField = (EditText) findViewById(ViewIds.name);
		hostField = (EditText) findViewById(ViewIds.host);		
		userField = (EditText) findViewById(ViewIds.username);
		passwordField = (EditText) findViewById(ViewIds.passwd);
		logView = (TextView) findViewById(ViewIds.log);
		logView.setMovementMethod(new ScrollingMovementMethod());
		autoHideText = new AutoHideText(logView, 2000);
		showPasswordCheck = (CheckBox)findViewById(ViewIds.showpw);
		showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changing the input type resets the cursor, so setSelection moves it back to the
				// end of the password.
				passwordField.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordField.setSelection(passwordField.getText().length());
			}
		});
		editMode = (originalName != null); 
		View focusView;
		// The stored record is parsed back into the form. The name is shown but locked, and it is
		// not watched because it can't change.
		if (editMode) { //editmode
			((TextView) findViewById(ViewIds.title)).setText(StringIds.editsftp);
			nameField.setText(originalName);
			originalUrl = ArchiveLoader.getStorageUrl(originalName);
			ConnectionSpec spec = ConnectionSpec.parse(originalUrl);
			hostField.setText(spec.hostAndPath);
			userField.setText(spec.user);
			passwordField.setText(spec.password);
			lockField(nameField);
			focusView = hostField;
		}
		else {
			nameField.addTextChangedListener(watcher);
			focusView = nameField;
		}
		focusView.requestFocus();
		hostField.addTextChangedListener(watcher);
		userField.addTextChangedListener(watcher);		
		passwordField.addTextChangedListener(watcher);
		if (adBannerContainer != null)
			adBannerContainer.setVisibility(View.VISIBLE);
		saveBtn = (Button)findViewById(ViewIds.bg3);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// buildUrl runs its name and duplicate checks only for a new entry, since in edit
				// mode the name already exists and the record may match itself.
				final String ret = buildUrl(!editMode);
				if (ret == null) return;
				if (editMode) {
					final String oldTargetId = originalUrl.split(StorageUris.RECORD_SEPARATOR)[0];
					String[] parsedUrl = ret.split(StorageUris.RECORD_SEPARATOR);
					if (!oldTargetId.equals(parsedUrl[0])) {
						final AddSftpActivity me = AddSftpActivity.this;
						new MessageDialog(me, getString(StringIds.warning), getString(StringIds.urlchanged) .replace("{0}", originalName)) {
							@Override
							public void onPositive() {
								ArchiveLoader.replaceStorage(originalName, ret);
								BrowserUtils.renameOrDelete(AddSftpActivity.this, originalUrl, ret, false);
								MainActivity.notifyStorageChanged(AddSftpActivity.this);
								Intent data = new Intent();
								data.putExtra("url", ret);
								data.putExtra("replaced", originalUrl);
								AddSftpActivity.this.setResult(Activity.RESULT_OK, data);
								AddSftpActivity.this.finish();
							}
						}.showDialog();
						return;
					}
					ArchiveLoader.replaceStorage(originalName, ret);
					BrowserUtils.renameOrDelete(AddSftpActivity.this, originalUrl, ret, true);
				}
				else {
					ArchiveLoader.addStorage(nameField.getText().toString(), ret);
				}
				MainActivity.notifyStorageChanged(AddSftpActivity.this); 
				Intent data = new Intent();
				data.putExtra("url", ret); 
				// replaced is null for a new entry, since originalUrl is only set in edit mode.
				data.putExtra("replaced", originalUrl);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
		testBtn = (Button)findViewById(ViewIds.bg4);
		testBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				testConnection();
			}
		});
		BrowserUtils.adjustTextScale16(testBtn);
		saveFolderBtn = (Button)findViewById(ViewIds.bg5);
		saveFolderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same validation and confirmation as the save button, but no renameOrDelete call
				// and no result intent; it only updates the storage list and finishes.
				final String ret = buildUrl(!editMode);
				if (ret == null) return;
				if (editMode) {
					if (originalUrl != null) {
						final String oldTargetId = originalUrl.split(StorageUris.RECORD_SEPARATOR)[0];
						String[] parsedUrl = ret.split(StorageUris.RECORD_SEPARATOR);
						if (!oldTargetId.equals(parsedUrl[0])) {
							final AddSftpActivity me = AddSftpActivity.this;
							new MessageDialog(me, getString(StringIds.warning), getString(StringIds.urlchanged) .replace("{0}", originalName)) {
								@Override
								public void onPositive() {
									ArchiveLoader.replaceStorage(originalName, ret);
									MainActivity.notifyStorageChanged(AddSftpActivity.this);
									AddSftpActivity.this.finish();
								}
							}.showDialog();
							return;
						}
						ArchiveLoader.replaceStorage(originalName, ret);
					}
				}
				else {
					ArchiveLoader.addStorage(nameField.getText().toString(), ret);
				}
				MainActivity.notifyStorageChanged(AddSftpActivity.this); 
				AddSftpActivity.this.finish();
			}
		});
		BrowserUtils.adjustTextScale16(saveBtn);
		BrowserUtils.adjustTextScale6(saveFolderBtn);
		saveBtn.setBackgroundResource(AppUtils.getMainButtonRes());
		testBtn.setBackgroundResource(AppUtils.getMainButtonAltRes());
		AppUtils.setTextColorAlt(saveBtn);
		AppUtils.setTextColorByTheme(testBtn);
		AppUtils.applyTextTheme(saveFolderBtn);
	}
	
	/**
	 * Validates without the name checks, freezes the form while the background check runs, then
	 * restores it in onPostExecute. In edit mode the name field is left locked on both sides.
	 */
	private void testConnection() {
		String url = buildUrl(false);
		if (url == null) return;
		logView.requestFocus();
		if ((MainActivity.themeFlags & 0xff00) == 0x100)
			logView.setTextColor(getResources().getColor(ColorResources.mycharcol));
		else 
			logView.setTextColor(getResources().getColor(ColorResources.mylightgrey2));
		showStatus(getString(StringIds.connecting));
		saveBtn.setEnabled(false); testBtn.setEnabled(false); saveFolderBtn.setEnabled(false);
		if (originalName == null) lockField(nameField);
		lockField(hostField); lockField(userField); 
		lockField(passwordField); 
		BrowserUtils.setTextColorByTheme(showPasswordCheck);
		// serverInfo is a one-slot array so the background thread can hand the server description
		// to onPostExecute.
		AsyncTask<String, Integer, Integer> connChecker = new AsyncTask<String, Integer, Integer>( ) {
			String[] serverInfo = new String[1];
			@Override
			protected Integer doInBackground(String... data) {
				return checkConnection(data[0], serverInfo);
			}
			@Override
			protected void onProgressUpdate(Integer... obj) {
				// nothing
			}
			@Override
			protected void onPostExecute(Integer result) {
				try {
					testBtn.setEnabled(true); saveBtn.setEnabled(true); saveFolderBtn.setEnabled(true);
					if (originalName == null) unlockField(nameField);
					unlockField(hostField); unlockField(userField); 
					unlockField(passwordField); 
					enableCheckBox(showPasswordCheck);
					// result is a string resource id from checkConnection, so getString turns it
					// straight into the message text.
					String code = getString(result);
					// Success uses the normal theme colour and appends the server info on a new
					// line, with the first line styled. Every other result uses the warning
					// colour.
					if (result == StringIds.connect_read) {
						int col;
						if ((MainActivity.themeFlags & 0xff00) == 0x100)
							col = getResources().getColor(ColorResources.mycharcol);
						else 
							col = getResources().getColor(ColorResources.mylightgrey2);
						logView.setTextColor(col);
						if (code != null) {
							if (serverInfo[0] != null) { 
								code += '\n' + serverInfo[0];
								showMessage(AppUtils.styleFirstLine(code, col), true);
								return;
							}
							showMessage(code, true);
							return;
						}
					}
					else {
						logView.setTextColor(getResources().getColor(ColorResources.warn_text));
						if (code != null) {
							showMessage(code, true);
							return;
						}
					}
					showStatus("");
				}
				catch (Exception ex) {
					
				}
			}
		};
		connChecker.execute(url);
	}
	
	/**
	 * forAdd is true only when saving a new entry. It adds the name checks and the duplicate-URL
	 * check; editing and testing skip them.
	 */
	private String buildUrl(boolean forAdd) {
		String name = nameField.getText().toString();
		if (forAdd) {
			// Names that are blank or longer than 8 characters are rejected with the "is empty"
			// message.
			if (AppUtils.trimmedLength(name) == 0 || name.length() > 8) {
				logView.setTextColor(getResources().getColor(ColorResources.warn_text));
				showStatus(getString(StringIds.isempty2).replace("{0}", getString(StringIds.storage_name)));
				return null;
			}
			if (originalName == null && ArchiveLoader.getStorageUrl(name) != null) {
				logView.setTextColor(getResources().getColor(ColorResources.warn_text));
				showStatus(getString(StringIds.samestorage));
				return null;
			}
			if (name.equalsIgnoreCase("usb") ) {
				logView.setTextColor(getResources().getColor(ColorResources.warn_text));
				logView.setText(getString(StringIds.samestorage4).replace("{0}", name));
				return null;
			}
		}
		String server = hostField.getText().toString();
		if (AppUtils.trimmedLength(server) == 0) {
			logView.setTextColor(getResources().getColor(ColorResources.warn_text));
			showStatus(getString(StringIds.isempty2).replace("{0}", getString(StringIds.ftp_server)));
			return null;
		}
		// The whole host text must match, and its last character must come from the narrower
		// second class. So "srv." fails because '.' may not end it.
		Pattern rx = Pattern.compile("^[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|:]");
		Matcher matcher = rx.matcher(server);
		if (!matcher.matches()) {
			logView.setTextColor(getResources().getColor(ColorResources.warn_text));
			showStatus(getString(StringIds.isempty2).replace("{0}", getString(StringIds.ftp_server)));
			return null;
		}
		String host;
		String path;
		int i = server.indexOf('/');
		// i > 0 means a slash after at least one character; a leading slash falls to the else
		// branch, so "/x" gives host "/x/" and path "/".
		if (i > 0) { 
			host = server;
			path = server.substring(i);
		}
		else {
			host = server + "/";
			path = "/";
		}
		String user = userField.getText().toString();
		if (AppUtils.trimmedLength(user) == 0) {
			logView.setTextColor(getResources().getColor(ColorResources.warn_text));
			showStatus(getString(StringIds.isempty2).replace("{0}", getString(StringIds.storage_user)));
			return null;
		}
		String passwd = passwordField.getText().toString();
		if (AppUtils.trimmedLength(passwd) == 0) {
			logView.setTextColor(getResources().getColor(ColorResources.warn_text));
			showStatus(getString(StringIds.isempty2).replace("{0}", getString(StringIds.storage_pass)));
			return null;
		}
		String sep = StorageUris.RECORD_SEPARATOR;
		String ret = "ssh://" + host + sep + user + sep + passwd + sep + '-' + sep + '-' + sep + path;
		// Parsing the finished record is a final format check; any exception is reported as a bad
		// server entry.
		try {
			ConnectionSpec.parse(ret);
		}
		catch (Exception ignore) {
			logView.setTextColor(getResources().getColor(ColorResources.warn_text));
			showStatus(getString(StringIds.isempty2).replace("{0}", getString(StringIds.ftp_server)));
			return null;
		}
		// Looks up whether another entry already stores this exact record; only a new entry is
		// blocked by a match.
		String found = ArchiveLoader.findStorageName(ret);
		if (forAdd && found != null) {
			logView.setTextColor(getResources().getColor(ColorResources.warn_text));
			showStatus(getString(StringIds.samestorage2).replace("{0}", found));
			return null;
		}
		return ret;
	}
//UI-----------------------------------------------------------------------------------
	void lockField(EditText field) {
		field.setCursorVisible(false); field.setEnabled(false);
		field.setTextColor(field.getContext().getResources().getColor(ColorResources.mydarkgrey4));
	}
	void enableCheckBox(CheckBox field) {
		field.setEnabled(true);
		field.setTextColor(AppUtils.resolveThemeAttribute(field.getContext(), AttrIds.myBaseText));
	}
	void unlockField(EditText field) {
		field.setCursorVisible(true); field.setEnabled(true);
		field.setTextColor(AppUtils.resolveThemeAttribute(field.getContext(), AttrIds.myBaseText2));
	}
	/**
	 * Status text stays until replaced, while showMessage can let it hide itself after the 2000 ms
	 * set in onCreate.
	 */
	void showStatus(CharSequence text) {
		autoHideText.show(text, false);
	}
	void showMessage(CharSequence text, boolean autoHide) {
		autoHideText.show(text, autoHide);
	}
	/**
	 * Stops any running banner before creating a fixed one. Only adMode 1 produces a banner, and
	 * nothing happens without a container.
	 */
	public void refreshAd() {
		if (adBannerContainer == null) return;
		if (adBannerController != null) adBannerController.stopRefresh();
		switch (MainActivity.adMode) {
		case 1: 
			adBannerController = AdBannerController.createFixedBanner(adBannerContainer, this); 
			adBannerController.flushPending();
			break;
		}
	}
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		// The banner refreshes while the window has focus and is stopped and dropped when focus is
		// lost, so a new controller is built on return.
		if (hasFocus)
			refreshAd();
		else {
	    	if (adBannerController != null) {
	    		adBannerController.stopRefresh();
	        	adBannerController = null;
	    	}
		}
	}
	/**
	 * Runs on the AsyncTask worker and returns a string resource id. Connection failures are
	 * mapped from the low 16 bits of getSize2 to connect or anonymous-login messages, with
	 * notconnect otherwise. An empty or null root listing, or an exception while listing, yields a
	 * different message, which is cannotconnect5 when the record starts or ends with a space. The
	 * finally block closes the connection on every path after connecting.
	 */
	int checkConnection(String spec, String[] outHostInfo) {
		RemoteFile remoteFile = new RemoteFile(spec, true);
		try {
			remoteFile.close();
			if (!remoteFile.connectWithStatus(logView, this)) {
	            if ((remoteFile.getSize2() & 0xffff) == StorageUris.ERR_CONNECT)
	            	return StringIds.cannotconnect3;
	            if ((remoteFile.getSize2() & 0xffff) == StorageUris.ERR_ANONYMOUS) 
	            	return StringIds.cannotconnect_anonym2;
				return StringIds.notconnect;
			}
		}
		catch (Exception ignore) {
			return StringIds.notconnect;
		}
		try {
			List<String> temp = remoteFile.listRoot();
			if (temp == null || temp.size() == 0) {
				char ch = spec.charAt(0);
				if (ch == ' ' || spec.charAt(spec.length() - 1) == ' ')
					return StringIds.cannotconnect5;
            	return StringIds.connect_nofile;
        	}
			// Server info is stored only after a non-empty root listing succeeds.
			outHostInfo[0] = remoteFile.getServerInfo();
			return StringIds.connect_read;
		}
		catch (Exception ignore) { 
			char ch = spec.charAt(0);
			if (ch == ' ' || spec.charAt(spec.length() - 1) == ' ')
				return StringIds.cannotconnect5;
			return StringIds.cannotconnect_anonym3;
		}
		finally {
			remoteFile.close();
		}
	}

	public void goHelp(View v) {
		String url = "https://help.example/sftp";
		BrowserUtils.openUrl(this, url);
	}

	@Override
	public void onResume() {
		super.onResume();
        // Registers the activity with the tracker on each resume; onStop reports it finished.
        ActivityTracker.onActivityOpened(this);
	}
	
	@Override
    public void onStop() {
        super.onStop();
        ActivityTracker.onActivityFinished(this);
    }

}
