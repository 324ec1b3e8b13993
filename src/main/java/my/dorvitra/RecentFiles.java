/*
 * Keeps an in-memory record of which files and folders have been read, saves and restores it, and
 * turns a read-state code into icons, tints, text colours and row backgrounds for list rows. Two
 * shared collections hold the state: readStates maps absolute paths to progress or marker strings,
 * and recentPaths holds the most recently recorded path and its ancestors. Lines of
 * MainActivity.lastFiles flow through recordReadProgress into both collections, getReadStatus
 * reads them back as a code from 0 to 3, and the apply and set methods render that code. Each
 * collection is guarded by synchronizing on itself, and the saving flag makes lookups report
 * unread and loads return early while saveReadStates writes its files.
 */
package my.dorvitra;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.storage.UsbStorage;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import my.download.R;
import my.download.AppUtils;
import my.download.DrawableIds;
import my.download.FileListOrder;
import my.download.IconBitmapCache;
import my.download.MainActivity;
import my.download.ResourceBitmaps;
import my.download.BitmapUtils;

public abstract class RecentFiles {
	/**
	 * Values take three forms: a file's progress token such as "45%" or "-"; a folder's "+"
	 * (something inside has an entry) or "100" (all read); or, for an image page, the tab-joined
	 * names of the image files whose recorded range covered it. Folder keys carry no trailing
	 * slash, which getReadStatus and pruneEmptyDirectory rely on when they append "/".
	 */
	private static TreeMap readStates = new TreeMap(); // path -> filename or
														// progress
	private static HashSet recentPaths = new HashSet();
	/**
	 * Null until a reload method creates it; until then parent.listFiles(null) in
	 * recordReadProgress lists every entry.
	 */
	private static FileFilter fileFilter;
	/**
	 * True only while saveReadStates runs; getReadStatus then returns 0 and loadReadStates returns
	 * true without reading.
	 */
	private static boolean saving;
	/**
	 * MULTIPLY filters scale each channel of the drawn bitmap by the matching channel here, so
	 * 0xffffb2b2 keeps red whole and cuts green and blue to about 70%.
	 */
	final static PorterDuffColorFilter redTint = new PorterDuffColorFilter(
			0xffffb2b2, PorterDuff.Mode.MULTIPLY);
	final static PorterDuffColorFilter blueTint = new PorterDuffColorFilter(
			0xffb2deff, PorterDuff.Mode.MULTIPLY);
	final static PorterDuffColorFilter greenTint = new PorterDuffColorFilter(
			0xffb2ffb2, PorterDuff.Mode.MULTIPLY);
	final static PorterDuffColorFilter blackTint = new PorterDuffColorFilter(
			0xffbf8686, PorterDuff.Mode.MULTIPLY);

	/**
	 * Variants used by applyItemTheme in the default palette; blackDimTint, at 0xbfbfbf, darkens
	 * every channel equally to about 75%.
	 */
	final static PorterDuffColorFilter blueDimTint = new PorterDuffColorFilter(
			0xffb2deff, PorterDuff.Mode.MULTIPLY);
	final static PorterDuffColorFilter greenDimTint = new PorterDuffColorFilter(
			0xff86bf86, PorterDuff.Mode.MULTIPLY);
	final static PorterDuffColorFilter blackDimTint = new PorterDuffColorFilter(
			0xffbfbfbf, PorterDuff.Mode.MULTIPLY);

	/**
	 * Filters for the palette chosen when bits 8 to 15 of themeFlags equal 1; channels of 0x4d
	 * (about 30%) or less make the bitmap much darker.
	 */
	final static PorterDuffColorFilter redNightTint = new PorterDuffColorFilter(
			0xff4d0000, PorterDuff.Mode.MULTIPLY);
	final static PorterDuffColorFilter blueNightTint = new PorterDuffColorFilter(
			0xff002b4d, PorterDuff.Mode.MULTIPLY);
	final static PorterDuffColorFilter greenNightTint = new PorterDuffColorFilter(
			0xff004d00, PorterDuff.Mode.MULTIPLY);
	final static PorterDuffColorFilter blackNightTint = new PorterDuffColorFilter(
			0xff4d4d4d, PorterDuff.Mode.MULTIPLY);

	/**
	 * Styles a folder row: every branch draws the same getBigFolderTrans bitmap, and only the
	 * filter and the text colours change with palette and readState, any code other than 1, 2 or 3
	 * taking the last branch. trans is an alpha from 0 to 255; tint, name and info may be null and
	 * are then skipped, but icon must not be.
	 */
	static void applyItemTheme(ImageView icon, ImageView tint, TextView name,
			TextView info, int readState, int trans, Activity ctx) {

		icon.setImageAlpha(trans);
		// Turns the alpha into a mask that keeps a colour's RGB and replaces its alpha: trans 128
		// gives 0x80ffffff, so 0xff4d0000 & mask is 0x804d0000.
		trans = trans << 24 | 0xffffff;
		// Any value other than 1 in bits 8 to 15 of themeFlags falls to the default-palette
		// branches below.
		if ((MainActivity.themeFlags & 0xff00) == 0x100) {
			if (readState == 1) {
				icon.setImageBitmap(ResourceBitmaps.getBigFolderTrans(ctx));
				icon.setColorFilter(redNightTint);
				if (tint != null) {
					tint.setColorFilter(redNightTint);
				}
				if (name != null) {
					name.setTextColor(0xff4d0000 & trans);
				}
				if (info != null) {
					info.setTextColor(0xff660000 & trans);
				}
			} else if (readState == 3) {
				icon.setImageBitmap(ResourceBitmaps.getBigFolderTrans(ctx));
				icon.setColorFilter(blueNightTint);
				if (tint != null) {
					tint.setColorFilter(blueNightTint);
				}
				if (name != null) {
					name.setTextColor(0xff002b4d & trans);
				}
				if (info != null) {
					info.setTextColor(0xff003a66 & trans);
				}
			} else if (readState == 2) {
				icon.setImageBitmap(ResourceBitmaps.getBigFolderTrans(ctx));
				icon.setColorFilter(greenNightTint);
				if (tint != null) {
					tint.setColorFilter(greenNightTint);
				}
				if (name != null) {
					name.setTextColor(0xff004d00 & trans);
				}
				if (info != null) {
					info.setTextColor(0xff006600 & trans);
				}
			} else {
				icon.setImageBitmap(ResourceBitmaps.getBigFolderTrans(ctx));
				icon.setColorFilter(blackNightTint);
				if (tint != null) {
					tint.setColorFilter(blackNightTint);
				}
				if (name != null) {
					name.setTextColor(0xff4d4d4d & trans);
				}
				if (info != null) {
					info.setTextColor(0xff666666 & trans);
				}
			}

		} else if (readState == 1) {
			icon.setImageBitmap(ResourceBitmaps.getBigFolderTrans(ctx));
			icon.setColorFilter(blackTint);
			if (tint != null) {
				tint.setColorFilter(blackTint);
			}
			if (name != null) {
				name.setTextColor(0xffbf8686 & trans);
			}
			if (info != null) {
				info.setTextColor(0xff996b6b & trans);
			}
		} else if (readState == 3) {
			icon.setImageBitmap(ResourceBitmaps.getBigFolderTrans(ctx));
			icon.setColorFilter(blueDimTint);
			if (tint != null) {
				tint.setColorFilter(blueDimTint);
			}
			if (name != null) {
				name.setTextColor(0xff86a6bf & trans);
			}
			if (info != null) {
				info.setTextColor(0xff6b8599 & trans);
			}
		} else if (readState == 2) {
			icon.setImageBitmap(ResourceBitmaps.getBigFolderTrans(ctx));
			icon.setColorFilter(greenDimTint);
			if (tint != null) {
				tint.setColorFilter(greenDimTint);
			}
			if (name != null) {
				name.setTextColor(0xff86bf86 & trans);
			}
			if (info != null) {
				info.setTextColor(0xff6b996b & trans);
			}
		} else {
			icon.setImageBitmap(ResourceBitmaps.getBigFolderTrans(ctx));
			icon.setColorFilter(blackDimTint);
			if (tint != null) {
				tint.setColorFilter(blackDimTint);
			}
			if (name != null) {
				name.setTextColor(0xffbfbfbf & trans);
			}
			if (info != null) {
				info.setTextColor(0xff999999 & trans);
			}
		}

	}

