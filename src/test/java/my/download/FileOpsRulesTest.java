/*
 * Robolectric tests for the rules under the file operations. StorageHelper2.collectConflicts walks
 * a source folder against a target folder, fills paired source and target lists plus a conflict
 * list, and returns a code for a type clash. The recycle-bin purge is driven both by starting
 * MainActivity and by RecyclerBinActivity.purgeExpired, with the keep-age picked by a bit in the
 * static MainActivity.fsType. Settings migration and bookmark loading and sorting also read and
 * write MainActivity statics, so each test that changes one restores it in a finally block.
 */
package my.download;

import static my.download.FileOpsJobsTest.write;
import static my.download.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import app.storage.SafFile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules the file operations rest on: name conflicts, recycle-bin ages, paths, bookmark lists. */
@RunWith(RobolectricTestRunner.class)
public class FileOpsRulesTest {
    /**
     * Each test gets fresh folders that are deleted after it ends.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * With order 1 this rule runs inside the temporary-folder rule, so it starts after the folders
     * exist and ends before they are deleted.
     */
    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();

    @Test
    public void pastingIntoAFolderCollectsSameNamedFilesAsConflicts() throws Exception {
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst");
        write(new File(src, "a.txt"), "a");
        write(new File(src, "sub/b.txt"), "b");
        write(new File(dst, "a.txt"), "old");
        // count is a one-element array so the callee can hand back a number; it ends at 2 here,
        // one for each of a.txt and sub/b.txt.
        ArrayList sources = new ArrayList(), targets = new ArrayList(), conflicts = new ArrayList();
        int[] count = new int[1];
        int result = StorageHelper2.collectConflicts(new SafFile(src), sources, new SafFile(dst), targets, conflicts, count);
        // A same-named file is only collected as a conflict, so the walk still returns 0.
        assertEquals(0, result);
        assertEquals(2, count[0]);
        assertEquals(1, conflicts.size());
        assertEquals("a.txt", ((SafFile) conflicts.get(0)).getName());
        // sources and targets pair up entry by entry
        assertEquals(sources.size(), targets.size());
    }

    @Test
    public void aFolderMeetingAFileOrAFileMeetingAFolderStopsThePaste() throws Exception {
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst");
        new File(src, "x").mkdirs();
        write(new File(src, "x/in.txt"), "1");
        write(new File(dst, "x"), "a file named like the folder");
        // A source folder meeting a target file returns 1; null conflict and count holders are
        // passed here and the call still returns.
        assertEquals(1, StorageHelper2.collectConflicts(new SafFile(src), new ArrayList(), new SafFile(dst), new ArrayList(), null, null));

        File src2 = tmp.newFolder("src2"), dst2 = tmp.newFolder("dst2");
        write(new File(src2, "y"), "a file");
        new File(dst2, "y").mkdirs();
        // A source file meeting a target folder returns -1, so the sign tells which side was the
        // folder.
        assertEquals(-1, StorageHelper2.collectConflicts(new SafFile(src2), new ArrayList(), new SafFile(dst2), new ArrayList(), null, null));
    }

