/*
 * Shows one page of a multi-page TIFF at a time as a pannable, zoomable JPG, with a thumbnail
 * overlay whose rectangle marks the visible part of the page. onCreate opens the file through
 * LoadTiffFile, then LoadPicture starts PictureLoaderThread, which renders or reuses the page JPG
 * and posts FILE_LOAD_ENDED to myHandler. The handler then installs the bitmap, fits the scale and
 * lays out the overlay. Touch input changes the shared matrix Mat, after which JumpBackSmooth and
 * PostionIndexRect keep the image edges and the overlay rectangle in step. Dragging past the top
 * or bottom edge switches to the previous or next page, and a fling starts a RapidMove thread that
 * shifts Mat off the UI thread and hands each redraw back to myHandler.
 */
package pdac.com.TiffViewer.Light;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.telveza.Tiff.Tiff;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

public class Main extends Activity {
	/** Called when the activity is first created. */

	public class PictureLoaderThread extends Thread {

		@Override
		public void run() {

			// Page JPGs are cached under the path prefix plus the page number, so the first visit
			// renders the page through the Tiff object and later visits decode the existing file.
			String FileToDecode;
			if (SDCard == true) {
				FileToDecode = SDFileName + PageNumber + ".jpg";
			}

			else {
				FileToDecode = DeviceFileName + PageNumber + ".jpg";
			}

			File CheckFile = new File(FileToDecode);

			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inSampleSize = 2;

			// Any failure from rendering or decoding lands in the catch below, and bitmap then
			// keeps whatever value it had before.
			try {

				if (!CheckFile.exists()) {
					BaseApp.MyTiffFile.setCurrentPage(PageNumber);
					BaseApp.MyTiffFile.dumpToJPG(FileToDecode);
				}

				// inSampleSize 2 halves both dimensions, so a 2000x2800 page decodes to 1000x1400
				// and uses a quarter of the memory.
				bitmap = BitmapFactory.decodeFile(FileToDecode, options);

			} catch (Exception e) {
				Log.d("LoadPicture", FileToDecode);
				Log.d("LoadPicture", e.toString());
				// The thread may not touch views, so the error text is posted to the UI thread
				// through myHandler.
				final TextView MyText = (TextView) findViewById(R.id.TxtPageNumber);
				myHandler.post(new Runnable() {
					public void run() {
						MyText.setText("Could not load file");
					}
				});
				options.inSampleSize = (2 * options.inSampleSize);
			}

			// FILE_LOAD_ENDED is sent on success and on failure alike, so the progress dialog is
			// always dismissed.
			myHandler.sendEmptyMessage(FILE_LOAD_ENDED);
			super.run();
		}
	}

	/**
	 * What values myHandler handles, alongside FILE_LOAD_ENDED (5) and -99. The handler tests each
	 * id in a separate if, so the values must stay distinct.
	 */
	final int CalcRealitiveRectSize = 0;
	final int HideControls = 1;
	final int RAPID_MOVE = 2;
	final int RAPID_FINISH = 3;
	final int ResizeIndexRect = 4;
	myApplication BaseApp;
	/**
	 * Current image-to-view matrix. It is written by touch handlers, the double tap, the page load
	 * and, through TryToShiftMatrix, by the RapidMove thread.
	 */
	Matrix Mat = new Matrix();
	/**
	 * Scratch copy used to test a drag or pinch before it is committed to Mat, and to hold the
	 * fitted matrix after the first layout.
	 */
	Matrix SavedMatrix;

	Bitmap bitmap;
	/**
	 * Gesture outcome set during ACTION_MOVE and acted on at ACTION_UP. UP and DOWN turn the page,
	 * JUMPBACK snaps the edges back, and NONE does nothing. The value also decides where a newly
	 * loaded page is placed vertically.
	 */
	final int MODE_NONE = 0;

	final int MODE_UP = 1;
	final int MODE_DOWN = 2;
	final int MODE_JUMPBACK = 3;
	int MODE = MODE_NONE;

	AlertDialog.Builder builder;
	AlertDialog NoFileDialog;
	RealitiveImage IndexPitureView;
	ImageView FullPictureView;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	RapidMove SmoothMove;

	Animation animFadeOut;
	Animation animFadeIn;

	/**
	 * These values double as dialog ids. showDialog(4) in NextPage and LastPage uses the number
	 * directly, so the two must change together.
	 */
	final int OPTION_ABOUT = 0;
	final int OPTION_GOTO = 2;
	final int OPTION_SEARCHTIFF = 3;
	final int OPTION_GETFULLVERSION = 4;

	PointF mid = new PointF();

	/**
	 * Sent by PictureLoaderThread when decoding ends. It must not clash with the message ids
	 * above.
	 */
	final int FILE_LOAD_ENDED = 5;

	/**
	 * Page JPGs are named from this prefix when external storage is mounted, for example page 3
	 * becomes TmpFile3.jpg in that folder.
	 */
	final String SDFileName = "/sdcard/PDACTiff/TmpFile";
	final String SDFilePath = "/sdcard/PDACTiff/";
	/**
	 * Made absolute in onCreate by prefixing the app's files directory, so it is only a relative
	 * name before then.
	 */
	String DeviceFileName = "TmpFile";

	Dialog myDialog;
	/**
	 * Filled from the Tiff page count in onCreate. The page arrows, the go-to dialog and the page
	 * toasts all bound page numbers by it.
	 */
	int AmountPages;
	int PageNumber;
	/**
	 * Read once in onCreate. It chooses the folder for page JPGs and for the copied content
	 * stream.
	 */
	boolean SDCard;
	Toast LastPageMessage;
	Toast NextPageMessage;
	Toast PageOverFlaw;

