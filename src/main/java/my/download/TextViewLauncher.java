/*
 * Launcher activity that resolves an incoming intent into a document in the background, then
 * forwards it to one of three viewer activities. onCreate loads settings and history, clones the
 * intent and calls launchFromIntent, which runs loadFileAsync; the result lands in the static
 * viewState, which applyLaunchArgs, openArchiveEntry and startViewer all read or write. From that
 * state it offers the image viewer, hands content to a copy step, unlocks a password-protected
 * archive and opens its entry, or reports an error. The viewer is started for a result, and
 * onActivityResult either relaunches the same intent with unlocked set or shows the recent dialog
 * and finishes.
 */
package my.download;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.dorvitra.BrowserUtils;

public class TextViewLauncher extends Activity {

    /**
     * Becomes true only after a viewer returns without the "closed" extra; startViewer then adds
     * the unlocked extra.
     */
    private boolean unlocked;
    // Fully-resolved open state, populated by loadFileAsync and consumed by startViewer.
    static TextViewActivity.OpenResult viewState;
    /**
     * Set once in onCreate and read by every launchFromIntent call.
     */
    private android.content.Intent launchIntent;
    /**
     * Set in onCreate before any launch; startViewer reads its width and the fullscreen code sets
     * system UI flags on it.
     */
    private View decorView;

    private void applyLaunchArgs(String[] m) {
        if (m != null) {
            int index = m[1].indexOf(':');
            int p = 0;
            int o = 0;
            if (index < 0) {
                p = Integer.parseInt(m[1]);
            } else {
                p = Integer.parseInt(m[1].substring(0, index));
                o = Integer.parseInt(m[1].substring(index + 1));
            }
            String t = (m.length > 4 ? m[4] : null);
            // z is null when m has no third field, or when m[2] is empty or "-", so select then
            // receives null.
            String z = (m.length <= 2 || m[2].length() <= 0 || m[2].equals("-") ? null : m[2]);
            if (m.length > 5) {
                viewState.fontId = m[5];
                if (m.length > 6) {
                    viewState.option = AppUtils.parseIntOr(m[6], 0);
                }
            }
            ((BookPageSource) viewState.document).setPendingAnchor(t);
            viewState.historyFound = true;
            viewState.document.select(z);
            viewState.line = p;
            viewState.subIndex = o;
        }
    }

    /**
     * Chooses the viewer from askFlags: StyleRecycleViewActivity when bit 0x200000 is set and
     * getPosition() is 16, otherwise TextRecycleViewActivity when bit 0x100000 is set, otherwise
     * TextViewActivity. For example askFlags 0x300000 with position 4 skips the first test and
     * gives TextRecycleViewActivity. A non-null m is stored in viewState.extras; null leaves the
     * previous value.
     */
    private void startViewer(String[] m) {
        if (m != null) viewState.extras = m;
        android.content.Intent intent = null;
        if (((MainActivity.askFlags & 0x200000) != 0) && viewState.document.getPosition() == 16) {
            intent = new android.content.Intent(this, StyleRecycleViewActivity.class);
        } else if ((MainActivity.askFlags & 0x100000) != 0) {
            intent = new android.content.Intent(this, TextRecycleViewActivity.class);
        } else {
            intent = new android.content.Intent(this, TextViewActivity.class);
        }
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("fromlauncher", true);
        // getWidth reports 0 if the decor view has not been laid out yet.
        intent.putExtra("width", decorView.getWidth());
        intent.putExtra("fromMain", false);
        // unlocked is false until onActivityResult sets it, so the first launch never sends this
        // extra.
        if (unlocked) intent.putExtra("unlocked", true);
        // The launcher stays until the viewer returns, so onActivityResult can relaunch or close.
        startActivityForResult(intent, 0);
    }

