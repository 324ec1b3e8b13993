/*
 * An activity that takes the intent it was started with and parses it on a background thread into
 * the static currentState. On the UI thread it then picks one path: offer the text viewer, convert
 * an unsupported file into a cached document, copy a content-provider stream into the cache, ask
 * for a password, or start one of the image viewers. Copies and conversions finish by calling
 * startViewer again with a new intent, so every path goes back through the same parse-and-dispatch
 * step. When a viewer returns RESULT_OK without "closed", onActivityResult parses the original
 * intent again. The text of the help button is the shared signal between its click listener and
 * the copy loop.
 */
package my.download;

import content.ContentSource;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.dorvitra.BrowserUtils;
import my.dorvitra.FileUtils3;
import my.dorvitra.PdfDocumentCache;

public class ImageViewLauncher extends Activity {

	// set by the background parse, read by the dispatch Runnable
	static ImageViewActivity.OpenResult currentState;

	/**
	 * Copy of the starting intent. Every relaunch after a viewer returns parses this same intent
	 * again.
	 */
	private Intent launchIntent;
	/**
	 * Set once a viewer has returned RESULT_OK. Every later launch then passes the "unlocked"
	 * extra to the viewer.
	 */
	private boolean unlocked;
	/**
	 * Window decor view, kept for the immersive-mode flags and for the "width" extra given to the
	 * viewer.
	 */
	private View decorView;

