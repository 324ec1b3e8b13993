/*
 * Lists downloadable content packages and installs them into per-title folders on external
 * storage. On resume with an empty list and a live network, a progress dialog runs a background
 * job that either fetches the catalogue from the server or reads the cached copy, parses it into
 * ContentItems, and then attaches ItemAdapter on the UI thread. Each row shows the title with its
 * size text, plus a detail button (showList) and a download/open button (downloadNovel).
 * Downloading hands off to DownloadOnShowListener and DownloadTask, which call downloadFile,
 * extractZip and hasMatchingMetFile in that order and report back through runOnUiThread. openItem
 * returns the chosen folder to the caller and finishes. A banner ad starts and stops with window
 * focus.
 */
package my.dorvitra;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import my.download.AdBannerController;
import my.download.MainActivity;
import my.download.MessageDialog;
import my.download.R;

public class DownloadActivity extends ListActivity {
  /**
   * One catalogue entry. The constructor takes the title line split on "/" in Korean, English,
   * Japanese order. A title line with fewer than three parts throws
   * ArrayIndexOutOfBoundsException, which reaches the catch in onResume's background job.
   */
  class ContentItem {
    public ContentItem(String[] fields) {
      titleKo = fields[0];
      titleEn = fields[1];
      titleJa = fields[2];
    }
    /**
     * File names listed after the size line. hasMatchingMetFile and showItemList both use them.
     */
    ArrayList<String> files = new ArrayList<String>();
    /**
     * Second line of an entry; DownloadTask passes it as the download target folder.
     */
    String subtitle;
    String sizeText;
    String titleKo;
    String titleJa;
    String titleEn;
    /**
     * Recomputed from disk on every getView and set to true by DownloadTask after a successful
     * install.
     */
    boolean installed;
    @Override
    public String toString() {
      return titleKo + "/" + titleJa + "/" + titleEn + "\n"
          + subtitle + "\n" + files;
    }
  }

  /**
   * Cached on each row view's tag so that recycled rows skip findViewById.
   */
  static class ViewHolder {
    TextView label;
    Button detailButton;
    Button downloadButton;

    public ViewHolder(TextView view, Button detailButton, Button downloadButton) {
      label = view;
      this.detailButton = detailButton;
      this.downloadButton = downloadButton;
    }
  }

  public class ItemAdapter extends ArrayAdapter<ContentItem> {
    LayoutInflater inflater;

