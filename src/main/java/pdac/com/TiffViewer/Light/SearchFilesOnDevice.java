/*
 * Lists TIFF files found by walking the tree from the path "mnt/" and returns the one the user
 * picks to the calling activity. onCreate sets up the list and starts a LoadData task. Its
 * background walk posts one message per match to msgHandler. The handler runs on the main thread
 * and appends directory header entries and file entries to files_names, then notifies the adapter.
 * Refresh, reached from the options menu or a swipe, clears the list and starts a new walk.
 * Tapping a file row finishes with result code 1 and the full path in the "FileName" extra; header
 * rows carry an empty file name and are ignored.
 */
package pdac.com.TiffViewer.Light;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class SearchFilesOnDevice extends Activity implements SwipeRefreshLayout.OnRefreshListener,AdapterView.OnItemClickListener{
	LoadData							g_DataGetter;
	SearchFilesOnDevice					myClass;
	SwipeRefreshLayout					swipeLayout;
	ListView 							listView;
	/**
	 * Backing list handed to the adapter; it holds header entries (file name "") and file entries
	 * in arrival order, and is changed only from msgHandler, Refresh and onCreate, all on the main
	 * thread.
	 */
	ArrayList<TiffObject> 					files_names;
	Dialog                       		myDialog;
	private static boolean        		isRefreshing=false;
	final int                       	OPTION_ABOUT=1;
	final int                           OPTION_REFRESH=2;
	/**
	 * Directory of the most recent what=0 message; msgHandler joins every later what=1 file name
	 * to it, and CreateItem reads it when building a row's path.
	 */
	String								g_DirName;
	int									Count=0;
	boolean								g_NewDir;
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    menu.add(0, OPTION_ABOUT, 0, this.getString(R.string.About));
	    menu.add(0, OPTION_REFRESH, 0, this.getString(R.string.Refresh));
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Only OPTION_ABOUT gets content; other ids leave the dialog untouched. It runs from both
	 * onCreateDialog and onPrepareDialog, so the About layout and its close listener are set again
	 * on every show.
	 */
	public void CreateDialog(int id,Dialog currDialog){
		switch (id) {
			case OPTION_ABOUT:
			    currDialog.setContentView(R.layout.about);
			    View.OnClickListener CloseDialog=new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Dismisses through the same id that showDialog used, so the activity's
					// managed-dialog record stays in step.
					SearchFilesOnDevice.this.dismissDialog(OPTION_ABOUT);
				}
			    };
			    currDialog.setTitle(R.string.AboutDialogTitle);
			    ((Button)currDialog.findViewById(R.id.ButtonConfrim)).setOnClickListener(CloseDialog);
				break;
			default:
				break;
		}
		myDialog=currDialog;
	}
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		CreateDialog(id,dialog);
	}
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog NewDialog=new Dialog(this);
		CreateDialog(id, NewDialog);
		return NewDialog;
	}
	public void onRefresh() 
	{
	    // Waits 2000 ms on the main thread before reloading, then hides the swipe spinner; the
	    // spinner stops once the new walk has been started, not when it finishes.
	    new Handler().postDelayed(new Runnable() 
	    {
	    	@Override
			public void run() 
	    	{
	    		Refresh();
		        swipeLayout.setRefreshing(false);
			}
	    }, 2000);
	}
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId()) {
			case OPTION_ABOUT:
				showDialog(OPTION_ABOUT);
				break;
			case OPTION_REFRESH:
				Refresh();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	Runtime r= Runtime.getRuntime();
    	r.gc();
        super.onConfigurationChanged(newConfig);
    }
    public void SearchFiles() 
	{
		// Each call makes a new LoadData, since an AsyncTask instance can run only once; the
		// argument to execute is not read by doInBackground.
		g_DataGetter=new LoadData();
		g_DataGetter.execute(0);
	}
    
	/**
	 * Walks the tree off the UI thread and reports each match to msgHandler. what=0 is the first
	 * TIFF of a directory or the first after a subdirectory, 1 is a later one, and 2 is sent once
	 * the walk is done.
	 */
	class LoadData extends AsyncTask<Integer ,Integer, Integer>
	{
		@Override
		protected void onCancelled ()
		{
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute (Integer result)
		{
			super.onPostExecute(result);
		}
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			// The walk starts here and recurses into every subdirectory that listFiles can read.
			File extRoot=new File("mnt/");
			SearchInDir(extRoot, 0);
			// Sent after the whole tree is walked; msgHandler has no case for 2 and passes it to
			// the base Handler.
			msgHandler.sendEmptyMessage(2);
			return null;
		}
		
	    /**
	     * Case-sensitive substring test that tries four spellings in turn; null returns false. For
	     * example, "scan.TIF" fails the first three tests and matches the fourth.
	     */
	    public boolean CheckIfTiff(String FileToCheck)
	    {
	    	boolean ReturnToRetrn=false;
	    	if (FileToCheck==null)
	    		return ReturnToRetrn;
	    	if (FileToCheck.contains(".tiff"))
				ReturnToRetrn=true;
			else
			if (FileToCheck.contains(".TIFF"))
				ReturnToRetrn=true;
			else
			if (FileToCheck.contains(".tif"))
				ReturnToRetrn=true;
			else
			if (FileToCheck.contains(".TIF"))
				ReturnToRetrn=true;
	    	
	    	return ReturnToRetrn;
	    }
	    
		/**
		 * Recursion depth follows directory depth. NewFile is local to each call: a directory
		 * sends 0 for its first TIFF, and again for its next TIFF after a subdirectory's walk,
		 * since that walk may have moved g_DirName to another header.
		 */
		public void SearchInDir(File DirFile,int NewFile)
		{
			g_NewDir=true;
			// listFiles gives null for an unreadable path or a non-directory, and the loop is then
			// skipped.
			File[] FileList=DirFile.listFiles();
			if (FileList!=null)
			for (File CurrFile:FileList)
			{
				if (CurrFile.isDirectory())
				{
					SearchInDir(CurrFile, 0);
					NewFile=0;
				}
				else
					if (CheckIfTiff(CurrFile.getName()))
					{
					    Message msg=new Message(); 
						Bundle b= new Bundle();
						// the first file of a directory is sent as 0, the rest as 1
						msg.what=NewFile;
						if (NewFile==0)
					    	NewFile=1;
						// msgHandler reads DirName only for what=0 and reads FileName for both 0
						// and 1.
						b.putString("DirName", DirFile.getAbsolutePath());
						b.putString("FileName", CurrFile.getName());
					    msg.setData(b);
						msgHandler.sendMessage(msg);
					}
			}
		}
	}
	
	public void Refresh()
	{
		// Clearing and notifying first keeps the adapter from showing rows that the new walk will
		// add again.
		files_names.clear();
		adapter.notifyDataSetChanged();
		SearchFiles();
	}
	
	/**
	 * Header-style row: fixed 30-pixel height and a translucent white background (alpha 0x22) to
	 * set it apart from file rows.
	 */
	TextView CreateTextViewForDir(Context context,String DirName)
	{
		TextView mTextView = new TextView(context);
		mTextView.setText(DirName);
		mTextView.setHeight(30);
		mTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 30));
		mTextView.setTextSize(17);
		mTextView.setPadding(10, 0, 0, 0);
		mTextView.setGravity(Gravity.CENTER_VERTICAL);
		mTextView.setBackgroundColor(0x22FFFFFF);
		return mTextView;
	}
	/**
	 * Builds a file row of icon plus myTextView by hand. The full path is fixed into the text view
	 * at creation from the current g_DirName, so the row keeps it after g_DirName moves on.
	 */
	LinearLayout CreateItem(Context context,String FileName)
	{
		 LinearLayout ReturnLayout = new LinearLayout(context);
		 ImageView 	  IconImage   = new ImageView(context);
		 ReturnLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 85));
		 LinearLayout.LayoutParams g = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		 g.setMargins(10, 0, 10, 0);
		 g.gravity=Gravity.CENTER_VERTICAL;
		IconImage.setLayoutParams(g);
		IconImage.setImageResource(R.drawable.icon);
		myTextView tmpView=CreateTextViewForFile(context, FileName);
		 ReturnLayout.setBackgroundResource(android.R.drawable.list_selector_background);
		 ReturnLayout.setFocusable(true);
		 ReturnLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				LinearLayout tmpLinerLayout=(LinearLayout) v;
				int AmoutnOfViews=tmpLinerLayout.getChildCount();
				for (int childIndex=0 ; childIndex < AmoutnOfViews ; ++childIndex) {
					   View view = tmpLinerLayout.getChildAt(childIndex);
					   // Matches the exact myTextView class by comparing class names; on a hit the
					   // activity returns that view's stored path with result code 1 and finishes.
					   if (view.getClass().toString().equals(myTextView.class.toString()))
					   {
						   	myTextView tmpTextView=(myTextView)view;
							Intent 	   ReturnIntent = new Intent();
							ReturnIntent.putExtra("FileName", tmpTextView.GetExtraString());
							setResult(1,ReturnIntent);
							finish();
					   }
				}
			}
		});
		tmpView.SetExtraString(g_DirName+"/"+FileName);
		ReturnLayout.addView(IconImage);
		ReturnLayout.addView(tmpView);
		return ReturnLayout;
	}
	
	myTextView CreateTextViewForFile(Context context,String FileName)
	{
		myTextView mTextView = new myTextView(context);
		mTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
		mTextView.setText(FileName);
		mTextView.setHeight(50);
		mTextView.setTextSize(20);
		mTextView.setPadding(10, 0, 0, 0);
		mTextView.setGravity(Gravity.CENTER_VERTICAL);
		return mTextView;
	}
	CustomArrayAdapter adapter;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		myClass=this;
		setContentView(R.layout.files_list_layout);
		listView=(ListView) findViewById(R.id.files_list);
		this.setTitle("TIFF Files On Device");
		// getActionBar exists from API 11, so older devices skip hiding the home icon.
		if (android.os.Build.VERSION.SDK_INT >= 11)
		{
		   ActionBar actionBar = getActionBar();
		   actionBar.setDisplayShowHomeEnabled(false);
		}
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        swipeLayout.setColorScheme(android.R.color.holo_blue_bright, 
                android.R.color.holo_red_light);
		files_names=new ArrayList<TiffObject>();
		// The adapter gets files_names itself, and each later change to that list is followed by
		// notifyDataSetChanged.
		adapter=new CustomArrayAdapter(this, R.layout.files_list_item,files_names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		Count++;
	    Message msg=new Message(); 
		Bundle b= new Bundle();
		b.putString("DirName", "\\sdcard");
		msg.what=1;
		msg.setData(b);
		// Starts the first walk; rows appear as the messages come in.
		SearchFiles();
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and can touch the list and adapter, which the background walk does not do.
	 */
	private Handler msgHandler = new Handler()
	{
	    @Override
		public void handleMessage(Message msg)
	    {
	    	switch (msg.what) 
	    	{
				case 0:
					{
						// Later what=1 files are joined to this g_DirName. Messages arrive in
						// the order they were sent, and a directory sends 0 again after a
						// subdirectory, so each file row follows its own directory's header.
						String DirName=msg.getData().getString("DirName");
						SearchFilesOnDevice.this.g_DirName=DirName;
			        	// The empty file name marks this as a header entry, which onItemClick
			        	// ignores.
			        	TiffObject path=new TiffObject(SearchFilesOnDevice.this.g_DirName, "");
			        	files_names.add(path);
						adapter.notifyDataSetChanged();
					}
					// falls through: the first file of a new directory is added as well
				case 1:
				{
					String FileName=msg.getData().getString("FileName");
		        	TiffObject file=new TiffObject(SearchFilesOnDevice.this.g_DirName, FileName);
		        	File f=new File(SearchFilesOnDevice.this.g_DirName+"/"+FileName);
		        	// Size is in whole kilobytes by integer division: a 1500-byte file gives "1",
		        	// which getFileSize shows as "1 KB".
		        	file.setFileSize(String.valueOf(f.length() / 1024));
		        	file.setFileDate(f.lastModified());
					files_names.add(file);
					adapter.notifyDataSetChanged();
				}
		    }
			super.handleMessage(msg);
	    }
	};
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) 
	{
		Intent 	   ReturnIntent = new Intent();
		// A file row returns pathName/fileName; for example, header /mnt/sdcard and scan.tif give
		// /mnt/sdcard/scan.tif.
		if (files_names.get(position).getFileName().equalsIgnoreCase("")==false)
		{
			ReturnIntent.putExtra("FileName", files_names.get(position).getPathName()+"/"+files_names.get(position).getFileName());
			setResult(1,ReturnIntent);
			finish();
		}
	}	
}
