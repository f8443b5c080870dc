/*
 * Runs a Market license check for the calling activity and caches a pass in the private file
 * PDAC.DATA, so later starts can skip the network check. CheckLicesne stores the activity, then
 * SearchFile compares the file with bytes that CryptData rebuilds from the public key, the device
 * id and the package name. On a mismatch or a missing file it deletes the file and asks a
 * LicenseChecker with a StrictPolicy. The callback saves the rebuilt bytes on allow; otherwise it
 * shows a dialog offering purchase, retry or exit, where exit finishes the activity. CheckLicesne
 * must run first, since the file, device id and dialog methods all read the activity it sets.
 */
package pdac.com.TiffViewer.Light;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.StrictPolicy;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CheckMarketVerification 
{
	/**
	 * Given to the LicenseChecker and also scrambled into the cached file content, so changing it
	 * makes any saved file stop matching.
	 */
	private static final String BASE64_PUBLIC_KEY = "REPLACE_WITH_BASE64_PUBLIC_KEY";
	
  /**
   * Filled from the telephony service; CryptData reads it again on every call.
   */
  String deviceId;
  /**
   * Set by CheckLicesne; it supplies file storage, system services and strings, and it is the
   * activity finished on exit.
   */
  Activity ProgramActivity;
  
  /**
   * Returns true only when PDAC.DATA can be read and its bytes equal CryptData's output in both
   * length and content; any exception, such as a missing file, gives false.
   */
  public boolean SearchFile()
  {
	  try
	  {
		  FileInputStream in = ProgramActivity.openFileInput("PDAC.DATA");
		  byte[] Data = new byte[in.available()];
		  in.read(Data);

		  byte [] StoredData = CryptData();
		  // A length mismatch already means false; the loop then stops at the first differing
		  // byte.
		  boolean Equeals = (Data.length == StoredData.length);
		  for(int DataIndex = 0 , StoredDataIndex = 0;
		      DataIndex < Data.length && StoredDataIndex < StoredData.length;
				  DataIndex++ , StoredDataIndex++)
		  {
			  if(Data[DataIndex] != StoredData[StoredDataIndex])
			  {
				  Equeals = false;
				  break;
			  }
		  }
		  
    	  in.close();
    	  
    	  return Equeals;
	  }
	  catch(Exception e)
	  {
		 return false; 
	  }
  }
  
  /**
   * Packs four chars from startIndex into one int, XORing each with its own constant and shifting
   * left by 8 between steps, so the first char ends in the highest byte as long as each char is
   * below 256. When fewer than four chars remain, the later steps and their shifts are skipped.
   */
  public int ScrambleCharToInt(char[] Buffer , int startIndex)
  {
	  int ScrambleInt = (Buffer[startIndex + 0] ^ 0x0F6) << 8;
	  if(startIndex + 1 < Buffer.length)
		  ScrambleInt = (ScrambleInt + (Buffer[startIndex + 1] ^ 0x0FD)) << 8;
	  if(startIndex + 2 < Buffer.length)
		  ScrambleInt = (ScrambleInt + (Buffer[startIndex + 2] ^ 0x0F5)) << 8;
	  if(startIndex + 3 < Buffer.length)
		  ScrambleInt = ScrambleInt + (Buffer[startIndex + 3] ^ 0x0FA);
	  
	  return ScrambleInt;
  }

  /**
   * Reverses ScrambleCharToInt for one int: it walks the bytes from high to low, XORs each with
   * the constant used for that position and fills the chars in their original order.
   */
  public char[] DeScrambleIntToChar(int NumberToDecode)
  {
	  char[] Data = new char[4];
	  
	  int XorWith = 0;
	  int Index = 0;
	  int NumberIndex = Data.length - 1;
	  
	  for(; NumberIndex >= 0 && Index < Data.length; NumberIndex--, Index++)
	  {
		  switch(NumberIndex)
		  {
		    case 0 : XorWith = 0x0FA; break;
		    case 1 : XorWith = 0x0F5; break;
		    case 2 : XorWith = 0x0FD; break;
		    case 3 : XorWith = 0x0F6; break;
		  }
		  
		  // NumberIndex 3 takes bits 24-31 for Data[0], down to NumberIndex 0 taking bits 0-7 for
		  // Data[3].
		  int tmpNumber = (NumberToDecode >> NumberIndex * 8) & 0x0FF;
		  // AND Probably Just removed the required outcome on the variable.
		  if(tmpNumber < 0)
		  {
			  tmpNumber += 128;
			  tmpNumber = (tmpNumber ^ XorWith) - 128;
		  }
		  else
		  {
		    tmpNumber ^= XorWith;
		  }
		  Data[Index] = (char)tmpNumber;
	  }
	  
	  return Data;
  }

  /**
   * Writes the int to the stream as four bytes, highest byte first.
   */
  public void WriteintToFile(int NumberToWrite , FileOutputStream out) throws IOException
  {
	  byte[] Buffer = new byte[4];
	  
	  Buffer[0] = (byte)((NumberToWrite & 0xFF000000) >> 24);
	  Buffer[1] = (byte)((NumberToWrite & 0x00FF0000) >> 16);
	  Buffer[2] = (byte)((NumberToWrite & 0x0000FF00) >> 8 );
	  Buffer[3] = (byte)((NumberToWrite & 0x000000FF) >> 0 );
	  
	  out.write(Buffer);
  }
  
  /**
   * Same big-endian layout as WriteintToFile, written into Buffer at StartIndex, which must leave
   * four bytes of room; for example 0x01020304 gives 01 02 03 04.
   */
  public void TransformIntToByte(int NunberToChange , byte[] Buffer , int StartIndex)
  {
	  Buffer[StartIndex    ] = (byte)((NunberToChange & 0xFF000000 ) >> 24);
	  Buffer[StartIndex + 1] = (byte)((NunberToChange & 0x00FF0000 ) >> 16);
	  Buffer[StartIndex + 2] = (byte)((NunberToChange & 0x0000FF00 ) >> 8);
	  Buffer[StartIndex + 3] = (byte)((NunberToChange & 0x000000FF ) >> 0);
  }
  
  /**
   * Interleaves the three arrays one int per round in key, id, package order, skipping any array
   * that is used up. For lengths 2, 1 and 1 this gives K0 I0 P0 K1, 16 bytes. The loop ends once
   * all ints are written, because the buffer size is their total times four.
   */
  public byte[] CryptDataToByteArray(int[] PublicParts , int[] IDParts , int[] PackageParts)
  {
	  int ReqByteSize = (PublicParts.length + IDParts.length + PackageParts.length) * 4;
	  byte[] ReturnValue = new byte[ReqByteSize];
	  
	  int ByteIndex = 0, iPublicParts = 0 , iIDParts = 0 , iPackageParts = 0;
	  
	  while(ByteIndex < ReturnValue.length)
	  {
		  if(iPublicParts < PublicParts.length)
		  {
		    TransformIntToByte(PublicParts[iPublicParts], ReturnValue, ByteIndex);
		    iPublicParts++;
		    ByteIndex += 4;
		  }

		  if(iIDParts < IDParts.length)
		  {
		    TransformIntToByte(IDParts[iIDParts], ReturnValue, ByteIndex);
		    iIDParts++;
		    ByteIndex += 4;
	      }
		  
		  if(iPackageParts < PackageParts.length)
		  {
		    TransformIntToByte(PackageParts[iPackageParts], ReturnValue, ByteIndex);
		    iPackageParts++;
		    ByteIndex += 4;
	      }
	  }
	  
	  return ReturnValue;
  }
  
  /**
   * Appends CryptData's bytes to PDAC.DATA. CheckLicesne deletes the file before each license
   * request, so after one allow the file holds a single copy, matching the length check in
   * SearchFile. Failures are ignored, so the next start simply checks again.
   */
  public void SaveCryptData()
  {
	  try
	  {
		  FileOutputStream out = ProgramActivity.openFileOutput("PDAC.DATA", Context.MODE_APPEND);
		  
		  byte[] Buffer = CryptData();
		  out.write(Buffer);
		  out.close();
	  }
	  catch(Exception e)
	  {
		  return;
	  }
  }

  /**
   * Builds the bytes that stand for a passed check on this device with this key and package;
   * SearchFile and SaveCryptData must both use it.
   */
  public byte[] CryptData()
  {
	  char[] PublicData = BASE64_PUBLIC_KEY.toCharArray();
	  // Integer division drops the last one to three chars of each source, so only full four-char
	  // groups are scrambled; a source shorter than four chars adds nothing.
	  int[] PublicParts = new int[PublicData.length/4];
	 
	  for(int PublicIndex = 0 ; PublicIndex < PublicParts.length; PublicIndex++)
	  {
		 PublicParts[PublicIndex] = ScrambleCharToInt(PublicData, PublicIndex * 4);
	  }
	  
	  TelephonyManager Manager = 
		        (TelephonyManager)ProgramActivity.getSystemService(Context.TELEPHONY_SERVICE);
	  // Including the device id means a file copied to another device no longer matches.
	  deviceId = Manager.getDeviceId();
	  
	  char[] IDData = deviceId.toCharArray();
	  int[] IDParts = new int[IDData.length/4];
	  
	  for(int IDIndex = 0 ; IDIndex < IDParts.length; IDIndex++)
	  {
		  IDParts[IDIndex] = ScrambleCharToInt(IDData, IDIndex * 4);
	  }
	  
	  char[] PackageData = ProgramActivity.getPackageName().toCharArray();
	  int[] PackageParts = new int[PackageData.length/4];

	  for(int PackageIndex = 0 ; PackageIndex < PackageParts.length; PackageIndex++)
	  {
		  PackageParts[PackageIndex] = ScrambleCharToInt(PackageData, PackageIndex * 4);
	  }
	  
	  return CryptDataToByteArray(PublicParts , IDParts , PackageParts);
  }
  
  /**
   * Entry point: it does nothing further when the cached file matches, and otherwise starts an
   * asynchronous license request whose answer comes back through myLicenseCheckerCallback.
   */
  public void CheckLicesne(Activity CallingProgram)
  {
	  ProgramActivity = CallingProgram;
      if(!SearchFile())
      {
    	  // Clears any stale or mismatched file so that SaveCryptData's append starts from empty.
    	  ProgramActivity.deleteFile("PDAC.DATA");
	      TelephonyManager Manager = 
	        (TelephonyManager)ProgramActivity.getSystemService(Context.TELEPHONY_SERVICE);
	      deviceId = Manager.getDeviceId();
    	  mChecker = new LicenseChecker(ProgramActivity, new StrictPolicy(), BASE64_PUBLIC_KEY);
    	  mChecker.checkAccess(new myLicenseCheckerCallback());
      }
  }

  private LicenseChecker mChecker;
  
  /**
   * Routes license results: allow caches the pass, dontAllow and applicationError show the
   * purchase dialog, and noConnection shows the retry dialog.
   */
  public class myLicenseCheckerCallback implements LicenseCheckerCallback 
  {
    @Override
    public void allow() 
    {
    	SaveCryptData();
    }

    @Override
    public void dontAllow() 
    {
    	VerificationFailed();
    }
    
    @Override
    public void applicationError(ApplicationErrorCode errorCode) 
    {
        VerificationFailed();
    }
    
	@Override
	public void noConnection() 
	{
	  CouldNotReachServer();
	}
  }
  
  /**
   * Shows a non-cancelable dialog whose buttons either open the Market page for this package or
   * exit; the back key also exits. It does nothing when no activity has been set.
   */
  public void VerificationFailed()
  {
	  if(ProgramActivity != null)
	  {
		  AlertDialog.Builder BuildDialog = new AlertDialog.Builder(ProgramActivity);
		  
		  BuildDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
		  {
              public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) 
              {
                 if (keyCode == KeyEvent.KEYCODE_BACK) 
                 {
                	 CloseProgram(dialog);
                 }
                 // Returning false leaves the key event to the dialog's own handling after
                 // CloseProgram has run.
                 return false;
              }
          });
		  
		  BuildDialog.setMessage(ProgramActivity.getString(R.string.CheckDialogText))
		      .setTitle(R.string.CheckDialogTitle);

		  final DialogInterface.OnClickListener PurchaseProgram = new DialogInterface.OnClickListener() 
		  {
              public void onClick(DialogInterface dialog, int which) 
              {
            		 // The Market search URI is built from this app's package name.
            		 final String url = "market://search?q=pname:" + ProgramActivity.getPackageName();
            		 final Intent i = new Intent(Intent.ACTION_VIEW);
            		 i.setData(Uri.parse(url));
            		 ProgramActivity.startActivity(i);

            		 CloseProgram(dialog);
              }
          };
		  
           BuildDialog.setCancelable(false);
           
           final DialogInterface.OnClickListener ExitProgram = new DialogInterface.OnClickListener() 
		   {
        	   public void onClick(DialogInterface dialog, int which) 
        	   {
        		   CloseProgram(dialog);
        	   }
           };
           
           // Button order depends on whether a language string resource equals a fixed string: if
           // it does, exit becomes the positive button and purchase the negative one, otherwise
           // the two are swapped.
           if(ProgramActivity.getString(R.string.CheckDialogButtonLang).equals("עבר"))
           {
        	   BuildDialog.setPositiveButton(R.string.CheckDialogButtonExit, ExitProgram);
        	   BuildDialog.setNegativeButton(R.string.CheckDialogButtonPurchse, PurchaseProgram);
           }
           else
           {
        	   BuildDialog.setNegativeButton(R.string.CheckDialogButtonExit, ExitProgram);
        	   BuildDialog.setPositiveButton(R.string.CheckDialogButtonPurchse, PurchaseProgram);
           }
		  
		  // Any failure to create or show the dialog is dropped, so no prompt appears.
		  try
		  {
			  AlertDialog Alert = BuildDialog.create();
			  Alert.show();
		 }
		 catch(Exception e)
		 {
			 return;
		 }
	  }
  }
  
  /**
   * Dismisses the dialog first, then finishes the activity that was passed to CheckLicesne.
   */
  public void CloseProgram(DialogInterface dialog)
  {
	  dialog.dismiss();
	  ProgramActivity.finish();
  }
  
  /**
   * Builds the same dialog as VerificationFailed, but with a retry button in place of purchase;
   * the message and title resources are shared.
   */
  public void CouldNotReachServer()
  {
	  AlertDialog.Builder BuildDialog = new AlertDialog.Builder(ProgramActivity);
	  
	  BuildDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
	  {
          public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) 
          {
             if (keyCode == KeyEvent.KEYCODE_BACK) 
             {
            	 CloseProgram(dialog);
             }
             return false;
          }
      });
	  
	  BuildDialog.setMessage(ProgramActivity.getString(R.string.CheckDialogText))
	      .setTitle(R.string.CheckDialogTitle);	  

	  final DialogInterface.OnClickListener RetryConnection = new DialogInterface.OnClickListener() 
	  {
          public void onClick(DialogInterface dialog, int which) 
          {
        	  // Retry reruns the full check, which deletes the file and starts a new license
        	  // request before this dialog is dismissed.
        	  CheckLicesne(ProgramActivity);
        	  dialog.dismiss();
          }
      };
	  
	  final DialogInterface.OnClickListener ExitProgram = new DialogInterface.OnClickListener() 
	  {
          public void onClick(DialogInterface dialog, int which) 
          {
        	   CloseProgram(dialog);
          }
      };
      
      // Here the CheckDialogNoConnection resource decides the button order, with the same swap as
      // in VerificationFailed.
      if(ProgramActivity.getString(R.string.CheckDialogNoConnection).equals("עבר"))
      {
    	  BuildDialog.setPositiveButton(R.string.CheckDialogButtonExit, ExitProgram);
    	  BuildDialog.setNegativeButton(R.string.CheckDialogReTry, RetryConnection);
      }
      else
      {
    	  BuildDialog.setNegativeButton(R.string.CheckDialogButtonExit, ExitProgram);
    	  BuildDialog.setPositiveButton(R.string.CheckDialogReTry, RetryConnection);
      }

	  try
	  {
		  AlertDialog Alert = BuildDialog.create();
		  Alert.show();
	  }
	  catch(Exception e)
	  {
		  return;
	  }
  }
}
