/*
 * Screen for adding, editing or re-authorising a Google Drive storage entry. Each entry is stored
 * as a URL built from a scheme (private, shared or public folder), a path, an OAuth token and the
 * account email. onCreate picks the mode from the launching intent: add takes the token from the
 * intent, edit parses the stored URL, and replace fetches a fresh token through TokenTask on a
 * background thread while authInProgress blocks saving. Radio and text listeners keep the primary
 * button label and a duplicate-storage warning current. Saving goes through trySave, whose
 * returned URL becomes the activity result.
 */
package my.onedrive;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;

import app.storage.GoogleDriveHelper;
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

public class AddGDriveActivity extends Activity {
    private EditText nameField;
    RadioButton privateRadio;
    RadioButton sharedRadio;
    RadioButton publicRadio;
    EditText pubAddrField;
    Button primaryButton;
    Button secondaryButton;
    String email;
    /**
     * OAuth access token used as the password part of the storage URL. It comes from the intent in
     * add mode and from the stored URL in edit mode; in replace mode TokenTask writes it from a
     * background thread.
     */
    String token;
    /**
     * True while TokenTask is fetching a token. trySave refuses to save until TokenTask's finally
     * block clears it.
     */
    boolean authInProgress;
    TextView logView;
    /**
     * editMode is set when the intent carries a storage name, and replaceMode comes from the
     * replace extra. onCreate tests replaceMode first, so it takes precedence over edit mode
     * there.
     */
    boolean editMode, replaceMode;
    /**
     * Stored URL of the entry being edited or replaced, or empty in add mode. updateStorageWarning
     * uses it so an entry is not reported as a duplicate of itself.
     */
    String originalUrl;
    /**
     * Decoded public-folder address of the entry being edited or replaced, otherwise "/". It is
     * compared with the typed address to tell whether an edit changes anything.
     */
    String folderPath;
    ViewGroup adBox;
    AdBannerController adController;

    /**
     * Sets the primary label for the selected scheme. In edit mode, listing is offered only when
     * the stored URL for storageName already starts with that scheme; otherwise it is
     * save-and-close. Replace mode always shows save-and-close. Add mode leaves the label alone,
     * so the null name passed in add mode is never looked up.
     */
    private void updateButtonForName(String storageName) {
        TextView btn;

        if (replaceMode) {
            btn = primaryButton;
            btn.setText(StringIds.saveclose);
        } else if (editMode) {
            String desiredScheme = getSelectedScheme();
            String existing = ArchiveLoader.getStorageUrl(storageName);
            if ((existing != null) && (existing.startsWith(desiredScheme))) {
                btn = primaryButton;
                btn.setText(StringIds.listup);
            } else {
                btn = primaryButton;
                btn.setText(StringIds.saveclose);
            }
        }
    }

    /**
     * Chooses the label from edited text. In edit mode, text equal to folderPath offers listing,
     * and any other text shows save-and-close. Replace mode always shows save-and-close, and add
     * mode changes nothing.
     */
    private void updateButtonForUrl(String url) {
        TextView btn;

        if (replaceMode) {
            btn = primaryButton;
            btn.setText(StringIds.saveclose);
        } else if (editMode) {
            if (primaryButton == null)
                return;
            if (!url.equals(folderPath)) {
                btn = primaryButton;
                btn.setText(StringIds.saveclose);
            } else {
                btn = primaryButton;
                btn.setText(StringIds.listup);
            }
        }
    }

    /**
     * Warns when the URL the current selection would produce is already stored under some entry.
     * The warning is suppressed when that URL is this entry's own original.
     */
    private void updateStorageWarning() {
        String url, conf, fpath = "/";
        TextView log;
        String scheme = getSelectedScheme();

        // For the public scheme the path is the typed address, and nothing is checked until one is
        // entered.
        if (scheme.equals("gdr3://")) {
            fpath = pubAddrField.getText().toString();
            if (AppUtils.trimmedLength(fpath) == 0)
                return;
        }

        // Without a token no comparable URL can be built, so the check is skipped.
        if (token == null)
            return;

        url = buildUrl(getSelectedScheme(), fpath, token);

        conf = ArchiveLoader.findStorageName(url);
        if ((conf != null) && (!url.equals(originalUrl))) {
            logView.setTextColor(getResources().getColor(ColorResources.warn_text));
            logView.setText(getString(StringIds.samestorage3).replace("{0}", conf));
        } else
            logView.setText("");
    }