	/**
	 * A rotation changes the view sizes without reloading the page. The scale is refitted only
	 * while no fit scale is stored, which is the -1 case, and the overlay rectangle is recomputed
	 * in every case.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Runtime r = Runtime.getRuntime();
		r.gc();
		if (BaseApp.Scale == -1) {
			CalcBestScale();
			BaseApp.ScaleFitToPage = BaseApp.Scale;
			Mat.postScale(BaseApp.Scale, BaseApp.Scale);

			FullPictureView.setImageBitmap(bitmap);
			FullPictureView.setImageMatrix(Mat);

			SavedMatrix.set(Mat);
		}
		AdjustIndexRectZoom();
		PostionIndexRect();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, OPTION_ABOUT, 0, getString(R.string.About));
		menu.add(0, OPTION_GOTO, 0, getString(R.string.JumpTo));
		menu.add(0, OPTION_SEARCHTIFF, 0, getString(R.string.SearchFile));
		return super.onCreateOptionsMenu(menu);
	}


	/**
	 * Clears and re-adds the same three items each time the menu opens, so the items from
	 * onCreateOptionsMenu never pile up.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		menu.add(0, OPTION_ABOUT, 0, getString(R.string.About));
		menu.add(0, OPTION_GOTO, 0, getString(R.string.JumpTo));
		menu.add(0, OPTION_SEARCHTIFF, 0, getString(R.string.SearchFile));

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Item ids double as dialog ids, and for the search item as the request code seen by
	 * onActivityResult.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OPTION_ABOUT:
			showDialog(OPTION_ABOUT);
			break;
		case OPTION_GOTO:
			showDialog(OPTION_GOTO);
			break;
		case OPTION_SEARCHTIFF:
			startActivityForResult(new Intent(this, SearchFilesOnDevice.class), OPTION_SEARCHTIFF);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The picked file opens in a new Main, read from the "FileName" extra. finish() clears the
	 * pages and the fit scale of the file shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			startActivity(new Intent(this, Main.class).putExtra("FileName",
					data.getStringExtra("FileName")));
			finish();
		}
	}


	/**
	 * Runs both when a dialog is created and each time it is shown again, so every listener, title
	 * and field is rebuilt each time. It ends by storing the dialog in myDialog, which the
	 * listeners use to find the page field.
	 */
	public void CreateDialog(int id, Dialog currDialog) {

		switch (id) {
		case OPTION_ABOUT:
			currDialog.setContentView(R.layout.about);

			// Create out OnClick listener

			View.OnClickListener CloseDialog = new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog(OPTION_ABOUT);
				}
			};
			currDialog.setTitle(R.string.AboutDialogTitle);
			Button MyButton = ((Button) currDialog
					.findViewById(R.id.ButtonConfrim));
			MyButton.setOnClickListener(CloseDialog);
			break;

