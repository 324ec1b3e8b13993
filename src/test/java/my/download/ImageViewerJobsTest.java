package my.download;

import static my.download.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the image and comic viewers, each started the way a user would: a file tapped on
 * the main screen (or handed over by another app through ImageViewLauncher), then the viewer's
 * own controls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class ImageViewerJobsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** The viewer style set on the main screen: 0 page turning, 1 vertical, 2 horizontal. */
	int viewerStyle;

	@Before
	public void storage() {
		// The device's shared storage, which the main screen asks about at its start.
		org.robolectric.shadows.ShadowEnvironment.addExternalDir(tmp.getRoot().getAbsolutePath());
	}

	/** Taps f on the main screen and returns the viewer intent that this starts. */
	Intent openFromMain(File f) throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Past the first-run screen that the start may open.
		while (shadowOf(main).getNextStartedActivity() != null) ;
		// Archives open in the image viewer without asking which viewer to use.
		MainActivity.actionFlags &= ~0x180;
		MainActivity.aniMode2 = viewerStyle;
		main.openFile(f, null, false, false);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	ImageViewActivity pageViewer(File f) throws Exception {
		Intent intent = openFromMain(f);
		assertEquals(ImageViewActivity.class.getName(), intent.getComponent().getClassName());
		final ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
		waitFor(() -> viewer.viewer.pageList != null && (viewer.viewer.ready || viewer.viewer.loadFailed));
		return viewer;
	}

	@Test
	public void imagesOfAFolderOpenFromTheMainScreenAndTurnBothWays() throws Exception {
		File dir = ImageFixtures.folder(tmp.getRoot());
		File photo = ImageFixtures.write(new File(dir, "photo.jpg"), ImageFixtures.image(200, 100, Color.BLUE, Bitmap.CompressFormat.JPEG));
		ImageViewActivity a = pageViewer(photo);
		assertEquals("4/4", a.viewer.getCurrentPageLabel());
		assertEquals(200, a.viewer.currentPage.width);
		a.viewer.goPrevious();
		assertEquals("3/4", a.viewer.getCurrentPageLabel());
		assertEquals(ImageFixtures.pageWidth(2), a.viewer.currentPage.width);
		a.viewer.goNext();
		assertEquals("4/4", a.viewer.getCurrentPageLabel());
	}

	@Test
	public void pastTheLastPageTheOpenedImageCanBeDeleted() throws Exception {
		File dir = ImageFixtures.folder(tmp.getRoot());
		File photo = ImageFixtures.write(new File(dir, "photo.png"), ImageFixtures.page(3));
		ImageViewActivity a = pageViewer(photo);
		// The end action "offer to delete" (1): turning past the last page asks.
		MainActivity.endAction = 1;
		a.viewer.goNext();
		android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ask.findViewById(ViewIds.bg4).performClick();
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != ask);
		// "Delete?" answered yes; the file goes to the recycle bin.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick();
		waitFor(() -> !photo.exists() && a.isFinishing());
		assertTrue(new File(dir, "1.png").exists());
	}

	@Test
	public void zip7zRarAndAlzComicsOpenAtTheirFirstPage() throws Exception {
		File[] comics = {
			ImageFixtures.zip(new File(tmp.getRoot(), "a.cbz")),
			ImageFixtures.sevenZ(new File(tmp.getRoot(), "b.7z")),
			ImageFixtures.rar(new File(tmp.getRoot(), "c.rar")),
			ImageFixtures.alz(new File(tmp.getRoot(), "d.alz"))};
		for (File f : comics) {
			ImageViewActivity a = pageViewer(f);
			assertEquals(f.getName(), "1/3", a.viewer.getCurrentPageLabel());
			a.viewer.goNext();
			assertEquals(f.getName(), ImageFixtures.pageWidth(1), a.viewer.currentPage.width);
			a.finish();
		}
	}

	@Test
	public void theVerticalAndHorizontalViewersShowAllPagesOfAZip() throws Exception {
		File zip = ImageFixtures.zip(new File(tmp.getRoot(), "book.zip"));
		viewerStyle = 1;
		Intent vertical = openFromMain(zip);
		assertEquals(ImageRecycleViewActivity.class.getName(), vertical.getComponent().getClassName());
		final ImageRecycleViewActivity v = Robolectric.buildActivity(ImageRecycleViewActivity.class, vertical).setup().get();
		waitFor(() -> v.document != null && v.adapter != null && v.adapter.getItemCount() == 3);
		viewerStyle = 2;
		Intent horizontal = openFromMain(zip);
		assertEquals(ImageRecycleViewHorizontal.class.getName(), horizontal.getComponent().getClassName());
		final ImageRecycleViewHorizontal h = Robolectric.buildActivity(ImageRecycleViewHorizontal.class, horizontal).setup().get();
		waitFor(() -> h.fileSource != null && h.fileSource.size() == 3);
	}

	@Test
	public void aTwoPagePdfOpensInEachViewerAndTurnsPages() throws Exception {
		File pdf = ImageFixtures.pdf(new File(tmp.getRoot(), "paper.pdf"));
		ImageViewActivity a = pageViewer(pdf);
		assertEquals("1/2", a.viewer.getCurrentPageLabel());
		a.viewer.goNext();
		assertEquals("2/2", a.viewer.getCurrentPageLabel());
		a.viewer.goPrevious();
		assertEquals("1/2", a.viewer.getCurrentPageLabel());
		a.finish();
		viewerStyle = 1;
		final ImageRecycleViewActivity v = Robolectric.buildActivity(ImageRecycleViewActivity.class, openFromMain(pdf)).setup().get();
		waitFor(() -> v.adapter != null && v.adapter.getItemCount() == 2);
		v.goToPage(1);
		waitFor(() -> v.getCurrentPosition() == 1);
		v.finish();
		viewerStyle = 2;
		final ImageRecycleViewHorizontal h = Robolectric.buildActivity(ImageRecycleViewHorizontal.class, openFromMain(pdf)).setup().get();
		waitFor(() -> h.fileSource != null && h.fileSource.size() == 2);
		h.goToPage(1);
		waitFor(() -> h.getCurrentPosition() == 1);
	}

	@Test
	public void aPageZoomsInAndBackToFit() throws Exception {
		ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		a.viewer.zoomBy(2f);
		assertEquals(2f, a.viewer.zoom, 0.001f);
		a.viewer.fitContent(true);
		assertEquals(1f, a.viewer.zoom, 0.001f);
	}

	/** Colour of the page drawn at x of the view, at mid height. */
	static int drawnRed(ImageViewView view, float xFraction) {
		view.measure(400, 300);
		view.layout(0, 0, 400, 300);
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return Color.red(b.getPixel((int) (400 * xFraction), 150));
	}

	@Test
	public void twoPageSpreadsReadLeftToRightOrRightToLeft() throws Exception {
		ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		ImageViewView v = a.viewer;
		v.openFile(v.pageList, v.pageList.getPage(0), -1, 0, false);
		assertEquals("1-2/3", v.getCurrentPageLabel());
		// Page 1 (red 0) on the left, page 2 (red 40) on the right.
		assertEquals(0, drawnRed(v, 0.4f));
		assertEquals(40, drawnRed(v, 0.6f));
		v.openFile(v.pageList, v.pageList.getPage(0), -1, 0, true);
		assertEquals(40, drawnRed(v, 0.4f));
		assertEquals(0, drawnRed(v, 0.6f));
		v.goNext();
		assertEquals("3/3", v.getCurrentPageLabel());
	}

	@Test
	public void theSlideshowTurnsAPageEveryInterval() throws Exception {
		ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		MainActivity.slideMode = MainActivity.slideMode & ~0xff | 2;
		a.viewer.startSlide();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		a.viewer.tickSlide();
		assertEquals("1/3", a.viewer.getCurrentPageLabel());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		a.viewer.tickSlide();
		assertEquals("2/3", a.viewer.getCurrentPageLabel());
		a.viewer.stopSlide();
	}

	@Test
	public void aPasswordZipOpensOnceItsPasswordIsTyped() throws Exception {
		File f = ImageFixtures.passwordZip(new File(tmp.getRoot(), "locked.zip"), "secret");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (shadowOf(main).getNextStartedActivity() != null) ;
		MainActivity.actionFlags &= ~0x180;
		MainActivity.aniMode2 = 0;
		main.openFile(f, null, false, false);
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
				&& org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(ViewIds.passwd) != null);
		android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) ask.findViewById(ViewIds.passwd)).setText("secret");
		ask.findViewById(ViewIds.bg3).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		final ImageViewActivity a = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(() -> a.viewer.ready || a.viewer.loadFailed);
		assertEquals("1/3", a.viewer.getCurrentPageLabel());
		assertEquals(ImageFixtures.pageWidth(0), a.viewer.currentPage.width);
	}

	@Test
	public void aWrongArchivePasswordShowsTheInvalidPasswordPage() throws Exception {
		File f = ImageFixtures.passwordZip(new File(tmp.getRoot(), "locked.zip"), "secret");
		// A password given before (cached for the session) is tried when the archive opens.
		PasswordDialog.cachePassword(Uri.fromFile(f), "wrong\t-1");
		ImageViewActivity a = pageViewer(f);
		assertTrue(a.viewer.loadFailed);
		assertEquals(18, a.viewer.currentPage.errorCode);
	}

	@Test
	public void aDamagedZipIsReportedInsteadOfOpened() throws Exception {
		File f = ImageFixtures.damagedZip(new File(tmp.getRoot(), "broken.zip"));
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (shadowOf(main).getNextStartedActivity() != null) ;
		MainActivity.actionFlags &= ~0x180;
		main.openFile(f, null, false, false);
		waitFor(() -> ShadowToast.getLatestToast() != null || org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
		if (ShadowToast.getLatestToast() != null)
			assertEquals(main.getString(StringIds.nofile), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void fastSeekMovesTheViewerAndABookmarkIsKept() throws Exception {
		ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		Intent seek = new Intent(a, FSImageActivity.class).putExtra("file", a.viewer.pageList.getUri());
		FSImageActivity fs = Robolectric.buildActivity(FSImageActivity.class, seek).setup().get();
		SeekBar bar = (SeekBar) fs.findViewById(ViewIds.fastseek);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2, true);
		waitFor(() -> "3/3".equals(a.viewer.getCurrentPageLabel()));
		fs.addbook(null);
		String bookmarks = a.getSharedPreferences("guelga-pref", 0).getString("bm-img-" + a.viewer.pageList.getUri().getPath(), null);
		assertNotNull(bookmarks);
		assertTrue(bookmarks, bookmarks.endsWith(",3:0"));
	}

	@Test
	public void fastSeekOverTheVerticalViewerMovesItAndKeepsABookmark() throws Exception {
		File zip = ImageFixtures.zip(new File(tmp.getRoot(), "book.zip"));
		viewerStyle = 1;
		final ImageRecycleViewActivity v = Robolectric.buildActivity(ImageRecycleViewActivity.class, openFromMain(zip)).setup().get();
		waitFor(() -> v.adapter != null && v.adapter.getItemCount() == 3);
		Intent seek = new Intent(v, FSRecycleImageActivity.class).putExtra("file", zip.getPath()).putExtra("class", "ImageRecycleViewActivity");
		FSRecycleImageActivity fs = Robolectric.buildActivity(FSRecycleImageActivity.class, seek).setup().get();
		final SeekBar bar = (SeekBar) fs.findViewById(ViewIds.fastseek);
		waitFor(() -> bar.getMax() == 2);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2, true);
		// The seek applies once the input has paused for 100 ms.
		ShadowSystemClock.advanceBy(Duration.ofMillis(200));
		waitFor(() -> v.getCurrentPosition() == 2);
		// The bookmark names the first page on screen: the second, or the third when it fills it.
		fs.addbook(null);
		waitFor(() -> v.getSharedPreferences("guelga-pref", 0).getString("bm-img-" + zip.getPath(), "").matches(".*,[23]:0"));
	}

	@Test
	public void theChapterListOfFastSeekJumpsToAChapter() throws Exception {
		ImageViewActivity a = pageViewer(ImageFixtures.chapterZip(new File(tmp.getRoot(), "chapters.zip")));
		Intent seek = new Intent(a, FSImageActivity.class).putExtra("file", a.viewer.pageList.getUri());
		FSImageActivity fs = Robolectric.buildActivity(FSImageActivity.class, seek).setup().get();
		fs.findViewById(ViewIds.collaps2).performClick();
		final androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) fs.findViewById(ViewIds.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
		// Headers ch1 and ch2, each over its pages.
		assertNotNull(MainScreenTest.find(list, "ch2"));
		MainScreenTest.row(list, "p10.png").performClick();
		waitFor(() -> "3/3".equals(a.viewer.getCurrentPageLabel()));
	}

	@Test
	public void cropMarginsChangeFromTheCropScreen() throws Exception {
		ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		CropImageActivity.leftPercent = 0;
		// The viewer's menu, then "crop and rotate" there.
		a.showOpt(null);
		org.robolectric.shadows.ShadowActivity.IntentForResult menu = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LayoutIds.imagemenu, menu.intent.getIntExtra("layout", 0));
		V14MenuActivity m = Robolectric.buildActivity(V14MenuActivity.class, menu.intent).setup().get();
		m.findViewById(ViewIds.cropId).performClick();
		shadowOf(a).receiveResult(menu.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		Intent crop = StorageTestSupport.nextStarted(a, CropImageActivity.class);
		CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		c.plusL(null);
		assertTrue(CropImageActivity.leftPercent > 0);
		int rotation = MainActivity.colorIndex >> 8 & 0xf;
		c.rotateRight(null);
		c.finish();
		assertEquals((rotation + 1) % 4, MainActivity.colorIndex >> 8 & 0xf);
	}

	@Test
	public void aColourFilterIsChosenOnTheColourScreen() throws Exception {
		ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		int before = MainActivity.invertMode;
		Intent colors = new Intent(a, ColorSetupActivity2.class).putExtra("class", "ImageViewActivity");
		ColorSetupActivity2 c = Robolectric.buildActivity(ColorSetupActivity2.class, colors).setup().get();
		android.widget.GridView grid = (android.widget.GridView) c.findViewById(ViewIds.gridview);
		// Each filter is an icon in the grid; a tap on the second one picks it.
		android.view.ViewGroup box = (android.view.ViewGroup) grid.getAdapter().getView(1, null, grid);
		box.getChildAt(0).performClick();
		assertTrue(MainActivity.invertMode != before);
	}

	@Test
	public void anImageFromAnotherAppOpensThroughTheLauncher() throws Exception {
		File png = ImageFixtures.write(new File(tmp.getRoot(), "shared.png"), ImageFixtures.page(1));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(png), "image/png");
		final ImageViewLauncher launcher = Robolectric.buildActivity(ImageViewLauncher.class, view).setup().get();
		waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		Intent started = StorageTestSupport.nextStarted(launcher, ImageViewActivity.class);
		final ImageViewActivity a = Robolectric.buildActivity(ImageViewActivity.class, started).setup().get();
		waitFor(() -> a.viewer.ready || a.viewer.loadFailed);
		assertEquals(ImageFixtures.pageWidth(1), a.viewer.currentPage.width);
	}

	@Test
	public void theFileListShowsThumbnailsOfImagesAndComics() throws Exception {
		File home = tmp.newFolder("home");
		ImageFixtures.zip(new File(home, "book.zip"));
		ImageFixtures.write(new File(home, "one.png"), ImageFixtures.page(1));
		FileOpsJobsTest.freshStart(home);
		// The default view of the files page is tiles, which show thumbnails.
		MainActivity main = SettingsTest.startMain().get();
		waitFor(() -> thumbnail(main, "book.zip") != null && thumbnail(main, "one.png") != null);
		// The default tiles (view mode 1) read right to left, so a comic shows its last page
		// (60 x 60); an image shows itself (50 x 60).
		assertEquals(60 / 60f, thumbnail(main, "book.zip").getWidth() / (float) thumbnail(main, "book.zip").getHeight(), 0.05f);
		assertEquals(50 / 60f, thumbnail(main, "one.png").getWidth() / (float) thumbnail(main, "one.png").getHeight(), 0.05f);
		// Both are the pages themselves (green 200 in the middle), not the type icons.
		for (String name : new String[]{"book.zip", "one.png"}) {
			Bitmap b = thumbnail(main, name);
			assertEquals(name, 200, Color.green(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)), 8);
		}
	}

	/** The thumbnail in the icon of the file list's row name, or null. */
	static Bitmap thumbnail(MainActivity main, String name) {
		android.view.View row = MainScreenTest.row(main, name);
		android.graphics.drawable.Drawable d = ((android.widget.ImageView) row.findViewById(ViewIds.icon)).getDrawable();
		// A tile's thumbnail is a bitmap under a ripple; the type icon is shown until then.
		if (!(d instanceof android.graphics.drawable.RippleDrawable)) return null;
		d = ((android.graphics.drawable.RippleDrawable) d).getDrawable(0);
		return d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap() : null;
	}
}