	/**
	 * Full-opacity shortcut for setFileIconWithAlpha.
	 */
	public static void setFileIcon(Activity ctx, ImageView icon, String path,
			int read) {
		setFileIconWithAlpha(ctx, icon, path, read, 255);
	}

	/**
	 * Chooses a file icon in three steps: palette from themeFlags, then whether read colouring is
	 * on (viewFlags bit 0), then the extension family, tested in a fixed order: archive, pdf, epub
	 * or Kindle, plain text, image, office, other. The first family that matches wins. Only the
	 * bitmap and the alpha change; any colour filter already on the ImageView stays.
	 */
	static void setFileIconWithAlpha(Activity ctx, ImageView icon, String path,
			int read, int trans) {
		String ext = AppUtils.getExtension(path);
		Bitmap b;
		icon.setImageAlpha(trans);
		if ((MainActivity.themeFlags & 0xff00) == 0x100) {
			// With read colouring off, the read code is ignored and every file gets its grey icon.
			if ((MainActivity.viewFlags & 1) == 0) {
				if (AppUtils.isArchiveExtension(ext)) {
					b = IconBitmapCache.getGreyZipIcon(ctx);
				} else if ("pdf".equals(ext)) {
					b = IconBitmapCache.getGreyPdfIcon(ctx);

				} else if ("epub".equals(ext) || AppUtils.isKindleExtension(ext)) {
					b = IconBitmapCache.getGreyEpubIcon(ctx);

				} else if (AppUtils.isPlainTextExtension(ext)) {
					b = IconBitmapCache.getGreyTextIcon(ctx);

				} else if (AppUtils.isImageExtension(ext)) {

					b = IconBitmapCache.getGreyImageIcon(ctx);
				} else if (AppUtils.isOfficeExtension(ext)) {

					b = IconBitmapCache.getGreyWordIcon(ctx);
				} else {

					b = IconBitmapCache.getGreyUnknownIcon(ctx);
				}
			} else {
				if (AppUtils.isArchiveExtension(ext)) {
					if (read == 1) {
						b = IconBitmapCache.getRedZipIcon(ctx);
					} else if (read == 3) {
						b = IconBitmapCache.getBlueZipIcon(ctx);
					} else if (read == 2) {
						b = IconBitmapCache.getGreenZipIcon(ctx);
					} else {
						b = IconBitmapCache.getGreyZipIcon(ctx);
					}
				} else if ("pdf".equals(ext)) {

					if (read == 1) {

						b = IconBitmapCache.getRedPdfIcon(ctx);
					} else if (read == 3) {

						b = IconBitmapCache.getBluePdfIcon(ctx);
					} else if (read == 2) {

						b = IconBitmapCache.getGreenPdfIcon(ctx);
					} else {

						b = IconBitmapCache.getGreyPdfIcon(ctx);
					}
				} else if ("epub".equals(ext) || AppUtils.isKindleExtension(ext)) {
					if (read == 1) {
						b = IconBitmapCache.getRedEpubIcon(ctx);
					} else if (read == 3) {
						b = IconBitmapCache.getBlueEpubIcon(ctx);
					} else if (read == 2) {
						b = IconBitmapCache.getGreenEpubIcon(ctx);
					} else {
						b = IconBitmapCache.getGreyEpubIcon(ctx);
					}
				} else if (AppUtils.isPlainTextExtension(ext)) {
					if (read == 1) {
						b = IconBitmapCache.getRedTextIcon(ctx);
					} else if (read == 3) {
						b = IconBitmapCache.getBlueTextIcon(ctx);
					} else if (read == 2) {
						b = IconBitmapCache.getGreenTextIcon(ctx);
					} else {
						b = IconBitmapCache.getGreyTextIcon(ctx);
					}
				} else if (AppUtils.isImageExtension(ext)) {

					// Image files have no green icon here, so codes 2 and 3 share the blue one;
					// office files below share the green one the same way.
					if (read == 1) {
						b = IconBitmapCache.getRedImageIcon(ctx);
					} else if (read == 3 || read == 2) {
						b = IconBitmapCache.getBlueImageIcon(ctx);
					} else {
						b = IconBitmapCache.getGreyImageIcon(ctx);
					}

				} else if (AppUtils.isOfficeExtension(ext)) {

					if (read == 1) {
						b = IconBitmapCache.getRedWordIcon(ctx);
					} else if (read == 3 || read == 2) {
						b = IconBitmapCache.getGreenWordIcon(ctx);
					} else {
						b = IconBitmapCache.getGreyWordIcon(ctx);
					}
				} else {

					if (read == 1) {
						b = IconBitmapCache.getRedUnknownIcon(ctx);
					} else if (read == 3) {
						b = IconBitmapCache.getBlueUnknownIcon(ctx);
					} else if (read == 2) {
						b = IconBitmapCache.getGreenUnknownIcon(ctx);
					} else {
						b = IconBitmapCache.getGreyUnknownIcon(ctx);
					}
				}

			}
		} else if ((MainActivity.viewFlags & 1) == 0) {
			if (AppUtils.isArchiveExtension(ext)) {
				b = ResourceBitmaps.getZipIcon(ctx);
			} else if ("pdf".equals(ext)) {
				b = ResourceBitmaps.getPdfIcon(ctx);

			} else if ("epub".equals(ext) || AppUtils.isKindleExtension(ext)) {
				b = ResourceBitmaps.getEpubIcon(ctx);

			} else if (AppUtils.isPlainTextExtension(ext)) {

				b = ResourceBitmaps.getTextIcon(ctx);
			} else if (AppUtils.isImageExtension(ext)) {

				b = ResourceBitmaps.getImageIcon(ctx);
			} else if (AppUtils.isOfficeExtension(ext)) {

				b = ResourceBitmaps.getWordIcon(ctx);
			} else {

				b = ResourceBitmaps.getUnknownIcon(ctx);
			}
		} else {
			if (AppUtils.isArchiveExtension(ext)) {
				if (read == 1) {

					b = ResourceBitmaps.getTintedZipPink(ctx);
				} else if (read == 3) {
					b = ResourceBitmaps.getTintedZipDark(ctx);
				} else if (read == 2) {
					b = ResourceBitmaps.getTintedZipLight(ctx);
				} else {
					b = ResourceBitmaps.getZipIcon(ctx);
				}
			} else if ("pdf".equals(ext)) {

				if (read == 1) {

					b = ResourceBitmaps.getTintedPdfPink(ctx);
				} else if (read == 3) {
					b = ResourceBitmaps.getTintedPdfDark(ctx);
				} else if (read == 2) {
					b = ResourceBitmaps.getTintedPdfLight(ctx);
				} else {
					b = ResourceBitmaps.getPdfIcon(ctx);
				}
			} else if ("epub".equals(ext) || AppUtils.isKindleExtension(ext)) {
				if (read == 1) {

					b = ResourceBitmaps.getTintedEpubPink(ctx);
				} else if (read == 3) {
					b = ResourceBitmaps.getTintedEpubDark(ctx);
				} else if (read == 2) {
					b = ResourceBitmaps.getTintedEpubLight(ctx);
				} else {
					b = ResourceBitmaps.getEpubIcon(ctx);
				}
			} else if (AppUtils.isPlainTextExtension(ext)) {
				if (read == 1) {

					b = ResourceBitmaps.getTintedTextPink(ctx);
				} else if (read == 3) {
					b = ResourceBitmaps.getTintedTextDark(ctx);
				} else if (read == 2) {
					b = ResourceBitmaps.getTintedTextLight(ctx);
				} else {
					b = ResourceBitmaps.getTextIcon(ctx);
				}
			} else if (AppUtils.isImageExtension(ext)) {

				if (read == 1) {
					b = ResourceBitmaps.getImageIconR(ctx);
				} else if (read == 3 || read == 2) {
					b = ResourceBitmaps.getImageIconC(ctx);
				} else {
					b = ResourceBitmaps.getImageIcon(ctx);
				}

			} else if (AppUtils.isOfficeExtension(ext)) {

				if (read == 1) {
					b = ResourceBitmaps.getTintedWordPink(ctx);
				} else if (read == 3 || read == 2) {
					b = ResourceBitmaps.getTintedWordLight(ctx);
				} else {
					b = ResourceBitmaps.getWordIcon(ctx);
				}
			} else {

				if (read == 1) {
					b = ResourceBitmaps.getTintedUnknownPink(ctx);
				} else if (read == 3) {
					b = ResourceBitmaps.getTintedUnknownDark(ctx);
				} else if (read == 2) {
					b = ResourceBitmaps.getTintedUnknownLight(ctx);
				} else {
					b = ResourceBitmaps.getUnknownIcon(ctx);
				}
			}

		}

		icon.setImageBitmap(b);
	}

