/*
 * Lets the user add a new FTP storage entry or edit an existing one, check the form, test the
 * connection in the background, and save the entry. onCreate picks add or edit mode from the
 * "name" intent extra, fills the fields from the stored URL when editing, and wires the listeners.
 * The save, apply and test buttons all go through buildUrl, which checks the form and packs host,
 * user, password, passive flag, charset and path into one separator-delimited string. Testing
 * locks the form and starts MyTask, which runs checkConnection off the UI thread and returns a
 * string resource id. onPostExecute shows that message and unlocks the form. The ad banner is
 * created when the window gains focus and stopped when it loses focus.
 */
package my.onedrive;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.storage.StorageUris;

import my.download.AdBannerController;
import my.download.AppUtils;
import my.dorvitra.BrowserUtils;
import my.download.ArchiveLoader;
import my.download.AttrIds;
import my.download.AutoHideText;
import my.download.ActivityTracker;
import my.download.ColorResources;
import my.download.LayoutIds;
import my.download.ListDialog;
import my.download.MainActivity;
import my.download.MessageDialog;
import my.download.StringIds;
import my.download.TextViewView;
import my.download.ViewIds;

import org.apache.commons.net.ftp.FTPFile;

public class AddFtpActivity extends Activity
{
	/**
	 * Banner container, set only when adMode is 1; while it is null, refreshAdBanner does nothing.
	 */
	ViewGroup adBox;
	AdBannerController adBanner;
	private TextView logText;
	/**
	 * Wraps logText with a 2000 ms setting; every status message goes through it via showLog.
	 */
	AutoHideText logView;
	/**
	 * True when the activity was started with a "name" extra, meaning an existing entry is being
	 * edited.
	 */
	boolean editMode;
	/**
	 * Stored URL of the entry being edited; null in add mode, and returned to the caller as the
	 * "replaced" extra.
	 */
	private String originalUrl;
	/**
	 * Name extra from the intent; null means add mode, and several places then keep the name field
	 * editable.
	 */
	private String originalName;
	private EditText nameField, hostField, userField, passField;
	private CheckBox passiveBox, anonymousBox, showPasswordBox;
	private TextView charsetView;
	Button saveButton, connectButton, applyButton;

	/**
	 * Stops any previous controller before creating a new fixed banner, so only one refreshes at a
	 * time; runs each time the window regains focus on a tall enough screen.
	 */
	public void refreshAdBanner ()
	{
		if (adBox==null)
			return;
		if (adBanner!=null)
			adBanner.stopRefresh();
		if (MainActivity.adMode==1)
		{
			adBanner = AdBannerController.createFixedBanner(adBox, this);
			adBanner.flushPending();
		}
	}

