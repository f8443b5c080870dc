package pdac.com.TiffViewer.Light;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The no-file screen: opens the file search, and hands the picked file ("FileName" extra, result
 * code 1) on to Main.
 */
public class NoFileActivity extends Activity {
	final int OPTION_SEARCHTIFF = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nofileactivity);
		startActivityForResult(new Intent(this, SearchFilesOnDevice.class), OPTION_SEARCHTIFF);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			Intent OpenTiffViewer = new Intent(this, Main.class);
			OpenTiffViewer.putExtra("FileName", data.getStringExtra("FileName"));
			startActivity(OpenTiffViewer);
			finish();
		}
	}
}