	/**
	 * Reads name, size and date of the URI (or the pending file) and opens it.
	 */
	private void openUri(final Uri uri, final File pendingFile, final TextView textView, final TextView viewNameView) {
		final ContentResolver contentResolver = getContentResolver();
		Cursor cursor = null;
		try {
			// A pending file from the parse is read directly. Its title is the URI's last path
			// segment, and its size and date come from the file itself.
			if (pendingFile != null) {
				final File file = pendingFile;
				showDownload(uri, uri.getLastPathSegment(), new ContentSource() {
					@Override
					public InputStream getInputStream() {
						try {
							return new FileInputStream(file);
						} catch (Throwable e) {
							// The original exception, for example FileNotFoundException, leaves
							// getInputStream as it is and is not wrapped, even though the method
							// declares no checked exceptions.
							throw rethrowUnchecked(e);
						}
					}

					@Override
					public long getSize() {
						return file.length();
					}

					// rethrows checked exceptions without declaring them
					private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
						// The cast to T is erased, so nothing is checked at run time and the same
						// exception object is thrown.
						throw (T) thrown;
					}
				}, file.lastModified(), textView, viewNameView);
				return;
			} else {
				// Query once for title, size, and date
				cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED}, null, null, null);
				// Only a row that has a DISPLAY_NAME column goes on. No row, no name column or any
				// exception all end in showNoFile below.
				if (cursor != null && cursor.moveToFirst()) {
					int nameCol = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (nameCol >= 0) {
						final String title = AppUtils.decodeMimeWord(cursor.getString(nameCol));
						final int size0;
						int sizeCol = cursor.getColumnIndex(OpenableColumns.SIZE);
						if (sizeCol >= 0) {
							// A missing SIZE or DATE_MODIFIED column falls back to 0, and both
							// values are narrowed to int.
							size0 = (int) cursor.getLong(sizeCol);
						} else {
							size0 = 0;
						}
						final int date0;
						int dateCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
						if (dateCol >= 0) {
							date0 = (int) cursor.getLong(dateCol);
						} else {
							date0 = 0;
						}
						// The cursor is closed here because this branch returns before reaching
						// the close at the end of the method.
						cursor.close();
						final int size = size0;
						showDownload(uri, title, new ContentSource() {
							@Override
							public InputStream getInputStream() {
								try {
									// Each call opens a fresh stream from the provider.
									return contentResolver.openInputStream(uri);
								} catch (Throwable e) {
									throw rethrowUnchecked(e);
								}
							}

							@Override
							public long getSize() {
								// This is the size from the query, which is 0 when the provider
								// gave no SIZE column.
								return size;
							}

							// rethrows checked exceptions without declaring them
							private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
								throw (T) thrown;
							}
						}, date0, textView, viewNameView);
						return;
					}
				}
			}
		} catch (Exception e) {
		}
		// Reached when the query gave no usable row or something threw. The cursor may still be
		// open at that point.
		if (cursor != null) {
			cursor.close();
		}
		// Posted through runOnUiThread, so the toast and finish run on the UI thread whichever
		// thread calls openUri.
		runOnUiThread(() -> showNoFile());
	}

	/**
	 * Copies the URI content stream to a temp file, then calls back to UI thread.
	 */
	static void copyStream(final Activity instance, final NumberProgressBar mProgressBar, final Button mhelpBtn, final TextView mDescriptionView, final String fileName, final int size, InputStream in, final boolean requirePermission) {
		// Declared outside the try so the catch can close it when the copy fails.
		FileOutputStream outputStream = null;
		try {

			// A size of 0 means unknown. In that case in.available() becomes the total for the
			// percentage, and that value is only an estimate of the bytes readable without
			// blocking.
			int fileSize = (size == 0) ? in.available() : size;
			// The same ProgressState object is posted to the UI thread after every chunk. It
			// carries the bar and the done and total counts.
			ProgressHelper.ProgressState mCallback= new ProgressHelper.ProgressState();
			mCallback.progressBar=mProgressBar;
			mCallback.totalCount=fileSize;
			
			// The bar is reset to 0 out of 100 before any bytes are read.
			instance.runOnUiThread(new Runnable() {
				public void run() {
					mProgressBar.setProgress(0);
					mProgressBar.setMax(100);
				}
			});

			// The button's text doubles as the cancel flag. The click listener in startViewer
			// switches it to this string, and the loop compares against it before each write.
			String closeStr = instance.getString(R.string.closefile);
			// Only the last name component is kept, so a provider name such as a/b/c.pdf is
			// written as c.pdf inside the cache directory.
			String baseName = new File(fileName).getName();
			// An empty name, "." or ".." throws, and the catch below turns the button into Close.
			if (baseName.isEmpty() || baseName.equals(".") || baseName.equals("..")) {
				throw new IOException("Invalid file name: " + fileName);
			}
			File file = new File(instance.getCacheDir() + File.separator + baseName);
			// This two-slot array is filled only by getReferrerCacheFile and is carried through
			// OpenAfterCopyTask as lastFiles. When the cache file already exists it stays as two
			// nulls.
			String[] lastFiles = new String[2];

			// An existing cache file with this name is overwritten in place. Otherwise
			// BrowserUtils chooses the target file.
			if (!file.exists()) {
				file = BrowserUtils.getReferrerCacheFile(instance, baseName, lastFiles);
			}
			outputStream = new FileOutputStream(file);
			int read;
			int readTotal = 0;
			// The buffer holds 40960 bytes, so a 100000-byte stream takes three reads (40960,
			// 40960, 18080) and three progress updates.
			byte[] bytes = new byte[40960];
			// A read that returns 0 also ends the loop, as does -1 at the end of the stream.
			while ((read = in.read(bytes)) > 0) {
				String btnStr = mhelpBtn.getText().toString();
				// Cancel is checked before each chunk is written. The partial file is then
				// deleted, the streams are closed and nothing is opened.
				if (closeStr.equals(btnStr)) {
					// user pressed close button
					outputStream.flush();
					outputStream.close();
					file.delete();
					in.close();
					return;
				}

				outputStream.write(bytes, 0, read);
				readTotal += read;
				mCallback.doneCount=readTotal;
				// After two full chunks doneCount is 81920. Against a total of 163840, that is
				// half the bar.
				instance.runOnUiThread(mCallback);
			}

			outputStream.flush();
			outputStream.close();
			in.close();

			// The copy is kept for the viewer and only marked for deletion when the VM exits.
			file.deleteOnExit();

			// open file
			instance.runOnUiThread(new OpenAfterCopyTask(mProgressBar,mhelpBtn,mDescriptionView,instance,file,requirePermission,lastFiles));
		} catch (Exception e) {
			// Both streams are closed without letting a second IOException escape this catch.
			closeQuietly(outputStream);
			closeQuietly(in);
			// copy failed: the button now closes the launcher

			instance.runOnUiThread(new Runnable() {
				public void run() {
					// With the text set to Close, the next click finishes the launcher through the
					// listener set in startViewer.
					mhelpBtn.setText(instance.getString(R.string.closefile));
				}
			});
		}
	}

	/**
	 * Resolves URI metadata (filename, size) then copies content to a temp file.
	 */
	static void resolveAndCopy(final Activity instance, final NumberProgressBar mProgressBar, final Button mhelpBtn, final TextView mDescriptionView, final Uri uri, String contentType, final boolean requirePermission) {
		// Runs in the background and reports back only through runOnUiThread, either via
		// copyStream or via the no-file toast.
		final ContentResolver contentResolver = instance.getContentResolver();
		try {

			// Query once and reuse
			Cursor cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
			String fileName = null;
			int fileSize = 0;
			// With a DISPLAY_NAME, the provider's name and size are used at once. Without one, an
			// extension is guessed from the MIME type or from the file header.
			if (cursor != null && cursor.moveToFirst()) {
				int nameCol = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (nameCol >= 0) {
					fileName = AppUtils.decodeMimeWord(cursor.getString(nameCol));
					int sizeCol = cursor.getColumnIndex(OpenableColumns.SIZE);
					if (sizeCol >= 0) {
						// fileSize stays 0 when there is no SIZE column, and copyStream then falls
						// back to in.available().
						fileSize = (int) cursor.getLong(sizeCol);
					}
					cursor.close();
					InputStream in = contentResolver.openInputStream(uri);
					copyStream(instance, mProgressBar, mhelpBtn, mDescriptionView, fileName, fileSize, in, requirePermission);
					return;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			// From here the type comes from the provider. For example, application/zip for a URI
			// whose last segment is 42 gives the name 42.zip.
			contentType = contentResolver.getType(uri);
			if (contentType != null) {
				if (AppUtils.isPdfMime(contentType)) {
					fileName = uri.getLastPathSegment() + ".pdf";
				} else if (contentType.equals("text/plain")) {
					fileName = uri.getLastPathSegment() + ".txt";
				} else if (contentType.equals("application/zip")) {
					fileName = uri.getLastPathSegment() + ".zip";
				} else if (contentType.equals("application/x-rar-compressed")) {
					fileName = uri.getLastPathSegment() + ".rar";
				} else if (contentType.equals("application/x-7z-compressed")) {
					fileName = uri.getLastPathSegment() + ".7z";
				} else if (AppUtils.isEpubMime(contentType)) {
					fileName = uri.getLastPathSegment() + ".epub";
				} else {
					// Other types are sniffed from up to 16 leading bytes. The stream is closed
					// and opened again for the copy, because the bytes already read cannot be
					// pushed back.
					InputStream in = contentResolver.openInputStream(uri);
					byte[] tmpBuf = new byte[16];
					int readLen = in.read(tmpBuf);
					in.close();
					// readLen may be -1 on an empty stream and is passed on as it is. A null
					// result leaves fileName null.
					String ext = ImageViewActivity.detectExtension(tmpBuf, readLen);
					if (ext != null) {
						fileName = uri.getLastPathSegment() + "." + ext;
					}
				}
				if (fileName != null) {
					InputStream in = contentResolver.openInputStream(uri);
					// Size 0 here makes copyStream use in.available() as the total.
					copyStream(instance, mProgressBar, mhelpBtn, mDescriptionView, fileName, 0, in, requirePermission);
				}
			}
			// Covers both a null MIME type and an unrecognised header.
			if (fileName == null) {
				instance.runOnUiThread(() -> showNoFileAndFinish(instance));
			}
		} catch (Exception e) {
			// Any failure, including a provider that refuses to open the stream, shows the toast
			// and finishes.
			instance.runOnUiThread(() -> showNoFileAndFinish(instance));
		}
	}

	/**
	 * Accepts null and swallows IOException, so cleanup after a failed copy cannot throw over the
	 * first failure.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	private void showNoFile() {
		Toast.makeText(ImageViewLauncher.this, R.string.nofile, Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Static form for callers that hold only an Activity, such as resolveAndCopy.
	 */
	private static void showNoFileAndFinish(Activity instance) {
		Toast.makeText(instance, R.string.nofile, Toast.LENGTH_SHORT).show();
		instance.finish();
	}

	/**
	 * Shows the toast only and leaves the launcher open.
	 */
	private void showPdfError() {
		Toast.makeText(ImageViewLauncher.this, R.string.pdferror, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs in the background when a converted file is already readable. A file that fails to load
	 * is deleted, so the next attempt converts it again.
	 */
	private void openCachedFile(final File file, final Uri uri, final String viewName) {
		PdfDocumentCache md = new PdfDocumentCache(file, ImageViewLauncher.this);
		if (md.load(false, null) == false) {
			md.close();
			file.delete();
			runOnUiThread(() -> showPdfError());
		} else {
			// update last modified time
			file.setLastModified(System.currentTimeMillis());
			md.setUri(uri, viewName);
			MainActivity.copyTask = md;
			Intent uriIntent = new Intent();
			uriIntent.setData(uri);

			// Parses again with only the URI, after the loaded document has been stored in
			// MainActivity.copyTask.
			startViewer(uriIntent, false, null);
		}
	}

	/**
	 * Called on the UI thread once currentState holds an opened source. A non-null lastFiles from
	 * a copy replaces the value from the parse.
	 */
	private void launchViewer(boolean forceCurrentOrientation, String[] lastFiles) {
		if (lastFiles != null) {
			// set lastFiles
			currentState.lastFiles = lastFiles;
		}
		// Progress dialogs are dismissed before the viewer takes over.
		ProgressDialogs.dismissAll();
		Intent viewerIntent = null;
		// The low byte of aniMode2 picks the viewer: 1 or 255 gives the recycle view, 2 the
		// horizontal one, anything else ImageViewActivity.
		int t = (MainActivity.aniMode2 & 0xff);
		// For example, aniMode2 0x0102 has low byte 2 and opens the horizontal viewer, while
		// 0x01FF has low byte 255 and opens the recycle view.
		switch (t) {
			case 255:
			case 1:
				// recycle
				viewerIntent = new Intent(ImageViewLauncher.this, ImageRecycleViewActivity.class);
				break;
			case 2:
				// horizontal
				viewerIntent = new Intent(ImageViewLauncher.this, ImageRecycleViewHorizontal.class);
				break;
			default:
				viewerIntent = new Intent(ImageViewLauncher.this, ImageViewActivity.class);
				break;
		}


		// CLEAR_TOP clears any activities above an already running viewer of the same class, and
		// NO_ANIMATION skips the transition.
		viewerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// pass launcher intent
		viewerIntent.putExtra("fromlauncher", true);
		viewerIntent.putExtra("fromMain", false);
		// This is the decor width at launch time, which is 0 if the window has not been laid out
		// yet.
		viewerIntent.putExtra("width", decorView.getWidth());

		if (forceCurrentOrientation) {
			viewerIntent.putExtra("force-last", true);
		}

		if (unlocked) {
			viewerIntent.putExtra("unlocked", true);
		}

		// Landscape is flagged when MainActivity.orientation is 0 or 8, or when the screen is
		// landscape now.
		if (MainActivity.orientation == 0 || MainActivity.orientation == 8 || AppUtils.isCurrentlyLandscape(this)) {
			viewerIntent.putExtra("landscape", true);
		}

		// The launcher stays until the viewer returns, so onActivityResult can relaunch or close.
		startActivityForResult(viewerIntent, 0);
	}

	/**
	 * getConvertedFile gets the URI, extension, size and date. If that file is readable it is
	 * opened from the cache in the background; otherwise a conversion starts with progress views,
	 * a cancel button and ads.
	 */
	private void showDownload(final Uri uri, final String title, final ContentSource cs, long date0, final TextView mDescriptionView, final TextView viewNameView) {
		// For a pending file the title is the URI's last path segment, so the extension comes from
		// that segment.
		final String ext = AppUtils.getExtension(title);
		final File file = ArchiveLoader.getConvertedFile(this, uri, ext, cs.getSize(), date0);
		if (file.canRead()) {
			AppUtils.runInBackground(() -> openCachedFile(file, uri, title),
					ImageViewLauncher.this);
		} else {
			viewNameView.setVisibility(View.VISIBLE);
			mDescriptionView.setText(R.string.topdf2);
			// With adMode 1, a banner is tried first and an interstitial is shown only if the
			// banner is not shown.
			if (MainActivity.adMode == 1) {
				LinearLayout box = (LinearLayout) findViewById(ViewIds.adbox);
				box.setVisibility(View.VISIBLE);
				if (!AdBannerController.showBanner(box, this)) {
					AdBannerController.showInterstitial(this);
				}
			} else {
				AdBannerController.showInterstitial(this);
			}

			// A one-element array lets the export report its result into the callback below. The
			// file is opened only when noError[0] is above 0.
			final int[] noError = new int[1];
			final NumberProgressBar mProgressBar = (NumberProgressBar) findViewById(ViewIds.pro);
			mProgressBar.setVisibility(View.VISIBLE);
			final Button mhelpBtn = (Button)  findViewById(ViewIds.helpbtn);
			mhelpBtn.setVisibility(View.VISIBLE);
			// The button starts as Cancel and is handed to the export along with the progress
			// views.
			mhelpBtn.setText(R.string.cnl); // cancel

			BrowserUtils.startPdfExport(ImageViewLauncher.this,
					ext, cs, file, noError, mProgressBar, mDescriptionView, viewNameView, mhelpBtn, new Runnable() {
				private void showError() {
					Toast.makeText(ImageViewLauncher.this, R.string.pdferror, Toast.LENGTH_SHORT).show();
				}
				@Override
				public void run() {
					// With noError[0] still 0, the callback does nothing and the launcher stays as
					// it is.
					if (noError[0] > 0) {
						PdfDocumentCache md = null;
						md = new PdfDocumentCache(file, ImageViewLauncher.this);
						if (md.load(false, null) == false) {
							md.close();
							// ERROR
							runOnUiThread(()-> showError());
							return;
						}
						md.setUri(uri, title);
						MainActivity.copyTask = md;
						Intent uriIntent = new Intent();
						uriIntent.setData(uri);

						// Same handoff as openCachedFile: the document sits in
						// MainActivity.copyTask and only the URI is parsed again.
						startViewer(uriIntent, false, null);
					}
				}
			}, new Runnable() {
				@Override
				public void run() {
					// The second callback given to startPdfExport just finishes the launcher.
					ImageViewLauncher.this.finish();
				}
			});
		}
	}

	/**
	 * Parses the intent in the background, then handles errors, passwords and copying and launches the viewer.
	 */
	void startViewer(final Intent intent, final boolean forceCurrentOrientation, final String[] lastFiles) {
		final TextView textView = (TextView) findViewById(ViewIds.txt);
		final TextView viewNameView = (TextView) findViewById(ViewIds.desc);
		// runAsyncTask takes the background parse and a follow-up Runnable. The follow-up reads
		// currentState only after the parse has set it.
		AppUtils.runAsyncTask(new Runnable() {
			@Override
			public void run() {
				try {
					// If the parse throws, currentState is cleared so the failure is reported.
					currentState = ImageViewActivity.parseOpenIntent(ImageViewLauncher.this, intent, false, viewNameView);
					PageSource ps = currentState.source;
					if (ps != null) {
						PdfDocumentCache.closeAllExcept(ps);
					}
				} catch (Exception e1) {
					currentState = null;
				}
			}
			}, new Runnable() {
				@Override

				public void run() {
					// process after the background parse
					ImageViewActivity.OpenResult state = currentState;
					// Error code 14 asks whether to open the file in the text viewer. The original
					// data and extras go along, with currentState.error as the "history" extra.
					if (state != null && state.errorCode == 14) {
						viewNameView.setVisibility(View.GONE);

						new MessageDialog(ImageViewLauncher.this, getString(R.string.askviewer), getString(R.string.launchas).replace("{0}", getString(R.string.textviewer)), getString(R.string.textviewer)) {

							@Override
							public void onNegative() {
								// dismiss
								ImageViewLauncher.this.finish();
							}

							@Override
							public void onPositive() {
								// launch text viewer
								Intent viewerIntent = new Intent(ImageViewLauncher.this, TextViewLauncher.class);

								viewerIntent.setData(intent.getData());
								Bundle extra = intent.getExtras();
								if (extra != null) {
									viewerIntent.putExtras(extra);
								}
								viewerIntent.putExtra("history", currentState.error);
								startActivity(viewerIntent);
								ImageViewLauncher.this.finish();
							}
						}.showDialog();
					} else {
						// The three flags are checked in this order: an unsupported type goes to
						// conversion, denied access goes to copying, and a source goes to the
						// viewer. Anything else is a failure.
						if (state != null && (state.accessDenied || state.unsupportedType || state.source != null)) {
							if (state.unsupportedType) {
								Uri uri = intent.getData();
								Bundle bundle = intent.getExtras();
								if (uri == null && bundle != null) {
									// Shared content falls back to EXTRA_STREAM when the intent
									// carries no data URI.
									uri = (Uri)bundle.get(Intent.EXTRA_STREAM);
								}
								if (uri == null) {
									Toast.makeText(ImageViewLauncher.this, R.string.nofile, Toast.LENGTH_SHORT).show();
									ImageViewLauncher.this.finish();
								} else {
									// Unsupported files go to openUri for conversion, which reads
									// the parse's pendingFile instead of the URI when one is set.
									openUri(uri, currentState.pendingFile, textView, viewNameView);
								}
							} else if (state.accessDenied) {
								textView.setText(R.string.copying); // copy from content provider
								Uri uri = intent.getData();
								Bundle bundle = intent.getExtras();
								if (uri == null && bundle != null) {
									uri = (Uri)bundle.get(Intent.EXTRA_STREAM);
								}
								ImageViewLauncher instance = ImageViewLauncher.this;
								if (uri == null) {
									Toast.makeText(instance, R.string.nofile, Toast.LENGTH_SHORT).show();
									ImageViewLauncher.this.finish();
								} else {
									final NumberProgressBar mProgressBar = (NumberProgressBar) instance.findViewById(ViewIds.pro);
									final Button mhelpBtn = (Button)  instance.findViewById(ViewIds.helpbtn);
									mProgressBar.setVisibility(View.VISIBLE);
									// The same button both cancels and closes. The first click
									// sets the text to Close, which copyStream sees before its
									// next write; a click on Close finishes.
									mhelpBtn.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											String closeStr = getString(R.string.closefile);
											if (closeStr.equals(mhelpBtn.getText().toString())) {
												// close launcher
												finish();
											} else {
												// cancel copying
												mhelpBtn.setText(closeStr);
											}
										}
									});
									mhelpBtn.setVisibility(View.VISIBLE);
									final Uri finalUri = uri;
									// needsPermission travels as requirePermission and ends up as
									// the "archive" extra once the copy opens.
									AppUtils.runInBackground(() -> resolveAndCopy(
											ImageViewLauncher.this, mProgressBar, mhelpBtn, textView, finalUri, intent.getType(), currentState.needsPermission), ImageViewLauncher.this);
								}
							} else {
								// A source goes straight to launchViewer unless one of the two
								// password checks below returns first.
								if (state.source.getWidth2() == 2) {
									if (ImageViewLauncher.currentState.source.getBytesPerPixel() == 11) {
										// The check through MainActivity.checkPassword runs only
										// on SDK above 34, or above 29 with extension 31 at a
										// version above 12. Otherwise the launch goes ahead
										// unchecked.
										if (Build.VERSION.SDK_INT > 34 || (Build.VERSION.SDK_INT > 29 && SdkExtensions.getExtensionVersion(31) > 12)) {
											String cachedPassword = PasswordDialog.getCachedPassword(ImageViewLauncher.currentState.source.getUri());
											// With no cached password for this URI, success
											// launches the viewer and cancel closes the source and
											// finishes. The return stops the launch after the if
											// block from also running.
											if (cachedPassword == null) {
												PdfDocumentCache pdf = (PdfDocumentCache) ImageViewLauncher.currentState.source;
												MainActivity.checkPassword(ImageViewLauncher.this, pdf, () -> {
													// unlock success
													launchViewer(forceCurrentOrientation, lastFiles);
												}, () -> {
													ImageViewLauncher.currentState.source.close();
													ImageViewLauncher.this.finish();
												}, null);
												return;
											} else {
												PdfDocumentCache pdf = (PdfDocumentCache) ImageViewLauncher.currentState.source;
												// A cached password is applied to the source, and
												// the launch after the if block goes ahead.
												pdf.setPassword2(cachedPassword);
											}
										}
									} else if (state.source.getHeight2() == 0) {
										BitmapUtils src = (BitmapUtils) state.source;
										// Encryption values 1, 2 and 3 take the password path, and
										// any other value opens directly.
										if (src.getEncryption() == 1 || src.getEncryption() == 2 || src.getEncryption() == 3) {
											String password = PasswordDialog.getCachedPassword(src.getUri());
											// A cached password that no longer unlocks is dropped, and the
											// dialog asks again with the invalid-password text.
											String error = password == null || src.unlock(password, viewNameView) ? null : getString(R.string.invalidpass);
											if (error != null) PasswordDialog.removeCachedPassword(src.getUri());
											if (password == null || error != null) {
												// ask password via popup dialog
												ProgressDialogs.dismissAll();
												runOnUiThread(() -> MainActivity.showPasswordDialog(ImageViewLauncher.this, src,
														() -> launchViewer(forceCurrentOrientation, lastFiles), () -> {
															ImageViewLauncher.currentState.source.close();
															ProgressDialogs.dismissAll();
															ImageViewLauncher.this.finish();
														}, error, viewNameView));
												return;
											}
										}
									}
								}
								// Reached for every source that no password step stopped.
								launchViewer(forceCurrentOrientation, lastFiles);
							}
						} else {
							viewNameView.setVisibility(View.GONE);
							// Codes 16 and 15 show their toast and finish 100 ms later instead of
							// at once.
							if (state != null && state.errorCode == 16) {
								Toast.makeText(ImageViewLauncher.this, R.string.cannotexpress, Toast.LENGTH_SHORT).show();
								new Handler().postDelayed(ImageViewLauncher.this::finish, 100);
							} else if (state != null && state.errorCode == 15) {
								Toast.makeText(ImageViewLauncher.this, R.string.nofile, Toast.LENGTH_SHORT).show();
								new Handler().postDelayed(ImageViewLauncher.this::finish, 100);
							} else {
								Toast.makeText(ImageViewLauncher.this, R.string.nofile, Toast.LENGTH_SHORT).show();
								// Any other failure, including a parse that threw and left state
								// null, is reported with the code and error text when a state
								// exists. finish runs as the report's callback.
								AppUtils.reportError(ImageViewLauncher.this, currentState!=null?("code:" +currentState.errorCode+ "\nerror:" +currentState.error):null, ImageViewLauncher.this::finish);
							}
						}
					}
				}
			}, this);
	}

	/**
	 * Always parses the cloned starting intent, with no lastFiles.
	 */
	void relaunchWithIntent(boolean forceCurrentOrientation) {
		startViewer(launchIntent, forceCurrentOrientation, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// Only a RESULT_OK result with data and without closed=true parses the intent again,
			// passing on the viewer's force-last. Any other result, or an exception, shows the
			// recent dialog and finishes.
			if (requestCode == 0 && data != null && resultCode == RESULT_OK && !data.getBooleanExtra("closed", false)) {
				// Stays true for the rest of this activity, so each later viewer gets the
				// "unlocked" extra.
				unlocked = true;
				relaunchWithIntent(data.getBooleanExtra("force-last", false));
				return;
			}
		} catch (Exception e) {
		}
		// reached here if invalid result was returned
		BrowserUtils.showRecentDialog(this, null, null);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		MainActivity.setCurrentActivity(this);
		SharedPreferences pref = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		MainActivity.initActivity(this);
		MainActivity.loadSettings(pref);
		MainActivity.saveHistory(pref, this);

		ActivityTracker.syncOnStart(false, this, null);
		AppUtils.applyTheme(this, false);
		decorView = getWindow().getDecorView();
		// A fullscreenMode above 0 hides the status bar. A value of 2 also hides the navigation
		// bar, which the listener and onResume hide again.
		if (MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (MainActivity.fullscreenMode == 2) {
				// hide navigation bar
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							// hide the navigation bar again once it appears
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});
			}
		}
		setContentView(LayoutIds.launcher);
		Resources resources = getResources();

		BitmapDrawable background = new BitmapDrawable(resources, AppUtils.decodeRawBitmap(resources, DrawableIds.pattern));
		background.setTileModeX(Shader.TileMode.REPEAT);
		background.setTileModeY(Shader.TileMode.REPEAT);

		TextView textView = (TextView) findViewById(ViewIds.title);
		textView.setText(R.string.curlview_title);

		// A copy of the starting intent, reused by every relaunch.
		launchIntent = (Intent) getIntent().clone();
		AdBannerController.initOnce(this, true);
		// Starts the first background parse, and the dispatch follows once it ends.
		relaunchWithIntent(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The orientation is locked on every resume, and the immersive flags are applied again
		// here as well as in the visibility listener.
		AppUtils.lockCurrentOrientation(this);
		if (MainActivity.fullscreenMode == 2) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}
}