	/**
	 * The all-ones mask leaves each chosen colour unchanged.
	 */
	public static void applyTextColor(TextView item, int read) {
		applyTextColorMasked(item, read, 0xffffffff);
	}

	/**
	 * Here trans is a full ARGB mask, not a 0 to 255 alpha as in applyItemTheme, and is ANDed with
	 * the colour as given. In the default palette an unread item gets trans itself as its colour,
	 * so the default mask yields opaque white.
	 */
	static void applyTextColorMasked(TextView item, int read, int trans) {
		if ((MainActivity.themeFlags & 0xff00) == 0x100) {
			// Starting from all ones, each AND just yields the chosen colour; read 3 gives
			// 0xff002b4d before trans is applied.
			int mask = 0xffffffff;
			if (read == 1) {
				mask &= 0xff4d0000;
			} else if (read == 3) {
				mask &= 0xff002b4d;

			} else if (read == 2) {
				mask &= 0xff004d00;
			} else {
				mask &= 0xff4d4d4d;
			}
			item.setTextColor(mask & trans);
		} else {
			if (read == 1) {
				item.setTextColor(0xffffb2b2 & trans);
			} else if (read == 3) {
				item.setTextColor(0xffb2deff & trans);
			} else if (read == 2) {
				item.setTextColor(0xffb2ffb2 & trans);
			} else {
				item.setTextColor(trans);
			}

		}
	}

	/**
	 * Same code-to-colour choice as applyTextColorMasked with softer colours and a grey 0xc0c0c0
	 * for unread in the default palette; trans is again a full ARGB mask.
	 */
	public static void applyPlainTextColor(TextView item, int read, int trans) {
		if ((MainActivity.themeFlags & 0xff00) == 0x100) {
			int mask;
			if (read == 1) {
				mask = 0xff663d3d;
			} else if (read == 3) {
				mask = 0xff3d5466;
			} else if (read == 2) {
				mask = 0xff3d663d;
			} else {
				mask = 0xff666666;
			}
			item.setTextColor(mask & trans);
		} else {
			if (read == 1) {
				item.setTextColor(0xffbf8686 & trans);
			} else if (read == 3) {
				item.setTextColor(0xff86a6bf & trans);
			} else if (read == 2) {
				item.setTextColor(0xff86bf86 & trans);
			} else {
				item.setTextColor(0xffc0c0c0 & trans);
			}

		}
	}

	/**
	 * Counts every key, so files, folders and image pages each add one.
	 */
	public static int getReadStateCount() {
		return readStates.size();
	}

	/**
	 * Records one line as the newest read: recentPaths is reset to it and, for an image, that
	 * image's earlier page marks are cleared before new ones are added.
	 */
	static void recordRead(String path, Context ctx) {
		recordReadProgress(path, null, true, ctx, true);

	}

