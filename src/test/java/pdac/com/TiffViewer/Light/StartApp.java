/*
 * Sets storage mounted, builds the chosen activity, waits for Main's loader thread when there is
 * one, and advances the main looper 300 ms so posted UI work runs. It then reports in order: the
 * visible texts and pictures, the latest alert dialog if still showing, the next started activity,
 * and a rendering of the decor view.
 */
package pdac.com.TiffViewer.Light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start, not a test: runs the app under Robolectric, its host here. With -Dtiff=PATH it opens
 * that file in Main (its "FileName" extra), else it starts NoFileActivity, the launcher. It prints
 * what the screen shows and saves the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String tiff = System.getProperty("tiff");
		Activity activity;
		if (tiff == null) {
			activity = Robolectric.buildActivity(NoFileActivity.class).setup().get();
		} else {
			Main main = Robolectric.buildActivity(Main.class, new Intent().putExtra("FileName", tiff)).setup().get();
			// The null check lets a Main without a loader thread still be reported instead of
			// failing on join.
			if (main.PictureLoader != null) {
				main.PictureLoader.join();
			}
			activity = main;
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		View window = activity.getWindow().getDecorView();
		print(window);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
		// peek leaves the intent queued, so reading it here consumes nothing.
		Intent next = shadowOf(activity).peekNextStartedActivity();
		if (next != null) {
			System.out.println("Started: " + next.getComponent().getShortClassName());
		}
		// NATIVE graphics mode makes this draw real pixels; the bitmap takes the decor view's
		// laid-out size.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
	}

	static void print(View view) {
		// isShown is false when the view or any ancestor is hidden, so whole hidden branches are
		// skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
			Bitmap picture = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
			// getResourceEntryName names the view by its id; a BitmapDrawable without a bitmap
			// prints none.
			System.out.println("Picture " + view.getResources().getResourceEntryName(view.getId()) + ": "
					+ (picture == null ? "none" : picture.getWidth() + "x" + picture.getHeight()));
		}
		// Depth first, children in index order.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
