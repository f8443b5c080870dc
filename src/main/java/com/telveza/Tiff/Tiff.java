package com.telveza.Tiff;

import android.graphics.Point;

import java.io.IOException;
import java.security.InvalidParameterException;

public class Tiff {

	//Number of pages in the tiff file
	public int	getPageCount() { return num_pages; }

	//size of current page
	public Point	getImageSize() {
		Point p = new Point(getIntTag(TIFFTAG_IMAGEWIDTH),
				getIntTag(TIFFTAG_IMAGELENGTH));
		return p;
	}

	//read TIFF pixels of a page region
	public native int[]	getImage(int page, int x, int y, int w, int h, int txIgnoreLevel)
			throws OutOfMemoryError, InvalidParameterException, IOException;

	//open a tiff file
	public native void	open(String szFn) throws IOException;

	//close tiff file
	public native void	close();

	//dump decompressed tiff image to JPG
	public native void	dumpToJPG(String szFn) 
			throws OutOfMemoryError, InvalidParameterException, IOException;

	//select the current page (1-based)
	public void	setCurrentPage(int pageNo) throws InvalidParameterException {
		if ((pageNo < 1) || (pageNo > num_pages)) {
			throw new InvalidParameterException("Bad page number or file not open");
		}
		if (false == setCurPage(pageNo - 1)) {
			throw new InvalidParameterException("TIFFSetDirectory faild");
		}
	}

	static {
		System.loadLibrary("tiff_wrapper");
	}
	
	public Tiff() {
	}
	
	public Tiff(String szFn) throws IOException {
		open(szFn);
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			close();
		} finally {
			super.finalize();
		}
	}

  //get any arbitrary integer tag
  private native int	getIntTag(int tag);

	//set current page
  private native boolean	setCurPage(int pageNo);

	//get library version
	public static native String	getLibVersion();

	//tags for width and height
  private final int TIFFTAG_IMAGEWIDTH	= 256;
  private final int TIFFTAG_IMAGELENGTH	= 257;

  //file number and page count
	private int	file_no		= 0;
	private int	num_pages	= 0;

}