	/**
	 * Parses one history line: an optional "v3:" prefix, then tab-separated fields with the path
	 * first, a page field second for images and an optional fourth progress field. lastDirCache
	 * maps a folder File to its page list, updateParent removes this image's earlier marks first,
	 * and related replaces the recent path. An image line needs a second field shaped like
	 * "a:b:sort/from/to" with integer sort and offsets, or the split indexes and parseInt calls
	 * throw.
	 */
	static void recordReadProgress(String path, HashMap lastDirCache,
			boolean updateParent, Context ctx, boolean related) {
		if (path.startsWith("v3:")) {
			path = path.substring(3);
		}
		String[] tokens = path.split("\t");

		File file = new File(tokens[0]);

		String p = "-";

		// A line "/s/a.pdf\tf1\tf2\t45%" stores "45%"; a line with fewer fields stores "-", which
		// getReadStatus still reports as partly read.
		if (tokens.length > 3) {
			p = tokens[3];
		}
		synchronized (recentPaths) {

			// When related is false, only the first line of a reload meets an empty set, so later
			// lines leave the recent path alone.
			if (related) {
				recentPaths.clear();
			}
			if (recentPaths.isEmpty()) {
				addPathWithParents(recentPaths, tokens[0]);
			}

		}
		synchronized (readStates) {
			File parent = file.getParentFile();
			if (AppUtils.isImagePath(tokens[0])) {
				if (parent != null) {
					// Drops the marks this image left on its siblings before the new range is
					// added, so pages outside a range that shrank stop counting as read.
					if (updateParent) {
						removeFileFromDirectory(parent.getAbsolutePath(),
								file.getName(), true);
					}

					String[] pagesInfo = tokens[1].split("/");

					// The cached list goes in and the returned list is stored back, so the next
					// image line in the same folder skips the directory listing.
					if (lastDirCache != null) {
						ArrayList pages = (ArrayList) lastDirCache.get(parent);
						pages = markPageRangeRead(file, pagesInfo[1],
								pagesInfo[2], pagesInfo[0].split(":")[2], pages,
								ctx);
						lastDirCache.put(parent, pages);
					} else {

						markPageRangeRead(file, pagesInfo[1], pagesInfo[2],
								pagesInfo[0].split(":")[2], null, ctx);
					}
					markParentsInProgress(readStates, file);

				}
			} else {
				// A non-image file stores its progress directly, and each ancestor without an
				// entry gets "+".
				readStates.put(tokens[0], p);
				markParentsInProgress(readStates, file);
				// At 100 the folder becomes "100" once every sibling the filter returns is at
				// "100" or "100%"; image siblings are skipped because their values are name lists,
				// and a null listing counts as all read.
				if (("100".equals(p) || "100%".equals(p)) && parent != null) {

					boolean allRead = true;

					File[] afs = parent.listFiles(fileFilter);
					if (afs != null) {
						for (File f : afs) {
							p = (String) readStates.get(f.getAbsolutePath());
							if (!"100".equals(p) && !"100%".equals(p)) {
								if (AppUtils.isImagePath(f.getName())) {
									continue;
								}

								allRead = false;
								break;

							}

						}
					}

					if (allRead) {

						readStates.put(parent.getAbsolutePath(), "100");
					}

				}
			}

		}

	}

	/**
	 * Same update as recordRead, routed through recordReadNow when handed to
	 * AppUtils.runInBackground.
	 */
	public static void recordReadSafely(final String path, final Context ctx) {

		if (Looper.getMainLooper() == Looper.getMainLooper()) {
			AppUtils.runInBackground(new Runnable() {
				public void run() {

					recordReadNow(path, ctx);

				}
			}, null);
		} else {
			recordReadProgress(path, null, true, ctx, true);
		}

	}

	/**
	 * Removes fileName from the mark lists of every entry directly inside parent; an entry whose
	 * list is only that name is removed, and if updateProgress is set and parent was "100" or
	 * "100%" it drops back to "+". Both callers hold the readStates lock.
	 */
	private static void removeFileFromDirectory(String parent,
			String fileName, boolean updateProgress) {
		Iterator it = readStates.keySet().iterator();
		int k;
		String state;
		while (it.hasNext()) {
			final String path = (String) it.next();
			// Only direct children match: the text before the last '/' must equal parent, so
			// "/s/B/x.jpg" matches parent "/s/B" but "/s/B/C/x.jpg" does not.
			k = path.lastIndexOf('/');
			if (k > 0 && parent.equals(path.substring(0, k))) {
				state = (String) readStates.get(path);
				if (state.equals(fileName)) {
					// Removing through the iterator keeps the key-set loop valid; the other puts
					// in this loop only replace values of keys that already exist.
					it.remove();
					String parentProgress = (String) readStates.get(parent);
					if (updateProgress) {
						if ("100".equals(parentProgress)
								|| "100%".equals(parentProgress)) {

							readStates.put(parent, "+");
						}
					}
					continue;
				}
				// Tab padding on both sides finds whole names only. For state
				// "a.jpg\tb.jpg\tc.jpg" and fileName "b.jpg", k is 6 and the result is "a.jpg"
				// plus "\tc.jpg"; k of 0 means the name leads the list and is cut together with
				// its following tab.
				k = ("\t" + state + "\t").indexOf("\t" + fileName + "\t");
				if (k == 0) {
					readStates.put(path, state.substring(fileName.length() + 1));
				} else if (k > 0) {

					readStates.put(path, state.substring(0, k - 1)
							+ state.substring(k + fileName.length()));
				}
			}
		}

	}

	/**
	 * Maps the read code to a colour resource, codes other than 1, 2 and 3 taking the black one;
	 * the two methods below follow the same pattern.
	 */
	static int getTranslucentColor(Resources res, int read) {
		if (read == 1) {
			return res.getColor(R.color.color_red_trans2);

		} else if (read == 3) {
			return res.getColor(R.color.color_blue_trans2);

		} else if (read == 2) {
			return res.getColor(R.color.color_green_trans2);

		} else {
			return res.getColor(R.color.color_black_trans2);
		}

	}

	static int getLightTranslucentColor(Resources res, int read) {
		if (read == 1) {
			return res.getColor(R.color.color_red_trans6);

		} else if (read == 3) {
			return res.getColor(R.color.color_blue_trans6);

		} else if (read == 2) {
			return res.getColor(R.color.color_green_trans6);

		} else {
			return res.getColor(R.color.color_black_trans6);
		}

	}

	/**
	 * Any code other than 1, 2 and 3 falls back to color_list_press.
	 */
	public static int getRecentReadColor(Resources res, int read) {
		if (read == 1) {
			return res.getColor(R.color.color_readrecent90);
		} else if (read == 3) {
			return res.getColor(R.color.color_readall90);
		} else if (read == 2) {
			return res.getColor(R.color.color_readpart90);
		} else {
			return res.getColor(R.color.color_list_press);
		}

	}

