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
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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
	@Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();

	/** The viewer style set on the main screen: 0 page turning, 1 vertical, 2 horizontal. */
	int viewerStyle;

	@Before
	public void storage() {
		// The device's shared storage, which the main screen asks about at its start.
		org.robolectric.shadows.ShadowEnvironment.addExternalDir(tmp.getRoot().getAbsolutePath());
		// What an earlier test left that nothing reloads from the preferences: the page order and its
		// taps, the open panel of fast seek, the folder shown on the files page.
		MainActivity.pageModePref = MainActivity.tapMode = 0;
		MainActivity.fsMenuState = 0;
		MainActivity.currentItem = null;
	}

	/** Fast seek screens started here; their pollers take the app's background threads until destroyed. */
	final java.util.List<ActivityController<?>> fastSeek = new java.util.ArrayList<>();

	<T extends android.app.Activity> T fastSeek(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		fastSeek.add(c);
		return c.get();
	}

	@org.junit.After
	public void destroyFastSeek() {
		for (ActivityController<?> c : fastSeek) c.destroy();
	}

	/** Taps entry id of the menu that the viewer's menu button has just opened, and hands the choice back. */
	static void tapMenu(android.app.Activity viewer, int id) {
		tapMenu(viewer, id, null);
	}

	/** As above, for an entry that is known by its text. */
	static void tapMenu(android.app.Activity viewer, int id, String text) {
		org.robolectric.shadows.ShadowActivity.IntentForResult menu = shadowOf(viewer).getNextStartedActivityForResult();
		V14MenuActivity m = Robolectric.buildActivity(V14MenuActivity.class, menu.intent).setup().get();
		(text != null ? MainScreenTest.find(m.getWindow().getDecorView(), text) : m.findViewById(id)).performClick();
		shadowOf(viewer).receiveResult(menu.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
	}

	/** The menu in the alternative style (the fast seek screen with a bar of actions), opened by the menu button. */
	FSImageActivity alternativeMenu(final ImageViewActivity viewer) throws Exception {
		MainActivity.menuButton = MainActivity.menuButton & ~0xff00 | 0x100;
		viewer.showOpt(null);
		// It opens from a background thread; other screens started meanwhile are passed over.
		waitFor(() -> {
			Intent next = shadowOf(viewer).peekNextStartedActivity();
			if (next != null && !FSImageActivity.class.getName().equals(next.getComponent().getClassName())) shadowOf(viewer).getNextStartedActivity();
			return next != null && FSImageActivity.class.getName().equals(next.getComponent().getClassName());
		});
		return fastSeek(FSImageActivity.class, shadowOf(viewer).getNextStartedActivity());
	}

	/**
	 * Hands the alternative menu's choice back to the viewer under the request code of its menus
	 * (11). The viewer starts that menu off the main thread, where the test host records none.
	 */
	static void menuResult(ImageViewActivity viewer, android.app.Activity menu) {
		viewer.onActivityResult(11, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
	}

	/** Picks entry position of the list in the dialog on top. */
	static void choose(int position) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.mylist);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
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
	public void pastTheLastPageTheImageOnScreenCanBeDeleted() throws Exception {
		File dir = ImageFixtures.folder(tmp.getRoot());
		File photo = ImageFixtures.write(new File(dir, "photo.png"), ImageFixtures.page(3));
		// Opened at its first image, turned to the last one.
		ImageViewActivity a = pageViewer(new File(dir, "1.png"));
		for (int i = 0; i < 3; i++) a.viewer.goNext();
		assertEquals("4/4", a.viewer.getCurrentPageLabel());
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
	public void aPinchZoomsThePageInAndBackToFit() throws Exception {
		ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		pinch(a.viewer, 100, 190);
		assertTrue(String.valueOf(a.viewer.zoom), a.viewer.zoom > 1.3f);
		assertEquals("1/3", a.viewer.getCurrentPageLabel());
		pinch(a.viewer, 190, 88);
		assertEquals(1f, a.viewer.zoom, 0.001f);
	}

	/** Two fingers on the view, moved from half-span from to half-span to about its centre. */
	static void pinch(View v, float from, float to) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, from));
		v.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, from, from));
		for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(touch(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, from + (to - from) * i / 10));
		v.dispatchTouchEvent(touch(t, t + 240, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, to, to));
		v.dispatchTouchEvent(touch(t, t + 250, MotionEvent.ACTION_UP, to));
	}

	/** A touch event of one or two fingers at half-spans (left of the centre, then right of it). */
	static MotionEvent touch(long down, long at, int action, float... spans) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[spans.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[spans.length];
		for (int i = 0; i < spans.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 200 + (i == 0 ? -spans[i] : spans[i]);
			coords[i].y = 150;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, at, action, spans.length, props, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Colour of the page drawn at x of the view, at mid height. */
	static int drawnPixel(ImageViewView view, float xFraction) {
		view.measure(400, 300);
		view.layout(0, 0, 400, 300);
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b.getPixel((int) (400 * xFraction), 150);
	}

	static int drawnRed(ImageViewView view, float xFraction) {
		return Color.red(drawnPixel(view, xFraction));
	}

	@Test
	public void thePageOrderDialogOfTheMenuAppliesTheChosenOrder() throws Exception {
		ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		a.showOpt(null);
		tapMenu(a, ViewIds.pageorderId);
		android.app.Dialog order = ShadowDialog.getLatestDialog();
		// Under "detailed settings", "keep current" takes a choice without a guide to the controls.
		((CheckBox) order.findViewById(ViewIds.showagain)).setChecked(true);
		((RadioButton) order.findViewById(ViewIds.option3)).setChecked(true);
		choose(3); // right to left
		assertEquals(2, a.viewer.pageMode);
	}

	@Test
	public void aRightToLeftSpreadFromThePageOrderMenuDrawsPage1OnTheRight() throws Exception {
		ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		a.showOpt(null);
		tapMenu(a, ViewIds.pageorderId);
		((RadioButton) ShadowDialog.getLatestDialog().findViewById(ViewIds.option3)).setChecked(true);
		choose(1); // two pages
		choose(1); // right to left
		assertEquals("1-2/3", a.viewer.getCurrentPageLabel());
		// Page 2 (red 40) on the left, page 1 (red 0) on the right.
		assertEquals(40, drawnRed(a.viewer, 0.4f));
		assertEquals(0, drawnRed(a.viewer, 0.6f));
	}

	@Test
	public void inRightToLeftSpreadsThatThePageTurningFollowsALeftTapTurnsOnAndARightTapBack() throws Exception {
		ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		a.showOpt(null);
		tapMenu(a, ViewIds.pageorderId);
		((RadioButton) ShadowDialog.getLatestDialog().findViewById(ViewIds.option1)).setChecked(true); // page turning follows the order
		choose(1); // two pages
		choose(1); // right to left
		View v = a.viewer;
		SettingsJoinsTest.touch(v, v.getWidth() * 0.1f, 100, v.getWidth() * 0.1f, 100);
		assertEquals("3/3", a.viewer.getCurrentPageLabel());
		SettingsJoinsTest.touch(v, v.getWidth() * 0.9f, 100, v.getWidth() * 0.9f, 100);
		assertEquals("1-2/3", a.viewer.getCurrentPageLabel());
		SettingsJoinsTest.touch(v, v.getWidth() * 0.2f, 100, v.getWidth() * 0.8f, 100); // a swipe to the right
		assertEquals("3/3", a.viewer.getCurrentPageLabel());
	}

	/** Starts the slideshow from the viewer's menu, on a device that has been on for an hour. */
	private static void startSlideshow(ImageViewActivity a) throws Exception {
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		a.onWindowFocusChanged(true);
		a.showOpt(null);
		tapMenu(a, ViewIds.slideId);
		ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick(); // start
		waitFor(() -> a.viewer.sliding);
	}

	@Test
	public void theSlideshowFromTheMenuShowsTheFirstPageForTheWholeInterval() throws Exception {
		final ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		// The viewer ticks every 200 ms from here; the slideshow starts once the dialog is gone.
		startSlideshow(a);
		assertEquals("1/3", a.viewer.getCurrentPageLabel());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(MainActivity.slideMode & 0xff));
		waitFor(() -> "2/3".equals(a.viewer.getCurrentPageLabel()));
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
		// The archive is read in the background behind a progress dialog, which ends in a toast or
		// in a dialog that names the archive.
		waitFor(() -> {
			android.app.Dialog d = ShadowDialog.getLatestDialog();
			return ShadowToast.getLatestToast() != null
					|| d != null && d.isShowing() && MainScreenTest.texts(d.getWindow().getDecorView()).toString().contains(f.getName());
		});
		if (ShadowToast.getLatestToast() != null)
			assertEquals(main.getString(StringIds.nofile), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void fastSeekMovesTheViewerAndABookmarkIsKept() throws Exception {
		ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		Intent seek = new Intent(a, FSImageActivity.class).putExtra("file", a.viewer.pageList.getUri());
		FSImageActivity fs = fastSeek(FSImageActivity.class, seek);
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
		FSRecycleImageActivity fs = fastSeek(FSRecycleImageActivity.class, seek);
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
		FSImageActivity fs = fastSeek(FSImageActivity.class, seek);
		fs.findViewById(ViewIds.collaps2).performClick();
		final androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) fs.findViewById(ViewIds.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
		// Headers ch1 and ch2, each over its pages.
		assertNotNull(MainScreenTest.find(list, "ch2"));
		MainScreenTest.row(list, "p10.png").performClick();
		waitFor(() -> "3/3".equals(a.viewer.getCurrentPageLabel()));
	}

	@Test
	public void cropMarginsAndARotationFromTheCropScreenShapeTheDrawnPage() throws Exception {
		File zip = ImageFixtures.zip(new File(tmp.getRoot(), "book.zip"));
		ImageViewActivity a = pageViewer(zip);
		// The viewer's menu, then "crop and rotate" there: a 10% left margin and a quarter turn.
		a.showOpt(null);
		tapMenu(a, ViewIds.cropId);
		Intent crop = StorageTestSupport.nextStarted(a, CropImageActivity.class);
		CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		for (int i = 0; i < 10; i++) c.plusL(null);
		c.rotateRight(null);
		c.finish();
		// Page 1 is 40 x 60: without its margins, turned on its side.
		int width = 40 - 40 * CropImageActivity.leftPercent / 100 - 40 * CropImageActivity.rightPercent / 100;
		int height = 60 - 60 * CropImageActivity.topPercent / 100 - 60 * CropImageActivity.bottomPercent / 100;
		assertEquals(36, 40 - 40 * CropImageActivity.leftPercent / 100);
		assertEquals(height, a.viewer.currentPage.bitmap.getWidth());
		assertEquals(width, a.viewer.currentPage.bitmap.getHeight());
		a.finish();
		// Both hold when the file is opened again.
		ImageViewActivity again = pageViewer(zip);
		assertEquals(height, again.viewer.currentPage.bitmap.getWidth());
		assertEquals(width, again.viewer.currentPage.bitmap.getHeight());
	}

	@Test
	public void eachColourFilterOfTheColourScreenChangesTheDrawnPage() throws Exception {
		ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		a.showOpt(null);
		tapMenu(a, ViewIds.invertId);
		ColorSetupActivity2 c = Robolectric.buildActivity(ColorSetupActivity2.class, StorageTestSupport.nextStarted(a, ColorSetupActivity2.class)).setup().get();
		android.widget.GridView grid = (android.widget.GridView) c.findViewById(ViewIds.gridview);
		int plain = drawnPixel(a.viewer, 0.5f);
		// Each filter is an icon in the grid: 1 invert, 2 greyscale, 3 contrast, 4 darken, 7 sepia.
		int[] drawn = new int[8];
		for (int type : new int[]{1, 2, 3, 4, 7}) {
			((android.view.ViewGroup) grid.getAdapter().getView(type, null, grid)).getChildAt(0).performClick();
			drawn[type] = drawnPixel(a.viewer, 0.5f);
			assertTrue("filter " + type, drawn[type] != plain);
		}
		assertEquals(255 - Color.green(plain), Color.green(drawn[1]), 2);
		assertEquals(Color.red(drawn[2]), Color.green(drawn[2]), 2);
		assertTrue(Color.green(drawn[4]) < Color.green(plain));
		assertTrue(Color.red(drawn[7]) > Color.blue(drawn[7]));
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

	@Test
	public void aPdfShowsItsFirstPageAsItsThumbnail() throws Exception {
		File home = tmp.newFolder("home");
		ImageFixtures.pdf(new File(home, "paper.pdf"));
		FileOpsJobsTest.freshStart(home);
		// The list's preview level 2 (sort setting bits 24-27), at which each kind of file has its
		// own thumbnail loader.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().putInt("sort", 0x2000006).commit();
		MainActivity main = SettingsTest.startMain().get();
		waitFor(() -> thumbnail(main, "paper.pdf") != null);
		// The first page is 300 x 400 points.
		assertEquals(0.75f, thumbnail(main, "paper.pdf").getWidth() / (float) thumbnail(main, "paper.pdf").getHeight(), 0.05f);
	}

	@Test
	public void aMissingImageFromAnotherAppIsReportedNotFound() throws Exception {
		File dir = ImageFixtures.folder(tmp.getRoot());
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(dir, "gone.png")), "image/png");
		final ImageViewLauncher launcher = Robolectric.buildActivity(ImageViewLauncher.class, view).setup().get();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(launcher.getString(StringIds.nofile), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(launcher).getNextStartedActivity());
	}

	@Test
	public void theVerticalAndHorizontalViewersShowTheirMenuButtonOnFocus() throws Exception {
		File zip = ImageFixtures.zip(new File(tmp.getRoot(), "book.zip"));
		viewerStyle = 1;
		ActivityController<ImageRecycleViewActivity> v = Robolectric.buildActivity(ImageRecycleViewActivity.class, openFromMain(zip)).setup();
		v.windowFocusChanged(true);
		assertEquals(View.VISIBLE, v.get().findViewById(ViewIds.menub).getVisibility());
		viewerStyle = 2;
		ActivityController<ImageRecycleViewHorizontal> h = Robolectric.buildActivity(ImageRecycleViewHorizontal.class, openFromMain(zip)).setup();
		h.windowFocusChanged(true);
		assertEquals(View.VISIBLE, h.get().findViewById(ViewIds.menub).getVisibility());
	}

	@Test
	public void moreInThePageViewersMenuListsItsActionsAndBookmarksThePage() throws Exception {
		ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		a.viewer.goNext();
		a.showOpt(null);
		tapMenu(a, 0, a.getString(StringIds.more));
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.mylist);
		assertEquals(4, list.getAdapter().getCount());
		choose(0); // bookmark
		String bookmarks = a.getSharedPreferences("guelga-pref", 0).getString("bm-img-" + a.viewer.pageList.getUri().getPath(), "");
		assertTrue(bookmarks, bookmarks.endsWith(",2:0"));
	}

	/** A three-page comic opened from the main screen in the vertical viewer, its first page laid out. */
	ImageRecycleViewActivity verticalBook() throws Exception {
		viewerStyle = 1;
		final ImageRecycleViewActivity v = Robolectric.buildActivity(ImageRecycleViewActivity.class,
				openFromMain(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")))).setup().get();
		waitFor(() -> v.adapter != null && v.adapter.getItemCount() == 3 && v.recycleView.findViewHolderForAdapterPosition(0) != null);
		return v;
	}

	@Test
	public void shareInTheVerticalViewerOffersThePageToOtherApps() throws Exception {
		final ImageRecycleViewActivity v = verticalBook();
		v.showMore(null);
		choose(2); // share
		if (ShadowDialog.getLatestDialog().findViewById(ViewIds.mylist) != null) choose(0); // the first page on screen
		ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick(); // share as it is
		waitFor(() -> shadowOf(v).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
		Intent chooser = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(String.valueOf(send.getData()), send.getData().getPath().endsWith("p1.png"));
	}

	@Test
	public void theVerticalViewersPageAnimationChoiceLeavesTheTextSlideshowsSpeed() throws Exception {
		final ImageRecycleViewActivity v = verticalBook();
		int speed = MainActivity.slideMode & 0xff00;
		v.showMore(null);
		choose(1); // slideshow
		ShadowDialog.getLatestDialog().findViewById(ViewIds.bg5).performClick(); // its settings
		choose(1); // untick Page animation
		ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick();
		waitFor(() -> (MainActivity.slideMode & 0x1000000) != 0); // page animation off
		assertEquals(speed, MainActivity.slideMode & 0xff00); // the text readers' speed, which they divide by
	}

	@Test
	public void theContinuousViewersDuplicateChoiceIsKeptApartFromAdjustSpeed() throws Exception {
		// the continuous viewer, whose slideshow settings offer Duplicate; it reads its settings back at its start
		viewerStyle = 255;
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().putInt("ani2", 255).commit();
		final ImageRecycleViewActivity v = Robolectric.buildActivity(ImageRecycleViewActivity.class,
				openFromMain(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")))).setup().get();
		waitFor(() -> v.adapter != null && v.adapter.getItemCount() == 3 && v.recycleView.findViewHolderForAdapterPosition(0) != null);
		v.showMore(null);
		choose(1); // slideshow
		android.app.Dialog slideshow = ShadowDialog.getLatestDialog();
		slideshow.findViewById(ViewIds.bg5).performClick(); // its settings
		choose(1); // tick Duplicate, Adjust speed stays unticked
		ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick();
		waitFor(() -> (MainActivity.moveInImage & 0xff0000) == 0x10000); // the duplicate the viewer scrolls by
		assertEquals(0, MainActivity.slideMode & 0x10000); // volume keys keep paging
		slideshow.findViewById(ViewIds.bg5).performClick(); // the settings again
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.mylist);
		assertEquals("Duplicate pages", list.getAdapter().getItem(1));
		assertTrue(((MultiChoiceDialog.ChoiceRowHolder) list.getAdapter().getView(1, null, list).getTag()).checkBox.isChecked());
		assertTrue(!((MultiChoiceDialog.ChoiceRowHolder) list.getAdapter().getView(3, null, list).getTag()).checkBox.isChecked());
	}

	@Test
	public void inHalfPagesTheSlideshowShowsTheSecondHalfOfTheLastPage() throws Exception {
		final ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		a.showOpt(null);
		tapMenu(a, ViewIds.pageorderId);
		android.app.Dialog order = ShadowDialog.getLatestDialog();
		((CheckBox) order.findViewById(ViewIds.showagain)).setChecked(true);
		((RadioButton) order.findViewById(ViewIds.option3)).setChecked(true);
		choose(4); // halves, left to right
		for (int i = 0; i < 5 && !"3(L)/3".equals(a.viewer.getCurrentPageLabel()); i++) a.viewer.goNext();
		assertEquals("3(L)/3", a.viewer.getCurrentPageLabel());
		startSlideshow(a);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(MainActivity.slideMode & 0xff));
		waitFor(() -> "3(R)/3".equals(a.viewer.getCurrentPageLabel()));
		assertTrue(!a.isFinishing());
		a.viewer.stopSlide();
	}

	/** The horizontal viewer on a three-page book.zip opened from the main screen, its pages listed. */
	private ImageRecycleViewHorizontal horizontalBook() throws Exception {
		viewerStyle = 2;
		final ImageRecycleViewHorizontal h = Robolectric.buildActivity(ImageRecycleViewHorizontal.class,
				openFromMain(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")))).setup().get();
		waitFor(() -> h.fileSource != null && h.fileSource.size() == 3);
		return h;
	}

	@Test
	public void shareInTheHorizontalViewersHalfPagesOffersThePageOnScreen() throws Exception {
		final ImageRecycleViewHorizontal h = horizontalBook();
		h.showOpt(null);
		tapMenu(h, ViewIds.pageorderId);
		choose(2); // halves, left to right
		// The first half on screen, its page drawn.
		waitFor(() -> h.pageAdapter.getItemCount() == 6 && h.recycler.findViewHolderForAdapterPosition(0) != null
				&& ((ItemViewHolder) h.recycler.findViewHolderForAdapterPosition(0)).icon.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		h.showMore(null);
		choose(2); // share
		if (ShadowDialog.getLatestDialog().findViewById(ViewIds.mylist) != null) choose(0); // the first half on screen
		// The share dialog names the page it shares.
		String shown = MainScreenTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains("p1.png"));
	}

	@Test
	public void theSlideshowsAutoNextOpensTheNextComicAndKeepsTurning() throws Exception {
		File dir = tmp.newFolder("comics");
		File vol1 = ImageFixtures.zip(new File(dir, "vol1.cbz"));
		ImageFixtures.zip(new File(dir, "vol2.cbz"));
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (shadowOf(main).getNextStartedActivity() != null) ;
		MainActivity.actionFlags &= ~0x180;
		MainActivity.aniMode2 = 0;
		main.openFile(vol1, null, false, false);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		final Intent first = shadowOf(main).getNextStartedActivity();
		final ImageViewActivity a = Robolectric.buildActivity(ImageViewActivity.class, first).setup().get();
		waitFor(() -> a.viewer.ready);
		a.onWindowFocusChanged(true);
		a.showOpt(null);
		tapMenu(a, ViewIds.slideId);
		ShadowDialog.getLatestDialog().findViewById(ViewIds.bg4).performClick(); // open the next file automatically
		waitFor(() -> a.viewer.sliding);
		for (String page : new String[]{"2/3", "3/3", null}) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(MainActivity.slideMode & 0xff));
			waitFor(() -> page != null ? page.equals(a.viewer.getCurrentPageLabel()) : a.isFinishing());
		}
		while (shadowOf(main).getNextStartedActivity() != null) ;
		shadowOf(main).receiveResult(first, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertTrue(String.valueOf(next.getExtras().get("file")).endsWith("vol2.cbz"));
		assertEquals(4, next.getIntExtra("autonext", 0));
		ImageViewActivity b = Robolectric.buildActivity(ImageViewActivity.class, next).setup().get();
		assertTrue(b.autoNext);
	}

	@Test
	public void closeInTheAlternativeMenuClosesTheViewer() throws Exception {
		ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		// The alternative menu style, with its close button shown.
		MainActivity.batteryStyle |= 0x400000;
		FSImageActivity fs = alternativeMenu(a);
		fs.findViewById(ViewIds.closeId).performClick();
		menuResult(a, fs);
		assertTrue(a.isFinishing());
	}

	@Test
	public void theHorizontalViewersSlideshowDialogNamesTheCurrentPage() throws Exception {
		final ImageRecycleViewHorizontal h = horizontalBook();
		h.showOpt(null);
		tapMenu(h, ViewIds.slideId);
		TextView desc = (TextView) ShadowDialog.getLatestDialog().findViewById(ViewIds.desc);
		assertEquals(h.getString(StringIds.slide_desc2).replace("{0}", "1"), desc.getText().toString());
	}

	@Test
	public void theCropScreensControlsAreLabelledWithWhatTheyDo() throws Exception {
		ImageViewActivity a = pageViewer(ImageFixtures.zip(new File(tmp.getRoot(), "book.zip")));
		// The alternative menu's crop button opens the crop screen.
		FSImageActivity fs = alternativeMenu(a);
		MainScreenTest.find(fs.findViewById(ViewIds.menus), a.getString(StringIds.autocrop_rotate)).performClick();
		menuResult(a, fs);
		CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, StorageTestSupport.nextStarted(a, CropImageActivity.class)).setup().get();
		assertEquals(a.getString(StringIds.fixrate), ((CheckBox) c.findViewById(ViewIds.fixrate)).getText().toString());
		assertEquals(a.getString(StringIds.autorate), ((CheckBox) c.findViewById(ViewIds.autorate)).getText().toString());
		assertEquals(a.getString(StringIds.disableme), ((CheckBox) c.findViewById(ViewIds.disableme)).getText().toString());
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

	/**
	 * Runs job as on Android 8.1 or older, where the picture view of animated pictures draws their
	 * frames itself: a 540x480 animated picture of 5 frames of 100 ms, fitted at 2x into a 1080x1920
	 * view (1080x960, 480 px from the top).
	 */
	static void onOldAndroid(java.util.function.BiConsumer<ImageViewView2, PageSource.ImageItem> job) {
		android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		ImageViewView2 v = new ImageViewView2(a, null);
		a.setContentView(v, new android.view.ViewGroup.LayoutParams(1080, 1920));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		PageSource.ImageItem item = new PageSource.ImageItem(Bitmap.createBitmap(540, 480, Bitmap.Config.ARGB_8888), 99, 540, 480, "a.gif");
		item.drawable = new my.dorvitra.gif.GifDrawable(new byte[0]);
		item.frameCount = 5;
		item.totalDuration = 500;
		int sdk = android.os.Build.VERSION.SDK_INT;
		org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 27);
		try {
			v.setImageInfo(item);
			job.accept(v, item);
		} finally {
			org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void onOldAndroidADoubleTapZoomsTheAnimatedPictureAroundTheTap() {
		onOldAndroid((v, item) -> {
			// Twice the fit around the centre fills the height and shows the middle half of the width.
			v.toggleZoom(540, 960);
			float[] m = new float[9];
			v.imageMatrix.getValues(m);
			assertEquals(-540f, m[android.graphics.Matrix.MTRANS_X], 0.01f);
			assertEquals(0f, m[android.graphics.Matrix.MTRANS_Y], 0.01f);
		});
	}

	@Test
	public void onOldAndroidAnExtraRedrawDoesNotSpeedTheAnimationUp() {
		onOldAndroid((v, item) -> {
			Canvas c = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
			// The first frame's draw, then a zoom's redraw before the next frame is due.
			v.draw(c);
			v.zoomBy(1.5f, 540, 960);
			v.draw(c);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// One frame time shows one frame: the counter counts frames shown.
			assertEquals(1, item.loopCount);
		});
	}

	@Test
	public void aPasswordAskClosedAfterAnEmptyYesClosesTheLauncher() throws Exception {
		File f = ImageFixtures.passwordZip(new File(tmp.getRoot(), "locked.zip"), "secret");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "application/zip");
		final ImageViewLauncher launcher = Robolectric.buildActivity(ImageViewLauncher.class, view).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(ViewIds.passwd) != null);
		android.app.Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(ViewIds.bg3).performClick(); // yes with nothing typed: the ask stays
		assertTrue(ask.isShowing());
		ask.findViewById(ViewIds.bg5).performClick(); // the second button gives up
		waitFor(launcher::isFinishing);
	}

	/** An image launcher started by another app's view request for f, with its type. */
	static ImageViewLauncher launch(File f, String type) {
		return Robolectric.buildActivity(ImageViewLauncher.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), type)).setup().get();
	}

	@Test
	public void theLauncherWaitsForTheViewerAndEndsWhenItCloses() throws Exception {
		final ImageViewLauncher launcher = launch(ImageFixtures.write(new File(tmp.getRoot(), "shared.png"), ImageFixtures.page(1)), "image/png");
		waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		Intent started = StorageTestSupport.nextStarted(launcher, ImageViewActivity.class);
		assertTrue(!launcher.isFinishing());
		final ImageViewActivity a = Robolectric.buildActivity(ImageViewActivity.class, started).setup().get();
		waitFor(() -> a.viewer.ready || a.viewer.loadFailed);
		// Back in the viewer reports "closed", and the launcher ends.
		a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		shadowOf(launcher).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void aCachedPasswordThatNoLongerOpensASharedArchiveAsksAgain() throws Exception {
		File f = ImageFixtures.passwordZip(new File(tmp.getRoot(), "locked.zip"), "secret");
		// The password saved with the archive once, which was replaced since.
		PasswordDialog.cachePassword(Uri.fromFile(f), "older\t" + System.currentTimeMillis());
		final ImageViewLauncher launcher = launch(f, "application/zip");
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(ViewIds.passwd) != null
				|| shadowOf(launcher).peekNextStartedActivity() != null);
		assertEquals(null, shadowOf(launcher).getNextStartedActivity());
		assertTrue(MainScreenTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(launcher.getString(StringIds.invalidpass)));
		assertEquals(null, PasswordDialog.getCachedPassword(Uri.fromFile(f)));
	}
}