    private String buildUrl(String scheme, String hostAndPath, String pwd) {
        String url;
        String sep = StorageUris.RECORD_SEPARATOR;

        url  = scheme + hostAndPath + sep + pwd + sep + email;

        return url;
    }

    /**
     * Makes a field display-only: disabled and without a cursor.
     */
    static void lockField(EditText editField) {
        editField.setCursorVisible(false);
        editField.setEnabled(false);
    }

    /**
     * Validates and stores an entry, returning its URL, or null after writing the reason to the
     * log. Checks run in this order: pending authorisation; a non-blank name of at most 8
     * characters; a name not already used (outside edit mode); the reserved name usb in any case;
     * and a URL not already stored (outside edit mode). Replace mode overwrites the entry and
     * other modes add one, then MainActivity is notified.
     */
    String trySave(String scheme, String hostAndPath, String pwd) {
        if (authInProgress) {
            // Picks one of two log colours from the theme flags, the same choice onCreate makes.
            logView.setTextColor(getResources().getColor(((MainActivity.themeFlags & 0xff00) == 0x100) ? ColorResources.mycharcol : ColorResources.mylightgrey2));
            logView.setText(StringIds.requestingauth);
            return null;
        }

        String name = nameField.getText().toString();

        if ((AppUtils.trimmedLength(name) == 0) || (name.length() > 8)) {
            logView.setTextColor(getResources().getColor(ColorResources.warn_text));
            logView.setText(getString(StringIds.isempty2).replace("{0}", getString(StringIds.storage_name)));
            return null;
        }

        if (!editMode) {
            String existing = ArchiveLoader.getStorageUrl(name);
            if (existing != null) {
                logView.setTextColor(getResources().getColor(ColorResources.warn_text));
                logView.setText(getString(StringIds.samestorage));
                return null;

            }
        }


        if (name.equalsIgnoreCase("usb")) {
            logView.setTextColor(getResources().getColor(ColorResources.warn_text));
            logView.setText(getString(StringIds.samestorage4).replace("{0}", name));
            return null;
        }

        String url = buildUrl(scheme, hostAndPath, pwd);

        String conf = ArchiveLoader.findStorageName(url);
        if (!editMode && (conf != null)) {
            logView.setTextColor(getResources().getColor(ColorResources.warn_text));
            logView.setText(getString(StringIds.samestorage3).replace("{0}", conf));
            return null;
        }

        if (replaceMode) {
             ArchiveLoader.replaceStorage(nameField.getText().toString(), url);
        } else
            ArchiveLoader.addStorage(nameField.getText().toString(), url);

        MainActivity.notifyStorageChanged(this);

        return url;
    }

    String getSelectedScheme() {
        if (sharedRadio.isChecked())
            return "gdr2://";
        else if (publicRadio.isChecked())
            return "gdr3://";

        return "gdrv://";
    }

    /**
     * Replaces the ad banner. Any running controller is stopped first, and a new fixed banner is
     * created only when adMode is 1 and an ad container was found.
     */
    public void refreshAdView() {
        if (adBox == null)
            return;

        if (adController != null) {
            adController.stopRefresh();
        }

        if (MainActivity.adMode == 1) {
            adController = AdBannerController.createFixedBanner(adBox, this);
            adController.flushPending();
        }
    }

    public void goHelp(View v) {
        BrowserUtils.openUrl(this, "https://blog.example/222005860602");
    }

