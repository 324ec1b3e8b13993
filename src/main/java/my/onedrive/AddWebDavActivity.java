package my.onedrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.storage.FileAttributes;
import my.download.MainActivity;
import my.download.SelectDirActivity;
import my.download.AttrIds;
import my.download.ColorResources;
import my.download.ViewIds;
import my.download.LayoutIds;
import my.download.MessageDialog;
import my.download.AppUtils;
import my.download.StringIds;
import my.download.ArchiveLoader;
import my.dorvitra.BrowserUtils;
import my.download.AutoHideText;
import my.download.ActivityTracker;
import my.download.AdBannerController;

public class AddWebDavActivity extends Activity {
	private EditText nameEdit;
	private EditText hostEdit;
	private EditText usernameEdit;
	private EditText passwordEdit;
	private CheckBox httpsCheck;
	private CheckBox anonymousCheck;
	private CheckBox showPasswordCheck;
	private CheckBox encodingCheck;
	private TextView logView;
	ViewGroup adContainer;
	AdBannerController adView;
	Button saveButton;
	Button saveAndCloseButton;
	Button testButton;
	/**
	 * Name passed in the intent extra "name"; non-null means an existing entry is being edited, so
	 * the name field stays locked.
	 */
	private String originalName;
	/**
	 * Stored URL of the edited entry, read in onCreate; stays null when adding.
	 */
	private String originalUrl;
	/**
	 * Host name taken from the chosen certificate; buildUrl writes it only while HTTPS is checked,
	 * and writes "-" otherwise.
	 */
	private String certHost;
	/**
	 * Preferences key that holds the certificate bytes, either from storeCert or from the edited
	 * entry; null means no certificate is attached.
	 */
	private String certKey;
	/**
	 * Key the edited entry held when the screen opened, compared in onStop to decide whether to
	 * forget it.
	 */
	private String savedCertKey;
	private TextView certLogView;
	private TextView certView;
	/**
	 * Certificate currently shown; storeCert encodes this object, so it must be set before
	 * storeCert is called.
	 */
	private X509Certificate certificate;
	private String hostName;
	/**
	 * Mirrors originalName != null; the save handlers pass !editing to buildUrl, so the name and
	 * duplicate checks run only when adding.
	 */
	boolean editing;
	AutoHideText logWriter;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	
	/**
	 * Shows certificate text, and when the expiry date has already passed appends a warning
	 * segment between '#' markers, passed with the warning colour to AppUtils.styleHashSegments.
	 */
	private void showCertInfo(Date date, final String text) {
		TextView tv = certLogView; 
		CharSequence cs = text;
		if (date.before(new Date())) {
			cs = AppUtils.styleHashSegments(text + "# (" + getString(StringIds.invalidcert3) + ")#", getResources().getColor(ColorResources.warn_text), false);
		} 
		tv.setText(cs);
	}
	
	/**
	 * Marks the certificate line as an error and shows the invalid-certificate message in the
	 * warning colour; showCertDetails posts this when the stored data yields no certificate.
	 */
	private void showInvalidCert() {
		certLogView.setText(getString(StringIds.cert) + ": (" + getString(StringIds.err) + ")");
		logView.setTextColor(getResources().getColor(ColorResources.warn_text));
		showMessage(getString(StringIds.invalidcert));
	}
	
	/**
	 * Posted by showCertDetails when nothing is stored under certKey; the output matches
	 * showInvalidCert.
	 */
	private void showCertError() {
		certLogView.setText(getString(StringIds.cert) + ": (" + getString(StringIds.err) + ")");
		logView.setTextColor(getResources().getColor(ColorResources.warn_text));
		showMessage(getString(StringIds.invalidcert));
	}
	
	/**
	 * Shows the stored certificate with the host name kept in the entry's options field; certKey
	 * must already hold the entry's key, as onCreate sets it before running this in the
	 * background.
	 */
	private void loadStoredCert(ConnectionSpec spec) {
		showCertDetails(spec.options);
	}
	
