/*
 * Image view that fills its whole drawing area with translucent dark gray, then draws a lighter
 * opaque rectangle offset by StartX and StartY and sized RectWidth by RectHeight, all set through
 * the setters. onDraw never calls the superclass, so no drawable image is shown. onLayout skips
 * the superclass layout for one pass when Mesured is true.
 */
package pdac.com.TiffViewer.Light;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class RealitiveImage extends ImageView 
{

	public void SetNeddedValues(int Left, int Top , int Right , int Bottom)
	{
		NeddedLeft = Left;
		NeddedTop = Top;
		NeddedRight = Right;
		NeddedBottom = Bottom;
	}
	
	int NeddedLeft = 0 , NeddedTop = 10 , NeddedRight = 80 , NeddedBottom = 90;
	
	@Override
    protected void onLayout (boolean changed,int left, int top, int right, int bottom) 
	{
		Log.d("onLayout", "onLayout changed = " + changed);
		Log.d("onLayout", "left = " + left);
		Log.d("onLayout", "top = " + top);
		Log.d("onLayout", "right = " + right);
		Log.d("onLayout", "bottom = " + bottom);
		// Setting Mesured to true before a layout makes that single pass skip the superclass
		// layout; the flag is reset afterwards in either case.
		if(Mesured == false)
		{
          super.onLayout(changed, left, top, right, bottom);		
		}
		
		Mesured = false;
    }
	
    public boolean Mesured;
    
    int StartX = 0;
    int StartY = 0;
    int RectWidth = 0;
    int RectHeight = 0;
    
    public RealitiveImage(Context context) 
    {
      super(context);
    }

    public RealitiveImage(Context context, AttributeSet attrs) 
    {
      super(context, attrs); 
    }

    public RealitiveImage(Context context, AttributeSet attrs, int defStyle) 
    {
      super(context, attrs, defStyle);
    }
    
    public void SetStartX(int newStartX)
    {
    	StartX = newStartX;
    }
    
    public void SetStartY(int newStartY)
    {
    	StartY = newStartY;
    }
    
    public void SetRectWidth(int newRectWidth)
    {
    	RectWidth = newRectWidth;
    }
    
    public void SetRectHeight(int newRectHeight)
    {
    	RectHeight = newRectHeight;
    }
    
    @Override
    protected void onDraw(Canvas canvas) 
    {
    	Paint myPaint = new Paint();
    	
    	Rect myDrawRect = new Rect();
    	this.getDrawingRect(myDrawRect);
    
        myPaint.setAntiAlias(true);
    	// ARGB color with alpha 0x88, so the gray fill is roughly half transparent.
    	myPaint.setColor(0x88444444);
    	
    	canvas.drawRect(myDrawRect, myPaint);
    	
    	Rect SmallerRect;
    	
    	// The offsets are measured from the drawing rect, which includes the view's scroll, so the
    	// inner rectangle moves with any scroll.
    	int LeftSide = myDrawRect.left + StartX;
    	int TopSide = myDrawRect.top + StartY;
    	
    	if(RectWidth != 0 && RectHeight != 0)
	      SmallerRect = new Rect(LeftSide , TopSide , RectWidth + LeftSide , RectHeight + TopSide);
    	else
    		SmallerRect = new Rect(LeftSide , TopSide , RectWidth + LeftSide , RectHeight + TopSide);
    	    	
    	myPaint.setColor(0xFFBBBBBB);
    	
    	canvas.drawRect(SmallerRect  , myPaint);
    }
}