	// 0 = unread, 1 = last read, 2 = partly read, 3 = fully read
	public static int getReadStatus(String path, boolean file) {
		// With read colouring off, or while a save runs, every path reads as unread. A path in
		// recentPaths wins over any stored progress, so the last file and each folder above it
		// report 1.
		if ((MainActivity.viewFlags & 1) == 0 || saving) {
			return 0;
		}

		synchronized (recentPaths) {
			if (recentPaths.contains(path)) {
				return 1;
			}
		}
		synchronized (readStates) {
			String p;
			// For a file, any stored value other than "100" or "100%" means partly read, except
			// image pages: their values are name lists, so any entry means a recorded range
			// covered them.
			if (file) {
				p = (String) readStates.get(path);
				if (p == null) {
					return 0;
				}

				if (p.equals("100")) {
					return 3;

				} else if (p.equals("100%")) {
					return 3;
				} else if (AppUtils.isImagePath(path)) {
					return 3;
				} else {

					return 2;
				}
			} else {

				p = (String) readStates.get(path);

				if ("100".equals(p) || "100%".equals(p)) {
					return 3;
				}

				if (p != null) {
					return 2;
				}

				// find first one inside it
				p = path + "/";
				Set<String> keySet = readStates.keySet();
				for (String key : keySet) {
					if (key.startsWith(p)) {
						return 2;

					}
				}
				return 0;
			}
		}

	}

	/**
	 * Rebuilds both collections from MainActivity.lastFiles, one record per line, and the first
	 * line becomes the recent path. fileFilter is created first because recordReadProgress lists
	 * folders with it.
	 */
	public static void reloadReadStates(Context ctx) {
		if (fileFilter == null) {
			fileFilter = FileListOrder.createFileFilter();
		}
		synchronized (readStates) {
			readStates.clear();
		}
		synchronized (recentPaths) {
			recentPaths.clear();
		}

		if (MainActivity.lastFiles != null) {
			// One cache for the whole pass lets image lines in the same folder share a single
			// listing; updateParent is false because the rebuild starts empty, so there are no
			// earlier marks to remove.
			HashMap fileCache = new HashMap();
			StringTokenizer tokens = new StringTokenizer(MainActivity.lastFiles, "\n");
			while (tokens.hasMoreTokens()) {
				recordReadProgress(tokens.nextToken(), fileCache, false, ctx,
						false);
			}

		}
	}

	/**
	 * Same rebuild as reloadReadStates, showing progress on progressTextView as label plus a whole
	 * percentage: 37 of 120 lines shows label followed by " 30%". An update is posted once before
	 * the loop and then after any line that ends more than 20 ms of uptime after the last post;
	 * none is posted after the final line, so the text can stop below 100%.
	 */
	public static void reloadReadStatesWithProgress(final Context ctx,
			final TextView progressTextView, final String label) {
		if (fileFilter == null) {
			fileFilter = FileListOrder.createFileFilter();
		}
		synchronized (readStates) {
			readStates.clear();
		}
		synchronized (recentPaths) {
			recentPaths.clear();
		}

		final HashMap fileCache = new HashMap();

		if (MainActivity.lastFiles != null) {
			StringTokenizer tokens = new StringTokenizer(MainActivity.lastFiles, "\n");
			final int total = tokens.countTokens();
			// A one-element array lets the posted Runnable read the count the loop increments; it
			// reads the value when it runs on the view's thread, not when it was posted.
			final int[] passed = new int[1];
			final Runnable update = new Runnable() {
				public void run() {
					// With no lines, total is 0 and the division throws; the catch leaves the text
					// as it was.
					try {
						progressTextView.setText(label + " " + passed[0] * 100
								/ total + "%");
					} catch (Exception ex) {

					}

				}
			};
			progressTextView.post(update);
			long q = SystemClock.uptimeMillis();
			long t;
			while (tokens.hasMoreTokens()) {
				recordReadProgress(tokens.nextToken(), fileCache, false, ctx,
						false);
				passed[0]++;
				t = SystemClock.uptimeMillis();
				if (t - q > 20) {

					progressTextView.post(update);
					q = t;

				}
			}

		}
	}

	/**
	 * Adds path and walks up through its parents, stopping below the root or at the first parent
	 * already present: "/s/B/x.pdf" adds itself, "/s/B" and "/s". Stopping early is correct
	 * because every present path was added with its ancestors.
	 */
	private static void addPathWithParents(HashSet caps, String path) {
		caps.add(path);
		String parent = new File(path).getParent();
		if (parent == null || parent.equals(File.separator)) {
			return;
		}

		if (caps.contains(parent)) {
			return;
		}
		addPathWithParents(caps, parent);

	}

	// marks the pages from offset1 to offset2 around the file as read and
	// returns the page list of its folder
	private static ArrayList markPageRangeRead(File file, String offset1,
			String offset2, String sort, ArrayList cachedPages, Context ctx) {
		// offset1 and offset2 are page offsets relative to the file's position k in its folder's
		// page list.
		int to = Integer.parseInt(offset2);
		int from = Integer.parseInt(offset1);

		ArrayList pages = new ArrayList();

		int k = 0;

		// Without a cache the folder is listed afresh, USB paths through their own helper, and the
		// helper's return value serves as k, the file's index, just as indexOf does in the cached
		// branch.
		if (cachedPages == null) {

			if (UsbStorage.isUsbPath(file.getAbsolutePath())) {
				k = BitmapUtils.listUsbPages(file, pages);
			} else {
				k = BitmapUtils.listPages(file, pages, true, Integer.parseInt(sort),
						ctx);
			}
		} else {
			// The cache is copied, so the caller's list is not changed; a file missing from it
			// anchors the range at page 0.
			pages.addAll(cachedPages);
			k = pages.indexOf(file);
			if (k < 0) {
				k = 0;
			}

		}

		// A negative or too large offset2 becomes the last index, and both ends are then clamped.
		// With 10 pages, k 4, offset1 -2 and offset2 3, mark0 is 2 and mark1 is 7.
		if (to < 0 || to >= pages.size()) {
			to = pages.size() - 1;
		}
		int mark0 = Math.max(0, from + k);
		int mark1 = Math.min(k + to, pages.size() - 1);

		String path;
		File f;

		String name = file.getName();
		String progress;
		// Each page in range gets the opening file's name added to its list unless already
		// present, so several images can claim the same page.
		for (int i = mark0; i <= mark1; i++) {
			f = (File) pages.get(i);

			path = f.getAbsolutePath();
			progress = (String) readStates.get(path);
			if (progress == null) {
				readStates.put(path, name);
			} else if (("\t" + progress + "\t").indexOf("\t" + name + "\t") < 0) {
				readStates.put(path, progress + "\t" + name);
			}

		}
		boolean allRead = false;
		// When the range is not the whole folder, the folder counts as read only if every page
		// before mark0 and every page from mark1 on has some entry.
		if (mark0 != 0 || mark1 != pages.size() - 1) {
			boolean unread = false;
			for (int i = 0; i < mark0; i++) {
				if (!readStates.containsKey(((File) pages.get(i))
						.getAbsolutePath())) {
					unread = true;
					break;
				}
			}
			if (!unread) {
				int i = mark1;
				for (; i < pages.size(); i++) {
					if (!readStates
							.containsKey(((File) pages.get(i)).getAbsolutePath())) {
						break;
					}
				}
				if (i >= pages.size()) {
					allRead = true;
				}
			}

		} else {
			allRead = true;
		}

		if (allRead) {

			readStates.put(file.getParent(), "100");
			markParentsInProgress(readStates, file.getParentFile()
					.getParentFile());
		}

		return pages;

	}

