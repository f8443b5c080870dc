/*
 * Checks the refused-licence path of CheckMarketVerification on a bare activity.
 * LicenseChecker.checkAccess answers dontAllow, so CheckLicesne is expected to show a dialog whose
 * positive button opens the market search for the app's own package and then finishes the
 * activity.
 */
package pdac.com.TiffViewer.Light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckMarketVerificationTest {
	@Test
	public void aRefusedLicenceOffersPurchase() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new CheckMarketVerification().CheckLicesne(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.CheckDialogTitle), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.CheckDialogButtonPurchse),
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// idle(0) runs the work the click posts to the main looper before the started intent is
		// read.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainTest.idle(0);
		assertEquals("market://search?q=pname:" + activity.getPackageName(),
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}
}