	/**
	 * Runs off the UI thread: reads the Base64 text stored under certKey, decodes and parses it,
	 * keeps the certificate in the field, and posts only the view updates to the UI thread.
	 */
	private void showCertDetails(final String host) {
        SharedPreferences prefs =getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		String cert = prefs.getString(certKey, null);
		if (cert != null) {
			Collection<Certificate> certs = DavUtils.parseCertificates(new ByteArrayInputStream(Base64.decode(cert, Base64.DEFAULT)));
			if (certs != null && certs.size() > 0) {
				// Only the first certificate is used; storeCert writes the encoding of a single
				// certificate, so one is expected.
				certificate = (java.security.cert.X509Certificate) certs.iterator().next();
				final Date date = certificate.getNotAfter();
				final String text =getString(StringIds.cert) + ": " + host + "\n" + getString(StringIds.validdate) + ": " + dateFormat.format(date);
				runOnUiThread(() -> showCertInfo(date, text));
			} else {
				runOnUiThread(() -> showInvalidCert());
			}
		} else {
			runOnUiThread(() -> showCertError());
		}
	}
	
	/**
	 * Saves the current certificate's encoding as Base64 and returns its key, or null when there
	 * is no certificate or digesting or encoding fails. The key is "cert-" plus the unpadded
	 * Base64 of the SHA-1 digest: 20 digest bytes give 27 characters, so keys are 32 characters
	 * long, and the same certificate always maps to the same key, overwriting its earlier copy.
	 */
	private String storeCert() {
        SharedPreferences prefs =getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		if (certificate != null) {
			MessageDigest ds;
			byte[] enc;
			try {
				ds = MessageDigest.getInstance("SHA-1");
				enc = certificate.getEncoded();
			} catch (Exception e) {
				return null;
			}
			ds.update(enc);
			String key = "cert-" + Base64.encodeToString(ds.digest(), Base64.NO_WRAP | Base64.NO_PADDING);
			try {
				editor.putString(key, Base64.encodeToString(enc, Base64.NO_WRAP));
				// apply updates the in-memory preferences at once and writes to disk later, so the
				// returned key can be read straight away.
				editor.apply();
				return key;
			} catch (Exception e) {
				editor.remove(key);
				editor.apply();
				return null;
			}
		} else {
			return null;
		}
	}

	
	/**
	 * Validates with buildUrl(false), so the name rules are skipped, locks the inputs, and runs
	 * checkConnection on an AsyncTask; showResult re-enables the inputs and reports the outcome.
	 */
	private void testConnection() {
		String url = buildUrl(false);
		if (url == null) return;
		
		logView.requestFocus();
		// When the second byte of MainActivity.themeFlags equals 1 (0x0100 through 0x01ff), one
		// neutral colour is chosen, otherwise another; the same test appears in showResult and
		// enableView.
		if ((MainActivity.themeFlags&0xff00) == 0x100)
			logView.setTextColor(getResources().getColor(ColorResources.mycharcol));
		else
			logView.setTextColor(getResources().getColor(ColorResources.mylightgrey2));
		
		showMessage(getString(StringIds.connecting));
		saveButton.setEnabled(false);
		testButton.setEnabled(false);
		saveAndCloseButton.setEnabled(false);
		// The name field is only touched when adding, because in edit mode onCreate keeps it
		// disabled.
		if (originalName == null)
			disableEdit(nameEdit);
		disableEdit(hostEdit);
		disableEdit(usernameEdit);
		disableEdit(passwordEdit);
		disableView(certView);
		
		BrowserUtils.setTextColorByTheme(anonymousCheck);
		BrowserUtils.setTextColorByTheme(httpsCheck);
		BrowserUtils.setTextColorByTheme(showPasswordCheck);
		BrowserUtils.setTextColorByTheme(encodingCheck);
		
		new AsyncTask() {
			// One-element array through which checkConnection returns the server name to
			// showResult.
			String messages[] = new String[1];
			protected Integer runCheck(String ...params) {
				return checkConnection(params[0], messages);
			}
			
			protected void showResult(Integer msgId) {
				try {
					testButton.setEnabled(true);
					saveButton.setEnabled(true);
					saveAndCloseButton.setEnabled(true);
					if (originalName == null)
						enableEdit(nameEdit);
					enableEdit(hostEdit);
					// Credentials are re-enabled only when not anonymous, matching the state the
					// anonymous checkbox listener sets.
					if (!anonymousCheck.isChecked()) {
						enableEdit(usernameEdit);
						enableEdit(passwordEdit);
					}
					enableView(certView);
					enableCheck(anonymousCheck);
					enableCheck(httpsCheck);
					enableCheck(showPasswordCheck);
					enableCheck(encodingCheck);
					
					// msgId is a string resource id from checkConnection; only connect_read means
					// the listing succeeded, and the server name is then shown under the first
					// line.
					String s = getString(msgId);
					if (msgId.intValue() == StringIds.connect_read) {
						int c;
						if ((MainActivity.themeFlags&0xff00) == 0x100)
							c = getResources().getColor(ColorResources.mycharcol);
						else
							c = getResources().getColor(ColorResources.mylightgrey2);
						
						logView.setTextColor(c);
						if (s != null) {
							if (messages[0] != null) {
								showLogMessage(AppUtils.styleFirstLine(s + "\n" + messages[0], c), true);
							} else {
								showLogMessage(s, true);
							}
						} else {
							showMessage("");
						}
					} else {
						logView.setTextColor(getResources().getColor(ColorResources.warn_text));
						if (s != null) {
							showLogMessage(s, true);
						} else {
							showMessage("");
						}
					}
				} catch (Exception e) {}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return runCheck((String[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				showResult((Integer) result);
			}
		}.execute(new String[] {url});
	}

	/**
	 * Reads the form and returns the connection string, or shows a warning and returns null. With
	 * forAdd, the name must be non-blank, at most 8 characters, unused, and not "usb" in any
	 * letter case. The host must be non-blank after the scheme is stripped and must match the
	 * regex, whose last character class excludes ?!:,.; so "srv:8080" passes but "srv." fails.
	 */
	private String buildUrl(boolean forAdd) {
		String name = nameEdit.getText().toString();
		
		if (forAdd) {
			if (AppUtils.trimmedLength(name) == 0 || name.length() > 8) {
				logView.setTextColor(getResources().getColor(ColorResources.warn_text));
				showMessage(getString(StringIds.isempty2).replace("{0}", getString(StringIds.storage_name)));
				return null;
			}
			
			if (originalName == null && ArchiveLoader.getStorageUrl(name) != null) {
				logView.setTextColor(getResources().getColor(ColorResources.warn_text));
				showMessage(getString(StringIds.samestorage));
				return null;
			}
			
			if (name.equalsIgnoreCase("usb")) {
				logView.setTextColor(getResources().getColor(ColorResources.warn_text));
				logView.setText(getString(StringIds.samestorage4).replace("{0}", name));
				return null;
			}
		}
		
		String host = hostEdit.getText().toString();
		
		if (host.startsWith("http://")) {
			host = host.substring(7);
		} else
		if (host.startsWith("https://")) {
			host = host.substring(8);
		}
		
		if (AppUtils.trimmedLength(host) == 0) {
			logView.setTextColor(getResources().getColor(ColorResources.warn_text));
			showMessage(getString(StringIds.isempty2).replace("{0}", getString(StringIds.ftp_server)));
			return null;
		}
		
		String urlregex = "^[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
		Pattern p = Pattern.compile(urlregex);
		Matcher m = p.matcher(host);
		if (!m.matches()) {
			logView.setTextColor(getResources().getColor(ColorResources.warn_text));
			showMessage(getString(StringIds.isempty2).replace("{0}", getString(StringIds.ftp_server)));
			return null;
		}
				
		// These locals shadow the fields and turn absent values into "-", which onCreate and the
		// HTTPS listener read back as "no certificate".
		String certHost = this.certHost != null && httpsCheck.isChecked()?this.certHost:"-";
		String certKey = this.certKey != null?this.certKey:"-";
		String path;
		// The path is everything from the first '/' after index 0, so "srv/dav" gives "/dav"; with
		// no slash, or only a leading one, the path is "/".
		int pos = host.indexOf('/');
		if (pos > 0) {
			path = host.substring(pos);
			host.substring(0, pos);
		} else {
			path = "/";
		}
		
		// bit 1: https, bit 2: encoding option
		int flags = httpsCheck.isChecked()?1:0;
		
		if (encodingCheck.isChecked()) flags |= 2;
		else flags &= ~2;
		
		String url;
		
		if (!anonymousCheck.isChecked()) {
			String username = usernameEdit.getText().toString();
			if (AppUtils.trimmedLength(username) == 0) {
				logView.setTextColor(getResources().getColor(ColorResources.warn_text));
				showMessage(getString(StringIds.isempty2).replace("{0}", getString(StringIds.storage_user)));
				return null;
			}
			String password = passwordEdit.getText().toString();
			if (AppUtils.trimmedLength(password) == 0) {
				logView.setTextColor(getResources().getColor(ColorResources.warn_text));
				showMessage(getString(StringIds.isempty2).replace("{0}", getString(StringIds.storage_pass)));
				return null;
			}
			
			url = "dav://" + host + FileAttributes.RECORD_SEPARATOR + username + FileAttributes.RECORD_SEPARATOR + password + FileAttributes.RECORD_SEPARATOR + flags + FileAttributes.RECORD_SEPARATOR + certHost + FileAttributes.RECORD_SEPARATOR + certKey + FileAttributes.RECORD_SEPARATOR + path;
		} else {
			url = "dav://" + host + FileAttributes.RECORD_SEPARATOR + "-" + FileAttributes.RECORD_SEPARATOR + "-" + FileAttributes.RECORD_SEPARATOR + flags + FileAttributes.RECORD_SEPARATOR + certHost + FileAttributes.RECORD_SEPARATOR + certKey + FileAttributes.RECORD_SEPARATOR + path;
		}
		
		// Parsing serves only as validation; any exception rejects the URL with the server-field
		// message.
		try {
			ConnectionSpec.parse(url);
		} catch (Exception e) {
			logView.setTextColor(getResources().getColor(ColorResources.warn_text));
			showMessage(getString(StringIds.isempty2).replace("{0}", getString(StringIds.ftp_server)));
			return null;
		}
		
		// Another entry with exactly this URL blocks adding; editing skips this check, so an
		// unchanged URL can be saved again.
		String sameName = ArchiveLoader.findStorageName(url);
		if (forAdd && sameName != null) {
			logView.setTextColor(getResources().getColor(ColorResources.warn_text));
			showMessage(getString(StringIds.samestorage2).replace("{0}", sameName));
			return null;
		}

		return url;
	}
	
	/**
	 * Greys out a field and hides its cursor; enableEdit undoes both with the theme text colour.
	 */
	void disableEdit(EditText editView) {
		editView.setCursorVisible(false);
		editView.setEnabled(false);
		editView.setTextColor(editView.getContext().getResources().getColor(ColorResources.mydarkgrey4));
	}
	
	void disableView(TextView textView) {
		textView.setEnabled(false);
		textView.setTextColor(textView.getContext().getResources().getColor(ColorResources.mydarkgrey4));
	}

	void enableCheck(CheckBox checkbox) {
		checkbox.setEnabled(true);
		checkbox.setTextColor(AppUtils.resolveThemeAttribute(checkbox.getContext(), AttrIds.myBaseText));
	}
	
	void enableEdit(EditText editView) {
		editView.setCursorVisible(true);
		editView.setEnabled(true);
		editView.setTextColor(AppUtils.resolveThemeAttribute(editView.getContext(), AttrIds.myBaseText2));
	}

	/**
	 * Restores the clickable colour list, picked by the same theme test as testConnection.
	 */
	void enableView(TextView textView) {
		textView.setEnabled(true);
		ColorStateList cs;
		if ((MainActivity.themeFlags&0xff00) == 0x100)
			cs = getResources().getColorStateList(ColorResources.textcolor_maincolor_r);
		else
			cs = getResources().getColorStateList(ColorResources.textcolor_maincolor);
		textView.setTextColor(cs);
	}
	
	/**
	 * logWriter is the AutoHideText built in onCreate; plain messages pass false for autoScroll.
	 */
	void showMessage(CharSequence text) {
		logWriter.show(text, false);
	}
	
	void showLogMessage(CharSequence text, boolean autoScroll) {
		logWriter.show(text, autoScroll);
	}
	
	/**
	 * Stops the previous controller's refresh before creating another, and builds a banner only in
	 * ad mode 1, the only mode in which onCreate sets adContainer.
	 */
	public void updateAdBanner() {
		if (adContainer == null) return;
		
		if (adView != null)
			adView.stopRefresh();
		
		if (MainActivity.adMode == 1) {
			adView = AdBannerController.createFixedBanner(adContainer, this);
			adView.flushPending();
		}
	}
	
	/**
	 * Runs on the background thread and returns a string resource id. An empty or null listing is
	 * explained by error bits from getSize2, tested in a fixed order: with both the network and
	 * SSL bits set, cannotconnect_anonym2 wins. No bit set means the server answered with no
	 * files. Any exception gives notconnect, and the resource is closed in every case.
	 */
	int checkConnection(String connString, String serverName[]) {
		DavResource dav = new DavResource(connString, true, this);
		try {
			DavResource[] list = dav.listChildren();
			if (list == null || list.length == 0) {
				int err = dav.getSize2();
				if ((err&FileAttributes.FLAG_CHROOT_ERROR) != 0) {
					return StringIds.cannotconnect3;
				}
				if ((err&FileAttributes.FLAG_NETWORK_ERROR) != 0) {
					return StringIds.cannotconnect_anonym2;
				}
				if ((err&FileAttributes.FLAG_SSL_ERROR) != 0) {
					return StringIds.invalidcert2;
				}
				if ((err&FileAttributes.FLAG_UNSUPPORT_ERROR) != 0) {
					return StringIds.davunsupport;
				}
				return StringIds.connect_nofile;
			}
			serverName[0] = dav.getServer();
			return StringIds.connect_read;
		} catch (Exception e) {
			return StringIds.notconnect;
		} finally {
			dav.close();
		}
	}
	
	public void goHelp(View view) {
		String helpUrl;
		helpUrl = "https://help.example/webdav";
		BrowserUtils.openUrl(this, helpUrl);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (data == null || resultCode != RESULT_OK) return;
		
		if (requestCode == 0) {
			certKey = null;
			certHost = null;
			certificate = null;
			
			final File cert = (File)data.getExtras().get("file");
			if (cert != null) {
				// The label switches to the delete action at once, before parsing finishes.
				certView.setText(StringIds.delcert);
				final Date notAfters[] = new Date[1];
				
				// The first Runnable parses the file; the second repeats the display and clears
				// the log once both certHost and certificate are set.
				AppUtils.runAsyncTask(new Runnable() {
					@Override
					public void run() {
						String host = hostEdit.getText().toString();
						if (host.startsWith("http://")) {
							host = host.substring(7);
						} else
						if (host.startsWith("https://")) {
							host = host.substring(8);
						}
						int pos = host.indexOf(':');
						if (pos > 0) {
							host = host.substring(0, pos);
						} else {
							pos = host.indexOf('/');
							if (pos > 0) {
								host = host.substring(0, pos);
							}
						}
						try (FileInputStream certIn = new FileInputStream(cert)) {
							Collection<Certificate> certs = DavUtils.parseCertificates(certIn);
							
							if (certs != null && certs.size() > 0) {
								// Looks for a subject alternative name containing the host; the
								// value is the last element of each entry, and the test is a
								// substring match, so "srv" also matches "srv.example".
								for (Certificate cr : certs) {
									java.security.cert.X509Certificate xc = (java.security.cert.X509Certificate)cr;
									Collection<List<?>> altnames = xc.getSubjectAlternativeNames();
									if (altnames != null) {
										for (List<?> listItem : altnames) {
											String altname = String.valueOf(listItem.get(listItem.size() - 1));
											if (host.length() > 0) {
												if (altname.indexOf(host) >= 0) {
													certHost = altname;
													certificate = xc;
													break;
												}
											}
										}
									}
								}
								// Without a matching alternative name, the first certificate in
								// the file is used with its subject common name.
								if (certificate == null) {
									certificate = (java.security.cert.X509Certificate) certs.iterator().next();
									certHost = DavUtils.commonName(certificate.getSubjectDN());
								}
								notAfters[0] = certificate.getNotAfter();
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String text =getString(StringIds.cert) + ": " + certHost + "\n" + getString(StringIds.validdate) + ": " + dateFormat.format(notAfters[0]);
										TextView tv = certLogView; 
										CharSequence cs = text;
										if (notAfters[0].before(new Date())) {
											cs = AppUtils.styleHashSegments(text + "# (" + getString(StringIds.invalidcert3) + ")#", getResources().getColor(ColorResources.warn_text), false);
										} 
										tv.setText(cs);
									}
								});
								
								// Stores the certificate and keeps the key for buildUrl; a failed
								// store leaves certKey null, so the URL gets "-".
								certKey = storeCert();
							} else {
								// The file parsed to no certificates at all.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										logView.setTextColor(getResources().getColor(ColorResources.warn_text));
										showMessage(getString(StringIds.invalidcert));
										certLogView.setVisibility(View.VISIBLE);
										certLogView.setText(getString(StringIds.cert) + ": (" + getString(StringIds.err) + ")");
									}
								});
							}
						} catch (Exception e) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									logView.setTextColor(getResources().getColor(ColorResources.warn_text));
									showMessage(getString(StringIds.invalidcert));
									certLogView.setVisibility(View.VISIBLE);
									certLogView.setText(getString(StringIds.cert) + ": (" + getString(StringIds.err) + ")");
								}
							});
						}
					}
					
				}, new Runnable() {
					@Override
					public void run() {
						if (certHost != null && certificate != null) {
							showMessage(""); 
							certLogView.setVisibility(View.VISIBLE);
							String text = getString(StringIds.cert) + ": " + certHost + "\n" + getString(StringIds.validdate) + ": " + dateFormat.format(notAfters[0]);
							if (notAfters[0].before(new Date())) {
								certLogView.setText(AppUtils.styleHashSegments(text + "# (" + getString(StringIds.invalidcert3) + ")#", getResources().getColor(ColorResources.warn_text), false));
							} else {
								certLogView.setText(text);
							}
						}
					}
				}, this);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (savedInstanceState != null) {
			MainActivity.initActivity(this);
			MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		}
		AppUtils.applyTheme(this, false);
		int fullmode = MainActivity.fullscreenMode;
		if (fullmode > 0)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		originalName = getIntent().getStringExtra("name");
		
		// Clears the log whenever an attached field changes; the name field gets it only when
		// adding.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				logView.setText("");
			}
		};
		
		if (AppUtils.getScreenDiagonalRounded(getWindowManager().getDefaultDisplay()) > 9.0F) {
			setContentView(BrowserUtils.inflateWithBackground(LayoutIds.dav_settings, this));
			if (MainActivity.adMode == 1)
				adContainer = (ViewGroup)findViewById(ViewIds.adbox2);
		} else {
			setContentView(LayoutIds.dav_settings);
			if (MainActivity.adMode == 1)
				adContainer = (ViewGroup)findViewById(ViewIds.adbox);
		}
		
		// The checkbox listeners below read certView, certLogView and passwordEdit, which are
		// looked up later, so no checkbox may be toggled before those lookups.
		nameEdit = (EditText)findViewById(ViewIds.name);
		hostEdit = (EditText)findViewById(ViewIds.host);
		usernameEdit = (EditText)findViewById(ViewIds.username);
		httpsCheck = (CheckBox)findViewById(ViewIds.https);
		
		// Checking HTTPS shows the certificate button; if the edited entry already had HTTPS and a
		// stored certificate, it is loaded in the background and the button offers deletion.
		// Unchecking hides both certificate views.
		httpsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Restores the entry's certificate key, kept in the parsed path field, before showing
			// the details.
			private void loadCertificate(ConnectionSpec spec) {
				certKey = spec.path;
				showCertDetails(spec.options);
			}
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				certLogView.setText("");
				if (isChecked) {
					certView.setVisibility(View.VISIBLE);
					if (originalUrl != null) {
						ConnectionSpec spec = ConnectionSpec.parse(originalUrl);
						if ((spec.flags&1) != 0 && !"-".equals(spec.path) && !"-".equals(spec.options)) {
							certView.setText(StringIds.delcert);
							AppUtils.runInBackground(() -> loadCertificate(spec), null);
							return;
						}
					}
					certView.setText(StringIds.setcert);
				} else {
					certView.setVisibility(View.INVISIBLE);
					certLogView.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		anonymousCheck = (CheckBox)findViewById(ViewIds.anonym);
		showPasswordCheck = (CheckBox)findViewById(ViewIds.showpw);
		
		showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Switches between visible and masked input and puts the cursor back at the end of
				// the text.
				passwordEdit.setInputType(isChecked?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_TEXT_VARIATION_NORMAL:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    	passwordEdit.setSelection(passwordEdit.getText().length());
			}
		});
		
		encodingCheck = (CheckBox) findViewById(ViewIds.encoding);
		BrowserUtils.adjustTextScale16(encodingCheck);
		
		passwordEdit = (EditText)findViewById(ViewIds.passwd);
		certView = (TextView)findViewById(ViewIds.cert);
		BrowserUtils.adjustTextScale16(certView);
		
		// The button acts by its label: the delete label clears the certificate state and leaves
		// the stored preference for onStop to handle. Otherwise the host name is derived, as in
		// onActivityResult, and the user is asked to pick a file, which requires a host first.
		certView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (certView.getText().toString().equals(getString(StringIds.delcert))) {
					if (certKey != null) {
						certKey = null;
					}
					certificate = null;
					certHost = null;
					certView.setText(StringIds.setcert);
					certLogView.setText("");
					logView.setText("");
				} else {
					hostName = hostEdit.getText().toString();
					if (hostName.startsWith("http://")) {
						hostName = hostName.substring(7);
					} else
					if (hostName.startsWith("https://")) {
						hostName = hostName.substring(8);
					}
					int pos = hostName.indexOf(':');
					if (pos > 0) {
						hostName = hostName.substring(0, pos);
					} else {
						pos = hostName.indexOf('/');
						if (pos > 0) {
							hostName = hostName.substring(0, pos);
						}
					}
					if (hostName.length() == 0) {
						new MessageDialog(AddWebDavActivity.this, getString(StringIds.cert),
							getString(StringIds.addressfirst), false, false).showDialog();
						return;
					}
					new MessageDialog(AddWebDavActivity.this, getString(StringIds.cert),
						getString(StringIds.setcert_desc)) {						
						@Override
						public void onPositive() {
							Intent intent = new Intent(AddWebDavActivity.this, SelectDirActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
							intent.putExtra("title", getString(StringIds.certpath));
							intent.putExtra("help", "https://help.example/webdav-cert");
							intent.putExtra("findfile", "crt,cer,der,pem");
							// Request code 0 routes the picked file to onActivityResult.
							startActivityForResult(intent, 0);
						}
					}.showDialog();
				}
			}
		});
		
		logView = (TextView)findViewById(ViewIds.log);
		certLogView = (TextView)findViewById(ViewIds.certlog);
		
		logView.setMovementMethod(new ScrollingMovementMethod());
		logWriter = new AutoHideText(logView, 2000);
		
		if ((MainActivity.themeFlags&0xff00) == 0x100)
			certView.setTextColor(getResources().getColorStateList(ColorResources.textcolor_maincolor_r));
		
		if (adContainer != null)
			adContainer.setVisibility(View.VISIBLE);
		
		editing = originalName != null;
		
		View view;
		if (editing) {
			((TextView)findViewById(ViewIds.title)).setText(StringIds.editdav);
			nameEdit.setText(originalName);
			// The entry is expected to exist under originalName, since parse runs on the returned
			// URL.
			originalUrl = ArchiveLoader.getStorageUrl(originalName);
			ConnectionSpec connSpec = ConnectionSpec.parse(originalUrl);
			hostEdit.setText(connSpec.hostAndPath);
			if (connSpec.anonymous) {
				usernameEdit.setEnabled(false);
				passwordEdit.setEnabled(false);
				anonymousCheck.setChecked(true);
			} else {
				usernameEdit.setText(connSpec.user);
				passwordEdit.setText(connSpec.password);
			}
			if ((connSpec.flags&2) != 0) {
				encodingCheck.setChecked(true);
			}
			if ((connSpec.flags&1) != 0) {
				// '-' in either certificate field means no certificate, so the state is cleared
				// instead of loading one.
				httpsCheck.setChecked(true);
				certHost = connSpec.options;
				// savedCertKey keeps the opening key for the comparison in onStop.
				certKey = savedCertKey = connSpec.path;
				if ("-".equals(certHost) || "-".equals(certKey)) {
					certHost = null;
					certKey = null;
					certificate = null;
				} else {
					certLogView.setVisibility(View.VISIBLE);
					AppUtils.runInBackground(() -> loadStoredCert(connSpec), null);
					certView.setText(StringIds.delcert);
				}
			} else {
				httpsCheck.setChecked(false);
				certView.setVisibility(View.INVISIBLE);
			}
			// The name identifies the stored entry in replaceStorage, so it cannot be edited.
			disableEdit(nameEdit);
			view = hostEdit;
		} else {
			nameEdit.addTextChangedListener(textWatcher);
			view = nameEdit;
		}
		view.requestFocus();
		
		hostEdit.addTextChangedListener(textWatcher);
		usernameEdit.addTextChangedListener(textWatcher);
		
		// Anonymous mode greys out the credentials; buildUrl then writes "-" for both.
		anonymousCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					disableEdit(usernameEdit);
					disableEdit(passwordEdit);
				} else {
					enableEdit(usernameEdit);
					enableEdit(passwordEdit);
				}
			}
		});
		passwordEdit.addTextChangedListener(textWatcher);

		saveButton = (Button)findViewById(ViewIds.bg3);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When editing, the first separator field (scheme and host) of the old and new
				// URLs is compared; if it changed, the user must confirm before the entry is
				// replaced. The result carries the new URL and the replaced one, which is null
				// when adding.
				String url = buildUrl(!editing);
				if (url == null) return;
				if (editing) {
					String[] titles = originalUrl.split(FileAttributes.RECORD_SEPARATOR);
					String[] newTitles = url.split(FileAttributes.RECORD_SEPARATOR);
					if (!titles[0].equals(newTitles[0])) {
						new MessageDialog(AddWebDavActivity.this, getString(StringIds.warning), getString(StringIds.urlchanged).replace("{0}", originalName)) {
							@Override
							public void onPositive() {
								ArchiveLoader.replaceStorage(originalName, url);
								BrowserUtils.renameOrDelete(AddWebDavActivity.this, originalUrl, url, false);
								MainActivity.notifyStorageChanged(AddWebDavActivity.this);
								
								Intent data = new Intent();
								data.putExtra("url", url);
								data.putExtra("replaced", originalUrl);
								setResult(RESULT_OK, data);
								finish();
							}
						}.showDialog();
						return;
					}
					ArchiveLoader.replaceStorage(originalName, url);
					BrowserUtils.renameOrDelete(AddWebDavActivity.this, originalUrl, url, true);
				} else {
					ArchiveLoader.addStorage(nameEdit.getText().toString(), url);
				}
				MainActivity.notifyStorageChanged(AddWebDavActivity.this);
				
				Intent data = new Intent();
				data.putExtra("url", url);
				data.putExtra("replaced", originalUrl);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		
		testButton = (Button)findViewById(ViewIds.bg4);
		testButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				testConnection();
			}
		});
		BrowserUtils.adjustTextScale16(testButton);
		
		saveAndCloseButton = (Button)findViewById(ViewIds.bg5);
		saveAndCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same save rules as the save button, but finishes without setting a result and
				// without calling BrowserUtils.renameOrDelete.
				String url = buildUrl(!editing);
				if (url == null) return;
				if (editing) {
					String[] titles = originalUrl.split(FileAttributes.RECORD_SEPARATOR);
					String[] newTitles = url.split(FileAttributes.RECORD_SEPARATOR);
					if (!titles[0].equals(newTitles[0])) {
						new MessageDialog(AddWebDavActivity.this, getString(StringIds.warning), getString(StringIds.urlchanged).replace("{0}", originalName)) {
							@Override
							public void onPositive() {
								ArchiveLoader.replaceStorage(originalName, url);
								MainActivity.notifyStorageChanged(AddWebDavActivity.this);
								finish();
							}
						}.showDialog();
						return;
					}
					ArchiveLoader.replaceStorage(originalName, url);
				} else {
					ArchiveLoader.addStorage(nameEdit.getText().toString(), url);
				}
				MainActivity.notifyStorageChanged(AddWebDavActivity.this);
				finish();
			}
		});
		BrowserUtils.adjustTextScale16(saveButton);
		BrowserUtils.adjustTextScale6(saveAndCloseButton);
		
		saveButton.setBackgroundResource(AppUtils.getMainButtonRes());
		testButton.setBackgroundResource(AppUtils.getMainButtonAltRes());
		
		AppUtils.setTextColorAlt(saveButton);
		AppUtils.setTextColorByTheme(testButton);
		AppUtils.applyTextTheme(saveAndCloseButton);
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
		
		if (isFinishing()) {
			// The key the entry had when opened is forgotten once the screen closes with a
			// different key and the saved entry no longer uses it, whether the certificate was
			// removed or replaced. This runs only when finishing, not on a plain stop.
			if (savedCertKey != null && !savedCertKey.equals(certKey)
					&& !savedCertKey.equals(ConnectionSpec.parse(ArchiveLoader.getStorageUrl(originalName)).path)) {
				DavUtils.forgetCertificate(savedCertKey, this);
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			if (AppUtils.getScreenHeightDp(getWindowManager().getDefaultDisplay()) > 400) {
				updateAdBanner();
			} else if (adContainer != null) {
				adContainer.setVisibility(View.GONE);
			}
		} else {
			if (adView != null) {
				adView.stopRefresh();
				adView = null;
			}
		}
	}
}
