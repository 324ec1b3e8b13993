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
import android.widget.TextView;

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

public class AddMSOnedriveActivity extends Activity {
	/**
	 * originalUrl stays "" unless an existing entry is being edited, when it holds that entry's
	 * stored URL. basePath is "/" or the decoded public link, and the edit-mode confirm handler
	 * compares the typed path against it.
	 */
	String originalUrl, token, uid, basePath;
	/**
	 * isExisting is true whenever a "name" extra was passed. isReplace comes from the "replace"
	 * extra, so replace mode has both flags set.
	 */
	boolean isExisting, isReplace;
	private EditText nameEdit, pubAddrEdit;
	Button confirmButton,cancelButton;
    RadioButton privateRadio,sharedRadio,pubRadio;
	TextView logView;
    ViewGroup adContainer;
    AdBannerController bannerController;


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// When the activity is recreated from saved state, the shared settings are reloaded first,
		// because the theme, fullscreen and ad fields read below depend on them.
		if(savedInstanceState!=null)
		{
            MainActivity.initActivity(this);
            MainActivity.loadSettings(getSharedPreferences("guelga-pref", MODE_PRIVATE));
		}
        AppUtils.applyTheme(this, false);
		if(MainActivity.fullscreenMode>0)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		float f=AppUtils.getScreenDiagonalRounded(this.getWindowManager().getDefaultDisplay());
		// Screens whose rounded diagonal exceeds 9 get the layout inflated with a background and
		// use the adbox2 slot; other screens use adbox. adContainer stays null unless adMode is 1,
		// which makes refreshBanner a no-op.
		if(f>9.0f)
		{
			View v0=BrowserUtils.inflateWithBackground(LayoutIds.remote_settings2, this);
	        setContentView(v0);
	        if(MainActivity.adMode==1)
	        	adContainer=(ViewGroup)findViewById(ViewIds.adbox2);
		}
		else
		{
			setContentView(LayoutIds.remote_settings2);

	        if(MainActivity.adMode==1)
	        adContainer=(ViewGroup)findViewById(ViewIds.adbox);
		}
		
        nameEdit = (EditText) findViewById(ViewIds.name);
        nameEdit.requestFocus();
        
		confirmButton = (Button) AddMSOnedriveActivity.this.findViewById(ViewIds.bg3);
		cancelButton = (Button) AddMSOnedriveActivity.this.findViewById(ViewIds.bg5);
        AppUtils.setTextColorAlt(confirmButton);
        AppUtils.applyTextTheme(cancelButton);
		BrowserUtils.adjustTextScale16(confirmButton);
		BrowserUtils.adjustTextScale6(cancelButton);