    /**
     * Prompts for an archive password; errorMsg is null on the first ask and the invalid-password
     * text after a failed unlock. The message is password2 when the header is encrypted, otherwise
     * password followed by the header name. A wrong entry clears the cache and calls this method
     * again, so the user is asked until the unlock succeeds or they cancel.
     */
    private void showPasswordDialog(final ArchiveDocument archive, final String[] m, String errorMsg, final TextView txt) {
        txt.setText(StringIds.invalidimage5);
        PasswordDialog dialog = new PasswordDialog(this, getString(StringIds.invalidimage5), AppUtils.styleDescriptionRange(BrowserUtils.isHeaderEncrypted2(archive.getHeader()) ? getString(StringIds.password2) : getString(StringIds.password) + "\n\n- " + archive.getHeaderName(), 0, 0), errorMsg) {
            @Override
            public void onPasswordEntered(CharSequence password, boolean save) {
                // Async: unlock attempt, then handle the result
                final boolean[] ok = new boolean[1];
                txt.setText(StringIds.first_level);
                // runAsyncTask gets the unlock step and the result step; the ok array carries the
                // unlock outcome from the first to the second.
                AppUtils.runAsyncTask(
                        () -> { checkPassword(ok, archive, password); },
                        () -> { handlePasswordResult(ok, save, archive, password, m, txt); },
                        TextViewLauncher.this);
            }
            private static void checkPassword(final boolean[] ok, final ArchiveDocument archive, CharSequence password) {
                ok[0] = archive.unlock(password.toString());
            }
            private void handlePasswordResult(boolean[] ok, boolean save, ArchiveDocument archive, CharSequence password, String[] m, TextView txt) {
                if (ok[0]) {
                    Uri uri = archive.getUri();
                    // The cached value is the password, a tab, then System.currentTimeMillis();
                    // when save is off any cached password is removed instead.
                    if (save) PasswordDialog.cachePassword(uri, password + "\t" + System.currentTimeMillis());
                    else PasswordDialog.removeCachedPassword(uri);
                    // Retry full resolve flow
                    try {
                        // openArchiveEntry ends in startViewer; a failure while reading the entry
                        // only shows the nofile toast here.
                        openArchiveEntry(archive);
                    } catch (Exception e) {
                        Toast.makeText(TextViewLauncher.this, StringIds.nofile, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    PasswordDialog.removeCachedPassword(archive.getUri());
                    showPasswordDialog(archive, m, getString(StringIds.invalidpass), txt);
                }
            }
            @Override
            public void onCancel() {
                // Cancel closes and releases the archive before finishing, since no viewer takes
                // it over.
                archive.close();
                archive.release();
                finish();
            }
        };
        dialog.applyDialogSize();
    }

    /**
     * Picks the archive entry to open, makes it viewState.document and starts the viewer. The
     * entry name is the fifth tab field of the archive's history line, so "a\tb\tc\td\tbook.epub"
     * gives book.epub. An epub entry becomes a BookPageSource and an extension accepted by
     * isKindleExtension goes through openBook; both restore position from the entry's own history
     * line. Any other name, including none, falls back to archive.getEntryFile(). All three
     * callers turn a thrown exception into a nofile toast.
     */
    void openArchiveEntry(ArchiveDocument archive) throws java.io.IOException {
        String uriPath = archive.getUri().getPath();
        String entry = null;
        String line = MainActivity.findHistoryEntry(uriPath, null);
        if (line != null) {
            String[] b = line.split("\t");
            // Lines with fewer than five fields leave entry null.
            if (b.length > 4) entry = b[4];
        }
        String entryName = entry;
        String ext = AppUtils.getExtension(entryName);
        if ("epub".equals(ext)) {
            File file = archive.getEntryFile(entryName);
            // The last argument is whether askFlags bit 0x200000 is set, the same bit startViewer
            // tests.
            viewState.document = new BookPageSource(file, this, (MainActivity.askFlags & 0x200000) != 0);
            // History is looked up under the extracted file's absolute path, not the archive's, so
            // each entry has its own saved position.
            String entryLine = MainActivity.findHistoryEntry(file.getAbsolutePath(), null);
            if (entryLine != null) applyLaunchArgs(entryLine.split("\t"));
        } else if (AppUtils.isKindleExtension(ext)) {
            File file = archive.getEntryFile(entryName);
            viewState.document = BookPageSource.openBook(file, this, (MainActivity.askFlags & 0x200000) != 0);
            String entryLine = MainActivity.findHistoryEntry(file.getAbsolutePath(), null);
            if (entryLine != null) applyLaunchArgs(entryLine.split("\t"));
        } else {
            File cached = archive.getEntryFile();
            // Without a cache file, viewState.document stays the archive, and the viewer starts with
            // it anyway.
            if (cached != null) {
                // Built with the same entryPath form ForceTextDialog records, joining the archive
                // path and the entry file's name.
                String innerUri = ArchiveDocument.entryPath(uriPath, cached.getName(), false);
                ImageViewActivity.rememberRecentFile(innerUri, this, true);
                // The entry file's own extension picks the epub constructor or openBook; no
                // history line is applied on this path.
                if ("epub".equals(AppUtils.getExtension(cached.getName()))) {
                    viewState.document = new BookPageSource(cached, this, (MainActivity.askFlags & 0x200000) != 0);
                } else {
                    viewState.document = BookPageSource.openBook(cached, this, (MainActivity.askFlags & 0x200000) != 0);
                }
            }
        }
        // Passing null keeps whatever viewState.extras already held.
        startViewer(null);
    }

    /**
     * Always resolves the cloned launchIntent with no launch arguments; onCreate and
     * onActivityResult both start here.
     */
    void launchFromIntent() {
        loadFileAsync(launchIntent, null);
    }

    /** Resolves the intent in the background, then routes to the matching viewer. */
    void loadFileAsync(final android.content.Intent fileIntent, final String[] launchM) {
        // The status text is shown before resolving, and each branch below then changes it
        // (copying, first_level or the password prompt).
        final TextView txt = ((TextView) findViewById(ViewIds.txt));
        txt.setVisibility(View.VISIBLE);

        // The first runnable resolves the intent into viewState, reading the "archive" extra with
        // false as default; the second routes on the result.
        AppUtils.runAsyncTask(new Runnable() {
                    public void run() {
                        try {
                            // If this throws, viewState is cleared so the checks below report the
                            // failure instead of reusing an earlier launch's state.
                            viewState = TextViewActivity.resolveIntent(TextViewLauncher.this, fileIntent, fileIntent.getBooleanExtra("archive", false));
                        } catch (Exception ex) {
                            // handled below through viewState
                            viewState = null;
                        }
                    }
                },
                new Runnable() {
                    public void run() {
                        // Option 1024 is checked before anything else: the user is asked whether
                        // to reopen in the image viewer, and either answer finishes this launcher.
                        if (viewState != null && viewState.option == 1024) {
                            new MessageDialog(TextViewLauncher.this, getString(StringIds.askviewer), getString(StringIds.launchas).replace("{0}", getString(StringIds.imageviewer)), getString(StringIds.imageviewer)) {
                                @Override
                                public void onPositive() {
                                    android.content.Intent intent = new android.content.Intent(TextViewLauncher.this, ImageViewLauncher.class);
                                    // The image viewer gets the same data URI and all extras, plus
                                    // viewState.errorMessage under "history".
                                    intent.setData(fileIntent.getData());
                                    android.os.Bundle extras = fileIntent.getExtras();
                                    if (extras != null) intent.putExtras(extras);
                                    intent.putExtra("history", viewState.errorMessage);
                                    startActivity(intent);
                                    finish();
                                }

                                @Override
                                public void onNegative() {
                                    finish();
                                }
                            }.showDialog();
                            return;
                        }

                        // Remaining routes in order: needsSpecialReader or a non-null document
                        // opens something; option 16 and option 15 show their own toasts and
                        // finish after 100 ms; anything else, including a null viewState, shows
                        // nofile and reports the error.
                        if (viewState != null && (viewState.needsSpecialReader || viewState.document != null)) {
                            if (viewState.needsSpecialReader) {
                                // Needs copy to local
                                txt.setText(StringIds.copying);
                                android.net.Uri data = fileIntent.getData();
                                android.os.Bundle extras = fileIntent.getExtras();
                                // Without a data URI the content comes from the EXTRA_STREAM
                                // extra, as in a share intent; with neither, the launcher
                                // finishes.
                                final android.net.Uri origUri = data == null && extras != null
                                        ? (android.net.Uri) extras.get("android.intent.extra.STREAM") : data;
                                if (origUri == null) {
                                    Toast.makeText(TextViewLauncher.this, StringIds.nofile, Toast.LENGTH_SHORT).show();
                                    finish();
                                    return;
                                }
                                final NumberProgressBar pro = ((NumberProgressBar) findViewById(ViewIds.pro));
                                final Button button = ((Button) findViewById(ViewIds.helpbtn));
                                pro.setVisibility(View.VISIBLE);
                                // Two-step close: the first tap changes the label to the closefile
                                // text, and a tap while it already shows that text finishes the
                                // launcher.
                                button.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        String s = getString(StringIds.closefile);
                                        if (s.equals(button.getText().toString())) finish();
                                        else button.setText(s);
                                    }
                                });
                                button.setVisibility(View.VISIBLE);
                                // The copy runs with the progress bar, button and status text, and
                                // viewState.unreadable is passed through to resolveAndCopy.
                                AppUtils.runInBackground(() -> { startCopy(pro, button, txt, origUri, fileIntent); }, TextViewLauncher.this);
                            } else {
                                // Documents whose getPosition() is 4 are treated as
                                // ArchiveDocument and never reach startViewer directly.
                                if (viewState.document.getPosition() == 4) {
                                    ArchiveDocument archive = (ArchiveDocument) viewState.document;
                                    // Password check required?
                                    boolean expectedType = archive.getStatus() == 2;
                                    // A password is asked only when getStatus() is 2 and
                                    // getEncryption() is 1, 2 or 3; status 2 with encryption 0
                                    // opens directly, and so does status 1 whatever the
                                    // encryption.
                                    boolean needsPassword = expectedType &&
                                            (archive.getEncryption() == 1 || archive.getEncryption() == 2 || archive.getEncryption() == 3);
                                    if (needsPassword) {
                                        // A cached password is tried first; only when none is
                                        // cached does the dialog appear at once with no error
                                        // text.
                                        String cached2 = PasswordDialog.getCachedPassword(archive.getUri());
                                        if (cached2 != null) {
                                            // Auto-retry with cached password
                                            txt.setText(StringIds.first_level);
                                            // This step posts the dialog and the toast through
                                            // runOnUiThread, since both touch the UI.
                                            AppUtils.runInBackground(() ->
                                                    {
                                                        // A cached password that no longer works is dropped, and
                                                        // the dialog asks again, as after a wrong entry.
                                                        if (!archive.unlock(cached2)) {
                                                            PasswordDialog.removeCachedPassword(archive.getUri());
                                                            runOnUiThread(() -> showPasswordDialog(archive, launchM, getString(StringIds.invalidpass), txt));
                                                            return;
                                                        }
                                                        try {
                                                            openArchiveEntry(archive);
                                                        } catch (Exception ex) {
                                                            runOnUiThread(() -> Toast.makeText(TextViewLauncher.this, StringIds.nofile, Toast.LENGTH_SHORT).show());
                                                        }
                                                    },
                                                    TextViewLauncher.this);
                                        } else {
                                            showPasswordDialog(archive, launchM, null, txt);
                                        }
                                        // Returning here keeps the unencrypted path below from
                                        // opening the archive a second time.
                                        return;
                                    }
                                    // Unencrypted archive: open the entry directly
                                    try {
                                        openArchiveEntry(archive);
                                    } catch (Exception ex) {
                                        Toast.makeText(TextViewLauncher.this, StringIds.nofile, Toast.LENGTH_SHORT).show();
                                    }
                                    return;
                                }
                                // Other documents go straight to the viewer with the arguments
                                // given to loadFileAsync, which are null when launched from the
                                // intent.
                                startViewer(launchM);
                            }
                        } else if (viewState != null && viewState.option == 16) {
                            Toast.makeText(TextViewLauncher.this, StringIds.cannotexpress, Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(TextViewLauncher.this::finish, 100);
                        } else if (viewState != null && viewState.option == 15) {
                            Toast.makeText(TextViewLauncher.this, StringIds.nofile, Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(TextViewLauncher.this::finish, 100);
                        } else {
                            Toast.makeText(TextViewLauncher.this, StringIds.nofile, Toast.LENGTH_SHORT).show();
                            // With a null viewState no details are sent; otherwise the report has
                            // the form "code:<option>\nerror:<errorMessage>", and finish is passed
                            // as the callback.
                            AppUtils.reportError(TextViewLauncher.this, viewState != null ? "code:" + viewState.option + "\nerror:" + viewState.errorMessage : null, TextViewLauncher.this::finish);
                        }
                    }
                }
                , TextViewLauncher.this);
    }

    /**
     * Called from the runInBackground step of loadFileAsync; hands on the intent's MIME type and
     * viewState.unreadable.
     */
    void startCopy(final NumberProgressBar pro, final Button button, TextView txt, android.net.Uri origUri, android.content.Intent fileIntent) {
        ImageViewLauncher.resolveAndCopy(this, pro, button, txt, origUri, fileIntent.getType(), viewState.unreadable);
    }

    /**
     * Request 0 comes from startViewer: RESULT_OK without a true "closed" extra sets unlocked and
     * resolves the intent again; "closed" true, or any other request code, shows the recent dialog
     * and finishes. A null data intent or a non-OK result returns without finishing. Any exception
     * in the try block is ignored and ends in finish.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 0) {
                if (data == null || resultCode != RESULT_OK) return;
                if (!data.getBooleanExtra("closed", false)) {
                    unlocked = true;
                    launchFromIntent();
                    return;
                }
            }
            BrowserUtils.showRecentDialog(this, null, null);
        } catch (Exception ex) {
            // ignore
        }
        finish();
    }

    /**
     * launchIntent must be cloned and decorView set before launchFromIntent, because the resolve
     * reads the intent and startViewer reads the view's width; that is why the launch comes last.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.setCurrentActivity(this);

        android.content.SharedPreferences pref = getSharedPreferences("guelga-pref", MODE_PRIVATE);
        MainActivity.initActivity(this);
        MainActivity.loadSettings(pref);
        MainActivity.saveHistory(pref, this);
        ActivityTracker.syncOnStart(false, this, null);

        AppUtils.applyTheme(this, false);
        decorView = getWindow().getDecorView();
        // Any fullscreenMode above 0 sets FLAG_FULLSCREEN; only mode 2 adds a listener that hides
        // the navigation bar again in sticky immersive mode whenever it reappears.
        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (MainActivity.fullscreenMode == 2) { //sticky
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                });
            }
        }

        setContentView(LayoutIds.launcher);
        // Build the tiled pattern drawable
        android.content.res.Resources res = getResources();
        android.graphics.drawable.BitmapDrawable bmp = new android.graphics.drawable.BitmapDrawable(res, AppUtils.decodeRawBitmap(res, DrawableIds.pattern));
        bmp.setTileModeX(android.graphics.Shader.TileMode.REPEAT);
        bmp.setTileModeY(android.graphics.Shader.TileMode.REPEAT);
        ((TextView) findViewById(ViewIds.title)).setText(StringIds.textview_title);

        // Cloned before any resolve, so later relaunches start from the same intent the activity
        // was created with.
        launchIntent = (android.content.Intent) getIntent().clone();
        AdBannerController.initOnce(this, true);
        launchFromIntent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Orientation is locked on every resume, and mode 2 hides the navigation bar again because
        // the listener only reacts to later visibility changes.
        AppUtils.lockCurrentOrientation(this);
        if (MainActivity.fullscreenMode == 2) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
