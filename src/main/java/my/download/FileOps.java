package my.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Bookmark lists of a file and the actions on the recent list's rows.
 *
 * A file's bookmarks are one tab-separated string in "guelga-pref", under "bm-img-" (images,
 * archives, pdf) or "bm-txt-" (text) plus the file path. An image entry is "name,page:side", a
 * text entry "name,page,char text", optionally after the book's title and ReaderView's
 * RECORD_SEPARATOR. The name may be empty. Item types: 1 unnamed and 2 named image bookmarks, 3
 * unnamed and 4 named text bookmarks. Mode 1 marks a text entry of another file of the book.
 */
abstract class FileOps {

	/**
	 * Receives the name given in renameBookmark.
	 */
	interface TextCallback {
		void onText(String result);
	}

	private static String prefKey(File file, boolean image) {
		return (image ? "bm-img-" : "bm-txt-") + file.getAbsolutePath();
	}

	/**
	 * The entry without its book-title prefix.
	 */
	private static String stripTitle(String entry) {
		int comma = entry.indexOf(',');
		int sep = entry.indexOf(ReaderView.RECORD_SEPARATOR);
		return (sep > 0 && (comma < 0 || sep < comma)) ? entry.substring(sep + 1) : entry;
	}

	/**
	 * One DocumentItem per entry, in stored order. The subtitle keeps the stored entry; the title is
	 * the entry without its book-title prefix.
	 */
	static List loadBookmarks(Context context, File file, String saved, boolean image) {
		List items = new ArrayList();
		for (String entry : saved.split("\t")) {
			if (entry.indexOf(',') < 0) continue;
			String title = stripTitle(entry);
			boolean named = title.indexOf(',') > 0;
			int type = (image ? 0 : 2) + (named ? 2 : 1);
			int mode = !image && title.length() != entry.length() ? 1 : 0;
			items.add(new FileItem.DocumentItem(file, title, entry, type, mode, null));
		}
		return items;
	}

	/**
	 * Page and offset of an entry, from the numbers after the name.
	 */
	private static long position(FileItem.DocumentItem item) {
		String title = item.getTitle().toString();
		int space = title.indexOf(' ');
		String[] parts = (space > 0 ? title.substring(0, space) : title).substring(title.indexOf(',') + 1).split("[,:]");
		long page = AppUtils.parseIntOr(parts[0], 0);
		long offset = parts.length > 1 ? AppUtils.parseIntOr(parts[1], 0) : 0;
		return (page << 32) + offset;
	}

	private static String name(FileItem.DocumentItem item) {
		String title = item.getTitle().toString();
		return title.substring(0, title.indexOf(','));
	}

