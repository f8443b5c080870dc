/*
 * Caches the display density in a static field, reading it from resources only while it is unset.
 */
package pdac.com.TiffViewer.Light;

import android.content.Context;

public class GlobalData 
{
	 public static double dpi = 0;
	 
	 public static double getDensity(Context context)
	 {
		 if(dpi == 0)
		 {
		   dpi=context.getResources().getDisplayMetrics().density;
		 }
		return dpi;
	 }
}
