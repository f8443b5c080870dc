/*
 * Feeds a list view from TiffObject rows in two layouts: rows with an empty file name show a path
 * header, and the others show file name, size and date. getItemViewType picks the layout and
 * getViewTypeCount reports both types. Because of this, recycled views only come back for rows of
 * the same type, which getView relies on when it casts the holder stored in the view's tag.
 */
package pdac.com.TiffViewer.Light;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CustomArrayAdapter extends ArrayAdapter<TiffObject>
{
	Context context;

	/**
	 * The same list handed to ArrayAdapter, read directly by getItemViewType.
	 */
	List<TiffObject> items;

	public static final int TYPE_PATH = 0;
	public static final int TYPE_FILE = 1;

	public CustomArrayAdapter(Context context, int resourceId,
			List<TiffObject> items)
	{
		super(context, resourceId, items);
		this.items = items;
		this.context = context;
	}

	@Override
	public int getItemViewType(int position)
	{
		// An empty file name marks a path row; the compare ignores case.
		if(items.get(position).getFileName().equalsIgnoreCase(""))
		{
			return TYPE_PATH;
		}

		return TYPE_FILE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        View View = null;
		TiffObject rowItem = getItem(position);
		PathHolder pathHolder;
		FileHolder filesHolder;
		int type = getItemViewType(position);
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// A recycled view already carries the holder for its type in its tag, so only new views
		// are inflated and searched for their child views.
		View = convertView;
		
		switch (type) 
		{
			case TYPE_PATH:
			{
			// inflate the path item layout
		   if (View == null) 
		   {
			  View = mInflater.inflate(R.layout.path_list_item,parent, false);
		      
			  pathHolder = new PathHolder();
			  pathHolder.pathTitle = (TextView) View.findViewById(R.id.path_name);
		      // store the holder with the view.
		      View.setTag(pathHolder);
		   }
		   else 
		   {
		      // get the holder back...quicker than inflate
		      pathHolder = (PathHolder)View.getTag();
		   }
		    
		   
		   pathHolder.pathTitle.setText(rowItem.getPathName());
		   break;
			}
			case TYPE_FILE:
			{
			// inflate the file item layout
		   if (View == null) 
		   {
			  View = mInflater.inflate(R.layout.files_list_item,parent, false);
		      
			  filesHolder = new FileHolder();
			  filesHolder.txtTitle = (TextView) View.findViewById(R.id.file_name);
			  filesHolder.imageView = (ImageView) View.findViewById(R.id.file_image);
			  filesHolder.txtSize = (TextView) View.findViewById(R.id.file_size);
			  filesHolder.txtDate = (TextView) View.findViewById(R.id.file_date);
		      // store the holder with the view.
		      View.setTag(filesHolder);
		   }
		   else 
		   {
		      // get the holder back...quicker than inflate
		    filesHolder = (FileHolder)View.getTag();
		   }
		    
		   filesHolder.txtTitle.setText(rowItem.getFileName());
		   filesHolder.txtSize.setText(rowItem.getFileSize());
		   filesHolder.txtDate.setText(rowItem.getFileDate());
		   
		   break;
			}
		}
		return View;
	}
	
	@Override
	public int getViewTypeCount() 
	{
		// Must match the two type constants, 0 and 1, that getItemViewType returns.
		return 2;
	}

	private class FileHolder {
		TextView txtTitle;
		ImageView imageView;
		TextView txtSize;
		TextView txtDate;
	}
	
	private class PathHolder {
		TextView pathTitle;
	}
	
	private class ViewHolder {
		PathHolder pathHolder;
		FileHolder fileHolder;
	}
}
