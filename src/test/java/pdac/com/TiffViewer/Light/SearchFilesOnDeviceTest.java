/*
 * Tests SearchFilesOnDevice against a small tree under a relative mnt folder, written by setUp and
 * deleted by tearDown. searched waits for the activity's g_DataGetter and then runs the main
 * looper so the list is filled; rows reads the adapter back into a map from full path to size and
 * date, which is compared with the map expected builds from the files themselves.
 */
package pdac.com.TiffViewer.Light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchFilesOnDeviceTest {
	File mnt = new File("mnt");
	File one = new File(mnt, "a/one.tif");
	File two = new File(mnt, "b/two.tiff");

	@Before
	public void setUp() throws IOException {
		// notes.txt has no TIFF extension, so the expected maps leave it out; one.tif gets 4096
		// bytes and the others 2048.
		for (File file : new File[] { one, two, new File(mnt, "a/notes.txt") }) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new byte[file == one ? 4096 : 2048]);
		}
	}

	@After
	public void tearDown() throws IOException {
		// Reverse order visits children before their folders, so each folder is already empty when
		// deleted: mnt/a/one.tif sorts after mnt/a.
		Files.walk(mnt.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
	}

	static SearchFilesOnDevice searched(SearchFilesOnDevice search) throws Exception {
		// get() blocks until the background listing finishes; idle(0) then runs what it posted to
		// the main looper.
		search.g_DataGetter.get();
		MainTest.idle(0);
		return search;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The file rows by full path, each with its size and date, checked to follow their folder's header. */
	static Map<String, String> rows(SearchFilesOnDevice search) {
		Map<String, String> rows = new HashMap<String, String>();
		ListAdapter adapter = search.listView.getAdapter();
		String folder = null;
		int headers = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, search.listView);
			// A path header sets the folder for the file rows below it until the next header.
			if (adapter.getItemViewType(i) == CustomArrayAdapter.TYPE_PATH) {
				folder = text(row, R.id.path_name);
				headers++;
			} else {
				rows.put(folder + "/" + text(row, R.id.file_name), text(row, R.id.file_size) + " " + text(row, R.id.file_date));
			}
		}
		// Equal counts mean no two file rows share a key; a file listed twice would shrink the map
		// and fail here.
		assertEquals(rows.size() + headers, adapter.getCount());
		return rows;
	}

	static Map<String, String> expected(File... files) {
		SimpleDateFormat format = new SimpleDateFormat("MMM dd HH:mm, yyyy");
		Map<String, String> rows = new HashMap<String, String>();
		for (File file : files) {
			// Sizes are whole kilobytes by integer division: 4096 bytes give "4 KB", 2048 give "2
			// KB".
			rows.put(file.getAbsolutePath(), file.length() / 1024 + " KB " + format.format(new Date(file.lastModified())));
		}
		return rows;
	}

	Map<String, String> expected() {
		return expected(one, two);
	}

	SearchFilesOnDevice start() throws Exception {
		return searched(Robolectric.buildActivity(SearchFilesOnDevice.class).setup().get());
	}

	@Test
	public void listsTheTiffFilesOfEachFolderWithSizeAndDate() throws Exception {
		// Files are added beside docs/scans until docs lists TIFFs both before and after it.
		File docs = new File(mnt, "docs");
		File fax = new File(docs, "scans/fax.tiff");
		fax.getParentFile().mkdirs();
		Files.write(fax.toPath(), new byte[1024]);
		List<File> files = new ArrayList<File>(List.of(one, two, fax));
		List<String> names;
		int i = 0;
		do {
			files.add(new File(docs, "page" + i++ + ".tif"));
			Files.write(files.get(files.size() - 1).toPath(), new byte[3072]);
			names = List.of(docs.list());
		} while (i < 100 && !names.subList(1, names.size() - 1).contains("scans"));
		// Reaching the 100-file limit without scans moving inside the listing fails here instead
		// of testing nothing.
		assertTrue(names.subList(1, names.size() - 1).contains("scans"));
		// Every file, fax.tiff one level deeper and the docs pages on both sides of scans
		// included, must be listed once under its folder.
		assertEquals(expected(files.toArray(new File[0])), rows(start()));
	}

	@Test
	public void aFileRowReturnsItsPathAndAHeaderRowDoesNothing() throws Exception {
		SearchFilesOnDevice search = start();
		// Position 0 is a folder header, so its click must not finish; position 1 is the first
		// file row, which returns its path with result code 1.
		search.listView.performItemClick(null, 0, 0);
		assertFalse(search.isFinishing());
		search.listView.performItemClick(null, 1, 1);
		assertTrue(search.isFinishing());
		assertEquals(1, shadowOf(search).getResultCode());
		String path = shadowOf(search).getResultIntent().getStringExtra("FileName");
		assertTrue(expected().containsKey(path));
	}

	@Test
	public void refreshAndSwipeListEachFileOnceAndAboutOpens() throws Exception {
		SearchFilesOnDevice search = start();
		shadowOf(search).clickMenuItem(search.OPTION_REFRESH);
		assertEquals(expected(), rows(searched(search)));
		// onRefresh is the swipe path; 2000 ms of looper time lets it finish and clear the
		// refreshing spinner.
		search.onRefresh();
		MainTest.idle(2000);
		assertEquals(expected(), rows(searched(search)));
		assertFalse(search.swipeLayout.isRefreshing());

		shadowOf(search).clickMenuItem(search.OPTION_ABOUT);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		about.findViewById(R.id.ButtonConfrim).performClick();
		assertFalse(about.isShowing());
	}
}