	/**
	 * Gives each ancestor of file, up to but not including the root, the value "+" if it has no
	 * entry, and stops at the first ancestor that has one, so an existing "100" or progress value
	 * is never overwritten.
	 */
	private static void markParentsInProgress(Map map, File file) {
		String parent = file.getParent();
		if (parent == null || parent.equals(File.separator)) {
			return;
		}
		if (map.containsKey(parent)) {
			return;
		}
		if (!map.containsKey(parent)) {
			map.put(parent, "+");
		}

		markParentsInProgress(map, new File(parent));

	}

	/**
	 * Body of recordReadSafely's background task, with the same arguments as recordRead.
	 */
	private static void recordReadNow(String path, Context ctx) {

		recordReadProgress(path, null, true, ctx, true);

	}

	/**
	 * Restores both collections from two Java-serialized files in ".rowcolor" under the app's
	 * files dir, falling back to the cache dir when either file is missing there; both files must
	 * exist. Afterwards the first line of MainActivity.lastFiles is recorded again so the recent
	 * path matches the history. Returns false when nothing was loaded, including on any exception,
	 * and true when loaded or when a save is running.
	 */
	public static boolean loadReadStates(Activity ctx) {
		if (saving) {
			return true;
		}
		try {
			File d = new File(ctx.getFilesDir(), ".rowcolor");
			File f = new File(d, "fileRead");
			File w = new File(d, "lastReads");
			if (!f.exists() || !w.exists()) {
				d = new File(ctx.getCacheDir(), ".rowcolor");
				d.mkdir();
				f = new File(d, "fileRead");
				w = new File(d, "lastReads");
			}
			if (f.exists() && w.exists()) {
				FileInputStream fis = new FileInputStream(f);
				Object o;
				try {
					ObjectInputStream ois = new ObjectInputStream(fis);
					o = ois.readObject();
				} finally {
					fis.close();
				}

				fis = new FileInputStream(w);
				Object o2;
				try {
					ObjectInputStream ois = new ObjectInputStream(fis);
					o2 = ois.readObject();
				} finally {
					fis.close();
				}

				// Both reads finish before anything is cleared, so a failed read leaves the
				// current state as it was.
				if (o != null && o2 != null) {
					synchronized (readStates) {
						readStates.clear();
						readStates.putAll((TreeMap) o);
					}

					synchronized (recentPaths) {
						recentPaths.clear();
						recentPaths.addAll((HashSet) o2);
					}
					if (MainActivity.lastFiles != null) {
						int k = MainActivity.lastFiles.indexOf('\n');
						recordRead(
								k > 0 ? MainActivity.lastFiles.substring(0, k)
										: MainActivity.lastFiles, ctx);

					}
					return true;
				}
			}
		} catch (Exception ex) {

		}

		return false;
	}

	/**
	 * Forgets path: if it is the recent path or one of its ancestors the whole recent set is
	 * cleared; an image has its name taken out of its siblings' lists, anything else loses its
	 * key; then folders left without entries are pruned upward.
	 */
	public static void removeReadState(String path, boolean updateProgress) {
		synchronized (recentPaths) {
			if (recentPaths.contains(path)) {
				recentPaths.clear();
			}
		}

		File file = new File(path);
		String parent = file.getParent();
		synchronized (readStates) {
			if (AppUtils.isImagePath(path)) {
				removeFileFromDirectory(parent, file.getName(),
						updateProgress);
			} else {

				readStates.remove(path);
			}
			pruneEmptyDirectory(parent);

		}

	}

	/**
	 * Removes directory's entry when no other key lies beneath it, then repeats for its parent,
	 * stopping at "/" or at the first folder that still has entries below. Removing the last key
	 * under "/s/B" drops "/s/B", and then "/s" too if nothing else starts with "/s/". The only
	 * caller holds the readStates lock.
	 */
	private static void pruneEmptyDirectory(String directory) {
		if (directory == null || directory.equals("/")) {
			return;
		}
		String parentPrefix = directory + "/";
		Set<String> keys = readStates.keySet();
		for (String key : keys) {
			if (key.equals(directory)) {
				continue;
			}

			if (key.startsWith(parentPrefix)) {
				return;

			}
		}
		readStates.remove(directory);
		pruneEmptyDirectory(new File(directory).getParent());
	}

	/**
	 * Rewrites the prefix of every path equal to from or under from plus "/" in both collections:
	 * with from "/s/B" and to "/t/B", "/s/B/x.pdf" becomes "/t/B/x.pdf" while "/s/BB" is left
	 * alone. Values are kept; image mark lists hold bare names, which a folder rename does not
	 * change.
	 */
	public static void renameDirectory(String from, String to) {
		HashSet hs = new HashSet();
		String prefix = from + "/";

		synchronized (recentPaths) {
			for (Iterator i = recentPaths.iterator(); i.hasNext();) {
				String path = (String) i.next();
				if (path.equals(from) || path.startsWith(prefix)) {
					path = to + path.substring(from.length());
				}
				hs.add(path);

			}
			recentPaths.clear();
			recentPaths.addAll(hs);
		}
		// Built in a HashMap and copied back, so the TreeMap is not changed while its keys are
		// iterated; putAll restores sorted order.
		HashMap tree = new HashMap();
		synchronized (readStates) {

			for (Iterator it = readStates.keySet().iterator(); it.hasNext();) {
				final String key = (String) it.next();
				if (key.equals(from) || key.startsWith(prefix)) {
					tree.put(to + key.substring(from.length()), readStates.get(key));
					continue;
				}
				tree.put(key, readStates.get(key));

			}
			readStates.clear();
			readStates.putAll(tree);
		}
	}

