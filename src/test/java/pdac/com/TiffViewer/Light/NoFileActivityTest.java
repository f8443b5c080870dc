/*
 * Drives NoFileActivity through its one path: creating it starts SearchFilesOnDevice for a result,
 * and a result with code 1 starts Main with the same FileName extra and finishes the launcher.
 */
package pdac.com.TiffViewer.Light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NoFileActivityTest {
	@Test
	public void opensTheSearchAndHandsThePickedFileToMain() {
		NoFileActivity activity = Robolectric.buildActivity(NoFileActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult search = shadow.getNextStartedActivityForResult();
		assertEquals(SearchFilesOnDevice.class.getName(), search.intent.getComponent().getClassName());

		// Result code 1 is the only one onActivityResult acts on; any other code leaves the
		// activity open and starts nothing.
		shadow.receiveResult(search.intent, 1, new Intent().putExtra("FileName", "/sdcard/a.tif"));
		Intent main = shadow.getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals("/sdcard/a.tif", main.getStringExtra("FileName"));
		assertTrue(activity.isFinishing());
	}
}