	/**
	 * Returns the encoded storage string, or shows a warning in the log and returns null. checkDup
	 * is true only when saving or applying in add mode; it adds the name rules and the
	 * duplicate-URL check, which a connection test skips.
	 */
	private String buildUrl (boolean checkDup)
	{
		String url;
		String name="";
		if (checkDup)
		{
			name = nameField.getText().toString();
			// The name must be non-blank and at most 8 characters: "backup01" passes, "backups01"
			// is rejected.
			if (AppUtils.trimmedLength(name)==0||name.length()>8)
			{
				logText.setTextColor(getResources().getColor(ColorResources.warn_text));
				showLog(getString(StringIds.isempty2).replace("{0}", getString(StringIds.storage_name)));
				return null;
			}
			// In add mode a name that already has a stored URL is refused.
			if (originalName==null)
			{
				url = ArchiveLoader.getStorageUrl(name);
				if (url!=null)
				{
					logText.setTextColor(getResources().getColor(ColorResources.warn_text));
					showLog(getString(StringIds.samestorage));
					return null;
				}
			}
			if (name.equalsIgnoreCase("usb"))
			{
				logText.setTextColor(getResources().getColor(ColorResources.warn_text));
				logText.setText(getString(StringIds.samestorage4).replace("{0}", name));
				return null;
			}
		}
		String s = hostField.getText().toString();
		if (AppUtils.trimmedLength(s)==0)
		{
			logText.setTextColor(getResources().getColor(ColorResources.warn_text));
			showLog(getString(StringIds.isempty2).replace("{0}", getString(StringIds.ftp_server)));
			return null;
		}
		// The whole host text must consist of these characters, and its last character must come
		// from the narrower second class. So "ftp.host.net/pub" matches, while "host." fails
		// because a trailing dot is not allowed.
		Pattern p = Pattern.compile("^[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
		Matcher m = p.matcher(s); 

		if (m.matches()==false)
		{
			logText.setTextColor(getResources().getColor(ColorResources.warn_text));
			showLog(getString(StringIds.isempty2).replace("{0}", getString(StringIds.ftp_server)));
			return null;
		}
		// The charset label has the form "<label> <charset> >", and element 1 of the space split
		// is taken as the charset name, so "Charset UTF-8 >" yields "UTF-8".
		String[] charsset = charsetView.getText().toString().split (" ");
		String type="/";
		// A slash after the first character starts the path: "host/pub" gives type "/pub". Without
		// one, "/" is appended to s and type stays "/".
		int pi = s.indexOf('/');
		if (pi>0)
		{
			type = s.substring(pi);
			s.substring(0, pi);
		}
		else
		{
			s += "/";
		}
		// A non-anonymous entry needs a non-blank user and password; the anonymous branch writes
		// "-" into both slots instead.
		if (anonymousBox.isChecked()==false)
		{
			String user = userField.getText().toString();
			if (AppUtils.trimmedLength(user)==0)
			{
				logText.setTextColor(getResources().getColor(ColorResources.warn_text));
				showLog(getString(StringIds.isempty2).replace("{0}", getString(StringIds.storage_user)));
				return null;
			}
			String password = passField.getText().toString();
			if (AppUtils.trimmedLength(password)==0)
			{
				logText.setTextColor(getResources().getColor(ColorResources.warn_text));
				showLog(getString(StringIds.isempty2).replace("{0}", getString(StringIds.storage_pass)));
				return null;
			}
			url = "ftp://" + s + StorageUris.RECORD_SEPARATOR + user + StorageUris.RECORD_SEPARATOR + password + StorageUris.RECORD_SEPARATOR + passiveBox.isChecked()+
			StorageUris.RECORD_SEPARATOR + charsset[1]+
			StorageUris.RECORD_SEPARATOR + type;
		}
		else
			url = "ftp://" + s + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + "-" + StorageUris.RECORD_SEPARATOR + passiveBox.isChecked()+
			StorageUris.RECORD_SEPARATOR + charsset[1]+
			StorageUris.RECORD_SEPARATOR + type;

		// Parsing the built string back is a round-trip check; any exception is reported as an
		// invalid server.
		try {ConnectionSpec.parse(url);}
		catch (Exception e)
		{
			logText.setTextColor(getResources().getColor(ColorResources.warn_text));
			showLog(getString(StringIds.isempty2).replace("{0}", getString(StringIds.ftp_server)));
			return null;
		}
		// Looks up an existing entry with exactly this URL. It is rejected only when checkDup is
		// set, so edits and tests may reuse the same URL.
		name = ArchiveLoader.findStorageName(url);
		if (checkDup&&name!=null)
		{
			logText.setTextColor(getResources().getColor(ColorResources.warn_text));
			showLog(getString(StringIds.samestorage2).replace("{0}", name));
			return null;
		}
		return url;
	}

	/**
	 * Finds the locale's charset in TextViewView.charsets. If nothing matches, the loop runs to
	 * the end, so charPosition equals the list size (5 of 5, say) and the first entry is used
	 * instead.
	 */
	void updateCharsetLabel ()
	{
		int charPosition = 0;
		String charsetSelection = AppUtils.getCharsetForLocale();
		for (String chars : (java.util.List<String>) TextViewView.charsets)
		{
			if (chars.equals(charsetSelection))
			{
				charsetView.setText(getString(StringIds.charset)+ " " + chars + " >");
				break;						
			}
			charPosition++;
		}
		if (charPosition==TextViewView.charsets.size())
		{
			charsetView.setText(getString(StringIds.charset)+ " " + TextViewView.charsets.get(0) + " >");
		}
		BrowserUtils.adjustTextScale16(charsetView);
	}

	/**
	 * disableField, disableView and the enable helpers below lock and grey out, or unlock and
	 * re-theme, the controls around a connection test.
	 */
	void disableField(EditText edit){
		edit.setCursorVisible(false);
		edit.setEnabled(false);
		edit.setTextColor (edit.getContext().getResources().getColor(ColorResources.mydarkgrey4));
	}
	void disableView(TextView edit){
		edit.setEnabled(false);
		edit.setTextColor (edit.getContext().getResources().getColor(ColorResources.mydarkgrey4));
	}
	void enableCheckBox(CheckBox edit)
	{
		edit.setEnabled(true);
		edit.setTextColor(AppUtils.resolveThemeAttribute(edit.getContext(), AttrIds.myBaseText));
	}
	void enableField(EditText edit){
		edit.setCursorVisible(true);
		edit.setEnabled(true);
		edit.setTextColor(AppUtils.resolveThemeAttribute(edit.getContext(), AttrIds.myBaseText2));
	}
	void enableView(TextView edit){
		edit.setEnabled(true);
		// The theme-flag test selects which color state list the re-enabled view gets.
		if ((MainActivity.themeFlags&0xff00)==256)
			edit.setTextColor (getResources().getColorStateList(ColorResources.textcolor_maincolor_r));
		else
			edit.setTextColor (getResources().getColorStateList(ColorResources.textcolor_maincolor));
	}
	/**
	 * The one-argument form replaces the current text; this form passes append through.
	 */
	void showLog (CharSequence text, boolean append)
	{
		logView.show(text, append);
	}
	void showLog (CharSequence text)
	{
		logView.show(text, false);
	}

	/**
	 * Clears the log on every edit so that stale warnings or test results disappear. It is
	 * attached to host, user and password, and to the name field only in add mode.
	 */
	class MyWatcher implements TextWatcher
	{
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void afterTextChanged(Editable s)
		{
			logText.setText("");
		}
	}

	/**
	 * Takes a View so that, by Android convention, it can serve as a layout onClick handler; it
	 * opens the FTP help page in a browser.
	 */
	public void goHelp(View v)
	{
		BrowserUtils.openUrl(this, "https://blog.example/ftp-help");
	}

	/**
	 * The one-element array is filled by checkConnection with the server's system type on success,
	 * and read back on the UI thread in onPostExecute.
	 */
	class MyTask extends AsyncTask <String, Integer, Integer>
	{
		String[] s = new String[1];
		protected Integer doInBackground(String... arg)
		{
			return checkConnection(arg[0], s);
		}
		@Override
		protected void onProgressUpdate(Integer... arg)
		{
		}
		@Override
		protected void onPostExecute (Integer status)
		{
			// Undoes testConnection's locking. The name field is re-enabled only in add mode, and
			// user and password only when anonymous is unchecked, matching the anonymous checkbox
			// listener.
			try {
			connectButton.setEnabled(true);
			saveButton.setEnabled(true);
			applyButton.setEnabled(true);
			if (originalName==null)
				enableField(nameField);
			enableField(hostField);
			if (anonymousBox.isChecked()==false)
			{
				enableField(userField);
				enableField(passField);
			}
			enableView(charsetView);
			enableCheckBox(anonymousBox);
			enableCheckBox(passiveBox);
			enableCheckBox(showPasswordBox);

			// status is a string resource id returned by checkConnection.
			CharSequence text = getString(status);
			int textColor;
			// Success uses the neutral theme color and, when a system type is known, adds it on a
			// second line with the first line styled. Every other status uses the warning color.
			if (status==StringIds.connect_read)
			{
				if ((MainActivity.themeFlags&0xff00)==256)
					textColor = getResources().getColor(ColorResources.mycharcol);
				else
					textColor = getResources().getColor(ColorResources.mylightgrey2);
				logText.setTextColor(textColor);
				if (text!=null)
				{
					if (s[0]!=null)
					{
						text = AppUtils.styleFirstLine(text + "\n" + s[0], textColor);
						showLog(text, true);
					}
					else
						showLog(text, true);
					return;
				}
			}
			else
			{
				logText.setTextColor(getResources().getColor(ColorResources.warn_text));
				if (text!=null)
				{
					showLog(text, true);
					return;
				}
			}
			// Reached only when the message text is null. Any exception while updating the views
			// is caught and ignored.
			showLog(""); } catch (Exception e) {}
		}
	}

	/**
	 * Connects, then lists the root, and maps the outcome to a string resource id for MyTask. The
	 * history slot receives the server system type on success.
	 */
	int checkConnection (String url, String[] history)
	{
		FtpRemoteFile vfile = new FtpRemoteFile(url, true);
		try {
			// no pooled login of another account or password answers for this one
			FtpRemoteFile.disconnectAll();
			vfile.close();
			// If the first connect fails, the unpooled connection is dropped and one retry is made
			// with the flag set to true. The low 16 bits of the status then pick the message.
			if (vfile.connectSession (logText, this, false)==false)
			{
				vfile.disconnectUnpooled();
				if (vfile.connectSession (logText, this, true)==false)
				{
					int s = vfile.getStatus()&0xffff;
					if (s==StorageUris.FLAG_32)
						return StringIds.cannotconnect3;
					if (s==StorageUris.FLAG_16)
						return StringIds.cannotconnect_anonym2;
					return StringIds.notconnect;
				}
			}
		} catch (Exception e) {
			// String.valueOf turns a null message into "null", so the substring checks below
			// cannot throw. Known error texts map to specific messages and anything else to
			// notconnect.
			String s = String.valueOf(e.getMessage());
			if (s.indexOf("Failed to connect")>=0)
				return StringIds.cannotconnect3;
			if (s.indexOf("unknown user name or bad password")>=0)
				return StringIds.invaliduser;
			if (s.indexOf("The network name cannot be found")>=0)
				return StringIds.sharednotfound;
			return StringIds.notconnect;
		}
		FTPFile[] contents;
		try {
			contents = vfile.listRawFiles();
			// Only a non-empty listing counts as a readable connection. An empty one falls through
			// to the status and surrounding-space checks, and finally to connect_nofile.
			if (contents!=null && contents.length!=0) {
				history[0] = vfile.getSystemType();
				return StringIds.connect_read;
			}
			if (vfile.getStatus()==StorageUris.FLAG_4)
				return StringIds.cannotconnect_anonym3;
			char firstChar = url.charAt(0);
			char lastChar = url.charAt(url.length()-1);
			if (firstChar==' '||lastChar==' ')
				return StringIds.cannotconnect5;
			return StringIds.connect_nofile;
		} catch (Exception e)
		{
			char firstChar = url.charAt(0);
			char lastChar = url.charAt(url.length()-1);
			if (firstChar==' '||lastChar==' ')
				return StringIds.cannotconnect5;
			return StringIds.cannotconnect_anonym3; //anonym access denied
		}
		finally {
		// Runs on every exit from the listing try, including the returns, so the session is always
		// closed.
		vfile.close(); }
	}
	/**
	 * Preselects the charset currently shown, using index 1 of the label split as buildUrl does; a
	 * name missing from the list gives index -1. Choosing an entry rewrites the label in the same
	 * "<label> <charset> >" form.
	 */
	void showCharsetDialog ()
	{
		final ArrayList<String> list = new ArrayList<String>();
		list.addAll(TextViewView.charsets);
		String[] textSelection = charsetView.getText().toString().split(" ");
		new ListDialog (AddFtpActivity.this, getString(StringIds.charset), 
				list.toArray(new String[list.size()]),  
				list.indexOf(textSelection[1])
				)
		{
			@Override
			public void onChosen()
			{
				charsetView.setText (getString(StringIds.charset)+ " " + list.get(selectedPosition)+" >");
				BrowserUtils.adjustTextScale16(charsetView);
			}
		}.show();
	}

	/**
	 * Builds the URL without the name and duplicate checks, so an existing entry or an already
	 * stored server can be tested. All inputs and buttons stay locked until onPostExecute, so the
	 * form cannot change and no second test can start mid-run.
	 */
	private void testConnection() {
		String encoded_url = buildUrl(false);
		if (encoded_url==null)
			return;
		logText.requestFocus();
		if ((MainActivity.themeFlags&0xff00)==256)
			logText.setTextColor (getResources().getColor(ColorResources.mycharcol));
		else
			logText.setTextColor(getResources().getColor(ColorResources.mylightgrey2));
		showLog(getString(StringIds.connecting));
		saveButton.setEnabled(false);
		connectButton.setEnabled(false);
		applyButton.setEnabled(false);
		if (originalName==null)
			disableField(nameField);
		disableField(hostField);
		disableField(userField);
		disableField(passField);
		disableView(charsetView);
		BrowserUtils.disableCheckBox(anonymousBox);
		BrowserUtils.disableCheckBox(passiveBox);
		BrowserUtils.disableCheckBox(showPasswordBox);

		MyTask w = new MyTask();
		w.execute (encoded_url);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A non-null bundle means the activity is being recreated; global initialization and the
        // settings load run before the theme is applied.
        if (savedInstanceState!=null)
        {
            MainActivity.initActivity (this);
            SharedPreferences settings = getSharedPreferences("guelga-pref", MODE_PRIVATE);
            MainActivity.loadSettings (settings);
        }
        AppUtils.applyTheme(this, false);

        if (MainActivity.fullscreenMode>0) {
            final Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        originalName = getIntent().getStringExtra("name");
		TextWatcher textWatcher = new MyWatcher();
        // Screens whose rounded diagonal exceeds 9 use the layout wrapped with a background and
        // the adbox2 container.
        if (AppUtils.getScreenDiagonalRounded(getWindowManager().getDefaultDisplay())>9)
        {
            setContentView(BrowserUtils.inflateWithBackground(LayoutIds.ftp_settings, this));
    		if (MainActivity.adMode==1)
    			adBox = (ViewGroup) findViewById(ViewIds.adbox2);
        }
        else
        {
            setContentView(LayoutIds.ftp_settings);
    		if (MainActivity.adMode==1)
    			adBox = (ViewGroup) findViewById(ViewIds.adbox);
        }
		nameField = (EditText) findViewById(ViewIds.name);
		hostField = (EditText) findViewById(ViewIds.host);
		userField = (EditText) findViewById(ViewIds.username);
		passiveBox = (CheckBox) findViewById(ViewIds.passiv);
		anonymousBox = (CheckBox) findViewById(ViewIds.anonym);
		passField = (EditText) findViewById(ViewIds.passwd);
		charsetView = (TextView) findViewById(ViewIds.charset);
		
		logText = (TextView) findViewById(ViewIds.log);
		logText.setMovementMethod(new ScrollingMovementMethod());
		logView = new AutoHideText (logText, 2000);
		
		showPasswordBox = (CheckBox) findViewById(ViewIds.showpw);
		showPasswordBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					passField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				else
					passField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				// Changing the input type resets the cursor, so it is moved back to the end of the
				// password.
				passField.setSelection(passField.getText().length());
			}
		});
		