	/**
	 * Renames folder/from to folder/to: the file's own key moves, and every value under folder
	 * plus "/" that names from is rewritten, so "a.jpg\tb.jpg" with from "b.jpg" and to "d.jpg"
	 * becomes "a.jpg\td.jpg". A value equal to from is replaced whole. recentPaths gets dest only
	 * if source was in it.
	 */
	public static void renameFile(String folder, String from, String to) {

		String prefix = folder + "/";
		String dest = prefix + to;
		String source = prefix + from;
		synchronized (recentPaths) {
			if (recentPaths.remove(source)) {
				recentPaths.add(dest);

			}

		}
		HashMap tree = new HashMap();
		synchronized (readStates) {

			String value;
			for (Iterator it = readStates.keySet().iterator(); it.hasNext();) {
				final String key = (String) it.next();
				value = (String) readStates.get(key);
				if (key.equals(source)) {
					tree.put(dest, value);
					continue;
				}

				if (key.startsWith(prefix)) {
					if (value.equals(from)) {

						tree.put(key, to);
						continue;
					}

					if (("\t" + value + "\t").indexOf("\t" + from + "\t") >= 0) {
						// Tab padding makes replace match whole names only; the padding is then
						// stripped.
						value = ("\t" + value + "\t").replace("\t" + from + "\t", "\t" + to + "\t");
						value = value.substring(1, value.length() - 1);
					}
				}
				tree.put(key, value);

			}
			readStates.clear();
			readStates.putAll(tree);
		}

	}