    public ItemAdapter(Context context) {
      // Backed by the shared items list, so the list must be filled before the adapter is created.
      super(context, R.layout.file_row3, items);
      inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      TextView label;
      Button detailButton;
      Button downloadButton;

      if (convertView == null) {
        view = inflater.inflate(R.layout.file_row3, parent, false);
        label = (TextView) view.findViewById(R.id.label);
        detailButton = (Button) view.findViewById(R.id.detail);
        downloadButton = (Button) view.findViewById(R.id.download);
        ViewHolder holder = new ViewHolder(label, detailButton, downloadButton);
        view.setTag(holder);
      } else {
        view = convertView;
        ViewHolder holder = (ViewHolder) view.getTag();
        label = holder.label;
        detailButton = holder.detailButton;
        downloadButton = holder.downloadButton;
      }

      ContentItem item = items.get(position);
      File dir = new File(contentDir, item.titleEn);

      // Lists the item's folder on disk every time a row is bound.
      item.installed = hasMatchingMetFile(dir, item);
      downloadButton.setText(item.installed ? R.string.openfree : R.string.download);
      // Both buttons carry the item in their tag; downloadNovel and showList read it back from the
      // clicked view.
      downloadButton.setTag(item);
      detailButton.setTag(item);

      downloadButton.setBackgroundResource(UiHelper.primaryButtonBackground());
      downloadButton.setTextColor(UiHelper.buttonTextColor());

      detailButton.setBackgroundResource(UiHelper.secondaryButtonBackground());
      detailButton.setTextColor(UiHelper.buttonTextColor());

      // bits 16-23 of the display options pick the title language (0 = follow the system locale)
      int mode = (MainActivity.themeFlags >> 16) & 0xff;
      String name;
      // For example, themeFlags 0x00030000 gives mode 3 and the Japanese title; any value above 3
      // falls back to English.
      switch (mode) {
      case 0: {
        // Only Korean and Japanese locales get their own titles; every other language shows the
        // English one.
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals(Locale.KOREAN.getLanguage())) {
          name = item.titleKo;
        } else if (lang.equals(Locale.JAPANESE.getLanguage())) {
          name = item.titleJa;
        } else {
          name = item.titleEn;
        }
      } break;
      case 1: name = item.titleKo; break;
      case 2: name = item.titleEn; break;
      case 3: name = item.titleJa; break;
      default: name = item.titleEn; break;
      }
      // For example, a title "Foo" with size text "3.2MB" shows as "Foo(3.2MB)".
      label.setText(name + "(" + item.sizeText + ")");
      return view;
    }
  }

  /**
   * Non-null while a banner exists; startAd replaces it, and focus loss and onDestroy stop it and
   * clear it.
   */
  AdBannerController adController = null;
  ViewGroup adContainer;
  /**
   * The dialog opened by showItemList, dismissed in onConfigurationChanged.
   */
  MessageDialog currentDialog;

  /**
   * Set by showList and cleared when its dialog closes; onConfigurationChanged uses it to show the
   * dialog again.
   */
  ContentItem selectedItem;

  /**
   * focused mirrors window focus. DownloadTask sets downloading for the length of its run, and
   * downloadNovel refuses to start another download while it is set.
   */
  boolean focused, downloading;

  /**
   * Picked once in onCreate; downloadFile and fetchList both build requests from it.
   */
  String baseUrl;

  /**
   * Each item is unpacked into a subfolder named by its English title.
   */
  final File contentDir = new File(Environment.getExternalStorageDirectory(), "maru");
  /**
   * Deleted whenever a fresh list is fetched.
   */
  final File contentFile = new File(contentDir, "content.dat");
  /**
   * Cached copy of the last fetched list; isListStale compares its modification day with today.
   */
  final File listFile = new File(contentDir, "content2.dat");

  /**
   * Filled by parseList on a background thread and read by the adapter on the UI thread.
   */
  final ArrayList<ContentItem> items = new ArrayList<ContentItem>();

  /**
   * onCreate picks one entry by the current time modulo the array length.
   */
  final String[] serverUrls = new String[] {
    "https://mirror-one.example/action.do?version=2",
    "https://mirror-two.example/action.do?version=2",
    "https://mirror-three.example/action.do?version=2",
  };

  /**
   * Runs on the background thread, so the status text is posted to the UI thread. The dest name
   * must resolve strictly inside the archive's folder, or it throws IOException. An existing
   * folder of that name is deleted first so old files do not remain. Returns the extraction
   * folder.
   */
  final File extractZip(File file, String dest, final TextView tv) throws IOException {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        tv.setText(R.string.installing);
      }
    });

    // For example, a dest of "../x" resolves outside the parent folder and is rejected.
    File destDir = new File(file.getParentFile(), dest);
    if (!isInside(file.getParentFile(), destDir)) {
      throw new IOException("invalid folder name: " + dest);
    }
    if (destDir.exists()) {
      new FileDeleter(this).delete(destDir);
    }
    destDir.mkdirs();

    // Entry names are decoded with the encoding given by UiHelper.zipEncoding().
    ZipFile zipFile = new ZipFile(file, UiHelper.zipEncoding());
    try {
    byte[] buf = new byte[8192];

    Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
    while (entries.hasMoreElements()) {
      ZipArchiveEntry entry = entries.nextElement();
      File outFile = new File(destDir, entry.getName());
      // skip entries whose names would place them outside the target folder
      if (!outFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
        continue;
      }
      if (entry.isDirectory()) {
        outFile.mkdirs();
        continue;
      }
      // Parent folders are created per file because an archive may hold a file without a separate
      // entry for its directory.
      outFile.getParentFile().mkdirs();
      InputStream is = zipFile.getInputStream(entry);
      try {
        OutputStream out = new FileOutputStream(outFile);
        try {
          int c;
          while ((c = is.read(buf)) > 0) {
            out.write(buf, 0, c);
          }
          out.flush();
        } finally {
          out.close();
        }
      } finally {
        is.close();
      }
    }
    } finally {
      zipFile.close();
    }
    return destDir;
  }

  /**
   * Requests baseUrl plus "&target=" and the folder, with a 5-second connect timeout. Returns null
   * on a non-2xx status, when destDir cannot be created, or when the title would place the file
   * outside destDir. Otherwise returns the finished temporary file. Stream errors propagate as
   * IOException.
   */
  final File downloadFile(File destDir, String title, String folder, final TextView tv) throws IOException {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        tv.setText(R.string.connecting);
      }
    });

    String urlStr = baseUrl + "&target=" + folder;
    HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
    try {
      urlConnection.setConnectTimeout(5000);
      // For example, 404 / 100 is 4, so it returns null; 200 or 204 give 2 and continue.
      if (urlConnection.getResponseCode() / 100 != 2) {
        return null;
      }
      // getContentLength gives -1 when the length is unknown; no percentage is then shown.
      final int total = urlConnection.getContentLength();
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (total > 0) {
            tv.setText(getString(R.string.downloading) + "  00%");
          } else {
            tv.setText(R.string.downloading);
          }
        }
      });

      int c;
      InputStream is = (InputStream) urlConnection.getContent();
      byte[] buf = new byte[8192];
      if (!destDir.exists() && !destDir.mkdirs()) {
        return null;
      }
      long prev = System.currentTimeMillis();
      // temporary file name gets a time-based four-digit suffix
      long rnd = 1000 + (prev % 9000);
      // For example, a clock reading whose remainder mod 9000 is 3345 gives rnd 4345 and the file
      // "Title.4345". The range 1000 to 9999 keeps the suffix at four digits.
      File outFile = new File(destDir, title + "." + rnd);
      // A title containing path separators or ".." is rejected here.
      if (!isInside(destDir, outFile)) {
        return null;
      }
      FileOutputStream fos = new FileOutputStream(outFile);
      // Stays false if the copy loop throws, so the finally block deletes the partial file.
      boolean done = false;
      try {
      int loaded = 0;
      while ((c = is.read(buf)) > 0) {
        fos.write(buf, 0, c);
        loaded += c;
        long now = System.currentTimeMillis();
        // Progress is posted at most about once per 100 ms, and only when the total is known.
        if (total > 0 && now - prev > 100) {
          prev = now;
          // Widened to long before multiplying so large files do not overflow int; 512000 of
          // 1024000 bytes gives 50.
          final int percent = (int) ((long) loaded * 100 / total);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Pads to a fixed width: 5 shows "  05%", 42 shows "  42%", and 100 shows " 100%".
              if (percent > 99) {
                tv.setText(getString(R.string.downloading) + " " + percent + "%");
              } else if (percent > 9) {
                tv.setText(getString(R.string.downloading) + "  " + percent + "%");
              } else {
                tv.setText(getString(R.string.downloading) + "  0" + percent + "%");
              }
            }
          });
        }
      }
      fos.flush();
      done = true;
      } finally {
        fos.close();
        if (!done) {
          outFile.delete();
        }
      }
      return outFile;
    } finally {
      urlConnection.disconnect();
    }
  }

  /**
   * True only for strict descendants: the separator appended to the base makes base itself fail.
   * Canonical paths resolve ".." and symbolic links before comparing.
   */
  private static boolean isInside(File base, File f) throws IOException {
    return f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
  }

  // Each entry is a "ko/en/ja" title line, then the download target, the size text
  // and the file names, closed by a "--" line.
  private void parseList(final InputStream is, final OutputStream os) throws IOException {
    final Charset utf8 = Charset.forName("UTF8");
    BufferedReader br = new BufferedReader(new InputStreamReader(is, utf8));
    ContentItem item = null;
    for (String line = null; ; ) {
      line = br.readLine();
      if (line == null) break;
      // For example, the lines "A/B/C", "folder", "3MB", "x.met", "--" yield an item titled A/B/C
      // with subtitle "folder", size "3MB" and one file. The "--" line resets item so the next
      // line starts a new entry. Items are appended and never cleared here.
      if (item == null) {
        item = new ContentItem(line.split("/"));
        items.add(item);
      } else if (line.equals("--")) {
        item = null;
      } else if (item.subtitle == null) {
        item.subtitle = line;
      } else if (item.sizeText == null) {
        item.sizeText = line;
      } else {
        item.files.add(line);
      }
      // Every line is echoed with a newline, so the cached file parses back into the same items.
      if (os != null) {
        os.write(line.getBytes(utf8));
        os.write('\n');
      }
    }
  }

  /**
   * Returns the item's absolute folder path as the "dir" extra with RESULT_OK, switches
   * MainActivity.viewPager to page 0, and closes this screen.
   */
  final void openItem(ContentItem item) {
    Intent data = new Intent();
    data.putExtra("dir", new File(contentDir, item.titleEn).getAbsolutePath());
    setResult(RESULT_OK, data);
    MainActivity.viewPager.setCurrentItem(0);
    finish();
  }

  /**
   * True only when dir exists and holds a file ending in ".met" whose name appears in item.files.
   * For example, files ["a.met","a.txt"] with "a.met" on disk gives true. dir.list returns null on
   * an I/O error, which gives false.
   */
  boolean hasMatchingMetFile(File dir, ContentItem item) {
    if (dir.exists()) {
      ArrayList<String> files = new ArrayList<String>();
      files.addAll(item.files);
      String[] names = dir.list(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
          return filename.endsWith(".met");
        }
      });
      if (names != null) {
        for (String name : names) {
          if (files.contains(name)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Reads the cached list without rewriting it; items are appended to whatever the list already
   * holds.
   */
  private void loadListFile() throws IOException {
    InputStream is = new FileInputStream(listFile);
    try {
      parseList(is, null);
    } finally {
      is.close();
    }
  }

  /**
   * Requires a 2xx response, or it throws IOException. It writes every parsed line to listFile. On
   * failure the partial file is deleted, so the next isListStale sees no file and fetches again.
   */
  private void fetchList() throws IOException {
    items.clear();
    HttpURLConnection urlConnection = (HttpURLConnection) new URL(baseUrl).openConnection();
    try {
      urlConnection.setConnectTimeout(5000);
      if (urlConnection.getResponseCode() / 100 != 2) {
        throw new IOException("reponse code=" + urlConnection.getResponseCode());
      }
      InputStream is = (InputStream) urlConnection.getContent();
      if (!contentDir.exists()) {
        contentDir.mkdirs();
      }
      if (contentFile.exists()) {
        contentFile.delete();
      }
      FileOutputStream os = new FileOutputStream(listFile);
      boolean complete = false;
      try {
        parseList(is, os);
        os.flush();
        complete = true;
      } finally {
        os.close();
        if (!complete) {
          listFile.delete();
        }
      }
    } finally {
      urlConnection.disconnect();
    }
  }

  /**
   * Compares yyyyMMdd strings in the default time zone. A list fetched at 23:59 yesterday is stale
   * after midnight; one fetched earlier today is not.
   */
  private boolean isListStale() {
    if (!listFile.exists()) {
      return true;
    }
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    return !sdf.format(new Date()).equals(sdf.format(new Date(listFile.lastModified())));
  }

  /**
   * Joins the selected item's file names with newlines, and substring(1) drops the leading one. An
   * item with no files gets the error dialog instead. Both dialogs clear selectedItem when closed.
   */
  void showItemList() {
    if (selectedItem != null) {
      StringBuilder sb = new StringBuilder();
      for (String s : selectedItem.files) {
        sb.append('\n').append(s);
      }
      currentDialog = sb.length() > 0
          ? new MessageDialog(this, getString(R.string.viewlist), sb.substring(1), false, false) {
                @Override public void onClosed() {
                  selectedItem = null;
                }}
          : new MessageDialog(this, getString(R.string.err), getString(R.string.nolist), false, false) {
                @Override public void onClosed() {
                  selectedItem = null;
                }};
      currentDialog.showDialog();
    }
  }

  /**
   * Click handler for a row's download/open button. An installed item opens directly. Otherwise a
   * progress dialog is shown, and its show event starts DownloadTask, unless a download is already
   * running.
   */
  public void downloadNovel(View view) {
    final ContentItem item = (ContentItem) view.getTag();
    if (item == null) {
      return;
    }
    if (item.installed) {
      openItem(item);
    } else if (!downloading) {
      DownloadOnShowListener listener = new DownloadOnShowListener(this, item, view);
      UiHelper.showProgress(this, listener);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    UiHelper.applyConfiguration(this);
    if (focused) {
      startAd();
    } else {
      if (currentDialog != null) {
        currentDialog.dismissDialog();
      }
      if (selectedItem != null) {
        focused = false;
        showItemList();
      } else {
        focused = true;
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UiHelper.initActivity(this, false);
    setContentView(R.layout.downlayout);

    // Any positive fullscreenMode hides the status bar.
    if (MainActivity.fullscreenMode > 0) {
      getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    adContainer = (ViewGroup) findViewById(R.id.adbox);
    // Only adMode 1 shows the ad area; startAd likewise creates a banner only for that mode.
    if (MainActivity.adMode == 1) {
      adContainer.setVisibility(View.VISIBLE);
    }

    // For example, a clock reading of 1000 ms gives 1000 % 3 = 1 and the second server.
    baseUrl = serverUrls[(int) (System.currentTimeMillis() % serverUrls.length)];
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops banner refresh so the controller does not keep running after the activity is gone.
    if (adController != null) {
      adController.stopRefresh();
      adController = null;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    int v = MainActivity.orientation;
    // A value of 4 maps to full-sensor rotation; any other value is passed through as an
    // ActivityInfo orientation constant.
    if (v == 4) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    } else {
      setRequestedOrientation(v);
    }
    UiHelper.applyWindowSettings(getWindow(), MainActivity.fullscreenMode);

    // The list loads only while items is empty, so later resumes reuse it. With no connection an
    // error dialog shows, and nothing retries until the next resume.
    if (items.isEmpty()) {
      ConnectivityManager cm =
          (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = cm.getActiveNetworkInfo();
      if (info == null || !info.isConnected()) {
        new MessageDialog(this, getString(R.string.err), getString(R.string.nointernet), false, false).showDialog();
      } else {
        UiHelper.showProgress(this, new DialogInterface.OnShowListener() {
          @Override
          public void onShow(final DialogInterface dialog) {
            // The work runs off the UI thread once the progress dialog is visible; both the
            // success and error paths dismiss the dialog from the UI thread.
            final Runnable r = new Runnable() {
              @Override
              public void run() {
                try {
                  if (isListStale()) {
                    fetchList();
                  } else {
                    loadListFile();
                  }
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      UiHelper.dismissDialog(dialog);
                      setListAdapter(new ItemAdapter(DownloadActivity.this));
                    }
                  });
                } catch (Exception e) {
                  // The error text is cut to at most 100 characters for the dialog.
                  final String errorName = UiHelper.errorText(e);
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      UiHelper.dismissDialog(dialog);
                      new MessageDialog(DownloadActivity.this, getString(R.string.err), errorName.substring(0, Math.min(100, errorName.length())), false, false) {
                      }.showDialog();
                    }
                  });
                }
              }
            };
            UiHelper.runInBackground(r, DownloadActivity.this);
          }
        });
      }
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Gaining focus starts the banner; losing it stops the banner and drops the controller.
    focused = hasFocus;
    if (focused) {
      startAd();
    } else if (adController != null) {
      adController.stopRefresh();
      adController = null;
    }
  }

  /**
   * Click handler for a row's detail button; the clicked view's tag holds the row's item.
   */
  public void showList(View view) {
    selectedItem = (ContentItem) view.getTag();
    showItemList();
  }

  public void startAd() {
    // Any current banner is stopped before a new one is created, so two never refresh at once.
    if (adController != null) {
      adController.stopRefresh();
    }
    if (MainActivity.adMode == 1) {
      adController = AdBannerController.createFixedBanner(adContainer, this);
      adController.flushPending();
    }
  }
}
