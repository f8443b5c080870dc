package pdac.com.TiffViewer.Light;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;

import com.telveza.Tiff.Tiff;

import java.io.File;

/**
 * Process-wide state shared by the activities.
 */
public class myApplication extends Application{
	float 		             Scale;
	float 		             ScaleFitToPage;
	Tiff 	                 MyTiffFile;
	Bitmap 	                 bitmap;
	String 	                 CurrFileName;
	int	                     PageNmuber;
	/**
	 * Removes the TmpFile pages kept in app storage, then the entries directly inside
	 * /sdcard/PDACTiff. A missing folder makes list() null, and the exception that follows is
	 * caught here.
	 */
	Runnable DeleteAllFilesRunnable=new Runnable() 
	{
		@Override
		public void run() {
			try 
			{	
				Log.d("Device Files To Delete","");
				for (String File:getFilesDir().list())
				{
					if (File.startsWith("TmpFile"))
						deleteFile(File);
				}
				File FilePath=new File("/sdcard/PDACTiff");
				for (String File:FilePath.list()) 
				{
					File FileToRemove=new File(FilePath.getAbsoluteFile()+"/"+File);
					Log.d("SD Files To Delete",FileToRemove.getAbsolutePath());
					FileToRemove.delete();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			Log.d("End SD Delete","123");
		}
	};
	public void DeleteAllFiles() 
	{
		Thread DeleteThread=new Thread(DeleteAllFilesRunnable);
		DeleteThread.start();
	}
	@Override
	public void onCreate ()
	{
		// Deletion runs on its own thread, and onCreate does not wait for it.
		DeleteAllFiles();
		Scale=-1;
		PageNmuber=1;
		CurrFileName="";
		super.onCreate ();
	}
}