	/**
	 * Writes both collections with Java serialization into files named with the current time, then
	 * renames them to "fileRead" and "lastReads" in ".rowcolor" under the files dir, so
	 * loadReadStates never opens a half-written file. Synchronized on the class so two saves never
	 * overlap; each collection is locked only while it is written. Exceptions are swallowed, and
	 * saving is reset on every path, including the early return.
	 */
	public static synchronized void saveReadStates(Activity ctx) {
		saving = true;

		try {
			File d = new File(ctx.getFilesDir(), ".rowcolor");
			if (!d.exists()) {
				if (!d.mkdirs()) {
					return;
				}
			}
			long now = System.currentTimeMillis();
			File f = new File(d, "fileRead-" + now);
			File f2 = new File(d, "lastReads-" + now);
			boolean written = false;
			FileOutputStream fos = new FileOutputStream(f);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);

				synchronized (readStates) {
					oos.writeObject(readStates);
				}
				fos.close();

				fos = new FileOutputStream(f2);
				oos = new ObjectOutputStream(fos);

				synchronized (recentPaths) {
					oos.writeObject(recentPaths);
				}

				fos.close();
				written = true;
			} finally {
				// On a failed write both timestamped files are deleted, so they do not pile up in
				// the folder.
				if (!written) {
					f.delete();
					f2.delete();
					fos.close();
				}
			}
			f.renameTo(new File(d, "fileRead"));
			f2.renameTo(new File(d, "lastReads"));

		} catch (Exception ex) {

		} finally {
			saving = false;

		}
	}

	/**
	 * Runs saveReadStates through AppUtils.runInBackground, passing the activity as its second
	 * argument.
	 */
	public static void saveReadStatesAsync(final Activity ctx) {
		AppUtils.runInBackground(new Runnable() {
			public void run() {

				saveReadStates(ctx);
			}
		}, ctx);

	}

	/**
	 * Picks the row background drawable from palette and read code; codes other than 1, 2 and 3
	 * get the plain bordered selector.
	 */
	public static void setRowBackground(View v, int read) {

		if ((MainActivity.themeFlags & 0xff00) == 0x100) {
			if (read == 1) {
				v.setBackgroundResource(DrawableIds.list_selector_readrecent_withborder_white);
			} else if (read == 3) {
				v.setBackgroundResource(DrawableIds.list_selector_readall_withborder_white);
			} else if (read == 2) {
				v.setBackgroundResource(DrawableIds.list_selector_readpart_withborder_white);
			} else {
				v.setBackgroundResource(DrawableIds.list_selector_withborder_white);
			}
		} else {
			if (read == 1) {
				v.setBackgroundResource(DrawableIds.list_selector_readrecent_withborder);
			} else if (read == 3) {
				v.setBackgroundResource(DrawableIds.list_selector_readall_withborder);
			} else if (read == 2) {
				v.setBackgroundResource(DrawableIds.list_selector_readpart_withborder);
			} else {
				v.setBackgroundResource(DrawableIds.list_selector_withborder);
			}

		}

	}

	/**
	 * Draws a large bitmap chosen by type (1, 2, 4, 8, 16 or 64, 32; anything else gets
	 * getBigUnknownTrans) and tints it by read code. Here trans is only the 0 to 255 image alpha.
	 * In the default palette an unread cover has its filter cleared, while the darker palette
	 * always sets one.
	 */
	public static void applyCoverTint(ImageView cover, int type, int read, int trans,
			Activity ctx) {
		cover.setImageAlpha(trans);
		if ((MainActivity.themeFlags & 0xff00) == 0x100) {
			if (read == 1) {
				cover.setImageBitmap(type == 1 ? ResourceBitmaps
						.getBigImageTrans(ctx)
						: type == 2 ? ResourceBitmaps.getBigTextTrans(ctx)
								: type == 4 ? ResourceBitmaps
										.getBigCompressedTrans(ctx)
										: type == 8 ? ResourceBitmaps
												.getBigPdfTrans(ctx)
												: type == 16 || type == 64 ? ResourceBitmaps
														.getBigEpubTrans(ctx)
														: type == 32 ? ResourceBitmaps
																.getBigOfficeTrans(ctx)
																: ResourceBitmaps
																		.getBigUnknownTrans(ctx));
				cover.setColorFilter(redNightTint);
			} else if (read == 3) {
				cover.setImageBitmap(type == 1 ? ResourceBitmaps
						.getBigImageTrans(ctx)
						: type == 2 ? ResourceBitmaps.getBigTextTrans(ctx)
								: type == 4 ? ResourceBitmaps
										.getBigCompressedTrans(ctx)
										: type == 8 ? ResourceBitmaps
												.getBigPdfTrans(ctx)
												: type == 16 || type == 64 ? ResourceBitmaps
														.getBigEpubTrans(ctx)
														: type == 32 ? ResourceBitmaps
																.getBigOfficeTrans(ctx)
																: ResourceBitmaps
																		.getBigUnknownTrans(ctx));
				cover.setColorFilter(blueNightTint);
			} else if (read == 2) {
				cover.setImageBitmap(type == 1 ? ResourceBitmaps
						.getBigImageTrans(ctx)
						: type == 2 ? ResourceBitmaps.getBigTextTrans(ctx)
								: type == 4 ? ResourceBitmaps
										.getBigCompressedTrans(ctx)
										: type == 8 ? ResourceBitmaps
												.getBigPdfTrans(ctx)
												: type == 16 || type == 64 ? ResourceBitmaps
														.getBigEpubTrans(ctx)
														: type == 32 ? ResourceBitmaps
																.getBigOfficeTrans(ctx)
																: ResourceBitmaps
																		.getBigUnknownTrans(ctx));
				cover.setColorFilter(greenNightTint);
			} else {
				cover.setImageBitmap(type == 1 ? ResourceBitmaps
						.getBigImageTrans(ctx)
						: type == 2 ? ResourceBitmaps.getBigTextTrans(ctx)
								: type == 4 ? ResourceBitmaps
										.getBigCompressedTrans(ctx)
										: type == 8 ? ResourceBitmaps
												.getBigPdfTrans(ctx)
												: type == 16 || type == 64 ? ResourceBitmaps
														.getBigEpubTrans(ctx)
														: type == 32 ? ResourceBitmaps
																.getBigOfficeTrans(ctx)
																: ResourceBitmaps
																		.getBigUnknownTrans(ctx));
				cover.setColorFilter(blackNightTint);
			}
		} else {

			if (read == 1) {
				cover.setImageBitmap(type == 1 ? ResourceBitmaps
						.getBigImageTrans(ctx)
						: type == 2 ? ResourceBitmaps.getBigTextTrans(ctx)
								: type == 4 ? ResourceBitmaps
										.getBigCompressedTrans(ctx)
										: type == 8 ? ResourceBitmaps
												.getBigPdfTrans(ctx)
												: type == 16 || type == 64 ? ResourceBitmaps
														.getBigEpubTrans(ctx)
														: type == 32 ? ResourceBitmaps
																.getBigOfficeTrans(ctx)
																: ResourceBitmaps
																		.getBigUnknownTrans(ctx));
				cover.setColorFilter(redTint);
			} else if (read == 3) {
				cover.setImageBitmap(type == 1 ? ResourceBitmaps
						.getBigImageTrans(ctx)
						: type == 2 ? ResourceBitmaps.getBigTextTrans(ctx)
								: type == 4 ? ResourceBitmaps
										.getBigCompressedTrans(ctx)
										: type == 8 ? ResourceBitmaps
												.getBigPdfTrans(ctx)
												: type == 16 || type == 64 ? ResourceBitmaps
														.getBigEpubTrans(ctx)
														: type == 32 ? ResourceBitmaps
																.getBigOfficeTrans(ctx)
																: ResourceBitmaps
																		.getBigUnknownTrans(ctx));
				cover.setColorFilter(blueTint);

			} else if (read == 2) {
				cover.setImageBitmap(type == 1 ? ResourceBitmaps
						.getBigImageTrans(ctx)
						: type == 2 ? ResourceBitmaps.getBigTextTrans(ctx)
								: type == 4 ? ResourceBitmaps
										.getBigCompressedTrans(ctx)
										: type == 8 ? ResourceBitmaps
												.getBigPdfTrans(ctx)
												: type == 16 || type == 64 ? ResourceBitmaps
														.getBigEpubTrans(ctx)
														: type == 32 ? ResourceBitmaps
																.getBigOfficeTrans(ctx)
																: ResourceBitmaps
																		.getBigUnknownTrans(ctx));
				cover.setColorFilter(greenTint);

			} else {
				cover.setImageBitmap(type == 1 ? ResourceBitmaps
						.getBigImageTrans(ctx)
						: type == 2 ? ResourceBitmaps.getBigTextTrans(ctx)
								: type == 4 ? ResourceBitmaps
										.getBigCompressedTrans(ctx)
										: type == 8 ? ResourceBitmaps
												.getBigPdfTrans(ctx)
												: type == 16 || type == 64 ? ResourceBitmaps
														.getBigEpubTrans(ctx)
														: type == 32 ? ResourceBitmaps
																.getBigOfficeTrans(ctx)
																: ResourceBitmaps
																		.getBigUnknownTrans(ctx));
				cover.clearColorFilter();
			}
		}

	}

	/**
	 * Full-opacity shortcut for setIconTintWithAlpha.
	 */
	public static void setIconTint(Activity ctx, ImageView icon, TextView text,
			int read) {
		setIconTintWithAlpha(ctx, icon, text, read, 255);
	}

	/**
	 * Folder counterpart of setFileIconWithAlpha that also colours the label: bitmap and text
	 * colour both follow palette and read code. It does not check viewFlags, and text must not be
	 * null.
	 */
	static void setIconTintWithAlpha(Activity ctx, ImageView icon,
			TextView text, int read, int trans) {
		icon.setImageAlpha(trans);
		// Same alpha-to-mask step as in applyItemTheme: 255 gives 0xffffffff, so colours pass
		// unchanged.
		trans = trans << 24 | 0xffffff;
		if ((MainActivity.themeFlags & 0xff00) == 0x100) {
			if (read == 1) {
				icon.setImageBitmap(IconBitmapCache.getRedFolderIcon(ctx));
				int mask = 0xff4d0000;

				text.setTextColor(mask & trans);
			} else if (read == 3) {
				icon.setImageBitmap(IconBitmapCache.getBlueFolderIcon(ctx));
				int mask = 0xff002b4d;

				text.setTextColor(mask & trans);
			} else if (read == 2) {
				icon.setImageBitmap(IconBitmapCache.getGreenFolderIcon(ctx));
				int mask = 0xff004d00;
				text.setTextColor(mask & trans);
			} else {
				icon.setImageBitmap(IconBitmapCache.getGreyFolderIcon(ctx));
				int mask = 0xff4d4d4d;
				text.setTextColor(mask & trans);
			}

		} else {

			if (read == 1) {
				Bitmap b = ResourceBitmaps.getTintedFolderIcon(ctx);
				icon.setImageBitmap(b);
				text.setTextColor(0xffbf8686 & trans);
			} else if (read == 3) {
				Bitmap b = ResourceBitmaps.getTintedFolderIcon2(ctx);
				icon.setImageBitmap(b);
				text.setTextColor(0xff86a6bf & trans);
			} else if (read == 2) {
				Bitmap b = ResourceBitmaps.getTintedFolderIcon3(ctx);
				icon.setImageBitmap(b);
				text.setTextColor(0xff86bf86 & trans);
			} else {
				Bitmap b = ResourceBitmaps.getFolderIcon(ctx);
				icon.setImageBitmap(b);
				text.setTextColor(0xffc0c0c0 & trans);
			}
		}
	}

}
