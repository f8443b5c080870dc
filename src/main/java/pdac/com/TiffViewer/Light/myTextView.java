/*
 * TextView carrying one extra string, which CreateItem uses to hold a row's full path for the
 * click handler. The constructors pass straight to TextView, so it can be built in code or
 * inflated from XML.
 */
package pdac.com.TiffViewer.Light;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class myTextView extends TextView{
	String m_ExtraString;
	public void SetExtraString (String ExtraString)
	{
		m_ExtraString=ExtraString;
	}
	public String GetExtraString()
	{
		return m_ExtraString;
	}
	public myTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public myTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public myTextView(Context context) {
		super(context);
	}
}