	/**
	 * Sorts by the bookmark sort of bits 16 to 23 of MainActivity.bookmarkFlags: 0 keeps the stored
	 * (added) order, 1 and 3 sort by position up and down, 2 and 4 by name up and down.
	 */
	static void sortBookmarks(List items) {
		final int sort = MainActivity.bookmarkFlags >> 16 & 0xff;
		if (sort == 0 || items.size() < 2) return;
		Collections.sort(items, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				FileItem.DocumentItem a = (FileItem.DocumentItem) o1;
				FileItem.DocumentItem b = (FileItem.DocumentItem) o2;
				int result;
				if (sort == 1 || sort == 3) {
					result = Long.compare(position(a), position(b));
				} else {
					result = AppUtils.compareNames(name(a), name(b));
				}
				return sort > 2 ? -result : result;
			}
		});
	}

	/**
	 * Removes the item's entry from the file's bookmarks; the key goes when none is left.
	 */
	static void deleteBookmark(Activity activity, FileItem.DocumentItem item, File file, int type, Runnable onDone) {
		String key = prefKey(file, type <= 2);
		SharedPreferences pref = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		String saved = pref.getString(key, null);
		if (saved != null) {
			String updated = AppUtils.updateRecentList(saved.split("\t"), item.getSubtitle(), false);
			SharedPreferences.Editor editor = pref.edit();
			if (updated == null) editor.remove(key);
			else editor.putString(key, updated);
			editor.apply();
		}
		if (onDone != null) onDone.run();
	}

	/**
	 * Asks for a new name and stores the entry under it; the callback gets the name. Names with a
	 * space or a comma, or one already used, are refused.
	 */
	static void renameBookmark(final Activity activity, final FileItem.DocumentItem item, File file, int type, String title, final TextCallback callback) {
		final String key = prefKey(file, type <= 2);
		final SharedPreferences pref = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		final String oldTitle = item.getTitle().toString();
		String oldName = name(item);
		NameInputDialog3 dialog = new NameInputDialog3(activity, title, AppUtils.toStyledText(oldTitle), null, null,
				activity.getString(StringIds.bookmarkname), oldName.length() > 0 ? oldName : null) {
			@Override
			public void onNameResult(String value) {
				String saved = pref.getString(key, null);
				if (saved == null) return;
				String entry = item.getSubtitle();
				String prefix = entry.substring(0, entry.length() - oldTitle.length());
				String newEntry = prefix + value + oldTitle.substring(oldTitle.indexOf(','));
				String updated = AppUtils.replaceInList(saved.split("\t"), entry, newEntry);
				pref.edit().putString(key, updated).apply();
				if (callback != null) callback.onText(value);
			}
		};
		dialog.setValidator(new NameInputDialog3.NameValidator() {
			@Override
			public boolean validate(android.widget.TextView warnView, String input) {
				if (input == null || input.length() == 0) return true;
				if (input.indexOf(' ') >= 0) {
					warnView.setText(StringIds.invalidname5);
					return false;
				}
				if (input.indexOf(',') >= 0) {
					warnView.setText(StringIds.invalidname6);
					return false;
				}
				String saved = pref.getString(key, null);
				if (saved != null) {
					for (String entry : saved.split("\t")) {
						String other = stripTitle(entry);
						if (other.indexOf(',') >= 0 && input.equals(other.substring(0, other.indexOf(',')))) {
							warnView.setText(StringIds.invalidname2);
							return false;
						}
					}
				}
				return true;
			}
		});
		dialog.resizeDialog();
	}

	private static List filesOf(List items) {
		List files = new ArrayList();
		for (Object item : items) {
			File file = ((FileItem) item).get();
			if (file != null && !files.contains(file)) files.add(file);
		}
		return files;
	}

	/**
	 * Sends the files of the items to another app.
	 */
	static void shareItems(RecentFilesFragment fragment, Activity activity, List items) {
		ArrayList<Uri> uris = new ArrayList<>();
		try {
			for (Object file : filesOf(items)) {
				uris.add(FileProvider.getUriForFile(activity, "my.dorvitra.fileprovider", (File) file));
			}
			Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
			intent.setType("*/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			activity.startActivity(Intent.createChooser(intent, activity.getString(StringIds.shareimage3)));
		} catch (Exception e) {
			Toast.makeText(activity, StringIds.cannotload, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Takes the items' files off the recent list; the files stay. Runs on the calling thread.
	 */
	static void removeSelected(RecentFilesFragment fragment, List items, Activity activity) {
		fragment.onLoaded(filesOf(items), null, null);
	}

	/**
	 * Asks to delete the items' files, then takes the deleted ones off the list.
	 */
	static void confirmDelete(final RecentFilesFragment fragment, Activity activity, List items) {
		final List files = filesOf(items);
		CharSets.deletefile(files, activity, true, new Runnable() {
			@Override
			public void run() {
				List gone = new ArrayList();
				for (Object file : files) {
					if (!((File) file).exists()) gone.add(file);
				}
				fragment.onListsChanged(gone, null);
			}
		});
	}

	/**
	 * Opens a tapped file row at its saved place.
	 */
	static void openDocumentOptions(RecentFilesFragment fragment, MainActivity activity, File file, FileItem item, int result) {
		CharSequence summary = item instanceof FileItem.HeaderItem ? ((FileItem.HeaderItem) item).summary : null;
		openItem(activity, item, file, summary != null ? summary.toString() : null, result);
	}

	/**
	 * Opens the file; a bookmark row opens at its entry, a file row at pageEntry.
	 */
	static void openItem(MainActivity activity, FileItem item, File file, String pageEntry, int status) {
		String entry = item instanceof FileItem.DocumentItem ? ((FileItem.DocumentItem) item).getSubtitle() : pageEntry;
		activity.openFile(file, entry, status != 0, false);
	}

	/**
	 * Long press: a bookmark row offers rename and delete, a file row delete and removal from the
	 * list.
	 */
	static boolean showItemMenu(final RecentFilesFragment fragment, final MainActivity activity, final FileItem item, final File file, int position) {
		final Runnable reload = new Runnable() {
			@Override
			public void run() {
				fragment.onLoaded(null, null, null);
			}
		};
		if (item instanceof FileItem.DocumentItem) {
			final FileItem.DocumentItem bookmark = (FileItem.DocumentItem) item;
			final int type = bookmark.getType();
			String[] items = {activity.getString(type == 1 || type == 3 ? StringIds.addname2bm : StringIds.rename2bm),
					activity.getString(StringIds.deletebm)};
			new ListDialog(activity, activity.getString(StringIds.selectact), items, -1) {
				@Override
				public void onChosen() {
					if (selectedPosition == 1) {
						deleteBookmark(activity, bookmark, file, type, reload);
					} else {
						renameBookmark(activity, bookmark, file, type, activity.getString(type == 1 || type == 3 ? StringIds.addname2bm : StringIds.rename2bm), new TextCallback() {
							@Override
							public void onText(String result) {
								reload.run();
							}
						});
					}
				}
			}.show();
			return true;
		}
		String[] items = {activity.getString(StringIds.deletefile), activity.getString(StringIds.trimlist)};
		new ListDialog(activity, activity.getString(StringIds.selectact), items, -1) {
			@Override
			public void onChosen() {
				if (selectedPosition == 1) {
					removeSelected(fragment, Collections.singletonList(item), activity);
				} else {
					confirmDelete(fragment, activity, Collections.singletonList(item));
				}
			}
		}.show();
		return true;
	}
}