		case OPTION_GOTO:
			currDialog.setContentView(R.layout.gotopage);
			MyButton = ((Button) currDialog.findViewById(R.id.BtnCancel));
			MyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog(OPTION_GOTO);

				}
			});
			MyButton = ((Button) currDialog.findViewById(R.id.BtnConfirm));
			MyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// An empty or non-numeric entry leaves NewPageNumer at 0, which fails the
					// range check and shows the page-count toast instead of loading.
					Editable TextToConvert = ((EditText) myDialog
							.findViewById(R.id.EditPage)).getEditableText();
					if (TextToConvert != null) {
						String NumberToCheck = TextToConvert.toString();
						int NewPageNumer = 0;
						try {
							NewPageNumer = Integer.parseInt(NumberToCheck);
						} catch (Exception e) {

						}
						// Only pages 1 to AmountPages load. The chosen page is also stored in
						// BaseApp so that a recreated activity reopens at it.
						if (NewPageNumer >= 1 && NewPageNumer <= AmountPages) {

							PageNumber = NewPageNumer;
							BaseApp.PageNmuber = PageNumber;
							try {
								if (myDialog != null) {
									dismissDialog(OPTION_GOTO);
								}
							} catch (Exception e) {
							}
							LoadPicture();
						} else {
							if (PageOverFlaw != null) {
								PageOverFlaw.show();
							}
						}
					} else {
						if (PageOverFlaw != null) {
							PageOverFlaw.show();
						}
					}
				}
			});
			((EditText) currDialog.findViewById(R.id.EditPage))
					.addTextChangedListener(new TextWatcher() {

						public void onTextChanged(CharSequence s, int start,
								int before, int count) {

						}

						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {

						}

						// Validates while the user types: a value above AmountPages shows the
						// page-count toast, a value below 1 shows a separate toast, and any
						// non-numeric text is ignored.
						public void afterTextChanged(Editable s) {
							int Value;
							try {
								Value = Integer.valueOf(s.toString());

								if (PageOverFlaw != null) {
									PageOverFlaw.cancel();
								}

								if (Value > AmountPages) {
									if (PageOverFlaw != null) {
										PageOverFlaw.show();
									}
								}

								if (Value < 1) {
									Toast.makeText(getBaseContext(),
											"לא ניתן לעבור לעמוד 0",
											250).show();
								}
							} catch (Exception e) {

							}

						}
					});

			// Each showing starts with the current page in the field, because onPrepareDialog runs
			// this setup again.
			String Text = "" + PageNumber;
			((EditText) currDialog.findViewById(R.id.EditPage)).setText(Text);

			String GoToPageTitle = getString(R.string.GoToPageTitle);
			currDialog.setTitle(GoToPageTitle);

			String GoToPageText = getString(R.string.PagesToDisplay);
			GoToPageText += " " + AmountPages;
			((TextView) currDialog.findViewById(R.id.TxtViewPagesToDisplay))
					.setText(GoToPageText);

			// Steps the field down by one but never below 1. From 1 it only shows the toast.
			MyButton = ((Button) currDialog.findViewById(R.id.BtnMinus));
			MyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String Text = ((EditText) myDialog
							.findViewById(R.id.EditPage)).getText().toString();
					int NewPageNumber = 0;
					try {
						NewPageNumber = Integer.parseInt(Text);
					} catch (Exception e) {

					}
					if (PageOverFlaw != null) {
						PageOverFlaw.cancel();

					}
					if (NewPageNumber > 1) {
						--NewPageNumber;
						Text = Integer.toString(NewPageNumber);
						((EditText) myDialog.findViewById(R.id.EditPage))
								.setText(Text);
					} else {
						if (PageOverFlaw != null) {
							Toast.makeText(getBaseContext(),
									"לא ניתן לעבור לעמוד 0", 500).show();
						}
					}

				}
			});

			// Steps the field up by one but never above AmountPages. For example, with 12 pages a
			// field of 12 stays 12 and the overflow toast is shown.
			MyButton = ((Button) currDialog.findViewById(R.id.BtnPlus));
			MyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String Text = ((EditText) myDialog
							.findViewById(R.id.EditPage)).getText().toString();
					int NewPageNumber = 0;
					try {
						NewPageNumber = Integer.parseInt(Text);
					} catch (Exception e) {

					}
					if (PageOverFlaw != null) {
						PageOverFlaw.cancel();
					}
					if (NewPageNumber < AmountPages) {
						++NewPageNumber;
						Text = Integer.toString(NewPageNumber);
						((EditText) myDialog.findViewById(R.id.EditPage))
								.setText(Text);
					} else {
						if (PageOverFlaw != null) {
							PageOverFlaw.show();
						}
					}

				}
			});
			break;
		// Dialog id 4, opened by NextPage and LastPage. Its second button closes the dialog and
		// starts an ACTION_VIEW intent.
		case OPTION_GETFULLVERSION:

			currDialog.setContentView(R.layout.buy_program_dialog);
			MyButton = ((Button) currDialog.findViewById(R.id.BtnClose));
			MyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (myDialog != null) {
						dismissDialog(OPTION_GETFULLVERSION);
					}
				}
			});
			// The dialog cannot be dismissed with the back key, so it closes only through one of
			// its two buttons.
			currDialog.setCancelable(false);
			currDialog.setTitle("Buy the full version:");
			MyButton = ((Button) currDialog
					.findViewById(R.id.BtnGetFullVersion));
			MyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (myDialog != null) {
						dismissDialog(OPTION_GETFULLVERSION);
					}
					String url = "market://search?q=pname:pdac.com.TiffViewer";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);

				}
			});

			break;

		}
		myDialog = currDialog;

	}

	/**
	 * Reapplies the whole setup on every show, which resets fields and listeners rather than
	 * keeping the last state.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		CreateDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog NewDialog = new Dialog(this);
		CreateDialog(id, NewDialog);

		return NewDialog;
	}

	/**
	 * Distance between the first two pointers. With fewer than two pointers getX(1) throws, and
	 * the method then returns 0, which is below every 10-pixel threshold that uses it.
	 */
	private float spacing(MotionEvent event) {
		try {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		} catch (Exception e) {

		}
		return 0;
	}

	private void midPoint(PointF point, MotionEvent event) {
		try {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
			point.set(0, 0);
		} catch (Exception e) {

		}
	}

	float TouchX;
	float TouchY;
	boolean Zoom = false;

	float ZoomSpaceing;

	/**
	 * Sizes the overlay rectangle as the visible fraction of the scaled bitmap times the overlay
	 * size. For example, a 480-wide view over a 1000-wide bitmap at scale 0.96 (960 shown) is half
	 * the page, so a 100-wide overlay gets a 50-wide rectangle.
	 */
	public void AdjustIndexRectZoom() {
		try {
			float RectWidth;
			float RectHeight;
			// Check at what Zoom are we

			RectWidth = FullPictureView.getWidth();
			RectHeight = FullPictureView.getHeight();
			float Radius = Mat.mapRadius(1);

			// mapRadius(1) gives the current uniform scale factor of Mat. The same trick is used
			// everywhere the displayed image size is needed.
			RectWidth = (RectWidth / (bitmap.getWidth() * Radius));
			RectWidth = RectWidth * IndexPitureView.getWidth();

			RectHeight = (RectHeight / (bitmap.getHeight() * Radius));
			RectHeight = RectHeight * IndexPitureView.getHeight();

			IndexPitureView.SetRectWidth((int) RectWidth);
			IndexPitureView.SetRectHeight((int) RectHeight);

		} catch (Exception e) {
			Toast.makeText(getBaseContext(), "Error", 750).show();
			e.printStackTrace();
		}
	}

	/**
	 * Shared nine-value buffer for reading and writing matrix entries. It is used by the UI thread
	 * and, through TryToShiftMatrix, by the RapidMove thread.
	 */
	float[] Values = new float[9];

	/**
	 * Called from the RapidMove thread. It shifts Mat only while no pinch is active and only if
	 * the image still overhangs the view on at least one axis after the shift. It does not touch
	 * the view, and the RAPID_MOVE message then applies Mat on the UI thread. It returns whether
	 * the shift was kept.
	 */
	public boolean TryToShiftMatrix(float ShiftX, float ShiftY) {
		boolean result = false;
		if (!Zoom) {
			try {
				Matrix TempMatrix = new Matrix(Mat);
				TempMatrix.postTranslate(ShiftX, ShiftY);

				TempMatrix.getValues(Values);
				if (Values != null) {

					float Left = Values[Matrix.MTRANS_X];
					float Top = Values[Matrix.MTRANS_Y];
					float Radius = TempMatrix.mapRadius(1);

					float ImageWidth = bitmap.getWidth() * Radius;
					float ImageHeight = bitmap.getHeight() * Radius;

					// Overhang test: for example, with a 960-wide image in a 480-wide view, a left
					// edge of -300 gives a right edge of 660, which is past 480, so the shift is
					// kept.
					if ((Left <= 0 && ImageWidth + Left > FullPictureView
							.getWidth())
							|| (Top <= 0 && ImageHeight + Top > FullPictureView
									.getHeight())) {

						Mat.set(TempMatrix);
						PostionIndexRect();
						result = true;
					}
				}
			} catch (Exception e) {
			}

		}
		return result;
	}

	/**
	 * Makes the touched overlay point the top-left corner of the view. For example, X=50 on a
	 * 100-wide overlay over a 960-wide image gives a translation of -480, and JumpBackSmooth then
	 * pulls back any edge that has left the view.
	 */
	public void JumpByIndexRect(float X, float Y) {
		try {
			float Radius = Mat.mapRadius(1);

			float Left = (X / IndexPitureView.getWidth())
					* (bitmap.getWidth() * Radius);

			float Top = (Y / IndexPitureView.getHeight())
					* (bitmap.getHeight() * Radius);
			Mat.getValues(Values);
			if (Values != null) {
				Values[Matrix.MTRANS_X] = -Left;
				Values[Matrix.MTRANS_Y] = -Top;

				Mat.setValues(Values);
				if (FullPictureView != null) {
					FullPictureView.setImageMatrix(Mat);
				}

				PostionIndexRect();
				JumpBackSmooth();

			}
		} catch (Exception e) {

		}
	}

	/**
	 * The inverse of JumpByIndexRect: the negative translation as a fraction of the scaled image
	 * gives the rectangle origin in overlay pixels.
	 */
	public void PostionIndexRect() {
		try {

			Mat.getValues(Values);
			if (Values != null) {
				float Radius = Mat.mapRadius(1);



				float Left = Values[Matrix.MTRANS_X];
				float Top = Values[Matrix.MTRANS_Y];

				float RealitiveLeft = -Left / (bitmap.getWidth() * Radius);
				float RealitiveTop = -Top / (bitmap.getHeight() * Radius);

				RealitiveLeft = RealitiveLeft * IndexPitureView.getWidth();
				RealitiveTop = RealitiveTop * IndexPitureView.getHeight();

				IndexPitureView.SetStartX((int) RealitiveLeft);
				IndexPitureView.SetStartY((int) RealitiveTop);
				IndexPitureView.invalidate();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fades in the overlay and both toolbars. Any exception, such as a view not yet looked up,
	 * leaves them as they are.
	 */
	public void ShowAllControls() {
		try {

			IndexPitureView.setAnimation(animFadeIn);
			IndexPitureView.setVisibility(View.VISIBLE);

			((TableRow) findViewById(R.id.TableRow01))
					.setAnimation(animFadeIn);
			((TableRow) findViewById(R.id.TableRow01))
					.setVisibility(View.VISIBLE);

			toolbar.setAnimation(animFadeIn);
			toolbar.setVisibility(View.VISIBLE);

		} catch (Exception e) {
		}
	}

	public void HideAllControls() {
		try {

			IndexPitureView.setAnimation(animFadeOut);
			IndexPitureView.setVisibility(View.INVISIBLE);

			((TableRow) findViewById(R.id.TableRow01)).setAnimation(animFadeOut);
			((TableRow) findViewById(R.id.TableRow01)).setVisibility(View.INVISIBLE);

			toolbar.setAnimation(animFadeOut);
			toolbar.setVisibility(View.INVISIBLE);

		} catch (Exception e) {
		}
	}

	/**
	 * Fits the page's aspect ratio inside the overlay view's current size and pins it near the
	 * right edge. The Tiff image size decides the ratio, so it needs MyTiffFile to be set.
	 */
	public void CalcRealitiveSize() {
		int Width = IndexPitureView.getWidth();
		int Height = IndexPitureView.getHeight();

		Point ImageSize = BaseApp.MyTiffFile.getImageSize();
		double WidthRatio = 1;
		double HeightRatio = 1;
		// The longer side keeps the full overlay size. For example, a 1000x1400 page gives
		// WidthRatio 0.714, so a 100x100 overlay becomes 71x100.
		if (ImageSize.x > ImageSize.y) {
			HeightRatio = (double) ImageSize.y / (double) ImageSize.x;
		}

		else {
			WidthRatio = (double) ImageSize.x / (double) ImageSize.y;
		}
		Width = (int) (Width * WidthRatio);
		Height = (int) (Height * HeightRatio);

		// Find out how many dpi we are drawing to
		double dpi = this.getResources().getDisplayMetrics().density;



		// The overlay's right edge sits 10 pixels inside the image view. The top is 60 times the
		// screen density, with the density cast to int before the multiply, so a density of 1.5
		// gives 60.
		int Left = (FullPictureView.getWidth() - 10) - Width;
		int topDelta = 60;
		IndexPitureView.SetNeddedValues(Left, (int) dpi * topDelta, Left + Width,
				(int) dpi * topDelta + Height);

		IndexPitureView.layout(Left, (int) dpi * topDelta, Left + Width,
				(int) dpi * topDelta + Height);

		IndexPitureView.SetRectWidth(Width);
		IndexPitureView.SetRectHeight(Height);

	}

	
	/**
	 * Returns the text after the last slash. With no slash, lastIndexOf gives -1 and substring(0)
	 * returns the whole string, as does a name whose only slash is at index 0.
	 */
	private String getFileName(String fileName) {
		int index = fileName.lastIndexOf("/");
		if (index != 0) {
			return fileName.substring(index + 1);
		}
		return fileName;

	}


	/**
	 * Snaps the translation so no gap shows between an image edge and the view edge, changing only
	 * the axes that need it. For example, a 960-wide image in a 480-wide view at left -600 ends at
	 * 360, so X becomes 480 - 960 = -480.
	 */
	public void JumpBackSmooth() {
		float AmountX = 0;
		float AmountY = 0;
		boolean JumpX = false;
		boolean JumpY = false;
		if (bitmap != null) {

			Mat.getValues(Values);
			if (Values != null) {
				float Left = Values[Matrix.MTRANS_X];
				float Top = Values[Matrix.MTRANS_Y];

				float Radius = Mat.mapRadius(1);
				float ImageWidth = bitmap.getWidth() * Radius;
				float ImageHeight = bitmap.getHeight() * Radius;

				if (Left > 0) {
					AmountX = 0;
					JumpX = true;
				}
				// A left edge past 0 goes back to 0. A right edge inside the view aligns the right
				// edges, which gives a positive X when the image is narrower than the view.
				if (Left < 0
						&& ImageWidth + Left < FullPictureView.getWidth()) {
					AmountX = FullPictureView.getWidth() - ImageWidth;
					JumpX = true;
				}

				if (Top > 0) {
					AmountY = 0;
					JumpY = true;
				}
				if (Top < 0
						&& ImageHeight + Top < FullPictureView.getHeight()) {
					AmountY = FullPictureView.getHeight() - ImageHeight;
					JumpY = true;
				}
				// An axis that needs no snap keeps its current value, so a vertical correction
				// does not undo horizontal panning.
				if (JumpY || JumpX) {
					if (!JumpX) {
						AmountX = Left;
					}
					if (!JumpY) {
						AmountY = Top;
					}
					Values[Matrix.MTRANS_X] = AmountX;
					Values[Matrix.MTRANS_Y] = AmountY;
					Mat.setValues(Values);
					FullPictureView.setImageMatrix(Mat);
					PostionIndexRect();
				}
			}
		}

	}


	/**
	 * Touch state machine for the page view: a drag pans, an overscroll past the top or bottom
	 * chooses a page turn, and a pinch zooms. Nothing happens until bitmap exists, because every
	 * branch reads its size.
	 */
	public void PreformMoveFullPicture(View v, MotionEvent event) {
		float TranslateX;
		float TranslateY;

		boolean keepCurrentState = false;
		int actionCode = event.getAction() & MotionEvent.ACTION_MASK;

		if (bitmap != null) {
			switch (actionCode) {

			// A new gesture clears the pending page turn, keeps the controls visible by cancelling
			// the delayed hide, and records the start point for drag deltas.
			case MotionEvent.ACTION_DOWN:
				MODE = MODE_NONE;
				myHandler.removeMessages(HideControls);
				ShowAllControls();
				TouchX = event.getX();
				TouchY = event.getY();
				mid.x = TouchX;
				mid.y = TouchY;
				break;

			case MotionEvent.ACTION_POINTER_UP:

				break;

			// The hide is scheduled 3 seconds after lifting, and ACTION_DOWN cancels it. A pinch
			// only snaps the edges back and never turns the page.
			case MotionEvent.ACTION_UP:
				myHandler.sendEmptyMessageDelayed(HideControls, 3000);
				if (Zoom) {

					JumpBackSmooth();
					Zoom = false;
				} else {

					switch (MODE) {
					case MODE_UP:
						LastPage();
						break;
					case MODE_DOWN:
						NextPage();
						break;
					case MODE_JUMPBACK:
						JumpBackSmooth();

						break;
					}

				}

				break;
			// A second finger starts zoom mode only when the pointers are more than 10 pixels
			// apart. That distance becomes the base for the scale ratio.
			case MotionEvent.ACTION_POINTER_DOWN:
				ZoomSpaceing = spacing(event);
				if (ZoomSpaceing > 10f) {
					midPoint(mid, event);
					Zoom = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:

				if (!Zoom) {

					// The move is first tried on SavedMatrix so that the limits can be checked
					// before Mat changes.
					SavedMatrix.set(Mat);

					TranslateX = event.getX() - TouchX;
					TranslateY = event.getY() - TouchY;

					SavedMatrix.postTranslate(TranslateX, TranslateY);

					SavedMatrix.getValues(Values);

					if (Values != null) {
						float Left = Values[Matrix.MTRANS_X];
						float Top = Values[Matrix.MTRANS_Y];

						float Radius = SavedMatrix.mapRadius(1);
						float ImageWidth = bitmap.getWidth() * Radius;
						float ImageHeight = bitmap.getHeight() * Radius;

						// Panning is allowed only while the image overhangs horizontally and stays
						// within 200 pixels of the view vertically, which permits a limited
						// overscroll at the top and bottom.
						if ((Left <= 0 && ImageWidth + Left > FullPictureView
								.getWidth())
								&& (Top <= 200 && ImageHeight + Top > FullPictureView
										.getHeight() - 200)) {
							// Back fully inside vertically, any page-turn intent is dropped and
							// both page toasts are hidden.
							if ((Top <= 0 && ImageHeight + Top > FullPictureView
									.getHeight())) {
								MODE = MODE_NONE;
								MessageVisible = false;
								if (NextPageMessage.getView().isShown()) {

									NextPageMessage.cancel();
								}
								if (LastPageMessage.getView().isShown()) {

									LastPageMessage.cancel();
								}

							}
							Mat.postTranslate(TranslateX, TranslateY);

							PostionIndexRect();
							FullPictureView.setImageMatrix(Mat);
						}

						// The overscroll is measured on the candidate position even if the pan was
						// refused. A top edge more than 150 pixels down arms the previous page,
						// and a smaller one only snaps back.
						if (Top > 0) {

							if (Top > 150) {
								MODE = MODE_UP;
								if (!MessageVisible) {
									MessageVisible = true;
									LastPageMessage.show();
								}
							} else {
								MODE = MODE_JUMPBACK;
								LastPageMessage.cancel();
								MessageVisible = false;
							}
						}

						// For a bottom gap of more than 30 pixels: for example, with an 800-high
						// view and a 1100-high image at top -460, the bottom is 640, the gap is
						// 160, which is over 150, and the next page is armed.
						if (ImageHeight + Top + 30 < FullPictureView
								.getHeight()) {
							if (ImageHeight + Top < FullPictureView
									.getHeight() - 150) {
								MODE = MODE_DOWN;
								if (!MessageVisible) {
									MessageVisible = true;
									NextPageMessage.show();
								}
							} else {
								MODE = MODE_JUMPBACK;
								NextPageMessage.cancel();
								MessageVisible = false;
							}

						}
					}
				} else {
					float Radius = SavedMatrix.mapRadius(1);
					float ImageWidth = bitmap.getWidth() * Radius;
					float ImageHeight = bitmap.getHeight() * Radius;

					boolean isHorizontal;
					if (ImageWidth > ImageHeight) {
						isHorizontal = true;
					} else {
						isHorizontal = false;
					}

					float newDist = spacing(event);
					if (newDist > 10f) {
						float scale = newDist / ZoomSpaceing;

						Log.d("MIRA", "scale =" + scale);
						Log.d("MIRA", "ImageWidth = " + ImageWidth);
						Log.d("MIRA", "ImageHeight = " + ImageHeight);
						Log.d("MIRA", "FullPictureView.getWidth() = "
								+ FullPictureView.getWidth());
						Log.d("MIRA", "FullPictureView.getHeight = "
								+ FullPictureView.getHeight());
						// When a landscape image is already shorter than the view, further
						// shrinking is ignored, and the touch point is not updated either.
						if (isHorizontal
								&& (ImageHeight < FullPictureView.getHeight())
								&& (scale < 1)) {
							keepCurrentState = true;
						} else {
							// The scale pivot is the first pointer's position, and mid is
							// overwritten with it.
							mid.x = event.getX();
							mid.y = event.getY();
							Zoom = true;
							SavedMatrix.set(Mat);
							Radius = SavedMatrix.mapRadius(10);
							SavedMatrix.postScale(scale, scale, mid.x, mid.y);
							float ScaledRadius = SavedMatrix.mapRadius(10);
							// mapRadius(10)/10 is the resulting scale. A pinch is committed only
							// if it leaves that scale strictly between 1.5 and 5, and otherwise
							// Mat stays unchanged.
							if ((ScaledRadius / 10f < 5) && (ScaledRadius / 10f > 1.5)) {
								Mat.set(SavedMatrix);
								FullPictureView.setImageMatrix(Mat);
								BaseApp.Scale = scale;
								AdjustIndexRectZoom();
								PostionIndexRect();
							}
							// The base distance moves with each event, so each step scales
							// relative to the previous event and not to the pinch start.
							ZoomSpaceing = newDist;
						}
					}
				}

				// Updating the reference point after each move makes the next drag delta
				// incremental.
				if (!keepCurrentState) {
					TouchX = event.getX();
					TouchY = event.getY();
				}
				break;

			}
		}
	}

	/**
	 * Only ACTION_DOWN is used. Because its listener returns false, the later events of that touch
	 * are not delivered to it.
	 */
	public void PreformMoveIndexPicture(View v, MotionEvent event) {
		int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
		switch (actionCode) {
		case MotionEvent.ACTION_DOWN:
			JumpByIndexRect(event.getX(), event.getY());
			break;
		}

	}

	private ListView mDrawerList;

	private CharSequence mDrawerTitle;

	private String[] mPlanetTitles;

	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

		}

	}

	boolean MessageVisible = false;

	/**
	 * Only asks through dialog 4 and snaps the edges back. PageNumber itself is not changed here,
	 * and its current value is stored in BaseApp.
	 */
	public void NextPage() {
		if (PageNumber < AmountPages) {
			JumpBackSmooth();
			showDialog(4);
		}

		else {
			JumpBackSmooth();
		}
		BaseApp.PageNmuber = PageNumber;

	}

	public void LastPage() {
		if (PageNumber > 1) {
			JumpBackSmooth();
			showDialog(4);
		} else {
			JumpBackSmooth();
		}
		BaseApp.PageNmuber = PageNumber;
	}

	/**
	 * Runs on the main thread and is the single point where background threads and delayed steps
	 * touch views. The ids are tested with separate ifs, so each message runs exactly one block,
	 * and super still dispatches normally.
	 */
	public Handler myHandler = new Handler() {

		public void dispatchMessage(Message msg) {

			// Posted 250 ms after a page load to rebuild the overlay's bounds, rectangle size and
			// position.
			if (msg.what == -99) {
				CalcRealitiveSize();
				AdjustIndexRectZoom();
				PostionIndexRect();
			}

			// Page loaded: first queue the fit-scale step, then show the bitmap, rewire the
			// arrows, update the arrow icons and texts, and place the page vertically.
			if (msg.what == FILE_LOAD_ENDED) {

				// Queued rather than called, so the fit is computed after this block finishes
				// installing the bitmap.
				myHandler.sendEmptyMessage(CalcRealitiveRectSize);
				prograssBar.dismiss();
				FullPictureView.setImageBitmap(bitmap);

				ImageView back = (ImageView) findViewById(R.id.backward);
				back.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						LastPage();
					}
				});
				ImageView forward = (ImageView) findViewById(R.id.forward);
				forward.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						NextPage();
					}
				});

				if (PageNumber >= AmountPages) {
					forward.setImageResource(R.drawable.arrow_right_down);
				} else {
					forward.setImageResource(R.drawable.arrow_right);
				}
				if (PageNumber <= 1) {
					back.setImageResource(R.drawable.arrow_left_down);
				} else {
					back.setImageResource(R.drawable.arrow_left);
				}
				String Text;
				Text = "" + PageNumber + "/" + AmountPages;

				TextView PageNumberEditor = (TextView) Main.this
						.findViewById(R.id.TxtPageNumber);
				PageNumberEditor.setText("Page " + Text);

				PageNumberEditor = (TextView) Main.this
						.findViewById(R.id.TxtPageTitle);
				PageNumberEditor.setText(getFileName(BaseApp.CurrFileName));

				Mat.getValues(Values);
				if (Values == null) {
					return;
				}
				float Radius;

				// After a page switch, a forward or neutral move shows the top of the page, and a
				// backward move shows the bottom (view height minus scaled height). MODE_JUMPBACK
				// leaves the vertical position as it is.
				switch (MODE) {
				case MODE_NONE:
				case MODE_DOWN:
					Values[Matrix.MTRANS_Y] = 0;
					break;
				case MODE_UP:
					Radius = Mat.mapRadius(1);
					double ImageHeight = bitmap.getHeight() * Radius;
					float AmountY = (float) (FullPictureView.getHeight() - ImageHeight);
					Values[Matrix.MTRANS_Y] = AmountY;
					break;

				}
				Mat.setValues(Values);
				if (Values == null) {
					return;
				}
				FullPictureView.setImageMatrix(Mat);
				// The toasts name the neighbour pages, so they are rebuilt for the new page
				// number.
				CreateMessages();

				myHandler.sendEmptyMessageDelayed(-99, 250);

			}
			// Fits the page once per file. Scale -1 means no fit yet, and the fit is also saved as
			// ScaleFitToPage for the double tap to return to.
			if (msg.what == CalcRealitiveRectSize) {
				if (BaseApp.Scale == -1) {
					CalcBestScale();
					BaseApp.ScaleFitToPage = BaseApp.Scale;
					Mat.postScale(BaseApp.Scale, BaseApp.Scale);

					FullPictureView.setImageBitmap(bitmap);
					FullPictureView.setImageMatrix(Mat);

					SavedMatrix.set(Mat);
				}

				AdjustIndexRectZoom();
				PostionIndexRect();
			}

			if (msg.what == ResizeIndexRect) {
				AdjustIndexRectZoom();
				PostionIndexRect();

			}

			if (msg.what == HideControls) {
				HideAllControls();
			}
			// Applies a shift that the RapidMove thread has already written to Mat.
			if (msg.what == RAPID_MOVE) {

				FullPictureView.setImageMatrix(Mat);
				PostionIndexRect();
			}
			// After a fling ends, any edge gap left by the last shift is snapped back.
			if (msg.what == RAPID_FINISH) {
				JumpBackSmooth();
				PostionIndexRect();
			}
			super.dispatchMessage(msg);
		};
	};

	ProgressDialog prograssBar;
	PictureLoaderThread PictureLoader;

	/**
	 * Clears the old bitmap before decoding the next one. The progress dialog is assigned after
	 * start(), which works because FILE_LOAD_ENDED is dispatched on this same main thread, only
	 * after this method returns.
	 */
	public void LoadPicture() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		FullPictureView.setImageBitmap(null);
        Runtime r = Runtime.getRuntime();                
        r.gc();                

		PictureLoader = new PictureLoaderThread();
		PictureLoader.start();

		// While this dialog shows, the touch and gesture handlers ignore input.
		prograssBar = ProgressDialog.show(Main.this, "",
				getString(R.string.ProgressBarText), false);
	}

	/**
	 * Leaving the viewer deletes the cached page JPGs. It also resets the fit scale and the
	 * current name, so the next file is refitted and treated as new by LoadTiffFile.
	 */
	@Override
	public void finish() {

		BaseApp.DeleteAllFiles();

		BaseApp.Scale = -1;

		BaseApp.CurrFileName = "";

		super.finish();
	}

	/**
	 * Builds the next and previous page toasts, using the NoMorePages text at either end. For
	 * example, on page 1 of 5 the next toast reads Page 2 and the previous one reads NoMorePages.
	 */
	public void CreateMessages() {

		if (AmountPages > 0 && PageNumber < AmountPages) {

			NextPageMessage = Toast.makeText(this, getString(R.string.Page)
					+ " " + (PageNumber + 1), 5000);

		} else {

			NextPageMessage = Toast.makeText(this,
					getString(R.string.NoMorePages), 5000);

		}

		if (AmountPages > 0 && PageNumber > 1) {

			LastPageMessage = Toast.makeText(this, getString(R.string.Page)
					+ " " + (PageNumber - 1), 5000);

		} else {

			LastPageMessage = Toast.makeText(this,
					getString(R.string.NoMorePages), 5000);

		}

		int xOffset = 0;

		int yOffset = 20;

		// Only the previous page toast is moved to the top centre, 20 pixels down. The next page
		// toast keeps the default position.
		LastPageMessage.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,

		xOffset, yOffset);

	}

	/**
	 * Copies the stream in 2048-byte chunks into a fixed private file, replacing any earlier copy.
	 * It returns the absolute path, or an empty string if anything throws.
	 */
	public String SaveOnDevice(InputStream In) {
		String FilePath = "";
		int bytesRead = 0;
		byte[] DataToWrite = new byte[2048];
		try {

			FileOutputStream OutFileStream = openFileOutput(
					"TifftmpFile.tif", Context.MODE_PRIVATE);

			// The loop ends on 0 or -1 from read.
			while ((bytesRead = In.read(DataToWrite)) > 0) {
				OutFileStream.write(DataToWrite, 0, bytesRead);
			}
			In.close();
			OutFileStream.close();

			FilePath = getFilesDir().getAbsolutePath() + "/TifftmpFile.tif";

		} catch (Exception e) {

		}

		return FilePath;

	}

	/**
	 * Same copy as SaveOnDevice, but into the fixed file in the external folder created in
	 * onCreate.
	 */
	public String SaveOnSD(InputStream In) {
		String FilePath = "";
		int bytesRead = 0;
		byte[] DataToWrite = new byte[2048];

		File TargetFile = new File("/sdcard/PDACTiff/TifftmpFile.tif");
		try {
			FileOutputStream OutFileStream = new FileOutputStream(TargetFile);
			while ((bytesRead = In.read(DataToWrite)) > 0) {
				OutFileStream.write(DataToWrite, 0, bytesRead);
			}
			In.close();
			OutFileStream.close();
			FilePath = TargetFile.getAbsolutePath();

		} catch (Exception e) {

		}
		return FilePath;

	}

	/**
	 * True only when both strings have the same length and the same char at every index. Two empty
	 * strings give true.
	 */
	public boolean isSameString(String One, String Two) {
		boolean result = false;
		int OneIndex = 0;
		int TwoIndex = 0;
		if (One.length() == Two.length()) {
			while (OneIndex < One.length() && TwoIndex < Two.length()) {

				if (One.charAt(OneIndex) != Two.charAt(TwoIndex)) {
					return result;
				}

				++OneIndex;
				++TwoIndex;

			}
			return true;

		}
		return result;
	}

	/**
	 * The FileName extra wins over the intent data. Opening a different file first clears cached
	 * pages, before the content copy and the new pages are written there, and resets the saved
	 * page to -1 on either path. A null or unreadable URI throws and gives false. Schemes
	 * other than file and content load nothing but still return true.
	 */
	public boolean LoadTiffFile() {
		boolean result = true;
		/* Get the File name from the string */
		if (this.getIntent().getStringExtra("FileName") != null) {

			String FileName = this.getIntent().getStringExtra("FileName");
			if (!isSameString(BaseApp.CurrFileName, FileName.toString())) {
				// Calling run() directly deletes the cached pages on this thread before any new
				// page can be written.
				BaseApp.DeleteAllFilesRunnable.run();
				BaseApp.CurrFileName = FileName;
				BaseApp.PageNmuber = -1;
			}

			try {

				BaseApp.MyTiffFile = new Tiff(FileName);
				BaseApp.MyTiffFile.setCurrentPage(1);

			} catch (Exception e) {

				result = false;
			}

		} else {

			Uri IntentURI = this.getIntent().getData();

			try {
				Log.d("LoadTiffFile", IntentURI.getScheme());
				Log.d("LoadTiffFile", IntentURI.toString());

				if (!isSameString(BaseApp.CurrFileName, IntentURI.getPath()
						.toString())) {
					BaseApp.DeleteAllFilesRunnable.run();
					BaseApp.CurrFileName = IntentURI.getPath().toString();

					BaseApp.PageNmuber = -1;
				}

				// A file URI is opened in place, while a content URI is first copied to a local
				// file, because the Tiff constructor takes a path.
				if (IntentURI.getScheme().equals("file")) {
					BaseApp.MyTiffFile = new Tiff(IntentURI.getPath());
					BaseApp.MyTiffFile.setCurrentPage(1);

				}

				if (IntentURI.getScheme().equals("content")) {

					ContentResolver Resolve = this.getContentResolver();
					InputStream In = Resolve.openInputStream(IntentURI);
					String Path;
					if (In != null) {

						// The copy goes to the same storage that SDCard chose for the page JPGs.
						if (SDCard == true) {

							Path = SaveOnSD(In);
						} else {
							Path = SaveOnDevice(In);
						}
						Log.d("Path", Path);
						BaseApp.MyTiffFile = new Tiff(Path);
						BaseApp.MyTiffFile.setCurrentPage(1);

					}
				}

			} catch (Exception e) {
				Log.d("PDACTiff", e.toString());
				result = false;
			}

		}
		return result;

	}

	/**
	 * Takes the larger of the two view-to-bitmap ratios, so the page covers the view and overflows
	 * on one axis. For example, a 480x800 view and a 1000x1400 bitmap give 0.48 and 0.571, so
	 * 0.571 is used and the image is about 571x800.
	 */
	public void CalcBestScale() {
		try {
			double ScaleWidth = (float) FullPictureView.getWidth()
					/ (float) bitmap.getWidth();
			double ScaleHeight = (float) FullPictureView.getHeight()
					/ (float) bitmap.getHeight();
			if (ScaleWidth < ScaleHeight) {
				BaseApp.Scale = (float) ScaleHeight;
			} else {
				BaseApp.Scale = (float) ScaleWidth;
			}

		}

		catch (Exception e) {
			Log.d("CalcBestScale", e.toString());
		}

	}

	/**
	 * Offers to close the viewer or open NoFileActivity in a new task. Both choices finish this
	 * activity. The "iw" language puts the close text on the positive button and the open text on
	 * the negative one, and every other language gets the reverse.
	 */
	public void showCantOpenFileDialog() {

		String locale = getResources().getConfiguration().locale.getLanguage();
		builder = new AlertDialog.Builder(this);

		Toast.makeText(this, locale, 750).show();
		boolean Found = false;
		if (locale.equals("iw")) {
			builder.setMessage(getResources().getString(R.string.TiffOpenFailed))
					.setPositiveButton(
							getResources().getString(
									R.string.TiffOpenFailedTitleCancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int arg1) {

									dialog.dismiss();
									Main.this.finish();
								}

							})
					.setTitle(
							getResources().getString(
									R.string.TiffOpenFailedTitle))
					.setNegativeButton(
							getResources().getString(
									R.string.TiffOpenFailedTitleOK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent OpenTiffViewer = new Intent(
											Main.this,
											NoFileActivity.class);
									OpenTiffViewer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									Main.this.startActivity(OpenTiffViewer);

									dialog.dismiss();
									Main.this.finish();
								}
							});
			Found = true;
		}

		if (locale.equals(Locale.ENGLISH.getDisplayName())) {
			builder.setMessage(getResources().getString(R.string.TiffOpenFailed))
					.setNegativeButton(
							getResources().getString(
									R.string.TiffOpenFailedTitleOK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int arg1) {
									Intent OpenTiffViewer = new Intent(
											Main.this,
											NoFileActivity.class);
									OpenTiffViewer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									Main.this.startActivity(OpenTiffViewer);
									dialog.dismiss();
									Main.this.finish();
								}

							})
					.setTitle(
							getResources().getString(
									R.string.TiffOpenFailedTitle))
					.setPositiveButton(
							getResources().getString(
									R.string.TiffOpenFailedTitleCancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									Main.this.finish();
								}
							});
			Found = true;
		}

		// Any language not matched above gets the same layout as the English branch.
		if (Found == false) {
			builder.setMessage(getResources().getString(R.string.TiffOpenFailed))
					.setNegativeButton(
							getResources().getString(
									R.string.TiffOpenFailedTitleOK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int arg1) {
									Intent OpenTiffViewer = new Intent(
											Main.this,
											NoFileActivity.class);
									OpenTiffViewer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									Main.this.startActivity(OpenTiffViewer);
									dialog.dismiss();
									Main.this.finish();
								}

							})
					.setTitle(
							getResources().getString(
									R.string.TiffOpenFailedTitle))
					.setPositiveButton(
							getResources().getString(
									R.string.TiffOpenFailedTitleCancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									Main.this.finish();
								}
							});

		}
		NoFileDialog = builder.create();

		NoFileDialog.show();

	}

	/**
	 * Bottom control row faded in and out together with the overlay and TableRow01.
	 */
	TableRow toolbar;

	/**
	 * requestWindowFeature must come before setContentView. SDCard is read, and both page folders
	 * set, before LoadTiffFile, which uses SDCard to choose where content is copied.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
				android.R.anim.fade_out);
		animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
				android.R.anim.fade_in);
		BaseApp = (myApplication) this.getApplication();

		setContentView(R.layout.main);
		toolbar = ((TableRow) Main.this
				.findViewById(R.id.toolbar));

		Runtime r = Runtime.getRuntime();
		r.gc();
		SavedMatrix = new Matrix();
		Mat = new Matrix();
		// A fresh load starts on page 1 unless BaseApp holds a page saved by the go-to dialog or
		// the arrows.
		PageNumber = 1;
		SDCard = false;
		SDCard = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		// mkdir does nothing if the folder already exists. It is needed before SaveOnSD or the
		// page JPGs can write there.
		File LocationToSave = new File(SDFilePath);
		LocationToSave.mkdir();
		// Makes the device page prefix absolute, so page files land in the app's private files
		// directory.
		DeviceFileName = getFilesDir().getAbsolutePath() + "/"
				+ DeviceFileName;
		if (!LoadTiffFile()) {
			setContentView(R.layout.nofileactivity);
			showCantOpenFileDialog();
		} else {
			AmountPages = 0;
			// -1 is set by LoadTiffFile when a different file was opened.
			if (BaseApp.PageNmuber == -1) {
				PageNumber = 1;
			} else {
				PageNumber = BaseApp.PageNmuber;
			}

			AmountPages = BaseApp.MyTiffFile.getPageCount();

			CreateMessages();
			PageOverFlaw = Toast.makeText(this, getString(R.string.PagesToDisplay) + " "
					+ AmountPages, 750);
			IndexPitureView = ((RealitiveImage) findViewById(R.id.ImgIndexPicture));
			FullPictureView = ((ImageView) findViewById(R.id.ImgFullImage));


			LoadPicture();


			// Touches on the page go to the gesture detector first, and PreformMoveFullPicture
			// sees only the events the detector does not report as handled.
			gestureDetector = new GestureDetector(new MyGestureDetector());
			gestureListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (prograssBar.isShowing() == false) {
						if (!gestureDetector.onTouchEvent(event)) {

							PreformMoveFullPicture(v, event);
						}
					}
					return true;
				}
			};
			FullPictureView.setOnTouchListener(gestureListener);
			// Returning false means only the first event of each touch reaches this listener.
			IndexPitureView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (prograssBar.isShowing() == false) {
						PreformMoveIndexPicture(v, event);
					}

					return false;
				}
			});


		}

	}

	/**
	 * Adds double-tap zoom toggling and fling scrolling on top of the raw touch handling. Both do
	 * nothing while a page is loading.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {


		@Override
		public boolean onDoubleTap(MotionEvent e) {

			if (prograssBar.isShowing()) {
				return super.onDoubleTap(e);
			}

			// Any scale other than the fit, including one left by a pinch, returns to the fit
			// scale, and setScale also clears the translation.
			if (BaseApp.ScaleFitToPage != BaseApp.Scale) {
				BaseApp.Scale = BaseApp.ScaleFitToPage;
				Mat.setScale(BaseApp.Scale, BaseApp.Scale);
			} else {
				// At the fit scale, a double tap switches to scale 1, one bitmap pixel per screen
				// pixel, and recentres near the tap point.
				BaseApp.Scale = 1;
				float Left;
				float Top;

				float Radius = Mat.mapRadius(1);
				Left = -e.getX() / Radius;
				Top = -e.getY() / Radius;
				float ImageWidth = bitmap.getWidth() * Radius;
				float ImageHeight = bitmap.getHeight() * Radius;

				Mat.setScale(BaseApp.Scale, BaseApp.Scale);

				Radius = Mat.mapRadius(1);
				Mat.getValues(Values);
				if(Values==null)
				{
					return super.onDoubleTap(e);
				}
				// The translation is the tap point divided by the old scale and negated, plus half
				// the old displayed size. JumpBackSmooth later pulls in any edge that leaves a
				// gap.
				Values[Matrix.MTRANS_X] = Left + ImageWidth / 2;
				Values[Matrix.MTRANS_Y] = Top + ImageHeight / 2;

				Mat.setValues(Values);

			}

			FullPictureView.setImageMatrix(Mat);
			AdjustIndexRectZoom();
			PostionIndexRect();
			JumpBackSmooth();
			return super.onDoubleTap(e);
		}

		/**
		 * Starts a coasting scroll only when the finger moved at least 50 pixels on both axes and
		 * the horizontal speed is at least 30. It always returns false.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			try {

				if (prograssBar.isShowing()) {
					return super.onFling(e1, e2, velocityX, velocityY);
				}
				boolean RapidMovment = true;

				if (Math.abs(e1.getX() - e2.getX()) < 50) {
					RapidMovment = false;
				}
				if (Math.abs(e1.getY() - e2.getY()) < 50) {
					RapidMovment = false;
				}

				if (Math.abs(velocityX) < 30) {
					RapidMovment = false;
				}

				if (RapidMovment) {

					// Only one coasting thread runs at a time, so the previous one is stopped
					// before the new one starts.
					if (SmoothMove != null) {
						SmoothMove.StopMove();
					}

					SmoothMove = new RapidMove(velocityX, velocityY);
					SmoothMove.start();

				}

			} catch (Exception e) {

			}

			return false;
		}

	}

	/**
	 * Coasting thread: a few decaying shifts of Mat, 150 ms apart, and then a final edge snap
	 * through myHandler.
	 */
	public class RapidMove extends Thread {

		double MoveSpeedX;
		double MoveSpeedY;
		boolean StopThread;

		/**
		 * Speed is divided by 50, clamped to ±10 and times 15, so each axis starts at up to ±150
		 * pixels per step. For example, velocityX 2000 gives 40, clamped to 10, so 150.
		 */
		public RapidMove(double SpeedX, double SpeedY) {

			int AmountX = (int) (SpeedX / 50);
			int AmountY = (int) (SpeedY / 50);
			if (Math.abs(AmountX) > 10) {
				if (AmountX > 0) {
					AmountX = 10;
				} else {
					AmountX = -10;
				}
			}
			if (Math.abs(AmountY) > 10) {
				if (AmountY > 0) {
					AmountY = 10;
				} else {
					AmountY = -10;
				}
			}

			MoveSpeedX = AmountX * 15;
			MoveSpeedY = AmountY * 15;

			StopThread = false;

		}

		/**
		 * Caps the loop at five steps even if the speed has not yet decayed to zero.
		 */
		int Counter = 0;

		public void StopMove() {

			this.StopThread = true;
		}

		/**
		 * Each step first moves the speed 30 toward zero and then shifts. 150 gives shifts of 120,
		 * 90, 60, 30 and 0, while 90 gives 60, 30 and then zeros.
		 */
		public synchronized void run() {
			while (StopThread == false && Counter < 5) {

				Counter++;

				if (MoveSpeedX < 0) {

					MoveSpeedX += 30;
					if (MoveSpeedX >= 0) {
						MoveSpeedX = 0;

					}
				}

				if (MoveSpeedX > 0) {
					MoveSpeedX -= 30;
					if (MoveSpeedX <= 0) {
						MoveSpeedX = 0;

					}
				}

				if (MoveSpeedY < 0) {
					MoveSpeedY += 30;
					if (MoveSpeedY >= 0) {
						MoveSpeedY = 0;

					}
				}

				if (MoveSpeedY > 0) {
					MoveSpeedY -= 30;
					if (MoveSpeedY <= 0) {
						MoveSpeedY = 0;

					}
				}

				// A redraw is requested only when TryToShiftMatrix kept the shift. A refused step
				// still uses up one of the five steps.
				if (TryToShiftMatrix((float) MoveSpeedX, (float) MoveSpeedY)) {
					myHandler.sendEmptyMessage(RAPID_MOVE);
				}

				try {

					sleep(150);

				} catch (Exception e) {

				}
			}
			// Sent even after StopMove, so each thread's last act is an edge snap on the UI
			// thread.
			myHandler.sendEmptyMessage(RAPID_FINISH);
			super.run();

		}

	}

}