    @Test
    public void treeUrisMapToStoragePaths() {
        // The tree id is volume, colon, then path, percent-encoded, and it maps to
        // /storage/<volume>/<path>.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3ADownload%2FBooks");
        assertEquals("/storage/1234-5678/Download/Books", StorageHelper2.treeUriToPath(tree));
        // An empty path after the colon still keeps the trailing slash.
        assertEquals("/storage/1234-5678/", StorageHelper2.treeUriToPath(Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A")));
        // A tree from another authority maps to null.
        assertNull(StorageHelper2.treeUriToPath(Uri.parse("content://other/tree/x")));
        // A trailing slash is skipped, and the root has an empty last segment.
        assertEquals("ABCD-1234", StorageHelper2.getLastPathSegment("/mnt/media_rw/ABCD-1234/"));
        assertEquals("", StorageHelper2.getLastPathSegment("/"));
    }

    @Test
    public void recycleBinDropsEntriesPastTheirAgeWhenTheAppStarts() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File oldItem = new File(root, ".maru_recycle/old.txt_1"), newItem = new File(root, ".maru_recycle/new.txt_2"),
                weekItem = new File(root, ".maru_recycle/week.txt_3");
        write(oldItem, "old");
        write(newItem, "new");
        write(weekItem, "week");
        long now = System.currentTimeMillis();
        File list = new File(root, ".maru_recycle.txt");
        // Tab-separated rows hold a time in ms, the trash item, a number equal to the item's byte
        // length, the original path and 0. The ages are two days, one hour and eight days.
        String rows = (now - 2 * 86400000L) + "\t" + oldItem + "\t3\t/sdcard/old.txt\t0\n"
                + (now - 3600000L) + "\t" + newItem + "\t3\t/sdcard/new.txt\t0\n"
                + (now - 8 * 86400000L) + "\t" + weekItem + "\t4\t/sdcard/week.txt\t0\n";

        // Kept for one day: both rows older than a day go, with their trash items.
        MainActivity.fsType &= ~0x400000;
        // The list is written only after the bit is cleared, so startup reads it under the one-day
        // rule.
        write(list, rows);
        FileOpsJobsTest.freshStart(tmp.newFolder("home"));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polled rather than checked once, since the removal is only awaited after setup returns;
        // the list must shrink to the single one-hour row.
        waitFor(() -> !oldItem.exists() && !weekItem.exists() && Files.readAllLines(list.toPath()).size() == 1);
        assertTrue(Files.readAllLines(list.toPath()).get(0).contains("new.txt"));
        assertTrue(newItem.exists());

        // Kept for seven days: only the eight-day-old row goes.
        write(oldItem, "old");
        write(weekItem, "week");
        write(list, rows);
        // With this bit set, only the eight-day row is past its age.
        MainActivity.fsType |= 0x400000;
        try {
            // A plain Activity is enough to drive the purge here.
            RecyclerBinActivity.purgeExpired(Robolectric.buildActivity(Activity.class).setup().get());
            waitFor(() -> !weekItem.exists() && Files.readAllLines(list.toPath()).size() == 2);
            assertTrue(oldItem.exists() && newItem.exists());
        } finally {
            // Cleared again so later tests see the one-day rule.
            MainActivity.fsType &= ~0x400000;
        }
    }

    @Test
    public void theOldDeleteSwitchBecomesTheEndOfFileActionAndIsKeptUnderItsNewKey() {
        android.content.SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0);
        // Only the legacy boolean key is present.
        prefs.edit().clear().putBoolean("showdelete", true).commit();
        // A true legacy switch maps to end action 1.
        MainActivity.loadSettings(prefs);
        assertEquals(1, MainActivity.endAction); // delete and close
        // Saving removes the legacy key and writes the action as an int under the new key.
        MainActivity.saveSettings(org.robolectric.RuntimeEnvironment.getApplication());
        assertFalse(prefs.contains("showdelete"));
        assertEquals(1, prefs.getInt("showdelete2", 0));

        // Once the new key exists it wins, and a negative value is read back unchanged.
        prefs.edit().putInt("showdelete2", -2).commit();
        MainActivity.loadSettings(prefs);
        assertEquals(-2, MainActivity.endAction);
    }

    @Test
    public void bookmarkEntriesGetTypesAndFollowTheBookmarkSort() {
        File file = new File("/sdcard/book.txt");
        // Entries are tab-separated and kept in the given order; the subtitle is the whole entry
        // text. The last argument false gives type 4 to a named entry and 3 to one with an empty
        // name.
        List items = FileOps.loadBookmarks(null, file, "b,12,3 second line\t,2,0 first line\ta,7,1 middle", false);
        assertEquals(3, items.size());
        FileItem.DocumentItem unnamed = (FileItem.DocumentItem) items.get(1);
        assertEquals(3, unnamed.getType());
        assertEquals(4, ((FileItem.DocumentItem) items.get(0)).getType());
        assertEquals(",2,0 first line", unnamed.getSubtitle());

        int saved = MainActivity.bookmarkFlags;
        try {
            // Bits 16 to 23 pick the sort: 1 sorts by position ascending, 4 by name descending, so
            // "b" comes first.
            MainActivity.bookmarkFlags = saved & ~0xff0000 | 1 << 16; // position, up
            FileOps.sortBookmarks(items);
            assertEquals(Arrays.asList(",2,0 first line", "a,7,1 middle", "b,12,3 second line"), subtitles(items));
            MainActivity.bookmarkFlags = saved & ~0xff0000 | 4 << 16; // name, down
            FileOps.sortBookmarks(items);
            assertEquals("b,12,3 second line", subtitles(items).get(0));
        } finally {
            MainActivity.bookmarkFlags = saved;
        }

        // With true, the unnamed entry gets type 1 and the named one type 2.
        List images = FileOps.loadBookmarks(null, file, ",15:1\tch2,3:0", true);
        assertEquals(1, ((FileItem.DocumentItem) images.get(0)).getType());
        assertEquals(2, ((FileItem.DocumentItem) images.get(1)).getType());
        assertFalse(images.isEmpty());
    }

    static List<String> subtitles(List items) {
        List<String> out = new ArrayList<>();
        for (Object o : items) out.add(((FileItem.DocumentItem) o).getSubtitle());
        return out;
    }
}