		if ((MainActivity.themeFlags&0xff00)==256)
		{
			charsetView.setTextColor (getResources().getColorStateList(ColorResources.textcolor_maincolor_r));
	    }

		// In edit mode the fields are filled from the parsed stored URL. The name field is locked
		// because the stored entry is replaced under originalName.
		editMode = originalName!=null;
		if (editMode)
		{
			((TextView)findViewById(ViewIds.title)).setText(StringIds.editftp);
			nameField.setText (originalName);
			originalUrl = ArchiveLoader.getStorageUrl(originalName);
			ConnectionSpec cs = ConnectionSpec.parse(originalUrl);
			hostField.setText (cs.hostAndPath);
			if (cs.anonymous)
			{
				anonymousBox.setChecked(true);
				userField.setEnabled (false);
				passField.setEnabled (false);
			}
			else
			{
				userField.setText (cs.user);
				passField.setText (cs.password);
			}
			passiveBox.setChecked(cs.passive);
			charsetView.setText (getString(StringIds.charset)+ " " + cs.options+" >");
			BrowserUtils.adjustTextScale16(charsetView);
			disableField(nameField);
			hostField.requestFocus();
		}
		else
		{
			nameField.addTextChangedListener(textWatcher);
			nameField.requestFocus();
			updateCharsetLabel();
		}