		// One watcher serves both the name field and the public-address field: any edit clears the
		// log and compares the text against basePath to pick the confirm label.
		TextWatcher nameWatcher=new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
                logView.setText("");
                updateLabelForName(s.toString());
			}
			@Override
			public void beforeTextChanged(final CharSequence s, final int start,
					final int count, final int after) {
			}
			@Override
			public void onTextChanged(final CharSequence s,final int start, final int before, final int count) {
			}
	    };	    
        nameEdit.addTextChangedListener(nameWatcher);

        privateRadio=(RadioButton) findViewById(ViewIds.prv);
        sharedRadio=(RadioButton) findViewById(ViewIds.shared);
        pubRadio=(RadioButton) findViewById(ViewIds.pub);
        
        pubAddrEdit = (EditText) findViewById(ViewIds.pubaddr);
        pubAddrEdit.addTextChangedListener(nameWatcher);
        pubAddrEdit.setHint("https://1drv.ms/...");
        
		logView = (TextView) findViewById(ViewIds.log);
        EditText username = (EditText) findViewById(ViewIds.username);

		final Intent intent = getIntent();
		isReplace=intent.getBooleanExtra("replace",false);
		final String stringExtra = intent.getStringExtra("name");
		isExisting = stringExtra != null;
		
		originalUrl="";
		basePath="/";
		// Edit mode takes uid and token from the parsed stored URL rather than from the intent,
		// then looks up the account name off the UI thread.
		if(isExisting&&!isReplace)
		{
	        originalUrl = ArchiveLoader.getStorageUrl(stringExtra);
	        ConnectionSpec spec = ConnectionSpec.parse(originalUrl);
	        uid=spec.user;
	        token=spec.password;
	        // A one-element array carries the account name from the background runnable to the UI
	        // runnable.
	        final String[] holder = new String[1];

	        AppUtils.runAsyncTask(new Runnable() {
	            @Override
	            public void run() {
	                try {
	                    // Any exception from the silent token call leaves holder[0] null, which
	                    // the second runnable reports as a warning instead of a user name.
	                    GraphHttpClient client = OneDriveAuth.acquireSilentToken(uid, false,
	                            AddMSOnedriveActivity.this, null);
	                    holder[0] = client.auth.accountName;
	                } catch (Exception e) {
	                }
	            }
	        }, new Runnable() {
	            @Override
	            public void run() {
	                String name = holder[0];

	                if (name == null) {
	                    logView.setTextColor(getResources().getColor(ColorResources.warn_text));
	                    logView.setText(StringIds.addnotoned);
	                } else
	                    username.setText(name);
	                // The stored type flags restore the radio selection. For a public entry, the
	                // address field is also shown and basePath is set to the decoded host and
	                // path, so that an unchanged link counts as "same" on confirm.
	                int type = spec.type;
	                if ((type & StorageUris.FLAG_SHARED) != 0) {
	                    privateRadio.setChecked(false);
	                    sharedRadio.setChecked(true);
	                } else if ((type & StorageUris.FLAG_PUBLIC) != 0) {
	                    pubRadio.setChecked(true);
	                    privateRadio.setChecked(false);
	                    pubAddrEdit.setVisibility(View.VISIBLE);
	                    basePath = BrowserUtils.decodeLink(spec.hostAndPath);
	                    pubAddrEdit.setText(basePath);
	                }
	            }
	        }, this);
		}
		else
		{
			// New and replace modes take the token, nickname and uid straight from the intent
			// extras, so a replaced entry is rebuilt with the freshly supplied token.
			token=intent.getStringExtra("token");
			String nickName=intent.getStringExtra("user");
			uid=intent.getStringExtra("uid");
			username.setText(nickName);
		}
		
        // The three listeners keep the radios mutually exclusive by unchecking the other two. Each
        // acts only on isChecked true, so the uncheck events it causes do nothing.
        privateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		if(isChecked)
        		{
            		sharedRadio.setChecked(false);
            		pubRadio.setChecked(false);
            		pubAddrEdit.setVisibility(View.INVISIBLE);
                    logView.setText("");
        			updateConfirmLabel(stringExtra);
        			updateStorageHint();
        		}
        	}
        });
        sharedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		if(isChecked)
        		{
            		privateRadio.setChecked(false);
            		pubRadio.setChecked(false);
            		pubAddrEdit.setVisibility(View.INVISIBLE);
                    logView.setText("");
        			updateConfirmLabel(stringExtra);
        			updateStorageHint();
        		}
        	}
        });
        pubRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		if(isChecked)
        		{
            		privateRadio.setChecked(false);
            		sharedRadio.setChecked(false);
            		pubAddrEdit.setVisibility(View.VISIBLE);
            		// Choosing public clears the address field, so updateStorageHint then returns
            		// early until a link is typed.
            		pubAddrEdit.setText("");
                    logView.setText("");
        			updateConfirmLabel(stringExtra);
        			updateStorageHint();
        		}
        	}
        });
        
        // The account name is display-only: the field is locked and greyed.
        lockEditText(username);
        username.setTextColor(getResources().getColor(ColorResources.mylightgrey4));
        if(isExisting||isReplace)
            nameEdit.setTextColor(getResources().getColor(ColorResources.mylightgrey4));
        if(adContainer!=null)adContainer.setVisibility(View.VISIBLE);
        confirmButton.setBackgroundResource(AppUtils.getMainButtonRes());
        confirmButton.setTextColor(AppUtils.getAccentAltColor());
        // A value of 1 in the second byte of themeFlags selects the charcoal log colour; any other
        // value selects light grey.
        if((MainActivity.themeFlags&0xff00)==0x100)
        	logView.setTextColor(getResources().getColor(ColorResources.mycharcol));
        else
        	logView.setTextColor(getResources().getColor(ColorResources.mylightgrey2));
        
		// Replace mode locks the name and allows only the private type, so saving always uses path
		// "/". originalUrl is still "" here, and that is what the "replaced" extra carries.
		if (isReplace) {
			((TextView) findViewById(ViewIds.title)).setText(getString(StringIds.account_private)+": "+getString(StringIds.editoned));
			lockEditText(nameEdit);
	        nameEdit.setText(stringExtra);
            sharedRadio.setEnabled(false);
            pubRadio.setEnabled(false);            
            confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					String prefix=getSelectedPrefix();
					String s=saveStorage(prefix,"/");
					if(s==null)return;
			        Intent intent1 = new Intent();
			        intent1.putExtra("url", s);	        
			        intent1.putExtra("replaced", originalUrl);
			        setResult(RESULT_OK, intent1);
			        finish();
				}
			});            
            cancelButton.setText(StringIds.cnl);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });   
            logView.setText(StringIds.reauth_desc3);
		} else if (!isExisting) {
			((TextView) findViewById(ViewIds.title)).setText(getString(StringIds.account_private)+": "+getString(StringIds.addoned));
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					String prefix=getSelectedPrefix();
					String p="/";
					if(prefix.equals("ms3://"))
					{
						p=pubAddrEdit.getText().toString();
						if(!p.startsWith("https://1drv.ms/"))
						{
							logView.setText(getString(StringIds.isempty2).replace("{0}", getString(StringIds.folderid)));
							return;
						}
					}
					String s=saveStorage(prefix,BrowserUtils.encodeLink(p));
					if(s==null)return;
			        Intent intent1 = new Intent();
			        intent1.putExtra("url", s);
			        setResult(RESULT_OK, intent1);
			        finish();
				}
			});
            // Cancel in add mode runs the same validation and save as confirm, but finishes
            // without setting a result.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					String prefix=getSelectedPrefix();
					String p="/";
					if(prefix.equals("ms3://"))
					{
						p=pubAddrEdit.getText().toString();
						if(!p.startsWith("https://1drv.ms/"))
						{
							logView.setText(getString(StringIds.isempty2).replace("{0}", getString(StringIds.folderid)));
							return;
						}
					}
					String s=saveStorage(prefix,BrowserUtils.encodeLink(p));
					if(s==null)return;
                    finish();
                }
            });  
            // On opening, warns if a private entry with this token and uid is already registered
            // under another name.
            String url=buildStoragePath("mso://", "/");
            String same=ArchiveLoader.findStorageName(url);
            if(!isExisting&&same!=null)
            {
				logView.setTextColor(getResources().getColor(ColorResources.warn_text));
				logView.setText(getString(StringIds.samestorage3).replace("{0}", same));
            }
            else
            	logView.setText("");
		}
		else
		{
			((TextView) findViewById(ViewIds.title)).setText(getString(StringIds.account_private)+": "+getString(StringIds.editoned));
	        nameEdit.setText(stringExtra);
			lockEditText(nameEdit);
            confirmButton.setText(StringIds.listup);
            confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					String prefix=getSelectedPrefix();
					String p="/";
					if(prefix.equals("ms3://"))
					{
						p=pubAddrEdit.getText().toString();
						if(!p.startsWith("https://1drv.ms/"))
						{
							logView.setText(getString(StringIds.isempty2).replace("{0}", getString(StringIds.folderid)));
							return;
						}
					}
					final String p2=p;
					if(originalUrl.startsWith(prefix)&&basePath.equals(p2))
					{
						Intent intent1 = new Intent();
						intent1.putExtra("url", originalUrl);
						setResult(RESULT_OK, intent1);
						finish();
					}
					else
					{
						// A changed type or path needs confirmation. Accepting rebuilds the URL,
						// re-points the name to it, deletes book data kept under the old URL, and
						// returns both the new and the old URL.
						new MessageDialog(AddMSOnedriveActivity.this, getString(StringIds.info),getString(StringIds.modechanged).replace("{0}", stringExtra)) {	
							@Override
							public void onPositive() {
						        String url=buildStoragePath(prefix, BrowserUtils.encodeLink(p2));
						        ArchiveLoader.replaceStorage(stringExtra, url);
						        BrowserUtils.deleteBook(AddMSOnedriveActivity.this, originalUrl);
						        Intent intent1 = new Intent();
						        intent1.putExtra("url", url);	        
						        intent1.putExtra("replaced", originalUrl);
						        setResult(RESULT_OK, intent1);
						        finish();
							}
						}.showDialog();
					}
				}
			});
            cancelButton.setText(StringIds.closefile);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });        
            logView.setText(StringIds.editone_desc);
		}
	}

	/**
	 * Shows the duplicate warning when the built URL is already registered under another name and
	 * differs from originalUrl. It returns without touching the log when the public address is
	 * blank or no token is known.
	 */
	private void updateStorageHint() {
	    String prefix = getSelectedPrefix();
	    String p;
	    if (prefix.equals("ms3://")) {
	        p = pubAddrEdit.getText().toString();
	        if (AppUtils.trimmedLength(p) == 0) return;
	    } else
	        p = "/";
	    if (token == null) return;
	    String url = buildStoragePath(prefix, p);
	    String same = ArchiveLoader.findStorageName(url);
	    if (same != null && !url.equals(originalUrl)) {
	        logView.setTextColor(getResources().getColor(ColorResources.warn_text));
	        logView.setText(getString(StringIds.samestorage3).replace("{0}", same));
	    } else
	        logView.setText("");
	}

	// 기존 저장소 편집 시, 선택한 유형이 저장된 URL과 같으면 확인 버튼을 "목록"으로 표시한다.
	private void updateConfirmLabel(String defaultUrl) {
	    // Add mode never changes the label and replace mode always shows save-and-close. In edit
	    // mode, a missing stored URL or one that does not start with the selected prefix gives
	    // save-and-close.
	    boolean resetLabel;
	    if (!isReplace) {
	        if (isExisting) {
	            String prefix = getSelectedPrefix();
	            String url = ArchiveLoader.getStorageUrl(defaultUrl);
	            if (url == null || !url.startsWith(prefix)) {
	                confirmButton.setText(StringIds.saveclose);
	                return;
	            }
	            resetLabel = true;
	        } else
	            return;
	    } else
	        resetLabel = false;
	    confirmButton.setText(resetLabel ? StringIds.listup : StringIds.saveclose);
	}

	/**
	 * Because both fields feed this method, typing a public address equal to the stored decoded
	 * link switches an edit back to the list label.
	 */
	private void updateLabelForName(String s) {
        if (!isReplace) {
            if (!isExisting)
                return;
            if (confirmButton != null) {
                if (s.equals(basePath))
                	confirmButton.setText(StringIds.listup);
                else
                	confirmButton.setText(StringIds.saveclose);
            }
        } else
        	confirmButton.setText(StringIds.saveclose);
	}

	/**
	 * Disables the field and hides its cursor, leaving its text visible.
	 */
	static void lockEditText(EditText v)
	{
		v.setCursorVisible(false);
		v.setEnabled(false);
	}
	/**
	 * Checks run in this order, and each failure shows a warning and returns null: the name is
	 * blank or longer than 8 characters ("Drive123A", at 9, fails); a new name is already taken;
	 * the name is "usb" in any case; a new URL is already registered under another name. Only
	 * after all of these is the entry added or replaced and the change broadcast.
	 */
	String saveStorage(String prefix,String p)
	{
        String name=nameEdit.getText().toString();
        
        String f="";
        if(AppUtils.trimmedLength(name)==0||name.length()>8)
        {
			logView.setTextColor(getResources().getColor(ColorResources.warn_text));
			f=getString(StringIds.isempty2).replace("{0}", getString(StringIds.storage_name));
			logView.setText(f);
			return null;
        }
        else if(!isExisting&&ArchiveLoader.getStorageUrl(name)!=null)
        {
			logView.setTextColor(getResources().getColor(ColorResources.warn_text));
			logView.setText(getString(StringIds.samestorage));
			return null;
        }
        else
        {
            if(name.equalsIgnoreCase("usb"))
            {
				logView.setTextColor(getResources().getColor(ColorResources.warn_text));
				logView.setText(getString(StringIds.samestorage4).replace("{0}", name));
				return null;
            }
            String url=buildStoragePath(prefix,p);
            String same=ArchiveLoader.findStorageName(url);
            if(!isExisting&&same!=null)
            {
				logView.setTextColor(getResources().getColor(ColorResources.warn_text));
				logView.setText(getString(StringIds.samestorage3).replace("{0}", same));
				return null;
            }
            if(isReplace)
            	ArchiveLoader.replaceStorage(nameEdit.getText().toString(), url);
            else
            	ArchiveLoader.addStorage(nameEdit.getText().toString(), url);
            MainActivity.notifyStorageChanged(this);
            return url;
        }        
	}
	
	private String buildStoragePath(String prefix, String p) {
	    String s = StorageUris.RECORD_SEPARATOR;
	    return prefix + p + s + token + s + uid;
	}

	/**
	 * Shared is tested first, then public, so private is the fallback when neither is checked.
	 */
	String getSelectedPrefix() {
        if(sharedRadio.isChecked())
        	return "ms2://";
        if(pubRadio.isChecked())
        	return "ms3://";
        return "mso://";
	}
	
	/**
	 * Any running controller is stopped before a new fixed banner is created, so only one
	 * refreshes at a time.
	 */
	public void refreshBanner() {
        if(adContainer==null)return;
        if(bannerController!=null)
        	bannerController.stopRefresh();
        if(MainActivity.adMode==1)
        {
        	bannerController=AdBannerController.createFixedBanner(adContainer, this);
        	bannerController.flushPending();
        }
	}
	
    public void goHelp(View v) {
    	BrowserUtils.openUrl(this, "https://blog.example/help/onedrive");
    }
	@Override
	public void onResume() {
		super.onResume();
		// Registers this activity with the tracker while it is visible; onStop removes it again.
		ActivityTracker.onActivityOpened(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		ActivityTracker.onActivityFinished(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	// Gaining focus starts or restarts the banner. Losing focus stops it and drops the
    	// controller, so the next gain builds a fresh one.
    	if(hasFocus)
    	{
    		refreshBanner();
    	}
    	else
    	{
    		if(bannerController!=null)
    		{
    			bannerController.stopRefresh();
    			bannerController=null;
    		}
    	}
    }
}
