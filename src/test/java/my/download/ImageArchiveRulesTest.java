/*
 * Robolectric tests that open a folder or an archive as a BitmapUtils page source and check which
 * files become pages, their order, how encrypted archives unlock and how damaged files fail.
 * Fixtures come from ImageFixtures, where page i is 40 + 10 i pixels wide, so every decoded page
 * can be recognised by its width. Native graphics mode is on so the pages really decode into
 * bitmaps.
 */
package my.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.File;
import java.util.zip.ZipException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The archive readers and the page-order rules the image viewers rest on: which files of a folder
 * or entries of an archive become pages, in which order, and how passwords and damaged files end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageArchiveRulesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * As in the other rules tests, this runs inside the temporary-folder rule.
	 */
	@Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();

	/**
	 * Each call builds and starts a new Activity to serve as the context.
	 */
	Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Checks names against NAMES and decoded widths against the fixture sizes 40, 50 and 60. The
	 * zip fixture stores its pages in reverse, so passing here shows the order comes from sorting
	 * names, not from storage order.
	 */
	static void assertPages(BitmapUtils source) {
		assertEquals(3, source.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(ImageFixtures.NAMES[i], source.getPageName(source.getPage(i)));
			PageSource.ImageItem page = source.loadTile(source.getPage(i), 400, 400, 0);
			assertNotNull("page " + i, page.bitmap);
			assertEquals(ImageFixtures.pageWidth(i), page.width);
		}
	}

	@Test
	public void aFolderShowsItsImagesInNaturalNameOrderFromTheOpenedOne() throws Exception {
		File dir = ImageFixtures.folder(tmp.getRoot());
		ImageFixtures.write(new File(dir, "notes.txt"), "x".getBytes());
		// The text file is left out, and natural order puts 10.png last, where plain string order
		// would put it second.
		BitmapUtils source = new BitmapUtils(new File(dir, "2.png"), activity(), null, false, 0);
		assertEquals(3, source.size());
		assertEquals("1.png", source.getPageName(source.getPage(0)));
		assertEquals("2.png", source.getPageName(source.getPage(1)));
		assertEquals("10.png", source.getPageName(source.getPage(2)));
		// The opened file is where reading starts; a folder reports kind 1.
		assertEquals(1, source.getSplitCount());
		// A folder reports 1 here, while each archive below reports 0.
		assertEquals(1, source.getHeight2());
	}

	@Test
	public void zipSevenZRarAndAlzListOnlyTheirImagesInNameOrder() throws Exception {
		Activity a = activity();
		// The RAR fixture is named .cbr, so the format is recognised under that extension too.
		File[] archives = {
			ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")),
			ImageFixtures.sevenZ(new File(tmp.getRoot(), "book.7z")),
			ImageFixtures.rar(new File(tmp.getRoot(), "book.cbr")),
			ImageFixtures.alz(new File(tmp.getRoot(), "book.alz"))};
		for (File f : archives) {
			BitmapUtils source = new BitmapUtils(f, a, null, false, 0);
			// The file name in each message shows which archive failed.
			assertEquals(f.getName(), 0, source.getHeight2());
			assertEquals(f.getName(), 0, source.getWidth2());
			assertPages(source);
			source.close();
		}
	}

	@Test
	public void anEggOfBZip2PagesShowsEveryPageWhole() throws Exception {
		// The BZip2 decoder reads the entry byte by byte, up to its last packed byte.
		BitmapUtils source = new BitmapUtils(ImageFixtures.egg(new File(tmp.getRoot(), "book.egg")), activity(), null, false, 0);
		assertPages(source);
		source.close();
	}

	@Test
	public void anEncryptedZipNeedsItsPasswordAndRejectsAWrongOne() throws Exception {
		File f = ImageFixtures.passwordZip(new File(tmp.getRoot(), "locked.zip"), "secret");
		BitmapUtils source = new BitmapUtils(f, activity(), null, false, 0);
		// A ZipCrypto zip reports protection 2 and encryption 1.
		assertEquals(2, source.getProtection());
		assertEquals(1, source.getEncryption());
		// A locked page loads as a null bitmap rather than throwing.
		assertNull(source.loadTile(source.getPage(0), 400, 400, 0).bitmap);
		// A wrong password returns false and leaves getWidth2 at 18; the right one returns true
		// and sets it to 17, after which every page decodes.
		assertFalse(source.unlock("wrong", null));
		assertEquals(18, source.getWidth2());
		assertTrue(source.unlock("secret", null));
		assertEquals(17, source.getWidth2());
		assertPages(source);
	}

	@Test
	public void anEncryptedAlzIsNotReportedUnlockedByAPasswordItsReaderCannotApply() throws Exception {
		// The alz and egg readers take no password, so even the right one ends in 18, not 17.
		BitmapUtils source = new BitmapUtils(ImageFixtures.alz(new File(tmp.getRoot(), "locked.alz"), "secret"), activity(), null, false, 0);
		assertEquals(2, source.getProtection());
		// An encrypted ALZ reports encryption 4.
		assertEquals(4, source.getEncryption());
		assertFalse(source.unlock("secret", null));
		assertEquals(18, source.getWidth2());
		source.close();
	}

	@Test
	public void aDamagedZipFailsToOpenWithAZipException() throws Exception {
		File f = ImageFixtures.damagedZip(new File(tmp.getRoot(), "broken.zip"));
		try {
			// The 512 junk bytes have to make the constructor throw ZipException, not return.
			new BitmapUtils(f, activity(), null, false, 0);
			fail("opened a damaged zip");
		} catch (ZipException expected) {
		}
	}

	@Test
	public void thumbnailsShowTheFirstPageAndThePageCount() throws Exception {
		Activity a = activity();
		File zip = ImageFixtures.zip(new File(tmp.getRoot(), "book.zip"));
		// The thumbnail width is the page's own 40 pixels, and its label is the page count, 3.
		PageSource.ImageItem thumb = BitmapUtils.loadThumbnail(zip, 100, 100, false, a);
		assertNotNull(thumb.bitmap);
		assertEquals(ImageFixtures.pageWidth(0), thumb.width);
		assertEquals("3", thumb.label);
		// Right-to-left reading shows the last page.
		assertEquals(ImageFixtures.pageWidth(2), BitmapUtils.loadThumbnail(zip, 100, 100, true, a).width);
		File png = ImageFixtures.write(new File(tmp.getRoot(), "one.png"), ImageFixtures.page(1));
		// A single image is its own thumbnail, page 1 at 50 pixels.
		assertEquals(ImageFixtures.pageWidth(1), BitmapUtils.loadThumbnail(png, 100, 100, false, a).width);
	}

	@Test
	public void splitModesShowTheDefaultHalfFirst() {
		// Mode 3 starts on the left half, mode 4 on the right; whole-page modes have no half.
		assertEquals(1, ImageViewView.mapPageSideAlt(3));
		assertEquals(2, ImageViewView.mapPageSideAlt(4));
		// Modes 0 and -1 map to 0, which means no half.
		assertEquals(0, ImageViewView.mapPageSideAlt(0));
		assertEquals(0, ImageViewView.mapPageSideAlt(-1));
	}
}