    /**
     * Builds the screen and chooses the mode from the intent extras: a name extra means edit, the
     * replace flag means re-authorise, and neither means add. Radio states are set before their
     * listeners are attached, so the initial setup fires no listener callbacks.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Only a recreated instance (non-null saved state) re-runs the app initialisation and
        // reloads settings.
        if (b != null) {
            MainActivity.initActivity(this);
            MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
        }

        AppUtils.applyTheme(this, false);

        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        float screenDiag = AppUtils.getScreenDiagonalRounded(getWindowManager().getDefaultDisplay());

        // Screens whose rounded diagonal exceeds 9.0 get the layout wrapped with a background and
        // use a different ad container id.
        if (screenDiag > 9.0f) {
            setContentView(BrowserUtils.inflateWithBackground(LayoutIds.remote_settings2, this));
            if (MainActivity.adMode == 1)
                adBox = (ViewGroup)findViewById(ViewIds.adbox2);
        } else {
            setContentView(LayoutIds.remote_settings2);
            if (MainActivity.adMode == 1)
                adBox = (ViewGroup)findViewById(ViewIds.adbox);
         }

        nameField = (EditText)findViewById(ViewIds.name);
        nameField.requestFocus();

        primaryButton = (Button)findViewById(ViewIds.bg3);
        secondaryButton = (Button)findViewById(ViewIds.bg5);
        AppUtils.setTextColorAlt(primaryButton);
        AppUtils.applyTextTheme(secondaryButton);

        BrowserUtils.adjustTextScale16(primaryButton);
        BrowserUtils.adjustTextScale6(secondaryButton);

        // Shared by the name and public-address fields. Any edit clears the log and re-evaluates
        // the primary label from the edited text.
        TextWatcher watcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                logView.setText("");
                updateButtonForUrl(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }
        };
        nameField.addTextChangedListener(watcher);

        privateRadio = (RadioButton)findViewById(ViewIds.prv);
        sharedRadio = (RadioButton)findViewById(ViewIds.shared);
        publicRadio = (RadioButton)findViewById(ViewIds.pub);
        pubAddrField = (EditText)findViewById(ViewIds.pubaddr);
        pubAddrField.addTextChangedListener(watcher);

        pubAddrField.setHint("https://drive.google.com/...");
        logView = (TextView)findViewById(ViewIds.log);
        EditText user = (EditText)findViewById(ViewIds.username);

        Intent i = getIntent();
        final String existingName = i.getStringExtra("name");

        editMode = (existingName != null);
        replaceMode = i.getBooleanExtra("replace", false);

        originalUrl = "";
        folderPath = "/";
        ConnectionSpec connSpec = null;

        // Replace mode keeps the storage type: radios for the other types are disabled. A public
        // entry shows its decoded address in a locked field.
        if (replaceMode) {
             email = i.getStringExtra("email");
             originalUrl = i.getStringExtra("url");
             connSpec = ConnectionSpec.parse(originalUrl);
             if ((connSpec.type & StorageUris.FLAG_SHARED) != 0) {
                privateRadio.setEnabled(false);
                privateRadio.setChecked(false);
                sharedRadio.setChecked(true);
                publicRadio.setEnabled(false);
            } else if ((connSpec.type & StorageUris.FLAG_PUBLIC) != 0) {
                privateRadio.setEnabled(false);
                privateRadio.setChecked(false);
                sharedRadio.setEnabled(false);
                publicRadio.setChecked(true);
                pubAddrField.setVisibility(View.VISIBLE);
                lockField(pubAddrField);
                folderPath = BrowserUtils.decodeLink(connSpec.hostAndPath);
                pubAddrField.setText(folderPath);
            } else {
                sharedRadio.setEnabled(false);
                publicRadio.setEnabled(false);
            }
        } else if (!editMode)  {
            // Only the email comes from the intent here; the token is read later from the actn
            // extra.
            email = i.getStringExtra("email");
        } else {
            // Edit mode reads the account, token and type back from the stored URL. The radios
            // stay enabled so the type can be changed, which the primary button then confirms with
            // a dialog.
            originalUrl = ArchiveLoader.getStorageUrl(existingName);
            connSpec = ConnectionSpec.parse(originalUrl);
            user.setText(connSpec.user);
            email = connSpec.user;
            token = connSpec.password;

            if ((connSpec.type & StorageUris.FLAG_SHARED) != 0) {
                privateRadio.setChecked(false);
                sharedRadio.setChecked(true);
              } else if ((connSpec.type & StorageUris.FLAG_PUBLIC) != 0) {
                publicRadio.setChecked(true);
                privateRadio.setChecked(false);
                pubAddrField.setVisibility(View.VISIBLE);
                folderPath = BrowserUtils.decodeLink(connSpec.hostAndPath);
                pubAddrField.setText(folderPath);
            }
        }

        // Each radio listener acts only on becoming checked. It unchecks the other two, then
        // refreshes the address field visibility, the label and the duplicate warning.
        privateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    sharedRadio.setChecked(false);
                    publicRadio.setChecked(false);
                    pubAddrField.setVisibility(View.INVISIBLE);
                    logView.setText("");
                    updateButtonForName(existingName);
                    updateStorageWarning();
                }
            }
        });

        sharedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    privateRadio.setChecked(false);
                    publicRadio.setChecked(false);
                    pubAddrField.setVisibility(View.INVISIBLE);
                    logView.setText("");
                    updateButtonForName(existingName);
                    updateStorageWarning();
                }
            }
        });

        publicRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                   privateRadio.setChecked(false);
                   sharedRadio.setChecked(false);
                   pubAddrField.setVisibility(View.VISIBLE);
                   // Choosing public starts with an empty address, which also triggers the text
                   // watcher.
                   pubAddrField.setText("");
                   logView.setText("");
                   updateButtonForName(existingName);
                   updateStorageWarning();
                }
            }
        });

        // The account field is display-only and greyed out.
        lockField(user);
        user.setTextColor(getResources().getColor(ColorResources.mylightgrey4));

        if (editMode || replaceMode)
            nameField.setTextColor(getResources().getColor(ColorResources.mylightgrey4));

        if (adBox != null)
           adBox.setVisibility(View.VISIBLE);

        primaryButton.setBackgroundResource(AppUtils.getMainButtonRes());
        primaryButton.setTextColor(AppUtils.getAccentAltColor());

        logView.setTextColor(getResources().getColor(((MainActivity.themeFlags & 0xff00) == 0x100) ? ColorResources.mycharcol : ColorResources.mylightgrey2));

        // Replace mode fetches a fresh token off the UI thread. TokenSuccessHandler wires the
        // buttons once it arrives, and trySave refuses while authInProgress is set.
        if (replaceMode) {
            TextView text = (TextView)findViewById(ViewIds.title);
            text.setText(getString(StringIds.editgdr)+"("+getString(StringIds.reauth)+")");
            lockField(nameField);
            nameField.setText(existingName);
            authInProgress = true;
            AppUtils.runInBackground(new TokenTask(this, user), this);
        } else if (editMode) {
                TextView text = (TextView)findViewById(ViewIds.title);
                text.setText(StringIds.editgdr);
                nameField.setText(existingName);
                lockField(nameField);
                logView.setText(StringIds.editgdr_desc);
                primaryButton.setText(StringIds.listup);

                // Edit-mode primary action. An unchanged scheme and address return the stored URL
                // as is; a change asks for confirmation, then rewrites the entry with the existing
                // token.
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        String fpath = "/";
                        String scheme = getSelectedScheme();

                        // A public folder must start with the Drive address prefix shown as the
                        // hint; anything else is rejected with a message.
                        if (scheme.equals("gdr3://")) {
                            fpath = pubAddrField.getText().toString();
                            if (!fpath.startsWith("https://drive.google.com/")) {
                                logView.setText(getString(StringIds.isempty2).replace("{0}", getString(StringIds.folderid)));

                                return;
                            }
                        }

                        if (originalUrl.startsWith(scheme) && folderPath.equals(fpath)) {
                            final Intent i = new Intent();
                             i.putExtra("url", originalUrl);

                            setResult(RESULT_OK, i);
                            finish();
                            return;
                        } else {
                            final String fpathFinal = fpath; // must be final to be captured in anonymous class
                            new MessageDialog(AddGDriveActivity.this,
                                    getString(StringIds.info),
                                    getString(StringIds.modechanged).replace("{0}", existingName)) {

                                @Override
                                public void onPositive() {
                                    // Reuses the token from the stored URL's second separated
                                    // field and encodes the address, the same form the add-mode
                                    // path passes to trySave.
                                    final String url = buildUrl(scheme, BrowserUtils.encodeLink(fpathFinal),
                                            originalUrl.split(StorageUris.RECORD_SEPARATOR)[1]);

                                    ArchiveLoader.replaceStorage(existingName, url);
                                    // deleteBook is called with the old URL. That URL is also
                                    // returned under the replaced extra, so the caller gets both
                                    // old and new.
                                    BrowserUtils.deleteBook(AddGDriveActivity.this, originalUrl);
                                    final Intent i = new Intent();
                                    i.putExtra("url", url);
                                    i.putExtra("replaced", originalUrl);

                                    AddGDriveActivity.this.setResult(RESULT_OK, i);
                                    AddGDriveActivity.this.finish();
                                }
                            }.showDialog();
                        }
                    }
                });
                secondaryButton.setText(StringIds.closefile);

                secondaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        finish();
                    }
                });
        } else {
            TextView text = (TextView)findViewById(ViewIds.title);
            text.setText(StringIds.addgdr);
            logView.setText(StringIds.please);

            // The token arrives as the actn extra. Without it the screen shows an error and no
            // button actions are set here.
            token = i.getStringExtra("actn");

            if (token != null) {
                user.setText(email);

                // Saves, stores the token for the email, and returns the URL as the activity
                // result.
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        String fpath = "/";
                        String scheme = getSelectedScheme();

                        if (scheme.equals("gdr3://")) {
                            fpath = pubAddrField.getText().toString();
                            if (!fpath.startsWith("https://drive.google.com/")) {
                                logView.setText(getString(StringIds.isempty2).replace("{0}", getString(StringIds.folderid)));

                                return;
                            }
                        }

                        final String url = trySave(scheme, BrowserUtils.encodeLink(fpath), token);

                        if (url == null)
                            return;

                        GoogleDriveHelper.storeToken(email, token);

                        final Intent i = new Intent();
                        i.putExtra("url", url);

                        setResult(RESULT_OK, i);
                        finish();
                    }
                });
                // Same checks and save as the primary button, but finishes without setting a
                // result.
                secondaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        String fpath = "/";
                        String scheme = getSelectedScheme();

                        if (scheme.equals("gdr3://")) {
                            fpath = pubAddrField.getText().toString();
                            if (!fpath.startsWith("https://drive.google.com/")) {
                                logView.setText(getString(StringIds.isempty2).replace("{0}", getString(StringIds.folderid)));

                                return;
                            }
                        }

                        if (trySave(scheme, BrowserUtils.encodeLink(fpath), token) == null)
                            return;

                        GoogleDriveHelper.storeToken(email, token);
                        finish();
                    }
                });

                // Initial duplicate check for the default selection, private at the root path.
                String conf = ArchiveLoader.findStorageName(buildUrl("gdrv://", "/", token));
                if (!editMode && (conf != null)) {
                    logView.setTextColor(getResources().getColor(ColorResources.warn_text));
                    logView.setText(getString(StringIds.samestorage3).replace("{0}", conf));
                } else
                logView.setText("");
            } else {
                logView.setTextColor(getResources().getColor(ColorResources.warn_text));
                logView.setText(StringIds.addnotgdrive);
            }
        }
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

    /**
     * The banner runs only while the window has focus. Gaining focus rebuilds it; losing focus
     * stops the controller and drops it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            refreshAdView();
         } else {
            // focus lost: release the banner
            if (adController != null) {
                adController.stopRefresh();
                adController = null;
            }
        }
    }
}
