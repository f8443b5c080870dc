/*
 * Tests Main end to end under Robolectric on multi-page TIFFs written by tiff with ImageIO. open
 * builds and resumes Main, then loaded joins its PictureLoader thread and advances the main looper
 * so the decoded page reaches the views; every check on page text, bitmap or matrix must come
 * after that. touch, fingers, pinch and doubleTap send raw MotionEvents to a view, and scale and
 * translateX read Mat back. The assertions expect pages at half their stored size, forward and
 * swipe to offer the full version instead of turning the page, and the go-to dialog to load any
 * page.
 */
package pdac.com.TiffViewer.Light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Gives each test a fresh folder for its TIFFs, deleted when the test ends.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	File pages;
	/**
	 * Main is expected to put content copies and page images here while storage is mounted; the
	 * tests inspect and empty it.
	 */
	File cache = new File("/sdcard/PDACTiff");

	@Before
	public void setUp() throws IOException {
		// Each test starts with external storage mounted; only the no-SD-card test changes that.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Three pages of 640x400, 200x600 and 400x400, so the page count and both arrow states can
		// be checked.
		pages = tiff("pages.tif", 640, 400, 200, 600, 400, 400);
	}

	/** A TIFF with a page for each width and height pair. */
	File tiff(String name, int... sizes) throws IOException {
		File file = new File(folder.getRoot(), name);
		// The first TIFF writer ImageIO finds; the write sequence puts each image on its own page.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			// Sizes come in width, height pairs; an odd count throws on the missing last height.
			for (int i = 0; i < sizes.length; i += 2) {
				writer.writeToSequence(new IIOImage(new BufferedImage(sizes[i], sizes[i + 1],
						BufferedImage.TYPE_INT_RGB), null, null), null);
			}
			writer.endWriteSequence();
		}
		return file;
	}

	static Main open(Intent intent) throws InterruptedException {
		// setup runs create, start and resume, so PictureLoader exists by the time loaded joins
		// it.
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		loaded(main);
		return main;
	}

	Main openPages() throws InterruptedException {
		return open(new Intent().putExtra("FileName", pages.getPath()));
	}

	static void loaded(Main main) throws InterruptedException {
		// join waits for the background decode; idle(300) then runs what it posted to the main
		// looper, including messages delayed up to 300 ms.
		main.PictureLoader.join();
		idle(300);
	}

	static void idle(long millis) {
		// Robolectric's paused main looper runs queued messages only when its clock is advanced
		// here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int arrow(Activity activity, int id) {
		// The resource id the arrow's drawable was made from, so the plain and _down arrows can be
		// told apart.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static float scale(Main main) {
		// For a matrix holding only scale and translation, mapping a radius of 1 gives the scale
		// factor.
		return main.Mat.mapRadius(1);
	}

	static float translateX(Main main) {
		float[] values = new float[9];
		main.Mat.getValues(values);
		return values[Matrix.MTRANS_X];
	}

	static void touch(View view, int action, float x, float y, long time) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
	}

	/** Two fingers on a line through (100, 200), spread px apart. */
	static void fingers(View view, int action, float spread, long time) {
		MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			pointers[i] = new MotionEvent.PointerProperties();
			pointers[i].id = i;
			places[i] = new MotionEvent.PointerCoords();
			places[i].x = 100 + i * spread;
			places[i].y = 200;
		}
		// Arguments after the pointers: meta and button state 0, x and y precision 1, then device,
		// edge flags, source and flags 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 2, pointers, places, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static void pinch(View view, float from, float to) {
		touch(view, MotionEvent.ACTION_DOWN, 100, 200, 0);
		// The pointer index in the action bits marks pointer 1 as the one going down and later up;
		// the zoom ratio asked for is to / from.
		fingers(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, from, 10);
		fingers(view, MotionEvent.ACTION_MOVE, to, 20);
		fingers(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, to, 30);
		touch(view, MotionEvent.ACTION_UP, 100, 200, 40);
	}

	static void doubleTap(View view, long time) {
		// Two taps of 50 ms, 100 ms apart on one spot, shifted by time so later gestures in a test
		// don't overlap earlier ones.
		touch(view, MotionEvent.ACTION_DOWN, 10, 10, time);
		touch(view, MotionEvent.ACTION_UP, 10, 10, time + 50);
		touch(view, MotionEvent.ACTION_DOWN, 10, 10, time + 150);
		touch(view, MotionEvent.ACTION_UP, 10, 10, time + 200);
	}

	@Test
	public void opensATiffByPathAndShowsItsFirstPage() throws Exception {
		Main main = openPages();
		assertEquals("Page 1/3", text(main, R.id.TxtPageNumber));
		assertEquals("pages.tif", text(main, R.id.TxtPageTitle));
		// The 640x400 first page is expected as a 320x200 bitmap, half its stored size.
		assertEquals(320, main.bitmap.getWidth());
		assertEquals(200, main.bitmap.getHeight());
		// With no page before the first, the backward arrow shows its _down drawable while forward
		// shows the plain one.
		assertEquals(R.drawable.arrow_left_down, arrow(main, R.id.backward));
		assertEquals(R.drawable.arrow_right, arrow(main, R.id.forward));
		assertEquals(main.IndexPitureView.getWidth() * 400 / 640, main.IndexPitureView.getHeight());
	}

	@Test
	public void opensATiffByContentAndFileUri() throws Exception {
		// The cache is emptied first so the copy's length below comes from this run.
		File[] cached = cache.listFiles();
		for (int i = 0; cached != null && i < cached.length; i++) {
			cached[i].delete();
		}
		cache.delete();
		Uri uri = Uri.parse("content://documents/pages.tif");
		// The shadow content resolver serves the TIFF's bytes for the content URI.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(uri, new FileInputStream(pages));
		Main byContent = open(new Intent(Intent.ACTION_VIEW, uri));
		assertEquals("Page 1/3", text(byContent, R.id.TxtPageNumber));
		assertEquals(320, byContent.bitmap.getWidth());
		// A content URI is expected to be copied whole, as TifftmpFile.tif in the cache.
		assertEquals(pages.length(), new File(cache, "TifftmpFile.tif").length());

		Main byFile = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pages)));
		assertEquals("Page 1/3", text(byFile, R.id.TxtPageNumber));
	}

	@Test
	public void withoutAnSdCardContentCopiesAndPagesGoToAppStorage() throws Exception {
		// With storage removed, both the copy and the page images are expected in the app's files
		// folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		for (File file : new File[] { pages, tiff("second.tif", 300, 500, 100, 100) }) {
			Uri uri = Uri.parse("content://documents/" + file.getName());
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
					.registerInputStream(uri, new FileInputStream(file));
			Main main = open(new Intent(Intent.ACTION_VIEW, uri));
			assertEquals("Page 1/" + (file == pages ? 3 : 2), text(main, R.id.TxtPageNumber));
			assertEquals(file == pages ? 320 : 150, main.bitmap.getWidth());
			// Both files share the copy name, so the second length check shows the copy was
			// rewritten, not appended to.
			assertEquals(file.length(), new File(main.getFilesDir(), "TifftmpFile.tif").length());
		}

		Main byPath = openPages();
		assertEquals(320, byPath.bitmap.getWidth());
		// A path needs no copy, but the page image still lands in the files folder.
		assertTrue(new File(byPath.getFilesDir(), "TmpFile1.jpg").exists());
	}

	@Test
	public void aFileThatCantBeOpenedShowsTheDialog() throws Exception {
		File notATiff = folder.newFile("notes.tif");
		Files.writeString(notATiff.toPath(), "not a TIFF");
		// loaded is not used: the error dialog is read straight after setup.
		Main main = Robolectric.buildActivity(Main.class,
				new Intent().putExtra("FileName", notATiff.getPath())).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.TiffOpenFailed), shadowOf(dialog).getMessage());
		// The negative button is expected to return to NoFileActivity and finish Main.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals(NoFileActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());

		// With neither a FileName extra nor data, the positive button finishes Main without
		// starting anything.
		Main noData = Robolectric.buildActivity(Main.class, new Intent()).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertNull(shadowOf(noData).getNextStartedActivity());
		assertTrue(noData.isFinishing());
	}

	@Test
	public void anotherPageOffersTheFullVersion() throws Exception {
		Main main = openPages();
		// forward on page 1 of 3 shows the buy dialog instead of turning the page.
		main.findViewById(R.id.forward).performClick();
		Dialog buy = ShadowDialog.getLatestDialog();
		assertTrue(buy.isShowing());
		buy.findViewById(R.id.BtnGetFullVersion).performClick();
		assertFalse(buy.isShowing());
		assertEquals("market://search?q=pname:pdac.com.TiffViewer",
				shadowOf(main).getNextStartedActivity().getDataString());

		View page = main.FullPictureView;
		// A 100 px upward drag leaves the dialog closed; the 200 px drag below toasts Page 2
		// during the move and opens the dialog on release, with the page still 1/3.
		touch(page, MotionEvent.ACTION_DOWN, 160, 400, 0);
		touch(page, MotionEvent.ACTION_MOVE, 160, 300, 100);
		touch(page, MotionEvent.ACTION_UP, 160, 300, 200);
		assertFalse(buy.isShowing());
		touch(page, MotionEvent.ACTION_DOWN, 160, 400, 1000);
		touch(page, MotionEvent.ACTION_MOVE, 160, 200, 1100);
		assertEquals("Page 2", ShadowToast.getTextOfLatestToast());
		touch(page, MotionEvent.ACTION_UP, 160, 200, 1200);
		assertTrue(buy.isShowing());
		assertEquals("Page 1/3", text(main, R.id.TxtPageNumber));
		buy.findViewById(R.id.BtnClose).performClick();
		assertFalse(buy.isShowing());

		// A one-page file shows the end-of-file forward arrow, and its click opens no dialog.
		Main last = open(new Intent().putExtra("FileName", tiff("one.tif", 100, 100).getPath()));
		assertEquals(R.drawable.arrow_right_down, arrow(last, R.id.forward));
		int shown = ShadowDialog.getShownDialogs().size();
		last.findViewById(R.id.forward).performClick();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void jumpToPageLoadsOnlyAPageInTheFile() throws Exception {
		Main main = openPages();
		shadowOf(main).clickMenuItem(main.OPTION_GOTO);
		Dialog goTo = ShadowDialog.getLatestDialog();
		EditText field = goTo.findViewById(R.id.EditPage);
		// The field starts at the current page, and the third plus stops at the page count, 3.
		assertEquals("1", field.getText().toString());
		goTo.findViewById(R.id.BtnPlus).performClick();
		goTo.findViewById(R.id.BtnPlus).performClick();
		goTo.findViewById(R.id.BtnPlus).performClick();
		assertEquals("3", field.getText().toString());
		goTo.findViewById(R.id.BtnMinus).performClick();
		// Confirming 2 loads the 200x600 page, expected at width 100, and enables the backward
		// arrow.
		goTo.findViewById(R.id.BtnConfirm).performClick();
		loaded(main);
		assertFalse(goTo.isShowing());
		assertEquals("Page 2/3", text(main, R.id.TxtPageNumber));
		assertEquals(100, main.bitmap.getWidth());
		assertEquals(R.drawable.arrow_left, arrow(main, R.id.backward));

		shadowOf(main).clickMenuItem(main.OPTION_GOTO);
		Thread loader = main.PictureLoader;
		// Zero, empty and past-the-end entries each toast the page count, keep the dialog open and
		// start no new loader.
		for (String wrong : new String[] { "0", "", "4" }) {
			ShadowToast.reset();
			field.setText(wrong);
			goTo.findViewById(R.id.BtnConfirm).performClick();
			assertEquals("Pages to display: 3", ShadowToast.getTextOfLatestToast());
			assertSame(loader, main.PictureLoader);
			assertTrue(goTo.isShowing());
		}

		File cut = tiff("cut.tif", 100, 100);
		try (RandomAccessFile file = new RandomAccessFile(cut, "rw")) {
			// Cutting 100*100*3 = 30000 bytes off the end leaves the page data short.
			file.setLength(cut.length() - 100 * 100 * 3);
		}
		Main unreadable = open(new Intent().putExtra("FileName", cut.getPath()));
		shadowOf(unreadable).clickMenuItem(unreadable.OPTION_GOTO);
		ShadowDialog.getLatestDialog().findViewById(R.id.BtnConfirm).performClick();
		loaded(unreadable);
		// Even after a failed load the progress dialog must close and the page number stay 1/1.
		assertFalse(unreadable.prograssBar.isShowing());
		assertEquals("Page 1/1", text(unreadable, R.id.TxtPageNumber));
	}

	@Test
	public void aboutOpensAndItsButtonClosesIt() throws Exception {
		Main main = openPages();
		shadowOf(main).clickMenuItem(main.OPTION_ABOUT);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		about.findViewById(R.id.ButtonConfrim).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void searchFileOpensThePickedFileInMain() throws Exception {
		Main main = openPages();
		// Moving to page 3 first shows the page number isn't carried over to the newly opened
		// file.
		shadowOf(main).clickMenuItem(main.OPTION_GOTO);
		Dialog goTo = ShadowDialog.getLatestDialog();
		((EditText) goTo.findViewById(R.id.EditPage)).setText("3");
		goTo.findViewById(R.id.BtnConfirm).performClick();
		loaded(main);
		assertEquals("Page 3/3", text(main, R.id.TxtPageNumber));
		shadowOf(main).clickMenuItem(main.OPTION_SEARCHTIFF);
		ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SearchFilesOnDevice.class.getName(), search.intent.getComponent().getClassName());
		File second = tiff("second.tif", 300, 500, 100, 100);
		// Result code 1 with FileName makes Main finish and start a new Main for that file.
		shadowOf(main).receiveResult(search.intent, 1, new Intent().putExtra("FileName", second.getPath()));
		assertTrue(main.isFinishing());

		Main opened = open(shadowOf(main).getNextStartedActivity());
		assertEquals("Page 1/2", text(opened, R.id.TxtPageNumber));
		assertEquals("second.tif", text(opened, R.id.TxtPageTitle));
		// second.tif's 300x500 first page at half size.
		assertEquals(150, opened.bitmap.getWidth());
		assertEquals(250, opened.bitmap.getHeight());
	}

	@Test
	public void pinchZoomsOnlyBetweenOneAndAHalfAndFiveTimesThenPanAndFling() throws Exception {
		Main main = openPages();
		View page = main.FullPictureView;
		float fit = scale(main);
		// A spread from 100 to 300 px, ratio 3, leaves the fitted scale unchanged, while 100 to
		// 150, ratio 1.5, multiplies it by 1.5.
		pinch(page, 100, 300);
		assertEquals(fit, scale(main), 0.001);
		pinch(page, 100, 150);
		assertEquals(fit * 1.5, scale(main), 0.001);

		float left = translateX(main);
		// A 50 px drag released 850 ms after its last move pans by exactly 50 px with no fling.
		touch(page, MotionEvent.ACTION_DOWN, 200, 200, 100);
		touch(page, MotionEvent.ACTION_MOVE, 150, 200, 150);
		touch(page, MotionEvent.ACTION_UP, 150, 200, 1000);
		assertEquals(left - 50, translateX(main), 0.001);

		// This 100 px drag takes 20 ms; after SmoothMove and the looper finish, the picture must
		// lie past left - 150, so the fling carried it beyond the two drags.
		touch(page, MotionEvent.ACTION_DOWN, 200, 300, 2000);
		touch(page, MotionEvent.ACTION_MOVE, 150, 250, 2010);
		touch(page, MotionEvent.ACTION_UP, 100, 200, 2020);
		main.SmoothMove.join();
		idle(0);
		assertTrue(translateX(main) < left - 150);
	}

	@Test
	public void doubleTapIndexTapAndHidingControls() throws Exception {
		Main main = openPages();
		float fit = scale(main);
		// A double tap goes from the fitted scale to 1, and 3 s later the toolbar and index are
		// hidden.
		doubleTap(main.FullPictureView, 0);
		assertEquals(1, scale(main), 0.001);
		idle(3000);
		assertEquals(View.INVISIBLE, main.toolbar.getVisibility());
		assertEquals(View.INVISIBLE, main.IndexPitureView.getVisibility());
		doubleTap(main.FullPictureView, 5000);
		assertEquals(fit, scale(main), 0.001);
		assertEquals(View.VISIBLE, main.toolbar.getVisibility());

		// Touching the index halfway across is expected to shift the picture left by half its
		// fitted width, 320 * fit / 2.
		touch(main.IndexPitureView, MotionEvent.ACTION_DOWN, main.IndexPitureView.getWidth() / 2, 0, 6000);
		assertEquals(-main.bitmap.getWidth() * fit / 2, translateX(main), 1);
	}

	@Test
	public void rotationKeepsTheZoom() throws Exception {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class,
				new Intent().putExtra("FileName", pages.getPath())).setup();
		Main main = controller.get();
		loaded(main);
		doubleTap(main.FullPictureView, 0);
		// The landscape change must keep the same Main instance and its zoom of 1.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		idle(300);
		assertSame(main, controller.get());
		assertEquals(1, scale(main), 0.001);
	}

	@Test
	public void closingClearsTheCachedPagesAndTheFitScale() throws Exception {
		Main main = openPages();
		assertTrue(new File(cache, "TmpFile1.jpg").exists());
		main.finish();
		// finish resets the shared fit scale to -1.
		assertEquals(-1, main.BaseApp.Scale, 0);
		// Polls up to 50 x 100 ms = 5 s for the cache to empty rather than checking once.
		for (int i = 0; i < 50 && cache.list().length > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, cache.list().length);
	}
}
