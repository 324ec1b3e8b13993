/*
 * Checks that a document tree granted to the main screen becomes the USB root that lists and reads
 * its files. A LocalDocumentsProvider serving a temporary folder filled by makeFiles is created
 * under its authority, and the main screen is started past first run with all-files access. The
 * tree URI is then handed to it as an activity result, and after the looper idles,
 * UsbStorage.getRoot is listed and its files are read and compared with what makeFiles wrote.
 */
package my.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.storage.SafFile2;
import app.storage.StorageFile;
import app.storage.UsbStorage;

/** A folder granted as a tree (the USB volume, request 44) lists and opens its files. */
@RunWith(RobolectricTestRunner.class)
public class StorageSafTest {
    /**
     * The provider's folder lives here and is removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();

    @Test
    public void grantedTreeListsAndOpens() throws Exception {
        // The folder is set before the provider is created.
        LocalDocumentsProvider.folder = StorageTestSupport.makeFiles(tmp.newFolder("usb"));
        Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(LocalDocumentsProvider.AUTHORITY);

        StorageTestSupport.grantAllFilesAccess();
        StorageTestSupport.pastFirstRun();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Uri tree = DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, LocalDocumentsProvider.ROOT_ID);
        // onActivityResult is called directly with the tree URI as data, in place of the system
        // picker returning it.
        main.onActivityResult(44, Activity.RESULT_OK, new Intent().setData(tree));
        // The result is handled on the main looper, so idling is needed before UsbStorage.getRoot
        // is read.
        StorageTestSupport.idle();

        SafFile2 root = UsbStorage.getRoot();
        assertNotNull(root);
        List<String> names = new ArrayList<>();
        StorageFile docs = null, pics = null;
        for (Object o : root.listChildren(null)) {
            StorageFile f = (StorageFile) o;
            names.add(f.name());
            if (f.name().equals("docs")) docs = f;
            if (f.name().equals("pics")) pics = f;
        }
        // The exact order is asserted: docs, old.txt, pics.
        assertEquals("[docs, old.txt, pics]", names.toString());
        assertTrue(docs.isDirectory2());
        // docs holds only readme.txt, so index 0 is that file.
        StorageFile readme = (StorageFile) docs.listChildren(null).get(0);
        assertEquals(StorageTestSupport.TEXT, StorageTestSupport.read(readme.openRange(-1, -1)));
        readme.close();
        StorageFile dot = (StorageFile) pics.listChildren(null).get(0);
        // A non-null bitmap shows the PNG bytes came through the provider intact.
        assertNotNull(BitmapFactory.decodeStream(dot.openRange(-1, -1)));
        dot.close();
    }
}