		hostField.addTextChangedListener(textWatcher);
		userField.addTextChangedListener(textWatcher);
		// Checking anonymous greys out user and password; unchecking restores them.
		anonymousBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					disableField(userField);
					disableField(passField);
				}
				else
				{
					enableField(userField);
					enableField(passField);
				}
			}
		});

		passField.addTextChangedListener(textWatcher);

		if (adBox!=null)
			adBox.setVisibility(View.VISIBLE);

		charsetView.setOnClickListener (new View.OnClickListener()
		{
			public void onClick (View v)
			{
				showCharsetDialog ();
			}
		});

		saveButton = (Button) findViewById(ViewIds.bg3);
		BrowserUtils.adjustTextScale16(saveButton);
		// Save button. In edit mode, a change in element 0 (scheme plus host text) needs
		// confirmation in a dialog, whose onPositive does the replace, rename step, notify and
		// finish itself, while invalid stops the immediate finish below. An unchanged host is
		// replaced at once with renameOrDelete's last argument true. The result carries "url" and
		// "replaced", which is null in add mode.
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				boolean invalid=false;
				String encoded_url = buildUrl(!editMode);
				if (encoded_url==null)
					return;
				if (editMode)
				{
					String[] oldHostSplit = originalUrl.split(StorageUris.RECORD_SEPARATOR);
					String[] newHostSplit = encoded_url.split(StorageUris.RECORD_SEPARATOR);
					if (oldHostSplit[0].equals(newHostSplit[0])==false)
					{
						new MessageDialog (AddFtpActivity.this, getString(StringIds.warning), getString(StringIds.urlchanged).replace("{0}", originalName))
						{
							@Override
							public void onPositive()
							{
								ArchiveLoader.replaceStorage(originalName, encoded_url);
								BrowserUtils.renameOrDelete(AddFtpActivity.this, originalUrl, encoded_url, false);
								MainActivity.notifyStorageChanged(AddFtpActivity.this);
								Intent data = new Intent();
						    	data.putExtra("url", encoded_url);
						    	data.putExtra("replaced", originalUrl);
						    	AddFtpActivity.this.setResult(RESULT_OK, data);
						    	AddFtpActivity.this.finish();
							}
						}.showDialog();
						invalid = true;
					}
					else
					{
						ArchiveLoader.replaceStorage(originalName, encoded_url);
						BrowserUtils.renameOrDelete(AddFtpActivity.this, originalUrl, encoded_url, true);
					}
				}
				else
					ArchiveLoader.addStorage(nameField.getText().toString(), encoded_url);
				if (invalid==false)
				{
					MainActivity.notifyStorageChanged(AddFtpActivity.this);
					Intent data = new Intent();
			    	data.putExtra("url", encoded_url);
			    	data.putExtra("replaced", originalUrl);
			    	setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		connectButton = (Button)findViewById(ViewIds.bg4);
		connectButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				testConnection();
			}
		});
		BrowserUtils.adjustTextScale16(connectButton);
		applyButton = (Button)findViewById(ViewIds.bg5);
		// Apply button: same validation and host-change confirmation as save, but without
		// renameOrDelete and without setting a result before finishing.
		applyButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				boolean invalid=false;
				String encoded_url = buildUrl(!editMode);
				if (encoded_url==null)
					return;
				if (editMode)
				{
					String[] oldHostSplit = originalUrl.split(StorageUris.RECORD_SEPARATOR);
					String[] newHostSplit = encoded_url.split(StorageUris.RECORD_SEPARATOR);
					if (oldHostSplit[0].equals(newHostSplit[0])==false)
					{
						new MessageDialog (AddFtpActivity.this, getString(StringIds.warning), getString(StringIds.urlchanged).replace("{0}", originalName))
						{
							@Override
							public void onPositive()
							{
								ArchiveLoader.replaceStorage(originalName, encoded_url);
								MainActivity.notifyStorageChanged(AddFtpActivity.this);
								AddFtpActivity.this.finish();
							}
						}.showDialog();
						invalid = true;
					}
					else
					{
						ArchiveLoader.replaceStorage(originalName, encoded_url);
					}
				}
				else
					ArchiveLoader.addStorage(nameField.getText().toString(), encoded_url);
				if (invalid==false)
				{
					MainActivity.notifyStorageChanged(AddFtpActivity.this);
					finish();
				}
			}
		});
		BrowserUtils.adjustTextScale16(saveButton);
		BrowserUtils.adjustTextScale6(applyButton);
		
		saveButton.setBackgroundResource(AppUtils.getMainButtonRes());
		connectButton.setBackgroundResource(AppUtils.getMainButtonAltRes());
		AppUtils.setTextColorAlt (saveButton);
		AppUtils.setTextColorByTheme (connectButton);

		AppUtils.applyTextTheme(applyButton);
    }

    @Override
    public void onResume(){
        super.onResume();
		// Registered on resume and unregistered on stop, so the tracker counts only visible
		// instances.
		ActivityTracker.onActivityOpened(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
		ActivityTracker.onActivityFinished(this);
    }

    /**
     * On focus gain, screens taller than 400 dp get a fresh banner and shorter ones hide the box.
     * On focus loss the banner is stopped and dropped so that it is rebuilt next time.
     */
    @Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
        if (hasFocus)
        {
        	if (AppUtils.getScreenHeightDp(getWindowManager().getDefaultDisplay())>400)
				refreshAdBanner();
        	else if (adBox!=null)
            	adBox.setVisibility(View.GONE);
        }
        else {
			if (adBanner!=null) {
				adBanner.stopRefresh();
				adBanner = null;
			}
		}
	}
}
